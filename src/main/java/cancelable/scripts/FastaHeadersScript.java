/*
 * Reads each submitted file line by line and collects the text after '>' on header lines into a
 * map keyed by file. run walks the files in order. It stops at a file's first header unless
 * several headers per file are wanted. It aborts the whole run on cancel, on a file with no
 * header, or on a read or close failure, adding a message to the inherited error report. Only a
 * run that reaches the end sets finishedSuccessfully and publishes the map, so getResult returns
 * an empty map until then.
 */
package cancelable.scripts;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

public class FastaHeadersScript extends AbstractCancelableScript {
	
	/**
	 * Group 1 captures everything after the '>' and any whitespace following it, so '  > chr1
	 * desc' yields 'chr1 desc'; trailing whitespace stays in the group because the capture runs to
	 * the end of the line.
	 */
	private static Pattern headerPattern = Pattern.compile("^\\s*>\\s*(.*)$");

	/**
	 * Stays null until run completes; getResult only returns it behind the finishedSuccessfully
	 * check.
	 */
	private Map<File, List<String>> file2headers = null;

	private final List<File> files;
	private final boolean moreThanOneHeaderPerFilePossible;
	/**
	 * When false, only lines whose very first character is '>' count as headers; when true,
	 * headerPattern also accepts leading whitespace.
	 */
	private boolean allowWhiteSpaceBeforeHeader = false;
	
	public FastaHeadersScript(List<File> files, boolean moreThanOneHeaderPerFilePossible) {		
		this.files = files;
		this.moreThanOneHeaderPerFilePossible = moreThanOneHeaderPerFilePossible;
	}
	
	@Override
	public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
		// A second call returns at once, leaving earlier results and errors untouched.
		if (this.isDone) {
			return;
		}
		
		progress.setIndeterminate(true);
		progress.setProgress("Extracting FASTA headers for " + NumberFormat.getInstance().format(files.size())
			+ " file(s)...", 0);
		
		// Built locally and assigned to the field only at the end, so a cancelled or failed run
		// never exposes partial results.
		Map<File, List<String>> file2headers = new HashMap<File, List<String>>();
		
		// An empty file list is reported as an error rather than treated as an empty success.
		if (files.isEmpty()) {
			this.errorReport.addErrorMessage("No files submitted.");
    		this.isDone = true;
    		return;
		}
		
		for (File f : files) {
			BufferedReader in = null;
			
			try {
				in = FileAndStringUtilities.getReader(f);
				
				for (String line = in.readLine() ; line != null ; line = in.readLine()) {
					if (cancelRequester.isCancelRequested()) {
						this.isDone = true;
						return;
					}
						
					if (allowWhiteSpaceBeforeHeader) {
						Matcher m = headerPattern.matcher(line);
						
						if (m.find()) {
							String header = m.group(1);
							if (!file2headers.containsKey(f)) {
								file2headers.put(f, new ArrayList<String>());
							}
							file2headers.get(f).add(header);
							
							// With one header per file, break stops reading after the first match;
							// otherwise scanning continues and later headers are appended in file
							// order.
							if (moreThanOneHeaderPerFilePossible) {
								continue;
							} else {
								break;
							}
						}
					} else if (line.startsWith(">")) {
						// Drops the '>' and trims both ends, so '>  seq1  ' gives 'seq1'.
						String header = line.substring(1, line.length()).trim();
						if (!file2headers.containsKey(f)) {
							file2headers.put(f, new ArrayList<String>());
						}
						file2headers.get(f).add(header);
					
						if (moreThanOneHeaderPerFilePossible) {
							continue;
						} else {
							break;
						}
					}
				}
				
				// A file with no header aborts the whole run, discarding headers already gathered
				// from earlier files.
				if (!file2headers.containsKey(f)) {
					String warningMessage = "No header found for file: " + f.getName();

					this.errorReport.addErrorMessage(warningMessage);
					this.isDone = true;
		    		return;
				}
				
			} catch (Exception e) {
				// Any exception, including a failure to open the reader, ends the run; the finally
				// block still closes the reader if it was opened.
				String error = "Failed to extract FASTA header";
				Logger.getLogger("log").log(java.util.logging.Level.SEVERE, error, e);
				
				this.errorReport.addErrorMessage("Header extraction error.");
				this.isDone = true;
				return;
				
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Logger.getLogger("log").log(Level.SEVERE, "Failed to close FASTA", e);

						this.errorReport.addErrorMessage("FASTA close error.");
						this.isDone = true;
			    		return;
					}
				}
			}
		}
		
		progress.setProgress("Done!", 100);
		this.isDone = true;
		this.finishedSuccessfully = true;
		this.file2headers = file2headers;
	}
	
	/**
	 * Returns a fresh empty map if run was never called, was cancelled, or failed.
	 */
	public Map<File, List<String>> getResult() {
		if (!this.finishedSuccessfully) {
			return new HashMap<File, List<String>>();
		}
		return file2headers;
	}
}
