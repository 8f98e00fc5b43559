/*
 * Turns signs with a bracketed header into command signs by storing an encoded identity in each
 * face's persistent data, then runs that identity when a player right-clicks the face. Sign edits
 * go through changing, which validates and normalises the lines, rewrites them and writes the
 * identity in a delayed task once the edit has landed. Clicks go through using, which throttles
 * and reserves one action per player and then dispatches through execute to command renderers,
 * module services or the paid-sign services. Essentials-style faces with no stored identity can be
 * adopted on chunk load, on click or in bulk. Breaking needs permission, and trade signs and the
 * blocks holding them are taken out of explosion block lists. The pending map and the volatile
 * closed flag are shared between event handlers and the delayed tasks they schedule.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.MobSpawner;
import codes.castled.allium.command.essentials.TimeCommand;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.essentials.WeatherCommand;
import codes.castled.allium.command.mail.MailCommand;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.core.ModuleManager;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.EconomyRuntime;
import codes.castled.allium.economy.Money;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.kit.KitDefinition;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.EconomyModule;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.RtpModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.scheduler.ServerThread;
import codes.castled.allium.scheduler.TaskHandle;
import codes.castled.allium.scheduler.TaskScheduler;
import codes.castled.allium.travel.TravelService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Handles command signs: creation, Essentials sign adoption, clicks, breaking and trade-sign explosion protection.
 */
public final class SignService implements Listener, AutoCloseable {
 /**
  * Path under the plugin data folder; a regular file at that path turns adoption on even when the
  * adopt-essentials-signs config flag is false.
  */
 public static final String ESSENTIALS_SIGN_MARKER = "import/essentials-signs-adopted";
 /**
  * Matches an ampersand followed by exactly six hex digits, such as "&#ff8800"; only colorLines
  * uses it, so only colour signs get hex colours.
  */
 private static final Pattern SIGN_HEX = Pattern.compile("&#[0-9a-fA-F]{6}");
 private final PluginStart plugin;
 /**
  * Types listed under enabledSigns. A header of a type missing here never becomes a command sign,
  * and clicks on a stored identity of such a type only produce a rate-limited notice.
  */
 private final Set<SignIdentity.Type> enabled = EnumSet.noneOf(SignIdentity.Type.class);
 /**
  * Per-player reservation for a click whose action is still scheduled. The value is a fresh marker
  * object, so a delayed task can tell whether the reservation it finds is its own or a newer one.
  */
 private final Map<UUID, Object> pending = new ConcurrentHashMap<>();
 /**
  * Per-player rate limiter. Usable clicks and disabled-sign notices both draw from it with the
  * same limit.
  */
 private final SignClickBudget clicks = new SignClickBudget();
 /**
  * Uses allowed per player per second, passed to clicks.admit on every click; the constructor
  * keeps it within 1..100.
  */
 private final int limit;
 private final boolean shortSignPrices;
 private final boolean unsafeSignPrices;
 /**
  * Each service may be null. Paths that need a missing service send an unavailable message instead
  * of running.
  */
 private final PaidRepairService paidRepairs; private final PaidSignService paidSigns; private final TradeSignService tradeSigns;
 /**
  * editorGuard exists only between enable and close. closed is volatile because delayed tasks on
  * other threads read it before touching a sign.
  */
 private SignEditorGuard editorGuard; private volatile boolean closed;

 public SignService(PluginStart plugin) { this(plugin, null, null, null); }
 public SignService(PluginStart plugin, PaidRepairService paidRepairs) { this(plugin, paidRepairs, null, null); }
 public SignService(PluginStart plugin, PaidRepairService paidRepairs, PaidSignService paidSigns) { this(plugin, paidRepairs, paidSigns, null); }
 /**
  * Reads configuration once, so config changes to enabled types, rate limit and price flags only
  * apply to a new instance. Nothing here catches what Type.parse throws for an unrecognised
  * enabledSigns entry.
  */
 public SignService(PluginStart plugin, PaidRepairService paidRepairs, PaidSignService paidSigns,
           TradeSignService tradeSigns) {
  this.plugin = plugin;
  this.paidRepairs = paidRepairs;
  this.paidSigns = paidSigns;
  this.tradeSigns = tradeSigns;
  for (String key : plugin.getConfig().getStringList("enabledSigns")) enabled.add(SignIdentity.Type.parse(key));
  this.limit = plugin.getConfig().getInt("sign-use-per-second", 4);
  // The check runs after the value is read, so a configured 0 or 101 aborts construction with
  // IllegalArgumentException rather than being clamped.
  if (limit < 1 || limit > 100) throw new IllegalArgumentException("sign-use-per-second must be 1..100");
  this.shortSignPrices = plugin.getConfig().getBoolean("sign-short-prices", true);
  this.unsafeSignPrices = plugin.getConfig().getBoolean("unsafe-sign-prices", false);
 }

 /**
  * Call once after construction. It registers this listener and then creates the editor guard with
  * this service; close undoes both.
  */
 public void enable() {
  plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
  editorGuard = new SignEditorGuard(plugin, this);
 }
 /**
  * closed is set first, so tasks that are already scheduled see it and do nothing, even if they
  * run after the listener is unregistered.
  */
 @Override public void close() { closed = true; if (editorGuard != null) editorGuard.close(); HandlerList.unregisterAll(this); }

 /**
  * Gives each face its own key, "sign_front" or "sign_back", so the two faces of one sign hold
  * independent identities.
  */
 private NamespacedKey key(Side side) {
  return new NamespacedKey(PluginStart.bukkitPlugin(plugin), "sign_" + side.name().toLowerCase(Locale.ROOT));
 }
 /**
  * Passes the face's stored string, which is null when nothing is stored, to SignIdentity.decode.
  */
 private java.util.Optional<SignIdentity> identity(Sign sign, Side side) {
  return SignIdentity.decode(sign.getPersistentDataContainer().get(key(side), PersistentDataType.STRING));
 }

 /**
  * Nodes take the form allium.signs.<action>.<type key>, with action create, use or break in this
  * class.
  */
 private boolean permission(Player player, String action, SignIdentity.Type type) {
  return player.hasPermission("allium.signs." + action + "." + type.key());
 }

 /**
  * Translates & codes, strips colour and trims, then requires brackets at both ends. For example
  * "&1[Warp] " becomes "[Warp]" and then parse("Warp"). Returns null for null, for unbracketed
  * text, or for a name that parse rejects.
  */
 static SignIdentity.Type header(String line) {
  if (line == null) return null;
  String text = plain(ChatColor.translateAlternateColorCodes('&', line));
  if (text == null || !text.startsWith("[") || !text.endsWith("]")) return null;
  try { return SignIdentity.Type.parse(text.substring(1, text.length() - 1)); }
  catch (IllegalArgumentException ignored) { return null; }
 }

