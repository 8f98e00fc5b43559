/*
 * Names the three widths a cooldown timer can be shared across and maps each to the lowercase id
 * used in definition documents, which PowerToolCooldownTracker also folds into its keys.
 */
package codes.castled.allium.tool.powertool;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * How broadly a named cooldown applies.
 */
public enum PowerToolCooldownScope {

  /** The declaring player only — the default; one player's use does not delay anyone else. */
  PLAYER("player"),

  /** Everyone, for one copy of the item (lives and dies with that copy). */
  ITEM("item"),

  /** Every player, every copy of the item — a server-wide shared timer. */
  GLOBAL("global");

  private final String id;

  PowerToolCooldownScope(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  /** Parses a scope string; returns null for null/blank/unknown input. */
  @Nullable
  public static PowerToolCooldownScope parse(@Nullable String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    // Matching ignores surrounding space and case, so " Global " gives GLOBAL; callers choose
    // their own fallback when null comes back.
    String normalized = raw.trim().toLowerCase(Locale.ROOT);
    for (PowerToolCooldownScope scope : values()) {
      if (scope.id.equals(normalized)) {
        return scope;
      }
    }
    return null;
  }
}
