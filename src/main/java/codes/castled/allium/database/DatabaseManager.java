/*
 * Opens Allium's database from the root config's "database" section and hands out plain JDBC
 * connections. database.type picks the backend through SqlDialect.fromConfig: SQLite, the
 * default, lives in allium.db directly inside the plugin's data folder; MYSQL and MARIADB both
 * connect through the MariaDB driver to database.host, database.port, database.database with
 * database.username and database.password, plus any string pairs under database.properties. The
 * drivers come from the server's class path and are loaded by class name. There is no pool: every
 * connection() call opens a fresh autocommit connection that the caller closes. SQLite connections
 * get foreign keys and a busy timeout on each open, and connect switches the file to WAL once,
 * since the economy schema refuses anything else. shutdown only stops new connections and, on
 * SQLite, folds the write-ahead log back into the main file.
 */
package codes.castled.allium.database;

import codes.castled.allium.PluginStart;
import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/** Owns the plugin's database settings and opens its JDBC connections. */
public final class DatabaseManager {
    /** The SQLite database file, resolved inside the plugin's data folder. */
    public static final String SQLITE_FILE = "allium.db";
    static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";
    /** How long an SQLite statement waits for another connection's lock before failing. */
    static final int SQLITE_BUSY_TIMEOUT_MILLIS = 5_000;
    /** Schema names are limited so they can sit in the JDBC URL without escaping. */
    private static final String SAFE_NAME = "[A-Za-z0-9_$-]{1,64}";
    /** Host names or addresses, including bracketed IPv6 literals, but nothing that ends the authority. */
    private static final String SAFE_HOST = "[A-Za-z0-9._:\\[\\]-]{1,255}";

    private final PluginStart plugin;
    private final ConnectionSource source = this::getConnection;

    /** The backend in use; null until connect has succeeded. */
    private volatile @Nullable SqlDialect type;
    private volatile @Nullable Driver driver;
    private volatile String url;
    private volatile Properties properties = new Properties();
    private volatile boolean closed;

    public DatabaseManager(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Reads the settings, loads the driver and opens one connection to prove the database is
     * reachable. Any failure propagates, leaving the manager unconnected. Calling it again after
     * success does nothing.
     */
    public synchronized void connect() throws SQLException {
        if (closed) throw new SQLException("The database manager has been shut down");
        if (type != null) return;
        FileConfiguration config = plugin.getConfig();
        // A missing key means SQLite; an unknown name fails with SqlDialect's message.
        SqlDialect dialect;
        try {
            dialect = SqlDialect.fromConfig(config == null ? "SQLITE"
                    : config.getString("database.type", "SQLITE"));
        } catch (IllegalArgumentException invalid) {
            throw new SQLException(invalid.getMessage(), invalid);
        }
        Properties settings = new Properties();
        String target;
        String driverClass;
        if (dialect == SqlDialect.SQLITE) {
            File folder = plugin.getDataFolder();
            Path file = folder.toPath().resolve(SQLITE_FILE).toAbsolutePath();
            try {
                Files.createDirectories(file.getParent());
            } catch (java.io.IOException exception) {
                throw new SQLException("Cannot create the data folder " + file.getParent(), exception);
            }
            target = "jdbc:sqlite:" + file;
            driverClass = SQLITE_DRIVER;
            // Transactions take the write lock at BEGIN, so a read-then-write transaction waits out
            // busy_timeout instead of failing at once with SQLITE_BUSY when another writer is active.
            settings.setProperty("transaction_mode", "IMMEDIATE");
        } else {
            target = mysqlUrl(config, settings);
            driverClass = MARIADB_DRIVER;
        }
        Driver loaded = loadDriver(driverClass);
        // The fields are published only after the first connection has been checked, so a failed
        // connect leaves getType null.
        this.driver = loaded;
        this.url = target;
        this.properties = settings;
        try (Connection connection = open(loaded, target, settings, dialect)) {
            if (dialect == SqlDialect.SQLITE) {
                enableWal(connection);
            } else if (!connection.isValid(10)) {
                throw new SQLException("The MySQL/MariaDB server did not answer a validity check");
            }
        } catch (SQLException | RuntimeException failure) {
            this.driver = null;
            throw failure;
        }
        this.type = dialect;
        plugin.logger().info("Database connected: " + describe(dialect, config));
    }

    /** The shared source every repository takes its connections from. */
    public ConnectionSource connectionSource() {
        return source;
    }

    /** The SQL dialect of the connected backend; fails before connect has succeeded. */
    public SqlDialect dialect() {
        SqlDialect current = type;
        if (current == null) throw new IllegalStateException("The database is not connected");
        return current;
    }

    /** The connected backend, or null while unconnected. */
    public @Nullable SqlDialect getType() {
        return type;
    }

    /**
     * Opens a new autocommit connection, which the caller must close. It fails once shutdown has
     * run or when connect never succeeded.
     */
    public Connection getConnection() throws SQLException {
        SqlDialect dialect = type;
        Driver current = driver;
        if (closed) throw new SQLException("The database has been shut down");
        if (dialect == null || current == null) throw new SQLException("The database is not connected");
        return open(current, url, properties, dialect);
    }

    /**
     * Refuses new connections from here on. On SQLite the write-ahead log is checkpointed into the
     * main file as a best effort, so the file copied after a stop is complete.
     */
    public synchronized void shutdown() {
        if (closed) return;
        SqlDialect dialect = type;
        Driver current = driver;
        if (dialect == SqlDialect.SQLITE && current != null) {
            try (Connection connection = open(current, url, properties, dialect);
                 Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
            } catch (SQLException | RuntimeException exception) {
                plugin.logger().warning("Could not checkpoint the SQLite database on shutdown: "
                        + exception.getMessage());
            }
        }
        closed = true;
    }

    private static Connection open(Driver driver, String url, Properties settings, SqlDialect dialect)
            throws SQLException {
        Connection connection = driver.connect(url, settings);
        // Driver.connect answers null for a URL it does not handle.
        if (connection == null) throw new SQLException("The JDBC driver rejected " + redact(url));
        try {
            if (!connection.getAutoCommit()) connection.setAutoCommit(true);
            if (dialect == SqlDialect.SQLITE) {
                // Both settings are per connection in SQLite, so every new connection needs them.
                try (Statement statement = connection.createStatement()) {
                    statement.execute("PRAGMA foreign_keys=ON");
                    statement.execute("PRAGMA busy_timeout=" + SQLITE_BUSY_TIMEOUT_MILLIS);
                }
            }
            return connection;
        } catch (SQLException | RuntimeException failure) {
            try {
                connection.close();
            } catch (SQLException suppressed) {
                failure.addSuppressed(suppressed);
            }
            throw failure;
        }
    }

    /** WAL is stored in the database file, so switching once covers every later connection. */
    private static void enableWal(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode=WAL");
            try (var result = statement.executeQuery("PRAGMA journal_mode")) {
                if (!result.next() || !"wal".equalsIgnoreCase(result.getString(1))) {
                    throw new SQLException("SQLite could not switch the database to WAL mode");
                }
            }
        }
    }

