/*
 * Maps the commands declared in the plugin description, and their aliases, to canonical lowercase
 * labels. It resolves the config's disabled-commands list against those labels and gates commands
 * by owning module through a fixed table. enable() must run first because it builds the indexes
 * that canonicalOf, the disabled-set resolution and the counts read. It then strips Allium-owned
 * entries from the server's command map, which is reached by reflection. reload() only re-resolves
 * the disabled set. helpEntries reads the live command map, or the plugin description when the map
 * is unavailable, and drops disabled and invisible commands. It returns the rows sorted by path.
 */
package codes.castled.allium.legacy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks Allium's declared commands and their aliases, applies the {@code disabled-commands}
 * policy and module gating, and builds the /help listing.
 *
 * <p>On enable, each disabled command's Allium-owned command map entries (plain labels, aliases
 * and their {@code allium:} fallbacks) are removed; on reload only the disabled set is refreshed.
 */
final class LegacyCommandManager {
    /**
     * Supplies the description, server, logger and name; the name is compared case-insensitively
     * to decide which command map entries belong to this plugin.
     */
    private final JavaPlugin plugin;
    /**
     * Read on every call rather than cached, so module switches in the config show up in
     * isModuleDisabled at once, while disabled-commands only changes on enable or reload.
     */
    private final LegacyConfigManager config;

    /**
     * One row in /help: the command path, the plugin that owns the binding, and its
     * description, usage and permission.
     */
    static final class HelpEntry {
        /**
         * Lowercase label that is also the dedup key in helpEntries.
         */
        final String path;
        final String owner;
        final String description;
        final String usage;
        final String permission;

        /**
         * Turns null fields into empty strings so /help rendering needs no null checks; a null or
         * empty usage becomes "/" plus the path, e.g. path "spawn" gives "/spawn".
         */
        HelpEntry(String path, String owner, String description, String usage, String permission) {
            this.path = path;
            this.owner = owner == null ? "" : owner;
            this.description = description == null ? "" : description;
            this.usage = usage == null || usage.isEmpty() ? "/" + path : usage;
            this.permission = permission == null ? "" : permission;
        }
    }

    /** alias (and canonical top-level) label -> canonical label; built from the declared commands. */
    private final Map<String, String> aliasToCanonical = new HashMap<String, String>();
    /** canonical command -> every label (canonical + aliases) that maps to it; used to flip them together. */
    private final Map<String, Set<String>> familyLabels = new LinkedHashMap<String, Set<String>>();
    /** canonical command -> owning module. */
    private final Map<String, String> commandModules = buildCommandModules();
    /**
     * Canonical labels currently disabled. Replaced as a whole (never mutated in place) by
     * {@link #applyDisabledPolicy}; the published set is immutable.
     */
    private volatile Set<String> disabledFamilies = Collections.emptySet();
    /**
     * The /hide module, installed after construction. When wired and active it decides /help
     * visibility of commands.
     */
    private volatile LegacyHideModule hideModule;

