package belbefen;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Shows an animated image (e.g. a loading GIF) that keeps moving wherever it is painted, also when
 * one icon is shared by many labels or painted by a table or list cell renderer. Each new frame
 * repaints the components that painted the icon since the frame before; a component that stops
 * showing the icon is no longer repainted.
 */
public class AnimatedIcon implements Icon, ImageObserver {

	private final ImageIcon icon;
	/** Components that painted the icon since the last frame. */
	private final Set<Component> paintedOn = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());

	public AnimatedIcon(ImageIcon icon) {
		this.icon = icon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		synchronized (paintedOn) {
			paintedOn.add(c);
		}
		g.drawImage(icon.getImage(), x, y, this);
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & (ABORT | ERROR)) != 0) return false;
		if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
			List<Component> toRepaint;
			synchronized (paintedOn) {
				toRepaint = new ArrayList<Component>(paintedOn);
				paintedOn.clear();
			}
			for (Component c : toRepaint) {
				// A renderer is only stamped by its table or list, so that one is repainted.
				if (c.getParent() instanceof CellRendererPane && c.getParent().getParent() != null) {
					c.getParent().getParent().repaint();
				} else {
					c.repaint();
				}
			}
		}
		return true;
	}
}
