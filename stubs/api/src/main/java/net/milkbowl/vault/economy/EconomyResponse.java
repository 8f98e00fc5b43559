// Stand-in for net.milkbowl.vault.economy.EconomyResponse, written from the plug-in's calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
