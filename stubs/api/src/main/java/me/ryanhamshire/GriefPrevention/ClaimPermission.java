// Stand-in for me.ryanhamshire.GriefPrevention.ClaimPermission (GriefPrevention), written from the plug-in's calls.
package me.ryanhamshire.GriefPrevention;

// Trust levels from highest to lowest; a level grants every level below it.
public enum ClaimPermission {
    Edit, Manage, Build, Inventory, Access;

    public boolean isGrantedBy(ClaimPermission other) { return other != null && other.ordinal() <= ordinal(); }
}
