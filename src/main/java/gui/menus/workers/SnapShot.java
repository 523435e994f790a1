/*
 * Turns a list of locations into plot snapshots: PNG files, one PDF per chart, or a single paged
 * PDF. The constructor checks the destination and gene-name arguments, then stores a worker
 * Runnable. The worker gathers locations from all sequences, overlap-filter output, named genes or
 * a whole location set. It filters them with a data filter if one applies, sorts them, resizes
 * each window and attaches data values. For each result it moves the shared PlotManager on the
 * Swing thread, polls until the chart has loaded, optionally rescales the y axis, and draws the
 * chart with a getText header into a ChartImager or straight to PNG. Its finally block closes the
 * imager and dialog and turns gradient paints back on if the worker turned them off.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PrintType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.ValuedLocation;
import annotations.location.gene.GeneAnno;

import com.lowagie.text.Rectangle;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import io.database.DatabaseFetcher;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import plot.PlotManager;
import plot.random.SnapshotMenu;

import settings.GlobalSettings;

import utilities.ChartImager;

/**
 * Partially parallel class to do makeSnapshots function
 */
public class SnapShot extends DatabaseTask {
    
    public static final String pdfName = "SNAPSHOT_compiled.pdf";
    /**
     * Prefix for the per-snapshot file names built in the multi-file branches below, for example
     * SNAPSHOT_00007.png.
     */
    public static final String singlePrefix = "SNAPSHOT_";
    
    /**
     * Because DPI is a float, the division below is done in floating point: 72 / 150 = 0.48, so
     * scalePercent is 48.
     */
    static final float DPI = 150;
    static final float scalePercent = (72 / DPI)*100;
    
    /**
     * Gene set used only by getGeneText to label headers with nearby genes; when it is null,
     * headers carry no gene text.
     */
    final LocationSet preferredGeneSet;
    
