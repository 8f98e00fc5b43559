/*
 * An immutable item identity: the appearance key that decides what the stack looks like, an
 * optional behavior id that decides what it does, the amount, the state strings stamped on it and
 * the schema version of that stamp. Behavior ids are normalized on the way in, so two references
 * naming the same behavior in different case are equal. State is copied into an unmodifiable map
 * that keeps the caller's order. The with* methods return modified copies.
 */
package codes.castled.allium.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** A provider-qualified item reference with behavior, amount and state. */
public final class ItemRef {
    /** The metadata schema version new references are stamped with. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final ProviderKey appearance;
    private final @Nullable String behaviorId;
    private final int amount;
    private final Map<String, String> stateData;

    /** A reference at the current schema version. */
    public ItemRef(ProviderKey appearance, @Nullable String behaviorId, int amount,
                   @Nullable Map<String, String> stateData) {
        this(CURRENT_SCHEMA_VERSION, appearance, behaviorId, amount, stateData);
    }

    /**
     * A null or blank behavior means none, and a null state map means no state. The schema
     * version must be at least 1 and the amount may not be negative.
     */
    public ItemRef(int schemaVersion, ProviderKey appearance, @Nullable String behaviorId, int amount,
                   @Nullable Map<String, String> stateData) {
        if (schemaVersion < 1) throw new IllegalArgumentException("schemaVersion must be at least 1: " + schemaVersion);
        if (amount < 0) throw new IllegalArgumentException("amount must not be negative: " + amount);
        this.schemaVersion = schemaVersion;
        this.appearance = Objects.requireNonNull(appearance, "appearance");
        this.behaviorId = normalizeBehaviorId(behaviorId);
        this.amount = amount;
        if (stateData == null || stateData.isEmpty()) {
            this.stateData = Map.of();
        } else {
            Map<String, String> copy = new LinkedHashMap<>();
            stateData.forEach((key, value) -> copy.put(
                    Objects.requireNonNull(key, "state key"),
                    Objects.requireNonNull(value, () -> "state value for " + key)));
            this.stateData = Collections.unmodifiableMap(copy);
        }
    }

    /**
     * Trims and lower-cases a behavior id with Locale.ROOT; null or blank input gives null, so
     * callers can use a null result as "no behavior".
     */
    public static @Nullable String normalizeBehaviorId(@Nullable String behaviorId) {
        if (behaviorId == null || behaviorId.isBlank()) return null;
        return behaviorId.trim().toLowerCase(Locale.ROOT);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public ProviderKey appearance() {
        return appearance;
    }

    public Optional<String> behaviorId() {
        return Optional.ofNullable(behaviorId);
    }

    public int amount() {
        return amount;
    }

    /** Unmodifiable, in the order the state was supplied. */
    public Map<String, String> stateData() {
        return stateData;
    }

    public ItemRef withAmount(int amount) {
        return amount == this.amount ? this
                : new ItemRef(schemaVersion, appearance, behaviorId, amount, stateData);
    }

    /** A null or blank id removes the behavior. */
    public ItemRef withBehaviorId(@Nullable String behaviorId) {
        return Objects.equals(normalizeBehaviorId(behaviorId), this.behaviorId) ? this
                : new ItemRef(schemaVersion, appearance, behaviorId, amount, stateData);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ItemRef that)) return false;
        // Map equality ignores order, so the same state supplied in another order still matches.
        return schemaVersion == that.schemaVersion
                && amount == that.amount
                && appearance.equals(that.appearance)
                && Objects.equals(behaviorId, that.behaviorId)
                && stateData.equals(that.stateData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaVersion, appearance, behaviorId, amount, stateData);
    }

    @Override
    public String toString() {
        return "ItemRef{" + appearance
                + (behaviorId == null ? "" : ", behavior=" + behaviorId)
                + ", amount=" + amount
                + (stateData.isEmpty() ? "" : ", state=" + stateData)
                + ", schema=" + schemaVersion + "}";
    }
}
