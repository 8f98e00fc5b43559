/*
 * Streams the positions of online players as JSON plugin messages on CHANNEL to every client that
 * has registered that channel and holds PERMISSION. start(), the channel-register event and the
 * quit and unregister events keep the listeners map current. A repeating timer calls tick(), which
 * authorizes those listeners, captures a Marker for each online player, groups the markers by
 * world and has publish() build a size-capped payload for each viewer. Under Folia each per-player
 * step runs through BukkitServerThread.runFor, otherwise inline, and collect() joins the results.
 * close() sets the closed flag that every stage checks, so work already in flight stops before
 * sending.
 */
package codes.castled.allium.crowbar;

import codes.castled.allium.PluginStart;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerUnregisterChannelEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Periodically sends player position snapshots to clients that registered the CrowBar
 * plugin channel and hold the CrowBar permission.
 */
public final class CrowBarFeed implements Listener, AutoCloseable {
    static final String CHANNEL = "crowbar:player_data";
    static final String PERMISSION = "allium.crowbar";

    private static final long INTERVAL_MILLIS = 250L;
    private static final byte[] START = "{\"players\":[".getBytes(StandardCharsets.UTF_8);
    private static final byte[] END = "]}".getBytes(StandardCharsets.UTF_8);
    /**
     * Sent once to a viewer who loses PERMISSION after having received a payload, so the last list
     * they got is followed by an empty one.
     */
    private static final byte[] EMPTY = "{\"players\":[]}".getBytes(StandardCharsets.UTF_8);

    private final PluginStart plugin;
    private final Plugin host;
    /**
     * listeners maps each subscribed player's UUID to the exact Player instance that subscribed;
     * sent holds viewers published to since they last got EMPTY or were forgotten; refreshing is
     * true while a snapshot is in flight.
     */
    private final Map<UUID, Player> listeners = new ConcurrentHashMap<>(); private final Set<UUID> sent = ConcurrentHashMap.newKeySet(); private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Volatile so a map swapped in by updateColors is seen by the next tick, which reads it once
     * into a snapshot.
     */
    private volatile Map<String, Integer> colors;
    private volatile boolean closed;
    private TaskHandle timer = TaskHandle.NONE;

    public CrowBarFeed(PluginStart plugin, Map<String, Integer> colors) {
        this.plugin = plugin;
        this.host = PluginStart.bukkitPlugin(plugin);
        this.colors = colors;
    }

    /**
     * Reads player-colors entries as name to RGB int. Keys are lower-cased to match the lookup in
     * capture(). Values must be six hex digits with an optional leading #, and anything else is
     * skipped. For example Steve: '#00FF00' yields steve -> 65280. A missing section gives an
     * empty map, and the result is immutable.
     */
    public static Map<String, Integer> readColors(ConfigurationSection config) {
        ConfigurationSection section = config.getConfigurationSection("player-colors");
        if (section == null) return Map.of();
        Map<String, Integer> parsed = new HashMap<>();
        for (String name : section.getKeys(false)) {
            String value = section.getString(name, "");
            if (value.matches("#?[0-9a-fA-F]{6}")) {
                parsed.put(name.toLowerCase(Locale.ROOT), Integer.parseInt(value.replace("#", ""), 16));
            }
        }
        return Map.copyOf(parsed);
    }

    public void updateColors(Map<String, Integer> colors) { this.colors = colors; }

