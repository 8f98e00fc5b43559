// Stand-in for org.bukkit.Material (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

// The materials the plug-in names plus the common blocks and items players give, place or type.
// Each constant carries its own small table: kind flags, max stack size, max durability, hardness.
public enum Material implements Keyed {
    AIR(F.A | F.I), CAVE_AIR(F.A), VOID_AIR(F.A),
    STONE(F.SB, 1.5f), COBBLESTONE(F.SB, 2.0f), MOSSY_COBBLESTONE(F.SB, 2.0f), SMOOTH_STONE(F.SB, 2.0f), STONE_BRICKS(F.SB, 1.5f), GRANITE(F.SB, 1.5f),
    DIORITE(F.SB, 1.5f), ANDESITE(F.SB, 1.5f), DEEPSLATE(F.SB, 3.0f), COBBLED_DEEPSLATE(F.SB, 3.5f), TUFF(F.SB, 1.5f), CALCITE(F.SB, 0.75f),
    BASALT(F.SB, 1.25f), BLACKSTONE(F.SB, 1.5f), BRICKS(F.SB, 2.0f), OBSIDIAN(F.SB, 50.0f), CRYING_OBSIDIAN(F.SB, 50.0f), NETHERRACK(F.SB, 0.4f),
    NETHER_BRICKS(F.SB, 2.0f), END_STONE(F.SB, 3.0f), SANDSTONE(F.SB, 0.8f), RED_SANDSTONE(F.SB, 0.8f), PRISMARINE(F.SB, 1.5f), TERRACOTTA(F.SB, 1.25f),
    DIRT(F.SB, 0.5f), GRASS_BLOCK(F.SB, 0.6f), COARSE_DIRT(F.SB, 0.5f), PODZOL(F.SB, 0.5f), MYCELIUM(F.SB, 0.6f), DIRT_PATH(F.SB, 0.65f),
    FARMLAND(F.SB, 0.6f), MUD(F.SB, 0.5f), CLAY(F.SB, 0.6f), SNOW_BLOCK(F.SB, 0.2f), ICE(F.SB, 0.5f), PACKED_ICE(F.SB, 0.5f),
    BLUE_ICE(F.SB, 2.8f), SOUL_SAND(F.SB, 0.5f), SOUL_SOIL(F.SB, 0.5f), MAGMA_BLOCK(F.SB, 0.5f), MOSS_BLOCK(F.SB, 0.1f), COAL_ORE(F.SB, 3.0f),
    IRON_ORE(F.SB, 3.0f), COPPER_ORE(F.SB, 3.0f), GOLD_ORE(F.SB, 3.0f), REDSTONE_ORE(F.SB, 3.0f), LAPIS_ORE(F.SB, 3.0f), DIAMOND_ORE(F.SB, 3.0f),
    EMERALD_ORE(F.SB, 3.0f), DEEPSLATE_COAL_ORE(F.SB, 4.5f), DEEPSLATE_IRON_ORE(F.SB, 4.5f), DEEPSLATE_COPPER_ORE(F.SB, 4.5f), DEEPSLATE_GOLD_ORE(F.SB, 4.5f), DEEPSLATE_REDSTONE_ORE(F.SB, 4.5f),
    DEEPSLATE_LAPIS_ORE(F.SB, 4.5f), DEEPSLATE_DIAMOND_ORE(F.SB, 4.5f), DEEPSLATE_EMERALD_ORE(F.SB, 4.5f), NETHER_GOLD_ORE(F.SB, 3.0f), NETHER_QUARTZ_ORE(F.SB, 3.0f), ANCIENT_DEBRIS(F.SB, 30.0f),
    COAL_BLOCK(F.SB, 5.0f), IRON_BLOCK(F.SB, 5.0f), GOLD_BLOCK(F.SB, 3.0f), COPPER_BLOCK(F.SB, 3.0f), REDSTONE_BLOCK(F.SB, 5.0f), LAPIS_BLOCK(F.SB, 3.0f),
    DIAMOND_BLOCK(F.SB, 5.0f), EMERALD_BLOCK(F.SB, 5.0f), NETHERITE_BLOCK(F.SB, 50.0f), GLASS(F.SB, 0.3f), GLASS_PANE(F.SB, 0.3f), LIGHT_GRAY_STAINED_GLASS_PANE(F.SB, 0.3f),
    WHITE_WOOL(F.SB, 0.8f), BOOKSHELF(F.SB, 1.5f), GLOWSTONE(F.SB, 0.3f), SEA_LANTERN(F.SB, 0.3f), SPONGE(F.SB, 0.6f), PUMPKIN(F.SB, 1.0f),
    CARVED_PUMPKIN(F.SB, 1.0f), JACK_O_LANTERN(F.SB, 1.0f), MELON(F.SB, 1.0f), HAY_BLOCK(F.SB, 0.5f), CACTUS(F.SB, 0.4f), TNT(F.SB, 0.0f),
    CRAFTING_TABLE(F.SB, 2.5f), FURNACE(F.SB, 3.5f), BLAST_FURNACE(F.SB, 3.5f), SMOKER(F.SB, 3.5f), CHEST(F.SB, 2.5f), TRAPPED_CHEST(F.SB, 2.5f),
    BARREL(F.SB, 2.5f), ENDER_CHEST(F.SB, 22.5f), HOPPER(F.SB, 3.0f), DROPPER(F.SB, 3.5f), DISPENSER(F.SB, 3.5f), ENCHANTING_TABLE(F.SB, 5.0f),
    BREWING_STAND(F.SB, 0.5f), BEACON(F.SB, 3.0f), CAULDRON(F.SB, 2.0f), SMITHING_TABLE(F.SB, 2.5f), STONECUTTER(F.SB, 3.5f), GRINDSTONE(F.SB, 2.0f),
    LOOM(F.SB, 2.5f), CARTOGRAPHY_TABLE(F.SB, 2.5f), FLETCHING_TABLE(F.SB, 2.5f), LECTERN(F.SB, 2.5f), COMPOSTER(F.SB, 0.6f), JUKEBOX(F.SB, 2.0f),
    NOTE_BLOCK(F.SB, 0.8f), LANTERN(F.SB, 3.5f), CAMPFIRE(F.SB, 2.0f), SOUL_CAMPFIRE(F.SB, 2.0f), PISTON(F.SB, 1.5f), STICKY_PISTON(F.SB, 1.5f),
    OBSERVER(F.SB, 3.0f), SPAWNER(F.SB, 5.0f), OAK_DOOR(F.SB, 3.0f), IRON_DOOR(F.SB, 5.0f), OAK_TRAPDOOR(F.SB, 3.0f), OAK_FENCE(F.SB, 2.0f),
    OAK_FENCE_GATE(F.SB, 2.0f), OAK_STAIRS(F.SB, 2.0f), OAK_SLAB(F.SB, 2.0f), COBBLESTONE_STAIRS(F.SB, 2.0f), COBBLESTONE_SLAB(F.SB, 2.0f), BEDROCK(F.SB, -1.0f),
    BARRIER(F.SB, -1.0f), COMMAND_BLOCK(F.SB, -1.0f), END_PORTAL_FRAME(F.SB, -1.0f), STRUCTURE_BLOCK(F.SB, -1.0f),
    OAK_LOG(F.SB, 2.0f), OAK_PLANKS(F.SB, 2.0f), OAK_LEAVES(F.SB, 0.2f), OAK_SAPLING(F.NB, 0.0f),
    SPRUCE_LOG(F.SB, 2.0f), SPRUCE_PLANKS(F.SB, 2.0f), SPRUCE_LEAVES(F.SB, 0.2f), SPRUCE_SAPLING(F.NB, 0.0f),
    BIRCH_LOG(F.SB, 2.0f), BIRCH_PLANKS(F.SB, 2.0f), BIRCH_LEAVES(F.SB, 0.2f), BIRCH_SAPLING(F.NB, 0.0f),
    JUNGLE_LOG(F.SB, 2.0f), JUNGLE_PLANKS(F.SB, 2.0f), JUNGLE_LEAVES(F.SB, 0.2f), JUNGLE_SAPLING(F.NB, 0.0f),
    ACACIA_LOG(F.SB, 2.0f), ACACIA_PLANKS(F.SB, 2.0f), ACACIA_LEAVES(F.SB, 0.2f), ACACIA_SAPLING(F.NB, 0.0f),
    DARK_OAK_LOG(F.SB, 2.0f), DARK_OAK_PLANKS(F.SB, 2.0f), DARK_OAK_LEAVES(F.SB, 0.2f), DARK_OAK_SAPLING(F.NB, 0.0f),
    MANGROVE_LOG(F.SB, 2.0f), MANGROVE_PLANKS(F.SB, 2.0f), MANGROVE_LEAVES(F.SB, 0.2f), MANGROVE_SAPLING(F.NB, 0.0f),
    CHERRY_LOG(F.SB, 2.0f), CHERRY_PLANKS(F.SB, 2.0f), CHERRY_LEAVES(F.SB, 0.2f), CHERRY_SAPLING(F.NB, 0.0f),
    CRIMSON_STEM(F.SB, 2.0f), WARPED_STEM(F.SB, 2.0f), CRIMSON_PLANKS(F.SB, 2.0f), WARPED_PLANKS(F.SB, 2.0f),
    SAND(F.SB | F.G, 0.5f), RED_SAND(F.SB | F.G, 0.5f), GRAVEL(F.SB | F.G, 0.6f), ANVIL(F.SB | F.G, 5.0f), WHITE_CONCRETE_POWDER(F.SB | F.G, 0.5f), DRAGON_EGG(F.SB | F.G, 3.0f),
    WHITE_BED(F.SB, 0.2f, 1), RED_BED(F.SB, 0.2f, 1), GREEN_BED(F.SB, 0.2f, 1),
    SHULKER_BOX(F.SB, 2.0f, 1), CAKE(F.SB, 0.5f, 1), OAK_SIGN(F.NB, 1.0f, 16), WHITE_BANNER(F.NB, 1.0f, 16),
    PLAYER_HEAD(F.SB, 1.0f), SKELETON_SKULL(F.SB, 1.0f), ZOMBIE_HEAD(F.SB, 1.0f), CREEPER_HEAD(F.SB, 1.0f),
    TORCH(F.NB, 0.0f), REDSTONE_TORCH(F.NB, 0.0f), LEVER(F.NB, 0.5f), STONE_BUTTON(F.NB, 0.5f), OAK_BUTTON(F.NB, 0.5f), RAIL(F.NB, 0.7f),
    POWERED_RAIL(F.NB, 0.7f), REDSTONE_WIRE(F.NB, 0.0f), REPEATER(F.NB, 0.0f), COMPARATOR(F.NB, 0.0f), LADDER(F.NB, 0.4f), VINE(F.NB, 0.2f),
    LILY_PAD(F.NB, 0.0f), SUGAR_CANE(F.NB, 0.0f), BAMBOO(F.NB, 1.0f), DANDELION(F.NB, 0.0f), POPPY(F.NB, 0.0f), WITHER_ROSE(F.NB, 0.0f),
    SHORT_GRASS(F.NB, 0.0f), FERN(F.NB, 0.0f), DEAD_BUSH(F.NB, 0.0f), MOSS_CARPET(F.NB, 0.1f), WHITE_CARPET(F.NB, 0.1f), SNOW(F.NB, 0.1f),
    COBWEB(F.NB, 4.0f), SCAFFOLDING(F.NB, 0.0f),
    WATER(F.B, 100.0f), LAVA(F.B, 100.0f), FIRE(F.B, 0.0f), SOUL_FIRE(F.B, 0.0f), NETHER_PORTAL(F.B, -1.0f), END_PORTAL(F.B, -1.0f),
    SWEET_BERRY_BUSH(F.B, 0.0f), POWDER_SNOW(F.B, 0.25f), WHEAT(F.B, 0.0f), CARROTS(F.B, 0.0f), POTATOES(F.B, 0.0f),
    END_GATEWAY(F.B, -1.0f),
    WOODEN_SWORD(F.I, 1, 59), WOODEN_PICKAXE(F.I, 1, 59), WOODEN_AXE(F.I, 1, 59), WOODEN_SHOVEL(F.I, 1, 59), WOODEN_HOE(F.I, 1, 59),
    STONE_SWORD(F.I, 1, 131), STONE_PICKAXE(F.I, 1, 131), STONE_AXE(F.I, 1, 131), STONE_SHOVEL(F.I, 1, 131), STONE_HOE(F.I, 1, 131),
    IRON_SWORD(F.I, 1, 250), IRON_PICKAXE(F.I, 1, 250), IRON_AXE(F.I, 1, 250), IRON_SHOVEL(F.I, 1, 250), IRON_HOE(F.I, 1, 250),
    GOLDEN_SWORD(F.I, 1, 32), GOLDEN_PICKAXE(F.I, 1, 32), GOLDEN_AXE(F.I, 1, 32), GOLDEN_SHOVEL(F.I, 1, 32), GOLDEN_HOE(F.I, 1, 32),
    DIAMOND_SWORD(F.I, 1, 1561), DIAMOND_PICKAXE(F.I, 1, 1561), DIAMOND_AXE(F.I, 1, 1561), DIAMOND_SHOVEL(F.I, 1, 1561), DIAMOND_HOE(F.I, 1, 1561),
    NETHERITE_SWORD(F.I, 1, 2031), NETHERITE_PICKAXE(F.I, 1, 2031), NETHERITE_AXE(F.I, 1, 2031), NETHERITE_SHOVEL(F.I, 1, 2031), NETHERITE_HOE(F.I, 1, 2031),
    LEATHER_HELMET(F.I, 1, 55), LEATHER_CHESTPLATE(F.I, 1, 80), LEATHER_LEGGINGS(F.I, 1, 75), LEATHER_BOOTS(F.I, 1, 65),
    CHAINMAIL_HELMET(F.I, 1, 165), CHAINMAIL_CHESTPLATE(F.I, 1, 240), CHAINMAIL_LEGGINGS(F.I, 1, 225), CHAINMAIL_BOOTS(F.I, 1, 195),
    IRON_HELMET(F.I, 1, 165), IRON_CHESTPLATE(F.I, 1, 240), IRON_LEGGINGS(F.I, 1, 225), IRON_BOOTS(F.I, 1, 195),
    GOLDEN_HELMET(F.I, 1, 77), GOLDEN_CHESTPLATE(F.I, 1, 112), GOLDEN_LEGGINGS(F.I, 1, 105), GOLDEN_BOOTS(F.I, 1, 91),
    DIAMOND_HELMET(F.I, 1, 363), DIAMOND_CHESTPLATE(F.I, 1, 528), DIAMOND_LEGGINGS(F.I, 1, 495), DIAMOND_BOOTS(F.I, 1, 429),
    NETHERITE_HELMET(F.I, 1, 407), NETHERITE_CHESTPLATE(F.I, 1, 592), NETHERITE_LEGGINGS(F.I, 1, 555), NETHERITE_BOOTS(F.I, 1, 481),
    TURTLE_HELMET(F.I, 1, 275), ELYTRA(F.I, 1, 432), BOW(F.I, 1, 384), CROSSBOW(F.I, 1, 465), TRIDENT(F.I, 1, 250), SHIELD(F.I, 1, 336),
    FISHING_ROD(F.I, 1, 64), SHEARS(F.I, 1, 238), FLINT_AND_STEEL(F.I, 1, 64), CARROT_ON_A_STICK(F.I, 1, 25),
    COAL(F.I), CHARCOAL(F.I), RAW_IRON(F.I), RAW_GOLD(F.I), RAW_COPPER(F.I), IRON_INGOT(F.I), GOLD_INGOT(F.I), COPPER_INGOT(F.I),
    NETHERITE_INGOT(F.I), NETHERITE_SCRAP(F.I), DIAMOND(F.I), EMERALD(F.I), LAPIS_LAZULI(F.I), REDSTONE(F.I), QUARTZ(F.I), IRON_NUGGET(F.I),
    GOLD_NUGGET(F.I), STICK(F.I), STRING(F.I), FEATHER(F.I), GUNPOWDER(F.I), LEATHER(F.I), FLINT(F.I), BONE(F.I),
    BONE_MEAL(F.I), INK_SAC(F.I), SLIME_BALL(F.I), BLAZE_ROD(F.I), BLAZE_POWDER(F.I), GHAST_TEAR(F.I), ENDER_EYE(F.I), NETHER_STAR(F.I),
    GLOWSTONE_DUST(F.I), SUGAR(F.I), PAPER(F.I), BOOK(F.I), MAP(F.I), FILLED_MAP(F.I), COMPASS(F.I), RECOVERY_COMPASS(F.I),
    CLOCK(F.I), NAME_TAG(F.I), LEAD(F.I), ARROW(F.I), SPECTRAL_ARROW(F.I), TIPPED_ARROW(F.I), FIREWORK_ROCKET(F.I), FIREWORK_STAR(F.I),
    GLASS_BOTTLE(F.I), EXPERIENCE_BOTTLE(F.I), DRAGON_BREATH(F.I), SHULKER_SHELL(F.I), WHEAT_SEEDS(F.I), SWEET_BERRIES(F.I), APPLE(F.I), GOLDEN_APPLE(F.I),
    ENCHANTED_GOLDEN_APPLE(F.I), BREAD(F.I), BEEF(F.I), COOKED_BEEF(F.I), PORKCHOP(F.I), COOKED_PORKCHOP(F.I), CHICKEN(F.I), COOKED_CHICKEN(F.I),
    MUTTON(F.I), COOKED_MUTTON(F.I), COD(F.I), COOKED_COD(F.I), SALMON(F.I), COOKED_SALMON(F.I), CARROT(F.I), GOLDEN_CARROT(F.I),
    POTATO(F.I), BAKED_POTATO(F.I), MELON_SLICE(F.I), COOKIE(F.I), PUMPKIN_PIE(F.I), ROTTEN_FLESH(F.I), ZOMBIE_SPAWN_EGG(F.I), PIG_SPAWN_EGG(F.I), COW_SPAWN_EGG(F.I),
    SHEEP_SPAWN_EGG(F.I), CHICKEN_SPAWN_EGG(F.I), CREEPER_SPAWN_EGG(F.I), SKELETON_SPAWN_EGG(F.I),
    ENDER_PEARL(F.I, 16), SNOWBALL(F.I, 16), EGG(F.I, 16), BUCKET(F.I, 16), HONEY_BOTTLE(F.I, 16), WRITTEN_BOOK(F.I, 16), ARMOR_STAND(F.I, 16),
    WATER_BUCKET(F.I, 1), LAVA_BUCKET(F.I, 1), MILK_BUCKET(F.I, 1), POWDER_SNOW_BUCKET(F.I, 1), MUSHROOM_STEW(F.I, 1), WRITABLE_BOOK(F.I, 1),
    ENCHANTED_BOOK(F.I, 1), POTION(F.I, 1), SPLASH_POTION(F.I, 1), LINGERING_POTION(F.I, 1), SPYGLASS(F.I, 1), SADDLE(F.I, 1), TOTEM_OF_UNDYING(F.I, 1),
    LEATHER_HORSE_ARMOR(F.I, 1), IRON_HORSE_ARMOR(F.I, 1), GOLDEN_HORSE_ARMOR(F.I, 1), DIAMOND_HORSE_ARMOR(F.I, 1), MINECART(F.I, 1), CHEST_MINECART(F.I, 1), OAK_BOAT(F.I, 1);

