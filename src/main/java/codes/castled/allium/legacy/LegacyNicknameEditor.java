/*
 * Runs a 54-slot inventory menu where a player builds a nickname for themselves or for another
 * visible online player by toggling one colour code, any set of formatting styles, or (when hex
 * colour is supported) a preset gradient, then saving or resetting it. command checks permissions
 * and resolves the target; open creates a Holder that carries the per-menu selection state and its
 * inventory; render repaints every slot from that state. onClick changes the Holder and calls
 * render again, while save and reset hand the result to the nickname module. compose builds the
 * ampersand-coded string, and colourAt blends gradient stops for each character.
 */
package codes.castled.allium.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** GUI editor for colours, styles, and optional hex gradients using legacy material fallbacks. */
final class LegacyNicknameEditor implements Listener {
    /**
     * Declaration order matters: STYLE_SLOTS[i] shows Style.values()[i] in both render and
     * onClick, and compose appends style codes in this order, so the five constants must line up
     * with the five style slots.
     */
    enum Style {
        BOLD('l', "Bold", "ANVIL", null, (short) 0),
        ITALIC('o', "Italic", "FEATHER", null, (short) 0),
        UNDERLINE('n', "Underline", "STICK", null, (short) 0),
        STRIKETHROUGH('m', "Strikethrough", "IRON_BARS", "IRON_FENCE", (short) 0),
        MAGIC('k', "Magic", "AMETHYST_SHARD", "ENDER_PEARL", (short) 0);

        final char code;
        final String label;
        final String modern;
        final String legacy;
        /**
         * Used as the item damage value only when icon falls back to the legacy material; every
         * style uses 0.
         */
        final short data;

        Style(char code, String label, String modern, String legacy, short data) {
            this.code = code;
            this.label = label;
            this.modern = modern;
            this.legacy = legacy;
            this.data = data;
        }
    }

    /**
     * One selectable legacy colour: code is the character that follows '&', and the modern
     * material is tried before the legacy one with data.
     */
    static final class Colour {
        final char code;
        final String name;
        final String modern;
        final String legacy;
        final short data;

        /**
         * data is accepted as an int so the table below needs no casts, then narrowed to short for
         * the legacy item constructor.
         */
        Colour(char code, String name, String modern, String legacy, int data) {
            this.code = code;
            this.name = name;
            this.modern = modern;
            this.legacy = legacy;
            this.data = (short) data;
        }
    }

    static final class Gradient {
        final String name;
        final String modern;
        final String legacy;
        final short data;
        final List<String> stops;

        /**
         * Each stop must be '#' plus six hex digits, because colourAt drops the first character
         * and parses the rest base 16, and there must be at least two stops, since colourAt always
         * reads both index and index + 1.
         */
        Gradient(String name, String modern, String legacy, int data, String... stops) {
            this.name = name;
            this.modern = modern;
            this.legacy = legacy;
            this.data = (short) data;
            this.stops = Arrays.asList(stops);
        }
    }

    /**
     * Entry i is drawn in COLOUR_SLOTS[i], so this list must never be longer than that array; the
     * sixteen entries fill all sixteen slots.
     */
    static final List<Colour> COLOURS = Collections.unmodifiableList(Arrays.asList(new Colour[] {
            new Colour('a', "Green", "LIME_WOOL", "WOOL", 5),
            new Colour('b', "Aqua", "LIGHT_BLUE_WOOL", "WOOL", 3),
            new Colour('c', "Red", "RED_WOOL", "WOOL", 14),
            new Colour('d', "Light Purple", "MAGENTA_WOOL", "WOOL", 2),
            new Colour('e', "Yellow", "YELLOW_WOOL", "WOOL", 4),
            new Colour('f', "White", "WHITE_WOOL", "WOOL", 0),
            new Colour('1', "Dark Blue", "BLUE_WOOL", "WOOL", 11),
            new Colour('2', "Dark Green", "GREEN_WOOL", "WOOL", 13),
            new Colour('3', "Dark Aqua", "CYAN_WOOL", "WOOL", 9),
            new Colour('4', "Dark Red", "RED_TERRACOTTA", "STAINED_CLAY", 14),
            new Colour('5', "Dark Purple", "PURPLE_WOOL", "WOOL", 10),
            new Colour('6', "Gold", "ORANGE_WOOL", "WOOL", 1),
            new Colour('7', "Gray", "LIGHT_GRAY_WOOL", "WOOL", 8),
            new Colour('8', "Dark Gray", "GRAY_WOOL", "WOOL", 7),
            new Colour('9', "Blue", "CORNFLOWER", "INK_SACK", 4),
            new Colour('0', "Black", "BLACK_WOOL", "WOOL", 15)
    }));

