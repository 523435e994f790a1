/*
 * Writes a list of motifs into one XML file in XMS layout. Each motif element holds its name, a
 * weight matrix with one column of four weights per position, and optional key/value properties.
 * The heavy runnable does all the work and reports progress and cancellation through the inherited
 * dialog. The outcome goes in the success flag: null means canceled and false means failed, and in
 * both cases the finally block deletes the partly written file before cleaning up the dialog.
 */
package gui.menus.workers;

import annotations.enums.Species;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.ScorableSeq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.FileAndStringUtilities;

public class ExportMotifFrequenciesAsXMS extends DatabaseTask
{
	
	public ExportMotifFrequenciesAsXMS (JComponent owner, 
										final List<ScorableSeq> motifs, 
										final File destinationFile)
	{
		this.owner = owner;
		this.cancelSupported = true;
		
		this.heavyRunnable= new Runnable()
		{
			@Override
			public void run()
			{
				BufferedWriter out = null;
				
				try
				{
					dialog.setCurrent("--> Writing " + motifs.size() + " motif(s) to XMS file: " + destinationFile.getName(), null);
					int motifCount = 0;
					// Reports progress about a hundred times per run: 250 motifs give ceil(2.5) =
					// 3, so every third motif updates, while 50 motifs give 1; an empty list gives
					// 0, but then the loop body never runs, so the modulo below is never reached.
					int reportProgressEveryXmotifs = (int) Math.ceil(((double)motifs.size()) / 100);
					
					out = new BufferedWriter(new FileWriter(destinationFile));
					out.write("<motifset>"); out.newLine();
					
					// The index here matches the matrix's second index, so column entries 0 to 3
					// are written in the order A, C, G, T.
					String[] baseNames = new String[] {"adenine", "cytosine", "guanine", "thymine"};
					
					for (ScorableSeq motif : motifs)
					{
						motifCount++;
						if (isCancelRequested())
						{
							dialog.setCurrent("--> CANCELED", null);
							// Returning here still runs the finally block, which deletes the file
							// because success is null.
							ExportMotifFrequenciesAsXMS.this.success = null;
							return;	
						}
						
						out.write("<motif>"); out.newLine();
						out.write("\t<name>" + FileAndStringUtilities.formatCrudelyForXML(motif.getName()) + "</name>"); out.newLine();
						out.write("\t<weightmatrix alphabet=\"DNA\" columns=\"" + motif.getLength() + "\">"); out.newLine();
						
						// Print 1 column of frequency values for each sequence position.
						double[][] matrix = motif.getFrequencyMatrix();
						for (int pos = 0; pos < matrix.length; pos++)
						{
							out.write("\t\t<column pos=\"" + pos + "\">") ; out.newLine();
							for (int base = 0; base < 4; base++)
							{
								out.write("\t\t\t<weight symbol=\"" + baseNames[base] + "\">" + matrix[pos][base] + "</weight>"); out.newLine();
							}
							out.write("\t\t</column>"); out.newLine();
						}						
						out.write("\t</weightmatrix>"); out.newLine();
						
						// Print optional description and source species as properties.
						MotifAnnotation anno = motif.getOptionalAnnotation();
						if (anno != null)
						{
							String desc = anno.getDescription();
							Map<String, String> key2val = new HashMap<String, String>();
							if (desc != null && !desc.isEmpty())
							{
								// The description is read as semicolon-separated key=value pairs,
								// so "a=1;b=2" yields keys a and b; one segment without exactly
								// one '=' or with an empty side drops every pair for this motif.
								String[] keyValuePairs = desc.split(";");
								boolean valid = true;
								for (int i = 0; i < keyValuePairs.length; i++)
								{
									String[] kv = keyValuePairs[i].split("=");
									if (kv.length != 2 || kv[0].isEmpty() || kv[1].isEmpty())
									{
										valid = false;
										key2val.clear();
										break;
									}
									key2val.put(kv[0].trim(), kv[1].trim());
								}
								
								if (valid)
								{
									// HashMap iteration order is unspecified, so the order of the
									// props is not fixed.
									for (String key : key2val.keySet())
									{
										writeProp(out, key, key2val.get(key));
									}
								}
							}

							Species sp = anno.getSourceSpecies();
							// A species key from a valid description takes priority over the
							// annotated species, and OTHER is not written.
							if (sp != null && sp != Species.OTHER &&
								!key2val.containsKey("species"))
							{
								writeProp(out, "species", sp.getShortName());
							}
						}
												
						if  (motifCount % reportProgressEveryXmotifs == 0)
						{
							// The percentage is clamped to 1..99: motif 150 of 250 gives round(99
							// * 0.6) = 59.
							dialog.setCurrent(null,
											  (int) Math.max(1, Math.min(99, Math.round(99 * ((double) motifCount / motifs.size())))));
						}
						out.write("</motif>"); out.newLine();
						
					}
					
					out.write("</motifset>"); out.newLine();
					success = true;
				}
				catch (Exception e)
				{
					Logger.getLogger("log").log(Level.SEVERE, "Export Motif Freqs", e);
					errorMessage.add("Failed to export motifs.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally
				{
					// A failed close also counts as failure, since text still in the buffer may
					// not have reached the file.
					if (out != null)
					{
						try { out.close(); }
						catch (IOException e)
						{
							Logger.getLogger("log").log(Level.SEVERE, "Export Motif Freqs", e);
							errorMessage.add("Failed to export motifs.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					
					if (success == null || !success) destinationFile.delete();
					
					ExportMotifFrequenciesAsXMS.this.cleanupDialog();
				}
			}
		};
	}
	
	/**
	 * Writes one escaped key/value pair as a prop element inside the motif element being written.
	 */
	private void writeProp(BufferedWriter out, String key, String value)
	throws IOException
	{
		out.write("\t<prop>"); out.newLine();
		out.write("\t\t<key>" + FileAndStringUtilities.formatCrudelyForXML(key) + "</key>"); out.newLine();
		out.write("\t\t<value>" + FileAndStringUtilities.formatCrudelyForXML(value) + "</value>"); out.newLine();
		out.write("\t</prop>"); out.newLine();
	}
	
} // END ExportMotifFrequenciesAsXMS
