/*
 * A handle to scheduled work that can be cancelled and asked whether it was. NONE stands for work
 * that was never scheduled, such as a request refused by a closed scheduler or a retired owner:
 * cancelling it does nothing, and it always reports itself as cancelled because it will never run.
 * Callers compare results against NONE by identity.
 */
package codes.castled.allium.scheduler;

/** Cancellation handle for one scheduled or repeating task. */
public interface TaskHandle {
    /** The handle returned when nothing was scheduled. */
    TaskHandle NONE = new TaskHandle() {
        @Override public void cancel() {}
        @Override public boolean isCancelled() { return true; }
        @Override public String toString() { return "TaskHandle.NONE"; }
    };

    /** Stops the task from running again; a run already in progress is not interrupted. */
    void cancel();

    boolean isCancelled();
}
