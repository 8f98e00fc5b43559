/*
 * /allium import essentials [apply]: copies an EssentialsX data folder that sits beside this
 * plug-in's (plugins/Essentials) into the legacy runtime's own flat files. Without apply it only
 * counts what it would copy; with apply it writes warps (warps/*.yml into warps.yml), the default
 * spawn (spawn.yml, only when none is set), balances and last names (userdata/*.yml into
 * economy-legacy.yml, replacing the stored balance) and homes (into homes/<uuid>.properties, the
 * files portable.Homes reads, keeping homes of the same name that already exist), then runs the
 * reload callback so the runtime reads the files again. Locations keep the world's name where
 * Essentials stored one, else its id.
 */
package codes.castled.allium.legacy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Imports EssentialsX warps, spawn, balances and homes. Holds no event handlers of its own. */
final class LegacyEssentialsImport implements Listener {
    /**
     * The only source this command accepts as its first argument, compared without regard to case.
     * Tab completion offers the same word.
     */
    private static final String SOURCE = "essentials";

    private final JavaPlugin plugin;
    private final LegacyMessageManager messages;
    /**
     * Runs only after an apply pass has written its files, so the runtime reads the new data. A
     * preview or a failed pass never runs it.
     */
    private final Runnable reload;

    /** What one pass found or wrote. */
    private static final class Counts {
        /**
         * The number of warp files copied into warps.yml under a valid name.
         */
        int warps;
        /**
         * This is 0 or 1. It is set only when the default spawn was copied because none was set
         * yet.
         */
        int spawn;
        /**
         * Counts userdata files whose money value parsed. Each of them overwrites the stored
         * balance.
         */
        int balances;
        /**
         * Counts only homes whose name is not yet in the player's properties file. The same check
         * is made in preview and in apply.
         */
        int homes;
        /**
         * Counts several kinds of input together: warp files with a bad name or no world, userdata
         * files not named by a UUID, and homes with no world or a bad name.
         */
        int skipped;
    }

    LegacyEssentialsImport(JavaPlugin plugin, LegacyMessageManager messages, Runnable reload) {
        this.plugin = plugin;
        this.messages = messages;
        this.reload = reload;
    }

