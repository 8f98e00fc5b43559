/*
 * Bundles one configured disarm tool with the per-player state it needs at run time. The
 * constructor checks that the definition binds the disarm behavior and pulls its DisarmParameters.
 * It then pairs every message slot with its built-in fallback and builds a ClickGuard from the
 * parsed window. The status cooldown map and the guard are both cleared through forget.
 */
package codes.castled.allium.tool.disarmer;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolSound;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * One loaded {@code allium:disarm} tool: its definition, parameters, bound messages,
 * click guard and status cooldown.
 */
public final class DisarmTool {

    private final ToolDefinition definition;
    private final DisarmParameters parameters;
    private final Map<String, LangMessage> messages;
    private final ClickGuard clickGuard;

    /** Last status readout per player, for the status cooldown. */
    private final Map<UUID, Long> lastStatus = new ConcurrentHashMap<>();

    public DisarmTool(ToolDefinition definition, LongSupplier nanoClock) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // Refuses a definition bound to any other behavior before reading its parameters, so
        // parameters(DisarmParameters.class) is only asked of disarm definitions.
        if (!DisarmBehaviorType.ID.equals(definition.behavior())) {
            throw new IllegalArgumentException(definition.id() + " binds " + definition.behavior()
                    + ", not " + DisarmBehaviorType.ID);
        }
        this.parameters = definition.parameters(DisarmParameters.class);

        Map<String, LangMessage> bound = new LinkedHashMap<>();
        // Slots come from a new DisarmBehaviorType whose slot table is static, so every tool binds
        // the same slot names.
        new DisarmBehaviorType().messageSlots().forEach((slot, fallbackKey) -> {
            Messages fallback = Messages.fromKey(fallbackKey);
            // A fallback key with no built-in entry fails construction, so every bound slot has a
            // fallback.
            if (fallback == null) {
                throw new IllegalStateException("message slot " + slot
                        + " has no built-in entry " + fallbackKey);
            }
            bound.put(slot, new LangMessage(definition.message(slot), fallback));
        });
        // Frozen so the set of slots cannot change after construction.
        this.messages = Map.copyOf(bound);
        this.clickGuard = new ClickGuard(this.parameters.clickGuardMillis(), nanoClock);
    }

    /** The tool's id. */
    public String id() {
        return this.definition.id();
    }

    /** The tool's name. */
    public String name() {
        return this.definition.name();
    }

    public ToolDefinition definition() {
        return this.definition;
    }

    public DisarmParameters parameters() {
        return this.parameters;
    }

    /** The permission that lets a player use the tool at all. */
    public String usePermission() {
        return this.definition.permission(DisarmBehaviorType.PERMISSION_USE);
    }

    /** The bypass permission. */
    public String bypassPermission() {
        return this.definition.permission(DisarmBehaviorType.PERMISSION_BYPASS);
    }

    /** The message bound to a slot. */
    public LangMessage message(String slot) {
        // Only slots declared by DisarmBehaviorType exist; any other name throws rather than
        // returning null.
        LangMessage message = this.messages.get(slot);
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }

    /** The sound this tool plays on a successful disarm. */
    public ToolSound disarmSound() {
        return this.definition.sound(DisarmBehaviorType.SOUND_DISARM);
    }

    /** This tool's click guard. */
    ClickGuard clickGuard() {
        return this.clickGuard;
    }

    /**
     * Admits one status readout for a player unless the previous one lies within the
     * cooldown, recording it if admitted.
     */
    boolean admitStatus(UUID playerId, long nowMillis) {
        Long last = this.lastStatus.get(playerId);
        // With a 1 000 ms cooldown, readouts at 0 and 600 ms give true and then false. The refusal
        // at 600 ms does not move the stamp, so a readout at 1 000 ms is admitted again.
        if (last != null && nowMillis - last < this.parameters.statusCooldownMillis()) {
            return false;
        }
        this.lastStatus.put(playerId, nowMillis);
        return true;
    }

    /** Forgets a player's stamps, for {@code PlayerQuitEvent}. */
    void forget(UUID playerId) {
        // Clears both maps, so a returning player starts with no click or status cooldown.
        this.clickGuard.forget(playerId);
        this.lastStatus.remove(playerId);
    }
}
