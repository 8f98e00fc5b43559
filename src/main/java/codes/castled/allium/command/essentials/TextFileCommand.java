/*
 * Serves a configured text file as a paged chat command, where the first argument picks either a
 * page of the file's index or a named section. Each call loads the document for the viewer from
 * the TextFile, sorts the arguments into a section and a page, and then sends one of four things:
 * a clickable list of sections, a page with a navigation footer, an empty-file message or a
 * missing-section message. Factory methods pair a fixed spec, file name and missing-section
 * message. Tab completion and the package-level helpers reuse the same prefix match over section
 * names.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.HelpCommand;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.message.Messages;
import codes.castled.allium.text.TextFile;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The fields are set once in the constructor and the instance holds no other state, so every call
 * reads the document again through file.
 */
public final class TextFileCommand implements SpecCommandHandler.Immediate {
    private final PluginStart plugin;
    private final CommandSpec spec;
    private final TextFile file;
    /**
     * Sent with the {section} placeholder when a requested section has no lines.
     */
    private final codes.castled.allium.message.Messages missing;

    public TextFileCommand(PluginStart plugin, CommandSpec spec, String fileName, codes.castled.allium.message.Messages missing) {
        this(plugin, spec, new TextFile(plugin, fileName), missing);
    }

    private TextFileCommand(PluginStart plugin, CommandSpec spec, TextFile file, codes.castled.allium.message.Messages missing) {
        this.plugin = plugin;
        this.spec = spec;
        this.file = file;
        this.missing = missing;
    }

