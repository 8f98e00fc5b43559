/*
 * Turns a parsed legacy lang.yml into new language entries without touching a server. convert
 * flattens the nested map into dotted keys and walks the fixed MAPPINGS table. For each mapped key
 * it asks the recode function for the current default text, then hands the value to convertOne.
 * convertOne splits off directive lines, keeps one sound, rewrites MiniMessage tags to & codes
 * through convertTags and renames placeholders. Every loss is written as a note, and keys that are
 * neither mapped nor known non-messages are listed as unmapped.
 */
package codes.castled.allium.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a legacy lang.yml into language-file entries without touching a
 * server. Messages with a direct equivalent are mapped; every other key is
 * reported as unmapped. MiniMessage colour tags are rewritten to & codes.
 */
public final class LegacyLangImport {

    /**
     * A legacy message that survives, as the legacy key, the new key, and the
     * placeholders to rename in its text.
     */
    public record Mapping(String legacyKey, String key, Map<String, String> placeholders) {
        /**
         * Map.copyOf gives an unmodifiable copy and rejects null keys or values, so a Mapping
         * cannot be changed after it is built.
         */
        public Mapping {
            placeholders = Map.copyOf(placeholders);
        }
    }

    /** One converted entry, with notes on any parts that did not survive. */
    public record Entry(String legacyKey, String key, String text,
                        @Nullable String sound, @Nullable Double volume, @Nullable Double pitch, List<String> notes) {
        public Entry {
            notes = List.copyOf(notes);
        }
    }

    /** The whole conversion: what was kept and what could not be carried over. */
    public record Report(List<Entry> entries, List<String> unmapped, List<String> notes) {
        public Report {
            entries = List.copyOf(entries);
            unmapped = List.copyOf(unmapped);
            notes = List.copyOf(notes);
        }
    }

    /**
     * Rename table for messages whose legacy text names the player as {name}; convertOne applies
     * each pair by plain text replacement, so every {name} becomes {player}.
     */
    private static final Map<String, String> NAME_TO_PLAYER = Map.of("{name}", "{player}");

    /**
     * The legacy messages with a direct equivalent. Every other key is reported
     * as unmapped, and mapped keys missing from the legacy file are skipped.
     */
    public static final List<Mapping> MAPPINGS = List.of(
            new Mapping("core-prefix", "prefix", Map.of()),

            new Mapping("no-permission", "error.no-permission", Map.of()),
            new Mapping("player-only-command", "error.player-only", Map.of()),
            new Mapping("console-only", "error.console-only", Map.of()),
            new Mapping("player-not-found", "error.player-not-found", NAME_TO_PLAYER),

            new Mapping("reload.reload-success", "core.reload-success", Map.of()),
            new Mapping("reload.reload-failure", "core.reload-failed", Map.of()),

            new Mapping("heal.self", "player.heal", Map.of()),
            new Mapping("heal.healed-other", "player.heal-other", NAME_TO_PLAYER),
            new Mapping("feed.self", "player.feed", Map.of()),
            new Mapping("feed.other", "player.feed-other", NAME_TO_PLAYER),
            new Mapping("fly.toggle", "player.fly-toggle", NAME_TO_PLAYER),
            new Mapping("god.toggle", "player.god-toggle", NAME_TO_PLAYER),
            new Mapping("gamemode.switch", "player.gamemode-self", Map.of()),
            new Mapping("gamemode.switch-other", "player.gamemode-other", NAME_TO_PLAYER),

            new Mapping("msg.sent", "messaging.sent", Map.of()),
            new Mapping("msg.received", "messaging.received", Map.of()),
            new Mapping("msg.reply", "messaging.no-reply-target", Map.of()));

    /** The top-level lang.yml content that is not a message. */
    private static final List<String> NOT_MESSAGES = List.of("version", "error-prefix", "styles", "unknown-locale");

