/*
 * Starts the desktop application. main schedules initGUI on the Swing event thread. initGUI
 * updates the splash text as it goes: it prepares the temp and settings folders, starts file
 * logging, installs the look and feel, then patches and opens the database. After that it
 * pre-caches gene annotations and motif logos, shows the main frame, and finally runs the
 * once-a-day online version check. Database problems end the process with System.exit(0), usually
 * after a dialog. The "log" logger is shared: initLogger attaches one appending file handler,
 * turnoffLogger flushes and detaches handlers, and the startup code writes SEVERE entries to it.
 */
package gui.main;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import io.database.DatabaseFetcher;
import io.database.DatabaseLoader;
import io.database.DatabasePatcher;
import io.database.DatabaseUpdater;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicColorChooserUI;

import org.apache.commons.math.util.MathUtils;
import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.SubstanceConstants;

import belbefen.MySubstanceTabbedPaneUI;

import settings.AppSettings;
import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.SoundController;

public class LaunchGUI {
	
	/**
	 * The logging framework holds named loggers weakly: this reference keeps the "log" logger, and
	 * the file handler initLogger attaches to it, for the whole run.
	 */
	private static final Logger LOG = Logger.getLogger("log");
	
	/**
	 * Swing components belong on the event dispatch thread, so all setup runs there through
	 * initGUI instead of on the thread that called main.
	 */
	private static void startGUI(final boolean verbose) {
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				initGUI(verbose);
			}
        });		
	}
	
	/**
	 * Counts the classes, non-empty lines, and non-whitespace characters of the .java files under the working directory.
	 */
	public static void codeStats() {
		
		try {
			// Every file whose path ends in .java counts as one class, and its path is printed.
			List<File> files = FileAndStringUtilities.recursiveDirectorySearch(new File("."), false);
			int numClasses = 0;
			int numLines = 0;
			int numChars = 0;
			for (File f : files) {
				if (f.getPath().endsWith(".java")) {
					{
						numClasses++;
						System.out.println(f.getPath());
					}
					BufferedReader in = null;
					try {
						in = FileAndStringUtilities.getReader(f);
						String line;
						while ((line = in.readLine()) != null) {
							// Only truly empty lines are skipped. A line of just spaces still
							// counts as a line but adds zero characters.
							if (line.isEmpty()) {
								continue;
							}
							numLines++;
							// \s strips every whitespace character, so the line "int x = 1;" adds
							// 7.
							numChars += line.replaceAll("\\s", "").length();
						}
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}
			}
			System.out.println(NumberFormat.getInstance().format(numClasses) + " classes...");
			System.out.println(NumberFormat.getInstance().format(numLines) + " lines...");
			System.out.println(NumberFormat.getInstance().format(numChars) + " characters...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each handler is flushed before it is closed, so buffered records reach the file. getHandlers
	 * returns an array, so removing handlers inside the loop does not disturb it. Afterward
	 * initLogger's handler-count check sees zero and attaches a fresh handler.
	 */
	public static void turnoffLogger() {
		
		Logger logger = Logger.getLogger("log");
		for (Handler h : logger.getHandlers()) {
			h.flush();
			h.close();
			logger.removeHandler(h);
		}
	}
	
	public static void initLogger(final boolean verbose) {
		
		// If old log file is too big, just delete it and start over.  No fancy reading/scanning/rewriting.
		if (StaticSettings.LOG_FILE.exists()) {
			long numBytes = StaticSettings.LOG_FILE.length();
			// Only a file strictly larger than MAX_LOG_FILE_SIZE is deleted. A file exactly at the
			// limit is kept and appended to.
			if (numBytes > DefaultSettings.MAX_LOG_FILE_SIZE) {
				StaticSettings.LOG_FILE.delete();
			}
		}
		
		Logger logger = Logger.getLogger("log");
		// If a handler is already attached, the method returns here. Repeated calls therefore add
		// no duplicate handler and write no second version line.
		if (logger.getHandlers().length != 0) {
			return;
		}
		
		try {
			// true opens in append mode, so earlier sessions stay in the file until the size check
			// removes it.
			FileHandler handler = new FileHandler(StaticSettings.LOG_FILE.getAbsolutePath(), true);
			SimpleFormatter formatter = new SimpleFormatter();
			handler.setFormatter(formatter);
			logger.addHandler(handler);
			logger.setLevel(Level.ALL);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String date = sdf.format(Calendar.getInstance().getTime());
		// Each session's entry reads "v" plus the version, a colon, and the date as yyyy/MM/dd.
		logger.log(Level.INFO, "v" + DefaultSettings.VERSION + ": " + date);
	}
	
	
	/**
	 * Creates the application GUI.  Launches the app.
	 */
	@SuppressWarnings("static-access")
	private static void initGUI(final boolean verbose) {
		
		SplashScreenUtilities.updateSplash("Initializing database...", true);
		
		/*
		 *  Organizing the file system:
		 *    - make the temp folder if it doesn't exist
		 *    - clear the temp folder if it does exist
		 *    - make the settings folder if it doesn't exist
		 */
		try {
			// A missing temp folder is created. An existing one is emptied through
			// clearNonFolderContentsOfDirectory.
			File tempDir = new File(StaticSettings.TEMP_PATH);
			if (!tempDir.exists()) {
				tempDir.mkdir();
				
			} else {
				FileAndStringUtilities.clearNonFolderContentsOfDirectory(tempDir);
			}
			
			File settingsDir = new File(StaticSettings.SETTINGS_PATH);
			if (!settingsDir.exists()) {
				settingsDir.mkdir();
			}
			
		} catch (Exception e) {
			// Folder errors only beep and print, and startup continues.
			Toolkit.getDefaultToolkit().beep();
			System.err.println(e.getMessage());
		}
		
		initLogger(true);
		
		try {
			if (StaticSettings.USE_HEAP_PANEL) {
				JFrame.setDefaultLookAndFeelDecorated(true);
			}
			// Turns the skin class name into a look-and-feel class name. A trailing "Skin" becomes
			// "LookAndFeel", and the first ".skin." becomes ".skin.Substance". For example,
			// a.skin.FooSkin becomes a.skin.SubstanceFooLookAndFeel.
			UIManager.setLookAndFeel(GlobalSettings.getInstance().getSkinClass().replaceFirst("Skin$", "LookAndFeel").replaceFirst("\\.skin\\.", "\\.skin\\.Substance"));
			
			UIManager.put("ColorChooserUI", BasicColorChooserUI.class.getName());
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, "LAF", e);
			// If the look and feel fails, the error is logged and decorated frames are turned on
			// anyway.
			JFrame.setDefaultLookAndFeelDecorated(true);
			e.printStackTrace();
		}
		// Set outside the try, so the custom tabbed-pane UI applies whether or not the look and
		// feel loaded.
		UIManager.put("TabbedPaneUI", MySubstanceTabbedPaneUI.class.getName());	
		
		// Open the database.  Also update names and database structure, if needed.
		try {
			// The patcher returns one status code. NO_CONNECTION, MAJOR_UPDATE and
			// DB_IS_NEWER_THAN_THIS_VERSION each end the process; any other value falls through to
			// opening the database.
			int update = DatabasePatcher.doMinorUpdatesAndCheckForMajor();
			if (update == DatabasePatcher.NO_CONNECTION) {
				Logger.getLogger("log").log(Level.SEVERE, "Name update failure", new IOException("WTF?"));
				JOptionPane.showMessageDialog(null, "Error opening database.\n Perhaps a copy is already open?.");
				System.exit(0);
				
			} else if (update == DatabasePatcher.MAJOR_UPDATE) {
				// After a major update the process exits whether it succeeded or not, so the user
				// must start the program again.
				Boolean success = DatabasePatcher.applyUpdate();
				if (success) {
					SoundController.getInstance().playZoop();
					JOptionPane.showMessageDialog(null, "Update complete.\nApplication restart required.");
					System.exit(0);
				} else {
					SoundController.getInstance().playError();
					JOptionPane.showMessageDialog(null, "Error occurred during update.\nPlease contact program author for assistance.");
					System.exit(0);
				}
				
			} else if (update == DatabasePatcher.DB_IS_NEWER_THAN_THIS_VERSION) {
				// Quit program -- This version of the program can't deal with 
				// a database that has been updated in future versions of the program.
				System.exit(0);
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
			Logger.getLogger("log").log(Level.SEVERE, "Update failure", e1);
			JOptionPane.showMessageDialog(null, "Error occurred during update.\nPlease contact program author.\n" + e1.getMessage());
			System.exit(0);
		}
		
		try {
			// A false result is read as another session holding the database and ends the process.
			boolean success = DatabaseLoader.initializeDatabase(false);
			if (!success) {
				SoundController.getInstance().playError();
				JOptionPane.showMessageDialog(null, "Could not open software.\nPerhaps another session is running?");
				System.exit(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SoundController.getInstance().playError();
			JOptionPane.showMessageDialog(null, "Failed to connect to database.\n" + e.getMessage());
			System.exit(0);
		}
		
		// Make sure we have some available storage space for temp files.  User might want to delete db or import.
		long space = StaticSettings.ACTIVE_DATABASE_DIRECTORY.getUsableSpace();
		// The long literals keep the product in long: 1,073,741,824 bytes. Below three of these, a
		// warning appears.
		long gB = 1024l * 1024l * 1024l;
		if (space < (3 * gB)) {
			// Rounds to one decimal, so 2,684,354,560 usable bytes shows as 2.5GB. The warning
			// only informs, and startup continues.
			double gbAvailable = MathUtils.round(((double) space) / gB, 1);
			SoundController.getInstance().playBloop();
			JOptionPane.showMessageDialog(null, "Your hard drive is getting low on space (" + NumberFormat.getInstance().format(gbAvailable) + "GB available).\n\nMochiView needs hard drive space for temporary files.  Depending on\n the size of your databases and files, you may encounter problems\n with import/export and database management.", "Warning", JOptionPane.WARNING_MESSAGE);
		}

		// Load up the remaining settings.
		SplashScreenUtilities.updateSplash("Reading current settings...", true);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Only a screen narrower than 1000 or shorter than 700 pixels gets the warning. Startup
		// continues either way.
		if (screenSize.width < 1000 || screenSize.height < 700) {
			JOptionPane.showMessageDialog(null, "The minimum screen resolution is 1024x768.\nSome menus will not fit in the screen.", "Warning", JOptionPane.WARNING_MESSAGE);
		}
		
		// Called only after DatabaseLoader has opened the database above.
		GlobalSettings.getInstance().loadRemainingDataNowThatAnnoIndexIsBuilt();
		
		// Set up database update listeners, so the caches are cleared and updated properly.
		DatabaseUpdater.getInstance().addDeletionListener(AnnoIndex.getInstance());
		// All three caches hear about deletions, but only the two indices hear about imports.
		DatabaseUpdater.getInstance().addDeletionListener(GlobalSettings.getInstance());
		DatabaseUpdater.getInstance().addDeletionListener(MotifIndex.getInstance());
		DatabaseUpdater.getInstance().addImportListener(AnnoIndex.getInstance());
		DatabaseUpdater.getInstance().addImportListener(MotifIndex.getInstance());
		
		final GlobalSettings gs = GlobalSettings.getInstance();
		// Records whether a gene set was pre-cached, so the single-set fallback below does not
		// cache a second one.
		boolean cached = false;
		
		// Find preferred sequence set
		SequenceSet ss = gs.getPreferredSequenceSet();
		if (ss != null) {
			
			// Find preferred gene set
			LocationSet ls = gs.getPreferredGeneSet(ss);
			if (ls != null) {
				try {
					// Set before the fetch, so even a failed fetch suppresses the fallback below.
					cached = true;
					SplashScreenUtilities.updateSplash("Pre-caching preferred gene set...", true);
					DatabaseFetcher.getInstance().geneAnnos_CACHE_SET(ls);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene);
		// The fallback runs only when nothing was cached and exactly one gene set exists. With two
		// or more sets and no preferred one, nothing is cached.
		if (!cached && geneSets.size() == 1) {
			// Only one...might as well precache
			cached = true;
			SplashScreenUtilities.updateSplash("Pre-caching gene set...", true);
			try {
				DatabaseFetcher.getInstance().geneAnnos_CACHE_SET(geneSets.get(0));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// Logos are built only when the logo folder is missing or empty. If it holds any file, no
		// motif is checked.
		if (!StaticSettings.TEMP_LOGO_DIR.exists() || StaticSettings.TEMP_LOGO_DIR.listFiles().length == 0) {
			boolean updating = false;
			for (ScorableSeq motif : MotifIndex.getInstance().getAllMotifs()) {
				if (motif instanceof SequenceMotif) {
					File tempFile = MotifUtilities.getTempLogoFile((SequenceMotif) motif);
					if (!tempFile.exists()) {
						// The splash text changes once, and only if at least one logo is actually
						// missing.
						if (!updating) {
							updating = true;
							SplashScreenUtilities.updateSplash("Pre-caching motif logos...", true);
						}
						try {
							MotifUtilities.createTempLogoFile(tempFile, (SequenceMotif) motif);
						} catch (IOException e) {
							Logger.getLogger("log").log(Level.SEVERE, "Failed to pre-cache motif logo", e);
							// The first write failure is logged and ends the loop, so the
							// remaining motifs are skipped.
							break;
						}
					}
				}
			}
		}
					
		ToolTipManager.sharedInstance().setDismissDelay(60000); // keep tooltips up for a minute
		
		// Create and show GUI
		if (GlobalSettings.getInstance().wasMaximizedWhenLastClosed()) {
			// The maximized state is applied before setVisible, so the frame first appears already
			// maximized.
			GUIController.getInstance().getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		
		GUIController.getInstance().getFrame().setVisible(true);
		// Restores tabs after the frame is visible. The tab count checked next depends on this.
		GUIController.getInstance().loadTabsThatWereOpenLastSession();
		
		// If no tabs loaded, may as well start program with a good tip
		if (GUIController.getInstance().getTabCount() == 0) {
			BottomDisplay.getInstance().setRandomTip();
		}
		
		// Turn on heap status on the title bar
		if (StaticSettings.USE_HEAP_PANEL) {
			// Uses the same USE_HEAP_PANEL flag that turned on decorated frames at the start of
			// this method.
			SubstanceLookAndFeel.setWidgetVisible(GUIController.getInstance().getFrame().getRootPane(), 
					true, 
					SubstanceConstants.SubstanceWidgetType.TITLE_PANE_HEAP_STATUS); 
		}
		
		// Runs last, on the event thread, after the frame exists, so its dialogs have a parent
		// window.
		checkForUpdates();
	}
	
	/**
	 * Reads a three-state preference. false skips the check. null asks once and stores the answer.
	 * true proceeds. After that, at most one online check happens per day.
	 */
	private static void checkForUpdates() {
				
		AppSettings as = AppSettings.getInstance(); 
		Boolean check = as.isCheckForUpdates();
		
		if (check != null && !check) {
			// Do nothing
			return;			
		} else if (check == null) {
			// Ask what should be done
			Object[] options = { "Yes", "No" };
			int n = JOptionPane.showOptionDialog(GUIController.getInstance().getFrame(), 
					"Would you like MochiView to check online for updates when you start the program?" +
					"\n\n(This involves MochiView contacting the MochiView website.  You can change your" +
					"\ndecision in the Preferences menu at any time.)",
					"", 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					options, 
					options[0]);
			
			// Only the Yes button yields true. Closing the dialog counts as No and is stored as
			// such.
			check = n == JOptionPane.YES_OPTION;
			as.setCheckForUpdates(check);
			
			if (!check) {
				// Do nothing
				return;
			}
		}
		if (as.hasCheckBeenDoneToday()) {
			return;
		}
		
		// Today is recorded before the request, so a failed or timed-out check still uses up the
		// day's check.
		as.setLastCheckForUpdatesAsToday();
		
		BufferedReader in = null;
		try  {
			String link = "http://mochiview.example/mochi_files/_current_version_.txt";
			URL url = new URL(link);
			
			URLConnection urlConnect = url.openConnection();
			// The connect and read steps are each limited to 1 second.
			urlConnect.setConnectTimeout(1000);
			urlConnect.setReadTimeout(1000);
			in = new BufferedReader(new InputStreamReader(urlConnect.getInputStream()));
			String v = in.readLine();
			if (v == null) { // no string opened from address?
				return;
			}
			
			// Takes only the first line of the reply. If it, or the built-in version, is not a
			// number, control goes to the NumberFormatException handler, which logs it.
			double newestVersion = Double.parseDouble(v);
			double thisVersion = Double.parseDouble(DefaultSettings.VERSION);
			
			// Only a strictly greater version prompts the user. An equal or older one ends
			// silently.
			if (newestVersion > thisVersion) {
							
				Object[] options = { "Yes", "No" };
				int n = JOptionPane.showOptionDialog(GUIController.getInstance().getFrame(), 
						"A new version (" + v + ") of MochiView is available.  Launch browser to download page?" +
						"\n\n(Be sure to close MochiView before updating!)",
						"", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE, 
						null, 
						options, 
						options[0]);
				
				boolean launch = n == JOptionPane.YES_OPTION;
				if (launch) {
					// Launch a web browser to the page
					Desktop desktop = Desktop.getDesktop();		
		
					URI uri = null;
					try {
						String websiteURL = "http://mochiview.example/mochiview-software/";
						uri = new URI(websiteURL);						
						// Browsing is attempted only when the desktop supports it. Otherwise an
						// error dialog is shown.
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							try {
								desktop.browse(uri);
								SoundController.getInstance().playClick3();
							} catch (Exception e) {
								SoundController.getInstance().playError();
								JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "Sorry, could not open URL: " + uri);
							}
						} else {
							SoundController.getInstance().playError();
							JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "Sorry, launching browser is not supported on this system.");
						}
					} catch (Exception ioe) {
						JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "Sorry, an error occurred: " + ioe.getMessage());
						ioe.printStackTrace();
					}
				}
			}
			
		} catch (MalformedURLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Update check", e);
			e.printStackTrace();
		} catch (NumberFormatException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Update check number format", e);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();			
		} catch (IOException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Update check", e);
			e.printStackTrace();
		} finally {
			// Closes the reader on every path, including early returns and handled errors.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String[] args) {
		
		startGUI(true); // if verbose, System.out.println() will happen
	}
}
