// Stand-in for io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents (Paper API), written from the plug-in's calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import org.bukkit.plugin.Plugin;

public final class LifecycleEvents {
    /** Fired when commands are (re)built; its registrar takes Brigadier command nodes. */
    public static final LifecycleEventType<Plugin, ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>() {
        @Override
        public String toString() {
            return "commands";
        }
    };

    private LifecycleEvents() {
    }
}
