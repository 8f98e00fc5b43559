/*
 * Lets a player edit the book in their main hand: rename a signed book's author or title, sign a
 * writable book, or unsign a written one back to writable. execute checks the sender, inventory
 * state and held item, picks a default action when none is given, and enforces ownership of signed
 * books. It then works on a clone of the held stack and puts the clone in the hand only once the
 * chosen action has succeeded. Converting between the two book kinds goes through convert, which
 * copies the pages across and reaches the writable-book meta by reflection.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Edit or sign the book in hand: {@code /book [author|title|sign|unsign] [value]}. */
public final class BookCommand implements SpecCommandHandler {

    /**
     * Shared by the spec and every invalid-arguments reply below.
     */
    private static final String USAGE = "/book [author|title|sign|unsign] [value]";
    public static final CommandSpec SPEC = new CommandSpec(
            "book", "allium", "essentials", List.of(),
            "Edit or sign the book you are holding", USAGE, USAGE, "allium.book", null,
            List.of(CommandArgSpec.optional("action", null,
                    SuggestionSpec.literals(List.of("author", "title", "sign", "unsign"), null))),
            List.of(), CommandMessageKeys.ofOutcomes(Map.of()));

    private final PluginStart plugin;

    public BookCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return SPEC;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            UtilitySupport.send(plugin, context.sender(), Messages.PLAYER_ONLY);
            return;
        }
        if (UtilitySupport.isInventoryBusy(plugin, player)) {
            UtilitySupport.send(plugin, player, Messages.UTILITY_INVENTORY_BUSY, "{player}", player.getName());
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        // A written book counts as signed; any item other than a written or writable book is
        // rejected just below.
        boolean signed = held.getType() == Material.WRITTEN_BOOK;
        ItemMeta meta = held.getItemMeta();
        // Rejects items with no meta, non-book items, and stacks the item service marks as custom;
        // a missing item service skips the custom check.
        if (meta == null || (!signed && held.getType() != Material.WRITABLE_BOOK)
                || (plugin.getItemService() != null && plugin.getItemService().isCustomItem(held))) {
            UtilitySupport.send(plugin, player, Messages.BOOK_HOLD);
            return;
        }
        String[] args = context.args();
        // With no arguments the command toggles: a written book defaults to unsign, a writable one
        // to sign.
        String action = args.length == 0 ? (signed ? "unsign" : "sign") : args[0].toLowerCase(Locale.ROOT);
        // Every word after the action, joined and stripped, so "/book title My Big Book" gives "My
        // Big Book"; with fewer than two arguments it is empty.
        String value = args.length < 2 ? "" : String.join(" ", Arrays.copyOfRange(args, 1, args.length)).strip();

        // A signed book may be changed only by the player whose name matches its author, ignoring
        // case, or by someone with allium.book.others. This check runs before the action is
        // checked, so a non-owner sees no permission even for an unknown action.
        if (signed && !(meta instanceof BookMeta current && player.getName().equalsIgnoreCase(current.getAuthor()))
                && !player.hasPermission("allium.book.others")) {
            UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "book");
            return;
        }
        // Edits go on a clone so that any failure leaves the held book untouched; the hand is
        // replaced only after the switch.
        ItemStack updated = held.clone();
        switch (action) {
            case "author", "title" -> {
                // Author and title edits need a signed book and a value of 1 to 32 characters.
                if (!(meta instanceof BookMeta book) || !signed || value.isBlank() || value.length() > 32) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
                // Each edit has its own node, for example allium.book.title.
                if (!player.hasPermission("allium.book." + action)) {
                    UtilitySupport.send(plugin, player, Messages.NO_PERMISSION, "{cmd}", "book " + action);
                    return;
                }
                if (action.equals("author")) {
                    book.setAuthor(value);
                } else if (!book.setTitle(value)) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
                // The meta read from the held stack is edited, then applied to the clone.
                updated.setItemMeta(book);
            }
            case "sign" -> {
                // Signing needs an unsigned book and a title of at most 32 characters; an empty
                // title becomes "Untitled" inside convert.
                if (signed || value.length() > 32 || !convert(updated, meta, true, player.getName(), value)) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
            }
            case "unsign" -> {
                // Unsigning takes no value, so "/book unsign x" shows usage.
                if (!signed || !value.isEmpty() || !convert(updated, meta, false, player.getName(), "")) {
                    context.sendInvalidArgs(USAGE);
                    return;
                }
            }
            default -> {
                context.sendInvalidArgs(USAGE);
                return;
            }
        }
        inventory.setItemInMainHand(updated);
        UtilitySupport.send(plugin, player, Messages.BOOK_UPDATED);
    }

    /** Book metas cross the writable/written divide, so resolve their accessors reflectively. */
    @SuppressWarnings("unchecked")
    private static boolean convert(ItemStack target, ItemMeta source, boolean signed, String author, String title) {
        try {
            // Pages are read from the source meta before the type changes; a writable book's meta
            // is read through WritableBookMeta.getPages, looked up by name.
            List<String> pages = source instanceof BookMeta book
                    ? book.getPages()
                    : (List<String>) Class.forName("org.bukkit.inventory.meta.WritableBookMeta")
                    .getMethod("getPages").invoke(source);
            // After the type change, a fresh meta of the new kind is fetched to receive the pages.
            target.setType(signed ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
            ItemMeta meta = target.getItemMeta();
            if (meta instanceof BookMeta book) {
                if (signed) {
                    book.setAuthor(author);
                    // Signing stamps the player's name as author; a refused title aborts the
                    // conversion.
                    if (!book.setTitle(title.isEmpty() ? "Untitled" : title)) return false;
                }
                book.setPages(pages);
            } else {
                Class.forName("org.bukkit.inventory.meta.WritableBookMeta")
                        .getMethod("setPages", List.class).invoke(meta, pages);
            }
            // Returns the result of applying the meta, so a failed apply counts as a failed
            // conversion.
            return target.setItemMeta(meta);
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException ignored) {
            return false;
        }
    }
}
