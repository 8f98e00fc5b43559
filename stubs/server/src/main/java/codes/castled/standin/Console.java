// Stand-in for the Paper server's console: a line is a console command, or an @ action of a player in the world.
package codes.castled.standin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Console {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(100);
    private Console() {}

    static void run(StandInServer s, String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (!line.startsWith("@")) { s.call(() -> s.api.dispatchCommand(s.console.api, line.startsWith("/") ? line.substring(1) : line)); return; }
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        // @join NAME [op] [ip=A.B.C.D] [brand=B] [channels=a,b] [keys=k1,k2]: the client's address, brand, plug-in channels and the translation keys its mods know.
        if (verb.equals("@join") && line.contains("=")) {
            java.util.Map<String, String> client = new java.util.HashMap<>();
            for (String o : w) if (o.contains("=")) client.put(o.substring(0, o.indexOf('=')).toLowerCase(Locale.ROOT), o.substring(o.indexOf('=') + 1));
            join(s, arg(w, 1), w.length > 2 && w[2].equalsIgnoreCase("op"), client);
            return;
        }
        switch (verb) {
            case "@wait" -> s.waitTicks(w.length > 1 ? Long.parseLong(w[1]) : 1);
            case "@stop" -> s.stop();
            case "@join" -> join(s, arg(w, 1), w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "@lp" -> s.call(() -> groups(s, line.split("\\s+", 6)));
            case "@entities" -> s.call(() -> {
                s.entities.values().stream().filter(e -> !e.removed && (w.length < 2 || e.getWorld().getName().equals(w[1]))).sorted(java.util.Comparator.comparingInt(ServerEntity::getEntityId)).forEach(e -> s.print("(entity) " + e.describe()));
            });
            default -> {
                if (w.length < 2) { s.print("(usage) " + verb + " NAME ..."); return; }
                ServerPlayer p = s.player(w[1]);
                if (p == null) { s.print("(no player " + w[1] + " online)"); return; }
                // A completion after a space (@tab NAME /cmd ) asks for the next argument, so @tab keeps the trailing space.
                String rest = (line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "") + (verb.equals("@tab") && raw.endsWith(" ") ? " " : "");
                switch (verb) {
                    case "@chat" -> chat(s, p, rest);
                    case "@as" -> s.call(() -> p.chat(rest.startsWith("/") ? rest : "/" + rest));
                    default -> s.call(() -> act(s, p, verb, w, rest));
                }
            }
        }
    }

    private static String arg(String[] w, int i) { if (w.length <= i) throw new IllegalArgumentException("missing argument " + i); return w[i]; }

    private static void act(StandInServer s, ServerPlayer p, String verb, String[] w, String rest) {
        switch (verb) {
            case "@tab" -> tab(s, p, rest);
            case "@commands" -> {
                // The command tree the client would get: roots the player may use, after PlayerCommandSendEvent.
                java.util.List<String> roots = new java.util.ArrayList<>();
                s.commands.known.forEach((label, c) -> { if (c.testPermissionSilent(p.api)) roots.add(label); });
                org.bukkit.event.player.PlayerCommandSendEvent e = new org.bukkit.event.player.PlayerCommandSendEvent(p.api, roots);
                s.plugins.callEvent(e);
                s.print("(commands " + p.getName() + ") " + String.join(" ", e.getCommands().stream().sorted().toList()));
            }
            case "@quit" -> p.quit("Disconnected");
            case "@perm" -> {
                String v = w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "true";
                p.setPermission(arg(w, 2), v.equals("unset") ? null : Boolean.valueOf(v));
            }
            case "@click" -> click(s, p, Integer.parseInt(arg(w, 2)), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "@break" -> breakBlock(s, p, block(p, w, 2));
            case "@place" -> place(s, p, block(p, w, 2), material(arg(w, 5)));
            case "@use" -> interact(s, p, Action.RIGHT_CLICK_AIR, null);
            case "@useblock" -> interact(s, p, Action.RIGHT_CLICK_BLOCK, block(p, w, 2));
            case "@hit" -> interact(s, p, Action.LEFT_CLICK_BLOCK, block(p, w, 2));
            case "@look" -> { p.location.setYaw((float) num(arg(w, 2))); p.location.setPitch((float) num(arg(w, 3))); }
            case "@move" -> p.move(new Location(w.length > 5 ? s.api.getWorld(w[5]) : p.getWorld(), num(w[2]), num(w[3]), num(w[4]), p.location.getYaw(), p.location.getPitch()));
            case "@give" -> {
                ItemStack item = new ItemStack(material(arg(w, 2)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (p.inventory.getItem(p.inventory.getHeldItemSlot()) == null) p.inventory.setItemInMainHand(item); else p.inventory.addItem(item);
            }
            case "@close" -> p.closeInventory();
            case "@claim" -> s.print(ThirdParty.claim(s, p.api, (int) num(arg(w, 2)), (int) num(arg(w, 3)), (int) num(arg(w, 4)), (int) num(arg(w, 5)), java.util.Arrays.asList(w).subList(Math.min(6, w.length), w.length)));
            case "@useentity" -> {
                ServerPlayer other = s.player(arg(w, 2));
                ServerEntity e = other != null ? null : entity(s, arg(w, 2));
                if (other == null && e == null) return;
                var ev = new org.bukkit.event.player.PlayerInteractEntityEvent(p.api, other != null ? other.api : e.api, EquipmentSlot.HAND);
                s.plugins.callEvent(ev);
                StandInServer.LOG.info(p.getName() + " right-clicked " + (other != null ? other.getName() : e.type + "#" + e.getEntityId()) + (ev.isCancelled() ? " (cancelled)" : ""));
            }
            case "@tame" -> { ServerEntity e = entity(s, arg(w, 2)); if (e != null) { e.setOwner(p.api); StandInServer.LOG.info(p.getName() + " tamed " + e.type + "#" + e.getEntityId()); } }
            case "@sign" -> sign(s, p, block(p, w, 2), rest.split("\\s+", 4).length > 3 ? rest.split("\\s+", 4)[3] : "");
            case "@state" -> state(s, p);
            case "@damage" -> p.hurt(num(arg(w, 2)), w.length > 4 && s.player(w[4]) != null ? s.player(w[4]).api : null, org.bukkit.event.entity.EntityDamageEvent.DamageCause.valueOf(w.length > 3 ? w[3].toUpperCase(Locale.ROOT) : "CUSTOM"));
            default -> s.print("(unknown action " + verb + ")");
        }
    }

    /**
     * The host's permission groups, in LuckPerms' command words: @lp creategroup G; @lp user NAME|group G permission set NODE [true|false];
     * ... permission unset NODE; ... parent add|remove G; ... meta setprefix|setsuffix TEXT; @lp group G setweight N.
     */
    static void groups(StandInServer s, String[] w) {
        PermGroups store = s.groups;
        if (w.length >= 3 && w[1].equals("creategroup")) { store.create(w[2]); s.print("(groups) created " + w[2].toLowerCase(Locale.ROOT)); return; }
        if (w.length < 5) { s.print("(usage) @lp user NAME|group G permission|parent|meta|setweight ..."); return; }
        boolean group = w[1].equals("group");
        PermGroups.Group g = group ? store.create(w[2]) : null;
        java.util.UUID user = group ? null : w[2].length() == 36 && w[2].charAt(8) == '-' ? java.util.UUID.fromString(w[2]) : s.api.getOfflinePlayer(w[2]).getUniqueId();
        String what = w[3], op = w[4], rest = w.length > 5 ? w[5] : "";
        String[] r = rest.split("\\s+");
        switch (what + " " + op) {
            case "permission set" -> { boolean v = r.length < 2 || Boolean.parseBoolean(r[1]); if (group) g.nodes.put(r[0].toLowerCase(Locale.ROOT), v); else store.setOwn(user, r[0], v); }
            case "permission unset" -> { if (group) g.nodes.remove(r[0].toLowerCase(Locale.ROOT)); else store.setOwn(user, r[0], null); }
            case "parent add" -> { if (group) { store.create(r[0]); g.parents.add(r[0].toLowerCase(Locale.ROOT)); } else store.join(user, r[0]); }
            case "parent remove" -> { if (group) g.parents.remove(r[0].toLowerCase(Locale.ROOT)); else store.leave(user, r[0]); }
            case "meta setprefix", "meta setsuffix" -> (group ? g.meta : store.meta(user)).put(op.substring(3), rest.replaceAll("^\"|\"$", ""));
            default -> {
                if (group && what.equals("setweight")) g.meta.put("weight", op);
                else { s.print("(usage) unknown @lp action " + what + " " + op); return; }
            }
        }
        store.changed();
        s.print("(groups) " + (group ? "group " : "user ") + w[2] + " " + what + " " + op + (rest.isEmpty() ? "" : " " + rest));
    }

    /** An entity by the number @entities shows. */
    private static ServerEntity entity(StandInServer s, String id) {
        ServerEntity e = s.entities.values().stream().filter(x -> String.valueOf(x.getEntityId()).equals(id.replaceFirst("^.*#", ""))).findFirst().orElse(null);
        if (e == null) s.print("(no entity " + id + ")");
        return e;
    }
    private static double num(String v) { return Double.parseDouble(v); }
    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }
    private static Block block(ServerPlayer p, String[] w, int i) {
        return p.getWorld().getBlockAt((int) Math.floor(num(arg(w, i))), (int) Math.floor(num(arg(w, i + 1))), (int) Math.floor(num(arg(w, i + 2))));
    }

    /** A tab completion the client asks for: the command's completions, after TabCompleteEvent. */
    private static void tab(StandInServer s, ServerPlayer p, String buffer) {
        java.util.List<String> found = s.commands.tabComplete(p.api, buffer.startsWith("/") ? buffer.substring(1) : buffer);
        org.bukkit.event.server.TabCompleteEvent e = new org.bukkit.event.server.TabCompleteEvent(p.api, buffer.startsWith("/") ? buffer : "/" + buffer,
                found == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(found));
        s.plugins.callEvent(e);
        s.print("(tab " + p.getName() + ") " + (e.isCancelled() ? "(cancelled)" : String.join(" ", e.getCompletions())));
    }

    static void join(StandInServer s, String name, boolean op) { join(s, name, op, java.util.Map.of()); }

    /** Pre-login (async), login and join; the player comes back with their state when known. */
    static void join(StandInServer s, String name, boolean op, java.util.Map<String, String> client) {
        if (s.player(name) != null) { s.print("(" + name + " is already online)"); return; }
        ServerPlayer p = s.known.values().stream().filter(k -> k.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (p == null) p = new ServerPlayer(s, name);
        ServerPlayer player = p;
        player.address = client.getOrDefault("ip", "127.0.0.1");
        player.brand = client.getOrDefault("brand", "vanilla");
        player.channels = client.containsKey("channels") ? Set.of(client.get("channels").split(",")) : Set.of();
        player.keys = client.containsKey("keys") ? Set.of(client.get("keys").split(",")) : Set.of();
        try {
            AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(player.getAddress().getAddress(), player.getUniqueId());
            s.plugins.callEvent(pre);
            if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                StandInServer.LOG.info("Disconnecting " + name + ": " + Text.plain(pre.getKickMessage()));
                return;
            }
        } catch (RuntimeException e) { StandInServer.LOG.log(java.util.logging.Level.SEVERE, "pre-login of " + name, e); }
        s.call(() -> {
            if (op || s.ops.contains(player.getUniqueId())) player.setOp(true);
            PlayerLoginEvent login = new PlayerLoginEvent(player.api);
            org.bukkit.BanList names = s.api.getBanList(org.bukkit.BanList.Type.NAME);
            if (names.isBanned(name)) login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server." + (s.bans.get(org.bukkit.BanList.Type.NAME).reason(name) == null ? "" : "\nReason: " + s.bans.get(org.bukkit.BanList.Type.NAME).reason(name)));
            s.plugins.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                StandInServer.LOG.info("Disconnecting " + name + ": " + Text.plain(login.getKickMessage()));
                return;
            }
            s.known.put(player.getUniqueId(), player);
            s.online.put(player.getUniqueId(), player);
            player.joined();
            Location l = player.location;
            StandInServer.LOG.info(name + "[/" + player.address + ":" + player.getAddress().getPort() + "] logged in with entity id " + ENTITY_IDS.incrementAndGet()
                    + " at ([" + l.getWorld().getName() + "]" + l.getX() + ", " + l.getY() + ", " + l.getZ() + ")");
            PlayerJoinEvent join = new PlayerJoinEvent(player.api, "\u00a7e" + name + " joined the game");
            s.plugins.callEvent(join);
            if (join.getJoinMessage() != null) s.broadcastMessage(join.getJoinMessage());
            for (String channel : player.channels) s.plugins.callEvent(new org.bukkit.event.player.PlayerRegisterChannelEvent(player.api, channel));
        });
    }

    /** A chat line (or a command, when it starts with '/'), as the client sends it. */
    static void chat(StandInServer s, ServerPlayer p, String message) {
        if (message.startsWith("/")) {
            s.call(() -> {
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p.api, message);
                s.plugins.callEvent(e);
                if (e.isCancelled()) return;
                StandInServer.LOG.info(p.getName() + " issued server command: " + e.getMessage());
                s.api.dispatchCommand(e.getPlayer(), e.getMessage().substring(1));
            });
            return;
        }
        boolean async = !s.api.isPrimaryThread();
        Set<Player> recipients = new HashSet<>(s.api.getOnlinePlayers());
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(async, p.api, message, recipients);
        s.plugins.callEvent(e);
        if (e.isCancelled()) return;
        // Paper builds the chat line with String.format(getFormat(), display name, message), so a
        // format set by a listener takes effect there; this stub ignores the format and always
        // sends "<display name> message".
        String line = "<" + p.getDisplayName() + "> " + e.getMessage();
        StandInServer.LOG.info(Text.plain(line));
        for (Player r : e.getRecipients()) r.sendMessage(line);
    }

    static boolean breakBlock(StandInServer s, ServerPlayer p, Block b) {
        if (b.getType().isAir()) return false;
        Material was = b.getType();
        BlockBreakEvent e = new BlockBreakEvent(b, p.api);
        s.plugins.callEvent(e);
        if (e.isCancelled()) { StandInServer.LOG.info(p.getName() + " could not break " + was + " at " + pos(b) + " (cancelled)"); return false; }
        if (e.isDropItems() && p.getGameMode() != org.bukkit.GameMode.CREATIVE) b.breakNaturally(p.inventory.getItemInMainHand()); else b.setType(Material.AIR);
        StandInServer.LOG.info(p.getName() + " broke " + was + " at " + pos(b));
        return true;
    }

    private static void place(StandInServer s, ServerPlayer p, Block b, Material m) {
        Material was = b.getType();
        ItemStack hand = p.inventory.getItemInMainHand();
        ItemStack used = hand.getType() == m ? hand : new ItemStack(m);
        // Holding the block, the player right-clicks the block below first, as in the game; a denied block or item places nothing.
        boolean denied = false;
        if (used == hand) {
            PlayerInteractEvent click = new PlayerInteractEvent(p.api, Action.RIGHT_CLICK_BLOCK, hand, b.getRelative(org.bukkit.block.BlockFace.DOWN), EquipmentSlot.HAND);
            s.plugins.callEvent(click);
            denied = click.useInteractedBlock() == org.bukkit.event.Event.Result.DENY || click.useItemInHand() == org.bukkit.event.Event.Result.DENY;
        }
        b.setType(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, used, p.api, true, EquipmentSlot.HAND);
        if (!denied) s.plugins.callEvent(e);
        if (denied || e.isCancelled() || !e.canBuild()) { b.setType(was); StandInServer.LOG.info(p.getName() + " could not place " + m + " at " + pos(b) + " (cancelled)"); return; }
        if (used == hand && p.getGameMode() != org.bukkit.GameMode.CREATIVE) { hand.setAmount(hand.getAmount() - 1); if (hand.getAmount() <= 0) p.inventory.setItemInMainHand(null); }
        StandInServer.LOG.info(p.getName() + " placed " + m + " at " + pos(b));
    }

    /** A player writes a sign (front side; "back:" before the text for the back): SignChangeEvent, then the lines as the event left them. */
    private static void sign(StandInServer s, ServerPlayer p, Block b, String text) {
        if (!(b.getState() instanceof org.bukkit.block.Sign)) { s.print("(no sign at " + pos(b) + ")"); return; }
        org.bukkit.block.sign.Side side = text.startsWith("back:") ? org.bukkit.block.sign.Side.BACK : org.bukkit.block.sign.Side.FRONT;
        String[] given = text.replaceFirst("^(back|front):", "").split("\\|", -1), lines = { "", "", "", "" };
        for (int i = 0; i < Math.min(4, given.length); i++) lines[i] = given[i].strip();
        org.bukkit.event.block.SignChangeEvent e = new org.bukkit.event.block.SignChangeEvent(b, p.api, lines, side);
        s.plugins.callEvent(e);
        if (e.isCancelled()) { StandInServer.LOG.info(p.getName() + " could not write the sign at " + pos(b) + " (cancelled)"); return; }
        org.bukkit.block.Sign state = (org.bukkit.block.Sign) b.getState();
        for (int i = 0; i < 4; i++) state.getSide(side).setLine(i, e.getLine(i) == null ? "" : e.getLine(i));
        state.update();
        StandInServer.LOG.info(p.getName() + " wrote " + String.join("|", state.getSide(side).getLines()) + " on the sign at " + pos(b));
    }

    private static void interact(StandInServer s, ServerPlayer p, Action action, Block b) {
        ItemStack hand = p.inventory.getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p.api, action, hand.getType().isAir() ? null : hand, b, EquipmentSlot.HAND);
        s.plugins.callEvent(e);
        StandInServer.LOG.info(p.getName() + " " + action + (b == null ? "" : " at " + pos(b)) + " with " + hand.getType() + (e.isCancelled() ? " (cancelled)" : ""));
        // As in the game: a right-clicked container opens unless the event denied the block, a right-clicked sign shows its text.
        if (action == Action.RIGHT_CLICK_BLOCK && !e.isCancelled() && e.useInteractedBlock() != org.bukkit.event.Event.Result.DENY && !p.isSneaking()) {
            org.bukkit.block.BlockState st = b.getState();
            if (st instanceof org.bukkit.inventory.InventoryHolder h && st instanceof org.bukkit.block.Container) p.openInventory(h.getInventory());
            else if (st instanceof org.bukkit.block.Sign sign) s.print("(sign " + pos(b) + ") " + String.join("|", sign.getSide(org.bukkit.block.sign.Side.FRONT).getLines()));
        }
    }

    private static void click(StandInServer s, ServerPlayer p, int raw, ClickType click) {
        ServerInventory.View v = p.view != null ? p.view : (ServerInventory.View) Proxies.target(p.getOpenInventory());
        Inventory clicked = v.getInventory(raw);
        if (clicked == null || raw >= v.countSlots()) { s.print("(no slot " + raw + " in " + v.title + ")"); return; }
        int slot = v.convertSlot(raw);
        ItemStack current = clicked.getItem(slot), cursor = p.cursor;
        boolean has = current != null, holding = cursor != null && !cursor.getType().isAir();
        // Only these five actions are chosen, unlike the game: a right click picks up the whole
        // stack instead of half, and a same-type cursor and slot are swapped rather than merged.
        InventoryAction action = click.isShiftClick() ? (has ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING)
                : has && holding ? InventoryAction.SWAP_WITH_CURSOR : has ? InventoryAction.PICKUP_ALL : holding ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
        InventoryClickEvent e = new InventoryClickEvent(v.api, v.top.api, p.api, clicked, slot, raw, click, action, current, cursor);
        s.plugins.callEvent(e);
        if (e.isCancelled()) return;
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == v.top.api ? p.inventory.api : v.top.api;
                clicked.setItem(slot, null);
                var left = other.addItem(current);
                if (!left.isEmpty()) clicked.setItem(slot, left.values().iterator().next());
            }
            case SWAP_WITH_CURSOR, PICKUP_ALL, PLACE_ALL -> { clicked.setItem(slot, holding ? cursor : null); p.cursor = current; }
            default -> { }
        }
    }

    private static void state(StandInServer s, ServerPlayer p) {
        Location l = p.location;
        s.print("(state " + p.getName() + ") " + l.getWorld().getName() + " " + round(l.getX()) + " " + round(l.getY()) + " " + round(l.getZ())
                + " health=" + p.getHealth() + " food=" + p.getFoodLevel() + " mode=" + p.getGameMode() + " fly=" + p.getAllowFlight() + "/" + p.isFlying()
                + " walk=" + p.getWalkSpeed() + " flyspeed=" + p.getFlySpeed() + " level=" + p.getLevel() + " exp=" + p.getExp() + " op=" + p.isOp()
                + " effects=" + p.getActivePotionEffects().stream().map(x -> x.getType().getKey().getKey() + ":" + x.getAmplifier() + (x.getDuration() < 0 ? "" : " " + x.getDuration() + "t")).toList()
                + " hand=" + p.inventory.getItemInMainHand().getType() + " items=" + Arrays.stream(p.inventory.getContents()).filter(i -> i != null).map(i -> i.getType() + "x" + i.getAmount()).toList()
                + (p.getFireTicks() > 0 ? " fire=" + p.getFireTicks() : "") + (p.getVehicle() != null ? " riding=" + p.getVehicle().getName() : "")
                + (p.getPassengers().isEmpty() ? "" : " carrying=" + p.getPassengers().stream().map(x -> x.getName()).toList())
                + " display=" + Text.plain(p.getDisplayName()) + (p.view != null ? " open=" + p.view.title : ""));
    }
    private static String round(double d) { return String.valueOf(Math.round(d * 100) / 100.0); }
    private static String pos(Block b) { return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ(); }
}
