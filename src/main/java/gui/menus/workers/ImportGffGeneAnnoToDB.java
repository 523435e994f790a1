package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.GffGeneParser;

import java.io.File;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Parses the genes, isoforms and sub-features of a GFF3 file, writes them to a temp gene
 * annotation file and imports that as a new gene Location Set, then caches the genes in memory.
 */
public class ImportGffGeneAnnoToDB extends DatabaseTask {
	
	/**
	 * @param isoformTypes the (upper-case) GFF types read as isoforms of a gene
	 * @param yeastWorkaround the file lacks the isoform tier: the isoform types are then read as
	 * genes, and every gene gets a single isoform spanning it
	 */
	public ImportGffGeneAnnoToDB(final JComponent owner, final List<String> isoformTypes, final boolean yeastWorkaround,
			final boolean excludeDubious, final int maxNumberIsoforms, final LocationSet locationSet, 
			final File sourceFile, final double[] optionalBGfrequencies) {
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		
		// The temp file is shared, so any stale copy is deleted before the run and again in
		// finally.
		final File tempOutFile = StaticSettings.TEMP_GFF_CONVERSION_FILE;
		if (tempOutFile.exists()) tempOutFile.delete();
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Import initiated...", null);
				// Set only once the Location Set exists in the database, so the catch block
				// removes it only in that case.
				boolean locationSetAnnoImportSuccess = false;
				try {
					Collection<String> primaryTypes = GffGeneParser.getStandardPrimaryTypes();
					if (yeastWorkaround) primaryTypes.addAll(isoformTypes);
					GffGeneParser parser = new GffGeneParser(primaryTypes, isoformTypes, GffGeneParser.getStandardSubfeatureTypes(),
							GffGeneParser.standardFeatureNameTag, GffGeneParser.getStandardGeneNameAttributesToCheck(),
							locationSet.getSequenceSet(), locationSet, false, maxNumberIsoforms, excludeDubious);
					File[] files = new File[] {sourceFile};
					
					dialog.setCurrent("--> Parsing genes from GFF file...", null);
					parser.doGenePass(files, ImportGffGeneAnnoToDB.this);
					if (isCancelRequested()) {dialog.setCurrent("--> CANCELED.", null); success = null; return;}
					
					dialog.setCurrent("--> Parsing isoforms...", null);
					if (yeastWorkaround) parser.skipTierTwoIsoPass(ImportGffGeneAnnoToDB.this);
					else parser.doTierTwoIsoPass(files, false, ImportGffGeneAnnoToDB.this);
					if (isCancelRequested()) {dialog.setCurrent("--> CANCELED.", null); success = null; return;}
					
					dialog.setCurrent("--> Parsing exons, CDS and introns...", null);
					parser.doTierThreeSubFeaturePass(files, false, ImportGffGeneAnnoToDB.this);
					if (isCancelRequested()) {dialog.setCurrent("--> CANCELED.", null); success = null; return;}
					
					dialog.setCurrent("    --> Found " + NumberFormat.getInstance().format(parser.getNumberOfGenes()) + " genes, "
							+ NumberFormat.getInstance().format(parser.getNumberOfIsoforms()) + " isoforms, and "
							+ NumberFormat.getInstance().format(parser.getNumberSubfeatures()) + " sub-features.", null);
					
					int numLines = (int) parser.writeGeneFile(tempOutFile);
					List<String> duplicates = parser.getDuplicateGeneFeatureNames();
					if (!duplicates.isEmpty()) {
						dialog.setCurrent("    --> Skipped " + NumberFormat.getInstance().format(duplicates.size())
								+ " gene(s) at duplicate locations (" + FileAndStringUtilities.getSample(duplicates, 10, true) + ")", null);
					}
					
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
					locationSetAnnoImportSuccess = true;
					ImportFileType fileType = ImportFileType.GeneAnnotation;
					ClearingHouseForImport.importLocations(tempOutFile, fileType, numLines, dialog, newLocationSet, optionalBGfrequencies);
					ClearingHouseForImport.importGeneAnnotations(dialog, numLines, newLocationSet, tempOutFile, false);
					dialog.setCurrent("--> Loading genes into memory...", null);
					DatabaseFetcher.getInstance().geneAnnos_CACHE_SET(newLocationSet);
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import GFF Gene Anno", e);
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							if (!removed) {throw new Exception("Failed to remove annotation from database...");}
						} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import GFF Gene Anno", e2); errorMessage.add("Severe database error.");}
					}
					errorMessage.add("Gene Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					if (tempOutFile.exists()) tempOutFile.delete();
					cleanupDialog();
				}
			}
		};
	}
}
