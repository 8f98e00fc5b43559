// Stand-in for smaller parts of the Paper server: registries, ban lists, plug-in messaging, item factory, unsafe values, recipes.
package codes.castled.standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class ServerParts {
    private ServerParts() {}

    static final List<String> BIOMES = List.of("plains", "desert", "forest", "taiga", "swamp", "jungle", "savanna", "badlands", "ocean", "river", "beach",
            "snowy_plains", "mushroom_fields", "dark_forest", "birch_forest", "meadow", "cherry_grove", "nether_wastes", "the_end", "the_void");
    private static final Map<Class<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    static Keyed biome(String key) { NamespacedKey k = NamespacedKey.minecraft(key); return new Biome(k).keyed(); }
    /** A biome as the code sees it (Keyed). */
    record Biome(NamespacedKey getKey) { Keyed keyed() { return Proxies.make(Keyed.class, this); } }

    /** The registry of a type: its enum constants or its public static constants, by key. */
    @SuppressWarnings("unchecked")
    static <T> Registry<T> registry(Class<T> type) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(type, t -> {
            Map<NamespacedKey, Object> all = new LinkedHashMap<>();
            if (t == Keyed.class) for (String b : BIOMES) all.put(NamespacedKey.minecraft(b), biome(b));
            else if (t == org.bukkit.inventory.MenuType.class) for (Menu m : Menu.values()) all.put(NamespacedKey.minecraft(m.name().toLowerCase(Locale.ROOT)), m.api);
            else if (t.isEnum()) for (Object o : t.getEnumConstants()) all.put(((Keyed) o).getKey(), o);
            else for (Field f : t.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != t) continue;
                try { Object o = f.get(null); if (o != null) all.putIfAbsent(((Keyed) o).getKey(), o); } catch (IllegalAccessException ignored) { }
            }
            if (all.isEmpty()) return null;
            return Proxies.make(Registry.class, new Reg(all));
        });
    }
    /** The workstation menus: a view of a fresh inventory of the menu's type, opened by openInventory(view). */
    enum Menu {
        GRINDSTONE(InventoryType.GRINDSTONE, "Repair & Disenchant"), CARTOGRAPHY_TABLE(InventoryType.CARTOGRAPHY, "Cartography Table"),
        STONECUTTER(InventoryType.STONECUTTER, "Stonecutter"), LOOM(InventoryType.LOOM, "Loom"), SMITHING(InventoryType.SMITHING, "Upgrade Gear");
        final org.bukkit.inventory.MenuType.Typed<?> api = Proxies.make(org.bukkit.inventory.MenuType.Typed.class, this);
        private final InventoryType type;
        private final String title;
        Menu(InventoryType type, String title) { this.type = type; this.title = title; }
        public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
        public org.bukkit.inventory.InventoryView create(org.bukkit.entity.HumanEntity player) {
            ServerInventory top = (ServerInventory) Proxies.target(org.bukkit.Bukkit.getServer().createInventory(null, type, title));
            return new ServerInventory.View(top, (ServerPlayer) Proxies.target(player)).api;
        }
    }
    record Reg(Map<NamespacedKey, Object> all) {
        public Object get(NamespacedKey key) { return key == null ? null : all.get(key); }
        public Iterator<Object> iterator() { return all.values().iterator(); }
        public java.util.stream.Stream<Object> stream() { return all.values().stream(); }
    }

    /** Bans by name or address, with reason, expiry and source. */
    static final class Bans {
        final BanList api = Proxies.make(BanList.class, this);
        private final Map<String, Entry> entries = new ConcurrentHashMap<>();
        record Entry(String getTarget, String getReason, Date getExpiration, String getSource, Date getCreated) {}
        private Entry live(String target) {
            Entry e = entries.get(target.toLowerCase(Locale.ROOT));
            if (e != null && e.getExpiration() != null && e.getExpiration().before(new Date())) { entries.remove(target.toLowerCase(Locale.ROOT)); return null; }
            return e;
        }
        public BanEntry addBan(String target, String reason, Date expires, String source) {
            Entry e = new Entry(target, reason, expires, source, new Date());
            entries.put(target.toLowerCase(Locale.ROOT), e);
            return Proxies.make(BanEntry.class, e);
        }
        public Set<BanEntry> getBanEntries() { Set<BanEntry> s = new HashSet<>(); for (String k : List.copyOf(entries.keySet())) { Entry e = live(k); if (e != null) s.add(Proxies.make(BanEntry.class, e)); } return s; }
        public BanEntry getBanEntry(String target) { Entry e = live(target); return e == null ? null : Proxies.make(BanEntry.class, e); }
        public boolean isBanned(String target) { return live(target) != null; }
        public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
        String reason(String target) { Entry e = live(target); return e == null ? null : e.getReason(); }
    }

    /** Plug-in channels; messages to players go nowhere (no client). */
    static final class Messages {
        private final Map<Plugin, Set<String>> out = new ConcurrentHashMap<>(), in = new ConcurrentHashMap<>();
        public boolean isOutgoingChannelRegistered(Plugin p, String c) { return out.getOrDefault(p, Set.of()).contains(c); }
        /**
         * Channel names aren't checked here, unlike Bukkit's messenger, which rejects invalid or
         * reserved channel names with an exception.
         */
        public void registerOutgoingPluginChannel(Plugin p, String c) { out.computeIfAbsent(p, k -> ConcurrentHashMap.newKeySet()).add(c); }
        public void unregisterOutgoingPluginChannel(Plugin p, String c) { out.getOrDefault(p, new HashSet<>()).remove(c); }
        public void unregisterOutgoingPluginChannel(Plugin p) { out.remove(p); }
        /**
         * The listener is dropped and only the channel name is kept, so it is never called. In
         * Bukkit the messenger keeps a registration for the listener and hands incoming messages
         * to it.
         */
        public void registerIncomingPluginChannel(Plugin p, String c, PluginMessageListener l) { in.computeIfAbsent(p, k -> ConcurrentHashMap.newKeySet()).add(c); }
        public void unregisterIncomingPluginChannel(Plugin p, String c, PluginMessageListener l) { in.getOrDefault(p, new HashSet<>()).remove(c); }
        public void unregisterIncomingPluginChannel(Plugin p) { in.remove(p); }
    }

    /** Item stacks from text such as "minecraft:diamond_sword" or "stone"; of the [...] components only damage=N is read. */
    static final class Items {
        public ItemStack createItemStack(String input) {
            String base = input.replaceFirst("[\\[{].*$", "").trim();
            Material m = Material.matchMaterial(base);
            if (m == null) throw new IllegalArgumentException("Could not parse ItemStack: " + input);
            ItemStack stack = new ItemStack(m);
            java.util.regex.Matcher damage = java.util.regex.Pattern.compile("^[^\\[]*\\[(?:.*[,\\s])?damage=(\\d+)").matcher(input);
            if (damage.find() && stack.getItemMeta() instanceof org.bukkit.inventory.meta.Damageable meta) {
                meta.setDamage(Integer.parseInt(damage.group(1)));
                stack.setItemMeta(meta);
            }
            return stack;
        }
    }

    /** The data version of the reported Minecraft version. */
    record Unsafe(String minecraft) {
        private static final Map<String, Integer> VERSIONS = Map.ofEntries(Map.entry("1.21.4", 4189), Map.entry("1.21.3", 4082), Map.entry("1.21.1", 3955),
                Map.entry("1.21", 3953), Map.entry("1.20.6", 3839), Map.entry("1.20.4", 3700), Map.entry("1.20.1", 3465), Map.entry("1.19.4", 3337),
                Map.entry("1.18.2", 2975), Map.entry("1.17.1", 2730), Map.entry("1.16.5", 2586), Map.entry("1.13.2", 1631), Map.entry("1.12.2", 1343));
        /**
         * A reported version missing from the table gets the same value as 1.21.4, unlike a real
         * server, which reports the data version of its own build.
         */
        public int getDataVersion() { return VERSIONS.getOrDefault(minecraft, 4189); }
    }

    /** A few vanilla recipes (iron and diamond blocks both ways, a diamond pickaxe), then those added by plug-ins. */
    static final class Recipes {
        final List<Recipe> all = new CopyOnWriteArrayList<>();
        Recipes() {
            for (Material[] pair : new Material[][] { { Material.IRON_INGOT, Material.IRON_BLOCK }, { Material.DIAMOND, Material.DIAMOND_BLOCK } }) {
                String item = pair[0].name().toLowerCase(java.util.Locale.ROOT), block = pair[1].name().toLowerCase(java.util.Locale.ROOT);
                all.add(new org.bukkit.inventory.ShapedRecipe(NamespacedKey.minecraft(block), new ItemStack(pair[1]))
                        .shape("###", "###", "###").setIngredient('#', new org.bukkit.inventory.RecipeChoice.MaterialChoice(pair[0])));
                all.add(new org.bukkit.inventory.ShapelessRecipe(NamespacedKey.minecraft(item + "_from_" + block), new ItemStack(pair[0], 9))
                        .addIngredient(new org.bukkit.inventory.RecipeChoice.MaterialChoice(pair[1])));
            }
            all.add(new org.bukkit.inventory.ShapedRecipe(NamespacedKey.minecraft("diamond_pickaxe"), new ItemStack(Material.DIAMOND_PICKAXE))
                    .shape("###", " | ", " | ").setIngredient('#', new org.bukkit.inventory.RecipeChoice.MaterialChoice(Material.DIAMOND))
                    .setIngredient('|', new org.bukkit.inventory.RecipeChoice.MaterialChoice(Material.STICK)));
        }
        boolean add(Recipe r) {
            if (r instanceof Keyed k && all.stream().anyMatch(o -> o instanceof Keyed ok && ok.getKey().equals(k.getKey()))) return false;
            return all.add(r);
        }
        boolean remove(NamespacedKey key) { return all.removeIf(o -> o instanceof Keyed k && k.getKey().equals(key)); }
        List<Recipe> forResult(ItemStack item) { List<Recipe> l = new ArrayList<>(); for (Recipe r : all) if (r.getResult() != null && r.getResult().getType() == item.getType()) l.add(r); return l; }
    }
}
