package codes.castled.allium.addon;

import org.bukkit.plugin.java.JavaPlugin;

/** The main class of the addon jar AddonDownloadTest serves. */
public final class ImporterAddon extends JavaPlugin {
    @Override
    public void onEnable() {
        getLogger().info("Importer addon enabled");
    }
}
