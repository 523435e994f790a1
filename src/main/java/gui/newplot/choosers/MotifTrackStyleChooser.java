/*
 * Lets the user edit one TrackStyle's color and preferred track height in a dialog panel. The
 * constructor seeds a color chooser, a preview label and a height spinner from the style, and a
 * change listener keeps the preview in step with the chooser. Submitting, by the inherited submit
 * button or the Enter key, writes the preview's color and the spinner value back into the same
 * TrackStyle object that was passed in, then closes. Cancel closes without writing anything.
 */
package gui.newplot.choosers;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.newplot.tables.components.MotifStyleLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plot.settings.TrackStyle;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class MotifTrackStyleChooser extends MenuPanel {

	/**
	 * Mutated in place and only on submit, so the caller sees the new values through its own
	 * reference to this style.
	 */
	private final TrackStyle submittedStyle;
	private final JColorChooser colorChooser;
	private final MotifStyleLabel motifStyleLabel;
	private final JSpinner preferredTrackHeightSpinner;
	
	public MotifTrackStyleChooser(TrackStyle style) {
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		this.submittedStyle = style;
		colorChooser = new JColorChooser();	
		motifStyleLabel = new MotifStyleLabel(submittedStyle.getColor(), style.isAxisBound());
		
		colorChooser.setColor(submittedStyle.getColor());
		// attemptToFinalize reads the color from the preview label rather than the chooser, so
		// this listener is what carries the user's pick through to the saved style.
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				motifStyleLabel.setCurrentTrackColor(colorChooser.getColor());
			}
		});
		
		// Falls back to the global track height when the style has none; for example, a null
		// preferred height and a global height of 20.0 start the spinner at 20.0. The value must
		// lie within 1.0 to 100.0, or the SpinnerNumberModel constructor throws
		// IllegalArgumentException.
		double defaultHeight = style.getPreferredTrackHeight() != null ? 
				style.getPreferredTrackHeight() : GlobalSettings.getInstance().getTrackHeight();
		
		preferredTrackHeightSpinner = 
				new JToolTippedSpinner(new SpinnerNumberModel(defaultHeight, 1.0, 100.0, 0.1));
		
		// These run after every final field is assigned, because the listeners and layout refer to
		// the spinner, label and chooser.
		initButtons();
		initKeyboardBindings();
		initLayout();
	}
	
	private void initButtons() {		
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}	
		});
		
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				close();
			}
		});
		cancelButton.setToolTipText("Exit without saving changes");
	}
	
	private void initKeyboardBindings() {
    	// WHEN_IN_FOCUSED_WINDOW makes Enter fire while any component in the dialog's window has
    	// focus, including the spinner or the chooser.
    	InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    	ActionMap actionMap = getActionMap();
    	
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterKey, "EnterPress");
        actionMap.put("EnterPress",
          new AbstractAction() {
    	  //automatically hit the submit button on enter keypress
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter only clicks the button when it is enabled, so the key cannot get past a
				// disabled submit.
				if (submitButton.isEnabled()) {
					submitButton.doClick();
				} 
			}
        });
    }
	
	private void initLayout() {
		JPanel heightPanel = 
				GuiUtilityMethods.centerAlignUsingBoxLayout("Track Height: ", preferredTrackHeightSpinner);
		heightPanel.setBorder(GuiUtilityMethods.getTitledBorder(""));
		
		heightPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Choose a track height between 1 " +
				"and 100. The values reflect the percentage of the vertical space to be consumed by the track.  " +
				"Note that other space requirements (e.g. primary axis elements or the sum of all track heights " +
				"exceeding 100) may result in a rescaling of this value.", 100, "<br>"));
		
		JPanel mainPanel = new JPanel();
	    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
	    motifStyleLabel.setPreferredSize(new Dimension(250,50));
	    motifStyleLabel.setMaximumSize(new Dimension(250, 50));
	    motifStyleLabel.setBorder(new CompoundBorder(new BevelBorder(
	    		BevelBorder.LOWERED), new EmptyBorder(5,15,5,15))); 
	    
	    colorChooser.setBorder(new CompoundBorder(
	    		GuiUtilityMethods.getTitledBorder("Choose text color"), new BevelBorder(BevelBorder.RAISED)));
	    motifStyleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    colorChooser.setAlignmentX(Component.CENTER_ALIGNMENT);
	    
	    mainPanel.add(motifStyleLabel);
	    mainPanel.add(Box.createVerticalStrut(5));
	    mainPanel.add(heightPanel);
	    mainPanel.add(colorChooser);
	    add(mainPanel, BorderLayout.CENTER);
	}
	
	private void attemptToFinalize() {
		submittedStyle.setColor(motifStyleLabel.getCurrentTrackColor());
		
		// The spinner model was built with double arguments, so its values come back as Double and
		// this cast holds.
		Double val = (Double) preferredTrackHeightSpinner.getValue();
		if (val != null) {
			submittedStyle.setPreferredTrackHeight(val);
		}
		
		close();
	}
	
	private void close() {
		GuiUtilityMethods.closeFrame(this);
	}
}
