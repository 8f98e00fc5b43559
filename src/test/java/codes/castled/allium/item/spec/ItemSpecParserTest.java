/*
 * Parses give, kit and sign item spec text into a GiveSpec. A spec holds an item list, an amount,
 * meta tokens and flags. Raw components or NBT stay with their item, and a legacy semicolon form
 * is accepted only when the parser is built for it. Errors carry a zero-based position, which the
 * message repeats as a one-based character number, and a shared helper checks both for each error
 * case.
 */
package codes.castled.allium.item.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.item.ProviderKey;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

/** The give/kit/sign item spec grammar. */
class ItemSpecParserTest {

    /**
     * false disables the semicolon syntax; the legacy parser is built separately, with true, where
     * needed.
     */
    private final ItemSpecParser parser = new ItemSpecParser(false);

    @Test
    void readsItemsAmountTokensAndFlags() {
        // "stone:6" carries a per-item amount, "oraxen:ruby" is a namespaced key, and the bare 12
        // after the list is the amount for the whole spec.
        GiveSpec spec = parser.parse("stone:6,oraxen:ruby 12 sharpness:5 unbreakable -e --overflow=refuse");
        assertEquals(2, spec.items().size());
        assertEquals(ProviderKey.minecraft("stone"), spec.items().get(0).key());
        assertEquals(OptionalInt.of(6), spec.items().get(0).amount());
        assertEquals(ProviderKey.of("oraxen", "ruby"), spec.items().get(1).key());
        assertEquals(OptionalInt.of(12), spec.amount());
        // A token without a colon, such as unbreakable, gets a null value.
        assertEquals(List.of(new MetaToken("sharpness", "5", false), new MetaToken("unbreakable", null, false)),
                spec.tokens());
        // -e sets equip, and --overflow keeps its value as text.
        assertTrue(spec.equip());
        assertEquals(Optional.of("refuse"), spec.overflow());
    }

    @Test
    void aCapturedKitItemParsesBack() {
        // The form KitItemCapture writes: appearance, amount, enchants, flags, quoted text.
        GiveSpec spec = parser.parse("minecraft:diamond_sword 1 sharpness:5 unbreakable "
                + "name:\"&bBig \\\"Sword\\\"\" lore:\"A_b\"|\"B c\" color:#ff8000 effect:speed:2:30");
        assertEquals("minecraft:diamond_sword", spec.items().get(0).key().asString());
        assertEquals(OptionalInt.of(1), spec.amount());
        // A whole-quoted name has its quotes and escapes removed, and the third MetaToken field is
        // set to true.
        assertEquals(new MetaToken("name", "&bBig \"Sword\"", true), spec.tokens().get(2));
        // lore keeps its quotes: each line is unquoted by the lore reader.
        assertEquals(new MetaToken("lore", "\"A_b\"|\"B c\"", false), spec.tokens().get(3));
        // Hex colours and multi-part effect values stay as single values.
        assertEquals(new MetaToken("color", "#ff8000", false), spec.tokens().get(4));
        assertEquals(new MetaToken("effect", "speed:2:30", false), spec.tokens().get(5));
    }

    @Test
    void rawDataStaysWithItsItem() {
        ItemReference reference = parser.parse("diamond_sword[damage=3, custom_name=\"a b\"] 2").items().get(0);
        assertEquals(ProviderKey.minecraft("diamond_sword"), reference.key());
        // The bracket text is kept verbatim, including the brackets, the inner space and the
        // quotes.
        assertEquals(new RawItemData(RawItemData.Kind.COMPONENTS, "[damage=3, custom_name=\"a b\"]"),
                reference.raw().orElseThrow());
        // Curly braces mark NBT, while square brackets mark components.
        assertEquals(RawItemData.Kind.NBT, parser.parse("stone{a:1}").items().get(0).raw().orElseThrow().kind());
    }

    @Test
    void legacyIdsAreNotAmounts() {
        // "35:4" is a legacy numeric id, so the 4 is not read as a per-item amount, unlike the 6
        // in "stone:6".
        ItemReference reference = parser.parse("35:4").items().get(0);
        assertEquals("35:4", reference.text());
        assertEquals(OptionalInt.empty(), reference.amount());
    }

    @Test
    void legacySemicolonSyntax() {
        // The predicate accepts allium:lantern, so a semicolon option on that item becomes a
        // variant token.
        ItemSpecParser legacy = new ItemSpecParser(true, name -> name.equals("allium:lantern"));
        assertEquals(List.of(new MetaToken("sharpness", "5", false), new MetaToken("unbreakable", null, false)),
                legacy.parse("diamond_sword;sharpness:5;unbreakable").tokens());
        // The bare option after a potion becomes a potion token; a three-part option on
        // splash_potion becomes legacy-effect.
        assertEquals(List.of(new MetaToken("potion", "swiftness", false)), legacy.parse("potion;swiftness").tokens());
        assertEquals(List.of(new MetaToken("legacy-effect", "speed:30:2", false)),
                legacy.parse("splash_potion;speed:30:2").tokens());
        assertEquals(List.of(new MetaToken("spawner", "zombie", false)), legacy.parse("spawner;zombie").tokens());
        assertEquals(List.of(new MetaToken("variant", "red", false)), legacy.parse("allium:lantern;red").tokens());
        // The same text fails on the non-legacy parser.
        assertThrows(ItemSpecException.class, () -> parser.parse("diamond_sword;sharpness:5"));
    }

    @Test
    void malformedSpecsAreRefused() {
        // The list covers empty and blank text, an amount of zero, two amounts, an unbalanced
        // bracket, an unknown flag, --overflow without a value, an empty list entry and "ci:foo".
        for (String bad : List.of("", "  ", "diamond 0", "diamond 5 6", "stone[a", "diamond -x",
                "diamond --overflow", "a,,b", "ci:foo")) {
            assertThrows(ItemSpecException.class, () -> parser.parse(bad), bad);
        }
        // "name:" with nothing after it is accepted and gives an empty value, not null.
        assertEquals(new MetaToken("name", "", false), parser.parse("stone name:").tokens().get(0));
    }

    @Test
    void errorsNameTheirCauseAndWhereItStarts() {
        // Position 8 is the '0' after "diamond ".
        assertError("diamond 0", "amount must be a whole number of at least 1", 8);
        assertError("diamond -x", "unknown flag '-x'; use -e or --overflow=...", 8);
        // Position 24 is where the second --overflow starts: "diamond " is 8 characters and
        // "--overflow=drop " is 16.
        assertError("diamond --overflow=drop --overflow=refuse", "--overflow is given twice", 24);
        // The amount at position 11 comes after the -e flag instead of right after the item.
        assertError("diamond -e 5", "the amount goes right after the item", 11);
        // Position 6 is the second comma, where the empty item would start.
        assertError("stone,,dirt", "empty item in the item list", 6);
        // Position 7 is the semicolon, which only the legacy parser accepts.
        assertError("diamond;sharpness:5", "item;option is the legacy syntax", 7);
        // An empty spec has no position, so -1 is expected and no character suffix is checked.
        assertError("", "no item given", -1);
    }

    /**
     * Checks the message prefix and the zero-based position, and, when there is a position, that
     * the message ends with it plus one.
     */
    private void assertError(String spec, String cause, int position) {
        ItemSpecException error = assertThrows(ItemSpecException.class, () -> parser.parse(spec), spec);
        assertTrue(error.getMessage().startsWith(cause), error::getMessage);
        assertEquals(position, error.position(), spec);
        if (position >= 0) assertTrue(error.getMessage().endsWith("(at character " + (position + 1) + ")"), error::getMessage);
    }
}
