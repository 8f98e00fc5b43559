// Stand-in for org.bukkit.event.vehicle.VehicleEnterEvent, written from the plug-in's calls.
package org.bukkit.event.vehicle;

public class VehicleEnterEvent extends org.bukkit.event.Event {
}
