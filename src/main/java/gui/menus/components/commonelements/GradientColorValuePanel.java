/*
 * Lets the user pick three colors and three numbers for a min, mid and max color gradient, either
 * one color at a time or from a preset scheme. The constructor builds the controls, attaches the
 * listeners, selects the default scheme and then lays out the panel, in that order. The color
 * buttons, the preset combo and the reset button all share the three color fields. Each of them
 * updates those fields, brings the combo into line and then pushes getCurrentColors() to every
 * registered TriColorListener. The numbers are never pushed; callers read them from the spinners
 * through getCurrentValues().
 */
package gui.menus.components.commonelements;

import gui.interfaces.SelectionListener;
import gui.interfaces.TriColorListener;
import gui.newplot.choosers.ThreeColorScheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import utilities.gui.GuiUtilityMethods;

public class GradientColorValuePanel extends JPanel {

	/** The spinners for setting the min, mid and max values corresponding to the colors */
	private final JSpinner minSpin, midSpin, maxSpin;

	/**
	 * The current colors set for interpolating data values, min mid and max
	 * value
	 */
	private Color minColor, midColor, maxColor;
	/**
	 * Holds the caller's defaultColors array itself, not a copy; reset restores these colors only
	 * when the default scheme is custom.
	 */
	private final Color[] originalGradientColors;

	/**
	 * The combo starts on this scheme and reset returns it here; unless it is custom, reset uses
	 * its colors instead of originalGradientColors.
	 */
	private final ThreeColorScheme defaultSchemeOverridesDefaultColorsUnlessCustom;

	/** Buttons for selecting the min, mid, and max colors, and for resetting them */
	private final JButton minButton, midButton, maxButton, resetColorButton;

	/** A few preset color schemes for selecting min, mid, and max colors */
	private final GenericComboBox<ThreeColorScheme> colorCombo;

	/** Any listeners listening for color selections */
	private final List<TriColorListener> colorListeners = new ArrayList<TriColorListener>();

