/*
 * Builds a tabbed window where the user chooses plot settings, locations and optional motifs, data
 * sets and tiled sets, then turns them into a compact plot image shown in a new tab. On submit,
 * attemptToLaunch reads every tab, checks the promoter-mode inputs, gets the locations from one of
 * three sources, scores motifs over them, and passes the results and the per-motif, per-data-set
 * and per-tiled-set settings to PromoterImageScript. Each script step runs with a progress modal.
 * It stops if the script did not finish (after showing its errors) or if the user declines any
 * yes/no query. A null result ends the launch with no further message. Each image tab gets PDF and
 * PNG save buttons tied to its own image and image maker.
 */
package gui.menus.util.compactPlot;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.location.NamedLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.MotifScanResultScript;
import cancelable.scripts.NamedLocationsFromLocationSetsScript;
import cancelable.scripts.NamedPromoterExtractionScript;
import cancelable.scripts.PdfFromCompactPlotScript;
import cancelable.scripts.PromoterImageScript;

import gui.interfaces.CancelListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class PromoterDrawUtilityMenu extends MenuPanel {

    private final JTabbedPane tabPane;
    private final PromoterDrawLocationsTab locationsTab;
    private final PromoterDrawSettingsTab settingsTab;
    private final PromoterDrawMotifsTab motifsTab;
    private final PromoterDrawDataSetsTab dsTab;
    private final PromoterDrawTiledSetsTab tsTab;
    
    /**
     * Cancel listeners; each is notified in list order when Cancel is pressed, before the frame is
     * closed.
     */
    private final List<CancelListener> listeners;   
    /**
     * Counts the plots created so far and numbers the image tab titles, so the first plot tab is
     * "Plot#1" and the next is "Plot#2".
     */
    private int numQueries = 0;
    
    /**
     * Upper limit on motif matches kept per location, passed to the motif scan. It is static, so
     * every instance of this menu shares it.
     */
    private static int maxNumberMotifMatchesPerLocation = 500;
    
    public PromoterDrawUtilityMenu(SequenceSet sequenceSet) {
        super(true, true, true);
        
        // All five tabs must exist before initLayout adds them to the tab pane.
        settingsTab = new PromoterDrawSettingsTab();        
        motifsTab = new PromoterDrawMotifsTab(sequenceSet);
        locationsTab = new PromoterDrawLocationsTab(sequenceSet);
        dsTab = new PromoterDrawDataSetsTab(sequenceSet);
        tsTab = new PromoterDrawTiledSetsTab(sequenceSet);
        tabPane = new JTabbedPane();
        this.listeners = new ArrayList<CancelListener>();

        submitButton.setIcon(StaticSettings.ICON_GO);
        
        initListeners();
        initSettings();
        initLayout();
    }
    
    private void initListeners() {       
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                for (CancelListener l: listeners) {
                    l.cancelRequested();
                }
                GuiUtilityMethods.closeFrame(PromoterDrawUtilityMenu.this);
            }
        });
        
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                SoundController.getInstance().playClick3();
                // The button stays disabled for the whole attemptToLaunch call, including its
                // modal script runs. It is enabled again after any normal return, early ones
                // included.
                submitButton.setEnabled(false);
                attemptToLaunch();
                submitButton.setEnabled(true);
            }
        });
    }
    
    private void initSettings() {
    }
    
    private void initLayout() {
        // These five settings tabs take indices 0–4; plot tabs are appended after them, which
        // createNewTab relies on when it takes the last index.
        tabPane.addTab("Plot Settings", settingsTab);
        tabPane.addTab("Location Settings", locationsTab);
        tabPane.addTab("Motifs (optional)", motifsTab);
        tabPane.addTab("Data Sets (optional)", dsTab);
        tabPane.addTab("Tiled Sets (optional)", tsTab);
        
        JPanel tabHolder = new JPanel(new BorderLayout());
        tabHolder.add(tabPane);
        super.add(tabHolder, BorderLayout.CENTER);
    }

    /**
     * Collects the settings from every tab, checks them, and then runs up to three modal scripts
     * in order: find locations, score motifs, build the image. A successful run adds one plot tab;
     * any failure or user refusal returns early and changes nothing.
     */
    public void attemptToLaunch() {
        MotifLocationScoringSettings motifScoringSettings = motifsTab.getCurrentMotifScoringSettings();
        
        PromoterDrawLayout drawLayout = settingsTab.getCurrentSettings();
        SourceOfSequenceType sourceType = locationsTab.getSourceType();
        // The key set of this map is the set of motifs to scan; the whole map also goes to the
        // image script for drawing.
        Map<ScorableSeq,PromoterDrawSettings> motif2settings = motifsTab.getCurrentMotif2SettingsAndSetBackgrounds();
        Map<TiledSet,PromoterDataSettings> ts2settings = tsTab.getSelected();
        Map<DataSet,PromoterDataSettings> ds2settings = dsTab.getSelected();

        // Marks the layout as having data when at least one tiled set or data set is selected.
        drawLayout.hasData = !ts2settings.isEmpty() || !ds2settings.isEmpty();
        
        boolean error = false;
        // An HTML message; each failed check appends one list item, so every problem appears
        // together in a single dialog.
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (motif2settings.isEmpty() && ts2settings.isEmpty() && ds2settings.isEmpty()) {
        } 
        // Only the promoter source is checked here: it needs a gene set, and a minimum promoter
        // length no greater than the maximum (for example, min 2000 with max 1000 is rejected).
        if (sourceType == SourceOfSequenceType.Promoters) {
            PromoterSelectionSettings pss = locationsTab.getPromoterSelectionSettings();
            if (pss.getGeneSet() == null) {
                error = true;
                errMessage += "<li>LOCATION TAB: No gene set selected for promoter search";
            }
            if (pss.getPromSettings().getMinLength() > pss.getPromSettings().getMaxLength()) {
                error = true;
                errMessage += "<li>Minimum promoter size cannot be greater than the maximum!";
            }
        }

        if (error) {
            JOptionPane op = new JOptionPane();
            op.setMessage(errMessage);
            op.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = op.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
        } else {
            // The locations come from whichever source the location tab selects; an unknown source
            // stops with a "not yet implemented" dialog.
            List<NamedLocation> locations;
            if (sourceType == SourceOfSequenceType.Promoters) {
                locations = getLocationsFromGenes(locationsTab.getGeneSet(), locationsTab.getOptionalGeneNames(), locationsTab.getPromoterSelectionSettings());
            } else if (sourceType == SourceOfSequenceType.ListOfCoordinates) {
                locations = locationsTab.getLocationsEnteredByCoordinate(); 
            } else if (sourceType == SourceOfSequenceType.LocationSets) {
                locations = getLocationsFromLocationSets(locationsTab.getLocationSets(), locationsTab.getMaximumLocationSetLocationLength(), locationsTab.isUseCoordinatesAsNameIfNoLocationAnnoTag());
            } else {
                JOptionPane.showMessageDialog(this, "Sorry, your location search option (" + sourceType + ") is not yet implemented.");
                return;
            }
            
            // A null list ends the launch here, before any motif scoring runs.
            if (locations == null) {
                return;
            } else {
                for (NamedLocation loc: locations) {
                    // Any location longer than 50000 stops the launch. The first such location is
                    // named in the dialog; for example, a 50001-long location is refused and one
                    // of exactly 50000 is accepted.
                    if (loc.getLength() > 50000) {
                        JOptionPane.showMessageDialog(this, "Sorry, no Location may be longer than 50kb (" + loc.getName() + ": " + loc.toDetailedString() + ")");
                        return;
                    }
                }
            }
            
            // Locations with no matches are dropped only when motifs were chosen and the user
            // asked for it; otherwise every location would be dropped. The original order is kept
            // when the user gave explicit gene names or typed coordinates.
            List<PromoterScanResult> motifScanResults = getPromoterScanResults(
                    locations, 
                    motif2settings.keySet(),
                    motifScoringSettings,
                    maxNumberMotifMatchesPerLocation,
                    locationsTab.getMaxNumLocationsToShow(),
                    !motif2settings.keySet().isEmpty() && motifsTab.isIgnoreLocationsWithNoMatches(),
                    !locationsTab.getOptionalGeneNames().isEmpty() || sourceType == SourceOfSequenceType.ListOfCoordinates
            );
            
            if (motifScanResults == null) {
                return;
            }
            
            // Launch the imageMaker itself:
            PromoterImageScript script = new PromoterImageScript(motifScanResults, motif2settings, ds2settings, ts2settings, drawLayout);
            // The result and error report are read straight after this call, on the assumption
            // that the modal run has ended.
            GUIController.getInstance().launchScriptWithProgressModal(script, "Building image...", "");
            ErrorReport er = script.getErrorReport();
            if (!script.finishedSuccessfully()) {
                er.showErrorMessages(this);
                return;
            } else if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(this)) {
                return;
            }
            ImageIcon image = script.getResult();
            PromoterImageMaker imageMaker = script.getImageMaker();
            // A null image adds no tab.
            if (image == null) {
                return;
            } else {
                createNewTab(image, imageMaker);
            }
        }
    }
    /**
     * Wraps the image in a scrollable, bordered label inside a new yellow tab, selects that tab,
     * and adds PDF and PNG save buttons bound to this image and its maker.
     */
    private void createNewTab(ImageIcon image, PromoterImageMaker imageMaker) {
        numQueries += 1;
        
        JLabel lbl = new JLabel();
        lbl.setIcon(image);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setBorder(new BevelBorder(BevelBorder.RAISED));
        JScrollPane scroll = new JScrollPane(lbl);
        SoundController.getInstance().playPop();
        
        JPanel tab = new JPanel(new BorderLayout());
        tab.setBackground(Color.WHITE);
        // Client properties for the Substance look and feel: a colorization factor and a close
        // button on the tab. They take effect only if that look and feel reads them.
        tab.putClientProperty("substancelaf.colorizationFactor", 1.0);
        tab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
        tab.add(scroll, BorderLayout.CENTER);
        tabPane.addTab("Plot#" + numQueries, tab);
        // The new tab was just appended, so it is the last one.
        int tabIndex = tabPane.getTabCount() - 1;
        tabPane.setBackgroundAt(tabIndex, Color.yellow);
        tabPane.setSelectedIndex(tabIndex);

        // Add save buttons:
        JButton savePdfButton = new JButton(StaticSettings.ICON_SAVE);
        JButton savePngButton = new JButton(StaticSettings.ICON_SAVE);
        // Each tab's buttons capture their own image and maker, so saving from an older tab saves
        // that tab's plot.
        savePdfButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveToPDF(imageMaker);
            }  
        });
        savePngButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File destination = GuiUtilityMethods.promptUserForSaveFile(PromoterDrawUtilityMenu.this);
                destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "png");
                // Writes only when a file was chosen and overwriting is allowed or not needed.
                if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, PromoterDrawUtilityMenu.this)) {
                    BottomDisplay.getInstance().setText("Saving png: " + destination.getName(), 2000);
                    try {
                        // ImageIO.write needs a RenderedImage. If the icon's image is not one, the
                        // cast throws, and the catch below logs and reports it like any write
                        // error.
                        ImageIO.write((RenderedImage) image.getImage(), "png", destination);
                        JOptionPane.showMessageDialog(PromoterDrawUtilityMenu.this, "File saved!", "", JOptionPane.INFORMATION_MESSAGE);
                        BottomDisplay.getInstance().setText("File saved: " + destination.getName(), 2000);
                    } catch (Exception e1) {
                        Logger.getLogger("log").log(Level.SEVERE, "PNG compact plot error", e1);
                        JOptionPane.showMessageDialog(PromoterDrawUtilityMenu.this, "ERROR: " + e1.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                    }
                } 
            }  
        });
        // Two equal-width halves; the glue on both sides of each label and button pair centers it
        // within its half.
        JPanel gridPanel = new JPanel(new GridLayout(1,2));
        JPanel buttonPanel1 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        JPanel buttonPanel2 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        buttonPanel1.add(Box.createHorizontalGlue());
        buttonPanel2.add(Box.createHorizontalGlue());
        buttonPanel1.add(new JLabel("Save as PDF: "));
        buttonPanel1.add(savePdfButton);
        buttonPanel2.add(new JLabel("Save as PNG: "));
        buttonPanel2.add(savePngButton);
        buttonPanel1.add(Box.createHorizontalGlue());
        buttonPanel2.add(Box.createHorizontalGlue());
        gridPanel.add(buttonPanel1);
        gridPanel.add(buttonPanel2);        
        gridPanel.setBorder(new EmptyBorder(6,0,4,0));
        tab.add(gridPanel, BorderLayout.SOUTH);
    }
    /**
     * Runs MotifScanResultScript modally over the given locations and motifs. Returns its result
     * list, or null if the script failed or the user declined a yes/no query.
     */
    private List<PromoterScanResult> getPromoterScanResults(
            List<NamedLocation> locations,
            Collection<ScorableSeq> motifs,
            MotifLocationScoringSettings motifScoringSettings,
            int maxNumberMatchesPerLocation,
            int maxNumberScanResultsKeepingHighestScoring,
            boolean removeLocationsWithNoMatches,
            boolean preserveOriginalOrderForRemainingLocations
    ) {
        MotifScanResultScript script = new MotifScanResultScript(
            locations,
            motifs, 
            motifScoringSettings, 
            maxNumberMatchesPerLocation, 
            maxNumberScanResultsKeepingHighestScoring, 
            removeLocationsWithNoMatches,
            preserveOriginalOrderForRemainingLocations
        );
        GUIController.getInstance().launchScriptWithProgressModal(script, "Scoring motifs...", "");
        ErrorReport er = script.getErrorReport();
        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(this);
            return null;
        } else if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(this)) {
            return null;
        }
        return script.getResult();
    }
    
    /**
     * A null list of location sets returns null without running the script; otherwise the script
     * turns the sets into named locations, limited by the length from the tab.
     */
    private List<NamedLocation> getLocationsFromLocationSets(List<LocationSet> locationSets, int maxLocationLength, boolean isUseCoordinatesAsNameWhenNoneSupplied) {
        if (locationSets == null) {
            return null;
        }
        NamedLocationsFromLocationSetsScript script = new NamedLocationsFromLocationSetsScript(maxLocationLength, 500000, isUseCoordinatesAsNameWhenNoneSupplied, locationSets);
        GUIController.getInstance().launchScriptWithProgressModal(script, "Finding promoters...", "");
        ErrorReport er = script.getErrorReport();
        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(this);
            return null;
        } else if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(this)) {
            return null;
        }
        return script.getResult();
    }
    
    /**
     * There is no null guard here; in promoter mode, attemptToLaunch has already refused a missing
     * gene set before calling this.
     */
    private List<NamedLocation> getLocationsFromGenes(LocationSet geneSet, List<String> optionalListOfGeneNames, PromoterSelectionSettings settings) {
        NamedPromoterExtractionScript script = new NamedPromoterExtractionScript(geneSet, optionalListOfGeneNames, settings);
        GUIController.getInstance().launchScriptWithProgressModal(script, "Finding promoters...", "");
        ErrorReport er = script.getErrorReport();
        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(this);
            return null;
        } else if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(this)) {
            return null;
        }
        return script.getResult();
    }
    
    /**
     * The PDF is built by a script from the image maker, not from the PNG icon. The "File saved!"
     * message appears only after that script succeeds and any yes/no queries are accepted.
     */
    private void saveToPDF(PromoterImageMaker imageMaker) {
        File destination = GuiUtilityMethods.promptUserForSaveFile(this);
        destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "pdf");
        if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
            BottomDisplay.getInstance().setText("Saving pdf: " + destination.getName(), 2000);
            PdfFromCompactPlotScript script = new PdfFromCompactPlotScript(imageMaker, destination);
            GUIController.getInstance().launchScriptWithProgressModal(script, "Building pdf...", "");
            ErrorReport er = script.getErrorReport();
            if (!script.finishedSuccessfully()) {
                er.showErrorMessages(this);
                return;
            } else if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(this)) {
                return;
            }
            
            JOptionPane.showMessageDialog(this, "File saved!", "", JOptionPane.INFORMATION_MESSAGE);
            BottomDisplay.getInstance().setText("File saved: " + destination.getName(), 2000);
        } 
    }
}
