/*
 * The two kinds of mail row: plain text, and a gift that carries encoded items. The constant name
 * is what the kind column of allium_mail stores.
 */
package codes.castled.allium.mail;

public enum MailKind {
    TEXT,
    GIFT
}
