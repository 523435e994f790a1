/*
 * Paints small legend icons for plot formats into a Graphics2D sized by the given label width and
 * height. paintPlotSegmentFormat sends the four track formats to their own painters and draws the
 * shape formats itself, and paintGCTrackLineFormat builds on paintTrackLineFormat. The painters
 * share the static alpha for translucent background bands, and the bar and zigzag icons read the
 * yVals and yValsForLine tables. Every method sets the stroke, paint, font or rendering hints on
 * g2 and never restores them, so a caller that needs its earlier state must save it first.
 */
package plot.utilities;

import annotations.enums.PlotLineFormat;
import annotations.enums.PlotSegmentFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import utilities.gui.ColorGradient;

public class PlotFormatPainter {

    /**
     * Alpha (0 to 255) of the tinted background band drawn behind the segment, bar, zigzag and
     * unbound motif icons.
     */
    public static int alpha = 65;
    
    
    /**
     * One wave period of 21 samples, scaled by ySpan in paintBarFormat; index 0 and index 20 are
     * both 0, so the bars start and end at the axis.
     */
    public static double[] yVals = { 0, .1, .2, 
        .4, .8, .9, .8, .4, .2, .1, 
        0, -.1, -.2, -.4, -.8, -.9, -.8, -.4, -.2, -.1, 0};
    
    
    /**
     * Ten zigzag vertices between +.6 and -.6; the first and last are 0, so the line starts and
     * ends on the vertical middle.
     */
    public static double[] yValsForLine = { 0, .6, -.6, .6, -.6, .6, -.6, .6, -.6, 0};

