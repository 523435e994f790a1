package utilities.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.Species;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plot.settings.TrackStyle;

public class GuiUtilityMethodsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrapTextBreaksAtSpacesWithinTheLimitAndKeepsExistingBreaks() {
		assertEquals("aaa bbb|ccc", GuiUtilityMethods.wrapTextWithNewLine("aaa bbb ccc", 7, "|"));
		// a word longer than the limit gets its own line; existing newlines start a new line
		assertEquals("a|abcdefghij|b|c d", GuiUtilityMethods.wrapTextWithNewLine("a abcdefghij b\nc d", 5, "|"));
		// spaces at a break are dropped rather than starting the next line
		assertEquals("aaa|bbb", GuiUtilityMethods.wrapTextWithNewLine("aaa  bbb", 4, "|"));
	}

	@Test
	public void wrapTextCountsOnlyVisibleHtmlAndNeverBreaksInsideTags() {
		String html = "<html>one <font color=red>two three</font> four";
		// visible: "one two three four" -> lines of at most 10 visible characters
		assertEquals("<html>one <font color=red>two|three</font> four",
				GuiUtilityMethods.wrapTextWithNewLine(html, 10, "|"));
		// plain text is not treated as html: "<" and ">" are ordinary characters
		assertEquals("p <|0.1", GuiUtilityMethods.wrapTextWithNewLine("p < 0.1", 3, "|"));
	}

	@Test
	public void rowsAndComboPanelsKeepTheirPreferredSizesInABoxLayout() {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(5, 0, 100, 1));
		JPanel row = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinner, " label");
		JComboBox comboBox = new JComboBox(new String[] { "a" });
		JPanel combo = GuiUtilityMethods.getComboPanel(comboBox, "Title");
		JPanel inner = GuiUtilityMethods.getInternalComboPanel(new JComboBox(new String[] { "b" }), "Inner");
		JPanel header = GuiUtilityMethods.getPanelWithHeaderLabel(new JComboBox(new String[] { "c" }), "Header");
		// The menus' way of saying "do not grow": a maximum height below the preferred one.
		JPanel capped = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		capped.add(GuiUtilityMethods.getPanelWithHeaderLabel(new JSpinner(), "Capped"));
		capped.setMaximumSize(new Dimension(2000, 20));

		JPanel outer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		outer.add(row);
		outer.add(combo);
		outer.add(inner);
		outer.add(header);
		outer.add(capped);
		outer.setSize(600, 800);
		layout(outer);

		// the spinner keeps its width, and its label follows it at the left
		assertEquals(spinner.getPreferredSize().width, spinner.getWidth());
		Component label = row.getComponent(2);
		assertTrue(label instanceof JLabel);
		assertEquals(3 + spinner.getWidth(), label.getX());
		// nothing is stretched or squeezed vertically, even with free space left over
		assertEquals(row.getPreferredSize().height, row.getHeight());
		assertEquals(combo.getPreferredSize().height, combo.getHeight());
		assertEquals(inner.getPreferredSize().height, inner.getHeight());
		assertEquals(header.getPreferredSize().height, header.getHeight());
		assertEquals(capped.getPreferredSize().height, capped.getHeight());

		// a combo panel made taller by its container (e.g. in a BorderLayout) keeps the combo's height
		combo.setSize(600, 300);
		combo.doLayout();
		assertEquals(comboBox.getPreferredSize().height, comboBox.getHeight());
	}

	@Test
	public void closeFrameClosesTheDialogOnlyWhileItsCloseIsEnabled() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				JPanel content = new JPanel();
				JDialog dialog = new JDialog((Frame) null, "test");
				dialog.add(content);
				dialog.pack();
				dialog.setVisible(true);
				try {
					GuiUtilityMethods.disableCloseOfParentalJDialog(content);
					GuiUtilityMethods.closeFrame(content);
					assertTrue(dialog.isVisible());

					GuiUtilityMethods.enableCloseOfParentalJDialog(content);
					GuiUtilityMethods.closeFrame(content);
					assertFalse(dialog.isVisible());
				} finally {
					dialog.dispose();
				}
			}
		});
	}

	@Test
	public void exportChartWritesAOnePagePdfOfTheGivenSize() throws Exception {
		DefaultPieDataset data = new DefaultPieDataset();
		data.setValue("a", 1);
		JFreeChart chart = ChartFactory.createPieChart("pie", data, false, false, false);
		File file = new File(tmp.getRoot(), "chart.pdf");

		GuiUtilityMethods.exportChart(chart, 300, 200, file);

		PdfReader reader = new PdfReader(file.getPath());
		assertEquals(1, reader.getNumberOfPages());
		Rectangle page = reader.getPageSize(1);
		assertEquals(300f, page.getWidth(), 0.01f);
		assertEquals(200f, page.getHeight(), 0.01f);
		reader.close();
	}

	@Test
	public void miniChartDrawsTheSampleShapeInTheStyleColor() {
		LocationSet ls = new LocationSet("", "", LocationType.Other, null, new SequenceSet(Species.OTHER, "", ""));
		TrackStyle style = new TrackStyle(ls, null, PlotSegmentFormat.Rectangle, false, false, Color.BLUE, null);

		BufferedImage image = GuiUtilityMethods.getMiniChart(style, 200, 26).getChart().createBufferedImage(200, 26);

		// the sample spans the middle of the chart, the edges stay white
		Color middle = new Color(image.getRGB(100, 13));
		assertTrue(middle.toString(), middle.getBlue() > 200 && middle.getRed() < 150 && middle.getGreen() < 150);
		assertEquals(Color.WHITE.getRGB(), image.getRGB(2, 13));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(100, 1));
	}

	/** Lays out the panel and every panel inside it, top down. */
	private static void layout(Component c) {
		c.doLayout();
		if (c instanceof JPanel) {
			for (Component child : ((JPanel) c).getComponents()) {
				layout(child);
			}
		}
	}
}
