/*
 * Sends the card shown when a command's arguments are malformed. The first sendInvalid finds the
 * spec for a label and falls back to a one-line INVALID_ARGS message when none exists. The second
 * decides which label to display and which usages to list from the raw input, and send then prints
 * the header, the description, usage lines filtered by permission, and a sound for players. Every
 * usage line is clickable and inserts the command with its leading literals.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsage;
import codes.castled.allium.command.spec.CommandUsages;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Sends the usage card shown for malformed command input, listing the
 * usages the sender is permitted to run, each with a click-to-insert
 * suggestion.
 */
public final class CommandUsageCard {

    private CommandUsageCard() {
    }

    public static void sendInvalid(
            PluginStart plugin,
            CommandSender sender,
            String label,
            String input,
            String fallbackUsage
    ) {
        // With no command manager yet, or no spec for the label, the plain INVALID_ARGS message
        // with the fallback usage is sent instead of a card.
        Optional<CommandSpec> spec = plugin.getCommandManager() == null
                ? Optional.empty()
                : plugin.getCommandManager().getFamilyPolicy().findSpec(label);
        if (spec.isEmpty()) {
            plugin.getMessageManager().send(sender, Messages.INVALID_ARGS, "{usage}", fallbackUsage);
            return;
        }
        sendInvalid(plugin, sender, spec.get(), label, input);
    }

    public static void sendInvalid(
            PluginStart plugin,
            CommandSender sender,
            CommandSpec spec,
            String suppliedLabel,
            String input
    ) {
        String requestedCommand = CommandUsages.commandOf(input);
        if (requestedCommand != null
                && !spec.bareLabels().contains(requestedCommand)
                && !requestedCommand.equals(bareLabel(suppliedLabel, spec))) {
            // The input names a label outside this spec's roots: keep that
            // label and show a usage derived from the input.
            send(plugin, sender, spec, suppliedLabel, requestedCommand,
                    CommandUsages.derive(input));
            return;
        }

        // Otherwise the usages are chosen from the spec to match the input, and the bare form of
        // the supplied label is displayed.
        sendInvalid(plugin, sender, spec, suppliedLabel, CommandUsages.select(spec, input));
    }

    public static void sendInvalid(
            PluginStart plugin,
            CommandSender sender,
            CommandSpec spec,
            String suppliedLabel,
            List<CommandUsage> alternatives
    ) {
        send(plugin, sender, spec, suppliedLabel, bareLabel(suppliedLabel, spec), alternatives);
    }

    private static void send(
            PluginStart plugin,
            CommandSender sender,
            CommandSpec spec,
            String suppliedLabel,
            String displayedLabel,
            List<CommandUsage> alternatives
    ) {
        MessageManager messages = plugin.getMessageManager();
        // The header always shows the bare supplied label, while the usage lines show
        // displayedLabel, which differs when the input named a label outside the spec.
        String bareLabel = bareLabel(suppliedLabel, spec);
        messages.send(sender, Messages.HELP_COMMAND_HEADER, "{command}", bareLabel);

        String description = description(plugin, spec);
        if (!description.isBlank()) {
            messages.send(sender, Messages.HELP_COMMAND_DESCRIPTION, "{description}", description);
        }

        sendUsages(plugin, sender, displayedLabel, alternatives);
        if (sender instanceof Player viewer) {
            messages.playSoundIfPresent(viewer, Messages.INVALID_ARGS);
        }
    }

