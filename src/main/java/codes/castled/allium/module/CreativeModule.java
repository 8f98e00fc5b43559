/*
 * The "creative" module: restricted creative mode and its manager. While the module is active, a
 * player in creative mode without allium.gamemode.creative.bypass may only do what the
 * allium.gamemode.creative.<flag> delegations give them (place, break, interact, drop, pick up,
 * open containers, use spawn eggs), and may never place a block listed in
 * creative-manager.blacklist without the blacklist flag. /creativemanager (also
 * /allium creativemanager) lists the players in restricted creative and reads, checks, gives and
 * removes delegations of players and permission groups through creative/manage's CreativeAccess.
 */
package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.creative.manage.CreativeAccess;
import codes.castled.allium.creative.manage.CreativeFlag;
import codes.castled.allium.creative.manage.CreativeHolder;
import codes.castled.allium.creative.manage.FlagValue;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/** Restricted creative mode and the creative manager command. */
public final class CreativeModule extends AbstractModule implements SpecCommandHandler, Listener {

    private CreativeAccess access;
    /** Materials nobody in restricted creative may place without the blacklist flag. */
    private volatile Set<Material> blacklist = Set.of();
    private volatile boolean enforce;

    public CreativeModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "creative";
    }

    @Override
    public void onEnable() {
        access = new CreativeAccess(plugin);
        readSettings();
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        plugin.getCommandManager().register(this);
    }

    @Override
    public void onDisable() {
        HandlerList.unregisterAll(this);
        enforce = false;
    }

    @Override
    public void reload() {
        readSettings();
    }

    private void readSettings() {
        enforce = plugin.getConfig().getBoolean("creative-manager.enabled", true);
        Set<Material> materials = new HashSet<>();
        for (String name : plugin.getConfig().getStringList("creative-manager.blacklist")) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            } else {
                plugin.logger().warning("creative-manager.blacklist: unknown material " + name);
            }
        }
        blacklist = Set.copyOf(materials);
    }

    /** Whether creative restrictions are being enforced. */
    public boolean active() {
        return isEnabled() && enforce;
    }

    // --- command ------------------------------------------------------------

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.CREATIVEMANAGER;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        run(context.sender(), context.args(), "/" + context.label(), context::sendInvalidArgs);
    }

    /**
     * Runs the manager.
     *
     * @param label the command as typed, for replies
     * @param invalid shows the usage when the input is wrong
     */
    public void run(CommandSender sender, String[] args, String label, Consumer<String> invalid) {
        if (!sender.hasPermission(CreativeAccess.PERMISSION_MANAGE)) {
            plugin.getMessageManager().send(sender, codes.castled.allium.message.Messages.NO_PERMISSION);
            return;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("active") || args[0].equalsIgnoreCase("gui")) {
            listActive(sender);
            return;
        }
        String kind = args[0].toLowerCase(Locale.ROOT);
        if (!kind.equals("player") && !kind.equals("group") || args.length < 2) {
            invalid.accept(label);
            return;
        }
        CreativeHolder holder = holder(sender, kind, args[1]);
        if (holder == null) {
            return;
        }
        String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "list", "edit" -> list(sender, holder, null);
            case "check" -> {
                CreativeFlag flag = flag(sender, args, label, invalid);
                if (flag != null) {
                    list(sender, holder, flag);
                }
            }
            case "add", "remove" -> {
                CreativeFlag flag = flag(sender, args, label, invalid);
                if (flag == null) {
                    return;
                }
                boolean grant = action.equals("add");
                access.write(sender, holder, flag, grant, failure -> {
                    if (failure != null) {
                        say(sender, "&cCould not change " + flag.key() + " for " + holder.describe() + ": &7"
                                + failure.getMessage());
                    } else {
                        say(sender, (grant ? "&aGave " : "&eRemoved ") + "&f" + flag.key() + (grant ? " &ato " : " &efrom ")
                                + "&f" + holder.describe() + ".");
                    }
                });
            }
            default -> invalid.accept(label);
        }
    }

    private void listActive(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (restricted(player) && PlayerNameVisibility.canSeeTarget(sender, player)) {
                names.add(player.getName());
            }
        }
        say(sender, "&dRestricted creative " + (active() ? "&aactive" : "&7inactive") + "&d ("
                + access.backend().name() + "): &f" + (names.isEmpty() ? "nobody" : String.join(", ", names)));
    }

    private void list(CommandSender sender, CreativeHolder holder, CreativeFlag only) {
        access.read(sender, holder, (values, failure) -> {
            if (failure != null) {
                say(sender, "&cCould not read " + holder.describe() + ": &7" + failure.getMessage());
                return;
            }
            say(sender, "&dCreative flags of &f" + holder.describe() + "&d:");
            for (Map.Entry<CreativeFlag, FlagValue> entry : values.entrySet()) {
                if (only == null || only == entry.getKey()) {
                    say(sender, "&7- &f" + entry.getKey().key() + "&7: " + entry.getValue().describeEffective());
                }
            }
        });
    }

    private CreativeHolder holder(CommandSender sender, String kind, String name) {
        if (kind.equals("group")) {
            String group = access.backend().group(name);
            if (group == null) {
                say(sender, "&cNo permission group &f" + name + "&c.");
                return null;
            }
            return CreativeHolder.group(group);
        }
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null && PlayerNameVisibility.canSeeTarget(sender, online)) {
            return CreativeHolder.player(online.getUniqueId(), online.getName());
        }
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(name);
        if (offline == null || !offline.hasPlayedBefore()) {
            plugin.getMessageManager().send(sender, codes.castled.allium.message.Messages.PLAYER_NOT_FOUND,
                    "{player}", name);
            return null;
        }
        return CreativeHolder.player(offline.getUniqueId(), offline.getName() == null ? name : offline.getName());
    }

    private CreativeFlag flag(CommandSender sender, String[] args, String label, Consumer<String> invalid) {
        if (args.length < 4) {
            invalid.accept(label);
            return null;
        }
        CreativeFlag flag = CreativeFlag.byKey(args[3]);
        if (flag == null) {
            say(sender, "&cUnknown flag &f" + args[3] + "&c. Flags: &f" + String.join(", ", CreativeFlag.keys()));
        }
        return flag;
    }

    /** Completion for the manager's arguments. */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(CreativeAccess.PERMISSION_MANAGE) || args.length == 0) {
            return List.of();
        }
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        switch (args.length) {
            case 1 -> options.addAll(List.of("gui", "active", "player", "group"));
            case 2 -> {
                if (args[0].equalsIgnoreCase("player")) {
                    for (Player player : plugin.getServer().getOnlinePlayers()) {
                        if (PlayerNameVisibility.canSeeTarget(sender, player)) {
                            options.add(player.getName());
                        }
                    }
                } else if (args[0].equalsIgnoreCase("group") && access != null) {
                    options.addAll(access.backend().groups());
                }
            }
            case 3 -> options.addAll(List.of("edit", "list", "check", "add", "remove"));
            case 4 -> options.addAll(CreativeFlag.keys());
            default -> {
            }
        }
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(partial)).toList();
    }

    private static void say(CommandSender sender, String text) {
        TextSender.send(sender, TextFormatter.parse(text));
    }

    // --- enforcement --------------------------------------------------------

    /** Whether this player is in creative under enforced restrictions. */
    private boolean restricted(Player player) {
        return active() && player.getGameMode() == GameMode.CREATIVE
                && !player.hasPermission(CreativeFlag.BYPASS.node());
    }

    /** Cancels the event when a restricted player lacks the flag. */
    private boolean deny(Player player, CreativeFlag flag, Cancellable event) {
        if (restricted(player) && !player.hasPermission(flag.node())) {
            event.setCancelled(true);
            return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (deny(player, CreativeFlag.PLACE, event)) {
            return;
        }
        if (restricted(player) && blacklist.contains(event.getBlock().getType())) {
            deny(player, CreativeFlag.BLACKLIST, event);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        deny(event.getPlayer(), CreativeFlag.BREAK, event);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item != null && item.getType().name().endsWith("_SPAWN_EGG")) {
            deny(player, CreativeFlag.SPAWN, event);
            return;
        }
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // A block item clicked against a block that does nothing when used is a placement,
            // which onPlace decides; cancelling it here would stop the placement too.
            if (item == null || !item.getType().isBlock()
                    || event.getClickedBlock().getType().isInteractable() && !player.isSneaking()) {
                deny(player, CreativeFlag.INTERACT, event);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        deny(event.getPlayer(), CreativeFlag.INTERACT, event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        deny(event.getPlayer(), CreativeFlag.DROP, event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            deny(player, CreativeFlag.PICKUP, event);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player && event.getInventory().getType() != InventoryType.PLAYER
                && event.getInventory().getType() != InventoryType.CREATIVE) {
            deny(player, CreativeFlag.CONTAINER, event);
        }
    }
}
