// Stand-in for org.bukkit.Statistic, written from the plug-in's calls.
package org.bukkit;

public enum Statistic {
}
