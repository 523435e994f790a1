/*
 * Copies the values of chosen data sets from one gene set onto the matching genes of a gene set in
 * a different sequence set, all inside a background runnable that the constructor prepares. First
 * it plans one new target data set per source data set, with a unique " [Map]" name. It then pairs
 * each source gene with a target gene and fetches each source data set's values by source gene
 * IDs. Those values are imported into the planned data set against the paired target gene IDs. If
 * an exception occurs, any planned data sets already in the database are removed.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.gene.GeneAnno;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

public class TransferGeneDataToDifferentSequenceSet extends DatabaseTask {

	/**
	 * Only configures the task; all database work happens later, when the task machinery runs
	 * heavyRunnable.
	 */
	public TransferGeneDataToDifferentSequenceSet(final JComponent owner, SequenceSet sourceSequenceSet,
			SequenceSet targetSequenceSet, final LocationSet sourceGeneSet, final LocationSet targetGeneSet,
			final ProjectAnno optionalProject, final List<DataSet> sourceDataSets) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		heavyRunnable = new Runnable() {
			public void run() {
				List<DataSet> targetDataSets = new ArrayList<DataSet>();
				try {
					// Target data sets are planned before any data is read, in the same order as
					// sourceDataSets, because the import loop below pairs them by index.
					getNewDataSets(targetGeneSet, sourceDataSets, targetDataSets, optionalProject);
					dialog.setCurrent("--> Fetching source genes and mapping to target genes...", null);
					List<GeneAnno> sourceGenes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(sourceGeneSet);
					// A cancel ends with success set to null, which keeps it apart from both a
					// finished run (true) and a failure (false).
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					// Both arrays are sized for every source gene, but only positions below
					// idIndex are filled; position i holds a matched source/target pair.
					int[] sourceIDs = new int[sourceGenes.size()];
					int[] targetIDs = new int[sourceGenes.size()];
					List<String> nonMatch = new ArrayList<String>();
					int numNonMatches = 0;
					int numSourceGenes = sourceGenes.size();
					int idIndex = 0;
					for (GeneAnno sourceGene : sourceGenes) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						// The target gene is looked up by the source gene's feature name first.
						Set<GeneAnno> matches = ldf.geneAnno_GET_ALL_FROM_TOP_TIER(targetGeneSet,
								sourceGene.getFeatureName());
						GeneAnno targetGene = null;
						// First, if no matches, try by gene name.
						if (matches.isEmpty() && sourceGene.getGeneName() != null && !sourceGene.getGeneName().isEmpty()) {
							matches = ldf.geneAnno_GET_ALL_FROM_TOP_TIER(targetGeneSet, sourceGene.getGeneName());
						}
						// Second, if exactly one match, we have a match.
						if (matches.size() == 1) {
							for (GeneAnno ga : matches) {
								targetGene = ga;
							}
						}
						if (targetGene != null) {
							sourceIDs[idIndex] = sourceGene.getUNIQUE_ID();
							targetIDs[idIndex] = targetGene.getUNIQUE_ID();
							idIndex++;
						} else {
							// Only the first 50 names are kept for the log, but every miss is
							// counted; with 120 misses, 50 names are listed, then "Plus 70
							// more...".
							if (numNonMatches < 50) {
								nonMatch.add(sourceGene.getCompoundName());
							}
							numNonMatches++;
						}
					}
					sourceGenes = null;
					// When nothing mapped, invokeAndWait shows the message on the Swing thread and
					// blocks this worker until it is dismissed; the run then ends as canceled.
					if (idIndex == 0) {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog,
										"No genes in the target set were successfully mapped to the source set",
										"Error", JOptionPane.INFORMATION_MESSAGE);
							}
						});
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					if (numNonMatches > 0) {
						dialog.setCurrent("    --> " + NumberFormat.getInstance().format(numNonMatches)
								+ " genes did not map uniquely:", null);
						for (String sample : nonMatch) {
							dialog.setCurrent("      --> " + sample, null);
						}
						if (nonMatch.size() < numNonMatches) {
							dialog.setCurrent("      --> Plus "
									+ NumberFormat.getInstance().format(numNonMatches - nonMatch.size()) + " more...",
									null);
						}
					}

					// Trims the arrays to the mapped pairs; for example, 1,000 source genes with
					// 980 mapped gives arrays of length 980.
					if (idIndex < numSourceGenes) {
						sourceIDs = Arrays.copyOf(sourceIDs, idIndex);
						targetIDs = Arrays.copyOf(targetIDs, idIndex);
					}

					// dsIndex tracks the position in sourceDataSets, so
					// targetDataSets.get(dsIndex) is the data set planned for this source.
					int dsIndex = -1;
					for (DataSet sourceDataSet : sourceDataSets) {
						dsIndex++;
						dialog.setCurrent("--> Fetching data from Data Set: " + sourceDataSet.getName() + "...", null);
						Number[] vals;
						if (sourceDataSet.isDecimal()) {
							vals = ldf.data_GET_DECIMAL(sourceDataSet, sourceIDs);
						} else {
							vals = ldf.data_GET_INTEGER(sourceDataSet, sourceIDs);
						}

						// A data set whose fetched values are all null is skipped, and its planned
						// target is never imported.
						boolean valid = false;
						for (int j = 0; j < vals.length; j++) {
							if (vals[j] != null) {
								valid = true;
								break;
							}
						}
						// The values were fetched by sourceIDs and are written against targetIDs,
						// so the index pairing built above carries each value to its mapped gene.
						if (!valid) {
							dialog.setCurrent("--> Skipping " + sourceDataSet.getName() + " (no valid data)...", null);
						} else {
							// Import the target data set
							DataSet postDBDataSet = ClearingHouseForImport.importDataSet(dialog,
									targetDataSets.get(dsIndex));

							// Add data set values to database
							ClearingHouseForImport.importData(dialog, targetIDs, vals, postDBDataSet);

						}

					}
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Map between Seq Sets", e);
					// Planned data sets that were never imported are not found by the lookup and
					// are passed over.
					doCleanUp(targetDataSets);
					errorMessage.add("Mapping failed.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// Runs on every exit path, including the early returns after a cancel.
					cleanupDialog();
				}
			}
		};
	}

	/**
	 * Looks up each planned data set by name and project and removes it if it exists; a failed
	 * removal is logged and the loop moves on to the rest.
	 */
	private static void doCleanUp(List<DataSet> targetDataSets) {
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		for (DataSet ds : targetDataSets) {
			DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(ds.getName(),
					ds.getProjectAnno(), true);
			if (newDataSet != null) {
				try {
					du.dataSet_REMOVE(newDataSet);
				} catch (Exception e1) {
					Logger.getLogger("log").log(Level.SEVERE, "Mapping cleanup", e1);
				}
			}
		}
	}
	
	/**
	 * Tries the tags " [Map]", then " [Map1]", " [Map2]" and so on, cutting the source name so
	 * that name plus tag fits MAX_NAME_SIZE. For example, "Expr" gives "Expr [Map]", and if that
	 * name is taken, "Expr [Map1]". A name is returned only if it is not in the pending set and
	 * not already used in the index.
	 */
	private static String getUniqueName(Annotated anno,
			Collection<String> takenNamesNotYetInDatabase) throws Exception {
		int suffix = -1;
		while (true) {
			suffix++;
			String tag = suffix == 0 ? " [Map]" : " [Map" + suffix + "]";
			String sourceName = anno.getName();
			String targetName = sourceName.substring(0,
					Math.min(sourceName.length(), StaticSettings.MAX_NAME_SIZE - tag.length()))
					+ tag;
			if (!takenNamesNotYetInDatabase.contains(targetName)) {
				if (anno instanceof LocationSet && AnnoIndex.getInstance().locationSet_GET_BY_NAME(targetName) == null) {
					return targetName;
				} else if (anno instanceof DataSet && !AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(targetName)) {
					return targetName;
				}
			}
		}
	}

	/**
	 * Builds unsaved data sets under the optional project on the target gene set, copying each
	 * source's data type and description. Names go into newDsNames, so two sources with the same
	 * name get different names before either is in the database.
	 */
	private static void getNewDataSets(LocationSet targetGeneSet, List<DataSet> sourceDataSets,
			List<DataSet> targetDataSets, ProjectAnno optionalProject) throws Exception {

		Set<String> newDsNames = new HashSet<String>();

		for (DataSet sourceDs : sourceDataSets) {

			String targetDataSetName = getUniqueName(sourceDs, newDsNames);
			newDsNames.add(targetDataSetName);

			DataSet targetDataSet = new DataSet(optionalProject, targetGeneSet, sourceDs.getDataType(),
					targetDataSetName, sourceDs.getDescription());

			targetDataSets.add(targetDataSet);

		}
	}
}
