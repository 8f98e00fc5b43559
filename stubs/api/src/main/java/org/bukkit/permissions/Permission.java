// Stand-in for org.bukkit.permissions.Permission, written from the plug-in's calls.
package org.bukkit.permissions;

public class Permission {
}
