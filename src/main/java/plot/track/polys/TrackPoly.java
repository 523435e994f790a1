/*
 * Holds one drawable feature: its location, an optional label and fill and border paints, with
 * label and fill changeable after creation. Shapes order by the start coordinate of their
 * location, the order StackTrackPainter sorts its list into.
 */
package plot.track.polys;

import annotations.location.Location;

import java.awt.Paint;

public class TrackPoly implements Comparable<TrackPoly>, AdjustablePoly {
  final Location loc;
  private Paint fillPaint;
  private final Paint borderPaint;
  private String text;

  public TrackPoly(Location loc, String text, Paint fillPaint, Paint borderPaint) {
    this.loc = loc;
    this.text = text;
    this.fillPaint = fillPaint;
    this.borderPaint = borderPaint;
  }

  public String getText() {
    return text;
  }

  public Paint getFillPaint() {
    return fillPaint;
  }

  public Paint getBorderPaint() {
    return borderPaint;
  }

  public void setFillPaint(Paint fillPaint) {
    this.fillPaint = fillPaint;
  }

  public Location getLocation() {
    return loc;
  }

  @Override
  public int compareTo(TrackPoly other) {
    // Shapes with equal starts compare equal whatever their ends, so Collections.sort, being
    // stable, keeps their previous relative order.
    return Integer.valueOf(loc.getMin()).compareTo(other.loc.getMin());
  }

  @Override
  public void setText(String text) {
    this.text = text;
  }
}
