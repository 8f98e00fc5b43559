/*
 * A chest menu for styling a nickname. The text stays the current nickname's visible text (or the
 * player's name when there is none); the menu picks one of the sixteen legacy colours and the bold,
 * italic and underline decorations, shows the result on a name tag, and on confirm hands the
 * styled nickname to ChatService.applyNicknameFromGui, which checks the editor's permissions and
 * the nickname rules as for /nick. Reset clears the nickname. Each open menu has its own holder, so
 * clicks are matched to their session; every click in the menu is cancelled, and a session ends
 * when its menu closes or the editor quits.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;
import codes.castled.allium.text.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/** The /editnick menu. */
public final class NicknameEditorGui implements Listener {

    /**
     * The menu has four rows of nine slots: the preview sits in the middle of the top row, the
     * sixteen colours fill slots 9 through 24 (9 + 16 = 25), and the bottom row holds the three
     * toggles, reset, cancel and confirm.
     */
    private static final int SIZE = 36;
    private static final int PREVIEW = 4;
    private static final int FIRST_COLOR = 9;
    private static final int BOLD = 27;
    private static final int ITALIC = 28;
    private static final int UNDERLINE = 29;
    private static final int RESET = 31;
    private static final int CANCEL = 33;
    private static final int CONFIRM = 35;

    /** Legacy colour codes with the dye that shows them. */
    private static final String[][] COLORS = {
            {"0", "BLACK"}, {"1", "BLUE"}, {"2", "GREEN"}, {"3", "CYAN"},
            {"4", "RED"}, {"5", "PURPLE"}, {"6", "ORANGE"}, {"7", "LIGHT_GRAY"},
            {"8", "GRAY"}, {"9", "LIGHT_BLUE"}, {"a", "LIME"}, {"b", "LIGHT_BLUE"},
            {"c", "RED"}, {"d", "MAGENTA"}, {"e", "YELLOW"}, {"f", "WHITE"}};
    /**
     * Indexed in step with COLORS, so entry i names the code COLORS[i][0]; the names tell apart
     * codes that share a dye, such as 9 and b.
     */
    private static final String[] COLOR_NAMES = {
            "Black", "Dark blue", "Dark green", "Dark aqua", "Dark red", "Dark purple", "Gold", "Gray",
            "Dark gray", "Blue", "Green", "Aqua", "Red", "Light purple", "Yellow", "White"};

    private final PluginStart plugin;
    private final ChatService chat;
    /**
     * Keyed by the editor's UUID, so opening a second menu replaces the first session; removals
     * pass the session too, so a stale menu closing never drops its newer replacement.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * The session is also the inventory's holder, so click, drag and close events recognise the
     * menu and find its state from the top inventory alone; only the style fields change after
     * creation.
     */
    private static final class Session implements InventoryHolder {
        final Player editor;
        final UUID target;
        final String targetName;
        final String text;
        String color;
        boolean bold;
        boolean italic;
        boolean underline;
        Inventory inventory;

        Session(Player editor, UUID target, String targetName, String text, String color) {
            this.editor = editor;
            this.target = target;
            this.targetName = targetName;
            this.text = text;
            this.color = color;
        }

        /**
         * The colour code comes before the decorations because a legacy colour code resets earlier
         * decorations; colour c with bold on gives "&c&lSteve".
         */
        String nickname() {
            StringBuilder styled = new StringBuilder();
            if (color != null) styled.append('&').append(color);
            if (bold) styled.append("&l");
            if (italic) styled.append("&o");
            if (underline) styled.append("&n");
            return styled.append(text).toString();
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public NicknameEditorGui(PluginStart plugin, ChatService chat) {
        this.plugin = plugin;
        this.chat = chat;
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, PluginStart.bukkitPlugin(plugin));
    }

    public void disable() {
        HandlerList.unregisterAll(this);
        // Handlers are unregistered first, so these closes never reach the close handler and
        // clear() drops the sessions instead; the copy keeps the walk independent of that clear.
        for (Session session : List.copyOf(sessions.values())) {
            if (session.editor.isOnline()) session.editor.closeInventory();
        }
        sessions.clear();
    }

    /** Opens the menu for the editor, styling the target's current nickname (null for none). */
    public void open(Player editor, UUID target, String targetName, @Nullable String current) {
        // The visible text of the nickname is kept and its codes are dropped; a nickname made only
        // of codes gives empty text, which falls back to the target's name.
        String text = current == null ? targetName : TextFormatter.parse(current).toPlainText().strip();
        if (text.isEmpty()) text = targetName;
        Session session = new Session(editor, target, targetName, text, currentColor(current));
        // Any &l, &o or &n anywhere in the nickname, in either case, turns its toggle on, even one
        // that styled only part of the old text.
        if (current != null) {
            String lower = current.toLowerCase(Locale.ROOT);
            session.bold = lower.contains("&l");
            session.italic = lower.contains("&o");
            session.underline = lower.contains("&n");
        }
        // The inventory is stored on the session after creation so getInventory returns the menu
        // this session owns.
        session.inventory = plugin.getServer().createInventory(session, SIZE,
                TextFormatter.toLegacy("&8Nickname: &f" + targetName));
        paint(session);
        // Registered before the menu opens so the first click finds it; if another menu was open,
        // its close event carries the old session and leaves this one in place.
        sessions.put(editor.getUniqueId(), session);
        editor.openInventory(session.inventory);
    }

