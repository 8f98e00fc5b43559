/*
 * Turns the two player-entered lines of a trade sign into a validated pay offer, give offer and
 * initial stock, and converts offers to and from a compact pipe-delimited argument string and
 * display text. parse splits off the give line's optional stock suffix, hands each side to
 * parseOffer, and checks money-for-money and stock bounds before the record constructor repeats
 * the same invariants. Money parsing goes through a caller-supplied function or the default
 * symbol-stripping parser, and parseMoneyToken turns its failures into one user-facing message.
 * encodeArgument and decodeArgument round-trip only the owner and both offers; stock is not part
 * of the encoded string.
 */
package codes.castled.allium.sign;

import codes.castled.allium.economy.Money;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * Parses and serialises the two format lines of a trade sign.
 *
 * <p>The first line describes what is paid, the second what is given:
 * either an item ({@code 16 coal}) or a price ({@code $50}). The give line
 * may append {@code :<stock>} to set the initial stock; without it the
 * initial stock is one trade batch.
 *
 * <p>The persisted arguments string has the form
 * {@code <uuid>|<kind>,<amount>,<itemSpec>|<kind>,<amount>,<itemSpec>}.
 * Callers may supply their own money parser or use
 * {@link #parse(String, String)} for the {@code $}-style default.
 */
public record TradeSignSpec(Offer pay, Offer give, long initialStock) {

    /** Upper item amount for one item trade. */
    public static final int MAX_ITEM_BATCH = 2304;

    /** Upper stock for the item side of the trade. */
    public static final long MAX_ITEM_STOCK = 1_000_000L;

    /**
     * Marks whether an Offer carries money or items; the one-letter codes from code() are what
     * encodeArgument writes and decodeArgument reads back.
     */
    public enum Kind {
        MONEY, ITEM;

        /** Compact persisted code. */
        public String code() {
            return this == MONEY ? "M" : "I";
        }

        /** Inverse of {@link #code()}, tolerant of the full names too. */
        public static Kind fromCode(String code) {
            // Matching ignores case, so 'm', 'Money' and 'MONEY' all decode to MONEY; anything
            // else, including null, ends in the exception below.
            if ("M".equalsIgnoreCase(code) || "MONEY".equalsIgnoreCase(code)) return MONEY;
            if ("I".equalsIgnoreCase(code) || "ITEM".equalsIgnoreCase(code)) return ITEM;
            throw new IllegalArgumentException("Unknown trade kind: " + code);
        }
    }

    /** One side of the trade; {@code itemSpec} is empty for money. */
    public record Offer(Kind kind, String itemSpec, long amount) {
        /**
         * Runs for every construction path, including parseOffer, Offer.money, Offer.item and
         * decodeOffer, so a decoded argument string is held to the same rules as typed input.
         */
        public Offer {
            Objects.requireNonNull(kind, "kind");
            // A null spec becomes empty and surrounding whitespace is dropped before the checks,
            // so '  coal ' is stored as 'coal'.
            itemSpec = itemSpec == null ? "" : itemSpec.trim();
            if (amount <= 0) throw new IllegalArgumentException("Trade amount must be positive");
            if (kind == Kind.MONEY) {
                if (!itemSpec.isEmpty()) {
                    throw new IllegalArgumentException("Money offer cannot have an item spec");
                }
            } else {
                // '|' separates the offers in the encoded argument and ':' introduces the stock
                // suffix on the give line, so an item spec holding either could not be read back;
                // commas are allowed because decodeOffer splits with a limit of 3.
                if (itemSpec.isEmpty() || itemSpec.contains("|") || itemSpec.contains(":")) {
                    throw new IllegalArgumentException("Invalid trade item spec: " + itemSpec);
                }
                // Only item amounts are capped; a money amount may be any positive count.
                if (amount > MAX_ITEM_BATCH) {
                    throw new IllegalArgumentException("Item trade amount must be 1.." + MAX_ITEM_BATCH);
                }
            }
        }

        public static Offer money(Money amount) {
            Objects.requireNonNull(amount, "money");
            // The stored amount is the Money's minor value, which formatOffer passes back to new
            // Money when printing.
            return new Offer(Kind.MONEY, "", amount.minor());
        }

        public static Offer item(String itemSpec, int amount) {
            return new Offer(Kind.ITEM, itemSpec, amount);
        }
    }

    /** The decoded persisted arguments string (see {@link #encodeArgument}). */
    public record Encoded(UUID ownerUuid, Offer pay, Offer give) {
    }

    /**
     * Repeats the rules parse enforces, so a spec built directly still cannot trade money for
     * money, cannot start with less than one give batch, and cannot hold more than MAX_ITEM_STOCK
     * items; money stock has no upper limit here.
     */
    public TradeSignSpec {
        Objects.requireNonNull(pay, "pay");
        Objects.requireNonNull(give, "give");
        if (pay.kind() == Kind.MONEY && give.kind() == Kind.MONEY) {
            throw new IllegalArgumentException("Cannot trade money for money");
        }
        if (initialStock < give.amount()) {
            throw new IllegalArgumentException("Initial stock must be at least one trade batch");
        }
        if (give.kind() == Kind.ITEM && initialStock > MAX_ITEM_STOCK) {
            throw new IllegalArgumentException("Initial item stock exceeds limit");
        }
    }

    /**
     * Parses the two lines with the given money parser; without one, prices
     * are parsed with {@code $} and the currency {@code symbol} stripped.
     */
    public static TradeSignSpec parse(String pay, String give, String symbol,
                                      Function<String, Money> priceParser) {
        // A null or blank symbol falls back to '$'; the chosen symbol is used both to recognise
        // price tokens and, in the default parser, to strip them.
        String sym = symbol == null || symbol.isBlank() ? "$" : symbol.trim();
        // Only the default parser uses sym, so a custom priceParser receives the raw token with
        // its symbol still attached.
        Function<String, Money> parse = priceParser != null ? priceParser
                : s -> defaultParseMoney(s, sym);

        // payOffer holds the pay line's offer and becomes the spec's pay side; giveOffer below
        // holds the give line's offer.
        Offer payOffer = parseOffer(pay, sym, parse);

        String givePart = give == null ? "" : give.trim();
        if (givePart.isEmpty()) {
            throw new IllegalArgumentException(
                    "Line 3 must specify what you give (for example '16 coal:64' or '$50:$500').");
        }

        // Line 3 may append ":<stock>" to set the sign's initial
        // inventory; the last colon splits it (item specs cannot contain
        // ':').
        int colon = givePart.lastIndexOf(':');
        String offerPart = givePart;
        String explicitStock = null;
        // colon > 0 ignores a leading colon, and an empty suffix leaves the colon in place: '16
        // coal:' reaches parseOffer unchanged and is rejected because the item name 'coal:'
        // contains ':'.
        if (colon > 0) {
            // Example: '16 coal:64' has its last colon at index 7, giving stock text '64' and
            // offer text '16 coal'; '$50:$500' splits into '$50' and '$500'.
            String stockPart = givePart.substring(colon + 1).trim();
            if (!stockPart.isEmpty()) {
                offerPart = givePart.substring(0, colon).trim();
                explicitStock = stockPart;
            }
        }

        Offer giveOffer = parseOffer(offerPart, sym, parse);
        if (payOffer.kind() == Kind.MONEY && giveOffer.kind() == Kind.MONEY) {
            throw new IllegalArgumentException("Cannot trade money for money.");
        }

        long stock;
        if (explicitStock != null) {
            if (giveOffer.kind() == Kind.MONEY) {
                // A money stock goes through the same price parser as the offer; it is not checked
                // for being above zero here, only against one batch further down.
                stock = parseMoneyToken(explicitStock, parse).minor();
            } else {
                try {
                    stock = Long.parseLong(explicitStock);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Stock amount must be a whole number.");
                }
                // Item stock is range-checked with a message naming the actual bounds; '16
                // coal:10' fails because 10 is below the batch of 16.
                if (stock < giveOffer.amount() || stock > MAX_ITEM_STOCK) {
                    throw new IllegalArgumentException("Initial stock must be between "
                            + giveOffer.amount() + " and " + MAX_ITEM_STOCK + ".");
                }
            }
        } else {
            // Shorthand: the initial stock is one trade batch.
            stock = giveOffer.amount();
        }
        // Mainly catches a money stock smaller than the price, as in '$50:$20', since item stock
        // was already bounded above.
        if (stock < giveOffer.amount()) {
            throw new IllegalArgumentException("Initial stock must cover at least one trade.");
        }
        return new TradeSignSpec(payOffer, giveOffer, stock);
    }

    /** {@link #parse(String, String, String, java.util.function.Function)} with a {@code $}-style parser. */
    public static TradeSignSpec parse(String pay, String give) {
        return parse(pay, give, "$", null);
    }

    /**
     * Classifies one line: a price if either end carries '$' or sym, otherwise '<amount> <item>';
     * any other shape ends in the final exception.
     */
    public static Offer parseOffer(String entered, String sym, Function<String, Money> priceParser) {
        String text = entered == null ? "" : entered.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(
                    "Enter an amount and item (e.g. '16 coal') or price (e.g. '$50').");
        }

        // Price: "$50", "50$", or the currency symbol at either end.
        if (isMoneyToken(text, sym)) {
            // Zero is rejected with its own message; a token the parser cannot read surfaces as
            // the generic price message from parseMoneyToken.
            Money money = parseMoneyToken(text, priceParser);
            if (money.minor() <= 0) throw new IllegalArgumentException("Price must be greater than zero.");
            return Offer.money(money);
        }

        // Only the first space splits, so '16 oak log' gives amount 16 and item 'oak log'; a
        // single word such as 'coal' has no space and falls through to the final exception.
        int space = text.indexOf(' ');
        if (space > 0 && space < text.length() - 1) {
            String amountRaw = text.substring(0, space).trim();
            String item = text.substring(space + 1).trim();
            long amount;
            try {
                // Integer.parseInt rejects values beyond the int range, so '99999999999 coal'
                // reports the whole-number message rather than the range message.
                amount = Integer.parseInt(amountRaw);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Item amount must be a whole number from 1 to "
                        + MAX_ITEM_BATCH + ".");
            }
            if (amount < 1 || amount > MAX_ITEM_BATCH) {
                throw new IllegalArgumentException("Item amount must be from 1 to " + MAX_ITEM_BATCH + ".");
            }
            if (item.isEmpty() || item.contains("|") || item.contains(":")) {
                throw new IllegalArgumentException("Enter a valid item name.");
            }
            return Offer.item(item, (int) amount);
        }

        throw new IllegalArgumentException(
                "Enter '<amount> <item>' (e.g. '16 coal') or a price (e.g. '$50').");
    }

    /**
     * '$' always counts as a price marker, even when sym is a different symbol, so '$50' is a
     * price under any configured currency.
     */
    private static boolean isMoneyToken(String text, String sym) {
        if (text.startsWith("$") || text.endsWith("$")) return true;
        return sym != null && !sym.isEmpty()
                && (text.startsWith(sym) || text.endsWith(sym));
    }

    /**
     * Strips at most one '$' and then at most one copy of sym from either end, so 'USD 5$' with
     * sym 'USD' is reduced to '5' before Money.parse.
     */
    private static Money defaultParseMoney(String s, String sym) {
        String cleaned = s.trim();
        if (cleaned.startsWith("$")) {
            cleaned = cleaned.substring(1).trim();
        } else if (cleaned.endsWith("$")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        if (sym != null && !sym.isEmpty()) {
            if (cleaned.startsWith(sym)) cleaned = cleaned.substring(sym.length()).trim();
            else if (cleaned.endsWith(sym)) cleaned = cleaned.substring(0, cleaned.length() - sym.length()).trim();
        }
        return Money.parse(cleaned, false);
    }

    /**
     * NumberFormatException is an IllegalArgumentException and is caught too, but other exception
     * types from a custom parser pass through unchanged.
     */
    private static Money parseMoneyToken(String text, Function<String, Money> priceParser) {
        try {
            return priceParser.apply(text);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IllegalArgumentException("Enter a valid price greater than zero.");
        }
    }

    /** {@code <uuid>|<payCode>,<payAmount>,<payItem>|<giveCode>,<giveAmount>,<giveItem>} */
    public static String encodeArgument(UUID ownerUuid, Offer pay, Offer give) {
        Objects.requireNonNull(ownerUuid, "ownerUuid");
        Objects.requireNonNull(pay, "pay");
        Objects.requireNonNull(give, "give");
        // A money offer's empty item spec leaves a trailing comma, as in
        // '<uuid>|M,5000,|I,16,coal'.
        return ownerUuid + "|"
                + pay.kind().code() + "," + pay.amount() + "," + pay.itemSpec() + "|"
                + give.kind().code() + "," + give.amount() + "," + give.itemSpec();
    }

    public static Encoded decodeArgument(String argument) {
        if (argument == null || argument.isBlank()) throw new IllegalArgumentException("Missing trade sign argument");
        // Limit -1 keeps trailing empty fields, so the part count stays exact.
        String[] parts = argument.split("\\|", -1);
        if (parts.length != 3) throw new IllegalArgumentException("Malformed trade sign argument");
        // UUID.fromString throws IllegalArgumentException on a malformed owner, matching the other
        // decode failures.
        UUID id = UUID.fromString(parts[0]);
        Offer pay = decodeOffer(parts[1]);
        Offer give = decodeOffer(parts[2]);
        if (pay.kind() == Kind.MONEY && give.kind() == Kind.MONEY) {
            throw new IllegalArgumentException("Cannot trade money for money");
        }
        return new Encoded(id, pay, give);
    }

    private static Offer decodeOffer(String text) {
        // Limit 3 keeps the empty money spec as a third part and lets an item spec keep any commas
        // after the second one.
        String[] parts = text.split(",", 3);
        if (parts.length != 3) throw new IllegalArgumentException("Malformed trade offer");
        // The Offer constructor revalidates kind, amount and spec, so a stored string that breaks
        // those rules throws instead of producing an offer; a non-numeric amount throws
        // NumberFormatException.
        return new Offer(Kind.fromCode(parts[0]), parts[2], Long.parseLong(parts[1]));
    }

    /** {@code "$50"} for money, {@code "16 coal"} for items. */
    public static String formatOffer(Offer offer, Function<Money, String> formatter) {
        if (offer.kind() == Kind.MONEY) {
            return formatter.apply(new Money(offer.amount()));
        }
        // Items print lowercased with Locale.ROOT so output does not vary with the default locale:
        // '16 COAL' becomes '16 coal'.
        return offer.amount() + " " + offer.itemSpec().toLowerCase(Locale.ROOT);
    }

    /** The stock line: the offer followed by {@code :<stock>}. */
    public static String formatStockLine(Offer give, long stock, Function<Money, String> formatter) {
        String offerText = formatOffer(give, formatter);
        // Negative stock prints as zero; item stock prints as a bare number, so an item line reads
        // like the input form '16 coal:64'.
        String stockText = give.kind() == Kind.MONEY
                ? formatter.apply(new Money(Math.max(0, stock)))
                : Long.toString(Math.max(0, stock));
        return offerText + ":" + stockText;
    }
}
