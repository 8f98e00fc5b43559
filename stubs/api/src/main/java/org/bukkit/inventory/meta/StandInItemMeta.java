// Stand-in implementation of org.bukkit.inventory.meta.ItemMeta and its sub-interfaces (Bukkit API), with real state; written from the plug-in's calls.
package org.bukkit.inventory.meta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInPersistentDataContainer;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

// The base class is the meta of plain items; the nested subclasses are the metas of the item kinds
// that carry more state (heads, potions, books, ...). forType picks the kind from the material.
public class StandInItemMeta implements ItemMeta, Damageable, Repairable {
    private static final Set<String> AIR = Set.of("AIR", "CAVE_AIR", "VOID_AIR");
    private static final Set<String> HEADS = Set.of("PLAYER_HEAD", "ZOMBIE_HEAD", "CREEPER_HEAD", "DRAGON_HEAD",
            "PIGLIN_HEAD", "SKELETON_SKULL", "WITHER_SKELETON_SKULL");
    private static final Set<String> POTIONS = Set.of("POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW");
    private static final Set<String> LEATHER = Set.of("LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS",
            "LEATHER_BOOTS", "LEATHER_HORSE_ARMOR");
    private static final Set<String> BLOCK_STATES = Set.of("SPAWNER", "CHEST", "TRAPPED_CHEST", "BARREL", "FURNACE",
            "BLAST_FURNACE", "SMOKER", "BREWING_STAND", "HOPPER", "DISPENSER", "DROPPER", "CRAFTER", "BEEHIVE", "BEE_NEST");

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Multimap<Attribute, AttributeModifier> modifiers = LinkedHashMultimap.create();
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();
    private int damage;
    private int repairCost;

    // The meta a fresh stack of this material starts with; null for air.
    public static StandInItemMeta forType(Material type) {
        // Materials outside these sets get the plain meta, including banners, maps, compasses,
        // crossbows, bundles, firework stars, knowledge books, goat horns and trimmable armour,
        // although the server gives each of those its own meta kind; so in this stub a check such
        // as meta instanceof BannerMeta or MapMeta on such a stack's meta is false, even though
        // those interfaces are declared.
        String name = type.name();
        if (AIR.contains(name)) return null;
        if (HEADS.contains(name)) return new Skull();
        if (POTIONS.contains(name)) return new Potion();
        if (name.equals("WRITTEN_BOOK") || name.equals("WRITABLE_BOOK")) return new Book();
        if (name.equals("ENCHANTED_BOOK")) return new EnchantmentStorage();
        if (name.equals("FIREWORK_ROCKET")) return new Firework();
        if (LEATHER.contains(name)) return new LeatherArmor();
        if (BLOCK_STATES.contains(name) || name.endsWith("SHULKER_BOX")) return new BlockStateHolder(type);
        return new StandInItemMeta();
    }

    // Plain meta applies to every item; a kind's meta only to materials of that kind.
    public static boolean isApplicable(ItemMeta meta, Material type) {
        if (AIR.contains(type.name())) return false;
        if (!(meta instanceof StandInItemMeta)) return true;
        return meta.getClass() == StandInItemMeta.class || meta.getClass() == forType(type).getClass();
    }

    // A copy of the meta as the given material's kind, keeping the common state.
    public static ItemMeta asMetaFor(ItemMeta meta, Material type) {
        if (!(meta instanceof StandInItemMeta source)) return meta.clone();
        StandInItemMeta target = forType(type);
        if (target == null) return null;
        if (target.getClass() == source.getClass() && !(source instanceof BlockStateHolder holder && holder.type != type)) return source.clone();
        target.copyCommon(source);
        return target;
    }

    public static boolean isEmpty(ItemMeta meta) { return meta instanceof StandInItemMeta own && own.equals(own.blank()); }

    StandInItemMeta blank() { return new StandInItemMeta(); }

    List<Object> state() {
        return new ArrayList<>(Arrays.asList(displayName, lore, customModelData, enchants, flags, unbreakable, modifiers, data, damage, repairCost));
    }

