// Stand-in for me.clip.placeholderapi.expansion.PlaceholderExpansion, written from the plug-in's calls.
package me.clip.placeholderapi.expansion;

public abstract class PlaceholderExpansion {
}
