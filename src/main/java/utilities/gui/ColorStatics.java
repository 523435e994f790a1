package utilities.gui;

import java.awt.Color;

/**
 * Named colors shared by tables, plots and color schemes.
 */
public class ColorStatics {

	public static final Color LIGHT_GREEN = new Color(200, 255, 200);
	public static final Color LIGHT_BLUE = new Color(180, 210, 255);
	public static final Color LIGHT_YELLOW = new Color(255, 255, 190);
	public static final Color DARK_RED = new Color(140, 0, 0);
	public static final Color DARK_BLUE = new Color(0, 0, 140);
	public static final Color VERY_LIGHT_GRAY = new Color(240, 240, 240);
	public static final Color VERY_LIGHT_BLUE = new Color(235, 242, 255);

	/** True when both colors have the same red, green, blue and alpha; false if either is null. */
	public static boolean colorsMatch(Color c1, Color c2) {
		if (c1 == null || c2 == null) return false;
		return c1.getRGB() == c2.getRGB();
	}
}
