// Stand-in for org.bukkit.entity.Llama, written from the plug-in's calls.
package org.bukkit.entity;

public interface Llama {
}
