// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams, written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

public class WrapperPlayServerTeams {
}
