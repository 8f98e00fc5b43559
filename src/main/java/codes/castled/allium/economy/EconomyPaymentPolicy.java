/*
 * Decides whether a payment from actor to recipient is allowed, using two queries on the given
 * connection. The recipient's stored accept_payments flag overrides the settings default, and when
 * settings exclude ignores, a row showing that the recipient ignores the actor also refuses the
 * payment.
 */
package codes.castled.allium.economy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/** Payment policy checked against the recipient's stored preference and ignore list. */
public final class EconomyPaymentPolicy {
    private EconomyPaymentPolicy() {}

    public static boolean permits(Connection connection, UUID actor, UUID recipient, EconomySettings settings) throws SQLException {
        boolean accepts = settings.defaultAcceptance();
        try (PreparedStatement preference = connection.prepareStatement("SELECT accept_payments FROM allium_preferences WHERE uuid=?")) {
            preference.setString(1, recipient.toString());
            try (ResultSet rows = preference.executeQuery()) {
                if (rows.next()) {
                    boolean explicit = rows.getBoolean(1);
                    // A missing preference row or a NULL flag keeps the default from settings.
                    if (!rows.wasNull()) accepts = explicit;
                }
            }
        }
        if (!accepts) return false;
        // With ignore exclusion off, an accepting recipient is enough and the ignore table is
        // never read.
        if (!settings.excludesIgnore()) return true;
        try (PreparedStatement ignore = connection.prepareStatement("SELECT 1 FROM allium_ignores WHERE owner=? AND ignored=?")) {
            ignore.setString(1, recipient.toString()); ignore.setString(2, actor.toString());
            try (ResultSet rows = ignore.executeQuery()) { return !rows.next(); }
        }
    }
}
