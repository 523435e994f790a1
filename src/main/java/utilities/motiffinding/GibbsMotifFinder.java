/*
 * Searches a set of DNA sequences, given as base-code arrays, for one fixed-width motif by Gibbs
 * sampling. Each sequence has a current window start and strand. iterate repeatedly rebuilds a
 * score-weighted frequency matrix from the other sequences' windows and sometimes slides all
 * windows one step. It then resamples one sequence's window in proportion to its
 * motif-versus-background odds until the GibbsStopMonitor says stop. Offsets, strands, the current
 * matrix and per-sequence masked starts are mutable state shared by the sampler, the phase-shift
 * step and the scorers. IteratorState snapshots can be finalized, realigning each sequence to its
 * best window, or culled by greedily dropping sequences that raise the matrix's information
 * content.
 */
package utilities.motiffinding;

import annotations.motifs.MotifUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math.stat.ranking.NaturalRanking;
import org.apache.commons.math.stat.ranking.TiesStrategy;

import utilities.BoundedValueList;

/**
 * currentPatternBaseFreqs stays null until iterate runs, so getCurrentScores, getInfoContent,
 * getCurrentState and writeCurrentState depend on iterate having been called first.
 */
public class GibbsMotifFinder {

    /**
     * Fraction of sequences, rounded, whose windows get full weight in the matrix iterate builds,
     * e.g. 10 sequences give round(7.5) = 8; being static, it is shared by every instance.
     */
    private static double percentageOfSequencesToUseForMatrix = 0.75;
    /**
     * Per-sequence base codes 0 to 3 in the order a, c, g, t used by getLetterForIndex, and -1 for
     * N; the complement of a code is 3 minus it, so a and t, c and g swap.
     */
    private final int[][] seqBaseIndices;
    /**
     * seqWindowProbs[s][o] is the divisor for the window starting at o in sequence s when that
     * window has no N, so it needs an entry for every valid start offset.
     */
    private final double[][] seqWindowProbs;
    private final int windowSize;
    /**
     * Window start per sequence in plus-strand coordinates even when its strand is minus;
     * tryPhaseShift replaces this array with a new one rather than editing it.
     */
    private int[] offsetsPlus;
    /**
     * true means the window is read on the plus strand, false means it is read backwards and
     * complemented.
     */
    private final boolean[] strands;
    private double[][] currentPatternBaseFreqs;
    /**
     * Four entries in a, c, g, t order; the pseudocount code reads only entries 0 and 1 and
     * mirrors them onto t and g.
     */
    private final double[] bgFreqs;
    /**
     * One set per sequence of start offsets the sampler, phase shifts and random starts must
     * avoid; only addWindowMasks adds to them and windowMasksSaturated clears them.
     */
    private final List<Set<Integer>> maskedOffsets;
    private final boolean includePseudoCountsInFinalState;
    /**
     * Counts sampling steps across all calls to iterate; it is never reset.
     */
    private int iterations = 0;
    /**
     * Unseeded, so runs differ from one another.
     */
    private Random rand;
    private GibbsStopMonitor criteria;

    /**
     * Sets up sampling state: bgFreqs must have exactly four entries or be null, in which case a
     * symmetric background is derived from every base of every sequence. Null starting offsets or
     * strands are replaced by random unmasked offsets and random strands.
     */
    public GibbsMotifFinder(boolean[] startingStrands, int[] startingOffsets, int windowSize, int[][] seqBaseIndices, double[][] seqWindowProbs, double[] bgFreqs, boolean includePseudoCountsInFinalState, GibbsStopMonitor criteria) {
        this.windowSize = windowSize;
        this.criteria = criteria;
        rand = new Random();
        this.includePseudoCountsInFinalState = includePseudoCountsInFinalState;
        // The mask sets must exist before initIndices runs, because getUnmaskedRandomOffset reads
        // them.
        int numSeqs = seqBaseIndices.length;
        maskedOffsets = new ArrayList<Set<Integer>>(numSeqs);
        for (int i = 0; i < numSeqs; i++) {
            maskedOffsets.add(new HashSet<Integer>());
        }
        if (bgFreqs != null && bgFreqs.length != 4) {
            throw new IllegalArgumentException("Invalid bgFrequencies (length=" + bgFreqs.length + ")");
        }
        this.seqBaseIndices = seqBaseIndices;
        this.seqWindowProbs = seqWindowProbs;
        if (bgFreqs == null) {
            // offsetsPlus is still null here; passing ignoreOffsets = true makes updateBackground
            // short-circuit before it reads the offsets.
            this.bgFreqs = updateBackground(-1, true);
        } else {
            this.bgFreqs = bgFreqs;
        }
        // The caller's arrays are copied, so later sampling does not write into them; with no
        // masks yet, the random starts may fall anywhere in 0 to length minus windowSize.
        offsetsPlus = (startingOffsets != null) ? Arrays.copyOf(startingOffsets, startingOffsets.length) : initIndices();
        strands = (startingStrands != null) ? Arrays.copyOf(startingStrands, startingStrands.length) : initStrands();
    }

    /**
     * Same as the full constructor with random starting offsets and strands.
     */
    public GibbsMotifFinder(int windowSize, int[][] seqBaseIndices, double[][] seqWindowProbs, double[] bgFreqs, boolean includePseudoCountsInFinalState, GibbsStopMonitor criteria) {
        this(null, null, windowSize, seqBaseIndices, seqWindowProbs, bgFreqs, includePseudoCountsInFinalState, criteria);
    }

    /**
     * The offsets are the starting indices for each sequence that should be masked - false is returned when
     * no more windows are available for masking, at which point these are reset.
     */
    public boolean addWindowMasks(List<Set<Integer>> offsets, int shiftSizeToMask) {
        // Entry i of offsets applies to sequence i, so the list may be shorter than the number of
        // sequences.
        for (int seqIndex = 0; seqIndex < offsets.size(); seqIndex++) {
            for (Integer offset : offsets.get(seqIndex)) {
                int maxOffset = seqBaseIndices[seqIndex].length - windowSize;
                // Masks every start within shiftSizeToMask of the given offset, clipped to valid
                // starts; e.g. offset 10, shift 2, length 30, window 8 gives maxOffset 22 and
                // masks 8 to 12.
                for (int j = offset - shiftSizeToMask; j <= offset + shiftSizeToMask; j++) {
                    if (j < 0 || j > maxOffset) continue;
                    maskedOffsets.get(seqIndex).add(j);
                }
            }
        }
        // Saturation is checked first because it clears full mask sets; only then can
        // adjustOffsetsToAvoidMasks be sure each sequence has an unmasked start to move to.
        boolean saturated = windowMasksSaturated();
        adjustOffsetsToAvoidMasks();
        return !saturated;
    }

