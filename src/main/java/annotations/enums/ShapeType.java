/*
 * Names the marker shapes for plot tracks and builds each one centred on the origin at a given
 * half-size.
 */
package annotations.enums;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.util.ShapeUtilities;

/**
 * Different shapes used in plot-tracks
 */
public enum ShapeType {
	Diamond, UpTriangle, DownTriangle, DiagonalCross, RegularCross, Circle, Square;
	public static Shape getShape(ShapeType type, float sizeOfHalf) {
		switch(type) {
			case Diamond: return ShapeUtilities.createDiamond(sizeOfHalf);
			case UpTriangle: return ShapeUtilities.createUpTriangle(sizeOfHalf);
			case DownTriangle: return ShapeUtilities.createDownTriangle(sizeOfHalf);
			// Arm length is three quarters of the half-size and thickness one quarter, so
			// sizeOfHalf 4 gives 3 and 1.
			case DiagonalCross: return ShapeUtilities.createDiagonalCross(sizeOfHalf-(sizeOfHalf/4), sizeOfHalf/4);
			case RegularCross: return ShapeUtilities.createRegularCross(sizeOfHalf, sizeOfHalf/3);
			// The bounding box runs from -sizeOfHalf to +sizeOfHalf, so size 5 gives a 10-by-10
			// box centred at 0,0.
			case Circle: return new Ellipse2D.Float(-sizeOfHalf, -sizeOfHalf, sizeOfHalf * 2, sizeOfHalf * 2);
			case Square: return new Rectangle2D.Float(-sizeOfHalf, -sizeOfHalf, sizeOfHalf * 2, sizeOfHalf * 2);
			default: return null;
		}
	}
}
