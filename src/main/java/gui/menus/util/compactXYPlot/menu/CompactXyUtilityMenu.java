/*
 * Gathers anchor, axis, plot and per-dataset line settings across six configuration tabs, and on
 * submit validates them and opens a new plot tab that a CompactXyPlotScriptThreader fills. The
 * same list of six range axes and one ColorPool are shared by the Tiled Set, Location Set and
 * Motif tabs, which use axes 0, 2 and 1 respectively as their defaults (Tiled Sets 0, Location
 * Sets 1, Motifs 2). Open plot tabs are tracked in currentTabs. A Substance tab-close listener
 * cancels a closed plot tab's ribbon and drops it from the list, and isClosing cancels every
 * remaining ribbon and unregisters that listener.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.Strand;
import annotations.enums.StrandRelationship;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.plot.CompactXyPlot;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotConfig;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotScriptThreader;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorMotif;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import plot.utilities.ChartSeriesPaints;

import settings.StaticSettings;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class CompactXyUtilityMenu extends MenuPanel {

    /**
     * The six configuration tabs take indices 0 to 5, and each plot tab is appended after them.
     */
    private final JTabbedPane tabPane;

    /**
     * Positions matter: index 0 is the Tiled Set default, index 1 the Location Set and AT/GC
     * default, and index 2 the Motif default.
     */
    private final List<CompactXyRangeAxis> axes;

    private final CompactXyAcgtAndPlotSettingsTab acgtSetTab;
    private final CompactXyAnchorTab anchorTab;
    private final CompactXyAxesTab axesTab;
    private final CompactXyMotifTab mTab;
    private final CompactXyTsTab tsTab;
    private final CompactXyLsTab lsTab;

    /**
     * Used only to number plot tab titles; createNewTab increments it and removeTab decrements it.
     */
    private int numQueries = 0;

    /**
     * Plot tabs still open, whose ribbons must be cancelled when a tab or the whole menu closes.
     */
    private final List<CompactXyPlotTab> currentTabs = new ArrayList<>();

    /**
     * Kept as a field so that isClosing can unregister the same instance that the constructor
     * registered.
     */
    private final TabCloseListener tcl;

    public CompactXyUtilityMenu(SequenceSet sequenceSet) {
        super(true, true, false);
        tabPane = new JTabbedPane();
        // submitButton and cancelButton are inherited from MenuPanel.
        submitButton.setIcon(StaticSettings.ICON_GO);

        axes = new ArrayList<>();
        NumberAxis axis1 = getDefaultAxis("Axis #1");
        NumberAxis axis2 = getDefaultAxis("Axis #2");
        // the Location Set default axis starts with a fixed 0-1 range
        axis2.setAutoRange(false);
        // Axis 2 has auto-range turned off so it keeps the 0 to 1 range; the other five axes
        // auto-range.
        axis2.setUpperBound(1f);
        axis2.setLowerBound(0f);
        NumberAxis axis3 = getDefaultAxis("Axis #3");
        NumberAxis axis4 = getDefaultAxis("Axis #4");
        NumberAxis axis5 = getDefaultAxis("Axis #5");
        NumberAxis axis6 = getDefaultAxis("Axis #6");

        /**
         * We control which line is associated with which y-axis. These six are
         * used by default.
         */
        axes.add(new CompactXyRangeAxis(AxisLocation.TOP_OR_LEFT,
                "Axis #1 (Tiled Set default)", axis1));
        axes.add(new CompactXyRangeAxis(AxisLocation.BOTTOM_OR_RIGHT,
                "Axis #2 (Location Set default)", axis2));
        axes.add(new CompactXyRangeAxis(AxisLocation.BOTTOM_OR_RIGHT,
                "Axis #3 (Motif default)", axis3));
        axes.add(new CompactXyRangeAxis(AxisLocation.TOP_OR_LEFT,
                "Axis #4", axis4));
        axes.add(new CompactXyRangeAxis(AxisLocation.TOP_OR_LEFT,
                "Axis #5", axis5));
        axes.add(new CompactXyRangeAxis(AxisLocation.BOTTOM_OR_RIGHT,
                "Axis #6", axis6));

        // The Axes tab edits this same list, and attemptToUpdateAxes commits its edits before
        // every launch.
        axesTab = new CompactXyAxesTab(axes);
        AnnoIndex ai = AnnoIndex.getInstance();

        // Location and Tiled Sets are limited to this sequence set, while motifs come from the
        // whole motif index ordered by name.
        List<LocationSet> locationSets = ai.locationSet_GET_BY_SEQUENCESET_ORDERED(sequenceSet);
        List<TiledSet> tiledSets = ai.tiledSet_GET_ALL_FOR_SEQUENCESET_ORDERED(sequenceSet);
        List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();

        // One pool shared by the three selection tabs, so they draw line colors from the same
        // source.
        ColorPool colorPool = new ColorPool(ChartSeriesPaints.getColors());

        // axes and color pools are shared across the selection menus
        lsTab = new CompactXyLsTab(locationSets.toArray(new LocationSet[locationSets.size()]),
                colorPool, axes, axes.get(1));
        tsTab = new CompactXyTsTab(tiledSets.toArray(new TiledSet[tiledSets.size()]),
                colorPool, axes, axes.get(0));
        mTab = new CompactXyMotifTab(sequenceSet, motifs.toArray(new ScorableSeq[motifs.size()]),
                colorPool, axes, axes.get(2));

        anchorTab = new CompactXyAnchorTab(sequenceSet);
        // The AT/GC line defaults to axis index 1, the same axis as Location Sets.
        acgtSetTab = new CompactXyAcgtAndPlotSettingsTab(axes.get(1), axes);

        // Only tabClosed acts, and only for plot tabs. It marks the ribbon canceled and forgets
        // the tab, so the configuration tabs are ignored.
        tcl = new TabCloseListener() {
            @Override
            public void tabClosing(JTabbedPane arg0, Component arg1) {
            }

            @Override
            public void tabClosed(JTabbedPane arg0, Component arg1) {
                if (arg1 instanceof CompactXyPlotTab) {
                    ((CompactXyPlotTab) arg1).getRibbon().setAsCanceled();
                    currentTabs.remove((CompactXyPlotTab) arg1);
                }
            }
        };

        // Registered through a static look-and-feel call, so it must be unregistered in isClosing.
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);

        initListeners();
        initSettings();
        initLayout();
    }

    private NumberAxis getDefaultAxis(String lbl) {
        NumberAxis axis = new NumberAxis(lbl);
        axis.setAutoRange(true);
        return axis;
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Cancel closes the frame that holds this menu.
                GuiUtilityMethods.closeFrame(CompactXyUtilityMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                SoundController.getInstance().playClick3();
                // Submit plays a click and then validates the inputs and launches.
                attemptToLaunch();
            }
        });
    }

    private void initSettings() {

    }

    private void initLayout() {
        tabPane.addTab("Anchor Settings", anchorTab);
        // Each tooltip index matches the order of the addTab calls above it, so reordering the
        // tabs means updating these indices.
        tabPane.setToolTipTextAt(0, GuiUtilityMethods.wrapTextWithNewLine("<html>Configure which <b>Location</b>s will serve as the anchor set, "
                + "which position of each anchor (e.g. midpoint) will serve as the anchor point, "
                + " and how far on either side of each anchor point to scan.", 100, "<br>"));
        tabPane.addTab("Axes Settings", axesTab);
        tabPane.setToolTipTextAt(1, GuiUtilityMethods.wrapTextWithNewLine("<html>The plot can have up to six y-axes.  One of "
                + "these axes is associated with each individual line in the plot (this is selected in the "
                + "line-configuration menus in the other tabs).  Here you can configure the names and "
                + "upper/lower ranges of the axes.", 100, "<br>"));
        tabPane.addTab("Plot Settings (AT/GC)", acgtSetTab);
        tabPane.setToolTipTextAt(2, GuiUtilityMethods.wrapTextWithNewLine("<html>This tab contains various options for configuring "
                + "the layout of plots as well as an option for displaying AT/GC% as a line on the plot.  The settings apply "
                + "to each new plot that is made.  (Configurations for existing plots can be adjusted with "
                + "the '<i>Update Plot Configuration</i>' button in those plot tabs.)", 100, "<br>"));
        tabPane.addTab("Tiled Sets", tsTab);
        tabPane.setToolTipTextAt(3, GuiUtilityMethods.wrapTextWithNewLine("<html>Select <b>Tiled Set</b>s to include in the plot "
                + "using the checkboxes.  Click on the visual representation of the line to further configure the calcula"
                + "tions/display.", 100, "<br>"));
        tabPane.addTab("Location Sets", lsTab);
        tabPane.setToolTipTextAt(4, GuiUtilityMethods.wrapTextWithNewLine("<html>Select <b>Location Set</b>s to include in the plot "
                + "using the checkboxes.  Click on the visual representation of the line to further configure the calcula"
                + "tions/display.", 100, "<br>"));
        tabPane.addTab("Motifs", mTab);
        tabPane.setToolTipTextAt(5, GuiUtilityMethods.wrapTextWithNewLine("<html>Select <b>Motif</b>s to include in the plot "
                + "using the checkboxes.  Click on the visual representation of the line to further configure the calcula"
                + "tions/display.", 100, "<br>"));

        JPanel tabHolder = new JPanel(new BorderLayout());
        tabHolder.add(tabPane, BorderLayout.CENTER);

        super.add(tabHolder, BorderLayout.CENTER);
    }

    /**
     * Axes are committed first, and if they are invalid nothing else is read. Next, all settings
     * and both anchor choices are collected and the error conditions are checked. Only then is a
     * plot tab created and the threader run.
     */
    public void attemptToLaunch() {
        boolean ok = axesTab.attemptToUpdateAxes();
        if (!ok) {
            return;
        }

        List<CompactXySettingsLocationSet> lsSettings = lsTab.getSettings();
        List<CompactXySettingsTiledSet> tsSettings = tsTab.getSettings();
        List<CompactXySettingsMotif> mSettings = mTab.getSettings();
        List<CompactXySettingsAcgt> acgtSettings = acgtSetTab.getAcgtSettings();
        CompactXyPlotConfig plotConfig = acgtSetTab.getCurrentConfig();

        StringBuilder anchorErrors = new StringBuilder();
        // Both anchor getters append their problems to the same builder, which is shown only when
        // neither anchor is usable.
        CompactXyAnchorMotif anchorMotifSettings = anchorTab.getMotifSettingsOrNullIfNotSelectedOrValid(
                anchorErrors);
        CompactXyAnchorLocationSet anchorLocationSetSettings = anchorTab.getLocationSetSettingsOrNullIfNotSelectedOrValidStringBuilder(
                anchorErrors);
        int anchorSpan = anchorTab.getAnchorSpan();

        boolean error = false;

        // An HTML bullet list; each detected problem adds one list item, so several problems are
        // reported together.
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        // Fails only when all four selection lists are empty; a single AT/GC line is enough to
        // plot.
        if (lsSettings.isEmpty() && tsSettings.isEmpty() && mSettings.isEmpty() && acgtSettings.isEmpty()) {
            error = true;
            errMessage += "<li>Must choose at least one item to plot";
        }

        // If either anchor type is valid, the other's appended errors are never shown.
        if ((anchorLocationSetSettings == null) && (anchorMotifSettings == null)) {
            error = true;
            errMessage += anchorErrors.toString();
        }

        // Strand compatibility is checked only for a Location Set anchor whose strand filter is
        // Plus or Minus; motif anchors skip these checks.
        if (anchorLocationSetSettings != null) {
            Strand s = anchorLocationSetSettings.getStrandToKeep();
            if (s != Strand.Both) {
                // Location Sets using EitherStrand or a Both filter are skipped. SameStrand needs
                // the set's filter to equal the anchor filter, and any other relationship needs it
                // to differ. For example, an anchor on Plus with a SameStrand set filtered to
                // Minus is an error, while a differing-strand set filtered to Minus passes.
                for (CompactXySettingsLocationSet lsSetting : lsSettings) {
                    Strand lsStrand = lsSetting.getStrandFilterForLocationSet();
                    if (lsSetting.getStrandRelationship() == StrandRelationship.EitherStrand
                            || lsStrand == Strand.Both) {
                        continue;
                    }
                    if (lsSetting.getStrandRelationship() == StrandRelationship.SameStrand) {
                        // same strand - if not same as plot strand, error
                        if (lsStrand != s) {
                            error = true;
                            errMessage += "<li>Location Set strand settings incompatible "
                                    + "with anchor set strand filter: " + lsSetting.getLocationSet();
                        }
                        // diff strand - plot strand filter can't be same as LS strand
                    } else if (lsStrand == s) {
                        error = true;
                        errMessage += "<li>Location Set strand settings incompatible "
                                + "with anchor set strand filter: " + lsSetting.getLocationSet();
                    }
                }

                // EitherStrand Tiled Sets are skipped. EitherPlus conflicts with a Minus anchor
                // and EitherMinus with a Plus anchor, and every other pairing passes.
                for (CompactXySettingsTiledSet tsSetting : tsSettings) {
                    StrandRelationship tsStrand = tsSetting.getStrandRelationship();
                    if (tsStrand == StrandRelationship.EitherStrand) {
                        continue;
                    }

                    if (tsStrand == StrandRelationship.EitherPlus && s == Strand.Minus) {
                        error = true;
                        errMessage += "<li>Tiled Set strand setting incompatible "
                                + "with anchor set strand filter: " + tsSetting.getTiledSet();
                    } else if (tsStrand == StrandRelationship.EitherMinus && s == Strand.Plus) {
                        error = true;
                        errMessage += "<li>Tiled Set strand setting incompatible "
                                + "with anchor set strand filter: " + tsSetting.getTiledSet();
                    }
                }

            }
        }

        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);

            // The dialog is modal on this menu's root pane, and the method returns without
            // creating a plot tab.
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            return;
        }

        // The plot starts with a placeholder title, and its span and layout config come from the
        // anchor and plot settings tabs.
        CompactXyPlot plot = new CompactXyPlot(
                "Loading anchors...", anchorSpan, plotConfig);
        CompactXyPlotTab tab = createNewTab(plot);
        CompactXyPlotScriptThreader threader = new CompactXyPlotScriptThreader(
                tab, this, anchorSpan, anchorMotifSettings, anchorLocationSetSettings,
                lsSettings, tsSettings, mSettings, acgtSettings);
        // Disabled before the launch so a second submit can't start; the public setGoButtonEnabled
        // is the way to turn it back on.
        setGoButtonEnabled(false);
        // run is called directly, so it executes on the calling thread, which is the event
        // dispatch thread when the submit button triggers it.
        threader.run();
    }

    /**
     * The counter goes up before the title is built, so the first plot is titled Plot#1. The new
     * tab is appended at the end, coloured yellow and selected.
     */
    private CompactXyPlotTab createNewTab(CompactXyPlot plot) {
        numQueries++;
        CompactXyPlotTab tab = new CompactXyPlotTab(plot);
        currentTabs.add(tab);
        tabPane.addTab("Plot#" + numQueries, tab);
        int tabIndex = tabPane.getTabCount() - 1;
        tabPane.setBackgroundAt(tabIndex, Color.yellow);
        tabPane.setSelectedIndex(tabIndex);
        return tab;
    }

    /**
     * Removes the given plot tab.
     *
     * @param tab the tab to remove
     */
    public void removeTab(Component tab) {
        // Removes the component from the pane and lowers the title counter; currentTabs is not
        // changed here.
        tabPane.remove(tab);
        numQueries--;
    }

    /**
     * Enables or disables the submit button.
     *
     * @param enabled whether the button is enabled
     */
    public void setGoButtonEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    @Override
    public void isClosing() {
        // Every open plot's ribbon is marked canceled before the listener is removed and the list
        // is cleared.
        for (CompactXyPlotTab tab : currentTabs) {
            tab.getRibbon().setAsCanceled();
        }
        SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
        currentTabs.clear();
    }
}
