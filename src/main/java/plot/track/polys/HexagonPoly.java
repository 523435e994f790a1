/*
 * Builds a hexagon whose ends both narrow to mid-height points, each taper 0.5% of the plot width.
 * Strand is ignored and no carets are requested.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class HexagonPoly implements PolygonMaker {
  private static double plotFractionForDirectional = .005;

  @Override
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels, boolean isPlusStrand) {
    // Capping at half the shape width lets the two tapers meet at most in the middle. A plot 1000
    // wide gives 5, but a shape 6 wide is capped at 3 and becomes a diamond.
    double offset = Math.min( plotFractionForDirectional * widthInPixels, (xRight - xLeft) / 2);
    GeneralPath area = new GeneralPath();
    area.moveTo((float) (xLeft + offset), (float) yBot);
    area.lineTo((float) xLeft, (float) ((yBot + yTop) / 2));
    area.lineTo((float) (xLeft + offset), (float) yTop);
    area.lineTo((float) (xRight - offset), (float) yTop);
    area.lineTo((float) xRight, (float) ((yBot + yTop) / 2));
    area.lineTo((float) (xRight - offset), (float) yBot);
    area.closePath();
    return area;
  }

  @Override
  public boolean wantsCarets() {
    return false;
  }
}
