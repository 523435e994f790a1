/*
 * A TrackPoly over an AlignedLocation, passing location, label and paints to TrackPoly unchanged.
 */
package plot.track.polys;

import annotations.align.AlignedLocation;

import java.awt.Paint;

public class AlignTrackPoly extends TrackPoly{
  public AlignTrackPoly(AlignedLocation loc, String text, Paint fillPaint, Paint borderPaint) {
    super(loc, text, fillPaint, borderPaint);
  }
}
