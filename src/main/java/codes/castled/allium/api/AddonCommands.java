/*
 * Lets an addon run its plugin.yml commands through Allium's command specs: the spec gives usage,
 * permissions and completion, Allium dispatches, and the addon's handler does the work. The spec's
 * namespace must be the addon's lower-cased name, and the command must be declared in the addon's
 * own plugin.yml.
 */
package codes.castled.allium.api;

import codes.castled.allium.command.spec.CommandSpec;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public interface AddonCommands {

    /** Registers a handler with completion from the spec alone. */
    void register(CommandSpec spec, Handler handler);

    /** Registers a handler; the completer, when given, supplies extra completion values. */
    void register(CommandSpec spec, Handler handler, @Nullable Completer completer);

    /** One invocation: who ran it, under which label, with which arguments. */
    interface Context {
        CommandSender sender();

        String label();

        String[] args();

        CommandSpec spec();
    }

    @FunctionalInterface
    interface Handler {
        void execute(Context context);
    }

    @FunctionalInterface
    interface Completer {
        /** Values offered for the last argument; null counts as none. */
        List<String> complete(Context context);
    }
}
