/*
 * Lets the user edit a LineStyle's color and choose between bar-chart and line (midpoint)
 * plotting, with a stroke choice for line mode. Two radio buttons in one ButtonGroup select the
 * mode; each enables its own preview control and disables the other, and the color chooser
 * recolors both previews. The constructor runs initListeners, initSettings and initLayout in that
 * order. The submit listener copies stroke, color, plot format and the selected flag into the
 * given LineStyle and then closes; cancel closes without changes.
 */
package gui.newplot.choosers;

import annotations.enums.PlotLineFormat;

import gui.menus.components.commonelements.MenuPanel;
import gui.newplot.tables.components.BarStylePanel;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plot.settings.LineStyle;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SpringUtilities;

/**
 * Provides options to customize the color and style (i.e. [bar chart] vs [line chart]) of a given 
 * LineStyle.
 *
 */
public class LineStyleChooser extends MenuPanel {

	private final LineStyle submittedStyle;
	private final JColorChooser colorChooser;

	/**
	 * Previews strokes in the current color; its stroke is written to the style even when bar mode
	 * is chosen.
	 */
	private final StrokeComboBox combo;
	private final BarStylePanel barPanel;

	private final JRadioButton barRadio;
	private final JRadioButton lineRadio;

	/**
	 * Constructor to choose Color and Line Style for DataPointSet line
	 * @param lineStyle
	 */
	public LineStyleChooser(LineStyle lineStyle) {		
		submittedStyle = lineStyle;		
		
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		// Grouping the two radios makes them mutually exclusive, so exactly one mode is selected
		// once initSettings runs.
		ButtonGroup group = new ButtonGroup();

		lineRadio = new JRadioButton("");
		barRadio = new JRadioButton("");

		group.add(lineRadio);
		group.add(barRadio);
		combo = new StrokeComboBox(lineStyle.getColor());
		combo.setCurrentStroke(lineStyle.getStroke());
		barPanel = new BarStylePanel(lineStyle.getColor(), false);

		colorChooser = new JColorChooser();
		colorChooser.setColor(lineStyle.getColor());

		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * Selects the radio matching the style's format and disables the other mode's control.
	 * setSelected fires no ActionEvent, so the radio listeners would not do this disabling
	 * themselves.
	 */
	public void initSettings() {
		if (submittedStyle.isBarStyle()) {
			barRadio.setSelected(true);
			combo.setEnabled(false);
		} else {
			lineRadio.setSelected(true);
			barPanel.setEnabled(false);
		}
	}

	public void initListeners() {

		lineRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (lineRadio.isSelected()) {
					barPanel.setEnabled(false);
					combo.setEnabled(true);
				}
			}
		});
		barRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (barRadio.isSelected()) {
					barPanel.setEnabled(true);
					combo.setEnabled(false);
				}
			}
		});
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				combo.setLineColor(colorChooser.getColor());
				barPanel.setColor(colorChooser.getColor());
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The stroke is written in both modes, not only when line style is selected.
				submittedStyle.setStroke(combo.getCurrentStroke());
				submittedStyle.setColor(colorChooser.getColor());
				// Any selection other than bar maps to Midpoint, the format behind the line
				// option.
				if (barRadio.isSelected()) {
					submittedStyle.setPlotStyle(PlotLineFormat.BarChart);
				} else {
					submittedStyle.setPlotStyle(PlotLineFormat.Midpoint);
				}
				submittedStyle.setSelected(true);
				close();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {	close();  }
		});		
		// Enter anywhere in the focused window triggers submit through doClick while the button is
		// enabled, running the listener above.
		InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getActionMap();
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		inputMap.put(enterKey, "EnterPress");
		actionMap.put("EnterPress", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				if (submitButton.isEnabled()) submitButton.doClick();
			}
		});
	}

	public void initLayout() {

		String lineTT = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Plots the value associated with each Location and connects the 'x,y' points " +
				"with a line.  The x-axis value is the midpoint of the Location, and the y-axis " +
				"value is the data value associated with the Location."
				, 100, "<br>");
		String barTT = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Plots each Location as a bar originating from the y=0 axis and extending to " +
				"the value of the data point associated with the Location.  This style is preferable " +
				"to Line Style when Locations are spaced far apart of when information about the " +
				"width of the Location is required.  Please note that inclusion of multiple Data Sets " +
				"using Bar Style on the primary axis is not recommended, as there is no guarantee of " +
				"the order in which they are drawn on the plot."
				, 100, "<br>");

		JPanel styleInnerPanel = new JPanel(new SpringLayout());
		JLabel barLabel = new JLabel("Bar Style: "); 
		JLabel lineLabel = new JLabel("Line Style: ");
		// Cells are added in row-major order for the 2 x 3 SpringLayout grid: row one holds bar
		// radio, label and preview, row two the line equivalents. makeCompactGrid sizes each row
		// and column to its largest cell with 4-pixel gaps, so adding a cell means updating the
		// row and column counts.
		styleInnerPanel.add(barRadio); styleInnerPanel.add(barLabel); styleInnerPanel.add(barPanel);
		styleInnerPanel.add(lineRadio); styleInnerPanel.add(lineLabel); styleInnerPanel.add(combo);		
		SpringUtilities.makeCompactGrid(styleInnerPanel, 2, 3, 0, 0, 4, 4);

		JPanel styleOuterPanel = new JPanel();
		styleOuterPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Style"));
		styleOuterPanel.add(styleInnerPanel);
		// Caps the height so the vertical BoxLayout does not stretch the style box to fill the
		// tab.
		styleOuterPanel.setMaximumSize(new Dimension(
				DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));

		barLabel.setToolTipText(barTT); barRadio.setToolTipText(barTT);
		lineRadio.setToolTipText(lineTT); lineLabel.setToolTipText(lineTT);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(styleOuterPanel);
		GuiUtilityMethods.addGreedySpacer(mainPanel);

		JTabbedPane tabPane = new JTabbedPane();
		JPanel tabPanel = new JPanel(new BorderLayout());
		tabPanel.add(mainPanel, BorderLayout.CENTER);
		tabPane.addTab("Plot Style", tabPanel);
		tabPane.addTab("Line Color",  colorChooser);
		add(tabPane, BorderLayout.CENTER);
	}

	private void close() { GuiUtilityMethods.closeFrame(this); }
}
