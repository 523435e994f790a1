/*
 * Keeps drawn motif logos keyed first by width and then by height, in separate maps for the
 * forward and reverse-complement views. Images are held through SoftReference, so the garbage
 * collector may reclaim them and a lookup then returns null, leaving the caller to draw the logo
 * again and store it. Storing the same width, height and strand again replaces the earlier entry.
 */
package annotations.motifs;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class LogoCache {
	private final Map<Integer, Map<Integer,SoftReference<BufferedImage>>> fwdWidthToHeightToLogo;
	private final Map<Integer, Map<Integer,SoftReference<BufferedImage>>> revWidthToHeightToLogo;
	
	public LogoCache() {
		fwdWidthToHeightToLogo = new HashMap<>();
		revWidthToHeightToLogo = new HashMap<>();
	}
	
	public BufferedImage getImageIfAvailable(int w, int h, boolean revComplement) { 	
		Map<Integer, Map<Integer, SoftReference<BufferedImage>>> lookup = (revComplement) ? revWidthToHeightToLogo : fwdWidthToHeightToLogo;
		
		Map<Integer,SoftReference<BufferedImage>> h2logo = lookup.get(Integer.valueOf(w));
		
		if (h2logo == null) {
			return null;
		}
		
		SoftReference<BufferedImage> ref = h2logo.get(Integer.valueOf(h));
		
		if (ref == null) {
			return null;
		}
		
		// Returns null if the soft reference has been cleared.
		return ref.get();
	}
	
	public  void storeImage(BufferedImage logo, int w, int h, boolean revComplement) {
		Map<Integer, Map<Integer, SoftReference<BufferedImage>>> lookup = (revComplement) ? revWidthToHeightToLogo : fwdWidthToHeightToLogo;
		
		// The inner height map is created the first time a width is used.
		if (!lookup.containsKey(w)) {
			lookup.put(w,new HashMap<Integer, SoftReference<BufferedImage>>());
		}
		
		lookup.get(w).put(h, new SoftReference<BufferedImage>(logo));
	}
	
	public void clear() {
		fwdWidthToHeightToLogo.clear();
		revWidthToHeightToLogo.clear();
	}
}
