/*
 * Lets a sender with the manage node view and toggle a fixed set of creative permission nodes on
 * permission groups and players, either through a sub-command or through two chest menus. Every
 * path picks a backend with currentBackend, reads the holder's nodes with read, lets
 * resolveEffective fill in what applies to players, and then lists, checks or writes one node. The
 * list menu and the flag menu are inventory holders that carry their own state (filter, page,
 * shown entries, holder, last read values, backend), so the click listener recovers everything
 * from the top inventory's holder rather than from shared maps. Menu switches are deferred to the
 * next tick through runNextTick, and a flag menu is read again and repainted after every write or
 * refresh.
 */
package codes.castled.allium.legacy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creative manager: shows and changes the {@code allium.gamemode.creative.*} flags of groups and
 * players, by command and in an inventory GUI.
 *
 * <p>Changes go to the permissions plugin, reached by reflection: LuckPerms through its
 * {@code /lp} command, otherwise Vault's permission service. Without either the flags can only
 * be viewed.
 */
final class LegacyCreativeManage implements Listener {

    /** The node that opens and drives the manager. */
    static final String PERMISSION_MANAGE = "allium.gamemode.creative.manage";
    /**
     * Only decides whether player entries in the list carry the shift-click hint; the shift-click
     * itself hands off to the moderation module's invsee command.
     */
    private static final String PERMISSION_INVSEE = "allium.invsee";

    /** The flags, key, icons and a short label for the GUI. */
    enum Flag {
        /**
         * Declaration order is used everywhere: it indexes FLAG_SLOTS, orders the check and list
         * output and the EnumMaps. So a new flag needs a matching slot in FLAG_SLOTS, or
         * paintFlags runs past the end of that array.
         */
        PLACE("place", "GRASS_BLOCK", "GRASS", "Place blocks"),
        BREAK("break", "IRON_PICKAXE", null, "Break blocks"),
        INTERACT("interact", "LEVER", null, "Doors, beds, item frames, mobs, food and projectiles"),
        USE("use", "COMPASS", null, "Take items from the creative menu"),
        DROP("drop", "DROPPER", null, "Drop items"),
        PICKUP("pickup", "HOPPER", null, "Pick up items"),
        CONTAINER("container", "CHEST", null, "Open chests, furnaces, crafting tables and villagers"),
        SPAWN("spawn", "ZOMBIE_SPAWN_EGG", "MONSTER_EGG", "Use spawn eggs"),
        PICKBLOCK("pickblock", "SPYGLASS", "EYE_OF_ENDER", "Pick block (Paper 1.21.4 and later)"),
        BLACKLIST("blacklist", "BARRIER", null, "Ignore creative-manager.blacklist and protect-tnt"),
        FILLED_CONTAINERS("filled-containers", "SHULKER_BOX", "PURPLE_SHULKER_BOX", "Place containers that already hold items"),
        LOOT("loot", "GOLD_INGOT", null, "Normal drops from blocks placed in creative"),
        UNTAGGED("untagged", "NAME_TAG", null, "Creative-menu items without the creative lore"),
        ANY_ITEM("any-item", "ENCHANTED_BOOK", null, "Take enchanted or unsanitized items from the menu"),
        KEEP_EFFECTS("keep-effects", "BREWING_STAND", "BREWING_STAND_ITEM", "Keep potion effects when switching gamemode"),
        OWN_ARMOR("own-armor", "IRON_CHESTPLATE", null, "Keep their own armour in creative"),
        OWN_GLOW("own-glow", "GLOWSTONE_DUST", null, "Keep their own glow in restricted creative"),
        INVENTORY("inventory", "ENDER_CHEST", null, "One shared inventory across gamemodes"),
        BYPASS("bypass", "NETHER_STAR", null, "Unrestricted creative: every flag above except inventory");

        /**
         * Lower-case key typed on the command line and appended to the node prefix, so PLACE
         * becomes allium.gamemode.creative.place.
         */
        final String key;
        /**
         * Material names tried by namedIcon, modern first; a null legacy name means only the
         * modern one is tried before the paper fallback.
         */
        final String modernIcon;
        final String legacyIcon;
        final String description;

        Flag(String key, String modernIcon, String legacyIcon, String description) {
            this.key = key;
            this.modernIcon = modernIcon;
            this.legacyIcon = legacyIcon;
            this.description = description;
        }

        /**
         * The one string that is written, read and checked for a flag, e.g. key any-item gives
         * allium.gamemode.creative.any-item.
         */
        String node() {
            return "allium.gamemode.creative." + key;
        }

        /** Whether {@code allium.gamemode.creative.bypass} grants this flag. */
        boolean coveredByBypass() {
            // Used by the LuckPerms read: when a flag's own check is undefined but bypass is true,
            // every flag except these two counts as allowed with source bypass.
            return this != BYPASS && this != INVENTORY;
        }

