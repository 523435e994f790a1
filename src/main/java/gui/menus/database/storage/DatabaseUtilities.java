/*
 * Static helpers for the archive store. They list the active database and each archive file in the
 * archive directory as ArchiveData, rename entries through two properties files, pick the next
 * free archive file name, and read properties from zip archives or unpacked directories. Archive
 * names live outside the zips in a shared names file keyed by archive file name, and
 * getArchiveData replaces a zip's stored name with that entry when asked. The active database's
 * details come from its own properties file.
 */
package gui.menus.database.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import settings.StaticSettings;

public class DatabaseUtilities {
	
	/**
	 * The active entry, when requested, comes first. Every other file in the archive directory
	 * except the names file is read with getArchiveData, and an IOException from any of them ends
	 * the whole listing.
	 */
	public static List<ArchiveData> getArchivedDatabaseProperties(boolean includeActive) throws IOException{
		List<ArchiveData> archives=new ArrayList<ArchiveData>();
		File archiveDir=new File(StaticSettings.ARCHIVED_DB_PATH);
		if(includeActive){
			archives.add(getActiveDBData());
		}
		if(!archiveDir.exists()){
			return archives;
		}
		for(File f : archiveDir.listFiles()){
			if(f.equals(StaticSettings.DATABASE_ARCHIVE_PROP_NAMES_FILE)){
				continue;//skip the names property file
			}
			archives.add(getArchiveData(f, true));
		}
		
		return archives;
	}
	
