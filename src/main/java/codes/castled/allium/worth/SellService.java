/*
 * Sells items from a player's inventory for money, with refusals reported to the player, optional
 * bulk confirmation and recovery of sales interrupted by a crash or a failed payment. A call to
 * sell plans the sale on the player's thread and then starts a balance check on the io pool. Back
 * on the player's thread, remove takes the items, writes the receipt and the packed items, and
 * saves. A second io task proves the saved file holds that receipt and then deposits the money.
 * The player's thread then finishes the sale or gives the items back. The busy map keeps these
 * steps from overlapping with another sale or with recover for the same player.
 */
package codes.castled.allium.worth;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.economy.EconomyEngine;
import codes.castled.allium.economy.EconomyRequest;
import codes.castled.allium.economy.EconomyResult;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.economy.PaidWorkflowSupport;
import codes.castled.allium.economy.SaleReceipts;
import codes.castled.allium.mail.MailItemCodec;
import codes.castled.allium.mail.PlayerDataFiles;
import codes.castled.allium.mail.PlayerDataReceiptProof;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.TaskHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Two-phase sale. The items are removed and stored together with a receipt in the player data,
 * which is then saved; the player is paid only after the receipt is proven to have reached the
 * saved file.
 */
public final class SellService implements Listener {
	/**
	 * Names checked by FaultInjection.trip in remove. When one trips, the process halts at that
	 * exact point, so a sale is left saved but unpaid, or paid with its receipt still stored, for
	 * recover to settle.
	 */
	public static final String FAULT_HALT_AFTER_SAVE = "sell.halt-after-save";
	public static final String FAULT_HALT_AFTER_PAY = "sell.halt-after-pay";
	/** Compressed bytes allowed for a stored sale. */
	private static final int MAX_ITEM_BYTES = 256 * 1024;

	/**
	 * The first phase runs on the player's thread, the second on io, and each hop back goes
	 * through onPlayer.
	 */
	private final PluginStart plugin;
	private final WorthService worth;
	/**
	 * The key under which the sale receipts are stored; the constructor checks it against the
	 * literal key that the file proof reads.
	 */
	private final NamespacedKey receiptKey;
	/**
	 * All blocking economy and file work runs here. When it rejects a task, submit returns false
	 * and the caller clears busy itself.
	 */
	private final Executor io;
	/**
	 * Directory of the saved player files; file(id) resolves the one that the proof reads.
	 */
	private final Path playerData;
	/**
	 * Turns the removed stacks into a string, which pack then gzips for storage under a per-sale
	 * key.
	 */
	private final MailItemCodec codec = new MailItemCodec();
	/** Confirmations are per-process and die with a restart; they are not value-holding state. */
	private final Map<UUID, Pending> confirmations = new ConcurrentHashMap<>();
	/**
	 * Maps each player id to the Player instance that owns a running sale or recovery. Removal
	 * always uses remove(id, player), so a stale instance from an earlier session cannot clear the
	 * entry of a newer one.
	 */
	private final Map<UUID, Player> busy = new ConcurrentHashMap<>();
	/**
	 * Read on io threads and in scheduled tasks; once set, queued steps stop before touching the
	 * inventory.
	 */
	private volatile boolean closed;

	public SellService(PluginStart plugin, WorthService worth) {
		this.plugin = plugin;
		this.worth = worth;
		this.receiptKey = new NamespacedKey(PluginStart.bukkitPlugin(plugin), "sale_receipts");
		this.io = plugin.getScheduler().boundedPool("Allium-Sell", 1, 128);
		this.playerData = PlayerDataFiles.directory(plugin.getServer());
		// PaidWorkflowSupport.prove and PlayerDataReceiptProof.read look for the literal key, so a
		// plugin namespace other than allium would make every proof fail; construction fails early
		// instead.
		if (!receiptKey.toString().equals("allium:sale_receipts")) {
			throw new IllegalStateException("sale receipt key " + receiptKey + " does not match the proof key");
		}
	}

	public void enable() {
		plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
		for (Player player : plugin.getServer().getOnlinePlayers()) {
			// The closed check repeats inside the task because the service may be closed before
			// the task runs.
			UtilitySupport.onOwner(plugin, player, () -> {
				if (!closed) {
					recover(player);
				}
			});
		}
	}

