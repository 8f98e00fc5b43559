// Stand-in for me.ryanhamshire.GriefPrevention, written from the plug-in's calls.
package me.ryanhamshire;

public class GriefPrevention {
}
