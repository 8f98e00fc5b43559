/*
 * Carries the result of looking up an item: a status, the key that was asked for, a diagnostic
 * message and, only on success, the item. The only way to create one is through the static
 * factories. Every factory except resolved passes a null item, and the constructor refuses a
 * RESOLVED result without a real item, so a resolved status always comes with a non-air stack.
 */
package codes.castled.allium.item;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ResolutionResult {
    private final ResolutionStatus status;
    private final ProviderKey requestedKey;
    @Nullable
    private final ItemStack itemStack;
    /**
     * Always non-null. For resolved results it is built from the key's "provider:id" form, for
     * example "Resolved minecraft:stone".
     */
    private final String diagnosticMessage;

    private ResolutionResult(ResolutionStatus status, ProviderKey requestedKey,
                             @Nullable ItemStack itemStack,
                             String diagnosticMessage) {
        this.status = Objects.requireNonNull(status, "status");
        this.requestedKey = Objects.requireNonNull(requestedKey, "requestedKey");
        // Air of any kind counts as no item, so an empty stack can never be reported as a
        // successful lookup.
        if (status == ResolutionStatus.RESOLVED && (itemStack == null || itemStack.getType() == Material.AIR
                || itemStack.getType().isAir())) {
            throw new IllegalArgumentException("Resolved ItemStack must not be null or AIR for " + requestedKey);
        }
        this.itemStack = itemStack;
        // Checked last, so a null message throws NullPointerException even after the item checks
        // have passed.
        this.diagnosticMessage = Objects.requireNonNull(diagnosticMessage, "diagnosticMessage");
    }

    public static ResolutionResult resolved(ProviderKey requestedKey, ItemStack itemStack) {
        return new ResolutionResult(ResolutionStatus.RESOLVED, requestedKey, itemStack, "Resolved " + requestedKey);
    }

    public static ResolutionResult unknownId(ProviderKey requestedKey, String message) {
        return new ResolutionResult(ResolutionStatus.UNKNOWN_ID, requestedKey, null, message);
    }

    public static ResolutionResult providerAbsent(ProviderKey requestedKey, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_ABSENT, requestedKey, null, message);
    }

    public static ResolutionResult providerLoading(ProviderKey requestedKey, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_LOADING, requestedKey, null, message);
    }

    public static ResolutionResult providerFailed(ProviderKey requestedKey, String message) {
        return new ResolutionResult(ResolutionStatus.PROVIDER_FAILED, requestedKey, null, message);
    }

    public static ResolutionResult rejected(ProviderKey requestedKey, String message) {
        return new ResolutionResult(ResolutionStatus.REJECTED, requestedKey, null, message);
    }

    public ResolutionStatus status() {
        return status;
    }

    public boolean isResolved() {
        // The item check follows from the constructor's rule, so in practice this is just a status
        // comparison.
        return status == ResolutionStatus.RESOLVED && itemStack != null;
    }

    public ProviderKey requestedKey() {
        return requestedKey;
    }

    public Optional<ItemStack> itemStack() {
        // Empty for every status except RESOLVED.
        return Optional.ofNullable(itemStack);
    }

    public String diagnosticMessage() {
        return diagnosticMessage;
    }
}
