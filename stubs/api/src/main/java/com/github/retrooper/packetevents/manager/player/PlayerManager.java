// Stand-in for com.github.retrooper.packetevents.manager.player.PlayerManager, written from the plug-in's calls.
package com.github.retrooper.packetevents.manager.player;

public interface PlayerManager {
}
