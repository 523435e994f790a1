package utilities.gui;

import java.awt.Color;

/**
 * Hands out colors from a fixed list so that lines, tracks and windows shown together get
 * different colors. Each color counts how often it is in use: getColor gives the first color
 * used least, so every color is handed out once before any is handed out twice. Colors given back
 * or claimed are matched to the list with similar; colors not in the list are ignored.
 */
public class ColorPool {

	/** Colors closer than this in every channel count as the same color. */
	private static final int SIMILAR_TOLERANCE = 8;

	private final Color[] colors;
	private final int[] useCounts;

	public ColorPool(Color[] colors) {
		this.colors = colors;
		this.useCounts = new int[colors.length];
	}

	/** Takes the first of the least used colors and counts it as in use. */
	public synchronized Color getColor() {
		int best = 0;
		for (int i = 1; i < colors.length; i++) {
			if (useCounts[i] < useCounts[best]) best = i;
		}
		useCounts[best]++;
		return colors[best];
	}

	/** Counts the color as in use, e.g. one a saved setting already holds. */
	public synchronized void claimColor(Color c) {
		int index = indexOf(c);
		if (index >= 0) useCounts[index]++;
	}

	/** Counts one use of the color less, so it can be handed out again. */
	public synchronized void returnColor(Color c) {
		int index = indexOf(c);
		if (index >= 0 && useCounts[index] > 0) useCounts[index]--;
	}

	private int indexOf(Color c) {
		if (c == null) return -1;
		for (int i = 0; i < colors.length; i++) {
			if (similar(colors[i], c)) return i;
		}
		return -1;
	}

	/** True when red, green and blue each differ by less than a few steps; alpha is ignored. */
	public static boolean similar(Color c1, Color c2) {
		return Math.abs(c1.getRed() - c2.getRed()) < SIMILAR_TOLERANCE
				&& Math.abs(c1.getGreen() - c2.getGreen()) < SIMILAR_TOLERANCE
				&& Math.abs(c1.getBlue() - c2.getBlue()) < SIMILAR_TOLERANCE;
	}
}
