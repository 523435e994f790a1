/*
 * Shows one CompactXyPlot in a scroll pane with a progress ribbon beneath it, and once
 * removeRibbon is called it swaps the ribbon for a row of buttons: save as PDF, save as PNG, and
 * update the plot configuration. Both save paths ask for a destination file, let the user adjust
 * the settings in a modal config panel seeded with the plot's current config, and apply the result
 * to the live plot for the export. They then put the original config back. PNG is written directly
 * through JFreeChart's ChartUtilities. PDF is built by a script run under a progress modal, and
 * its ErrorReport decides whether success is reported. The settings button applies the submitted
 * config for good, with no restore.
 */
package gui.menus.util.compactXYPlot.menu;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.PdfFromChartPanelScript;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.CancelableProgressRibbon;
import gui.menus.components.commonelements.MenuPanelWrapper;
import gui.menus.util.compactXYPlot.plot.CompactXyPlot;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartUtilities;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

/**
 * Holds a plot, plus buttons.
 */
public class CompactXyPlotTab extends JPanel {

    /**
     * The plot shown in the centre; the save methods temporarily replace its config and then
     * restore it.
     */
    private final CompactXyPlot plot;

    /**
     * Sits at the bottom of the panel while the plot is being built; the owning menu calls
     * setAsCanceled on it when the tab or the menu closes.
     */
    private final CancelableProgressRibbon ribbon;
    /**
     * Lets removeRibbon run its swap only once; it starts true because initLayout places the
     * ribbon.
     */
    private boolean ribbonVisible = true;

    /**
     * Filled in initLayout but only added to this panel by removeRibbon.
     */
    private final JPanel buttonPanel;

