package testutil;

import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;

import io.database.DatabaseLoader;
import io.database.DatabasePatcher;
import io.database.DatabaseUpdater;

import java.io.File;
import java.sql.SQLException;

import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * Opens the program's database for tests, creating it on first use, the way the program does at
 * start (LaunchGUI.initGUI). All paths are relative to the working directory, so tests must run
 * in a scratch folder (Surefire runs them in target/test-run).
 */
public final class TestDatabase {

    private static boolean initialized = false;

    private TestDatabase() {
    }

    /**
     * Idempotent: the first call creates or opens the database, loads it into AnnoIndex and
     * MotifIndex, and registers the update listeners; later calls return at once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        new File(StaticSettings.TEMP_PATH).mkdir();
        new File(StaticSettings.SETTINGS_PATH).mkdir();
        try {
            // A missing database (NO_DB) is created by the loader below, as at program start.
            int update = DatabasePatcher.doMinorUpdatesAndCheckForMajor();
            if (update != DatabasePatcher.EVERYTHING_OK && update != DatabasePatcher.NO_DB) {
                throw new IllegalStateException("Database check failed with code " + update);
            }
            if (!DatabaseLoader.initializeDatabase(false)) {
                throw new IllegalStateException("Database could not be opened in " + new File(".").getAbsolutePath());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        GlobalSettings.getInstance().loadRemainingDataNowThatAnnoIndexIsBuilt();

        DatabaseUpdater.getInstance().addDeletionListener(AnnoIndex.getInstance());
        DatabaseUpdater.getInstance().addDeletionListener(GlobalSettings.getInstance());
        DatabaseUpdater.getInstance().addDeletionListener(MotifIndex.getInstance());
        DatabaseUpdater.getInstance().addImportListener(AnnoIndex.getInstance());
        DatabaseUpdater.getInstance().addImportListener(MotifIndex.getInstance());
        initialized = true;
    }
}
