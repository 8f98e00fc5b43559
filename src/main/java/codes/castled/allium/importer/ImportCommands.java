package codes.castled.allium.importer;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/** The entry point the {@code import} subcommand uses to start and observe import runs. */
public interface ImportCommands
{
	/** Starts an import run for {@code source}, optionally with a forced run identifier. */
	void run(CommandSender sender, String source, @Nullable String forcedRunId);

	/** Whether a run is currently in flight. */
	boolean running();
}
