/*
 * Handles the powertool command family: execute normalizes the label, sends the toggle, list and
 * tools alias labels straight to their handlers, and otherwise dispatches on the first argument to
 * handlers for editing the held item's bindings, managing saved tool files, giving tools,
 * toggling, reloading or showing help. The editing handlers share one sequence: check a
 * permission, require a player holding a non-air main-hand item, parse the arguments, read the
 * item's editable parameters, build an updated binding, write it back with writeInline, set the
 * stack back into the main hand and report. PowerToolBehavior and ToolsModule come from suppliers
 * on every call, so either may be null, and a null behavior makes both execution and tab
 * completion bail out early. Tab completion repeats the label and subcommand routing and suggests
 * values based on the token before the cursor.
 */
package codes.castled.allium.command.tools;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.CommandUsageCard;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.powertool.PowerToolAction;
import codes.castled.allium.tool.powertool.PowerToolBehavior;
import codes.castled.allium.tool.powertool.PowerToolBinding;
import codes.castled.allium.tool.powertool.PowerToolCodec;
import codes.castled.allium.tool.powertool.PowerToolCooldownScope;
import codes.castled.allium.tool.powertool.PowerToolDurations;
import codes.castled.allium.tool.powertool.PowerToolGrants;
import codes.castled.allium.tool.powertool.PowerToolParameters;
import codes.castled.allium.tool.powertool.PowerToolSecurity;
import codes.castled.allium.tool.powertool.PowerToolSettings;
import codes.castled.allium.tool.powertool.PowerToolTrigger;
import codes.castled.allium.tool.powertool.PowerToolUses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /powertool} command tree: binding actions to the held item, saved tool files,
 * distribution, toggling and reloading.
 */
public final class PowerToolCommand implements SpecCommandHandler {

    /**
     * In this class only tab completion checks this node; execute never tests it before
     * dispatching.
     */
    public static final String PERM_BASE = "allium.powertool";
    public static final String PERM_EDIT = "allium.powertool.edit"; // binding/flag editing
    public static final String PERM_CONSOLE = "allium.powertool.console"; // console-run actions
    public static final String PERM_SAVE = "allium.powertool.save"; // saved-tool files + enable/disable
    /**
     * Needed for bind, and accepted as an alternative to PERM_EDIT by clear/unbind.
     */
    public static final String PERM_BIND = "allium.powertool.bind";
    /**
     * Covers both get, which gives to the sender, and give, which targets another player.
     */
    public static final String PERM_GIVE = "allium.powertool.give";
    public static final String PERM_TOGGLE = "allium.powertool.toggle";
    /**
     * Also accepted as an alternative to PERM_SAVE by enable and disable.
     */
    public static final String PERM_RELOAD = "allium.powertool.reload";

    /**
     * Feeds only first-argument tab completion. It lists canonical names, not the aliases execute
     * also accepts (rm, cd, permission, fishing, del). It does include unbind, which runs the same
     * handler as clear.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "add", "set", "remove", "clear", "cooldown", "perm", "uses", "cancel", "sneak", "hand", "fish",
            "info", "save", "delete", "bind", "unbind", "enable", "disable",
            "get", "give", "list", "toggle", "reload", "help");

    /**
     * Suggested by completion for add and set. The parser in handleAddOrSet also accepts long
     * spellings that are not listed here: --cooldown-id, --permission, --fishing and
     * --visual-cooldown.
     */
    private static final List<String> FLAGS = List.of(
            "--t", "--trigger", "--as", "--cd", "--cooldown", "--scope", "--cdid",
            "--delay", "--perm", "--sneak", "--hand", "--fish", "--cancel", "--visualcd",
            "--param", "--required");

    private final PluginStart plugin;
    /**
     * Resolved again on every command and completion rather than cached, so a null result has to
     * be handled at each use.
     */
    private final Supplier<PowerToolBehavior> behaviorSupplier;
    private final Supplier<ToolsModule> toolsModuleSupplier;

    public PowerToolCommand(PluginStart plugin, Supplier<PowerToolBehavior> behaviorSupplier,
                            Supplier<ToolsModule> toolsModuleSupplier) {
        this.plugin = plugin;
        this.behaviorSupplier = behaviorSupplier;
        this.toolsModuleSupplier = toolsModuleSupplier;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.POWERTOOL;
    }

    /**
     * Routes one invocation: it bails out when no behavior is available, handles the alias labels,
     * opens the settings screen or shows usage when there are no arguments, and otherwise switches
     * on the lowercased first argument.
     */
    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        PowerToolBehavior behavior = behaviorSupplier.get();
        if (behavior == null) {
            send(sender, Messages.POWERTOOL_UNAVAILABLE);
            return;
        }
        // The label is lowercased before the namespace prefix is stripped, so "Allium:PTT" becomes
        // "ptt" and matches the alias checks below.
        String label = context.label().toLowerCase(Locale.ROOT);
        if (label.contains(":")) label = label.substring(label.indexOf(':') + 1);