    /**
     * Only a bracketed name from this list counts as a directive; a line such as "[info] hello"
     * matches DIRECTIVE but stays in the message body.
     */
    private static final List<String> DIRECTIVES = List.of("sound", "particle", "command", "actionbar", "title", "subtitle", "json");
    /**
     * Accepts both bracket styles: "[sound] block.note_block.pling 1 2" and "[sound
     * block.note_block.pling 1 2]" both give group 1 "sound" and group 2 "block.note_block.pling 1
     * 2", because the closing bracket is either right after the name or optional at the end.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^\\[(\\w+)(?:]\\s*|\\s+)(.*?)]?\\s*$");
    /**
     * Only lowercase letters, underscores and hyphens match, so a token such as {Player} is never
     * reported as unknown.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[a-z_-]+}");
    /**
     * Group 1 is the slash of a closing tag and group 2 is the tag name with any arguments, so
     * "<color:red>" gives group 2 "color:red".
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z_#][^<>]*)>");

    /**
     * Built once at class load; convertTags only reads from it.
     */
    private static final Map<String, String> CODES = codes();

    private LegacyLangImport() {
    }

    /**
     * Converts a parsed lang.yml. The recode gives the current default text for
     * a key, or null where that key does not exist.
     */
    public static Report convert(Map<String, ?> document, Function<String, String> recode) {
        // Only the document is checked here; a null recode fails later, at its first apply, and
        // only if a mapped key is present.
        Objects.requireNonNull(document, "document");
        Map<String, Object> flat = new LinkedHashMap<>();
        // After flattening, a nested "reload: {reload-success: x}" becomes the single key
        // "reload.reload-success", which is the form MAPPINGS uses.
        flatten("", document, flat);
        List<Entry> entries = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> mappedKeys = new ArrayList<>();
        for (Mapping mapping : MAPPINGS) {
            // Recorded before the presence check, so a mapped key is never listed as unmapped,
            // whether or not the file has it.
            mappedKeys.add(mapping.legacyKey());
            if (!flat.containsKey(mapping.legacyKey())) {
                continue;
            }
            // A null answer means the new side has no such key, so the legacy message is skipped
            // and only noted, not converted.
            String recoded = recode.apply(mapping.key());
            if (recoded == null) {
                notes.add(mapping.legacyKey() + ": the recode has no " + mapping.key() + "; skipped");
                continue;
            }
            Entry entry = convertOne(mapping, flat.get(mapping.legacyKey()), recoded);
            entries.add(entry);
            // Each entry's notes are repeated with the legacy key in front, so the report's notes
            // can be read without the entries.
            for (String note : entry.notes()) {
                notes.add(mapping.legacyKey() + ": " + note);
            }
        }
        List<String> unmapped = new ArrayList<>();
        // Whatever is left over is a legacy message with no equivalent; flat keeps file order, so
        // the report lists them in that order.
        for (String key : flat.keySet()) {
            if (mappedKeys.contains(key)) {
                continue;
            }
            // Matches a whole segment, so "styles" and "styles.header" are skipped but a key such
            // as "stylesheet" is still reported.
            if (NOT_MESSAGES.stream().anyMatch(prefix -> key.equals(prefix) || key.startsWith(prefix + "."))) {
                continue;
            }
            unmapped.add(key);
        }
        // The leftover keys become the report's unmapped list, and the skipped-mapping and
        // per-entry notes become its notes.
        return new Report(entries, unmapped, notes);
    }

