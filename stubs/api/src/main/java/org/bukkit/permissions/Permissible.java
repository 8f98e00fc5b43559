// Stand-in for org.bukkit.permissions.Permissible (Bukkit API), written from the plug-in's calls.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    void recalculatePermissions();
}
