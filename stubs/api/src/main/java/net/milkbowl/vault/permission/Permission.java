// Stand-in for net.milkbowl.vault.permission.Permission, written from the plug-in's calls.
package net.milkbowl.vault.permission;

public abstract class Permission {
}
