package gui.menus.workers;

import annotations.LocationSet;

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
 * Parses the genes, isoforms and sub-features of a GFF3 file and writes them to a temp gene
 * annotation file, which the {@link ImportGeneAnnoToDB} import then loads as a new gene Location
 * Set.
 */
public class ImportGffGeneAnnoToDB extends ImportGeneAnnoToDB {
	
	/**
	 * @param isoformTypes the (upper-case) GFF types read as isoforms of a gene
	 * @param yeastWorkaround the file lacks the isoform tier: the isoform types are then read as
	 * genes, and every gene gets a single isoform spanning it
	 */
	public ImportGffGeneAnnoToDB(final JComponent owner, final List<String> isoformTypes, final boolean yeastWorkaround,
			final boolean excludeDubious, final int maxNumberIsoforms, final LocationSet locationSet, 
			final File sourceFile, final double[] optionalBGfrequencies) {
		super(owner, locationSet, StaticSettings.TEMP_GFF_CONVERSION_FILE, optionalBGfrequencies);
		this.cancelSupported = true;
		
		// The temp file is shared, so any stale copy is deleted before the run and again in
		// finally.
		final File tempOutFile = StaticSettings.TEMP_GFF_CONVERSION_FILE;
		if (tempOutFile.exists()) tempOutFile.delete();
		
		final Runnable geneImport = this.heavyRunnable;
		this.heavyRunnable = new Runnable() {
			public void run() {
				// Until the temp file is written, this runnable itself closes the dialog.
				boolean parsed = false;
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
					
					parser.writeGeneFile(tempOutFile);
					List<String> duplicates = parser.getDuplicateGeneFeatureNames();
					if (!duplicates.isEmpty()) {
						dialog.setCurrent("    --> Skipped " + NumberFormat.getInstance().format(duplicates.size())
								+ " gene(s) at duplicate locations (" + FileAndStringUtilities.getSample(duplicates, 10, true) + ")", null);
					}
					parsed = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import GFF Gene Anno", e);
					errorMessage.add("Gene Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
					return;
				} finally {
					if (!parsed) {
						if (tempOutFile.exists()) tempOutFile.delete();
						cleanupDialog();
					}
				}
				// The gene import reports its own outcome and closes the dialog.
				try {
					geneImport.run();
				} finally {
					if (tempOutFile.exists()) tempOutFile.delete();
				}
			}
		};
	}
}