	public void close() {
		// Set before unregistering, so steps already queued see it and drop their work. Stored
		// receipts stay in player data for a later recover.
		closed = true;
		HandlerList.unregisterAll(this);
		confirmations.clear();
	}

	public boolean busy(Player player) {
		return busy.containsKey(player.getUniqueId());
	}

	public boolean gameModeAllows(Player player) {
		GameMode mode = player.getGameMode();
		// Survival and adventure always pass; any other mode needs the creative setting or the
		// permission.
		return mode == GameMode.SURVIVAL
				|| mode == GameMode.ADVENTURE
				|| worth.settings().allowCreative()
				|| player.hasPermission("allium.sell.creative");
	}

	/** Plans a sale or reports the exact refusal to the player; {@code null} means nothing can sell. */
	@Nullable
	public SalePlan plan(Player player, SalePlan.Scope scope, @Nullable ItemStack held, SaleQuantity quantity) {
		return plan(player, scope, held, quantity, null);
	}

	/**
	 * Plans a sale priced either from the current price tables or at {@code unit}, a price
	 * quoted beforehand.
	 */
	@Nullable
	private SalePlan plan(Player player, SalePlan.Scope scope, @Nullable ItemStack held, SaleQuantity quantity,
			@Nullable BigDecimal unit) {
		// Only storage contents and the held slot are planned over, so the slots the plan records
		// are storage indexes.
		PlayerInventory inventory = player.getInventory();
		SalePlan.Outcome outcome = SalePlan.plan(inventory.getStorageContents(), inventory.getHeldItemSlot(),
				scope, held, quantity, worth.settings(), worth.multiplier(player),
				stack -> worth.refusal(stack, unit != null),
				stack -> unit == null ? worth.price(stack) : Optional.of(unit));
		if (outcome instanceof SalePlan.Planned planned) {
			return planned.plan();
		}
		if (outcome instanceof SalePlan.Refused refused) {
			sendRefusal(player, refused.item(), refused.refusal());
		} else if (outcome instanceof SalePlan.Short none && none.available() == 0) {
			send(player, Messages.SELL_NONE, "{item}", WorthService.name(none.item()));
		} else if (outcome instanceof SalePlan.Short missing) {
			send(player, Messages.SELL_NOT_ENOUGH, "{item}", WorthService.name(missing.item()),
					"{available}", Integer.toString(missing.available()));
		} else if (outcome instanceof SalePlan.Stacks stacks) {
			send(player, Messages.SELL_MUST_STACK, "{item}", WorthService.name(stacks.item()),
					"{stack}", Integer.toString(stacks.stack()));
		} else {
			send(player, Messages.SELL_NOTHING);
		}
		return null;
	}

	public void sendRefusal(Player player, ItemStack item, SalePlan.Refusal refusal) {
		String name = WorthService.name(item);
		switch (refusal) {
			case CREATIVE -> send(player, Messages.SELL_CREATIVE_ITEM);
			case CONTAINER -> send(player, Messages.SELL_CONTAINER, "{item}", name);
			case CUSTOM -> send(player, Messages.SELL_CUSTOM, "{item}", name);
			case NAMED -> send(player, Messages.SELL_NAMED);
			case WORTHLESS -> send(player, Messages.WORTH_WORTHLESS, "{item}", name);
			case NOT_SELLABLE -> send(player, Messages.WORTH_NOT_SELLABLE, "{item}", name);
		}
	}

	/** A short, flat summary naming at most four lines and counting the rest. */
	public static String describe(SalePlan plan) {
		// Example: with six lines it appends the first four, and on the fifth pass adds " (+2)",
		// since 6 - 4 = 2, then stops.
		StringBuilder text = new StringBuilder();
		int shown = 0;
		for (SalePlan.Line line : plan.lines()) {
			if (shown == 4) {
				text.append(" (+").append(plan.lines().size() - shown).append(')');
				break;
			}
			if (shown > 0) {
				text.append(", ");
			}
			text.append(line.amount()).append(' ').append(WorthService.name(line.sample()));
			shown++;
		}
		return text.toString();
	}

	/**
	 * total is in minor units, so the confirmation matches the exact amount, not its formatted
	 * text. expires is in epoch milliseconds.
	 */
	private record Pending(String command, long total, int count, long expires) {
	}

