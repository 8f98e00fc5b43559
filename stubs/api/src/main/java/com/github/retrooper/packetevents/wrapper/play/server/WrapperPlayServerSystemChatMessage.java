// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage, written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

public class WrapperPlayServerSystemChatMessage {
}
