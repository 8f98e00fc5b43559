/*
 * Finds the server's player-data directory by reflection rather than assuming a save path. It
 * calls getHandle on the server, scans the handle's class and its superclasses for instance fields
 * whose type has a public getPlayerDir returning File, and requires exactly one such field. The
 * directory reported by that field's object is returned as an absolute, normalized path. Any
 * failure along the way becomes a single IllegalStateException.
 */
package codes.castled.allium.mail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/** Resolves the native player-data directory without guessing a save path. */
public final class PlayerDataFiles {
    private PlayerDataFiles() {}
    public static Path directory(Server server) { return guardedDirectory(server); }
    /**
     * Taking Object lets any object be probed. One without a public getHandle fails with
     * NoSuchMethodException, which is wrapped below.
     */
    static Path guardedDirectory(Object server) {
    try {
        Object handle = server.getClass().getMethod("getHandle").invoke(server);
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = handle.getClass(); type != null; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                // getMethod sees only public methods, inherited ones included. Field types lacking
                // getPlayerDir are skipped through the ignored exception.
                try { if (field.getType().getMethod("getPlayerDir").getReturnType() == File.class) fields.add(field); }
                catch (NoSuchMethodException ignored) {}
            }
        // No or several storage-like fields make the layout ambiguous; never pick one.
        if (fields.size() != 1) throw new IllegalStateException("expected exactly one player storage field, found " + fields.size());
        Field field = fields.get(0); if (!field.trySetAccessible()) throw new IllegalStateException("player storage field is inaccessible: " + field);
        // A null field value means the storage object has not been created yet, so there is no
        // directory to ask for.
        Object storage = field.get(handle); if (storage == null) throw new IllegalStateException("native player storage is not initialized");
        File directory = (File) field.getType().getMethod("getPlayerDir").invoke(storage);
        if (directory == null) throw new IllegalStateException("native player-data directory is missing");
        // The returned path is absolute and free of dot segments.
        return directory.toPath().toAbsolutePath().normalize();
    } catch (ReflectiveOperationException | RuntimeException cause) {
        throw new IllegalStateException("Mail cannot verify saved receipts: native player-data directory unavailable on " + server.getClass().getName() + ". Mail is disabled rather than guessing a save path.", cause);
    }
    }
}
