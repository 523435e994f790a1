/*
 * Replaces the stored gene ontology, either from an OBO file the user picks or by downloading one
 * from a fixed web address. Both buttons call attemptToFinalize with a flag, which sets either a
 * File or a URL and leaves the other null. It then asks for confirmation if an ontology table
 * already exists, and again if gene sets with ontology annotations would lose them, before running
 * ImportOntology as a modal task. Cancelling a dialog, choosing a missing file, a bad URL or a
 * database error each return before the task starts.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportOntology;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class ImportOntologyMenu extends MenuPanel {

	private final JButton loadButton = new JButton("Load from local file");
	private final JButton downloadButton = new JButton("Download from www.geneontology.org");
	
	public ImportOntologyMenu() {
		super(false, true, false);
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners() {
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportOntologyMenu.this);
			}
		});
		
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize(true);
			}
		});

		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize(false);
			}
		});
	}

	
	private void initLayout() {
		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Import Options");
		

		JPanel gridPanel = new JPanel(new GridLayout(1, 2));
		gridPanel.add(loadButton);
		gridPanel.add(downloadButton);
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(gridPanel);
		mainPanel.add(Box.createVerticalGlue());
		loadButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
				+ "Click this button if you would like to load an OBO file that you have downloaded yourself.  "
				+ "The latest file can be found at www.geneontology.org.  "
				+ "This parser was tested with OBO v1.2, but hopefully will be compatible with future versions as well."
				, 100, "<br>"));
		
		downloadButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
				+ "Click this button if you would like MochiView to attempt to download the "
				+ "OBO file itself (from 'www.geneontology.org').  "
				+ "Note that if the URL changes in the future, this link will no longer work."
				, 100, "<br>"));
		
		add(mainPanel, BorderLayout.CENTER);
	}
	
	private void initSettings() {
		
	}
	
	/**
	 * Toggles all three buttons together. This class only calls it with true, after an import
	 * attempt finishes.
	 */
	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		loadButton.setEnabled(enable);
		downloadButton.setEnabled(enable);
	}
	
	
	
	
	
	
	
	
	/**
	 * useFile true takes the path from a file chooser; false uses the built-in URL.
	 */
	private void attemptToFinalize(boolean useFile) {
		File file = null;
		URL url = null;
		if(useFile) {
			MyFileChooser fileChooser = new MyFileChooser();
			fileChooser.setDialogTitle("Open an OBO Ontology file (v1.2+)");
			// The chooser has no parent. Any result other than approve, such as cancel or an
			// error, ends the attempt quietly.
			int result = fileChooser.showDialog(null, "Submit");
			if(result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = fileChooser.getSelectedFile();
			// Make sure the file exists.
			if(!file.exists()) {
				JOptionPane.showMessageDialog(this, "File not found!", "Error!", JOptionPane.ERROR_MESSAGE);
				return;
			} 
		}
		else {
			try {
				url = new URL("http://www.geneontology.org/ontology/obo_format_1_2/gene_ontology.1_2.obo");
			} catch (MalformedURLException e) {
				// A malformed address only reports itself and points the user to the local-file
				// option.
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Sorry, the URL is invalid.  (Use the other option)", "Error!"
						, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		//handle colisions
		try {
			// If the existence check throws SQLException, the user is told the database connection
			// failed and nothing is changed.
			boolean tableExists = DatabaseFetcher.getInstance().goOntologyTableExists();
			if(tableExists) {
				String options[] = {"Yes", "No"};
				// The default button is index 1, "No". Only choice 0 ("Yes") continues, so closing
				// the dialog, which returns -1, also cancels.
				int choice = JOptionPane.showOptionDialog(this, "Overwrite existing ontology table?"
						, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
						, null, options, 1);

				if(choice != 0) {
					return;
				} 
			}
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(this, "Database connection failed", "Error!", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		//if we made it here either the table doesn't exist or the user wants to proceed
		
		//handle loss of old ontology annotations here.
		List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_GENE_SETS_WITH_ONTOLOGY();

		if(geneSets.size() > 0) {
			String options[] = {"Proceed", "Cancel"};
			int choice = JOptionPane.showOptionDialog(this, "The current gene ontology "
					+ "annotations of " + geneSets.size() +	" gene set(s) will be lost, and "
					+ "will have to be re-imported.  Proceed?"
					, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
					, null, options, 1);
			if(choice != 0) {
				return;
			} 
		}

		// Exactly one of file and url is non-null at this point, depending on which button was
		// pressed.
		DatabaseTask task = new ImportOntology(this, file, url);
		task.runTaskWithModalProgressDisplay();
		if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		// The buttons are re-enabled whether or not the task succeeded, unless the frame was
		// already closed.
		buttonsEnabled(true);
	}
}
