/*
 * Reads the item spec grammar shared by /give, /i, kits and signs into a GiveSpec, purely
 * syntactically (nothing is resolved here):
 *
 *   <item[,item...]> [amount] [key:value...] [-e] [--overflow=drop|refuse|partial]
 *
 * Words split at spaces outside quotes and brackets. Each item is a provider reference
 * (diamond, minecraft:diamond, allium:lantern, oraxen:ruby, a legacy alias or numeric id such as
 * 35:4), optionally followed by raw data, [...] components or {...} NBT, and by :<count> for its
 * own quantity (stone:6,dirt:3). A bare number right after the items is the amount for them all.
 * Every other word is a meta token: key:value (sharpness:5, name:"Big Sword", lore:"A"|"B") or a
 * bare flag (unbreakable); a value wholly in double quotes is unquoted, except lore's, whose lines
 * TextTokens unquotes one by one. -e equips armor; --overflow=<policy> overrides the overflow
 * policy. With the legacy semicolon syntax on, an item may carry its tokens after semicolons
 * (diamond_sword;sharpness:5;unbreakable); there a bare word names the base potion of a potion,
 * the mob of a spawner or the variant of an item that has variants, and a timed effect on a potion
 * (speed:30:2) is a legacy effect.
 */
package codes.castled.allium.item.spec;

