/*
 * Builds, once per font and graphics context, a lookup from each amino acid's one-letter code to a
 * drawable outline. Most letters become the outline of their own glyph, while the stop value
 * becomes a drawn octagon sized from an "O" glyph. getShape then looks up an acid's letter in that
 * map.
 */
package plot.track.utilities;

import annotations.enums.AminoAcid;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

/**
 * For translating amino acids into shapes.
 */
public class AminoShapeSet {

	/**
	 * Holds one shape per letter; if two acids shared a letter, the later one in values() order
	 * would replace the earlier.
	 */
	Map<Character, Shape> char2shape = new HashMap<Character, Shape>();

	public AminoShapeSet(Font font, Graphics2D g2) {
		char2shape =
				new HashMap<Character, Shape>();
		for (AminoAcid aa : AminoAcid.values()) {
			if (aa == AminoAcid.Stop) {
				// stop codons are drawn as an octagon sized from the height of an "O" glyph
				GlyphVector gv = font.createGlyphVector(g2.getFontRenderContext(),
						"O");
				Shape shape = gv.getGlyphOutline(0);
				// Half the "O" height, so the octagon spans from -offset to +offset on both axes
				// around the origin.
				float offset = (float) (shape.getBounds2D().getHeight() / 2.0);
				float halfOffset = offset / 2;
				GeneralPath area = new GeneralPath();
				// With an "O" 10 pixels tall, offset is 5 and halfOffset is 2.5, so the first
				// corner is (-5, 2.5). The path runs round the eight corners and cuts each corner
				// of the 10 by 10 square at 2.5.
				area.moveTo(-offset, halfOffset);
				area.lineTo(-halfOffset, offset);
				area.lineTo(halfOffset, offset);
				area.lineTo(offset, halfOffset);
				area.lineTo(offset, -halfOffset);
				area.lineTo(halfOffset, -offset);
				area.lineTo(-halfOffset, -offset);
				area.lineTo(-offset, -halfOffset);
				area.closePath();
				char2shape.put(aa.getLetter(), area);
			} else {
				GlyphVector gv = font.createGlyphVector(g2.getFontRenderContext(),
						Character.toString(aa.getLetter()));
				// Only the first glyph is used, which fits because the string is a single letter.
				char2shape.put(aa.getLetter(), gv.getGlyphOutline(0));
			}
		}
	}

	public Shape getShape(AminoAcid aa) {
		return char2shape.get(aa.getLetter());
	}
}