    /**
     * Entry i is drawn in GRADIENT_SLOTS[i]; a null legacy name makes icon retry the modern name
     * and then fall back to paper.
     */
    static final List<Gradient> GRADIENTS = Collections.unmodifiableList(Arrays.asList(new Gradient[] {
            new Gradient("Rainbow", "PRISMARINE_CRYSTALS", null, 0, "#FF5555", "#FFAA00", "#FFFF55", "#55FF55", "#5555FF", "#AA00AA"),
            new Gradient("Fire", "BLAZE_POWDER", null, 0, "#FF3300", "#FF8800", "#FFEE33"),
            new Gradient("Ocean", "HEART_OF_THE_SEA", "PRISMARINE_SHARD", 0, "#1E40AF", "#06B6D4", "#E0F2FE"),
            new Gradient("Forest", "OAK_SAPLING", "SAPLING", 0, "#15803D", "#4ADE80", "#FDE047"),
            new Gradient("Sunset", "SUNFLOWER", "DOUBLE_PLANT", 0, "#F43F5E", "#FB923C", "#FACC15"),
            new Gradient("Amethyst", "AMETHYST_CLUSTER", "PURPUR_BLOCK", 0, "#7E22CE", "#C084FC", "#F472B6")
    }));

    /**
     * Slots index a 9-wide, 6-row grid: colours run through rows two to four, styles finish row
     * four, gradients sit in row five, the preview is top centre and the three buttons sit in the
     * bottom row. The groups must not overlap, because onClick tests the buttons first and then
     * each group in turn.
     */
    private static final int[] COLOUR_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29};
    private static final int[] STYLE_SLOTS = {30, 31, 32, 33, 34};
    private static final int[] GRADIENT_SLOTS = {37, 38, 39, 40, 41, 42};
    private static final int PREVIEW = 4;
    private static final int RESET = 45;
    private static final int SAVE = 49;
    private static final int CLOSE = 53;

    private final LegacyPlayerInfoModule nicknames;
    private final LegacyMessageManager messages;

    LegacyNicknameEditor(LegacyPlayerInfoModule nicknames, LegacyMessageManager messages) {
        this.nicknames = nicknames;
        this.messages = messages;
    }

    /**
     * Returns false only when more than one argument is given; every other path sends its own
     * message and returns true. Either of the two "others" permissions is enough to edit someone
     * else, and a target the viewer cannot see gets the same not-found reply as an offline one.
     */
    boolean command(CommandSender sender, String[] args, Function<String, Player> findOnline) {
        if (!sender.hasPermission("allium.editnick")) {
            messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
            return true;
        }
        if (!(sender instanceof Player)) {
            messages.send(sender, "error.player-only", "{prefix} &cThis command can only be used by players.");
            return true;
        }
        if (args.length > 1) {
            return false;
        }
        Player viewer = (Player) sender;
        Player target = viewer;
        if (args.length == 1) {
            if (!viewer.hasPermission("allium.nick.others") && !viewer.hasPermission("allium.nick.other")) {
                messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
                return true;
            }
            target = findOnline.apply(args[0]);
            if (target == null || !viewer.canSee(target)) {
                messages.send(sender, "error.player-not-found", "{prefix} &cPlayer &f{player} &cwas not found.", "{player}", args[0]);
                return true;
            }
        }
        open(viewer, target);
        return true;
    }

    void open(Player viewer, Player target) {
        String current = nicknames.nicknameOf(target.getUniqueId());
        // The stored nickname is coloured and then stripped, so the editor starts from bare text
        // with no colour, style or gradient selected; a missing or blank nickname falls back to
        // the account name.
        String plain = current == null ? "" : ChatColor.stripColor(LegacyCompat.color(current)).trim();
        Holder holder = new Holder(viewer.getUniqueId(), target.getUniqueId(), target.getName(),
                plain.isEmpty() ? target.getName() : plain, LegacyCompat.supportsHexColor());
        // The Holder is the inventory's holder, which is how onClick and onDrag recognise this
        // menu. The field is assigned after construction because createInventory needs the holder
        // first.
        String title = ChatColor.DARK_GRAY + "Edit Nickname: " + target.getName();
        // Titles are cut to 32 characters, the limit on older servers.
        holder.inventory = Bukkit.createInventory(holder, 54, title.length() > 32 ? title.substring(0, 32) : title);
        render(viewer, holder);
        viewer.openInventory(holder.inventory);
    }

    /**
     * Blank text gives "". With colour 'c' and BOLD and ITALIC selected, "Bob" becomes
     * "&c&l&oBob"; with no colour it becomes "&l&oBob". When a gradient is set, colour is ignored.
     */
    static String compose(String plain, Character colour, Gradient gradient, Set<Style> styles) {
        String base = plain == null ? "" : plain.trim();
        if (base.isEmpty()) {
            return "";
        }
        StringBuilder styleCodes = new StringBuilder();
        for (Style style : Style.values()) {
            if (styles.contains(style)) {
                styleCodes.append('&').append(style.code);
            }
        }
        if (gradient != null) {
            StringBuilder out = new StringBuilder();
            // Iterating code points keeps surrogate pairs together. Each character gets its own
            // "&#RRGGBB" followed by the style codes again, because in Minecraft's legacy
            // formatting a colour code clears the styles before it. Position i / (n - 1) puts the
            // first character at 0 and the last at 1; a single character uses 0, which avoids
            // dividing by zero.
            int[] points = base.codePoints().toArray();
            for (int i = 0; i < points.length; i++) {
                out.append("&#").append(colourAt(gradient.stops, points.length == 1 ? 0 : (double) i / (points.length - 1))).append(styleCodes).appendCodePoint(points[i]);
            }
            return out.toString();
        }
        return colour != null ? "&" + colour + styleCodes + base : styleCodes + base;
    }

    /**
     * Scales position across the gaps between stops and blends the two neighbours. For the Fire
     * stops at position 0.25: scaled is 0.5, index 0, t 0.5; red stays 255, green goes from 51 to
     * 136 to give 93.5, rounded to 94, and blue stays 0, so the result is "FF5E00". At position
     * 1.0 the min clamp keeps index at size - 2 with t = 1, so the last stop is returned instead
     * of reading past the end.
     */
    static String colourAt(List<String> stops, double position) {
        double scaled = position * (stops.size() - 1);
        int index = Math.min(stops.size() - 2, (int) Math.floor(scaled));
        double t = scaled - index;
        int from = Integer.parseInt(stops.get(index).substring(1), 16);
        int to = Integer.parseInt(stops.get(index + 1).substring(1), 16);
        int r = mix(from >> 16 & 255, to >> 16 & 255, t);
        int g = mix(from >> 8 & 255, to >> 8 & 255, t);
        int b = mix(from & 255, to & 255, t);
        return String.format("%02X%02X%02X", r, g, b);
    }

    /**
     * Linear blend rounded to the nearest integer; with t between 0 and 1 the result stays within
     * 0 to 255, which fits the two-digit hex format.
     */
    private static int mix(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }

    /**
     * Every click in a view whose top inventory is a Holder is cancelled, including clicks in the
     * player's own inventory below, so no item can be moved. Only the viewer recorded in the
     * Holder can act, and raw slots outside the top inventory are ignored after cancelling.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Holder)) {
            return;
        }
        event.setCancelled(true);
        Holder holder = (Holder) event.getView().getTopInventory().getHolder();
        if (!(event.getWhoClicked() instanceof Player) || !event.getWhoClicked().getUniqueId().equals(holder.viewer) || event.getRawSlot() >= event.getView().getTopInventory().getSize() || event.getRawSlot() < 0) {
            return;
        }
        Player viewer = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        if (slot == CLOSE) {
            viewer.closeInventory();
        } else if (slot == RESET) {
            viewer.closeInventory();
            nicknames.setNicknameFromEditor(viewer, holder.target, holder.targetName, null);
        } else if (slot == SAVE) {
            viewer.closeInventory();
            nicknames.setNicknameFromEditor(viewer, holder.target, holder.targetName, holder.composed());
        } else if (index(COLOUR_SLOTS, slot) >= 0 && index(COLOUR_SLOTS, slot) < COLOURS.size()) {
            // A denied click returns before any state change or repaint; styles are guarded by the
            // same colour permission.
            if (!allowed(viewer, "allium.nick.color", "nickname colors")) return;
            Colour chosen = COLOURS.get(index(COLOUR_SLOTS, slot));
            holder.gradient = null;
            // Clicking the selected colour clears it. Choosing a colour also clears the gradient,
            // since compose would otherwise ignore the colour.
            holder.colour = holder.colour != null && holder.colour == chosen.code ? null : chosen.code;
            render(viewer, holder);
        } else if (index(STYLE_SLOTS, slot) >= 0) {
            if (!allowed(viewer, "allium.nick.color", "nickname styles")) return;
            Style style = Style.values()[index(STYLE_SLOTS, slot)];
            // remove returns false when the style was absent, so one click toggles the style
            // either way.
            if (!holder.styles.remove(style)) holder.styles.add(style);
            render(viewer, holder);
        } else if (holder.hex && index(GRADIENT_SLOTS, slot) >= 0) {
            if (!allowed(viewer, "allium.nick.gradient", "nickname gradients")) return;
            Gradient chosen = GRADIENTS.get(index(GRADIENT_SLOTS, slot));
            // Gradient and colour are kept mutually exclusive; clicking the active preset clears
            // it.
            holder.colour = null;
            holder.gradient = holder.gradient == chosen ? null : chosen;
            render(viewer, holder);
        }
    }

    /**
     * Drags are cancelled for the same reason as clicks, so items cannot be spread into the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    private boolean allowed(Player viewer, String permission, String what) {
        if (viewer.hasPermission(permission)) {
            return true;
        }
        // The {cmd} placeholder is filled with a short description such as "nickname colors"
        // rather than a command name.
        messages.send(viewer, "no-permission", "{prefix} &cYou don't have permission to use &f/{cmd}&c.", "{cmd}", what);
        return false;
    }

    /**
     * Linear search that returns the position in slots, or -1 when the slot is not in that group.
     */
    private static int index(int[] slots, int slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Repaints the whole grid, filling every slot with panes first so that unused slots, including
     * gradient slots without hex support, never show stale icons. The composed string is rebuilt
     * from the Holder each time, so the preview and save button always match the current
     * selection.
     */
    private void render(Player viewer, Holder holder) {
        Inventory inv = holder.inventory;
        ItemStack filler = icon("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE", (short) 7, " ", Collections.emptyList());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        String composed = holder.composed();
        String rendered = LegacyCompat.color(composed);
        inv.setItem(PREVIEW, icon("NAME_TAG", null, (short) 0, ChatColor.YELLOW + "Preview: " + ChatColor.RESET + rendered,
                Arrays.asList(ChatColor.GRAY + "Target: " + ChatColor.WHITE + holder.targetName,
                        ChatColor.GRAY + "Click colors, styles" + (holder.hex ? ", or gradients" : "") + " below.")));

        boolean colours = viewer.hasPermission("allium.nick.color");
        for (int i = 0; i < COLOURS.size(); i++) {
            Colour option = COLOURS.get(i);
            boolean selected = holder.colour != null && holder.colour == option.code;
            // The label is drawn in the colour it selects, with a marker when it is the current
            // choice.
            String label = ChatColor.translateAlternateColorCodes('&', "&" + option.code + option.name) + (selected ? ChatColor.GREEN + " (Selected)" : "");
            // Icons still appear without the permission; only the lore changes to name the missing
            // node.
            List<String> lore = colours ? Arrays.asList(ChatColor.GRAY + "Code: &" + option.code, ChatColor.YELLOW + "Click to " + (selected ? "clear" : "select")) : Collections.singletonList(ChatColor.RED + "Requires allium.nick.color");
            inv.setItem(COLOUR_SLOTS[i], icon(option.modern, option.legacy, option.data, label, lore));
        }
        Style[] styles = Style.values();
        for (int i = 0; i < styles.length; i++) {
            boolean on = holder.styles.contains(styles[i]);
            String label = (on ? ChatColor.GREEN : ChatColor.WHITE) + styles[i].label + (on ? ChatColor.GRAY + " [ON]" : ChatColor.DARK_GRAY + " [OFF]");
            List<String> lore = colours ? Arrays.asList(ChatColor.GRAY + "Code: &" + styles[i].code, ChatColor.YELLOW + "Click to toggle") : Collections.singletonList(ChatColor.RED + "Requires allium.nick.color");
            inv.setItem(STYLE_SLOTS[i], icon(styles[i].modern, styles[i].legacy, styles[i].data, label, lore));
        }
        if (holder.hex) {
            boolean gradients = viewer.hasPermission("allium.nick.gradient");
            for (int i = 0; i < GRADIENTS.size(); i++) {
                Gradient preset = GRADIENTS.get(i);
                boolean selected = holder.gradient == preset;
                // The preset's own name is run through compose with that gradient, so the label
                // previews how the gradient looks.
                String label = LegacyCompat.color(compose(preset.name, null, preset, Collections.emptySet())) + (selected ? ChatColor.GREEN + " (Selected)" : "");
                List<String> lore = gradients ? Arrays.asList(ChatColor.GRAY + "Preset gradient", ChatColor.YELLOW + "Click to " + (selected ? "clear" : "select")) : Collections.singletonList(ChatColor.RED + "Requires allium.nick.gradient");
                inv.setItem(GRADIENT_SLOTS[i], icon(preset.modern, preset.legacy, preset.data, label, lore));
            }
        }
        inv.setItem(RESET, icon("BARRIER", null, (short) 0, ChatColor.RED + "Reset Nickname", Collections.singletonList(ChatColor.GRAY + "Clears the custom nickname.")));
        inv.setItem(SAVE, icon("EMERALD_BLOCK", null, (short) 0, ChatColor.GREEN + "Save Nickname", Collections.singletonList(ChatColor.GRAY + "Applies: " + ChatColor.RESET + rendered)));
        inv.setItem(CLOSE, icon("DARK_OAK_DOOR", "DARK_OAK_DOOR_ITEM", (short) 0, ChatColor.GRAY + "Close", Collections.singletonList(ChatColor.DARK_GRAY + "Exit without saving")));
    }

    /**
     * Tries the modern material name, then the legacy name (or the modern name again when legacy
     * is null) with data as its damage value, and finally paper. data only matters on that legacy
     * path, and empty lore leaves the lore unset.
     */
    static ItemStack icon(String modern, String legacy, short data, String name, List<String> lore) {
        Material material = Material.matchMaterial(modern);
        ItemStack stack;
        if (material != null) {
            stack = new ItemStack(material);
        } else {
            Material old = Material.matchMaterial(legacy == null ? modern : legacy);
            stack = old == null ? new ItemStack(Material.PAPER) : new ItemStack(old, 1, data);
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (!lore.isEmpty()) meta.setLore(new ArrayList<>(lore));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * State for one open menu: who is viewing, whose nickname is being edited, the starting text,
     * whether hex gradients are offered, and the current colour, gradient and styles that onClick
     * changes.
     */
    private static final class Holder implements InventoryHolder {
        final UUID viewer, target;
        final String targetName, plain;
        final boolean hex;
        final Set<Style> styles = EnumSet.noneOf(Style.class);
        Character colour;
        Gradient gradient;
        Inventory inventory;

        Holder(UUID viewer, UUID target, String targetName, String plain, boolean hex) {
            this.viewer = viewer;
            this.target = target;
            this.targetName = targetName;
            this.plain = plain;
            this.hex = hex;
        }

        String composed() {
            return LegacyNicknameEditor.compose(plain, colour, gradient, styles);
        }

        @Override public Inventory getInventory() { return inventory; }
    }
}
