/*
 * Imports a legacy H2 database in two command-driven steps. A dry run reads a copy of the source
 * and builds a destination plan against what this server already holds. It then writes plan,
 * record, summary and override files into a fresh run directory. An apply for a named run re-reads
 * the source and refuses unless the source and the rebuilt plan match the reviewed plan; it then
 * writes through the repositories and an import ledger. Both go through start, which takes the
 * running flag (and, for an apply, a coordinator lease) on the calling thread before handing the
 * work to the io executor; finish or the publish step releases them.
 */
package codes.castled.allium.importer;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.importer.legacy.LegacyAlliumReader;
import codes.castled.allium.importer.legacy.LegacyAlliumSnapshot;
import codes.castled.allium.importer.legacy.LegacyDestinationApplier;
import codes.castled.allium.importer.legacy.LegacyDestinationPlan;
import codes.castled.allium.importer.legacy.LegacyH2Source;
import codes.castled.allium.message.Messages;
import codes.castled.allium.moderation.ModerationRepository;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.teleport.TeleportRepository;
import codes.castled.allium.travel.StoredDestination;
import codes.castled.allium.travel.TravelRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Runs the legacy import: dry-run working files, then the reviewed apply.
 */
public final class LegacyImportService {

    /**
     * Settings path, resolved against the plugin data folder; settings() writes a default file
     * there when it is missing, and refusal messages name it.
     */
    static final String SETTINGS = "import/legacy-allium.yml";

    /**
     * Formats run ids in UTC as eight digits, a dash and six digits, which is the shape apply's
     * pattern accepts; newRunId may add a numeric suffix after it.
     */
    private static final DateTimeFormatter RUN_ID =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(java.time.ZoneOffset.UTC);

    private final PluginStart plugin;
    private final Executor io;
    /**
     * Shared gate for import applies: a dry run only checks it, while an apply takes a lease from
     * it before any work is queued.
     */
    private final ImportApplyCoordinator coordinator;
    /** One import runs at a time. */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Uses the plugin's coordinator, so isApplying and tryAcquireApply here see leases taken
     * through that same coordinator.
     */
    public LegacyImportService(PluginStart plugin, Executor io) {
        this(plugin, io, plugin.getImportApplyCoordinator());
    }

    /**
     * A null coordinator is replaced by a new one built from the plugin, so the field is never
     * null afterwards.
     */
    public LegacyImportService(PluginStart plugin, Executor io, ImportApplyCoordinator coordinator) {
        this.plugin = plugin;
        this.io = io;
        this.coordinator = coordinator != null ? coordinator : new ImportApplyCoordinator(plugin);
    }

    /** Whether an import (dry run or apply) is running. */
    public boolean running() {
        return this.running.get();
    }

    /**
     * Passing a null run is what selects dry-run mode in start.
     */
    public void dryRun(CommandSender sender) {
        start(sender, null);
    }

    public void apply(CommandSender sender, String run) {
        // Only ids in the shape newRunId produces get through: legacy-, eight digits, a dash, six
        // digits and an optional dash with one to three digits. Anything else is refused before
        // any flag is taken. This matters because the id later becomes a directory name under
        // import/legacy.
        if (!run.matches("legacy-[0-9]{8}-[0-9]{6}(-[0-9]{1,3})?")) {
            refuse(sender, "unknown run '" + run + "'");
            return;
        }
        start(sender, run);
    }

