/*
 * Creates a promoter location set from a gene set, optionally restricted to a list of gene names.
 * Each submitted name must match exactly one gene. Missing or ambiguous names are reported, and
 * the user is asked whether to proceed with the genes that were found. PromoterExtractor maps each
 * selected gene to a promoter location. Those locations are written to a tab-separated temporary
 * file with a header line, which ClearingHouseForImport reads twice, first for locations and then
 * for annotations, into a newly created location set. If a failure occurs after that set was
 * created, it is looked up by name and removed.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import gui.menus.components.commonelements.PromoterCalibrationPanel;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.PromoterExtractor;

public class CustomImportPromoterSet extends DatabaseTask {
	
	/**
	 * Written on the event thread inside invokeAndWait and read by the worker afterwards to learn
	 * whether the user chose "Proceed".
	 */
	Boolean pressedYes = false;
    
    public CustomImportPromoterSet(final JComponent owner,
									final LocationSet promoterSet,
									final LocationSet geneSet,
                                    final List<String> submittedGeneNames,
									final PromoterCalibrationPanel.PromoterBoundarySettings promoterBoundarySettings,
                                    final double[] optionalBGfrequencies) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		heavyRunnable = new Runnable() {
			
			public void run() {
				// Becomes true only after the new location set has been created, so the catch
				// block removes a set only when this run created it.
				boolean locationSetAnnoImportSuccess = false;
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Fetching gene locations from database...", 0);
				try {
					// Fetch gene locations from database
                    final List<GeneAnno> allGenes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(geneSet);                            
                    final List<GeneAnno> submittedGenes;
                    // An empty name list means every gene in the set is used; no lookup or
                    // confirmation happens.
                    if (submittedGeneNames.isEmpty()) {
                        submittedGenes = allGenes;
                    } else {
                        dialog.setCurrent("--> Looking up " + submittedGeneNames.size() + " submitted genes...", 0);
                        submittedGenes = new ArrayList<GeneAnno>();
                        List<String> notFoundNames = new ArrayList<String>();
                        List<String> ambiguousNames = new ArrayList<String>();
                        for (String s : submittedGeneNames) {
                            // Each name is looked up on its own: one hit is accepted, no hit
                            // counts as not found, and several hits count as ambiguous.
                            List<GeneAnno> hits = DatabaseFetcher.getInstance().geneAnno_GET_HITS(geneSet,s);
                            if (hits.size() == 1) {
                                submittedGenes.add(hits.get(0));
                            } else if (hits.isEmpty()) {
                                notFoundNames.add(s);
                            } else {
                                ambiguousNames.add(s);
                            }
                        }
                        // Above 50 names only the count is shown, to avoid flooding the progress
                        // dialog; otherwise each name is listed.
                        if (notFoundNames.size() > 50) {
                            dialog.setCurrent("  --> Could not find " + notFoundNames.size() + " submitted gene names...", 0);
                        } else if (!notFoundNames.isEmpty()){
                            dialog.setCurrent("  --> Could not find " + notFoundNames.size() + " submitted gene name(s)...", 0);
                            for (String notFound : notFoundNames) {
                                dialog.setCurrent("    --> Could not find gene: " + notFound, 0);
                            }
                        } 
                        
                        if (ambiguousNames.size() > 50) {
                            dialog.setCurrent("  --> " + ambiguousNames.size() + " submitted gene names were ambiguous...", 0);
                        } else if (!ambiguousNames.isEmpty()) {
                            dialog.setCurrent("  --> " + ambiguousNames.size() + " submitted gene names were ambiguous...", 0);
                            for (String ambig: ambiguousNames) {
                                dialog.setCurrent("    --> Ambiguous gene name: " + ambig, 0);
                            }
                        }
                        // Confirmation is asked only when some names failed but at least one gene
                        // resolved; the case where nothing resolved is handled next.
                        if ((!notFoundNames.isEmpty() || !ambiguousNames.isEmpty()) && !submittedGenes.isEmpty() ) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    Object[] options = {"Proceed","Cancel"};
                                    int n = JOptionPane.showOptionDialog(dialog,
                                        "Not all gene names were found.  Proceed anyway?",
                                        "Verification",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null,
                                        options,
                                        options[1]);
                                        pressedYes = n == JOptionPane.OK_OPTION;
                                    }
                                });
                            if (!pressedYes) {
                                dialog.setCurrent("--> CANCELED.",null);
                                success = null;
                                return; //execution of runnable
                            }
                        }
                        
                        // When names were submitted but none resolved, the user is told and the
                        // task ends as canceled rather than failed.
                        if (!submittedGeneNames.isEmpty() && submittedGenes.isEmpty() ) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(dialog, "No genes found.");
                                }
                            });
                            dialog.setCurrent("--> CANCELED.",null);
                            success = null;
                            return; //execution of runnable
                        }                    

                    }
					dialog.setCurrent("--> Extracting promoters from " + submittedGenes.size() + " genes...", 0);
                    // The extractor receives the full gene list as well as the selected genes, and
                    // this task; cancellation is checked right after it returns.
                    Map<GeneAnno, Location> gene2promoter = PromoterExtractor.extractPromoters(allGenes, promoterBoundarySettings,submittedGenes,CustomImportPromoterSet.this);
                    
                    if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED",null);
                            success = null;
                            return; //execution of runnable
                    }
                    
                    // An empty result is treated as a failure and goes through the catch block,
                    // unlike a cancel.
                    if (gene2promoter.keySet().isEmpty()) {
                        throw new IOException("Failed to find any promoters using given criteria.");
                    }
					dialog.setCurrent("    --> Found promoters for "  + (gene2promoter.keySet().size()) + " genes",null);
                    
					// write location & anno info to temp file to pass to ClearingHouseForImport
					File sourceFile = new File(StaticSettings.TEMP_PATH + "Temp_" + "Promoter.txt");
					BufferedWriter out = null;
					// One line is written per gene with a promoter, header excluded; both import
					// calls below rely on this count.
					int numValidLinesNotIncludingHeader = gene2promoter.keySet().size();
					try
					{
						out = new BufferedWriter(new FileWriter(sourceFile));
						
						// Write header line
						out.write(StaticSettings.HEADER_SEQUENCE + "\t" + 
								  StaticSettings.HEADER_START + "\t" + 
								  StaticSettings.HEADER_END + "\t" +
								  StaticSettings.HEADER_STRAND + "\t" +
								  StaticSettings.HEADER_ANNO_TAG + "\t" +
								  StaticSettings.HEADER_ANNO_DESC + "\n");
						
						// Write anno lines
                        
						for (GeneAnno gene : gene2promoter.keySet()) {
							// Cancelling during the write returns at once; the finally block still
							// closes the writer.
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED",null);
								success = null;
								return; //execution of runnable
							}
							Location loc = gene2promoter.get(gene);
                           
                            // Tags are "p" plus the upper-cased gene name, for example "pABC1" for
                            // gene "abc1", truncated to MAX_ANNO_TAG_SIZE.
                            String tag = "p" + gene.getName().toUpperCase();
							if (tag.length() > StaticSettings.MAX_ANNO_TAG_SIZE) tag = tag.substring(0,StaticSettings.MAX_ANNO_TAG_SIZE);
							// The description reads, for example, "1,000bp promoter sequence for
							// gene: abc1; [FEATURE NAME=...]" and is truncated to
							// MAX_ANNO_DESC_SIZE.
							String desc = NumberFormat.getInstance().format(loc.getLength()) + "bp promoter sequence for gene: " + gene.getName() + "; [FEATURE NAME=" + gene.getFeatureName() + "]";
							if (desc.length() > StaticSettings.MAX_ANNO_DESC_SIZE) desc = desc.substring(0, StaticSettings.MAX_ANNO_DESC_SIZE);
							
							// Sequence
							out.write(loc.getSequence().getName());
							out.write("\t");
                            // Start
							out.write(loc.getMin() + "");
							out.write("\t");
							// End
							out.write(loc.getMax() + "");

                            //strand
                            String strand = loc.isPlusStrand() ? "+" : "-";
                            out.write("\t");
                            out.write(strand);


							// Tag
							out.write("\t");
							out.write(tag);
							// Desc
							out.write("\t");
							out.write(desc);
							// Column order must match the header written above: sequence, start,
							// end, strand, tag, description.
							out.write("\n");
						}
						
					} finally {
						if (out != null) out.close();
					}
					gene2promoter = null; // now that they are written to temp file we don't need them
					
					// The set is created before any locations are imported, and the flag is raised
					// immediately so a later failure triggers removal.
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, promoterSet);
					locationSetAnnoImportSuccess = true;
					ClearingHouseForImport.importLocations(sourceFile, ImportFileType.Normal, numValidLinesNotIncludingHeader, dialog, newLocationSet, optionalBGfrequencies);
					// Annotations are read from the same temporary file after the locations, using
					// the same line count and file type.
					ClearingHouseForImport.importAnnotations(dialog, numValidLinesNotIncludingHeader, newLocationSet, sourceFile, ImportFileType.Normal);
					// Delete the temp anno file
					if (sourceFile.exists()) sourceFile.delete();
					success = true;
				} catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Import Promoters", e);
					// Rollback happens only if this run created the set; a failed removal is
					// logged and reported as a severe database error.
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(promoterSet.getName());
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							if (!removed) throw new Exception("Failed to remove annotation from database...");
						} catch (Exception e2) {
							Logger.getLogger("log").log(Level.SEVERE, "Import Promoters", e2);
							errorMessage.add("Severe database error.");
						} 
					}
					errorMessage.add("Promoter set creation failed.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
