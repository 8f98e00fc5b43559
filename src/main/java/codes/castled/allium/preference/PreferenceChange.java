/*
 * Immutable set of per-key edits that the preference code builds and hands on to be applied
 * together. Each key maps to a present value to store or an empty Optional to delete. The factory
 * methods start a change and the and-methods copy it with one more key, where a later entry for
 * the same key replaces the earlier one.
 */
package codes.castled.allium.preference;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * One atomic desired preference state, covering only the keys it names.
 */
public final class PreferenceChange {

	/** Present values are to be set; empty values are deletions. */
	private final Map<PreferenceKey, Optional<Object>> entries;

	/**
	 * Wrapped read-only, so entries() can return the map itself without callers altering it.
	 */
	private PreferenceChange(Map<PreferenceKey, Optional<Object>> entries) {
		this.entries = Collections.unmodifiableMap(entries);
	}

	public static PreferenceChange set(PreferenceKey key, Object value) {
		// The value is checked by the key before it is stored, so a wrong type or an out-of-range
		// volume throws here.
		return new PreferenceChange(new EnumMap<>(Map.of(key, Optional.ofNullable(key.validate(value)))));
	}

	public static PreferenceChange unset(PreferenceKey key) {
		return new PreferenceChange(new EnumMap<>(Map.of(key, Optional.empty())));
	}

	/** Returns a new grouped change; this value is immutable. */
	public PreferenceChange andSet(PreferenceKey key, Object value) {
		EnumMap<PreferenceKey, Optional<Object>> updated = new EnumMap<>(PreferenceKey.class);
		updated.putAll(entries);
		// A null value passes validate as null and becomes an empty Optional, so andSet with null
		// acts like andUnset.
		updated.put(key, Optional.ofNullable(key.validate(value)));
		return new PreferenceChange(updated);
	}

	/** Returns a new grouped deletion; this value is immutable. */
	public PreferenceChange andUnset(PreferenceKey key) {
		EnumMap<PreferenceKey, Optional<Object>> updated = new EnumMap<>(PreferenceKey.class);
		updated.putAll(entries);
		updated.put(key, Optional.empty());
		return new PreferenceChange(updated);
	}

	public Map<PreferenceKey, Optional<Object>> entries() {
		return entries;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Keys come out in enum declaration order because the map is an EnumMap. For example,
	 * "{message-sound-volume=0.0, message-sound-restore=unset}".
	 */
	public String describe() {
		StringBuilder line = new StringBuilder("{");
		for (Map.Entry<PreferenceKey, Optional<Object>> entry : entries.entrySet()) {
			if (line.length() > 1) {
				line.append(", ");
			}
			line.append(entry.getKey().configName()).append('=')
				.append(entry.getValue().map(String::valueOf).orElse("unset"));
		}
		return line.append('}').toString();
	}

	@Override
	public String toString() {
		return describe();
	}
}
