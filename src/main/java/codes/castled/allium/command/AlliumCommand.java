/*
 * Handles the root /allium command by choosing a branch from the first argument: version, reload,
 * imports, the adoption window, escalation, pass-throughs to the travel, creative and hide
 * modules, modguard, and addon management. Each branch first checks its own permission or sender
 * type. It then either does the work itself or passes the remaining arguments to a module or
 * service that is present and enabled, and answers MODULE_DISABLED otherwise. The local imports
 * (tidy, config, lang, vouchers) plan first. Without apply they only log the plan to the console
 * and send counts; with apply they write. The legacy and essentials imports are handed to an
 * ImportCommands service looked up through the Bukkit services manager.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.addon.AddonManager;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.importer.ImportApplyCoordinator;
import codes.castled.allium.importer.ImportCommands;
import codes.castled.allium.importer.LegacyTidy;
import codes.castled.allium.importer.VoucherImport;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.lang.LegacyLangImport;
import codes.castled.allium.lang.LegacyLangImporter;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ModGuardModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.text.TextSender;
import codes.castled.allium.tool.powertool.PowerToolSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state beyond the plugin. Every call reads the current module, addon and service objects
 * from it, so a module that is enabled or disabled at runtime takes effect on the next command.
 */
public final class AlliumCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    /**
     * One hour in milliseconds, the upper limit that adoptWindow accepts for a window length.
     */
    static final long MAX_ADOPT_WINDOW_MILLIS = 3600000L;

    public AlliumCommand(PluginStart plugin) { this.plugin = plugin; }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ALLIUM;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        // With no arguments the command acts as "version". The subcommand is lowercased with
        // Locale.ROOT so matching does not depend on the server's default locale, which would
        // change case mapping in locales such as Turkish.
        switch (context.args().length == 0 ? "version" : context.args()[0].toLowerCase(Locale.ROOT)) {
            case "version" -> {
                context.sendOutcome(sender, "version", "{version}", this.plugin.getDescription().getVersion());
            }
            case "reload" -> {
                if (!sender.hasPermission("allium.reload")) {
                    this.plugin.getMessageManager().sendByKey(sender, spec().messageKeys().noPermissionKey(), "{cmd}", "allium reload");
                    return;
                }
                // The optional second argument names one module to reload. A null module is passed
                // when it is absent, and reloadConfiguration receives that null as it is. Each
                // progress line is prefixed with the gray colour code before it reaches the
                // sender.
                String module = context.args().length >= 2 ? context.args()[1] : null;
                boolean ok = this.plugin.reloadConfiguration(module, line -> TextSender.send(sender, "&7" + line));
                context.sendOutcome(sender, ok ? "reloaded" : "reload-failed");
            }
            case "import" -> {
                if (!sender.hasPermission("allium.import")) {
                    this.plugin.getMessageManager().sendByKey(sender, spec().messageKeys().noPermissionKey(), "{cmd}", "allium import");
                    return;
                }
                String[] args = context.args();
                if (args.length >= 2 && (args[1].equalsIgnoreCase("legacy") || args[1].equalsIgnoreCase("essentials"))) {
                    String source = args[1].toLowerCase(Locale.ROOT);
                    // The first argument was already checked to be legacy or essentials. Two
                    // arguments mean a plain export. Anything longer must be exactly "apply
                    // <run>"; for example, "import legacy apply r1" has four arguments and passes
                    // r1 as the run.
                    int exportOnly = args.length == 2 ? 1 : 0;
                    if (exportOnly == 0 && (args.length != 4 || !args[2].equalsIgnoreCase("apply"))) {
                        context.sendInvalidArgs("/allium import " + source + " [apply <run>]");
                        return;
                    }
                    // The importer may not be registered as a service, for example when its addon
                    // is not installed or is disabled. A null lookup therefore produces setup
                    // instructions instead of an error.
                    ImportCommands importer = this.plugin.getServer().getServicesManager().load(ImportCommands.class);
                    if (importer == null) {
                        TextSender.send(sender, "&eThis import needs the Importer addon. Run &f/allium addon download importer&e and restart the server. If it is disabled, enable it with &f/allium addon enable importer&e.");
                    } else {
                        // A null run tells the importer to export only; otherwise args[3] is the
                        // run to apply.
                        importer.run(sender, source, exportOnly != 0 ? null : args[3]);
                    }
                    return;
                }
                boolean apply = args.length == 3 && args[2].equalsIgnoreCase("apply");
                int voucherMode = args.length >= 2 && args[1].equalsIgnoreCase("vouchers") ? 1 : 0;
                int configMode = args.length >= 2 && args[1].equalsIgnoreCase("config") ? 1 : 0;
                int tidyMode = args.length >= 2 && args[1].equalsIgnoreCase("tidy") ? 1 : 0;
                // Because && binds tighter than ||, this rejects four cases: no mode, a mode other
                // than tidy, config, vouchers or lang, three arguments whose third is not "apply",
                // and more than three arguments. For example, "import lang apply" passes, while
                // "import lang now" is rejected.
                if (args.length < 2 || tidyMode == 0 && configMode == 0 && voucherMode == 0 && !args[1].equalsIgnoreCase("lang") || (args.length == 3 && !apply) || args.length > 3) {
                    context.sendInvalidArgs("/allium import <tidy [apply]|config [apply]|lang [apply]|vouchers [apply]|legacy [apply <run>]|essentials [apply <run>]>");
                    return;
                }
                if (tidyMode != 0) {
                    this.tidy(sender, apply);
                } else if (configMode != 0) {
                    try {
                        this.plugin.getConfigManager().importLegacyConfig(apply, line -> TextSender.send(sender, line));
                    }
                    catch (IOException | InvalidConfigurationException e) {
                        // Only the exception's class name is logged, not its message.
                        this.plugin.logger().warning("Legacy config import failed: " + e.getClass().getSimpleName());
                        TextSender.send(sender, "&cConfig import failed. Check the YAML files and their permissions.");
                    }
                } else if (voucherMode != 0) {
                    this.importVouchers(sender, apply);
                } else {
                    this.importLang(sender, apply);
                }
            }
            case "adopt-window" -> {
                this.adoptWindow(context);
            }
            // Escalation is accepted only from the console. Player senders get CONSOLE_ONLY before
            // any argument is checked.
            case "escalate" -> {
                if (!(sender instanceof ConsoleCommandSender)) {
                    this.plugin.getMessageManager().send(sender, Messages.CONSOLE_ONLY);
                    return;
                }
                String[] args = context.args();
                if (args.length < 4) {
                    context.sendInvalidArgs("/allium escalate <staffmember> <target> <reason>");
                    return;
                }
                // The pattern-matching instanceof also covers the case where the module is missing
                // or has another type. A module that is enabled but has no reports component is
                // treated the same as a disabled one.
                if (!(this.plugin.getModuleManager().getModule("moderation") instanceof ModerationModule mod) || !mod.isEnabled() || mod.reports() == null) {
                    this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
                    return;
                }
                // Every argument from the fourth onward is joined with spaces into the reason. For
                // example, "escalate Staff Target griefing at spawn" gives the reason "griefing at
                // spawn".
                mod.reports().escalate(sender, args[1], args[2], String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            }
            case "sethomes" -> {
                if (this.plugin.getModuleManager().getModule("travel") instanceof TravelModule travel && travel.isEnabled()) {
                    // The module receives the arguments without the leading "sethomes".
                    travel.travel().sethomesAdmin(sender, Arrays.copyOfRange(context.args(), 1, context.args().length));
                    return;
                }
                this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            }
            case "creativemanager" -> {
                if (this.plugin.getModuleManager().getModule("creative") instanceof CreativeModule creative && creative.isEnabled()) {
                    // The last argument runs when the creative module finds bad input, so its
                    // errors use this command's usage text.
                    creative.run(sender, Arrays.copyOfRange(context.args(), 1, context.args().length), "/allium creativemanager", ignored -> context.sendInvalidArgs("/allium creativemanager"));
                    return;
                }
                this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            }
            case "hide" -> {
                if (this.plugin.getModuleManager().getModule("hide") instanceof HideModule hide && hide.isEnabled()) {
                    hide.hide().admin(sender, Arrays.copyOfRange(context.args(), 1, context.args().length), context::sendInvalidArgs);
                    return;
                }
                this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            }
            case "modguard" -> this.modguard(context);
            case "addon", "addons" -> this.addon(context);
            default -> context.sendInvalidArgs(this.spec().selfUsage());
        }
    }

    /**
     * Handles "/allium addon" and its alias "addons". Here args[0] is the word addon, so the
     * sub-action is args[1] and the addon key is args[2].
     */
    private void addon(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        if (!sender.hasPermission("allium.addon")) {
            this.plugin.getMessageManager().sendByKey(sender, this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium addon");
            return;
        }
        AddonManager addons = this.plugin.getAddonManager();
        // The addon manager can be null, and that case answers the same as a disabled module.
        if (addons == null) {
            this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            return;
        }
        String[] args = context.args();
        // A bare "addon" and "addon list" both list addons. Any other two-argument form goes to
        // the switch, where download, enable and disable each need exactly three arguments.
        if (args.length == 1 || args.length == 2 && args[1].equalsIgnoreCase("list")) {
            addons.listCommand(sender);
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "download", "install" -> {
                if (args.length != 3) {
                    context.sendInvalidArgs("/allium addon download <addon>");
                    return;
                }
                addons.downloadCommand(sender, args[2]);
            }
            case "enable" -> {
                if (args.length != 3) {
                    context.sendInvalidArgs("/allium addon enable <addon>");
                    return;
                }
                addons.toggleCommand(sender, args[2], true);
            }
            case "disable" -> {
                if (args.length != 3) {
                    context.sendInvalidArgs("/allium addon disable <addon>");
                    return;
                }
                addons.toggleCommand(sender, args[2], false);
            }
            default -> context.sendInvalidArgs("/allium addon <list|download|enable|disable> [addon]");
        }
    }

    /**
     * Tab completion for the addon subcommand. Here args[0] is the sub-action itself, not the word
     * addon, so positions are one lower than in addon(). No permission or no manager gives an
     * empty list.
     */
    public List<String> completeAddon(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.addon")) {
            return List.of();
        }
        AddonManager addons = this.plugin.getAddonManager();
        if (addons == null) {
            return List.of();
        }
        // Zero or one argument completes the action name. An empty partial matches all four
        // actions, while "d" gives download and disable. The alias install works in addon() but is
        // not offered here.
        if (args.length <= 1) {
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return List.of("list", "download", "enable", "disable").stream().filter(option -> option.startsWith(partial)).toList();
        }
        if (args.length == 2) {
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            String partial = args[1].toLowerCase(Locale.ROOT);
            // Candidates depend on the action. Download offers official addons that are not
            // installed, and enable or disable offer the manager's toggle candidates for that
            // direction. Candidates are matched case-insensitively against the lowercased partial.
            List<String> candidates = switch (subcommand) {
                case "download", "install" -> addons.nonInstalledOfficialKeys();
                case "enable" -> addons.toggleCandidates(true);
                case "disable" -> addons.toggleCandidates(false);
                default -> List.of();
            };
            return candidates.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(partial)).toList();
        }
        return List.of();
    }

    private void modguard(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        // The module must exist, be enabled and have a modGuard instance. Only reload needs the
        // reload permission; alerts checks the module's own staff permission.
        if (!(this.plugin.getModuleManager().getModule("modguard") instanceof ModGuardModule module) || !module.isEnabled() || module.modGuard() == null) {
            this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            return;
        }
        String[] args = context.args();
        if (args.length < 2) {
            context.sendInvalidArgs("/allium modguard <reload|alerts [on|off]>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!sender.hasPermission("allium.reload")) {
                    this.plugin.getMessageManager().sendByKey(sender, this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium modguard reload");
                    return;
                }
                if (args.length != 2) {
                    context.sendInvalidArgs("/allium modguard reload");
                    return;
                }
                try {
                    module.reloadSettings();
                    this.plugin.getMessageManager().send(sender, Messages.MODGUARD_RELOADED);
                }
                catch (IOException | InvalidConfigurationException e) {
                    this.plugin.logger().warning("[ModGuard] Reload failed: " + e.getMessage());
                    this.plugin.getMessageManager().send(sender, Messages.MODGUARD_RELOAD_FAILED);
                }
            }
            case "alerts" -> {
                // Alerts are set per player, so the console and other non-player senders are
                // refused.
                if (!(sender instanceof Player player)) {
                    this.plugin.getMessageManager().send(sender, Messages.PLAYER_ONLY);
                    return;
                }
                if (!player.hasPermission(module.modGuard().staffPermission())) {
                    this.plugin.getMessageManager().sendByKey(sender, this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium modguard alerts");
                    return;
                }
                // This stays null when no third argument is given. "on" and "off" are matched
                // case-insensitively, and any other word or a fourth argument is rejected.
                Boolean requested = null;
                if (args.length == 3) {
                    if (args[2].equalsIgnoreCase("on")) {
                        requested = Boolean.TRUE;
                    } else if (args[2].equalsIgnoreCase("off")) {
                        requested = Boolean.FALSE;
                    } else {
                        context.sendInvalidArgs("/allium modguard alerts [on|off]");
                        return;
                    }
                } else if (args.length > 3) {
                    context.sendInvalidArgs("/allium modguard alerts [on|off]");
                    return;
                }
                // The message is chosen from the state that setAlerts returns, not from the
                // requested value, so it also reports correctly when nothing was requested.
                boolean enabled = module.modGuard().setAlerts(player, requested);
                this.plugin.getMessageManager().send(player, enabled ? Messages.MODGUARD_ALERTS_ON : Messages.MODGUARD_ALERTS_OFF);
            }
            default -> context.sendInvalidArgs("/allium modguard <reload|alerts [on|off]>");
        }
    }

    /**
     * Moves the data folder's retired paths into an archive. Without apply it only logs the plan
     * to the console and reports a count.
     */
    private void tidy(CommandSender sender, boolean apply) {
        Path dataFolder = this.plugin.getDataFolder().toPath();
        ImportApplyCoordinator active = this.plugin.getImportApplyCoordinator();
        ImportCommands legacy = this.plugin.getServer().getServicesManager().load(ImportCommands.class);
        // Tidying is refused while either the built-in apply coordinator or the importer addon
        // reports work in progress. A null coordinator or a missing service counts as idle.
        if (active != null && active.isApplying() || legacy != null && legacy.running()) {
            TextSender.send(sender, "&cWait for the active legacy data import before tidying.");
            return;
        }
        try {
            LegacyTidy.Plan plan = LegacyTidy.plan(dataFolder);
            // Both the candidate paths and the paths being kept are logged, even on a dry run, so
            // the console shows what apply would move.
            this.plugin.logger().info("Legacy tidy candidate paths: " + plan.paths() + ". Paths kept: " + plan.skipped());
            if (plan.paths().isEmpty()) {
                TextSender.send(sender, "&7There are no retired Allium paths to archive.");
                return;
            }
            if (!apply) {
                TextSender.send(sender, "&7Found &f" + plan.paths().size() + "&7 retired paths. See the console for the list. Archive with &f/allium import tidy apply&7.");
                return;
            }
            LegacyTidy.Result result = LegacyTidy.apply(dataFolder, plan);
            // Partial success is reported. Paths that failed to move stay where they are and are
            // counted, and the archive location is shown relative to the data folder.
            TextSender.send(sender, "&7Archived &f" + result.moved().size() + "&7 paths in &f" + dataFolder.relativize(result.archive()) + "&7. Paths left in place after errors: &f" + result.failed().size() + "&7. See manifest.txt in the archive.");
        }
        catch (IOException e) {
            this.plugin.logger().warning("Legacy tidy could not finish: " + e.getMessage());
            TextSender.send(sender, "&cTidy could not finish. Check the console and import/backups for any completed moves.");
        }
    }

    private void adoptWindow(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        // The console may always use this command. Other senders need the adoptwindow permission.
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("allium.adoptwindow")) {
            this.plugin.getMessageManager().sendByKey(sender, this.spec().messageKeys().noPermissionKey(), "{cmd}", "allium adopt-window");
            return;
        }
        String[] args = context.args();
        ItemService service = this.plugin.getItemService();
        // With no duration argument, only the remaining time is reported. Any positive remainder
        // is shown rounded up by formatDuration.
        if (args.length == 1) {
            long remaining = service.privilegedAdoptionWindowRemainingMillis();
            this.plugin.getMessageManager().send(sender, Messages.ADOPT_WINDOW_STATUS, "{state}", remaining > 0L ? "open for " + AlliumCommand.formatDuration(remaining) : "closed");
            return;
        }
        if (args.length != 2) {
            context.sendInvalidArgs("/allium adopt-window [<duration>|off]");
            return;
        }
        if (args[1].equalsIgnoreCase("off")) {
            service.disablePrivilegedAdoptionWindow();
            this.plugin.logger().warning("Adoption window closed by " + sender.getName() + ".");
            this.plugin.getMessageManager().send(sender, Messages.ADOPT_WINDOW_CLOSED);
            return;
        }
        long duration = AlliumCommand.parseDuration(args[1]);
        // Unparseable input comes back as -1, and "0s" comes back as 0, so both fail the first
        // test. Anything over one hour is rejected as well; "61m" is 3660000 ms and is refused.
        if (duration <= 0L || duration > MAX_ADOPT_WINDOW_MILLIS) {
            context.sendInvalidArgs("/allium adopt-window <1s-1h, e.g. 10m>|off");
            return;
        }
        service.enablePrivilegedAdoptionWindow(duration);
        // Opening the window is logged as a warning with the sender's name, so every opening
        // leaves a trace in the console log.
        this.plugin.logger().warning("Adoption window opened by " + sender.getName() + " for " + AlliumCommand.formatDuration(duration) + ": pre-recode privileged tools are adopted on first use, and each adoption is logged.");
        this.plugin.getMessageManager().send(sender, Messages.ADOPT_WINDOW_OPENED, "{duration}", AlliumCommand.formatDuration(duration));
    }

    /**
     * Accepts 1 to 7 digits followed by s, m or h, matched against the whole lowercased string,
     * and returns milliseconds. "10M" gives 600000, while "1h30m" or "5" gives -1. Seven digits of
     * hours is about 3.6e13 ms, so the result cannot overflow a long.
     */
    static long parseDuration(String input) {
        Matcher matcher = Pattern.compile("(\\d{1,7})([smh])").matcher(input.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return -1L;
        }
        long value = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "s" -> value * 1000L;
            case "m" -> value * 60000L;
            default -> value * 3600000L;
        };
    }

    static String formatDuration(long millis) {
        // Rounds up to whole seconds, so any non-zero remainder shows at least "1s". For example,
        // 61500 ms becomes 62 s and prints "1m 2s", and 3600000 ms prints "60m 0s". Hours are
        // never shown.
        long seconds = (millis + 999L) / 1000L;
        return seconds >= 60L ? seconds / 60L + "m " + seconds % 60L + "s" : seconds + "s";
    }

    /**
     * Converts entries from the legacy vouchers.yml into powertool files under tools/. It always
     * builds and logs a plan, and writes only with apply. Files that already exist are never
     * overwritten.
     */
    private void importVouchers(CommandSender sender, boolean apply) {
        // Only apply is blocked by a running import. A dry run reads files and plans, but writes
        // nothing.
        if (apply && this.plugin.getImportApplyCoordinator().isApplying()) {
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_FAILED, "{reason}", "another import apply (" + this.plugin.getImportApplyCoordinator().activeDescription() + ") is already running");
            return;
        }
        String sourceName = "plugins/" + this.plugin.getDataFolder().getName() + "/vouchers.yml";
        if (!(this.plugin.getModuleManager().getModule("tools") instanceof ToolsModule tools) || !tools.isEnabled() || tools.powerTools() == null) {
            this.plugin.getMessageManager().send(sender, Messages.MODULE_DISABLED);
            return;
        }
        try {
            File source = LegacyTidy.source(this.plugin.getDataFolder().toPath(), "vouchers.yml").toFile();
            if (!source.isFile()) {
                this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_NO_SOURCE, "{file}", sourceName);
                return;
            }
            // The size check runs before the YAML is parsed, so a file over 1 MiB is refused
            // without being loaded into memory.
            if (source.length() > 0x100000L) {
                throw new IOException(sourceName + " exceeds 1 MiB");
            }
            YamlConfiguration document = new YamlConfiguration();
            document.load(source);
            File powerToolsFolder = new File(this.plugin.getDataFolder(), "tools");
            // Collects every plugin command name and alias from the plugin description,
            // lowercased, plus the bare labels of every rendered command. This set is handed to
            // the voucher plan as its builtIns.
            HashSet<String> builtIns = new HashSet<String>();
            this.plugin.getDescription().getCommands().forEach((name, description) -> {
                builtIns.add(name.toLowerCase(Locale.ROOT));
                if (description.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> builtIns.add(String.valueOf(alias).toLowerCase(Locale.ROOT)));
                }
            });
            this.plugin.getCommandManager().getRenderedCommands().values().forEach(command -> builtIns.addAll(command.spec().bareLabels()));
            PowerToolSettings powerToolSettings = tools.powerTools().settings();
            // The existing-tool lookup reads tools/<name>.yml through existingTool. The validator
            // strips the "allium:" prefix from the voucher id before checking it as a powertool.
            VoucherImport.Context context = new VoucherImport.Context(builtIns, powerToolSettings.consoleAllowlist(), powerToolSettings.blockSelectors(), name -> AlliumCommand.existingTool(new File(powerToolsFolder, name + ".yml")), voucher -> tools.validatePowerTool(String.valueOf(voucher.get("id")).replace("allium:", ""), voucher));
            VoucherImport.Plan plan = VoucherImport.plan(document, context);
            this.plugin.logger().info((apply ? "Voucher import" : "Voucher import (dry run)") + " from " + sourceName + ":");
            for (VoucherImport.Item item : plan.items()) {
                this.plugin.logger().info("  " + item.status() + " " + item.legacyId() + " -> " + (item.toolName() == null ? "(no tool name)" : "tools/" + item.toolName() + ".yml"));
                item.notes().forEach(note -> this.plugin.logger().info("    note: " + note));
            }
            // Only WRITE items are written. The SAME, KEPT and BLOCKED counts are reported for
            // information only.
            long writes = plan.count(VoucherImport.Status.WRITE);
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_REPORT, "{mode}", apply ? "Import" : "Dry run", "{write}", Long.toString(writes), "{same}", Long.toString(plan.count(VoucherImport.Status.SAME)), "{kept}", Long.toString(plan.count(VoucherImport.Status.KEPT)), "{blocked}", Long.toString(plan.count(VoucherImport.Status.BLOCKED)));
            if (!apply) {
                return;
            }
            if (writes == 0L) {
                this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_NOTHING);
                return;
            }
            Files.createDirectories(powerToolsFolder.toPath());
            int applied = 0;
            for (VoucherImport.Item item : plan.items()) {
                if (item.status() != VoucherImport.Status.WRITE || item.document() == null) continue;
                Path target = powerToolsFolder.toPath().resolve(item.toolName() + ".yml");
                // The temp file is created inside the tools folder itself, so the move below stays
                // within one directory.
                Path temp = Files.createTempFile(powerToolsFolder.toPath(), ".voucher-", ".tmp");
                try {
                    Files.writeString(temp, VoucherImport.yaml(item.document()));
                    // Plain move fails if the target exists, so tools created after planning are never overwritten.
                    Files.move(temp, target);
                    ++applied;
                    this.plugin.logger().info("  wrote tools/" + item.toolName() + ".yml (" + item.legacyId() + ")");
                }
                catch (FileAlreadyExistsException e) {
                    this.plugin.logger().warning("  tools/" + item.toolName() + ".yml appeared since the plan; it is kept.");
                }
                finally {
                    // After a successful move the temp file no longer exists and this does
                    // nothing. After a failed write or a refused move it removes the leftover
                    // file.
                    Files.deleteIfExists(temp);
                }
            }
            // Power tools are reloaded after the loop even if every write was skipped, so the
            // module picks up whatever files now exist.
            tools.reloadPowerTools();
            this.plugin.logger().info("Voucher import wrote " + applied + " powertool(s). Give them with /pt give <player> <tool>; vouchers players already hold become these tools when used while /allium adopt-window is open.");
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_APPLIED, "{write}", Integer.toString(applied));
        }
        catch (IOException | InvalidConfigurationException | RuntimeException e) {
            // Only the first line of a multi-line message is used. A message-less exception is
            // reported by its class name, and RuntimeException is caught too, so both the console
            // and the sender always get a reason.
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage().lines().findFirst().orElse("");
            this.plugin.logger().warning("Voucher import failed: " + reason);
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_VOUCHERS_FAILED, "{reason}", reason);
        }
    }

    /**
     * Returns null when the file is missing and an empty string when it cannot be read or parsed.
     * Otherwise it returns the file re-serialized by YamlConfiguration, not its raw bytes.
     */
    @Nullable
    private static String existingTool(File file) {
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration existing = new YamlConfiguration();
        try {
            existing.load(file);
        }
        catch (IOException | InvalidConfigurationException ignored) {
            return "";
        }
        return existing.saveToString();
    }

    /**
     * Imports the legacy lang.yml into the active locale's file under lang/. Like the voucher
     * import, it logs a plan, sends counts, and writes only with apply.
     */
    private void importLang(CommandSender sender, boolean apply) {
        String sourceName = "plugins/" + this.plugin.getDataFolder().getName() + "/lang.yml";
        try {
            if (!Files.isRegularFile(LegacyTidy.source(this.plugin.getDataFolder().toPath(), "lang.yml"))) {
                this.plugin.getMessageManager().send(sender, Messages.IMPORT_LANG_NO_SOURCE, "{file}", sourceName);
                return;
            }
            String locale = this.plugin.getLanguageManager().getActiveLocale();
            // The plan is built for the locale that is active now. It can read bundled plugin
            // resources through getResource.
            LegacyLangImporter.Plan plan = LegacyLangImporter.plan(this.plugin.getDataFolder(), locale, this.plugin::getResource);
            String target = "lang/" + locale + ".yml";
            this.plugin.logger().info((apply ? "Lang import" : "Lang import (dry run)") + " from " + sourceName + " into " + target + ":");
            for (LegacyLangImporter.Item item : plan.items()) {
                LegacyLangImport.Entry entry = item.entry();
                this.plugin.logger().info("  " + item.status() + " " + entry.legacyKey() + " -> " + entry.key() + (entry.sound() == null ? "" : " (sound " + entry.sound() + (entry.volume() == null ? "" : " " + entry.volume()) + (entry.pitch() == null ? "" : " " + entry.pitch()) + ")"));
            }
            plan.report().notes().forEach(note -> this.plugin.logger().info("  note: " + note));
            List<String> unmapped = plan.report().unmapped();
            if (!unmapped.isEmpty()) {
                // The console line lists at most 25 unmapped keys, then appends ", ..." when there
                // are more. The sender always gets the full count.
                this.plugin.logger().info("  not portable yet (" + unmapped.size() + "): " + String.join(", ", unmapped.subList(0, Math.min(25, unmapped.size()))) + (unmapped.size() > 25 ? ", ..." : ""));
            }
            long writes = plan.count(LegacyLangImporter.Status.WRITE);
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_LANG_REPORT, "{mode}", apply ? "Import" : "Dry run", "{write}", Long.toString(writes), "{same}", Long.toString(plan.count(LegacyLangImporter.Status.SAME)), "{kept}", Long.toString(plan.count(LegacyLangImporter.Status.KEPT)), "{unmapped}", Integer.toString(unmapped.size()));
            if (!apply) {
                return;
            }
            if (writes == 0L) {
                this.plugin.getMessageManager().send(sender, Messages.IMPORT_LANG_NOTHING, "{file}", target);
                return;
            }
            // Writing returns the backup file it made. The language manager is reloaded right
            // afterwards so the imported messages take effect without a restart.
            File backup = LegacyLangImporter.apply(plan);
            this.plugin.getLanguageManager().reload();
            this.plugin.logger().info("Lang import wrote " + writes + " message(s) into " + target + "; backup " + backup.getName() + ".");
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_LANG_APPLIED, "{write}", Long.toString(writes), "{file}", target, "{backup}", backup.getName());
        }
        catch (IOException | InvalidConfigurationException | RuntimeException e) {
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage().lines().findFirst().orElse("");
            this.plugin.logger().warning("Lang import failed: " + reason);
            this.plugin.getMessageManager().send(sender, Messages.IMPORT_LANG_FAILED, "{reason}", reason);
        }
    }
}
