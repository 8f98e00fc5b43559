/*
 * Maps typed mob names to Bukkit entity types, spawns single mobs or ridden stacks of them, and
 * applies free-text data words such as "baby" or "red" to the spawned entities. A static
 * initializer builds an alias table from every spawnable EntityType plus a fixed set of extra
 * aliases, which lookup reads. A caller typically splits a spec with parseSpec, resolves each mob
 * token through lookup, then passes the entries and their raw data strings to spawnStack.
 * spawnStack spawns each entity, applies defaults and then applyData, and mounts it on the one
 * before it. dataHints lists the data words that applyData reacts to for a type, for tab
 * completion.
 */
package codes.castled.allium.command.essentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Goat;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Strider;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.Colorable;

/**
 * Resolves mob names and stacking specifications, spawns mobs and mob stacks,
 * and applies data tokens onto spawned entities.
 */
public final class MobSpawner {

    /**
     * For types found by the enum scan, canonicalName is the lowercase constant name with
     * underscores removed; for entries made by registerAlias it is the alias itself, so "snowman"
     * resolves to an entry named "snowman".
     */
    public record MobEntry(String canonicalName, EntityType type) {}

    /** One segment of a stacking specification: mob token plus optional data. */
    public record ParsedPart(String mobToken, String rawData) {}

    /**
     * Shared source for the "random" dye colour choice in findDyeColor.
     */
    private static final Random RANDOM = new Random();

    /**
     * Lowercase name to entry; filled once in the static block and then wrapped unmodifiable, so
     * it is read-only after class load.
     */
    private static final Map<String, MobEntry> BY_ALIAS;
    /**
     * One entry per spawnable type, sorted by compact name, for listing all mobs.
     */
    private static final List<MobEntry> CANONICAL_MOBS;

    static {
        // Both maps are linked so insertion order is kept, which makes putIfAbsent below
        // deterministic: the first type to claim a name keeps it.
        Map<String, MobEntry> aliases = new LinkedHashMap<>();
        Map<EntityType, MobEntry> canonical = new LinkedHashMap<>();
        for (EntityType type : EntityType.values()) {
            // Players cannot be spawned as mobs, and UNKNOWN has no real entity behind it.
            if (type == EntityType.PLAYER || type == EntityType.UNKNOWN) {
                continue;
            }
            // Only types the server can spawn and that have an entity class become entries, so
            // spawnOne never sees a type without a class from this table.
            if (!type.isSpawnable() || type.getEntityClass() == null) {
                continue;
            }
            String base = type.name().toLowerCase(Locale.ROOT);
            String compact = base.replace("_", "");
            // Example: ZOMBIFIED_PIGLIN yields keys "zombifiedpiglin" and "zombified_piglin", both
            // pointing to one entry named "zombifiedpiglin".
            MobEntry entry = new MobEntry(compact, type);
            canonical.put(type, entry);
            aliases.putIfAbsent(compact, entry);
            aliases.putIfAbsent(base, entry);
        }
        // These run after the scan and use put, so they override any scanned key of the same name;
        // each lists candidate constant names because only one of them may exist in the running
        // EntityType enum.
        registerAlias(aliases, "snowman", "SNOW_GOLEM", "SNOWMAN");
        registerAlias(aliases, "mushroomcow", "MOOSHROOM", "MUSHROOM_COW");
        registerAlias(aliases, "mooshroom", "MOOSHROOM", "MUSHROOM_COW");
        registerAlias(aliases, "pigzombie", "ZOMBIFIED_PIGLIN", "PIG_ZOMBIE");
        registerAlias(aliases, "endercrystal", "END_CRYSTAL", "ENDER_CRYSTAL");
        registerAlias(aliases, "strayskeleton", "STRAY");
        registerAlias(aliases, "exp", "EXPERIENCE_ORB");
        registerAlias(aliases, "xporb", "EXPERIENCE_ORB");
        registerAlias(aliases, "chestminecart", "CHEST_MINECART", "MINECART_CHEST");
        registerAlias(aliases, "tntminecart", "TNT_MINECART", "MINECART_TNT");
        registerAlias(aliases, "furnaceminecart", "FURNACE_MINECART", "MINECART_FURNACE");
        registerAlias(aliases, "hopperminecart", "HOPPER_MINECART", "MINECART_HOPPER");
        registerAlias(aliases, "spawnerminecart", "SPAWNER_MINECART", "MINECART_MOB_SPAWNER");
        registerAlias(aliases, "boat", "OAK_BOAT", "BOAT");
        registerAlias(aliases, "chestboat", "OAK_CHEST_BOAT", "CHEST_BOAT");
        // Only the alias map is exposed for lookup; the canonical list is built from the per-type
        // map so aliases never appear in it twice.
        BY_ALIAS = Collections.unmodifiableMap(aliases);
        List<MobEntry> ordered = new ArrayList<>(canonical.values());
        // Sorted by compact name, e.g. "armorstand" before "zombie", independent of enum order.
        ordered.sort((left, right) -> left.canonicalName().compareTo(right.canonicalName()));
        CANONICAL_MOBS = Collections.unmodifiableList(ordered);
    }

