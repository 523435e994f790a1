/*
 * A text area for entering gene names under a header label. It starts with placeholder text in a
 * small, lighter italic style. The first focus gain while enabled clears the placeholder and
 * restores the original font and colour; setText restores them too. Until one of those happens,
 * firstClickDone is false and both getters return an empty list, so the placeholder is never read
 * as names. The getters split the text, trim each piece, and drop empty pieces and
 * case-insensitive duplicates, keeping the first spelling seen.
 */
package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utilities.gui.GuiUtilityMethods;

public class GeneNameEntryPanel extends JPanel {

	private final JTextArea geneNames;
	private final JLabel header;
	/**
	 * Font and colour are captured before initLayout restyles the area, so they can be restored
	 * later.
	 */
	private final Font startFont;
	private final Color startColor;
	private boolean firstClickDone = false;

	public GeneNameEntryPanel() {
		this("Enter gene names below", "[Enter return/space-delimited gene names here...]");
	}

	public GeneNameEntryPanel(String headerText, String startText) {
		super();
		geneNames = new JTextArea();
		geneNames.setText(startText);
		header = GuiUtilityMethods.getHeaderLabel(headerText);
		startFont = geneNames.getFont();
		startColor = geneNames.getForeground();
		setFocusable(false);
		header.setFocusable(false);
		initLayout();
		initListeners();
	}

	public void initListeners() {
		geneNames.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// first focus clears the placeholder text and restores the normal look
				if (!firstClickDone) {
					// A disabled area keeps its placeholder, and a later focus while enabled
					// clears it.
					if (geneNames.isEnabled()) {
						geneNames.setText("");
						geneNames.setFont(startFont);
						geneNames.setForeground(startColor);
						firstClickDone = true;
						return;
					}
				} else {
					return;
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
	}

	/**
	 * The tooltip goes to the header only, not to the text area.
	 */
	@Override
	public void setToolTipText(String tooltip) {
		header.setToolTipText(tooltip);
	}

	/**
	 * Only the children change state; super.setEnabled is not called, so the panel's own enabled
	 * flag stays as it was.
	 */
	@Override
	public void setEnabled(boolean enable) {
		geneNames.setEnabled(enable);
		header.setEnabled(enable);
	}

	public void setText(String txt) {
		geneNames.setText(txt);
		geneNames.setFont(startFont);
		geneNames.setForeground(startColor);
		firstClickDone = true;
	}

	private void initLayout() {
		// Placeholder style: italic at size 10 and a brighter colour, undone on first focus or by
		// setText.
		geneNames.setFont(startFont.deriveFont(Font.ITALIC, 10));
		geneNames.setForeground(startColor.brighter().brighter());
		setLayout(new BorderLayout());
		JScrollPane textScroll = new JScrollPane(geneNames);
		add(textScroll, BorderLayout.CENTER);
		header.setFont(header.getFont().deriveFont(12f));
		add(header, BorderLayout.NORTH);
	}

	public List<String> getSubmittedNames() {
		if (!firstClickDone) {
			return new ArrayList<String>();
		}
		Set<String> dupCheck = new HashSet<>();
		List<String> names = new ArrayList<String>();
		// The split is on single whitespace characters, so runs of spaces give empty pieces, which
		// are dropped. For example, "BRCA1  brca1\nTP53" gives [BRCA1, TP53].
		String[] entries = geneNames.getText().split("[\\n\\r\\s]");
		for (String name : entries) {
			name = name.trim();
			if (!name.isEmpty() && !dupCheck.contains(name.toUpperCase())) {
				dupCheck.add(name.toUpperCase());
				names.add(name);
			}
		}
		return names;
	}

	public List<String> getSubmittedNamesSplitOnEnter() {
		if (!firstClickDone) {
			return new ArrayList<String>();
		}
		Set<String> dupCheck = new HashSet<>();
		List<String> names = new ArrayList<String>();
		// Only line breaks separate names here, so names with spaces survive. For example, "heat
		// shock 1\nHEAT SHOCK 1" gives ["heat shock 1"].
		String[] entries = geneNames.getText().split("[\\n\\r]");
		for (String name : entries) {
			name = name.trim();
			if (!name.isEmpty() && !dupCheck.contains(name.toUpperCase())) {
				dupCheck.add(name.toUpperCase());
				names.add(name);
			}
		}
		return names;
	}

}
