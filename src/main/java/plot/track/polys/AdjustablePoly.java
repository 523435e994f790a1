/*
 * Setters that let a shape's label and fill paint be changed after it is built.
 */
package plot.track.polys;

import java.awt.Paint;

public interface AdjustablePoly {
  void setText(String text);
  void setFillPaint(Paint fillPaint);
}
