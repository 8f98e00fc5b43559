// Stand-in for io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}
