/*
 * Builds a compact XY plot on a background thread. It first resolves a list of anchor locations,
 * either from a location set or from a motif scan, and moves each anchor to the chosen anchor
 * point. It then runs one cancelable script per configured series and adds each returned XYSeries
 * to the plot tab. Every script reports to the tab's shared progress ribbon. Each UI change is
 * pushed onto the Swing event thread, and any failed script or declined yes/no query removes the
 * tab, re-enables the Go button and ends the run.
 */
package gui.menus.util.compactXYPlot.plot;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.AnchorPoint;
import annotations.enums.Strand;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import cancelable.scripts.CompactXyAcgtScript;
import cancelable.scripts.CompactXyLocationSetProximalScript;
import cancelable.scripts.CompactXyLocationSetScript;
import cancelable.scripts.CompactXyMotifScript;
import cancelable.scripts.CompactXyTiledSetScript;
import cancelable.scripts.ErrorReport;
import cancelable.scripts.LocationsFromLocationSetScript;
import cancelable.scripts.LocationsFromMotifScript;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.CancelableProgressRibbon;
import gui.menus.util.compactXYPlot.menu.CompactXyPlotTab;
import gui.menus.util.compactXYPlot.menu.CompactXyUtilityMenu;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorMotif;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;

public class CompactXyPlotScriptThreader {
    private final CancelableProgressRibbon ribbon;
    private final CompactXyPlotTab plotTab;
    private final CompactXyUtilityMenu menu;
    /**
     * Passed unchanged as the flank scan length to every series script.
     */
    private final int anchorSpan;
    /**
     * Used only when anchorLocationSetSettings is null, and then it must be non-null because
     * executeScripts reads it without a check.
     */
    private final CompactXyAnchorMotif anchorMotifSettings;
    /**
     * When non-null it takes priority over the motif anchor, even if motif settings were also
     * supplied.
     */
    private final CompactXyAnchorLocationSet anchorLocationSetSettings;
    /**
     * All four series lists are iterated without null checks, so callers must pass empty lists
     * rather than null.
     */
    private final List<CompactXySettingsLocationSet> lsSettings;
    private final List<CompactXySettingsTiledSet> tsSettings;
    private final List<CompactXySettingsMotif> mSettings;
    private final List<CompactXySettingsAcgt> acgtSettings;

    public CompactXyPlotScriptThreader(CompactXyPlotTab plotTab, CompactXyUtilityMenu menu, int anchorSpan,
                                       CompactXyAnchorMotif anchorMotifSettings,
                                       CompactXyAnchorLocationSet anchorLocationSetSetting,
                                       List<CompactXySettingsLocationSet> lsSettings,
                                       List<CompactXySettingsTiledSet> tsSettings,
                                       List<CompactXySettingsMotif> mSettings,
                                       List<CompactXySettingsAcgt> acgtSettings) {
        this.plotTab = plotTab;
        this.menu = menu;
        this.anchorSpan = anchorSpan;
        this.anchorLocationSetSettings = anchorLocationSetSetting;
        this.anchorMotifSettings = anchorMotifSettings;
        this.lsSettings = lsSettings;
        this.tsSettings = tsSettings;
        this.mSettings = mSettings;
        this.acgtSettings = acgtSettings;

        // Fetched once here so every script in the run shares the same ribbon for progress and
        // cancelation.
        this.ribbon = plotTab.getRibbon();
    }

