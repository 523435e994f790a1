package gui.menus.components.commonelements;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;

/**
 * This class extends JFileChooser sets the preferredSize as well as the default directory.
 * Also allows for setting the FileFilter to show txt and tab files by default.
 *
 */
public class MyFileChooser extends JFileChooser {

	/**
	 * With no arguments, all files are shown.
	 */
	public MyFileChooser() {
		this(false);
	}

	/**
	 * @param useTxtTabFilter if useTxtTabFilter is true, the FileFilter will only show files ending in .txt or .tab
	 */
	public MyFileChooser(boolean useTxtTabFilter) {

		setPreferredSize(new Dimension(650, 400));

		// The chooser starts in the remembered directory only if it still exists; otherwise
		// JFileChooser's default is used.
		File lastSelectedDirectory = GlobalSettings.getInstance().getLastSelectedDirectory();

		if (lastSelectedDirectory != null && lastSelectedDirectory.exists()) {
			setCurrentDirectory(lastSelectedDirectory);
		}

		if (useTxtTabFilter) {

			setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String suffix = FileAndStringUtilities.getFileSuffix(f);
					// The suffix match ignores case, so "NOTES.TXT" is shown.
					return suffix.equalsIgnoreCase("txt") ||
					suffix.equalsIgnoreCase("tab");
				}

				@Override
				public String getDescription() {
					return "Text file (*.txt, *.tab)";
				}
			});
		}


	}

	/**
	 * Each call also updates the remembered directory: the selected entry if it is a directory,
	 * otherwise the current directory. getSelectedFiles is not overridden, so multi-select callers
	 * record the directory themselves.
	 */
	@Override
	public File getSelectedFile() {
		File f = super.getSelectedFile();
		File dir = getCurrentDirectory();

		if (f != null && f.isDirectory()) {
			GlobalSettings.getInstance().setLastSelectedDirectory(f);
		}
		else if (dir != null) {
			GlobalSettings.getInstance().setLastSelectedDirectory(dir);
		}

		return f;
	}
}
