/*
 * A BorderLayout panel with a progress ribbon pinned to its south edge; each method forwards a
 * percentage or status text to that ribbon, and the cancel and error setters pair fixed text with
 * progress 0 or 100.
 */
package gui.menus.components.commonelements;

import gui.menus.util.motifFinder.ProgressRibbon;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AbstractResultTab extends JPanel {

	private final ProgressRibbon ribbon = new ProgressRibbon();

	public AbstractResultTab() {
		setLayout(new BorderLayout());
		add(ribbon, BorderLayout.SOUTH);

	}

	public void updateProgress(int percent) {
		ribbon.setProgress(percent);
	}

	public void setRibbonText(String text) {
		ribbon.setText(text);
	}

	public void setCancelled() {
		ribbon.setProgress(0);
		ribbon.setText("Cancelled!");
	}

	public void setError() {
		ribbon.setProgress(100);
		ribbon.setText("Cancelled (error?)");
	}

}
