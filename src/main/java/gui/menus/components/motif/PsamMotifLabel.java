/*
 * Draws affinity-motif logos as a component built on AbstractMotifLogoLabel. The constructors pass
 * the height, position width, load flag and starting orientation to that superclass. The
 * buildImage override uses the inherited layout fields (imgWidth, imgHeight, insets, logoWidth,
 * logoHeight, positionWidth, axisFont) and the scaled-glyph helpers. It places each base above or
 * below a midline by its deviation from the position average. Position markers use fixed integer
 * offsets, not fitted text. main shows a four-position sample motif in a frame.
 */
package gui.menus.components.motif;

import annotations.motifs.AffinityMotif;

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

public class PsamMotifLabel extends AbstractMotifLogoLabel {

	/**
	 * Uses DEFAULT_HEIGHT and DEFAULT_POSITION_WIDTH and starts in forward orientation.
	 */
	public PsamMotifLabel(AffinityMotif motif, boolean loadImmediately) {
		super(motif, DEFAULT_HEIGHT, DEFAULT_POSITION_WIDTH, loadImmediately, false);
	}

	public PsamMotifLabel(AffinityMotif motif, int height, int positionWidth, boolean loadImmediately) {
		super(motif, height, positionWidth, loadImmediately, false);
	}

	public PsamMotifLabel(AffinityMotif motif, int height, int positionWidth, boolean loadImmediately, boolean startAsReverse) {
		super(motif, height, positionWidth, loadImmediately, startAsReverse);
	}

	@Override
	protected BufferedImage buildImage(boolean reverseComplement) {
		// motif is held with a wider type, so the override checks it before calling
		// getAvgByPosition, which only AffinityMotif provides.
		if (!(motif instanceof AffinityMotif)) {
			throw new IllegalArgumentException("Motif Label only supports Sequence Motifs!");
		}
		AffinityMotif affMotif = (AffinityMotif)motif;

		double[][] matrix = reverseComplement ? motif.getReverseMatrix() : motif.getMatrix();
		// The averages are reversed so that entry pos matches column pos of the reverse matrix.
		double[] matrixAvg = affMotif.getAvgByPosition();
		if (reverseComplement) {
			double[] rc = new double[matrixAvg.length];
			for (int i=0; i<matrixAvg.length; i++) {
				rc[i] = matrixAvg[matrixAvg.length - i - 1];
			}
			matrixAvg = rc;
		}

		BufferedImage motifLogo = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = ((Graphics2D)motifLogo.getGraphics());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Set the background to a pale yellow (pale red for the reverse complement)
		if (reverseComplement) {
			g.setColor(new Color(255, 240, 240));
		} else {
			g.setColor(new Color(255, 250, 205));
		}
		g.fillRect(0, 0, imgWidth, imgHeight);

		g.setColor(Color.white);
		g.fillRect(insetLeft, insetTop, logoWidth, logoHeight);

		// Separate the positive and negative bits with a line
		int axisCushion = 1;
		// The line lies one pixel below the centre of the logo area; positive letters end on it,
		// and negative ones begin just under it.
		int yMidLine = (int)Math.round(insetTop + logoHeight/2.0 + axisCushion);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1));
		g.drawLine(insetLeft - axisCushion, yMidLine, insetLeft + logoWidth, yMidLine);

		// Draw position markers underneath
		g.setFont(axisFont);
		// Label baselines sit 10 px below the bottom of the logo area; ticks are 1 px long.
		int textCushion = 10;
		int hashSize = 1;
		for (int pos=0; pos<matrix.length; pos++) {

			int columnNumber = pos + 1;
			// The text starts 2 px left of the column centre, and from column 10 on it moves a
			// further positionWidth / 5. For example, with positionWidth 25 and insetLeft 0,
			// column 10 has its tick at 237 and its text at 230.
			int textXPosition = insetLeft+pos*positionWidth + positionWidth/2 - 2;
			int hashXPosition = insetLeft+pos*positionWidth + positionWidth/2;

			if (columnNumber > 9) {
				textXPosition -= positionWidth/5;
			}
			// The font stays at 8pt for every later column, because setFont is never reset inside
			// the loop.
			if (columnNumber == 10) {
				g.setFont(axisFont.deriveFont(8.0f));
			}

			g.setStroke(new BasicStroke(1));
			g.drawLine(hashXPosition, insetTop+logoHeight+axisCushion, hashXPosition, insetTop+logoHeight+axisCushion+hashSize);
			g.drawString(""+columnNumber, textXPosition, insetTop+logoHeight+textCushion);
		}

		for (int pos=0; pos<matrix.length; pos++) {
			// positionWidth is an int, so columns start at exact multiples and glyphs get the
			// helpers' width with no rounding drift.
			int currentX = insetLeft+pos*positionWidth;
			double avg = matrixAvg[pos];

			double[] scores = new double[4];
			int[] pixels = new int[4];
			double sumOfPositiveScores = 0;
			int sumOfPositivePixels = 0;
			for (int base=0; base<scores.length; base++) {
				double score = matrix[pos][base] - avg;
				scores[base] = score;
				if (score > 0) {
					sumOfPositiveScores += score;
					// The same scaling as the static renderer: with logoHeight 70, a score of 0.5
					// gives 17 px above the line and a score of -0.5 gives 18 px below it.
					pixels[base] = (int)Math.round((score/2)*(logoHeight-1));
					sumOfPositivePixels += pixels[base];
				} else {
					pixels[base] = (int)Math.round((Math.abs(score)/2)*logoHeight);
				}
			}

			// Order bases from highest to lowest value
			Integer sortBases[] = {0, 1, 2, 3};
			final double[] deltaGGs = matrix[pos];
			// Highest raw value first; since each base has the same average subtracted, all
			// positive letters come before the negative ones.
			Arrays.sort(sortBases, new Comparator<Integer>() {
				@Override
				public int compare(Integer arg0, Integer arg1) {
					return new Double(deltaGGs[arg1]).compareTo(deltaGGs[arg0]);
				}
			});

			// Positive bases are stacked above the mid line, negative ones below it
			int currentY = yMidLine - sumOfPositivePixels;
			boolean prevWasPositive = false;
			for (Integer base : sortBases) {
				int numPixels = pixels[base];
				if (numPixels == 0) {continue;}
				boolean positive = scores[base] > 0;
				if (positive) {
					prevWasPositive = true;
				} else if (prevWasPositive) {
					currentY++;
					prevWasPositive = false;
				}
				Image image = positive ? getScaledImage(base, numPixels) : getScaledTransparentImage(base, numPixels);
				g.drawImage(image, currentX, currentY, null);
				currentY += numPixels;
			}
		}

		return motifLogo;
	}

	/**
	 * Test harness: builds the frame on the event dispatch thread, as Swing requires.
	 */
	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame ("LabelTest");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLocationRelativeTo(null);

				double[][] matrix = new double[4][4];
				matrix[0] = new double[] {1.0, 0.0, 0.0, 0.0};
				matrix[1] = new double[] {1.0, 1.0, 1.0, 1.0};
				matrix[2] = new double[] {1.0, 0.5, 0.5, 0.1};
				matrix[3] = new double[] {0.1, 0.4, 0.8, 1.0};
				AffinityMotif motif = new AffinityMotif(matrix, "Test Motif");
				JPanel panel = new JPanel();
				panel.setPreferredSize(new Dimension(500, 500));
				// Passes loadImmediately = true, so the label is built with its image requested at
				// construction.
				JLabel label = new PsamMotifLabel(motif, true);
				label.setBorder(new LineBorder(Color.black, 1));
				panel.add(label);
				frame.add(panel);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
