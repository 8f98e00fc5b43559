/*
 * Runs every economy command by handing the sender, the spec's canonical name and the arguments to
 * the runtime's dispatcher, after first turning pay-toggle aliases into a leading control
 * argument.
 */
package codes.castled.allium.economy;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;

/**
 * Executor shared by every economy-owned command declaration. It delegates the command to the
 * runtime dispatcher and maps pay-toggle aliases to a leading control argument.
 */
public record EconomyCommands(CommandSpec spec, EconomyRuntime runtime) implements SpecCommandHandler {

    @Override
    public void execute(BukkitCommandContext context) {
        runtime.dispatch(context.sender(), spec.canonicalName(), context.args());
    }

    @Override
    public SpecCommandHandler.AliasTransform transformExecutionArgs(String routedAlias, String[] args) {
        // Only the two toggle commands rewrite arguments. CoreCommandSpecs turns the routed alias
        // into a control word, and any other command, or an alias that yields null, passes its
        // arguments through unchanged.
        String controlArg = switch (spec.canonicalName()) {
            case "paytoggle" -> CoreCommandSpecs.payToggleAlias(routedAlias);
            case "payconfirmtoggle" -> CoreCommandSpecs.payConfirmAlias(routedAlias);
            default -> null;
        };
        // A control word, when there is one, is placed before the user's arguments, so dispatch
        // sees it as the first argument.
        return controlArg == null
                ? new SpecCommandHandler.AliasTransform.Pass(args)
                : new SpecCommandHandler.AliasTransform.Pass(SpecCommandHandler.prepend(controlArg, args));
    }
}
