// Stand-in for io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Identifies a lifecycle event fired for owners of type O with events of type E. */
public interface LifecycleEventType<O, E extends LifecycleEvent> {
}
