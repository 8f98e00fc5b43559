// Stand-in for io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(E event);
}
