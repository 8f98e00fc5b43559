/*
 * Runs a read-only workbench menu that shows how an item is crafted, using layouts from
 * RecipeLayout. open() builds a Menu session that is the holder of its own inventory, renders the
 * current page and starts a repeating tick that advances the animation frame. Click events are
 * cancelled, and the work is then deferred: it pages through layouts, drills into an ingredient's
 * recipes or pops the history. The open set and the closed flag let close() and the ticks shut
 * down every session, and onClose releases a session when its view is closed.
 */
package codes.castled.allium.recipe;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * The read-only recipe menu: a simulated workbench view showing the crafting shape
 * that produces an item. Ingredients show as the items themselves and cycle over
 * time when an ingredient is a choice (a tag, a material list); furnace recipes
 * mark the fuel slot with an "or any other fuel" hint. Clicking the result pages
 * through recipes, clicking an ingredient drills down into its recipes, and a
 * shift-click steps back.
 *
 * <p>All lookups go through the Bukkit recipe registry.
 */
public final class RecipeViewer implements Listener {
    /** How often a cycling (choice-fed) slot advances to its next ingredient. */
    private static final long CYCLE_MILLIS = 1000;

    /**
     * Sessions are added on open and removed by ticks, closes and close(), possibly from different
     * threads, hence the concurrent set; closed is volatile so scheduled tasks see shutdown.
     */
    private final PluginStart plugin;
    private final Set<Menu> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /** One viewed recipe: the item being crafted, its layouts, the active page. */
    private record Page(ItemStack item, List<RecipeLayout> layouts, int index) {
        /**
         * Wraps the index in both directions: with three layouts, page -1 becomes 2 and page 3
         * becomes 0; layouts must be non-empty, or floorMod divides by zero.
         */
        Page at(int page) {
            return new Page(item, layouts, Math.floorMod(page, layouts.size()));
        }

        RecipeLayout layout() {
            return layouts.get(index);
        }
    }

    /** Per-open-menu session: navigation history, the live page, and the repeating clock. */
    private static final class Menu implements InventoryHolder {
        /**
         * Set right after construction, because createInventory needs the Menu as holder before
         * the inventory exists.
         */
        private Inventory inventory;
        private final Player viewer;
        private Page page;
        /**
         * A stack of earlier pages with the newest first, so pop() returns the page the player
         * drilled in from.
         */
        private final Deque<Page> back = new ArrayDeque<>();
        private TaskHandle ticker = TaskHandle.NONE;
        /** Animation frames since open - drives the choice cycling. */
        private long frame;

