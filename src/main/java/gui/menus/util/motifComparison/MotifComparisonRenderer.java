/*
 * Renders each comparison cell as a panel with a text line on top and the two motif logos beneath
 * it. The text line shows "--Calculating--", "Dissimilar" or an E-value whose colour depends on
 * its size. The logos are stacked plainly while the result or either logo is unavailable, and are
 * aligned by their matching windows through SelfPaintingAlignPanel once both exist. The logo
 * labels come shared from the cell data, so one label object serves many cells. When logos are not
 * yet loaded, an animated placeholder is shown, and listeners registered on those labels swap it
 * out.
 */
package gui.menus.util.motifComparison;

import gui.interfaces.UpdateListener;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;
import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import belbefen.AnimatedIcon;

import settings.StaticSettings;

public class MotifComparisonRenderer extends SubstanceDefaultTableCellRenderer {

	// Shared logo labels that already carry a load listener from this renderer.
	private final Set<AbstractMotifLogoLabel> listenedLabels =
			Collections.newSetFromMap(new WeakHashMap<AbstractMotifLogoLabel, Boolean>());

	@Override
	public Component getTableCellRendererComponent(
			JTable table, Object result, boolean isSelected, 
			boolean hasFocus, int row, int column) {
		
		// The superclass result is used only for its selection-aware background and foreground
		// colours, which are copied onto the panels below.
		Component c = super.getTableCellRendererComponent(
				table, result, isSelected, hasFocus, row, column);

		// Any value that is not cell data renders as a plain "??" label.
		if (!(result instanceof MotifComparisonCellData)) return new JLabel("??");
				
		MotifComparisonCellData mccd = (MotifComparisonCellData) result;
		JLabel rowLabel = mccd.getTargetLabel();
		JLabel colLabel = mccd.getQueryLabel();
		JLabel lbl = new JLabel();
		lbl.setFont(lbl.getFont().deriveFont(12f));
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setBorder(new LineBorder(Color.LIGHT_GRAY));
		
		if (mccd.isCalculated()) {
			if (mccd.isPoorMatch()) {
				lbl.setText("Dissimilar");
			} else {
				StringBuilder sb = new StringBuilder();
				if (mccd.isSelfVersusSelf()) sb.append("[SELF ]");

				if (mccd.isCalculated()) {
					double eval = MathUtils.round(mccd.getResult().getEValue(), 4);
					sb.append("E-Value: " + eval);
					if (eval <= 10) {
						lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
						// Maps E-values up to 10 onto a red component that drops by 25 per unit
						// above 1, with green taking the rest. Eval 0.001 is raised to 1, giving
						// val 255 and Color(255,1,255). Eval 5 gives 255-4*25=155 and
						// Color(155,101,255). Eval 10 gives 30 and Color(30,226,255).
						int val = (int)(255L - (Math.round(Math.max(1, eval) - 1) * 25));
						// Clamping to 1..255 keeps both val and 256-val inside the 0..255 colour
						// range.
						val = Math.min(255, Math.max(1, val));
						lbl.setForeground(
								new Color(val, 256-val, 255));
					}
					
					// Marks a target matched in the opposite orientation; for such results the
					// table model supplies the row motif's second logo label, built with plus
					// false.
					if (mccd.getResult().isOppositeTargetOrientation()) sb.append(" [REV]");
				} else {
					sb.append(" pending...");
				}
				lbl.setText(sb.toString());
			}
		} else {
			lbl.setText("--Calculating--");
		}

		JPanel innerPanel;
		// Plain stacking is used for self comparisons, pending results, or a logo that has not
		// loaded; only the remaining case gets the aligned panel, which needs the result's window
		// indices.
		if (mccd.isSelfVersusSelf() || !mccd.isCalculated() 
				|| !mccd.getTargetLabel().isLoaded()
				|| !mccd.getQueryLabel().isLoaded()) {
			if (mccd.isSelfVersusSelf()) {
				// A fresh empty label stands in for the query so the styling below leaves the
				// shared query label alone, and the one-cell grid shows only the target logo.
				colLabel = new JLabel();
				innerPanel = new JPanel(new GridLayout(1,1));				
			} else {
				innerPanel = new JPanel(new GridLayout(2,1));
			}
			
			// These setters act on label objects shared across cells, so the cell rendered last
			// decides their borders and colours.
			colLabel.setBorder(new EmptyBorder(0,0,2,0));
			rowLabel.setBorder(new EmptyBorder(2,0,0,0));
			rowLabel.setBackground(c.getBackground());
			rowLabel.setForeground(c.getForeground());
			colLabel.setBackground(c.getBackground());
			colLabel.setForeground(c.getForeground());
			innerPanel.setBackground(c.getBackground());
			innerPanel.setForeground(c.getForeground());
			
			if (!mccd.isSelfVersusSelf()) {
				innerPanel.add(colLabel);
			}
			
			// Adding a shared label here removes it from the panel of any earlier cell, since a
			// Swing component has only one parent.
			innerPanel.add(rowLabel);
		} else {
			innerPanel = new SelfPaintingAlignPanel(mccd);
		}

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(lbl, BorderLayout.NORTH);
		
		// The logos are attached only when both labels report isCurrentlyLoaded; otherwise a
		// placeholder fills the centre.
		if (mccd.getQueryLabel().isCurrentlyLoaded() && 
				mccd.getTargetLabel().isCurrentlyLoaded()) {
			mainPanel.add(innerPanel, BorderLayout.CENTER);
		} else {
			/**
			 * We need a stand in while the inner logos load, and
			 * then we will replace the place holder with the real deal.
			 */
			final AbstractMotifLogoLabel qL = mccd.getQueryLabel();
			final AbstractMotifLogoLabel tL = mccd.getTargetLabel();
			final JPanel outerPlaceHolder = new JPanel();
			mainPanel.add(outerPlaceHolder, BorderLayout.CENTER);
			JLabel placeHolder = new JLabel();
			placeHolder.setHorizontalAlignment(SwingConstants.CENTER);
			placeHolder.setVerticalAlignment(SwingConstants.CENTER);
			outerPlaceHolder.add(placeHolder);
			
			placeHolder.setIcon(new AnimatedIcon(StaticSettings.ICON_LOAD1));
			
			// The weak set gives each label at most one listener from this renderer, even though
			// this method runs on every repaint. Each listener swaps in the inner panel of the
			// cell rendered when it was added, once both labels are loaded.
			if (listenedLabels.add(qL)) qL.addListener(new UpdateListener() {
				@Override
				public void updated(Object o) {
					if (qL.isCurrentlyLoaded() && tL.isCurrentlyLoaded()) { 
						mainPanel.remove(outerPlaceHolder);
						mainPanel.add(innerPanel, BorderLayout.CENTER);
					}
				}
			});
			
			if (listenedLabels.add(tL)) tL.addListener(new UpdateListener() {
				@Override
				public void updated(Object o) {
					if (qL.isCurrentlyLoaded() && tL.isCurrentlyLoaded()) {
						mainPanel.remove(outerPlaceHolder);
						mainPanel.add(innerPanel, BorderLayout.CENTER);
					}
				}
			});
		}
		// Copies the selection-aware colours so the cell follows the table's selection styling.
		mainPanel.setBackground(c.getBackground());
		mainPanel.setForeground(c.getForeground());
		
		return mainPanel;
	}
	
