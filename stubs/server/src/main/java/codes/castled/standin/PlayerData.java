// Stand-in for the Paper server: writes a player's native data file (<world>/playerdata/<uuid>.dat), gzip NBT
// holding DataVersion, SelectedItemSlot and the persistent data as the BukkitValues compound, and their stats
// file (<world>/stats/<uuid>.json) holding the play time in ticks, as saveData does.
package codes.castled.standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.bukkit.persistence.StandInPersistentDataContainer;

final class PlayerData {
    private PlayerData() {}

    static void save(StandInServer server, ServerPlayer player, StandInPersistentDataContainer pdc, int selectedSlot, int playTime) {
        Path dir = server.folder.resolve("world").resolve("playerdata"), stats = server.folder.resolve("world").resolve("stats");
        Path file = dir.resolve(player.getUniqueId() + ".dat"), temp = dir.resolve(player.getUniqueId() + ".dat.tmp");
        try {
            Files.createDirectories(dir);
            try (OutputStream raw = Files.newOutputStream(temp); DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
                out.writeByte(10); out.writeUTF("");
                // Only these three entries go into the root compound, unlike the server's own
                // save, which also writes inventory, position, health and many other tags.
                out.writeByte(3); out.writeUTF("DataVersion"); out.writeInt(server.api.getUnsafe().getDataVersion());
                out.writeByte(3); out.writeUTF("SelectedItemSlot"); out.writeInt(selectedSlot);
                out.writeByte(10); out.writeUTF("BukkitValues"); compound(out, pdc.serialize());
                out.writeByte(0);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.createDirectories(stats);
            // Only play_time is written, unlike the server's stats file, which holds every tracked
            // statistic and a DataVersion entry.
            Files.writeString(stats.resolve(player.getUniqueId() + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + playTime + "}}}");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save player data of " + player.getName(), e);
        }
    }

    /** Entries as StandInPersistentDataContainer.serialize gives them: key -> {type, value}. */
    private static void compound(DataOutputStream out, Map<String, Object> entries) throws IOException {
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Map<?, ?> entry = (Map<?, ?>) e.getValue();
            String type = String.valueOf(entry.get("type"));
            out.writeByte(id(type)); out.writeUTF(e.getKey());
            payload(out, type, entry.get("value"));
        }
        out.writeByte(0);
    }

    private static int id(String type) {
        return switch (type) {
            case "byte", "boolean" -> 1; case "short" -> 2; case "int" -> 3; case "long" -> 4; case "float" -> 5; case "double" -> 6;
            case "bytes" -> 7; case "string" -> 8; case "tags" -> 9; case "tag" -> 10; case "ints" -> 11; case "longs" -> 12;
            default -> throw new IllegalArgumentException("unknown persistent data type " + type);
        };
    }

    @SuppressWarnings("unchecked")
    private static void payload(DataOutputStream out, String type, Object value) throws IOException {
        switch (type) {
            case "byte" -> out.writeByte(((Number) value).byteValue());
            case "boolean" -> out.writeByte(Boolean.TRUE.equals(value) ? 1 : 0);
            case "short" -> out.writeShort(((Number) value).shortValue());
            case "int" -> out.writeInt(((Number) value).intValue());
            case "long" -> out.writeLong(((Number) value).longValue());
            case "float" -> out.writeFloat(((Number) value).floatValue());
            case "double" -> out.writeDouble(((Number) value).doubleValue());
            case "string" -> out.writeUTF((String) value);
            case "bytes" -> { byte[] b = Base64.getDecoder().decode((String) value); out.writeInt(b.length); out.write(b); }
            case "ints" -> { List<?> l = (List<?>) value; out.writeInt(l.size()); for (Object n : l) out.writeInt(((Number) n).intValue()); }
            case "longs" -> { List<?> l = (List<?>) value; out.writeInt(l.size()); for (Object n : l) out.writeLong(((Number) n).longValue()); }
            case "tag" -> compound(out, (Map<String, Object>) value);
            case "tags" -> { List<?> l = (List<?>) value; out.writeByte(10); out.writeInt(l.size()); for (Object m : l) compound(out, (Map<String, Object>) m); }
            default -> throw new IllegalArgumentException("unknown persistent data type " + type);
        }
    }
}