        Menu(Player viewer, Page page) {
            this.viewer = viewer;
            this.page = page;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    public RecipeViewer(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Registers the viewer's listener. */
    public void enable() {
        // Clears the flag set by an earlier close(), so that open() works again after a re-enable.
        closed = false;
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
    }

    /** Unregisters the listener and closes open viewers (reload/disable). */
    public void close() {
        closed = true;
        // Listeners are removed before the menus close, so the resulting close events no longer
        // reach onClose; the set is cleared at the end instead.
        HandlerList.unregisterAll(this);
        // On Folia a disabled plugin can no longer schedule, so open viewers
        // are only forgotten instead of closed
        if (BukkitServerThread.isFolia() && !plugin.isEnabled()) {
            open.clear();
            return;
        }
        // Iterates over a copy, because ticks may remove menus from the live set while this loop
        // runs.
        for (Menu menu : List.copyOf(open)) {
            UtilitySupport.onOwner(plugin, menu.viewer, () -> {
                menu.ticker.cancel();
                // Closes the inventory only if the player still has this menu open, so another
                // screen opened since then is left alone.
                if (menu.viewer.getOpenInventory().getTopInventory() == menu.inventory)
                    menu.viewer.closeInventory();
            });
        }
        open.clear();
    }

    /** The recipe layouts that produce this stack. */
    public List<RecipeLayout> recipes(ItemStack item) {
        return RecipeLayout.forItem(item, plugin.getServer().getRecipesFor(item));
    }

    /**
     * The item the menu resolves and renders: a plain stack of the item's type,
     * unless the item service identifies it as custom (non-vanilla appearance or a
     * behavior) — then a single, undamaged copy of the item itself.
     */
    public ItemStack lookup(ItemStack item) {
        // A vanilla item is reduced to a bare stack of its type, dropping name, enchantments and
        // amount, so it matches the recipes for that type.
        ItemStack result = new ItemStack(item.getType());
        boolean custom = plugin.getItemService() != null && plugin.getItemService().identify(item)
            .map(ref -> !ref.appearance().isVanilla() || ref.behaviorId().isPresent())
            .orElse(false);
        if (!custom) return result;
        ItemStack lookup = item.clone();
        lookup.setAmount(1);
        ItemMeta meta = lookup.getItemMeta();
        // Recipes craft undamaged items: a worn copy would not match their results
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            damageable.setDamage(0);
            lookup.setItemMeta(meta);
        }
        return lookup;
    }

    /**
     * Opens the recipe menu for the item on page {@code index} of its recipes.
     *
     * @return whether the item has recipes to show
     */
    public boolean open(Player player, ItemStack item, int index) {
        // A closed viewer or an item with no recipes opens nothing, and callers get false.
        if (closed) return false;
        List<RecipeLayout> layouts = recipes(item);
        if (layouts.isEmpty()) return false;
        Menu menu = new Menu(player, new Page(item, layouts,
            Math.max(0, Math.min(index, layouts.size() - 1))));
        menu.inventory = plugin.getServer().createInventory(menu, InventoryType.WORKBENCH, title(menu.page));
        render(menu);
        InventoryView view = player.openInventory(menu.inventory);
        // Only menus whose view actually opened are tracked and ticked
        if (view == null || view.getTopInventory() != menu.inventory) return true;
        open.add(menu);
        // On Folia the menu is entity-owned: its clock must run there too, or
        // cycling ticks would mutate the inventory off-region
        if (BukkitServerThread.isFolia())
            menu.ticker = plugin.getScheduler().repeatOn(BukkitServerThread.entity(plugin, player),
                () -> tick(menu), CYCLE_MILLIS, CYCLE_MILLIS);
        else menu.ticker = plugin.getScheduler().repeatOnServer(() -> tick(menu), CYCLE_MILLIS, CYCLE_MILLIS);
        return true;
    }

    /** One animation frame: re-renders the cycling slots, or stops with the viewer. */
    private boolean tick(Menu menu) {
        // Returns false, removing the session, once shutdown has started, the viewer has gone
        // offline, or this menu is no longer their top inventory.
        if (closed || !menu.viewer.isOnline()
            || menu.viewer.getOpenInventory().getTopInventory() != menu.inventory) {
            open.remove(menu);
            return false;
        }
        menu.frame++;
        // The frame advances on every tick, but the slots are redrawn only for layouts that have a
        // choice-fed slot.
        if (menu.page.layout().cycles()) render(menu);
        return true;
    }

    private void render(Menu menu) {
        RecipeLayout layout = menu.page.layout();
        // Ten entries cover result slot 0 and grid slots 1-9; slots left null are shown empty by
        // setContents.
        ItemStack[] contents = new ItemStack[10];
        contents[RecipeLayout.RESULT] = layout.result().clone();
        for (int slot = 1; slot <= 9; slot++) {
            ItemStack item = layout.shown(slot, menu.frame);
            if (item != null) contents[slot] = item.clone();
        }
        // A station index of -1, or a kind with no station block, leaves that slot to the
        // ingredient items.
        if (layout.station() > 0 && layout.kind().station() != null)
            contents[layout.station()] = station(layout);
        // Drawn after the ingredients and the station, the fuel marker replaces whatever the
        // layout put in BOTTOM.
        if (layout.kind().fuel())
            contents[RecipeLayout.BOTTOM] = described(new ItemStack(Material.COAL), "§7Or any other fuel");
        menu.inventory.setContents(contents);
    }

    /** The station block with its cooking facts as lore. */
    private static ItemStack station(RecipeLayout layout) {
        List<String> lore = new ArrayList<>();
        lore.add("§7" + layout.kind().label());
        if (layout.cookingTicks() > 0) {
            // Cooking time is in game ticks, 20 per second: 200 ticks shows "10", while 30 ticks
            // is 1.5 s and shows "1.5".
            double seconds = layout.cookingTicks() / 20.0;
            String time = seconds == Math.rint(seconds) ? Long.toString((long) seconds) : Double.toString(seconds);
            lore.add("§7Takes §f" + time + "s");
        }
        // Experience is printed as a raw float, so a value of 0.35 shows as "0.35"; zero adds no
        // line.
        if (layout.experience() > 0)
            lore.add("§7Gives §f" + layout.experience() + " §7XP");
        return described(new ItemStack(layout.kind().station()), lore.toArray(String[]::new));
    }

    private static ItemStack described(ItemStack item, String... lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setLore(List.of(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String title(Page page) {
        // The page counter appears only when there is more than one layout, for example "Recipe
        // 2/3: " on the second of three pages.
        String prefix = page.layouts().size() > 1
            ? "Recipe " + (page.index() + 1) + "/" + page.layouts().size() + ": "
            : "Recipe: ";
        String title = prefix + UtilitySupport.itemName(page.item());
        // Longer titles are cut to their first 48 characters.
        return title.length() <= 48 ? title : title.substring(0, 48); // Cap the title length
    }

    private void show(Menu menu, Page page) {
        menu.page = page;
        render(menu);
        // Retitle the open view in place
        InventoryView view = menu.viewer.getOpenInventory();
        // Retitled only while this menu is still the open view, so a title is never set on another
        // inventory.
        if (view.getTopInventory() == menu.inventory) view.setTitle(title(page));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        // Cancelled at LOWEST priority, before later handlers run, so no click on a viewer menu
        // can move an item in or out.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Only the top workbench grid; ignore bottom-inventory clicks
        if (slot < 0 || slot > 9 || event.getClick() == ClickType.DOUBLE_CLICK) return;
        // The click type and the item under the cursor are read now, while the event is live,
        // because the navigation below runs later.
        boolean pageMove = event.getClick().isShiftClick();
        boolean previous = event.getClick().isRightClick();
        ItemStack clicked = event.getView().getTopInventory().getItem(slot);
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), menu.viewer, () -> {
            // The menu is checked again inside the deferred task, since it may have closed, or the
            // viewer shut down, in the meantime.
            if (closed || menu.viewer.getOpenInventory().getTopInventory() != menu.inventory) return;
            if (pageMove) {
                // Shift: step back through the drill-down history
                if (!menu.back.isEmpty()) show(menu, menu.back.pop());
                return;
            }
            if (slot == RecipeLayout.RESULT) {
                // A right-click on the result goes back a page and any other click goes forward,
                // wrapping at both ends through Page.at.
                if (menu.page.layouts().size() > 1)
                    show(menu, menu.page.at(menu.page.index() + (previous ? -1 : 1)));
                return;
            }
            RecipeLayout layout = menu.page.layout();
            // Empty slots, the station block and the fuel marker do not drill down, since they are
            // not ingredients of the recipe.
            if (clicked == null || clicked.getType().isAir()
                || slot == layout.station() || (layout.kind().fuel() && slot == RecipeLayout.BOTTOM))
                return;
            // Resolve through item lookup so custom ingredients find their own recipes
            ItemStack target = lookup(clicked);
            List<RecipeLayout> targetRecipes = recipes(target);
            if (targetRecipes.isEmpty()) return;
            // Drill down: remember where we came from so shift can step back
            menu.back.push(menu.page);
            // The history holds at most 32 pages; push adds at the front, so removeLast drops the
            // oldest entry.
            if (menu.back.size() > 32) menu.back.removeLast(); // Bound the history
            show(menu, new Page(target, targetRecipes, 0));
        }, () -> {}, 0);
    }

    /** Dragging could drop items into the simulated grid - forbidden. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        // All drags touching a viewer menu are cancelled, even ones confined to the player's own
        // inventory.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Runs at MONITOR so it fires for every close; it stops the tick, forgets the session and
        // empties the inventory.
        open.remove(menu);
        menu.ticker.cancel();
        menu.inventory.clear();
    }

}
