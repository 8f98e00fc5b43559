/*
 * Helpers that turn server statistics and info-module records into values for /info. Online
 * playtime comes from the live statistic and offline playtime from the world's stats JSON; both
 * count ticks and are divided by 20 to give seconds. firstJoin prefers the module's record over
 * the server stamp. date and formatter render millis in the system zone under a configurable
 * pattern.
 */
package codes.castled.allium.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.PlayerInfoModule;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Playtime and first-join lookups for {@code /info}, read from the statistics the server already keeps.
 *
 * <p>First join is the info module's record when that module is enabled and has one, and the player's
 * first-played stamp otherwise.
 */
public final class Playtime {

    private Playtime() {
    }

    /** Whole seconds the player has been online, across every session on this server. */
    public static long seconds(Player player) {
        // The statistic counts ticks despite its name, at 20 per second: 72000 ticks gives 3600
        // seconds, and integer division drops any partial second.
        return player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L;
    }

    /**
     * Playtime for a player who is not online, read from their stats file; empty when the world has no stats
     * file for them.
     */
    public static OptionalLong offlineSeconds(Path worldFolder, UUID uuid) throws IOException {
        // The file is <uuid>.json inside the world's stats folder.
        Path file = worldFolder.resolve("stats").resolve(uuid + ".json");
        if (!Files.isRegularFile(file)) {
            return OptionalLong.empty();
        }
        // Read failures surface as IOException; a file that is not valid JSON makes Gson throw an
        // unchecked exception from statSeconds.
        return OptionalLong.of(statSeconds(Files.readString(file)));
    }

    /**
     * Reads the playtime statistic out of a stats file. Both the current key and its older name are read.
     */
    static long statSeconds(String json) {
        JsonElement element = JsonParser.parseString(json);
        // A root that is not an object, or one missing stats or minecraft:custom, counts as zero
        // rather than empty.
        if (!element.isJsonObject()) {
            return 0L;
        }
        JsonObject stats = element.getAsJsonObject().getAsJsonObject("stats");
        JsonObject custom = stats == null ? null : stats.getAsJsonObject("minecraft:custom");
        if (custom == null) {
            return 0L;
        }
        // play_time is checked first, so when both keys are present the current key wins.
        for (String key : new String[]{"minecraft:play_time", "minecraft:play_one_minute"}) {
            if (custom.has(key)) {
                return custom.get(key).getAsLong() / 20L;
            }
        }
        return 0L;
    }

    /** First-join time for a player, in epoch millis; falls back to the player's first-played stamp. */
    public static long firstJoin(PluginStart plugin, Player target) {
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("info") instanceof PlayerInfoModule infoModule
                && infoModule.isEnabled() && infoModule.info() != null) {
            long recorded = infoModule.info().firstJoin(target.getUniqueId());
            // Zero or less from the module means it has no record, and the server stamp is used
            // instead.
            if (recorded > 0L) {
                return recorded;
            }
        }
        return target.getFirstPlayed();
    }

    /**
     * A formatted date for an epoch-millis instant, or an empty string when there is nothing to show. Renders in
     * the server's own zone under {@code playtime.date-format}.
     */
    public static String date(PluginStart plugin, long millis) {
        // Zero or less means there is no stamp, which covers a missing first join.
        if (millis <= 0L) {
            return "";
        }
        return formatter(plugin.getConfig().getString("playtime.date-format", "MMM d, yyyy"))
                .format(Instant.ofEpochMilli(millis));
    }

    /** The configured formatter, falling back to the default pattern on a blank or malformed value. */
    static DateTimeFormatter formatter(@Nullable String pattern) {
        try {
            // Locale.ENGLISH fixes month names whatever the server locale; ofPattern throws
            // IllegalArgumentException on a bad pattern, which is caught to fall back to the
            // default.
            return DateTimeFormatter.ofPattern(pattern != null && !pattern.isBlank() ? pattern : "MMM d, yyyy",
                    Locale.ENGLISH).withZone(ZoneId.systemDefault());
        } catch (IllegalArgumentException malformed) {
            return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault());
        }
    }
}
