package belbefen;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.TextAnchor;

/**
 * This class consists exclusively of static methods that do various forms of formatting on text. These methods provide
 * access to some utility methods used to draw text in various ways.
 */
public class TextFormattingUtilities {

    public static void drawString(String text, Graphics2D g2, float x, float y, TextAnchor textAnchor) {
        if (text == null || text.isEmpty()) {
            return;
        }

        float[] textAdj = deriveTextBoundsAnchorOffsets(g2, text, textAnchor);
        g2.drawString(text, x + textAdj[0], y + textAdj[1]);

    }

    public static float[] getXYforString(String text, Graphics2D g2, float x, float y, TextAnchor textAnchor) {
        if (text == null || text.isEmpty()) {
            // Null or empty text leaves the point unmoved.
            return new float[]{x, y};
        }

        float[] textAdj = deriveTextBoundsAnchorOffsets(g2, text, textAnchor);
        return new float[]{x + textAdj[0], y + textAdj[1]};
    }

    public static Shape calculateStringBounds(String text, Graphics2D g2, float textX, float textY, int expandSize, TextAnchor textAnchor) {
        if (text == null || text.isEmpty()) {
            // Null or empty text returns null, so callers must check for it.
            return null;
        }

        FontMetrics fm = g2.getFontMetrics();
        Rectangle2D bounds = getTextBounds(text, g2, fm);
        // Grows the box by expandSize on every side. A 50×12 box with expandSize 2 becomes 54×16,
        // shifted 2 up and 2 left. The box is still relative to the baseline origin until it is
        // translated below.
        bounds = new Rectangle2D.Double(bounds.getMinX() - expandSize, bounds.getMinY() - expandSize, bounds.getWidth() + 2 * expandSize, bounds.getHeight() + 2 * expandSize);

        float[] textAdj = deriveTextBoundsAnchorOffsets(g2, text, textAnchor);
        AffineTransform translate = AffineTransform.getTranslateInstance(textX + textAdj[0], textY + textAdj[1]);
        return translate.createTransformedShape(bounds);
    }

    public static Shape calculateStringBounds(String text, Graphics2D g2, float textX, float textY, TextAnchor textAnchor) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        FontMetrics fm = g2.getFontMetrics();

        Rectangle2D bounds = getTextBounds(text, g2, fm);

