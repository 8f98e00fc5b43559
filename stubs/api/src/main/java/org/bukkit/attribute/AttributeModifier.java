// Stand-in for org.bukkit.attribute.AttributeModifier (Bukkit API), written from the plug-in's calls.
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;
import org.bukkit.inventory.EquipmentSlot;

public class AttributeModifier {
    private final UUID uuid;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlot slot;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        // A null uuid, name or operation throws NullPointerException in this stub, while Bukkit's
        // constructor rejects them with IllegalArgumentException.
        this.uuid = Objects.requireNonNull(uuid, "uuid cannot be null");
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation cannot be null");
        this.slot = slot;
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlot getSlot() { return slot; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && uuid.equals(m.uuid) && name.equals(m.name)
                && Double.compare(amount, m.amount) == 0 && operation == m.operation && slot == m.slot;
    }

    @Override
    public int hashCode() { return Objects.hash(uuid, name, amount, operation, slot); }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
