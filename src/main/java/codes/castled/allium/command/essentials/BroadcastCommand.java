/*
 * One handler class backs three commands, told apart by the spec's canonical name. broadcast
 * announces free text to everyone, and broadcastworld announces to one named world. broadcasts
 * either reports the automatic broadcaster's settings or sends a stored broadcast, by name or the
 * next one in rotation. Delivery and state all live in BroadcastService; this class parses
 * arguments, resolves names and picks the reply message, and complete follows the same three-way
 * split.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.broadcast.BroadcastService;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.generator.WorldInfo;

/** {@code /broadcast}, {@code /broadcastworld} and {@code /broadcasts}. */
public final class BroadcastCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final CommandSpec spec;
    private final BroadcastService service;

    public BroadcastCommand(PluginStart plugin, CommandSpec spec, BroadcastService service) {
        this.plugin = plugin;
        this.spec = spec;
        this.service = service;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (spec.canonicalName().equals("broadcast")) {
            // All arguments are joined and trimmed, so input made only of spaces shows usage.
            String message = String.join(" ", args).trim();
            if (message.isEmpty()) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            service.announce(sender, message);
            return;
        }
        if (spec.canonicalName().equals("broadcastworld")) {
            // Needs a world name and at least one word; the remaining words are joined as they
            // are, without trimming.
            if (args.length < 2) {
                context.sendInvalidArgs(spec.selfUsage());
                return;
            }
            World world = plugin.getServer().getWorld(args[0]);
            if (world == null) {
                UtilitySupport.send(plugin, sender, Messages.WORLD_NOT_FOUND, "{world}", args[0]);
                return;
            }
            service.announce(sender, String.join(" ", Arrays.copyOfRange(args, 1, args.length)), world);
            return;
        }

        // Only the broadcasts command reaches this point; with no arguments it shows the status.
        if (args.length == 0) {
            status(sender);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "send" -> {
                if (args.length != 2) {
                    context.sendInvalidArgs("/broadcasts send <name>");
                    return;
                }
                // With a loaded broadcasts document, the argument is mapped through primaryName
                // and falls back to the raw text; success reports the resolved id, failure the
                // text the user typed.
                String id = service.file().document() == null
                        ? args[1] : service.file().document().primaryName(args[1]).orElse(args[1]);
                if (!service.send(id)) {
                    UtilitySupport.send(plugin, sender, Messages.BROADCASTS_UNKNOWN, "{name}", args[1]);
                } else {
                    UtilitySupport.send(plugin, sender, Messages.BROADCASTS_SENT, "{name}", id);
                }
            }
            case "next" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs("/broadcasts next");
                    return;
                }
                Optional<String> sent = service.next();
                // No next broadcast and a failed send both give the same empty broadcasts.txt
                // message.
                if (sent.isEmpty() || !service.send(sent.get())) {
                    UtilitySupport.send(plugin, sender, Messages.CUSTOMTEXT_EMPTY, "{file}", "broadcasts.txt");
                } else {
                    UtilitySupport.send(plugin, sender, Messages.BROADCASTS_SENT, "{name}", sent.get());
                }
            }
            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    private void status(CommandSender sender) {
        BroadcastService.Settings settings = service.settings();
        List<String> names = service.broadcasts();
        // The on/off word is resolved through the message manager first, then placed into the
        // status template.
        String state = plugin.getMessageManager().resolve(settings.enabled() ? Messages.BROADCASTS_ON : Messages.BROADCASTS_OFF);
        UtilitySupport.send(plugin, sender, Messages.BROADCASTS_STATUS,
                "{state}", state,
                "{interval}", Long.toString(settings.intervalSeconds()),
                "{order}", settings.order().name().toLowerCase(Locale.ROOT),
                "{minimum}", Integer.toString(settings.minimumPlayers()),
                "{broadcasts}", names.isEmpty() ? "-" : String.join(", ", names));
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Every completion needs the command's base permission.
        if (!sender.hasPermission(spec.basePermission())) return List.of();
        if (spec.canonicalName().equals("broadcastworld") && args.length == 1) {
            String needle = args[0].toLowerCase(Locale.ROOT);
            // World names are matched by case-insensitive prefix.
            return plugin.getServer().getWorlds().stream()
                    .map(WorldInfo::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(needle))
                    .sorted()
                    .toList();
        }
        if (!spec.canonicalName().equals("broadcasts")) return List.of();
        if (args.length == 1) {
            String needle = args[0].toLowerCase(Locale.ROOT);
            return List.of("send", "next").stream()
                    .filter(sub -> sub.startsWith(needle))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            String needle = args[1].toLowerCase(Locale.ROOT);
            // The typed prefix is lowercased, but broadcast names are compared exactly as the
            // service returns them.
            return service.broadcasts().stream()
                    .filter(name -> name.startsWith(needle))
                    .toList();
        }
        return List.of();
    }
}
