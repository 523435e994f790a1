/*
 * Keeps one shared Properties map, loaded from StaticSettings.MV_PROPERTIES_PATH when getInstance
 * first builds the object, and exposes two entries: an optional flag for checking for updates and
 * the day of the last check, stored as yyyy-MM-dd text. Each setter compares the new value with
 * the stored one, returns early if nothing changed, and otherwise edits the map and rewrites the
 * whole file.
 */
package settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppSettings {
	private final Properties props;
	private boolean fileFound = false;
	/**
	 * Formatting and then parsing with this day-only pattern drops the time of day, so two
	 * instants from the same local day become equal Date values.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static String CHECK_FOR_UPDATES = "CHECK_FOR_UPDATES";
	private static String LAST_CHECK = "LAST_CHECK";
	
	private static AppSettings singleton;
	
	private AppSettings() {
		this.props = loadGlobalProperties();
	}
	
	public static AppSettings getInstance() {
		if(singleton == null) {
			singleton = new AppSettings();
		}
		
		return singleton;
	}
	
	/**
	 * A missing file yields an empty map and leaves fileFound false; fileFound turns true only
	 * after load succeeds.
	 */
	private Properties loadGlobalProperties() {
		Properties prop = new Properties();
		File f = new File(StaticSettings.MV_PROPERTIES_PATH);
		if(!f.exists()) {
			return prop;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(StaticSettings.MV_PROPERTIES_PATH);
			prop.load(fis);
			this.fileFound = true;
		} catch (IOException ex) { Logger.getLogger("log").log(Level.SEVERE, "App-Level Preferences", ex);  ex.printStackTrace(); }
		finally {
			if(fis != null) {
				try { 
					fis.close(); 
				} catch (IOException ex) { Logger.getLogger("log").log(Level.SEVERE, "App-Level Preferences", ex);  ex.printStackTrace(); }
			}
		}
		
		return prop;
	}
	
	public boolean hasCheckBeenDoneToday() {
		Date d = getLastCheckForUpdates();
		if(d == null) {
			return false;
		}
		Date today = getTodaysDate();
		if(today == null) {
			return false;
		}
		return d.equals(today);
	}
	
	public Date getLastCheckForUpdates() {
		if(this.props.containsKey(LAST_CHECK)) {
			try {
				return sdf.parse(this.props.getProperty(LAST_CHECK));
			} catch (ParseException ex) { Logger.getLogger("log").log(Level.WARNING, "App-Level Parse", ex);  ex.printStackTrace(); }
		}
		return null;
	}
	
	private Date getTodaysDate() {
		try {
			// The round trip gives midnight of the current day in the default time zone, so 14:30
			// becomes 00:00 of that date, the same form getLastCheckForUpdates parses back.
			return sdf.parse(sdf.format(new Date(System.currentTimeMillis())));
		} catch (ParseException ex) { Logger.getLogger("log").log(Level.WARNING, "Date Parse", ex);  ex.printStackTrace(); }
		return null;
	}
	
	public void setLastCheckForUpdatesAsToday() {
		Date today = getTodaysDate();
		// Writing is skipped when the stored day already equals today; if today could not be
		// computed, the key is removed instead.
		if(getLastCheckForUpdates() != null && getLastCheckForUpdates().equals(today)) {
			return;
		} else if(today == null) { 
			this.props.remove(LAST_CHECK);
		} else {
			this.props.setProperty(LAST_CHECK, sdf.format(today));
		}
		saveUpdatedProperties();
	}
	
	public Boolean isCheckForUpdates() {
		if(this.props.containsKey(CHECK_FOR_UPDATES)) {
			// Boolean(String) is true only for "true" in any letter case, so any other stored text
			// reads as false, while null means the key is absent.
			return new Boolean(this.props.getProperty(CHECK_FOR_UPDATES));
		}
		return null;
	}
	
	public void setCheckForUpdates(Boolean checkForUpdates) {
		// When nothing is stored and null is passed, both sides are null and nothing is written.
		if(isCheckForUpdates() == checkForUpdates) {
			return;
		} else if(checkForUpdates == null) {
			this.props.remove(CHECK_FOR_UPDATES);
		} else {
			this.props.setProperty(CHECK_FOR_UPDATES, Boolean.toString(checkForUpdates));
		}
		
		saveUpdatedProperties();
	}
	
	/**
	 * store replaces the whole file with every entry in the map; on failure the error is only
	 * logged and the in-memory change stays.
	 */
	private void saveUpdatedProperties() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(StaticSettings.MV_PROPERTIES_PATH);
			this.props.store(fos, null);
		} catch (IOException ex) { Logger.getLogger("log").log(Level.SEVERE, "App-Level Preferences", ex);  ex.printStackTrace(); }
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) { Logger.getLogger("log").log(Level.SEVERE, "App-Level Preferences", ex);  ex.printStackTrace(); }
			}
		}
	}
	
	public boolean isFileFound() {
		return this.fileFound;
	}
}
