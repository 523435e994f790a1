/*
 * Builds a cancelable background task that writes a location set's alignment to a text file. It
 * fetches and sorts the locations and genome names, writes one #GENOME line per genome, then one
 * block per location: the reference header and sequence, each aligned sequence, and a closing =
 * line. Progress is reported as a percentage, and after a cancel or failure the partly written
 * file is deleted.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.align.AlignedLocation;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ExportAlignmentFasta extends DatabaseTask{

	public ExportAlignmentFasta(	final JComponent owner, 
									final LocationSet locSet,
									final File destinationFile) {
	
		this.owner = owner;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				
				BufferedWriter out = null;
				
				try {
					
					// Print header
				    dialog.setCurrent("--> Writing alignment file to: " + destinationFile.getName(), 0);
				    
				    // Get locations
				    List<Location> locs = DatabaseFetcher.getInstance().locations_GET(locSet);
					if(isCancelRequested()) {dialog.setCurrent("--> CANCELED", null); success = null; return;}
				    Collections.sort(locs);
				    
				    if(isCancelRequested()) {dialog.setCurrent("--> CANCELED", null); success = null; return;}
					String[] genomes = DatabaseFetcher.getInstance().align_anno_GET(locSet);
				    				    
				    // Get totals
				    int ttlNumLocs = locs.size();
				    // Summed in a long so the base total shown on the dialog cannot overflow an
				    // int on large sets.
				    long ttlNumBases = 0;
				    for(Location loc : locs) {
				    	ttlNumBases += loc.getLength();
				    }
				
				    // Print genomes
			    	out = new BufferedWriter(new FileWriter(destinationFile));
				    for(int i = 0; i < genomes.length; i++) {
				    	out.write("#GENOME=" + genomes[i]); out.newLine();
				    }
				    out.newLine();
				    
				    dialog.setCurrent("--> Exporting " + NumberFormat.getInstance().format(ttlNumLocs) + " blocks (" + 
				    		NumberFormat.getInstance().format(ttlNumBases) + "bp)...", 0);

					// Print locs
				    int locCount = 0;
				    // About one update per 1% of locations: 250 locations give ceil(2.5) = 3, so
				    // progress is sent every third block; with no locations the loop never runs,
				    // so a zero step is never used as a divisor.
				    final int reportProgressEveryXlocs = (int)Math.ceil(locs.size()/100d);
				    for(Location loc : locs) {
						if(isCancelRequested()) {dialog.setCurrent("--> CANCELED", null); success = null; return;}

						// Blocks are separated by a blank line, with none before the first.
						if(locCount > 0) {
				    		out.newLine();
				    	}
				    	locCount++;
				    	
				    	AlignedLocation aLoc = new AlignedLocation(locSet, genomes, loc);
				    	// alignSeqs is read in the same index order as genomes: entry 0 is the
				    	// reference, which alone gets a header with coordinates and sequence name.
				    	String[] alignSeqs = aLoc.getAlignSeqs();
				    	
				    	// Write reference seq first
			    		out.write("> " + genomes[0] + ":" + aLoc.getMin() + "-" + aLoc.getMax() + " + " + 
				    			aLoc.getSequence().getName());
				    	out.newLine();
				    	out.write(alignSeqs[0]);
				    	out.newLine();
				    					    	
				    	// Write aligned seqs
				    	for(int i = 1; i < alignSeqs.length; i++) {
				    		out.write("> " + genomes[i]);
				    		out.newLine();
				    		out.write(alignSeqs[i]);
				    		out.newLine();
				    	}
				    	out.write("=");
						out.newLine();

						// Report progress
						if (locCount % reportProgressEveryXlocs == 0) {
							// Percent is locCount over ttlNumLocs scaled to 99 and clamped to
							// 1..99, e.g. 150 of 250 gives round(59.4) = 59.
							int progress = (int) Math.min(99, Math.max(1, Math.round(((double) locCount)
									/ ttlNumLocs * 99)));
							dialog.setCurrent(null, progress);
						}
				    }
				    success = true;
				
				
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Export Alignment as FASTA", e);
					errorMessage.add("Failed to export data.");
					errorMessage.add(e.getMessage());
					success = false;

				} finally {
					if(out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Logger.getLogger("log").log(Level.SEVERE, "Export Alignment", e);
							errorMessage.add("Failed to export data.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					
					// Delete file which was only partially written, if any
					if(out != null && (success== null || !success)) {
						destinationFile.delete();
					}
					
					cleanupDialog();
				}
			}
		};
	}	
}