        /**
         * Compares the trimmed, lower-cased input to the keys exactly, so " Place " finds PLACE;
         * null or unknown input returns null, which callers turn into the unknown-flag message.
         */
        static Flag byKey(String raw) {
            if (raw == null) {
                return null;
            }
            String wanted = raw.trim().toLowerCase(Locale.ROOT);
            for (Flag f : values()) {
                if (f.key.equals(wanted)) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Keys in declaration order, used for tab completion and for the list printed with an
         * unknown flag.
         */
        static List<String> keys() {
            List<String> out = new ArrayList<String>(values().length);
            for (Flag f : values()) {
                out.add(f.key);
            }
            return out;
        }
    }

    /** What the list shows. */
    enum Filter {
        ALL("Everything"),
        GROUPS("Groups"),
        PLAYERS("Players"),
        ONLINE("Online players"),
        OFFLINE("Offline players");

        final String label;

        Filter(String label) {
            this.label = label;
        }

        /**
         * Cycles with wrap-around; going back adds length minus one instead of subtracting one, so
         * the index never goes negative. E.g. ALL (0) going back gives (0 + 4) % 5 = 4, OFFLINE.
         */
        Filter next(boolean back) {
            Filter[] all = values();
            return all[(ordinal() + (back ? all.length - 1 : 1)) % all.length];
        }
    }

    /** A group or a player the flags belong to. */
    static final class Holder {
        /**
         * Groups carry a name and a null uuid, players both, so code must check group before
         * reading uuid.
         */
        final boolean group;
        final UUID uuid;
        /** Group name, or the player's name. */
        final String name;

        /**
         * Private so holders are only built through the two factories, which keep uuid null
         * exactly for groups.
         */
        private Holder(boolean group, UUID uuid, String name) {
            this.group = group;
            this.uuid = uuid;
            this.name = name;
        }

        static Holder group(String name) {
            return new Holder(true, null, name);
        }

        static Holder player(UUID uuid, String name) {
            return new Holder(false, uuid, name);
        }

        /**
         * Used in messages and log lines: a group reads as "group <name>", a player as the bare
         * name.
         */
        String describe() {
            return group ? "group " + name : name;
        }
    }

    /**
     * One flag on one holder.
     *
     * <p>{@code set} is what the holder's own nodes say, {@code effective} is what applies to the
     * holder, and {@code source} tells where the effective value came from.
     */
    static final class FlagValue {
        /**
         * TRUE for an own granting node, FALSE for an own negating node, null for no own node or
         * when it was not read.
         */
        final Boolean set;
        /**
         * Null means nothing decided the flag yet, as ReadOnlyBackend and an undefined LuckPerms
         * player check report until resolveEffective fills it in.
         */
        final Boolean effective;
        /** Whether {@code set} was read, as opposed to left undefined by a backend which does not report own nodes. */
        final boolean setKnown;
        final String source;

        FlagValue(Boolean set, Boolean effective, boolean setKnown, String source) {
            this.set = set;
            this.effective = effective;
            this.setKnown = setKnown;
            // A null source becomes empty so describeEffective can test isEmpty without a null
            // check.
            this.source = source == null ? "" : source;
        }

        /**
         * Whether the holder counts as having the flag given here: its own node when that is
         * known, otherwise what applies.
         */
        boolean givenHere() {
            // Drives the click toggle and its hint in the flag menu: true means a click removes,
            // false means a click gives. An own FALSE node counts as not given, so clicking a
            // denied flag gives it.
            return setKnown ? Boolean.TRUE.equals(set) : Boolean.TRUE.equals(effective);
        }

        /**
         * Returns text with ampersand colour codes, which flagIcon and statePane pass through
         * LegacyCompat.color; a non-empty source is appended in grey, e.g. "&aallowed &7(set
         * here)".
         */
        String describeEffective() {
            String state = effective == null ? "&7unknown" : (effective ? "&aallowed" : "&cnot allowed");
            return source.isEmpty() ? state : state + " &7(" + source + ")";
        }
    }

    /** An entry of the list, a group or a player. */
    private static final class Entry {
        final Holder holder;
        /**
         * Online entries get the current time as lastSeen in collectEntries, so lastSeen only
         * matters for offline ones.
         */
        final boolean online;
        /** Epoch millis, 0 for groups. */
        final long lastSeen;

        Entry(Holder holder, boolean online, long lastSeen) {
            this.holder = holder;
            this.online = online;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * The top five rows of the 54-slot chest hold entries; the sixth row, from slot 45, holds the
     * controls.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Applied after sorting, so the 500 most recently seen offline players are the ones kept.
     */
    private static final int OFFLINE_LIMIT = 500;

    // Bottom row of the list menu.
    private static final int PREVIOUS = 45;
    /**
     * The other bottom-row slots of the list keep only the filler pane.
     */
    private static final int FILTER = 47;
    private static final int INFO = 49;
    private static final int NEXT = 53;

    // Bottom row of the flag menu.
    private static final int BACK = 45;
    /**
     * BACK shares slot 45 with PREVIOUS; the two menus are told apart by holder type, never by
     * slot.
     */
    private static final int HOLDER_INFO = 47;
    private static final int REFRESH = 51;
    private static final int CLOSE = 53;

    /** One icon slot per flag, its state pane right below. */
    private static final int[] FLAG_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 19, 20, 21, 22, 23, 24, 25, 26, 40};

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    private final LegacyPlayerInfoModule playerInfo;
    private final LegacyModerationModule moderation;
    private final LegacyCommandManager commandManager;
    /**
     * Decides which online players this sender may see; an online player who fails it is looked up
     * as if offline and may still appear among offline entries when playerInfo knows the name.
     */
    private final BiPredicate<CommandSender, Player> canSeeTarget;

    LegacyCreativeManage(JavaPlugin plugin, LegacyMessageManager messages, LegacyPlayerInfoModule playerInfo,
                         LegacyModerationModule moderation, LegacyCommandManager commandManager,
                         BiPredicate<CommandSender, Player> canSeeTarget) {
        this.plugin = plugin;
        this.messages = messages;
        this.playerInfo = playerInfo;
        this.moderation = moderation;
        this.commandManager = commandManager;
        this.canSeeTarget = canSeeTarget;
    }

    /**
     * Runs directly rather than through runNextTick, and a failure for one player is swallowed so
     * the remaining players are still handled.
     */
    void disable() {
        // Close only our menus, identified by their holder.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            try {
                if (online.getOpenInventory() != null && online.getOpenInventory().getTopInventory() != null
                        && online.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                    online.closeInventory();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // region Commands

    boolean execute(CommandSender sender, String root, String[] args) {
        // Either the node or OP status opens the manager; every branch returns true, so the caller
        // never prints its own usage.
        if (!sender.hasPermission(PERMISSION_MANAGE) && !sender.isOp()) {
            messages.send(sender, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}", "creativemanager");
            return true;
        }
        // No arguments opens the list; the sub-command is matched case-insensitively.
        String sub = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
        if ("gui".equals(sub) || "active".equals(sub)) {
            if (args.length > 1) {
                LegacyUsageCards.invalid(sender, root + " " + sub);
                return true;
            }
            if (!(sender instanceof Player)) {
                messages.send(sender, "player-only", "{prefix} &cThis command can only be run by a player.");
                return true;
            }
            // active opens the list filtered to players, gui opens everything; both start at page
            // 0.
            openList((Player) sender, "active".equals(sub) ? Filter.PLAYERS : Filter.ALL, 0);
            return true;
        }
        if ("player".equals(sub) || "group".equals(sub)) {
            // The arguments after the sub-command start at the holder name, e.g. [player, Steve,
            // add, drop] becomes [Steve, add, drop].
            handleHolderCommand(sender, "group".equals(sub), Arrays.copyOfRange(args, 1, args.length), root);
            return true;
        }
        LegacyUsageCards.invalid(sender, root);
        return true;
    }

    /**
     * {@code /creativemanager player|group <name> [edit|list|check [flag]|add <flag>|remove <flag>]};
     * omitting the action opens the holder's flags in the GUI.
     */
    private void handleHolderCommand(CommandSender sender, boolean group, String[] args, String root) {
        String form = root + " " + (group ? "group" : "player");
        // Holder name, then at most an action and a flag.
        if (args.length < 1 || args.length > 3) {
            LegacyUsageCards.invalid(sender, form);
            return;
        }
        // With only a name the action is edit.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "edit";
        if (!ACTIONS.contains(action)) {
            LegacyUsageCards.invalid(sender, form);
            return;
        }
        // add and remove need exactly the flag argument, check takes it optionally, edit and list
        // take none. E.g. [Steve, list, drop] has length 3, fails here and prints the usage ending
        // in list.
        boolean fits = "add".equals(action) || "remove".equals(action) ? args.length == 3
                : "check".equals(action) || args.length <= 2;
        if (!fits) {
            // The usage card shows only the form of the action that was typed.
            String syntax = "edit".equals(action) ? "[edit]"
                    : "check".equals(action) ? "check [flag]"
                    : "list".equals(action) ? "list"
                    : action + " <flag>";
            LegacyUsageCards.invalid(sender, form + (group ? " <group> " : " <player> ") + syntax);
            return;
        }
        Flag flag = null;
        // Only a third argument names a flag, so check without one leaves flag null and reports
        // every flag.
        if (args.length == 3) {
            flag = Flag.byKey(args[2]);
            if (flag == null) {
                messages.send(sender, "creative.manage.unknown-flag", "{prefix} &cUnknown creative flag &f{flag}&c. Flags: &f{flags}",
                        "{flag}", args[2], "{flags}", joinStrings(Flag.keys(), ", "));
                return;
            }
        }
        // Checked before the holder is resolved so the console gets the player-only message rather
        // than a lookup.
        if ("edit".equals(action)) {
            if (!(sender instanceof Player)) {
                messages.send(sender, "player-only", "{prefix} &cThis command can only be run by a player.");
                return;
            }
        }
        // resolveHolder sends its own message when it returns null.
        Holder holder = resolveHolder(sender, group, args[0]);
        if (holder == null) {
            return;
        }
        // One backend serves both the read and the write of this command, so they reach the same
        // plugin.
        Backend backend = currentBackend();
        if ("edit".equals(action)) {
            openFlags((Player) sender, holder, null, 0);
            return;
        }
        try {
            // For players the backend's read is merged with live state; a group that vanished
            // makes read throw IllegalArgumentException, reported below as an unknown group.
            Map<Flag, FlagValue> values = resolveEffective(holder, backend.read(holder), backend);
            if ("list".equals(action)) {
                List<String> shown = listedFlags(values);
                if (shown.isEmpty()) {
                    messages.send(sender, "creative.manage.list-empty", "{prefix} &7No creative flags are set on &f{holder} &7({backend}).",
                            "{holder}", holder.describe(), "{backend}", backend.name());
                } else {
                    messages.send(sender, "creative.manage.list", "{prefix} &dCreative flags on &f{holder} &7({backend})&d: &f{flags}",
                            "{holder}", holder.describe(), "{backend}", backend.name(), "{flags}", joinStrings(shown, ", "));
                }
                return;
            }
            if ("check".equals(action)) {
                // check without a flag prints every flag in declaration order.
                List<Flag> list = flag == null ? Arrays.asList(Flag.values()) : Collections.singletonList(flag);
                for (Flag each : list) {
                    messages.send(sender, "creative.manage.check", "{prefix} &f{flag}&7: {state}",
                            "{flag}", each.key, "{state}", values.get(each).describeEffective());
                }
                return;
            }
            // add / remove.
            boolean give = "add".equals(action);
            // Checked before the no-op test, so a read-only backend always answers with the
            // unavailable message.
            if (!backend.canWrite()) {
                messages.send(sender, "creative.manage.unavailable",
                        "{prefix} &cChanging creative flags needs LuckPerms, or Vault with a permissions plugin.");
                return;
            }
            // When the holder's own node is known, skip a change that would do nothing.
            FlagValue current = values.get(flag);
            // Vault reports setKnown false, so with Vault both tests are skipped and the write
            // goes straight to the backend.
            if (current.setKnown) {
                if (give && Boolean.TRUE.equals(current.set)) {
                    messages.send(sender, "creative.manage.already", "{prefix} &f{holder} &ealready has &f{flag} &eset.",
                            "{holder}", holder.describe(), "{flag}", flag.key);
                    return;
                }
                // remove is refused only when there is no own node at all; an own FALSE node can
                // still be removed.
                if (!give && current.set == null) {
                    messages.send(sender, "creative.manage.not-set",
                            "{prefix} &f{holder} &ehas no &f{flag} &eflag of its own to remove.",
                            "{holder}", holder.describe(), "{flag}", flag.key);
                    return;
                }
            }
            // Any failure inside the backend is thrown and caught below, so the log line and
            // success message only follow a write that returned.
            backend.write(holder, flag, give, sender);
            // Logs e.g. "Creative manager: Alex gave allium.gamemode.creative.drop to group
            // builder (LuckPerms).".
            plugin.getLogger().info("Creative manager: " + sender.getName() + (give ? " gave " : " removed ")
                    + flag.node() + (give ? " to " : " from ") + holder.describe() + " (" + backend.name() + ").");
            messages.send(sender, give ? "creative.manage.added" : "creative.manage.removed",
                    give ? "{prefix} &aGave &f{holder} &athe creative flag &f{flag}&a."
                            : "{prefix} &eRemoved the creative flag &f{flag} &efrom &f{holder}&e.",
                    "{flag}", flag.key, "{holder}", holder.describe());
        } catch (IllegalArgumentException missing) {
            messages.send(sender, "creative.manage.unknown-group", "{prefix} &cNo permissions group named &f{group}&c.",
                    "{group}", holder.name);
        } catch (UnsupportedOperationException readOnly) {
            messages.send(sender, "creative.manage.unavailable",
                    "{prefix} &cChanging creative flags needs LuckPerms, or Vault with a permissions plugin.");
        } catch (RuntimeException failure) {
            messages.send(sender, "creative.manage.failed", "{prefix} &cCould not update creative flags on &f{holder}&c: &7{reason}",
                    "{holder}", holder.describe(), "{reason}", String.valueOf(failure.getMessage()));
        }
    }

    /** A group must be one the permissions plugin knows, a player may be offline. */
    private Holder resolveHolder(CommandSender sender, boolean group, String name) {
        // Groups need a writable backend even to be viewed, since the read-only backend knows no
        // groups.
        if (group) {
            Backend backend = currentBackend();
            if (!backend.canWrite()) {
                messages.send(sender, "creative.manage.unavailable",
                        "{prefix} &cChanging creative flags needs LuckPerms, or Vault with a permissions plugin.");
                return null;
            }
            // findGroup returns the backend's own spelling, so the stored name matches what later
            // reads and writes use.
            String canonical = backend.findGroup(name);
            if (canonical == null) {
                messages.send(sender, "creative.manage.unknown-group", "{prefix} &cNo permissions group named &f{group}&c.", "{group}", name);
                return null;
            }
            return Holder.group(canonical);
        }
        // An exact online name comes first, but only if the sender may see that player; otherwise
        // lookup carries on as if the player were offline.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null && canSeeTarget.test(sender, online)) {
            return Holder.player(online.getUniqueId(), online.getName());
        }
        // Then names playerInfo knows, compared case-insensitively; the first match in map order
        // wins when two entries share a name.
        for (Map.Entry<UUID, String> e : playerInfo.knownPlayerNames().entrySet()) {
            if (e.getValue() != null && e.getValue().equalsIgnoreCase(name)) {
                return Holder.player(e.getKey(), e.getValue());
            }
        }
        // Last the server's record, which must have played before and carry a name, so names never
        // seen end in player-not-found.
        OfflinePlayer op = plugin.getServer().getOfflinePlayer(name);
        if (op != null && op.hasPlayedBefore() && op.getName() != null) {
            return Holder.player(op.getUniqueId(), op.getName());
        }
        messages.send(sender, "player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", name);
        return null;
    }

    /**
     * The action check in handleHolderCommand and third-argument completion both use this list, so
     * an action added here is accepted and suggested.
     */
    private static final List<String> ACTIONS = Arrays.asList("edit", "list", "check", "add", "remove");

    /**
     * Offers candidates for the last argument only, filtered by lower-case prefix.
     */
    List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_MANAGE) && !sender.isOp()) {
            return Collections.emptyList();
        }
        if (args.length == 0) {
            return Collections.emptyList();
        }
        // The last argument is the one being typed; an empty one matches every candidate.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values;
        if (args.length == 1) {
            values = Arrays.asList("gui", "active", "player", "group");
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (!"player".equals(sub) && !"group".equals(sub)) {
                return Collections.emptyList();
            }
            if (args.length == 2) {
                if ("group".equals(sub)) {
                    // Group names come from the current backend, so none are offered without a
                    // permissions plugin.
                    values = currentBackend().groups();
                } else {
                    // A set merges visible online names with known names without duplicates before
                    // the case-insensitive sort.
                    Set<String> names = new HashSet<String>();
                    for (Player p : plugin.getServer().getOnlinePlayers()) {
                        if (canSeeTarget.test(sender, p)) {
                            names.add(p.getName());
                        }
                    }
                    names.addAll(playerInfo.knownPlayerNames().values());
                    values = new ArrayList<String>(names);
                    Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
                }
            } else if (args.length == 3) {
                values = ACTIONS;
            } else if (args.length == 4 && ("add".equalsIgnoreCase(args[2]) || "remove".equalsIgnoreCase(args[2])
                    || "check".equalsIgnoreCase(args[2]))) {
                // Flag keys are offered only after the actions that take a flag.
                values = Flag.keys();
            } else {
                return Collections.emptyList();
            }
        }
        List<String> out = new ArrayList<String>();
        for (String v : values) {
            if (v != null && v.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(v);
                // Stops at 64 matches.
                if (out.size() >= 64) {
                    break;
                }
            }
        }
        return out;
    }

