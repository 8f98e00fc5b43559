// Stand-in for org.bukkit.event.EventException, written from the plug-in's calls.
package org.bukkit.event;

public class EventException extends Exception {
}
