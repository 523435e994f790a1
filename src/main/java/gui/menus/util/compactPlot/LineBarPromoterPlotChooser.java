/*
 * Lets the user edit one PromoterDataSettings across a Style tab and a Color tab: line or bar
 * style, line stroke, color with an opacity percentage, and the symmetric y-axis data range.
 * Controls start from the settings passed in, and every color or opacity change is pushed to the
 * stroke and bar previews. Nothing is written back by itself: a caller can check wasSubmitted and
 * then call updateSettingsToMatchCurrentSelection to copy the choices into that same settings
 * object.
 */
package gui.menus.util.compactPlot;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.newplot.tables.components.BarStylePanel;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SpringUtilities;

public class LineBarPromoterPlotChooser extends MenuPanel {
	private final JToolTippedSpinner dataSpinner;
	private JColorChooser colorChooser;
	private final StrokeComboBox combo;
	private final BarStylePanel barPanel;
	private final JRadioButton lineRadio, barRadio;
	/**
	 * Only the submit button sets this, so closing through cancel leaves it false.
	 */
	private boolean wasSubmitted = false;
	private final JSlider opacitySlider;
	private final PromoterDataSettings initialSettings;

	public LineBarPromoterPlotChooser(PromoterDataSettings settings) {
		super(true, true, false);
		this.initialSettings = settings;
		colorChooser = new JColorChooser();
		colorChooser.setColor(settings.getColor());
		// The slider holds opacity as a percent; alpha 128 gives 128 / 2.55 ≈ 50.2, which rounds
		// to 50.
		opacitySlider = new JSlider(0,100,(int)Math.round((double)settings.getColor().getAlpha()/2.55));
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setPaintLabels(true);

		barRadio = new JRadioButton();
		lineRadio = new JRadioButton();
		// The group makes the two radios exclusive, and the settings' style picks which one starts
		// selected.
		ButtonGroup group = new ButtonGroup();
		group.add(lineRadio);
		group.add(barRadio);
		if (settings.isLineStyle()) {
			lineRadio.setSelected(true);
		} else {
			barRadio.setSelected(true);
		}

		// SpinnerNumberModel throws IllegalArgumentException if the initial range is outside 0 to
		// 9999; the spinner steps by 0.1.
		dataSpinner = new JToolTippedSpinner(new SpinnerNumberModel(settings.getDataRange(), 0d, 9999d, 0.1));
		combo = new StrokeComboBox(settings.getColor());
		combo.setCurrentStroke(settings.getStroke());
		barPanel = new BarStylePanel(settings.getColor(), false);

		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		// Only the editor for the chosen style is enabled, and the other one is disabled.
		lineRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (lineRadio.isSelected()) {
					barPanel.setEnabled(false);
					combo.setEnabled(true);
				}
			}
		});

		barRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (barRadio.isSelected()) {
					barPanel.setEnabled(true);
					combo.setEnabled(false);
				}
			}
		});

		// Both the color and the opacity listeners rebuild the combined color, so the previews
		// show the current alpha.
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				combo.setLineColor(getCurrentColor());
				barPanel.setColor(getCurrentColor());
			}
		});
		opacitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				combo.setLineColor(getCurrentColor());
				barPanel.setColor(getCurrentColor());
			}
		});
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				wasSubmitted = true;
				GuiUtilityMethods.closeFrame(LineBarPromoterPlotChooser.this);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(LineBarPromoterPlotChooser.this);
			}
		});
	}
	private void initSettings() {
		// setSelected fires no ActionEvent, so the enable rule for the initial style must be
		// applied here once.
		barPanel.setEnabled(barRadio.isSelected());
		combo.setEnabled(lineRadio.isSelected());
	}
	private void initLayout() {
		JPanel styleInnerPanel = new JPanel(new SpringLayout());
		JLabel barLabel = new JLabel("Bar Style: "), lineLabel = new JLabel("Line Style: ");
		styleInnerPanel.add(barRadio);
		styleInnerPanel.add(barLabel);
		styleInnerPanel.add(barPanel);
		styleInnerPanel.add(lineRadio);
		styleInnerPanel.add(lineLabel);
		styleInnerPanel.add(combo);
		// Two rows of three cells are filled in add order: bar radio, label and panel, then line
		// radio, label and combo.
		SpringUtilities.makeCompactGrid(styleInnerPanel, 2, 3, 0, 0, 4, 4);
		JPanel styleOuterPanel = new JPanel();
		styleOuterPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Style"));
		styleOuterPanel.add(styleInnerPanel);
		// Caps the style block at the default menu width and a height of 20.
		styleOuterPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH,20));

		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		mainPanel.add(styleOuterPanel);
		JPanel otherSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
		JPanel comboPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, dataSpinner, " Select data range");
		comboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sets the value that represents the min/max values of the y-axis (reflective around zero).  For example, if a value of '3.5' is chosen, the y-axis ranges from -3.5 to 3.5.  A value outside this range would be displayed at the edge of the range (e.g. 5.6 would plot as 3.5).",
				100, "<br>"));
		otherSettingsPanel.add(comboPanel);
		otherSettingsPanel.add(Box.createVerticalGlue());
		mainPanel.add(otherSettingsPanel);
		GuiUtilityMethods.addGreedySpacer(mainPanel);


		JTabbedPane tabPane = new JTabbedPane();

		JPanel tabPanel = new JPanel(new BorderLayout());
		tabPanel.add(mainPanel, BorderLayout.CENTER);

		JPanel colorPanel = new JPanel(new BorderLayout());
		JPanel opacityPanel = new JPanel(new BorderLayout());
		opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
		opacityPanel.add(opacitySlider, BorderLayout.CENTER);
		opacityPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Reducing the opacity can allow blending of overlapping colors.  For example, red and yellow bar graphs would be orange in the overlap regions if their opacity levels are reduced to 50%.", 100, "<br>"));
		colorPanel.add(opacityPanel, BorderLayout.NORTH);
		colorPanel.add(colorChooser, BorderLayout.CENTER);

		tabPane.addTab("Style", tabPanel);
		tabPane.addTab("Color", colorPanel);

		add(tabPane, BorderLayout.CENTER);
	}


	private Color getCurrentColor() {
		// Converts the percent back to alpha: 50 × 2.55 is 127.5, which rounds to 128, so alpha
		// 128 survives the round trip.
		return GuiUtilityMethods.changeOpacity(colorChooser.getColor(), (int) Math.round(opacitySlider.getValue() * 2.55));
	}

	public boolean wasSubmitted() {
		return wasSubmitted;
	}

	private double getCurrentRange() {
		// The cast holds because the model was built from double values and so holds a Double.
		return (Double) dataSpinner.getValue();
	}

	/**
	 * Writes into the settings object given to the constructor. The stroke is stored even when bar
	 * style is chosen.
	 */
	public void updateSettingsToMatchCurrentSelection() {
		initialSettings.setStroke(combo.getCurrentStroke());
		initialSettings.setColor(getCurrentColor());
		initialSettings.setRange(getCurrentRange());
		// The radios share a group, so only one of these two branches can run.
		if (barRadio.isSelected()) {
			initialSettings.setToBarStyle();
		}
		if (lineRadio.isSelected()) {
			initialSettings.setToLineStyle();
		}
	}

}
