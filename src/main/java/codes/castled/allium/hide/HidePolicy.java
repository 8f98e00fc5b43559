/*
 * Builds an immutable set of named hide groups from definitions and decides whether a command or
 * tab-completion is visible under a chosen list of groups. The constructor compiles every
 * Definition into a Group, resolving parent groups depth-first so that each inherited rule set is
 * built once. Callers pick groups through select and then pass that list to the static allows
 * methods, which apply the rules from HidePolicyEngine. Every later lookup and check reads the
 * compiled map, which never changes after construction.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Record-based hide policy; normalization and matching are delegated to HidePolicyEngine.
public final class HidePolicy {
	/**
	 * Compiled groups keyed by their lowercase name. Map.copyOf makes no promise about iteration
	 * order, so groupNames may not follow definition order.
	 */
	private final Map<String, Group> groups; // immutable

	public record Definition(String name, boolean whitelist, List<String> commands, List<String> completions,
	                         List<String> commandParents, List<String> completionParents) {
		public Definition {
			// Lowercasing here makes "Admin" and "admin" the same key, so they collide in the
			// duplicate check and in lookups.
			name = group(name);
			commands = rules(commands);
			completions = rules(completions);
			// Parent names are only copied here; compile validates and lowercases each one when it
			// resolves it.
			commandParents = List.copyOf(commandParents);
			completionParents = List.copyOf(completionParents);
		}
	}

	/**
	 * The compiled group: commands includes merged parent rules, and inheritedAllowed holds the
	 * allow-list taken from whitelist parents of a blacklist group.
	 */
	public record Group(String name, boolean whitelist, List<String> commands, List<String> inheritedAllowed, List<String> completions) {
		public Group {
			commands = List.copyOf(commands);
			inheritedAllowed = List.copyOf(inheritedAllowed);
			completions = List.copyOf(completions);
		}
		boolean allows(String raw, boolean completion) { return allowsNormalized(HidePolicy.normalize(raw), completion); }
		boolean allowsNormalized(String input, boolean completion) {
			// Tab-completions in a whitelist group also match ancestors of a rule, so with rule
			// "gamemode creative" the bare root "gamemode" is still offered. In a blacklist group
			// a match hides the completion.
			if (completion) return whitelist == matchesNormalized(completions, input, whitelist);
			if (matchesNormalized(commands, input, false)) return whitelist;
			// A blacklist group with no whitelist parent allows anything it does not hide. With a
			// whitelist parent it allows only that parent's commands.
			return !whitelist && (inheritedAllowed.isEmpty() || matchesNormalized(inheritedAllowed, input, false));
		}
	}

	public HidePolicy(Collection<Definition> definitions) {
		// The limit is checked on the raw count, before duplicates are rejected.
		if (definitions.size() > 128) throw new IllegalArgumentException("too many hide groups");
		Map<String, Definition> byName = new LinkedHashMap<>();
		for (Definition definition : definitions) if (byName.put(definition.name(), definition) != null) throw new IllegalArgumentException("duplicate hide group");
		Map<String, Group> compiled = new LinkedHashMap<>();
		// The compiled map is shared across calls, so a group that is already built is reused.
		// Each top-level call starts with its own empty stack.
		for (String name : byName.keySet()) compile(name, byName, compiled, new HashSet<>());
		groups = Map.copyOf(compiled);
	}

	private static Group compile(String name, Map<String, Definition> definitions, Map<String, Group> compiled, Set<String> stack) {
		name = group(name);
		Group existing = compiled.get(name);
		if (existing != null) return existing;
		Definition definition = definitions.get(name);
		if (definition == null) throw new IllegalArgumentException("unknown inherited hide group: " + name);
		// The stack holds only the current inheritance chain, so a repeat means a cycle such as a
		// → b → a. Diamond-shaped inheritance is fine because of the memo check above.
		if (!stack.add(name)) throw new IllegalArgumentException("cyclic hide group inheritance: " + name);
		LinkedHashSet<String> commands = new LinkedHashSet<>(definition.commands());
		LinkedHashSet<String> inheritedAllowed = new LinkedHashSet<>();
		LinkedHashSet<String> completions = new LinkedHashSet<>(definition.completions());
		for (String parent : definition.commandParents()) {
			Group inherited = compile(parent, definitions, compiled, stack);
			// A child takes the commands of parents of its own type. A blacklist child also takes
			// whitelist parents' allow-lists; a whitelist child takes nothing from blacklist parents.
			if (definition.whitelist() == inherited.whitelist()) commands.addAll(inherited.commands());
			else if (inherited.whitelist()) { inheritedAllowed.addAll(inherited.commands()); inheritedAllowed.addAll(inherited.inheritedAllowed()); }
		}
		for (String parent : definition.completionParents()) completions.addAll(compile(parent, definitions, compiled, stack).completions());
		// "^" in completions expands to the group's fully merged command list, inherited commands
		// included.
		if (completions.remove("^")) completions.addAll(commands);
		if (commands.contains("^")) throw new IllegalArgumentException("^ is only valid in tabcompletes");
		Group group = new Group(name, definition.whitelist(), List.copyOf(commands), List.copyOf(inheritedAllowed), List.copyOf(completions));
		// The name leaves the stack only on success. A thrown exception aborts the whole
		// constructor anyway.
		stack.remove(name); compiled.put(name, group); return group;
	}

	public Set<String> groupNames() { return groups.keySet(); }
	public Group findGroup(String name) { return groups.get(name.toLowerCase(Locale.ROOT)); }
	public List<Group> select(Collection<String> requested) {
		ArrayList<Group> selected = new ArrayList<>();
		for (String raw : requested) {
			Group group = groups.get(raw.toLowerCase(Locale.ROOT));
			if (group != null && !selected.contains(group)) selected.add(group);
		}
		// An empty result, whether from no names or only unknown ones, falls back to a group named
		// "default" if one exists.
		if (selected.isEmpty() && groups.containsKey("default")) selected.add(groups.get("default"));
		return List.copyOf(selected);
	}

	/** Evaluates all groups using ANY-hides and OR-whitelists. An empty group list allows everything. */
	public static boolean allows(List<Group> groups, String input, boolean completion) {
		return allowsNormalized(groups, normalize(input), completion);
	}

	public static boolean allowsNormalized(List<Group> groups, String input, boolean completion) {
		String path = normalizePath(input);
		if (path.isEmpty()) return false;
		// One denying blacklist group hides the input, whatever the whitelists say.
		for (Group group : groups) if (!group.whitelist() && !group.allowsNormalized(path, completion)) return false;
		boolean hasWhitelist = groups.stream().anyMatch(Group::whitelist);
		// With no whitelist groups, for example an empty list, every non-empty input is allowed.
		// Otherwise at least one whitelist group must allow it.
		return !hasWhitelist || groups.stream().anyMatch(group -> group.whitelist()
				&& group.allowsNormalized(path, completion));
	}

	public static String normalize(String input) {
		return HidePolicyEngine.normalize(input);
	}

	public static String normalizePath(String input) {
		return HidePolicyEngine.normalizePath(input);
	}

	public static String root(String input) {
		return HidePolicyEngine.root(input);
	}

	public static String rootOfPath(String path) {
		return HidePolicyEngine.rootOfPath(path);
	}

	public static String plain(String input) {
		return HidePolicyEngine.plain(input);
	}

	public static String plainOfPath(String path) {
		return HidePolicyEngine.plainOfPath(path);
	}

	public static boolean matches(Collection<String> rules, String raw, boolean tabRootIsTransparent) {
		return HidePolicyEngine.matches(rules, raw, tabRootIsTransparent);
	}

	public static boolean matchesNormalized(Collection<String> rules, String input, boolean tabRootIsTransparent) {
		return HidePolicyEngine.matchesNormalized(rules, input, tabRootIsTransparent);
	}

	public static String suggestionPath(String input, String suggestion, int start) {
		return HidePolicyEngine.suggestionPath(input, suggestion, start);
	}

	private static String group(String name) {
		// Names are 1–64 characters from letters, digits, "_" and "-". Anything else, null
		// included, is rejected.
		if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("invalid hide group");
		return name.toLowerCase(Locale.ROOT);
	}

	private static List<String> rules(List<String> rules) {
		if (rules.size() > 2048) throw new IllegalArgumentException("too many hide rules");
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		for (String rule : rules) {
			rule = normalize(rule);
			// Normalization can shrink a rule to empty (for example "/" or blank text), which is
			// rejected. The set removes duplicates while keeping first-seen order.
			if (rule.isEmpty() || rule.length() > 512) throw new IllegalArgumentException("invalid hide rule");
			normalized.add(rule);
		}
		return List.copyOf(normalized);
	}
}
