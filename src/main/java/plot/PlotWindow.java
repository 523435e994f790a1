/*
 * A Swing panel that wraps a PlotContainer and lets the user switch between three data browser
 * layouts: none, a ribbon across the top, or a large browser docked on the east side of the plot
 * container. Three icon buttons (gene, location, sequence) hand off to the container's browser
 * launchers. A single button panel is moved between the ribbon and the big browser's panel as the
 * mode changes. Locations picked in either browser are fitted to the plot width and then shown by
 * the container. The active browser's search state is written back into the container's
 * PlotDisplaySettings after each mode change and on closing, so the view and paging can be
 * restored later.
 */
package plot;

import annotations.DataSet;
import annotations.location.Location;

import gui.interfaces.ClosingListener;
import gui.interfaces.EditModeListener;
import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import plot.browser.data.big.BigDataBrowser;
import plot.browser.data.big.DataBrowserSearchSettings;
import plot.browser.data.big.DataBrowserView;
import plot.browser.data.small.DataBrowser;
import plot.settings.PlotDisplaySettings;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class PlotWindow extends JPanel implements ClosingListener, EditModeListener {

    private final PlotContainer plotContainer;
    private final JPanel buttonPanel;
    /**
     * These buttons sit in buttonPanel, which is moved into whichever browser is showing; in
     * NoDataBrowser mode it belongs to neither panel, so the buttons are not visible.
     */
    private final JButton geneButton, locButton, seqButton;

    /**
     * Non-null only while currentBrowserView is TopRibbon; a new instance is built each time the
     * ribbon is shown, and the old one is stripped of its listeners and dropped when it is left.
     */
    private DataBrowser currentRibbonDataBrowser = null;
    private final JPanel dataRibbonPanel;

    /**
     * Created on the first switch to BigDataBrowser and then kept, even while hidden, so later
     * switches reuse it rather than rebuilding it.
     */
    private BigDataBrowser bigDataBrowser = null;
    private final JPanel bigDataBrowserPanel;

    /**
     * Starts at NoDataBrowser, so the first setDataBrowserMode call in initLayout returns early
     * when the stored or preferred view is also NoDataBrowser, and no browser gets attached.
     */
    private DataBrowserView currentBrowserView = DataBrowserView.NoDataBrowser;

    private final Color backgroundColor;
    /**
     * Static and public, so every window shares it; it is read when each PlotContainer is
     * constructed.
     */
    public static Color containerColor = new Color(255, 250, 215);

    public PlotWindow(PlotDisplaySettings settings, Color bgColor) {

        // With traversal keys disabled, Tab and Shift+Tab arrive as key events instead of moving
        // focus; the buttons and ribbon below do the same.
        this.setFocusTraversalKeysEnabled(false);

        this.dataRibbonPanel = new JPanel(new BorderLayout());
        this.bigDataBrowserPanel  = new JPanel(new BorderLayout());

        this.geneButton = new JButton(StaticSettings.ICON_GENE);

        geneButton.setToolTipText(GuiUtilityMethods.getHtmlHeader("[ALT+G] GENE BROWSER") + "Center plot around a gene.");
        this.seqButton = new JButton(StaticSettings.ICON_SEQ);
        seqButton.setToolTipText(GuiUtilityMethods.getHtmlHeader("[ALT+S] SEQUENCE BROWSER") + "Search for a sequence.");

        this.locButton = new JButton(StaticSettings.ICON_LOC);
        locButton.setToolTipText(GuiUtilityMethods.getHtmlHeader("[ALT+L] LOCATION BROWSER") + "Move plot to a set of coordinates.");
        this.buttonPanel = new JPanel(new GridLayout(1, 3));

        // Hovering swaps each button to its alternate icon, and leaving restores the normal one.
        geneButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) { geneButton.setIcon(StaticSettings.ICON_GENE2); }
            @Override
            public void mouseExited(final MouseEvent e) { geneButton.setIcon(StaticSettings.ICON_GENE);}
        });
        locButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {   locButton.setIcon(StaticSettings.ICON_LOC2); }
            @Override
            public void mouseExited(final MouseEvent e) {    locButton.setIcon(StaticSettings.ICON_LOC);}
        });
        seqButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {   seqButton.setIcon(StaticSettings.ICON_SEQ2); }
            @Override
            public void mouseExited(final MouseEvent e) {  seqButton.setIcon(StaticSettings.ICON_SEQ); }
        });

        this.backgroundColor = bgColor;

        // Without a preferred gene set for this sequence set, the gene browser cannot be opened,
        // so the button is disabled and its tooltip explains why.
        if(GlobalSettings.getInstance().getPreferredGeneSet(settings.getSequenceSet()) == null) {
            geneButton.setEnabled(false);
            geneButton.setToolTipText("Cannot browse by gene, no gene set is available");
        }

        // currentRibbonDataBrowser is still null here, so the container is always built with a
        // null ribbon browser.
        this.plotContainer = new PlotContainer(this, settings, currentRibbonDataBrowser, containerColor);

        geneButton.setFocusTraversalKeysEnabled(false);
        locButton.setFocusTraversalKeysEnabled(false);
        seqButton.setFocusTraversalKeysEnabled(false);

        // initLayout reads the container's settings and may attach a browser, so it has to run
        // after plotContainer exists.
        initLayout();
        initListeners();

    }

    private void initListeners() {

        geneButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                plotContainer.launchGeneBrowser();

            }
        });

        seqButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                plotContainer.launchSequenceBrowser();

            }
        });

        locButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                plotContainer.launchLocationBrowser();

            }
        });

    }

    private void initLayout() {

        this.setLayout(new BorderLayout());

        buttonPanel.setBackground(Color.BLACK);
        buttonPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        buttonPanel.add(geneButton);
        buttonPanel.add(locButton);
        buttonPanel.add(seqButton);
        buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        geneButton.setBorderPainted(false);
        seqButton.setBorderPainted(false);
        locButton.setBorderPainted(false);
        geneButton.setContentAreaFilled(false);
        locButton.setContentAreaFilled(false);
        seqButton.setContentAreaFilled(false);
        geneButton.setFocusable(false);
        locButton.setFocusable(false);
        seqButton.setFocusable(false);

        // The bevel uses the background color darkened once for the highlight and twice for the
        // shadow.
        this.setBorder(new BevelBorder(BevelBorder.RAISED, backgroundColor.darker(), backgroundColor.darker().darker()));

        plotContainer.setBorder(new BevelBorder(BevelBorder.RAISED, backgroundColor.darker(), backgroundColor.darker().darker()));
        dataRibbonPanel.setBorder(new BevelBorder(BevelBorder.RAISED, backgroundColor.darker(), backgroundColor.darker().darker()));

        // Stored browser settings choose the starting view; when none are stored, the global
        // preferred view is used instead. updateSettings is false because there is no outgoing
        // browser whose state needs saving.
        DataBrowserSearchSettings dataBrowserSettings = this.plotContainer.getSettings(false).getDataBrowserSettings();

        if(dataBrowserSettings != null) {
            setDataBrowserMode(dataBrowserSettings.getDbViewType(), false);
        } else {
            setDataBrowserMode(GlobalSettings.getInstance().getPreferredDataBrowserView(), false);
        }

        this.add(plotContainer, BorderLayout.CENTER);
        this.setBackground(backgroundColor);

    }

    /**
     * Detaches the current browser, builds or reuses the one for newView, records newView and then
     * writes that browser's settings into the plot settings. With updateSettings true, the
     * outgoing browser's state is saved first, so the new browser is created from the latest
     * search. Asking for the view that is already shown does nothing.
     */
    public void setDataBrowserMode(DataBrowserView newView, boolean updateSettings) {

        if(newView == currentBrowserView) return;

        if(updateSettings) {
            updatePlotSettingsWithCurrentDataBrowserSettings();
        }

        // Fetched after the optional save, so the browser built below starts from the outgoing
        // browser's settings.
        PlotDisplaySettings pds = this.plotContainer.getSettings(false);

        if(currentBrowserView == DataBrowserView.TopRibbon) {

            this.remove(dataRibbonPanel);
            this.dataRibbonPanel.remove(currentRibbonDataBrowser);
            dataRibbonPanel.remove(buttonPanel);

            // The detached ribbon is discarded, and removing its listeners stops it from reacting
            // to database events or submitting selections.
            currentRibbonDataBrowser.removeDBListeners();
            currentRibbonDataBrowser.removeSelectionListners();
            currentRibbonDataBrowser = null;

            this.revalidate();

        } else if(currentBrowserView == DataBrowserView.BigDataBrowser) {

            // Only the wrapper panel is detached; bigDataBrowser stays inside it, ready to be
            // reattached.
            this.plotContainer.remove(bigDataBrowserPanel);
            this.revalidate();

            this.bigDataBrowserPanel.remove(buttonPanel);


        }

        if(newView == DataBrowserView.TopRibbon) {

            this.currentRibbonDataBrowser = new DataBrowser(pds.getDataBrowserSettings(), pds.getSequenceSet());
            currentRibbonDataBrowser.setFocusTraversalKeysEnabled(false);

            currentRibbonDataBrowser.addSelectionListener(new SelectionListener<Location>() {
                @Override
                public void newSelection(Location location) {
                    PlotWindow.this.newDataSeriesLocationSubmitted(location);
                }
            });

            this.dataRibbonPanel.add(currentRibbonDataBrowser, BorderLayout.CENTER);
            dataRibbonPanel.add(buttonPanel, BorderLayout.EAST);
            this.add(dataRibbonPanel, BorderLayout.NORTH);

            dataRibbonPanel.revalidate();

        } else if(newView == DataBrowserView.BigDataBrowser) {

            // the big browser is created once and reused afterwards
            if(this.bigDataBrowser == null) {

                this.bigDataBrowser = new BigDataBrowser(pds.getSequenceSet(), pds.getDataBrowserSettings(), pds);
                // The width of 350 sets how wide the docked east column is.
                bigDataBrowser.setPreferredSize(new Dimension(350, 2000));
                this.bigDataBrowser.setSelectionListener(new SelectionQuantityListener<Location>() {
                    @Override
                    public void newSelection(Location location, int numClicks) {
                        PlotWindow.this.newDataSeriesLocationSubmitted(location);
                    }
                });
                this.bigDataBrowserPanel.add(bigDataBrowser, BorderLayout.CENTER);
                bigDataBrowser.initializeBrowser();
                // Hovering a location in the big browser highlights that region in the current
                // plot without navigating to it.
                this.bigDataBrowser.addLocationMouseOverListener(new SelectionListener<Location>() {
                    @Override
                    public void newSelection(Location location) {
                        PlotWindow.this.plotContainer.getPlotManager().doRegionHighlight(location);
                    }
                });

            } else {
                // On reuse, the existing browser is handed the current settings instead of being
                // recreated, so its loaded state carries over.
                bigDataBrowser.updateSettingsIfDifferentAndNotLocationSetBased(pds.getDataBrowserSettings());

            }

            bigDataBrowserPanel.add(buttonPanel, BorderLayout.NORTH);
            this.plotContainer.add(bigDataBrowserPanel, BorderLayout.EAST);
            bigDataBrowserPanel.revalidate();

        }

        // Focus goes back to the plot so keyboard shortcuts reach it after the layout change.
        this.plotContainer.requestFocus();

        this.revalidate();
        this.repaint();

        // The view is recorded before the update call so that the settings are read from the
        // browser now showing.
        this.currentBrowserView = newView;

        updatePlotSettingsWithCurrentDataBrowserSettings();

    }

    /**
     * getNext picks the following view, and passing true saves the outgoing browser's state before
     * the switch.
     */
    public void toggleDataBrowserMode() {

        setDataBrowserMode(this.currentBrowserView.getNext(), true);

    }

    private void newDataSeriesLocationSubmitted(Location location) {

        // The chosen location is widened or narrowed to the plot's width, depending on the global
        // flag; the original location is also passed along with the adjusted one.
        Location loc = this.plotContainer.adjustLocationToFitWidth(location, GlobalSettings.getInstance().isDataAndGeneBrowserUsesDefaultWidth());

        this.plotContainer.showNewLocation(loc, location, null, false);

    }

    public PlotDisplaySettings getSettings(boolean updateCurrentPlot) {

        return this.plotContainer.getSettings(updateCurrentPlot);

    }

    public PlotManager getPlotManager() {
        return plotContainer.getPlotManager();
    }

    /**
     * The ribbon's listeners are removed and the browser state is saved before the container
     * closes, so the saved settings include the final search.
     */
    @Override
    public void isClosing() {

       if(this.currentRibbonDataBrowser != null) {
           this.currentRibbonDataBrowser.removeDBListeners();
       }

        // update settings with browser settings
        updatePlotSettingsWithCurrentDataBrowserSettings();

        plotContainer.isClosing();

    }

   public Color getBackgroundColor() { return this.backgroundColor; }

    public void updateSettings() {

        // propagate to plotContainer
        plotContainer.updateSettings();

    }

    /**
     * In NoDataBrowser mode the stored search fields are copied into new settings marked
     * NoDataBrowser, so the last search is kept while the saved view records that no browser is
     * shown; if nothing was stored, nothing is written. In the other two modes the live browser's
     * current settings replace the stored ones.
     */
    protected void updatePlotSettingsWithCurrentDataBrowserSettings() {

        PlotDisplaySettings pds = plotContainer.getSettings(false);

        DataBrowserSearchSettings s;

        switch (this.currentBrowserView) {

            case NoDataBrowser:

                s = pds.getDataBrowserSettings();

                if(s != null) {
                    pds.setDataBrowserSettings(new DataBrowserSearchSettings(DataBrowserView.NoDataBrowser,
                            s.getProjectOrNullForGlobal(), s.getLocationSet(), s.getOptionalDataSet(), s.isSortAscending(),
                            s.isViewDataSelected(), s.getPageStart(), s.getPageEnd(), s.getOptionalCurrentPageItemNumber()));
                }

                return;

            case TopRibbon:

                pds.setDataBrowserSettings(this.currentRibbonDataBrowser.getCurrentDataBrowserSettings());

                return;

            case BigDataBrowser:

                pds.setDataBrowserSettings(bigDataBrowser.getCurrentDataBrowserSettings());
                return;

        }


    }

    /**
     * Forwarded only to the big browser, and only once it has been created, even while it is
     * hidden.
     */
    @Override
    public void editModeToggled(DataSet dataSet, Location newEditLocation, Integer oldProcessingState, Integer newProcessingState) {

        if(bigDataBrowser != null) {
            bigDataBrowser.editModeToggled(dataSet, newEditLocation, oldProcessingState, newProcessingState);
        }

    }
}
