// Stand-in for org.bukkit.BanList (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList {
    enum Type { NAME, IP }
    BanEntry addBan(String target, String reason, Date expires, String source);
    Set<BanEntry> getBanEntries();
    boolean isBanned(String target);
    void pardon(String target);
}
