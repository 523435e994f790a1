/*
 * Builds a Swing panel for optional size refinement of Locations: a checkbox and spinner set the
 * maximum width, and two radio buttons choose midpoint or peak centering. For peak centering, two
 * chained combo boxes pick a data set: an incoming SequenceSet selection filters the project
 * combo, and the project selection filters the data-set combo. Every toggle, radio action or
 * data-set change runs updateComboEnabling, which keeps enabled states consistent. Callers read
 * the final choices as a RefinementCriteria snapshot, or null when refinement is off.
 */
package gui.menus.components.commonelements;

import annotations.DataSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Receives SequenceSet selections through newSelection, which feeds the first combo of the
 * project-to-data-set chain.
 */
public class RefinementPanel extends JPanel implements SelectionListener<SequenceSet>{
	
	/**
	 * maxWidthCheckBox turns refinement on and off; forceCenteringCheckBox only counts when peak
	 * centering is enabled and selected.
	 */
	private final JCheckBox maxWidthCheckBox, forceCenteringCheckBox;
	private final JToolTippedSpinner maxWidthSpinner;
	/**
	 * Offers only the projects mapped to the currently selected SequenceSet.
	 */
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> proj2ssCombo;
	/**
	 * Offers only the data sets mapped to the project selected in proj2ssCombo.
	 */
	private final GenericConditionalComboBox<DataSet, ProjectAnno> ds2projCombo;
	/**
	 * Holds both centering radios so that exactly one can be selected; getCenteringType reads its
	 * selection.
	 */
	private final ButtonGroup groupCentering;
	private final JRadioButton radioMidpoint, radioPeakValue;
	
	/**
	 * Builds the filter maps from AnnoIndex, creates the controls, and then wires listeners,
	 * applies defaults and lays out, in that order.
	 */
	public RefinementPanel(){
		
		AnnoIndex ai = AnnoIndex.getInstance();
		maxWidthCheckBox = new JCheckBox("Enable Location size refinement (enter max. size): ");
		forceCenteringCheckBox = new JCheckBox("Force centering");
		// Default width 500, allowed range 1 to 2000000 in steps of 1; the int arguments make the
		// spinner values Integers, which getCurrentWidth relies on.
		maxWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(500, 1, 2000000, 1));
		
		//Initialize set of available project and data sets
		List<ProjectAnno> allProjectsOrdered = ai.projectAnnos_GET_ALL_ORDERED();
		// Maps each SequenceSet to the projects that own at least one of its data sets;
		// proj2ssCombo filters by it.
		Map<SequenceSet, Set<ProjectAnno>> ss2project = new HashMap<SequenceSet, Set<ProjectAnno>>();
		// Maps each project, including the per-SequenceSet global ones, to its data sets;
		// ds2projCombo filters by it.
		Map<ProjectAnno, Set<DataSet>> ea2ds = new HashMap<ProjectAnno, Set<DataSet>>();
		List<DataSet> allDataSets = new ArrayList<DataSet>();
		
		// Gives every SequenceSet a global ProjectAnno, so data sets with no project can still be
		// grouped and chosen.
		Map<SequenceSet, ProjectAnno> ss2globalProject = new HashMap<SequenceSet, ProjectAnno>();
		for(SequenceSet ss : ai.sequenceSets_GET_ALL_ORDERED()){
			ProjectAnno eaForGlobalDataSet = ProjectAnno.getGlobal(ss);
			ss2globalProject.put(ss, eaForGlobalDataSet);
			allProjectsOrdered.add(eaForGlobalDataSet);
		}
		
		// A data set whose getProjectAnno is null is filed under the global project of its
		// SequenceSet.
		for(DataSet ds : ai.dataSet_GET_ALL(true)){
			allDataSets.add(ds);
			
			ProjectAnno ea = ds.getProjectAnno();
			if (ea==null){
				ea = ss2globalProject.get(ds.getSequenceSet());
			}
			if (!ss2project.containsKey(ds.getSequenceSet())){
				Set<ProjectAnno> eaSet = new HashSet<ProjectAnno>();
				ss2project.put(ea.getSequenceSet(), eaSet);
			}
			ss2project.get(ds.getSequenceSet()).add(ea);
			if (!ea2ds.containsKey(ea)){
				ea2ds.put(ea, new HashSet<DataSet>());
			}
			ea2ds.get(ea).add(ds);
		}
		// Sorts by the DataSet natural ordering, so each filtered data-set list appears in that
		// order.
		Collections.sort(allDataSets);
		
