// Stand-in for io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent, written from the plug-in's calls.
package io.th0rgal.oraxen.api.events;

public class OraxenItemsLoadedEvent {
}