        float[] textAdj = deriveTextBoundsAnchorOffsets(g2, text, textAnchor);
        AffineTransform translate = AffineTransform.getTranslateInstance(textX + textAdj[0], textY + textAdj[1]);
        return translate.createTransformedShape(bounds);
    }

    /**
     * This method takes the values passed in and
     * determines the x and y offsets to define what the "lower-left corner" of the text bounds is, taking the text anchor
     * of centre / left / bottom etc.
     *
     * @param g2 - the graphics object being used to render the text.
     * @param text - the text whose bounds we want to determine.
     * @param anchor -the anchor for the text
     * @return a float[] -> [x offset,y offset] to add to the x / y to position the lower left hand corner around the correct point
     */
    private static float[] deriveTextBoundsAnchorOffsets(Graphics2D g2, String text, TextAnchor anchor) {
        // Calculate Outputs
        float[] result = new float[2];
        FontRenderContext frc = g2.getFontRenderContext();
        Font f = g2.getFont();

        // Format Helpers
        FontMetrics fm = g2.getFontMetrics(f);
        Rectangle2D bounds = getTextBounds(text, g2, fm);

        LineMetrics metrics = f.getLineMetrics(text, frc);
        float ascent = metrics.getAscent();
        float halfAscent = ascent / 2;
        float descent = metrics.getDescent();
        float leading = metrics.getLeading();

        // Determine X
        float xAdj = 0;
        // Anchors not named in either branch keep the text starting at x.
        if ((anchor == TextAnchor.TOP_CENTER) || (anchor == TextAnchor.CENTER) || (anchor == TextAnchor.BOTTOM_CENTER)
                || (anchor == TextAnchor.BASELINE_CENTER) || (anchor == TextAnchor.HALF_ASCENT_CENTER)) {
            // we need to move it left half of the bounds
            xAdj = (float) (-bounds.getWidth() / 2);
        } else if ((anchor == TextAnchor.TOP_RIGHT) || (anchor == TextAnchor.CENTER_RIGHT)
                || (anchor == TextAnchor.BOTTOM_RIGHT)
                || (anchor == TextAnchor.BASELINE_RIGHT)
                || (anchor == TextAnchor.HALF_ASCENT_RIGHT)) {
            // we need to move it left the full width of the bounds
            xAdj = (float) -bounds.getWidth();
        }

        // Determine the Y
        float yAdj = 0;
        // Offsets are measured from the baseline, with positive y pointing down. Line height is
        // ascent + descent + leading, so TOP anchors move the baseline down by exactly the ascent.
        // With ascent 10, descent 3 and leading 1: TOP gives 10, HALF_ASCENT 5, CENTER 7 − 4 = 3,
        // BASELINE 0 and BOTTOM −4. Any anchor not listed here keeps the baseline at y.
        if ((anchor == TextAnchor.TOP_LEFT) || (anchor == TextAnchor.TOP_CENTER) || (anchor == TextAnchor.TOP_RIGHT)) {
            // allow for the text descent and leading
            yAdj = -descent - leading + (float) bounds.getHeight();
        } else if ((anchor == TextAnchor.HALF_ASCENT_LEFT)
                || (anchor == TextAnchor.HALF_ASCENT_CENTER)
                || (anchor == TextAnchor.HALF_ASCENT_RIGHT)) {
            yAdj = halfAscent;
        } else if ((anchor == TextAnchor.CENTER_LEFT)
                || (anchor == TextAnchor.CENTER)
                || (anchor == TextAnchor.CENTER_RIGHT)) {
            yAdj = -descent - leading + (float) (bounds.getHeight() / 2);
        } else if ((anchor == TextAnchor.BASELINE_LEFT)
                || (anchor == TextAnchor.BASELINE_CENTER)
                || (anchor == TextAnchor.BASELINE_RIGHT)) {
            yAdj = 0;
        } else if ((anchor == TextAnchor.BOTTOM_LEFT)
                || (anchor == TextAnchor.BOTTOM_CENTER)
                || (anchor == TextAnchor.BOTTOM_RIGHT)) {
            yAdj = -metrics.getDescent() - metrics.getLeading();
        }

        // SET OUTPUTS
        result[0] = xAdj;
        result[1] = yAdj;
        return result;
    }

    public static Rectangle2D getTextBounds(String text, Graphics2D g2, FontMetrics fm) {
        // The height is replaced with the font's line height, so every string in one font gets the
        // same height whatever glyphs it contains. The x, y and width come from the string bounds.
        Rectangle2D bounds = fm.getStringBounds(text, g2);
        LineMetrics lm = fm.getFont().getLineMetrics(text, g2.getFontRenderContext());
        // use the line height rather than the string bounds height
        bounds.setRect(bounds.getX(),
                bounds.getY(),
                bounds.getWidth(),
                lm.getHeight());
        return bounds;
    }

    /**
     * Determine the appropriate font size for some text to fit in the clip bounds of the graphics object.
     */
    public static Font resizeFont(String text, Graphics2D g2, Font defaultFont, float maxFontSize, float minFontSize, float increment) {
        // Requires a clip on g2. The size of the clip rectangle is the area the text must fit.
        double maxWidth = g2.getClipBounds().width;
        double maxHeight = g2.getClipBounds().height;
        return resizeFont(text, g2, defaultFont, maxWidth, maxHeight, maxFontSize, minFontSize, increment);
    }

    /**
     * Determine the appropriate font size for some text to fit in a ROI - the bit that figures out the transition size
     * between the maximum size and the one where it gets too big for the roi.
     */
    private static float resizeFontGetSizeAboveTransition(String text, Graphics2D g2, Font defaultFont, double maxWidth, double maxHeight, float maxFontSize, float minFontSize, float increment) {
        //allow for a small margin
        maxWidth = Math.max(4, maxWidth - 4);

        Font currentFont = defaultFont;

        // iteratively go down in font-size until we find one that fits  
        // in the ROI, returning it if one is found  
        for (float size = maxFontSize; size >= minFontSize; size -= increment) {
            currentFont = defaultFont.deriveFont(size);
            FontMetrics fm = g2.getFontMetrics(currentFont);
            Rectangle2D bounds = getTextBounds(text, g2, fm).getBounds2D();
            // did it fit?    
            if (bounds.getWidth() <= maxWidth && bounds.getHeight() <= maxHeight) {
                return Math.min(maxFontSize, size + increment);
            }
        }
        return maxFontSize;
    }

    /**
     * Determine the appropriate font size for some text to fit in a ROI.
     *
     * @param text text to be fitted
     * @param g2 the graphics object
     * @param increment smallest change in font size to try out before using default font
     * @return the sized font
     */
    public static Font resizeFont(String text, Graphics2D g2, Font defaultFont, double maxWidth, double maxHeight, float maxFontSize, float minFontSize, float increment) {
        //allow for a small margin
        maxWidth = Math.max(4, maxWidth - 4);

        Font currentFont = defaultFont;

        // first check whether the text fits at the maximum size;
        // if there is enough space return that.  
        currentFont = defaultFont.deriveFont(maxFontSize);
        FontMetrics fmMax = g2.getFontMetrics(currentFont);
        Rectangle2D bounds = getTextBounds(text, g2, fmMax).getBounds2D();
        // did it fit?    
        if (bounds.getWidth() <= maxWidth && bounds.getHeight() <= maxHeight) {
            return currentFont;
        }
        // What about the smallest size? if still too big use that  
        currentFont = defaultFont.deriveFont(minFontSize);
        FontMetrics fmMin = g2.getFontMetrics(currentFont);
        bounds = getTextBounds(text, g2, fmMin).getBounds2D();
        // did it fit?    
        if (bounds.getWidth() > maxWidth || bounds.getHeight() > maxHeight) {
            return currentFont;
        }

        currentFont = defaultFont.deriveFont(maxFontSize);

        //    find the transition size between max font size and the size that it is too big for the ROI
        if (increment < 3) {
            maxFontSize = resizeFontGetSizeAboveTransition(text, g2, defaultFont, maxWidth + 4, maxHeight, maxFontSize, minFontSize, 5f);
        }
        if (increment < 0.8) {
            maxFontSize = resizeFontGetSizeAboveTransition(text, g2, defaultFont, maxWidth + 4, maxHeight, maxFontSize, minFontSize, 1f);
        }

        // iteratively go down in font-size until we find one that fits  
        // in the ROI, returning it if one is found  
        for (float size = maxFontSize - increment; size >= minFontSize; size -= increment) {
            currentFont = defaultFont.deriveFont(size);
            FontMetrics fm = g2.getFontMetrics(currentFont);
            bounds = getTextBounds(text, g2, fm).getBounds2D();
            // did it fit?    
            if (bounds.getWidth() <= maxWidth && bounds.getHeight() <= maxHeight) {
                // Returns slightly less than the size that measured as fitting.
                return currentFont.deriveFont(size - 0.1f);
            }
        }
        return defaultFont.deriveFont(minFontSize);
    }

    /**
     * Determine font sizes for words centred at the given positions so that they neither overlap each other nor
     * extend beyond minPixel / maxPixel. Sizes that fall below the minimum font size are returned as NaN.
     *
     * @param increment smallest size change in the font until we reach it
     */
    public static float[] resizeFonts(String[] words, double[] positions, Graphics2D g2, Font defaultFont, double minPixel, double maxPixel, float maxFontSize, float minFontSize, float increment) {

        // Start every word at the maximum font size and reduce until it fits.
        float[] currentSizes = new float[words.length];
        // Every word starts at maxFontSize. positions needs at least as many entries as words, in
        // ascending order, with each word centred on its position. increment must be positive, or
        // the shrinking loops below never end.
        for (int i = 0; i < currentSizes.length; i++) {
            currentSizes[i] = maxFontSize;
        }
        // An empty words array gives an empty result.
        if (currentSizes.length == 0) {
            return currentSizes;
        }

        double rEdge1;
        double lEdge2;
        if (true) {
            Rectangle2D bounds;

            /**
             * Reduce the first word until its left edge lies at or beyond minPixel, or the size drops below the
             * minimum font size.
             */
            boolean leadingEdgeOK = false;
            // Shrinking stops once the left edge reaches minPixel or the size drops below
            // minFontSize. A size below the minimum becomes NaN at the end.
            while (!leadingEdgeOK) {
                Font currentFont = defaultFont.deriveFont(currentSizes[0]);
                FontMetrics fm = g2.getFontMetrics(currentFont);
                bounds = getTextBounds(words[0], g2, fm).getBounds2D();
                if (positions[0] - (bounds.getWidth() / 2) >= minPixel) {
                    leadingEdgeOK = true;
                } else {
                    currentSizes[0] -= increment;
                    if (currentSizes[0] < minFontSize) {
                        leadingEdgeOK = true;
                    }
                }
            }

            // Loop over each position and check if overlaping with the next
            // If not then move to the next one
            // if they do overlap then reduce the font size
            // stop when no more overlaps or font size is too small
            for (int i = 0; i < words.length - 1; i++) {
                boolean fits = false;
                while (!fits) {
                    Font font1 = defaultFont.deriveFont(currentSizes[i]);
                    Font font2 = defaultFont.deriveFont(currentSizes[i + 1]);
                    FontMetrics fm1 = g2.getFontMetrics(font1);
                    Rectangle2D bounds1 = getTextBounds(words[i], g2, fm1).getBounds2D();
                    FontMetrics fm2 = g2.getFontMetrics(font2);
                    Rectangle2D bounds2 = getTextBounds(words[i + 1], g2, fm2).getBounds2D();
                    // did it fit?    
                    rEdge1 = positions[i] + (bounds1.getWidth() / 2);
                    lEdge2 = positions[i + 1] - (bounds2.getWidth() / 2);
                    if (rEdge1 < lEdge2) {
                        fits = true;
                    } else {
                        currentSizes[i + 1] -= increment;
                        // make the max the smalest of the two neighbouring font sizes  
                        currentSizes[i] = Math.min(currentSizes[i], currentSizes[i + 1]);
                        if (currentSizes[i + 1] < minFontSize) {
                            fits = true;
                        }
                    }
                }
            }

            // Finally reduce the last word until its right edge lies at or within maxPixel
            boolean trailingEdgeOK = false;
            int trailingIndex = currentSizes.length - 1;
            while (!trailingEdgeOK) {
                Font currentFont = defaultFont.deriveFont(currentSizes[trailingIndex]);
                FontMetrics fm = g2.getFontMetrics(currentFont);
                bounds = getTextBounds(words[trailingIndex], g2, fm).getBounds2D();
                if (positions[trailingIndex] + (bounds.getWidth() / 2) <= maxPixel) {
                    trailingEdgeOK = true;
                } else {
                    currentSizes[trailingIndex] -= increment;
                    if (currentSizes[trailingIndex] < minFontSize) {
                        trailingEdgeOK = true;
                    }
                }
            }
        }

        // Because of rounding e.g. min size was 7.12 and ended up with 7.117 which
        // gave draw valid value in renderer. if the size is less than the min size then
        // make sure it is really not drawn because the position will not have  a valid value
        for (int i = 0; i < currentSizes.length; i++) {
            if (currentSizes[i] < minFontSize) {
                currentSizes[i] = Float.NaN;
            } else {
                // Sizes that pass get 0.1 taken off, leaving a little room below the size that
                // measured as fitting.
                currentSizes[i] -= 0.1f;
            }
        }
        return currentSizes;
    }

    @Deprecated
    public static Float[] resizeText(String[] text, float[] xCoordinates, TextAnchor anchor, Graphics2D g2, Font defaultFont, float maxFontSize, float minFontSize, float increment) {
        if (text.length == 0) {
            return new Float[0];
        }
        if (text.length == 1) {
            // A single label gets maxFontSize without being measured.
            return new Float[]{maxFontSize};
        }
        Float[] sizes = new Float[text.length];
        Rectangle2D[] goodBounds = new Rectangle2D[text.length];
        boolean done = false;
        float fontSize = maxFontSize;
        // One size is shared per round. A label clear of both neighbours is frozen at the current
        // size, and later rounds measure the others one increment smaller against the frozen
        // bounds. Labels never cleared get minFontSize. Only x is offset; y stays 0.
        while (!done) {
            done = true;
            Rectangle2D[] bounds = new Rectangle2D[text.length];
            Font font = defaultFont.deriveFont(fontSize);
            FontMetrics fm = g2.getFontMetrics(font);
            for (int tIndex = 0; tIndex < text.length; tIndex++) {
                if (goodBounds[tIndex] == null) {
                    bounds[tIndex] = getTextBounds(text[tIndex], g2, fm).getBounds2D();
                    float[] textAdj = deriveTextBoundsAnchorOffsets(g2, text[tIndex], anchor);
                    AffineTransform translate = AffineTransform.getTranslateInstance(xCoordinates[tIndex] + textAdj[0], 0);
                    bounds[tIndex] = translate.createTransformedShape(bounds[tIndex]).getBounds2D();
                } else {
                    bounds[tIndex] = goodBounds[tIndex];
                }

            }
            // The scan starts at index 1, so the first label is never judged on its own and later
            // copies the second label's size.
            for (int i = 1; i < bounds.length; i++) {
                if (goodBounds[i] == null && ((bounds[i - 1].getMaxX() > bounds[i].getMinX()) || (i + 1 < bounds.length && bounds[i + 1].getMinX() < bounds[i].getMaxX()))) {
                    //not good
                    done = false;

                } else if (goodBounds[i] == null) {
                    goodBounds[i] = bounds[i];
                    sizes[i] = fontSize;

                }
            }

            if (done) {
                sizes[0] = sizes[1];
                return sizes;
            }
            if (fontSize > minFontSize) {
                // Math.max makes sure minFontSize itself gets one round. Max 12, min 8 and
                // increment 3 try 12, 9, then 8.
                fontSize = Math.max(minFontSize, fontSize - increment);
            } else {
                sizes[0] = sizes[1];
                for (int i = 0; i < sizes.length; i++) {
                    if (sizes[i] == null) {
                        sizes[i] = minFontSize;
                    }
                }
                return sizes;
            }
        }
        return null;
    }
}
