/*
 * Lets the user edit an alignment track's TrackStyle: its color, preferred height, which
 * alignments are shown, their display order, and whether only bases that differ from the reference
 * are drawn. The constructor fetches the alignment names for the style's location set from the
 * database and builds the widgets. It then wires the buttons, binds Enter, loads settings and lays
 * out the panel, in that order, since initSettings fills the table created just before. A private
 * copy of the style drives a live preview chart, so the caller's style is only written when Submit
 * runs attemptToFinalize; Cancel closes without writing.
 */
package gui.newplot.choosers;

import annotations.LocationSet;
import annotations.align.AlignmentDisplayParameters;
import annotations.enums.PlotSegmentFormat;

import gui.menus.components.alignment.AlignmentSelectorTable;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;

import plot.settings.TrackStyle;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Provides options for selecting color, track height, and selected
 * alignments for Alignment Tracks to be displayed
 *
 */
public class AlignmentTrackStyleChooser extends MenuPanel {

	/**
	 * The caller's style; only attemptToFinalize modifies it, so closing through Cancel leaves it
	 * exactly as it was passed in.
	 */
	private final TrackStyle submittedStyle;
	/**
	 * Preview-only copy built with the TrackAlign format and the caller's color; the color
	 * listener mutates it and rebuilds the mini chart from it.
	 */
	private final TrackStyle tempStyle;

	private final JColorChooser colorChooser;
	/**
	 * Not final because every color change replaces it with a newly built chart;
	 * trackStylePanelHolder keeps a stable slot in the layout for whichever chart is current.
	 */
	private ChartPanel trackStylePanel;
	private final JPanel trackStylePanelHolder;
	private final JSpinner preferredTrackHeightSpinner;

	private AlignmentSelectorTable asTable;
	private final JCheckBox showDivergedBasesOnly;
	/**
	 * Alignment names in the order the database returned them; null when the fetch failed, which
	 * makes attemptToFinalize leave the alignment display settings untouched.
	 */
	private String[] names;

