/*
 * Reads every ontology term from the database, parses a GO annotation flat file against those
 * terms and the given location set, and writes the resulting gene assignments back to the
 * database. All work runs in heavyRunnable, which checks for cancellation after each long step and
 * stops when the file has no valid lines or nothing matched. It asks the user up to twice, through
 * modal dialogs, whether to proceed past unmatched GO ids or unmatched genes. The success field
 * ends as null when the import is canceled or aborted, true after the database write, and false
 * after an exception, and cleanupDialog runs on every path.
 */
package gui.menus.workers;

import annotations.LocationSet;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAssignment;
import utilities.ontology.ParseGoAnnotationFile;

/**
 * Imports ontology assignments from a GOA flat file. The ontologies that were
 * set in a previous step are obtained from the database.
 */
public class ImportOntologyForGenes extends DatabaseTask {

	/**
	 * Holds the answer from the most recent confirmation dialog. It is written on the Swing event
	 * thread inside invokeAndWait and read by this code once that call returns, so it has to be a
	 * field: an anonymous Runnable cannot assign a captured local.
	 */
	Boolean pressedYes = true;

	public ImportOntologyForGenes(JComponent owner,
								 final LocationSet locationSet,
								 final File f) {
									
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				try {
					
					dialog.setCurrent("--> Reading ontologies from database...", null);
					
					// Reads in all ontologies.
					Map<Integer, GoAnnotation> map = DatabaseFetcher.getInstance().goTable_GET_ALL();
					
					// Stops before the file is parsed if cancellation was requested while the
					// terms were loading.
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					
					dialog.setCurrent("--> Importing gene-to-ontology annotations from " + f.getName() + "...", null);
					dialog.setCurrent("  --> Reminder: Only entries with a DB_Object_Type of 'gene' or 'gene_product' are considered.", null);
					dialog.setCurrent("  --> Reminder: Entries with Qualifier of 'NOT' are ignored.", null);
					
					// Assigns the ontologies.
					ParseGoAnnotationFile parser = new ParseGoAnnotationFile(map, locationSet);
					// The keys are only the annotations that got at least one gene. The counts
					// read below come from the parser's state after this call, so they must follow
					// it.
					Map<GoAnnotation, Set<GoAssignment>> goa2ass = parser.parseFile(
							f, false, ImportOntologyForGenes.this, dialog);
					
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					
					final int numValidLines = parser.getNumberOfValidLines();
					final int numAnnotationsWithGenesAssigned = goa2ass.keySet().size();
					final int numGenesAssignedToAtLeastOneAnnotation = parser.getNumberGenesAssignedToAtLeastOneAnnotation();
					final int numUnidentifiedAnnotations = parser.getNumSkippedWithInvalidGoId();
					final Set<Integer> invalidAnnotationIDs = parser.getInvalidGoIds();
					final Map<String, String> geneIDandSymbol = parser.getMissingGeneId2symbol();
					final int numberUnidentifiedGenes = geneIDandSymbol.keySet().size();
					dialog.setCurrent("    --> Assigned " + NumberFormat.getInstance().format(numGenesAssignedToAtLeastOneAnnotation)
							+ " genes to " + NumberFormat.getInstance().format(numAnnotationsWithGenesAssigned) + " different annotations", null);
					
					// A file with no valid lines aborts before either confirmation and leaves
					// success null, the same as a cancel.
					if (numValidLines == 0) {
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							JOptionPane.showMessageDialog(dialog, "Import aborted.  No valid lines in file."); }} );
						success = null;
						return;
					}
					
					if (numAnnotationsWithGenesAssigned == 0) {
						String msg;
						// If every valid line was skipped for an unknown GO id, the GO id column
						// is blamed. For example, 500 valid lines with 500 skipped gives the GO id
						// message, while 500 valid lines with 20 skipped blames the gene names
						// instead.
						if (numValidLines == numUnidentifiedAnnotations) {
							msg = "None of the ids in the 'GO ID' column matched the database's ontology ids.";
						} else {
							msg = "None of the gene names in the file matched those in the Location Set.  " +
									"Perhaps you chose the wrong Location Set?";
						}
						final String msg2 = msg;
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							JOptionPane.showMessageDialog(dialog, msg2); }} );
						success = null;
						return;
					}
					
					if (numUnidentifiedAnnotations != 0) {
						String sample = "";
						Iterator<Integer> iterator = invalidAnnotationIDs.iterator();
						if (iterator.hasNext()) {
							Integer id = iterator.next();
							// Pads the numeric id to seven digits for display, so 8150 becomes
							// "GO:0008150"; the sample is whichever id the set's iterator yields
							// first.
							DecimalFormat format = new DecimalFormat("0000000");
							sample = "GO:" + format.format(id);
						}
						final String msg = "The file contained " + NumberFormat.getInstance().format(numUnidentifiedAnnotations) + 
							" GO ID entries that did not match the database ontology (e.g. " + sample + ").\n" +
							"Perhaps the OBO data stored in the database is out of date (or vice versa)?\n" +
							"Would you like to continue anyway?";
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							Object[] options = { "Proceed", "Cancel" };
							int n = JOptionPane.showOptionDialog(dialog, msg, "Verification",
										JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
							// Proceed is option index 0, which equals YES_OPTION, so choosing
							// Cancel or closing the dialog both leave pressedYes false.
							pressedYes = (n == JOptionPane.YES_OPTION);
						}});
						if (!pressedYes) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
					}
					
					if (numberUnidentifiedGenes != 0) {
						String sample = "";
						// Shows one unmatched gene as an example, taken from the map's iteration
						// order, together with its symbol.
						Iterator<String> iterator = geneIDandSymbol.keySet().iterator();
						if (iterator.hasNext()) {
							String id = iterator.next();
							String symbol = geneIDandSymbol.get(id);
							sample = "DB_Object_ID:" + id + ", DB_Object_Symbol:" + symbol;
						}
						final String msg = "The file contained " + NumberFormat.getInstance().format(numberUnidentifiedGenes) + 
							" gene entries that did not uniquely match the Location Set genes (e.g. " + sample + ").\n" +
							"In some cases this may be due to mitochondrial or other unusual genes that are not included " +
							"in your Sequence Set.\n" +
							"Would you like to continue anyway?";
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							Object[] options = { "Proceed", "Cancel" };
							int n = JOptionPane.showOptionDialog(dialog, msg, "Verification",
										JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
							pressedYes = (n == JOptionPane.YES_OPTION);
						}});
						if (!pressedYes) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
					}
					
					dialog.setCurrent("--> Writing annotations to database...", null);
					
					// Reached only after every check and confirmation above has passed, so nothing
					// is written to the database on a cancel or an abort.
					DatabaseUpdater.getInstance().go2gene_DROP_AND_CREATE(locationSet, goa2ass);
					
					success = true;
				
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Gene-To-Ontology", e);
					// The user sees a fixed summary line followed by the exception's own message,
					// while the full stack trace goes to the "log" logger.
					errorMessage.add("Failed to import gene-to-ontology.");
					errorMessage.add(e.getMessage());
					success = false;
					
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