	/**
	 * Paints the query and target logo labels directly, shifted so that
	 * their matching windows line up.
	 */
	public class SelfPaintingAlignPanel extends JPanel {
		/**
		 * Pixel offsets for the query and target logos, set by initLayout; at most one of them is
		 * non-zero.
		 */
		int lbl1shift = 0;
		int lbl2shift = 0;
		
		JLabel queryLabel;
		JLabel targetLabel;
		
		public SelfPaintingAlignPanel(MotifComparisonCellData mccd) {
			queryLabel = mccd.getQueryLabel();
			targetLabel = mccd.getTargetLabel();
			initLayout(mccd);
		}
		
		/**
		 * Paints the two logos directly with translated graphics instead of painting child
		 * components, undoing each translation so later drawing starts from the origin.
		 */
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.translate(lbl1shift, 0);
			queryLabel.paint(g2);
			g2.translate(-lbl1shift, 0);

			// The target logo is drawn one target-label height plus 2 pixels down, below the query
			// logo.
			int h = targetLabel.getHeight() + 2;
			g2.translate(lbl2shift, h);
			targetLabel.paint(g2);
			g2.translate(-lbl2shift, -h);
		}
		
		private void initLayout(MotifComparisonCellData mccd) {
			setLayout(new GridLayout(2, 1));
			
			JPanel queryPanel = new JPanel();
			queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));
			JPanel targetPanel = new JPanel();
			targetPanel.setLayout(new BoxLayout(targetPanel, BoxLayout.X_AXIS));

			MotifComparisonResult mcr = mccd.getResult();
			int[] colIndices = mcr.getQueryMotifWindows();
			int[] rowIndices = mcr.getTargetMotifWindows();
			final int baseWidth = MotifComparisonTableModel.baseWidth;
			Component box;
			
			// Both windows must span the same number of positions, since a single shift aligns
			// their starts.
			assert rowIndices[1] - rowIndices[0] == colIndices[1] - colIndices[0];
			// With baseWidth 15, a query window starting at 2 against a target starting at 5 gives
			// shift -3, so the query moves right by 45 pixels. A query start of 6 against a target
			// start of 1 gives shift 5, so the target moves right by 75 pixels.
			int shift = colIndices[0] - rowIndices[0];
			if (shift < 0) {
				lbl1shift = Math.abs(Math.abs(shift) * baseWidth);
				box = Box.createHorizontalStrut(Math.abs(shift) * baseWidth);
				queryPanel.add(box);
			} 
			if (shift > 0) {
				lbl2shift = shift * baseWidth;
				box = Box.createHorizontalStrut(shift * baseWidth);
				targetPanel.add(box);
			}
			
			// The struts and labels give the grid rows their layout sizes; the drawing itself is
			// done by paint above.
			queryPanel.add(mccd.getQueryLabel());
			targetPanel.add(mccd.getTargetLabel());

			add(queryPanel);
			add(targetPanel);
		}
	}
	
}
