/*
 * Computes, for each offset from -flank to +flank around each anchor's midpoint, the mean over all
 * anchors of whether the base there is in the set chosen by the settings, giving an XYSeries of
 * offset against that fraction. Offsets are processed in chunks, and for each chunk every anchor
 * adds one value per offset it covers, or a 0 for every offset when its window lies wholly off its
 * sequence. Progress and cancellation are checked once per anchor per chunk, and getResult yields
 * the series only after a successful run.
 */
package cancelable.scripts;

import annotations.location.Location;
import annotations.motifs.MotifUtilities;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.menus.workers.CancelRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.xy.XYSeries;

import utilities.dataTransform.AddAndTransform;
import utilities.dataTransform.AddAndTransformMean;

/**
 * Scans anchors for matches of bases at given relative positions
 */
public class CompactXyAcgtScript extends AbstractCancelableScript {
	
    private final CompactXySettingsAcgt settings;
    private final List<Location> anchors;
    private final int flankScanLength;
    private final int fullScanLength;
    private final boolean isRelativeToAnchorStrand;
    /**
     * Set only when run completes without cancellation or error.
     */
    private XYSeries results;

    public CompactXyAcgtScript(CompactXySettingsAcgt settings, List<Location> anchors, boolean isRelativeToAnchorStrand, int flankScanLength) {
        this.settings = settings;
        this.anchors = anchors;
        this.isRelativeToAnchorStrand = isRelativeToAnchorStrand;
        this.flankScanLength = flankScanLength;
        // One position per offset from -flank to +flank; a flank of 50 gives 101 positions.
        this.fullScanLength = (2 * flankScanLength) + 1;
    }
    
    /**
     * Chunk width in positions, and so the number of mean accumulators alive at once; when
     * fullScanLength is at most this, the loop below makes a single pass.
     */
    private int getMaxSpanToFetchAtOneTime() {
        int maxNumberDoubles = 1000000;
        return maxNumberDoubles;
    }

    @Override
    public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
        // Once done, whether by success, cancellation or error, further calls do nothing, so an
        // instance runs at most once.
        if (this.isDone) {
            return;
        }
        int chunkSize = getMaxSpanToFetchAtOneTime();
        int currentSpanLocationIndex = 0;
        XYSeries series = new XYSeries(settings.toString(), false);
        
        // Iterate through all anchors for each position in the span.
        // Average the identity of the base at each position across all
        // anchors.
        progress.setProgress("Scanning anchors for " + settings.toString() + "...");
        progress.setIndeterminate(false);
        long basesScanned = 0;
        long ttlBasesToScan = (long) fullScanLength * anchors.size();
        int currentProgress = 0; 
        int prog;
        try {
            while (currentSpanLocationIndex < fullScanLength) {
                int currentSpanSize = Math.min(chunkSize, fullScanLength - currentSpanLocationIndex);
                
                List<AddAndTransform> transformers = new ArrayList<AddAndTransform>();
                for (int i=0; i<currentSpanSize; i++) {
                    transformers.add(new AddAndTransformMean());
                }

                for (Location anchor : anchors) {
                	basesScanned += currentSpanSize;
                	// Percent of anchor-positions scanned so far, sent only when the rounded value
                	// changes.
                	prog = (int) Math.round(100.0 * ((double) basesScanned / ttlBasesToScan));
                	if (prog != currentProgress) {
                	    currentProgress = prog;
                	    progress.setProgress(prog);
                	}
                    
                	if (cancelRequester.isCancelRequested()) {
                		// Cancellation marks the script done without success, so getResult returns
                		// null and results stays unset.
                		isDone = true;
                		return;
                	}
                	
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    
                    // Get the region in which to scan
                    int currentXMin = anchorMidpoint - flankScanLength + currentSpanLocationIndex;
                    int currentXMax = currentXMin + currentSpanSize - 1;
                    
                    // Minus-strand windows are mirrored about the midpoint so they cover the same
                    // offsets from the other side; a single full chunk 950..1050 maps to itself,
                    // and the reversal then comes from the index mapping below.
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();
                    if (doRelativeTransform) {
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }
                    // Window wholly outside 1..seqLength: every offset gets a 0 from this anchor.
                    if (currentXMax < 1 || currentXMin > seqLength) {
                        // fill with zeros
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(0);
                        }
                        continue;
                        
                    } // otherwise add data according to transformation
                    
                    // Clipped to the sequence, so a window partly off an end yields fewer bases
                    // than currentSpanSize and the missing offsets get no value from this anchor.
                    Location currentScanLocationRelativeToAnchor 
                    	= new Location(Math.max(1, currentXMin), 
                    			Math.min(seqLength, currentXMax), 
                    			anchor.isPlusStrand(), 
                    			anchor.getSequence());
                    int[] charIndices = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(currentScanLocationRelativeToAnchor);
                    Set<Integer> indices = settings.getIndicesToInclude();
                    // Offsets lost by clipping at the start: with currentXMin -4 the scan starts
                    // at 1, startShift is 5, and on the plus strand the first base feeds
                    // accumulator 5.
                    int startShift = Math.max(1, currentXMin) - currentXMin;

                        if (doRelativeTransform) {
                            for (int i=0; i<charIndices.length; i++) {
                                double val = indices.contains(charIndices[i]) ? 1 : 0;
                                // Minus strand fills accumulators from the far end, so base i goes
                                // to index currentSpanSize-1-i, less the start shift.
                                transformers.get(currentSpanSize - i - 1 - startShift).addValue(val);
                            }
                        } else {
                            for (int i=0; i<charIndices.length; i++) {
                                double val = indices.contains(charIndices[i]) ? 1 : 0;
                                transformers.get(i + startShift).addValue(val);
                            }
                        }
                }
                // X is the offset from the midpoint, so the first position of the first chunk
                // plots at -flankScanLength.
                for (int i=0; i<currentSpanSize; i++) {
                	double val = transformers.get(i).getResult();
                	if (!Double.isNaN(val)) {
                		// Skip positions without a result
                		series.add(currentSpanLocationIndex + i - flankScanLength, val, false);
                	}
                }
                // Advancing by the full chunk size ends the loop after a final short chunk.
                currentSpanLocationIndex += chunkSize;
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorReport.addErrorMessage("Error occurred while scanning base composition...");
            Logger.getLogger("log").log(Level.SEVERE, "Error in base scan script", e);
            isDone = true;
            return;
        }
        results = series;
        isDone=true;
        finishedSuccessfully = true;
    }
    
    public XYSeries getResult() {
        if (!this.finishedSuccessfully) {
            return null;
        } else {
        	return results;
        }
    }
}
