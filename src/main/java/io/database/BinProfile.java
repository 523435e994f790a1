/*
 * Assigns regions of one sequence to integer bin IDs for database storage, and maps bin IDs back
 * to regions. Bin 1 always stands for the whole sequence. Each tier adds fixed-width bins numbered
 * after bin 1, but only when the sequence is longer than that tier's width. The constructor fills
 * in each tier's ID range. getBin reads those ranges to pick the narrowest bin that holds a
 * region, getOverlappingBins lists the bins a query region can touch, and getLocationForBin turns
 * an ID back into coordinates.
 */
package io.database;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinProfile {
    /**
     * Bin width per tier, in bases. With this single entry of 1,000,000, every sequence gets bin
     * 1, plus one bin per started megabase when it is longer than 1,000,000.
     */
    private static int[] tiers = new int[]{1000000};
    /**
     * First and last database bin IDs of each tier. Both stay 0 when the sequence is no longer
     * than the tier width, and the other methods skip such tiers.
     */
    private final int[] firstBinInTier = new int[tiers.length];
    private final int[] lastBinInTier = new int[tiers.length];
    private final Sequence seq;
    private final int seqLength;

    public BinProfile(Sequence seq) {
        this.seqLength = seq.getLength();
        this.seq = seq;
        // Bin 1 is reserved for the whole sequence, so tier IDs start at 2.
        int lastTalliedBinNum = 1;
        for (int i=0; i<tiers.length; i++) {
            if (this.seqLength <= tiers[i]) {
                this.firstBinInTier[i] = 0;
                this.lastBinInTier[i] = 0;
            } else {
                this.firstBinInTier[i] = lastTalliedBinNum + 1;
                // Ceiling division: a 2,500,000-long sequence gives 3 bins, with IDs 2 through 4.
                int numBinsInTier = seqLength / tiers[i];
                if (seqLength % tiers[i] != 0) {
                    numBinsInTier++;
                }
                this.lastBinInTier[i] = numBinsInTier + lastTalliedBinNum;
                lastTalliedBinNum += numBinsInTier;
            }
        }
    }
    /**
     * Whereas the actual bins in the database are 1-based (to make sure no bin is NULL/0),
     * we make calculations using 0-based bins.
     *
     * @return 0-based bin ID
     */
    private int getBaseZeroBin(int coordinate, int tierIndex) {
        // Coordinates are treated as 1-based, so an exact multiple falls in the bin it closes:
        // 1,000,000 maps to 0 and 1,000,001 maps to 1.
        int bin = coordinate / tiers[tierIndex];
        if (coordinate % tiers[tierIndex] == 0) {
            bin--;
        }
        return bin;
    }
    /**
     * Starts from bin 1. For each tier narrower than the sequence, a region at least as wide as
     * the tier returns the current best at once; otherwise, a region whose two ends share a tier
     * bin takes that bin's ID. On a 2,500,000 sequence, 1,500,000..1,600,000 gives 1+2=3, while
     * 999,000..1,001,000 crosses a boundary and stays 1.
     */
    public int getBin(int low, int high) {
        int locSize = high-low+1;
        int bestQualifyingBin = 1;
        for (int i=0; i<tiers.length; i++) {
            if (tiers[i] < this.seqLength) {
                if (locSize >= tiers[i]) {
                    return bestQualifyingBin;
                }
                int lowBin = getBaseZeroBin(low, i);
                int highBin = getBaseZeroBin(high, i);
                if (lowBin == highBin) {
                    bestQualifyingBin = lowBin + firstBinInTier[i];
                }
            }
        }
        return bestQualifyingBin;
    }
    /**
     * Uses the same selection as getBin(int, int), but takes the size from loc.getLength() rather
     * than high-low+1.
     */
    public int getBin(Location loc) {
        int locSize = loc.getLength();
        int low = loc.getMin();
        int high = loc.getMax();
        int bestQualifyingBin = 1;
        for (int i=0; i<tiers.length; i++) {
            if (tiers[i] < this.seqLength) {
                if (locSize >= tiers[i]) {
                    return bestQualifyingBin;
                }
                int lowBin = getBaseZeroBin(low, i);
                int highBin = getBaseZeroBin(high, i);
                if (lowBin == highBin) {
                    bestQualifyingBin = lowBin + firstBinInTier[i];
                }
            }
        }
        return bestQualifyingBin;
    }
    /**
     * An ID other than 1 uses the first tier whose last ID is not below it, and the end is clamped
     * to the sequence length. For example, bin 4 on a 2,500,000 sequence starts at 2*1,000,000+1 =
     * 2,000,001 and ends at 2,500,000, not 3,000,000. An ID beyond every tier returns null.
     */
    public Location getLocationForBin(int bin) {
        if (bin == 1) {
            return new Location(1, seqLength, true, seq);
        } else {
            for (int i=0; i<tiers.length; i++) {
                if (bin <= lastBinInTier[i]) {
                    int start = (bin - firstBinInTier[i]) * tiers[i] + 1;
                    int end = start + tiers[i] - 1;
                    return new Location(start, Math.min(this.seqLength, end), true, seq);
                }
            }
        }
        return null;
    }

    /**
     * Bin 1 is always first. For each tier narrower than the sequence, every tier bin from the low
     * end's bin to the high end's bin is added. On a 2,500,000 sequence, 900,000..1,200,000 yields
     * [1, 2, 3].
     */
    public List<Integer> getOverlappingBins(Location loc) {
        int low = loc.getMin();
        int high = loc.getMax();
        List<Integer> overlappingBins = new ArrayList<>();
        overlappingBins.add(1);
        for (int i=0; i<tiers.length; i++) {
            if (tiers[i] < this.seqLength) {
                int lowBin = getBaseZeroBin(low, i);
                int highBin = getBaseZeroBin(high, i);
                if (lowBin == highBin && highBin == lastBinInTier[i]-1) {
                    // in the very-last bin in a tier;
                    // but the final bin of a sequence is not necessarily the last tier-bin,
                    // in which case the input location overlaps other smaller bins
                    // that extend past the tier-sized region.
                    //
                    // So determine which bin would be assigned the region,
                    // and exclude that bin from being returned if the assigned bin is different
                    int assignedBin = getBin(new Location(lowBin*tiers[i]+1, seqLength, true, loc.getSequence()));
                    if (assignedBin != lowBin) {
                        continue;
                    }
                }
                for (int bin=lowBin; bin<=highBin; bin++) {
                    overlappingBins.add(bin + firstBinInTier[i]);
                }
            }
        }
        return overlappingBins;
    }

    /**
     *
     * Returns <code>true</code> if the input <code>Location</code>
     * completely *contains* the region that is covered by the input bin.
     *
     */
    public boolean binFullyContainedByRegion(Location region, int bin) {
        // The bin's range comes from getLocationForBin, so its end is clamped to the sequence
        // length, and bin 1 is contained only by a region spanning the whole sequence.
        return region.containsLocationIgnoreStrand(getLocationForBin(bin), LocationOverlapCriterion.FullyContained);
    }

    /**
     * Builds one profile per sequence of the set, in the order AnnoIndex lists them. The result is
     * a HashMap, so that order is not kept.
     */
    public static Map<Sequence, BinProfile> getSeq2Binner(SequenceSet seqSet) {
        List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);
        Map<Sequence, BinProfile> seq2binner = new HashMap<>();
        for (Sequence seq : seqs) {
            seq2binner.put(seq, new BinProfile(seq));
        }
        return seq2binner;
    }
}
