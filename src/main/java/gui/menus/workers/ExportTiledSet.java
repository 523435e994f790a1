/*
 * Writes a tiled set's values to a wiggle-style text file. The file starts with a "track" line,
 * then each sequence of the tiled set's sequence set gets a "variableStep chrom=<name>
 * span=<primary span>" header followed by one "start value" line per tile. Each sequence is
 * fetched in 2,000,000-base sub-locations. A tiled block is loaded for each one and its values are
 * copied into parallel position and value arrays before writing. Progress is text only
 * (indeterminate). Cancel and failure end with success null or false, which makes the finally
 * block delete the partial file after closing the writer.
 */
package gui.menus.workers;

import annotations.Sequence;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.TiledBlock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.apache.commons.math.util.MathUtils;

public class ExportTiledSet extends DatabaseTask {

	//constructor
	/**Exports the values of a TiledSet as a variableStep wiggle file.*/
	public ExportTiledSet (
		final JComponent owner,
		final TiledSet tiledSet,
		final int numberSignificantDigits,
		final File destinationFile){
		this.owner = owner;
		this.cancelSupported = true;
		this.indeterminate = true;

		// Runs on the task's worker and fills success and errorMessage for the dialog to report.
		this.heavyRunnable = new Runnable(){ public void run(){
			BufferedWriter out = null;
			try {
				out = new BufferedWriter (new FileWriter (destinationFile));
				out.write ("track");
				out.newLine();
				dialog.setCurrent ("--> Fetching/writing data from: " + tiledSet.getName(), null);
				DatabaseFetcher fetcher = DatabaseFetcher.getInstance();

				//for each Sequence
				List <Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(tiledSet.getSequenceSet());
				// The total number of lines written across all sequences, shown at the end.
				long ttlValCount = 0;
				for (Sequence seq: seqs) {
					// Lines written for this sequence. While it is still zero, no header has been
					// written for the sequence.
					long valCount = 0;
					dialog.setCurrent ("  --> Writing data for Sequence: " + seq.getName(), null);
					//fetch in large chunks, i.e. blocks of 2Mb
					List <Location> subLocs = Location.splitIntoChunks(seq.getAsLocation(), 2000000);
					for (Location subLoc: subLocs) {
						//get tiledArray for this sub region
						int lastValidStart = subLoc.getMax() - tiledSet.getPrimarySpan() + 1;
						TiledBlock block = fetcher.tiledBlock_GET_OVERLAPPING_REGION(tiledSet, tiledSet.getPrimarySpan(), subLoc);
						// A null block means no stored data overlaps this sub-location, so nothing
						// is written for it.
						if (block == null) continue; 

						// Cancel is only checked once a block has been fetched.
						if (isCancelRequested()){
							dialog.setCurrent ("--> CANCELED", null);
							success = null;
							return;
						}
						//retrieve values
						int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(subLoc.getMin(), subLoc.getMax());
						//write header?
						if (valCount == 0 && numValues > 0){
							// The sequence header is written just before its first block that has
							// values, so sequences without data get no header.
							out.write("variableStep chrom="+seq.getName() + " span="+tiledSet.getPrimarySpan()); 
							out.newLine();
						}
						//write data, skipping values that start past the last valid start
						valCount+= numValues;
						// With no values there is nothing to allocate or load, but the header
						// check above has already run.
						if (numValues == 0) continue;
						int[] xVals = new int[numValues];
						double[] dblData = new double[numValues];
						block.loadArrays(xVals, dblData);
						for (int i=0; i< dblData.length; i++){
							if (xVals[i] > lastValidStart){
								// Skipped tiles are taken back out of valCount, so the count
								// matches the lines actually written.
								valCount--;
								continue;
							}
							// Commons-math round(double, int) rounds half-up to that many places
							// after the decimal point.
							out.write(xVals[i] +" "+ MathUtils.round(dblData[i], numberSignificantDigits));
							out.newLine();
						}
					}
					dialog.setCurrent ("    --> Wrote "+ NumberFormat.getInstance().format(valCount)+ " values...", null);
					ttlValCount+= valCount;
				}
				dialog.setCurrent ("", null);
				dialog.setCurrent ("--> Wrote "+ NumberFormat.getInstance().format(ttlValCount)+ " total values...", null);
				dialog.setCurrent ("", null);
				// A cancel requested after the last chunk still counts, so the file is deleted
				// instead of reported as complete.
				if (isCancelRequested()){
					dialog.setCurrent ("--> CANCELED", null);
					success = null;
					return;
				}
				success = true;

			} catch (Exception e) {
				Logger.getLogger("log").log(Level.SEVERE, "Export Tiled Set", e);
				errorMessage.add("Failed to export data.");
				errorMessage.add(e.getMessage());
				success = false;
			} finally {
				if (out != null) {
					try {
						out.close();
					}catch (IOException ioe) {
						Logger.getLogger("log").log(Level.SEVERE, "Export Tiled Set", ioe);
						errorMessage.add("Failed to export data.");
						errorMessage.add(ioe.getMessage());
						success = false;
					}
				}
				if (success == null || ! success) {
					destinationFile.delete();
				}
				cleanupDialog();
			}
		}};
	}
}