	/**
	 * Compares exact names against the active database and all archives, so it throws if the
	 * active properties file or any archive cannot be read.
	 */
	public static boolean archiveContainsDatabaseName(String name) throws IOException{
		List<ArchiveData> archives=getArchivedDatabaseProperties(true);
		for(ArchiveData ad : archives){
			if(ad.getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Existing keys are loaded and kept and only NAME is replaced; if the file is missing, a new
	 * one holding just the name is written.
	 */
	public static void updateActiveName(String name) throws IOException{
		final File propFile=StaticSettings.DATABASE_ACTIVE_PROP_FILE;
		Properties prop=new Properties();
		FileInputStream fis=null;
		if(propFile.exists()){
			try {
				fis=new FileInputStream(propFile);
				prop.load(fis);
			} finally{
				if(fis!=null){
					fis.close();
				}
			}
		}
		prop.put(ArchiveData.PROP_NAME, name);
		propFile.delete();
		FileOutputStream fos=null;
		try {
			fos = new FileOutputStream(propFile);
			prop.store(fos, "");
		} finally{
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Keys are archive file names, not paths; a null name removes that archive's entry and leaves
	 * the others in place.
	 */
	public static void updateArchiveName(File archive, String name) throws IOException{
		final File propFile=StaticSettings.DATABASE_ARCHIVE_PROP_NAMES_FILE;
		Properties prop=new Properties();
		FileInputStream fis=null;
		if(propFile.exists()){
			try {
				fis=new FileInputStream(propFile);
				prop.load(fis);
			} finally{
				if(fis!=null){
					fis.close();
				}
			}
		}
		
		if(name==null){
			prop.remove(archive.getName());
		}else{
			prop.put(archive.getName(), name);
		}
		propFile.delete();
		FileOutputStream fos=null;
		
		try {
			fos = new FileOutputStream(propFile);
			prop.store(fos, "");
		} finally{
			if (fos != null) {
				fos.close();
			}
		}
		
	}
	
	
	public static ArchiveData getActiveDBData() throws IOException{
		File propFile=StaticSettings.DATABASE_ACTIVE_PROP_FILE;
		Properties prop=new Properties();
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(propFile);
			prop.load(fis);
		} finally{
			if(fis!=null){
				fis.close();
			}
		}
		return new ArchiveData(prop, null, true);
	}
	
	public static File getFirstAvailableArchiveFileName() throws IOException{
		File archiveDir=new File(StaticSettings.ARCHIVED_DB_PATH);
		if(!archiveDir.exists()){
			archiveDir.mkdir();
		}
		// Builds the pattern %08d, so the loop tries 00000001.cvw, 00000002.cvw and so on and
		// returns the first that does not exist; with the first two present it returns
		// 00000003.cvw.
		String format=String.format("%%0%dd",8);
		
		File f=null;
		int i=1;//no index 0 
		while(f==null||f.exists()){
			String name=String.format(format, i);
			f=new File(archiveDir+File.separator+name+".cvw");	
			i++;
		}
		return f;
	}
    
	public static ArchiveData getArchiveData(File archive, boolean searchForNameInPropFile) throws IOException{
		
		 ZipFile zipfile;
		 try{
			 zipfile = new ZipFile(archive);
		 } catch (Exception e){
			throw new IOException("Not a valid zip file!");
		 }
		 
		 // Entry names depend on the separator used when the zip was written, so a failed lookup
		 // is retried with the other separator: slashes become backslashes where File.separator is
		 // not a backslash, and the reverse where it is.
		 ZipEntry entry = zipfile.getEntry(StaticSettings.DB_PROPERTIES_FILENAME);
		    
		 if(entry==null){
			//try the other separator
			 String filename=StaticSettings.DB_PROPERTIES_FILENAME;
			 if(!File.separator.equals("\\")){
				 filename=filename.replaceAll("/", "\\\\");
			 }else{
				 filename=filename.replaceAll("\\\\", "/");
			 }
			 entry = zipfile.getEntry(filename);
			 if(entry==null){
				 zipfile.close();
				 throw new IOException("Invalid archive (no property file):\n"+archive.getPath()+"\n"+filename+"\n"+StaticSettings.DB_PROPERTIES_FILENAME);  
			 }
		 }
		    BufferedInputStream zipIn=new BufferedInputStream(zipfile.getInputStream(entry));
		    Properties prop=new Properties();
		    prop.load(zipIn);
		    zipIn.close();
		    zipfile.close();
		    
		    //Now, overide name!
		    if(searchForNameInPropFile){
		    	Properties propNames=new Properties();
		    	File nameFile=StaticSettings.DATABASE_ARCHIVE_PROP_NAMES_FILE;
		    	if(nameFile.exists()){
		    		FileInputStream fis=new FileInputStream(nameFile);
		    		propNames.load(fis);
		    		fis.close();
		    	}else{
		    		throw new IOException("Name properties file is missing!");
		    	}
		    	if(!propNames.containsKey(archive.getName())){
		    		throw new IOException("Archive lacks a name property: "+archive.getName());
		    	}
		    	prop.setProperty(ArchiveData.PROP_NAME, propNames.getProperty(archive.getName()));
		    }
		    
		    return new ArchiveData(prop,archive,false);
	}
	
	public static boolean isArchiveLocked(File archive) throws IOException{
		Properties p=DatabaseUtilities.getArchiveGlobalSettingsIfAvailable(archive);
		// Any LOCKED key counts, whatever its value; a missing settings file means unlocked.
		if(p!=null&&p.containsKey("LOCKED")){
			return true;
		}
		return false;
	}
	
    public static Properties getArchiveGlobalSettingsIfAvailable(File archive) throws IOException{
	    // A directory is read from disk as an unpacked archive and anything else is opened as a
	    // zip; a missing settings entry or file returns null.
	    boolean isCompressed=!archive.isDirectory();
	    if(isCompressed){
		    ZipFile zipfile;
			try {
				zipfile = new ZipFile(archive);
			} catch (Exception e) {
				throw new IOException("Not a valid zip file");
			}
		    ZipEntry entry = zipfile.getEntry(StaticSettings.SETTINGS_FOLDER_NAME+File.separator+StaticSettings.PROPERTIES_FILENAME);
		    if(entry==null){
		    	zipfile.close();
		    	return null;
		    }
		    BufferedInputStream zipIn=new BufferedInputStream(zipfile.getInputStream(entry));
		    Properties prop=new Properties();
		    prop.load(zipIn);
		    zipIn.close();
		    zipfile.close();
		    return prop;
	    }else{
	    	File propFile=new File(archive.getPath()+File.separator+StaticSettings.SETTINGS_FOLDER_NAME+File.separator+StaticSettings.PROPERTIES_FILENAME);
			if(!propFile.exists()){
				return null;
			}
			Properties prop=new Properties();
			
			FileInputStream fis=null;
			try {
				fis=new FileInputStream(propFile);
			    prop.load(fis);
			} finally{
				if(fis!=null){
					fis.close();
				}
			}
		    return prop;
	    }
	    
	}
}