    /**
     * Returns the first &-code followed by a hex digit, lower-cased; "&l&cBob" gives "c" because l
     * is not a colour, and text with no colour gives null.
     */
    private static String currentColor(@Nullable String current) {
        if (current == null) return null;
        String lower = current.toLowerCase(Locale.ROOT);
        for (int i = 0; i + 1 < lower.length(); i++) {
            if (lower.charAt(i) == '&' && "0123456789abcdef".indexOf(lower.charAt(i + 1)) >= 0) {
                return String.valueOf(lower.charAt(i + 1));
            }
        }
        return null;
    }

    private void paint(Session session) {
        Inventory inventory = session.inventory;
        inventory.clear();
        inventory.setItem(PREVIEW, item(Material.NAME_TAG, session.nickname(),
                List.of("&7Preview for &f" + session.targetName)));
        for (int i = 0; i < COLORS.length; i++) {
            // The dye is found by name, and paper stands in when no material matches.
            Material dye = Material.matchMaterial(COLORS[i][1] + "_DYE");
            boolean chosen = COLORS[i][0].equals(session.color);
            inventory.setItem(FIRST_COLOR + i, item(dye == null ? Material.PAPER : dye,
                    "&" + COLORS[i][0] + COLOR_NAMES[i], List.of(chosen ? "&aSelected" : "&7Click to use")));
        }
        inventory.setItem(BOLD, toggle("&lBold", session.bold));
        inventory.setItem(ITALIC, toggle("&oItalic", session.italic));
        inventory.setItem(UNDERLINE, toggle("&nUnderline", session.underline));
        inventory.setItem(RESET, item(Material.BARRIER, "&cReset nickname", List.of("&7Removes the nickname")));
        inventory.setItem(CANCEL, item(Material.PAPER, "&7Cancel", List.of()));
        inventory.setItem(CONFIRM, item(Material.EMERALD, "&aSave nickname", List.of("&f" + session.nickname())));
    }

    private static ItemStack toggle(String name, boolean on) {
        return item(Material.FEATHER, "&f" + name, List.of(on ? "&aOn" : "&cOff"));
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextFormatter.toLegacy(name));
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(TextFormatter.toLegacy(line));
            // A null lore leaves the cancel button without empty lore lines.
            meta.setLore(lines.isEmpty() ? null : lines);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler(ignoreCancelled = true)
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Session session)) return;
        // Cancelled before the session checks, so no item can be taken from any menu of this kind,
        // even a stale one or through a click in the player's own inventory.
        event.setCancelled(true);
        // A menu whose session was replaced or already ended stays inert.
        if (sessions.get(session.editor.getUniqueId()) != session) return;
        if (event.getClickedInventory() != session.inventory) return;
        int slot = event.getSlot();
        if (slot >= FIRST_COLOR && slot < FIRST_COLOR + COLORS.length) {
            String picked = COLORS[slot - FIRST_COLOR][0];
            // Clicking the selected colour again clears it, so the nickname then has no colour
            // code.
            session.color = picked.equals(session.color) ? null : picked;
        } else if (slot == BOLD) {
            session.bold = !session.bold;
        } else if (slot == ITALIC) {
            session.italic = !session.italic;
        } else if (slot == UNDERLINE) {
            session.underline = !session.underline;
        } else if (slot == RESET) {
            finish(session, null);
            return;
        } else if (slot == CANCEL) {
            sessions.remove(session.editor.getUniqueId(), session);
            session.editor.closeInventory();
            return;
        } else if (slot == CONFIRM) {
            finish(session, session.nickname());
            return;
        } else {
            // Other slots do nothing and skip the repaint.
            return;
        }
        // Repainting rebuilds every slot, so the preview, the selection marks and the confirm lore
        // all follow the new style.
        paint(session);
    }

    private void finish(Session session, @Nullable String nickname) {
        // The session is removed before the menu closes, and the change is applied only after
        // that, so a second click on the same menu is already ignored.
        sessions.remove(session.editor.getUniqueId(), session);
        session.editor.closeInventory();
        chat.applyNicknameFromGui(session.editor, session.target, nickname);
    }

    @EventHandler(ignoreCancelled = true)
    public void drag(InventoryDragEvent event) {
        // Drags are cancelled for any such menu, whether or not its session is still live.
        if (event.getView().getTopInventory().getHolder() instanceof Session) event.setCancelled(true);
    }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Session session) {
            sessions.remove(session.editor.getUniqueId(), session);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Only the editor's UUID is used, because a quitting player's open menu may already belong
        // to a replaced session.
        sessions.remove(event.getPlayer().getUniqueId());
    }
}
