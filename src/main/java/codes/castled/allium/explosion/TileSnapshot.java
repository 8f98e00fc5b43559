/*
 * Records the parts of a block's tile state that are lost when an explosion destroys the block, so
 * that the block can be rebuilt later. The parts are inventory contents, custom name, both sign
 * sides, banner patterns, skull profile and spawner settings. capture fills an ordered
 * string-keyed map, write and read carry that map through a configuration section, and apply
 * pushes it onto a new block state. Items are held as one MailItemCodec string plus a parallel
 * list of their original slot numbers. API that may be absent is reached through invoke, which
 * yields null instead of throwing.
 */
package codes.castled.allium.explosion;

import codes.castled.allium.mail.MailItemCodec;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.DyeColor;
import org.bukkit.Nameable;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/** The tile state an explosion can destroy: contents, container name, and fixture data. */
public final class TileSnapshot {
    /**
     * One key per captured aspect ("items", "slots", "name", "front", "back", "waxed", "patterns",
     * "profile", "spawner"), absent when that aspect was not captured; insertion order is kept, so
     * write emits keys in capture order.
     */
    private final Map<String, Object> values;

    private TileSnapshot(Map<String, Object> values) {
        this.values = values;
    }

    /** The snapshot's captured values. */
    public Map<String, Object> values() {
        // Returns the live map, so changes through it alter this snapshot.
        return values;
    }

    /** Whether encoded item contents were captured. */
    public boolean hasItems() {
        // True only for a String under "items"; a snapshot read back with any other value there is
        // treated as holding no items.
        return values.get("items") instanceof String;
    }

