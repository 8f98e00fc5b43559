/*
 * Lets a player rename the item in their main hand and edit its lore line by line, through typed
 * arguments or through an optional settings editor service. execute checks the sender and
 * inventory, then routes by the spec's canonical name: "rename" goes to rename/setName and
 * anything else goes to lore. All text passes through format, which allows colour only with a
 * permission, and through visibleLength before it is stored in legacy form. Every change goes
 * through save, which writes the meta and puts the stack back in the main hand. Copied lore is
 * kept per player in the shared LoreClipboard.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.api.SettingsPresentation;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.messaging.UntrustedText;
import codes.castled.allium.text.FormattedText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Held-item display name and lore. Lore is capped in visible length before
 * storage and at 32 lines.
 */
public final class ItemTextCommand implements SpecCommandHandler {
    /**
     * Measured in visible code points of the parsed text, so colour codes do not count towards it.
     */
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_LORE_LENGTH = 100;
    /**
     * Limits add, insert and editor saves; set replaces a line and never grows the list.
     */
    public static final int MAX_LORE_LINES = 32;

    private final PluginStart plugin;
    private final CommandSpec spec;
    /**
     * Per-player copy buffer; the two-argument constructor gives each command instance its own.
     */
    private final LoreClipboard clipboard;

    public ItemTextCommand(PluginStart plugin, CommandSpec spec) {
        this(plugin, spec, new LoreClipboard());
    }

    public ItemTextCommand(PluginStart plugin, CommandSpec spec, LoreClipboard clipboard) {
        this.plugin = plugin;
        this.spec = spec;
        this.clipboard = clipboard;
    }