    /**
     * Nothing is indexed here, so until enable() runs the counts are zero and canonicalOf returns
     * cleaned labels unmapped.
     */
    LegacyCommandManager(JavaPlugin plugin, LegacyConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Wires the /hide module in; an unwired instance falls back to permission-only visibility. */
    void setHideModule(LegacyHideModule hideModule) {
        // The field is volatile so a later install is seen by threads building /help; helpEntries
        // copies it into a local before checking and calling it.
        this.hideModule = hideModule;
    }

    /** Boot: index the declared commands, then apply the disabled policy with command map removal on. */
    void enable() {
        // Indexing must come first: applyDisabledPolicy resolves each token through canonicalOf
        // and checks it against familyLabels, so with empty indexes aliases would not resolve and
        // no unknown-entry warning would be given.
        indexDeclaredCommands();
        applyDisabledPolicy(true);
    }

    /** Re-applies the disabled policy without touching the command map. */
    void reload() {
        // The indexes from enable() are reused, and the command map is left as it is. A command
        // disabled only by a reload stays registered and is only hidden by the isDisabled checks,
        // and entries removed at boot are not put back.
        applyDisabledPolicy(false);
    }

    // --- registry view --------------------------------------------------------------------

    int declaredCommandCount() {
        // Counts canonical commands only; aliases are not counted.
        return familyLabels.size();
    }

    /**
     * A command is active when it is neither disabled nor in a switched-off module, e.g. 10
     * declared, 2 disabled and 3 in an off module with one overlap leaves 10 - 4 = 6.
     */
    int activeCommandCount() {
        int count = 0;
        for (String canonical : familyLabels.keySet()) {
            if (!isDisabled(canonical) && !isModuleDisabled(canonical)) {
                count++;
            }
        }
        return count;
    }

    /** Canonical top-level for any label (top-level or alias); the cleaned label itself when unknown. */
    String canonicalOf(String rawLabel) {
        // Null maps to the empty string instead of throwing, so raw labels can be passed straight
        // in.
        if (rawLabel == null) {
            return "";
        }
        // Trims and lowercases, then strips one leading slash and then one allium: prefix, in that
        // order; " /Allium:Bal " becomes "bal", which then resolves to its canonical label if
        // "bal" is a declared alias.
        String clean = rawLabel.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (clean.startsWith("allium:")) {
            clean = clean.substring("allium:".length());
        }
        // Unknown labels come back cleaned rather than null, so labels of other plugins can be
        // passed without special cases.
        String mapped = aliasToCanonical.get(clean);
        return mapped != null ? mapped : clean;
    }

    boolean isDisabled(String rawLabel) {
        // Reads the published set once; the set is swapped whole, so the result reflects either
        // the old or the new policy.
        String canonical = canonicalOf(rawLabel);
        return disabledFamilies.contains(canonical);
    }

    /** Whether the command's owning module is switched off in the config. */
    boolean isModuleDisabled(String rawLabel) {
        String canonical = canonicalOf(rawLabel);
        // The lookup is keyed by canonical label, so aliases inherit their command's module;
        // labels absent from the table have no module and are never module-disabled.
        String module = commandModules.get(canonical);
        return module != null && !config.isModuleEnabled(module);
    }

    /** The owning module for a label (top-level or alias), or null for commands outside the managed set. */
    String moduleOf(String rawLabel) {
        // The table is fixed in code, so a label can have a module even when the plugin
        // description does not declare it.
        return commandModules.get(canonicalOf(rawLabel));
    }

    /**
     * The command listing for /help, built from the server's command map with each command's
     * real owner and description. Disabled Allium commands and commands the sender may not see
     * are filtered out. Sorted by path.
     */
    List<HelpEntry> helpEntries(CommandSender sender) {
        // May be null when reflection fails, which sends the method to the description-based
        // fallback below.
        Map<String, Command> known = inspectKnownCommands(plugin.getServer());
        // Keyed by lowercase label, so two map keys that differ only in case collapse to one row,
        // and the later one wins.
        Map<String, HelpEntry> dedup = new LinkedHashMap<String, HelpEntry>();
        if (known != null && !known.isEmpty()) {
            for (Map.Entry<String, Command> e : known.entrySet()) {
                String label = e.getKey();
                Command cmd = e.getValue();
                if (label == null || cmd == null || label.indexOf(':') >= 0) {
                    continue; // skip "namespace:label" duplicates; the plain label carries it
                }
                String lower = label.toLowerCase(Locale.ROOT);
                // only list a command under its own name, not under its aliases
                if (!lower.equals(cmd.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // The policy filter applies only to entries owned by this plugin; if "spawn" is
                // disabled here but another plugin owns the "spawn" entry, that command is still
                // listed.
                if (isOwnedByAllium(cmd) && (isDisabled(lower) || isModuleDisabled(lower))) {
                    continue;
                }
                // with the /hide module active it decides visibility; otherwise the command's permission does
                LegacyHideModule hide = hideModule;
                // The module is copied into a local once, so a concurrent setHideModule cannot
                // change it between the active check and the visibility call.
                boolean visible = hide != null && hide.isActive()
                        ? hide.isVisibleInHelp(sender, lower, cmd)
                        : cmd.testPermissionSilent(sender);
                if (!visible) {
                    continue;
                }
                // The plugin's name, or "Minecraft" for commands that carry no plugin.
                String owner = resolveOwner(cmd);
                String description = cmd.getDescription() != null ? cmd.getDescription() : "";
                // The usage placeholder is replaced with the lowercase label, e.g. "/<command>
                // <player>" for label "tpa" becomes "/tpa <player>".
                String usage = cmd.getUsage() != null && !cmd.getUsage().isEmpty()
                        ? cmd.getUsage().replace("<command>", lower)
                        : "/" + lower;
                String perm = cmd.getPermission() != null ? cmd.getPermission() : "";
                dedup.put(lower, new HelpEntry(lower, owner, description, usage, perm));
            }
        } else {
            // Fallback when the command map can't be inspected or is empty:
            // build the listing from the plugin.yml declarations.
            PluginDescriptionFile descFile = plugin.getDescription();
            // Only this plugin's own declarations are available here, so the fallback listing
            // never shows other plugins' commands.
            Map<String, Map<String, Object>> declared = descFile != null ? descFile.getCommands() : null;
            if (declared != null) {
                for (Map.Entry<String, Map<String, Object>> e : declared.entrySet()) {
                    String lower = e.getKey().toLowerCase(Locale.ROOT);
                    // Disabled and module-gated commands are dropped before any visibility check.
                    if (isDisabled(lower) || isModuleDisabled(lower)) {
                        continue;
                    }
                    Map<String, Object> meta = e.getValue();
                    // String.valueOf tolerates non-string YAML values for the permission.
                    String perm = meta != null && meta.get("permission") != null
                            ? String.valueOf(meta.get("permission")) : "";
                    // an active /hide module must allow the row, and the declared permission must be held
                    LegacyHideModule hide = hideModule;
                    // Unlike the main path, both tests must pass here, and the hide module gets a
                    // null command because no Command object exists in this path.
                    boolean visible = (hide == null || !hide.isActive() || hide.isVisibleInHelp(sender, lower, null))
                            && (perm.isEmpty() || sender.hasPermission(perm));
                    if (!visible) {
                        continue;
                    }
                    String description = meta != null && meta.get("description") != null
                            ? String.valueOf(meta.get("description")) : "";
                    String usage = meta != null && meta.get("usage") != null
                            ? String.valueOf(meta.get("usage")).replace("<command>", lower) : "/" + lower;
                    // Every fallback row is attributed to this plugin.
                    dedup.put(lower, new HelpEntry(lower, plugin.getName(), description, usage, perm));
                }
            }
        }
        List<HelpEntry> out = new ArrayList<HelpEntry>(dedup.values());
        Collections.sort(out, new Comparator<HelpEntry>() {
            @Override
            public int compare(HelpEntry a, HelpEntry b) {
                // Sorted case-insensitively by path; the insertion order of the dedup map is not
                // kept.
                return a.path.compareToIgnoreCase(b.path);
            }
        });
        return out;
    }

    // --- internals ------------------------------------------------------------------------

    /** Loads the declared top-level + alias labels into the indexes. */
    private void indexDeclaredCommands() {
        // Cleared first so a repeated enable() rebuilds the indexes from scratch instead of
        // merging.
        aliasToCanonical.clear();
        familyLabels.clear();
        PluginDescriptionFile desc = plugin.getDescription();
        Map<String, Map<String, Object>> declared = desc != null ? desc.getCommands() : null;
        if (declared == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            // The canonical label maps to itself, so canonicalOf resolves top-level labels and
            // aliases through the same lookup.
            String canonical = entry.getKey().toLowerCase(Locale.ROOT);
            Set<String> labels = new HashSet<String>();
            labels.add(canonical);
            aliasToCanonical.put(canonical, canonical);

            Map<String, Object> attrs = entry.getValue();
            if (attrs != null) {
                Object aliases = attrs.get("aliases");
                // Aliases may be a YAML list or a single string; any other type is ignored, and
                // that command then has only its own label.
                if (aliases instanceof List) {
                    for (Object a : (List<?>) aliases) {
                        if (a == null) {
                            continue;
                        }
                        // String.valueOf lets numeric list items count as aliases; blank items are
                        // skipped.
                        String al = String.valueOf(a).trim().toLowerCase(Locale.ROOT);
                        if (!al.isEmpty()) {
                            labels.add(al);
                            // When two commands declare the same alias, the command iterated later
                            // wins the mapping, but the alias stays in both family label sets, so
                            // both families can yield it from the command map.
                            aliasToCanonical.put(al, canonical);
                        }
                    }
                } else if (aliases instanceof String) {
                    String al = ((String) aliases).trim().toLowerCase(Locale.ROOT);
                    if (!al.isEmpty()) {
                        labels.add(al);
                        aliasToCanonical.put(al, canonical);
                    }
                }
            }
            familyLabels.put(canonical, labels);
        }
    }

    /**
     * Resolves {@code disabled-commands} to canonical labels and publishes them as the disabled
     * set. When {@code yieldStubs} is set, also removes the Allium-owned command map entries for
     * every label of each disabled command, plain and {@code allium:}-prefixed.
     *
     * @param yieldStubs when true (boot), remove the disabled commands' entries from the command map.
     */
    private void applyDisabledPolicy(boolean yieldStubs) {
        // Entries may be canonical labels, aliases, or slash or allium:-prefixed forms;
        // canonicalOf folds them together, e.g. "/Bal" resolves to "balance" if "bal" is its
        // declared alias.
        Set<String> rawDisabled = config.disabledCommands();
        Set<String> resolved = new HashSet<String>();
        for (String token : rawDisabled) {
            String canonical = canonicalOf(token);
            // Warn about unknown entries; the check is skipped when no commands are declared.
            if (!familyLabels.isEmpty() && !familyLabels.containsKey(canonical)) {
                // Logged and dropped, so a typo never disables anything.
                plugin.getLogger().warning("Unknown command entry in disabled-commands: '" + token
                        + "' (ignored).");
                continue;
            }
            resolved.add(canonical);
        }
        // The set is built in full before the single volatile write, so readers never see a
        // half-filled set.
        disabledFamilies = Collections.unmodifiableSet(resolved);

        // With nothing disabled the command map is not touched at all.
        if (yieldStubs && !resolved.isEmpty()) {
            Map<String, Command> known = inspectKnownCommands(plugin.getServer());
            // If the map cannot be reached, the disabled commands stay registered and are only
            // filtered through isDisabled.
            if (known != null) {
                for (String canonical : resolved) {
                    Set<String> labels = familyLabels.get(canonical);
                    // Labels are missing only when no commands are declared, because unknown
                    // canonicals were skipped above; then only the canonical label itself is
                    // yielded.
                    if (labels == null) {
                        labels = Collections.singleton(canonical);
                    }
                    for (String label : labels) {
                        // Each label is tried bare and with the allium: prefix, e.g. family
                        // {balance, bal} tries balance, allium:balance, bal and allium:bal, and
                        // only entries this plugin owns are removed.
                        yieldLabel(known, label);
                        yieldLabel(known, "allium:" + label);
                    }
                }
            }
        }
    }

    /**
     * Drops a command map entry only when we own it. Never evicts another plugin's or
     * the server's own binding for a label that merely shares a name with one of ours.
     */
    private void yieldLabel(Map<String, Command> known, String key) {
        Command existing = known.get(key);
        // Entries are removed by key from the map returned by inspectKnownCommands; a missing key
        // or a foreign owner leaves the map unchanged.
        if (existing != null && isOwnedByAllium(existing)) {
            known.remove(key);
        }
    }

    private boolean isOwnedByAllium(Command cmd) {
        // Ownership is decided by plugin name, compared without case.
        if (cmd instanceof PluginIdentifiableCommand) {
            return ((PluginIdentifiableCommand) cmd).getPlugin().getName().equalsIgnoreCase(plugin.getName());
        }
        if (cmd instanceof PluginCommand) {
            return ((PluginCommand) cmd).getPlugin().getName().equalsIgnoreCase(plugin.getName());
        }
        // Commands with no plugin attached, such as the server's built-ins, are never counted as
        // this plugin's.
        return false;
    }

    private String resolveOwner(Command cmd) {
        if (cmd instanceof PluginIdentifiableCommand) {
            return ((PluginIdentifiableCommand) cmd).getPlugin().getName();
        }
        if (cmd instanceof PluginCommand) {
            return ((PluginCommand) cmd).getPlugin().getName();
        }
        // Commands with no plugin attached are shown under this owner name.
        return "Minecraft";
    }

    /**
     * Returns the server's known-commands map, reached by reflection, or null if it can't be
     * inspected. Any failure, including linkage errors, degrades silently to null.
     */
    static Map<String, Command> inspectKnownCommands(Server server) {
        if (server == null) {
            return null;
        }
        try {
            // Tries a public getCommandMap() first, and if the method is absent reads a field
            // named commandMap from the server's class hierarchy.
            CommandMap map = null;
            try {
                Method getCommandMap = server.getClass().getMethod("getCommandMap");
                Object res = getCommandMap.invoke(server);
                if (res instanceof CommandMap) {
                    map = (CommandMap) res;
                }
            } catch (NoSuchMethodException ignored) {
                Field f = findField(server.getClass(), "commandMap");
                if (f != null) {
                    f.setAccessible(true);
                    Object res = f.get(server);
                    if (res instanceof CommandMap) {
                        map = (CommandMap) res;
                    }
                }
            }
            if (map == null) {
                return null;
            }
            try {
                // The same two steps apply to the known commands: the getKnownCommands() method
                // first, then a knownCommands field.
                Method getKnown = map.getClass().getMethod("getKnownCommands");
                Object res = getKnown.invoke(map);
                if (res instanceof Map) {
                    return (Map<String, Command>) res;
                }
            } catch (NoSuchMethodException ignored) {
                // fall through to the field
            }
            Field knownField = findField(map.getClass(), "knownCommands");
            if (knownField == null && map instanceof SimpleCommandMap) {
                knownField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            }
            if (knownField == null) {
                return null;
            }
            knownField.setAccessible(true);
            Object val = knownField.get(map);
            return val instanceof Map ? (Map<String, Command>) val : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object, and returns
     * the first declared field with that name, private ones included, or null.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cur = type;
        while (cur != null && cur != Object.class) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /** Canonical command -> owning module. */
    private static Map<String, String> buildCommandModules() {
        // Keys are canonical lowercase labels; commands not listed belong to no module and are
        // never gated by module switches.
        Map<String, String> m = new HashMap<String, String>();
        for (String c : new String[] { "balance", "pay", "paytoggle", "payconfirmtoggle", "eco", "baltop", "cheque", "tax" }) {
            m.put(c, "economy");
        }
        for (String c : new String[] { "worth", "setworth", "sell" }) { m.put(c, "worth"); }
        for (String c : new String[] { "kit", "kits", "createkit", "delkit", "showkit", "kitreset" }) { m.put(c, "kits"); }
        for (String c : new String[] { "msg", "reply", "rtoggle", "msgtoggle", "ignore", "unignore" }) { m.put(c, "messaging"); }
        m.put("messagesounds", "preferences");
        m.put("toggle", "preferences");
        m.put("toggles", "preferences");
        m.put("mail", "mail");
        for (String c : new String[] { "vanish", "mute", "unmute", "mutes", "kick", "kickall", "ban", "tempban", "unban",
                "banlist", "ipban", "tempbanip", "unbanip", "freeze", "setjail", "deljail", "jails", "jail", "unjail",
                "togglejail", "jailedplayers", "warn", "notes", "unnote", "invsee", "helpop", "report", "escalate",
                "socialspy", "commandspy", "spy", "spectate" }) { m.put(c, "moderation"); }
        for (String c : new String[] { "list", "seen", "whois", "near", "playtime", "afk" }) { m.put(c, "info"); }
        for (String c : new String[] { "sethome", "home", "delhome", "renamehome", "homes", "bed" }) { m.put(c, "homes"); }
        for (String c : new String[] { "setwarp", "warp", "delwarp", "warps", "warpinfo" }) { m.put(c, "warps"); }
        for (String c : new String[] { "setspawn", "spawn" }) { m.put(c, "spawn"); }
        for (String c : new String[] { "rtp", "settpr" }) { m.put(c, "rtp"); }
        for (String c : new String[] { "tpa", "tpahere", "tpaccept", "tpdeny", "tpacancel", "tpaall", "tptoggle", "tpauto",
                "tp", "tphere", "tpo", "tpohere", "tpall", "tppos", "tpoffline", "back", "top", "bottom", "jump",
                "there", "world", "tppet", "tpent" }) { m.put(c, "teleport"); }
        for (String c : new String[] { "fireball", "antioch", "nuke", "explode", "kittycannon", "beezooka" }) {
            m.put(c, "explosions");
        }
        m.put("altexempt", "alts");
        for (String c : new String[] { "powertool", "voucher", "unrestrain" }) { m.put(c, "powertools"); }
        m.put("creativemanager", "creative");
        for (String c : new String[] { "nick", "editnick", "realname", "action", "channel", "clearchat", "delmsg" }) {
            m.put(c, "chat");
        }
        return m;
    }
}
