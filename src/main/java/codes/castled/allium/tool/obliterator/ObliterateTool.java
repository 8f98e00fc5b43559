/*
 * Combines one tool definition with its parsed parameters, its resolved messages and its
 * per-player run-time state. The constructor rejects definitions bound to another behaviour, pairs
 * each message slot's configured text with its built-in fallback, and builds a ClickGuard from the
 * click-guard setting and the supplied clock. Per-player entries in the click guard and the
 * status-cooldown map stay until forget is called for that player.
 */
package codes.castled.allium.tool.obliterator;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;
import codes.castled.allium.tool.definition.ToolSound;
import codes.castled.allium.tool.disarmer.ClickGuard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * One configured {@code phantom-obliterator}: its definition, parsed parameters, resolved
 * messages and per-player run-time state.
 */
public final class ObliterateTool {

    private final ToolDefinition definition;
    private final ObliterateParameters parameters;
    private final Map<String, LangMessage> messages;
    private final ClickGuard clickGuard;
    /**
     * Time of each player's last admitted status message, on the caller's clock, in a concurrent
     * map.
     */
    private final Map<UUID, Long> lastStatus = new ConcurrentHashMap<>();

    public ObliterateTool(ToolDefinition definition, LongSupplier clock) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // Checked before reading parameters, so a definition for another behaviour never reaches
        // the ObliterateParameters lookup.
        if (!ObliterateBehaviorType.ID.equals(definition.behavior())) {
            throw new IllegalArgumentException(definition.id() + " binds "
                    + definition.behavior() + ", not " + ObliterateBehaviorType.ID);
        }
        this.parameters = definition.parameters(ObliterateParameters.class);

        Map<String, LangMessage> built = new LinkedHashMap<>();
        // A new instance is used only to read the shared slot map; every slot must have a built-in
        // Messages entry, or construction throws for every tool.
        new ObliterateBehaviorType().messageSlots().forEach((slot, key) -> {
            Messages fallback = Messages.fromKey(key);
            if (fallback == null) {
                throw new IllegalStateException("message slot " + slot
                        + " has no built-in entry " + key);
            }
            // Pairs the definition's message for the slot with the built-in fallback.
            built.put(slot, new LangMessage(definition.message(slot), fallback));
        });
        this.messages = Map.copyOf(built);
        this.clickGuard = new ClickGuard(parameters.clickGuardMillis(), clock);
    }

    public String id() {
        return definition.id();
    }

    public String name() {
        return definition.name();
    }

    public ToolDefinition definition() {
        return definition;
    }

    public ObliterateParameters parameters() {
        return parameters;
    }

    public String usePermission() {
        return definition.permission(ObliterateBehaviorType.PERMISSION_USE);
    }

    public String bypassPermission() {
        return definition.permission(ObliterateBehaviorType.PERMISSION_BYPASS);
    }

    /**
     * An unknown slot throws instead of returning null.
     */
    public LangMessage message(String slot) {
        LangMessage message = messages.get(slot);
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }

    public ToolSound sound(String slot) {
        return definition.sound(slot);
    }

    /** The particle keys configured for a particles slot. */
    public List<String> particles(String slot) {
        return definition.particles(slot);
    }

    ClickGuard clickGuard() {
        return clickGuard;
    }

    /**
     * With a 1000 ms cooldown and a last time of 5000, a call at 5600 is refused and the stored
     * time stays 5000; a call at 6000 is admitted and stores 6000. A cooldown of zero admits every
     * call unless the clock goes backwards.
     */
    boolean admitStatus(UUID player, long now) {
        Long last = lastStatus.get(player);
        if (last != null && now - last < parameters.statusCooldownMillis()) {
            return false;
        }
        lastStatus.put(player, now);
        return true;
    }

    /**
     * Clears both kinds of per-player state; without this call, each player's entries stay in both
     * structures.
     */
    void forget(UUID player) {
        clickGuard.forget(player);
        lastStatus.remove(player);
    }
}
