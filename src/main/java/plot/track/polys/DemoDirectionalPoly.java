/*
 * Builds a five-point arrow path: a rectangle whose right end (plus strand) or left end (minus
 * strand) narrows to a point at mid height. The taper is 10% of the shape's own pixel width, so
 * widthInPixels is ignored. It asks StackTrackPainter for carets.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class DemoDirectionalPoly  implements PolygonMaker {
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels,
                                              boolean isPlusStrand) {
    // Example: xLeft 100 and xRight 200 give offset 10, so a plus arrow has shoulders at 190 and
    // its point at 200.
    double offset = (xRight - xLeft) * .1;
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