 /**
  * Runs at HIGHEST and skips cancelled edits. Rewriting a stored face without break permission
  * cancels the edit. An enabled header is validated, rewritten and stored later. Any other edit
  * only gets colour codes and loses an identity that is now stale.
  */
 @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
 public void changing(SignChangeEvent event) {
  // Any block state that is not a sign is ignored, including a block changed by another listener.
  if (!(event.getBlock().getState() instanceof Sign sign)) return;
  Side side = event.getSide();
  java.util.Optional<SignIdentity> old = identity(sign, side);
  SignIdentity.Type created = header(event.getLine(0));

  // Rewriting a face that already holds an identity counts as breaking that sign type, so it needs
  // the break permission for the old type.
  if (old.isPresent() && !permission(event.getPlayer(), "break", old.get().type())) {
   event.setCancelled(true); return;
  }
  if (created != null && enabled.contains(created)) {
   // The word "public" on the third line makes a public warp. This needs an extra permission and
   // moves the price down to the fourth line.
   boolean publicWarp = created == SignIdentity.Type.WARP
      && "public".equalsIgnoreCase(plain(event.getLine(2)));
   if (!permission(event.getPlayer(), "create", created)
      || publicWarp && !event.getPlayer().hasPermission("allium.signs.create.warp.public")) {
    event.setCancelled(true); return;
   }
   // The second sign line holds the main argument; null becomes the empty string, so later checks
   // never see null.
   String argument = Objects.toString(plain(event.getLine(1)), "");
   Money price = new Money(0);
   if (created == SignIdentity.Type.REPAIR) {
    // A blank repair argument means "hand" and the value is lower-cased, so "ALL" becomes "all";
    // anything else fails on the second line.
    argument = argument.isEmpty() ? "hand" : argument.toLowerCase(Locale.ROOT);
    if (!Set.of("hand", "all").contains(argument)) { invalid(event, created, 2, "<hand|all>", "Use hand or all."); return; }
   } else if (created == SignIdentity.Type.GAMEMODE) {
    try { argument = SignIdentity.normalizeGameMode(argument); }
    catch (IllegalArgumentException invalid) {
     invalid(event, created, 2, "<gamemode>", "Use survival, creative, adventure or spectator."); return;
    }
   } else if (created == SignIdentity.Type.TIME) {
    try { argument = SignIdentity.normalizeTime(argument); }
    catch (IllegalArgumentException invalid) {
     invalid(event, created, 2, "<day|night>", "Use day, night, or leave blank to check time."); return;
    }
   } else if (created == SignIdentity.Type.WEATHER) {
    try { argument = SignIdentity.normalizeWeather(argument); }
    catch (IllegalArgumentException invalid) {
     invalid(event, created, 2, "<sun|storm>", "Use sun, storm, or leave blank to check weather."); return;
    }
   } else if (created == SignIdentity.Type.RANDOMTELEPORT) {
    // Zone names are 1 to 32 letters, digits, underscores or hyphens. A blank zone is allowed and
    // is passed on as null when the sign is used.
    if (!argument.isEmpty() && !argument.matches("[a-zA-Z0-9_-]{1,32}")) {
     invalid(event, created, 2, "<zone>", "Enter a zone name or leave blank."); return;
    }
   } else if (created == SignIdentity.Type.FREE) {
    // The item must resolve now through the same chain used at click time, so a sign is never
    // created for a name that cannot give an item.
    if (resolveFreeItem(argument) == null) {
     invalid(event, created, 2, "<item>", "Enter a valid item name."); return;
    }
   } else if (created == SignIdentity.Type.ENCHANT) {
    // A blank target is stored as "*". Both "*" and "any" accept any held item; anything else must
    // be a material name.
    String item = argument.isEmpty() ? "*" : argument;
    if (!item.equals("*") && !item.equalsIgnoreCase("any")
        && Material.matchMaterial(item) == null) {
     invalid(event, created, 2, "<item|any>", "Enter a material name, '*' or 'any'."); return;
    }
    // The third line reads as name[:level] and only the first colon splits it, so "sharpness:5"
    // becomes ["sharpness", "5"].
    String[] ench = Objects.toString(plain(event.getLine(2)), "").split(":", 2);
    Enchantment enchantment = findEnchantment(ench[0]);
    if (enchantment == null) {
     invalid(event, created, 3, "<enchant>", "Enter a valid enchantment name (optional :level)."); return;
    }
    int enchantLevel = 1;
    if (ench.length == 2 && !ench[1].isEmpty()) {
     try { enchantLevel = Integer.parseInt(ench[1].trim()); }
     catch (NumberFormatException e) { invalid(event, created, 3, "<enchant:level>", "Enchantment level must be a whole number."); return; }
    }
    boolean unsafeAllowed = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
       && event.getPlayer().hasPermission("allium.enchant.unsafe")
       && event.getPlayer().hasPermission("allium.signs.enchant.allowunsafe");
    // Out-of-range levels are clamped, not rejected. Without unsafe rights, "sharpness:9" becomes
    // the enchantment's maximum, 5, and the line is rewritten. A negative level becomes max(1,
    // maximum). Level 0 is kept and means removal when the sign is used.
    if (enchantLevel < 0 || (!unsafeAllowed && enchantLevel > enchantment.getMaxLevel())) {
     enchantLevel = Math.max(1, enchantment.getMaxLevel());
     event.setLine(2, ench[0].trim() + ":" + enchantLevel);
    }
    // Stored as "target|name:level", for example "*|sharpness:5"; runEnchant splits this on the
    // first '|' and then on ':'.
    argument = item + "|" + ench[0].trim() + ":" + enchantLevel;
   } else if (created == SignIdentity.Type.SPAWNMOB) {
    int spawnAmount;
    // The amount on the second line must be 1..256 and the mob spec comes from the third line.
    // They are stored as "amount|spec", for example "3|wolf:tamed".
    try { spawnAmount = Integer.parseInt(argument); }
    catch (NumberFormatException e) { invalid(event, created, 2, "<amount>", "Enter an amount from 1 to 256."); return; }
    if (spawnAmount < 1 || spawnAmount > 256) { invalid(event, created, 2, "<amount>", "Enter an amount from 1 to 256."); return; }
    String mob = Objects.toString(plain(event.getLine(2)), "");
    if (!validMobSpec(mob)) { invalid(event, created, 3, "<mob>", "Enter a valid mob name (e.g. wolf:tamed)."); return; }
    argument = spawnAmount + "|" + mob;
   } else if (created == SignIdentity.Type.BUY || created == SignIdentity.Type.SELL) {
    // The amount must be 1..2304, which equals 36 stacks of 64, and the item comes from the third
    // line. They are stored as "amount|item", for example "64|diamond".
    int shopAmount;
    try { shopAmount = Integer.parseInt(argument); }
    catch (NumberFormatException e) { invalid(event, created, 2, "<amount>", "Enter an amount from 1 to 2304."); return; }
    if (shopAmount < 1 || shopAmount > 2304) { invalid(event, created, 2, "<amount>", "Enter an amount from 1 to 2304."); return; }
    String item = Objects.toString(plain(event.getLine(2)), "");
    if (resolveShopItem(item) == null) { invalid(event, created, 3, "<item>", "Enter a valid item name or alias."); return; }
    argument = shopAmount + "|" + item;
   } else if (created == SignIdentity.Type.TRADE) {
    // Trade signs have their own layout, stock handling and storage, so createTrade takes over and
    // the generic price and identity steps below are skipped.
    createTrade(event, side);
    return;
   }
   // Index of the line holding the price; -1 when the sign carries none.
   int priceLine = switch (created) {
    case COLOR -> -1;
    // A public warp uses the third line for the "public" marker, so its price moves to the fourth
    // line.
    case WARP -> publicWarp ? 3 : 2;
    case BUY, SELL, ENCHANT, SPAWNMOB -> 3;
    // Time and weather signs with no argument only report the current state and cannot carry a
    // price.
    case TIME, WEATHER -> argument.isEmpty() ? -1 : 2;
    default -> 2;
   };
   boolean priced = false;
   EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
   if (priceLine >= 0) {
    String priceText = Objects.toString(plain(event.getLine(priceLine)), "");
    // A blank price line leaves the price at zero with priced false, so an explicit "0" and a
    // missing price are stored differently.
    if (!priceText.isEmpty()) {
     priced = true;
     try {
      price = display.parsePrice(priceText);
     } catch (IllegalArgumentException | ArithmeticException invalid) {
      invalid(event, created, priceLine + 1, "<price>", "Enter a non-negative amount with up to two decimal places.");
      return;
     }
     // Only kit signs have a nonzero configured cost. For example, a kit costing 10 on a sign
     // priced 5 is refused unless unsafe-sign-prices is set.
     Money dynamicCost = configuredCost(created, argument);
     // Unless unsafe prices are allowed, a sign may not undercut the configured cost.
     if (!unsafeSignPrices && price.compareTo(dynamicCost) < 0) {
      markInvalid(event, created, priceLine + 1, "<price>");
      plugin.getMessageManager().send(event.getPlayer(), Messages.SIGN_UNSAFE_PRICE,
         "{price}", display.format(price), "{cost}", display.format(dynamicCost));
      return;
     }
    }
    // Buy and sell signs need a positive price.
    if ((created == SignIdentity.Type.BUY || created == SignIdentity.Type.SELL)
          && price.minor() <= 0) {
     // A blank price on a buy or sell sign also ends up here, because the price then stays at
     // zero.
     invalid(event, created, priceLine + 1, "<price>", "Enter a price greater than zero."); return;
    }
   }
   SignIdentity identity;
   try {
    // A fresh UUID makes each created sign distinct. The constructor's rejection is reported
    // against the second line as a name error, since the argument is what it validates there.
    identity = new SignIdentity(UUID.randomUUID(), created, argument, publicWarp, price, priced);
   } catch (IllegalArgumentException invalid) {
    invalid(event, created, 2, "<name>", "Enter a name with 1\u201332 letters, digits, underscores or hyphens.");
    return;
   }
   // Color signs also translate &#rrggbb hex codes; other signs only legacy & codes.
   if (created == SignIdentity.Type.COLOR) colorLines(event);
   else for (int i = 0; i < 4; i++) {
    // Null lines become empty strings before legacy & codes are translated.
    event.setLine(i, ChatColor.translateAlternateColorCodes('&',
       Objects.toString(event.getLine(i), "")));
   }
   // A dark blue header is what parseEssentialsFace looks for, so the rewritten sign also reads as
   // an Essentials-formatted face.
   event.setLine(0, ChatColor.DARK_BLUE + displayHeader(created));
   // The second line shows the normalised argument: "all" becomes "All", and a game mode such as
   // "creative" becomes "Creative".
   if (created == SignIdentity.Type.REPAIR)
    event.setLine(1, argument.equals("all") ? "All" : "Hand");
   else if (created == SignIdentity.Type.GAMEMODE)
    event.setLine(1, Character.toUpperCase(argument.charAt(0)) + argument.substring(1));
   else if ((created == SignIdentity.Type.TIME || created == SignIdentity.Type.WEATHER)
        && !argument.isEmpty())
    event.setLine(1, ChatColor.DARK_GREEN.toString()
       + Character.toUpperCase(argument.charAt(0)) + argument.substring(1));
   // The parsed price replaces what was typed, in short form when sign-short-prices is true.
   if (priced && priceLine >= 0) event.setLine(priceLine, display.formatSign(price, shortSignPrices));
   // The identity is written only after the edit has been applied, and only if the face's lines
   // still equal the event's final lines. A later edit or another plugin's change to the lines
   // therefore stops a stale identity from being stored.
   afterEdit(event, () -> {
    if (closed || event.isCancelled() || !(event.getBlock().getState() instanceof Sign current)) return;
    if (!Arrays.equals(current.getSide(side).getLines(), event.getLines())) return;
    current.getPersistentDataContainer().set(key(side), PersistentDataType.STRING, identity.encode());
    // update(false, false) writes the state without forcing a type change and without applying
    // physics.
    current.update(false, false);
   });
   return;
  }
  // Signs that are not command signs still get hex and legacy colours when colour signs are
  // enabled and the editor may create them.
  if (created == null && enabled.contains(SignIdentity.Type.COLOR)
     && permission(event.getPlayer(), "create", SignIdentity.Type.COLOR)) colorLines(event);
  // An edited sign loses its stored identity; a header of a disabled type is reported to the editor.
  if (old.isPresent() || created != null) {
   // The old identity is removed only if the face still holds exactly the identity read at edit
   // time and the lines are unchanged. An unenabled header also sends the editor a disabled
   // notice.
   afterEdit(event, () -> {
    if (closed || event.isCancelled()) return;
    if (event.getBlock().getState() instanceof Sign current
       && Arrays.equals(current.getSide(side).getLines(), event.getLines())
       && old.isPresent() && identity(current, side).filter(old.get()::equals).isPresent()) {
     current.getPersistentDataContainer().remove(key(side));
     current.update(false, false);
    }
    if (created != null) disabled(event.getPlayer(), created);
   });
  }
 }

