/*
 * A status strip with a text label, a 0–100 progress bar and an optional cancel button; background
 * work reports into it through ProgressReporter and polls it through CancelRequester. The public
 * setProgress and setIndeterminate methods re-post calls made off the Swing event thread and apply
 * them once on it. Pressing cancel or calling setAsCanceled sets a volatile flag that
 * isCancelRequested returns, and from then on text and value updates are ignored. updateRange maps
 * each later 0–100 value into the lower–upper slice of the bar.
 */
package gui.menus.components.commonelements;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class CancelableProgressRibbon extends JPanel implements CancelRequester, ProgressReporter {

	private final JProgressBar progress;
	private final JLabel lbl;
	/**
	 * Read only by showPercentText, where it is combined with the bar's enabled state.
	 */
	private boolean showPercentText = true;

	private final JPanel progressAndButtonContainer;
	private final JButton cancelButton;

	private boolean showCancelButton;
	/**
	 * Tracks whether the button is currently in the container, so showCancelButton can skip a
	 * redundant add or remove.
	 */
	private boolean cancelButtonCurrentlyVisible = false;

	/**
	 * Volatile because updateRange may run on any thread while the event thread reads these.
	 */
	private volatile int lowerRange = 0;
	private volatile int upperRange = 100;
	/**
	 * Set by the cancel button or setAsCanceled and never reset, so the ribbon stays in the
	 * cancelled state afterwards.
	 */
	private volatile boolean cancelRequested = false;

	public CancelableProgressRibbon(boolean showCancelButton) {

		progress = new JProgressBar();
		progress.setMinimum(0);
		progress.setMaximum(100);
		lbl = new JLabel();
		this.showCancelButton = showCancelButton;
		cancelButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_NO, 14, 14));
		progressAndButtonContainer = new JPanel();

		lbl.setFont(lbl.getFont().deriveFont(11f));
		progress.setFont(progress.getFont().deriveFont(9f));

		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Only flags the request; work stops only when the worker polls isCancelRequested.
				// The bar switches to an indeterminate "Cancelling..." display.
				cancelRequested = true;
				progress.setIndeterminate(true);
				progress.setStringPainted(true);
				progress.setString("Cancelling...");
			}

		});

	}

	private void initSettings() {

	}

	private void initLayout() {

		progress.setMinimumSize(new Dimension(250, 20));
		progress.setMaximumSize(new Dimension(250, 20));
		progress.setPreferredSize(new Dimension(250, 20));

		cancelButton.setMaximumSize(new Dimension(20, 20));
		cancelButton.setToolTipText("Attempt to cancel");
		lbl.setPreferredSize(new Dimension(2000, 20));

		progressAndButtonContainer.setLayout(new BorderLayout());
		progressAndButtonContainer.setPreferredSize(new Dimension(250, 20));
		progressAndButtonContainer.setBorder(
				new CompoundBorder(new EmptyBorder(2, 0, 0, 4), progress.getBorder()));

		progressAndButtonContainer.add(progress, BorderLayout.CENTER);
		if (showCancelButton) {
			progressAndButtonContainer.add(cancelButton, BorderLayout.WEST);
			cancelButtonCurrentlyVisible = true;

		}

		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		this.setBorder(new BevelBorder(BevelBorder.LOWERED));

		this.add(lbl);
		this.add(Box.createHorizontalGlue());
		this.add(progressAndButtonContainer);

	}

	private void setText(String text) {

		if (cancelRequested) {
			return; // once cancelled just continue...
		}
		lbl.setText(" " + text);
	}

	private void setProgressValue(int value0to100) {

		if (cancelRequested) {
			return; // once cancelled just continue...
		}

		int val = convertProgressUsingRangeConstraint(value0to100);

		// Skips setValue when the mapped value has not changed.
		if (val != progress.getValue()) {
			progress.setValue(val);
		}

	}

	/**
	 * Writes the components directly, without the event-thread re-posting the setProgress methods
	 * do.
	 */
	public void setAsCanceled() {

		cancelRequested = true;
		progress.setValue(0);
		progress.setStringPainted(true);
		progress.setString("CANCELLED");
		lbl.setText("");
	}

	public void showCancelButton(boolean show) {

		if (show == cancelButtonCurrentlyVisible) {
			return;
		}

		this.showCancelButton = show;
		this.cancelButtonCurrentlyVisible = show;
		if (show) {
			progressAndButtonContainer.add(cancelButton, BorderLayout.WEST);
			this.revalidate();
		} else {
			progressAndButtonContainer.remove(cancelButton);
			this.revalidate();

		}
	}

	@Override
	public void setBackground(Color c) {
		// Sets the Substance look-and-feel colorization factor to 1.0 before applying the colour.
		this.putClientProperty("substancelaf.colorizationFactor", 1.0);
		super.setBackground(c);
	}

	public void setLabelForeground(Color c) {
		this.lbl.setForeground(c);
	}

	public void showPercentText(boolean show) {

		this.showPercentText = show;
		// Percent text is painted only when the bar is enabled and show is true.
		progress.setStringPainted(progress.isEnabled() && showPercentText);

	}

	/* Interface implementation */

	@Override
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	@Override
	public synchronized void setProgress(String text, int value0to100) {

		// Off the event thread the call is queued with the same arguments and returns at once; the
		// queued run re-enters this method on the event thread and falls through to the update.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setProgress(text, value0to100);
				}
			});
			return;
		}

		setText(text);
		setProgressValue(value0to100);

	}

	@Override
	public synchronized void setProgress(String text) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setProgress(text);
				}
			});
			return;
		}
		setText(text);
	}

	@Override
	public synchronized void setProgress(int value0to100) {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setProgress(value0to100);
				}
			});
			return;
		}

		setProgressValue(value0to100);

	}

	/**
	 * Affects only later values; the bar's current position is not recomputed.
	 */
	@Override
	public synchronized void updateRange(int lower, int upper) {
		lowerRange = lower;
		upperRange = upper;

	}

	/**
	 * Maps the value into lowerRange..upperRange, clamped to 0..100. Example: range 20–60 and
	 * value 50 give round(20 + 0.5 × 40) = 40. With the default 0–100 range, values pass through
	 * unclamped.
	 */
	private synchronized int convertProgressUsingRangeConstraint(int value) {
		if (lowerRange == 0 && upperRange == 100) {

			return value;
		}

		return (int) Math.max(0L,
				Math.min(100L, Math.round(lowerRange + ((value / 100.0) * (upperRange - lowerRange)))));
	}

	@Override
	public synchronized void setIndeterminate(boolean indeterminate) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setIndeterminate(indeterminate);
				}
			});
			return;
		}
		progress.setIndeterminate(indeterminate);

	}
}
