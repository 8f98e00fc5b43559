/*
 * Keeps player balances, last-known names and payment preferences in one properties file, using
 * the keys bal.<uuid>, name.<uuid>, paydisabled.<uuid> and payconfirm.<uuid>, plus one
 * starting-balance entry. Every public operation takes the shared LOCK, reads the whole file
 * through read(), changes the in-memory Properties and, for writes, rewrites the whole file
 * through save(), so each call works on a complete snapshot. Amounts are two-decimal BigDecimals
 * kept between zero and MAX_BALANCE. I/O failures never escape; they become ZERO, null, false or
 * empty results. PendingConfirmations holds separate, in-memory state for confirming payments.
 */
package codes.castled.allium.portable;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public final class NativeEconomy implements NativeEconomyBackend {
  /**
   * Two-decimal zero, so stored and formatted defaults print as 0.00 rather than 0.
   */
  public static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
  /**
   * Upper bound enforced by parseAmount, setBalance, addBalance and transfer; a change that would
   * pass it is refused outright, never capped.
   */
  public static final BigDecimal MAX_BALANCE = new BigDecimal("100000000000000.00");

  /** How long a pending payment confirmation stays armed. */
  public static final long CONFIRM_WINDOW_MILLIS = 30_000;

  /** One leaderboard row. */
  public static final class AccountEntry {
    public final UUID id;
    public final String name;
    public final BigDecimal balance;

    public AccountEntry(final UUID id, final String name, final BigDecimal balance) {
      this.id = id;
      this.name = name;
      this.balance = balance;
    }
  }

  /**
   * Returns null for null, blank, unparseable, negative or too-large input, so callers need only a
   * null check. For example, " $1.5K " becomes "1.5k", the multiplier becomes 1000, and the result
   * is 1500.00. The method also re-reads stored balances, so stored text must stay in a form it
   * accepts.
   */
  public static BigDecimal parseAmount(final String raw) {
    if (raw == null) return null;
    String s = raw.trim().toLowerCase(Locale.ROOT);
    if (s.isEmpty()) return null;
    // The dollar sign is stripped before the suffix check, so "$2m" is accepted but "2m$" fails to
    // parse.
    if (s.startsWith("$")) s = s.substring(1);
    BigDecimal mult = BigDecimal.ONE;
    // At most one suffix is removed, so "1kk" leaves "1k" and fails to parse.
    if (s.endsWith("k")) { mult = new BigDecimal("1000"); s = s.substring(0, s.length() - 1); }
    else if (s.endsWith("m")) { mult = new BigDecimal("1000000"); s = s.substring(0, s.length() - 1); }
    else if (s.endsWith("b")) { mult = new BigDecimal("1000000000"); s = s.substring(0, s.length() - 1); }
    else if (s.endsWith("t")) { mult = new BigDecimal("1000000000000"); s = s.substring(0, s.length() - 1); }
    // A bare suffix such as "k" or "$m" leaves nothing to parse.
    if (s.isEmpty()) return null;
    try {
      // Scaling happens after multiplying, so "0.0001k" gives 0.10, and "0.001" rounds half-up to
      // 0.00 and is accepted as zero.
      final BigDecimal base = new BigDecimal(s).multiply(mult).setScale(2, RoundingMode.HALF_UP);
      if (base.compareTo(BigDecimal.ZERO) < 0 || base.compareTo(MAX_BALANCE) > 0) return null;
      return base;
    } catch (final NumberFormatException invalid) {
      return null;
    }
  }

  public static String format(final BigDecimal amount) {
    // A null amount prints as $0.00; 1234.5 prints as "$1,234.50". Locale.US fixes the comma
    // grouping and dot separator regardless of the server locale.
    final BigDecimal safe = amount == null ? ZERO : amount.setScale(2, RoundingMode.HALF_UP);
    return String.format(Locale.US, "$%,.2f", safe);
  }

  @Override public String providerName() { return "Allium"; }
  @Override public boolean supportsDecimals() { return true; }
  @Override public String formatMoney(final BigDecimal amount) { return format(amount); }

  /**
   * Updates the stored name without touching the balance. The file is rewritten only when the name
   * actually changes, and a write failure is silently dropped.
   */
  public void recordName(final UUID id, final String name) {
    if (id == null || name == null || name.isEmpty()) return;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        if (!name.equals(props.getProperty("name." + id))) {
          props.setProperty("name." + id, name);
          save(props);
        }
      } catch (final IOException ignored) {
      }
    }
  }

  /**
   * Falls back to ZERO when the file cannot be read or has no valid starting-balance entry.
   */
  public BigDecimal startingBalance() {
    synchronized (LOCK) {
      try {
        return readStartingBalance(read());
      } catch (final IOException failure) {
        return ZERO;
      }
    }
  }

  @Override
  public BigDecimal balance(final UUID id) {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        return readBalance(props, id);
      } catch (final IOException failure) {
        return ZERO;
      }
    }
  }

  /** Resolves a stored name (case-insensitive) to its uuid, or null if unknown. */
  public UUID findKnownId(final String name) {
    if (name == null || name.isEmpty()) return null;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        // Key iteration order is unspecified, so when several ids share a name (ignoring case),
        // the one returned is whichever key comes first. Malformed uuids after "name." are
        // skipped.
        for (final String key : props.stringPropertyNames()) {
          if (!key.startsWith("name.")) continue;
          final String stored = props.getProperty(key);
          if (!name.equalsIgnoreCase(stored)) continue;
          try {
            return UUID.fromString(key.substring("name.".length()));
          } catch (final IllegalArgumentException ignored) {
          }
        }
      } catch (final IOException failure) {
        return null;
      }
    }
    return null;
  }

  /** A player's last-known name, else their uuid. */
  public String nameOf(final UUID id) {
    synchronized (LOCK) {
      try {
        final String n = read().getProperty("name." + id);
        // An empty stored name is treated as unknown, so the uuid text is returned instead.
        return n != null && !n.isEmpty() ? n : id.toString();
      } catch (final IOException failure) {
        return id.toString();
      }
    }
  }

  @Override
  public boolean setBalance(final UUID id, final String name, final BigDecimal amount) {
    // The range check runs on the unrounded amount; the stored value is then rounded half-up to
    // two places.
    if (amount == null || amount.compareTo(BigDecimal.ZERO) < 0
        || amount.compareTo(MAX_BALANCE) > 0) return false;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        props.setProperty("bal." + id, amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return true;
      } catch (final IOException failure) {
        return false;
      }
    }
  }

  @Override
  public BigDecimal addBalance(final UUID id, final String name, final BigDecimal delta) {
    // Non-positive amounts are rejected.
    if (delta == null || delta.compareTo(BigDecimal.ZERO) <= 0) return null;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        // An account with no entry starts from the starting balance, so the first credit adds to
        // that amount, not to zero.
        final BigDecimal next = readBalance(props, id).add(delta).setScale(2, RoundingMode.HALF_UP);
        // Returning before setProperty leaves the file untouched, so an over-limit credit changes
        // nothing.
        if (next.compareTo(MAX_BALANCE) > 0) return null;
        props.setProperty("bal." + id, next.toPlainString());
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return next;
      } catch (final IOException failure) {
        return null;
      }
    }
  }

  @Override
  public BigDecimal takeBalance(final UUID id, final String name, final BigDecimal delta) {
    if (delta == null || delta.compareTo(BigDecimal.ZERO) <= 0) return null;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        final BigDecimal current = readBalance(props, id);
        // The read-check-write all sit inside the same lock, so concurrent
        // withdrawals cannot both spend against one balance.
        if (current.compareTo(delta) < 0) return null;
        // The result stays at or above zero because current was just checked to cover delta.
        final BigDecimal next = current.subtract(delta).setScale(2, RoundingMode.HALF_UP);
        props.setProperty("bal." + id, next.toPlainString());
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return next;
      } catch (final IOException failure) {
        return null;
      }
    }
  }

  @Override
  public BigDecimal resetBalance(final UUID id, final String name) {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        // Resetting writes the starting balance explicitly, so later changes to starting-balance
        // no longer affect this account.
        final BigDecimal start = readStartingBalance(props);
        props.setProperty("bal." + id, start.toPlainString());
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return start;
      } catch (final IOException failure) {
        return null;
      }
    }
  }

  @Override
  public boolean transfer(final UUID from, final String fromName, final UUID to, final String toName, final BigDecimal amount) {
    // Amounts are validated only as positive here; the sender's balance check below bounds them
    // from above.
    if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) return false;
    synchronized (LOCK) {
      try {
        final Properties props = read();
        final BigDecimal fromBal = readBalance(props, from);
        // Both checks run before any property is set, so a refused transfer writes nothing and a
        // successful one updates both accounts in a single save.
        if (fromBal.compareTo(amount) < 0) return false;
        // Paying oneself leaves the balance unchanged.
        if (from != null && from.equals(to)) return true;
        // Example: recipient at 99999999999999.50 receiving 1.00 gives 100000000000000.50, which
        // is above MAX_BALANCE, so the whole transfer is refused.
        final BigDecimal toBal = readBalance(props, to).add(amount).setScale(2, RoundingMode.HALF_UP);
        if (toBal.compareTo(MAX_BALANCE) > 0) return false;
        props.setProperty("bal." + from, fromBal.subtract(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
        props.setProperty("bal." + to, toBal.toPlainString());
        if (fromName != null && !fromName.isEmpty()) props.setProperty("name." + from, fromName);
        if (toName != null && !toName.isEmpty()) props.setProperty("name." + to, toName);
        save(props);
        return true;
      } catch (final IOException failure) {
        return false;
      }
    }
  }

  /** True unless this player has opted out of receiving payments. */
  public boolean acceptsPayments(final UUID id) {
    synchronized (LOCK) {
      try {
        return !Boolean.parseBoolean(read().getProperty("paydisabled." + id, "false"));
      } catch (final IOException failure) {
        return true; // fail-open when the file cannot be read
      }
    }
  }

  /** Player-side opt-out/in for receiving payments. */
  public boolean setAcceptsPayments(final UUID id, final String name, final boolean accepts) {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        // The key is removed rather than set to false, so the file only holds opt-outs; a missing
        // key means payments are accepted.
        if (accepts) props.remove("paydisabled." + id);
        else props.setProperty("paydisabled." + id, "true");
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return true;
      } catch (final IOException failure) {
        return false;
      }
    }
  }

  /** True if this player's outgoing payments must be confirmed. */
  public boolean requiresPayConfirm(final UUID id) {
    synchronized (LOCK) {
      try {
        // A missing key or any value other than "true" (ignoring case) means no confirmation is
        // required.
        return Boolean.parseBoolean(read().getProperty("payconfirm." + id, "false"));
      } catch (final IOException failure) {
        return false;
      }
    }
  }

  /** Player-side opt-in/out for confirming outgoing payments. */
  public boolean setRequiresPayConfirm(final UUID id, final String name, final boolean confirm) {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        if (confirm) props.setProperty("payconfirm." + id, "true");
        else props.remove("payconfirm." + id);
        if (name != null && !name.isEmpty()) props.setProperty("name." + id, name);
        save(props);
        return true;
      } catch (final IOException failure) {
        return false;
      }
    }
  }

  @Override
  public List<AccountEntry> topAccounts() {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        final List<AccountEntry> entries = new ArrayList<>();
        // Only accounts with a bal entry are listed; players still implicitly on the starting
        // balance do not appear.
        for (final String key : props.stringPropertyNames()) {
          if (!key.startsWith("bal.")) continue;
          final String rawId = key.substring("bal.".length());
          final UUID id;
          try {
            id = UUID.fromString(rawId);
          } catch (final IllegalArgumentException ignored) {
            continue;
          }
          // Unparseable stored balances are ranked as ZERO instead of being dropped.
          BigDecimal bal = parseAmount(props.getProperty(key));
          if (bal == null) bal = ZERO;
          // Without a stored name, the uuid text is used as the display name and tie-breaker.
          final String name = props.getProperty("name." + id, rawId);
          entries.add(new AccountEntry(id, name, bal));
        }
        Collections.sort(entries, new Comparator<AccountEntry>() {
          @Override
          public int compare(final AccountEntry a, final AccountEntry b) {
            // Highest balance first; equal balances are ordered by name, ignoring case.
            final int c = b.balance.compareTo(a.balance);
            return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
          }
        });
        return entries;
      } catch (final IOException failure) {
        return Collections.emptyList();
      }
    }
  }

  /** Player names this file knows about, sorted case-insensitively. */
  public List<String> knownNames() {
    synchronized (LOCK) {
      try {
        final Properties props = read();
        final List<String> names = new ArrayList<>();
        for (final String key : props.stringPropertyNames()) {
          if (key.startsWith("name.")) {
            final String n = props.getProperty(key);
            if (n != null && !n.isEmpty()) names.add(n);
          }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
      } catch (final IOException failure) {
        return Collections.<String>emptyList();
      }
    }
  }

  /** In-memory pending payment confirmations, keyed by payer. */
  public static final class PendingConfirmations {
    /**
     * One armed payment: who it is for, how much, and the clock time at which it stops counting.
     */
    private static final class Pending {
      final UUID recipient;
      final BigDecimal amount;
      final long expiresAt;

      Pending(final UUID recipient, final BigDecimal amount, final long expiresAt) {
        this.recipient = recipient;
        this.amount = amount;
        this.expiresAt = expiresAt;
      }
    }

    /**
     * Holds at most one armed payment per payer; arming again replaces the previous one.
     */
    private final Map<UUID, Pending> byPayer = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    private final long windowMillis;

    public PendingConfirmations() {
      this(System::currentTimeMillis, CONFIRM_WINDOW_MILLIS);
    }

    /**
     * The clock and window are injectable, so expiry depends only on the supplied clock.
     */
    public PendingConfirmations(final LongSupplier clock, final long windowMillis) {
      this.clock = clock;
      this.windowMillis = windowMillis;
    }

    /**
     * Consumes a matching unexpired arming (returns true) or arms this tuple
     * and returns false. A mismatched tuple re-arms and never confirms.
     */
    public boolean confirmOrArm(final UUID payer, final UUID recipient, final BigDecimal amount) {
      final long now = clock.getAsLong();
      final Pending existing = byPayer.get(payer);
      // Example with a 30000 ms window armed at t=0: expiresAt is 30000, so a matching call at
      // 29999 confirms, but one at 30000 re-arms. Amounts match by compareTo, so 5.0 equals 5.00.
      if (existing != null && now < existing.expiresAt
          && existing.recipient.equals(recipient)
          && existing.amount.compareTo(amount) == 0) {
        // A confirmation is consumed, so the next identical request arms again instead of
        // confirming twice.
        if (byPayer.remove(payer, existing)) return true;
      }
      // Any non-confirming call, whether new, expired or mismatched, restarts the window for this
      // payer's latest tuple.
      byPayer.put(payer, new Pending(recipient, amount, now + windowMillis));
      return false;
    }

    /** Drops any arming for this payer. */
    public void clear(final UUID payer) {
      byPayer.remove(payer);
    }
  }

  private static BigDecimal readStartingBalance(final Properties props) {
    final BigDecimal parsed = parseAmount(props.getProperty("starting-balance"));
    return parsed == null ? ZERO : parsed;
  }

  /**
   * Lets accounts exist without a file entry: a missing key means the starting balance, while a
   * present but invalid value means ZERO.
   */
  private static BigDecimal readBalance(final Properties props, final UUID id) {
    final String raw = props.getProperty("bal." + id);
    if (raw == null) return readStartingBalance(props);
    final BigDecimal parsed = parseAmount(raw);
    return parsed == null ? ZERO : parsed;
  }

  /**
   * A missing file yields empty Properties, so every account reads as the starting balance (ZERO
   * when unset). Other read errors propagate to the caller.
   */
  private Properties read() throws IOException {
    final Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      props.load(reader);
    } catch (final NoSuchFileException missing) {
      // No balances recorded yet.
    }
    return props;
  }

  private void save(final Properties props) throws IOException {
    final java.nio.file.Path dir = file.getParent();
    Files.createDirectories(dir);
    // The temporary file is created in the target directory so the rename below stays on the same
    // filesystem.
    final java.nio.file.Path tmp = Files.createTempFile(dir, "economy-", ".tmp");
    try {
      try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
        props.store(writer, null);
      }
      // Readers see either the old file or the complete new one, never a partial write. If an
      // atomic move is not possible, the IOException reaches the caller, which reports failure.
      Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary file no longer exists; this only removes it when
      // writing or moving failed.
      Files.deleteIfExists(tmp);
    }
  }

  /**
   * Static, so all instances share one lock and their read-modify-write cycles never interleave,
   * even when they use different files.
   */
  private static final Object LOCK = new Object();
  private final Path file;

  /**
   * Only the path is computed here; nothing is read or created until the first operation.
   */
  public NativeEconomy(final Path dataDirectory) {
    this.file = dataDirectory.resolve("economy.properties");
  }
}