	/**
	 * Sells after an optional confirmation: a bulk sale must be repeated with the same command,
	 * total and count before the confirmation expires.
	 */
	public void sell(Player player, SalePlan.Scope scope, @Nullable ItemStack held, SaleQuantity quantity,
			String command, boolean needsConfirm) {
		sell(player, scope, held, quantity, command, needsConfirm, null);
	}

	/** Sells the held item kind at {@code unit}, a price quoted beforehand. */
	public void sellQuoted(Player player, ItemStack held, BigDecimal unit) {
		// Quoted sales never ask for confirmation and always sell every matching item.
		sell(player, SalePlan.Scope.ITEM, held, SaleQuantity.ALL, "shop sale", false, unit);
	}

	private void sell(Player player, SalePlan.Scope scope, @Nullable ItemStack held, SaleQuantity quantity,
			String command, boolean needsConfirm, @Nullable BigDecimal unit) {
		if (closed || !PaidWorkflowSupport.ready(plugin)) {
			send(player, Messages.SELL_UNAVAILABLE);
			return;
		}
		if (!gameModeAllows(player)) {
			send(player, Messages.SELL_GAMEMODE);
			return;
		}
		// A non-empty cursor counts as busy, since an item held on the cursor sits outside the
		// planned slots.
		if (busy(player) || UtilitySupport.isInventoryBusy(plugin, player) || !emptyCursor(player)) {
			send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
			return;
		}
		SalePlan plan = plan(player, scope, held, quantity, unit);
		if (plan == null) {
			return;
		}
		UUID id = player.getUniqueId();
		int seconds = worth.settings().confirmBulkSeconds();
		// A confirm delay of zero or less turns confirmation off even for bulk commands.
		if (needsConfirm && seconds > 0) {
			// The pending entry is always removed, so a confirmation works once. Any mismatch puts
			// a fresh prompt in its place.
			Pending pending = confirmations.remove(id);
			long now = System.currentTimeMillis();
			// Example: if the prompt named 64 items for 1280 minor units and the inventory now
			// gives 1300, the totals differ. The player is asked again with the new total and a
			// new deadline.
			boolean confirmed = pending != null
					&& pending.expires() >= now
					&& pending.command().equals(command)
					&& pending.total() == plan.total().minor()
					&& pending.count() == plan.count();
			if (!confirmed) {
				confirmations.put(id,
						new Pending(command, plan.total().minor(), plan.count(), now + seconds * 1000L));
				send(player, Messages.SELL_CONFIRM, "{items}", describe(plan),
						"{total}", worth.format(plan.total()), "{command}", command,
						"{seconds}", Integer.toString(seconds));
				return;
			}
		}
		start(player, plan);
	}

	private void start(Player player, SalePlan plan) {
		UUID id = player.getUniqueId();
		// busy is set before the async check, so a second command in the meantime gets the busy
		// message.
		busy.put(id, player);

		if (!submit(player, () -> {
			String refusal;
			try {
				EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
				EconomyResult.Balance balance = runtime.synchronousBalance(id);
				// Refuses with CAP when balance plus sale would pass the maximum. Example: balance
				// 9000, sale 2000, maximum 10000 gives 11000 > 10000, so CAP. A missing account
				// gives MISSING_ACCOUNT, and any other answer gives UNAVAILABLE.
				refusal = balance instanceof EconomyResult.Found found
						? found.book().minor() + plan.total().minor()
								> runtime.engine().settings().maximum().minor() ? "CAP" : null
						: balance instanceof EconomyResult.Missing ? "MISSING_ACCOUNT" : "UNAVAILABLE";
			}
			catch (SQLException failure) {
				refusal = "UNAVAILABLE";
			}
			String blocked = refusal;
			onPlayer(player, () -> {
				if (blocked == null) {
					// Nothing has been taken from the inventory yet, so a refusal only needs to
					// clear busy.
					remove(player, plan);
				} else {
					busy.remove(id, player);
					if (blocked.equals("UNAVAILABLE")) {
						send(player, Messages.ECO_STORAGE);
					} else {
						EconomyRuntime.sendRefusal(plugin, player, blocked);
					}
				}
			});
		})) {
			busy.remove(id, player);
			send(player, Messages.ECO_BUSY);
		}
	}

