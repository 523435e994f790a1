/*
 * A Swing menu panel that lists each track set with a height spinner and an editable title, shows
 * the running total of the heights, and can rescale them so they sum to a chosen value. When
 * axis-bound tracks exist, an extra spinner sets their shared height and updates the label showing
 * how much room is left for tracks. The constructor builds the parallel lists of spinners, text
 * fields and initial titles in trackSets order, then adds listeners, lays out the panel and wires
 * the buttons. Submit writes every height, every changed title and the axis height into the track
 * styles and closes the frame. Cancel closes it without writing anything.
 */
package plot.random;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.math.util.MathUtils;

import belbefen.ColorUtil;

import plot.PlotManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.worker.BackgroundTrack;
import plot.utilities.TrackManager;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * 
 * The submit button triggers processing (see cancel button).
 *
 */
public class TrackHeightAdjusterMenu extends MenuPanel {
	
	/**
	 * Used on submit to fetch the axis-bound tracks that receive the primary axis height.
	 */
	private final PlotDisplaySettings settings;
	
	/**
	 * May be null; hovering a row then skips highlighting and chart redraws.
	 */
	private final PlotManager optionalPlotManager;
	private final TrackManager trackManager;
	
	/** 1-1 with the trackSets */
	private final List<TrackManager.TrackSet> trackSets;
	/** 1-1 with the trackSets */
	private final List<JToolTippedSpinner> heightSpinners;
	/** 1-1 with the trackSets */
	private final List<JTextField> textFields;
	/** Initial text values set, so we know if they change. */
	private final List<String> initialTrackTitles;
	
	/** Optional, null if there are no primary axis tracks */
	private final JToolTippedSpinner optionalPrimaryAxisSpinner;
	/** Target sum used when rescaling the track heights. */
	private final JToolTippedSpinner sumSpinner;
	
	/**
	 * Runs doRescale, which scales every height spinner toward the sum spinner's value.
	 */
	private final JButton rescaleTrackHeightsButton;
	
	/** What percentage of the size of the tracks can be changed (this could be 100% if there are no track-height-size-themed items in the axis) */
	private double availableSpaceForTracks;
	
	/** Includes label message about current track height % available.  Updates when primary axis spinner is changed. */
	private final JLabel rescaleLabel;
	
	/**
	 * Kept so the primary axis spinner listener can recompute the available room for tracks.
	 */
	private final TrackHeightManager trackHeightManager;
		
	/**
	 * Set true only by the submit button, so a cancelled or closed menu reports false from
	 * wasSubmitted.
	 */
	private boolean isSubmitted = false;
	
