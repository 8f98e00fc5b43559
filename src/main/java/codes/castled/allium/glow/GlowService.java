/*
 * Decides whether each player glows and in which colour, and keeps the glow flag and an optional
 * team-colour layer in step with that decision. desired() picks the colour in a fixed order: the
 * forced restricted-creative colour, then the stored choice, then a spectator permission colour.
 * evaluateDirect compares that result with the shown map and touches the player only when the two
 * differ or the glow flag was lost. A repeating tick advances the shared step counter that picks
 * the current rainbow colour, and join, quit and game-mode events feed the same evaluation path.
 * enable() must run after construction to register the events and start the tick, and close()
 * undoes both and turns off glow for tracked players.
 */
package codes.castled.allium.glow;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the set of glowing players and their colours.
 *
 * <p>The forced colour of <em>restricted creative</em> wins; otherwise a stored
 * player choice applies while it is allowed, and then spectator glow (a
 * per-colour permission). Colour is carried by grouping players onto
 * scoreboard teams coloured with {@link PacketGlowTeams}; without PacketEvents
 * an entity still glows, in white.</p>
 *
 * <p>The {@code allium.gamemode.creative.own-glow} permission exempts a
 * restricted creative player from the forced colour.</p>
 *
 * <p>On Folia, player access runs on that player's owning thread.</p>
 */
public final class GlowService implements Listener, AutoCloseable {

    /** Exempts a restricted creative player from the forced colour. */
    public static final String PERMISSION_OWN_GLOW = "allium.gamemode.creative.own-glow";

    /** {@code allium.gamemode.spectator.glow} and its per-colour suffixes. */
    public static final String PERMISSION_SPECTATOR = "allium.gamemode.spectator.glow";

    /** The rainbow choice, cycled through {@link #RAINBOW_COLORS}. */
    public static final String RAINBOW = "rainbow";

    /** Every selectable colour, mapped to its chat colour code. */
    public static final Map<String, Character> COLORS = colors();

    /**
     * The tick picks an entry with step modulo 7, so step 9 gives index 2, "yellow". Every entry
     * is also a key of COLORS.
     */
    static final List<String> RAINBOW_COLORS = List.of(
            "red", "gold", "yellow", "green", "aqua", "blue", "light_purple");

    /** How often the rainbow colour shifts. */
    static final long TICK_MILLIS = 200L;

    private final PluginStart plugin;

    /**
     * Holds byte 1 while a player's choice is limited to spectator mode. When the key is absent it
     * reads as 0.
     */
    private final NamespacedKey spectatorOnlyKey;
    /** Creates and removes the scoreboard teams that give glow its colour. */
    private final @Nullable Teams teams;

    /** Loads the packet-based colour layer when PacketEvents is present. */
    static @Nullable Teams loadTeams(final PluginStart plugin) {
        // Both spellings of the plugin name are accepted. With neither enabled, no colour layer is
        // built.
        final var manager = plugin.getServer().getPluginManager();
        if (!manager.isPluginEnabled("packetevents") && !manager.isPluginEnabled("PacketEvents")) {
            return null;
        }
        try {
            // LinkageError is caught because a PacketEvents class that cannot be loaded or linked
            // fails here rather than at startup.
            return PacketGlowTeams.create(plugin);
        } catch (LinkageError | RuntimeException ex) {
            plugin.logger().warning("Glow colours are unavailable (PacketEvents could not be used); glow is white.");
            return null;
        }
    }

    /** A scoreboard layer that colours individual player glow. */
    interface Teams {
        /**
         * Called both to display a colour for the first time and to change it later. introduce
         * targets a single viewer who has no team state yet.
         */
        void show(@NotNull Player player, @NotNull String color, @NotNull Iterable<? extends Player> viewers);
        void introduce(@NotNull Player player, @NotNull String color, @NotNull Player viewer);
        void hide(@NotNull Player player, @NotNull Iterable<? extends Player> viewers);
    }

    /** The {@code creative-manager.glow} enforcement settings. */
    record Settings(
            boolean restrictedEnabled,
            /** A member of {@link #COLORS}, or {@link #RAINBOW}. */
            String restrictedColor) {

        /**
         * A missing section gives a disabled setting with light_purple. The configured colour is
         * normalised first, so "Light Purple" becomes "light_purple", and any value outside COLORS
         * and RAINBOW also falls back to light_purple.
         */
        static Settings read(final @Nullable ConfigurationSection section) {
            if (section == null) return new Settings(false, "light_purple");
            final String requested = section.getString("color", "light_purple")
                    .toLowerCase(Locale.ROOT)
                    .replace(' ', '_');
            return new Settings(
                    section.getBoolean("enabled", false),
                    COLORS.containsKey(requested) || RAINBOW.equals(requested) ? requested : "light_purple");
        }
    }

