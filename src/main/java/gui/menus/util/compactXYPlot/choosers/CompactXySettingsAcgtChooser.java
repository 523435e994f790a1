/*
 * Builds a two-tab dialog panel for editing a CompactXySettingsAcgt: line stroke, Y axis, AT or GC
 * bases, line color and opacity. The constructor copies the current settings into the widgets.
 * Edits stay in the widgets until updateSettingsToMatchCurrentSelection writes them back into the
 * same settings object. The submit button sets wasSubmitted and closes the frame, so a caller can
 * check wasSubmitted before applying the changes. Color and opacity changes are pushed into the
 * stroke combo, so its line previews follow the chosen color.
 */
package gui.menus.util.compactXYPlot.choosers;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utilities.gui.GuiUtilityMethods;

public class CompactXySettingsAcgtChooser extends MenuPanel
{
	private final JColorChooser colorChooser;
	private final JSlider opacitySlider;
	private final StrokeComboBox comboLineStyle;
	private final GenericComboBox<CompactXyRangeAxis> comboAxis;
	private final JRadioButton rbAT, rbGC;
	private final CompactXySettingsAcgt settings;
	/**
	 * Stays false unless the submit button is pressed, so closing the frame any other way leaves
	 * it false.
	 */
	private boolean wasSubmitted = false;
	
	public CompactXySettingsAcgtChooser(CompactXySettingsAcgt settings, List<CompactXyRangeAxis> axes)
	{
		super(true, false, false);
		this.settings = settings;
		comboAxis = new GenericComboBox<CompactXyRangeAxis>(axes);
		colorChooser = new JColorChooser();
		// Converts alpha from 0 to 255 into a percentage: alpha 255 gives 100, and alpha 128 gives
		// 50.196, which rounds to 50.
		opacitySlider = new JSlider(0, 100, (int) Math.round((double) settings.getLineConfig().getLineColor().getAlpha() / 2.55));
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setPaintLabels(true);
		// The stroke previews start in the saved line color.
		comboLineStyle = new StrokeComboBox(settings.getLineConfig().getLineColor());	
		
		ButtonGroup group = new ButtonGroup();
		rbAT = new JRadioButton("Show AT%");
		rbGC = new JRadioButton("Show GC%");
		group.add(rbAT);
		group.add(rbGC);
		
		// Listeners are registered before initSettings, so when its setColor call changes the
		// chooser's color, the stroke preview also picks up the new color.
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners()
	{
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		
		opacitySlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				comboLineStyle.setLineColor(getCurrentColor());
			}
		});
		
		// submitButton comes from MenuPanel. Pressing it records the submission before closing, so
		// the flag is already set when the caller regains control.
		submitButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				CompactXySettingsAcgtChooser.this.wasSubmitted = true;
				GuiUtilityMethods.closeFrame(CompactXySettingsAcgtChooser.this);
			}
		});
	}
	
	private void initSettings()
	{
		comboLineStyle.setCurrentStroke(settings.getLineConfig().getLineStroke());
		comboAxis.setObjectAsSelected(settings.getLineConfig().getRangeAxis());
		colorChooser.setColor(settings.getLineConfig().getLineColor());
		// The settings must be either AT or GC. Any other configuration makes the constructor
		// throw.
		if (settings.isAT())
			rbAT.setSelected(true);
		else if (settings.isGC())
			rbGC.setSelected(true);
		else
			throw new IllegalArgumentException("Chooser only takes AT/GC configurations");
	}
	
	private void initLayout()
	{
		JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select line style");
		comboLineStyle.setBorder(new EmptyBorder(0, 20, 0, 20));
		lsPanel.add(comboLineStyle);
		
		JPanel yPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Y-Axis");
		JPanel yComboPanel = GuiUtilityMethods.getComboPanel(comboAxis.getJComboBox());
		yPanel.add(yComboPanel);
		
		JPanel acgtPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select bases");
		JPanel acgtRbPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(rbAT, Box.createHorizontalStrut(10), rbGC);
		acgtPanel.add(acgtRbPanel);
		
		JPanel tab1panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		tab1panel.add(lsPanel);
		tab1panel.add(yPanel);
		tab1panel.add(acgtPanel);
		GuiUtilityMethods.addGreedySpacer(tab1panel);
		
		JTabbedPane tabPane = new JTabbedPane();
		JPanel tab1 = new JPanel(new BorderLayout());
		tab1.add(tab1panel, BorderLayout.CENTER);
		
		JPanel tab2 = new JPanel(new BorderLayout());
		JPanel opacityPanel = new JPanel(new BorderLayout());
		opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
		opacityPanel.add(opacitySlider, BorderLayout.CENTER);
		tab2.add(colorChooser, BorderLayout.CENTER);
		tab2.add(opacityPanel, BorderLayout.SOUTH);
		
		tabPane.addTab("Style", tab1);
		tabPane.addTab("Color", tab2);
		add(tabPane, BorderLayout.CENTER);
	}
	
	private Color getCurrentColor()
	{
		// Converts the percentage back to alpha: 50 gives 127.5, which rounds to 128. Small alphas
		// do not survive the round trip; for example, alpha 1 becomes 0 percent and then alpha 0.
		return GuiUtilityMethods.changeOpacity(
				colorChooser.getColor(), (int) Math.round((double) opacitySlider.getValue() * 2.55));
	}
	
	public boolean wasSubmitted()
	{
		return wasSubmitted;
	}
	
	/**
	 * Mutates the settings object passed to the constructor in place. Nothing is written back
	 * until this is called.
	 */
	public void updateSettingsToMatchCurrentSelection()
	{
		settings.getLineConfig().setLineColor(getCurrentColor());
		settings.getLineConfig().setLineStroke(comboLineStyle.getCurrentStroke());
		settings.getLineConfig().setRangeAxis(comboAxis.getCurrentSelectedObject());
		Set<Integer> bases = new HashSet<Integer>();
		// AT selects indices 0 and 3, and GC selects 1 and 2, consistent with A, C, G, T order.
		// Because the radio buttons form a group, anything other than AT is treated as GC.
		if (rbAT.isSelected())
		{
			bases.add(0);
			bases.add(3);
		}
		else
		{
			bases.add(1);
			bases.add(2);
		}
		// A new set is passed on each call, so earlier selections are not merged in.
		settings.setIndicesToInclude(bases);
	}
}
