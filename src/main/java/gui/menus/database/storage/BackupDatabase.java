/*
 * Writes a database directory and a settings directory into a new deflated zip, then appends a
 * generated properties entry holding the archive name, today's date and the program version. Files
 * are gathered recursively and sorted so entries appear in a stable order. Copying runs in
 * 4096-byte chunks. Another thread can set the cancel flag through cancelRequested; the copy loop
 * checks it before writing each chunk, and on cancel it closes the stream, deletes the partial
 * file and returns without an exception.
 */
package gui.menus.database.storage;

import gui.interfaces.CancelListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import settings.DefaultSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;

public class BackupDatabase implements CancelListener{
	static final int BUFFER = 4096;
	private volatile boolean cancelRequested=false;
	
	public void backupDatabase(File destinationFile, File databaseDirectoryIncludingDBName, File settingsDirectory, String name) throws IOException{
		// Refuses to overwrite an existing file and checks that both source directories exist
		// before anything is created.
		if(destinationFile.exists()){
			throw new IOException("File already exists: "+destinationFile.getPath());
		}
		if(!databaseDirectoryIncludingDBName.exists()){
			throw new IOException("Can't find database folder: "+databaseDirectoryIncludingDBName.getPath());
		}
		if(!settingsDirectory.exists()){
			throw new IOException("Can't find database folder: "+settingsDirectory.getPath());
		}
		List<File> dbfilesToZip=new ArrayList<File>(FileAndStringUtilities.recursiveDirectorySearch(databaseDirectoryIncludingDBName, false));
		List<File> settingsfilesToZip=new ArrayList<File>(FileAndStringUtilities.recursiveDirectorySearch(settingsDirectory, false));
		Collections.sort(dbfilesToZip);
		Collections.sort(settingsfilesToZip);
		
		ZipOutputStream out = null;
		 try {
			out=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destinationFile)));
			out.setMethod(ZipOutputStream.DEFLATED);
			byte data[] = new byte[BUFFER];
		 
			for(File f : dbfilesToZip){
				BufferedInputStream origin = null;
				try {
					// Strips the database directory's parent plus a separator and prefixes
					// DB_PREFIX, so with / as separator a file at data/mydb/a.db becomes DB_PREFIX
					// followed by mydb/a.db.
					String relativeFileName=StaticSettings.DB_PREFIX+f.getPath().replaceFirst("^"+Pattern.quote(databaseDirectoryIncludingDBName.getParent()+File.separator), "");
					origin = new BufferedInputStream(new FileInputStream(f), BUFFER);
					
					ZipEntry entry = new ZipEntry(relativeFileName);
		            out.putNextEntry(entry);
					 int count;
					 
					 while ((count = origin.read(data, 0, BUFFER)) != -1) {
						 if(cancelRequested){
								out.close();
								destinationFile.delete();
								return;
							}
						 out.write(data, 0, count);
					 }
				} finally{
					if(origin!=null){
						origin.close();
					}
				}
			}
			for(File f : settingsfilesToZip){
				BufferedInputStream origin = null;
				
				try {
					// Settings entries keep the settings folder's own name as their first path
					// part; a file whose relative name equals the database properties filename is
					// skipped, so the entry written at the end is the only one.
					String relativeFileName=f.getPath().replaceFirst("^"+Pattern.quote(settingsDirectory.getParent()+File.separator), "");
					if(relativeFileName.equals(StaticSettings.DB_PROPERTIES_FILENAME)){
						continue;
					}
					origin = new BufferedInputStream(new FileInputStream(f), BUFFER);
					
					ZipEntry entry = new ZipEntry(relativeFileName);
		            out.putNextEntry(entry);
					 int count;
					 
					 while ((count = origin.read(data, 0, BUFFER)) != -1) {
						 if(cancelRequested){
								out.close();
								destinationFile.delete();
								return;
							}
						 out.write(data, 0, count);
					 }
				} finally{
					if(origin!=null){
						origin.close();
					}
				}
			}
			
			
			//now store dbproperties
			Properties props = new Properties();
			Date date=new Date();
			
			props.setProperty(ArchiveData.PROP_NAME, name);
			props.setProperty(ArchiveData.PROP_ARCHIVE_DATE, ArchiveData.dateFormat.format(date));
			props.setProperty(ArchiveData.PROP_VERSION, DefaultSettings.VERSION);
			
			// Written last, after all copied files, under the entry name that
			// DatabaseUtilities.getArchiveData looks up.
			out.putNextEntry(new ZipEntry(StaticSettings.DB_PROPERTIES_FILENAME));
			props.store(out, null);
		} finally{
			if(out!=null){
				out.close();
			}
		}
	}

	@Override
	public void cancelRequested() {
		cancelRequested=true;
	}
}
