package plot.utilities;

import java.awt.Color;

/**
 * The colors handed out, in this order, to the lines and tracks of a plot. All are dark or
 * saturated enough to stand out on the white plot background.
 */
public class ChartSeriesPaints {

	private static final Color[] COLORS = new Color[] {
		new Color(0, 0, 255),		// blue
		new Color(220, 0, 0),		// red
		new Color(0, 150, 0),		// green
		new Color(255, 130, 0),		// orange
		new Color(150, 0, 200),		// purple
		new Color(0, 170, 170),		// teal
		new Color(200, 0, 130),		// magenta
		new Color(120, 80, 20),		// brown
		new Color(100, 100, 100),	// grey
		new Color(0, 0, 130),		// navy
		new Color(130, 0, 0),		// maroon
		new Color(90, 130, 0),		// olive
		new Color(255, 90, 150),	// pink
		new Color(0, 110, 220)		// sky blue
	};

	/**
	 * Returns a new array on each call, so a caller may change it without affecting others.
	 */
	public static Color[] getColors() {
		return COLORS.clone();
	}
}