    /**
     * Moves any sequence whose current start has just become masked to a random unmasked start,
     * leaving its strand as it was.
     */
    private void adjustOffsetsToAvoidMasks() {
        for (int seqIndex = 0; seqIndex < seqBaseIndices.length; seqIndex++) {
            Set<Integer> masks = maskedOffsets.get(seqIndex);
            if (masks.contains(offsetsPlus[seqIndex])) {
                offsetsPlus[seqIndex] = getUnmaskedRandomOffset(seqIndex);
            }
        }
    }

    /**
     * Has a side effect: a sequence with no unmasked start left gets its mask set cleared, so the
     * method returns true at most once per saturation.
     */
    public boolean windowMasksSaturated() {
        boolean saturated = false;
        for (int seqIndex = 0; seqIndex < seqBaseIndices.length; seqIndex++) {
            int numOffestsMasked = maskedOffsets.get(seqIndex).size();
            // Valid starts number length minus windowSize plus one, e.g. length 50 and window 10
            // give 41; with 41 masked, none remain. This assumes masked entries are all valid
            // starts, as addWindowMasks ensures.
            int numAvailableWindows = seqBaseIndices[seqIndex].length - windowSize + 1 - numOffestsMasked;
            if (numAvailableWindows <= 0) {
                saturated = true;
                maskedOffsets.get(seqIndex).clear();
            }
        }
        return saturated;
    }

    private boolean[] initStrands() {
        boolean[] strands = new boolean[seqBaseIndices.length];
        for (int i = 0; i < strands.length; i++) {
            strands[i] = rand.nextBoolean();
        }
        return strands;
    }

    private int[] initIndices() {
        int[] indices = new int[seqBaseIndices.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = getUnmaskedRandomOffset(i);
        }
        return indices;
    }

    /**
     * Picks a start uniformly among the unmasked ones; callers need at least one to be unmasked.
     */
    private int getUnmaskedRandomOffset(int seqIndex) {
        int seqLength = seqBaseIndices[seqIndex].length;
        Set<Integer> masks = maskedOffsets.get(seqIndex);
        // The threshold is 75% of the sequence length, not of the window count. Length 100, window
        // 10 and 80 masks exceed 75, so the 11 free starts out of 91 are listed and one is drawn.
        // Below that, random draws repeat until an unmasked start comes up.
        if (masks.size() > seqLength * .75) {
            List<Integer> unmasked = new ArrayList<>(seqLength - masks.size());
            for (int i = 0; i <= seqLength - windowSize; i++) {
                if (!masks.contains(i)) unmasked.add(i);
            }
            return unmasked.get(rand.nextInt(unmasked.size()));
        } else {
            int o = rand.nextInt(seqLength - windowSize + 1);
            while (masks.contains(o)) {
                o = rand.nextInt(seqLength - windowSize + 1);
            }
            return o;
        }
    }

