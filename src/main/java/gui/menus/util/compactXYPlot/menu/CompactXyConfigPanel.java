/*
 * Presents general plot options seeded from a CompactXyPlotConfig: legend, title and gridline
 * visibility, line stroke width, six font sizes and, optionally, a width and height. The
 * constructor creates every spinner with the config's values, initSettings copies the three
 * visibility flags, and initLayout stacks the groups vertically. getConfig later builds a fresh
 * config from the controls. The size is returned separately through getDimension, since getConfig
 * does not write it.
 */
package gui.menus.util.compactXYPlot.menu;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotConfig;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

public class CompactXyConfigPanel extends JPanel {
    private final JCheckBox cbShowLegend, cbShowTitle, cbShowGridlines;
    /**
     * Font and stroke spinners use a 0.1 step, so their models hold Double values that getConfig
     * casts and narrows to float. spinW and spinH are built from int arguments and therefore hold
     * Integer values.
     */
    private final JToolTippedSpinner spinPlotTitleFont, spinPlotLegendFont, spinDomainLabelFont, spinRangeLabelFont, spinDomainFont, spinRangeFont, spinStrokeWidth, spinW, spinH;
    private final boolean showDimensionPanel;

    public CompactXyConfigPanel(CompactXyPlotConfig config, boolean showDimensionPanel) {
        this.cbShowLegend = new JCheckBox("Show plot legend");
        this.cbShowTitle = new JCheckBox("Show plot title");
        this.cbShowGridlines = new JCheckBox("Show plot gridlines");
        // Stroke width is limited to 0 through 10 and each font size to 5 through 50. A config
        // value outside its range makes the SpinnerNumberModel constructor throw
        // IllegalArgumentException.
        this.spinStrokeWidth = new JToolTippedSpinner(new SpinnerNumberModel(config.getStrokeWidth(), 0, 10, .1));
        this.spinPlotTitleFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getPlotTitleFontSize(), 5, 50, .1));
        this.spinPlotLegendFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getPlotLegendFontSize(), 5, 50, .1));
        this.spinRangeFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getRangeAxisFontSize(), 5, 50, .1));
        this.spinDomainFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getDomainAxisFontSize(), 5, 50, .1));
        this.spinRangeLabelFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getRangeAxisLabelFontSize(), 5, 50, .1));
        this.spinDomainLabelFont = new JToolTippedSpinner(new SpinnerNumberModel(config.getDomainAxisLabelFontSize(), 5, 50, .1));
        this.showDimensionPanel = showDimensionPanel;
        // Width and height always start at 600, within 100 to 2000, whatever the config holds.
        this.spinW = new JToolTippedSpinner(new SpinnerNumberModel(600, 100, 2000, 1));
        this.spinH = new JToolTippedSpinner(new SpinnerNumberModel(600, 100, 2000, 1));
        initListeners();
        initSettings(config);
        initLayout();
    }

    private void initListeners() {

    }

    /**
     * Only the three checkboxes are set here, because the spinners already received their config
     * values in the constructor.
     */
    private void initSettings(CompactXyPlotConfig config) {
        this.cbShowLegend.setSelected(config.isShowLegend());
        this.cbShowTitle.setSelected(config.isShowTitle());
        this.cbShowGridlines.setSelected(config.isShowGridlines());
    }

    private void initLayout() {
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // When the dimension group is hidden, spinW and spinH still exist, so getDimension returns
        // the untouched 600 by 600.
        if (this.showDimensionPanel) {
            JPanel dimGrid = new JPanel(new GridLayout(1, 2));
            dimGrid.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Plot Dimensions"));
            dimGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout("Width: ", this.spinW));
            dimGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout("Height: ", this.spinH));
            this.add(dimGrid);
        }
        // Two-by-two grid, with the title and legend boxes on the first row and gridlines and
        // stroke width on the second.
        JPanel displayGrid = new JPanel(new GridLayout(2, 2));
        displayGrid.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Plot Display"));
        displayGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.cbShowTitle));
        displayGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.cbShowLegend));
        displayGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.cbShowGridlines));
        displayGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinStrokeWidth, " Line stroke thickness"));
        JPanel innerX = new JPanel(new GridLayout(1, 2));
        innerX.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinDomainFont, " Tick Numbers"));
        innerX.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinDomainLabelFont, " Axis Label"));
        JPanel innerY = new JPanel(new GridLayout(1, 2));
        innerY.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinRangeFont, " Tick Numbers"));
        innerY.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinRangeLabelFont, " Axis Label"));
        JPanel innerOther = new JPanel(new GridLayout(1, 2));
        innerOther.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinPlotTitleFont, " Plot Title"));
        innerOther.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinPlotLegendFont, " Plot Legend"));
        JPanel fontSizePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Font Sizes");
        // Shared preferred size of 200 by 30 for each of the three font rows.
        Dimension d = new Dimension(200, 30);
        innerX.setPreferredSize(d);
        innerY.setPreferredSize(d);
        innerOther.setPreferredSize(d);
        // Font groups are added in the order Legend/Title, X-axis, Y-axis. The X-axis group holds
        // the domain spinners and the Y-axis group the range spinners.
        JPanel outerO = GuiUtilityMethods.leftAlignUsingBoxLayout(innerOther);
        outerO.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Legend/Title", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
        fontSizePanel.add(outerO);
        JPanel outerX = GuiUtilityMethods.leftAlignUsingBoxLayout(innerX);
        outerX.setBorder(GuiUtilityMethods.getSimpleTitledBorder("X-axis", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
        fontSizePanel.add(outerX);
        JPanel outerY = GuiUtilityMethods.leftAlignUsingBoxLayout(innerY);
        outerY.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Y-axis", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
        fontSizePanel.add(outerY);
        this.add(displayGrid);
        this.add(fontSizePanel);
    }

    /**
     * Reads the two Integer spinner values; for example, the defaults give a 600 by 600 Dimension.
     */
    public Dimension getDimension() {
        return new Dimension((Integer) this.spinW.getValue(), (Integer) this.spinH.getValue());
    }
    
    /**
     * Returns a new config instead of changing the one passed to the constructor. Any setting not
     * copied here takes whatever value the no-argument constructor gives it, and width and height
     * are never included.
     */
    public CompactXyPlotConfig getConfig() {
        CompactXyPlotConfig config = new CompactXyPlotConfig();
        config.setShowLegend(this.cbShowLegend.isSelected());
        config.setShowGridlines(this.cbShowGridlines.isSelected());
        config.setShowTitle(this.cbShowTitle.isSelected());
        config.setDomainAxisFontSize(((Double) this.spinDomainFont.getValue()).floatValue());
        config.setRangeAxisFontSize(((Double) this.spinRangeFont.getValue()).floatValue());
        config.setPlotTitleFontSize(((Double) this.spinPlotTitleFont.getValue()).floatValue());
        config.setPlotLegendFontSize(((Double) this.spinPlotLegendFont.getValue()).floatValue());
        config.setDomainAxisLabelFontSize(((Double) this.spinDomainLabelFont.getValue()).floatValue());
        config.setRangeAxisLabelFontSize(((Double) this.spinRangeLabelFont.getValue()).floatValue());
        config.setStrokeWidth(((Double) this.spinStrokeWidth.getValue()).floatValue());
        return config;
    }
}
