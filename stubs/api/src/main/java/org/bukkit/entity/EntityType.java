// Stand-in for org.bukkit.entity.EntityType (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.minecart.ExplosiveMinecart;

// Mobs without a stand-in interface of their own carry their nearest stand-in supertype as class.
public enum EntityType implements Keyed {
    /**
     * Holds only some of Bukkit's entity types; SNOWBALL, TRIDENT, SMALL_FIREBALL and
     * GLOW_ITEM_FRAME, among others, have no constant here, so values() and valueOf differ from a
     * server.
     */
    DROPPED_ITEM("item", Item.class, false),
    EXPERIENCE_ORB("experience_orb", ExperienceOrb.class, true),
    AREA_EFFECT_CLOUD("area_effect_cloud", AreaEffectCloud.class, true),
    PAINTING("painting", Painting.class, true),
    /**
     * Bukkit gives Arrow here; this stub has no Arrow type, so getEntityClass returns
     * AbstractArrow.
     */
    ARROW("arrow", AbstractArrow.class, true),
    FIREBALL("fireball", LargeFireball.class, true),
    WITHER_SKULL("wither_skull", WitherSkull.class, true),
    PRIMED_TNT("tnt", TNTPrimed.class, true),
    FALLING_BLOCK("falling_block", FallingBlock.class, false),
    FIREWORK("firework_rocket", Firework.class, true),
    /**
     * Bukkit gives ArmorStand; LivingEntity here still makes isAlive true, as on a server.
     */
    ARMOR_STAND("armor_stand", LivingEntity.class, true),
    EVOKER_FANGS("evoker_fangs", EvokerFangs.class, true),
    MINECART("minecart", Minecart.class, true),
    /**
     * Bukkit gives each minecart kind its own interface, such as StorageMinecart here; this stub
     * uses plain Minecart for all but the TNT one.
     */
    MINECART_CHEST("chest_minecart", Minecart.class, true),
    MINECART_FURNACE("furnace_minecart", Minecart.class, true),
    MINECART_TNT("tnt_minecart", ExplosiveMinecart.class, true),
    MINECART_HOPPER("hopper_minecart", Minecart.class, true),
    MINECART_MOB_SPAWNER("spawner_minecart", Minecart.class, true),
    BOAT("boat", Boat.class, true),
    CHEST_BOAT("chest_boat", Boat.class, true),
    ITEM_FRAME("item_frame", ItemFrame.class, true),
    ENDER_CRYSTAL("end_crystal", EnderCrystal.class, true),
    LIGHTNING("lightning_bolt", LightningStrike.class, false),
    ALLAY("allay", Mob.class, true),
    AXOLOTL("axolotl", Axolotl.class, true),
    BAT("bat", Ambient.class, true),
    BEE("bee", Bee.class, true),
    BLAZE("blaze", Monster.class, true),
    CAMEL("camel", Animals.class, true),
    CAT("cat", Cat.class, true),
    CAVE_SPIDER("cave_spider", Monster.class, true),
    CHICKEN("chicken", Animals.class, true),
    COD("cod", WaterMob.class, true),
    COW("cow", Animals.class, true),
    CREEPER("creeper", Creeper.class, true),
    DOLPHIN("dolphin", WaterMob.class, true),
    DONKEY("donkey", Animals.class, true),
    DROWNED("drowned", Zombie.class, true),
    ELDER_GUARDIAN("elder_guardian", Monster.class, true),
    ENDER_DRAGON("ender_dragon", Mob.class, true),
    ENDERMAN("enderman", Enderman.class, true),
    ENDERMITE("endermite", Monster.class, true),
    EVOKER("evoker", Raider.class, true),
    FOX("fox", Fox.class, true),
    FROG("frog", Animals.class, true),
    GHAST("ghast", Ghast.class, true),
    GIANT("giant", Monster.class, true),
    GLOW_SQUID("glow_squid", WaterMob.class, true),
    GOAT("goat", Goat.class, true),
    GUARDIAN("guardian", Monster.class, true),
    HOGLIN("hoglin", Animals.class, true),
    HORSE("horse", Horse.class, true),
    HUSK("husk", Zombie.class, true),
    ILLUSIONER("illusioner", Raider.class, true),
    IRON_GOLEM("iron_golem", Mob.class, true),
    LLAMA("llama", Llama.class, true),
    MAGMA_CUBE("magma_cube", Slime.class, true),
    MULE("mule", Animals.class, true),
    MUSHROOM_COW("mooshroom", MushroomCow.class, true),
    OCELOT("ocelot", Ocelot.class, true),
    PANDA("panda", Panda.class, true),
    PARROT("parrot", Parrot.class, true),
    PHANTOM("phantom", Phantom.class, true),
    PIG("pig", Pig.class, true),
    PIGLIN("piglin", Monster.class, true),
    PIGLIN_BRUTE("piglin_brute", Monster.class, true),
    PILLAGER("pillager", Raider.class, true),
    POLAR_BEAR("polar_bear", Animals.class, true),
    PUFFERFISH("pufferfish", WaterMob.class, true),
    RABBIT("rabbit", Rabbit.class, true),
    RAVAGER("ravager", Raider.class, true),
    SALMON("salmon", WaterMob.class, true),
    SHEEP("sheep", Animals.class, true),
    SHULKER("shulker", Shulker.class, true),
    SILVERFISH("silverfish", Monster.class, true),
    SKELETON("skeleton", Monster.class, true),
    SKELETON_HORSE("skeleton_horse", Animals.class, true),
    SLIME("slime", Slime.class, true),
    SNIFFER("sniffer", Animals.class, true),
    SNOWMAN("snow_golem", Mob.class, true),
    SPIDER("spider", Monster.class, true),
    SQUID("squid", WaterMob.class, true),
    STRAY("stray", Monster.class, true),
    STRIDER("strider", Strider.class, true),
    TADPOLE("tadpole", WaterMob.class, true),
    TRADER_LLAMA("trader_llama", Llama.class, true),
    TROPICAL_FISH("tropical_fish", WaterMob.class, true),
    TURTLE("turtle", Animals.class, true),
    VEX("vex", Monster.class, true),
    VILLAGER("villager", Villager.class, true),
    VINDICATOR("vindicator", Raider.class, true),
    WANDERING_TRADER("wandering_trader", Ageable.class, true),
    WARDEN("warden", Monster.class, true),
    WITCH("witch", Raider.class, true),
    WITHER("wither", Wither.class, true),
    WITHER_SKELETON("wither_skeleton", Monster.class, true),
    WOLF("wolf", Wolf.class, true),
    ZOGLIN("zoglin", Monster.class, true),
    ZOMBIE("zombie", Zombie.class, true),
    ZOMBIE_HORSE("zombie_horse", Animals.class, true),
    ZOMBIE_VILLAGER("zombie_villager", Zombie.class, true),
    ZOMBIFIED_PIGLIN("zombified_piglin", Zombie.class, true),
    PLAYER("player", Player.class, false),
    UNKNOWN(null, null, false);

    private final String path;
    private final Class<? extends Entity> clazz;
    private final boolean spawnable;
    private NamespacedKey key;

    EntityType(String path, Class<? extends Entity> clazz, boolean spawnable) {
        this.path = path;
        this.clazz = clazz;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isSpawnable() { return spawnable; }
    public boolean isAlive() { return clazz != null && LivingEntity.class.isAssignableFrom(clazz); }

    public NamespacedKey getKey() {
        if (path == null) throw new IllegalArgumentException("EntityType " + name() + " has no key");
        if (key == null) key = NamespacedKey.minecraft(path);
        return key;
    }
}
