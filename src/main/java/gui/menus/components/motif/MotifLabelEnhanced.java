/*
 * Renders DNA motif logos into BufferedImages through static methods, using letter glyphs loaded
 * once by the class initializer. buildImage sends AffinityMotif instances to buildAffinityImage.
 * That method draws each base above or below a midline according to how far its value sits from
 * the position average. Every other ScorableSeq gets a stack of letters whose total height follows
 * bits per position. Both paths share the same steps: work out insets and width, paint the
 * background, optionally draw a gradient title whose font shrinks to fit, and optionally draw
 * numbered position markers.
 */
package gui.menus.components.motif;

import annotations.motifs.AffinityMotif;
import annotations.motifs.ScorableSeq;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import settings.StaticSettings;

/**
 * Displays motif logos, with the option of showing the axis labels and title
 */
public class MotifLabelEnhanced extends JLabel {

	/**
	 * Upper limits on the title and marker bands; the actual inset is the smaller of this value
	 * and a fraction of the height, so with a height of 30 the title band is round(30/3) = 10
	 * rather than 15.
	 */
	static int INSET_TOP_FOR_TITLE = 15;
	static int INSET_BOT_FOR_Y_AXIS_LABELS = 15;
	
	static int DEFAULT_POSITION_WIDTH = 25;
	static int DEFAULT_HEIGHT = 100;
	
	/**
	 * Index i pairs bases[i] with baseImages[i], baseTransparentImages[i] and column i of each
	 * motif matrix row, so the four arrays and the matrix columns must keep the same A, C, G, T
	 * order.
	 */
	static String[] bases = {"A", "C", "G", "T"};
	static BufferedImage[] baseImages = new BufferedImage[4];
	/**
	 * Faded copies of baseImages, built in the static block, used for below-midline letters in
	 * affinity logos.
	 */
	static BufferedImage[] baseTransparentImages = new BufferedImage[4];
	static ImageIcon loadingIcon;
	
	static {
		// Loads the four glyphs and the loading icon from the classpath; a failed read is logged
		// and leaves baseImages null. FileNotFoundException is a subclass of IOException and is
		// handled the same way.
		try {
			baseImages[0] = ImageIO.read(MotifLabelEnhanced.class.getResource(StaticSettings.ICON_PATH+"baseA.png"));
			baseImages[1] = ImageIO.read(MotifLabelEnhanced.class.getResource(StaticSettings.ICON_PATH+"baseC.png"));
			baseImages[2] = ImageIO.read(MotifLabelEnhanced.class.getResource(StaticSettings.ICON_PATH+"baseG.png"));
			baseImages[3] = ImageIO.read(MotifLabelEnhanced.class.getResource(StaticSettings.ICON_PATH+"baseT.png"));
			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Scales only the alpha band, by 0.35, with zero offsets, so colours stay the same and
			// each glyph becomes partly transparent.
			RescaleOp op = new RescaleOp(new float[] {1f, 1f, 1f, 0.35f}, new float[4], hints);
			for (int i=0; i<4; i++) {
				baseTransparentImages[i] = op.filter(baseImages[i], null);
			}
			loadingIcon = new ImageIcon(ImageIO.read(MotifLabelEnhanced.class.getResource(StaticSettings.ICON_PATH+"Loading.png")));
		} catch (FileNotFoundException e) {
			baseImages = null;
			Logger.getLogger("log").log(Level.SEVERE, "Motif Label", e);
			e.printStackTrace();
		} catch (IOException e) {
			baseImages = null;
			Logger.getLogger("log").log(Level.SEVERE, "Motif Label", e);
			e.printStackTrace();
		}
	}

