// Stand-in for net.milkbowl.vault.economy.Economy, written from the plug-in's calls.
package net.milkbowl.vault.economy;

public interface Economy {
}
