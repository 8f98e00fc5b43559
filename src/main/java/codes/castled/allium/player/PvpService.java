/*
 * Decides whether one player may hurt another and cancels or weakens Bukkit damage, combustion and
 * harmful splash-potion events when the answer is no. Each event handler first traces the damaging
 * entity back to a responsible player. It then calls evaluate, which checks same-IP alt protection
 * before the two players' PvP preferences. When a hit is blocked, notifyBlocked tells the attacker
 * why, at most once per cooldown window. Settings live in a volatile record that reloads replace
 * as a whole, and a per-attacker map of notification times is cleared on quit and on close.
 */
package codes.castled.allium.player;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.VaultGroups;
import codes.castled.allium.config.ReloadCoordinator;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.AltsModule;
import codes.castled.allium.module.PreferencesModule;
import codes.castled.allium.preference.PreferenceKey;
import codes.castled.allium.preference.PreferenceSessions;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.LongSupplier;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

public final class PvpService implements Listener, AutoCloseable {
    /**
     * Matched against the lowercased key of an effect type. Both older and newer names appear,
     * such as "harm" and "instant_damage" or "slow" and "slowness", so either naming counts as
     * harmful.
     */
    private static final Set<String> HARMFUL_EFFECT_KEYS = Set.of(
            "poison", "wither", "instant_damage", "harm", "slowness", "slow",
            "weakness", "blindness", "hunger", "mining_fatigue", "slow_digging",
            "levitation", "darkness", "bad_omen", "infested", "oozing",
            "weaving", "wind_charged");

    private final PluginStart plugin;
    private final LongSupplier clock;
    /**
     * Decides whether a player is in a named group; defaults to defaultInGroup unless the
     * package-private constructor supplies another.
     */
    private final BiPredicate<Player, String> groupCheck;
    /**
     * Never mutated, only replaced as a whole, so event threads read either the old record or the
     * new one.
     */
    private volatile Settings settings;
    /**
     * Attacker UUID mapped to the clock time in milliseconds of the last blocked-hit message sent
     * to them.
     */
    private final Map<UUID, Long> lastNotified = new ConcurrentHashMap<>();

    public enum Decision { ALLOWED, ATTACKER_DISABLED, VICTIM_DISABLED, PREFERENCES_UNAVAILABLE, SAME_IP_ALT }

    public PvpService(PluginStart plugin) {
        this(plugin, System::currentTimeMillis, null);
    }

    /**
     * The clock and group check can be swapped in here; a null group check falls back to
     * defaultInGroup.
     */
    PvpService(PluginStart plugin, LongSupplier clock, @Nullable BiPredicate<Player, String> groupCheck) {
        this.plugin = plugin;
        this.clock = clock;
        this.groupCheck = groupCheck != null ? groupCheck : this::defaultInGroup;
        // With no plugin config or no "pvp" section, Settings.read returns DEFAULTS.
        this.settings = Settings.read(plugin.getConfig() == null
                ? null
                : plugin.getConfig().getConfigurationSection("pvp"));
    }

    public void enable() {
        // Without a server or plugin manager nothing is registered, and the handlers never fire.
        if (plugin.getServer() != null && plugin.getServer().getPluginManager() != null) {
            plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
        }
    }

    @Override
    public void close() {
        // Unregisters every handler of this listener and forgets all cooldown stamps.
        HandlerList.unregisterAll(this);
        lastNotified.clear();
    }

    public Settings settings() {
        return settings;
    }

    public ReloadCoordinator.Prepared prepareReload(FileConfiguration configuration) {
        Settings next = Settings.read(configuration == null ? null : configuration.getConfigurationSection("pvp"));
        // The settings are parsed now, but the field only changes when the returned action runs,
        // so a failed reload elsewhere can leave the old settings in place.
        return ReloadCoordinator.Prepared.of(() -> settings = next);
    }

    public void reloadSettings() {
        settings = Settings.read(plugin.getConfig() == null ? null : plugin.getConfig().getConfigurationSection("pvp"));
    }

