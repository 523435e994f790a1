/*
 * Imports a flat annotation file of the Normal type into an existing location set as a background
 * task. The file is first scanned against the location set. The count of non-empty lines below the
 * header is then passed to the import, together with the same file and type. On failure, the
 * exception is logged, two message lines are recorded and success becomes false; the dialog is
 * cleaned up either way.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;

import io.flatfiles.ScanFile;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class UpdateAnnotation extends DatabaseTask {

	public UpdateAnnotation(JComponent owner, final LocationSet dbLocationSet, final File sourceFile) {
		this.owner = owner;
		indeterminate = true;
		heavyRunnable = new Runnable() {
			public void run() {
				dialog.setCurrent("--> Import initiated...", null);
				try {
					dialog.setCurrent("--> Scanning file...", null);
					ScanFile scanner = new ScanFile(ImportFileType.Normal, sourceFile, 0);
					// The scan runs before any import, so a file that fails it throws into the
					// catch and nothing is imported.
					scanner.scanFile(true, dbLocationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();

					ClearingHouseForImport.importAnnotations(dialog, numValidLinesNotIncludingHeader, dbLocationSet,
							sourceFile, ImportFileType.Normal);

					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Annotation", e);
					errorMessage.add("Failed to import annotations.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
