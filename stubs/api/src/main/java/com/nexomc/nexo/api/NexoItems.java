// Stand-in for com.nexomc.nexo.api.NexoItems, written from the plug-in's calls.
package com.nexomc.nexo.api;

public class NexoItems {
}