 /**
  * Converts hex codes first: substring(1) drops the ampersand, and BungeeCord's ChatColor.of turns
  * "#ff8800" into its colour code. Legacy & codes are translated next. Lines without an ampersand
  * are skipped, and a line is only set when its text changed.
  */
 private static void colorLines(SignChangeEvent event) {
  for (int i = 0; i < 4; i++) {
   String line = event.getLine(i);
   if (line == null || line.indexOf('&') < 0) continue;
   String hex = SIGN_HEX.matcher(line).replaceAll(result ->
      net.md_5.bungee.api.ChatColor.of(result.group().substring(1).toLowerCase(Locale.ROOT)).toString());
   String colored = ChatColor.translateAlternateColorCodes('&', hex);
   if (!line.equals(colored)) event.setLine(i, colored);
  }
 }

 /**
  * Delays the action by the same fixed amount everywhere in this class. On Folia it runs on the
  * region that owns the block's chunk, found by block coordinate >> 4 (x 37 gives chunk 2, x -1
  * gives chunk -1), and is skipped once the service is closed or the chunk is unloaded.
  */
 private void afterEdit(SignChangeEvent event, Runnable action) {
  Block block = event.getBlock();
  TaskScheduler scheduler = plugin.getScheduler();
  long delay = 50L;
  if (BukkitServerThread.isFolia()) {
   int x = block.getX() >> 4, z = block.getZ() >> 4; World world = block.getWorld();
   scheduler.runOn(BukkitServerThread.region(plugin, world, x, z), () -> {
    if (!closed && world.isChunkLoaded(x, z)) action.run();
   }, () -> {}, delay);
  } else {
   scheduler.runOnServerLater(action, delay);
  }
 }

 /**
  * Strips colour codes and surrounding whitespace; null stays null, so callers wrap the result
  * with Objects.toString where they need text.
  */
 static String plain(String value) { return value == null ? null : ChatColor.stripColor(value).trim(); }
 /**
  * Capitalises the type key, so "warp" becomes "[Warp]"; game mode and random teleport are spelled
  * out so their inner capitals show.
  */
 private static String displayHeader(SignIdentity.Type type) {
  return switch (type) {
   case GAMEMODE -> "[GameMode]";
   case RANDOMTELEPORT -> "[RandomTeleport]";
   default -> { String key = type.key(); yield "[" + Character.toUpperCase(key.charAt(0)) + key.substring(1) + "]"; }
  };
 }

 /**
  * Returns zero unless this is a kit sign, the kits module is loaded and enabled, and the
  * lower-cased argument names a known kit. That kit's cost text goes through Money.parse.
  */
 private Money configuredCost(SignIdentity.Type type, String argument) {
  if (type != SignIdentity.Type.KIT || plugin.getModuleManager() == null
     || !(plugin.getModuleManager().getModule("kits") instanceof KitsModule kits)
     || !kits.isEnabled() || kits.kits() == null || argument == null || argument.isBlank()) return new Money(0L);
  KitDefinition kit = kits.kits().definitions().get(argument.toLowerCase(Locale.ROOT));
  return kit == null ? new Money(0L) : Money.parse(kit.cost(), false);
 }


 /**
  * line is 1-based, matching what the player sees, and it appears in the message as typed.
  */
 private void invalid(SignChangeEvent event, SignIdentity.Type type, int line, String slot, String options) {
  markInvalid(event, type, line, slot);
  plugin.getMessageManager().send(event.getPlayer(), Messages.SIGN_INVALID_LINE,
     "{line}", Integer.toString(line), "{options}", options);
 }

 /** Keeps an incomplete creation attempt visibly and mechanically inert after the block edit is applied. */
 private void markInvalid(SignChangeEvent event, SignIdentity.Type type, int line, String slot) {
  event.setLine(0, ChatColor.RED + displayHeader(type));
  event.setLine(line - 1, ChatColor.RED + slot);
  Side side = event.getSide();
  // After the edit lands, any identity left on this face is removed, so an earlier command does
  // not survive under the invalid text.
  afterEdit(event, () -> {
   if (closed || event.isCancelled() || !(event.getBlock().getState() instanceof Sign current)) return;
   if (!Arrays.equals(current.getSide(side).getLines(), event.getLines())) return;
   current.getPersistentDataContainer().remove(key(side));
   current.update(false, false);
  });
 }

 /**
  * A closed service never blocks. The action name must equal "INTERACT" exactly, and only faces
  * holding an identity of an enabled type other than colour count.
  */
 public boolean blocksEditor(Sign sign, Side side, String actionName) {
  // Color signs stay editable; other enabled command signs block the editor on interaction.
  return !closed && "INTERACT".equals(actionName) && identity(sign, side)
     .filter(id -> id.type() != SignIdentity.Type.COLOR
        && enabled.contains(id.type())).isPresent();
 }

 private void disabled(Player player, SignIdentity.Type type) {
  // The type key fills the {type} placeholder, so players see the config key, not the display
  // header.
  UtilitySupport.send(plugin, player, Messages.SIGN_DISABLED, "{type}", type.key());
 }

 /**
  * Compares the vector from the sign's centre to the player's eyes with the sign's facing. For a
  * sign facing north (0,0,-1) and a player north of it, the z difference is negative, the dot
  * product is positive, and the click counts as the front. Block data that is neither directional
  * nor rotatable always counts as the front.
  */
 private Side clickedSide(Sign sign, Player player) {
  Vector facing; BlockData data = sign.getBlockData();
  if (data instanceof Directional directional) facing = directional.getFacing().getDirection();
  else if (data instanceof Rotatable rotatable) facing = rotatable.getRotation().getDirection();
  else return Side.FRONT;
  Vector direction = player.getEyeLocation().toVector().subtract(
     sign.getLocation().add(0.5, 0.5, 0.5).toVector());
  return direction.dot(facing) >= 0 ? Side.FRONT : Side.BACK;
 }

 /**
  * Runs at MONITOR and only writes sign data. Both faces of every sign tile entity in a newly
  * loaded chunk are adopted while adoption is active.
  */
 @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
 public void onChunkLoad(ChunkLoadEvent event) {
  if (closed || !adoptEssentialsSignsActive()) return;
  for (BlockState state : event.getChunk().getTileEntities())
   if (state instanceof Sign sign) for (Side side : Side.values()) adoptEssentialsSign(sign, side);
 }