	private void remove(Player player, SalePlan plan) {
		UUID id = player.getUniqueId();
		// The player may have left or rejoined as a new instance during the balance check. In that
		// case nothing is taken.
		if (closed || plugin.getServer().getPlayer(id) != player || !player.isOnline()) {
			busy.remove(id, player);
			return;
		}
		// Only the slots recorded in plan.before are compared; the plan is dropped if any changed
		// during the async check.
		if (!unchanged(player, plan) || !emptyCursor(player) || !gameModeAllows(player)) {
			busy.remove(id, player);
			send(player, Messages.SELL_CHANGED);
			return;
		}

		byte[] packed;
		try {
			// Packing comes before any inventory change, so an oversized sale is refused with
			// nothing removed.
			packed = pack(codec.encode(plan.removed()));
		}
		catch (IOException | IllegalArgumentException failure) {
			busy.remove(id, player);
			send(player, Messages.SELL_TOO_MANY);
			return;
		}

		Map<UUID, Money> pending;
		try {
			// The existing receipt is parsed before any change, so an unreadable one blocks the
			// sale instead of being overwritten.
			pending = SaleReceipts.parse(receipt(player));
		}
		catch (IllegalArgumentException failure) {
			busy.remove(id, player);
			plugin.logger().warning(player.getName()
					+ "'s sale receipt is unreadable; selling is refused until staff clear allium:sale_receipts: "
					+ failure.getMessage());
			send(player, Messages.ECO_STORAGE);
			return;
		}

		// A fresh id per sale keeps its receipt line, item key and payment operation apart from
		// other pending sales.
		UUID sale = UUID.randomUUID();
		PlayerInventory inventory = player.getInventory();
		// The order matters: the items are taken, the receipt line and packed items are stored,
		// and only then is the data saved. A crash before the save loses neither items nor money.
		plan.after().forEach(inventory::setItem);
		pending.put(sale, plan.total());
		setReceipt(player, pending);
		player.getPersistentDataContainer().set(itemsKey(sale), PersistentDataType.BYTE_ARRAY, packed);
		// The items, their proof, and the receipt are durable before the sale is paid.
		player.saveData();
		// Read back after the save, so the io task can check that the file on disk holds exactly
		// this string.
		String receipt = receipt(player);
		if (FaultInjection.trip(FAULT_HALT_AFTER_SAVE)) {
			plugin.logger().warning("Fault " + FAULT_HALT_AFTER_SAVE + ": halting with sale " + sale
					+ " saved but not paid.");
			Runtime.getRuntime().halt(77);
		}
		Path proof = file(id);

		if (!submit(player, () -> {
			Settlement settlement;
			try {
				// Payment follows only if this proof passes. If it or the deposit throws
				// SQLException, the sale becomes Unsettled and its receipt and items wait for
				// recover.
				PaidWorkflowSupport.prove(proof, "allium:sale_receipts", receipt);
				settlement = settle(PaidWorkflowSupport.runtime(plugin), id, sale, plan.total());
			}
			catch (SQLException failure) {
				plugin.logger().warning("Sale " + sale + " by " + player.getName()
						+ " waits for a confirmed save: " + failure.getMessage());
				settlement = new Unsettled(String.valueOf(failure.getMessage()));
			}

			if (settlement instanceof Paid && FaultInjection.trip(FAULT_HALT_AFTER_PAY)) {
				plugin.logger().warning("Fault " + FAULT_HALT_AFTER_PAY + ": halting with sale " + sale
						+ " paid, receipt kept.");
				Runtime.getRuntime().halt(77);
			}

			if (settlement instanceof Paid paid) {
				// done is null when settle found an earlier committed outcome, so the trade is
				// logged only once.
				if (paid.done() != null) {
					logTrade(paid, player);
				}
				UtilitySupport.audit(plugin, player, "sell",
						"sale=" + sale + " items=" + plan.count() + " total=" + plan.total().minor());
			}

			final Settlement result = settlement;
			onPlayer(player, () -> finish(player, sale, plan, result));
		})) {
			// The receipt and items are already saved, so the player is told the sale is pending,
			// and recover settles it on a later join.
			busy.remove(id, player);
			send(player, Messages.SELL_PENDING, "{operation}", sale.toString());
		}
	}

