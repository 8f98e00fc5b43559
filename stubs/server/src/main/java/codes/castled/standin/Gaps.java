// Stand-in for the Paper server: lists the API methods the stand-in objects do not answer (-Dstandin.gaps), to find what is missing.
package codes.castled.standin;

final class Gaps {
    private Gaps() {}
    static void print(StandInServer s) {
        StringBuilder b = new StringBuilder();
        b.append(Proxies.gaps(StandInServer.class, org.bukkit.Server.class));
        b.append(Proxies.gaps(ServerPlayer.class, org.bukkit.entity.Player.class));
        b.append(Proxies.gaps(ServerWorld.class, org.bukkit.World.class));
        b.append(Proxies.gaps(ServerWorld.ServerBlock.class, org.bukkit.block.Block.class));
        b.append(Proxies.gaps(ServerInventory.Players.class, org.bukkit.inventory.PlayerInventory.class));
        b.append(Proxies.gaps(ServerInventory.View.class, org.bukkit.inventory.InventoryView.class));
        b.append(Proxies.gaps(Plugins.class, org.bukkit.plugin.PluginManager.class));
        b.append(Proxies.gaps(Scheduler.class, org.bukkit.scheduler.BukkitScheduler.class));
        b.append(Proxies.gaps(Services.class, org.bukkit.plugin.ServicesManager.class));
        b.append(Proxies.gaps(Commands.class, org.bukkit.command.CommandMap.class));
        b.append(Proxies.gaps(ConsoleSender.class, org.bukkit.command.ConsoleCommandSender.class));
        b.append(Proxies.gaps(ServerInventory.class, org.bukkit.inventory.Inventory.class));
        b.append(Proxies.gaps(ServerWorld.ServerChunk.class, org.bukkit.Chunk.class));
        b.append(Proxies.gaps(Blocks.State.class, org.bukkit.block.BlockState.class));
        b.append(Proxies.gaps(Blocks.Data.class, org.bukkit.block.data.BlockData.class));
        b.append(Proxies.gaps(ServerWorld.Border.class, org.bukkit.WorldBorder.class));
        b.append(Proxies.gaps(Scheduler.Task.class, org.bukkit.scheduler.BukkitTask.class));
        b.append(Proxies.gaps(ServerPlayer.Offline.class, org.bukkit.OfflinePlayer.class));
        b.append(Proxies.gaps(ServerPlayer.Spigot.class, org.bukkit.entity.Player.Spigot.class));
        b.append(Proxies.gaps(ServerPlayer.Attr.class, org.bukkit.attribute.AttributeInstance.class));
        b.append(Proxies.gaps(ServerPlayer.Equipment.class, org.bukkit.inventory.EntityEquipment.class));
        b.append(Proxies.gaps(ServerParts.Bans.class, org.bukkit.BanList.class));
        b.append(Proxies.gaps(ServerParts.Bans.Entry.class, org.bukkit.BanEntry.class));
        b.append(Proxies.gaps(ServerParts.Messages.class, org.bukkit.plugin.messaging.Messenger.class));
        b.append(Proxies.gaps(ServerParts.Items.class, org.bukkit.inventory.ItemFactory.class));
        b.append(Proxies.gaps(ServerParts.Unsafe.class, org.bukkit.UnsafeValues.class));
        b.append(Proxies.gaps(ServerParts.Reg.class, org.bukkit.Registry.class));
        b.append(Proxies.gaps(StandInServer.Profile.class, org.bukkit.profile.PlayerProfile.class));
        b.append(Proxies.gaps(ThirdParty.Standin.class, org.bukkit.plugin.Plugin.class));
        b.append(Proxies.gaps(ServerEntity.class, org.bukkit.entity.LivingEntity.class, org.bukkit.entity.Tameable.class, org.bukkit.entity.Item.class, org.bukkit.entity.TNTPrimed.class, org.bukkit.entity.Fireball.class));
        b.append(Proxies.gaps(Blocks.State.class, org.bukkit.block.Sign.class, org.bukkit.block.Container.class, org.bukkit.block.CreatureSpawner.class));
        b.append(Proxies.gaps(Blocks.Side.class, org.bukkit.block.sign.SignSide.class));
        b.append(Proxies.gaps(LuckPermsStandin.class, net.luckperms.api.LuckPerms.class));
        b.append(Proxies.gaps(LuckPermsStandin.Holder.class, net.luckperms.api.model.user.User.class, net.luckperms.api.model.group.Group.class));
        for (String l : b.toString().split("\n")) if (!l.isBlank()) s.print("(gap) " + l);
    }
}
