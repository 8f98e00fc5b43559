/*
 * Identifies the player or group whose delegations are read or changed. Construction enforces that
 * a player always carries a UUID, while a group is known by name. Backends branch on isGroup,
 * addressing players by uuid and groups by name.
 */
package codes.castled.allium.creative.manage;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Something that can hold creative delegations.
 *
 * <p>A player is identified by UUID. A group has no UUID, only a name.
 */
public record CreativeHolder(CreativeHolder.Kind kind, String name, @Nullable UUID uuid) {

    public CreativeHolder {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
        if (kind == Kind.PLAYER) {
            // Only the player case is checked. A group built through the constructor directly may
            // still carry a UUID.
            Objects.requireNonNull(uuid, "a player needs a UUID");
        }
    }

    public static CreativeHolder player(UUID uuid, String name) {
        return new CreativeHolder(Kind.PLAYER, name, uuid);
    }

    public static CreativeHolder group(String name) {
        return new CreativeHolder(Kind.GROUP, name, null);
    }

    public boolean isGroup() {
        return kind == Kind.GROUP;
    }

    /** Plain text, safe to put in chat and logs. */
    public String describe() {
        // For example, "group admin".
        return (isGroup() ? "group " : "player ") + name;
    }

    /** The holder's UUID, or {@code null} for a group. */
    @Override
    public @Nullable UUID uuid() {
        return uuid;
    }

    public enum Kind {
        PLAYER,
        GROUP
    }
}
