// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete, written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

public class WrapperPlayServerTabComplete {
}