    @Override public CommandSpec spec() { return spec; }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY); return;
        }
        String[] args = context.args();
        // Checked before the held item is read, so a busy inventory is never modified.
        if (!UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return;
        ItemStack held = player.getInventory().getItemInMainHand();
        // Air is treated like an item without meta, so both get the "hold an item" message.
        ItemMeta meta = UtilitySupport.isAir(held) ? null : held.getItemMeta();
        if (meta == null) { UtilitySupport.send(plugin, player, Messages.UTILITY_HOLD_ITEM); return; }
        if (args.length == 0) {
            SettingsPresentation presentation = plugin.getServer().getServicesManager()
                    .load(SettingsPresentation.class);
            if (presentation != null) {
                // One class serves both commands; the canonical name, not the typed label, picks
                // the mode.
                boolean rename = spec.canonicalName().equals("rename");
                // The editor starts from the current name as a single line, or from a copy of the
                // lore; it starts empty when neither is set.
                List<String> initial = rename
                        ? meta.hasDisplayName() ? List.of(meta.getDisplayName()) : List.of()
                        : meta.hasLore() && meta.getLore() != null ? List.copyOf(meta.getLore()) : List.of();
                // The clone freezes the item as it was when the editor opened, so saveEditor can
                // spot a swap or change before writing.
                ItemStack snapshot = held.clone();
                // A true result means the editor took over; if there is no service or it declines,
                // the player gets the usage text.
                if (presentation.edit(player, spec.canonicalName(), snapshot, initial,
                        edited -> saveEditor(context, player, snapshot, initial, edited, rename))) return;
            }
            context.sendInvalidArgs(spec.selfUsage()); return;
        }
        if (spec.canonicalName().equals("rename")) rename(context, player, held, meta, args);
        else lore(context, player, held, meta, args);
    }

    private void saveEditor(BukkitCommandContext context, Player player, ItemStack editedFrom,
                            List<String> original, List<String> edited, boolean rename) {
        // The result arrives later through a callback, so permission, the family policy and
        // inventory state are checked again, and any failure drops the edit without a message.
        if (!player.hasPermission(spec.basePermission()) ||
                plugin.getCommandManager().getFamilyPolicy().isDisabled(spec.canonicalName()) ||
                !UtilitySupport.guardInventoryNotBusy(plugin, player, player)) return;
        ItemStack held = player.getInventory().getItemInMainHand();
        // Comparing with the snapshot stops an edit meant for one item from landing on another, or
        // on the same item after it changed.
        if (!editedFrom.equals(held)) {
            player.sendMessage("§cYour held item changed. Reopen the editor."); return;
        }
        ItemMeta meta = held.getItemMeta();
        if (rename) {
            String incoming = edited.isEmpty() ? "" : edited.get(0);
            // Returning the name unchanged, in its & form, saves nothing and sends no message.
            if (!original.isEmpty() && incoming.equals(editable(original.get(0), true))) return;
            // A blank name goes through the same path as "/rename clear".
            if (incoming.isBlank()) rename(context, player, held, meta, new String[] {"clear"});
            else setName(context, player, held, meta, incoming);
            return;
        }
        // Results with more than MAX_LORE_LINES lines are dropped without saving or a message.
        if (edited.size() > MAX_LORE_LINES) return;
        List<String> lore = new ArrayList<>();
        for (int index = 0; index < edited.size(); index++) {
            String line = edited.get(index);
            // Unchanged lines keep their original formatting as stored.
            if (index < original.size() && line.equals(editable(original.get(index), true))) {
                lore.add(original.get(index));
                continue;
            }
            // Blank edited lines are left out, so clearing a line in the editor deletes it.
            if (line.isBlank()) continue;
            FormattedText parsed = format(player, line, "allium.lore.color");
            // One bad line aborts the whole save; setLore runs only after the loop, so the item
            // keeps its old lore.
            if (parsed == null || visibleLength(parsed) > MAX_LORE_LENGTH) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_TOO_LONG, "{max}",
                        Integer.toString(MAX_LORE_LENGTH)); return;
            }
            lore.add(parsed.toLegacy());
        }
        // An empty result becomes null, which removes the lore entirely.
        meta.setLore(lore.isEmpty() ? null : lore); save(player, held, meta);
        player.sendMessage("§aItem lore saved.");
    }

    @Override
    public Optional<List<String>> customCompletions(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0) return Optional.empty();
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        List<String> results = new ArrayList<>();
        if (spec.canonicalName().equals("rename")) {
            // "clear" is offered only as the first word, matched without regard to case.
            if (args.length == 1 && "clear".startsWith(args[0].toLowerCase(Locale.ROOT))) results.add("clear");
            if (meta != null && meta.hasDisplayName()) suggest(results, editable(meta.getDisplayName(),
                    player.hasPermission("allium.rename.color")), args, 0);
            return Optional.of(results);
        }
        // With only the action word typed, no custom suggestions are given.
        if (args.length == 1) return Optional.empty();
        List<String> lore = meta == null ? null : meta.getLore();
        if (lore == null) lore = List.of();
        String action = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && List.of("set", "remove", "insert").contains(action)) {
            // Insert may target one past the end; for example, with 2 lore lines, set and remove
            // offer 1 and 2, while insert offers 1, 2 and 3.
            int max = lore.size() + (action.equals("insert") ? 1 : 0);
            for (int line = 1; line <= max; line++) {
                String text = Integer.toString(line);
                if (text.startsWith(args[1])) results.add(text);
            }
        } else if (action.equals("add")) {
            // For add, every existing line whose start matches the typed text is offered as a
            // completion.
            for (String line : lore) suggest(results, editable(line, player.hasPermission("allium.lore.color")), args, 1);
        } else if (args.length >= 3 && (action.equals("set") || action.equals("insert"))) {
            try {
                // The typed line number is 1-based; a non-number or out-of-range value gives no
                // text suggestion.
                int line = Integer.parseInt(args[1]) - 1;
                if (line >= 0 && line < lore.size()) suggest(results, editable(lore.get(line),
                        player.hasPermission("allium.lore.color")), args, 2);
            } catch (NumberFormatException ignored) { }
        }
        // distinct collapses repeats, such as two identical lore lines giving the same completion.
        return Optional.of(results.stream().distinct().toList());
    }

    // Suggests the rest of an existing text, continuing from the word currently being typed.
    private static void suggest(List<String> results, String editable, String[] args, int tailStart) {
        // The words typed from tailStart onward are joined back into one phrase and matched
        // against the start of the existing text, ignoring case.
        String prefix = String.join(" ", Arrays.copyOfRange(args, tailStart, args.length));
        if (!editable.regionMatches(true, 0, prefix, 0, prefix.length())) return;
        // Only the part from the current word onward is returned; for example, args ["My","Swo"]
        // against "My Sword" gives prefix "My Swo" (length 6), and the result starts at 6 − 3 = 3,
        // giving "Sword".
        results.add(editable.substring(prefix.length() - args[args.length - 1].length()));
    }

    private static String editable(String raw, boolean allowColor) {
        // With colour allowed, legacy § codes become & so they can be typed back; without it they
        // are stripped, and a null result becomes "".
        return allowColor ? raw.replace('§', '&') : Objects.toString(ChatColor.stripColor(raw), "");
    }

    private void rename(BukkitCommandContext context, Player player, ItemStack held,
                        ItemMeta meta, String[] args) {
        // Only a lone "clear" clears the name; "/rename clear now" sets the name "clear now".
        if (args.length == 1 && args[0].equalsIgnoreCase("clear")) {
            if (!meta.hasDisplayName()) {
                UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_NOTHING, "{item}",
                        UtilitySupport.itemName(held)); return;
            }
            meta.setDisplayName(null); save(player, held, meta);
            UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_CLEARED, "{item}",
                    UtilitySupport.itemName(held)); return;
        }
        setName(context, player, held, meta, String.join(" ", args));
    }

    private void setName(BukkitCommandContext context, Player player, ItemStack held,
                         ItemMeta meta, String raw) {
        FormattedText text = format(player, raw, "allium.rename.color");
        if (text == null) {
            context.sendInvalidArgs(spec.selfUsage()); return;
        }
        if (visibleLength(text) > MAX_NAME_LENGTH) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_TOO_LONG, "{max}",
                    Integer.toString(MAX_NAME_LENGTH)); return;
        }
        // The item name is read before the display name changes, so the message names the item as
        // it was.
        String item = UtilitySupport.itemName(held);
        meta.setDisplayName(text.toLegacy()); save(player, held, meta);
        UtilitySupport.send(plugin, player, Messages.UTILITY_RENAME_SET,
                "{item}", item, "{name}", text.toPlainText());
    }

    private void lore(BukkitCommandContext context, Player player, ItemStack held,
                      ItemMeta meta, String[] args) {
        String action = args[0].toLowerCase(Locale.ROOT);
        // Works on a mutable copy; the meta changes only through the setLore calls below.
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String item = UtilitySupport.itemName(held);
        switch (action) {
            case "copy" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore copy"); return; }
                if (lore.isEmpty()) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NONE,
                            "{item}", item); return;
                }
                // Copying with no lore is refused, so the clipboard never holds an empty list from
                // this path.
                clipboard.put(player.getUniqueId(), lore);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_COPIED,
                        "{count}", Integer.toString(lore.size()), "{item}", item);
            }
            case "paste" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore paste"); return; }
                List<String> copied = clipboard.get(player.getUniqueId()).orElse(null);
                if (copied == null) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_CLIPBOARD_EMPTY); return;
                }
                // Without the colour permission, pasted lines are stripped of colour codes; either
                // way the clipboard replaces the whole lore.
                List<String> pasted = player.hasPermission("allium.lore.color") ? copied
                        : copied.stream().map(line -> Objects.toString(ChatColor.stripColor(line), "")).toList();
                meta.setLore(new ArrayList<>(pasted)); save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_PASTED, "{count}",
                        Integer.toString(pasted.size()), "{item}", item);
            }
            case "clear" -> {
                if (args.length != 1) { context.sendInvalidArgs("/lore clear"); return; }
                if (lore.isEmpty()) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NONE, "{item}", item); return;
                }
                meta.setLore(null); save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_CLEARED, "{item}", item);
            }
            case "remove" -> {
                if (args.length != 2) { context.sendInvalidArgs("/lore remove <line>"); return; }
                Integer index = line(player, args[1], lore.size(), false);
                if (index == null) return;
                // index is 1-based from line, so index − 1 is the list position; removing the last
                // line clears the lore.
                lore.remove(index - 1); meta.setLore(lore.isEmpty() ? null : lore); save(player, held, meta);
                UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_REMOVED,
                        "{line}", Integer.toString(index), "{item}", item);
            }
            case "add", "set", "insert" -> {
                boolean add = action.equals("add");
                // add takes its text from the second word; set and insert take it from the third,
                // after the line number.
                int textStart = add ? 1 : 2;
                if (args.length <= textStart) {
                    context.sendInvalidArgs("/lore " + action + (add ? " <text>" : " <line> <text>")); return;
                }
                // add always appends: an index of size + 1 becomes list position size.
                Integer index = add ? Integer.valueOf(lore.size() + 1)
                        : line(player, args[1], lore.size(), action.equals("insert"));
                if (index == null) return;
                // The limit is checked after the line number but before parsing, so an invalid
                // line number gets its own message first.
                if (!action.equals("set") && lore.size() >= MAX_LORE_LINES) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_FULL, "{max}",
                            Integer.toString(MAX_LORE_LINES)); return;
                }
                FormattedText text = format(player, String.join(" ", Arrays.copyOfRange(args, textStart, args.length)),
                        "allium.lore.color");
                if (text == null) {
                    context.sendInvalidArgs("/lore " + action + (add ? " <text>" : " <line> <text>")); return;
                }
                if (visibleLength(text) > MAX_LORE_LENGTH) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_TOO_LONG, "{max}",
                            Integer.toString(MAX_LORE_LENGTH)); return;
                }
                // set overwrites the position and insert shifts later lines down one.
                if (action.equals("set")) lore.set(index - 1, text.toLegacy());
                else lore.add(index - 1, text.toLegacy());
                meta.setLore(lore); save(player, held, meta);
                Messages message = switch (action) {
                    case "add" -> Messages.UTILITY_LORE_ADDED;
                    case "set" -> Messages.UTILITY_LORE_SET;
                    default -> Messages.UTILITY_LORE_INSERTED;
                };
                UtilitySupport.send(plugin, player, message, "{line}", Integer.toString(index),
                        "{item}", item);
            }
            default -> context.sendInvalidArgs(spec.selfUsage());
        }
    }

    private @Nullable Integer line(Player player, String raw, int size, boolean insert) {
        // Valid lines are 1..size, or 1..size + 1 for insert; for example, with size 3 and insert,
        // "4" is accepted, while "0" and "abc" both lead to the no-line message.
        int max = insert ? size + 1 : size;
        try {
            int line = Integer.parseInt(raw.trim());
            if (line >= 1 && line <= max) return line;
        } catch (NumberFormatException ignored) { }
        // The raw input is echoed back, including text that failed to parse as a number.
        UtilitySupport.send(plugin, player, Messages.UTILITY_LORE_NO_LINE, "{line}", raw,
                "{count}", Integer.toString(size));
        return null;
    }

    private static @Nullable FormattedText format(Player player, String raw, String colorPermission) {
        boolean color = player.hasPermission(colorPermission);
        // All three Allow flags follow the one permission, so a player gets either all formatting
        // options or none.
        FormattedText parsed = UntrustedText.parse(raw, new UntrustedText.Allow(color, color, color));
        // Input that renders no visible text gives null, which callers treat as invalid usage.
        return parsed.toPlainText().isBlank() ? null : parsed;
    }

    private static int visibleLength(FormattedText text) {
        String plain = text.toPlainText();
        // Counts code points, not chars, so a character outside the BMP counts as one towards the
        // limits.
        return plain.codePointCount(0, plain.length());
    }

    private static void save(Player player, ItemStack held, ItemMeta meta) {
        // The meta is written to the stack and the stack is set back in the main hand so the
        // change reaches the inventory.
        held.setItemMeta(meta);
        player.getInventory().setItemInMainHand(held);
    }
}