    /** Captures an inventory's contents and its name, sign, banner, skull and spawner data. */
    public static @Nullable TileSnapshot capture(BlockState state, MailItemCodec codec) {
        Map<String, Object> values = new LinkedHashMap<>();
        Inventory inventory = snapshotInventory(state);
        if (inventory != null) {
            ItemStack[] contents = inventory.getContents();
            List<ItemStack> stacks = new ArrayList<>();
            List<Integer> slots = new ArrayList<>();
            // Keeps only real stacks and records each one's slot beside it, e.g. items in slots 0
            // and 5 give stacks [a, b] and slots [0, 5].
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack stack = contents[slot];
                if (stack != null && !stack.getType().isAir() && stack.getAmount() >= 1) {
                    stacks.add(stack);
                    slots.add(slot);
                }
            }
            // Contents are stored only for 1 to 54 non-empty stacks; an inventory holding more
            // stores neither "items" nor "slots".
            if (!stacks.isEmpty() && stacks.size() <= 54) {
                values.put("items", codec.encode(stacks));
                values.put("slots", slots);
            }
        }
        if (state instanceof Nameable nameable && nameable.getCustomName() != null) {
            values.put("name", nameable.getCustomName());
        }
        if (state instanceof Sign sign) {
            values.put("front", side(sign.getSide(Side.FRONT)));
            values.put("back", side(sign.getSide(Side.BACK)));
            // Waxing is read by reflection and recorded only when true, so a missing key means not
            // waxed.
            Object waxed = invoke(state, "isWaxed");
            if (Boolean.TRUE.equals(waxed)) {
                values.put("waxed", true);
            }
        }
        if (state instanceof Banner banner && !banner.getPatterns().isEmpty()) {
            List<Object> patterns = new ArrayList<>();
            for (Pattern pattern : banner.getPatterns()) {
                // Patterns are kept in serialized map form, which apply can rebuild after a round
                // trip through configuration.
                patterns.add(pattern.serialize());
            }
            values.put("patterns", patterns);
        }
        if (state instanceof Skull skull && skull.getOwnerProfile() != null) {
            values.put("profile", skull.getOwnerProfile());
        }
        if (state instanceof CreatureSpawner spawner) {
            Map<String, Object> settings = new LinkedHashMap<>();
            // The entity type is left out when null; every numeric setting is always recorded.
            if (spawner.getSpawnedType() != null) {
                settings.put("type", spawner.getSpawnedType().name());
            }
            settings.put("delay", spawner.getDelay());
            settings.put("min-delay", spawner.getMinSpawnDelay());
            settings.put("max-delay", spawner.getMaxSpawnDelay());
            settings.put("count", spawner.getSpawnCount());
            settings.put("max-nearby", spawner.getMaxNearbyEntities());
            settings.put("player-range", spawner.getRequiredPlayerRange());
            settings.put("spawn-range", spawner.getSpawnRange());
            values.put("spawner", settings);
        }
        // Null rather than an empty snapshot when nothing worth restoring was found.
        return values.isEmpty() ? null : new TileSnapshot(values);
    }

    /** Applies the snapshot onto the block state the explosion left behind. */
    public void apply(BlockState state, MailItemCodec codec, Consumer<String> warnings) {
        // As with other BlockState edits, changes here take effect only once the caller updates
        // the state.
        Inventory inventory = snapshotInventory(state);
        if (inventory != null && hasItems()) {
            try {
                List<ItemStack> stacks = codec.decode((String) values.get("items"));
                List<?> slots = values.get("slots") instanceof List<?> list ? list : List.of();
                for (int i = 0; i < stacks.size(); i++) {
                    // Uses the recorded slot when present, otherwise the stack's position, e.g.
                    // stacks [a, b] with slots [0, 5] go to 0 and 5, and with no slots to 0 and 1.
                    int slot = i < slots.size() && slots.get(i) instanceof Number number ? number.intValue() : i;
                    // Slots outside the target inventory are skipped, e.g. slot 30 in a 27-slot
                    // inventory.
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, stacks.get(i));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // A decode or placement failure is reported rather than thrown; stacks already set
                // stay, and the name, sign, banner, skull and spawner steps still run.
                warnings.accept("the contents of a regenerated " + state.getType().name().toLowerCase(Locale.ROOT)
                        + " could not be read: " + exception.getMessage());
            }
        }
        if (state instanceof Nameable nameable && values.get("name") instanceof String name) {
            nameable.setCustomName(name);
        }
        if (state instanceof Sign sign) {
            apply(sign.getSide(Side.FRONT), values.get("front"));
            apply(sign.getSide(Side.BACK), values.get("back"));
            if (Boolean.TRUE.equals(values.get("waxed"))) {
                invoke(state, "setWaxed", true);
            }
        }
        // Entries are Pattern objects, or plain maps when the snapshot came through read; other
        // entries are dropped.
        if (state instanceof Banner banner && values.get("patterns") instanceof List<?> rawPatterns) {
            List<Pattern> patterns = new ArrayList<>();
            for (Object raw : rawPatterns) {
                try {
                    if (raw instanceof Pattern pattern) {
                        patterns.add(pattern);
                    } else if (raw instanceof Map<?, ?> map) {
                        patterns.add(new Pattern(stringKeys(map)));
                    }
                } catch (RuntimeException ignored) {
                    // A pattern that cannot be rebuilt is skipped; the rest still apply.
                }
            }
            // Replaces all patterns with those rebuilt, so if none could be rebuilt the banner
            // ends up with none.
            banner.setPatterns(patterns);
        }
        if (state instanceof Skull skull && values.get("profile") instanceof PlayerProfile profile) {
            skull.setOwnerProfile(profile);
        }
        if (state instanceof CreatureSpawner spawner && values.get("spawner") instanceof Map<?, ?> settings) {
            try {
                // An unknown type name makes valueOf throw, which skips every setting below via
                // the catch.
                if (settings.get("type") instanceof String type) {
                    spawner.setSpawnedType(EntityType.valueOf(type));
                }
                // Each missing or non-numeric key keeps the spawner's current value; a setter that
                // throws ends the remaining restores.
                int maxDelay = number(settings.get("max-delay"), spawner.getMaxSpawnDelay());
                int minDelay = number(settings.get("min-delay"), spawner.getMinSpawnDelay());
                if (maxDelay < spawner.getMinSpawnDelay()) {
                    spawner.setMinSpawnDelay(minDelay);
                    spawner.setMaxSpawnDelay(maxDelay);
                } else {
                    spawner.setMaxSpawnDelay(maxDelay);
                    spawner.setMinSpawnDelay(minDelay);
                }
                spawner.setDelay(number(settings.get("delay"), spawner.getDelay()));
                spawner.setSpawnCount(number(settings.get("count"), spawner.getSpawnCount()));
                spawner.setMaxNearbyEntities(number(settings.get("max-nearby"), spawner.getMaxNearbyEntities()));
                spawner.setRequiredPlayerRange(number(settings.get("player-range"), spawner.getRequiredPlayerRange()));
                spawner.setSpawnRange(number(settings.get("spawn-range"), spawner.getSpawnRange()));
            } catch (RuntimeException exception) {
                warnings.accept("a regenerated spawner's settings could not be restored: " + exception.getMessage());
            }
        }
    }

    /** The captured stacks, or an empty list when none were captured. */
    public List<ItemStack> items(MailItemCodec codec) throws IOException {
        // May throw IOException when the stored string cannot be decoded.
        return hasItems() ? codec.decode((String) values.get("items")) : List.of();
    }

    /** Writes the snapshot into a configuration section. */
    public void write(ConfigurationSection section) {
        // Each top-level key becomes one entry of the section, with nested maps and lists passed
        // as they are.
        values.forEach(section::set);
    }

    /** Rebuilds a snapshot from a configuration section written by {@link #write}. */
    public static @Nullable TileSnapshot read(@Nullable ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object raw = section.get(key);
            // Child sections become plain maps one level deep, which is the form apply accepts for
            // sign sides, patterns and spawner settings.
            values.put(key, raw instanceof ConfigurationSection child ? child.getValues(false) : raw);
        }
        return values.isEmpty() ? null : new TileSnapshot(values);
    }

    /** Wraps a copy of the given values. */
    static TileSnapshot of(Map<String, Object> values) {
        // The copy means later changes to the caller's map do not reach the snapshot.
        return new TileSnapshot(new LinkedHashMap<>(values));
    }

    /** The snapshot inventory of a container, or one found by name on other block states. */
    static @Nullable Inventory snapshotInventory(BlockState state) {
        if (state instanceof Container container) {
            return container.getSnapshotInventory();
        }
        // Non-container states are probed for a no-argument method of this name; a missing method
        // or a non-Inventory result gives null.
        Object inventory = invoke(state, "getSnapshotInventory");
        return inventory instanceof Inventory found ? found : null;
    }

    private static Map<String, Object> side(SignSide side) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The side's lines are kept as a list; the colour is stored only when set and glowing only
        // when true.
        values.put("lines", List.of(side.getLines()));
        if (side.getColor() != null) {
            values.put("color", side.getColor().name());
        }
        if (side.isGlowingText()) {
            values.put("glowing", true);
        }
        return values;
    }

    private static void apply(SignSide side, Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return;
        }
        if (map.get("lines") instanceof List<?> lines) {
            // At most four lines are written; null entries become empty strings, and other values
            // become their string form.
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                side.setLine(i, lines.get(i) == null ? "" : String.valueOf(lines.get(i)));
            }
        }
        if (map.get("color") instanceof String color) {
            try {
                side.setColor(DyeColor.valueOf(color));
            } catch (IllegalArgumentException ignored) {
                // An unknown dye name is skipped; the rest of the text still applies.
            }
        }
        // Always set, so a missing "glowing" key turns glowing off.
        side.setGlowingText(Boolean.TRUE.equals(map.get("glowing")));
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // Keys become strings, order kept, as the Pattern map constructor needs.
        map.forEach((key, value) -> values.put(String.valueOf(key), value));
        return values;
    }

    private static int number(Object value, int fallback) {
        // Any Number is truncated to int, e.g. 20.0 gives 20; null or a non-number gives the
        // fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /** Calls a method by name, returning null when it is missing or fails. */
    private static @Nullable Object invoke(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                // Picks the first public method that matches name and argument count without
                // checking parameter types; any failure returns null, which looks the same as a
                // method that returns null.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }
}
