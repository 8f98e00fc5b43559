// Stand-in for the Paper server: puts the running server into the static Bukkit facade (and takes it out on stop, for tests).
package codes.castled.standin;

import java.lang.reflect.Field;
import org.bukkit.Bukkit;
import org.bukkit.Server;

final class Facade {
    private Facade() {}
    static synchronized void install(Server server) { clear(null); Bukkit.setServer(server); }
    static synchronized void uninstall(Server server) { clear(server); }
    private static void clear(Server only) {
        try {
            Field f = Bukkit.class.getDeclaredField("server");
            f.setAccessible(true);
            if (only == null || f.get(null) == only) f.set(null, null);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Bukkit facade", e); }
    }
}
