package gui.main;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands methods of the program to the Mac OS X application menu's Quit and About items, through
 * java.awt.Desktop.
 */
public class OSXAdapter {

	/**
	 * Quit calls the method (no arguments) on target. The program quits unless the method returns
	 * false or throws.
	 */
	public static void setQuitHandler(final Object target, final Method method) {
		Desktop.getDesktop().setQuitHandler((QuitEvent e, QuitResponse response) -> {
			Object result = invoke(target, method);
			if (Boolean.FALSE.equals(result) || result == FAILED) {
				response.cancelQuit();
			} else {
				response.performQuit();
			}
		});
	}

	/** About calls the method (no arguments) on target. */
	public static void setAboutHandler(final Object target, final Method method) {
		Desktop.getDesktop().setAboutHandler(e -> invoke(target, method));
	}

	private static final Object FAILED = new Object();

	private static Object invoke(Object target, Method method) {
		try {
			return method.invoke(target);
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, "Mac OS X handler " + method.getName() + " failed", e);
			return FAILED;
		}
	}
}
