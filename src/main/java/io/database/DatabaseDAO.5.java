package io.database;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.GroupedLocation;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import io.flatfiles.tiled.CompressionCalculator;
import io.flatfiles.tiled.TiledBlock;
import io.flatfiles.tiled.TiledEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseDAO {

    /**
     * This is the stored strand code for the plus strand, which the readers compare against.
     */
    public static short PLUS = (short) 0;

    private Connection dbc;            // the database connection
    private StatementManager sm; // statement manager for this database
    private final String schema;              // the schema in which all database tables reside

    /**
     * Methods here are synchronized because they set parameters on prepared statements shared
     * through sm. Interleaved calls could otherwise run a query with another call's parameters.
     */
    protected synchronized List<Location> locations_GET_FROM_LOCATIONSET(LocationSet locationSet) throws SQLException {
        PreparedStatement stmtGetLocations = sm.getStmtLs2locGetAll(locationSet);
        // map of all the sequences for the sequenceSet, by id
        Map<Integer, Sequence> id2seq = AnnoIndex.getInstance().sequences_GET_ID2SEQUENCE(locationSet.getSequenceSet());
        // The list is presized to the set's location count, since the query returns every location
        // of the set.
        List<Location> locationList = new ArrayList<Location>((int) DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet));
        ResultSet results = stmtGetLocations.executeQuery();
        // Result columns are id, min, max, strand, sequence id, and for grouped sets d1, d2 and d3
        // in columns 6 to 8.
        if (locationSet.isGrouped()) {
            while (results.next()) {
                locationList.add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        id2seq.get(results.getInt(5)), // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8)  // d3
                ));
            }
        } else {
            while (results.next()) {
                locationList.add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        id2seq.get(results.getInt(5)) // sequence
                ));                    }
        }
        results.close();
        return locationList;
    }

    protected synchronized NonContinuousLocation locations_GET_FROM_LOCATIONSET_AS_NCL(LocationSet locationSet, Future cancellableTask) throws SQLException {
        PreparedStatement stmtGetLocations = sm.getStmtLs2locGetAll(locationSet);
        // map of all the sequences for the sequenceSet, by id
        Map<Integer, Sequence> id2seq = AnnoIndex.getInstance().sequences_GET_ID2SEQUENCE(locationSet.getSequenceSet());
        ResultSet results = stmtGetLocations.executeQuery();
        Map<Sequence, List<Location>> seq2locs = new HashMap<Sequence, List<Location>>();
        // Every sequence of the set gets an empty list up front. Sequences without locations still
        // appear in the result, and the add below finds a list for any sequence id known to
        // id2seq.
        for (Sequence seq : id2seq.values()) {
            seq2locs.put(seq, new ArrayList<Location>());
        }
        if (locationSet.isGrouped()) {
            while (results.next()) {
                // Cancellation is checked once per row. A cancelled task gets an empty
                // NonContinuousLocation, never a partial one.
                if (cancellableTask != null && cancellableTask.isCancelled()) {
                    results.close();
                    return new NonContinuousLocation();
                }
                // The sequence is looked up once and used both as the bucket key and as the
                // location's sequence.
                Sequence chromosomeAnno = id2seq.get(results.getInt(5));
                seq2locs.get(chromosomeAnno).add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        chromosomeAnno, // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8)  // d3
                ));
            }
        } else {
            while (results.next()) {
                if (cancellableTask != null && cancellableTask.isCancelled()) {
                    results.close();
                    return new NonContinuousLocation();
                }
                Sequence chromosomeAnno = id2seq.get(results.getInt(5));
                seq2locs.get(chromosomeAnno).add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        chromosomeAnno // sequence
                ));
            }
        }
        results.close();
        NonContinuousLocation ncl = new NonContinuousLocation(seq2locs);
        return ncl;
    }

    /**
     * This method is not synchronized itself and is reached only through the synchronized
     * tiled-set lookup.
     */
    private TiledBlock locations_GET_OVERLAPPING_FROM_TILED_SET_SEARCH_FULL_SEQ(TiledSet tiledSet, int span, Location region) throws SQLException {
        CompressionCalculator calc = tiledSet.getCompressionCalculator(region.getSequence());
        if (calc == null) {
            return null;
        }
        PreparedStatement stmtGetLocationForChromosome = sm.getTiledStatementChrom(tiledSet, span);
        stmtGetLocationForChromosome.setInt(1, region.getSequence().getUNIQUE_ID());
        ResultSet results = stmtGetLocationForChromosome.executeQuery();
        int numPassing = 0;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        // The byte range read from the tiled file runs from the start offset of the passing row
        // with the smallest min to the end offset of the passing row with the largest max. Rows
        // (10,20, offsets 0..100) and (15,40, offsets 100..250) give minX 10, maxX 40 and a
        // 250-byte read from offset 0.
        long minOffset = Long.MAX_VALUE;
        long maxOffset = Long.MIN_VALUE;
        int valueCount = 0;
        while (results.next()) {
            int min = results.getInt(1);
            int max = results.getInt(2);
            // Both ends are inclusive. A tile ending exactly at the region's min, or starting
            // exactly at its max, counts as overlapping.
            if (max < region.getMin() || min > region.getMax()) {
                continue;
            }
            numPassing++;
            if (min < minX) {
                minX = min;
                minOffset = results.getLong(4);
            }
            if (max > maxX) {
                maxX = max;
                maxOffset = results.getLong(5);
            }
            valueCount += results.getInt(3);
        }
        results.close();
        // These statements come from the shared StatementManager and are reused. Parameters are
        // cleared so no later call sees stale values.
        stmtGetLocationForChromosome.clearParameters();
        if (numPassing == 0) {
            return null;
        }
        File f;
        // The primary span is read from the uncompressed tiled file (null span). Any other span is
        // read from that span's compressed file.
        if (tiledSet.getPrimarySpan() == span) { // original!
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), null);
        } else { // compressed
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), span);
        }
        byte[] bytes;
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.skip(minOffset);
            long numBytes = maxOffset - minOffset;
            // A Java array cannot exceed Integer.MAX_VALUE elements, so larger chunks are refused
            // before allocation.
            if (numBytes > Integer.MAX_VALUE) {
                Logger.getLogger("log").log(Level.SEVERE, "Byte chunk too big for tiled set: " + numBytes);
                throw new SQLException("Attempting to fetch a far too large tiled set byte chunk.");
            }
            bytes = new byte[(int)numBytes];
            fis.read(bytes, 0, (int) numBytes);
            fis.close();
        } catch (IOException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
            throw new SQLException(e);
        }
        // The block's location spans only the passing tiles, from minX to maxX, not the requested
        // region.
        return new TiledBlock(bytes,  new Location(minX, maxX, true, region.getSequence()), span, calc);
    }

    protected synchronized TiledBlock locations_GET_OVERLAPPING_FROM_TILED_SET(TiledSet tiledSet, int span, Location region) throws SQLException {
        CompressionCalculator calc = tiledSet.getCompressionCalculator(region.getSequence());
        if (calc == null) {
            return null;
        }
        // A region covering more than three quarters of its sequence is read with one
        // whole-sequence query instead of one query per bin. For example, 80,000 of 100,000 bases
        // is 0.8, so it uses the full scan.
        double fractionOfSequenceCoveredByRegion = (double) region.getLength() / region.getSequence().getLength();
        if (fractionOfSequenceCoveredByRegion > 0.75) {
            return locations_GET_OVERLAPPING_FROM_TILED_SET_SEARCH_FULL_SEQ(tiledSet, span, region);
        }
        BinProfile bp = new BinProfile(region.getSequence());
        List<Integer> bins = bp.getOverlappingBins(region);
        PreparedStatement stmtGetLocationForChromosomeAndBin = sm.getTiledStatementBin(tiledSet, span);
        int numPassing = 0;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        long minOffset = Long.MAX_VALUE;
        long maxOffset = Long.MIN_VALUE;
        int valueCount = 0;
        for (Integer bin : bins) {
            stmtGetLocationForChromosomeAndBin.setInt(1, region.getSequence().getUNIQUE_ID());
            stmtGetLocationForChromosomeAndBin.setInt(2, bin);
            ResultSet results = stmtGetLocationForChromosomeAndBin.executeQuery();
            // Every row of a bin lying wholly inside the region overlaps it, so that branch counts
            // every row without min/max tests.
            boolean binFullyContained = bp.binFullyContainedByRegion(region, bin);
            if (!binFullyContained) {
                while (results.next()) {
                    int min = results.getInt(1);
                    int max = results.getInt(2);
                    // This early break relies on each bin's rows arriving in ascending min order.
                    // Once one row starts past the region's max, no later row in the bin can
                    // overlap.
                    if (max < region.getMin()) {
                        continue;
                    } else if (min > region.getMax()) {
                        break;
                    }
                    numPassing++;
                    if (min < minX) {
                        minX = min;
                        minOffset = results.getLong(4);
                    }
                    if (max > maxX) {
                        maxX = max;
                        maxOffset = results.getLong(5);
                    }
                    valueCount += results.getInt(3);
                }
            } else {
                // if bin fully contained, can skip the comparisons
                while (results.next()) {
                    numPassing++;
                    int min = results.getInt(1);
                    int max = results.getInt(2);
                    if (min < minX) {
                        minX = min;
                        minOffset = results.getLong(4);
                    }
                    if (max > maxX) {
                        maxX = max;
                        maxOffset = results.getLong(5);
                    }
                    valueCount += results.getInt(3);
                }
            }
            results.close();
        }
        stmtGetLocationForChromosomeAndBin.clearParameters();
        if (numPassing == 0) {
            return null;
        }
        File f;
        if (tiledSet.getPrimarySpan() == span) { // original!
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), null);
        } else { // compressed
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), span);
        }
        // The stream is declared outside the try so the finally block closes it even when the
        // oversize check throws.
        InputStream fis = null;
        byte[] bytes;
        try {
            fis = new FileInputStream(f);
            fis.skip(minOffset);
            long numBytes = maxOffset - minOffset;
            if (numBytes > Integer.MAX_VALUE) {
                Logger.getLogger("log").log(Level.SEVERE, "Byte chunk too big for tiled set: " + numBytes);
                throw new SQLException("Attempting to fetch an oversized tiled set byte chunk.");
            }
            bytes = new byte[(int)numBytes];
            fis.read(bytes, 0, (int) numBytes);
        } catch (IOException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
            throw new SQLException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
                    throw new SQLException(e);
                }
            }
        }
        return new TiledBlock(bytes,  new Location(minX, maxX, true, region.getSequence()), span, calc);
    }

    protected synchronized Location[] locations_GET_THAT_OVERLAP_WITH_REGION_USING_BINS(LocationSet locationSet, Location region) throws SQLException {
        double fractionOfSequenceCoveredByRegion = (double) region.getLength() / region.getSequence().getLength();
        // This is the average number of locations per sequence in the set. Together with region
        // coverage, it decides whether bin queries are worth using.
        float locsPerSeq = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet) /
                AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet()).size();
        // Sets averaging under 25,000 locations per sequence, or large regions, take a single
        // query over the whole sequence and filter each row in Java.
        if (fractionOfSequenceCoveredByRegion > 0.75 || locsPerSeq < 25000) {
            return locations_GET_THAT_OVERLAP_WITH_REGION_SEARCH_FULL_SEQ(locationSet, region);
        }
        BinProfile bp = new BinProfile(region.getSequence());
        List<Integer> bins = bp.getOverlappingBins(region);
        boolean useCombo = false;
        PreparedStatement stmtGetLocationForChromosomeAndBinWith1 = sm.getStmtLs2locGetForBinPlus(locationSet);
        PreparedStatement stmtGetLocationForChromosomeAndBin = sm.getStmtLs2locGetForBin(locationSet);
        List<Location> locationList = new ArrayList<Location>();
        int count = 0;
        ResultSet results;
        for (Integer bin : bins) {
            count++;
            boolean binFullyContained;
            if (useCombo && count == 1) {
                binFullyContained = false;
                stmtGetLocationForChromosomeAndBinWith1.setInt(1, region.getSequence().getUNIQUE_ID());
                stmtGetLocationForChromosomeAndBinWith1.setInt(2, 1);
                stmtGetLocationForChromosomeAndBinWith1.setInt(3, bin);
                results = stmtGetLocationForChromosomeAndBinWith1.executeQuery();
            } else {
                binFullyContained = bp.binFullyContainedByRegion(region, bin);
                stmtGetLocationForChromosomeAndBin.setInt(1, region.getSequence().getUNIQUE_ID());
                stmtGetLocationForChromosomeAndBin.setInt(2, bin);
                results = stmtGetLocationForChromosomeAndBin.executeQuery();
            }
            int numHits = 0;
            // handle grouped locations
            if (locationSet.isGrouped()) {
                if (!binFullyContained) {
                    // Bin query rows carry no sequence column. All rows belong to the region's
                    // sequence, so d1 to d3 sit in columns 5 to 7.
                    while (results.next()) {
                        numHits++;
                        int min = results.getInt(2);
                        int max = results.getInt(3);
                        if (max < region.getMin()) {
                            continue;
                        }
                        if (min > region.getMax()) {
                            break;
                        }
                        // The sequence is taken from the region because each bin query is bound to
                        // that sequence's id.
                        locationList.add(new GroupedLocation(
                                results.getInt(1), // id
                                min, // min
                                max, // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence(), // sequence
                                results.getInt(5), // d1
                                results.getInt(6), // d2
                                results.getInt(7)  // d3
                        ));
                    }
                } else {
                    // if bin fully contained, can skip the comparisons
                    while (results.next()) {
                        numHits++;
                        locationList.add(new GroupedLocation(
                                results.getInt(1), // id
                                results.getInt(2), // min
                                results.getInt(3), // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence(), // sequence
                                results.getInt(5), // d1
                                results.getInt(6), // d2
                                results.getInt(7)  // d3
                        ));
                    }
                }
            }
            // handle non-grouped Locations
            else {
                if (!binFullyContained) {
                    while (results.next()) {
                        numHits++;
                        int min = results.getInt(2);
                        int max = results.getInt(3);
                        if (max < region.getMin()) {
                            continue;
                        }
                        if (min > region.getMax()) {
                            break;
                        }
                        locationList.add(new Location(
                                results.getInt(1), // id
                                min, // min
                                max, // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence() // sequence
                        ));
                    }
                } else {
                    // if bin fully contained, can skip the comparisons
                    while (results.next()) {
                        numHits++;
                        locationList.add(new Location(
                                results.getInt(1), // id
                                results.getInt(2), // min
                                results.getInt(3), // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence() // sequence
                        ));
                    }
                }
            }
            // always close the result set
            results.close();
        }
        stmtGetLocationForChromosomeAndBin.clearParameters();
        // Both bin statements are cleared, even though only one may have been run.
        stmtGetLocationForChromosomeAndBinWith1.clearParameters();
        Location[] locations = locationList.toArray(new Location[locationList.size()]);
        // sort, otherwise the order of the locations will be dependent on the bins
        Arrays.sort(locations);
        return locations;
    }

    /**
     * This method is not synchronized itself and is reached only through the synchronized bin
     * lookup.
     */
    private Location[] locations_GET_THAT_OVERLAP_WITH_REGION_SEARCH_FULL_SEQ(LocationSet locationSet, Location region) throws SQLException {
        PreparedStatement stmtGetLocationForChromosome = sm.getStmtLs2locGetForChrom(locationSet);
        stmtGetLocationForChromosome.setInt(1, region.getSequence().getUNIQUE_ID());
        List<Location> locationList = new ArrayList<Location>();
        ResultSet results = stmtGetLocationForChromosome.executeQuery();

        int rMin = region.getMin();
        int rMax = region.getMax();
        if (locationSet.isGrouped()) {
            while (results.next()) {
                int min = results.getInt(2);
                int max = results.getInt(3);
                // Whole-sequence rows come back unordered relative to the region, so each one is
                // tested on both ends and skipped rather than ending the loop.
                if (max < rMin || min > rMax) {
                    continue;
                }
                Location loc = new GroupedLocation(
                        results.getInt(1), // id
                        min, // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        region.getSequence(), // sequence
                        results.getInt(5), // d1
                        results.getInt(6), // d2
                        results.getInt(7) // d3
                );
                locationList.add(loc);
            }
        } else {
            while (results.next()) {
                int min = results.getInt(2);
                int max = results.getInt(3);
                if (max < rMin || min > rMax) {
                    continue;
                }
                Location loc = new Location(
                        results.getInt(1), // id
                        min, // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        region.getSequence() // sequence
                );
                locationList.add(loc);
            }
        }
        results.close();
        Location[] locations = locationList.toArray(new Location[locationList.size()]);
        // Results are sorted so callers see the same order whichever lookup path produced them.
        Arrays.sort(locations);
        return locations;
    }

    public synchronized List<Location> locations_GET_FROM_ID_RANGE(LocationSet locationSet, int start, int end, boolean ascending) throws SQLException {
        int numEntries = (int)DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet);
        // end is clamped to the number of entries so the range never asks past the last id.
        if (end > numEntries) {
            end = numEntries;
        }
        if (!ascending) {
            int length = end - start;
            // Descending ids are mirrored from the end of the table, assuming ids run
            // 1..numEntries. For example, with 100 entries, start 1 and end 10 give length 9,
            // start 91 and end 100. Those rows are then reversed below.
            start = numEntries - end + 1;
            end = start + length;
        }
        AnnoIndex ai = AnnoIndex.getInstance();
        String sql;
        if (locationSet.isGrouped()) {
            sql = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID, GROUP_NUM FROM "+schema+".LOCATION_TABLE" + locationSet.getUNIQUE_ID() +
                    " WHERE LOCATION_ID BETWEEN " + start + " AND " + end + " ORDER BY LOCATION_ID ASC";
        } else {
            sql = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID FROM "+schema+".LOCATION_TABLE" + locationSet.getUNIQUE_ID() +
                    " WHERE LOCATION_ID BETWEEN " + start + " AND " + end + " ORDER BY LOCATION_ID ASC";
        }
        PreparedStatement stmt = dbc.prepareStatement(sql);
        ResultSet results = stmt.executeQuery();
        // BETWEEN is inclusive at both ends, hence end - start + 1.
        List<Location> locs = new ArrayList<Location>(end-start+1);
        if (locationSet.isGrouped()) {
            while (results.next()) {
                locs.add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        ai.sequence_GET_BY_ID(results.getInt(5)), // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8) // d3
                ));
            }
        } else {
            while (results.next()) {
                locs.add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        ai.sequence_GET_BY_ID(results.getInt(5)) // sequence
                ));
            }
        }
        results.close();
        stmt.close();
        if (!ascending) {
            Collections.reverse(locs);
        }
        return locs;
    }

    public synchronized DataType dataType_ADD(DataType dataType) throws SQLException {
        String sql = "INSERT INTO " + this.schema + ".DATATYPE_TABLE " +
                " (DATATYPE_NAME, DATATYPE_DESC, VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE) " +
                " VALUES(?,?,?,?,?,?)";
        PreparedStatement stmt = dbc.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1, dataType.getName());
        stmt.setString(2, dataType.getDescription());
        stmt.setInt(3, dataType.getValueType().getValue());
        stmt.setDouble(4, dataType.getPreferredYmin());
        stmt.setDouble(5, dataType.getPreferredYmax());
        // The created date is stored as epoch milliseconds and rebuilt with new Date(long) when
        // read.
        stmt.setLong(6, dataType.getCreatedDate().getTime());
        stmt.executeUpdate();
        ResultSet results = stmt.getGeneratedKeys();
        results.next();
        int UNIQUE_ID = results.getInt(1);
        results.close();
        stmt.close();
        // The row is re-read by its generated key, so the returned DataType carries the
        // database-assigned id and the stored values.
        return dataType_GET(UNIQUE_ID);
    }

    public synchronized boolean dataType_UPDATE(DataType dataType) throws SQLException {
        // VALUE_TYPE and CREATED_DATE are not part of the update and keep the values set on
        // insert.
        String sql = "UPDATE " + this.schema + ".DATATYPE_TABLE " +
                " SET DATATYPE_NAME=?, DATATYPE_DESC=?, PREFERRED_YMIN=?, PREFERRED_YMAX=? " +
                " WHERE DATATYPE_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setString(1, dataType.getName());
        stmt.setString(2, dataType.getDescription());
        stmt.setDouble(3, dataType.getPreferredYmin());
        stmt.setDouble(4, dataType.getPreferredYmax());
        stmt.setInt(5, dataType.getUNIQUE_ID());
        int rows = stmt.executeUpdate();
        stmt.close();
        // This returns true only when exactly one row matched the id. No match, or more than one,
        // returns false.
        return rows == 1;
    }

    public synchronized boolean dataType_REMOVE(DataType dataType) throws SQLException {
        PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + this.schema + ".DATATYPE_TABLE WHERE DATATYPE_ID=?");
        stmt.setInt(1, dataType.getUNIQUE_ID());
        int rowCount = stmt.executeUpdate();
        stmt.close();

        // This returns false when no row had this id.
        return rowCount > 0;
    }

    /**
     * This returns null when no row has the given id.
     */
    private DataType dataType_GET(int UNIQUE_ID) throws SQLException {
        String sql = "SELECT DATATYPE_NAME, DATATYPE_DESC, VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE FROM " + this.schema + ".DATATYPE_TABLE " +
                " WHERE DATATYPE_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, UNIQUE_ID);
        ResultSet results = stmt.executeQuery();
        if (results.next()) {
            String name = results.getString(1);
            String desc = results.getString(2);
            // VALUE_TYPE is stored as the enum's int value and mapped back through
            // ValueType.getValue.
            ValueType valueType = ValueType.getValue(results.getInt(3));
            Double yMin = results.getDouble(4);
            Double yMax = results.getDouble(5);
            Date createdDate = new Date(results.getLong(6));
            results.close();
            stmt.close();
            DataType dt = new DataType(UNIQUE_ID, name, desc, valueType, yMin, yMax);
            dt.setCreatedDate(createdDate);
            return dt;
        } else {
            results.close();
            stmt.close();
            return null;
        }
    }

}
