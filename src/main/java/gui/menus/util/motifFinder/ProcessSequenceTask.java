/*
 * Gathers the sequences of a location set's locations in a background SwingWorker, as input for a
 * motif search. The locations come from an overlap filter if one is given, otherwise from the
 * whole set. They may then be narrowed by a data filter, which is used only when there is no
 * overlap filter. They are sorted, optionally trimmed to a window around each location's midpoint
 * or data peak, and then fetched. Fetching is either direct from the plus strand or, under an
 * alignment constraint, built from aligned sequences with N filling unalignable or non-conserved
 * positions. The summed location length is capped, and going over the cap throws; cancellation
 * returns null.
 */
package gui.menus.util.motifFinder;

import annotations.LocationSet;
import annotations.align.AlignmentManager;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.RefinementPanel;

import io.database.DatabaseFetcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import utilities.sequence.SequenceUtilities;

public class ProcessSequenceTask extends SwingWorker<List<String>, List<String>>{
	
	private final LocationSet locationSet;
	private final RefinementPanel.RefinementCriteria refineCriteria;
	private final OverlapFilter overlapFilter;
	private final DataFilter dataFilter;
	private final AlignmentConstraintSettings alignSettings ;
	
	/**
	 * Cap of 10,000,000 bases on the summed length of all locations to be fetched.
	 */
	private static long MAX_NUM_BASES_SEQUENCE= 10000000L;
	
	public ProcessSequenceTask(LocationSet locationSet, RefinementPanel.RefinementCriteria refineCriteria, OverlapFilter overlapFilter, DataFilter dataFilter, AlignmentConstraintSettings alignSettings){
		this.locationSet=locationSet;
		this.refineCriteria=refineCriteria;
		this.overlapFilter=overlapFilter;//can use datafilter OR overlapfilter
		this.dataFilter=dataFilter;
		this.alignSettings=alignSettings;
	}
	
	@Override
	protected List<String> doInBackground() throws Exception {
		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		
		List<Location> locations=null;
		if (overlapFilter!=null){
			locations = overlapFilter.getPassingLocations(true);
		}else locations = ldf.locations_GET(locationSet);
		
		
		// The data filter is applied only when no overlap filter was given.
		boolean useDataFilter = dataFilter!=null && overlapFilter==null;
		if (useDataFilter){//datafilter
			// Blocks for up to 60 seconds waiting for the filter; a timeout turns into an
			// exception shown to the caller.
			boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
			if (!success) throw new Exception("Sorry, the filter timed out before completing");
			
		}
		
		if (isCancelled()) return null;

		
		if (useDataFilter){//datafilter
			// The list is sized from the passing count, which is available because the filter has
			// finished.
			List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone().intValue());
			for (Location l : locations){
				if (dataFilter.passes(l.getUNIQUE_ID())) newLocations.add(l);
			}
			locations.clear();
			locations=newLocations;
		}
		// Sorting gives a consistent positional order whichever source supplied the locations.
		Collections.sort(locations);//make sure they're sorted
		
		
		//do refinement
		if (refineCriteria!=null){//refinement
			
			List<Location> newLocations = new ArrayList<Location>(locations.size());
			Iterator<Location> iter =  locations.iterator();
			while(iter.hasNext()){
				if (isCancelled()) return null;
				Location loc = iter.next();
				int centeringPosition;
				// The window centre is either the location's midpoint or the midpoint of its
				// highest-scoring data location.
				if (refineCriteria.isMidpointCentered()){
					centeringPosition=loc.getMidpointRoundDown();
				}else{
					
					//get centering position from peak of dataset					
					List<Location> dataLocations = ldf.locations_GET_USING_OVERLAP_CRITERION(refineCriteria.getDataSetForPeakFiltering().getLocationSet(), loc, LocationOverlapCriterion.ContainsMidpoint);
					if (refineCriteria.getDataSetForPeakFiltering().isDecimal()){
						
						double[] vals = ldf.data_GET_DECIMAL(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
						int maxIndex=0;
						Double maxVal=null;
						// Keeps the first maximum and skips NaN values; for example, values [NaN,
						// 3.0, 5.0, 5.0] give maxIndex 2.
						for (int i = 0; i< vals.length; i++){
							if (!Double.isNaN(vals[i])){
								if (maxVal==null || vals[i]>maxVal){
									maxVal=vals[i];
									maxIndex=i;
								}
							}
						}
						// If there are no data locations, or every value is NaN, maxVal stays null
						// and the location's own midpoint is used.
						centeringPosition= maxVal==null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
						
					}else{
						Integer[] vals = ldf.data_GET_INTEGER(refineCriteria.getDataSetForPeakFiltering(), dataLocations);						
						int maxIndex=0;
						Integer maxVal=null;
						for (int i = 0; i< vals.length; i++){
							// Null entries count as missing values, in the same way NaN does in
							// the decimal branch.
							if (vals[i]!=null){
								if (maxVal==null || vals[i]>maxVal){
									maxVal=vals[i];
									maxIndex=i;
								}
							}
						}
						centeringPosition= maxVal==null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();

					}
				}
				Location newLoc;
				// The forced option centres a window of at most the maximum width on the peak;
				// otherwise getSubLocation is called with the flag false.
				if (refineCriteria.isForcePeakCenteringMidpoint())newLoc=Location.getCenteredSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth());
				else newLoc = Location.getSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth(), false);
				newLocations.add(newLoc);
			}
			