    public SnapShot(JComponent owner, 
            final Rectangle pageSize, 
            final Insets margins, 
            final float rowSpacer, 
            final float headerHeight, 
            final int chartsPerPage, 
            final PrintType printType, 
            final File destination, 
            final PlotManager plotManager, 
            
            final SnapshotMenu.LocationSort locSort, 
            final SnapshotMenu.LocationConstraint locConstraint,
            final int locConstraintWidth,
            final OverlapFilter overlapFilter, 
            final DataFilter dataFilter,
            final boolean printSequences, 
            final boolean rescaleYAxis,
            
            final LocationSet sourceLocationSet,
            final List<String> optionalGeneNames,
            final DataSet optionalSourceDataSet,
            final SequenceSet sequenceSet) {
        
        // Single-file print types must target a non-directory and multi-file types must target a
        // directory; any other combination throws. File.isDirectory is false for a path that does
        // not exist yet, so a multi-file destination must already exist as a directory.
        if (printType.isSingleFile() == destination.isDirectory()) {
            throw new IllegalArgumentException("Single file print type requires non-directory");
        }
        
        this.owner = owner;
        
        // Progress is shown without a known total, and the worker polls isCancelRequested at its
        // loop points to honour cancellation.
        indeterminate = true;
        cancelSupported = true;
        
        this.preferredGeneSet = GlobalSettings.getInstance().getPreferredGeneSet(sequenceSet);
        
        final boolean doGenes = optionalGeneNames != null && !optionalGeneNames.isEmpty();
        
        // Gene names can only be resolved against a Gene-type location set, and they may not be
        // combined with either filter; any such mix is rejected before work starts.
        if (doGenes) {
            if (overlapFilter != null || 
                    dataFilter != null || 
                    sourceLocationSet.getLocationType() != LocationType.Gene) {
                throw new IllegalArgumentException("SNAPSHOT argument error");
            }
        }

        // a rare case where I ignore the global setting in the worker thread to avoid colliding with it
        final boolean wasSuppressGradient = GlobalSettings.getInstance().isSuppressGradientPaints();
        
        // The constructor does no database or plot work itself; everything below is deferred into
        // this Runnable. It reports its outcome through success: true when done, false on error,
        // null when cancelled or when nothing passed the filters.
        heavyRunnable = new Runnable() {
            @Override
            public void run() {
                ChartImager imager = null;
                try {
                    
                    DatabaseFetcher ldf = DatabaseFetcher.getInstance();
                    
                    // When sequences are printed, no data values are fetched, even if a data set
                    // was given.
                    final boolean doDataSet = optionalSourceDataSet != null && !printSequences;
                    
                    List<Location> locations = null;
                    
                    // Sequence mode uses every sequence of the plot's sequence set in index order
                    // and ignores the filters, gene names and location set. It also skips the
                    // empty-result check below.
                    if (printSequences) {
                        List<Sequence> seqs = 
                                AnnoIndex.getInstance().sequences_GET_ORDERED(plotManager.getSettings().getSequenceSet());
                        locations = new ArrayList<Location>();
                        for (Sequence seq: seqs) {
                            locations.add(seq.getAsLocation());
                        }
                    } else {
                    
                        if (overlapFilter == null && dataFilter == null) {
                            dialog.setCurrent("--> Fetching Locations...", null);
                        } else {
                            dialog.setCurrent("--> Checking number of Locations passing filter(s)...", null);
                        }

                        // An overlap filter takes precedence: once it is given, neither gene names
                        // nor the location set nor the data filter are used.
                        if (overlapFilter != null) {
                            if (!overlapFilter.isDone()) {
                                dialog.setCurrent("  --> Waiting for overlap filter to complete...", 0);
                            }
                            locations = overlapFilter.getPassingLocations(true);
                        } else if (doGenes) {


                            locations = new ArrayList<Location>();

                            // Names that do not resolve to exactly one gene are reported in the
                            // dialog and dropped rather than failing the task, so this list can
                            // end up shorter than the name list, or empty.
                            for (String name: optionalGeneNames) {
                                GeneAnno gene = ldf.geneAnno_GET_IF_SINGLE(sourceLocationSet, name);
                                if (gene == null) {
                                    dialog.setCurrent("    --> Could not match gene: " + name, 0);
                                } else {
                                    locations.add(gene);
                                }
                            }

                        } else {
                            locations = ldf.locations_GET(sourceLocationSet);        
                        }

                        // The data filter applies only when no overlap filter was given; with
                        // both, the overlap filter's passing locations are used unfiltered.
                        final boolean useDataFilter = dataFilter != null && overlapFilter == null;

                        if (useDataFilter) {
                            if (!dataFilter.isDone()) {
                                dialog.setCurrent("  --> Waiting for data filter to complete...", 0);
                            } 
                            // after blocking, we have guaranteed getNumPassing will be set.
                            boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
                            if (!success) {
                                // A filter still running after 60 seconds ends the task here; the
                                // outer catch records this message and marks the task as failed.
                                throw new Exception("Sorry, the filter timed out before completing");
                            }
                        } 

                        if (useDataFilter) {
                            // The list is sized from the filter's passing count, which is set once
                            // the blocking call above has returned true.
                            List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
                            for (Location l: locations) { 
                                if (dataFilter.passes(l.getUNIQUE_ID())) {
                                    newLocations.add(l);
                                }
                            }
                            locations.clear();
                            locations = newLocations;
                        }

                        // With no locations, the task ends as neither success nor failure, and the
                        // finally block still closes the dialog.
                        if (locations.isEmpty()) {
                            dialog.setCurrent("    --> No Locations passed!", null);
                            success = null;
                            return;
                        }
                    }
                    
                    // Location and size sorts are applied before data is fetched, so the fetched
                    // arrays line up with this final order. Data sorts are handled after the
                    // fetch.
                    if (locSort == SnapshotMenu.LocationSort.Location) {
                        Collections.sort(locations);
                    } else if (locSort == SnapshotMenu.LocationSort.SizeAscending) {
                        Location.sortBySize(locations, true);
                    } else if (locSort == SnapshotMenu.LocationSort.SizeDescending) {
                        Location.sortBySize(locations, false);
                    }
                    
                    dialog.setCurrent("--> Processing " + locations.size() + " Locations...", null);

                    double[] decimalData = null;
                    Integer[] intData = null;
                    List<Object[]> locDataSort = null;

                    if (doDataSet) {
                        dialog.setCurrent("--> Fetching data...", null);

                        if (optionalSourceDataSet.isDecimal()) {
                            // Each fetched array is indexed like the locations list, and the
                            // pre-processing loop reads entry locNum for location locNum.
                            decimalData = ldf.data_GET_DECIMAL(optionalSourceDataSet, locations);
                        } else {
                            intData = ldf.data_GET_INTEGER(optionalSourceDataSet, locations);
                        }

                        // sortByValue returns pairs of location and value. The list is rebuilt
                        // from element 0 of each pair, and the loop below reads values from
                        // element 1 of the same pair, so the two stay aligned.
                        if (locSort == SnapshotMenu.LocationSort.DataAscending) {
                            if (optionalSourceDataSet.isDecimal()) {
                                locDataSort = Location.sortByValue(locations, decimalData, true);
                            } else {
                                locDataSort = Location.sortByValue(locations, intData, true);
                            }
                            locations = new ArrayList<Location>(locations.size());
                            for (Object[] locVal: locDataSort) {
                                locations.add((Location)locVal[0]);
                            }
                        } else if (locSort == SnapshotMenu.LocationSort.DataDescending) {
                            if (optionalSourceDataSet.isDecimal()) {
                                locDataSort = Location.sortByValue(locations, decimalData, false);
                            } else {
                                locDataSort = Location.sortByValue(locations, intData, false);
                            }
                            locations = new ArrayList<Location>(locations.size());
                            for (Object[] locVal: locDataSort) {
                                locations.add((Location)locVal[0]);
                            }
                        }
                    }
                    
                    List<Location> processedLocations = new ArrayList<Location>();
                    
                    dialog.setCurrent("--> Pre-processing snapshot windows...", null);
                    
                    // Starting at -1 with an increment at the top of the loop makes locNum the
                    // zero-based index of the current location, used to read the matching data
                    // value.
                    int locNum = -1;
                    int numSkipped = 0;
                    for (Location loc: locations) {
                        
                        locNum++;
                        
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED.", null);
                            success = null;
                            return;
                        }

                        final Location processedLoc; 
                        if (printSequences) {
                            processedLoc = loc;
                        } else {

                            // Worked example for width 2000: ConstantWidth gives a 500 or 3000
                            // long location a 2000 window around its midpoint. PreferredWidth
                            // widens a 500 long one to 2000 but leaves a 3000 long one as it is.
                            // Flanks passes the width to expandFlanks.
                            switch(locConstraint) {
                                case ConstantWidth: 
                                    processedLoc = Location.getSizeCenteredAroundMidpointOnPlusStrand(loc, locConstraintWidth, true);
                                    break;

                                case PreferredWidth:
                                    if (loc.getLength() <= locConstraintWidth) {
                                        processedLoc = Location.getSizeCenteredAroundMidpointOnPlusStrand(loc, locConstraintWidth, true);
                                    } else {
                                        processedLoc = loc;
                                    }
                                    break;

                                case Flanks:
                                    processedLoc = Location.expandFlanks(loc, locConstraintWidth);
                                    break;
                                    
                                default:
                                    processedLoc = loc;
                            }
                        }

                        final Number val;

                        // this skips over missing values in the cached data set
                        if (doDataSet && locDataSort == null) {
                            if (optionalSourceDataSet.isDecimal()) {
                                val = decimalData[locNum];
                            } else {
                                val = intData[locNum];
                            }
                        } else if (doDataSet && locDataSort != null) {
                            val = (Number) locDataSort.get(locNum)[1];
                        } else {
                            val = null;
                        }
                        
                        // With a data set, locations without a value are left out and counted.
                        // Without one, the plain location is kept. With a value, it is wrapped so
                        // the value can appear in the header later.
                        if (doDataSet && val == null) {
                            numSkipped++;
                        } else if (val == null) {
                            processedLocations.add(processedLoc);
                        } else {
                            processedLocations.add(new ValuedLocation(processedLoc, val.doubleValue()));
                        }

                    }

                    
                    if (numSkipped > 0) {
                        dialog.setCurrent("    --> Skipped " + numSkipped + " Location(s) that lacked data...", null);
                    }

                    dialog.setCurrent("--> Creating snapshots...", null);
                    
                    // Raster multi-file output is rendered directly to PNG; every other print type
                    // draws through a ChartImager.
                    final boolean useImageMaker = printType != PrintType.RasterMultiFile;
                    int numPages;
                    
                    // Pages are rounded up for single-file output. With 10 charts at 4 per page,
                    // 10 / 4 = 2 plus one for the remainder of 2 gives 3 pages. Each multi-file
                    // output holds one page.
                    if (printType.isSingleFile()) {
                        numPages = processedLocations.size() / chartsPerPage;
                        if (processedLocations.size() % chartsPerPage != 0) {
                            numPages += 1;
                        }
                    } else {
                        numPages = 1;
                    }
                    
                    // Only done when gradients were on at construction time, so the finally block
                    // turns back off exactly what was turned on here. The setting is changed on
                    // the Swing thread before any chart is drawn.
                    if (printType.isPlotVectorBased() && !wasSuppressGradient) {
                        // suppress gradients during vector snapshots
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                GlobalSettings.getInstance().setSuppressGradientPaints(true);
                            }
                        });
                    }

