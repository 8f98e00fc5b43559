// Stand-in for com.nexomc.nexo.api.events.NexoItemsLoadedEvent, written from the plug-in's calls.
package com.nexomc.nexo.api.events;

public class NexoItemsLoadedEvent {
}
