// Stand-in for org.bukkit.block.data.Openable (Bukkit API), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
