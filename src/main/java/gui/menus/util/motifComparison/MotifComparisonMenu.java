/*
 * Builds a Swing panel that compares a chosen set of query motifs against a chosen set of target
 * motifs in a background task, then shows and saves the results. Motifs shorter than
 * MotifCompareQuery.MIN_WINDOW_SIZE are dropped when the panel is built. The remaining list feeds
 * both selection tables and is handed to every task as the pool for its scoring model. As the task
 * reports finished queries, ComparisonListModel lists each query with its hit counts, and an
 * optional listener rewrites the query's description in the database. Picking a name in that list
 * fills the results table, which can be saved as tab-delimited text or as a PNG image. The field
 * currentTask links the buttons, the list and the save actions, and each new submit first aborts
 * the task that is running.
 */
package gui.menus.util.motifComparison;

import annotations.enums.MotifType;
import annotations.indices.MotifIndex;
import annotations.motifs.AffinityMotif;
import annotations.motifs.AffinityMotifAnno;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.interfaces.ActivityListener;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.util.motifFinder.ProgressRibbon;

import io.database.DatabaseUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;

/**
 * Panel with a Settings tab, a Results Display tab, a row of action buttons and a progress ribbon
 * along the bottom. The constructor creates every component before calling the init methods, so
 * those methods never see null fields.
 */
public class MotifComparisonMenu extends JPanel {
	private final MotifSelectorTable motifTableQuery;
	private final SelectAndSearchButtonPanel queryMotifButtons;
	private final MotifSelectorTable motifTableTarget;
	/**
	 * Button panel for the target table. initSettings clicks its select-all button, so every
	 * target motif starts out selected.
	 */
	private final SelectAndSearchButtonPanel tagetMotifButtons;

	private final JButton 		   cancelButton, submitButton, abortButton;
	private final JCheckBox 	   exhaustiveSearchCheckbox, penalizeLowInfoCheckbox, updateMotifDescCheckbox;
	private final JButton 		   saveToFileButton, saveToImageButton;

	private final MotifComparisonTable comparisonTable;

	private final ProgressRibbon 	ribbon;
	/**
	 * The same filtered list the constructor built. It is passed to each CompareMotifsTask as the
	 * motif pool, and attemptToFinalize refuses to start unless it holds at least two motifs.
	 */
	private final List<ScorableSeq> allMotifsThatAreBigEnough;
	
	/**
	 * E-value cutoff of 10.0. It is the task cutoff unless the exhaustive box is checked, the
	 * display cutoff in updateTable, and the cutoff passed to MotifComparisonWriter.
	 */
	private static double MAX_EVAL = 10.0;

	private final JList motifList;
	
	/**
	 * Null until the first submit, then replaced on each submit. The abort, completion and
	 * save-to-file code all check it before touching results.
	 */
	private CompareMotifsTask currentTask = null;

	public final JTabbedPane tabPane;

	/**
	 * A null type means motifs of every type are offered; otherwise only motifs of that type are
	 * loaded.
	 */
	public MotifComparisonMenu(MotifType optionalRestrictToType) {
		comparisonTable = new MotifComparisonTable();

		motifList = new JList();
		motifList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		motifList
				.setLayoutOrientation(JList.VERTICAL);
		motifList.setFont(motifList.getFont().deriveFont(10.0f));

		cancelButton 	 = new JButton(StaticSettings.ICON_NO);
		submitButton 	 = new JButton(StaticSettings.ICON_GO);
		abortButton  	 = new JButton("Cancel Comparison");
		
		
		ImageIcon sIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18,18);
		saveToFileButton = new JButton(sIcon);
		saveToImageButton = new JButton(sIcon);
		
		exhaustiveSearchCheckbox = new JCheckBox("Calculate E-values for poor matches (slow)");
		penalizeLowInfoCheckbox = new JCheckBox("Penalize low information matches");
		updateMotifDescCheckbox = new JCheckBox("Update query Motif descriptions");
		
		tabPane = new JTabbedPane();
		
