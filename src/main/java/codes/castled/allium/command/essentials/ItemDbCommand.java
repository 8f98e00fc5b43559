/*
 * Reports facts about the item in a player's main hand to the command sender, either for the
 * sender or for another player named as the only argument. A summary line with material, key,
 * amount and stack size is always sent first. Extra lines follow only when they have something to
 * show: short names when the items module is enabled, durability for damageable items,
 * enchantments, and a custom identity from the item service.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ItemsModule;

import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Inspects the held item for names, identity, durability, and enchantments. */
public final class ItemDbCommand implements SpecCommandHandler {
    private final PluginStart plugin;

    public ItemDbCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ITEMDB;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // At most one argument is allowed, the optional target name at index 0.
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) {
            return;
        }
        // Only the main-hand item is inspected.
        ItemStack item = target.getInventory().getItemInMainHand();
        if (UtilitySupport.isAir(item)) {
            UtilitySupport.send(plugin, context.sender(), Messages.UTILITY_HOLD_ITEM);
            return;
        }
        String material = UtilitySupport.formatMaterialName(item.getType());
        String key = item.getType().getKey().toString();
        // Different messages are used for inspecting yourself and inspecting another player, but
        // both get the same placeholders.
        UtilitySupport.send(plugin, context.sender(), target == context.sender() ? Messages.ITEMDB_SELF : Messages.ITEMDB_OTHER,
                "{item}", material, "{key}", key, "{amount}", Integer.toString(item.getAmount()),
                "{max}", Integer.toString(item.getMaxStackSize()), "{player}", target.getName());
        // The module registered as items must be an ItemsModule and must be enabled before short
        // names are listed.
        if (plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()) {
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_SHORT_NAMES,
                    "{names}", String.join(", ", items.itemShortNames(item.getType())));
        }
        short max = item.getType().getMaxDurability();
        ItemMeta meta = item.getItemMeta();
        // Durability applies only to materials with a positive max durability whose meta is
        // Damageable. Example: max 250 with damage 260 reports 0 remaining rather than -10.
        if (max > 0 && meta instanceof Damageable damage) {
            int used = damage.getDamage();
            // Remaining durability is clamped at zero.
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_DURABILITY,
                    "{remaining}", Integer.toString(Math.max(0, max - used)), "{max}", Short.toString(max),
                    "{damage}", Integer.toString(used));
        }
        // Enchanted books keep their enchantments as stored enchants, so those are read instead of
        // applied ones. An item with no meta yields an empty map, and no line is sent.
        Map<Enchantment, Integer> enchantments = meta instanceof EnchantmentStorageMeta storage
                ? storage.getStoredEnchants() : meta == null ? Map.of() : meta.getEnchants();
        if (!enchantments.isEmpty()) {
            StringJoiner joiner = new StringJoiner(", ");
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                // Only the key path is printed, so minecraft:sharpness at level 5 shows as
                // sharpness:5.
                joiner.add(entry.getKey().getKey().getKey() + ":" + entry.getValue());
            }
            UtilitySupport.send(plugin, context.sender(), Messages.ITEMDB_ENCHANTS,
                    "{enchantments}", joiner.toString());
        }
        // Allium identity is shown only when a custom id or behavior is present.
        if (plugin.getItemService() != null) {
            // When a behavior id is present, the behavior message is used. Otherwise the id
            // message is used. Both carry the appearance id string.
            Optional<ItemRef> reference = plugin.getItemService().identify(item);
            if (reference.isPresent() && (!reference.get().appearance().isVanilla()
                    || reference.get().behaviorId().isPresent())) {
                UtilitySupport.send(plugin, context.sender(),
                        reference.get().behaviorId().isPresent() ? Messages.ITEMDB_BEHAVIOR : Messages.ITEMDB_ID,
                        "{id}", reference.get().appearance().asString(),
                        "{behavior}", reference.get().behaviorId().orElse(""));
            }
        }
    }
}
