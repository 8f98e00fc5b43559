/*
 * Holds a PowerTool's uses, click-guard window and trigger bindings as one immutable value. The
 * compact constructor normalises every instance, so EMPTY, the with methods and parsed input all
 * obey the same rules, and each with method builds a fresh record through it.
 */
package codes.castled.allium.tool.powertool;

import codes.castled.allium.tool.definition.ToolParameters;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The complete typed state of a PowerTool — held by definitions and parsed from both .yml sections
 * and inline state through the same schema. Bindings are an immutable snapshot; replacing a
 * binding produces a new parameters object via {@link #withBinding}.
 */
public record PowerToolParameters(
  PowerToolUses uses,
  long clickGuardMillis,
  Map<PowerToolTrigger, PowerToolBinding> bindings
) implements ToolParameters {

  public static final long DEFAULT_CLICK_GUARD_MILLIS = 100L;

  public static final PowerToolParameters EMPTY = new PowerToolParameters(
    PowerToolUses.UNLIMITED, DEFAULT_CLICK_GUARD_MILLIS, Map.of());

  /**
   * Null uses become UNLIMITED, negative guards clamp to 0, and null triggers, null bindings and
   * bindings without actions are dropped before Map.copyOf freezes the result.
   */
  public PowerToolParameters {
    uses = uses == null ? PowerToolUses.UNLIMITED : uses;
    clickGuardMillis = Math.max(0L, clickGuardMillis);
    if (bindings == null || bindings.isEmpty()) {
      bindings = Map.of();
    } else {
      Map<PowerToolTrigger, PowerToolBinding> copy = new LinkedHashMap<>();
      bindings.forEach((trigger, binding) -> {
        if (trigger != null && binding != null && !binding.actions().isEmpty()) {
          copy.put(trigger, binding);
        }
      });
      bindings = Map.copyOf(copy);
    }
  }

  @Nullable
  public PowerToolBinding binding(PowerToolTrigger trigger) {
    return bindings.get(trigger);
  }

  public boolean hasBindings() {
    return !bindings.isEmpty();
  }

  /** True if any action anywhere runs as CONSOLE. */
  public boolean hasConsoleActions() {
    for (PowerToolBinding binding : bindings.values()) {
      for (PowerToolAction action : binding.actions()) {
        if (action.isConsoleExecution()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Copy with one binding replaced; a null/empty binding removes the trigger. */
  public PowerToolParameters withBinding(PowerToolTrigger trigger, @Nullable PowerToolBinding binding) {
    // An EnumMap serves as a mutable working copy; the constructor copies it again into an
    // immutable map.
    Map<PowerToolTrigger, PowerToolBinding> updated = new EnumMap<>(PowerToolTrigger.class);
    updated.putAll(this.bindings);
    // Setting an empty binding is the same as removing the trigger, since the constructor would
    // drop it anyway.
    if (binding == null || binding.actions().isEmpty()) {
      updated.remove(trigger);
    } else {
      updated.put(trigger, binding);
    }
    return new PowerToolParameters(this.uses, this.clickGuardMillis, updated);
  }

  public PowerToolParameters withUses(PowerToolUses uses) {
    // Unlike the constructor, which would substitute UNLIMITED, this rejects null uses with a
    // NullPointerException.
    return new PowerToolParameters(Objects.requireNonNull(uses, "uses"), this.clickGuardMillis, this.bindings);
  }

  /**
   * Negative values are clamped to 0 by the constructor.
   */
  public PowerToolParameters withClickGuardMillis(long millis) {
    return new PowerToolParameters(this.uses, millis, this.bindings);
  }
}
