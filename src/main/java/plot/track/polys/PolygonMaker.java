package plot.track.polys;

import java.awt.geom.GeneralPath;

/**
 * Various shapes for drawing features for genomic annotations on tracks.
 * Paths and caret stating may differ from each shape.
 */
public interface PolygonMaker {
  /**
   * Arguments are pixels. widthInPixels is the whole plot width, not the shape's.
   */
  public abstract GeneralPath getPathForShape(double xLeft, double xRight, double yTop, double yBot, double widthInPixels, boolean isPlusStrand);

  /**
   * True asks the painter to draw strand carets inside rows taller than 5 px.
   */
  public abstract boolean wantsCarets();
}
