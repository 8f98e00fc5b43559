/*
 * Life cycle of a mail row as the state column of allium_mail stores it. A gift is PENDING while
 * its sender's payment and items are still being settled, READY once it can be read or claimed,
 * and CLAIMING while one claim holds its token.
 */
package codes.castled.allium.mail;

public enum MailState {
    PENDING,
    READY,
    CLAIMING
}