    public CompactXyPlotTab(CompactXyPlot plot) {
        this.plot = plot;
        ribbon = new CancelableProgressRibbon(true);
        ribbon.showPercentText(true);
        buttonPanel = new JPanel();
        
        // All fields are assigned first because initLayout wires the plot, the ribbon and
        // buttonPanel into the layout.
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {

    }

    private void initSettings() {

    }

    private void initLayout() {
        plot.setBorder(new BevelBorder(BevelBorder.RAISED));
        JScrollPane scroll = new JScrollPane(plot);

        JButton savePdfButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18));
        JButton savePngButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18));
        JButton updateSettingsButton = new JButton("Update Plot Configuration");
        updateSettingsButton.setFont(updateSettingsButton.getFont().deriveFont(10f));

        savePdfButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Save the plot as a vector-based pdf file that can be opened and "
                + "manipulated in programs such as Adobe Illustrator.  You will be given the option to temporarily "
                + "adjust the plot settings for the saved image.  For example, you could shrink the dimensions and font "
                + "sizes down to produce a publication-sized image.", 100, "<br>"));

        savePngButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Save the plot as a png-format image file (note: pdf is "
                + "the recommended format).  You will be given the option to temporarily adjust the plot settings for "
                + "the saved image.", 100, "<br>"));

        updateSettingsButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Adjust the display settings for this plot.", 100, "<br>"));

        updateSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateSettingsMenu();
            }
        });

        savePdfButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveToPDF();
            }
        });

        savePngButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveToPNG();
            }
        });

        // One row of equal cells holding, in order, the PDF group, the PNG group and the settings
        // button.
        buttonPanel.setLayout(new GridLayout(1, 4));
        JPanel buttonPanel1 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        JPanel buttonPanel2 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        // glue on both sides centers the label and button
        buttonPanel1.add(Box.createHorizontalGlue());
        buttonPanel2.add(Box.createHorizontalGlue());
        buttonPanel1.add(new JLabel("Save as PDF: "));
        buttonPanel1.add(savePdfButton);
        buttonPanel2.add(new JLabel("Save as PNG: "));
        buttonPanel2.add(savePngButton);
        buttonPanel1.add(Box.createHorizontalGlue());
        buttonPanel2.add(Box.createHorizontalGlue());
        buttonPanel.add(buttonPanel1);
        buttonPanel.add(buttonPanel2);
        buttonPanel.add(updateSettingsButton);
        buttonPanel.setBorder(new EmptyBorder(6, 0, 4, 0));

        JPanel plotPanel = new JPanel(new BorderLayout());
        plotPanel.add(scroll, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        putClientProperty("substancelaf.colorizationFactor", 1.0);
        
        // closable
        putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);

        add(plotPanel, BorderLayout.CENTER);
        // The ribbon holds SOUTH until removeRibbon replaces it with buttonPanel.
        add(ribbon, BorderLayout.SOUTH);
    }

    /**
     * Calling it again is a no-op. The cancel button is hidden and the ribbon is replaced by the
     * save and settings buttons. validate is needed because the components change after the panel
     * may already be showing.
     */
    public void removeRibbon() {
        if (ribbonVisible == false) {
            return;
        }
        ribbonVisible = false;
        ribbon.showCancelButton(false);
        remove(ribbon);
        add(buttonPanel, BorderLayout.SOUTH);
        validate();
    }

    public CancelableProgressRibbon getRibbon() {
        return ribbon;
    }

    public CompactXyPlot getPlot() {
        return plot;
    }

    private void saveToPNG() {
        File destination = GuiUtilityMethods.promptUserForSaveFile(this);
        // The suffix step runs before the overwrite check, so the overwrite question is about the
        // final file name.
        destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "png");
        if (destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
            return;
        }

        // Kept so the live plot can be returned to its on-screen settings after the export.
        CompactXyPlotConfig originalConfig = plot.getConfig();
        // Export dialogs pass true and the settings button passes false. The panel's getDimension
        // supplies the image size used below.
        CompactXyConfigPanel configPanel = new CompactXyConfigPanel(originalConfig, true);
        MenuPanelWrapper wrap = new MenuPanelWrapper(configPanel);

        // The frame is modal, so wasSubmitted is read only after the user has closed it; closing
        // without submitting aborts the save.
        GUIController.getInstance().launchInModalFrame(wrap, new Dimension(600, 500), "Configure plot");

        if (!wrap.wasSubmitted()) {
            return;
        }

        // The chart is rendered from the live plot, so the export settings must be applied to it
        // before saving.
        plot.applyNewConfig(configPanel.getConfig());
        Dimension d = configPanel.getDimension();

        try {
            // The width and height are truncated to whole pixels; for example, 800.0 by 600.0
            // gives an 800 by 600 image.
            ChartUtilities.saveChartAsPNG(destination, plot.getChart(), (int) d.getWidth(),
                    (int) d.getHeight());
            JOptionPane.showMessageDialog(this, "File saved!");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            Logger.getLogger("log").log(Level.SEVERE, "PNG error", e);
        }

        // Reached after both success and a caught IOException, so the on-screen plot gets its
        // original settings back either way.
        plot.applyNewConfig(originalConfig);
    }

    /**
     * Follows the same prompt, configure and apply steps as saveToPNG, but builds the file through
     * a script shown under a progress modal.
     */
    private void saveToPDF() {
        File destination = GuiUtilityMethods.promptUserForSaveFile(this);
        destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "pdf");
        if (destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(
                destination, this)) {
            return;
        }

        CompactXyPlotConfig originalConfig = plot.getConfig();
        CompactXyConfigPanel configPanel = new CompactXyConfigPanel(originalConfig, true);
        MenuPanelWrapper wrap = new MenuPanelWrapper(configPanel);

        GUIController.getInstance().launchInModalFrame(wrap, new Dimension(600, 500), "Configure plot");
        if (!wrap.wasSubmitted()) {
            return;
        }

        plot.applyNewConfig(configPanel.getConfig());
        Dimension d = configPanel.getDimension();

        PdfFromChartPanelScript script = new PdfFromChartPanelScript(d, destination, plot.getChart());
        GUIController.getInstance().launchScriptWithProgressModal(
                script, "Building pdf...", new Dimension(200, 90), "");
        // Restored straight after the script call and before any result is checked, so the plot
        // reverts even when the export failed.
        plot.applyNewConfig(originalConfig);

        ErrorReport er = script.getErrorReport();

        // On failure the collected error messages are shown and no success message appears.
        if (!script.finishedSuccessfully()) {
            er.showErrorMessages(this);
            return;
        }

        // If the report holds yes/no queries, a false return from makeYesNoQueriesReturnTrueIfOK
        // also ends the method without the success messages.
        if (er.getYesNoQueryCount() > 0 && !er.makeYesNoQueriesReturnTrueIfOK(
                this)) {
            return;
        }

        JOptionPane.showMessageDialog(this, "File saved!", "",
                JOptionPane.INFORMATION_MESSAGE);
        BottomDisplay.getInstance().setText("File saved: "
                + destination.getName(), 2000);
    }

    /**
     * Unlike the save paths, the submitted config is kept on the plot and never reverted.
     */
    private void updateSettingsMenu() {
        CompactXyConfigPanel configPanel = new CompactXyConfigPanel(plot.getConfig(), false);
        MenuPanelWrapper wrap = new MenuPanelWrapper(configPanel);

        GUIController.getInstance().launchInModalFrame(wrap, new Dimension(600, 500), "Configure plot");
        if (!wrap.wasSubmitted()) {
            return;
        }

        plot.applyNewConfig(configPanel.getConfig());
    }
}
