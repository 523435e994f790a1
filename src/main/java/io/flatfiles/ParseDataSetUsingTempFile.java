/*
 * Reads one value column per data set from a delimited source file, pairs each kept row with a
 * location ID, converts the value by the data set's value type, and writes sorted "id,value" lines
 * to that data set's temp file, with duplicate locations reduced to their median. Location IDs
 * come either from gene names or from locations parsed from the file and looked up in the
 * database. Rows and IDs are matched only by counting rows that the parser does not skip, so every
 * pass must skip the same rows. An optional second pass reads an annotation tag and description
 * per row and adds, updates or removes database annotations in batches. Counters for not-found
 * genes, truncated locations and lines written are kept on the instance for the getters;
 * validateDataFormat runs the same value checks on the first lines without writing anything.
 */
package io.flatfiles;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.enums.ValueType;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.FileParseUtilities;
import utilities.MathStatics;

public class ParseDataSetUsingTempFile {


	/**
	 * Accepts exactly "0" or "1"; matching values are stored as Integer.
	 */
	private static Pattern booleanPattern = Pattern.compile("^[01]$");
	/**
	 * Optional sign followed by digits only, so "1.0" or "1e3" fail here.
	 */
	private static Pattern integerPattern = Pattern.compile("^[-+]?\\d+$");

	/**
	 * Reset for each data set, so after a call it holds the count for the last data set iterated.
	 */
	private int numNotFoundGenes = 0;
	/**
	 * Set once any annotation row is queued for the database, and never reset.
	 */
	boolean wroteAnnotationToDB = false;
	
	/**
	 * Lines written so far per data set; a nonzero count makes the next write to that data set
	 * append rather than overwrite.
	 */
	private Map<DataSet, Integer> ds2numLinesInFile = new HashMap<DataSet, Integer>();
	
	/**
	 * Filled only on the location-file path; the gene-name path leaves both counters unchanged.
	 */
	private int numTruncatedLocationsUpstream = 0;
	private int numTruncatedLocationsDownstream = 0;

	public ParseDataSetUsingTempFile() {}

