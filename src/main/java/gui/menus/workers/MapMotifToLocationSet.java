/*
 * Scores a motif against every location of a LocationSet and saves the results as a new data set
 * of LOD scores, one value per location. All work runs inside the task's background runnable. For
 * p-value scoring it first builds a background Markov model and a sampled score distribution, then
 * scans each location's sequence. The scan either takes the plain motif score or requires support
 * from aligned genomes. The scores then pass to ClearingHouseForImport, and if an exception occurs
 * the partly created data set is removed by name on the Swing event thread.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.align.AlignmentManager;
import annotations.align.AlignmentWindowIterator;
import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.CompoundImportanceSampler;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.MotifWScorer;
import annotations.motifs.ScorableSeq;

import gui.menus.components.alignment.AlignmentConstraintSettings;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.BinnedWeightedDistribution;
import utilities.sequence.MarkovChain;

public class MapMotifToLocationSet extends DatabaseTask {
    /**
     * When true, every location left without a score (null) is stored as -10000.0 just before
     * import. This is why the summary message says the remainder get -10,000.
     */
    private static boolean scoreNullsAsNegativeTenThousand = true;

    /**
     * The constructor only sets task fields and builds heavyRunnable; no scoring happens until
     * that runnable is run. alignSettings may be null, which switches off the alignment constraint
     * entirely.
     */
    public MapMotifToLocationSet(JComponent owner,
                                 final ScorableSeq motif,
                                 final LocationSet locationSet,
                                 final String dataSetName, final String dataSetDesc,
                                 final AlignmentConstraintSettings alignSettings, final boolean doPerLocationAlignmentCalc,
                                 final MotifLocationScoringSettings scoreSettings) {

        this.owner = owner;
        // Progress is shown as indeterminate. The runnable polls isCancelRequested() at chunk and
        // location boundaries and sets success to null when it stops early, keeping a cancel
        // distinct from a failure (false).
        indeterminate = true;
        cancelSupported = true;

        heavyRunnable = new Runnable() {
            public void run() {
                DatabaseUpdater du = DatabaseUpdater.getInstance();
                try {
                    // load background set or create markov model, if necessary
                    MotifScoreType scoreType = scoreSettings.getScoreTypeIfSingle();
                    double[] bgFreqs = scoreSettings.getBackgroundFrequencies();
                    MarkovChain markov = null;
                    BinnedWeightedDistribution weightDistribution = null;
                    // Only the PValue type needs a background model and score distribution. Every
                    // other type leaves markov and weightDistribution null and goes straight to
                    // scoring.
                    if (scoreType == MotifScoreType.PValue) {
                        int order = scoreSettings.getMarkovOrder();
                        // Order 0 builds the chain straight from the supplied background
                        // frequencies. Any other order trains a chain of that order on the
                        // sequences of the chosen background source.
                        if (order != 0) {
                            dialog.setCurrent("--> Building Markov model...", null);
                            Annotated anno = scoreSettings.getBgSource();
                            List<Location> bgLocs;
                            // The background source is either a LocationSet read from the database
                            // or, in every other case, a sequence set whose sequences are taken as
                            // locations.
                            if (anno instanceof LocationSet) {
                                bgLocs = DatabaseFetcher.getInstance().locations_GET((LocationSet) anno);
                            } else // sequence set
                            {
                                bgLocs = AnnoIndex.getInstance().sequences_GET_AS_LOCATIONS((SequenceSet) anno);
                            }
                            markov = new MarkovChain(order, false);
                            // The background goes through NonContinuousLocation to get ordered
                            // unidirectional pieces to train on. bgLocs is nulled afterwards so
                            // the raw list is no longer held.
                            List<Location> nonOverlapping = new NonContinuousLocation(bgLocs).getOrderedUnidirectionalLocations();
                            bgLocs = null;
                            for (Location loc : nonOverlapping) {
                                // Long pieces are cut into chunks of up to 1,000,000 bases that
                                // overlap by order + 1. Every (order + 1)-mer the chain counts
                                // therefore sits whole in some chunk; at order 3, for example,
                                // neighbouring chunks share 4 bases.
                                List<Location> subLocations = Location.splitLocationForScan(loc, 1000000, order + 1);
                                for (Location subloc : subLocations) {
                                    if (isCancelRequested()) {
                                        dialog.setCurrent("--> CANCELED.", null);
                                        success = null;
                                        return;
                                    }
                                    // Only the plus strand is fed to the chain, and non-ACGT
                                    // characters are skipped rather than counted.
                                    markov.addStringSkipNonACGT(subloc.attemptToFetchSequence(SequenceDirection.plusStrand));
                                }
                            }
                        } else {
                            markov = new MarkovChain(bgFreqs);
                        }

                        dialog.setCurrent("--> Loading score distribution for p-value calculation...", null);
                        // The distribution has 5000 bins spanning -25.0 up to the motif's highest
                        // possible score, so every score the motif can reach has a bin.
                        weightDistribution = new BinnedWeightedDistribution(5000, -25.0, motif.getMaxPossibleScore());
                        CompoundImportanceSampler sampler = new CompoundImportanceSampler(
                                motif, markov, 8, weightDistribution, 2000, false);
                        // The sampler fills weightDistribution from motif scores under the Markov
                        // background and receives this task. Cancellation is checked as soon as
                        // loading returns, before the distribution is used.
                        sampler.loadDistribution(MapMotifToLocationSet.this);
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED.", null);
                            success = null;
                            return;
                        }
                        weightDistribution.finalize();
                    }

                    // initial settings
                    List<Location> locations = DatabaseFetcher.getInstance().locations_GET(locationSet);
                    // A null alignSettings means plain scoring; otherwise scores must also be
                    // backed by the aligned genomes.
                    boolean alignConstraint = alignSettings != null;
                    NonContinuousLocation alignLocations = null;
                    AlignmentManager am = null;
                    if (alignConstraint) {
                        dialog.setCurrent("--> Identifying valid regions with available alignment data...", null);
                        List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignSettings.getAlignSet());
                        // The alignment locations are kept as a NonContinuousLocation for
                        // intersection with each target, while the AlignmentManager hands out the
                        // aligned sequences of any covered piece.
                        alignLocations = new NonContinuousLocation(alignLocs);
                        am = new AlignmentManager(alignSettings.getAlignSet(), alignLocs);
                    }
                    if (scoreType == MotifScoreType.MaxScore) {
                        dialog.setCurrent("--> Finding maximum scores for " + locations.size() + " locations...", null);
                    } else if (scoreType == MotifScoreType.Cumulative) {
                        dialog.setCurrent("--> Finding cumulative scores for " + locations.size() + " locations...", null);
                    } else if (scoreType == MotifScoreType.WScore) {
                        dialog.setCurrent("--> Finding w-scores for " + locations.size() + " locations...", null);
                    } else if (scoreType == MotifScoreType.PValue) {
                        dialog.setCurrent("--> Finding -log10 p-values for " + locations.size() + " locations...", null);
                    }

                    // locIDs and scores are parallel arrays in the order of locations. Every path,
                    // including skips, sets scores[index] and increments index, so the two stay
                    // aligned.
                    int[] locIDs = new int[locations.size()];
                    Double[] scores = new Double[locations.size()];
                    int index = 0;
                    int numValidScores = 0;
                    int locationsCompletelyMissingAlignments = 0;
                    // The frequency matrix is fetched once here and reused for every W-score
                    // scorer built in the loop.
                    double[][] fmForWScore = motif.getFrequencyMatrix();
                    int numScoresAboveMaxForDatabase = 0;

                    // The alignment branch scores only with scoreSequenceGetMaxCheckBothStrands,
                    // whatever scoreType is, so the value stored is a max-based score and is not
                    // converted to a p-value.
                    if (alignConstraint) {
                        for (Location loc : locations) {
                            locIDs[index] = loc.getUNIQUE_ID();

                            // if the reference is shorter than the motif, skip
                            if (motif.getLength() > loc.getLength()) {
                                scores[index] = null;
                                index++;
                                continue;
                            }

                            // Only the parts of the location that have alignment data are scanned.
                            // A location with no overlap is counted and left null.
                            NonContinuousLocation intersect = NonContinuousLocation.getIntersection(alignLocations, new NonContinuousLocation(loc));
                            List<Location> culled = intersect.getOrderedUnidirectionalLocations();
                            if (culled.isEmpty()) {
                                locationsCompletelyMissingAlignments++;
                                scores[index] = null;
                                index++;
                                continue;
                            }

                            Double maxScore = null;
                            // In the default mode each motif-length alignment window is judged as
                            // a whole. The other mode compares the best reference score over the
                            // full location with each genome's best score over all aligned pieces.
                            if (!doPerLocationAlignmentCalc) {
                                for (Location subloc : culled) {
                                    // only search if the subsequence is at least as long as the motif
                                    if (motif.getLength() > subloc.getLength()) {
                                        continue;
                                    }

                                    String[] seqs = am.getSequencesIfAvailable(subloc);
                                    // Windows are as wide as the motif. window[0] is treated as
                                    // the reference row and the other rows as aligned genomes.
                                    AlignmentWindowIterator iter = new AlignmentWindowIterator(seqs, motif.getLength());
                                    int windowNum = 0;
                                    while (!iter.isAtEnd()) {
                                        String[] window = iter.getCurrentWindow();
                                        // The next window is found before the current one is
                                        // scored, so every continue below still moves the iterator
                                        // on and the loop cannot stall.
                                        iter.findNextWindow();
                                        windowNum++;

                                        // Gaps are removed from the reference before scoring.
                                        // NEGATIVE_INFINITY means no scorable match, so the window
                                        // is skipped.
                                        Double refScore = motif.scoreSequenceGetMaxCheckBothStrands(window[0].replaceAll("-", ""));
                                        if (refScore == Double.NEGATIVE_INFINITY) {
                                            refScore = null;
                                        }
                                        if (refScore == null) {
                                            continue;
                                        }
                                        // The final score is min(refScore, alignScore) and so
                                        // never exceeds refScore. A window whose reference cannot
                                        // beat the current maximum cannot raise it, which is why
                                        // its alignment rows are not examined.
                                        if (maxScore == null || refScore > maxScore) {
                                            String[] cleanSeqs = AlignmentManager.removeRefGapsAndNullNonAlignedSeqs(window);
                                            int[] validIndices = alignSettings.getIndices();
                                            int validSequences = 0;
                                            // Only the genome rows listed in alignSettings count.
                                            // Rows that removeRefGapsAndNullNonAlignedSeqs nulled
                                            // are not aligned there.
                                            for (int i = 0; i < validIndices.length; i++) {
                                                if (cleanSeqs[validIndices[i]] != null) {
                                                    validSequences++;
                                                }
                                            }
                                            // The window is dropped early when too few genomes are
                                            // present, before any of them is scored.
                                            if (validSequences < alignSettings.getNumRequiredToPass()) {
                                                continue;
                                            }
                                            List<Double> alignScores = new ArrayList<>();
                                            for (int i = 0; i < validIndices.length; i++) {
                                                if (cleanSeqs[validIndices[i]] != null) {
                                                    double subscore = motif.scoreSequenceGetMaxCheckBothStrands(cleanSeqs[validIndices[i]]);
                                                    if (subscore != Double.NEGATIVE_INFINITY) {
                                                        alignScores.add(subscore);
                                                    }
                                                }
                                            }
                                            // The count is checked again because genomes whose
                                            // score is NEGATIVE_INFINITY were not added.
                                            if (alignScores.size() < alignSettings.getNumRequiredToPass()) {
                                                continue;
                                            }
                                            Collections.sort(alignScores);
                                            // After an ascending sort, index size - N holds the
                                            // Nth highest score, where N is
                                            // getNumRequiredToPass(). For scores [2, 5, 7, 9] and
                                            // N = 2 it picks 7, so at least two genomes reach 7.
                                            // With refScore 8 the window's final score is min(8,
                                            // 7) = 7.
                                            Double alignScore = alignScores.get(alignScores.size() - alignSettings.getNumRequiredToPass());
                                            Double finalScore = Math.min(refScore, alignScore);
                                            if ((maxScore == null || finalScore > maxScore)) {
                                                maxScore = finalScore;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Per-location mode scores the whole location's plus-strand
                                // sequence for the reference, not just its aligned pieces. If
                                // nothing is scorable the location is stored as null.
                                Double refScore = motif.scoreSequenceGetMaxCheckBothStrands(loc.attemptToFetchSequence(SequenceDirection.plusStrand));
                                if (refScore == Double.NEGATIVE_INFINITY) {
                                    refScore = null;
                                }
                                if (refScore == null) {
                                    scores[index] = null;
                                    index++;
                                    continue;
                                }

                                List<Double> maxAlignScores = new ArrayList<>();

                                int[] alignIndices = alignSettings.getIndices();
                                for (int i = 0; i < alignIndices.length; i++) {
                                    // Each listed genome keeps its best score across all aligned
                                    // pieces of this location; a genome with no usable piece adds
                                    // nothing to maxAlignScores.
                                    Double maxAlignScore = null;

                                    int alignGenomeIndex = alignIndices[i];
                                    for (Location subloc : culled) {
                                        String[] seqs = am.getSequencesIfAvailable(subloc);
                                        // A genome's row can be null for a piece it does not
                                        // cover.
                                        if (seqs[alignGenomeIndex] != null) {
                                            String seq = seqs[alignGenomeIndex].replaceAll("-", "");

                                            // only search if the subsequence is at least as long as the motif
                                            if (seq.length() >= motif.getLength()) {
                                                Double alignScore = motif.scoreSequenceGetMaxCheckBothStrands(seq);
                                                if (alignScore == Double.NEGATIVE_INFINITY) {
                                                    alignScore = null;
                                                }
                                                if (alignScore != null && (maxAlignScore == null || alignScore > maxAlignScore)) {
                                                    maxAlignScore = alignScore;
                                                }
                                            }
                                        }
                                    }
                                    if (maxAlignScore != null) {
                                        maxAlignScores.add(maxAlignScore);
                                    }
                                }

                                // The same Nth-highest rule as the window mode applies here. If
                                // fewer than N genomes scored, maxScore stays null and the
                                // location gets no score.
                                if (maxAlignScores.size() >= alignSettings.getNumRequiredToPass()) {
                                    Collections.sort(maxAlignScores);
                                    Double alignScore = maxAlignScores.get(maxAlignScores.size() - alignSettings.getNumRequiredToPass());
                                    Double finalScore = Math.min(refScore, alignScore);
                                    if ((maxScore == null || finalScore > maxScore)) {
                                        maxScore = finalScore;
                                    }
                                }
                            }

                            if (maxScore != null) {
                                numValidScores++;
                            }
                            // Valid scores are capped at StaticSettings.MAX_DOUBLE_FOR_DB before
                            // storage; null stays null.
                            scores[index] = maxScore == null ? null : Math.min(StaticSettings.MAX_DOUBLE_FOR_DB, maxScore);
                            index++;

                            // In the alignment branch cancellation is checked once per location,
                            // after its score has been stored.
                            if (isCancelRequested()) {
                                dialog.setCurrent("--> CANCELED.", null);
                                success = null;
                                return;
                            }
                        }
                    } else {

                        // The branch without alignment supports all four score types and checks
                        // cancellation after each chunk.
                        for (Location loc : locations) {
                            locIDs[index] = loc.getUNIQUE_ID();

                            // if the reference is shorter than the motif, skip
                            if (motif.getLength() > loc.getLength()) {
                                scores[index] = null;
                                index++;
                                continue;
                            }

                            // split the location if longer than a threshold, overlapping by the motif length
                            int split = (scoreType == MotifScoreType.WScore) ? 10000 : 100000;
                            // max-based scores start from negative infinity, summed scores from zero
                            Double score = (scoreType == MotifScoreType.MaxScore || scoreType == MotifScoreType.PValue) ? Double.NEGATIVE_INFINITY : 0;
                            // Chunks are 10,000 bases for W-scores and 100,000 for the other
                            // types. With a 12-base motif, neighbouring chunks share 12 bases, so
                            // a site straddling a boundary is still seen whole.
                            List<Location> subLocations = Location.splitLocationForScan(loc, split, motif.getLength());
                            for (Location subLocation : subLocations) {
                                // Cumulative and W-scores add up over the chunks, while max and
                                // p-value keep the largest chunk maximum.
                                if (scoreType == MotifScoreType.Cumulative) {
                                    score += motif.scoreSequenceGetCumulativeCheckBothStrands(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand)));
                                } else if (scoreType == MotifScoreType.WScore) {
                                    // A new scorer is built for each chunk, but its weight
                                    // argument is taken from the full location length rather than
                                    // from the chunk.
                                    MotifWScorer scorer = new MotifWScorer(fmForWScore,
                                            MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand)),
                                            0, bgFreqs, 1.0 / loc.getLength(), true);
                                    score += scorer.getWScore();
                                } else // max score or p-value
                                {
                                    score = Math.max(score, motif.scoreSequenceGetMaxCheckBothStrands(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand)));
                                }

                                if (isCancelRequested()) {
                                    dialog.setCurrent("--> CANCELED.", null);
                                    success = null;
                                    return;
                                }
                            }
                            // The cap is applied before the p-value step, so for PValue it bounds
                            // the raw motif score. Each capped location is counted for the summary
                            // message.
                            if (score > 99999.0) {
                                score = 99999.0;
                                numScoresAboveMaxForDatabase++;
                            }
                            if (scoreType == MotifScoreType.PValue) {
                                // With no scorable window the p-value score is 0.0, the same as
                                // -log10(1).
                                if (score == Double.NEGATIVE_INFINITY) {
                                    score = 0.0;
                                } else {
                                    double p = weightDistribution.getFrequencyOfEqualOrHigher(score);
                                    // A zero tail frequency means the score lies beyond every
                                    // sampled bin. The smallest non-zero tail frequency is used
                                    // instead so that -log10 stays finite.
                                    if (p <= 0) {
                                        p = weightDistribution.getLowestNonZeroFrequencyEqualOrHigher();
                                    }
                                    if (scoreSettings.isApplyLengthCorrection()) {
                                        // The correction multiplies p by twice the location
                                        // length, about one test per position on each strand, and
                                        // clamps it at 1. For example, p = 1e-6 on a 500-base
                                        // location gives 1e-3 and a score of 3.
                                        p = Math.min(1, p * (2 * loc.getLength()));
                                    }
                                    score = -Math.log10(p);
                                }
                            }
                            scores[index] = score;
                            // A score still at NEGATIVE_INFINITY, for example a max score where no
                            // chunk matched, is stored as null and not counted as valid.
                            if (scores[index] == Double.NEGATIVE_INFINITY) {
                                scores[index] = null;
                            } else {
                                numValidScores++;
                            }
                            index++;
                        }
                    }

                    // If nothing scored, a modal message is shown on the event thread and the task
                    // ends with success false before any data type or data set is created. The
                    // finally block still cleans up the dialog.
                    if (numValidScores == 0) {
                        SwingUtilities.invokeAndWait(
                                new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(dialog, "No valid LOD scores found.  This may occur when the frequency matrix contains frequencies of '0', the sequence contains a large number of 'Ns', or if the Location Set contains no Locations (or Locations smaller than the motif).");
                                    }
                                });
                        success = false;
                        return;
                    }

                    // This counter only grows in the alignment branch, so without alignment the
                    // message is never shown.
                    if(locationsCompletelyMissingAlignments > 0) {
                        dialog.setCurrent("--> " + locationsCompletelyMissingAlignments + " of " + locations.size() + " Location(s) had no valid alignment.", null);
                    }
                    if (numScoresAboveMaxForDatabase > 0) {
                        dialog.setCurrent("--> " + numScoresAboveMaxForDatabase + " score(s) were reduced to the database maximum of 99,999.", null);
                    }
                    dialog.setCurrent("--> " + numValidScores + " of " + locations.size() + " Location(s) were assigned valid scores.", null);
                    if (numValidScores < locations.size()) {
                        dialog.setCurrent("    --> The remainder were assigned a score of -10,000.", null);
                    }

                    // does the data type exist?  create if necessary 
                    DataType lodDataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(StaticSettings.DATATYPE_LOD_SCORE);
                    // If the LOD data type is missing it is created with a decimal value type and
                    // a -2.0 to 10.0 range, then read back from the index. A failed read-back
                    // throws, which leads to the rollback in the catch block.
                    if (lodDataType == null) {
                        lodDataType = new DataType(-1, "LOD Score", "Likelihood score.", ValueType.Decimal, -2.0, 10.0);
                        du.dataType_ADD(lodDataType);
                        dialog.setCurrent("--> Entering LOD Score 'Data Type' into database...", null);
                        lodDataType = AnnoIndex.getInstance().dataType_GET_BY_NAME("LOD Score");
                        if (lodDataType == null) {
                            throw new Exception("Unable to create Data Type for LOD scores...");
                        }
                    }
                    // The data set is created before its values are imported. Rollback later finds
                    // it by dataSetName, so the name ties the two steps together.
                    DataSet dataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(null, locationSet, lodDataType, dataSetName, dataSetDesc));


                    if (scoreNullsAsNegativeTenThousand) {
                        // set null scores to -10000
                        for (int i = 0; i < scores.length; i++) {
                            if (scores[i] == null) {
                                scores[i] = -10000.0;
                            }
                        }
                    }

                    // Each scores[i] is imported for locIDs[i]; both arrays have one entry per
                    // location in locations.
                    ClearingHouseForImport.importData(dialog, locIDs, scores, dataSet);
                    success = true;
                } catch (Exception workerException) {
                    // Rollback runs on the Swing event thread while the worker waits, because it
                    // updates the dialog and the annotation index. It removes any data set already
                    // stored under dataSetName, records the exception message and sets success to
                    // false.
                    try {
                        SwingUtilities.invokeAndWait(
                                new Runnable() {
                                    public void run() {
                                        dialog.setCurrent("--> An error has occurred.", null);
                                        DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dataSetName, null, true);
                                        if (newDataSet != null) {
                                            try {
                                                DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
                                                dialog.setCurrent("    --> Rollback completed.", null);
                                            } catch (Exception e1) {
                                                Logger.getLogger("log").log(Level.SEVERE, "", e1);
                                                dialog.setCurrent("--> Rollback failed.  Please send your 'errorlog.txt' file to the software author.", null);
                                            }
                                        }
                                        errorMessage.add(workerException.getMessage());
                                        success = false;
                                        Logger.getLogger("log").log(Level.INFO, "Map Motif to LocationSet", workerException);
                                    }
                                });
                    } catch (Exception invokeAndWaitException) {
                        // This path is reached only if invokeAndWait itself fails, in which case
                        // no rollback was done. The original worker exception is what gets logged.
                        invokeAndWaitException.printStackTrace();
                        Logger.getLogger("log").log(Level.SEVERE, "Rollback Exception", workerException);
                    }

                } finally {
                    // The dialog is cleaned up on every exit, including the cancel returns, the
                    // no-valid-scores return and the error path.
                    cleanupDialog();
                }
            }
        };
    }
}
