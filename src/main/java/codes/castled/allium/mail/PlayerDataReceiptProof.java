/*
 * Streams a gzip-compressed NBT player-data file once, skipping every payload it does not need, to
 * check, read or collect string values in the root BukkitValues compound. verify requires the
 * string under a key to equal an expected receipt, and verifyAbsent requires the key to be
 * missing. read returns the receipt or null, and inspect captures every BukkitValues string plus
 * DataVersion and SelectedItemSlot into a Snapshot. Every mode uses one Reader whose fields select
 * the mode, a LimitedInputStream capping decompressed size at 8 MiB, and a nesting limit of 64.
 */
package codes.castled.allium.mail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class PlayerDataReceiptProof {
    private PlayerDataReceiptProof() {}
    /**
     * 8388608 bytes is 8 MiB, counted after gzip expansion so a small compressed file cannot
     * expand without bound.
     */
    private static final long MAX_EXPANDED_BYTES = 8388608L;
    private static final int MAX_DEPTH = 64;
    private static final String BUKKIT_VALUES = "BukkitValues";
    private static final String DATA_VERSION = "DataVersion";
    private static final String SELECTED_ITEM_SLOT = "SelectedItemSlot";
    public static final String MAIL_RECEIPTS = "allium:mail_receipts",
            KIT_RECEIPTS = "allium:kit_receipts", REPAIR_RECEIPTS = "allium:repair_receipts",
            CHEQUE_RECEIPTS = "allium:cheque_receipts", SALE_RECEIPTS = "allium:sale_receipts",
            ADDON_RECEIPTS = "allium:addon_receipts";

    public static void verify(Path file, String expected) throws IOException {
        verify(file, MAIL_RECEIPTS, expected);
    }
    public static void verify(Path file, String key, String expected) throws IOException {
        if (key == null || key.isEmpty()) throw new IOException("Player data receipt key must not be empty");
        if (expected == null || expected.isEmpty()) throw new IOException("Expected player data receipt must not be empty");
        readSnapshot(file, key, expected);
    }

    public static void verifyAbsent(Path file, String key) throws IOException {
        if (key == null || key.isEmpty()) throw new IOException("Player data receipt key must not be empty");
        // A null expected makes any receipt found under the key a mismatch, so this passes only
        // when the key is absent.
        readSnapshot(file, key, null);
    }

    public static Snapshot inspect(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return inspect(in); }
    }

    public static Snapshot inspect(byte[] bytes) throws IOException {
        try (InputStream in = new ByteArrayInputStream(bytes)) { return inspect(in); }
    }

    private static Snapshot inspect(InputStream raw) throws IOException {
        try (InputStream gzip = new GZIPInputStream(new BufferedInputStream(raw));
                LimitedInputStream bounded = new LimitedInputStream(gzip);
                DataInputStream in = new DataInputStream(bounded)) {
            Reader reader = new Reader(in, bounded, null, null);
            // With key and expected both null no receipt is checked; the reader only collects.
            reader.captureAllBukkitValues = true;
            reader.verify();
            return new Snapshot(reader.dataVersion, reader.capturedBukkitValues,
                    reader.selectedItemSlot);
        }
    }

    private static void readSnapshot(Path file, String key, String expected) throws IOException {
        try (InputStream raw = Files.newInputStream(file); InputStream gzip = new GZIPInputStream(new BufferedInputStream(raw));
                LimitedInputStream bounded = new LimitedInputStream(gzip); DataInputStream in = new DataInputStream(bounded)) {
            new Reader(in, bounded, key, expected).verify();
        }
    }
    public static String read(Path file, String key) throws IOException {
        if (key == null || key.isEmpty()) throw new IOException("receipt key required");
        try (InputStream raw = Files.newInputStream(file); InputStream gzip = new GZIPInputStream(new BufferedInputStream(raw));
                LimitedInputStream bounded = new LimitedInputStream(gzip); DataInputStream in = new DataInputStream(bounded)) {
            Reader reader = new Reader(in, bounded, key, null);
            reader.inspect = true;
            reader.verify();
            // Null when the key is absent. In this mode a present value is not compared, only
            // rejected when blank.
            return reader.actualReceipt;
        }
    }
    /** Immutable snapshot parsed from one native player-data stream. */
    public record Snapshot(int dataVersion, Map<String, String> bukkitValues, int selectedItemSlot) {
        public Snapshot(int dataVersion, Map<String, String> bukkitValues) {
            this(dataVersion, bukkitValues, -1);
        }
        public Snapshot {
            bukkitValues = bukkitValues == null ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(bukkitValues));
            // Slots outside 0 to 8, including the -1 left when the tag is absent, normalize to -1.
            selectedItemSlot = selectedItemSlot >= 0 && selectedItemSlot <= 8
                    ? selectedItemSlot : -1;
        }
    }

    private static final class LimitedInputStream extends InputStream {
        private final InputStream source; private long remaining = MAX_EXPANDED_BYTES;
        private LimitedInputStream(InputStream source) { this.source = source; }
        /**
         * Checks without consuming. Callers reject a declared size before reading, while the read
         * methods deduct what was actually returned.
         */
        private void requireAvailable(long bytes) throws IOException { if (bytes > remaining) throw new IOException("Player data exceeds " + MAX_EXPANDED_BYTES + " expanded bytes"); }
        @Override public int read() throws IOException { int value = source.read(); if (value != -1) { requireAvailable(1); remaining--; } return value; }
        /**
         * A return of 0 or -1 leaves the budget unchanged. The stream fails as soon as the total
         * decompressed output passes the limit.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int read = source.read(buffer, offset, length); if (read > 0) { requireAvailable(read); remaining -= read; } return read; }
    }
    private enum Location { ROOT, BUKKIT_VALUES, OTHER }
    private static final class Reader {
        private final DataInputStream in; private final LimitedInputStream limited; private final String key, expected;
        private final byte[] scratch = new byte[8192]; private boolean inspect;
        private boolean captureAllBukkitValues; private int dataVersion;
        private boolean foundDataVersion;
        private int selectedItemSlot = -1;
        private final Map<String, String> capturedBukkitValues = new LinkedHashMap<>();
        private String actualReceipt; private boolean foundBukkitValues, foundReceipt;
        private Reader(DataInputStream in, LimitedInputStream limited, String key, String expected) { this.in = in; this.limited = limited; this.key = key; this.expected = expected; }
        private void verify() throws IOException {
            // An NBT file starts with a tag type byte, 10 for compound, then the root name, which
            // is read and ignored.
            if (in.readUnsignedByte() != 10) throw new IOException("Player data root must be an NBT compound");
            // Reading one more byte after the root's END tag rejects files with extra content
            // appended.
            in.readUTF(); compound(1, Location.ROOT); if (in.read() != -1) throw new IOException("Trailing data after player data root");
            // Only verify sets expected; verifyAbsent and read accept a missing receipt.
            if (expected != null && !foundReceipt) throw new IOException("Player data receipt is missing");
        }
        private void compound(int depth, Location location) throws IOException {
            checkDepth(depth);
            for (;;) {
                int type = in.readUnsignedByte(); if (type == 0) return; checkType(type);
                String name = in.readUTF();
                // A BukkitValues tag that is not a compound, or that appears twice, is rejected
                // rather than skipped.
                if (location == Location.ROOT && BUKKIT_VALUES.equals(name)) {
                    if (foundBukkitValues || type != 10) throw new IOException("Invalid or duplicate player BukkitValues compound");
                    foundBukkitValues = true; compound(depth + 1, Location.BUKKIT_VALUES); continue;
                }
                if (location == Location.ROOT && captureAllBukkitValues
                        && DATA_VERSION.equals(name)) {
                    // DataVersion is checked only in snapshot mode; other modes skip it as an
                    // ordinary int.
                    if (foundDataVersion || type != 3)
                        throw new IOException("Invalid or duplicate player DataVersion tag");
                    foundDataVersion = true;
                    limited.requireAvailable(Integer.BYTES);
                    dataVersion = in.readInt();
                    continue;
                }
                if (location == Location.ROOT && captureAllBukkitValues
                        && SELECTED_ITEM_SLOT.equals(name) && type == 3) {
                    limited.requireAvailable(Integer.BYTES);
                    selectedItemSlot = in.readInt();
                    continue;
                }
                // This check runs before capture. In snapshot mode key is null, so the receipt is
                // captured like any other string.
                if (location == Location.BUKKIT_VALUES && key != null && key.equals(name)) {
                    if (foundReceipt || type != 8) throw new IOException("Invalid or duplicate player data receipt");
                    String actual = in.readUTF();
                    // In verify and verifyAbsent modes a present receipt fails when none is
                    // expected, when it is empty, or when it differs from expected.
                    if (!inspect && (expected == null || actual.isEmpty()
                            || !expected.equals(actual))) {
                        throw new IOException("Player data receipt does not match the saved receipt");
                    }
                    if (inspect && actual.isBlank()) {
                        throw new IOException("Empty native receipt is ambiguous");
                    }
                    actualReceipt = actual; foundReceipt = true; continue;
                }
                // Only string tags are captured; other BukkitValues entries fall through to
                // payload and are skipped.
                if (location == Location.BUKKIT_VALUES && captureAllBukkitValues && type == 8) {
                    String value = in.readUTF();
                    if (capturedBukkitValues.putIfAbsent(name, value) != null) {
                        throw new IOException("Duplicate BukkitValues string key: " + name);
                    }
                    continue;
                }
                payload(type, depth);
            }
        }
        private void payload(int type, int parentDepth) throws IOException {
            switch (type) {
                // Sizes follow the NBT tag ids: byte 1, short 2, int and float 4, long and double
                // 8. Arrays are a length followed by elements, and strings a modified UTF-8 length
                // prefix followed by the bytes.
                case 1 -> skip(1); case 2 -> skip(2); case 3, 5 -> skip(4);
                case 4, 6 -> skip(8); case 7 -> array(1); case 8 -> in.readUTF();
                case 9 -> list(parentDepth + 1); case 10 -> compound(parentDepth + 1, Location.OTHER);
                case 11 -> array(4); case 12 -> array(8);
                default -> throw new IOException("Unsupported NBT payload type: " + type);
            }
        }
        /**
         * The product is a long so a length near Integer.MAX_VALUE times 8 cannot overflow before
         * the size check.
         */
        private void array(int elementSize) throws IOException { skip((long) length() * elementSize); }
        private void list(int depth) throws IOException {
            checkDepth(depth); int type = in.readUnsignedByte(); checkType(type); int length = length();
            // An empty list may declare END as its element type, but END elements cannot be read.
            if (type == 0 && length != 0) throw new IOException("Nonempty NBT list has END element type");
            int fixed = switch (type) { case 1 -> 1; case 2 -> 2; case 3, 5 -> 4; case 4, 6 -> 8; default -> 0; };
            // Fixed-size elements are skipped in one step. Other types are walked one by one after
            // checking that the count fits the remaining budget, since every such element takes at
            // least one byte.
            if (fixed != 0) skip((long) length * fixed); else { limited.requireAvailable(length); for (int i = 0; i < length; i++) payload(type, depth); }
        }
        /**
         * NBT lengths are signed 32-bit ints; negative values are rejected before skip or the loop
         * sees them.
         */
        private int length() throws IOException { int n = in.readInt(); if (n < 0) throw new IOException("Negative NBT array or list length"); return n; }
        /**
         * The whole skip is checked up front so a huge declared array fails before any of it is
         * read. readFully throws EOFException if the stream ends early.
         */
        private void skip(long bytes) throws IOException { limited.requireAvailable(bytes); while (bytes > 0) { int step = (int) Math.min(bytes, scratch.length); in.readFully(scratch, 0, step); bytes -= step; } }
        private static void checkType(int type) throws IOException { if (type < 0 || type > 12) throw new IOException("Unsupported NBT type: " + type); }
        private static void checkDepth(int depth) throws IOException { if (depth > MAX_DEPTH) throw new IOException("Player data NBT nesting exceeds " + MAX_DEPTH); }
    }
}
