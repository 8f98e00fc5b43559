/*
 * Asks a client over the apollo:json channel for its installed mods and collects the answer.
 * request sends a request carrying a random id, records it per player UUID and schedules a
 * timeout. receive handles either a handshake that lists mods directly or paged responses, storing
 * pages until all have arrived and then calling success once. Session tokens and two-argument
 * removes tie each answer to one login, so a stale reply, timeout or quit cannot complete or
 * cancel a newer request.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class LunarWire implements AutoCloseable {
    static final String CHANNEL = "apollo:json";
    static final String OFFER = "lunar:apollo";
    static final String REQUEST = "type.googleapis.com/lunarclient.apollo.modsetting.v1.InstalledModsRequest";
    static final String HANDSHAKE = "lunarclient.apollo.player.v1.PlayerHandshakeMessage";
    static final String RESPONSE = "lunarclient.apollo.modsetting.v1.InstalledModsResponse";

    /**
     * One outstanding request: its random id must be echoed back, count stays -1 until the first
     * page fixes the total, and the TreeMap keeps pages in page order.
     */
    private static final class Pending {
        final UUID id = UUID.randomUUID(), session;
        final Consumer<List<Detection.Mod>> success;
        final Consumer<String> failure;
        int count = -1; final Map<Integer, List<Detection.Mod>> pages = new TreeMap<>();
        Pending(UUID session, Consumer<List<Detection.Mod>> success, Consumer<String> failure) {
            this.session = session; this.success = success; this.failure = failure;
        }
    }

    private final Plugin plugin; private final TaskScheduler scheduler; private final ModGuard modGuard;
    /**
     * Keyed by player UUID, so a new request for a player replaces the older one; sender is
     * replaceable and defaults to a plugin message on CHANNEL.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>(); volatile boolean enabled = true; BiConsumer<Player, byte[]> sender;

    LunarWire(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        this.plugin = plugin; this.scheduler = scheduler; this.modGuard = modGuard;
        this.sender = (player, payload) -> player.sendPluginMessage(plugin, CHANNEL, payload);
    }

    void request(ModGuardSession session, Consumer<List<Detection.Mod>> success, Consumer<String> failure) {
        if (!enabled) return;
        Player player = session.player;
        // Sent only to clients that offered the channel during registration or already listen on
        // it.
        if (!session.channels.contains(OFFER) && !player.getListeningPluginChannels().contains(OFFER)) return;
        // Replacing an older entry makes its timeout's remove(uuid, old) fail, so that timeout
        // does nothing.
        Pending request = new Pending(session.token, success, failure); pending.put(session.uuid, request);
        JsonObject envelope = new JsonObject(); envelope.addProperty("@type", REQUEST); envelope.addProperty("request_id", request.id.toString());
        try { sender.accept(player, envelope.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (RuntimeException exception) { pending.remove(session.uuid, request); return; }
        BukkitServerThread.runFor(plugin, scheduler, player, () -> {
            // Failure is reported only if this exact request is still pending and the player's
            // current session is the same object; the second task also withdraws the entry.
            if (pending.remove(session.uuid, request) && modGuard.session(player) == session) failure.accept("Lunar mod-list request timed out");
        }, () -> pending.remove(session.uuid, request), 10000L);
    }

    void receive(Player player, byte[] payload) {
        Pending request = pending.get(player.getUniqueId());
        ModGuardSession session = modGuard.session(player);
        // Operators are ignored and payloads over 128 KiB are dropped before parsing.
        if (session == null || player.isOp() || payload.length > 128 * 1024) return;
        JsonObject envelope;
        try { envelope = JsonParser.parseString(Wire.utf8(payload, 128 * 1024)).getAsJsonObject(); }
        catch (Exception ignored) { return; }
        try {
        String type = envelope.has("@type") ? envelope.get("@type").getAsString() : "";
        // 20 is the length of the "type.googleapis.com/" prefix, so both spellings compare equal
        // to HANDSHAKE and RESPONSE.
        if (type.startsWith("type.googleapis.com/")) type = type.substring(20);
        // Handshake mod lists are reported whether or not a request is pending.
        if (HANDSHAKE.equals(type)) {
            if (envelope.has("installed_mods")) {
                List<Detection.Mod> mods = new ArrayList<>();
                for (JsonElement element : envelope.getAsJsonArray("installed_mods")) {
                    // Reading stops once more than 512 mods are collected; blank ids are filtered
                    // afterwards.
                    if (mods.size() > 512) break;
                    mods.add(mod(element.getAsJsonObject(), "LUNAR"));
                }
                modGuard.reportedMods(player, mods.stream().filter(mod -> !mod.id().isBlank()).toList(), "LUNAR_HANDSHAKE");
            }
            return;
        }
        // A response must belong to the pending request of the current session token.
        if (request == null || !session.token.equals(request.session) || !RESPONSE.equals(type)) return;
        // A missing or malformed request_id throws and is swallowed by the outer catch.
        if (!UUID.fromString(envelope.get("request_id").getAsString()).equals(request.id)) return;
        // Without paging fields a response counts as page 0 of 1 and completes at once.
        int page = envelope.has("page") ? envelope.get("page").getAsInt() : 0;
        int count = envelope.has("total_pages") ? envelope.get("total_pages").getAsInt() : 1;
        // Rejects totals outside 1 to 32, pages out of range, repeated pages and a total that
        // differs from the first page's: after a page saying 3, one saying 2 is dropped.
        if (count < 1 || count > 32 || page < 0 || page >= count || (request.count != -1 && request.count != count)
                || request.pages.containsKey(page)) return;
        List<Detection.Mod> mods = new ArrayList<>();
        if (envelope.has("mod_groups")) for (JsonElement group : envelope.getAsJsonArray("mod_groups")) {
            JsonObject object = group.getAsJsonObject();
            // The group type is the fallback for each mod that lacks its own type.
            String groupType = object.has("type") ? object.get("type").getAsString() : "LUNAR";
            if (!object.has("mods")) continue;
            for (JsonElement mod : object.getAsJsonArray("mods")) {
                if (mods.size() > 512) break;
                Detection.Mod parsed = mod(mod.getAsJsonObject(), groupType);
                if (!parsed.id().isBlank()) mods.add(parsed);
            }
        }
        request.count = count; request.pages.put(page, mods);
        // The two-argument remove lets only one of completion and timeout win.
        if (request.pages.size() == count && pending.remove(session.uuid, request)) {
            List<Detection.Mod> all = new ArrayList<>(); request.pages.values().forEach(all::addAll); request.success.accept(List.copyOf(all));
        }
        } catch (Exception ignored) {}
    }

    private static Detection.Mod mod(JsonObject object, String fallbackType) {
        // Missing fields become empty strings, which is why callers filter blank ids.
        return new Detection.Mod(text(object, "id"), text(object, "name"), text(object, "version"), object.has("type") ? object.get("type").getAsString() : fallbackType);
    }
    private static String text(JsonObject object, String name) { return object.has(name) ? object.get(name).getAsString() : ""; }

    /**
     * Only removes a request made by the quitting session, so a newer login's request is kept.
     */
    void quit(ModGuardSession session) { pending.computeIfPresent(session.uuid, (id, request) -> request.session.equals(session.token) ? null : request); }
    /**
     * Timeouts still scheduled then find nothing to remove and call no callback.
     */
    @Override public void close() { pending.clear(); }
}
