/*
 * Answers the shared menus' lookups and actions by fetching each module by name from the module
 * manager, confirming that it is an enabled instance of the expected type, and delegating to its
 * service. When a module is missing or disabled, or lacks its service, each method returns an
 * empty result or does nothing, so the menus still render. Actions backed by a command, such as
 * power tools and selling, first pass canRun. That ties each menu action to the same permission
 * and disable policy as the matching command. The record holds only the plugin reference, so every
 * call reads live data.
 */
package codes.castled.allium.addon;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.MenuData;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.module.WorthModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.worth.SalePlan;
import codes.castled.allium.worth.SaleQuantity;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Live lookups behind the shared menus, delegating to the module that owns each of them. */
public record CoreMenuData(PluginStart plugin) implements MenuData {

    @Override
    public Travel travel(Player player, boolean includeAll) {
        // The pattern match binds module only when the lookup returns a TravelModule. A null or
        // any other type fails the instanceof and takes the fallback.
        if (!(plugin.getModuleManager().getModule("travel") instanceof TravelModule module) || !module.isEnabled()) {
            // Empty lists, a zero and all-false flags describe a travel menu with nothing to show.
            return new Travel(List.of(), List.of(), 0, false, false, false);
        }
        return module.travel().menuEntries(player, includeAll);
    }

    @Override
    public List<Target> onlinePlayers(Player player) {
        // Lists everyone online except the viewer and anyone the viewer may not see by name. The
        // result is sorted without regard to case, so "alex" comes before "Bob".
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(candidate -> candidate != player && PlayerNameVisibility.canSee(player, candidate))
                .map(candidate -> new Target(candidate.getUniqueId(), candidate.getName()))
                .sorted(Comparator.comparing(Target::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public List<Tool> powerTools(Player player) {
        if (!canRun(player, "powertool")) {
            return List.of();
        }
        if (!(plugin.getModuleManager().getModule("tools") instanceof ToolsModule module)
                || !module.isEnabled() || module.powerTools() == null) {
            return List.of();
        }
        // A TreeMap keeps ids sorted, so the menu order is stable. Tool files are read first, and
        // their enabled flag wins. Ids found only in the registry or the enabled list are added as
        // enabled, because putIfAbsent never overwrites. For example, a file entry pick=false
        // stays false even when pick is also registered.
        Map<String, Boolean> tools = new TreeMap<>();
        for (var tool : module.powerTools().listAllToolFiles()) {
            tools.put(tool.localId(), tool.enabled());
        }
        for (String id : module.powerTools().registryLocalIds()) {
            tools.putIfAbsent(id, true);
        }
        for (String id : module.enabledToolLocalIds()) {
            tools.putIfAbsent(id, true);
        }
        return tools.entrySet().stream()
                .map(tool -> new Tool(tool.getKey(), tool.getValue())).toList();
    }

    @Override
    public boolean sellable(ItemStack item) {
        // Sellable means a positive price exists, so this follows every rule in sellPrice.
        return sellPrice(item).isPresent();
    }

    @Override
    public Optional<Double> sellPrice(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Optional.empty();
        }
        if (!(plugin.getModuleManager().getModule("worth") instanceof WorthModule module)
                || !module.isEnabled() || module.worth() == null) {
            return Optional.empty();
        }
        // Items the worth service refuses have no price here.
        if (module.worth().refusal(item) != null) {
            return Optional.empty();
        }
        // Zero and negative prices are filtered out, so a free item counts as unsellable. The
        // BigDecimal becomes a double only on the way out.
        return module.worth().price(item)
                .filter(price -> price.signum() > 0).map(BigDecimal::doubleValue);
    }

    @Override
    public void sell(Player player, ItemStack clicked) {
        if (!canRun(player, "sell")) {
            return;
        }
        if (!(plugin.getModuleManager().getModule("worth") instanceof WorthModule module)
                || !module.isEnabled() || module.sell() == null) {
            return;
        }
        // Sells the full quantity of the clicked item.
        module.sell().sell(player, SalePlan.Scope.ITEM, clicked, SaleQuantity.ALL, "sell menu", false);
    }

    @Override
    public void sellQuoted(Player player, ItemStack clicked, double quotedTotal) {
        // The quoted total arrives from the menu. Non-finite values, values of zero or below, and
        // values above one million return silently before any sale is attempted; 0 or NaN, for
        // example, does nothing.
        if (!canRun(player, "sell") || !Double.isFinite(quotedTotal) || quotedTotal <= 0 || quotedTotal > 1_000_000) {
            return;
        }
        if (plugin.getModuleManager().getModule("worth") instanceof WorthModule module
                && module.isEnabled() && module.sell() != null) {
            module.sell().sellQuoted(player, clicked, BigDecimal.valueOf(quotedTotal));
        }
    }

    @Override
    public Optional<Boolean> toggle(Player player, String key) {
        if (!(plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule module)
                || !module.isEnabled()) {
            return Optional.empty();
        }
        // Returns empty when the player has no effective preferences. An unknown key maps to null,
        // which Optional.map turns into empty.
        return module.effective(player.getUniqueId()).map(effective -> switch (key) {
            case "tpa" -> effective.acceptTeleportRequests();
            case "msg" -> effective.acceptMessages();
            case "pay" -> effective.acceptPayments();
            default -> null;
        });
    }

    @Override
    public boolean canRun(Player player, String command) {
        // Accepts the namespaced command only if this plugin owns it, the player holds its
        // permission (tested without messaging them), and the family policy has not disabled it. A
        // command registered by another plugin under the same label yields false.
        PluginCommand handle = plugin.getServer().getPluginCommand("allium:" + command);
        return handle != null && handle.getPlugin() == plugin
                && handle.testPermissionSilent(player)
                && !plugin.getCommandManager().getFamilyPolicy().isDisabled(command);
    }
}
