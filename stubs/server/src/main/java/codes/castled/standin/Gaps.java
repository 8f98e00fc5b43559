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
        for (String l : b.toString().split("\n")) if (!l.isBlank()) s.print("(gap) " + l);
    }
}
