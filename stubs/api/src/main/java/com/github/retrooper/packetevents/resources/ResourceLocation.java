// Stand-in for com.github.retrooper.packetevents.resources.ResourceLocation, written from the plug-in's calls.
package com.github.retrooper.packetevents.resources;

public class ResourceLocation {
}
