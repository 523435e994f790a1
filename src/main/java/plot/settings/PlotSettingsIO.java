/*
 * Reads and writes plot display settings as comma-separated text files with the .ost extension,
 * one record per line. The first line is a header holding view state, and it is followed by lines
 * tagged F (filter), T (track), M (motif track), L (line), DB (data browser) and N (settings
 * name). Reading resolves numeric IDs through AnnoIndex and MotifIndex. F lines are gathered into
 * maps keyed by DataSet or LocationSet, and later T and L lines take their filters from those
 * maps, so F lines must come before the entries they filter; writeSettingsToFile writes them
 * first. A successful write reads its own file back and registers the result with GlobalSettings.
 * Temp tabs are saved as numbered files plus a properties file holding the selected tab index, and
 * they are restored in tab-number order.
 */
package plot.settings;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignmentDisplayParameters;
import annotations.enums.FilterCondition;
import annotations.enums.LocationType;
import annotations.enums.PlotLineFormat;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.PlotStrokeFormats;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import data.filters.DataFilter;
import data.filters.DataFilterConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import plot.browser.data.big.DataBrowserSearchSettings;
import plot.browser.data.big.DataBrowserView;
import plot.state.LegendState;
import plot.state.LineState;
import plot.state.PlotState;
import plot.state.StrandState;
import plot.state.TrackState;
import plot.utilities.ChartSeriesPaints;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.ColorGradient;
import utilities.gui.ColorPool;

/**
 * Writes and reads PlotDisplaySettings to settings files (*.ost)
 * 
 */
public class PlotSettingsIO {
	/**
	 * Placeholder that stands in for commas in the last settings file name inside the header, so
	 * that name survives the header's split on commas; readSettingsFromFile turns it back into
	 * commas.
	 */
	private static String COMMA_PROXY = "<<<!<COMMA>!>>>";

	/**
	 * Created on the first call to getInstance and returned by every later call.
	 */
	private static PlotSettingsIO singleton = null;

	/**
	 * Inverse of getFileNameFromFile: the name "Graph" becomes SETTINGS_PATH + "Graph.ost".
	 */
	public static File getFileFromFileName(String fileName) {
		return new File(StaticSettings.SETTINGS_PATH + fileName + ".ost");
	}
	public static String getFileNameFromFile(File file) {
		// replaceAll takes a regular expression, and the $ anchors it to the end of the name, so
		// "Graph.ost" gives "Graph".
		return file.getName().replaceAll(".ost$", "");
	}

	/**
	 * Reads a settings file and converts to PlotDisplaySettings
	 * @param settingsFile The File to read from
	 * @param isTempFile True if this file needs to be treated as temp file
	 * @return The settings read from the file
	 * @throws Exception If the file is missing or cannot be parsed
	 */
	public PlotDisplaySettings readSettingsFromFile(File settingsFile, boolean isTempFile) throws Exception {
		// A missing file fails at once, before any parsing or index lookup is done.
		if (!settingsFile.exists()) {
			throw new IOException("File not found: "+settingsFile);
		}

		List<TrackSettings> trackSettings = new ArrayList<TrackSettings>();
		List<LineSettings> lineSettings = new ArrayList<LineSettings>();
		AnnoIndex index = AnnoIndex.getInstance();
		// A single pool serves every track and line parsed from this file, so entries that take
		// their colour from the pool draw from it in file order.
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());

		// These defaults hold for short headers. A header with fewer than 8 tokens keeps
		// hideUnselected true and no project filter.
		boolean hideUnselected = true;//these settings will change to specific ones if specified in header
		ProjectAnno projectFilter = null;

		SequenceSet seqSet;
		int displayWidth;
		Location startLocation;
		String settingsName;
		DataBrowserSearchSettings dataBrowserSettings;

		PlotState plotState = null;
		String lastSettingsFileName = null;
		// Set when an M line yields no track. At the end, the file is then rewritten without that
		// entry.
		boolean dbContentsHaveChanged = false;//true if a motif entry could not be restored -- rewrite settings file if true

		// Filled by F lines and read by later T and L lines. Each list gathers the configs for one
		// DataSet, or for one LocationSet when the F line has no DataSet.
		Map<DataSet, List<DataFilterConfig>> ds2configs = new HashMap<DataSet, List<DataFilterConfig>>();
		Map<LocationSet, List<DataFilterConfig>> ls2configs = new HashMap<LocationSet, List<DataFilterConfig>>();

