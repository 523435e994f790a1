/*
 * Builds a five-point arrow pointing right for plus strand and left for minus strand, with the
 * taper sized from the plot width rather than the shape's. It asks for carets.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class DirectionalPoly implements PolygonMaker {
  /**
   * Static, so every instance uses the same 1% fraction.
   */
  private static double plotFractionForDirectional = .01;

  @Override
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels,
                                     boolean isPlusStrand) {
    // The cap keeps the point from passing the far edge: a plot 800 wide gives 8, but a shape only
    // 5 wide gets 5, and its rectangle part shrinks to nothing, leaving a triangle.
    double offset = Math.min( plotFractionForDirectional * widthInPixels, xRight - xLeft);
    GeneralPath area = new GeneralPath();
    if (isPlusStrand) {
      area.moveTo((float) xLeft, (float) yBot);
      area.lineTo((float) xLeft, (float) yTop);
      area.lineTo((float) (xRight - offset), (float) yTop);
      area.lineTo((float) xRight, (float) ((yBot + yTop) / 2));
      area.lineTo((float) (xRight - offset), (float) yBot);
      area.closePath();
    } else {
      area.moveTo((float) (xLeft + offset), (float) yBot);
      area.lineTo((float) xLeft, (float) ((yBot + yTop) / 2));
      area.lineTo((float) (xLeft + offset), (float) yTop);
      area.lineTo((float) xRight, (float) yTop);
      area.lineTo((float) xRight, (float) yBot);
      area.closePath();
    }
    return area;
  }

  @Override
  public boolean wantsCarets() {
    return true;
  }
}
