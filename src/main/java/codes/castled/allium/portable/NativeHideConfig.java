/*
 * Reads hide.yml into an immutable snapshot of hide settings, permission groups and per-command
 * permission overrides, and produces edited copies of the file's lines for group, rule, override
 * and enable changes. Loading goes from load or read through NativeYaml parsing, strict validation
 * of every boolean, list and size limit, and then into a HidePolicyEngine built from the group
 * definitions. Each static editor parses the given lines again, changes a plain map, and hands the
 * result to NativeYaml to replace one top-level block. Permission overrides skip NativeYaml
 * entirely and are parsed and written line by line, so they only accept block-list form.
 */
package codes.castled.allium.portable;

import codes.castled.allium.hide.HidePolicyEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Native bounded reader for hide.yml settings and group edits. */
public final class NativeHideConfig {
    public static final String FILE = "hide.yml";

    /**
     * Settings keys that must hold a recognised boolean when present; setEnabled also uses this
     * list to turn textual values back into real booleans before rewriting the settings block.
     */
    private static final List<String> FLAGS = Arrays.asList("enabled",
            "use-allium-permission-resolver", "block-namespaced-commands-for-ops",
            "hide-namespaced-commands-for-ops", "remove-unsafe-commands", "filter-command-suggestions",
            "cancel-bare-slash-request", "cancel-unknown-suggestion-responses");
    /**
     * Accepted spellings, matched after trimming and lower-casing, so "Yes" and " ON " both count
     * as true.
     */
    private static final Set<String> TRUE = new LinkedHashSet<String>(Arrays.asList("true", "yes", "on"));
    private static final Set<String> FALSE = new LinkedHashSet<String>(Arrays.asList("false", "no", "off"));

    public final boolean enabled;
    public final boolean useResolver;
    public final boolean blockNamespacedForBypass;
    public final boolean hideNamespacedForBypass;
    public final boolean removeUnsafe;
    /**
     * Sets and lists filled by read are unmodifiable, deduplicated and kept in file order; rules
     * are stored after HidePolicyEngine.normalize.
     */
    public final Set<String> unsafe;
    public final boolean filterSuggestions;
    public final Set<String> namespacedAllow;
    public final List<String> suggestionPrefixes;
    public final HidePolicyEngine policy;
    /**
     * Maps a lower-cased command label to a permission node, unmodifiable and kept in file order.
     */
    public final Map<String, String> overrides;

    private NativeHideConfig(boolean enabled, boolean useResolver, boolean blockNamespacedForBypass,
            boolean hideNamespacedForBypass, boolean removeUnsafe, Set<String> unsafe,
            boolean filterSuggestions, Set<String> namespacedAllow, List<String> suggestionPrefixes,
            HidePolicyEngine policy, Map<String, String> overrides) {
        this.enabled = enabled;
        this.useResolver = useResolver;
        this.blockNamespacedForBypass = blockNamespacedForBypass;
        this.hideNamespacedForBypass = hideNamespacedForBypass;
        this.removeUnsafe = removeUnsafe;
        this.unsafe = unsafe;
        this.filterSuggestions = filterSuggestions;
        this.namespacedAllow = namespacedAllow;
        this.suggestionPrefixes = suggestionPrefixes;
        this.policy = policy;
        this.overrides = overrides;
    }

    /**
     * Used when no hide.yml exists: hiding is off, there are no groups, rules or overrides, and
     * the other flags keep the same defaults read applies to missing keys.
     */
    public static NativeHideConfig disabled() {
        return new NativeHideConfig(false, true, false, false, true, Collections.<String>emptySet(),
                true, Collections.<String>emptySet(), Collections.<String>emptyList(),
                new HidePolicyEngine(Collections.<HidePolicyEngine.Definition>emptyList()),
                Collections.<String, String>emptyMap());
    }

    /**
     * Enabled configuration whose only group is an empty whitelisting "default" group.
     */
    public static NativeHideConfig failClosed() {
        // One shared empty list fills both the rule lists and the inheritance lists of the single
        // group.
        List<String> none = Collections.emptyList();
        HidePolicyEngine policy = new HidePolicyEngine(Collections.singletonList(
                new HidePolicyEngine.Definition("default", true, none, none, none, none)));
        return new NativeHideConfig(true, true, false, false, true, Collections.<String>emptySet(), true,
                Collections.<String>emptySet(), Collections.<String>emptyList(), policy,
                Collections.<String, String>emptyMap());
    }

