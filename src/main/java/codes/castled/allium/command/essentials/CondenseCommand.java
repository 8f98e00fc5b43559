/*
 * Condenses loose, meta-free items in a player's main storage slots into block items, using the
 * server's own 4- or 9-ingredient crafting recipes. execute collects candidate materials from the
 * slots. findRecipes then picks one compressing recipe per material; when no item is named, it
 * only accepts recipes that a single-ingredient recipe can turn back into the input. Each material
 * is crafted on a cloned copy of the slots and kept only if all of its output fits. The real
 * inventory is written once at the end, so a run that crafts nothing leaves it untouched.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class CondenseCommand implements SpecCommandHandler {

    public static final CommandSpec SPEC = new CommandSpec(
            "condense",
            "allium",
            "essentials",
            List.of("compact", "blocks", "toblocks"),
            "Craft items into blocks using the server's recipes",
            "/condense [item]",
            "/condense [item]",
            "allium.condense",
            null,
            List.of(CommandArgSpec.optional("item", null, SuggestionSpec.none())),
            List.of(),
            CommandMessageKeys.ofOutcomes(Map.of())
    );

    private final PluginStart plugin;

    public CondenseCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        // Only players have an inventory to condense, so every other sender gets the player-only
        // message.
        if (!(ctx.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, ctx.sender(), Messages.PLAYER_ONLY);
            return;
        }
        String[] args = ctx.args();
        // No argument means every eligible material. One argument must resolve to a Material or
        // usage is shown. More than one argument is always invalid.
        Material onlyMaterial = args.length == 1 ? material(args[0]) : null;
        if (args.length > 1 || (args.length == 1 && onlyMaterial == null)) {
            ctx.sendInvalidArgs(SPEC.selfUsage());
            return;
        }
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // Storage contents are read once; every later step works on clones of this array until the
        // final write.
        ItemStack[] original = inventory.getStorageContents();
        // LinkedHashSet drops duplicates but keeps first-seen slot order, so materials are
        // processed in inventory order, which matters because earlier crafts can use up free
        // slots.
        Set<Material> materials = new LinkedHashSet<>();
        for (ItemStack stack : original) {
            if (plain(stack) && (onlyMaterial == null || stack.getType() == onlyMaterial)) {
                materials.add(stack.getType());
            }
        }
        // The reverse-recipe check applies only when no material was named, so a named material
        // may be condensed even with no recipe to undo it.
        Map<Material, Compression> recipes = findRecipes(materials, onlyMaterial == null);
        ItemStack[] working = cloneSlots(original);
        int crafted = 0;
        for (Material input : materials) {
            Compression compression = recipes.get(input);
            if (compression == null) {
                continue;
            }
            // Counts every plain stack of the input in the current working copy, including stacks
            // that an earlier craft in this run may have produced.
            int amount = Arrays.stream(working)
                    .filter(stack -> plain(stack) && stack.getType() == input)
                    .mapToInt(ItemStack::getAmount)
                    .sum();
            // Integer division leaves the remainder in place: 40 ingots with a 9-slot recipe give
            // possible = 4, 36 are removed and 4 stay.
            int possible = amount / compression.count();
            if (possible == 0) {
                continue;
            }
            // Each material is simulated on its own copy. If insert cannot place all output, the
            // copy is discarded and working still holds the untouched input, so no items are lost.
            ItemStack[] simulated = cloneSlots(working);
            remove(simulated, input, possible * compression.count());
            // With a result amount of 1 and possible = 4, produced = 4, and crafted grows by
            // output items, not by inputs consumed.
            int produced = possible * compression.result().getAmount();
            if (insert(simulated, compression.result(), produced, inventory.getMaxStackSize())) {
                working = simulated;
                crafted += produced;
            }
        }
        if (crafted == 0) {
            UtilitySupport.send(plugin, player, Messages.CONDENSE_NONE);
            return;
        }
        inventory.setStorageContents(working);
        UtilitySupport.send(plugin, player, Messages.CONDENSE_DONE, "{count}", Integer.toString(crafted));
    }

    /**
     * Suggestions come only from the items module when it is loaded and enabled; otherwise, and
     * for any argument count other than one, the list is empty.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        return plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()
                ? items.complete(args[0]) : List.of();
    }

    /**
     * Resolves through the items module when it is enabled, else through Material.matchMaterial; a
     * null result makes execute reject the argument.
     */
    private Material material(String name) {
        return plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()
                ? items.material(name) : Material.matchMaterial(name);
    }

    /**
     * Scans every server recipe once. A recipe qualifies if it has exactly 4 or 9 ingredient
     * choices and gives a plain block result with fewer items than ingredients. An input that
     * passes every choice is mapped to it, and when several recipes qualify the larger slot count
     * wins, with ties keeping the first one found.
     */
    private Map<Material, Compression> findRecipes(Set<Material> materials, boolean requireDecompression) {
        Map<Material, Compression> result = new EnumMap<>(Material.class);
        if (materials.isEmpty()) {
            return result;
        }
        Iterator<Recipe> recipes = plugin.getServer().recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = recipes.next();
            List<RecipeChoice> choices = ingredients(recipe);
            int slots = choices.size();
            // Recipes whose choices do not flatten to a full 2x2 or 3x3 grid, including non-square
            // shaped recipes that yield an empty list, are skipped.
            if (slots != 4 && slots != 9) {
                continue;
            }
            ItemStack output = recipe.getResult();
            // A result amount at or above the slot count would not reduce the item count, so such
            // recipes are not treated as compression.
            if (!plain(output) || !output.getType().isBlock() || output.getAmount() >= slots) {
                continue;
            }
            for (Material input : materials) {
                // Inputs that leave a crafting remainder are skipped, since remove only takes them
                // away and never hands that remainder back.
                if (input == output.getType() || input.getCraftingRemainingItem() != null) {
                    continue;
                }
                // Every choice must accept a single plain stack of the input, so recipes that mix
                // different ingredients never match.
                if (!matches(choices, new ItemStack(input))) {
                    continue;
                }
                if (requireDecompression && !hasReverse(input, output, slots)) {
                    continue;
                }
                Compression existing = result.get(input);
                if (existing == null || slots > existing.count()) {
                    result.put(input, new Compression(slots, output));
                }
            }
        }
        return result;
    }

    /**
     * Looks for a recipe producing the input from one ingredient that accepts the block, where
     * output amount times block amount equals the forward slot count. Example: a 9-slot recipe
     * gives 1 block and the reverse gives 9 items, so 9 * 1 == 9 passes.
     */
    private boolean hasReverse(Material input, ItemStack block, int inputCount) {
        List<Recipe> decompress = plugin.getServer().getRecipesFor(new ItemStack(input));
        for (Recipe recipe : decompress) {
            ItemStack output = recipe.getResult();
            List<RecipeChoice> choices = ingredients(recipe);
            if (plain(output)
                    && output.getAmount() * block.getAmount() == inputCount
                    && choices.size() == 1
                    && matches(choices, block)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<RecipeChoice> choices, ItemStack stack) {
        return choices.stream().allMatch(choice -> choice.test(stack));
    }

    /**
     * Shapeless recipes return their choice list as is. Shaped recipes are flattened row by row,
     * leaving out characters with no mapped choice, so a shaped grid with empty cells yields fewer
     * entries and fails the 4/9 size check.
     */
    private static List<RecipeChoice> ingredients(Recipe recipe) {
        if (recipe instanceof ShapelessRecipe shapeless) {
            return shapeless.getChoiceList();
        }
        if (recipe instanceof ShapedRecipe shaped) {
            String[] shape = shaped.getShape();
            // Squareness is judged by the row count against the first row's length only.
            if (shape.length == 0 || shape.length != shape[0].length()) {
                return List.of();
            }
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            List<RecipeChoice> result = new ArrayList<>();
            for (String row : shape) {
                for (int index = 0; index < row.length(); index++) {
                    RecipeChoice choice = choices.get(row.charAt(index));
                    if (choice != null) {
                        result.add(choice);
                    }
                }
            }
            return result;
        }
        return List.of();
    }

    /**
     * Air and any item with meta, such as renamed or enchanted stacks, are never consumed or
     * accepted as a recipe result.
     */
    private static boolean plain(ItemStack stack) {
        return !UtilitySupport.isAir(stack) && !stack.hasItemMeta();
    }

    /**
     * Copies each stack so that changes made during a simulation cannot reach the array it was
     * copied from.
     */
    private static ItemStack[] cloneSlots(ItemStack[] slots) {
        return Arrays.stream(slots).map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
    }

    /**
     * Takes items front to back and shrinks the last stack it touches; callers pass only amounts
     * they have already counted as present.
     */
    private static void remove(ItemStack[] slots, Material material, int amount) {
        for (int index = 0; index < slots.length && amount > 0; index++) {
            ItemStack stack = slots[index];
            if (!plain(stack) || stack.getType() != material) {
                continue;
            }
            int removed = Math.min(amount, stack.getAmount());
            amount -= removed;
            if (removed == stack.getAmount()) {
                slots[index] = null;
            } else {
                stack.setAmount(stack.getAmount() - removed);
            }
        }
    }

    /**
     * First tops up similar stacks that are below the cap, then fills air slots with fresh clones.
     * Returns true only if everything was placed; partial placements stay in slots, which is why
     * execute drops the copy on false. The cap is the smaller of the item's own stack size and the
     * inventory limit.
     */
    private static boolean insert(ItemStack[] slots, ItemStack result, int amount, int maxStack) {
        int max = Math.min(result.getMaxStackSize(), maxStack);
        for (ItemStack slot : slots) {
            if (amount == 0) {
                break;
            }
            if (slot != null && slot.isSimilar(result) && slot.getAmount() < max) {
                int added = Math.min(amount, max - slot.getAmount());
                slot.setAmount(slot.getAmount() + added);
                amount -= added;
            }
        }
        for (int index = 0; index < slots.length && amount > 0; index++) {
            if (!UtilitySupport.isAir(slots[index])) {
                continue;
            }
            int added = Math.min(amount, max);
            slots[index] = result.clone();
            slots[index].setAmount(added);
            amount -= added;
        }
        return amount == 0;
    }

    /**
     * count is the number of ingredient slots one craft consumes; result is the crafted stack,
     * whose amount is the output per craft.
     */
    private record Compression(int count, ItemStack result) {
    }
}
