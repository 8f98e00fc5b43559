// Stand-in for the Paper server's console command sender: messages go to the output, it holds every permission.
package codes.castled.standin;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class ConsoleSender {
    final ConsoleCommandSender api;
    private final StandInServer server;
    ConsoleSender(StandInServer server) {
        this.server = server;
        this.api = Proxies.make(ConsoleCommandSender.class, this, net.kyori.adventure.audience.Audience.class);
    }
    public String getName() { return "CONSOLE"; }
    public Server getServer() { return server.api; }
    public void sendMessage(String message) { for (String l : Text.plain(message).split("\n", -1)) StandInServer.LOG.info(l); }
    public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    public void sendMessage(UUID sender, String message) { sendMessage(message); }
    public void sendMessage(net.kyori.adventure.text.Component c) { sendMessage(Text.plain(c)); }
    public void sendMessage(net.kyori.adventure.text.ComponentLike c) { sendMessage(Text.plain(c)); }
    public void sendRawMessage(String message) { sendMessage(message); }
    public boolean hasPermission(String node) { return true; }
    public boolean hasPermission(org.bukkit.permissions.Permission p) { return true; }
    public boolean isPermissionSet(String node) { return true; }
    public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    public boolean isOp() { return true; }
    /**
     * Does nothing in this stub, unlike the Paper console sender, which throws
     * UnsupportedOperationException when its operator status is changed.
     */
    public void setOp(boolean op) { }
    public void recalculatePermissions() { }
    public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... cs) { sendMessage(Text.plain(cs)); }
    public void sendMessage(net.md_5.bungee.api.chat.BaseComponent c) { sendMessage(Text.plain(c)); }
    @Override public String toString() { return "CONSOLE"; }
}