    // endregion

    // region Menus

    void openList(Player viewer, Filter filter, int page) {
        // The menu is rebuilt from scratch on every call; only the filter and page passed in carry
        // over.
        Backend backend = currentBackend();
        List<Entry> entries = collectEntries(viewer, filter, backend);
        // Ceiling division with at least one page, e.g. 91 entries give (91 + 44) / 45 = 3 pages
        // and 0 entries give 1.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page, so NEXT on the last page reopens that page and a list that
        // shrank never indexes past its end.
        int current = Math.max(0, Math.min(page, pages - 1));
        int to = Math.min(entries.size(), (current + 1) * PAGE_SIZE);
        // A copy, so the menu keeps exactly the entries drawn on this page.
        List<Entry> shown = new ArrayList<Entry>(entries.subList(current * PAGE_SIZE, to));
        // The holder is built before the inventory because createInventory needs it.
        ListMenu menu = new ListMenu(filter, current, shown);
        String title = "Creative manager: " + filter.label;
        // Titles are cut to 32 characters, the limit on older servers.
        Inventory inv = plugin.getServer().createInventory(menu, 54, title.length() > 32 ? title.substring(0, 32) : title);
        // getInventory returns null until this assignment.
        menu.inventory = inv;

        long now = System.currentTimeMillis();
        // Read once for the whole page rather than per entry.
        boolean invsee = viewer.hasPermission(PERMISSION_INVSEE);
        for (int i = 0; i < shown.size(); i++) {
            inv.setItem(i, entryIcon(shown.get(i), now, invsee));
        }
        // Filler covers the whole bottom row first; the controls below overwrite some of its
        // slots.
        ItemStack filler = paneIcon("GRAY_STAINED_GLASS_PANE", (short) 7, " ", Collections.<String>emptyList());
        for (int slot = PAGE_SIZE; slot < 54; slot++) {
            inv.setItem(slot, filler);
        }
        // Page numbers in lore are one-based: on page index 2, previous shows Page 2 and next
        // shows Page 4.
        if (current > 0) {
            inv.setItem(PREVIOUS, namedIcon("ARROW", null, "§aPrevious page", Collections.singletonList("§7Page " + current)));
        }
        if (current + 1 < pages) {
            inv.setItem(NEXT, namedIcon("ARROW", null, "§aNext page", Collections.singletonList("§7Page " + (current + 2))));
        }
        List<String> filterLore = new ArrayList<String>();
        for (Filter option : Filter.values()) {
            // Marks the current filter with an arrow in the cycle shown on the hopper.
            filterLore.add((option == filter ? "§a▶ " : "§7  ") + option.label);
        }
        filterLore.add("§8Click: next · right-click: previous");
        inv.setItem(FILTER, namedIcon("HOPPER", null, "§eShowing: §f" + filter.label, filterLore));

        List<String> info = new ArrayList<String>();
        info.add("§7Permissions: §f" + backend.name());
        info.add("§7Page §f" + (current + 1) + "§7 of §f" + pages + "§7, " + entries.size() + " listed");
        // Read-only and Vault each add a note explaining what the values mean.
        if (!backend.canWrite()) {
            info.add("§cRead-only: install LuckPerms or Vault");
            info.add("§cwith a permissions plugin to change flags");
        } else if (!backend.knowsSetNodes()) {
            info.add("§8Vault shows what applies, not where it is set");
        }
        inv.setItem(INFO, namedIcon("BOOK", null, "§dCreative manager", info));
        viewer.openInventory(inv);
    }

