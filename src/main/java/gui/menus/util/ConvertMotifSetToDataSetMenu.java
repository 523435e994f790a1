/*
 * Builds a Swing form that scans sequences with a chosen motif and passes the scored hits to a
 * background task that saves them as a new location set and a data set. The constructor loads
 * motifs, sequence sets and location sets from the index singletons. It adds one pseudo location
 * set per sequence set meaning "scan the whole set", wires the listeners, applies saved defaults
 * and then lays out three tabs. Choosing a sequence set filters the location choices and updates
 * the Markov panel and the alignment menu, and choosing a motif refills the names and the cutoff.
 * Submit runs attemptToFinalize, which gathers every validation error into one dialog and only
 * starts ConvertMotifSetToDataSet when there are none.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.alignment.AlignmentConstraintMenu;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;
import gui.menus.workers.ConvertMotifSetToDataSet;
import gui.menus.workers.DatabaseTask;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Also acts as the motif combo's selection listener, through newSelection.
 */
public class ConvertMotifSetToDataSetMenu extends MenuPanel implements SelectionListener<ScorableSeq>
{
	private final GenericComboBox<ScorableSeq> motifCombo;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	private final AlignmentConstraintMenu alignMenu;
	private final TextEditorPanel lsAnno, dsAnno;
	private final JCheckBox usePValueCheckbox;
	private final ScoringTypeMarkovAndBackgroundPanel markovPanel;
	private final JSpinner cutoffSpinner;
	private final BGChoicePanel bgChoice;
	/**
	 * Name given to the pseudo location sets; attemptToFinalize matches it, ignoring case, to mean
	 * "no location set, scan every sequence".
	 */
	private final String scanFullSeqSet = "---SCAN ENTIRE SEQUENCE SET---";
	
