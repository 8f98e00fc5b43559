// Stand-in for org.bukkit.GameRule (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public final class GameRule<T> {
    /**
     * The only rule defined here, whereas Bukkit declares every vanilla game rule.
     */
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) { this.name = name; this.type = type; }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    @Override public String toString() { return "GameRule{key=" + name + ", type=" + type + "}"; }
}
