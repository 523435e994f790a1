package io.flatfiles;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.FileParseUtilities;

/**
 * Reads locations from a file and keeps, from the last successful call, the header flags and
 * truncation counts.
 */
public class LocationAndAnnoReader {

	// see if expected headers present
	boolean hasGroupedHeader = false;
	boolean hasAnnotationHeader = false;

	// statistics about warnings to be displayed upon completion
	private int numTruncatedLocationsUpstream = 0;
	private int numTruncatedLocationsDownstream = 0;

	/**
	 * numValidLinesNotIncludingHeader must equal the number of lines the parser does not skip.
	 */
	public Location [] getLocationsFromFile(LocationSet locationSet, File sourceFile, int numValidLinesNotIncludingHeader, ImportFileType importFileType) throws Exception {
		BufferedReader in = null; // resource that needs to be closed
		
		try {
			// attempt to get reader
			in = FileAndStringUtilities.getReader(sourceFile);
			
			// skip header if there is one
			if (importFileType.hasHeaderLine()) {
				String header = in.readLine();
				// A missing header line means the file has no content at all.
				if (header == null) throw new IOException("File is empty: " + sourceFile.toString());
			}
			
			// creates auxiliary information for annotations and called methods
			FileParseUtilities parser = new FileParseUtilities(sourceFile, locationSet, importFileType);
			boolean annotationHeader = parser.hasAnnotation();
			boolean groupedHeader = parser.containsHeader(StaticSettings.HEADER_GROUP);
			
			// Sized from the caller's count: more non-skipped lines than expected throw
			// ArrayIndexOutOfBoundsException here, and fewer fail the count check below.
			Location [] locations = new Location[numValidLinesNotIncludingHeader]; // initialize array to fill
			int locationCount = 0; // add to array sequentially
			
			// iterate through lines
			String line;
			while((line = in.readLine()) != null) {
				String[] tokens = line.split(importFileType.getDelimiter()); // get location data
				if (parser.skipLine(tokens)) continue;
				
				// get location
				Location loc = parser.getLocation(tokens);
				locations[locationCount] = loc;	
				locationCount++;
			}
			
			// validate the number of locations read
			if (numValidLinesNotIncludingHeader != locationCount) throw new IOException("Disagreement between expected number of lines and actual number...");
			// An expected count of zero passes the previous check, so an empty result is rejected
			// separately.
			if (locationCount == 0) throw new IOException("No locations found in file!");
			
			// record truncation statistics from the parser
			numTruncatedLocationsUpstream = parser.getNumTruncatedLocationsUpstream();
			numTruncatedLocationsDownstream = parser.getNumTruncatedLocationsDownstream();
			hasAnnotationHeader = annotationHeader;
			hasGroupedHeader = groupedHeader;
			return locations;
		
		} finally {
			// The reader is closed on every path, including exceptions.
			if (in != null) in.close();
		}
	}
	
	public boolean isHasAnnotationHeader() {
		return hasAnnotationHeader;
	}

	public boolean isHasGroupedHeader() {
		return hasGroupedHeader;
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
}