    public static TextFileCommand info(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.INFO, "info.txt", Messages.INFO_MISSING);
    }

    public static TextFileCommand customText(PluginStart plugin) {
        // Unlike the other factories, this one builds its own TextFile from two file names instead
        // of one.
        return new TextFileCommand(plugin, CoreCommandSpecs.CUSTOMTEXT, new TextFile(plugin, "custom.txt", "customtext.txt"), Messages.CUSTOMTEXT_MISSING);
    }

    public static TextFileCommand motd(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.MOTD, "motd.txt", Messages.MOTD_MISSING);
    }

    public static TextFileCommand rules(PluginStart plugin) {
        return new TextFileCommand(plugin, CoreCommandSpecs.RULES, "rules.txt", Messages.RULES_MISSING);
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    public String fileName() {
        return file.fileName();
    }

    public void installDefault() {
        file.installDefault();
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) {
        // More than two arguments can never be a section plus a page, so they are rejected before
        // show runs.
        if (context.args().length > 2) {
            context.sendInvalidArgs(spec.selfUsage());
            return false;
        }
        return show(context.sender(), context.sender(), context.args(), () -> context.sendInvalidArgs(spec.selfUsage()));
    }

    /**
     * The sender is passed as both viewer and usageTarget by executeWithResult; errors go to
     * usageTarget and content goes to viewer, so callers can split them. Only args[0] and args[1]
     * are read.
     */
    public boolean show(CommandSender viewer, CommandSender usageTarget, String[] args, Runnable invalidArgs) {
        String displayFile = file.fileNameFor(viewer);
        CustomTextDocument document = file.document(viewer);
        if (document == null) {
            UtilitySupport.send(plugin, usageTarget, Messages.CUSTOMTEXT_FAILED, "{file}", displayFile);
            return false;
        }
        String section = null;
        int requestedPage = 1;
        if (args.length >= 1) {
            // A lone number counts as a page only if no section has that name. For example ["2"]
            // gives page 2 of the index, but if a section "2" exists it gives that section's first
            // page. ["rules", "3"] gives page 3 of rules, and ["rules", "x"] runs invalidArgs.
            if (args.length == 1 && isPage(args[0]) && document.section(args[0]).isEmpty()) {
                requestedPage = parsePage(args[0]);
            } else {
                section = args[0];
                if (args.length >= 2) {
                    if (!isPage(args[1])) {
                        invalidArgs.run();
                        return false;
                    }
                    requestedPage = parsePage(args[1]);
                }
            }
        }
        // If the file has sections but no index text, a bare command lists the sections instead of
        // reporting an empty file.
        if (section == null && document.index().isEmpty() && !document.sectionNames().isEmpty()) {
            sendSections(viewer, document);
            return true;
        }
        List<String> lines = section == null ? document.index() : document.section(section).orElse(null);
        // This check comes before the next one so that an empty index is reported as an empty
        // file, not as a missing section with a null name.
        if (section == null && lines.isEmpty()) {
            UtilitySupport.send(plugin, usageTarget, Messages.CUSTOMTEXT_EMPTY, "{file}", displayFile);
            return false;
        }
        // lines is null here only when the named section does not exist.
        if (lines == null || lines.isEmpty()) {
            UtilitySupport.send(plugin, usageTarget, missing, "{section}", section);
            return false;
        }
        CustomTextDocument.Page page = CustomTextDocument.page(lines, requestedPage);
        // The footer links use the section's primary name, so an alias typed by the player still
        // pages through the canonical section.
        String prefix = section == null ? "" : document.primaryName(section).orElse(section) + " ";
        sendPage(viewer, page, "/" + spec.canonicalName() + " " + prefix);
        return true;
    }

    /**
     * Sends the first index page to the player and does nothing if the document fails to load or
     * has no index.
     */
    public void sendIndex(Player player) {
        CustomTextDocument document = file.document(player);
        if (document == null || document.index().isEmpty()) {
            return;
        }
        sendPage(player, CustomTextDocument.page(document.index(), 1), "/" + spec.canonicalName() + " ");
    }

    public List<String> complete(CommandSender sender, String[] args) {
        // Suggestions are offered only to holders of the base permission, when one is set, and
        // only for the first argument.
        if (spec.basePermission() != null && !sender.hasPermission(spec.basePermission())
                || args.length != 1) {
            return List.of();
        }

        CustomTextDocument document = file.document(sender);
        // The input is lowercased and matched as a prefix against the section names as stored. At
        // most 64 names are returned.
        String input = args[0].toLowerCase(Locale.ROOT);
        if (document == null) {
            return List.of();
        }
        return document.sectionNames().stream()
                .filter(name -> name.startsWith(input))
                .limit(64)
                .toList();
    }

    private void sendSections(CommandSender viewer, CustomTextDocument document) {
        // The filter keeps only names whose primary name is themselves, which drops aliases so
        // that each section is listed once.
        List<String> sections = document.sectionNames().stream()
                .filter(name -> document.primaryName(name).map(name::equals).orElse(false))
                .toList();
        String prefix = "/" + spec.canonicalName() + " ";
        // Each section becomes a click tag that runs "/<command> <section>" and a hover tag with a
        // hint, and the entries are joined with "&7, ".
        String rendered = String.join("&7, ", sections.stream().map(section ->
                (((("<click:run_command:" + prefix) + section) + "><hover:show_text:'&7Click to show &e") + section) + "'>&e" + section + "</hover></click>").toList());
        String line = plugin.getMessageManager().resolve(Messages.CUSTOMTEXT_SECTIONS, "{command}", spec.canonicalName(), "{sections}", rendered);
        // Nothing is sent when the message resolves to null or an empty string.
        if (line != null && !line.isEmpty()) {
            send(viewer, List.of(line), false);
        }
    }

    private void sendPage(CommandSender viewer, CustomTextDocument.Page page, String prefix) {
        // The callback passed to file.send adds a page footer only when the content runs past one
        // page.
        file.send(viewer, page.lines(), true, () -> {
            if (page.pages() > 1) {
                HelpCommand.sendFooter(plugin, viewer, page.page(), page.pages(), prefix);
            }
        });
    }

    private void send(CommandSender viewer, List<String> lines, boolean paginate) {
        file.send(viewer, lines, paginate);
    }

    /**
     * Shows one fixed section under its own command name, where the only argument allowed is a
     * page number. The usage and footer links are built from command, not from the spec.
     */
    public boolean showFixedSection(CommandSender sender, String section, String command, String[] args) {
        // Zero arguments, or one numeric argument, passes this check. ["2", "3"] and ["abc"] are
        // rejected.
        if (args.length > 1 || args.length == 1 && !isPage(args[0])) {
            UtilitySupport.send(plugin, sender, Messages.INVALID_ARGS, "{usage}", "/" + command + " [page]");
            return false;
        }
        int requestedPage = args.length == 1 ? parsePage(args[0]) : 1;
        String displayFile = file.fileNameFor(sender);
        CustomTextDocument document = file.document(sender);
        if (document == null) {
            UtilitySupport.send(plugin, sender, Messages.CUSTOMTEXT_FAILED, "{file}", displayFile);
            return false;
        }
        List<String> lines = document.section(section).orElse(null);
        if (lines == null || lines.isEmpty()) {
            UtilitySupport.send(plugin, sender, missing, "{section}", section);
            return false;
        }
        sendPage(sender, CustomTextDocument.page(lines, requestedPage), "/" + command + " ");
        return true;
    }

    /**
     * Both accessors call file.document() without a viewer, unlike the per-sender loads used
     * elsewhere in this class.
     */
    public @Nullable CustomTextDocument sharedDocument() {
        return file.document();
    }

    @Nullable CustomTextDocument document() {
        return file.document();
    }

    /**
     * Same prefix match as complete, but with no permission or argument-count check. The caller
     * supplies the prefix.
     */
    List<String> sections(CommandSender sender, String prefix) {
        CustomTextDocument document = file.document(sender);
        String input = prefix.toLowerCase(Locale.ROOT);
        if (document == null) {
            return List.of();
        }
        return document.sectionNames().stream()
                .filter(name -> name.startsWith(input))
                .limit(64)
                .toList();
    }

    private static boolean isPage(String value) {
        // Allows 1 to 6 digits only, so parsePage can never overflow an int and never sees a sign.
        return value.matches("[0-9]{1,6}");
    }

    private static int parsePage(String value) {
        // "0" and "000" are raised to page 1. Any value above the page count is passed on as is to
        // CustomTextDocument.page.
        return Math.max(1, Integer.parseInt(value));
    }
}
