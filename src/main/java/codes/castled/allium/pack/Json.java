/*
 * A small, dependency-free JSON reader and writer for pack files, manifests and reports. parse
 * accepts strict RFC 8259 JSON (an optional leading byte-order mark aside) and builds plain Java
 * values: objects become mutable LinkedHashMaps in document order, arrays mutable ArrayLists,
 * integers without fraction or exponent Longs, other numbers Doubles, and null stays null. A
 * repeated object key keeps its first position and its last value. Every syntax error, trailing
 * text or excessive nesting is reported as an IllegalArgumentException naming the offset. write
 * produces compact single-line JSON, so equal values always give equal text: maps are written in
 * their iteration order when that order is meaningful (LinkedHashMap, SortedMap) and sorted by key
 * otherwise, so a HashMap or Map.of cannot make the output vary between runs.
 */
package codes.castled.allium.pack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Minimal deterministic JSON parsing and serialisation. */
public final class Json {
    /** Deeper documents are refused instead of risking a stack overflow. */
    static final int MAX_DEPTH = 512;

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private Json() {}

    /** Parses any JSON value; see the class comment for the resulting types. */
    public static Object parse(String text) {
        // A null text is refused with the same exception type as bad syntax, so callers catch one
        // type for every refusal.
        if (text == null) throw new IllegalArgumentException("JSON text must not be null");
        Reader reader = new Reader(text);
        // The byte-order mark is accepted only as the very first character, before any whitespace;
        // one appearing later is reported as an unexpected character.
        reader.skipBom();
        reader.skipWhitespace();
        Object value = reader.value(0);
        reader.skipWhitespace();
        // Trailing whitespace is allowed but nothing else: for "1 2" the value 1 is read, the
        // space skipped, and the error names offset 2.
        if (!reader.atEnd()) throw reader.error("unexpected text after the JSON value");
        return value;
    }

