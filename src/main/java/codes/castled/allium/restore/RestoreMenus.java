/*
 * Builds and drives three chest GUIs for browsing and restoring a player's saved snapshots: a
 * paged list, a per-snapshot panel and an ender-chest sub-panel. Each panel's holder object
 * (ListMenu, SessionMenu, EnderMenu) carries its state, and the click, drag and close handlers
 * find that state through the top inventory's holder. The list loads rows through RestoreService
 * and opens a session. A session keeps its edits inside its own Inventory plus an ender draft, and
 * only contents() turns them into RestoreService.Contents for a save, a queued restore or an
 * applied restore. Work that must touch a player is sent through nextTick, which drops it once
 * disable() has set closed.
 */
package codes.castled.allium.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.gui.GuiIcons;
import codes.castled.allium.gui.PanelMoves;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.mail.MailItemCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.InspectionLayout;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * The restore GUIs: a paged list of a player's snapshots, a panel showing one snapshot in the
 * {@code /invsee} layout with a control row (restore everything / inventory / armor+offhand /
 * experience, save as a MANUAL snapshot, teleport, ender chest, back), and an ender-chest sub-panel.
 *
 * <p>Edits stay in the panel until they are restored or saved as a MANUAL snapshot; back discards
 * them. Editing needs {@code allium.restore.edit}; without it the panel is read-only. Restores to an
 * offline player are queued for their next join.</p>
 */
public final class RestoreMenus implements Listener {

    /**
     * Snapshot rows per list page: cells 0–44 hold snapshots and 45–53 form the navigation row, so
     * the list's raw slot equals the row index on the page.
     */
    static final int PAGE_SIZE = 45;

    /**
     * Cells 0–40 receive the 41 invsee slots through InspectionLayout.toGuiSlot; 41 becomes an
     * item cell only when a valid held slot was recorded, and otherwise it shows only an icon and
     * is treated as a control.
     */
    private static final int MAIN_HAND = 41; // the main-hand cell of the invsee layout

    // storage cells a shift-click into the panel may fill
    private static final int STORAGE_CELLS = 36;
    // control row
    private static final int EVERYTHING = 45;
    /**
     * Cells 45–53 form the session control row; onClick cancels every top click at 41 or higher
     * except a usable main-hand cell, and only slots 45 and up reach control().
     */
    private static final int SAVE = 46;
    private static final int INVENTORY_ONLY = 47;
    private static final int ARMOR_ONLY = 48;
    private static final int XP_ONLY = 49;
    private static final int TELEPORT = 50;
    private static final int ENDER = 51;
    private static final int INFO = 52;
    private static final int BACK = 53;

    // ender-chest sub-GUI
    private static final int ENDER_TO_OWNER = 27;
    /**
     * Ender sub-panel: cells 0–26 mirror the 27 ender-chest slots and 27–35 are controls;
     * ENDER_TO_OWNER doubles as the ender item count in capture() and contents().
     */
    private static final int ENDER_TO_SELF = 28;
    private static final int ENDER_BACK = 35;

    /**
     * Volatile so the flag set by disable() is seen by scheduled tasks, which check it in nextTick
     * and restoreTo before they touch any player.
     */
    private final PluginStart plugin;
    private final RestoreService restore;
    private final Supplier<SkullProfiles> skulls;
    private volatile boolean closed;

    /**
     * With a supplier that yields null, paintTargetSkin returns at once and the head icon keeps
     * its default look.
     */
    public RestoreMenus(PluginStart plugin, RestoreService restore) {
        this(plugin, restore, () -> null);
    }

    public RestoreMenus(PluginStart plugin, RestoreService restore, Supplier<SkullProfiles> skulls) {
        this.plugin = plugin;
        this.restore = restore;
        this.skulls = skulls;
    }

