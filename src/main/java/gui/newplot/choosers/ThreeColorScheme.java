/*
 * Defines named three-stop color gradients, each with a display label that toString returns. Two
 * static lists choose which schemes, and in what order, the track chooser and the promoter plotter
 * offer; both put custom first. getMatchingScheme maps a three-color array back to a scheme by
 * comparing stops with ColorStatics.colorsMatch, falling back to custom when nothing matches.
 */
package gui.newplot.choosers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import belbefen.ColorUtil;

import utilities.gui.ColorStatics;

public enum ThreeColorScheme {

	yor("yellow --> orange --> red", Color.yellow, Color.orange, Color.red), 
	ybg("yellow --> blue --> green", Color.yellow, Color.blue, Color.green), 
	oyg("orange --> yellow --> green", Color.orange,Color.yellow, Color.green), 
	ryg("red --> yellow --> green", Color.red, Color.yellow, Color.green), 
	pydg("pale yellow --> dark green", ColorStatics.LIGHT_YELLOW, ColorUtil.blend(Color.green, Color.yellow), 
			new Color(0,150,0)), 
	lgdg("light green --> dark green", ColorStatics.LIGHT_GREEN, Color.green, new Color(0,150,0)), 
	wgb("white --> grey --> black", Color.white, new Color(125,125,125), Color.black), 
	bgw("black --> grey --> white", Color.black, new Color(125,125,125), Color.white), 
	rwg("red --> white --> green", Color.red, Color.white, Color.green),
	gwr("green --> white --> red", Color.green, Color.white, Color.red),
	bwy("blue --> white --> yellow", Color.blue, Color.white, Color.yellow),
	ywb("yellow --> white --> blue", Color.yellow, Color.white, Color.blue),
	/**
	 * A scheme whose stops are all null is not matched by getMatchingScheme; a single null
	 * stop in other schemes would be skipped during comparison.
	 */
	gradient("white --> track color", null, null, null), //these will be filled in custom
	custom("custom", null, null, null);

	private final String name;
	private final Color c1;
	private final Color c2;
	private final Color c3;
	
	ThreeColorScheme(String name, Color c1, Color c2, Color c3) {
		this.name = name;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}
	

	public Color getC1() {
		return c1;
	}

	public Color getC2() {
		return c2;
	}


	public Color getC3() {
		return c3;
	}
	
	/**
	 * Builds a fresh array on each call, so callers can change it without touching the enum
	 * constants.
	 */
	public Color[] getColors() {
		return new Color[] {c1, c2, c3};
	}
	
	public static List<ThreeColorScheme> getSortedListForTrackChooser() {
		List<ThreeColorScheme> list = new ArrayList<ThreeColorScheme>();
		list.add(custom);
		list.add(gradient);
		list.add(rwg);
		list.add(gwr);
		list.add(bwy);
		list.add(ywb);
		return list;
	}
	
	public static List<ThreeColorScheme> getSortedListForPromoterPlotter() {
		List<ThreeColorScheme> list = new ArrayList<ThreeColorScheme>();
		list.add(custom);
		list.add(yor);
		list.add(oyg);
		list.add(ybg);
		list.add(ryg);
		list.add(pydg);
		list.add(lgdg);
		list.add(wgb);
		list.add(bgw);
		return list;
	}
	
	public static ThreeColorScheme getMatchingScheme(Color[] testColors) {
		// A null array, an array whose length is not three, or a null first color gives custom
		// without any comparison.
		if (testColors == null || testColors.length != 3 || testColors[0] == null)
			return ThreeColorScheme.custom;
		
		// Schemes are tried in declaration order and the first match wins; for example, {red,
		// white, green} reaches rwg after the earlier schemes fail on their first stop.
		for (ThreeColorScheme scheme : values()) {
			Color[] schemeColors = scheme.getColors();
			// Skips gradient and custom, whose stops are all null and would otherwise match any
			// input.
			if (scheme.c1 == null && scheme.c2 == null && scheme.c3 == null)
				continue;

			boolean match = true;
			for (int i = 0; i < schemeColors.length; i++) {
				// A null stop in a scheme acts as a wildcard, so only the non-null stops must
				// match.
				if (schemeColors[i] != null && !ColorStatics.colorsMatch(schemeColors[i], testColors[i])) {
					match = false;
					break;
				}
			}

			if (match)
				return scheme;
		}
		return ThreeColorScheme.custom;
	}


	@Override
	public String toString() {
		return name;
	}
}
