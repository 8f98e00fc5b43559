/*
 * Handles /settpr by passing the raw arguments and a usage callback straight to RtpService.set.
 * Completion offers a location name first, then a property keyword, then sample values for that
 * property, all filtered by prefix, deduplicated and capped at 64.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.rtp.RtpService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;

public final class SetTprCommand implements SpecCommandHandler {

    private final RtpService rtp;
    /**
     * The supplier is called on each world completion, so the suggestions follow the worlds listed
     * at that moment.
     */
    private final Supplier<List<String>> worlds;

    public SetTprCommand(RtpService rtp, Supplier<List<String>> worlds) {
        this.rtp = rtp;
        this.worlds = worlds;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SETTPR;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        rtp.set(context.sender(), context.args(), context::sendInvalidArgs);
    }

    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || !sender.hasPermission("allium.settpr")) {
            return List.of();
        }
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.addAll(rtp.names());
        } else if (args.length == 2) {
            out.addAll(List.of("center", "minrange", "maxrange", "shape", "miny", "maxy", "world", "remove"));
        } else if (args.length == 3) {
            // These values are only offered as completions. execute passes whatever is typed to
            // the service unchanged.
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "shape" -> out.addAll(List.of("square", "circle"));
                case "minrange" -> out.addAll(List.of("0", "100", "500"));
                case "maxrange" -> out.addAll(List.of("1000", "5000", "10000"));
                case "miny", "maxy" -> out.add("none");
                case "world" -> out.addAll(worlds.get());
                default -> {
                }
            }
        }
        return out.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current))
                .distinct()
                .limit(64)
                .toList();
    }
}
