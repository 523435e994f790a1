package utilities.gui;

import java.awt.Color;

/**
 * 
 * This class is a color gradient between a min, mid and max color.
 * Once constructed, it only takes O(1) constant time to compute colors.
 * 
 * The 9 color values of the 3 colors can also be written as one string
 * for easy storing into disk or memory, and read back from it.
 * 
 */
public class ColorGradient {
	

	private static Color defaultMinColor = Color.RED;
	private static Color defaultMidColor = Color.WHITE;
	private static Color defaultMaxColor = Color.GREEN;
	private static Color defaultNullColor = new Color(20,20,20);
	// between minColor and mid1 = slot 0 to 1:  minToMid1
	// between mid1 and mid2 = slot 1 to 2: just midColor
	// between mid2 and maxColor = slot 2 to 3:  mid2ToMax
	
	public static ColorGradient getEditModeColorGradient() {
		// mid1 and mid2 are both 0.5, so the flat mid band is a single point.
		return new ColorGradient(new Double[] {0.0, 0.5, 0.5, 1.0}, 230, Color.YELLOW, Color.WHITE, Color.BLUE, defaultNullColor);
	}
	public static ColorGradient getGradientModeColorGradient(double minVal, double midVal, double maxVal) {
		// Mid is used as both mid1 and mid2, so the gradient has no flat middle band.
		return new ColorGradient(new Double[]{minVal, midVal, midVal, maxVal}, 255);
	}
	// Color gradient saves 3 colors: min, mid, and max  - keeps track of the alpha level
	private final int alpha;
	/**
	 * The four breakpoints min, mid1, mid2, max, expected in ascending order. The array passed in
	 * is kept as is, not copied.
	 */
	private final Double[] minMid1Mid2Max;
	private final double mid2ToMax;
	private final double minToMid1;

	private Color minColor;
	private Color midColor;
	private Color maxColor;
	private final Color nullColor;
	
	public  ColorGradient(Double[] minMid1Mid2Max, int alpha ) {
		this(minMid1Mid2Max, alpha, defaultMinColor, defaultMidColor, defaultMaxColor, defaultNullColor);
	}
	public  ColorGradient(Double[] minMid1Mid2Max, int alpha, Color minColor, Color midColor, Color maxColor, Color nullColor) {
		this.minMid1Mid2Max = minMid1Mid2Max;
		// If min equals mid1, no value can reach the min-to-mid1 ramp, so this span being zero
		// never causes a division by zero. The same holds for mid2ToMax.
		this.minToMid1 = minMid1Mid2Max[1] - minMid1Mid2Max[0];
		this.mid2ToMax = minMid1Mid2Max[3] - minMid1Mid2Max[2];
		this.alpha =alpha;
		this.minColor = minColor;
		this.midColor = midColor;
		this.maxColor = maxColor;

		// The null color always takes the gradient's alpha. Any alpha in the passed color is
		// dropped.
		this.nullColor = new Color(nullColor.getRed(), nullColor.getGreen(), nullColor.getBlue(), alpha);
	}
	
