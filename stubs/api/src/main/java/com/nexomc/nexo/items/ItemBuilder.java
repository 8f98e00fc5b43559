// Stand-in for com.nexomc.nexo.items.ItemBuilder, written from the plug-in's calls.
package com.nexomc.nexo.items;

public class ItemBuilder {
}
