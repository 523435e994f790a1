/*
 * Builds a Swing settings panel whose spinners and color choosers start from a default
 * PromoterDrawLayout and can be read back into a new layout at any time. The constructor first
 * creates every control from the held layout's values, then arranges them into titled groups
 * (width, height, fonts, colors, other) stacked top to bottom. getCurrentSettings clones the held
 * layout and overwrites each field that has a control, so fields without a control keep their
 * defaults. No shown code writes to the held layout after construction, so every call starts from
 * the same defaults. The two gradient border colors have no control of their own; they are derived
 * from the chosen gradient colors.
 */
package gui.menus.util.compactPlot;

import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

public class PromoterDrawSettingsTab extends JPanel {
	
	private final JToolTippedSpinner heightForShapesAndNameSpin;
	private final JToolTippedSpinner heightForHashMarksSpin;
	private final JToolTippedSpinner heightForDataSpin;
	private final JToolTippedSpinner heightForNumbersSpin;
	/**
	 * Despite its name, this spinner edits the top of the legend insets (insetsLegendTB.top), not
	 * a height field.
	 */
	private final JToolTippedSpinner heightForGapBetweenPlotAndLegendSpin;
	private final JToolTippedSpinner insetsSectionTopSpin;
	private final JToolTippedSpinner insetsSectionBotSpin;
	private final JToolTippedSpinner numPixelsForNameSpin;
	private final JToolTippedSpinner numPixelsBetweenNameAndLineSpin;
	private final JToolTippedSpinner numPixelsForLineSpin;

	/**
	 * Edits the layout's numPixelsForConnectorArc value.
	 */
	private final JToolTippedSpinner numPixelsForOverlapLink;
	private final JToolTippedSpinner maxNameFontSizeSpin;
	private final JToolTippedSpinner minNameFontSizeSpin;
	private final JToolTippedSpinner maxNumFontSizeSpin;
	private final JToolTippedSpinner minNumFontSizeSpin;
	private final JToolTippedSpinner hashMarkMajorIntervalSpin;
	private final JToolTippedSpinner hashMarkMinorIntervalSpin;
	private final JToolTippedSpinner strandOffsetSpin;
	private final ColorChoicePanel lineColor;
	private final ColorChoicePanel hashColor;
	private final ColorChoicePanel gradColor1;
	private final ColorChoicePanel gradColor2;
	/**
	 * Feeds the layout's geneTextColor field.
	 */
	private final ColorChoicePanel locationNameTextColor;
	private final ColorChoicePanel posTextColor;
	/**
	 * Feeds the layout's posLineColor field.
	 */
	private final ColorChoicePanel dashLineColor;
	private final ColorChoicePanel legendTextColor;
	
	/**
	 * Supplies each control's starting value and serves as the template that getCurrentSettings
	 * clones.
	 */
	private final PromoterDrawLayout layout = new PromoterDrawLayout(); // default settings
	
