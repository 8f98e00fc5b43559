/*
 * Bundles one command invocation (plugin, spec, sender, label and raw arguments) and gives
 * handlers shared helpers: choosing the player a command acts on, reporting bad usage, and sending
 * outcome messages. Every message is looked up through the spec's message keys and sent by the
 * plugin's message manager. Outcome messages go out at once, except on Folia with a scheduler,
 * where they are handed to the target's owning thread.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class BukkitCommandContext {

    private final PluginStart plugin;
    private final CommandSpec spec;
    private final CommandSender sender;
    private final String label;
    private final String[] args;

    public BukkitCommandContext(PluginStart plugin,
            CommandSpec spec,
            CommandSender sender,
            String label,
            String[] args) {

        // All five parts are required, and a null throws NullPointerException naming the
        // parameter, so the getters never return null.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.label = Objects.requireNonNull(label, "label");
        this.args = Objects.requireNonNull(args, "args");
    }

    public PluginStart plugin() {
        return this.plugin;
    }

    public CommandSpec spec() {
        return this.spec;
    }

    public CommandSender sender() {
        return this.sender;
    }

    public String label() {
        return this.label;
    }

    public String[] args() {
        return this.args;
    }

    /**
     * Uses the argument at targetArgIndex as a player name when it is present, and otherwise falls
     * back to the sender if that is a player. It returns null after messaging the sender in three
     * cases: the others permission is missing, the name matches no online player the sender can
     * see, or a non-player gave no target. With index 0, args ["Steve"] looks up Steve, while args
     * [] returns a player sender themself.
     */
    @Nullable
    public Player resolveSelfOrTarget(int targetArgIndex) {
        if (args.length > targetArgIndex) {
            String perm = spec.othersPermission();
            // A null or empty othersPermission means acting on others needs no extra permission.
            if (perm != null && !perm.isEmpty() && !sender.hasPermission(perm)) {
                plugin.getMessageManager().sendByKey(
                        sender,
                        spec.messageKeys().noPermissionKey(),
                        "{cmd}",
                        spec.canonicalName() + " for others");
                return null;
            }

            String input = args[targetArgIndex];
            Player target = plugin.getServer().getPlayer(input);
            // A player the sender cannot see gets the same not-found reply as a name that matches
            // no one.
            if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
                plugin.getMessageManager().sendByKey(
                        sender,
                        spec.messageKeys().playerNotFoundKey(),
                        "{player}",
                        input);
                return null;
            }

            return target;
        }

        if (sender instanceof Player p) {
            return p;
        }

        // Only a non-player sender with no target argument reaches here, since it has no self to
        // fall back on.
        sendInvalidArgs(spec.consoleUsage());
        return null;
    }

    public void sendInvalidArgs(String basicUsage) {
        CommandUsageCard.sendInvalid(plugin, sender, spec, label, basicUsage);
    }

    public void sendOutcome(CommandSender target, String outcomeSuffix, String... replacements) {
        String key = spec.messageKeys().outcomeKey(outcomeSuffix);
        // When outcomeKey gives null for this suffix, the outcome sends nothing.
        if (key == null) {
            return;
        }

        Runnable send = () -> plugin.getMessageManager().sendByKey(target, key, replacements);

        // Outside Folia, or with no scheduler, the message is sent on the calling thread.
        if (!BukkitServerThread.isFolia() || plugin.getScheduler() == null) {
            send.run();
            return;
        }

        // On Folia, deliver on the target's owning thread and skip players who have gone offline meanwhile.
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), target, () -> {
            if (target instanceof Player player && !player.isOnline()) {
                return;
            }
            send.run();
        });
    }
}
