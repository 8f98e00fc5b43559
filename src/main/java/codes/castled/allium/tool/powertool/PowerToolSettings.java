/*
 * Holds the power tool config switches and builds them from a Bukkit configuration section, with
 * enabled and selector blocking defaulting to true and the console allowlist defaulting to empty.
 */
package codes.castled.allium.tool.powertool;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public record PowerToolSettings(boolean enabled, List<String> consoleAllowlist, boolean blockSelectors) {
    public static final List<String> DEFAULT_CONSOLE_ALLOWLIST = List.of();
    public static final PowerToolSettings DEFAULT = new PowerToolSettings(true, DEFAULT_CONSOLE_ALLOWLIST, true);

    public PowerToolSettings {
        // A null list becomes empty and any other list is copied immutably, so later edits to the
        // caller's list do not reach these settings.
        consoleAllowlist = consoleAllowlist == null ? List.of() : List.copyOf(consoleAllowlist);
    }

    public static PowerToolSettings fromConfig(@Nullable ConfigurationSection section) {
        if (section == null) {
            return DEFAULT;
        }
        boolean enabled = section.getBoolean("enabled", true);
        // A missing or non-list "console-allowlist" gives an empty list, which
        // isConsoleCommandAllowed treats as allowing any command.
        List<String> allowlist = section.isList("console-allowlist")
                ? section.getStringList("console-allowlist")
                : DEFAULT_CONSOLE_ALLOWLIST;
        boolean blockSelectors = section.getBoolean("block-selectors", true);
        return new PowerToolSettings(enabled, allowlist, blockSelectors);
    }
}