		//read all settings from lines in file
		BufferedReader in = null;
		// Every exception raised inside this block is wrapped into an IOException below, and the
		// reader is closed in finally whether or not parsing succeeds.
		try {
			in = FileAndStringUtilities.getReader(settingsFile);

			//first line is always header
			String header = in.readLine();
			// String.split drops trailing empty strings, which is why headerToString ends the
			// header with "*": the empty fields before that marker then still count as tokens.
			String[] tokens = header.split(",");
			// Five fields are always needed: set ID, width, sequence name, start and end. A header
			// from headerToString has 16 tokens, the last one being "*".
			if(tokens.length < 6) {
				throw new IOException("Invalid settings header format: " + header);
			}

			seqSet = index.sequenceSet_GET_BY_ID(Integer.parseInt(tokens[0]));
			if (seqSet == null) throw new IOException("Invalid Sequence Set ID: " + tokens[0]);
			displayWidth = Integer.parseInt(tokens[1]);
			Sequence sequence = index.sequence_GET_BY_NAME(tokens[2],seqSet);
			if (sequence == null) throw new IOException("Invalid Sequence ID: " + tokens[2]);
			startLocation = new Location(Integer.parseInt(tokens[3]),Integer.parseInt(tokens[4]),true,sequence);

			// Only "F", in any case, turns hideUnselected off; any other value keeps it on. An
			// empty project field leaves projectFilter null.
			if (tokens.length >= 8) {//i.e., if header rewritten from this program, it will have 8 tokens (or more)
				hideUnselected = tokens[5].equalsIgnoreCase("F") ? false : true;
				if (!tokens[6].isEmpty()) {
					int projID = Integer.parseInt(tokens[6]);
					projectFilter = AnnoIndex.getInstance().projectAnno_GET_BY_ID(projID);
				}
			}
			// Fields 7 to 13 hold the plot state. With fewer than 15 tokens, none of them are read
			// and the default PlotState is used further down.
			if (tokens.length >= 15) {//as header slowly keeps expanding
				LineState lineState = LineState.getState(Integer.parseInt(tokens[7]));
				boolean showSpline = tokens[8].equals("T");
				int[] ids;
				if (tokens[9].isEmpty()) {
					ids = new int[0];
				} else {
					// Hidden line IDs are pipe-separated, so "3|7" gives {3, 7}. An empty field
					// gives an empty array.
					String[] idTokens = tokens[9].split("\\|");
					ids = new int[idTokens.length];
					for (int i = 0; i < ids.length; i++) {
						ids[i] = Integer.parseInt(idTokens[i]);
					}
				}
				boolean showGrid = tokens[10].equals("T");
				LegendState legendState = LegendState.getState(Integer.parseInt(tokens[11]));
				TrackState trackState = new TrackState(tokens[12]);
				StrandState strandState = StrandState.getState(Integer.parseInt(tokens[13]));
				
				// The last settings file name is read only when the header has at least 16 tokens.
				// In a file written by headerToString, field 15 is the "*" marker, so this check
				// holds.
				if (tokens.length >= 16 && !tokens[14].isEmpty()) {
					lastSettingsFileName = tokens[14].replaceAll(COMMA_PROXY, ",");
				}
				
				plotState = new PlotState(legendState, showGrid, showSpline, ids, lineState, trackState, strandState);
			}

			// An older header without plot state fields gets a default PlotState here.
			if (plotState == null) {
				plotState = new PlotState();
			}

			settingsName = "";//if settings name not provided in settings file
			dataBrowserSettings = null;
			String line;
			while(( line = in.readLine()) != null) {
				// Blank lines are skipped. Each line's type is chosen by its leading tag.
				if (line.isEmpty()) continue;

				line = line.trim();
				// The order of these prefix tests matters: "DB" must be tested before the general
				// "D" case, or data browser lines would fall into the ignored branch. Lines tagged
				// U or D are skipped, and any other tag fails the whole file.
				if (line.startsWith("F")) {
					stringToFilter(line, ds2configs, ls2configs);
				} else if (line.startsWith("U")) {
					continue;//ignored
				} else if (line.startsWith("T")) {
					trackSettings.add(stringToTrack(line, pool, ds2configs, ls2configs));
				} else if (line.startsWith("L")) {
					lineSettings.add(stringToLine(line, pool, ds2configs));
				} else if (line.startsWith("M")) {					
					// A null result means the motif ID was not numeric or is no longer in
					// MotifIndex. The track is dropped and the file is marked for rewriting.
					TrackSettings ts = stringToMotifTrack(line,pool,seqSet);
					if (ts != null) {
						trackSettings.add(ts);
					} else {
						dbContentsHaveChanged= true;
					}
				} else if (line.startsWith("N")) {
					settingsName = stringToSettingsName(line);
				} else if (line.startsWith("DB")) {
					dataBrowserSettings = stringToDataBrowserSettings(line);				
				} else if (line.startsWith("D")) {
					//ignored
				} else {
					throw new Exception("Invalid line format: "+line);
				}
			}

			//Set order of tracks not yet assigned orders
			int highestOrder = 1;
			// Finds the highest explicit track order, starting from 1. With orders 2 and 5,
			// highestOrder becomes 5, and after the increment each unordered track that is not
			// axis-bound gets 6; with no orders at all, they get 2. Axis-bound tracks without an
			// order stay null.
			for (TrackSettings ts: trackSettings) {
				Integer order = ts.getTrackStyle().getOrder();
				if (order != null) {
					if (order > highestOrder) {
						highestOrder = order;
					}
				}
			}
			highestOrder++;
			for (TrackSettings ts: trackSettings) {
				Integer order = ts.getTrackStyle().getOrder();
				if (order == null && !ts.getTrackStyle().isAxisBound()) {
					ts.getTrackStyle().setOrder(highestOrder);
				}
			}

			//If settings name not provided (last line of settings file),
			//use setting file name not including extension (e.g., Graph.ost --> Graph)
			if (settingsName.equals("") && !isTempFile)
				settingsName = settingsFile.getName().split("\\.")[0];

		} catch (Exception e) {
			// Parse errors, failed lookups and format errors all reach the caller as a single
			// IOException type.
			throw new IOException(e);
		} finally {
			if (in != null)
				in.close();
		}

		//make sure all tracks still have original DataSets / LocationSets
		for (TrackSettings ts : trackSettings) {
			PlotSegmentFormat psf = ts.getTrackStyle().getSegmentFormat();
			// GC and motif tracks are built without a DataSet or LocationSet, so they skip this
			// check. Every other track must still have one of the two, or the whole file is
			// rejected.
			if (psf == PlotSegmentFormat.TrackGC || psf == PlotSegmentFormat.TrackMotif) {
				//don't look for dataset since this is a pseudo-dataset
			} else if (!ts.hasDataSet() && !(ts.getLocationSet() != null)) {
				throw new IOException("Track is no longer valid.");
			}
		}

		//Create new settings from file and assign last settings file to constructed PlotDisplaySettings
		PlotDisplaySettings newSettings = new PlotDisplaySettings(settingsName, seqSet, displayWidth, hideUnselected, projectFilter, startLocation, trackSettings, lineSettings, dataBrowserSettings, plotState);
		// This may be null when the header had no last-file field.
		newSettings.setLastSettingsFile(lastSettingsFileName);
		newSettings.finalizeYAxisSettings();

		// The rewritten file no longer holds the dropped M entries, so the nested read inside
		// writeSettingsToFile does not set this flag again for them.
		if (dbContentsHaveChanged) {
			this.writeSettingsToFile(newSettings, settingsFile);
		}