	private void finish(Player player, UUID sale, SalePlan plan, Settlement settlement) {
		UUID id = player.getUniqueId();
		// If onPlayer skips this because the player left, the receipt stays stored. recover
		// settles it again under the same operation.
		busy.remove(id, player);
		if (settlement instanceof Paid) {
			forget(player, sale);
			// A single line gets the per-item message with its own total and unit price; several
			// lines get the bulk summary.
			if (plan.lines().size() == 1) {
				SalePlan.Line line = plan.lines().get(0);
				send(player, Messages.SELL_SOLD, "{amount}", Integer.toString(line.amount()),
						"{item}", WorthService.name(line.sample()),
						"{total}", worth.format(line.total()), "{each}", worth.format(line.each()));
			} else {
				send(player, Messages.SELL_SOLD_BULK, "{items}", describe(plan), "{total}",
						worth.format(plan.total()));
			}
		} else if (settlement instanceof Refused refused) {
			giveBack(player, sale, plan.removed());
			EconomyRuntime.sendRefusal(plugin, player, refused.reason());
			send(player, Messages.SELL_RETURNED);
		} else {
			send(player, Messages.SELL_PENDING, "{operation}", sale.toString());
		}
	}

	/**
	 * Pays the seller under an operation id derived from the sale id; a conflicting earlier
	 * request counts only if it paid the same player the same amount.
	 */
	private Settlement settle(EconomyRuntime runtime, UUID player, UUID sale, Money amount) {
		// recover may call this again for a sale already paid, so the request is repeated under
		// the same operation id.
		UUID operation = SaleReceipts.operation(sale);
		EconomyRequest request = runtime.engine().request(operation, "SELL", sale.toString(),
				EconomyRequest.Kind.DEPOSIT, player.toString(), player, null, amount);
		EconomyResult.Mutation done = runtime.synchronous(request);
		if (done instanceof EconomyResult.Committed committed) {
			return new Paid(request, committed);
		}
		// Any rejection other than an idempotency conflict is a plain refusal, and the caller
		// returns the items.
		if (done instanceof EconomyResult.Rejected rejected
				&& !rejected.reason().equals("IDEMPOTENCY_CONFLICT")) {
			return new Refused(rejected.reason());
		}
		if (done instanceof EconomyResult.Rejected) {
			try {
				Optional<EconomyEngine.Outcome> known = runtime.engine().outcome(operation);
				if (known.isPresent() && known.get().source().equals(player)
						&& known.get().amount().equals(amount)) {
					// A committed earlier outcome counts as Paid with no new mutation, so logTrade
					// is skipped. An uncommitted one is refused with its recorded code.
					return known.get().committed() ? new Paid(request, null) : new Refused(known.get().code());
				}
				return new Unsettled("operation " + operation + " belongs to another request");
			}
			catch (SQLException failure) {
				return new Unsettled(String.valueOf(failure.getMessage()));
			}
		}
		// Unknown outcomes and any other result stay Unsettled, and the receipt keeps the items
		// until a later attempt.
		return new Unsettled(done instanceof EconomyResult.Unknown unknown
				? "outcome unknown: " + unknown.diagnostic() : "economy unavailable");
	}

