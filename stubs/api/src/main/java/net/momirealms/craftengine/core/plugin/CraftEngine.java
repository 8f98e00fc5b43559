// Stand-in for net.momirealms.craftengine.core.plugin.CraftEngine (CraftEngine), written from the plug-in's calls.
package net.momirealms.craftengine.core.plugin;

import java.util.Objects;

public class CraftEngine {
    // Where the engine is in its life; the reload phases come after the first full load.
    public enum Phase { ENABLING, LOADED, RELOADING, RELOADING_PACK, RELOADING_HOST, STOPPING, DISABLED }

    private static volatile CraftEngine instance;
    private volatile Phase phase = Phase.ENABLING;

    public static CraftEngine instance() { return instance; }

    // Installed by the stand-in CraftEngine plug-in when it loads.
    public static void setInstance(CraftEngine engine) { instance = engine; }

    public void setPhase(Phase phase) { this.phase = Objects.requireNonNull(phase, "phase"); }

    public boolean isEnabling() { return phase == Phase.ENABLING; }

    public boolean isFullyLoaded() { return phase.compareTo(Phase.LOADED) >= 0 && phase.compareTo(Phase.STOPPING) < 0; }

    public boolean isReloading() { return phase == Phase.RELOADING; }

    public boolean isReloadingPack() { return phase == Phase.RELOADING_PACK; }

    public boolean isReloadingHost() { return phase == Phase.RELOADING_HOST; }

    public boolean isStopping() { return phase == Phase.STOPPING; }

    public boolean isDisabled() { return phase == Phase.DISABLED; }
}