			locations=newLocations;
			
		}
		
		//check if using constraint
		boolean alignConstraint = alignSettings!=null;
		NonContinuousLocation alignLocations =null; 
		AlignmentManager am = null;
		if (alignConstraint){
			List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignSettings.getAlignSet());
			// The alignment set's locations are combined into one NonContinuousLocation so each
			// target can be intersected with it.
			alignLocations =new NonContinuousLocation(alignLocs);
			am = new AlignmentManager(alignSettings.getAlignSet(), alignLocs);
		}
			
		//do search
		List<String> finalSequences = new ArrayList<String>(locations.size());
		long ttlSize = 0;
		

		if (alignConstraint){
			for (Location loc : locations){
				if (isCancelled()) return null;
				ttlSize+=loc.getLength();
				// Once the cap is exceeded, later locations are skipped but their lengths are
				// still added, so the error message reports the full total.
				if (ttlSize>MAX_NUM_BASES_SEQUENCE) continue;
				
				NonContinuousLocation fullLoc = new NonContinuousLocation(loc);
				NonContinuousLocation intersect=NonContinuousLocation.getIntersection(alignLocations, fullLoc);
				List<Location> intersectLocs = intersect.getOrderedUnidirectionalLocations();
				// Locations with no overlap at all with the alignment set produce no sequence.
				if (intersectLocs.isEmpty())continue;//skip locations that can't be aligned
					
				//remove intersects from main location
				fullLoc.removeLocations(loc.getSequence(), intersectLocs);
				List<Location> noAlignLocs = fullLoc.getOrderedUnidirectionalLocations();
				
				//set un-alignable to -100
				for (Location l : noAlignLocs) l.setUNIQUE_ID(-100);
				
				List<Location> allLocs = new ArrayList<Location>(noAlignLocs);
				allLocs.addAll(intersectLocs);
				// Sorting puts the segments back in positional order, so they concatenate into one
				// contiguous sequence.
				Collections.sort(allLocs);
				
				//do sequence fetch
				StringBuilder sb = new StringBuilder();
				for (Location l : allLocs){
					if (l.getUNIQUE_ID()==-100){
						sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
					}else{
						// A null result means no aligned sequence is available, and N is used for
						// the whole segment length.
						String[] seqs = am.getSequencesIfAvailable(l);
						if (seqs==null) sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
						else sb.append(AlignmentManager.replaceNonConservedWithNs(
								seqs, 
								alignSettings.getIndices(), alignSettings.getNumRequiredToPass()));
					}
				}
				String sequence = sb.toString();
				// The case-insensitive pattern drops sequences made only of N (or empty), since
				// they carry no usable bases.
				if (!sequence.matches("(?i)^N*$"))finalSequences.add(sequence);//check to make sure some of this has actual sequence	
			}
		}else{
			for (Location loc : locations){
				ttlSize+=loc.getLength();
				if (ttlSize>MAX_NUM_BASES_SEQUENCE) continue;
				// The cancel check comes after each fetch, so at most one fetch runs after a
				// cancel.
				finalSequences.add(loc.attemptToFetchSequence(SequenceDirection.plusStrand));
				if (isCancelled()) return null;
			}
		}
		// Thrown after the loop even though some sequences were gathered; for example, three
		// 4,000,000 bp locations total 12,000,000, the third is skipped, and this exception
		// follows.
		if (ttlSize>MAX_NUM_BASES_SEQUENCE)					
			throw new Exception("Sorry, the amount of sequence ("+NumberFormat.getInstance().format(ttlSize)+
					"bp) to be scanned is too large (MAX = "+NumberFormat.getInstance().format(MAX_NUM_BASES_SEQUENCE)+"bp).\n"+
					"Try using the filters or refinement tools to limit your search.");
		return finalSequences;	
	}
	
}