	/**
	 * Passes empty maps, so no data set is read and only the annotation pass runs; on failure
	 * there are no temp files to delete.
	 */
	public void writeAnnoToDB(int numValidLinesNotIncludingHeader,
			LocationSet locationSet, File sourceFile,
			ImportFileType fileType) throws Exception {
		writeDataSetsToTempFilesAndAnnoToDB(numValidLinesNotIncludingHeader, locationSet, sourceFile,
				fileType, new HashMap<DataSet, String>(), new HashMap<DataSet, File>(), true);
	}
	/**
	 * Pairs idSet[i] with data[i], so data must be at least as long as idSet; the rows then go
	 * through the same sort, merge and append logic as parsed data.
	 */
	public void writeDataSetToTempFile(Number[] data, int[] idSet, DataSet dataSet, File tempDataFile) throws Exception {
		Number[][] matrix = new Number[idSet.length][2];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new Number[] {idSet[i], data[i]};
		}
		writeDataToTempFile(tempDataFile, dataSet, matrix);
	}

	/**
	 * numValidLinesNotIncludingHeader must equal the number of non-skipped data rows, or an
	 * IOException is thrown; dataSet2TempFile needs an entry for every key of dataSet2header.
	 */
	public void writeDataSetsToTempFilesAndAnnoToDB(int numValidLinesNotIncludingHeader,
			LocationSet locationSet, File sourceFile, ImportFileType fileType, Map<DataSet, String> dataSet2header, Map<DataSet, File> dataSet2TempFile, boolean writeAnnoToDBifAvailable) throws Exception {


		try {
			int[] locIDs;
			if (fileType == ImportFileType.LocationByGene) {
				locIDs = ParseLocationsUsingTempFile.getLocationIDsFromGeneNames(sourceFile, locationSet, numValidLinesNotIncludingHeader, true);
			} else {
				//read anno file or locationFile
				LocationAndAnnoReader reader = new LocationAndAnnoReader();
				Location[] locations = reader.getLocationsFromFile(locationSet, sourceFile, numValidLinesNotIncludingHeader, fileType);
				numTruncatedLocationsUpstream  = reader.getNumTruncatedLocationsUpstream();
				numTruncatedLocationsDownstream = reader.getNumTruncatedLocationsDownstream();
				// The ID array is aligned with the kept rows, and -1 marks a row whose location
				// was not found.
				locIDs = DatabaseFetcher.getInstance().location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(locationSet, locations);
				// Drops the reference so the parsed locations can be reclaimed while each data set
				// rereads the file.
				locations = null;
			}



			FileParseUtilities parser = new FileParseUtilities(sourceFile, locationSet, fileType);

			// Each data set rereads the whole source file from the start.
			for (DataSet dataSet : dataSet2header.keySet()) {

				numNotFoundGenes = 0;				

				final ValueType valueType = dataSet.getDataType().getValueType();
				final String DATA_HEADER = dataSet2header.get(dataSet);

				File tempDataFile = dataSet2TempFile.get(dataSet);
				Number[][] data;

				BufferedReader in = null;


				// One row per kept line; a row whose value cannot be used keeps its ID with a null
				// value, which writeDataToTempFile skips.
				data = new Number[numValidLinesNotIncludingHeader][2];
				try {
					in = FileAndStringUtilities.getReader(sourceFile);

					if (fileType.hasHeaderLine()) {
						in.readLine();
					}
					// Zero-based column index; the error messages report it as col + 1.
					int col = parser.getIndexForHeader(DATA_HEADER);

					String line;
					String[] tokens;
					int index = -1;
					while ( (line = in.readLine()) != null) {
						tokens = line.split(fileType.getDelimiter());
						if (parser.skipLine(tokens)) {
							continue;
						} else {
							// Counts only kept rows, which keeps index aligned with locIDs.
							index++;
						}
						if (locIDs[index] == -1) {
							numNotFoundGenes++;
							data[index] = new Number[] {locIDs[index], null};
							continue;
						}

						String value;
						// A row too short to reach the column counts as missing, not as an error.
						if (tokens.length <= col) {
							data[index] = new Number[] {locIDs[index], null};
							continue;
						}

						value = tokens[col].trim();

						if (value.isEmpty()) {
							data[index] = new Number[] {locIDs[index], null};
							continue;
						}
						// Any value containing N or n, such as "NA", "NaN" or "Infinity", and a
						// lone "." count as missing before any parsing.
						if (value.toUpperCase().contains("N") || value.equalsIgnoreCase(".")) {
							data[index] = new Number[] {locIDs[index], null};
							continue;
						}

						switch (valueType) {
						case Decimal:
							Double val;
							try {
								val = Double.parseDouble(value);
								// Segment files store -log10 of the value, for example 0.001
								// becomes 3.0; zero maps to 50 instead of an infinite result.
								if  (fileType == ImportFileType.AgilentSegment) {
									if (val == 0.0) {
										val = 50.0;
									} else {
										val = -1.0 * (Math.log(val) / Math.log(10));
									}
								} else if (fileType == ImportFileType.AgilentProbe) {
									// Probe files apply the same -log10 conversion, but only to
									// the two p-value headers.
									if (DATA_HEADER.equalsIgnoreCase("P-VALUE") || DATA_HEADER.equalsIgnoreCase("P[XBAR]")) {
										if (val == 0.0) {
											val = 50.0;
										} else {
											val = -1.0 * (Math.log(val) / Math.log(10));
										}
									}
								}
								// The bound is checked on the converted value, in absolute terms.
								if (Math.abs(val) > StaticSettings.MAX_DOUBLE_FOR_DB) {
									throw new IOException("Decimal values must be between -99,999 and 99,999 (" + val + " is invalid)");
								}
								data[index] = new Number[] {locIDs[index], val};
							} catch (NumberFormatException e) {
								throw new IOException("Invalid DECIMAL in column#" + (col + 1) + ": " + value);
							}
							// Inside a switch, continue moves to the next line of the while loop.
							continue;
						case Integer:
							if (!integerPattern.matcher(value).matches()) {
								throw new IOException("Invalid INTEGER in column#" + (col + 1) + ": " + value);
							}
							// A digit string beyond int range matches the pattern but makes new
							// Integer throw NumberFormatException, which the outer catch wraps.
							data[index] = new Number[] {locIDs[index], new Integer(value)};
							continue;
						case Boolean:
							if (!booleanPattern.matcher(value).matches()) {
								throw new IOException("Invalid BOOLEAN in column#" + (col + 1) + ": " + value);
							} 
							data[index] = new Number[] {locIDs[index], new Integer(value)};
							continue;
						default:
							throw new IOException("ValueType not supported: " + valueType);
						}					
					}

					// A shortfall throws here, which deletes every temp file in the map.
					if (index + 1 != numValidLinesNotIncludingHeader) {
						throw new IOException("Did not find expected number of lines...");
					}


				} finally {
					if (in != null) {
						in.close();
					}
				}

				// Written only after the whole file has parsed for this data set.
				writeDataToTempFile(tempDataFile, dataSet, data);

			}

			// Needs both the caller's flag and annotation columns found by the parser.
			boolean annotated = parser.hasAnnotation() && writeAnnoToDBifAvailable;
			if (annotated) {
				Object[][] anno = new Object[numValidLinesNotIncludingHeader][2];

				BufferedReader in = null;

				try {

					in = FileAndStringUtilities.getReader(sourceFile);


					in.readLine(); //skip header line;

					String line;
					String[] tokens;
					int index = -1;
					while ( (line = in.readLine()) != null) {
						tokens = line.split(fileType.getDelimiter());
						if (parser.skipLine(tokens)) {
							continue;
						} else {
							index++;
						}	
						if (annotated) {
							anno[index] = new Object[] {locIDs[index], parser.getAnnoTagIfAvailable(tokens), parser.getAnnoDescIfAvailable(tokens) };
						}
					}

					if (index + 1 != numValidLinesNotIncludingHeader) {
						throw new IOException("Did not find expected number of lines...");
					}

				} finally {
					if (in != null) {
						in.close();
					}
				}

				if (annotated) {
					writeAnnoToDB(locationSet, anno);
				}
			}


		} catch (Exception e) {
			// Deletes every temp file in the map, including files written by earlier data sets or
			// earlier calls, then rethrows the cause wrapped.
			for (File f: dataSet2TempFile.values()) {
				if (f.exists()) {f.delete();}
			}
			throw new Exception(e);
		}
	}



	/**
	 * Merges the sorted annotation rows with the list of location IDs that already have
	 * annotations. Each ID goes into a new-row batch, an update batch or a removal list. The walk
	 * assumes that list is in ascending order.
	 */
	private void writeOrUpdateDBAnno(final LocationSet locationSet, Object[][] anno) throws Exception {

		// Sorting by ID puts -1 rows first and groups rows that share a location, which the dedup
		// check and the merge walk rely on.
		Arrays.sort(anno, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] o1, Object[] o2) {
				return ((Integer) o1[0]).compareTo((Integer) o2[0]);
			}		
		});
		String annoTag;
		String annoDesc;

		List<Object[]> idTagDescForNewAnnotations = new ArrayList<Object[]>();
		List<Object[]> idTagDescForUpdates = new ArrayList<Object[]>();
		List<Integer> locationIDsThatRequireAnnotationRemoval = new ArrayList<Integer>();

		List<Integer> previouslyAnnotatedLocationIDs = DatabaseFetcher.getInstance().locationAnno_GET_LOCATION_IDS(locationSet);
		Iterator<Integer> iter = previouslyAnnotatedLocationIDs.iterator();
		Object annoTagObject;
		Object annoDescObject;
		Integer iterValue = -1;
		for (int i = 0; i < anno.length; i++) {
			final int id = (Integer) anno[i][0];			
			if (id == -1) {
				continue;
			}
			// Only the last row of each run of equal IDs is used; Arrays.sort on objects is
			// stable, so that is the last such row in file order.
			if (i + 1 != anno.length) {  //only save once per location
				if ((Integer) anno[i + 1][0]== id) {
					continue;
				}
			}		

			// Advances the previous-ID iterator up to the current ID. For example, with previous
			// IDs [3,7,9], ID 5 moves it to 7 and is new; then ID 7 finds iterValue already 7 and
			// becomes an update.
			while (iterValue < id && iter.hasNext()) {
				iterValue = iter.next();				
			}
			boolean wasPreviouslyAnnotated = iterValue == id; 

			annoTagObject = anno[i][1];
			annoDescObject = anno[i][2];

			annoTag = annoTagObject == null ? "" : (String) annoTagObject;
			annoDesc = annoDescObject == null ? "" : (String) annoDescObject;

			// A row with neither tag nor description removes an existing annotation and otherwise
			// adds nothing.
			if (annoTag.isEmpty() && annoDesc.isEmpty()) {
				if (wasPreviouslyAnnotated) {
					locationIDsThatRequireAnnotationRemoval.add(id); //the annotation was removed
				}
				continue;
			}

			// A missing tag is built from the description: if it is longer than MAX_ANNO_TAG_SIZE
			// - 2, its first MAX - 2 characters plus ".." give a tag of exactly MAX characters.
			if (annoTag.isEmpty()) {
				if (annoDesc.length() > StaticSettings.MAX_ANNO_TAG_SIZE - 2) {
					annoTag = annoDesc.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE - 2) + "..";
				} else {
					annoTag = annoDesc;
				}
			} else if (annoTag.length() > StaticSettings.MAX_ANNO_TAG_SIZE) {
				annoTag = annoTag.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE);
			}
			if (annoDesc.length() > StaticSettings.MAX_ANNO_DESC_SIZE) {
				annoDesc = annoDesc.substring(0, StaticSettings.MAX_ANNO_DESC_SIZE);
			}

			wroteAnnotationToDB = true;
			Object[] newAnno = new Object[] {id, annoTag, annoDesc};


			if (wasPreviouslyAnnotated) {
				idTagDescForUpdates.add(newAnno);
			} else {
				idTagDescForNewAnnotations.add(newAnno);
			}

			// Flushes a batch once it passes 4000 rows and starts a fresh list.
			if (idTagDescForNewAnnotations.size() > 4000) {
				DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATIONS(locationSet, idTagDescForNewAnnotations);
				idTagDescForNewAnnotations = new ArrayList<Object[]>();
			}
			if (idTagDescForUpdates.size() > 4000) {
				DatabaseUpdater.getInstance().locationAnno_UPDATE_ANNOTATIONS(locationSet, idTagDescForUpdates);
				idTagDescForUpdates = new ArrayList<Object[]>();

			}
		}

		if (idTagDescForNewAnnotations.size() > 0) {
			DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATIONS(locationSet, idTagDescForNewAnnotations);
		}
		if (idTagDescForUpdates.size() > 0) {
			DatabaseUpdater.getInstance().locationAnno_UPDATE_ANNOTATIONS(locationSet, idTagDescForUpdates);
		}

		// Called even when the removal list is empty.
		DatabaseUpdater.getInstance().locationAnno_REMOVE_ANNOTATIONS(locationSet, locationIDsThatRequireAnnotationRemoval);
	}


	/**
	 * Delegates to the merge version when the location set already has annotated locations;
	 * otherwise it only inserts, and rows without annotation are simply skipped.
	 */
	private void writeAnnoToDB(final LocationSet locationSet, Object[][] anno) throws Exception {




		if (locationSet.isContainsAnnotatedLocations()) {
			writeOrUpdateDBAnno(locationSet, anno);
			return;
		}


		Arrays.sort(anno, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] o1, Object[] o2) {
				return ((Integer) o1[0]).compareTo((Integer) o2[0]);
			}		
		});

		String annoTag;
		String annoDesc;

		List<Object[]> idTagDescForNewAnnotations = new ArrayList<Object[]>();

		Object annoTagObject;
		Object annoDescObject;

		for (int i = 0; i < anno.length; i++) {
			final int id = (Integer) anno[i][0];
			if (id == -1) {
				continue;
			}
			if (i + 1 != anno.length) {  //only save once per location
				if ((Integer) anno[i + 1][0]== id) {
					continue;
				}
			}		

			annoTagObject = anno[i][1];
			annoDescObject = anno[i][2];
			if (annoTagObject == null && annoDescObject == null) {
				continue;
			}

			annoTag = annoTagObject == null ? "" : (String) annoTagObject;
			annoDesc = annoDescObject == null ? "" : (String) annoDescObject;
			if (annoTag.isEmpty() && annoDesc.isEmpty()) {
				continue;
			}

			if (annoTag.isEmpty()) {
				if (annoDesc.length() > StaticSettings.MAX_ANNO_TAG_SIZE - 2) {
					annoTag = annoDesc.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE - 2) + "..";
				} else {
					annoTag = annoDesc;
				}
			} else if (annoTag.length() > StaticSettings.MAX_ANNO_TAG_SIZE) {
				annoTag = annoTag.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE);
			}
			if (annoDesc.length() > StaticSettings.MAX_ANNO_DESC_SIZE) {
				annoDesc = annoDesc.substring(0, StaticSettings.MAX_ANNO_DESC_SIZE);
			}

			wroteAnnotationToDB = true;
			idTagDescForNewAnnotations.add(new Object[] {id, annoTag, annoDesc});

			if (idTagDescForNewAnnotations.size() > 4000) {
				DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATIONS(locationSet, idTagDescForNewAnnotations);
				idTagDescForNewAnnotations = new ArrayList<Object[]>();
			}

		}

		if (idTagDescForNewAnnotations.size() > 0) {
			DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATIONS(locationSet, idTagDescForNewAnnotations);
		}

	}


	/**
	 * Sorts rows by location ID and writes one "id,value" line per location, using the median when
	 * a location has several non-null values. Appends when earlier lines for this data set exist.
	 */
	private void writeDataToTempFile(File tempDataFile, DataSet dataSet, Number[][] data) throws Exception {
		if (!ds2numLinesInFile.containsKey(dataSet)) {
			ds2numLinesInFile.put(dataSet, 0);
		}
		
		
		Number val;
		BufferedWriter outData = null;

		final ValueType valueType = dataSet.getDataType().getValueType();

		try {

			outData = new BufferedWriter(new FileWriter(tempDataFile, ds2numLinesInFile.get(dataSet) > 0));

			//sort data by locationID
			Arrays.sort(data, new Comparator<Number[]>() {

				@Override
				public int compare(Number[] o1, Number[] o2) {
					return ((Integer) o1[0]).compareTo((Integer) o2[0]);
				}

			});
			int numLinesWritten = ds2numLinesInFile.get(dataSet);
			int id;
			boolean hasData = false;
			int numOverlaps = 0;
			for (int i = 0; i < data.length; i++) {
				id = (Integer) data[i][0];
				// Unresolved locations and missing values produce no line.
				if (id == -1) {
					continue;
				}
				val = data[i][1];
				if (val == null) {
					continue;
				}
				// A single value is written directly when this is the last row or the next row has
				// a different ID.
				if (i + 1  == data.length || ((Integer) data[i + 1][0]!= id))  {
					outData.write(id + ","  + val);
					outData.newLine();
					numLinesWritten++;
					hasData = true;

					continue;
				}
				numOverlaps++;
				//handle multiple values per location (null values are skipped).  Use median in this case.
				List<Number> vals = new ArrayList<Number>();				
				vals.add(val);
				// Consumes the rest of this ID's run, so the outer loop resumes at the next
				// location. For example, rows (5,2), (5,null), (5,4) give the list [2,4]; vals
				// holds only non-null values, since val was checked above.
				while (i + 1 != data.length && (Integer) data[i + 1][0]== id) {
					i++;
					val = data[i][1];
					if (val == null) {				
						continue;
					}
					vals.add(val);
				}
				Number median = MathStatics.getMedianOfListMustBeNonNull_SortsList(vals, valueType);
				outData.write(id + ","  + median);
				outData.newLine();
				numLinesWritten++;
				hasData = true;
			}
			// Stored before the empty check, so the count stands even if the next line throws.
			ds2numLinesInFile.put(dataSet, numLinesWritten);
			
			// Judged on this call alone: a call that adds nothing throws even if earlier appends
			// wrote lines.
			if (!hasData) {			
				throw new IOException("Data Set had no data: " + dataSet.getName());
			}
		} finally {
			if (outData != null) {
				outData.close();
			}
		}
	}

	/**
	 * Reflects only the last data set processed.
	 */
	public int getNumNotFoundGenes() {
		return numNotFoundGenes;
	}

	/**
	 * Returns 0 for a data set that has never been written.
	 */
	public int getNumLinesInFile(DataSet ds) {
		Integer num = ds2numLinesInFile.get(ds);
		if (num == null) {
			return 0;
		} else {
			return num;
		}

	}

	public boolean isWroteAnnotationToDB() {
		return wroteAnnotationToDB;
	}


	public int getNumTruncatedLocationsUpstream() {
		return numTruncatedLocationsUpstream;
	}


	public int getNumTruncatedLocationsDownstream() {
		return numTruncatedLocationsDownstream;
	}
	public boolean hasTruncatedLocations() {
		return (numTruncatedLocationsUpstream > 0 || numTruncatedLocationsDownstream > 0);
	}



	
	/**
	 * Checks value formats for each data set over at most numLinesToCheck lines after the header,
	 * throwing on the first invalid value. It looks up no locations and writes nothing.
	 */
	public static void validateDataFormat (File sourceFile, LocationSet locationSet,
			ImportFileType fileType, Map<DataSet, String> dataSet2header, int numLinesToCheck) throws Exception {
		FileParseUtilities parser = new FileParseUtilities(sourceFile, locationSet, fileType);
		
		for (DataSet dataSet : dataSet2header.keySet()) {

		
			final ValueType valueType = dataSet.getDataType().getValueType();
			final String DATA_HEADER = dataSet2header.get(dataSet);

			BufferedReader in = null;


			
			try {
				in = FileAndStringUtilities.getReader(sourceFile);

				if (fileType.hasHeaderLine()) {
					in.readLine();
				}
				int col = parser.getIndexForHeader(DATA_HEADER);

				String line;
				String[] tokens;
				int index = -1;
				String value;
				int count = 0;
				while ( (line = in.readLine()) != null) {	
					// The count includes skipped lines, so fewer than numLinesToCheck values may
					// actually be checked.
					++count;
					if (count > numLinesToCheck) {
						break;
					}
					tokens = line.split(fileType.getDelimiter());
					if (parser.skipLine(tokens)) {
						continue;
					} else {
						index++;
					}

					if (tokens.length <= col) {
						continue;
					}

					value = tokens[col].trim();

					if (value.isEmpty()) {
						continue;
					}
					if (value.toUpperCase().contains("N") || value.equalsIgnoreCase(".")) {
						continue;
					}

					Double val;
					switch (valueType) {
					case Decimal:

						try {
							val = Double.parseDouble(value);
							if  (fileType == ImportFileType.AgilentSegment) {
								if (val == 0.0) {
									val = 50.0;
								} else {
									val = -1.0 * (Math.log(val) / Math.log(10));
								}
							} else if (fileType == ImportFileType.AgilentProbe) {
								if (DATA_HEADER.equalsIgnoreCase("P-VALUE") || DATA_HEADER.equalsIgnoreCase("P[XBAR]")) {
									if (val == 0.0) {
										val = 50.0;
									} else {
										val = -1.0 * (Math.log(val) / Math.log(10));
									}
								}
							}
							// The same bound as the import path, applied after the same -log10
							// conversion.
							if (Math.abs(val) > StaticSettings.MAX_DOUBLE_FOR_DB) {
								throw new IOException("Decimal values must be between -99,999 and 99,999 (" + val + " is invalid)");
							}
						} catch (NumberFormatException e) {
							throw new IOException("Invalid DECIMAL in column#" + (col + 1) + ": " + value);
						}
						continue;
					case Integer:
						if (!integerPattern.matcher(value).matches()) {
							throw new IOException("Invalid INTEGER in column#" + (col + 1) + ": " + value);
						}
						continue;
					case Boolean:
						if (!booleanPattern.matcher(value).matches()) {
							throw new IOException("Invalid BOOLEAN in column#" + (col + 1) + ": " + value);
						} 
						continue;
					default:
						throw new IOException("ValueType not supported: " + valueType);
					}					
				}




			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}

}
