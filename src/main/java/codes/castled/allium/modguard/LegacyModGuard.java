/*
 * Migrates an older configuration into the current YAML and reports what happened. Rules from the
 * legacy rules file are copied first, so banned mods can then be matched against them. Settings
 * whose paths are unchanged are copied, kick-on-detection is renamed, and each banned mod becomes
 * a refusal. Every other leaf key is listed as retired with a reason.
 */
package codes.castled.allium.modguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class LegacyModGuard {
    private LegacyModGuard() {}

    /**
     * Each entry is a readable line describing one copied or dropped setting.
     */
    record Result(List<String> copied, List<String> retired) {}

    // Present in current ModGuard with the same path and meaning.
    static final List<String> SAME = List.of("enabled", "staff-permission", "bypass-permission", "kick-message",
            "staff-alert", "debug", "alerts.minimum-severity", "access-control", "lunar", "translation-probe");

    // Each value explains why the setting is no longer used.
    static final Map<String, String> RETIRED = Map.ofEntries(
            Map.entry("mode", "ModGuard matches clients against rules; there is no allow-list mode"),
            Map.entry("allowed-mods", "ModGuard matches clients against rules; there is no allow-list mode"),
            Map.entry("check-on-join", "clients are always checked when they join"),
            Map.entry("check-delay-ticks", "clients are checked as their channels arrive"),
            Map.entry("check-brand", "the brand is always checked"),
            Map.entry("check-channels", "channels are always checked"),
            Map.entry("check-fml-handshake", "Forge's mod list is always read"),
            Map.entry("log-all-mods", "every detection is written to the console"),
            Map.entry("log-detections", "every detection is written to the console"),
            Map.entry("detection-log", "every detection is written to the console"),
            Map.entry("notify-staff", "staff without staff-permission get no alerts"),
            Map.entry("regex-matching", "rules use * wildcards"),
            Map.entry("case-sensitive", "rules always ignore case"),
            Map.entry("config-version", "legacy's own version stamp"),
            Map.entry("server-name", "alerts name the player, not the server"),
            Map.entry("staffchat", "alerts go to staff with staff-permission"),
            Map.entry("discord", "ModGuard does not post to Discord"),
            Map.entry("updates", "there is no update checker"),
            Map.entry("alerts.local-log", "every detection is written to the console")
    );

    static Result apply(ConfigurationSection legacy, ConfigurationSection legacyFile, YamlConfiguration modern) {
        List<String> copied = new ArrayList<>();
        List<String> retired = new ArrayList<>();
        // Legacy rules replace the current rules wholesale.
        if (legacyFile != null && legacyFile.isConfigurationSection("rules")) {
            // The whole rules section is cleared so no current rule survives beside the legacy
            // ones.
            modern.set("rules", null);
            ConfigurationSection source = legacyFile.getConfigurationSection("rules");
            for (String id : source.getKeys(false)) {
                ConfigurationSection from = source.getConfigurationSection(id);
                if (from == null) continue;
                // getKeys(true) walks every nested path; sections are skipped so only leaf values
                // are written, which rebuilds their parents, and anything under join-resources is
                // left out.
                for (String key : from.getKeys(true))
                    if (!key.startsWith("join-resources") && !from.isConfigurationSection(key))
                        modern.set("rules." + id + "." + key, from.get(key));
            }
            if (legacyFile.isSet("signature-pack-version"))
                modern.set("signature-pack-version", legacyFile.get("signature-pack-version"));
            // The count covers every rule id, including ones skipped above because they were not
            // sections.
            copied.add("rules (" + source.getKeys(false).size() + ")");
        }
        // With no legacy settings section, only the rules result is returned.
        if (legacy == null) return new Result(List.copyOf(copied), List.copyOf(retired));
        for (String key : legacy.getKeys(true)) {
            // Only leaves are handled, so a section listed in SAME is copied value by value.
            if (legacy.isConfigurationSection(key)) continue;
            Object value = legacy.get(key);
            // 1. Settings that keep their path and meaning.
            if (under(key, SAME)) {
                modern.set(key, value);
                copied.add(key);
                continue;
            }
            // 2. kick-on-detection maps to access-control.enabled.
            if (key.equals("kick-on-detection")) {
                modern.set("access-control.enabled", value);
                copied.add("kick-on-detection -> access-control.enabled");
                continue;
            }
            // 3. Each banned mod is refused at join. An existing rule keeps its own
            //    settings; a new one starts as CRITICAL.
            if (key.equals("banned-mods")) {
                for (String mod : legacy.getStringList(key))
                    copied.add("banned-mods " + mod + " -> " + ban(modern, mod));
                continue;
            }
            // 4. Everything left here is either known-retired or not a ModGuard setting.
            String reason = RETIRED.containsKey(key) ? RETIRED.get(key) : RETIRED.get(key.split("\\.", 2)[0]);
            retired.add(key + ": " + (reason == null ? "not a ModGuard setting" : reason));
        }
        return new Result(List.copyOf(copied), List.copyOf(retired));
    }

    private static String ban(YamlConfiguration config, String pattern) {
        // Trimmed lowercase is used both for matching existing globs and as the new rule's
        // pattern.
        String normalized = pattern.trim().toLowerCase(Locale.ROOT);
        ConfigurationSection rules = config.getConfigurationSection("rules");
        if (rules != null) for (String id : rules.getKeys(false))
            for (String glob : rules.getStringList(id + ".mods"))
                if (Detection.glob(glob).matcher(normalized).matches()) {
                    // An existing rule covers this mod; refuse it through that rule.
                    config.set("access-control.mods." + id + ".allow-join", false);
                    return "rule " + id;
                }
        // Characters outside a-z, 0-9, _ and - become underscores, so "Some Mod*" yields id
        // "banned-some_mod_"; two entries that normalize alike share one rule.
        String id = "banned-" + normalized.replaceAll("[^a-z0-9_-]", "_");
        config.set("rules." + id + ".enabled", true);
        config.set("rules." + id + ".name", pattern.trim());
        config.set("rules." + id + ".severity", "CRITICAL");
        // The pattern keeps its * characters, so a wildcard in the legacy entry still works as a
        // rule glob.
        config.set("rules." + id + ".mods", List.of(normalized));
        config.set("access-control.mods." + id + ".allow-join", false);
        return "new rule " + id;
    }

    private static boolean under(String key, List<String> paths) {
        // A key counts when it equals a path or lies beneath it: "lunar.enabled" is under "lunar",
        // "lunarx" is not.
        for (String path : paths) if (key.equals(path) || key.startsWith(path + ".")) return true;
        return false;
    }
}
