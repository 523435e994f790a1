package io.database;

import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;

import java.sql.SQLException;

import settings.GlobalSettings;

public class DatabaseAPIAccess {
    public static void initializeDatabase(boolean verbose) throws Exception {
        // The database is loaded before settings that read from AnnoIndex, and listeners are
        // registered last. An SQLException is printed here and then rethrown; every exception
        // reaches the caller.
        try {
            DatabaseLoader.initializeDatabase(verbose);

            // next, load anything in AnnoIndex that hadn't been before,
            // like object index counters and other properties
            GlobalSettings.getInstance().loadRemainingDataNowThatAnnoIndexIsBuilt();

            DatabaseUpdater.getInstance().addDeletionListener(AnnoIndex.getInstance());
            DatabaseUpdater.getInstance().addDeletionListener(GlobalSettings.getInstance());
            DatabaseUpdater.getInstance().addDeletionListener(MotifIndex.getInstance());
            DatabaseUpdater.getInstance().addImportListener(AnnoIndex.getInstance());
            DatabaseUpdater.getInstance().addImportListener(MotifIndex.getInstance());
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
