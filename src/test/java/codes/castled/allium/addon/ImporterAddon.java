package codes.castled.allium.addon;

import codes.castled.allium.api.AddonConnection;
import codes.castled.allium.api.AlliumApi;
import org.bukkit.plugin.java.JavaPlugin;

/** The main class of the addon jar AddonDownloadTest serves: it connects to Allium as an addon does. */
public final class ImporterAddon extends JavaPlugin {
    @Override
    public void onEnable() {
        AddonConnection allium = getServer().getServicesManager().load(AlliumApi.class).connect(this);
        allium.scheduler().runOnServer(() -> getLogger().info("Importer addon connected to Allium"));
    }
}
