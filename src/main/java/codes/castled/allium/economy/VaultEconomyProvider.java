/*
 * Adapts the Vault Economy interface onto the ledger by turning player names or OfflinePlayer
 * objects into UUIDs and doubles into whole-cent Money through VaultMoney. Each call is routed to
 * one of three injected functions. Reads go through the balances function and turn an unavailable
 * economy into EconomyUnavailableException. Deposits and withdrawals build an EconomyRequest
 * through the engine and pass it to the mutate function, and account creation sends an open
 * request the same way. Results map back to Vault doubles or EconomyResponse objects; world
 * arguments are ignored and every bank operation reports NOT_IMPLEMENTED.
 */
package codes.castled.allium.economy;

import codes.castled.allium.naming.NameCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public final class VaultEconomyProvider implements Economy {
    private final EconomyEngine engine;
    /**
     * Starts at the default display. Only the runtime constructor replaces it, and it does so
     * after delegating, which is why the field cannot be final.
     */
    private Supplier<EconomyDisplay> display = () -> EconomyDisplay.DEFAULT;
    private final Function<String, UUID> names;
    private final BooleanSupplier enabled;
    private final Function<UUID, EconomyResult.Balance> balances;
    private final Function<EconomyRequest, EconomyResult.Mutation> mutate;

    /**
     * Wires the runtime's readiness check, synchronous balance and Vault mutation methods into the
     * general constructor.
     */
    public VaultEconomyProvider(EconomyRuntime runtime, Function<String, UUID> names) {
        this(runtime.engine(), names, runtime::ready, runtime::synchronousBalance,
                runtime::vaultMutation);
        display = runtime::display;
    }

    public VaultEconomyProvider(EconomyEngine engine, Function<String, UUID> names,
            BooleanSupplier enabled, Function<UUID, EconomyResult.Balance> balances,
            Function<EconomyRequest, EconomyResult.Mutation> mutate) {
        this.engine = engine;
        this.names = names;
        this.enabled = enabled;
        this.balances = balances;
        this.mutate = mutate;
    }

    /**
     * Invalid names return null without consulting the names function, and callers treat null as a
     * missing account. The configured tax account name is matched case-insensitively and mapped to
     * its derived UUID, bypassing the names function.
     */
    private UUID resolve(String name) {
        if (!NameCache.isValidName(name)) return null;
        TaxSettings tax = engine.settings().tax();
        return name.equalsIgnoreCase(tax.accountName()) ? tax.accountUuid() : names.apply(name);
    }

    private EconomyResult.Balance read(UUID id) {
        // This check runs before any lookup, so a disabled provider throws even for an unknown or
        // invalid name.
        if (!enabled.getAsBoolean())
            throw new EconomyUnavailableException("economy provider is unavailable");
        // A null id yields Missing without calling balances.
        EconomyResult.Balance result = id == null ? new EconomyResult.Missing() : balances.apply(id);
        if (result instanceof EconomyResult.Unavailable unavailable)
            throw new EconomyUnavailableException(unavailable.diagnostic());
        return result;
    }

    private double balance(UUID id) {
        // Any non-Found result, such as Missing, reports a balance of 0 rather than failing.
        return read(id) instanceof EconomyResult.Found found
                ? VaultMoney.egress(found.available()) : 0D;
    }

    private boolean account(UUID id) {
        return read(id) instanceof EconomyResult.Found;
    }

    private boolean has(UUID id, double amount) {
        Money money;
        // An amount that VaultMoney rejects (negative, NaN, infinite or sub-cent) returns false
        // before the balance is read, so the availability check never runs for it.
        try { money = VaultMoney.amount(amount); } catch (RuntimeException exception) { return false; }
        return read(id) instanceof EconomyResult.Found found
                && found.available().compareTo(money) >= 0;
    }

    private EconomyResponse change(UUID id, double amount, EconomyRequest.Kind kind) {
        // The checks run in a fixed order: availability, then account, then amount. A disabled
        // provider therefore reports UNAVAILABLE even for a bad amount.
        if (!enabled.getAsBoolean()) return failure("UNAVAILABLE", null);
        if (id == null) return failure("MISSING_ACCOUNT", null);
        Money money;
        try {
            // The round trip through egress ensures the amount can later be reported as an exact
            // double. Any exception from either step becomes INVALID_AMOUNT.
            money = VaultMoney.amount(amount).positive();
            VaultMoney.egress(money);
        } catch (RuntimeException exception) {
            return failure("INVALID_AMOUNT", null);
        }
        // A fresh random operation id makes every Vault call a separate operation, so repeated
        // calls are not deduplicated, unlike open.
        UUID operation = UUID.randomUUID();
        EconomyRequest request = engine.request(operation, "VAULT", operation.toString(), kind,
                "VAULT", id, null, money);
        EconomyResult.Mutation result = mutate.apply(request);
        // The response carries the requested amount and the source account's available balance
        // after the commit.
        if (result instanceof EconomyResult.Committed committed)
            return new EconomyResponse(VaultMoney.egress(money),
                    VaultMoney.egress(committed.source().available()),
                    EconomyResponse.ResponseType.SUCCESS, null);
        // An Unknown result is reported as a failure whose message carries its operation id.
        if (result instanceof EconomyResult.Unknown unknown)
            return failure("OUTCOME_UNKNOWN:" + unknown.operationId(), null);
        // A rejection reports its reason, plus the source account's balance if the result carries
        // one.
        if (result instanceof EconomyResult.Rejected rejected)
            return failure(rejected.reason(), rejected.source());
        // Any other result, such as Unavailable, maps to UNAVAILABLE.
        return failure("UNAVAILABLE", null);
    }

    private EconomyResponse change(String name, double amount, EconomyRequest.Kind kind) {
        // Both name resolution and the UUID path can throw EconomyUnavailableException, which
        // becomes an UNAVAILABLE response here. The OfflinePlayer overloads call the UUID form
        // directly, without this catch.
        try { return change(resolve(name), amount, kind); }
        catch (EconomyUnavailableException exception) { return failure("UNAVAILABLE", null); }
    }

    private boolean open(UUID id) {
        // Unlike the read methods, a disabled provider or unresolved account gives false rather
        // than an exception.
        if (id == null || !enabled.getAsBoolean()) return false;
        boolean system = id.equals(engine.settings().tax().accountUuid());
        EconomyRequest.Kind kind = system
                ? EconomyRequest.Kind.OPEN_SYSTEM : EconomyRequest.Kind.OPEN;
        // Player accounts open with the configured starting balance, while the tax account opens
        // at zero under its own request kind.
        Money amount = system ? new Money(0) : engine.settings().starting();
        // Deterministic operation id so repeated opens of the same account are idempotent
        UUID operation = UUID.nameUUIDFromBytes(("Allium-" + kind + ":" + id)
                .getBytes(StandardCharsets.US_ASCII));
        EconomyResult.Mutation result = mutate.apply(engine.request(operation, kind.name(),
                id.toString(), kind, "SYSTEM", id, null, amount));
        // Unknown and Unavailable outcomes throw, so a caller cannot mistake them for a refused
        // open. Any other result that is not Committed returns false.
        if (result instanceof EconomyResult.Unknown unknown)
            throw new EconomyUnavailableException("OUTCOME_UNKNOWN:" + unknown.operationId());
        if (result instanceof EconomyResult.Unavailable unavailable)
            throw new EconomyUnavailableException(unavailable.diagnostic());
        return result instanceof EconomyResult.Committed;
    }

    private static EconomyResponse failure(String message, EconomyResult.Found source) {
        // The reported balance is 0 unless a source account is supplied.
        return new EconomyResponse(0D, source == null ? 0D :
                VaultMoney.egress(source.available()), EconomyResponse.ResponseType.FAILURE, message);
    }

    private static UUID id(OfflinePlayer player) {
        return player == null ? null : player.getUniqueId();
    }

    @Override public boolean isEnabled() { return enabled.getAsBoolean(); }
    @Override public String getName() { return "Allium"; }
    @Override public boolean hasBankSupport() { return false; }
    /**
     * Two fractional digits match the whole-cent snapping done by VaultMoney.
     */
    @Override public int fractionalDigits() { return 2; }

    @Override
    public String format(double amount) {
        if (!Double.isFinite(amount)) throw new IllegalArgumentException("finite value required");
        // BigDecimal.valueOf takes the double's shortest decimal text, and HALF_EVEN then rounds
        // to cents: 1.005 becomes 1.00 and 1.015 becomes 1.02. Unlike incoming amounts, sub-cent
        // values are rounded here rather than rejected.
        return display.get().format(BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN));
    }

    @Override public String currencyNamePlural() { return "dollars"; }
    @Override public String currencyNameSingular() { return "dollar"; }
    @Override public boolean hasAccount(OfflinePlayer player) { return account(id(player)); }
    @Override public boolean hasAccount(String player) { return account(resolve(player)); }
    /**
     * World-specific overloads here and below ignore the world and delegate to the global form.
     */
    @Override public boolean hasAccount(OfflinePlayer player, String world) { return hasAccount(player); }
    @Override public boolean hasAccount(String player, String world) { return hasAccount(player); }
    @Override public double getBalance(OfflinePlayer player) { return balance(id(player)); }
    @Override public double getBalance(String player) { return balance(resolve(player)); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }
    @Override public double getBalance(String player, String world) { return getBalance(player); }
    @Override public boolean has(OfflinePlayer player, double amount) { return has(id(player), amount); }
    @Override public boolean has(String player, double amount) { return has(resolve(player), amount); }
    @Override public boolean has(OfflinePlayer player, String world, double amount) { return has(player, amount); }
    @Override public boolean has(String player, String world, double amount) { return has(player, amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return change(id(player), amount, EconomyRequest.Kind.WITHDRAW); }
    @Override public EconomyResponse withdrawPlayer(String player, double amount) { return change(player, amount, EconomyRequest.Kind.WITHDRAW); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) { return withdrawPlayer(player, amount); }
    @Override public EconomyResponse withdrawPlayer(String player, String world, double amount) { return withdrawPlayer(player, amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return change(id(player), amount, EconomyRequest.Kind.DEPOSIT); }
    @Override public EconomyResponse depositPlayer(String player, double amount) { return change(player, amount, EconomyRequest.Kind.DEPOSIT); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) { return depositPlayer(player, amount); }
    @Override public EconomyResponse depositPlayer(String player, String world, double amount) { return depositPlayer(player, amount); }
    @Override public boolean createPlayerAccount(OfflinePlayer player) { return open(id(player)); }
    @Override public boolean createPlayerAccount(String player) { return open(resolve(player)); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String world) { return createPlayerAccount(player); }
    @Override public boolean createPlayerAccount(String player, String world) { return createPlayerAccount(player); }

    private EconomyResponse unsupported() {
        // Every bank method returns this response with both amounts at zero.
        return new EconomyResponse(0D, 0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override public EconomyResponse createBank(String name, String owner) { return unsupported(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer owner) { return unsupported(); }
    @Override public EconomyResponse deleteBank(String value) { return unsupported(); }
    @Override public EconomyResponse bankBalance(String value) { return unsupported(); }
    @Override public EconomyResponse bankHas(String value, double amount) { return unsupported(); }
    @Override public EconomyResponse bankWithdraw(String value, double amount) { return unsupported(); }
    @Override public EconomyResponse bankDeposit(String value, double amount) { return unsupported(); }
    @Override public EconomyResponse isBankOwner(String value, String player) { return unsupported(); }
    @Override public EconomyResponse isBankOwner(String value, OfflinePlayer player) { return unsupported(); }
    @Override public EconomyResponse isBankMember(String value, String player) { return unsupported(); }
    @Override public EconomyResponse isBankMember(String value, OfflinePlayer player) { return unsupported(); }
    /**
     * Returns an empty list, matching hasBankSupport returning false.
     */
    @Override public List<String> getBanks() { return List.of(); }
}
