/*
 * Reads a restart schedule and its options from one configuration section and works out the next
 * scheduled restart instant. Every value is parsed once, in the constructor, so a malformed time,
 * an unknown zone id or a negative delay makes read() throw instead of returning partial settings.
 * After that the object is read-only: callers pass the current instant to next() and read the
 * remaining options through the accessors.
 */
package codes.castled.allium.restart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

public final class RestartSettings {
    /**
     * Strict resolution rejects values that smart resolution would adjust, such as 24:00.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm").withResolverStyle(ResolverStyle.STRICT);
    private final boolean enabled;
    private final ZoneId zone;
    private final List<LocalTime> times;
    private final List<String> preCommands;
    private final int commandDelay;
    private final Set<Integer> countdown;
    private final boolean save;
    private final boolean finalMessage;
    private final boolean relay;
    private final int discordWarning;

    private RestartSettings(ConfigurationSection config) {
        enabled = config.getBoolean("enabled");
        zone = ZoneId.of(config.getString("timezone", "UTC"));
        // Each entry is trimmed before parsing, and distinct() drops repeated times. A single
        // unparsable entry throws DateTimeParseException and aborts the whole read.
        times = config.getStringList("times").stream().map(value -> LocalTime.parse(value.trim(), TIME))
                .distinct().collect(Collectors.toList());
        preCommands = Collections.unmodifiableList(config.getStringList("pre-commands"));
        commandDelay = seconds(config, "command-delay", 30);
        // The copy into a set collapses repeated countdown values, and the unmodifiable wrapper
        // stops callers from changing it.
        countdown = Collections.unmodifiableSet(new HashSet<>(config.getIntegerList("countdown-times")));
        save = config.getBoolean("save-before-restart", true);
        finalMessage = config.getBoolean("send-final-server-stopped-message", true);
        relay = config.getBoolean("relay-to-discord", true);
        discordWarning = seconds(config, "discord-warning-seconds", 60);
    }

    public static RestartSettings read(ConfigurationSection config) {
        return new RestartSettings(config);
    }

    /**
     * Reads an int, using the fallback when the path is absent, and throws with the path name when
     * the value is negative; zero is allowed.
     */
    private static int seconds(ConfigurationSection config, String path, int fallback) {
        int value = config.getInt(path, fallback);
        if (value < 0) {
            throw new IllegalArgumentException(path + " must be nonnegative");
        }
        return value;
    }

    /**
     * Each configured time is placed on today's date in the configured zone, moved to tomorrow
     * unless it is strictly after now, and the earliest result wins. Example: with times 04:00 and
     * 16:00 and a local now of 10:00, 04:00 moves to tomorrow and 16:00 stays today, so 16:00
     * today is returned. A time equal to now counts as passed. The result is null when disabled or
     * when no times are set.
     */
    public Instant next(Instant now) {
        if (!enabled || times.isEmpty()) {
            return null;
        }
        // Today is the date in the configured zone, not in the JVM's default zone.
        LocalDate today = now.atZone(zone).toLocalDate();
        return times.stream().map(time -> {
            Instant candidate = today.atTime(time).atZone(zone).toInstant();
            return candidate.isAfter(now) ? candidate : today.plusDays(1).atTime(time).atZone(zone).toInstant();
        }).min(Instant::compareTo).orElse(null);
    }

    public List<String> preCommands() {
        return preCommands;
    }

    public int commandDelay() {
        return commandDelay;
    }

    public Set<Integer> countdown() {
        return countdown;
    }

    public boolean save() {
        return save;
    }

    public boolean finalMessage() {
        return finalMessage;
    }

    boolean relay() {
        return relay;
    }

    int discordWarning() {
        return discordWarning;
    }
}