    /**
     * Always returns true, so the server never prints its own usage line. The sender needs either
     * the allium.import permission or operator status.
     */
    boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.import") && !sender.isOp()) {
            messages.send(sender, "error.no-permission", "{prefix} &cYou don't have permission to do that.");
            return true;
        }
        boolean apply = args.length == 2 && "apply".equalsIgnoreCase(args[1]);
        // Accepted forms are "essentials" (preview) and "essentials apply", in any case. For
        // example, "essentials now" has two arguments with apply false, so it gets the usage card.
        if (args.length < 1 || args.length > 2 || !SOURCE.equalsIgnoreCase(args[0]) || args.length == 2 && !apply) {
            LegacyUsageCards.invalid(sender, "/allium import essentials [apply]");
            return true;
        }
        // The Essentials folder is looked up as a sibling of this plug-in's own data folder.
        File source = new File(plugin.getDataFolder().getParentFile(), "Essentials");
        if (!source.isDirectory()) {
            messages.send(sender, "import.essentials-missing", "{prefix} &cNo Essentials data folder was found at &f{path}&c.",
                    "{path}", source.getPath());
            return true;
        }
        Counts counts;
        try {
            // If an IOException is thrown partway, files already saved stay written. The reload
            // callback is not run in that case.
            counts = run(source, apply);
        } catch (IOException failed) {
            plugin.getLogger().warning("Essentials import failed: " + failed.getMessage());
            messages.send(sender, "import.essentials-failed", "{prefix} &cThe import failed: &f{error}",
                    "{error}", String.valueOf(failed.getMessage()));
            return true;
        }
        // Placeholder and value pairs, shared by both the preview message and the done message.
        String[] values = {"{warps}", Integer.toString(counts.warps), "{spawn}", Integer.toString(counts.spawn),
                "{balances}", Integer.toString(counts.balances), "{homes}", Integer.toString(counts.homes),
                "{skipped}", Integer.toString(counts.skipped)};
        if (!apply) {
            messages.send(sender, "import.essentials-preview",
                    "{prefix} &eEssentials data: &f{warps} &ewarp(s), &f{spawn} &espawn, &f{balances} &ebalance(s), &f{homes} &ehome(s) (&f{skipped} &eunreadable). Run &f/allium import essentials apply &eto copy them.",
                    values);
            return true;
        }
        // Runs after every file has been saved, so the runtime reloads complete data.
        reload.run();
        plugin.getLogger().info(sender.getName() + " imported Essentials data: " + counts.warps + " warps, "
                + counts.spawn + " spawn, " + counts.balances + " balances, " + counts.homes + " homes.");
        messages.send(sender, "import.essentials-done",
                "{prefix} &aImported &f{warps} &awarp(s), &f{spawn} &aspawn, &f{balances} &abalance(s) and &f{homes} &ahome(s) (&f{skipped} &askipped).",
                values);
        return true;
    }

    List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("allium.import") && !sender.isOp()) return Collections.emptyList();
        // Completion matches against the last argument, lowercased. With no arguments the prefix
        // is empty, which matches everything.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1 && SOURCE.startsWith(prefix)) return Collections.singletonList(SOURCE);
        if (args.length == 2 && SOURCE.equalsIgnoreCase(args[0]) && "apply".startsWith(prefix)) {
            return Collections.singletonList("apply");
        }
        return Collections.emptyList();
    }

    private Counts run(File source, boolean apply) throws IOException {
        Counts counts = new Counts();
        File data = plugin.getDataFolder();

        File warpsFile = new File(data, "warps.yml");
        // The existing warps.yml is loaded first, so imported warps merge into it. A warp with the
        // same lowercased name is overwritten by the import.
        YamlConfiguration warps = warpsFile.isFile() ? YamlConfiguration.loadConfiguration(warpsFile) : new YamlConfiguration();
        // listFiles returns null when the folder is missing, hence the null check.
        File[] warpFiles = new File(source, "warps").listFiles((dir, name) -> name.endsWith(".yml"));
        if (warpFiles != null) {
            for (File file : warpFiles) {
                YamlConfiguration warp = YamlConfiguration.loadConfiguration(file);
                // The name comes from the file's "name" key, else from the file name minus ".yml".
                // For example, Shop.yml with no name key becomes "shop".
                String name = warp.getString("name", file.getName().substring(0, file.getName().length() - 4))
                        .toLowerCase(Locale.ROOT);
                // Because of short-circuiting, copyLocation writes nothing for a name that fails
                // the pattern.
                if (!name.matches("[a-z0-9_-]{1,32}") || !copyLocation(warp, warps, "warps." + name)) {
                    counts.skipped++;
                    continue;
                }
                counts.warps++;
            }
        }

        File spawnFile = new File(data, "spawn.yml");
        YamlConfiguration spawn = spawnFile.isFile() ? YamlConfiguration.loadConfiguration(spawnFile) : new YamlConfiguration();
        File essentialsSpawn = new File(source, "spawn.yml");
        // An existing "spawn" section is never replaced. Without an Essentials spawn.yml nothing
        // is counted or written.
        if (essentialsSpawn.isFile() && !spawn.isConfigurationSection("spawn")) {
            ConfigurationSection from = YamlConfiguration.loadConfiguration(essentialsSpawn)
                    .getConfigurationSection("spawns.default");
            if (from != null && copyLocation(from, spawn, "spawn")) counts.spawn = 1;
        }

        File economyFile = new File(data, LegacyEconomyModule.FILE);
        YamlConfiguration economy = economyFile.isFile() ? YamlConfiguration.loadConfiguration(economyFile) : new YamlConfiguration();
        // Each row holds the player UUID, the lowercased home name and the location string. Rows
        // are gathered here so the home files are handled after all userdata has been read.
        List<Object[]> homeRows = new ArrayList<>();
        File[] users = new File(source, "userdata").listFiles((dir, name) -> name.endsWith(".yml"));
        if (users != null) {
            for (File file : users) {
                UUID id;
                try {
                    // The file name without ".yml" must parse as a UUID. Otherwise the whole file,
                    // balance and homes included, is skipped.
                    id = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
                } catch (IllegalArgumentException notUuid) {
                    counts.skipped++;
                    continue;
                }
                YamlConfiguration user = YamlConfiguration.loadConfiguration(file);
                // A null result writes no balance and is not counted as skipped.
                BigDecimal money = LegacyCompat.parseMoneyAmount(user.getString("money"));
                if (money != null) {
                    String path = "accounts." + id;
                    String name = user.getString("last-account-name", user.getString("lastAccountName"));
                    // A stored name is kept. The balance itself is always replaced.
                    if (name != null && !economy.contains(path + ".name")) economy.set(path + ".name", name);
                    // toPlainString avoids exponent form, so a value held as 1E+3 is written as
                    // "1000".
                    economy.set(path + ".balance", money.toPlainString());
                    counts.balances++;
                }
                ConfigurationSection homes = user.getConfigurationSection("homes");
                if (homes == null) continue;
                for (String home : homes.getKeys(false)) {
                    ConfigurationSection at = homes.getConfigurationSection(home);
                    String key = home.toLowerCase(Locale.ROOT);
                    String world = at == null ? null : at.getString("world-name", at.getString("world"));
                    if (world == null || !key.matches("[a-z0-9_-]{1,32}")) {
                        counts.skipped++;
                        continue;
                    }
                    // The location is written as world;x;y;z;yaw;pitch, with yaw and pitch cut to
                    // float. For example: "survival;10.5;64.0;-3.0;90.0;0.0".
                    homeRows.add(new Object[] {id, key, world + ";" + at.getDouble("x") + ";" + at.getDouble("y") + ";"
                            + at.getDouble("z") + ";" + (float) at.getDouble("yaw") + ";" + (float) at.getDouble("pitch")});
                }
            }
        }
        // warps.yml is saved on every apply, even with no warps. Spawn and economy files are saved
        // only when something was copied into them.
        if (apply) LegacyCompat.saveYamlAtomically(warps, warpsFile);
        if (apply && counts.spawn > 0) LegacyCompat.saveYamlAtomically(spawn, spawnFile);
        if (apply && counts.balances > 0) LegacyCompat.saveYamlAtomically(economy, economyFile);
        Path homesDir = data.toPath().resolve("homes");
        for (Object[] row : homeRows) {
            Path file = homesDir.resolve(row[0] + ".properties");
            Properties props = new Properties();
            // The existing file is read so the player's other homes survive the rewrite.
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
            // A home of that name already present is kept and not counted.
            if (props.containsKey(row[1])) continue;
            counts.homes++;
            if (!apply) continue;
            props.setProperty((String) row[1], (String) row[2]);
            Files.createDirectories(homesDir);
            // The temporary file is created in the same directory so the move can be atomic. Each
            // home row rewrites the whole file once.
            Path tmp = Files.createTempFile(homesDir, file.getFileName().toString(), ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    props.store(out, null);
                }
                // Readers see either the old file or the new one, never a partly written one.
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Removes the temporary file if store or move failed. After a successful move
                // there is nothing left to delete.
                Files.deleteIfExists(tmp);
            }
        }
        return counts;
    }

    /** Copies world (its name when Essentials kept one), x, y, z, yaw and pitch; false without a world. */
    private static boolean copyLocation(ConfigurationSection from, YamlConfiguration to, String path) {
        // world-name is preferred; the stored world value is only the fallback.
        String world = from.getString("world-name", from.getString("world"));
        if (world == null || world.isEmpty()) return false;
        to.set(path + ".world", world);
        to.set(path + ".x", from.getDouble("x"));
        to.set(path + ".y", from.getDouble("y"));
        to.set(path + ".z", from.getDouble("z"));
        // Yaw and pitch stay double here, unlike the float values in the home strings.
        to.set(path + ".yaw", from.getDouble("yaw"));
        to.set(path + ".pitch", from.getDouble("pitch"));
        return true;
    }
}
