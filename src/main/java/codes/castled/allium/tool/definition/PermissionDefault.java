/*
 * Who holds a tool's permission slot when no permission plug-in says otherwise. The tools module
 * registers EVERYONE slots as granted to all and OPERATORS slots as granted to operators only.
 */
package codes.castled.allium.tool.definition;

/**
 * The default holder of a behavior's permission slot.
 */
public enum PermissionDefault {
    /** Every player holds the node unless it is taken away. */
    EVERYONE,
    /** Only operators hold the node unless it is given out. */
    OPERATORS
}
