package gui.menus.components.motif;

import annotations.motifs.SequenceMotif;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Used to display a Sequence Motif. Can toggle which orientation to display.
 * 
 * TODO does not show a good logo at position 10, letters get too cramped
 */
public class MotifLabel extends AbstractMotifLogoLabel {

	// constructors
	public MotifLabel(SequenceMotif motif, boolean loadImmediately) {
		super(motif, DEFAULT_HEIGHT, DEFAULT_POSITION_WIDTH, loadImmediately,
				false);
	}

	public MotifLabel(SequenceMotif motif, int height, int positionWidth,
			boolean loadImmediately) {
		super(motif, height, positionWidth, loadImmediately, false);
	}

	public MotifLabel(SequenceMotif motif, int height, int positionWidth,
			boolean loadImmediately, boolean startAsReverse) {
		super(motif, height, positionWidth, loadImmediately, startAsReverse);
	}

	// image manipulation and creating methods

	@Override
	protected BufferedImage buildImage(boolean reverseComplement) {
		if (!(motif instanceof SequenceMotif))
			throw new IllegalArgumentException(
					"Motif Label only supports Sequence Motifs!");
		SequenceMotif seqMotif = (SequenceMotif) motif;
		double[][] frequencyMatrix = reverseComplement ? motif
				.getReverseMatrix() : motif.getMatrix();
		double[] bits = seqMotif.getBitsPerPosition(false);
		// The reverse matrix runs in the opposite order, so the per-position bits are reversed to
		// keep bits[pos] aligned with its column.
		if (reverseComplement) {
			// reverse the bit array
			double[] rcBits = new double[bits.length];
			for (int i = 0; i < bits.length; i++)
				rcBits[i] = bits[bits.length - i - 1];
			bits = rcBits;
		}

		double maxBits = 2.0;
		for (int i = 0; i < bits.length; i++)
			maxBits = Math.max(bits[i], maxBits);

		BufferedImage motifLogo = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		Graphics2D g = motifLogo.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// background colour differs for the reverse complement
		if (reverseComplement)
			g.setColor(new Color(255, 240, 240));
		else
			g.setColor(new Color(255, 250, 205));

		g.fillRect(0, 0, imgWidth, imgHeight);

		// make the region for the motif logo
		g.setColor(Color.white);
		g.fillRect(insetLeft, insetTop, logoWidth, logoHeight);

		// draw the bottom X-axis
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(2));

		int axisCushion = 1;
		// The line starts one pixel left of the logo so the 2-pixel stroke covers the left corner.
		g.drawLine(insetLeft - axisCushion, insetTop + logoHeight + axisCushion, insetLeft
				+ logoWidth, insetTop + logoHeight + axisCushion);
		// go through and draw line marks on the x-axis and number them
		
		// two-digit column numbers are shifted left and drawn in a smaller font
		g.setFont(axisFont);
		int textCushion = 10;
		int hashSize = 1;
		
		for (int pos = 0; pos < frequencyMatrix.length; pos++) {
			int columnNumber = pos + 1;
			// With the default width of 25, column 1 is numbered at x 10 and its hash mark sits at
			// x 12.
			int textXPosition = (insetLeft + (positionWidth * pos))
					+ ((positionWidth) / 2) - 2;

			int hashXPosition = (insetLeft + (positionWidth * pos))
					+ ((positionWidth) / 2);

			// Two-digit numbers shift left a further positionWidth / 5. The smaller font set at
			// column 10 stays for every later column, since it is never reset.
			if (columnNumber > 9)
				textXPosition = textXPosition - (positionWidth / 5);
			
			// this will adjust the font when it gets too small
			if(columnNumber == 10)
				g.setFont(axisFont.deriveFont(8f));
			
			g.setStroke(new BasicStroke(1f));

			// draw the little dash under the motif logo (under the position)
			
			// very specifically set up for motif column widths that are between 6-11
			if (positionWidth < 12) {
				// number every other one when less than 12, every 5 when bit smaller
				int interval = positionWidth < 8 ? 5 : 2;
				
				// unnumbered positions only get a hash mark
				if ((pos + 1) % interval != 0) {
					// Unnumbered positions get a 2-pixel mark and numbered ones a 1-pixel mark. At
					// widths of 12 or more, every position is numbered.
					g.drawLine(hashXPosition, insetTop + logoHeight + axisCushion, 
							hashXPosition, insetTop + logoHeight + axisCushion + hashSize + 1);
					continue;
				}
			}
			// hash mark for a numbered position
			g.drawLine(hashXPosition, insetTop + logoHeight + axisCushion, 
					hashXPosition, insetTop + logoHeight + axisCushion + hashSize);

			// With an interval of 2, only odd pos values reach this point. The grey tint therefore
			// shows only when the interval is 5.
			Color c = (positionWidth < 12 && pos % 2 == 0) ? Color.DARK_GRAY
					: Color.BLACK;
			g.setPaint(c);

			// draw the number onto the graph
			g.drawString("" + columnNumber, textXPosition, insetTop + logoHeight
					+ textCushion);
		}

		// draw the motif logo
		for (int pos = 0; pos < frequencyMatrix.length; pos++) {
			int currentX = insetLeft + pos * positionWidth;

			double bit = bits[pos];
			// sort bases by ascending frequency so the most frequent is drawn on top
			Integer[] sortBases = new Integer[] { 0, 1, 2, 3 };
			final double[] freqs = frequencyMatrix[pos];
			Arrays.sort(sortBases, new Comparator<Integer>() {
				public int compare(Integer o1, Integer o2) {
					return Double.valueOf(freqs[o1]).compareTo(freqs[o2]);
				}
			});

			int currentY = 0;
			// Two bits fill the full logo height. One bit at height 100 gives a 50-pixel column,
			// and a base at frequency 0.25 there gets floor(12.5 + .5) = 13 pixels.
			double colHeight = bit / 2.0 * logoHeight;
			for (Integer base : sortBases) {
				double freq = frequencyMatrix[pos][base];
				// Zero-height letters are skipped because they would draw nothing.
				int letterHeight = (int) Math.floor(colHeight * freq + .5);
				if (letterHeight == 0)
					continue;
				Image image = getScaledImage(base, letterHeight);
				// Y grows downward, so subtracting the height stacked so far places each letter
				// above the previous ones. Each letter is rounded separately, so a stack can
				// differ from colHeight by a few pixels.
				g.drawImage(image, currentX,
						insetTop + logoHeight - currentY - letterHeight,
						null);
				currentY += letterHeight;
			}
		}
		return motifLogo;
	}

	// to test out label capabilities
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("LabelTest");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLocationRelativeTo(null);

				// make the motif first
				int[][] baseCounts = new int[2][4];
				// Two columns of counts out of 16: the first holds a single base, the second is
				// mixed.
				baseCounts[0] = new int[] { 16, 0, 0, 0 };
				baseCounts[1] = new int[] { 6, 6, 2, 2 };
				SequenceMotif motif = new SequenceMotif("Test Motif",
						baseCounts, 16, null);

				JPanel panel = new JPanel();
				panel.setPreferredSize(new Dimension(500, 500));

				JLabel label = new MotifLabel(motif, true);
				label.setBorder(new LineBorder(Color.black, 1));
				panel.add(label);

				frame.add(panel);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
