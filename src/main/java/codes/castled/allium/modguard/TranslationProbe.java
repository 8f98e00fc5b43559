/*
 * Asks a joining client to resolve translation keys that only certain mods ship, through
 * PacketEvents. Shortly after join it shows the client a sign that exists only on the client, two
 * blocks below the player's feet, whose lines are translatable text naming up to four configured
 * keys, opens the sign editor and closes it again at once. The client answers with the lines as it
 * displays them: a vanilla client shows a key it does not know as the key itself, while a client
 * with the mod shows the mod's text. Any line that came back different from its key is reported to
 * ModGuard.handleTranslationProbeHit with the probe's name, key, the text shown, the client's
 * language, and the probe's action and skip-runtime flag. Probes beyond four run in further rounds.
 * The answering sign packet is cancelled so the server never sees it, the real block is shown again
 * after each round, and a round without an answer expires after translation-probe.timeout-ticks.
 * Each player is probed once per join. Config: translation-probe.delay-ticks, timeout-ticks and
 * probes.<name>.{key, action, skip-runtime}.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.nbt.NBTByte;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.nbt.NBTList;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;
import com.github.retrooper.packetevents.protocol.nbt.NBTType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

final class TranslationProbe extends PacketListenerAbstract implements Listener {
    /** One configured probe: a translation key only the named mod resolves. */
    record Probe(String name, String key, String action, boolean skipRuntime) {}

    /** One round in flight for a player: the fake sign's position and the probes on its lines. */
    private record Round(UUID session, Vector3i position, Location real, List<Probe> probes, List<Probe> remaining) {}

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final ModGuard modGuard;
    private final Map<UUID, Round> rounds = new ConcurrentHashMap<>();
    private volatile List<Probe> probes = List.of();
    private volatile long delayMillis;
    private volatile long timeoutMillis;
    private volatile boolean registered;

    TranslationProbe(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        super(PacketListenerPriority.HIGHEST);
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.modGuard = modGuard;
    }

    void register() {
        ConfigurationSection config = modGuard.config();
        delayMillis = Math.max(1L, config.getLong("translation-probe.delay-ticks", 60L)) * 50L;
        timeoutMillis = Math.max(20L, config.getLong("translation-probe.timeout-ticks", 100L)) * 50L;
        List<Probe> loaded = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("translation-probe.probes");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection probe = section.getConfigurationSection(name);
                if (probe == null || !probe.getBoolean("enabled", true)) continue;
                String key = probe.getString("key", "").trim();
                // Keys are plain translation keys; anything else is dropped.
                if (!key.matches("[A-Za-z0-9_.:-]{1,128}")) continue;
                loaded.add(new Probe(name, key, probe.getString("action", "kick"), probe.getBoolean("skip-runtime", false)));
            }
        }
        probes = List.copyOf(loaded);
        PacketEvents.getAPI().getEventManager().registerListener(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registered = true;
    }

    void unregister() {
        registered = false;
        HandlerList.unregisterAll(this);
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (RuntimeException | LinkageError ignored) {
            // PacketEvents may already be gone.
        }
        // Rounds still waiting show their real blocks again.
        for (Map.Entry<UUID, Round> entry : rounds.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) restore(player, entry.getValue());
        }
        rounds.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (probes.isEmpty()) return;
        BukkitServerThread.runFor(plugin, scheduler, player, () -> start(player), () -> {}, delayMillis);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        rounds.remove(event.getPlayer().getUniqueId());
    }

    private void start(Player player) {
        ModGuardSession session = modGuard.session(player);
        if (!registered || !player.isOnline() || !modGuard.monitoring(session) || modGuard.bypassed(player)) return;
        session.probeStatus = "Join-only resource check running";
        send(player, session, probes);
    }

    /** Shows one sign with up to four probes and asks the client for its lines. */
    private void send(Player player, ModGuardSession session, List<Probe> pending) {
        Location at = player.getLocation();
        if (at.getWorld() == null) return;
        Location real = at.clone().add(0, -2, 0);
        Vector3i position = new Vector3i(real.getBlockX(), real.getBlockY(), real.getBlockZ());
        List<Probe> batch = List.copyOf(pending.subList(0, Math.min(4, pending.size())));
        List<Probe> rest = List.copyOf(pending.subList(batch.size(), pending.size()));
        Round round = new Round(session.token, position, real.getBlock().getLocation(), batch, rest);
        rounds.put(player.getUniqueId(), round);

        NBTList<NBTString> messages = new NBTList<>(NBTType.STRING);
        for (int line = 0; line < 4; line++) {
            JsonObject text = new JsonObject();
            if (line < batch.size()) text.addProperty("translate", batch.get(line).key());
            else text.addProperty("text", "");
            messages.addTag(new NBTString(text.toString()));
        }
        NBTCompound front = new NBTCompound();
        front.setTag("messages", messages);
        front.setTag("color", new NBTString("black"));
        front.setTag("has_glowing_text", new NBTByte((byte) 0));
        NBTCompound sign = new NBTCompound();
        sign.setTag("front_text", front);
        sign.setTag("is_waxed", new NBTByte((byte) 0));

        packet(player, new WrapperPlayServerBlockChange(position,
                WrappedBlockState.getByString("minecraft:oak_sign[rotation=0]").getGlobalId()));
        packet(player, new WrapperPlayServerBlockEntityData(position, BlockEntityTypes.SIGN, sign));
        packet(player, new WrapperPlayServerOpenSignEditor(position, true));
        // Closing the editor at once makes the client send the lines it shows.
        packet(player, new WrapperPlayServerCloseWindow(0));

        BukkitServerThread.runFor(plugin, scheduler, player, () -> {
            if (rounds.remove(player.getUniqueId(), round)) {
                restore(player, round);
                ModGuardSession current = modGuard.session(player);
                if (current != null && current.token.equals(round.session())) {
                    current.probeStatus = "Join-only resource check got no answer";
                }
            }
        }, () -> rounds.remove(player.getUniqueId(), round), timeoutMillis);
    }

    private static void packet(Player player, PacketWrapper<?> wrapper) {
        PacketEvents.getAPI().getPlayerManager().sendPacketSilently(player, wrapper);
    }

    /** Shows the client the real block again. */
    private static void restore(Player player, Round round) {
        player.sendBlockChange(round.real(), round.real().getBlock().getBlockData());
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (event.getPacketType() != PacketType.Play.Client.UPDATE_SIGN) return;
        Object raw = event.getPlayer();
        if (!(raw instanceof Player player)) return;
        Round round = rounds.get(player.getUniqueId());
        if (round == null) return;
        WrapperPlayClientUpdateSign update = new WrapperPlayClientUpdateSign(event);
        if (!round.position().equals(update.getBlockPosition()) || !rounds.remove(player.getUniqueId(), round)) return;
        // The fake sign does not exist on the server, so the answer goes no further.
        event.setCancelled(true);
        String[] lines = update.getTextLines() == null ? new String[0] : update.getTextLines();
        String language = language(player);
        BukkitServerThread.runFor(plugin, scheduler, player, () -> {
            if (!player.isOnline()) return;
            restore(player, round);
            ModGuardSession session = modGuard.session(player);
            if (session == null || !session.token.equals(round.session())) return;
            for (int line = 0; line < round.probes().size() && line < lines.length; line++) {
                Probe probe = round.probes().get(line);
                String shown = lines[line] == null ? "" : lines[line].strip();
                // A vanilla client shows an unknown key as the key itself; empty means no answer.
                if (!shown.isEmpty() && !shown.equals(probe.key())) {
                    modGuard.handleTranslationProbeHit(player, probe.name(), probe.key(), shown, language,
                            probe.action(), probe.skipRuntime());
                }
            }
            if (!round.remaining().isEmpty() && registered && modGuard.monitoring(session)) {
                send(player, session, round.remaining());
            } else {
                session.probeStatus = "Join-only resource check done";
            }
        }, () -> {}, 0L);
    }

    /** The client's language, read by reflection like the client brand; empty when unknown. */
    private static String language(Player player) {
        try {
            Object value = player.getClass().getMethod("getLocale").invoke(player);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }
}