    private void copyCommon(StandInItemMeta source) {
        StandInItemMeta copy = source.clone();
        displayName = copy.displayName; lore = copy.lore; customModelData = copy.customModelData; enchants = copy.enchants;
        flags = copy.flags; unbreakable = copy.unbreakable; modifiers = copy.modifiers; data = copy.data;
        damage = copy.damage; repairCost = copy.repairCost;
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment enchantment) { return enchants.containsKey(enchantment); }
    @Override public int getEnchantLevel(Enchantment enchantment) { return enchants.getOrDefault(enchantment, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }
    @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) { return addTo(enchants, enchantment, level, ignoreLevelRestriction); }
    @Override public boolean removeEnchant(Enchantment enchantment) { return enchants.remove(enchantment) != null; }
    @Override public void addItemFlags(ItemFlag... flags) { this.flags.addAll(Arrays.asList(flags)); }
    @Override public void removeItemFlags(ItemFlag... flags) { Arrays.asList(flags).forEach(this.flags::remove); }
    @Override public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(EnumSet.copyOf(flags)); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public boolean hasAttributeModifiers() { return !modifiers.isEmpty(); }
    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers() { return modifiers.isEmpty() ? null : ImmutableListMultimap.copyOf(modifiers); }
    /**
     * When the meta has modifiers but none for this attribute, this returns an empty list;
     * CraftBukkit returns null whenever the given attribute has no modifiers.
     */
    @Override public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) { return modifiers.isEmpty() ? null : ImmutableList.copyOf(modifiers.get(attribute)); }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // CraftBukkit throws IllegalArgumentException when a modifier with the same id is already
        // applied; here only an exactly equal attribute and modifier pair is skipped, as the set
        // multimap's put returns false, and the same modifier under another attribute is accepted.
        return modifiers.put(Objects.requireNonNull(attribute, "attribute"), Objects.requireNonNull(modifier, "modifier"));
    }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        this.modifiers = LinkedHashMultimap.create();
        if (modifiers != null) this.modifiers.putAll(modifiers);
    }

    @Override public boolean removeAttributeModifier(Attribute attribute) { return !modifiers.removeAll(attribute).isEmpty(); }

    // A modifier without a slot is active in every slot, so it is removed too.
    @Override
    public boolean removeAttributeModifier(EquipmentSlot slot) {
        return modifiers.entries().removeIf(entry -> {
            EquipmentSlot own = entry.getValue().getSlot();
            return own == null || own == slot;
        });
    }

    @Override public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.remove(attribute, modifier); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public boolean hasDamage() { return damage > 0; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public boolean hasRepairCost() { return repairCost > 0; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.modifiers = LinkedHashMultimap.create(modifiers);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object other) { return other != null && other.getClass() == getClass() && state().equals(((StandInItemMeta) other).state()); }
    @Override public int hashCode() { return getClass().hashCode() * 31 + state().hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + state(); }

    static boolean addTo(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        // The lower bound here is a fixed 1, while CraftBukkit checks the level against the
        // enchantment's getStartLevel.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    // Plain form of a meta for ItemStack.serialize; the kind comes back from the stack's material.
    public static Map<String, Object> serialize(ItemMeta meta) {
        if (!(meta instanceof StandInItemMeta own)) throw new IllegalArgumentException("cannot serialize " + meta);
        Map<String, Object> out = new LinkedHashMap<>();
        own.write(out);
        return out;
    }

    public static ItemMeta deserialize(Material type, Map<?, ?> map) {
        StandInItemMeta meta = forType(type);
        if (meta != null) meta.read(map);
        return meta;
    }

    void write(Map<String, Object> out) {
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) out.put("enchants", writeEnchants(enchants));
        if (!flags.isEmpty()) out.put("ItemFlags", flags.stream().map(Enum::name).toList());
        if (unbreakable) out.put("Unbreakable", true);
        if (damage != 0) out.put("Damage", damage);
        if (repairCost != 0) out.put("repair-cost", repairCost);
        if (!modifiers.isEmpty()) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            modifiers.asMap().forEach((attribute, list) -> attributes.put(attribute.name(), list.stream().map(StandInItemMeta::writeModifier).toList()));
            out.put("attribute-modifiers", attributes);
        }
        if (!data.isEmpty()) out.put("PublicBukkitValues", data.serialize());
    }

    void read(Map<?, ?> in) {
        displayName = in.get("display-name") instanceof String name ? name : null;
        lore = in.get("lore") instanceof List<?> lines ? new ArrayList<>(lines.stream().map(String::valueOf).toList()) : null;
        customModelData = in.get("custom-model-data") instanceof Number number ? number.intValue() : null;
        enchants = readEnchants(in.get("enchants"));
        flags = EnumSet.noneOf(ItemFlag.class);
        if (in.get("ItemFlags") instanceof List<?> names) names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        unbreakable = Boolean.TRUE.equals(in.get("Unbreakable"));
        damage = in.get("Damage") instanceof Number number ? number.intValue() : 0;
        repairCost = in.get("repair-cost") instanceof Number number ? number.intValue() : 0;
        modifiers = LinkedHashMultimap.create();
        if (in.get("attribute-modifiers") instanceof Map<?, ?> attributes) attributes.forEach((attribute, list) -> {
            for (Object modifier : (List<?>) list) modifiers.put(Attribute.valueOf(String.valueOf(attribute)), readModifier((Map<?, ?>) modifier));
        });
        data = in.get("PublicBukkitValues") instanceof Map<?, ?> values ? StandInPersistentDataContainer.deserialize(values) : new StandInPersistentDataContainer();
    }

    static Map<String, Object> writeEnchants(Map<Enchantment, Integer> enchants) {
        Map<String, Object> out = new LinkedHashMap<>();
        enchants.forEach((enchantment, level) -> out.put(enchantment.getKey().toString(), level));
        return out;
    }

    static Map<Enchantment, Integer> readEnchants(Object plain) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        if (plain instanceof Map<?, ?> map) map.forEach((key, level) -> {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key)));
            if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + key);
            out.put(enchantment, ((Number) level).intValue());
        });
        return out;
    }

    private static Map<String, Object> writeModifier(AttributeModifier modifier) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", modifier.getUniqueId().toString());
        out.put("name", modifier.getName());
        out.put("amount", modifier.getAmount());
        out.put("operation", modifier.getOperation().name());
        if (modifier.getSlot() != null) out.put("slot", modifier.getSlot().name());
        return out;
    }

    private static AttributeModifier readModifier(Map<?, ?> in) {
        return new AttributeModifier(UUID.fromString(String.valueOf(in.get("uuid"))), String.valueOf(in.get("name")),
                ((Number) in.get("amount")).doubleValue(), AttributeModifier.Operation.valueOf(String.valueOf(in.get("operation"))),
                in.get("slot") == null ? null : EquipmentSlot.valueOf(String.valueOf(in.get("slot"))));
    }

    static List<Integer> writeColors(List<Color> colors) { return colors.stream().map(Color::asRGB).toList(); }

    static List<Color> readColors(Object plain) {
        return plain instanceof List<?> list ? list.stream().map(rgb -> Color.fromRGB(((Number) rgb).intValue())).toList() : List.of();
    }

    static final class Skull extends StandInItemMeta implements SkullMeta {
        private String owner;
        private PlayerProfile profile;

        @Override Skull blank() { return new Skull(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.add(owner); state.add(profile); return state; }

        // A profile is stored as is (the server's profile serializes itself), a bare owner by name.
        @Override void write(Map<String, Object> out) {
            super.write(out);
            if (profile != null || owner != null) out.put("skull-owner", profile != null ? profile : owner);
        }

        @Override void read(Map<?, ?> in) {
            super.read(in);
            Object stored = in.get("skull-owner");
            owner = stored instanceof String name ? name : null;
            profile = stored instanceof PlayerProfile own ? own : null;
        }

        @Override public boolean hasOwner() { return owner != null || profile != null; }

        @Override
        public boolean setOwner(String owner) {
            if (owner != null && owner.length() > 16) return false;
            this.owner = owner;
            this.profile = null;
            return true;
        }

        // A head owned by name gets its profile from the server on first request.
        @Override
        public PlayerProfile getOwnerProfile() {
            // CraftBukkit returns a new profile copied from the stored one and leaves the meta
            // unchanged; here the first call converts the name into a created profile and clears
            // owner, so write then stores the profile, and equals against a copy that still holds
            // only the name is false.
            if (profile == null && owner != null) {
                profile = Bukkit.createPlayerProfile(owner);
                owner = null;
            }
            return profile;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.profile = profile;
            this.owner = null;
        }

        @Override public Skull clone() { return (Skull) super.clone(); }
    }

    static final class Potion extends StandInItemMeta implements PotionMeta {
        private PotionData base;
        private List<PotionEffect> effects = new ArrayList<>();
        private Color color;

        @Override Potion blank() { return new Potion(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.addAll(Arrays.asList(base, effects, color)); return state; }

        @Override void write(Map<String, Object> out) {
            super.write(out);
            if (base != null) {
                out.put("potion-type", base.getType().name());
                if (base.isExtended()) out.put("extended", true);
                if (base.isUpgraded()) out.put("upgraded", true);
            }
            if (!effects.isEmpty()) out.put("custom-effects", effects.stream().map(Potion::writeEffect).toList());
            if (color != null) out.put("custom-color", color.asRGB());
        }

        @Override void read(Map<?, ?> in) {
            super.read(in);
            base = in.get("potion-type") instanceof String type ? new PotionData(PotionType.valueOf(type),
                    Boolean.TRUE.equals(in.get("extended")), Boolean.TRUE.equals(in.get("upgraded"))) : null;
            effects = new ArrayList<>();
            if (in.get("custom-effects") instanceof List<?> list) list.forEach(effect -> effects.add(readEffect((Map<?, ?>) effect)));
            color = in.get("custom-color") instanceof Number rgb ? Color.fromRGB(rgb.intValue()) : null;
        }

        private static Map<String, Object> writeEffect(PotionEffect effect) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("effect", effect.getType().getKey().toString());
            out.put("duration", effect.getDuration());
            out.put("amplifier", effect.getAmplifier());
            out.put("ambient", effect.isAmbient());
            out.put("has-particles", effect.hasParticles());
            out.put("has-icon", effect.hasIcon());
            return out;
        }

        private static PotionEffect readEffect(Map<?, ?> in) {
            PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString(String.valueOf(in.get("effect"))));
            if (type == null) throw new IllegalArgumentException("unknown potion effect " + in.get("effect"));
            return new PotionEffect(type, ((Number) in.get("duration")).intValue(), ((Number) in.get("amplifier")).intValue(),
                    Boolean.TRUE.equals(in.get("ambient")), !Boolean.FALSE.equals(in.get("has-particles")), !Boolean.FALSE.equals(in.get("has-icon")));
        }

        @Override public PotionData getBasePotionData() { return base; }
        @Override public void setBasePotionData(PotionData data) { base = data; }
        @Override public boolean hasCustomEffects() { return !effects.isEmpty(); }
        @Override public List<PotionEffect> getCustomEffects() { return List.copyOf(effects); }

        // An effect of a type already present replaces it only when overwrite is set.
        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            Objects.requireNonNull(effect, "effect");
            PotionEffectType type = effect.getType();
            for (int i = 0; i < effects.size(); i++) {
                if (!Objects.equals(effects.get(i).getType(), type)) continue;
                // CraftBukkit treats the effect as unchanged, returning false, when amplifier,
                // duration and ambient all match, ignoring particles and icon; this stub compares
                // with equals, so an effect differing only in particles or icon replaces the old
                // one and returns true.
                if (!overwrite || effects.get(i).equals(effect)) return false;
                effects.set(i, effect);
                return true;
            }
            return effects.add(effect);
        }

        @Override
        public boolean clearCustomEffects() {
            boolean changed = !effects.isEmpty();
            effects.clear();
            return changed;
        }

        @Override public boolean hasColor() { return color != null; }
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color color) { this.color = color; }

        @Override
        public Potion clone() {
            Potion copy = (Potion) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }

    static final class Book extends StandInItemMeta implements BookMeta {
        private String title;
        private String author;
        private Generation generation;
        private List<String> pages = new ArrayList<>();

        @Override Book blank() { return new Book(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.addAll(Arrays.asList(title, author, generation, pages)); return state; }

        @Override void write(Map<String, Object> out) {
            super.write(out);
            if (title != null) out.put("title", title);
            if (author != null) out.put("author", author);
            if (generation != null) out.put("generation", generation.name());
            if (!pages.isEmpty()) out.put("pages", new ArrayList<>(pages));
        }

        @Override void read(Map<?, ?> in) {
            super.read(in);
            title = in.get("title") instanceof String text ? text : null;
            author = in.get("author") instanceof String text ? text : null;
            generation = in.get("generation") instanceof String name ? Generation.valueOf(name) : null;
            pages = in.get("pages") instanceof List<?> list ? new ArrayList<>(list.stream().map(String::valueOf).toList()) : new ArrayList<>();
        }

        @Override public boolean hasTitle() { return title != null && !title.isEmpty(); }

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            this.title = title;
            return true;
        }

        @Override public boolean hasAuthor() { return author != null && !author.isEmpty(); }
        @Override public String getAuthor() { return author; }
        @Override public void setAuthor(String author) { this.author = author; }
        @Override public boolean hasGeneration() { return generation != null; }
        @Override public void setGeneration(Generation generation) { this.generation = generation; }
        @Override public boolean hasPages() { return !pages.isEmpty(); }
        @Override public List<String> getPages() { return List.copyOf(pages); }
        @Override public void setPages(List<String> pages) { this.pages = new ArrayList<>(pages); }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = new ArrayList<>(pages);
            return copy;
        }
    }

    static final class EnchantmentStorage extends StandInItemMeta implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override EnchantmentStorage blank() { return new EnchantmentStorage(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.add(stored); return state; }

        @Override void write(Map<String, Object> out) { super.write(out); if (!stored.isEmpty()) out.put("stored-enchants", writeEnchants(stored)); }
        @Override void read(Map<?, ?> in) { super.read(in); stored = readEnchants(in.get("stored-enchants")); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(stored)); }
        @Override public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) { return addTo(stored, enchantment, level, ignoreLevelRestriction); }
        @Override public boolean removeStoredEnchant(Enchantment enchantment) { return stored.remove(enchantment) != null; }

        @Override
        public EnchantmentStorage clone() {
            EnchantmentStorage copy = (EnchantmentStorage) super.clone();
            copy.stored = new LinkedHashMap<>(stored);
            return copy;
        }
    }

    static final class Firework extends StandInItemMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override Firework blank() { return new Firework(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.add(effects); state.add(power); return state; }

        @Override void write(Map<String, Object> out) {
            super.write(out);
            if (!effects.isEmpty()) out.put("firework-effects", effects.stream().map(Firework::writeEffect).toList());
            if (power != 0) out.put("power", power);
        }

        @Override void read(Map<?, ?> in) {
            super.read(in);
            effects = new ArrayList<>();
            if (in.get("firework-effects") instanceof List<?> list) list.forEach(effect -> effects.add(readEffect((Map<?, ?>) effect)));
            power = in.get("power") instanceof Number number ? number.intValue() : 0;
        }

        private static Map<String, Object> writeEffect(FireworkEffect effect) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("type", effect.getType().name());
            out.put("flicker", effect.hasFlicker());
            out.put("trail", effect.hasTrail());
            out.put("colors", writeColors(effect.getColors()));
            out.put("fade-colors", writeColors(effect.getFadeColors()));
            return out;
        }

        private static FireworkEffect readEffect(Map<?, ?> in) {
            return FireworkEffect.builder().with(FireworkEffect.Type.valueOf(String.valueOf(in.get("type"))))
                    .flicker(Boolean.TRUE.equals(in.get("flicker"))).trail(Boolean.TRUE.equals(in.get("trail")))
                    .withColor(readColors(in.get("colors"))).withFade(readColors(in.get("fade-colors"))).build();
        }


        @Override
        public void addEffects(Iterable<FireworkEffect> effects) {
            for (FireworkEffect effect : effects) this.effects.add(Objects.requireNonNull(effect, "effect"));
        }

        @Override public void clearEffects() { effects.clear(); }
        @Override public int getEffectsSize() { return effects.size(); }
        @Override public boolean hasEffects() { return !effects.isEmpty(); }
        @Override public int getPower() { return power; }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255: " + power);
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }

    static final class LeatherArmor extends StandInItemMeta implements LeatherArmorMeta {
        private Color color;

        @Override LeatherArmor blank() { return new LeatherArmor(); }
        @Override List<Object> state() { List<Object> state = super.state(); state.add(color); return state; }
        @Override void write(Map<String, Object> out) { super.write(out); if (color != null) out.put("color", color.asRGB()); }
        @Override void read(Map<?, ?> in) { super.read(in); color = in.get("color") instanceof Number rgb ? Color.fromRGB(rgb.intValue()) : null; }
        // Undyed leather reports the default leather colour.
        @Override public Color getColor() { return color != null ? color : Color.fromRGB(0xA06540); }
        @Override public void setColor(Color color) { this.color = color; }
        @Override public LeatherArmor clone() { return (LeatherArmor) super.clone(); }
    }

    static final class BlockStateHolder extends StandInItemMeta implements BlockStateMeta {
        private final Material type;
        private BlockState blockState;

        BlockStateHolder(Material type) { this.type = type; }

        @Override BlockStateHolder blank() { return new BlockStateHolder(type); }
        @Override List<Object> state() { List<Object> state = super.state(); state.add(blockState); return state; }
        @Override public boolean hasBlockState() { return blockState != null; }

        // Without a stored state, a default one for the material comes from the server's block data.
        @Override
        public BlockState getBlockState() {
            if (blockState != null) return blockState;
            return type.createBlockData().createBlockState();
        }

        /**
         * Only null is rejected here; CraftBukkit also throws IllegalArgumentException when the
         * state does not fit this material.
         */
        @Override public void setBlockState(BlockState blockState) { this.blockState = Objects.requireNonNull(blockState, "blockState"); }
        @Override public BlockStateHolder clone() { return (BlockStateHolder) super.clone(); }
    }
}
