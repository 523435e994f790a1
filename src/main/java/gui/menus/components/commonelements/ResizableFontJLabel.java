package gui.menus.components.commonelements;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;

import belbefen.TextFormattingUtilities;

/**
 * A JLabel that calculates the appropriate font size based on its bounds (preventing the need for ellipses).
 * Note that to prevent the label from resizing multiple times, font may not be set manually (done internally).
 *
 */
public class ResizableFontJLabel extends JLabel{
	
	private final float maxFontSize, minFontSize;
	private final boolean mayChangeSize;
	private Rectangle2D lastBounds = null;
	private String lastText = null;
	private boolean iconChangedSinceLastPaint = false;
	
	/**
	 * Constructs a standard JLabel with the given string that accepts font size changes when
	 * the available bounds change
	 * @param text
	 * @param maxFontSize
	 * @param minFontSize
	 * @param mayChangeSize - If true, the font will change size whenever the bounds change.<br>
	 * If false, the font will only calculate the correct size once.  Use true for labels that may be
	 * reused in different contexts
	 * @param usedForTable
	 */
	public ResizableFontJLabel(String text, float maxFontSize, float minFontSize, 
			boolean mayChangeSize, boolean usedForTable){
		super(text);
		this.maxFontSize=maxFontSize; this.minFontSize = minFontSize;
		this.mayChangeSize = mayChangeSize;
	}
	
	public void setFont(Font f){
		super.setFont(f);
	}
	
	public void setIcon(Icon icon){
		// Setting the same icon again is ignored, so it does not force a font recalculation.
		if (icon==getIcon()){return;}
		
		iconChangedSinceLastPaint = true;
		super.setIcon(icon);
	}
	
	public void paint(Graphics g){
		Graphics2D g2 = (Graphics2D)g;
		
		boolean textChange = false;
		// Compares by reference, so any newly set String instance counts as a change even if its
		// content is equal.
		if(lastText == null || getText() != lastText){
			textChange = true;
			lastText = getText();
		}
		
		Rectangle newBounds = g2.getClipBounds();
		// Recalculates on the first paint or after an icon change. Text or clip changes trigger it
		// only when mayChangeSize is true.
		if (lastBounds==null || iconChangedSinceLastPaint || (mayChangeSize && (textChange || !newBounds.equals(lastBounds)))){
			iconChangedSinceLastPaint = false;
			lastBounds = newBounds;
			
			int w = newBounds.width; int h = newBounds.height;
			// With an empty clip nothing is painted at all.
			if (w==0 || h==0){lastBounds = null; return;}
			
			//Lower available width by the width of the icon (if present)
			Icon icon = getIcon();
			if (icon!=null){
				// For example, a 16px icon with a 4px gap leaves w - 20 for the text.
				w-=icon.getIconWidth()+getIconTextGap();
			}
			
			Font f = TextFormattingUtilities.resizeFont(getText(), g2, getFont(), w, h, 
					maxFontSize, minFontSize, 0.2f);
			// The font is reset only when its size differs; setting it on every paint would
			// repaint endlessly.
			if(f.getSize2D() != getFont().getSize2D()){
				setFont(f);
				//Check if there's an ancestor, and repaint if so (otherwise, a loop
				//may occur)
				Container ancestor = getTopLevelAncestor();
				if (ancestor != null){
					ancestor.repaint();
				}
			}
		}
		
		super.paint(g);
	}
}
