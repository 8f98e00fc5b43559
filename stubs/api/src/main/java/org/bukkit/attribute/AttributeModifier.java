// Stand-in for org.bukkit.attribute.AttributeModifier, written from the plug-in's calls.
package org.bukkit.attribute;

public class AttributeModifier {
}
