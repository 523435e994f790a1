/*
 * Collects diagnostic checks and one-off analyses run against the annotation database. Most
 * instance methods pull location sets, sequences, data sets and tiled sets through the AnnoIndex
 * and DatabaseFetcher singletons, then cross-check or summarise them and either print results or
 * write tab-delimited files. The constructor has to run before any instance method, because it
 * initialises the database and then caches the DAO, retriever and index in the fields those
 * methods share. Static routines such as viewFile, tempTileSetCull, testPdfWrite and
 * tempProbeParse work on flat files alone and need no database. The nested FastaReader turns FASTA
 * files into name-to-sequence maps for the routines that compare file sequence with stored
 * sequence.
 */
package io.database;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.align.AlignmentManager;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.enums.Species;
import annotations.enums.Strand;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.NumberedLocation;
import annotations.location.ValuedLocation;
import annotations.location.gene.GeneAnno;
import annotations.motifs.CompoundImportanceSampler;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifScoreChunkedIterator;
import annotations.motifs.MotifUtilities;
import annotations.motifs.MotifWScorer;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import gui.interfaces.ProgressReporter;
import gui.menus.components.motif.MotifLabel;

import io.database.initialize.JavaDBHelper;
import io.flatfiles.tiled.ConvertElandExtendedToWiggle;
import io.flatfiles.tiled.TiledBlock;
import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.TiledSign;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import settings.StaticSettings;

import utilities.BGFreqCalculator;
import utilities.BinnedDistribution;
import utilities.BinnedWeightedDistribution;
import utilities.CumulativeMotifDistributionChart;
import utilities.FileAndStringUtilities;
import utilities.MannWhitney;
import utilities.MathStatics;
import utilities.dataTransform.TransformTiled;
import utilities.dataTransform.TransformValues;
import utilities.dataTransform.TransformValuesMax;
import utilities.sequence.MarkovChain;
import utilities.sequence.SequenceScannerBasic;
import utilities.sequence.SequenceUtilities;
import utilities.tiled.TiledSetEnrichedRegionExtractor;

/**
 * Used for troubleshooting and unit-testing the DB
 */
public class TestUnit {

    /**
     * Field initialisers run before the constructor body, so dr is fetched again after
     * initializeDatabase is called below.
     */
    DatabaseAnnoRetriever dr = DatabaseAnnoRetriever.getInstanceIfInitialized();
    /**
     * Assigned only when initializeDatabase returns normally; if it throws, this stays null, so
     * methods that write through the DAO need a successful start-up.
     */
    DatabaseDAO dao;
    /**
     * AnnoIndex singleton shared by the instance methods that look up location sets, sequences and
     * tiled sets; it is read only after the database initialisation attempt.
     */
    AnnoIndex index;

    /**
     * Initialises the database first and reads the singletons afterwards, so every cached
     * reference comes from an initialised store; verbose is passed straight to the loader. A
     * SQLException is printed rather than thrown, which leaves the object constructed with dao
     * null.
     */
    public TestUnit(boolean verbose) {
        try {
            DatabaseLoader.initializeDatabase(verbose);
            dao = DatabaseDAO.getInstance();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dr = DatabaseAnnoRetriever.getInstanceIfInitialized();
        index = AnnoIndex.getInstance();
    }

    /**
     * For the first sequence in each location set's sequence set, counts G and C bases in windows
     * centred every scanSpacing bases from base 10 to the sequence end. The padded DNA is fetched
     * once and each window is read by indexing into that string, so there is no database call per
     * window. Only the region and the scanned coordinate range are printed; the values stay in a
     * local array.
     */
    public void testGCCalculation() throws SQLException {
        for (LocationSet ls : index.locationSet_GET_ALL()) {
            // Only the first sequence of the set is examined; a sequence set with no sequences is
            // passed over.
            Iterator sequenceIterator = AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(ls.getSequenceSet()).iterator();
            if (sequenceIterator.hasNext()) {
                Sequence ca = (Sequence) sequenceIterator.next();
                int scanSpacing = 10;
                int windowSize = 20;
                int halfWindow = windowSize / 2;

                Location newPlotRegion = new Location(10, ca.getLength(), true, ca);
                // Pads the plot region by windowSize on each side and clamps the result to 1 and
                // the sequence length, so windows near the edges still have flanking bases.
                // Example: plot region 10..5000 on a 5000-base sequence gives an expanded region
                // of 1..5000.
                Location expandedRegion = new Location(Math.max(1, newPlotRegion.getMin() - windowSize), Math.min(newPlotRegion.getSequence().getLength(), newPlotRegion.getMax() + windowSize), true, newPlotRegion.getSequence());

                String expandedSeq = DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(expandedRegion);
                // Rounds the start up and the end down to multiples of scanSpacing, so window
                // centres fall on round coordinates. With spacing 10, a min of 10 stays 10, a min
                // of 13 becomes 20, and a max of 5007 becomes 5000.
                int startCoordinate = newPlotRegion.getMin() % scanSpacing == 0 ? newPlotRegion.getMin() : newPlotRegion.getMin() + (scanSpacing - newPlotRegion.getMin() % scanSpacing);
                int endCoordinate = newPlotRegion.getMax() % scanSpacing == 0 ? newPlotRegion.getMax() : newPlotRegion.getMax() - newPlotRegion.getMax() % scanSpacing;
                // When the region is shorter than one spacing step, no multiple of scanSpacing
                // fits inside it and nothing is computed.
                if (startCoordinate > endCoordinate) {
                    return;
                }
                // Converts the 1-based genomic start into an offset in the 0-based expandedSeq.
                // With an expanded min of 1 and a start of 10, the index is 9, which holds base
                // 10.
                int firstIndex = startCoordinate - expandedRegion.getMin();
                int lastIndex = firstIndex + (endCoordinate - startCoordinate);
                System.out.println(newPlotRegion.toString() + "\t" + startCoordinate + "," + endCoordinate);
                // One value per centre: (5000 - 10) / 10 + 1 = 500 values for the example above.
                int numVals = ((endCoordinate - startCoordinate) / scanSpacing) + 1;
                double[] vals = new double[numVals];
                int maxSeqIndex = expandedSeq.length() - 1;
                int resultIndex = 0;

                for (int seqIndex = firstIndex; seqIndex <= lastIndex; seqIndex += scanSpacing) {
                    // Takes halfWindow bases on each side of the centre, clipped to the string.
                    // subSequence excludes its end index, so each window holds at most windowSize
                    // characters and is shorter at the edges.
                    CharSequence subseq = expandedSeq.subSequence(Math.max(0, seqIndex - halfWindow), Math.min(maxSeqIndex, seqIndex + halfWindow));
                    int gc = 0;
                    for (int j = 0; j < subseq.length(); j++) {
                        char c = subseq.charAt(j);
                        // Only upper-case C and G are counted, so lower-case bases in the fetched
                        // sequence add nothing.
                        if (c == 'C' || c == 'G') {
                            gc++;
                        }
                    }
                    // Stores the count divided by ten: a window with 8 G or C bases stores 0.8.
                    vals[resultIndex] = gc / 10D;
                    resultIndex++;
                }
                for (int i = 0; i < vals.length; i++) {
                }
            }
        }
    }

    /**
     * Prints the names of gene-type location sets whose names contain "intron", in the order the
     * index returns them, followed by two marker lines for each.
     */
    public void troubleshootConcurrency() throws Exception {
        for (LocationSet ls : index.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene)) {
            if (ls.getName().contains("intron")) {
                System.out.println("*** " + ls.getName());
                System.out.println("*OUT************************************");
                System.out.println("*OUT************************************");
            }
        }
    }

    /**
     * Keeps adding identical Location objects to one list and prints the counter every 10,000
     * additions, so the last number printed shows roughly how many were held when memory ran out.
     */
    public void maxNumberLocsThatCanBeHeld() {
        // Every location is placed on the first ordered sequence of sequence set 1.
        Sequence ca = index.sequences_GET_ORDERED(index.sequenceSet_GET_BY_ID(1)).get(0);
        List<Location> locs = new ArrayList<Location>();
        for (int i = 1; i < 1000000000; i++) {
            if (i % 10000 == 0) {
                System.out.println(i);
            }
            locs.add(new Location(1000000, 2222222, true, ca));
        }
    }