    /**
     * Handlers are registered once here; disable() takes them all off again with
     * HandlerList.unregisterAll.
     */
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
    }

    /**
     * Unregister and close every open panel. Skipped once Folia has shut the plugin off.
     */
    public void disable() {
        // Set before anything else so any nextTick callback still waiting becomes a no-op.
        closed = true;
        HandlerList.unregisterAll(this);
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            // Once the plugin is disabled on Folia the loop stops, and no further close is
            // scheduled.
            if (!plugin.isEnabled() && BukkitServerThread.isFolia()) {
                return;
            }
            // The close is handed to UtilitySupport.onOwner, and the holder is checked again
            // inside, so only a viewer still looking at one of these panels gets closed.
            UtilitySupport.onOwner(plugin, viewer, () -> {
                if (viewer.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                    viewer.closeInventory();
                }
            });
        }
    }

    /**
     * Marker type: the handlers tell this class's panels apart from every other inventory by
     * testing the top inventory's holder against it.
     */
    private interface Menu extends InventoryHolder {
    }

    /**
     * One list page. It holds the rows shown, so a click on raw slot i maps straight to
     * shown.get(i), and it holds page and total for the arrow checks.
     */
    private static final class ListMenu implements Menu {

        final UUID viewer;
        final UUID target;
        final String targetName;
        final int page;
        final int total;
        final List<SnapshotRepository.Snapshot> shown;
        /**
         * Assigned after createInventory, because the Inventory needs its holder before it can be
         * created.
         */
        Inventory inventory;

        ListMenu(UUID viewer, UUID target, String targetName, int page, int total, List<SnapshotRepository.Snapshot> shown) {
            this.viewer = viewer;
            this.target = target;
            this.targetName = targetName;
            this.page = page;
            this.total = total;
            this.shown = shown;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * One opened snapshot. The panel Inventory holds the inventory edits, while ender, level,
     * progress and held are kept as fields because they have no cells here. `editable` is fixed
     * when the panel opens.
     */
    private static final class SessionMenu implements Menu {

        final UUID viewer;
        final SnapshotRepository.Snapshot snapshot;
        final String targetName;
        final boolean editable;
        final ListMenu back;
        ItemStack[] ender; // ender chest draft; updated from the ender sub-GUI
        int level;
        float progress;
        /**
         * Recorded hotbar index; InspectionLayout.validHeld decides whether main-hand cell 41 and
         * a held-marker cell exist.
         */
        int held;

        Inventory inventory;
        boolean switching; // set while the ender sub-GUI is being opened

        SessionMenu(UUID viewer, SnapshotRepository.Snapshot snapshot, String targetName, boolean editable, ListMenu back) {
            this.viewer = viewer;
            this.snapshot = snapshot;
            this.targetName = targetName;
            this.editable = editable;
            this.back = back;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Ender sub-panel tied to its session; its cells are copied into session.ender on close and
     * before each of its controls runs.
     */
    private static final class EnderMenu implements Menu {

        final SessionMenu session;
        Inventory inventory;
        /**
         * True only for the length of the openInventory call that goes back to the session panel.
         */
        boolean switching;

        EnderMenu(SessionMenu session) {
            this.session = session;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    // --- snapshot list ---

    /** Open the snapshot picker for {@code target}, newest first. */
    public void open(Player viewer, UUID target, String targetName, int page) {
        // The count and page queries run inside restore.execute; their results, or the failure
        // message, come back through nextTick so the inventory is built for the viewer.
        restore.execute(() -> {
            int total;
            List<SnapshotRepository.Snapshot> shown;
            try {
                total = restore.repository().count(target);
                // The offset is page*45; for example page 2 reads rows 90–134.
                shown = restore.repository().page(target, page * PAGE_SIZE, PAGE_SIZE);
            } catch (SQLException e) {
                nextTick(viewer, () -> plugin.getMessageManager().send(viewer, Messages.RESTORE_FAILED));
                return;
            }
            // The viewer may have logged off while the query ran, and nothing is built then; a
            // total of 0 sends RESTORE_EMPTY instead of an empty panel.
            nextTick(viewer, () -> {
                if (!viewer.isOnline()) {
                    return;
                }
                if (total == 0) {
                    plugin.getMessageManager().send(viewer, Messages.RESTORE_EMPTY, "{player}", targetName);
                    return;
                }
                ListMenu menu = new ListMenu(viewer.getUniqueId(), target, targetName, page, total, shown);
                Inventory inv = plugin.getServer().createInventory(menu, 54,
                        title("Restore: " + targetName));
                menu.inventory = inv;
                for (int i = 0; i < shown.size(); i++) {
                    inv.setItem(i, snapshotIcon(shown.get(i)));
                }
                // Ceiling division. 46 snapshots give (46+44)/45 = 2 pages and 45 give 1; the max
                // keeps at least one page.
                int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
                // The whole bottom row starts as filler, and then the arrows and page book replace
                // cells 45, 49 and 53 where they apply.
                for (int i = 45; i < 54; i++) {
                    inv.setItem(i, GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of()));
                }
                if (page > 0) {
                    // The lore shows the 1-based number of the previous page, which equals the
                    // current 0-based page; on page 1 (index 1) it reads "Page 1".
                    inv.setItem(45, named(Material.ARROW, "§aPrevious page", List.of("§7Page " + page)));
                }
                inv.setItem(49, named(Material.BOOK, "§ePage " + (page + 1) + " of " + pages,
                        List.of("§7" + total + " snapshot(s) of " + targetName, "§7Newest first")));
                // The next arrow appears only when a later page exists; with 90 snapshots, page
                // index 0 gets one and index 1 does not.
                if (page + 1 < pages) {
                    inv.setItem(53, named(Material.ARROW, "§aNext page", List.of("§7Page " + (page + 2))));
                }
                viewer.openInventory(inv);
            });
        }, new CompletableFuture<>());
    }

    // --- snapshot viewer ---

    private void openSession(Player viewer, ListMenu list, SnapshotRepository.Snapshot snapshot) {
        // A snapshot that cannot be decoded only sends RESTORE_UNREADABLE and opens nothing.
        // String.valueOf turns a null message into the text "null".
        RestoreService.Contents contents;
        try {
            contents = restore.decode(snapshot);
        } catch (MailItemCodec.UnreadableException e) {
            plugin.getMessageManager().send(viewer, Messages.RESTORE_UNREADABLE, "{reason}", e.getMessage());
            return;
        } catch (IOException | RuntimeException e) {
            plugin.getMessageManager().send(viewer, Messages.RESTORE_UNREADABLE, "{reason}",
                    String.valueOf(e.getMessage()));
            return;
        }

        // The edit permission is read once here; taking it away later does not affect a panel that
        // is already open.
        boolean editable = viewer.hasPermission("allium.restore.edit");
        SessionMenu session = new SessionMenu(viewer.getUniqueId(), snapshot, list.targetName, editable, list);
        session.ender = contents.enderChest();
        session.level = contents.level();
        session.progress = contents.progress();
        session.held = contents.held();

        // The title is cut to 32 characters by title(), so a long reason or name may be cut short.
        Inventory inv = plugin.getServer().createInventory(session, 54,
                title((editable ? "Edit " : "View ") + snapshot.reason().toLowerCase(Locale.ROOT) + ": " + list.targetName));
        session.inventory = inv;

        // filler for the 41–44 row, then the snapshot's items in the invsee layout
        for (int i = MAIN_HAND; i <= 44; i++) {
            // Cells 41–44 are filled first. The loop below may then put the main-hand item over
            // cell 41, depending on how toGuiSlot maps it for `held`.
            inv.setItem(i, GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of()));
        }
        for (int i = 0; i < 41; i++) {
            inv.setItem(InspectionLayout.toGuiSlot(InspectionLayout.InspectionType.INVSEE, i, session.held), contents.inventory()[i]);
        }
        // Placeholder icons go into empty equipment and main-hand cells; contents() and capture()
        // strip them out again through GuiIcons.isIcon.
        paintIcons(inv, session.held);

        // "self" means the snapshot belongs to the viewer. It picks chest versus head, "yourself"
        // versus the name in the lore, and whether the skin lookup runs.
        boolean self = snapshot.player().equals(viewer.getUniqueId());
        // the "everything" button is a chest when restoring to yourself and the target's head otherwise
        List<String> everythingFoot = List.of("§7Uses what this panel holds now",
                "§8Nothing is saved unless you save a MANUAL copy");
        inv.setItem(EVERYTHING, self
                ? named(Material.CHEST, "§aRestore everything to yourself",
                join(List.of("§7Replaces your inventory, armor, offhand,", "§7main hand, experience and ender chest"),
                        everythingFoot))
                : named(Material.PLAYER_HEAD, "§aRestore everything to " + list.targetName,
                join(List.of("§7Inventory, armor, offhand, main hand,", "§7experience and ender chest",
                        plugin.getServer().getPlayer(snapshot.player()) == null
                                ? "§eOffline: applied when they next join" : "§7Online now"),
                        everythingFoot)));
        // Without edit permission the save cell is filler, and control() also checks editable
        // before saving.
        inv.setItem(SAVE, editable
                ? named(Material.WRITABLE_BOOK, "§eSave as manual snapshot",
                List.of("§7Saves this panel as a new MANUAL", "§7snapshot for §f" + list.targetName,
                        "§7The original snapshot stays unchanged"))
                : GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of()));
        String who = self ? "yourself" : list.targetName;
        inv.setItem(INVENTORY_ONLY, named(Material.CHEST_MINECART, "§bRestore inventory only",
                join(List.of("§7To §f" + who + "§7: the 36 storage slots", "§7and the main hand"), everythingFoot)));
        inv.setItem(ARMOR_ONLY, named(Material.IRON_CHESTPLATE, "§bRestore armor and offhand only",
                join(List.of("§7To §f" + who), everythingFoot)));
        // The lore shows the level recorded on the snapshot row, while the restore itself uses
        // session.level from the decoded contents.
        inv.setItem(XP_ONLY, named(Material.EXPERIENCE_BOTTLE, "§eRestore experience only",
                List.of("§7To §f" + who + "§7: level " + snapshot.level())));
        inv.setItem(TELEPORT, named(Material.ENDER_PEARL, "§dTeleport to the snapshot location",
                List.of("§7" + snapshot.world() + " " + (int) snapshot.x() + ", " + (int) snapshot.y()
                        + ", " + (int) snapshot.z())));
        inv.setItem(ENDER, named(Material.ENDER_CHEST, "§bEnder chest",
                List.of("§7View" + (editable ? ", edit" : "") + " and restore this snapshot's ender chest")));
        List<String> info = new ArrayList<>(List.of(
                "§7Taken: §f" + RestoreService.formatTime(snapshot.createdAt()),
                "§7World: §f" + snapshot.world() + " §7(" + (int) snapshot.x() + ", " + (int) snapshot.y()
                        + ", " + (int) snapshot.z() + ")",
                "§7Level: §f" + snapshot.level(),
                "§7By: §f" + snapshot.createdBy(),
                editable ? "§aEditable: changes stay in this panel"
                        : "§8Read-only (allium.restore.edit to edit)"));
        if (editable) {
            // This line is shown only on editable panels, because read-only panels cancel
            // shift-click moves.
            info.add("§8Shift-click moves a whole stack in or out");
        }
        inv.setItem(INFO, named(Material.PAPER, "§e" + snapshot.reason(), info));
        inv.setItem(BACK, named(Material.ARROW, "§cBack", List.of("§7Return to the history", "§8Discards panel edits")));

        // The panel is shown first, and the skin lookup after it may update the head in place
        // later.
        viewer.openInventory(inv);

        if (!self) {
            paintTargetSkin(viewer, session, list.targetName);
        }
    }

    /**
     * Gives the restore-to-them head the target's skin once their profile resolves; on a failed or
     * degraded resolution the plain head stays.
     */
    private void paintTargetSkin(Player viewer, SessionMenu session, String targetName) {
        // No profile service means the plain head stays. A resolve call that throws is ignored the
        // same way.
        SkullProfiles profiles = skulls.get();
        if (profiles == null) {
            return;
        }
        CompletableFuture<SkullProfiles.Resolved> resolution;
        try {
            resolution = profiles.resolve(targetName);
        } catch (RuntimeException e) {
            return;
        }
        // The callback may run on any thread, so it goes back through nextTick before touching the
        // inventory.
        resolution.whenComplete((resolved, failure) -> nextTick(viewer, () -> {
            if (failure != null || resolved == null || resolved.degraded() || session.inventory == null) {
                return; // the plain head stays
            }
            // The current item is read again, so if the cell no longer holds a player head its
            // meta is left alone.
            ItemStack icon = session.inventory.getItem(EVERYTHING);
            if (icon != null && icon.getType() == Material.PLAYER_HEAD
                    && icon.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwnerProfile(resolved.profile());
                icon.setItemMeta(meta);
                session.inventory.setItem(EVERYTHING, icon);
            }
        }));
    }

    // --- ender-chest sub-GUI ---

    private void openEnder(Player viewer, SessionMenu session) {
        // The 36-cell panel is built from the session draft, so edits made in an earlier ender
        // visit show up again.
        EnderMenu menu = new EnderMenu(session);
        Inventory inv = plugin.getServer().createInventory(menu, 36, title("Ender chest: " + session.targetName));
        menu.inventory = inv;
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, session.ender[i]);
        }
        for (int i = 27; i < 36; i++) {
            inv.setItem(i, GuiIcons.icon(GuiIcons.Icon.FILLER, " ", List.of()));
        }
        // For your own snapshot the owner button is left out and cell 27 stays filler; a click
        // there reaches enderControl, where the self check makes it do nothing.
        if (!session.snapshot.player().equals(viewer.getUniqueId())) {
            inv.setItem(ENDER_TO_OWNER, named(Material.ENDER_CHEST, "§aRestore ender chest to " + session.targetName,
                    List.of("§7Replaces their ender chest with this panel")));
        }
        inv.setItem(ENDER_TO_SELF, named(Material.CHEST, "§aRestore ender chest to yourself",
                List.of("§7Replaces your ender chest with this panel")));
        inv.setItem(ENDER_BACK, named(Material.ARROW, "§cBack", List.of("§7Return to the restore panel")));

        // The flag is true only while openInventory runs, which is when the session panel's close
        // event fires.
        session.switching = true;
        viewer.openInventory(inv);
        session.switching = false;
    }

    // --- events ---

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Every dispatch decision is keyed on the top inventory's holder, whichever inventory was
        // clicked.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof Menu) || !(event.getWhoClicked() instanceof Player viewer)) {
            return;
        }
        // route on the raw slot: a top-inventory raw index is the panel cell that was clicked
        int raw = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top size belong to the panel; higher ones belong to the viewer's own
        // inventory.
        boolean top = raw >= 0 && raw < topSize;

        // List panels are never editable: each click is cancelled and only its action runs.
        if (holder instanceof ListMenu list) {
            event.setCancelled(true);
            if (!top) {
                return;
            }
            // Row clicks come first. shown has at most 45 entries, so they never reach the arrow
            // cells.
            if (raw < list.shown.size()) {
                menuAction(viewer, list, () -> openSession(viewer, list, list.shown.get(raw)));
            } else if (raw == 45 && list.page > 0) {
                open(viewer, list.target, list.targetName, list.page - 1);
            } else if (raw == BACK && (list.page + 1) * PAGE_SIZE < list.total) {
                open(viewer, list.target, list.targetName, list.page + 1);
            }
            return;
        }

        if (holder instanceof SessionMenu session) {
            // the main-hand cell holds an item when a hotbar slot was recorded; the rest of 41+ is controls
            boolean heldCell = raw == MAIN_HAND && InspectionLayout.validHeld(session.held);
            int heldMarker = InspectionLayout.heldMarkerGuiSlot(InspectionLayout.InspectionType.INVSEE, session.held);
            // Control cells and the held marker are never edited. Only 45–53 have actions, so a
            // click on 41–44 that is not the main hand just stays cancelled.
            if (top && (raw >= MAIN_HAND && !heldCell || raw == heldMarker)) {
                event.setCancelled(true);
                if (raw >= EVERYTHING) {
                    menuAction(viewer, session, () -> control(viewer, session, raw));
                }
                return;
            }
            contentClick(event, viewer, session.editable, top, raw, event.getView().getTopInventory(),
                    STORAGE_CELLS, heldMarker);
            // The icons are repainted next tick, after vanilla has applied the click, so a cell
            // emptied by a pickup gets its placeholder back.
            if (top) {
                nextTick(viewer, () -> paintIcons(session.inventory, session.held));
            }
            return;
        }

        if (holder instanceof EnderMenu eMenu) {
            // Cells 27–35 are controls. Any click there is cancelled and goes to enderControl,
            // which ignores slots other than 27, 28 and 35.
            if (top && raw >= ENDER_TO_OWNER) {
                event.setCancelled(true);
                menuAction(viewer, eMenu, () -> enderControl(viewer, eMenu, raw));
                return;
            }
            contentClick(event, viewer, eMenu.session.editable, top, raw, event.getView().getTopInventory(),
                    ENDER_TO_OWNER, -1);
        }
    }

    /**
     * Item moves between a panel's content cells and the viewer's own inventory. Read-only panels
     * refuse any move touching the panel; collect-to-cursor is always refused; shift-clicks are done
     * by hand; a click on an empty-slot icon places the cursor stack there instead of picking up the icon.
     */
    private void contentClick(InventoryClickEvent event, Player viewer, boolean editable, boolean top,
                              int raw, Inventory view, int storageSlots, int heldSlot) {
        InventoryAction action = event.getAction();
        // Read-only: any click in the panel, or a shift-move or double-click collect from the
        // viewer's side, is cancelled, while plain clicks in the viewer's own inventory still
        // work.
        if (!editable) {
            if (top || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || action == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            // a double-click would also rake up the panel's icons
            event.setCancelled(true);
            return;
        }
        // Shift-clicks are done by hand, so they never land on control cells or icons.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            event.setCancelled(true);
            Inventory source = top ? view : event.getClickedInventory();
            int sourceSlot = top ? raw : event.getSlot();
            ItemStack stack = source == null ? null : source.getItem(sourceSlot);
            // Empty cells and placeholder icons are never moved.
            if (stack == null || stack.getType().isAir() || GuiIcons.isIcon(stack)) {
                return;
            }
            // Both branches return the amount that did not fit. Going out, it is the sum of
            // addItem's leftovers; going in, PanelMoves.moveInto fills the storage cells and the
            // held cell. For example, a 64-stack with room for 10 leaves 54.
            int overflow = top
                    ? viewer.getInventory().addItem(stack.clone()).values().stream().mapToInt(ItemStack::getAmount).sum()
                    : PanelMoves.moveInto(view, storageSlots, heldSlot, stack.clone());
            // The source keeps whatever did not fit: 64 moved with 54 overflowing leaves 54 in the
            // original cell.
            if (overflow <= 0) {
                source.setItem(sourceSlot, null);
            } else {
                ItemStack leftover = stack.clone();
                leftover.setAmount(overflow);
                source.setItem(sourceSlot, leftover);
            }
            // The move was cancelled and then done by hand, so the client view is resynced on the
            // next tick.
            nextTick(viewer, viewer::updateInventory);
            return;
        }
        // Only top clicks on an icon are handled here; any other click is left for vanilla to
        // apply.
        if (top && GuiIcons.isIcon(view.getItem(raw))) {
            // an empty-slot icon is never picked up; a left or right click with a cursor stack replaces it
            event.setCancelled(true);
            ItemStack cursor = event.getCursor();
            if (cursor == null || cursor.getType().isAir()
                    || (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT)) {
                return;
            }
            // Right-click places one item and left-click places the whole cursor stack; a 16-stack
            // right-clicked leaves 15 on the cursor.
            int take = event.getClick() == ClickType.RIGHT ? 1 : cursor.getAmount();
            ItemStack placed = cursor.clone();
            placed.setAmount(take);
            view.setItem(raw, placed);
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - take);
            viewer.setItemOnCursor(rest.getAmount() <= 0 ? null : rest);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof Menu)) {
            return;
        }
        // a drag touching the panel is refused when read-only, or when it reaches a control cell,
        // the held marker or an icon
        Inventory top = event.getView().getTopInventory();
        // A ListMenu counts as read-only here, so any drag into the list is refused.
        boolean editable = holder instanceof SessionMenu s ? s.editable : holder instanceof EnderMenu e && e.session.editable;
        // Cells below this bound take items: 0–41 when the main hand is usable (42), 0–40
        // otherwise (41), 0–26 for ender, and none for the list.
        int storageCells = holder instanceof SessionMenu s && InspectionLayout.validHeld(s.held) ? 42
                : holder instanceof SessionMenu ? 41
                : holder instanceof EnderMenu ? ENDER_TO_OWNER
                : 0;
        int heldSlot = holder instanceof SessionMenu s
                ? InspectionLayout.heldMarkerGuiSlot(InspectionLayout.InspectionType.INVSEE, s.held) : -1;
        // Raw slots at or above the top size lie in the viewer's own inventory and never block the
        // drag.
        for (int raw : event.getRawSlots()) {
            if (raw < top.getSize()
                    && (!editable || raw >= storageCells || raw == heldSlot || GuiIcons.isIcon(top.getItem(raw)))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Runs at MONITOR, so it only records the final state and does not change the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // closing the ender sub-GUI keeps its edits in the session
        if (event.getInventory().getHolder() instanceof EnderMenu ender) {
            // Opening another inventory also closes this one, so the draft is captured both on
            // ENDER_BACK and on a real close.
            ender.session.ender = capture(ender.inventory, ENDER_TO_OWNER);
        }
    }

    // --- actions ---

    private void control(Player viewer, SessionMenu session, int slot) {
        SnapshotRepository.Snapshot snapshot = session.snapshot;
        switch (slot) {
            // Every part is restored, using the panel's current contents rather than the stored
            // snapshot.
            case EVERYTHING -> restoreToOwner(viewer, session, EnumSet.allOf(RestoreService.Part.class));
            case SAVE -> {
                if (!session.editable) {
                    return;
                }
                // The new manual snapshot comes from the current panel, so the original row is not
                // changed. The message goes back through nextTick once the save future completes.
                RestoreService.Contents contents = contents(session);
                restore.save(restore.manual(snapshot, contents, viewer.getName()))
                        .whenComplete((copy, failure) -> nextTick(viewer, () -> plugin.getMessageManager().send(viewer,
                                failure == null ? Messages.RESTORE_SAVED : Messages.RESTORE_FAILED,
                                "{player}", session.targetName)));
            }
            case INVENTORY_ONLY -> restoreToOwner(viewer, session, EnumSet.of(RestoreService.Part.INVENTORY));
            case ARMOR_ONLY -> restoreToOwner(viewer, session, EnumSet.of(RestoreService.Part.ARMOR));
            case XP_ONLY -> restoreToOwner(viewer, session, EnumSet.of(RestoreService.Part.EXPERIENCE));
            case TELEPORT -> {
                // The world is found by name; if it is not loaded, RESTORE_FAILED is sent and
                // nothing else happens.
                World world = plugin.getServer().getWorld(snapshot.world());
                if (world == null) {
                    plugin.getMessageManager().send(viewer, Messages.RESTORE_FAILED);
                    return;
                }
                // close the panel before teleporting
                viewer.closeInventory();
                // Yaw and pitch are restored along with the position.
                Location target = new Location(world, snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch());
                if (BukkitServerThread.isFolia()) {
                    // On Folia the teleport completes later: success means no failure and a result
                    // of TRUE, and anything else reports RESTORE_FAILED.
                    BukkitServerThread.teleportRegional(viewer, target, PlayerTeleportEvent.TeleportCause.PLUGIN)
                            .whenComplete((done, failure) -> nextTick(viewer, () -> plugin.getMessageManager().send(viewer,
                                    failure == null && Boolean.TRUE.equals(done)
                                            ? Messages.RESTORE_TELEPORTED : Messages.RESTORE_FAILED)));
                } else {
                    // Off Folia the teleport's return value is not checked, and RESTORE_TELEPORTED
                    // is sent right away.
                    viewer.teleport(target);
                    plugin.getMessageManager().send(viewer, Messages.RESTORE_TELEPORTED);
                }
            }
            case ENDER -> openEnder(viewer, session);
            // The list is reopened through a fresh query. The session holder is dropped, so
            // unsaved edits are lost, as the Back lore says.
            case BACK -> open(viewer, session.back.target, session.back.targetName, session.back.page);
            default -> {
                // the info cell: inert
            }
        }
    }

    private void enderControl(Player viewer, EnderMenu menu, int slot) {
        SessionMenu session = menu.session;
        // The cells are captured first, so a restore from this panel uses exactly what it shows.
        session.ender = capture(menu.inventory, ENDER_TO_OWNER);
        boolean self = session.snapshot.player().equals(viewer.getUniqueId());
        switch (slot) {
            case ENDER_TO_OWNER -> {
                if (!self) {
                    restoreToOwner(viewer, session, EnumSet.of(RestoreService.Part.ENDER_CHEST));
                }
            }
            case ENDER_TO_SELF -> {
                // Restoring your own snapshot's ender chest to yourself needs no permission here,
                // but taking someone else's needs allium.restore.edit; the allium.restore.others
                // check in restoreToOwner is not applied on this path.
                if (!self && !viewer.hasPermission("allium.restore.edit")) {
                    plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION, "{cmd}", "restore to yourself");
                    return;
                }
                restoreTo(viewer, viewer.getUniqueId(), viewer.getName(), session, EnumSet.of(RestoreService.Part.ENDER_CHEST));
            }
            case ENDER_BACK -> {
                menu.switching = true;
                // The session's own Inventory object is reopened, so its unsaved edits are still
                // there.
                viewer.openInventory(session.inventory);
                menu.switching = false;
            }
            default -> {
            }
        }
    }

    private void restoreToOwner(Player viewer, SessionMenu session, Set<RestoreService.Part> parts) {
        UUID owner = session.snapshot.player();
        // Your own snapshot needs no extra permission; anyone else's needs allium.restore.others.
        if (!owner.equals(viewer.getUniqueId()) && !viewer.hasPermission("allium.restore.others")) {
            plugin.getMessageManager().send(viewer, Messages.NO_PERMISSION, "{cmd}", "restore others");
            return;
        }
        restoreTo(viewer, owner, session.targetName, session, parts);
    }

    private void restoreTo(Player viewer, UUID owner, String ownerName, SessionMenu session, Set<RestoreService.Part> parts) {
        // Contents are taken once, before any scheduling, so later panel edits do not change this
        // restore.
        RestoreService.Contents contents = contents(session);
        String what = RestoreService.Part.describe(parts);
        Player target = plugin.getServer().getPlayer(owner);
        // An offline owner gets a new MANUAL snapshot of the draft plus a queued restore of those
        // parts, and the audit line is logged only when queueing succeeded.
        if (target == null) {
            // offline: the draft becomes a MANUAL copy and the restore is queued for their next login
            SnapshotRepository.Snapshot manual = restore.manual(session.snapshot, contents, viewer.getName());
            restore.queue(owner, manual, parts, viewer.getName())
                    .whenComplete((ignored, failure) -> nextTick(viewer, () -> {
                        plugin.getMessageManager().send(viewer, failure == null
                                ? Messages.RESTORE_QUEUED : Messages.RESTORE_FAILED,
                                "{player}", ownerName, "{parts}", what);
                        if (failure == null) {
                            plugin.logger().info("[RestoreAudit] " + viewer.getName() + " queued a restore of "
                                    + what + " for offline " + ownerName + " from snapshot " + session.snapshot.id());
                        }
                    }));
            return;
        }
        UtilitySupport.onTarget(plugin, viewer, target, () -> {
            // disable() may have run before this task started, and then nothing is applied.
            if (closed) {
                return;
            }
            if (target == viewer) {
                viewer.closeInventory(); // close the panel before restoring to yourself
            }
            // When apply returns false, RESTORE_BUSY is sent and no success message or audit log
            // follows.
            if (!restore.apply(target, contents, parts)) {
                UtilitySupport.send(plugin, viewer, Messages.RESTORE_BUSY, "{player}", target.getName());
                return;
            }
            plugin.getMessageManager().send(target, Messages.RESTORE_APPLIED,
                    "{parts}", what, "{reason}", session.snapshot.reason(),
                    "{time}", RestoreService.formatTime(session.snapshot.createdAt()));
            if (target != viewer) {
                UtilitySupport.send(plugin, viewer, Messages.RESTORE_APPLIED_OTHER, "{player}", target.getName(),
                        "{parts}", what);
            }
            plugin.logger().info("[RestoreAudit] " + viewer.getName() + " restored " + what + " to "
                    + target.getName() + " from snapshot " + session.snapshot.id()
                    + " (" + session.snapshot.reason() + ")");
        }, () -> UtilitySupport.send(plugin, viewer, Messages.PLAYER_NOT_FOUND, "{player}", ownerName));
    }

    /** Run on the viewer's next tick, while the menus are enabled and the viewer is online. */
    private void nextTick(Player viewer, Runnable action) {
        // A 0-tick delay tied to the viewer, with an empty second callback; the action still runs
        // only if closed is false and the viewer is online when it fires.
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), viewer,
                () -> {
                    if (!closed && viewer.isOnline()) {
                        action.run();
                    }
                }, () -> {
                }, 0L);
    }

    /**
     * Off Folia a menu click runs at once; on Folia it runs on the next tick, and only if the same
     * menu is still open then.
     */
    private void menuAction(Player viewer, Menu menu, Runnable action) {
        if (BukkitServerThread.isFolia()) {
            nextTick(viewer, () -> {
                // The check uses identity, so the click is dropped if the viewer switched or
                // closed panels before the tick.
                if (viewer.getOpenInventory().getTopInventory() == menu.getInventory()) {
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }

    /** Reads the panel and the ender draft back into snapshot contents, leaving out icons. */
    private RestoreService.Contents contents(SessionMenu session) {
        // The 41 invsee slots are read back through the same mapping openSession used, with icons
        // and air turned into null.
        ItemStack[] inventory = new ItemStack[41];
        for (int i = 0; i < 41; i++) {
            ItemStack item = session.inventory.getItem(
                    InspectionLayout.toGuiSlot(InspectionLayout.InspectionType.INVSEE, i, session.held));
            inventory[i] = item == null || GuiIcons.isIcon(item) || item.getType().isAir() ? null : item.clone();
        }
        ItemStack[] ender = new ItemStack[ENDER_TO_OWNER];
        for (int i = 0; i < ENDER_TO_OWNER; i++) {
            // Ender items are cloned from the draft, not from a live inventory; they reflect the
            // last capture.
            ender[i] = session.ender[i] == null ? null : session.ender[i].clone();
        }
        // Level and progress are never edited in the panel, so they are always the decoded values.
        return new RestoreService.Contents(inventory, ender, session.level, session.progress, session.held);
    }

    /**
     * Copies cells 0..size-1 as independent clones, with icons and air stored as null, so later
     * edits in the GUI do not change the copy.
     */
    private static ItemStack[] capture(Inventory inventory, int size) {
        ItemStack[] out = new ItemStack[size];
        for (int i = 0; i < size; i++) {
            ItemStack item = inventory.getItem(i);
            out[i] = item == null || GuiIcons.isIcon(item) || item.getType().isAir() ? null : item.clone();
        }
        return out;
    }

    private static void paintIcons(Inventory inventory, int held) {
        ItemStack heldSlot = inventory.getItem(MAIN_HAND);
        // Placeholder rule: an empty main hand names the selected slot, with held 0 shown as
        // "hotbar slot 1". With no valid held the cell is always overwritten, since there is no
        // hand to fill.
        if (heldSlot == null || heldSlot.getType().isAir() || !InspectionLayout.validHeld(held)) {
            // an empty main hand names the selected hotbar slot; without one the hand was not recorded
            inventory.setItem(MAIN_HAND, GuiIcons.icon(GuiIcons.Icon.SWORD, "§7Main hand",
                    InspectionLayout.validHeld(held)
                            ? List.of("§7Empty: hotbar slot §f" + (held + 1) + "§7 was selected", "§8Place an item here to put it in the hand")
                            : List.of("§8Not recorded for this snapshot")));
        }
        // Slots 36–40 are armor and offhand; any that are empty get an icon that can be replaced
        // by clicking a cursor stack onto it.
        for (int slot = 36; slot <= 40; slot++) {
            int gui = InspectionLayout.toGuiSlot(InspectionLayout.InspectionType.INVSEE, slot);
            ItemStack item = inventory.getItem(gui);
            if (item == null || item.getType().isAir()) {
                inventory.setItem(gui, GuiIcons.icon(GuiIcons.equipmentIcon(slot),
                        "§7Empty " + InspectionLayout.slotLabel(InspectionLayout.InspectionType.INVSEE, slot).replace("armor[", "").replace("]", ""),
                        List.of("§8Place an item here")));
            }
        }
    }

    private ItemStack snapshotIcon(SnapshotRepository.Snapshot snapshot) {
        // Matching ignores case and checks only the prefix; a reason with no known prefix gets a
        // chest.
        String reason = snapshot.reason().toUpperCase(Locale.ROOT);
        Material icon = reason.startsWith("DEATH") ? Material.SKELETON_SKULL
                : reason.startsWith("LOGIN") ? Material.GREEN_BED
                : reason.startsWith("LOGOUT") ? Material.IRON_DOOR
                : reason.startsWith("AUTOSAVE") ? Material.CLOCK
                : reason.startsWith("WORLD") ? Material.ENDER_EYE
                : reason.startsWith("GAMEMODE") ? Material.COMMAND_BLOCK
                : reason.startsWith("MANUAL") ? Material.WRITABLE_BOOK
                : Material.CHEST;
        return named(icon, "§e" + snapshot.reason(), List.of(
                "§7Taken: §f" + RestoreService.formatTime(snapshot.createdAt()),
                "§7World: §f" + snapshot.world(),
                "§7Level: §f" + snapshot.level(),
                "",
                "§eClick to open"));
    }

    private static ItemStack named(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials with no item meta, such as air, come back as a bare stack with no name or
        // lore.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static List<String> join(List<String> a, List<String> b) {
        // Returns a new list, so the shared footer list is never changed.
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    // titles are cut to 32 characters
    private static String title(String text) {
        // Long text is cut to its first 32 characters: "Restore: " uses 9, so names longer than 23
        // lose their tail.
        return text.length() > 32 ? text.substring(0, 32) : text;
    }
}
