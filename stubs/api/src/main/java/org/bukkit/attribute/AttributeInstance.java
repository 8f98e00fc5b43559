// Stand-in for org.bukkit.attribute.AttributeInstance, written from the plug-in's calls.
package org.bukkit.attribute;

public interface AttributeInstance {
}
