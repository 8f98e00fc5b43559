// Stand-in for me.ryanhamshire.GriefPrevention.GriefPrevention (GriefPrevention), written from the plug-in's calls.
package me.ryanhamshire.GriefPrevention;

public class GriefPrevention {
    // The running plug-in; a stand-in host sets it when it enables GriefPrevention.
    public static GriefPrevention instance;

    public DataStore dataStore;

    public GriefPrevention(DataStore dataStore) { this.dataStore = dataStore; }
}
