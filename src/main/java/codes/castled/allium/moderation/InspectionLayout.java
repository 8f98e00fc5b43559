/*
 * Maps between a player's inventory slots and the chest-style views used to inspect them, and
 * builds the length-capped strings used for GUI titles and audit details. On valid slots the two
 * converters are inverses. The three-argument overloads add the held-item rule for the inventory
 * view: the selected hotbar stack moves to the main-hand cell and its usual cell is locked. All
 * methods are static and keep no state, so the held hotbar slot must be passed to every call that
 * depends on it. Titles and details are built from sanitizeToken output.
 */
package codes.castled.allium.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Slot mapping, GUI titles and audit details for inventory and ender chest inspection
 * views.
 */
public final class InspectionLayout {
    /**
     * Five rows of nine. Cells 0–40 show player slots 0–40, and cells 41–44 are extra, with 41
     * doubling as the main-hand display.
     */
    public static final int INVSEE_GUI_SIZE = 45;
    public static final int INVSEE_PLAYER_SLOT_COUNT = 41;
    public static final int INVSEE_LOCKED_START = 41;
    public static final int INVSEE_LOCKED_END = 44;
    public static final int MAIN_HAND_GUI_SLOT = 41;
    public static final int STORAGE_GUI_CELLS = 36;
    public static final int ENDERCHEST_GUI_SIZE = 27;
    public static final int MAX_GUI_TITLE_LENGTH = 32;
    public static final int MAX_AUDIT_DETAIL_LENGTH = 512;

    private InspectionLayout() {
    }

    public enum InspectionType {
        INVSEE,
        ENDERCHEST
    }

    public enum InspectionMode {
        SELF,
        ONLINE,
        OFFLINE
    }

    public record ItemSummary(String material, int amount, boolean hasMeta) {
        public static final ItemSummary EMPTY = new ItemSummary("AIR", 0, false);

        /**
         * Any empty input collapses to the canonical form. For example, (" stone ", 0, true)
         * becomes ("AIR", 0, false), which equals EMPTY.
         */
        public ItemSummary {
            material = material == null || material.isBlank()
                    ? "AIR"
                    : material.trim().toUpperCase(Locale.ROOT);
            if (amount <= 0 || "AIR".equals(material)) {
                material = "AIR";
                amount = 0;
                hasMeta = false;
            }
        }

        public boolean isEmpty() {
            return amount <= 0 || "AIR".equals(material);
        }

        public String compact() {
            // (STONE, 64, true) gives "64xSTONE*", where the asterisk marks an item with meta.
            return isEmpty() ? "EMPTY" : amount + "x" + material + (hasMeta ? "*" : "");
        }
    }

    /** A single before/after slot change. */
    public record SlotDelta(int playerSlot, ItemSummary before, ItemSummary after) {
        public SlotDelta {
            // Nulls become EMPTY so audit formatting can call compact on both sides without a null
            // check.
            before = before == null ? ItemSummary.EMPTY : before;
            after = after == null ? ItemSummary.EMPTY : after;
        }
    }

    public static int guiSize(InspectionType type) {
        Objects.requireNonNull(type, "type");
        return type == InspectionType.INVSEE ? INVSEE_GUI_SIZE : ENDERCHEST_GUI_SIZE;
    }

    public static int slotCount(InspectionType type) {
        Objects.requireNonNull(type, "type");
        // The inventory view shows 45 cells but only 41 player slots. For the ender chest both are
        // 27.
        return type == InspectionType.INVSEE ? INVSEE_PLAYER_SLOT_COUNT : ENDERCHEST_GUI_SIZE;
    }

    public static boolean isLockedUiSlot(InspectionType type, int guiSlot) {
        Objects.requireNonNull(type, "type");
        // Locks cells 41–44 when the held slot is unknown.
        return type == InspectionType.INVSEE
                && guiSlot >= INVSEE_LOCKED_START
                && guiSlot <= INVSEE_LOCKED_END;
    }

    /** Converts a top-inventory UI slot to the corresponding {@code PlayerInventory} slot. */
    public static int toPlayerSlot(InspectionType type, int guiSlot) {
        Objects.requireNonNull(type, "type");
        if (guiSlot < 0 || guiSlot >= guiSize(type) || isLockedUiSlot(type, guiSlot)) {
            return -1;
        }
        if (type == InspectionType.ENDERCHEST) {
            return guiSlot;
        }
        // GUI rows 0–2 hold storage slots 9–35 and row 3 holds the hotbar. GUI 5 maps to slot 14,
        // and GUI 30 maps to slot 3.
        if (guiSlot < 27) {
            return guiSlot + 9;
        }
        if (guiSlot < 36) {
            return guiSlot - 27;
        }
        // Armor is reversed so the helmet (slot 39) sits in the row's first cell.
        return switch (guiSlot) {
            case 36 -> 39;
            case 37 -> 38;
            case 38 -> 37;
            case 39 -> 36;
            case 40 -> 40;
            default -> -1;
        };
    }

