/*
 * Turns a Bukkit recipe into the items shown in each slot of a ten-slot workbench view. of()
 * chooses a grid arrangement for each recipe type, and items() turns every ingredient choice into
 * concrete stacks. The constructor then freezes the slot map, keeping only slots that have
 * something to show. forItem() gathers the drawable layouts for a result, and the viewer reads
 * them through shown(), which picks one variant per slot for each animation frame.
 */
package codes.castled.allium.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.jetbrains.annotations.Nullable;

/**
 * One crafting-grid shape as plain data: the {@link ItemStack}s fitted to each grid
 * slot plus the finished result.
 *
 * <p><b>Grid coordinates</b> use the workbench numbering the renderer owns:
 * {@code 0} result, {@code 1-9} crafting grid (row-major); the station and the fuel
 * indicator ({@code 8}) take grid slots too. A slot fed by an ingredient
 * <em>choice</em> (a tag such as "any logs", or a material list) holds several
 * renderable items and cycles among them over time.
 *
 * @param kind the kind of recipe
 * @param result the result item
 * @param slots crafting grid slots, to the discrete items they can animate through
 * @param station the station slot, {@code 5} for furnaces and stonecutters,
 *    {@code 2} for smithing and {@code -1} for recipes without one
 * @param experience the amount of experience that crafting this will give, or {@code 0} if none
 * @param cookingTicks the time taken to cook an item, or {@code 0} if none
 */
