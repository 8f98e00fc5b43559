/*
 * Ranks players against a typed query for suggestion lists and keeps near misses instead of
 * dropping them. rankedMatches filters each player, normalises its two names and hands them to
 * evaluate. evaluate tries cheaper rules first and returns at the first that fits: UUID, exact,
 * prefix, substring, whole-name edit distance, then edit distance against a fragment of a longer
 * name. Each hit becomes a RankedCandidate, and RANK_ORDER sorts the candidates by tier, then
 * score, length, match position and name. Both fuzzy passes share the table-based distance
 * routine, and MAX_FUZZY_TOKEN_LENGTH caps the table size.
 */
package codes.castled.allium.portable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Ranks player-name typeahead without discarding fuzzy matches. Exact and
 * prefix search stay strongest, then substring, bounded Damerau-Levenshtein
 * edit distance (including adjacent transpositions) handles misspellings, and
 * a bounded second pass recognises mistyped fragments inside longer names.
 */
public final class PlayerNameSearch {

	/**
	 * Caps both the query and the candidate length for either fuzzy pass, so a distance table
	 * never exceeds 65 by 65 cells.
	 */
	private static final int MAX_FUZZY_TOKEN_LENGTH = 64;

	/**
	 * One scored hit. tier runs from 0 for a UUID hit to 8 for a fragment fuzzy hit, and lower is
	 * better. score is the edit distance, and it is 0 outside the fuzzy tiers. length is the
	 * length of the name that matched, matchIndex is the substring offset, and name is always the
	 * primary name, used for the last tie-break.
	 */
	private static final class RankedCandidate<P> {
		private final P player;
		private final int tier;
		private final int score;
		private final int length;
		private final int matchIndex;
		private final String name;

		private RankedCandidate(P player, int tier, int score, int length, int matchIndex, String name) {
			this.player = player;
			this.tier = tier;
			this.score = score;
			this.length = length;
			this.matchIndex = matchIndex;
			this.name = name;
		}
	}

	/**
	 * Sorts ascending on every key, so the first entry is the best match. Within a tier, a smaller
	 * distance wins, then a shorter name, then an earlier substring hit, then the case-insensitive
	 * primary name.
	 */
	private static final Comparator<RankedCandidate<?>> RANK_ORDER = Comparator
		.comparingInt((RankedCandidate<?> ranked) -> ranked.tier)
		.thenComparingInt(ranked -> ranked.score)
		.thenComparingInt(ranked -> ranked.length)
		.thenComparingInt(ranked -> ranked.matchIndex)
		.thenComparing(ranked -> ranked.name, String.CASE_INSENSITIVE_ORDER);

	private PlayerNameSearch() {
	}

	/**
	 * Returns matching players ordered for suggestions. The result is an
	 * immutable empty list when no player should be offered, and otherwise
	 * references the source objects directly instead of copying player data.
	 */
	public static <P> List<P> rankedMatches(Collection<? extends P> players, String raw,
											Predicate<P> includePlayer, Function<P, UUID> uuidProvider,
											Function<P, String> primaryName, Function<P, String> secondaryName) {
		// A null, empty or all-whitespace query gives no suggestions, rather than matching every
		// name by the empty prefix.
		if (players == null || players.isEmpty() || raw == null || raw.codePoints().allMatch(Character::isWhitespace)) {
			return Collections.emptyList();
		}
		String trimmed = raw.trim();
		String lower = trimmed.toLowerCase(Locale.ROOT);
		// The UUID is parsed from the trimmed query with its case kept; name matching below uses
		// only the lower-cased form.
		UUID exactUuid = tryParseUuid(trimmed);

		List<RankedCandidate<P>> ranked = new ArrayList<>();
		for (P player : players) {
			if (player == null || !includePlayer.test(player)) {
				continue;
			}
			String primary = primaryName.apply(player);
			if (primary == null || primary.isEmpty()) {
				continue;
			}
			String secondary = secondaryName.apply(player);
			if (secondary == null) {
				secondary = "";
			}
			// An alias that differs from the primary name only in case is dropped, so the
			// secondary tiers never repeat a primary-name hit.
			if (secondary.equalsIgnoreCase(primary)) {
				secondary = "";
			}
			RankedCandidate<P> match = evaluate(player, primary, secondary, lower, exactUuid, uuidProvider);
			if (match != null) {
				ranked.add(match);
			}
		}
		if (ranked.isEmpty()) {
			return Collections.emptyList();
		}
		// The sort runs only over players that matched, and the result keeps only the player
		// references in ranked order.
		ranked.sort(RANK_ORDER);
		List<P> result = new ArrayList<>(ranked.size());
		for (RankedCandidate<P> match : ranked) {
			result.add(match.player);
		}
		return Collections.unmodifiableList(result);
	}

