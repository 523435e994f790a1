package gui.menus.database.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import settings.StaticSettings;

public class ExtractDatabase
{
	private static int BUFFER = 4096; //size of byte array buffer
	
	public ExtractDatabase()
	{
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so an entry named "../x" resolves outside
	 * the folder and is rejected. The separator is appended to the base so a sibling such as "db2"
	 * does not pass as inside "db".
	 */
	private static void checkInsideFolder(File f, File folder) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!path.equals(base) && !path.startsWith(prefix))
		{
			throw new IOException("Archive entry is outside of the destination folder: " + f.getPath());
		}
	}
	
	/**
	 * Unpacks the archive into destinationFolder, creating the folder if absent. It then sets the
	 * name property to name and blanks the archive date in the extracted properties file. It
	 * throws IOException before writing if the file is missing, is not a zip, lacks the properties
	 * entry, or has an entry that would leave the folder or overwrite an existing file.
	 */
	public static void extractDatabase(String name, File zippedInputFile, File destinationFolder) throws IOException
	{
		//before we get started, look to see if it's a valid database archive
		//we can use the property file as an indicator
		if(!zippedInputFile.exists())
		{
			throw new IOException("Cannot find file: " + zippedInputFile.getPath());
		}
		if(destinationFolder.exists() && !destinationFolder.isDirectory())
		{
			throw new IOException("Not a directory: " + destinationFolder.getPath());
		}
		if(!destinationFolder.exists() && !destinationFolder.mkdirs())
		{
			throw new IOException("Could not create directory: " + destinationFolder.getPath());
		}
		ZipFile zipfile;
		try
		{
			zipfile = new ZipFile(zippedInputFile);			
		}
		catch (ZipException e1)
		{
			throw new IOException("Invalid archive: " + zippedInputFile.getPath());
		}

		try
		{
		//verify the zip archive, check for the property file
		ZipEntry e = zipfile.getEntry(StaticSettings.DB_PROPERTIES_FILENAME); 
		// An archive made on another OS may store the path with the other separator, so the lookup
		// is repeated with the separators swapped.
		if(e == null)
		{
			//retry with the other kind of separator
			String filename = StaticSettings.DB_PROPERTIES_FILENAME;
			if(!File.separator.equals("\\"))
			{
				//anything other than windows
				filename = filename.replaceAll("/", "\\\\");
			}
			else
			{
				//windows
				filename = filename.replaceAll("\\\\", "/");
			}
			e = zipfile.getEntry(filename);
			if(e == null)
			{
				throw new IOException("Invalid archive (no property file): " + zippedInputFile.getPath());
			}
		}
		//check if the directory has entries, if so, make sure we don't overwrite anything
		if(destinationFolder.listFiles().length != 0)
		{
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) 
			{
				ZipEntry entry = entries.nextElement();
				File f = new File(destinationFolder.getPath() + File.separator + entry.getName());
				checkInsideFolder(f, destinationFolder);
				if(f.isDirectory())
				{
					continue;
				}
				if(f.exists())
				{
					throw new IOException("File already exists: " + f.getPath());
				}
			}
		}
		
		
		// prepare the buffer
		BufferedOutputStream zipOut = null;
		BufferedInputStream zipIn = null;
		Enumeration<? extends ZipEntry> entries = zipfile.entries();
		while (entries.hasMoreElements()) 
		{
			ZipEntry entry = entries.nextElement();
			String filename = entry.getName();
			//because of cross OS we need to handle separators
			if(File.separator.equals("\\"))
			{
				//windows
				filename = filename.replaceAll("/", "\\\\");
			}
			else
			{
				//anything else
				filename = filename.replaceAll("\\\\", "/");
			}
			
			// Directory entries carry no data. Their folders are created below from the parent of
			// each file.
			boolean zippedDirectory = filename.endsWith(File.separator);
			if(zippedDirectory)
			{
				continue;
			}
			File f = new File(destinationFolder.getPath() + File.separator + filename);
			checkInsideFolder(f, destinationFolder);
			byte[] bytes = new byte[BUFFER];
			zipIn = new BufferedInputStream(zipfile.getInputStream(entry));
			zipOut = null;
			try
			{
			//Because OS can zip something in a inner directory but the OS doesn't always include those 
			//folders in the zipFile, we need to make sure the folders all exist before we write a file.
			//make sure all dirs for this folder exist
			File parent = new File(f.getParent());
			parent.mkdirs();
			FileOutputStream fileOut = new FileOutputStream(f);
			zipOut = new BufferedOutputStream(fileOut, BUFFER);
			int count;
			while ((count = zipIn.read(bytes, 0, BUFFER)) != -1) 
			{
				zipOut.write(bytes, 0, count);
			}
			zipOut.flush();
			}
			finally
			{
				try
				{
					if(zipOut != null)
					{
						zipOut.close();
					}
				}
				finally
				{
					zipIn.close();
				}
			}
		}
		}
		finally
		{
			zipfile.close(); //close the archive
		}
		//now change name in the properties file
		File propFile = new File(destinationFolder.getPath() + File.separator + StaticSettings.DB_PROPERTIES_FILENAME);
		if(!propFile.exists())
		{
			//programmer error
			throw new IOException("Programmer Error.  Could not find properties file...");
		}
		//now load up the properties
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(propFile);
		prop.load(in);
		in.close(); //clean up
		
		prop.setProperty(ArchiveData.PROP_NAME, name);
		prop.setProperty(ArchiveData.PROP_ARCHIVE_DATE, ""); //this is not an archive
		//write the properties back out
		FileOutputStream fos = new FileOutputStream(propFile);
		prop.store(fos, null);
		fos.close(); //clean up
	}
}