    void openFlags(Player viewer, Holder holder, Filter backFilter, int backPage) {
        // Stored on the menu so clicks write through the backend the values came from, until a
        // refresh replaces it.
        Backend backend = currentBackend();
        try {
            // A null backFilter means the menu came from the command; the list passes its filter
            // and page so Back returns to them.
            FlagMenu menu = new FlagMenu(holder, backFilter, backPage);
            menu.backend = backend;
            // A failure here stops before any inventory is created or opened.
            menu.values = resolveEffective(holder, backend.read(holder), backend);
            String title = (holder.group ? "Creative group: " : "Creative: ") + holder.name;
            menu.inventory = plugin.getServer().createInventory(menu, 54, title.length() > 32 ? title.substring(0, 32) : title);
            paintFlags(menu);
            viewer.openInventory(menu.inventory);
        } catch (IllegalArgumentException missing) {
            messages.send(viewer, "creative.manage.unknown-group", "{prefix} &cNo permissions group named &f{group}&c.",
                    "{group}", holder.name);
        } catch (RuntimeException failure) {
            messages.send(viewer, "creative.manage.failed", "{prefix} &cCould not load creative flags on &f{holder}&c: &7{reason}",
                    "{holder}", holder.describe(), "{reason}", String.valueOf(failure.getMessage()));
        }
    }

