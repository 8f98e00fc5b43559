/*
 * Drives economy commands through a shared test server with Vault loaded, then reads the replies
 * each command produces. The server starts once in start(), with config text replaced to turn
 * cheques on and to price /heal, /hat and /repair. Balances persist across tests, so each test
 * joins its own players and checks sums worked from the $100 start. The last test skips commands
 * and calls the Vault Economy registered with Bukkit's services manager directly.
 */
package codes.castled.allium.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.StandInHarness;
import java.nio.file.Path;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Economy jobs on SQLite in the stand-in server: pay and its refusals, /eco, baltop, cheques and
 * tax, paid convenience commands, worth and sell, shop, trade and paid command signs, and Vault.
 * Everyone starts with $100; tax is 5% on pay (and, here, on cheques).
 */
class EconomyJobsTest {

    @TempDir
    static Path folder;
    @AutoClose
    static StandInHarness s;

    @BeforeAll
    static void start() {
        // Each replace pair swaps default config text for new text: cheques on, /heal at $5 with a
        // 30 second cooldown, a new /hat entry at $2, and /repair at $3.
        s = StandInHarness.start(folder, "Vault", StandInHarness.replace(
                "      cheques: false", "      cheques: true",
                "    heal:\n      cost: '0.00'\n      cooldown-seconds: 0",
                "    heal:\n      cost: '5.00'\n      cooldown-seconds: 30\n    hat:\n      cost: '2.00'\n      cooldown-seconds: 0",
                "    repair:\n      cost: '0.00'", "    repair:\n      cost: '3.00'"));
    }

    @Test
    void payWithTaxAndItsRefusals() {
        // Each join string is a name followed by op or by the permissions granted; only the payee
        // can ignore and unignore.
        s.join("Olga op", "Bob allium.balance allium.pay allium.paytoggle allium.payconfirmtoggle", "Ann allium.balance allium.pay allium.paytoggle allium.ignore allium.unignore");
        // 5% of $5 is $0.25, so the payee gets $4.75 while the full $5 leaves the payer.
        s.said("@as Bob /pay Ann 5", "[Bob] [Allium] Paid $4.75 to Ann ($0.25 tax).", "[Ann] [Allium] You received $4.75 from Bob.");
        s.said("@as Bob /pay Ann 1000", "[Bob] [Allium] You don't have enough money for that.");
        s.said("@as Bob /pay Bob 5", "[Bob] [Allium] You cannot pay yourself.");
        s.said("@as Bob /pay Ann abc", "[Bob] [Allium] That is not a valid amount.");
        s.said("@as Bob /pay Ann -5", "[Bob] [Allium] That is not a valid amount.");
        s.said("@as Bob /pay Nobody 5", "[Bob] [Allium] That transaction was refused.");
        // $0.001 is smaller than the smallest unit of money, so it is refused like a negative or
        // non-numeric amount.
        s.said("@as Bob /pay Ann 0.001", "[Bob] [Allium] That is not a valid amount.");
        // A player who ignores the payer refuses the payment.
        s.said("@as Ann /ignore Bob", "[Ann] [Allium] You are now ignoring Bob.");
        s.said("@as Bob /pay Ann 5", "[Bob] [Allium] That transaction was refused.");
        s.said("@as Ann /unignore Bob", "[Ann] [Allium] You are no longer ignoring Bob.");
        s.said("@as Ann /paytoggle off", "[Ann] [Allium] You no longer accept payments.");
        s.said("@as Bob /pay Ann 5", "[Bob] [Allium] That transaction was refused.");
        s.said("@as Ann /paytoggle on", "[Ann] [Allium] You now accept payments.");
        s.said("@as Bob /payconfirmtoggle on", "[Bob] [Allium] Payment confirmation enabled.");
        // With confirmation on, the first /pay only asks; repeating the identical command makes
        // the payment.
        s.said("@as Bob /pay Ann 10", "[Bob] [Allium] Pay $10 to Ann? Run /pay Ann 10 again to confirm.");
        s.said("@as Bob /pay Ann 10", "[Bob] [Allium] Paid $9.5 to Ann ($0.5 tax).");
        // Only the $5 and $10 payments went through, so $100 - $15 leaves $85.
        s.said("@as Bob /balance", "[Bob] [Allium] Balance: $85");
        // $100 + $4.75 + $9.50 = $114.25.
        s.said("@as Ann /balance", "[Ann] [Allium] Balance: $114.25");
        // The tax account holds what was taken.
        s.said("@as Olga /tax balance", "[Olga] [Allium] Balance: $0.75");
    }

