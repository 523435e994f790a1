/*
 * Merges two groups of tiled sets base by base and stores the result as a new tiled set, with all
 * work running inside heavyRunnable. TiledSetAddSubtractIterator produces one value per base for
 * each ordered sequence, and these values are written as variableStep text to a shared temporary
 * file. WiggleProfile then parses that file back through config. Location and data sets are
 * imported, the data is encoded into tiles, and the tiles are written to the database.
 * Cancellation is checked during writing, after parsing and after encoding; the final database
 * write has no cancellation check. success ends as null on cancel or empty output, true on
 * completion and false on an exception.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.DataAddSubtractOperation;
import annotations.enums.DataMergeOperation;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;

import gui.menus.components.commonelements.TiledSetConfiguration;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.FileAndStringUtilities;
import utilities.tiled.TiledSetAddSubtractIterator;

public class AddSubtractTiledSets extends DatabaseTask{
		
	public AddSubtractTiledSets (JComponent owner, 
			final List<TiledSet> tiledSetGroup1, 
			final List<TiledSet> tiledSetGroup2, 
			final TiledSetConfiguration config, 
			final DataMergeOperation intraSetOperation,
			final DataAddSubtractOperation interSetOperation,
			final int minNumberValuesToKeep,
			final boolean missingValuesAsZero,
			final ValueTransform optionalTransform){
		
		// The fields set here come from DatabaseTask. They mark the progress as indeterminate and
		// allow the user to cancel.
		this.owner=owner;
		indeterminate=true;
		cancelSupported=true;
				
		
		//The primary runnable
		heavyRunnable = new Runnable(){
			public void run() {
				
				BufferedWriter out = null;
				File tempFile = ClearingHouseForImport.tempTiledSetFile;
				try{
					if (tempFile.exists()) tempFile.delete(); //let's be safe!
					// Pointing config at the temp file lets WiggleProfile later parse this task's
					// output.
					config.setWigFile(tempFile); //required for wigProfile parsing
					
					out = new BufferedWriter(new FileWriter(tempFile));
					List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(config.getSequenceSet());
					
					out.write("track name=smoothing_temp");
					out.newLine();
					
					// One iterator serves the whole run, and setSequence moves it to each sequence
					// in turn.
					TiledSetAddSubtractIterator iter= new TiledSetAddSubtractIterator(tiledSetGroup1, tiledSetGroup2, interSetOperation, intraSetOperation, optionalTransform, missingValuesAsZero, minNumberValuesToKeep);
					
					dialog.setCurrent("--> Processing data and writing to temporary file (may take a while)...", null);
					
					long numValidEntries = 0;
					for (Sequence seq : seqs){
						out.write("variableStep chrom="+seq.getName());
						out.newLine();
						iter.setSequence(seq);

						dialog.setCurrent("    --> Processing sequence: "+seq.getName()+" ("+NumberFormat.getInstance().format(seq.getLength())+"bp)...", null);
						// currentX goes up for every value, including skipped ones, so skipped
						// bases leave gaps in the 1-based positions. Example with zeros omitted:
						// values 2.0, NaN, 0.0, 1.5 write only "1 2.0" and "4 1.5".
						int currentX=0;
						while (iter.hasNext()){
							currentX++; 
							double val = iter.next();
							// NaN marks a missing value. Zeros are dropped only when config asks
							// for it.
							if (!Double.isNaN(val) && !(config.isOmitZerosFromFinalTiledSet() && val==0)){
								numValidEntries++;
								out.write(currentX+" "+val);
								out.newLine();
							}
							
							// This check runs after every value. On cancel the writer is closed,
							// the temp file is deleted, and success is set to null rather than
							// false.
							if (isCancelRequested()){
								dialog.setCurrent("--> CANCELED.", null); 
								success = null;
								out.close();
								tempFile.delete();
								return;
							}
						}
					}
					out.close(); //close handle
					
					//If no valid entries, end here
					if (numValidEntries==0){
						 // invokeAndWait shows the modal message on the Swing event thread and
						 // blocks this worker until the user closes it.
						 SwingUtilities.invokeAndWait( 
							    new Runnable(){ 
							        public void run(){ 
							            JOptionPane.showMessageDialog(dialog, "No valid values were found."); 
							        } 
							    }
					    );
						success = null;
						tempFile.delete();
						return;
					}
					
					//Update about missing values if necessary
					if (numValidEntries<config.getSequenceSet().getLength()){
						long ssSize = config.getSequenceSet().getLength();
						if (config.isOmitZerosFromFinalTiledSet()) dialog.setCurrent("--> "+NumberFormat.getInstance().format(ssSize-numValidEntries)+" of "+NumberFormat.getInstance().format(ssSize)+" bases had missing (or zero) values...", null);
						else dialog.setCurrent("--> "+NumberFormat.getInstance().format(ssSize-numValidEntries)+" of "+NumberFormat.getInstance().format(ssSize)+" bases had missing values...", null);
					}
					
					//Now, proceed to parsing...
					dialog.setCurrent("--> Parsing temporary file (takes ~1min/5million entries)...", null);

		    	    WiggleProfile profile = new WiggleProfile(config);
		    		long start = System.currentTimeMillis();
		    		// The profile reads the file that was set with setWigFile above.
		    		profile.parse(config.getSequenceSet(), AddSubtractTiledSets.this);
		    		long stop = System.currentTimeMillis();
		    		if (isCancelRequested()){
						dialog.setCurrent("--> CANCELED.", null); 
						success = null;
						tempFile.delete();
						return;
					}
		    		// Elapsed time is reported only when the step took more than one second.
		    		if (stop-start>1000)dialog.setCurrent("    --> Time elapsed: "+FileAndStringUtilities.getTime(start, stop), null);
		    		long count = profile.getCount();
		    		dialog.setCurrent("    --> Format is valid: "+NumberFormat.getInstance().format(count)+" entries found.", null);
		    		dialog.setCurrent("--> Summary by Sequence:", null);
		    		for (WiggleHeader header: profile.getHeaders()){
		    			// Sequences with no parsed entries are left out of the per-sequence
		    			// summary.
		    			if (header.getCounts()==0) continue; //no values, skip
		    			dialog.setCurrent("    --> "+header.getSeq().getName()+": "+
		    		    		NumberFormat.getInstance().format(header.getCounts())+" entries"+
		    		    		" (MIN: "+NumberFormat.getInstance().format(header.getMinVal())+
		    		    		", MAX: "+NumberFormat.getInstance().format(header.getMaxVal())+")", null);		    			
		    		}
		    		dialog.setCurrent("--> Entering Tiled Set ("+config.getName()+") annotation into database...", null);
	        	    // The location set is imported first because the data set is built from the
	        	    // new location set.
	        	    LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, config.getLocationSet(), false);
	        	    DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, config.getDataSet(newLocationSet), false);

					//Now, finally, compress and write...
		    		String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(130000, count, 10);
		    		String estimateTxt = "--> Compressing data";
		    		// No duration is shown when the helper returns null.
		    		if (estimate!=null)estimateTxt+=" (will take ~"+estimate+")";
		    		estimateTxt+="...";
		    		dialog.setCurrent(estimateTxt, null);
		    		
		    		TiledEncoder encoder = new TiledEncoder();
		    		start = System.currentTimeMillis();
		    		encoder.writeTiles(profile, newDataSet, config, AddSubtractTiledSets.this);
		    		stop = System.currentTimeMillis();
		    		// If canceled after encoding, the tiled location set and data set are cleaned
		    		// up through DatabaseTask.
		    		if (isCancelRequested()){
						dialog.setCurrent("--> CANCELED.", null); 
						DatabaseTask.doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
						success = null;					
						return;
					}
		    		if (stop-start>1000)dialog.setCurrent("    --> Time elapsed: "+FileAndStringUtilities.getTime(start, stop), null);
		    		
        	    	// Nothing after this point checks for cancellation.
        	    	dialog.setCurrent("--> Writing data to database (cannot cancel at this stage)...", null);
        	    	PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
        	    	List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();
        	    	start = System.currentTimeMillis();
        	    	DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, config.getCompression(), profile.getHeaders(), primaryWriter, binnedWriters);
        	    	stop = System.currentTimeMillis();
    		    	if (stop-start>1000)dialog.setCurrent("    --> Time elapsed: "+FileAndStringUtilities.getTime(start, stop), null);
		    		
					
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Create Tiled Set", e);
					// The writer may still be open if the failure happened while writing. Errors
					// on close are ignored so that cleanup and error reporting still run.
					if (out!=null) try { out.close(); } catch (Exception ignored) {}
					DatabaseTask.doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
					errorMessage.add("Tiled Set creation failed.");
					errorMessage.add(e.getMessage());
					success=false;
					
				} finally{
					// cleanupDialog runs on every path, including cancel, empty output, success
					// and failure.
					cleanupDialog();
				}					
			}		
		};		
	}	

	


}
