// Stand-in for the Paper server's inventories (chests, player inventory, ender chest) and the open inventory view.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps each inventory's slots in one array, where an empty stack (null, air or amount 0) is
 * stored and read back as null. Players lays the player's slot layout over that same array, and
 * View joins a top inventory with the viewer's own inventory for raw slot numbers. Each object
 * hands out, in its api field, a proxy of the matching Bukkit interface made over itself.
 */
public class ServerInventory {
    final Inventory api;
    final InventoryType type;
    final ItemStack[] items;
    final InventoryHolder holder;
    final List<HumanEntity> viewers = new ArrayList<>();
    String title;
    private int maxStack = 64;

    ServerInventory(StandInServer server, InventoryType type, int size, InventoryHolder holder, String title) {
        if (type == InventoryType.CHEST && (size <= 0 || size > 54 || size % 9 != 0)) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.type = type; this.items = new ItemStack[size < 0 ? defaultSize(type) : size]; this.holder = holder; this.title = title == null ? defaultTitle(type) : title;
        this.api = make();
    }
    Inventory make() { return Proxies.make(Inventory.class, this); }

    static int defaultSize(InventoryType t) {
        return switch (t) {
            case DISPENSER, DROPPER, WORKBENCH -> t == InventoryType.WORKBENCH ? 10 : 9;
            case FURNACE, BLAST_FURNACE, SMOKER, ANVIL, MERCHANT, CARTOGRAPHY, GRINDSTONE -> 3;
            case CRAFTING -> 5;
            case ENCHANTING, STONECUTTER -> 2;
            case BREWING, SMITHING -> t == InventoryType.BREWING ? 5 : 4;
            case PLAYER -> 41;
            case HOPPER -> 5;
            case BEACON, LECTERN -> 1;
            case LOOM -> 4;
            default -> 27;
        };
    }
    static String defaultTitle(InventoryType t) {
        String n = t.name().toLowerCase().replace('_', ' ');
        return t == InventoryType.ENDER_CHEST ? "Ender Chest" : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    static boolean empty(ItemStack i) { return i == null || i.getType() == Material.AIR || i.getAmount() <= 0; }

    // ---- Inventory ----
    public int getSize() { return items.length; }
    public int getMaxStackSize() { return maxStack; }
    public void setMaxStackSize(int n) { maxStack = n; }
    public ItemStack getItem(int i) { return empty(items[i]) ? null : items[i]; }
    public void setItem(int i, ItemStack item) { items[i] = empty(item) ? null : item; }
    public ItemStack[] getContents() { return Arrays.stream(items).map(i -> empty(i) ? null : i).toArray(ItemStack[]::new); }
    public void setContents(ItemStack[] c) {
        if (c.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + c.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < c.length ? c[i] : null);
    }
    int storageSize() { return items.length; }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }
    /**
     * Entries past the storage size are silently ignored here, whereas CraftBukkit throws
     * IllegalArgumentException for an array longer than the storage.
     */
    public void setStorageContents(ItemStack[] c) { for (int i = 0; i < storageSize(); i++) setItem(i, i < c.length ? c[i] : null); }
    public int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (empty(items[i])) return i; return -1; }
    public int first(Material m) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == m) return i; return -1; }
    public int first(ItemStack s) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].equals(s)) return i; return -1; }
    public boolean isEmpty() { for (ItemStack i : items) if (!empty(i)) return false; return true; }
    public void clear() { Arrays.fill(items, null); }
    public void clear(int i) { items[i] = null; }
    public boolean contains(Material m) { return first(m) >= 0; }
    public boolean contains(ItemStack s) { return first(s) >= 0; }
    public boolean contains(Material m, int amount) { int n = 0; for (ItemStack i : items) if (!empty(i) && i.getType() == m) n += i.getAmount(); return n >= amount; }
    public boolean containsAtLeast(ItemStack s, int amount) { int n = 0; for (ItemStack i : items) if (!empty(i) && i.isSimilar(s)) n += i.getAmount(); return n >= amount; }
    public HashMap<Integer, ItemStack> all(Material m) { HashMap<Integer, ItemStack> r = new HashMap<>(); for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == m) r.put(i, items[i]); return r; }
    public void remove(Material m) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == m) items[i] = null; }
    public void remove(ItemStack s) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].equals(s)) items[i] = null; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    public ListIterator<ItemStack> iterator() { return Arrays.asList(getContents()).listIterator(); }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack s = add[n];
            if (empty(s)) continue;
            int amount = s.getAmount(), max = Math.min(maxStack, s.getMaxStackSize());
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack here = items[i];
                if (!empty(here) && here.isSimilar(s) && here.getAmount() < max) {
                    int put = Math.min(amount, max - here.getAmount());
                    here.setAmount(here.getAmount() + put); amount -= put;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (!empty(items[i])) continue;
                ItemStack put = s.clone(); put.setAmount(Math.min(amount, max));
                items[i] = put; amount -= put.getAmount();
            }
            if (amount > 0) { ItemStack rest = s.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < remove.length; n++) {
            ItemStack s = remove[n];
            if (empty(s)) continue;
            int amount = s.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack here = items[i];
                if (empty(here) || !here.isSimilar(s)) continue;
                int take = Math.min(amount, here.getAmount());
                if (take == here.getAmount()) items[i] = null; else here.setAmount(here.getAmount() - take);
                amount -= take;
            }
            if (amount > 0) { ItemStack rest = s.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }
    @Override public String toString() { return "CraftInventory{type=" + type + ",title=" + title + "}"; }

    /** The player's inventory: 0-35 storage (0-8 hotbar), 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
    public static final class Players extends ServerInventory {
        private final ServerPlayer owner;
        private int held;
        Players(StandInServer server, ServerPlayer owner) { super(server, InventoryType.PLAYER, 41, null, "Crafting"); this.owner = owner; }
        @Override Inventory make() { return Proxies.make(PlayerInventory.class, this); }
        @Override int storageSize() { return 36; }
        @Override public InventoryHolder getHolder() { return owner.api; }
        public Player getHolderPlayer() { return owner.api; }
        private static int slot(EquipmentSlot s) {
            return switch (s.name()) { case "HAND" -> -1; case "OFF_HAND" -> 40; case "FEET" -> 36; case "LEGS" -> 37; case "CHEST" -> 38; case "HEAD" -> 39; default -> -2; };
        }
        public ItemStack getItem(EquipmentSlot s) { int i = slot(s); return i == -1 ? getItemInMainHand() : i < 0 ? air() : orAir(getItem(i)); }
        public void setItem(EquipmentSlot s, ItemStack item) { int i = slot(s); if (i == -1) setItemInMainHand(item); else if (i >= 0) setItem(i, item); }
        public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
        public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, a != null && i < a.length ? a[i] : null); }
        public ItemStack[] getExtraContents() { return new ItemStack[] { getItem(40) }; }
        public void setExtraContents(ItemStack[] a) { setItem(40, a != null && a.length > 0 ? a[0] : null); }
        public ItemStack getHelmet() { return getItem(39); }
        public void setHelmet(ItemStack i) { setItem(39, i); }
        public ItemStack getChestplate() { return getItem(38); }
        public void setChestplate(ItemStack i) { setItem(38, i); }
        public ItemStack getLeggings() { return getItem(37); }
        public void setLeggings(ItemStack i) { setItem(37, i); }
        public ItemStack getBoots() { return getItem(36); }
        public void setBoots(ItemStack i) { setItem(36, i); }
        public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
        public void setItemInMainHand(ItemStack i) { setItem(held, i); }
        public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
        public void setItemInOffHand(ItemStack i) { setItem(40, i); }
        public ItemStack getItemInHand() { return getItemInMainHand(); }
        public void setItemInHand(ItemStack i) { setItemInMainHand(i); }
        public int getHeldItemSlot() { return held; }
        public void setHeldItemSlot(int s) { if (s < 0 || s > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = s; }
        private static ItemStack air() { return new ItemStack(Material.AIR); }
        private static ItemStack orAir(ItemStack i) { return i == null ? air() : i; }
    }

    /** What a player has open: a top inventory over their own. */
    public static final class View {
        final InventoryView api = Proxies.make(InventoryView.class, this);
        final ServerInventory top;
        final ServerPlayer player;
        String title;
        View(ServerInventory top, ServerPlayer player) { this.top = top; this.player = player; this.title = top.title; }
        public Inventory getTopInventory() { return top.api; }
        public Inventory getBottomInventory() { return player.inventory.api; }
        public HumanEntity getPlayer() { return player.api; }
        public InventoryType getType() { return top.type; }
        public String getTitle() { return title; }
        public String getOriginalTitle() { return top.title; }
        public void setTitle(String t) { title = t; }
        public int countSlots() { return top.getSize() + 36; }
        public int convertSlot(int raw) { return raw < top.getSize() ? raw : raw - top.getSize() < 27 ? raw - top.getSize() + 9 : raw - top.getSize() - 27; }
        public Inventory getInventory(int raw) { return raw < 0 ? null : raw < top.getSize() ? top.api : player.inventory.api; }
        public ItemStack getItem(int raw) { Inventory i = getInventory(raw); return i == null ? null : i.getItem(convertSlot(raw)); }
        public void setItem(int raw, ItemStack item) { Inventory i = getInventory(raw); if (i != null) i.setItem(convertSlot(raw), item); }
        public ItemStack getCursor() { return player.cursor; }
        public void setCursor(ItemStack c) { player.cursor = c; }
        public void close() { player.closeInventory(); }
        @Override public String toString() { return "CraftInventoryView{" + top + "}"; }
    }
}
