/*
 * Copies plugin files into timestamped folders under the data folder's backups directory, keeping
 * each file's path relative to the data folder. backupAll gathers the top-level YAML files, the
 * item HMAC secret and the lang YAML files and backs each one up in turn; pruneOldBackups then
 * keeps only the newest folders. Failures are logged and reported as a null return rather than
 * thrown.
 */
package codes.castled.allium.config;

import codes.castled.allium.PluginStart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;

public final class BackupManager {

    private static final SimpleDateFormat DIR_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public static final String HMAC_SECRET_FILENAME = ".item-hmac-secret";

    private final PluginStart plugin;
    private final File backupRoot;

    public BackupManager(final PluginStart plugin) {
        this.plugin = plugin;
        this.backupRoot = new File(plugin.getDataFolder(), "backups");
    }

    public File backup(final File source) {
        if (!source.exists()) return null;

        // Each call stamps its own folder from the current second, so a backupAll run usually
        // fills one folder but can span two if the clock ticks over between files.
        final File timeDir = new File(backupRoot, DIR_FORMAT.format(new Date()));
        // The source is expected to sit under the data folder: for lang/en.yml in the data folder,
        // the copy lands at backups/<stamp>/lang/en.yml.
        final File relative = relativize(plugin.getDataFolder(), source);
        final File dest = new File(timeDir, relative.getPath());

        final File destParent = dest.getParentFile();
        if (!destParent.exists() && !destParent.mkdirs()) {
            plugin.logger().severe("Failed to create backup directory: " + destParent.getAbsolutePath());
            return null;
        }

        try {
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only the secret's copy is narrowed to owner read and write; other copies keep
            // default permissions.
            if (HMAC_SECRET_FILENAME.equals(source.getName())) {
                try {
                    Files.setPosixFilePermissions(dest.toPath(), EnumSet.of(
                            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
                } catch (final UnsupportedOperationException ignored) {
                    // POSIX permissions not supported on this filesystem (e.g. Windows).
                }
            }
            plugin.logger().debug("Backed up " + source.getName() + " -> " + dest.getAbsolutePath());
            return dest;
        } catch (IOException e) {
            plugin.logger().severe("Failed to backup " + source.getName() + ": " + e.getMessage());
            return null;
        }
    }

    public void backupAll() {
        final File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) return;

        int count = 0;

        // Only top-level .yml files are taken; subfolders other than lang are not visited.
        final File[] ymlFiles = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (ymlFiles != null) {
            for (final File f : ymlFiles) {
                if (backup(f) != null) count++;
            }
        }

        final File secretFile = new File(dataFolder, HMAC_SECRET_FILENAME);
        if (secretFile.isFile() && backup(secretFile) != null) count++;

        final File langDir = new File(dataFolder, "lang");
        if (langDir.isDirectory()) {
            final File[] langYmls = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
            if (langYmls != null) {
                for (final File f : langYmls) {
                    if (backup(f) != null) count++;
                }
            }
        }

        plugin.logger().info("Backed up " + count + " file(s).");
    }

    public void pruneOldBackups(final int maxCount) {
        if (!backupRoot.exists()) return;

        final File[] entries = backupRoot.listFiles(File::isDirectory);
        // listFiles returns null on an I/O error; with maxCount 10 and ten or fewer folders,
        // nothing is removed.
        if (entries == null || entries.length <= maxCount) return;

        // Sorted oldest first by modification time, not by the timestamp in the folder name.
        Arrays.sort(entries, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));

        // With 13 folders and maxCount 10, toDelete is 3 and the three oldest folders are deleted.
        final int toDelete = entries.length - maxCount;
        for (int i = 0; i < toDelete; i++) {
            deleteRecursive(entries[i]);
            plugin.logger().debug("Pruned old backup: " + entries[i].getName());
        }
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory; delete
     * failures are ignored.
     */
    private void deleteRecursive(final File file) {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (final File child : children) deleteRecursive(child);
            }
        }
        file.delete();
    }

    private File relativize(final File base, final File target) {
        return base.toPath().relativize(target.toPath()).toFile();
    }

    public File getBackupRoot() {
        return backupRoot;
    }
}
