/*
 * Colours each glowing player by sending viewers a one-member team packet through PacketEvents,
 * and the client uses that team's colour for the glow outline. The teams exist only in packets and
 * never touch a server scoreboard. The created set records whose team has already been sent: show
 * sends CREATE the first time and UPDATE after that, and hide sends REMOVE and forgets the player.
 */
package codes.castled.allium.glow;

import codes.castled.allium.PluginStart;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/** Gives each glowing player its chosen colour through a personal team packet. */
final class PacketGlowTeams implements GlowService.Teams {
    private final PluginStart plugin;
    private final PlayerManager players;
    /**
     * Tracked per glowing player, not per viewer. A viewer who arrives after the CREATE receives
     * the team through introduce.
     */
    private final Set<UUID> created = ConcurrentHashMap.newKeySet();

    private PacketGlowTeams(final PluginStart plugin) {
        this.plugin = plugin;
        players = PacketEvents.getAPI().getPlayerManager();
    }

    static GlowService.Teams create(final PluginStart plugin) {
        return new PacketGlowTeams(plugin);
    }

    static String teamName(final Player player) {
        // Builds "aglow_" plus the first 10 hex digits of the undashed UUID, 16 characters in all.
        // For example, 123e4567-e89b-… gives "aglow_123e4567e8".
        return "aglow_" + player.getUniqueId().toString().replace("-", "").substring(0, 10);
    }

    private static WrapperPlayServerTeams.ScoreBoardTeamInfo info(final String color) {
        // Looks up the Adventure colour by name, and any unknown name, such as "rainbow", falls
        // back to white.
        final var named = NamedTextColor.NAMES.value(color);
        return new WrapperPlayServerTeams.ScoreBoardTeamInfo(Component.empty(), Component.empty(), Component.empty(),
                WrapperPlayServerTeams.NameTagVisibility.ALWAYS, WrapperPlayServerTeams.CollisionRule.ALWAYS,
                named == null ? NamedTextColor.WHITE : named, WrapperPlayServerTeams.OptionData.NONE);
    }

    @Override
    public void show(final Player player, final String color, final Iterable<? extends Player> viewers) {
        // created.add returns true only on the first show. CREATE adds the player's name as the
        // single entry, while UPDATE carries no entries and changes only the colour.
        final var packet = created.add(player.getUniqueId())
                ? new WrapperPlayServerTeams(teamName(player), WrapperPlayServerTeams.TeamMode.CREATE, info(color),
                        player.getName())
                : new WrapperPlayServerTeams(teamName(player), WrapperPlayServerTeams.TeamMode.UPDATE, info(color),
                        List.of());
        for (final Player viewer : viewers) send(viewer, packet);
    }

    @Override
    public void introduce(final Player player, final String color, final Player viewer) {
        // Always sends CREATE to the one viewer and never changes created.
        send(viewer, new WrapperPlayServerTeams(teamName(player), WrapperPlayServerTeams.TeamMode.CREATE, info(color),
                player.getName()));
    }

    @Override
    public void hide(final Player player, final Iterable<? extends Player> viewers) {
        // Nothing is sent for a player whose team was never created.
        if (!created.remove(player.getUniqueId())) return;
        final var packet = new WrapperPlayServerTeams(teamName(player), WrapperPlayServerTeams.TeamMode.REMOVE,
                Optional.empty(), new String[0]);
        for (final Player viewer : viewers) send(viewer, packet);
    }

    private void send(final Player viewer, final WrapperPlayServerTeams packet) {
        try {
            // Viewers without a PacketEvents user are skipped. A failure is logged at debug level
            // only, so the loops in show and hide go on to the remaining viewers.
            if (players.getUser(viewer) == null) return;
            players.sendPacketSilently(viewer, packet);
        } catch (RuntimeException ex) {
            plugin.logger().debug("Glow: no team packet for " + viewer.getName() + ": " + ex.getMessage());
        }
    }
}
