/*
 * Builds a two-tab dialog panel for editing the plot settings of one location set. The Style tab
 * holds the line stroke, strand filter, y-axis, strand relationship to the anchor and the
 * proximal-or-overlapping scan flag, and the Color tab holds colour plus opacity. The constructor
 * creates the widgets, wires listeners, loads the current values from the edited settings object
 * and then lays everything out, in that order. Each section's Apply to All button writes its one
 * value at once into every entry of the shared settings array. The edited object is written on its
 * own only when updateSettingsToMatchCurrentSelection is called with false; submit just records a
 * flag and closes the frame.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.Strand;
import annotations.enums.StrandRelationship;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import utilities.gui.GuiUtilityMethods;

public class CompactXySettingsLsChooser extends MenuPanel {
	private final JColorChooser colorChooser;
	private final JSlider opacitySlider;
	private final StrokeComboBox comboLineStyle;
	private final GenericComboBox<CompactXyRangeAxis> comboAxis;
	private final GenericComboBox<StrandRelationship> comboStrandRelationshipToAnchor;
	private final GenericComboBox<Strand> strandCombo;
	private final JCheckBox cbCheckForProximalOrOverlapping;
	/**
	 * The single settings object this panel loads its initial values from and writes back to when
	 * not applying to all.
	 */
	private final CompactXySettingsLocationSet settings;
	private final CompactXySettingsLocationSet[] allSettings;
	/**
	 * Receives fireTableDataChanged after the stroke and colour Apply to All actions, so a table
	 * built on it can refresh every row.
	 */
	private final AbstractTableModel tableForApplyAllUpdate;
	
	/**
	 * Set only by the submit button; cancel closes the frame and leaves it false, so callers can
	 * tell the two exits apart.
	 */
	private boolean wasSubmitted = false;
	/**
	 * Stays true once set, since nothing in this class resets it.
	 */
	private boolean wasColorAllSubmitted = false;
	
	public CompactXySettingsLsChooser(AbstractTableModel tableForApplyAllUpdate, CompactXySettingsLocationSet settings, CompactXySettingsLocationSet[] allSettings, List<CompactXyRangeAxis> axes) {
		super(true, true, false);
		this.tableForApplyAllUpdate = tableForApplyAllUpdate;
		this.settings = settings;
		this.allSettings = allSettings; // settings for 'apply all' functionality
		this.cbCheckForProximalOrOverlapping = new JCheckBox("Check for overlapping OR proximal Location");
		this.comboAxis = new GenericComboBox<CompactXyRangeAxis>(axes);
		this.strandCombo = new GenericComboBox<Strand>(Strand.getOrderedList(true));
		
		// The strand relationship combo offers only these three values, in this order.
		List<StrandRelationship> legalStrandRelationships = new ArrayList<StrandRelationship>();
		legalStrandRelationships.add(StrandRelationship.EitherStrand);
		legalStrandRelationships.add(StrandRelationship.SameStrand);
		legalStrandRelationships.add(StrandRelationship.OppositeStrand);
		this.comboStrandRelationshipToAnchor = new GenericComboBox<StrandRelationship>(legalStrandRelationships);
		this.colorChooser = new JColorChooser();
		// The slider works in percent while Color alpha runs 0 to 255, so alpha is divided by 2.55
		// and rounded; for example alpha 128 gives 50.196, shown as 50.
		this.opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) Math.round(settings.getLineConfig().getLineColor().getAlpha() / 2.55));
		this.opacitySlider.setMajorTickSpacing(10);
		this.opacitySlider.setMinorTickSpacing(1);
		this.opacitySlider.setPaintTicks(true);
		this.opacitySlider.setPaintLabels(true);
		// The stroke combo is given the stored colour so its line previews are drawn in the
		// current line colour from the start.
		this.comboLineStyle = new StrokeComboBox(settings.getLineConfig().getLineColor());
		
		// Listeners are attached before initSettings, so setting the stored colour into the
		// chooser already fires the listener and recolours the stroke previews with the slider's
		// opacity.
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners() {
		this.colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Keeps the stroke previews drawn in the colour that would be saved, combining the
				// chooser's colour with the slider's opacity.
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		this.opacitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Opacity changes recolour the previews the same way as colour changes, since both
				// feed getCurrentColor.
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		// submitButton and cancelButton are inherited from MenuPanel; submit only records the
		// choice and closes, leaving it to the caller to push values into the settings.
		this.submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				wasSubmitted = true;
				GuiUtilityMethods.closeFrame(CompactXySettingsLsChooser.this);
			}
		});
		this.cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(CompactXySettingsLsChooser.this);
			}
		});
	}
	
	/**
	 * Copies every stored value into its widget so the dialog opens showing the current
	 * configuration of the edited location set.
	 */
	private void initSettings() {
		this.comboLineStyle.setCurrentStroke(this.settings.getLineConfig().getLineStroke());
		this.comboAxis.setObjectAsSelected(this.settings.getLineConfig().getRangeAxis());
		this.colorChooser.setColor(this.settings.getLineConfig().getLineColor());
		this.comboStrandRelationshipToAnchor.setObjectAsSelected(this.settings.getStrandRelationship());
		this.cbCheckForProximalOrOverlapping.setSelected(this.settings.isCheckForProximalOrOverlapping());
		this.strandCombo.setObjectAsSelected(this.settings.getStrandFilterForLocationSet());
	}
	
	/**
	 * Makes a fresh small button (8-point font) on each call, so every section owns its own button
	 * and listener.
	 */
	private JButton getApplyToAllButton() {
		JButton b = new JButton("Apply to All");
		b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Press the button to apply this setting to all elements in the table.", 100, "<br>"));
		b.setFont(b.getFont().deriveFont(8f));
		return b;
	}
	
	private void initLayout() {
		
		JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select line style");
		JButton lsButton = getApplyToAllButton();
		lsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateStroke(true);
			}
		});
		// The empty border insets the stroke combo 20 pixels on each side within its titled
		// section.
		comboLineStyle.setBorder(new EmptyBorder(0, 20, 0, 20));
		lsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(lsButton));
		lsPanel.add(Box.createVerticalStrut(2));
		lsPanel.add(comboLineStyle);
		
		JPanel yPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Y-Axis");
		JButton yButton = getApplyToAllButton();
		yButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateAxis(true);
			}
		});
		JPanel yComboPanel = GuiUtilityMethods.getComboPanel(comboAxis.getJComboBox());
		yPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yButton));
		yPanel.add(Box.createVerticalStrut(2));
		yPanel.add(yComboPanel);
		
		JPanel lsStrandPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Use Locations from which strand(s)?");
		JButton lsStrandButton = getApplyToAllButton();
		lsStrandButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateStrandFilterForLocationSet(true);
			}
		});
		JPanel lsStrandCombo = GuiUtilityMethods.getComboPanel(this.strandCombo.getJComboBox());
		lsStrandPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(lsStrandButton));
		lsStrandPanel.add(Box.createVerticalStrut(2));
		lsStrandPanel.add(lsStrandCombo);
		
		JPanel srPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Strand Relationship relative to Anchor");
		// The tooltip is set on the whole section panel rather than on the combo.
		srPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the anchor set, this setting determines whether only <b>Location</b>s from this <b>Location Set</b>"
				+ " with the '<i>same</i>' (or '<i>opposite</i>') strands should be considered.  Choosing '<i>either</i>' removes strand from consideration.", 100, "<br>"));
		JButton srButton = getApplyToAllButton();
		srButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateStrandRelationship(true);
			}
		});
		JPanel srComboPanel = GuiUtilityMethods.getComboPanel(this.comboStrandRelationshipToAnchor.getJComboBox());
		srPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(srButton));
		srPanel.add(Box.createVerticalStrut(2));
		srPanel.add(srComboPanel);
		
		JPanel fcPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Location Set scan type");
		// The same wrapped tooltip text is shared by the checkbox and its section panel.
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>For each coordinate relative to each <b>Location</b> in the anchor set, the default is to return a value "
				+ "of one if the coordinate overlaps a <b>Location</b> in the <b>Location Set</b> and zero if it does not.  If the 'check for proximal' checkbox is selected, a value of one is returned if "
				+ "that coordinate <i>or</i> a coordinate closer to the anchor point (on the same side) overlaps a <b>Location</b>.  This is a "
				+ "useful setting, for example, if your anchors are ChIP peaks and you would like to see their position relative to the closest genes.", 100, "<br>");
		this.cbCheckForProximalOrOverlapping.setToolTipText(tt);
		fcPanel.setToolTipText(tt);
		JButton fcButton = getApplyToAllButton();
		fcButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateCheckForProximalOrOverlapping(true);
			}
		});
		fcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(fcButton));
		fcPanel.add(Box.createVerticalStrut(2));
		fcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.cbCheckForProximalOrOverlapping));
		
		
		// Adding order sets the top-to-bottom order on the Style tab: line style, strand filter,
		// y-axis, strand relationship, then scan type.
		JPanel tab1panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		tab1panel.add(lsPanel);
		tab1panel.add(lsStrandPanel);
		tab1panel.add(yPanel);
		tab1panel.add(srPanel);
		tab1panel.add(fcPanel);
		GuiUtilityMethods.addGreedySpacer(tab1panel);
		
		JTabbedPane tabPane = new JTabbedPane();
		
		JPanel tab1 = new JPanel(new BorderLayout());
		tab1.add(tab1panel, BorderLayout.CENTER);
		
		// Apply to all button for color.
		JButton cButton = getApplyToAllButton();
		cButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateColor(true);
			}
		});
		
		
		// Now build everything up.
		
		JPanel tab2 = new JPanel(new BorderLayout());
		// The Color tab places its Apply to All button at the top, the colour chooser in the
		// middle and the opacity slider below it.
		JPanel opacityPanel = new JPanel(new BorderLayout());
		opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
		opacityPanel.add(this.opacitySlider, BorderLayout.CENTER);
		JPanel cButtonPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(cButton);
		cButtonPanel.setBorder(new EmptyBorder(1, 2, 4, 0));
		tab2.add(cButtonPanel, BorderLayout.NORTH);
		tab2.add(this.colorChooser, BorderLayout.CENTER);
		tab2.add(opacityPanel, BorderLayout.SOUTH);
		
		tabPane.addTab("Style", tab1);
		tabPane.addTab("Color", tab2);
		this.add(tabPane, BorderLayout.CENTER);
	}
	
	private Color getCurrentColor() {
		// Converts the slider percent back to an alpha by multiplying by 2.55 and rounding; 50
		// gives 127.5, which rounds to 128, so a stored alpha of 128 survives the round trip.
		return GuiUtilityMethods.changeOpacity(this.colorChooser.getColor(), (int) Math.round(this.opacitySlider.getValue() * 2.55));
	}
	
	/**
	 * Reads the stroke currently picked in the combo; with updateAll it writes that stroke into
	 * every settings entry and notifies the table, otherwise only into the edited settings.
	 */
	private void updateStroke(boolean updateAll) {
		Stroke newStroke = this.comboLineStyle.getCurrentStroke();
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.getLineConfig().setLineStroke(newStroke);
			}
			this.tableForApplyAllUpdate.fireTableDataChanged();
		} else {
			this.settings.getLineConfig().setLineStroke(newStroke);
		}
	}
	
	/**
	 * Sets the colour-submitted flag first, on every call, then applies the combined colour and
	 * opacity either to all entries (notifying the table) or to the edited settings alone.
	 */
	private void updateColor(boolean updateAll) {
		this.wasColorAllSubmitted = true;
		Color c = getCurrentColor();
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.getLineConfig().setLineColor(c);
			}
			this.tableForApplyAllUpdate.fireTableDataChanged();
		} else {
			this.settings.getLineConfig().setLineColor(c);
		}
	}
	
	/**
	 * Writes the selected range axis to all entries or to the edited settings; this path does not
	 * notify the table model.
	 */
	private void updateAxis(boolean updateAll) {
		CompactXyRangeAxis axis = this.comboAxis.getCurrentSelectedObject();
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.getLineConfig().setRangeAxis(axis);
			}
		} else {
			this.settings.getLineConfig().setRangeAxis(axis);;
		}
	}
	
	/**
	 * Writes the selected strand relationship to all entries or to the edited settings, without
	 * notifying the table model.
	 */
	private void updateStrandRelationship(boolean updateAll) {
		StrandRelationship sr = this.comboStrandRelationshipToAnchor.getCurrentSelectedObject();
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.setStrandRelationship(sr);
			}
		} else {
			this.settings.setStrandRelationship(sr);;
		}
	}
	
	/**
	 * Reads the checkbox state and stores it as the proximal-or-overlapping flag, for every entry
	 * or just the edited one.
	 */
	private void updateCheckForProximalOrOverlapping(boolean updateAll) {
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.setCheckForProximalOrOverlapping(this.cbCheckForProximalOrOverlapping.isSelected());
			}
		} else {
			this.settings.setCheckForProximalOrOverlapping(this.cbCheckForProximalOrOverlapping.isSelected());;
		}
	}
	
	/**
	 * Stores the strand chosen as the location set filter, for every entry or just the edited one.
	 */
	private void updateStrandFilterForLocationSet(boolean updateAll) {
		if (updateAll) {
			for (CompactXySettingsLocationSet settings: this.allSettings) {
				settings.setStrandFilterForLocationSet(this.strandCombo.getCurrentSelectedObject());
			}
		} else {
			this.settings.setStrandFilterForLocationSet(this.strandCombo.getCurrentSelectedObject());;
		}

	}
	
	/**
	 * True only when the dialog was closed with the submit button.
	 */
	public boolean wasSubmitted() {
		return this.wasSubmitted;
	}
	
	/**
	 * Reports whether updateColor has run, whether through the colour Apply to All button or
	 * through updateSettingsToMatchCurrentSelection.
	 */
	public boolean wasColorAllSelected() {
		return this.wasColorAllSubmitted;
	}
	
	/**
	 * Pushes every widget's current value into the settings in one pass, calling each update
	 * method with the same updateAll value; with true it overwrites all entries, like pressing
	 * every Apply to All button.
	 */
	public void updateSettingsToMatchCurrentSelection(boolean updateAll) {
		updateStroke(updateAll);
		updateColor(updateAll);
		updateAxis(updateAll);
		updateStrandRelationship(updateAll);
		updateCheckForProximalOrOverlapping(updateAll);
		updateStrandFilterForLocationSet(updateAll);
	}
}
