/*
 * Compiles hide-group definitions and holds the string rules that decide which commands and
 * tab-completions a set of groups lets through. Raw input is normalized into a lowercase,
 * space-separated path, and rules match whole leading words of that path or of its namespace-free
 * form. The constructor resolves group inheritance once; select picks groups by name; the static
 * allows methods then combine blacklist and whitelist groups into one answer. Also rebuilds the
 * path a tab suggestion would produce, and finds the nearest allowed word for misspelled input.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Command hide policy engine: group compilation, normalization and rule matching. */
public final class HidePolicyEngine {
	/**
	 * Unlike a Map.copyOf view, the unmodifiable LinkedHashMap view keeps definition order for
	 * groupNames.
	 */
	private final Map<String, Group> groups; // immutable

	/**
	 * Immutable input for one group. Rules are normalized and deduplicated on construction, and
	 * parent names are resolved later by compile.
	 */
	public static final class Definition {
		private final String name;
		private final boolean whitelist;
		private final List<String> commands;
		private final List<String> completions;
		private final List<String> commandParents;
		private final List<String> completionParents;

		public Definition(String name, boolean whitelist, List<String> commands, List<String> completions,
				List<String> commandParents, List<String> completionParents) {
			this.name = validateGroupName(name);
			this.whitelist = whitelist;
			this.commands = normalizeRules(commands);
			this.completions = normalizeRules(completions);
			this.commandParents = copyList(commandParents);
			this.completionParents = copyList(completionParents);
		}
		public String name() {return name;}
		public boolean whitelist() {return whitelist;}
		public List<String> commands() {return commands;}
		public List<String> completions() {return completions;}
		public List<String> commandParents() {return commandParents;}
		public List<String> completionParents() {return completionParents;}
	}

	/**
	 * Compiled, immutable group. Value equality over all fields lets select drop duplicate groups.
	 */
	public static final class Group {
		private final String name;
		private final boolean whitelist;
		private final List<String> commands;
		private final List<String> inheritedAllowed;
		private final List<String> completions;

		public Group(String name, boolean whitelist, List<String> commands, List<String> inheritedAllowed, List<String> completions) {
			this.name = name;
			this.whitelist = whitelist;
			this.commands = copyList(commands);
			this.inheritedAllowed = copyList(inheritedAllowed);
			this.completions = copyList(completions);
		}
		public String name() {return name;}
		public boolean whitelist() {return whitelist;}
		public List<String> commands() {return commands;}
		public List<String> inheritedAllowed() {return inheritedAllowed;}
		public List<String> completions() {return completions;}

		public boolean allows(String raw, boolean completion) {
			return allowsNormalized(normalize(raw), completion);
		}

		public boolean allowsNormalized(String input, boolean completion) {
			// For a whitelist group, the third argument lets an ancestor of an allowed completion
			// match too. For a blacklist group, only the rule itself and its descendants are
			// hidden.
			if (completion) return whitelist == matchesNormalized(completions, input, whitelist);
			// An explicit match decides directly: allowed if the group is a whitelist, hidden if
			// it is a blacklist.
			if (matchesNormalized(commands, input, false)) return whitelist;
			// Unmatched input is denied by a whitelist. A blacklist allows it unless inheritance
			// gave it an allow-list that does not cover the input.
			return !whitelist
				&& (inheritedAllowed.isEmpty() || matchesNormalized(inheritedAllowed, input, false));
		}

