/*
 * One kind of powertool action as the action registry runs it: built-in handlers, the ride and
 * claim-ban actions and addon actions all take the firing's context and the parsed action and
 * report whether they did anything.
 */
package codes.castled.allium.tool.powertool;

/** Runs one action of a powertool binding. */
@FunctionalInterface
public interface PowerToolActionHandler {

    /**
     * Runs the action for one trigger firing.
     *
     * @return whether the action did anything; a required action that returns false stops the
     *     binding
     */
    boolean execute(PowerToolContext context, PowerToolAction action);
}
