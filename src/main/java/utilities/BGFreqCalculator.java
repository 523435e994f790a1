/*
 * Counts A, C, G, T and every other character in sequence text taken from a database-fetched
 * location set, a sequence set's sequences, a raw string, or a list of locations. Each
 * location-based overload ends in the NonContinuousLocation overload, which fetches plus-strand
 * sequence in chunks and tallies each character. All calls add to one five-slot count array that
 * is never reset. The frequency getters divide the A, C, G and T counts by their sum and leave the
 * fifth slot out. The add methods and three of the getters are synchronized on the instance.
 */
package utilities;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math.util.MathUtils;

public class BGFreqCalculator {

    //A, C, G, T, X
    long[] ACGTX = {0, 0, 0, 0, 0};

    public synchronized void addToBackgroundFrequencies(LocationSet locationSet) {
        List<Location> locations = new ArrayList<Location>();
        try {
            // On SQLException the method logs and returns before counting anything, so the totals
            // stay as they were.
            locations = DatabaseFetcher.getInstance().locations_GET(locationSet);
            
        } catch (SQLException e) {
            Logger.getLogger("log").log(Level.SEVERE, "BG Freq", e);
            e.printStackTrace();
            return;
        }
        addToBackgroundFrequencies(locations);
    }
    
    public synchronized void addToBackgroundFrequencies(SequenceSet seqSet) {
        List<Location> locations = new ArrayList<Location>();
        for (Sequence ca : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(seqSet)) {
            locations.add(ca.getAsLocation());
        }
        addToBackgroundFrequencies(locations);

    }

    /**
     * Only uppercase A, C, G and T count as bases; "ACgN" adds A=1, C=1 and other=2.
     */
    public synchronized void addToBackgroundFrequencies(String ucSequence) {
        char[] chars = ucSequence.toCharArray();

        for (int index = 0; index < ucSequence.length(); index++) {
            char base = chars[index];
            if (base == 'A') {
                ACGTX[0]++;
            } else if (base == 'C') {
                ACGTX[1]++;
            } else if (base == 'G') {
                ACGTX[2]++;
            } else if (base == 'T') {
                ACGTX[3]++;
            } else {
                ACGTX[4]++;
            }
        }
    }

    public synchronized void addToBackgroundFrequencies(List<Location> locations) {
        // Wraps the list in a NonContinuousLocation, whose per-sequence location map drives the
        // counting below.
        NonContinuousLocation mergedLocations = new NonContinuousLocation(locations);

        addToBackgroundFrequencies(mergedLocations);
    }

    public synchronized void addToBackgroundFrequencies(NonContinuousLocation mergedLocations) {
        Map<Sequence, List<Location>> ca2loc = mergedLocations.getSequence2LocationMap();
        for (Sequence ca : ca2loc.keySet()) {
            // Sorts each sequence's locations in place so they are read in Location's natural
            // order.
            Collections.sort(ca2loc.get(ca));
        }


        for (Sequence ca : ca2loc.keySet()) {
            for (Location loc : ca2loc.get(ca)) {
                // Fetches at most 500000 positions at a time; a location spanning 1 to 1200000 is
                // read as 1-500000, 500001-1000000 and 1000001-1200000.
                final int CHUNK_SIZE = 500000;
                int currentStart = loc.getMin();
                boolean done = false;
                while (!done) {

                    int end = Math.min(currentStart + CHUNK_SIZE - 1, loc.getMax());
                    Location subLocation = new Location(currentStart, end, true, ca);

                    char[] chars = subLocation.attemptToFetchSequence(SequenceDirection.plusStrand).toCharArray();


                    for (int index = 0; index < chars.length; index++) {
                        char base = chars[index];
                        if (base == 'A') {
                            ACGTX[0]++;
                        } else if (base == 'C') {
                            ACGTX[1]++;
                        } else if (base == 'G') {
                            ACGTX[2]++;
                        } else if (base == 'T') {
                            ACGTX[3]++;
                        } else {
                            ACGTX[4]++;
                        }
                    }

                    // The last chunk ends exactly at the location's max; otherwise the next chunk
                    // starts right after this inclusive end.
                    if (end == loc.getMax()) {
                        done = true;
                    } else {
                        currentStart = end + 1;
                    }
                }

            }

        }
    }

    public synchronized long[] getACGTXcounts() {
        // Returns the live array, so callers see later additions and any write to it changes the
        // counts.
        return ACGTX;
    }

    /**
     * Not synchronized, unlike the add methods.
     */
    public long getBaseCount(boolean includeNonACGT) {
        long sum = ACGTX[0] + ACGTX[1] + ACGTX[2] + ACGTX[3]; //dont use X

        if (includeNonACGT) {
            sum += ACGTX[4];
        }

        return sum;
    }

    /**
     * Return frequencies for A, C, G, T. Non-ACGT bases are not counted.
     *
     * @return
     */
    public synchronized Double[] getACGTfrequencies() {

        // If no A, C, G or T has been counted, the sum is 0.0 and every ratio is 0/0.0, which is
        // NaN. Counts A=1, C=2, G=0, T=0 give 0.3333, 0.6667, 0.0, 0.0 after rounding to four
        // places.
        double sum = ACGTX[0] + ACGTX[1] + ACGTX[2] + ACGTX[3];//dont count the X

        return new Double[]{
                    MathUtils.round(ACGTX[0] / sum, 4), //A
                    MathUtils.round(ACGTX[1] / sum, 4), //C
                    MathUtils.round(ACGTX[2] / sum, 4), //G
                    MathUtils.round(ACGTX[3] / sum, 4)};//T 
    }

    public synchronized double[] getACGTfrequenciesPrimitive() {

        // Same computation as getACGTfrequencies, returned as primitives.
        double sum = ACGTX[0] + ACGTX[1] + ACGTX[2] + ACGTX[3];//dont count the X

        return new double[]{
                    MathUtils.round(ACGTX[0] / sum, 4), //A
                    MathUtils.round(ACGTX[1] / sum, 4), //C
                    MathUtils.round(ACGTX[2] / sum, 4), //G
                    MathUtils.round(ACGTX[3] / sum, 4)};//T 
    }

    /**
     * Prints the rounded frequencies and then the raw counts, including the fifth slot.
     */
    public void printCurrent() {
        Double[] f = getACGTfrequencies();
        System.out.println("*****");
        System.out.println("[FREQS]\t" + "A:" + f[0] + "\tC:" + f[1] + "\tG:" + f[2] + "\tT:" + f[3]);
        System.out.println("[COUNTS]\t" + "A:" + ACGTX[0] + "\tC:" + ACGTX[1] + "\tG:" + ACGTX[2] + "\tT:" + ACGTX[3] + "\tX:" + ACGTX[4]);
    }
}
