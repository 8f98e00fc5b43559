// Stand-in for com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete, written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.client;

public class WrapperPlayClientTabComplete {
}
