/*
 * Holds one validated economy mutation and turns it into a fixed byte payload. The compact
 * constructor rejects any request whose identity, recipient, amount or tax leg breaks the rules
 * for its kind, and the shorter constructor supplies an empty tax leg. payload() writes the fields
 * in a fixed order, so equal requests produce equal bytes.
 */
package codes.castled.allium.economy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/** Canonical immutable economy mutation input. */
public record EconomyRequest(
        UUID id, String origin, String key, Kind kind, String actor,
        UUID source, UUID recipient, Money amount, EconomySettings settings,
        UUID taxAccount, Money taxAmount) {

    public enum Kind { OPEN, OPEN_SYSTEM, OPEN_IMPORTED, PAY, TRANSFER, DEPOSIT, WITHDRAW, ADMIN_SET, RESERVE, CAPTURE, RELEASE, SPEND }

    /** Request without a tax leg. */
    public EconomyRequest(UUID id, String origin, String key, Kind kind, String actor,
                          UUID source, UUID recipient, Money amount, EconomySettings settings) {
        // Zero tax with a null tax account passes the tax checks for every kind.
        this(id, origin, key, kind, actor, source, recipient, amount, settings, null, new Money(0));
    }

    public EconomyRequest {
        Objects.requireNonNull(id); Objects.requireNonNull(kind); Objects.requireNonNull(source);
        Objects.requireNonNull(amount); Objects.requireNonNull(settings); Objects.requireNonNull(taxAmount);
        // The length caps also keep each string well within the 65535-byte limit of the writeUTF
        // calls in payload.
        if (origin == null || origin.isBlank() || origin.length() > 128
                || key == null || key.isBlank() || key.length() > 256
                || actor == null || actor.isBlank() || actor.length() > 128) throw new IllegalArgumentException("bounded operation identity required");
        boolean transferLeg = kind == Kind.PAY || kind == Kind.TRANSFER;
        // Only PAY and TRANSFER carry a recipient, and it must differ from the source; every other
        // kind must leave it null.
        if (transferLeg && (recipient == null || recipient.equals(source))) throw new IllegalArgumentException("distinct transfer recipient required");
        if (!transferLeg && recipient != null) throw new IllegalArgumentException("unexpected recipient");
        // Opening and admin-set kinds may carry a zero amount; all others go through
        // amount.positive().
        if (kind != Kind.ADMIN_SET && kind != Kind.OPEN && kind != Kind.OPEN_SYSTEM
                && kind != Kind.OPEN_IMPORTED) amount.positive();
        if (kind == Kind.OPEN && !amount.equals(settings.starting()))
            throw new IllegalArgumentException("OPEN grant must match admitted settings");
        if (kind == Kind.OPEN_SYSTEM && amount.minor() != 0)
            throw new IllegalArgumentException("OPEN_SYSTEM grant must be zero");
        if (taxAmount.minor() < 0) throw new IllegalArgumentException("tax amount must not be negative");
        if (taxAmount.minor() > 0) {
            if (kind != Kind.PAY && kind != Kind.CAPTURE)
                throw new IllegalArgumentException("tax leg is only valid on PAY or CAPTURE");
            if (taxAccount == null || taxAccount.equals(source) || taxAccount.equals(recipient))
                throw new IllegalArgumentException("distinct tax account required");
            // For example, an amount of 100 allows a tax of 1 to 99, while a tax of 100 is
            // rejected.
            if (taxAmount.minor() >= amount.minor())
                throw new IllegalArgumentException("tax must be less than gross amount");
        } else if (taxAccount != null) throw new IllegalArgumentException("tax account requires positive tax amount");
    }

    /**
     * True for the four kinds used by workflow reservations.
     */
    public boolean reservation() {
        return kind == Kind.RESERVE || kind == Kind.CAPTURE
                || kind == Kind.RELEASE || kind == Kind.SPEND;
    }

    byte[] payload() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            boolean tax = taxAmount.minor() > 0;
            // Leading format marker: 2 when a tax account and amount follow at the end, 1
            // otherwise.
            out.writeInt(tax ? 2 : 1);
            out.writeUTF(origin); out.writeUTF(key); out.writeUTF(kind.name()); out.writeUTF(actor);
            out.writeUTF(source.toString()); out.writeUTF(recipient == null ? "" : recipient.toString()); out.writeLong(amount.minor());
            // Reservation kinds write a fixed marker in place of the settings fingerprint, so
            // their bytes do not depend on the current settings.
            out.writeUTF(reservation() ? "workflow-v1" : settings.fingerprint());
            if (tax) { out.writeUTF(taxAccount.toString()); out.writeLong(taxAmount.minor()); }
            out.flush(); return bytes.toByteArray();
        } catch (IOException exception) { throw new AssertionError(exception); }
    }
}
