/*
 * Gathers live state from a Bukkit respawn event or a joining player, from plugin configuration
 * and from optional services, then feeds it through SpawnRespawnPolicy. Each resolution returns
 * the decision together with the spawn locations already looked up, so the caller can teleport
 * without fetching them again. Any service argument may be null; the resolver then looks the
 * service up from the module manager and treats a missing or disabled module as "feature off". The
 * fallback methods look up a single location again after an RTP has failed.
 */
package codes.castled.allium.spawn;

import codes.castled.allium.PluginStart;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.moderation.DisciplineService;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.rtp.RtpService;
import codes.castled.allium.teleport.TeleportService;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

public final class SpawnRespawnResolver {
    /**
     * Matched by exact plugin name through PluginManager.isPluginEnabled; any one of them being
     * enabled is enough.
     */
    private static final List<String> KNOWN_WORLD_PLUGINS = List.of("Multiverse-Core", "My_Worlds", "MultiWorld");

    private SpawnRespawnResolver() {
    }

    /**
     * The locations stay null unless evaluateRespawn reached its lookup branch, so a null here can
     * mean "not looked up" as well as "not configured".
     */
    public record RespawnResolution(
            SpawnRespawnPolicy.RespawnDecision decision,
            @Nullable Location homeLocation,
            @Nullable Location groupSpawnLocation,
            @Nullable Location defaultSpawnLocation) {

        /**
         * Only the three spawn targets carry a stored location; every other target, such as
         * DEATH_RTP or JAIL, returns null and must be handled by the caller.
         */
        @Nullable
        public Location targetLocation(SpawnRespawnPolicy.RespawnTarget target) {
            return switch (target) {
                case HOME -> homeLocation;
                case GROUP_SPAWN -> groupSpawnLocation;
                case DEFAULT_SPAWN -> defaultSpawnLocation;
                default -> null;
            };
        }
    }

    public record JoinResolution(
            SpawnRespawnPolicy.JoinDecision decision,
            @Nullable Location groupSpawnLocation,
            @Nullable Location defaultSpawnLocation) {

        @Nullable
        public Location targetLocation(SpawnRespawnPolicy.JoinTarget target) {
            return switch (target) {
                case GROUP_SPAWN -> groupSpawnLocation;
                case DEFAULT_SPAWN -> defaultSpawnLocation;
                default -> null;
            };
        }
    }

    /**
     * The explicit world list is checked first and counts whether or not the enabled flag is set.
     * A "*" entry matches every world, including a null world. Names match case-insensitively
     * after trimming. Only when no entry matches does the enabled flag plus an installed known
     * world plugin decide.
     */
    public static boolean worldPluginOwns(PluginStart start, @Nullable World world) {
        FileConfiguration config = start.getConfig();
        if (config == null) {
            return false;
        }

        List<String> worlds = config.getStringList("teleport.world-plugin-ownership.worlds");
        if (!worlds.isEmpty()) {
            String worldName = world == null ? null : world.getName();
            for (String entry : worlds) {
                if (entry == null) {
                    continue;
                }
                String trimmed = entry.trim();
                if ("*".equals(trimmed)) {
                    return true;
                }
                if (worldName != null && worldName.equalsIgnoreCase(trimmed)) {
                    return true;
                }
            }
        }

        // Reaching here means no list entry matched; without this flag, installed world plugins
        // are never consulted.
        if (!config.getBoolean("teleport.world-plugin-ownership.enabled", false)) {
            return false;
        }

        Server server = start.getServer();
        PluginManager pluginManager = server == null ? null : server.getPluginManager();
        if (pluginManager == null) {
            return false;
        }

        for (String plugin : KNOWN_WORLD_PLUGINS) {
            if (pluginManager.isPluginEnabled(plugin)) {
                return true;
            }
        }
        return false;
    }

