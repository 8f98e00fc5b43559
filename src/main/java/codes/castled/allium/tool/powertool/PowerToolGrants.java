/*
 * Parses a grant_permissions action value into weighted permission nodes, reports the first bad
 * token for validation, and chooses which nodes to grant. parse and firstInvalid share tokens and
 * choice, so a value that passes firstInvalid parses without dropping any token. select takes the
 * parsed list, a test for nodes the player already holds, and the mode read by pickAll.
 */
package codes.castled.allium.tool.powertool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The permission grant of a {@code grant_permissions} action: which nodes may be granted, as a
 * weighted set.
 *
 * <p>The action's {@code value} is a space- or comma-separated list of tokens, each either a bare
 * permission node (weight 1) or {@code weight:node}. With several choices configured, one is picked
 * at random with probability proportional to its weight — {@code "1:basic 4:fast 10:pro"} gives
 * roughly a 7%/27%/67% mix. A single choice always wins, whatever its weight. Nodes use lowercase
 * segments with {@code .} and optional {@code *} wildcards, so {@code allium.effect.*} works.
 */
public final class PowerToolGrants {

  public static final String PARAM_PICK = "pick";
  public static final String PICK_RANDOM = "random";
  public static final String PICK_ALL = "all";

  /** Upper bound on a single weight; all weights ride one {@code long} roll. */
  public static final int MAX_WEIGHT = 1_000_000;

  /**
   * A lowercase letter or digit first, then up to 127 letters, digits, underscores, dots, stars or
   * hyphens; a colon can never appear in a node.
   */
  private static final Pattern NODE = Pattern.compile("^[a-z0-9][a-z0-9_.*-]{0,127}$");

  private PowerToolGrants() {
  }

  /** Parses the action value into weighted choices, first occurrence of each node winning. */
  public static List<Choice> parse(@Nullable String value) {
    Map<String, Choice> choices = new LinkedHashMap<>();
    for (String token : tokens(value)) {
      Choice choice = choice(token);
      if (choice != null) {
        // Duplicates keep the first weight, so 1:a 5:a yields a with weight 1; invalid tokens are
        // silently dropped here.
        choices.putIfAbsent(choice.node(), choice);
      }
    }
    return List.copyOf(choices.values());
  }

  /** The first malformed token in an action value, or {@code null} when every token parses. */
  @Nullable
  public static String firstInvalid(@Nullable String value) {
    List<String> tokens = tokens(value);
    // A null or blank value counts as invalid: the trimmed input is returned instead of null.
    if (tokens.isEmpty()) {
      return value == null ? "" : value.trim();
    }
    for (String token : tokens) {
      if (choice(token) == null) {
        return token;
      }
    }
    return null;
  }

  /** Whether an action's {@code pick} param asks to grant every candidate at once. */
  public static boolean pickAll(Map<String, Object> params) {
    Object value = params.get(PARAM_PICK);
    // Any value type is accepted through its string form, compared case-insensitively after
    // trimming.
    return value != null && PICK_ALL.equalsIgnoreCase(String.valueOf(value).trim());
  }

  /**
   * The choices to actually apply, in pool order.
   *
   * <ul>
   *   <li>candidates already granted are dropped from the roll entirely;</li>
   *   <li>{@code all} — every candidate; {@code random} — one, chosen by weight via {@code rng};</li>
   *   <li>an empty list means everything was already held.</li>
   * </ul>
   */
  public static List<Choice> select(List<Choice> choices, Predicate<String> alreadyGranted, boolean pickAll,
                                    RandomGenerator rng) {
    List<Choice> available = new ArrayList<>();
    long totalWeight = 0L;
    for (Choice choice : choices) {
      if (alreadyGranted.test(choice.node())) {
        continue;
      }
      available.add(choice);
      totalWeight += choice.weight();
    }
    // With nothing left, or in all mode, every remaining choice is returned in pool order.
    if (available.isEmpty() || pickAll) {
      return List.copyOf(available);
    }
    // totalWeight is at least 1 here because every available choice weighs 1 or more. Each choice
    // owns a run of roll values as long as its weight: with 1:basic 4:fast 10:pro, roll 0 picks
    // basic, 1 to 4 fast and 5 to 14 pro.
    long roll = rng.nextLong(totalWeight);
    for (Choice choice : available) {
      roll -= choice.weight();
      if (roll < 0L) {
        return List.of(choice);
      }
    }
    // Unreachable for positive weights (roll < totalWeight always leaves an owner); kept as a
    // safety net rather than throwing on a state the parser already refuses to produce.
    return List.of(available.get(available.size() - 1));
  }

  private static List<String> tokens(@Nullable String value) {
    List<String> out = new ArrayList<>();
    if (value == null) {
      return out;
    }
    // Splitting on runs of whitespace and commas means "a, b" and "a b" give the same tokens.
    for (String token : value.trim().split("[\\s,]+")) {
      if (!token.isEmpty()) {
        out.add(token);
      }
    }
    return out;
  }

  @Nullable
  private static Choice choice(String token) {
    int weight = 1;
    String node = token;
    // Only the first colon splits weight from node, so 3:a.b is weight 3 and node a.b; a token
    // without a colon keeps weight 1.
    int colon = token.indexOf(':');
    if (colon >= 0) {
      try {
        weight = Integer.parseInt(token.substring(0, colon).trim());
      } catch (NumberFormatException exception) {
        return null;
      }
      node = token.substring(colon + 1);
    }
    String normalizedNode = node.trim().toLowerCase(Locale.ROOT);
    // Weights run from 1 to MAX_WEIGHT only, so 0:x or a non-number before the colon makes the
    // token invalid.
    if (weight < 1 || weight > MAX_WEIGHT || !NODE.matcher(normalizedNode).matches()) {
      return null;
    }
    return new Choice(weight, normalizedNode);
  }

  /** One weighted permission node. */
  public record Choice(int weight, String node) {
  }
}