    @Test
    void ecoAdminBaltopAndReservations() {
        // Commands without an @as prefix run from the console, whose replies carry no player
        // prefix.
        s.join("Ed op", "Fay");
        // $100 + $50 = $150, and the take below leaves $130 before the console sets $500.
        s.said("@as Ed /eco give Fay 50", "[Ed] [Allium] Gave $50 to Fay. New balance: $150.", "[Fay] [Allium] $50 was added to your balance. New balance: $150.");
        s.said("@as Ed /eco take Fay 20", "[Ed] [Allium] Took $20 from Fay. New balance: $130.");
        s.said("eco set Fay 500", "Set Fay's balance to $500.", "[Fay] [Allium] Your balance was set to $500.");
        s.said("@as Ed /eco take Fay 1000", "[Ed] [Allium] You don't have enough money for that.");
        // Opening an account that exists leaves it as it is.
        s.said("@as Ed /eco open Fay", "[Ed] [Allium] Set Fay's balance to $500.");
        s.said("@as Ed /eco reservations Fay", "[Ed] [Allium] There are no active reservations.");
        // Only a held reservation can be captured or released; anything else is kept as it is.
        s.said("@as Ed /eco resolve KIT 6b1d6f43-0c7e-4a8e-9c55-3b1c3f1a2b3c release lost item",
                "[Ed] [Allium] The reservation was kept because its workflow is still active.");
        // Only the start of the header is matched, because the page count depends on how many
        // accounts earlier tests made.
        s.said("@as Ed /baltop", "[Ed] [Allium] Richest players (page 1/", "1. Fay - $500");
    }

    @Test
    void chequesWithTheirFeeAndTax() {
        s.join("Tim op", "Cid allium.cheque allium.balance");
        // 5% of the $20 is $1, so the paper is worth $19 while $20 leaves the balance.
        s.said("@as Cid /cheque 20", "[Cid] [Allium] Created a cheque for $19 ($1 tax).");
        s.said("@state Cid", "hand=PAPER");
        s.said("@use Cid", "[Cid] [Allium] Redeemed a cheque for $19 (signed by Cid).");
        // $100 - $20 + $19 = $99.
        s.said("@as Cid /balance", "[Cid] [Allium] Balance: $99");
        // 10% of $99 is $9.90, shown as $9.9.
        s.said("@as Tim /tax impose Cid 10", "[Tim] [Allium] Imposed 10% tax ($9.9) on Cid.", "[Cid] [Allium] A 10% tax ($9.9) was imposed on your balance.");
        s.said("@as Tim /tax history Cid", "Cid -$9.9 (10%) by Tim [Pending]");
        // Without the trailing confirm, the refund only asks to be confirmed.
        s.said("@as Tim /tax refund Cid", "Confirm refund");
        s.said("@as Tim /tax refund Cid confirm", "[Tim] [Allium] Refunded $9.9 for tax #", "[Cid] [Allium] You received a tax refund of $9.9.");
        // The refund returns the $9.9 taken, restoring $99.
        s.said("@as Cid /balance", "[Cid] [Allium] Balance: $99");
    }

    @Test
    void paidConvenienceCommandsChargeAndCoolDown() {
        s.join("Hal allium.heal allium.hat allium.repair allium.balance");
        s.said("@as Hal /heal", "[Hal] [Allium] You have been healed.", "[Hal] [Allium] Charged $5 for /heal.");
        // The 30 second cooldown from start() blocks a second use.
        s.said("@as Hal /heal", "[Hal] [Allium] You can use /heal again in 30s.");
        s.run("@give Hal DIAMOND_HELMET 1");
        s.said("@as Hal /hat", "[Hal] [Allium] You are now wearing Diamond Helmet.", "[Hal] [Allium] Charged $2 for /hat.");
        s.said("give Hal diamond_sword[damage=100]", "[Hal] [Allium] You received 1 Diamond Sword.");
        s.said("@as Hal /repair", "[Hal] [Allium] Repaired Diamond Sword.", "[Hal] [Allium] Charged $3 for /repair.");
        // The sword was just repaired, so it is refused; the balance below shows no charge was
        // made.
        s.said("@as Hal /repair", "[Hal] [Allium] Hold a damaged item to repair.");
        // The charges are $5 + $2 + $3 = $10, taken from $100.
        s.said("@as Hal /balance", "[Hal] [Allium] Balance: $90");
    }

    @Test
    void worthSellAndSetworth() {
        s.join("Ivy op").run("@give Ivy COBBLESTONE 10");
        s.said("@as Ivy /setworth 2", "[Ivy] [Allium] Set the worth of Cobblestone to $2.");
        s.said("@as Ivy /worth", "[Ivy] [Allium] 10 Cobblestone is worth $20 ($2 each).");
        // Asking for more than is held is refused, and nothing is sold.
        s.said("@as Ivy /sell hand 20", "[Ivy] [Allium] You only have 10 Cobblestone.");
        s.said("@as Ivy /sell hand 4", "[Ivy] [Allium] Sold 4 Cobblestone for $8 ($2 each).");
        // The 4 sold at $2 add $8 to $100.
        s.said("@as Ivy /balance", "[Ivy] [Allium] Balance: $108");
        // /sell all only asks for confirmation here, so the 6 left at $2 each, $12, are not sold.
        s.said("@as Ivy /sell all", "[Ivy] [Allium] Sell 6 Cobblestone for $12? Run /sell all within 15s to confirm.");
    }

