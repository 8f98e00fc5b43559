/*
 * Keeps two maps: canonical family name to spec, and lowercase label to canonical family.
 * Disabled-command config entries are resolved through the label map. Startup config is parsed
 * once into both the startup and active disabled sets. Later reloads replace only the active set
 * and report differences from startup as needing a restart. Specs must be registered before
 * initializeStartup for their entries to resolve; entries for later specs are reported unknown,
 * but registerSpecAndApplyStartup re-checks the kept raw entries when such a spec arrives.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Tracks registered command families and the disabled-command policy that
 * handlers consult before executing. Raw labels are mapped to canonical
 * families for deterministic policy checks.
 */
public final class CommandFamilyPolicy {
    /**
     * Result of one config parse: resolved canonical families plus deduplicated entries that
     * matched no label.
     */
    private record ParsedConfig(Set<String> disabledCanonicalFamilies, List<String> unknownEntries) {}

    /**
     * Insertion-ordered, so registeredSpecs lists families in registration order.
     */
    private final Map<String, CommandSpec> specsByCanonical = new LinkedHashMap<>();
    /**
     * Keys are lowercased labels. A later spec owning the same label overwrites the earlier
     * mapping.
     */
    private final Map<String, String> labelToCanonical = new LinkedHashMap<>();
    /**
     * The raw startup entries are kept so specs registered after startup can still be matched
     * against them.
     */
    private List<String> startupRawDisabled = List.of();
    private Set<String> startupDisabledFamilies = Set.of();
    /**
     * Never changed in place. Each update assigns a new set, and the volatile field publishes it
     * to readers of isDisabled and admission.
     */
    private volatile Set<String> activeDisabledFamilies = Set.of();
    private boolean startupInitialized;

    public void registerSpec(CommandSpec spec) {
        Objects.requireNonNull(spec, "spec");
        specsByCanonical.put(spec.canonicalName(), spec);
        for (String label : spec.allOwnedLabels()) {
            labelToCanonical.put(label.toLowerCase(Locale.ROOT), spec.canonicalName());
        }
    }

    public void registerSpecs(Collection<CommandSpec> specs) {
        Objects.requireNonNull(specs, "specs");
        for (CommandSpec spec : specs) {
            registerSpec(spec);
        }
    }

    public void unregisterSpec(CommandSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // The two-argument remove only removes when this exact spec is still registered. Labels
        // are only removed while they still point at this family, so unregistering a replaced spec
        // keeps the newer one's mappings.
        if (specsByCanonical.remove(spec.canonicalName(), spec)) {
            for (String label : spec.allOwnedLabels()) {
                labelToCanonical.remove(label.toLowerCase(Locale.ROOT), spec.canonicalName());
            }
        }
    }

    public Optional<CommandSpec> findSpec(String label) {
        return resolveCanonicalFamily(label).map(specsByCanonical::get);
    }

    public Map<String, CommandSpec> registeredSpecs() {
        return Collections.unmodifiableMap(specsByCanonical);
    }

    public Optional<String> resolveCanonicalFamily(String label) {
        // Normalising first makes "/Home" and "home" resolve alike; null or blank input resolves
        // to nothing.
        String key = normalizeEntry(label);
        if (key.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(labelToCanonical.get(key));
    }

    public PolicyEvaluation initializeStartup(Collection<String> disabledConfig) {
        startupRawDisabled = disabledConfig == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(disabledConfig));
        ParsedConfig parsed = parseDisabledConfig(startupRawDisabled);
        startupDisabledFamilies = parsed.disabledCanonicalFamilies();
        activeDisabledFamilies = parsed.disabledCanonicalFamilies();
        startupInitialized = true;
        // At startup nothing counts as newly disabled or enabled, so requiresRestartForCommandMap
        // is false.
        return new PolicyEvaluation(activeDisabledFamilies, Set.of(), Set.of(), parsed.unknownEntries());
    }

    /**
     * Adds a spec to the policy and, when startup has been applied and a raw
     * disabled entry matches this spec, marks the canonical family disabled for
     * the current live session. Returns whether the family is disabled.
     */
    public boolean registerSpecAndApplyStartup(CommandSpec spec) {
        registerSpec(spec);
        // Without applied startup config, or with an empty one, this only reports the spec's
        // current state.
        if (!startupInitialized || startupRawDisabled.isEmpty()) {
            return isDisabled(spec.canonicalName());
        }
        String family = spec.canonicalName().toLowerCase(Locale.ROOT);
        for (String raw : startupRawDisabled) {
            if (raw != null && !raw.isBlank()) {
                // An entry counts only if it now resolves to this spec's family. For example
                // "/Warp" becomes "warp" once the warp spec owns that label.
                if (resolveCanonicalFamily(raw).map(family::equals).orElse(false)) {
                    // Both sets are rebuilt as new unmodifiable copies rather than mutated,
                    // keeping earlier returned views unchanged.
                    Set<String> startup = new LinkedHashSet<>(startupDisabledFamilies);
                    startup.add(family);
                    startupDisabledFamilies = Collections.unmodifiableSet(startup);
                    Set<String> active = new LinkedHashSet<>(activeDisabledFamilies);
                    active.add(family);
                    activeDisabledFamilies = Collections.unmodifiableSet(active);
                    return true;
                }
            }
        }
        return isDisabled(family);
    }