    /**
     * Fills in missing background base frequencies. For each location set except array probes, if
     * no stored frequencies are returned (null), it computes A, C, G and T frequencies over the
     * set's locations and writes them back through the DAO. Sets that already have frequencies are
     * left alone, so a rerun only processes the sets still missing them.
     */
    public void bgUpdateStopgap() throws SQLException {
        for (LocationSet ls : dr.locationSets_GET_ALL()) {
            // Array-probe sets are skipped and never receive frequencies here.
            if(ls.getLocationType() == LocationType.ArrayProbe)   continue;
            double[] BG = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls);
            if (BG == null) {
                System.out.println("--> Loading background frequencies for: " + ls.getName());
                BGFreqCalculator freq = new BGFreqCalculator();
                freq.addToBackgroundFrequencies(ls);
                Double[] ACGT = freq.getACGTfrequencies();
                // The array is passed as A, C, G, T in index order, as the getter's name gives it;
                // passing the entries in another order would store the wrong frequency for each
                // base.
                dao.locationSet_ADD_BG_FREQUENCIES(ls, ls.getSequenceSet(), ACGT[0], ACGT[1], ACGT[2], ACGT[3]);
            }
        }
    }

    /**
     * For every location set, times the fetch of its locations, sorts them, and prints each
     * neighbouring pair that sameAs treats as equal, together with both unique IDs.
     */
    public void testDatabaseForOvelappingLocations() throws SQLException {
        for (LocationSet ls : index.locationSet_GET_ALL()) {
            System.out.println("LOCATION SET: " + ls.getName());
            long start = System.currentTimeMillis();
            List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
            long stop = System.currentTimeMillis();
            System.out.println("\tSIZE: " + locs.size() + "... time elapsed: " + (stop - start) + "ms");
            
            // Sorting uses Location's natural order. Only adjacent pairs are compared afterwards,
            // so a duplicate is found only if that order places sameAs-equal locations next to
            // each other.
            Collections.sort(locs);
            Location[] locos = locs.toArray(new Location[locs.size()]);
            for (int i = 0; i < locos.length; i++) {
                // The first element has no predecessor, so comparison starts at index 1.
                if (i == 0) {
                    continue;
                }
                if (locos[i - 1].sameAs(locos[i])) {
                    System.out.println("\tOVERLAP: \t" + locos[i - 1].toString() + "\t" + locos[i - 1].getUNIQUE_ID() + "\t" + locos[i].toString() + "\t" + locos[i].getUNIQUE_ID());
                }
            }
        }
    }

    /**
     * A bit of random code I wrote to see if the DB could detect any
     * differences between the actual sequences, and those assembled from the
     * string-splitting methods implemented in Location
     */
    public void assembleSequencesFromFragments() throws Exception {
        // Takes the first C_alb sequence set. The FASTA file read later must hold the same
        // sequences under the same names for the comparison to mean anything.
        SequenceSet ss = index.sequenceSet_GET_BY_SPECIES(Species.C_alb).get(0);
        List<Sequence> seqs = index.sequences_GET_ORDERED(ss);

        Random rand = new Random();
        Map<String, String> seq2seq = new HashMap<String, String>();
        for (Sequence seq : seqs) {
            StringBuilder sb = new StringBuilder();
            int start = 0;
            int end = 0;
            // Walks the sequence in random pieces of one to three bases. Each start is one past
            // the previous end, and each end is start plus 0, 1 or 2, clamped to the length.
            // Example: a previous end of 0 gives start 1 and an end of 1, 2 or 3.
            while (end < seq.getLength()) {
                start = end + 1;
                end = Math.min(seq.getLength(), start + rand.nextInt(3));
                Location loc = new Location(start, end, true, seq);
                String s = loc.attemptToFetchSequence(SequenceDirection.plusStrand);
                // Every fragment must come back with exactly its location's length; otherwise the
                // run stops with an exception.
                if (s.length() != loc.getLength()) {
                    throw new Exception("UNEQUAL!");
                }
                sb.append(s);
            }
            String chrom = sb.toString();
            // Because the fragments are contiguous and do not overlap, their concatenation must
            // equal the sequence length exactly.
            if (chrom.length() != seq.getLength()) {
                throw new Exception("CHROM UNEQUAL!");
            }
            System.out.println(seq.getName() + " ok...");
            // Stored upper case and later compared ignoring case, so case differences between the
            // store and the FASTA file do not count as mismatches.
            seq2seq.put(seq.getName(), chrom.toUpperCase());
        }

        FastaReader reader = new FastaReader();
        // FASTA entry names have to match database sequence names. A name with no entry in seq2seq
        // yields null, and equalsIgnoreCase(null) prints false for it.
        Map<String, String> name2seq = reader.getAllSequences(new File("C:\\Users\\devuser\\JavaInputFiles\\CHIPVIEW_FILES\\FLAT_FILES\\C_alb_Ca20_Genome.fasta"), true);
        for (String name : name2seq.keySet()) {
            // Prints the first 50 bases of each entry as a spot check; an entry shorter than 50
            // bases throws here.
            System.out.println(name2seq.get(name).substring(0, 50));
            System.out.println(name + ": " + name2seq.get(name).equalsIgnoreCase(seq2seq.get(name)));
        }
    }

    /**
     * Ensures that the new Database.Locations SQL queries are returning correct
     * results
     */
    public void testDatabaseFetchMethods() throws SQLException {
        // Shuffles each set's locations and records their known IDs. It then looks the IDs up
        // twice, once location by location and once with the batch method, and prints a warning at
        // any index where either lookup disagrees. The timing printed covers both lookups
        // together.
        for (LocationSet ls : index.locationSet_GET_ALL()) {
            System.out.println("LOCATION SET: \t" + ls.getName());
            List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
            // Shuffling hands both lookups unsorted input. Because the results are compared index
            // by index, a match requires each lookup to return IDs in input order.
            Collections.shuffle(locs);
            Location[] locos = locs.toArray(new Location[locs.size()]);
            int[] properIDs = new int[locos.length];
            for (int i = 0; i < properIDs.length; i++) {
                properIDs[i] = locos[i].getUNIQUE_ID();
            }

            long start = System.currentTimeMillis();
            int[] idS = new int[locs.size()];
            for (int i = 0; i < idS.length; i++) {
                // locs and locos share the shuffled order, because locos was built from the list
                // after shuffling, so indices line up with properIDs.
                idS[i] = DatabaseFetcher.getInstance().location_FIND_UNIQUE_ID(ls, locs.get(i)).getUNIQUE_ID();
            }
            int[] idS2 = DatabaseFetcher.getInstance().location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(ls, locos);
            long stop = System.currentTimeMillis();

            for (int i = 0; i < idS.length; i++) {
                if (properIDs[i] != idS[i] || properIDs[i] != idS2[i]) {
                    System.out.println("MISMATCHED IDs!!!");
                }
            }
            System.out.println("Time elapsed: " + (stop - start) + "ms");
        }
    }

    /**
     * Builds 100,000 rows, each holding one random int from 0 to 99 followed by four random
     * doubles, sorts the rows by the int in column 0 and prints that column, which should come out
     * non-decreasing. Arrays.sort on objects is stable, so rows with equal keys keep their
     * original relative order.
     */
    public void sortMultiDimensionalArray() {
        Number[][] data = new Number[100000][];
        for (int i = 0; i < data.length; i++) {
            Number[] datum = new Number[5];
            datum[0] = (int) (Math.random() * 100);
            datum[1] = Math.random();
            datum[2] = Math.random();
            datum[3] = Math.random();
            datum[4] = Math.random();
            data[i] = datum;
        }
        Arrays.sort(data, new Comparator<Number[]>() {

            @Override
            public int compare(Number[] o1, Number[] o2) {
                // The Integer cast holds because column 0 is always filled by casting to int,
                // which autoboxes to Integer.
                return ((Integer) o1[0]).compareTo((Integer) o2[0]);
            }
        });
        for (int i = 0; i < data.length; i++) {
            System.out.println(data[i][0]);
        }
    }

    /**
     * Replaces element 200 of the set named deleteme8 with a new location 41-100 on the same
     * sequence, then runs the batch ID lookup over the whole array, so the lookup is exercised
     * with a location that may not exist in the set. The set must hold at least 201 locations, or
     * the array access throws.
     */
    public void testLocationIDfetch() throws Exception {
        LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME("deleteme8");
        List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
        Location[] locos = locs.toArray(new Location[locs.size()]);
        locos[200] = new Location(41, 100, true, locos[200].getSequence());
        DatabaseFetcher.getInstance().location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(ls, locos);
    }

    /**
     * The median of 1.5, 11.5 and 11.5 is the middle value, 11.5. The helper's name says it sorts
     * the list in place and needs non-null entries.
     */
    public void testMath() {
        List<Number> nums = new ArrayList<Number>();
        nums.add(1.5);
        nums.add(11.5);
        nums.add(11.5);
        Number val = MathStatics.getMedianOfListMustBeNonNull_SortsList(nums, ValueType.Decimal);
        System.out.println("RESULT: " + val);
    }

    /**
     * Prints the bundled SQL script with every run of whitespace collapsed to a single space, then
     * prints each line of the genes flat file that contains a double quote.
     */
    public void testLineParse() throws Exception {
        // Loaded from the classpath relative to JavaDBHelper; getResourceAsStream returns null for
        // an absent resource, and the reader then fails on its first read.
        BufferedReader sqlReader = new BufferedReader(new InputStreamReader(JavaDBHelper.class.getResourceAsStream("/resource/sql/SQL_JavaDB.txt")));
        String line;
        while ((line = sqlReader.readLine()) != null) {
            line = line.replaceAll("\\s+", " ");
            System.out.println(line);
        }
        sqlReader.close();

        FileReader myFile = new FileReader(StaticSettings.FLAT_FILE_PATH + "\\C_alb_Ca20_Genes.txt");
        BufferedReader myReader = new BufferedReader(myFile);
        String fileLine;
        while ((fileLine = myReader.readLine()) != null) {
            if (fileLine.contains("\"")) {
                System.out.println("LINE: " + fileLine);
            }
        }
        myReader.close();
    }

    /**
     * Works without the database. It builds three in-memory locations on a 1000-base sequence, two
     * of them overlapping (10-100 and 50-150) and one at 800-1000. It then prints the ordered
     * locations, the ones overlapping a query covering the whole sequence, and the ones unique to
     * that query. Comparing the first listing with the inputs shows how NonContinuousLocation
     * combines overlapping entries.
     */
    public void testNonContinuousData() {
        Sequence ca = new Sequence("Chr1", new SequenceSet(Species.C_alb, "Genome", ""), 1000);
        Location caLoc = new Location(1, 1000, true, ca);

        Location loc1 = new Location(10, 100, true, ca);
        Location loc2 = new Location(50, 150, true, ca);
        Location loc3 = new Location(800, 1000, true, ca);

        List<Location> locs = new ArrayList<Location>();
        locs.add(loc1);
        locs.add(loc2);
        locs.add(loc3);

        NonContinuousLocation ncls = new NonContinuousLocation(locs);
        for (Location loc : ncls.getOrderedUnidirectionalLocationsForSequence(ca)) {
            System.out.println(loc.toString());
        }

        for (Location loc : ncls.getLocationsOverlappingWithQueryLocation(caLoc).getOrderedUnidirectionalLocationsForSequence(ca)) {
            System.out.println("OVERLAP: " + loc.toString());
        }

        for (Location loc : ncls.getLocationsUniqueToQueryLocation(caLoc).getOrderedUnidirectionalLocationsForSequence(ca)) {
            System.out.println("UNIQUE: " + loc.toString());
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();
        length = 100000;

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Skip to and read the last byte
        int offset = (int) length;
        int numRead = 0;
        byte[] test = new byte[1];
        is.skip(length - 1);
        numRead = is.read(test, 0, 1);
        System.out.println(test[0]);


        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Encodes a strand-specific wiggle coverage file into tiles for an in-memory test location set
     * and data set, both with ID 9990. It uses single-byte compression without sign adjustment,
     * and the data type declares a decimal range of 0 to 1000.
     */
    public void testTiledSets() {
        File wigFile = new File("C:\\Users\\devuser\\Desktop\\WIG FILES\\sample_I_mask3\\coverage.minusStrand.span_1.wig");
        SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("Ass21");
        LocationSet lsTest = new LocationSet(9990, "TEST", "", LocationType.Other, null, ss);
        DataSet dsTest = new DataSet(9990, null, lsTest, new DataType(-1, "", "", ValueType.Decimal, 0D, 1000D), "TEST", "");

        TiledEncoder we = new TiledEncoder();
        try {
            // An IOException raised during encoding is printed, not rethrown.
            we.writeTiles(wigFile, dsTest, null, TiledCompression.SINGLE_BYTE, TiledSign.DoNotAdjust, false, false, null, null, new int[]{10, 100}, 20000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void viewFile(File f, int startLine, int endLine, File outFile) {
        try {
            BufferedReader in = FileAndStringUtilities.getReader(f);
            BufferedWriter out = outFile == null ? null : new BufferedWriter(new FileWriter(outFile));
            String line;
            int lineCount = 0;
            while ((line = in.readLine()) != null) {
                // The pre-increment makes lineCount 1-based before the comparison, so startLine 1
                // means the first line.
                if ((++lineCount) >= startLine && lineCount <= endLine) {
                    if (out != null) {
                        out.write(line);
                        out.newLine();
                    } else {
                        System.out.println(lineCount + ": " + line);
                    }
                } else if (lineCount > endLine) {
                    break;
                }
            }
            in.close();
            if (out != null) {
                out.close();
            }
            System.out.println("\nLINE COUNT: " + NumberFormat.getInstance().format(lineCount));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites a variableStep wiggle file to match the named sequence set. Each chrom header loses
     * an optional Ca21 prefix and everything from the first space on, is looked up in the set, and
     * is rewritten as a span=1 header carrying the set's sequence name. Data lines are kept only
     * while the current chrom was found and only when their position lies within the sequence
     * length. The first line is copied unchanged.
     */
    public void tempTileSetCull2(File f, File outFile) {
        SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("C. albicans Genome");
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            BufferedWriter out = outFile == null ? null : new BufferedWriter(new FileWriter(outFile));
            String line;
            int lineCount = 0;
            out.write(in.readLine());
            out.newLine();

            Sequence currentSeq = null;

            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                lineCount++;

                if (line.startsWith("variableStep chrom=")) {
                    // Example: "variableStep chrom=Ca21chr1 span=1" yields "chr1"; a header
                    // without the prefix keeps its name up to the first space.
                    String chr = line.replaceAll("variableStep chrom=(Ca21)?", "").replaceAll(" .*$", "");
                    System.out.println(chr + "\t" + line);
                    currentSeq = AnnoIndex.getInstance().sequence_GET_BY_NAME(chr, ss);
                    if (currentSeq != null) {
                        // For a name the set does not know, only an empty line is written, and
                        // currentSeq stays null, so the data lines that follow are dropped until
                        // the next known header.
                        out.write("variableStep chrom=" + currentSeq.getName() + " span=1");
                    }
                    out.newLine();
                } else {
                    // Data lines are split on whitespace into position and value. The value is
                    // copied as text, and positions past the sequence end are dropped. Blank lines
                    // were skipped above and are not counted.
                    String[] items = line.split("\\s+");
                    int val = Integer.parseInt(items[0]);
                    if (currentSeq != null && val <= currentSeq.getLength()) {
                        out.write(val + "\t" + items[1] + "\n");
                    }
                }
            }
            in.close();
            if (out != null) {
                out.close();
            }
            System.out.println("\nLINE COUNT: " + NumberFormat.getInstance().format(lineCount));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts one chromosome block from a variableStep wiggle file. The first line is copied, the
     * Ca21chr2 header is replaced by a plain chr2 header with span=1, and the data lines after it
     * are copied until the next variableStep line. Reading also stops after about two million
     * lines, so a block lying beyond that point is cut off there.
     */
    public static void tempTileSetCull(File f, File outFile) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            BufferedWriter out = outFile == null ? null : new BufferedWriter(new FileWriter(outFile));
            String line;
            int lineCount = 0;
            boolean found2 = false;
            out.write(in.readLine());
            out.newLine();
            while ((line = in.readLine()) != null) {
                lineCount++;
                // Lines before the chr2 header are read but not written, because found2 is still
                // false.
                if (!line.startsWith("variableStep chrom=Ca21chr2")) {
                    if (found2) {
                        if (line.startsWith("variableStep")) {
                            break;
                        }
                        out.write(line);
                        out.newLine();
                    }
                } else {
                    found2 = true;
                    out.write("variableStep chrom=chr2  span=1");
                    out.newLine();
                }

                // Every line read after the first counts, skipped ones included, so the limit is
                // on how far into the file reading goes, not on how many lines are written.
                if (lineCount > 2000000) {
                    break;
                }
            }
            in.close();
            if (out != null) {
                out.close();
            }
            System.out.println("\nLINE COUNT: " + NumberFormat.getInstance().format(lineCount));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves several sets and sequences by name, then fetches the span-1 tiled block covering
     * the whole of Ca21chr2 from the tiled set named "Minus 1span 3byte"; a SQLException from the
     * fetch is printed.
     */
    public void debug() {
        TiledSet ws = AnnoIndex.getInstance().tiledSet_GET_BY_NAME("Minus 1span 3byte");
        SequenceSet ss = ws.getSequenceSet();
        Sequence chr1 = AnnoIndex.getInstance().sequence_GET_BY_NAME("Ca21chr1", ss);
        Sequence chr2 = AnnoIndex.getInstance().sequence_GET_BY_NAME("Ca21chr2", ss);
        SequenceSet assembly21 = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("C. albicans Genome");
        LocationSet ls2 = AnnoIndex.getInstance().locationSet_GET_BY_NAME("probes");
        Sequence chrom = AnnoIndex.getInstance().sequence_GET_BY_NAME("chr1", ls2.getSequenceSet());
        
        Location region = new Location(1, chr2.getLength(), true, chr2);
        try {
            TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(ws, 1, region);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts how many probe sequences map uniquely to the genome using a k-mer index. Each
     * chromosome is hashed into a map from 8-mer code to 1-based start positions. For each probe,
     * the first all-ACGT 8-mer and its reverse complement are looked up, and every candidate
     * position is verified by comparing the whole probe against the chromosome. Probes with
     * exactly one hit count as unique and probes with none as unmatched; the timing covers only
     * the lookup phase.
     */
    public void testSearchSpeed() {
        LocationSet probes = AnnoIndex.getInstance().locationSet_GET_BY_NAME("ChIP-chip Probes");

        List<Location> locs;
        try {
            locs = DatabaseFetcher.getInstance().locations_GET(probes);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(probes.getSequenceSet());
        List<Location> chromLocs = new ArrayList<Location>();
        for (Sequence seq : seqs) {
            chromLocs.add(seq.getAsLocation());
        }

        int numLocs = 0;


        List<String> chromSeqs = new ArrayList<String>();
        for (Location chr : chromLocs) {
            // Whole chromosomes are fetched once as strings; both the index build and the
            // verification work on these copies.
            chromSeqs.add(chr.attemptToFetchSequence(SequenceDirection.plusStrand));
        }

        //preprocess chromosomes into k-mers
        
        final int kMerSize = 8;

        // min and max are the sums of powers and of four times powers. They are printed, and max -
        // min sets each map's initial capacity.
        int[] powers = SequenceUtilities.getPowersForConversionFunction(kMerSize, 4);
        int min = 0;
        int max = 0;
        for (int i = 0; i < powers.length; i++) {
            min += powers[i];
            max += 4 * powers[i];
        }

        System.out.println("MIN-MAX: " + min + "-" + max);

        List<Map<Integer, List<Integer>>> maps = new ArrayList<Map<Integer, List<Integer>>>(chromLocs.size());
        int index = -1;
        for (String chrSeq : chromSeqs) {
            // One map per chromosome, built in the same order as chromLocs and chromSeqs, so map i
            // belongs to chromSeqs.get(i).
            Map<Integer, List<Integer>> bin2locStarts = new HashMap<Integer, List<Integer>>(max - min);
            index++;
            System.out.println(chromLocs.get(index).toDetailedString() + "\t" + chromSeqs.get(index).length());

            // Chromosomes are split with size 500000 and kMerSize. The stored positions are
            // chunk.getMin() + i, which makes them 1-based chromosome coordinates however the
            // chunks fall.
            List<Location> split = Location.splitLocationForScan(chromLocs.get(index), 500000, kMerSize);
            for (Location chunk : split) {
                System.out.println(" --> " + chunk.toDetailedString());
                // Chunk min and max are 1-based and inclusive, so substring(min - 1, max) holds
                // exactly the chunk's bases.
                int[] charIndices = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(chrSeq.substring(chunk.getMin() - 1, chunk.getMax()));
                int lastIndex = charIndices.length - kMerSize;
                for (int i = 0; i <= lastIndex; i++) {
                    int bin = SequenceUtilities.convert(charIndices, powers, i, kMerSize);
                    // A code of -1 is not indexed; the character indices mark unrecognised bases
                    // as -1, and such k-mers have no usable code.
                    if (bin != -1) {
                        if (bin2locStarts.containsKey(bin)) {
                            bin2locStarts.get(bin).add(chunk.getMin() + i);
                        } else {
                            List<Integer> starts = new ArrayList<Integer>(1);
                            starts.add(chunk.getMin() + i);
                            bin2locStarts.put(bin, starts);
                        }
                    }
                }
            }
            maps.add(bin2locStarts);
        }

        long start = System.currentTimeMillis();
        int numChroms = chromLocs.size();
        int count = 0;
        int numUnique = 0;
        int numNoMatch = 0;

        // Finds the first run of kMerSize consecutive A, C, G or T, so the lookup key avoids N and
        // other letters that the converter cannot code.
        Pattern p = Pattern.compile("[ACGT]{" + kMerSize + "}");

        for (Location loc : locs) {
            String seq = loc.attemptToFetchSequence(SequenceDirection.plusStrand);
            Matcher m = p.matcher(seq);
            int offset;
            if (m.find()) {
                offset = m.start();
                if (offset != 0) {
                    System.out.println(offset + ": " + seq);
                }
            } else {
                // With no such window the lookup uses offset 0, whose code may be -1 and then
                // matches no indexed k-mer.
                offset = 0;
                System.out.println("No ACGT window...");

            }
            // The probe must be at least kMerSize long for this substring.
            String subseq = seq.substring(offset, offset + kMerSize);
            int binFwd = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subseq), powers, 0, kMerSize);
            int binRev = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(SequenceUtilities.reverseComplement(subseq)), powers, 0, kMerSize);
            String revSeq = SequenceUtilities.reverseComplement(seq);
            // Where the same k-mer sits within the reverse-complemented probe: for a 60-base probe
            // with offset 3, it starts at 60 - 3 - 8 = 49.
            int revOffset = seq.length() - offset - kMerSize;

            int numHits = 0;

            for (int i = 0; i < numChroms; i++) {
                List<Integer> startMatches = maps.get(i).get(binFwd);
                if (startMatches != null) {
                    for (Integer match : startMatches) {
                        // Stored starts are 1-based, so match - 1 is the k-mer's 0-based index,
                        // and subtracting offset gives where the whole probe would begin. Example:
                        // match 1001 with offset 3 gives index 997, and the probe is compared with
                        // characters 997 up to 997 plus its length.
                        int chromStartIndex = (match - 1) - offset;
                        int chromEndIndex = chromStartIndex + seq.length();
                        if (chromEndIndex <= chromSeqs.get(i).length() && seq.equals(chromSeqs.get(i).subSequence(chromStartIndex, chromEndIndex))) {
                            numHits++;
                        }
                    }
                }
                startMatches = maps.get(i).get(binRev);
                if (startMatches != null) {
                    for (Integer match : startMatches) {
                        // Reverse hits are placed the same way using revOffset and compared with
                        // the reverse-complemented probe, ignoring case, after checking that the
                        // start index is not negative.
                        int chromStartIndex = (match - 1) - revOffset;
                        int chromEndIndex = chromStartIndex + seq.length();
                        if (chromStartIndex >= 0 && chromEndIndex <= chromSeqs.get(i).length() && revSeq.equalsIgnoreCase(chromSeqs.get(i).substring(chromStartIndex, chromEndIndex))) {
                            numHits++;
                        }
                    }
                }
            }
            // Hits from both strands add together, so a probe that matches once on each strand
            // counts 2 and is neither unique nor unmatched.
            if (numHits == 1) {
                numUnique++;
            } else if (numHits == 0) {
                numNoMatch++;
            }
            count++;
        }
        long stop = System.currentTimeMillis();
        System.out.println(count);
        System.out.println(numUnique + " unique\t" + numNoMatch + " no match");
        System.out.println("--> Time elapsed: " + (stop - start) + "ms");
        System.exit(0);

        SequenceScannerBasic scanner = new SequenceScannerBasic(chromLocs, chromSeqs, true, true);

        for (Location loc : locs) {
            String seq = loc.attemptToFetchSequence(SequenceDirection.plusStrand);
            List<Location> hits = scanner.startScanInForeground(seq, 10000000);
            numLocs++;
            System.out.println(numLocs + ": " + hits.size());
            if (hits.size() > 1) {
                for (Location hit : hits) {
                    System.out.println("  " + hit.toDetailedString());
                }
            }
            if (numLocs > 1000) {
                break;
            }
        }

    }

    /**
     * Trains an order-3 Markov chain on the plus-strand sequence of every location in the set
     * named Genes and prints its frequencies. It then trains a second chain on a 100,000-base
     * sequence generated from the first and prints that too, so the two tables can be compared.
     * Finally it prints the windowed probabilities of a fixed test string.
     */
    public void testMarkov() {
        LocationSet genes = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Genes");

        List<Location> locs;
        try {
            locs = DatabaseFetcher.getInstance().locations_GET(genes);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        int order = 3;
        MarkovChain mc = new MarkovChain(order);
        long start = System.currentTimeMillis();


        for (Location loc : locs) {
            mc.addString(loc.attemptToFetchSequence(SequenceDirection.plusStrand));
        }
        long stop = System.currentTimeMillis();
        // Rounding a whole millisecond count to one decimal leaves it unchanged; NumberFormat adds
        // the grouping separators.
        String time = NumberFormat.getInstance().format(MathUtils.round(stop - start, 1));

        System.out.println("--> Time elapsed: " + time + "ms");

        mc.printMarkovFrequencies(true);

        System.out.println("\n**********************\n");

        for (int i = 0; i < 2; i++) {
            for (int j = 1; j < 10; j++) {
            }
        }

        for (int i = 0; i < 10000; i++) {
        }


        MarkovChain mcReconstituted = new MarkovChain(order);
        mcReconstituted.addString(mc.generateSequence(100000));
        mcReconstituted.printMarkovFrequencies(true);


        String s = "ACGTACGTACGTACGTTTTTTAAAAAGC";

        int[] testSeq = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(s);
        int window = 6;
        // One probability per window start. Each label is clipped at the string end, so if probs
        // runs past the last full window, the trailing labels are shorter than the window.
        double[] probs = mc.getWindowedProbabilities(testSeq, window);
        for (int i = 0; i < probs.length; i++) {
            System.out.println(s.substring(i, Math.min(i + window, testSeq.length)) + ": " + probs[i]);
        }
    }

    /**
     * Times the enumeration, for each position-frequency motif in name order, of plus-strand
     * sequences scoring at least 7 against its log-odds matrix under a uniform background. The
     * enumerated sets are discarded and only the total time is printed; other motif types only
     * have their length printed.
     */
    public void testMotifHitStrings() {
        double[] bg = new double[]{0.25, 0.25, 0.25, 0.25};
        List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
        long start = System.currentTimeMillis();
        for (ScorableSeq motif : motifs) {
            System.out.println(motif.getLength());
            if (motif instanceof SequenceMotif) {
                SequenceMotif psfmMotif = (SequenceMotif) motif;
                // The log-odds matrix depends on the background, so it is recomputed from uniform
                // 0.25 frequencies before use.
                psfmMotif.setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
                MotifUtilities.getSetOfSequencesGivingScoreAtOrAboveCutoff_PLUS_STRAND_ONLY(psfmMotif.getCurrentLogOddsMatrix(), 7);
            }
        }

        long stop = System.currentTimeMillis();
        String time = NumberFormat.getInstance().format(MathUtils.round((stop - start) / 1000D, 1));
        System.out.println("--> Time elapsed: " + time + "s");
    }

    /**
     * Checks the chunked motif-score iterator against direct scoring. It collects the iterator's
     * both-strand max score at each position of the region -4529..5471 on Ca21chr1 using 63-base
     * chunks. It then rescans the same region window by window with
     * scoreSequenceWindowBothStrandsReturnHighestScore and prints the first index where the two
     * differ by more than 1e-8.
     */
    public void testMotifScript() throws Exception {
        double[] bg = new double[]{0.25, 0.25, 0.25, 0.25};
        ScorableSeq motif = MotifIndex.getInstance().getMotif("C. albicans Ribosome Motif");
        ((SequenceMotif) motif).setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
        SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("C. albicans Genome");
        final MotifLocationScoringSettings settings = new MotifLocationScoringSettings(MotifScoreType.MaxScore, ss, 3, false);
        int chunkSize = 63;

        // The region begins below base 1, so this run also passes coordinates outside the sequence
        // to the iterator and to the sequence fetch.
        Location loc = new Location(-4529, 5471, true, AnnoIndex.getInstance().sequence_GET_BY_NAME("Ca21chr1", ss));
        MotifScoreChunkedIterator iter = new MotifScoreChunkedIterator(motif, settings, null, loc, LocationOverlapCriterion.ContainsMidpoint, chunkSize);
        List<Double> scores = new ArrayList<Double>();
        while (iter.hasNext()) {
            scores.add(iter.next(Strand.Both));
        }
        for (int i = 0; i < scores.size(); i++) {
            System.out.println(i + ":\t" + scores.get(i));
        }
        System.out.println("\nMOTIF LENGTH: " + motif.getLength());


        System.out.println("RESULT: " + loc.getLength() + " vs " + scores.size());
        loc.attemptToFetchSequence(SequenceDirection.plusStrand);
        int[] chars = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(loc);

        List<Double> altScores = new ArrayList<Double>();
        // The window count is length - motif length + 1; for this 10,001-base region and a 10-base
        // motif, that is 9,992. The comparison below walks the iterator's scores by index, so the
        // iterator must not yield more scores than there are windows here.
        for (int i = 0; i < chars.length - motif.getLength() + 1; i++) {
            altScores.add(motif.scoreSequenceWindowBothStrandsReturnHighestScore(chars, i));
        }
        for (int i = 0; i < scores.size(); i++) {
            if (Math.abs(altScores.get(i) - scores.get(i)) > 0.00000001) {
                System.out.println(scores.get(i) + " vs " + altScores.get(i));
                break;
            }
        }
    }

    /**
     * Estimates by simulation how often a random motif-length sequence drawn from a uniform
     * background scores at least 1, and at least 3, on the plus strand. It takes one million
     * samples and prints counts, percentages and the one-in-N rate numTrials / count. Example:
     * 2,000 samples at or above 3 print 0.2% and 500.0.
     */
    public void testMotifScores() {
        double[] bg = new double[]{0.25, 0.25, 0.25, 0.25};
        ScorableSeq motif = MotifIndex.getInstance().getMotif("Unimportant Motif");
        ((SequenceMotif) motif).setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
        int numTrials = 1000000;
        int numOver1 = 0;
        int numOver3 = 0;
        try {
            for (int i = 0; i < numTrials; i++) {
                double score = motif.scoreSequenceWindowPlusStrand(MotifUtilities.getSampleSequence(motif.getLength(), bg), 0);
                if (score >= 3) {
                    numOver3++;
                }
                if (score >= 1) {
                    numOver1++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(numOver1 + "\t" + (numOver1 / (double) numTrials * 100) + "%");
        System.out.println(numOver3 + "\t" + (numOver3 / (double) numTrials * 100) + "%");
        System.out.println(numOver1 + "\t" + numTrials / (double) numOver1);
        System.out.println(numOver3 + "\t" + numTrials / (double) numOver3);
    }

    /**
     * Builds an AlignmentManager from the locations of the named alignment set and prints,
     * FASTA-style, the sequences it returns for chr3 1452082-1452085. Each is headed by the name
     * at the same index in the header array from align_anno_GET, so the two arrays must share an
     * order.
     */
    public void testAlignment() throws Exception {
        LocationSet alignment = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Ass20 --> Ass21 Alignment");
        List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignment);
        AlignmentManager am = new AlignmentManager(alignment, alignLocs);
        SequenceSet ss = alignment.getSequenceSet();
        Sequence seq = AnnoIndex.getInstance().sequence_GET_BY_NAME("chr3", ss);
        Location loc = new Location(1452082, 1452085, true, seq);
        String[] seqs = am.getSequencesIfAvailable(loc);
        String[] headers = DatabaseFetcher.getInstance().align_anno_GET(alignment);
        for (int i = 0; i < seqs.length; i++) {
            System.out.println(">" + headers[i]);
            System.out.println(seqs[i]);
        }
    }

    public void smoothingTest() throws Exception {
        File f = new File("C:\\Users\\devuser\\Desktop\\smoothTest.wig");
        BufferedWriter out = new BufferedWriter(new FileWriter(f));

        DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT_oe GFP-A [ratio]");

        int smoothingWindowSize = 500;
        double minWeightedLocationCountToInclude = 1D;
        int maxGapToInterpolate = 100;
        Double minAbsValueOverride = 1D;
        int peakWidth = 250;
        int minDistanceBetweenPeaks = 250;
        double minValueForPeak = 1D;
        double plateauEntryTolerance = 0.01;
        int maxFlankSearchForFilterPass = 10000;
        Double filterAgainstSignificance = 0.1D;
        out.close();
    }

    /**
     * Reads a tab file laid out the way wScoreWindows writes it: sequence, region min, region max,
     * window centre, score. For each run of consecutive centres within one region, it prints the
     * best-scoring centre widened to a 750-base span.
     */
    public void parseWScoreWindows() throws Exception {
        int windowSize = 750;

        File f = new File("C:\\Users\\devuser\\Desktop\\windowScan.txt");
        BufferedReader in = new BufferedReader(new FileReader(f));

        SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("Assembly 21 with MATalpha and Mito");
        AnnoIndex ai = AnnoIndex.getInstance();
        Location lastLoc = null;
        int lastCoordinate = -1;
        List<Location> bestLocs = new ArrayList<Location>();
        ValuedLocation bestLocForStretch = null;
        String line;

        while ((line = in.readLine()) != null) {
            String[] toks = line.split("\t");
            Sequence seq = ai.sequence_GET_BY_NAME(toks[0], ss);
            int min = Integer.parseInt(toks[1]);
            int max = Integer.parseInt(toks[2]);
            int coordinate = Integer.parseInt(toks[3]);
            double val = Double.parseDouble(toks[4]);
            Location loc = new Location(min, max, true, seq);
            boolean sameLoc = lastLoc != null && lastLoc.sameAs(loc);
            // Extends the current run only when this line has the same region as the last and the
            // next centre. The line that breaks a run starts no best of its own; the following
            // line of the same region opens the next run.
            if (sameLoc && (lastCoordinate == -1 || lastCoordinate + 1 == coordinate)) {
                if (bestLocForStretch == null || bestLocForStretch.getValue() < val) {
                    bestLocForStretch = new ValuedLocation(coordinate, coordinate, true, seq, val);
                }
                lastCoordinate = coordinate;
            } else {
                if (bestLocForStretch != null) {
                    // 374 bases before and 375 after the centre give a 750-base span: a best
                    // centre at 10,000 prints 9626 to 10375.
                    System.out.println(bestLocForStretch.getSequence().getName() + "\t" + ((bestLocForStretch.getMin() - 374) + "\t" + (bestLocForStretch.getMax() + 375) + "\t" + bestLocForStretch.getValue()));
                }
                lastCoordinate = -1;
                bestLocForStretch = null;
            }
            lastLoc = loc;
        }
        // Flushes the last run, which no following line would have closed.
        if (bestLocForStretch != null) {
            System.out.println(bestLocForStretch.getSequence().getName() + "\t" + (bestLocForStretch.getMin() - 374) + "\t" + (bestLocForStretch.getMax() + 375) + "\t" + bestLocForStretch.getValue());
        }

        in.close();


    }

    /**
     * Scores every sequence of a promoter set with a motif's W-score, over the whole sequence and
     * in every window of up to 750 bases. Each window scoring at least minWindowScore is written
     * as a tab line of sequence name, region bounds, window centre and rounded score. A
     * per-sequence summary is printed with the best window score, the motif's max both-strand
     * log-odds and the count of unrecognised bases. Both thresholds start at negative infinity, so
     * as set, every sequence and every window passes.
     */
    public void wScoreWindows() throws Exception {
        int windowSize = 750;

        File f = new File("C:\\Users\\devuser\\Desktop\\windowScan2.txt");
        BufferedWriter out = new BufferedWriter(new FileWriter(f));

        SequenceMotif motif = (SequenceMotif) MotifIndex.getInstance().getMotif("[JP] MA0269.1 AFT1 Trimmed");

        SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("SSN6 Promoters Extended");

        List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(ss);
        double[] bgFreqs = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(ss);
        List<Location> locsToScan = new ArrayList<Location>();
        for (Sequence s : seqs) {
            locsToScan.add(s.getAsLocation());
        }

        // LOD scores depend on the background, so the motif is updated with the set's stored base
        // frequencies before any scoring.
        motif.setCurrentBackgroundFrequenciesAndUpdateLOD(bgFreqs);

        long start = System.currentTimeMillis();
        double minFullScore = Double.NEGATIVE_INFINITY;
        double minWindowScore = Double.NEGATIVE_INFINITY;
        int count = 0;
        long lineCount = 0;
        long locPass = 0;
        for (Location igLoc : locsToScan) {
            count++;

            int[] seqAsChars = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(igLoc.attemptToFetchSequence(SequenceDirection.plusStrand));
            // A sequence shorter than 750 bases is scored as a single window of its own length,
            // which makes stop equal to 1.
            int currentWindowSize = Math.min(igLoc.getLength(), windowSize);


            int numNonACGT = 0;
            for (int i = 0; i < seqAsChars.length; i++) {
                if (seqAsChars[i] == -1) {
                    numNonACGT++;
                }
            }

            // The scorer takes the inverse length: 1 / sequence length for the full score here,
            // and 1 / window length for each window below.
            double fullScore = new MotifWScorer(motif.getFrequencyMatrix(), seqAsChars, 0, bgFreqs, 1D / igLoc.getLength(), true).getWScore();
            if (fullScore < minFullScore) {
                continue;
            }
            // Window i covers array indices i to i + window - 1, and its centre coordinate is min
            // + i + window / 2. Example: min 1, window 750 and i 0 give centre 376.
            int stop = seqAsChars.length - currentWindowSize + 1;
            int addForCenter = currentWindowSize / 2;
            boolean pass = false;

            double bestScore = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < stop; i++) {
                MotifWScorer scorer = new MotifWScorer(motif.getFrequencyMatrix(), Arrays.copyOfRange(seqAsChars, i, i + currentWindowSize), 0, bgFreqs, 1D / currentWindowSize, true);
                double score = scorer.getWScore();
                bestScore = Math.max(score, bestScore);
                if (score >= minWindowScore) {
                    if (!pass) {
                        // locPass counts sequences with at least one passing window; the pass flag
                        // makes sure each sequence is counted once.
                        locPass++;
                        pass = true;

                    }
                    lineCount++;
                    out.write(igLoc.getSequence().getName() + "\t" + igLoc.getMin() + "\t" + igLoc.getMax() + "\t" + (igLoc.getMin() + i + addForCenter) + "\t" + MathUtils.round(score, 5));
                    out.newLine();
                }
            }
            double lod = motif.scoreSequenceGetMaxCheckBothStrands(seqAsChars);
            System.out.println(igLoc.getSequence().getName() + "\t" + fullScore + "\t" + bestScore + "\t" + lod + "\t" + numNonACGT + " Ns");
        }
        out.close();


        long stop = System.currentTimeMillis();
        String time = NumberFormat.getInstance().format(MathUtils.round((stop - start) / 60000D, 1));
        System.out.println("--> Time elapsed: " + time + "min");
    }

    /**
     * Compares estimates of a motif's score distribution under an order-3 Markov background
     * trained on promoter sequence. It builds five importance-sampled weighted distributions, five
     * plain empirical ones of one million scores each, and a reference of 250 million scores, then
     * shows them all as cumulative curves in a Swing window beside motifs drawn from the first
     * sampler.
     */
    public void testMotifScoreDistribution() throws Exception {
        SequenceMotif motif = (SequenceMotif) MotifIndex.getInstance().getMotif("Zap1p Putative Motif");

        LocationSet promoters = AnnoIndex.getInstance().locationSet_GET_BY_NAME("C. albicans Promoters");
        LocationSet zapRegions = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Zap1 ChIP Binding Regions");

        int bgMarkovOrder = 3;

        MarkovChain markov = new MarkovChain(bgMarkovOrder, false);
        List<Location> zapLocs = DatabaseFetcher.getInstance().locations_GET(zapRegions);

        // The promoter locations pass through NonContinuousLocation before training, and the chain
        // learns from the ordered locations it returns; bases other than A, C, G and T are skipped
        // while adding.
        List<Location> bgLocs = new NonContinuousLocation(DatabaseFetcher.getInstance().locations_GET(promoters)).getOrderedUnidirectionalLocations();
        for (Location bgLoc : bgLocs) {
            String seq = bgLoc.attemptToFetchSequence(SequenceDirection.plusStrand);
            markov.addStringSkipNonACGT(seq);
        }

        // The motif's background is taken from the chain's base frequencies, so its LOD scores
        // match the sequences the chain generates below.
        double[] bgFreqs = markov.getBaseFreqs(true);
        motif.setCurrentBackgroundFrequenciesAndUpdateLOD(bgFreqs);

        // All distributions share 1000 bins from -25 up to the motif's maximum possible score,
        // which keeps their curves on the same axis.
        double lowerBound = -25D;
        double upperBound = motif.getMaxPossibleScore();
        int numBins = 1000;
        List<SequenceMotif> sampledMotifs = new ArrayList<SequenceMotif>();
        List<BinnedWeightedDistribution> weightedDistributions = new ArrayList<BinnedWeightedDistribution>();
        for (int i = 0; i < 5; i++) {
            BinnedWeightedDistribution weightDistribution = new BinnedWeightedDistribution(numBins, lowerBound, upperBound);
            // Each sampler fills the weighted distribution handed to its constructor when
            // loadDistribution runs; the distribution object, not the sampler, is kept for
            // charting.
            CompoundImportanceSampler sampler = new CompoundImportanceSampler(motif, markov, 8, weightDistribution, 1000, true);
            sampler.loadDistribution(null);
            weightedDistributions.add(weightDistribution);
            // Sampled motifs come only from the first sampler, at first-argument values 0.0, 0.1,
            // ... 1.0, which makes eleven.
            if (i == 0) {
                for (int j = 0; j < 11; j++) {
                    sampledMotifs.add(sampler.getSampledMotif(j / 10D, 10000, motif.getCurrentBackgroundFrequencies()));
                }
            }
        }

        BinnedDistribution trueDistribution = new BinnedDistribution(numBins, lowerBound, upperBound);
        double[] trueScores = new double[50000];
        for (int chunk = 0; chunk < 5000; chunk++) {
            // Each generated sequence fills two slots, plus strand then minus strand, through the
            // extra i++ inside the loop; the array length is even, so index i + 1 always exists.
            for (int i = 0; i < trueScores.length; i++) {
                int[] charToInt = markov.generateSequenceAsCharIndices(motif.getLength());
                trueScores[i] = motif.scoreSequenceWindowPlusStrand(charToInt, 0);
                i++;
                trueScores[i] = motif.scoreSequenceWindowMinusStrand(charToInt, 0);
            }
            trueDistribution.addValues(trueScores);
        }
        trueDistribution.finalize();
        File tempFile = new File("C:\\Users\\devuser\\Desktop\\tempObj");
        trueDistribution.serialize(tempFile);

        List<BinnedDistribution> empiricalDistributions = new ArrayList<BinnedDistribution>();
        for (int count = 0; count < 5; count++) {
            BinnedDistribution bgDistribution = new BinnedDistribution(numBins, lowerBound, upperBound);

            long start = System.currentTimeMillis();

            double[] scores = new double[50000];
            for (int chunk = 0; chunk < 20; chunk++) {
                for (int i = 0; i < scores.length; i++) {
                    int[] charToInt = markov.generateSequenceAsCharIndices(motif.getLength());
                    scores[i] = motif.scoreSequenceWindowPlusStrand(charToInt, 0);
                    i++;
                    scores[i] = motif.scoreSequenceWindowMinusStrand(charToInt, 0);
                }
                bgDistribution.addValues(scores);
            }
            bgDistribution.finalize();
            empiricalDistributions.add(bgDistribution);

            long stop = System.currentTimeMillis();
            System.out.println("--> Time elapsed: " + (stop - start) + "ms");
        }


        MotifUtilities.printFrequencyMatrix(motif.getFrequencyMatrix());

        // The window is built on the Swing event thread. All the lists it reads are filled
        // completely before invokeLater is called.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                JFrame frame = new JFrame("TEST");

                JTabbedPane tabPane = new JTabbedPane();
                JPanel motifs = new JPanel();
                for (SequenceMotif motif : sampledMotifs) {
                    motifs.add(new MotifLabel(motif, true));
                }
                CumulativeMotifDistributionChart chart = new CumulativeMotifDistributionChart();

                int g = 0;
                for (BinnedDistribution bgDistribution : empiricalDistributions) {
                    // Empirical curves are red with blue rising 0, 50, 100, 150, 200 across the
                    // five.
                    chart.addDistribution(bgDistribution, new Color(255, 0, g));
                    g += 50;
                }

                g = 0;
                int r = 0;
                // Weighted curves are green, with blue rising 0, 75, 150, 225. The next step would
                // reach 300, so blue is held at 255 and red rises by 75, giving the fifth curve
                // (75, 255, 255).
                for (BinnedWeightedDistribution wDist : weightedDistributions) {
                    chart.addDistribution(wDist, new Color(r, 255, g));
                    g += 75;
                    if (g > 255) {
                        g = 255;
                        r += 75;
                    }
                }

                // The 250-million-score reference is drawn in blue.
                chart.addDistribution(trueDistribution, new Color(0, 0, 255));
                chart.zoomToMaxPValue(0.0001);

                tabPane.addTab("CHART", chart);
                tabPane.addTab("MOTIFS", motifs);


                frame.add(tabPane);
                frame.setSize(new Dimension(1000, 800));
                frame.setLocationRelativeTo(null);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.pack();
                frame.setVisible(true);
            }
        });

    }

    /**
     * Writes a thinned probe list. Probes whose two aligned sequences are missing, or differ at
     * more than four positions, are dropped. Where two neighbouring probes overlap and both lie
     * inside one gene more than 882 bases from either end, only one of the pair is written: the
     * first if the gap before it exceeds the gap after the second, otherwise the second. All other
     * probes are written unchanged.
     */
    public void cullProbes() throws Exception {
        File outFile = new File("C:\\Users\\devuser\\Desktop\\probeCullLactis.tab");
        BufferedWriter out = new BufferedWriter(new FileWriter(outFile));

        LocationSet align = AnnoIndex.getInstance().locationSet_GET_BY_NAME("xxxx");
        LocationSet probes = AnnoIndex.getInstance().locationSet_GET_BY_NAME("K. lactis Probes");
        LocationSet genes = AnnoIndex.getInstance().locationSet_GET_BY_NAME("K. lactis genes");

        List<Location> probeLocs = DatabaseFetcher.getInstance().locations_GET(probes);

        List<Location> geneLocs = DatabaseFetcher.getInstance().locations_GET(genes);
        NonContinuousLocation ncl = new NonContinuousLocation(geneLocs);

        // The alignment set is looked up by name; when no set has that name, align and am stay
        // null, no sequence checks run, and the header has three columns.
        List<Location> alignLocs = align == null ? null : DatabaseFetcher.getInstance().locations_GET(align);
        AlignmentManager am = align == null ? null : new AlignmentManager(align, alignLocs);

        out.write("SEQ_NAME\tSTART\tEND");
        if (am != null) {
            out.write("\t20seq\t21seq");
        }
        out.newLine();

        int numTtip = 0;
        int numOverlap = 0;
        int numOverlapInGenes = 0;
        int numOverlapAwayFromEdges = 0;
        int numDiverged = 0;
        int maxI = probeLocs.size() - 1;
        // Only neighbours in list order are tested for overlap, so probes are paired as the fetch
        // returns them.
        for (int i = 0; i < probeLocs.size(); i++) {
            Location loc = probeLocs.get(i);

            String[] seqs = null;
            if (align != null) {
                seqs = am.getSequencesIfAvailable(loc);
                // same is false when no aligned sequences are available. The probe is then dropped
                // as diverged before the difference count, which needs both strings.
                boolean same = seqs == null ? false : seqs[0].equalsIgnoreCase(seqs[1]);
                if (!same) {
                    if (seqs == null) {
                        numDiverged++;
                        continue;
                    }
                    int numDiff = SequenceUtilities.getNumCharsDifferentSameLengthSameCase(seqs[0], seqs[1]);
                    // Up to four differing characters are tolerated and five or more drop the
                    // probe; the helper's name requires both aligned strings to have the same
                    // length.
                    if (numDiff > 4) {
                        numDiverged++;
                        continue;
                    }
                }
            }

            // i + 1 <= maxI keeps the last probe, which has no successor, out of the pair test.
            if(i + 1 <= maxI && loc.containsLocationIgnoreStrand(probeLocs.get(i + 1), LocationOverlapCriterion.AnyOverlap)) {

                numOverlap++;
                Location loc2 = probeLocs.get(i + 1);

                // numTtip counts pairs whose second probe also overlaps a third; it only feeds the
                // printout.
                if(i + 2 <= maxI && loc2.containsLocationIgnoreStrand(probeLocs.get(i + 2), LocationOverlapCriterion.AnyOverlap)) {
                    numTtip++;
                }

                if(ncl.fullyContainsIgnoreStrand(loc) && ncl.fullyContainsIgnoreStrand(loc2)) {
                    numOverlapInGenes++;
                    Location merge = new Location(loc.getMin(), loc2.getMax(), true, loc.getSequence());
                    // Queries genes overlapping the span from the first probe's min to the
                    // second's max; the pair is considered only when exactly one gene overlaps it.
                    List<Location> overlapGenes = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(genes, merge, LocationOverlapCriterion.AnyOverlap);
                    if(overlapGenes.size() == 1) {
                        Location gene = overlapGenes.get(0);
                        // Both probes already lie inside the gene set taken as a whole; here they
                        // must also lie inside this one gene, otherwise the output is closed and
                        // the method stops with all three locations in the message.
                        boolean ok = gene.containsLocationIgnoreStrand(loc2, LocationOverlapCriterion.FullyContained) && gene.containsLocationIgnoreStrand(loc, LocationOverlapCriterion.FullyContained);
                        if(!ok) {
                            out.close();
                            throw new IOException("PROBLEM!" + gene.toDetailedString() + "\t" + loc.toDetailedString() + "\t" + loc2.toDetailedString());
                        }

                        // Distance to the nearer gene end, counted inclusively: probe 1000-1059 in
                        // gene 1-5000 gives min(1000 - 1 + 1, 5000 - 1059 + 1) = min(1000, 3942) =
                        // 1000, which clears 882.
                        int loc1dist = Math.min(loc.getMin() - gene.getMin() + 1, gene.getMax() - loc.getMax() + 1);
                        int loc2dist = Math.min(loc2.getMin() - gene.getMin() + 1, gene.getMax() - loc2.getMax() + 1);

                        if(loc1dist > 882 && loc2dist > 882) {
                            numOverlapAwayFromEdges++;
                            // With no probe before the pair, distPrev keeps 10,000,000 and the
                            // first probe is written unless there is also no probe after the pair.
                            // In that case both gaps are 10,000,000 and the second probe is
                            // written.
                            int distPrev = 10000000;
                            int distAfter = 10000000;
                            if(i != 0) {
                                distPrev = loc.getMin() - probeLocs.get(i - 1).getMax();
                            }
                            if(i + 2 <= maxI) {
                                distAfter = probeLocs.get(i + 2).getMin() - loc2.getMax();
                            }
                            if(distPrev > distAfter) {
                                out.write(loc.getSequence().getName());
                                out.write("\t" + loc.getMin());
                                out.write("\t" + loc.getMax());
                                if(am != null) {
                                    out.write("\t" + seqs[0].replaceAll("-", "") + "\t" + seqs[1].replaceAll("-", ""));
                                }
                                out.newLine();
                            } else {
                                out.write(loc2.getSequence().getName());
                                out.write("\t" + loc2.getMin());
                                out.write("\t" + loc2.getMax());
                                String[] seqs2 = am == null ? null : am.getSequencesIfAvailable(loc2);
                                if(seqs2 != null) {
                                    out.write("\t" + seqs2[0].replaceAll("-", "") + "\t" + seqs2[1].replaceAll("-", ""));
                                }
                                out.newLine();
                            }
                            // Moving i past the second probe means it is neither written again nor
                            // tested as the first of a new pair.
                            i++; //skip loc2
                            continue;
                        }
                    }
                }
            }

            // Every probe not dropped or paired above is written with its coordinates and, when an
            // alignment exists, its two aligned sequences with gap dashes removed.
            out.write(loc.getSequence().getName());
            out.write("\t" + loc.getMin());
            out.write("\t" + loc.getMax());
            if (am != null) {
                out.write("\t" + seqs[0].replaceAll("-", "") + "\t" + seqs[1].replaceAll("-", ""));
            }
            out.newLine();
        }
        System.out.println("DIVERGED: " + numDiverged);
        System.out.println("OVERLAP: " + numOverlap);
        System.out.println("OVERLAP IN GENES: " + numOverlapInGenes);
        System.out.println("OVERLAP CENTRAL: " + numOverlapAwayFromEdges);
        System.out.println(numTtip);
        // Probes minus dropped ones minus one per kept pair equals the number of data rows
        // written, because each pair writes one row for two probes.
        System.out.println(probeLocs.size() - numDiverged - numOverlapAwayFromEdges);
        out.close();
    }

    /**
     * For each binding region that has a value, finds the intergenic stretches it overlaps, slides
     * a window across each stretch, and takes the median of the probe values in each window; the
     * best span is the one with the highest median. When a single best span remains, it is resized
     * to maxFinalLocationSize, given the binding region's value, and written to a tab file.
     * Regions with no qualifying window or with tied spans are only counted.
     */
    public void reduceDataSetToIntergenic(DataSet bindingRegionDecimalDataSet, DataSet probeValsDecimalDataSet, LocationSet geneSet, int minIntergenicSizeToConsider, int minNumValuesInWindowToConsider, double minWindowValueToConsider, int discardLowestIfAtLeastXValues, int scanWindowSize, int maxFinalLocationSize, boolean forceCenterAndMaxSize) throws SQLException {
        // for each location in dataSet, get overlaps with intergenicLocSet
        AnnoIndex ai = AnnoIndex.getInstance();
        DatabaseFetcher ldf = DatabaseFetcher.getInstance();

        Map<Sequence, List<? extends Location>> seq2loc = new HashMap<Sequence, List<? extends Location>>();
        for (Sequence seq : ai.sequences_GET_BY_SEQUENCESET(geneSet.getSequenceSet())) {
            Location loc = seq.getAsLocation();
            List<Location> list = new ArrayList<Location>();
            list.add(loc);
            seq2loc.put(seq, list);
        }
        // Intergenic space starts as every sequence of the gene set's sequence set, taken whole,
        // and then has every gene location removed from it.
        NonContinuousLocation intergenic = new NonContinuousLocation(true, seq2loc);
        intergenic.removeLocations(ldf.locations_GET(geneSet));

        int numLocsWithNoIntergenicOverlap = 0;
        int numLocsWithNoQualifyingIntergenics = 0;
        int numLocsWithMultipleQualifyingIntergenics = 0;
        double wiggleRoom = 0.000001;

        List<Location> bindingRegionLocations = ldf.locations_GET(bindingRegionDecimalDataSet.getLocationSet());
        // Values come back in the same order as bindingRegionLocations, so bindingRegionIndex
        // pairs each location with its value; NaN means no value, and that region is skipped.
        double[] bindingRegionValues = ldf.data_GET_DECIMAL(bindingRegionDecimalDataSet, bindingRegionLocations);

        int numWithValues = 0;
        int bindingRegionIndex = -1;
        List<ValuedLocation> finalLocations = new ArrayList<ValuedLocation>();
        for (Location bindingRegionLoc : bindingRegionLocations) {
            bindingRegionIndex++;
            if (Double.isNaN(bindingRegionValues[bindingRegionIndex])) {
                continue;
            }
            numWithValues++;
            System.out.println("BINDING REGION: " + bindingRegionLoc.toDetailedString() + " (" + bindingRegionValues[bindingRegionIndex] + ")");

            List<Location> intergenicOverlap = intergenic.getLocationsOverlappingWithQueryLocation(bindingRegionLoc).getOrderedUnidirectionalLocations();
            // remove intergenic regions shorter than minIntergenicSizeToConsider
            Iterator<Location> iter = intergenicOverlap.iterator();
            while (iter.hasNext()) {
                Location ig = iter.next();
                // Stretches shorter than minIntergenicSizeToConsider are dropped before scanning.
                if (ig.getLength() < minIntergenicSizeToConsider) {
                    iter.remove();
                }
            }

            if (intergenicOverlap.isEmpty()) {
                numLocsWithNoIntergenicOverlap++;
                continue;
            }
            List<ValuedLocation> maxSpans = new ArrayList<ValuedLocation>();
            double currentMax = Double.NEGATIVE_INFINITY;
            for (Location igLoc : intergenicOverlap) {
                System.out.println("\tINTERGENIC REGION: " + igLoc.toDetailedString());
                // Probes are chosen with the ContainsMidpoint criterion and then sorted, so the
                // inner scan can stop at the first probe starting past the window.
                List<Location> dsOverlapLocs = ldf.locations_GET_USING_OVERLAP_CRITERION(probeValsDecimalDataSet.getLocationSet(), igLoc, LocationOverlapCriterion.ContainsMidpoint);
                if (dsOverlapLocs.isEmpty()) {
                    continue;
                }
                Collections.sort(dsOverlapLocs);
                double[] vals = ldf.data_GET_DECIMAL(probeValsDecimalDataSet, dsOverlapLocs);
                // A stretch shorter than scanWindowSize gets a single window covering all of it.
                int windowSize = Math.min(igLoc.getLength(), scanWindowSize); // the maximum is the window size, or the IG size



                // Window starts run over every base up to lastSearchIndex: a 1000-base stretch
                // with a 300-base window gives 701 windows, starting at min through min + 700.
                int lastSearchIndex = igLoc.getLength() - windowSize;

                int currentWindowMinX = -1;
                int currentWindowMaxX = -1;

                for (int i = 0; i <= lastSearchIndex; i++) {
                    int minX = igLoc.getMin() + i;
                    int maxX = minX + windowSize - 1;
                    List<Double> valsInSpan = new ArrayList<Double>();
                    for (int j = 0; j < dsOverlapLocs.size(); j++) {

                        Location dsLoc = dsOverlapLocs.get(j);
                        // A probe counts toward a window if it overlaps the window by at least one
                        // base. NaN values are skipped, so a window can hold fewer values than
                        // probes.
                        if (dsLoc.getMax() >= minX && dsLoc.getMin() <= maxX) {
                            if (!Double.isNaN(vals[j])) {
                                valsInSpan.add((Double) vals[j]);
                            }
                        } else if (dsLoc.getMin() > maxX) {
                            break;
                        }
                    }

                    Double median;
                    if (valsInSpan.size() >= minNumValuesInWindowToConsider) {
                        Collections.sort(valsInSpan);

                        // Once there are at least discardLowestIfAtLeastXValues values, the single
                        // lowest is dropped before the median is taken.
                        if (valsInSpan.size() >= discardLowestIfAtLeastXValues) {
                            valsInSpan.remove(0);
                        }
                        int size = valsInSpan.size();
                        // An even count averages the two middle values: for 2, 4, 6, 8 the median
                        // is (6 + 4) / 2 = 5.
                        if (size % 2 == 0) {
                            median = (valsInSpan.get(size / 2) + valsInSpan.get((size / 2) - 1)) / 2;
                        } else {
                            median = valsInSpan.get(size / 2);
                        }
                        // A window with too few values, or with a median below
                        // minWindowValueToConsider, gets null, which closes any open span.
                        if (median < minWindowValueToConsider) {
                            median = null;
                        }
                    } else {
                        median = null;
                    }

                    // currentMax carries across all stretches of this binding region, so a window
                    // must reach the best median seen anywhere in the region so far. An equal
                    // median extends an open span, and a higher one starts a new span at this
                    // window.
                    if (median != null && !(median < currentMax)) {
                        if (median == currentMax && currentWindowMinX != -1) {
                            currentWindowMaxX = maxX;
                        } else {
                            currentWindowMinX = minX;
                            currentWindowMaxX = maxX;
                            currentMax = median;
                        }
                    } else {
                        // When a run ends, the open span is recorded with its median. If it
                        // overlaps the last recorded span and their values differ by less than
                        // 1e-6, the two are joined from the earlier span's start to this span's
                        // end.
                        if (currentWindowMinX != -1) {
                            ValuedLocation vl = new ValuedLocation(currentWindowMinX, currentWindowMaxX, true, igLoc.getSequence(), currentMax);
                            if (!maxSpans.isEmpty()) {
                                ValuedLocation prevLoc = maxSpans.get(maxSpans.size() - 1);
                                if (prevLoc.containsLocationIgnoreStrand(vl, LocationOverlapCriterion.AnyOverlap) && Math.abs(prevLoc.getValue() - vl.getValue()) < 0.000001) {
                                    maxSpans.remove(maxSpans.size() - 1);
                                    vl = new ValuedLocation(prevLoc.getMin(), vl.getMax(), true, vl.getSequence(), vl.getValue());
                                }
                            }
                            maxSpans.add(vl);
                            System.out.println("\t\tCURRENT MAX ADDED: " + maxSpans.get(maxSpans.size() - 1).toValueString());
                            currentWindowMinX = -1;
                            currentWindowMaxX = -1;
                        }
                    }
                }
                // A span still open at the end of the stretch is recorded the same way.
                if (currentWindowMinX != -1) {
                    ValuedLocation vl = new ValuedLocation(currentWindowMinX, currentWindowMaxX, true, igLoc.getSequence(), currentMax);
                    if (!maxSpans.isEmpty()) {
                        ValuedLocation prevLoc = maxSpans.get(maxSpans.size() - 1);
                        if (prevLoc.containsLocationIgnoreStrand(vl, LocationOverlapCriterion.AnyOverlap) && Math.abs(prevLoc.getValue() - vl.getValue()) < 0.000001) {
                            maxSpans.remove(maxSpans.size() - 1);
                            vl = new ValuedLocation(prevLoc.getMin(), vl.getMax(), true, vl.getSequence(), vl.getValue());

                        }
                    }

                    maxSpans.add(vl);
                    System.out.println("\t\tCURRENT MAX ADDED (END): " + maxSpans.get(maxSpans.size() - 1).toValueString());
                }
            }
            // remove locations with sub-max values

            if (maxSpans.size() > 1) {
                // The comparator treats values within wiggleRoom as equal; it serves only to bring
                // the largest value to the end of the list.
                Collections.sort(maxSpans, new Comparator<ValuedLocation>() {

                    @Override
                    public int compare(ValuedLocation o1, ValuedLocation o2) {
                        double v1 = o1.getValue();
                        double v2 = o2.getValue();
                        if (v1 + wiggleRoom < v2) {
                            return -1;
                        } else if (v2 + wiggleRoom < v1) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // sorted smallest to biggest
                double max = maxSpans.get(maxSpans.size() - 1).getValue() - wiggleRoom;
                Iterator<ValuedLocation> vlIter = maxSpans.iterator();
                while (vlIter.hasNext()) {
                    if (vlIter.next().getValue() < max) {
                        vlIter.remove();
                    }
                }
            }

            // An empty list means no window qualified anywhere; more than one entry means tied
            // spans, which are printed as ambiguous and not written.
            if (maxSpans.isEmpty()) {
                numLocsWithNoQualifyingIntergenics++;
            } else if (maxSpans.size() > 1) {
                numLocsWithMultipleQualifyingIntergenics++;
                System.out.println("**** AMBIG *****");
                for (ValuedLocation vl : maxSpans) {
                    System.out.println(vl.toValueString());
                }
                System.out.println("*****************");
            } else {
                ValuedLocation winner = maxSpans.get(0);


                // Spans longer than maxFinalLocationSize always shrink to it around their
                // midpoint, while shorter ones grow to it only when forceCenterAndMaxSize is set.
                // Either way, the winner carries the binding region's value, not the window
                // median.
                if (winner.getLength() > maxFinalLocationSize) {
                    winner = new ValuedLocation(Location.getSizeCenteredAroundMidpointOnPlusStrand(winner, maxFinalLocationSize, false), bindingRegionValues[bindingRegionIndex]);
                } else if (winner.getLength() < maxFinalLocationSize && forceCenterAndMaxSize) {
                    winner = new ValuedLocation(Location.getSizeCenteredAroundMidpointOnPlusStrand(winner, maxFinalLocationSize, true), bindingRegionValues[bindingRegionIndex]);
                }else{
                    winner = new ValuedLocation(winner, bindingRegionValues[bindingRegionIndex]);
                }

                finalLocations.add(winner);
                System.out.println("\t\t\tFINAL WINNER: " + winner.toValueString());
            }
        }
        // The counts are printed only when at least one region was kept, but the file is written
        // every time, holding just the header when none were kept.
        if (!finalLocations.isEmpty()) {
            System.out.println("\n" + finalLocations.size() + " of " + numWithValues);
            System.out.println("AMBIG: " + numLocsWithMultipleQualifyingIntergenics);
            System.out.println("NO QUALIFY: " + numLocsWithNoQualifyingIntergenics);
            System.out.println("NO INTERGENIC: " + numLocsWithNoIntergenicOverlap);
        }

        File outFile = new File("C:\\Users\\devuser\\Desktop\\intergenic.tab");
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
            out.write("SEQ_NAME\tSTART\tEND\tIntergenic_Data");
            out.newLine();
            for(ValuedLocation vl : finalLocations) {
                out.write(vl.getSequence().getName());
                out.write("\t" + vl.getMin());
                out.write("\t" + vl.getMax());
                out.write("\t" + vl.getValue());
                out.newLine();
            }
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints a tab report with one row per peak of the named peak data set. Each row gives the
     * peak's coordinates and score, the intergenic region it overlaps, and the values of
     * overlapping segments from the two Myc data sets and two controls. It also gives whether the
     * peak's midpoint falls in a transcript or the peak contains one, the midpoint's distance from
     * the nearer sequence end, and the median mapability over the peak.
     */
    public void tempSfuAnalysis() throws Exception {
        DataSet myc1 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("SFU1 Myc-A [SEGMENT] [Map]");
        DataSet myc2 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("SFU1 Myc-B_high [SEGMENT] [Map]");
        DataSet ctrl1 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("SFU1 Myc-CtrlA [SEGMENT] [Map]");
        DataSet ctrl2 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("SFU1 Myc-CtrlB [SEGMENT] [Map]");
        TiledSet mapabilityTS = AnnoIndex.getInstance().tiledSet_GET_BY_NAME("Mapability");
        LocationSet txnLS = AnnoIndex.getInstance().locationSet_GET_BY_NAME("TRANSCRIPTS v10.1");
        LocationSet intergenicLS = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Intergenic Regions");

        String[] names = new String[]{"Myc-A","Myc-B"};
        DataSet[] dsList = new DataSet[]{myc1, myc2};

        String[] ctrlNames = new String[]{"Myc-CtrlA","Myc-CtrlB"};
        DataSet[] ctrlDsList = new DataSet[]{ctrl1, ctrl2};

        DatabaseFetcher ldf = DatabaseFetcher.getInstance();
        DataSet peaks = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("[SFU PEAKS] 600bp Myc-A and Myc-Bhigh min0.4 +fth1");
        List<Location> peakLocs = ldf.locations_GET(peaks.getLocationSet());
        double[] peakData = ldf.data_GET_DECIMAL(peaks, peakLocs);

        NonContinuousLocation txnNCL = ldf.locations_GET_AS_NCL(txnLS, null);

        StringBuilder results = new StringBuilder();
        results.append("CONCAT\tSEQ_NAME\tSTART\tEND\tINTERGENIC\tSCORE\t# OVERLAPS\tOVERLAP DETAILS\tCTRL OVERLAPS?\tTxn OVERLAPS?\tDistanceFromSeqEnd\tMedianMapability\n");

        int peakIndex = -1;
        for(Location peak : peakLocs) {
            peakIndex++;
            int numOverlaps = 0;
            StringBuilder sb = new StringBuilder();

            List<Location> intergenicOverlaps = ldf.locations_GET_USING_OVERLAP_CRITERION(intergenicLS, peak, LocationOverlapCriterion.AnyOverlap);
            // A peak should overlap exactly one intergenic region. Any other count is printed and
            // the first overlap is used; an empty list throws at get(0).
            if(intergenicOverlaps.size() != 1) {
                System.out.println("INTERGENIC ISSUE: " + intergenicOverlaps.size() + "\t" + peak.toDetailedString());
            }
            Location igLoc = intergenicOverlaps.get(0);
            String igRegion = igLoc.getSequence().getName() + ":" + igLoc.getStart() + "-" + igLoc.getEnd();

            for(int i = 0; i < dsList.length; i++) {
                List<Location> overlaps = ldf.locations_GET_USING_OVERLAP_CRITERION(dsList[i].getLocationSet(), peak, LocationOverlapCriterion.AnyOverlap);
                // Several overlapping segments print as Name=(v1|v2), and a single one as Name=v;
                // values are rounded to two decimals.
                if(overlaps.size() > 1) {
                    System.out.println("MULTI-OVERLAP!!!!!!!!!");
                    StringBuilder multi = new StringBuilder();
                    multi.append("(");
                    numOverlaps++;
                    int multiNum = 0;
                    for(Location loc : overlaps) {
                        multiNum++;
                        System.out.println(loc + "\t" + (ldf == null));
                        Double pVal = ldf.data_GET_DECIMAL(dsList[i], new int[]{loc.getUNIQUE_ID()})[0];
                        if(multiNum > 1) {
                            multi.append("|");
                        }
                        multi.append(MathUtils.round(pVal, 2));
                    }
                    // numOverlaps counts data sets with any overlap, not segments, so "; "
                    // separates data sets, as in "Myc-A=0.5; Myc-B=(0.4|0.6)".
                    if(numOverlaps > 1) {
                        sb.append("; ");
                    }
                    sb.append(names[i] + "=" + multi.toString() + ")");
                } else if(overlaps.size() == 1) {
                    numOverlaps++;
                    double pVal = ldf.data_GET_DECIMAL(dsList[i], new int[]{overlaps.get(0).getUNIQUE_ID()})[0];
                    if(numOverlaps > 1) {
                        sb.append("; ");
                    }
                    sb.append(names[i] + "=" + MathUtils.round(pVal, 2));

                }
            }
            sb.append("\t");
            List<Location> ctrlOverlaps1 = ldf.locations_GET_USING_OVERLAP_CRITERION(ctrl1.getLocationSet(), peak, LocationOverlapCriterion.AnyOverlap);
            List<Location> ctrlOverlaps2 = ldf.locations_GET_USING_OVERLAP_CRITERION(ctrl2.getLocationSet(), peak, LocationOverlapCriterion.AnyOverlap);
            if(ctrlOverlaps1.size() > 1 || ctrlOverlaps2.size() > 1) {
                System.out.println("MULTI-CTRL-OVERLAP!!!!!!!!!");
            }
            if(ctrlOverlaps1.size() == 1) {
                double pVal = ldf.data_GET_DECIMAL(ctrl1, new int[]{ctrlOverlaps1.get(0).getUNIQUE_ID()})[0];
                sb.append("Myc-CtrlA=" + MathUtils.round(pVal, 1));
            }
            if(ctrlOverlaps2.size() == 1) {
                double pVal = ldf.data_GET_DECIMAL(ctrl2, new int[]{ctrlOverlaps2.get(0).getUNIQUE_ID()})[0];
                if(ctrlOverlaps1.size() == 1) {
                    sb.append("; ");
                }
                sb.append("Myc-CtrlB=" + MathUtils.round(pVal, 1));
            }

            // Transcript overlap is judged by the peak's midpoint alone. Only when the midpoint
            // lies outside every transcript does a FullyContained query decide the "Contains
            // Transcribed Region" label.
            boolean txnOverlap = txnNCL.containsCoordinate(peak.getSequence(), peak.getMidpointRoundDown());
            sb.append("\t");
            if(txnOverlap) {
                String overlap = txnOverlap ? "Overlaps" : "";
                sb.append(overlap);
            } else {
                boolean fullyContains = !ldf.locations_GET_USING_OVERLAP_CRITERION(txnLS, peak, LocationOverlapCriterion.FullyContained).isEmpty();
                if(fullyContains) {
                    sb.append("Contains Transcribed Region");
                }
            }
            // Distance from the midpoint to the nearer end, counted inclusively: a midpoint of 100
            // on a 10,000-base sequence gives min(100, 9901) = 100.
            int distFromEnd = Math.min(peak.getMidpointRoundDown(), peak.getSequence().getLength() - peak.getMidpointRoundDown() + 1);
            sb.append("\t" + distFromEnd);

            // Mapability comes from span 1 of the tiled set. Resetting the block's boundaries to
            // the peak returns the number of values, which sizes the arrays. NaN values become 0
            // before the median, and when there is no block or no value the median column is 0.
            TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(mapabilityTS, 1, peak);
            if(block != null) {
                block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(peak.getMin(), peak.getMax());
            }
            int numValues = block == null ? 0 : block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(peak.getMin(), peak.getMax());
            int[] xVals = new int[numValues];
            double[] dblData = new double[numValues];
            if(block != null) {
                block.loadArrays(xVals, dblData);
            }
            for(int j = 0; j < dblData.length; j++) {
                if(Double.isNaN(dblData[j])) {
                    dblData[j] = 0;
                }
            }
            double medianMapability = numValues == 0 ? 0 :  MathStatics.getMedian(dblData);
            sb.append("\t" + medianMapability);

            String concat = peak.getSequence().getName() + ":" + peak.getStart() + "-" + peak.getEnd();
            // The score is read from peakData at the peak's index, pairing each value with its
            // location by list order.
            results.append(concat + "\t" + peak.getSequence().getName() + "\t" + peak.getStart() + "\t" + peak.getEnd() + "\t" + igRegion + "\t" + MathUtils.round(peakData[peakIndex], 2));
            results.append("\t" + numOverlaps + "\t" + sb.toString());
            results.append("\n");
        }

        System.out.println("\n\n\n\n\n");
        System.out.println(results);
    }

    /**
     * Builds the same report as tempSfuAnalysis for the AFT peaks, using two GFP and two Myc data
     * sets and a single GFP control.
     */
    public void tempAftAnalysis() throws Exception {
        DataSet gfp1 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT_oe GFP-A [SEGMENT] [Map]");
        DataSet gfp2 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT_oe GFP-B [SEGMENT] [Map]");
        DataSet myc1 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT Myc-A [SEGMENT] [Map]");
        DataSet myc2 = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT Myc-B [SEGMENT] [Map]");
        DataSet ctrl = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("AFT_oe GFP-ctrl [SEGMENT] [Map]");
        TiledSet mapabilityTS = AnnoIndex.getInstance().tiledSet_GET_BY_NAME("Mapability");
        LocationSet txnLS = AnnoIndex.getInstance().locationSet_GET_BY_NAME("TRANSCRIPTS v10.1");
        LocationSet intergenicLS = AnnoIndex.getInstance().locationSet_GET_BY_NAME("Intergenic Regions");

        String[] names = new String[]{"GFP-A","GFP-B","Myc-A","Myc-B"};
        DataSet[] dsList = new DataSet[]{gfp1, gfp2, myc1, myc2};

        DataSet peaks = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE("[AFT PEAKS TRULY FINALIZED] 600bp 2xGFP min 0.4");



        DatabaseFetcher ldf = DatabaseFetcher.getInstance();
        List<Location> peakLocs = ldf.locations_GET(peaks.getLocationSet());

        NonContinuousLocation txnNCL = ldf.locations_GET_AS_NCL(txnLS, null);

        double[] peakData = ldf.data_GET_DECIMAL(peaks, peakLocs);
        StringBuilder results = new StringBuilder();
        results.append("CONCAT\tSEQ_NAME\tSTART\tEND\tINTERGENIC\tSCORE\t# OVERLAPS\tOVERLAP DETAILS\tCTRL OVERLAPS?\tTxn OVERLAPS?\tDistanceFromSeqEnd\tMedianMapability\n");

        int peakIndex = -1;
        for(Location peak : peakLocs) {
            peakIndex++;
            int numOverlaps = 0;
            StringBuilder sb = new StringBuilder();

            List<Location> intergenicOverlaps = ldf.locations_GET_USING_OVERLAP_CRITERION(intergenicLS, peak, LocationOverlapCriterion.AnyOverlap);
            if(intergenicOverlaps.size() != 1) {
                System.out.println("INTERGENIC ISSUE: " + intergenicOverlaps.size() + "\t" + peak.toDetailedString());
            }
            Location igLoc = intergenicOverlaps.get(0);
            // This column holds the intergenic region alone, and a tab is added before the score
            // below.
            String igRegion = igLoc.getSequence().getName() + ":" + igLoc.getStart() + "-" + igLoc.getEnd();

            for(int i = 0; i < dsList.length; i++) {
                List<Location> overlaps = ldf.locations_GET_USING_OVERLAP_CRITERION(dsList[i].getLocationSet(), peak, LocationOverlapCriterion.AnyOverlap);
                if(overlaps.size() > 1) {
                    System.out.println("MULTI-OVERLAP!!!!!!!!!");
                    StringBuilder multi = new StringBuilder();
                    multi.append("(");
                    numOverlaps++;
                    int multiNum = 0;
                    for(Location loc : overlaps) {
                        multiNum++;
                        double pVal = ldf.data_GET_DECIMAL(dsList[i], new int[]{loc.getUNIQUE_ID()})[0];
                        if(multiNum > 1) {
                            multi.append("|");
                        }
                        multi.append(MathUtils.round(pVal, 2));
                    }
                    if(numOverlaps > 1) {
                        sb.append("; ");
                    }
                    sb.append(names[i] + "=" + multi.toString() + ")");
                } else if(overlaps.size() == 1) {
                    numOverlaps++;
                    double pVal = ldf.data_GET_DECIMAL(dsList[i], new int[]{overlaps.get(0).getUNIQUE_ID()})[0];
                    if(numOverlaps > 1) {
                        sb.append("; ");
                    }
                    sb.append(names[i] + "=" + MathUtils.round(pVal, 2));

                }
            }
            sb.append("\t");
            // More than one control overlap only prints a warning and leaves the column empty; a
            // single overlap adds "GFP-ctrl=value" rounded to one decimal.
            List<Location> ctrlOverlaps = ldf.locations_GET_USING_OVERLAP_CRITERION(ctrl.getLocationSet(), peak, LocationOverlapCriterion.AnyOverlap);
            if(ctrlOverlaps.size() > 1) {
                System.out.println("MULTI-OVERLAP!!!!!!!!!");
            } else if(ctrlOverlaps.size() == 1) {
                double pVal = ldf.data_GET_DECIMAL(ctrl, new int[]{ctrlOverlaps.get(0).getUNIQUE_ID()})[0];
                sb.append("GFP-ctrl=" + MathUtils.round(pVal, 1));
            }
            boolean txnOverlap = txnNCL.containsCoordinate(peak.getSequence(), peak.getMidpointRoundDown());
            sb.append("\t");
            if(txnOverlap) {
                String overlap = txnOverlap ? "Overlaps" : "";
                sb.append(overlap);
            } else {
                boolean fullyContains = !ldf.locations_GET_USING_OVERLAP_CRITERION(txnLS, peak, LocationOverlapCriterion.FullyContained).isEmpty();
                if(fullyContains) {
                    sb.append("Contains Transcribed Region");
                }
            }
            int distFromEnd = Math.min(peak.getMidpointRoundDown(), peak.getSequence().getLength() - peak.getMidpointRoundDown() + 1);
            sb.append("\t" + distFromEnd);

            TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(mapabilityTS, 1, peak);
            block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(peak.getMin(), peak.getMax());
            int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(peak.getMin(), peak.getMax());
            int[] xVals = new int[numValues];
            double[] dblData = new double[numValues];
            block.loadArrays(xVals, dblData);
            for(int j = 0; j < dblData.length; j++) {
                if(Double.isNaN(dblData[j])) {
                    dblData[j] = 0;
                }
            }
            double medianMapability = numValues == 0 ? 0 :  MathStatics.getMedian(dblData);
            sb.append("\t" + medianMapability);

            String concat = peak.getSequence().getName() + ":" + peak.getStart() + "-" + peak.getEnd();
            results.append(concat + "\t" + peak.getSequence().getName() + "\t" + peak.getStart() + "\t" + peak.getEnd() + "\t" + igRegion + "\t" + MathUtils.round(peakData[peakIndex], 2));
            results.append("\t" + numOverlaps + "\t" + sb.toString());
            results.append("\n");
        }

        System.out.println("\n\n\n\n\n");
        System.out.println(results);
    }

    /**
     * Writes one tab line per gene annotation with its feature name, name, length, and the number
     * of mapability values over the gene from the tiled set's primary span. It also writes their
     * min, mean, median and max rounded to whole numbers; genes with no block or no values get NaN
     * for all four.
     */
    public void getMappabilityPerGene() throws Exception {
        File f = new File("C:\\Users\\devuser\\Desktop\\temp.tab");
        BufferedWriter out = new BufferedWriter(new FileWriter(f));

        LocationSet geneLS = AnnoIndex.getInstance().locationSet_GET_BY_NAME("A21-Annotation_wMTLalpha");
        List<GeneAnno> genes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(geneLS);
        TiledSet mapTS = AnnoIndex.getInstance().tiledSet_GET_BY_NAME("Mapability, 9/29/09");

        for(GeneAnno gene : genes) {
            TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(mapTS, mapTS.getPrimarySpan(), gene);
            int numValues = block == null ? 0 : block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(gene.getMin(), gene.getMax());
            int[] xVals = new int[numValues];
            double[] dblData = new double[numValues];
            if(block != null) {
                block.loadArrays(xVals, dblData);
            }
            double min, avg, med, max;
            if(numValues > 0) {
                min = MathUtils.round(MathStatics.getMin(dblData), 0);
                avg = MathUtils.round(MathStatics.getMean(dblData), 0);
                med = MathUtils.round(MathStatics.getMedian(dblData), 0);
                max = MathUtils.round(MathStatics.getMax(dblData), 0);
            } else {
                min = Double.NaN;
                avg = Double.NaN;
                med = Double.NaN;
                max = Double.NaN;
            }

            out.write(gene.getFeatureName() + "\t" + gene.getName() + "\t" + gene.getLength() + "\t" + numValues + "\t" + min + "\t" + avg + "\t" + med + "\t" + max);
            out.newLine();
        }
        out.close();
    }

    /**
     * Reads a tab file of per-gene scores, with the gene in column 0 and one species per column
     * from firstValidColumnIndex on. For each species column, a Mann-Whitney test compares genes
     * in geneNamesUpperCase with the rest. The method writes one row of -log10 p-values,
     * pessimistic first and then optimistic, followed by per-column counts of listed genes with
     * scores. The file is read once for gene names and once more for each column.
     */
    public void getPvalsFromConservationOutput(File inputFile, BufferedWriter out, String motifName, String scoreType, int promoterLength, int firstValidColumnIndex, boolean writeHeader, Collection<String> geneNamesUpperCase, int minNumGenesWithValues, boolean verbose) throws Exception {

        BufferedReader in = new BufferedReader(new FileReader(inputFile));
        String line;
        String[] headers = in.readLine().split("\t");
        List<String> genes = new ArrayList<String>();
        while ((line = in.readLine()) != null) {
            String gene = line.split("\\t")[0];
            // Names are upper-cased and cut at "_C_ALBICA" to match the upper-case list:
            // "orf19.123_C_albicans" becomes "ORF19.123".
            gene = gene.toUpperCase().replaceAll("_C_ALBICA.*", "");
            genes.add(gene);
        }
        in.close();
        // groups marks each data row 1 if its gene is in the list and 2 otherwise. It is indexed
        // by row order, so every later pass must read the rows in the same order after skipping
        // the header.
        int[] groups = new int[genes.size()];
        for (int i = 0; i < groups.length; i++) {
            if (geneNamesUpperCase.contains(genes.get(i))) {
                groups[i] = 1;
            } else {
                groups[i] = 2;
            }
        }

        for (String gene : geneNamesUpperCase) {
            if (!genes.contains(gene)) {
                System.out.println("--> GENE MISSING: " + gene);
            }
        }

        MannWhitney mannWhitney = new MannWhitney();

        // Arrays are indexed from 0 by subtracting firstValidColumnIndex: with 3 and ten headers
        // there are seven species columns.
        int numCols = headers.length - firstValidColumnIndex;

        double[] optimistPvals = new double[numCols];
        double[] pessimistPvals = new double[numCols];
        int[] numGenesWithValidScores = new int[numCols];

        for (int i = firstValidColumnIndex; i < headers.length; i++) {
            if (verbose) {
                System.out.println("SPECIES: " + headers[i]);
            }
            List<Double> valsInGeneList = new ArrayList<Double>();
            List<Double> otherVals = new ArrayList<Double>();
            in = new BufferedReader(new FileReader(inputFile));
            in.readLine();
            int geneIndex = -1;
            while ((line = in.readLine()) != null) {
                geneIndex++;
                String[] fields = line.split("\t");
                // Short rows and empty fields are skipped after geneIndex has advanced, so each
                // row stays aligned with groups.
                if (fields.length <= i) {
                    continue;
                }
                String field = fields[i];
                if (field.isEmpty()) {
                    continue;
                }
                double val;
                // A "NaN" field becomes -1,000,000, so that gene still takes part in the rank test
                // and ranks below any real score above that value.
                if (field.equalsIgnoreCase("NaN")) {
                    val = -1000000.0D;
                } else {
                    val = Double.parseDouble(field);
                }
                if (groups[geneIndex] == 1) {//targeted
                    valsInGeneList.add(val);
                    if (verbose) {
                        System.out.println("\t\t" + genes.get(geneIndex) + " --> " + val);
                    }
                } else {
                    otherVals.add(val);
                }
            }

            if (verbose) {
                System.out.println("\t" + valsInGeneList.size() + " of " + geneNamesUpperCase);
            }

            numGenesWithValidScores[i - firstValidColumnIndex] = valsInGeneList.size();
            // Columns where fewer than minNumGenesWithValues listed genes have values get NaN
            // instead of a test.
            if (valsInGeneList.size() < minNumGenesWithValues) {
                optimistPvals[i - firstValidColumnIndex] = Double.NaN;
                pessimistPvals[i - firstValidColumnIndex] = Double.NaN;
            } else {
                double[] vals1 = new double[valsInGeneList.size()];
                for (int j = 0; j < vals1.length; j++) {
                    vals1[j] = valsInGeneList.get(j).doubleValue();
                }
                double[] vals2 = new double[otherVals.size()];
                for (int j = 0; j < vals2.length; j++) {
                    vals2[j] = otherVals.get(j).doubleValue();
                }


                // The flag is true for the optimistic column and false for the pessimistic one;
                // both p-values are written as -log10, so p = 0.01 becomes 2.0.
                optimistPvals[i - firstValidColumnIndex] = -Math.log10(mannWhitney.getP(vals1, vals2, true));
                pessimistPvals[i - firstValidColumnIndex] = -Math.log10(mannWhitney.getP(vals1, vals2, false));
            }
            in.close();
        }

        // The optional header has three blocks of species columns in the same order as the data
        // row: plain names for the pessimistic values, names with "(opti)", then "# Genes:"
        // counts.
        if (writeHeader) {
            out.write("MOTIF\tSCORE TYPE\tPROMOTER LENGTH");
            for (int i = firstValidColumnIndex; i < headers.length; i++) {
                out.write("\t" + headers[i]);
            }
            for (int i = firstValidColumnIndex; i < headers.length; i++) {
                out.write("\t" + headers[i] + " (opti)");
            }
            for (int i = firstValidColumnIndex; i < headers.length; i++) {
                out.write("\t# Genes: " + headers[i]);
            }
            out.newLine();
        }

        out.write(motifName + "\t" + scoreType + "\t" + promoterLength);
        for (int i = firstValidColumnIndex; i < headers.length; i++) {
            out.write("\t" + pessimistPvals[i - firstValidColumnIndex]);
        }
        for (int i = firstValidColumnIndex; i < headers.length; i++) {
            out.write("\t" + optimistPvals[i - firstValidColumnIndex]);

        }
        for (int i = firstValidColumnIndex; i < headers.length; i++) {
            out.write("\t" + numGenesWithValidScores[i - firstValidColumnIndex]);
        }
        out.newLine();
    }

    /**
     * Parses FASTA files into a map from entry name to upper-cased sequence.
     */
    class FastaReader {

        /**
         * Default constructor
         */
        public FastaReader() {
        }

        /**
         * Reads the entries, naming each by the header text from after ">" up to the first space,
         * and joins each entry's lines into one upper-cased sequence. Meeting a name that is
         * already stored stops the read with an IOException. When aGeneSet is given, entries whose
         * names are not in it are skipped. Empty entries are left out and only counted, and DNA
         * containing letters other than A, C, G, T and N triggers a printed warning but is still
         * kept.
         */
        public Map<String, String> getSequences(File aFastaFile, Set<String> aGeneSet, boolean isDNA) throws IOException {
            if (aGeneSet != null) {
                for (String gene : aGeneSet) {
                    gene = gene.toLowerCase();
                }
            }
            Map<String, String> gene2seq = new HashMap<String, String>();
            BufferedReader reader = new BufferedReader(new FileReader(aFastaFile));
            String line = null;
            StringBuffer currentSequence = new StringBuffer("");
            String currentGene = "";
            List<String> emptyGenes = new ArrayList<String>();

            while ((line = reader.readLine()) != null) {
                if (line.startsWith(">")) {
                    // A new header closes the previous entry. currentGene is empty before the
                    // first header and for filtered-out entries, so their lines are neither stored
                    // nor checked.
                    if (currentGene.length() > 0) {
                        String seq = currentSequence.toString().toUpperCase();
                        if (seq.length() != 0 && isDNA && !Pattern.matches("^[AGCTN]*$", seq)) {
                            System.out.println("--> " + currentGene + " in FASTA has unusual character(s) for DNA");
                        }
                        if (seq.length() != 0) {
                            gene2seq.put(currentGene, seq);
                        } else {
                            emptyGenes.add(currentGene);
                        }
                        currentSequence = new StringBuffer("");
                    }
                    // The name ends at the first space: ">chr1 length=100" gives "chr1", and a
                    // header with no space uses everything after ">".
                    if (line.indexOf(' ') != -1) {
                        currentGene = line.substring(1, line.indexOf(' '));
                    } else {
                        currentGene = line.substring(1, line.length());
                    }
                    // The duplicate check looks only at stored entries, so a repeat of a name
                    // whose first entry was empty or filtered out is not caught.
                    if (gene2seq.containsKey(currentGene)) {
                        reader.close();
                        throw new IOException("Fasta file contains more than one entry for " + currentGene);
                    }
                    if (aGeneSet != null && !aGeneSet.contains(currentGene)) {
                        currentGene = "";
                    }
                } else if (currentGene.length() > 0) {
                    currentSequence.append(line);
                }
            }
            reader.close();

            // dump in the last entry
            if (currentGene.length() > 0) {
                String seq = currentSequence.toString().toUpperCase();
                if (seq.length() != 0 && isDNA && !Pattern.matches("^[AGCTN]*$", seq)) {
                    System.out.println("--> " + currentGene + " in FASTA has unusual character(s) for DNA");
                }
                if (seq.length() != 0) {
                    gene2seq.put(currentGene, seq);
                } else {
                    emptyGenes.add(currentGene);
                }
                currentSequence = new StringBuffer("");
            }

            if (!emptyGenes.isEmpty()) {
                System.out.println(emptyGenes.size() + " contained no sequence (and were skipped)!");
            }

            return gene2seq;
        }

        /**
         * Generates a hash of gene to sequence, for all entries in
         * fasta file.
         *
         * @param aFastaFile FASTA format file describing sequences
         * @return Map<String,String> of gene name (from fasta file) to
         * sequence
         * @throws IOException
         */
        public Map<String, String> getAllSequences(File aFastaFile, boolean isDNA) throws IOException {
            return getSequences(aFastaFile, null, isDNA);
        }
    }

    /**
     * Fetch 10,000 random ranges of sorted data and ensure ordering is correct
     */
    private void randomFetchTest(DatabaseDAO dao, DataSet ds, boolean doSlow, boolean ascending) throws SQLException {
        int numLocs = (int) DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(ds);
        int NUM_TESTS = 10000;
        Random r = new Random();
        for (int i = 0; i < NUM_TESTS; i++) {
            // Ranks run from 1 to numLocs. Each test requests ranks start to start + 500..549,
            // clipped at numLocs, so ranges near the end are shorter.
            int start = r.nextInt(numLocs) + 1;
            int end = Math.min(numLocs, 500 + r.nextInt(50) + start);
            System.out.println("\n--> TEST#" + i + "\t" + start + " to " + end);

            long startTime = System.currentTimeMillis();
            List<NumberedLocation> locs1 = dao.data_GET_FROM_SORT(ds, start, end, ascending);
            long stop = System.currentTimeMillis();
            String time = NumberFormat.getInstance().format(MathUtils.round((stop - startTime) / 1000D, 3));
            System.out.println("  --> Time elapsed with sort: " + time + "s");


            // With doSlow, the slower query runs over the same range, and both lists must agree in
            // size and, position by position, under sameAs; the first mismatch is printed and the
            // JVM exits.
            if (doSlow) {
                startTime = System.currentTimeMillis();
                List<NumberedLocation> locs2 = dao.data_GET_FROM_SORT_SLOW_BUT_CERTAIN(ds, start, end, ascending);
                stop = System.currentTimeMillis();
                time = NumberFormat.getInstance().format(MathUtils.round((stop - startTime) / 1000D, 3));
                System.out.println("  --> Time elapsed slow way: " + time + "s");

                if (locs1.size() != locs2.size()) {
                    System.out.println(locs1.size() + " vs " + locs2.size());
                    System.exit(0);
                }

                for (int j = 0; j < locs1.size(); j++) {
                    Location loc1 = locs1.get(j);
                    Location loc2 = locs2.get(j);
                    if (!loc1.sameAs(loc2)) {
                        System.out.println("DIFFERENT at " + j + ": " + loc1.toDetailedString() + " vs " + loc2.toDetailedString());
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Writes one location as a comma-separated line: min, max, the DatabaseDAO strand code, the
     * sequence's unique ID, and the bin from that sequence's BinProfile. seq2binner must hold an
     * entry for the location's sequence.
     */
    private static void writeTempFileString(Location loc, Map<Sequence, BinProfile> seq2binner, BufferedWriter out) throws IOException {
        short strand = loc.isPlusStrand() ? DatabaseDAO.PLUS : DatabaseDAO.MINUS;
        out.write(loc.getMin() + ",");
        out.write(loc.getMax() + ",");
        out.write(strand + ",");
        out.write(loc.getSequence().getUNIQUE_ID() + ",");
        out.write(seq2binner.get(loc.getSequence()).getBin(loc) + "\n");
    }

    /**
     * Returns a horizontal XY line chart of three fixed points, titled with header.
     */
    private static JFreeChart createSamplePlot(String header) {
        XYPlot plot = new XYPlot();
        XYSeries series = new XYSeries("Sample");
        series.add(1, 3);
        series.add(5, 12);
        series.add(7, 4);
        XYDataset dataset = new XYSeriesCollection(series);
        plot.setDataset(dataset);

        JFreeChart chart = ChartFactory.createXYLineChart(
                header, // chart title
                "X-Axis", // x axis label
                "Y-Axis", // y axis label
                dataset, // data
                PlotOrientation.HORIZONTAL,
                true, // include legend
                false, // tooltips
                false // urls
                );
        return chart;
    }

    /**
     * Lays out six sample charts on two landscape A4 pages, three rows per page. Each row is a
     * grey header strip with text and a chart beneath it, drawn through Graphics2D onto a
     * page-sized PdfTemplate that is then added to the page. The plot height is what remains after
     * margins, headers and spacers, split evenly among the rows.
     */
    private static void testPdfWrite() throws Exception {
        Color headerBgColor = new Color(210, 210, 210);
        Color headerTextColor = Color.BLACK;
        int maxFontSize = 14;
        Font headerFont = new Font("SansSerif", Font.PLAIN, maxFontSize);

        boolean landscape = true;

        File f = new File("C:\\Users\\devuser\\Desktop\\PDF_TEST.pdf");
        File f2 = new File("C:\\Users\\devuser\\Desktop\\PDF_TEST.jpg");

        Rectangle pageRectangle = PageSize.A4;
        if (landscape) {
            pageRectangle = pageRectangle.rotate();
        }

        int numRowsPerPage = 3;
        int numPages = 2;

        float margin = 10f;
        float rowSpacer = 10;
        float headerHeight = 16;

        List<JFreeChart> charts = new ArrayList<JFreeChart>();
        int numCharts = numPages * numRowsPerPage;
        for (int i = 0; i < numCharts; i++) {
            charts.add(createSamplePlot("Sample Chart #" + (i + 1)));
        }

        float w = pageRectangle.getWidth();
        float h = pageRectangle.getHeight();
        System.out.println("PAGE SIZE: " + pageRectangle);

        FileOutputStream out = new FileOutputStream(f);

        Document document = new Document(pageRectangle);
        document.setMargins(margin, margin, margin, margin);
        document.setPageCount(numPages);
        PdfWriter writer = null;
        try {
            writer = PdfWriter.getInstance(document, out);
        } catch (DocumentException e) {
            throw new IOException("PDF error: " + e.getMessage());
        }

        document.open();
        FontFactory.registerDirectories();

        float yDevotedToMargin = 2 * margin;
        float yDevotedToHeaders = numRowsPerPage * headerHeight;
        float yDevotedToSpacers = (numRowsPerPage - 1) * rowSpacer;
        // Landscape A4 is 595 points high: 595 - 20 - 20 - 48 = 507, and divided by 3 rows that
        // gives 169 points per plot.
        float plotHeight = (h - yDevotedToMargin - yDevotedToSpacers - yDevotedToHeaders) / (float) (numRowsPerPage);
        System.out.println("PIXELS PER ROW: " + plotHeight);


        PdfContentByte directContent = writer.getDirectContent();
        for (int page = 0; page < numPages; page++) {

            // One template per page, covering the whole page. Each row draws into it through a new
            // Graphics2D, and the template is added at 0, 0 after every row.
            PdfTemplate pdfTemplate = writer.getDirectContent().createTemplate(w, h);

            if (page > 0) {
                document.newPage();

            }
            for (int row = 0; row < numRowsPerPage; row++) {
                String text = "*** PAGE:" + page + "\tROW:" + row + " ***";
                System.out.println(text);
                float plotWidth = pageRectangle.getWidth() - (2 * margin);
                Graphics2D g2d = pdfTemplate.createGraphics(w, h, new DefaultFontMapper());

                float xOffset = margin;
                // Each row's offset stacks the plot, spacer and header heights of the rows above
                // it: row 2 starts at 10 + 2*169 + 2*10 + 2*16 = 400.
                float yOffset = margin + (row * plotHeight) + (row * rowSpacer) + (row * headerHeight);

                Rectangle2D headerBox = new Rectangle2D.Float(0, yOffset, pageRectangle.getWidth(), headerHeight);
                g2d.setColor(headerBgColor);
                g2d.fill(headerBox);
                System.out.println("HEADER: " + headerBox);
                g2d.setFont(TextFormattingUtilities.resizeFont(text, g2d, headerFont, w, headerHeight, maxFontSize, 8f, 0.1f));
                g2d.setColor(headerTextColor);
                TextUtilities.drawAlignedString(text, g2d, xOffset + page * 50, yOffset + headerHeight / 2, TextAnchor.CENTER_LEFT);

                yOffset += headerHeight;

                Rectangle2D drawRectangle = new Rectangle2D.Float(xOffset, yOffset, plotWidth, plotHeight);
                System.out.println("PLOT: " + drawRectangle);

                // row + 1 + page * numRowsPerPage - 1 reduces to row + page * 3, so page 1, row 0
                // draws chart index 3, the fourth chart.
                int chartNum = row + 1 + page * numRowsPerPage - 1;
                System.out.println("CHART#" + (chartNum + 1));
                charts.get(chartNum).draw(g2d, drawRectangle);
                g2d.dispose();
                directContent.addTemplate(pdfTemplate, 0, 0);
            }
        }
        document.close();
    }

    /**
     * Finds enriched regions separately in the plus-strand and minus-strand tiled sets of four
     * samples, using 150-base windows, a minimum average coverage of 20 and a trimming fraction of
     * 0.01. It refines the regions against the gene set and writes both strands' regions to one
     * tab file with strand and value. Text progress goes to standard output and numeric progress
     * is ignored.
     */
    public void testTr() {
        int windowSize = 150;
        int minAvgWindowCoverage = 20;
        double trimmingFraction = 0.01D;

        TransformValues transformValues = new TransformValuesMax();
        LocationSet genes = index.locationSet_GET_BY_NAME("C. albicans genes");
        List<TiledSet> tsPlusList = new ArrayList<TiledSet>();
        tsPlusList.add(index.tiledSet_GET_BY_NAME("A1: [+] a/a, white"));
        tsPlusList.add(index.tiledSet_GET_BY_NAME("A2: [+] a/a, white (small RNA & Ribo depletion)"));
        tsPlusList.add(index.tiledSet_GET_BY_NAME("B1: [+] a/a, opaque"));
        tsPlusList.add(index.tiledSet_GET_BY_NAME("B2: [+] a/a, opaque (small RNA & Ribo depletion)"));

        List<TiledSet> tsMinusList = new ArrayList<TiledSet>();
        tsMinusList.add(index.tiledSet_GET_BY_NAME("A1: [-] a/a, white"));
        tsMinusList.add(index.tiledSet_GET_BY_NAME("A2: [-] a/a, white (small RNA & Ribo depletion)"));
        tsMinusList.add(index.tiledSet_GET_BY_NAME("B1: [-] a/a, opaque"));
        tsMinusList.add(index.tiledSet_GET_BY_NAME("B2: [-] a/a, opaque (small RNA & Ribo depletion)"));

        ValueTransform vtPlus = null;
        // TransformTiled is built with its second flag false for the plus strand and true for the
        // minus strand, while both extractors share the same max transform.
        vtPlus = new TransformTiled(true, false);
        ValueTransform vtMinus = null;
        vtMinus = new TransformTiled(true, true);

        ProgressReporter report = new ProgressReporter() {

            @Override
            public void setIndeterminate(boolean indeterminate) {
            }

            @Override
            public void setProgress(String text, int value0to100) {
            }

            @Override
            public void setProgress(String text) {
                System.out.println(text);
            }

            @Override
            public void setProgress(int value0to100) {
            }

            @Override
            public void updateRange(int lower, int upper) {
            }
        };
        TiledSetEnrichedRegionExtractor trPlus = new TiledSetEnrichedRegionExtractor(windowSize, minAvgWindowCoverage, trimmingFraction, 10, tsPlusList, vtPlus, transformValues, true);
        trPlus.setProgressReporter(report);
        TiledSetEnrichedRegionExtractor trMinus = new TiledSetEnrichedRegionExtractor(windowSize, minAvgWindowCoverage, trimmingFraction, 10, tsMinusList, vtMinus, transformValues, false);
        trMinus.setProgressReporter(report);

        // The plus scan and refinement finish before the minus scan starts; any exception from
        // either scan or from writing is printed.
        try {
            trPlus.startScan();
            trPlus.doLocationRefinement(genes, true, 10);
            Map<Sequence, List<ValuedLocation>> locPlus = trPlus.getSeq2LocMap();

            trMinus.startScan();
            trMinus.doLocationRefinement(genes, true, 10);
            Map<Sequence, List<ValuedLocation>> locMinus = trMinus.getSeq2LocMap();

            File f = new File("C:\\Users\\devuser\\Desktop\\trTest.tab");
            BufferedWriter out = new BufferedWriter(new FileWriter(f));
            out.write("SEQ_NAME\tSTART\tEND\tSTRAND\tTrLocs");
            out.newLine();
            for (List<ValuedLocation> locs : locPlus.values()) {
                System.out.println("Writing " + locs.size() + " Locations...");
                for (ValuedLocation loc : locs) {
                    out.write(loc.getSequence().getName() + "\t" + loc.getMin() + "\t" + loc.getMax() + "\t" + loc.getStrand() + "\t" + loc.getValue());
                    out.newLine();
                }
            }
            for (List<ValuedLocation> locs : locMinus.values()) {
                System.out.println("Writing " + locs.size() + " Locations...");
                for (ValuedLocation loc : locs) {
                    out.write(loc.getSequence().getName() + "\t" + loc.getMin() + "\t" + loc.getMax() + "\t" + loc.getStrand() + "\t" + loc.getValue());
                    out.newLine();
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns a reporter that prints text progress, prefixed by the percentage when one is given,
     * and ignores range, indeterminate and number-only updates.
     */
    private ProgressReporter getSysoutReporter() {


        return new ProgressReporter() {

            @Override
            public void setIndeterminate(boolean indeterminate) {
            }

            @Override
            public void setProgress(String text, int value0to100) {
                System.out.println(value0to100 + "\t" + text);
            }

            @Override
            public void setProgress(String text) {
                System.out.println(text);
            }

            @Override
            public void setProgress(int value0to100) {
            }

            @Override
            public void updateRange(int lower, int upper) {
            }
        };
    }

    /**
     * Maps probe sequences onto gene sequences. Genes come from a FASTA file and probes from a tab
     * file of probe, sequence and gene, grouped by gene. Every exact match of each probe, and of
     * its reverse complement, in its gene's sequence is found, and one line per probe lists the
     * match coordinates. A second file gives, for each gene, the longest overlap between any two
     * of its matches.
     */
    private void mapProbesForLauren() throws Exception {
        File probes = new File("C:\\Users\\devuser\\Desktop\\PARTNER\\PROBES.txt");
        File genes = new File("C:\\Users\\devuser\\Desktop\\PARTNER\\GENES.txt");
        File results = new File("C:\\Users\\devuser\\Desktop\\PARTNER\\RESULTS.tab");
        File overlap = new File("C:\\Users\\devuser\\Desktop\\PARTNER\\OVERLAP.tab");

        FastaReader reader = new FastaReader();
        Map<String, String> gene2seq = reader.getAllSequences(genes, true);
        Map<String, String> probe2seq = new HashMap<String, String>();
        Map<String, Map<String, String>> gene2probe2seq = new HashMap<String, Map<String, String>>();
        BufferedReader in = new BufferedReader(new FileReader(probes));
        in.readLine(); //header
        String line;
        while ((line = in.readLine()) != null) {
            String[] fields = line.split("\\t");
            String probe = fields[0];
            String seq = fields[1];
            String gene = fields[2];

            if (!gene2probe2seq.containsKey(gene)) {
                gene2probe2seq.put(gene, new HashMap<String, String>());
            }
            // A probe listed twice for the same gene stops the read with an IOException naming the
            // probe.
            if(gene2probe2seq.get(gene).containsKey(probe)) {
                throw new IOException(probe);
            }
            gene2probe2seq.get(gene).put(probe, seq);
        }
        in.close();

        BufferedWriter out = new BufferedWriter(new FileWriter(results));
        Sequence dummy = Sequence.getDummy();
        Map<String, List<Location>> gene2locs = new HashMap<String, List<Location>>();
        for (String gene : gene2seq.keySet()) {
            gene2locs.put(gene, new ArrayList<Location>());
            String geneSeq = gene2seq.get(gene).toUpperCase();
            Map<String, String> probe2seq_ = gene2probe2seq.get(gene);
            if(probe2seq_ == null) {
                out.write("**** NO PROBES: " + gene + " ****");
                out.newLine();
                System.out.println("NO PROBES: " + gene);
                continue;
            }
            for (String probe : probe2seq_.keySet()) {

                List<Location> locs = new ArrayList<Location>();
                String probeSeq = probe2seq_.get(probe).toUpperCase();
                String revProbeSeq = SequenceUtilities.reverseComplement(probeSeq).toUpperCase();
                // Probe sequences are compiled as regular expressions, and plain A, C, G, T text
                // matches literally. find resumes after each match, so overlapping occurrences of
                // the same probe are not reported.
                Pattern p1 = Pattern.compile(probeSeq);
                Pattern p2 = Pattern.compile(revProbeSeq);
                Matcher m1 = p1.matcher(geneSeq);
                Matcher m2 = p2.matcher(geneSeq);
                while (m1.find()) {
                    int x = m1.start();
                    // Matches become 1-based inclusive locations on a dummy sequence: a match at
                    // index 0 of a 25-base probe gives 1-25. Reverse-complement matches are
                    // created with false where forward ones pass true.
                    locs.add(new Location(x + 1, x + probeSeq.length(), true, dummy));
                }
                while (m2.find()) {
                    int x = m2.start();
                    System.out.println("MAP_RC: " + x);
                    locs.add(new Location(x + 1, x + probeSeq.length(), false, dummy));
                }
                if(locs.isEmpty()) {
                    System.out.println("NO PROBES MATCHED: " + gene);
                }
                out.write(gene + "\t" + probe);
                for(Location loc : locs) {
                    out.write("\t" + loc.getMin() + "\t" + loc.getMax());
                }
                gene2locs.get(gene).addAll(locs);
                out.newLine();
            }
        }
        out.close();

        out = new BufferedWriter(new FileWriter(overlap));
        for(String gene : gene2locs.keySet()) {
            List<Location> locs = gene2locs.get(gene);
            // max1v1Overlap is the longest overlap, ignoring strand, between any two of the gene's
            // matches; a gene with fewer than two matches writes 0.
            int max1v1Overlap = 0;
            int maxOverlap = 0;

            for(int i = 0; i < locs.size(); i++) {
                //separate locs into every possible pair/groups
                Location loc1 = locs.get(i);
                NonContinuousLocation ncl = new NonContinuousLocation();
                ncl.addLocation_IS_BOTTLENECK(locs.get(i));
                NonContinuousLocation nclOthers = new NonContinuousLocation();
                for(int j = 0; j < locs.size(); j++) {
                    if(i != j) {
                        Location loc2 = locs.get(j);
                        Location ol = Location.getOverlapIgnoreStrandNullIfNone(loc1, loc2);
                        if(ol != null) {
                            max1v1Overlap = Math.max(max1v1Overlap, ol.getLength());
                        }
                        nclOthers.addLocation_IS_BOTTLENECK(locs.get(j));
                    }
                }
                List<Location> intersect = NonContinuousLocation.getIntersection(ncl, nclOthers).getOrderedUnidirectionalLocations();
                for(Location loc : intersect) {
                    maxOverlap = Math.max(maxOverlap, loc.getLength());
                }
            }
            out.write(gene + "\t" + max1v1Overlap);
            out.newLine();
        }
        out.close();
    }

    /**
     * Converts a gzipped Eland extended alignment file into plus-strand and minus-strand wiggle
     * files for the named human assembly. It allows a single-base mismatch, treats coordinates as
     * 1-based, and uses 60-base reads, no shift and span 1; progress prints through the
     * standard-output reporter.
     */
    private void testElandToWiggleConversion() throws Exception {
        SequenceSet sequenceSet = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("Human GRCh37");
        File sourceFile = new File("C:\\Users\\devuser\\Desktop\\HUMAN GENOME\\U2osGR_eland_extended.txt.gz");
        File wigPlusDestination = new File("C:\\Users\\devuser\\Desktop\\HUMAN GENOME\\wigPlus1.txt");
        File wigMinusDestination = new File("C:\\Users\\devuser\\Desktop\\HUMAN GENOME\\wigMinus1.txt");
        boolean allowSingleBasePairMismatch = true;
        boolean isZeroBasedCoordinates = false;
        int readLength = 60;
        int primarySpan = 1;
        int readShift = 0;
        ConvertElandExtendedToWiggle eland = new ConvertElandExtendedToWiggle(sequenceSet, sourceFile, null, wigPlusDestination, wigMinusDestination, allowSingleBasePairMismatch, isZeroBasedCoordinates, readLength, readShift, primarySpan);
        eland.setOptionalProgressReporter(getSysoutReporter());
        eland.beginScan();
    }

    /**
     * Merges GSM-named sample files from one directory into a single table. The first column of
     * the probe list file fixes the rows and their order, and each sample file contributes its
     * fifth column as one table column. The output starts with a GEO_ID header followed by the
     * file names, and values keep their original text; parseDouble only rejects non-numeric values
     * by throwing.
     */
    private static void tempProbeParse() throws Exception {
        Map<String, String[]> probe2vals = new HashMap<String, String[]>();
        List<String> probesInOrder = new ArrayList<String>();

        File dir = new File("C:\\Users\\devuser\\Desktop\\GROUPB\\");
        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Keeps files whose names start with GSM. listFiles guarantees no order, so the
                // column order follows whatever the file system returns.
                return name.startsWith("GSM");
            }

        });

       File inProbe = new File("C:\\Users\\devuser\\Desktop\\GROUPB\\FOR PARTNER-Ca probes.txt");
       BufferedReader inP = new BufferedReader(new FileReader(inProbe));
       inP.readLine();
       String lineP;
       while((lineP = inP.readLine()) != null) {
           String probe = lineP.split("\t")[0];
           // A repeated probe is reported and its row replaced with a fresh empty array, while its
           // name stays twice in probesInOrder, so it is written twice with the same values.
           if(probe2vals.containsKey(probe)) {
               System.out.println("DUP!");
           }
           probe2vals.put(probe, new String[files.length]);
           probesInOrder.add(probe);
       }

       inP.close();
        for(int i = 0; i < files.length; i++) {
            BufferedReader in = new BufferedReader(new FileReader(files[i]));

            String line;
            while((line = in.readLine()) != null) {
                // Comment lines, blank lines and the ID_REF header row are skipped.
                if(line.startsWith("#") || line.isEmpty() || line.startsWith("ID_REF\t")) {
                    continue;
                }
                String[] fields = line.split("\t");
                String val = fields[4];
                double dVal = Double.parseDouble(val);
                String[] vals = probe2vals.get(fields[0]);
                // A second value for the same probe in one file is reported and overwrites the
                // first.
                if(vals[i] != null) {
                    System.out.println("WTF?");
                }
                vals[i] = val;
            }
            in.close();
        }

        File oP = new File("C:\\Users\\devuser\\Desktop\\GROUPB\\GROUPB_DATA.tab");
       BufferedWriter out = new BufferedWriter(new FileWriter(oP));
       List<String> probes = new ArrayList<String>(probe2vals.keySet());
       Collections.sort(probes);
       out.write("GEO_ID");
       for(int i = 0; i < files.length; i++) {
           out.write("\t" + files[i].getName());
       }
       out.newLine();
       // Rows follow the probe list's order, and a probe with no value in some file writes "null"
       // in that column.
       for(String probe : probesInOrder) {
           String[] vals = probe2vals.get(probe);
           out.write(probe);
           for(int i = 0; i < files.length; i++) {
               out.write("\t" + vals[i]);
           }
           out.newLine();
       }
       out.close();

    }

    /**
     * Runs tempProbeParse, printing any exception it throws, and then exits the JVM.
     */
    public static void main(String[] args) {

            try {
                tempProbeParse();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
      System.exit(0);

        Pattern p = Pattern.compile("^\\s*([^:]*)(?:\\s*[:\\s]\\s*)([\\d,]+)[\\s-]+([\\d,]+)\\s*(\\[(.*)\\])?\\s*$");
        Matcher m = p.matcher("ca21chr1:1-1000 [test]");
        System.out.println(m.find());
        System.out.println(m.group(1));
        System.out.println(m.group(2));
        System.out.println(m.group(3));
        System.out.println(m.group(5));

        System.exit(0);
        File f11 = new File("C:\\Users\\devuser\\Downloads\\c_elegans.current.gff3");
        int offset = 800000;
        viewFile(f11, offset, offset + 100, null);

        System.exit(0);

        int minNumGenesWithValues = 4;

        File aftGeneFile = new File("C:\\Users\\devuser\\Desktop\\MOTIF_WIZARD\\AFT_Bound_With_Motif_Hit.txt");
        File sfuGeneFile = new File("C:\\Users\\devuser\\Desktop\\MOTIF_WIZARD\\SFU_Bound_With_Motif_Hit.txt");

        List<String> aftBoundGenes = new ArrayList<String>();
        List<String> sfuBoundGenes = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(aftGeneFile));
            String line;
            while ((line = in.readLine()) != null) {
                String[] genes = line.split(",");
                for (int i = 0; i < genes.length; i++) {
                    aftBoundGenes.add(genes[i].trim().toUpperCase());
                }
            }
            in.close();

            in = new BufferedReader(new FileReader(sfuGeneFile));
            while ((line = in.readLine()) != null) {
                String[] genes = line.split(",");
                for (int i = 0; i < genes.length; i++) {
                    sfuBoundGenes.add(genes[i].trim().toUpperCase());
                }
            }
            in.close();


            String sfuMotif1 = "[SFU Motif] From expression 2-fold only";
            String sfuMotif2 = "[SFU Motif] From peaks no pseudocount";
            String sfuMotif3 = "[SFU Motif] From peaks with pseudocount";

            String aftMotif1 = "[AFT Motif] Top 20 peaks";
            String aftMotif2 = "[AFT Motif] Top 20 Peaks (with conservation mask)";
            String aftMotif3 = "[JP] MA0269.1 AFT1 Trimmed";
            String aftMotif4 = "[JP] MA0270.1 AFT2";
            String aftMotif5 = "[JP] MA0269.1 AFT1 Trimmed";
            String aftMotif6 = "[AFT Motif] From all 47 peaks";

            File dir1 = new File("C:\\Users\\devuser\\Desktop\\MOTIF_WIZARD\\FIRST TWO SFU ANALYSES");
            File dir2 = new File("C:\\Users\\devuser\\Desktop\\MOTIF_WIZARD\\NEXT SEVEN");

            File output = new File("C:\\Users\\devuser\\Desktop\\MOTIF_WIZARD\\FINAL_OUTPUT.tab");

            BufferedWriter out = new BufferedWriter(new FileWriter(output));

            String[] m1 = new String[]{sfuMotif1, sfuMotif2};
            String[] m2 = new String[]{sfuMotif3, aftMotif1, aftMotif2, aftMotif3, aftMotif4, aftMotif5, aftMotif6};

            File[] f1 = dir1.listFiles();
            File[] f2 = dir2.listFiles();

            TestUnit unit = new TestUnit(false);

            for (int i = 0; i < f1.length; i++) {
                File f = f1[i];
                String name = f.getName().replaceAll("\\.tab", "");
                System.out.println("--> FILE: " + name);
                if (name.startsWith("matrix")) {
                    continue;
                }
                String[] fields = name.split("_");
                int index = Integer.parseInt(fields[3]);
                String type = fields[4];
                int length = Integer.parseInt(fields[5].replaceAll("bp", ""));
                String motif = m1[index];
                System.out.println("\t" + motif + ": " + type + ", " + length);
                unit.getPvalsFromConservationOutput(f, out, motif, type, length, 3, i == 0, sfuBoundGenes, minNumGenesWithValues, false);
            }

            for (int i = 0; i < f2.length; i++) {
                File f = f2[i];
                String name = f.getName().replaceAll("\\.tab", "");
                System.out.println("--> FILE: " + name);
                if (name.startsWith("matrix")) {
                    continue;
                }
                String[] fields = name.split("_");
                int index = Integer.parseInt(fields[3]);
                String type = fields[4];
                int length = Integer.parseInt(fields[5].replaceAll("bp", ""));
                String motif = m2[index];
                System.out.println("\t" + motif + ": " + type + ", " + length);

                List<String> genes = index == 0 ? sfuBoundGenes : aftBoundGenes;
                if (index == 5) {
                    System.out.println("  **** SKIP DUPLICATE: " + motif);
                    continue;
                }
                unit.getPvalsFromConservationOutput(f, out, motif, type, length, 3, false, genes, minNumGenesWithValues, false);
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);

    }
}
