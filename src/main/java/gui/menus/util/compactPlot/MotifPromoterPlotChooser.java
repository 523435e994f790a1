/*
 * Lets the user edit one motif's drawing settings in a dialog: shape style, shape size, score
 * cutoff and a min/mid/max colour gradient, all seeded from a PromoterDrawSettings. The submit
 * button checks the gradient values and the cutoff, sets wasSubmitted and closes the frame, while
 * cancel closes it with wasSubmitted left false. A caller launches the panel modally, then reads
 * wasSubmitted() and only then calls getNewSettings() to build a new settings object from the
 * controls.
 */
package gui.menus.util.compactPlot;

import gui.menus.components.commonelements.GradientColorValuePanel;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.newplot.choosers.ThreeColorScheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.math.util.MathUtils;

import utilities.gui.GuiUtilityMethods;

public class MotifPromoterPlotChooser extends MenuPanel{

	private final JToolTippedSpinner shapeSizeSpinner, cutoffSpinner;
	private final GradientColorValuePanel gradientPanel;
	private final ShapeStyleComboBox shapeCombo;
	/**
	 * Becomes true only after all the submit checks pass, so cancelling or closing the frame any
	 * other way leaves it false.
	 */
	private boolean wasSubmitted = false;

	protected MotifPromoterPlotChooser(PromoterDrawSettings settings){
		super(true, true, false);

		Color[] colors = settings.getMinMidMaxColors();

		gradientPanel = new GradientColorValuePanel(settings.getMinMidMaxScore(), colors,
				ThreeColorScheme.getMatchingScheme(colors),
				ThreeColorScheme.getSortedListForPromoterPlotter());

		shapeCombo = new ShapeStyleComboBox(colors);
		shapeCombo.setCurrentShape(settings.getShapeType());

		// The spinner shows the full shape width, which is twice the stored half-size (half-size 3
		// shows as 6), within 4 to 100 in steps of 2.
		shapeSizeSpinner = new JToolTippedSpinner(new SpinnerNumberModel(Math.round(settings.getShapeHalfSize()*2),
				4, 100, 2));
		// The cutoff is rounded to one decimal place to match the 0.1 step, within a range of 0 to
		// 20.
		cutoffSpinner = new JToolTippedSpinner(new SpinnerNumberModel(MathUtils.round(settings.getCutoff(), 1),
				0, 20, 0.1));


		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners(){
		// Registers the shape combo as a listener of the gradient panel; the combo was built with
		// the same starting colours.
		gradientPanel.addListener(shapeCombo);

		submitButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				double[] vals = gradientPanel.getCurrentValues();
				//check order of vals
				if (vals[1]-vals[0] < -0.00001){
					JOptionPane.showMessageDialog(MotifPromoterPlotChooser.this,
							"'Mid' value must equal or exceed 'Min' value");
					return;
				}
				if (vals[2]-vals[1] < -0.00001){
					JOptionPane.showMessageDialog(MotifPromoterPlotChooser.this,
							"'Max' value must equal or exceed 'Mid' value");
					return;
				}
				// Rejects a cutoff above the max value: cutoff 8 with max 7.5 is refused, and the
				// dialog stays open because of the return.
				if (getCurrentCutoff()-vals[2] > 0.000001){
					JOptionPane.showMessageDialog(MotifPromoterPlotChooser.this,
							"Cutoff exceeds 'Max' value... nothing will be shown!");
					return;
				}
				wasSubmitted = true;
				GuiUtilityMethods.closeFrame(MotifPromoterPlotChooser.this);
			}
		});

		cancelButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(MotifPromoterPlotChooser.this);
			}
		});
	}
	private void initSettings(){

	}

	/**
	 * Stacks the shape, size and cutoff sections and the gradient panel top to bottom, with a
	 * large spacer and glue taking the rest of the space.
	 */
	private void initLayout(){
		gradientPanel.includeTitleBorder();

		JPanel outerPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();

		JPanel shapePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Choose shape style");
		shapePanel.add(shapeCombo);
		outerPanel.add(shapePanel);


		JPanel sizePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Choose shape size");
		sizePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, shapeSizeSpinner, " Shape size (in pixels)"));
		outerPanel.add(sizePanel);

		JPanel cutoffPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Choose motif score cutoff");
		cutoffPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, cutoffSpinner, " Score cutoff"));
		outerPanel.add(cutoffPanel);

		outerPanel.add(gradientPanel);

		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(2000,2000));
		outerPanel.add(spacer);

		outerPanel.add(Box.createVerticalGlue());

		add(outerPanel);

	}
	public boolean wasSubmitted(){
		return wasSubmitted;
	}
	public double getCurrentCutoff(){
		return (Double) cutoffSpinner.getValue();
	}
	/**
	 * Halves the spinner's pixel width back to a half-size, rounded to one decimal, so a spinner
	 * value of 7 gives 3.5.
	 */
	public float getCurrentShapeSize(){
		return MathUtils.round( ((Integer)shapeSizeSpinner.getValue()).intValue()/2f,1);
	}
	
	/**
	 * The ordering and cutoff checks run only in the submit handler, so callers check
	 * wasSubmitted() before using this result.
	 */
	public PromoterDrawSettings getNewSettings(){
		return new PromoterDrawSettings(shapeCombo.getCurrentShape(),
				getCurrentShapeSize(), getCurrentCutoff(),
				gradientPanel.getCurrentValues(), gradientPanel.getCurrentColors());
	}
}
