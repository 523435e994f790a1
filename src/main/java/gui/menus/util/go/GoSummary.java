/*
 * Builds a panel for one GO result with three side-by-side gene lists: genes only in the query,
 * genes in both the query and the term, and genes only in the term. Each list is sorted by name,
 * shown in a scrolling list under a header, and has a button that copies its names to the system
 * clipboard. A private renderer shows each gene's name with its tooltip and clears the selection
 * whenever a selected cell is painted, so no list shows one.
 */
package gui.menus.util.go;

import annotations.location.gene.GeneAnno;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.ontology.GoResult;

public class GoSummary extends JPanel {
	private final GoResult goResult;
	
	public GoSummary(GoResult result) {
		this.goResult = result;
		
		initLayout();
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		
		JPanel grid = new JPanel(new GridLayout(1, 3));
		grid.add(getGenePanel(goResult.getQueryOnlyGenes(),
				"Genes (Query only)"));
		grid.add(getGenePanel(goResult.getSharedGenesUsingQueryGenesToKeepProximityInfo(), 
				"Genes (Both)"));
		grid.add(getGenePanel(goResult.getGoOnlyGenes(), 
				"Genes (GO Term only)"));
		
		add(grid, BorderLayout.CENTER);
	}
	
	private JPanel getGenePanel(Collection<GeneAnno> genes,
			String title) {
		// Sorting works on an array copy, leaving the result's collection untouched; genes sharing
		// a name are ordered by feature name, so two genes named X still get a fixed order.
		GeneAnno[] sorted = genes.toArray(new GeneAnno[genes.size()]);
		Arrays.sort(sorted, new Comparator<GeneAnno>() {
			public int compare(GeneAnno o1, GeneAnno o2) {
				int val = o1.getName().compareTo(o2.getName());
				if (val != 0) return val;
				//break ties between same-named genes by feature name
				return o1.getFeatureName().compareTo(o2.getFeatureName());
			}
		});
		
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
		// Clipboard text follows the sorted order, one name per line plus a trailing newline, so
		// same-named genes repeat the name; an empty list yields a lone newline.
		for (int i=0; i<sorted.length; i++) {
			if (i > 0) sb.append("\n");
			sb.append(sorted[i].getName());
		}
		sb.append("\n");
		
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
			
			// Any value that is not a gene is passed to the default renderer unchanged.
			if (!(value instanceof GeneAnno)) {
				return super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus); 
			}
			
			GeneAnno gene = (GeneAnno)value;
			String txt = gene.getName();
			
			// The name string, not the gene, is handed to the superclass, so the row text is just
			// the name while the tooltip still comes from the gene.
			Component c = super.getListCellRendererComponent(list, 
					txt, index, isSelected, cellHasFocus);
			if (c instanceof JComponent) 
				((JComponent)c).setToolTipText(gene.getToolTip());
			return c;
		}
	}
}
