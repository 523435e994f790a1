/*
 * A row with a browse button and a read-only text area that shows the chosen file's name. The file
 * comes either from a file chooser opened by the button or from setSelectedFile. Both paths store
 * it, show its name (or empty text for null) and call updated(this) on each registered
 * UpdateListener. In directory-only mode the chooser offers only directories, and setSelectedFile
 * turns a non-directory into null. clearFileDisplay resets the file and the text without notifying
 * anyone.
 */
package gui.menus.components.commonelements;

import gui.interfaces.UpdateListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import settings.StaticSettings;

public class FileSelectionPanel extends JPanel {

	private File currentFile;
	private JTextArea currentFileDisplay;
	/**
	 * A set, so registering the same listener twice still notifies it only once.
	 */
	private final Set<UpdateListener> updateListeners;
	private final boolean directoryOnly;
	/**
	 * Null leaves the chooser's own default title.
	 */
	private String fileChooserTitle = null;

	private final JButton fileButton;

	public FileSelectionPanel(boolean directoryOnly) {
		currentFile = null;
		updateListeners = new HashSet<>();
		this.directoryOnly = directoryOnly;
		fileButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		fileButton.setFocusable(false);
		initializePanel();

	}

	public FileSelectionPanel() {
		this(false);
	}

	private void initializePanel() {
		setLayout(new GridBagLayout());

		currentFileDisplay = new JTextArea();
		currentFileDisplay.setEditable(false);
		fileButton.setToolTipText("Browse for file");
		fileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new MyFileChooser();
				if (fileChooserTitle != null) {
					fc.setDialogTitle(fileChooserTitle);
				}
				if (directoryOnly) {
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				int returnVal = fc.showOpenDialog(currentFileDisplay.getTopLevelAncestor());
				// Only CANCEL_OPTION returns early. Any other result stores whatever
				// getSelectedFile gives, so a null clears the display and listeners are still
				// notified.
				if (returnVal == JFileChooser.CANCEL_OPTION) {
					return;
				}
				currentFile = fc.getSelectedFile();
				if (currentFile != null) {
					currentFileDisplay.setText(currentFile.getName());
				} else {
					currentFileDisplay.setText("");
				}
				notifyListeners();
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The tiny weight on the button column lets the text area take nearly all extra width.
		c.weightx = 0.01;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		add(fileButton, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(currentFileDisplay, c);
	}

	public void notifyListeners() {
		for (UpdateListener ul : updateListeners) {
			ul.updated(this);
		}
	}

	public File getSelectedFile() {
		return currentFile;
	}

	/**
	 * Listeners are not notified here, unlike the other two ways of changing the file.
	 */
	public void clearFileDisplay() {
		currentFileDisplay.setText("");
		currentFile = null;
	}

	@Override
	public void setEnabled(boolean enable) {
		fileButton.setEnabled(enable);
		currentFileDisplay.setEnabled(enable);
		super.setEnabled(enable);
	}

	/**
	 * f must not be null, since isDirectory is called on it first.
	 */
	public void setSelectedFile(File f) {
		if (!f.isDirectory() && directoryOnly) {
			f = null;
		}
		currentFile = f;
		if (currentFile != null) {
			this.currentFileDisplay.setText(f.getName());
		} else {
			this.currentFileDisplay.setText("");
		}

		notifyListeners();
	}

	public void addUpdateListener(UpdateListener ul) {
		updateListeners.add(ul);
	}

	public void removeUpdateListener(UpdateListener ul) {
		updateListeners.remove(ul);
	}

	public void setFileChooserTitle(String fileChooserTitle) {
		this.fileChooserTitle = fileChooserTitle;
	}

}
