/*
 * Describes what a sign does and carries it in a compact colon-separated string. The compact
 * constructor checks and normalises the argument for each type, so every instance holds a
 * canonical argument and a consistent price and override pair, whether it was built directly or
 * through decode. encode always writes the newest layout, tagged "3". decode also reads the older
 * "1" and "2" layouts, fills in the fields they lack, and passes the result through the same
 * constructor, turning any rejection into an empty Optional.
 */
package codes.castled.allium.sign;

import codes.castled.allium.economy.Money;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * priceOverride must be true whenever price is positive. It may also be true at zero price, except
 * on COLOR and TRADE signs.
 */
public record SignIdentity(UUID id, Type type, String argument, boolean publicWarp, Money price, boolean priceOverride) {
    public enum Type { COLOR, WARP, KIT, BALANCE, HEAL, REPAIR, DISPOSAL, WORKBENCH, ANVIL, CARTOGRAPHY, GRINDSTONE, LOOM, SMITHING, MAIL, INFO, GAMEMODE, TIME, WEATHER, RANDOMTELEPORT, FREE, ENCHANT, SPAWNMOB, BUY, SELL, TRADE;
        /**
         * Trims the input, accepts "colour" and "rtp" as aliases, and otherwise matches a constant
         * name case-insensitively, so " Kit " gives KIT. An unknown name throws
         * IllegalArgumentException from valueOf, which decode catches.
         */
        public static Type parse(String value) {
            String raw = value.trim();
            if (raw.equalsIgnoreCase("colour")) return COLOR;
            if (raw.equalsIgnoreCase("rtp")) return RANDOMTELEPORT;
            return Type.valueOf(raw.toUpperCase(Locale.ROOT));
        }
        /**
         * Lower-case constant name, used as the type token in encode and in error messages; parse
         * reads it back.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }
    public SignIdentity(UUID id, Type type, String argument, boolean publicWarp) {
        this(id, type, argument, publicWarp, new Money(0), false);
    }
    /**
     * Infers the override flag from the price: a positive price sets it, and zero leaves it false.
     * A null price still fails the null check in the compact constructor.
     */
    public SignIdentity(UUID id, Type type, String argument, boolean publicWarp, Money price) {
        this(id, type, argument, publicWarp, price, price != null && price.minor() > 0);
    }
    public SignIdentity {
        Objects.requireNonNull(id); Objects.requireNonNull(type); Objects.requireNonNull(argument); Objects.requireNonNull(price);
        // Negative prices are always rejected, and a COLOR sign may carry neither a price nor an
        // override.
        if (price.minor() < 0 || ((price.minor() > 0 || priceOverride) && type == Type.COLOR)) throw new IllegalArgumentException("invalid price");
        if (price.minor() > 0 && !priceOverride) throw new IllegalArgumentException("positive price requires priceOverride");
        // A blank repair mode defaults to "hand". Any other value is lower-cased and must be
        // "hand" or "all", so "ALL" becomes "all".
        if (type == Type.REPAIR) { argument = argument.isBlank() ? "hand" : argument.toLowerCase(Locale.ROOT); if (!Set.of("hand", "all").contains(argument)) throw new IllegalArgumentException("invalid repair mode"); }
        if (type == Type.GAMEMODE) argument = normalizeGameMode(argument);
        if (type == Type.TIME) argument = normalizeTime(argument);
        if (type == Type.WEATHER) argument = normalizeWeather(argument);
        if (type == Type.FREE) { argument = argument.trim(); if (argument.isEmpty()) throw new IllegalArgumentException("item required"); }
        // Needs a '|' with text on both sides: "a|b" passes, while "|b" (split 0) and "a|" (split
        // at the last index) fail.
        if (type == Type.ENCHANT) { int split = argument.indexOf('|'); if (split <= 0 || split >= argument.length() - 1) throw new IllegalArgumentException("enchant sign requires item and enchantment"); }
        if (type == Type.SPAWNMOB) {
            int split = argument.indexOf('|'); if (split <= 0 || split >= argument.length() - 1) throw new IllegalArgumentException("spawnmob sign requires amount and mob");
            // A non-numeric amount throws NumberFormatException, a subclass of
            // IllegalArgumentException, so decode treats it like any other rejection. For example,
            // "5|zombie" gives amount 5.
            int amount = Integer.parseInt(argument.substring(0, split)); if (amount < 1 || amount > 256) throw new IllegalArgumentException("invalid spawnmob amount");
        }
        if (type == Type.BUY || type == Type.SELL) {
            int split = argument.indexOf('|'); if (split <= 0 || split >= argument.length() - 1) throw new IllegalArgumentException(type.key() + " sign requires amount and item");
            int amount = Integer.parseInt(argument.substring(0, split));
            // Accepted amounts run from 1 to 2304 inclusive.
            if (amount < 1 || amount > 2304) throw new IllegalArgumentException("invalid " + type.key() + " amount");
            // The split check only proves the item part is non-empty; this line also rejects a
            // whitespace-only item such as "4| ".
            if (argument.substring(split + 1).isBlank()) throw new IllegalArgumentException(type.key() + " sign requires item");
            if (price.minor() <= 0) throw new IllegalArgumentException(type.key() + " sign requires positive price");
        }
        if (type == Type.TRADE) {
            // Called only as a check, and its result is discarded. A trade sign's price must stay
            // zero with no override.
            TradeSignSpec.decodeArgument(argument);
            if (price.minor() != 0 || priceOverride) throw new IllegalArgumentException("trade sign carries price inside its trade spec");
        }
        // An empty zone is allowed; any other zone must be 1 to 32 letters, digits, '_' or '-'.
        if (type == Type.RANDOMTELEPORT && !argument.isEmpty() && !argument.matches("[a-zA-Z0-9_-]{1,32}")) throw new IllegalArgumentException("invalid randomteleport zone");
        // && binds tighter than ||, so this rejects any argument over 256 characters, and it
        // rejects the public flag on every type except WARP.
        if (argument.length() > 256 || publicWarp && type != Type.WARP) throw new IllegalArgumentException("invalid sign argument");
        // An empty destination fails here too, because the pattern needs at least one character.
        if ((type == Type.WARP || type == Type.KIT) && !argument.matches("[a-zA-Z0-9_-]{1,32}")) throw new IllegalArgumentException("destination required");
    }
    public static String normalizeGameMode(String value) {
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Substring checks run in this order, and an empty or null value maps to survival. For
        // example, "Creative" and "1" both give "creative".
        if (mode.isEmpty() || mode.equals("0") || mode.contains("survi")) return "survival";
        if (mode.equals("1") || mode.contains("creat")) return "creative";
        if (mode.equals("2") || mode.contains("advent")) return "adventure";
        if (mode.equals("3") || mode.contains("spec")) return "spectator";
        throw new IllegalArgumentException("invalid gamemode: " + value);
    }
    public static String normalizeTime(String value) {
        String time = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (time.isEmpty()) return "";
        if (time.equals("day") || time.equals("night")) return time;
        throw new IllegalArgumentException("invalid time: " + value);
    }
    public static String normalizeWeather(String value) {
        String mode = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (mode.isEmpty()) return "";
        // Aliases fold to two canonical values: "clear" gives "sun" and "rain" gives "storm". An
        // empty value passes through unchanged.
        if (mode.equals("sun") || mode.equals("clear")) return "sun";
        if (mode.equals("storm") || mode.equals("rain")) return "storm";
        throw new IllegalArgumentException("invalid weather: " + value);
    }
    /**
     * Writes seven fields: tag 3, id, type key, public flag as 0 or 1, the argument in URL-safe
     * Base64 without padding so that a ':' inside it cannot break the split, the price in minor
     * units, and the override flag as 0 or 1.
     */
    public String encode() { return "3:" + id + ":" + type.key() + ":" + (publicWarp ? "1" : "0") + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(argument.getBytes(StandardCharsets.UTF_8)) + ":" + price.minor() + ":" + (priceOverride ? "1" : "0"); }
    public static Optional<SignIdentity> decode(String value) {
        // Strings over 1024 characters are refused before any parsing.
        if (value == null || value.length() > 1024) return Optional.empty();
        // The split limit of -1 keeps trailing empty fields, so an empty argument still counts as
        // a part. Part count and tag choose the layout: 5 parts for v1 (zero price, repair forced
        // to "hand"), 6 for v2 (override inferred as price > 0) and 7 for v3 (explicit flag). A
        // bad UUID, Base64 text, number or type name throws an IllegalArgumentException subclass
        // and ends in the empty result below.
        try { String[] parts = value.split(":", -1); boolean v1 = parts.length == 5 && parts[0].equals("1"); boolean v2 = parts.length == 6 && parts[0].equals("2"); boolean v3 = parts.length == 7 && parts[0].equals("3"); if (!(v1 || v2 || v3) || !Set.of("0", "1").contains(parts[3])) return Optional.empty(); if (v3 && !Set.of("0", "1").contains(parts[6])) return Optional.empty(); Type type = Type.parse(parts[2]); String argument = new String(Base64.getUrlDecoder().decode(parts[4]), StandardCharsets.UTF_8); if (v1 && type == Type.REPAIR) argument = "hand"; Money price = new Money(v1 ? 0 : Long.parseLong(parts[5])); boolean override = v3 ? parts[6].equals("1") : price.minor() > 0; return Optional.of(new SignIdentity(UUID.fromString(parts[1]), type, argument, parts[3].equals("1"), price, override)); }
        catch (IllegalArgumentException e) { return Optional.empty(); }
    }
}