    public static RespawnResolution evaluateRespawn(
            PluginStart start,
            PlayerRespawnEvent event,
            @Nullable TeleportService teleportService,
            @Nullable RtpService rtpService,
            @Nullable DisciplineService disciplineService) {

        Player player = event.getPlayer();
        // Any respawn reason other than DEATH counts as a non-death respawn, which the policy
        // sends to VANILLA_DEFAULT.
        boolean deathRespawn = event.getRespawnReason() == PlayerRespawnEvent.RespawnReason.DEATH;
        boolean bedOrAnchorSpawn = event.isBedSpawn() || event.isAnchorSpawn();

        DisciplineService discipline = disciplineService != null ? disciplineService : discipline(start);
        // A null player or an absent discipline service makes both jail flags false, so jail
        // handling is skipped entirely.
        boolean pendingJailRelease = player != null && discipline != null && discipline.hasPendingRelease(player);
        boolean jailed = player != null && discipline != null && discipline.jailed(player.getUniqueId());

        // Ownership is judged by the world of the event's respawn location, or the player's
        // current world when the event has none.
        World world = event.getRespawnLocation() != null
                ? event.getRespawnLocation().getWorld()
                : (player == null ? null : player.getWorld());
        boolean worldPluginOwnsRespawn = worldPluginOwns(start, world);

        RtpService rtp = rtpService != null ? rtpService : rtp(start);
        boolean rtpOnDeathEnabled = rtp != null && rtp.settings().onDeath();

        FileConfiguration cfg = start.getConfig();
        // A missing config enables respawn-at-home, matching the key's own default of true and the
        // builder default.
        boolean respawnAtHomeEnabled = cfg == null || cfg.getBoolean("teleport.respawn-at-home", true);

        Location homeLocation = null;
        Location groupSpawnLocation = null;
        Location defaultSpawnLocation = null;
        // These conditions mirror the early returns in decideRespawn, so locations are fetched
        // only when the policy can reach the home or spawn chain. The lookup still runs when RTP
        // on death is enabled, because that base target becomes the fallback.
        if (player != null && deathRespawn && !pendingJailRelease && !jailed
                && !worldPluginOwnsRespawn && !bedOrAnchorSpawn) {
            if (respawnAtHomeEnabled) {
                homeLocation = respawnHome(start, player);
            }

            TeleportService teleport = teleportService != null ? teleportService : teleports(start);
            if (teleport != null) {
                groupSpawnLocation = teleport.groupSpawn(player);
                defaultSpawnLocation = teleport.defaultSpawn();
            }
        }

        SpawnRespawnPolicy.RespawnContext context = SpawnRespawnPolicy.RespawnContext.builder()
                .deathRespawn(deathRespawn)
                .pendingJailRelease(pendingJailRelease)
                .jailed(jailed)
                .worldPluginOwnsRespawn(worldPluginOwnsRespawn)
                .bedOrAnchorSpawn(bedOrAnchorSpawn)
                .rtpOnDeathEnabled(rtpOnDeathEnabled)
                .respawnAtHomeEnabled(respawnAtHomeEnabled)
                .hasHome(homeLocation != null)
                .hasGroupSpawn(groupSpawnLocation != null)
                .hasDefaultSpawn(defaultSpawnLocation != null)
                .build();

        return new RespawnResolution(
                SpawnRespawnPolicy.decideRespawn(context),
                homeLocation,
                groupSpawnLocation,
                defaultSpawnLocation);
    }

    /**
     * Treats a player who has never played before as a first join.
     */
    public static JoinResolution evaluateJoin(
            PluginStart start,
            Player player,
            @Nullable TeleportService teleportService,
            @Nullable RtpService rtpService,
            @Nullable DisciplineService disciplineService) {
        return evaluateJoin(start, player, !player.hasPlayedBefore(), teleportService, rtpService, disciplineService);
    }

