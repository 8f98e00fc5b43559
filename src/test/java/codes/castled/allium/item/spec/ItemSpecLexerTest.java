package codes.castled.allium.item.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Item spec text: quotes are opaque, brackets nest, and only top-level separators split. */
class ItemSpecLexerTest {

    @Test
    void splitsOnlyOutsideQuotesAndBrackets() {
        assertEquals(List.of("type=zombie", "name=\"a,b\""),
                ItemSpecLexer.splitTopLevel("type=zombie,name=\"a,b\"", ','));
        assertEquals(List.of("x[a,b]", "y{c:[1,2]}", "", "z"),
                ItemSpecLexer.splitTopLevel("x[a,b],y{c:[1,2]},,z", ','));
        // An escaped quote does not end the quoted text; parentheses are plain text.
        assertEquals(List.of("lore=\"say \\\"a,b\\\"\"", "x:(", "y"),
                ItemSpecLexer.splitTopLevel("lore=\"say \\\"a,b\\\"\",x:(,y", ','));
        // Lenient: a stray closer never goes below depth zero, an open quote runs to the end.
        assertEquals(List.of("a]", "b", "\"c,d"), ItemSpecLexer.splitTopLevel("a],b,\"c,d", ','));
        assertEquals(List.of(""), ItemSpecLexer.splitTopLevel("", ','));
    }

    @Test
    void findsTheFirstGroupOutsideQuotes() {
        assertEquals(13, ItemSpecLexer.indexOfOpenGroup("diamond_sword[damage=3]"));
        assertEquals(8, ItemSpecLexer.indexOfOpenGroup("\"a[b]\"  {x}"));
        assertEquals(-1, ItemSpecLexer.indexOfOpenGroup("\"[no]\" stone"));
    }

    @Test
    void unquotesOnlyWholeQuotedText() {
        assertEquals("say \"hi\"", ItemSpecLexer.unquote("  \"say \\\"hi\\\"\" "));
        assertTrue(ItemSpecLexer.isQuoted("\"a b\""));
        assertFalse(ItemSpecLexer.isQuoted("\"a\" b"));
        assertFalse(ItemSpecLexer.isQuoted("\"a\\\""));
        assertEquals("\"a\" b", ItemSpecLexer.unquote("\"a\" b"));
    }
}