		ribbon	 	     = new ProgressRibbon();

		List<ScorableSeq> allMotifs;
		if (optionalRestrictToType != null) allMotifs = MotifIndex.getInstance().getMotifsOrderedByName(optionalRestrictToType);
		else allMotifs = MotifIndex.getInstance().getMotifsOrderedByName();
		
		int numRemoved=0;
		// Removing through the iterator lets the list be filtered in place without a
		// ConcurrentModificationException. The test is strict, so a motif exactly MIN_WINDOW_SIZE
		// long is kept and one a unit shorter is removed.
		Iterator<ScorableSeq> iter = allMotifs.iterator();
		while(iter.hasNext()) {
			ScorableSeq m = iter.next();
			if (m.getLength() < MotifCompareQuery.MIN_WINDOW_SIZE){
				numRemoved++;
				iter.remove();
			}
		}	
		
		// Tells the user how many motifs were left out, before the panel is even laid out.
		if (numRemoved>0) {
			JOptionPane.showMessageDialog(this, numRemoved + " motif(s) were not included because they are\n below the minimum size ("+MotifCompareQuery.MIN_WINDOW_SIZE +")", "", JOptionPane.INFORMATION_MESSAGE);
		}

		// The query and target tables are two separate table objects built from the same filtered
		// motifs, so selections are made in each one independently.
		motifTableQuery  = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));
		motifTableTarget  = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));
		allMotifsThatAreBigEnough = allMotifs;

		tagetMotifButtons = new SelectAndSearchButtonPanel();
		queryMotifButtons = new SelectAndSearchButtonPanel();

		// The order matters: initListeners hooks each button panel to its table before
		// initSettings clicks the target select-all button, and initLayout comes last because it
		// only places components that already exist.
		initTooltips();
		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * Stacks the two selection tables with a row of checkboxes in the Settings tab, and puts the
	 * finished-query list beside the comparison table in the Results tab. Submit, abort and exit
	 * buttons sit under the tabs, with the ribbon below them.
	 */
	public void initLayout() {
		setLayout(new BorderLayout());

		JPanel selectionPanel = new JPanel();
		// Axis value 1 is BoxLayout.Y_AXIS, so the query panel sits above the target panel.
		selectionPanel.setLayout(new BoxLayout(selectionPanel, 1));
		{
			JPanel motifPanel1 = new JPanel();
			motifPanel1.setLayout(new BorderLayout());
			motifPanel1.setBackground(new Color(255, 255, 200)); // pale yellow
			
			
			motifPanel1.setBorder(GuiUtilityMethods.getTitledBorder("Select query Motif(s)"));
			JScrollPane motifScroll = new JScrollPane(motifTableQuery);
			motifScroll.getViewport().setBackground(Color.DARK_GRAY);
			motifScroll.getViewport().setOpaque(true);
			motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK),new BevelBorder(BevelBorder.RAISED)));
			motifPanel1.add(motifScroll,BorderLayout.CENTER);
			motifPanel1.add(queryMotifButtons, BorderLayout.SOUTH);
			selectionPanel.add(motifPanel1);
			motifPanel1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each selected <b>Motif</b> will be compared against all the <b>Motif</b>s selected in the table below " +
					"to identify <b>Motif</b>s that are similar to each other.",100,"<br>"));
			
			JPanel motifPanel2 = new JPanel();
			motifPanel2.setLayout(new BorderLayout());
			motifPanel2.setBackground(new Color(200, 255, 255)); // pale cyan
			motifPanel2.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s) for table to compare against"));
			JScrollPane motifScroll2 = new JScrollPane(motifTableTarget);
			motifScroll2.getViewport().setBackground(Color.DARK_GRAY);
			motifScroll2.getViewport().setOpaque(true);
			motifScroll2.setBorder(new CompoundBorder(new LineBorder(Color.BLACK),new BevelBorder(BevelBorder.RAISED)));
			motifPanel2.add(motifScroll2,BorderLayout.CENTER);
			motifPanel2.add(tagetMotifButtons, BorderLayout.SOUTH);
			selectionPanel.add(motifPanel2);
			motifPanel2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Motif</b> selected in the table above "
					+ "will be compared against all <b>Motif</b>(s) selected in this table.",100,"<br>"));

		}

			
		JPanel resultsPanel = new JPanel();
		resultsPanel.setLayout(new BorderLayout());
		{
			JScrollPane tableScroll = new JScrollPane(comparisonTable);
			{
				JPanel leftPanel = new JPanel(new BorderLayout());
				{
					// Keeps the finished-query list about 250 pixels wide, so the comparison table
					// gets the remaining width.
					leftPanel.setPreferredSize(new Dimension(250, 100));
					leftPanel.setMaximumSize(new Dimension(250, 1000));
					
					JLabel lbl = new JLabel();
					{
						lbl.setOpaque(true);
						lbl.putClientProperty("substancelaf.colorizationFactor",1.0);
						lbl.setBackground(Color.DARK_GRAY);
						lbl.setForeground(Color.WHITE);
						lbl.setBorder(new BevelBorder(BevelBorder.RAISED));
						lbl.setText("[Mouseover for directions]");
						lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
						lbl.setHorizontalAlignment(SwingConstants.CENTER);
					}
					
					
					JScrollPane listScroll = new JScrollPane(motifList);
					listScroll.setBorder(new LineBorder(Color.DARK_GRAY, 1));
					leftPanel.add(lbl, BorderLayout.NORTH);
					leftPanel.add(listScroll, BorderLayout.CENTER);
					leftPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
					leftPanel.add(saveToFileButton, BorderLayout.SOUTH);
					
					lbl.setToolTipText("<html>After each '<i>query</i>' <b>Motif</b> is fully compared against the '<i>compare against</i>' list, " +
							"the name of the <b>Motif</b><br> appears in the list below.  The numbers in parentheses next to the name correspond to " +
							"the number of <b>Motif</b>s<br> that are below E-value cutoffs of 0.1, 1.0, and 10.0.  Click on the name to view " +
							"the aligned logos<br>  and the E-values.");
					saveToFileButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This button is enabled once the analysis is completed.  " +
							"Click the button to save the results to a tab-delimited matrix in which the columns are the <b>Motif</b>s '<i>to analyze</i>' " +
							"and the rows are the <b>Motif</b>s to '<i>compare against</i>'.",100,"<br>"));
				}			
				resultsPanel.add(leftPanel,BorderLayout.WEST);

				JPanel tableOuter = new JPanel(new BorderLayout());
				tableOuter.add(tableScroll, BorderLayout.CENTER);
				tableOuter.add(saveToImageButton, BorderLayout.SOUTH);
				tableOuter.setBorder(new BevelBorder(BevelBorder.RAISED));
				resultsPanel.add(tableOuter, BorderLayout.CENTER);
			}
			tableScroll.getViewport().setOpaque(true);
			tableScroll.getViewport().setBackground(Color.DARK_GRAY);
		}	
		
		JPanel outerSelectionPanel = new JPanel(new BorderLayout());
		{
			// One row of three cells, one for each option checkbox.
			JPanel cbGrid = new JPanel(new GridLayout(1, 3));
			{
				cbGrid.add(GuiUtilityMethods.centerAlignUsingBoxLayout(exhaustiveSearchCheckbox));
				cbGrid.add(GuiUtilityMethods.centerAlignUsingBoxLayout(penalizeLowInfoCheckbox));
				cbGrid.add(GuiUtilityMethods.centerAlignUsingBoxLayout(updateMotifDescCheckbox));
			}
			outerSelectionPanel.add(cbGrid, BorderLayout.SOUTH);
			outerSelectionPanel.add(selectionPanel, BorderLayout.CENTER);
		}
		exhaustiveSearchCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>To speed searching, the utility does not bother computing E-values if they will be greater than 10.  " +
				"If you would like an E-value for every comparison, check this box (the search will be 10-20x slower).",100,"<br>"));
		penalizeLowInfoCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The comparison tool does not weight by information content, and thus you can get strong " +
				"'matches' against uninteresting portions of a motif.  When this box is checked, the utility will penalize low information matches. " +
				"(Specifically, when scoring similarity aligned columns where both motifs have low information are ignored.) Note that: [1] this penalty can " +
				"inflate E-value scores for lower information matches; [2] information content is calculated without incorporating background frequency information " +
				"(i.e. this will not work well if your organism's background frequencies are highly skewed); [3] this function only works for PSFM motifs.",125,"<br>"));
		updateMotifDescCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html><html><b><i>WARNING:</b></i> This will overwrite any existing description!  " + "When checked, the description of " +
				"each query <b>Motif</b> is updated to indicate all target <b>Motif</b>s with E-values below 1.0 (if there is room).",100,"<br>"));
		
		tabPane.addTab("Settings",outerSelectionPanel);
		tabPane.addTab("Results Display", resultsPanel);
		
		// Index 1 is the Results Display tab, added second just above.
		tabPane.setBackgroundAt(1, Color.YELLOW);
		
		
		//all components are created at this point; now lay them out
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		{
			
			buttonPanel.add(submitButton);
			buttonPanel.add(abortButton);
			buttonPanel.add(cancelButton);
		}
		
		JPanel outer = new JPanel(new BorderLayout());
		outer.add(tabPane,BorderLayout.CENTER);
		outer.add(buttonPanel,BorderLayout.SOUTH);
		
		
		add(outer, BorderLayout.CENTER);
		// The ribbon spans the whole width under the tabs and buttons and shows status text and
		// progress.
		add(ribbon, BorderLayout.SOUTH);
	}


	public void initTooltips() {
		submitButton
				.setToolTipText("Start comparison");
		cancelButton
				.setToolTipText("Exit utility");
		abortButton.setToolTipText("Cancels current comparison");
	}
	
	
	/**
	 * Called by the exit and abort buttons and at the start of every submit. cancel(false) asks
	 * the task to stop without interrupting a running thread. The button state is reset to submit
	 * and exit enabled, abort disabled, whether or not a task existed.
	 */
	public void abortScan()
	{
		//only cancel a task that exists and hasn't been cancelled yet
		if (currentTask != null && !currentTask.isCancelled()) {
			currentTask.cancel(false);
			ribbon.setText(" Scan cancelled!");
			SoundController.getInstance().playFootstep();
		}
		
		buttonsEnabled(true, true, false);
		
	}
	
	

	/**
	 * Runs when the task reaches DONE. It only acts when the task finished without being
	 * cancelled, so after an abort the button state and ribbon text set by abortScan stay as they
	 * are. Saving an image is enabled separately, by updateTable.
	 */
	public void scanComplete() {
		if (currentTask != null && currentTask.isDone() && !currentTask.isCancelled()) {
			buttonsEnabled(true, true, false);
			
			ribbon.setText(" Scan complete!");
			saveToFileButton.setEnabled(true);
		} 
		
	}

	public void initListeners() {
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Asks any running comparison to stop before the frame closes.
				abortScan();
				GuiUtilityMethods.closeFrame(MotifComparisonMenu.this);
				return;
			}

		});

		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		
		abortButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				abortScan();
			}
		});
		
		motifTableQuery.hookUpButtonPanel(queryMotifButtons);
		motifTableTarget.hookUpButtonPanel(tagetMotifButtons);

		
		motifList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedIndex returns -1 when nothing is selected, and updateTable then
				// clears the results table. The cast relies on attemptToFinalize having installed
				// a ComparisonListModel, and the list starts empty, so nothing can be selected
				// before that.
				int index = motifList.getSelectedIndex();
				boolean updated = ((ComparisonListModel)motifList.getModel()).updateTable(index);
				if (updated) {
					// Scrolls back to the first cell only when a different motif's results were
					// loaded.
					Rectangle rect = comparisonTable.getCellRect(0, 0, true);
					comparisonTable.scrollRectToVisible(rect);	
				}
				
			}
			
		});
		saveToFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writing to a file needs the results of a finished task.
				if (currentTask == null || currentTask.isDone() == false) {
					System.out.println("Programmer Error");
					return;
				}
				JFileChooser fc = new MyFileChooser();
				if (fc.showSaveDialog(getRootPane()) == JFileChooser.APPROVE_OPTION) {
					File destination = fc.getSelectedFile();
					// Adds .txt unless the name already ends in .txt or .tab, ignoring case. For
					// example, "results" becomes "results.txt", while "Out.TAB" is kept as is.
					if (!(destination.getName().toLowerCase().endsWith(".txt") || destination.getName().toLowerCase().endsWith(".tab"))) {
						destination = new File(destination + ".txt");
					}
					if (destination.exists()) {
						Object[] options = { "Overwrite", "Cancel" };
						int n = JOptionPane.showOptionDialog(getRootPane(),
								"A file with this name already exists.  Overwrite?",
								"OVERWRITE FILE", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options,
								options[1]);
						// Index 0 of the options is "Overwrite", so any other outcome aborts the save.
						if (n != 0) {
							return;
						}
					}

					try {
						// Writes every query's results from the task, using MAX_EVAL as the
						// cutoff.
						MotifComparisonWriter.writeToFile(destination, currentTask.getQueryMotif2results(), MAX_EVAL);

						// On Windows the user is offered to open the containing folder with
						// explorer.exe; on other systems a plain confirmation is shown.
						if (System.getProperty("os.name").startsWith("Windows")) {
							Object[] options = { "Yes", "No" };
							int n = JOptionPane
									.showOptionDialog(getRootPane(),
											"File saved.  Open Folder?",
											"",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE, null,
											options, options[1]);
							if (n == 0) {
								File dir = destination.getParentFile();
								boolean success = false;
								// getParentFile returns null for a bare file name, which counts as
								// a failure to open the folder.
								if (dir != null && dir.isDirectory()) {
									try {
										Runtime.getRuntime().exec(
												"explorer.exe " + dir.getPath());
										success = true;
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}

								if (!success) {
									JOptionPane.showMessageDialog(
											MotifComparisonMenu.this,
											"Could not open folder.",
											"", JOptionPane.ERROR_MESSAGE);
								}
							}
						} else {
							JOptionPane.showMessageDialog(MotifComparisonMenu.this,
									"File saved.", "",
									JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(MotifComparisonMenu.this,
								"An error occurred while writing the file:\n"
										+ e1.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
						// Deletes whatever part of the file was written before the error.
						destination.delete();
						e1.printStackTrace();
					}
				}
			}			
		});
		
		saveToImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new MyFileChooser();
				if (fc.showSaveDialog(getRootPane()) == JFileChooser.APPROVE_OPTION) {
					File destination = fc.getSelectedFile();
					// Adds .png unless the name already ends in .png, ignoring case.
					if (!(destination.getName().toLowerCase().endsWith(".png"))) {
						destination = new File(destination + ".png");
					}
					if (destination.exists()) {
						Object[] options = { "Overwrite", "Cancel" };
						int n = JOptionPane.showOptionDialog(getRootPane(),
								"A file with this name already exists.  Overwrite?",
								"OVERWRITE FILE", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options,
								options[1]);
						if (n != 0) {
							return;
						}
					}

					// Renders the table as it is shown now, so the image holds only the query
					// motif currently selected in the list.
					BufferedImage img = GuiUtilityMethods.createImageFromTable(comparisonTable);
					
					try {
						ImageIO.write(img, "png", destination);
						if (System.getProperty("os.name").startsWith("Windows")) {
							Object[] options = { "Yes", "No" };
							int n = JOptionPane
									.showOptionDialog(getRootPane(),
											"File saved.  Open Folder?",
											"",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE, null,
											options, options[1]);
							if (n == 0) {
								File dir = destination.getParentFile();
								boolean success = false;
								if (dir != null && dir.isDirectory()) {
									try {
										Runtime.getRuntime().exec(
												"explorer.exe " + dir.getPath());
										success = true;
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}

								if (!success) {
									JOptionPane.showMessageDialog(
											MotifComparisonMenu.this,
											"Could not open folder.",
											"", JOptionPane.ERROR_MESSAGE);
								}
							}
						} else {
							JOptionPane.showMessageDialog(MotifComparisonMenu.this,
									"File saved.", "",
									JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(MotifComparisonMenu.this,
								"An error occurred while writing the image to file:\n"
										+ e1.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
						destination.delete();
						e1.printStackTrace();
					}
				}			
			}			
		});
	}

	/**
	 * Sets the idle state: submit and exit enabled, abort disabled, text saving disabled until a
	 * task finishes, and every target motif selected.
	 */
	public void initSettings() {
		buttonsEnabled(true, true, false);
		
		saveToFileButton.setEnabled(false);
		tagetMotifButtons.getSelectAllButton().doClick();
		ribbon.setText("Choose your Motifs and press 'GO' to start the comparison calculation.");
	}

	/**
	 * Enables or disables the submit, exit and abort buttons together, in that order.
	 */
	public void buttonsEnabled(boolean submit, boolean cancel, boolean abort) {
		submitButton.setEnabled(submit);
		cancelButton.setEnabled(cancel);
		abortButton.setEnabled(abort);
	}

	/**
	 * Validates the selections, builds a CompareMotifsTask, attaches the list model and listeners,
	 * then starts the task and switches to the results tab. Any earlier task is asked to stop
	 * before currentTask is replaced.
	 */
	public void attemptToFinalize() {
		abortScan();

		SoundController.getInstance().playClick1();
		// All three buttons stay disabled while the parameters are checked, so the user cannot
		// submit twice.
		buttonsEnabled(false, false, false);
		
		boolean doExhaustiveSearch = exhaustiveSearchCheckbox.isSelected();
		
		// grab parameters
		List<ScorableSeq> queryMotifs = motifTableQuery.getCoreModel()
				.getCurrentlySelectedAndVisibleMotifs();
		List<ScorableSeq> targetMotifs = motifTableTarget.getCoreModel()
		.getCurrentlySelectedAndVisibleMotifs();
		
		boolean penalizeLowInformationAlignments = penalizeLowInfoCheckbox.isSelected();
		
		// check parameters
		boolean error = false;
		// Each missing selection appends its own list item, so one dialog can report both problems
		// at once.
		String errMessage = "<html><b>Missing parameter(s):";
		if (queryMotifs.isEmpty()) {
			error = true;
			errMessage += "<li>No motifs selected for analysis";
		} 

		if (targetMotifs.isEmpty()) {
			error = true;
			errMessage += "<li>No motifs selected to compare against";
		}
		
		// Checked only when both selections are present. A pool of one motif fails even if that
		// motif is picked in both tables, because the scoring model needs other motifs.
		if (!error && allMotifsThatAreBigEnough.size() <= 1) {
			error = true;
			errMessage += "<li>Cannot compare without additional motifs to generate scoring model";
		}
		
		
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true, true, false);
			return;
		}

		
		// While the task runs, only the abort button is enabled, and both save buttons are
		// disabled until new results arrive.
		buttonsEnabled(false, false, true);
		saveToFileButton.setEnabled(false);
		saveToImageButton.setEnabled(false);
		
		// Sorts both selected lists by name in place before they are handed to the task.
		MotifUtilities.sortByName(targetMotifs);
		MotifUtilities.sortByName(queryMotifs);
		
		
		// Stops the enclosing dialog from being closed while the task runs. The listener below
		// enables closing again when the task reaches DONE.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		ribbon.setProgress(0);
		String baseText = " Comparing query Motif(s) "
				+ "against " + targetMotifs.size() + " target Motif(s): ";

		// When the exhaustive box is checked, NaN is passed instead of MAX_EVAL.
		final double  cutoff = doExhaustiveSearch ? Double.NaN : MAX_EVAL;
		final CompareMotifsTask task = new CompareMotifsTask(cutoff, baseText, 
				queryMotifs, targetMotifs, allMotifsThatAreBigEnough, penalizeLowInformationAlignments);
		
		// The model registers itself as an activity listener of the task in its own constructor.
		final ComparisonListModel model = new ComparisonListModel(task);
	
		// Clears the table of the previous run's results.
		comparisonTable.newModel(new ArrayList(), new ArrayList());
		
		if (updateMotifDescCheckbox.isSelected()) {
			task.addListener(new ActivityListener<MotifComparisonResult>() {
				@Override
				public void newActivity(MotifComparisonResult result) {
					// Acts only once the task reports that every comparison for this query is
					// complete.
					if (!task.isQueryComplete(result.getQueryMotif())) return;
					ScorableSeq queryMotif = result.getQueryMotif();
					// Keeps only targets with an E-value below 1.0, as the checkbox tooltip
					// promises.
					List<MotifComparisonResult> hits = task.getMotifsPassingEValueCutoff(queryMotif,1.0, false);
					// Sorts by ascending E-value, so the strongest match comes first in the
					// description.
					Collections.sort(hits, new Comparator<MotifComparisonResult>() {
						@Override
						public int compare(MotifComparisonResult o1,
								MotifComparisonResult o2) {
							return Double.valueOf(o1.getEValue()).compareTo(
									o2.getEValue());
						}
					});

					int numPassingCutoff = hits.size();
					String desc;
					
					// For example, two hits produce "2 similar motifs: A (E:0.01; 8bp), B (E:0.5;
					// 10bp)", with each E-value rounded to two decimals.
					if (numPassingCutoff == 0) {
						desc = "No similar Motifs";
					} else if (numPassingCutoff == 1) {
						desc = "One similar Motif: " + hits.get(0).getTargetMotif().getName() 
								+" (E:"+MathUtils.round(hits.get(0).getEValue(), 2)+"; " 
								+ hits.get(0).getOverlapSize() +"bp)";
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append(numPassingCutoff + " similar motifs: ");
						int num = 0;
						for (MotifComparisonResult hit : hits) {
							if (num > 0) sb.append(", ");
							num++;
							sb.append(hit.getTargetMotif().getName() 
									+" (E:"+MathUtils.round(hit.getEValue(), 2)+"; " 
									+ hit.getOverlapSize() +"bp)");
						}
						desc = sb.toString();
					}
					
					
					// Creates an annotation that fits the motif type when the motif has none yet.
					MotifAnnotation anno = queryMotif.getOptionalAnnotation();
					if (anno == null) {
						if (queryMotif.getMotifType() == MotifType.FrequencyMotif) {
							anno = new SeqMotifAnno();
							((SequenceMotif)queryMotif).setOptionalAnnotation((SeqMotifAnno)anno);
						} else if (queryMotif.getMotifType() == MotifType.AffinityMotif) {
							anno = new AffinityMotifAnno();
							((AffinityMotif)queryMotif).setOptionalAnnotation((AffinityMotifAnno)anno);
						}
					}
					// Cuts the text to StaticSettings.MAX_DESC_SIZE. With a limit of 100 and a
					// 140-character description, only the first 100 characters are stored.
					anno.setDescription(desc.substring(0, Math.min(StaticSettings.MAX_DESC_SIZE, desc.length())));
					try {
						// Saves the motif first, then refreshes both tables, since the same motif
						// can appear in each.
						DatabaseUpdater.getInstance().motif_UPDATE(queryMotif);
						motifTableQuery.getCoreModel().motifChanged(queryMotif);
						motifTableTarget.getCoreModel().motifChanged(queryMotif);						
					} catch (SQLException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(MotifComparisonMenu.this, "Error occurred while updating description:\n"+e.getMessage());
					}
					
				}
			
			});
		}
		
		// Routes each task event to the ribbon: the progress value, status text, or a switch
		// between determinate and indeterminate mode.
		task.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// listen to the task for any changes that happen and then
				// modify the
				// relevant GUI elements to reflect the new state
				if ("progress".equals(evt.getPropertyName())) {
					ribbon.setProgress((Integer) evt.getNewValue());
				} else if (MotifFinderTask.STATUS_REPORT.equals(evt
						.getPropertyName())) {
					ribbon.setText(" " + evt.getNewValue().toString());
				} else if (MotifFinderTask.PROGRESS_TYPE.equals(evt
						.getPropertyName())) {
					if (evt.getNewValue().equals(MotifFinderTask.INDETERMINATE)) {
						ribbon.setIndeterminate(true);
					} else {
						ribbon.setIndeterminate(false);
					}
				} else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					GuiUtilityMethods.enableCloseOfParentalJDialog(MotifComparisonMenu.this);
					scanComplete();
				}
			}
		});
		

		// currentTask is assigned and the list model installed before execute, so completion and
		// list events always refer to this task.
		currentTask = task;
		motifList.setModel(model);
		currentTask.execute();
		
		// Switches to the Results Display tab, where finished queries appear as they complete.
		tabPane.setSelectedIndex(1);
	}

	/**
	 * List model of query motifs whose comparisons are complete, in the order the task reports
	 * them. It also loads the selected query's results into the table.
	 */
	public class ComparisonListModel extends AbstractListModel implements ActivityListener<MotifComparisonResult> {
		private final List<ScorableSeq> motifs;
		private final CompareMotifsTask task;
		/**
		 * The query whose results are in the table now, compared by identity so selecting it again
		 * does not rebuild the table.
		 */
		private ScorableSeq lastShown = null;
		
		public ComparisonListModel(CompareMotifsTask task) {
			super();
			motifs = new ArrayList<ScorableSeq>();
			this.task=task;
			task.addListener(this);
		}
		
		private void add(ScorableSeq motif) {
			motifs.add(motif);
			// Reports the whole range as changed, so the JList repaints every label, counts
			// included.
			fireContentsChanged(this,0,motifs.size());
		}
		
		@Override
		public int getSize() {
			return motifs.size();
		}

		@Override
		public Object getElementAt(int index) {
			// The label gives counts at three cutoffs. For example, "M1 (2/5/9)" means 2 targets
			// below 0.1, 5 below 1.0 and 9 below 10.0.
			ScorableSeq motif= motifs.get(index);
			return motif.getName()+" ("
					+task.getNumberBelowEvalueCutoff(motif, 0.1, false)+"/"
					+task.getNumberBelowEvalueCutoff(motif, 1.0, false)+"/"
					+task.getNumberBelowEvalueCutoff(motif, 10.0, false)+")";
		}
		
		/**
		 * @param index
		 * @return true if the table was updated with new scores, false if it was cleared or the motif is already shown
		 */
		public boolean updateTable(int index) {
			// -1 means the selection was cleared: the table is emptied and image saving is
			// disabled.
			if (index==-1) {
				lastShown = null;
				comparisonTable.newModel(new ArrayList(), new ArrayList());
				saveToImageButton.setEnabled(false);
				return false;
			}

				
			ScorableSeq motif = motifs.get(index);
			if (lastShown != null && motif == lastShown) return false;
			lastShown = motif;
			// In exhaustive mode Double.MAX_VALUE lets every result through; otherwise only
			// results under MAX_EVAL are shown.
			double cutoff = task.isExhaustiveSearch() ?  Double.MAX_VALUE :  MAX_EVAL;
			List<MotifComparisonResult> passing = task.getMotifsPassingEValueCutoff(motif,cutoff, false);
			comparisonTable.newModel(motif, passing);
			// The image button is enabled only when the table has at least one row to render.
			saveToImageButton.setEnabled(!passing.isEmpty());
			return true;
		}

		@Override
		public void newActivity(MotifComparisonResult result) {
			// Results keep arriving for a query until its last comparison; the query is added to
			// the list once the task marks it complete.
			if (task.isQueryComplete(result.getQueryMotif())) {
				add(result.getQueryMotif());
			}
		}		

	}
	

}