	/**
	 * Constructor with the values indicating min, middle, and upper max
	 */
	public GradientColorValuePanel(double[] minMidMaxDefaults,
	                               Color[] defaultColors,
	                               ThreeColorScheme defaultSchemeOverridesDefaultColorsUnlessCustom,
	                               List<ThreeColorScheme> schemes) {
		// The custom entry stands for hand-picked colors and is put first when it is absent; this
		// changes the caller's list in place, so that list must support add.
		if (!schemes.contains(ThreeColorScheme.custom)) {
			schemes.add(0, ThreeColorScheme.custom);
		}

		// defaultColors and minMidMaxDefaults must each hold at least three entries, read in min,
		// mid, max order.
		minColor = defaultColors[0];
		midColor = defaultColors[1];
		maxColor = defaultColors[2];

		originalGradientColors = defaultColors;

		this.defaultSchemeOverridesDefaultColorsUnlessCustom = defaultSchemeOverridesDefaultColorsUnlessCustom;

		minButton = new JButton("color");
		midButton = new JButton("color");
		maxButton = new JButton("color");
		resetColorButton = new JButton("RESET COLORS");

		minButton.setFont((minButton.getFont()).deriveFont(7f));
		midButton.setFont((midButton.getFont()).deriveFont(7f));
		maxButton.setFont((maxButton.getFont()).deriveFont(7f));
		resetColorButton.setFont((resetColorButton.getFont()).deriveFont(7f));

		minButton.setBackground(minColor);
		midButton.setBackground(midColor);
		maxButton.setBackground(maxColor);

		minButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
		                                                               "<html>Set color to be assigned to targets with a value corresponding to the minimum value (entered below).",
		                                                               100,
		                                                               "<br>"));
		midButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
		                                                               "<html>Set color to be assigned to targets with a value corresponding to the middle value (entered below).",
		                                                               100,
		                                                               "<br>"));
		maxButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
		                                                               "<html>Set color to be assigned to targets with a value corresponding to the maximum value (entered below).",
		                                                               100,
		                                                               "<br>"));
		resetColorButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
		                                                                      "<html>Resets the gradient colors to the default settings.",
		                                                                      100,
		                                                                      "<br>"));

		// SpinnerNumberModel throws IllegalArgumentException when a default lies outside
		// -100000..100000, so a min default of -200000 fails here.
		minSpin = new JToolTippedSpinner(new SpinnerNumberModel(minMidMaxDefaults[0],
		                                                        -100000.0d,
		                                                        100000.0d,
		                                                        0.1d));
		midSpin = new JToolTippedSpinner(new SpinnerNumberModel(minMidMaxDefaults[1],
		                                                        -100000.0d,
		                                                        100000.0d,
		                                                        0.1d));
		maxSpin = new JToolTippedSpinner(new SpinnerNumberModel(minMidMaxDefaults[2],
		                                                        -100000.0d,
		                                                        100000.0d,
		                                                        0.1d));

		this.colorCombo = new GenericComboBox<ThreeColorScheme>(schemes, false);

		// initListeners runs before initSettings, so the combo listener is already attached when
		// the default scheme is selected; initLayout comes last because it only places components
		// built above.
		initListeners();
		initSettings();

		initLayout();
	}

	/**
	 * Listeners are kept in the order added, with no duplicate check, so a listener added twice is
	 * told twice per change.
	 */
	public void addListener(TriColorListener listener) {
		this.colorListeners.add(listener);
	}

	/**
	 * A utility method to update the gradient colors.
	 *
	 * @param minMidMax
	 *            the three start, mid, and end colors.
	 */
	private void updateGradientColors(Color[] minMidMax) {
		// Only sets the fields and the button backgrounds; it neither touches the combo nor
		// notifies, so every caller does both itself.
		this.minColor = minMidMax[0];
		this.midColor = minMidMax[1];
		this.maxColor = minMidMax[2];

		this.minButton.setBackground(this.minColor);
		this.midButton.setBackground(this.midColor);
		this.maxButton.setBackground(this.maxColor);
	}

	private void notifyListenersOfColorUpdate() {
		for (TriColorListener tcl : this.colorListeners) {
			// Each listener gets its own new array from getCurrentColors(), so one listener
			// changing its array does not affect the next.
			tcl.newColors(getCurrentColors());
		}
	}

	/**
	 * Initializes all basic listeners.
	 */
	private void initListeners() {

		this.resetColorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// A custom default scheme has no preset colors to return to, so the colors given
				// to the constructor are restored; otherwise the default scheme's colors take
				// their place.
				if (GradientColorValuePanel.this.defaultSchemeOverridesDefaultColorsUnlessCustom == ThreeColorScheme.custom) {
					updateGradientColors(GradientColorValuePanel.this.originalGradientColors);
				} else {
					updateGradientColors(GradientColorValuePanel.this.defaultSchemeOverridesDefaultColorsUnlessCustom.getColors());
				}

				// Puts the combo back on the default scheme so its entry matches the restored
				// colors, then notifies once with the result.
				GradientColorValuePanel.this.colorCombo.setObjectAsSelected(GradientColorValuePanel.this.defaultSchemeOverridesDefaultColorsUnlessCustom);
				notifyListenersOfColorUpdate();
			}
		});

		// Color Scheme Selection
		this.colorCombo.addListener(new SelectionListener<ThreeColorScheme>() {
			@Override
			public void newSelection(ThreeColorScheme scheme) {
				// Choosing custom keeps whatever colors are current, such as ones picked by hand,
				// but listeners are still told.
				if (scheme == ThreeColorScheme.custom) {
					// Do Nothing :(
				} else {
					updateGradientColors(scheme.getColors());
				}

				notifyListenersOfColorUpdate();
			}
		});

		// color selection.
		this.minButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Color c = JColorChooser.showDialog(GradientColorValuePanel.this,
				                                   "Choose min color",
				                                   GradientColorValuePanel.this.minColor);
				// showDialog returns null when the dialog is cancelled; then nothing changes and
				// no listener is told.
				if (c == null) {
					return;
				}

				GradientColorValuePanel.this.minColor = c;
				GradientColorValuePanel.this.minButton.setBackground(GradientColorValuePanel.this.minColor);

				// The colors no longer match a preset, so the combo is switched to custom; the
				// combo listener leaves colors alone for custom, so this does not overwrite the
				// color just picked.
				GradientColorValuePanel.this.colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
				notifyListenersOfColorUpdate();
			}
		});

		// Same flow as the min button, for the mid color.
		this.midButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Color c = JColorChooser.showDialog(GradientColorValuePanel.this,
				                                   "Choose mid color",
				                                   GradientColorValuePanel.this.midColor);
				if (c == null) {
					return;
				}

				GradientColorValuePanel.this.midColor = c;
				GradientColorValuePanel.this.midButton.setBackground(GradientColorValuePanel.this.midColor);

				GradientColorValuePanel.this.colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
				notifyListenersOfColorUpdate();
			}
		});

		// Same flow as the min button, for the max color.
		this.maxButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Color c = JColorChooser.showDialog(GradientColorValuePanel.this,
				                                   "Choose max color",
				                                   GradientColorValuePanel.this.maxColor);
				if (c == null) {
					return;
				}

				GradientColorValuePanel.this.maxColor = c;
				GradientColorValuePanel.this.maxButton.setBackground(GradientColorValuePanel.this.maxColor);

				GradientColorValuePanel.this.colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
				notifyListenersOfColorUpdate();
			}
		});
	}

	/**
	 * Selects the default color scheme in the preset combo box.
	 */
	private void initSettings() {
		// Changes only the combo; any color change here depends on whether this selection reaches
		// the combo listener attached earlier.
		this.colorCombo.setObjectAsSelected(this.defaultSchemeOverridesDefaultColorsUnlessCustom);
	}

	/**
	 * Initializes and adds all GUI components.
	 */
	private void initLayout() {
		// Stacks three 1x3 grids so each column lines up a label, its color button and its spinner
		// in min, mid, max order, with the preset combo and the reset button below.
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel,
		                                   BoxLayout.PAGE_AXIS));
		JLabel min = new JLabel("Min.");
		JLabel mid = new JLabel("Mid.");
		JLabel max = new JLabel("Max.");
		min.setFont((min.getFont()).deriveFont(10f));
		mid.setFont((mid.getFont()).deriveFont(10f));
		max.setFont((max.getFont()).deriveFont(10f));

		// JLabels are transparent by default, so they are made opaque for the black backgrounds
		// set below to be painted.
		min.setOpaque(true);
		mid.setOpaque(true);
		max.setOpaque(true);

		min.putClientProperty("substancelaf.colorizationFactor",
		                      Double.valueOf(1.0D));
		mid.putClientProperty("substancelaf.colorizationFactor",
		                      Double.valueOf(1.0D));
		max.putClientProperty("substancelaf.colorizationFactor",
		                      Double.valueOf(1.0D));

		this.minButton.putClientProperty("substancelaf.colorizationFactor",
		                                 Double.valueOf(1.0D));
		this.midButton.putClientProperty("substancelaf.colorizationFactor",
		                                 Double.valueOf(1.0D));
		this.maxButton.putClientProperty("substancelaf.colorizationFactor",
		                                 Double.valueOf(1.0D));

		// Made opaque so each button's background, which shows its chosen color, is painted.
		this.minButton.setOpaque(true);
		this.midButton.setOpaque(true);
		this.maxButton.setOpaque(true);

		min.setHorizontalAlignment(SwingConstants.CENTER);
		mid.setHorizontalAlignment(SwingConstants.CENTER);
		max.setHorizontalAlignment(SwingConstants.CENTER);

		min.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY),
		                                 new BevelBorder(BevelBorder.RAISED)));
		mid.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY),
		                                 new BevelBorder(BevelBorder.RAISED)));
		max.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY),
		                                 new BevelBorder(BevelBorder.RAISED)));

		min.setBackground(Color.BLACK);
		min.setForeground(Color.WHITE);

		mid.setBackground(Color.BLACK);
		mid.setForeground(Color.WHITE);

		max.setBackground(Color.BLACK);
		max.setForeground(Color.WHITE);

		JPanel gridPanel1 = new JPanel(new GridLayout(1, 3));
		JPanel gridPanel2 = new JPanel(new GridLayout(1, 3));
		JPanel gridPanel3 = new JPanel(new GridLayout(1, 3));

		gridPanel1.add(min);
		gridPanel1.add(mid);
		gridPanel1.add(max);

		gridPanel2.add(this.minButton);
		gridPanel2.add(this.midButton);
		gridPanel2.add(this.maxButton);
		gridPanel2.putClientProperty("substancelaf.colorizationFactor",
		                             Double.valueOf(1.0D));
		gridPanel2.setBackground(Color.WHITE);

		gridPanel3.add(this.minSpin);
		gridPanel3.add(this.midSpin);
		gridPanel3.add(this.maxSpin);

		outerPanel.add(gridPanel1);
		outerPanel.add(gridPanel2);
		outerPanel.add(gridPanel3);

		JPanel bp = new JPanel(new BorderLayout());
		this.colorCombo.getJComboBox()
		               .setFont(this.colorCombo.getJComboBox()
		                                       .getFont()
		                                       .deriveFont(9.0f));

		JPanel ccP = GuiUtilityMethods.getPanelWithHeaderLabel(this.colorCombo.getJComboBox(),
		                                                       Color.BLACK,
		                                                       "Select color scheme preset");

		bp.add(ccP, BorderLayout.CENTER);
		bp.add(this.resetColorButton, BorderLayout.SOUTH);
		outerPanel.add(bp);

		// With BorderLayout a plain add puts outerPanel in the center, so it fills the panel.
		setLayout(new BorderLayout());
		add(outerPanel);
	}

	/**
	 * An overridden version of setEnabled that toggles the states of all
	 * buttons, spinners and the preset combo box in the panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Toggles each of the eight controls, including the combo's inner JComboBox.
		this.minButton.setEnabled(enabled);
		this.midButton.setEnabled(enabled);
		this.maxButton.setEnabled(enabled);
		this.minSpin.setEnabled(enabled);
		this.midSpin.setEnabled(enabled);
		this.maxSpin.setEnabled(enabled);
		this.resetColorButton.setEnabled(enabled);
		this.colorCombo.getJComboBox().setEnabled(enabled);
	}

	/**
	 * A utility method to include a bordered title in this panel.
	 *
	 * @param title
	 *            the title.
	 */
	public void includeTitleBorder(String title, boolean isInternal) {
		// Internal panels get the inner border color; all others get the standard titled border
		// color.
		Color c = isInternal ? GuiUtilityMethods.INNER_TITLED_BORDER_COLOR : GuiUtilityMethods.TITLED_BORDER_COLOR;
		setBorder(GuiUtilityMethods.getSimpleTitledBorder(title, c));
	}

	/**
	 * A utility method to include a bordered title in this panel using the
	 * default title.
	 */
	public void includeTitleBorder() {
		includeTitleBorder("Configure color gradient", false);
	}

	/**
	 * An accessor for the currently saved colors.
	 *
	 * @return the currently saved colors in the order of min, mid, max.
	 */
	public Color[] getCurrentColors() {
		// Returns a new array on each call, so callers may change it without changing the panel's
		// colors.
		return new Color[] { this.minColor, this.midColor, this.maxColor };
	}

	/**
	 * An accessor for the currently saved values.
	 *
	 * @return the currently saved values in the order of min, mid, max.
	 */
	public double[] getCurrentValues() {
		// The casts hold because each spinner's model was built from double arguments and so holds
		// Double values.
		return new double[] { ((Double) this.minSpin.getValue()).doubleValue(),
		                      ((Double) this.midSpin.getValue()).doubleValue(),
		                      ((Double) this.maxSpin.getValue()).doubleValue() };
	}
}
