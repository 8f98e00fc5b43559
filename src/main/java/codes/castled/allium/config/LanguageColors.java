/*
 * Rewrites stock language messages that a server's language file still holds in their old form,
 * and leaves any text an admin has edited alone. A fixed list of rows pairs each message key with
 * the exact old text and its new text, and a row may be bound to one locale. upgrade walks the
 * rows in order against a loaded YamlConfiguration and reads each key through LanguageEntry. It
 * writes the new text back in the shape the key already had: a plain value, a list of lines, or a
 * section with a text child. It returns how many rows were written and changes the configuration
 * in place.
 */
package codes.castled.allium.config;

import codes.castled.allium.message.LanguageEntry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds only static members behind a private constructor, so it is never instantiated; being
 * package-private, only code in the config package can call upgrade.
 */
final class LanguageColors {
    private LanguageColors() {
    }

    /**
     * One row of the list: key is the YAML path, before is the exact stock text that must still be
     * present, after is the new text, and locale is the file name without .yml that the row is
     * limited to; a null locale lets the row apply to every file.
     */
    private record Replacement(String key, String before, String after, String locale) {
        /**
         * Builds a row with no locale, so it is tried against every language file; most rows use
         * this form.
         */
        Replacement(String key, String before, String after) {
            this(key, before, after, null);
        }
    }

