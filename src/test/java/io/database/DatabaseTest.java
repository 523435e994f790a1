/*
 * Runs the database layer against the database that TestDatabase.init opens. Each test adds sets
 * through DatabaseUpdater (and once through DatabaseDAO), then reads them back through AnnoIndex,
 * DatabaseFetcher or DatabaseAnnoRetriever to check what was stored. The database persists between
 * runs, so every name carries the RUN suffix. The last test starts this class's main in child JVMs
 * inside a new folder, to check that a first start creates a database and a second start reopens
 * it.
 */
package io.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NumberedLocation;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import io.database.initialize.JavaDBHelper;
import io.flatfiles.ParseDataSetUsingTempFile;
import io.flatfiles.ParseLocationsUsingTempFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;

import settings.DefaultSettings;
import settings.StaticSettings;

import testutil.TestDatabase;

/**
 * Creates (or reuses) the database in the working directory and runs the jobs that store and read
 * back sets through DatabaseUpdater and DatabaseFetcher.
 */
public class DatabaseTest {

    /** Names must be new in a database that outlives a run. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void openDatabase() {
        // Opens the database once before any test, since the singletons used below need it.
        TestDatabase.init();
    }

    /**
     * Returns the indexed copy looked up by name, which carries the stored unique id. The null
     * check fails the test at the point of insertion.
     */
    private static SequenceSet addSequenceSet(String name) throws Exception {
        DatabaseUpdater.getInstance().sequenceSet_ADD(new SequenceSet(Species.S_cer, name, "test set"));
        SequenceSet stored = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(name);
        assertNotNull(stored);
        return stored;
    }

    private static Sequence addSequence(SequenceSet set, String name, int length) throws Exception {
        DatabaseUpdater.getInstance().sequence_ADD(new Sequence(name, set, length));
        // Looked up by name within the given set.
        return AnnoIndex.getInstance().sequence_GET_BY_NAME(name, set);
    }

    @Test
    public void sequenceSetIsStoredAndReadBackAcrossChunks() throws Exception {
        SequenceSet set = addSequenceSet("Seqs " + RUN);
        int chunk = DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE;
        // 500 bases longer than one chunk, so the DNA must be stored in two chunks.
        Sequence chr = addSequence(set, "chrA", chunk + 500);
        StringBuilder dna = new StringBuilder();
        Random random = new Random(7);
        for (int i = 0; i < chr.getLength(); i++) {
            dna.append("ACGT".charAt(random.nextInt(4)));
        }
        // Chunks start at 1, chunk+1, ... as the sequence import writes them.
        DatabaseUpdater.getInstance().sequence_ADD_DNA(chr, dna.substring(0, chunk), 1);
        // The second chunk is the remaining 500 bases.
        DatabaseUpdater.getInstance().sequence_ADD_DNA(chr, dna.substring(chunk), chunk + 1);

        // The stored rows, not only the index, hold the set and its sequence.
        boolean found = false;
        // Read from the stored rows through DatabaseAnnoRetriever rather than from AnnoIndex.
        for (SequenceSet ss : DatabaseAnnoRetriever.getInstanceIfInitialized().sequenceSet_GET_ALL()) {
            if (ss.getName().equals(set.getName())) {
                found = true;
                assertEquals(set.getUNIQUE_ID(), ss.getUNIQUE_ID());
                assertEquals(Species.S_cer, ss.getSpecies());
            }
        }
        assertTrue(found);
        found = false;
        for (Sequence seq : DatabaseAnnoRetriever.getInstanceIfInitialized().sequences_GET_ALL()) {
            if (seq.getUNIQUE_ID() == chr.getUNIQUE_ID()) {
                found = true;
                assertEquals("chrA", seq.getName());
                assertEquals(chunk + 500, seq.getLength());
            }
        }
        assertTrue(found);

        // A region crossing the chunk border is joined from both chunks.
        Location region = new Location(chunk - 9, chunk + 20, true, chr);
        // Location(chunk - 9, chunk + 20) is 1-based and inclusive, which is substring(chunk - 10,
        // chunk + 20) in 0-based terms. That is 10 bases from the first chunk and 20 from the
        // second.
        assertEquals(dna.substring(chunk - 10, chunk + 20), DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(region));
        // The whole sequence comes back joined, keyed by its Sequence.
        assertEquals(dna.toString(), DatabaseFetcher.getInstance().sequence_GET_ALL_FOR_SEQUENCESETS(set).get(chr));
    }

