/*
 * Decides whether a player's detected mods may stay on the server and, when any may not,
 * disconnects the player from a task on that player's server thread. configure builds an immutable
 * Policy snapshot from the configuration and swaps it into a volatile field. check reads that
 * snapshot and flags the session so only one decision is queued. The queued task reads the current
 * policy again before it acts.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class AccessPolicy {
    private record Policy(boolean enabled, Map<String, Boolean> choices) {
        boolean allowed(Detection.Finding finding) {
            // A rule with no allow-join entry falls back on severity: INFO findings pass, while
            // WARNING and CRITICAL are refused. Keys are lowercased here as in configure, so a
            // WARNING rule "Xray" is refused unless "xray" maps to true.
            return choices.getOrDefault(finding.rule().toLowerCase(Locale.ROOT), finding.severity() == Detection.Severity.INFO);
        }
    }

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final ModGuard modGuard;
    /**
     * Until configure runs, checking is on and no rule has an explicit choice, so only INFO
     * findings pass.
     */
    private volatile Policy policy = new Policy(true, Map.of());
    final NetworkDisconnect disconnects;

    AccessPolicy(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.modGuard = modGuard;
        this.disconnects = new NetworkDisconnect(plugin);
    }

    void configure(ConfigurationSection c) {
        Map<String, Boolean> choices = new HashMap<>();
        ConfigurationSection mods = c.getConfigurationSection("access-control.mods");
        // Only rules whose allow-join is a boolean are recorded; any other value leaves the
        // severity default in force.
        if (mods != null) for (String rule : mods.getKeys(false))
            if (mods.isBoolean(rule + ".allow-join"))
                choices.put(rule.toLowerCase(Locale.ROOT), mods.getBoolean(rule + ".allow-join"));
        disconnects.configure(NetworkDisconnect.Mode.parse(c.getString("access-control.disconnect-mode", "AUTO")));
        // The snapshot is published in one write, after the disconnect mode, so a reader never
        // sees a partly filled map.
        policy = new Policy(c.getBoolean("access-control.enabled", true), Map.copyOf(choices));
    }

    boolean enabled() {
        return policy.enabled();
    }

    void check(ModGuardSession session) {
        Policy current = policy;
        // Also returns when every finding is allowed, which includes a session with no findings at
        // all.
        if (!current.enabled() || session == null || session.accessScheduled || session.excluded
                || session.findings.values().stream().allMatch(current::allowed)) return;
        // Stops a burst of detections from queuing several disconnects; the task clears it so
        // later findings can trigger a fresh check.
        session.accessScheduled = true;
        Player player = session.player;
        BukkitServerThread.runFor(plugin, scheduler, player, () -> {
            session.accessScheduled = false;
            Policy p = policy;
            // Policy, presence and bypass are checked again because any of them may have changed
            // since scheduling.
            if (!p.enabled() || !player.isOnline() || !modGuard.monitoring(session) || modGuard.bypassed(player)) return;
            // At most eight distinct refused names, sorted, go into the kick message.
            List<String> names = session.findings.values().stream().filter(f -> !p.allowed(f)).map(Detection.Finding::name)
                    .distinct().sorted().limit(8).toList();
            if (!names.isEmpty())
                disconnects.disconnect(player, modGuard.kickMessage(String.join(", ", names), player.getName()));
        }, () -> {}, 0L);
    }
}