		return newSettings;
	}

	/**
	 * Write the current settings to the specified file
	 * @param settings The settings to write
	 * @param destination File to write settings to
	 * @return false if the settings are no longer valid, true otherwise
	 * @throws Exception
	 */
	public boolean writeSettingsToFile(PlotDisplaySettings settings, File destination) throws Exception {
		// Settings that are no longer valid are not written at all; the existing file is left as
		// it is and false is returned.
		if (!settings.isStillValid()) return false;

		BufferedWriter out = null;
		try {
			// FileWriter replaces any existing content of the destination.
			out = new BufferedWriter(new FileWriter(destination));

			//Header: SeqSetID,WinSize,SeqID,Start,End,fHideUnselect,...,*
			out.write(headerToString(settings));
			out.newLine();

			// The DB line is written only when data browser settings exist, so a missing DB line
			// reads back as null.
			if (settings.getDataBrowserSettings() != null) {
				out.write(dataBrowserSettingsToString(settings.getDataBrowserSettings()));
				out.newLine();
			}

			//Format: F,DataSetID,LocationSetID,FilterDataSetID,ConditionStr,value,*
			Set<DataSet> filteredDataSets = new HashSet<DataSet>();
			for (LineSettings ls : settings.getLineSettings()) {
				if (ls.isFiltered()) {
					List<DataFilterConfig> configs = ls.getFilter().getConfigs();
					for (DataFilterConfig config: configs) {
						out.write(filterToString(ls.getDataSet(), ls.getLocationSet(), config));
						out.newLine();
					}
					filteredDataSets.add(ls.getDataSet());
				}
			}
			// A track's filter is written when the track has no DataSet, in which case the F line
			// carries an empty DataSet field and the reader keys it by LocationSet, or when its
			// DataSet's configs have not been written yet.
			for (TrackSettings ts : settings.getTrackSettingsSorted(true)) {
				if (ts.isFiltered() && (!ts.hasDataSet() || !filteredDataSets.contains(ts.getDataSet()))) {
					List<DataFilterConfig> configs = ts.getFilter().getConfigs();
					for (DataFilterConfig config: configs) {
						out.write(filterToString(ts.getDataSet(), ts.getLocationSet(), config));
						out.newLine();
					}
					if (ts.hasDataSet())
						filteredDataSets.add(ts.getDataSet());
				}
			}

			//Format: T,DataID,LocationID,isAxis,Order,TSF,R,G,B,A,...,*
			for (TrackSettings ts : settings.getTrackSettingsSorted(true)) {
				// Motif tracks use the M format because they carry no DataSet or LocationSet ID.
				if (ts.hasMotif()) {
					out.write(trackMotifToString(ts));
				} else {
					out.write(trackToString(ts));
				}
				out.newLine();
			}

			//Format: L,DatasetID,LocationID,format,strokeValue,R,G,B,A,Order,LineState,YMin|YMax,*
			for (LineSettings ls : settings.getLineSettings()) {
				out.write(lineToString(ls));
				out.newLine();
			}

			//Settings Name
			out.write(settingsNameToString(settings.getName()));
			// The name line comes last and has no end marker; stringToSettingsName joins every
			// field after the tag again, so commas inside the name survive.
			out.newLine();
		} finally {
			if (out != null)
				out.close();
		}
		//add file and settings to global settings file-->settings map
		GlobalSettings.getInstance().addNewSettingsFile(destination,this.readSettingsFromFile(destination, false));
		// Reaching this point means the file just written was parsed back and registered with
		// GlobalSettings, so a file that cannot be read back surfaces as an exception from this
		// method.
		return true;
	}

	/**
	 * Saves the tabs "open" when the program is closed
	 * Deletes old files in temp settings directory
	 * @param settings
	 * @param selectedTabIndex
	 */
	public void saveTabsOpenUponClose(List<PlotDisplaySettings> settings, int selectedTabIndex) {		
		// The temp directory is deleted and recreated, so tab files from an earlier session cannot
		// be restored together with the current ones.
		File dir = new File(StaticSettings.SETTINGS_TEMP_PATH);
		FileAndStringUtilities.recursiveDelete(dir);
		dir.mkdir();
		
		saveTabsToDirectory(settings, dir, selectedTabIndex);
	}
	
	/**
	 * Save the settings of all current settings tabs to the specified directory
	 * @param settings Settings to save
	 * @param dir Directory location to save to
	 * @param selectedTabIndex Index of the selected tab (stored as -1 if any settings are no longer valid)
	 */
	public void saveTabsToDirectory(List<PlotDisplaySettings> settings, File dir, int selectedTabIndex) {
		
		//Save the current display
		int num = 1;
		// A tab that is no longer valid gets no file. Skipping it shifts the numbering of the
		// later tabs, so the stored selected index is set to -1 rather than pointing at the wrong
		// tab.
		for (PlotDisplaySettings set: settings) {
			if (!set.isStillValid()) {
				selectedTabIndex = -1;
				continue;
			}
			
			String name = set.getName();
			// Files are named "<num>_<name>.ost", so the third saved tab named Graph becomes
			// "3_Graph.ost". getTempSettingsFiles sorts by this leading number to restore the tab
			// order.
			File destination = new File(dir.getPath()+File.separator+num+"_"+name+".ost");
			// A failed write is logged and the loop continues with the next tab; num still
			// advances, so the later tabs keep their positions.
			try {
				writeSettingsToFile(set, destination);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.getLogger("log").log(Level.SEVERE, "Saving temp settings failed", e);
			}
			num++;
		}
		
		// TAB_INDEX is stored as text and read back by getSelectedIndexOfSavedTempSettings with
		// Integer.parseInt.
		Properties prop = new Properties();
		prop.put("TAB_INDEX", selectedTabIndex+"");
		String statePath = dir.getPath()+File.separator+StaticSettings.STATE_PROPERTIES_FILENAME;
		FileOutputStream fos = null;
		try {
		    fos = new FileOutputStream(statePath);
		    prop.store(fos, null);
		} catch (IOException e) {
			Logger.getLogger("log").log(Level.SEVERE, "State Preferences", e);
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Logger.getLogger("log").log(Level.SEVERE, "State Preferences", e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pulls temp settings saved in the temp settings dir and deletes files (unless in LockMode)
	 * @return List<PlotDisplaySettings> from temp directory
	 * @throws Exception
	 */
	public List<PlotDisplaySettings> fetchTempSettingsAndDeleteFiles() throws Exception {
		List<PlotDisplaySettings> settings = new ArrayList<PlotDisplaySettings>();
		// Files come in tab-number order. An unreadable file is reported and skipped, and unless
		// lock mode is on, every file is deleted after its read, whether or not the read
		// succeeded.
		for (File f: getTempSettingsFiles()) {
			try {
				settings.add(readSettingsFromFile(f, true));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Temp plot file was no longer valid...");
			}
			if (!GlobalSettings.getInstance().isLockMode())
				f.delete();
		}
		
		// When at least one tab was restored and no saved settings files exist, the preferred
		// sequence set becomes the one of the last restored tab.
		if (!settings.isEmpty() && PlotSettingsIO.getInstance().getSettingsFiles().isEmpty()) {
			GlobalSettings.getInstance().setPreferredSequenceSet(settings.get(settings.size()-1).getSequenceSet());
		}
		return settings;
	}
	
	/**
	 * Get the tab index stored with the temp settings
	 * @return The stored tab index, or -1 if none is stored
	 * @throws Exception
	 */
	public int getSelectedIndexOfSavedTempSettings() throws Exception {
		Properties prop = new Properties();
		// Reads the properties file written by saveTabsToDirectory. When that file is missing, -1
		// is returned.
		String statePath=StaticSettings.SETTINGS_TEMP_PATH+StaticSettings.STATE_PROPERTIES_FILENAME;
		
		//if no state properties yet written, just return
		if (!new File(statePath).exists()) return -1;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(statePath);
			prop.load(fis);
		} catch (IOException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
					e.printStackTrace();
				}
			}
		}
		// If loading failed, the properties stay empty and -1 is returned. A non-numeric TAB_INDEX
		// value makes parseInt throw.
		if (prop.containsKey("TAB_INDEX")) {
			return Integer.parseInt(prop.get("TAB_INDEX").toString());
		}
		return -1;
	}

	/**
	 * Writes the 16 header fields in the order readSettingsFromFile expects them, with the last
	 * settings file at index 14 and "*" at index 15; any change to this order must be matched in
	 * the reader.
	 */
	private String headerToString(PlotDisplaySettings settings) {
		// SeqSetID,WinSize,SeqID,Start,End,fHideUnselect,ProjectID,LineState,fSpline,HiddenLineIDs,fGrid,LegendState,TrackState,StrandState,LastSettingsFile,*
		StringBuilder sb = new StringBuilder();
		sb.append(settings.getSequenceSet().getUNIQUE_ID());
		sb.append(",");
		sb.append(settings.getDefaultWidth());
		sb.append(",");
		sb.append(settings.getCurrentLocation().getSequence().getName());
		sb.append(",");
		sb.append(settings.getCurrentLocation().getStart());
		sb.append(",");
		sb.append(settings.getCurrentLocation().getEnd());
		sb.append(",");

		// Written as T or F. The reader only checks for F, so anything else reads back as true.
		if (settings.isHideUnselectedInMenu())
			sb.append("T");
		else
			sb.append("F");
		sb.append(",");

		ProjectAnno proj = settings.getOptionalProjectFilter();
		// With no project, the field is left empty, and the reader then skips the project lookup.
		if (proj != null)
			sb.append(proj.getUNIQUE_ID());
		sb.append(",");

		PlotState ps = settings.getPlotState();
		sb.append(ps.getLineState().getNum());
		sb.append(",");

		if (ps.isShowSpline())
			sb.append("T");
		else
			sb.append("F");
		sb.append(",");

		// The reader splits this field on "|" and parses each part as an int.
		sb.append(ps.getHiddenLineSettingsIDsAsConcatString());
		sb.append(",");

		if (ps.isShowGrid())
			sb.append("T");
		else
			sb.append("F");
		sb.append(",");
		sb.append(ps.getLegendState().getNum());
		sb.append(",");
		// The track state is written with toString and rebuilt with the TrackState(String)
		// constructor. A comma in that text would shift every later header field.
		sb.append(ps.getTrackState().toString());
		sb.append(",");
		sb.append(ps.getStrandState().getNum());
		sb.append(",");
		
		String lastSettingsFile = settings.getLastSettingsFile();
		if (lastSettingsFile != null) {
			// Commas in the file name are replaced here and restored on read, since a raw comma
			// would split the name across two fields.
			sb.append(lastSettingsFile.replaceAll(",", COMMA_PROXY));
		}
		sb.append(",");
		sb.append("*");

		return sb.toString();
	}

	/*
	 * F,DataSetID,LocationSetID,DataTrackFilterId,ConditionStr,value,*
	 */
	private void stringToFilter(String line,
	        Map<DataSet, List<DataFilterConfig>> ds2configs,
	        Map<LocationSet, List<DataFilterConfig>> ls2configs)
	throws Exception {
		//F,DataSetID,LocationSetID,DataTrackFilterId,ConditionStr,value,*
		String[] tokens = line.split(",");
		// Seven tokens are needed, counting the tag and the "*" marker; fewer means the line was
		// cut short.
		if(tokens.length < 7)
			throw new IOException("Invalid filter entry: " + line);

		AnnoIndex index = AnnoIndex.getInstance();
		DataSet primaryDataSet;
		// An empty DataSet field marks a filter that belongs to a LocationSet instead.
		if(tokens[1].isEmpty())
			primaryDataSet = null;
		else
			primaryDataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[1]));
		// The LocationSet and filter DataSet fields are parsed as integers, so an empty value in
		// either throws.
		LocationSet locationSet = index.locationSet_GET_BY_ID(Integer.parseInt(tokens[2]));
		DataSet dataFilterDataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[3]));
		// An empty condition field gives a null condition, matching filterToString, which writes
		// nothing when the condition is null.
		FilterCondition filterCondition = tokens[4].isEmpty()?
		                                  null: FilterCondition.getFilterCondition(tokens[4]);
		String value = tokens[5];
		// The value type is inferred from the text. A dot gives a Double ("0.5"), digits with an
		// optional leading minus give an Integer ("12", "-3"), and anything else goes to Boolean.valueOf, so "true" in any case
		// gives true and every other word false.
		Object val;
		if(value.contains("."))
			val = Double.parseDouble(value);
		else if(value.matches("-?\\d+"))
			val = Integer.parseInt(value);
		else
			val = Boolean.valueOf(value);
		DataFilterConfig config =
		    new DataFilterConfig(dataFilterDataSet, filterCondition, val);

		// Configs are grouped by DataSet when one is given, otherwise by LocationSet. Several F
		// lines for the same key gather in file order, and their lists become a single DataFilter
		// in stringToTrack or stringToLine.
		if(primaryDataSet != null) {
			if(!ds2configs.containsKey(primaryDataSet))
				ds2configs.put(primaryDataSet, new ArrayList<DataFilterConfig>());
			ds2configs.get(primaryDataSet).add(config);
		} else {
			if(!ls2configs.containsKey(locationSet))
				ls2configs.put(locationSet, new ArrayList<DataFilterConfig>());
			ls2configs.get(locationSet).add(config);
		}
	}

	/**
	 * Writes the F record that stringToFilter reads back, always seven fields including the "*"
	 * marker.
	 */
	private String filterToString(DataSet ds, LocationSet ls, DataFilterConfig config) {
		//F,DataSetID,LocationSetID,DataTrackFilterId,ConditionStr,value,*
		StringBuffer sb = new StringBuffer();
		sb.append("F,");
		// A null DataSet leaves the field empty, which sends the config to the LocationSet map on
		// read.
		if(ds != null)
			sb.append(ds.getUNIQUE_ID());
		sb.append(",");
		sb.append(ls.getUNIQUE_ID());
		sb.append(",");
		sb.append(config.getDataSet().getUNIQUE_ID());
		sb.append(",");
		FilterCondition fc = config.getFilterCondition();
		if(fc != null)
			sb.append(fc);
		sb.append(",");
		// The value is written with its string form. A Double such as 2.0 prints as "2.0", and the
		// dot brings it back as a Double; an Integer prints as digits, and a Boolean prints as
		// "true" or "false".
		sb.append(config.getValue());
		sb.append(",");
		sb.append("*");
		return sb.toString();
	}


	/**
	 * No end marker and no escaping are needed, since the reader keeps everything after the first
	 * comma.
	 */
	private String settingsNameToString(String name) {
		return "N," + name;
	}

	private String stringToSettingsName(String line) throws Exception {
		// "N,My,Graph" gives "My,Graph". For "N,", split drops the empty trailing field and leaves
		// one token, so the result is "".
		String[] tokens = line.split(",");

		if (tokens.length < 2)
			return "";
		else {
			StringBuilder sb = new StringBuilder();
			for (int i=1;i<tokens.length;i++) {
				if (i > 1) {
					sb.append(",");
				}
				sb.append(tokens[i]);
			}
			return sb.toString();
		}

	}

	/**
	 * Builds a DB record of exactly 11 fields: the tag, view type, LocationSet, DataSet, view-data
	 * flag, sort flag, page start, page end, current item, one empty field and "*".
	 */
	private String dataBrowserSettingsToString(DataBrowserSearchSettings settings) {
		StringBuilder sb = new StringBuilder();

		//0
		sb.append("DB,");

		//1
		sb.append(settings.getDbViewType().getVal()+",");

		//2
		LocationSet ls = settings.getLocationSet();
		if (ls != null)
			sb.append(ls.getUNIQUE_ID());
		sb.append(",");

		//3
		DataSet ds = settings.getOptionalDataSet();
		if (ds != null)
			sb.append(ds.getUNIQUE_ID());
		sb.append(",");

		//4
		sb.append(settings.isViewDataSelected()+",");
		//5
		sb.append(settings.isSortAscending()+",");

		//6
		sb.append(settings.getPageStart()+",");

		//7
		sb.append(settings.getPageEnd()+",");

		//8
		Integer current = settings.getOptionalCurrentPageItemNumber();
		if (current != null) {
			sb.append(current+"");
		}
		sb.append(",");
		
		// This extra empty field is what brings the count to 11, which the reader checks exactly.
		sb.append(","); //empty field before the end marker
		
		sb.append("*");
		return sb.toString();
	}

	private DataBrowserSearchSettings stringToDataBrowserSettings(String line) throws Exception {
		AnnoIndex index = AnnoIndex.getInstance();
		String[] tokens = line.split(",");

		// Exactly 11 tokens are required, so a record with any other number of fields fails the
		// whole file.
		if (tokens.length != 11)
			throw new IOException("Invalid data browser settings: " + line);

		//0 = DB
		DataBrowserView dbViewType = DataBrowserView.getView(Integer.parseInt(tokens[1]));
		LocationSet locationSet = tokens[2].isEmpty() ? null : index.locationSet_GET_BY_ID(Integer.parseInt(tokens[2]));
		DataSet optionalDataSet = tokens[3].isEmpty() ? null : index.dataSet_GET_BY_ID(Integer.parseInt(tokens[3]));
		// Boolean.valueOf gives true only for "true", ignoring case; any other text gives false.
		boolean dataView = Boolean.valueOf(tokens[4]);
		boolean sortAscending = Boolean.valueOf(tokens[5]);
		int pageStart = Integer.parseInt(tokens[6]);
		int pageEnd = Integer.parseInt(tokens[7]);
		Integer current = tokens[8].isEmpty() ? null : Integer.valueOf(Integer.parseInt(tokens[8]));
		
		//tiled data sets are not restored in the data browser
		if (optionalDataSet != null && AnnoIndex.getInstance().tiledSet_GET_FOR_DATASET(optionalDataSet) != null) {
			optionalDataSet = null;
		}
		
		// The project comes from the DataSet when there is one, otherwise from the LocationSet,
		// and is null when neither is set.
		ProjectAnno project;
		if (optionalDataSet != null) {
			project = optionalDataSet.getProjectAnno();
		} else if (locationSet != null) {
			project = locationSet.getProjectAnno();
		} else {
			project = null;
		}

		return new DataBrowserSearchSettings(dbViewType,project,
			locationSet, optionalDataSet, sortAscending, dataView, pageStart, pageEnd, current);
	}

	//M,MotifID,Cutoff,axisBound,Order,R,G,B,Alpha,TrackHeight,LabelTitle,*
	/**
	 * Produces a motif track from the description in the specified line
	 * Returns null if the motif ID is not numeric or the motif is no longer available
	 * @param line
	 * @param pool
	 * @param seqSet
	 * @return The motif track, or null
	 * @throws Exception
	 */
	private TrackSettings stringToMotifTrack(String line, ColorPool pool, SequenceSet seqSet) throws Exception {

		//0=M
		String[] tokens = line.split(",");

		// Four tokens are the minimum: tag, motif ID, cutoff, and at least one more field. Fewer
		// than that is treated as a broken line.
		if (tokens.length < 4)
			throw new IOException("Invalid motif entry: " + line);

		// A line written by trackMotifToString has 12 tokens. Lines with fewer than 10 are read as
		// legacy: only the ID and cutoff are used, the colour is a darker pool colour, the track
		// is not axis-bound, and it has no order.
		boolean legacy = tokens.length < 10;//legacy track has fewer tokens
		int motifId;
		try {
			// A non-numeric ID returns null, and readSettingsFromFile then rewrites the file
			// without this entry.
			motifId = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
			System.out.println("Motif from legacy settings is being ignored: "+tokens[1]);
			return null;
		}
		
		ScorableSeq motif = MotifIndex.getInstance().motif_GET_BY_UNIQUE_ID(motifId);
		if (motif == null) {
			System.out.println("Motif from settings no longer available: "+tokens[1]);
			return null;
		}
		motif = motif.getCopy();
		
		// The cutoff field is required even in legacy lines, and a non-numeric value throws.
		Double cutoff = Double.parseDouble(tokens[2]);
		motif.setSuggestedCutoff(cutoff);

		boolean axisBound = false;
		if (!legacy) {
			axisBound = tokens[3].equalsIgnoreCase("axis");
		}

		Integer order = null;
		if (!legacy) {
			order = tokens[4].isEmpty() ? null : Integer.parseInt(tokens[4]);
		}

		Color color = null;
		if (legacy) {
			color = pool.getColor().darker();
		} else {
			color = new Color(Integer.parseInt(tokens[5]), Integer.parseInt(tokens[6]), Integer.parseInt(tokens[7]), Integer.parseInt(tokens[8]));
		} 

		Double trackHeight = null;
		// The height is read only when a later token follows it, which the "*" marker provides in
		// current files. An empty field leaves the height unset.
		if (tokens.length > 10) {
			trackHeight = tokens[9].isEmpty() ? null : Double.parseDouble(tokens[9]);
		}

		String preferredTrackTitle = null;
		if (tokens.length > 11) {
			if (!tokens[10].isEmpty()) {
				// "__eMpTy__" marks a title that was set to the empty string, as opposed to an
				// empty field, which means no title. "__cOmMa__" stands in for commas.
				if (tokens[10].equals("__eMpTy__")) {
					preferredTrackTitle = "";
				} else {
					preferredTrackTitle = tokens[10].replaceAll("__cOmMa__", ",");
				}
			}
		}

		// A sequence motif is updated with the preferred background frequencies of the sequence
		// set being loaded.
		if (motif instanceof SequenceMotif) {
			((SequenceMotif)motif).setCurrentBackgroundFrequenciesAndUpdateLOD(GlobalSettings.getInstance().getPreferredBGFrequencies(seqSet));
		}
		
		// The style has no LocationSet or DataSet and uses the TrackMotif format, which is why the
		// validity check in readSettingsFromFile skips such tracks.
		TrackStyle ts = new TrackStyle(null,null,PlotSegmentFormat.TrackMotif,axisBound, true, pool);
		ts.setColor(color);
		ts.setOrder(order);
		ts.setPreferredTrackTitle(preferredTrackTitle);
		TrackSettings motifTrack = new TrackSettings(motif, ts);

		if (trackHeight != null) {
			motifTrack.getTrackStyle().setPreferredTrackHeight(trackHeight);
		}

		return motifTrack;
	}

	/**
	 * Writes the 12-field M record that stringToMotifTrack reads back.
	 */
	private String trackMotifToString(TrackSettings ts) {
		//M,MotifID,Cutoff,axisBound,Order,R,G,B,Alpha,TrackHeight,LabelTitle,*
		ScorableSeq motif = ts.getOptionalMotif();

		StringBuffer sb = new StringBuffer();
		sb.append("M,");
		// The ID written is that of the motif's annotation, and stringToMotifTrack looks it up
		// with motif_GET_BY_UNIQUE_ID.
		sb.append(motif.getOptionalAnnotation().getUNIQUE_ID());
		sb.append(",");
		sb.append(motif.getSuggestedCutoff());
		sb.append(",");
		if (ts.getTrackStyle().isAxisBound())
			sb.append("axis");
		sb.append(",");
		if (ts.getTrackStyle().getOrder() != null)
			sb.append(ts.getTrackStyle().getOrder());
		sb.append(",");

		Color c = ts.getTrackStyle().getColor();
		sb.append(c.getRed());
		sb.append(",");
		sb.append(c.getGreen());
		sb.append(",");
		sb.append(c.getBlue());
		sb.append(",");
		sb.append(c.getAlpha());
		sb.append(",");
		if (ts.getTrackStyle().getPreferredTrackHeight() != null)
			sb.append(ts.getTrackStyle().getPreferredTrackHeight());
		sb.append(",");

		// A null title leaves the field empty, an empty title is written as "__eMpTy__", and
		// commas are replaced, so "A,B" becomes "A__cOmMa__B".
		if (ts.getTrackStyle() != null && ts.getTrackStyle().getPreferredTrackTitle() != null) {
			String title = ts.getTrackStyle().getPreferredTrackTitle();
			if (title.isEmpty()) {
				sb.append("__eMpTy__");
			} else {
				sb.append(ts.getTrackStyle().getPreferredTrackTitle().replaceAll(",","__cOmMa__"));
			}
		}
		sb.append(",");

		sb.append("*");
		return sb.toString();
	}

	/*
	 * L,DataSetId,LocationSetId,PlotStyle,StrokeId,R,G,B,A,Order,LineState,YMin|YMax,*
	 */
	private LineSettings stringToLine(String line,ColorPool pool,Map<DataSet, List<DataFilterConfig>> ds2configs) throws Exception {
		AnnoIndex index = AnnoIndex.getInstance();
		String[] tokens = line.split(",");
		// A current L line has 13 tokens. Ten are the minimum, covering the tag through alpha and
		// one more field; later fields fall back to defaults when absent.
		if(tokens.length < 10) {
			throw new IOException("Invalid line entry: " + line);
		}

		//0=L
		DataSet dataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[1]));
		// An unknown DataSet fails this line and, through the wrapping in readSettingsFromFile,
		// the whole file.
		if (dataSet == null) throw new Exception("Data Set not found... ID="+tokens[1]);

		// The LocationSet field at index 2 is not read; a line is rebuilt from its DataSet alone.
		PlotLineFormat format = PlotLineFormat.getValue(Integer.parseInt(tokens[3]));
		BasicStroke stroke = PlotStrokeFormats.getByID(Integer.parseInt(tokens[4]));
		Color color = new Color(Integer.parseInt(tokens[5]), Integer.parseInt(tokens[6]), Integer.parseInt(tokens[7]), Integer.parseInt(tokens[8]));

		Integer order;
		// The order is read only when at least 11 tokens exist and the field is not empty.
		if (tokens.length >= 11 && !tokens[9].isEmpty()) {
			order = Integer.parseInt(tokens[9]);
		} else {
			order = null;
		}

		DataFilter filter;
		// Line filters are looked up by DataSet only and are locked once built.
		if (ds2configs.containsKey(dataSet)) {
			filter = new DataFilter(ds2configs.get(dataSet));
			filter.setLock(true);
		} else {
			filter = null;
		}

		LineState state = LineState.Lines;
		if (tokens.length > 11) {
			state = LineState.getState(Integer.parseInt(tokens[10]));
		}

		// The range is stored as "min|max", so "0.0|10.5" gives {0.0, 10.5}. An empty field keeps
		// the axis default.
		double[] yMinMax = null;
		if (tokens.length > 12) {
			if (!tokens[11].isEmpty()) {
				String[] mm = tokens[11].split("\\|");
				yMinMax = new double[] {Double.parseDouble(mm[0]),Double.parseDouble(mm[1])};
			}
		}
		// Each line gets a fresh primary-axis default, with the saved range applied on top when
		// present.
		YAxisSettings yas = YAxisSettings.getPrimaryAxisDefault(); if (yMinMax != null) { yas.setCurrentMinMax(yMinMax[0],yMinMax[1]); }

		LineStyle lineStyle = new LineStyle(true,stroke, format, pool, yas);
		lineStyle.setOrder(order);
		lineStyle.setColor(color);
		LineSettings ls = new LineSettings(dataSet, lineStyle, filter);
		ls.getLineStyle().setLineState(state);

		return ls;
	}

	/**
	 * Writes the 13-field L record that stringToLine reads back.
	 */
	private String lineToString(LineSettings ls) {
		//L,DataSetId,LocationSetId,PlotStyle,StrokeId,R,G,B,A,Order,LineState,YMin|YMax,*
		StringBuffer sb = new StringBuffer();
		sb.append("L,");
		//1
		sb.append(ls.getDataSet().getUNIQUE_ID());
		sb.append(",");
		//2
		sb.append(ls.getLocationSet().getUNIQUE_ID());
		sb.append(",");
		//3
		sb.append(ls.getLineStyle().getPlotStyle().getValue());
		sb.append(",");
		//4
		sb.append(PlotStrokeFormats.getByStroke((BasicStroke) ls.getLineStyle().getStroke()).getId());
		sb.append(",");

		Color c = ls.getLineStyle().getColor();
		sb.append(c.getRed());
		sb.append(",");
		sb.append(c.getGreen());
		sb.append(",");
		sb.append(c.getBlue());
		sb.append(",");            
		sb.append(c.getAlpha());
		sb.append(",");

		if (ls.getLineStyle().getOrder() != null)
			sb.append(ls.getLineStyle().getOrder());
		sb.append(",");
		sb.append(ls.getLineStyle().getLineState().getNum());
		sb.append(",");
		
		//11
		if (ls.getLineStyle().getAxisSettings().hasCurrentMinMax()) {
			YAxisSettings yas = ls.getLineStyle().getAxisSettings();
			if (yas.hasCurrentMinMax())
				sb.append(yas.getCurrentMin()+"|"+yas.getCurrentMax());
		}
		sb.append(",");
		
		sb.append("*");
		return sb.toString();
	}

	/**
	 * T,DataId,LocationId,isAxis,Order,TSF,R,G,B,A,GradientDataId,Min,Mid,Max,GradientColors,EditModeDataId,Height,Stacks,AlignSelected,AlignOrder,AlignDiverged,LineState,Title,YMin|YMax,StrokeId,*
	 * @param line
	 * @param pool
	 * @param ds2config
	 * @param ls2configs
	 * @return The track settings described by the line
	 * @throws Exception
	 */
	private TrackSettings stringToTrack(String line,ColorPool pool,Map<DataSet, List<DataFilterConfig>> ds2config, Map<LocationSet, List<DataFilterConfig>> ls2configs) throws Exception {
		AnnoIndex index = AnnoIndex.getInstance();
		String [] tokens = line.split(",");
		// A current T line has 26 tokens, indices 0 to 25. Each optional field at index k is read
		// only when more than k+1 tokens exist, so a trailing "*" must follow it; older, shorter
		// lines keep the defaults.
		if (tokens.length < 15)
			throw new IOException("Invalid track entry: " +line);
		//index 0 = "T"
		DataSet optionalDataSet;
		if (tokens[1].isEmpty()) {
			optionalDataSet = null;
		} else {
			optionalDataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[1]));
		}
		LocationSet optionalLocationSet;
		if (tokens[2].isEmpty()) {
			optionalLocationSet = null;
		} else {
			optionalLocationSet = index.locationSet_GET_BY_ID(Integer.parseInt(tokens[2]));
		}

		boolean axisBound = tokens[3].equalsIgnoreCase("axis");

		Integer order;
		if (tokens[4].isEmpty()) {
			order = null;
		} else {
			order = Integer.parseInt(tokens[4]);
		}

		PlotSegmentFormat format = PlotSegmentFormat.getValue(Integer.parseInt(tokens[5]));

		DataFilter filter;
		// The filter is taken from the DataSet's configs when the track has a DataSet, otherwise
		// from its LocationSet's configs, and is locked once built.
		if (optionalDataSet != null) {
			if (ds2config.containsKey(optionalDataSet))
				filter = new DataFilter(ds2config.get(optionalDataSet));
			else
				filter = null;
		} else if (optionalLocationSet != null) {
			if (ls2configs.containsKey(optionalLocationSet))
				filter = new DataFilter(ls2configs.get(optionalLocationSet));
			else
				filter = null;
		} else {
			filter = null;
		}
		if (filter != null)
			filter.setLock(true);

		// Colour fields must be integers, and new Color rejects values outside 0 to 255.
		Color color = new Color(Integer.parseInt(tokens[6]), Integer.parseInt(tokens[7]), Integer.parseInt(tokens[8]), Integer.parseInt(tokens[9]));

		DataSet colorGradientDataSet = null;
		Double[] minMidMax = null;
		Color[] minMidMaxColors = null;
		//10=gradient DataSetId, 11-13=minMidMax, 14=gradient colors
		if (!tokens[10].isEmpty()) {
			colorGradientDataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[10]));
			minMidMax = new Double[] {Double.parseDouble(tokens[11]),Double.parseDouble(tokens[12]),Double.parseDouble(tokens[13])};
			if (tokens.length > 15) {
				minMidMaxColors = ColorGradient.getColorsFromConcatentatedString(tokens[14]);
				if (minMidMaxColors == null)
					System.out.println("Settings parse error...");
			}
		}

		DataSet editModeDataSet = null;
		if (tokens.length > 16) {
			if (!tokens[15].isEmpty())
				editModeDataSet = index.dataSet_GET_BY_ID(Integer.parseInt(tokens[15]));
		}

		Double trackHeight = null;
		if (tokens.length > 17) {
			if (!tokens[16].isEmpty())
				trackHeight = Double.parseDouble(tokens[16]);
		}

		Integer numStacks = null;
		if (tokens.length > 18) {
			if (!tokens[17].isEmpty())
				numStacks = Integer.parseInt(tokens[17]);
		}

		//NEXT DATA POINTS CORRESPOND TO ALIGNMENT-SPECIFIC SETTINGS

		boolean[] alignmentTrackSelected = null;
		if (tokens.length > 19) {
			//only retrieve if location type of Alignment Block
			if (!tokens[18].isEmpty() && optionalLocationSet != null && optionalLocationSet.getLocationType() == LocationType.AlignmentBlock) {
				String[] indices = tokens[18].split("\\|");
				alignmentTrackSelected = new boolean[indices.length];
				for (int i = 0; i < indices.length; i++) {
					alignmentTrackSelected[i] = indices[i].equals("T");
				}
			}
		}
		AlignmentDisplayParameters alignmentDisplayParam = null;
		if (alignmentTrackSelected != null) {
			int[] alignmentTrackOrder = null;
			// The display order is pipe-separated, so "2|0|1" gives {2, 0, 1}.
			if (tokens.length > 20 && !tokens[19].isEmpty()) {
				String[] orders = tokens[19].split("\\|");
				alignmentTrackOrder = new int[orders.length];
				for (int i = 0; i < orders.length; i++) {
					alignmentTrackOrder[i] = Integer.parseInt(orders[i]);
				}
			}

			boolean alignmentShowDivergedBases = true;
			if (tokens.length > 21) {
				alignmentShowDivergedBases = tokens[20].equals("T");
			}

			// Alignment parameters are built only when both the selection and the order were read.
			// The diverged-bases flag defaults to true when its field is absent.
			if (alignmentTrackSelected != null && alignmentTrackOrder != null) {
				alignmentDisplayParam = new AlignmentDisplayParameters(alignmentTrackSelected, alignmentTrackOrder, alignmentShowDivergedBases);
			}
		}

		// Defaults to Lines when the field is absent or empty.
		LineState optionalLineState = LineState.Lines;
		if (tokens.length > 22) {
			if (!tokens[21].isEmpty())
				optionalLineState = LineState.getState(Integer.parseInt(tokens[21]));
		}

		String preferredTrackTitle = null;
		if (tokens.length > 23) {
			if (!tokens[22].isEmpty()) {
				if (tokens[22].equals("__eMpTy__")) {
					preferredTrackTitle = "";
				} else {
					preferredTrackTitle = tokens[22].replaceAll("__cOmMa__", ",");
				}
			}
		}

		double[] yMinMax = null;
		if (tokens.length > 24) {
			if (!tokens[23].isEmpty()) {
				String[] mm = tokens[23].split("\\|");
				yMinMax = new double[] {Double.parseDouble(mm[0]),Double.parseDouble(mm[1])};
			}
		}

		// A track written without a stroke field keeps a null stroke.
		BasicStroke stroke = null;
		if (tokens.length > 25) {
			stroke = PlotStrokeFormats.getByID(Integer.parseInt(tokens[24]));
		}
		
		TrackStyle trackStyle = new TrackStyle(optionalLocationSet, optionalDataSet, format, axisBound, true, pool);
		trackStyle.setOrder(order);//can be null

		trackStyle.setColor(color);
		trackStyle.setAlignmentDisplay(alignmentDisplayParam);

		trackStyle.setOptionalLineState(optionalLineState);
		trackStyle.setStroke(stroke);
		//always use track axis defaults
		YAxisSettings yas = YAxisSettings.getTrackDefault(); if (yMinMax != null) { yas.setCurrentMinMax(yMinMax[0],yMinMax[1]); }
		trackStyle.setOptionalAxisSettings(yas);

		// Gradient colours are applied only when they were parsed; otherwise only the gradient
		// DataSet and the min, mid and max values are set.
		if (colorGradientDataSet != null) {//has minMidMax and minMidMax colors
			trackStyle.setOptionalGradientModeDataSet(colorGradientDataSet);
			trackStyle.setMinMidMax(minMidMax);
			if (minMidMaxColors != null) {
				trackStyle.setColorsForColorGradient(minMidMaxColors[0],minMidMaxColors[1],minMidMaxColors[2]);
			}
		}

		trackStyle.setPreferredTrackTitle(preferredTrackTitle);

		if (editModeDataSet != null) {
			trackStyle.setOptionalEditModeDataSet(editModeDataSet);
		}        
		if (trackHeight != null) {
			trackStyle.setPreferredTrackHeight(trackHeight);
		}
		if (numStacks != null) {
			trackStyle.setStackTrack(numStacks);
		}
		// The LocationSet or DataSet may be null here, and readSettingsFromFile rejects a non-GC,
		// non-motif track that has neither.
		return new TrackSettings(optionalLocationSet, optionalDataSet, trackStyle, filter);
	}

	/**
	 * Writes the 26-field T record whose positions stringToTrack reads back.
	 */
	private String trackToString(TrackSettings ts) {
		//T,DataId,LocationId,isAxis,Order,TSF,R,G,B,A,GradientDataId,Min,Mid,Max,GradientColors,EditModeDataId,Height,Stacks,AlignSelected,AlignOrder,AlignDiverged,LineState,Title,YMin|YMax,StrokeId,*
		StringBuffer sb = new StringBuffer();
		sb.append("T");
		//DataID
		sb.append(",");
		if (ts.hasDataSet())
			sb.append(ts.getDataSet().getUNIQUE_ID());
		//LocationId
		sb.append(",");
		if (ts.hasLocationSet())
			sb.append(ts.getLocationSet().getUNIQUE_ID());
		sb.append(",");
		if (ts.getTrackStyle().isAxisBound())
			sb.append("axis");
		sb.append(",");
		if (ts.getTrackStyle().getOrder() != null)
			sb.append(ts.getTrackStyle().getOrder());
		sb.append(",");
		//TSF
		sb.append(ts.getTrackStyle().getSegmentFormat().getValue());

		//color RGBA
		Color c = ts.getTrackStyle().getColor();
		sb.append(",");
		sb.append(c.getRed());
		sb.append(",");
		sb.append(c.getGreen());
		sb.append(",");
		sb.append(c.getBlue());
		sb.append(",");            
		sb.append(c.getAlpha());

		// Gradient mode fills fields 10 to 14. Otherwise five separators leave those fields empty,
		// so the edit-mode field still lands at index 15.
		if (ts.isGradientMode()) {
			sb.append(",");
			// Gradient mode assumes the gradient DataSet and min, mid and max values are set,
			// since all of them are written here.
			sb.append(ts.getTrackStyle().getOptionalGradientModeDataSet().getUNIQUE_ID());

			//assume not null if ColorGradient is used...
			sb.append(",");
			sb.append(ts.getTrackStyle().getMinMidMax()[0]);
			sb.append(",");
			sb.append(ts.getTrackStyle().getMinMidMax()[1]);
			sb.append(",");
			sb.append(ts.getTrackStyle().getMinMidMax()[2]);

			ColorGradient cg = ts.getTrackStyle().getOptionalEditOrColorModeGradient();
			sb.append(",");
			sb.append(ColorGradient.getConcatenatedColors(cg));			
		} else {
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
			sb.append(",");
		}

		sb.append(",");
		if (ts.isEditMode())
			sb.append(ts.getTrackStyle().getOptionalEditModeDataSet().getUNIQUE_ID());

		sb.append(",");
		Double height = ts.getTrackStyle().getPreferredTrackHeight();
		if (height != null)
			sb.append(height);

		sb.append(",");
		Integer stacks = ts.getTrackStyle().getStackHeight();
		if (stacks != null)
			sb.append(stacks);

		sb.append(",");
		AlignmentDisplayParameters alignParam = ts.getTrackStyle().getAlignmentDisplay();
		if (alignParam != null) {
			// Alignment selection is written as "T|F|..." and display order as "2|0|1", matching
			// the splits on "|" in stringToTrack.
			boolean[] ad = alignParam.getShowSequence();
			for (int i = 0; i < ad.length; i++) {
				if (i > 0) sb.append("|");
				if (ad[i]) {
					sb.append("T");
				} else {
					sb.append("F");
				}
			}
		}
		sb.append(",");
		if (alignParam != null) {
			int[] order = alignParam.getDisplayOrder();
			for (int i = 0; i < order.length; i++) {
				if (i > 0) sb.append("|");
				sb.append(order[i]);
			}
		}
		sb.append(",");
		if (alignParam != null) {
			if (alignParam.isShowOnlyDivergedBases()) {
				sb.append("T");
			} else {
				sb.append("F");
			}
		}

		//use only for line and gc track styles
        sb.append(",");
        // The line state is written only for line and GC styles; for other tracks the field stays
        // empty and the reader uses Lines.
        if (ts.isLineStyle() || ts.isGCStyle()) {
            sb.append(ts.getTrackStyle().getOptionalLineState().getNum());
        }

        sb.append(",");
		if (ts.getTrackStyle() != null && ts.getTrackStyle().getPreferredTrackTitle() != null) {
			String title = ts.getTrackStyle().getPreferredTrackTitle();
			if (title.isEmpty()) {
				sb.append("__eMpTy__");
			} else {
				sb.append(ts.getTrackStyle().getPreferredTrackTitle().replaceAll(",","__cOmMa__"));
			}
		}

		sb.append(",");
		// The range is written as "min|max" only when a current range exists; otherwise the field
		// stays empty.
		if (ts.getTrackStyle().getOptionalAxisSettings(false) != null) {
			YAxisSettings yas = ts.getTrackStyle().getOptionalAxisSettings(false);
			if (yas.hasCurrentMinMax())
				sb.append(yas.getCurrentMin()+"|"+yas.getCurrentMax());
		}

		sb.append(",");
		// The stroke ID is written on every track line, so stringToTrack always finds field 24 in
		// files written here.
		sb.append(PlotStrokeFormats.getByStroke((BasicStroke)ts.getTrackStyle().getStroke()).getId());
		
        sb.append(",");
		sb.append("*");
		return sb.toString();
	}


	/**
	 * Returns list of .ost files in the settings path
	 * @return
	 */
	public List<File> getSettingsFiles() {
		// A missing settings directory gives an empty list. The files are not sorted here.
		List<File> files = new ArrayList<File>();
		File directory = new File(StaticSettings.SETTINGS_PATH);

		if(!directory.exists())
			return files;    

		FileFilter fileFilter = new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return !file.isDirectory()
				&& file.toString().endsWith(".ost");
			}
		};
		files.addAll(Arrays.asList(directory.listFiles(fileFilter)));

		return files;
	}

	/**
	 * Returns sorted list of .ost files in the temp settings path
	 * @return
	 */
	public List<File> getTempSettingsFiles() {
		// Like getSettingsFiles, but reads the temp directory and sorts the result by tab number.
		List<File> files = new ArrayList<File>();
		File directory = new File(StaticSettings.SETTINGS_TEMP_PATH);

		if(!directory.exists())
			return files;    

		FileFilter fileFilter = new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return !file.isDirectory()
				&& file.toString().endsWith(".ost");
			}
		};
		files.addAll(Arrays.asList(directory.listFiles(fileFilter)));
		// Sorted by the leading tab number so the restore order follows the file names written by
		// saveTabsToDirectory.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long na = getTabNumber(a);
				long nb = getTabNumber(b);
				if (na != nb)
					return na < nb ? -1 : 1;
				// Files with the same tab number are ordered by their abstract path names.
				return a.compareTo(b);
			}
		});
		
		return files;
	}

	/**
	 * "3_Graph.ost" gives 3. A name without an underscore is parsed whole, so "Graph.ost" fails to
	 * parse and gets Long.MAX_VALUE, which sorts it after every numbered file.
	 */
	private static long getTabNumber(File file) {
		String name = file.getName();
		int end = name.indexOf('_');
		try {
			return Long.parseLong(end < 0 ? name : name.substring(0, end));
		} catch (NumberFormatException e) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static PlotSettingsIO getInstance() {
		if (singleton != null)
			return singleton;
		else {
			singleton = new PlotSettingsIO();
			return singleton;
		}
	}

	/**
	 * Always throws, so clone never yields a second instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
