/*
 * Checks a delimited data file's format before import and records the findings in flags and header
 * lists, which getErrorHtmlOrNullifValid turns into an HTML error or null. scanFile must be called
 * first. For GFF and UCSC BED files it checks only the first data line against a minimum column
 * count; for other files it sorts the header names into required, extra and duplicate. A quick
 * pass then looks for one nonblank row, while a deep pass reopens the file and counts data lines,
 * optionally filtered by FileParseUtilities with a location set. Results accumulate in the
 * instance and are not reset between scans.
 */
package io.flatfiles;

import annotations.LocationSet;
import annotations.enums.ImportFileType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utilities.FileAndStringUtilities;
import utilities.FileParseUtilities;
import utilities.gui.GuiUtilityMethods;

public class ScanFile {

    /**
     * Filled only by the deep pass; it stays 0 after a quick scan.
     */
    private int numNonEmptyLinesNotIncludingHeader = 0;
    /**
     * Number of columns beyond the required headers the file must have; 0 turns that check off.
     * For UCSC BED a positive value instead raises the minimum column count by 2.
     */
    private final int minNumAdditionalColumns;
    private final File dataFile;
    /**
     * Lookups upper-case the file's header names, so required names given in lower case never
     * match. The missing list starts with every required name and shrinks as the header is read.
     */
    private final Set<String> requiredHeaders;
    private final List<String> missingRequiredHeaders;
    /**
     * Non-required header names in file order and original case, without repeats.
     */
    private final List<String> remainingHeaders;
    private final Set<String> duplicateHeaders;
    /**
     * May be null when only header names are checked, as in the setup-file scan.
     */
    private final ImportFileType optionalFileType;
    private Exception exception = null;
    private boolean missingRequiredNumberOfColumns = false;
    private boolean fileIsNull = false;
    private boolean fileExists = true;
    private boolean fileEmpty = false;
    private boolean hasAtLeastOneRow = false;
    private boolean scanned = false;

    /**
     * Takes the required headers from the type, so the type drives the header checks as well as
     * the GFF and BED branches.
     */
    public ScanFile(ImportFileType fileType, File dataFile, int minNumAdditionalColumns){
        this(Arrays.asList(fileType.getRequiredHeaders()), dataFile, minNumAdditionalColumns, fileType);
    }

    public ScanFile(Collection<String> requiredHeaders, File dataFile, int minNumAdditionalColumns, ImportFileType fileType){
        this.dataFile = dataFile;
        this.requiredHeaders = new HashSet<>(requiredHeaders);
        this.missingRequiredHeaders = new ArrayList<>(requiredHeaders);
        this.minNumAdditionalColumns = minNumAdditionalColumns;
        this.remainingHeaders = new ArrayList<>();
        this.duplicateHeaders = new HashSet<>();
        this.optionalFileType = fileType;
    }

