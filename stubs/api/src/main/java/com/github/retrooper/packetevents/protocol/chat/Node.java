// Stand-in for com.github.retrooper.packetevents.protocol.chat.Node, written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.chat;

public interface Node {
}
