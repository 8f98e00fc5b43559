/*
 * Implements /ignore and /unignore as two handlers that share nameOf for showing stored player
 * ids. Both read the caller's roster from IgnoreService first, and a null roster stops them with
 * PREFERENCES_UNAVAILABLE. Ignore lists the roster when given no arguments, or finds a visible
 * online player and adds them after the self and exemption checks. Unignore matches the typed name
 * against the roster itself, so it does not need the ignored player to be online. Changes are
 * reported right away, and a callback adds IGNORE_FAILED if the store later reports failure.
 */
package codes.castled.allium.command.messaging;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreService;
import codes.castled.allium.messaging.MessagingService;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class IgnoreCommands {
    private IgnoreCommands() {}

    /**
     * Falls back to the UUID string when the server knows no name, so listing and name matching
     * always have text to use.
     */
    private static String nameOf(UUID id) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return offline.getName() != null ? offline.getName() : id.toString();
    }

    public static final class Ignore implements SpecCommandHandler {
        private final PluginStart plugin;
        private final MessagingService messaging;
        private final IgnoreService ignores;

        public Ignore(PluginStart plugin, MessagingService messaging, IgnoreService ignores) {
            this.plugin = plugin;
            this.messaging = messaging;
            this.ignores = ignores;
        }

        @Override
        public CommandSpec spec() {
            return CoreCommandSpecs.IGNORE;
        }

        @Override
        public void execute(BukkitCommandContext context) {
            if (!(context.sender() instanceof Player player)) {
                plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
                return;
            }
            // A null roster means the preferences are unavailable, not an empty list.
            Set<UUID> roster = ignores.list(player.getUniqueId());
            if (roster == null) {
                plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
                return;
            }
            if (context.args().length == 0) {
                if (roster.isEmpty()) {
                    plugin.getMessageManager().send(player, Messages.IGNORE_LIST_EMPTY);
                } else {
                    ArrayList<String> names = new ArrayList<>();
                    // Names are resolved one entry at a time, in the set's iteration order.
                    roster.forEach(id -> names.add(nameOf(id)));
                    plugin.getMessageManager().send(player, Messages.IGNORE_LIST, "{players}",
                            String.join(", ", names));
                }
                return;
            }
            String raw = context.args()[0];
            Player target = messaging.find(player, raw);
            // A player the sender cannot see is reported as not found, and the typed text passes
            // through MessagingService.safeName before it is echoed.
            if (target == null || !messaging.visibleTo(player, target)) {
                plugin.getMessageManager().send(player, Messages.PLAYER_NOT_FOUND, "{player}",
                        MessagingService.safeName(raw));
                return;
            }
            if (target.equals(player)) {
                plugin.getMessageManager().send(player, Messages.IGNORE_SELF);
                return;
            }
            // A target with allium.chat.ignoreexempt cannot be ignored.
            if (target.hasPermission("allium.chat.ignoreexempt")) {
                plugin.getMessageManager().send(player, Messages.IGNORE_EXEMPT, "{player}", target.getName());
                return;
            }
            String name = target.getName();
            // add returns an immediate outcome, which picks the reply below. Separately the
            // callback gets a success flag and sends IGNORE_FAILED only while the player is still
            // online, so a DONE reply can be followed by a failure message.
            switch (ignores.add(player.getUniqueId(), target.getUniqueId(), ok -> {
                if (!ok && player.isOnline()) {
                    UtilitySupport.send(plugin, player, Messages.IGNORE_FAILED);
                }
            })) {
                case DONE -> plugin.getMessageManager().send(player, Messages.IGNORE_ADDED,
                        "{player}", name);
                case UNCHANGED -> plugin.getMessageManager().send(player, Messages.IGNORE_ALREADY,
                        "{player}", name);
                case FULL -> plugin.getMessageManager().send(player, Messages.IGNORE_FULL);
                // NOT_LOADED gives the same reply as a null roster.
                case NOT_LOADED -> plugin.getMessageManager().send(player,
                        Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
            }
        }
    }

    public static final class Unignore implements SpecCommandHandler {
        private final PluginStart plugin;
        private final IgnoreService ignores;

        public Unignore(PluginStart plugin, IgnoreService ignores) {
            this.plugin = plugin;
            this.ignores = ignores;
        }

        @Override
        public CommandSpec spec() {
            return CoreCommandSpecs.UNIGNORE;
        }

        @Override
        public void execute(BukkitCommandContext context) {
            if (!(context.sender() instanceof Player player)) {
                plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
                return;
            }
            // Only the first argument is used; extra arguments are ignored.
            if (context.args().length < 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            Set<UUID> roster = ignores.list(player.getUniqueId());
            if (roster == null) {
                plugin.getMessageManager().send(player, Messages.PREFERENCES_UNAVAILABLE, "{player}", player.getName());
                return;
            }
            String raw = context.args()[0];
            // Matches case-insensitively against names of ids already in the roster, and the first
            // match wins. An entry with no known name matches only its UUID text.
            UUID target = roster.stream()
                    .filter(id -> nameOf(id).equalsIgnoreCase(raw))
                    .findFirst()
                    .orElse(null);
            if (target == null) {
                plugin.getMessageManager().send(player, Messages.IGNORE_NOT_IGNORED, "{player}",
                        MessagingService.safeName(raw));
                return;
            }
            String name = nameOf(target);
            // IGNORE_REMOVED is sent straight away whatever the callback later reports; a false
            // flag only adds IGNORE_FAILED for an online player.
            ignores.remove(player.getUniqueId(), target, ok -> {
                if (!ok && player.isOnline()) UtilitySupport.send(plugin, player, Messages.IGNORE_FAILED);
            });
            plugin.getMessageManager().send(player, Messages.IGNORE_REMOVED,
                    "{player}", name);
        }
    }
}
