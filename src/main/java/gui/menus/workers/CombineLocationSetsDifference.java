/*
 * Builds a new Location Set from the parts of a source region that no other chosen Location Set
 * covers, as a cancellable background database task. The constructor only sets up the task flags
 * and stores a Runnable that holds all the work. The source is either a stored Location Set or,
 * when null, one whole-length plus-strand Location per Sequence of the target SequenceSet. Each
 * other set's Locations are subtracted in turn, optionally per strand through getStrandLocs. The
 * result is imported through ClearingHouseForImport, and after an exception a partly created set
 * is removed again.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Takes the difference between this Location Set (and/or SequenceSet,
 * if the source Location Set is null) and zero or more other Location Sets within the same SequenceSet.
 */
public class CombineLocationSetsDifference extends DatabaseTask {
	public CombineLocationSetsDifference(JComponent owner, final LocationSet sourceLocationSetOrNullIfSeqSet, final List<LocationSet> locationSets, final LocationSet locationSetToCreate, final boolean treatStrandsSeparately,
			final boolean mergeAdjacentLocations, final double[] optionalBGfrequencies) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;

		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseFetcher ldf = DatabaseFetcher.getInstance();
				try {
					// With no other sets the source is subtracted from itself, and getName is
					// called on it directly, so this path needs a non-null source.
					if (locationSets.isEmpty())
						dialog.setCurrent("--> Taking self-subtraction of "+sourceLocationSetOrNullIfSeqSet.getName()+"...", null);
					else {
						// When the source is null, the label comes from the SequenceSet of the
						// first other set; the else branch guarantees that set exists.
						String name = (sourceLocationSetOrNullIfSeqSet == null ? locationSets.get(0).getSequenceSet().getName() : sourceLocationSetOrNullIfSeqSet.getName());
						dialog.setCurrent("--> Taking self-union of "+locationSets.size()+" Location Sets and subtracting from "+name+"...", null);
					}

					List<Location> sortedLocs;
					{
						List<Location> sourceLocations;
						if (sourceLocationSetOrNullIfSeqSet == null) {
							sourceLocations = new ArrayList<Location>();
							// Each Sequence becomes one plus-strand Location from 1 to its length,
							// so a sequence of length 5000 contributes 1..5000.
							for (Sequence seq : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSetToCreate.getSequenceSet()))
								sourceLocations.add(new Location(1, seq.getLength(), true, seq));
						}
						else
							sourceLocations = ldf.locations_GET(sourceLocationSetOrNullIfSeqSet);
						if (!locationSets.isEmpty()) {
							if (!treatStrandsSeparately) {
								dialog.setCurrent("  --> Processing all Locations as if they were on the plus strand...", null);
								// Strand is ignored here: all source Locations go into one
								// NonContinuousLocation, and every subtracted set is applied to it
								// whole.
								NonContinuousLocation ncl = new NonContinuousLocation(sourceLocations, mergeAdjacentLocations);
								for (int i=0; i<locationSets.size(); i++) {
									// Cancellation is checked once before each set's subtraction.
									// A null success marks a cancel, and the return still reaches
									// the finally block.
									if (isCancelRequested()) {
										dialog.setCurrent("--> CANCELED.", null);
										success = null;
										return;
									}
									dialog.setCurrent("    --> Subtracting "+locationSets.get(i).getName(), null);
									ncl.removeLocations(ldf.locations_GET(locationSets.get(i)));
									// Subtraction only removes coverage, so once nothing is left
									// the remaining sets are skipped.
									if (ncl.getNumberOfLocations() == 0)
										break;
									dialog.setCurrent("      --> Current count: "+ncl.getNumberOfLocations(), null);
								}
								sortedLocs = ncl.getOrderedUnidirectionalLocations();
							}
							else {
								dialog.setCurrent("  --> Processing Locations on plus strand...", null);
								// Each strand is handled by itself, so a minus-strand Location
								// never removes plus-strand coverage, and the reverse.
								NonContinuousLocation ncl = new NonContinuousLocation(getStrandLocs(sourceLocations, true), mergeAdjacentLocations);
								for (int i=0; i<locationSets.size(); i++) {
									if (isCancelRequested()) {
										dialog.setCurrent("--> CANCELED.", null);
										success = null;
										return;
									}
									dialog.setCurrent("    --> Subtracting "+locationSets.get(i).getName(), null);
									ncl.removeLocations(getStrandLocs(ldf.locations_GET(locationSets.get(i)), true));
									dialog.setCurrent("      --> Current count: "+ncl.getNumberOfLocations(), null);
								}
								// The plus-strand result is kept before ncl is reused for the
								// minus strand.
								sortedLocs = ncl.getOrderedUnidirectionalLocations();

								dialog.setCurrent("  --> Processing Locations on minus strand...", null);
								ncl = new NonContinuousLocation(getStrandLocs(sourceLocations, false), mergeAdjacentLocations);
								for (int i=0; i<locationSets.size(); i++) {
									if (isCancelRequested()) {
										dialog.setCurrent("--> CANCELED.", null);
										success = null;
										return;
									}
									dialog.setCurrent("    --> Subtracting "+locationSets.get(i).getName(), null);
									ncl.removeLocations(getStrandLocs(ldf.locations_GET(locationSets.get(i)), false));
									// The count shown is the finished plus-strand total added to
									// the minus-strand count so far.
									dialog.setCurrent("      --> Current count: "+(sortedLocs.size()+ncl.getNumberOfLocations()), null);
								}
								// Minus-strand Locations are appended after all plus-strand ones,
								// so the list is grouped by strand.
								sortedLocs.addAll(ncl.getOrderedUnidirectionalLocations(false));
							}
						}
						else {
							sortedLocs = new ArrayList<Location>();
							if (!treatStrandsSeparately) {
								dialog.setCurrent("  --> Processing all Locations as if they were on the plus strand...", null);
								// The boolean argument matches the strand being processed: true
								// here and for the plus strand, false for the minus strand.
								sortedLocs.addAll(NonContinuousLocation.getSelfSubtraction(sourceLocations, true, mergeAdjacentLocations));
							}
							else {
								dialog.setCurrent("  --> Processing plus strand...", null);
								sortedLocs.addAll(NonContinuousLocation.getSelfSubtraction(getStrandLocs(sourceLocations, true), true, mergeAdjacentLocations));

								dialog.setCurrent("  --> Processing minus strand...", null);
								sortedLocs.addAll(NonContinuousLocation.getSelfSubtraction(getStrandLocs(sourceLocations, false), false, mergeAdjacentLocations));
							}
							// NumberFormat adds locale grouping, so the message reads, for
							// example, 1,200 to 950.
							dialog.setCurrent("--> Location count changed from "+NumberFormat.getInstance().format(sourceLocations.size())+" to "+NumberFormat.getInstance().format(sortedLocs.size()), null);
						}
					}

