/*
 * Builds a cancellable background task that scans sequences for hits of one motif at or above a
 * cutoff, filters them and, once the user confirms, stores them as a new location set with a data
 * set of their scores. The constructor only stores the owner, sets the task flags and assigns
 * heavyRunnable, which does all the work. When the score type is a single PValue, the cutoff is
 * first turned into a raw score threshold through a sampled distribution. The scan region comes
 * from an optional location constraint, or else from whole sequences, and can be narrowed by
 * alignment settings. The outcome is reported through success: null on cancel, empty result or
 * over-limit, true on completion, and false after an error, when a rollback is attempted on the
 * event dispatch thread.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.align.AlignmentManager;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.enums.SequenceDirection;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.ValuedLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.ScorableSeq;

import gui.menus.components.alignment.AlignmentConstraintSettings;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.BinnedWeightedDistribution;

public class ConvertMotifSetToDataSet extends DatabaseTask {

  /**
   * Written on the event dispatch thread by the verification dialog and read afterwards on the
   * worker thread; this works because invokeAndWait blocks until the dialog closes.
   */
  Boolean pressedYes = false;
  /**
   * Cap on stored hits. The scan checks it only before each location, so one location's hits can
   * push the count past it; any count above the cap aborts the import.
   */
  int maxNumberLocations = 8000000;


  /**
   * A null optionalLocationConstraint means whole sequences are scanned, and a null alignSettings
   * turns the alignment filter off. For a single PValue score type, cutoff is read as -log10 of a
   * p-value.
   */
  public ConvertMotifSetToDataSet(  final JComponent owner,
                                    final ScorableSeq motif,
                                    final LocationSet locationSet,
                                    final LocationSet optionalLocationConstraint,
                                    final double cutoff,
                                    final String dataSetName,
                                    final String dataSetDesc,
                                    final double[] optionalBGfrequencies,
                                    final AlignmentConstraintSettings alignSettings,
                                    final MotifLocationScoringSettings scoreSettings) {
    this.owner = owner;
    this.indeterminate = true;
    cancelSupported = true;

    heavyRunnable = new Runnable() {
      public void run() {
        DatabaseUpdater updater = DatabaseUpdater.getInstance();
        // This order fixes the order of motifLocations and scores, which must stay parallel for
        // the final data import.
        List<Sequence> sequences = AnnoIndex.getInstance().sequences_GET_ORDERED(locationSet.getSequenceSet());
        try {
          // //////////////////////////////////////////////////////////////////  
          // Run MotifSampler if single P-value, else straight to scan below //
          //  ////////////////////////////////////////////////////////////////  
          BinnedWeightedDistribution weightDistribution = null;
          double adjustedCutoff = cutoff;
          // weightDistribution stays null unless this is PValue; the later -log10 conversion is
          // guarded by the same test, so it is never read when null.
          MotifScoreType scoreType = scoreSettings.getScoreTypeIfSingle();
          if (scoreType == MotifScoreType.PValue) {
            MotifSamplerSetup sampler = new MotifSamplerSetup(scoreSettings,
                    motif, dialog, ConvertMotifSetToDataSet.this);
            sampler.calculateMarkov();
            // Cancellation is polled between the two sampler steps, and each cancel ends the task
            // with success null.
            if (isCancelRequested()) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }
            Map<ScorableSeq, BinnedWeightedDistribution> motif2dist = sampler.loadDistributions();
            if (isCancelRequested()) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }
            weightDistribution = motif2dist.get(motif);
            // For example, cutoff 3 gives a frequency of 10^-3 = 0.001, and the score the
            // distribution returns for that frequency becomes the raw threshold passed to the
            // scan.
            adjustedCutoff = weightDistribution.getValueFromFrequencyEqualOrHigher(Math.pow(10, -cutoff));
          }

          // ///////////////////////////////////////////////////////////////
          // Assign locations to scan (merged to prevent double-scoring    //
          //    of overlapping locations).                                 //
          //////////////////////////////////////////////////////////////////
          NonContinuousLocation scanRegion;
          if (optionalLocationConstraint != null) {
            dialog.setCurrent("--> Merging locations to prevent double-scoring (may take a while)...", null);
            scanRegion = new NonContinuousLocation(DatabaseFetcher.getInstance().locations_GET(optionalLocationConstraint));
            // This IOException reaches the catch block, so an empty constraint ends with success
            // false and an error message.
            if (scanRegion.isEmpty()) {
              throw new IOException("Submitted Location Set constraint contained no locations");
            }
          } else {
            dialog.setCurrent("--> Warning: Scan of full Sequence Set may take several minutes...", null);
            // With no constraint, each sequence in the set contributes one location from 1 to its
            // full length.
            List<Location> locs = new ArrayList<Location>();
            for (Sequence seq : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {
              locs.add(new Location(1, seq.getLength(), true, seq));
            }
            scanRegion = new NonContinuousLocation(locs);
          }

          // ///////////////////////////////////////////////////////////////
          // Additional step: Remove any locations failing to intersect   // 
          //     with alignment Location Set.                             //
          // ///////////////////////////////////////////////////////////////
          boolean alignConstraint = alignSettings != null;
          NonContinuousLocation alignLocations = null;
          AlignmentManager am = null;
          Double alignCutoff = null;
          if (alignConstraint) {
            // The score test uses the original cutoff argument, not adjustedCutoff. A cutoff at or
            // below zero lets every aligned sequence pass; otherwise, for example, cutoff 8 with
            // 75 percent gives 6.0.
            if (cutoff <= 0) {
              alignCutoff = Double.NEGATIVE_INFINITY;
            } else {
              alignCutoff = cutoff * (alignSettings.getOptionalPercentCutoff() / 100.0);
            }
            dialog.setCurrent("--> Align pass condition: " + alignSettings.summarizeAlignCondition(), null);
            dialog.setCurrent("--> Identifying valid regions with available alignment data...", null);
            List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignSettings.getAlignSet());
            alignLocations = new NonContinuousLocation(alignLocs);
            // Only regions that also have alignment data are scanned, and the AlignmentManager is
            // built from the same locations so hits inside them can fetch aligned sequences.
            scanRegion = NonContinuousLocation.getIntersection(scanRegion, alignLocations);
            am = new AlignmentManager(alignSettings.getAlignSet(), alignLocs);
            // An empty intersection is reported on the event dispatch thread, and the finally
            // block still runs cleanupDialog.
            if (scanRegion.isEmpty()) {
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  JOptionPane.showMessageDialog(dialog,
                          "No intersection between alignment Location Set and query Location Set.");
                }
              });
              success = null;
              return;
            }
          }

          // /////////////////////////////////////////////////////////////
          // SCAN TO FIND ALL LOCATIONS+DATA WITH SCORES ABOVE CUTOFF   //
          /////////////////////////////////////////////////////////////
          List<Location> motifLocations = new ArrayList<Location>();
          List<Double> scores = new ArrayList<Double>();
          for (Sequence sequence : sequences) {
            dialog.setCurrent("  --> Scanning regions on Sequence: " + sequence.getName(), null);
            for (Location location : scanRegion.getOrderedUnidirectionalLocationsForSequence(sequence)) {
              // Each location is scored in windows of at most 1,000,000 bases, which bounds how
              // much sequence one fetch loads.
              int CHUNK_SIZE = 1000000;
              int currentPosition = location.getMin();
              // This break leaves only the current sequence's loop, so each later sequence breaks
              // again at its first location.
              if (motifLocations.size() > maxNumberLocations) {
                break;
              }
              boolean done = false;
              while (!done) {
                if (isCancelRequested()) {
                  dialog.setCurrent("--> CANCELED (" + motifLocations.size() + " hits had been found)", null);
                  success = null;
                  return;
                }
                // The window end is clipped to the location; for min 1 and max 2,500,000 the first
                // window is 1 to 1,000,000.
                int end = Math.min(currentPosition + CHUNK_SIZE - 1, location.getMax());
                Location subLocation = new Location(currentPosition, end, true, sequence);
                List<ValuedLocation> locs = motif.scoreSequenceReturnHitsAboveOrEqualToCutoff(subLocation.getSequence(),
                        subLocation.getMin(), subLocation.attemptToFetchSequence(SequenceDirection.plusStrand), adjustedCutoff, true);
                for (ValuedLocation hit : locs) {
                  if (alignConstraint) {
                    // Aligned sequences come from the AlignmentManager for the hit, and the
                    // configured indices pick entries of the cleaned array, so each index must lie
                    // inside it.
                    String[] seqs = am.getSequencesIfAvailable(hit);
                    String[] cleanSeqs = AlignmentManager.removeRefGapsAndNullNonAlignedSeqs(seqs);
                    int[] validIndices = alignSettings.getIndices();
                    int validSequences = 0;
                    for (int i = 0; i < validIndices.length; i++) {
                      if (cleanSeqs[(validIndices[i])] != null) {
                        validSequences++;
                      }
                    }
                    // A hit is dropped when fewer of the selected sequences have usable alignment
                    // than the pass count requires.
                    if (validSequences < alignSettings.getNumRequiredToPass()) {
                      continue;
                    }
                    int numPassing = 0;
                    for (int i = 0; i < validIndices.length; i++) {
                      if (cleanSeqs[(validIndices[i])] != null) {
                        String seq = cleanSeqs[(validIndices[i])];
                        // Each aligned sequence is rescored on the same strand as the hit, and
                        // must reach alignCutoff to count toward the pass total.
                        double score = (hit.isPlusStrand()) ? motif.scoreSequencePlusStrand(seq) : motif.scoreSequenceMinusStrand(seq);
                        if (score >= alignCutoff) {
                          numPassing++;
                        }
                      }
                    }
                    if (numPassing < alignSettings.getNumRequiredToPass()) {
                      continue;
                    }
                  }
                  // Exactly one score is appended for every hit added, which keeps the two lists
                  // index-aligned.
                  motifLocations.add(hit);
                  if (scoreType == MotifScoreType.PValue) {
                    // Store the score as -log10 of its p-value
                    double score = hit.getValue();
                    // A hit whose raw score is negative infinity is stored as 0.
                    if (score == Double.NEGATIVE_INFINITY) {
                      score = 0;
                    } else {
                      // The upper-tail frequency of the raw score becomes the p-value. A zero is
                      // replaced by the lowest nonzero frequency so the logarithm stays finite;
                      // 0.0001, for example, is stored as 4.
                      double probability = weightDistribution.getFrequencyOfEqualOrHigher(score);
                      if (probability <= 0) {
                        probability = weightDistribution.getLowestNonZeroFrequencyEqualOrHigher();
                      }
                      score = -Math.log10(probability);
                    }
                    // Converted scores are capped at the same database maximum as raw ones.
                    scores.add(Math.min(StaticSettings.MAX_DOUBLE_FOR_DB, score));
                  } else {
                    // Cap scores at the largest value the database accepts
                    scores.add(Math.min(StaticSettings.MAX_DOUBLE_FOR_DB, hit.getValue()));
                  }
                }
                if (end == location.getMax()) {
                  done = true;
                } else {
                  // The next window starts L-2 bases before the old end, so the two windows share
                  // L-1 bases. With L 10 and end 1,000,000 the next start is 999,992, and every
                  // motif start position falls fully inside exactly one window.
                  currentPosition = end - motif.getLength() + 2;
                }
              }
            }
          }

          // //////////////////////////////////////////////////////////
          // USER VERIFICATION                                       //
          // //////////////////////////////////////////////////////////
          final int numMotifs = motifLocations.size();
          // Nothing is written when the cap is exceeded.
          if (numMotifs > maxNumberLocations) {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(dialog, "Motif count exceeded limit of " + NumberFormat.getInstance().format(maxNumberLocations) + ".  Try raising the cutoff");
              }
            });
            success = null;
            return;
          }
          if (numMotifs > 0) {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                Object[] options = {"Proceed", "Cancel"};
                String prefix;
                if (numMotifs == 1) {
                  prefix = "One Location";
                } else {
                  prefix = NumberFormat.getInstance().format(numMotifs) + " Locations";
                }
                int choice =
                        JOptionPane.showOptionDialog(dialog,
                        prefix + " passed cutoff. Add to database?",
                        "Verification", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                pressedYes = choice == JOptionPane.YES_OPTION;
              }
            });
            if (pressedYes == false) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }
          } else {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(dialog, "No motifs passed cutoff.");
              }
            });
            success = null;
            return;
          }

          // ////////////////////////////////////////////////////////////
          // DATABASE UPDATES ...                                      //
          // ////////////////////////////////////////////////////////////
          if (pressedYes) {
            DataType dataType;

            // FrequencyMotif hits use the LOD score type with range -2 to 10, and all others use
            // the PSAM type with range 0 to 1. A missing type is added, then fetched again so the
            // index's stored instance replaces the one built with id -1.
            if (motif.getMotifType() == MotifType.FrequencyMotif) {
              dataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(StaticSettings.DATATYPE_LOD_SCORE);
              if (dataType == null) {
                dataType = new DataType(-1,
                        StaticSettings.DATATYPE_LOD_SCORE,
                        "Likelihood score.",
                        ValueType.Decimal, -2d, 10d);
                updater.dataType_ADD(dataType);
                dialog.setCurrent("Entering LOD Score 'Data Type' into database...", null);
                dataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(StaticSettings.DATATYPE_LOD_SCORE);
                if (dataType == null) {
                  throw new Exception("Unable to create Data Type for LOD scores...");
                }
              }
            } else {
              dataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(StaticSettings.DATATYPE_PSAM_SCORE);
              if (dataType == null) {
                dataType = new DataType(-1,
                        StaticSettings.DATATYPE_PSAM_SCORE,
                        "Likelihood score.",
                        ValueType.Decimal, 0d, 1d);
                updater.dataType_ADD(dataType);
                dialog.setCurrent("Entering PSAM Score 'Data Type' into database...", null);
                dataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(StaticSettings.DATATYPE_PSAM_SCORE);
                if (dataType == null) {
                  throw new Exception("Unable to create Data Type for PSAM scores...");
                }
              }
            }
            cancelSupported = true;
            // The import order matters: the location set first, then its locations, then the data
            // set that refers to it, and finally the values keyed by location IDs.
            LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
            ClearingHouseForImport.importLocations(motifLocations.toArray(new Location[motifLocations.size()]), dialog, newLocationSet, optionalBGfrequencies);
            DataSet dataSet = ClearingHouseForImport.importDataSet(dialog,
                    new DataSet(null, newLocationSet,
                    dataType,
                    dataSetName, dataSetDesc));
            // The IDs are looked up with the same location array order, so locIDs[i] pairs with
            // scores[i].
            int[] locIDs = DatabaseFetcher.getInstance().location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(
                    newLocationSet, motifLocations.toArray(new Location[motifLocations.size()]));
            // The hit list is released before the data import, since only locIDs and scores are
            // still needed.
            motifLocations = null;
            ClearingHouseForImport.importData(
                    dialog, locIDs, scores.toArray(new Number[scores.size()]), dataSet);
          }
          success = true;
        } catch (final Exception workerException) {
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.setCurrent("--> An error has occurred.", null);
                // Rollback finds the new set through the input location set's name and the data
                // set through dataSetName, and removes both when present.
                LocationSet newLocationSet =
                        AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
                if (newLocationSet != null) {
                  try {
                    dialog.setCurrent("--> Rolling back database...", null);
                    DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
                    DataSet newDataSet =
                            AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dataSetName, null, true);
                    if (newDataSet != null) {
                      DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
                    }
                    dialog.setCurrent("    --> Rollback completed.", null);
                  } catch (Exception rollbackException) {
                    // A failed rollback is logged at SEVERE, but the original error is still
                    // recorded and success is still set to false.
                    Logger.getLogger("log").log(Level.SEVERE, "", rollbackException);
                    dialog.setCurrent("--> Rollback failed.  Please send your 'errorlog.txt' file to the software author.", null);
                  }
                }
                errorMessage.add(workerException.getMessage());
                Logger.getLogger("log").log(Level.INFO, "MotifSet to DataSet", workerException);
                success = false;
              }
            });
          } catch (Exception invokeAndWaitException) {
            // If invokeAndWait itself fails, the original worker exception is logged and success
            // is left unchanged.
            invokeAndWaitException.printStackTrace();
            Logger.getLogger("log").log(Level.SEVERE, "Rollback Exception", workerException);
            return; // early exit from thread                               
          }
        } finally {
          // Runs on every exit, including each early return for cancel, empty result or refusal.
          cleanupDialog();
        }
      }
    };
  } // end constructor  
}
