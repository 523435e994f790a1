/*
 * Builds a six-point hexagon whose ends both narrow to mid-height points, each taper being 10% of
 * the shape's pixel width; strand and widthInPixels are ignored and no carets are requested.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class DemoHexagonPoly  implements PolygonMaker {


  @Override
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels, boolean isPlusStrand) {
    // A shape 50 pixels wide gets 5-pixel tapers at each end.
    double offset = (xRight - xLeft) * .1;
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
