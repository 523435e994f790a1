/*
 * Imports a sequence set from the given source files through
 * ClearingHouseForImport.importSequenceSet, passing this task as the cancel source and the dialog
 * for progress. A null result or a cancel request leaves success null. An exception triggers a
 * rollback that removes any sequence set already stored under the same name, then records error
 * messages and sets success false.
 */
package gui.menus.workers;

import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ImportSequenceSetToDB extends DatabaseTask {
	
	
	public ImportSequenceSetToDB(JComponent owner,
							     final SequenceSet sequenceSet,
							     final List<File> sourceFiles,
							     final double [] optionalBGfrequencies,
							     final boolean truncateHeaderAtFirstSpace,
							     final Map<File, List<String>> optionalHeaderOverride) {
		
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				
				dialog.setCurrent("--> Import initiated...", null);
				
				try {
					SequenceSet newSeqSet = ClearingHouseForImport.importSequenceSet(sequenceSet, sourceFiles, 
							truncateHeaderAtFirstSpace, optionalHeaderOverride, ImportSequenceSetToDB.this,
							optionalBGfrequencies, dialog);
					
					// Null means cancel requested.
					if (isCancelRequested() || newSeqSet == null) {
						success = null;
						return;
					}
					
					success = true;
				
				} catch (Exception e) {
					// Tries to remove the sequence set.
					SequenceSet newAnno = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(sequenceSet.getName());
					// The failure may happen before anything was stored, in which case the name
					// lookup returns null and no removal is tried.
					if (newAnno != null) {
						try {
							boolean removed = du.sequenceSet_REMOVE(newAnno);
							// A false return is turned into an exception so it takes the same
							// logging and "Severe database error." path as a thrown failure.
							if (!removed) throw new Exception("Failed to remove Sequence Set from database...");
						} catch (Exception e2) {
							Logger.getLogger("log").log(Level.SEVERE, "Import Sequence Set", e2);
							errorMessage.add("Severe database error.");
						}
					}
					
					errorMessage.add("Failed to import Sequence Set.");
					errorMessage.add(e.getMessage());
					success = false;
					
				} finally {
					// Runs after success, cancel and failure alike.
					cleanupDialog();
				}
			}
		};
	}
}
