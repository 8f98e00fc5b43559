/*
 * Lets addons check, take, give, hold and format money through Allium's economy, and answers every
 * call with a plain boolean or string rather than an exception. Each call first asks the ledger
 * supplier for a fresh Ledger, which is null while the economy is not ready, and returns early in
 * that case. Double amounts are converted to Money before any request, and a conversion failure
 * becomes false. Holds go through the reservation store when there is one; otherwise reserve
 * withdraws directly and release deposits the amount back, which leaves capture nothing to do.
 * Every request carries the ADDON-prefixed origin.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.AddonEconomy;
import codes.castled.allium.module.EconomyModule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Addon-facing economy bridge backed by Allium's ledger.
 *
 * <p>Every operation is attributed to the origin {@code ADDON:<flow>}.</p>
 */
public final class AddonMoney implements AddonEconomy {
    private final String origin;
    /**
     * Called on every operation and never cached, so availability follows the economy's readiness
     * at that moment; it supplies null whenever the economy cannot take requests.
     */
    private final Supplier<Ledger> ledger;

    /**
     * The supplier builds a new Ledger on each call from the runtime the economy module holds at
     * that moment, and returns null when paid workflows or the runtime are not ready.
     */
    public static AddonMoney of(PluginStart start, String flow) {
        return new AddonMoney(flow, () -> {
            if (!PaidWorkflowSupport.ready(start)) return null;
            // The module is looked up by the name "economy" and cast on every call rather than
            // held.
            EconomyRuntime economy = ((EconomyModule) start.getModuleManager().getModule("economy")).runtime();
            return economy == null || !economy.ready() ? null : new Ledger(
                    economy.engine(), economy.reservations(),
                    economy::synchronousBalance,
                    economy::vaultMutation,
                    amount -> economy.display().format(amount));
        });
    }

    /**
     * Package-private so other code can supply its own ledger source; the flow only shapes the
     * origin, e.g. flow "shop" gives "ADDON:shop".
     */
    AddonMoney(String flow, Supplier<Ledger> ledger) {
        this.origin = "ADDON:" + flow;
        this.ledger = ledger;
    }

    /**
     * Bundles the operations one call needs; reservations may be null, which switches reserve,
     * capture, release and isHeld to their no-reservation behaviour.
     */
    record Ledger(EconomyEngine engine, EconomyReservations reservations,
                  Function<UUID, EconomyResult.Balance> balances,
                  Function<EconomyRequest, EconomyResult.Mutation> mutate,
                  Function<BigDecimal, String> format) {
        /**
         * Shorter form for a ledger with no reservation store.
         */
        Ledger(EconomyEngine engine, Function<UUID, EconomyResult.Balance> balances,
               Function<EconomyRequest, EconomyResult.Mutation> mutate, Function<BigDecimal, String> format) {
            this(engine, null, balances, mutate, format);
        }
    }

    @Override
    public boolean available() {
        return ledger.get() != null;
    }

    @Override
    public boolean has(UUID player, double amount) {
        Ledger active = ledger.get();
        if (active == null || player == null) return false;
        // Zero or negative amounts are covered for any non-null player, with no balance read.
        if (amount <= 0) return true;
        final Money money;
        try {
            // A RuntimeException from conversion reports insufficient funds instead of reaching
            // the addon.
            money = VaultMoney.amount(amount);
        } catch (RuntimeException malformedKernelParameter) {
            return false;
        }
        // Only a Found result counts, and its available figure is what gets compared; any other
        // balance result means the player does not have the money.
        return active.balances().apply(player) instanceof EconomyResult.Found found
                && found.available().compareTo(money) >= 0;
    }

    @Override
    public boolean withdraw(UUID player, double amount) {
        return change(player, amount, EconomyRequest.Kind.WITHDRAW);
    }

    @Override
    public boolean deposit(UUID player, double amount) {
        return change(player, amount, EconomyRequest.Kind.DEPOSIT);
    }

    /**
     * Shared by withdraw and deposit: it converts the amount, runs the positive() and egress
     * checks, builds one engine request and applies it through the ledger's mutation function;
     * only a Committed result is success.
     */
    private boolean change(UUID player, double amount, EconomyRequest.Kind kind) {
        Ledger active = ledger.get();
        if (active == null || player == null) return false;
        final Money money;
        try {
            money = VaultMoney.amount(amount).positive();
            VaultMoney.egress(money);
        } catch (RuntimeException malformedKernelParameter) {
            return false;
        }
        // Each call gets a new random operation id, which is also used as the request's string
        // key, so two identical calls are two separate requests.
        UUID operation = UUID.randomUUID();
        return active.mutate().apply(active.engine().request(
                operation, origin, operation.toString(), kind, origin, player, null, money))
                instanceof EconomyResult.Committed;
    }

