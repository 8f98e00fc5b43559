/*
 * Allium's powertools as an addon sees them: addon actions (named namespace:name, run when a
 * tool's binding names them), addon tools read from a configuration section, and the shared
 * protection check. Registrations are undone when the addon disables.
 */
package codes.castled.allium.api;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public interface AddonPowerTools {

    /** Whether the tools module is enabled, so actions and tools can be registered. */
    boolean available();

    /**
     * Registers an action under namespace:name; the name holds only lower-case letters, digits
     * and underscores.
     */
    void registerAction(String name, Action action);

    /** Registers one tool defined in the powertool format. */
    void registerTool(ConfigurationSection section);

    /** Whether the player may change the block for the given action type. */
    boolean mayModify(Player player, Block block, String type, @Nullable Event event);

    @FunctionalInterface
    interface Action {
        /**
         * Runs the action for one trigger firing.
         *
         * @param value  the action's value from the binding, or null
         * @param params the action's parameters
         * @return whether the action succeeded
         */
        boolean run(Context context, @Nullable String value, Map<String, Object> params);
    }

    /**
     * One trigger firing: who used which tool (item, hand, trigger name) on which block or entity,
     * and the event that caused it.
     */
    record Context(Player player, String toolId, ItemStack item, String hand, String trigger,
                   @Nullable Block block, @Nullable Entity targetEntity, @Nullable Event causeEvent) {
    }
}