    /**
     * Matrix columns are written and bulk-read in the order A, C, T, G, and the "none" markers of
     * cutoff and background come back as null; an updated cutoff is kept.
     */
    @Test
    public void motifMatrixAndAnnotationSurviveReload() throws Exception {
        // Three positions with four frequencies each, and each row sums to 1.
        double[][] freqs = {{0.1, 0.2, 0.3, 0.4}, {0.7, 0.1, 0.15, 0.05}, {0.25, 0.25, 0.4, 0.1}};
        String name = "M" + RUN;
        DatabaseUpdater.getInstance().motif_ADD(new SequenceMotif(name, freqs, null));

        // Found through the bulk read of all motifs.
        ScorableSeq stored = findMotif(name);
        assertEquals(3, stored.getLength());
        for (int i = 0; i < freqs.length; i++) {
            assertArrayEquals(freqs[i], stored.getMatrix()[i], 1e-9);
        }
        assertNull(stored.getOptionalAnnotation().getOptionalPreferredCutoff());
        assertNull(((SequenceMotif) stored).getOptionalAnnotation().getOptionalPreferredBackgroundFrequencies());

        // The cutoff is set on the reloaded object, stored with motif_UPDATE, and then read again
        // from a fresh bulk read.
        stored.getOptionalAnnotation().setOptionalPreferredCutoff(4.5);
        assertTrue(DatabaseUpdater.getInstance().motif_UPDATE(stored));
        assertEquals(4.5, findMotif(name).getOptionalAnnotation().getOptionalPreferredCutoff(), 1e-9);
    }

    /**
     * Scans every stored motif for the name. An absent motif fails the test through AssertionError
     * instead of returning null.
     */
    private static ScorableSeq findMotif(String name) throws Exception {
        for (ScorableSeq m : DatabaseAnnoRetriever.getInstanceIfInitialized().motifs_GET_ALL()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError("Motif not stored: " + name);
    }

    /**
     * A location set and a decimal data set go in through the temp files the imports write; values
     * come back per location and in descending order from the sort lookup.
     */
    @Test
    public void locationsAndDataAreStoredAndSorted() throws Exception {
        SequenceSet set = addSequenceSet("Locs " + RUN);
        Sequence chr = addSequence(set, "chrB", 10000);
        DatabaseUpdater du = DatabaseUpdater.getInstance();

        du.locationSet_ADD(new LocationSet("Peaks " + RUN, "", LocationType.BindingRegion, null, set));
        LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Peaks " + RUN);
        // Three locations, one on the minus strand and not in start order.
        Location[] locs = {new Location(500, 900, true, chr), new Location(100, 300, false, chr), new Location(2000, 2100, true, chr)};
        File temp = Files.createTempFile("locs", ".tab").toFile();
        ParseLocationsUsingTempFile locParser = new ParseLocationsUsingTempFile();
        // The background frequencies written here are read back as stored for the set.
        locParser.writeLocationsToTempFile(locs, temp, ls, new double[]{0.3, 0.2, 0.2, 0.3});
        du.locations_ADD_FROM_FILE_AND_CREATE_INDEX(ls, temp);
        // The count comes from the parser, which gives 3 here.
        du.locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(ls, locParser.getNumLocations());

        List<Location> stored = DatabaseFetcher.getInstance().locations_GET(ls);
        assertEquals(3, stored.size());
        assertEquals(3, DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls));
        assertArrayEquals(new double[]{0.3, 0.2, 0.2, 0.3}, DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls), 1e-9);

