/*
 * Displays a plot chart for one sequence location and turns keystrokes and browser dialogs into
 * new locations to show. The constructor only builds the PlotManager and a loading label. A
 * short-lived thread then hands control back to the event thread, so the window can paint before
 * the first database query; optional location-set pre-caching runs on another thread first. Every
 * navigation path computes a Location and passes it to showNewLocation, which swaps the scroll
 * pane only when PlotManager returns a different ChartPanel. While a search runs, a sequence
 * search panel occupies the west side, and settings are written back to PlotDisplaySettings before
 * closing or reopening.
 */
package plot;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import gui.interfaces.ClosingListener;
import gui.interfaces.DialogCloseListener;
import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.WidthHeightPanel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;

import belbefen.ImageClipboardUtility;

import plot.browser.data.small.DataBrowser;
import plot.browser.gene.GeneBrowser;
import plot.browser.location.ModalLocationMenu;
import plot.browsers.sequence.SearchMode;
import plot.browsers.sequence.SequenceBrowserMenu;
import plot.browsers.sequence.SequenceBrowserSettings;
import plot.browsers.sequence.SequenceBrowserShell;
import plot.browsers.sequence.SequenceSearchPanel;
import plot.random.SnapshotMenu;
import plot.random.TrackHeightAdjusterMenu;
import plot.random.TrackHeightManager;
import plot.settings.PlotDisplaySettings;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Panel holding the plot chart (and the sequence search panel while searching),
 * together with the keyboard bindings that drive navigation and export.
 */
public class PlotContainer extends JPanel implements ClosingListener {

    /**
     * Nearly every navigation method asks this for the current plot location, and showNewLocation
     * passes each new location to it and gets back the chart panel to display.
     */
    private final PlotManager plotManager; //includes the chart panel
    /**
     * At first this wraps the loading label. It is replaced by a fresh scroll pane around each
     * newly returned chart panel, so the old one must be removed from this container before the
     * new one is added.
     */
    private JScrollPane chartInnerScrollPane;
    /**
     * Stays null until showNewLocation first succeeds. Export, print and clipboard actions
     * dereference it, and showNewLocation compares it by identity to decide whether the layout
     * must be rebuilt.
     */
    private ChartPanel currentChartPanel;
    /**
     * Read for the default width, the sequence set, the track settings and the location sets to
     * pre-cache; updateSettings writes the current plot state back into it.
     */
    private PlotDisplaySettings plotSettings; //needs to be kept synched with plotManager
    /**
     * Replaced on each valid search submission, after the previous panel is cancelled and removed.
     * No code here sets it back to null, so it stays non-null once a search has started.
     */
    private SequenceSearchPanel searchPanel; //only when searching
    /**
     * Starts as null and is passed into the sequence browser as its starting state. It is stored
     * even when the submitted pattern fails validation, so the browser reopens with the rejected
     * input.
     */
    private SequenceBrowserSettings sbSettings;

    /**
     * Placeholder shown inside the first scroll pane until a chart panel arrives.
     */
    private final JLabel loadingLabel;
    /**
     * Owning window, used to toggle the data browser, to merge its settings before saving, and as
     * the tab to remove when this plot is replaced.
     */
    private final PlotWindow window;

