/*
 * Records the result of checking one plugin's declared Allium API range, its bundled API classes
 * and its install location against the running API version. The static evaluate methods apply the
 * checks in a fixed order and return at the first failure. So a plugin that bundles the API is
 * reported as SHADED_API even when it also declares no range or an invalid one. A misplaced jar is
 * reported only after its range has matched. NOT_AN_ADDON and ACCEPTED are the two statuses that
 * refused() lets through.
 */
package codes.castled.allium.addon;

import codes.castled.allium.api.ApiRange;
import codes.castled.allium.api.ApiVersion;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable outcome of the compatibility evaluation for one plugin.
 *
 * <p>A refused verdict ({@link #refused()}) means the addon does not match the
 * running Allium and must not be used.</p>
 */
public record AddonVerdict(String plugin, Status status, @Nullable String declared, String message) {

    /**
     * NOT_AN_ADDON is deliberately not refused, so plain plugins with no allium-api entry pass
     * through untouched; callers that need an addon must test for it separately.
     */
    public boolean refused() {
        return status == Status.VERSION_MISMATCH
                || status == Status.INVALID_DECLARATION
                || status == Status.SHADED_API
                || status == Status.WRONG_DIRECTORY;
    }

    /**
     * Evaluate a plugin against the running API version.
     *
     * @param pluginName       the plugin considered
     * @param declared         its plugin.yml {@code allium-api} value, or null when omitted
     * @param version          the API version this Allium implements
     * @param shadedApiClasses the Allium API class names the plugin bundles itself;
     *                         empty when it compiles against the API instead
     */
    public static AddonVerdict evaluate(String pluginName, @Nullable String declared, ApiVersion version,
                                        List<String> shadedApiClasses) {
        // Placement is treated as correct here, so this overload can never yield WRONG_DIRECTORY.
        return evaluate(pluginName, declared, version, shadedApiClasses, false);
    }

    /**
     * Full evaluation including placement: {@code allium-addon-dir: true} in a
     * plugin.yml marks a jar that must be installed under
     * {@code plugins/Allium/addons/}. Such a jar found anywhere else is refused.
     *
     * @param misplaced true when the jar is not installed in the addons directory
     */
    public static AddonVerdict evaluate(String pluginName, @Nullable String declared, ApiVersion version,
                                        List<String> shadedApiClasses, boolean misplaced) {
        // Checked before anything else, so a bundled API outranks every declaration problem.
        if (!shadedApiClasses.isEmpty()) {
            return new AddonVerdict(pluginName, Status.SHADED_API, declared,
                    pluginName + " bundles its own copy of the Allium API (" + String.join(", ", shadedApiClasses)
                    + "). Allium refuses it: rebuild it with the Allium API as compileOnly, never shaded.");
        }
        // A blank value such as "  " counts as no declaration, and the verdict stores null rather
        // than the blank string.
        if (declared == null || declared.isBlank()) {
            return new AddonVerdict(pluginName, Status.NOT_AN_ADDON, null,
                    pluginName + " declares no allium-api range.");
        }
        // The parse error text is embedded in the message so the plugin author sees why the range
        // was rejected.
        final ApiRange range;
        try {
            range = ApiRange.parse(declared);
        } catch (IllegalArgumentException e) {
            return new AddonVerdict(pluginName, Status.INVALID_DECLARATION, declared,
                    pluginName + " declares allium-api: \"" + declared + "\", which is not a valid range ("
                    + e.getMessage() + "). Use for example \"^1.0\" or \">=1.0 <2.0\".");
        }
        // Example: a declaration of "^1.0" with a running version of 2.0.0 lands here, and the
        // message suggests a build made for API 2.0.
        if (!range.contains(version)) {
            return new AddonVerdict(pluginName, Status.VERSION_MISMATCH, declared,
                    pluginName + " needs Allium API " + declared + " (" + range.describe() + "), but this Allium"
                    + " provides API " + version + ". Install an Allium whose API version is in that range,"
                    + " or a build of " + pluginName + " made for API " + version.major() + "." + version.minor() + ".");
        }
        // Placement is only judged once the range matches, so a misplaced jar with a wrong range
        // reports VERSION_MISMATCH instead.
        if (misplaced) {
            return new AddonVerdict(pluginName, Status.WRONG_DIRECTORY, declared,
                    pluginName + " must be placed in plugins/Allium/addons/ instead of plugins/."
                    + " Move the jar into plugins/Allium/addons/ and restart the server.");
        }
        return new AddonVerdict(pluginName, Status.ACCEPTED, declared,
                pluginName + " uses Allium API " + declared + " (provided " + version + ").");
    }

    /**
     * Redeclares the component accessor so the nullability annotation also appears on its return
     * type.
     */
    @Nullable
    public String declared() { return declared; }

    /**
     * Only ACCEPTED and NOT_AN_ADDON are allowed through; refused() covers the other four.
     */
    public enum Status {
        /** Declared allium-api and its range contains the running version. */
        ACCEPTED,
        /** No allium-api declaration: not an Allium addon. */
        NOT_AN_ADDON,
        /** Declared an API range that excludes the running version. */
        VERSION_MISMATCH,
        /** Declared something that is not a valid range string. */
        INVALID_DECLARATION,
        /** Bundles its own Allium API classes instead of compiling against ours. */
        SHADED_API,
        /** Valid compatibility, but installed outside plugins/Allium/addons/. */
        WRONG_DIRECTORY
    }
}