    public PolicyEvaluation applyReload(Collection<String> disabledConfig) {
        // A reload before any startup is treated as the startup itself.
        if (!startupInitialized) {
            return initializeStartup(disabledConfig);
        }
        ParsedConfig parsed = parseDisabledConfig(disabledConfig);
        Set<String> nowDisabled = parsed.disabledCanonicalFamilies();
        // Differences are measured against startup, not the previous reload. Startup {fly} with
        // reload {home} gives newly disabled {home} and newly enabled {fly}, and repeating that
        // reload gives the same result.
        Set<String> newlyDisabled = new LinkedHashSet<>(nowDisabled);
        newlyDisabled.removeAll(startupDisabledFamilies);
        Set<String> newlyEnabled = new LinkedHashSet<>(startupDisabledFamilies);
        newlyEnabled.removeAll(nowDisabled);

        // The new active set takes effect at once for isDisabled and admission, even when
        // command-map changes need a restart.
        activeDisabledFamilies = nowDisabled;
        return new PolicyEvaluation(
                activeDisabledFamilies,
                Collections.unmodifiableSet(newlyDisabled),
                Collections.unmodifiableSet(newlyEnabled),
                parsed.unknownEntries());
    }

    public boolean isDisabled(String labelOrFamily) {
        // Labels that resolve to no family are never disabled.
        return resolveCanonicalFamily(labelOrFamily).map(activeDisabledFamilies::contains).orElse(false);
    }

    public enum Admission { ALLOWED, DISABLED, NO_PERMISSION }

    /**
     * Shared admission order: a disabled family is rejected before its base
     * permission node is consulted.
     */
    public Admission admission(CommandSpec spec, String label, Predicate<String> permissionCheck) {
        // Both are checked because the typed label may resolve to a different family than the
        // spec's canonical name.
        if (isDisabled(spec.canonicalName()) || isDisabled(label)) {
            return Admission.DISABLED;
        }
        String base = spec.basePermission();
        // A null or empty base permission admits everyone.
        return base == null || base.isEmpty() || permissionCheck.test(base)
                ? Admission.ALLOWED : Admission.NO_PERMISSION;
    }

    public boolean isDisabledAtStartup(String labelOrFamily) {
        if (labelOrFamily == null) {
            return false;
        }
        // Unlike isDisabled, this compares the trimmed, lowercased key directly with family names,
        // so an alias or a leading slash does not match.
        String key = labelOrFamily.trim().toLowerCase(Locale.ROOT);
        return startupDisabledFamilies.contains(key);
    }

    public Set<String> activeDisabledFamilies() {
        return activeDisabledFamilies;
    }

    public Set<String> startupDisabledFamilies() {
        return startupDisabledFamilies;
    }

    public static String normalizeEntry(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        // Repeated slashes with spaces between are all stripped, for example " / /Spawn " becomes
        // "spawn".
        while (value.startsWith("/")) {
            value = value.substring(1).trim();
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private ParsedConfig parseDisabledConfig(Collection<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return new ParsedConfig(Set.of(), List.of());
        }
        Set<String> disabled = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        Set<String> seenUnknown = new LinkedHashSet<>();
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            Optional<String> resolved = resolveCanonicalFamily(entry);
            if (resolved.isPresent()) {
                disabled.add(resolved.get());
                continue;
            }
            String unknownKey = normalizeEntry(entry);
            // Unknown entries are deduplicated by normalised key but keep the first trimmed
            // spelling, so "/Foo" and "foo" report once as "/Foo".
            if (!unknownKey.isEmpty() && seenUnknown.add(unknownKey)) {
                unknown.add(entry.trim());
            }
        }
        return new ParsedConfig(Collections.unmodifiableSet(disabled), Collections.unmodifiableList(unknown));
    }

    public record PolicyEvaluation(
            Set<String> activeDisabledFamilies,
            Set<String> newlyDisabledRequiringRestartToYield,
            Set<String> newlyEnabledRequiringRestartToClaim,
            List<String> unknownEntries) {
        /**
         * True when either diff against startup is non-empty.
         */
        public boolean requiresRestartForCommandMap() {
            return !newlyDisabledRequiringRestartToYield.isEmpty() || !newlyEnabledRequiringRestartToClaim.isEmpty();
        }
    }
}