	@SuppressWarnings("unchecked")
	public ConvertMotifSetToDataSetMenu()
	{
		lsAnno = TextEditorPanel.getStandardNameDescMenu();
		dsAnno = TextEditorPanel.getStandardNameDescMenu();
		bgChoice = new BGChoicePanel(true, true);
		markovPanel = new ScoringTypeMarkovAndBackgroundPanel(true);
		usePValueCheckbox = new JCheckBox("Use -log10 p-value (PSFM Motifs only)");

		// Because the step is a double, Java picks the all-double SpinnerNumberModel constructor,
		// so the value starts as the Double 1.0, ranges from -10 to 100 in steps of 0.05, and can
		// be cast to Double in attemptToFinalize.
		cutoffSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1,-10,100,.05));

		//load services
		AnnoIndex index = AnnoIndex.getInstance();

		motifCombo = new GenericComboBox<ScorableSeq>(MotifIndex.getInstance().getMotifsOrderedByName());
		List<SequenceSet> seqSets = index.sequenceSets_GET_ALL_ORDERED();
		seqSetCombo = new GenericComboBox<SequenceSet>(seqSets);

		Map<SequenceSet, Set<LocationSet>> seqSet2ls = index.locationSets_GET_SEQUENCESET_MAP();

		List<LocationSet> locationSets = new ArrayList<LocationSet>();
		
		// Pseudo entries go in ahead of the real location sets, so each one is listed first.
		// Adding each to its own sequence set's entry in the map makes the conditional combo show
		// it only under that sequence set.
		for(SequenceSet ss : seqSets)
		{
			LocationSet ls = new LocationSet(scanFullSeqSet, "", LocationType.Other, null, ss); 
			ls.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			locationSets.add(ls);
			seqSet2ls.get(ss).add(ls);
		}
		locationSets.addAll(index.locationSet_GET_ALL_ORDERED());

		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(locationSets, seqSet2ls);

		// Listeners are attached before initSettings, so the defaults it selects can reach the
		// dependent widgets that are already registered.
		initListeners(); //LISTENERS

		initSettings(); //LOAD SETTINGS

		// Built only after initSettings so that it starts on the preferred sequence set. Its
		// listener is added here rather than in initListeners because alignMenu is still null
		// while those listeners are being attached.
		alignMenu = new AlignmentConstraintMenu(seqSetCombo.getCurrentSelectedObject(), true, false);
		seqSetCombo.addListener(new SelectionListener<SequenceSet>()
		{
			public void newSelection(SequenceSet object){alignMenu.setSequenceSet(object);}
		});

		initLayout();
	}

	/**
	 * Initiates listener action
	 */
	private void initListeners()
	{
		seqSetCombo.addListener(ls2ssCombo);
		seqSetCombo.addListener(markovPanel);

		// Right-clicking the location set name or description field offers the current sequence
		// set's location sets as templates, and copies the chosen one's name into entry 0 and its
		// description into entry 1. It does nothing without a sequence set, and only warns when
		// the set has no location sets.
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				SequenceSet ss = seqSetCombo.getCurrentSelectedObject();
				if(ss == null) return;

				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(ss);

				if(list.isEmpty())
				{
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
					return;
				}

				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), "Choose existing Location Set as template");
				// Closing the chooser without submitting leaves both fields unchanged.
				if(!box.entrySubmitted()) return;

				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());

			}
		};
		lsAnno.addRightClickActionListenerToEntry(0, al);
		lsAnno.addRightClickActionListenerToEntry(1, al);


		// Same template behaviour as above, but for the data set annotation, drawing on the data
		// sets of the current sequence set.
		ActionListener al2 = new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				SequenceSet ss = seqSetCombo.getCurrentSelectedObject();
				if(ss == null) return;

				List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_SEQUENCESET_ORDERED(ss);

				if(list.isEmpty())
				{
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
					return;
				}

				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450),"Choose existing Data Set as template");

				if(!box.entrySubmitted()) return;

				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				dsAnno.setText(0, annotated.getName());
				dsAnno.setText(1, annotated.getDescription());
			}
		};
		dsAnno.addRightClickActionListenerToEntry(0, al2);
		dsAnno.addRightClickActionListenerToEntry(1, al2);

		// The Markov settings apply only to p-value scoring, so the panel's enabled state follows
		// the checkbox.
		usePValueCheckbox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e) 
			{
				markovPanel.setMarkovEnabled(usePValueCheckbox.isSelected());
			}
		});

		motifCombo.addListener(this);
	}

	private void initLayout()
	{
		JPanel mainPanel = new JPanel();
		JPanel annoPanel = new JPanel(new GridLayout(2, 1));

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		mainPanel.add(GuiUtilityMethods.getComboPanelWithSearchSelectButton(motifCombo, "Select Motif"));
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set"));

		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Locations to scan");
		mainPanel.add(lsComboPanel);
		
		JPanel cutoffSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("Motif Scoring Settings");	
		JPanel lodCutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,cutoffSpinner," Select score (or -log10 p-value) cutoff");
		lodCutoffPanel.setToolTipText("<html>Only <b>Location</b>s with scores equal to or exceeding the cutoff will be retained in the final <b>Data Set</b>.");
		cutoffSettings.add(lodCutoffPanel);
		JPanel cbPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(usePValueCheckbox);
		cutoffSettings.add(cbPanel);
		
		cutoffSettings.add(markovPanel);
		
		mainPanel.add(cutoffSettings);
		
		usePValueCheckbox.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>By default, <b>Motif</b> matches are scored using either LOD score (PSFM) or affinity score (PSAM)." +
				"  If this box is checked and the <b>Motif</b> is a PSFM, the -log10" +
				" p-value is used instead."
				, 100, "<br>"));


		JPanel annoPanel1 = new JPanel();
		annoPanel1.setLayout(new BoxLayout(annoPanel1, BoxLayout.Y_AXIS));
		annoPanel1.setBorder(GuiUtilityMethods.getTitledBorder("Enter Location Set Annotation"));
		annoPanel1.add(lsAnno);
		annoPanel1.add(Box.createVerticalGlue()); //glue at bottom
		JPanel annoPanel2 = new JPanel();
		annoPanel2.setLayout(new BoxLayout(annoPanel2, BoxLayout.Y_AXIS));
		annoPanel2.setBorder(GuiUtilityMethods.getTitledBorder("Enter Data Set Annotation"));
		annoPanel2.add(dsAnno);
		annoPanel2.add(Box.createVerticalGlue()); //glue at bottom

		annoPanel.add(annoPanel1);
		annoPanel.add(annoPanel2);

		// When this setting hides the panel, bgChoice is still read in attemptToFinalize, using
		// whatever state it was created with.
		if(!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) mainPanel.add(bgChoice);
		
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0) {GuiUtilityMethods.closeFrame(ConvertMotifSetToDataSetMenu.this);}
		});
		submitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0) {attemptToFinalize();}
		});

		mainPanel.add(Box.createVerticalGlue());
		
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Settings", mainPanel);
		tabPane.addTab("Annotation", annoPanel);
		tabPane.addTab("Alignment Constraint (Optional)", alignMenu);
		
		// Index 2 is the optional alignment tab, the third one added above.
		tabPane.setBackgroundAt(2, new Color(0, 100, 255));

		add(tabPane, BorderLayout.CENTER);
	}

	private void initSettings()
	{
		motifCombo.setFirstObjectAsSelected();
		seqSetCombo.setObjectAsSelected(GlobalSettings.getInstance().getPreferredSequenceSet());
		// Selects the first Promoter-type location set among the entries the combo currently
		// offers. If none is found, the combo keeps its existing selection.
		for(LocationSet ls : ls2ssCombo.getCurrentObjectsInCombo())
		{
			if(ls.getLocationType() == LocationType.Promoter){ls2ssCombo.setObjectAsSelected(ls); break;}
		}
		// Matches the checkbox, which starts unchecked.
		markovPanel.setMarkovEnabled(false);

		usePValueCheckbox.setEnabled(motifCombo.getCurrentSelectedObject() instanceof SequenceMotif); //so PSAM motifs won't allow the box to be checked
	}

	/**
	 * Collects the form values, validates all of them, and runs the conversion task only when
	 * every check passes.
	 */
	private void attemptToFinalize()
	{
		ScorableSeq finalMotif = motifCombo.getCurrentSelectedObject();
		SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
		LocationSet finalLocationSet = ls2ssCombo.getCurrentSelectedObject();
		Double cutoff = (Double) cutoffSpinner.getValue();
		AlignmentConstraintSettings alignSettings = alignMenu.getAlignSettings();

		String lsName = lsAnno.getEntry(0, true);
		String lsDesc = lsAnno.getEntry(1, true);

		String dsName = dsAnno.getEntry(0, true);
		String dsDesc = dsAnno.getEntry(1, true);

		double[] acgtBG = null;
		
		// acgtBG stays null when neither background option is chosen. If the database read fails,
		// the user is told and nothing runs.
		if(bgChoice.isUseSequenceSetSelected() && finalSeqSet != null)
		{
			try{acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalSeqSet);}
			catch (SQLException e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read background frequencies for the selected Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else if(bgChoice.isEnterManuallySelected()) acgtBG = bgChoice.getManualBackgroundFrequencies();

		// Checks do not stop at the first failure, so every problem found is listed in a single
		// dialog.
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		if(finalMotif == null)
		{
			error = true;
			errMessage += "<li>Motif not selected";
		}
		if(finalSeqSet == null)
		{
			error = true;
			errMessage += "<li>Sequence Set not selected";
		}
		if(finalLocationSet == null)
		{
			error = true;
			errMessage += "<li>Location Set to scan not selected";
		}
		if(cutoff == null)
		{
			error = true;
			errMessage += "<li>Cutoff invalid";
		}
		// A duplicate name and a blank name are checked separately, so both messages can appear
		// together.
		if(AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName) != null )
		{
			error = true;
			errMessage += "<li>Location Set name already exists";
		}
		if(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true) != null )
		{
			error = true;
			errMessage += "<li>Data Set name already exists";
		}
		if(lsName.isEmpty())
		{
			error = true;
			errMessage += "<li>Location Set name field is blank (see tab#2)";
		}
		if(dsName.isEmpty())
		{
			error = true;
			errMessage += "<li>Data Set name field is blank (see tab#2)";
		}
		// A null alignSettings is accepted only when the alignment menu is inactive; a non-null
		// value is treated as an enabled constraint.
		if(alignSettings == null && alignMenu.isActive())
		{
			error = true;
			errMessage += "<li>Alignment Menu configuration error";
		}
		if(alignSettings != null)
		{
			if(alignSettings.getIndices().length == 0)
			{
				error = true;
				errMessage += "<li>Alignment constraint enabled but no genomes selected.";
			}
			else if(alignSettings.getNumRequiredToPass() > alignSettings.getIndices().length)
			{
				error = true;
				errMessage += "<li>Alignment settings invalid: more genomes required to pass than are selected";
			}
			
			if(usePValueCheckbox.isEnabled() && usePValueCheckbox.isSelected())
			{
				error = true;
				errMessage += "<li>Alignment constraint is not permitted when p-values are used.";
			}
		}

		// The manual frequencies must sum to between 0.99 and 1.01. For example, 0.25 for each of
		// the four bases gives 1.0 and passes, while a sum of 0.98 is rejected.
		if(bgChoice.isEnterManuallySelected())
		{
			if(bgChoice.getSumOfEnteredBackgroundFrequencies() < .99)
			{
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			}
			else if(bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01)
			{
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		// The p-value test requires the checkbox to be enabled as well as checked, because a PSAM
		// motif disables the box without clearing it.
		if(cutoff <= 0 && usePValueCheckbox.isEnabled() && usePValueCheckbox.isSelected())
		{
			error = true;
			errMessage += "<li>-log10 p-value cutoff must be > 0";
		}

		// Returning here leaves the form open with its values intact.
		if(error)
		{
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(),"");
			dialog.setVisible(true);
			return;
		}

		LocationSet locationSet = new LocationSet(lsName, lsDesc, LocationType.MotifRegion, null, finalSeqSet);
		// A null location set tells the task to scan the entire sequence set.
		if(finalLocationSet.getName().equalsIgnoreCase(scanFullSeqSet)) finalLocationSet = null;

		// The background update below is applied to the object returned by getCopy, not to the one
		// held by the combo.
		finalMotif = finalMotif.getCopy();

		// For frequency motifs, the LOD scores are recomputed against the Markov panel's
		// background before scanning.
		if(finalMotif.getMotifType() == MotifType.FrequencyMotif) ((SequenceMotif)finalMotif).setCurrentBackgroundFrequenciesAndUpdateLOD(markovPanel.getBackgroundFrequencies()); 

		// Exactly one score type is requested: PValue when the box is enabled and checked,
		// otherwise MaxScore.
		Set<MotifScoreType> types = new HashSet<MotifScoreType>();
		if(usePValueCheckbox.isEnabled() && usePValueCheckbox.isSelected()) types.add(MotifScoreType.PValue);
		else types.add(MotifScoreType.MaxScore);

		// A disabled Markov panel gives order zero.
		MotifLocationScoringSettings scoreSettings = new MotifLocationScoringSettings(types, markovPanel.getAnnotated(), markovPanel.getMarkovOrderOrZeroIfDisabled(), false);

		DatabaseTask task = new ConvertMotifSetToDataSet(this, finalMotif, locationSet, finalLocationSet, cutoff, dsName, dsDesc, acgtBG, alignSettings, scoreSettings);
		task.runTaskWithModalProgressDisplay();

		// The frame closes only after a successful run when the global setting asks for it. In
		// every other case, both buttons are re-enabled so the user can adjust the form and
		// resubmit.
		if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
		buttonsEnabled(true);
	}
	
	private void buttonsEnabled(boolean enable)
	{
		cancelButton.setEnabled(enable); submitButton.setEnabled(enable);
	}

	/**
	 * Prefills the annotation from the chosen motif. For example, a motif named "X" gives the
	 * location set name "X" and the data set name "X motif scores". The cutoff changes only when
	 * the motif carries a preferred value; otherwise the previous spinner value stays.
	 */
	public void newSelection(ScorableSeq motif) 
	{
		lsAnno.setText(0, motif.getName());
		dsAnno.setText(0, motif.getName() + " motif scores");
		motifCombo.getJComboBox().setToolTipText(motif.getToolTip());

		if(motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null) cutoffSpinner.setValue(motif.getOptionalAnnotation().getOptionalPreferredCutoff());
		usePValueCheckbox.setEnabled(motif instanceof SequenceMotif); //so PSAM motifs won't allow the box to be checked
	}
}