					if (sortedLocs.isEmpty()) {
						// invokeAndWait shows the message on the Swing event thread and blocks the
						// worker until it is dismissed. No Location Set is created on this path.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "Criteria yielded no valid Locations.");
							}
						});
						success = null;
						return;
					}

					// The set is created before its Locations are imported. If the import throws,
					// the catch block finds the set by name and removes it.
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSetToCreate);
					ClearingHouseForImport.importLocations(sortedLocs.toArray(new Location[sortedLocs.size()]), dialog, newLocationSet, optionalBGfrequencies);

					success = true;
				}
				catch (Exception workerException) {
					try {
						// Rollback and error recording run on the event thread, and the worker
						// waits until they finish.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.setCurrent("--> An error has occurred.", null);
								LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSetToCreate.getName());
								// A null lookup means the set was never created, so there is
								// nothing to remove.
								if (newLocationSet != null) {
									try {
										dialog.setCurrent("--> Rolling back database...", null);
										DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
										dialog.setCurrent("    --> Rollback completed.", null);
									}
									catch (Exception e1) {
										Logger.getLogger("log").log(Level.SEVERE, "", e1);
										dialog.setCurrent("--> Rollback failed.  Please send your 'errorlog.txt' file to the software author.", null);
									}
								}

								errorMessage.add(workerException.getMessage());
								success = false;
								Logger.getLogger("log").log(Level.INFO, "Combine Location Sets", workerException);
							}
						});
					}
					catch (Exception invokeAndWaitException) {
						// If invokeAndWait itself fails, the original worker exception is logged
						// as severe.
						invokeAndWaitException.printStackTrace();
						Logger.getLogger("log").log(Level.SEVERE, "Rollback Exception", workerException);
					}
				}
				finally {
					// Runs on every path, including the cancel and empty-result returns.
					cleanupDialog();
				}
			}
		};
	}

	/**
	 * Keeps the Locations whose strand matches plus, in input order, in a new list; an empty input
	 * gives an empty list.
	 */
	private static List<Location> getStrandLocs(List<Location> locs, boolean plus) {
		List<Location> list = new ArrayList<Location>();
		for (Location loc : locs)
			if (loc.isPlusStrand() == plus)
				list.add(loc);
		return list;
	}
}
