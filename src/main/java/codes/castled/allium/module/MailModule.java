/*
 * Assembles the mail service and the /mail command. It draws on the shared database connection
 * source, the player name index, the mail and ignore repositories, and a notification service.
 * Enable checks the name index, migrates both repositories and reads the server identity first.
 * Any failure throws IllegalStateException and stops the enable. The limits come from the mail
 * config section through this::limits, which re-reads the config on each call and falls back to
 * the defaults on a missing section or bad value.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.mail.MailCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.database.ServerIdentity;
import codes.castled.allium.mail.MailLimits;
import codes.castled.allium.mail.MailRepository;
import codes.castled.allium.mail.MailService;
import codes.castled.allium.messaging.IgnoreRepository;
import codes.castled.allium.messaging.NotificationRouter;
import codes.castled.allium.messaging.NotificationService;
import codes.castled.allium.storage.SqlDialect;

import java.io.IOException;
import java.sql.SQLException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The durable mail module: composition root for {@link MailService} and the
 * {@code /mail} command. It consumes the shared connection source and name index,
 * and announces through the messaging module's notifications when that module is
 * enabled.
 */
public final class MailModule extends AbstractModule {

    private MailService mail;

    public MailModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "mail";
    }

    @Override
    public void onEnable() {
        // Checked before any database work, so a missing index stops enable without migrating
        // anything.
        if (plugin.getPlayerNames() == null) {
            throw new IllegalStateException("mail needs the player name index, "
                    + "which is unavailable");
        }
        MailRepository repository = new MailRepository(
                plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            repository.migrate();
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "mail storage is unavailable: " + exception.getMessage(), exception);
        }
        // Ignores use the same connection source and dialect as mail. Unlike mail's failure, its
        // failure message leaves out the SQL error text.
        IgnoreRepository ignores = new IgnoreRepository(
                plugin.getDatabaseManager().connectionSource(),
                plugin.getDatabaseManager().dialect(), System::currentTimeMillis);
        try {
            ignores.migrate();
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "mail ignore storage is unavailable", exception);
        }
        String serverId = serverId();
        // Announcements flow through the messaging module when it is enabled; otherwise
        // a local router is used.
        NotificationService notifications =
                plugin.getModuleManager().getModule("messaging") instanceof MessagingModule messaging
                        && messaging.isEnabled()
                        ? messaging.messaging().notifications()
                        : new NotificationRouter(plugin);
        // this::limits is passed as a supplier, so config changes are seen each time the service
        // asks for limits. The pool's first numeric argument is 1 on SQLite and 2 otherwise.
        mail = new MailService(plugin, repository, ignores, plugin.getPlayerNames(),
                notifications,
                plugin.getScheduler().boundedPool("Allium-Mail",
                        plugin.getDatabaseManager().dialect() == SqlDialect.SQLITE ? 1 : 2, 512),
                serverId, this::limits);
        mail.enable();
        plugin.getCommandManager().register(new MailCommand(plugin, mail));
        // The logged figures come from this call. For example, windowMillis 60000 prints "60s",
        // textExpiryMillis 0 prints "never", and 2_592_000_000 prints "after 30 days".
        MailLimits limits = limits();
        plugin.logger().info("Mail enabled on " + plugin.getDatabaseManager().getType()
                + " (server " + serverId + "): mailbox " + limits.mailboxSize()
                + ", " + limits.sendsPerWindow() + " sends per "
                + limits.windowMillis() / 1000L + "s, text expires "
                + (limits.textExpiryMillis() == 0L
                        ? "never" : "after " + limits.textExpiryMillis() / 86_400_000L + " days")
                + ", gifts up to " + limits.giftMaxItems() + " items.");
    }

    @Override
    public void onDisable() {
        // The field is not cleared here, so mail() still returns the service after disable. It is
        // null only when enable failed before the service was built.
        if (mail != null) {
            mail.disable();
        }
    }

    public MailService mail() {
        return mail;
    }

    private MailLimits limits() {
        // A missing mail section uses the defaults outright.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("mail");
        if (section == null) {
            return MailLimits.DEFAULTS;
        }
        try {
            // Seconds are multiplied by 1000 and days by 86_400_000. The default 30 days gives
            // 2_592_000_000 ms, and 0 days means text never expires. The expiry default is the
            // literal 30, not a value taken from DEFAULTS.
            return new MailLimits(
                    section.getInt("mailbox-size", MailLimits.DEFAULTS.mailboxSize()),
                    section.getInt("rate-limit.sends", MailLimits.DEFAULTS.sendsPerWindow()),
                    section.getLong("rate-limit.per-seconds",
                            MailLimits.DEFAULTS.windowMillis() / 1000L) * 1000L,
                    section.getInt("body-max-length", MailLimits.DEFAULTS.bodyMaxLength()),
                    section.getLong("text-expiry-days", 30L) * 86_400_000L,
                    section.getInt("gift.max-items", MailLimits.DEFAULTS.giftMaxItems()));
        } catch (IllegalArgumentException exception) {
            // A bad setting falls back to the defaults instead of disabling mail.
            plugin.logger().warning("Invalid mail setting ("
                    + exception.getMessage() + "); using the defaults.");
            return MailLimits.DEFAULTS;
        }
    }

    /**
     * Same identity read as the kits module. An IOException is wrapped so enable fails with a
     * clear message.
     */
    private String serverId() {
        try {
            return ServerIdentity.load(plugin.getDataFolder().toPath());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read the Allium server identity", exception);
        }
    }
}