    /** Renders with the server's configured symbol/placement after rounding to two decimal places. */
    @Override
    public String format(double amount) {
        Ledger active = ledger.get();
        // NaN and infinities render as zero; rounding is half-even, so 2.345 becomes 2.34 and
        // 2.355 becomes 2.36.
        BigDecimal money = BigDecimal.valueOf(Double.isFinite(amount) ? amount : 0D)
                .setScale(2, RoundingMode.HALF_EVEN);
        return active == null
                ? AddonEconomy.UNAVAILABLE.format(money.doubleValue())
                : active.format().apply(money);
    }

    @Override
    public boolean reserve(UUID operationId, UUID player, double amount) {
        Ledger active = ledger.get();
        if (active == null || operationId == null || player == null) return false;
        final Money money;
        try {
            money = VaultMoney.amount(amount).positive();
            VaultMoney.egress(money);
        } catch (RuntimeException malformedKernelParameter) {
            return false;
        }
        // With no reservation store the hold is a direct withdrawal under the caller's operation
        // id, keyed operationId:WITHDRAW; release later deposits it back.
        if (active.reservations() == null) {
            return active.mutate().apply(active.engine().request(
                    operationId, origin, operationId + ":WITHDRAW",
                    EconomyRequest.Kind.WITHDRAW, origin, player, null, money))
                    instanceof EconomyResult.Committed;
        }
        // The fingerprint binds origin, operation id, player and the amount in minor units to the
        // reservation; the final predicate always accepts.
        return active.reservations().reserve(EconomyReservations.Kind.ADDON, operationId, player, money,
                EconomyReservations.fingerprint(origin, operationId.toString(), player.toString(),
                        Long.toString(money.minor())), __ -> true)
                instanceof EconomyResult.Committed;
    }

    @Override
    public boolean capture(UUID operationId, UUID player, double amount) {
        Ledger active = ledger.get();
        if (active == null || operationId == null) return false;
        // With no reservation store, reserve has already withdrawn the money, so capture succeeds
        // with no further work.
        if (active.reservations() == null) return true;
        try {
            return active.reservations().capture(
                    EconomyReservations.Kind.ADDON, operationId, __ -> true)
                    instanceof EconomyResult.Committed;
        } catch (SQLException unreadableFunds) {
            // A database failure reports the capture as failed instead of throwing.
            return false;
        }
    }

    @Override
    public boolean release(UUID operationId, UUID player, double amount) {
        Ledger active = ledger.get();
        if (active == null || operationId == null) return false;
        // The earlier direct withdrawal is refunded as a deposit of whatever amount the caller
        // passes, and nothing checks it against the original reserve, so the caller must pass the
        // same player and amount.
        if (active.reservations() == null) {
            if (player == null) return false;
            final Money money;
            try {
                money = VaultMoney.amount(amount).positive();
                VaultMoney.egress(money);
            } catch (RuntimeException malformedKernelParameter) {
                return false;
            }
            // A name-based UUID built from origin and operation id, so every release of one
            // operation produces the same request id.
            UUID compensation = UUID.nameUUIDFromBytes(
                    (origin + ":release:" + operationId).getBytes(StandardCharsets.UTF_8));
            return active.mutate().apply(active.engine().request(
                    compensation, origin, operationId + ":RELEASE",
                    EconomyRequest.Kind.DEPOSIT, origin, player, null, money))
                    instanceof EconomyResult.Committed;
        }
        try {
            return active.reservations().release(
                    EconomyReservations.Kind.ADDON, operationId, __ -> true)
                    instanceof EconomyResult.Committed;
        } catch (SQLException unreadableFunds) {
            return false;
        }
    }

    @Override
    public boolean isHeld(UUID operationId) {
        Ledger active = ledger.get();
        // Direct-withdrawal holds leave no record, so with no reservation store nothing is
        // reported as held.
        if (active == null || operationId == null || active.reservations() == null) return false;
        try {
            // Only a found reservation whose state is exactly HELD counts; a missing reservation
            // or any other state gives false.
            return active.reservations().find(EconomyReservations.Kind.ADDON, operationId)
                    .map(reservation -> "HELD".equals(reservation.state()))
                    .orElse(false);
        } catch (SQLException unreadableFunds) {
            return false;
        }
    }

}
