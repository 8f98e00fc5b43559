/*
 * Runs the /tax command: shows the tax rate and account balance, takes a share of players'
 * balances into the tax account, lists past impositions page by page, and refunds them. dispatch
 * checks that the economy runtime is ready and checks a permission for each subcommand before
 * handing the remaining arguments to a handler. Balance reads and transfers run inside
 * runtime.submitWork, while chat output that needs the live server goes through
 * plugin.getScheduler().runOnServer. Each imposition writes a history row through the engine's
 * execute callback, and a refund later marks that row, so a refund always needs an earlier
 * imposition.
 */
package codes.castled.allium.economy;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TaxService {
    /**
     * Number of history rows on one page; queryHistory uses it for both the page count and the row
     * offset.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * The zone is set because an Instant carries no zone of its own and cannot be formatted into
     * date fields without one; times show in the server's local zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private final PluginStart plugin;
    private final EconomyRuntime runtime;
    private final TaxHistoryRepository history;

    /**
     * Fails at construction if any collaborator is null, so no handler needs its own null checks.
     */
    public TaxService(PluginStart plugin, EconomyRuntime runtime, TaxHistoryRepository history) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.history = Objects.requireNonNull(history, "history");
    }

    public void dispatch(CommandSender sender, String[] args) {
        // Every subcommand reads or moves money, so nothing runs, not even the info screen, until
        // the runtime reports ready.
        if (!runtime.ready()) {
            runtime.tellSender(sender, Messages.ECO_UNAVAILABLE);
            return;
        }
        // A bare /tax shows the info screen, and so does any unknown subcommand (see the default
        // branch).
        if (args.length == 0) {
            showInfo(sender);
            return;
        }
        // Matching uses Locale.ROOT so that "BALANCE" becomes "balance" whatever the server's
        // locale is.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // The subcommand word is dropped, so each handler sees its own arguments from index 0; for
        // "/tax impose * 5" the remainder is ["*", "5"].
        String[] remainder = Arrays.copyOfRange(args, 1, args.length);
        switch (subcommand) {
            case "balance", "bal" -> {
                if (!sender.hasPermission("allium.tax.balance")) {
                    runtime.tellSender(sender, Messages.NO_PERMISSION);
                    return;
                }
                showBalance(sender);
            }
            case "impose" -> {
                if (!sender.hasPermission("allium.tax.impose")) {
                    runtime.tellSender(sender, Messages.NO_PERMISSION);
                    return;
                }
                impose(sender, remainder);
            }
            case "history" -> {
                if (!sender.hasPermission("allium.tax.history")) {
                    runtime.tellSender(sender, Messages.NO_PERMISSION);
                    return;
                }
                showHistory(sender, remainder);
            }
            case "refund" -> {
                if (!sender.hasPermission("allium.tax.refund")) {
                    runtime.tellSender(sender, Messages.NO_PERMISSION);
                    return;
                }
                refund(sender, remainder);
            }
            default -> showInfo(sender);
        }
    }

    /**
     * Rate, status and scope come from settings right away; the account name and balance are shown
     * only to senders who may see the balance.
     */
    private void showInfo(CommandSender sender) {
        TaxSettings settings = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        List<String> applies = new ArrayList<>();
        if (settings.applyToPay()) applies.add("pay");
        if (settings.applyToCheques()) applies.add("cheques");
        // With neither pay nor cheques switched on, the scope reads "none" and never an empty
        // string.
        String appliesToStr = applies.isEmpty() ? "none" : String.join(", ", applies);
        String statusStr = settings.active() ? "enabled" : "disabled";

        // Senders without the balance permission get the short message at once, with no engine
        // call.
        if (!sender.hasPermission("allium.tax.balance")) {
            runtime.tellSender(sender, Messages.ECO_TAX_INFO_RATE,
                    "{rate}", settings.formattedPercent(),
                    "{status}", statusStr,
                    "{applies}", appliesToStr);
            return;
        }

        runtime.submitWork(sender, () -> {
            // Starts as a formatted zero, so a missing account or a failed read still shows a
            // balance of 0 and never an error.
            String balanceStr = display.format(new Money(0L));
            if (runtime.engine().balance(settings.accountUuid()) instanceof EconomyResult.Found found) {
                balanceStr = display.format(found.available());
            }
            runtime.tellSender(sender, Messages.ECO_TAX_INFO,
                    "{rate}", settings.formattedPercent(),
                    "{status}", statusStr,
                    "{applies}", appliesToStr,
                    "{account}", settings.accountName(),
                    "{balance}", balanceStr);
        });
    }

    /**
     * Unlike showInfo, a failed read is reported: Missing means the tax account has no entry, and
     * any other non-Found result is treated as a storage failure.
     */
    private void showBalance(CommandSender sender) {
        TaxSettings settings = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        runtime.submitWork(sender, () -> {
            var result = runtime.engine().balance(settings.accountUuid());
            if (result instanceof EconomyResult.Found found) {
                runtime.tellSender(sender, Messages.BALANCE, "{amount}", display.format(found.available()));
            } else {
                runtime.tellSender(sender, result instanceof EconomyResult.Missing ? Messages.ECO_MISSING : Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * Takes exactly a target and a percent; "*" means every online player, "**" means every stored
     * account with a positive balance, and anything else is looked up as one account.
     */
    private void impose(CommandSender sender, String[] args) {
        if (args.length != 2) {
            throw new IllegalArgumentException("/tax impose <player|*|**> <percent>");
        }
        String targetName = args[0];
        // The percent is parsed and then formatted back, so every message and audit line shows the
        // normalised form and not the raw text typed.
        int bps = TaxSettings.parsePercentBps(args[1], false);
        String percentStr = TaxSettings.formatBps(bps);

        // Console senders are recorded as "Console" / "CONSOLE" in history and in the request.
        String imposerName = sender instanceof Player p ? p.getName() : "Console";
        String imposerUuid = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";

        TaxSettings settings = runtime.taxSettings();
        EconomyDisplay display = runtime.display();

        if ("*".equals(targetName)) {
            // A local record holds just the UUID and name, so the list built here keeps no Player
            // objects for the work that runs later.
            record Target(UUID uuid, String name) {}
            // The online list is read before submitWork, and it leaves out the tax account itself
            // and anyone holding allium.tax.exempt.
            List<Target> onlineTargets = plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> !p.getUniqueId().equals(settings.accountUuid()))
                    .filter(p -> !p.hasPermission("allium.tax.exempt"))
                    .map(p -> new Target(p.getUniqueId(), p.getName()))
                    .toList();

            runtime.submitWork(sender, () -> {
                int count = 0;
                long sumMinor = 0L;
                for (var target : onlineTargets) {
                    Money taxed = imposeOne(target.uuid(), target.name(), bps, imposerName, imposerUuid, settings);
                    // imposeOne returns null for a skipped or failed player, and those players
                    // count toward neither the count nor the total.
                    if (taxed != null && taxed.minor() > 0L) {
                        count++;
                        // addExact throws on overflow instead of wrapping, so the reported total
                        // can never turn negative.
                        sumMinor = Math.addExact(sumMinor, taxed.minor());
                        notifyImposed(target.uuid(), taxed, percentStr, imposerName, display);
                    }
                }
                runtime.tellSender(sender, Messages.ECO_TAX_IMPOSED_MULTI, "{percent}", percentStr, "{count}", Integer.toString(count), "{total}", display.format(new Money(sumMinor)));
                // One audit entry covers the whole batch, giving the percent, how many were taxed
                // and the total in minor units.
                UtilitySupport.audit(plugin, sender, "tax_impose_online", "percent=" + percentStr + " count=" + count + " total=" + sumMinor);
            });
            return;
        } else if ("**".equals(targetName)) {
            // Taxing offline accounts needs a permission beyond allium.tax.impose, checked here
            // and not in dispatch.
            if (!sender.hasPermission("allium.tax.impose.offline")) {
                runtime.tellSender(sender, Messages.NO_PERMISSION);
                return;
            }
            runtime.submitWork(sender, () -> {
                List<TaxHistoryRepository.AccountBalance> rows;
                try {
                    // The tax account UUID is passed along with the query; if the listing fails,
                    // the command stops before any money moves.
                    rows = history.listPositiveAccounts(settings.accountUuid());
                } catch (java.sql.SQLException exception) {
                    runtime.tellSender(sender, Messages.ECO_STORAGE);
                    return;
                }
                int count = 0;
                long sumMinor = 0L;
                for (var row : rows) {
                    // Stored accounts carry no name, so the display name is looked up for each row
                    // before it goes into history.
                    String name = runtime.resolveDisplayName(row.accountUuid());
                    Money taxed = imposeOne(row.accountUuid(), name, bps, imposerName, imposerUuid, settings);
                    if (taxed != null && taxed.minor() > 0L) {
                        count++;
                        sumMinor = Math.addExact(sumMinor, taxed.minor());
                        notifyImposed(row.accountUuid(), taxed, percentStr, imposerName, display);
                    }
                }
                runtime.tellSender(sender, Messages.ECO_TAX_IMPOSED_MULTI, "{percent}", percentStr, "{count}", Integer.toString(count), "{total}", display.format(new Money(sumMinor)));
                UtilitySupport.audit(plugin, sender, "tax_impose_all", "percent=" + percentStr + " count=" + count + " total=" + sumMinor);
            });
            return;
        } else {
            // resolveAccount turns the typed name into a UUID and runs the callback only when it
            // succeeds.
            runtime.resolveAccount(sender, targetName, uuid -> {
                // Taxing the tax account would move money to itself, so it is refused as invalid
                // input.
                if (uuid.equals(settings.accountUuid())) {
                    runtime.tellSender(sender, Messages.ECO_INVALID);
                    return;
                }
                org.bukkit.entity.Player targetPlayer = plugin.getServer().getPlayer(uuid);
                // The current name of an online player is preferred; otherwise the name as typed
                // is used in messages and history.
                String name = targetPlayer != null ? targetPlayer.getName() : targetName;

                runtime.submitWork(sender, () -> {
                    Money taxed = imposeOne(uuid, name, bps, imposerName, imposerUuid, settings);
                    if (taxed != null && taxed.minor() > 0L) {
                        runtime.tellSender(sender, Messages.ECO_TAX_IMPOSED, "{player}", name, "{percent}", percentStr, "{amount}", display.format(taxed));
                        notifyImposed(uuid, taxed, percentStr, imposerName, display);
                        UtilitySupport.audit(plugin, sender, "tax_impose", "target=" + name + " percent=" + percentStr + " amount=" + taxed.minor());
                    } else {
                        runtime.tellSender(sender, Messages.ECO_TAX_NO_BALANCE, "{player}", name);
                    }
                });
            });
        }
    }

    /**
     * Returns the amount actually taken, or null when nothing was taken; callers treat null the
     * same as zero.
     */
    private Money imposeOne(UUID targetUuid, String name, int bps, String imposerName, String imposerUuid, TaxSettings settings) {
        var balanceResult = runtime.engine().balance(targetUuid);
        // A missing account, or a balance of zero or less, is skipped before any tax is worked
        // out.
        if (!(balanceResult instanceof EconomyResult.Found found) || found.available().minor() <= 0L) {
            return null;
        }
        Money balance = found.available();
        // HALF_UP rounding is used, and if it gives zero (a very small balance or rate) no
        // transfer is made.
        Money taxAmount = TaxSettings.calculateFromBps(balance, bps, RoundingMode.HALF_UP);
        if (taxAmount.minor() <= 0L) {
            return null;
        }

        // One random UUID is both the operation id and the request key, so every imposition is a
        // separate request even for the same player and rate.
        UUID operationId = UUID.randomUUID();
        long now = System.currentTimeMillis();
        EconomyRequest request = runtime.engine().request(operationId, "TAX_IMPOSE", operationId.toString(),
                EconomyRequest.Kind.TRANSFER, imposerUuid, targetUuid, settings.accountUuid(), taxAmount);

        // The history insert goes to execute as a callback that is given the connection, so the
        // row is written as part of the engine's execution of this request.
        var result = runtime.engine().execute(request, connection -> history.insertImpose(
                connection, operationId, targetUuid, name, taxAmount, bps, balance, imposerName, now));

        // Only a Committed result counts as taxed; a rejected, unknown or storage result returns
        // null and no message is sent.
        if (result instanceof EconomyResult.Committed committed) {
            runtime.logExternal(request, committed, imposerName, name);
            return taxAmount;
        }
        return null;
    }

    /**
     * The amount is formatted before the hop to runOnServer; the online message and the mail are
     * both sent, so an online player gets both.
     */
    private void notifyImposed(UUID targetUuid, Money amount, String percentStr, String imposerName, EconomyDisplay display) {
        String amountStr = display.format(amount);
        plugin.getScheduler().runOnServer(() -> {
            org.bukkit.entity.Player player = plugin.getServer().getPlayer(targetUuid);
            if (player != null && player.isOnline()) {
                plugin.getMessageManager().send(player, Messages.ECO_TAX_IMPOSED_NOTIFY, "{percent}", percentStr, "{amount}", amountStr);
            }
            // Mail goes out only when the mail module exists, is enabled and has a mail service;
            // otherwise an offline player is never told.
            if (plugin.getModuleManager().getModule("mail") instanceof MailModule module && module.isEnabled() && module.mail() != null) {
                String unformatted = plugin.getMessageManager().resolve(Messages.ECO_TAX_IMPOSED_MAIL, "{percent}", percentStr, "{amount}", amountStr, "{imposer}", imposerName);
                // Colour codes are applied first and then stripped, so the mail body is plain
                // text.
                String plain = org.bukkit.ChatColor.stripColor(codes.castled.allium.message.MessageManager.colorize(unformatted));
                module.mail().sendSystemText(targetUuid, runtime.taxSettings().accountName(), plain);
            }
        });
    }

    /**
     * Accepts nothing, a page, a player, or a player then a page; with a single argument, a value
     * of only digits is read as a page number.
     */
    private void showHistory(CommandSender sender, String[] args) {
        if (args.length > 2) {
            throw new IllegalArgumentException("/tax history [player] [page]");
        }
        String targetName = null;
        int page = 1;

        if (args.length == 1) {
            // Only digits, at most six of them, so parseInt cannot overflow; a player whose name
            // is all digits needs the two-argument form.
            if (args[0].matches("[0-9]{1,6}")) {
                page = Integer.parseInt(args[0]);
            } else {
                targetName = args[0];
            }
        } else if (args.length == 2) {
            targetName = args[0];
            if (!args[1].matches("[0-9]{1,6}")) {
                throw new IllegalArgumentException("page must be a positive integer");
            }
            page = Integer.parseInt(args[1]);
        }

        // "0" passes the digit check and is stopped here.
        if (page < 1) {
            throw new IllegalArgumentException("page must be >= 1");
        }

        final int finalPage = page;

        if (targetName != null) {
            final String finalTargetName = targetName;
            // A named target is resolved to a UUID first; without a name the query passes null,
            // which stands for all players.
            runtime.resolveAccount(sender, targetName, uuid -> queryHistory(sender, uuid, finalTargetName, finalPage));
        } else {
            queryHistory(sender, null, "all players", finalPage);
        }
    }

    private void queryHistory(CommandSender sender, UUID targetUuid, String targetLabel, int page) {
        EconomyDisplay display = runtime.display();
        // Computed before the work is queued; only a player holding the refund permission gets
        // clickable rows.
        boolean canClickRefund = sender instanceof Player && sender.hasPermission("allium.tax.refund");

        runtime.submitWork(sender, () -> {
            try {
                int totalCount = history.count(targetUuid);
                // An empty history gives one message and no header.
                if (totalCount == 0) {
                    runtime.tellSender(sender, Messages.ECO_TAX_HISTORY_EMPTY);
                    return;
                }
                // Ceiling division: 23 rows gives (23 + 9) / 10 = 3 pages. The max with 1 only
                // matters for a zero count, which has already returned.
                int totalPages = Math.max(1, (totalCount + PAGE_SIZE - 1) / PAGE_SIZE);
                // A page past the end is clamped and not rejected: page 5 of 3 shows page 3 at
                // offset (3 - 1) * 10 = 20.
                int boundedPage = Math.min(page, totalPages);
                List<TaxHistoryRecord> records = history.list(targetUuid, PAGE_SIZE, (boundedPage - 1) * PAGE_SIZE);

                // Rows are fetched before the hop, and only rendering runs through runOnServer.
                plugin.getScheduler().runOnServer(() -> {
                    // The player may have logged off while the query ran, and then nothing is
                    // sent.
                    if (sender instanceof Player p && !p.isOnline()) return;
                    plugin.getMessageManager().send(sender, Messages.ECO_TAX_HISTORY_HEADER, "{target}", targetLabel, "{page}", Integer.toString(boundedPage), "{pages}", Integer.toString(totalPages));
                    for (var record : records) {
                        // The status text keeps raw '&' colour codes and is coloured together with
                        // the rest of the entry.
                        String statusStr = record.refunded() ? "&a[Refunded " + display.format(record.refundAmount()) + "]" : "&e[Pending]";
                        String dateStr = DATE_FORMAT.format(java.time.Instant.ofEpochMilli(record.createdAt()));
                        String rawMessage = plugin.getMessageManager().resolve(Messages.ECO_TAX_HISTORY_ENTRY,
                                "{id}", Long.toString(record.id()),
                                "{date}", dateStr,
                                "{player}", record.playerName(),
                                "{amount}", display.format(record.amount()),
                                "{percent}", TaxSettings.formatBps(record.percentageBps()),
                                "{imposer}", record.imposer(),
                                "{status}", statusStr);

                        // Only unrefunded rows are clickable, since clicking a refunded row would
                        // just be refused.
                        if (canClickRefund && !record.refunded() && sender instanceof Player player) {
                            var parsed = TextFormatter.parse(rawMessage);
                            var components = SpigotComponents.of(parsed);
                            // The link passes a percent with no confirm, so clicking opens the
                            // refund confirmation prompt and does not move money.
                            var clickEvent = new net.md_5.bungee.api.chat.ClickEvent(
                                    net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                                    "/tax refund " + record.id() + " 100"
                            );
                            var hoverEvent = new net.md_5.bungee.api.chat.HoverEvent(
                                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                                    SpigotComponents.of(TextFormatter.parse("&aClick to refund tax #" + record.id() + " (100%)"))
                            );
                            // Every component gets the same click and hover, so the whole line is
                            // one link.
                            for (var component : components) {
                                component.setClickEvent(clickEvent);
                                component.setHoverEvent(hoverEvent);
                            }
                            player.spigot().sendMessage(components);
                        } else {
                            // Plain senders get the coloured string, with no click handling.
                            sender.sendMessage(codes.castled.allium.message.MessageManager.colorize(rawMessage));
                        }
                    }
                });
            } catch (java.sql.SQLException exception) {
                runtime.tellSender(sender, Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * Accepts a record id or a player, an optional percent, and an optional "confirm". "12
     * confirm" keeps the default percent, "12 50" sets the percent, and "12 50 confirm" does both.
     */
    private void refund(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 3) {
            throw new IllegalArgumentException("/tax refund <id|player> [percent] [confirm]");
        }
        String targetStr = args[0];
        // The default is the full amount, the same 100% that the history click link sends as
        // "100".
        int refundPercent = 10000;
        boolean confirmed = false;
        if (args.length >= 2) {
            // "confirm" counts as the flag only as the last of two arguments; in third-to-last
            // place it is parsed as a percent.
            if ("confirm".equalsIgnoreCase(args[1]) && args.length == 2) {
                confirmed = true;
            } else {
                refundPercent = TaxSettings.parsePercentBps(args[1], false);
            }
        }
        if (args.length == 3) {
            if (!"confirm".equalsIgnoreCase(args[2])) {
                throw new IllegalArgumentException("third argument must be confirm");
            }
            confirmed = true;
        }
        final int finalRefundBps = refundPercent;
        final boolean finalConfirmed = confirmed;

        // At most 18 digits, so parseLong can never overflow; any numeric target is read as a
        // record id, even if a player has that name.
        if (targetStr.matches("[0-9]{1,18}")) {
            executeRefund(sender, Long.parseLong(targetStr), null, targetStr, finalRefundBps, finalConfirmed);
        } else {
            runtime.resolveAccount(sender, targetStr, uuid -> executeRefund(sender, null, uuid, targetStr, finalRefundBps, finalConfirmed));
        }
    }

    /**
     * Exactly one of recordId and accountUuid is non-null; by account, the latest unrefunded
     * record is the one refunded.
     */
    private void executeRefund(CommandSender sender, Long recordId, UUID accountUuid, String targetName, int refundBps, boolean confirmed) {
        TaxSettings settings = runtime.taxSettings();
        EconomyDisplay display = runtime.display();
        String refunderName = sender instanceof Player p ? p.getName() : "Console";
        String refunderUuid = sender instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        String percentStr = TaxSettings.formatBps(refundBps);

        runtime.submitWork(sender, () -> {
            java.util.Optional<TaxHistoryRecord> recordOpt;
            try {
                if (recordId != null) {
                    recordOpt = history.findById(recordId);
                } else {
                    recordOpt = history.findLatestUnrefunded(accountUuid);
                }
            } catch (java.sql.SQLException exception) {
                runtime.tellSender(sender, Messages.ECO_STORAGE);
                return;
            }

            if (recordOpt.isEmpty()) {
                // Shows the target as typed, whether it was an id or a name.
                runtime.tellSender(sender, Messages.ECO_TAX_REFUND_NOT_FOUND, "{target}", targetName);
                return;
            }

            var record = recordOpt.get();
            // A refund already marked is refused before any amount is worked out; the engine's
            // WORKFLOW_REFUSED below covers a refund marked after this read.
            if (record.refunded()) {
                runtime.tellSender(sender, Messages.ECO_TAX_ALREADY_REFUNDED, "{id}", Long.toString(record.id()));
                return;
            }

            // The refund is a share of the amount recorded for that imposition, rounded HALF_UP,
            // and never of the player's current balance.
            Money refundAmount = TaxSettings.calculateFromBps(record.amount(), refundBps, RoundingMode.HALF_UP);
            // A share that rounds to zero is refused, not sent as a zero transfer.
            if (refundAmount.minor() <= 0L) {
                runtime.tellSender(sender, Messages.ECO_INVALID);
                return;
            }

            // Interactive confirmation flow if no 'confirm' arg
            if (!confirmed) {
                // A trailing "%" is removed so the command parses back: if percentStr is "50%",
                // the command is "/tax refund 42 50 confirm".
                String confirmCmd = "/tax refund " + record.id() + " " + (percentStr.endsWith("%") ? percentStr.substring(0, percentStr.length() - 1) : percentStr) + " confirm";
                plugin.getScheduler().runOnServer(() -> {
                    // An online player gets a clickable prompt, the console gets the command as
                    // text, and an offline player gets nothing.
                    if (sender instanceof Player p && p.isOnline()) {
                        String raw = plugin.getMessageManager().resolve(Messages.ECO_TAX_REFUND_CONFIRM,
                                "{id}", Long.toString(record.id()),
                                "{amount}", display.format(refundAmount),
                                "{percent}", percentStr,
                                "{player}", record.playerName(),
                                "{command}", "[CLICK TO CONFIRM]");
                        var parsed = TextFormatter.parse(raw);
                        var components = SpigotComponents.of(parsed);
                        var clickEvent = new net.md_5.bungee.api.chat.ClickEvent(
                                net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                                confirmCmd
                        );
                        var hoverEvent = new net.md_5.bungee.api.chat.HoverEvent(
                                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                                SpigotComponents.of(TextFormatter.parse("&aClick to run: &f" + confirmCmd))
                        );
                        for (var component : components) {
                            component.setClickEvent(clickEvent);
                            component.setHoverEvent(hoverEvent);
                        }
                        p.spigot().sendMessage(components);
                    } else if (!(sender instanceof Player)) {
                        plugin.getMessageManager().send(sender, Messages.ECO_TAX_REFUND_CONFIRM,
                                "{id}", Long.toString(record.id()),
                                "{amount}", display.format(refundAmount),
                                "{percent}", percentStr,
                                "{player}", record.playerName(),
                                "{command}", confirmCmd);
                    }
                });
                // Without confirmation the method stops here and no money moves.
                return;
            }

            UUID operationId = UUID.randomUUID();
            long now = System.currentTimeMillis();
            // The key "refund:" plus the record id is the same every time for a record, unlike
            // impose's random key. The tax account comes before the player, the reverse of impose.
            EconomyRequest request = runtime.engine().request(operationId, "TAX_REFUND", "refund:" + record.id(),
                    EconomyRequest.Kind.TRANSFER, refunderUuid, settings.accountUuid(), record.playerUuid(), refundAmount);

            // Marking the record refunded goes through the same execute callback as the transfer.
            var result = runtime.engine().execute(request, connection -> history.markRefunded(
                    connection, record.id(), refundAmount, refundBps, refunderName, operationId, now));

            if (result instanceof EconomyResult.Committed committed) {
                // Success is logged, reported to the sender, sent to the refunded player and
                // audited, in that order.
                runtime.logExternal(request, committed, refunderName, record.playerName());
                runtime.tellSender(sender, Messages.ECO_TAX_REFUNDED, "{id}", Long.toString(record.id()), "{amount}", display.format(refundAmount), "{player}", record.playerName());
                notifyRefunded(record.playerUuid(), refundAmount, refunderName, display);
                UtilitySupport.audit(plugin, sender, "tax_refund", "id=" + record.id() + " player=" + record.playerName() + " amount=" + refundAmount.minor());
            } else if (result instanceof EconomyResult.Rejected rejected) {
                // Insufficient funds names the tax account, since that is the account paying the
                // refund.
                if ("INSUFFICIENT_FUNDS".equals(rejected.reason())) {
                    runtime.tellSender(sender, Messages.ECO_TAX_FUNDS, "{account}", settings.accountName());
                } else if ("WORKFLOW_REFUSED".equals(rejected.reason())) {
                    runtime.tellSender(sender, Messages.ECO_TAX_ALREADY_REFUNDED, "{id}", Long.toString(record.id()));
                } else {
                    var msg = EconomyRuntime.refusalMessage(rejected.reason());
                    // Only the generic refusal message has a {reason} slot; other mapped messages
                    // are sent without it.
                    if (msg == Messages.ECO_OPERATION_REFUSED) {
                        runtime.tellSender(sender, msg, "{reason}", rejected.reason());
                    } else {
                        runtime.tellSender(sender, msg);
                    }
                }
            } else if (result instanceof EconomyResult.Unknown unknown) {
                // An Unknown result shows the operation id so the outcome can be looked up later.
                runtime.tellSender(sender, Messages.ECO_UNKNOWN, "{operation}", unknown.operationId().toString());
            } else {
                runtime.tellSender(sender, Messages.ECO_STORAGE);
            }
        });
    }

    /**
     * Unlike notifyImposed, mail is sent only when the player is not online, so nobody gets both.
     */
    private void notifyRefunded(UUID targetUuid, Money amount, String refunderName, EconomyDisplay display) {
        String amountStr = display.format(amount);
        plugin.getScheduler().runOnServer(() -> {
            org.bukkit.entity.Player player = plugin.getServer().getPlayer(targetUuid);
            if (player != null && player.isOnline()) {
                plugin.getMessageManager().send(player, Messages.ECO_TAX_REFUNDED_NOTIFY, "{amount}", amountStr);
            } else if (plugin.getModuleManager().getModule("mail") instanceof MailModule module && module.isEnabled() && module.mail() != null) {
                // Built the same way as the imposition mail: the message is resolved, coloured and
                // then stripped to plain text, and sent from the tax account name.
                String unformatted = plugin.getMessageManager().resolve(Messages.ECO_TAX_REFUNDED_MAIL, "{amount}", amountStr, "{refunder}", refunderName);
                String plain = org.bukkit.ChatColor.stripColor(codes.castled.allium.message.MessageManager.colorize(unformatted));
                module.mail().sendSystemText(targetUuid, runtime.taxSettings().accountName(), plain);
            }
        });
    }
}