    /**
     * Sets up the manager and the placeholder layout without loading any plot data. The first
     * chart is loaded later, asynchronously, from the location currently held in settings.
     */
    public PlotContainer(final PlotWindow window, final PlotDisplaySettings settings,
            final DataBrowser dataSeriesBrowser, Color backgroundColor) {

        this.window = window;
        plotSettings = settings;
        plotManager = new PlotManager(window,
                this,
                settings
        );
        loadingLabel = GuiUtilityMethods.createLoadingLabel();
        chartInnerScrollPane = new JScrollPane(loadingLabel);

        // Turns off Tab-based focus traversal for this panel, so those keystrokes arrive as key
        // events instead of moving focus elsewhere.
        this.setFocusTraversalKeysEnabled(false);

        // Must run after chartInnerScrollPane is created, because it adds that pane to the center
        // region.
        initLayout();

        //this is to allow the screen to display before querying the database for the first plot
        final Location startLocation = settings.getCurrentLocation();
        // The start location is captured once, before the thread starts. The thread itself only
        // sleeps 10 ms and then queues the real work on the event thread, because showNewLocation
        // asserts that it runs there.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the pause; the start is queued either way.
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
                // Back on the event thread, the pre-cache decision and the first plot are made
                // after the current pending events, including the initial paint.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        doPreCacheIfRequestedThenStart(startLocation);
                    }
                });

            }
        });
        t.start();
    }

    /**
     * Runs on the event thread. Key bindings are installed only here, right before the first
     * location is requested, so no navigation key can act while the manager has no plot. Without
     * pre-caching, both steps happen at once. With pre-caching, both wait until the cache thread
     * has tried every location set.
     */
    public void doPreCacheIfRequestedThenStart(final Location startLocation) {
        if (!GlobalSettings.getInstance().isPreCacheLocationSets()) {
            initKeyboardBindings();
            showNewLocation(startLocation);
            return;
        }
        // The status text stays in place until the completion message replaces it.
        BottomDisplay.getInstance().setText("Pre-Caching Location Sets...");
        // Loads each location set used by lines and tracks in turn, off the event thread, pausing
        // 75 ms before each one. A set that throws SQLException is logged and skipped, so the
        // remaining sets and the plot start still go ahead.
        Thread tCache = new Thread(new Runnable() {
            @Override
            public void run() {

                for (LocationSet ls : plotSettings.getLocationSetsUsedByLinesAndTracks()) {
                    try {
                        try {
                            Thread.sleep(75);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        DatabaseFetcher.getInstance().locations_CACHE_LOCATIONSET(ls);
                    } catch (SQLException e) {
                        Logger.getLogger("log").log(Level.SEVERE, "PLOT PRE-CACHE ERROR", e);
                        e.printStackTrace();
                    }
                }
                // Bindings and the first plot are set up on the event thread again, and only after
                // the loop has finished with every set, whether or not the sets succeeded.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        BottomDisplay.getInstance().setText("Pre-Caching Complete!", 3000);
                        initKeyboardBindings();
                        showNewLocation(startLocation);
                    }
                });
            }
        });
        tCache.start();

    }

    /**
     * Takes focus back first, for example from a text field, so the width shortcuts work again
     * after the jump, since they ignore presses while a JFormattedTextField owns focus.
     */
    public void showNewLocationRequestFocus(Location location) {
        this.requestFocus();
        showNewLocation(location);
    }

    /**
     * Jumps to another sequence, keeping the current view width and the same relative position.
     * For example, a midpoint of 500,000 on a 1,000,000 bp sequence is 0.5, so on a 300,000 bp
     * sequence the new midpoint is 150,000 and a 20,000 bp view is centred there. Does nothing
     * when no plot exists or when seq is the same object as the current sequence.
     */
    public void showNewSequence(Sequence seq) {
        Location currentLoc = plotManager.getCurrentPlotLocation();
        if (currentLoc == null || currentLoc.getSequence() == seq) {
            return;
        }
        // The cast to double keeps the fraction; integer division would give 0 for every midpoint
        // below the sequence length.
        double currLocAsPercent = currentLoc.getMidpointAsDouble() / (double) currentLoc.getSequence().getLength();
        int newMidpoint = (int) Math.round(seq.getLength() * currLocAsPercent);
        // Clamps to 1..length, because rounding a small fraction can give 0. For example, a ratio
        // of 0.0001 on a 100 bp sequence rounds to 0 and becomes 1.
        newMidpoint = Math.max(1, Math.min(seq.getLength(), newMidpoint));
        // A one-base location at the new midpoint is widened to the current view length by
        // Location.getSizeCenteredAroundMidpointOnPlusStrand.
        Location newLocation = Location.getSizeCenteredAroundMidpointOnPlusStrand(
                new Location(newMidpoint, newMidpoint, true, seq), currentLoc.getLength(), true
        );
        SoundController.getInstance().playClick1();

        showNewLocationRequestFocus(newLocation);
    }

    /**
     * Plain navigation: no highlight locations and no forced rebuild.
     */
    protected void showNewLocation(Location location) {
        showNewLocation(location, null, null, false);
    }

    /**
     * Must run on the event thread. plotManager.setLocation builds or updates the chart and
     * returns the panel to show; on SQLException the error is logged and the screen stays as it
     * was. The scroll pane and listeners are rebuilt only when a different ChartPanel instance
     * comes back, so each panel gets exactly one focus listener.
     */
    protected void showNewLocation(Location location, Location optionalHighlightLocation, Location optionalSequenceHighlight,
            boolean forceRebuild) {
        assert (SwingUtilities.isEventDispatchThread());
        ChartPanel cp;
        try {
            cp = plotManager.setLocation(
                    location, optionalHighlightLocation, optionalSequenceHighlight, forceRebuild);
        } catch (SQLException e) {
            Logger.getLogger("log").log(Level.SEVERE, "PLOT DISPLAY ERROR", e);
            e.printStackTrace();
            return;
        }
        boolean newChartPanel = (cp != currentChartPanel);
        if (newChartPanel) {
            this.currentChartPanel = cp;

            // Clicking the chart gives focus back to this container. The panel is also made
            // non-focusable, so it cannot keep keyboard focus for itself.
            currentChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    PlotContainer.this.requestFocus();
                }
            });
            currentChartPanel.setFocusable(false);
            // BorderLayout holds one component per region, so the old pane is removed before the
            // new one takes the center.
            remove(chartInnerScrollPane);
            chartInnerScrollPane = new JScrollPane(currentChartPanel);
            add(chartInnerScrollPane, BorderLayout.CENTER);

            // Lays out the newly added scroll pane so the chart appears without waiting for
            // another layout pass.
            validate();
        }
    }

    /**
     * The black background shows around the chart. Only the center region is used here, which
     * leaves the west region free for the search panel.
     */
    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.setBackground(Color.BLACK);
        add(chartInnerScrollPane, BorderLayout.CENTER);
    }

    //               CONTROL ACTIONS                     //
    public void launchLocationBrowser() {

        // Opens the location dialog at the current location. Its result is read as soon as
        // setVisible returns, so the dialog must block until it is closed.
        ModalLocationMenu menu = new ModalLocationMenu(GUIController.getInstance().getFrame(),
                plotManager.getCurrentPlotLocation());
        menu.setLocationRelativeTo(this);

        menu.setVisible(true);
        if (!menu.wasNewLocationRequested()) {
            return;
        }
        // Checks run in order and only the first failure is reported: null, then minus strand
        // (reported as reversed coordinates), then longer than the max zoom width, shorter than
        // the minimum span, and finally outside 1..sequence length. For example, 1..5,000,000 with
        // a max width of 1,000,000 fails on length before the coordinates are checked.
        Location location = menu.getCurrentLocationRegardlessOfValidity();
        String errMessage = null;
        if (location == null) {
            errMessage = "Invalid Location";
        } else if (!location.isPlusStrand()) {
            errMessage = "Minimum coordinate was greater than the maximum coordinate.";
        } else if (location.getLength() > GlobalSettings.getInstance().getMaxZoomWidth()) {
            errMessage = "Maximum span length is " + NumberFormat.getInstance().format(GlobalSettings.getInstance().getMaxZoomWidth()) +
                    "bp (selection=" + location.getLength() + "bp)";
        } else if (location.getLength() < DefaultSettings.DEFAULT_MIN_SPAN_LENGTH) {
            errMessage = "Minimum span length is " + DefaultSettings.DEFAULT_MIN_SPAN_LENGTH +
                    "bp (selection=" + location.getLength() + "bp)";
        } else if (location.getMax() > location.getSequence().getLength() || location.getMin() < 1) {
            errMessage = "Coordinates fell outside of Sequence.";

        }
        // A rejected location leaves the current view unchanged and shows an information dialog
        // over this panel's root pane.
        if (errMessage != null) {
            SoundController.getInstance().playError();
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            return;
        }

        // A location that passes every check is shown, and focus returns to this panel.
        SoundController.getInstance().playClick1();
        showNewLocationRequestFocus(location);
    }

    /**
     * Returns true when loc has any overlap with the plotted location, ignoring strand, and false
     * while nothing is plotted.
     */
    public boolean locationOverlapsWithCurrent(Location loc) {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        return (currentLocation != null
                && loc.containsLocationIgnoreStrand(
                currentLocation, LocationOverlapCriterion.AnyOverlap));
    }

    /**
     * Does nothing when there are no track settings. The menu runs in a modal frame and is read
     * after it returns. On submit, the unchanged current location is shown again with forceRebuild
     * set, so the new track heights and titles are drawn.
     */
    public void launchTrackHeightAdjustments() {
        if (plotSettings.getTrackSettingsSorted(false).isEmpty()) {
            return;
        }
        TrackHeightManager thm = new TrackHeightManager(plotSettings,
                GlobalSettings.getInstance().isPositionTrackTitlesAbove(), false);
        TrackHeightAdjusterMenu tha = new TrackHeightAdjusterMenu(plotSettings, plotManager, thm);
        GUIController.getInstance().launchInModalFrame(tha, new Dimension(500, 600),
                "Adjust Track heights and titles");
        if (!tha.wasSubmitted()) {
            return;
        }
        Location loc = plotManager.getCurrentPlotLocation();
        if (loc == null) {
            return;
        }
        showNewLocation(loc, null, null, true);
    }

    /**
     * Looks up the preferred gene set for the plot's sequence set and shows an information dialog
     * when there is none. The chosen gene is framed by adjustLocationToFitWidth, at either the
     * default width or the current width depending on the global setting, and is passed as
     * optionalHighlightLocation.
     */
    public void launchGeneBrowser() {
        LocationSet geneSet = GlobalSettings.getInstance().getPreferredGeneSet(
                this.plotSettings.getSequenceSet());
        if (geneSet == null) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage("No Gene Set available");
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            return;
        }
        GeneBrowser menu = new GeneBrowser(
                GUIController.getInstance().getFrame(), geneSet);
        menu.setLocationRelativeTo(this);
        menu.setVisible(true);
        // A closed or cancelled gene browser leaves the plot unchanged.
        if (!menu.isGeneSubmitted()) {
            return;
        }
        GeneAnno gene = menu.getHit();
        SoundController.getInstance().playClick1();
        Location loc = adjustLocationToFitWidth(
                gene, GlobalSettings.getInstance().isDataAndGeneBrowserUsesDefaultWidth());
        showNewLocation(loc, gene, null, false);
    }

    /**
     * Opens the sequence browser with the last submitted settings and a width capped by the max
     * zoom width. It checks the submitted pattern against the chosen search mode, then replaces
     * any existing search panel with a new one over the chosen regions. A failed check shows a
     * dialog and starts no search.
     */
    public void launchSequenceBrowser() {

        SequenceBrowserMenu menu = new SequenceBrowserMenu(
                plotSettings.getSequenceSet(), sbSettings, false,
                Math.min(GlobalSettings.getInstance().getMaxZoomWidth(), plotSettings.getDefaultWidth()));
        GUIController.getInstance().launchInModalFrame(new SequenceBrowserShell(menu),
                new Dimension(700, 600), "Sequence Browser", false);
        if (!menu.isSeqSubmitted()) {
            return;
        }

        // This local variable hides the field of the same name; the field is only assigned
        // explicitly, on the error path or just before the new panel is built.
        SequenceBrowserSettings sbSettings = menu.getSubmittedSettings();
        String err = "";
        SearchMode sm = sbSettings.getSearchMode();
        if (sbSettings.getSequence().isEmpty()) {
            err = "No sequence submitted.";
        } else if (sm == SearchMode.Standard) {
            // Case-insensitive and anchored to the whole string. It accepts one or more runs of
            // the listed letters, each optionally followed by a {min,max} count. For example,
            // 'ACG{2,5}T' and 'a{2,5}' pass, while 'A{2}', '{2,5}' and any 'P' fail.
            Pattern pVarChar = Pattern.compile(
                    "(?i)^([ACGTNRYKMSWBDHV]+(\\{(\\d+),(\\d+)})?)+$");
            Matcher m = pVarChar.matcher(sbSettings.getSequence());
            boolean ok = m.find();
            if (!ok) {
                err = "Invalid sequence for standard search mode. Guidelines:\n"
                        + "  [1] Valid characters are: 'ACGTNRYKMSWBDHV'.\n"
                        + "  [2] Variable length tags are allowed (e.g. 'A{2,5}').\n"
                        + "  [3] The detailed repeat character 'P' is NOT allowed.";
            }
        } else if (sm == SearchMode.GappedRepeat) {
            // Only the listed letters, with no counts. For example, 'ACGTN' passes and 'A{2,5}'
            // fails.
            Pattern pGap = Pattern.compile(
                    "(?i)^[ACGTNRYKMSWBDHV]+$");
            Matcher m = pGap.matcher(sbSettings.getSequence());
            boolean ok = m.find();
            if (!ok) {
                err = "Invalid sequence for gapped repeat mode. Guidelines:\n"
                        + "  [1] Valid characters are: 'ACGTNRYKMSWBDHV'.\n"
                        + "  [2] Variable length tags are NOT allowed.\n"
                        + "  [3] The detailed repeat character 'P' is NOT allowed.";
            }
        } else {
            // Every mode other than Standard and GappedRepeat lands here, where 'P' is also
            // allowed but counts are not.
            Pattern pPalinP = Pattern.compile(
                    "(?i)^[ACGTNRYKMSWBDHVP]+$");
            Matcher m = pPalinP.matcher(sbSettings.getSequence());
            boolean ok = m.find();
            if (!ok) {
                err = "Invalid sequence for detailed repeat mode. Guidelines:\n"
                        + "  [1] Valid characters are: 'ACGTNRYKMSWBDHV' and 'P'.\n"
                        + "  [2] Variable length tags are NOT allowed.";

            }
        }
        // An empty err means the pattern passed. An empty sequence was already rejected above,
        // before any regex ran.
        if (!err.isEmpty()) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(err);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            this.sbSettings = sbSettings;
            return;
        }

        // Any previous search is cancelled before the new one starts. If it found hits, the user
        // chooses whether to clear their highlights; No, or closing the dialog, keeps them. The
        // old panel is removed in every case.
        if (searchPanel != null) {
            searchPanel.cancelRequested();
            if (searchPanel.getNumHits() > 0) {
                Object[] options = {"Yes", "No"};
                int n = JOptionPane.showOptionDialog(this,
                        "Clear matches currently highlighted on plot?",
                        "",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
                boolean pressedYes = (n == JOptionPane.YES_OPTION);
                if (pressedYes) {
                    plotManager.clearHighlightedLocations();
                }
            }
            remove(searchPanel);

        }
        this.sbSettings = sbSettings;

        // Search regions, each a plus-strand location: the whole selected sequence, the plotted
        // range, or else every sequence of the set in index order, each as 1..length.
        List<Location> locations = new ArrayList<>();
        if (sbSettings.isSearchSequence()) {
            Sequence seq = sbSettings.getOptionalSelectedSequence();
            locations.add(
                    new Location(1, seq.getLength(), true, seq)
            );
        } else if (sbSettings.isSearchPlotArea()) {
            locations.add(plotManager.getCurrentPlotLocation());
        } else {
            for (Sequence seq : AnnoIndex.getInstance().sequences_GET_ORDERED(
                    plotSettings.getSequenceSet())) {
                locations.add(
                        new Location(
                                1, seq.getLength(), true, seq
                        )
                );
            }
        }

        // The new panel uses the same plotManager, so its highlights appear on this plot.
        searchPanel = new SequenceSearchPanel(plotManager, sbSettings, locations);
        searchPanel.setPreferredSize(new Dimension(250, 1500));
        searchPanel.setBackground(Color.black);
        // Choosing a hit centres the view on it at the requested width and passes the hit as both
        // optional highlight locations.
        searchPanel.addListener(new SelectionQuantityListener<Location>() {
            @Override
            public void newSelection(Location loc, int width) {
                Location fullLocation = Location.getSizeCenteredAroundMidpointOnPlusStrand(loc, width, true);
                PlotContainer.this.showNewLocation(fullLocation, loc, loc,
                        false);
            }
        });
        // Hovering over a hit highlights that region, each new hit found is highlighted as it
        // arrives, and closing the panel clears all highlighted locations.
        searchPanel.addLocationMouseOverListener(new SelectionListener<Location>() {
            @Override
            public void newSelection(Location loc) {
                PlotContainer.this.plotManager.doRegionHighlight(loc);
            }
        });
        searchPanel.addNewHitListener(new SelectionListener<Location>() {
            @Override
            public void newSelection(Location seqLocation) {
                PlotContainer.this.plotManager.highlightLocation(seqLocation);
            }
        });
        searchPanel.addClosingListener(new DialogCloseListener() {
            @Override
            public void dialogIsClosed() {
                PlotContainer.this.plotManager.clearHighlightedLocations();
            }
        });
        // The panel is added and laid out before initSearch is called, so it is already on screen
        // when the search begins.
        this.add(searchPanel, BorderLayout.WEST);

        revalidate();
        searchPanel.initSearch();

    }

    //SINGULAR, DOUBLE, and TRIPLE-VALUES are handled differently
    private void initKeyboardBindings() {
        // WHEN_IN_FOCUSED_WINDOW makes these keys fire whenever this panel's window has focus,
        // even when a text field owns focus. That is why the width shortcuts check the focus owner
        // first. Calling this a second time would re-register the same keys and replace their
        // actions.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getActionMap();
        // Keys 1 to 9. Each one gets three bindings: plain, Shift and Ctrl.
        int[] nums = {KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
            KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9};
        for (int i = 0; i < nums.length; i++) {
            // A fresh local for each iteration, so each anonymous action keeps its own digit.
            int num = i + 1;
            // Plain digit n sets the width to n × 10,000. For example, 3 gives 30,000.
            KeyStroke key1 = KeyStroke.getKeyStroke(nums[i], 0);
            inputMap.put(key1, "Num1_" + num);
            actionMap.put("Num1_" + num, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (c instanceof JFormattedTextField) {
                        return; //disable the key command when cursor is clicked into a text box
                    }
                    resizeToWidth(num * 10000);
                }
            });
            // Shift+n sets the width to n × 100,000. For example, Shift+3 gives 300,000.
            KeyStroke key2 = KeyStroke.getKeyStroke(nums[i], InputEvent.SHIFT_MASK);
            inputMap.put(key2, "Num2_" + num);
            actionMap.put("Num2_" + num, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (c instanceof JFormattedTextField) {
                        return; //disable the key command when cursor is clicked into a text box
                    }
                    resizeToWidth(num * 100000);
                }
            });
            // Ctrl+n sets the width to n × 1,000,000.
            KeyStroke key3 = KeyStroke.getKeyStroke(nums[i], InputEvent.CTRL_MASK);
            inputMap.put(key3, "Num3_" + num);
            actionMap.put("Num3_" + num, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (c instanceof JFormattedTextField) {
                        return; //disable the key command when cursor is clicked into a text box
                    }
                    resizeToWidth(num * 1000000);
                }
            });
        }
        //Adding one special case, so code above doesn't get overly complicated
        KeyStroke key1 = KeyStroke.getKeyStroke(KeyEvent.VK_0, 0);
        inputMap.put(key1, "Num1_10");
        actionMap.put("Num1_10", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (c instanceof JFormattedTextField) {
                    return; //disable the key command when cursor is clicked into a text box
                }
                resizeToWidth(1 * 100000);
            }
        });
        KeyStroke key2 = KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_MASK);
        inputMap.put(key2, "Num2_10");
        actionMap.put("Num2_10", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (c instanceof JFormattedTextField) {
                    return; //disable the key command when cursor is clicked into a text box
                }
                resizeToWidth(1 * 1000000);
            }
        });
        KeyStroke key3 = KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_MASK);
        inputMap.put(key3, "Num3_10");
        actionMap.put("Num3_10", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (c instanceof JFormattedTextField) {
                    return; //disable the key command when cursor is clicked into a text box
                }
                resizeToWidth(1 * 10000000);
            }
        });

        // The back-quote key sets the narrowest preset width, 100.
        KeyStroke bqkey = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, 0);
        inputMap.put(bqkey, "BQ");
        actionMap.put("BQ", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (c instanceof JFormattedTextField) {
                    return; //disable the key command when cursor is clicked into a text box
                }
                resizeToWidth(1 * 100);
            }
        });

        KeyStroke snapshotKey = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);
        inputMap.put(snapshotKey, "Snapshot");
        actionMap.put("Snapshot", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                snapshotUtilityRequest();
            }
        });

        KeyStroke saveKey = KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK);
        inputMap.put(saveKey, "Save");
        actionMap.put("Save", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAsPng();
            }
        });

        KeyStroke cbKey = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.SHIFT_MASK);
        inputMap.put(cbKey, "Clipboard");
        actionMap.put("Clipboard", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyChartImageToClipboard(false);
            }
        });

        KeyStroke cb2Key = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK);
        inputMap.put(cb2Key, "Clipboard2");
        actionMap.put("Clipboard2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyChartImageToClipboard(true);
            }
        });

        KeyStroke printKey = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK);
        inputMap.put(printKey, "Print");
        actionMap.put("Print", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses JFreeChart's print job for the panel currently shown.
                currentChartPanel.createChartPrintJob();
            }
        });

        // Dialog keys: Alt+L opens the location browser, Alt+G the gene browser, Shift+S the
        // settings save window, Alt+S and Ctrl+F the sequence browser, and Ctrl+H the track height
        // adjustment menu.
        KeyStroke locationBrowser = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK);
        inputMap.put(locationBrowser, "Loco");
        actionMap.put("Loco", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchLocationBrowser();
            }
        });
        KeyStroke geneBrowser = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_MASK);
        inputMap.put(geneBrowser, "Gene");
        actionMap.put("Gene", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchGeneBrowser();
            }
        });
        KeyStroke saveSettings = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK);
        inputMap.put(saveSettings, "SaveSettings");
        actionMap.put("SaveSettings", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PlotDisplaySettings.openSaveSettingsWindow(
                        PlotContainer.this, PlotContainer.this.plotSettings, PlotContainer.this.plotSettings.getLastSettingsFile());
            }
        });
        KeyStroke seqBrowser = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK);
        inputMap.put(seqBrowser, "Seq");
        actionMap.put("Seq", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchSequenceBrowser();
            }
        });
        KeyStroke trackHeights = KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK);
        inputMap.put(trackHeights, "TH");
        actionMap.put("TH", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchTrackHeightAdjustments();
            }
        });
        KeyStroke seqBrowser2 = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
        inputMap.put(seqBrowser2, "Seq2");
        actionMap.put("Seq2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchSequenceBrowser();
            }
        });
        // LEFT and RIGHT move by a thirtieth of the width, and Shift with an arrow moves by a full
        // width.
        KeyStroke scrollLeft = KeyStroke.getKeyStroke("LEFT");
        inputMap.put(scrollLeft, "scrollLeft");
        actionMap.put("scrollLeft", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                scrollLeft();
            }
        });

        KeyStroke scrollRight = KeyStroke.getKeyStroke("RIGHT");
        inputMap.put(scrollRight, "scrollRight");
        actionMap.put("scrollRight", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                scrollRight();
            }
        });

        KeyStroke pageLeft = KeyStroke.getKeyStroke("shift LEFT");
        inputMap.put(pageLeft, "pageLeft");
        actionMap.put("pageLeft", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pageLeft();
            }
        });

        KeyStroke pageRight = KeyStroke.getKeyStroke("shift RIGHT");
        inputMap.put(pageRight, "pageRight");
        actionMap.put("pageRight", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pageRight();
            }
        });

        // Shift+comma moves to the previous sequence of the current sequence set and Shift+period
        // to the next, wrapping at the ends.
        KeyStroke seqLeft = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.SHIFT_MASK);
        inputMap.put(seqLeft, "seqLeft");
        actionMap.put("seqLeft", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Does nothing when no plot exists, when the set holds one sequence, or when the
                // current sequence is not found in the list. For example, with sequences [a, b, c]
                // and a plotted, this shows c.
                Location currentLoc = plotManager.getCurrentPlotLocation();
                if (currentLoc == null) {
                    return;
                }

                Sequence seq = currentLoc.getSequence();
                List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(currentLoc.getSequenceSet());
                if (seqs.size() == 1) {
                    return;
                }
                int i = seqs.indexOf(seq);
                if (i == -1) {
                    return;
                }
                Sequence newSeq;
                if (i == 0) {
                    newSeq = seqs.get(seqs.size() - 1);
                } else {
                    newSeq = seqs.get(i - 1);
                }
                showNewSequence(newSeq);
            }
        });

        // Mirror of seqLeft: moves forward and wraps from the last sequence to the first.
        KeyStroke seqRight = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.SHIFT_MASK);
        inputMap.put(seqRight, "seqRight");
        actionMap.put("seqRight", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Location currentLoc = plotManager.getCurrentPlotLocation();
                if (currentLoc == null) {
                    return;
                }

                Sequence seq = currentLoc.getSequence();
                List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(currentLoc.getSequenceSet());
                if (seqs.size() == 1) {
                    return;
                }
                int i = seqs.indexOf(seq);
                if (i == -1) {
                    return;
                }
                Sequence newSeq;
                if (i == seqs.size() - 1) {
                    newSeq = seqs.get(0);
                } else {
                    newSeq = seqs.get(i + 1);
                }
                showNewSequence(newSeq);
            }
        });

        // END and HOME jump to the sequence ends, PAGE_UP widens to the max zoom width, and
        // PAGE_DOWN narrows to the minimum span.
        KeyStroke gotoEnd = KeyStroke.getKeyStroke("END");
        inputMap.put(gotoEnd, "gotoEnd");
        actionMap.put("gotoEnd", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                scrollToEnd();
            }
        });
        KeyStroke maxWidth = KeyStroke.getKeyStroke("PAGE_UP");
        inputMap.put(maxWidth, "maxWidth");
        actionMap.put("maxWidth", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                widenPlot(null);
            }
        });
        KeyStroke minWidth = KeyStroke.getKeyStroke("PAGE_DOWN");
        inputMap.put(minWidth, "minWidth");
        actionMap.put("minWidth", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                contractPlot(null);
            }
        });
        // INSERT and F1 share one action under two action names. It restores the default width,
        // capped by the max zoom width, which is read at key time so later settings changes apply.
        AbstractAction resizeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                resizeToWidth(Math.min(GlobalSettings.getInstance().getMaxZoomWidth(),
                        plotSettings.getDefaultWidth()));
            }
        };
        KeyStroke prefWidth = KeyStroke.getKeyStroke("INSERT");
        KeyStroke prefWidth2 = KeyStroke.getKeyStroke("F1");
        inputMap.put(prefWidth, "prefWidth");
        inputMap.put(prefWidth2, "prefWidth2");
        actionMap.put("prefWidth", resizeAction);
        actionMap.put("prefWidth2", resizeAction);

        KeyStroke gotoStart = KeyStroke.getKeyStroke("HOME");
        inputMap.put(gotoStart, "gotoStart");
        actionMap.put("gotoStart", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                scrollToStart();
            }
        });
        // UP and DOWN scale by 1.1 and 1/1.1, which nearly undo each other. For example, 20,000
        // goes to 22,000 and back to 20,000.
        KeyStroke widenPlot = KeyStroke.getKeyStroke("UP");
        inputMap.put(widenPlot, "widenPlot");
        actionMap.put("widenPlot", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                widenPlot(1.1);
            }
        });
        KeyStroke contractPlot = KeyStroke.getKeyStroke("DOWN");
        inputMap.put(contractPlot, "contractPlot");
        actionMap.put("contractPlot", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                contractPlot(1.0 / 1.1);
            }
        });
        // SPACE and Shift+SPACE recentre on the highlight; the Shift form also asks for a zoom to
        // the highlight's width.
        KeyStroke recenterOnHighlight = KeyStroke.getKeyStroke("SPACE");
        inputMap.put(recenterOnHighlight, "recenterOnHighlight");
        actionMap.put("recenterOnHighlight", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                recenterOnHighlight(false);
            }
        });

        KeyStroke recenterAndZoomOnHighlight = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.SHIFT_MASK);
        inputMap.put(recenterAndZoomOnHighlight, "recenterAndZoomOnHighlight");
        actionMap.put("recenterAndZoomOnHighlight", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                recenterOnHighlight(true);
            }
        });

        // Alt+Z and Alt+X rescale and restore the Y axis. The keys that follow toggle line dots,
        // grid lines, the legend, legend size, track titles, track background and splines; each is
        // forwarded to plotManager.
        KeyStroke rescaleYaxis = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.ALT_MASK);
        inputMap.put(rescaleYaxis, "rescaleYaxis");
        actionMap.put("rescaleYaxis", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.rescaleBasedOnYvaluesRequested();
            }
        });

        KeyStroke restoreYaxis = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK);
        inputMap.put(restoreYaxis, "restoreYaxis");
        actionMap.put("restoreYaxis", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.restoreYvaluesToDefaultRequested();
            }
        });

        KeyStroke toggleLineDots = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK);
        inputMap.put(toggleLineDots, "toggleLineDots");
        actionMap.put("toggleLineDots", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleLineState();
            }
        });
        KeyStroke toggleGridLines = KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK);
        inputMap.put(toggleGridLines, "toggleGridLines");
        actionMap.put("toggleGridLines", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleGridLines();
            }
        });
        KeyStroke toggleLegend = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK);
        inputMap.put(toggleLegend, "toggleLegend");
        actionMap.put("toggleLegend", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleLegend();
            }
        });
        KeyStroke toggleLegendBig = KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_MASK);
        inputMap.put(toggleLegendBig, "toggleLegendBig");
        actionMap.put("toggleLegendBig", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleLegendSize();
            }
        });

        KeyStroke toggleTrackTitles = KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_MASK);
        inputMap.put(toggleTrackTitles, "toggleTrackTitles");
        actionMap.put("toggleTrackTitles", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleTrackTitles();
            }
        });
        KeyStroke toggleTrackBG = KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK);
        inputMap.put(toggleTrackBG, "toggleTrackBG");
        actionMap.put("toggleTrackBG", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleShowTrackBG();
            }
        });
        KeyStroke toggleSpline = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK);
        inputMap.put(toggleSpline, "toggleSpline");
        actionMap.put("toggleSpline", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleShowSpline();
            }
        });

        //exclude these commands in lock mode
        if (!GlobalSettings.getInstance().isLockMode()) {
            // Lock mode is read only once, when bindings are installed, so changing it later
            // neither adds nor removes these two keys.
            KeyStroke closeThisPlotOpenNewPlotWithTheseSettings = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.ALT_MASK);
            inputMap.put(closeThisPlotOpenNewPlotWithTheseSettings, "closeOpenNew");
            actionMap.put("closeOpenNew", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    closePlotAndOpenNewPlotWithCurrentSettings();
                }
            });
            KeyStroke openNewPlotWithTheseSettings = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_MASK);
            inputMap.put(openNewPlotWithTheseSettings, "openNew");
            actionMap.put("openNew", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    openNewPlotWithCurrentSettings();
                }
            });
        }
        // Alt+K toggles sequence visibility, Alt+J shows both strands, and Ctrl+C copies the
        // current sequence.
        KeyStroke toggleSequenceVisibility = KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.ALT_MASK);
        inputMap.put(toggleSequenceVisibility, "showSeq");
        actionMap.put("showSeq", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleSequenceVisibilty();
            }
        });
        KeyStroke toggleSequenceBothStrands = KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.ALT_MASK);
        inputMap.put(toggleSequenceBothStrands, "bothStrands");
        actionMap.put("bothStrands", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.toggleBothSequenceStrandsVisible();
            }
        });
        KeyStroke copySeq = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        inputMap.put(copySeq, "copySeq");
        actionMap.put("copySeq", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                plotManager.copyCurrentSequenceToClipboard();
            }
        });

        KeyStroke toggleRibbon = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK);
        inputMap.put(toggleRibbon, "toggleDBrowser");
        actionMap.put("toggleDBrowser", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                window.toggleDataBrowserMode();
            }
        });

        KeyStroke saveToPdf = KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.SHIFT_MASK);
        inputMap.put(saveToPdf, "pdfSave");
        actionMap.put("pdfSave", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                saveAsPdf();
            }
        });

    }

    /**
     * Returns a plus-strand window of fixed width around location's midpoint, shifted to stay
     * within 1..sequence length. The width is the default width capped by the max zoom width when
     * useDefaultWidth is set or nothing is plotted, and the current width otherwise. For example,
     * midpoint 100 and width 1,000 on a 50,000 bp sequence first gives -399..600, then start
     * clamps to 1, and stop is moved to 1,000.
     */
    public Location adjustLocationToFitWidth(Location location, boolean useDefaultWidth) {
        Location currentLocation = plotManager.getCurrentPlotLocation();

        //lock width
        int width = ((useDefaultWidth) || currentLocation == null)
                ? Math.min(GlobalSettings.getInstance().getMaxZoomWidth(), plotSettings.getDefaultWidth())
                : currentLocation.getLength();
        Sequence sequence = location.getSequence();
        // Half the width goes on each side of the rounded-down midpoint. An odd width comes out
        // exact: width 5 at midpoint 10 gives 8..12.
        int startLocation = location.getMidpointRoundDown() - (width / 2);
        int stopLocation = location.getMidpointRoundDown() + (width / 2);
        // An even width would cover one extra base, so start moves right: width 4 at midpoint 10
        // gives 9..12, not 8..12.
        if (width % 2 == 0) {
            startLocation++;
        }
        startLocation = Math.max(1, startLocation);
        stopLocation = Math.min(sequence.getLength(), stopLocation);
        // After clamping, the span is shorter than width only when it touched an edge, and the
        // untouched end is pushed out to restore it. If the sequence itself is shorter than width,
        // both ends clamp: width 1,000 on a 300 bp sequence gives 1..300.
        if ((stopLocation - startLocation) + 1 != width) {
            if (startLocation == 1) {
                stopLocation = Math.min(sequence.getLength(), (startLocation + width - 1)); //last -1 to adjust to makeLocation
            } else if (stopLocation == sequence.getLength()) {
                startLocation = Math.max(1, stopLocation - width + 1);//last +1 to adjust to makeLocation
            }
        }
        return new Location(startLocation, stopLocation, true, sequence);
    }

    /**
     * Needs a chart on screen, since currentChartPanel is dereferenced first. With
     * includeBottomElements false, only the JFreeChart is rendered at the panel's current size.
     * With true, the whole ChartPanel is painted into an RGB image of that size.
     */
    public void copyChartImageToClipboard(boolean includeBottomElements) {
        int w = currentChartPanel.getWidth();
        int h = currentChartPanel.getHeight();
        if (!includeBottomElements) {
            Image img = currentChartPanel.getChart().createBufferedImage(w, h);
            if (img == null) {
                JOptionPane.showMessageDialog(PlotContainer.this, "Sorry, copy to clipboard failed.",
                        "Image Error", JOptionPane.ERROR_MESSAGE);
            } else {
                ImageClipboardUtility.setClipboard(img);
                BottomDisplay.getInstance().setText("Copied image to clipboard.", 1500);
            }

        } else {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            currentChartPanel.paint(g);
            if (img == null) {
                JOptionPane.showMessageDialog(PlotContainer.this, "Sorry, copy to clipboard failed.",
                        "Image Error", JOptionPane.ERROR_MESSAGE);
            } else {
                ImageClipboardUtility.setClipboard(img);
                BottomDisplay.getInstance().setText("Copied image to clipboard.", 1500);
            }

        }
    }

    /**
     * Merges the data browser settings into the plot settings through the window first, then
     * stores the manager's current plot state. Closing, reopening and getSettings(true) call it so
     * plotSettings matches what is on screen.
     */
    public void updateSettings() {
        window.updatePlotSettingsWithCurrentDataBrowserSettings();
        plotSettings.setPlotState(plotManager.getCurrentPlotState());
    }

    /**
     * Settings are saved before this tab is removed, and the new plot menu receives them.
     */
    public void closePlotAndOpenNewPlotWithCurrentSettings() {
        updateSettings();
        GUIController.getInstance().removeTab(window);
        GUIController.getInstance().openNewPlotMenu(plotSettings);

    }

    /**
     * Same as above, but this plot stays open.
     */
    public void openNewPlotWithCurrentSettings() {
        updateSettings();
        GUIController.getInstance().openNewPlotMenu(plotSettings);

    }

    /**
     * The current location is captured before the modal snapshot menu runs. Once the menu returns,
     * that location is shown again with focus, so the plot ends up where it was before the
     * snapshots.
     */
    public void snapshotUtilityRequest() {
        SnapshotMenu menu = new SnapshotMenu(plotManager);
        Location startLocation = plotManager.getCurrentPlotLocation();
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(900, 800), "Create Snapshots");
        showNewLocationRequestFocus(startLocation);
    }

    /**
     * Asks for dimensions, defaulting to the panel's current size, then for a destination. A png
     * suffix is added if missing, and an existing file must be confirmed for overwrite. Cancelling
     * either step returns without writing. The chart is rendered again at the chosen size, not
     * copied from the screen.
     */
    public void saveAsPng() {
        WidthHeightPanel menu = new WidthHeightPanel(
                currentChartPanel.getWidth(),
                currentChartPanel.getHeight());
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(300, 75),
                "Select dimensions");
        int[] wh = menu.getWHOrNullIfCancel();
        if (wh == null) {
            return;
        }
        File destination = GuiUtilityMethods.promptUserForSaveFile(currentChartPanel);
        destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "png");
        if ((destination == null) || (!GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, PlotContainer.this))) {
            return;
        }

        // On IOException, an error dialog is shown and the status line still shows the saving
        // message.
        BottomDisplay.getInstance().setText("Saving png: " + destination.getName(), 2000);
        try {
            ChartUtilities.saveChartAsPNG(destination, currentChartPanel.getChart(), wh[0], wh[1]);
            JOptionPane.showMessageDialog(currentChartPanel, "File saved!");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(currentChartPanel,
                    "Export failed: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger("log").log(Level.SEVERE, "PNG error", e);
            return;
        }
        BottomDisplay.getInstance().setText("File saved!", 1000);

    }

    /**
     * Follows the same flow as saveAsPng, but also suppresses gradient paints globally for the
     * export. Returns at once when no chart is showing.
     */
    public void saveAsPdf() {
        if (currentChartPanel == null) {
            return;
        }
        // Read before the dialogs. The flag is then changed, and later restored, only when it was
        // off, so a user who already suppresses gradients keeps that setting.
        boolean wasSuppressGradient = GlobalSettings.getInstance().isSuppressGradientPaints();

        WidthHeightPanel menu = new WidthHeightPanel(
                currentChartPanel.getWidth(),
                currentChartPanel.getHeight());
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(300, 75),
                "Select dimensions");
        int[] wh = menu.getWHOrNullIfCancel();
        if (wh == null) {
            return;
        }

        File destination = GuiUtilityMethods.promptUserForSaveFile(currentChartPanel);
        destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "pdf");
        if ((destination == null) || (!GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, PlotContainer.this))) {
            return;
        }
        // Set only after both dialogs succeed, so a cancel leaves the global flag untouched.
        if (!wasSuppressGradient) {
            GlobalSettings.getInstance().setSuppressGradientPaints(true);
        }
        BottomDisplay.getInstance().setText("Saving pdf: " + destination.getName(), 2000);
        try {
            GuiUtilityMethods.exportChart(currentChartPanel.getChart(), wh[0], wh[1], destination);
            JOptionPane.showMessageDialog(currentChartPanel, "File saved!");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(currentChartPanel,
                    "Export failed: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger("log").log(Level.SEVERE, "PDF error", e);
            return;
        } finally {
            // Runs on success and on IOException alike, so the global flag never stays switched on
            // by this method.
            if (!wasSuppressGradient) {
                GlobalSettings.getInstance().setSuppressGradientPaints(false);
            }
        }

        BottomDisplay.getInstance().setText("File saved!", 1000);
    }

    /**
     * Moves the view left by a thirtieth of its width, at least 1 base, and stops at base 1. For
     * example, 3,000..32,999 (width 30,000) moves by 1,000 to 2,000..31,999. A view starting at
     * 500 goes to 1. Unlike paging, it makes no sound when already at the start.
     */
    public void scrollLeft() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmin = currentLocation.getMin();
        int currentWidth = currentLocation.getLength();
        int newXmin = Math.max(1, (int) Math.round(currentXmin - Math.max(1, (currentWidth / 30.0))));
        if (newXmin != currentXmin) {
            Location newLocation = new Location(newXmin, newXmin + currentWidth - 1, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        }
    }

    /**
     * Mirror of scrollLeft: the right edge moves by a thirtieth of the width, at least 1 base,
     * capped at the sequence length, and the start follows so the width is kept.
     */
    public void scrollRight() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmax = currentLocation.getMax();
        int currentWidth = currentLocation.getLength();
        int newXmax = Math.min(currentLocation.getSequence().getLength(),
                (int) Math.round(currentXmax + Math.max(1, (currentWidth / 30.0))));
        if (newXmax != currentXmax) {
            Location newLocation = new Location(newXmax - currentWidth + 1, newXmax, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        }
    }

    /**
     * Moves a full width left, stopping at base 1. For example, 10,001..30,000 moves to 1..20,000.
     * Already at 1, it plays a pop sound instead.
     */
    public void pageLeft() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmin = currentLocation.getMin();
        int currentWidth = currentLocation.getLength();
        int newXmin = Math.max(1, (currentXmin - currentWidth));
        if (newXmin != currentXmin) {
            Location newLocation = new Location(newXmin, newXmin + currentWidth - 1, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        } else {
            SoundController.getInstance().playPop();
        }
    }

    /**
     * Moves a full width right, capped at the sequence end, and pops when already at the end.
     */
    public void pageRight() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmax = currentLocation.getMax();
        int currentWidth = currentLocation.getLength();
        int newXmax = Math.min(currentLocation.getSequence().getLength(), currentXmax + currentWidth);
        if (newXmax != currentXmax) {
            Location newLocation = new Location(newXmax - currentWidth + 1, newXmax, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        } else {
            SoundController.getInstance().playPop();
        }
    }

    /**
     * Keeps the width and places the view at 1..width, or pops if it already starts at 1.
     */
    public void scrollToStart() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmin = currentLocation.getMin();
        int currentWidth = currentLocation.getLength();
        int newXmin = 1;
        if (newXmin != currentXmin) {
            Location newLocation = new Location(newXmin, newXmin + currentWidth - 1, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        } else {
            SoundController.getInstance().playPop();
        }
    }

    /**
     * Keeps the width and ends the view at the last base, or pops if it already ends there.
     */
    public void scrollToEnd() {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentXmax = currentLocation.getMax();
        int currentWidth = currentLocation.getLength();
        int newXmax = currentLocation.getSequence().getLength();
        if (newXmax != currentXmax) {
            Location newLocation = new Location(newXmax - currentWidth + 1, newXmax, true, currentLocation.getSequence());
            showNewLocation(newLocation);
        } else {
            SoundController.getInstance().playPop();
        }
    }

    /**
     * Centres a narrow window on xCoordinate after clamping it to 1..sequence length. The window
     * is the larger of the minimum span and the sequence-level zoom default.
     */
    public void sequenceLevelZoom(int xCoordinate) {
        Sequence seq = plotManager.getCurrentPlotLocation().getSequence();
        xCoordinate = Math.min(seq.getLength(), Math.max(1, xCoordinate));
        Location newLoc = new Location(xCoordinate, xCoordinate, true, seq);
        newLoc = Location.getSizeCenteredAroundMidpointOnPlusStrand(newLoc,
                Math.max(DefaultSettings.DEFAULT_MIN_SPAN_LENGTH,
                        DefaultSettings.DEFAULT_SEQ_LEVEL_ZOOM), true
        );
        showNewLocation(newLoc);
    }

    /**
     * Recentres on the current midpoint at the given width. If the width already matches, only a
     * status message is shown and nothing is redrawn. No upper cap is applied here; the width goes
     * straight to Location.getSizeCenteredAroundMidpointOnPlusStrand.
     */
    public void resizeToWidth(int width) {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        if (width == (currentLocation.getLength())) {
            BottomDisplay.getInstance().setText("Width is already " +
                    NumberFormat.getInstance().format(width),
                    3000);
            return;
        }
        Location newLocation = Location.getSizeCenteredAroundMidpointOnPlusStrand(currentLocation, width, true);
        showNewLocation(newLocation);
    }

    /**
     * The manager holds the highlight state, so recentring is left to it.
     */
    public void recenterOnHighlight(boolean zoomToWidth) {
        plotManager.recenterOnHighlight(zoomToWidth);
    }


    /**
     * A null multiplier jumps straight to the max zoom width. Otherwise the width is scaled,
     * capped at the max, and an odd result above the minimum span is lowered by one. For example,
     * 15,001 × 1.1 = 16,501.1, which rounds to 16,501 and becomes 16,500.
     */
    public void widenPlot(Double multiplier) {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentWidth = currentLocation.getLength();
        int desiredWidth;
        if (multiplier == null) {
            desiredWidth = GlobalSettings.getInstance().getMaxZoomWidth();
        } else {
            desiredWidth = Math.min((int) Math.round(currentWidth * multiplier), GlobalSettings.getInstance().getMaxZoomWidth());
            if (((desiredWidth % 2) != 0) && desiredWidth > DefaultSettings.DEFAULT_MIN_SPAN_LENGTH) {
                desiredWidth--;
            }
        }
        Location newLocation = Location.getSizeCenteredAroundMidpointOnPlusStrand(currentLocation, desiredWidth, true);
        showNewLocation(newLocation);
    }

    /**
     * Same as the Alt+D binding.
     */
    public void toggleRibbon() {
        window.toggleDataBrowserMode();

    }

    /**
     * A null multiplier jumps straight to the minimum span. Otherwise the width is scaled, floored
     * at the minimum, and an odd result above it is lowered by one. For example, 23,101 / 1.1 ≈
     * 21,000.9, which rounds to 21,001 and becomes 21,000.
     */
    public void contractPlot(Double multiplier) {
        Location currentLocation = plotManager.getCurrentPlotLocation();
        int currentWidth = currentLocation.getLength();
        int desiredWidth;
        if (multiplier == null) {
            desiredWidth = DefaultSettings.DEFAULT_MIN_SPAN_LENGTH;
        } else {
            desiredWidth = Math.max((int) Math.round(currentWidth * multiplier), DefaultSettings.DEFAULT_MIN_SPAN_LENGTH);
            if (((desiredWidth % 2) != 0) && desiredWidth > DefaultSettings.DEFAULT_MIN_SPAN_LENGTH) {
                desiredWidth--;
            }
        }
        Location newLocation = Location.getSizeCenteredAroundMidpointOnPlusStrand(currentLocation, desiredWidth, true);
        showNewLocation(newLocation);
    }


    /**
     * With forceUpdate set, the on-screen state is copied into plotSettings first. The returned
     * object is the manager's own settings.
     */
    public PlotDisplaySettings getSettings(boolean forceUpdate) {
        if (forceUpdate) {
            updateSettings();
        }
        return plotManager.getSettings();
    }

    protected PlotManager getPlotManager() {
        return plotManager;
    }

    /**
     * Saves settings before anything shuts down, then cancels any running search, and finally lets
     * plotManager close.
     */
    @Override
    public void isClosing() {
        updateSettings();
        if (searchPanel != null) {
            searchPanel.cancelRequested();
        }
        plotManager.isClosing();
    }
}
