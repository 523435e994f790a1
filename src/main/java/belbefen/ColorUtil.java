package belbefen;

import java.awt.Color;

/**
 * Static helpers that mix, darken and compare colors.
 */
public class ColorUtil {

	/** The even mix of the two colors. */
	public static Color blend(Color c1, Color c2) {
		return blend(c1, c2, 0.5);
	}

	/**
	 * Mixes the colors channel by channel (alpha too), taking ratio of c1 and the rest of c2:
	 * ratio 1 gives c1, ratio 0 gives c2.
	 */
	public static Color blend(Color c1, Color c2, double ratio) {
		double r1 = ratio;
		double r2 = 1.0 - ratio;
		return new Color(
				mix(c1.getRed(), c2.getRed(), r1, r2),
				mix(c1.getGreen(), c2.getGreen(), r1, r2),
				mix(c1.getBlue(), c2.getBlue(), r1, r2),
				mix(c1.getAlpha(), c2.getAlpha(), r1, r2));
	}

	private static int mix(int v1, int v2, double r1, double r2) {
		return (int) Math.max(0, Math.min(255, Math.round(v1 * r1 + v2 * r2)));
	}

	/**
	 * The color with each of red, green and blue lowered by the fraction (0.2 takes 20% off);
	 * alpha is kept.
	 */
	public static Color darker(Color c, double fraction) {
		double keep = 1.0 - fraction;
		return new Color(
				(int) Math.max(0, Math.round(c.getRed() * keep)),
				(int) Math.max(0, Math.round(c.getGreen() * keep)),
				(int) Math.max(0, Math.round(c.getBlue() * keep)),
				c.getAlpha());
	}

	/**
	 * The straight-line distance between the colors in red-green-blue space, scaled so that 0 is
	 * the same color and 1 is the distance from black to white.
	 */
	public static double colorDistance(Color c1, Color c2) {
		double dr = c1.getRed() - c2.getRed();
		double dg = c1.getGreen() - c2.getGreen();
		double db = c1.getBlue() - c2.getBlue();
		return Math.sqrt(dr * dr + dg * dg + db * db) / Math.sqrt(3 * 255.0 * 255.0);
	}
}
