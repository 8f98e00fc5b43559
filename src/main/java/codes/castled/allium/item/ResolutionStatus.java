/*
 * How an item lookup ended. Only RESOLVED carries an item; the others tell why there is none: the
 * provider does not know the id, its plugin is not installed, still loading or failed, or the
 * request was refused.
 */
package codes.castled.allium.item;

public enum ResolutionStatus {
    RESOLVED,
    UNKNOWN_ID,
    PROVIDER_ABSENT,
    PROVIDER_LOADING,
    PROVIDER_FAILED,
    REJECTED
}