		@Override public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof Group)) return false;
			Group g = (Group) other;
			return whitelist == g.whitelist && name.equals(g.name) && commands.equals(g.commands)
				&& inheritedAllowed.equals(g.inheritedAllowed) && completions.equals(g.completions);
		}
		@Override public int hashCode() {int h = name.hashCode(); h = 31 * h + (whitelist ? 1 : 0); h = 31 * h + commands.hashCode(); h = 31 * h + inheritedAllowed.hashCode(); h = 31 * h + completions.hashCode(); return h;}
	}

	public HidePolicyEngine(Collection<Definition> definitions) {
		if (definitions.size() > 128) throw new IllegalArgumentException("too many hide groups");
		Map<String, Definition> byName = new LinkedHashMap<>();
		for (Definition d : definitions)
			if (byName.put(d.name(), d) != null) throw new IllegalArgumentException("duplicate hide group");
		Map<String, Group> compiled = new LinkedHashMap<>();
		// Each top-level name gets a fresh stack, but the shared compiled map means inherited
		// groups are built only once.
		for (String name : byName.keySet()) compile(name, byName, compiled, new HashSet<>());
		groups = Collections.unmodifiableMap(compiled);
	}

	/**
	 * Depth-first resolution with memoization. The stack catches cycles, and unknown or invalid
	 * parent names fail the whole construction.
	 */
	private static Group compile(String name, Map<String, Definition> defs, Map<String, Group> compiled, Set<String> stack) {
		name = validateGroupName(name);
		Group g = compiled.get(name);
		if (g != null) return g;
		Definition d = defs.get(name);
		if (d == null) throw new IllegalArgumentException("unknown inherited hide group: " + name);
		if (!stack.add(name)) throw new IllegalArgumentException("cyclic hide group inheritance: " + name);
		Set<String> cmds = new LinkedHashSet<>(d.commands());
		Set<String> inhAllowed = new LinkedHashSet<>();
		Set<String> comps = new LinkedHashSet<>(d.completions());
		for (String parent : d.commandParents()) {
			Group p = compile(parent, defs, compiled, stack);
			if (d.whitelist() == p.whitelist()) cmds.addAll(p.commands());
			else if (p.whitelist()) {inhAllowed.addAll(p.commands()); inhAllowed.addAll(p.inheritedAllowed());}
		}
		for (String parent : d.completionParents())
			comps.addAll(compile(parent, defs, compiled, stack).completions());
		// Because "^" is replaced after parents are merged, it stands for inherited commands as
		// well as the group's own.
		if (comps.remove("^")) comps.addAll(cmds);
		if (cmds.contains("^"))
			throw new IllegalArgumentException("^ is only valid in tabcompletes");
		Group group = new Group(name, d.whitelist(), new ArrayList<>(cmds), new ArrayList<>(inhAllowed), new ArrayList<>(comps));
		stack.remove(name);
		compiled.put(name, group);
		return group;
	}

	public Set<String> groupNames() {return groups.keySet();}

	public List<Group> select(Collection<String> requested) {
		List<Group> selected = new ArrayList<>();
		// Null collections and null names are skipped, so the worst case is the default fallback.
		if (requested != null) for (String raw : requested) {
			if (raw == null) continue;
			Group group = groups.get(raw.toLowerCase(Locale.ROOT));
			if (group != null && !selected.contains(group)) selected.add(group);
		}
		if (selected.isEmpty() && groups.containsKey("default")) selected.add(groups.get("default"));
		return Collections.unmodifiableList(selected);
	}

	public static boolean allows(List<Group> groups, String input, boolean completion) {
		return allowsNormalized(groups, normalize(input), completion);
	}

	public static boolean allowsNormalized(List<Group> groups, String input, boolean completion) {
		// Both rules below apply: any denying blacklist hides the input, and if whitelists exist,
		// at least one of them must allow it.
		input = normalizePath(input);
		if (input.isEmpty()) return false;
		boolean hasWhitelist = false;
		for (Group group : groups) {
			if (!group.whitelist() && !group.allowsNormalized(input, completion)) return false;
			if (group.whitelist()) hasWhitelist = true;
		}
		// With no whitelist groups, including an empty list, everything not hidden by a blacklist
		// is allowed.
		if (!hasWhitelist) return true;
		for (Group group : groups)
			if (group.whitelist() && group.allowsNormalized(input, completion)) return true;
		return false;
	}

	public static String normalize(String input) {
		if (input == null) return "";
		String normalized = input.trim();
		if (normalized.startsWith("/")) normalized = normalized.substring(1);
		return normalized.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	/**
	 * Same as normalize but keeps a leading slash. This is for input that is already normalized,
	 * where a remaining slash is part of the command.
	 */
	public static String normalizePath(String input) {
		if (input == null) return "";
		return input.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	public static String root(String input) {
		return rootOfPath(normalize(input));
	}

	/**
	 * Returns the first word, or the whole path if it has no space.
	 */
	public static String rootOfPath(String input) {
		String normalized = normalizePath(input);
		int space = normalized.indexOf(' ');
		return space < 0 ? normalized : normalized.substring(0, space);
	}

	public static String plain(String input) {
		return plainOfPath(normalize(input));
	}

	public static String plainOfPath(String input) {
		String normalized = normalizePath(input);
		String root = rootOfPath(normalized);
		int colon = root.indexOf(':');
		return colon < 0 ? normalized : normalized.substring(colon + 1);
	}

	/**
	 * Raw input and rules lose one leading slash. matchesNormalized below expects input that is
	 * already normalized and only trims, collapses and lowercases.
	 */
	public static boolean matches(Collection<String> rules, String raw, boolean tabRootIsTransparent) {
		String path = normalize(raw);
		if (path.isEmpty()) return false;
		String plain = plainOfPath(path);
		String root = rootOfPath(path);
		for (String rawRule : rules)
			if (ruleMatches(normalize(rawRule), path, plain, root, tabRootIsTransparent)) return true;
		return false;
	}

	public static boolean matchesNormalized(Collection<String> rules, String raw, boolean tabRootIsTransparent) {
		String path = normalizePath(raw);
		if (path.isEmpty()) return false;
		String plain = plainOfPath(path);
		String root = rootOfPath(path);
		for (String rawRule : rules)
			if (ruleMatches(normalizePath(rawRule), path, plain, root, tabRootIsTransparent)) return true;
		return false;
	}

	private static boolean ruleMatches(String rule, String path, String plain, String root, boolean scanningTabRoots) {
		if (rule.isEmpty()) return false;
		if ("*".equals(rule)) return true;
		if (rule.endsWith(":*") && root.startsWith(rule.substring(0, rule.length() - 1))) return true;
		if (branch(path, rule) || branch(plain, rule)) return true;
		// Reverse direction: path "gamemode" matches rule "gamemode creative", so the parent of an
		// allowed branch counts as matching.
		return scanningTabRoots && (branch(rule, path) || branch(rule, plain));
	}

	public static String suggestionPath(String input, String suggestion, int start) {
		input = input == null ? "" : input;
		suggestion = suggestion == null ? "" : suggestion;
		// A valid start splices the suggestion in: input "/give Al", suggestion "Alex", start 6
		// gives "give alex".
		if (start >= 0 && start <= input.length()) return normalize(input.substring(0, start) + suggestion);

		// Without a usable start index, the suggestion replaces the last token of the input.
		int tokenStart = input.lastIndexOf(' ') + 1;
		// If the input has no space, the suggestion replaces everything after a leading slash.
		if (tokenStart == 0 && input.startsWith("/")) tokenStart = 1;
		boolean doubleSlash = tokenStart == 1 && input.startsWith("//");
		// Input "/gi" with suggestion "/give" drops the second slash, giving "give". With input
		// "//po" the slash is kept, so "//pos1" normalizes to "/pos1".
		if (tokenStart <= 1 && !doubleSlash && suggestion.startsWith("/")) suggestion = suggestion.substring(1);
		return normalize(input.substring(0, tokenStart) + suggestion);
	}

	/** Closest single-word candidate within edit distance 2 of the input, or null. */
	public static String closest(String input, Collection<String> allowed) {
		if (input == null || input.isEmpty() || input.length() > 64) return null;
		String best = null;
		// Starting at 3 means only distances of 0–2 are accepted. Exact equals are skipped
		// earlier, so in practice the result is at distance 1 or 2.
		int bestDistance = 3;
		for (String candidate : allowed) {
			if (candidate == null || candidate.contains(" ") || candidate.equals(input)
					|| Math.abs(candidate.length() - input.length()) > 2) continue;
			int[] previous = new int[candidate.length() + 1];
			for (int j = 0; j < previous.length; j++) previous[j] = j;
			for (int i = 1; i <= input.length(); i++) {
				int[] current = new int[previous.length];
				current[0] = i;
				for (int j = 1; j < current.length; j++) {
					int cost = input.charAt(i - 1) == candidate.charAt(j - 1) ? 0 : 1;
					// Two-row dynamic programming: current[j] is the cost of turning the first i
					// input characters into the first j candidate characters, using an insertion,
					// a deletion or a substitution.
					current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
				}
				previous = current;
			}
			int distance = previous[candidate.length()];
			// The strict comparison keeps the first candidate found among equal distances, so the
			// result depends on the collection's iteration order.
			if (distance < bestDistance) {bestDistance = distance; best = candidate;}
		}
		return best;
	}

	private static boolean branch(String input, String rule) {
		// Matches whole words only: a rule equal to the input or followed by a space.
		return input.equals(rule) || input.startsWith(rule + " ");
	}

	private static String validateGroupName(String name) {
		if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}"))
			throw new IllegalArgumentException("invalid hide group");
		return name.toLowerCase(Locale.ROOT);
	}

	private static List<String> normalizeRules(List<String> rules) {
		// Null and empty lists become the shared empty list, so a Definition never holds null rule
		// lists.
		if (rules == null || rules.isEmpty()) return Collections.emptyList();
		if (rules.size() > 2048)
			throw new IllegalArgumentException("too many hide rules");
		Set<String> normalized = new LinkedHashSet<>();
		for (String rule : rules) {
			rule = normalize(rule);
			if (rule.isEmpty() || rule.length() > 512)
				throw new IllegalArgumentException("invalid hide rule");
			normalized.add(rule);
		}
		return Collections.unmodifiableList(new ArrayList<>(normalized));
	}

	/**
	 * Copying guards against later changes to the caller's list. Null becomes empty.
	 */
	private static List<String> copyList(List<String> list) {
		if (list == null || list.isEmpty()) return Collections.emptyList();
		return Collections.unmodifiableList(new ArrayList<>(list));
	}
}
