// Stand-in for org.bukkit.inventory.RecipeChoice (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    ItemStack getItemStack();
    RecipeChoice clone();
    @Override boolean test(ItemStack stack);

    // Any of the listed materials matches.
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        /**
         * Only emptiness is checked here: Bukkit also rejects null and air materials with
         * IllegalArgumentException, while this stub accepts air, and a null in the varargs form
         * fails inside List.of with a NullPointerException instead.
         */
        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        public MaterialChoice(Material... choices) { this(List.of(choices)); }

        public List<Material> getChoices() { return List.copyOf(choices); }
        @Override public ItemStack getItemStack() { return new ItemStack(choices.get(0), 1); }
        @Override public boolean test(ItemStack stack) { return stack != null && choices.contains(stack.getType()); }

        @Override
        public MaterialChoice clone() {
            try {
                MaterialChoice copy = (MaterialChoice) super.clone();
                copy.choices = new ArrayList<>(choices);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object other) { return other instanceof MaterialChoice that && choices.equals(that.choices); }
        @Override public int hashCode() { return choices.hashCode(); }
        @Override public String toString() { return "MaterialChoice{choices=" + choices + "}"; }
    }

    // Any stack similar to one of the listed stacks matches (amount ignored).
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        /**
         * Bukkit also rejects air stacks as choices; this stub keeps them, and a null choice fails
         * with a NullPointerException rather than Bukkit's IllegalArgumentException.
         */
        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>();
            for (ItemStack choice : choices) this.choices.add(Objects.requireNonNull(choice, "choice").clone());
        }

        public ExactChoice(ItemStack... choices) { this(List.of(choices)); }

        public List<ItemStack> getChoices() { return List.copyOf(choices); }
        @Override public ItemStack getItemStack() { return choices.get(0).clone(); }

        @Override
        public boolean test(ItemStack stack) {
            for (ItemStack choice : choices) if (choice.isSimilar(stack)) return true;
            return false;
        }

        @Override
        public ExactChoice clone() {
            try {
                ExactChoice copy = (ExactChoice) super.clone();
                copy.choices = new ArrayList<>();
                for (ItemStack choice : choices) copy.choices.add(choice.clone());
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object other) { return other instanceof ExactChoice that && choices.equals(that.choices); }
        @Override public int hashCode() { return choices.hashCode(); }
        @Override public String toString() { return "ExactChoice{choices=" + choices + "}"; }
    }
}
