/*
 * Shows a checkbox with a line-style button for an optional AT/GC percentage line. The button's
 * icon is drawn from a line config and from whether the checkbox is ticked. Clicking the button
 * opens a modal chooser on the panel's single settings object. If the chooser is submitted, the
 * checkbox is ticked. Callers get the settings through getSettingsIfSelected, which returns them
 * only while the box is ticked.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.enums.PlotStrokeFormats;

import gui.main.GUIController;
import gui.menus.util.compactXYPlot.choosers.CompactXySettingsAcgtChooser;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.table.rendererseditors.LineRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class CompactXyAcgtPanel extends JPanel {

    private final JButton gcButton;
    private final JCheckBox gcCheckbox;

    private final List<CompactXyRangeAxis> axes;
    private CompactXyLineConfig config;
    private CompactXySettingsAcgt settings;

    public CompactXyAcgtPanel(CompactXyRangeAxis axis, List<CompactXyRangeAxis> axes) {
        // The default line is a Dash3 stroke in dark gray on the given axis. It must exist before
        // the button is created, because the button's first icon is rendered from it.
        this.config = new CompactXyLineConfig(PlotStrokeFormats.Dash3.getValue(), Color.DARK_GRAY, axis);
        this.gcButton = new JButton(LineRenderer.getLineFormatIcon(config, false));
        // Preferred and maximum size are both fixed at 52x22, which keeps the box layout from
        // stretching the button.
        this.gcButton.setPreferredSize(new Dimension(52, 22));
        this.gcButton.setMaximumSize(new Dimension(52, 22));
        this.gcCheckbox = new JCheckBox();

        // The axes list is kept by reference and handed to each new chooser.
        this.axes = axes;

        // The initial settings are seeded with the integers 1 and 2.
        Set<Integer> gc = new HashSet<>();
        gc.add(1);
        gc.add(2);
        // Every chooser receives this same instance, and getSettingsIfSelected returns it. Any
        // change a chooser applies to it is therefore what callers later read.
        settings = new CompactXySettingsAcgt(config, gc);

        initListeners();
        initSettings();
        initLayout();
    }

    /**
     * The icon reflects the current line config together with the selected flag, so ticking or
     * unticking the box changes its look.
     */
    private void updateButton(boolean selected) {
        gcButton.setIcon(LineRenderer.getLineFormatIcon(config, selected));
    }

    private void initListeners() {
        gcCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // This fires for both user clicks and programmatic setSelected calls that change
                // state, which keeps the icon in step with the checkbox.
                updateButton(gcCheckbox.isSelected());
            }
        });
        gcButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CompactXySettingsAcgtChooser menu = new CompactXySettingsAcgtChooser(settings, axes);
                GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Configure AT/GC settings");
                // wasSubmitted is checked straight after launch, so this relies on the frame
                // blocking until it closes. A cancelled dialog leaves the settings and checkbox as
                // they were.
                if (menu.wasSubmitted()) {
                    menu.updateSettingsToMatchCurrentSelection();
                    // activate checkbox if not done (also updates button)
                    gcCheckbox.setSelected(true);
                    // setSelected raises no item event when the box is already ticked, so this
                    // call refreshes the icon in that case too.
                    updateButton(true);
                }
            }
        });
    }

    private void initSettings() {
        // none
    }

    private void initLayout() {
        JPanel mainPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("AT/GC % Display");
        mainPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(gcCheckbox, gcButton, new JLabel(" Include AT/GC % line in plot")));
        // The tooltip is HTML, so the long text is wrapped at 100 characters with <br> breaks.
        mainPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Includes a line in the plot displaying the AT or GC content as a percentage (0.00 to 1.00).", 100, "<br>"));
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Returns null while unchecked, so callers must handle null. The tab's getAcgtSettings turns
     * it into an empty list.
     */
    public CompactXySettingsAcgt getSettingsIfSelected() {
        if (!gcCheckbox.isSelected()) {
            return null;
        }
        return settings;
    }

}
