/*
 * Lets the user pick the color and preferred height of a GC content track. Unlike the other
 * choosers here it extends JPanel directly, creates its own submit and cancel buttons, and places
 * them in a row below the main content. A TrackLineStylePanel previews the current color as the
 * chooser changes. The style passed in is written only by attemptToFinalize, reached through
 * Submit or Enter; Cancel closes without changes.
 */
package gui.newplot.choosers;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.newplot.tables.components.TrackLineStylePanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plot.settings.TrackStyle;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Provides options for selecting the color of a GC Content Track
 * as well as selecting the track height in percentage of the vertical space to be consumed.  
 *
 */
public class GCTrackStyleChooser extends JPanel {

	/**
	 * The caller's style; it is only written in attemptToFinalize.
	 */
	private final TrackStyle submittedStyle;
	private final JColorChooser colorChooser;
	private final TrackLineStylePanel trackLineStylePanel;
	private final JSpinner preferredTrackHeightSpinner;

	private final JButton submitButton;
	private final JButton cancelButton;

	/**
	 * Choose the style of a GC Content Track
	 * @param style
	 */
	public GCTrackStyleChooser(TrackStyle style) { 
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		submittedStyle = style;
		trackLineStylePanel = new TrackLineStylePanel(style.getColor());

		colorChooser = new JColorChooser();
		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton = new JButton(StaticSettings.ICON_YES);
		submitButton.setToolTipText("Submit");
		cancelButton.setToolTipText("Cancel");
		colorChooser.setColor(submittedStyle.getColor());
		// Only the preview follows the chooser while the user browses colors; the submitted style
		// keeps its old color until submit.
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				trackLineStylePanel.setColor(colorChooser.getColor());
			}
		});

		// The height defaults to the style's value or else the global track height; unlike in the
		// alignment chooser it is not clamped, so it must lie within 1..100 or the
		// SpinnerNumberModel constructor throws IllegalArgumentException.
		double defaultHeight = style.getPreferredTrackHeight() != null ? style.getPreferredTrackHeight() : GlobalSettings.getInstance().getTrackHeight();
		preferredTrackHeightSpinner = new JToolTippedSpinner(
				new SpinnerNumberModel(defaultHeight, 1.0, 100.0, 0.1));

		initButtons();
		initKeyboardBindings();
		initSettings();
		initLayout();
	}

	private void initSettings() {}

	private void initButtons() {
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) { attemptToFinalize(); }
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) { close(); }
		});
		// Replaces the plain "Cancel" tooltip set in the constructor.
		cancelButton.setToolTipText("Exit without saving changes");
	}

	@SuppressWarnings("serial")
	private void initKeyboardBindings() {
		// Enter anywhere in the focused window clicks submit through doClick, so it runs the same
		// listener as a mouse click, and only while the button is enabled.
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


	private void initLayout() {

		// Track Height
		JPanel heightPanel = GuiUtilityMethods.centerAlignUsingBoxLayout("Track Height: ", preferredTrackHeightSpinner);
		heightPanel.setBorder(GuiUtilityMethods.getTitledBorder(""));
		heightPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Choose a track height between 1 and 100. The values reflect the percentage " +
				"of the vertical space to be consumed by the track.  Note that other space " +
				"requirements (e.g. primary axis elements or the sum of all track heights exceeding 100) " +
				"may result in a rescaling of " +
				"this value."
				,100,"<br>"));

		// Style quick view
		JPanel trackPanel = new JPanel();
		JLabel lineLabel = new JLabel("GC Content Style: ");
		trackPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		trackPanel.add(lineLabel);
		trackPanel.add(trackLineStylePanel);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(trackPanel);
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(heightPanel);
		// The color chooser sits in the same vertical stack as the height field rather than in a
		// separate tab.
		mainPanel.add(colorChooser);
		
		setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1,2));
		buttonPanel.add(submitButton);
		buttonPanel.add(cancelButton);
		add(mainPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	private void attemptToFinalize() {
		// Writes the chosen color, clears the axis-bound flag, marks the style selected and stores
		// the spinner height before closing; nothing here can reject the input.
		submittedStyle.setColor(colorChooser.getColor());
		submittedStyle.setAxisBound(false);
		submittedStyle.setSelected(true);
		Double val = (Double)preferredTrackHeightSpinner.getValue();
		if (val != null) submittedStyle.setPreferredTrackHeight(val);
		close();
	}

	private void close() { GuiUtilityMethods.closeFrame(this); }
}
