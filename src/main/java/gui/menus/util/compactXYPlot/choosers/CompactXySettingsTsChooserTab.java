/*
 * Shows a two-tab Swing editor for the plot settings of one tiled set: a "Style" tab holds the
 * line style, Y axis, strand relationship, merge approach, missing-data handling and
 * transformation controls, and a "Color" tab holds a color chooser and an opacity slider. The
 * constructor builds the widgets, then wires listeners, then loads the widgets from the settings
 * object, then lays them out. The widget listeners never write to the settings; only the update
 * methods do, copying a widget's value into this tab's settings or, for "Apply to All", into every
 * entry of the shared list. After an apply-to-all the parent chooser is asked to resync its own
 * widgets. The ...ToMatchSetting methods work in the opposite direction, from settings to widgets.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import utilities.gui.GuiUtilityMethods;

public class CompactXySettingsTsChooserTab extends JTabbedPane {
	
	private final JColorChooser colorChooser;
	private final JSlider opacitySlider;
	private final StrokeComboBox comboLineStyle;
	private final GenericComboBox<CompactXyRangeAxis> comboAxis;
	private final GenericComboBox<StrandRelationship> comboStrandRelationshipToAnchor;
	private final GenericComboBox<DataMergeOperation> comboMerge;
	private final ButtonGroup rbGroup;
	private final JRadioButton rbIgnoreMissing, rbValueForMissing;
	private final JToolTippedSpinner spinMissingValue;
	private final JCheckBox cbUseAbsoluteValue, cbLog2Untransform;
	private final CompactXySettingsTiledSet settings;
	private final CompactXySettingsTsChooser chooser;
	/**
	 * Model that is told to repaint after apply-to-all of merge operation, stroke or color; the
	 * axis, strand, missing-value and transformation apply-to-all paths do not notify it.
	 */
	private final AbstractTableModel tableForApplyAllUpdate;
	/**
	 * Stored as given, not copied, so apply-to-all writes into the caller's settings objects.
	 */
	private List<CompactXySettingsTiledSet> allSettings;
	/**
	 * Set by every updateColor call, including the per-tab one, and never cleared by this class.
	 */
	private boolean wasColorAllSubmitted = false;

	public CompactXySettingsTsChooserTab(CompactXySettingsTsChooser chooser, AbstractTableModel tableForApplyAllUpdate,
			CompactXySettingsTiledSet settings, List<CompactXySettingsTiledSet> allSettings, List<CompactXyRangeAxis> axes) {

		this.chooser = chooser;
		this.tableForApplyAllUpdate = tableForApplyAllUpdate;
		this.allSettings = allSettings;
		this.settings = settings;

		cbUseAbsoluteValue = new JCheckBox("Use the absolute value");
		cbLog2Untransform = new JCheckBox("Data are log2-transformed (use untransformed)");
		cbUseAbsoluteValue.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the absolute value of the <b>Tiled Set</b> data is used.  " +
				"(This option is provided because some <b>Tiled Set</b>s use negative values for minus-strand data merely for display purposes.)", 100, "<br>"));
		cbLog2Untransform.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select this if your data are log2-transformed AND " +
				"you would prefer that they be \"untransformed\" for this analysis.  This occurs <i>after</i> the absolute value is taken " +
				"(if you have selected that option too).  Any values below zero remain zero.", 100, "<br>"));

		// Only the axes passed in can be chosen, so the current axis of the settings should be one
		// of them for the combo selection to match.
		comboAxis = new GenericComboBox<CompactXyRangeAxis>(axes);

		// Only these three strand relationships are offered, even if the enum has other values.
		List<StrandRelationship> legalStrandRelationships = new ArrayList<StrandRelationship>();
		legalStrandRelationships.add(StrandRelationship.EitherStrand);
		legalStrandRelationships.add(StrandRelationship.EitherPlus);
		legalStrandRelationships.add(StrandRelationship.EitherMinus);			
		comboStrandRelationshipToAnchor = new GenericComboBox<StrandRelationship>(legalStrandRelationships);

		rbIgnoreMissing = new JRadioButton("Ignore regions with no data");
		rbValueForMissing = new JRadioButton("Substitute value for missing data: ");
		rbGroup = new ButtonGroup();
		rbGroup.add(rbIgnoreMissing);
		rbGroup.add(rbValueForMissing);

		// Integer model from -10000 to 10000 in steps of 1, starting at 0; the readers cast its
		// value to int, so substituted values are always whole numbers.
		spinMissingValue = new JToolTippedSpinner(new SpinnerNumberModel(0, -10000, 10000, 1));

		colorChooser = new JColorChooser();
		// Converts alpha (0 to 255) to a percent for the slider; for example alpha 128 gives
		// 128/2.55 = 50.2, rounded to 50.
		opacitySlider = new JSlider(0, 100, (int)Math.round(settings.getLineConfig().getLineColor().getAlpha()/2.55d));
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setPaintLabels(true);

		// The combo draws its stroke previews in this color; the color and opacity listeners keep
		// it in step with later choices.
		comboLineStyle = new StrokeComboBox(settings.getLineConfig().getLineColor());

		comboMerge = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());

		// Listeners are registered before the widgets are loaded from settings, so the color set
		// there also reaches the line-style preview through the chooser's change listener.
		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		opacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		// Both radio buttons listen because an item event fires on deselection too; in either case
		// the spinner is enabled only while the substitute-value button is selected.
		rbValueForMissing.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				spinMissingValue.setEnabled(rbValueForMissing.isSelected());
			}
		});
		rbIgnoreMissing.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				spinMissingValue.setEnabled(rbValueForMissing.isSelected());
			}
		});
	}

	private void initSettings() {
		updateDataMergeOperationToMatchSetting();
		updateStrokeToMatchSetting();
		updateStrandRelationshipToMatchSetting();
		updateAxisToMatchSetting();
		updateColorToMatchSetting();
		updateMissingValueToMatchSetting();
		updateLog2UntranformToMatchSetting();
		updateAbsoluteValueToMatchSetting();
	}

	/**
	 * Builds a fresh small-font button on each call, since every section needs its own button with
	 * its own action.
	 */
	private JButton getApplyToAllButton() {
		JButton b = new JButton("Apply to All");
		b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Press the button to apply this setting to all elements in the table.", 100, "<br>"));
		b.setFont(b.getFont().deriveFont(8f));
		return b;
	}

	private void initLayout() {
		// In tab 1, first box
		JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select line style");
		JButton lsButton = getApplyToAllButton();
		lsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateStroke(true);
			}});
		comboLineStyle.setBorder(new EmptyBorder(0, 20, 0, 20));
		lsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(lsButton));
		lsPanel.add(Box.createVerticalStrut(2));
		lsPanel.add(comboLineStyle);

		JPanel mPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Data Merge Approach");		
		JButton mButton = getApplyToAllButton();
		mButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateDataMergeOperation(true);
			}});
		JPanel mComboPanel = GuiUtilityMethods.getComboPanel(comboMerge.getJComboBox());
		mPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(mButton));
		mPanel.add(Box.createVerticalStrut(2));
		mPanel.add(mComboPanel);

		// The missing-data section saves both radio buttons and the spinner as one value, where
		// "ignore" becomes NaN.
		JPanel vPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("How to handle missing data?");				
		JButton vButton = getApplyToAllButton();
		vButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateMissingValue(true);
			}});
		JPanel vIgnore = GuiUtilityMethods.leftAlignUsingBoxLayout(rbIgnoreMissing);
		JPanel vValue = GuiUtilityMethods.leftAlignUsingBoxLayout(rbValueForMissing, spinMissingValue);
		vPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(vButton));
		vPanel.add(Box.createVerticalStrut(2));
		vPanel.add(vIgnore);
		vPanel.add(vValue);

		// The two checkboxes each have their own apply-to-all button, so they can be spread to all
		// entries separately.
		JPanel tPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Data transformation options");
		JButton tAbsButton = getApplyToAllButton();
		tAbsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateAbsoluteValue(true);
			}});
		JButton tLogButton = getApplyToAllButton();
		tLogButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLog2Untranform(true);
			}});
		JPanel tAbsPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(tAbsButton, cbUseAbsoluteValue);
		JPanel tLogPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(tLogButton, cbLog2Untransform);
		tPanel.add(tAbsPanel);
		tPanel.add(tLogPanel);

		JPanel yPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Y-Axis");
		JButton yButton = getApplyToAllButton();
		yButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateAxis(true);
			}});
		JPanel yComboPanel = GuiUtilityMethods.getComboPanel(comboAxis.getJComboBox());
		yPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yButton));
		yPanel.add(Box.createVerticalStrut(2));
		yPanel.add(yComboPanel);

		JPanel srPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Strand Relationship relative to Anchor");
		srPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting determines whether plus-strand or minus-strand <b>Location</b>s " +
				"(or both) in the anchor set should be scored with this <b>Tiled Set</b>.  Typically you will want to select <i>either strand</i> " +
				"unless your <b>Tiled Set</b> encodes some sort of strand-specific data (e.g. RNA-Seq data).", 100, "<br>")); 
		JButton srButton = getApplyToAllButton();
		srButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateStrandRelationship(true);
			}});
		JPanel srComboPanel = GuiUtilityMethods.getComboPanel(comboStrandRelationshipToAnchor.getJComboBox());
		srPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(srButton));
		srPanel.add(Box.createVerticalStrut(2));
		srPanel.add(srComboPanel);

		// Sections are stacked in this order, which differs from the order they were built in
		// above.
		JPanel tab1panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		tab1panel.add(lsPanel);
		tab1panel.add(yPanel);
		tab1panel.add(srPanel);
		tab1panel.add(mPanel);
		tab1panel.add(vPanel);
		tab1panel.add(tPanel);
		GuiUtilityMethods.addGreedySpacer(tab1panel);

		JPanel tab1 = new JPanel(new BorderLayout());
		tab1.add(tab1panel, BorderLayout.CENTER);

		// Apply-to-all button for the color tab
		JButton cButton = getApplyToAllButton();
		cButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateColor(true);
			}});

		// tab 2: color selector with opacity
		JPanel tab2 = new JPanel(new BorderLayout());
		JPanel opacityPanel = new JPanel(new BorderLayout());
		// The slider works in percent; getCurrentColor converts it back to an alpha value.
		opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
		opacityPanel.add(opacitySlider, BorderLayout.CENTER);
		JPanel cButtonPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(cButton);
		cButtonPanel.setBorder(new EmptyBorder(1, 2, 4, 0));
		tab2.add(cButtonPanel, BorderLayout.NORTH);
		tab2.add(colorChooser, BorderLayout.CENTER);
		tab2.add(opacityPanel, BorderLayout.SOUTH);

		tab1.setBackground(tab1.getBackground().darker());
		tab2.setBackground(tab2.getBackground().darker());
		// Client property asking a look-and-feel that reads this key to draw no close button on
		// these tabs.
		tab1.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
		tab2.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
		addTab("Style", tab1);
		addTab("Color", tab2);
	}

	private Color getCurrentColor() {
		// Combines the chosen RGB with the slider opacity as alpha; for example 50% gives 50*2.55
		// = 127.5, rounded to 128, which round-trips with the constructor's conversion.
		return GuiUtilityMethods.changeOpacity(colorChooser.getColor(), (int)Math.round(opacitySlider.getValue()*2.55));
	}

	public CompactXySettingsTiledSet getSettings() {
		return settings;
	}

	/**
	 * True once the color has been saved through updateColor, whether to one entry or to all.
	 */
	public boolean wasColorAllSelected() {
		return wasColorAllSubmitted;
	}

	/**
	 * With updateAll the loop variable shadows the field, so this tab's own settings change in
	 * that branch only if it is in the shared list; the table is then refreshed and the chooser
	 * resyncs its merge widget.
	 */
	private void updateDataMergeOperation(boolean updateAll) {
		DataMergeOperation dmo = comboMerge.getCurrentSelectedObject();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.setDataMergeOperation(dmo);
			}
			tableForApplyAllUpdate.fireTableDataChanged();
			chooser.updateDataMergeOperationToMatchSetting();
		} else {
			settings.setDataMergeOperation(dmo);
		}
	}
	
	/**
	 * Same pattern as the merge update: write to all entries, refresh the table and resync the
	 * chooser, or else write only this tab's line config.
	 */
	private void updateStroke(boolean updateAll) {
		Stroke newStroke = comboLineStyle.getCurrentStroke();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.getLineConfig().setLineStroke(newStroke);
			}
			tableForApplyAllUpdate.fireTableDataChanged();
			chooser.updateStrokeToMatchSetting();
		} else {
			settings.getLineConfig().setLineStroke(newStroke);
		}
	}

	/**
	 * The flag is raised before the branch, so even a per-tab save counts as a color submission.
	 */
	private void updateColor(boolean updateAll) {
		wasColorAllSubmitted = true;
		Color c = getCurrentColor();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.getLineConfig().setLineColor(c);
			}
			tableForApplyAllUpdate.fireTableDataChanged();
			chooser.updateColorToMatchSetting();
		} else {
			settings.getLineConfig().setLineColor(c);
		}
	}

	/**
	 * Apply-to-all here resyncs the chooser but does not refresh the table model.
	 */
	private void updateAxis(boolean updateAll) {
		CompactXyRangeAxis axis = comboAxis.getCurrentSelectedObject();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.getLineConfig().setRangeAxis(axis);
			}
			chooser.updateAxisToMatchSetting();
		} else {
			settings.getLineConfig().setRangeAxis(axis);
		}
	}

	/**
	 * As with the axis, apply-to-all resyncs the chooser without a table refresh.
	 */
	private void updateStrandRelationship(boolean updateAll) {
		StrandRelationship sr = comboStrandRelationshipToAnchor.getCurrentSelectedObject();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.setStrandRelationship(sr);
			}
			chooser.updateStrandRelationshipToMatchSetting();
		} else {
			settings.setStrandRelationship(sr);
		}
	}

	private void updateMissingValue(boolean updateAll) {
		// NaN encodes "ignore regions with no data"; otherwise the spinner's Integer is unboxed
		// and widened, so a spinner showing 5 stores 5.0.
		double missingValue =  rbIgnoreMissing.isSelected() ? Double.NaN: (double) (int) spinMissingValue.getValue();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.setValueForMissing(missingValue);
			}
			chooser.updateMissingValueToMatchSetting();
		} else {
			settings.setValueForMissing(missingValue);
		}
	}
	
	/**
	 * Reads the checkbox and stores it with setLog2tranform; apply-to-all then resyncs only the
	 * chooser.
	 */
	private void updateLog2Untranform(boolean updateAll) {
		boolean log2 = cbLog2Untransform.isSelected();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.setLog2tranform(log2);
			}
			chooser.updateLog2UntranformToMatchSetting();
		} else {
			settings.setLog2tranform(log2);
		}
	}
	
	/**
	 * Reads the absolute-value checkbox; apply-to-all writes every entry and resyncs the chooser
	 * without a table refresh.
	 */
	private void updateAbsoluteValue(boolean updateAll) {
		boolean useAbsVal = cbUseAbsoluteValue.isSelected();
		if (updateAll) {
			for (CompactXySettingsTiledSet settings : allSettings) {
				settings.setUseAbsoluteValue(useAbsVal);
			}
			chooser.updateAbsoluteValueToMatchSetting();
		} else {
			settings.setUseAbsoluteValue(useAbsVal);
		}
	}

	/**
	 * The ...ToMatchSetting methods push this tab's settings back into its widgets; the chooser
	 * can call them after it changes the shared settings.
	 */
	protected void updateDataMergeOperationToMatchSetting() {
		comboMerge.setObjectAsSelected(settings.getDataMergeOperation());
	}

	protected void updateStrokeToMatchSetting() {
		comboLineStyle.setCurrentStroke(settings.getLineConfig().getLineStroke());
	}

	/**
	 * Setting the chooser color fires its change listener, which also repaints the line-style
	 * previews with the current opacity.
	 */
	protected void updateColorToMatchSetting() {
		colorChooser.setColor(settings.getLineConfig().getLineColor());
	}

	protected void updateAxisToMatchSetting() {
		comboAxis.setObjectAsSelected(settings.getLineConfig().getRangeAxis());
	}

	protected void updateStrandRelationshipToMatchSetting() {
		comboStrandRelationshipToAnchor.setObjectAsSelected(settings.getStrandRelationship());
	}

	protected void updateMissingValueToMatchSetting() {
		// NaN must be tested with isNaN, because NaN never equals itself; NaN selects the ignore
		// option and disables the spinner.
		if (Double.isNaN(settings.getValueForMissing())) {
			rbIgnoreMissing.setSelected(true);
			spinMissingValue.setEnabled(false);
		} else {
			// Truncates toward zero to fit the integer spinner; for example 2.7 is shown as 2 and
			// -2.7 as -2.
			int val = (int)(double) Double.valueOf(settings.getValueForMissing());
			spinMissingValue.setValue(val);
			spinMissingValue.setEnabled(true);
			rbValueForMissing.setSelected(true);
		}
	}
	
	protected void updateLog2UntranformToMatchSetting() {
		cbLog2Untransform.setSelected(settings.isLog2tranform());
	}
	
	protected void updateAbsoluteValueToMatchSetting() {
		cbUseAbsoluteValue.setSelected(settings.isUseAbsoluteValue());
	}
	
	/**
	 * Builds a new settings object from the current widget values without changing any stored
	 * settings; only the tiled set is taken from this tab's settings, and "ignore missing" again
	 * maps to NaN.
	 */
	protected CompactXySettingsTiledSet getCurrentSettingsConfig() {
		double missingValue =  rbIgnoreMissing.isSelected() ? Double.NaN: (double) (int) spinMissingValue.getValue();
		return new CompactXySettingsTiledSet(settings.getTiledSet(), cbLog2Untransform.isSelected(), 
				cbUseAbsoluteValue.isSelected(), new CompactXyLineConfig(
						comboLineStyle.getCurrentStroke(), getCurrentColor(), comboAxis.getCurrentSelectedObject()), 
						comboStrandRelationshipToAnchor.getCurrentSelectedObject(), comboMerge.getCurrentSelectedObject(),
						missingValue);
	}

	/**
	 * Saves all eight widget values in turn; with updateAll each step refreshes the chooser on its
	 * own, some also refresh the table, and the color step always raises the color-submitted flag.
	 */
	protected void updateSettingsToMatchCurrentSelection(boolean updateAll) {
		updateStroke(updateAll);
		updateColor(updateAll);
		updateAxis(updateAll);
		updateStrandRelationship(updateAll);
		updateMissingValue(updateAll);
		updateDataMergeOperation(updateAll);
		updateAbsoluteValue(updateAll);
		updateLog2Untranform(updateAll);
	}
}
