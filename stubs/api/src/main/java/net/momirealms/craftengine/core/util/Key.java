// Stand-in for net.momirealms.craftengine.core.util.Key, written from the plug-in's calls.
package net.momirealms.craftengine.core.util;

public class Key {
}