	protected PromoterDrawSettingsTab () {

		// Arguments are (value, min, max, step) with int values, so these models hold Integer
		// values; SpinnerNumberModel throws IllegalArgumentException if a layout default falls
		// outside its min/max, so changing a default can break construction.
		heightForShapesAndNameSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.heightForShapesAndName, 5, 100, 1));
		heightForHashMarksSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.heightForHashMarks, 0, 100, 1));
		heightForNumbersSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.heightForNumbers, 5, 100, 1));
		// The minimum is 10, so the default legend inset top must be at least 10 or this
		// constructor throws.
		heightForGapBetweenPlotAndLegendSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.insetsLegendTB.top, 10, 100, 1));
		heightForDataSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.heightForData, 5, 150, 1));

		insetsSectionTopSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.insetsSectionOnlyTBused.top, 0, 100, 1));
		insetsSectionBotSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.insetsSectionOnlyTBused.bottom, 0, 100, 1));
		numPixelsForNameSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.numPixelsForName, 10, 200, 1));
		numPixelsBetweenNameAndLineSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.numPixelsBetweenNameAndLine, 0, 100, 1));
		// The longest line may be anywhere from 100 to 2000 pixels wide, in steps of 1.
		numPixelsForLineSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.numPixelsForLine, 100, 2000, 1));

		numPixelsForOverlapLink = new JToolTippedSpinner(new SpinnerNumberModel(layout.numPixelsForConnectorArc, 10, 100, 1));

		// The double literals select the double constructor, so the float layout default is
		// widened and getValue returns Double. Nothing links each min spinner to its max, so a
		// user can set a minimum above the maximum.
		maxNameFontSizeSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.maxNameFontSize, 6., 40., 0.5));
		minNameFontSizeSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.minNameFontSize, 6., 40., 0.5));
		maxNumFontSizeSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.maxNumFontSize, 6., 40., 0.5));
		minNumFontSizeSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.minNumFontSize, 6., 40., 0.5));
		// Major interval steps by 5 with a floor of 5, so it can never be zero; the minor interval
		// below may be 0.
		hashMarkMajorIntervalSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.hashMarkMajorInterval, 5, 1000, 5));
		hashMarkMinorIntervalSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.hashMarkMinorInterval, 0, 1000, 1));
		strandOffsetSpin = new JToolTippedSpinner(new SpinnerNumberModel(layout.strandOffset, 0, 100, 1));

		lineColor = new ColorChoicePanel("Location line color", layout.lineColor);
		hashColor = new ColorChoicePanel("Hash mark color", layout.hashColor);
		gradColor1 = new ColorChoicePanel("Name gradient start color", layout.gradColor1);
		gradColor2 = new ColorChoicePanel("Name background gradient end color", layout.gradColor2);
		locationNameTextColor = new ColorChoicePanel("Name text color", layout.geneTextColor);
		posTextColor = new ColorChoicePanel("Distance (bp) text color", layout.posTextColor);
		dashLineColor = new ColorChoicePanel("Dashed vertical distance line color", layout.posLineColor);
		legendTextColor = new ColorChoicePanel("Legend text color", layout.legendTextColor);

		// initLayout must run after every control above exists, because it adds each one to a
		// panel; the other two init methods are empty.
		initListeners();
		initSettings();
		initLayout();
		
	}

	private void initListeners() {}

	private void initSettings() {}

	private void initLayout () {
		
		// Four rows by two columns with a 2-pixel vertical gap; the seven entries fill row by row
		// and leave the last cell blank.
		JPanel heightPanel = new JPanel (new GridLayout(4,2,0,2));
		heightPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Image height settings (in pixels)"));
		
			// The tooltip goes on the wrapper panel that holds the label and spinner. The text
			// starts with <html>, so Swing renders it as HTML and the "<br>" separator becomes a
			// line break.
			JPanel p1 = GuiUtilityMethods.leftAlignUsingBoxLayout(heightForShapesAndNameSpin, " Height for names");
			p1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The height devoted to the name tag on the right of the Location line "
				+ "(indirectly affecting the maximum font size).  If no data are being plotted, this value also determines the total height "
				+ "of the Location entry (otherwise, the total height is the larger of the name height and data height entries).", 100, "<br>") );
			heightPanel.add(p1);
			
			JPanel p2 = GuiUtilityMethods.leftAlignUsingBoxLayout(heightForDataSpin, " Height for data (if included)");
			p2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If no data are being plotted, this value is ignored.  "
				+ "Otherwise, the value indicates the number of (vertical) pixels devoted to the plotted data.  "
				+ "The total height of the Location entry is the larger of the name height and data height entries.", 100, "<br>") );
			heightPanel.add(p2);

			JPanel p3 = GuiUtilityMethods.leftAlignUsingBoxLayout(insetsSectionTopSpin, " Top inset (per Location)");
			p3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This inset provides some blank space padding "
				+ "between the top of a Location entry and the bottom of the previous Location entry.", 100, "<br>") );
			heightPanel.add(p3);

			JPanel p4 = GuiUtilityMethods.leftAlignUsingBoxLayout(insetsSectionBotSpin, " Bottom inset (per Location)");
			p4.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This inset provides some blank space padding "
				+ "between the bottom of a Location entry and the top of the next Location entry.", 100, "<br>") );
			heightPanel.add(p4);

			JPanel p5 = GuiUtilityMethods.leftAlignUsingBoxLayout(heightForHashMarksSpin, " Height for distance hash marks");
			p5.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sets the height of the major hash marks on the Location line.", 100, "<br>") );
			heightPanel.add(p5);

			JPanel p6 = GuiUtilityMethods.leftAlignUsingBoxLayout(heightForNumbersSpin, " Height for distance numbers");
			p6.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The vertical space available for drawing the distance numbers at the bottom of the plot "
				+ "(indirectly influences the maximum font size).", 100, "<br>") );
			heightPanel.add(p6);

			JPanel p7 = GuiUtilityMethods.leftAlignUsingBoxLayout(heightForGapBetweenPlotAndLegendSpin, " Gap between plot and legend");
			p7.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Provides some blank space padding "
				+ "between the plot and the legend.", 100, "<br>") );
			heightPanel.add(p7);
			
		// The four width entries fill this 2 by 2 grid row by row.
		JPanel widthPanel = new JPanel (new GridLayout(2,2,0,2));
		widthPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Image width settings (in pixels)"));

			JPanel w1 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, 
				numPixelsForLineSpin, " Width for longest Location line");
			w1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This is the primary determinant of the width of the plot, setting the width in pixels "
				+ "for the longest Location line.", 100, "<br>") );
			widthPanel.add(w1);
			
			JPanel w2 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, 
				numPixelsForNameSpin, " Width for Location name");
			w2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The horizontal space provided for drawing the Location name "
				+ "(indirectly influencing the maximum font size).  The width of the shape surrounding the name is equal to this value "
				+ "plus the 'Left inset (for Location name)' entry.", 100, "<br>") );
			widthPanel.add(w2);
			
			JPanel w3 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, 
				numPixelsBetweenNameAndLineSpin, " Left inset (for Location name)");
			w3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The horizontal space between the right edge of the Location line "
				+ "and the Location name.  The width of the shape surrounding the name is equal to this value plus the "
				+ "'Width for Location name' entry.", 100, "<br>") );
			widthPanel.add(w3);
			
			JPanel w4 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, 
				numPixelsForOverlapLink, " Width for overlap link");
			w4.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When two Locations overlap, the plot indicates the overlap by drawing an arc "
				+ "on the right side of the plot linking the two Locations.  This setting determines the horizontal space devoted to the drawing "
				+ "of such arcs.", 100, "<br>") );
			widthPanel.add(w4);
			
		// Each font group puts its min and max spinners side by side in a 1 by 2 grid, with the
		// tooltip on the group panel; trailing glue takes up spare height.
		JPanel fontPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Font size settings");
			JPanel fontNamePanel = new JPanel (new GridLayout(1,2));
			fontNamePanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Location name", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
				fontNamePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, minNameFontSizeSpin, " Minimum size"));
				fontNamePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxNameFontSizeSpin, " Maximum size"));
				fontNamePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sets the minimum and maximum preferred sizes for the Location name font.  "
				+ "The actual size of the font is adjusted (within these boundaries) to fit the shape surrounding the name (see the width/height settings above).", 100, "<br>"));
				fontPanel.add(fontNamePanel);
			JPanel fontNumPanel = new JPanel (new GridLayout(1,2));
			fontNumPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Distance text", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
				fontNumPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, minNumFontSizeSpin, " Minimum size"));
				fontNumPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxNumFontSizeSpin, " Maximum size"));
				fontNumPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sets the minimum and maximum preferred sizes for the distance number text font.  "
				+ "The actual size of the font is adjusted (within these boundaries) to fit the major hash mark interval (see below) as well as the "
				+ "height devoted to the position text (see above).", 100, "<br>"));
				fontPanel.add(fontNumPanel);
			fontPanel.add(Box.createVerticalGlue());
			
		// The eight color choosers fill this 4 by 2 grid exactly, two per row in the order added.
		JPanel colorPanel = new JPanel (new GridLayout(4,2,0,2));
		colorPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Color settings"));
			colorPanel.add(lineColor);
				lineColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Detemines the color of the Location line (and the overlap link arcs).", 100, "<br>"));
			colorPanel.add(hashColor);
				hashColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Detemines the color of the hash marks.", 100, "<br>"));
			colorPanel.add(gradColor1);
				gradColor1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The shape that surrounds the Location name "
				+ "text is shaded from one color to a mostly-transparent version of a second color.  These two colors can be "
				+ "adjusted here.", 100, "<br>"));
			colorPanel.add(gradColor2);
				gradColor2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The shape that surrounds the Location name "
				+ "text is shaded from one color to a mostly-transparent version of a second color.  These two colors can be "
				+ "adjusted here.", 100, "<br>"));
			colorPanel.add(locationNameTextColor);
				locationNameTextColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the color of "
				+ "the Location name text.", 100, "<br>"));
			colorPanel.add(posTextColor);
				posTextColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the color of the distance "
				+ "text at the bottom of the plot.", 100, "<br>"));
			colorPanel.add(dashLineColor);
				dashLineColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the color of the "
				+ "dashed lines that are drawn vertically from the major hash mark intervals.", 100, "<br>"));
			colorPanel.add(legendTextColor);
				legendTextColor.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the color of the "
				+ "legend text.", 100, "<br>"));

		// Only three entries go into this 2 by 2 grid, so one cell stays empty.
		JPanel otherPanel = new JPanel (new GridLayout(2,2,0,2));
		otherPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Other settings"));
			JPanel o1 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, hashMarkMajorIntervalSpin, " Major hash mark interval (bp)");
			o1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the intervals (in base pairs) at which "
				+ "(1) a hash mark is drawn on the Location line, (2) the distance text is written, "
				+ "and (3) a vertical dashed line is drawn on the plot.", 100, "<br>"));
			otherPanel.add(o1);
			JPanel o2 =  GuiUtilityMethods.leftAlignUsingBoxLayout(3, hashMarkMinorIntervalSpin, " Minor hash mark interval (bp)");
			o2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the intervals (in base pairs) at which "
				+ "small hash marks are drawn.", 100, "<br>"));
			otherPanel.add(o2);
			JPanel o3 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, strandOffsetSpin, " Motif match strand offset (pixels)");
			o3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>To indicate whether a Motif match occurred on the "
				+ "plus or minus strand, the shape indicating the match is drawn at a slight offset from the Location line "
				+ "(above for plus strand and below for minus).  This setting determines how large (in pixels) this offset will be.  "
				+ "(Setting the offset to zero centers the shape directly over the line.)", 100, "<br>"));
			otherPanel.add(o3);
		
		// The stacking order (width, height, fonts, colors, other) sets the on-screen order and
		// differs from the order in which the panels are built.
		setLayout(new BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));
		add(widthPanel);
		add(heightPanel);
		add(fontPanel);
		add(colorPanel);
		add(otherPanel);
		// A blank panel with a 2000 by 2000 preferred size goes after the groups; BoxLayout sizes
		// children from their preferred sizes, so this filler claims most of the leftover vertical
		// room below the settings.
		JPanel spaceHolder = new JPanel();
		spaceHolder.setPreferredSize(new Dimension(2000,2000));
		add(spaceHolder);
		add(Box.createVerticalGlue());
		
	}
		
	/**
	 * Returns a new layout and leaves the held defaults as they are. The caller gets the clone
	 * with every control-backed field replaced by the control's current value.
	 */
	public PromoterDrawLayout getCurrentSettings () {
		PromoterDrawLayout copy = layout.clone();
		// These Integer casts depend on the int-based models built in the constructor; switching a
		// model to double values would make the matching cast throw ClassCastException.
		copy.heightForShapesAndName = (Integer) heightForShapesAndNameSpin.getValue();
		copy.heightForData = (Integer) heightForDataSpin.getValue();
		copy.heightForHashMarks = (Integer) heightForHashMarksSpin.getValue();
		copy.heightForNumbers = (Integer) heightForNumbersSpin.getValue();
		copy.insetsLegendTB.top = (Integer) heightForGapBetweenPlotAndLegendSpin.getValue();

		copy.insetsSectionOnlyTBused.top = (Integer) insetsSectionTopSpin.getValue();
		copy.insetsSectionOnlyTBused.bottom = (Integer) insetsSectionBotSpin.getValue();
		copy.numPixelsForName = (Integer) numPixelsForNameSpin.getValue();
		copy.numPixelsBetweenNameAndLine = (Integer) numPixelsBetweenNameAndLineSpin.getValue();
		copy.numPixelsForLine = (Integer) numPixelsForLineSpin.getValue();
		copy.numPixelsForConnectorArc = (Integer) numPixelsForOverlapLink.getValue();

		// Double spinner values are narrowed to the layout's float fields; for example 12.5
		// becomes 12.5f.
		copy.maxNameFontSize = ((Double) maxNameFontSizeSpin.getValue()).floatValue();
		copy.minNameFontSize = ((Double) minNameFontSizeSpin.getValue()).floatValue();
		copy.maxNumFontSize = ((Double) maxNumFontSizeSpin.getValue()).floatValue();
		copy.minNumFontSize = ((Double) minNumFontSizeSpin.getValue()).floatValue();
		copy.hashMarkMajorInterval = (Integer) hashMarkMajorIntervalSpin.getValue();
		copy.hashMarkMinorInterval = (Integer) hashMarkMinorIntervalSpin.getValue();
		copy.strandOffset = (Integer) strandOffsetSpin.getValue();
		
		copy.lineColor = lineColor.getColor();
		copy.hashColor = hashColor.getColor();
		copy.gradColor1 = gradColor1.getColor();
		copy.gradColor2 = gradColor2.getColor(0);
		// Must follow the assignment of gradColor1 above, since it reads it. Color.darker scales
		// each RGB part by 0.7 and keeps alpha, so two calls give about 0.49: (200,100,50) becomes
		// (140,70,35), then (98,49,24).
		copy.gradBorderColor1 = copy.gradColor1.darker().darker();
		// The end border is the chosen end color darkened twice, then passed to changeOpacity with
		// 0.
		copy.gradBorderColor2 = GuiUtilityMethods.changeOpacity(copy.gradColor2.darker().darker(), 0);
		copy.geneTextColor = locationNameTextColor.getColor();
		copy.posTextColor = posTextColor.getColor();
		copy.posLineColor = dashLineColor.getColor();
		copy.legendTextColor = legendTextColor.getColor();

		return copy;
	}
	
}
