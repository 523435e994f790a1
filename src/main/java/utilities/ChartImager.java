package utilities;

import annotations.enums.PrintType;

import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.jfree.chart.JFreeChart;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

/**
 * Class that will cache charts and write to PDF.
 */
public class ChartImager {


	private final Rectangle pageSize;
	private final boolean isVector;
	private final int chartsPerPage;
	private final int numPages;
	private final Insets margins;
	private final float rowSpacer;
	private final float headerHeight;
	private Color headerBgColor = new Color(210,210,210);
	private Color headerTextColor = Color.BLACK;
	private final int maxFontSize = 14;
	private final Font defaultHeaderFont = new Font("SansSerif", Font.PLAIN, maxFontSize);

	private int numPlotsAdded = 0;
	private PdfTemplate currentPdfTemplate = null;
	private final Document document;
	private final PdfWriter writer;
	private final PdfContentByte directContent;


	public ChartImager (File destinationFile, Rectangle pageSize, PrintType printType, int numPages, 
			int imagesPerPage, Insets margins, float rowSpacer, final float headerHeight) throws Exception {
		this.pageSize = pageSize;
		this.isVector = printType.isPlotVectorBased();
		this.numPages = numPages;
		this.chartsPerPage = imagesPerPage;
		this.margins = margins;
		this.rowSpacer = rowSpacer;
		this.headerHeight = headerHeight;

		// PDF-specific objects:
		FileOutputStream out = new FileOutputStream(destinationFile);
		document = new Document(pageSize);
		document.setMargins(margins.left, margins.right, margins.top, margins.bottom);	
		document.setPageCount(numPages);
		writer = PdfWriter.getInstance(document, out);
		document.open();

		// Prepare the font mapper for finding fonts
		FontFactory.registerDirectories();

		// Retrieve the PdfContentByte so we can create a Graphics2D object
		directContent = writer.getDirectContent();

	}

	/**
	 * Will add the provided chart as a vector object if the print type is vector based,
	 * or will render it to a BufferedImage otherwise.  
	 * The chart's size will be automatically sized to fit the current page's constraints and format.
	 * @param chart	The plot to add
	 * @param headerText	The text to use for the plot header
	 */
	public void addChart(JFreeChart chart, String headerText) {
		// At most numPages * chartsPerPage charts fit. On overflow the document is closed before
		// throwing, so the charts already drawn are written out and this instance cannot take
		// more.
		if ( ! (numPlotsAdded < (numPages * chartsPerPage)) ) {
			// Too many charts, cut off:
			flushAndClose();
			throw new IllegalArgumentException("Added too many charts");
		}
		numPlotsAdded++;
		// E.g. with 3 charts per page the 4th chart gives ((4-1) % 3) + 1 = 1 and starts a new
		// page.
		int row = ((numPlotsAdded - 1) % chartsPerPage) + 1;	// one-indexed
		if (row == 1) {
			// One template covers the whole page; every chart of that page is drawn into it and it
			// is placed once the page is full.
			currentPdfTemplate = writer.getDirectContent().
					createTemplate(pageSize.getWidth(), pageSize.getHeight());
			// If not the first plot, start a new page:
			if (numPlotsAdded > 1) {
				// The first page already exists after document.open(), so only later pages are
				// started here.
				document.newPage();
			}
		}
		float yDevotedToMargin = margins.top + margins.bottom;
		float yDevotedToHeaders = headerHeight*chartsPerPage;
		float yDevotedToSpacers = rowSpacer * (chartsPerPage - 1);
		// E.g. page height 792, margins 36 + 36, 3 charts, header 20, spacer 10: (792 - 72 - 20 -
		// 60) / 3 = 640 / 3, about 213.3 per plot.
		float plotHeight = (pageSize.getHeight() - yDevotedToMargin - yDevotedToSpacers - yDevotedToHeaders) / ((float) chartsPerPage);
		float plotWidth = pageSize.getWidth() - (margins.left + margins.right);

		// Now we can create the Graphics2D object that will display the plot:
		Graphics2D g2d = currentPdfTemplate.createGraphics(pageSize.getWidth(), pageSize.getHeight(), new DefaultFontMapper());
		// Here is where we determine the top left corner of the plot box:
		float xOffset = margins.left;
		// Offsets are measured down from the top edge; each earlier row contributes its plot,
		// spacer and header height.
		float yOffset = margins.top + (row - 1)*plotHeight + (row-1)*rowSpacer + (row-1)*headerHeight;
		// The header band spans the full page width, ignoring the side margins.
		Rectangle2D headerBox = new Rectangle2D.Float(0, yOffset, pageSize.getWidth(), headerHeight);
		// Draw header box:
		g2d.setColor(headerBgColor);
		g2d.fill(headerBox);

		// Set the color and font etc:
		g2d.setFont(TextFormattingUtilities.resizeFont(headerText, g2d, defaultHeaderFont, plotWidth, headerHeight, maxFontSize, 8, 0.1f));
		g2d.setColor(headerTextColor);
		TextUtilities.drawAlignedString(headerText, g2d, xOffset, yOffset + (headerHeight / 2.0f) , TextAnchor.CENTER_LEFT);
		yOffset += headerHeight;
		// Finally, we need a Rectangle2D to anticipate where on the page this plot will be placed:
		Rectangle2D drawRectangle = new Rectangle2D.Float(xOffset, yOffset, plotWidth, plotHeight);
		if (isVector)
			chart.draw(g2d, drawRectangle);
		else {
			// The raster path truncates size and position to whole pixels.
			BufferedImage img = chart.createBufferedImage((int)plotWidth, (int)plotHeight);
			g2d.drawImage(img, null, (int)xOffset, (int)yOffset);
		}
		// Clean up the graphics and add the template to the document once the page is full:
		g2d.dispose();
		// Only a filled page is placed here; a partly filled last page is placed by flushAndClose.
		if (row == chartsPerPage) {
			directContent.addTemplate(currentPdfTemplate, 0, 0);
			currentPdfTemplate = null;
		}
	}

	/**
	 * Must call if using this ChartImager class.  It will place any unprinted charts 
	 * onto the pdf and will close the pdf stream.
	 */
	public void flushAndClose() {
		if (currentPdfTemplate != null) {
			// Non-full last page
			directContent.addTemplate(currentPdfTemplate, 0, 0);
			currentPdfTemplate = null;
		}
		// The document is closed before the writer.
		document.close();
		writer.close();
	}


}
