/*
 * One player's named homes, kept as one properties file per player (<uuid>.properties) in a homes
 * directory. Each key is a lower-case home name and each value a position encoded as
 * world;x;y;z;yaw;pitch. Every call reads the file afresh and every change rewrites it through a
 * temporary file moved over the old one, so an instance can be built per command and thrown away.
 * The runtime supplies the player's current position and the teleport as callbacks, so this class
 * touches no server API; replies go to a string consumer, already coloured with section signs.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Set, use, rename, delete and list a player's homes. */
public final class Homes {

    /** Name used when a command gives none. */
    public static final String DEFAULT_NAME = "home";

    /** The four home commands; command is the command's name. */
    public enum Action {
        SET("sethome"),
        TELEPORT("home"),
        DELETE("delhome"),
        LIST("homes");

        public final String command;

        Action(String command) {
            this.command = command;
        }

        /** Every action but the listing takes an optional home name. */
        public boolean acceptsName() {
            return this != LIST;
        }

        /** Using and deleting complete existing names; setting takes a new one. */
        public boolean suggestsNames() {
            return this == TELEPORT || this == DELETE;
        }
    }

    /** A place in a world, the world given by id or name. */
    public static final class Position {
        public final String world;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;

        public Position(String world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        String encode() {
            return world + ";" + x + ";" + y + ";" + z + ";" + yaw + ";" + pitch;
        }

        /** Exactly six fields, else null. */
        static Position decode(String encoded) {
            if (encoded == null) return null;
            String[] parts = encoded.split(";");
            if (parts.length != 6) return null;
            try {
                return new Position(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                        Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    private final Path file;
    private final int limit;
    private final Supplier<Position> here;
    private final Predicate<Position> teleport;

    /**
     * limit is the most homes the owner may hold; it is checked only when a new name is set.
     */
    public Homes(Path directory, UUID owner, int limit, Supplier<Position> here, Predicate<Position> teleport) {
        this.file = directory.resolve(owner + ".properties");
        this.limit = limit;
        this.here = here;
        this.teleport = teleport;
    }

    /** Runs one action; a null name means the default home. */
    public void execute(Action action, String name, Consumer<String> reply) {
        String key = name == null ? null : name.toLowerCase(Locale.ROOT);
        if (key != null && !key.matches("[a-z0-9_-]{1,32}")) {
            reply.accept("\u00a7cHome names use letters, digits, - and _ (up to 32).");
            return;
        }
        Properties homes;
        try {
            homes = load();
        } catch (IOException failed) {
            reply.accept("\u00a7cYour homes could not be read.");
            return;
        }
        switch (action) {
            case SET: {
                String target = key == null ? DEFAULT_NAME : key;
                if (!homes.containsKey(target) && homes.size() >= limit) {
                    reply.accept("\u00a7cYou can only have \u00a7f" + limit + " \u00a7chome(s). Delete one first.");
                    return;
                }
                homes.setProperty(target, here.get().encode());
                if (!save(homes)) {
                    reply.accept("\u00a7cYour home could not be saved.");
                    return;
                }
                reply.accept("\u00a7aSet the home \u00a7f" + target + "\u00a7a.");
                return;
            }
            case TELEPORT: {
                String target = key;
                // Without a name the default home is used, or the only home when there is one.
                if (target == null) {
                    target = !homes.containsKey(DEFAULT_NAME) && homes.size() == 1
                            ? homes.stringPropertyNames().iterator().next() : DEFAULT_NAME;
                }
                Position position = Position.decode(homes.getProperty(target));
                if (position == null) {
                    reply.accept(homes.isEmpty() ? "\u00a77You have no homes. Set one with \u00a7f/sethome\u00a77."
                            : "\u00a7cNo home named \u00a7f" + target + "\u00a7c.");
                    return;
                }
                if (!teleport.test(position)) {
                    reply.accept("\u00a7cThe world of home \u00a7f" + target + " \u00a7cis not available.");
                    return;
                }
                reply.accept("\u00a7aTeleported to \u00a7f" + target + "\u00a7a.");
                return;
            }
            case DELETE: {
                String target = key == null ? DEFAULT_NAME : key;
                if (homes.remove(target) == null) {
                    reply.accept("\u00a7cNo home named \u00a7f" + target + "\u00a7c.");
                    return;
                }
                if (!save(homes)) {
                    reply.accept("\u00a7cYour homes could not be saved.");
                    return;
                }
                reply.accept("\u00a7aDeleted the home \u00a7f" + target + "\u00a7a.");
                return;
            }
            default: {
                List<String> names = sorted(homes);
                reply.accept(names.isEmpty() ? "\u00a77You have no homes. Set one with \u00a7f/sethome\u00a77."
                        : "\u00a7dHomes: \u00a7f" + String.join(", ", names));
            }
        }
    }

    /** Gives a home a new name; refused when the old one is missing or the new one is taken. */
    public void rename(String oldName, String newName, Consumer<String> reply) {
        String from = oldName.toLowerCase(Locale.ROOT);
        String to = newName.toLowerCase(Locale.ROOT);
        if (!to.matches("[a-z0-9_-]{1,32}")) {
            reply.accept("\u00a7cHome names use letters, digits, - and _ (up to 32).");
            return;
        }
        Properties homes;
        try {
            homes = load();
        } catch (IOException failed) {
            reply.accept("\u00a7cYour homes could not be read.");
            return;
        }
        String position = homes.getProperty(from);
        if (position == null) {
            reply.accept("\u00a7cNo home named \u00a7f" + from + "\u00a7c.");
            return;
        }
        if (homes.containsKey(to)) {
            reply.accept("\u00a7cA home named \u00a7f" + to + " \u00a7calready exists.");
            return;
        }
        homes.remove(from);
        homes.setProperty(to, position);
        if (!save(homes)) {
            reply.accept("\u00a7cYour homes could not be saved.");
            return;
        }
        reply.accept("\u00a7aRenamed the home \u00a7f" + from + " \u00a7ato \u00a7f" + to + "\u00a7a.");
    }

    /** Home names starting with the prefix (any case), sorted; empty when the file is unreadable. */
    public List<String> suggestions(String prefix) {
        String wanted = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        try {
            for (String name : sorted(load())) {
                if (name.startsWith(wanted)) out.add(name);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private static List<String> sorted(Properties homes) {
        List<String> names = new ArrayList<>(homes.stringPropertyNames());
        Collections.sort(names);
        return names;
    }

    private Properties load() throws IOException {
        Properties props = new Properties();
        if (!Files.isRegularFile(file)) return props;
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    private boolean save(Properties props) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    props.store(out, null);
                }
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tmp);
            }
            return true;
        } catch (IOException failed) {
            return false;
        }
    }
}