    /**
     * Converts one keyed message. A line starting with a known directive is
     * pulled out of the text, and only the first sound line is kept.
     */
    static Entry convertOne(Mapping mapping, Object value, String recoded) {
        List<String> notes = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // A YAML list gives one line per element; any other value is split at its newlines.
        if (value instanceof List<?> list) {
            for (Object line : list) {
                lines.add(String.valueOf(line));
            }
        } else {
            lines.addAll(List.of(String.valueOf(value).split("\\R", -1)));
        }
        List<String> body = new ArrayList<>();
        String sound = null;
        Double volume = null;
        Double pitch = null;
        for (String line : lines) {
            // The line is trimmed only for matching; a line that is not a directive goes into the
            // body with its own spacing.
            Matcher directive = DIRECTIVE.matcher(line.trim());
            String name = directive.matches() ? directive.group(1).toLowerCase(Locale.ROOT) : "";
            if (!DIRECTIVES.contains(name)) {
                body.add(line);
                continue;
            }
            // Every directive except sound is dropped with a note, because an entry holds only
            // text and one sound.
            if (!name.equals("sound")) {
                notes.add("dropped the [" + name + "] line; lang entries can only carry text and one sound");
                continue;
            }
            if (sound != null) {
                notes.add("dropped a second [sound] line");
                continue;
            }
            // "[sound] entity.player.levelup 0.5 1.2" gives parts ["entity.player.levelup", "0.5",
            // "1.2"]: the first is the id, the second the volume and the third the pitch.
            String[] parts = directive.group(2).trim().split("\\s+");
            // Splitting an empty string still yields one empty part, so the blank check is what
            // catches "[sound]" with nothing after it.
            if (parts.length == 0 || parts[0].isBlank()) {
                notes.add("dropped an empty [sound] line");
                continue;
            }
            sound = normalizeSound(parts[0]);
            if (parts.length > 1) {
                volume = number(parts[1], "volume", notes);
            }
            if (parts.length > 2) {
                pitch = number(parts[2], "pitch", notes);
            }
            if (parts.length > 3) {
                notes.add("ignored extra [sound] values after the pitch");
            }
        }
        // Body lines are joined with newlines and stripped before tags are converted, so empty
        // lines left by removed directives at either end disappear.
        String text = convertTags(String.join("\n", body).strip(), notes);
        // Renaming runs after tag conversion, so placeholders inside removed tags are never
        // renamed.
        for (Map.Entry<String, String> placeholder : mapping.placeholders().entrySet()) {
            text = text.replace(placeholder.getKey(), placeholder.getValue());
        }
        // Where the default text starts with {prefix}, add it to the converted
        // text unless that already contains it.
        if (recoded.startsWith("{prefix}") && !text.contains("{prefix}")) {
            // With a default of "{prefix} Healed." and converted text "Healed", the result is
            // "{prefix} Healed"; empty text becomes just "{prefix}".
            text = text.isEmpty() ? "{prefix}" : "{prefix} " + text;
        }
        // Report placeholders that the default text for this key does not use;
        // unless Allium fills them, they show as written.
        List<String> unknown = new ArrayList<>();
        Matcher found = PLACEHOLDER.matcher(text);
        while (found.find()) {
            String token = found.group();
            // {prefix} is never reported, and each unknown token is reported only once however
            // often it appears.
            if (recoded.contains(token) || token.equals("{prefix}") || unknown.contains(token)) {
                continue;
            }
            unknown.add(token);
        }
        if (!unknown.isEmpty()) {
            notes.add("uses " + String.join(", ", unknown) + ", which Allium's own text for "
                    + mapping.key() + " does not; where Allium does not fill it, it shows as written");
        }
        return new Entry(mapping.legacyKey(), mapping.key(), text, sound, volume, pitch, notes);
    }

    /**
     * "Entity.Player.Levelup" becomes "minecraft:entity.player.levelup", "MyPack:Ding" becomes
     * "mypack:ding", and an id such as "ENTITY_PLAYER_LEVELUP" is kept with its case.
     */
    static String normalizeSound(String value) {
        String sound = value.trim();
        // A namespaced id is lowercased; a dotted one gets the minecraft
        // namespace; anything else is left as written.
        if (sound.contains(":")) {
            return sound.toLowerCase(Locale.ROOT);
        }
        if (sound.contains(".")) {
            return "minecraft:" + sound.toLowerCase(Locale.ROOT);
        }
        return sound;
    }

