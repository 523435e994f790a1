/*
 * Stacks two sections vertically: an AT/GC line panel above a plot configuration panel, with a
 * spacer underneath. Callers read the plot configuration and the AT/GC settings back through the
 * getters.
 */
package gui.menus.util.compactXYPlot.menu;

import gui.menus.util.compactXYPlot.plot.CompactXyPlotConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class CompactXyAcgtAndPlotSettingsTab extends JPanel {

    private final CompactXyConfigPanel configPanel;
    private final CompactXyAcgtPanel acgtPanel;

    public CompactXyAcgtAndPlotSettingsTab(CompactXyRangeAxis acgtAxis, List<CompactXyRangeAxis> axes) {
        // The configuration panel starts from a freshly constructed default CompactXyPlotConfig
        // rather than one supplied by the caller.
        this.configPanel = new CompactXyConfigPanel(new CompactXyPlotConfig(), false);
        this.acgtPanel = new CompactXyAcgtPanel(acgtAxis, axes);
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {
        // none
    }

    private void initSettings() {
        // none
    }

    private void initLayout() {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(acgtPanel);
        add(configPanel);
        // The spacer is added after both panels, so it sits below them.
        GuiUtilityMethods.addGreedySpacer(this);
    }

    public CompactXyPlotConfig getCurrentConfig() {
        return configPanel.getConfig();
    }

    /**
     * The list has no elements when the AT/GC checkbox is unchecked and exactly one element when
     * it is checked.
     */
    public List<CompactXySettingsAcgt> getAcgtSettings() {
        List<CompactXySettingsAcgt> list = new ArrayList<>();
        CompactXySettingsAcgt settings = acgtPanel.getSettingsIfSelected();
        if (settings != null) {
            list.add(settings);
        }
        return list;
    }

    /**
     * Returns the same result as getCurrentConfig.
     */
    public CompactXyPlotConfig getPlotConfig() {
        return configPanel.getConfig();
    }

}
