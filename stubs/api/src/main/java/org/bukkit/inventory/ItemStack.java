// Stand-in for org.bukkit.inventory.ItemStack (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

    public ItemStack(Material type, int amount, short damage) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        if (damage != 0) setDurability(damage);
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.hasItemMeta()) setItemMeta(stack.getItemMeta());
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) meta = StandInItemMeta.asMetaFor(meta, type);
    }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public short getDurability() { return meta instanceof Damageable damageable ? (short) damageable.getDamage() : 0; }

    public void setDurability(short durability) {
        ItemMeta current = getItemMeta();
        if (current instanceof Damageable damageable) {
            damageable.setDamage(durability);
            setItemMeta(current);
        }
    }

    public boolean hasItemMeta() { return meta != null && !StandInItemMeta.isEmpty(meta); }
    public ItemMeta getItemMeta() { return meta == null ? StandInItemMeta.forType(type) : meta.clone(); }

    // False when the meta cannot apply to this item's type (e.g. skull meta on stone).
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!StandInItemMeta.isApplicable(itemMeta, type)) return false;
        ItemMeta converted = StandInItemMeta.asMetaFor(itemMeta, type);
        meta = StandInItemMeta.isEmpty(converted) ? null : converted;
        return true;
    }

    public boolean containsEnchantment(Enchantment enchantment) { return meta != null && meta.hasEnchant(enchantment); }
    public int getEnchantmentLevel(Enchantment enchantment) { return meta == null ? 0 : meta.getEnchantLevel(enchantment); }

    public void addEnchantment(Enchantment enchantment, int level) {
        Objects.requireNonNull(enchantment, "enchantment");
        // The lower bound is fixed at 1 here, whereas Bukkit checks against the enchantment's
        // getStartLevel().
        if (level < 1 || level > enchantment.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ") for " + enchantment);
        }
        if (!enchantment.canEnchantItem(this)) {
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        }
        addUnsafeEnchantment(enchantment, level);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta current = getItemMeta();
        if (current == null) return;
        current.addEnchant(enchantment, level, true);
        setItemMeta(current);
    }

    public int removeEnchantment(Enchantment enchantment) {
        int level = getEnchantmentLevel(enchantment);
        if (level == 0) return 0;
        ItemMeta current = getItemMeta();
        current.removeEnchant(enchantment);
        setItemMeta(current);
        return level;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.getType() && getDurability() == stack.getDurability() && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    // Plain form stored in YAML (YamlConfiguration tags it with this class and calls deserialize to read it back).
    public Map<String, Object> serialize() {
        // No "v" data-version entry is written, and the meta goes in as a plain map rather than
        // the ItemMeta object that Bukkit's serialize stores.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", StandInItemMeta.serialize(meta));
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("unknown material " + args.get("type"));
        ItemStack stack = new ItemStack(type, args.get("amount") instanceof Number amount ? amount.intValue() : 1);
        if (args.get("damage") instanceof Number damage) stack.setDurability(damage.shortValue());
        Object meta = args.get("meta");
        // Also accepts a plain map under "meta", which Bukkit's deserialize ignores, since it
        // takes only an ItemMeta object there.
        if (meta instanceof Map<?, ?> plain) stack.setItemMeta(StandInItemMeta.deserialize(type, plain));
        else if (meta instanceof ItemMeta itemMeta) stack.setItemMeta(itemMeta);
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof ItemStack stack && amount == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (getDurability() & 0xffff);
        return hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() { return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