    private void start(CommandSender sender, String applyRun) {
        // A dry run is refused while any import apply is in progress; an apply
        // finds out when it tries to acquire the coordinator below.
        if (applyRun == null && this.coordinator.isApplying()) {
            refuse(sender, "an import apply (" + this.coordinator.activeDescription() + ") is already running");
            return;
        }
        // The flag is set atomically; a caller that loses the compare-and-set is refused without
        // touching the running import's state.
        if (!this.running.compareAndSet(false, true)) {
            refuse(sender, "another legacy import is running");
            return;
        }
        Settings settings;
        try {
            // Settings are read before any lease is taken, so a malformed file only has to clear
            // the flag; reading may also create the default file.
            settings = settings();
        } catch (IOException | RuntimeException invalid) {
            // Nothing else is held yet, so clearing the flag is the whole cleanup.
            this.running.set(false);
            refuse(sender, "import/legacy-allium.yml: " + invalid.getMessage());
            return;
        }
        // Apply tenancy is taken on this thread, before the worker starts.
        ImportApplyCoordinator.Lease lease = null;
        if (applyRun != null) {
            ImportApplyCoordinator.Acquisition acquisition = this.coordinator.tryAcquireApply("legacy-allium", applyRun);
            // Any Acquisition other than Refused is treated as Acquired; on refusal only the flag
            // needs clearing because no lease was handed out.
            if (acquisition instanceof ImportApplyCoordinator.Refused refused) {
                this.running.set(false);
                refuse(sender, refused.reason());
                return;
            }
            lease = ((ImportApplyCoordinator.Acquired) acquisition).lease();
        }
        // The worlds loaded now, captured on this thread for the worker.
        ImportLifecycle.LoadedWorlds loaded = ImportLifecycle.LoadedWorlds.capture(this.plugin.getServer());
        // The started message goes out on the calling thread before queuing, so the sender sees it
        // even if the executor then rejects the task.
        this.plugin.getMessageManager().send(sender, Messages.IMPORT_LEGACY_STARTED,
            "{mode}", applyRun == null ? "a dry run" : "apply " + applyRun);
        // Effectively final copy of the lease for the lambda and the rejection handler; it stays
        // null for a dry run, which finish accepts.
        ImportApplyCoordinator.Lease acquiredLease = lease;
        try {
            this.io.execute(() -> {
                // Stays false unless runApply reports that publishAndRelease took over the lease
                // and the flag. A dry run, a refused apply or any thrown failure leaves it false,
                // so finally releases both.
                boolean handedOff = false;
                try {
                    if (applyRun == null) {
                        runDry(sender, settings, loaded);
                    } else {
                        handedOff = runApply(sender, settings, loaded, applyRun, acquiredLease);
                    }
                } catch (Exception | LinkageError failure) {
                    // Only the first line of the message is shown to the sender.
                    String reason = failure.getMessage() == null
                        ? failure.getClass().getSimpleName()
                        : failure.getMessage().lines().findFirst().orElse("");
                    // IOException and SQLException are logged by their first message line only.
                    // Any other failure, including a LinkageError from a driver jar, is logged
                    // through toString with its class name. The sender always gets just the first
                    // line, e.g. a message "a\nb" shows as "a".
                    boolean expected = failure instanceof IOException || failure instanceof SQLException;
                    this.plugin.logger().warning("Legacy import failed: "
                        + (expected ? reason : failure.toString()));
                    tell(sender, Messages.IMPORT_LEGACY_FAILED, "{reason}", reason);
                } finally {
                    // After a handoff, the publish step frees the run.
                    if (!handedOff) {
                        finish(acquiredLease);
                    }
                }
            });
        } catch (RejectedExecutionException busy) {
            // The worker refused the task; free the run.
            finish(acquiredLease);
            refuse(sender, "the import worker is busy");
        }
    }

    /**
     * Ends the run: closes the lease, if any, and frees the flag.
     */
    private void finish(ImportApplyCoordinator.Lease lease) {
        if (lease != null) {
            // The lease is closed before the flag clears, so a new start cannot pass its
            // compare-and-set while this lease is still open.
            lease.close();
        }
        this.running.set(false);
    }

    /**
     * Everything one pass over the source yields: the snapshot with its hash and size, the parsed
     * legacy data, a driver description for reports, the plan, and the plannedAt the plan was
     * built with.
     */
    private record Read(LegacyH2Source.Snapshot snapshot, LegacyAlliumSnapshot data, String driver,
        LegacyDestinationPlan plan, long plannedAt) { }

    /**
     * Snapshots the configured source into copy and loads an H2 driver from the configured jar or
     * the sorted import jars. It reads the legacy data over a read-only connection to the copy,
     * then builds the plan against this server's destination state. The driver source is closed on
     * return; only its description is kept, as the jar file name followed by the driver class in
     * brackets.
     */
    private Read read(Settings settings, ImportLifecycle.LoadedWorlds loaded, Path copy,
                      boolean destinationTablesMayBeMissing, long plannedAt) throws Exception {
        LegacyH2Source.Snapshot snapshot = LegacyH2Source.snapshot(settings.source(), copy);
        List<Path> jars = settings.driver() != null ? List.of(settings.driver()) : importJars();
        // An empty Optional from load means no listed jar yielded a driver; the resulting
        // IOException's first line is what start shows the sender.
        try (LegacyH2Source source = LegacyH2Source.load(jars).orElseThrow(() -> new IOException(
            "no H2 driver: put the legacy Allium jar (or an h2 jar) in plugins/"
                + this.plugin.getDataFolder().getName() + "/import/")
        )) {
            LegacyAlliumSnapshot data;
            // The connection is closed before planning, so only the parsed data outlives it.
            try (var c = source.openReadOnly(snapshot.copy(), settings.user(), settings.password())) {
                data = LegacyAlliumReader.read(c);
            }
            // The lambda uses only the configured world map and the LoadedWorlds captured in
            // start, not the server object.
            LegacyDestinationPlan.Worlds worlds = name -> loaded.resolve(settings.worlds(), name);
            // Looked up once, so the destination read and the plan agree on whether the economy is
            // live.
            codes.castled.allium.economy.EconomyEngine econ = economyEngine();
            LegacyDestinationPlan.Destination destination =
                destination(destinationTablesMayBeMissing, econ != null);
            return new Read(snapshot, data, source.jar().getFileName() + " (" + source.driverClass() + ")",
                // The economy settings are passed only when the economy is live.
                LegacyDestinationPlan.build(data, worlds, destination, plannedAt,
                    econ != null ? econ.settings() : null), plannedAt);
        }
    }

