/*
 * Tests the moderation repository against a fresh SQLite file in a temporary folder, with a clock
 * the test sets by hand. Each test starts with a new database, migrated in setup, and then saves,
 * loads and removes bans, jails, notes, warnings, mutes, freezes and vanish flags. Whether a ban
 * or mute is active depends on the shared clock, so tests move it forward to cross an expiry. One
 * helper reads the audit table directly to check which actions were logged.
 */
package codes.castled.allium.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.storage.ConnectionSource;
import codes.castled.allium.storage.SqlDialect;
import codes.castled.allium.teleport.SavedLocation;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a new instance and so a new database file and clock.
 */
class ModerationRepositoryTest {
    @TempDir
    Path folder;

    /**
     * The repository reads the time through `now::get`, starting at 10,000 ms.
     */
    private final AtomicLong now = new AtomicLong(10_000L);
    private ConnectionSource source;
    private ModerationRepository repository;

    @BeforeEach
    void setUp() throws Exception {
        String url = "jdbc:sqlite:" + folder.resolve("test.db");
        // Each call to the connection source opens a new JDBC connection to the same file.
        source = () -> DriverManager.getConnection(url);
        repository = new ModerationRepository(source, SqlDialect.SQLITE, now::get);
        // Both runs of `migrate` report 1, so a second run makes no change.
        assertEquals(1, repository.migrate());
        // A second run finds the schema current.
        assertEquals(1, repository.migrate());
    }

    @Test
    void bansExpireAndLiftByUuidAndAddress() throws Exception {
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        // A null expiry makes Steve's ban permanent; Alex's ends at 20,000 and carries an address.
        repository.saveBan(new BanRecord(steve, "Steve", "Mod", "griefing", 10_000L, null, null));
        repository.saveBan(new BanRecord(alex, "Alex", "Mod", "alt", 10_000L, 20_000L, "10.0.0.5"));
        assertEquals(2, repository.loadActiveBans().size());
        assertEquals("griefing", repository.loadActiveBan(steve).orElseThrow().reason());
        assertEquals(alex, repository.loadBanByIp("10.0.0.5").orElseThrow().playerUuid());

        // At exactly the expiry time Alex's ban no longer counts as active.
        now.set(20_000L);
        assertTrue(repository.loadActiveBan(alex).isEmpty());
        assertEquals(1, repository.loadActiveBans().size());

        assertTrue(repository.removeBan(steve, "Mod"));
        assertFalse(repository.removeBan(steve, "Mod"));
        // Lifting by address still finds Alex's expired ban row and reports one removal.
        assertEquals(1, repository.removeBansByIp("10.0.0.5", "Mod"));
        // A ban saved with an expiry and an address is logged as `TEMPBANIP`.
        assertTrue(auditActions().containsAll(List.of("BAN", "TEMPBANIP", "UNBAN", "UNBANIP")));
    }

    @Test
    void jailsNeedAnExistingJail() throws Exception {
        UUID world = UUID.randomUUID();
        SavedLocation spot = new SavedLocation(world, "world", 1.5, 64, -3.5, 90f, 0f);
        UUID steve = UUID.randomUUID();
        JailAssignment assignment = new JailAssignment(steve, "Steve", "Mod", "timeout", 1L, "Cells", spot, 5_000L);
        // Jailing is refused until a jail of that name exists.
        assertFalse(repository.setJailed(assignment));
        repository.saveJail(new JailRecord("cells", spot), "Mod");
        assertTrue(repository.setJailed(assignment));
        JailAssignment loaded = repository.loadJailed(steve).orElseThrow();
        // The assignment names `Cells`, while the loaded name is `cells`, and the delete with
        // `CELLS` succeeds, so jail names are matched without regard to case.
        assertEquals("cells", loaded.jailName());
        assertEquals(spot, loaded.returnLocation());
        assertEquals(5_000L, loaded.expiresAt());
        assertEquals(1, repository.loadJailedPlayers().size());
        assertTrue(repository.removeJailed(steve, "System"));
        assertTrue(repository.deleteJail("CELLS", "Mod"));
        assertTrue(repository.loadJails().isEmpty());
        // A jail name with a space throws.
        assertThrows(IllegalArgumentException.class, () -> ModerationRepository.jailName("bad name"));
    }

