/*
 * Stops items that carry a tool behavior id, or one of a few legacy custom item ids, from being
 * used as ingredients, fuel or inputs in crafting, cooking, brewing, anvils, smithing,
 * grindstones, trading and crafter blocks. Every handler funnels through isSuppressedTool. The
 * crafting, cooking and hopper paths also ask ItemService whether an addon recipe accepts the
 * item, and they allow it when it does. Handlers run at HIGHEST priority, so their outcome
 * overrides lower-priority listeners. enable must be called to register the handlers and the
 * optional crafter hook; disable removes them.
 */
package codes.castled.allium.tool;

import codes.castled.allium.PluginStart;
import codes.castled.allium.item.ItemService;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlastFurnace;
import org.bukkit.block.Block;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Furnace;
import org.bukkit.block.Smoker;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class ToolCarrierSuppressionListener implements Listener {
    /**
     * Older custom-item tag: its value must pass isLegacyToolId, whereas KEY_BEHAVIOR_ID counts on
     * presence alone.
     */
    private static final NamespacedKey LEGACY_ITEM_ID = new NamespacedKey("allium", "custom_item_id");

    private final Plugin plugin;
    private final ItemService items;

    public ToolCarrierSuppressionListener(Plugin plugin, ItemService items) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.items = Objects.requireNonNull(items, "items");
    }

    /**
     * Calling enable twice would register every handler twice.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        registerCrafterHookIfAvailable();
    }

    public void disable() {
        // Also removes the crafter hook, since it was registered with this same listener object.
        HandlerList.unregisterAll(this);
    }

    /**
     * Null, air and meta-less stacks are never suppressed. Any behavior id counts whatever its
     * value; the legacy tag counts only for the ids that isLegacyToolId accepts.
     */
    public boolean isSuppressedTool(@Nullable ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || stack.getType().isAir() || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        if (data.has(ItemService.KEY_BEHAVIOR_ID, PersistentDataType.STRING)) {
            return true;
        }
        String legacyId = data.get(LEGACY_ITEM_ID, PersistentDataType.STRING);
        return legacyId != null && isLegacyToolId(legacyId);
    }

    static boolean isLegacyToolId(String id) {
        // Case-insensitive: TREE_AXE matches exactly, while phantom_obliterator_2 or
        // Mob_Disarmer_X match by prefix; tree_axe_2 does not match.
        String lower = id.toLowerCase(Locale.ROOT);
        return lower.equals("tree_axe")
            || lower.startsWith("phantom_obliterator")
            || lower.startsWith("mob_disarmer");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareItemCraft(PrepareItemCraftEvent event) {
        // Clears the preview result when any matrix slot holds a suppressed tool that the current
        // recipe does not accept as an addon ingredient; empty slots are null and pass.
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (isSuppressedTool(ingredient) && !items.isAddonCraftIngredient(ingredient, event.getRecipe())) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraftItem(CraftItemEvent event) {
        // Repeats the prepare check when the result is taken, cancelling the craft instead of
        // clearing the result.
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (isSuppressedTool(ingredient) && !items.isAddonCraftIngredient(ingredient, event.getRecipe())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnaceSmelt(FurnaceSmeltEvent event) {
        if (!isSuppressedTool(event.getSource())) {
            return;
        }
        ItemStack result = event.getResult();
        // With no result, no addon recipe can be checked, so the smelt is cancelled outright.
        if (result == null || result.getType().isAir()) {
            event.setCancelled(true);
            return;
        }
        // Maps the block to the cooking inventory type that the addon check expects; any other
        // block, including a plain furnace, counts as FURNACE.
        InventoryType furnaceType = switch (event.getBlock().getType()) {
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            default -> InventoryType.FURNACE;
        };
        if (!items.isAddonCookingIngredient(event.getSource(), furnaceType, result)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnaceBurn(FurnaceBurnEvent event) {
        // Suppressed tools never burn as fuel; no addon exemption applies here.
        if (isSuppressedTool(event.getFuel())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        // Only the ingredient slot is checked, not the bottles.
        if (isSuppressedTool(event.getContents().getIngredient())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Only the second input slot, index 1, is examined.
        if (isSuppressedTool(event.getInventory().getItem(1))) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        // Any slot of the smithing inventory holding a suppressed tool clears the preview.
        for (ItemStack slot : event.getInventory().getContents()) {
            if (isSuppressedTool(slot)) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSmithItem(SmithItemEvent event) {
        // Same scan as the prepare step, but it cancels the take.
        for (ItemStack slot : event.getInventory().getContents()) {
            if (isSuppressedTool(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }
        InventoryType type = top.getType();
        int raw = event.getRawSlot();
        // Raw slots number the top inventory first. For a three-slot furnace, raw 0 to 2 are the
        // furnace and 3 onward the player inventory; negative raw values count as not in top.
        boolean inTop = raw >= 0 && raw < top.getSize();
        // Grindstone: a suppressed cursor item dropped on any top slot is refused, and so is
        // taking the output (raw 2) while either input holds a suppressed tool, or shift-clicking
        // one up from below.
        if (type == InventoryType.GRINDSTONE) {
            if (inTop) {
                if (isSuppressedTool(event.getCursor())) {
                    event.setCancelled(true);
                    return;
                }
                if (raw == 2 && (isSuppressedTool(top.getItem(0)) || isSuppressedTool(top.getItem(1)))) {
                    event.setCancelled(true);
                    return;
                }
            } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
                event.setCancelled(true);
                return;
            }
        }
        if (type == InventoryType.MERCHANT) {
            if (inTop) {
                // Merchant: only the payment slots 0 and 1 refuse a suppressed cursor item; raw 2
                // is the trade output, blocked while either payment slot holds one.
                if ((raw == 0 || raw == 1) && isSuppressedTool(event.getCursor())) {
                    event.setCancelled(true);
                    return;
                }
                if (raw == 2 && (isSuppressedTool(top.getItem(0)) || isSuppressedTool(top.getItem(1)))) {
                    event.setCancelled(true);
                    return;
                }
            } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
                event.setCancelled(true);
                return;
            }
        }
        // Any top brewing slot refuses a suppressed cursor item; no addon exemption applies.
        if (type == InventoryType.BREWING) {
            if (inTop) {
                if (isSuppressedTool(event.getCursor())) {
                    event.setCancelled(true);
                    return;
                }
            } else if (event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
                event.setCancelled(true);
                return;
            }
        }
        if (type == InventoryType.FURNACE || type == InventoryType.BLAST_FURNACE || type == InventoryType.SMOKER) {
            if (inTop) {
                // Slot 0 is the cooking input and slot 1 the fuel. A suppressed cursor item is
                // refused in both, except in slot 0 when the addon check, with no result known,
                // accepts it for this furnace type. Example: an addon-smeltable tool placed on raw
                // 0 passes, while the same tool on raw 1 is cancelled.
                if ((raw == 0 || raw == 1)
                    && isSuppressedTool(event.getCursor())
                    && !(raw == 0 && items.isAddonCookingIngredient(event.getCursor(), type, null))) {
                    event.setCancelled(true);
                    return;
                }
            } else if (event.isShiftClick()
                && isSuppressedTool(event.getCurrentItem())
                && !items.isAddonCookingIngredient(event.getCurrentItem(), type, null)) {
                event.setCancelled(true);
                return;
            }
        }
        // Compared by name, which avoids referencing a CRAFTER constant directly.
        if ("CRAFTER".equals(type.name())) {
            if (inTop && isSuppressedTool(event.getCursor())) {
                event.setCancelled(true);
                return;
            }
            // Last block, so no return is needed after cancelling.
            if (!inTop && event.isShiftClick() && isSuppressedTool(event.getCurrentItem())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Only drags that start with a suppressed tool on the cursor matter.
        if (!isSuppressedTool(event.getOldCursor())) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }
        InventoryType type = top.getType();
        // Anvil, workbench and crafting grids are not in this list, unlike in
        // isRestrictedDestination.
        if (type != InventoryType.BREWING
            && type != InventoryType.FURNACE
            && type != InventoryType.BLAST_FURNACE
            && type != InventoryType.SMOKER
            && type != InventoryType.GRINDSTONE
            && type != InventoryType.MERCHANT
            && type != InventoryType.SMITHING
            && !"CRAFTER".equals(type.name())) {
            return;
        }
        for (int raw : event.getRawSlots()) {
            // Any dragged-over top slot cancels the whole drag, except raw 0 when the addon
            // cooking check accepts the item; that exemption is asked for every listed type, not
            // only furnaces.
            if (raw < top.getSize() && !(raw == 0 && items.isAddonCookingIngredient(event.getOldCursor(), type, null))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Covers hoppers and other automatic transfers; the source inventory is not considered.
        if (!isSuppressedTool(event.getItem())) {
            return;
        }
        // A restricted destination still takes the item if the addon cooking check passes for that
        // inventory's type with no result.
        if (isRestrictedDestination(event.getDestination())
            && !items.isAddonCookingIngredient(event.getItem(), event.getDestination().getType(), null)) {
            event.setCancelled(true);
        }
    }

    /**
     * Tries three tests in turn: the inventory type, then the holder's block-state class, then
     * whether the holder's class name contains Crafter.
     */
    public boolean isRestrictedDestination(@Nullable Inventory inventory) {
        if (inventory == null) {
            return false;
        }
        InventoryType type = inventory.getType();
        if (type == InventoryType.BREWING
            || type == InventoryType.FURNACE
            || type == InventoryType.BLAST_FURNACE
            || type == InventoryType.SMOKER
            || type == InventoryType.ANVIL
            || type == InventoryType.SMITHING
            || type == InventoryType.GRINDSTONE
            || type == InventoryType.MERCHANT
            || type == InventoryType.WORKBENCH
            || type == InventoryType.CRAFTING
            || "CRAFTER".equals(type.name())) {
            return true;
        }
        InventoryHolder holder = inventory.getHolder();
        if (holder instanceof BrewingStand || holder instanceof Furnace || holder instanceof BlastFurnace || holder instanceof Smoker) {
            return true;
        }
        Object holderObject = holder;
        // A null holder is never restricted by this last test.
        return holderObject != null && holderObject.getClass().getSimpleName().contains("Crafter");
    }

    private void registerCrafterHookIfAvailable() {
        try {
            // Looked up by name so that the listener still loads where this event class is absent;
            // in that case crafter blocks are guarded only by the click, drag and move checks.
            Class<?> type = Class.forName("org.bukkit.event.block.CrafterCraftEvent");
            if (Event.class.isAssignableFrom(type)) {
                // The executor ignores its listener argument and forwards to handleCrafterCraft;
                // this overload does not set ignoreCancelled, so already cancelled events are
                // still checked.
                plugin.getServer().getPluginManager().registerEvent(
                    type.asSubclass(Event.class),
                    this,
                    EventPriority.HIGHEST,
                    (listener, event) -> handleCrafterCraft(event),
                    PluginStart.bukkitPlugin(plugin)
                );
            }
        }
        catch (ClassNotFoundException | LinkageError ignored) {
        }
    }

    private void handleCrafterCraft(Event event) {
        // The event must be both cancellable and tied to a block; otherwise it is left alone.
        if (!(event instanceof Cancellable cancellable) || !(event instanceof BlockEvent blockEvent)) {
            return;
        }
        Block block = blockEvent.getBlock();
        // Blocks whose state holds no inventory are ignored.
        if (!(block.getState() instanceof InventoryHolder holder)) {
            return;
        }
        // A suppressed tool anywhere in the crafter, not just among the matched ingredients,
        // cancels the craft.
        for (ItemStack slot : holder.getInventory().getContents()) {
            if (isSuppressedTool(slot)) {
                cancellable.setCancelled(true);
                return;
            }
        }
    }
}