                    int snapshotNumber = 0;
                    for (final Location processedLoc: processedLocations) {
                        
                        snapshotNumber++;

                        dialog.setCurrent("    --> Processing snapshot " + 
                                NumberFormat.getIntegerInstance().format(snapshotNumber) +
                                " of " + 
                                NumberFormat.getIntegerInstance().format(processedLocations.size()) + "...", 
                                null);
                        
                        // Changing the plot location runs on the Swing thread, and the worker
                        // waits for it. A SQLException here is logged and rethrown, which ends
                        // the task as a failure.
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    plotManager.setLocation(processedLoc);
                                } catch (SQLException e) {
                                    Logger.getLogger("log").log(Level.SEVERE,  "Snapshot error.", e);
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                        
                        // Polls every 100 ms until the plot has finished loading and has a chart.
                        // Cancelling here returns early, but the finally block still closes the
                        // imager and restores gradients.
                        while (true) {
                            if (!plotManager.isLoadingOrChartIsNull()) {
                                break;
                            }
                            Thread.sleep(100);
                            if (isCancelRequested()) {
                                dialog.setCurrent("--> CANCELED.", null);
                                success = null;
                                return;
                            }
                        }
                        
                        // The rescale request is posted to the Swing thread, and the worker then
                        // waits again, because it may start another load.
                        if (rescaleYAxis) {
                            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    plotManager.rescaleBasedOnYvaluesRequested();
                                }
                            });
                        
                            // not sure ImageMaker is thread safe, so separate pauses...
                            while (true) {
                                if (!plotManager.isLoadingOrChartIsNull()) {
                                    break;
                                }
                                Thread.sleep(100);
                                
                                if (isCancelRequested()) {
                                    dialog.setCurrent("--> CANCELED.", null);
                                    success = null;
                                    return;
                                }
                            }
                        }
                        
                        // Single-file output creates one imager for the first snapshot and reuses
                        // it. Vector multi-file output creates a new one for each snapshot. Raster
                        // output never creates one.
                        final boolean newImageMaker = useImageMaker && (snapshotNumber == 1 || !printType.isSingleFile());

                        final File dest;
                            

                        // pad with 0s so the file names sort numerically

                        if (printType == PrintType.RasterMultiFile) {

                            // The format string built here is %05d, so snapshot 7 becomes
                            // SNAPSHOT_00007.png.
                            String format = String.format("%%0%dd", 5);
                            String name = singlePrefix + String.format(format, snapshotNumber) + ".png";
                            dest = new File(destination + File.separator + name);

                        } else if (printType == PrintType.VectorMultiFile) { 

                            String format = String.format("%%0%dd", 5);
                            String name = singlePrefix + String.format(format, snapshotNumber) + ".pdf";
                            dest = new File(destination + File.separator + name);

                        } else {
                            // Single-file types write every chart into the one destination file.
                            dest = destination;
                        }
                        
                        if (newImageMaker) {

                            // In vector multi-file mode, the previous snapshot's PDF is closed
                            // before the next file is opened.
                            if (imager != null) {  // if new imager and old isn't closed
                                imager.flushAndClose();
                            }

                            imager = new ChartImager(dest, pageSize, printType, numPages, chartsPerPage, margins, rowSpacer, headerHeight);
                            
                        } 

                        // imager is reassigned in the loop, so the anonymous Runnable below needs
                        // this final copy.
                        final ChartImager currentImager = imager;

                        final Number val;
                        if (processedLoc instanceof ValuedLocation) {
                            val = ((ValuedLocation)processedLoc).getValue();
                        } else {
                            val = null;
                        }

                        // The header is built on the worker thread because getGeneText queries the
                        // database, which keeps that query off the Swing thread.
                        final String headerText = getText(processedLoc, val);

                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!useImageMaker) {
                                        // The PNG size comes from the page rectangle, truncated to
                                        // whole pixels.
                                        BufferedImage image = plotManager.getSnapshotUnlessLoading((int)pageSize.getWidth(), (int)pageSize.getHeight());
                                        ImageIO.write(image, "png", dest);
                                    } else {
                                        currentImager.addChart(plotManager.getChartUseCarefully(), headerText);
                                    }
                                } catch (Exception e) {
                                    Logger.getLogger("log").log(Level.SEVERE,  "Snapshot error", e);
                                    e.printStackTrace();
                                    // Wrapping the exception makes invokeAndWait throw on the
                                    // worker thread, which sends control to the outer catch and
                                    // marks the task as failed.
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    } 
                    
                    if (imager != null) {
                        imager.flushAndClose();
                    }
                    success = true;
                    
                } catch (Exception e) {

                    // Any failure, including timeouts and exceptions rethrown from the Swing
                    // thread, is logged, turned into two error message lines and recorded as
                    // success = false.
                    Logger.getLogger("log").log(Level.SEVERE,  "Snapshot", e);

                    errorMessage.add("Failed to make snapshots.");
                    errorMessage.add(e.getMessage());
                    success = false;

                } finally {

                    if (imager != null) {
                        imager.flushAndClose();
                    }
                    
                    // Restoration runs on every exit path, including cancellation and failure, but
                    // only when this task suppressed gradients. Its own errors are logged so they
                    // cannot hide the task's result.
                    if (printType.isPlotVectorBased() && !wasSuppressGradient) {
                        // done fiddling with gradients 
                        try {
                            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalSettings.getInstance().setSuppressGradientPaints(false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.getLogger("log").log(Level.SEVERE,  "Gradient snapshot error", e);
                        }
                    }

                    // Runs on every exit path, so the dialog is cleaned up after success, failure,
                    // cancellation or an empty result.
                    cleanupDialog();
                }
            }
        };
    }
    
    /**
     * Builds the chart header as an optional bracketed value, the location text and optional gene
     * names, each separated by three spaces. For example, value 3.5 with genes A and B gives
     * "[3.5]   " followed by the location text, then "   [A, B]".
     */
    private String getText(final Location sourceLoc, final Number val) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        
        if (val != null) {
            sb.append("[");
            sb.append(val);
            sb.append("]   ");
        }
        
        sb.append(sourceLoc.toString());
        
        String geneText = getGeneText(sourceLoc);

        if (geneText != null) {
            sb.append("   " + geneText);
        }

        return sb.toString();
    }
    
    /**
     * Looks up at most 5 genes closest to a single point at the location's midpoint, rounded down,
     * within half the location's length. For a 1000 long location, the search distance is 500. It
     * returns the names as "[A, B]", or null when there is no preferred gene set or no gene is
     * found.
     */
    private String getGeneText(final Location loc) throws SQLException {
        
        if (preferredGeneSet == null) {
            return null;
        }

        Location midLoc = new Location(loc.getMidpointRoundDown(), loc.getMidpointRoundDown(), loc.isPlusStrand(), loc.getSequence());
        
        GeneAnno[] genes = 
            DatabaseFetcher.getInstance().geneAnno_GET_UP_TO_X_CLOSEST_TO_LOCATION(
                preferredGeneSet, midLoc, 5, loc.getLength() / 2);

        if (genes.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        sb.append("[");
        for (int i = 0; i < genes.length; i++) {
            
            if (i > 0) {
                sb.append(", ");
            }

            sb.append(genes[i].getName());
        }
        sb.append("]");
        
        return sb.toString();
    }
    
}