    /**
     * Choices live only in memory, keyed by UUID, and are removed when the player quits.
     */
    private final Map<UUID, String> choices = new ConcurrentHashMap<>();
    /**
     * The colour last applied per player, which may be "rainbow". An entry exists only while this
     * service made that player glow.
     */
    private final Map<UUID, String> shown = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by reload(), so a reader always sees one consistent pair of values.
     */
    private volatile Settings settings;
    /**
     * Stays NONE until enable(), so calling close() first only cancels the empty handle.
     */
    private TaskHandle tick = TaskHandle.NONE;
    /**
     * Shared by tick, evaluateDirect and onJoin, so every viewer sees the same rainbow colour at a
     * given step.
     */
    private final AtomicInteger step = new AtomicInteger();

    public GlowService(final PluginStart plugin) {
        // Loads the colour layer automatically. The package-private constructor accepts any Teams,
        // including null.
        this(plugin, loadTeams(plugin));
    }

    GlowService(final PluginStart plugin, final @Nullable Teams teams) {
        this.plugin = plugin;
        this.teams = teams;
        this.spectatorOnlyKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "glow_spectator_only");
        // Reading settings here means desired() never sees a null settings value.
        reload();
    }

    /**
     * Replaces only the settings and re-evaluates nobody. Players pick up the change at the next
     * tenth tick, within about two seconds, or at their next event.
     */
    public void reload() {
        this.settings = Settings.read(plugin.getConfig().getConfigurationSection("creative-manager.glow"));
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        this.tick = plugin.getScheduler().repeatOnServer(() -> {
            tick();
            return true;
        }, TICK_MILLIS, TICK_MILLIS);
        // Covers players who were already online when the service started.
        for (final Player player : plugin.getServer().getOnlinePlayers()) evaluate(player);
    }

    @Override public void close() {
        tick.cancel();
        HandlerList.unregisterAll(this);
        // The keys are copied before the map is cleared, so the loop below still knows who was
        // glowing.
        final var tracked = Set.copyOf(shown.keySet());
        shown.clear();
        choices.clear();
        final List<? extends Player> viewers = List.copyOf(plugin.getServer().getOnlinePlayers());
        for (final Player player : viewers) {
            if (!tracked.contains(player.getUniqueId())) continue;
            if (teams != null) teams.hide(player, viewers);
            // Without Folia, or once the plugin is disabled, the flag is cleared inline. Otherwise
            // the change goes through onPlayer to the player's thread.
            if (!BukkitServerThread.isFolia() || !plugin.isEnabled()) player.setGlowing(false);
            else onPlayer(player, () -> player.setGlowing(false));
        }
    }

    /** Whether a colour layer is available (without it, glow is plain white). */
    public boolean coloured() {
        return teams != null;
    }

    // ---- The player's choice ----

    /** Sets, or with {@code null} clears, a player's colour choice. */
    public void choose(final @NotNull Player player, final @Nullable String color) {
        // The string is stored exactly as passed, and null removes the entry.
        if (color == null) choices.remove(player.getUniqueId());
        else choices.put(player.getUniqueId(), color);
        evaluate(player);
    }

    public @Nullable String choice(final @NotNull Player player) {
        return choices.get(player.getUniqueId());
    }

    /** Whether this player's chosen glow only applies in spectator mode. */
    public boolean spectatorOnly(final @NotNull Player player) {
        // Only a stored byte of 1 means true. An absent key reads as 0, which is false.
        return player.getPersistentDataContainer()
                .getOrDefault(spectatorOnlyKey, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 0) == 1;
    }

    /** Flips spectator-only glow. Returns the new state. */
    public boolean toggleSpectatorOnly(final @NotNull Player player) {
        final boolean now = !spectatorOnly(player);
        if (now) {
            // Turning the setting off removes the key instead of storing 0, so the data stays
            // absent by default.
            player.getPersistentDataContainer().set(spectatorOnlyKey,
                    org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
        } else {
            player.getPersistentDataContainer().remove(spectatorOnlyKey);
        }
        // Re-evaluated immediately, so the new state shows without waiting for a tick.
        evaluate(player);
        return now;
    }

    // ---- Resolving who glows ----

    /** True while this player is in creative where enforced restrictions apply. */
    public boolean restrictedCreative(final @NotNull Player player) {
        // The module manager is checked for null before it is used. The module must both be a
        // CreativeModule and be active.
        return player.getGameMode() == GameMode.CREATIVE
                && !player.hasPermission("allium.gamemode.creative.bypass")
                && plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("creative") instanceof CreativeModule creative
                && creative.active();
    }

    /** Whether the enforced colour overrides this player's choice. */
    public boolean overridden(final @NotNull Player player) {
        return settings.restrictedEnabled()
                && restrictedCreative(player)
                && !player.hasPermission(PERMISSION_OWN_GLOW);
    }

    /** The colour this player should glow in, or {@code null} for none. */
    @Nullable String desired(final Player player) {
        // The forced colour wins even over an explicit choice.
        if (overridden(player)) return settings.restrictedColor();
        final var chosen = choices.get(player.getUniqueId());
        // Example: a player has the choice "red", spectator-only is on, and the player is in
        // creative. The choice is skipped, and the spectator branch also fails, so the result is
        // null and the player does not glow.
        if (chosen != null && (!spectatorOnly(player) || player.getGameMode() == GameMode.SPECTATOR)) {
            return chosen;
        }
        if (player.getGameMode() == GameMode.SPECTATOR
                && player.hasPermission(PERMISSION_SPECTATOR)) {
            // A colour node counts only when it is explicitly set on the player, not merely
            // granted through a permission default.
            return spectatorColor(node -> player.isPermissionSet(node) && player.hasPermission(node));
        }
        return null;
    }

    /** The white node first, then the first granted colour node, then rainbow; white by default. */
    static String spectatorColor(final java.util.function.Predicate<String> access) {
        // White is checked first. After that the nodes are tested in COLORS order, so a player
        // granted both .red and .blue gets blue (index 9) rather than red (index 12).
        if (access.test(PERMISSION_SPECTATOR + ".white")) return "white";
        for (final String color : COLORS.keySet()) {
            if (access.test(PERMISSION_SPECTATOR + "." + color)) return color;
        }
        // Rainbow applies only when no single colour node was granted.
        return access.test(PERMISSION_SPECTATOR + "." + RAINBOW) ? RAINBOW : "white";
    }

    // ---- Applying it ----

    public void evaluate(final @NotNull Player player) {
        // Routes through onPlayer so that the player is read and changed on its owning thread.
        onPlayer(player, () -> evaluateDirect(player));
    }

    private void evaluateDirect(final @NotNull Player player) {
        // The player may have quit before the scheduled work ran.
        if (!player.isOnline()) return;
        final String desired = desired(player);
        final String current = shown.get(player.getUniqueId());
        if (desired == null) {
            // hide runs only when a shown entry exists, so a glow flag that this service never set
            // is left alone.
            if (current != null) hide(player);
            return;
        }
        // Re-apply when the colour changed or the glow flag was lost.
        if (desired.equals(current) && player.isGlowing()) return;
        // The colour is recorded before any packet is sent, so a tick that runs next already
        // treats the player as rainbow.
        shown.put(player.getUniqueId(), desired);
        player.setGlowing(true);
        // Rainbow is resolved to the colour for the current step, for example step 3 gives
        // "green". The viewer snapshot includes the glowing player.
        if (teams != null) teams.show(player,
                RAINBOW.equals(desired) ? RAINBOW_COLORS.get(step.get() % RAINBOW_COLORS.size()) : desired,
                List.copyOf(plugin.getServer().getOnlinePlayers()));
    }

    private void hide(final Player player) {
        shown.remove(player.getUniqueId());
        player.setGlowing(false);
        // Also removes the player from shown, which stops both tick and onJoin from sending that
        // player's team.
        if (teams != null) teams.hide(player, List.copyOf(plugin.getServer().getOnlinePlayers()));
    }

    void tick() {
        // The step is advanced once per tick, and every rainbow player receives the same colour
        // for it.
        final int next = step.incrementAndGet();
        final List<? extends Player> viewers = List.copyOf(plugin.getServer().getOnlinePlayers());
        if (teams != null) {
            final String rainbow = RAINBOW_COLORS.get(next % RAINBOW_COLORS.size());
            for (var entry : shown.entrySet()) {
                if (!RAINBOW.equals(entry.getValue())) continue;
                // Players are looked up by UUID, and a null result, meaning the player is offline,
                // is skipped.
                final Player player = plugin.getServer().getPlayer(entry.getKey());
                if (player != null) teams.show(player, rainbow, viewers);
            }
        }
        // Every tenth step, re-evaluate everyone online.
        if (next % 10 == 0) {
            // With 200 ms ticks this runs every two seconds. It picks up any change to what
            // desired() returns that raised no event, such as a permission change.
            for (final Player player : viewers) evaluate(player);
        }
    }

    // ---- Hooks ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        final Player joined = event.getPlayer();
        if (teams != null) {
            // Reads the step once, so every team introduced to the joining player uses the same
            // rainbow colour.
            final int currentStep = step.get();
            for (final var entry : shown.entrySet()) {
                final Player glowing = plugin.getServer().getPlayer(entry.getKey());
                // The joining player has no team state on their client yet, so each glowing
                // player's team is sent to them with CREATE.
                if (glowing != null && glowing != joined) {
                    final String color = RAINBOW.equals(entry.getValue())
                            ? RAINBOW_COLORS.get(currentStep % RAINBOW_COLORS.size())
                            : entry.getValue();
                    teams.introduce(glowing, color, joined);
                }
            }
        }
        // Clear any saved glow flag, then re-apply.
        joined.setGlowing(false);
        // The joining player's shown entry was removed when they quit, so a desired colour is
        // applied again and their own team is created for every viewer.
        evaluateDirect(joined);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        final Player leaving = event.getPlayer();
        // The flag and the team are cleared only when this service had shown glow.
        if (shown.remove(leaving.getUniqueId()) != null) {
            leaving.setGlowing(false);
            if (teams != null) {
                // The leaving player is excluded from the recipients of the removal packet.
                final List<? extends Player> others = plugin.getServer().getOnlinePlayers().stream()
                        .filter(other -> other != leaving).map(other -> (Player) other).toList();
                teams.hide(leaving, others);
            }
        }
        // The choice is forgotten on quit.
        choices.remove(leaving.getUniqueId());
    }

    /**
     * Cancelled changes leave the game mode unchanged, so those events are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(final PlayerGameModeChangeEvent event) {
        final Player player = event.getPlayer();
        // Goes through the scheduler rather than running inline, because the event is raised
        // before the new game mode takes effect and getGameMode would still report the old one
        // here.
        BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
            if (isCurrent(player)) evaluateDirect(player);
        }, () -> {}, 0L);
    }

    /** Run directly on the server thread, otherwise on the owning entity thread. */
    private void onPlayer(Player player, Runnable work) {
        // Without Folia, or without a scheduler, the work runs at once on the calling thread.
        if (!BukkitServerThread.isFolia() || plugin.getScheduler() == null) {
            work.run();
            return;
        }
        final var thread = BukkitServerThread.entity(plugin, player);
        if (thread.isServerThread()) {
            // Already on the owning thread, the work runs immediately, but only while the player
            // is online.
            if (player.isOnline()) work.run();
        } else {
            // The check is repeated when the queued work runs, since the player may have left or
            // reconnected in the meantime.
            plugin.getScheduler().runOn(thread, () -> {
                if (isCurrent(player)) work.run();
            }, () -> {}, 0L);
        }
    }

    /** Whether a captured player object is still the visible instance. */
    private boolean isCurrent(Player player) {
        // Returns false when the player is offline or a different object now holds the UUID. A
        // failed lookup still counts as current.
        if (!player.isOnline()) return false;
        final Player current = plugin.getServer().getPlayer(player.getUniqueId());
        return current == null || current == player;
    }

    // ---- Definitions ----

    private static Map<String, Character> colors() {
        // Insertion order is kept because spectatorColor relies on it when choosing between
        // granted nodes.
        final var colors = new LinkedHashMap<String, Character>();
        final String[] names = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
                "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
        final String codes = "0123456789abcdef";
        for (int index = 0; index < names.length; index++) {
            // Names and codes pair by position, for example "gold" gives '6', "light_purple" gives
            // 'd' and "white" gives 'f'.
            colors.put(names[index], codes.charAt(index));
        }
        return java.util.Collections.unmodifiableMap(colors);
    }

    /** A legacy-formatted label for a colour, e.g. {@code "&dlight purple"}. */
    public static String display(final String color) {
        if (RAINBOW.equals(color)) return "&cr&6a&ei&an&bb&9o&dw";
        final Character code = COLORS.get(color);
        // An unknown name falls back to &f. For example, "dark_aqua" gives "&3dark aqua".
        return (code == null ? "&f" : "&" + code) + color.replace('_', ' ');
    }

}