	/**
	 * Re-color an Alignment Track
	 * @param style
	 */
	@SuppressWarnings("serial")
	public AlignmentTrackStyleChooser(TrackStyle style) {
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		submittedStyle = style;
		tempStyle = new TrackStyle(style.getLocationSet(), style.getOptionalDataSet(), 
				PlotSegmentFormat.TrackAlign, false, false, style.getColor(), null);
		trackStylePanel = GuiUtilityMethods.getMiniChart(tempStyle, 500, 100);
		trackStylePanelHolder = new JPanel( new BorderLayout());
		trackStylePanelHolder.add(trackStylePanel, BorderLayout.CENTER);

		showDivergedBasesOnly = new JCheckBox("Only show bases that differ from reference sequence (when zoomed in)");

		colorChooser = new JColorChooser();
		colorChooser.setColor(submittedStyle.getColor());
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The old chart is removed before the rebuilt one is added so the holder never
				// contains two charts; revalidate and repaint are needed because the component
				// tree changes after the dialog is already showing.
				trackStylePanelHolder.remove(trackStylePanel);
				tempStyle.setColor(colorChooser.getColor());
				trackStylePanel = GuiUtilityMethods.getMiniChart(tempStyle, 500, 100);
				trackStylePanelHolder.add(trackStylePanel);
				trackStylePanelHolder.revalidate();
				trackStylePanelHolder.repaint();
			}
		});

		// The height comes from the style, or from the global track height when the style has
		// none, and is clamped to 10..50 before the model is built, e.g. 5 becomes 10, 80 becomes
		// 50 and 25 stays 25. SpinnerNumberModel throws IllegalArgumentException for a start value
		// outside its bounds.
		double defaultHeight = style.getPreferredTrackHeight() != null ? style.getPreferredTrackHeight() : GlobalSettings.getInstance().getTrackHeight();
		preferredTrackHeightSpinner = new JToolTippedSpinner(
				new SpinnerNumberModel(Math.max(10, Math.min(50, defaultHeight)), 10.0, 50.0, 0.1));

		Map<LocationSet, List<String>> ls2names = new HashMap<LocationSet, List<String>>();
		LocationSet ls = style.getLocationSet();
		// On SQLException the table gets an empty list for this location set and names is set to
		// null, so the dialog still opens and color and height can still be submitted.
		try {
			names = DatabaseFetcher.getInstance().align_anno_GET(ls);
			ls2names.put(ls, Arrays.asList(names));
		} catch (SQLException e) {
			e.printStackTrace();
			ls2names.put(ls, new ArrayList<String>());
			names = null;
		}
		asTable = new AlignmentSelectorTable(ls2names, true);

		initButtons();
		initKeyboardBindings();
		initSettings();
		initLayout();
	}

	/**
	 * Restores row selection, row order and the diverged-bases flag from existing
	 * AlignmentDisplayParameters; when the style has none, every visible row is selected so a new
	 * track starts out showing all alignments.
	 */
	private void initSettings() {
		asTable.getCoreModel().showForLocationSet(submittedStyle.getLocationSet());
		AlignmentDisplayParameters alignDisplaySettings = submittedStyle.getAlignmentDisplay();
		if (alignDisplaySettings != null) {
			asTable.getCoreModel().setIsSelected(alignDisplaySettings.getShowSequence());
			asTable.getCoreModel().setCurrentDisplayOrder(alignDisplaySettings.getDisplayOrder());
			showDivergedBasesOnly.setSelected(alignDisplaySettings.isShowOnlyDivergedBases());
		} else {
			asTable.getCoreModel().setCurrentlyVisibleSelectionState(true);
		}
	}

	private void initButtons() {
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) { attemptToFinalize(); }
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) { close(); }
		});
		cancelButton.setToolTipText("Exit without saving changes");
	}

	@SuppressWarnings("serial")
	private void initKeyboardBindings() {
		// WHEN_IN_FOCUSED_WINDOW lets Enter act anywhere in the dialog rather than only when this
		// panel has focus; doClick routes it through the submit listener, so the same checks run
		// as for a mouse click, and a disabled button ignores it.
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

		JTabbedPane tabPane = new JTabbedPane();

		// Track Height
		JPanel heightPanel = GuiUtilityMethods.centerAlignUsingBoxLayout("Track Height: ", preferredTrackHeightSpinner);
		heightPanel.setBorder(GuiUtilityMethods.getTitledBorder(""));
		heightPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Choose a track height between 0.1 and 50. The values reflect the percentage " +
						"of the vertical space to be consumed by the track.  Note that other space " +
						"requirements (e.g. primary axis elements) may result in a rescaling of " +
						"this value."
				,100,"<br>"));

		JPanel cbPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
		cbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(showDivergedBasesOnly));
		showDivergedBasesOnly.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, all bases that do not differ from the reference sequence " +
						"will be displayed as a dark grey fill (giving added emphasis to polymorphisms).  " +
						"If the reference sequence itself is also displayed, it will continue to show " +
						"all bases. This setting can be adjusted while browsing by r-clicking on " +
						"the track."
				,100,"<br>"));

		// Style quick view
		JPanel trackPanel = new JPanel();
		trackPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		trackStylePanelHolder.setPreferredSize(new Dimension(400, 30));
		trackPanel.add(trackStylePanelHolder);

		JPanel stylePanel = new JPanel();
		stylePanel.setLayout(new BoxLayout(stylePanel, BoxLayout.Y_AXIS));
		stylePanel.add(trackPanel);
		stylePanel.add(Box.createVerticalStrut(5));
		stylePanel.add(heightPanel);
		stylePanel.add(cbPanel);

		JLabel lbl = new JLabel("[Click and drag rows to change display order]");
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, 10.0f));
		lbl.setHorizontalAlignment(SwingConstants.CENTER);

		JPanel tablePanel = new JPanel(new BorderLayout());
		JScrollPane tableScroll = new JScrollPane(asTable);
		tablePanel.setBorder(GuiUtilityMethods.getTitledBorder("Select genome(s) to display"));
		tablePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Select which genome(s) to display."
				,100,"<br>"));
		tablePanel.add(lbl, BorderLayout.NORTH);
		tablePanel.add(tableScroll, BorderLayout.CENTER);

		stylePanel.add(tablePanel);
		stylePanel.add(Box.createVerticalGlue());
		tabPane.addTab("Plot Style", stylePanel);

		tabPane.addTab("Color", colorChooser);
		add(tabPane, BorderLayout.CENTER);
	}

	private void attemptToFinalize() {
		// An empty selection is rejected with a warning and an early return, so the dialog stays
		// open and nothing at all is written, including color and height.
		if (names != null) {
			List<String> selectedNames = asTable.getCoreModel().getCurrentlySelectedAndVisibleNames();
			if (selectedNames.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Changes ignored... no alignments are currently selected.", 
						"Invalid settings", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// selected is indexed like names: an entry is true when that name is among the
			// selected visible rows, e.g. names [a, b, c] with a and c selected gives [true,
			// false, true].
			boolean[] selected = new boolean[names.length];
			for (int i=0; i < names.length; i++) selected[i] = selectedNames.contains(names[i]);
			// Copies the first names.length entries of the table's current row order into an int
			// array, paired by index with names.
			List<Integer> order = asTable.getCoreModel().getCurrentRowOrders();
			int[] orders = new int[names.length];
			for (int i=0; i < orders.length; i++) orders[i] = order.get(i);
			submittedStyle.setAlignmentDisplay(new AlignmentDisplayParameters(selected, orders, showDivergedBasesOnly.isSelected()));
		}

		submittedStyle.setColor(colorChooser.getColor());
		// Besides the user's choices, submitting clears the axis-bound flag and marks the style
		// selected.
		submittedStyle.setAxisBound(false);
		submittedStyle.setSelected(true);
		// The spinner model was built from double values, so its value is a Double.
		Double val = (Double)preferredTrackHeightSpinner.getValue();
		if (val != null) submittedStyle.setPreferredTrackHeight(val);
		close();
	}

	private void close() { GuiUtilityMethods.closeFrame(this);	}		
}
