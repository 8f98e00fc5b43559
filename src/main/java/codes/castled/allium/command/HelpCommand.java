/*
 * Handles /help. With no argument or a page number it lists, a page at a time, the commands the
 * sender may run: Allium's registered command families and the plugin.yml commands of the other
 * plugins. A command label shows that command's usage card; a plugin name (with
 * allium.help.plugins) lists that plugin's commands; anything else searches names and
 * descriptions. Every entry is clickable and inserts its command; pages end with a footer whose
 * arrows run the neighbouring page. interactive and sendFooter are shared with the usage card and
 * the text-file commands.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsages;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.text.InteractiveText;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;
import codes.castled.allium.text.TextSender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class HelpCommand implements SpecCommandHandler {

    /** Entries shown on one page of the list. */
    private static final int PAGE_SIZE = 8;
    private static final String PLUGINS_PERMISSION = "allium.help.plugins";

    private final PluginStart plugin;

    public HelpCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** One line of the list: the label run as "/label", its description and owner. */
    private record Entry(String label, String description, String owner) {
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.HELP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (args.length == 0) {
            list(sender, "Help", entries(sender), 1, "/help ");
            return;
        }
        String first = args[0].toLowerCase(Locale.ROOT);
        Integer page = page(first);
        if (page != null) {
            list(sender, "Help", entries(sender), page, "/help ");
            return;
        }
        // A command label comes before a plugin name, so /help warp shows the warp card even when
        // a plugin is named Warp.
        CommandSpec spec = visibleSpec(sender, first);
        if (spec != null) {
            commandCard(sender, spec, first);
            return;
        }
        int requested = args.length > 1 && page(args[1]) != null ? page(args[1]) : 1;
        if (sender.hasPermission(PLUGINS_PERMISSION)) {
            Plugin owner = plugin(first);
            if (owner != null) {
                List<Entry> owned = entries(sender).stream()
                        .filter(entry -> entry.owner().equalsIgnoreCase(owner.getName()))
                        .toList();
                list(sender, owner.getName(), owned, requested, "/help " + first + " ");
                return;
            }
        }
        List<Entry> found = entries(sender).stream()
                .filter(entry -> entry.label().contains(first)
                        || entry.description().toLowerCase(Locale.ROOT).contains(first))
                .toList();
        if (found.isEmpty()) {
            TextSender.send(sender, "&cNo commands match &f" + args[0] + "&c.");
            return;
        }
        list(sender, "Search: " + args[0], found, requested, "/help " + first + " ");
    }

    /** Suggests command labels and, for holders of allium.help.plugins, plugin names. */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length != 1) return List.of();
        String partial = args[0].toLowerCase(Locale.ROOT);
        Set<String> out = new LinkedHashSet<>();
        for (Entry entry : entries(sender)) {
            if (entry.label().startsWith(partial)) out.add(entry.label());
        }
        if (sender.hasPermission(PLUGINS_PERMISSION)) {
            for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
                if (other.getName().toLowerCase(Locale.ROOT).startsWith(partial)) out.add(other.getName());
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Sends {@code line} as one chat line; for a player the whole line inserts ({@code run} false)
     * or runs ({@code run} true) {@code command} when clicked and shows {@code hover} when pointed
     * at. Other senders get the plain line.
     */
    public static void interactive(CommandSender sender, String line, String command, boolean run, String hover) {
        if (line == null || line.isEmpty()) return;
        if (!(sender instanceof Player player) || player.spigot() == null) {
            TextSender.send(sender, line);
            return;
        }
        BaseComponent[] pieces = InteractiveText.components(line);
        ClickEvent click = command == null || command.isEmpty() ? null : new ClickEvent(
                run ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND, command);
        HoverEvent tip = hover == null || hover.isEmpty() ? null : new HoverEvent(
                HoverEvent.Action.SHOW_TEXT, SpigotComponents.of(TextFormatter.parse(hover)));
        for (BaseComponent piece : pieces) {
            // Pieces that carry their own events from inline tags keep them.
            if (click != null && piece.getClickEvent() == null) piece.setClickEvent(click);
            if (tip != null && piece.getHoverEvent() == null) piece.setHoverEvent(tip);
        }
        player.spigot().sendMessage(pieces);
    }

    /**
     * Sends the page footer: "« Previous", "Page x/y" and "Next »", the arrows running
     * {@code prefix} followed by the neighbouring page number. The console gets the plain line.
     */
    public static void sendFooter(PluginStart plugin, CommandSender viewer, int page, int pages, String prefix) {
        String counter = "&7Page &f" + page + "&7/&f" + pages;
        if (!(viewer instanceof Player player) || player.spigot() == null) {
            String hint = page < pages ? " &8- &7next: &f" + prefix + (page + 1) : "";
            TextSender.send(viewer, counter + hint);
            return;
        }
        List<BaseComponent> parts = new ArrayList<>();
        if (page > 1) {
            parts.addAll(arrow("&e\u00ab Previous", prefix + (page - 1), page - 1));
            parts.add(new TextComponent(" "));
        }
        parts.addAll(List.of(SpigotComponents.of(TextFormatter.parse(counter))));
        if (page < pages) {
            parts.add(new TextComponent(" "));
            parts.addAll(arrow("&eNext \u00bb", prefix + (page + 1), page + 1));
        }
        player.spigot().sendMessage(parts.toArray(BaseComponent[]::new));
    }

    private static List<BaseComponent> arrow(String text, String command, int target) {
        BaseComponent[] pieces = SpigotComponents.of(TextFormatter.parse(text));
        ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND, command.trim());
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                SpigotComponents.of(TextFormatter.parse("&7Go to page &e" + target)));
        for (BaseComponent piece : pieces) {
            piece.setClickEvent(click);
            piece.setHoverEvent(hover);
        }
        return List.of(pieces);
    }

    private void list(CommandSender sender, String title, List<Entry> entries, int requested, String prefix) {
        if (entries.isEmpty()) {
            TextSender.send(sender, "&cThere are no commands to show.");
            return;
        }
        int pages = (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, Math.min(requested, pages));
        TextSender.send(sender, "&6&l" + title + " &8\u2500 &7" + entries.size() + " commands");
        for (Entry entry : entries.subList((page - 1) * PAGE_SIZE, Math.min(entries.size(), page * PAGE_SIZE))) {
            String line = entry.description().isBlank()
                    ? "&e/" + entry.label()
                    : "&e/" + entry.label() + " &7- &f" + entry.description();
            interactive(sender, line, "/" + entry.label() + " ", false, "&7Click to insert &e/" + entry.label());
        }
        if (pages > 1) sendFooter(plugin, sender, page, pages, prefix);
    }

    private void commandCard(CommandSender sender, CommandSpec spec, String label) {
        String bare = CommandUsageCard.bareLabel(label, spec);
        plugin.getMessageManager().send(sender, Messages.HELP_COMMAND_HEADER, "{command}", bare);
        String description = CommandUsageCard.description(plugin, spec);
        if (!description.isBlank()) {
            plugin.getMessageManager().send(sender, Messages.HELP_COMMAND_DESCRIPTION, "{description}", description);
        }
        CommandUsageCard.sendUsages(plugin, sender, bare, CommandUsages.select(spec, spec.selfUsage()));
    }

    /** Every command the sender may run, sorted by label: Allium's first owner, then the rest. */
    private List<Entry> entries(CommandSender sender) {
        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String ownName = PluginStart.bukkitPlugin(plugin).getName();
        if (plugin.getCommandManager() != null) {
            for (BukkitCommandRenderer renderer : plugin.getCommandManager().getRenderedCommands().values()) {
                CommandSpec spec = renderer.spec();
                if (!allowed(sender, spec.basePermission())) continue;
                if (seen.add(spec.canonicalName())) {
                    entries.add(new Entry(spec.canonicalName(), CommandUsageCard.description(plugin, spec), ownName));
                }
            }
        }
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
            if (other == null || other.getName().equalsIgnoreCase(ownName) || other.getDescription() == null) continue;
            Map<String, Map<String, Object>> commands = other.getDescription().getCommands();
            if (commands == null) continue;
            for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
                Map<String, Object> values = command.getValue() == null ? Map.of() : command.getValue();
                Object permission = values.get("permission");
                if (!allowed(sender, permission == null ? null : permission.toString())) continue;
                String label = command.getKey().toLowerCase(Locale.ROOT);
                if (seen.add(label)) {
                    Object description = values.get("description");
                    entries.add(new Entry(label, description == null ? "" : description.toString(), other.getName()));
                }
            }
        }
        entries.sort(Comparator.comparing(Entry::label));
        return entries;
    }

    private CommandSpec visibleSpec(CommandSender sender, String label) {
        if (plugin.getCommandManager() == null) return null;
        String bare = label.substring(label.lastIndexOf(':') + 1);
        for (BukkitCommandRenderer renderer : plugin.getCommandManager().getRenderedCommands().values()) {
            CommandSpec spec = renderer.spec();
            if (spec.bareLabels().contains(bare) && allowed(sender, spec.basePermission())) return spec;
        }
        return null;
    }

    private Plugin plugin(String name) {
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
            if (other != null && other.getName().equalsIgnoreCase(name)) return other;
        }
        return null;
    }

    private static boolean allowed(CommandSender sender, String permission) {
        return permission == null || permission.isBlank() || sender.hasPermission(permission);
    }

    private static Integer page(String text) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? value : null;
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }
}