        du.dataType_ADD(new DataType(-1, "Score " + RUN, "", ValueType.Decimal, 0.0, 10.0));
        DataType dt = AnnoIndex.getInstance().dataType_GET_BY_NAME("Score " + RUN);
        du.dataSet_ADD(new DataSet(null, ls, dt, "Values " + RUN, ""));
        DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO("Values " + RUN, null, true);
        // ids and values are parallel arrays in the order of the stored list.
        int[] ids = new int[stored.size()];
        Number[] values = new Number[stored.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stored.get(i).getUNIQUE_ID();
            values[i] = stored.get(i).getMin() / 100.0 + 0.125; // 1.125, 5.125, 20.125 by start
        }
        new ParseDataSetUsingTempFile().writeDataSetToTempFile(values, ids, ds, temp);
        du.data_ADD_FROM_FILE_AND_CREATE_INDEX(temp, ds);
        temp.delete();

        Location[] asked = stored.toArray(new Location[0]);
        // Values are read back for the same locations in the same order.
        double[] read = DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, asked);
        for (int i = 0; i < asked.length; i++) {
            assertEquals(asked[i].getMin() / 100.0 + 0.125, read[i], 1e-9);
        }
        List<Double> ranked = new ArrayList<Double>();
        for (NumberedLocation nl : DatabaseFetcher.getInstance().data_GET_TOP_X_to_X_FROM_DATA_SET(ds, 1, 3, false).getLocs()) {
            ranked.add(nl.getValue().doubleValue());
        }
        // The three values come back largest first.
        assertEquals(List.of(20.125, 5.125, 1.125), ranked);
    }

    /** Setting the group count, as a grouped import does, leaves the cached location count alone. */
    @Test
    public void groupCountDoesNotReplaceLocationCount() throws Exception {
        SequenceSet set = addSequenceSet("Groups " + RUN);
        Sequence chr = addSequence(set, "chrC", 5000);
        DatabaseUpdater du = DatabaseUpdater.getInstance();
        du.locationSet_ADD(new LocationSet("Grouped " + RUN, "", LocationType.BindingRegion, null, set));
        LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Grouped " + RUN);
        Location[] locs = {new Location(100, 200, true, chr), new Location(300, 400, true, chr), new Location(900, 950, false, chr)};
        File temp = Files.createTempFile("locs", ".tab").toFile();
        new ParseLocationsUsingTempFile().writeLocationsToTempFile(locs, temp, ls, new double[]{0.25, 0.25, 0.25, 0.25});
        du.locations_ADD_FROM_FILE_AND_CREATE_INDEX(ls, temp);
        temp.delete();
        // The location count is set to 3 before the group count is changed.
        du.locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(ls, 3);
        assertEquals(3, DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls));

        // Written through DatabaseDAO, and also reflected on the LocationSet object itself.
        DatabaseDAO.getInstance().locationSet_SET_GROUP_COUNT(ls, 2);
        assertEquals(2, ls.getNumGroups());
        // The location count is still 3 after the group count is set to 2.
        assertEquals(3, DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls));
    }

    /**
     * Each set's own tables come with it and go with it, as the manager's delete leaves the
     * database; a data set over a tiled location set (as the tiled import adds it) gets none.
     */
    @Test
    public void removingSetsDropsTheirTables() throws Exception {
        JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
        DatabaseUpdater du = DatabaseUpdater.getInstance();
        SequenceSet set = addSequenceSet("Drop " + RUN);
        du.dataType_ADD(new DataType(-1, "Count " + RUN, "", ValueType.Integer, 0.0, 10.0));
        DataType dt = AnnoIndex.getInstance().dataType_GET_BY_NAME("Count " + RUN);
        // Snapshot taken after the data type is added but before any location or data set, so the
        // final comparison covers only the sets' tables.
        Set<String> withoutSets = new HashSet<String>(helper.getTableNames());
        du.locationSet_ADD(new LocationSet("Tiled " + RUN, "", LocationType.Tiled, null, set));
        du.dataSet_ADD(new DataSet(null, AnnoIndex.getInstance().locationSet_GET_BY_NAME("Tiled " + RUN), dt, "Tiled " + RUN, ""));

        du.locationSet_ADD(new LocationSet("Genes " + RUN, "", LocationType.Gene, null, set));
        LocationSet genes = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Genes " + RUN);
        du.dataSet_ADD(new DataSet(null, genes, dt, "Counts " + RUN, ""));
        DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO("Counts " + RUN, null, true);
        // Each set's table name is a prefix followed by its unique id.
        assertTrue(helper.containsTable("GENE_ANNO_TABLE" + genes.getUNIQUE_ID()));
        assertTrue(helper.containsTable("DATA_INTEGER_TABLE" + ds.getUNIQUE_ID()));

        // The data set is removed before the location set it belongs to.
        assertTrue(du.dataSet_REMOVE(ds));
        assertTrue(du.locationSet_REMOVE(genes));
        // The tiled location set and its data set are never removed, so this equality shows they
        // added no tables.
        assertEquals(withoutSets, new HashSet<String>(helper.getTableNames()));
    }

    /**
     * As the program starts: an empty folder gets a new database, which a second start reopens as
     * current (no patch, no refusal) with the data of the first. Each start runs in its own JVM.
     */
    @Test
    public void startCreatesThenReopensDatabase() throws Exception {
        // A new, empty folder to serve as the child JVM's working directory.
        File dir = Files.createTempDirectory("start").toFile();
        try {
            // The count of 1 in the second start is the set that the first start added, since
            // "count" adds none.
            assertEquals("created 1", startInFolder(dir, "add"));
            assertEquals("reopened 1", startInFolder(dir, "count"));
        } finally {
            // Removes the folder and the database in it, even when an assertion fails.
            delete(dir);
        }
    }

    private static String startInFolder(File dir, String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Same Java installation and classpath as the test, with this class's main as the entry
        // point.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DatabaseTest.class.getName(), mode);
        pb.directory(dir);
        // Merging stderr into stdout lets one reader drain both, so the child cannot stall on a
        // full error pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // A start that shows a dialog (e.g. a patch notice) would wait for a click.
        Timer killer = new Timer(true);
        killer.schedule(new TimerTask() {
            @Override
            public void run() {
                p.destroyForcibly();
            }
        }, 120000);
        String last = null;
        StringBuilder all = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // The last line is the result, and the full output serves as the failure message.
        while ((line = in.readLine()) != null) {
            all.append(line).append('\n');
            last = line;
        }
        int exit = p.waitFor();
        killer.cancel();
        // A nonzero exit, for example from an uncaught exception in main, fails with the child's
        // output shown.
        assertEquals(all.toString(), 0, exit);
        return last;
    }

    /**
     * One start of the program's database in the working directory, used by
     * startCreatesThenReopensDatabase. "add" stores one sequence set; both modes print whether the
     * database was created or reopened and how many sequence sets it holds.
     */
    public static void main(String[] args) throws Exception {
        // Checked before init, which would create the directory.
        boolean existed = StaticSettings.ACTIVE_DATABASE_DIRECTORY.exists();
        TestDatabase.init();
        if (args[0].equals("add")) {
            DatabaseUpdater.getInstance().sequenceSet_ADD(new SequenceSet(Species.OTHER, "Start", ""));
        }
        DatabaseProperties props = DatabaseUpdater.getInstance().getHelperIfJavaDB().properties_GET();
        // The stored version must match DefaultSettings.VERSION exactly, meaning the start neither
        // patched nor refused the database.
        if (props.currentVersionIsBefore(DefaultSettings.VERSION) || props.currentVersionIsAfter(DefaultSettings.VERSION)) {
            throw new IllegalStateException("Database version " + props.getCurrentVersion());
        }
        int sets = DatabaseAnnoRetriever.getInstanceIfInitialized().sequenceSet_GET_ALL().size();
        // Closes the database before the JVM exits, so the next start finds it closed.
        DatabaseLoader.disconnectDB();
        System.out.println((existed ? "reopened " : "created ") + sets);
        // Ends the child JVM even if other threads are still running.
        System.exit(0);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file, so the recursion stops there.
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