	private static <P> RankedCandidate<P> evaluate(P player, String primary, String secondary, String lower,
											UUID exactUuid, Function<P, UUID> uuidProvider) {
		// A UUID hit outranks every name hit, even when the player's names do not resemble the
		// query.
		if (exactUuid != null && exactUuid.equals(uuidProvider.apply(player))) {
			return new RankedCandidate<>(player, 0, 0, primary.length(), 0, primary);
		}

		String primaryLower = primary.toLowerCase(Locale.ROOT);
		String secondaryLower = secondary.toLowerCase(Locale.ROOT);
		if (primaryLower.equals(lower)) {
			return new RankedCandidate<>(player, 1, 0, primary.length(), 0, primary);
		}
		if (!secondaryLower.isEmpty() && secondaryLower.equals(lower)) {
			return new RankedCandidate<>(player, 2, 0, secondaryLower.length(), 0, primary);
		}
		if (primaryLower.startsWith(lower)) {
			return new RankedCandidate<>(player, 3, 0, primaryLower.length(), 0, primary);
		}
		if (!secondaryLower.isEmpty() && secondaryLower.startsWith(lower)) {
			return new RankedCandidate<>(player, 4, 0, secondaryLower.length(), 0, primary);
		}
		// Substring tiers need at least two characters, so a one-letter query stays a prefix-only
		// search.
		if (lower.length() >= 2) {
			int at = primaryLower.indexOf(lower);
			if (at >= 0) {
				return new RankedCandidate<>(player, 5, 0, primaryLower.length(), at, primary);
			}
		}
		if (lower.length() >= 2 && !secondaryLower.isEmpty()) {
			int at = secondaryLower.indexOf(lower);
			if (at >= 0) {
				return new RankedCandidate<>(player, 6, 0, secondaryLower.length(), at, primary);
			}
		}

		// Fuzzy matching compares the query against both names and keeps the closer one.
		if (lower.length() < 3 || lower.length() > MAX_FUZZY_TOKEN_LENGTH) {
			return null;
		}
		// Holds the sentinel until a distance passes its threshold. The alias replaces the primary
		// only when strictly closer, or equally close and shorter.
		int bestDistance = Integer.MAX_VALUE;
		int bestLength = Integer.MAX_VALUE;
		int full = fullFuzzyDistance(lower, primaryLower);
		if (full >= 0) {
			bestDistance = full;
			bestLength = primaryLower.length();
		}
		if (!secondaryLower.isEmpty()) {
			int alias = fullFuzzyDistance(lower, secondaryLower);
			if (alias >= 0 && (alias < bestDistance
				|| (alias == bestDistance && secondaryLower.length() < bestLength))) {
				bestDistance = alias;
				bestLength = secondaryLower.length();
			}
		}
		if (bestDistance != Integer.MAX_VALUE) {
			return new RankedCandidate<>(player, 7, bestDistance, bestLength, 0, primary);
		}
		// Fragment matching starts at four characters, because with three or fewer the threshold
		// would fall to zero or one fragment would be nearly the whole name.
		if (lower.length() >= 4) {
			int bestSubstringDistance = Integer.MAX_VALUE;
			int bestSubstringLength = Integer.MAX_VALUE;
			int substring = substringFuzzyDistance(lower, primaryLower);
			if (substring >= 0) {
				bestSubstringDistance = substring;
				bestSubstringLength = primaryLower.length();
			}
			if (!secondaryLower.isEmpty()) {
				int alias = substringFuzzyDistance(lower, secondaryLower);
				if (alias >= 0 && (alias < bestSubstringDistance
					|| (alias == bestSubstringDistance && secondaryLower.length() < bestSubstringLength))) {
					bestSubstringDistance = alias;
					bestSubstringLength = secondaryLower.length();
				}
			}
			if (bestSubstringDistance != Integer.MAX_VALUE) {
				return new RankedCandidate<>(player, 8, bestSubstringDistance, bestSubstringLength, 0, primary);
			}
		}
		return null;
	}

