/*
 * Starts the chat takeover. A ChatRepository on the plugin's connection source and SQL dialect is
 * migrated first, then a ChatService on a one-worker pool (two on MySQL) is enabled, and the nickname
 * menu is set up beside it. Seven commands share the one service: nick, channel, delmsg and action
 * through its dispatch, clearchat, editnick (the menu) and realname. A reload parses the chat
 * settings during preparation and applies them on the apply phase; disable closes the menu and
 * the service.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.chat.ChatRepository;
import codes.castled.allium.chat.ChatService;
import codes.castled.allium.chat.NicknameEditorGui;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.storage.SqlDialect;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

/** Wires public chat, nicknames and their commands. */
public final class ChatModule extends AbstractModule {
    private ChatService chat;
    private NicknameEditorGui nicknameEditor;

    public ChatModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "chat";
    }

    @Override
    public void onEnable() {
        SqlDialect dialect = plugin.getDatabaseManager().dialect();
        ChatRepository repository = new ChatRepository(plugin.getDatabaseManager().connectionSource(), dialect);
        try {
            // Migrated before the service exists, so no profile load meets a missing table.
            repository.migrate();
        } catch (SQLException e) {
            throw new IllegalStateException("chat storage is unavailable: " + e.getMessage(), e);
        }
        ThreadPoolExecutor executor = plugin.getScheduler().boundedPool("Allium-Chat",
                dialect == SqlDialect.MYSQL ? 2 : 1, 512);
        chat = new ChatService(plugin, repository, executor);
        chat.enable();
        nicknameEditor = new NicknameEditorGui(plugin, chat);
        nicknameEditor.enable();
        for (CommandSpec spec : CoreCommandSpecs.CHAT_SPECS) {
            register(spec, chat::dispatch);
        }
        register(CoreCommandSpecs.CLEAR_CHAT, chat::clearChat);
        NicknameEditorGui gui = nicknameEditor;
        register(CoreCommandSpecs.EDITNICK, context -> chat.openNicknameEditor(context, gui));
        register(CoreCommandSpecs.REALNAME, chat::realName);
        plugin.logger().info("Chat enabled: /nick, /channel, /delmsg, /action, /clearchat, /editnick, /realname.");
    }

    private void register(CommandSpec spec, Consumer<BukkitCommandContext> action) {
        plugin.getCommandManager().register(new SpecCommandHandler() {
            @Override
            public CommandSpec spec() {
                return spec;
            }

            @Override
            public void execute(BukkitCommandContext context) {
                action.accept(context);
            }
        });
    }

    @Override
    public void onDisable() {
        if (nicknameEditor != null) {
            nicknameEditor.disable();
        }
        nicknameEditor = null;
        if (chat != null) {
            chat.close();
        }
        chat = null;
    }

    /** The chat service, or {@code null} while the module is not running. */
    public ChatService chat() {
        return chat;
    }

    @Override
    public ReloadCoordinator.Prepared prepareReload(FileConfiguration config) {
        return chat == null ? null : chat.prepareReload(config);
    }
}