	private void logTrade(Paid paid, Player player) {
		try {
			PaidWorkflowSupport.runtime(plugin).logTrade(paid.request(), paid.done(), player.getName(),
					player.getName());
		}
		catch (SQLException ignored) {
			// A missing trade log entry does not undo a settled sale.
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent event) {
		// Runs at monitor priority, after other join handlers.
		recover(event.getPlayer());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		// Confirmations are dropped on quit, so a prompt does not outlive the session.
		busy.remove(id, event.getPlayer());
		confirmations.remove(id);
	}

	private void recover(Player player) {
		// A running sale owns the receipt, so recovery waits for the next join.
		if (!PaidWorkflowSupport.ready(plugin) || busy(player)) {
			return;
		}
		Map<UUID, Money> pending;
		try {
			pending = SaleReceipts.parse(receipt(player));
		}
		catch (IllegalArgumentException failure) {
			plugin.logger().warning(player.getName()
					+ "'s sale receipt is unreadable and was not settled: " + failure.getMessage());
			return;
		}
		if (pending.isEmpty()) {
			return;
		}
		UUID id = player.getUniqueId();
		busy.put(id, player);
		// Saving first makes the file match the container, so receipts already in memory can pass
		// the proof below.
		player.saveData();
		Path proof = file(id);
		if (!submit(player, () -> {
			Map<UUID, Settlement> settled = new LinkedHashMap<>();
			try {
				// Only receipts present with the same amount in both the container and the saved
				// file are paid. Others are left for a later join.
				Map<UUID, Money> saved = SaleReceipts.parse(PlayerDataReceiptProof.read(proof, "allium:sale_receipts"));
				EconomyRuntime runtime = PaidWorkflowSupport.runtime(plugin);
				for (Map.Entry<UUID, Money> entry : pending.entrySet()) {
					if (entry.getValue().equals(saved.get(entry.getKey()))) {
						Settlement done = settle(runtime, id, entry.getKey(), entry.getValue());
						if (done instanceof Paid paid && paid.done() != null) {
							logTrade(paid, player);
						}
						settled.put(entry.getKey(), done);
					}
				}
			}
			catch (SQLException | IOException | RuntimeException failure) {
				plugin.logger().warning("Sale recovery for " + player.getName()
						+ " is retried on their next join: " + failure.getMessage());
			}
			onPlayer(player, () -> {
				// busy is cleared before the outcomes are applied, since each branch changes
				// player data on this thread.
				busy.remove(id, player);
				boolean changed = false;
				for (Map.Entry<UUID, Settlement> entry : settled.entrySet()) {
					UUID sale = entry.getKey();
					Settlement done = entry.getValue();
					if (done instanceof Paid) {
						forget(player, sale);
						send(player, Messages.SELL_RECOVERED_PAID, "{total}",
								worth.format(pending.get(sale)));
						plugin.logger().info("Paid interrupted sale " + sale + " of "
								+ pending.get(sale) + " to " + player.getName() + ".");
					} else if (done instanceof Refused given) {
						List<ItemStack> items = items(player, sale);
						// Without readable items the receipt line is kept, so the refusal can
						// still be handled by hand.
						if (items == null) {
							plugin.logger().warning("Sale " + sale + " by " + player.getName()
									+ " was refused (" + given.reason()
									+ ") but its items could not be read; the receipt is kept for staff.");
							continue;
						}
						giveBack(player, sale, items);
						changed = true;
						send(player, Messages.SELL_RECOVERED_RETURNED);
						plugin.logger().info("Gave back the items of refused sale " + sale + " ("
								+ given.reason() + ") to " + player.getName() + ".");
					} else if (done instanceof Unsettled wait) {
						plugin.logger().warning("Sale " + sale + " by " + player.getName()
								+ " is still unsettled (" + wait.why() + "); retried on their next join.");
					}
				}
				// Giving items back already saved the player data.
				if (!changed && !settled.isEmpty()) {
					player.saveData();
				}
			});
		})) {
			busy.remove(id, player);
		}
	}

	private void giveBack(Player player, UUID sale, List<ItemStack> items) {
		Map<Integer, ItemStack> overflow = player.getInventory()
				.addItem(items.stream().map(ItemStack::clone).toArray(ItemStack[]::new));
		// The receipt and item storage are dropped and saved before any overflow is dropped in the
		// world, so items cannot exist both in the world and in storage after a save.
		forget(player, sale);
		player.saveData();
		for (ItemStack rest : overflow.values()) {
			player.getWorld().dropItemNaturally(player.getLocation(), rest);
		}
	}

	/** Drops one sale's receipt line and item storage; all other state is left untouched. */
	private void forget(Player player, UUID sale) {
		try {
			Map<UUID, Money> map = SaleReceipts.parse(receipt(player));
			map.remove(sale);
			setReceipt(player, map);
		}
		catch (IllegalArgumentException failure) {
			plugin.logger().warning(player.getName() + "'s sale receipt is unreadable; sale "
					+ sale + " was settled but stays listed.");
		}
		// The item storage is removed even when the receipt could not be parsed.
		player.getPersistentDataContainer().remove(itemsKey(sale));
	}

	@Nullable
	private List<ItemStack> items(Player player, UUID sale) {
		byte[] packed = player.getPersistentDataContainer().get(itemsKey(sale), PersistentDataType.BYTE_ARRAY);
		// No stored bytes and a failed unpack both give null; recover then keeps the receipt.
		if (packed == null) {
			return null;
		}
		try {
			return codec.decode(unpack(packed));
		}
		catch (IOException failure) {
			return null;
		}
	}

	private static byte[] pack(String encoded) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(encoded.getBytes(StandardCharsets.UTF_8));
		}
		// The limit is on compressed size: 256 * 1024 = 262144 bytes. The IOException reaches
		// remove as SELL_TOO_MANY.
		if (bytes.size() > MAX_ITEM_BYTES) {
			throw new IOException("sold items are too large to keep");
		}
		return bytes.toByteArray();
	}

	private static String unpack(byte[] packed) throws IOException {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(packed))) {
			// Reading at most one byte past 16 times the limit (4194304 bytes) detects oversized
			// data without inflating all of it.
			byte[] bytes = gzip.readNBytes(MAX_ITEM_BYTES * 16 + 1);
			if (bytes.length > MAX_ITEM_BYTES * 16) {
				throw new IOException("stored items are too large");
			}
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	private NamespacedKey itemsKey(UUID sale) {
		// One key per sale id, so several pending sales keep their items apart.
		return new NamespacedKey(PluginStart.bukkitPlugin(plugin), "sale_items_" + sale);
	}

	private static boolean unchanged(Player player, SalePlan plan) {
		PlayerInventory inventory = player.getInventory();
		for (Map.Entry<Integer, ItemStack> entry : plan.before().entrySet()) {
			ItemStack current = inventory.getItem(entry.getKey());
			// Equality compares whole stacks, so a change in amount or meta also counts as
			// changed.
			if (current == null || !current.equals(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean emptyCursor(Player player) {
		ItemStack cursor = player.getItemOnCursor();
		return cursor == null || cursor.getType().isAir();
	}

	@Nullable
	private String receipt(Player player) {
		return player.getPersistentDataContainer().get(receiptKey, PersistentDataType.STRING);
	}

	private void setReceipt(Player player, Map<UUID, Money> receipt) {
		String encoded = SaleReceipts.format(receipt);
		// When format yields null, the key is removed rather than stored.
		if (encoded == null) {
			player.getPersistentDataContainer().remove(receiptKey);
		} else {
			player.getPersistentDataContainer().set(receiptKey, PersistentDataType.STRING, encoded);
		}
	}

	private Path file(UUID id) {
		// The <uuid>.dat file in the player data directory; the proofs read this file.
		return playerData.resolve(id + ".dat");
	}

	private void send(Player player, Messages messages, String... fields) {
		// Messages to a player who has gone offline are dropped.
		if (player.isOnline()) {
			plugin.getMessageManager().send(player, messages, fields);
		}
	}

	private boolean submit(Player player, Runnable task) {
		try {
			io.execute(task);
			return true;
		}
		catch (RejectedExecutionException rejected) {
			plugin.logger().warning("The sell queue is full; " + player.getName()
					+ "'s sale was not started.");
			return false;
		}
	}

	private void onPlayer(Player player, Runnable task) {
		UUID id = player.getUniqueId();
		// Clears only this instance's busy entry. It runs when the task is skipped, when the
		// scheduler rejects it, or when no handle is returned.
		Runnable rejected = () -> busy.remove(id, player);
		TaskHandle scheduled = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
			// Checked again when the task runs, because the player may have quit or the service
			// closed since it was queued.
			if (!closed && plugin.getServer().getPlayer(id) == player && player.isOnline()) {
				task.run();
			} else {
				rejected.run();
			}
		}, rejected, 0L);
		if (scheduled == TaskHandle.NONE) {
			rejected.run();
		}
	}

	/**
	 * What a settlement attempt can end in. Paid forgets the receipt, Refused gives items back,
	 * and Unsettled keeps both for another try.
	 */
	private sealed interface Settlement
			permits Paid, Refused, Unsettled {
	}

	private record Paid(EconomyRequest request, @Nullable EconomyResult.Committed done) implements Settlement {
	}

	private record Refused(String reason) implements Settlement {
	}

	private record Unsettled(String why) implements Settlement {
	}
}