    /**
     * Returns at once; each call starts a fresh thread, so calling it twice would run two
     * pipelines against the same tab.
     */
    public void run() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                executeScripts();
            }
        });
        t.start();
    }

    /**
     * Runs entirely on the worker thread, and every script run here blocks it until that script
     * ends.
     */
    private void executeScripts() {
        //first make the anchors
        List<Location> locations;
        boolean plotRelativeToAnchorStrand;

        if (anchorLocationSetSettings != null) {
            plotRelativeToAnchorStrand = anchorLocationSetSettings.isPlotRelativeToAnchorStrand();
            locations = getLocationsFromLocationSet(anchorLocationSetSettings.getLocationSet(), anchorLocationSetSettings.getStrandToKeep(),
                    anchorLocationSetSettings.getDataFilter(), anchorLocationSetSettings.getOverlapFilter());
            // Null covers script failure, cancelation and a declined yes/no query; the helper has
            // already shown any error messages.
            if (locations == null) {
                removeTab();
                return;
            }
            // The count uses the default-locale NumberFormat, so 12345 anchors show as "12,345"
            // under a US locale.
            String anchorTitle = "ANCHOR: " + anchorLocationSetSettings.getLocationSet() + " [" + NumberFormat.getInstance().format(locations.size()) + " locations]";
            setPlotTitle(anchorTitle);

        } else {
            plotRelativeToAnchorStrand = anchorMotifSettings.isPlotRelativeToAnchorStrand();

            List<Location> locationsToScan;
            // Full-sequence mode turns each sequence in the set, in index order, into one
            // whole-sequence location to scan.
            if (anchorMotifSettings.isScanFullSequenceSet()) {
                locationsToScan = new ArrayList<>();
                List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(anchorMotifSettings.getSequenceSet());
                for (Sequence seq : seqs) {
                    locationsToScan.add(seq.getAsLocation());
                }

            } else {
                // The region is cast to LocationSet and filtered with Strand.Both, so no strand is
                // dropped before the motif scan.
                locationsToScan = getLocationsFromLocationSet((LocationSet) anchorMotifSettings.getRegionToScan(), Strand.Both, anchorMotifSettings.getDataFilter(), anchorMotifSettings.getOverlapFilter());
            }
            if (locationsToScan == null) {
                removeTab();
                return;
            }

            // The motif scan runs only after the scan regions resolved, so a failure there never
            // starts a second script.
            locations = getLocationsFromMotif(anchorMotifSettings, locationsToScan);
            if (locations == null) {
                removeTab();
                return;
            }

            String anchorTitle = "ANCHOR: " + anchorMotifSettings.getMotif().getName() + " [" + NumberFormat.getInstance().format(locations.size()) + " locations]";
            setPlotTitle(anchorTitle);
        }

        //get the anchor point correct
        AnchorPoint anchor = anchorLocationSetSettings != null ? anchorLocationSetSettings.getAnchorPoint() : anchorMotifSettings.getAnchorPoint();
        // Replaces entries in place, so the list returned by the anchor script must support set;
        // every later series script sees only these derived anchors.
        for(int i = 0; i < locations.size(); i++) {
            locations.set(i, Location.getAnchorPoint(locations.get(i), anchor));
        }

        //then make the XYSeries resulting from the settings
        for(CompactXySettingsAcgt acgtSetting : acgtSettings) {
            XYSeries acgtSeries = getXYSeriesFromAcgt(acgtSetting, locations, plotRelativeToAnchorStrand, anchorSpan);
            // Aborting here leaves already queued series on a tab that removeTab then discards.
            if (acgtSeries == null) {
                removeTab();
                return;
            }
            addPlotSeries(acgtSeries, acgtSetting.getLineConfig());
        }

        for(CompactXySettingsTiledSet tsSetting : tsSettings) {
            XYSeries tsSeries = getXYSeriesFromTiledSet(tsSetting, locations, plotRelativeToAnchorStrand, anchorSpan);
            if (tsSeries == null) {
                removeTab();
                return;
            }
            addPlotSeries(tsSeries, tsSetting.getLineConfig());
        }

        for(CompactXySettingsLocationSet lsSetting : lsSettings) {
            XYSeries lsSeries = getXYSeriesFromLocationSet(lsSetting, locations, plotRelativeToAnchorStrand, anchorSpan);
            if (lsSeries == null) {
                removeTab();
                return;
            }
            addPlotSeries(lsSeries, lsSetting.getLineConfig());
        }

        for(CompactXySettingsMotif mSetting : mSettings) {
            XYSeries mSeries = getXYSeriesFromMotif(mSetting, locations, plotRelativeToAnchorStrand, anchorSpan);
            if (mSeries == null) {
                removeTab();
                return;
            }
            addPlotSeries(mSeries, mSetting.getLineConfig());
        }

        // Reached only when every series script produced a non-null result.
        finishedSuccessfully();
    }

    /**
     * Off the event thread it re-posts itself through invokeLater, so the ribbon removal and
     * button enable always run on the event thread.
     */
    private void finishedSuccessfully() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    finishedSuccessfully();
                }
            });
        } else {
            plotTab.removeRibbon();
            menu.setGoButtonEnabled(true);
        }
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them when posting to the event
     * thread.
     */
    private void addPlotSeries(final XYSeries series, final CompactXyLineConfig config) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    plotTab.getPlot().addSeries(series, config);
                }
            });
        } else {
            plotTab.getPlot().addSeries(series, config);
        }
    }

    /**
     * Queued through invokeLater like the series, so the title update is posted before any series
     * from this run.
     */
    private void setPlotTitle(final String title) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                   plotTab.getPlot().setTitle(title);
                }
            });
        } else {
            plotTab.getPlot().setTitle(title);
        }
    }

    /**
     * Also re-enables Go, because after an aborted run finishedSuccessfully is never called.
     */
    private void removeTab() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    menu.removeTab(plotTab);
                    menu.setGoButtonEnabled(true);
                }
            });

        } else {
            menu.removeTab(plotTab);
            menu.setGoButtonEnabled(true);
        }
    }

    private List<Location> getLocationsFromMotif(CompactXyAnchorMotif motifSettings, List<Location> locationsToScan) {
        LocationsFromMotifScript script = new LocationsFromMotifScript(motifSettings.getMotif(), locationsToScan, motifSettings.getMotifScoringSettings(), true, 1000000);

        // The error report and result are read right after this call, so the code relies on run
        // returning only once the script has stopped.
        script.run(ribbon, ribbon);
        //check if there's any query necessary or error to report
        ErrorReport er = script.getErrorReport();

        // A failed script shows its error messages and yields null; the query check below is
        // skipped.
        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(plotTab);
            return null;
        }
        // Queries are shown only when some exist; if the user declines them the result is
        // discarded as null.
        if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
            return null;
        }
        return script.getResult();
    }

    /**
     * Same run, check and return sequence as the motif helper, applied to a location set filtered
     * by strand, data filter and overlap filter.
     */
    private List<Location> getLocationsFromLocationSet(LocationSet locationSet, Strand strandToKeep, DataFilter dataFilter, OverlapFilter overlapFilter) {
        LocationsFromLocationSetScript script = new LocationsFromLocationSetScript(locationSet, strandToKeep, dataFilter, overlapFilter);

        script.run(ribbon, ribbon);
        //check if there's any query necessary or error to report
        ErrorReport er = script.getErrorReport();

        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(plotTab);
            return null;
        }
        if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
            return null;
        }
        return script.getResult();
    }

    /**
     * Each series helper runs its script over all anchors and returns null under the same two
     * conditions as the anchor helpers.
     */
    private XYSeries getXYSeriesFromMotif(CompactXySettingsMotif settings, List<Location> anchors, boolean plotRelativeToAnchorStrand, int flankScanLength) {
        CompactXyMotifScript script = new CompactXyMotifScript(settings, anchors, plotRelativeToAnchorStrand, flankScanLength);

        script.run(ribbon, ribbon);
        //check if there's any query necessary or error to report
        ErrorReport er = script.getErrorReport();

        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(plotTab);
            return null;
        }
        if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
            return null;
        }
        return script.getResult();
    }

    /**
     * ACGT series use the same anchors and flank length as the other series scripts.
     */
    private XYSeries getXYSeriesFromAcgt(CompactXySettingsAcgt settings, List<Location> anchors, boolean plotRelativeToAnchorStrand, int flankScanLength) {
        CompactXyAcgtScript script = new CompactXyAcgtScript(settings, anchors, plotRelativeToAnchorStrand, flankScanLength);

        script.run(ribbon, ribbon);
        //check if there's any query necessary or error to report
        ErrorReport er = script.getErrorReport();

        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(plotTab);
            return null;
        }
        if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
            return null;
        }
        return script.getResult();
    }

    /**
     * Tiled-set series follow the identical failure and query handling.
     */
    private XYSeries getXYSeriesFromTiledSet(CompactXySettingsTiledSet settings, List<Location> anchors, boolean plotRelativeToAnchorStrand, int flankScanLength) {
        CompactXyTiledSetScript script = new CompactXyTiledSetScript(settings, anchors, plotRelativeToAnchorStrand, flankScanLength);

        script.run(ribbon, ribbon);
        //check if there's any query necessary or error to report
        ErrorReport er = script.getErrorReport();

        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(plotTab);
            return null;
        }
        if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
            return null;
        }
        return script.getResult();
    }

    private XYSeries getXYSeriesFromLocationSet(CompactXySettingsLocationSet settings, List<Location> anchors, boolean plotRelativeToAnchorStrand, int flankScanLength) {
        // The settings flag picks the proximal-or-overlapping script; otherwise the plain
        // location-set script runs, with identical error handling in both branches.
        if (settings.isCheckForProximalOrOverlapping()) {
            CompactXyLocationSetProximalScript script = new CompactXyLocationSetProximalScript(settings, anchors, plotRelativeToAnchorStrand, flankScanLength);

            script.run(ribbon, ribbon);
            //check if there's any query necessary or error to report
            ErrorReport er = script.getErrorReport();

            if (!script.finishedSuccessfully()) {
                er.showErrorMessages(plotTab);
                return null;
            }
            if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
                return null;
            }
            return script.getResult();

        } else {
            // Non-proximal branch, reached when the proximity and overlap check is off.
            CompactXyLocationSetScript script = new CompactXyLocationSetScript(settings, anchors, plotRelativeToAnchorStrand, flankScanLength);

            script.run(ribbon, ribbon);
            //check if there's any query necessary or error to report
            ErrorReport er = script.getErrorReport();

            if (!script.finishedSuccessfully()) {
                er.showErrorMessages(plotTab);
                return null;
            }
            if ((er.getYesNoQueryCount() > 0) && !er.makeYesNoQueriesReturnTrueIfOK(plotTab)) {
                return null;
            }
            return script.getResult();
        }
    }
}
