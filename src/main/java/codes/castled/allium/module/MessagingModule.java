/*
 * Sets up private messaging and the ignore list, and registers their commands. onEnable prepares
 * the ignore table first, then starts IgnoreService on its own worker pool, then MessagingService,
 * which takes the ignore service. The commands are registered only after both services exist,
 * because each one is built around a running service. The two services are kept in fields so that
 * other modules can reach them through the getters. ModerationModule uses this to attach its
 * vanish and mute sources to the messaging service.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.messaging.IgnoreCommands;
import codes.castled.allium.command.messaging.MessageSoundsCommand;
import codes.castled.allium.command.messaging.MsgCommand;
import codes.castled.allium.command.messaging.MsgToggleCommand;
import codes.castled.allium.command.messaging.ReplyCommand;
import codes.castled.allium.command.messaging.SocialSpyCommand;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.messaging.IgnoreService;
import codes.castled.allium.messaging.MessagingService;

import java.sql.SQLException;

import org.bukkit.entity.Player;

/**
 * Wires private messaging and the ignore list: {@code /msg}, {@code /reply}, {@code /replytoggle},
 * {@code /ignore}, {@code /unignore}, {@code /msgtoggle}, {@code /socialspy} and {@code /messagesounds}.
 */
public final class MessagingModule extends AbstractModule {
    private IgnoreService ignores;
    private MessagingService messaging;

    public MessagingModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "messaging";
    }

    @Override
    public void onEnable() {
        // The repository is given the plugin's shared connection source and SQL dialect, with the
        // wall clock as its time source.
        IgnoreRepository repository = new IgnoreRepository(
                plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(),
                System::currentTimeMillis);
        // The schema is migrated before any service touches the table. A failure is rethrown
        // unchecked, so the module never reaches a half-started state where commands are
        // registered against missing storage.
        try {
            repository.migrate();
        } catch (SQLException e) {
            throw new IllegalStateException("ignore list storage is unavailable: " + e.getMessage(), e);
        }
        // The ignore service is enabled before the messaging service is constructed, so messaging
        // only ever sees an ignore service that is already running.
        ignores = new IgnoreService(plugin, repository, plugin.getScheduler()
                .boundedPool("Allium-Ignores", 1, 256));
        ignores.enable();
        messaging = new MessagingService(plugin, ignores);
        messaging.enable();
        plugin.getCommandManager().register(new MsgCommand(plugin, messaging));
        plugin.getCommandManager().register(new ReplyCommand(messaging));
        plugin.getCommandManager().register(new SpecCommandHandler() {
            @Override
            public CommandSpec spec() {
                return CoreCommandSpecs.REPLY_TOGGLE;
            }

            @Override
            public void execute(BukkitCommandContext context) {
                // Arguments are checked before the sender type. A console sender that types
                // "/replytoggle x" therefore gets the usage line, and only a bare "/replytoggle"
                // from the console gets PLAYER_ONLY.
                if (context.args().length != 0) {
                    context.sendInvalidArgs(spec().selfUsage());
                    return;
                }
                if (!(context.sender() instanceof Player self)) {
                    plugin.getMessageManager().send(context.sender(), Messages.PLAYER_ONLY);
                    return;
                }
                messaging.toggleReplyMode(self);
            }
        });
        plugin.getCommandManager().register(new IgnoreCommands.Ignore(plugin, messaging, ignores));
        plugin.getCommandManager().register(new IgnoreCommands.Unignore(plugin, ignores));
        plugin.getCommandManager().register(new MsgToggleCommand(plugin, messaging));
        plugin.getCommandManager().register(new SocialSpyCommand(plugin));
        plugin.getCommandManager().register(new MessageSoundsCommand(plugin));
        // The last part of the log line depends on messagingPreferences(). Without an enabled
        // preferences module, it warns that players have no way to switch messages off.
        plugin.logger().info("Private messaging enabled: /msg, /reply, /ignore, /unignore, /msgtoggle, "
                + "/messagesounds, /socialspy"
                + (messagingPreferences() ? "."
                : "; the preferences module is off, so nobody can turn messages off."));
    }

    /** Whether the preferences module is present and enabled. */
    private boolean messagingPreferences() {
        // The pattern test is false for null as well as for any other module type. A missing
        // "preferences" module therefore reads as disabled, without a separate null check.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module
                && module.isEnabled();
    }

    @Override
    public void onDisable() {
        // Both services are checked for null because onEnable may have thrown before creating
        // them. Messaging is stopped before the ignore service it depends on.
        if (messaging != null) {
            messaging.disable();
        }
        if (ignores != null) {
            ignores.disable();
        }
    }

    public MessagingService messaging() {
        return messaging;
    }

    public IgnoreService ignores() {
        return ignores;
    }
}