    /**
     * Lets callers supply firstJoin directly instead of deriving it from the player's play
     * history.
     */
    public static JoinResolution evaluateJoin(
            PluginStart start,
            Player player,
            boolean firstJoin,
            @Nullable TeleportService teleportService,
            @Nullable RtpService rtpService,
            @Nullable DisciplineService disciplineService) {

        DisciplineService discipline = disciplineService != null ? disciplineService : discipline(start);
        boolean jailed = discipline != null && discipline.jailed(player.getUniqueId());

        boolean worldPluginOwnsJoin = worldPluginOwns(start, player.getWorld());

        RtpService rtp = rtpService != null ? rtpService : rtp(start);
        boolean firstJoinRtpEnabled = rtp != null && rtp.settings().firstJoin();

        FileConfiguration cfg = start.getConfig();
        // Both settings default to false, and a missing config turns them off.
        boolean firstJoinSpawnEnabled = cfg != null && cfg.getBoolean("teleport.first-join-spawn", false);
        boolean spawnOnJoinEnabled = cfg != null && cfg.getBoolean("teleport.spawn-on-join", false);

        // A missing key yields "", which JoinContext normalizes to null, meaning no kit.
        String firstJoinKit = cfg == null ? null : cfg.getString("kits.first-join-kit", "");

        // Unlike the respawn path, spawns are always looked up here, even for jailed players or
        // when a world plugin owns the join.
        TeleportService teleport = teleportService != null ? teleportService : teleports(start);
        Location groupSpawnLocation = teleport == null ? null : teleport.groupSpawn(player);
        Location defaultSpawnLocation = teleport == null ? null : teleport.defaultSpawn();

        SpawnRespawnPolicy.JoinContext context = SpawnRespawnPolicy.JoinContext.builder()
                .firstJoin(firstJoin)
                .jailed(jailed)
                .worldPluginOwnsJoin(worldPluginOwnsJoin)
                .firstJoinRtpEnabled(firstJoinRtpEnabled)
                .firstJoinSpawnEnabled(firstJoinSpawnEnabled)
                .spawnOnJoin(spawnOnJoinEnabled)
                .hasGroupSpawn(groupSpawnLocation != null)
                .hasDefaultSpawn(defaultSpawnLocation != null)
                .firstJoinKit(firstJoinKit)
                .build();

        return new JoinResolution(
                SpawnRespawnPolicy.decideJoin(context),
                groupSpawnLocation,
                defaultSpawnLocation);
    }

    /**
     * Looks the location up afresh at call time rather than reusing a resolution's stored values.
     * HOME goes through the travel module even when no teleport service exists, and targets
     * without a location return null.
     */
    @Nullable
    public static Location resolveRespawnFallbackLocation(
            PluginStart start,
            Player player,
            SpawnRespawnPolicy.RespawnTarget target,
            @Nullable TeleportService teleportService) {

        if (target == SpawnRespawnPolicy.RespawnTarget.HOME) {
            return respawnHome(start, player);
        }

        TeleportService teleport = teleportService != null ? teleportService : teleports(start);
        if (teleport == null) {
            return null;
        }

        return switch (target) {
            case GROUP_SPAWN -> teleport.groupSpawn(player);
            case DEFAULT_SPAWN -> teleport.defaultSpawn();
            default -> null;
        };
    }

    /**
     * The join variant has no HOME case; only the two spawn targets can produce a location.
     */
    @Nullable
    public static Location resolveJoinFallbackLocation(
            PluginStart start,
            Player player,
            SpawnRespawnPolicy.JoinTarget target,
            @Nullable TeleportService teleportService) {

        TeleportService teleport = teleportService != null ? teleportService : teleports(start);
        if (teleport == null) {
            return null;
        }

        return switch (target) {
            case GROUP_SPAWN -> teleport.groupSpawn(player);
            case DEFAULT_SPAWN -> teleport.defaultSpawn();
            default -> null;
        };
    }

    /**
     * Returns null unless a module registered as "travel" is a TravelModule, is enabled and
     * exposes a non-null travel service.
     */
    @Nullable
    private static Location respawnHome(PluginStart start, Player player) {
        ModuleManager modules = start.getModuleManager();
        if (modules != null
                && modules.getModule("travel") instanceof TravelModule travel
                && travel.isEnabled()
                && travel.travel() != null) {
            return travel.travel().respawnHome(player);
        }
        return null;
    }

    /**
     * Returns null when there is no module manager, the "teleport" entry is not a TeleportModule,
     * or the module is disabled; the rtp and discipline lookups below follow the same pattern.
     */
    @Nullable
    private static TeleportService teleports(PluginStart start) {
        ModuleManager modules = start.getModuleManager();
        if (modules != null
                && modules.getModule("teleport") instanceof TeleportModule teleport
                && teleport.isEnabled()) {
            return teleport.teleports();
        }
        return null;
    }

    @Nullable
    private static RtpService rtp(PluginStart start) {
        ModuleManager modules = start.getModuleManager();
        if (modules != null
                && modules.getModule("rtp") instanceof RtpModule rtp
                && rtp.isEnabled()) {
            return rtp.rtp();
        }
        return null;
    }

    /**
     * A null result makes every jail check in this class read as false.
     */
    @Nullable
    private static DisciplineService discipline(PluginStart start) {
        ModuleManager modules = start.getModuleManager();
        if (modules != null
                && modules.getModule("moderation") instanceof ModerationModule moderation
                && moderation.isEnabled()) {
            return moderation.discipline();
        }
        return null;
    }
}
