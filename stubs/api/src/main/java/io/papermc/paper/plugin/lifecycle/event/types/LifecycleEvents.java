// Stand-in for io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents, written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event.types;

public class LifecycleEvents {
}