    public static NativeHideConfig load(Path file) throws IOException {
        // A missing path or a directory is not an error; it yields the disabled configuration.
        if (!Files.isRegularFile(file)) {
            return disabled();
        }
        // The size is checked before reading, so any file over 1048576 bytes is rejected without
        // being loaded.
        if (Files.size(file) > 1024 * 1024) {
            throw new IOException("hide.yml exceeds 1 MiB");
        }
        return read(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static NativeHideConfig read(List<String> lines) {
        NativeYaml yaml = NativeYaml.parse(lines);
        NativeYaml.Section root = yaml.root();
        // A key that is present but is a scalar or list rather than a nested section is rejected.
        // Silently treating it as absent would drop every group or setting.
        for (String section : Arrays.asList("settings", "groups")) {
            if (root.contains(section) && root.section(section) == null) {
                throw new IllegalArgumentException("hide " + section + " must be a section");
            }
        }
        NativeYaml.Section settings = root.section("settings");
        if (settings == null) {
            // With no settings block, an empty section is substituted, so every flag below takes
            // its fallback.
            settings = NativeYaml.parse(Collections.<String>emptyList()).root();
        }
        for (String flag : FLAGS) {
            // Validation runs before any value is read. "enabled: maybe" throws here, whereas
            // flag() on its own would quietly use the fallback.
            if (settings.contains(flag) && bool(settings.getString(flag, null)) == null) {
                throw new IllegalArgumentException("hide flag must be boolean: " + flag);
            }
        }
        // Only the length of the hint is checked; anything over 4096 characters rejects the whole
        // file.
        String hint = settings.getString("unknown-command-completion-help-message", "");
        if (hint.length() > 4096) {
            throw new IllegalArgumentException("invalid command hint");
        }

        List<HidePolicyEngine.Definition> definitions = new ArrayList<HidePolicyEngine.Definition>();
        NativeYaml.Section groups = root.section("groups");
        if (groups != null) {
            for (String name : groups.keys()) {
                NativeYaml.Section group = groups.section(name);
                if (group == null) {
                    throw new IllegalArgumentException("hide group must be a section");
                }
                // A missing whitelist key makes the group a whitelist, because flag() falls back
                // to true below.
                if (group.contains("whitelist") && bool(group.getString("whitelist", null)) == null) {
                    throw new IllegalArgumentException("hide whitelist must be boolean");
                }
                // The optional inherits subsection provides parent group lists for commands and
                // tabcompletes separately; when it is absent, both parent lists are empty.
                NativeYaml.Section inherits = group.section("inherits");
                definitions.add(new HidePolicyEngine.Definition(name, flag(group, "whitelist", true),
                        strings(group, "commands"), strings(group, "tabcompletes"),
                        inherits == null ? Collections.<String>emptyList() : strings(inherits, "commands"),
                        inherits == null ? Collections.<String>emptyList() : strings(inherits, "tabcompletes")));
            }
        }
        return new NativeHideConfig(
                flag(settings, "enabled", false),
                flag(settings, "use-allium-permission-resolver", true),
                flag(settings, "block-namespaced-commands-for-ops", false),
                flag(settings, "hide-namespaced-commands-for-ops", false),
                flag(settings, "remove-unsafe-commands", true),
                normalized(settings, "unsafe-commands-list"),
                flag(settings, "filter-command-suggestions", true),
                normalized(settings, "allow-namespaced-suggestions"),
                Collections.unmodifiableList(new ArrayList<String>(normalized(settings,
                        "command-suggestion-filters"))),
                new HidePolicyEngine(definitions),
                readOverrides(lines));
    }

    public boolean namespacedVisible(String label, boolean bypass) {
        // Only the root label is tested. A root without a colon is never treated as namespaced, so
        // it is always visible here.
        String root = HidePolicyEngine.rootOfPath(label);
        if (!root.contains(":")) {
            return true;
        }
        if (bypass) {
            // Bypass holders see namespaced roots unless either ops option hides or blocks them.
            return !hideNamespacedForBypass && !blockNamespacedForBypass;
        }
        // Rules match in one of two ways. An exact rule matches ignoring case. A rule ending ":*"
        // matches by prefix and is case-sensitive: "worldedit:*" becomes the prefix "worldedit:",
        // so the root "worldedit:wand" is allowed. An empty allow list hides every namespaced root
        // from non-bypass callers.
        for (String rule : namespacedAllow) {
            if (rule.equalsIgnoreCase(root)) {
                return true;
            }
            if (rule.endsWith(":*") && root.startsWith(rule.substring(0, rule.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    public List<String> groupNames() {
        // Returns a fresh copy, so callers may modify it without affecting the policy.
        return new ArrayList<String>(policy.groupNames());
    }

    public static List<String> setEnabled(List<String> lines, boolean enabled) {
        NativeYaml.Section settings = NativeYaml.parse(lines).root().section("settings");
        // Other keys already in settings are kept; only enabled is set, and recognised textual
        // flags are turned into Boolean values.
        Map<String, Object> map = settings == null ? new LinkedHashMap<String, Object>() : settings.toMap();
        map.put("enabled", enabled);
        return NativeYaml.replaceTopLevel(lines, "settings", booleans(map, FLAGS));
    }

    public static List<String> createGroup(List<String> lines, String name, boolean whitelist) {
        // Names are lower-cased and limited to 1 to 64 characters from [a-z0-9_-]. The duplicate
        // check below still ignores case, because groups written by hand may use upper case.
        String key = groupName(name);
        Map<String, Object> groups = groups(lines);
        for (String existing : groups.keySet()) {
            if (existing.equalsIgnoreCase(key)) {
                throw new IllegalArgumentException("group exists");
            }
        }
        Map<String, Object> group = new LinkedHashMap<String, Object>();
        group.put("whitelist", whitelist);
        group.put("commands", new ArrayList<Object>());
        // A new group starts with no commands and a single "^" tab-complete rule; whitelist is the
        // caller's choice.
        group.put("tabcompletes", new ArrayList<Object>(Collections.singletonList("^")));
        groups.put(key, group);
        return writeGroups(lines, groups);
    }

    @SuppressWarnings("unchecked")
    public static List<String> setWhitelist(List<String> lines, String name, boolean whitelist) {
        Map<String, Object> groups = groups(lines);
        // group() throws for an invalid or unknown name, so nothing is written in that case.
        group(groups, name).put("whitelist", whitelist);
        return writeGroups(lines, groups);
    }

    @SuppressWarnings("unchecked")
    public static List<String> setInherits(List<String> lines, String name, String scope,
            List<String> parents) {
        // Only the two rule scopes may inherit; any other scope is rejected before the file is
        // parsed.
        if (!"commands".equals(scope) && !"tabcompletes".equals(scope)) {
            throw new IllegalArgumentException("scope");
        }
        Map<String, Object> groups = groups(lines);
        Map<String, Object> group = group(groups, name);
        Object current = group.get("inherits");
        // An existing inherits map is changed in place so the other scope's parents survive;
        // anything that is not a map is replaced. The parents list is copied, so later changes by
        // the caller do not reach the output.
        Map<String, Object> inherits = current instanceof Map
                ? (Map<String, Object>) current : new LinkedHashMap<String, Object>();
        inherits.put(scope, new ArrayList<Object>(parents));
        group.put("inherits", inherits);
        return writeGroups(lines, groups);
    }

    @SuppressWarnings("unchecked")
    public static List<String> changeRules(List<String> lines, String name, Collection<String> scopes,
            List<String> rules, boolean add) {
        Map<String, Object> groups = groups(lines);
        Map<String, Object> group = group(groups, name);
        List<String> written = new ArrayList<String>();
        // A rule starting with "/" is stored with an extra leading "/", so "/tp" is written as
        // "//tp".
        for (String rule : rules) {
            written.add(rule.startsWith("/") ? "/" + rule : rule);
        }
        for (String scope : scopes) {
            Object current = group.get(scope);
            // A LinkedHashSet keeps the existing order and drops duplicates, both those already in
            // the file and those added. A scope that is missing or not a list starts empty.
            LinkedHashSet<String> values = new LinkedHashSet<String>();
            if (current instanceof List) {
                for (Object value : (List<Object>) current) {
                    values.add(String.valueOf(value));
                }
            }
            if (add) {
                values.addAll(written);
            } else {
                // Removal tries both the stored form and the caller's original text. "/tp"
                // therefore removes both "//tp" and "/tp" entries.
                values.removeAll(written);
                values.removeAll(rules);
            }
            group.put(scope, new ArrayList<Object>(values));
        }
        return writeGroups(lines, groups);
    }

    public static List<String> setOverride(List<String> lines, String command, String permission) {
        String label = overrideLabel(command);
        // The permission uses the same pattern that put() enforces on read, so a value accepted
        // here can be read back.
        if (!permission.matches("[A-Za-z0-9_.*:-]{1,256}")) {
            throw new IllegalArgumentException("invalid permission");
        }
        Map<String, String> overrides = new LinkedHashMap<String, String>(readOverrides(lines));
        // Removing the label first moves a replaced entry to the end of the insertion-ordered map
        // instead of leaving it in its old position.
        overrides.remove(label);
        overrides.put(label, permission);
        return writeOverrides(lines, overrides);
    }

    public static List<String> removeOverride(List<String> lines, String command) {
        Map<String, String> overrides = new LinkedHashMap<String, String>(readOverrides(lines));
        overrides.remove(overrideLabel(command));
        return writeOverrides(lines, overrides);
    }

    private static String overrideLabel(String command) {
        String label = HidePolicyEngine.root(command);
        // Labels must stay within 1 to 128 characters from [a-z0-9_/:?.-]. This is the same rule
        // readOverrides applies, which keeps stored labels loadable.
        if (!label.matches("[a-z0-9_/:?.-]{1,128}")) {
            throw new IllegalArgumentException("invalid command");
        }
        return label;
    }

    private static String groupName(String name) {
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (!key.matches("[a-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("group name");
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> groups(List<String> lines) {
        NativeYaml.Section groups = NativeYaml.parse(lines).root().section("groups");
        return groups == null ? new LinkedHashMap<String, Object>() : groups.toMap();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> group(Map<String, Object> groups, String name) {
        String wanted = groupName(name);
        for (Map.Entry<String, Object> entry : groups.entrySet()) {
            // Matching ignores case and skips entries that are not maps. A group whose value is a
            // scalar counts as unknown.
            if (entry.getKey().equalsIgnoreCase(wanted) && entry.getValue() instanceof Map) {
                return (Map<String, Object>) entry.getValue();
            }
        }
        throw new IllegalArgumentException("unknown group");
    }

    @SuppressWarnings("unchecked")
    private static List<String> writeGroups(List<String> lines, Map<String, Object> groups) {
        // Textual whitelist values such as "yes" are turned into Boolean before writing, so every
        // rewritten group holds a real boolean.
        for (Object group : groups.values()) {
            if (group instanceof Map) {
                booleans((Map<String, Object>) group, Collections.singletonList("whitelist"));
            }
        }
        return NativeYaml.replaceTopLevel(lines, "groups", groups);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> booleans(Map<String, Object> map, List<String> keys) {
        for (String key : keys) {
            Object value = map.get(key);
            // Only strings that bool() recognises are converted. Other values, including
            // unrecognised text, are left as they are.
            if (value instanceof String && bool((String) value) != null) {
                map.put(key, bool((String) value));
            }
        }
        return map;
    }

    private static List<String> writeOverrides(List<String> lines, Map<String, String> overrides) {
        List<String> section = new ArrayList<String>();
        // An empty map is written as an explicit "[]" so the key stays in the file. This inline
        // form is the only one readOverrides accepts.
        if (overrides.isEmpty()) {
            section.add("permission-overrides: []");
        } else {
            section.add("permission-overrides:");
            for (Map.Entry<String, String> entry : overrides.entrySet()) {
                // Every entry is written as a two-line block item with quoted values, which is the
                // shape readOverrides parses.
                section.add("- command: " + NativeYaml.quote(entry.getKey()));
                section.add("  permission: " + NativeYaml.quote(entry.getValue()));
            }
        }
        return NativeYaml.replaceTopLevelLines(lines, "permission-overrides", section);
    }

    static Map<String, String> readOverrides(List<String> lines) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        boolean inside = false;
        String command = null;
        String permission = null;
        for (String raw : lines) {
            String trimmed = raw.trim();
            // Column zero decides what is top level. A line starting with "-" counts as nested, so
            // list items written at column zero still belong to the block.
            boolean topLevel = !raw.isEmpty() && !Character.isWhitespace(raw.charAt(0))
                    && raw.charAt(0) != '#' && raw.charAt(0) != '-';
            if (!topLevel) {
                // Until the permission-overrides key has been seen, nested lines belong to other
                // blocks and are skipped.
                if (!inside || trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // A dash starts a new item, so the previous item's command and permission are
                // stored before both are reset.
                if (trimmed.startsWith("-")) {
                    put(out, command, permission);
                    command = null;
                    permission = null;
                    trimmed = trimmed.substring(1).trim();
                    // Flow-style items such as "- {command: spawn, permission: a.b}" are split on
                    // commas. A value that itself contains a comma would be split as well.
                    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                        for (String pair : trimmed.substring(1, trimmed.length() - 1).split(",")) {
                            int colon = pair.indexOf(':');
                            if (colon > 0) {
                                String key = pair.substring(0, colon).trim();
                                String value = unquote(pair.substring(colon + 1).trim());
                                if ("command".equals(key)) {
                                    command = value;
                                } else if ("permission".equals(key)) {
                                    permission = value;
                                }
                            }
                        }
                        continue;
                    }
                }
                // Handles "command:" or "permission:" both on the dash line and on the indented
                // lines that follow. Lines without a key before a colon are ignored.
                int colon = trimmed.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = trimmed.substring(0, colon).trim();
                String value = unquote(trimmed.substring(colon + 1).trim());
                if ("command".equals(key)) {
                    command = value;
                } else if ("permission".equals(key)) {
                    permission = value;
                }
                continue;
            }
            // The first top-level line after the block ends the scan, so later keys are never read
            // as overrides.
            if (inside) {
                break;
            }
            if (trimmed.startsWith("permission-overrides:")) {
                inside = true;
                String rest = trimmed.substring("permission-overrides:".length()).trim();
                // An inline list other than "[]" is rejected rather than skipped, which stops its
                // entries from being silently lost.
                if (rest.startsWith("[") && !rest.equals("[]")) {
                    throw new IllegalArgumentException("write permission-overrides as a block list");
                }
            }
        }
        // Stores the last item, which no following dash has flushed.
        put(out, command, permission);
        return Collections.unmodifiableMap(out);
    }

    private static void put(Map<String, String> out, String command, String permission) {
        // An item with neither key is skipped. An item with only one key gets "" for the other,
        // which fails the patterns below and throws.
        if (command == null && permission == null) {
            return;
        }
        String label = command == null ? "" : command.toLowerCase(Locale.ROOT);
        String node = permission == null ? "" : permission;
        if (!label.matches("[a-z0-9_/:?.-]{1,128}") || !node.matches("[A-Za-z0-9_.*:-]{1,256}")) {
            throw new IllegalArgumentException("invalid hide permission override");
        }
        // Labels are lower-cased before insertion, so "Spawn" and "spawn" count as duplicates and
        // throw.
        if (out.put(label, node) != null) {
            throw new IllegalArgumentException("duplicate hide permission override");
        }
    }

    private static String unquote(String value) {
        String v = value.trim();
        if (v.length() >= 2 && ((v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'')
                || (v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"'))) {
            // Both quote styles have their outer quotes removed and doubled single quotes
            // collapsed, so "'it''s'" becomes "it's".
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    /**
     * Returns null for a missing value or any unrecognised text; callers use that null either to
     * reject the value or to apply a fallback.
     */
    private static Boolean bool(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (TRUE.contains(value)) {
            return Boolean.TRUE;
        }
        if (FALSE.contains(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean flag(NativeYaml.Section section, String key, boolean fallback) {
        Boolean value = bool(section.getString(key, null));
        // Missing and unrecognised values both give the fallback. read has already rejected
        // unrecognised values for FLAGS and whitelist.
        return value == null ? fallback : value.booleanValue();
    }

    private static List<String> strings(NativeYaml.Section section, String key) {
        if (!section.contains(key)) {
            return Collections.emptyList();
        }
        // A scalar or a section with keys is rejected. An absent key or an empty section passes
        // through to getStringList.
        if (section.isScalar(key) || (section.section(key) != null && !section.section(key).keys().isEmpty())) {
            throw new IllegalArgumentException("hide " + key + " must be a string list");
        }
        return section.getStringList(key);
    }

    private static Set<String> normalized(NativeYaml.Section section, String key) {
        Set<String> out = new LinkedHashSet<String>();
        for (String value : strings(section, key)) {
            String n = HidePolicyEngine.normalize(value);
            // The length limit applies after normalization. Entries that normalize to empty are
            // dropped instead of rejected.
            if (n.length() > 512) {
                throw new IllegalArgumentException("hide rule too long");
            }
            if (!n.isEmpty()) {
                out.add(n);
            }
        }
        // The count limit applies after duplicates are removed, so 5000 entries that collapse to
        // 4096 distinct ones are accepted.
        if (out.size() > 4096) {
            throw new IllegalArgumentException("too many hide filters");
        }
        return Collections.unmodifiableSet(out);
    }
}
