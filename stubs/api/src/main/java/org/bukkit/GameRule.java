// Stand-in for org.bukkit.GameRule, written from the plug-in's calls.
package org.bukkit;

public class GameRule {
}