    /**
     * Paints a small icon representing the given segment format.
     */
    public static void paintPlotSegmentFormat(PlotSegmentFormat format, Stroke stroke, Color color, boolean isAxisBound, ColorGradient optionalColorGradient, Graphics2D g2, int labelWidth,
            int labelHeight) {
        // Track formats return early, so they never reach the margin and gradient code below;
        // TrackGC uses its own 1px stroke instead of the one passed in.
        if (format == PlotSegmentFormat.TrackBar) {
            paintBarFormat(color, g2, labelWidth, labelHeight, true);
            return;
        } else if(format == PlotSegmentFormat.TrackLine) {
            paintTrackLineFormat(stroke, color, g2, labelWidth, labelHeight);
            return;
        } else if(format == PlotSegmentFormat.TrackMotif) {
            paintMotifTrackFormat(color, isAxisBound, g2, new Insets(0,0,0,0), labelWidth, labelHeight);
            return;
        } else if(format == PlotSegmentFormat.TrackGC) {
            paintGCTrackLineFormat(new BasicStroke(1f), color, g2, labelWidth, labelHeight);
            return;
        }
        g2.setPaint(color);
        Color bgColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        // Margins, worked for a 60 by 24 label: xLow 5, drawWidth 50, xHigh 55; yLow 4, drawHeight
        // 16, yHigh 20, yCenter 12, rectInset 2.4.
        int xLow = labelWidth / 15 + 1;
        int drawWidth = labelWidth - xLow * 2;
        int xHigh = xLow + drawWidth;
        int yLow = labelHeight / 8 + 1;
        int drawHeight = labelHeight - yLow * 2;
        int yHigh = labelHeight - yLow;
        int yCenter = (yHigh + yLow) / 2;
        double rectInset = drawHeight * .15;

        // The gradient runs diagonally from (0,2) to (6,8) and is cyclic, so it repeats as stripes
        // across the whole shape.
        GradientPaint gp = null;
        if (optionalColorGradient != null) {
            gp = new GradientPaint(0, 2, optionalColorGradient.getMinColor(), 6, 8, optionalColorGradient.getMaxColor(), true);
        }
        // With a gradient, the whole label is first filled with the plain color set above, which
        // the shapes are then painted over.
        if (gp != null) {
            g2.fillRect(0, 0, labelWidth, labelHeight);
        }

        // Only these four shapes are drawn here; any other format adds nothing beyond the fill
        // above.
        switch (format) {
            case Rectangle:
                g2.setColor(bgColor);
                g2.fillRect(0, yLow, labelWidth, drawHeight);
                g2.setPaint(color);
                if (gp != null) {
                    g2.setPaint(gp);
                }
                // The shape is inset by 15% of drawHeight at top and bottom so a strip of the
                // tinted band stays visible; with the 60 by 24 example, yLow becomes 6 and
                // drawHeight 11.
                yLow = (int) Math.round(yLow + rectInset);
                drawHeight = (int) (drawHeight - rectInset * 2);
                g2.fillRect(xLow, yLow, drawWidth, drawHeight);
                g2.setStroke(new BasicStroke(1f));
                if (gp != null) {
                    g2.setPaint(Color.WHITE);
                } else {
                    g2.setPaint(color.darker().darker().darker());
                }
                g2.drawRect(xLow, yLow, drawWidth, drawHeight);
                break;
            case DirectionalRectangle:
                g2.setColor(bgColor);
                g2.fillRect(0, yLow, labelWidth, drawHeight);
                g2.setPaint(color);
                yLow = (int) Math.round(yLow + rectInset);
                yHigh = (int) Math.round(yHigh - rectInset);
                drawHeight = (int) (drawHeight - rectInset * 2);
                // The arrow tip is at most 10 px long and never longer than drawWidth; in the
                // example triangleOffset is 10, so the body spans x 5 to 45 and the point reaches
                // x 55 at yCenter.
                int triangleOffset = Math.min(10, Math.min(drawWidth, (xLow + drawWidth) - (xLow / 8)));
                int leftCoordinateOfRectangle = xLow + drawWidth - triangleOffset;
                if (gp != null) {
                    g2.setPaint(gp);
                }
                
                // The last point repeats the first, so the outline drawn below closes at the
                // starting corner.
                Polygon p = new Polygon();
                p.addPoint(xLow, yHigh);
                p.addPoint(leftCoordinateOfRectangle, yHigh);
                p.addPoint(xHigh, yCenter);
                p.addPoint(leftCoordinateOfRectangle, yLow);
                p.addPoint(xLow, yLow);
                p.addPoint(xLow, yHigh);
                g2.fillPolygon(p);
                
                g2.setStroke(new BasicStroke(1f));
                if (gp != null) {
                    g2.setPaint(Color.WHITE);
                } else {
                    g2.setPaint(color.darker().darker());
                }
                g2.drawPolygon(p);
                break;
            case DirectionalAxis:
                g2.setColor(bgColor);
                g2.fillRect(0, yLow, labelWidth, drawHeight);
                g2.setPaint(color);
                // Two boxes, each two fifths of drawWidth wide: one hangs below the axis from one
                // fifth in, the other sits above it from two fifths in, so they overlap by one
                // fifth.
                int oneFifth = drawWidth / 5;
                if (gp != null) {
                    g2.setPaint(gp);
                }
                // The inset is halved so the boxes are taller; in the example, yLow becomes 5 and
                // drawHeight 13, giving a lower box at y 12 to 18 and an upper box at y 5 to 11.
                rectInset = rectInset / 2;
                yLow = (int) Math.round(yLow + rectInset);
                yHigh = (int) Math.round(yHigh - rectInset);
                drawHeight = (int) (drawHeight - rectInset * 2);
                
                g2.fillRect(xLow + oneFifth, yCenter, 2 * oneFifth, drawHeight / 2);
                g2.setStroke(new BasicStroke(1f));
                if (gp != null) {
                    g2.setPaint(Color.WHITE);
                } else {
                    g2.setPaint(color.darker().darker());
                }
                g2.drawRect(xLow + oneFifth, yCenter, 2 * oneFifth, drawHeight / 2);
                // The fill paint has to be set again because the outline above left g2 on the
                // outline color.
                if (gp != null) {
                    g2.setPaint(gp);
                } else {
                    g2.setPaint(color);
                }
                g2.fillRect(xLow + 2 * oneFifth, yLow, 2 * oneFifth, drawHeight / 2);
                g2.setStroke(new BasicStroke(1f));
                if (gp != null) {
                    g2.setPaint(Color.WHITE);
                } else {
                    g2.setPaint(color.darker().darker());
                }
                g2.drawRect(xLow + 2 * oneFifth, yLow, 2 * oneFifth, drawHeight / 2);
                // The black 2px axis is drawn last so it lies across both boxes.
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(Color.BLACK);
                g2.drawLine(xLow, yCenter, xHigh, yCenter);
                break;
            case Hexagon:
                g2.setColor(bgColor);
                g2.fillRect(0, yLow, labelWidth, drawHeight);
                g2.setPaint(color);
                yLow = (int) Math.round(yLow + rectInset);
                yHigh = (int) Math.round(yHigh - rectInset);
                drawHeight = (int) (drawHeight - rectInset * 2);
                if (gp != null) {
                    g2.setPaint(gp);
                }
                // The corner cut is 15% of drawWidth, at least 5 px, and at most half the width,
                // then capped at half the height; in the example xInset is 7 and yInset 5, so
                // inset is 5.
                int xInset = Math.min(drawWidth / 2, Math.max(5, (int) (drawWidth * .15)));
                int yInset = drawHeight / 2;
                int inset = Math.min(xInset, yInset);
                Polygon p2 = new Polygon();
                p2.addPoint(xLow, yHigh - inset);
                p2.addPoint(xLow + inset, yHigh);
                p2.addPoint(xHigh - inset, yHigh);
                p2.addPoint(xHigh, yHigh - inset);
                p2.addPoint(xHigh, yLow + inset);
                p2.addPoint(xHigh - inset, yLow);
                p2.addPoint(xLow + inset, yLow);
                p2.addPoint(xLow, yLow + inset);
                p2.addPoint(xLow, yHigh - inset);
                g2.fillPolygon(p2);
                g2.setStroke(new BasicStroke(1f));
                if (gp != null) {
                    g2.setPaint(Color.WHITE);
                } else {
                    g2.setPaint(color.darker());
                }
                g2.draw(p2);                
                break;
        }
    }
    