	public TrackHeightAdjusterMenu(final PlotDisplaySettings settings, PlotManager optionalPlotManager, TrackHeightManager trackHeightManager) {
		super(true, true, true);
		
		this.optionalPlotManager = optionalPlotManager;
		// The track sets come out of TrackManager in sorted order, and every per-row list below is
		// indexed in that same order.
		trackManager = new TrackManager(settings.getTrackSettingsSorted(false), false);
		trackSets = trackManager.getSortedTrackSet(false);
		heightSpinners = new ArrayList<JToolTippedSpinner>();
		textFields = new ArrayList<JTextField>();
		initialTrackTitles = new ArrayList<String>();
		rescaleTrackHeightsButton = new JButton(StaticSettings.ICON_REFRESH);
		// Defaults to 100 with a range of 1 to 100 in steps of 0.1.
		sumSpinner = new JToolTippedSpinner(new SpinnerNumberModel(100d, 1d, 100d, 0.1));
		// Starts from the no-argument room estimate; the primary axis spinner listener later
		// replaces it with the value for the chosen axis height.
		availableSpaceForTracks = trackHeightManager.getMaxRoomForTracks();
		this.trackHeightManager = trackHeightManager;
		this.settings = settings;
		
		sumSpinner.setPreferredSize(new Dimension(50, 24));
		sumSpinner.setMinimumSize(new Dimension(50, 24));
		sumSpinner.setMaximumSize(new Dimension(50, 30));
		
		for (TrackManager.TrackSet ts : trackSets) {
			double height = ts.getPreferredHeight();
			// SpinnerNumberModel rejects an initial value outside its minimum and maximum with
			// IllegalArgumentException, so each preferred height must lie between 1 and 100.
			JToolTippedSpinner spin = new JToolTippedSpinner(new SpinnerNumberModel(height, 1d, 100d, 0.1));
			spin.setPreferredSize(new Dimension(50, 24));
			spin.setMinimumSize(new Dimension(50, 24));
			spin.setMaximumSize(new Dimension(50, 30));
			heightSpinners.add(spin);
			
			// Any height change refreshes the "Current Total" text, including changes made by
			// doRescale.
			spin.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					updateSumText();
				}
			});
			
			JTextField textField = new JTextField(ts.getTrackTitle());
			textFields.add(textField);
			
			// Saved so that submit writes a title only when the user actually edited it.
			initialTrackTitles.add(textField.getText());
		}
		
		if (settings.containsAxisBoundTracks()) {
			// The axis height is rounded to one decimal and must fall between 1 and
			// StaticSettings.maxAxisTrackHeight, or the model throws.
			optionalPrimaryAxisSpinner = new JToolTippedSpinner(new SpinnerNumberModel(MathUtils.round(settings.getMaxAxisBoundTrackHeight() ,1), 1d, StaticSettings.maxAxisTrackHeight, 0.1));
		} else {
			optionalPrimaryAxisSpinner = null;
		}
		rescaleLabel = new JLabel();
		
		// rescaleLabel must exist before this call, which sets its first text.
		updateRescaleLabel();
		
		initListeners();
		
		initLayout();
		initButtons();
		// Called last to show the initial total of the heights the spinners were built with.
		updateSumText();
		
		
		
	}
	
	private void updateRescaleLabel() {
		// For example, an available space of 83.456 gives " Rescale (83.5% available for tracks)".
		String txt = " Rescale (" + MathUtils.round(availableSpaceForTracks,1) + "% available for tracks)";
		rescaleLabel.setText(txt);
	}
	
	
	private void updateSumText() {
		double val = 0;
		for (JToolTippedSpinner spin : heightSpinners) {
			val = val + (Double) spin.getValue();
		}
		// For spinners at 2.5 and 3.0, this sets the panel text to "Current Total: 5.5".
		super.setText("Current Total: " + MathUtils.round(val, 1));
	}
	
	
	
	/** Adds the listener that updates the available track space when the primary axis spinner changes. */ 
	private void initListeners() {
		if (optionalPrimaryAxisSpinner != null) {
			optionalPrimaryAxisSpinner.addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					// Recomputes the room for tracks using the chosen axis-bound height, so the
					// label follows the spinner.
					availableSpaceForTracks = trackHeightManager.getMaxRoomForTracks((Double) optionalPrimaryAxisSpinner.getValue());
					updateRescaleLabel();				
				}
			});
		}
	}

	private void initLayout() {
		JPanel rowPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		for (int i=0; i<trackSets.size(); i++) {
			// Declared final so the hover listener below can capture this row's track set.
			final TrackManager.TrackSet ts = trackSets.get(i);
			
			JPanel spinRow = GuiUtilityMethods.leftAlignUsingBoxLayout(heightSpinners.get(i), textFields.get(i));
			rowPanel.add(spinRow);
			
			// Even-indexed rows (0, 2, 4 and so on) get a background blended toward white, which
			// stripes the list.
			if (i%2 == 0) {
				Color c = ColorUtil.blend(Color.white, spinRow.getBackground());
				spinRow.setBackground(c);
				rowPanel.putClientProperty(
					    "substancelaf.colorizationFactor", 1.0);
				textFields.get(i).setBackground(c);
				textFields.get(i).putClientProperty(
					    "substancelaf.colorizationFactor", 1.0);
			}
			
			// One listener is shared by the row, its spinner and its text field, so hovering any
			// of them highlights the same track set.
			MouseListener ml = new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent event) { }
				@Override
				public void mousePressed(MouseEvent event) { }
				@Override
				public void mouseReleased(MouseEvent event) { }
				
				@Override
				public void mouseEntered(MouseEvent event) {
					if (optionalPlotManager == null) {
						return;
					}
					
					// Only the first track's background track is highlighted, so every track set
					// needs at least one track.
					BackgroundTrack bg = ts.getTracks().get(0).getBackgroundTrack();
					
					if (bg != null) {
						bg.setHighlighted(true);
					}
					// Redraws the chart so the highlight change becomes visible at once.
					optionalPlotManager.updateChart();
				}
				@Override
				public void mouseExited(MouseEvent event) {
					if (optionalPlotManager == null) {
						return;
					}
					BackgroundTrack bg = ts.getTracks().get(0).getBackgroundTrack();
					
					if (bg != null) {
						bg.setHighlighted(false);
					}
					optionalPlotManager.updateChart();					
				}
			};
			
			spinRow.addMouseListener(ml);
			heightSpinners.get(i).addMouseListener(ml);
			textFields.get(i).addMouseListener(ml);
			// Caps the row height at 27 so the box layout does not stretch rows to fill the scroll
			// pane.
			spinRow.setMaximumSize(new Dimension(1000, 27));
		}
		JScrollPane scroll = new JScrollPane(rowPanel);
		
		JPanel outer = new JPanel(new BorderLayout());
		outer.add(scroll, BorderLayout.CENTER);
		
		JPanel bottom = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		
		bottom.add(Box.createHorizontalGlue());
		
		bottom.add(rescaleTrackHeightsButton);
		bottom.add(Box.createHorizontalStrut(2));
		bottom.add(sumSpinner);
		bottom.add(rescaleLabel); 
		bottom.add(Box.createHorizontalGlue());
		bottom.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,0,5,0)));
		outer.add(bottom, BorderLayout.SOUTH);
		
		add(outer, BorderLayout.CENTER);
		
		if (optionalPrimaryAxisSpinner != null) {
			optionalPrimaryAxisSpinner.setPreferredSize(new Dimension(75, 20));
			
			JPanel pas = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
			pas.add(Box.createHorizontalGlue());
			pas.add(optionalPrimaryAxisSpinner);
			pas.add(new JLabel(" Axis-bound track height"));
			pas.add(Box.createHorizontalGlue());
			pas.setBorder(new EmptyBorder(8,0,8,0));
			
			
			
			add(pas, BorderLayout.NORTH);
		}
		
		// The tooltip text is wrapped at about 100 characters using HTML line breaks.
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>This option rescales the sum of the track heights to the entered value.  Height values are always relative between tracks (i.e. '6' is three times taller than '2').  One can also think of height values as percentages of the plot height that get apportioned in four ways. (1) ~15% is always reserved for displaying sequence if you zoom in.  (2) If you have primary axis material roughly 10% is reserved for the primary axis.  (3) A certain percentage is reserved for the space between tracks.  (4) The remainder is available to the tracks themselves based on their % height.  If the sum of this % is greater than that available, the heights are scaled accordingly.  If the sum is less than that available, the remaining space is given to the primary axis (or left empty).", 100, "<br>");
		rescaleLabel.setToolTipText(tt);
		rescaleTrackHeightsButton.setToolTipText(tt);
	}
	
	
	
	private void initButtons() {
		// Cancel closes the frame without touching any settings.
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(TrackHeightAdjusterMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set before the settings are written, so wasSubmitted is true once the frame
				// closes.
				isSubmitted = true;
				
				
				// i indexes the spinner, text field and initial title lists in step with
				// trackSets.
				int i=0;
				for (TrackManager.TrackSet tSet : trackSets) {
					double height = ((Double) heightSpinners.get(i).getValue()).doubleValue();
					String title = textFields.get(i).getText();
					
					// Titles are cut to their first 500 characters.
					if (title.length() > 500) title = title.substring(0,500);
					
					// Every track in a set gets the same height; the title is written only if it
					// differs from the one shown at construction.
					for (TrackSettings ts : tSet.getTracks()) {
						ts.getTrackStyle().setPreferredTrackHeight(height);
						if (!initialTrackTitles.get(i).equals(title)) {
							ts.getTrackStyle().setPreferredTrackTitle(title);
						}
					}
					i++;
				}
				
				if (optionalPrimaryAxisSpinner != null) {
					List<TrackSettings> axisTracks = settings.getAxisBoundTracks();
					
					// Never null here because the spinner exists; the value is unboxed for the
					// loop below.
					double val = getCurrentAxisHeightIfAvailable();
					
					for (TrackSettings ts : axisTracks) {
						ts.getTrackStyle().setPreferredTrackHeight(val);
					}
				}
				
				GuiUtilityMethods.closeFrame(TrackHeightAdjusterMenu.this);
			}
		});
		
		rescaleTrackHeightsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doRescale();
			}
		});
	}
	
	/**
	 * Rescales the track heights so that their sum matches the sum spinner.
	 */
	private void doRescale() {
		// Example: a target of 10 with heights 3, 3 and 3 gives an adjustment of 10/9; each 3.333
		// rounds to 3.3, the new sum is 9.9, and the correction below raises the first spinner to
		// 3.4, so the total becomes 10.
		double scale = (Double) sumSpinner.getValue();
		double[] vals = getCurrentHeights();
		
		double sum = 0;
		for (int i=0; i<vals.length; i++) {
			sum += vals[i];
		}
		// Each spinner holds at least 1, so whenever any track set exists the sum is positive.
		double adjustment = scale/sum;
		
		double newSum = 0;
		
		for (int i=0; i<vals.length; i++) {
			// Each scaled value is rounded to one decimal and clamped to the spinner's 1 to 100
			// range.
			double val = Math.min(100, Math.max(1, MathUtils.round(vals[i]*adjustment,1)));
			heightSpinners.get(i).setValue(val);
			newSum += val;
		}
		
		// rounding may leave the sum slightly off, so nudge spinner values by 0.1 until it matches
		double roundingErrors = MathUtils.round(scale - newSum,1);
		
		// The 0.05 margin absorbs floating-point noise left over from rounding to one decimal.
		if (roundingErrors < -0.05) {
			for (int i=0; i<heightSpinners.size() && roundingErrors < -0.05; i++) {
				double val = MathUtils.round((Double) heightSpinners.get(i).getValue(), 1);
				
				// Only values above 1 are lowered, so no spinner drops below its minimum; each
				// spinner is nudged at most once per call.
				if (val > 1+0.05) {
					
					heightSpinners.get(i).setValue(Math.max(1, MathUtils.round(val-0.1, 1)));
					roundingErrors += 0.1;
				}
			}
		} else if (roundingErrors > 0.05) {
			for (int i=0; i<heightSpinners.size() && roundingErrors > 0.05; i++) {
				double val = MathUtils.round((Double) heightSpinners.get(i).getValue(), 1);
				
				// Values at 100 are skipped so raising them by 0.1 never goes past the spinner's
				// maximum.
				if (val < 99.92) {
					heightSpinners.get(i).setValue(Math.min(100, MathUtils.round(val+0.1, 1)));
					roundingErrors -= 0.1;
				}
			}
		}		
	}
	
	/**
	 * Returns a snapshot of the spinner values in trackSets order.
	 */
	private double[] getCurrentHeights() {
		double[] vals = new double[heightSpinners.size()];
		for (int i=0; i<vals.length; i++) {
			vals[i] = (Double) heightSpinners.get(i).getValue();
		}
		return vals;
	}
	
	
	/**
	 * Returns null when there are no axis-bound tracks and so no primary axis spinner.
	 */
	private Double getCurrentAxisHeightIfAvailable() {
		if (optionalPrimaryAxisSpinner != null) {
			return (Double) optionalPrimaryAxisSpinner.getValue();
		}
		return null;
	}
	

	/**
	 * Lets the caller check, after the frame closes, whether the settings were changed by submit.
	 */
	public boolean wasSubmitted() {
		return isSubmitted;
	}
}
