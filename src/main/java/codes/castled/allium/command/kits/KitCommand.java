/*
 * Runs the kit commands (kits, kit, createkit, delkit, showkit, kitreset) from one handler,
 * switching on the canonical name of the spec it was built with. Each branch checks the argument
 * count and, where needed, the sender type or permission, then hands off to KitService, which does
 * the work and its own messaging. parseCooldown turns the createkit cooldown token into a
 * non-negative number of whatever unit KitService expects.
 */
package codes.castled.allium.command.kits;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.kit.KitService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class KitCommand implements SpecCommandHandler {
    private final KitService service;
    private final CommandSpec spec;

    public KitCommand(KitService service, CommandSpec spec) {
        this.service = Objects.requireNonNull(service, "service");
        this.spec = Objects.requireNonNull(spec, "spec");
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The switch keys on the spec's canonical name, so aliases reach the same branch; a spec
        // whose name matches no case only gets its usage line back.
        switch (spec.canonicalName()) {
            case "kits" -> {
                if (args.length != 0) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.listKits(sender);
            }
            case "kit" -> {
                // A bare /kit behaves like /kits and lists the kits.
                if (args.length == 0) {
                    service.listKits(sender);
                    return;
                }
                if (args.length > 2) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // With one argument the sender claims for themselves, so the sender must be a
                // player; console gets PLAYER_ONLY.
                if (args.length == 1) {
                    if (!(sender instanceof Player player)) {
                        context.plugin().getMessageManager().send(sender, Messages.PLAYER_ONLY);
                        return;
                    }
                    service.claim(player, player, args[0]);
                    return;
                }
                // Claiming for someone else needs allium.kit.others, and this is checked before
                // the target lookup.
                if (!sender.hasPermission("allium.kit.others")) {
                    context.plugin().getMessageManager().send(sender, Messages.NO_PERMISSION);
                    return;
                }
                Player target = context.plugin().getServer().getPlayerExact(args[1]);
                // A target the sender cannot see gets the same not-found reply as an offline name,
                // so hidden players are not revealed.
                if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                    context.plugin().getMessageManager().send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
                    return;
                }
                // The sender is passed as the one claiming and the target as the recipient; the
                // sender may be console here.
                service.claim(sender, target, args[0]);
            }
            case "createkit" -> {
                if (!(sender instanceof Player player)) {
                    context.plugin().getMessageManager().send(sender, Messages.PLAYER_ONLY);
                    return;
                }
                if (args.length < 1 || args.length > 3) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                // The accepted forms are name, name cooldown, name once, and name cooldown once;
                // "onetime" works in place of "once". For example "pvp 300" gives cooldown 300 and
                // once false, "pvp once" gives 0 and true, and "pvp once 300" fails because "once"
                // is not a number.
                long cooldown = 0L;
                boolean once = false;
                if (args.length == 2) {
                    if (args[1].equalsIgnoreCase("once") || args[1].equalsIgnoreCase("onetime")) {
                        once = true;
                    } else {
                        Long parsed = parseCooldown(args[1]);
                        if (parsed == null) {
                            context.plugin().getMessageManager().send(sender, Messages.NUMBER_INVALID,
                                    "{input}", args[1]);
                            return;
                        }
                        cooldown = parsed;
                    }
                } else if (args.length == 3) {
                    Long parsed = parseCooldown(args[1]);
                    if (parsed == null) {
                        context.plugin().getMessageManager().send(sender, Messages.NUMBER_INVALID,
                                "{input}", args[1]);
                        return;
                    }
                    // In the three-token form the last token must be once or onetime; any other
                    // word gets the usage line, not NUMBER_INVALID.
                    if (!args[2].equalsIgnoreCase("once") && !args[2].equalsIgnoreCase("onetime")) {
                        context.sendInvalidArgs(spec.selfUsage());
                        return;
                    }
                    cooldown = parsed;
                    once = true;
                }
                service.createKit(player, args[0], cooldown, once);
            }
            case "delkit" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.deleteKit(sender, args[0]);
            }
            case "showkit" -> {
                if (args.length != 1) {
                    context.sendInvalidArgs(spec.selfUsage());
                    return;
                }
                service.showKit(sender, args[0]);
            }
            case "kitreset" -> {
                if (args.length < 1 || args.length > 2) {
                    // Only this branch shows the console usage line to a non-player sender.
                    context.sendInvalidArgs(sender instanceof Player
                            ? spec.selfUsage()
                            : spec.consoleUsage());
                    return;
                }
                // The optional second argument goes through as null when absent.
                service.resetKit(sender, args[0], args.length == 2 ? args[1] : null);
            }
            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    /**
     * Returns null for non-numeric text, for values too large for a long, and for negatives, so
     * "abc", "99999999999999999999" and "-5" are all rejected; "0" is accepted as no cooldown.
     */
    private static Long parseCooldown(String text) {
        try {
            long parsed = Long.parseLong(text);
            return parsed < 0L ? null : parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
