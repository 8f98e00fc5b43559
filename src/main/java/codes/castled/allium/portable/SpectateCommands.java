/*
 * Turns the configured spectate command templates into concrete commands for one watcher and one
 * target. expand strips an optional player: or console: prefix and a leading slash, then fills in
 * the placeholders. For un-prefixed entries that lack {player}, it lets expandSelfShorthand add
 * the watcher. Each result carries whether it runs as the player or from the console.
 */
package codes.castled.allium.portable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Expands the configured spectate-command list run when a player watches
 * another player. An entry prefixed {@code player:} runs as the watching
 * player; an entry prefixed {@code console:} runs from console, and an
 * un-prefixed entry runs from console too; {@code {player}} is the watching
 * player and {@code {target}} the player being watched. An un-prefixed entry
 * without {@code {player}} that names only a game mode, or a {@code tp} with a
 * single argument, gets the watching player filled in.
 */
public final class SpectateCommands {

	/**
	 * Used only when the configured list is empty. A list whose entries are all blank yields no
	 * commands rather than these defaults.
	 */
	private static final List<String> DEFAULTS = Arrays.asList(
		"tp {player} {target}", "gmsp {player}");

	/**
	 * Game-mode command labels that get the watching player appended when an
	 * entry names only the mode. Shorthand {@code tp} entries with one argument
	 * get the watching player inserted as the one teleported.
	 */
	private static final Set<String> SELF_GAMEMODE = new HashSet<>(Arrays.asList(
		"gmsp", "gmc", "gms", "gma", "spectator", "creative", "survival",
		"adventure", "spectatormode", "creativemode", "survivalmode", "adventuremode"));

	/**
	 * One expanded command, tagged with whether it runs as the watching player
	 * ({@code asPlayer}) or from the console.
	 */
	public static final class Invocation {
		public final String command;
		public final boolean asPlayer;

		private Invocation(String command, boolean asPlayer) {
			this.command = command;
			this.asPlayer = asPlayer;
		}
	}

	private SpectateCommands() {
	}

	/**
	 * Expands {@code configured} for one watching player and the player being
	 * watched. A blank or source-only entry is skipped; an empty configured list
	 * falls back to the defaults.
	 */
	public static List<Invocation> expand(List<String> configured, String player, String target) {
		List<Invocation> out = new ArrayList<Invocation>();
		// configured must not be null, because isEmpty is called on it directly.
		List<String> source = configured.isEmpty() ? DEFAULTS : configured;
		for (String raw : source) {
			if (raw == null || raw.codePoints().allMatch(Character::isWhitespace)) {
				continue;
			}
			String rest = raw.trim();
			// The prefix match ignores case, so "Player:" and "CONSOLE:" are recognised. The fixed
			// lengths 7 and 8 are the prefix lengths cut off below.
			boolean asPlayer = rest.regionMatches(true, 0, "player:", 0, 7);
			boolean asConsole = rest.regionMatches(true, 0, "console:", 0, 8);
			if (asPlayer) {
				rest = rest.substring(7).trim();
			} else if (asConsole) {
				rest = rest.substring(8).trim();
			}
			// Only one leading slash is removed, after the prefix. For example, "console: /gmc"
			// becomes "gmc".
			if (rest.startsWith("/")) {
				rest = rest.substring(1).trim();
			}
			if (rest.isEmpty()) {
				continue;
			}
			String command = rest.replace("{player}", player).replace("{target}", target);
			// The template is tested before substitution, because after replacement the watcher's
			// name no longer shows as {player}. Entries with an explicit prefix are never
			// rewritten.
			if (!asPlayer && !asConsole && !rest.contains("{player}")) {
				command = expandSelfShorthand(command, player);
			}
			out.add(new Invocation(command, asPlayer));
		}
		return out;
	}

	private static String expandSelfShorthand(String command, String player) {
		// Splits on runs of whitespace, so extra spaces between arguments do not create empty
		// parts.
		String[] parts = command.split("\\s+");
		if (parts.length == 0) {
			return command;
		}
		String root = parts[0].toLowerCase(Locale.ROOT);
		// A namespace before the last colon is ignored, so "minecraft:tp" matches as "tp".
		String label = root.substring(root.lastIndexOf(':') + 1);
		if (parts.length == 1 && SELF_GAMEMODE.contains(label)) {
			return command + " " + player;
		}
		// For "tp {target}" with watcher Alex and target Bob, the parts are "tp" and "Bob", and
		// the result is "tp Alex Bob".
		if (parts.length == 2 && ("tp".equals(label) || "tpo".equals(label))) {
			return parts[0] + " " + player + " " + parts[1];
		}
		return command;
	}
}
