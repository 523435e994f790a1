/*
 * Holds how one motif's matches are drawn: shape, half-size, score cutoff, and a min/mid/max score
 * range with three colors. It maps scores to colors and to positions on a 0-to-1 scale.
 */
package gui.menus.util.compactPlot;

import annotations.enums.ShapeType;

import java.awt.Color;
import java.awt.Shape;

import utilities.gui.ColorGradient;

public class PromoterDrawSettings {


	private final ShapeType shapeType;
	private final float shapeSize;
	private final double cutoff;

	private final double[] minMidMaxScore;
	private final ColorGradient colorGradient;
	private final Color [] minMidMaxColor;
	
	public PromoterDrawSettings(ShapeType shapeType, float shapeHalfSize, double cutoff, double[] minMidMaxScore, Color[] minMidMaxColor) {
		this.shapeType=shapeType;
		this.shapeSize=shapeHalfSize;
		this.cutoff=cutoff;
		this.minMidMaxScore=minMidMaxScore;
		this.minMidMaxColor=minMidMaxColor;
		// The mid score is repeated as a gradient stop, so the gradient gets four stops for three
		// scores.
		this.colorGradient=new ColorGradient(new Double []{minMidMaxScore[0],minMidMaxScore[1],minMidMaxScore[1],minMidMaxScore[2]},255,minMidMaxColor[0],minMidMaxColor[1],minMidMaxColor[2],Color.BLACK);
	}

	public Shape getShape() {
		return ShapeType.getShape(this.shapeType, this.shapeSize);
	}



	/**
	 * Scales the score from 0 to 1 based on the min and max score; NaN gives 0.
	 */
	public double getScoreScaleOneRelativeToMinMax(double score) {
		if (Double.isNaN(score)) {return 0;}
		// Clamps into [min, max] before scaling: with min 0 and max 10, a score of 15 gives 1 and
		// 2.5 gives 0.25.
		score=Math.min(minMidMaxScore[2], Math.max(minMidMaxScore[0], score));
		return (score-minMidMaxScore[0])/(minMidMaxScore[2]-minMidMaxScore[0]);
	}



	public Color getColor(double score) {
		return colorGradient.getColor(score);
	}

	public float getShapeHalfSize() {
		return shapeSize;
	}
	public ShapeType getShapeType() {
		return shapeType;
	}

	public Color[] getMinMidMaxColors() {
		return minMidMaxColor;
	}
	

	public double[] getMinMidMaxScore() {
		return minMidMaxScore;
	}


	public Color getColorFromScale(double locationOnScale0to1) {
		return getColor(getValueFromScale(locationOnScale0to1));
	}


	public double getValueFromScale(double locationOnScale0to1) {
		double maxScore= this.minMidMaxScore[2];
		double minScore= this.minMidMaxScore[0];
		// Inverse of the scaling above without clamping: with min 0 and max 10, 0.25 gives 2.5;
		// the mid score is not used.
		return  minScore+(maxScore-minScore)*locationOnScale0to1;
	}


	public double getCutoff() {
		return cutoff;
	}
	


	
}
