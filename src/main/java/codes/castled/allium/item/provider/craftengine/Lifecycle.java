/*
 * CraftEngine's lifecycle flags as CraftEngineAccess reports them: disabled (or stopping),
 * reloading (items, pack or host), still enabling, and fully loaded.
 */
package codes.castled.allium.item.provider.craftengine;

record Lifecycle(boolean disabled, boolean reloading, boolean initializing, boolean fullyLoaded) {
}
