/*
 * Builds a plain rectangle between the given pixel edges, ignoring strand and widthInPixels, and
 * requests no carets.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class RectanglePoly implements PolygonMaker {
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels,
                                     boolean isPlusStrand) {
    GeneralPath area;
    area = new GeneralPath();
    area.moveTo((float) xLeft, (float) yBot);
    area.lineTo((float) xLeft, (float) yTop);
    area.lineTo((float) xRight, (float) yTop);
    area.lineTo((float) xRight, (float) yBot);
    area.closePath();
    return area;
  }

  @Override
  public boolean wantsCarets() {
    return false;
  }
}
