// Stand-in for org.bukkit.inventory.meta.KnowledgeBookMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface KnowledgeBookMeta extends ItemMeta {
    boolean hasRecipes();
}