public record RecipeLayout
    (Kind kind, ItemStack result, Map<Integer, List<ItemStack>> slots,
     int station, float experience, int cookingTicks
) {
    /**
     * Slot positions share one numbering: 0 is the result and 1-9 is the grid, row by row, so TOP,
     * CENTER and BOTTOM are the middle column's three cells.
     */
    public static final int RESULT = 0;
    static final int TOP = 2;
    static final int CENTER = 5;
    static final int BOTTOM = 8;

    /**
     * Declaration order matters: forItem sorts by ordinal, so crafting layouts come before
     * smithing, stonecutting and then the cooking kinds.
     */
    public enum Kind {
        SHAPED("Crafting", null),
        SHAPELESS("Crafting (any arrangement)", null),
        SMITHING("Smithing", Material.SMITHING_TABLE),
        STONECUTTING("Stonecutting", Material.STONECUTTER),
        SMELTING("Smelting", Material.FURNACE),
        BLASTING("Blasting", Material.BLAST_FURNACE),
        SMOKING("Smoking", Material.SMOKER),
        CAMPFIRE("Campfire cooking", Material.CAMPFIRE);

        private final String label;
        private final @Nullable Material station;

        Kind(String label, @Nullable Material station) {
            this.label = label;
            this.station = station;
        }

        /** The name shown for this kind in the station's lore. */
        public String label() {
            return label;
        }

        /** The block to render at the station slot, {@code null} = none. */
        public @Nullable Material station() {
            return station;
        }

        /**
         * Campfire cooking is left out, so its layout gets no fuel marker in the BOTTOM slot.
         */
        boolean fuel() {
            return this == SMELTING || this == BLASTING || this == SMOKING;
        }
    }

    /**
     * The canonical constructor assigns the fields itself so that the stored map is a filtered
     * copy rather than the caller's map.
     */
    public RecipeLayout(
        Kind kind, ItemStack result, Map<Integer, List<ItemStack>> slots,
        int station, float experience, int cookingTicks
    )
    {
        // Defensive, order-preserving copy that drops empty slots
        Map<Integer, List<ItemStack>> fixed = new LinkedHashMap<>();
        slots.forEach((slot, items) -> {
            // A slot with an empty list is left out entirely, so shown() returns null for it and
            // the empty case never reaches its modulo; List.copyOf also freezes each list against
            // later changes by the caller.
            if (!items.isEmpty()) fixed.put(slot, List.copyOf(items));
        });
        this.kind = kind; this.result = result;
        this.slots = Collections.unmodifiableMap(fixed);
        this.station = station; this.experience = experience; this.cookingTicks = cookingTicks;
    }

    /** Whether any slot cycles among several alternatives over time. */
    public boolean cycles() {
        // A single fixed item per slot needs no re-rendering; the viewer redraws on ticks only
        // when this is true.
        return slots.values().stream().anyMatch(list -> list.size() > 1);
    }

    /** The item shown at {@code slot} on the given animation frame. */
    public @Nullable ItemStack shown(int slot, long frame) {
        List<ItemStack> variants = slots.get(slot);
        // floorMod keeps the index in range even for a negative frame; with three variants, frame
        // 7 shows index 1 and frame -1 shows index 2.
        return variants == null ? null : variants.get((int) Math.floorMod(frame, (long) variants.size()));
    }

    /**
     * The shape a recipe renders as, or {@code null} for recipe types the menu
     * cannot draw. Transmute recipes are detected by class name and read through
     * their {@code getInput}/{@code getMaterial} accessors by reflection, drawn as
     * a shapeless shape.
     */
    public static @Nullable RecipeLayout of(Recipe recipe) {
        ItemStack result = recipe.getResult();
        // A recipe with no result, or an air result, produces no layout at all.
        if (result == null || result.getType().isAir()) return null;
        Map<Integer, List<ItemStack>> slots = new LinkedHashMap<>();
        if (recipe instanceof ShapedRecipe shaped) {
            String[] shape = shaped.getShape();
            Map<Character, RecipeChoice> ingredients = shaped.getChoiceMap();
            // Only the first three rows and columns of the shape are read; the character at row 1,
            // column 2 goes to slot 1 + 1*3 + 2 = 6, and a character with no choice in the map
            // passes null, which put() skips.
            for (int row = 0; row < Math.min(3, shape.length); row++) {
                for (int column = 0; column < Math.min(3, shape[row].length()); column++)
                    put(slots, 1 + row * 3 + column, ingredients.get(shape[row].charAt(column)));
            }
            return new RecipeLayout(Kind.SHAPED, result, slots, -1, 0f, 0);
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            List<RecipeChoice> ingredients = shapeless.getChoiceList();
            // Shapeless ingredients fill slots 1-9 in list order, and any beyond the ninth are
            // dropped.
            for (int index = 0; index < Math.min(9, ingredients.size()); index++)
                put(slots, 1 + index, ingredients.get(index));
            return new RecipeLayout(Kind.SHAPELESS, result, slots, -1, 0f, 0);
        }
        if (recipe instanceof SmithingTransformRecipe smithing) {
            // Smithing lays template, base and addition across the middle row (slots 4, 5, 6) and
            // puts the table in the TOP slot.
            put(slots, 4, smithing.getTemplate());
            put(slots, CENTER, smithing.getBase());
            put(slots, 6, smithing.getAddition());
            return new RecipeLayout(Kind.SMITHING, result, slots, TOP, 0f, 0);
        }
        if (recipe instanceof StonecuttingRecipe stonecutting) {
            // The stonecutter input sits above the station, which takes the CENTER slot.
            put(slots, TOP, stonecutting.getInputChoice());
            return new RecipeLayout(Kind.STONECUTTING, result, slots, CENTER, 0f, 0);
        }
        if (recipe instanceof CookingRecipe<?> cooking) {
            // The pattern switch chooses the kind by subtype; a CookingRecipe of any other subtype
            // gets no layout.
            Kind kind = switch (recipe) {
                case BlastingRecipe b -> Kind.BLASTING;
                case SmokingRecipe s -> Kind.SMOKING;
                case CampfireRecipe c -> Kind.CAMPFIRE;
                case FurnaceRecipe f -> Kind.SMELTING;
                default -> null;
            };
            if (kind == null) return null;
            put(slots, TOP, cooking.getInputChoice());
            return new RecipeLayout(kind, result, slots, CENTER, cooking.getExperience(), cooking.getCookingTime());
        }
        // Transmute recipes: an input plus a material, drawn as a shapeless shape
        RecipeChoice input = choice(recipe, "getInput");
        RecipeChoice catalyst = choice(recipe, "getMaterial");
        if (recipe.getClass().getSimpleName().contains("Transmute") && input != null && catalyst != null) {
            // The input goes in slot 1 and the material in TOP (slot 2), so the two sit side by
            // side in the first row.
            put(slots, 1, input);
            put(slots, TOP, catalyst);
            return new RecipeLayout(Kind.SHAPELESS, result, slots, -1, 0f, 0);
        }
        return null;
    }

    /**
     * The layouts to render for an item: every recipe whose result is similar to
     * it and that yields a non-empty layout, ordered by kind.
     */
    public static List<RecipeLayout> forItem(ItemStack item, List<Recipe> recipes) {
        List<RecipeLayout> layouts = new ArrayList<>();
        for (Recipe recipe : recipes) {
            ItemStack result = recipe.getResult();
            // isSimilar compares the whole stack, meta included, while ignoring the amount, so a
            // recipe yielding a stack of four still matches a single item.
            if (result == null || !result.isSimilar(item)) continue;
            RecipeLayout layout = of(recipe);
            // A layout whose ingredients all resolved to nothing is dropped, so the menu never
            // shows a grid with only a result in it.
            if (layout != null && !layout.slots().isEmpty()) layouts.add(layout);
        }
        // List.sort is stable, so recipes of the same kind keep the order they had in the input
        // list.
        layouts.sort(Comparator.comparingInt(layout -> layout.kind().ordinal()));
        return layouts;
    }

    /**
     * The concrete items a choice can take on — an exact-match choice yields its
     * variants (as single items), a material list its members — for rendering.
     */
    static List<ItemStack> items(@Nullable RecipeChoice choice) {
        List<ItemStack> items = new ArrayList<>();
        if (choice instanceof RecipeChoice.MaterialChoice material) {
            for (Material type : material.getChoices()) {
                // Materials that are null, air or not obtainable as items are skipped, because
                // they cannot be put into an inventory slot.
                if (type != null && !type.isAir() && type.isItem()) items.add(new ItemStack(type));
            }
        } else if (choice instanceof RecipeChoice.ExactChoice exact) {
            for (ItemStack variant : exact.getChoices()) {
                // Each exact variant is cloned and set to an amount of one, so the displayed stack
                // shows no count and the recipe's own stacks are left untouched.
                if (variant == null || variant.getType().isAir()) continue;
                ItemStack one = variant.clone();
                one.setAmount(1);
                items.add(one);
            }
        } else if (choice != null) {
            // Other choice kinds still yield their representative item
            try {
                // Any exception from the fallback is swallowed, so an unsupported choice type
                // leaves an empty list and put() drops the slot.
                ItemStack representative = choice.getItemStack();
                if (representative != null && !representative.getType().isAir())
                    items.add(representative.clone());
            } catch (RuntimeException ignored) {
                // No representative item - the slot stays empty
            }
        }
        return items;
    }

    private static void put(Map<Integer, List<ItemStack>> slots, int slot, @Nullable RecipeChoice choice) {
        List<ItemStack> items = items(choice);
        // Only non-empty lists are stored, which is why a slot in a layout always has at least one
        // variant.
        if (!items.isEmpty()) slots.put(slot, items);
    }

    private static @Nullable RecipeChoice choice(Recipe recipe, String accessor) {
        try {
            // getMethod finds only public methods; any failure or non-choice value gives null,
            // which makes of() return no transmute layout.
            Object value = recipe.getClass().getMethod(accessor).invoke(recipe);
            return value instanceof RecipeChoice found ? found : null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null; // Not the shape we expect - no preview
        }
    }
}
