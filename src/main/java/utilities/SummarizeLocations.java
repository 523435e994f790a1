package utilities;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.interfaces.TaskListener;
import gui.menus.util.lsCompare.DataPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for analyzing the coverage of {@link Location}s, coverage
 * overlap and location length statistics. Results are collected per
 * {@link Sequence} and for the whole {@link SequenceSet}.
 */
public class SummarizeLocations implements CancelListener {

    /**
     * Never reset, so once a cancel arrives every later analyze call stops at its first location
     * and reports failure.
     */
    private volatile boolean cancelRequested = false;
    private boolean isAnalyzed = false;
    /**
     * Keys are the Sequence objects plus the SequenceSet for the overall summary, hence the Object
     * key type.
     */
    private final Map<Object, DataPack> cat2data;
    private List<TaskListener> listeners = new ArrayList<TaskListener>();

    /**
     * Empty constructor.
     */
    public SummarizeLocations() {
        cat2data = new HashMap<Object, DataPack>();
    }

    /**
     * Adds a {@link TaskListener} whose {@link TaskListener#finishedTask(boolean) finishedTask}
     * method will be called after analysis finishes (or is cancelled).
     * @param tl
     */
    public void addListener(TaskListener tl) {
        listeners.add(tl);
    }

    /**
     * Removes a {@link TaskListener} whose {@link TaskListener#finishedTask(boolean) finishedTask}
     * method will NOT be called after analysis finishes (or is cancelled). If the TaskListener
     * is not in the list of listeners, nothing happens.
     * @param tl
     */
    public void removeListener(TaskListener tl) {
        listeners.remove(tl);
    }

    /**
     * Notifies all listeners that this task has finished.
     * @param success
     */
    public void notifyListeners(boolean success) {
        for (TaskListener tl: listeners) {
            tl.finishedTask(success);
        }
    }

    /**
     * Analyzes a list of {@link Location}s, calculating coverage, overlap and
     * location statistics (median/mean/min/max length) per {@link Sequence}.
     * Only the first successful call actually does any data analysis.
     * The resulting map (see {@link #getCat2data()}) will have a key for every Sequence
     * of the SequenceSet followed by a key for the entire SequenceSet summarized.
     * Each {@link DataPack} holds, as [plus, minus, combined]:
     * <br>1) coverage in location counts
     * <br>2) coverage in base pairs
     * <br>3) overlap in location counts
     * <br>4) overlap in base pairs
     * <br>5) mean location length
     * <br>6) median location length
     * <br>7) min location length
     * <br>8) max location length
     * @param locationsThatWillGetSortedAndModified
     */
    public synchronized void analyze(List<Location> locationsThatWillGetSortedAndModified) {
        // A cancelled or empty-input run leaves isAnalyzed false, so a later call analyzes again.
        if (isAnalyzed) {
            return;
        }
        // Returns without notifying listeners, so listeners get no finishedTask call for an empty
        // list.
        if (locationsThatWillGetSortedAndModified.isEmpty()) {
            return;
        }
        //Sort locations
        Collections.sort(locationsThatWillGetSortedAndModified);

        //Variables to hold current information
        SequenceSet seqSet = locationsThatWillGetSortedAndModified.get(0).getSequenceSet();
        // Sorting groups locations by sequence; a new group starts whenever the sequence object
        // changes.
        Sequence currentSeq = locationsThatWillGetSortedAndModified.get(0).getSequence();
        // Index 2 is combined. MAX_VALUE means the strand has no location yet and becomes 0 before
        // storing.
        int[] minLocationLength = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE}; //for plus, minus
        int[] maxLocationLength = new int[]{0,0,0};
        List<Location> plusLocs = new ArrayList<Location>();
        List<Location> minusLocs = new ArrayList<Location>();
        //ttl num data points in each category:
        int ttlNumPlusLocs = 0;
        int ttlNumMinusLocs = 0;

