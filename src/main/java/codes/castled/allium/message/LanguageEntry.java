/*
 * Turns one raw YAML value from a locale file into an entry holding chat text, an optional
 * action-bar variant and an optional sound. read() accepts three shapes: a plain string, a map
 * section with text, actionbar, sound, volume and pitch keys, or a list of lines that may carry
 * [sound] and [actionbar] marker lines. Anything else gives null, which LanguageManager treats as
 * a missing key so it can move on to the next tier of its fallback chain. The soundDeclared flag
 * records whether the value itself spoke about sound, so a locale can silence a sound that en_US
 * would otherwise supply.
 */
package codes.castled.allium.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * One parsed language entry from a locale file.
 *
 * @param text      the {@code &}-coded message text
 * @param actionBar the optional action-bar variant (legacy {@code &}-coded text), or
 *                  {@code null} when the entry defines only the standard text. Shown
 *                  with {@link MessageManager#sendActionBarUpdate} or
 *                  {@link MessageManager#send}
 * @param sound     an optional sound to play, or {@code null} for a silent message
 * @param soundDeclared whether the locale explicitly wrote a {@code [sound]} marker or
 *                  {@code sound} key, including to silence an inherited default
 */
public record LanguageEntry(String text, @Nullable String actionBar, @Nullable MessageSoundSpec sound,
                            boolean soundDeclared) {

    /**
     * The declared flag is derived from the sound being non-null, so this form can never mark an
     * entry as deliberately silent.
     */
    public LanguageEntry(String text, @Nullable MessageSoundSpec soundRequested) {
        this(text, null, soundRequested, soundRequested != null);
    }

    /**
     * read() uses this form for string values, where the sound is always null and so soundDeclared
     * is always false.
     */
    public LanguageEntry(String text, @Nullable String actionBar, @Nullable MessageSoundSpec sound) {
        this(text, actionBar, sound, sound != null);
    }

    /**
     * List parsing matches this prefix case-sensitively with startsWith, unlike the action-bar
     * prefix, which ignores case.
     */
    private static final String SOUND_PREFIX = "[sound]";
    private static final String ACTIONBAR_PREFIX = "[actionbar]";

    /**
     * Parses a raw YAML value into a {@link LanguageEntry}.
     *
     * <p>String form:
     * <ul>
     *   <li>{@code "text"} — plain text, no sound or action-bar variant</li>
     *   <li>{@code "[actionbar] &aYou won!"} — only an action-bar variant</li>
     * </ul>
     *
     * <p>Map form:
     * <pre>
     * key:
     *   text: "message text"
     *   actionbar: "&7a short action-bar variant"   # optional
     *   sound: "minecraft:block.note_block.pling"   # optional
     *   volume: 0.8
     *   pitch: 0.9
     * </pre>
     * An explicitly present {@code sound:} key is authoritative even when blank or
     * invalid. A blank or invalid sound never inherits from English. When {@code sound}
     * is absent, a non-English locale uses the authoritative {@code en_US} default.
     *
     * <p>Multi-line form:
     * <pre>
     * key:
     *   - "message line 1"
     *   - "message line 2"
     * </pre>
     * A list line may also be {@code "[sound] minecraft:block.note_block.pling 0.8 0.9"}
     * (a sound with modifier values), {@code "[sound] minecraft:ui.button.click"} (a sound
     * without modifier values) or an {@code [actionbar]} line; only the first of each counts.
     *
     * @return the parsed entry, or {@code null} when the value is not a language entry
     */
    public static @Nullable LanguageEntry read(Object raw) {
        // A single string is either an action-bar-only line, which leaves the text empty, or the
        // whole chat text verbatim. No [sound] marker is recognised here, so a string starting
        // with [sound] becomes chat text.
        if (raw instanceof String line) {
            if (isActionBarLine(line)) {
                // Only an action-bar variant (no standard text).
                String ab = extractActionBar(line);
                // Example: "[actionbar]   &aYou won!" gives text "" and actionBar "&aYou won!". A
                // bare "[actionbar]" gives an entry with empty text and no variant.
                return new LanguageEntry("", ab.isEmpty() ? null : ab, null);
            }
            return new LanguageEntry(line, null, null);
        }

        if (raw instanceof ConfigurationSection section) {
            // Only the map spellings that authors generate are language entries; any map
            // without one of these keys must stay unresolved rather than becoming a blank message.
            if (!section.contains("text") && !section.contains("actionbar")
                    && !section.contains("sound")) {
                return null;
            }
            // `actionbar:` is the explicit spelling, aligned with the `sound:` / `volume:` /
            // `pitch:` keys. Blank/absent means no action-bar variant.
            String actionBar = section.contains("actionbar")
                    ? section.getString("actionbar", "").trim() : null;
            // An explicit blank/invalid sound is invalid; it never falls through to the default.
            return new LanguageEntry(
                    section.getString("text", ""),
                    actionBar == null || actionBar.isEmpty() ? null : actionBar,
                    sound(
                            section.getString("sound"),
                            section.contains("volume") ? section.getDouble("volume") : null,
                            section.contains("pitch") ? section.getDouble("pitch") : null
                    ),
                    section.contains("sound")
            );
        }

        // Non-marker strings are joined with "\n" into the text, and non-string elements are
        // skipped. Only the first [sound] line and the first [actionbar] line are used; later
        // marker lines are dropped rather than becoming text.
        if (raw instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            String actionBar = null;
            boolean actionBarSeen = false;
            boolean soundSeen = false;
            MessageSoundSpec sound = null;

            for (Object element : list) {
                if (!(element instanceof String value)) continue;
                if (value.startsWith(SOUND_PREFIX)) {
                    if (soundSeen) continue;
                    soundSeen = true;
                    String spec = value.substring(SOUND_PREFIX.length()).trim();
                    // An empty spec splits into a single empty part, which sound() turns into null
                    // while soundSeen stays true. A bare "[sound]" line therefore silences the
                    // message instead of inheriting a sound.
                    String[] parts = spec.split("\\s+");
                    if (parts.length >= 1 && parts.length <= 3) {
                        sound = sound(
                                parts[0],
                                parts.length == 3 ? number(parts[2]) : null,
                                parts.length >= 2 ? number(parts[1]) : null
                        );
                    }
                    // More than three parts leaves the sound unset while still counting as declared.
                } else if (isActionBarLine(value)) {
                    if (actionBarSeen) continue;
                    actionBarSeen = true;
                    String ab = extractActionBar(value);
                    // An empty [actionbar] line still uses up the one allowed action-bar slot, so
                    // a later non-empty action-bar line is ignored.
                    if (!ab.isEmpty()) actionBar = ab;
                } else {
                    lines.add(value);
                }
            }

            // soundSeen is passed rather than sound != null. A [sound] line that parsed to no
            // sound therefore still counts as declared and overrides the en_US default.
            return new LanguageEntry(String.join("\n", lines), actionBar, sound, soundSeen);
        }

        return null;
    }

    /**
     * The prefix must match case-insensitively and be followed by the end of the string or
     * whitespace. "[ActionBar] hi" matches, but "[actionbar]hi" stays plain text.
     */
    private static boolean isActionBarLine(String value) {
        return value.length() >= ACTIONBAR_PREFIX.length()
                && value.regionMatches(true, 0, ACTIONBAR_PREFIX, 0, ACTIONBAR_PREFIX.length())
                && (value.length() == ACTIONBAR_PREFIX.length()
                    || Character.isWhitespace(value.charAt(ACTIONBAR_PREFIX.length())));
    }

    /**
     * This is only reached after isActionBarLine succeeded, so the substring is in range; trim
     * removes the separating whitespace.
     */
    private static String extractActionBar(String value) {
        return value.substring(ACTIONBAR_PREFIX.length()).trim();
    }

    /**
     * Unparsable tokens, NaN and infinities all map to null, the same as an omitted value.
     */
    private static @Nullable Double number(String value) {
        try {
            double number = Double.parseDouble(value);
            return Double.isFinite(number) ? number : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Null, blank, "none" or "off" in any case give no sound. Example: "block.note_block.pling"
     * becomes "minecraft:block.note_block.pling", "UI_BUTTON_CLICK" is kept as is, and
     * "custom:thing" keeps its own namespace.
     */
    private static @Nullable MessageSoundSpec sound(@Nullable String id,
                                                    @Nullable Double volume,
                                                    @Nullable Double pitch) {
        if (id == null || id.isBlank()
                || Set.of("none", "off").contains(id.trim().toLowerCase(Locale.ROOT))) {
            return null;
        }
        String trimmed = id.trim();
        // A dotless single token stays a bare Bukkit Sound enum name; a dotted id without
        // a namespace gets the 'minecraft:' namespace.
        if (!trimmed.contains(":") && trimmed.contains(".")) {
            trimmed = "minecraft:" + trimmed;
        }
        return new MessageSoundSpec(trimmed, volume, pitch);
    }

}