    // Stock values that are replaced only while a language file still holds them unchanged.
    private static final List<Replacement> STOCK = List.of(
            color("moderation.discipline.ban-denied", "You are banned: {message}"),
            color("moderation.discipline.login-unavailable", "Moderation data is unavailable. Please try again shortly."),
            color("moderation.discipline.kick-notice", "You were kicked: {message}"),
            color("info.afk.kick", "You were kicked for being AFK."),
            new Replacement("item.give.delivered",
                    "{prefix} &aGave &f{amount}x {item} &ato &f{player}&a.",
                    "{prefix} &aGave &f{amount} {item} &ato &f{player}&a."),
            new Replacement("item.give.degraded",
                    "{prefix} &eGave &f{amount}x {item} &eto &f{player}&e, but a head was given without its skin.",
                    "{prefix} &eGave &f{amount} {item} &eto &f{player}&e, but a head was given without its skin."),
            new Replacement("item.give.received",
                    "{prefix} &aYou received &f{amount}x {item}&a.",
                    "{prefix} &aYou received &f{amount} {item}&a."),
            new Replacement("item.give.delivered",
                    "{prefix} &aEntregado &f{amount}x {item} &aa &f{player}&a.",
                    "{prefix} &aEntregado &f{amount} {item} &aa &f{player}&a."),
            new Replacement("item.give.degraded",
                    "{prefix} &eEntregado &f{amount}x {item} &ea &f{player}&e, pero la cabeza se entrego sin su skin.",
                    "{prefix} &eEntregado &f{amount} {item} &ea &f{player}&e, pero la cabeza se entrego sin su skin."),
            new Replacement("item.give.received",
                    "{prefix} &aRecibiste &f{amount}x {item}&a.",
                    "{prefix} &aRecibiste &f{amount} {item}&a."),
            new Replacement("messaging.ignore.added",
                    "{prefix} &aYou are now ignoring &f{player}&a's private messages.",
                    "{prefix} &aYou are now ignoring &f{player}&a."),
            new Replacement("messaging.ignore.added",
                    "{prefix} &aAhora ignoras los mensajes privados de &f{player}&a.",
                    "{prefix} &aAhora ignoras a &f{player}&a."),
            new Replacement("teleport.warmup",
                    "{prefix} &eTeleporting in {time}s. Stay still and avoid damage.",
                    "[actionbar] &eTeleporting in &f{warmup}s&e. Stay still and avoid damage."),
            new Replacement("teleport.warmup",
                    "{prefix} &eTeletransportando en {time}s. Quedate quieto y evita dano.",
                    "[actionbar] &eTeletransportando en &f{warmup}s&e. Quedate quieto y evita dano."),
            new Replacement("economy.payment-sent",
                    "{prefix} &aPaid &f{amount} &ato &f{player}&a. &7Operation {operation}",
                    "{prefix} &aPaid &f{amount} &ato &f{player}&a."),
            new Replacement("economy.payment-sent-taxed",
                    "{prefix} &aPaid &f{net} &ato &f{player} &7({tax} tax to {account})&a. &7Operation {operation}",
                    "{prefix} &aPaid &f{net} &ato &f{player} &7({tax} tax)&a."),
            new Replacement("economy.payment-sent-taxed",
                    "{prefix} &aPagaste &f{net} &aa &f{player} &7({tax} impuesto a {account})&a. &7Operacion {operation}",
                    "{prefix} &aPagaste &f{net} &aa &f{player} &7({tax} impuesto)&a."),
            new Replacement("economy.cheque-created-taxed",
                    "{prefix} &aCreated a cheque for &e{amount} &7({tax} tax to {account})&a.",
                    "{prefix} &aCreated a cheque for &e{amount} &7({tax} tax)&a."),
            new Replacement("economy.cheque-created-taxed",
                    "{prefix} &aCheque creado por &e{amount} &7({tax} impuesto a {account})&a.",
                    "{prefix} &aCheque creado por &e{amount} &7({tax} impuesto)&a."),
            new Replacement("economy.operation-refused",
                    "{prefix} &cEconomy refused: &f{reason}",
                    "{prefix} &cThat economy transaction could not be completed (&f{reason}&c)."),
            new Replacement("player.tfly-on",
                    "{prefix} &aTimed flight on: &f{time} &aleft. It only runs while you fly.",
                    "{prefix} &aTimed flight on: &f{time} &aleft."),
            new Replacement("player.tfly-on",
                    "{prefix} &aVuelo temporal activado: quedan &f{time}&a. Solo corre mientras vuelas.",
                    "{prefix} &aVuelo temporal activado: quedan &f{time}&a."),
            new Replacement("utility.repair-held",
                    "{prefix} &aRepaired the held item.",
                    "{prefix} &aRepaired &f{items}&a."),
            new Replacement("utility.repair-all",
                    "{prefix} &aRepaired &f{count} &adamaged item(s).",
                    "{prefix} &aRepaired &f{items}&a."),
            new Replacement("utility.repair-all",
                    "{prefix} &aReparado(s) &f{count} &aobjeto(s) danado(s).",
                    "{prefix} &aReparaste &f{items}&a."),
            new Replacement("customtext.failed",
                    "{prefix} &cThe custom text could not be read. Check the console.",
                    "{prefix} &f{file} &ccould not be read. Check the console."),
            new Replacement("customtext.failed",
                    "{prefix} &cNo se pudo leer el texto personalizado. Revisa la consola.",
                    "{prefix} &f{file} &cno se pudo leer. Revisa la consola."),
            /* the &8|-separated /info lines become newline-separated blocks */
            new Replacement("info.whois.dates",
                    "&7First joined: &f{first_join} &8| &7{seen_label}: &f{seen_value}",
                    "&7First joined: &f{first_join}\n&7{seen_label}: &f{seen_value}"),
            new Replacement("info.whois.state",
                    "&7Gamemode: &f{gamemode} &8| &7Fly: {fly} &8| &7Flying: {flying} &8| &7God: {god} &8| &7Vanished: {vanished} &8| &7AFK: {afk}",
                    "&7Gamemode: &f{gamemode}\n&7Fly: {fly}\n&7Flying: {flying}\n&7God: {god}\n&7Vanished: {vanished}\n&7AFK: {afk}"),
            new Replacement("info.whois.vitals",
                    "&7Health: &f{health}&7/&f{max_health} &8| &7Food: &f{food} &8| &7Level: &f{level} &8| &7Ping: &f{ping}ms &8| &7Walk speed: &f{speed}",
                    "&7Health: &f{health}&7/&f{max_health}\n&7Food: &f{food}\n&7Level: &f{level}\n&7Ping: &f{ping}ms\n&7Walk speed: &f{speed}"),
            new Replacement("info.whois.flags",
                    "&7Op: {op} &8| &7Muted: {muted} &8| &7Banned: {banned} &8| &7Whitelisted: {whitelisted} &8| &7Frozen: {frozen} &8| &7Jailed: {jailed}",
                    "&7Op: {op}\n&7Muted: {muted}\n&7Banned: {banned}\n&7Whitelisted: {whitelisted}\n&7Frozen: {frozen}\n&7Jailed: {jailed}"),
            new Replacement("info.whois.dates",
                    "&7Primer ingreso: &f{first_join} &8| &7{seen_label}: &f{seen_value}",
                    "&7Primer ingreso: &f{first_join}\n&7{seen_label}: &f{seen_value}"),
            new Replacement("info.whois.state",
                    "&7Modo: &f{gamemode} &8| &7Vuelo: {fly} &8| &7Volando: {flying} &8| &7Dios: {god} &8| &7Invisible: {vanished} &8| &7AFK: {afk}",
                    "&7Modo: &f{gamemode}\n&7Vuelo: {fly}\n&7Volando: {flying}\n&7Dios: {god}\n&7Invisible: {vanished}\n&7AFK: {afk}"),
            new Replacement("info.whois.vitals",
                    "&7Vida: &f{health}&7/&f{max_health} &8| &7Comida: &f{food} &8| &7Nivel: &f{level} &8| &7Ping: &f{ping}ms &8| &7Velocidad: &f{speed}",
                    "&7Vida: &f{health}&7/&f{max_health}\n&7Comida: &f{food}\n&7Nivel: &f{level}\n&7Ping: &f{ping}ms\n&7Velocidad: &f{speed}"),
            new Replacement("info.whois.flags",
                    "&7Op: {op} &8| &7Silenciado: {muted} &8| &7Baneado: {banned} &8| &7En lista blanca: {whitelisted} &8| &7Congelado: {frozen} &8| &7Encarcelado: {jailed}",
                    "&7Op: {op}\n&7Silenciado: {muted}\n&7Baneado: {banned}\n&7En lista blanca: {whitelisted}\n&7Congelado: {frozen}\n&7Encarcelado: {jailed}"),
            /* es_ES files holding the English text get the Spanish translation; every other
               file gets the English refresh that follows each one */
            spanish("moderation.discipline.success",
                    "{prefix} &a{action}: {player}.",
                    "{prefix} &aSe aplico &f{action} &aa &f{player}&a."),
            new Replacement("moderation.discipline.success",
                    "{prefix} &a{action}: {player}.",
                    "{prefix} &aApplied &f{action} &ato &f{player}&a."),
            spanish("economy.outcome-unknown",
                    "{prefix} &eOUTCOME_UNKNOWN:&f{operation}",
                    "{prefix} &eLa transaccion puede no haberse completado. Revisa tu saldo antes de intentarlo de nuevo. &7(ref &f{operation}&7)"),
            new Replacement("economy.outcome-unknown",
                    "{prefix} &eOUTCOME_UNKNOWN:&f{operation}",
                    "{prefix} &eThe transaction may not have gone through. Check your balance before trying again. &7(ref &f{operation}&7)"),
            spanish("economy.operation-committed",
                    "{prefix} &aEconomy operation committed: &f{operation}",
                    "{prefix} &aTransaccion completada. &7(ref &f{operation}&7)"),
            new Replacement("economy.operation-committed",
                    "{prefix} &aEconomy operation committed: &f{operation}",
                    "{prefix} &aTransaction complete. &7(ref &f{operation}&7)"),
            spanish("economy.reservation-entry",
                    "{prefix} &f{kind} {id} &7payer=&f{payer} &7amount=&a{amount} &7state=&e{state}",
                    "&7- &f{kind} &7reserva de &a{amount} &7de &f{payer} &7(&e{state}&7) &8{id}"),
            new Replacement("economy.reservation-entry",
                    "{prefix} &f{kind} {id} &7payer=&f{payer} &7amount=&a{amount} &7state=&e{state}",
                    "&7- &f{kind} &7hold of &a{amount} &7from &f{payer} &7(&e{state}&7) &8{id}"),
            spanish("utility.itemdb-behavior",
                    "{prefix} &fAllium ID: &d{id} &7(behavior=&f{behavior}&7)",
                    "{prefix} &fID de Allium: &d{id} &7(comportamiento: &f{behavior}&7)"),
            new Replacement("utility.itemdb-behavior",
                    "{prefix} &fAllium ID: &d{id} &7(behavior=&f{behavior}&7)",
                    "{prefix} &fAllium ID: &d{id} &7(behavior: &f{behavior}&7)"),
            spanish("warp.info",
                    "{prefix} &6Warp &e{name}&6: &f{world} &7(&f{x}, {y}, {z}&7) &7yaw=&f{yaw} &7pitch=&f{pitch} &7perm=&f{permission}",
                    "{prefix} &6Warp &e{name}&6: &f{world} &7(&f{x}, {y}, {z}&7), mirando &f{yaw}&7/&f{pitch}&7, permiso &f{permission}"),
            new Replacement("warp.info",
                    "{prefix} &6Warp &e{name}&6: &f{world} &7(&f{x}, {y}, {z}&7) &7yaw=&f{yaw} &7pitch=&f{pitch} &7perm=&f{permission}",
                    "{prefix} &6Warp &e{name}&6: &f{world} &7(&f{x}, {y}, {z}&7), facing &f{yaw}&7/&f{pitch}&7, permission &f{permission}"),
            new Replacement("tool.powertool.info-uses",
                    "&7Uses: &f{max} &7(consume={consume}, recharge={recharge})",
                    "&7Uses: &f{max}&7, recharge: &f{recharge}&7, used up when empty: {consume}"),
            new Replacement("tool.powertool.info-uses",
                    "&7Usos: &f{max} &7(consumir={consume}, recarga={recharge})",
                    "&7Usos: &f{max}&7, recarga: &f{recharge}&7, se gasta al vaciarse: {consume}"),
            new Replacement("hide.permission",
                    "{prefix} &f{player}&7: &f{command} &7via &f{source}&7, permission=&f{permission}&7, allowed=&f{allowed}",
                    "{prefix} &f{player} &7\u2192 &f{command}&7: allowed {allowed}&7, permission &f{permission} &7(found by &f{source}&7)"),
            new Replacement("hide.permission",
                    "{prefix} &f{player}&7: &f{command} &7mediante &f{source}&7, permiso=&f{permission}&7, permitido=&f{allowed}",
                    "{prefix} &f{player} &7\u2192 &f{command}&7: permitido {allowed}&7, permiso &f{permission} &7(segun &f{source}&7)")
    );