 /**
  * Only a main-hand right click on a sign whose interaction was not denied counts. The real work
  * runs in a later task, which checks everything again because the event, player and block can
  * change in between.
  */
 @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
 public void using(PlayerInteractEvent event) {
  if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
     || event.useInteractedBlock() == Event.Result.DENY || event.getClickedBlock() == null
     || !(event.getClickedBlock().getState() instanceof Sign clickedSign)) return;
  Side clickedSide = clickedSide(clickedSign, event.getPlayer());
  java.util.Optional<SignIdentity> exact = identity(clickedSign, clickedSide);
  // A face with no identity that reads as an Essentials sign is adopted on its first click and
  // then read again, so that click already works.
  if (exact.isEmpty() && adoptEssentialsSignsActive() && adoptEssentialsSign(clickedSign, clickedSide))
   exact = identity(clickedSign, clickedSide);
  if (exact.isEmpty()) return;
  SignIdentity id = exact.get();
  Player player = event.getPlayer();
  if (!enabled.contains(id.type())) {
   // Disabled-sign notices are limited by the click budget.
   if (clicks.admit(player.getUniqueId(), System.nanoTime(), limit)) disabled(player, id.type());
   return;
  }
  UUID uuid = player.getUniqueId();
  // One action per player at a time. Permission and the click budget are checked before reserving,
  // so a refused click spends no reservation; the budget is spent only on clicks that pass the
  // first two checks.
  if (pending.containsKey(uuid) || !permission(player, "use", id.type())
     || !clicks.admit(uuid, System.nanoTime(), limit)) return;
  Object marker = new Object();
  // putIfAbsent covers two clicks that both pass containsKey at once; only one of them gets the
  // reservation.
  if (pending.putIfAbsent(uuid, marker) != null) return;
  Block block = event.getClickedBlock(); World world = block.getWorld();
  final int chunkX = block.getX() >> 4, chunkZ = block.getZ() >> 4;
  // On Folia, owner is the region thread for the clicked chunk. Elsewhere it is null, and the
  // ownership checks below are skipped.
  ServerThread owner = BukkitServerThread.isFolia()
     ? BukkitServerThread.region(plugin, world, chunkX, chunkZ) : null;
  // The two-argument remove only drops this click's own marker, so it never clears a newer
  // reservation.
  Runnable settle = () -> pending.remove(uuid, marker);
  // Before running, the task checks that the service is open, the reservation is still its own,
  // the event is still allowed, the player is online, the region and chunk are right, the face
  // still holds the same identity, and the use permission is still there. The supplier given to
  // execute repeats these checks for later paid steps.
  TaskHandle scheduled = BukkitServerThread.runFor(plugin, plugin.getScheduler(), player, () -> {
   try {
    if (closed || pending.get(uuid) != marker
       || event.isCancelled() || event.useInteractedBlock() == Event.Result.DENY || !player.isOnline()
       || owner != null && (!owner.isServerThread() || !world.isChunkLoaded(chunkX, chunkZ))
       || !(block.getState() instanceof Sign sign)
       || identity(sign, clickedSide).filter(id::equals).isEmpty()
       || !permission(player, "use", id.type())) return;
    execute(player, block, clickedSide, id, () -> !closed && !event.isCancelled()
       && event.useInteractedBlock() != Event.Result.DENY && (owner == null || owner.isServerThread())
       && world.isChunkLoaded(chunkX, chunkZ) && block.getState() instanceof Sign current
       && identity(current, clickedSide).filter(id::equals).isPresent() && permission(player, "use", id.type()));
   } finally {
    // The finally block releases the reservation even when execute throws. Because release happens
    // when execute returns, the reservation covers only the dispatch and not any payment steps
    // that continue afterwards.
    settle.run();
   }
  }, settle, 50L);
  // Release the reservation when the region task could not be scheduled.
  if (owner != null && scheduled == TaskHandle.NONE) settle.run();
 }

 /**
  * Maps the type to a command name and an owning module. Nothing runs if signs, the module, warps
  * or the command family is disabled. The call then routes to the trade service, the item,
  * enchant, mob and shop handlers, module services for warp, kit and rtp, paid repair, charged
  * command handlers, or the plain command path.
  */
 private void execute(Player player, Block block, Side signSide, SignIdentity id, BooleanSupplier stillValid) {
  String commandName = switch (id.type()) {
   case COLOR -> null;
   case WARP -> "warp";
   case RANDOMTELEPORT -> "rtp";
   case KIT -> "kit";
   case BALANCE -> "balance";
   case MAIL -> "mail";
   case INFO -> "info";
   case CARTOGRAPHY -> "cartographytable";
   case FREE -> "free";
   // Other types use their key as the command name, so command-family policy and the
   // rendered-command lookup match that key.
   default -> id.type().key();
  };
  // Colour signs map to no command, so clicking one never runs anything.
  if (!plugin.getConfig().getBoolean("modules.signs", true)
     || commandName == null || plugin.getCommandManager().getFamilyPolicy().isDisabled(commandName)) return;
  String moduleName = switch (id.type()) {
   case WARP -> "travel"; case RANDOMTELEPORT -> "rtp"; case KIT -> "kits";
   case BALANCE, BUY, SELL -> "economy";
   case MAIL -> "mail";
   case TRADE -> "signs";
   default -> "essentials";
  };
  AbstractModule module = plugin.getModuleManager().getModule(moduleName);
  if (module == null || !module.isEnabled() || !plugin.getConfig().getBoolean("modules." + moduleName, true)
     || id.type() == SignIdentity.Type.WARP && !plugin.getConfig().getBoolean("modules.warps", true)) return;
  // On Folia, a type outside supportsPaidFolia is refused whenever it would charge: either it has
  // a nonzero sign price, or it is a kit without an override whose configured kit cost is
  // positive.
  if (BukkitServerThread.isFolia() && !supportsPaidFolia(id.type())
     && (id.price().minor() > 0
        || id.type() == SignIdentity.Type.KIT && !id.priceOverride()
           && configuredCost(id.type(), id.argument()).minor() > 0)) {
   plugin.getMessageManager().send(player, Messages.SIGN_PAID_FOLIA_UNAVAILABLE);
   return;
  }
  // Re-checked by delayed actions: the click must still be valid and the player, module, signs and command
  // family must still be available.
  BooleanSupplier paymentReady = () -> stillValid.getAsBoolean() && player.isOnline()
     && plugin.getServer().getPlayer(player.getUniqueId()) == player
     && module.isEnabled() && plugin.getConfig().getBoolean("modules.signs", true)
     && plugin.getConfig().getBoolean("modules." + moduleName, true)
     && (id.type() != SignIdentity.Type.WARP || plugin.getConfig().getBoolean("modules.warps", true))
     && !plugin.getCommandManager().getFamilyPolicy().isDisabled(commandName);

  if (id.type() == SignIdentity.Type.TRADE) {
   if (tradeSigns == null) plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
   else tradeSigns.interact(player, block, signSide, id, paymentReady, this::resolveShopItem);
   return;
  }
  if (id.type() == SignIdentity.Type.FREE) { runFree(player, id, paymentReady); return; }
  if (id.type() == SignIdentity.Type.ENCHANT) { runEnchant(player, id, paymentReady); return; }
  if (id.type() == SignIdentity.Type.SPAWNMOB) { runSpawnMob(player, id, paymentReady); return; }
  if (id.type() == SignIdentity.Type.BUY) { runBuy(player, id, paymentReady); return; }
  if (id.type() == SignIdentity.Type.SELL) { runSell(player, id, paymentReady); return; }

  if (id.type() == SignIdentity.Type.WARP) {
   TravelService travel = ((TravelModule) module).travel();
   // A paid warp checks access before any payment starts. A free warp uses the three-argument
   // useSign with no payment callback.
   if (id.price().minor() > 0) {
    if (!travel.canUseSign(player, id.argument(), id.publicWarp())) return;
    charge(player, id, paymentReady, (sufficient, done) ->
       travel.useSign(player, id.argument(), id.publicWarp(), sufficient, done));
   } else travel.useSign(player, id.argument(), id.publicWarp());
   return;
  }
  if (id.type() == SignIdentity.Type.KIT) {
   // With an override, the sign's own price goes to the kit service. Otherwise a kit whose
   // configured cost is positive passes null and uses the kit's own cost. A free kit falls through
   // to the kit command below.
   if (id.priceOverride()) {
    KitsModule kits = (KitsModule) module;
    kits.kits().claimFromSign(player, id.argument(), id.price(), paymentReady);
    return;
   }
   if (configuredCost(id.type(), id.argument()).minor() > 0) {
    ((KitsModule) module).kits().claimFromSign(player, id.argument(), null, paymentReady);
    return;
   }
  }
  // A paid random teleport goes to the rtp service, and a blank zone becomes null. A free one runs
  // as the rtp command with the zone as its argument.
  if (id.type() == SignIdentity.Type.RANDOMTELEPORT && id.price().minor() > 0) {
   RtpModule rtp = (RtpModule) module;
   rtp.rtp().useSign(player, id.argument().isEmpty() ? null : id.argument(), id.price(), paymentReady);
   return;
  }
  BukkitCommandRenderer renderer = plugin.getCommandManager().getRenderedCommands().get(commandName);
  PluginCommand command = plugin.getCommand(commandName);
  // The call returns silently when the command has no renderer or no registered command.
  if (renderer == null || command == null) return;
  if (id.type() == SignIdentity.Type.REPAIR && id.price().minor() > 0) {
   if (paidRepairs == null) plugin.getMessageManager().send(player, Messages.SIGN_PAID_REPAIR_DISABLED);
   else paidRepairs.start(player, id.argument(), id.price(), paymentReady);
   return;
  }
  // Builds command arguments from the stored value. Time "day" becomes ["set", "day"]; blank time
  // or weather becomes no arguments, which only reports the current state.
  String[] arguments = switch (id.type()) {
   case REPAIR, GAMEMODE, KIT -> new String[] { id.argument() };
   case TIME -> id.argument().isEmpty() ? new String[0] : new String[] { "set", id.argument() };
   case WEATHER, RANDOMTELEPORT -> id.argument().isEmpty() ? new String[0] : new String[] { id.argument() };
   case MAIL -> new String[] { "read" };
   default -> new String[0];
  };
  // Only handlers this code knows how to finish through a completion callback can be charged; any
  // other paid command gets an unavailable message and does not run.
  if (id.price().minor() > 0) {
   SpecCommandHandler commandHandler = renderer.handler();
   CommandSpec spec = commandHandler.spec();
   // Admission uses the command's spec with the player's permissions, so a sign cannot run a paid
   // command the command policy would refuse.
   BooleanSupplier policyAllowed = () -> plugin.getCommandManager().getFamilyPolicy().admission(spec,
      commandName, player::hasPermission) == CommandFamilyPolicy.Admission.ALLOWED;
   if (!policyAllowed.getAsBoolean()) {
    plugin.getMessageManager().send(player, Messages.NO_PERMISSION, "{cmd}", commandName);
    return;
   }
   // The command policy is checked again when the paid action runs.
   BooleanSupplier paidService = () -> paymentReady.getAsBoolean() && policyAllowed.getAsBoolean();
   if (commandHandler instanceof TimeCommand time) {
    BukkitCommandContext ctx = new BukkitCommandContext(plugin, spec, player, commandName, arguments);
    // Each handler reports its own success to done, so paidSigns.start can settle the charge by
    // the outcome of the action.
    charge(player, id, paidService, (sufficient, done) -> time.executeForSign(ctx, done));
   } else if (commandHandler instanceof WeatherCommand weather) {
    BukkitCommandContext ctx = new BukkitCommandContext(plugin, spec, player, commandName, arguments);
    charge(player, id, paidService, (sufficient, done) -> weather.executeForSign(ctx, done));
   } else if (commandHandler instanceof SpecCommandHandler.Immediate immediate) {
    BukkitCommandContext ctx = new BukkitCommandContext(plugin, spec, player, commandName, arguments);
    charge(player, id, paidService, (sufficient, done) -> done.accept(immediate.executeWithResult(ctx)));
   } else if (commandHandler instanceof MailCommand mail) {
    // The mail and balance handlers also receive the payment-sufficiency flag that the paid-sign
    // service gives the action.
    charge(player, id, paidService, (sufficient, done) -> mail.readSign(player, sufficient, done));
   } else if (id.type() == SignIdentity.Type.BALANCE) {
    EconomyRuntime runtime = ((EconomyModule) module).runtime();
    charge(player, id, paidService, (sufficient, done) -> runtime.showSignBalance(player, sufficient, done));
   } else plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
   return;
  }
  // Free signs run through the regular command path.
  renderer.onCommand(player, command, commandName, arguments);
 }

 /**
  * Trade and colour are not listed, so on Folia a paid trade or colour sign is refused before it
  * reaches its handler.
  */
 private static boolean supportsPaidFolia(SignIdentity.Type type) {
  return switch (type) {
   case WARP, ENCHANT, SPAWNMOB, BUY, SELL, TIME, WEATHER, GAMEMODE, RANDOMTELEPORT,
      KIT, BALANCE, MAIL, INFO, CARTOGRAPHY, FREE, REPAIR,
      DISPOSAL, HEAL, WORKBENCH, ANVIL, SMITHING, LOOM, GRINDSTONE -> true;
   default -> false;
  };
 }

 /**
  * Every paid action except buy, sell, kit, paid repair and paid random teleport goes through
  * this; with no paid-sign service the player only gets an unavailable message.
  */
 private void charge(Player player, SignIdentity id, BooleanSupplier clickStillValid,
           PaidSignService.Action action) {
  if (paidSigns == null) plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
  else paidSigns.start(player, id, clickStillValid, action);
 }

 /**
  * Opens a 36-slot virtual inventory with every slot holding a full stack of the resolved item. It
  * is titled with the item's display name, or its material name when there is none. A busy
  * inventory is checked now and again when serving, since payment can come between the two.
  */
 private void runFree(Player player, SignIdentity id, BooleanSupplier clickStillValid) {
  if (UtilitySupport.isInventoryBusy(plugin, player)) return;
  ItemStack source = resolveFreeItem(id.argument());
  if (source == null || source.getType().isAir()) return;
  BooleanSupplier serve = () -> {
   if (UtilitySupport.isInventoryBusy(plugin, player)) return false;
   // The stack size becomes the item's maximum, never below 1; for example 64 for stone and 1 for
   // an unstackable tool.
   ItemStack stack = source.clone(); stack.setAmount(Math.max(1, stack.getMaxStackSize()));
   String title = stack.getType().name();
   if (Bukkit.getServer() != null && stack.hasItemMeta()) {
    ItemMeta meta = stack.getItemMeta();
    if (meta != null && meta.hasDisplayName()) title = meta.getDisplayName();
   }
   Inventory inventory = plugin.getServer().createInventory(player, 36, title);
   for (int slot = 0; slot < 36; slot++) inventory.setItem(slot, stack.clone());
   // Success, reported to a paid action through done, means openInventory returned a view.
   return player.openInventory(inventory) != null;
  };
  if (id.price().minor() > 0)
   charge(player, id, clickStillValid, (ok, done) -> done.accept(serve.getAsBoolean()));
  else serve.getAsBoolean();
 }
 /**
  * Reads the stored "target|name:level" value and enchants or strips the single held item,
  * charging first when the sign has a price.
  */
 private void runEnchant(Player player, SignIdentity id, BooleanSupplier clickStillValid) {
  int split = id.argument().indexOf('|');
  // Rejects a separator at the start or end, such as "|x" or "*|", as well as a value with no
  // separator.
  if (split <= 0 || split >= id.argument().length() - 1) return;
  String target = id.argument().substring(0, split);
  String[] enchantString = id.argument().substring(split + 1).split(":", 2);
  Enchantment enchantment = findEnchantment(enchantString[0]);
  if (enchantment == null) return;
  // With no level part the level is 1; creation always stores a level, so this is for values
  // stored some other way.
  int level = enchantString.length == 2 ? Integer.parseInt(enchantString[1]) : 1;
  ItemStack heldItem = player.getInventory().getItemInMainHand();
  // Only a single held item can be changed; stacks of two or more are refused with the hold-item
  // message.
  if (heldItem == null || heldItem.getType().isAir() || heldItem.getAmount() != 1) {
   plugin.getMessageManager().send(player, Messages.UTILITY_HOLD_ITEM); return;
  }
  String heldName = heldItem.getType().name().toLowerCase(Locale.ROOT);
  if (!target.equals("*") && !target.equalsIgnoreCase("any")) {
   Material expected = Material.matchMaterial(target);
   if (expected == null || heldItem.getType() != expected) {
    plugin.getMessageManager().send(player, Messages.ENCHANT_INCOMPATIBLE,
       "{enchant}", enchantString[0], "{item}", heldName); return;
   }
  }
  // Removing an enchantment that is not there, or applying the exact level already present,
  // returns silently without charging.
  if ((level == 0 && !heldItem.containsEnchantment(enchantment))
     || (level > 0 && heldItem.getEnchantmentLevel(enchantment) == level)) return;
  // Unsafe levels at use time need both the config flag and the sign-specific permission.
  boolean allowUnsafe = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
     && player.hasPermission("allium.signs.enchant.allowunsafe");
  if (level > 0 && !allowUnsafe && (level > enchantment.getMaxLevel() || !enchantment.canEnchantItem(heldItem))) {
   plugin.getMessageManager().send(player, Messages.ENCHANT_INCOMPATIBLE,
      "{enchant}", enchantString[0], "{item}", heldName);
   return;
  }
  // The clone and the slot index let the delayed action detect that the held item was swapped,
  // changed or moved between the click and payment.
  ItemStack approved = heldItem.clone();
  int approvedSlot = player.getInventory().getHeldItemSlot();
  // The held item and slot must be unchanged when the action runs.
  BooleanSupplier change = () -> {
   ItemStack current = player.getInventory().getItemInMainHand();
   if (current == null || player.getInventory().getHeldItemSlot() != approvedSlot
      || !approved.equals(current) || UtilitySupport.isInventoryBusy(plugin, player)) {
    plugin.getMessageManager().send(player, Messages.SIGN_ENCHANT_CHANGED); return false;
   }
   // Unsafe rights are read again because config or permissions can change while a payment is
   // pending.
   boolean unsafe = allowUnsafe && plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
      && player.hasPermission("allium.signs.enchant.allowunsafe");
   if (level > 0 && !unsafe && (level > enchantment.getMaxLevel() || !enchantment.canEnchantItem(current))) {
    return false;
   }
   String type = current.getType().name().toLowerCase(Locale.ROOT);
   if (level == 0) {
    // Level 0 means removal, and it also sends the removed message when the item had the
    // enchantment.
    current.removeEnchantment(enchantment);
    plugin.getMessageManager().send(player, Messages.UTILITY_ENCHANT_REMOVED,
       "{enchant}", enchantString[0], "{player}", player.getName(), "{item}", type);
   } else {
    // The compatibility check above keeps the safe path within the limits addEnchantment itself
    // enforces.
    if (unsafe) current.addUnsafeEnchantment(enchantment, level);
    else current.addEnchantment(enchantment, level);
    plugin.getMessageManager().send(player, Messages.UTILITY_ENCHANT_APPLIED,
       "{enchant}", enchantString[0], "{level}", Integer.toString(level),
       "{player}", player.getName(), "{item}", type);
   }
   // Resends the inventory so the client shows the enchantment changed in place on the held stack.
   player.updateInventory();
   return true;
  };
  if (id.price().minor() > 0)
   charge(player, id, clickStillValid, (ok, done) -> done.accept(change.getAsBoolean()));
  else change.getAsBoolean();
 }
 /**
  * Reads "amount|spec", looks up every mob in the spec, then spawns whole stacks at the player's
  * location, charging first when the sign has a price.
  */
 private void runSpawnMob(Player player, SignIdentity id, BooleanSupplier clickStillValid) {
  int split = id.argument().indexOf('|');
  if (split <= 0 || split >= id.argument().length() - 1) return;
  int amount;
  try { amount = Integer.parseInt(id.argument().substring(0, split)); }
  catch (NumberFormatException e) { return; }
  // An unknown mob in any part aborts with a message naming that token.
  List<MobSpawner.ParsedPart> specs = MobSpawner.parseSpec(id.argument().substring(split + 1));
  if (specs.isEmpty()) return;
  List<MobSpawner.MobEntry> mobs = new ArrayList<>(specs.size());
  List<String> rawData = new ArrayList<>(specs.size());
  for (MobSpawner.ParsedPart part : specs) {
   var entry = MobSpawner.lookup(part.mobToken());
   if (entry.isEmpty()) {
    plugin.getMessageManager().send(player, Messages.SPAWNMOB_INVALID_MOB, "{mob}", part.mobToken());
    return;
   }
   mobs.add(entry.get());
   rawData.add(part.rawData());
  }

  // spawnmob.limit caps both the mob types per stack and the total number of mobs spawned.
  int limit = Math.max(1, Math.min(256, plugin.getConfig().getInt("spawnmob.limit", 10)));
  // Extra mob types are dropped from the end; with a limit of 10 and 12 types, only the first 10
  // stay.
  if (mobs.size() > limit) {
   mobs = new ArrayList<>(mobs.subList(0, limit));
   rawData = new ArrayList<>(rawData.subList(0, limit));
  }
  // The number of stacks is limited so the total stays within the limit. With amount 5, limit 10
  // and 3 types it is min(5, 10/3 = 3) = 3 stacks, or 9 mobs. With one type and amount 20 it is
  // 10.
  int groups = Math.min(amount, Math.max(1, limit / mobs.size()));
  // Immutable copies are captured so the spawn closure cannot see later changes to the working
  // lists.
  List<MobSpawner.MobEntry> stackMobs = List.copyOf(mobs);
  List<String> stackRaw = Collections.unmodifiableList(new ArrayList<>(rawData));
  BooleanSupplier spawn = () -> {
   Location at = player.getLocation();
   // A paid spawn removes what it spawned when not every stack could be created.
   boolean transactional = id.price().minor() > 0;
   // Spawned entities are collected only for paid spawns, so a partial paid spawn can be rolled
   // back.
   List<Entity> created = transactional ? new ArrayList<>() : null;
   int completed = 0;
   try {
    while (completed < groups) {
     Entity top = MobSpawner.spawnStack(at, stackMobs, stackRaw, player, created);
     if (top == null) break;
     completed++;
    }
   } finally {
    // The rollback is in finally, so it also runs when spawnStack throws partway.
    if (transactional && completed < groups) {
     created.forEach(Entity::remove);
    }
   }
   if (completed < groups) {
    plugin.getMessageManager().send(player, Messages.SPAWNMOB_UNABLE);
    return false;
   }
   // The reported count is stacks times types, for example 3 stacks of 3 types gives 9.
   int total = completed * stackMobs.size();
   String names = stackMobs.size() == 1
      ? stackMobs.get(0).canonicalName()
      : stackMobs.stream().map(MobSpawner.MobEntry::canonicalName)
          .collect(Collectors.joining(","));
   plugin.getMessageManager().send(player, Messages.SPAWNMOB_SPAWNED,
      "{count}", Integer.toString(total), "{mob}", names);
   return true;
  };
  if (id.price().minor() > 0)
   charge(player, id, clickStillValid, (ok, done) -> done.accept(spawn.getAsBoolean()));
  else spawn.getAsBoolean();
 }
 /**
  * A spec is valid only if it is non-blank, parses to at least one part, and every part names a
  * known mob.
  */
 private static boolean validMobSpec(String spec) {
  if (spec == null || spec.isBlank()) return false;
  List<MobSpawner.ParsedPart> specs = MobSpawner.parseSpec(spec);
  if (specs.isEmpty()) return false;
  for (MobSpawner.ParsedPart part : specs)
   if (MobSpawner.lookup(part.mobToken()).isEmpty()) return false;
  return true;
 }


 /**
  * Read on every chunk load and click, so creating the marker file turns adoption on without a
  * restart.
  */
 public boolean adoptEssentialsSignsActive() {
  if (plugin.getConfig().getBoolean("adopt-essentials-signs", false)) return true;
  File root = plugin.getDataFolder();
  return root != null && Files.isRegularFile(root.toPath().resolve(ESSENTIALS_SIGN_MARKER));
 }

 /** Adopt only currently loaded chunks and re-check identity inside Folia region ownership before writing. */
 public int adoptLoadedChunks() {
  // The returned count only includes chunks handled on the current thread. On Folia, chunks owned
  // by other regions are handed to region tasks and are not counted.
  int adopted = 0; Server server = plugin.getServer(); if (server == null) return 0;
  boolean folia = BukkitServerThread.isFolia();
  for (World world : server.getWorlds()) for (Chunk chunk : world.getLoadedChunks()) {
   final int x = chunk.getX(), z = chunk.getZ();
   if (folia && !BukkitServerThread.region(plugin, world, x, z).isServerThread()) {
    UtilitySupport.onRegion(plugin, world, x, z, () -> {
     if (!closed && world.isChunkLoaded(x, z)) adoptChunk(world.getChunkAt(x, z)); });
   } else adopted += adoptChunk(chunk);
  }
  return adopted;
 }
 /**
  * Counts adopted faces, so a sign with two adopted faces adds 2.
  */
 private int adoptChunk(Chunk chunk) {
  int adopted = 0;
  for (BlockState state : chunk.getTileEntities()) if (state instanceof Sign sign)
   for (Side side : Side.values()) if (adoptEssentialsSign(sign, side)) adopted++;
  return adopted;
 }
 /**
  * Counts faces with no identity that would parse as Essentials signs. On Folia it skips chunks
  * owned by other regions, so it only covers the current region.
  */
 public int countLoadedEssentialsSigns() {
  int count = 0; Server server = plugin.getServer(); if (server == null) return 0;
  boolean folia = BukkitServerThread.isFolia();
  for (World world : server.getWorlds()) for (Chunk chunk : world.getLoadedChunks()) {
   if (folia && !BukkitServerThread.region(plugin, world, chunk.getX(), chunk.getZ())
      .isServerThread()) continue;
   for (BlockState state : chunk.getTileEntities()) if (state instanceof Sign sign)
    for (Side side : Side.values()) if (identity(sign, side).isEmpty()
       && parseEssentialsFace(sign.getSide(side).getLines()).isPresent()) count++;
  }
  return count;
 }

 /**
  * Never overwrites a stored identity. A face that parses gets a new identity with a fresh UUID,
  * written at once without physics.
  */
 public boolean adoptEssentialsSign(Sign sign, Side side) {
  if (identity(sign, side).isPresent()) return false;
  var parsed = parseEssentialsFace(sign.getSide(side).getLines());
  if (parsed.isEmpty()) return false;
  sign.getPersistentDataContainer().set(key(side), PersistentDataType.STRING, parsed.get().encode());
  sign.update(false, false);
  return true;
 }
 /**
  * Applies the same checks as sign creation but never messages or rewrites. It needs four lines
  * with a dark blue first line, and any invalid line gives an empty result. Colour and trade faces
  * are never adopted, and there is no configured-cost check.
  */
 Optional<SignIdentity> parseEssentialsFace(String[] lines) {
  if (lines == null || lines.length < 4 || lines[0] == null || !lines[0].startsWith(ChatColor.DARK_BLUE.toString()))
   return Optional.empty();
  SignIdentity.Type type = header(lines[0]);
  if (type == null || type == SignIdentity.Type.COLOR) return Optional.empty();
  boolean publicWarp = type == SignIdentity.Type.WARP && "public".equalsIgnoreCase(plain(lines[2]));
  String argument = Objects.toString(plain(lines[1]), "");
  Money price = new Money(0); boolean priced = false;
  if (type == SignIdentity.Type.REPAIR) {
   argument = argument.isEmpty() ? "hand" : argument.toLowerCase(Locale.ROOT);
   if (!Set.of("hand", "all").contains(argument)) return Optional.empty();
  } else if (type == SignIdentity.Type.GAMEMODE) {
   try { argument = SignIdentity.normalizeGameMode(argument); }
   catch (IllegalArgumentException invalid) { return Optional.empty(); }
  } else if (type == SignIdentity.Type.TIME) {
   try { argument = SignIdentity.normalizeTime(argument); }
   catch (IllegalArgumentException invalid) { return Optional.empty(); }
  } else if (type == SignIdentity.Type.WEATHER) {
   try { argument = SignIdentity.normalizeWeather(argument); }
   catch (IllegalArgumentException invalid) { return Optional.empty(); }
  } else if (type == SignIdentity.Type.RANDOMTELEPORT) {
   if (!argument.isEmpty() && !argument.matches("[a-zA-Z0-9_-]{1,32}")) return Optional.empty();
  } else if (type == SignIdentity.Type.FREE) {
   if (resolveFreeItem(argument) == null) return Optional.empty();
  } else if (type == SignIdentity.Type.ENCHANT) {
   String item = argument.isEmpty() ? "*" : argument;
   if (!item.equals("*") && !item.equalsIgnoreCase("any")
       && Material.matchMaterial(item) == null) return Optional.empty();
   String[] ench = Objects.toString(plain(lines[2]), "").split(":", 2);
   if (findEnchantment(ench[0]) == null) return Optional.empty();
   int level = 1;
   if (ench.length == 2 && !ench[1].isEmpty()) try {
    level = Integer.parseInt(ench[1].trim());
   } catch (NumberFormatException e) { return Optional.empty(); }
   // Only negative levels are rejected here; unlike creation, a level above the maximum is kept,
   // and runEnchant checks it when the sign is used.
   if (level < 0) return Optional.empty();
   argument = item + "|" + ench[0].trim() + ":" + level;
  } else if (type == SignIdentity.Type.SPAWNMOB) {
   int spawnAmount;
   try { spawnAmount = Integer.parseInt(argument); }
   catch (NumberFormatException e) { return Optional.empty(); }
   String mob = Objects.toString(plain(lines[2]), "");
   if (spawnAmount < 1 || spawnAmount > 256 || !validMobSpec(mob)) return Optional.empty();
   argument = spawnAmount + "|" + mob;
  } else if (type == SignIdentity.Type.BUY || type == SignIdentity.Type.SELL) {
   int shopAmount;
   try { shopAmount = Integer.parseInt(argument); }
   catch (NumberFormatException e) { return Optional.empty(); }
   String item = Objects.toString(plain(lines[2]), "");
   if (shopAmount < 1 || shopAmount > 2304 || resolveShopItem(item) == null) return Optional.empty();
   argument = shopAmount + "|" + item;
  } else if (type == SignIdentity.Type.TRADE) return Optional.empty();
  // No colour case is needed because colour faces were rejected above.
  int priceLine = switch (type) {
   case WARP -> publicWarp ? 3 : 2;
   case BUY, SELL, ENCHANT, SPAWNMOB -> 3;
   case TIME, WEATHER -> argument.isEmpty() ? -1 : 2;
   default -> 2;
  };
  if (priceLine >= 0) {
   String rawPrice = Objects.toString(plain(lines[priceLine]), "");
   if (!rawPrice.isEmpty()) try {
    price = EconomyDisplay.read(plugin.getConfig()).parsePrice(rawPrice);
    priced = true;
   }
   catch (IllegalArgumentException | ArithmeticException invalid) { return Optional.empty(); }
   if ((type == SignIdentity.Type.BUY || type == SignIdentity.Type.SELL)
       && price.minor() <= 0) return Optional.empty();
  }
  try {
   return Optional.of(new SignIdentity(UUID.randomUUID(), type, argument, publicWarp, price, priced));
  } catch (IllegalArgumentException invalid) {
   return Optional.empty();
  }
 }
 /**
  * Resolves the stored item again and checks for a busy inventory and room for the whole amount
  * before passing the purchase to the paid-sign service.
  */
 private void runBuy(Player player, SignIdentity id, BooleanSupplier valid) {
  int split = id.argument().indexOf('|');
  if (split <= 0 || split >= id.argument().length() - 1) return;
  int amount;
  try { amount = Integer.parseInt(id.argument().substring(0, split)); }
  catch (NumberFormatException e) { return; }
  String query = id.argument().substring(split + 1);
  ItemStack item = resolveShopItem(query);
  if (item == null || item.getType().isAir()) return;
  String display = shopItemLabel(item, query);
  if (UtilitySupport.isInventoryBusy(plugin, player)) {
   plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
   return;
  }
  // Only storage contents are checked, so armour and offhand slots give no room.
  if (!PaidSignService.canFit(player.getInventory().getStorageContents(), item, amount)) {
   plugin.getMessageManager().send(player, Messages.SIGN_BUY_INVENTORY_FULL,
      "{amount}", Integer.toString(amount), "{item}", display);
   return;
  }
  if (paidSigns == null) plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
  else paidSigns.startBuy(player, id, item, amount, display, valid);
 }

 /**
  * Counts matching items in storage. If the sign sells 64 and the player holds 40, the player is
  * told the 40 that are available and nothing is sold.
  */
 private void runSell(Player player, SignIdentity id, BooleanSupplier valid) {
  int split = id.argument().indexOf('|');
  if (split <= 0 || split >= id.argument().length() - 1) return;
  int amount;
  try { amount = Integer.parseInt(id.argument().substring(0, split)); }
  catch (NumberFormatException e) { return; }
  String query = id.argument().substring(split + 1);
  ItemStack item = resolveShopItem(query);
  if (item == null || item.getType().isAir()) return;
  String display = shopItemLabel(item, query);
  if (UtilitySupport.isInventoryBusy(plugin, player)) {
   plugin.getMessageManager().send(player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
   return;
  }
  int available = PaidSignService.countMatching(player.getInventory().getStorageContents(), item);
  if (available < amount) {
   plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH,
      "{amount}", Integer.toString(amount), "{item}", display, "{available}", Integer.toString(available));
   return;
  }
  if (paidSigns == null) plugin.getMessageManager().send(player, Messages.SIGN_PAID_UNAVAILABLE);
  else paidSigns.startSell(player, id, item, amount, display, valid);
 }

 /** Title-cased material name for shop messages, or the fallback when there is none. */
 private static String shopItemLabel(ItemStack item, String fallback) {
  if (item == null || item.getType() == null || item.getType().isAir()) return fallback;
  // Splits the material name on underscores and capitalises each word, so DIAMOND_SWORD becomes
  // "Diamond Sword".
  String serverName = item.getType().name().toLowerCase(Locale.ROOT);
  StringBuilder label = new StringBuilder();
  for (String word : serverName.split("_")) {
   if (word.isEmpty()) continue;
   if (!label.isEmpty()) label.append(' ');
   label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
  }
  return !label.isEmpty() ? label.toString() : fallback;
 }

 /**
  * Free signs resolve names exactly like shop signs.
  */
 private ItemStack resolveFreeItem(String query) { return resolveShopItem(query); }
 /**
  * Tries the items module's give-spec parser and library first, then ItemService, then a plain
  * material name. Exceptions in the first two are swallowed so the next one is tried. A result is
  * always a one-item stack; blank input, air and materials that are not items give null.
  */
 private ItemStack resolveShopItem(String query) {
  if (query == null || query.isBlank()) return null;
  String needle = query.trim();
  ModuleManager modules = plugin.getModuleManager();
  if (modules != null && modules.getModule("items") instanceof ItemsModule itemModule
     && itemModule.isEnabled() && itemModule.library() != null) {
   try {
    GiveSpec giveSpec = new ItemSpecParser(true).parse(needle);
    // Specs that produce more than one item fall through to the next resolver.
    if (giveSpec.items().size() == 1) {
     ItemLibrary.Prepared prepared = itemModule.library().build(giveSpec, false);
     if (!prepared.items().isEmpty()) {
      ItemStack prepared_stack = prepared.items().get(0).stack();
      if (prepared_stack != null && !prepared_stack.getType().isAir()) {
       prepared_stack.setAmount(1);
       return prepared_stack;
      }
     }
    }
   } catch (RuntimeException ignored) { /* Fall back to the item service and plain materials. */ }
  }
  ItemService itemService = plugin.getItemService();
  if (itemService != null) {
   try {
    ResolutionResult result = itemService.create(itemService.parseRef(needle));
    if (result.itemStack().isPresent() && !result.itemStack().get().getType().isAir()) {
     ItemStack stack = result.itemStack().get(); stack.setAmount(1); return stack;
    }
   } catch (RuntimeException ignored) { }
  }
  Material material = Material.matchMaterial(needle);
  return material == null || material.isAir() || !material.isItem()
     ? null : new ItemStack(material, 1);
 }
 /** Looks an enchantment up through the adapter, then by Minecraft key, then by legacy name. */
 private static Enchantment findEnchantment(String query) {
  if (query == null || query.isBlank()) return null;
  try {
   var adapted = EnchantmentAdapter.find(query.trim());
   if (adapted.isPresent()) return adapted.get();
  } catch (RuntimeException | LinkageError ignored) {
  }
  try {
   // Lower-cased as a minecraft: key, so "Sharpness" becomes minecraft:sharpness.
   NamespacedKey key = NamespacedKey.minecraft(query.trim().toLowerCase(Locale.ROOT));
   Enchantment enchantment = Enchantment.getByKey(key);
   if (enchantment != null) return enchantment;
  } catch (RuntimeException | LinkageError ignored) {
  }
  return Enchantment.getByName(query.trim().toUpperCase(Locale.ROOT));
 }

 /**
  * Parses the second and third lines into a trade spec and checks both item sides. For item stock,
  * the initial stock is taken from the player's inventory right away. It is then given to the
  * trade service once the edit lands, or given back if the edit was cancelled or the service
  * closed.
  */
 private void createTrade(SignChangeEvent event, Side side) {
  Player player = event.getPlayer();
  if (tradeSigns == null) {
   markInvalid(event, SignIdentity.Type.TRADE, 2, "<unavailable>");
   plugin.getMessageManager().send(player, Messages.SIGN_TRADE_STORAGE_ERROR);
   return;
  }
  EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
  TradeSignSpec spec;
  try {
   spec = TradeSignSpec.parse(plain(event.getLine(1)), plain(event.getLine(2)),
      display.symbol(), display::parsePrice);
  } catch (IllegalArgumentException invalid) {
   invalid(event, SignIdentity.Type.TRADE, 2, "<pay>", invalid.getMessage());
   return;
  }
  if (spec.pay().kind() == TradeSignSpec.Kind.ITEM
      && resolveShopItem(spec.pay().itemSpec()) == null) {
   invalid(event, SignIdentity.Type.TRADE, 2, "<amount item>", "Enter a valid item name on line 2.");
   return;
  }
  ItemStack stockItem = null;
  if (spec.give().kind() == TradeSignSpec.Kind.ITEM) {
   stockItem = resolveShopItem(spec.give().itemSpec());
   if (stockItem == null) {
    invalid(event, SignIdentity.Type.TRADE, 3, "<amount item:stock>",
       "Enter a valid item name on line 3.");
    return;
   }
   // Initial stock is wider than int, so values above Integer.MAX_VALUE are refused before the
   // cast below.
   if (spec.initialStock() > Integer.MAX_VALUE) {
    invalid(event, SignIdentity.Type.TRADE, 3, "<amount item:stock>", "Initial stock is too large.");
    return;
   }
   int stock = (int) spec.initialStock();
   int available = PaidSignService.countMatching(player.getInventory().getStorageContents(), stockItem);
   // Holding fewer items than the stated stock fails; for example, a stock of 128 with 100 held is
   // refused.
   if (available < stock) {
    markInvalid(event, SignIdentity.Type.TRADE, 3, "<stock>");
    plugin.getMessageManager().send(player, Messages.SIGN_SELL_NOT_ENOUGH,
       "{amount}", Integer.toString(stock), "{item}",
       shopItemLabel(stockItem, spec.give().itemSpec()), "{available}", Integer.toString(available));
    return;
   }
  }

  // The owner's UUID is encoded into the argument together with both sides of the trade.
  String argument = TradeSignSpec.encodeArgument(player.getUniqueId(), spec.pay(), spec.give());
  SignIdentity identity;
  try {
   // The price stays zero and not priced because trade terms live entirely in the argument.
   identity = new SignIdentity(UUID.randomUUID(), SignIdentity.Type.TRADE, argument,
      false, new Money(0L), false);
  } catch (IllegalArgumentException invalid) {
   invalid(event, SignIdentity.Type.TRADE, 2, "<trade>", invalid.getMessage());
   return;
  }
  event.setLine(0, ChatColor.DARK_BLUE + displayHeader(SignIdentity.Type.TRADE));
  event.setLine(1, TradeSignSpec.formatOffer(spec.pay(), money -> display.formatSign(money, shortSignPrices)));
  event.setLine(2, TradeSignSpec.formatStockLine(spec.give(), spec.initialStock(),
     money -> display.formatSign(money, shortSignPrices)));
  String owner = player.getName();
  // The owner name is cut to its first 16 characters for the fourth line.
  event.setLine(3, owner.length() > 16 ? owner.substring(0, 16) : owner);
  // A copy of the rewritten lines, taken now, lets the trade service compare them with what
  // actually landed.
  String[] expected = event.getLines().clone();
  NamespacedKey key = key(side);
  if (spec.give().kind() == TradeSignSpec.Kind.ITEM) {
   // The items are removed before the delay, so they cannot be spent elsewhere before the sign is
   // stored.
   List<ItemStack> deposit = PaidSignService.removeMatching(player, stockItem,
      (int) spec.initialStock());
   afterEdit(event, () -> {
    // When the edit is cancelled or the service has closed, the deposited items go back to the
    // player.
    if (closed || event.isCancelled())
     PaidSignService.restoreItems(player, deposit);
    else tradeSigns.createItemStocked(player, event.getBlock(), side, spec,
      identity, deposit, key, expected);
   });
  } else {
   // Money-stocked trades take nothing from the inventory, so a cancelled edit has nothing to give
   // back.
   afterEdit(event, () -> {
    if (!closed && !event.isCancelled())
     tradeSigns.createMoneyStocked(player, event.getBlock(), side, spec,
       identity, key, expected);
   });
  }
 }

 /**
  * Checks both faces. Trade faces ask the trade service, and false cancels the break. Other faces
  * need break permission for their type. The first face that fails cancels the whole break.
  */
 @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
 public void breaking(BlockBreakEvent event) {
  if (!(event.getBlock().getState() instanceof Sign sign)) return;
  for (Side side : Side.values()) {
   var id = identity(sign, side);
   if (id.isEmpty()) continue;
   if (id.get().type() == SignIdentity.Type.TRADE && tradeSigns != null) {
    if (!tradeSigns.handleBreak(event.getPlayer(), id.get(), this::resolveShopItem)) {
     event.setCancelled(true);
     return;
    }
    continue;
   }
   if (!permission(event.getPlayer(), "break", id.get().type())) { event.setCancelled(true); return; }
  }
 }

 /**
  * Runs at HIGH, so trade-sign blocks are already gone from the list when later listeners see it.
  */
 @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
 public void protectTradeSignsFromEntityExplosion(EntityExplodeEvent event) {
  protectTradeSignBlocks(event.blockList());
 }

 @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
 public void protectTradeSignsFromBlockExplosion(BlockExplodeEvent event) {
  protectTradeSignBlocks(event.blockList());
 }

 /**
  * Removes matching blocks from the event's own list, so the explosion leaves them standing.
  */
 private void protectTradeSignBlocks(List<Block> blocks) {
  if (blocks == null || blocks.isEmpty()) return;
  blocks.removeIf(this::isProtectedTradeSignOrSupport);
 }

 /**
  * Protects the trade sign itself and the block it rests on. A standing trade sign directly above
  * counts as support. A wall sign counts when its facing equals the direction to it: a wall sign
  * to the north facing north is attached to this block.
  */
 private boolean isProtectedTradeSignOrSupport(Block block) {
  if (hasTradeSignFace(block)) return true;
  for (BlockFace face : new BlockFace[] {
     BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST }) {
   Block adjacent = block.getRelative(face);
   if (!hasTradeSignFace(adjacent)) continue;
   BlockData data = adjacent.getBlockData();
   if (face == BlockFace.UP && !(data instanceof WallSign)) return true;  // Standing-sign support.
   if (data instanceof WallSign wall && wall.getFacing() == face) return true; // Wall-sign support.
  }
  return false;
 }

 /**
  * True when either face holds a trade identity.
  */
 private boolean hasTradeSignFace(Block block) {
  if (!(block.getState() instanceof Sign sign)) return false;
  for (Side side : Side.values())
   if (identity(sign, side).filter(id -> id.type() == SignIdentity.Type.TRADE).isPresent()) return true;
  return false;
 }

 /**
  * Forgets the click budget and drops the reservation, so the player can use signs again after
  * rejoining; a task still pending finds a different marker or none and does nothing.
  */
 @EventHandler public void quit(PlayerQuitEvent event) {
  clicks.forget(event.getPlayer().getUniqueId());
  pending.remove(event.getPlayer().getUniqueId());
 }
}