    /**
     * Writes plan.json, records.jsonl, summary.txt and, when there are staff-set home limits,
     * staff-overrides.yml into a new run directory, with the snapshot copy as source.mv.db beside
     * them. Destination tables may be missing because a dry run never migrates.
     */
    private void runDry(CommandSender sender, Settings settings, ImportLifecycle.LoadedWorlds loaded) throws Exception {
        String runId = newRunId();
        Path dir = runDir(runId);
        // plannedAt is the current time here; plan.json stores it so a later apply can rebuild the
        // plan with the same value.
        Read read = read(settings, loaded, dir.resolve("source.mv.db"), true, System.currentTimeMillis());
        writePlan(dir, runId, settings, read);
        writeRecords(dir.resolve("records.jsonl"), read.plan());
        writeSummary(dir.resolve("summary.txt"), runId, settings, read, null);
        writeOverrides(dir, read.plan());

        this.plugin.logger().info("Legacy import dry run " + runId + ": "
            + line(read.plan(), LegacyDestinationPlan.Domain.HOME) + " homes; "
            + line(read.plan(), LegacyDestinationPlan.Domain.WARP) + " warps; "
            + line(read.plan(), LegacyDestinationPlan.Domain.LOGOUT) + " logout positions. Reports: "
            + relative(dir));
        tell(sender, Messages.IMPORT_LEGACY_DRY_RUN,
            "{run}", runId,
            "{homes}", line(read.plan(), LegacyDestinationPlan.Domain.HOME),
            "{warps}", line(read.plan(), LegacyDestinationPlan.Domain.WARP),
            "{logouts}", line(read.plan(), LegacyDestinationPlan.Domain.LOGOUT),
            "{summary}", relative(dir.resolve("summary.txt")));
    }

    /**
     * Returns whether the lease was handed off to the publish step (which
     * now owns closing it), so the caller must not free it.
     */
    private boolean runApply(CommandSender sender, Settings settings, ImportLifecycle.LoadedWorlds loaded,
                             String runId, ImportApplyCoordinator.Lease lease) throws Exception {
        // The run directory must already hold plan.json from the dry run. Apply outputs use apply-
        // names so the dry-run files beside them stay as they were.
        Path dir = runDir(runId);
        Path planFile = dir.resolve("plan.json");
        codes.castled.allium.database.DatabaseManager db = this.plugin.getDatabaseManager();
        // Repositories are built over the plugin's connection source with wall-clock time; the
        // same instances go into Targets below, so the apply writes through them.
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ModerationRepository moderation = new ModerationRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        codes.castled.allium.mail.MailRepository mail =
            new codes.castled.allium.mail.MailRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        codes.castled.allium.preference.PreferenceRepository preferences =
            new codes.castled.allium.preference.PreferenceRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);

        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        // Tables are created before the review check and before read. That is why read is told
        // below that destination tables are present, and every destination table is queried.
        travel.migrate();
        teleports.migrate();
        moderation.migrate();
        mail.migrate();
        preferences.migrate();
        ledger.migrate();

