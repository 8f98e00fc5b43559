// Stand-in for com.nexomc.nexo.api.events.NexoPreItemsLoadEvent, written from the plug-in's calls.
package com.nexomc.nexo.api.events;

public class NexoPreItemsLoadEvent {
}