    /**
     * Searches only the non-required headers; a required header never matches here.
     */
    public boolean containsHeaderCaseInsensitive(String header){
        for (String remainingHeader : remainingHeaders) {
            if (header.equalsIgnoreCase(remainingHeader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one HTML list. The null, exception and not-found cases return at once with only that
     * item, while the other problems accumulate. "Did not scan!" and "File empty" don't mark the
     * file invalid on their own, but an empty file still fails through the no-rows check.
     */
    public String getErrorHtmlOrNullifValid(){
        boolean valid = true;
        String err = "<html><b>File format invalid:</b><ul>";

        if (!scanned) err += "Did not scan!";
        if (fileIsNull) {
            err += "<li>File is null!";
            return err;
        }

        if (exception != null){
            err += "<li>Exception: " + GuiUtilityMethods.wrapTextWithNewLine(exception.getMessage(), 40, "<br>");
            return err;
        }

        if (!fileExists){
            err += "<li>File not found.";
            return err;
        }

        if (fileEmpty){
            err += "<li>File empty";
        }

        if (!missingRequiredHeaders.isEmpty()){
            valid = false;
            for (String s : missingRequiredHeaders){
                err += "<li>Missing required header: " + s;
            }
        }
        if (missingRequiredNumberOfColumns){
            valid = false;
            // Only the GFF and BED branches set this flag, so optionalFileType is non-null here.
            err += "<li>Lacks minimum number of columns (" + optionalFileType.getMinNumberColumns() +")";
        }
        // Types reporting isUcscStyle skip this count; e.g. a Normal file with
        // minNumAdditionalColumns 1 and only required headers has 0 remaining headers and fails.
        if (minNumAdditionalColumns > 0 && (optionalFileType == null || !optionalFileType.isUcscStyle()) && remainingHeaders.size() < minNumAdditionalColumns){
            valid = false;
            err+= "<li>Missing required column(s).";
        }
        if (!duplicateHeaders.isEmpty()){
            valid = false;
            for (String s : duplicateHeaders){
                err += "<li>Duplicate column header: " + s;
            }
        }
        if (!hasAtLeastOneRow){
            valid = false;
            err += "<li>No rows after header";
        }
        if (!valid){
            return err;
        }
        return null;
    }

    /**
     * deepScan asks for a full line count; optionalLocationSet lets that count skip the lines
     * FileParseUtilities rejects.
     */
    public void scanFile(boolean deepScan, LocationSet optionalLocationSet){
        scanned = true;
        if (dataFile == null){
            fileIsNull = true;
            return;
        }
        fileExists = dataFile.exists();
        if (!fileExists){
            return;
        }

        FileParseUtilities optionalValidityUtilityForCount = null;
        BufferedReader in = null;
        try{
            in = FileAndStringUtilities.getReader(dataFile);

            // Handle GFF.
            if (optionalFileType != null && optionalFileType == ImportFileType.Gff){
                try{
                    // move past header
                    String header;
                    while ((header = in.readLine()) != null && header.startsWith("##")); // move past headers
                    if (header == null){
                        fileEmpty = true;
                        return;
                    }

                    // read first line
                    String firstLine;
                    while ((firstLine = in.readLine()) != null && firstLine.startsWith("##")); // move past headers
                    if (firstLine == null){
                        fileEmpty = true;
                        return;
                    }
                    String[] fields = firstLine.split(optionalFileType.getDelimiter());

                    // Only this first data line is measured against the type's minimum column
                    // count.
                    if (fields.length < optionalFileType.getMinNumberColumns()){
                        missingRequiredNumberOfColumns = true;
                    }
                    if (fields.length > 0){
                        hasAtLeastOneRow = true;
                    }
                } catch (IOException e) {
                    // This exception is recorded and scanning stops here.
                    this.exception = e;
                    return;
                }

            } else if (optionalFileType != null && optionalFileType == ImportFileType.UCSCBed){
                // Handle UCSC BED.
                try{
                    // move past header
                    String header = in.readLine();
                    if (header == null){
                        fileEmpty = true;
                        return;
                    }

                    // read first line
                    String firstLine = in.readLine();
                    if (firstLine == null){
                        fileEmpty = true;
                        return;
                    }
                    String[] fields = firstLine.split(optionalFileType.getDelimiter());
                    int minNumColumns = optionalFileType.getMinNumberColumns();
                    // With extra columns required the minimum rises by 2; e.g. a type minimum of 3
                    // becomes 5.
                    if (minNumAdditionalColumns > 0){
                        minNumColumns+=2;
                    }
                    if (fields.length < minNumColumns){
                        missingRequiredNumberOfColumns = true;
                    }
                    if (fields.length > 0){
                        hasAtLeastOneRow = true;
                    }
                } catch (IOException e) {
                    this.exception = e;
                    return;
                }
            } else {
                // other types

                // parse header
                String header;
                try {
                    header = in.readLine();
                } catch (IOException e) {
                    this.exception = e;
                    return;
                }
                if (header == null) {
                    fileEmpty = true;
                    return;
                }

                // Splits on tabs, trimming spaces around each, and strips quotes. Each name then
                // goes to one group: a required name is removed from the missing list, a repeat of
                // an extra name becomes a duplicate, and anything else is extra. A repeated
                // required header is not reported as a duplicate.
                String[] headerFields = header.split("\\s*\t\\s*");
                for (int i = 0; i < headerFields.length; i++) {
                    String columnHeader = headerFields[i].replaceAll("\"", "");

                    // sort into group
                    if (requiredHeaders.contains(columnHeader.toUpperCase())) {
                        missingRequiredHeaders.remove(columnHeader.toUpperCase());
                    } else if (remainingHeaders.contains(columnHeader)) {
                        duplicateHeaders.add(columnHeader);
                    } else {
                        remainingHeaders.add(columnHeader);
                    }
                }
            }

            // quick check for at least one row after header, unless metadata is confirmed and doing deepScan
            if (!(missingRequiredHeaders.isEmpty() && !missingRequiredNumberOfColumns && deepScan)){
                String line;
                try{
                    while ((line = in.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            hasAtLeastOneRow = true;
                            break;
                        }
                    }

                    in.close();
                } catch (IOException e){
                    this.exception = e;
                    return;
                }

                return;
            } else if (optionalFileType != null && optionalLocationSet != null){
                optionalValidityUtilityForCount = new FileParseUtilities(dataFile, optionalLocationSet, optionalFileType);
            }

        } catch (IOException e) {
            this.exception = e;
            return;
        } finally {
            if (in != null){
                try{
                    in.close();
                } catch (IOException e){
                    this.exception = e;
                    return;
                }
            }
        }

        // back to top
        try{
            in = FileAndStringUtilities.getReader(dataFile);

            // GFF files may have escaped lines.
            boolean hasEscapedLines = optionalFileType != null && optionalFileType == ImportFileType.Gff;
            String line;

            // The first line is dropped when there is no type or the type declares a header line;
            // other types count from their first line.
            if (optionalFileType==null || optionalFileType.hasHeaderLine()) in.readLine(); // skip header.
            while ((line = in.readLine()) != null) {
                if (optionalValidityUtilityForCount != null){
                    try{
                        // With a validity utility, the blank-line test is not applied and the
                        // utility alone decides which lines to skip; any exception it throws is
                        // recorded and ends the scan.
                        boolean skip = optionalValidityUtilityForCount.skipLine(line.split(optionalFileType.getDelimiter()));
                        if (skip){
                            continue;
                        }
                    } catch (Exception e){
                        this.exception = e;
                        return;
                    }
                } else if (line.trim().isEmpty()){
                    continue;
                }

                // Ignore any escaped lines for GFF.
                if (hasEscapedLines&& line.startsWith("##")){
                    continue;
                }

                this.numNonEmptyLinesNotIncludingHeader++;
            }

            if (this.numNonEmptyLinesNotIncludingHeader > 0){
                this.hasAtLeastOneRow = true;
            }
        } catch (IOException e) {
            this.exception = e;
        } finally {
            if (in != null){
                try{
                    in.close();
                } catch (IOException e){
                    this.exception = e;
                }
            }
        }
    }

    public File getDataFile() {
        return dataFile;
    }

    public Set<String> getDuplicateHeaders() {
        return duplicateHeaders;
    }

    public boolean isFileEmpty(){
        return fileEmpty;
    }
    public boolean isFileExists(){ return fileExists; }
    public List<String> getMissingRequiredHeaders() {
        return missingRequiredHeaders;
    }
    public boolean hasAtLeastOneRow(){
        return hasAtLeastOneRow;
    }
    /**
     * Returns the scan's own list, so changes made by the caller affect later error reports.
     */
    public List<String> getRemainingHeaders() {
        return remainingHeaders;
    }
    public Collection<String> getRequiredHeaders(){
        return requiredHeaders;
    }

    public int getNumNonEmptyLinesNotIncludingHeader(){
        return this.numNonEmptyLinesNotIncludingHeader;
    }
}
