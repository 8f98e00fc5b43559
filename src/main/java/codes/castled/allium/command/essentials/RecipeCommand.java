/*
 * Opens a recipe view for an item chosen by the player, either the item held in the main hand or
 * one named by an item spec. An optional recipe number picks among several recipes. The
 * RecipeViewer is fetched through a supplier on every use, and a null result means the feature is
 * off. Item specs go to the items module's parser and library first, then its material lookup,
 * then Bukkit's material matching. Tab completion for the first argument is delegated to
 * WorthCommand.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.worth.WorthCommand;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.recipe.RecipeViewer;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class RecipeCommand implements SpecCommandHandler {
    private final PluginStart plugin;
    private final Supplier<RecipeViewer> viewer;

    public RecipeCommand(PluginStart plugin, Supplier<RecipeViewer> viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.RECIPE;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (!(sender instanceof Player player)) {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_ONLY);
            return;
        }

        // The supplier is read per call, so the viewer can appear or disappear between commands
        // without rebuilding this handler.
        RecipeViewer recipes = viewer.get();
        if (recipes == null) {
            UtilitySupport.send(plugin, sender, Messages.MODULE_DISABLED);
            return;
        }

        if (args.length > 2) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        // The number is 1-based for the player. "/recipe 3" means the hand item's third recipe,
        // and "/recipe oak_planks 2" means the second recipe of the named item.
        int number = 1;
        String itemSpec = args.length == 0 ? "hand" : args[0];
        // A lone argument of one to four digits is read as a recipe number for the held item, so
        // an item spec made only of digits cannot be used without a number after it. The
        // four-digit cap keeps parseInt well inside int range.
        if (args.length == 1 && args[0].matches("[0-9]{1,4}")) {
            itemSpec = "hand";
            number = Integer.parseInt(args[0]);
        } else if (args.length == 2) {
            if (!args[1].matches("[0-9]{1,4}")) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            number = Integer.parseInt(args[1]);
        }

        ItemStack requested;
        if (itemSpec.equalsIgnoreCase("hand")) {
            requested = player.getInventory().getItemInMainHand();
            if (requested == null || requested.getType().isAir()) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM);
                return;
            }
            // The held stack goes through the viewer's lookup before its recipes are listed, just
            // as resolved items do in resolve.
            requested = recipes.lookup(requested);
        } else {
            requested = resolve(itemSpec);
            if (requested == null) {
                UtilitySupport.send(plugin, player, Messages.RECIPE_UNKNOWN_ITEM, "{item}", itemSpec);
                return;
            }
        }

        String itemName = UtilitySupport.itemName(requested);
        List<?> found = recipes.recipes(requested);
        if (found.isEmpty()) {
            UtilitySupport.send(plugin, player, Messages.RECIPE_NONE, "{item}", itemName);
            return;
        }
        // Range check against the actual recipe count. With 2 recipes, 0 and 3 both give
        // RECIPE_BAD_NUMBER, and 2 opens index 1.
        if (number < 1 || number > found.size()) {
            UtilitySupport.send(plugin, player, Messages.RECIPE_BAD_NUMBER, "{item}", itemName, "{count}", Integer.toString(found.size()));
            return;
        }
        recipes.open(player, requested, number - 1);
    }

    @Nullable
    private ItemStack resolve(String input) {
        if (plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()) {
            // Any RuntimeException from parsing or building is swallowed, so a spec the items
            // module rejects still falls through to the material lookups below.
            try {
                GiveSpec spec = items.parser().parse(input);
                ItemLibrary.Prepared prepared = items.library().build(spec, true);
                if (!prepared.items().isEmpty()) {
                    // The first built stack is cloned before its amount is set to 1, so the
                    // library's stack is not changed.
                    ItemStack stack = prepared.items().get(0).stack().clone();
                    stack.setAmount(1);
                    return viewer.get() == null ? stack : viewer.get().lookup(stack);
                }
            } catch (RuntimeException ignored) {
            }
            Material material = items.material(input);
            if (material != null && material.isItem()) {
                return new ItemStack(material);
            }
        }
        // Reached when the items module is off or missing, or when neither of its lookups gave an
        // item.
        Material material = Material.matchMaterial(input);
        return material == null || !material.isItem() || material.isAir() ? null : new ItemStack(material);
    }

    /**
     * Only the first argument is completed, and an empty prefix returns nothing rather than
     * listing every item.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        if (prefix.isEmpty()) {
            return List.of();
        }
        return WorthCommand.items(plugin, prefix);
    }
}