    /** Parses a document whose top level must be an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        // The literal null yields a null value, which is named separately because describe cannot
        // take it.
        if (!(value instanceof Map<?, ?> object)) {
            throw new IllegalArgumentException("expected a JSON object but found "
                    + (value == null ? "null" : describe(value)));
        }
        // The cast holds because object() puts only String keys into the maps it builds.
        return (Map<String, Object>) object;
    }

    /**
     * Writes maps, collections, arrays of objects, strings, characters, numbers, booleans, enums
     * (by name) and null. Map keys are written with String.valueOf. NaN, infinities and any other
     * type are refused with an IllegalArgumentException.
     */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, 0);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value, int depth) {
        // Depth counts map and collection levels, so a list that contains itself is refused once
        // it passes MAX_DEPTH instead of recursing until the stack overflows.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("value nests deeper than " + MAX_DEPTH);
        if (value == null) {
            out.append("null");
        } else if (value instanceof CharSequence || value instanceof Character) {
            string(out, value.toString());
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number number) {
            number(out, number);
        } else if (value instanceof Enum<?> constant) {
            string(out, constant.name());
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ordered(map)) {
                if (!first) out.append(',');
                first = false;
                // A null key is written as the string "null".
                string(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue(), depth + 1);
            }
            out.append('}');
        } else if (value instanceof Collection<?> || value instanceof Object[]) {
            // An array of primitives such as int[] is not an Object[], so it reaches the refusal
            // below.
            Iterable<?> items = value instanceof Object[] array ? Arrays.asList(array) : (Collection<?>) value;
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(out, item, depth + 1);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass().getName() + " as JSON");
        }
    }

    /**
     * Insertion- or sort-ordered maps keep their order; every other map is sorted by its keys'
     * string form.
     */
    private static Iterable<? extends Map.Entry<?, ?>> ordered(Map<?, ?> map) {
        // A map with fewer than two entries has only one possible order, so it skips the sorting
        // copy.
        if (map.size() < 2 || map instanceof LinkedHashMap<?, ?> || map instanceof SortedMap<?, ?>) {
            return map.entrySet();
        }
        // Keys sort by their string form in UTF-16 order, so "B" comes before "a" and the key 10
        // before the key 9.
        Map<String, Map.Entry<?, ?>> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) sorted.put(String.valueOf(entry.getKey()), entry);
        return sorted.values();
    }

    private static void number(StringBuilder out, Number number) {
        if (number instanceof Double || number instanceof Float) {
            double value = number.doubleValue();
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new IllegalArgumentException("JSON cannot hold " + value);
            }
            // A Float goes through Float.toString so that 0.1f is written as 0.1 rather than the
            // widened double 0.10000000149011612; Double.toString may use exponent form such as
            // 1.0E10, which is still valid JSON.
            out.append(number instanceof Float ? Float.toString(number.floatValue()) : Double.toString(value));
        } else if (number instanceof BigDecimal decimal) {
            out.append(decimal.toString());
        } else if (number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte || number instanceof BigInteger) {
            // Integer types and BigInteger are written through their toString, which gives plain
            // decimal digits with any minus sign.
            out.append(number);
        } else {
            // Other Number types (atomics, accumulators) are written through their long or double
            // value, whichever keeps them exact.
            double value = number.doubleValue();
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new IllegalArgumentException("JSON cannot hold " + value);
            }
            long whole = number.longValue();
            // An AtomicLong holding 7 gives the double 7.0 and the long 7, which compare equal, so
            // "7" is written; a DoubleAdder holding 2.5 gives the long 2, which differs, so "2.5"
            // is written.
            out.append(whole == value ? Long.toString(whole) : Double.toString(value));
        }
    }

    private static void string(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    // Remaining control characters, and the two separators JavaScript treats as
                    // line breaks, are escaped; everything else is written as is.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    private static String describe(Object value) {
        // Only values produced by parse reach here, and a Map is handled by the caller, so
        // anything not matched above is a Long or a Double.
        if (value instanceof List<?>) return "an array";
        if (value instanceof String) return "a string";
        if (value instanceof Boolean) return "a boolean";
        return "a number";
    }

    /** Recursive-descent reader over one document. */
    private static final class Reader {
        private final String text;
        /**
         * Index of the next unread character; every error message reports it as the offset.
         */
        private int position;

        Reader(String text) {
            this.text = text;
        }

        void skipBom() {
            if (position < text.length() && text.charAt(position) == '\uFEFF') position++;
        }

        boolean atEnd() {
            return position >= text.length();
        }

        void skipWhitespace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                // JSON whitespace is exactly these four characters, so other Unicode spaces stop
                // the skip and then fail as unexpected characters.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                position++;
            }
        }

        /**
         * The exception is returned rather than thrown so callers write throw error(...), which
         * lets the compiler see that the branch ends.
         */
        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid JSON at offset " + position + ": " + message);
        }

        Object value(int depth) {
            // A value at depth d sits inside d enclosing objects or arrays, so a value inside 513
            // nested containers is refused.
            if (depth > MAX_DEPTH) throw error("nesting deeper than " + MAX_DEPTH);
            if (atEnd()) throw error("unexpected end of input");
            char c = text.charAt(position);
            // The first character alone picks the kind of value; each branch begins with position
            // still on that character.
            return switch (c) {
                case '{' -> object(depth);
                case '[' -> array(depth);
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> {
                    if (c == '-' || (c >= '0' && c <= '9')) yield number();
                    throw error("unexpected character '" + c + "'");
                }
            };
        }

        private Map<String, Object> object(int depth) {
            // Consumes the opening brace that value() saw.
            position++;
            Map<String, Object> object = new LinkedHashMap<>();
            skipWhitespace();
            // Only a brace straight after the opening one makes an empty object, so "{,}" fails
            // with the expected-key error.
            if (!atEnd() && text.charAt(position) == '}') {
                position++;
                return object;
            }
            while (true) {
                skipWhitespace();
                // This check also rejects a trailing comma: in {"a":1,} the loop returns here,
                // finds the closing brace, and reports a missing key.
                if (atEnd() || text.charAt(position) != '"') throw error("expected a string key");
                String key = string();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                object.put(key, value(depth + 1));
                skipWhitespace();
                if (atEnd()) throw error("unterminated object");
                char next = text.charAt(position++);
                if (next == '}') return object;
                if (next != ',') {
                    // The separator has already been consumed, so position is stepped back and the
                    // error offset points at the offending character.
                    position--;
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> array(int depth) {
            position++;
            List<Object> array = new ArrayList<>();
            skipWhitespace();
            // As with objects, only an immediate bracket gives an empty list; in [1,] the closing
            // bracket reaches value() after the comma and is refused as an unexpected character.
            if (!atEnd() && text.charAt(position) == ']') {
                position++;
                return array;
            }
            while (true) {
                skipWhitespace();
                array.add(value(depth + 1));
                skipWhitespace();
                if (atEnd()) throw error("unterminated array");
                char next = text.charAt(position++);
                if (next == ']') return array;
                if (next != ',') {
                    position--;
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String string() {
            // Entered on the opening quote, which is skipped; the loop ends just after the closing
            // quote.
            position++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (atEnd()) throw error("unterminated string");
                char c = text.charAt(position++);
                if (c == '"') return out.toString();
                // JSON forbids raw characters below 0x20 inside strings; position is stepped back
                // so the offset names that character.
                if (c < 0x20) {
                    position--;
                    throw error("unescaped control character in string");
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (atEnd()) throw error("unterminated escape");
                char escape = text.charAt(position++);
                switch (escape) {
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case '/' -> out.append('/');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> out.append(unicode());
                    default -> {
                        position--;
                        throw error("invalid escape '\\" + escape + "'");
                    }
                }
            }
        }

        private char unicode() {
            // Four characters must remain before any of them is read.
            if (position + 4 > text.length()) throw error("truncated \\u escape");
            int code = 0;
            for (int i = 0; i < 4; i++) {
                int digit = Character.digit(text.charAt(position), 16);
                if (digit < 0) throw error("invalid hex digit in \\u escape");
                code = code * 16 + digit;
                position++;
            }
            // Four hex digits give at most 0xFFFF, which fits a char without loss.
            return (char) code;
        }

        private Object number() {
            int start = position;
            if (text.charAt(position) == '-') position++;
            if (atEnd()) throw error("truncated number");
            char first = text.charAt(position);
            // A leading zero is consumed alone: in "012" the number ends after 0, and the 1 then
            // fails as trailing text or as a missing separator.
            if (first == '0') {
                position++;
            } else if (first >= '1' && first <= '9') {
                digits();
            } else {
                // A minus sign not followed by a digit, as in "-a", is refused here.
                throw error("invalid number");
            }
            boolean integral = true;
            if (!atEnd() && text.charAt(position) == '.') {
                integral = false;
                position++;
                // A decimal point needs at least one digit after it, so "1." is refused; ".5"
                // never reaches this method because value() does not accept a point.
                if (digits() == 0) throw error("expected digits after the decimal point");
            }
            if (!atEnd() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
                integral = false;
                position++;
                if (!atEnd() && (text.charAt(position) == '+' || text.charAt(position) == '-')) position++;
                if (digits() == 0) throw error("expected digits in the exponent");
            }
            String literal = text.substring(start, position);
            if (integral) {
                try {
                    // Note that "-0" parses to the Long 0, so its sign is lost.
                    return Long.parseLong(literal);
                } catch (NumberFormatException tooLarge) {
                    // Integers beyond the long range fall back to the nearest double.
                    double rounded = Double.parseDouble(literal);
                    if (Double.isInfinite(rounded)) throw error("number out of range");
                    return rounded;
                }
            }
            double value = Double.parseDouble(literal);
            // "1e400" overflows to infinity and is refused, while "1e-400" underflows to 0.0 and
            // is accepted.
            if (Double.isInfinite(value)) throw error("number out of range");
            return value;
        }

        private int digits() {
            int start = position;
            while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
                position++;
            }
            // The count lets callers require at least one digit after a decimal point or an
            // exponent marker.
            return position - start;
        }

        private Object literal(String word, Object value) {
            // Only the exact word is matched, so "nul" fails here, while "nullx" reads null and
            // then fails on the trailing x.
            if (!text.startsWith(word, position)) throw error("unexpected token");
            position += word.length();
            return value;
        }

        /**
         * Used only for the colon between a key and its value.
         */
        private void expect(char c) {
            if (atEnd() || text.charAt(position) != c) throw error("expected '" + c + "'");
            position++;
        }
    }
}
