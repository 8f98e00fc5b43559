/*
 * Contract for command handlers: spec describes the command, execute runs it, and optional hooks
 * rewrite arguments per alias and add extra completion values. The completion transform defaults
 * to the execution transform, so a handler that overrides only transformExecutionArgs gets the
 * same rewriting for both.
 */
package codes.castled.allium.command;

import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsage;

import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;

/**
 * Executes a command described by a specification.
 */
public interface SpecCommandHandler {

    /** Result of adapting Bukkit input to the specification. */
    sealed interface AliasTransform
            permits AliasTransform.Pass, AliasTransform.NoCompletion, AliasTransform.InvalidUsage {
        /**
         * Pass carries the argument array to use, NoCompletion has one shared instance, and
         * InvalidUsage carries the usages to report.
         */
        record Pass(String[] args) implements AliasTransform {}
        record NoCompletion() implements AliasTransform {
            public static final NoCompletion INSTANCE = new NoCompletion();
        }
        record InvalidUsage(List<CommandUsage> usages) implements AliasTransform {}
    }

    CommandSpec spec();

    void execute(BukkitCommandContext context);

    /**
     * Returns the execution arguments; by default they pass through unchanged.
     */
    default AliasTransform transformExecutionArgs(String label, String[] args) {
        return new AliasTransform.Pass(args);
    }

    /** Returns the completion arguments; by default the execution transform is used. */
    default AliasTransform transformCompletionArgs(String label, String[] args) {
        return transformExecutionArgs(label, args);
    }

    /**
     * Supplies completion values that cannot be expressed as stable literals or
     * online player names.
     */
    default Optional<List<String>> customCompletions(CommandSender sender, String label, String[] args) {
        return Optional.empty();
    }

    /** Returns a new array with one argument added at the front. */
    static String[] prepend(String first, String[] args) {
        // prepend("add", ["Steve"]) gives ["add", "Steve"], and an empty args gives a one-element
        // array. The input array is copied, not modified.
        String[] result = new String[args.length + 1];
        result[0] = first;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    /** A handler whose execution reports a result. */
    interface Immediate extends SpecCommandHandler {
        boolean executeWithResult(BukkitCommandContext context);

        @Override
        default void execute(BukkitCommandContext context) {
            // The boolean from executeWithResult is discarded when the handler is called through
            // execute.
            executeWithResult(context);
        }
    }
}
