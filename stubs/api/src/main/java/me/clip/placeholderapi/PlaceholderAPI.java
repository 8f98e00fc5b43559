// Stand-in for me.clip.placeholderapi.PlaceholderAPI, written from the plug-in's calls.
package me.clip.placeholderapi;

public class PlaceholderAPI {
}
