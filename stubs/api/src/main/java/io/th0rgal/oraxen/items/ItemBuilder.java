// Stand-in for io.th0rgal.oraxen.items.ItemBuilder, written from the plug-in's calls.
package io.th0rgal.oraxen.items;

public class ItemBuilder {
}
