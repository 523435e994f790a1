package gui.menus.workers;

import io.database.DatabaseUpdater;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.ontology.GoAnnotation;
import utilities.ontology.GoSubset;
import utilities.ontology.ParseOBO;

/**
 * Imports a gene ontology from an OBO file, read either from a local file or
 * from a URL. Any ontology already in the database is replaced, together with
 * all gene-to-ontology assignments.
 */
public class ImportOntology extends DatabaseTask {

	/**
	 * @param owner
	 * Frame owner.
	 * @param file
	 * The OBO file, or null to read from the url.
	 * @param url
	 * Used only when file is null.
	 */
	public ImportOntology(JComponent owner, final File file, final URL url) {

		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;

		this.heavyRunnable = new Runnable() {
			public void run() {
				try {
					if (file != null) {
						dialog.setCurrent("--> Reading ontologies from " + file.getName() + "...", null);
					} else {
						dialog.setCurrent("--> Downloading ontologies from " + url + "...", null);
					}

					ParseOBO parser = new ParseOBO();
					Map<Integer, GoAnnotation> id2go = parser.getOBO(file, url, false, ImportOntology.this);

					// The parser returns null when cancelled.
					if (id2go == null || isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}

					List<GoSubset> subsets = parser.getSubsets();
					List<GoAnnotation> annos = new ArrayList<GoAnnotation>(id2go.values());
					dialog.setCurrent("    --> Read " + NumberFormat.getInstance().format(annos.size())
							+ " ontologies and " + NumberFormat.getInstance().format(subsets.size()) + " subsets", null);

					if (annos.isEmpty()) {
						errorMessage.add("No ontologies were found in the OBO file.");
						success = false;
						return;
					}

					dialog.setCurrent("--> Writing ontologies to database...", null);

					// Replaces the stored ontology and drops every gene-to-ontology table.
					DatabaseUpdater.getInstance().goTable_DROP_AND_CREATE(subsets, annos);

					success = true;

				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Ontology", e);
					errorMessage.add("Failed to import ontology.");
					errorMessage.add(e.getMessage());
					success = false;

				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
