/*
 * Saves PNG logos for each motif into a directory, one for the forward strand, one for the
 * reverse, or both, depending on the requested direction. The heavy runnable walks the motif list
 * and builds each image with the given size, width mode and title option. It writes each image
 * under a name that avoids any file already present. On cancel success becomes null and images
 * already written stay on disk; an exception sets success false, and the dialog is cleaned up in
 * every case.
 */
package gui.menus.workers;

import annotations.enums.SequenceDirection;
import annotations.motifs.ScorableSeq;

import gui.menus.components.motif.MotifLabelEnhanced;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import utilities.FileAndStringUtilities;

public class ExportMotifLogos extends DatabaseTask
{
	
	public ExportMotifLogos (JComponent owner, 
								final List<ScorableSeq> motifs,
								final File destinationDirectory,
								final SequenceDirection direction, 
								final boolean includeTitles, 
								final boolean isFixedWidth,
								final int width,
								final int height)
	{
		this.owner = owner;
		this.cancelSupported = true;
		
		this.heavyRunnable= new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					dialog.setCurrent("--> Writing motif images to directory: " + destinationDirectory.getName(), null);
					int motifCount = 0;
					int reportProgressEveryXmotifs = (int) Math.ceil(((double)motifs.size()) / 100);
					
					for (ScorableSeq motif : motifs)
					{
						// This check runs only between motifs, so the current motif's image or
						// images are finished before a cancel takes effect.
						if (isCancelRequested())
						{
							dialog.setCurrent("--> CANCELED (images written so far will remain)", null);
							ExportMotifLogos.this.success = null;
							return;	
						}
						motifCount++;
					
						String name = motif.getName();
						// locationDirection sets both flags and yields two files per motif;
						// plusStrand gives only the FWD file and minusStrand only the REV file.
						boolean doFwd = (direction == SequenceDirection.locationDirection ||
										 direction == SequenceDirection.plusStrand);
						boolean doRC = (direction == SequenceDirection.locationDirection ||
										direction == SequenceDirection.minusStrand);
						if (doFwd && doRC)
							dialog.setCurrent("--> Saving images for motif: " + name, null);
						else
							dialog.setCurrent("--> Saving image for motif: " + name, null);
						
						// FWD image
						if (doFwd)
						{
							File outFileFwd = getValidUnusedFileName(name + "_[FWD]", destinationDirectory);
							BufferedImage image = MotifLabelEnhanced.buildImage(motif, width, height, isFixedWidth,
																				 includeTitles, true, false);
							ImageIO.write(image, "png", outFileFwd);
						}
						
						// RC image
						if (doRC)
						{
							// The only difference from the forward call is the last flag.
							File outFileRC = getValidUnusedFileName(name + "_[REV]", destinationDirectory);
							BufferedImage image = MotifLabelEnhanced.buildImage(motif, width, height, isFixedWidth,
																				 includeTitles, true, true);
							ImageIO.write(image, "png", outFileRC);
						}
												
						// The step is ceil(size / 100), so 250 motifs report on every third motif,
						// with the percentage clamped to 1..99.
						if  (motifCount % reportProgressEveryXmotifs == 0)
						{
							dialog.setCurrent(null,
											  (int) Math.max(1, Math.min(99, Math.round(99 * ((double) motifCount / motifs.size())))));
						}
						
					}
					
					success = true;
				}
				catch (Exception e)
				{
					Logger.getLogger("log").log(Level.SEVERE, "Export Motif Logos", e);
					errorMessage.add("Failed to export logos.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally
				{
					ExportMotifLogos.this.cleanupDialog();
				}
			}
		};
	}
	
	
	/**
	 * Returns a PNG file in the given directory named after the given text, with illegal
	 * file name characters replaced. If that file exists, a number is appended until an
	 * unused name is found.
	 */
	private File getValidUnusedFileName(String txt, File destinationDirectory)
	{
		String okTxt = FileAndStringUtilities.removeIllegalFileNameCharacters(txt, "_");
		
		File f = new File(destinationDirectory + File.separator + okTxt + ".png");
		// num is incremented before use, so the first numbered try is 2: with cleaned text T the
		// names tried are T.png, T2.png, T3.png and so on, which keeps motifs with the same name
		// from overwriting each other.
		int num = 1;
		while (f.exists())
		{
			f = new File(destinationDirectory + File.separator + okTxt + (++num) + ".png");
		}
		
		return f;	
	}
	
	
} // END ExportMotifLogos
