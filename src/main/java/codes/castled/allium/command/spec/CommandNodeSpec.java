/*
 * Describes one node of a command tree: its name, aliases, permission node, usage, arguments and
 * child nodes. Name and aliases are stored trimmed and lowercased, so matching only has to
 * normalise the input.
 */
package codes.castled.allium.command.spec;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record CommandNodeSpec(
        String name,
        List<String> aliases,
        String permissionNode,
        String usage,
        List<CommandArgSpec> arguments,
        List<CommandNodeSpec> children) {

    public CommandNodeSpec {
        Objects.requireNonNull(name, "name");
        // For example " Home " is stored as "home"; a null name throws.
        name = name.trim().toLowerCase(Locale.ROOT);
        aliases = aliases == null
                ? List.of()
                : aliases.stream().map(alias -> alias.trim().toLowerCase(Locale.ROOT)).toList();
        // Argument and child lists are copied and never null, with null becoming an empty list.
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
        children = children == null ? List.of() : List.copyOf(children);
    }
    /**
     * Returns false for null. Otherwise it trims and lowercases the input and checks it against
     * the name and then the aliases, so "HOME" matches "home".
     */
    public boolean matches(String alias) {
        if (alias == null) {
            return false;
        }
        String normalized = alias.trim().toLowerCase(Locale.ROOT);
        return name.equals(normalized) || aliases.contains(normalized);
    }
}
