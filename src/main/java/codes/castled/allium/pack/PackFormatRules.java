/*
 * Checks a parsed pack metadata map against a client format and reports whether the pack is
 * compatible, which overlay directories apply, and any errors and notes. evaluate requires a pack
 * section and picks one of three rule sets by the client's major format. Up to 17, pack_format
 * must match exactly. Up to LAST_PRE_MINOR, an integer range is built from pack_format and
 * supported_formats. Above that, min_format and max_format are used with minor versions, and each
 * declaration is first gathered into an Intermediary and then validated. Every path appends to
 * shared errors and notes lists, and overlays are listed only when no error was recorded.
 */
package codes.castled.allium.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class PackFormatRules {
    /**
     * Highest major format handled by the integer-range rules. Clients above it use min_format and
     * max_format with minors, and in that mode any declaration reaching this value or lower must
     * still carry the older range field.
     */
    public static final int LAST_PRE_MINOR = 64;

    /**
     * A directory name must consist entirely of letters, digits, '-', '_' and '.', because
     * matches() tests the whole string; a name containing '/' or an empty name is rejected.
     */
    private static final Pattern OVERLAY_DIRECTORY = Pattern.compile("[-_a-zA-Z0-9.]+");

    private PackFormatRules() {
    }

    /**
     * root is expected to hold JSON values with integers as Long. The description key only has to
     * exist, and its value is not checked. A missing description is recorded but evaluation
     * continues, so later errors still show.
     */
    public static Result evaluate(Map<String, Object> root, Format current) {
        List<String> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Object packValue = root.get("pack");
        // Without a pack section nothing else can be judged, so the result returns at once with
        // declared "none".
        if (!(packValue instanceof Map<?, ?> rawPack)) {
            errors.add("pack.mcmeta has no pack section");
            return new Result(false, "none", List.of(), errors, notes);
        }
        @SuppressWarnings("unchecked") Map<String, Object> pack = (Map<String, Object>) rawPack;
        if (!pack.containsKey("description")) {
            errors.add("pack.description is required");
        }
        // Only the major part picks the branch: a client at 15.0 goes here, 40 goes to
        // rangeFormat, and 70.1 goes to minorFormat.
        if (current.major() <= 17) {
            return singleFormat(pack, current, errors, notes, root.containsKey("overlays"));
        }
        if (current.major() <= LAST_PRE_MINOR) {
            return rangeFormat(pack, root.get("overlays"), current, errors, notes);
        }
        return minorFormat(pack, root.get("overlays"), current, errors, notes);
    }

    private static Result singleFormat(Map<String, Object> pack, Format current,
                                       List<String> errors, List<String> notes, boolean hasOverlays) {
        Optional<Integer> declared = integer(pack.get("pack_format"));
        if (declared.isEmpty()) {
            errors.add("pack.pack_format is required");
            return new Result(false, "none", List.of(), errors, notes);
        }
        // Overlays only produce a note here, since these clients read only pack_format; their
        // contents are never parsed.
        if (hasOverlays) {
            notes.add("overlays are ignored by format " + current.major() + " clients");
        }
        // Only exact equality counts, so pack_format 15 fails against a client of format 16.
        boolean compatible = declared.get() == current.major();
        if (!compatible) {
            errors.add("pack_format " + declared.get() + " is not this client's format " + current.major());
        }
        // compatible also needs an empty error list, so a missing description makes an otherwise
        // matching pack incompatible.
        return new Result(compatible && errors.isEmpty(), String.valueOf(declared.get()), List.of(), errors, notes);
    }

    /**
     * Works on whole major numbers only; the client's minor is ignored throughout.
     */
    private static Result rangeFormat(Map<String, Object> pack, Object overlaysValue,
                                      Format current, List<String> errors, List<String> notes) {
        Optional<Integer> declared = integer(pack.get("pack_format"));
        if (declared.isEmpty()) {
            errors.add("pack.pack_format is required");
            return new Result(false, "none", List.of(), errors, notes);
        }
        // Without supported_formats the range is just pack_format itself, for example 18..18.
        int min = declared.get();
        int max = declared.get();
        if (pack.containsKey("supported_formats")) {
            Optional<int[]> range = intRange(pack.get("supported_formats"));
            // An unreadable value is only noted, so by itself it does not make the pack
            // incompatible.
            if (range.isEmpty()) {
                notes.add("supported_formats is unreadable and ignored (lenient field)");
            } else if (range.get()[0] <= min && range.get()[1] >= min) {
                min = range.get()[0];
                max = range.get()[1];
            } else {
                errors.add("supported_formats does not contain pack_format; the client falls back to "
                        + declared.get());
            }
        }

        List<String> active = new ArrayList<>();
        if (overlaysValue != null) {
            // Each bad entry is recorded and skipped while the rest are still checked, so one
            // report lists every bad entry.
            for (Object entryValue : overlayEntries(overlaysValue, errors)) {
                if (!(entryValue instanceof Map<?, ?> rawEntry)) {
                    errors.add("overlay entry must be an object");
                    continue;
                }
                Map<?, ?> entry = rawEntry;
                Optional<int[]> range = intRange(entry.get("formats"));
                Object directoryValue = entry.get("directory");
                if (range.isEmpty()) {
                    errors.add("overlay entry needs a formats range: " + entry);
                    continue;
                }
                if (!(directoryValue instanceof String directory) || !OVERLAY_DIRECTORY.matcher(directory).matches()) {
                    errors.add("overlay directory is missing or not accepted: " + directoryValue);
                    continue;
                }
                // An overlay applies when the client's major lies in its formats range, bounds
                // included. formats [18, 20] is active for 20 but not for 21.
                if (range.get()[0] <= current.major() && current.major() <= range.get()[1]) {
                    active.add(directory);
                }
            }
        }

        boolean compatible = min <= current.major() && current.major() <= max;
        if (!compatible) {
            errors.add("declared formats " + min + ".." + max + " do not include " + current.major());
        }
        // Active overlays are reported only when no error occurred; otherwise the list is empty
        // even if some overlay matched.
        return new Result(compatible && errors.isEmpty(), min + ".." + max,
                errors.isEmpty() ? active : List.of(), errors, notes);
    }

    // Format declarations of the pack section or of one overlay entry, before validation.
    private record Intermediary(Optional<Format> min, Optional<Format> max, Optional<Integer> format,
                                Optional<int[]> supported) {

        /**
         * Lowest major this declaration reaches, taken from min_format and the legacy range. For
         * example, min_format 60 with range [58, 64] gives 58. It is Integer.MAX_VALUE when
         * neither is present, so such a declaration never lowers the minimum across overlays.
         */
        int effectiveMinMajor() {
            if (min.isPresent()) {
                return supported.isPresent()
                        ? Math.min(min.get().major(), supported.get()[0]) : min.get().major();
            }
            return supported.isPresent() ? supported.get()[0] : Integer.MAX_VALUE;
        }

        /**
         * Returns the inclusive [min, max] Format pair, or null after adding exactly one error.
         * required is true for the pack section, where pack_format is checked. legacy is true when
         * older clients must also be served, which makes lowName mandatory. name and lowName only
         * shape error messages.
         */
        Format[] validate(boolean required, boolean legacy, String name, String lowName,
                          List<String> errors) {
            // min_format and max_format come as a pair; a lone one is an error rather than an open
            // bound.
            if (min.isPresent() != max.isPresent()) {
                errors.add(name + " must declare both min_format and max_format");
                return null;
            }
            if (legacy && supported.isEmpty()) {
                errors.add(name + " is missing " + lowName + ", which every overlay needs while any overlay"
                        + " reaches format " + LAST_PRE_MINOR + " or lower");
                return null;
            }
            if (min.isPresent()) {
                return validateNew(required, legacy, name, lowName, errors);
            }
            if (supported.isPresent()) {
                int low = supported.get()[0];
                int high = supported.get()[1];
                // Without min_format and max_format, a range can only describe clients up to
                // LAST_PRE_MINOR, so [60, 70] is rejected.
                if (high > LAST_PRE_MINOR) {
                    errors.add(name + " reaches past format " + LAST_PRE_MINOR
                            + " without min_format and max_format");
                    return null;
                }
                if (required && format.isEmpty()) {
                    errors.add(name + " needs pack_format for clients up to format " + LAST_PRE_MINOR);
                    return null;
                }
                if (required && !packFormatFits(low, high, name, errors)) {
                    return null;
                }
                // Legacy bounds become formats with minor 0. This path only runs for clients above
                // LAST_PRE_MINOR, so such a range never contains the client.
                return new Format[] {new Format(low, 0), new Format(high, 0)};
            }
            // A bare pack_format is accepted only for the pack section and becomes the one-point
            // range [n.0, n.0]; for overlays this case ends in the error below.
            if (required && format.isPresent()) {
                if (format.get() > LAST_PRE_MINOR) {
                    errors.add(name + " declares format " + format.get()
                            + " without min_format and max_format");
                    return null;
                }
                return new Format[] {new Format(format.get(), 0), new Format(format.get(), 0)};
            }
            errors.add(name + " has no format information");
            return null;
        }

        /**
         * Handles declarations that carry both min_format and max_format, which validate
         * guarantees on entry.
         */
        private Format[] validateNew(boolean required, boolean legacy, String name, String lowName,
                                     List<String> errors) {
            int minMajor = min.get().major();
            int maxMajor = max.get().major();
            // Order uses compareTo, so min 70.2 with max 70.1 fails even though the majors match.
            if (min.get().compareTo(max.get()) > 0) {
                errors.add(name + " min_format " + min.get() + " is greater than max_format " + max.get());
                return null;
            }
            // A declaration starting above LAST_PRE_MINOR, when no overlay needs legacy support,
            // must omit the legacy range. A pack_format, if given, only has to fit the majors.
            if (minMajor > LAST_PRE_MINOR && !legacy) {
                if (supported.isPresent()) {
                    errors.add(name + " must not declare " + lowName
                            + " when every supported format is above " + LAST_PRE_MINOR);
                    return null;
                }
                if (required && format.isPresent()
                        && !packFormatFits(minMajor, maxMajor, name, errors)) {
                    return null;
                }
            } else {
                // Otherwise older clients read the legacy range, so it must start exactly at the
                // min_format major and end at the max_format major or at LAST_PRE_MINOR. With min
                // 60 and max 70.3, [60, 64] and [60, 70] pass, while [61, 64] and [60, 66] fail.
                if (supported.isEmpty()) {
                    errors.add(name + " reaches format " + minMajor + " and needs " + lowName
                            + " [" + minMajor + ", " + LAST_PRE_MINOR
                            + "] for older clients");
                    return null;
                }
                if (supported.get()[0] != minMajor) {
                    errors.add(name + " " + lowName + " starts at " + supported.get()[0]
                            + " but min_format is " + min.get());
                    return null;
                }
                if (supported.get()[1] != maxMajor && supported.get()[1] != LAST_PRE_MINOR) {
                    errors.add(name + " " + lowName + " ends at " + supported.get()[1]
                            + " but max_format is " + max.get());
                    return null;
                }
                // The pack section here also needs a pack_format that lies within the majors and
                // is at least 15; overlays skip this check.
                if (required) {
                    if (format.isEmpty()) {
                        errors.add(name + " needs pack_format for clients up to format " + LAST_PRE_MINOR);
                        return null;
                    }
                    if (!packFormatFits(minMajor, maxMajor, name, errors)) {
                        return null;
                    }
                }
            }
            return new Format[] {min.get(), max.get()};
        }

        /**
         * Checks pack_format against low..high first and then against the floor of 15, adding one
         * error for the first failure. With range 50..70, a pack_format of 48 reports the range;
         * with 5..20, a value of 10 reports the floor.
         */
        private boolean packFormatFits(int low, int high, String name, List<String> errors) {
            int value = format.orElseThrow();
            if (value < low || value > high) {
                errors.add(name + " supports " + low + ".." + high + " but pack_format is " + value);
                return false;
            }
            if (value < 15) {
                errors.add(name + " multi-version packs cannot declare pack_format below 15");
                return false;
            }
            return true;
        }
    }

    /**
     * Rules for clients above LAST_PRE_MINOR. The pack section is validated first, with required
     * on and legacy off. Overlays are handled in two passes, because whether they need legacy
     * fields depends on the lowest format any of them reaches.
     */
    private static Result minorFormat(Map<String, Object> pack, Object overlaysValue,
                                      Format current, List<String> errors, List<String> notes) {
        // A max_format given as a bare major gets minor Integer.MAX_VALUE, so max 70 covers every
        // 70.x, while a bare min_format 70 means 70.0.
        Intermediary packRange = new Intermediary(
                format(pack.get("min_format"), 0, "pack.min_format", errors),
                format(pack.get("max_format"), Integer.MAX_VALUE, "pack.max_format", errors),
                integer(pack.get("pack_format")),
                pack.containsKey("supported_formats") ? intRange(pack.get("supported_formats")) : Optional.empty());
        // The record holds empty both when the field is absent and when it is unreadable, so this
        // check tells the two apart.
        if (pack.containsKey("supported_formats") && packRange.supported.isEmpty()) {
            errors.add("pack.supported_formats is unreadable");
        }
        Format[] declared = packRange.validate(true, false, "Pack", "supported_formats", errors);

        List<String> active = new ArrayList<>();
        if (overlaysValue != null) {
            List<Object> rawEntries = overlayEntries(overlaysValue, errors);
            List<Intermediary> ranges = new ArrayList<>();
            List<String> directories = new ArrayList<>();
            for (Object entryValue : rawEntries) {
                if (!(entryValue instanceof Map<?, ?> rawEntry)) {
                    errors.add("overlay entry must be an object");
                    continue;
                }
                Map<?, ?> entry = rawEntry;
                // The directory is checked first here so that later messages can name the overlay.
                Object directoryValue = entry.get("directory");
                if (!(directoryValue instanceof String directory) || !OVERLAY_DIRECTORY.matcher(directory).matches()) {
                    errors.add("overlay directory is missing or not accepted: " + directoryValue);
                    continue;
                }
                Optional<Format> min = format(entry.get("min_format"), 0,
                        "overlay " + directory + " min_format", errors);
                Optional<int[]> formats = entry.containsKey("formats") ? intRange(entry.get("formats")) : Optional.empty();
                if (entry.containsKey("formats") && formats.isEmpty()) {
                    errors.add("overlay " + directory + " formats is unreadable");
                }
                ranges.add(new Intermediary(min,
                        format(entry.get("max_format"), Integer.MAX_VALUE,
                                "overlay " + directory + " max_format", errors),
                        min.map(Format::major), formats));
                directories.add(directory);
            }
            // Lowest major reached by any gathered overlay. Overlays starting at 60 and 70 give
            // 60, so every overlay must then carry formats. With no overlays the value is
            // Integer.MAX_VALUE and legacy stays off.
            int declaredMinMajor = ranges.stream().mapToInt(Intermediary::effectiveMinMajor)
                    .min().orElse(Integer.MAX_VALUE);
            for (int i = 0; i < ranges.size(); i++) {
                Intermediary overlay = ranges.get(i);
                // An overlay with none of min_format, max_format or formats is skipped with a note
                // rather than an error.
                if (overlay.min.isEmpty() && overlay.max.isEmpty() && overlay.supported.isEmpty()) {
                    notes.add("overlay " + directories.get(i) + " has no format information and is skipped");
                    continue;
                }
                // Invalid overlays add errors and are never activated, and the client is matched
                // against full bounds including the minor.
                Format[] formatRange = overlay.validate(false, declaredMinMajor <= LAST_PRE_MINOR,
                        "Overlay \"" + directories.get(i) + "\"", "formats", errors);
                if (formatRange != null && within(current, formatRange)) {
                    active.add(directories.get(i));
                }
            }
        }

        // declared is null when the pack section failed validation; that error is already
        // recorded, so no range message is added.
        boolean compatible = declared != null && within(current, declared);
        if (declared != null && !compatible) {
            errors.add("declared formats " + declared[0] + ".." + declared[1]
                    + " do not include " + current);
        }
        // The declared text uses Format.toString, for example "70.0..72.*", or "invalid" when
        // validation failed.
        return new Result(compatible && errors.isEmpty(),
                declared == null ? "invalid" : declared[0] + ".." + declared[1],
                errors.isEmpty() ? active : List.of(), errors, notes);
    }

    /**
     * Inclusive at both ends by compareTo. With bounds 70.0 and 72.*, clients 70.0 and 72.5 are
     * inside, but 73.0 is not.
     */
    private static boolean within(Format current, Format[] declared) {
        return current.compareTo(declared[0]) >= 0 && current.compareTo(declared[1]) <= 0;
    }

    public record Result(boolean compatible, String declared, List<String> overlays,
                         List<String> errors, List<String> notes) {
        /**
         * List.copyOf gives the record unmodifiable snapshots, so later additions to the callers'
         * working lists do not show through.
         */
        public Result {
            overlays = List.copyOf(overlays);
            errors = List.copyOf(errors);
            notes = List.copyOf(notes);
        }
    }

    /**
     * Entries are read from overlays.entries. Any other shape records one error and yields no
     * entries, so evaluation still goes on.
     */
    private static List<Object> overlayEntries(Object value, List<String> errors) {
        if (value instanceof Map<?, ?> rawSection && rawSection.get("entries") instanceof List<?> entries) {
            return new ArrayList<>(entries);
        }
        errors.add("overlays must be an object with an entries list");
        return List.of();
    }

    /**
     * Only Long values within int range count. Integer, Double, strings and out-of-range longs all
     * give empty.
     */
    private static Optional<Integer> integer(Object value) {
        return value instanceof Long raw && raw >= Integer.MIN_VALUE && raw <= Integer.MAX_VALUE
                ? Optional.of(raw.intValue()) : Optional.empty();
    }

    /**
     * Accepts a single number as a one-point range, a two-element list, or a map with
     * min_inclusive and max_inclusive, and returns {low, high}. So 18 gives {18, 18} and [15, 22]
     * gives {15, 22}, while [22, 15] and [15] give empty.
     */
    static Optional<int[]> intRange(Object value) {
        if (value instanceof Long) {
            return integer(value).map(number -> new int[] {number, number});
        }
        if (value instanceof List<?> rawPair && rawPair.size() == 2) {
            Optional<Integer> low = integer(rawPair.get(0));
            Optional<Integer> high = integer(rawPair.get(1));
            if (low.isPresent() && high.isPresent() && low.get() <= high.get()) {
                return Optional.of(new int[] {low.get(), high.get()});
            }
        }
        if (value instanceof Map<?, ?> rawPair) {
            Optional<Integer> low = integer(rawPair.get("min_inclusive"));
            Optional<Integer> high = integer(rawPair.get("max_inclusive"));
            if (low.isPresent() && high.isPresent() && low.get() <= high.get()) {
                return Optional.of(new int[] {low.get(), high.get()});
            }
        }
        return Optional.empty();
    }

    /**
     * A missing field is empty without an error, while a present but unusable value records an
     * error. defaultMinor fills the minor when only a major is given.
     */
    private static Optional<Format> format(Object value, int defaultMinor, String name, List<String> errors) {
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof Long) {
            // An out-of-range long maps to -1, so it falls through to the error below, just as a
            // negative number does.
            int major = integer(value).orElse(-1);
            if (major >= 0) {
                return Optional.of(new Format(major, defaultMinor));
            }
        }
        // A list of 1 to 256 elements is read as [major, minor], and elements past the second are
        // not read. With defaultMinor Integer.MAX_VALUE, [70] gives 70.* and [70, 2] gives 70.2.
        if (value instanceof List<?> rawPair && !rawPair.isEmpty() && rawPair.size() <= 256) {
            Optional<Integer> major = integer(rawPair.get(0));
            Optional<Integer> minor = rawPair.size() > 1 ? integer(rawPair.get(1)) : Optional.of(defaultMinor);
            if (major.isPresent() && minor.isPresent() && major.get() >= 0 && minor.get() >= 0) {
                return Optional.of(new Format(major.get(), minor.get()));
            }
        }
        errors.add(name + " must be a non-negative integer or [major, minor]: "
                + String.valueOf(value).toLowerCase(Locale.ROOT));
        return Optional.empty();
    }

    /**
     * A format version ordered by major first, then minor.
     */
    public record Format(int major, int minor) implements Comparable<Format> {
        /**
         * Parses text such as "70" or "70.2". A missing minor becomes 0, so "70" means 70.0 rather
         * than 70.*. More than one dot throws IllegalArgumentException, and a non-numeric part
         * throws NumberFormatException from parseInt.
         */
        public static Format parse(String text) {
            String[] parts = text.trim().split("\\.");
            if (parts.length > 2) {
                throw new IllegalArgumentException("format must be <major> or <major>.<minor>: " + text);
            }
            return new Format(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        }

        /**
         * Ordering is lexicographic on (major, minor), so 64.9 sorts before 65.0 and no 70.x sorts
         * after 70.*.
         */
        @Override
        public int compareTo(Format other) {
            int major = Integer.compare(this.major, other.major);
            return major != 0 ? major : Integer.compare(minor, other.minor);
        }

        @Override
        public String toString() {
            // An open-ended maximum minor is shown as a wildcard.
            return minor == Integer.MAX_VALUE ? major + ".*" : major + "." + minor;
        }
    }
}
