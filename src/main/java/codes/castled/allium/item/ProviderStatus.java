/*
 * Lifecycle state of an item provider. READY providers build and identify items; LOADING ones have
 * not finished their registry yet; FAILED ones hit an error their adapter could not recover from;
 * ABSENT ones have no enabled plugin behind them.
 */
package codes.castled.allium.item;

public enum ProviderStatus {
    READY,
    LOADING,
    FAILED,
    ABSENT
}
