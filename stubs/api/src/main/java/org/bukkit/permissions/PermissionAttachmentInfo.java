// Stand-in for org.bukkit.permissions.PermissionAttachmentInfo, written from the plug-in's calls.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
}