		proj2ssCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(
				allProjectsOrdered, ss2project, false);
		ds2projCombo = new GenericConditionalComboBox<DataSet, ProjectAnno>(
				allDataSets, ea2ds, false);
		
		radioPeakValue =  new JRadioButton("Peak Value: ");
		radioMidpoint = new JRadioButton("Midpoint");
		groupCentering = new ButtonGroup();
		groupCentering.add(radioMidpoint);
		groupCentering.add(radioPeakValue);
		// getCenteringType returns these action commands, "PEAK" or "MIDPOINT".
		radioPeakValue.setActionCommand("PEAK");
		radioMidpoint.setActionCommand("MIDPOINT");
		
		// Listeners must be attached before initSettings, whose final updateComboEnabling sets the
		// starting enabled states.
		initListeners();
		initSettings();
		initLayout();
	}
	
	/**
	 * Selects midpoint centering and turns refinement off, so every centering control starts
	 * disabled and the button group always has a selection.
	 */
	public void initSettings(){
		radioMidpoint.setSelected(true);
		maxWidthCheckBox.setSelected(false);
		updateComboEnabling();
	}
	
	/**
	 * Stacks a width row above a two-row grid: the peak row holds the radio, the project and
	 * data-set combos, and the force-centering box; the midpoint row holds its radio.
	 */
	public void initLayout(){
		//Add border and layout
		setBorder(GuiUtilityMethods.getTitledBorder("Constrain Locations to a maximum length?"));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		//Set up max width panel
		JPanel widthPanel = new JPanel();
		widthPanel.setLayout(new BoxLayout(widthPanel, BoxLayout.LINE_AXIS));
		widthPanel.setBorder(new LineBorder(new Color(155,130,130), 1));
		widthPanel.add(Box.createVerticalGlue());
		widthPanel.add(maxWidthCheckBox);
		widthPanel.add(maxWidthSpinner);
		widthPanel.add(Box.createHorizontalGlue());
		widthPanel.add(Box.createHorizontalStrut(5));
		widthPanel.add(Box.createVerticalGlue());
		
		//Set up top grid panel
		JPanel peakPanel = new JPanel();
		peakPanel.setLayout(new GridBagLayout());
		peakPanel.setBorder(new LineBorder(new Color(155,130,130), 1));
		peakPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		GridBagConstraints c = new GridBagConstraints();
		// A near-zero horizontal weight keeps the radio at its natural width, so extra width goes
		// to the combos.
		c.gridx=0; c.gridy = 0; c.weightx = 0.0001; c.weighty=1.0;
		peakPanel.add(radioPeakValue, c);
		
		// Places the project and data-set pickers side by side in two equal columns.
		JPanel peakSubPanel = new JPanel(new GridLayout(0, 2));
		
		JPanel projPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JLabel projLabel = new JLabel("Select Project");
		projLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		proj2ssCombo.getJComboBox().setAlignmentX(Component.LEFT_ALIGNMENT);
		projLabel.setFont(projLabel.getFont().deriveFont(Font.ITALIC, 9f));
		projPanel.add(projLabel);
		projPanel.add(proj2ssCombo.getJComboBox());
		
		JPanel dsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JLabel dsLabel = new JLabel("Select Data Set");
		dsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		ds2projCombo.getJComboBox().setAlignmentX(Component.LEFT_ALIGNMENT);
		dsLabel.setFont(dsLabel.getFont().deriveFont(Font.ITALIC, 9f));
		dsPanel.add(dsLabel);
		dsPanel.add(ds2projCombo.getJComboBox());
		
		peakSubPanel.add(projPanel); peakSubPanel.add(dsPanel);
		
		// The combo sub-panel takes most of the extra width and stretches horizontally; the
		// force-centering box in the next column gets a little.
		c.gridx++; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
		peakPanel.add(peakSubPanel, c);
		
		c.gridx++; c.weightx = 0.1;
		peakPanel.add(forceCenteringCheckBox, c);
		
		//Set up bottom grid panel
		JPanel midpointPanel = new JPanel();
		
		midpointPanel.setLayout(new BoxLayout(midpointPanel, BoxLayout.LINE_AXIS));
		midpointPanel.setBorder(new LineBorder(new Color(155,130,130), 1));
		midpointPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		midpointPanel.add(radioMidpoint);
		midpointPanel.add(Box.createHorizontalGlue());
		
		//Set up center panel (which includes both of the grid panels)
		JPanel centerPanel = new JPanel();
		// Two equal-height rows: peak option above, midpoint option below.
		centerPanel.setLayout(new GridLayout(2, 0));
		centerPanel.add(peakPanel);
		centerPanel.add(midpointPanel);
		
		//Add tooltip
		setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Optional configuration panel for restricting <b>Location</b> size (see tooltips in sub-panels below).",
				100, "<br>"));
		// Each tooltip is set on both a panel and its control, so hovering over either shows the
		// same text.
		widthPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If the checkbox in this panel is checked, each <b>Location</b> is refined in size using the "
				+ "selected centering criteria (chosen below) and the entered refinement width.  The <b>Location</b> is then refined "
				+ "to the entered width at the centering point (refinement will not extend a <b>Location</b>"
				+ " beyond the edge of the original <b>Location</b>, so the refined <b>Location</b> may be smaller than the entered width).", 100, "<br>"));
		maxWidthCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If the checkbox in this panel is checked, each <b>Location</b> is refined in size using the "
				+ "selected centering criteria (chosen below) and the entered refinement width.  The <b>Location</b> is then refined "
				+ "to the entered width at the centering point (refinement will not extend a <b>Location</b>"
				+ " beyond the edge of the original <b>Location</b>, so the refined <b>Location</b> may be smaller than the entered width).", 100, "<br>"));
		forceCenteringCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>(Useful if planning to look at motif position distributions.) "
				+ "Since the peak value can be near the edge of the <b>Location</b>, it may not be the midpoint of the final refined <b>Location</b>. "
				+ " For example, if the peak value is 100bp from one end and the desired width is 500bp, the final "
				+ "<b>Location</b> would extend 250bp in one direction but only 100bp in the other.  When this box is checked, the peak value is "
				+ "guaranteed to be the midpoint.  In the previous example, the result would be a 200bp <b>Location</b>"
				+ " extending 100bp to each side of the peak value.", 100, "<br>"));
		radioPeakValue.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This 'Peak-based' centering option takes the selected <b>Data Set</b>, finds the "
				+ "highest-value <b>Location</b> with a midpoint that lies within the <b>Location</b> to be refined, and assigns the centering point as the midpoint of this "
				+ "high-value <b>Location</b>.  If no <b>Location</b>s with associated values are found, centering is based on the midpoint of <b>Location</b> to be refined.", 100, "<br>"));
		peakPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This 'Peak-based' centering option takes the selected <b>Data Set</b> "
				+ "(left pull-down if for <b>Project</b>, right is for <b>Data Set</b>), finds the "
				+ "highest-value <b>Location</b> with a midpoint that lies within the <b>Location</b> to be refined, and assigns the centering point as the midpoint of this "
				+ "high-value <b>Location</b>.  If no <b>Location</b>s with associated values are found, centering is based on the midpoint of <b>Location</b> to be refined.", 100, "<br>"));
		midpointPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This 'midpoint-based' centering option simply takes the midpoint "
				+ "of the <b>Location</b> to be refined as the centering point.", 100, "<br>"));
		radioMidpoint.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This 'midpoint-based' centering option simply takes the midpoint "
				+ "of the <b>Location</b> to be refined as the centering point.", 100, "<br>"));
		
		//Add sub-panels
		add(widthPanel);
		add(centerPanel);
			
		// Caps the panel's width at the menu default so that a BoxLayout parent cannot stretch it
		// wider.
		setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
	}
	
	private void initListeners(){
		// Chains the filters: a new project selection in proj2ssCombo makes ds2projCombo re-filter
		// its data sets.
		proj2ssCombo.addListener(ds2projCombo);
		// Enabled states depend on whether the data-set combo has entries, so they are recomputed
		// after every data-set change.
		ds2projCombo.addListener(new SelectionListener<DataSet>(){
			public void newSelection(DataSet object) {
				updateComboEnabling();
			}});
		radioPeakValue.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				updateComboEnabling();						
			}});
		radioMidpoint.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				updateComboEnabling();						
			}});
		
		// Toggling refinement enables or disables the width spinner along with all centering
		// controls.
		maxWidthCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {				
				maxWidthSpinner.setEnabled(maxWidthCheckBox.isSelected());
				updateComboEnabling();
			}});
	}
	
	/**
	 * The peak radio is enabled only when refinement is on and some data set is available; the
	 * midpoint radio only when refinement is on. With no data sets, midpoint is forced as the
	 * selection. For example, refinement on with an empty data-set combo leaves only midpoint
	 * enabled and selected, so both combos and force centering are disabled.
	 */
	private void updateComboEnabling(){
		//Center on midpoint option is only available if we're actually refining sites.
		radioPeakValue.setEnabled(!ds2projCombo.isCurrentlyEmpty() && maxWidthCheckBox.isSelected());
		radioMidpoint.setEnabled(maxWidthCheckBox.isSelected());
		if (ds2projCombo.isCurrentlyEmpty() && radioMidpoint.isEnabled()){
			radioMidpoint.setSelected(true);
		}
		
		// The combos are usable only under active peak centering and only when they have entries
		// to pick from.
		proj2ssCombo.getJComboBox().setEnabled(radioPeakValue.isSelected() && maxWidthCheckBox.isSelected() && 
				!proj2ssCombo.isCurrentlyEmpty());
		ds2projCombo.getJComboBox().setEnabled(radioPeakValue.isSelected() && maxWidthCheckBox.isSelected() && 
				!ds2projCombo.isCurrentlyEmpty());
		
		// Force centering only applies to peak centering, so it follows the peak radio's enabled
		// and selected state.
		forceCenteringCheckBox.setEnabled(radioPeakValue.isEnabled() && radioPeakValue.isSelected());
	}
	
	public int getCurrentWidth(){
		return (Integer)maxWidthSpinner.getValue();
	}
	
	public boolean isActivated(){
		return maxWidthCheckBox.isSelected();
	}
	
	public boolean isMidpointCentered(){
		return radioMidpoint.isSelected();
	}
	
	public boolean isPeakCentered(){
		return radioPeakValue.isSelected();
	}
	
	/**
	 * Returns "PEAK" or "MIDPOINT"; initSettings guarantees that one radio is selected.
	 */
	public String getCenteringType(){
		return groupCentering.getSelection().getActionCommand();
	}
	
	/**
	 * Requiring the enabled state stops a box left checked while disabled, for example after
	 * switching to midpoint, from taking effect.
	 */
	public boolean isForceCentering(){
		return (forceCenteringCheckBox.isEnabled() && forceCenteringCheckBox.isSelected());
	}
	
	public DataSet getCurrentDataSetForPeakFiltering(){    							
		return ds2projCombo.getCurrentSelectedObject();
	}
	
	/**
	 * Pushes the SequenceSet into the project combo, which passes its result on to the data-set
	 * combo through the listener chain.
	 */
	public void newSelection(SequenceSet ss) {
		proj2ssCombo.newSelection(ss);		
	}	
	
	/**
	 * Returns null when refinement is off. Otherwise it snapshots the current data set, width,
	 * centering mode and force flag; the data set is included even under midpoint centering.
	 */
	public RefinementCriteria getRefinementCriteriaIfActivated(){
		if (!isActivated()){return null;}
		
		return new RefinementCriteria(getCurrentDataSetForPeakFiltering(), getCurrentWidth(), isPeakCentered(), 
				isForceCentering());
	}
	
	/**
	 * Immutable snapshot of the choices; only the enclosing panel can create one, because the
	 * constructor is private.
	 */
	public class RefinementCriteria{
		private final int maxWidth;
		private final boolean isPeakCentered;
		private final DataSet dataSetForPeakFiltering;
		private final boolean forcePeakCenteringMidpoint;
		
		private RefinementCriteria(DataSet dataSetForPeakFiltering, int maxWidth, boolean isPeakCentered,
				boolean forcePeakCenteringMidpoint){
			this.dataSetForPeakFiltering = dataSetForPeakFiltering;
			this.maxWidth = maxWidth; this.isPeakCentered = isPeakCentered;
			this.forcePeakCenteringMidpoint = forcePeakCenteringMidpoint;
		}
		public DataSet getDataSetForPeakFiltering(){return dataSetForPeakFiltering;}
		public int getMaxWidth(){return maxWidth;}
		public boolean isPeakCentered(){return isPeakCentered;}
		public boolean isMidpointCentered(){return !isPeakCentered;}
		/**
		 * Force centering is reported only together with peak centering; a true flag under
		 * midpoint centering reads as false.
		 */
		public boolean isForcePeakCenteringMidpoint(){return isPeakCentered && forcePeakCenteringMidpoint;}
	}
}