    private MobSpawner() {
    }

    /**
     * Tries each constant name in order and registers the alias for the first one that exists and
     * is spawnable, then stops; if none qualifies the alias is simply not added.
     */
    private static void registerAlias(Map<String, MobEntry> map, String alias, String... constantNames) {
        for (String constantName : constantNames) {
            try {
                EntityType type = EntityType.valueOf(constantName);
                if (!type.isSpawnable() || type.getEntityClass() == null) {
                    continue;
                }
                // put replaces any earlier mapping for this key, unlike the putIfAbsent calls in
                // the scan.
                map.put(alias.toLowerCase(Locale.ROOT), new MobEntry(alias.toLowerCase(Locale.ROOT), type));
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Resolves an input name through the alias table, then a loose match. */
    public static Optional<MobEntry> lookup(String input) {
        // Null or blank input yields empty rather than throwing.
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        // Exact match first, after trimming and lowercasing, so " Zombie " finds "zombie".
        String needle = input.trim().toLowerCase(Locale.ROOT);
        MobEntry direct = BY_ALIAS.get(needle);
        if (direct != null) {
            return Optional.of(direct);
        }
        // Fallback drops underscores and hyphens, so "zombie-villager" becomes "zombievillager"
        // and hits the compact key.
        String stripped = needle.replace("_", "").replace("-", "");
        return Optional.ofNullable(BY_ALIAS.get(stripped));
    }

    /**
     * Returns the shared unmodifiable list built at class load.
     */
    public static List<MobEntry> allMobs() {
        return CANONICAL_MOBS;
    }

    /** Splits a stacking specification such as {@code zombie:baby,skeleton}. */
    public static List<ParsedPart> parseSpec(String spec) {
        // Blank or null spec gives an empty immutable list.
        if (spec == null || spec.isBlank()) {
            return List.of();
        }
        // The -1 limit keeps trailing empty segments, so "zombie," gives two parts, the second
        // with an empty mob token that the caller must handle.
        String[] segments = spec.split(",", -1);
        List<ParsedPart> parts = new ArrayList<>(segments.length);
        for (String segment : segments) {
            // Only the first colon separates token from data, so "horse:black:saddle" gives token
            // "horse" and data "black:saddle", which applyData splits further.
            int colon = segment.indexOf(':');
            if (colon < 0) {
                parts.add(new ParsedPart(segment.trim(), null));
            } else {
                // A trailing colon such as "zombie:" yields empty data rather than null.
                parts.add(new ParsedPart(segment.substring(0, colon).trim(), segment.substring(colon + 1).trim()));
            }
        }
        return parts;
    }

    /**
     * Spawns a mob or a mob stack. Index zero is the bottom of the stack:
     * each later entity rides the entity before it. Returns the bottom entity.
     */
    public static Entity spawnStack(Location location, List<MobEntry> stack, List<String> data, Player trackedPlayer) {
        // Passes null for tracked, which disables the validity and mount checks in the full
        // overload.
        return spawnStack(location, stack, data, trackedPlayer, null);
    }

    /**
     * Spawns a mob or a mob stack, recording every entity into {@code tracked}
     * as it is created. Index zero is the bottom of the stack: each later
     * entity rides the entity before it. Returns the bottom entity.
     */
    public static Entity spawnStack(Location location, List<MobEntry> stack, List<String> data, Player trackedPlayer,
                                    List<Entity> tracked) {
        // Returns null without spawning anything when the location has no world or the stack is
        // empty.
        World world = location.getWorld();
        if (world == null || stack.isEmpty()) {
            return null;
        }
        Entity bottom = null;
        Entity previous = null;
        // Data is matched to stack entries by index; a data list shorter than the stack leaves the
        // later entities without data.
        for (int i = 0; i < stack.size(); i++) {
            MobEntry entry = stack.get(i);
            Entity spawned = spawnOne(world, location, entry.type());
            // A failed spawn stops the loop and returns null even if lower entities were already
            // spawned.
            if (spawned == null) {
                return null;
            }
            // With a tracking list, each entity is recorded before any check, so on an early null
            // return the list still holds every entity created so far, including the one that
            // failed the check.
            if (tracked != null) {
                tracked.add(spawned);
                if (!spawned.isValid()) {
                    return null;
                }
            }
            // Defaults go first so data words can override them, e.g. a skeleton's default bow is
            // replaced by "diamondsword".
            applyDefaults(entry.type(), spawned);
            String part = i < data.size() ? data.get(i) : null;
            if (part != null && !part.isEmpty()) {
                applyData(spawned, part, trackedPlayer);
            }
            if (bottom == null) {
                bottom = spawned;
            }
            if (previous != null) {
                // The new entity rides the previous one, so for [spider, skeleton] the skeleton
                // sits on the spider and the spider is returned.
                boolean mounted = previous.addPassenger(spawned);
                // A refused mount only ends the spawn when tracking is on; without tracking the
                // entity is left unmounted and the loop goes on.
                if (tracked != null && !mounted) {
                    return null;
                }
            }
            previous = spawned;
        }
        return bottom;
    }

    /**
     * Prefers the typed spawn by entity class and falls back to spawning by type when the class is
     * null or the class-based spawn rejects it with IllegalArgumentException.
     */
    private static Entity spawnOne(World world, Location location, EntityType type) {
        Class<? extends Entity> entityClass = type.getEntityClass();
        if (entityClass == null) {
            return world.spawnEntity(location, type);
        }
        try {
            return world.spawn(location, entityClass);
        } catch (IllegalArgumentException ex) {
            return world.spawnEntity(location, type);
        }
    }

    /**
     * Skeletons get a bow in the main hand by default; other types are left untouched.
     */
    private static void applyDefaults(EntityType type, Entity entity) {
        if (type == EntityType.SKELETON && entity instanceof LivingEntity living) {
            EntityEquipment gear = living.getEquipment();
            if (gear != null) {
                gear.setItemInMainHand(new ItemStack(Material.BOW, 1));
            }
        }
    }

    /**
     * Applies the raw text of one {@code :data} token to an entity, reading
     * words separated by colons, semicolons, plus signs or whitespace.
     */
    public static void applyData(Entity entity, String raw, Player owner) {
        // Null entity, null data or blank data is a no-op.
        if (entity == null || raw == null || raw.isBlank()) {
            return;
        }
        // Everything below works on the lowercased text; data keeps the full string for substring
        // tests while words holds the split pieces.
        String data = raw.toLowerCase(Locale.ROOT);
        // Example: "baby+red" gives ["baby","red"]; a leading separator such as ":baby" gives an
        // empty first word, which applyVillagerData skips.
        String[] words = data.split("[:;+\\s]+");
        // Any of these words marks the entity as young; since hasAny also matches substrings,
        // "babyzombie" counts too.
        boolean baby = hasAny(data, words, "baby", "puppy", "kitten", "piglet", "chick", "colt", "lamb", "calf", "child");
        boolean adult = hasAny(data, words, "adult");

        // Zombie is checked before Ageable so zombies always take setBaby(boolean); baby wins when
        // both baby and adult words appear.
        if (entity instanceof Zombie zombie) {
            if (baby) {
                zombie.setBaby(true);
            } else if (adult) {
                zombie.setBaby(false);
            }
        } else if (entity instanceof Ageable ageable) {
            if (baby) {
                ageable.setBaby();
            } else if (adult) {
                ageable.setAdult();
            }
        }

        // Taming sets the owner only when a player was given; otherwise the entity is tamed with
        // no owner set here.
        if (entity instanceof Tameable tameable && hasAny(data, words, "tamed", "tame")) {
            tameable.setTamed(true);
            if (owner != null) {
                tameable.setOwner(owner);
            }
        }

        if (entity instanceof Creeper creeper && hasAny(data, words, "powered", "charged", "electric")) {
            creeper.setPowered(true);
        }

        if (entity instanceof Wolf wolf) {
            if (hasAny(data, words, "angry", "rabid")) {
                wolf.setAngry(true);
            }
            // Wolves take colour words as collar colour; the same colour may also be applied by
            // the Colorable block below if the wolf implements it.
            DyeColor collar = findDyeColor(data, words);
            if (collar != null) {
                wolf.setCollarColor(collar);
            }
        }

        if (entity instanceof Cat cat) {
            DyeColor collar = findDyeColor(data, words);
            if (collar != null) {
                cat.setCollarColor(collar);
            }
        }

        // With "random", each findDyeColor call picks independently, so separate blocks can land
        // on different colours for one entity.
        if (entity instanceof Colorable colorable) {
            DyeColor color = findDyeColor(data, words);
            if (color != null) {
                colorable.setColor(color);
            }
        }

        if (entity instanceof Shulker shulker) {
            DyeColor color = findDyeColor(data, words);
            if (color != null) {
                shulker.setColor(color);
            }
        }

        if (entity instanceof Pig pig && hasAny(data, words, "saddle")) {
            pig.setSaddle(true);
        }

        if (entity instanceof Strider strider && hasAny(data, words, "saddle")) {
            strider.setSaddle(true);
        }

        // Slime and phantom size is the first numeric word in 1 to 100; "slime:5" sets size 5,
        // while "slime:500" leaves it unchanged.
        if (entity instanceof Slime slime) {
            Integer size = findNumber(words, 1, 100);
            if (size != null) {
                slime.setSize(size);
            }
        } else if (entity instanceof Phantom phantom) {
            Integer size = findNumber(words, 1, 100);
            if (size != null) {
                phantom.setSize(size);
            }
        }

        if (entity instanceof ExperienceOrb orb) {
            // Experience takes the first numeric word between 1 and 2,000,000,000.
            Integer xp = findNumber(words, 1, 2000000000);
            if (xp != null) {
                orb.setExperience(xp);
            }
        }

        // Skeletons are matched by exact type, so stray or wither skeleton types do not get
        // humanoid equipment here.
        if (entity instanceof Zombie || entity.getType() == EntityType.SKELETON) {
            applyHumanoidEquipment((LivingEntity) entity, data, words);
        }

        if (entity instanceof Horse horse) {
            applyHorseData(horse, data, words, owner);
        }

        if (entity instanceof Villager villager) {
            applyVillagerData(villager, words);
        }

        if (entity instanceof Parrot parrot) {
            // The first variant whose lowercase name appears in the data wins, in enum order.
            for (Parrot.Variant variant : Parrot.Variant.values()) {
                if (hasAny(data, words, variant.name().toLowerCase(Locale.ROOT))) {
                    parrot.setVariant(variant);
                    break;
                }
            }
        }

        if (entity instanceof Fox fox) {
            // Snow is tested before red, so data naming both yields a snow fox.
            if (hasAny(data, words, "snow", "white")) {
                fox.setFoxType(Fox.Type.SNOW);
            } else if (hasAny(data, words, "red")) {
                fox.setFoxType(Fox.Type.RED);
            }
        }

        if (entity instanceof Axolotl axolotl) {
            // Branch order decides ties: "lucy" beats "wild", and "cyan" is tested before "blue".
            if (hasAny(data, words, "lucy", "leucistic", "pink")) {
                axolotl.setVariant(Axolotl.Variant.LUCY);
            } else if (hasAny(data, words, "wild", "brown")) {
                axolotl.setVariant(Axolotl.Variant.WILD);
            } else if (hasAny(data, words, "gold")) {
                axolotl.setVariant(Axolotl.Variant.GOLD);
            } else if (hasAny(data, words, "cyan")) {
                axolotl.setVariant(Axolotl.Variant.CYAN);
            } else if (hasAny(data, words, "blue")) {
                axolotl.setVariant(Axolotl.Variant.BLUE);
            }
        }

        if (entity instanceof MushroomCow mooshroom) {
            // Brown is checked first, so data containing both words gives a brown mooshroom.
            if (hasAny(data, words, "brown")) {
                mooshroom.setVariant(MushroomCow.Variant.BROWN);
            } else if (hasAny(data, words, "red")) {
                mooshroom.setVariant(MushroomCow.Variant.RED);
            }
        }

        if (entity instanceof Llama llama) {
            for (Llama.Color color : Llama.Color.values()) {
                if (hasAny(data, words, color.name().toLowerCase(Locale.ROOT))) {
                    llama.setColor(color);
                    break;
                }
            }
        }

        if (entity instanceof Goat goat && hasAny(data, words, "screaming")) {
            goat.setScreaming(true);
        }

        if (entity instanceof Raider raider && hasAny(data, words, "leader")) {
            raider.setPatrolLeader(true);
        }

        if (entity instanceof Rabbit rabbit) {
            // The shorthands "killer" and "salt" are tested before the enum loop; other types
            // match their lowercase constant names such as "black" or "white".
            if (hasAny(data, words, "killer")) {
                rabbit.setRabbitType(Rabbit.Type.THE_KILLER_BUNNY);
            } else if (hasAny(data, words, "salt")) {
                rabbit.setRabbitType(Rabbit.Type.SALT_AND_PEPPER);
            } else {
                for (Rabbit.Type type : Rabbit.Type.values()) {
                    if (hasAny(data, words, type.name().toLowerCase(Locale.ROOT))) {
                        rabbit.setRabbitType(type);
                        break;
                    }
                }
            }
        }

        if (entity instanceof Panda panda) {
            // Only the main gene is set; the first gene name found in enum order wins.
            for (Panda.Gene gene : Panda.Gene.values()) {
                if (hasAny(data, words, gene.name().toLowerCase(Locale.ROOT))) {
                    panda.setMainGene(gene);
                    break;
                }
            }
        }
    }

    private static void applyHumanoidEquipment(LivingEntity living, String data, String[] words) {
        EntityEquipment gear = living.getEquipment();
        if (gear == null) {
            return;
        }
        // "noarmor" is tested first because it also contains "armor"; clear removes all equipment,
        // including the default bow, before the weapon words below.
        if (data.contains("noarmor") || data.contains("noarmour")) {
            gear.clear();
        } else if (data.contains("armor") || data.contains("armour")) {
            // Tier by first match in this order, so data with both "diamond" and "gold" gives
            // diamond; "armor" alone gives iron.
            String tier = data.contains("netherite") ? "NETHERITE"
                    : data.contains("diamond") ? "DIAMOND"
                    : data.contains("gold") ? "GOLDEN"
                    : data.contains("leather") ? "LEATHER" : "IRON";
            equipPiece(gear, tier + "_HELMET", "helmet");
            equipPiece(gear, tier + "_CHESTPLATE", "chestplate");
            equipPiece(gear, tier + "_LEGGINGS", "leggings");
            equipPiece(gear, tier + "_BOOTS", "boots");
            // Drop chances are zeroed for armor only; weapons keep their drop chance.
            gear.setHelmetDropChance(0f);
            gear.setChestplateDropChance(0f);
            gear.setLeggingsDropChance(0f);
            gear.setBootsDropChance(0f);
        }
        // Specific swords come first because "sword" is a substring of each; plain "sword" gives a
        // stone sword.
        if (hasAny(data, words, "netheritesword")) {
            gear.setItemInMainHand(new ItemStack(Material.NETHERITE_SWORD));
        } else if (hasAny(data, words, "diamondsword")) {
            gear.setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        } else if (hasAny(data, words, "goldsword")) {
            gear.setItemInMainHand(new ItemStack(Material.GOLDEN_SWORD));
        } else if (hasAny(data, words, "ironsword")) {
            gear.setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        } else if (hasAny(data, words, "stonesword", "sword")) {
            gear.setItemInMainHand(new ItemStack(Material.STONE_SWORD));
        } else if (hasAny(data, words, "bow")) {
            gear.setItemInMainHand(new ItemStack(Material.BOW));
        }
    }

    /**
     * Resolves the name loosely and silently skips a material that does not exist; an unknown slot
     * string does nothing.
     */
    private static void equipPiece(EntityEquipment gear, String materialName, String slot) {
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            return;
        }
        ItemStack stack = new ItemStack(material, 1);
        switch (slot) {
            case "helmet" -> gear.setHelmet(stack);
            case "chestplate" -> gear.setChestplate(stack);
            case "leggings" -> gear.setLeggings(stack);
            case "boots" -> gear.setBoots(stack);
            default -> {
            }
        }
    }

    private static void applyHorseData(Horse horse, String data, String[] words, Player owner) {
        // Branch order matters for substrings: "darkbrown" is checked before "brown", so it sets
        // DARK_BROWN rather than BROWN.
        if (hasAny(data, words, "black")) {
            horse.setColor(Horse.Color.BLACK);
        } else if (hasAny(data, words, "chestnut", "liver")) {
            horse.setColor(Horse.Color.CHESTNUT);
        } else if (hasAny(data, words, "creamy", "flaxen")) {
            horse.setColor(Horse.Color.CREAMY);
        } else if (hasAny(data, words, "gray", "dapple")) {
            horse.setColor(Horse.Color.GRAY);
        } else if (hasAny(data, words, "buckskin", "darkbrown", "dark", "dbrown")) {
            horse.setColor(Horse.Color.DARK_BROWN);
        } else if (hasAny(data, words, "bay", "brown")) {
            horse.setColor(Horse.Color.BROWN);
        } else if (hasAny(data, words, "white")) {
            horse.setColor(Horse.Color.WHITE);
        }
        if (hasAny(data, words, "polka", "sooty")) {
            horse.setStyle(Horse.Style.BLACK_DOTS);
        } else if (hasAny(data, words, "blaze", "socks")) {
            horse.setStyle(Horse.Style.WHITE);
        } else if (hasAny(data, words, "leopard", "appaloosa")) {
            horse.setStyle(Horse.Style.WHITE_DOTS);
        } else if (hasAny(data, words, "paint", "milky", "splotchy")) {
            horse.setStyle(Horse.Style.WHITEFIELD);
        }
        // A saddle also tames the horse and sets the owner when one is given.
        if (hasAny(data, words, "saddle")) {
            horse.setTamed(true);
            if (owner != null) {
                horse.setOwner(owner);
            }
            horse.getInventory().setSaddle(new ItemStack(Material.SADDLE, 1));
        }
        // "armor" alone gives iron horse armor; the specific tiers must come first since each
        // contains "armor".
        if (data.contains("diamondarmor")) {
            horse.getInventory().setArmor(new ItemStack(Material.DIAMOND_HORSE_ARMOR, 1));
        } else if (data.contains("goldarmor")) {
            horse.getInventory().setArmor(new ItemStack(Material.GOLDEN_HORSE_ARMOR, 1));
        } else if (data.contains("leatherarmor")) {
            horse.getInventory().setArmor(new ItemStack(Material.LEATHER_HORSE_ARMOR, 1));
        } else if (data.contains("armor")) {
            horse.getInventory().setArmor(new ItemStack(Material.IRON_HORSE_ARMOR, 1));
        }
    }

    /**
     * Each word is tried as a profession, then as a villager type, so "farmer+desert" sets both;
     * later words override earlier ones of the same kind.
     */
    private static void applyVillagerData(Villager villager, String[] words) {
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            Object profession = resolveConstant(Villager.Profession.class, word.toUpperCase(Locale.ROOT));
            if (profession instanceof Villager.Profession prof) {
                villager.setProfession(prof);
                continue;
            }
            Object type = resolveConstant(Villager.Type.class, word.toUpperCase(Locale.ROOT));
            if (type instanceof Villager.Type villagerType) {
                villager.setVillagerType(villagerType);
            }
        }
    }

    /** Looks up a constant by name, either as an enum value or a static field. */
    private static Object resolveConstant(Class<?> holder, String name) {
        // Works whether the holder is an enum or exposes constants as public static fields; a
        // missing name returns null.
        try {
            if (holder.isEnum()) {
                return holder.getMethod("valueOf", String.class).invoke(null, name);
            }
            return holder.getField(name).get(null);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    private static DyeColor findDyeColor(String data, String[] words) {
        // "random" takes priority over any named colour in the same data.
        if (hasAny(data, words, "random")) {
            DyeColor[] colors = DyeColor.values();
            return colors[RANDOM.nextInt(colors.length)];
        }
        for (DyeColor color : DyeColor.values()) {
            String name = color.name().toLowerCase(Locale.ROOT);
            // Accepts underscore and compact forms, so "light_blue" and "lightblue" both match
            // LIGHT_BLUE; colours are tried in enum order.
            if (hasAny(data, words, name, name.replace("_", ""))
                    && !hasAny(data, words, "light_" + name, "light" + name)) {
                return color;
            }
        }
        return null;
    }

    private static Integer findNumber(String[] words, int min, int max) {
        for (String word : words) {
            // Up to ten digits passes the pattern but may overflow int, e.g. "9999999999"; the
            // parse exception is caught and the word skipped.
            if (word.matches("[0-9]{1,10}")) {
                try {
                    int value = Integer.parseInt(word);
                    if (value >= min && value <= max) {
                        return value;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A needle matches either as a whole word or anywhere in the full text, needles tried in
     * order; this substring rule is why callers test longer words before shorter ones.
     */
    private static boolean hasAny(String data, String[] words, String... needles) {
        for (String needle : needles) {
            for (String word : words) {
                if (word.equals(needle)) {
                    return true;
                }
            }
            if (data.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /** Data tokens supported for the given mob, used by tab completion. */
    public static List<String> dataHints(EntityType type) {
        // TreeSet keeps hints sorted and removes duplicates.
        Set<String> hints = new TreeSet<>();
        Class<? extends Entity> entityClass = type.getEntityClass();
        // A type without an entity class offers no hints.
        if (entityClass == null) {
            return List.of();
        }
        // Zombie is listed separately to mirror the branch in applyData.
        if (Ageable.class.isAssignableFrom(entityClass) || Zombie.class.isAssignableFrom(entityClass)) {
            hints.add("baby");
            hints.add("adult");
        }
        if (Tameable.class.isAssignableFrom(entityClass)) {
            hints.add("tamed");
        }
        if (Colorable.class.isAssignableFrom(entityClass)
                || Shulker.class.isAssignableFrom(entityClass)) {
            hints.add("random");
            hints.add("<color>");
        }
        if (Creeper.class.isAssignableFrom(entityClass)) {
            hints.add("powered");
        }
        if (Wolf.class.isAssignableFrom(entityClass)) {
            hints.add("angry");
            hints.add("<collar-color>");
        }
        if (Pig.class.isAssignableFrom(entityClass)
                || Strider.class.isAssignableFrom(entityClass)) {
            hints.add("saddle");
        }
        if (Slime.class.isAssignableFrom(entityClass) || Phantom.class.isAssignableFrom(entityClass)) {
            hints.add("<1-100>");
        }
        if (ExperienceOrb.class.isAssignableFrom(entityClass)) {
            hints.add("<amount>");
        }
        if (Zombie.class.isAssignableFrom(entityClass) || type == EntityType.SKELETON) {
            // These are suggestions only; applyData also reacts to other words like "leatherarmor"
            // or "goldsword".
            hints.addAll(List.of("ironarmor", "goldarmor", "diamondarmor", "netheritearmor", "noarmor",
                    "ironsword", "diamondsword", "bow"));
        }
        if (Horse.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("black", "chestnut", "creamy", "gray", "darkbrown", "brown", "white",
                    "polka", "blaze", "leopard", "paint", "saddle", "diamondarmor"));
        }
        if (Villager.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
                    "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith",
                    "desert", "jungle", "plains", "savanna", "snowy", "swamp", "taiga"));
        }
        if (Fox.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("red", "snow"));
        }
        if (Parrot.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("red", "green", "blue", "cyan", "gray"));
        }
        if (Axolotl.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("lucy", "wild", "gold", "cyan", "blue"));
        }
        if (MushroomCow.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("red", "brown"));
        }
        if (Goat.class.isAssignableFrom(entityClass)) {
            hints.add("screaming");
        }
        if (Raider.class.isAssignableFrom(entityClass)) {
            hints.add("leader");
        }
        if (Rabbit.class.isAssignableFrom(entityClass)) {
            hints.addAll(List.of("black", "brown", "gold", "salt", "white", "killer"));
        }
        // Returns an immutable copy in sorted order.
        return List.copyOf(hints);
    }
}