    /**
     * Rows built here only run when the file name is es_ES.yml. Each sits directly before an
     * unbound row with the same key and before text, so in es_ES the Spanish text is written first
     * and the English row that follows no longer matches and is skipped. In any other file the
     * Spanish row is skipped and the English row applies. Swapping the two rows would give es_ES
     * the English text.
     */
    private static Replacement spanish(String key, String before, String after) {
        return new Replacement(key, before, after, "es_ES");
    }

    // Same text, prefixed with the red colour code.
    private static Replacement color(String key, String before) {
        // For example, "You were kicked for being AFK." becomes "&cYou were kicked for being
        // AFK."; the row has no locale, so it applies wherever the uncoloured text remains.
        return new Replacement(key, before, "&c" + before);
    }

    /**
     * Runs the rows without a file path; the derived locale name is then empty, so no es_ES-bound
     * row can match and only the unbound rows apply.
     */
    static int upgrade(YamlConfiguration configuration) {
        return upgrade(configuration, "");
    }

    static int upgrade(YamlConfiguration configuration, String path) {
        // Takes the segment after the last '/', or the whole path when there is none;
        // "lang/es_ES.yml" gives "es_ES.yml".
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // Strips only a trailing .yml, so "es_ES.yml" becomes "es_ES", while a name with any other
        // extension keeps it and cannot match the es_ES locale.
        String localeName = fileName.endsWith(".yml") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // Counts rows actually written; a file that is already upgraded or fully customised
        // returns 0.
        int count = 0;
        // Rows are taken in list order, and a write made by one row changes the text that later
        // rows for the same key compare against.
        for (Replacement replacement : STOCK) {
            // A locale-bound row is skipped unless the file's locale name equals its locale
            // exactly; unbound rows always pass this check.
            if (replacement.locale() != null && !replacement.locale().equals(localeName)) {
                continue;
            }
            String key = replacement.key();
            Object value = configuration.get(key);
            // The raw value may be a plain value, a list or a section; a null entry means the key
            // has nothing this method can upgrade and the row is skipped.
            LanguageEntry entry = LanguageEntry.read(value);
            // Only an exact match on the stock text triggers a rewrite, so any edit, even to
            // spacing, keeps the admin's text. English and Spanish rows for one key differ in
            // before, so at most the one matching the file's current text fires.
            if (entry == null || !entry.text().equals(replacement.before())) {
                continue;
            }
            // A list keeps its other lines and their positions; only elements equal to the whole
            // stock text are replaced.
            if (value instanceof List<?> list) {
                ArrayList<Object> newList = new ArrayList<>();
                for (Object element : list) {
                    if (replacement.before().equals(element)) {
                        // Splitting on newline with limit -1 turns a multi-line new text into
                        // several list elements and keeps trailing empty ones; the
                        // info.whois.dates row, for instance, turns one element into two, the
                        // first-joined line and the seen line.
                        newList.addAll(List.of(replacement.after().split("\n", -1)));
                    } else {
                        // Elements that differ from the stock text, including elements that are
                        // not strings, are copied as they are.
                        newList.add(element);
                    }
                }
                configuration.set(key, newList);
            } else if (configuration.isConfigurationSection(key)) {
                // For a section only the text child is rewritten, so any other children stored
                // under the key survive.
                configuration.set(key + ".text", replacement.after());
            } else {
                // A plain value is overwritten with the new text as given, with any newlines kept
                // inside the single string.
                configuration.set(key, replacement.after());
            }
            // Counted once per row applied, whichever of the three shapes was written.
            count++;
        }
        // The configuration has been modified in place; nothing here saves it to disk.
        return count;
    }
}
