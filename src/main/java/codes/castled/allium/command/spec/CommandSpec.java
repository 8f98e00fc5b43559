/*
 * Describes one command as an immutable record holding its names, usage text, permissions,
 * positional arguments and a tree of subcommand nodes, and derives tab completions from that
 * description. The constructor lower-cases and trims names and fills defaults, so label sets and
 * completion can compare plain strings. complete walks the child nodes that match each earlier
 * token, checks permissions at each level, then offers matching child names plus the suggestions
 * of the positional argument under the cursor. Live values such as player, home or kit names come
 * from the CommandCompletionContext passed in.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record CommandSpec(
        String canonicalName,
        String namespace,
        String moduleName,
        List<String> aliases,
        String description,
        String selfUsage,
        String consoleUsage,
        String basePermission,
        String othersPermission,
        List<CommandArgSpec> arguments,
        List<CommandNodeSpec> children,
        CommandMessageKeys messageKeys
) {

    public static final String DEFAULT_NAMESPACE = "allium";

    /**
     * Normalises every input before assigning, so each instance holds lower-case names and
     * non-null lists. canonicalName is the one required string, and messageKeys is also required.
     * basePermission and othersPermission are stored as given and may be null.
     */
    public CommandSpec(String canonicalName,
                       String namespace,
                       String moduleName,
                       List<String> aliases,
                       String description,
                       String selfUsage,
                       String consoleUsage,
                       String basePermission,
                       String othersPermission,
                       List<CommandArgSpec> arguments,
                       List<CommandNodeSpec> children,
                       CommandMessageKeys messageKeys) {
        Objects.requireNonNull(canonicalName, "canonicalName");
        String trimmed = canonicalName.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("canonicalName must not be empty");
        }
        canonicalName = trimmed;
        namespace = namespace == null || namespace.isBlank() ? DEFAULT_NAMESPACE : namespace.trim().toLowerCase(Locale.ROOT);
        moduleName = moduleName == null ? "essentials" : moduleName.trim().toLowerCase(Locale.ROOT);
        // Aliases are trimmed and lower-cased, blanks and copies of the canonical name are
        // dropped, and duplicates are removed in order. For example, name "home" with aliases
        // ["H", "home", "h", " "] keeps only ["h"].
        aliases = aliases == null ? List.of() : aliases.stream()
                .map(alias -> alias.trim().toLowerCase(Locale.ROOT))
                .filter(alias -> !alias.isEmpty() && !alias.equals(trimmed))
                .distinct()
                .toList();
        description = description == null ? "" : description;
        selfUsage = selfUsage == null ? "/" + trimmed : selfUsage;
        // This runs after selfUsage has got its default, so when both are null, name "home" gives
        // "/home" for both.
        consoleUsage = consoleUsage == null ? selfUsage : consoleUsage;
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
        children = children == null ? List.of() : List.copyOf(children);
        Objects.requireNonNull(messageKeys, "messageKeys");
        this.canonicalName = canonicalName;
        this.namespace = namespace;
        this.moduleName = moduleName;
        this.aliases = aliases;
        this.description = description;
        this.selfUsage = selfUsage;
        this.consoleUsage = consoleUsage;
        this.basePermission = basePermission;
        this.othersPermission = othersPermission;
        this.arguments = arguments;
        this.children = children;
        this.messageKeys = messageKeys;
    }

    /**
     * Lists the canonical name first, then the aliases, without namespace prefixes. The
     * constructor already removed duplicates, so no entry collapses here.
     */
    public Set<String> bareLabels() {
        Set<String> labels = new LinkedHashSet<>();
        labels.add(canonicalName);
        labels.addAll(aliases);
        return Collections.unmodifiableSet(labels);
    }

    /**
     * Adds each name together with its namespaced form. Namespace "allium", name "home" and alias
     * "h" give home, allium:home, h, allium:h.
     */
    public Set<String> allOwnedLabels() {
        Set<String> labels = new LinkedHashSet<>();
        labels.add(canonicalName);
        labels.add(namespace + ":" + canonicalName);
        for (String alias : aliases) {
            labels.add(alias);
            labels.add(namespace + ":" + alias);
        }
        return Collections.unmodifiableSet(labels);
    }

    /**
     * The last element of args is the token being typed. Null or empty args yield nothing, and so
     * does a missing base permission.
     */
    public List<String> complete(CommandCompletionContext context, String[] args) {
        Objects.requireNonNull(context, "context");
        if (args == null || args.length == 0) {
            return List.of();
        }
        if (basePermission != null && !basePermission.isEmpty() && !context.hasPermission(basePermission)) {
            return List.of();
        }

        List<CommandNodeSpec> currentChildren = children;
        List<CommandArgSpec> currentArguments = arguments;
        int index = 0;
        // Every token except the last must match a child of the current level, and the sender must
        // hold that child's permission. Otherwise there are no suggestions at all. The walk stops
        // early once a node has no children, and index then counts how many subcommand tokens were
        // used.
        while (index < args.length - 1 && !currentChildren.isEmpty()) {
            String token = args[index];
            CommandNodeSpec selected = null;
            for (CommandNodeSpec child : currentChildren) {
                if (child.matches(token)) {
                    selected = child;
                    break;
                }
            }
            if (selected == null) {
                return List.of();
            }
            if (selected.permissionNode() != null && !selected.permissionNode().isEmpty()
                    && !context.hasPermission(selected.permissionNode())) {
                return List.of();
            }
            currentChildren = selected.children();
            currentArguments = selected.arguments();
            index++;
        }

        // A null last token is treated as empty, so every candidate matches.
        String current = args[args.length - 1] == null ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (!currentChildren.isEmpty()) {
            for (CommandNodeSpec child : currentChildren) {
                if (child.permissionNode() != null && !child.permissionNode().isEmpty()
                        && !context.hasPermission(child.permissionNode())) {
                    continue;
                }
                // The typed text is lower-cased but the child name is not, so only lower-case
                // child names can match.
                if (child.name().startsWith(current)) {
                    values.add(child.name());
                }
            }
        }

        // Gives the position among the reached node's positional arguments. For
        // ["give","bob","di"], where "give" matches a leaf child, index is 1, so argIndex is 3-1-1
        // = 1, the second argument of "give".
        int argIndex = args.length - 1 - index;
        if (argIndex >= 0 && argIndex < currentArguments.size()) {
            CommandArgSpec arg = currentArguments.get(argIndex);
            // Failing the argument's permission or the suggestion's permission still returns any
            // child names already collected.
            if (arg.permissionNode() != null && !arg.permissionNode().isEmpty()
                    && !context.hasPermission(arg.permissionNode())) {
                return values;
            }
            SuggestionSpec suggestion = arg.suggestion();
            if (suggestion.requiredPermission() != null && !suggestion.requiredPermission().isEmpty()
                    && !context.hasPermission(suggestion.requiredPermission())) {
                return values;
            }
            // Several sources receive the typed text, but every candidate is filtered again below,
            // so the context may return more than matches.
            List<String> candidates = switch (suggestion.source()) {
                case NONE -> List.of();
                case LITERAL_LIST -> suggestion.literals();
                // Each game mode literal is offered only if the sender holds "allium.gamemode."
                // plus that literal.
                case GAMEMODES -> suggestion.literals().stream()
                        .filter(literal -> context.hasPermission("allium.gamemode." + literal))
                        .toList();
                case ONLINE_PLAYERS -> context.visibleOnlinePlayers();
                case KNOWN_PLAYERS -> context.knownPlayers(current);
                case KNOWN_OR_ONLINE_PLAYERS -> {
                    // Here the literals are see-all permissions. All of them must be held, and
                    // there must be at least one, to list known players instead of visible online
                    // ones.
                    boolean seeAll = !suggestion.literals().isEmpty()
                            && suggestion.literals().stream().allMatch(context::hasPermission);
                    yield seeAll ? context.knownPlayers(current) : context.visibleOnlinePlayers();
                }
                case HOME_NAMES -> context.travelNames(false, current);
                case WARP_NAMES -> context.travelNames(true, current);
                case JAIL_NAMES -> context.jailNames(current);
                case KIT_NAMES -> context.kitNames(false, current);
                case ALL_KIT_NAMES -> context.kitNames(true, current);
                case MAIL_CLAIM_IDS -> {
                    List<String> ids = context.mailIds(true);
                    if (ids.isEmpty()) {
                        yield List.of();
                    }
                    // "all" is added only when at least one claimable id exists.
                    List<String> withAll = new ArrayList<>(ids);
                    withAll.add("all");
                    yield withAll;
                }
                case MAIL_DELETE_IDS -> context.mailIds(false);
            };
            for (String value : candidates) {
                // Null candidates are skipped. The prefix check ignores case, but the value keeps
                // its own spelling.
                if (value != null && value.toLowerCase(Locale.ROOT).startsWith(current)) {
                    values.add(value);
                }
            }
        }
        return List.copyOf(values);
    }
}