        // Toggle aliases skip the subcommand parser completely, so any arguments given to them are
        // ignored.
        if (label.equals("ptt") || label.equals("powertooltoggle") || label.equals("pttoggle")) {
            handleToggle(sender, behavior);
            return;
        }
        if (label.equals("powertoollist") || label.equals("ptlist")) {
            // The list aliases accept no arguments and call handleInfo with an empty array, so
            // they describe the held item rather than listing saved tools.
            if (args.length != 0) context.sendInvalidArgs("/" + label); else handleInfo(sender, behavior, args);
            return;
        }
        // The tools label goes to handleList with every argument, and only the first one is used
        // as a name filter.
        if (label.equals("tools")) {
            handleList(sender, behavior, args);
            return;
        }
        // No arguments: open the settings GUI's powertool page for a player, otherwise show usage.
        if (args.length == 0) {
            // Bukkit's ServicesManager.load returns null when no SettingsPresentation provider is
            // registered. A console sender, a missing provider or open returning false all fall
            // through to the usage message.
            SettingsPresentation presentation = plugin.getServer().getServicesManager()
                    .load(SettingsPresentation.class);
            if (sender instanceof Player player
                    && presentation != null
                    && presentation.open(player, SettingsPresentation.Screen.POWERTOOLS)) return;
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // The check uses the lowercased copy, but tail copies the original args, so command text
        // keeps its case. Example: "/pt /sudo Steve hi" gives args ["/sudo","Steve","hi"] and tail
        // ["command","/sudo","Steve","hi"]. handleAddOrSet then reads "command" as the action type
        // and "/sudo Steve hi" as its arguments. Flags cannot be used with this shortcut, because
        // the first token is not a "--" flag.
        if (sub.startsWith("/")) {
            // `/pt /sudo ...` shortcut: treat the whole thing as the command action.
            String[] tail = new String[args.length + 1];
            tail[0] = "command";
            System.arraycopy(args, 0, tail, 1, args.length);
            handleAddOrSet(sender, behavior, tail, -1);
            return;
        }
        // Strips the subcommand token. Every handler below gets its arguments starting at index 0.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "add" -> handleAddOrSet(sender, behavior, rest, -1);
            case "set" -> handleSet(sender, behavior, rest);
            case "remove", "rm" -> handleRemove(sender, behavior, rest);
            // unbind and clear both run handleClear, so unbind means clear here, not remove.
            case "clear", "unbind" -> handleClear(sender, behavior);
            case "cooldown", "cd" -> handleCooldown(sender, behavior, rest);
            case "perm", "permission" -> handlePermission(sender, behavior, rest);
            case "uses" -> handleUses(sender, behavior, rest);
            case "cancel" -> handleCancel(sender, behavior, rest);
            case "sneak" -> handleSneak(sender, behavior, rest);
            case "hand" -> handleHand(sender, behavior, rest);
            case "fish", "fishing" -> handleFish(sender, behavior, rest);
            case "info" -> handleInfo(sender, behavior, rest);
            case "save" -> handleSave(sender, behavior, rest);
            case "delete", "del" -> handleDelete(sender, behavior, rest);
            case "bind" -> handleBind(sender, behavior, rest);
            case "enable" -> handleSetEnabled(sender, behavior, rest, true);
            case "disable" -> handleSetEnabled(sender, behavior, rest, false);
            case "get" -> handleGet(sender, behavior, rest);
            case "give" -> handleGive(sender, behavior, rest);
            case "list" -> handleList(sender, behavior, rest);
            case "toggle" -> handleToggle(sender, behavior);
            case "reload" -> handleReload(sender, behavior);
            case "help" -> {
                // An unknown or missing help topic makes handleHelpTopic return false, and the
                // general usage is shown instead.
                if (!handleHelpTopic(sender, behavior, rest)) context.sendInvalidArgs(spec().selfUsage());
            }
            default -> context.sendInvalidArgs(spec().selfUsage());
        }
    }

    // --- binding commands ---------------------------------------------------

    private void handleSet(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // At least an index and an action token are required, so "/pt set 2" alone only shows
        // usage.
        if (args.length < 2) {
            usage(sender, "/pt set <index> [flags...] <action> [args...]");
            return;
        }
        int index;
        try {
            // Converts the user's 1-based index to 0-based, so "2" becomes 1. Text or values
            // outside int range throw NumberFormatException. The upper bound can only be checked
            // later in handleAddOrSet, once the target trigger's binding is known.
            index = Integer.parseInt(args[0]) - 1;
        } catch (NumberFormatException ex) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be a number starting at 1");
            return;
        }
        if (index < 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be >= 1");
            return;
        }
        // A replaceIndex of 0 or more tells handleAddOrSet to replace that action instead of
        // appending.
        handleAddOrSet(sender, behavior, Arrays.copyOfRange(args, 1, args.length), index);
    }

    /**
     * Shared by add, set and the slash shortcut: a replaceIndex of -1 appends, and 0 or more
     * replaces. Flags are parsed first, then the action is validated and security-checked. Only
     * after that is the binding for the resolved trigger read, adjusted and written back, so any
     * rejection leaves the item untouched.
     */
    private void handleAddOrSet(CommandSender sender, PowerToolBehavior behavior, String[] args, int replaceIndex) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;

        // Binding-level options start as null so that a missing flag keeps the existing binding's
        // value. That is why cancel and visual are boxed Booleans rather than primitives. The
        // action-level values start at defaults (no cooldown, player scope, no delay).
        PowerToolTrigger trigger = null;
        boolean console = false;
        long cooldownMs = 0;
        PowerToolCooldownScope cooldownScope = PowerToolCooldownScope.PLAYER;
        String cooldownId = null;
        long delayTicks = 0;
        String perm = null;
        String sneak = null;
        String hand = null;
        List<String> fishing = null;
        Boolean cancel = null;
        Boolean visual = null;
        boolean required = false;
        Map<String, Object> params = new LinkedHashMap<>();
        int index;
        // Consumes leading "--" tokens in flag/value pairs and stops at the first other token,
        // which becomes the action. Example: ["--t","left","--cd","5s","message","hi"] leaves
        // index at 4, pointing at "message".
        for (index = 0; index < args.length && args[index].startsWith("--"); index++) {
            String flag = args[index].toLowerCase(Locale.ROOT);
            // Every flag takes a value, so a flag as the last token is rejected here and does not
            // swallow the action.
            if (index + 1 >= args.length) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "missing value for " + flag);
                return;
            }
            // The pre-increment moves past the value, and the loop's own index++ then lands on the
            // next flag or the action.
            String value = args[++index];
            switch (flag) {
                case "--t", "--trigger" -> {
                    trigger = PowerToolTrigger.parse(value);
                    if (trigger == null) {
                        send(sender, Messages.POWERTOOL_INVALID_TRIGGER,
                                "{trigger}", value, "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
                        return;
                    }
                }
                case "--as" -> {
                    // Accepts the one-letter forms c and p, case-insensitively.
                    if ("console".equalsIgnoreCase(value) || "c".equalsIgnoreCase(value)) {
                        console = true;
                    } else if ("player".equalsIgnoreCase(value) || "p".equalsIgnoreCase(value)) {
                        console = false;
                    } else {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--as must be player or console");
                        return;
                    }
                }
                case "--cd", "--cooldown" -> {
                    try {
                        // Parse failures arrive as IllegalArgumentException (NumberFormatException
                        // is a subclass), and its message is passed on to the sender as the
                        // reason.
                        cooldownMs = PowerToolDurations.parseMillis(value);
                    } catch (IllegalArgumentException ex) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", ex.getMessage());
                        return;
                    }
                }
                case "--scope" -> {
                    cooldownScope = PowerToolCooldownScope.parse(value);
                    if (cooldownScope == null) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--scope must be player, item, or global");
                        return;
                    }
                }
                case "--cdid", "--cooldown-id" -> cooldownId = value;
                case "--delay" -> {
                    try {
                        // The delay is parsed as a duration in milliseconds and stored in ticks,
                        // the unit PowerToolAction receives.
                        delayTicks = PowerToolDurations.millisToTicks(PowerToolDurations.parseMillis(value));
                    } catch (IllegalArgumentException ex) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", ex.getMessage());
                        return;
                    }
                }
                // Permission nodes are lowercased. Flag names are lowercased too, but most values
                // keep their case.
                case "--perm", "--permission" -> perm = value.toLowerCase(Locale.ROOT);
                case "--sneak" -> {
                    String state = value.toLowerCase(Locale.ROOT);
                    // Uses the same three states that /pt sneak accepts.
                    if (!Set.of("any", "require", "disallow").contains(state)) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--sneak must be any, require, or disallow");
                        return;
                    }
                    sneak = state;
                }
                case "--hand" -> {
                    String choice = value.toLowerCase(Locale.ROOT);
                    if (!Set.of("main", "off", "both").contains(choice)) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--hand must be main, off, or both");
                        return;
                    }
                    hand = choice;
                }
                case "--fish", "--fishing" -> {
                    // fishStates returns an empty list for "any", which clears the filter, and
                    // null for an unknown state.
                    fishing = fishStates(value);
                    if (fishing == null) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}",
                                "--fish takes any or states: " + String.join(", ", PowerToolBinding.FISH_STATES));
                        return;
                    }
                }
                // Boolean.parseBoolean treats anything other than a case-insensitive "true" as
                // false, so "--cancel yes" stores false.
                case "--cancel" -> cancel = Boolean.parseBoolean(value);
                case "--visualcd", "--visual-cooldown" -> visual = Boolean.parseBoolean(value);
                case "--required" -> required = Boolean.parseBoolean(value);
                case "--param" -> {
                    // Splits at the first '='. The check rejects an empty key ("=5", eq is 0), a
                    // value with no '=' (eq is -1) and an empty value ("k=", eq at the last
                    // index). "a=b=c" gives key "a" and value "b=c". Repeating a key overwrites
                    // it, while the LinkedHashMap keeps first-insertion order.
                    int eq = value.indexOf('=');
                    if (eq <= 0 || eq == value.length() - 1) {
                        send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--param must be key=value");
                        return;
                    }
                    params.put(value.substring(0, eq).trim(), parseParamValue(value.substring(eq + 1).trim()));
                }
                // One unknown flag aborts the whole command, so no partial edit is written.
                default -> {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "unknown flag " + flag);
                    return;
                }
            }
        }
        // Every token was a flag, so there is no action to bind.
        if (index >= args.length) {
            usage(sender, "/pt add [--t <trigger>] [--cd <dur>] [--delay <dur>] [--perm <node>] <action> [args...]");
            return;
        }
        String first = args[index];
        String actionType;
        String actionArgs;
        // A bare command line becomes a command or console action, and the whole remaining text,
        // including the leading slash, is its argument. Otherwise the first token is normalized
        // and must exist in the action registry, and the tokens after it are joined with spaces,
        // or null when there are none.
        if (first.startsWith("/")) {
            // Bare command line: run as the player by default, or in the console behind --as console.
            actionType = console ? "console" : "command";
            actionArgs = String.join(" ", Arrays.copyOfRange(args, index, args.length));
        } else {
            actionType = PowerToolAction.normalizeType(first);
            if (behavior.actions().get(actionType) == null) {
                send(sender, Messages.POWERTOOL_INVALID_ACTION,
                        "{action}", first, "{actions}", String.join(", ", behavior.actions().actionIds()));
                return;
            }
            actionArgs = index + 1 < args.length ? String.join(" ", Arrays.copyOfRange(args, index + 1, args.length)) : null;
        }
        // Selecting the console action type sets the console flag even without --as console, so
        // the permission and allowlist checks below always cover it. "--as console" also marks
        // non-command actions as console.
        if ("console".equals(actionType)) console = true;
        if (console && !sender.hasPermission(PERM_CONSOLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // These action types cannot work without an argument. Null (no tokens) and whitespace-only
        // text are both rejected.
        if (("command".equals(actionType) || "console".equals(actionType) || "message".equals(actionType)
                || "actionbar".equals(actionType) || "sound".equals(actionType)
                || "particle".equals(actionType) || "potion".equals(actionType) || "grant".equals(actionType))
                && (actionArgs == null || actionArgs.isBlank())) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "action '" + actionType + "' requires an argument");
            return;
        }
        if ("grant".equals(actionType)) {
            // Every grant entry must be a permission node or weight:node. Only the first bad entry
            // is reported.
            String bad = PowerToolGrants.firstInvalid(actionArgs);
            if (bad != null) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}",
                        "'" + bad + "' is not a permission node or weight:node");
                return;
            }
        }
        if ("block_replace".equals(actionType)) {
            // Sanity-check the tunings at authoring time so a typo fails here, not
            // as a silent no-op on every swing.
            String problem = validateBlockReplaceParams(params);
            if (problem != null) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", problem);
                return;
            }
        }
        // Required actions may not be delayed, so this combination is refused when the tool is
        // authored.
        if (required && delayTicks > 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "a required action cannot have a delay");
            return;
        }
        // The allowlist and selector checks run on the cleaned command, and that cleaned form is
        // what appears in the rejection message. Selectors are only checked when the
        // blockSelectors setting is on.
        if (console && actionArgs != null) {
            String command = PowerToolSecurity.cleanCommand(actionArgs);
            if (!PowerToolSecurity.isConsoleCommandAllowed(command, behavior.settings().consoleAllowlist())) {
                send(sender, Messages.POWERTOOL_CONSOLE_BLOCKED, "{command}", command);
                return;
            }
            if (behavior.settings().blockSelectors() && PowerToolSecurity.containsSelectors(command)) {
                send(sender, Messages.POWERTOOL_SELECTOR_BLOCKED);
                return;
            }
        }

        // The trigger is chosen in priority order: an explicit --t, then ON_FISH when --fish was
        // given, then the default for the action type. Example: "/pt add tree_fell" with no flags
        // binds to ON_BREAK.
        PowerToolTrigger target = trigger != null ? trigger
                : fishing != null ? PowerToolTrigger.ON_FISH : defaultTriggerFor(actionType);
        // Only reachable when --t named some other trigger alongside --fish, because without --t
        // the fish flag already forces ON_FISH.
        if (fishing != null && target != PowerToolTrigger.ON_FISH) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--fish only applies to the on-fish trigger");
            return;
        }
        PowerToolAction action = new PowerToolAction(actionType, actionArgs, console, cooldownMs,
                cooldownScope, cooldownId, delayTicks, perm, params, required);

        // Reads the held item's editable parameters. A trigger with no binding yet starts from an
        // empty binding for that trigger.
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolParameters parameters = decoded.parameters();
        PowerToolBinding existing = parameters.binding(target);
        PowerToolBinding binding = existing != null ? existing : PowerToolBinding.empty(target);
        // Binding-level options are applied before the action is added or replaced, so they take
        // effect in set mode as well. Only flags that were actually given change anything.
        if (sneak != null) binding = binding.withSneak(sneak);
        if (hand != null) binding = binding.withHand(hand);
        if (fishing != null) binding = binding.withFishing(fishing);
        if (cancel != null) binding = binding.withCancelInteraction(cancel);
        // --visualcd only flips the visual flag. The binding's existing cooldown length, scope and
        // id are passed back unchanged.
        if (visual != null) binding = binding.withCooldown(binding.cooldownMillis(), binding.cooldownScope(),
                binding.cooldownId(), visual);
        PowerToolBinding updated;
        if (replaceIndex >= 0) {
            // Example: the trigger has 2 actions and the user runs "/pt set 3 ...", so
            // replaceIndex is 2, which is not below 2, and the command is rejected with "only has
            // 2 action(s)".
            if (replaceIndex >= binding.actions().size()) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}",
                        "trigger '" + target.id() + "' only has " + binding.actions().size() + " action(s)");
                return;
            }
            updated = binding.withActionReplaced(replaceIndex, action);
        } else {
            updated = binding.withActionAdded(action);
        }
        // Writes the new parameters with the item's existing use permission taken from the decoded
        // data, so adding an action never changes it. The edited stack is then set back into the
        // main hand.
        behavior.writeInline(item, parameters.withBinding(target, updated), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        // The reported index is 1-based: for set it is replaceIndex + 1, and for add it is the new
        // action count, which is the appended action's position.
        send(sender, replaceIndex >= 0 ? Messages.POWERTOOL_ACTION_SET : Messages.POWERTOOL_ACTION_ADDED,
                "{trigger}", target.id(), "{action}", action.describe(),
                "{index}", Integer.toString(replaceIndex >= 0 ? replaceIndex + 1 : updated.actions().size()));
    }

    /** The trigger an action type binds to when no {@code --t} is given; right-click otherwise. */
    private static PowerToolTrigger defaultTriggerFor(String actionType) {
        return switch (actionType) {
            case "release" -> PowerToolTrigger.DROP;
            case "tree_fell" -> PowerToolTrigger.ON_BREAK;
            case "ride", "mount", "disarm" -> PowerToolTrigger.ON_INTERACT_ENTITY;
            default -> PowerToolTrigger.RIGHT;
        };
    }

    /**
     * With only a trigger, removes that trigger's whole binding. With a trigger and a 1-based
     * index, removes one action. With no arguments, the right-click binding is removed.
     */
    private void handleRemove(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;

        PowerToolTrigger trigger = args.length >= 1 ? PowerToolTrigger.parse(args[0]) : PowerToolTrigger.RIGHT;
        // Only reachable when args[0] exists, because the no-argument case defaults to RIGHT and
        // is never null.
        if (trigger == null) {
            send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[0],
                    "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolParameters parameters = decoded.parameters();
        PowerToolBinding existing = parameters.binding(trigger);
        // A binding with no actions counts as absent, so removing from it reports that there is no
        // binding.
        if (existing == null || existing.actions().isEmpty()) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        if (args.length >= 2) {
            int index;
            try {
                index = Integer.parseInt(args[1]) - 1;
            } catch (NumberFormatException ex) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "index must be a number");
                return;
            }
            // Example: with 3 actions, "/pt remove right 4" gives index 3, which is out of range,
            // and the reply shows the range 1-3.
            if (index < 0 || index >= existing.actions().size()) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}",
                        "index out of range (1-" + existing.actions().size() + ")");
                return;
            }
            PowerToolBinding trimmed = existing.withActionRemoved(index);
            // When the last action is removed, the whole binding is dropped (written as null)
            // rather than kept with no actions.
            parameters = parameters.withBinding(trigger, trimmed.actions().isEmpty() ? null : trimmed);
        } else {
            parameters = parameters.withBinding(trigger, null);
        }
        behavior.writeInline(item, parameters, decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_REMOVED, "{trigger}", trigger.id());
    }

    private void handleClear(CommandSender sender, PowerToolBehavior behavior) {
        // Either PERM_EDIT or PERM_BIND is enough, unlike the other editing handlers, which need
        // PERM_EDIT.
        if (!sender.hasPermission(PERM_EDIT) && !sender.hasPermission(PERM_BIND)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        // clearHeld reports whether the item was a powertool. The stack is set back into the main
        // hand in both cases, and only the message differs.
        boolean cleared = behavior.clearHeld(item);
        player.getInventory().setItemInMainHand(item);
        send(sender, cleared ? Messages.POWERTOOL_CLEARED : Messages.POWERTOOL_NOT_A_POWERTOOL);
    }

    /**
     * Sets a binding-level cooldown on an existing binding. It does not create one, so a trigger
     * without a binding is rejected.
     */
    private void handleCooldown(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        PowerToolCooldownScope scope = PowerToolCooldownScope.PLAYER;
        String cooldownId = null;
        boolean visual = false;
        String amount = null;
        // A flag consumes the next token only when one exists. The first other token becomes the
        // duration and later extras are ignored. A dangling flag such as a trailing "--scope" can
        // itself become the amount and then fail to parse.
        for (int i = 0; i < args.length; i++) {
            String token = args[i];
            if (("--t".equalsIgnoreCase(token) || "--trigger".equalsIgnoreCase(token)) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}",
                            String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if ("--scope".equalsIgnoreCase(token) && i + 1 < args.length) {
                scope = PowerToolCooldownScope.parse(args[++i]);
                if (scope == null) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "--scope must be player, item, or global");
                    return;
                }
            } else if (("--id".equalsIgnoreCase(token) || "--cdid".equalsIgnoreCase(token)) && i + 1 < args.length) {
                cooldownId = args[++i];
            } else if ("--visual".equalsIgnoreCase(token) && i + 1 < args.length) {
                visual = Boolean.parseBoolean(args[++i]);
            } else if (amount == null) {
                amount = token;
            }
        }
        // All four cooldown values are passed on each run, and unspecified ones fall back to the
        // defaults above. Running "/pt cooldown 5s" therefore resets the scope to player, clears
        // the id and turns the visual display off.
        if (amount == null) {
            usage(sender, "/pt cooldown [--t <trigger>] <duration> [--scope player|item|global] [--id <id>] [--visual true|false]");
            return;
        }
        long millis;
        try {
            millis = PowerToolDurations.parseMillis(amount);
        } catch (IllegalArgumentException ex) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", ex.getMessage());
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolBinding binding = decoded.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        binding = binding.withCooldown(millis, scope, cooldownId, visual);
        behavior.writeInline(item, decoded.parameters().withBinding(trigger, binding), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        // A duration of zero or less is shown as "none". Otherwise the reply is the formatted
        // duration followed by the scope id in brackets.
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "cooldown (" + trigger.id() + ")",
                "{value}", millis <= 0 ? "none" : PowerToolDurations.formatMillis(millis) + " [" + scope.id() + "]");
    }

    private void handlePermission(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        // A null trigger means the tool-wide use permission is being edited. A --t selects one
        // binding's permission, and a later --tool switches back to tool-wide.
        PowerToolTrigger trigger = null;
        String value = null;
        for (int i = 0; i < args.length; i++) {
            String token = args[i];
            if (("--t".equalsIgnoreCase(token) || "--trigger".equalsIgnoreCase(token)) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}",
                            String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if ("--tool".equalsIgnoreCase(token)) {
                trigger = null;
            } else if (value == null) {
                value = token;
            }
        }
        if (value == null) {
            usage(sender, "/pt perm [--t <trigger>] <permission|none>");
            return;
        }
        // "none" or "clear" (any case) removes the permission. Any other value is trimmed and
        // lowercased.
        String permission = ("none".equalsIgnoreCase(value) || "clear".equalsIgnoreCase(value)) ? null
                : value.trim().toLowerCase(Locale.ROOT);
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        // The tool-wide permission is written through writeInline's permission argument with the
        // parameters unchanged, and only items that already have bindings qualify.
        if (trigger == null) {
            if (!decoded.parameters().hasBindings()) {
                send(sender, Messages.POWERTOOL_NOT_A_POWERTOOL);
                return;
            }
            behavior.writeInline(item, decoded.parameters(), permission);
            player.getInventory().setItemInMainHand(item);
            send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "use-permission",
                    "{value}", permission == null ? "none" : permission);
            return;
        }
        PowerToolBinding binding = decoded.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        // A per-binding permission leaves the tool-wide use permission exactly as it was decoded.
        binding = binding.withPermission(permission);
        behavior.writeInline(item, decoded.parameters().withBinding(trigger, binding), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "permission (" + trigger.id() + ")",
                "{value}", permission == null ? "none" : permission);
    }

    /**
     * Replaces the tool's use limit. The first argument is the maximum and the options follow it.
     * Options that are left out take the defaults here rather than keeping the old values.
     */
    private void handleUses(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        if (args.length == 0) {
            usage(sender, "/pt uses <max|unlimited> [--consume true|false] [--recharge <duration>] [--bypassable true|false]");
            return;
        }
        int max;
        // Both "unlimited" and "-1" select unlimited. Any other number must be from 1 to 10000, so
        // "0" is rejected.
        if ("unlimited".equalsIgnoreCase(args[0]) || "-1".equals(args[0])) {
            max = -1;
        } else {
            try {
                max = Integer.parseInt(args[0]);
            } catch (NumberFormatException ex) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "uses must be a number or 'unlimited'");
                return;
            }
            if (max < 1 || max > 10_000) {
                send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "uses must be between 1 and 10000 (or unlimited)");
                return;
            }
        }
        boolean consume = false;
        boolean bypassable = true;
        int recharge = 0;
        // Options are read from the second argument on. Unrecognized tokens and a flag with no
        // following value are silently ignored.
        for (int i = 1; i < args.length; i++) {
            if ("--consume".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                consume = Boolean.parseBoolean(args[++i]);
            } else if ("--bypassable".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                bypassable = Boolean.parseBoolean(args[++i]);
            } else if ("--recharge".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                try {
                    // The recharge is stored in whole seconds, truncated and capped at 86400.
                    // Example: "90s" parses to 90000 ms, which gives 90. A sub-second value gives
                    // 0, which means no recharge.
                    recharge = (int) Math.min(86_400, PowerToolDurations.parseMillis(args[++i]) / 1000L);
                } catch (IllegalArgumentException ex) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", ex.getMessage());
                    return;
                }
            }
        }
        // Unlimited ignores every option. A limited value passes !consume as its fourth component,
        // so that component always tracks the consume flag.
        PowerToolUses uses = max < 0
                ? PowerToolUses.UNLIMITED
                : new PowerToolUses(max, consume, recharge, !consume, bypassable);
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        behavior.writeInline(item, decoded.parameters().withUses(uses), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        // Example: 5 uses with --consume true and a 60s recharge reports "5 (consume) (recharge
        // 60s)". " (spent by everyone)" is added only when bypassable is false.
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "uses", "{value}",
                uses.isLimited()
                        ? uses.max() + (consume ? " (consume)" : "")
                        + (recharge > 0 ? " (recharge " + recharge + "s)" : "")
                        + (bypassable ? "" : " (spent by everyone)")
                        : "unlimited");
    }

    private void handleCancel(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        // Defaults to the right-click trigger. Only the first non-flag token is used as the value.
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String value = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}",
                            String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (value == null) {
                value = args[i];
            }
        }
        if (value == null) {
            usage(sender, "/pt cancel [--t <trigger>] <true|false>");
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolBinding binding = decoded.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        // Parsed only after the binding is found. Any word other than "true" sets cancel to false,
        // so it never shows usage for a bad value.
        boolean cancel = Boolean.parseBoolean(value);
        binding = binding.withCancelInteraction(cancel);
        behavior.writeInline(item, decoded.parameters().withBinding(trigger, binding), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "cancel (" + trigger.id() + ")",
                "{value}", Boolean.toString(cancel));
    }

    private void handleSneak(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String value = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}",
                            String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (value == null) {
                // Lowercased here so the set check below, and the stored state, are
                // case-insensitive.
                value = args[i].toLowerCase(Locale.ROOT);
            }
        }
        // A missing or unrecognized state shows usage rather than an invalid-value message.
        if (value == null || !Set.of("any", "require", "disallow").contains(value)) {
            usage(sender, "/pt sneak [--t <trigger>] <any|require|disallow>");
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolBinding binding = decoded.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        binding = binding.withSneak(value);
        behavior.writeInline(item, decoded.parameters().withBinding(trigger, binding), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "sneak (" + trigger.id() + ")", "{value}", value);
    }

    /** Parses fishing-state words: nothing or 'any' clears the filter, anything else must
     *  all be real states — an unknown state returns null. */
    private static List<String> fishStates(String raw) {
        List<String> result = new ArrayList<>();
        // Splits on runs of commas and/or whitespace, so "a, b c" gives three tokens. A leading
        // separator produces an empty first token, which is skipped. "any" is skipped even when
        // mixed with states, so it only clears the filter when it is the only word. Each state is
        // normalized through PowerToolBinding.fishState.
        for (String token : raw.split("[,\\s]+")) {
            if (token.isBlank() || token.equalsIgnoreCase("any")) continue;
            String state = PowerToolBinding.fishState(token);
            if (state == null) return null;
            result.add(state);
        }
        return result;
    }

    /** {@code /pt fish [--t] <state...>|any} — gate an on-fish binding on fishing states
     *  without rewriting its actions. */
    private void handleFish(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // Always edits the ON_FISH binding. A --t is accepted only to confirm that trigger, and
        // naming any other trigger is an error.
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        List<String> raw = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                if (PowerToolTrigger.parse(args[++i]) != PowerToolTrigger.ON_FISH) {
                    send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "fishing states only apply to the on-fish trigger");
                    return;
                }
            } else {
                // Tokens are gathered and then joined with spaces, so fishStates re-splits them
                // and comma-separated or space-separated input both work.
                raw.add(args[i]);
            }
        }
        // No state tokens and an unknown state both lead to null and the usage message. An
        // explicit "any" leads to an empty list, which clears the filter.
        List<String> states = raw.isEmpty() ? null : fishStates(String.join(" ", raw));
        if (states == null) {
            usage(sender, "/pt fish [--t on-fish] <any|" + String.join("|", PowerToolBinding.FISH_STATES) + "...>");
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolBinding binding = decoded.parameters().binding(PowerToolTrigger.ON_FISH);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", PowerToolTrigger.ON_FISH.id());
            return;
        }
        behavior.writeInline(item, decoded.parameters().withBinding(PowerToolTrigger.ON_FISH, binding.withFishing(states)), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "fishing (" + PowerToolTrigger.ON_FISH.id() + ")",
                "{value}", states.isEmpty() ? "any" : String.join(", ", states));
    }

    private void handleHand(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        PowerToolTrigger trigger = PowerToolTrigger.RIGHT;
        String value = null;
        for (int i = 0; i < args.length; i++) {
            if (("--t".equalsIgnoreCase(args[i]) || "--trigger".equalsIgnoreCase(args[i])) && i + 1 < args.length) {
                trigger = PowerToolTrigger.parse(args[++i]);
                if (trigger == null) {
                    send(sender, Messages.POWERTOOL_INVALID_TRIGGER, "{trigger}", args[i], "{triggers}",
                            String.join(", ", PowerToolTrigger.canonicalIds()));
                    return;
                }
            } else if (value == null) {
                value = args[i].toLowerCase(Locale.ROOT);
            }
        }
        // Any other value, or none at all, shows usage. Accepted values are lowercased before they
        // are stored.
        if (value == null || !Set.of("main", "off", "both").contains(value)) {
            usage(sender, "/pt hand [--t <trigger>] <main|off|both>");
            return;
        }
        PowerToolCodec.DecodedInline decoded = behavior.readEditable(item);
        PowerToolBinding binding = decoded.parameters().binding(trigger);
        if (binding == null) {
            send(sender, Messages.POWERTOOL_NO_BINDING, "{trigger}", trigger.id());
            return;
        }
        behavior.writeInline(item, decoded.parameters().withBinding(trigger, binding.withHand(value)), decoded.usePermission());
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_UPDATED, "{setting}", "hand (" + trigger.id() + ")", "{value}", value);
    }

    // --- saved tools --------------------------------------------------------

    private void handleSave(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // Needs PERM_SAVE and a held item, and the name is the first argument. Overwriting is
        // enabled only when the second argument is --overwrite or -f.
        if (!sender.hasPermission(PERM_SAVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        if (args.length == 0) {
            usage(sender, "/pt save <name> [--overwrite]");
            return;
        }
        String name = args[0];
        boolean overwrite = args.length >= 2 && ("--overwrite".equalsIgnoreCase(args[1]) || "-f".equalsIgnoreCase(args[1]));
        PowerToolBehavior.ResolvedTool resolved = behavior.resolve(item);
        // When the held item already resolves to a tool containing console actions, saving also
        // needs PERM_CONSOLE, so someone without console rights cannot write those actions into a
        // saved tool file. An item that does not resolve skips this check.
        if (resolved != null && resolved.parameters().hasConsoleActions() && !sender.hasPermission(PERM_CONSOLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // The stack is set back into the main hand only on success, and only when a definition is
        // returned. Any failure reports the behavior's message as the reason.
        PowerToolBehavior.SaveResult result = behavior.saveHeldAsTool(name, item, overwrite);
        if (result.saved() && result.definition() != null) {
            player.getInventory().setItemInMainHand(item);
            send(sender, Messages.POWERTOOL_SAVED, "{name}", result.definition().localId(), "{file}", result.definition().file());
        } else {
            send(sender, Messages.POWERTOOL_SAVE_FAILED, "{reason}", result.message());
        }
    }

    private void handleDelete(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_SAVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        // Takes exactly one name. Every failed delete is reported as not found, whatever the
        // cause.
        if (args.length != 1) {
            usage(sender, "/pt delete <name>");
            return;
        }
        PowerToolBehavior.SaveResult result = behavior.deleteSavedTool(args[0]);
        if (result.saved() && result.definition() != null) {
            send(sender, Messages.POWERTOOL_DELETED, "{name}", result.definition().localId());
        } else {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
        }
    }

    private void handleBind(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_BIND)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        ItemStack item = requireHeldItem(player);
        if (item == null) return;
        if (args.length != 1) {
            usage(sender, "/pt bind <name>");
            return;
        }
        // Looks the name up in the registry, and an unknown name is reported before the held item
        // is touched.
        ToolDefinition definition = behavior.registryTool(args[0]).orElse(null);
        if (definition == null) {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
            return;
        }
        // Attaches the registry definition to the held item. The stack is then set back into the
        // main hand so the updated item is what the player holds.
        behavior.bindRegistryToHeld(item, definition);
        player.getInventory().setItemInMainHand(item);
        send(sender, Messages.POWERTOOL_BOUND, "{name}", definition.localId());
    }

    // --- distribution -------------------------------------------------------

    private void handleGet(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_GIVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        if (args.length < 1 || args.length > 2) {
            usage(sender, "/pt get <item> [amount]");
            return;
        }
        // Defaults to 1. parsePositiveAmount returns -1 for anything outside 1-64 or for
        // non-numbers, so "0", "65" and "abc" all give the same error.
        int amount = args.length == 2 ? parsePositiveAmount(args[1]) : 1;
        if (amount <= 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "amount must be between 1 and 64");
            return;
        }
        giveTool(sender, player, behavior, args[0], amount);
    }

    private void handleGive(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        if (!sender.hasPermission(PERM_GIVE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length < 2 || args.length > 3) {
            usage(sender, "/pt give <player> <item> [amount]");
            return;
        }
        // Matches the exact online name only. A player the sender cannot see is reported as not
        // found, just like a missing one.
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null || !PlayerNameVisibility.canSeeTarget(sender, target)) {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[0]);
            return;
        }
        // The amount is the third argument here, because the target player takes the first.
        int amount = args.length == 3 ? parsePositiveAmount(args[2]) : 1;
        if (amount <= 0) {
            send(sender, Messages.POWERTOOL_INVALID_VALUE, "{reason}", "amount must be between 1 and 64");
            return;
        }
        giveTool(sender, target, behavior, args[1], amount);
    }

    private void giveTool(CommandSender sender, Player target, PowerToolBehavior behavior, String itemId, int amount) {
        // An unresolved id and a resolved result with no stack are both reported as not found.
        ResolutionResult result = behavior.createToolItem(itemId, amount);
        if (!result.isResolved() || result.itemStack().isEmpty()) {
            send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", itemId);
            return;
        }
        ItemStack stack = result.itemStack().get();
        // The inventory change and the messages run inside UtilitySupport.onTarget for the target
        // player.
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            // addItem returns the stacks that did not fit, and each one is dropped at the target's
            // location so nothing is lost when the inventory is full.
            Map<Integer, ItemStack> overflow = target.getInventory().addItem(stack);
            for (ItemStack leftover : overflow.values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), leftover);
            }
            // Drops any namespace prefix for display: "allium:wand" is shown as "wand".
            String name = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            // An identity comparison: when a player gives to themselves, only the self message is
            // sent, not both.
            if (sender == target) {
                UtilitySupport.send(plugin, sender, Messages.POWERTOOL_GIVEN_SELF,
                        "{name}", name, "{amount}", Integer.toString(amount));
            } else {
                UtilitySupport.send(plugin, sender, Messages.POWERTOOL_GIVEN_OTHER,
                        "{player}", target.getName(), "{name}", name, "{amount}", Integer.toString(amount));
                UtilitySupport.send(plugin, target, Messages.POWERTOOL_GIVEN_SELF,
                        "{name}", name, "{amount}", Integer.toString(amount));
            }
        });
    }

    // --- info / toggle / reload --------------------------------------------

    private void handleInfo(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // With a name, describes the registry definition. With no arguments, it describes the held
        // item. The result is printed as a header, a uses line when the tool is limited, the use
        // permission when set, and then each binding with its numbered actions.
        PowerToolBehavior.ResolvedTool tool;
        if (args.length >= 1) {
            ToolDefinition definition = behavior.registryTool(args[0]).orElse(null);
            if (definition == null) {
                send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
                return;
            }
            // A registry tool is wrapped as non-inline, using the definition's use and bypass
            // permissions, so the header shows its id instead of "inline (unsaved)".
            tool = new PowerToolBehavior.ResolvedTool(definition.id(), definition.name(), false, definition,
                    definition.parameters(PowerToolParameters.class), definition.permission("use"), definition.permission("bypass"));
        } else {
            Player player = requirePlayer(sender);
            if (player == null) return;
            ItemStack item = requireHeldItem(player);
            if (item == null) return;
            tool = behavior.resolve(item);
            if (tool == null) {
                send(sender, Messages.POWERTOOL_NOT_A_POWERTOOL);
                return;
            }
        }
        send(sender, Messages.POWERTOOL_INFO_HEADER, "{name}", tool.displayName(),
                "{id}", tool.inline() ? "inline (unsaved)" : tool.id());
        PowerToolParameters parameters = tool.parameters();
        if (parameters.uses().isLimited()) {
            send(sender, Messages.POWERTOOL_INFO_USES,
                    "{max}", Integer.toString(parameters.uses().max()),
                    "{consume}", plugin.getMessageManager().resolve(parameters.uses().consumeOnEmpty() ? Messages.INFO_YES : Messages.INFO_NO),
                    "{recharge}", parameters.uses().rechargeSeconds() > 0 ? parameters.uses().rechargeSeconds() + "s" : plugin.getMessageManager().resolve(Messages.INFO_NONE));
        }
        if (tool.usePermission() != null) send(sender, Messages.POWERTOOL_INFO_PERM, "{permission}", tool.usePermission());
        for (Map.Entry<PowerToolTrigger, PowerToolBinding> entry : parameters.bindings().entrySet()) {
            PowerToolBinding binding = entry.getValue();
            // Meta always starts with hand, sneak and cancel. The fishing filter (slash-joined),
            // cooldown (formatted length/scope id, plus "+visual") and permission are appended
            // only when present.
            StringBuilder meta = new StringBuilder()
                    .append("hand=").append(binding.hand())
                    .append(", sneak=").append(binding.sneak())
                    .append(", cancel=").append(binding.cancelInteraction());
            if (!binding.fishing().isEmpty()) meta.append(", fishing=").append(String.join("/", binding.fishing()));
            if (binding.hasCooldown()) {
                meta.append(", cd=").append(PowerToolDurations.formatMillis(binding.cooldownMillis())).append("/").append(binding.cooldownScope().id());
                if (binding.visualCooldown()) meta.append("+visual");
            }
            if (binding.hasPermission()) meta.append(", perm=").append(binding.requirePermission());
            send(sender, Messages.POWERTOOL_INFO_BINDING, "{trigger}", entry.getKey().id(), "{meta}", meta.toString());
            List<PowerToolAction> actions = binding.actions();
            // Actions are numbered from 1, the same numbering that set and remove take.
            for (int i = 0; i < actions.size(); i++) {
                send(sender, Messages.POWERTOOL_INFO_ACTION,
                        "{index}", Integer.toString(i + 1), "{action}", actions.get(i).describe());
            }
        }
    }

    // --- enable / disable ---------------------------------------------------

    private void handleSetEnabled(CommandSender sender, PowerToolBehavior behavior, String[] args, boolean enable) {
        // Either PERM_SAVE or PERM_RELOAD is enough to change a tool's enabled state.
        if (!sender.hasPermission(PERM_SAVE) && !sender.hasPermission(PERM_RELOAD)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        if (args.length != 1) {
            usage(sender, "/pt " + (enable ? "enable" : "disable") + " <tool>");
            return;
        }
        ToolsModule module = toolsModuleSupplier.get();
        // The reload callback is passed only when the tools module is available. Otherwise
        // setToolEnabled gets null.
        Runnable reload = module != null ? module::reloadAllTools : null;
        PowerToolBehavior.EnableResult result = behavior.setToolEnabled(args[0], enable, reload);
        switch (result.outcome()) {
            case CHANGED -> send(sender, enable ? Messages.POWERTOOL_ENABLED : Messages.POWERTOOL_DISABLED,
                    "{name}", result.localId());
            case ALREADY_IN_STATE -> send(sender,
                    enable ? Messages.POWERTOOL_ALREADY_ENABLED : Messages.POWERTOOL_ALREADY_DISABLED,
                    "{name}", result.localId());
            case NOT_FOUND -> send(sender, Messages.POWERTOOL_NOT_FOUND, "{name}", args[0]);
            // A FAILED outcome reports the behavior's own message as the reason.
            case FAILED -> send(sender, Messages.POWERTOOL_ENABLE_FAILED, "{reason}", result.message());
            default -> {
            }
        }
    }

    private void handleList(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // The filter is lowercased but tool ids are compared as stored, and it matches anywhere in
        // the id, not only at the start.
        String filter = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        // A TreeMap keeps the output sorted by id. File entries are added first, so putIfAbsent
        // below never overwrites a file's disabled state with true.
        Map<String, Boolean> all = new TreeMap<>();
        for (PowerToolBehavior.ToolSummary summary : behavior.listAllToolFiles()) {
            all.put(summary.localId(), summary.enabled());
        }
        // Giveable ids without a tool file are treated as enabled.
        for (String id : allGiveableToolIds(behavior)) all.putIfAbsent(id, true);
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : all.entrySet()) {
            if (!filter.isEmpty() && !entry.getKey().contains(filter)) continue;
            // Disabled tools get "(disabled)" wrapped in the &7 and &f color codes. Enabled tools
            // are shown bare.
            names.add(entry.getValue() ? entry.getKey() : entry.getKey() + " &7(disabled)&f");
        }
        if (names.isEmpty()) {
            send(sender, Messages.POWERTOOL_LIST_EMPTY);
            return;
        }
        send(sender, Messages.POWERTOOL_LIST, "{count}", Integer.toString(names.size()), "{tools}", String.join(", ", names));
    }

    private void handleToggle(CommandSender sender, PowerToolBehavior behavior) {
        if (!sender.hasPermission(PERM_TOGGLE)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) return;
        // togglePlayer flips the player's own powertool state and returns the new value, which
        // chooses the on or off message.
        boolean enabled = behavior.togglePlayer(player.getUniqueId());
        send(sender, enabled ? Messages.POWERTOOL_TOGGLE_ON : Messages.POWERTOOL_TOGGLE_OFF);
    }

    private void handleReload(CommandSender sender, PowerToolBehavior behavior) {
        if (!sender.hasPermission(PERM_RELOAD)) {
            send(sender, Messages.NO_PERMISSION);
            return;
        }
        ToolsModule module = toolsModuleSupplier.get();
        // With the tools module, everything is reloaded through it and the count is its enabled
        // tool ids. Without it, settings are rebuilt from the "powertools" config section before
        // the powertools are reloaded, so the reload uses the new settings.
        if (module != null) {
            module.reloadAllTools();
            send(sender, Messages.POWERTOOL_RELOADED, "{count}", Integer.toString(module.enabledToolLocalIds().size()));
            return;
        }
        behavior.updateSettings(PowerToolSettings.fromConfig(plugin.getConfig().getConfigurationSection("powertools")));
        int count = behavior.reloadPowerTools();
        send(sender, Messages.POWERTOOL_RELOADED, "{count}", Integer.toString(count));
    }

    private boolean handleHelpTopic(CommandSender sender, PowerToolBehavior behavior, String[] args) {
        // Only the first argument is used as the topic. A missing topic becomes "" and falls
        // through to false.
        String topic = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (topic) {
            case "triggers" -> send(sender, Messages.POWERTOOL_HELP_TRIGGERS, "{triggers}", String.join(", ", PowerToolTrigger.canonicalIds()));
            case "actions" -> send(sender, Messages.POWERTOOL_HELP_ACTIONS, "{actions}", String.join(", ", behavior.actions().actionIds()));
            // Each allowed placeholder is wrapped in braces and sorted before joining, e.g. a
            // value x is listed as {x}.
            case "placeholders" -> send(sender, Messages.POWERTOOL_HELP_PLACEHOLDERS,
                    "{placeholders}", String.join(", ", PowerToolSecurity.ALLOWED_PLACEHOLDERS.stream()
                            .map(value -> "{" + value + "}").sorted().toList()));
            default -> {
                return false;
            }
        }
        return true;
    }

    // --- tab completion -----------------------------------------------------

    /** Tab completion under the default {@code powertool} label. */
    public List<String> complete(CommandSender sender, String[] args) {
        return complete(sender, "powertool", args);
    }

    /**
     * The label is normalized the same way as in execute, so completion and execution follow the
     * same routing. A null label counts as the bare command.
     */
    public List<String> complete(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(PERM_BASE)) {
            return List.of();
        }
        PowerToolBehavior behavior = behaviorSupplier.get();
        if (behavior == null) {
            return List.of();
        }
        String base = label == null ? "" : label.toLowerCase(Locale.ROOT);
        if (base.contains(":")) base = base.substring(base.indexOf(':') + 1);
        if ("tools".equals(base)) {
            // The tools label completes tool file ids for the first argument only. The partial
            // text is lowercased, but ids are matched as stored.
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            if (args.length > 1) return List.of();
            return behavior.listAllToolFiles().stream().map(PowerToolBehavior.ToolSummary::localId)
                    .filter(value -> value.startsWith(partial)).toList();
        }
        if ("ptt".equals(base) || "powertooltoggle".equals(base) || "pttoggle".equals(base)) return List.of();
        if ("powertoollist".equals(base) || "ptlist".equals(base)) return List.of();

        // While the first argument is being typed, only subcommand names from SUBCOMMANDS are
        // offered.
        if (args.length <= 1) {
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(value -> value.startsWith(partial)).toList();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
        String previous = args[args.length - 2].toLowerCase(Locale.ROOT);
        // Flag-value suggestions depend only on the previous token, so they apply under any
        // subcommand and are checked before the per-subcommand switch.
        if ("--t".equals(previous) || "--trigger".equals(previous)) {
            return PowerToolTrigger.canonicalIds().stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--as".equals(previous)) {
            return List.of("player", "console").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--scope".equals(previous)) {
            return List.of("player", "item", "global").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--sneak".equals(previous)) {
            return List.of("any", "require", "disallow").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--hand".equals(previous)) {
            return List.of("main", "off", "both").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--cancel".equals(previous) || "--visual".equals(previous) || "--visualcd".equals(previous)
                || "--consume".equals(previous) || "--required".equals(previous)
                || "--bypassable".equals(previous)) {
            return List.of("true", "false").stream().filter(value -> value.startsWith(partial)).toList();
        }
        if ("--cd".equals(previous) || "--cooldown".equals(previous)
                || "--delay".equals(previous) || "--recharge".equals(previous)) {
            // These are fixed example durations, including the tick form "20t". They are only
            // hints.
            return List.of("500ms", "1s", "5s", "30s", "2m", "20t").stream()
                    .filter(value -> value.startsWith(partial)).toList();
        }
        if ("--param".equals(previous)) {
            return List.of("source=hotbar", "source=inventory", "source=offhand", "source=list",
                    "selection=random", "selection=sequential",
                    "consume=true", "consume=false",
                    "drop-old=inventory", "drop-old=natural", "drop-old=none",
                    "preserve-data=true", "preserve-data=false",
                    "skip-same=true", "skip-same=false",
                    "weighted-by-stack=true").stream()
                    .filter(value -> value.startsWith(partial)).toList();
        }
        return switch (sub) {
            // Once the partial starts with "-", only flags are offered. Otherwise matching action
            // ids come first, followed by matching flags.
            case "set", "add" -> partial.startsWith("-")
                    ? FLAGS.stream().filter(value -> value.startsWith(partial)).toList()
                    : Stream.concat(behavior.actions().actionIds().stream()
                            .filter(value -> value.startsWith(partial)).toList().stream(),
                            FLAGS.stream().filter(value -> value.startsWith(partial))).toList();
            // The second argument is a trigger. After that, 1, 2 and 3 are fixed hints and do not
            // reflect how many actions the binding has.
            case "remove", "rm" -> args.length == 2
                    ? PowerToolTrigger.canonicalIds().stream().filter(value -> value.startsWith(partial)).toList()
                    : List.of("1", "2", "3").stream().filter(value -> value.startsWith(partial)).toList();
            case "bind", "info", "delete", "del" -> args.length == 2
                    ? behavior.registryLocalIds().stream().filter(value -> value.startsWith(partial)).toList() : List.of();
            case "get" -> args.length == 2
                    ? allGiveableToolIds(behavior).stream().filter(value -> value.startsWith(partial)).toList() : List.of("1", "16", "64").stream().filter(value -> value.startsWith(partial)).toList();
            // Player names are filtered by visibility, the same rule handleGive enforces, and
            // matched case-insensitively. The third argument completes tool ids and the fourth
            // suggests amounts.
            case "give" -> args.length == 2
                    ? plugin.getServer().getOnlinePlayers().stream()
                            .filter(target -> PlayerNameVisibility.canSeeTarget(sender, target))
                            .map(Player::getName)
                            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(partial)).sorted().toList()
                    : args.length == 3
                            ? allGiveableToolIds(behavior).stream().filter(value -> value.startsWith(partial)).toList()
                            : List.of("1", "16", "64").stream().filter(value -> value.startsWith(partial)).toList();
            // enable only suggests tools whose files are currently disabled, and disable only
            // suggests enabled ones.
            case "enable" -> args.length == 2
                    ? behavior.listAllToolFiles().stream().filter(summary -> !summary.enabled())
                            .map(PowerToolBehavior.ToolSummary::localId).filter(value -> value.startsWith(partial)).toList()
                    : List.of();
            case "disable" -> args.length == 2
                    ? behavior.listAllToolFiles().stream().filter(PowerToolBehavior.ToolSummary::enabled)
                            .map(PowerToolBehavior.ToolSummary::localId).filter(value -> value.startsWith(partial)).toList()
                    : List.of();
            // --overwrite is offered only in the third position, the only place handleSave reads
            // it.
            case "save" -> args.length == 3
                    ? List.of("--overwrite").stream().filter(value -> value.startsWith(partial)).toList() : List.of();
            case "uses" -> args.length == 2
                    ? List.of("1", "3", "10", "unlimited").stream().filter(value -> value.startsWith(partial)).toList()
                    : List.of("--consume", "--recharge", "--bypassable").stream()
                            .filter(value -> value.startsWith(partial)).toList();
            case "cooldown", "cd" -> List.of("--t", "--scope", "--id", "--visual", "5s", "10s", "0").stream()
                    .filter(value -> value.startsWith(partial)).toList();
            case "sneak" -> List.of("--t", "any", "require", "disallow").stream()
                    .filter(value -> value.startsWith(partial)).toList();
            case "hand" -> List.of("--t", "main", "off", "both").stream()
                    .filter(value -> value.startsWith(partial)).toList();
            case "fish", "fishing" -> Stream.concat(
                    Stream.of("--t", "any"), PowerToolBinding.FISH_STATES.stream())
                    .filter(value -> value.startsWith(partial)).toList();
            case "cancel" -> List.of("--t", "true", "false").stream()
                    .filter(value -> value.startsWith(partial)).toList();
            case "help" -> args.length == 2
                    ? List.of("triggers", "actions", "placeholders").stream().filter(value -> value.startsWith(partial)).toList() : List.of();
            default -> List.of();
        };
    }

    /** Sorted union of giveable ids: registry tools plus the tools module's enabled tools. */
    private List<String> allGiveableToolIds(PowerToolBehavior behavior) {
        // A TreeSet removes duplicates between the registry and the tools module and keeps the
        // list sorted.
        Set<String> ids = new TreeSet<>(behavior.registryLocalIds());
        ToolsModule module = toolsModuleSupplier.get();
        if (module != null) ids.addAll(module.enabledToolLocalIds());
        return new ArrayList<>(ids);
    }

    // --- plumbing -----------------------------------------------------------

    private @Nullable Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        send(sender, Messages.PLAYER_ONLY);
        return null;
    }

    private @Nullable ItemStack requireHeldItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand counts as no item: null is checked for safety, and air is rejected
        // with the hold-item message.
        if (item == null || item.getType().isAir()) {
            send(player, Messages.POWERTOOL_HOLD_ITEM);
            return null;
        }
        return item;
    }

    private static int parsePositiveAmount(String raw) {
        try {
            int value = Integer.parseInt(raw.trim());
            // Returns -1 as the invalid marker for anything outside 1-64. The input is trimmed
            // first, so " 16 " gives 16.
            return value >= 1 && value <= 64 ? value : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** Best-effort scalar coercion for {@code --param key=value}: true/false, a
     *  comma-separated short list, a raw number, else the literal string. */
    private static Object parseParamValue(String raw) {
        // Checks run in order: booleans, then lists, then int, then double, then text. Because the
        // comma check comes before numbers, "1,2" becomes the string list ["1","2"], not numbers.
        if ("true".equalsIgnoreCase(raw)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(raw)) return Boolean.FALSE;
        if (raw.contains(",")) {
            List<String> parts = new ArrayList<>();
            // Blank pieces are dropped and the rest trimmed, so "a,,b " gives [a, b] and "," gives
            // an empty list.
            for (String part : raw.split(",")) {
                if (!part.isBlank()) parts.add(part.trim());
            }
            return parts;
        }
        try {
            // A whole number fitting in an int becomes an Integer ("3" gives 3). A larger one such
            // as "3000000000" fails here and is parsed as a Double.
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
        }
        try {
            // Anything Double.parseDouble accepts becomes a Double, such as "0.5" or "1e3" (giving
            // 1000.0). Anything else stays a String.
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
        }
        return raw;
    }

    /** Vets the source, selection and drop-old params of a block_replace action at bind time.
     *  Returns a reason, or null if the params are usable. */
    private static @Nullable String validateBlockReplaceParams(Map<String, Object> params) {
        // Values are compared through String.valueOf, trimmed and lowercased. A list value such as
        // "a,b" turns into "[a, b]" and fails this check.
        Object source = params.get("source");
        if (source != null) {
            String mode = String.valueOf(source).trim().toLowerCase(Locale.ROOT);
            if (!Set.of("hotbar", "inventory", "offhand", "list").contains(mode)) {
                return "source must be hotbar, inventory, offhand, or list";
            }
        }
        Object selection = params.get("selection");
        if (selection != null) {
            String mode = String.valueOf(selection).trim().toLowerCase(Locale.ROOT);
            // Accepts cycle and order as well as the two values named in the error message.
            if (!Set.of("random", "sequential", "cycle", "order").contains(mode)) {
                return "selection must be random or sequential";
            }
        }
        Object dropOld = params.get("drop-old");
        // A Boolean from parseParamValue ("true" or "false") is accepted without a string check.
        // Other values must match one of the listed modes.
        if (dropOld != null && !(dropOld instanceof Boolean)) {
            String mode = String.valueOf(dropOld).trim().toLowerCase(Locale.ROOT);
            if (!Set.of("none", "inventory", "natural", "true", "false").contains(mode)) {
                return "drop-old must be none, inventory, or natural";
            }
        }
        return null;
    }

    /**
     * Replacements are passed through in the order given, as placeholder and value pairs like
     * "{reason}", text.
     */
    private void send(CommandSender sender, Messages template, String... replacements) {
        plugin.getMessageManager().send(sender, template, replacements);
    }

    /**
     * Sends the usage card under the short "pt" label with the given usage line, whichever label
     * was actually typed.
     */
    private void usage(CommandSender sender, String usage) {
        CommandUsageCard.sendInvalid(plugin, sender, spec(), "pt", usage);
    }
}