	public Color getColor(Integer value) { 
		if (value == null) return nullColor;
		return getColor(value.doubleValue());
	}
	public Color getColor(Double value) { 
		// NaN is treated like null, because NaN fails every comparison in interpolate.
		if (value==null || value.isNaN()) return nullColor;
		
		int r = interpolate(minColor.getRed(), midColor.getRed(), maxColor.getRed(),value);
		int g = interpolate(minColor.getGreen(), midColor.getGreen(), maxColor.getGreen(), value);
		int b = interpolate(minColor.getBlue(), midColor.getBlue(), maxColor.getBlue(), value);
		return new Color(r,g,b,alpha);
	}
	/**
	 * The mid band is checked first, then values are clamped at or beyond min and max, then the
	 * two ramps. Rounding is half up. With defaults and breakpoints {0,0.5,0.5,1}, the red channel
	 * at 0.75 gives floor(0.5+255-255*0.5)=128.
	 */
	private int interpolate(int c1, int c2, int c3,  double value) {
		// between mid 1 and mid2 = just mid, between min and mid1 = is min2mid, between mid 2 and max = max2mid
		if (value >= minMid1Mid2Max[1] && value <= minMid1Mid2Max[2])
			return c2;
		else if (value <= minMid1Mid2Max[0])
			return c1;
		else if (value >= minMid1Mid2Max[3])
			return c3;
		else if (value > minMid1Mid2Max[2])
			return (int) Math.floor(.5+ c2 + (c3 - c2) * ((value - minMid1Mid2Max[2])/mid2ToMax));
		else if (value < minMid1Mid2Max[1])
			return (int) Math.floor(.5 + c1 + (c2 - c1) * ((value - minMid1Mid2Max[0])/minToMid1));
			
		// Only reachable when a breakpoint is NaN. Any other value matches one of the branches
		// above.
		System.out.println("ERROR!");
		return 0;
	}


	public Color getMaxColor() {
		return maxColor;
	}

	public Color getMidColor() {
		return midColor;
	}

	public Color getMinColor() {
		return minColor;
	}
	public Double[] getMinMin2MidMax() {
		// Returns the stored array itself. The spans computed in the constructor are not
		// recomputed if it is changed.
		return minMid1Mid2Max;
	}
	public Double[] getMinMidMax() {
		// Mid is reported as the average of mid1 and mid2, e.g. {0,0.4,0.6,1} gives {0,0.5,1}.
		return new Double[]{minMid1Mid2Max[0], (minMid1Mid2Max[1]+minMid1Mid2Max[2])/2, minMid1Mid2Max[3]};
	}

	public void setColors(Color minColor, Color midColor, Color maxColor) {
		setMinColor(minColor);
		setMidColor(midColor);
		setMaxColor(maxColor);
		
	}
	public void setMinColor(Color minColor) {
		this.minColor = minColor;
		
	}

	public void setMidColor(Color midColor) {
		this.midColor = midColor;	
	}

	public void setMaxColor(Color maxColor) {
		this.maxColor = maxColor;
		
	}

	/**
	 * Writes nine components separated by "|". Alpha, the null color and the breakpoints are not
	 * written.
	 */
	public static String getConcatenatedColors(ColorGradient cg) {
		StringBuffer sb = new StringBuffer();
		sb.append(cg.getMinColor().getRed());sb.append("|");
		sb.append(cg.getMinColor().getGreen());sb.append("|");
		sb.append(cg.getMinColor().getBlue());sb.append("|");
		sb.append(cg.getMidColor().getRed());sb.append("|");
		sb.append(cg.getMidColor().getGreen());sb.append("|");
		sb.append(cg.getMidColor().getBlue());sb.append("|");
		sb.append(cg.getMaxColor().getRed());sb.append("|");
		sb.append(cg.getMaxColor().getGreen());sb.append("|");
		sb.append(cg.getMaxColor().getBlue());
		return sb.toString();
	}

	public static Color[] getColorsFromConcatentatedString(String s){
		// The pipe is escaped because split takes a regex. Any count other than nine returns null.
		String[] vals = s.split("\\|");
		if (vals.length != 9) {
			return null;
		}
		Color min;
		Color mid;
		Color max;
		try {
			// Components outside 0-255 make Color throw IllegalArgumentException, which is not
			// caught here. Only parse failures return null.
			min = new Color(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]));
			mid = new Color(Integer.parseInt(vals[3]), Integer.parseInt(vals[4]), Integer.parseInt(vals[5]));
			max =  new Color(Integer.parseInt(vals[6]), Integer.parseInt(vals[7]), Integer.parseInt(vals[8]));
		} catch (NumberFormatException e){
			return null;
		}
		return (new Color[] {min, mid, max});
	}
	
	
}
