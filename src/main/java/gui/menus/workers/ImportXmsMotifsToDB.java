/*
 * Imports sequence motifs from XMS files into the database. The importer parses the given files by
 * way of a temporary file. Each resulting motif gets an annotation with the chosen project, and
 * the chosen species when its species is OTHER. If a minimum frequency is given, the list is
 * replaced by copies with it enforced. An empty result is reported in a message box and marked as
 * a failure; otherwise every motif is added one by one.
 */
package gui.menus.workers;

import annotations.ProjectAnno;
import annotations.enums.Species;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import io.database.DatabaseUpdater;
import io.flatfiles.XmsMotifImporter;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

public class ImportXmsMotifsToDB extends DatabaseTask {
	/**
	 * This static temporary file is shared by every instance of this task.
	 */
	private static File tempXmsFile = new File(StaticSettings.TEMP_PATH + "tempXMS.xml");
	
	public ImportXmsMotifsToDB(JComponent owner, final List<File> files, final Species species, final ProjectAnno project, final Double optionalMinFreq) {
		this.owner = owner;
		indeterminate = true;
		
		// The stale file is deleted when the task is constructed, not when the Runnable runs.
		if (tempXmsFile.exists()) tempXmsFile.delete();
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				List<SequenceMotif> motifs = null;
				try {
					XmsMotifImporter importer = new XmsMotifImporter(files, tempXmsFile);
					motifs = importer.attemptToParse();
					for(SequenceMotif motif : motifs) {
						SeqMotifAnno anno = motif.getOptionalAnnotation();
						if (anno == null) anno = new SeqMotifAnno();
						// Only OTHER is replaced, so a species already set on the parsed
						// annotation is kept.
						if (anno.getSourceSpecies() == Species.OTHER) anno.setSourceSpecies(species);
						anno.setProject(project);
						motif.setOptionalAnnotation(anno);
					}
					
					if (optionalMinFreq != null) {
						motifs = MotifUtilities.getCopiesWithMinimumFrequenciesEnforced(motifs, optionalMinFreq);
					}
					
					// The check comes after filtering, so a minimum frequency that removes every
					// motif is also reported as no valid motifs.
					if (motifs.isEmpty()) {
						// invokeAndWait shows the message on the Swing event thread and blocks
						// this worker until that call returns.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "No valid motifs found.  Perhaps there is an error in the file format?");								
							}
						});
						success = false;
						return;
					}
					dialog.setCurrent("--> Importing " + motifs.size() + " PSFM motif(s)...", null);
					for (ScorableSeq motif : motifs) {
						dialog.setCurrent("    --> " + motif.getName(), null);
						// An exception stops the loop, and motifs added before it are not removed
						// here.
						DatabaseUpdater.getInstance().motif_ADD(motif);
					}
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import XMS Motifs", e);
					errorMessage.add("Failed to import motifs.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
