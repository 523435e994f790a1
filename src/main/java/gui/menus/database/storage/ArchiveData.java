/*
 * Holds one database entry, active or archived, built from a Properties set: an optional archive
 * date, a display name callers may overwrite, and a version. The archive file is null for the
 * active database.
 */
package gui.menus.database.storage;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ArchiveData {
	public static String PROP_ARCHIVE_DATE="ARCHIVE_DATE";
	public static String PROP_NAME="NAME";
	public static String PROP_VERSION="VERSION";
	/**
	 * BackupDatabase writes its date property with this same format, so dates stored by a backup
	 * parse back here.
	 */
	public static DateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
	
	private final boolean active;
	private File archiveFileOrNullIfActive;
	private final Date archiveDateOrNullIfActive;
	private String name;//overriden
	private final String version;
	
	public ArchiveData(Properties prop, File archiveFileOrNullIfActive, boolean isActive){
		active=isActive;
		this.archiveFileOrNullIfActive=archiveFileOrNullIfActive;
		String val;
		Date d;
		// A missing key, an empty value or an unparseable value each leave the date null; a parse
		// failure also prints its stack trace.
		if(prop.containsKey(PROP_ARCHIVE_DATE)){
			val=prop.getProperty(PROP_ARCHIVE_DATE);
			if(val.isEmpty()){
				d=null;
			}else{
				try {
					d = dateFormat.parse(val);
				} catch (ParseException e) {
					e.printStackTrace();
					d=null;
				}
			}
			
			archiveDateOrNullIfActive=d;
		}else{
			archiveDateOrNullIfActive=null;
		}
		if(prop.containsKey(PROP_NAME)){
			name=prop.getProperty(PROP_NAME);
		}else{
			name="";
		}
		if(prop.containsKey(PROP_VERSION)){
			version=prop.getProperty(PROP_VERSION);
		}else{
			version="";
		}
	}
	
	public File getArchiveFile(){
		return archiveFileOrNullIfActive;
	}
	
	public Date getArchiveDate(){
		return archiveDateOrNullIfActive;
	}
	
	public String getName(){
		return name;
	}
	
	public String getVersion(){
		return version;
	}
	
	public boolean isActive(){
		return active;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
