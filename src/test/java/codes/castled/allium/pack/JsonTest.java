package codes.castled.allium.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** JSON read and written back, through the pack's language files and directly. */
class JsonTest {
    private static final String LANG = "assets/allium/lang/en_us.json";

    private static byte[] pack(String langJson) throws IOException {
        return PackMerger.writeZip(new TreeMap<>(Map.of(LANG, langJson.getBytes(StandardCharsets.UTF_8))));
    }

    private static String lang(byte[] zip) throws IOException {
        return new String(PackMerger.readZip(zip).get(LANG), StandardCharsets.UTF_8);
    }

    @Test
    void aLanguageFileKeepsItsOrderAndEscapesWhenAKeyIsSet() throws IOException {
        String original = "\uFEFF{ \"z\": \"first\",\n \"n\": [1, -2.5e3, true, null, {}],"
                + " \"z\": \"last wins\", \"a\": \"\\/\\b\" }";
        byte[] changed = PackMerger.setTranslations(pack(original), List.of(LANG), "allium.new", "line\nbreak");
        assertEquals("{\"z\":\"last wins\",\"n\":[1,-2500.0,true,null,{}],\"a\":\"/\\b\",\"allium.new\":\"line\\nbreak\"}",
                lang(changed));
        String escapes = "{\"k\":\"tab\\t \\\"q\\\" \u00e9 \\u2028 \\u0001\"}";
        assertEquals(escapes, Json.write(Json.parse(escapes)));
        // Setting the same value again leaves the pack's bytes as they were.
        assertTrue(changed == PackMerger.setTranslations(changed, List.of(LANG), "allium.new", "line\nbreak"));
    }

    @Test
    void aBrokenLanguageFileFailsWithTheOffset() throws IOException {
        IOException failure = assertThrows(IOException.class,
                () -> PackMerger.setTranslations(pack("{\"a\": \"b\",}"), List.of(LANG), "x", "y"));
        assertEquals("Invalid JSON at offset 10: expected a string key", failure.getCause().getMessage());
    }

    @Test
    void valuesHaveFixedTypesAndUnorderedMapsAreWrittenSorted() {
        Map<String, Object> unordered = new HashMap<>();
        for (String key : List.of("b", "c", "a", "d")) unordered.put(key, key.charAt(0) - 'a');
        assertEquals("{\"a\":0,\"b\":1,\"c\":2,\"d\":3}", Json.write(unordered));
        assertInstanceOf(Long.class, Json.parse("12"));
        assertInstanceOf(Double.class, Json.parse("1e2"));
        assertEquals(1.0E20, Json.parse("100000000000000000000"));
        assertEquals("[\"SECONDS\",\"x\",1.5]", Json.write(new Object[] {java.util.concurrent.TimeUnit.SECONDS, 'x', 1.5f}));
    }

    @Test
    void malformedTextAndUnwritableValuesAreRefused() {
        for (String text : new String[] {"", "[1,]", "01", "1.", "\"a", "\"\\x\"", "tru", "{\"a\":1} x",
                "\"\u0001\"", "[".repeat(600) + "]".repeat(600)}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(text), text);
        }
        assertEquals("expected a JSON object but found an array",
                assertThrows(IllegalArgumentException.class, () -> Json.parseObject("[]")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Json.write(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> Json.write(new Object()));
    }
}