    // Kind flags: air, block, item, solid, falls under gravity; SB = solid placeable block, NB = non-solid one.
    private interface F { int A = 1, B = 2, I = 4, S = 8, G = 16, SB = B | I | S, NB = B | I; }

    /**
     * The enum holds only a subset of Bukkit's materials, so getMaterial and matchMaterial return
     * null here for any vanilla name not declared above, where Bukkit returns its constant.
     */
    private static final Map<String, Material> BY_NAME = new HashMap<>();
    static { for (Material m : values()) BY_NAME.put(m.name(), m); }

    private final int flags;
    private final int maxStack;
    private final short durability;
    private final float hardness;

    Material(int flags) { this(flags, 64, 0, 0f); }
    Material(int flags, int maxStack) { this(flags, maxStack, 0, 0f); }
    Material(int flags, int maxStack, int durability) { this(flags, maxStack, durability, 0f); }
    Material(int flags, float hardness) { this(flags, 64, 0, hardness); }
    Material(int flags, float hardness, int maxStack) { this(flags, maxStack, 0, hardness); }
    Material(int flags, int maxStack, int durability, float hardness) {
        this.flags = flags; this.maxStack = maxStack; this.durability = (short) durability; this.hardness = hardness;
    }

    private boolean is(int flag) { return (flags & flag) != 0; }

