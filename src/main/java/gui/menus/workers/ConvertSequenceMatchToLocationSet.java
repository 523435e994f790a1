/*
 * Finds matches of the sequence pattern in the browser settings and, after the user confirms,
 * stores them as a new location set. The background runnable first builds the regions to search
 * from the chosen search area: the whole selected sequence, the merged locations of a location
 * set, or every sequence of a sequence set. It then scans them with a detailed-repeat or
 * variable-length scanner, using separate plus- and minus-strand scanners when strand is observed.
 * The result is capped, checked for cancellation, optionally merged, and confirmed in a modal
 * dialog on the Swing event thread. Finally it is imported through ClearingHouseForImport. On any
 * exception, a location set with the target name is removed again.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import plot.browsers.sequence.SearchMode;
import plot.browsers.sequence.SequenceBrowserMenu;
import plot.browsers.sequence.SequenceBrowserSettings;

import utilities.sequence.SeqScannable;
import utilities.sequence.SequenceScannerDetailed;
import utilities.sequence.SequenceScannerVarLength;

public class ConvertSequenceMatchToLocationSet extends DatabaseTask {
    /**
     * Set on the event thread inside invokeAndWait and read by the worker thread once that call
     * returns, so it carries the user's answer across threads.
     */
    boolean pressedYes = false;
    
    public ConvertSequenceMatchToLocationSet( final JComponent owner,
								    			  final LocationSet locationSet,
								    			  final SequenceBrowserSettings sbSettings,
								    			  final boolean mergeOverlappingMatches,
								    			  final boolean observeLocationSetDirectionality,
                                                  final double[] optionalBGfrequencies) {
		
		// All work happens inside heavyRunnable; the constructor only configures the task as an
		// indeterminate, cancellable operation.
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		heavyRunnable = new Runnable() {
            
			
			public void run() {
				try {
                    dialog.setCurrent("  --> Fetching Locations for scanning...", null);
                    SequenceBrowserMenu.SearchArea sa = sbSettings.getSearchArea();
                    // Separate strand scans are needed only when searching a location set while
                    // observing its strands; the other areas always produce plus-strand locations
                    // covering whole sequences.
                    boolean needDual = sa == SequenceBrowserMenu.SearchArea.LocationSet && observeLocationSetDirectionality;
                    List<Location> locations = new ArrayList<Location>();
                    List<Location> minusLocations = new ArrayList<Location>();  //used only when needDual == true
                    if (sa == SequenceBrowserMenu.SearchArea.FullSequence) {
                        Sequence seq = sbSettings.getOptionalSelectedSequence();
                        locations.add(new Location(1,seq.getLength(),true,seq));
                        
                    } else if (sa == SequenceBrowserMenu.SearchArea.LocationSet) {
                        if (!observeLocationSetDirectionality) {
                            // Strand is ignored here, so all locations of the set are merged into
                            // plus-strand regions and scanned as one list.
                            locations = NonContinuousLocation.getMergedLocationsAsAllPlusStrand(DatabaseFetcher.getInstance().locations_GET(sbSettings.getOptionalLocationSet()),false);
                        } else {
                            List<Location> preMergeLocations = DatabaseFetcher.getInstance().locations_GET(sbSettings.getOptionalLocationSet());
                            if (sbSettings.isPlusStrand()) {
                                // A copy is passed, so preMergeLocations itself stays available
                                // for the minus-strand merge below.
                                locations = NonContinuousLocation.getMergedLocationsAsAllPlusStrand(new ArrayList<Location>(preMergeLocations),true,false,false);
                            }
                            if (sbSettings.isMinusStrand()) {
                                minusLocations = NonContinuousLocation.getMergedLocationsAsAllPlusStrand(preMergeLocations,false,true,false);
                            }
                        }
                        
                    } else if (sa == SequenceBrowserMenu.SearchArea.SequenceSet) {
                        for (Sequence ca : AnnoIndex.getInstance().sequences_GET_ORDERED(locationSet.getSequenceSet())) {
                            locations.add(new Location(1,ca.getLength(),true,ca));
                        }
                    } else {
                        // Any other search area ends in the catch block as a failed creation.
                        throw new SQLException("Programmer Error!");
                    }
                    // The first cancellation point comes after the database fetch and before any
                    // scanner is built; success is left null, as on every cancel path.
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.",null);
                        success = null;
                        return;
                    }
                    
                    SeqScannable scanner;
                    SeqScannable scannerMinus = null;
                    SearchMode sm = sbSettings.getSearchMode();
                    if (sm == SearchMode.DeatiledRepeat) {
                        
                        // In dual mode each scanner receives an explicit pair of strand flags
                        // (true,false for plus, false,true for minus) instead of reading the
                        // strand choice from the settings object.
                        if (needDual) {
                            scanner = new SequenceScannerDetailed(locations,sbSettings.getSequence(),true,false,sbSettings.getRepeatType(),(sbSettings.isAllowOverlap()));
                            if (sbSettings.isMinusStrand()) {
                                scannerMinus = new SequenceScannerDetailed(minusLocations,sbSettings.getSequence(),false,true,sbSettings.getRepeatType(),(sbSettings.isAllowOverlap()));
                            }
                        } else {
                            scanner = new SequenceScannerDetailed(locations,sbSettings);
                        }

                    } else {
                        
                        if (needDual) {
                            scanner = new SequenceScannerVarLength(locations, sbSettings.getSequence(), true, false,sbSettings.getOptionalMinGapVal(),
                                                sbSettings.getOptionalMaxGapVal(), sbSettings.getSearchMode(), sbSettings.getRepeatType(), 
                                                (sbSettings.isAllowOverlap()), sbSettings.isIupacLiteral());
                            if (sbSettings.isMinusStrand()) {
                                scannerMinus = new SequenceScannerVarLength(minusLocations, sbSettings.getSequence(), false, true, sbSettings.getOptionalMinGapVal(),
                                                sbSettings.getOptionalMaxGapVal(), sbSettings.getSearchMode(), sbSettings.getRepeatType(), 
                                                (sbSettings.isAllowOverlap()), sbSettings.isIupacLiteral());
                            }
                            
                            
                        } else {
                            scanner = new SequenceScannerVarLength(locations,sbSettings);
                        }
                        
                    }
                    // Cancel listeners are registered before scanning starts, so a cancel request
                    // can reach a scanner while it is running in the foreground.
                    addCancelListener(scanner);
                    // scannerMinus is only non-null in exactly this case, which the guard mirrors.
                    if (needDual && sbSettings.isMinusStrand()) {
                        addCancelListener(scannerMinus);
                    }
                    
                    
                    dialog.setCurrent("  --> Scanning Locations for matches (may take a while)...",null);
                    
                    List<Location> hits;
                    
                    if (needDual) {
                        hits = new ArrayList<Location>();
                        if (sbSettings.isPlusStrand()) {
                            // The plus-strand scan may use the whole hit budget.
                            hits.addAll(scanner.startScanInForeground(MAX_NUMBER_HITS));
                        }
                        if (sbSettings.isMinusStrand()) {
                            // The minus-strand scan gets only what is left; for example, 9,999,000
                            // plus hits leave a limit of 1,000 for the minus strand, so the
                            // combined list never asks for more than MAX_NUMBER_HITS.
                            hits.addAll(scannerMinus.startScanInForeground(MAX_NUMBER_HITS-hits.size()));
                        }
                    } else {
                        hits = scanner.startScanInForeground(MAX_NUMBER_HITS);
                    }
                    // The search regions are no longer needed once scanning is done, and dropping
                    // the list releases them before the potentially large hit list is processed
                    // further.
                    locations.clear();
                    locations = null;
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        return;
                    }
                    int numHits = hits.size();
                    // The scans stop at the cap, so reaching it exactly is treated as overflow;
                    // the result may be incomplete and nothing is imported.
                    if (numHits >= MAX_NUMBER_HITS) {
                        dialog.setCurrent("  --> Search exceeded MAX number of matches (" + NumberFormat.getInstance().format(MAX_NUMBER_HITS) + ").", null);
                        dialog.setCurrent("--> CANCELED.",null);
                        success = null;
                        return;
                    }
                    
                    if (numHits == 0 ) {
                        dialog.setCurrent("  --> No sequence matches found!",null);
                        dialog.setCurrent("--> CANCELED.",null);
                        success = null;
                        return;
                    }
                    
                    // Merging runs only when it is requested and overlapping matches were allowed
                    // during the scan; numHits keeps the pre-merge count for the question below.
                    if (mergeOverlappingMatches && sbSettings.isAllowOverlap()) {
                         hits = NonContinuousLocation.getMergedLocationsAndPreserveStrandSpecificity(hits, false);
                    }
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        return;
                    }
                    final String question;
                    if (mergeOverlappingMatches && sbSettings.isAllowOverlap()) {
                        // The message shows both counts, for example "Found 1,200 matches (950
                        // after merging ovelaps)", formatted with the default locale's grouping.
                        question = "Found " + NumberFormat.getInstance().format(numHits) + 
                                " matches (" + NumberFormat.getInstance().format(hits.size()) + " after merging ovelaps).  Add to database?";
                    } else {
                        question = "Found " + NumberFormat.getInstance().format(numHits) + " matches.  Add to database?";
                    }
                    // invokeAndWait blocks this worker thread until the user answers, because
                    // Swing dialogs must run on the event thread.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            Object[] options = {"Proceed","Cancel"};
                            // "Cancel" is the default button; closing the window returns a value
                            // other than OK_OPTION, so it also counts as declining.
                            int n = JOptionPane.showOptionDialog(dialog,
                                question,
                                "Verification",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                options,
                                options[1]);
                                // "Proceed" sits at index 0, and showOptionDialog returns that
                                // index, which equals JOptionPane.OK_OPTION.
                                pressedYes = n == JOptionPane.OK_OPTION;
                            }
                        });
                    
                    if (!pressedYes) {
                        dialog.setCurrent("--> CANCELED.",null);
                        success = null;
                        return;
                    }
                    // The new set is created before its locations are imported; from here on a
                    // failure leaves a set to be removed in the catch block.
                    LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog,locationSet);
                    // The hits are copied to an array and the list is emptied, so only one copy is
                    // held during the import.
                    Location[] hitsAsArray = hits.toArray(new Location[hits.size()]);
                    hits.clear();
                    hits = null;
                    ClearingHouseForImport.importLocations(hitsAsArray, dialog, newLocationSet, optionalBGfrequencies);
                    success = true;
                    
				} catch(Exception e) {
					errorMessage.add("Location Set creation failed.");
					errorMessage.add(e.getMessage());
					// Rollback looks the set up by the requested name and removes it if one
					// exists, since the failure may have occurred after importLocationSet created
					// it.
					LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
					if (newLocationSet != null) {
						try {
							boolean removed = DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
							if (!removed) throw new Exception("Failed to remove annotation from database...");
						} catch (Exception e2) {
							// A failed removal is logged separately and reported as a severe
							// database error alongside the original failure.
							Logger.getLogger("log").log(Level.SEVERE, "Sequence Match --> Location Set severe...", e2);
							errorMessage.add("Severe database error.");
						} 
					}
                    Logger.getLogger("log").log(Level.SEVERE, "Sequence Match --> Location Set", e);
					success = false;
				} finally {
					// The finally block closes the progress dialog on every path, including
					// cancel, early return and failure.
					cleanupDialog();
				}
			}
		};
	}
    
    /**
     * The hit limit shared by the scans and the overflow check above.
     */
    private static int MAX_NUMBER_HITS = 10000000;
	
}
