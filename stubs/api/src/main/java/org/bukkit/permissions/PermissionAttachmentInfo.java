// Stand-in for org.bukkit.permissions.PermissionAttachmentInfo (Bukkit API), written from the plug-in's calls.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    /**
     * Bukkit's version also takes the permissible and attachment.
     */
    public PermissionAttachmentInfo(String permission, boolean value) {
        if (permission == null) {
            throw new IllegalArgumentException("Permission may not be null");
        }
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