    public boolean isAir() { return is(F.A); }
    public boolean isBlock() { return is(F.B) || is(F.A); }
    public boolean isItem() { return is(F.I); }
    public boolean isSolid() { return is(F.S); }
    public boolean hasGravity() { return is(F.G); }
    // Blocks that do something when right-clicked (open, toggle, turn), as Bukkit's own table has them.
    public boolean isInteractable() {
        String n = name();
        return isBlock() && (n.matches(".*(CHEST|_TABLE|FURNACE|DOOR|_FENCE|_FENCE_GATE|_STAIRS|_BED|_BUTTON|_SIGN|CAMPFIRE)")
                || java.util.Set.of("SMOKER", "BARREL", "HOPPER", "DROPPER", "DISPENSER", "BREWING_STAND", "BEACON", "CAULDRON", "STONECUTTER",
                        "GRINDSTONE", "LOOM", "LECTERN", "COMPOSTER", "JUKEBOX", "NOTE_BLOCK", "SHULKER_BOX", "CAKE", "LEVER", "REDSTONE_WIRE",
                        "REPEATER", "COMPARATOR", "COMMAND_BLOCK", "STRUCTURE_BLOCK", "DRAGON_EGG", "ANVIL", "PUMPKIN").contains(n));
    }
    /**
     * Always false in this stub, because no constant here starts with LEGACY_, whereas Bukkit's
     * enum has LEGACY_ constants for which this returns true.
     */
    public boolean isLegacy() { return name().startsWith("LEGACY_"); }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return durability; }

    // Negative for blocks that cannot be broken (bedrock, barriers, portals).
    public float getHardness() {
        if (!isBlock()) throw new IllegalArgumentException(this + " isn't a block type");
        return hardness;
    }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " isn't a block type");
        return Bukkit.getServer().createBlockData(this);
    }

    // What is left in the crafting grid after this item is used: a bucket or a glass bottle, else null.
    public Material getCraftingRemainingItem() {
        return switch (this) {
            case WATER_BUCKET, LAVA_BUCKET, MILK_BUCKET, POWDER_SNOW_BUCKET -> BUCKET;
            case HONEY_BOTTLE, DRAGON_BREATH -> GLASS_BOTTLE;
            default -> null;
        };
    }

    // The slot an item is worn in, judged by its kind; everything else is held in the hand.
    public EquipmentSlot getEquipmentSlot() {
        String n = name();
        String slot = n.endsWith("_HELMET") || n.endsWith("_HEAD") || n.endsWith("_SKULL") || this == CARVED_PUMPKIN ? "HEAD"
                : n.endsWith("_CHESTPLATE") || this == ELYTRA ? "CHEST"
                : n.endsWith("_LEGGINGS") ? "LEGS"
                : n.endsWith("_BOOTS") ? "FEET"
                : this == SHIELD ? "OFF_HAND" : "HAND";
        return EquipmentSlot.valueOf(slot);
    }

    // Exact constant name, e.g. "DIAMOND_SWORD"; null when there is none.
    public static Material getMaterial(String name) { return name == null ? null : BY_NAME.get(name); }

    // Lenient lookup: "minecraft:" prefix, any case, spaces as underscores. "diamond sword" -> DIAMOND_SWORD.
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
