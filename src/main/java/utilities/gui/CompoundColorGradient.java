/*
 * Maps a value in 0 to 1 onto five colours by joining two ColorGradient instances at inflection2:
 * the lower one runs c1, c2, c3 and the upper one runs c3, c4, c5, so they meet at c3.
 */
package utilities.gui;

import java.awt.Color;

public class CompoundColorGradient {

	private final Color c1,c2,c3,c4,c5;
	private final double minMidMax[];
	private final ColorGradient cg1, cg2;
	
	
	public CompoundColorGradient(Color c1, Color c2, Color c3, Color c4, Color c5, double inflection1, double inflection2 ) {
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.c4 = c4;
		this.c5 = c5;
		this.minMidMax = new double[]{0, inflection2, 1};
		
		// inflection1 is used as a fraction of the lower span: with 0.5 and an inflection2 of 0.4,
		// c2 sits at 0.2, while c4 sits at 0.4 + 0.6 * 0.75 = 0.85.
		inflection1 = Math.min(inflection1, inflection2);
		double mid1 = inflection2*inflection1;
		double mid2 = inflection2 + (1-inflection2)*.75;
		Double[] mmm1 = new Double[]{0.0, mid1, mid1, inflection2}, mmm2 = new Double[]{inflection2, mid2, mid2, 1.0};
		
		cg1 = new ColorGradient(mmm1, 255, c1, c2, c3, Color.PINK);
		cg2 = new ColorGradient(mmm2, 255, c3, c4, c5, Color.PINK);
	}
	/**
	 * NaN fails this test and reaches cg2, which returns its pink null colour.
	 */
	public Color getColor(double val){
		if (val<=minMidMax[1])
			return cg1.getColor(val);
		
		return cg2.getColor(val);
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
	public Color getC4() {
		return c4;
	}
	public Color getC5() {
		return c5;
	}
	public double[] getMinMidMax() {
		return minMidMax;
	}
}