    private static Driver loadDriver(String className) throws SQLException {
        try {
            Class<?> type = Class.forName(className, true, DatabaseManager.class.getClassLoader());
            return (Driver) type.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException missing) {
            throw new SQLException("The JDBC driver " + className + " is not on the server's class path", missing);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError failure) {
            throw new SQLException("The JDBC driver " + className + " could not be loaded: " + failure, failure);
        }
    }

    /**
     * Builds the MariaDB URL from the config and fills the credentials and extra properties into
     * settings. Host and schema are checked, so config text cannot add URL parameters.
     */
    private static String mysqlUrl(@Nullable FileConfiguration config, Properties settings) throws SQLException {
        if (config == null) throw new SQLException("database.host is required for MySQL/MariaDB");
        String host = config.getString("database.host", "localhost").trim();
        int port = config.getInt("database.port", 3306);
        String database = config.getString("database.database", "allium").trim();
        if (!host.matches(SAFE_HOST)) throw new SQLException("database.host is not a valid host name: '" + host + "'");
        if (port < 1 || port > 65535) throw new SQLException("database.port must be between 1 and 65535, not " + port);
        if (!database.matches(SAFE_NAME)) {
            throw new SQLException("database.database must be 1 to 64 letters, digits, '_', '$' or '-'");
        }
        ConfigurationSection extra = config.getConfigurationSection("database.properties");
        if (extra != null) {
            for (String key : extra.getKeys(false)) {
                Object value = extra.get(key);
                if (value != null) settings.setProperty(key, String.valueOf(value));
            }
        }
        // Credentials are set last, so database.properties cannot override them.
        settings.setProperty("user", config.getString("database.username", "root"));
        settings.setProperty("password", config.getString("database.password", ""));
        return "jdbc:mariadb://" + host + ":" + port + "/" + database;
    }

    private String describe(SqlDialect dialect, @Nullable FileConfiguration config) {
        if (dialect == SqlDialect.SQLITE) return "SQLite (" + SQLITE_FILE + ")";
        String raw = config == null ? "MYSQL" : config.getString("database.type", "MYSQL");
        return raw.trim().toUpperCase(Locale.ROOT) + " (" + redact(url) + ")";
    }

    /** The URL never holds credentials, but anything after '?' is cut in case a driver adds some. */
    private static String redact(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
