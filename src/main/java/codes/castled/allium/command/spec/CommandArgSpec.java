/*
 * Describes one command argument: its name, whether it is required, an optional permission node
 * and its suggestion source, with factories for the required and optional cases.
 */
package codes.castled.allium.command.spec;

import java.util.Objects;

public record CommandArgSpec(String name, boolean required, String permissionNode, SuggestionSpec suggestion) {

    /**
     * name is mandatory. A null suggestion becomes SuggestionSpec.none(), so readers never see
     * null there, while permissionNode may stay null.
     */
    public CommandArgSpec {
        Objects.requireNonNull(name, "name");
        suggestion = suggestion == null ? SuggestionSpec.none() : suggestion;
    }

    public static CommandArgSpec required(String name, String permissionNode, SuggestionSpec suggestion) {
        return new CommandArgSpec(name, true, permissionNode, suggestion);
    }

    public static CommandArgSpec optional(String name, String permissionNode, SuggestionSpec suggestion) {
        return new CommandArgSpec(name, false, permissionNode, suggestion);
    }
}