	/**
	 * Draws an affinity logo: each base's height is proportional to its matrix value minus the
	 * position average. Positive deviations are stacked in full colour above the midline, and
	 * negative ones in faded colour below it.
	 */
	private static BufferedImage buildAffinityImage(AffinityMotif motif, int width, int height, boolean isFixedWidth, boolean drawTitle, boolean drawPositionMarkers, boolean reverseComplement) {
		int numColumns = motif.getLength();
		Font axisFont =  new Font("Courier", Font.BOLD, 10);

		
		int imgHeight = height;
		// Scale up the inset proportionately with smaller images
		int insetTop = drawTitle ? Math.min((int)Math.round((double)(height)/3), INSET_TOP_FOR_TITLE) : 0;
		// The marker band is capped at half the height or 15; for example a height of 100 gives
		// 15, and a height of 20 gives 10.
		int insetBottom = drawPositionMarkers ? Math.min((int)Math.round((double)height/2), INSET_BOT_FOR_Y_AXIS_LABELS) : 0;
		int insetLeft = 0;
		int insetRight = 0;

		// With a fixed width, width is the whole image width and columns share it; otherwise width
		// is per column. For example, 8 columns at width 25 give 200 px at 25 per column, while a
		// fixed 100 gives 12.5 per column.
		int imgWidth = isFixedWidth ? width : width*numColumns + insetLeft + insetRight;
		double pixelsPerPosition = (double)(imgWidth - insetLeft - insetRight)/numColumns;

		int logoHeight = imgHeight - insetTop - insetBottom;
		int logoWidth = imgWidth - insetLeft - insetRight;

		BufferedImage motifLogo = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = ((Graphics2D)motifLogo.getGraphics());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		double[][] matrix;
		if (!reverseComplement) {
			matrix = motif.getMatrix();
		} else {
			matrix = motif.getReverseMatrix();
		}
		// The averages are reversed so that entry pos lines up with column pos of the reverse
		// matrix.
		double[] avg = motif.getAvgByPosition();
		if (reverseComplement) {
			double[] rc = new double[avg.length];
			for (int i=0; i<avg.length; i++) {
				rc[i] = avg[avg.length - i - 1];
			}
			avg = rc;
		}

		// Set the background to a pale yellow (pale red for the reverse complement)
		if (reverseComplement) {
			g2.setColor(new Color(255, 240, 240));
		} else {
			g2.setColor(new Color(255, 250, 205));
		}
		// The whole image is painted in the tint first and then the logo area in white, so the
		// tint only shows in the title and marker bands.
		g2.fillRect(0, 0, imgWidth, imgHeight);
		g2.setColor(Color.white);
		g2.fillRect(insetLeft, insetTop, logoWidth, logoHeight);

		if (drawTitle) {
			// A black-to-dark-blue gradient fills the title band, leaving its last row uncovered.
			GradientPaint grad = new GradientPaint(0, 0, Color.BLACK, imgWidth, insetTop, new Color(0, 0, 100));
			g2.setPaint(grad);
			g2.fillRect(0, 0, imgWidth, insetTop-1);

			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect(0, 0, imgWidth, insetTop-1);

			// Draw the identifying label
			g2.setColor(Color.WHITE);
			// The font starts at 80% of the band (15 gives 12.0) and shrinks by 0.1 until the name
			// fits within imgWidth - 3. The loop stops at 3pt even if the name still does not fit.
			float fontSize = insetTop*0.8f;
			String name = motif.getName();
			double maxSize = imgWidth - 3;
			Font titleFont = new Font("SansSerif", Font.BOLD, 13);
			boolean done = false;
			while (! done) {
				FontMetrics fm = g2.getFontMetrics(titleFont.deriveFont(fontSize));
				double w = TextFormattingUtilities.getTextBounds(name, g2, fm).getBounds2D().getWidth();
				if (w <= maxSize || fontSize <= 3f) {
					done = true;
				} else {
					fontSize = (float)(fontSize - 0.1);
				}
			}

			g2.setFont(titleFont.deriveFont(fontSize));
			g2.setColor(Color.WHITE);
			TextFormattingUtilities.drawString(name, g2, 3f, insetTop-1, TextAnchor.BOTTOM_LEFT);
		}

		// Separate the positive and negative bits with a line

		int axisCushion = 1;
		// The midline sits one pixel below the centre of the logo area. For example, height 100
		// with a title and markers gives insets of 15 and 15 and a logoHeight of 70, so yMidLine =
		// round(15 + 35 + 1) = 51.
		int yMidLine = (int)Math.round(insetTop + logoHeight/2.0 + axisCushion);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1));
		g2.drawLine(insetLeft - axisCushion, yMidLine, insetLeft + logoWidth, yMidLine);

		// Draw position markers underneath
		if (drawPositionMarkers) {
			int hashSize = 2;
			// The space left for label text after the axis cushion and tick: an inset of 15 gives
			// 12 px and a starting font size of 9.6.
			int pixelHeightAvailable = insetBottom - axisCushion - hashSize;
			float maxFontSize = pixelHeightAvailable*0.8f;
			g2.setFont(axisFont.deriveFont(maxFontSize));

			String[] numbers = new String[numColumns];
			float[] xVals = new float[numColumns];
			double xOffset = pixelsPerPosition/2;
			for (int i=0; i<numColumns; i++) {
				numbers[i] = ""+(i+1);
				// Each label is centred in its column at insetLeft + (i + 0.5) *
				// pixelsPerPosition, for example 12.5, 37.5 and so on at 25 px per column.
				xVals[i] = (float)(insetLeft + xOffset + (i*pixelsPerPosition));
			}
			// TextFormattingUtilities picks a font size for each label, bounded above by
			// maxFontSize and below by min(6, maxFontSize), in steps of 0.1. The returned array
			// drives the loop below.
			Float[] fontSizes = TextFormattingUtilities.resizeText(numbers, xVals, TextAnchor.CENTER, g2, axisFont, maxFontSize, Math.min(6f, maxFontSize), 0.1f);
			int yValForLine = insetTop + logoHeight + axisCushion;
			int yValForText = insetTop + logoHeight + axisCushion + hashSize;
			g2.setStroke(new BasicStroke(1));
			for (int i=0; i<fontSizes.length; i++) {
				g2.setFont(axisFont.deriveFont(fontSizes[i]-0.1f));
				g2.drawLine(Math.round(xVals[i]), yValForLine, Math.round(xVals[i]), yValForLine+hashSize);
				TextFormattingUtilities.drawString(numbers[i], g2, xVals[i], yValForText , TextAnchor.TOP_CENTER);
			}
		}

		for (int pos=0; pos<matrix.length; pos++) {

			int currentX = (int)Math.round(insetLeft + pos*pixelsPerPosition);
			double[] scores = new double[4];
			int[] pixels = new int[4];
			double sumOfPositiveScores = 0;
			int sumOfPositivePixels = 0;
			for (int base=0; base<scores.length; base++) {
				// A positive score takes score / 2 of (logoHeight - 1) pixels, and a negative one
				// |score| / 2 of logoHeight. With logoHeight 70, a score of 0.5 gives round(17.25)
				// = 17, and a score of -0.5 gives round(17.5) = 18.
				double score = matrix[pos][base] - avg[pos];
				scores[base] = score;
				if (score > 0) {
					sumOfPositiveScores += score;
					pixels[base] = (int)Math.round((score/2)*(logoHeight-1));
					sumOfPositivePixels += pixels[base];
				} else {
					pixels[base] = (int)Math.round((Math.abs(score)/2)*logoHeight);
				}
			}
            // Order bases from highest to lowest value
            Integer sortBases[] = {0, 1, 2, 3};
            // Sorting by raw value, highest first, gives the same order as sorting by score,
            // because every base in the column has the same average subtracted. This puts all
            // positive letters before the negative ones.
            final double[] deltaGGs = matrix[pos];
            Arrays.sort(sortBases, new Comparator<Integer>() {
				public int compare(Integer arg0, Integer arg1) {
					return new Double(deltaGGs[arg1]).compareTo(deltaGGs[arg0]);
				}
			});
            
            // Positive bases are stacked above the mid line, negative ones below it
            int currentY = yMidLine - sumOfPositivePixels;
            // Starting at yMidLine minus the total positive height makes the positive letters end
            // exactly on the midline. The first negative letter after a positive one is pushed
            // down 1 px to clear the line, and letters of zero height are skipped.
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
                Image image = positive ? getScaledImage(base, numPixels, pixelsPerPosition) : getScaledTransparentImage(base, numPixels, pixelsPerPosition);
                g2.drawImage(image, currentX, currentY, null);
                currentY += numPixels;
            }
		}
		return motifLogo;
	}

	/**
	 * Public entry point: AffinityMotif goes to the affinity renderer; any other motif is drawn as
	 * an information logo, with letters stacked up from the axis and scaled by frequency and bits.
	 */
	public static BufferedImage buildImage(ScorableSeq motif, int width, int height, boolean isFixedWidth, boolean drawTitle, boolean drawPositionMarkers, boolean reverseComplement) {
		
		if (motif instanceof AffinityMotif) {
			return buildAffinityImage((AffinityMotif)motif, width, height, isFixedWidth, drawTitle, drawPositionMarkers, reverseComplement);
		}
		
		int numColumns = motif.getLength();
		Font axisFont =  new Font("Courier", Font.BOLD, 10);

		int imgHeight = height;
		// Scale up the inset proportionately with smaller images
		int insetTop = drawTitle ? Math.min((int)Math.round((double)(height)/3), INSET_TOP_FOR_TITLE) : 0;
		int insetBottom = drawPositionMarkers ? Math.min((int)Math.round((double)height/2), INSET_BOT_FOR_Y_AXIS_LABELS) : 0;
		int insetLeft = 0;
		int insetRight = 0;

		int imgWidth = isFixedWidth ? width : width*numColumns + insetLeft + insetRight;
		double pixelsPerPosition = (double)(imgWidth - insetLeft - insetRight)/numColumns;

		int logoHeight = imgHeight - insetTop - insetBottom;
		int logoWidth = imgWidth - insetLeft - insetRight;

		BufferedImage motifLogo = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = ((Graphics2D)motifLogo.getGraphics());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		/* Do Bits Per Position stuff here */
		double[][] frequencyMatrix;
		if (!reverseComplement) {
			frequencyMatrix = motif.getMatrix();
		} else {
			frequencyMatrix = motif.getReverseMatrix();
		}
		// The bits are reversed under reverse complement so that bits[pos] matches column pos of
		// the reverse matrix.
		double[] bits = motif.getBitsPerPosition(false);
		if (reverseComplement) {
			double[] rcBits = new double[bits.length];
			for (int i=0; i<bits.length; i++) {
				rcBits[i] = bits[bits.length - i - 1];
			}
			bits = rcBits;
		}

		// Find the maximum bits in all columns
		double maxBits = 2;
		for (int i=0; i<bits.length; i++) {
			maxBits = Math.max(bits[i], maxBits);
		}

		// Set the background to a pale yellow (pale red for the reverse complement)
		if (reverseComplement) {
			g2.setColor(new Color(255, 240, 240));
		} else {
			g2.setColor(new Color(255, 250, 205));
		}
		g2.fillRect(0, 0, imgWidth, imgHeight);
		g2.setColor(Color.white);
		g2.fillRect(insetLeft, insetTop, logoWidth, logoHeight);

		if (drawTitle) {
			GradientPaint grad = new GradientPaint(0, 0, Color.BLACK, imgWidth, insetTop, new Color(0, 0, 100));
			g2.setPaint(grad);
			g2.fillRect(0, 0, imgWidth, insetTop-1);

			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect(0, 0, imgWidth, insetTop-1);

			// Draw the identifying label
			g2.setColor(Color.WHITE);
			float fontSize = insetTop*0.8f;
			String name = motif.getName();
			double maxSize = imgWidth - 3;
			Font titleFont = new Font("SansSerif", Font.BOLD, 13);
			boolean done = false;
			while (! done) {
				FontMetrics fm = g2.getFontMetrics(titleFont.deriveFont(fontSize));
				double w = TextFormattingUtilities.getTextBounds(name, g2, fm).getBounds2D().getWidth();
				if (w <= maxSize || fontSize <= 3f) {
					done = true;
				} else {
					fontSize = (float)(fontSize - 0.1);
				}
			}

			g2.setFont(titleFont.deriveFont(fontSize));
			g2.setColor(Color.WHITE);
			TextFormattingUtilities.drawString(name, g2, 3f, insetTop-1, TextAnchor.BOTTOM_LEFT);
		}

		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(2));
		int axisCushion = 1;
		// A 2 px baseline just below the logo area, which the letter stacks rest against.
		g2.drawLine(insetLeft - axisCushion, insetTop + logoHeight + axisCushion, insetLeft + logoWidth, insetTop + logoHeight + axisCushion);
		// Draw position markers underneath
		if (drawPositionMarkers) {
			int hashSize = 2;
			int pixelHeightAvailable = insetBottom - axisCushion - hashSize;
			float maxFontSize = pixelHeightAvailable*0.8f;
			g2.setFont(axisFont.deriveFont(maxFontSize));

			String[] numbers = new String[numColumns];
			float[] xVals = new float[numColumns];
			double xOffset = pixelsPerPosition/2;
			for (int i=0; i<numColumns; i++) {
				numbers[i] = ""+(i+1);
				xVals[i] = (float)(insetLeft + xOffset + (i*pixelsPerPosition));
			}
			Float[] fontSizes = TextFormattingUtilities.resizeText(numbers, xVals, TextAnchor.CENTER, g2, axisFont, maxFontSize, Math.min(6f, maxFontSize), 0.1f);
			int yValForLine = insetTop + logoHeight + axisCushion;
			int yValForText = insetTop + logoHeight + axisCushion + hashSize;
			g2.setStroke(new BasicStroke(1));
			for (int i=0; i<fontSizes.length; i++) {
				g2.setFont(axisFont.deriveFont(fontSizes[i]-0.1f));
				g2.drawLine(Math.round(xVals[i]), yValForLine, Math.round(xVals[i]), yValForLine+hashSize);
				TextFormattingUtilities.drawString(numbers[i], g2, xVals[i], yValForText , TextAnchor.TOP_CENTER);
			}
		}

		for (int pos=0; pos<frequencyMatrix.length; pos++) {

			int currentY = 0;
			int currentX = (int)Math.round(insetLeft + pos*pixelsPerPosition);

			double bit = bits[pos];
			// Column height maps 2 bits to the full logo height; for example, 1.5 bits with
			// logoHeight 70 gives 52.5 px.
			double colHeight = (bit / 2.0d) * logoHeight;
            // Stack letters from lowest to highest frequency, starting at the bottom
            Integer sortBases[] = {0, 1, 2, 3};
			final double[] freqs = frequencyMatrix[pos];
            // Ascending order by frequency, so the most frequent base is drawn last and ends up on
            // top of the stack.
            Arrays.sort(sortBases, new Comparator<Integer>() {
				public int compare(Integer arg0, Integer arg1) {
					return new Double(freqs[arg0]).compareTo(freqs[arg1]);
				}
			});

			for (Integer base : sortBases) {
                double freq = frequencyMatrix[pos][base];
				// Rounds half up: a frequency of 0.7 in a 52.5 px column gives floor(36.75 + 0.5)
				// = 37. Letters that round to 0 are skipped.
				int letterHeight = (int)Math.floor(colHeight*freq + 0.5);
                if (letterHeight == 0) {continue;}
                Image image = getScaledImage(base, letterHeight, pixelsPerPosition);
                // y is measured upward from the bottom of the logo area: each letter's top is the
                // bottom edge minus the height already stacked minus its own height.
                g2.drawImage(image, currentX, insetTop+logoHeight - currentY - letterHeight, null);
                currentY += letterHeight;
            }
		}
		return motifLogo;
	}

	/**
	 * The glyph width is pixelsPerPosition rounded half up (12.5 becomes 13), and column x
	 * positions are rounded separately. Neighbouring letters can therefore overlap or leave a 1 px
	 * gap.
	 */
	private static Image getScaledImage(int baseIndex, int height, double pixelsPerPosition) {
		return baseImages[baseIndex].getScaledInstance((int)Math.round(pixelsPerPosition), height, Image.SCALE_SMOOTH);
	}

	private static Image getScaledTransparentImage(int baseIndex, int height, double pixelsPerPosition) {
		return baseTransparentImages[baseIndex].getScaledInstance((int)Math.round(pixelsPerPosition), height, Image.SCALE_SMOOTH);
	}
}
