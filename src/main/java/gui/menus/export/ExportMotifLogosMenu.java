/*
 * Builds a form for saving motif logo images into a chosen directory and hands the choices to an
 * ExportMotifLogos task. The user sets the strand direction, whether titles are drawn, a height,
 * and a width in one of two modes: pixels per motif position or a fixed total width. Item
 * listeners on the two width radio buttons enable only the spinner that belongs to the chosen
 * mode. On submit the form reads every setting and copies the selected motifs, checks the motif
 * selection and the directory, and runs the task with a modal progress display. Unlike the other
 * export forms there is no save-file prompt, because the output goes into the chosen directory.
 */
package gui.menus.export;

import annotations.enums.SequenceDirection;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportMotifLogos;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class ExportMotifLogosMenu extends MenuPanel {
	private final MotifSelectorTable motifTable;
	private final SelectAndSearchButtonPanel motifButtonPanel;
	/**
	 * Holds the three direction buttons; because initSettings selects one and a ButtonGroup lets
	 * no selection be cleared by clicking, getSelection on submit always has a button to read.
	 */
	private final ButtonGroup motifDirection;
	private final JRadioButton radioBoth, radioPlus, radioMinus;
	private final JCheckBox includeTitleCheckbox = new JCheckBox("Include Motif Titles");
	/**
	 * Only one of the two is selected at a time; doSpecificWidth being selected means fixed-width
	 * mode, and anything else means per-position mode.
	 */
	private final JRadioButton doPixelsPerPosition, doSpecificWidth;
	/**
	 * Only the width spinner that matches the chosen mode is enabled; the height spinner stays
	 * enabled in both modes.
	 */
	private final JSpinner pixelsPerPosition, pixelWidthSpinner, pixelHeightSpinner;
	private final FileSelectionPanel directoryChooser;
	
	public ExportMotifLogosMenu() {
		super();
		
		submitButton.setToolTipText("Export logos");
		directoryChooser = new FileSelectionPanel(true);
		motifButtonPanel = new SelectAndSearchButtonPanel();
		
		radioPlus = new JRadioButton("Forward Motif");
		radioMinus = new JRadioButton("Reverse Motif");
		radioBoth = new JRadioButton("Both Directions");
		motifDirection= new ButtonGroup();
		motifDirection.add(radioBoth);
		motifDirection.add(radioPlus);
		motifDirection.add(radioMinus);
		radioPlus.setToolTipText("Motif logo will represent the 'forward' direction (i.e. the position order of the originally imported frequency matrix).");
		radioMinus.setToolTipText("Motif logo will represent the reverse complement of the 'forward' motif.");
		radioBoth.setToolTipText("Both the 'forward' and 'reverse' motifs will be saved.");
		// These action commands are the strings attemptToFinalize matches to pick a
		// SequenceDirection, so any change here must also be made there.
		radioBoth.setActionCommand("BOTH");
		radioPlus.setActionCommand("PLUS");
		radioMinus.setActionCommand("MINUS");
		
		includeTitleCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the <b>Motif</b> name will be written at the top of the logo image.", 100, "<br>"));
		
		doPixelsPerPosition = new JRadioButton();
		doSpecificWidth = new JRadioButton();
		doPixelsPerPosition.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, each position of the motif will be allocated the indicated pixel width.", 100, "<br>"));
		doSpecificWidth.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, each logo will be of the indicated fixed pixel width.", 100, "<br>"));
		ButtonGroup widthGroup = new ButtonGroup();
		widthGroup.add(doPixelsPerPosition);
		widthGroup.add(doSpecificWidth);
		
		// Per-position width defaults to 25 (range 5 to 200), fixed width to 250 (range 10 to
		// 500), and height to 100 (range 10 to 300), all in steps of 1.
		pixelsPerPosition = new JToolTippedSpinner(new SpinnerNumberModel(25,5,200,1));
		pixelWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(250,10,500,1));
		pixelHeightSpinner = new JToolTippedSpinner(new SpinnerNumberModel(100,10,300,1));

		List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
		motifTable = new MotifSelectorTable(motifs.toArray(new ScorableSeq[motifs.size()]));

		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners() {
		motifTable.hookUpButtonPanel(motifButtonPanel);
		
		// Each listener resets both spinners from the current selection. When one radio button
		// turns on and the other turns off, whichever event arrives leaves the same result: only
		// the matching spinner is enabled.
		doPixelsPerPosition.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				pixelWidthSpinner.setEnabled(doSpecificWidth.isSelected());
				pixelsPerPosition.setEnabled(doPixelsPerPosition.isSelected());
			}
		});
		doSpecificWidth.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				pixelWidthSpinner.setEnabled(doSpecificWidth.isSelected());
				pixelsPerPosition.setEnabled(doPixelsPerPosition.isSelected());
			}
		});
	}

	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		
		JPanel filePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Choose Destination Directory");
		filePanel.add(directoryChooser);
		mainPanel.add(filePanel);
		
		//logo appearance settings
		JPanel settingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Logo Appearance Settings");
		settingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includeTitleCheckbox));

		JPanel seqPanel = new JPanel();
		seqPanel.setLayout(new BoxLayout(seqPanel, BoxLayout.X_AXIS));
		seqPanel.add(radioBoth);
		seqPanel.add(radioPlus);
		seqPanel.add(radioMinus);
		seqPanel.add(Box.createHorizontalGlue());
		seqPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Logo Directionality", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));

		settingsPanel.add(seqPanel);
		
		mainPanel.add(settingsPanel);
		
		//logo size panel
		JPanel sizePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Logo Size Settings");
		sizePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(pixelHeightSpinner," Height in pixels"));
		sizePanel.add(Box.createVerticalStrut(3));
		
		JPanel widthPanel = new JPanel();
		widthPanel.setLayout(new BoxLayout(widthPanel,BoxLayout.Y_AXIS));
		widthPanel.setBorder(GuiUtilityMethods.getTitledBorder("Logo Width Options", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
		
		JPanel pixelsPerPositionRow = new JPanel();
		pixelsPerPositionRow.setLayout(new BoxLayout(pixelsPerPositionRow, BoxLayout.X_AXIS));
		pixelsPerPositionRow.add(Box.createHorizontalStrut(3));
		pixelsPerPositionRow.add(doPixelsPerPosition);
		pixelsPerPositionRow.add(pixelsPerPosition);
		pixelsPerPositionRow.add(new JLabel(" Size in pixels per position"));
		pixelsPerPositionRow.add(Box.createHorizontalGlue());
		
		JPanel specificWidthRow = new JPanel();
		specificWidthRow.setLayout(new BoxLayout(specificWidthRow, BoxLayout.X_AXIS));
		specificWidthRow.add(Box.createHorizontalStrut(3));
		specificWidthRow.add(doSpecificWidth);
		specificWidthRow.add(pixelWidthSpinner);
		specificWidthRow.add(new JLabel(" Constrain to specific width in pixels"));
		specificWidthRow.add(Box.createHorizontalGlue());
		
		widthPanel.add(pixelsPerPositionRow);
		widthPanel.add(specificWidthRow);

		sizePanel.add(widthPanel);
		mainPanel.add(sizePanel);
		
		//select motifs panel
		JPanel motifPanel = new JPanel();
		motifPanel.setLayout(new BorderLayout());
		motifPanel.setBackground(new Color(255,255,200));
		motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s)"));
		JScrollPane motifScroll = new JScrollPane(motifTable);
		motifScroll.getViewport().setBackground(Color.DARK_GRAY);
		motifScroll.getViewport().setOpaque(true);
		motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.LOWERED)));
		motifPanel.add(motifScroll,BorderLayout.CENTER);
		motifPanel.add(motifButtonPanel,BorderLayout.SOUTH);
		mainPanel.add(motifPanel);
		
		add(mainPanel, BorderLayout.CENTER);
	}
	/**
	 * Runs after initListeners, so selecting doPixelsPerPosition here fires the item listener and
	 * disables the fixed-width spinner from the start. Without that order, both width spinners
	 * would start enabled.
	 */
	private void initSettings() {
		radioPlus.setSelected(true);
		doPixelsPerPosition.setSelected(true);
	}
	private void initButtons() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(ExportMotifLogosMenu.this);			
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
//-----IMPLEMENTATION-------*
	private void attemptToFinalize() {
		buttonsEnabled(false,false);	
		List<ScorableSeq> motifs = motifTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
		boolean drawTitle = includeTitleCheckbox.isSelected();
		// In fixed-width mode pixelWidth holds the whole logo width; otherwise it holds the width
		// given to each position. With the defaults it is 250 in fixed mode or 25 in per-position
		// mode, and pixelHeight is 100 either way.
		boolean isFixedWidth = doSpecificWidth.isSelected();
		
		int pixelWidth;
		if (!isFixedWidth)
			pixelWidth = (Integer)pixelsPerPosition.getValue();
		else
			pixelWidth = (Integer)pixelWidthSpinner.getValue();
		int pixelHeight = (Integer)pixelHeightSpinner.getValue();
		
		File directory = directoryChooser.getSelectedFile();
				
		// The task gets copies made by getCopy, not the table's own motif objects. The copies are
		// built before validation, so an empty selection just yields an empty list.
		List<ScorableSeq> motifCopies = new ArrayList<ScorableSeq>(motifs.size());
		for (ScorableSeq motif:motifs){
			motifCopies.add(motif.getCopy());
		}
		// BOTH maps to locationDirection, MINUS to minusStrand and PLUS to plusStrand; direction
		// would stay null only for a command that none of these branches match.
		String selectedDirection = motifDirection.getSelection().getActionCommand();
		SequenceDirection direction = null;
		if (selectedDirection.equals("BOTH"))
			direction = SequenceDirection.locationDirection;
		else if (selectedDirection.equals("MINUS"))
			direction = SequenceDirection.minusStrand;
		else if (selectedDirection.equals("PLUS"))
			direction = SequenceDirection.plusStrand;
			
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";
		
		// Both checks run independently, so a missing selection and a bad directory are reported
		// together in a single message.
		if (motifs.isEmpty()) {
			error=true;
			errMessage += "<li>No motifs selected";
		}
		// A directory that is null or no longer exists on disk is rejected, and the chooser's
		// display is cleared so the stale path is not shown again.
		if (directory==null || !directory.exists()){
			error=true;
			errMessage += "<li>Valid destination directory not selected";
			directoryChooser.clearFileDisplay();
		}
		
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true,true);
			return;
		}		
		
		// isFixedWidth tells the task how to read pixelWidth, either as a total width or as a
		// per-position width.
		DatabaseTask task = new ExportMotifLogos(this,motifCopies,directory,direction,drawTitle,isFixedWidth,pixelWidth,pixelHeight);
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful()) {
			// The offer to open the folder points at the chosen output directory, since there is
			// no single output file here.
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(directory, this);
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
				GuiUtilityMethods.closeFrame(this);
			}
		}
		buttonsEnabled(true,true);
	}
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		// The directory chooser follows the cancel flag, so it is locked along with the buttons
		// while validation and export run.
		directoryChooser.setEnabled(enableCancel);
	}
}
