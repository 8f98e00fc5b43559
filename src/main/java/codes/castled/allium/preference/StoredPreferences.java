/*
 * Holds one user's full preference row as nullable overrides plus a version number. with folds a
 * PreferenceChange onto a copy and keeps the version, and effective resolves the overrides against
 * config defaults. A null field means no override is stored for that key.
 */
package codes.castled.allium.preference;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One user's complete stored preference state: every settable key holds an explicit value or {@code null}
 * ("inherit the default"), plus the row version.
 */
public record StoredPreferences(
        UUID uuid,
        @Nullable Boolean acceptMessages,
        @Nullable Boolean acceptPayments,
        @Nullable Boolean acceptTeleportRequests,
        @Nullable Double messageSoundVolume,
        @Nullable Double messageSoundRestore,
        @Nullable Boolean socialSpy,
        @Nullable Boolean payConfirm,
        @Nullable Boolean tpAuto,
        @Nullable Boolean pvpEnabled,
        long version
) {
    /**
     * Only uuid is validated. Every preference field and the version accept any value, null
     * included.
     */
    public StoredPreferences {
        Objects.requireNonNull(uuid, "uuid");
    }

    /** Convenience form without the pvp column. */
    public StoredPreferences(UUID uuid, @Nullable Boolean acceptMessages, @Nullable Boolean acceptPayments,
                             @Nullable Boolean acceptTeleportRequests, @Nullable Double messageSoundVolume,
                             @Nullable Double messageSoundRestore, @Nullable Boolean socialSpy,
                             @Nullable Boolean payConfirm, @Nullable Boolean tpAuto, long version) {
        // Fills pvpEnabled with null, which means it inherits the default. The argument order must
        // match the canonical constructor exactly.
        this(uuid, acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume, messageSoundRestore,
                socialSpy, payConfirm, tpAuto, null, version);
    }

    /** Convenience form without the payconfirm/tpauto/pvp columns. */
    public StoredPreferences(UUID uuid, @Nullable Boolean acceptMessages, @Nullable Boolean acceptPayments,
                             @Nullable Boolean acceptTeleportRequests, @Nullable Double messageSoundVolume,
                             @Nullable Double messageSoundRestore, @Nullable Boolean socialSpy, long version) {
        this(uuid, acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume, messageSoundRestore,
                socialSpy, null, null, null, version);
    }

    /** Convenience form without the social-spy/payconfirm/tpauto/pvp columns. */
    public StoredPreferences(UUID uuid, Boolean acceptMessages, Boolean acceptPayments,
                             Boolean acceptTeleportRequests, Double messageSoundVolume, Double messageSoundRestore,
                             long version) {
        this(uuid, acceptMessages, acceptPayments, acceptTeleportRequests, messageSoundVolume, messageSoundRestore,
                null, null, null, null, version);
    }

    /** A fresh, all-inherit row at version 0. */
    public static StoredPreferences empty(UUID uuid) {
        // Every key inherits its default, and the version starts at 0.
        return new StoredPreferences(uuid, null, null, null, null, null, null, null, null, null, 0L);
    }

    /** @return the stored override for a key, or {@code null} when the key inherits the default */
    public @Nullable Object get(PreferenceKey key) {
        // A switch expression over the enum must cover every constant, so adding a PreferenceKey
        // stops this method compiling until a case is added.
        return switch (key) {
            case ACCEPT_MESSAGES -> acceptMessages;
            case ACCEPT_PAYMENTS -> acceptPayments;
            case ACCEPT_TELEPORT_REQUESTS -> acceptTeleportRequests;
            case MESSAGE_SOUND_VOLUME -> messageSoundVolume;
            case MESSAGE_SOUND_RESTORE -> messageSoundRestore;
            case SOCIAL_SPY -> socialSpy;
            case PAY_CONFIRM -> payConfirm;
            case TP_AUTO -> tpAuto;
            case PVP_ENABLED -> pvpEnabled;
        };
    }

    /**
     * Applies a change's entries on top of this state, leaving every other key untouched; an entry carrying
     * {@code Optional.empty()} inherits the default. The version is not advanced here.
     */
    public StoredPreferences with(PreferenceChange change) {
        // Each local starts from the current value, so keys absent from the change carry over
        // unchanged.
        Boolean newSocialSpy = socialSpy;
        Boolean newAcceptMessages = acceptMessages;
        Boolean newAcceptPayments = acceptPayments;
        Boolean newAcceptTeleportRequests = acceptTeleportRequests;
        Boolean newPayConfirm = payConfirm;
        Boolean newTpAuto = tpAuto;
        Boolean newPvpEnabled = pvpEnabled;
        Double newMessageSoundVolume = messageSoundVolume;
        Double newMessageSoundRestore = messageSoundRestore;
        for (var entry : change.entries().entrySet()) {
            // An empty Optional becomes null, which clears the override so the key inherits its
            // default again.
            @Nullable Object value = entry.getValue().orElse(null);
            // This is a switch statement, so a PreferenceKey with no case here compiles and is
            // silently ignored.
            switch (entry.getKey()) {
                // The casts throw ClassCastException if an entry's value type does not match its
                // key, for example a Double under ACCEPT_MESSAGES.
                case ACCEPT_MESSAGES -> newAcceptMessages = (Boolean) value;
                case ACCEPT_PAYMENTS -> newAcceptPayments = (Boolean) value;
                case ACCEPT_TELEPORT_REQUESTS -> newAcceptTeleportRequests = (Boolean) value;
                case MESSAGE_SOUND_VOLUME -> newMessageSoundVolume = (Double) value;
                case MESSAGE_SOUND_RESTORE -> newMessageSoundRestore = (Double) value;
                case SOCIAL_SPY -> newSocialSpy = (Boolean) value;
                case PAY_CONFIRM -> newPayConfirm = (Boolean) value;
                case TP_AUTO -> newTpAuto = (Boolean) value;
                case PVP_ENABLED -> newPvpEnabled = (Boolean) value;
            }
        }
        // The version is copied unchanged. Advancing it is left to the caller.
        return new StoredPreferences(uuid, newAcceptMessages, newAcceptPayments, newAcceptTeleportRequests,
                newMessageSoundVolume, newMessageSoundRestore, newSocialSpy, newPayConfirm, newTpAuto, newPvpEnabled, version);
    }

    /** Resolves every key against the config defaults into a concrete value set. */
    public EffectivePreferences effective(PreferenceDefaults defaults) {
        // If no volume override is stored, the configured default is used. For example, a null
        // override with a default of 0.5 gives 0.5.
        double volume = messageSoundVolume != null ? messageSoundVolume : defaults.messageSoundVolume();
        // The fifth argument records whether volume was explicitly set. socialSpy, payConfirm and
        // tpAuto never consult defaults: null resolves to false. The other keys fall back to
        // defaults when null.
        return new EffectivePreferences(
                acceptMessages != null ? acceptMessages : defaults.acceptMessages(),
                acceptPayments != null ? acceptPayments : defaults.acceptPayments(),
                acceptTeleportRequests != null ? acceptTeleportRequests : defaults.acceptTeleportRequests(),
                volume,
                messageSoundVolume != null,
                Boolean.TRUE.equals(socialSpy),
                Boolean.TRUE.equals(payConfirm),
                Boolean.TRUE.equals(tpAuto),
                pvpEnabled != null ? pvpEnabled : defaults.pvpEnabled());
    }
}