        //A trailing null makes the loop summarize the last sequence too; it is removed afterwards
        locationsThatWillGetSortedAndModified.add(null);
        // The list is only modified right before returning, so the iterator is never used after a
        // change.
        for (Location l : locationsThatWillGetSortedAndModified) {
            if (cancelRequested){
                // Drop the trailing null so the caller's list has its original contents, in sorted
                // order.
                locationsThatWillGetSortedAndModified.remove(locationsThatWillGetSortedAndModified.size()-1);
                //Notify listeners this task has finished
                notifyListeners(false);
                return;
            }
            // Compares by reference, so all locations of one sequence must share the same Sequence
            // object. The trailing null closes the last group.
            if (l == null || l.getSequence() != currentSeq) {
                //convert locations to non-continuous locations
                NonContinuousLocation plusNCL = new NonContinuousLocation(true);
                NonContinuousLocation minusNCL = new NonContinuousLocation(true);
                plusNCL.addLocations(currentSeq, plusLocs);
                minusNCL.addLocations(currentSeq, minusLocs);
                //1. coverage in base pairs:
                long[] currentCoverageBP = new long[3];
                currentCoverageBP[0] = plusNCL.getTotalBasePairCoverage(currentSeq);
                currentCoverageBP[1] = minusNCL.getTotalBasePairCoverage(currentSeq);
                // Union, so a base covered on both strands is counted once.
                currentCoverageBP[2] = NonContinuousLocation.getTotalBasePairCoverageOfUnion(plusNCL, minusNCL, currentSeq);
                //2. Overlap IN base pairs
                long[] currentOverlapBPcount = new long[3];
                //approach: self intersection of each strand, then plus intersect minus
                currentOverlapBPcount[0] = NonContinuousLocation.getSelfIntersectionAsNCL(plusLocs, true, true).getTotalBasePairCoverage();
                currentOverlapBPcount[1] = NonContinuousLocation.getSelfIntersectionAsNCL(minusLocs, false, true).getTotalBasePairCoverage();
                // Bases covered by both a plus and a minus location.
                currentOverlapBPcount[2] = NonContinuousLocation.getIntersection(plusNCL, minusNCL).getTotalBasePairCoverage();
                //3. Overlap or concurrent in location counts
                //a location counts as overlapping if it overlaps a neighbouring location of the same strand
                int[] currentOverlapLocCount = new int[]{0,0,0};
                // Because the list is sorted, only the previous and next locations are checked for
                // same-strand overlap.
                for (int i = 0; i < plusLocs.size(); i++) {
                    boolean o1 = false, o2 = false;
                    if (i != 0) {
                        o1 = Location.containsAnyOverlapIgnoreStrandAndSequence(plusLocs.get(i-1), plusLocs.get(i));
                    }
                    if (i != plusLocs.size()-1) {
                        o2 = Location.containsAnyOverlapIgnoreStrandAndSequence(plusLocs.get(i+1), plusLocs.get(i));
                    }
                    if (o1 || o2) {
                        currentOverlapLocCount[0]++;
                    }
                    //also see if concurrent with a minus strand location
                    if (minusNCL.overlapsIgnoreStrand(plusLocs.get(i))) {
                        currentOverlapLocCount[2]++;
                    }
                }
                //minus strand
                for (int i = 0; i < minusLocs.size(); i++) {
                    boolean o1 = false, o2 = false;
                    if (i != 0) {
                        o1 = Location.containsAnyOverlapIgnoreStrandAndSequence(minusLocs.get(i-1), minusLocs.get(i));
                    }
                    if (i != minusLocs.size()-1) {
                        o2 = Location.containsAnyOverlapIgnoreStrandAndSequence(minusLocs.get(i+1), minusLocs.get(i));
                    }
                    if (o1 || o2) {
                        currentOverlapLocCount[1]++;
                    }
                    //also see if concurrent with a plus strand location
                    if (plusNCL.overlapsIgnoreStrand(minusLocs.get(i))) {
                        currentOverlapLocCount[2]++;
                    }
                }
                //4. Coverage number location counts
                int[] currentCoverageLocCount = new int[]{0,0,0};
                currentCoverageLocCount[0] = plusLocs.size(); //num plus strand
                currentCoverageLocCount[1] = minusLocs.size(); //num minus strand
                // Combined count is plus plus minus, e.g. 3 plus and 2 minus give 5.
                currentCoverageLocCount[2] = (currentCoverageLocCount[0]+currentCoverageLocCount[1]);
                //overall min, taken before an empty strand's MAX_VALUE becomes 0, e.g. plus min 5 and
                //no minus locations give combined min 5
                minLocationLength[2] = Math.min(minLocationLength[0], minLocationLength[1]);
                if (minLocationLength[0] == Integer.MAX_VALUE) {
                    minLocationLength[0] = 0;
                }
                if (minLocationLength[1] == Integer.MAX_VALUE) {
                    minLocationLength[1] = 0;
                }
                maxLocationLength[2] = Math.max(maxLocationLength[0], maxLocationLength[1]);
                //5. (AND 6). mean/median
                int[] medianLocLength = new int[]{0,0,0};
                double[] averageLocLength = new double[]{0,0,0};
                // Cancelled before the length arrays are built, so no DataPack is stored for this
                // sequence.
                if (cancelRequested) {
                    locationsThatWillGetSortedAndModified.remove(locationsThatWillGetSortedAndModified.size()-1);
                    //Notify listeners this task has finished
                    notifyListeners(false);
                    return;
                }
                //calculate for each strand
                boolean hasPlus = !plusLocs.isEmpty();
                boolean hasMinus = !minusLocs.isEmpty();
                int[] locLengthsPlus = new int[plusLocs.size()];
                for (int i = 0; i < plusLocs.size(); i++) {
                    locLengthsPlus[i] = plusLocs.get(i).getLength();
                }
                medianLocLength[0] = hasPlus ? MathStatics.getMedian(locLengthsPlus) : 0;
                averageLocLength[0] = hasPlus ? MathStatics.getMean(locLengthsPlus) : 0;
                int[] locLengthsMinus = new int[minusLocs.size()];
                for (int i = 0; i < minusLocs.size(); i++) {
                    locLengthsMinus[i] = minusLocs.get(i).getLength();
                }
                medianLocLength[1] = hasMinus ? MathStatics.getMedian(locLengthsMinus) : 0;
                averageLocLength[1] = hasMinus ? MathStatics.getMean(locLengthsMinus) : 0;
                //combined:
                int[] locLengthsAll = new int[locLengthsPlus.length + locLengthsMinus.length];
                System.arraycopy(locLengthsPlus, 0, locLengthsAll, 0, locLengthsPlus.length);
                System.arraycopy(locLengthsMinus, 0, locLengthsAll, locLengthsPlus.length, locLengthsMinus.length);
                //free up a little space:
                locLengthsPlus = null;
                locLengthsMinus = null;
                medianLocLength[2] = (locLengthsAll.length == 0) ? 0 : MathStatics.getMedian(locLengthsAll);
                averageLocLength[2] = (locLengthsAll.length == 0) ? 0 : MathStatics.getMean(locLengthsAll);

                //create data array for this sequence
                DataPack dp = new DataPack(currentCoverageLocCount, currentCoverageBP,
                        currentOverlapLocCount, currentOverlapBPcount, averageLocLength, medianLocLength, minLocationLength, maxLocationLength);
                //Add data to map
                cat2data.put(currentSeq, dp);
                //get new current values
                currentSeq = l == null ? null : l.getSequence();
                currentOverlapLocCount = new int[]{0,0,0};
                currentCoverageLocCount = new int[]{0,0,0};
                // Reset, so the next sequence starts from the empty sentinels.
                minLocationLength = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE}; //for plus, minus
                maxLocationLength = new int[]{0,0,0};
                plusLocs.clear();
                minusLocs.clear();
            }
            if (l == null) {
                //we've now added the DataPack from the last sequence
                break;
            }
            //See if plus or minus strand and update vars
            if (l.isPlusStrand()) {
                ttlNumPlusLocs++;
                plusLocs.add(l);
                if (l.getLength() < minLocationLength[0]) {
                    minLocationLength[0] = l.getLength();
                }
                if (l.getLength() > maxLocationLength[0]) {
                    maxLocationLength[0] = l.getLength();
                }
            }
            else {
                ttlNumMinusLocs++;
                minusLocs.add(l);
                if (l.getLength() < minLocationLength[1]) {
                    minLocationLength[1] = l.getLength();
                }
                if (l.getLength() > maxLocationLength[1]) {
                    maxLocationLength[1] = l.getLength();
                }
            }
        }

        // Remove the trailing null before the second pass, which dereferences every element.
        locationsThatWillGetSortedAndModified.remove(locationsThatWillGetSortedAndModified.size()-1);

        //Now add data for the entire sequenceSet:
        //first fill in blanks if any
        List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);
        for (Sequence seq : seqs) {
            if (!cat2data.containsKey(seq)) {
                cat2data.put(seq, new DataPack());
            }
        }
        //Fill in array with length of all locations
        int[] locLengthsPlus = new int[ttlNumPlusLocs];
        int[] locLengthsMinus = new int[ttlNumMinusLocs];
        int plusIndex = 0;
        int minusIndex = 0;
        for (Location l : locationsThatWillGetSortedAndModified) {
            // The trailing null is already removed here, so this exit returns without touching the
            // list.
            if (cancelRequested) {
                //Notify listeners this task has finished
                notifyListeners(false);
                return;
            }
            if (l.isPlusStrand()) {
                locLengthsPlus[plusIndex] = l.getLength();
                plusIndex++;
            } else {
                locLengthsMinus[minusIndex] = l.getLength();
                minusIndex++;
            }
        }
        double[] avgLength = new double[3];
        int[] medianLength = new int[3];
        avgLength[0] = plusIndex > 0 ? MathStatics.getMean(locLengthsPlus) : 0;
        avgLength[1] = minusIndex > 0 ? MathStatics.getMean(locLengthsMinus) : 0;
        medianLength[0] = plusIndex > 0 ? MathStatics.getMedian(locLengthsPlus) : 0;
        medianLength[1] = minusIndex > 0 ? MathStatics.getMedian(locLengthsMinus) : 0;
        int[] locLengthsAll = new int[locLengthsPlus.length + locLengthsMinus.length];
        System.arraycopy(locLengthsPlus,  0, locLengthsAll,  0,               locLengthsPlus.length);
        System.arraycopy(locLengthsMinus, 0, locLengthsAll, locLengthsPlus.length, locLengthsMinus.length);
        locLengthsPlus = null;
        locLengthsMinus = null;
        // No empty guard is needed, since the list holds at least one location.
        medianLength[2] = MathStatics.getMedian(locLengthsAll);
        avgLength[2] = MathStatics.getMean(locLengthsAll);
        locLengthsAll = null;

        long[] overlapBPcount = new long[]{0L,0L,0L};
        long[] currentCoverageBP = new long[]{0L,0L,0L};
        int[] currentCoverageLocCount = new int[]{0,0,0};
        int[] currentOverlapLocCount = new int[]{0,0,0};
        // Sums every per-sequence entry, including the empty ones added above.
        for (Object o : cat2data.keySet()) {
            DataPack dp = cat2data.get(o);
            for (int i = 0; i < 3; i++) {
                currentCoverageLocCount[i] += dp.getCoverageInLocationCounts()[i];
                currentCoverageBP[i] += dp.getCoverageInBasePairs()[i];
                currentOverlapLocCount[i] += dp.getOverlapInLocationCounts()[i];
                overlapBPcount[i] += dp.getOverlapInBasePairs()[i];
                // These arrays were reset to MAX_VALUE and 0 after the last sequence. The min folds
                // only over DataPacks with locations on that strand.
                if (dp.getCoverageInLocationCounts()[i] > 0) {
                    minLocationLength[i] = Math.min(minLocationLength[i], dp.getMinLocationLength()[i]);
                }
                maxLocationLength[i] = Math.max(maxLocationLength[i], dp.getMaxLocationLength()[i]);
            }
        }
        minLocationLength[0] = plusIndex > 0 ? minLocationLength[0] : 0;
        minLocationLength[1] = minusIndex > 0 ? minLocationLength[1] : 0;
        DataPack dp = new DataPack(currentCoverageLocCount, currentCoverageBP, currentOverlapLocCount, overlapBPcount,
                avgLength, medianLength, minLocationLength, maxLocationLength);
        // Added after the summing loop so the overall entry is not summed into itself.
        cat2data.put(seqSet, dp);
        this.isAnalyzed = true;

        //Notify listeners this task has finished
        notifyListeners(true);
        // Only a successful run clears listeners; after a cancel they stay registered.
        listeners.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelRequested() {
        this.cancelRequested = true;
    }

    /**
     * Whether or not this analysis has been run yet (meaning there is data).
     */
    public boolean isAnalyzed() {
        return this.isAnalyzed;
    }

    /**
     * The data describing coverage and overlap among the locations of each
     * category. The keys are the {@link Sequence} objects of the analyzed
     * {@link SequenceSet} plus the SequenceSet itself for the overall summary.
     */
    public Map<Object, DataPack> getCat2data() {
        return this.cat2data;
    }

}
