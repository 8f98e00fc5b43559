/*
 * Builds an immutable hide configuration from a parsed YAML document. Shapes and types are checked
 * first, so a malformed entry fails with IllegalArgumentException instead of quietly falling back
 * to a default. The two-argument read passes to the three-argument read with no alt group. That
 * method validates the sections and flags, turns each group into a HidePolicy.Definition with
 * merged inheritance, parses the permission overrides, and then reads the remaining values with
 * their defaults. keepingVisible later derives a narrower copy once the registered commands are
 * known, and namespacedVisible answers per-command visibility from the stored flags and allow
 * list.
 */
package codes.castled.allium.hide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Runtime hide configuration, built by {@link #read}. Missing settings fall back to their defaults.
 * Instances are immutable.
 */
public record HideSettings(
		boolean enabled,
		boolean useResolver,
		boolean blockNamespacedForBypass,
		boolean hideNamespacedForBypass,
		boolean removeUnsafe,
		Set<String> unsafe,
		boolean filterSuggestions,
		boolean cancelBareSlash,
		boolean cancelUnknown,
		Set<String> namespacedAllow,
		List<String> suggestionPrefixes,
		String hint,
		HidePolicy policy,
		Map<String, String> permissionOverrides,
		String altGroup,
		// The feedback roots of the alt group; empty when there is no alt group.
		Set<String> altFeedbackRoots)
{
	/** Reads the hide settings without an alternative-command group. */
	public static HideSettings read(YamlConfiguration yaml, Map<String, Set<String>> extraInherits)
	{
		return read(yaml, extraInherits, null);
	}

	/**
	 * Reads the hide settings. {@code altGroup} names the alternative-command group; null when there
	 * is none. Malformed values raise an {@link IllegalArgumentException}.
	 */
	static HideSettings read(YamlConfiguration yaml, Map<String, Set<String>> extraInherits, String altGroup)
	{
		// Either key may be absent, but a scalar or list under it would make
		// getConfigurationSection return null and its content would be ignored without notice, so
		// it is rejected here.
		for (String section : List.of("settings", "groups"))
		{
			if (yaml.contains(section) && !yaml.isConfigurationSection(section))
			{
				throw new IllegalArgumentException("hide " + section + " must be a section");
			}
		}
		// These flags are checked first because getBoolean below returns its default for a
		// non-boolean value, so a string such as "yes" would otherwise read silently as the
		// default.
		for (String flag : List.of("enabled", "use-allium-permission-resolver", "block-namespaced-commands-for-ops",
				"hide-namespaced-commands-for-ops", "remove-unsafe-commands", "filter-command-suggestions",
				"cancel-bare-slash-request", "cancel-unknown-suggestion-responses"))
		{
			if (yaml.contains("settings." + flag) && !(yaml.get("settings." + flag) instanceof Boolean))
			{
				throw new IllegalArgumentException("hide flag must be boolean: " + flag);
			}
		}
		if (yaml.contains("permission-overrides") && !(yaml.get("permission-overrides") instanceof List<?> list
				&& list.stream().allMatch(Map.class::isInstance)))
		{
			throw new IllegalArgumentException("permission-overrides must be a list of mappings");
		}

		// The hint must be a string of at most 4096 characters.
		Object configuredHint = yaml.get("settings.unknown-command-completion-help-message");
		// A present value fails when it is not a string or is longer than 4096 characters; an
		// absent value later reads as the empty string.
		if (configuredHint != null && !(configuredHint instanceof String text && text.length() <= 4096))
		{
			throw new IllegalArgumentException("invalid command hint");
		}
		List<HidePolicy.Definition> definitions = new ArrayList<>();
		ConfigurationSection groups = yaml.getConfigurationSection("groups");
		// The alternative command's feedback roots (none when no alt group).
		Set<String> altFeedbackRoots = Set.of();
		if (groups != null)
		{
			for (String key : groups.getKeys(false))
			{
				ConfigurationSection group = groups.getConfigurationSection(key);
				// A scalar entry parses as a null section and is rejected below.
				if (group != null && group.contains("whitelist") && !(group.get("whitelist") instanceof Boolean))
				{
					throw new IllegalArgumentException("hide whitelist must be boolean");
				}
				if (group == null)
				{
					throw new IllegalArgumentException("hide group must be a section");
				}
				// Keys match altGroup ignoring case; with a null altGroup, equalsIgnoreCase is
				// false for every key, so no group counts as the alt group.
				boolean isAltGroup = key.equalsIgnoreCase(altGroup);
				// A group without a whitelist flag is treated as a whitelist.
				boolean whitelist = group.getBoolean("whitelist", true);
				if (isAltGroup)
				{
					// If several keys match altGroup ignoring case, the last one in key order
					// supplies the roots.
					altFeedbackRoots = BukkitAltCommandGroup.feedbackRoots(group);
				}
				// A blacklisting alt group with empty completion lists does not pass its inherited
				// groups on to tab completion; every other group does.
				int tabForward = (isAltGroup && !whitelist && BukkitAltCommandGroup.hasEmptyCompletions(group)) ? 0 : 1;
				// LinkedHashSet keeps the declared order and drops duplicates, so an extra inherit
				// that is already listed is not added twice.
				LinkedHashSet<String> commandInherits = new LinkedHashSet<>(strings(group, "inherits.commands"));
				LinkedHashSet<String> tabInherits = new LinkedHashSet<>(strings(group, "inherits.tabcompletes"));
				// Add the extra inherited groups that exist in this configuration.
				for (String target : extraInherits.getOrDefault(key.toLowerCase(Locale.ROOT), Set.of()))
				{
					if (groups.getKeys(false).stream().anyMatch(other -> other.equalsIgnoreCase(target)))
					{
						commandInherits.add(target);
						// When tabForward is 0, extra inherits reach the command list only;
						// inherits.tabcompletes written in the configuration is still kept.
						if (tabForward == 1)
						{
							tabInherits.add(target);
						}
					}
				}
				definitions.add(new HidePolicy.Definition(
						key,
						whitelist,
						strings(group, "commands"),
						strings(group, "tabcompletes"),
						List.copyOf(commandInherits),
						List.copyOf(tabInherits)));
			}
		}
		// Commands are lower-cased before insertion, so "Warp" and "warp" collide and are reported
		// as a duplicate.
		Map<String, String> overrides = new LinkedHashMap<>();
		for (Map<?, ?> override : yaml.getMapList("permission-overrides"))
		{
			// A missing field becomes the empty string, which fails the one-character minimum of
			// both patterns below.
			String command = Objects.toString(override.get("command"), "").toLowerCase(Locale.ROOT);
			String permission = Objects.toString(override.get("permission"), "");
			// For example, command "essentials:warp" with permission "essentials.warp" passes,
			// while a space in either value fails.
			if (!command.matches("[a-z0-9_/:?.-]{1,128}") || !permission.matches("[A-Za-z0-9_.*:-]{1,256}"))
			{
				throw new IllegalArgumentException("invalid hide permission override");
			}
			if (overrides.put(command, permission) != null)
			{
				throw new IllegalArgumentException("duplicate hide permission override");
			}
		}
		// Each default applies only when the key is absent, because the types were checked above;
		// the suggestion filters pass through a set, so duplicates collapse before List.copyOf.
		return new HideSettings(
				yaml.getBoolean("settings.enabled", false),
				yaml.getBoolean("settings.use-allium-permission-resolver", true),
				yaml.getBoolean("settings.block-namespaced-commands-for-ops", false),
				yaml.getBoolean("settings.hide-namespaced-commands-for-ops", false),
				yaml.getBoolean("settings.remove-unsafe-commands", true),
				normalized(yaml, "settings.unsafe-commands-list"),
				yaml.getBoolean("settings.filter-command-suggestions", true),
				yaml.getBoolean("settings.cancel-bare-slash-request", true),
				yaml.getBoolean("settings.cancel-unknown-suggestion-responses", true),
				normalized(yaml, "settings.allow-namespaced-suggestions"),
				List.copyOf(normalized(yaml, "settings.command-suggestion-filters")),
				yaml.getString("settings.unknown-command-completion-help-message", ""),
				new HidePolicy(definitions),
				Map.copyOf(overrides),
				altGroup,
				altFeedbackRoots);
	}

	/**
	 * Drops bare unsafe entries for which {@code commandRegistered} holds. Namespaced (contains ':')
	 * entries are always kept. Returns this instance when nothing is dropped.
	 */
	public HideSettings keepingVisible(Predicate<String> commandRegistered)
	{
		LinkedHashSet<String> kept = new LinkedHashSet<>();
		for (String entry : this.unsafe)
		{
			// Example: with only "pl" registered and unsafe {"pl", "bukkit:pl", "ver"}, the result
			// is {"bukkit:pl", "ver"}.
			if (entry.contains(":") || !commandRegistered.test(entry))
			{
				kept.add(entry);
			}
		}
		// kept is a subset of unsafe, so equal sizes mean nothing was dropped.
		if (kept.size() == this.unsafe.size())
		{
			return this;
		}
		return new HideSettings(
				this.enabled,
				this.useResolver,
				this.blockNamespacedForBypass,
				this.hideNamespacedForBypass,
				this.removeUnsafe,
				Collections.unmodifiableSet(kept),
				this.filterSuggestions,
				this.cancelBareSlash,
				this.cancelUnknown,
				this.namespacedAllow,
				this.suggestionPrefixes,
				this.hint,
				this.policy,
				this.permissionOverrides,
				this.altGroup,
				this.altFeedbackRoots);
	}

	public boolean namespacedVisible(String command, boolean bypass)
	{
		// Only the root of the path decides visibility, and a root without a namespace is never
		// hidden here.
		String root = HidePolicy.rootOfPath(command);
		if (!root.contains(":"))
		{
			return true;
		}
		// Bypass holders ignore the allow list; only the hide flag applies to them.
		if (bypass)
		{
			return !hideNamespacedForBypass;
		}
		// An entry matches the root exactly, ignoring case, or as "ns:*", whose "ns:" prefix is
		// compared case-sensitively; "worldedit:*" allows "worldedit:wand".
		return namespacedAllow.stream().anyMatch(allowed ->
				allowed.equalsIgnoreCase(root)
						|| (allowed.endsWith(":*") && root.startsWith(allowed.substring(0, allowed.length() - 1))));
	}

	private static List<String> strings(ConfigurationSection section, String path)
	{
		Object value = section.get(path);
		if (value == null)
		{
			return List.of();
		}
		// A single non-string element rejects the whole list instead of being skipped.
		if (!(value instanceof List<?> raw) || raw.stream().anyMatch(item -> !(item instanceof String)))
		{
			throw new IllegalArgumentException("hide " + path + " must be a string list");
		}
		return raw.stream().map(String.class::cast).toList();
	}

	private static Set<String> normalized(ConfigurationSection section, String path)
	{
		LinkedHashSet<String> values = new LinkedHashSet<>();
		for (String raw : strings(section, path))
		{
			// The length limit applies after normalization, and entries that normalize to empty
			// are dropped.
			String value = HidePolicy.normalize(raw);
			if (value.length() > 512)
			{
				throw new IllegalArgumentException("hide rule too long");
			}
			if (!value.isEmpty())
			{
				values.add(value);
			}
		}
		// The cap counts distinct non-empty values, after duplicates have collapsed.
		if (values.size() > 4096)
		{
			throw new IllegalArgumentException("too many hide filters");
		}
		return Collections.unmodifiableSet(values);
	}
}
