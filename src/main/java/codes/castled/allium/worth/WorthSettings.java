/*
 * Holds the selling configuration (per-item prices, permission-based multipliers and a few sale
 * switches) and builds it from a YAML section. read walks the config and normalizes every item
 * name with key. It resolves each name to a Material, turns each value into a two-decimal number
 * through the private price helper, and hands the collections to the record constructor, which
 * copies them and checks their ranges. Lookups by Material go through the same key normalization,
 * so any spelling of an item in worth.yml meets the same entry. Most problems while reading go to
 * the caller's consumer and skip the entry; the constructor's range checks throw
 * IllegalArgumentException instead.
 */
package codes.castled.allium.worth;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * The data of the worth.yml file - what every item sells for and the
 * rules around selling.
 *
 * <p>
 * A price of zero or more means the item can be sold, a negative price
 * means it cannot, and a missing item cannot be sold either. A player's
 * sell multiplier is the highest of the granted categories, never below
 * the default one.
 *
 * @param prices          item to price, keys as {@link #key(Material)}
 * @param multipliers     permission category to multiplier
 * @param allowNamedItems whether items with their own display name may be sold
 * @param tradeInStacks   items that are traded in whole stacks, keys as {@link #key(String)}
 * @param confirmBulkSeconds seconds a bulk sale may be confirmed in, 0 to 300
 * @param allowCreative   whether selling is allowed in creative mode
 */
public record WorthSettings(
		Map<String, BigDecimal> prices,
		Map<String, BigDecimal> multipliers,
		boolean allowNamedItems,
		Set<String> tradeInStacks,
		int confirmBulkSeconds,
		boolean allowCreative
) {

	/** Permission prefix of the per-player sell multiplier categories. */
	public static final String MULTIPLIER_PERMISSION = "allium.sell.multiplier.";

	/** The highest price worth.yml may hold. */
	public static final BigDecimal MAX_PRICE = BigDecimal.valueOf(1_000_000_000L);

	public WorthSettings {
		// The copies are immutable, so later changes to the collections passed in never reach the
		// record; Map.copyOf and Set.copyOf also reject null keys and values with a
		// NullPointerException.
		prices = Map.copyOf(prices);
		multipliers = Map.copyOf(multipliers);
		tradeInStacks = Set.copyOf(tradeInStacks);
		// The checks run after the copy, so they see the values the record will hold; a
		// confirm-bulk-seconds outside 0..300 read from worth.yml reaches this point and throws
		// rather than being reported.
		if(confirmBulkSeconds < 0 || confirmBulkSeconds > 300) {
			throw new IllegalArgumentException("confirm-bulk-seconds must be 0 to 300");
		}
		for(Map.Entry<String, BigDecimal> category : multipliers.entrySet()) {
			// Both ends are inclusive: a multiplier of exactly 1000 passes and 1000.01 fails.
			if(category.getValue().signum() < 0 || category.getValue().compareTo(BigDecimal.valueOf(1000L)) > 0) {
				throw new IllegalArgumentException("multiplier " + category.getKey() + " must be 0 to 1000");
			}
		}
	}

	/**
	 * Normalizes an item name for the prices map: lowercase, the
	 * "minecraft:" prefix away, underscores away - "WHEAT", "wheat" and
	 * "minecraft:wheat" find the same price.
	 *
	 * @param name a material name or a plugin's item key
	 * @return the normalized key
	 */
	public static String key(String name) {
		// Example: " minecraft:OAK_LOG " becomes "minecraft:oak_log", loses the prefix to
		// "oak_log" and ends as "oaklog"; Locale.ROOT keeps the lowercasing independent of the
		// server's default locale.
		String key = name.trim().toLowerCase(Locale.ROOT);
		if(key.startsWith("minecraft:")) {
			key = key.substring("minecraft:".length());
		}
		return key.replace("_", "");
	}

	/**
	 * The normalized key of a material.
	 *
	 * @param material the material
	 * @return the normalized key
	 */
	public static String key(Material material) {
		return key(material.name());
	}

	/**
	 * Reads worth.yml.
	 *
	 * <p>
	 * Unknown names are reported through {@code problem} and ignored.
	 * Two inputs spelled differently for one item are resolved by last
	 * wins; malformed prices are ignored and the item cannot be sold.
	 *
	 * @param config  the worth.yml content
	 * @param resolve looks up a name the material list does not know,
	 *                {@code null} if nothing by that name exists
	 * @param problem receives each problem
	 * @return the settings
	 */
	public static WorthSettings read(
			ConfigurationSection config,
			Function<String, Material> resolve,
			Consumer<String> problem) {
		// Index of every non-legacy material under its normalized key, built once per read so each
		// config name is a single map lookup; the caller's resolver is only asked when this index
		// misses.
		Map<String, Material> materials = new LinkedHashMap<>();
		for(Material material : Material.values()) {
			if(!material.name().startsWith("LEGACY_")) {//legacy materials are skipped
				materials.put(key(material), material);
			}
		}

		Map<String, BigDecimal> prices = new LinkedHashMap<>();
		ConfigurationSection worth = config.getConfigurationSection("worth");
		if(worth != null) {
			for(String name : worth.getKeys(false)) {
				Material material = materials.get(key(name));
				if(material == null) {
					material = resolve.apply(name);
				}
				if(material == null) {
					problem.accept("worth.yml names no item '" + name + "'; it is ignored");
					continue;
				}
				Object value = worth.get(name);
				// Example: a section holding only "a: 5" uses 5; one holding "a: 5" and "*: 3"
				// uses 3; several entries without "*" leave value null and the item is skipped
				// without a problem report.
				if(value instanceof ConfigurationSection variants) {//a section of variants: its only value, else the "*" entry
					Set<String> cases = variants.getKeys(false);
					value = cases.size() == 1 ? variants.get(cases.iterator().next()) : variants.get("*");
					if(value == null) {
						continue;
					}
				}
				BigDecimal price = price(value, name, problem);
				if(price != null) {
					// Keying by the resolved material, not by the spelling in the file, is what
					// makes "WHEAT" and "minecraft:wheat" land on one entry, the later one
					// overwriting the earlier.
					prices.put(key(material), price);
				}
			}
		}

		Map<String, BigDecimal> multipliers = new LinkedHashMap<>();
		ConfigurationSection categories = config.getConfigurationSection("multipliers");
		if(categories != null) {
			for(String name : categories.getKeys(false)) {
				// Multipliers go through the same parser as prices, so they are rounded to two
				// decimals and capped at MAX_PRICE; their keys are lowercased to match the
				// permission nodes built in multiplier.
				BigDecimal multiplier = price(categories.get(name), "multipliers." + name, problem);
				if(multiplier != null) {
					multipliers.put(name.toLowerCase(Locale.ROOT), multiplier);
				}
			}
		}

		Set<String> stacks = new LinkedHashSet<>();
		// Stack names are only normalized, never checked against the materials, so an unknown name
		// is kept silently and simply never matches in stacksOnly.
		for(String name : config.getStringList("trade-in-stacks")) {
			stacks.add(key(name));
		}

		return new WorthSettings(
				prices,
				multipliers,
				config.getBoolean("allow-named-items", false),
				stacks,
				config.getInt("confirm-bulk-seconds", 15),
				config.getBoolean("allow-creative", false));
	}

	/**
	 * Returns null when the entry must be skipped and a two-decimal value otherwise. Any negative
	 * input collapses to -1, the marker that price(Material) treats as not sellable, so neither
	 * the cap nor rounding applies to it; a null value becomes the text "null" and is reported as
	 * not a number.
	 */
	@Nullable private static BigDecimal price(Object value, String name, Consumer<String> problem) {
		try {
			BigDecimal price = new BigDecimal(String.valueOf(value).trim());
			if(price.signum() < 0) {
				return BigDecimal.ONE.negate();
			}
			if(price.compareTo(MAX_PRICE) > 0) {
				problem.accept("worth.yml " + name + " " + value + " is above the highest price, "
						+ MAX_PRICE.toPlainString() + "; it is ignored");
				return null;
			}
			// Example: "12.345" rounds HALF_UP to 12.35 and is reported; "3" becomes 3.00, which
			// compareTo finds equal to 3, so nothing is reported.
			BigDecimal rounded = price.setScale(2, RoundingMode.HALF_UP);
			if(rounded.compareTo(price) != 0) {
				problem.accept("worth.yml " + name + " " + value + " is rounded to " + rounded);
			}
			return rounded;
		}
		catch(NumberFormatException exception) {
			problem.accept("worth.yml " + name + " is not a number ('" + value + "'); it is ignored");
			return null;
		}
	}

	/**
	 * The price of an item.
	 *
	 * @param item a material
	 * @return the per item price, empty if the item cannot be sold
	 *         or is not listed at all
	 */
	public Optional<BigDecimal> price(Material item) {
		BigDecimal price = prices.get(key(item));
		// Zero is a valid price, so an item priced 0 yields Optional.of(0.00); only a missing
		// entry or the -1 marker gives empty.
		return price == null || price.signum() < 0 ? Optional.empty() : Optional.of(price);
	}

	/**
	 * Whether the item is listed under trade-in-stacks.
	 *
	 * @param item a material
	 * @return true if the item is traded in whole stacks
	 */
	public boolean stacksOnly(Material item) {
		return tradeInStacks.contains(key(item));
	}

	/**
	 * The multiplier of a player.
	 *
	 * <p>
	 * The highest multiplier among the granted categories wins; no
	 * category reaches below the default one.
	 *
	 * @param has tells whether a permission node is granted
	 * @return the multiplier, never below the default multiplier
	 */
	public BigDecimal multiplier(Predicate<String> has) {
		// Starting from the default, or 1 when no default is configured, means a granted category
		// below it never lowers the result. Example: default 1.00, vip 1.50 and mvp 2.00 with both
		// nodes granted gives 2.00; with only a 0.50 category granted it stays 1.00.
		BigDecimal highest = multipliers.getOrDefault("default", BigDecimal.ONE);
		for(Map.Entry<String, BigDecimal> category : multipliers.entrySet()) {
			if(category.getKey().equals("default")) {
				continue;
			}
			// Only a strictly greater value replaces the current one, so the result does not
			// depend on the copied map's iteration order.
			if(has.test(MULTIPLIER_PERMISSION + category.getKey()) && category.getValue().compareTo(highest) > 0) {
				highest = category.getValue();
			}
		}
		return highest;
	}
}
