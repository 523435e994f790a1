/*
 * Updates gene annotations for an existing location set from a flat file as a background task. The
 * file is scanned as the GeneAnnotation type against the location set. The count of non-empty
 * lines below the header is then passed to the gene annotation import along with the file. Any
 * exception is logged and recorded as a failure, and the dialog is always cleaned up.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;

import io.flatfiles.ScanFile;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class UpdateGeneAnnotation extends DatabaseTask {

	public UpdateGeneAnnotation(JComponent owner, final LocationSet dbLocationSet, final File sourceFile) {
		this.owner = owner;
		indeterminate = true;
		heavyRunnable = new Runnable() {
			public void run() {
				dialog.setCurrent("--> Import initiated...", null);
				try {
					dialog.setCurrent("--> Scanning file...", null);
					ScanFile scanner = new ScanFile(ImportFileType.GeneAnnotation, sourceFile, 0);
					// The scan comes first, so a file that fails it throws into the catch before
					// the import is reached.
					scanner.scanFile(true, dbLocationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();

					ClearingHouseForImport.importGeneAnnotations(dialog, numValidLinesNotIncludingHeader, dbLocationSet,
							sourceFile, true);

					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Update Gene Annotation", e);
					errorMessage.add("Failed to update annotations.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