	private static int fullFuzzyDistance(String query, String candidate) {
		// Empty and overlong candidates are rejected before any DP table is built.
		if (candidate.isEmpty() || candidate.length() > MAX_FUZZY_TOKEN_LENGTH) {
			return -1;
		}
		// Allows about one edit per three characters of the shorter string, at least 1 and at most
		// 3. For "steve" against "stevee", min is 5, (5+1)/3 is 2, so the threshold is 2. The
		// length gap is 1, and the distance of 1 is returned.
		int threshold = Math.min(3, Math.max(1, (Math.min(query.length(), candidate.length()) + 1) / 3));
		// Skips the table when the length difference alone exceeds the allowed edits, because the
		// distance is at least that difference.
		if (Math.abs(query.length() - candidate.length()) > threshold) {
			return -1;
		}
		int distance = damerauLevenshtein(query, candidate);
		return distance <= threshold ? distance : -1;
	}

	private static int substringFuzzyDistance(String query, String candidate) {
		// A whole-name comparison already owns equal-length candidates.
		if (candidate.length() <= query.length() || candidate.length() > MAX_FUZZY_TOKEN_LENGTH) {
			return -1;
		}
		// For query lengths 4 and 5 the threshold stays at 1. From length 6 it is 2. The check
		// below keeps it at or under length/3.
		int threshold = query.length() >= 6 ? 2 : 1;
		// Keep this second pass distinct from a generic contains/subsequence
		// matcher: one edit tolerates one mistyped fragment, two need length 6+.
		if (threshold * 3 > query.length()) {
			threshold = query.length() / 3;
		}
		if (threshold <= 0) {
			return -1;
		}
		// Tries every window whose length is within the threshold of the query. For "notch" with
		// threshold 1, windows of 4 to 6 characters are tried at each start offset.
		int minSegment = Math.max(1, query.length() - threshold);
		int maxSegment = Math.min(candidate.length(), query.length() + threshold);
		int best = Integer.MAX_VALUE;
			for (int length = minSegment; length <= maxSegment; length++) {
				for (int start = 0; start + length <= candidate.length(); start++) {
					int distance = damerauLevenshtein(query, candidate, start, length);
					if (distance < best) {
						best = distance;
						if (best == 0) {
							return 0;
						}
					}
				}
			}
		// Returns the best window distance only when it fits the threshold and the
		// one-edit-per-three-characters rule. Otherwise it returns -1, meaning no match.
		return best <= threshold && best * 3 <= query.length() ? best : -1;
	}

	/**
	 * Damerau-Levenshtein distance in its restricted (optimal string alignment)
	 * form: an adjacent transposition counts as one edit.
	 */
	public static int damerauLevenshtein(String a, String b) {
		return damerauLevenshtein(a, b, 0, b.length());
	}

	private static int damerauLevenshtein(String a, String b, int bOffset, int bLength) {
		if (a.length() == 0) {
			return bLength;
		}
		if (bLength == 0) {
			return a.length();
		}
		// Row 0 and column 0 hold the cost of building a prefix from nothing. Cell [i][j] is the
		// distance between the first i chars of a and the j-char window of b starting at bOffset,
		// so no substring is allocated.
		int[][] table = new int[a.length() + 1][bLength + 1];
		for (int i = 0; i <= a.length(); i++) {
			table[i][0] = i;
		}
		for (int j = 0; j <= bLength; j++) {
			table[0][j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			char ca = a.charAt(i - 1);
			for (int j = 1; j <= bLength; j++) {
				char cb = b.charAt(bOffset + j - 1);
				int substitute = ca == cb ? 0 : 1;
				int value = Math.min(Math.min(table[i - 1][j] + 1, table[i][j - 1] + 1),
					table[i - 1][j - 1] + substitute);
				// When the two previous characters are swapped, the cell may take the cell two
				// rows and columns back plus one. That counts an adjacent transposition as a
				// single edit.
				if (i > 1 && j > 1 && ca == b.charAt(bOffset + j - 2) && a.charAt(i - 2) == cb) {
					value = Math.min(value, table[i - 2][j - 2] + 1);
				}
				table[i][j] = value;
			}
		}
		return table[a.length()][bLength];
	}

	private static UUID tryParseUuid(String raw) {
		// Only 36-character text with a hyphen at index 8 reaches UUID.fromString, so ordinary
		// names never pay for a thrown exception.
		if (raw.length() != 36 || raw.charAt(8) != '-') {
			return null;
		}
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
