/*
 * A JSpinner whose tooltip always ends with the model's bounds and step, or an unbounded note,
 * after any text the caller sets. setToolTipText and setModel both rebuild the tooltip, so it
 * stays current. activateUpdateCheck can make Enter commit the typed text through evaluate.
 */
package gui.menus.components.commonelements;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import utilities.gui.SoundController;

public class JToolTippedSpinner extends JSpinner {
	private String userTooltip = null;

	public JToolTippedSpinner() {
		updateToolTip();
	}

	public JToolTippedSpinner(SpinnerNumberModel model) {
		super(model);
		updateToolTip();
	}

	/**
	 * Needs a DefaultEditor; each call adds one more key listener.
	 */
	public void activateUpdateCheck() {
		((JSpinner.DefaultEditor) getEditor()).getTextField()
		                                      .addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					evaluate();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
	}

	/**
	 * On bad input the text is put back to the last valid value and committed again, so invalid
	 * text is not kept.
	 */
	public void evaluate() {
		try {
			commitEdit();
		} catch (ParseException e) {
			SoundController.getInstance()
			               .playError();
			JOptionPane.showMessageDialog(JToolTippedSpinner.this,
			                              "Entry is not valid.");
			// restore the text of the last valid value
			((JSpinner.DefaultEditor) getEditor()).getTextField()
			                                      .setValue(getValue());
			try {
				commitEdit();
			} catch (ParseException e2) {
				e2.printStackTrace();
			}
		}
	}

	public void updateToolTip() {
		SpinnerModel model = getModel();

		// A non-number model gets no tooltip at all, not even the caller's text.
		if (!(model instanceof SpinnerNumberModel)) {
			super.setToolTipText(null);
			return;
		}

		SpinnerNumberModel nm = (SpinnerNumberModel) model;
		@SuppressWarnings("rawtypes")
		Comparable cMin = nm.getMinimum();
		@SuppressWarnings("rawtypes")
		Comparable cMax = nm.getMaximum();

		StringBuffer sb = new StringBuffer();

		sb.append("<html>");

		if (this.userTooltip != null && !this.userTooltip.isEmpty()) {
			// Removes extra <html> tags and turns the two characters backslash and n into <br>.
			String newText = this.userTooltip.replaceAll("<html>", "")
			                                 .replaceAll("\\\\n", "<br>");
			sb.append(newText);
			sb.append("<hr>");
		}

		// Bounds show only when both exist; for example, -100000..100000 with step 0.1 shows
		// -100,000, 100,000 and 0.1 in a US locale.
		if ((cMin != null) && (cMax != null)) {
			sb.append("<b>Minimum: </b>");
			sb.append(NumberFormat.getInstance()
			                      .format(cMin));
			sb.append("<br><b>Maximum: </b>");
			sb.append(NumberFormat.getInstance()
			                      .format(cMax));
			sb.append("<br><b>Increment: </b>");
			sb.append(NumberFormat.getInstance()
			                      .format(nm.getStepSize()));
		} else {
			sb.append("<i>--Unbounded spin range--</i>");
		}

		super.setToolTipText(sb.toString());
	}

	@Override
	public void setModel(SpinnerModel model) {
		super.setModel(model);
		updateToolTip();
	}

	@Override
	public void setToolTipText(String tt) {
		this.userTooltip = tt;
		updateToolTip();
	}
}