    /**
     * Runs Gibbs sampling steps until the stop monitor returns true, updating offsets, strands,
     * the current matrix and the iteration count; any exception ends the run and is only printed.
     */
    public void iterate() {

        int numSeqsToUseForFreqMatrix = (int) Math.round(seqBaseIndices.length * percentageOfSequencesToUseForMatrix);
        // The weighted overload used in the loop scores sequences with currentPatternBaseFreqs, so
        // an unweighted matrix from all sequences has to exist before the first step.
        currentPatternBaseFreqs = getFreqMatrix(offsetsPlus, strands, -1, bgFreqs, true);
        try {
            int index = rand.nextInt(seqBaseIndices.length);
            do {
                // Rebuilds the matrix without the sequence about to be resampled, so its own
                // window does not bias its new placement.
                currentPatternBaseFreqs = getFreqMatrix(numSeqsToUseForFreqMatrix, offsetsPlus, strands, index, bgFreqs, true, true);
                // About one step in ten tries up to ten whole-alignment shifts, stopping at the
                // first shift that does not improve the rank sums.
                if (rand.nextDouble() < .1) {
                    int numberShifts = 0;
                    while (numberShifts < 10 && tryPhaseShift(index)) {
                        numberShifts++;
                    }
                }
                // sample
                offsetsPlus[index] = sampleSequence(index);
                iterations++;

                // Nine steps in ten move on to the next sequence, wrapping at the end; the rest
                // jump to a random one.
                if (rand.nextDouble() < .9) {
                    index++;
                    index %= seqBaseIndices.length;
                } else {
                    index = rand.nextInt(seqBaseIndices.length);
                }
            } while (!stop());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean stop() {
        return criteria.stop(this);
    }

    /**
     * Returns a strand-symmetric background: half the A+T share goes to a and to t, half the G+C
     * share to c and to g, each floored at 0.0001. N codes are skipped. Without ignoreOffsets,
     * bases inside each sequence's current window are left out.
     */
    private double[] updateBackground(int excludeIndex, boolean ignoreOffsets) {
        int[] counts = new int[4];
        for (int seqIndex = 0; seqIndex < seqBaseIndices.length; seqIndex++) {
            if (seqIndex != excludeIndex) {
                int[] charToInt = seqBaseIndices[seqIndex];
                for (int baseIndex = 0; baseIndex < charToInt.length; baseIndex++) {
                    if (ignoreOffsets || baseIndex < offsetsPlus[seqIndex] || baseIndex >= offsetsPlus[seqIndex] + windowSize) {
                        int base = charToInt[baseIndex];
                        if (base != -1) counts[base]++;
                    }
                }
            }
        }
        int ttl = 0;
        for (int i = 0; i < counts.length; i++) {
            ttl += counts[i];
        }
        // E.g. counts a 30, c 20, g 20, t 30 give AT = 60 / 2 / 100 = 0.3 and GC = 0.2, so {0.3,
        // 0.2, 0.2, 0.3}.
        double AT = Math.max(.0001, (counts[0] + counts[3]) / 2d / ttl);
        double GC = Math.max(.0001, (counts[1] + counts[2]) / 2d / ttl);
        return new double[]{AT, GC, GC, AT};
    }

    /**
     * Tries sliding every window except excludeIndex's one step either way. Each candidate matrix
     * is built without excludeIndex, and every sequence, including the excluded one at its current
     * window, is scored under it. The candidate whose rank sum beats the current arrangement's by
     * more is adopted. Returns whether a shift was taken.
     */
    private boolean tryPhaseShift(int excludeIndex) {
        int[] newOffSetsLeft = new int[offsetsPlus.length];
        int[] newOffSetsRight = new int[offsetsPlus.length];
        System.arraycopy(offsetsPlus, 0, newOffSetsLeft, 0, offsetsPlus.length);
        System.arraycopy(offsetsPlus, 0, newOffSetsRight, 0, offsetsPlus.length);
        // Left means one step toward the motif's start in the window's own orientation: a lower
        // offset on the plus strand, a higher one on the minus strand. A step onto a masked start
        // is undone, and a window at the edge wraps to the opposite end unless that end is masked.
        for (int i = 0; i < newOffSetsLeft.length; i++) {
            Set<Integer> masks = maskedOffsets.get(i);
            if (i != excludeIndex) {
                int maxOffset = seqBaseIndices[i].length - windowSize;
                if (strands[i]) {
                    if (newOffSetsLeft[i] > 0) {
                        newOffSetsLeft[i]--;
                        if (masks.contains(newOffSetsLeft[i]))
                            newOffSetsLeft[i]++; // don't shift left
                    } else if (newOffSetsLeft[i] != maxOffset && !masks.contains(maxOffset)) { // if not at the end, move to them end;
                        newOffSetsLeft[i] = maxOffset;
                    }
                } else if (!strands[i]) {
                    if (newOffSetsLeft[i] < maxOffset) {
                        newOffSetsLeft[i]++;
                        if (masks.contains(newOffSetsLeft[i])) newOffSetsLeft[i]--; // don't shift right
                    } else if (!masks.contains(0)) {
                        newOffSetsLeft[i] = 0;
                    }
                }
            }
        }
        // Mirror of the left shift: plus-strand windows move up, minus-strand windows move down,
        // with the same mask and wrap rules.
        for (int i = 0; i < newOffSetsRight.length; i++) {
            Set<Integer> masks = maskedOffsets.get(i);
            if (i != excludeIndex) {
                int maxOffset = seqBaseIndices[i].length - windowSize;
                if (strands[i]) {
                    if (newOffSetsRight[i] < maxOffset) {
                        newOffSetsRight[i]++;
                        if (masks.contains(newOffSetsRight[i])) newOffSetsRight[i]--; // don't shift right
                    } else if (!masks.contains(0)) {
                        newOffSetsRight[i] = 0;
                    }
                } else if (!strands[i]) {
                    if (newOffSetsRight[i] > 0) {
                        newOffSetsRight[i]--;
                        if (masks.contains(newOffSetsRight[i])) newOffSetsRight[i]++; // don't shift left
                    } else if (newOffSetsRight[i] != maxOffset && !masks.contains(maxOffset)) { // if not at the end, move to them end;
                        newOffSetsRight[i] = maxOffset;
                    }
                }
            }
        }

        double[][] testPatternLeft = getFreqMatrix(newOffSetsLeft, strands, excludeIndex, bgFreqs, true);
        double[][] testPatternRight = getFreqMatrix(newOffSetsRight, strands, excludeIndex, bgFreqs, true);

        // Scores are divided by sequence length; getRanks then zeroes any below 1 before ranking.
        double[] leftScore = getScores(testPatternLeft, MotifUtilities.reverseMatrix(testPatternLeft), newOffSetsLeft, strands, true);
        double[] rightScore = getScores(testPatternRight, MotifUtilities.reverseMatrix(testPatternRight), newOffSetsRight, strands, true);
        double[] currentScore = getScores(currentPatternBaseFreqs, MotifUtilities.reverseMatrix(currentPatternBaseFreqs), offsetsPlus, strands, true);
        double[] leftVsCurrent = getRanks(leftScore, currentScore);
        double[] rightVsCurrent = getRanks(rightScore, currentScore);
        double leftDiff = leftVsCurrent[0] - leftVsCurrent[1];
        double rightDiff = rightVsCurrent[0] - rightVsCurrent[1];
        // A shift is taken only when its rank sum is strictly higher than the current one; if both
        // gains are equal and positive, the right shift wins.
        if (Math.max(leftDiff, rightDiff) > 0) {
            if (leftDiff > rightDiff) {
                // Rebinding offsetsPlus means arrays previously returned by getOffSets stop
                // following the sampler.
                offsetsPlus = newOffSetsLeft;
                currentPatternBaseFreqs = testPatternLeft;
            } else {
                offsetsPlus = newOffSetsRight;
                currentPatternBaseFreqs = testPatternRight;
            }
            return true;
        }
        return false;
    }

    /**
     * Variant for finalized states that ignores masks and excludes no sequence. The parameters
     * shadow the fields of the same names, so the caller's offset array and matrix rows are
     * overwritten in place instead of the sampler's state. Strands are only read.
     */
    private boolean tryPhaseShiftFinalized(int[] offsetsPlus, boolean[] strands, double[][] currentPatternBaseFreqs, boolean addPseudo) {
        int[] newOffSetsLeft = new int[offsetsPlus.length];
        int[] newOffSetsRight = new int[offsetsPlus.length];
        System.arraycopy(offsetsPlus, 0, newOffSetsLeft, 0, offsetsPlus.length);
        System.arraycopy(offsetsPlus, 0, newOffSetsRight, 0, offsetsPlus.length);
        // Same one-step shifts and end wraps as tryPhaseShift, without mask checks.
        for (int i = 0; i < newOffSetsLeft.length; i++) {
            int maxOffset = seqBaseIndices[i].length - windowSize;
            if (strands[i]) {
                if (newOffSetsLeft[i] > 0) {
                    newOffSetsLeft[i]--;
                } else if (newOffSetsLeft[i] != maxOffset) { // if not at the end, move to them end;
                    newOffSetsLeft[i] = maxOffset;
                }
            } else if (!strands[i]) {
                if (newOffSetsLeft[i] < maxOffset) {
                    newOffSetsLeft[i]++;
                } else if (newOffSetsLeft[i] != 0) {
                    newOffSetsLeft[i] = 0;
                }
            }
        }
        for (int i = 0; i < newOffSetsRight.length; i++) {
            int maxOffset = seqBaseIndices[i].length - windowSize;
            if (strands[i]) {
                if (newOffSetsRight[i] < maxOffset) {
                    newOffSetsRight[i]++;
                } else if (newOffSetsRight[i] != 0) {
                    newOffSetsRight[i] = 0;
                }
            } else if (!strands[i]) {
                if (newOffSetsRight[i] > 0) {
                    newOffSetsRight[i]--;
                } else if (newOffSetsRight[i] != maxOffset) { // if not at the end, move to them end;
                    newOffSetsRight[i] = maxOffset;
                }
            }
        }

        // Pseudocounts follow addPseudo here, whereas tryPhaseShift always adds them.
        double[][] testPatternLeft = getFreqMatrix(newOffSetsLeft, strands, -1, bgFreqs, addPseudo);
        double[][] testPatternRight = getFreqMatrix(newOffSetsRight, strands, -1, bgFreqs, addPseudo);

        double[] leftScore = getScores(testPatternLeft, MotifUtilities.reverseMatrix(testPatternLeft), newOffSetsLeft, strands, true);
        double[] rightScore = getScores(testPatternRight, MotifUtilities.reverseMatrix(testPatternRight), newOffSetsRight, strands, true);
        double[] currentScore = getScores(currentPatternBaseFreqs, MotifUtilities.reverseMatrix(currentPatternBaseFreqs), offsetsPlus, strands, true);
        double[] leftVsCurrent = getRanks(leftScore, currentScore);
        double[] rightVsCurrent = getRanks(rightScore, currentScore);
        double leftDiff = leftVsCurrent[0] - leftVsCurrent[1];
        double rightDiff = rightVsCurrent[0] - rightVsCurrent[1];
        if (Math.max(leftDiff, rightDiff) > 0) {
            int[] newOffsets;
            double[][] newFM;
            if (leftDiff > rightDiff) {
                newOffsets = newOffSetsLeft;
                newFM = testPatternLeft;
            } else {
                newOffsets = newOffSetsRight;
                newFM = testPatternRight;
            }
            // Copying element by element, instead of rebinding, is what lets the caller see the
            // new offsets and matrix rows.
            for (int i = 0; i < newOffsets.length; i++) {
                offsetsPlus[i] = newOffsets[i];
            }
            for (int i = 0; i < newFM.length; i++) {
                currentPatternBaseFreqs[i] = newFM[i];
            }
            return true;
        }
        return false;
    }

    /**
     * For each sequence, writes into offsets and strands the start and strand with the highest
     * two-strand score under freqMatrix; masked starts are skipped only when useMasks is set.
     * Scoring falls back to the field background, not to the bgFreqs argument.
     */
    private void adjustToBestOffsetsAndStrands(double[][] freqMatrix, double[] bgFreqs, int[] offsets, boolean[] strands, boolean useMasks) {
        for (int seqIndex = 0; seqIndex < strands.length; seqIndex++) {
            Set<Integer> masks = maskedOffsets.get(seqIndex);
            int[] charToInt = seqBaseIndices[seqIndex];
            int seqLength = charToInt.length;
            double bestScore = Double.NEGATIVE_INFINITY;
            boolean bestStrand = true;
            int bestOffset = 0;
            double[][] revFreqMatrix = MotifUtilities.reverseMatrix(freqMatrix);
            int stopIndex = seqLength - windowSize + 1;
            for (int baseIndex = 0; baseIndex < stopIndex; baseIndex++) {
                if (useMasks && masks.contains(baseIndex)) continue;
                double[] scores = scoreSequence(seqIndex, charToInt, freqMatrix, revFreqMatrix, null, baseIndex);
                // Strict comparisons keep the earliest start on a tie, and the plus strand when
                // both strands tie at the same start.
                if (scores[0] > bestScore) {
                    bestScore = scores[0];
                    bestOffset = baseIndex;
                    bestStrand = true;
                }
                if (scores[1] > bestScore) {
                    bestScore = scores[1];
                    bestOffset = baseIndex;
                    bestStrand = false;
                }
            }
            offsets[seqIndex] = bestOffset;
            strands[seqIndex] = bestStrand;
        }
    }

    /**
     * Draws a new start for one sequence with probability proportional to its plus- and
     * minus-strand scores, and sets that sequence's strand as it goes.
     */
    private int sampleSequence(int seqIndex) {
        double cumulativeScores = 0;
        double minusCutoff = 0;
        int[] charToInt = seqBaseIndices[seqIndex];
        int seqLength = charToInt.length;
        double[] scoreBinsPlus = new double[seqLength - windowSize + 1];
        double[] scoreBinsMinus = new double[seqLength - windowSize + 1];
        Set<Integer> masks = maskedOffsets.get(seqIndex);
        double[][] revFreqMatrix = MotifUtilities.reverseMatrix(currentPatternBaseFreqs);
        int stopIndex = seqLength - windowSize + 1;
        for (int baseIndex = 0; baseIndex < stopIndex; baseIndex++) {
            // Masked starts keep zero weight in both bins, so they are never chosen except through
            // the last-bin fallback below.
            if (masks.contains(baseIndex)) continue;
            double[] scores = scoreSequence(seqIndex, charToInt, currentPatternBaseFreqs, revFreqMatrix, bgFreqs, baseIndex);
            scoreBinsPlus[baseIndex] = scores[0];
            scoreBinsMinus[baseIndex] = scores[1];
            cumulativeScores += (scores[0] + scores[1]);
            minusCutoff += scores[0];
        }
        // The plus bins fill [0, minusCutoff] and the minus bins the rest. E.g. plus {1, 3} and
        // minus {2, 4}: the total is 10 and the cutoff 4, so randD = 5.5 walks the minus bins from
        // 4, reaches 6 and returns start 0 on the minus strand.
        double randD = rand.nextDouble() * cumulativeScores;
        if (randD <= minusCutoff) {
            strands[seqIndex] = true;
            double currentD = 0;
            for (int i = 0; i < scoreBinsPlus.length; i++) {
                currentD += scoreBinsPlus[i];
                // Falling through to the last bin covers floating-point rounding that leaves randD
                // just above the final running total.
                if (randD <= currentD || i == scoreBinsPlus.length - 1) {
                    return i;
                }
            }
        } else {
            strands[seqIndex] = false;
            double currentD = minusCutoff;
            for (int i = 0; i < scoreBinsMinus.length; i++) {
                currentD += scoreBinsMinus[i];
                if (randD <= currentD || i == scoreBinsMinus.length - 1) {
                    return i;
                }
            }
        }
        // Reached only when the sequence has no window positions, so both bin arrays are empty.
        throw new IllegalArgumentException("Programmer Error");
    }

    /**
     * Returns the base with the lowest frequency at a matrix row, the lower code winning ties. 4
     * stays only if no entry is below Double.MAX_VALUE.
     */
    private int getMinFreqBaseIndex(int position, double[][] freqMatrix) {
        double min = Double.MAX_VALUE;
        int minIndex = 4;
        for (int base = 0; base < 4; base++) {
            if (freqMatrix[position][base] < min) {
                minIndex = base;
                min = freqMatrix[position][base];
            }
        }
        return minIndex;
    }

    /**
     * Returns the plus- and minus-strand scores of the window starting at startOffset.
     */
    private double[] scoreSequence(int seqIndex, int[] charIndices, double[][] freqMatrixPlus, double[][] freqMatrixMinus, double[] optionalBgFreqs, int startOffset) {

        /*windows with many Ns (>=25%) get a minimal score*/
        double pMotifPlus = 1;
        double pMotifMinus = 1;
        double pBackGround = 1;
        int numNs = 0;
        // sampleSequence passes the field background here; the other caller passes null, which
        // falls back to the same field.
        double[] bgs = (optionalBgFreqs == null) ? bgFreqs : optionalBgFreqs;
        // The window length comes from the matrix, so charIndices must hold at least startOffset
        // plus that many codes.
        int stopIndex = startOffset + freqMatrixPlus.length;
        for (int offset = startOffset; offset < stopIndex; offset++) {
            int baseIndex = charIndices[offset];
            // An N is scored as each matrix's least likely base at that row, floored at 0.1. The
            // background uses the base picked from the plus matrix for both strands.
            if (baseIndex == -1) {
                numNs++;
                int plusIndex = getMinFreqBaseIndex(offset - startOffset, freqMatrixPlus);
                int minusIndex = getMinFreqBaseIndex(offset - startOffset, freqMatrixMinus);
                pMotifPlus *= Math.max(.1, freqMatrixPlus[offset - startOffset][plusIndex]);
                pMotifMinus *= Math.max(.1, freqMatrixMinus[offset - startOffset][minusIndex]);
                // The minus matrix is indexed with the same plus-strand base code and row, so it
                // must already be oriented that way by the caller.
                pBackGround *= bgs[plusIndex];  //use the plus bgfreq
            } else {
                pMotifPlus *= freqMatrixPlus[offset - startOffset][baseIndex];
                pMotifMinus *= freqMatrixMinus[offset - startOffset][baseIndex];
                pBackGround *= bgs[baseIndex];
            }
        }
        // if there was at least one N, take the minimum frequency base in the freqMatrix at that location
        if (numNs > 0) {
            // E.g. a window of 8 with 2 Ns reaches the 25% limit and gets Double.MIN_NORMAL on
            // both strands.
            if ((double) numNs / (double) freqMatrixPlus.length >= .25)
                return new double[]{Double.MIN_NORMAL, Double.MIN_NORMAL};
            // With any N, the precomputed window probability cannot be used, so the odds use the
            // product of per-base backgrounds instead.
            return new double[]{pMotifPlus / pBackGround, pMotifMinus / pBackGround};
        }
        return new double[]{pMotifPlus / seqWindowProbs[seqIndex][startOffset], pMotifMinus / seqWindowProbs[seqIndex][startOffset]};
    }

    /**
     * Single-matrix version used for per-sequence scores. Unlike the two-strand version, the
     * background for an N's chosen base is floored at 0.25.
     */
    private double scoreSequence(int seqIndex, int[] charIndices, double[][] freqMatrix, int startOffset) {
        int numNs = 0;
        double pMotif = 1;
        double pBackGround = 1;
        int stopIndex = startOffset + freqMatrix.length;
        for (int offset = startOffset; offset < stopIndex; offset++) {
            int baseIndex = charIndices[offset];
            if (baseIndex == -1) {
                numNs++;
                int index = getMinFreqBaseIndex(offset - startOffset, freqMatrix);
                pMotif *= Math.max(.1, freqMatrix[offset - startOffset][index]);
                pBackGround *= Math.max(.25, bgFreqs[index]);
            } else {
                pMotif *= freqMatrix[offset - startOffset][baseIndex];
                pBackGround *= bgFreqs[baseIndex];
            }
        }
        // if there was at least one N, take the minimum frequency base in the freqMatrix at that location
        if (numNs > 0) {
            if ((double) numNs / (double) freqMatrix.length >= .25) return Double.MIN_NORMAL;
            return pMotif / pBackGround;
        }
        return pMotif / seqWindowProbs[seqIndex][startOffset];
    }

    /**
     * Best odds a window could reach: the product over rows of the highest frequency-to-background
     * ratio. E.g. row {0.7, 0.1, 0.1, 0.1} over background {0.3, 0.2, 0.2, 0.3} contributes 0.7 /
     * 0.3, about 2.33.
     */
    public static double getMaxScore(double[][] freqMatrix, double[] bgFreqs, boolean isPlus) {
        double ratios = 1;
        for (int i = 0; i < freqMatrix.length; i++) {
            double bestRatio = Double.NEGATIVE_INFINITY;
            for (int base = 0; base < 4; base++) {
                double ratio = freqMatrix[i][base] / bgFreqs[base];
                if (ratio > bestRatio) bestRatio = ratio;
            }
            ratios *= bestRatio;
        }
        return ratios;
    }

    /**
     * Base-10 log odds per row and base; 0.6 over 0.3 gives log10 2, about 0.301, and a zero
     * frequency gives negative infinity.
     */
    public static double[][] getLODMatrix(double[][] freqMatrix, double[] bgFreqs) {
        double[][] lod = new double[freqMatrix.length][4];
        for (int pos = 0; pos < freqMatrix.length; pos++) {
            for (int base = 0; base < 4; base++) {
                double baseFrequency = freqMatrix[pos][base];
                double actualOverBackground = (baseFrequency / bgFreqs[base]);
                lod[pos][base] = Math.log(actualOverBackground) / Math.log(10);
            }
        }
        return lod;
    }

    /**
     * Unweighted count matrix from each sequence's current window, skipping excludeIndex (-1 skips
     * none), turned into frequencies by MotifUtilities.
     */
    public double[][] getFreqMatrix(int[] offsetsPlus, boolean[] strands, int excludeIndex, double[] bgFreqs, boolean addPseudo) {
        double[][] counts = new double[windowSize][4];
        double at = bgFreqs[0];
        double cg = bgFreqs[1];
        // Pseudocounts seed every row with the background weights, a, c, g, t as at, cg, cg, at.
        if (addPseudo) {
            for (int pos = 0; pos < counts.length; pos++) {
                counts[pos][0] = at;
                counts[pos][1] = cg;
                counts[pos][2] = cg;
                counts[pos][3] = at;
            }
        }
        for (int seqIndex = 0; seqIndex < seqBaseIndices.length; seqIndex++) {
            if (seqIndex != excludeIndex) {
                for (int pos = 0; pos < windowSize; pos++) {
                    int index;
                    if (strands[seqIndex]) {
                        index = seqBaseIndices[seqIndex][offsetsPlus[seqIndex] + pos];
                    } else {
                        // A minus-strand window is read from its far end and complemented. E.g.
                        // window 4 at offset 10: row 0 takes the base at 13, and a code 1 (c)
                        // there counts as 2 (g).
                        int adjustedPos = offsetsPlus[seqIndex] + (windowSize - 1) - pos;
                        index = seqBaseIndices[seqIndex][adjustedPos];
                        if (index != -1) index = 3 - index;
                    }
                    // An N adds the background weights, which sum to 1 for a symmetric background,
                    // instead of one whole count.
                    if (index == -1) { //if its an N, add psuedo counts
                        counts[pos][0] += at;
                        counts[pos][1] += cg;
                        counts[pos][2] += cg;
                        counts[pos][3] += at;
                    } else {
                        counts[pos][index]++;
                    }
                }
            }
        }
        return MotifUtilities.getFreqMatrixFromBaseCounts(counts);
    }

    /**
     * Like the unweighted overload, but sequences scoring below the minNumMotifs-th best score add
     * only score divided by that threshold per base. Scoring uses currentPatternBaseFreqs, so that
     * field must already be set.
     */
    public double[][] getFreqMatrix(int minNumMotifs, int[] offsetsPlus, boolean[] strands, int excludeIndex, double[] bgFreqs, boolean addPseudo, boolean normalizeScoresByLength) {
        // Every sequence is scored, including excludeIndex, so the excluded one still affects the
        // threshold.
        double[] scores = getScores(currentPatternBaseFreqs, MotifUtilities.reverseMatrix(currentPatternBaseFreqs), offsetsPlus, strands, normalizeScoresByLength);
        double[] sorted = Arrays.copyOf(scores, scores.length);
        Arrays.sort(sorted);
        // E.g. 8 scores and minNumMotifs 6 give sorted[2], the third lowest; a score of 0.5
        // against a threshold of 2 adds 0.25 per base, while ties with the threshold keep full
        // weight.
        double minFullWeightScore = sorted[Math.max(0, scores.length - minNumMotifs)];
        double[][] counts = new double[windowSize][4];
        double at = bgFreqs[0];
        double cg = bgFreqs[1];
        if (addPseudo) {
            for (int pos = 0; pos < counts.length; pos++) {
                counts[pos][0] = at;
                counts[pos][1] = cg;
                counts[pos][2] = cg;
                counts[pos][3] = at;
            }
        }
        for (int seqIndex = 0; seqIndex < seqBaseIndices.length; seqIndex++) {
            if (seqIndex != excludeIndex) {
                double countToAdd = 1.0;
                if (scores[seqIndex] < minFullWeightScore) countToAdd = scores[seqIndex] / minFullWeightScore;
                for (int pos = 0; pos < windowSize; pos++) {
                    int index;
                    if (strands[seqIndex]) {
                        index = seqBaseIndices[seqIndex][offsetsPlus[seqIndex] + pos];
                    } else {
                        int adjustedPos = offsetsPlus[seqIndex] + (windowSize - 1) - pos;
                        index = seqBaseIndices[seqIndex][adjustedPos];
                        if (index != -1) index = 3 - index;
                    }
                    // Ns still add full background weights whatever the sequence's weight is.
                    if (index == -1) { //if its an N, add psuedo counts
                        counts[pos][0] += at;
                        counts[pos][1] += cg;
                        counts[pos][2] += cg;
                        counts[pos][3] += at;
                    } else {
                        counts[pos][index] += countToAdd;
                    }
                }
            }
        }
        return MotifUtilities.getFreqMatrixFromBaseCounts(counts);
    }

    /**
     * Same as the unweighted overload, but only sequences flagged in includes contribute; includes
     * needs an entry per sequence.
     */
    public double[][] getFreqMatrix(int[] offsetsPlus, boolean[] strands, boolean[] includes, double[] bgFreqs, boolean addPseudo) {
        double[][] counts = new double[windowSize][4];
        double at = bgFreqs[0];
        double cg = bgFreqs[1];
        if (addPseudo) {
            for (int pos = 0; pos < counts.length; pos++) {
                counts[pos][0] = at;
                counts[pos][1] = cg;
                counts[pos][2] = cg;
                counts[pos][3] = at;
            }
        }
        for (int i = 0; i < seqBaseIndices.length; i++) {
            if (includes[i]) {
                for (int pos = 0; pos < windowSize; pos++) {
                    int index;
                    if (strands[i]) {
                        index = seqBaseIndices[i][offsetsPlus[i] + pos];
                    } else {
                        int adjustedPos = offsetsPlus[i] + (windowSize - 1) - pos;
                        index = seqBaseIndices[i][adjustedPos];
                        if (index != -1) index = 3 - index;
                    }
                    if (index == -1) { //if its an N, add psuedo counts
                        counts[pos][0] += at;
                        counts[pos][1] += cg;
                        counts[pos][2] += cg;
                        counts[pos][3] += at;
                    } else {
                        counts[pos][index]++;
                    }
                }
            }
        }
        return MotifUtilities.getFreqMatrixFromBaseCounts(counts);
    }

    /**
     * Returns rank sums for two groups of scores ranked together. Scores below 1 are set to 0, so
     * they all tie at the bottom. E.g. {2, 0.5} and {3, 0.8} become {2, 0, 3, 0} with ranks {3, 1,
     * 4, 1}, giving sums 4 and 5.
     */
    public double[] getRanks(double[] scores1, double[] scores2) {
        double[] combined = new double[scores1.length + scores2.length];
        System.arraycopy(scores1, 0, combined, 0, scores1.length);
        System.arraycopy(scores2, 0, combined, scores1.length, scores2.length);
        for (int i = 0; i < combined.length; i++) {
            if (combined[i] < 1) combined[i] = 0;
        }
        // Ties take the lowest rank of the tied group, so two tied zeros both get rank 1 and the
        // next value gets rank 3.
        NaturalRanking ranking = new NaturalRanking(TiesStrategy.MINIMUM);
        double[] ranks = ranking.rank(combined);
        double[] sums = new double[2];
        for (int i = 0; i < scores1.length; i++) {
            sums[0] += ranks[i];
        }
        for (int i = scores1.length; i < combined.length; i++) {
            sums[1] += ranks[i];
        }
        return sums;
    }

    public double[] getCurrentScores(boolean normalizeByLength) {
        return getScores(currentPatternBaseFreqs, MotifUtilities.reverseMatrix(currentPatternBaseFreqs), offsetsPlus, strands, normalizeByLength);
    }

    /**
     * Scores each sequence's current window, using revFM for minus-strand windows; normalizing
     * divides by the whole sequence length, not the window, so 40 over length 200 gives 0.2.
     */
    public double[] getScores(double[][] fm, double[][] revFM, int[] offsetsPlus, boolean[] strands, boolean normalizeByLength) {
        double[] scores = new double[strands.length];
        if (normalizeByLength) {
            for (int i = 0; i < offsetsPlus.length; i++) {
                if (strands[i]) {
                    scores[i] = scoreSequence(i, seqBaseIndices[i], fm, offsetsPlus[i]) / seqBaseIndices[i].length;
                } else {
                    scores[i] = scoreSequence(i, seqBaseIndices[i], revFM, offsetsPlus[i]) / seqBaseIndices[i].length;
                }
            }
        } else {
            for (int i = 0; i < offsetsPlus.length; i++) {
                if (strands[i]) {
                    scores[i] = scoreSequence(i, seqBaseIndices[i], fm, offsetsPlus[i]);
                } else {
                    scores[i] = scoreSequence(i, seqBaseIndices[i], revFM, offsetsPlus[i]);
                }
            }
        }
        return scores;
    }

    /**
     * Sums 2 + Σ f·log2 f over rows, i.e. 2 bits minus each row's entropy, skipping zero
     * frequencies. A row {0.5, 0.5, 0, 0} adds 1 bit and a uniform row adds 0.
     */
    public static double getInfoContent(double[][] fm) {
        double bits = 0;
        for (int pos = 0; pos < fm.length; pos++) {
            double sumBits = 0;
            for (int base = 0; base < 4; base++) {
                double freq = fm[pos][base];
                if (freq != 0) sumBits += freq * (Math.log(freq) / Math.log(2));
            }
            bits += (2 + sumBits);
        }
        return bits;
    }

    public double getInfoContent() {
        return getInfoContent(currentPatternBaseFreqs);
    }

    public int getIterations() {
        return iterations;
    }

    /**
     * Returns the live array, which later sampling steps edit until a phase shift replaces it.
     */
    public int[] getOffSets() {
        return offsetsPlus;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void writeCurrentState() {
        System.out.println("ITERATION# " + iterations);
        System.out.println("Current Freq Matrix: ");
        writeFreqMatrix(currentPatternBaseFreqs);
        System.out.println("\nSEQS....");
        writeSeqs(offsetsPlus, strands);
        System.out.println("*******************************************************");
    }

    public void writeState(double[][] fm, int[] offsets, boolean[] strands) {
        System.out.println("Freq Matrix: ");
        writeFreqMatrix(fm);
        System.out.println("\nSEQS....");
        writeSeqs(offsets, strands);
        System.out.println("*******************************************************");
    }

    public static void writeFreqMatrix(double[][] fm) {
        for (int i = 0; i < fm.length; i++) {
            System.out.print("POS#" + (i + 1));
            for (int base = 0; base < 4; base++) {
                System.out.print("\t" + getLetterForIndex(base) + ": " + fm[i][base]);
            }
            System.out.print("\n");
        }
    }

    public void writeSeqs(int[] offsetsPlus, boolean[] strands) {
        String[] s = getWindowSeqs(offsetsPlus, strands);
        for (int i = 0; i < s.length; i++) {
            System.out.print("SEQ#" + (i + 1) + ": ");
            if (strands[i]) {
                System.out.println("{" + offsetsPlus[i] + "}\t[+] " + s[i]);
            } else {
                System.out.println("{" + offsetsPlus[i] + "}\t[-] " + s[i]);
            }
        }
    }

    public String[] getWindowSeqs(int[] offsetsPlus, boolean[] strands) {
        String[] seqs = new String[seqBaseIndices.length];
        for (int i = 0; i < seqs.length; i++) {
            // The strand flag is passed negated, so true asks MotifUtilities for the minus-strand
            // reading.
            seqs[i] = MotifUtilities.getSequenceFromCharIndices(seqBaseIndices[i], offsetsPlus[i], windowSize, !strands[i]);
        }
        return seqs;
    }

    /**
     * Codes outside 0 to 3, including -1 for N, print as 'n'.
     */
    public static char getLetterForIndex(int index) {
        switch (index) {
            case 0:
                return 'a';
            case 1:
                return 'c';
            case 2:
                return 'g';
            case 3:
                return 't';
        }
        return 'n';
    }

    /**
     * Any other character, including 'n' and upper case, maps to 4.
     */
    public static int getIndexForLetter(char lcLetter) {
        switch (lcLetter) {
            case 'a':
                return 0;
            case 'c':
                return 1;
            case 'g':
                return 2;
            case 't':
                return 3;
        }
        return 4;
    }

    /**
     * Returns the complement's code, matching 3 minus getIndexForLetter's result for a, c, g and
     * t.
     */
    public static int getIndexForLetterComplement(char lcLetter) {
        switch (lcLetter) {
            case 'a':
                return 3;
            case 'c':
                return 2;
            case 'g':
                return 1;
            case 't':
                return 0;
        }
        return 4;
    }

    public double[][] getCurrentPatternBaseFreqs() {
        return currentPatternBaseFreqs;
    }

    /**
     * Strands and offsets are copied, but the current matrix and background arrays are passed as
     * they are; the scores are length-normalized.
     */
    public IteratorState getCurrentState() {
        return new IteratorState(currentPatternBaseFreqs, Arrays.copyOf(strands, strands.length), bgFreqs, Arrays.copyOf(offsetsPlus, offsetsPlus.length), iterations, getCurrentScores(true), getInfoContent(currentPatternBaseFreqs));
    }

    /**
     * Builds a new state from a snapshot without changing it: each sequence is moved to its best
     * start and strand, ignoring masks, under the snapshot's matrix. The matrix is then rebuilt
     * from all sequences and up to ten whole shifts are applied. The result has no inclusion
     * flags, so it counts every sequence as included.
     */
    public IteratorState finalizeState(IteratorState state) {
        double[][] fm = state.getFrequencies();
        double[] bg = state.getBackground();
        int[] offsets = Arrays.copyOf(state.getOffsetsPlus(), state.getOffsetsPlus().length);
        boolean[] strands = Arrays.copyOf(state.getStrands(), state.getStrands().length);
        adjustToBestOffsetsAndStrands(fm, bg, offsets, strands, false);
        // From here on, pseudocounts follow the flag given at construction.
        fm = getFreqMatrix(offsets, strands, -1, bg, includePseudoCountsInFinalState);
        int numberShifts = 0;
        // tryPhaseShiftFinalized edits offsets and fm's rows in place, which is how accepted
        // shifts reach the state built below.
        while (numberShifts < 10 && tryPhaseShiftFinalized(offsets, strands, fm, includePseudoCountsInFinalState)) {
            numberShifts++;
        }
        IteratorState newState = new IteratorState(fm, strands, bg, offsets, state.getIterationNumber(), getScores(fm, MotifUtilities.reverseMatrix(fm), offsets, strands, true), getInfoContent(fm));
        return newState;
    }

    /**
     * Runs up to maxNumRounds culling rounds. Each starts from the previous result with every
     * sequence included again, so a sequence dropped earlier can be kept later. Returns null if
     * the first round changes nothing; otherwise returns the last state that changed.
     */
    public IteratorState getCulledIteratorStateIfChanged(int maxNumRounds, IteratorState state, double minPercentOfSeqsToKeep) {
        IteratorState bestState = state.getCopy();
        boolean foundNew = false;
        for (int i = 0; i < maxNumRounds; i++) {
            boolean[] includes = bestState.getIncludedCopy();
            bestState.makeAllIncluded();
            IteratorState cull = getLoopIteratorStateIfChanged(bestState, minPercentOfSeqsToKeep);
            // When a round changes nothing, the inclusion flags saved before the reset are put
            // back on the returned state.
            if (cull == null) {
                bestState.setIncludes(includes);
                break;
            }
            foundNew = true;
            bestState = cull.getCopy();
        }
        if (!foundNew) return null;
        return bestState;
    }

    /**
     * Greedily drops sequences whose removal raises the information content of the matrix built
     * from the kept windows, realigning windows after each pass. Returns null when nothing is
     * dropped.
     */
    public IteratorState getLoopIteratorStateIfChanged(IteratorState state, double minPercentOfSeqsToKeep) {
        int numSeqs = state.getNumSeqs();
        // E.g. 20 sequences at 0.5 keep at least 10, so at most 10 can go; at least two are always
        // kept.
        int minNumSeqsToKeep = (int) Math.max(2, Math.round(numSeqs * minPercentOfSeqsToKeep));
        int maxNumSeqsToDrop = numSeqs - minNumSeqsToKeep;
        boolean[] includes = state.getIncludedCopy();
        int numSeqsBeingKept = 0;
        for (int i = 0; i < includes.length; i++) if (includes[i]) numSeqsBeingKept++;
        // Nothing can be dropped if the kept count is already at or below the minimum.
        if (numSeqsBeingKept <= minNumSeqsToKeep) return null;
        boolean[] currentStrands = Arrays.copyOf(state.getStrands(), state.getStrands().length);
        int[] currentOffsets = Arrays.copyOf(state.getOffsetsPlus(), state.getOffsetsPlus().length);
        //are there any sequence that can be dropped?
        double[][] currentFM = getFreqMatrix(currentOffsets, currentStrands, includes, state.getBackground(), true);
        int numberOfIterations = 0;
        boolean noImprovement = false;
        // About a tenth of the allowed drops per pass, at least one: 10 allowed gives 1 per pass,
        // 50 gives 5.
        int numToDropPerPass = (int) Math.max(1.0, maxNumSeqsToDrop * .10);
        while (!noImprovement && numSeqsBeingKept > minNumSeqsToKeep) {
            double baselineImprovements = getInfoContent(currentFM);
            // The list's capacity keeps one pass from dropping more than it allows, and never
            // below the minimum kept count.
            BoundedValueList<Integer> indicesToDrop = new BoundedValueList<Integer>(Math.min(numToDropPerPass, numSeqsBeingKept - minNumSeqsToKeep), true);
            for (int i = 0; i < numSeqs; i++) {
                if (includes[i]) {
                    // Each included sequence is excluded in turn, and only a positive gain in
                    // information content makes it a candidate; its flag is restored before the
                    // next one is tried.
                    includes[i] = false;
                    double[][] fm = getFreqMatrix(currentOffsets, currentStrands, includes, state.getBackground(), true);
                    double info = getInfoContent(fm);
                    if (info - baselineImprovements > 0)
                        indicesToDrop.offer(i, info - baselineImprovements);
                    includes[i] = true;
                }
            }
            noImprovement = indicesToDrop.isEmpty();
            if (!noImprovement) {
                List<Integer> dropMe = indicesToDrop.getCurrentContentsAsList();
                for (Integer index : dropMe) {
                    numSeqsBeingKept--;
                    includes[index] = false;
                }
                currentFM = getFreqMatrix(currentOffsets, currentStrands, includes, state.getBackground(), true);
                // Every sequence, dropped ones included, is realigned to the matrix built from the
                // kept ones, so the next pass compares fresh windows.
                adjustToBestOffsetsAndStrands(currentFM, state.getBackground(), currentOffsets, currentStrands, false);
                numberOfIterations++;
            }
        }
        if (numberOfIterations == 0) return null;
        // The returned matrix uses the constructor's pseudocount flag, while the passes above
        // always used pseudocounts.
        currentFM = getFreqMatrix(currentOffsets, currentStrands, includes, state.getBackground(), includePseudoCountsInFinalState);
        IteratorState refined = new IteratorState(currentFM, currentStrands, Arrays.copyOf(state.background, state.background.length), currentOffsets, state.getIterationNumber(),
                getScores(currentFM, MotifUtilities.reverseMatrix(currentFM), currentOffsets, currentStrands, true),
                getInfoContent(currentFM));
        refined.setIncludes(includes);
        return refined;
    }

    /**
     * Inner class, so it needs an enclosing finder and scores against that finder's sequences.
     * Inclusion flags are created lazily as all true the first time they are needed.
     */
    public class IteratorState {
        private final double[][] frequencies;
        private final boolean[] strands;
        private final double[] background;
        private final double[] scores;
        private final int iterationNumber;
        private final int[] offsetsPlus;
        private final double info;
        private boolean[] included = null;
        private final int numSeqs;

        public IteratorState(double[][] frequencies, boolean[] strands, double[] background, int[] offsetsPlus, int iterationNumber, double[] scores, double info) {
            this.frequencies = frequencies;
            this.strands = strands;
            this.background = background;
            this.iterationNumber = iterationNumber;
            this.offsetsPlus = offsetsPlus;
            this.scores = scores;
            this.info = info;
            numSeqs = strands.length;
        }

        /**
         * Copies only the outer frequency array, so the copy shares its rows with this state.
         */
        public IteratorState getCopy() {
            IteratorState is = new IteratorState(Arrays.copyOf(frequencies, frequencies.length), Arrays.copyOf(strands, strands.length),
                    Arrays.copyOf(background, background.length), Arrays.copyOf(offsetsPlus, offsetsPlus.length), iterationNumber,
                    Arrays.copyOf(scores, scores.length), info);
            is.setIncludes(getIncludedCopy());
            return is;
        }

        public boolean[] getIncludedCopy() {
            if (included == null) makeAllIncluded();
            return Arrays.copyOf(included, included.length);
        }

        public int getNumIncluded() {
            if (included == null) makeAllIncluded();
            int num = 0;
            for (int i = 0; i < included.length; i++) {
                if (included[i]) num++;
            }
            return num;
        }

        /**
         * Counts included sequences whose unnormalized window score is above 1.
         */
        public int getNumContributingToMatrix() {
            if (included == null) makeAllIncluded();
            int num = 0;
            for (int i = 0; i < included.length; i++) {
                if (included[i]) {
                    if (getSeqScore(i) > 1) num++;
                }
            }
            return num;
        }

        public int getNumSeqs() {
            return numSeqs;
        }

        public void makeAllIncluded() {
            included = new boolean[numSeqs];
            for (int i = 0; i < included.length; i++) {
                included[i] = true;
            }
        }

        public void setInclusion(int index, boolean include) {
            if (included == null) makeAllIncluded();
            included[index] = include;
        }

        public void setIncludes(boolean[] includes) {
            included = Arrays.copyOf(includes, includes.length);
        }

        /**
         * Returns a row-by-row copy, so callers may change it freely.
         */
        public double[][] getFrequencies() {
            double[][] copy = new double[frequencies.length][5];
            for (int i = 0; i < copy.length; i++) copy[i] = Arrays.copyOf(frequencies[i], frequencies[i].length);
            return copy;
        }

        public boolean[] getStrands() {
            return Arrays.copyOf(strands, strands.length);
        }

        public double[] getBackground() {
            return Arrays.copyOf(background, background.length);
        }

        public int getIterationNumber() {
            return iterationNumber;
        }

        public int[] getOffsetsPlus() {
            return Arrays.copyOf(offsetsPlus, offsetsPlus.length);
        }

        /**
         * Unnormalized score of one sequence's window, using the reversed matrix for minus-strand
         * windows.
         */
        public double getSeqScore(int seqIndex) {
            if (strands[seqIndex])
                return scoreSequence(seqIndex, seqBaseIndices[seqIndex], frequencies, offsetsPlus[seqIndex]);
            else {
                return scoreSequence(seqIndex, seqBaseIndices[seqIndex], MotifUtilities.reverseMatrix(frequencies), offsetsPlus[seqIndex]);
            }
        }

        public double getInfoContent() {
            return info;
        }

        public String[] getWindowSeqsIsSlow() {
            return getWindowSeqs(offsetsPlus, strands);
        }

        /**
         * Better means a strictly higher rank sum when both states' scores are ranked together by
         * getRanks.
         */
        public boolean hasBetterScoresThan(IteratorState state) {
            double[] ranks = getRanks(scores, state.scores);
            return (ranks[0] > ranks[1]);
        }
    }
}