    @Test
    void notesHaveIdsAndOwners() throws Exception {
        UUID steve = UUID.randomUUID();
        HistoryEntry first = repository.addNote(steve, "Steve", "Mod", "watch him");
        HistoryEntry second = repository.addNote(steve, "Steve", "Admin", "again");
        repository.addWarning(steve, "Steve", "Mod", "no spam");
        // Note ids grow with each insert.
        assertTrue(second.id() > first.id());
        assertEquals(2, repository.listNotes(steve, 50).size());
        assertEquals(1, repository.listWarnings(steve, 50).size());
        // Only the note's author may remove it, and a player UUID that does not match the note
        // reports not found.
        assertEquals(ModerationRepository.NoteRemovalStatus.NOT_OWNER,
                repository.removeNote(second.id(), "Mod", steve, false).status());
        assertEquals(ModerationRepository.NoteRemovalStatus.NOT_FOUND,
                repository.removeNote(second.id(), "Admin", UUID.randomUUID(), false).status());
        ModerationRepository.NoteRemovalResult removed = repository.removeNote(second.id(), "Admin", steve, false);
        assertEquals(ModerationRepository.NoteRemovalStatus.REMOVED, removed.status());
        assertEquals("again", removed.removed().reason());
        assertTrue(repository.findNoteById(second.id()).isEmpty());
    }

    @Test
    void mutesFreezesAndVanish() throws Exception {
        UUID steve = UUID.randomUUID();
        repository.saveMute(new MuteRecord(steve, "Steve", "Mod", null, 10_000L, 15_000L));
        // A mute saved with a null reason is loaded with the default reason.
        assertEquals(MuteRecord.DEFAULT_REASON, repository.loadActiveMute(steve).orElseThrow().reason());
        now.set(15_000L);
        assertTrue(repository.loadActiveMutes().isEmpty());
        // At its expiry the mute is no longer active, yet its row is still there to remove.
        assertTrue(repository.removeMute(steve));

        repository.setFrozen(new FreezeRecord(steve, "Steve", "Mod", "check", 1L));
        assertTrue(repository.loadFrozen(steve).isPresent());
        assertTrue(repository.removeFrozen(steve, "Mod"));
        assertTrue(repository.loadFrozenPlayers().isEmpty());

        repository.setVanished(steve, true, "Mod");
        assertTrue(repository.loadVanished(steve));
        assertTrue(repository.loadVanishedPlayers().contains(steve));
        repository.setVanished(steve, false, "Mod");
        assertFalse(repository.loadVanished(steve));
        assertFalse(repository.hasPendingWorkflowHold(steve));
    }

    @Test
    void literalAddressesAndIpBanKeys() {
        // Only literal IPv4 or IPv6 addresses pass, so a name or an octet over 255 fails.
        assertTrue(ModerationRepository.isLiteralIp("192.168.1.20"));
        assertTrue(ModerationRepository.isLiteralIp("::1"));
        assertFalse(ModerationRepository.isLiteralIp("Steve"));
        assertFalse(ModerationRepository.isLiteralIp("300.1.1.1"));
        // Surrounding spaces are ignored when the address is turned into its ban key.
        assertEquals(ModerationRepository.ipBanUuid("10.0.0.1"), ModerationRepository.ipBanUuid(" 10.0.0.1 "));
    }

    /**
     * Reads the audit table in insert order, bypassing the repository.
     */
    private List<String> auditActions() throws Exception {
        try (Connection connection = source.connection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT action FROM allium_moderation_audit ORDER BY id")) {
            List<String> actions = new java.util.ArrayList<>();
            while (rows.next()) actions.add(rows.getString(1));
            return actions;
        }
    }
}
