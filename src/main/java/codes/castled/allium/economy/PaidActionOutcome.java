/*
 * Models a paid action's delivery result as a closed set of three records, where only Delivered
 * allows the reservation to be captured. Refused and Interrupted both lead to no capture. Each
 * record turns a null text into "", so its accessor never returns null. The static factories and
 * shared constants cover common cases without new allocations.
 */
package codes.castled.allium.economy;

/** The delivery outcome of a paid action, deciding whether the reservation is captured. */
public sealed interface PaidActionOutcome {
  /** The action was delivered; only this outcome permits capture. */
  record Delivered(String detail) implements PaidActionOutcome {
    public static final Delivered OK = new Delivered("");

    public Delivered {
      detail = detail == null ? "" : detail;
    }
  }

  /** The action was refused. */
  record Refused(String reason) implements PaidActionOutcome {
    public static final Refused EMPTY = new Refused("");

    public Refused {
      reason = reason == null ? "" : reason;
    }
  }

  /** The action was interrupted before it completed. */
  record Interrupted(String reason) implements PaidActionOutcome {
    /**
     * Records compare by value, so new Interrupted("closed") equals CLOSED.
     */
    public static final Interrupted DISCONNECTED = new Interrupted("disconnected");
    public static final Interrupted RETIRED = new Interrupted("retired");
    public static final Interrupted CLOSED = new Interrupted("closed");

    public Interrupted {
      reason = reason == null ? "" : reason;
    }
  }

  /**
   * The interface is sealed, so the instanceof check splits every outcome into capture (Delivered)
   * or no capture (Refused, Interrupted).
   */
  default boolean shouldCapture() {
    return this instanceof Delivered;
  }

  static PaidActionOutcome delivered() {
    return Delivered.OK;
  }

  static PaidActionOutcome delivered(String detail) {
    return new Delivered(detail);
  }

  static PaidActionOutcome refused(String reason) {
    return new Refused(reason);
  }

  static PaidActionOutcome interrupted(String reason) {
    return new Interrupted(reason);
  }

  /**
   * Maps false to Refused.EMPTY, so a caller using this cannot express an interruption.
   */
  static PaidActionOutcome of(boolean delivered) {
    return delivered ? Delivered.OK : Refused.EMPTY;
  }
}
