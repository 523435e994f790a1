/*
 * Exports a set of genomic locations as a FASTA file on a background worker. The constructor only
 * resolves the preferred gene set and installs a Runnable, which DatabaseTask runs later. The
 * Runnable gathers and sorts the locations, optionally re-centres each one on a data peak, and
 * builds each sequence either directly or through an alignment mask. It then writes one header
 * line and one sequence line per location. Cancellation is polled between stages and before each
 * location; a cancel sets success to null, and the finally block closes the writer, removes a
 * partial file and calls cleanupDialog.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.align.AlignmentManager;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.RefinementPanel;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.GlobalSettings;

import utilities.sequence.SequenceUtilities;

/**
 * Background task that writes one FASTA record per location: the locations come from the overlap
 * filter or the location set, optionally narrowed by the data filter, and each can be refined
 * around a peak and masked by an alignment constraint. Any result other than success deletes the
 * destination file once this task has opened it.
 */
public class ExportLocationsAsFasta extends DatabaseTask {

    /**
     * locationSet must be given even when overlapFilter supplies the locations, because it
     * provides the gene set, the location type and the annotation flag used in every header.
     */
    public ExportLocationsAsFasta(final JComponent owner, final RefinementPanel.RefinementCriteria refineCriteria,
            final SequenceDirection selectedDirection, final OverlapFilter overlapFilter, final DataFilter dataFilter,
            final LocationSet locationSet, final File destinationFile, final boolean includeAnnotationsIfAvailable,
            final AlignmentConstraintSettings alignSettings) {
        
        // Resolved once, on the thread that builds the task; a null result only drops the
        // nearest-gene list from every header.
        final LocationSet geneSet = GlobalSettings.getInstance().getPreferredGeneSet(locationSet.getSequenceSet());

        super.owner = owner;
        super.cancelSupported = true;
        super.heavyRunnable = new Runnable() {
            public void run() {
                BufferedWriter out = null;
                try {
                    DatabaseFetcher ldf = DatabaseFetcher.getInstance();
                    dialog.setCurrent("--> Writing FASTA file to: " + destinationFile.getName(), 0);
                    List<Location> locations;

                    if (overlapFilter != null) {

                        //BLOCK FOR LOCATIONS DIRECTLY
                        if (!overlapFilter.isDone()) {
                            dialog.setCurrent("  --> Waiting for overlap filter to complete...", 0);
                        }

                        locations = overlapFilter.getPassingLocations(true); //will block until complete

                    } else {
                        locations = ldf.locations_GET(locationSet);
                    }

                    // The data filter narrows only locations read straight from the set; when an
                    // overlap filter is given, dataFilter is ignored entirely.
                    boolean useDataFilter = dataFilter != null && overlapFilter == null;

                    if (useDataFilter) {
                        if (!dataFilter.isDone()) {
                            dialog.setCurrent("  --> Waiting for data filter to complete...", 0);
                        }
                        // Waits at most 60 seconds. On timeout the exception is caught below and
                        // success becomes false.
                        boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
                        // This local success shadows the task's success field, so it only decides
                        // whether to throw.
                        if (!success) {
                            throw new Exception("Sorry, the filter timed out before completing");
                        }
                    }

                    // Returning here writes nothing: out is still null, so the finally block has
                    // no file to delete.
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        // A null success marks a cancel. The finally block treats it like a
                        // failure.
                        success = null;
                        return;
                    }

                    if (useDataFilter) {
                        // The filter's pass count only sizes the new list; membership is decided
                        // per location by its UNIQUE_ID, and the old list is emptied before the
                        // reference is swapped.
                        List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
                        for (Location l : locations) {
                            if (dataFilter.passes(l.getUNIQUE_ID())) {
                                newLocations.add(l);
                            }
                        }
                        locations.clear();
                        locations = newLocations;
                    }

                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        success = null;
                        return;
                    }

                    // Records are written in this sorted order, so the output follows Location's
                    // natural ordering rather than the order the fetch or filter returned.
                    Collections.sort(locations);

                    //build the genomic mask if any
                    boolean alignConstraint = alignSettings != null;
                    // Both stay null without alignment settings and are read only inside the
                    // alignConstraint branch; alignLocations holds the alignment set's locations
                    // as one NonContinuousLocation, and am supplies aligned sequences per region.
                    NonContinuousLocation alignLocations = null;
                    AlignmentManager am = null;
                    if (alignConstraint) {
                        dialog.setCurrent("--> Align mask condition: " + alignSettings.summarizeAlignCondition(), null);
                        List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(alignSettings.getAlignSet());
                        alignLocations = new NonContinuousLocation(alignLocs);
                        am = new AlignmentManager(alignSettings.getAlignSet(), alignLocs);
                    }

                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        success = null;
                        return;
                    }

                    // The file is created only after all fetching has succeeded; from here on, any
                    // failure or cancel deletes it in the finally block.
                    out = new BufferedWriter(new FileWriter(destinationFile));

                    double progress = 0;
                    // Each location adds an equal share of 100; with 250 locations the share is
                    // 0.4, and the value shown is capped at 99.
                    double progressIncrement = 100.0 / locations.size();
                    dialog.setCurrent("--> Processing " + locations.size() + " entries...", 0);
                    int locCount = 0;
                    for (Location loc : locations) {

                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED", null);
                            success = null;
                            return;
                        }

                        // Kept because loc may be replaced by a refined sub-location below; the
                        // header's annotation lookups use this unrefined location, while the
                        // coordinates and nearest genes use the refined one.
                        Location originalLocation = loc;
                        if (refineCriteria != null) {
                            //refine peak -- if requested
                            int centeringPosition;
                            if (refineCriteria.isMidpointCentered()) {
                                centeringPosition = loc.getMidpointRoundDown();
                            } else {
                                // Data points of the peak-filtering data set are fetched with the
                                // ContainsMidpoint overlap criterion against this location, and
                                // the point carrying the largest value supplies the centre.
                                List<Location> dataLocations = ldf.locations_GET_USING_OVERLAP_CRITERION(refineCriteria.getDataSetForPeakFiltering().getLocationSet(), loc, LocationOverlapCriterion.ContainsMidpoint);
                                if (refineCriteria.getDataSetForPeakFiltering().isDecimal()) {
                                    double[] vals = ldf.data_GET_DECIMAL(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
                                    // The strict > keeps the first of equal maxima and skips NaN;
                                    // for values [NaN, 3.0, 5.0, 5.0], maxIndex ends at 2. If
                                    // there are no values or all are NaN, maxVal stays null and
                                    // the location's own midpoint is used.
                                    int maxIndex = 0;
                                    Double maxVal = null;
                                    for (int i = 0; i < vals.length; i++) {
                                        if (!Double.isNaN(vals[i]) && (maxVal == null || vals[i] > maxVal)) {
                                            maxVal = vals[i];
                                            maxIndex = i;
                                        }
                                    }
                                    centeringPosition = maxVal == null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
                                } else {
                                    // Same search for integer data, skipping null entries instead
                                    // of NaN, with the same fallback to the location's midpoint.
                                    Integer[] vals = ldf.data_GET_INTEGER(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
                                    int maxIndex = 0;
                                    Integer maxVal = null;
                                    for (int i = 0; i < vals.length; i++) {
                                        if (vals[i] != null && (maxVal == null || vals[i] > maxVal)) {
                                            maxVal = vals[i];
                                            maxIndex = i;
                                        }
                                    }
                                    centeringPosition = maxVal == null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
                                }
                            }

                            // Either way the result replaces loc and is bounded by getMaxWidth;
                            // the flag only selects which Location helper builds it.
                            if (refineCriteria.isForcePeakCenteringMidpoint()) {
                                loc = Location.getCenteredSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth());
                            } else {
                                loc = Location.getSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth(), false);                                
                            }
                        }

                        String sequence;
                        if (alignConstraint) {
                            // Wrapping the location lets it be intersected with the alignment
                            // mask; the same object is later trimmed to hold only the unaligned
                            // remainder.
                            NonContinuousLocation fullLoc = new NonContinuousLocation(loc);

                            //get the aligned portion
                            NonContinuousLocation intersect = NonContinuousLocation.getIntersection(alignLocations, fullLoc);
                            List<Location> intersectLocs = intersect.getOrderedUnidirectionalLocations();

                            // With no aligned part, the plus-strand sequence is fetched only for
                            // its length and every character becomes N, so the requested direction
                            // makes no difference here.
                            if (intersectLocs.isEmpty()) {
                                //nothing aligned -- return all N's
                                sequence = loc.attemptToFetchSequence(SequenceDirection.plusStrand).replaceAll(".", "N");
                            } else {
                                //build the sequence
                                StringBuffer sb = new StringBuffer();

                                //get the unaligned portion
                                fullLoc.removeLocations(loc.getSequence(), intersectLocs);
                                // Removing the aligned pieces leaves the gaps; each gap is tagged
                                // with UNIQUE_ID -100 so it can be told apart after it is mixed
                                // with the aligned pieces.
                                List<Location> noAlignLocs = fullLoc.getOrderedUnidirectionalLocations();
                                for (Location l : noAlignLocs) {
                                    l.setUNIQUE_ID(-100); //custom flag to indicate not aligned
                                }
                                
                                List<Location> allLocs = new ArrayList<Location>(noAlignLocs);
                                allLocs.addAll(intersectLocs);
                                // Sorting interleaves gaps and aligned pieces in position order,
                                // so appending in this order rebuilds the region left to right on
                                // the plus strand. Any aligned piece whose own UNIQUE_ID were -100
                                // would also be written as Ns.
                                Collections.sort(allLocs);
                                for (Location l : allLocs) {
                                    if (l.getUNIQUE_ID() == -100) {
                                        //unaligned -- add N's
                                        sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
                                    } else {
                                        //aligned -- build sub constraint
                                        String[] seqs = am.getSequencesIfAvailable(l);
                                        // An aligned region with no sequences available is padded
                                        // with Ns of the same length, so the output stays as long
                                        // as the region.
                                        if (seqs == null) {
                                            sb.append(SequenceUtilities.getCharacterChain('N', l.getLength()));
                                        } else {
                                            // The aligned sequences are reduced to one string
                                            // using the indices and required-pass count from
                                            // alignSettings, and that string is appended as this
                                            // piece.
                                            sb.append(AlignmentManager.replaceNonConservedWithNs(seqs, alignSettings.getIndices(), alignSettings.getNumRequiredToPass()));
                                        }
                                    }
                                }

                                sequence = sb.toString();
                                // The masked sequence was built on the plus strand, so it is
                                // reverse-complemented for a minus-strand location under
                                // locationDirection and always under minusStrand; plusStrand falls
                                // to default and is left as built.
                                switch (selectedDirection) {
                                    case locationDirection:
                                        if (loc.isPlusStrand() == false) {
                                            //must RC sequence
                                            sequence = SequenceUtilities.reverseComplement(sequence);
                                        }
                                        break;
                                    case minusStrand:
                                        sequence = SequenceUtilities.reverseComplement(sequence);
                                        break;
                                    default:
                                    //do nothing -- already use plus strand always
                                }
                            }

                        } else {

                            //simple write the sequence
                            sequence = loc.attemptToFetchSequence(selectedDirection);
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append(">");
                        // Header layout: '>', an optional gene feature name followed by '|', the
                        // location text, up to two nearby genes as ' name[gene]', then an optional
                        // ' (first|second)' annotation.
                        if (locationSet.getLocationType() == LocationType.Gene) {
                            GeneAnno anno = DatabaseFetcher.getInstance().geneAnno_GET_FROM_ID(locationSet, originalLocation.getUNIQUE_ID());
                            if (anno != null) {
                                sb.append(anno.getFeatureName() + "|");
                            }
                        }
                        sb.append(loc.toString());
                        if (geneSet != null) {
                            // At most 2 genes within the global gene search distance are listed,
                            // in the order the fetcher returns them.
                            GeneAnno[] genes = ldf.geneAnno_GET_UP_TO_X_CLOSEST_TO_LOCATION(geneSet, loc, 2, GlobalSettings.getInstance().getGeneSearchDistance());
                            for (int i = 0; i < genes.length; i++) {
                                sb.append(" ");
                                sb.append(genes[i].getFeatureName());
                                sb.append("[");
                                sb.append(genes[i].toString());
                                sb.append("]");
                            }
                        }
                        if (locationSet.isContainsAnnotatedLocations()) {
                            // A null entry in either annotation slot leaves that side empty but
                            // keeps the '|' separator, e.g. ' (x|)'.
                            String[] anno = DatabaseFetcher.getInstance().locationAnno_GET(locationSet, originalLocation);
                            if (anno != null) {
                                sb.append(" (");
                                if (anno[0] != null) {
                                    sb.append(anno[0]);
                                }
                                sb.append("|");
                                if (anno[1] != null) {
                                    sb.append(anno[1]);
                                }
                                sb.append(")");
                            }
                        }

                        sb.append("\n");

                        out.write(sb.toString());
                        out.write(sequence);
                        out.newLine();

                        progress += progressIncrement;

                        //update after every tenth of the locations
                        locCount++;
                        // locCount counts up to a tenth of the total and then restarts; with 250
                        // locations the dialog updates every 25. With fewer than 10 locations the
                        // target is 0, which locCount never equals after incrementing, so no
                        // intermediate update is shown.
                        if (locCount == locations.size() / 10) {
                            locCount = 0;
                            dialog.setCurrent("   ...", (int) Math.min(99, progress));
                        }
                    }

                    //done
                    success = true;
                } catch (Exception e) {
                    // Any exception, including a data-filter timeout, ends the export and leaves a
                    // fixed message plus the exception's own message for the dialog.
                    Logger.getLogger("log").log(Level.SEVERE, "Export Locations as FASTA", e);
                    errorMessage.add("Failed to export data.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Logger.getLogger("log").log(Level.SEVERE, "Export Locations as FASTA", e);
                            errorMessage.add("Failed to export data.");
                            errorMessage.add(e.getMessage());
                            // A failed close marks the task as failed even after every record was
                            // written, since buffered text may not have reached the file.
                            success = false;
                        }
                    }

                    // Deletion waits until after the close attempt, so the writer has released the
                    // file before it is removed.
                    if (out != null && (success == null || !success)) {
                        destinationFile.delete();
                    }

                    //end the data dialog
                    cleanupDialog();

                }

            }
        };
    }
}
