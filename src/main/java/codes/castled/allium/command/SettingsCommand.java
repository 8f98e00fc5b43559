/*
 * Serves two commands, chosen by changes. With false, it lists the player's preference toggles in
 * chat, or opens a settings menu when the label is "settings". With true, it maps "<key> [on|off]"
 * onto the matching allium:<command>. Execution, the chat list and tab completion all use
 * Toggle.allowed to hide or refuse toggles the player cannot use. Player work runs through
 * BukkitServerThread.onOwner, and current states come from PreferencesModule's effective
 * preferences; this handler only forwards changes to the toggle commands.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.EffectivePreferences;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Connects player-facing aliases for module-owned preference mutations.
 */
public record SettingsCommand(PluginStart plugin, boolean changes)
        implements SpecCommandHandler {

    /**
     * Each constant ties together a display title, the name of the command that flips it, and a
     * test that reads its current value from EffectivePreferences.
     */
    private enum Toggle {
        TPA("Teleport requests", "tptoggle", preferences -> preferences.acceptTeleportRequests()),
        MSG("Private messages", "msgtoggle", preferences -> preferences.acceptMessages()),
        PAY("Incoming payments", "paytoggle", preferences -> preferences.acceptPayments());

        final String title;
        final String command;
        final Predicate<EffectivePreferences> enabled;

        Toggle(String title, String command, Predicate<EffectivePreferences> enabled) {
            this.title = title;
            this.command = command;
            this.enabled = enabled;
        }

        /**
         * The key is the lower-cased constant name, so TPA becomes "tpa". It is what players type
         * as the first argument and what completion offers.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * All four checks must pass. For MSG that means the permissions "allium.toggle.msg" and
         * "allium.msgtoggle", "msgtoggle" not disabled by the family policy, and a registered
         * "allium:msgtoggle".
         */
        boolean allowed(Player player, PluginStart plugin) {
            return player.hasPermission("allium.toggle." + key())
                    && player.hasPermission("allium." + command)
                    && !plugin.getCommandManager().getFamilyPolicy().isDisabled(command)
                    && plugin.getServer().getPluginCommand("allium:" + command) != null;
        }
    }

    @Override
    public CommandSpec spec() {
        // changes selects TOGGLE for the mutating variant and TOGGLES for the listing variant.
        return changes ? CoreCommandSpecs.TOGGLE : CoreCommandSpecs.TOGGLES;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }

        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), player, () -> executeForPlayer(context, player));
    }

    private void executeForPlayer(BukkitCommandContext context, Player player) {
        String[] args = context.args();
        // The listing variant with any argument skips this branch and falls through to the usage
        // message.
        if (!changes && args.length == 0) {
            String label = context.label();
            // Only the part after the last colon is compared, so both "allium:settings" and
            // "settings" match. Other labels of this spec go straight to the chat list.
            if (label.substring(label.lastIndexOf(':') + 1).equalsIgnoreCase("settings")) {
                SettingsPresentation presentation = plugin.getServer().getServicesManager()
                        .load(SettingsPresentation.class);
                // A missing SettingsPresentation service, an open() that returns false, or an
                // open() that throws all fall back to the chat list. A throw is also logged with
                // its message.
                if (presentation != null) {
                    try {
                        if (presentation.open(player)) return;
                    } catch (RuntimeException menuFailure) {
                        plugin.logger().warning("Could not open the settings menu: "
                                + menuFailure.getMessage());
                    }
                }
            }
            show(player);
            return;
        }
        // Accepts "<key>" or "<key> on|off", ignoring case. Any other shape, or a key that matches
        // no Toggle, reaches the usage message.
        if (changes && args.length >= 1 && args.length <= 2
                && (args.length == 1 || args[1].equalsIgnoreCase("on")
                        || args[1].equalsIgnoreCase("off"))) {
            for (Toggle toggle : Toggle.values()) {
                if (toggle.key().equalsIgnoreCase(args[0])) {
                    // A known key the player cannot use gets NO_PERMISSION rather than the usage
                    // message.
                    if (!toggle.allowed(player, plugin)) {
                        plugin.getMessageManager().send(player, Messages.NO_PERMISSION);
                        return;
                    }
                    // For example, "PAY OFF" becomes "allium:paytoggle off", and "msg" alone
                    // becomes "allium:msgtoggle" with no state.
                    player.performCommand("allium:" + toggle.command
                            + (args.length == 1 ? "" : " " + args[1].toLowerCase(Locale.ROOT)));
                    return;
                }
            }
        }
        context.sendInvalidArgs(spec().selfUsage());
    }

    private void show(Player player) {
        // preferences stays null when the module is missing, is not a PreferencesModule, is
        // disabled, or has no effective entry for this UUID.
        EffectivePreferences preferences = plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled()
                ? module.effective(player.getUniqueId()).orElse(null)
                : null;
        if (preferences == null) {
            plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE,
                    "{player}", player.getName());
            return;
        }
        player.sendMessage("§dPlayer settings");
        for (Toggle toggle : Toggle.values()) {
            // Toggles the player cannot use are left out of the list entirely.
            if (!toggle.allowed(player, plugin)) {
                continue;
            }
            boolean enabled = toggle.enabled.test(preferences);
            TextComponent line = new TextComponent(toggle.title + " ");
            TextComponent state = new TextComponent(enabled ? "§a[On]" : "§c[Off]");
            // Clicking the state sends the opposite value, so an [On] TPA line runs
            // "/allium:toggle tpa off".
            state.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/allium:" + "toggle " + toggle.key()
                            + (enabled ? " off" : " on")));
            line.addExtra(state);
            player.spigot().sendMessage(line);
        }
    }

    @Override
    public Optional<List<String>> customCompletions(
            CommandSender sender, String label, String[] args) {
        // The listing variant and non-player senders get an empty list rather than
        // Optional.empty().
        if (!changes || !(sender instanceof Player player)) {
            return Optional.of(List.of());
        }
        if (args.length == 1) {
            // Only allowed keys are offered, filtered by the typed prefix; "p" yields ["pay"] when
            // PAY is allowed.
            return Optional.of(Arrays.stream(Toggle.values())
                    .filter(toggle -> toggle.allowed(player, plugin))
                    .map(Toggle::key)
                    .filter(key -> key.startsWith(args[0].toLowerCase(Locale.ROOT))).toList());
        }
        // The on/off values are offered only when the first argument names an allowed toggle; "of"
        // yields ["off"].
        if (args.length == 2 && Arrays.stream(Toggle.values()).anyMatch(
                toggle -> toggle.key().equalsIgnoreCase(args[0])
                        && toggle.allowed(player, plugin))) {
            return Optional.of(List.of("on", "off").stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT))).toList());
        }
        return Optional.of(List.of());
    }
}