    /**
     * Paints a small bar-chart icon, optionally over a translucent track background.
     */
    public static void paintBarFormat(Color color, Graphics2D g2, int labelWidth, int labelHeight, boolean trackStyle) {

        // Bars are drawn every 4 px with a 2px stroke, each from the axis to a height sampled from
        // yVals.
        g2.setStroke(new BasicStroke(2f));
        g2.setPaint(color);
        int yLow = labelHeight / 8 + 1;
        int drawHeight = labelHeight - yLow * 2;

        if (trackStyle) {
            Color bgColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
            g2.setColor(bgColor);
            g2.fillRect(0, yLow, labelWidth, drawHeight);
            g2.setColor(color);
        }
        int xLeft = labelWidth / 15;
        int xRight = labelWidth - xLeft;
        int yMid = labelHeight / 2;
        // Bar reach is half the band minus 5% of its height; for a height of 24 that is round(8 -
        // 0.8) = 7.
        int ySpan = (int) Math.round((drawHeight / 2.0) - (drawHeight * .05));

        // Maps an x offset to a yVals index; for width 60, xLeft is 4, xRight 56 and fraction 2.6,
        // so x = 8 gives index round(1.54) = 2, and x = xRight gives the last index, 20.
        double fraction = (xRight - xLeft) / (yVals.length - 1.0);
        for (int x = xLeft; x <= xRight; x = x + (1 * 4)) {
            int index = (int)Math.round((x - xLeft) / fraction);
            // Positive samples move y down the screen, since screen y grows downward.
            int y = (int) (yVals[index] * ySpan + yMid);
            g2.drawLine(x, yMid, x, y);
        }

        // The black axis is drawn after the bars so it covers their roots.
        g2.setStroke(new BasicStroke(2f));
        g2.setPaint(Color.BLACK);
        g2.drawLine(xLeft, yMid, xRight, yMid);
    }

    /**
     * Paints a small horizontal line icon with the given stroke and color.
     */
    public static void paintPlotLineFormat(PlotLineFormat format, Stroke stroke, Color color, Graphics2D g2, int labelWidth, int labelHeight) {
        // The icon's look comes from the given stroke and color: one horizontal line at mid height
        // with 1/15 side margins.
        g2.setStroke(stroke);
        g2.setPaint(color);
        int left = labelWidth / 15;
        int right = labelWidth - left;
        int yAxis = labelHeight / 2;
        g2.drawLine(left, yAxis, right, yAxis);

    }

