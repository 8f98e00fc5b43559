// Stand-in for org.bukkit.event.entity.PotionSplashEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

public class PotionSplashEvent extends org.bukkit.event.Event {
}
