// Stand-in for org.bukkit.permissions.PermissionDefault, written from the plug-in's calls.
package org.bukkit.permissions;

public enum PermissionDefault {
}