    /**
     * Redraws the whole inventory in place; used for the first paint and after every refresh or
     * write, so the open view updates without reopening.
     */
    private void paintFlags(FlagMenu menu) {
        Inventory inv = menu.inventory;
        // Clearing first removes icons left from the previous paint.
        for (int slot = 0; slot < 54; slot++) {
            inv.setItem(slot, null);
        }
        Flag[] flags = Flag.values();
        for (int i = 0; i < flags.length; i++) {
            FlagValue val = menu.values.get(flags[i]);
            // FLAG_SLOTS is indexed by ordinal; the last flag, BYPASS, sits at slot 40 with its
            // pane at 49 in the control row.
            inv.setItem(FLAG_SLOTS[i], flagIcon(menu, flags[i], val));
            // The state pane sits right below the flag's icon.
            inv.setItem(FLAG_SLOTS[i] + 9, statePane(menu, flags[i], val));
        }
        ItemStack filler = paneIcon("GRAY_STAINED_GLASS_PANE", (short) 7, " ", Collections.<String>emptyList());
        for (int slot = 45; slot < 54; slot++) {
            // Only empty slots get filler, which keeps the BYPASS pane at 49.
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, filler);
            }
        }
        // Opened from the command, the same slot closes the menu instead of going back.
        inv.setItem(BACK, namedIcon("ARROW", null, menu.backFilter == null ? "§cClose" : "§cBack",
                Collections.singletonList(menu.backFilter == null ? "§7Close this menu" : "§7Return to the list")));
        List<String> info = new ArrayList<String>();
        info.add("§7" + (menu.holder.group ? "Group" : "Player") + ": §f" + menu.holder.name);
        info.add("§7Permissions: §f" + menu.backend.name());
        if (!menu.backend.canWrite()) {
            info.add("§cRead-only: install LuckPerms or Vault");
        } else if (menu.backend.knowsSetNodes()) {
            info.add("§8Changes are global nodes, logged in /lp log");
        }
        // A group shows a book, a player their head.
        inv.setItem(HOLDER_INFO, menu.holder.group
                ? namedIcon("WRITABLE_BOOK", "BOOK_AND_QUILL", "§d" + menu.holder.describe(), info)
                : playerHeadIcon(menu.holder.name, "§d" + menu.holder.describe(), info));
        inv.setItem(REFRESH, namedIcon("CLOCK", "WATCH", "§eRefresh", Collections.singletonList("§7Read the flags again")));
        inv.setItem(CLOSE, namedIcon("BARRIER", null, "§cClose", Collections.<String>emptyList()));
    }

    // endregion

    // region Listener

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (event.getView() == null || event.getView().getTopInventory() == null) {
            return;
        }
        // Menus are recognised only by the top inventory's holder, so every click while one is
        // open is handled, including clicks in the player's own inventory.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof Menu) || !(event.getWhoClicked() instanceof Player)) {
            return;
        }
        // Every click in one of our menus is ours.
        event.setCancelled(true);
        final Player viewer = (Player) event.getWhoClicked();
        // Raw slots 0 to 53 are the chest; higher ones are the player's inventory, and those
        // clicks stay cancelled but do nothing else; negative ones are outside.
        int raw = event.getRawSlot();
        if (raw < 0 || raw >= 54) {
            return;
        }
        // The permission may have been taken away while the menu was open.
        if (!viewer.hasPermission(PERMISSION_MANAGE) && !viewer.isOp()) {
            // Closing waits a tick while the message is sent at once.
            runNextTick(viewer, new Runnable() { @Override public void run() {
                viewer.closeInventory();
            } });
            messages.send(viewer, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}", "creativemanager");
            return;
        }
        // Right-click, plain or shifted, walks the filter cycle backwards.
        boolean right = event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT;
        if (holder instanceof ListMenu) {
            final ListMenu list = (ListMenu) holder;
            // Slots below shown.size() are entries; empty entry slots on a short page fall through
            // to the control tests, which match none of them.
            if (raw < list.shown.size()) {
                final Entry entry = list.shown.get(raw);
                // Shift-click on a group falls through to opening its flags.
                if (event.isShiftClick() && !entry.holder.group) {
                    // Shift-click on a player opens their inventory.
                    runNextTick(viewer, new Runnable() { @Override public void run() {
                        // Checked when the task runs, a tick after the click.
                        if (commandManager.isDisabled("invsee") || commandManager.isModuleDisabled("invsee")) {
                            messages.send(viewer, "module-disabled", "{prefix} &cThat module is disabled.");
                            return;
                        }
                        moderation.onCommand(viewer, "invsee", new String[]{entry.holder.name});
                    } });
                } else {
                    runNextTick(viewer, new Runnable() { @Override public void run() {
                        openFlags(viewer, entry.holder, list.filter, list.page);
                    } });
                }
            } else if (raw == PREVIOUS && list.page > 0) {
                runNextTick(viewer, new Runnable() { @Override public void run() {
                    openList(viewer, list.filter, list.page - 1);
                } });
            } else if (raw == NEXT) {
                runNextTick(viewer, new Runnable() { @Override public void run() {
                    openList(viewer, list.filter, list.page + 1);
                } });
            } else if (raw == FILTER) {
                // Computed from the clicked menu's filter now; the new filter always starts at
                // page 0.
                final Filter next = list.filter.next(right);
                runNextTick(viewer, new Runnable() { @Override public void run() {
                    openList(viewer, next, 0);
                } });
            }
        } else if (holder instanceof FlagMenu) {
            final FlagMenu menu = (FlagMenu) holder;
            if (raw == BACK) {
                runNextTick(viewer, new Runnable() { @Override public void run() {
                    if (menu.backFilter == null) {
                        viewer.closeInventory();
                    } else {
                        openList(viewer, menu.backFilter, menu.backPage);
                    }
                } });
                return;
            }
            if (raw == CLOSE) {
                runNextTick(viewer, new Runnable() { @Override public void run() {
                    viewer.closeInventory();
                } });
                return;
            }
            // Runs at once rather than next tick, since it repaints the open inventory in place.
            if (raw == REFRESH) {
                reloadFlagMenu(viewer, menu);
                return;
            }
            // Both a flag's icon and its pane select it; any other slot does nothing.
            Flag flag = flagAt(raw);
            if (flag == null) {
                return;
            }
            // Uses the backend stored with the menu, not a fresh lookup.
            if (!menu.backend.canWrite()) {
                messages.send(viewer, "creative.manage.unavailable",
                        "{prefix} &cChanging creative flags needs LuckPerms, or Vault with a permissions plugin.");
                return;
            }
            FlagValue current = menu.values.get(flag);
            // Toggles against the values last painted, e.g. a flag shown as given here is removed,
            // one shown as denied or absent is given.
            boolean give = !current.givenHere();
            try {
                // Runs on the click, within the event, not deferred.
                menu.backend.write(menu.holder, flag, give, viewer);
                messages.send(viewer, give ? "creative.manage.added" : "creative.manage.removed",
                        give ? "{prefix} &aGave &f{holder} &athe creative flag &f{flag}&a."
                                : "{prefix} &eRemoved the creative flag &f{flag} &efrom &f{holder}&e.",
                        "{flag}", flag.key, "{holder}", menu.holder.describe());
            } catch (RuntimeException failure) {
                messages.send(viewer, "creative.manage.failed", "{prefix} &cCould not update creative flags on &f{holder}&c: &7{reason}",
                        "{holder}", menu.holder.describe(), "{reason}", String.valueOf(failure.getMessage()));
            }
            // Read again after success or failure, so the menu shows what the backend reports now
            // rather than the intended result.
            reloadFlagMenu(viewer, menu);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Any drag is cancelled while a manager menu is on top, since a drag covers several slots
        // and has no single raw slot to test.
        if (event.getView() != null && event.getView().getTopInventory() != null
                && event.getView().getTopInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    private void reloadFlagMenu(Player viewer, FlagMenu menu) {
        // The backend is picked again, so a permissions plugin enabled or disabled since opening
        // is used on refresh.
        Backend backend = currentBackend();
        menu.backend = backend;
        try {
            // A failed re-read leaves the open menu as it was painted.
            menu.values = resolveEffective(menu.holder, backend.read(menu.holder), backend);
            paintFlags(menu);
        } catch (RuntimeException failure) {
            messages.send(viewer, "creative.manage.failed", "{prefix} &cCould not refresh creative flags on &f{holder}&c: &7{reason}",
                    "{holder}", menu.holder.describe(), "{reason}", String.valueOf(failure.getMessage()));
        }
    }

    // endregion

    // region Data

    /** The list's entries: groups first, then online players by name, then offline players by last seen. */
    private List<Entry> collectEntries(Player viewer, Filter filter, Backend backend) {
        List<Entry> out = new ArrayList<Entry>();
        // Groups appear only for ALL and GROUPS, and GROUPS stops after them.
        if (filter == Filter.ALL || filter == Filter.GROUPS) {
            for (String g : backend.groups()) {
                out.add(new Entry(Holder.group(g), false, 0L));
            }
        }
        if (filter == Filter.GROUPS) {
            return out;
        }
        // Tracks visible online players so they are kept out of the offline list; players the
        // viewer may not see are absent from it and can show up as offline.
        Set<UUID> visibleOnline = new HashSet<UUID>();
        List<Player> online = new ArrayList<Player>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (canSeeTarget.test(viewer, p)) {
                online.add(p);
                visibleOnline.add(p.getUniqueId());
            }
        }
        // Online entries take this time as lastSeen.
        long now = System.currentTimeMillis();
        // Online players are listed for ALL, PLAYERS and ONLINE.
        if (filter != Filter.OFFLINE) {
            Collections.sort(online, new Comparator<Player>() {
                @Override
                public int compare(Player a, Player b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (Player p : online) {
                out.add(new Entry(Holder.player(p.getUniqueId(), p.getName()), true, now));
            }
        }
        // Offline players are listed for ALL, PLAYERS and OFFLINE.
        if (filter != Filter.ONLINE) {
            List<Entry> offline = new ArrayList<Entry>();
            for (Map.Entry<UUID, String> e : playerInfo.knownPlayerNames().entrySet()) {
                if (e.getValue() != null && !visibleOnline.contains(e.getKey())) {
                    offline.add(new Entry(Holder.player(e.getKey(), e.getValue()), false, playerInfo.lastSeenOf(e.getKey())));
                }
            }
            // Most recently seen first.
            Collections.sort(offline, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    // Arguments are swapped to sort in descending order.
                    return Long.compare(b.lastSeen, a.lastSeen);
                }
            });
            // Keeps the first OFFLINE_LIMIT after sorting.
            for (int i = 0; i < offline.size() && i < OFFLINE_LIMIT; i++) {
                out.add(offline.get(i));
            }
        }
        return out;
    }

    private ItemStack entryIcon(Entry entry, long now, boolean invsee) {
        if (entry.holder.group) {
            return namedIcon("WRITABLE_BOOK", "BOOK_AND_QUILL", "§bGroup §f" + entry.holder.name,
                    Collections.singletonList("§7Click to edit its creative flags"));
        }
        List<String> lore = new ArrayList<String>();
        // Clamps to zero when the stored last-seen time is later than now, so the duration never
        // goes negative.
        lore.add(entry.online ? "§aOnline" : "§8Offline, last seen " + LegacyCompat.formatDuration(Math.max(0L, now - entry.lastSeen)) + " ago");
        lore.add("§7Click to edit their creative flags");
        if (invsee) {
            lore.add("§7Shift-click to open their inventory §8(/invsee)");
        }
        return playerHeadIcon(entry.holder.name, (entry.online ? "§a" : "§7") + entry.holder.name, lore);
    }

    /**
     * The name is green only when the flag applies; false or unknown shows red.
     */
    private static ItemStack flagIcon(FlagMenu menu, Flag flag, FlagValue value) {
        List<String> lore = new ArrayList<String>();
        lore.add("§7" + flag.description);
        lore.add("§8" + flag.node());
        lore.add("");
        // Only shown when the backend reports the holder's own nodes.
        if (value.setKnown) {
            // Own node shown as yes for TRUE, denied for FALSE, no when there is none.
            lore.add("§7Set here: " + (Boolean.TRUE.equals(value.set) ? "§ayes" : (Boolean.FALSE.equals(value.set) ? "§cdenied" : "§7no")));
        }
        lore.add("§7Applies: " + LegacyCompat.color(value.describeEffective()));
        lore.add("");
        lore.add(clickHint(menu, value));
        ItemStack icon = namedIcon(flag.modernIcon, flag.legacyIcon,
                (Boolean.TRUE.equals(value.effective) ? "§a" : "§c") + flag.key, lore);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            // Hides attribute lines that tool and armour icons would otherwise show.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * The glass pane under each flag, its state at a glance: given here, denied here, allowed
     * from elsewhere (or just allowed when own nodes are unknown), or not allowed.
     */
    private static ItemStack statePane(FlagMenu menu, Flag flag, FlagValue value) {
        String modern;
        short legacyData;
        String name;
        // Own nodes outrank what applies: an own TRUE is lime, an own FALSE red even if inherited
        // elsewhere. Only when own nodes are known does cyan mark a flag allowed from elsewhere;
        // with Vault allowed is just lime.
        if (value.setKnown && Boolean.TRUE.equals(value.set)) {
            modern = "LIME_STAINED_GLASS_PANE";
            legacyData = 5;
            name = "§aGiven here";
        } else if (value.setKnown && Boolean.FALSE.equals(value.set)) {
            modern = "RED_STAINED_GLASS_PANE";
            legacyData = 14;
            name = "§cDenied here";
        } else if (Boolean.TRUE.equals(value.effective)) {
            modern = value.setKnown ? "CYAN_STAINED_GLASS_PANE" : "LIME_STAINED_GLASS_PANE";
            legacyData = (short) (value.setKnown ? 9 : 5);
            name = value.setKnown ? "§3Allowed, not set here" : "§aAllowed";
        } else {
            modern = "GRAY_STAINED_GLASS_PANE";
            legacyData = 7;
            name = "§7Not allowed";
        }
        return paneIcon(modern, legacyData, name, Arrays.asList(
                "§7" + flag.key + ": " + LegacyCompat.color(value.describeEffective()),
                clickHint(menu, value)));
    }

    /**
     * Read-only replaces the hint on every icon and pane, since no click can write.
     */
    private static String clickHint(FlagMenu menu, FlagValue value) {
        if (!menu.backend.canWrite()) {
            return "§8Read-only: needs LuckPerms or Vault";
        }
        return value.givenHere() ? "§eClick to remove it" : "§aClick to give it";
    }

    /** The flag whose icon or state pane a slot belongs to. */
    private static Flag flagAt(int raw) {
        // Compares each icon slot and the slot nine below, e.g. raw 27 is 18 + 9, the pane of the
        // tenth flag, BLACKLIST.
        Flag[] all = Flag.values();
        for (int i = 0; i < FLAG_SLOTS.length; i++) {
            if (raw == FLAG_SLOTS[i] || raw == FLAG_SLOTS[i] + 9) {
                return all[i];
            }
        }
        return null;
    }

    /** Flags set on the holder, or that apply when own nodes are unknown; denied ones get a leading minus. */
    private static List<String> listedFlags(Map<Flag, FlagValue> values) {
        List<String> out = new ArrayList<String>();
        for (Flag f : Flag.values()) {
            FlagValue v = values.get(f);
            // With own nodes known, any own node counts, so a FALSE one lists as "-key"; otherwise
            // only flags that apply. E.g. own place true and drop false give "place, -drop".
            boolean given = v.setKnown ? v.set != null : Boolean.TRUE.equals(v.effective);
            if (given) {
                out.add(v.setKnown && Boolean.FALSE.equals(v.set) ? "-" + f.key : f.key);
            }
        }
        return out;
    }

    /** Fills in what applies to a player: their online permissions, or the OP default when offline. */
    private Map<Flag, FlagValue> resolveEffective(Holder holder, Map<Flag, FlagValue> read, Backend backend) {
        // Groups are returned as the backend read them.
        if (holder.group) {
            return read;
        }
        // Looked up by uuid, so a renamed player still matches.
        Player online = plugin.getServer().getPlayer(holder.uuid);
        OfflinePlayer offline = online != null ? online : plugin.getServer().getOfflinePlayer(holder.uuid);
        Map<Flag, FlagValue> out = new EnumMap<Flag, FlagValue>(Flag.class);
        for (Flag flag : Flag.values()) {
            FlagValue val = read.get(flag);
            // Nothing from the backend decided this flag.
            boolean unresolved = val.effective == null || "default".equals(val.source);
            Boolean eff = val.effective;
            String src = val.source;
            // An online player's live hasPermission replaces the backend's effective value, since
            // it reflects the permissions attached to the player now.
            if (online != null) {
                eff = online.hasPermission(flag.node());
                // The source is relabelled when nothing decided the flag or own nodes are unknown:
                // an unresolved OP gets "op default", Vault gets "online"; resolved LuckPerms
                // sources such as "set here" are kept.
                if (unresolved || !backend.knowsSetNodes()) {
                    src = unresolved && online.isOp() ? "op default" : (backend.knowsSetNodes() ? "default" : "online");
                }
            } else if (unresolved && offline != null) {
                eff = offline.isOp();
                src = eff ? "op default" : "default";
            }
            out.put(flag, new FlagValue(val.set, eff, val.setKnown, src));
        }
        return out;
    }

    // endregion

    // region Backends

    private Backend currentBackend() {
        // Chosen on every call and never cached: LuckPerms when enabled and its API loads, then
        // Vault with an enabled provider, else read-only.
        Server server = plugin.getServer();
        PluginManager pm = server.getPluginManager();
        if (pm != null) {
            Plugin lp = pm.getPlugin("LuckPerms");
            if (lp != null && lp.isEnabled()) {
                // Returns null on any failure, which falls through to Vault.
                Backend found = LuckPermsReflectionBackend.tryCreate(server, lp);
                if (found != null) {
                    return found;
                }
            }
            if (pm.getPlugin("Vault") != null) {
                Backend found = VaultReflectionBackend.tryCreate(server);
                if (found != null) {
                    return found;
                }
            }
        }
        return ReadOnlyBackend.INSTANCE;
    }

    /**
     * read throws IllegalArgumentException for an unknown group and wraps other failures in
     * IllegalStateException; write throws when the change fails. Callers catch these in that
     * order.
     */
    private interface Backend {
        /**
         * Shown in command messages, menu lore and the log line.
         */
        String name();

        boolean canWrite();

        /** Whether {@link #read} reports the holder's own nodes, or only what applies. */
        boolean knowsSetNodes();

        List<String> groups();

        /** The group by its canonical name, or null when it does not exist. */
        String findGroup(String name);

        /** Own and effective flags; {@code set} is the holder's own node, {@code effective} what applies. */
        Map<Flag, FlagValue> read(Holder holder);

        void write(Holder holder, Flag flag, boolean give, CommandSender actor);
    }

    /** Vault's {@code Permission} service, reached through reflection so the class loads without Vault. */
    private static final class VaultReflectionBackend implements Backend {
        private final Server server;
        private final Object perm;
        private final Class<?> permClass;
        private final String providerName;

        private VaultReflectionBackend(Server server, Object perm, Class<?> permClass, String providerName) {
            this.server = server;
            this.perm = perm;
            this.permClass = permClass;
            this.providerName = providerName;
        }

        static Backend tryCreate(Server server) {
            try {
                // Every step that can fail returns null, so currentBackend tries the next option.
                ServicesManager sm = server.getServicesManager();
                if (sm == null) {
                    return null;
                }
                // Loaded by name inside the try, so an absent Vault fails here rather than when
                // this class loads.
                Class<?> permClass = Class.forName("net.milkbowl.vault.permission.Permission");
                // Null when no permission provider is registered.
                Object perm = sm.load(permClass);
                if (perm == null) {
                    return null;
                }
                // A disabled provider is not used.
                if (!Boolean.TRUE.equals(permClass.getMethod("isEnabled").invoke(perm))) {
                    return null;
                }
                // The provider's name is shown in brackets by name().
                String name = String.valueOf(permClass.getMethod("getName").invoke(perm));
                return new VaultReflectionBackend(server, perm, permClass, name);
            } catch (Throwable unavailable) {
                return null;
            }
        }

        @Override
        public String name() {
            return "Vault (" + providerName + ")";
        }

        @Override
        public boolean canWrite() {
            return true;
        }

        @Override
        public boolean knowsSetNodes() {
            // Vault only reports what applies, not which node grants it.
            return false;
        }

        @Override
        public List<String> groups() {
            try {
                // A provider without group support lists no groups, so groups cannot be resolved
                // with it.
                if (!Boolean.TRUE.equals(permClass.getMethod("hasGroupSupport").invoke(perm))) {
                    return Collections.emptyList();
                }
                String[] raw = (String[]) permClass.getMethod("getGroups").invoke(perm);
                if (raw == null || raw.length == 0) {
                    return Collections.emptyList();
                }
                // Copied before sorting so the provider's array is left alone; sorted
                // case-insensitively like the LuckPerms list.
                List<String> out = new ArrayList<String>(Arrays.asList(raw));
                Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
                return out;
            } catch (Throwable ignored) {
                return Collections.emptyList();
            }
        }

        /**
         * Linear, case-insensitive match returning the provider's spelling, or null.
         */
        @Override
        public String findGroup(String name) {
            for (String g : groups()) {
                if (g.equalsIgnoreCase(name)) {
                    return g;
                }
            }
            return null;
        }

        @Override
        public Map<Flag, FlagValue> read(Holder holder) {
            try {
                Map<Flag, FlagValue> out = new EnumMap<Flag, FlagValue>(Flag.class);
                if (holder.group) {
                    String g = findGroup(holder.name);
                    if (g == null) {
                        throw new IllegalArgumentException("no group " + holder.name);
                    }
                    // Asked with a null world argument, the same one write uses.
                    Method groupHas = permClass.getMethod("groupHas", String.class, String.class, String.class);
                    for (Flag f : Flag.values()) {
                        boolean has = Boolean.TRUE.equals(groupHas.invoke(perm, (String) null, g, f.node()));
                        // Only what applies is known, so set stays null and setKnown false.
                        out.put(f, new FlagValue(null, has, false, ""));
                    }
                } else {
                    OfflinePlayer op = server.getOfflinePlayer(holder.uuid);
                    Method playerHas = permClass.getMethod("playerHas", String.class, OfflinePlayer.class, String.class);
                    for (Flag f : Flag.values()) {
                        boolean has = Boolean.TRUE.equals(playerHas.invoke(perm, (String) null, op, f.node()));
                        out.put(f, new FlagValue(null, has, false, ""));
                    }
                }
                return out;
            } catch (IllegalArgumentException rethrow) {
                throw rethrow;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure.getMessage(), failure);
            }
        }

        @Override
        public void write(Holder holder, Flag flag, boolean give, CommandSender actor) {
            try {
                boolean changed;
                if (holder.group) {
                    String g = findGroup(holder.name);
                    if (g == null) {
                        throw new IllegalArgumentException("no group " + holder.name);
                    }
                    // The method name is chosen by give; the same null world is passed.
                    Method m = permClass.getMethod(give ? "groupAdd" : "groupRemove",
                            String.class, String.class, String.class);
                    changed = Boolean.TRUE.equals(m.invoke(perm, (String) null, g, flag.node()));
                } else {
                    OfflinePlayer op = server.getOfflinePlayer(holder.uuid);
                    Method m = permClass.getMethod(give ? "playerAdd" : "playerRemove",
                            String.class, OfflinePlayer.class, String.class);
                    changed = Boolean.TRUE.equals(m.invoke(perm, (String) null, op, flag.node()));
                }
                // Vault returns false when the provider did not make the change.
                if (!changed) {
                    throw new IllegalStateException(name() + " refused the change");
                }
            } catch (IllegalArgumentException rethrow) {
                throw rethrow;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure.getMessage(), failure);
            }
        }
    }

    /** LuckPerms' API through reflection, so the class loads without it on the classpath. */
    private static final class LuckPermsReflectionBackend implements Backend {
        private final Server server;
        private final ClassLoader loader;
        private final Object api;

        private LuckPermsReflectionBackend(Server server, ClassLoader loader, Object api) {
            this.server = server;
            this.loader = loader;
            this.api = api;
        }

        static Backend tryCreate(Server server, Plugin lpPlugin) {
            try {
                // Classes are loaded through the LuckPerms plugin's own class loader without
                // initialising them.
                ClassLoader loader = lpPlugin.getClass().getClassLoader();
                Object api = Class.forName("net.luckperms.api.LuckPermsProvider", false, loader)
                        .getMethod("get").invoke(null);
                // A null API leaves the choice to Vault.
                if (api == null) {
                    return null;
                }
                return new LuckPermsReflectionBackend(server, loader, api);
            } catch (Throwable unavailable) {
                return null;
            }
        }

        @Override
        public String name() {
            return "LuckPerms";
        }

        @Override
        public boolean canWrite() {
            return true;
        }

        @Override
        public boolean knowsSetNodes() {
            return true;
        }

        @Override
        public List<String> groups() {
            try {
                Object gm = api.getClass().getMethod("getGroupManager").invoke(api);
                // Only groups currently loaded by LuckPerms are listed.
                Collection<?> loaded = (Collection<?>) gm.getClass().getMethod("getLoadedGroups").invoke(gm);
                List<String> out = new ArrayList<String>();
                for (Object g : loaded) {
                    out.add(String.valueOf(g.getClass().getMethod("getName").invoke(g)));
                }
                Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
                return out;
            } catch (Throwable ignored) {
                return Collections.emptyList();
            }
        }

        @Override
        public String findGroup(String name) {
            try {
                Object gm = api.getClass().getMethod("getGroupManager").invoke(api);
                // Looked up in lower case, so case-insensitive input finds the group.
                Object g = gm.getClass().getMethod("getGroup", String.class).invoke(gm, name.toLowerCase(Locale.ROOT));
                return g == null ? null : String.valueOf(g.getClass().getMethod("getName").invoke(g));
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public Map<Flag, FlagValue> read(Holder holder) {
            try {
                Object lpHolder;
                if (holder.group) {
                    Object gm = api.getClass().getMethod("getGroupManager").invoke(api);
                    // Lower-cased like findGroup; a missing group throws below, which callers
                    // report as unknown.
                    lpHolder = gm.getClass().getMethod("getGroup", String.class)
                            .invoke(gm, holder.name.toLowerCase(Locale.ROOT));
                    if (lpHolder == null) {
                        throw new IllegalArgumentException("no group " + holder.name);
                    }
                } else {
                    Object um = api.getClass().getMethod("getUserManager").invoke(api);
                    lpHolder = um.getClass().getMethod("getUser", UUID.class).invoke(um, holder.uuid);
                    if (lpHolder == null) {
                        // A user LuckPerms has not loaded is loaded for the read.
                        Object future = um.getClass().getMethod("loadUser", UUID.class, String.class)
                                .invoke(um, holder.uuid, holder.name);
                        // join waits on the calling thread until the user is loaded.
                        lpHolder = future.getClass().getMethod("join").invoke(future);
                    }
                }
                Object cached = lpHolder.getClass().getMethod("getCachedData").invoke(lpHolder);
                Object permData = cached.getClass().getMethod("getPermissionData").invoke(cached);
                // checkPermission's result is turned into a string and compared with TRUE and
                // UNDEFINED below.
                Method checkPerm = permData.getClass().getMethod("checkPermission", String.class);
                // The holder's own nodes.
                Collection<?> nodes = (Collection<?>) lpHolder.getClass().getMethod("getNodes").invoke(lpHolder);
                // Bypass is checked once and applied to every covered flag that is otherwise
                // undefined.
                String bypassState = String.valueOf(checkPerm.invoke(permData, Flag.BYPASS.node()));
                boolean bypass = "TRUE".equals(bypassState);
                Map<Flag, FlagValue> out = new EnumMap<Flag, FlagValue>(Flag.class);
                for (Flag flag : Flag.values()) {
                    Boolean set = ownGlobalNode(nodes, flag.node());
                    String state = String.valueOf(checkPerm.invoke(permData, flag.node()));
                    FlagValue val;
                    // A defined check wins; the source is "set here" when an own global node
                    // exists, else "inherited".
                    if (!"UNDEFINED".equals(state)) {
                        val = new FlagValue(set, "TRUE".equals(state), true, set != null ? "set here" : "inherited");
                    } else if (bypass && flag.coveredByBypass()) {
                        // The bypass flag grants every flag it covers.
                        val = new FlagValue(set, Boolean.TRUE, true, "bypass");
                    } else {
                        // A player's value is left to resolveEffective; a group simply does not have it.
                        val = holder.group
                                ? new FlagValue(set, Boolean.FALSE, true, "not set")
                                : new FlagValue(set, null, true, "default");
                    }
                    // Every flag gets an entry, so callers can look any flag up without a null
                    // check.
                    out.put(flag, val);
                }
                return out;
            } catch (IllegalArgumentException rethrow) {
                throw rethrow;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure.getMessage(), failure);
            }
        }

        /** The holder's own node with an empty context set, which is how the manager writes them. */
        private Boolean ownGlobalNode(Collection<?> nodes, String key) {
            if (nodes == null) {
                return null;
            }
            try {
                // Matches the key exactly and returns the value of the first matching node whose
                // contexts are empty; any reflection failure means no own node.
                Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node", false, loader);
                Method getKey = nodeClass.getMethod("getKey");
                Method getContexts = nodeClass.getMethod("getContexts");
                Method getValue = nodeClass.getMethod("getValue");
                for (Object node : nodes) {
                    if (!key.equals(getKey.invoke(node))) {
                        continue;
                    }
                    Object ctx = getContexts.invoke(node);
                    if (Boolean.TRUE.equals(ctx.getClass().getMethod("isEmpty").invoke(ctx))) {
                        // The value is TRUE for a granting node and FALSE for a negating one.
                        return (Boolean) getValue.invoke(node);
                    }
                }
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public void write(Holder holder, Flag flag, boolean give, CommandSender actor) {
            // Writes go through the /lp command, run as the console.
            String cmd = holder.group
                    ? "lp group " + holder.name.toLowerCase(Locale.ROOT) + (give
                    ? " permission set " + flag.node() + " true" : " permission unset " + flag.node())
                    : "lp user " + holder.uuid.toString() + (give
                    ? " permission set " + flag.node() + " true" : " permission unset " + flag.node());
            // Groups are addressed by lower-cased name, players by uuid, e.g. "lp user <uuid>
            // permission set allium.gamemode.creative.drop true"; removal unsets the node rather
            // than setting it false. A false return is thrown as IllegalStateException and
            // reported as failed.
            if (!server.dispatchCommand(server.getConsoleSender(), cmd)) {
                throw new IllegalStateException("LuckPerms command failed: " + cmd);
            }
        }
    }

    /** No permissions backend at all, the flags can only be viewed. */
    private static final class ReadOnlyBackend implements Backend {
        /**
         * Stateless, so one shared instance serves every call.
         */
        static final ReadOnlyBackend INSTANCE = new ReadOnlyBackend();

        @Override
        public String name() {
            return "none";
        }

        @Override
        public boolean canWrite() {
            return false;
        }

        @Override
        public boolean knowsSetNodes() {
            return false;
        }

        @Override
        public List<String> groups() {
            return Collections.emptyList();
        }

        @Override
        public String findGroup(String name) {
            return null;
        }

        @Override
        public Map<Flag, FlagValue> read(Holder holder) {
            if (holder.group) {
                // Without a backend there are no groups.
                throw new IllegalArgumentException("no group " + holder.name);
            }
            Map<Flag, FlagValue> out = new EnumMap<Flag, FlagValue>(Flag.class);
            for (Flag f : Flag.values()) {
                // Every player flag comes back undecided with source "default", so
                // resolveEffective fills it from live permissions or OP status.
                out.put(f, new FlagValue(null, null, false, "default"));
            }
            return out;
        }

        @Override
        public void write(Holder holder, Flag flag, boolean give, CommandSender actor) {
            throw new UnsupportedOperationException("no permissions plugin");
        }
    }

    // endregion

    // region GUI

    /** Runs the action on the next tick while the viewer is online, or right away if scheduling fails. */
    private void runNextTick(final Player viewer, final Runnable action) {
        try {
            plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    // Online status is checked when the task runs, since the viewer may have left
                    // during the tick.
                    if (viewer.isOnline()) {
                        action.run();
                    }
                }
            });
        } catch (Throwable ignored) {
            if (viewer.isOnline()) {
                action.run();
            }
        }
    }

    /**
     * Marker type: onClick, onDrag and disable recognise manager inventories by a top holder
     * implementing it.
     */
    private interface Menu extends InventoryHolder {
    }

    /**
     * A snapshot of one list page; shown is fixed when the page opens, so a click maps to the
     * entry drawn even if players joined or left since.
     */
    private static final class ListMenu implements Menu {
        final Filter filter;
        final int page;
        /** The entry behind each slot of the page. */
        final List<Entry> shown;
        /**
         * Assigned by openList right after createInventory.
         */
        Inventory inventory;

        ListMenu(Filter filter, int page, List<Entry> shown) {
            this.filter = filter;
            this.page = page;
            this.shown = shown;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static final class FlagMenu implements Menu {
        final Holder holder;
        /** Null when the menu was opened from the command and the back button closes it. */
        final Filter backFilter;
        final int backPage;
        /**
         * Replaced, together with backend, by each successful reload, and read by clicks to choose
         * the toggle direction.
         */
        Map<Flag, FlagValue> values;
        Backend backend;
        Inventory inventory;

        FlagMenu(Holder holder, Filter backFilter, int backPage) {
            this.holder = holder;
            this.backFilter = backFilter;
            this.backPage = backPage;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** A glass pane by modern name, falling back to the legacy stained pane with a data value. */
    private static ItemStack paneIcon(String modernName, short legacyData, String display, List<String> lore) {
        // matchMaterial returns null for an unknown name, so when the modern name is missing the
        // legacy stained pane with the data value is used, and plain glass if that is missing too.
        Material m = Material.matchMaterial(modernName);
        ItemStack stack;
        if (m != null) {
            stack = new ItemStack(m, 1);
        } else {
            Material legacy = Material.matchMaterial("STAINED_GLASS_PANE");
            stack = new ItemStack(legacy != null ? legacy : Material.GLASS, 1, legacyData);
        }
        applyMeta(stack, display, lore);
        return stack;
    }

    private static ItemStack namedIcon(String modernName, String legacyName, String display, List<String> lore) {
        // Modern name, then legacy name, then paper, so an icon is always built.
        Material m = Material.matchMaterial(modernName);
        if (m == null && legacyName != null) {
            m = Material.matchMaterial(legacyName);
        }
        if (m == null) {
            m = Material.PAPER;
        }
        ItemStack stack = new ItemStack(m, 1);
        applyMeta(stack, display, lore);
        return stack;
    }

    private static ItemStack playerHeadIcon(String ownerName, String display, List<String> lore) {
        // The head comes from LegacyCompat; name and lore are set here like any other icon.
        ItemStack head = LegacyCompat.createPlayerHead(ownerName, null);
        applyMeta(head, display, lore);
        return head;
    }

    private static void applyMeta(ItemStack stack, String display, List<String> lore) {
        // Items without meta keep their plain look.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(display);
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
    }

    // endregion

    private static String joinStrings(List<String> items, String sep) {
        // An empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

}