    /**
     * Paints a small zigzag line icon over a translucent track background.
     */
    public static void paintTrackLineFormat(Stroke stroke, Color color, Graphics2D g2, int labelWidth, int labelHeight) {
        g2.setStroke(stroke);
        g2.setPaint(color);
        int xLeft = labelWidth / 15;
        int xRight = labelWidth - xLeft;
        int yMid = labelHeight / 2;
        // Zigzag reach is 70% of half the height; for a height of 24, yMid is 12 and ySpan 8, so
        // the vertices fall at y 16 and 7.
        int ySpan = (int) (yMid * .7);

        Color bgColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        g2.setColor(bgColor);
        g2.fillRect(0, yMid - ySpan, labelWidth, ySpan * 2);

        g2.setStroke(stroke);
        g2.setColor(color);
        // Antialiasing turned on here stays on for anything drawn later on this g2.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double fractions = (xRight - xLeft) / (double) (yValsForLine.length - 1);
        int[] xVals = new int[yValsForLine.length];
        // This local array hides the static yVals and holds pixel y values of the zigzag vertices.
        int[] yVals = new int[yValsForLine.length];
        for (int i = 0; i < yValsForLine.length; i++) {
            double y = yValsForLine[i];
            // The ten vertices are spread evenly, one ninth of the usable width apart.
            xVals[i] = xLeft + (int) (i * fractions);
            yVals[i] = (int) (yMid + (y * ySpan));
        }
        Path2D path = new Path2D.Double();
        path.moveTo(xVals[0], yVals[0]);
        for (int i = 1; i < yVals.length; i++) {
            path.lineTo(xVals[i], yVals[i]);
        }
        g2.draw(path);
    }
    
    
    /**
     * Paints the track line icon with a "GC" label on top.
     */
    public static void paintGCTrackLineFormat(Stroke stroke, Color color, Graphics2D g2, int labelWidth, int labelHeight) {
        paintTrackLineFormat(stroke, color, g2, labelWidth, labelHeight);

        
        // The label is centered in the band between labelHeight/5+1 and its mirror; for a height
        // of 24 that is 5 to 19, with yCenter 12.
        int bot = labelHeight / 5 + 1;
        int top = labelHeight - bot;

        int yCenter = (top + bot) / 2;
        int xCenter = labelWidth / 2;
        g2.setPaint(color);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The bold italic 18pt font replaces the font on g2 for later drawing too.
        g2.setFont(g2.getFont().deriveFont(Font.BOLD | Font.ITALIC, 18f));
        FontMetrics fm = g2.getFontMetrics(g2.getFont());
        String lbl = "GC";
        int xOffset = fm.stringWidth(lbl);
        int yOffset = g2.getFont().getSize();
        // The baseline is set half the font size below center, less 2 px, to roughly center the
        // letters vertically; in the example the baseline is at y 19.
        g2.drawString(lbl, xCenter - xOffset / 2, yCenter + yOffset / 2 - 2);
        
    }

    /**
     * Paints a small icon with a "MOTIF" label, on an axis or a translucent background.
     */
    public static void paintMotifTrackFormat(Color color, boolean isAxisBound, Graphics2D g2, Insets insets, int labelWidth, int labelHeight) {
        
        // The band takes the middle three fifths of the height inside the insets;
        // paintPlotSegmentFormat passes zero insets.
        int left = insets.left;
        int right = labelWidth - insets.right;
        int drawWidth = right - left;
        int heightOffset = labelHeight / 5;
        int top = insets.top + heightOffset;
        int bot = labelHeight - insets.bottom - heightOffset;
        int drawHeight = bot - top;

        int yCenter = (top + bot) / 2;
        int xCenter = (right + left) / 2;
        
        // An axis-bound motif gets a white band with a black center axis instead of the tinted
        // band.
        if(!isAxisBound) {
            g2.setPaint(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            g2.fillRect(left, top, drawWidth, drawHeight);
        } else {
            g2.setPaint(Color.WHITE);
            g2.fillRect(left, top, drawWidth, drawHeight);
            g2.setPaint(Color.black);
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(left, yCenter, right, yCenter);
        }
        g2.setPaint(color);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setFont(g2.getFont().deriveFont(Font.BOLD | Font.ITALIC, 18f));
        FontMetrics fm = g2.getFontMetrics(g2.getFont());
        String lbl = "MOTIF";
        int xOffset = fm.stringWidth(lbl);
        int yOffset = g2.getFont().getSize();
        // The text is centered with the same baseline rule as the GC label.
        g2.drawString(lbl, xCenter - xOffset/2, yCenter + yOffset/2 - 2);
        
    }
}
