/*
 * Binds a tool definition to the fell-tree behavior. The constructor rejects definitions of any
 * other behavior, reads the typed parameters once and resolves every message slot the behavior
 * declares. A built tool then answers all later lookups from fixed, unmodifiable state.
 */
package codes.castled.allium.tool.felltree;

import codes.castled.allium.message.LangMessage;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.definition.ToolDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One loaded instance of the {@code allium:fell_tree} behavior:
 * an identity bound to a definition's parameters and messages.
 */
public final class FellTreeTool {

    private final ToolDefinition definition;
    private final FellTreeParameters parameters;
    private final Map<String, LangMessage> messages;

    public FellTreeTool(final ToolDefinition definition) {
        this.definition = Objects.requireNonNull(definition, "definition");
        // Checked before parameters are read, so a definition of another behavior never gets as
        // far as reading FellTreeParameters.
        if (!"allium:fell_tree".equals(definition.behavior())) {
            throw new IllegalArgumentException(
                    definition.id() + " binds " + definition.behavior() + ", not allium:fell_tree");
        }
        this.parameters = definition.parameters(FellTreeParameters.class);
        final var messages = new LinkedHashMap<String, LangMessage>();
        // Each slot maps to a built-in key, and the definition's own text for the slot is paired
        // with that built-in; a key with no built-in entry stops construction, so message() never
        // meets a slot without a fallback.
        new FellTreeBehaviorType().messageSlots().forEach((slot, builtInKey) -> {
            final var builtIn = Messages.fromKey(builtInKey);
            if (builtIn == null) {
                throw new IllegalStateException("message slot " + slot + " has no built-in entry " + builtInKey);
            }
            messages.put(slot, new LangMessage(definition.message(slot), builtIn));
        });
        this.messages = Map.copyOf(messages);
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

    public FellTreeParameters parameters() {
        return parameters;
    }

    public String usePermission() {
        return definition.permission("use");
    }

    /** A resolved feedback message by slot; slots come from {@code FellTreeBehaviorType}. */
    public LangMessage message(final String slot) {
        final var message = messages.get(slot);
        // Unknown slots throw instead of returning null, since every valid slot was filled in the
        // constructor.
        if (message == null) {
            throw new IllegalArgumentException("unknown message slot " + slot);
        }
        return message;
    }
}
