/*
 * Builds a new location set from the union or intersection of stored location sets, as a
 * cancelable background database task with a progress dialog. The constructor only sets inherited
 * DatabaseTask fields and stores a runnable holding all the work. That runnable fetches each set's
 * locations, folds them one set at a time into a NonContinuousLocation (across both strands, or
 * once per strand), can keep only union pieces that overlap a region shared by every set, and
 * imports the result through ClearingHouseForImport. On failure it removes any location set
 * bearing the target name and records the error; success stays null for a cancel or an empty
 * result.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.menus.util.CombineLocationSetsMenu.CombineType;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The inherited success field reports the outcome: true after import, false after an error, null
 * when canceled or when nothing matched.
 */
@SuppressWarnings("serial")
public class CombineLocationSetsUnionOrIntersect extends DatabaseTask
{
	/**
	 * The first entry of locationSets seeds the running result and later entries are folded into
	 * it in list order; optionalBGfrequencies is only handed on to importLocations.
	 */
	public CombineLocationSetsUnionOrIntersect(final JComponent owner,
			final List<LocationSet> locationSets,
			final LocationSet locationSetToCreate, final CombineType combineType,
			final boolean treatStrandsSeparately,
			final boolean mergeAdjacentLocations,
			final boolean requireOverlapUnionOnly,
			final double[] optionalBGfrequencies)
	{
		super();
		super.owner = owner;
		// No step count is known, so progress is indeterminate; cancelSupported lets the
		// isCancelRequested checks inside the loops stop the work.
		super.indeterminate = true;
		super.cancelSupported = true;
		super.heavyRunnable = new Runnable(){

			@Override
			public void run()
			{
				// Locations are fetched afresh at each use, so one set can be read more than once,
				// as the first set is when the overlap constraint is built.
				DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		    	try
		    	{
		    		if(locationSets.size() == 1)
		    		{
		    			if(combineType == CombineType.Union)
		    				dialog.setCurrent("--> Taking self-union of " + locationSets.get(0).getName() + "...", null);
		    			else if(combineType == CombineType.Intersection)
		    				dialog.setCurrent("--> Taking self-intersection of " + locationSets.get(0).getName() + "...", null);
		    		} else
		    		{
		    			if(combineType == CombineType.Union)
			    			dialog.setCurrent("--> Taking self-union and then combined union of " + locationSets.size() + " Location Sets...", null);
		    			else if(combineType == CombineType.Intersection)
		    				dialog.setCurrent("--> Taking self-union and then intersection of " + locationSets.size() + " Location Sets...", null);
		    		}

		    		// Every branch below assigns this before the empty check.
		    		List<Location> finalLocations = null;

		    		//Special case: intersection of a single set with itself
		    		if(locationSets.size() == 1 && combineType == CombineType.Intersection)
		    		{
		    			// A single set intersected with itself goes through getSelfIntersection
		    			// rather than the pairwise fold used for two or more sets.
		    			List<Location> locations = ldf.locations_GET(locationSets.get(0));
		    			finalLocations = new ArrayList<Location>();

		    			// Without strand separation every location goes into one call, with true
		    			// passed as for the plus strand.
		    			if(!treatStrandsSeparately)
		    			{
		    				dialog.setCurrent("  --> Processing all Locations as if they were on the plus strand...", null);
		    				finalLocations.addAll(NonContinuousLocation.getSelfIntersection(locations, true));
		    			} else
		    			{
		    				dialog.setCurrent("  --> Processing plus strand...", null);
		    				finalLocations.addAll(NonContinuousLocation.getSelfIntersection(getStrandLocs(locations, true), true));
		    				dialog.setCurrent("  --> Processing minus strand...", null);
		    				finalLocations.addAll(NonContinuousLocation.getSelfIntersection(getStrandLocs(locations, false), false));
		    			}

		    			// Reports the count before and after, for example 1,000 fetched locations
		    			// becoming 240.
		    			dialog.setCurrent("--> Location count changed from " +
		    					NumberFormat.getInstance().format(locations.size()) +
		    					" to " +
		    					NumberFormat.getInstance().format(finalLocations.size()),
		    					null);
		    		} else
		    		{
			    		// This path also handles a single set under union, where the loop below is
			    		// skipped.
			    		if(!treatStrandsSeparately)
			    		{
			    			// Stays empty unless requireOverlapUnionOnly is set; it then holds the
			    			// region every set covers.
			    			NonContinuousLocation intersectForUnionConstraint = new NonContinuousLocation();
				    		dialog.setCurrent("  --> Processing all Locations as if they were on the plus strand...", null);

				    		LocationSet ls1 = locationSets.get(0);
				    		NonContinuousLocation ncl =	new NonContinuousLocation(ldf.locations_GET(ls1), mergeAdjacentLocations);

				    		if(locationSets.size() > 1)
				    		{
				    			if(requireOverlapUnionOnly)
				    				intersectForUnionConstraint = new NonContinuousLocation(ldf.locations_GET(ls1), mergeAdjacentLocations);

				    			dialog.setCurrent("    --> Testing " + ls1.getName(), null);
				    			dialog.setCurrent("      --> Current count: " + NumberFormat.getInstance().format(ncl.getNumberOfLocations()), null);

					    		for(int i = 1; i < locationSets.size(); i++)
					    		{
					    			// Cancel is checked once per set before fetching it; returning
					    			// with success null skips the import, and the finally block
					    			// still runs cleanupDialog.
					    			if(isCancelRequested())
					    			{
										dialog.setCurrent("--> CANCELED.", null);
							    		success = null;
					    				return;
					    			}
					    			dialog.setCurrent("    --> Testing " + locationSets.get(i).getName(), null);

					    			if(combineType == CombineType.Union)
					    			{
					    				List<Location> locs = ldf.locations_GET(locationSets.get(i));
					    				// Union adds the set's locations into the running
					    				// NonContinuousLocation instead of building a new one.
					    				ncl.addLocations(locs);
					    				if(requireOverlapUnionOnly)
					    					intersectForUnionConstraint = NonContinuousLocation.getIntersection(intersectForUnionConstraint, new NonContinuousLocation(locs, mergeAdjacentLocations));
					    			}
					    			else if(combineType == CombineType.Intersection)
					    			{
					    				// Intersection replaces the running result with its
					    				// overlap with this set.
					    				NonContinuousLocation nclTemp = new NonContinuousLocation(ldf.locations_GET(locationSets.get(i)), mergeAdjacentLocations);
					    				ncl = NonContinuousLocation.getIntersection(ncl, nclTemp);
					    				
					    				// An empty intersection cannot grow again, so the
					    				// remaining sets are skipped and the empty check below
					    				// reports no Locations.
					    				if(ncl.getNumberOfLocations() == 0)
					    					break;
					    			}

					    			dialog.setCurrent("      --> Current count: " + NumberFormat.getInstance().format(ncl.getNumberOfLocations()), null);
					    		}
				    		} else
				    		{
				    			// A single set has nothing to intersect with, so its
				    			// self-intersection serves as the constraint: only union pieces
				    			// touching a region where the set overlaps itself survive.
				    			if(requireOverlapUnionOnly)
				    			{
				    				intersectForUnionConstraint.addLocations(NonContinuousLocation.getSelfIntersection(ldf.locations_GET(ls1), true));
				    			}
				    		}

				    		if(requireOverlapUnionOnly)
				    		{
				    			// Drops union pieces that do not overlap the constraint, strand
				    			// ignored; if the union holds pieces covering 10 to 30 and 50 to
				    			// 60 and the constraint covers 15 to 20, only the first piece
				    			// stays.
				    			List<Location> unionLocs = ncl.getOrderedUnidirectionalLocations();

				    			for(Iterator<Location> iter = unionLocs.iterator(); iter.hasNext();)
				    				if(!intersectForUnionConstraint.overlapsIgnoreStrand(iter.next()))
				    					iter.remove();

				    			// Rebuilt from the filtered list so the final read below sees only
				    			// the kept pieces.
				    			ncl = new NonContinuousLocation(unionLocs, mergeAdjacentLocations);
				    		}
				    		finalLocations = ncl.getOrderedUnidirectionalLocations();

						} else
						{
			    			// With strands kept apart, plus and minus pass through the same steps
			    			// independently and the minus results are appended after the plus
			    			// results.
			    			NonContinuousLocation intersectForUnionConstraintPlus = new NonContinuousLocation();
				    		dialog.setCurrent("  --> Processing Locations on plus strand...", null);
				    		LocationSet ls1 = locationSets.get(0);
				    		dialog.setCurrent("    --> Testing " + ls1.getName(), null);
				    		// Only plus-strand locations of the first set seed this pass.
				    		NonContinuousLocation ncl =	new NonContinuousLocation(getStrandLocs(ldf.locations_GET(ls1), true), mergeAdjacentLocations);

				    		dialog.setCurrent("      --> Current count: " + NumberFormat.getInstance().format(ncl.getNumberOfLocations()), null);
				    		if(locationSets.size() > 1)
				    		{
				    			if(requireOverlapUnionOnly)
				    				intersectForUnionConstraintPlus = new NonContinuousLocation(getStrandLocs(ldf.locations_GET(ls1), true), mergeAdjacentLocations);

					    		for(int i = 1; i < locationSets.size(); i++)
					    		{
					    			if(isCancelRequested())
					    			{
										dialog.setCurrent("--> CANCELED.", null);
							    		success = null;
					    				return;
					    			}
					    			dialog.setCurrent("    --> Testing " + locationSets.get(i).getName(), null);

					    			if(combineType == CombineType.Union)
					    			{
					    				List<Location> locs = getStrandLocs(ldf.locations_GET(locationSets.get(i)), true);
					    				ncl.addLocations(locs);
					    				if(requireOverlapUnionOnly)
					    					intersectForUnionConstraintPlus = NonContinuousLocation.getIntersection(intersectForUnionConstraintPlus, new NonContinuousLocation(locs, mergeAdjacentLocations));
					    			}
					    			else if(combineType == CombineType.Intersection)
					    			{
					    				// Unlike the combined-strand path, this loop does not stop
					    				// early when the intersection becomes empty.
					    				NonContinuousLocation nclTemp = new NonContinuousLocation(getStrandLocs(ldf.locations_GET(locationSets.get(i)), true), mergeAdjacentLocations);
					    				ncl = NonContinuousLocation.getIntersection(ncl, nclTemp);
					    			}

					    			dialog.setCurrent("      --> Current count: " + NumberFormat.getInstance().format(ncl.getNumberOfLocations()), null);
					    		}
					    	} else
				    		{
				    			if(requireOverlapUnionOnly)
					    			intersectForUnionConstraintPlus.addLocations(NonContinuousLocation.getSelfIntersection(getStrandLocs(ldf.locations_GET(ls1), true), true));
				    		}

				    		if(requireOverlapUnionOnly)
				    		{
				    			List<Location> unionLocs = ncl.getOrderedUnidirectionalLocations();

				    			for(Iterator<Location> iter = unionLocs.iterator(); iter.hasNext();)
				    				if(!intersectForUnionConstraintPlus.overlapsIgnoreStrand(iter.next()))
				    					iter.remove();

				    			ncl = new NonContinuousLocation(unionLocs, mergeAdjacentLocations);
				    		}

				    		// Plus results are saved here before ncl is reused for the minus
				    		// strand.
				    		finalLocations = ncl.getOrderedUnidirectionalLocations();

				    		NonContinuousLocation intersectForUnionConstraintMinus = new NonContinuousLocation();
				    		dialog.setCurrent("  --> Processing Locations on minus strand...", null);
				    		dialog.setCurrent("    --> Testing " + ls1.getName(), null);
				    		ncl =	new NonContinuousLocation(getStrandLocs(ldf.locations_GET(ls1), false), mergeAdjacentLocations);
				    		// The count shown adds the saved plus results to the minus pass,
				    		// giving a running total over both strands.
				    		dialog.setCurrent("      --> Current count: " + (finalLocations.size() + ncl.getNumberOfLocations()), null);

				    		if(locationSets.size() > 1)
				    		{
				    			if(requireOverlapUnionOnly)
				    				intersectForUnionConstraintMinus = new NonContinuousLocation(getStrandLocs(ldf.locations_GET(ls1), false), mergeAdjacentLocations);
				    			
					    		for(int i = 1; i < locationSets.size(); i++)
					    		{
					    			if(isCancelRequested())
					    			{
										dialog.setCurrent("--> CANCELED.", null);
							    		success = null;
					    				return;
					    			}
					    			dialog.setCurrent("    --> Testing " + locationSets.get(i).getName(), null);

					    			if(combineType == CombineType.Union)
					    			{
					    				List<Location> locs = getStrandLocs(ldf.locations_GET(locationSets.get(i)), false);
					    				ncl.addLocations(locs);
					    				if(requireOverlapUnionOnly)
					    					intersectForUnionConstraintMinus = NonContinuousLocation.getIntersection(intersectForUnionConstraintMinus, new NonContinuousLocation(locs, mergeAdjacentLocations));
					    			}
					    			else if(combineType == CombineType.Intersection)
					    			{
					    				NonContinuousLocation nclTemp = new NonContinuousLocation(getStrandLocs(ldf.locations_GET(locationSets.get(i)), false), mergeAdjacentLocations);
					    				ncl = NonContinuousLocation.getIntersection(ncl, nclTemp);
					    			}

					    			dialog.setCurrent("      --> Current count: " + NumberFormat.getInstance().format(finalLocations.size() + ncl.getNumberOfLocations()), null);
					    		}
					    	} else
				    		{
				    			if(requireOverlapUnionOnly)
				    			{
						    		// The minus-strand self-intersection is passed false, matching
						    		// the strand being processed.
						    		intersectForUnionConstraintMinus.addLocations(NonContinuousLocation.getSelfIntersection(getStrandLocs(ldf.locations_GET(ls1), false), false));
				    			}
				    		}

				    		if(requireOverlapUnionOnly)
				    		{
				    			List<Location> unionLocs = ncl.getOrderedUnidirectionalLocations();

				    			for(Iterator<Location> iter = unionLocs.iterator(); iter.hasNext();)
				    				if(!intersectForUnionConstraintMinus.overlapsIgnoreStrand(iter.next()))
				    					iter.remove();

				    			ncl = new NonContinuousLocation(unionLocs, mergeAdjacentLocations);
				    		}

				    		// Minus results are read with the false argument and appended after
				    		// the plus results.
				    		finalLocations.addAll(ncl.getOrderedUnidirectionalLocations(false));
						}
		    		}

		    		// Nothing is imported for an empty result; invokeAndWait shows the message on
		    		// the Swing event thread and blocks this worker until it is dismissed.
		    		if(finalLocations.isEmpty())
		    		{
		    			SwingUtilities.invokeAndWait(new Runnable(){

							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(dialog, "Criteria yielded no Locations.");
							}
		    			});

			    		success = null;
			    		return;
		    		}

		    		// The new set is created before its locations are imported, so if
		    		// importLocations throws, the rollback below can find it by name and remove
		    		// it.
		    		LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSetToCreate);
		    		ClearingHouseForImport.importLocations(finalLocations.toArray(new Location[finalLocations.size()]), dialog, newLocationSet, optionalBGfrequencies);

		    		success = true;
		    	}catch (Exception workerException)
		    	{
		    		// Error handling runs on the Swing event thread because it updates the dialog.
		    		try{
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								dialog.setCurrent("--> An error has occurred.", null);

								LocationSet newLocationSet;
								//Rollback, so to speak.
								if((newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSetToCreate.getName())) != null)
								{
									try{
										dialog.setCurrent("--> Rolling back database...", null);

										DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);

										dialog.setCurrent("    --> Rollback completed.", null);
									} catch(Exception e1)
									{
										Logger.getLogger("log").log(Level.SEVERE, "", e1);
										// A failed removal is logged at SEVERE and reported in the
										// dialog; the original error is still recorded below.
										dialog.setCurrent("--> Rollback failed.  Please send your 'errorlog.txt' file to the software author.", null);
									}
								}

								// The error message and success=false are recorded whether or not
								// the rollback succeeded.
								errorMessage.add(workerException.getMessage());
					    		success = false;

					    		Logger.getLogger("log").log(Level.INFO, "Combine Location Sets", workerException);
							}
						});
		    		} catch(Exception invokeAndWaitException)
		    		{
		    			// If invokeAndWait itself fails, the original worker exception is logged,
		    			// and success is not set on this path.
		    			invokeAndWaitException.printStackTrace();
		    			Logger.getLogger("log").log(Level.SEVERE, "Rollback Exception" , workerException);
		    		}
		    	} finally
		    	{
		    		// Runs on every exit, including the cancel and empty-result returns.
		    		cleanupDialog();
		    	}
			}
		};
	}

	/**
	 * Returns a new list holding, in input order, the locations whose isPlusStrand() equals plus;
	 * the input list is not changed and an empty input gives an empty list.
	 */
	private static List<Location> getStrandLocs(List<Location> locs, boolean plus)
	{
		List<Location> list = new ArrayList<Location>();
		for (Location loc : locs)
		{
			if (loc.isPlusStrand() == plus)
			{
				list.add(loc);
			}
		}
		return list;
	}

}
