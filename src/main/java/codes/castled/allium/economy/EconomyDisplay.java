/*
 * Renders Money and BigDecimal amounts as text with the configured currency symbol before or after
 * the number, and parses such text back into Money for command input. Full formatting groups
 * thousands and keeps up to two decimals, while the short form abbreviates amounts of one thousand
 * and above. Parsing strips the display form and hands the rest to Money.parseCommand.
 */
package codes.castled.allium.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The configured currency symbol and its placement, used to render and parse amounts.
 */
public record EconomyDisplay(String symbol, boolean suffix) {
    /**
     * Used when no configuration section is given; read also falls back to a "$" prefix for each
     * missing key.
     */
    public static final EconomyDisplay DEFAULT = new EconomyDisplay("$", false);

    public static EconomyDisplay read(ConfigurationSection configuration) {
        if (configuration == null) return DEFAULT;
        return new EconomyDisplay(
                configuration.getString("economy.currency-symbol", "$"),
                configuration.getBoolean("economy.currency-symbol-suffix", false));
    }

    public String format(Money amount) {
        return format(amount.decimal());
    }

    public String format(BigDecimal amount) {
        // US symbols fix comma grouping and a dot decimal whatever the server locale, and at most
        // two decimals show, e.g. 1234.5 formats as 1,234.5.
        DecimalFormat decimal = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        String value = decimal.format(amount.abs());
        // The sign is taken off the number and placed before the symbol, so -1234.5 with a "$"
        // prefix renders as -$1,234.5, and with a suffix as -1,234.5$.
        String sign = amount.signum() < 0 ? "-" : "";
        return sign + (suffix ? value + symbol : symbol + value);
    }

    /**
     * Formats normally when {@code compact} is unset; otherwise formats compactly, so
     * amounts of one thousand or more shorten to at most two decimal places with a K/M/B/T suffix.
     */
    public String formatSign(Money amount, boolean compact) {
        if (!compact) return format(amount);
        return formatShort(amount.decimal());
    }

    public String formatShort(BigDecimal amount) {
        BigDecimal absolute = amount.abs();
        // Below one thousand the full format is used, so 999.99 stays $999.99.
        if (absolute.compareTo(BigDecimal.valueOf(1_000L)) < 0) return format(amount);
        final BigDecimal divisor;
        final String unit;
        if (absolute.compareTo(BigDecimal.valueOf(1_000_000_000_000L)) >= 0) {
            divisor = BigDecimal.valueOf(1_000_000_000_000L); unit = "T";
        } else if (absolute.compareTo(BigDecimal.valueOf(1_000_000_000L)) >= 0) {
            divisor = BigDecimal.valueOf(1_000_000_000L); unit = "B";
        } else if (absolute.compareTo(BigDecimal.valueOf(1_000_000L)) >= 0) {
            divisor = BigDecimal.valueOf(1_000_000L); unit = "M";
        } else {
            divisor = BigDecimal.valueOf(1_000L); unit = "K";
        }
        // Truncates to two decimals and never rounds up: 1,239,999 divided by one million gives
        // 1.23, so $1.23M; 1,500,000 gives 1.5M once trailing zeros are stripped.
        String compact = absolute.divide(divisor, 2, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString() + unit;
        String sign = amount.signum() < 0 ? "-" : "";
        return sign + (suffix ? compact + symbol : symbol + compact);
    }

    /**
     * Accepts the configured display format as well as command-input forms. The configured symbol
     * is stripped once at its configured position, and strictly grouped thousands separators are
     * removed before parsing as command input.
     */
    public Money parsePrice(String raw) {
        String value = raw.trim();
        // Blank input, e.g. "  ", returns zero without calling parseCommand.
        if (value.isEmpty()) return new Money(0L);
        // The symbol is removed once, and only at its configured end, so a prefix display accepts
        // "$5" while "5$" keeps its symbol.
        if (!symbol.isEmpty()) {
            if (suffix && value.endsWith(symbol)) value = value.substring(0, value.length() - symbol.length()).trim();
            else if (!suffix && value.startsWith(symbol)) value = value.substring(symbol.length()).trim();
        }
        // Commas are removed only when every group after the first has exactly three digits:
        // "1,234.50" becomes "1234.50", while "12,34" is left as it is.
        if (value.matches("[0-9]{1,3}(,[0-9]{3})+(\\.[0-9]+)?")) value = value.replace(",", "");
        return Money.parseCommand(value, false);
    }
}
