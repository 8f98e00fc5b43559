// Stand-in for org.bukkit.inventory.meta.BookMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;

/**
 * Only part of Bukkit's BookMeta; getTitle and addPage are absent.
 */
public interface BookMeta extends ItemMeta {
    boolean hasTitle();
    boolean setTitle(String title);
    boolean hasAuthor();
    String getAuthor();
    void setAuthor(String author);
    boolean hasGeneration();
    void setGeneration(Generation generation);
    boolean hasPages();
    List<String> getPages();
    void setPages(List<String> pages);

    enum Generation { ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED }
}
