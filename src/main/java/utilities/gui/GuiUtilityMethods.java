package utilities.gui;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.MotifType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.Species;
import annotations.indices.MotifIndex;
import annotations.location.Location;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import gui.main.GUIController;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.components.commonelements.SearchBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SizeRequirements;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import plot.settings.TrackStyle;
import plot.track.painters.BasicTrackPainter;
import plot.track.painters.StackTrackPainter;
import plot.track.polys.DemoDirectionalPoly;
import plot.track.polys.DemoHexagonPoly;
import plot.track.polys.PolygonMaker;
import plot.track.polys.RectanglePoly;
import plot.track.polys.TrackPoly;

import settings.DefaultSettings;
import settings.StaticSettings;

/**
 * Static helpers shared by the menus and plots: box-layout rows and panels, titled borders, combo
 * panels (optionally with a search button), header labels, file prompts, text wrapping, colors,
 * icons, dates, and chart helpers (mini track previews and pdf export).
 *
 * A null title given to a panel helper means the panel gets no border.
 */
public class GuiUtilityMethods {

	/** Title color of the borders around the main sections of a menu. */
	public static final Color TITLED_BORDER_COLOR = new Color(0, 0, 110);
	/** Title color of the borders around sections nested inside another titled section. */
	public static final Color INNER_TITLED_BORDER_COLOR = new Color(90, 90, 90);

	/** Default background of header labels; white text is drawn on it. */
	private static final Color HEADER_LABEL_COLOR = new Color(0, 0, 75);
	/** The two backgrounds alternated by alternatingComponentBackgrounds. */
	private static final Color ALTERNATING_COLOR_1 = new Color(238, 238, 238);
	private static final Color ALTERNATING_COLOR_2 = new Color(222, 222, 230);
	/** Upper end of the mini chart domain (0..60); its sample shapes lie between 5 and 55. */
	private static final double MINI_CHART_X_MAX = 60;

	private static final String DATE_AND_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/*
	 * =====================================================
	 * TEXT
	 * =====================================================
	 */

	/**
	 * Breaks the text into lines of at most maxLineLength characters, breaking only at spaces (a
	 * single word longer than the limit gets a line of its own, and the spaces at a break are
	 * dropped). Existing "\n" breaks are kept. In html text (starting with "&lt;html&gt;") the
	 * tags, e.g. "&lt;font color=red&gt;", do not count towards the length and their inner spaces
	 * are never used as breaks.
	 */
	public static String[] wrapText(String text, int maxLineLength) {
		boolean isHtml = text.regionMatches(true, 0, "<html>", 0, 6);
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n", -1)) {
			List<String> words = splitAtSpaces(paragraph, isHtml);
			StringBuilder line = new StringBuilder(words.get(0));
			int lineLength = getLength(words.get(0), isHtml);
			int spaces = 0;
			for (int i = 1; i < words.size(); i++) {
				String word = words.get(i);
				spaces++;
				// Runs of spaces stay with the word that follows them.
				if (word.isEmpty()) {
					continue;
				}
				int wordLength = getLength(word, isHtml);
				if (lineLength > 0 && lineLength + spaces + wordLength > maxLineLength) {
					lines.add(line.toString());
					line.setLength(0);
					lineLength = 0;
				} else {
					for (int s = 0; s < spaces; s++) {
						line.append(' ');
					}
					lineLength += spaces;
				}
				line.append(word);
				lineLength += wordLength;
				spaces = 0;
			}
			lines.add(line.toString());
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Same as wrapText, with the lines joined by newLine (e.g. "&lt;br&gt;" for html tooltips or
	 * "\n" for dialogs). Example: wrapTextWithNewLine("aaa bbb ccc", 7, "&lt;br&gt;") gives
	 * "aaa bbb&lt;br&gt;ccc".
	 */
	public static String wrapTextWithNewLine(String text, int maxLineLength, String newLine) {
		String[] lines = wrapText(text, maxLineLength);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append(newLine);
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/** The length of the text, not counting "&lt;...&gt;" tags if isHtml. */
	private static int getLength(String text, boolean isHtml) {
		if (!isHtml) {
			return text.length();
		}
		int length = 0;
		boolean inTag = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				inTag = true;
			} else if (c == '>' && inTag) {
				inTag = false;
			} else if (!inTag) {
				length++;
			}
		}
		return length;
	}