    /**
     * Registers the outgoing channel and this listener before scanning players, so a player who
     * registers later is caught by the event while players already on the channel are checked
     * directly. The timer starts last, with INTERVAL_MILLIS for both of its timing arguments.
     */
    public void start() {
        Server server = plugin.getServer();
        server.getMessenger().registerOutgoingPluginChannel(host, CHANNEL);
        server.getPluginManager().registerEvents(this, host);
        for (Player player : server.getOnlinePlayers()) {
            if (BukkitServerThread.isFolia()) BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> subscribeIfListening(player), () -> {}, 0L);
            else subscribeIfListening(player);
        }
        this.timer = plugin.getScheduler().repeatOnServer(this::tick, INTERVAL_MILLIS, INTERVAL_MILLIS);
    }

    private void subscribeIfListening(Player player) {
        if (closed || !isListening(player)) return;
        listeners.put(player.getUniqueId(), player);
    }

    @EventHandler
    public void registered(PlayerRegisterChannelEvent event) {
        // Permission is not checked here; authorizedViewer checks it on every tick, so grants and
        // revocations take effect without re-registering.
        if (closed || !CHANNEL.equals(event.getChannel())) return;
        Player player = event.getPlayer();
        listeners.put(player.getUniqueId(), player);
    }

    @EventHandler
    public void unregistered(PlayerUnregisterChannelEvent event) {
        if (CHANNEL.equals(event.getChannel())) forget(event.getPlayer());
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) { forget(event.getPlayer()); }

    /**
     * The two-argument remove only drops the entry if it still maps to this same Player instance,
     * and sent is cleared only then.
     */
    private void forget(Player player) { if (listeners.remove(player.getUniqueId(), player)) sent.remove(player.getUniqueId()); }

    /**
     * Returns false once closed and true otherwise. It skips when nobody listens or the previous
     * snapshot has not finished, so snapshots never overlap.
     */
    private boolean tick() {
        if (closed) return false;
        if (listeners.isEmpty() || !refreshing.compareAndSet(false, true)) return true;
        // Online players and colors are copied up front so every viewer in this snapshot gets
        // markers built from the same players and colors.
        List<Player> captureTargets = List.copyOf(plugin.getServer().getOnlinePlayers());
        Map<String, Integer> colorSnapshot = colors;
        collect(List.copyOf(listeners.values()), this::authorizedViewer).thenCompose(viewers -> {
            if (closed || viewers.isEmpty()) return CompletableFuture.completedFuture(List.<Marker>of());
            return collect(captureTargets, player -> capture(player, colorSnapshot)).thenCompose(markers -> {
                Map<UUID, List<Marker>> byWorld = markers.stream().collect(Collectors.groupingBy(Marker::world));
                return collect(viewers, viewer -> { publish(viewer, byWorld); return null; });
            });
        }).whenComplete((ignored, error) -> {
            // Runs whether the chain succeeded or failed; without it, one failure would leave
            // refreshing set and block every later tick.
            refreshing.set(false);
            if (error != null && !closed) plugin.getLogger().warning("CrowBar snapshot failed: " + error.getMessage());
        });
        return true;
    }

    /**
     * Runs function for each player, on that player's thread under Folia or inline otherwise, and
     * completes with the non-null results in input order. A RuntimeException from function fails
     * the whole result, and once closed each player yields null.
     */
    private <T> CompletableFuture<List<T>> collect(Collection<? extends Player> players, Function<Player, T> function) {
        List<CompletableFuture<T>> futures = new ArrayList<>(players.size());
        for (Player player : players) {
            CompletableFuture<T> future = new CompletableFuture<>(); futures.add(future);
            Runnable action = () -> { try { future.complete(closed ? null : function.apply(player)); } catch (RuntimeException exception) { future.completeExceptionally(exception); } };
            if (BukkitServerThread.isFolia()) {
                // If scheduling returns TaskHandle.NONE, or the second callback runs instead of
                // action, the future completes with null so allOf is not left waiting on it.
                if (BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, action, () -> future.complete(null), 0L) == TaskHandle.NONE) future.complete(null);
            } else action.run();
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(v -> futures.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList());
    }

    /**
     * Returns player only while it still listens on CHANNEL, is the instance stored in listeners
     * and holds PERMISSION; otherwise it returns null, which collect drops.
     */
    private Player authorizedViewer(Player player) {
        if (!isListening(player) || listeners.get(player.getUniqueId()) != player) return null;
        if (!player.hasPermission(PERMISSION)) {
            // sent.remove is true only for the first check after a publish, so EMPTY goes out once
            // per loss of permission.
            if (sent.remove(player.getUniqueId())) send(player, EMPTY);
            return null;
        }
        return player;
    }

    private static boolean isListening(Player player) { return player.isOnline() && player.getListeningPluginChannels().contains(CHANNEL); }

    /**
     * Returns null for offline players, players with NPC metadata or a null world. A name-based
     * color override wins over generatedColor, and the JSON is encoded once here and reused for
     * every viewer.
     */
    private static Marker capture(Player player, Map<String, Integer> colors) {
        if (!player.isOnline() || player.hasMetadata("NPC")) return null;
        Location location = player.getLocation(); World world = location.getWorld();
        if (world == null) return null;
        // wearingPumpkin is true for either a carved pumpkin or a player head in the helmet slot.
        boolean vanished = PlayerNameVisibility.isVanished(player); ItemStack helmet = player.getInventory().getHelmet(); boolean pumpkin = helmet != null && (helmet.getType() == Material.CARVED_PUMPKIN || helmet.getType() == Material.PLAYER_HEAD);
        JsonObject object = new JsonObject(); UUID id = player.getUniqueId(); object.addProperty("uuid", id.toString()); object.addProperty("name", player.getName()); object.addProperty("x", location.getX()); object.addProperty("y", location.getY()); object.addProperty("z", location.getZ()); object.addProperty("wearingPumpkin", pumpkin); object.addProperty("sneaking", player.isSneaking()); object.addProperty("vanished", vanished); Integer override = colors.get(player.getName().toLowerCase(Locale.ROOT)); object.addProperty("teamColor", override == null ? generatedColor(id) : override);
        return new Marker(player, world.getUID(), vanished, object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void publish(Player viewer, Map<UUID, List<Marker>> byWorld) {
        // Authorization is rechecked because permission or channel state may have changed since
        // the first phase of this tick.
        if (closed || authorizedViewer(viewer) == null) return;
        UUID world = viewer.getWorld().getUID(); boolean seeVanished = viewer.hasPermission("allium.vanish.see"); ByteArrayOutputStream json = new ByteArrayOutputStream(); json.writeBytes(START);
        for (Marker marker : byWorld.getOrDefault(world, List.of())) {
            // Markers were grouped by their world at capture time, so the target's current world,
            // online state and visibility to the viewer are checked again.
            Player target = marker.player(); if (target == viewer || !target.isOnline() || !world.equals(target.getWorld().getUID()) || !viewer.canSee(target)) continue;
            if (!seeVanished && (marker.vanished() || PlayerNameVisibility.isVanished(target))) continue;
            // separator is 0 only while nothing follows START, so the first marker gets no leading
            // comma. The size check counts END too, so the closing bytes always fit: at 32700
            // bytes, a 70-byte marker needs 32700+70+2+1 = 32773, which exceeds 32766 and stops
            // the loop.
            int separator = json.size() == START.length ? 0 : 1;
            // Stop before the payload grows past the size limit.
            if (json.size() + marker.json().length + END.length + separator > 32766) break;
            if (separator != 0) json.write(',');
            json.writeBytes(marker.json());
        }
        json.writeBytes(END);
        // Recorded before sending, even for an empty list, so a later loss of permission triggers
        // the EMPTY payload.
        sent.add(viewer.getUniqueId());
        send(viewer, json.toByteArray());
    }

    /**
     * These two exceptions are dropped so one failed send does not fail the collect() future and
     * stop publishing to the remaining viewers.
     */
    private void send(Player viewer, byte[] payload) {
        try { viewer.sendPluginMessage(host, CHANNEL, payload); }
        catch (IllegalArgumentException | IllegalStateException ignored) {}
    }

    private static int generatedColor(UUID id) {
        // Hue comes from the unsigned hash code times 137.508 modulo 360. Saturation comes from
        // bits 8 to 15, scaled into 0.75 to 0.95, and brightness from bits 16 to 23, scaled into
        // 0.85 to 1.0; the mask drops the alpha byte. For hash 1, hue is 137.508/360 ≈ 0.382,
        // saturation 0.75 and brightness 0.85.
        long mixed = Integer.toUnsignedLong(id.hashCode()); float hue = (float) ((mixed * 137.508d % 360d) / 360d); float sat = .75f + (float)((mixed >> 8) & 255) / 255f * .20f; float bright = .85f + (float)((mixed >> 16) & 255) / 255f * .15f; return Color.HSBtoRGB(hue, sat, bright) & 0xffffff;
    }

    @Override public void close() {
        // closed is set first so tasks already queued see it and return null or skip sending; the
        // maps are cleared last, after the handlers are unregistered.
        closed = true; timer.cancel(); HandlerList.unregisterAll(this); plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(host, CHANNEL); listeners.clear(); sent.clear();
    }

    /**
     * vanished records the state at capture time, and publish also rechecks the live state.
     */
    private record Marker(Player player, UUID world, boolean vanished, byte[] json) {}
}