        // A Refused result returns false, so start's finally closes the lease and clears the flag.
        ImportLifecycle.ReviewCheck reviewCheck = ImportLifecycle.loadReviewedPlan(
            planFile, relative(planFile), runId, ledger);
        if (reviewCheck instanceof ImportLifecycle.ReviewCheck.Refused refused) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}", refused.reason());
            return false;
        }
        ImportLifecycle.ReviewedPlan reviewed = ((ImportLifecycle.ReviewCheck.Valid) reviewCheck).plan();

        // The source is copied again, to apply-source.mv.db, and the plan is rebuilt with the
        // reviewed plannedAt. With the same time, source and destination state, the plan hash can
        // equal the one the dry run recorded.
        Read read = read(settings, loaded, dir.resolve("apply-source.mv.db"), false, reviewed.plannedAt());
        // The source and the plan must both match what the dry run recorded.
        java.util.Optional<String> mismatch = ImportLifecycle.verifyFingerprints(
            reviewed, read.snapshot().sha256(), read.plan().sha256(), runId,
            "the legacy database changed since " + runId + "; run a new dry run",
            "the plan differs from " + runId
                + " (this server's data or the world map changed); run a new dry run");
        if (mismatch.isPresent()) {
            tell(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}", mismatch.get());
            return false;
        }

        // The ledger run is opened only after both checks pass. SQL and runtime failures from
        // building targets or applying mark it failed with their message and are rethrown for
        // start to report.
        ledger.startRun(runId, "legacy-allium", read.snapshot().sha256(), read.plan().sha256());
        java.util.List<LegacyDestinationApplier.Outcome> outcomes;
        LegacyDestinationApplier.Targets targets;
        try {
            codes.castled.allium.naming.PlayerNameRepository names =
                new codes.castled.allium.naming.PlayerNameRepository(
                    plugin.getDatabaseManager().connectionSource(), plugin.getDatabaseManager().dialect(),
                    System::currentTimeMillis);
            // serverOrigin and the economy engine are fetched at this point; a null engine reaches
            // the applier as economy off.
            targets = new LegacyDestinationApplier.Targets(this.serverOrigin(), economyEngine(),
                travel, teleports, moderation, mail, preferences, names);
            outcomes = LegacyDestinationApplier.apply(read.plan(), runId, ledger, targets);
        } catch (java.sql.SQLException | RuntimeException failure) {
            ledger.finishRun(runId, "failed: " + failure.getMessage());
            throw failure;
        }
        java.util.Map<LegacyDestinationApplier.Result, Long> counts = LegacyDestinationApplier.counts(outcomes);
        ledger.finishRun(runId, "applied " + counts);
        // Names gained in this run warm the live cache too.
        if (this.plugin.getPlayerNames() != null) {
            codes.castled.allium.naming.NameCache nameCache = this.plugin.getPlayerNames().cache();
            for (LegacyDestinationApplier.Outcome o : outcomes) {
                LegacyDestinationPlan.Record record = o.record();
                // Only applied NAME records with an owner and a name the cache accepts are added.
                // A seenAt of zero or below is stored as 1, e.g. 0 becomes 1 while 1700 stays
                // 1700.
                if (record.domain() == LegacyDestinationPlan.Domain.NAME
                    && o.result() == LegacyDestinationApplier.Result.APPLIED
                    && record.owner() != null && codes.castled.allium.naming.NameCache.isValidName(record.name())) {
                    nameCache.put(record.owner(), record.name(),
                        record.seenAt() > 0 ? record.seenAt() : 1);
                }
            }
        }
        // Outcomes and the summary are written after the ledger run is finished, so a failure
        // writing them reaches start's handler with the ledger already marked applied.
        writeOutcomes(dir.resolve("apply.jsonl"), outcomes);
        writeSummary(dir.resolve("apply-summary.txt"), runId, settings, read, outcomes);
        // Warps are read back through the repository after the apply, so the published set holds
        // the warps that were already stored as well as the imported ones.
        java.util.Map<String, StoredDestination> freshWarps = travel.warpEntries();

        String homes = applied(outcomes, LegacyDestinationPlan.Domain.HOME);
        String warps = applied(outcomes, LegacyDestinationPlan.Domain.WARP);
        String logouts = applied(outcomes, LegacyDestinationPlan.Domain.LOGOUT);
        this.plugin.logger().info("Legacy import " + runId + " applied: " + homes + " homes; "
            + warps + " warps; " + logouts + " logout positions.");
        String summaryPath = relative(dir.resolve("apply-summary.txt"));
        // publishAndRelease receives the flag-clearing step, the warp publish and the success
        // message. Its return value becomes start's handedOff, so once it returns true start no
        // longer releases the lease or flag itself.
        return ImportLifecycle.publishAndRelease(this.plugin, lease, () -> this.running.set(false),
            () -> {
                codes.castled.allium.core.AbstractModule found =
                    this.plugin.getModuleManager().getModule("travel");
                // Warps are published only to an enabled travel module with a live travel service;
                // otherwise they are left in the database.
                if (found instanceof TravelModule module
                    && module.isEnabled() && module.travel() != null) {
                    module.travel().publishWarps(freshWarps);
                }
            },
            () -> tell(sender, Messages.IMPORT_LEGACY_APPLIED,
                "{run}", runId, "{homes}", homes, "{warps}", warps, "{logouts}", logouts,
                "{summary}", summaryPath));
    }

    /** Reads what the destination refuses to replace, for planning only. */
    private LegacyDestinationPlan.Destination destination(boolean tablesMayBeMissing, boolean readEconomy)
        throws SQLException {
        // Repositories are built here only to read; nothing is migrated, so a dry run leaves the
        // schema as it found it.
        codes.castled.allium.database.DatabaseManager db = this.plugin.getDatabaseManager();
        TravelRepository travel = new TravelRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        TeleportRepository teleports = new TeleportRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ModerationRepository moderation = new ModerationRepository(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        ImportLedger ledger = new ImportLedger(db.connectionSource(), db.dialect(), System::currentTimeMillis);
        // When tables may be missing, only the existing ones are read; nothing is created.
        boolean homes = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_travel_homes");
        boolean warps = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_travel_warps");
        boolean locations = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_teleport_locations");
        boolean notes = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_staff_notes");
        boolean mail = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_mail");
        boolean prefs = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_preferences");
        boolean records = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_import_records");
        boolean names = !tablesMayBeMissing || ImportLifecycle.tableExists(db.connectionSource(), "allium_player_names");
        // Read only when the economy module is live.
        java.util.Map<UUID, LegacyDestinationPlan.ExistingAccount> balances =
            readEconomy ? readBalances() : java.util.Map.of();
        // Arguments follow the Destination record: homes, warps, logout-slot locations, balances,
        // note fingerprints, mail refs, PvP preferences, ledger hashes for legacy-allium, and
        // names. An absent table gives an empty immutable collection, so the plan treats that
        // domain as holding nothing.
        return new LegacyDestinationPlan.Destination(
            homes ? travel.allHomes() : java.util.Map.of(),
            warps ? travel.warps() : java.util.Map.of(),
            locations ? teleports.slot("logout") : java.util.Map.of(),
            balances,
            notes ? moderation.loadNoteFingerprints() : java.util.Set.of(),
            mail ? readMailRefs() : java.util.Set.of(),
            prefs ? readPvpPreferences() : java.util.Map.of(),
            records ? ledger.hashes("legacy-allium") : java.util.Map.of(),
            names ? readNames() : java.util.Map.of());
    }

    /** Names this server already holds per player. */
    private java.util.Map<UUID, String> readNames() throws java.sql.SQLException {
        java.util.Map<UUID, String> out = new java.util.HashMap<>();
        // Unlike readPvpPreferences, an SQL error here propagates to destination and from there to
        // start's handler.
        try (java.sql.Connection c = this.plugin.getDatabaseManager().connectionSource().connection();
             java.sql.PreparedStatement ps = c.prepareStatement(
                 "SELECT uuid, name FROM allium_player_names");
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.put(UUID.fromString(rs.getString(1)), rs.getString(2));
                } catch (IllegalArgumentException skipped) {
                    // a row with a malformed UUID is skipped
                }
            }
        }
        return out;
    }

    /**
     * The PvP preferences this server already holds; none when they cannot be read.
     */
    private java.util.Map<UUID, Boolean> readPvpPreferences() throws java.sql.SQLException {
        java.util.Map<UUID, Boolean> out = new java.util.HashMap<>();
        // Only rows with a non-null pvp_enabled are read, so players without a stored choice are
        // absent from the map.
        try (java.sql.Connection c = this.plugin.getDatabaseManager().connectionSource().connection();
             java.sql.PreparedStatement ps = c.prepareStatement(
                 "SELECT uuid, pvp_enabled FROM allium_preferences WHERE pvp_enabled IS NOT NULL");
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                try {
                    out.put(UUID.fromString(rs.getString(1)), rs.getBoolean(2));
                } catch (IllegalArgumentException skipped) {
                    // A row with a malformed UUID is skipped.
                }
            }
        } catch (java.sql.SQLException missingColumn) {
            // Any SQLException from the connection, the query or a row gives an empty map rather
            // than a failure; rows already read are dropped with it.
            return java.util.Map.of();
        }
        return out;
    }

    /** The live economy engine, or null when the economy is off or not ready. */
    private codes.castled.allium.economy.EconomyEngine economyEngine() {
        // The checks short-circuit: a missing module manager, a missing, disabled or not-ready
        // economy module, or a null runtime all yield null, and callers treat null as economy off.
        if (this.plugin.getModuleManager() == null
            || !(this.plugin.getModuleManager().getModule("economy")
                instanceof codes.castled.allium.module.EconomyModule mod)
            || !mod.isEnabled() || mod.runtime() == null || !mod.runtime().ready()) {
            return null;
        }
        return mod.runtime().engine();
    }

    /**
     * Existing accounts on this server, for the collision scan.
     */
    private java.util.Map<UUID, LegacyDestinationPlan.ExistingAccount> readBalances() throws java.sql.SQLException {
        return readAccounts(this.plugin.getDatabaseManager().connectionSource());
    }

    /**
     * The accounts the collision scan compares against: balance and reservation, the
     * committed-OPEN amount per account, and whether an import ever touched it.
     */
    public static java.util.Map<UUID, LegacyDestinationPlan.ExistingAccount> readAccounts(
        codes.castled.allium.storage.ConnectionSource connections) throws java.sql.SQLException {
        java.util.Map<UUID, LegacyDestinationPlan.ExistingAccount> out = new java.util.HashMap<>();
        try (java.sql.Connection c = connections.connection()) {
            // Committed OPEN operations keyed by source_uuid; with two such rows for one id, the
            // later row read replaces the earlier amount.
            java.util.Map<String, Long> grants = new java.util.HashMap<>();
            try (java.sql.PreparedStatement ps = c.prepareStatement(
                "SELECT source_uuid, amount_minor FROM allium_economy_operations "
                    + "WHERE kind = 'OPEN' AND state = 'COMMITTED'");
                 java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    grants.put(rs.getString(1), rs.getLong(2));
                }
            }
            // Every account touched by any entry of an operation whose origin starts with import:,
            // counted once whatever the number of entries.
            java.util.Set<String> imported = new java.util.HashSet<>();
            try (java.sql.PreparedStatement ps = c.prepareStatement(
                "SELECT DISTINCT e.account_uuid FROM allium_economy_entries e "
                    + "JOIN allium_economy_operations o ON o.operation_id = e.operation_id "
                    + "WHERE o.origin LIKE 'import:%'");
                 java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    imported.add(rs.getString(1));
                }
            }
            try (java.sql.PreparedStatement ps = c.prepareStatement(
                "SELECT account_uuid, balance_minor, reserved_minor FROM allium_economy_accounts");
                 java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    try {
                        // grants.get yields null for an account with no committed OPEN, and that
                        // null is passed into ExistingAccount as is.
                        out.put(UUID.fromString(id), new LegacyDestinationPlan.ExistingAccount(
                            rs.getLong(2), rs.getLong(3), grants.get(id), imported.contains(id)));
                    } catch (IllegalArgumentException corrupt) {
                        // a row with a malformed account is skipped
                    }
                }
            }
        }
        return out;
    }

    /** Source refs this server already holds, for deciding whether mail would duplicate. */
    private java.util.Set<String> readMailRefs() throws java.sql.SQLException {
        java.util.Set<String> out = new java.util.HashSet<>();
        try (java.sql.Connection c = this.plugin.getDatabaseManager().connectionSource().connection();
             java.sql.PreparedStatement ps = c.prepareStatement(
                 "SELECT source_ref FROM allium_mail WHERE source = ? AND source_ref IS NOT NULL")) {
            ps.setString(1, "legacy-allium");
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        }
        return out;
    }

    /**
     * This server's identity from .server-id, or "legacy-import" when the file
     * is missing, empty or unreadable.
     */
    private String serverOrigin() {
        java.nio.file.Path file = this.plugin.getDataFolder().toPath().resolve(".server-id");
        try {
            if (!Files.isRegularFile(file)) {
                // The file is never created here.
                return "legacy-import";
            }
            // Surrounding whitespace is trimmed, so a file holding only a newline falls back like
            // an empty one.
            String id = Files.readString(file, StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? "legacy-import" : id;
        } catch (IOException unreadable) {
            return "legacy-import";
        }
    }

    // ------------------------------------------------------------- settings

    private record Settings(Path source, Path driver, String user, String password,
                            java.util.Map<String, String> worlds) { }

    /**
     * On first use this creates the import folder and a commented default file, then loads it.
     * Relative paths resolve against the data folder and are normalized.
     */
    private Settings settings() throws IOException {
        java.nio.file.Path file = this.plugin.getDataFolder().toPath().resolve(SETTINGS);
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file,
                """
                # Legacy Allium import: /allium import legacy (dry run), then /allium import legacy apply <run>.
                # Paths are relative to this plugin folder. See docs/legacy-import.md.
                source: database/sfcore.mv.db
                # The jar with the H2 driver: the legacy Allium jar or an h2 jar. Empty: the first such jar in import/.
                driver: ""
                # The database login. Legacy Allium used sa with no password.
                user: sa
                password: ""
                # Legacy world name -> world on this server. Unlisted worlds use a loaded world of the same name.
                worlds: {}
                """,
                StandardCharsets.UTF_8);
        }
        org.bukkit.configuration.file.YamlConfiguration yaml =
            org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file.toFile());
        java.nio.file.Path base = this.plugin.getDataFolder().toPath();
        String sourceName = yaml.getString("source", "database/sfcore.mv.db");
        // normalize drops . and .. segments, so the default path written in another form still
        // matches the check below.
        Path source = base.resolve(sourceName).normalize();
        // The default path is located through LegacyTidy; any other path is used as written.
        if (source.equals(base.resolve("database/sfcore.mv.db").normalize())) {
            source = LegacyTidy.source(base, "database/sfcore.mv.db");
        }
        String driverText = yaml.getString("driver", "");
        // A missing, null or blank driver gives null, which makes read search the import folder
        // instead.
        Path driver = driverText == null || driverText.isBlank() ? null : base.resolve(driverText).normalize();
        java.util.Map<String, String> worlds = new java.util.LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("worlds");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys are taken one level deep; String.valueOf turns a null value into the text
                // null rather than skipping the key.
                worlds.put(key, String.valueOf(section.getString(key)));
            }
        }
        // Map.copyOf makes the world map immutable but leaves its iteration order unspecified, and
        // that order also shapes worldMap in plan.json.
        return new Settings(source, driver, yaml.getString("user", "sa"),
            yaml.getString("password", ""), java.util.Map.copyOf(worlds));
    }

    /**
     * The jars in the import folder, sorted.
     */
    private java.util.List<Path> importJars() throws IOException {
        // Matching is case-insensitive, so .JAR counts too; sorting by path gives load the same
        // candidate order on every run.
        java.nio.file.Path dir = this.plugin.getDataFolder().toPath().resolve("import");
        if (!Files.isDirectory(dir)) {
            return java.util.List.of();
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".jar"))
                .sorted()
                .toList();
        }
    }

    // --------------------------------------------------------------- output

    private java.nio.file.Path runDir(String runId) {
        // Every run lives under import/legacy in the data folder, in a directory named by its id.
        return this.plugin.getDataFolder().toPath().resolve("import/legacy").resolve(runId);
    }

    private String newRunId() {
        // Runs started in the same second get suffixes: if base exists the next try is base-2,
        // then base-3, and so on until a free directory name is found.
        String base = "legacy-" + RUN_ID.format(java.time.Instant.now());
        String id = base;
        int n = 2;
        while (Files.exists(runDir(id))) {
            id = base + "-" + n++;
        }
        return id;
    }

    private String relative(java.nio.file.Path path) {
        // Builds a display path: the data folder name under plugins/, then the path relative to
        // the data folder with backslashes turned into slashes, e.g. import\legacy\run becomes
        // plugins/<folder>/import/legacy/run.
        return "plugins/" + this.plugin.getDataFolder().getName() + "/"
            + this.plugin.getDataFolder().toPath().relativize(path).toString().replace('\\', '/');
    }

    private static String line(LegacyDestinationPlan plan, LegacyDestinationPlan.Domain domain) {
        // Counts for one domain, read per status and joined in a fixed order for logs, messages
        // and the summary.
        java.util.Map<LegacyDestinationPlan.Status, Long> c = plan.counts(domain);
        return c.get(LegacyDestinationPlan.Status.IMPORT) + " to import, "
            + c.get(LegacyDestinationPlan.Status.PRESENT) + " already there, "
            + c.get(LegacyDestinationPlan.Status.REPLAYED) + " already imported, "
            + c.get(LegacyDestinationPlan.Status.CONFLICT) + " conflicts, "
            + c.get(LegacyDestinationPlan.Status.BLOCKED) + " blocked, "
            + c.get(LegacyDestinationPlan.Status.SKIPPED) + " skipped";
    }

    private static String applied(java.util.List<LegacyDestinationApplier.Outcome> outcomes,
                                  LegacyDestinationPlan.Domain domain) {
        // CONFLICT and LIMIT are added into one conflicts figure, e.g. 3 and 2 show as 5
        // conflicts; ADOPTED is reported as already there.
        java.util.Map<LegacyDestinationApplier.Result, Long> c = LegacyDestinationApplier.counts(
            outcomes.stream().filter(o -> o.record().domain() == domain).toList());
        return c.get(LegacyDestinationApplier.Result.APPLIED) + " imported, "
            + c.get(LegacyDestinationApplier.Result.ADOPTED) + " already there, "
            + c.get(LegacyDestinationApplier.Result.REPLAYED) + " already imported, "
            + (c.get(LegacyDestinationApplier.Result.CONFLICT)
            + c.get(LegacyDestinationApplier.Result.LIMIT)) + " conflicts, "
            + c.get(LegacyDestinationApplier.Result.NEWER) + " kept newer";
    }

    private void writePlan(java.nio.file.Path dir, String runId, Settings settings, Read read)
        throws IOException {
        // LinkedHashMap keeps insertion order, so plan.json lists its keys in this order; runApply
        // later loads this file from the same run directory.
        java.util.Map<String, Object> plan = new java.util.LinkedHashMap<>();
        plan.put("run", runId);
        plan.put("createdAt", java.time.Instant.now().toString());
        plan.put("plannedAt", read.plannedAt());
        plan.put("source", relative(settings.source()));
        plan.put("sourceSha256", read.snapshot().sha256());
        plan.put("sourceBytes", read.snapshot().bytes());
        plan.put("driver", read.driver());
        plan.put("h2", read.data().h2Version());
        plan.put("planSha256", read.plan().sha256());
        plan.put("worldMap", new java.util.LinkedHashMap<>(settings.worlds()));
        java.util.Map<String, Object> counts = new java.util.LinkedHashMap<>();
        // One entry per applier domain, each mapping a lower-case status name to its count.
        for (LegacyDestinationPlan.Domain d : LegacyDestinationApplier.domains()) {
            java.util.Map<String, Object> per = new java.util.LinkedHashMap<>();
            read.plan().counts(d).forEach((s, n) -> per.put(s.name().toLowerCase(java.util.Locale.ROOT), n));
            counts.put(d.id(), per);
        }
        plan.put("counts", counts);
        plan.put("unnamedHomes", read.data().unnamedHomes());
        plan.put("supersededLogoutRows", read.data().supersededLogouts());
        plan.put("otherLocationTypes", new java.util.LinkedHashMap<>(read.data().otherLocationTypes()));
        plan.put("historicalInventoryCounts", new java.util.LinkedHashMap<>(read.data().historicalInventoryCounts()));
        plan.put("notes", new java.util.ArrayList<>(read.data().notes()));
        Files.writeString(dir.resolve("plan.json"), codes.castled.allium.pack.Json.write(plan) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * One JSON object per record. Reason and payloadSha256 are omitted when empty, position fields
     * appear only for records with a location, and yaw and pitch are widened to double.
     */
    private static java.util.Map<String, Object> json(LegacyDestinationPlan.Record r) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("domain", r.domain().id());
        m.put("key", r.key());
        m.put("status", r.status().name().toLowerCase(java.util.Locale.ROOT));
        if (!r.reason().isEmpty()) {
            m.put("reason", r.reason());
        }
        m.put("legacy", r.legacy());
        if (r.location() != null) {
            codes.castled.allium.teleport.SavedLocation l = r.location();
            m.put("world", l.worldName());
            m.put("x", l.x());
            m.put("y", l.y());
            m.put("z", l.z());
            m.put("yaw", (double) l.yaw());
            m.put("pitch", (double) l.pitch());
        }
        if (!r.payloadHash().isEmpty()) {
            m.put("payloadSha256", r.payloadHash());
        }
        return m;
    }

    private static void writeRecords(java.nio.file.Path file, LegacyDestinationPlan plan) throws IOException {
        // One JSON object per line, in plan order; Files.writeString replaces any existing file.
        StringBuilder out = new StringBuilder();
        for (LegacyDestinationPlan.Record r : plan.records()) {
            out.append(codes.castled.allium.pack.Json.write(json(r))).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private static void writeOutcomes(java.nio.file.Path file,
                                      java.util.List<LegacyDestinationApplier.Outcome> outcomes)
        throws IOException {
        StringBuilder out = new StringBuilder();
        for (LegacyDestinationApplier.Outcome o : outcomes) {
            // Each outcome line is its record's object plus a lower-case result field.
            java.util.Map<String, Object> m = json(o.record());
            m.put("result", o.result().name().toLowerCase(java.util.Locale.ROOT));
            out.append(codes.castled.allium.pack.Json.write(m)).append('\n');
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private void writeSummary(java.nio.file.Path file, String runId, Settings settings, Read read,
                              java.util.List<LegacyDestinationApplier.Outcome> outcomes) throws IOException {
        // A null outcomes selects the dry-run form, with plan status counts per domain and the
        // apply hint at the end; otherwise applied results per domain are shown. The rest comes
        // from the read either way.
        StringBuilder out = new StringBuilder();
        out.append(outcomes == null ? "Legacy Allium import dry run " : "Legacy Allium import applied: ")
            .append(runId).append('\n');
        out.append("Source: ").append(relative(settings.source()))
            .append(" (SHA-256 ").append(read.snapshot().sha256())
            .append(", ").append(read.snapshot().bytes()).append(" bytes)\n");
        out.append("Read with: ").append(read.driver()).append(", ").append(read.data().h2Version()).append('\n');
        for (String note : read.data().notes()) {
            out.append("Note: ").append(note).append('\n');
        }
        out.append('\n');
        for (LegacyDestinationPlan.Domain d : LegacyDestinationApplier.domains()) {
            String s;
            // A Domain constant with no case here throws IncompatibleClassChangeError, so every
            // new domain needs a label in this switch.
            switch (d) {
                case HOME:
                    s = "Homes";
                    break;
                case WARP:
                    s = "Warps";
                    break;
                case LOGOUT:
                    s = "Logout positions";
                    break;
                case BALANCE:
                    s = "Balances";
                    break;
                case NOTE:
                    s = "Staff notes";
                    break;
                case MAIL:
                    s = "Text mail";
                    break;
                case PVP:
                    s = "PvP preferences";
                    break;
                case NAME:
                    s = "Player names";
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            out.append(s).append(": ").append(outcomes == null ? line(read.plan(), d)
                : applied(outcomes, d)).append('\n');
        }
        out.append("HOME rows without a name (legacy never used them): ").append(read.data().unnamedHomes()).append('\n');
        out.append("Older LOGOUT rows behind each player's newest: ").append(read.data().supersededLogouts()).append('\n');
        if (!read.data().otherLocationTypes().isEmpty()) {
            out.append("Location rows with no destination (not imported): ")
                .append(read.data().otherLocationTypes()).append('\n');
        }
        if (!read.data().historicalInventoryCounts().isEmpty()) {
            out.append("Serialized legacy item gifts & historical inventory tables (read-only "
                + "inspection; NOT imported): ")
                .append(read.data().historicalInventoryCounts()).append('\n');
        }
        if (!read.plan().overrides().isEmpty()) {
            out.append("Legacy staff-set home limits: ").append(read.plan().overrides().size())
                .append(" (see staff-overrides.yml; Allium's override is a minimum,"
                    + " legacy's was the limit)\n");
        }
        // The decision list is taken from the plan even in an apply summary, since it reads
        // read.plan() and not the outcomes.
        java.util.List<LegacyDestinationPlan.Record> attention = read.plan().records().stream()
            .filter(rec -> rec.status() == LegacyDestinationPlan.Status.CONFLICT
                || rec.status() == LegacyDestinationPlan.Status.BLOCKED)
            .toList();
        if (!attention.isEmpty()) {
            out.append("\nNeeds a decision (").append(attention.size()).append("; nothing was guessed):\n");
            // At most 500 are listed, e.g. 650 records print 500 lines followed by "... 150 more
            // in records.jsonl".
            for (LegacyDestinationPlan.Record r : attention.subList(0, Math.min(500, attention.size()))) {
                out.append("  ").append(r.status().name().toLowerCase(java.util.Locale.ROOT))
                    .append(' ').append(r.domain().id()).append(' ').append(r.key())
                    .append(": ").append(r.reason()).append(" [").append(r.legacy()).append("]\n");
            }
            if (attention.size() > 500) {
                out.append("  ... ").append(attention.size() - 500).append(" more in records.jsonl\n");
            }
        }
        if (outcomes == null) {
            out.append("\nApply with: /allium import legacy apply ").append(runId)
                .append(" (on an empty server)\n");
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private static void writeOverrides(java.nio.file.Path dir, LegacyDestinationPlan plan) throws IOException {
        // Nothing is written when the plan has no staff-set limits. Each owner gets one YAML line
        // under homes.staff-overrides with the limit capped at 1000, e.g. 2500 becomes 1000 and 5
        // stays 5.
        if (plan.overrides().isEmpty()) {
            return;
        }
        StringBuilder out = new StringBuilder();
        out.append("# Legacy Allium staff-set home limits. Allium's homes.staff-overrides is a minimum:\n")
            .append("# it never lowers a higher rank limit. Paste what you want to keep into config.yml.\n")
            .append("homes:\n  staff-overrides:\n");
        for (LegacyAlliumSnapshot.MaxHomesRow row : plan.overrides()) {
            out.append("    ").append(row.owner()).append(": ").append(Math.min(row.maxHomes(), 1000)).append('\n');
        }
        Files.writeString(dir.resolve("staff-overrides.yml"), out.toString(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------ user feedback

    private void refuse(CommandSender sender, String reason) {
        // Called only on the thread that entered apply or start; refusals found inside the worker
        // go through tell with IMPORT_LEGACY_REFUSED instead.
        this.plugin.getMessageManager().send(sender, Messages.IMPORT_LEGACY_REFUSED, "{reason}", reason);
    }

    private void tell(CommandSender sender, Messages key, String... replacements) {
        // Every message sent from the worker task goes through here; replacements alternate
        // placeholder and value.
        UtilitySupport.send(this.plugin, sender, key, replacements);
    }
}
