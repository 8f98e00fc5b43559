// Stand-in for org.bukkit.attribute.AttributeInstance (Bukkit API), written from the plug-in's calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);
    double getValue();
}
