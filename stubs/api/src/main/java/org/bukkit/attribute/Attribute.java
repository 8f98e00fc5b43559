// Stand-in for org.bukkit.attribute.Attribute, written from the plug-in's calls.
package org.bukkit.attribute;

public enum Attribute {
}