    public Decision evaluate(Player attacker, Player victim) {
        // Null players and self-harm are always allowed.
        if (attacker == null || victim == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return Decision.ALLOWED;
        }
        // This check runs before preferences, so it applies even when the preferences module is
        // absent. Only the victim's alt-group membership matters, not the attacker's.
        if (settings.protectSameIpAlts() && sharesCurrentIp(attacker, victim) && isAltGroupMember(victim)) {
            return Decision.SAME_IP_ALT;
        }
        PreferencesModule preferences = preferences();
        // With no enabled preferences module, nothing beyond the alt rule can block a hit.
        if (preferences == null) {
            return Decision.ALLOWED;
        }
        PreferenceSessions.Acceptance attackerAcceptance = preferences.acceptance(attacker.getUniqueId(), PreferenceKey.PVP_ENABLED);
        PreferenceSessions.Acceptance victimAcceptance = preferences.acceptance(victim.getUniqueId(), PreferenceKey.PVP_ENABLED);
        // An unavailable preference on either side blocks the hit, and this wins over a refusal,
        // so the attacker gets the loading message rather than a refusal message.
        if (attackerAcceptance == PreferenceSessions.Acceptance.UNAVAILABLE
                || victimAcceptance == PreferenceSessions.Acceptance.UNAVAILABLE) {
            return Decision.PREFERENCES_UNAVAILABLE;
        }
        // If both players refuse, the attacker's own refusal is reported.
        if (attackerAcceptance == PreferenceSessions.Acceptance.REFUSES) {
            return Decision.ATTACKER_DISABLED;
        }
        if (victimAcceptance == PreferenceSessions.Acceptance.REFUSES) {
            return Decision.VICTIM_DISABLED;
        }
        return Decision.ALLOWED;
    }

