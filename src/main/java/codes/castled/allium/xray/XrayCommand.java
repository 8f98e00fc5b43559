/*
 * Handles the xray command by matching the first argument against the spec's child nodes, checking
 * that node's permission, and then dispatching to one subcommand method. Any
 * IllegalArgumentException from parsing becomes an invalid-arguments reply. The log, stats and top
 * subcommands parse an ore-and-page Filter, optionally resolve a player name, and pass a read to
 * XrayService.query. The query callback formats the rows and prints previous and next page links
 * through pages. The alerts and blocks subcommands answer at once, reload goes through
 * UtilitySupport.onGlobal, and customCompletions suggests values from the configured ore ids.
 */
package codes.castled.allium.xray;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandNodeSpec;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.text.TextSender;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class XrayCommand implements SpecCommandHandler {
    /**
     * Timestamps are shown in the server's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private final PluginStart plugin;
    private final XrayService service;

    public XrayCommand(PluginStart plugin, XrayService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.XRAY;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The argument is lowercased with Locale.ROOT, so matching and the switch below do not
        // depend on the server locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        Optional<CommandNodeSpec> node = spec().children().stream()
            .filter(child -> child.matches(sub)).findFirst();
        // If the sender holds none of the child permissions, they get a no-permission reply
        // instead of a usage hint, so the subcommands are not listed to someone who cannot use any
        // of them.
        if (node.isEmpty()) {
            if (spec().children().stream().noneMatch(child ->
                sender.hasPermission(child.permissionNode())))
                send(sender, Messages.NO_PERMISSION, "{cmd}", "xray");
            else context.sendInvalidArgs("/xray");
            return;
        }
        // The matched node's permission is passed on, so replies that arrive later can be checked
        // against it again in XrayService.reply.
        String permission = node.get().permissionNode();
        if (!sender.hasPermission(permission)) {
            send(sender, Messages.NO_PERMISSION, "{cmd}", "xray " + sub);
            return;
        }
        // Helpers signal bad input by throwing IllegalArgumentException. This also covers
        // NumberFormatException from Integer.parseInt, which is a subclass, so overflowing or
        // non-numeric pages end up here.
        try {
            switch (sub) {
                case "log" -> log(sender, permission, args);
                case "alerts" -> alerts(sender, args);
                case "stats" -> stats(sender, permission, args);
                case "blocks" -> blocks(sender, args);
                case "top" -> top(sender, permission, args);
                case "reload" -> reload(sender, permission, args);
                default -> { }
            }
        } catch (IllegalArgumentException exception) {
            context.sendInvalidArgs("/xray " + sub);
        }
    }

    private void alerts(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, Messages.PLAYER_ONLY);
            return;
        }
        // Only one optional on/off argument is accepted after the subcommand name.
        if (args.length > 2) throw new IllegalArgumentException();
        // null toggles the current state
        Boolean requested = args.length == 1 ? null : switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new IllegalArgumentException();
        };
        // The service stores the choice on the player and returns the state that is now in effect,
        // which picks the reply.
        boolean enabled = service.alerts(player, requested);
        send(sender, enabled ? Messages.XRAY_ALERTS_ON : Messages.XRAY_ALERTS_OFF);
    }

    private void blocks(CommandSender sender, String[] args) {
        if (args.length > 2) throw new IllegalArgumentException();
        // The settings are read once, so a reload during this call cannot mix old and new rules in
        // one listing.
        XraySettings settings = service.settings();
        if (args.length == 2) {
            XraySettings.Rule rule = settings.rule(args[1]);
            if (rule == null) send(sender, Messages.XRAY_UNKNOWN_ORE, "{ore}", args[1]);
            else blockRow(sender, rule);
            return;
        }
        send(sender, Messages.XRAY_BLOCKS);
        // The heading is always sent, followed by an empty notice when no rules are configured.
        if (settings.rules().isEmpty()) send(sender, Messages.XRAY_EMPTY);
        for (XraySettings.Rule rule : settings.rules().values()) blockRow(sender, rule);
    }

    private void blockRow(CommandSender sender, XraySettings.Rule rule) {
        String materials = String.join(", ", rule.materials().stream().map(Enum::name).toList());
        send(sender, Messages.XRAY_BLOCK_ROW,
            "{id}", rule.id(), "{ore}", rule.name(), "{materials}", materials,
            "{state}", yesNo(rule.enabled()));
        // The threshold line is printed only for positive thresholds; the service treats zero as
        // rapid detection being off.
        if (rule.threshold() > 0) send(sender, Messages.XRAY_BLOCK_THRESHOLD,
            "{count}", Integer.toString(rule.threshold()),
            "{seconds}", Integer.toString(rule.seconds()));
    }

    private void log(CommandSender sender, String permission, String[] args) {
        // There are three forms: log player <name> [ore] [page], log block [ore] [page], and log
        // [ore] [page]. The filter starts at index 3, 2 or 1 respectively.
        if (args.length > 1 && args[1].equalsIgnoreCase("player")) {
            if (args.length < 3) throw new IllegalArgumentException();
            Filter filter = filter(args, 3);
            resolve(sender, permission, args[2], (uuid, name) ->
                showLog(sender, permission, filter, uuid, name));
            return;
        }
        // For example, "log diamond 2" parses from index 1 as ore diamond, page 2, and "log block
        // 3" parses from index 2 as all ores, page 3.
        Filter filter = filter(args, args.length > 1 && args[1].equalsIgnoreCase("block") ? 2 : 1);
        showLog(sender, permission, filter, null, null);
    }

    private void showLog(CommandSender sender, String permission, Filter filter,
        UUID uuid, String name) {
        // The read runs on the service's storage executor, and the callback comes back on the
        // sender's thread. When no player is named, uuid and name are null.
        service.query(sender, permission,
            history -> history.log(uuid, filter.ore(), filter.page()), page -> {
            send(sender, Messages.XRAY_LOG, "{page}", Integer.toString(filter.page()));
            if (page.rows().isEmpty()) send(sender, Messages.XRAY_EMPTY);
            for (OreHistory.Discovery discovery : page.rows())
                send(sender, discovery.tnt() ? Messages.XRAY_LOG_TNT_ROW : Messages.XRAY_LOG_ROW,
                    "{player}", discovery.name(),
                    "{ore}", service.settings().display(discovery.ore()),
                    "{count}", Integer.toString(discovery.found()),
                    "{time}", DATE.format(Instant.ofEpochMilli(discovery.time())),
                    "{world}", discovery.site().world(),
                    "{coordinates}", discovery.site().coordinates());
            // The page links rebuild the same form and ore filter, so following a link keeps the
            // player or block view the sender was in.
            String command = name == null ? "/xray log block" : "/xray log player " + name;
            pages(sender, command + filter.oreArgument(), filter.page(), page.more());
        });
    }

    private void stats(CommandSender sender, String permission, String[] args) {
        // A player with no name argument sees their own stats. The console must name a player, or
        // the length check below rejects the call.
        if (args.length == 1 && sender instanceof Player player) {
            showStats(sender, permission, player.getUniqueId(), player.getName());
            return;
        }
        if (args.length != 2) throw new IllegalArgumentException();
        resolve(sender, permission, args[1], (uuid, name) ->
            showStats(sender, permission, uuid, name));
    }

    private void showStats(CommandSender sender, String permission,
        UUID uuid, String name) {
        service.query(sender, permission, history -> history.stats(uuid), counts -> {
            send(sender, Messages.XRAY_STATS, "{player}", name);
            if (counts.isEmpty()) send(sender, Messages.XRAY_EMPTY);
            for (OreHistory.Count count : counts)
                send(sender, Messages.XRAY_STATS_ROW,
                    "{ore}", service.settings().display(count.ore()),
                    "{mined}", Long.toString(count.mined()),
                    "{found}", Long.toString(count.found()));
        });
    }

    private void top(CommandSender sender, String permission, String[] args) {
        // The second argument may be a metric or the start of the filter. For "top diamond",
        // metric returns null, so diamond is parsed as the ore from index 1.
        OreHistory.Metric metric = args.length == 1 ? null : metric(args[1]);
        Filter filter = filter(args, metric == null ? 1 : 2);
        // Rankings sort by MINED unless a metric was given.
        OreHistory.Metric sort = metric == null ? OreHistory.Metric.MINED : metric;
        service.query(sender, permission,
            history -> history.top(sort, filter.ore(), filter.page()), page -> {
            send(sender, Messages.XRAY_TOP,
                "{metric}", plugin.getMessageManager().resolve(sort == OreHistory.Metric.MINED
                    ? Messages.XRAY_MINED : Messages.XRAY_FOUND),
                "{ore}", filter.ore() == null ? plugin.getMessageManager().resolve(
                    Messages.XRAY_ALL_ORES) : service.settings().display(filter.ore()),
                "{page}", Integer.toString(filter.page()));
            if (page.rows().isEmpty()) send(sender, Messages.XRAY_EMPTY);
            // Ranks continue across pages on the assumption of eight rows per page. For example,
            // page 3 starts counting from 16, so its first row shows rank 17.
            long rank = (filter.page() - 1L) * 8L;
            for (OreHistory.Ranking row : page.rows()) {
                // An online player's current name is preferred over the name stored in history.
                Player online = plugin.getServer().getPlayer(row.player());
                send(sender, Messages.XRAY_TOP_ROW, "{rank}", Long.toString(++rank),
                    "{player}", online == null ? row.name() : online.getName(),
                    "{count}", Long.toString(row.count()));
            }
            // The link spells the sort in lowercase, which metric parses back to the same value.
            pages(sender, "/xray top " + sort.name().toLowerCase(Locale.ROOT) + filter.oreArgument(),
                filter.page(), page.more());
        });
    }

    /**
     * Returns null for anything that is not a metric name, and callers rely on that to treat the
     * word as an ore.
     */
    private static OreHistory.Metric metric(String argument) {
        return switch (argument.toLowerCase(Locale.ROOT)) {
            case "mined", "destroy" -> OreHistory.Metric.MINED;
            case "found" -> OreHistory.Metric.FOUND;
            default -> null;
        };
    }

    /**
     * A null ore means all ores. oreArgument yields the suffix appended to page-link commands.
     */
    private record Filter(String ore, int page) {
        String oreArgument() { return ore == null ? "" : " " + ore; }
    }

    /**
     * Parsing from index: no more arguments gives all ores, page 1. A lone integer gives all ores
     * on that page. Otherwise it reads an ore and an optional page, and more than two arguments
     * are rejected. For example, "-3" matches the integer pattern but page() rejects it.
     */
    private Filter filter(String[] args, int index) {
        if (args.length == index) return new Filter(null, 1);
        if (args.length == index + 1 && args[index].matches("-?[0-9]+"))
            return new Filter(null, page(args[index]));
        if (args.length > index + 2) throw new IllegalArgumentException();
        XraySettings.Rule rule = service.settings().rule(args[index]);
        // A configured rule name is mapped to its id. Unknown text is lowercased and kept as an
        // ore filter only if it fits the 1-to-48-character pattern.
        String ore = rule != null ? rule.id() : args[index].toLowerCase(Locale.ROOT);
        if (!ore.matches("[a-z0-9_-]{1,48}")) throw new IllegalArgumentException();
        return new Filter(ore, args.length == index + 2 ? page(args[index + 1]) : 1);
    }

    private static int page(String argument) {
        // Values like "99999999999" overflow int, and parseInt throws NumberFormatException for
        // them, which execute reports as invalid arguments.
        int page = Integer.parseInt(argument);
        if (page < 1) throw new IllegalArgumentException();
        return page;
    }

    private void pages(CommandSender sender, String command, int page, boolean more) {
        if (page > 1) send(sender, Messages.XRAY_PREVIOUS,
            "{command}", command + " " + (page - 1));
        // The MAX_VALUE check stops page + 1 from overflowing into a negative page in the next
        // link.
        if (more && page < Integer.MAX_VALUE) send(sender, Messages.XRAY_NEXT,
            "{command}", command + " " + (page + 1));
    }

    private void resolve(CommandSender sender, String permission, String name,
        BiConsumer<UUID, String> callback) {
        // An exact online match is handled at once. A target the sender cannot see gets the same
        // not-found reply as a missing player, so hidden players are not revealed.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) {
            if (PlayerNameVisibility.canSeeTarget(sender, online))
                callback.accept(online.getUniqueId(), online.getName());
            else send(sender, Messages.CHAT_PLAYER_NOT_FOUND);
            return;
        }
        PlayerNameService names = plugin.getPlayerNames();
        if (names == null) {
            send(sender, Messages.CHAT_PLAYER_NOT_FOUND);
            return;
        }
        // The lookup completes off the main thread, so the outcome is posted through
        // service.reply, which rechecks permission and that the sender is online. Visibility is
        // checked again in case the cached name belongs to a hidden player who is online.
        names.resolve(name).whenComplete((entry, error) ->
            service.reply(sender, permission, () -> {
                if (error != null) send(sender, Messages.XRAY_STORAGE_FAILED);
                else if (entry.isEmpty()) send(sender, Messages.CHAT_PLAYER_NOT_FOUND);
                else {
                    NameCache.Entry found = entry.get();
                    Player target = plugin.getServer().getPlayer(found.uuid());
                    if (target != null && !PlayerNameVisibility.canSeeTarget(sender, target))
                        send(sender, Messages.CHAT_PLAYER_NOT_FOUND);
                    else callback.accept(found.uuid(), found.name());
                }
            }));
    }

    private void reload(CommandSender sender, String permission, String[] args) {
        if (args.length != 1) throw new IllegalArgumentException();
        // The reload runs on the global thread. Each progress message is relayed through reply, so
        // it is dropped if the sender has gone offline or lost the permission.
        UtilitySupport.onGlobal(plugin, () -> plugin.reloadConfiguration("xray", message ->
            service.reply(sender, permission, () -> TextSender.send(sender, "&7" + message))));
    }

    @Override
    public Optional<List<String>> customCompletions(CommandSender sender,
        String label, String[] args) {
        // Only arguments after the subcommand get custom suggestions; the first argument is left
        // to the default handling.
        if (args.length < 2) return Optional.empty();
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The permission is built from the typed subcommand. Without it, an empty list is returned
        // rather than an empty Optional.
        if (!sender.hasPermission("allium.xray." + sub)) return Optional.of(List.of());
        Set<String> ores = service.settings().rules().keySet();
        List<String> values = new ArrayList<>();
        switch (sub) {
            case "log" -> {
                if (args.length == 2) {
                    values.addAll(List.of("block", "player"));
                    values.addAll(ores);
                } else if (args[1].equalsIgnoreCase("player") && args.length == 3
                    && plugin.getPlayerNames() != null) {
                    // Player-name suggestions come straight from the name service, capped at 64.
                    return Optional.of(plugin.getPlayerNames()
                        .complete(sender, args[2], 64));
                } else if (args[1].equalsIgnoreCase("block") && args.length == 3
                    || args[1].equalsIgnoreCase("player") && args.length == 4) {
                    values.addAll(ores);
                }
            }
            case "top" -> {
                if (args.length == 2) values.addAll(List.of("mined", "found"));
                // Ore ids are suggested at the second argument, or at the third when the second is
                // a recognised metric, mirroring how top parses.
                if (args.length == 2
                    || (args.length == 3 && metric(args[1]) != null)) values.addAll(ores);
            }
            case "blocks" -> {
                if (args.length == 2) values.addAll(ores);
            }
            default -> { return Optional.empty(); }
        }
        // Suggestions are de-duplicated, matched against the lowercased last argument, sorted and
        // capped at 64.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return Optional.of(values.stream().distinct().filter(value -> value.startsWith(prefix))
            .sorted().limit(64).toList());
    }

    private String yesNo(boolean value) {
        return plugin.getMessageManager().resolve(value ? Messages.INFO_YES : Messages.INFO_NO);
    }

    /**
     * The arguments are alternating placeholder and value pairs passed to the message manager.
     */
    private void send(CommandSender sender, Messages messages, String... args) {
        plugin.getMessageManager().send(sender, messages, args);
    }
}
