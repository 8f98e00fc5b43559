/*
 * Handles /mail by picking a subcommand from the first argument, with no arguments meaning read.
 * Every path first needs allium.mail; send and gift also need their own permissions, and gift,
 * read, claim, delete and clear need a player sender. After the arguments are checked, the request
 * goes to MailService. readSign gives outside callers the same read path with a permission check
 * and a result callback supplied by them.
 */
package codes.castled.allium.command.mail;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.message.Messages;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MailCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final MailService mail;

    public MailCommand(PluginStart plugin, MailService mail) {
        this.plugin = plugin;
        this.mail = mail;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.MAIL;
    }

    /**
     * Passes the supplier and callback straight to MailService.read; what they control is decided
     * there.
     */
    public void readSign(Player player, BooleanSupplier signPermission, Consumer<Boolean> opened) {
        mail.read(player, signPermission, opened);
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The base permission is checked before the subcommand is chosen, so it also gates the
        // default read.
        if (!allowed(sender, "allium.mail", "mail")) return;
        // Locale.ROOT keeps the match against the case labels the same on every server locale.
        String sub = args.length == 0 ? "read" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "send" -> {
                if (!allowed(sender, "allium.mail.send", "mail send")) return;
                // Needs a recipient and a non-blank message made of every token after the
                // recipient joined with spaces, so "/mail send Alex hi there" sends "hi there".
                if (args.length < 3 || args[1].isBlank() || String.join(" ",
                        Arrays.copyOfRange(args, 2, args.length)).isBlank()) {
                    context.sendInvalidArgs("/mail send <player> <message>");
                    return;
                }
                mail.sendText(sender, args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            }
            case "gift" -> {
                if (!allowed(sender, "allium.mail.gift", "mail gift")) return;
                Player player = player(context);
                if (player == null) return;
                if (args.length < 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                    return;
                }
                // Amount stays 0 when no amount token is given, and the note then starts at the
                // third token.
                int amount = 0;
                int start = 2;
                // The third token is taken as an amount only if it looks numeric. "/mail gift Alex
                // 5 thanks" gives amount 5 and note "thanks", while "/mail gift Alex thanks" gives
                // amount 0 and note "thanks". A note like "5x" counts as an amount, fails to
                // parse, and gets the usage line.
                if (args.length > 2 && looksLikeAmount(args[2])) {
                    try {
                        amount = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    // An amount given explicitly must be at least 1, so "0" and "-1" are rejected
                    // even though they pass the numeric check.
                    if (amount < 1) {
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    ItemStack held = player.getInventory()
                            .getItem(player.getInventory().getHeldItemSlot());
                    // The amount cannot exceed the stack in the held slot; an empty slot (null)
                    // skips this check and leaves it to sendGift.
                    if (held != null && amount > held.getAmount()) {
                        context.sendInvalidArgs("/mail gift <player> [amount] [note]");
                        return;
                    }
                    start = 3;
                }
                // The note is null, not an empty string, when no words follow the recipient or
                // amount.
                String note = args.length > start ? String.join(" ",
                        Arrays.copyOfRange(args, start, args.length)) : null;
                mail.sendGift(player, args[1], amount, note);
            }
            case "read" -> {
                Player player = player(context);
                if (player == null) return;
                // Read accepts no extra arguments beyond the word itself.
                if (args.length > 1) { context.sendInvalidArgs("/mail read"); return; }
                mail.read(player);
            }
            case "claim" -> {
                Player player = player(context);
                if (player == null) return;
                if (args.length != 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail claim <id|all>");
                    return;
                }
                mail.claim(player, args[1]);
            }
            case "delete" -> {
                Player player = player(context);
                if (player == null) return;
                if (args.length != 2 || args[1].isBlank()) {
                    context.sendInvalidArgs("/mail delete <id>");
                    return;
                }
                mail.delete(player, args[1]);
            }
            case "clear" -> {
                Player player = player(context);
                if (player == null) return;
                if (args.length != 1) { context.sendInvalidArgs("/mail clear"); return; }
                mail.clear(player);
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    /**
     * Matches an optional sign then a digit, or a dot then a digit, with anything after. "3",
     * "+2", "-1", ".5" and "4abc" match; "abc" does not. Only tokens that also parse as int
     * survive the caller's check.
     */
    private static boolean looksLikeAmount(String token) {
        return token.matches("[+-]?(?:[0-9].*|\\.[0-9].*)");
    }

    /**
     * Tells a non-player sender PLAYER_ONLY and returns null; every caller returns at once on
     * null.
     */
    private Player player(BukkitCommandContext context) {
        if (context.sender() instanceof Player player) return player;
        plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
        return null;
    }
    /**
     * On refusal the NO_PERMISSION message gets the command label in {cmd}.
     */
    private boolean allowed(CommandSender sender, String permission, String command) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", command);
        return false;
    }
}