    /**
     * HIGH priority with ignoreCancelled skips events that lower-priority listeners already
     * cancelled. Handlers at HIGHEST or MONITOR then see this handler's cancellation.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = resolveDamagingPlayer(event.getDamager());
        // Hitting oneself, for example with one's own arrow, is skipped before evaluate is
        // reached.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        Decision decision = evaluate(attacker, victim);
        if (decision == Decision.ALLOWED) {
            return;
        }
        event.setCancelled(true);
        notifyBlocked(attacker, victim, decision);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityCombustByEntity(EntityCombustByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = resolveDamagingPlayer(event.getCombuster());
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        Decision decision = evaluate(attacker, victim);
        if (decision == Decision.ALLOWED) {
            return;
        }
        event.setCancelled(true);
        notifyBlocked(attacker, victim, decision);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // Only potions thrown by a player are checked; potions with any other shooter pass through
        // untouched.
        if (!(event.getPotion().getShooter() instanceof Player attacker)) {
            return;
        }
        // One harmful effect is enough. A mixed potion is then zeroed for blocked victims,
        // including its beneficial effects.
        boolean harmful = false;
        for (PotionEffect effect : event.getPotion().getEffects()) {
            if (isHarmful(effect.getType())) {
                harmful = true;
                break;
            }
        }
        if (!harmful) {
            return;
        }
        // Walks a copy of the affected set, so the setIntensity calls inside the loop never run
        // against the collection being iterated.
        for (LivingEntity affected : List.copyOf(event.getAffectedEntities())) {
            if (!(affected instanceof Player victim) || victim.getUniqueId().equals(attacker.getUniqueId())) {
                continue;
            }
            Decision decision = evaluate(attacker, victim);
            if (decision == Decision.ALLOWED) {
                continue;
            }
            // Only this victim is spared; the event stays uncancelled, and allowed targets keep
            // their intensity.
            event.setIntensity(victim, 0.0D);
            notifyBlocked(attacker, victim, decision);
        }
    }

    /**
     * Runs even for cancelled events, so a player who quits never leaves a stale cooldown stamp
     * behind. A rejoining player therefore starts without a cooldown.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lastNotified.remove(event.getPlayer().getUniqueId());
    }

    @Nullable
    public static Player resolveDamagingPlayer(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player source) {
            return source;
        }
        if (entity instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Player sourcePlayer) {
            return sourcePlayer;
        }
        if (entity instanceof EvokerFangs fangs && fangs.getOwner() instanceof Player owner) {
            return owner;
        }
        if (entity instanceof LightningStrike lightning) {
            return causingPlayer(lightning);
        }
        return null;
    }

    // Looked up reflectively because the method may be missing at runtime.
    @Nullable
    private static Player causingPlayer(LightningStrike lightning) {
        try {
            Method method = LightningStrike.class.getMethod("getCausingPlayer");
            return method.invoke(lightning) instanceof Player player ? player : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static boolean isHarmful(@Nullable PotionEffectType type) {
        if (type == null) {
            return false;
        }
        // A type without a key maps to a string outside the set, so it counts as not harmful.
        String key = type.getKey() == null ? "" : type.getKey().getKey().toLowerCase(Locale.ROOT);
        return HARMFUL_EFFECT_KEYS.contains(key);
    }

    private void notifyBlocked(Player attacker, Player victim, Decision decision) {
        // The volatile field is read once, so both checks below use the same settings even if a
        // reload lands mid-call.
        Settings currentSettings = settings;
        if (!currentSettings.notifyBlocked() || plugin.getMessageManager() == null) {
            return;
        }
        long now = clock.getAsLong();
        Long last = lastNotified.get(attacker.getUniqueId());
        // Example with a 2500 ms cooldown and last = 1000: at now = 3000 the gap is 2000 and the
        // message is skipped. At now = 3600 the gap is 2600, so it is sent. The stamp is per
        // attacker, so a splash that hits several blocked victims produces only one message.
        if (last != null && now - last < currentSettings.notifyCooldownMillis()) {
            return;
        }
        // The stamp is written before the switch, for every decision.
        lastNotified.put(attacker.getUniqueId(), now);
        switch (decision) {
            case ATTACKER_DISABLED -> plugin.getMessageManager().send(attacker, Messages.PVP_BLOCKED_SELF);
            case VICTIM_DISABLED -> plugin.getMessageManager().send(attacker, Messages.PVP_BLOCKED_TARGET,
                    "{player}", victim.getName());
            case SAME_IP_ALT -> plugin.getMessageManager().send(attacker, Messages.PVP_BLOCKED_ALT,
                    "{player}", victim.getName());
            case PREFERENCES_UNAVAILABLE -> plugin.getMessageManager().send(attacker, Messages.PVP_BLOCKED_LOADING);
            // ALLOWED sends nothing, but the cooldown stamp above is still written.
            case ALLOWED -> {
            }
        }
    }

    private boolean isAltGroupMember(Player player) {
        String group = altGroupName();
        // A null or blank group name means no player is ever treated as an alt.
        return group != null && !group.isBlank() && groupCheck.test(player, group);
    }

    /**
     * Prefers the live alts module's settings. Otherwise it reads "alts.group" from the plugin
     * config, and "alt" is used when either the section or the key is missing.
     */
    private String altGroupName() {
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("alts") instanceof AltsModule module
                && module.isEnabled() && module.alts() != null) {
            return module.alts().settings().group();
        }
        ConfigurationSection section = plugin.getConfig() == null
                ? null : plugin.getConfig().getConfigurationSection("alts");
        return section == null ? "alt" : section.getString("group", "alt");
    }

    private boolean ignoreLocalAddresses() {
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("alts") instanceof AltsModule module
                && module.isEnabled() && module.alts() != null) {
            return module.alts().settings().ignoreLocal();
        }
        ConfigurationSection section = plugin.getConfig() == null
                ? null : plugin.getConfig().getConfigurationSection("alts");
        // A missing section or a missing key both mean local addresses are ignored.
        return section == null || section.getBoolean("ignore-local-addresses", true);
    }

    private boolean defaultInGroup(Player player, String group) {
        // Checks the permission "group." plus the group name first, for example "group.alt", then
        // asks Vault through VaultGroups when a server is available.
        if (player.hasPermission("group." + group)) {
            return true;
        }
        if (plugin.getServer() == null) {
            return false;
        }
        VaultGroups groups = VaultGroups.find(plugin.getServer());
        return groups != null && groups.has(player, group);
    }

    private boolean sharesCurrentIp(Player attacker, Player victim) {
        InetAddress first = addressOf(attacker);
        InetAddress second = addressOf(victim);
        if (first == null || second == null) {
            return false;
        }
        // With local addresses ignored, two players on the same machine connecting through
        // loopback are never treated as sharing an IP.
        if (ignoreLocalAddresses() && (first.isLoopbackAddress() || second.isLoopbackAddress())) {
            return false;
        }
        // The addresses are compared by their textual host form.
        return first.getHostAddress().equals(second.getHostAddress());
    }

    @Nullable
    private static InetAddress addressOf(Player player) {
        InetSocketAddress address = player.getAddress();
        return address == null ? null : address.getAddress();
    }

    @Nullable
    private PreferencesModule preferences() {
        if (plugin.getModuleManager() == null) {
            return null;
        }
        // The module must exist, be a PreferencesModule and be enabled; otherwise evaluate allows
        // the hit.
        return plugin.getModuleManager().getModule("preferences") instanceof PreferencesModule preferences
                && preferences.isEnabled() ? preferences : null;
    }

    /**
     * Immutable settings snapshot; DEFAULTS match the fallback values that read uses for missing
     * keys.
     */
    public record Settings(
            boolean protectSameIpAlts,
            boolean notifyBlocked,
            long notifyCooldownMillis) {
        public static final Settings DEFAULTS = new Settings(true, true, 2_500L);

        public static Settings read(@Nullable ConfigurationSection section) {
            if (section == null) {
                return DEFAULTS;
            }
            boolean protect = section.getBoolean("protect-same-ip-alts", true);
            boolean notify = section.getBoolean("notify-blocked", true);
            // The cooldown is clamped to 0–60000 ms, so 90000 becomes 60000 and -5 becomes 0. At
            // 0, every blocked hit notifies, because now minus last is never below zero while the
            // clock moves forward.
            long cooldown = Math.max(0L, Math.min(60_000L, section.getLong("notify-cooldown-millis", 2_500L)));
            return new Settings(protect, notify, cooldown);
        }
    }
}
