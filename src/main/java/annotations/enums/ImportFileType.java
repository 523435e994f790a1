/*
 * Describes each supported text-file import layout: its display label, the headers it requires,
 * whether it is UCSC-style, the minimum column count, the field delimiter and whether a header
 * line is present. The constructor fills in defaults for the column count and the delimiter.
 * isValidDataSetHeader decides, for each layout, which extra column headers count as data sets.
 */
package annotations.enums;

import java.io.Serializable;

import settings.StaticSettings;

/**
 * The different types of text file annotations that can loaded into bEpath.
 */
public enum ImportFileType implements Serializable {

    Normal("Standard format", StaticSettings.locationHeaders, false, null, null, true),
    UCSCBed("UCSC BED Format", new String[0], true, 3, "\\s", true),
    Gff("GFF Format", new String[0], true, 7, null, false),
    LocationByGene("Location by Gene", new String[]{StaticSettings.HEADER_GENE}, false, null, null, true),
    GeneAnnotation("Gene Annotation", StaticSettings.geneAnnotationHeaders, false, null, null, true),
    IsoformAnnotation("Gene and Isoform Annotation", StaticSettings.isoformAnnotationHeaders, false, null, null, true),
    AgilentProbe("Agilent Probe", new String[]{"NAME", "EXCLUDE", "START LOCATION"}, false, null, null, true),
    AgilentSegment("Agilent Segment", new String[]{"CHROMOSOME", "START", "END"}, false, null, null, true);
    private String description;
    private String[] requiredHeaders;
    private boolean ucscStyle;
    private int minNumberColumns;
    private String delimiter;
    private boolean hasHeaderLine;

    private ImportFileType(String description, String[] requiredHeaders, boolean ucscStyle, Integer minNumberCols, String delimiter, boolean hasHeaderLine) {
        this.requiredHeaders = requiredHeaders;
        this.description = description;
        this.ucscStyle = ucscStyle;
        // A null count falls back to the number of required headers: AgilentSegment has three
        // required headers and so needs three columns. UCSCBed and Gff set 3 and 7 explicitly
        // because their header lists are empty.
        this.minNumberColumns = minNumberCols == null ? requiredHeaders.length : minNumberCols.intValue();
        // A null delimiter means tab; only UCSCBed supplies its own, the pattern "\\s".
        this.delimiter = delimiter == null ? "\t" : delimiter;
        this.hasHeaderLine = hasHeaderLine;
    }

    @Override
    public String toString() {
        return description;
    }

    public String[] getRequiredHeaders() {
        return requiredHeaders;
    }

    /**
     * @return true iff the provided header can be interpreted as a valid data set header;
     * otherwise false.
     */
    public boolean isValidDataSetHeader(String header) {
        // The annotation tag and description headers are rejected for every layout before the
        // per-type rules run; a null header throws NullPointerException.
        if (header.equalsIgnoreCase(StaticSettings.HEADER_ANNO_TAG) || header.equalsIgnoreCase(StaticSettings.HEADER_ANNO_DESC)) {
            return false;
        }

        // Normal accepts anything except strand and group, LocationByGene accepts all, and the two
        // Agilent layouts accept only their named statistic columns. UCSCBed, Gff, GeneAnnotation
        // and IsoformAnnotation accept none.
        switch (this) {
            case Normal:
                return !(header.equalsIgnoreCase(StaticSettings.HEADER_STRAND) || header.equalsIgnoreCase(StaticSettings.HEADER_GROUP));

            case LocationByGene:
                return true;

            case GeneAnnotation: return false;

            case AgilentProbe:
                return header.equalsIgnoreCase("P-VALUE") || header.equalsIgnoreCase("P[XBAR]") || header.equalsIgnoreCase("NORMALIZED LOG RATIO");

            case AgilentSegment: return header.equalsIgnoreCase("MIN P[XBAR]");
            default:
                return false;
        }
    }

    public boolean isUcscStyle() {
        return ucscStyle;
    }

    public int getMinNumberColumns() {
        return minNumberColumns;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /**
     * @return true iff this header style will have a header line, otherwise false.
     */
    public boolean hasHeaderLine() {
        return hasHeaderLine;
    }
}
