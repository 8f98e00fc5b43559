/*
 * Finds the LuckPerms API through reflection. The Method handles are resolved once under a lock
 * and then reused for every check. check walks from the user manager to the user, then to its
 * cached permission data, then to the verdict. It maps the verdict's enum name to true, false or
 * null. If the classes are absent the missing flag is set, and after that api returns null without
 * touching the classpath again.
 */
package codes.castled.allium.portable;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * LuckPerms lookup for the native permission-aware surfaces, done through
 * reflection so LuckPerms stays optional. When the API (or a non-loaded
 * player) isn't available the caller falls back to whatever check it already
 * has, so a missing verdict never locks a player out.
 */
public final class NativePermissions {

    private static final Object LOCK = new Object();
    /**
     * Read without the lock. Once true it stays true for the life of the process.
     */
    private static volatile boolean missing;
    /**
     * Assigned last in api, so a non-null provider means every other handle is already set.
     */
    private static Method provider;
    private static Method userManager;
    private static Method getUser;
    private static Method cachedData;
    private static Method permissionData;
    private static Method checkPermission;

    private NativePermissions() {
    }

    /** True when the LuckPerms API resolves; false means "no verdict possible". */
    public static boolean available() {
        return api() != null;
    }

    /**
     * Asks LuckPerms whether the player (online or not, as long as LuckPerms has
     * their data loaded) holds the permission. Returns null when LuckPerms is
     * unavailable, the user isn't loaded, or the verdict is UNDEFINED — callers
     * decide the fallback, because "not configured" must not read as "denied".
     */
    public static Boolean check(UUID player, String permission) {
        // A null or empty input gives no verdict rather than a denial.
        if (player == null || permission == null || permission.isEmpty()) {
            return null;
        }
        Object api = api();
        if (api == null) {
            return null;
        }
        try {
            Object users = userManager.invoke(api);
            Object user = getUser.invoke(users, player);
            if (user == null) {
                return null;
            }
            // Chains the cached-data manager into its permission data, then asks that data for the
            // permission.
            Object data = permissionData.invoke(cachedData.invoke(user));
            Object verdict = checkPermission.invoke(data, permission);
            // Compares the enum's name so no LuckPerms enum type has to be linked here. Any name
            // other than TRUE or FALSE, or a null verdict, returns null.
            String name = verdict == null ? "" : ((Enum<?>) verdict).name();
            if ("TRUE".equals(name)) {
                return Boolean.TRUE;
            }
            if ("FALSE".equals(name)) {
                return Boolean.FALSE;
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // A broken/partial LuckPerms install mid-call must not crash the
            // caller; "no verdict" routes to its fallback instead.
            return null;
        }
    }

    /** Permission check with a caller-chosen fallback for the no-verdict cases. */
    public static boolean has(UUID player, String permission, boolean fallback) {
        Boolean verdict = check(player, permission);
        // For example, has(id, node, true) grants when LuckPerms is absent or the permission is
        // undefined.
        return verdict == null ? fallback : verdict;
    }

    private static Object api() {
        if (missing) {
            return null;
        }
        try {
            // Each caller passes through this lock before check reads the handles, which makes the
            // handles written here visible to it.
            synchronized (LOCK) {
                if (provider == null) {
                    ClassLoader loader = NativePermissions.class.getClassLoader();
                    // Passing false loads the classes without running their static initializers.
                    Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider",
                            false, loader);
                    Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms", false, loader);
                    Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager",
                            false, loader);
                    Class<?> userClass = Class.forName("net.luckperms.api.model.user.User", false, loader);
                    Class<?> cachedDataManagerClass = Class.forName(
                            "net.luckperms.api.cacheddata.CachedDataManager", false, loader);
                    Class<?> cachedPermissionDataClass = Class.forName(
                            "net.luckperms.api.cacheddata.CachedPermissionData", false, loader);
                    userManager = apiClass.getMethod("getUserManager");
                    getUser = userManagerClass.getMethod("getUser", UUID.class);
                    cachedData = userClass.getMethod("getCachedData");
                    permissionData = cachedDataManagerClass.getMethod("getPermissionData");
                    checkPermission = cachedPermissionDataClass.getMethod("checkPermission", String.class);
                    // If any earlier lookup throws, provider stays null and a later call retries
                    // the whole block.
                    provider = providerClass.getMethod("get");
                }
            }
            return provider.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError notInstalled) {
            // No LuckPerms on this shape — remember that instead of probing the
            // classpath on every check.
            missing = true;
            return null;
        } catch (ReflectiveOperationException | RuntimeException notReady) {
            // LuckPerms is present but its API isn't ready yet; ask again on
            // the next call.
            return null;
        }
    }
}