    static void sendUsages(
            PluginStart plugin,
            CommandSender sender,
            String bareLabel,
            List<CommandUsage> alternatives
    ) {
        MessageManager messages = plugin.getMessageManager();
        // Usages with no permission are visible to everyone; the rest only to senders holding that
        // permission.
        List<CommandUsage> visible = alternatives.stream()
                .filter(usage -> usage.permission() == null || sender.hasPermission(usage.permission()))
                .toList();
        // When every usage is filtered out, all of them are shown anyway; with no usages at all,
        // one empty usage is used so that the card still shows "/label".
        if (visible.isEmpty()) {
            visible = alternatives.isEmpty() ? List.of(CommandUsage.of("", "")) : alternatives;
        }

        // A single usage gets the HELP_COMMAND_USAGE line; several get a HELP_COMMAND_USAGES
        // header and one line each.
        if (visible.size() == 1) {
            CommandUsage usage = visible.get(0);
            HelpCommand.interactive(
                    sender,
                    resolve(messages, Messages.HELP_COMMAND_USAGE, "{usage}", colored(messages, bareLabel, usage)),
                    suggestion(bareLabel, usage),
                    false,
                    hover(bareLabel, usage)
            );
            return;
        }

        messages.send(sender, Messages.HELP_COMMAND_USAGES);
        for (CommandUsage usage : visible) {
            String shape = colored(messages, bareLabel, usage);
            String help = usage.description();
            // A blank usage description selects the plain line format, so no empty description
            // placeholder is printed.
            String line = help.isBlank()
                    ? resolve(messages, Messages.HELP_USAGE_LINE_PLAIN, "{usage}", shape)
                    : resolve(messages, Messages.HELP_USAGE_LINE,
                    "{usage}", shape,
                    "{description}", help);
            HelpCommand.interactive(sender, line, suggestion(bareLabel, usage), false, hover(bareLabel, usage));
        }
    }

    /**
     * Styles "/label" as a literal, then each token as an argument or a literal as
     * CommandUsage.isArgument decides, joined by single spaces.
     */
    static String colored(MessageManager messages, String bareLabel, CommandUsage usage) {
        StringBuilder builder = new StringBuilder(resolve(
                messages,
                Messages.HELP_USAGE_LITERAL,
                "{token}",
                "/" + bareLabel
        ));
        for (String token : usage.tokens()) {
            Messages style = CommandUsage.isArgument(token)
                    ? Messages.HELP_USAGE_ARGUMENT
                    : Messages.HELP_USAGE_LITERAL;
            builder.append(' ')
                    .append(resolve(messages, style, "{token}", token));
        }
        return builder.toString();
    }

    /**
     * Builds the click-to-insert text from the label and the usage's leading literals: label
     * "warp" with prefix ["set"] gives "/warp set ", and an empty prefix gives "/warp ". The
     * trailing space lets the sender type the next argument straight away.
     */
    static String suggestion(String bareLabel, CommandUsage usage) {
        List<String> literals = usage.literalPrefix();
        String literalPath = literals.isEmpty() ? "" : String.join(" ", literals) + " ";
        return "/" + bareLabel + " " + literalPath;
    }

    private static String hover(String bareLabel, CommandUsage usage) {
        // trim drops the trailing space of the suggestion for display in the hover text.
        return "&7Click to insert &e" + suggestion(bareLabel, usage).trim();
    }

    /**
     * The registered command's description, trimmed, is preferred; the spec's description is used
     * when there is no command, no description or only whitespace.
     */
    static String description(PluginStart plugin, CommandSpec spec) {
        PluginCommand command = plugin.getCommand(spec.canonicalName());
        String registered = command == null || command.getDescription() == null
                ? ""
                : command.getDescription().trim();
        return registered.isEmpty() ? spec.description() : registered;
    }

    /**
     * Strips any namespace before the last colon and lowercases: "minecraft:TP " gives "tp". A
     * null, blank or namespace-only label such as "ns:" falls back to the canonical name.
     */
    static String bareLabel(String suppliedLabel, CommandSpec spec) {
        if (suppliedLabel == null || suppliedLabel.isBlank()) {
            return spec.canonicalName();
        }
        int namespace = suppliedLabel.lastIndexOf(':');
        String bare = suppliedLabel.substring(namespace + 1).trim();
        return bare.isEmpty() ? spec.canonicalName() : bare.toLowerCase(Locale.ROOT);
    }

    /**
     * A null resolution becomes an empty string, so the text "null" never appears in a built line.
     */
    private static String resolve(MessageManager messages, Messages key, String... replacements) {
        String resolved = messages.resolve(key, replacements);
        return resolved == null ? "" : resolved;
    }
}
