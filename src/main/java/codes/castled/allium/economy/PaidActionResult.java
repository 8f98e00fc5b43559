/*
 * Reports how a paid action workflow ended: a Status, the workflow id, optional capture and
 * unknown operation ids, a non-null detail, and the delivery outcome. immediate builds results
 * that carry no operations or delivery outcome.
 */
package codes.castled.allium.economy;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record PaidActionResult(
    Status status,
    UUID workflowId,
    @Nullable UUID captureOperationId,
    @Nullable UUID unknownOperationId,
    String detail,
    @Nullable PaidActionOutcome deliveryOutcome) {
  public PaidActionResult {
    detail = detail == null ? "" : detail;
  }

  public enum Status {
    CAPTURED,
    CAPTURE_DEFERRED,
    RELEASED,
    RELEASE_DEFERRED,
    UNAVAILABLE,
    BUSY,
    INSUFFICIENT_FUNDS,
    RESERVATION_REFUSED,
    UNKNOWN_RESERVE,
    STORAGE_ERROR
  }

  public static PaidActionResult immediate(Status status, UUID workflowId, String detail) {
    return new PaidActionResult(status, workflowId, null, null, detail, null);
  }

  public boolean captured() {
    return status == Status.CAPTURED;
  }

  /** True when the action was delivered, whether its capture completed or was deferred. */
  public boolean delivered() {
    // Unlike captured(), this also counts CAPTURE_DEFERRED, where delivery happened but capture is
    // still pending.
    return status == Status.CAPTURED || status == Status.CAPTURE_DEFERRED;
  }
}
