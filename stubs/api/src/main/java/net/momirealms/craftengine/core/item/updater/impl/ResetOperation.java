// Stand-in for net.momirealms.craftengine.core.item.updater.impl.ResetOperation, written from the plug-in's calls.
package net.momirealms.craftengine.core.item.updater.impl;

public enum ResetOperation {
}
