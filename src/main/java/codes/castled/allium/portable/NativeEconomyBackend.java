/*
 * Balance operations and formatting for the economy, implemented by NativeEconomy.
 */
package codes.castled.allium.portable;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Player-economy operations implemented by {@link NativeEconomy}.
 */
public interface NativeEconomyBackend {
  /** Human-readable provider label. */
  String providerName();
  boolean supportsDecimals();

  BigDecimal balance(UUID id);
  boolean setBalance(UUID id, String name, BigDecimal amount);
  /**
   * In NativeEconomy, these return the new balance, or null when the change is refused or the file
   * cannot be used.
   */
  BigDecimal addBalance(UUID id, String name, BigDecimal delta);
  BigDecimal takeBalance(UUID id, String name, BigDecimal delta);
  BigDecimal resetBalance(UUID id, String name);
  boolean transfer(UUID from, String fromName, UUID to, String toName, BigDecimal amount);

  List<NativeEconomy.AccountEntry> topAccounts();
  String formatMoney(BigDecimal amount);
}