	/** Splits at every single space, except (if isHtml) spaces inside a "&lt;...&gt;" tag. */
	private static List<String> splitAtSpaces(String text, boolean isHtml) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean inTag = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' && !inTag) {
				words.add(word.toString());
				word.setLength(0);
				continue;
			}
			if (isHtml && c == '<') {
				inTag = true;
			} else if (c == '>') {
				inTag = false;
			}
			word.append(c);
		}
		words.add(word.toString());
		return words;
	}

	/**
	 * Opening of an html tooltip: the header in bold above a rule. Callers append the body, e.g.
	 * getHtmlHeader("GC Content (%)") + "&lt;b&gt;Track Top&lt;/b&gt;: 100%".
	 */
	public static String getHtmlHeader(String header) {
		return "<html><b>" + header + "</b><hr>";
	}

	/** The current date and time, as "yyyy/MM/dd HH:mm:ss". */
	public static String getDateAndTime() {
		return getDateAndTime(new Date());
	}

	/** The given date and time, as "yyyy/MM/dd HH:mm:ss". */
	public static String getDateAndTime(Date date) {
		return new SimpleDateFormat(DATE_AND_TIME_FORMAT).format(date);
	}

	/*
	 * =====================================================
	 * COLORS, ICONS, GRAPHICS
	 * =====================================================
	 */

	/**
	 * The same color with the given alpha (0 transparent to 255 opaque); the color's own alpha is
	 * replaced.
	 */
	public static Color changeOpacity(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/** A copy of the icon scaled to width x height pixels. */
	public static ImageIcon rescaleIcon(ImageIcon icon, int width, int height) {
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	/** Switches on anti-aliasing (shapes and text) and quality rendering. */
	public static void setGraphicsRenderingHints(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * The given fraction of the usable screen area (the screen without task bars). For example,
	 * 0.9 of 1920x1040 gives 1728x936.
	 */
	public static Dimension getMaximumDimension(double fraction) {
		java.awt.Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		return new Dimension((int) (bounds.width * fraction), (int) (bounds.height * fraction));
	}

	/*
	 * =====================================================
	 * BORDERS AND LABELS
	 * =====================================================
	 */

	/** Border of a main section: an etched line with a bold title in TITLED_BORDER_COLOR. */
	public static TitledBorder getTitledBorder(String title) {
		return getTitledBorder(title, TITLED_BORDER_COLOR);
	}

	/** Border of a main section: an etched line with a bold title in the given color. */
	public static TitledBorder getTitledBorder(String title, Color titleColor) {
		TitledBorder border = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), title);
		border.setTitleColor(titleColor);
		Font font = new JLabel().getFont();
		border.setTitleFont(font.deriveFont(Font.BOLD));
		return border;
	}

	/** Lighter border for sub-sections: a thin gray line with a plain title in TITLED_BORDER_COLOR. */
	public static TitledBorder getSimpleTitledBorder(String title) {
		return getSimpleTitledBorder(title, TITLED_BORDER_COLOR);
	}

	/** Lighter border for sub-sections: a thin gray line with a plain title in the given color. */
	public static TitledBorder getSimpleTitledBorder(String title, Color titleColor) {
		TitledBorder border = new TitledBorder(new LineBorder(Color.LIGHT_GRAY, 1), title);
		border.setTitleColor(titleColor);
		return border;
	}

	/** Titled border for panels with the dark background of the data browser: white title. */
	public static TitledBorder getDataBrowserTitledBorder(String title) {
		return getTitledBorder(title, Color.WHITE);
	}

	/** A bold white label on a dark blue background. */
	public static JLabel getHeaderLabel(String text) {
		return getHeaderLabel(text, HEADER_LABEL_COLOR);
	}

	/** A bold white label on the given (dark) background. */
	public static JLabel getHeaderLabel(String text, Color background) {
		JLabel label = new JLabel(text);
		label.setOpaque(true);
		// Lets the Substance look and feel show the background at full strength.
		label.putClientProperty("substancelaf.colorizationFactor", 1.0);
		label.setBackground(background);
		label.setForeground(Color.WHITE);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(1, 3, 1, 3));
		return label;
	}

	/** The component below a header label with the default header color. */
	public static JPanel getPanelWithHeaderLabel(JComponent component, String headerText) {
		return getPanelWithHeaderLabel(component, HEADER_LABEL_COLOR, headerText);
	}

	/**
	 * The component below a header label with the given background, in a panel that does not grow
	 * taller than its preferred height.
	 */
	public static JPanel getPanelWithHeaderLabel(JComponent component, Color headerColor, String headerText) {
		JPanel panel = getFixedHeightPanel();
		panel.setLayout(new BorderLayout());
		panel.add(getHeaderLabel(headerText, headerColor), BorderLayout.NORTH);
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	/** The combo and its search button below a header label with the default header color. */
	public static <T> JPanel getPanelWithHeaderLabelGenericSearch(GenericConditionalComboBox<T, ?> combo, String headerText) {
		return getPanelWithHeaderLabel(getComboWithSearchRow(combo), headerText);
	}

	/** A label showing the animated loading icon, centered. */
	public static JLabel createLoadingLabel() {
		JLabel label = new JLabel(StaticSettings.ICON_LOADING);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);
		return label;
	}

	/*
	 * =====================================================
	 * BOX LAYOUT PANELS
	 * =====================================================
	 */

	/**
	 * A panel laying its components out top to bottom. A component given a maximum height below
	 * its preferred height (the menus' way of saying it must not grow) keeps its preferred height
	 * here, so it is not cut short when its neighbours cannot grow either.
	 */
	public static JPanel getBasicBoxLayoutPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new PageAxisLayout(panel));
		return panel;
	}

	/** BoxLayout along PAGE_AXIS that takes a maximum height below the preferred one as the preferred. */
	private static class PageAxisLayout extends BoxLayout {

		PageAxisLayout(Container target) {
			super(target, BoxLayout.PAGE_AXIS);
		}

		@Override
		public Dimension maximumLayoutSize(Container target) {
			Dimension max = super.maximumLayoutSize(target);
			Dimension pref = preferredLayoutSize(target);
			return new Dimension(Math.max(max.width, pref.width), Math.max(max.height, pref.height));
		}

		/**
		 * Lays out as BoxLayout does; then, if that cut a component with a set maximum size short
		 * of its preferred height although all preferred heights fit, the heights are shared out
		 * again with no maximum below the preferred height.
		 */
		@Override
		public void layoutContainer(Container target) {
			super.layoutContainer(target);
			boolean cut = false;
			for (Component c : target.getComponents()) {
				cut |= c.isVisible() && c.isMaximumSizeSet() && c.getHeight() < c.getPreferredSize().height;
			}
			if (!cut) {
				return;
			}
			int n = target.getComponentCount();
			Insets in = target.getInsets();
			int height = target.getHeight() - in.top - in.bottom;
			SizeRequirements[] ys = new SizeRequirements[n];
			long totalPref = 0;
			for (int i = 0; i < n; i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					ys[i] = new SizeRequirements();
					continue;
				}
				int pref = c.getPreferredSize().height;
				totalPref += pref;
				ys[i] = new SizeRequirements(pref, pref, Math.max(pref, c.getMaximumSize().height), c.getAlignmentY());
			}
			if (totalPref > height) {
				return;
			}
			int[] offsets = new int[n];
			int[] spans = new int[n];
			SizeRequirements.calculateTiledPositions(height, null, ys, offsets, spans);
			for (int i = 0; i < n; i++) {
				Component c = target.getComponent(i);
				c.setBounds(c.getX(), in.top + offsets[i], c.getWidth(), spans[i]);
			}
		}
	}

	/** A top to bottom panel inside a main section border (none if title is null). */
	public static JPanel getBasicBoxLayoutPanel(String title) {
		return getBasicBoxLayoutPanel(title, TITLED_BORDER_COLOR);
	}

	/** A top to bottom panel inside a main section border with the given title color. */
	public static JPanel getBasicBoxLayoutPanel(String title, Color titleColor) {
		JPanel panel = getBasicBoxLayoutPanel();
		if (title != null) {
			panel.setBorder(getTitledBorder(title, titleColor));
		}
		return panel;
	}

	/** A top to bottom panel inside a sub-section border with the given title color. */
	public static JPanel getOtherBoxLayoutPanel(String title, Color titleColor) {
		JPanel panel = getBasicBoxLayoutPanel();
		if (title != null) {
			panel.setBorder(getSimpleTitledBorder(title, titleColor));
		}
		return panel;
	}

	/** A top to bottom panel for nesting in a titled section: inner sub-section border. */
	public static JPanel getBasicInternalBoxLayoutPanel(String title) {
		return getOtherBoxLayoutPanel(title, INNER_TITLED_BORDER_COLOR);
	}

	/** A panel laying its components out left to right. */
	public static JPanel getBasicLineAxisBoxLayoutPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		return panel;
	}

	/** A left to right panel inside a main section border (none if title is null). */
	public static JPanel getBasicLineAxisBoxLayoutPanel(String title) {
		JPanel panel = getBasicLineAxisBoxLayoutPanel();
		if (title != null) {
			panel.setBorder(getTitledBorder(title));
		}
		return panel;
	}

	/** A left to right panel for nesting in a titled section (no border if title is null). */
	public static JPanel getBasicLineAxisInternalBoxLayoutPanel(String title) {
		JPanel panel = getBasicLineAxisBoxLayoutPanel();
		if (title != null) {
			panel.setBorder(getSimpleTitledBorder(title, INNER_TITLED_BORDER_COLOR));
		}
		return panel;
	}

	/**
	 * Adds a filler to the box layout panel that can take any amount of free space, so the
	 * components added before it stay packed at the top (or left) rather than being stretched.
	 */
	public static void addGreedySpacer(JPanel panel) {
		panel.add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE)));
	}

	/**
	 * A left to right row with the components packed to the left. Spinners and combo boxes keep
	 * their preferred width, and the row keeps its preferred height.
	 */
	public static JPanel leftAlignUsingBoxLayout(Component... components) {
		JPanel row = getRowPanel();
		for (Component c : components) {
			row.add(fixWidth(c));
		}
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/** The component followed by a label, packed to the left (e.g. a spinner and " Width"). */
	public static JPanel leftAlignUsingBoxLayout(JComponent component, String label) {
		return leftAlignUsingBoxLayout(component, new JLabel(label));
	}

	/** A label followed by the component, packed to the left (e.g. "Y-min: " and a spinner). */
	public static JPanel leftAlignUsingBoxLayout(String label, JComponent component) {
		return leftAlignUsingBoxLayout(new JLabel(label), component);
	}

	/** The component and its label, packed to the left after an indent of indent pixels. */
	public static JPanel leftAlignUsingBoxLayout(int indent, JComponent component, String label) {
		return leftAlignUsingBoxLayout(Box.createHorizontalStrut(indent), component, new JLabel(label));
	}

	/**
	 * The component and its label after an indent of indent pixels, then a gap of gap pixels and
	 * a second component, all packed to the left.
	 */
	public static JPanel leftAlignUsingBoxLayout(int indent, JComponent component, String label, int gap, JComponent secondComponent) {
		return leftAlignUsingBoxLayout(Box.createHorizontalStrut(indent), component, new JLabel(label),
				Box.createHorizontalStrut(gap), secondComponent);
	}

	/** A left to right row with the components in the middle. */
	public static JPanel centerAlignUsingBoxLayout(Component... components) {
		JPanel row = getRowPanel();
		row.add(Box.createHorizontalGlue());
		for (Component c : components) {
			row.add(fixWidth(c));
		}
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/** A label followed by the component, in the middle of a left to right row. */
	public static JPanel centerAlignUsingBoxLayout(String label, JComponent component) {
		return centerAlignUsingBoxLayout(new JLabel(label), component);
	}

	/** A top to bottom panel with the component in the vertical middle. */
	public static JPanel verticalCenterAlignUsingBoxLayout(JComponent component) {
		JPanel panel = getBasicBoxLayoutPanel();
		panel.add(Box.createVerticalGlue());
		panel.add(component);
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	/** The check box packed to the left of a row. */
	public static JPanel getCheckBoxPanelLeftAligned(JCheckBox checkBox) {
		return leftAlignUsingBoxLayout(checkBox);
	}

	/** The check box packed to the left of a row after an indent of indent pixels. */
	public static JPanel getCheckBoxPanelLeftAligned(int indent, JCheckBox checkBox) {
		return leftAlignUsingBoxLayout(Box.createHorizontalStrut(indent), checkBox);
	}

	/** A left to right panel that does not grow taller than its preferred height. */
	private static JPanel getRowPanel() {
		JPanel row = getFixedHeightPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		return row;
	}

	/**
	 * A panel no taller than its preferred height and no wider than DEFAULT_MAX_MENU_WIDTH, so a
	 * box layout does not stretch it vertically; a maximum size set on it takes precedence.
	 */
	private static JPanel getFixedHeightPanel() {
		return new JPanel() {
			@Override
			public Dimension getMaximumSize() {
				if (isMaximumSizeSet()) {
					return super.getMaximumSize();
				}
				return new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, getPreferredSize().height);
			}
		};
	}

	/** Spinners and combo boxes would stretch across a box layout row; they keep their width. */
	private static Component fixWidth(Component c) {
		if ((c instanceof JSpinner || c instanceof JComboBox) && !c.isMaximumSizeSet()) {
			c.setMaximumSize(c.getPreferredSize());
		}
		return c;
	}

	/**
	 * Gives the panels inside the panel alternating backgrounds, so neighbouring sections stand
	 * apart. Other children (e.g. glue) are left as they are.
	 */
	public static void alternatingComponentBackgrounds(JPanel panel) {
		int count = 0;
		for (Component c : panel.getComponents()) {
			if (c instanceof JPanel) {
				JPanel p = (JPanel) c;
				p.setOpaque(true);
				// Lets the Substance look and feel show the background at full strength.
				p.putClientProperty("substancelaf.colorizationFactor", 1.0);
				p.setBackground(count % 2 == 0 ? ALTERNATING_COLOR_1 : ALTERNATING_COLOR_2);
				count++;
			}
		}
	}

	/**
	 * A viewport that, while opaque, shows the text faintly in its lower right corner, below the
	 * rows of its view (e.g. "Filter ON" behind a filtered table).
	 */
	public static JViewport createCustomViewport(final String text) {
		return new JViewport() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (!isOpaque()) {
					return;
				}
				Graphics2D g2 = (Graphics2D) g.create();
				setGraphicsRenderingHints(g2);
				g2.setFont(getFont().deriveFont(Font.BOLD, 20f));
				g2.setColor(changeOpacity(Color.RED, 90));
				FontMetrics fm = g2.getFontMetrics();
				int x = getWidth() - fm.stringWidth(text) - 10;
				int y = getHeight() - fm.getDescent() - 6;
				g2.drawString(text, x, y);
				g2.dispose();
			}
		};
	}

	/*
	 * =====================================================
	 * COMBO PANELS
	 * =====================================================
	 */

	/** The combo box alone in a panel, without border. */
	public static JPanel getComboPanel(JComboBox combo) {
		return getComboPanel(combo, null, TITLED_BORDER_COLOR);
	}

	/** The combo box in a panel with a main section border (none if title is null). */
	public static JPanel getComboPanel(JComboBox combo, String title) {
		return getComboPanel(combo, title, TITLED_BORDER_COLOR);
	}

	/**
	 * The combo box in a panel with a main section border whose title has the given color. The
	 * combo keeps its preferred height at the top should the panel be made taller.
	 */
	private static JPanel getComboPanel(JComboBox combo, String title, Color titleColor) {
		JPanel panel = getFixedHeightPanel();
		panel.setLayout(new BorderLayout());
		panel.add(combo, BorderLayout.NORTH);
		return finishComboPanel(panel, title, titleColor);
	}

	public static JPanel getComboPanel(GenericComboBox<?> combo, String title) {
		return getComboPanel(combo.getJComboBox(), title);
	}

	public static JPanel getComboPanel(GenericComboBox<?> combo, String title, Color titleColor) {
		return getComboPanel(combo.getJComboBox(), title, titleColor);
	}

	public static JPanel getComboPanel(GenericConditionalComboBox<?, ?> combo, String title) {
		return getComboPanel(combo.getJComboBox(), title);
	}

	/** The check box (e.g. "use this") left of the combo box, in a titled panel. */
	public static JPanel getComboPanel(JCheckBox checkBox, JComboBox combo, String title) {
		return getComboRowPanel(title, TITLED_BORDER_COLOR, checkBox, combo);
	}

	public static JPanel getComboPanel(JCheckBox checkBox, GenericConditionalComboBox<?, ?> combo, String title) {
		return getComboPanel(checkBox, combo.getJComboBox(), title);
	}

	/** The button (e.g. "add new") left of the combo box, in a titled panel. */
	public static JPanel getComboPanel(JButton button, JComboBox combo, String title) {
		return getComboRowPanel(title, TITLED_BORDER_COLOR, button, combo);
	}

	/** Like getComboPanel(button, combo, title), with a tooltip on the panel (none if null). */
	public static JPanel getButtonThenComboPanel(JButton button, JComboBox combo, String title, String tooltip) {
		JPanel panel = getComboPanel(button, combo, title);
		if (tooltip != null) {
			panel.setToolTipText(tooltip);
		}
		return panel;
	}

	/** The button, then the check box, then the combo box, in a titled panel with a tooltip. */
	public static JPanel getButtonCheckboxThenComboPanel(JButton button, JCheckBox checkBox, JComboBox combo, String title, String tooltip) {
		JPanel panel = getComboRowPanel(title, TITLED_BORDER_COLOR, button, checkBox, combo);
		if (tooltip != null) {
			panel.setToolTipText(tooltip);
		}
		return panel;
	}

	/**
	 * The combo box in a panel for nesting in a titled section (no border if title is null); as
	 * in getComboPanel the combo keeps its preferred height.
	 */
	public static JPanel getInternalComboPanel(JComboBox combo, String title) {
		JPanel panel = getFixedHeightPanel();
		panel.setLayout(new BorderLayout());
		panel.add(combo, BorderLayout.NORTH);
		if (title != null) {
			panel.setBorder(getSimpleTitledBorder(title, INNER_TITLED_BORDER_COLOR));
		}
		return panel;
	}

	/** The check box left of the combo box, in a panel for nesting in a titled section. */
	public static JPanel getInternalComboPanel(JCheckBox checkBox, JComboBox combo, String title) {
		return getComboRowPanel(title, INNER_TITLED_BORDER_COLOR, checkBox, combo);
	}

	/**
	 * The combo box and a search button in a left to right titled panel (components added later
	 * at index 0 come before the combo). The button opens a search box over the entries the combo
	 * currently shows and selects the entry clicked there.
	 */
	public static <T> JPanel getComboPanelWithSearch(GenericConditionalComboBox<T, ?> combo, String title) {
		return getComboPanelWithSearch(combo, title, false);
	}

	/** As getComboPanelWithSearch(combo, title); if isInternal the border suits a nested section. */
	public static <T> JPanel getComboPanelWithSearch(GenericConditionalComboBox<T, ?> combo, String title, boolean isInternal) {
		JPanel panel = getComboWithSearchRow(combo);
		return finishSearchPanel(panel, title, isInternal);
	}

	public static <T> JPanel getComboPanelWithSearch(GenericComboBox<T> combo, String title, boolean isInternal) {
		JPanel panel = getComboWithSearchRow(combo);
		return finishSearchPanel(panel, title, isInternal);
	}

	/** The combo box and a button that searches its entries and selects the one clicked. */
	public static <T> JPanel getComboPanelWithSearchSelectButton(GenericComboBox<T> combo, String title) {
		return getComboPanelWithSearch(combo, title, false);
	}

	public static <T> JPanel getComboPanelWithSearchSelectButton(GenericComboBox<T> combo, String title, boolean isInternal) {
		return getComboPanelWithSearch(combo, title, isInternal);
	}

	/** The check box, the combo box and its search button, in a left to right titled panel. */
	public static <T> JPanel getCheckboxComboPanelWithSearch(JCheckBox checkBox, GenericConditionalComboBox<T, ?> combo, String title, boolean isInternal) {
		JPanel panel = getComboWithSearchRow(combo);
		panel.add(checkBox, 0);
		return finishSearchPanel(panel, title, isInternal);
	}

	/** Left to right: the components, each combo stretching to take the free width. */
	private static JPanel getComboRowPanel(String title, Color titleColor, Component... components) {
		JPanel panel = getRowPanel();
		for (Component c : components) {
			panel.add(c);
		}
		return finishComboPanel(panel, title, titleColor);
	}

	private static JPanel finishComboPanel(JPanel panel, String title, Color titleColor) {
		if (title != null) {
			panel.setBorder(getTitledBorder(title, titleColor));
		}
		return panel;
	}

	private static JPanel finishSearchPanel(JPanel panel, String title, boolean isInternal) {
		if (title != null) {
			panel.setBorder(isInternal ? getSimpleTitledBorder(title, INNER_TITLED_BORDER_COLOR) : getTitledBorder(title));
		}
		return panel;
	}

	private static <T> JPanel getComboWithSearchRow(final GenericConditionalComboBox<T, ?> combo) {
		final JButton searchButton = getSearchButton(combo.getJComboBox());
		searchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				T selected = searchForItem(combo.getCurrentVisibileObjectsInComboSorted());
				if (selected != null) {
					combo.setObjectAsSelected(selected);
				}
			}
		});
		return getSearchRow(combo.getJComboBox(), searchButton);
	}

	private static <T> JPanel getComboWithSearchRow(final GenericComboBox<T> combo) {
		final JButton searchButton = getSearchButton(combo.getJComboBox());
		searchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				T selected = searchForItem(combo.getSortedObjects());
				if (selected != null) {
					combo.setObjectAsSelected(selected);
				}
			}
		});
		return getSearchRow(combo.getJComboBox(), searchButton);
	}

	private static JPanel getSearchRow(JComboBox combo, JButton searchButton) {
		JPanel row = getRowPanel();
		row.add(combo);
		row.add(searchButton);
		return row;
	}

	/**
	 * A search button that is enabled whenever the combo box is. Its icon is scaled to 16x16, as
	 * for the other small buttons beside combo boxes, so the row keeps the combo's height.
	 */
	private static JButton getSearchButton(final JComboBox combo) {
		final JButton searchButton = new JButton(rescaleIcon(StaticSettings.ICON_SEARCH, 16, 16));
		searchButton.setToolTipText("Search the entries of the pull-down menu");
		searchButton.setEnabled(combo.isEnabled());
		combo.addPropertyChangeListener("enabled", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				searchButton.setEnabled(combo.isEnabled());
			}
		});
		return searchButton;
	}

	/**
	 * Opens a modal single-selection search box over the items and returns the item clicked
	 * there, or null if the box was closed without a choice.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T searchForItem(List<T> items) {
		SearchBox<T> searchBox = new SearchBox<T>((T[]) items.toArray());
		GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Search");
		return searchBox.getSelectedItem();
	}

	/**
	 * A spinner for motif score cutoffs, starting at the cutoff recommended for the motifs in the
	 * index: the affinity (PSAM) range when the index holds only affinity motifs, the frequency
	 * (PSFM) range otherwise.
	 */
	public static JToolTippedSpinner getMotifCutoffSpinner() {
		MotifIndex index = MotifIndex.getInstance();
		boolean onlyAffinity = !index.containsPSFM() && index.containsPSAM();
		return getMotifCutoffSpinner(onlyAffinity ? MotifType.AffinityMotif : MotifType.FrequencyMotif);
	}

	/**
	 * A spinner for score cutoffs of the motif type, starting at its default cutoff: LOD scores
	 * -5..99 in steps of 0.1 for frequency motifs, 0..1 in steps of 0.01 for affinity motifs.
	 */
	public static JToolTippedSpinner getMotifCutoffSpinner(MotifType type) {
		if (type == MotifType.AffinityMotif) {
			return new JToolTippedSpinner(new SpinnerNumberModel(DefaultSettings.DEFAULT_PSAM_CUTOFF, 0.0, 1.0, 0.01));
		}
		return new JToolTippedSpinner(new SpinnerNumberModel(DefaultSettings.DEFAULT_PSFM_CUTOFF, -5.0, 99.0, 0.1));
	}

	/*
	 * =====================================================
	 * WINDOWS AND FILES
	 * =====================================================
	 */

	/**
	 * Asks the window holding the component to close, exactly as its close button would: the
	 * window's listeners decide (a dialog set to do nothing on close stays open unless one of
	 * its listeners allows it). Nothing happens if the component is not in a window.
	 */
	public static void closeFrame(Component component) {
		Window window = (component instanceof Window) ? (Window) component : SwingUtilities.getWindowAncestor(component);
		if (window != null) {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		}
	}

	/** Keeps the dialog holding the component from closing (e.g. while a task runs). */
	public static void disableCloseOfParentalJDialog(Component component) {
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window instanceof JDialog) {
			((JDialog) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}

	/** Lets the dialog holding the component close again (hiding it, the dialog default). */
	public static void enableCloseOfParentalJDialog(Component component) {
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window instanceof JDialog) {
			((JDialog) window).setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		}
	}

	/** Asks for a file to save to; null if cancelled. */
	public static File promptUserForSaveFile(Component parent) {
		JFileChooser fc = new MyFileChooser();
		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fc.getSelectedFile();
	}

	/** Asks for a directory to save into; null if cancelled. */
	public static File promptUserForSaveDirectory(Component parent) {
		JFileChooser fc = new MyFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fc.getSelectedFile();
	}

	/** Asks for a file to open, with the given dialog title; null if cancelled. */
	public static File promptUserForOpenFile(Component parent, String dialogTitle) {
		JFileChooser fc = new MyFileChooser();
		fc.setDialogTitle(dialogTitle);
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fc.getSelectedFile();
	}

	/**
	 * True if the file does not exist yet, or if it exists and the user chooses to overwrite it;
	 * false if the user cancels.
	 */
	public static boolean fileOverwriteOkOrNotNeeded(File file, Component parent) {
		if (!file.exists()) {
			return true;
		}
		Object[] options = { "Overwrite", "Cancel" };
		int n = JOptionPane.showOptionDialog(parent,
				"A file with this name already exists.  Overwrite?",
				"OVERWRITE FILE", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options,
				options[1]);
		return n == 0;
	}

	/**
	 * Tells the user the file (or directory) was saved. On Windows the user is asked whether to
	 * open the folder (the directory itself, or the file's containing folder) in the explorer.
	 */
	public static void checkIfUserWantsToOpenDirectory(File saved, Component parent) {
		if (!System.getProperty("os.name").startsWith("Windows")) {
			JOptionPane.showMessageDialog(parent, "File saved.", "", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Object[] options = { "Yes", "No" };
		int n = JOptionPane.showOptionDialog(parent, "File saved.  Open Folder?", "",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		if (n != 0) {
			return;
		}
		File dir = saved.isDirectory() ? saved : saved.getParentFile();
		boolean success = false;
		if (dir != null && dir.isDirectory()) {
			try {
				Runtime.getRuntime().exec(new String[] { "explorer.exe", dir.getPath() });
				success = true;
			} catch (IOException e) {
				Logger.getLogger("log").log(Level.SEVERE, "Could not open folder", e);
			}
		}
		if (!success) {
			JOptionPane.showMessageDialog(parent, "Could not open folder.", "", JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	 * =====================================================
	 * CHARTS AND IMAGES
	 * =====================================================
	 */

	/**
	 * Writes the chart as a vector pdf of one page of width x height points.
	 *
	 * @throws IOException if the file cannot be written or the pdf cannot be made
	 */
	public static void exportChart(JFreeChart chart, int width, int height, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Document document = new Document(new Rectangle(width, height));
		try {
			PdfWriter writer;
			try {
				writer = PdfWriter.getInstance(document, out);
			} catch (DocumentException e) {
				throw new IOException("PDF error: " + e.getMessage());
			}
			document.open();
			PdfContentByte cb = writer.getDirectContent();
			PdfTemplate template = cb.createTemplate(width, height);
			Graphics2D g2 = template.createGraphics(width, height, new DefaultFontMapper());
			chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
			g2.dispose();
			cb.addTemplate(template, 0, 0);
		} finally {
			// Closing the document also closes the stream; the stream is closed directly if the
			// document never opened.
			if (document.isOpen()) {
				document.close();
			} else {
				out.close();
			}
		}
	}

	/** An image of the table as shown, with its column header above the rows. */
	public static BufferedImage createImageFromTable(JTable table) {
		JTableHeader header = table.getTableHeader();
		int headerHeight = header.getHeight();
		int width = Math.max(table.getWidth(), header.getWidth());
		BufferedImage image = new BufferedImage(width, headerHeight + table.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		header.paint(g2);
		g2.translate(0, headerHeight);
		table.paint(g2);
		g2.dispose();
		return image;
	}

	/**
	 * A small chart of width x height pixels showing sample shapes drawn in the track style:
	 * its shape, color (or color gradient), stacking and strand display. For the standard shapes
	 * and alignment tracks.
	 */
	public static ChartPanel getMiniChart(TrackStyle style, int width, int height) {
		NumberAxis xAxis = new NumberAxis();
		xAxis.setRange(0, MINI_CHART_X_MAX);
		xAxis.setVisible(false);
		NumberAxis yAxis = new NumberAxis();
		yAxis.setRange(0, 1);
		yAxis.setVisible(false);

		XYPlot plot = new XYPlot(new XYSeriesCollection(), xAxis, yAxis, new XYLineAndShapeRenderer(true, false));
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		plot.setOutlineVisible(false);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setInsets(RectangleInsets.ZERO_INSETS);
		plot.setAxisOffset(RectangleInsets.ZERO_INSETS);
		plot.addAnnotation(getMiniChartPainter(style));

		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint(Color.WHITE);
		chart.setPadding(RectangleInsets.ZERO_INSETS);

		// Minimum draw sizes of 1 keep the chart from being drawn larger and scaled down.
		ChartPanel panel = new ChartPanel(chart, width, height, 1, 1, 10000, 10000, true, false, false, false, false, false);
		panel.setPreferredSize(new Dimension(width, height));
		return panel;
	}

	/** The painter of the mini chart, holding sample shapes between y 0.2 and 0.8. */
	private static BasicTrackPainter getMiniChartPainter(TrackStyle style) {
		PlotSegmentFormat format = style.getSegmentFormat();
		Color color = style.getColor();
		Paint borderPaint = style.isEditMode() ? Color.DARK_GRAY : color;
		Paint fillPaint;
		if (style.isEditOrGradientMode()) {
			ColorGradient cg = style.getOptionalEditOrColorModeGradient();
			fillPaint = new GradientPaint(0f, 2f, cg.getMinColor(), 6f, 8f, cg.getMaxColor(), true);
		} else {
			fillPaint = changeOpacity(color, 170);
		}

		PolygonMaker pm;
		switch (format) {
			case DirectionalRectangle:
			case DirectionalAxis:
				pm = new DemoDirectionalPoly();
				break;
			case Hexagon:
				pm = new DemoHexagonPoly();
				break;
			default:
				pm = new RectanglePoly();
				break;
		}
		boolean axisStyle = format == PlotSegmentFormat.DirectionalAxis;
		boolean stack = style.isStackTrack();

		// Placeholder sequence for the sample locations
		Sequence fakeSeq = new Sequence("", new SequenceSet(Species.OTHER, "", ""), 1000);
		List<TrackPoly> polys = new ArrayList<TrackPoly>();
		if (stack) {
			// three overlapping shapes need two stack rows
			int[][] spans = { { 9, 27 }, { 33, 51 }, { 15, 45 } };
			for (int[] span : spans) {
				polys.add(new TrackPoly(new Location(span[0], span[1], true, fakeSeq), "", fillPaint, borderPaint));
				if (axisStyle) {
					polys.add(new TrackPoly(new Location(span[0], span[1], false, fakeSeq), "", fillPaint, borderPaint));
				}
			}
		} else if (axisStyle) {
			polys.add(new TrackPoly(new Location(9, 35, true, fakeSeq), "", fillPaint, borderPaint));
			polys.add(new TrackPoly(new Location(25, 51, false, fakeSeq), "", fillPaint, borderPaint));
		} else if (format == PlotSegmentFormat.TrackAlign) {
			TrackPoly tp = new TrackPoly(new Location(5, 55, true, fakeSeq), "", fillPaint, fillPaint);
			tp.setText("ALIGNMENT");
			polys.add(tp);
		} else {
			polys.add(new TrackPoly(new Location(5, 55, true, fakeSeq), "", fillPaint, borderPaint));
		}

		BasicTrackPainter painter;
		if (stack) {
			painter = new StackTrackPainter(borderPaint, fillPaint, 2, 0.8, 0.2, null, 0, -1, pm, axisStyle, false);
		} else {
			painter = new BasicTrackPainter(borderPaint, fillPaint, 0.8, 0.2, null, 0, -1, pm, axisStyle);
		}
		painter.addTrackPolys(polys);
		return painter;
	}
}