    /** Converts a {@code PlayerInventory} slot to the corresponding top-inventory UI slot. */
    public static int toGuiSlot(InspectionType type, int playerSlot) {
        Objects.requireNonNull(type, "type");
        if (playerSlot < 0 || playerSlot >= slotCount(type)) {
            return -1;
        }
        if (type == InspectionType.ENDERCHEST) {
            return playerSlot;
        }
        // Inverse of toPlayerSlot: slot 3 maps to GUI 30 and slot 14 maps to GUI 5.
        if (playerSlot <= 8) {
            return playerSlot + 27;
        }
        if (playerSlot <= 35) {
            return playerSlot - 9;
        }
        return switch (playerSlot) {
            case 36 -> 39; // boots
            case 37 -> 38; // leggings
            case 38 -> 37; // chestplate
            case 39 -> 36; // helmet
            case 40 -> 40; // offhand
            default -> -1;
        };
    }

    /**
     * For /invsee, places the selected hotbar stack in the main-hand slot. Invalid
     * selections fall back to the ordinary slot mapping.
     */
    public static int toGuiSlot(InspectionType type, int playerSlot, int heldHotbarSlot) {
        // With held slot 2, player slot 2 maps to 41 instead of 29, and every other slot maps as
        // usual.
        if (type == InspectionType.INVSEE && validHeld(heldHotbarSlot) && playerSlot == heldHotbarSlot) {
            return MAIN_HAND_GUI_SLOT;
        }
        return toGuiSlot(type, playerSlot);
    }

    public static int heldMarkerGuiSlot(InspectionType type, int heldHotbarSlot) {
        // The marker is the cell where the held stack would normally appear, for example 29 for
        // held slot 2. The result is -1 for the ender chest or an invalid held slot.
        return type == InspectionType.INVSEE && validHeld(heldHotbarSlot)
                ? toGuiSlot(type, heldHotbarSlot)
                : -1;
    }

    /** Stateful invsee locking: the held-source marker is locked, but it is never the main hand. */
    public static boolean isLockedUiSlot(InspectionType type, int guiSlot, int heldHotbarSlot) {
        // With held slot 2, cell 41 becomes editable and cell 29 is locked. Cells 42–44 stay
        // locked through the fallback.
        if (type == InspectionType.INVSEE && validHeld(heldHotbarSlot)) {
            if (guiSlot == MAIN_HAND_GUI_SLOT) {
                return false;
            }
            if (guiSlot == heldMarkerGuiSlot(type, heldHotbarSlot)) {
                return true;
            }
        }
        return isLockedUiSlot(type, guiSlot);
    }

    public static boolean validHeld(int heldHotbarSlot) {
        return heldHotbarSlot >= 0 && heldHotbarSlot <= 8;
    }

    /** Stable slot names for audit details. */
    public static String slotLabel(InspectionType type, int playerSlot) {
        // Labels depend only on the slot number and ignore the held slot. Out-of-range slots
        // become "unknown[n]".
        Objects.requireNonNull(type, "type");
        if (type == InspectionType.ENDERCHEST) {
            return playerSlot >= 0 && playerSlot < ENDERCHEST_GUI_SIZE
                    ? "ec[" + playerSlot + "]"
                    : "unknown[" + playerSlot + "]";
        }
        if (playerSlot >= 0 && playerSlot <= 8) {
            return "hotbar[" + playerSlot + "]";
        }
        if (playerSlot >= 9 && playerSlot <= 35) {
            return "inv[" + playerSlot + "]";
        }
        return switch (playerSlot) {
            case 36 -> "armor[boots]";
            case 37 -> "armor[leggings]";
            case 38 -> "armor[chestplate]";
            case 39 -> "armor[helmet]";
            case 40 -> "offhand";
            default -> "unknown[" + playerSlot + "]";
        };
    }

