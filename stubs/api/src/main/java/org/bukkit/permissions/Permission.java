// Stand-in for org.bukkit.permissions.Permission (Bukkit API), written from the plug-in's calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    /**
     * The default is fixed once the object is built here, while Bukkit's Permission also has
     * setDefault to change it.
     */
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The live child map: changes take effect after recalculatePermissibles(). */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Makes every permissible subscribed to this permission recompute its effective permissions. */
    public void recalculatePermissibles() {
        PluginManager manager = pluginManager();
        // With no server this stub just returns, while Bukkit's version goes through
        // Bukkit.getServer() directly and throws when none is set.
        if (manager == null) {
            return;
        }
        manager.recalculatePermissionDefaults(this);
        for (Permissible permissible : manager.getPermissionSubscriptions(name)) {
            permissible.recalculatePermissions();
        }
    }

    // The server's plug-in manager; null when no server is running.
    private static PluginManager pluginManager() {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
    }
}
