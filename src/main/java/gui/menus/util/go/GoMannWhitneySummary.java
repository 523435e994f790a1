/*
 * Builds a panel for one GO result that lists the term's genes with their scores, highest first,
 * in a scrolling list under a header, with a button that copies the gene names to the system
 * clipboard. Only genes that are ScoredGeneAnno instances are shown; any others in the result are
 * dropped. A private renderer writes each row as the name plus a rounded score, adds the gene's
 * tooltip, and clears the selection whenever a selected cell is painted, so the list never shows
 * one.
 */
package gui.menus.util.go;

import annotations.location.gene.GeneAnno;
import annotations.location.gene.ScoredGeneAnno;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;

import org.apache.commons.math.util.MathUtils;
import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.ontology.GoResult;

public class GoMannWhitneySummary extends JPanel {
	private final GoResult goResult;

	public GoMannWhitneySummary(GoResult result) {
		this.goResult = result;

		initLayout();
	}

	private void initLayout() {
		setLayout(new BorderLayout());

		// A one-cell grid holds the single gene panel.
		JPanel grid = new JPanel(new GridLayout(1, 1));
		grid.add(getGenePanel(goResult.getGoGenes(),
				"Genes (All)"));

		add(grid, BorderLayout.CENTER);
	}

	private JPanel getGenePanel(Collection<GeneAnno> genes,
			String title) {
		// Only scored genes are kept, so the list and the clipboard text both skip unscored ones.
		List<ScoredGeneAnno> scored = new ArrayList<ScoredGeneAnno>();
		for (GeneAnno gene : genes) {
			if (gene instanceof ScoredGeneAnno) scored.add((ScoredGeneAnno)gene);
		}
		// Descending by score with equal scores ordered by name, e.g. B 2.5, A 2.5, C 1.0 gives A,
		// B, C.
		Collections.sort(scored, new Comparator<ScoredGeneAnno>() {
			@Override
			public int compare(ScoredGeneAnno arg0, ScoredGeneAnno arg1) {
				double s1 = arg0.getScore();
				double s2 = arg1.getScore();
				if (s1==s2) return arg0.getName().compareTo(arg1.getName());
				if (s1 > s2) return -1;
				return 1;
			}
		});
		ScoredGeneAnno[] sorted = scored.toArray(new ScoredGeneAnno[scored.size()]);

		JPanel p = new JPanel(new BorderLayout());

		JList list = new JList(sorted);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new GeneRenderer());
		JScrollPane scroll = new JScrollPane(list);
		p.add(scroll, BorderLayout.CENTER);

		p.add(GuiUtilityMethods.getHeaderLabel(title), BorderLayout.NORTH);

		p.setBorder(new BevelBorder(BevelBorder.RAISED));

		JButton clipButton = new JButton("Clipboard");
		clipButton.setFont(clipButton.getFont().deriveFont(9f));
		p.add(clipButton, BorderLayout.SOUTH);
		clipButton.setToolTipText("Copy gene names to clipboard");

		//get the names of the genes
		StringBuilder sb = new StringBuilder();
		// Names are joined by newlines and end with one, e.g. A and B give "A\nB\n"; with no
		// scored genes the text is a lone newline.
		for (int i=0; i<scored.size(); i++) {
			if (i > 0) sb.append("\n");
			sb.append(scored.get(i).getName());
		}
		sb.append("\n");

		// The text is built once here, so the button copies the list as it stood when the panel
		// was made.
		final String txt = sb.toString();
		clipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Clipboard clipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				SoundController.getInstance().playClick1();
				StringSelection data = new StringSelection(txt);
				clipboard.setContents(data, data);
			}
		});

		return p;
	}

	private class GeneRenderer extends SubstanceDefaultListCellRenderer {
		public Component getListCellRendererComponent(
				JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			//disallow selecting anything in this list
			if (isSelected) list.setSelectedIndices(new int[]{});

			// Values that are not scored genes get the default rendering.
			if (!(value instanceof ScoredGeneAnno)) {
				return super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus); 
			}

			ScoredGeneAnno gene = (ScoredGeneAnno)value;
			String score;
			// Infinite scores are shown as the fixed text -10,000; finite scores are rounded to 3
			// decimals and formatted in the default locale, e.g. 1234.56789 becomes 1,234.568 in a
			// US locale.
			if (Double.isInfinite(gene.getScore())) score = "-10,000";
			else score = NumberFormat.getInstance().format(MathUtils.round(gene.getScore(), 3));
			String txt = gene.getName() + " (" + score + ")";

			Component c = super.getListCellRendererComponent(list, 
					txt, index, isSelected, cellHasFocus);
			if (c instanceof JComponent) 
				((JComponent)c).setToolTipText(gene.getToolTip());
			return c;
		}
	}
}
