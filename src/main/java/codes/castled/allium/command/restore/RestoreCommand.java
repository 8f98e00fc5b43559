/*
 * Opens the restore menu for the sender's own data or, with the others permission, for another
 * player found by name. Own-data requests open at once using the sender's UUID and name. Other
 * names are checked for format and then looked up through the player-name service, whose result
 * arrives as a future. Its completion is rescheduled onto the sender's thread before the menu
 * opens or an unknown-player message is sent. The menu is always opened with a final argument of
 * 0.
 */
package codes.castled.allium.command.restore;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.restore.RestoreMenus;
import codes.castled.allium.scheduler.BukkitServerThread;

import org.bukkit.entity.Player;

public final class RestoreCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final RestoreMenus menus;

    public RestoreCommand(PluginStart plugin, RestoreMenus menus) {
        this.plugin = plugin;
        this.menus = menus;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RESTORE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // Only players can use this command; the console gets the player-only message.
        if (!(context.sender() instanceof Player sender)) {
            this.plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = context.args();
        if (args.length > 1) {
            context.sendInvalidArgs(this.spec().selfUsage());
            return;
        }
        // A name equal to the sender's own, ignoring case, counts as self. No permission check or
        // lookup is done, so "/restore steve" from Steve opens immediately.
        if (args.length == 0 || args[0].equalsIgnoreCase(sender.getName())) {
            this.menus.open(sender, sender.getUniqueId(), sender.getName(), 0);
            return;
        }
        if (!sender.hasPermission("allium.restore.others")) {
            // The {cmd} placeholder includes the requested name, for example "restore Alex".
            this.plugin.getMessageManager().send(sender, Messages.NO_PERMISSION, "{cmd}", "restore " + args[0]);
            return;
        }
        String name = args[0];
        // A missing name service, or a name outside 1–16 letters, digits or underscores, gets the
        // unknown-player reply without a lookup. For example "Alex-1" is rejected here.
        if (this.plugin.getPlayerNames() == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            this.plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
            return;
        }
        // The lookup's completion may run off the server thread, so the reply work is handed to
        // BukkitServerThread.runFor for this sender with a 0 delay.
        this.plugin.getPlayerNames()
                .resolve(name)
                .whenComplete((resolved, error) ->
                        BukkitServerThread.runFor(
                                this.plugin,
                                this.plugin.getScheduler(),
                                sender,
                                () -> {
                                    // The sender may have logged out while the lookup was pending,
                                    // in which case nothing is sent.
                                    if (!sender.isOnline()) {
                                        return;
                                    }
                                    // A lookup error and an empty result both give the
                                    // unknown-player reply. resolved is only read when error is
                                    // null.
                                    if (error == null && !resolved.isEmpty()) {
                                        this.menus.open(
                                                sender,
                                                resolved.get().uuid(),
                                                resolved.get().name(),
                                                0);
                                    } else {
                                        this.plugin.getMessageManager()
                                                .send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
                                    }
                                },
                                () -> {},
                                0L));
    }
}
