/*
 * Builds the same strand arrow as DirectionalPoly but with a much smaller taper of 0.3% of the
 * plot width, capped at the shape's width. It asks for carets.
 */
package plot.track.polys;

import java.awt.geom.GeneralPath;

public class DirectionalPolyForGenes implements PolygonMaker {
  /**
   * Static and shared by all instances.
   */
  private static double plotFractionForDirectional = .003;

  @Override
  public GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels,
                                     boolean isPlusStrand) {
    // A plot 1000 pixels wide gives a 3-pixel point; a shape 2 pixels wide is capped at 2 and
    // drawn as a triangle.
    double offset = Math.min( plotFractionForDirectional * widthInPixels, xRight - xLeft);
    GeneralPath area = new GeneralPath();
    if (isPlusStrand) {
      //arrow points strand =+
      area.moveTo((float) xLeft, (float) yBot);
      area.lineTo((float) xLeft, (float) yTop);
      area.lineTo((float) (xRight - offset), (float) yTop);
      area.lineTo((float) xRight, (float) ((yBot + yTop) / 2));
      area.lineTo((float) (xRight - offset), (float) yBot);
      area.closePath();
    } else {
      //arrow points strand =-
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