    @Test
    void shopAndTradeSigns() {
        s.join("Sam op", "Jo allium.signs.use.buy allium.signs.use.sell allium.signs.use.trade allium.signs.use.heal allium.signs.use.balance allium.heal allium.balance");
        // Sign lines are separated by '|'; each sign block is placed before its text is written.
        s.run("@place Sam 2 -60 5 OAK_SIGN", "@sign Sam 2 -60 5 [Buy]|4|diamond|10",
                "@place Sam 3 -60 5 OAK_SIGN", "@sign Sam 3 -60 5 [Sell]|2|diamond|3",
                "@give Sam EMERALD 8", "@place Sam 4 -60 5 OAK_SIGN");
        // The stock of 8 emeralds equals the 8 given to the creator just before.
        s.said("@sign Sam 4 -60 5 [Trade]|$5|4 emerald:8", "[Sam] [Allium] Trade sign created with 8x emerald in stock.");
        s.said("@useblock Jo 2 -60 5", "[Jo] [Allium] Bought 4 Diamond for $10.");
        s.said("@useblock Jo 3 -60 5", "[Jo] [Allium] Sold 2 Diamond for $3.");
        s.said("@useblock Jo 4 -60 5", "[Jo] [Allium] Bought 4 Emerald for $5.");
        // 4 diamonds bought minus 2 sold leaves 2; the 4 emeralds come from the trade sign.
        s.said("@state Jo", "items=[DIAMONDx2, EMERALDx4]");
        s.run("@place Sam 6 -60 5 OAK_SIGN", "@sign Sam 6 -60 5 [Heal]||5", "@place Sam 7 -60 5 OAK_SIGN", "@sign Sam 7 -60 5 [Balance]",
                "@wait 2"); // a sign's identity is stored a tick after its text
        s.said("@useblock Jo 6 -60 5", "[Jo] [Allium] You have been healed.", "[Jo] [Allium] Paid $5 for Heal.");
        // At most 4 sign uses a second (sign-use-per-second): the fifth comes a second later.
        s.run("@wait 20");
        // $100 - $10 + $3 - $5 - $5 = $83.
        s.said("@useblock Jo 7 -60 5", "[Jo] [Allium] Balance: $83");
        s.run("@place Sam 5 -60 5 OAK_SIGN");
        // An amount of 0 falls outside the allowed range, so the sign is refused.
        s.said("@sign Sam 5 -60 5 [Buy]|0|diamond|10", "Enter an amount from 1 to 2304.");
    }

    @Test
    void tradeSignBreakKeepsARefusedRefund() {
        s.join("Max op").run("@place Max 4 -60 8 OAK_SIGN");
        s.said("@sign Max 4 -60 8 [Trade]|4 emerald|$5:$20", "[Max] [Allium] Trade sign created with $20 in stock.");
        // At the balance cap the refund is refused, so the break is cancelled and the sign keeps its money.
        s.said("eco set Max 10000000000000", "[Max] [Allium] Your balance was set to $10,000,000,000,000.");
        s.said("@break Max 4 -60 8", "[Max] [Allium] That would take the balance over the maximum allowed.");
        s.said("eco set Max 0", "[Max] [Allium] Your balance was set to $0.");
        // At $0 the $20 refund fits under the cap, so the break goes through.
        s.said("@break Max 4 -60 8", "[Max] [Allium] Collected $20.");
    }

    @Test
    void vaultEconomyAnswersOtherPlugins() {
        s.join("Vic");
        // Looks the economy up as another plugin would, through the provider registered for
        // Vault's Economy.
        Economy economy = s.server.server().getServicesManager().getRegistration(Economy.class).getProvider();
        OfflinePlayer vic = s.server.server().getOfflinePlayer("Vic");
        assertEquals("Allium", economy.getName());
        assertEquals(100.0, economy.getBalance(vic));
        EconomyResponse deposit = economy.depositPlayer(vic, 12.5);
        assertTrue(deposit.transactionSuccess(), deposit.errorMessage);
        assertEquals(112.5, economy.getBalance(vic));
        // has() holds when the amount equals the balance exactly.
        assertTrue(economy.has(vic, 112.5));
        EconomyResponse overdraw = economy.withdrawPlayer(vic, 500);
        // An overdraw comes back as a FAILURE response, not as an exception.
        assertEquals(EconomyResponse.ResponseType.FAILURE, overdraw.type);
        assertEquals("$112.5", economy.format(112.5));
    }
}
