/*
 * Runtime exception whose message says why an item could not be built. Two subclasses carry extra
 * data so callers can branch on the kind of failure: Unresolved keeps the ResolutionStatus
 * reported by item resolution, and Privileged keeps the behavior id that needed operator
 * permission.
 */
package codes.castled.allium.item.library;

import codes.castled.allium.item.ResolutionStatus;

import org.jetbrains.annotations.NotNull;

public class ItemBuildException extends RuntimeException
{
    public ItemBuildException(@NotNull String message)
    {
        super(message);
    }


    public static final class Unresolved extends ItemBuildException
    {
        private final ResolutionStatus status;


        public Unresolved(@NotNull ResolutionStatus status, @NotNull String message)
        {
            super(message);
            this.status = status;
        }


        public @NotNull ResolutionStatus status()
        {
            return status;
        }
    }

    public static final class Privileged extends ItemBuildException
    {
        private final String behavior;


        public Privileged(@NotNull String behavior, @NotNull String reference)
        {
            // The message names the reference first and then the behavior it carries.
            super(reference + " carries privileged behavior " + behavior);
            this.behavior = behavior;
        }


        public @NotNull String behavior()
        {
            return behavior;
        }
    }
}
