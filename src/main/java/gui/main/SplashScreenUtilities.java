/*
 * Paints startup status onto the splash image. updateSplash draws a white strip with the status
 * text, shrunk by resizeFont, plus a small version badge, then pushes the drawing to screen with
 * update. closeSpash closes the splash. Both return quietly when no splash exists, printing a note
 * only if verbose is true.
 */
package gui.main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;

import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import settings.DefaultSettings;

public class SplashScreenUtilities {

	/**
	 * Draws the given status text and the version number onto the splash screen, if there is one.
	 * 
	 * @param text
	 * @param verbose
	 */
	
	public static void updateSplash(final String text, boolean verbose) {
		
	    SplashScreen splash = SplashScreen.getSplashScreen();
	    
	    if (splash == null) {
	    	if (verbose) {
	    		System.out.println("Splash Screen not found!");
	    	}	    	
	        return;
	    }
	    
	    Graphics2D g = splash.createGraphics();
	    if (g == null) {
	    	if (verbose) {
	    		System.out.println("Splash Screen Error: g is null");
	    	}
	        return;
	    }
	    
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g.setColor(Color.WHITE);
	    // Painting white over the strip erases the previous status before the new text is drawn in
	    // the same place.
	    g.fillRect(110, 330, 270, 15);
	    g.setColor(Color.BLACK);
	    
	    Font f = TextFormattingUtilities.resizeFont(text, g, new Font("Serif", Font.BOLD, 14), 260d, 15d, 14f, 5f, 0.2f);
	    g.setFont(f);

	    g.drawString(text, 110, 342);
	    
	    // Draw the miniature version number thingie
	    g.setColor(new Color(130, 10, 0));
	    g.fillRoundRect(218, 358, 44, 19, 15, 15);
	    
	    g.setColor(Color.BLACK);
	    g.fillRoundRect(220, 360, 40, 15, 15, 15);
	    
	    g.setColor(Color.white);
	    String version = "v" + DefaultSettings.VERSION;
	    g.setFont(TextFormattingUtilities.resizeFont(version, g, new Font("sansserif", Font.BOLD | Font.ITALIC, 10), 40d, 15d, 10f, 5f, 0.1f));
	    TextFormattingUtilities.drawString(version, g, 240f, 367f, TextAnchor.CENTER);
	    
	    // update copies the drawing onto the visible splash. The graphics are disposed only
	    // afterward.
	    splash.update();
	    g.dispose();
	}

	/**
	 * Closes the splash screen.
	 * @param verbose
	 */
	public static void closeSpash(boolean verbose) {
		
	    SplashScreen splash = SplashScreen.getSplashScreen();
	    if (splash == null) {
	    	if (verbose) {
	    		System.out.println("Splash Screen not found!");
	    	}
	        return;
	    }
	    if (splash != null) {
	    	splash.close();
	    }
	}

}
