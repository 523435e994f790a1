/*
 * Lets the user pick several files, a directory, or a mix of both, through a chooser that opens
 * from a small add button. The panel shows a one-line summary of the choice and tells the
 * registered listeners. It also stores the last directory in GlobalSettings so the next chooser
 * starts there. getSelectedFiles turns the stored choice into plain files by expanding each
 * directory one level.
 */
package gui.menus.components.commonelements;

import gui.interfaces.UpdateListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * MultiFileSelectionPanel allows for the selection of multiple files OR a directory.  If a directory is selected,
 * the getSelectedFiles() will return the files within the directory.
 *
 */
public class MultiFileSelectionPanel extends JPanel {
	/**
	 * Holds the array returned by the chooser. It stays null until the first pick and again after
	 * clearCurrentFiles, and getSelectedFiles treats null as an empty choice.
	 */
	private File[] currentFiles = null;
	private JTextArea currentFileDisplay;

	/**
	 * Because the listeners are kept in a set, adding the same listener twice still notifies it
	 * only once, and the order of notification is not fixed.
	 */
	final private Set<UpdateListener> updateListeners = new HashSet<>();
	private final JButton fileButton = new JButton(StaticSettings.ICON_ADD_SMALL);

	public MultiFileSelectionPanel() {
		super();
		fileButton.setFocusable(false);
		initializePanel();
	}

	private void initializePanel() {
		setLayout(new GridBagLayout());
		currentFileDisplay = new JTextArea();
		currentFileDisplay.setEditable(false);
		fileButton.setToolTipText("Choose file(s) or a directory");


		fileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MyFileChooser fc = new MyFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.setMultiSelectionEnabled(true);
				int returnVal = fc.showOpenDialog(currentFileDisplay);
				// Only an explicit cancel keeps the previous choice. Any other result replaces
				// currentFiles and notifies the listeners.
				if (returnVal == JFileChooser.CANCEL_OPTION) {
					return;
				}
				currentFiles = fc.getSelectedFiles();

				if (currentFiles.length == 0) {
					currentFileDisplay.setText("");
				}
				else if (currentFiles.length > 1) {
					File oneFile = currentFiles[0];
					if (oneFile.isDirectory()) {
						GlobalSettings.getInstance().setLastSelectedDirectory(oneFile);
					}
					else {
						String parent = oneFile.getParent();
						if (parent != null) {
							File parDir = new File(parent);
							if (parDir.exists() && parDir.isDirectory()) {
								GlobalSettings.getInstance().setLastSelectedDirectory(parDir);
							}
						}
					}
					currentFileDisplay.setText(currentFiles.length + " files/directories selected.");
				}
				else if (currentFiles.length == 1 && currentFiles[0].isDirectory()) {
					GlobalSettings.getInstance().setLastSelectedDirectory(currentFiles[0]);
					currentFileDisplay.setText("DIRECTORY: " + currentFiles[0].getName());
				}
				else {
					currentFileDisplay.setText(currentFiles[0].getAbsolutePath());
					GlobalSettings.getInstance().setLastSelectedDirectory(currentFiles[0].getParentFile());
				}
				notifyListeners();
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		//first button

		c.gridx = 0;
		c.gridy = 0;
		// The button takes almost none of the extra width (weight .01, no fill), so the text area
		// to its right stretches across the rest of the row.
		c.weightx = .01;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		add(fileButton, c);

		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(currentFileDisplay, c);
	}

	public void setFileButtonTooltip(String tt) {
		fileButton.setToolTipText(tt);
	}

	/**
	 * This method is public, so a caller can push the current state to the listeners without the
	 * user picking anything.
	 */
	public void notifyListeners() {
		for (UpdateListener ul : updateListeners) {
			ul.updated(this);
		}
	}

	/**
	 * getSelectedFiles returns all the files that were selected as well as any files contained within a directory if a
	 * directory was chosen.
	 */
	public List<File> getSelectedFiles() {
		List<File> files = new ArrayList<File>();
		if (currentFiles == null) { return files; }

		for (File file : currentFiles) {

			// Directories are expanded only one level: the filter keeps plain files, so
			// subdirectories and their contents are never included. For example, a choice of
			// {dirA, x.txt}, where dirA holds a.txt and sub/, yields [a.txt, x.txt].
			if (file.isDirectory()) {
				if (file.exists()) {
					FileFilter fileFilter = new FileFilter() {

						@Override
						public boolean accept(File file) {
							return !file.isDirectory();
						}
					};

					// listFiles returns null if the directory cannot be read
					File[] dirFiles = file.listFiles(fileFilter);
					if (dirFiles != null) {
						files.addAll(Arrays.asList(dirFiles));
					}
				}
			}
			else {
				files.add(file);
			}
		}

		return files;
	}

	/**
	 * Clearing does not notify the listeners. Callers that depend on updates must call
	 * notifyListeners themselves.
	 */
	public void clearCurrentFiles() {
		currentFiles = null;
		currentFileDisplay.setText("");
	}

	public void addUpdateListener(UpdateListener ul) {
		updateListeners.add(ul);
	}

	public void removeUpdateListener(UpdateListener ul) {
		updateListeners.remove(ul);
	}
}
