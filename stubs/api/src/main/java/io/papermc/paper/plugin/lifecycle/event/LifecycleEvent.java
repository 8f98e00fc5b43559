// Stand-in for io.papermc.paper.plugin.lifecycle.event.LifecycleEvent (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
