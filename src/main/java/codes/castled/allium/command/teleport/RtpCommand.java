/*
 * Handles /rtp. Its first argument picks info, list, portal management or a biome-limited
 * teleport. Otherwise it random-teleports the sender, or a named player, to an optional named
 * location through RtpService. The class checks the others and biome permissions itself and leaves
 * the teleport work to the service. complete mirrors the same branching to build tab suggestions,
 * capped at 64.
 */
package codes.castled.allium.command.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.rtp.RtpSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RtpCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final RtpService rtp;

    public RtpCommand(PluginStart plugin, RtpService rtp) {
        this.plugin = plugin;
        this.rtp = rtp;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RTP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] split = context.args();
        // The keyword checks come before the plain form, so these words cannot be used as a
        // first-position location here. "list" is caught only when it stands alone, so "/rtp list
        // Steve" falls through with location "list" and player "Steve".
        if (split.length >= 1 && split[0].equalsIgnoreCase("info")) {
            if (split.length > 2) {
                context.sendInvalidArgs("/rtp info [location]");
                return;
            }
            rtp.info(sender, split.length == 2 ? split[1] : null);
            return;
        }
        if (split.length == 1 && split[0].equalsIgnoreCase("list")) {
            rtp.list(sender);
            return;
        }
        if (split.length >= 1 && (split[0].equalsIgnoreCase("portal") || split[0].equalsIgnoreCase("portals"))) {
            // The portal handler gets the arguments after the keyword and reports bad usage
            // through the context callback.
            rtp.portals().command(sender, Arrays.copyOfRange(split, 1, split.length), context::sendInvalidArgs);
            return;
        }
        if (split.length >= 1 && split[0].equalsIgnoreCase("biome")) {
            biome(context, sender, split);
            return;
        }
        if (split.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        String location = null;
        String player = null;
        // A single token means a location for a player sender, but a player name for the console.
        // Console "/rtp Steve" therefore sends Steve to the default location, passed on as null.
        if (split.length == 2) {
            location = split[0];
            player = split[1];
        } else if (split.length == 1) {
            if (sender instanceof Player) {
                location = split[0];
            } else {
                player = split[0];
            }
        }
        Player target;
        if (player == null) {
            if (!(sender instanceof Player senderPlayer)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = senderPlayer;
        } else {
            // Naming any player, even yourself, needs the others permission.
            if (!sender.hasPermission("allium.rtp.others")) {
                plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
                return;
            }
            target = plugin.getServer().getPlayerExact(player);
            // A player the sender cannot see gets the same not-found message as one who is
            // offline.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", player);
                return;
            }
        }
        rtp.random(sender, target, location);
    }

    /**
     * Biome teleports only move the sending player, with an optional location as the third token.
     */
    private void biome(
            BukkitCommandContext context,
            CommandSender sender,
            String[] split
    ) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
            return;
        }
        if (!sender.hasPermission("allium.rtp.biome")) {
            plugin.getMessageManager().send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (split.length < 2 || split.length > 3) {
            context.sendInvalidArgs("/rtp biome <biome[,biome...]> [location]");
            return;
        }
        Set<String> biomes = new LinkedHashSet<>();
        List<String> known = rtp.biomeKeys();
        // Takes a comma-separated list in which blank entries are skipped and each entry is
        // normalised by RtpSettings.biomeKey. If the service reports no known keys, only the key's
        // pattern is checked. The first bad entry stops the whole command.
        for (String raw : split[1].split(",")) {
            if (raw.isBlank()) {
                continue;
            }
            String key = RtpSettings.biomeKey(raw);
            if (known.isEmpty() ? !key.matches("[a-z0-9_./-]{1,64}") : !known.contains(key)) {
                plugin.getMessageManager().send(sender, Messages.RTP_UNKNOWN_BIOME, "{biome}", raw.trim());
                return;
            }
            biomes.add(key);
        }
        // Input with only commas, such as ",", leaves the set empty.
        if (biomes.isEmpty()) {
            context.sendInvalidArgs("/rtp biome <biome[,biome...]> [location]");
            return;
        }
        rtp.random(player, player, split.length == 3 ? split[2] : null, Set.copyOf(biomes));
    }

    /**
     * Either the base or the others permission is enough to get any suggestions.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0 || (!sender.hasPermission("allium.rtp") && !sender.hasPermission("allium.rtp.others"))) {
            return List.of();
        }
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (args.length >= 2 && (args[0].equalsIgnoreCase("portal") || args[0].equalsIgnoreCase("portals"))) {
            return rtp.portals().complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("biome")) {
            if (!sender.hasPermission("allium.rtp.biome")) {
                return List.of();
            }
            // For "biome", the third token is a location name.
            if (args.length == 3) {
                return rtp.names().stream()
                        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(current))
                        .limit(64)
                        .toList();
            }
            if (args.length != 2) {
                return List.of();
            }
            // Only the part after the last comma is completed, and earlier entries are kept.
            // "desert,pl" gives prefix "desert," and fragment "pl", so each key starting with "pl"
            // is offered as "desert," plus that key.
            int comma = args[1].lastIndexOf(',');
            String prefix = comma < 0 ? "" : args[1].substring(0, comma + 1);
            String fragment = args[1].substring(comma + 1).toLowerCase(Locale.ROOT);
            return rtp.biomeKeys().stream()
                    .filter(key -> key.startsWith(fragment))
                    .map(key -> prefix + key)
                    .limit(64)
                    .toList();
        }
        if (args.length == 1) {
            out.addAll(rtp.names());
            out.add("info");
            out.add("list");
            if (sender.hasPermission("allium.rtp.biome")) {
                out.add("biome");
            }
            if (sender.hasPermission("allium.rtp.portal")) {
                out.add("portal");
            }
            // Only a non-player sender gets player names as the first token, matching execute,
            // where a lone token from the console is a player.
            if (!(sender instanceof Player) && sender.hasPermission("allium.rtp.others")) {
                onlineNames(sender, out);
            }
        } else if (args.length == 2) {
            // After "info" the second token is a location. Any other second token is treated as a
            // player name.
            if (args[0].equalsIgnoreCase("info")) {
                out.addAll(rtp.names());
            } else if (sender.hasPermission("allium.rtp.others")) {
                onlineNames(sender, out);
            }
        }
        return out.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current))
                .distinct()
                .limit(64)
                .toList();
    }

    /**
     * Only players the sender is allowed to see are added.
     */
    private void onlineNames(CommandSender sender, List<String> out) {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (PlayerNameVisibility.canSeeTarget(sender, online)) {
                out.add(online.getName());
            }
        }
    }
}