    /** Cleans an identifier-sized token before safe insertion into a GUI title or audit key. */
    public static String sanitizeToken(String raw, int maxLength) {
        // A null or empty input, or a non-positive maxLength, yields an empty string.
        if (raw == null || raw.isEmpty() || maxLength <= 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), maxLength));
        boolean previousSpace = false;
        // The loop stops once maxLength characters are written. The trim afterwards can make the
        // result shorter.
        for (int i = 0; i < raw.length() && out.length() < maxLength; i++) {
            char c = raw.charAt(i);
            // Printable characters other than DEL are kept, and runs of spaces collapse to one.
            if (c >= ' ' && c != 0x7F && c != '\n' && c != '\r' && c != '\t') {
                boolean space = c == ' ';
                if (!space || !previousSpace) {
                    out.append(c);
                }
                previousSpace = space;
            } else if (Character.isWhitespace(c) && !previousSpace && out.length() > 0) {
                out.append(' ');
                previousSpace = true;
            }
        }
        return out.toString().trim();
    }

    public static String formatAuditDetail(
            InspectionType type,
            InspectionMode mode,
            boolean editable,
            String infoToken,
            List<SlotDelta> deltas
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        StringBuilder detail = new StringBuilder();
        detail.append("type=").append(type.name())
                .append(" mode=").append(mode.name())
                .append(" editable=").append(editable);
        String token = sanitizeToken(infoToken, 128);
        if (!token.isEmpty()) {
            detail.append(" info=").append(token);
        }
        // With no deltas, only the header is returned, capped at 512.
        if (deltas == null || deltas.isEmpty()) {
            return detail.length() <= MAX_AUDIT_DETAIL_LENGTH
                    ? detail.toString()
                    : detail.substring(0, MAX_AUDIT_DETAIL_LENGTH);
        }

        List<String> changes = new ArrayList<>();
        int omitted = 0;
        // For example, the header "type=INVSEE mode=ONLINE editable=true" is 37 characters. Adding
        // " changes=" (9) leaves a budget of 466.
        int remaining = MAX_AUDIT_DETAIL_LENGTH - (detail + " changes=").length();
        for (SlotDelta delta : deltas) {
            String change = slotLabel(type, delta.playerSlot())
                    + ":" + delta.before().compact()
                    + "->" + delta.after().compact();
            // "hotbar[0]:EMPTY->64xSTONE" costs 25 as the first change and 26 after that, counting
            // the comma.
            int cost = (changes.isEmpty() ? 0 : 1) + change.length();
            // Reserve room for the omission marker while more changes follow.
            int markerReserve = (changes.size() + 1) < deltas.size() ? 20 : 0;
            if (remaining - cost < markerReserve || cost > remaining) {
                // The count covers this delta and every later one. Listing stops at the first
                // change that does not fit, even if a later, shorter one would.
                omitted = deltas.size() - changes.size();
                break;
            }
            changes.add(change);
            remaining -= cost;
        }
        detail.append(" changes=").append(String.join(",", changes));
        if (omitted > 0) {
            String marker = ",+" + omitted + "more";
            // The marker is appended only if it fits.
            if (detail.length() + marker.length() <= MAX_AUDIT_DETAIL_LENGTH) {
                detail.append(marker);
            }
        }
        return detail.length() <= MAX_AUDIT_DETAIL_LENGTH
                ? detail.toString()
                : detail.substring(0, MAX_AUDIT_DETAIL_LENGTH);
    }

    /**
     * Builds a title that fits {@link #MAX_GUI_TITLE_LENGTH}: it first tries the full labels,
     * then the short labels, and only then truncates the player name. Missing names use a
     * fallback.
     */
    public static String formatGuiTitle(
            InspectionType type,
            InspectionMode mode,
            boolean editable,
            String targetName,
            String rawPrefix
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        // The prefix is used as given, without sanitizing, so a long prefix pushes the title
        // straight to the truncation step.
        String prefix = rawPrefix == null ? "" : rawPrefix;
        // The name is capped at 16 characters, and "Player" stands in when nothing printable
        // remains.
        String target = sanitizeToken(targetName, 16);
        if (target.isEmpty()) {
            target = "Player";
        }
        String fullLabel = type == InspectionType.INVSEE ? "Inventory" : "Ender Chest";
        String shortLabel = type == InspectionType.INVSEE ? "Inv" : "EC";
        String fullMode = mode == InspectionMode.OFFLINE ? " [Offline]" : "";
        String shortMode = mode == InspectionMode.OFFLINE ? " [Off]" : "";
        String fullAccess = editable ? " (Edit)" : " (Read-Only)";
        String shortAccess = editable ? " (Edit)" : " (RO)";

        // Example, offline and read-only with a 16-character name: full is 11+16+10+12 = 49 and
        // shortFull is 5+16+10+12 = 43. compact is 5+16+6+5 = 32, so compact is returned.
        String full = prefix + fullLabel + ": " + target + fullMode + fullAccess;
        if (full.length() <= MAX_GUI_TITLE_LENGTH) {
            return full;
        }
        String shortFull = prefix + shortLabel + ": " + target + fullMode + fullAccess;
        if (shortFull.length() <= MAX_GUI_TITLE_LENGTH) {
            return shortFull;
        }
        String shortPrefix = prefix + shortLabel + ": ";
        String shortSuffix = shortMode + shortAccess;
        String compact = shortPrefix + target + shortSuffix;
        if (compact.length() <= MAX_GUI_TITLE_LENGTH) {
            return compact;
        }
        // At least one name character is kept. The final substring handles a prefix long enough
        // that even that overflows 32.
        int remaining = Math.max(1, MAX_GUI_TITLE_LENGTH - shortPrefix.length() - shortSuffix.length());
        String truncated = shortPrefix + (target.length() > remaining ? target.substring(0, remaining) : target)
                + shortSuffix;
        return truncated.length() <= MAX_GUI_TITLE_LENGTH
                ? truncated
                : truncated.substring(0, MAX_GUI_TITLE_LENGTH);
    }
}
