// Stand-in for org.bukkit.event.Cancellable, written from the plug-in's calls.
package org.bukkit.event;

public interface Cancellable {
}
