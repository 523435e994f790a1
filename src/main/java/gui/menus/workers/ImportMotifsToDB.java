/*
 * Builds a background job that hands each given motif to the database updater in turn, shows each
 * name in the task's dialog, and records success or error messages for the caller.
 */
package gui.menus.workers;

import annotations.motifs.AffinityMotif;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import io.database.DatabaseUpdater;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Adds already parsed frequency and affinity motifs to the database one at a time, frequency
 * motifs first. This task cannot be canceled.
 */
public class ImportMotifsToDB extends DatabaseTask {
	
	/**
	 * The constructor only prepares heavyRunnable; no motif is written until the task runs it.
	 */
	public ImportMotifsToDB(JComponent owner, final List<SequenceMotif> motifs, final List<AffinityMotif> affinityMotifs) {
		this.owner = owner;
		indeterminate = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				try {
					// An empty list skips its heading, so two empty lists still end with success
					// true.
					if (!motifs.isEmpty()) {
						dialog.setCurrent("--> Importing " + motifs.size() + " PSFM motif(s)...", null);
						for (ScorableSeq motif : motifs) {
							dialog.setCurrent("    --> " + motif.getName(), null);
							DatabaseUpdater.getInstance().motif_ADD(motif);
						}
					}
					if (!affinityMotifs.isEmpty()) {
						dialog.setCurrent("--> Importing " + affinityMotifs.size() + " PSAM motif(s)...", null);
						for (ScorableSeq motif : affinityMotifs) {
							dialog.setCurrent("    --> " + motif.getName(), null);
							DatabaseUpdater.getInstance().motif_ADD(motif);
						}
					}
					// Reached only when every motif was added; an exception stops the remaining
					// ones, and motifs added earlier are not removed here.
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Motifs", e);
					errorMessage.add("Failed to import motifs.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// Runs after success and failure alike.
					cleanupDialog();
				}
			}
		};
	}
}