    /**
     * Maps MiniMessage tags to & codes. Gradient, rainbow and hex tags and
     * newlines survive; closing tags and tags without a code are removed.
     */
    static String convertTags(String input, List<String> notes) {
        // "<red>Hi</red> <b>there" becomes "&cHi &lthere", plus a note that closing tags were
        // dropped; text outside tags is copied unchanged.
        Matcher matcher = TAG.matcher(input);
        StringBuilder out = new StringBuilder();
        boolean closingDropped = false;
        List<String> unsupported = new ArrayList<>();
        while (matcher.find()) {
            boolean closing = !matcher.group(1).isEmpty();
            String tag = matcher.group(2);
            String lower = tag.toLowerCase(Locale.ROOT);
            String replacement;
            // Checked before the closing case, so "</gradient>" and "</rainbow>" are kept along
            // with their opening tags.
            if (lower.startsWith("gradient") || lower.startsWith("rainbow") || lower.startsWith("#")) {
                replacement = matcher.group();
            } else if (closing) {
                replacement = "";
                closingDropped = true;
            } else if (lower.equals("newline") || lower.equals("br")) {
                replacement = "\n";
            } else if (lower.startsWith("color:") || lower.startsWith("colour:") || lower.startsWith("c:")) {
                // The text after the first colon is the colour: "<c:red>" gives "&c" and
                // "<color:#ff8800>" gives "<#ff8800>"; an unknown colour becomes an empty string
                // and is reported.
                String colour = lower.substring(lower.indexOf(':') + 1);
                replacement = colour.startsWith("#") ? "<" + colour + ">" : CODES.getOrDefault(colour, "");
                if (replacement.isEmpty()) {
                    unsupported.add(tag);
                }
            } else if (CODES.containsKey(lower)) {
                replacement = CODES.get(lower);
            } else {
                replacement = "";
                // Only the name before the first colon is reported, so "<hover:show_text:'x'>" is
                // listed as "hover".
                unsupported.add(tag.contains(":") ? tag.substring(0, tag.indexOf(':')) : tag);
            }
            // quoteReplacement is needed because kept tags can contain $ or backslashes, which
            // appendReplacement would otherwise read as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        if (closingDropped) {
            notes.add("closing MiniMessage tags were dropped; & codes do not revert, so check the colours");
        }
        if (!unsupported.isEmpty()) {
            // distinct keeps only the first of repeated tag names, in order of appearance.
            notes.add("removed unsupported tags " + unsupported.stream().distinct().toList());
        }
        return out.toString();
    }

    /**
     * Returns the parsed value, or null with a note; "NaN" and "Infinity" parse but are rejected
     * by the finiteness check, like any text that is not a number.
     */
    private static @Nullable Double number(String raw, String label, List<String> notes) {
        try {
            double value = Double.parseDouble(raw);
            if (Double.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        notes.add("the [sound] " + label + " '" + raw + "' is not a number; left out, so the default applies");
        return null;
    }

    /**
     * Nested maps are walked recursively and their keys joined with dots; lists stay leaf values,
     * and null values are left out, so a mapped key set to null counts as absent.
     */
    private static void flatten(String prefix, Map<?, ?> source, Map<String, Object> out) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String path = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested) {
                flatten(path, nested, out);
            } else if (entry.getValue() != null) {
                out.put(path, entry.getValue());
            }
        }
    }

    /**
     * The sixteen colour names take hex digits 0 to f in Minecraft's order, so "red" at index 12
     * maps to "&c"; the grey spellings and the short format names are aliases for the same codes.
     */
    private static Map<String, String> codes() {
        Map<String, String> codes = new LinkedHashMap<>();
        String[] colours = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
                "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
        String hex = "0123456789abcdef";
        for (int i = 0; i < colours.length; i++) {
            codes.put(colours[i], "&" + hex.charAt(i));
        }
        codes.put("grey", "&7");
        codes.put("dark_grey", "&8");
        for (String bold : List.of("bold", "b")) {
            codes.put(bold, "&l");
        }
        for (String italic : List.of("italic", "i", "em")) {
            codes.put(italic, "&o");
        }
        for (String underlined : List.of("underlined", "u")) {
            codes.put(underlined, "&n");
        }
        for (String struck : List.of("strikethrough", "st")) {
            codes.put(struck, "&m");
        }
        for (String obfuscated : List.of("obfuscated", "obf")) {
            codes.put(obfuscated, "&k");
        }
        codes.put("reset", "&r");
        return codes;
    }
}
