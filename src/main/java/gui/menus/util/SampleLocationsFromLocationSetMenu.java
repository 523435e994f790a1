/*
 * Builds a panel that collects settings for sampling fixed-width locations out of an existing
 * location set, then runs a database task that stores the samples as a new location set. The
 * constructor creates every component first and then calls initListeners, initSettings,
 * initButtons and initLayout in that order. Choosing a sequence set drives the location-set combo,
 * and that combo in turn drives the filter chooser. On submit, attemptToFinalize reads every
 * control, resolves background frequencies, validates the input and runs
 * SampleLocationsFromLocationSet behind a modal progress display. It disables the buttons for the
 * duration and re-enables them on every exit path.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.SampleLocationsFromLocationSet;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class SampleLocationsFromLocationSetMenu extends MenuPanel {
	
	// Components
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Offers only the location sets mapped to the sequence set currently selected in ssCombo,
	 * using the map from locationSets_GET_SEQUENCESET_MAP.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;

	private final JToolTippedSpinner maxLocsSpinner;
	/**
	 * Enabled only while the overlap combo shows FullyContained; attemptToFinalize honours it only
	 * when it is both enabled and selected.
	 */
	private final JCheckBox includeLocationsBelowSampleWidth;
	private final JCheckBox takeRandomNonOverlappingSamplesCheckBox;
	private final JToolTippedSpinner sampleWidthSpinner;
	private final CombinedFilterChooser filterChoosers; 
	private final JTabbedPane menuTabPane;
	/**
	 * Entry 0 holds the new set's name and entry 1 its description; both the template listener and
	 * attemptToFinalize rely on these indices.
	 */
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
	private final BGChoicePanel bgChoice;
	private final GenericComboBox<String> overlapCombo;

	
	// ------------------------------ initialization methods ----------------------------
	public SampleLocationsFromLocationSetMenu() {
		AnnoIndex annoIndex = AnnoIndex.getInstance();
		menuTabPane = new JTabbedPane();
		bgChoice = new BGChoicePanel(true, true);
		
		includeLocationsBelowSampleWidth = new JCheckBox("Override 'fully inside' constraint if source Location is smaller than the sample length");
		includeLocationsBelowSampleWidth.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting is only enforced if the '<i>fully inside</i>' criterion is chosen in the pull-down menu above " +
				"and the '<i>take random...</i>' box is not checked.  In these cases it is impossible to meet the constraint if the source <b>Location</b> is smaller than the sampling width, " +
				"and by default no sample is taken.  If this box is checked a sample is taken centered around the <b>Location</b> but extending beyond the boundaries of the <b>Location</b> to the " +
				"user-defined width.  If the sampled <b>Location</b> then extends beyond the edge of a <b>Sequence</b>, it is shifted until this is no longer the case.", 100, "<br>"));
		
		takeRandomNonOverlappingSamplesCheckBox = new JCheckBox("Take random (non-overlapping) samples");
		takeRandomNonOverlappingSamplesCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When this box is checked, rather than take a sample-per-<b>Location</b>, the samples are " +
				"taken from random positions across the <b>Sequence Set</b> (with the constraint that the positions fall within a <b>Location</b> in the <b>Location Set</b> and " +
				"the sampled <b>Location</b> does not overlap with a previously sampled <b>Location</b>).", 100, "<br>"));
		
		// Sample width in bp: default 500, allowed 1 to 100000 in steps of 1.
		sampleWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(500, 1, 100000, 1));
		// Cap on sampled locations: default 100000, allowed 1 to 1000000.
		maxLocsSpinner = new JToolTippedSpinner(new SpinnerNumberModel(100000, 1, 1000000, 1));
		ssCombo = new GenericComboBox<>(annoIndex.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<>(annoIndex.locationSet_GET_ALL_ORDERED(), annoIndex.locationSets_GET_SEQUENCESET_MAP());
		overlapCombo = new GenericComboBox<>(LocationOverlapCriterion.getNames());		
		filterChoosers = new CombinedFilterChooser();
		
		// Listeners are registered before initSettings picks the default sequence set and overlap
		// criterion, so those selections are made with the combo chain already connected.
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	
	private void initListeners() {
		
		// add the ability to choose a "template" when naming the new location set
		ActionListener entryListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Right-clicking the name or description entry offers the existing location sets
				// of the chosen sequence set as templates; with no sequence set chosen it does
				// nothing.
				SequenceSet obj = ssCombo.getCurrentSelectedObject();
				if (obj == null) return;
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);
				
				// With no location sets to offer, it plays an error sound and shows a status
				// message with 2000 as its duration, then stops.
				if (list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items available...", 2000);
					return;
				}
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), "Choose existing Location Set as template");
				// Runs after the modal frame returns; if the box was closed without submitting,
				// the name and description are left as they were.
				if (! box.entrySubmitted()) return;
				// The list is typed List<? extends Object>, so the chosen item is cast to
				// Annotated to read its name and description.
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());
			}	
		};
		lsAnno.addRightClickActionListenerToEntry(0, entryListener);
		lsAnno.addRightClickActionListenerToEntry(1, entryListener);
		
		// Chains the selection updates: a new sequence set refilters ls2ssCombo, and a new
		// location set is passed on to the filter chooser.
		ssCombo.addListener(ls2ssCombo);
		ls2ssCombo.addListener(filterChoosers);
		overlapCombo.addListener(new SelectionListener<String>() {
			@Override
			public void newSelection(String name) {
				// Matches by display name, so the checkbox is enabled only for FullyContained and
				// disabled for the other two criteria.
				includeLocationsBelowSampleWidth.setEnabled(name.equals(LocationOverlapCriterion.FullyContained.getName()));		
			}
		});
	}
	
	private void initLayout() {
		JPanel mainTabPanel = new JPanel();
		mainTabPanel.setLayout(new BoxLayout(mainTabPanel, BoxLayout.PAGE_AXIS));

		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		mainTabPanel.add(ssPanel);
		
		
		JPanel lsPanel =  GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set to sample");
		mainTabPanel.add(lsPanel);
		
		JPanel settingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Sampling settings");

		JPanel maxLocsPanel =  GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, maxLocsSpinner, " Select maximum number of Locations to sample");
		JPanel spinPanel =  GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, sampleWidthSpinner, " Select width (bp) for sampled Locations");
		JPanel comboPanel = GuiUtilityMethods.getInternalComboPanel(overlapCombo.getJComboBox(), "Select overlap constraint");
		JPanel cbPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(includeLocationsBelowSampleWidth);
		JPanel cb2Panel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(takeRandomNonOverlappingSamplesCheckBox);

		settingsPanel.add(spinPanel);
		settingsPanel.add(Box.createVerticalStrut(3));
		settingsPanel.add(maxLocsPanel);
		settingsPanel.add(Box.createVerticalStrut(2));
		settingsPanel.add(comboPanel);
		
		settingsPanel.add(cbPanel);
		settingsPanel.add(cb2Panel);
		
		maxLocsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Limits the maximum number of sampled <b>Location</b>s.  At most one <b>Location</b> is sampled from each " +
				"<b>Location</b> in the set being sampled (unless '<i>random non-overlapping sampling</i>' is enabled below, and if this number exceeds the entered number the maximum allowed are randomly retained.", 100, "<br>"));
		
		spinPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each sampled <b>Location</b> will have the bp width entered here.  (If the <b>Location</b> is smaller than " +
				"the entered width, no sample is taken unless the checkbox below is checked.)", 100, "<br>"));
		
		mainTabPanel.add(settingsPanel);

		JPanel lsAnnoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation for new Location Set");
		lsAnnoPanel.add(lsAnno);
		lsAnnoPanel.setPreferredSize(new Dimension(2000,2000));
		mainTabPanel.add(lsAnnoPanel);
		
		// The background panel is left out of the layout when the global setting hides it, but
		// attemptToFinalize still reads its state.
		if (! GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) {
			mainTabPanel.add(bgChoice);
		}
		
		
		mainTabPanel.add(Box.createVerticalGlue());
		
		menuTabPane.addTab("Settings", mainTabPanel);
		menuTabPane.addTab("Filters (optional)", filterChoosers);
		// Index 1 is the Filters tab because it was added second; the index has to change if the
		// tab order changes.
		menuTabPane.setBackgroundAt(1, Color.GREEN);
		menuTabPane.setToolTipTextAt(1, GuiUtilityMethods.wrapTextWithNewLine("<html>Filters are applied <i>before</i> sampling.", 100, "<br>"));
		comboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting offers three levels of overlap constraining the overlap of the sampled <b>Location</b> with the source <b>Location</b>: (1) " +
				"Sampled is fully contained within the source, (2) Midpoint of sampled is within source, (3) sampled must overlap with source.  The precise midpoint of the sampled <b>Location</b> is determined " +
				"randomly within the available range defined by this constraint.", 100, "<br>"));
		add(menuTabPane, BorderLayout.CENTER);
	}
	
	private void initSettings() {
		SequenceSet preferredSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		// Falls back to the first entry when no preferred sequence set is configured.
		if (preferredSet != null) ssCombo.setObjectAsSelected(preferredSet);
		else ssCombo.setFirstObjectAsSelected();
		
		// Starts on FullyContained, so the sub-width override checkbox starts enabled.
		overlapCombo.setObjectAsSelected(LocationOverlapCriterion.FullyContained.getName());
	}
	
	private void initButtons() {

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(SampleLocationsFromLocationSetMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
	}
	
	
	// ---------------------------- intermediate and action methods---------------------------
	private void attemptToFinalize() {	
		// Both buttons stay disabled until this method ends; every early return re-enables them
		// first.
		buttonsEnabled(false, false);
		
		LocationSet sourceLocationSet = ls2ssCombo.getCurrentSelectedObject();
		OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
		DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);

		LocationOverlapCriterion overlapCriterion = LocationOverlapCriterion.getFromName(overlapCombo.getCurrentSelectedObject());
		// A checked box is ignored whenever a criterion other than FullyContained leaves it
		// disabled.
		boolean includeSubLength = includeLocationsBelowSampleWidth.isEnabled() && includeLocationsBelowSampleWidth.isSelected();
		
		// Stays null when no background option applies. A failed database fetch is reported
		// and sampling does not go ahead.
		double[] acgtBG = null;
		
		// Frequencies are fetched for the source set's sequence set. With no source set, this
		// branch is skipped and validation below reports the missing set instead.
		if (bgChoice.isUseSequenceSetSelected() && sourceLocationSet != null) {
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(sourceLocationSet.getSequenceSet());
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "<html>Could not retrieve background frequencies for the <b>Sequence Set</b>.", "", JOptionPane.ERROR_MESSAGE);
				buttonsEnabled(true, true);
				return;
			}
		} else if (bgChoice.isEnterManuallySelected()) acgtBG = bgChoice.getManualBackgroundFrequencies();
		
		// The spinner model holds integers, so the value is unboxed through an Integer cast.
		int sampleWidth = (Integer) sampleWidthSpinner.getValue();
		String newLocationSetName = lsAnno.getEntry(0, true);
		String newLocationSetDesc = lsAnno.getEntry(1, true);
	
		// Every failed check adds an item to errMessage, so all missing parameters appear together
		// in one dialog.
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";
		
		// need a source Location Set to sample from
		if (sourceLocationSet == null) {
			error = true;
			errMessage += "<li>Need a Location Set to sample";
		}
		
		// need a valid name that hasn't been taken
		if (newLocationSetName == null || newLocationSetName.isEmpty()) {
			error = true;
			errMessage += "<li>Need valid Location Set name";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSetName) != null) {
			error = true;
			errMessage += "<li>Location Set name already taken";
		}
		
		if (bgChoice.isEnterManuallySelected()) {
			// Accepts a manual sum from 0.9 to 1.01: 0.95 passes, 0.85 is reported as too low and
			// 1.02 as too high.
			if (bgChoice.getSumOfEnteredBackgroundFrequencies() < .9) {
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			} else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		
		// The dialog from JOptionPane.createDialog is modal, so the buttons are re-enabled only
		// after the user dismisses it.
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true, true);
			return;
		}
		
		// sourceLocationSet is non-null here because a null source sets error and returns above.
		LocationType locationType = sourceLocationSet.getLocationType();
		// Source types in the special-function group are replaced by Other for the new set, and a
		// note tells the user.
		if (LocationType.getSpecialFunctionLocationTypes().contains(locationType)) {
			locationType = LocationType.Other;
			JOptionPane.showMessageDialog(getRootPane(), "<html><i>Note:</i> when sampling from a <b>Location Set</b> of <b>Location Type</b> '<i>" + sourceLocationSet.getLocationType() + "</i>', the<br> resulting <b>Location Set</b> will be reverted to a <b>Location Type</b> of '<i>Other</i>'.", "", JOptionPane.INFORMATION_MESSAGE);
		}
		
		// The new set takes its project annotation and sequence set from the source set.
		LocationSet newLocationSet = new LocationSet(newLocationSetName, newLocationSetDesc, locationType, sourceLocationSet.getProjectAnno(), sourceLocationSet.getSequenceSet());
		DatabaseTask task = new SampleLocationsFromLocationSet(this, overlapFilter, dataFilter, sourceLocationSet, newLocationSet, sampleWidth, (Integer) maxLocsSpinner.getValue(), overlapCriterion, includeSubLength, takeRandomNonOverlappingSamplesCheckBox.isSelected(), acgtBG);
		task.runTaskWithModalProgressDisplay();				
		// The panel closes only after a successful run when the global close-after-completion
		// setting is on; otherwise it stays open with its buttons re-enabled.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
		
		buttonsEnabled(true, true);
	}
	

	/* -------------------------------------  Utility methods ------------------------------------ */
	
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		// Used with (false, false) while a submission is in progress and with (true, true)
		// afterwards.
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
