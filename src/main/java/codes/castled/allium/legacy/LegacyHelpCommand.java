/*
 * Serves /help on the legacy runtime from the command listing LegacyCommandManager builds
 * (helpEntries: the server's commands the sender may see, Allium's disabled ones left out, sorted
 * by path). With no argument or a number it shows that page; with a word it shows the command of
 * that name when there is one, otherwise the commands of the plugin of that name, paged by an
 * optional second number.
 */
package codes.castled.allium.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.CommandSender;

/** /help: a paged command list, one command, or one plugin's commands. */
final class LegacyHelpCommand {
    /** Lines per page. */
    private static final int PAGE_SIZE = 8;

    private final LegacyCommandManager commands;
    private final LegacyMessageManager messages;

    LegacyHelpCommand(LegacyCommandManager commands, LegacyMessageManager messages) {
        this.commands = commands;
        this.messages = messages;
    }

    boolean execute(CommandSender sender, String[] args) {
        if (args.length > 2) {
            LegacyUsageCards.invalid(sender, "/help [page|command|plugin] [page]");
            return true;
        }
        List<LegacyCommandManager.HelpEntry> entries = commands.helpEntries(sender);
        if (args.length == 0 || isNumber(args[0])) {
            if (args.length == 2) {
                LegacyUsageCards.invalid(sender, "/help [page|command|plugin] [page]");
                return true;
            }
            return page(sender, "all", entries, args.length == 0 ? 1 : Integer.parseInt(args[0]), "/help ");
        }
        String wanted = args[0].toLowerCase(Locale.ROOT);
        if (wanted.startsWith("/")) wanted = wanted.substring(1);
        if (args.length == 1) {
            String canonical = commands.canonicalOf(wanted);
            for (LegacyCommandManager.HelpEntry entry : entries) {
                if (entry.path.equals(wanted) || entry.path.equals(canonical)) {
                    messages.send(sender, "help.command-header", "{prefix} &6Help: &f/{command}",
                            "{command}", entry.path);
                    if (!entry.description.isEmpty()) {
                        messages.send(sender, "help.command-description", "&7{description}",
                                "{description}", entry.description);
                    }
                    messages.send(sender, "help.command-usage", "&7Usage: &f{usage}", "{usage}", entry.usage);
                    return true;
                }
            }
        }
        int page = 1;
        if (args.length == 2) {
            if (!isNumber(args[1])) {
                LegacyUsageCards.invalid(sender, "/help [page|command|plugin] [page]");
                return true;
            }
            page = Integer.parseInt(args[1]);
        }
        List<LegacyCommandManager.HelpEntry> owned = new ArrayList<>();
        String owner = null;
        for (LegacyCommandManager.HelpEntry entry : entries) {
            if (entry.owner.equalsIgnoreCase(wanted)) {
                owned.add(entry);
                owner = entry.owner;
            }
        }
        if (owned.isEmpty()) {
            messages.send(sender, "help.not-found", "{prefix} &cNo help found for &f{topic}&c.", "{topic}", args[0]);
            return true;
        }
        return page(sender, owner, owned, page, "/help " + owner + " ");
    }

    /** Pages past the end show the last page, pages below 1 the first. */
    private boolean page(CommandSender sender, String topic, List<LegacyCommandManager.HelpEntry> entries,
                         int requested, String pageCommand) {
        if (entries.isEmpty()) {
            messages.send(sender, "help.empty", "{prefix} &7There are no commands you can use.");
            return true;
        }
        int pages = (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, Math.min(requested, pages));
        messages.send(sender, "help.header", "{prefix} &6Help: &f{topic} &7(page {page}/{pages})",
                "{topic}", topic, "{page}", Integer.toString(page), "{pages}", Integer.toString(pages));
        for (LegacyCommandManager.HelpEntry entry : entries.subList((page - 1) * PAGE_SIZE,
                Math.min(entries.size(), page * PAGE_SIZE))) {
            messages.send(sender, "help.entry", "&e{usage}&7: {description}",
                    "{usage}", entry.usage, "{description}", entry.description);
        }
        if (page < pages) {
            messages.send(sender, "help.footer", "&7Type &f{command} &7for the next page.",
                    "{command}", pageCommand + (page + 1));
        }
        return true;
    }

    /** Commands and plugin names for the first argument, page numbers for the second. */
    List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) return Collections.emptyList();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        Set<String> out = new LinkedHashSet<>();
        List<LegacyCommandManager.HelpEntry> entries = commands.helpEntries(sender);
        for (LegacyCommandManager.HelpEntry entry : entries) {
            if (entry.path.startsWith(prefix)) out.add(entry.path);
        }
        for (LegacyCommandManager.HelpEntry entry : entries) {
            if (!entry.owner.isEmpty() && entry.owner.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(entry.owner);
        }
        List<String> sorted = new ArrayList<>(out);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private static boolean isNumber(String raw) {
        return raw.matches("[0-9]{1,6}");
    }
}