import codes.castled.allium.item.ProviderKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class ItemSpecParser {

    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    /** A legacy numeric id: 35 or 35:4. */
    private static final Pattern NUMERIC_ID = Pattern.compile("[0-9]+(?::[0-9]+)?");
    private static final Pattern TOKEN_KEY = Pattern.compile("[a-z0-9_.-]+");
    private static final Set<String> POTIONS = Set.of("potion", "splash_potion", "lingering_potion",
            "tipped_arrow");
    /** Token keys that keep their meaning on a potion in the legacy syntax. */
    private static final Set<String> KNOWN_KEYS = Set.of("name", "lore", "owner", "potion", "effect",
            "legacy-effect", "color", "unbreakable", "spawner", "variant");

    private final boolean legacySemicolon;
    private final Predicate<String> hasVariants;

    /** @param legacySemicolon whether item;token;token is accepted */
    public ItemSpecParser(boolean legacySemicolon) {
        this(legacySemicolon, name -> false);
    }

    /**
     * @param hasVariants answers, for an item reference such as allium:lantern, whether it has
     *                    named variants a bare legacy word may pick
     */
    public ItemSpecParser(boolean legacySemicolon, Predicate<String> hasVariants) {
        this.legacySemicolon = legacySemicolon;
        this.hasVariants = hasVariants == null ? name -> false : hasVariants;
    }

    public GiveSpec parse(String input) {
        if (input == null || input.isBlank()) {
            throw new ItemSpecException("no item given");
        }
        List<Word> words = words(input);
        Word first = words.get(0);
        List<ItemReference> items = new ArrayList<>();
        List<MetaToken> tokens = new ArrayList<>();
        int offset = first.start();
        for (String piece : ItemSpecLexer.splitTopLevel(first.text(), ',')) {
            items.add(reference(piece, offset, tokens));
            offset += piece.length() + 1;
        }

        OptionalInt amount = OptionalInt.empty();
        boolean equip = false;
        Optional<String> overflow = Optional.empty();
        for (int index = 1; index < words.size(); index++) {
            Word word = words.get(index);
            String text = word.text();
            if (index == 1 && NUMBER.matcher(text).matches()) {
                amount = OptionalInt.of(amount(text, word.start()));
            } else if (text.equals("-e") || text.equalsIgnoreCase("--equip")) {
                equip = true;
            } else if (text.toLowerCase(Locale.ROOT).startsWith("--overflow")) {
                String lower = text.toLowerCase(Locale.ROOT);
                if (!lower.startsWith("--overflow=") || lower.length() == "--overflow=".length()) {
                    throw new ItemSpecException("write --overflow=drop, --overflow=refuse or --overflow=partial",
                            word.start());
                }
                if (overflow.isPresent()) {
                    throw new ItemSpecException("--overflow is given twice", word.start());
                }
                overflow = Optional.of(lower.substring("--overflow=".length()));
            } else if (text.startsWith("-")) {
                throw new ItemSpecException("unknown flag '" + text + "'; use -e or --overflow=...", word.start());
            } else if (NUMBER.matcher(text).matches()) {
                throw new ItemSpecException("the amount goes right after the item", word.start());
            } else {
                tokens.add(token(text, word.start()));
            }
        }
        return new GiveSpec(items, amount, tokens, equip, overflow);
    }

    /** One item of the comma list; legacy ;tokens are appended to {@code tokens}. */
    private ItemReference reference(String piece, int start, List<MetaToken> tokens) {
        if (piece.isEmpty()) {
            throw new ItemSpecException("empty item in the item list", start);
        }
        String text = piece;
        List<String> legacy = List.of();
        List<String> parts = ItemSpecLexer.splitTopLevel(piece, ';');
        if (parts.size() > 1) {
            if (!legacySemicolon) {
                throw new ItemSpecException("item;option is the legacy syntax, which is off; write options as "
                        + "key:value words after the item", start + parts.get(0).length());
            }
            text = parts.get(0);
            legacy = parts.subList(1, parts.size());
        }

        OptionalInt ownAmount = OptionalInt.empty();
        int group = ItemSpecLexer.indexOfOpenGroup(text);
        int colon = text.lastIndexOf(':');
        if (colon > 0 && colon > closingOf(text, group) && colon < text.length() - 1) {
            String head = text.substring(0, colon);
            String tail = text.substring(colon + 1);
            // 35:4 is a legacy id with data 4, not item 35 times four.
            if (NUMBER.matcher(tail).matches() && !NUMBER.matcher(head).matches()) {
                ownAmount = OptionalInt.of(amount(tail, start + colon + 1));
                text = head;
            }
        }

        Optional<RawItemData> raw = Optional.empty();
        String name = text;
        group = ItemSpecLexer.indexOfOpenGroup(text);
        if (group >= 0) {
            name = text.substring(0, group);
            String data = text.substring(group);
            if (closingOf(text, group) != text.length() - 1) {
                throw new ItemSpecException("unbalanced or trailing text after the item's "
                        + (data.charAt(0) == '[' ? "[...] components" : "{...} NBT"), start + group);
            }
            raw = Optional.of(new RawItemData(data.charAt(0) == '['
                    ? RawItemData.Kind.COMPONENTS : RawItemData.Kind.NBT, data));
        }
        if (name.isBlank()) {
            throw new ItemSpecException("missing item name", start);
        }
        ProviderKey key;
        try {
            key = NUMERIC_ID.matcher(name).matches() ? ProviderKey.minecraft(name) : ProviderKey.parse(name);
        } catch (IllegalArgumentException exception) {
            throw new ItemSpecException(exception.getMessage(), start);
        }

        int position = start + parts.get(0).length() + 1;
        for (String option : legacy) {
            if (option.isEmpty()) {
                throw new ItemSpecException("empty option after ';'", position);
            }
            tokens.add(legacyToken(key, option, position));
            position += option.length() + 1;
        }
        return new ItemReference(text, key, raw, ownAmount);
    }

    /** A legacy ;option, read in the light of the item it follows. */
    private MetaToken legacyToken(ProviderKey key, String option, int position) {
        boolean potion = key.isVanilla() && POTIONS.contains(key.id());
        int colon = option.indexOf(':');
        if (colon < 0 && !ItemSpecLexer.isQuoted(option)) {
            String word = option.toLowerCase(Locale.ROOT);
            if (potion) return new MetaToken("potion", word, false);
            if (key.isVanilla() && key.id().equals("spawner")) return new MetaToken("spawner", word, false);
            if (hasVariants.test(key.asString())) return new MetaToken("variant", word, false);
        } else if (potion && colon > 0
                && !KNOWN_KEYS.contains(option.substring(0, colon).toLowerCase(Locale.ROOT))) {
            return new MetaToken("legacy-effect", option, false);
        }
        return token(option, position);
    }

    /** key:value or a bare flag. */
    private static MetaToken token(String text, int position) {
        int colon = text.indexOf(':');
        String key = (colon < 0 ? text : text.substring(0, colon)).toLowerCase(Locale.ROOT);
        if (!TOKEN_KEY.matcher(key).matches()) {
            throw new ItemSpecException("'" + text + "' is not a key:value option", position);
        }
        if (colon < 0) {
            return new MetaToken(key, null, false);
        }
        String value = text.substring(colon + 1);
        boolean quoted = ItemSpecLexer.isQuoted(value);
        if (quoted && !key.equals("lore")) {
            value = ItemSpecLexer.unquote(value);
        }
        return new MetaToken(key, value, quoted);
    }

    private static int amount(String digits, int position) {
        int value;
        try {
            value = Integer.parseInt(digits);
        } catch (NumberFormatException exception) {
            value = 0;
        }
        if (value < 1) {
            throw new ItemSpecException("amount must be a whole number of at least 1", position);
        }
        return value;
    }

    /**
     * Index of the bracket closing the group opened at {@code open}, or -1 when there is no group
     * or it never closes.
     */
    private static int closingOf(String text, int open) {
        if (open < 0) return -1;
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** Space-separated words outside quotes and brackets, with their start index. */
    private static List<Word> words(String input) {
        List<Word> words = new ArrayList<>();
        int start = 0;
        for (String piece : ItemSpecLexer.splitTopLevel(input, ' ')) {
            if (!piece.isEmpty()) words.add(new Word(piece, start));
            start += piece.length() + 1;
        }
        if (words.isEmpty()) {
            throw new ItemSpecException("no item given");
        }
        return words;
    }

    private record Word(String text, int start) {}
}
