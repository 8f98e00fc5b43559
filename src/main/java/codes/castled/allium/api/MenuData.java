/*
 * Supplies the data and actions behind an addon's player menu: travel destinations, targetable
 * players, power-tool toggles and item selling. Only sellPrice has a default, so every other query
 * and action must be implemented.
 */
package codes.castled.allium.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Data for an addon GUI.
 */
public interface MenuData {

    /**
     * Travel destinations, the locked ones, the limit, whether it is unlimited, whether more can be created, and
     * whether the data is ready.
     */
    record Travel(List<String> names, List<String> locked, int limit, boolean unlimited,
                  boolean canCreate, boolean ready) {}

    /**
     * One power tool's id and whether it is currently enabled.
     */
    record Tool(String id, boolean enabled) {}

    /**
     * An online player selected for menu display.
     */
    record Target(UUID id, String name) {}

    Travel travel(Player player, boolean canCreate);

    /**
     * Online players targetable from the menu.
     */
    List<Target> onlinePlayers(Player player);

    /**
     * Current power-tool state.
     */
    List<Tool> powerTools(Player player);

    /**
     * This sellable check carries no price, and sellPrice defaults to empty, so an item can be
     * reported sellable while no price is known.
     */
    boolean sellable(ItemStack item);

    /**
     * Current sell price of the stack. The default is empty.
     */
    default Optional<Double> sellPrice(ItemStack stack) { return Optional.empty(); }

    /**
     * Sells the item for the player.
     */
    void sell(Player player, ItemStack item);

    /**
     * Sells the item for the player at a quoted price.
     */
    void sellQuoted(Player player, ItemStack item, double freshPrice);

    /**
     * The toggled state, or empty when it cannot be toggled.
     */
    Optional<Boolean> toggle(Player player, String id);

    /**
     * Whether the player may run the power tool with this id.
     */
    boolean canRun(Player player, String id);
}
