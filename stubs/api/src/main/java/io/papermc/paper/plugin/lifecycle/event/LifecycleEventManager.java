// Stand-in for io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, E> eventType, LifecycleEventHandler<? super E> eventHandler);
}
