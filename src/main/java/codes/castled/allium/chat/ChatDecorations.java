/*
 * Gathers a player's chat decoration (prefix, suffix, group and gradient end colors) and builds
 * the hooks `ChatOutput` uses to expand placeholders, resolve Nexo glyphs and render hover frames.
 * Optional plugins are reached only when enabled: PlaceholderAPI through the nested class and Nexo
 * through reflection. A failure from either falls back to the plain value so chat is still
 * delivered. A thread-local flag stops `query` from re-entering itself when placeholder resolution
 * calls back into it.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.ChatHoverFrame;
import codes.castled.allium.text.PlayerMeta;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChatDecorations {
    /**
     * `colors` is either empty or holds exactly two entries, a start and an end color.
     */
    public record Value(String prefix, String suffix, String group, List<Integer> colors) {
        public static final Value EMPTY = new Value("", "", "default", List.of());
    }

    /**
     * Matches leftover tokens such as "%player_name%": a letter, then letters or digits, an
     * underscore, and text without % or line breaks. Text like "50%" does not match.
     */
    private static final Pattern UNRESOLVED = Pattern.compile("%[a-zA-Z][a-zA-Z0-9]*_[^%\\r\\n]+%");
    /** Named colors used to pair a single-color palette with its nearest solid color. */
    private static final List<ChatColor> SOLID_COLOR_STOPS = List.of(
        ChatColor.YELLOW, ChatColor.GREEN, ChatColor.BLUE, ChatColor.AQUA, ChatColor.RED, ChatColor.GOLD,
        ChatColor.LIGHT_PURPLE, ChatColor.WHITE, ChatColor.GRAY, ChatColor.DARK_RED,
        ChatColor.DARK_PURPLE, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA
    );

    private final PluginStart plugin;
    private final ThreadLocal<Boolean> resolving = ThreadLocal.withInitial(() -> false);

    public ChatDecorations(final PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Reads optional provider data without entering provider-plugin code unless that plugin is enabled. */
    public Value query(final Player player) {
        final var meta = PlayerMeta.of(this.plugin, player);
        var prefix = meta.prefix();
        var suffix = meta.suffix();
        var group = meta.group().isEmpty() ? "default" : meta.group();
        var palette = List.<Integer>of();
        // A nested call on the same thread returns only the `PlayerMeta` values, with no provider
        // lookups.
        if (this.resolving.get()) return new Value(prefix, suffix, group, palette);
        try {
            this.resolving.set(true);
            if (this.plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                // PlaceholderAPI is asked only when `PlayerMeta` gave an empty value.
                if (prefix.isEmpty()) prefix = Papi.value(player, "%luckperms_prefix%");
                if (suffix.isEmpty()) suffix = Papi.value(player, "%luckperms_suffix%");
                if (this.plugin.getConfig().getBoolean("nickname.gradientplus-enabled", true)) {
                    palette = palette(Papi.value(player, "%gradient_displayname%"));
                }
            }
        } catch (final LinkageError | RuntimeException ignored) {
            // Provider data is additive; absent or broken providers must not prevent delivery.
        } finally {
            // Reset in `finally` so a thrown error does not leave provider lookups disabled on
            // this thread.
            this.resolving.set(false);
        }
        return new Value(prefix, suffix, group, palette);
    }

    public static List<Integer> palette(final String text) {
        // Null text or text longer than 4096 characters gives no palette.
        if (text == null || text.length() > 4_096) return List.of();
        final List<Integer> colors = new ArrayList<>();
        for (final var glyph : TextFormatter.parse(text).glyphs()) {
            // Glyph RGB is preferred, then the legacy color code's RGB. Consecutive repeats are
            // collapsed, so a run of one color counts once.
            final int color = glyph.rgb() != -1 ? glyph.rgb()
                : (glyph.legacyColorChar() != 0 ? TextFormatter.legacyColorRgb(glyph.legacyColorChar()) : -1);
            if (color != -1
                && (colors.isEmpty() || colors.get(colors.size() - 1) != color)) {
                colors.add(color);
            }
        }
        // No color or only white means no palette.
        if (colors.isEmpty() || colors.stream().allMatch(color -> color == 0xFFFFFF)) return List.of();
        if (colors.size() == 1) {
            final int primary = colors.get(0);
            // A single color is paired with the nearest named color so there are still two stops.
            // Ties keep the earlier entry in `SOLID_COLOR_STOPS` because the comparison is strict.
            return List.of(primary, nearestNamedColor(primary));
        }
        return List.of(colors.get(0), colors.get(colors.size() - 1));
    }

    private static int nearestNamedColor(final int source) {
        var best = source;
        var bestDistance = Integer.MAX_VALUE;
        for (final var color : SOLID_COLOR_STOPS) {
            // The mask drops the alpha byte so only RGB is compared.
            final int candidate = color.getColor().getRGB() & 0xFFFFFF;
            final int red = (source >> 16) - (candidate >> 16);
            final int green = ((source >> 8) & 0xFF) - ((candidate >> 8) & 0xFF);
            final int blue = (source & 0xFF) - (candidate & 0xFF);
            // Squared RGB distance orders candidates the same way as the true distance, without a
            // square root.
            final int distance = red * red + green * green + blue * blue;
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Plugin and service lookups happen once per call. The glyph cache belongs to this `Hooks`
     * value, so each id is looked up once per use. A missing glyph is stored as an empty Optional
     * because `computeIfAbsent` stores nothing for null.
     */
    ChatOutput.Hooks hooks(final Player player) {
        final var plugins = this.plugin.getServer().getPluginManager();
        final boolean placeholders = plugins.isPluginEnabled("PlaceholderAPI");
        final var nexo = plugins.getPlugin("Nexo");
        final var services = this.plugin.getServer().getServicesManager();
        // With no services manager, hover rendering always yields null.
        final var hoverFrames = services == null ? null : services.load(ChatHoverFrame.class);
        final var cache = new HashMap<String, Optional<BaseComponent>>();
        return new ChatOutput.Hooks(
            raw -> expand(player, raw, placeholders),
            id -> cache.computeIfAbsent(id, ignored -> Optional.ofNullable(glyph(nexo, id))).orElse(null),
            (raw, bound) -> hoverFrames == null ? null : hoverFrames.render(player, raw, bound)
        );
    }

    String expand(final Player player, final String text) {
        return expand(player, text, this.plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"));
    }

    private static String expand(final Player player, final String raw, final boolean placeholders) {
        // Text without '%', and without '{' when PlaceholderAPI is enabled, skips PlaceholderAPI
        // and the regex entirely.
        if (raw.indexOf('%') < 0 && !(placeholders && raw.indexOf('{') >= 0)) return raw;
        var out = raw;
        if (placeholders) {
            try {
                out = Papi.expand(player, raw);
            } catch (final LinkageError | RuntimeException ignored) {
                // A failing placeholder provider leaves the text unexpanded.
            }
        }
        // Stripping runs even when PlaceholderAPI is absent or has failed, so unresolved tokens
        // never reach chat.
        out = UNRESOLVED.matcher(out).replaceAll("");
        return out;
    }

    private static BaseComponent glyph(final Plugin nexo, final String id) {
        // Reflection avoids a compile-time link to Nexo. Only the glyph's first char is used, with
        // the glyph's font and white color. Any reflective failure gives null.
        if (nexo == null || !nexo.isEnabled()) return null;
        try {
            final var fontManager = nexo.getClass().getMethod("fontManager").invoke(nexo);
            final var glyph = fontManager.getClass().getMethod("glyphFromID", String.class).invoke(fontManager, id);
            if (glyph == null) return null;
            final var type = glyph.getClass();
            final char[] chars = (char[]) type.getMethod("getChars").invoke(glyph);
            if (chars.length == 0) return null;
            final var component = new TextComponent(String.valueOf(chars[0]));
            component.setFont(type.getMethod("getFont").invoke(glyph).toString());
            component.setColor(ChatColor.WHITE);
            return component;
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static final class Papi {
        static String value(final Player player, final String placeholder) {
            final String resolved = PlaceholderAPI.setPlaceholders(player, placeholder);
            // A null or unchanged result means the placeholder did not resolve, so it becomes an
            // empty string.
            return resolved == null || resolved.equals(placeholder) ? "" : resolved;
        }

        static String expand(final Player player, String text) {
            // Bracket placeholders are expanded only when both braces appear, and always before
            // percent placeholders.
            if (text.contains("{") && text.contains("}")) text = PlaceholderAPI.setBracketPlaceholders(player, text);
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }
}
