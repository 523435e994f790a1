/*
 * Swing panel that draws motif-scoring results for a list of annotation sets as two JFreeChart
 * plots. The score plot shows, for each set, the fraction of locations passing at each motif
 * score. An optional second axis on that plot shows -log10 p-values against a control. The second
 * plot pairs the query set's pass fractions with each other set's, point by point. The constructor
 * builds the charts, one series per entry of orderedSeries, and a clickable colour legend; callers
 * then feed data through addScorePlotData, which also rebuilds any ROC series that have become
 * computable.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.MotifScoreType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.motifs.ScorableSeq;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.PdfFromChartPanelScript;

import gui.main.GUIController;
import gui.menus.components.commonelements.ResizableFontJLabel;
import gui.menus.components.commonelements.WidthHeightPanel;

import io.database.DatabaseFetcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import belbefen.ColorUtil;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class RocResultPlots extends JPanel{
	/**
	 * Both charts and their panels are created once in the constructor and reused for hover
	 * highlighting, key actions and PDF export.
	 */
	private final JFreeChart rocPlot, scorePlot;
	private final ChartPanel rocPanel, scorePanel;
	/**
	 * Kept so a legend removed by setLegendVisible(false) can be added back later.
	 */
	private final LegendTitle rocLegend, scoreLegend;
	private final XYLineAndShapeRenderer rocRenderer, scoreRenderer, ctrlRenderer;
	private final XYSeriesCollection rocDataset, scoreDataset, ctrlDataset;
	private final List<Annotated> orderedSeries;
	/**
	 * Indexed like orderedSeries: dataAdded marks sets whose score data has arrived, rocDataAdded
	 * marks sets whose ROC series has been built, so each ROC series is filled exactly once.
	 */
	private final boolean[] dataAdded, rocDataAdded;
	/**
	 * Position of the query in orderedSeries; it selects the series every ROC curve is paired
	 * against and the label drawn in green.
	 */
	private final int queryIndex;
	/**
	 * Cap 0 is BasicStroke.CAP_BUTT; the dash stroke draws 3 pixels on and 2 off, and the
	 * highlight stroke is three pixels wide.
	 */
	private final Stroke regularStroke = new BasicStroke(1, 0, BasicStroke.JOIN_BEVEL);
	private final Stroke dashStroke = new BasicStroke(1, 0, BasicStroke.JOIN_BEVEL, 0, new float[]{3,2}, 0);
	private final Stroke highlightStroke = new BasicStroke(3, 0, BasicStroke.JOIN_BEVEL);
	
	private final Color darkBG = new Color(235, 235, 235);
	private final Color lightBG = new Color(245, 245, 245);
	
	private final Annotated query, optionalControl;
	private final Map<Annotated, Color> anno2color;
	private final Map<Annotated, String> anno2text;
	/**
	 * Initial upper bound of the p-value axis; addScorePlotData only ever widens the axis beyond
	 * this value.
	 */
	private static final double defaultPvalMax = 10;
	
	private String tooltip = "<html><i>Alt+V</i>: Toggle line shapes on/off<br><i>Alt+B</i>: Toggle grid on/off";
	private boolean shapesCurrentlyVisible = true;
	
	public RocResultPlots(ScorableSeq motif, List<Annotated> orderedSeries, Map<Annotated,Color> anno2color, MotifScoreType scoreType, Annotated query, Annotated optionalControl){
		this.query = query;
		this.optionalControl = optionalControl;
		this.orderedSeries = orderedSeries;
		this.anno2color = anno2color;
		this.dataAdded = new boolean[orderedSeries.size()];
		this.rocDataAdded = new boolean[orderedSeries.size()];
		// indexOf returns -1 when the query is not in the list, for example when it is null.
		this.queryIndex = orderedSeries.indexOf(query);

		anno2text = new HashMap<Annotated, String>();
		// One counter is shared by all clashes, so labels that repeat " A (5 locs)" become " A (5
		// locs)" and " A (5 locs)1", and the next clash of any name gets suffix 2.
		int extra=0;
		for (Annotated anno : orderedSeries){
			String txt =getLabelText(anno);
			if (anno2text.containsValue(txt)){
				txt = txt+(++extra);
			}
			anno2text.put(anno, txt);
		}
		
		// ROC plot
		XYPlot rocXY = new XYPlot();
		rocXY.setBackgroundPaint(Color.WHITE);
		// The legend is created here (last argument true) and captured below, then hidden by
		// setLegendVisible(false) at the end of the constructor.
		rocPlot = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, rocXY, true);		
		rocLegend = rocPlot.getLegend();
		rocPlot.setBackgroundPaint(Color.WHITE);
		rocPanel = new ChartPanel(rocPlot);
		rocPanel.setMinimumDrawWidth(100);
		rocPanel.setMinimumDrawHeight(100);
		rocPanel.setMinimumSize(new Dimension(50,50));
		rocRenderer = new XYLineAndShapeRenderer(true, true);
		rocXY.setRenderer(rocRenderer);
		rocDataset = new XYSeriesCollection();	
		rocXY.setDataset(rocDataset);	
		rocRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());		

		NumberAxis rocXAxis = new NumberAxis("\"True Positive\" Rate");
		rocXAxis.setRange(new Range(0, 1));
		rocXAxis.setAutoRangeIncludesZero(false);
		NumberAxis rocYAxis = new NumberAxis("\"False Positive\" Rate");
		rocYAxis.setRange(new Range(0, 1));
		rocYAxis.setAutoRangeIncludesZero(false);
		rocXY.setDomainAxis(rocXAxis);
		rocXY.setRangeAxis(rocYAxis);
		rocXY.getDomainAxis().setLabelFont(rocXY.getDomainAxis().getLabelFont().deriveFont(Font.BOLD, 14));
		rocXY.getDomainAxis().setLabelPaint(Color.BLACK);
		rocXY.setDomainGridlinePaint(Color.BLACK);
		rocXY.getDomainAxis().setTickLabelPaint(Color.BLACK);
		rocXY.getRangeAxis().setLabelFont(rocXY.getDomainAxis().getLabelFont().deriveFont(Font.BOLD, 14));
		rocXY.getRangeAxis().setLabelPaint(Color.BLACK);
		rocXY.setRangeGridlinePaint(Color.BLACK);
		rocXY.getRangeAxis().setTickLabelPaint(Color.BLACK);		

		// score plot
		XYPlot scoreXY = new XYPlot();
		scoreXY.setBackgroundPaint(Color.WHITE);
		scorePlot = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, scoreXY, true);
		scorePlot.setBackgroundPaint(Color.WHITE);
		scoreLegend = scorePlot.getLegend();
		scorePanel = new ChartPanel(scorePlot);
		scorePanel.setMinimumDrawWidth(100);
		scorePanel.setMinimumDrawHeight(100);
		scorePanel.setMinimumSize(new Dimension(50,50));
		scoreRenderer = new XYLineAndShapeRenderer(true, true);
		scoreXY.setRenderer(scoreRenderer);
		scoreDataset = new XYSeriesCollection();	
		scoreXY.setDataset(scoreDataset);	
		scoreRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());		

		String xAxis;
		// Only the axis label depends on the score type; values outside the four listed cases fall
		// back to a plain label.
		switch(scoreType){
		case MaxScore : xAxis = "Motif Score (max)";break;
		case Cumulative : xAxis = "Motif Score (cumulative)";break;
		case WScore : xAxis = "Motif Score (w-score)";break;
		case PValue: xAxis = "Motif Score (-log10 p-value)";break;
		default: xAxis = "Motif Score";
		}
		
		NumberAxis scoreXAxis = new NumberAxis(xAxis);
		scoreXAxis.setRange(new Range(0, 1));
		scoreXAxis.setAutoRangeIncludesZero(false);
		NumberAxis scoreYAxis = new NumberAxis("Locations passing (%)");
		scoreYAxis.setRange(new Range(0, 1));
		scoreYAxis.setAutoRangeIncludesZero(false);
		scoreXY.setDomainAxis(scoreXAxis);
		scoreXY.setRangeAxis(scoreYAxis);
		scoreXY.getDomainAxis().setLabelFont(scoreXY.getDomainAxis().getLabelFont().deriveFont(Font.BOLD, 14));
		scoreXY.getDomainAxis().setLabelPaint(Color.BLACK);
		scoreXY.setDomainGridlinePaint(Color.BLACK);
		scoreXY.getDomainAxis().setTickLabelPaint(Color.BLACK);
		scoreXY.getRangeAxis().setLabelFont(scoreXY.getDomainAxis().getLabelFont().deriveFont(Font.BOLD, 14));
		scoreXY.getRangeAxis().setLabelPaint(Color.BLACK);
		scoreXY.setRangeGridlinePaint(Color.BLACK);
		scoreXY.getRangeAxis().setTickLabelPaint(Color.BLACK);

		// add additional data for ctrl p-values		
		
		if (optionalControl!=null){
			ctrlDataset = new XYSeriesCollection();
			ctrlRenderer = new XYLineAndShapeRenderer(true, false);

			NumberAxis pYAxis = new NumberAxis("-log10 P-value");
			pYAxis.setLabelFont(scoreXY.getDomainAxis().getLabelFont().deriveFont(Font.BOLD, 14));
			pYAxis.setLabelPaint(Color.BLACK);
			pYAxis.setTickLabelPaint(Color.BLACK);

			// The lower bound of -0.1 keeps p-values of exactly 0 just above the plot edge instead
			// of on it.
			pYAxis.setRange(new Range(-0.1, defaultPvalMax));

			scoreXY.setRangeAxis(1, pYAxis);
			scoreXY.setDataset(1, ctrlDataset);
			scoreXY.setRenderer(1,ctrlRenderer);
			scoreXY.mapDatasetToRangeAxis(1, 1);
		}else{
			ctrlDataset = null;
			ctrlRenderer = null;
		}

		if (ctrlRenderer!=null){
			// Drawing each series as one path makes the dash pattern run continuously along the
			// line instead of restarting at every segment.
			ctrlRenderer.setDrawSeriesLineAsPath(true);
		}
		if (rocRenderer!=null){
			rocRenderer.setDrawSeriesLineAsPath(true);
		}
		if (scoreRenderer!=null){
			scoreRenderer.setDrawSeriesLineAsPath(true);
		}

		// initXYSeries must run before initLayout and before any data is added, because both rely
		// on series i in each dataset belonging to orderedSeries.get(i).
		initXYSeries();
		initLayout();
		setLegendVisible(false);
		setGridVisible(false);
		initKeyListeners();
	}

	/**
	 * Applies the same font step to every axis of both charts, including the p-value axis when it
	 * exists.
	 */
	private void adjustAxisFont(boolean up, boolean tick, boolean lbl){
		adjustAxisFont(up, tick, lbl, scorePlot.getXYPlot());
		adjustAxisFont(up, tick, lbl, rocPlot.getXYPlot());
	}
	private void adjustAxisFont(boolean up, boolean tick, boolean lbl, XYPlot plot){
		adjustAxisFont(up, tick, lbl, plot.getDomainAxis());
		for (int i=0; i<plot.getRangeAxisCount(); i++){
			adjustAxisFont(up, tick, lbl, plot.getRangeAxis(i));
		}		
	}
	/**
	 * Steps sizes by one point, so 14 becomes 15 when growing; shrinking stops at 1 so a font can
	 * never reach zero.
	 */
	private void adjustAxisFont(boolean up, boolean tick, boolean lbl, ValueAxis axis){
		if (up){
			if (lbl) axis.setLabelFont(axis.getLabelFont().deriveFont(axis.getLabelFont().getSize()+1f));
			if (tick) axis.setTickLabelFont(axis.getTickLabelFont().deriveFont(axis.getTickLabelFont().getSize()+1f));
		}else{
			if (lbl) axis.setLabelFont(axis.getLabelFont().deriveFont((float)Math.max(1, axis.getLabelFont().getSize()-1)));
			if (tick) axis.setTickLabelFont(axis.getTickLabelFont().deriveFont((float)Math.max(1, axis.getTickLabelFont().getSize()-1)));
		}
	}
	
	private void initKeyListeners(){
		// WHEN_IN_FOCUSED_WINDOW lets these shortcuts fire whenever this panel's window has focus,
		// not only when the panel itself does.
		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();

		KeyStroke toggleGridLines  = KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.ALT_MASK);
		inputMap.put(toggleGridLines, "toggleGridLines");
		actionMap.put("toggleGridLines",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				// The score plot's domain gridline state is taken as the current state for both
				// charts, so one keystroke flips both together.
				setGridVisible(!((XYPlot)scorePlot.getPlot()).isDomainGridlinesVisible());
			}
		});
		
		KeyStroke toggleLineDots  = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.ALT_MASK);
		inputMap.put(toggleLineDots, "toggleLineDots");
		actionMap.put("toggleLineDots",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				shapesCurrentlyVisible = !shapesCurrentlyVisible;
				setLineShapesVisible(shapesCurrentlyVisible);
			}
		});
		
		// Plain '=' and '-' resize tick and axis labels together, Ctrl with the same keys changes
		// only tick labels, and Shift changes only axis labels.
		KeyStroke biggerFont = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0);
		inputMap.put(biggerFont, "fontUp");
		actionMap.put("fontUp",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				adjustAxisFont(true, true, true);
			}
		});
		KeyStroke smallerFont = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0);
		inputMap.put(smallerFont, "fontDn");
		actionMap.put("fontDn",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				adjustAxisFont(false, true, true);
			}
		});
		
		KeyStroke biggerTickFont = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_MASK);
		inputMap.put(biggerTickFont, "fontTickUp");
		actionMap.put("fontTickUp",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				System.out.println("UP!");
				adjustAxisFont(true, true, false);
			}
		});
		KeyStroke smallerTickFont = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK);
		inputMap.put(smallerTickFont, "fontTickDn");
		actionMap.put("fontTickDn",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				adjustAxisFont(false, true, false);
			}
		});
		
		KeyStroke biggerLblFont = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.SHIFT_MASK);
		inputMap.put(biggerLblFont, "fontLblUp");
		actionMap.put("fontLblUp",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				adjustAxisFont(true, false, true);
			}
		});
		KeyStroke smallerLblFont = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.SHIFT_MASK);
		inputMap.put(smallerLblFont, "fontLblDn");
		actionMap.put("fontLblDn",new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				adjustAxisFont(false, false, true);
			}
		});
	}

	/**
	 * getSeriesCount covers the primary dataset only, so the ROC loop also reaches the diagonal
	 * reference series, while the p-value series are untouched.
	 */
	private void setLineShapesVisible(boolean visible){
		for (int i=0; i<scorePlot.getXYPlot().getSeriesCount(); i++){
			scoreRenderer.setSeriesShapesVisible(i, visible);
		}
		for (int i=0; i<rocPlot.getXYPlot().getSeriesCount(); i++){
			rocRenderer.setSeriesShapesVisible(i, visible);
		}
	}
	
	private void setGridVisible(boolean visible){
		XYPlot rx = (XYPlot) rocPlot.getPlot();	
		rx.setDomainGridlinesVisible(visible);
		rx.setRangeGridlinesVisible(visible);
		XYPlot sx = (XYPlot) scorePlot.getPlot();
		sx.setDomainGridlinesVisible(visible);
		sx.setRangeGridlinesVisible(visible);
	}

	private void setLegendVisible(boolean visible){
		// Each legend is added only when absent and removed only when present, so repeated calls
		// with the same value change nothing.
		if (scorePlot.getLegend()==null){
			if (visible) scorePlot.addLegend(scoreLegend);
		}else{
			if (!visible) scorePlot.removeLegend();
		}
		if (rocPlot.getLegend()==null){
			if (visible) rocPlot.addLegend(rocLegend);
		}else{
			if (!visible) rocPlot.removeLegend();
		}		
	}

	/**
	 * Steps run in order, and any cancel ends the export: pick a size, pick a file (a .pdf suffix
	 * is added when none is present), confirm any overwrite, then choose whether to include the
	 * legend.
	 */
	private void saveAsPdf(ChartPanel currentChartPanel){

		WidthHeightPanel menu = new WidthHeightPanel(currentChartPanel.getWidth(), currentChartPanel.getHeight());
		// The modal frame blocks until it is closed, so the chosen size is ready on the next line;
		// null means the dialog was cancelled.
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(300, 75), "Select dimensions");
		int[] wh = menu.getWHOrNullIfCancel();
		if (wh==null)return;

		File destination = GuiUtilityMethods.promptUserForSaveFile(currentChartPanel);
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "pdf");
		if (destination==null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) return;

		int n = JOptionPane.showOptionDialog(this, "Include legend?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes","No"}, "Yes");

		if (n==JOptionPane.YES_OPTION){
			setLegendVisible(true);
		}
		
		// build pdf
		PdfFromChartPanelScript script = new PdfFromChartPanelScript(new Dimension(wh[0], wh[1]), destination, currentChartPanel.getChart()); 
		GUIController.getInstance().launchScriptWithProgressModal(script, "Building pdf...", "");
		
		// The legend is hidden again before the result is checked, so the on-screen chart returns
		// to its normal look whether the export failed or not.
		if (n==JOptionPane.YES_OPTION){
			setLegendVisible(false);
		}
		ErrorReport er = script.getErrorReport();
		if (!script.finishedSuccessfully()){
			er.showErrorMessages(this);
			return;
		}
		JOptionPane.showMessageDialog(this, "File saved!", "", JOptionPane.INFORMATION_MESSAGE);	
	}
	
	private void initLayout(){
		setLayout(new BorderLayout());

		JPanel plotGrid = new JPanel();
				
		JPanel scorePanelHolder = new JPanel(new BorderLayout());
		scorePanelHolder.add(scorePanel, BorderLayout.CENTER);
		JButton scoreSave = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18));
		scoreSave.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent event) {
				saveAsPdf(scorePanel);
			}
		});
		scorePanelHolder.add(scoreSave,BorderLayout.SOUTH);
		
		// Without a query no ROC curve can be computed, so only the score chart is shown, filling
		// the whole area.
		if (query==null){
			plotGrid.setLayout(new BorderLayout());
			plotGrid.add(scorePanelHolder, BorderLayout.CENTER);
		}else{
			plotGrid.setLayout(new GridLayout(1,2));			
			plotGrid.add(scorePanelHolder);
			JPanel rocPanelHolder = new JPanel(new BorderLayout());
			rocPanelHolder.add(rocPanel, BorderLayout.CENTER);
			JButton rocSave = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18));
			rocSave.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent event) {
					saveAsPdf(rocPanel);
				}
			});
			rocPanelHolder.add(rocSave,BorderLayout.SOUTH);	
			plotGrid.add(rocPanelHolder);
		}

		rocPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		scorePanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		int gridWidth = 3;
		int numRows = orderedSeries.size()/gridWidth+1; // one extra row for a partial last row
		if ((orderedSeries.size() % gridWidth)==0) numRows--; // not needed when the rows are all full
		
		// With an empty list the row count is 0, which GridLayout accepts because the column count
		// is non-zero.
		JPanel lblGrid = new JPanel(new GridLayout(numRows,gridWidth));
		lblGrid.setOpaque(false);
		int i=0; int row=1;
		for (Annotated anno : orderedSeries){
			lblGrid.add(getLabel(row,i%gridWidth, i,anno));
			i++;
			if (i%gridWidth==0) row++;
		}
		// Pads a partial last row with blank labels: with 7 sets, i becomes 1 and two blanks are
		// added; with 6 sets, i becomes 0 and nothing is added.
		i = i % gridWidth;
		for(; i!=0 && i<gridWidth; i++){
			lblGrid.add(new JLabel());
		}
		JPanel legend = new JPanel(new BorderLayout());
		legend.putClientProperty("substancelaf.colorizationFactor", 1.0);
		legend.setBackground(Color.BLACK);
		legend.add(lblGrid, BorderLayout.CENTER);

		setToolTipText(tooltip);
		
		add(plotGrid, BorderLayout.CENTER);
		add(legend, BorderLayout.NORTH);		
	}

	/**
	 * Creates one score series and one ROC series per set, in orderedSeries order, so a set's list
	 * position is also its series index in every dataset. The p-value series follow the same order
	 * when a control exists.
	 */
	private final void initXYSeries(){
		int seriesIndex = 0;
		for (Annotated anno : orderedSeries){
			XYSeries rocSeries = new XYSeries(anno2text.get(anno));
			rocDataset.addSeries(rocSeries);
			rocRenderer.setSeriesPaint(seriesIndex, anno2color.get(anno));


			XYSeries scoreSeries = new XYSeries(anno2text.get(anno));
			scoreDataset.addSeries(scoreSeries);
			scoreRenderer.setSeriesPaint(seriesIndex, anno2color.get(anno));
			scoreRenderer.setSeriesShape(seriesIndex, new Ellipse2D.Double(-1,-1,3,3));		
			scoreRenderer.setSeriesStroke(seriesIndex, regularStroke);
			seriesIndex++;
		}

		if (optionalControl!=null){
			seriesIndex = 0;
			for (Annotated anno : orderedSeries){
				XYSeries ctrlSeries = new XYSeries("P-value: "+anno2text.get(anno));
				ctrlDataset.addSeries(ctrlSeries);
				ctrlRenderer.setSeriesPaint(seriesIndex, anno2color.get(anno));
				ctrlRenderer.setSeriesStroke(seriesIndex, dashStroke);
				seriesIndex++;
			}
		}

		// Gray dashed diagonal from (0,0) to (1,1), appended after all the set series; its index
		// is orderedSeries.size() whether or not a control exists.
		XYSeries rocIntersect = new XYSeries("dash");
		rocIntersect.add(0, 0);
		rocIntersect.add(1, 1);
		rocDataset.addSeries(rocIntersect);
		rocRenderer.setSeriesPaint(seriesIndex, Color.LIGHT_GRAY);
		rocRenderer.setSeriesStroke(seriesIndex, new BasicStroke(1, 0, BasicStroke.JOIN_BEVEL, 0, new float[]{8,6}, 0));
	}

	/**
	 * Expects the three arrays to line up by position. An empty y array adds nothing and does not
	 * mark the set as loaded. Repeated calls for the same set append more points to its series.
	 */
	protected void addScorePlotData(Annotated anno, double[] xAxisVals, double[] yAxisVals, double[] optionalPvals) {
		if (yAxisVals.length==0) return;
		int seriesIndex = getSeriesIndex(anno);
		XYSeries scoreSeries = scoreDataset.getSeries(seriesIndex);
		// only notify listeners once the last point is added
		for (int i=yAxisVals.length-1; i>-1; i--){
			// Looping backward makes i==0 the last point added, so that final add is the one that
			// fires the change event.
			scoreSeries.add(xAxisVals[i],yAxisVals[i], i==0);
		}
		
		if (optionalPvals!=null && optionalControl!=null){	
			// Starts from the axis's current top minus the 0.1 padding added before, so an axis at
			// (-0.1, 15.1) gives 15.0, and the axis never shrinks below earlier data.
			double maxP = Math.max(defaultPvalMax, scorePlot.getXYPlot().getRangeAxis(1).getRange().getUpperBound()-0.1);
			XYSeries pSeries = ctrlDataset.getSeries(seriesIndex);			
			for (int i=xAxisVals.length-1; i>-1; i--){				
				if (optionalPvals[i]>maxP){
					maxP = optionalPvals[i];
				}
				pSeries.add(xAxisVals[i], optionalPvals[i], i==0);
			}
			// maxP is at least defaultPvalMax here, so this test always passes and the axis
			// becomes (-0.1, maxP+0.1), e.g. (-0.1, 10.1) when every p-value is 10 or less.
			if (maxP>defaultPvalMax-.1){
				scorePlot.getXYPlot().getRangeAxis(1).setRange(new Range(-0.1,maxP+0.1));
			}
		}
		dataAdded[seriesIndex]=true;
		updateRocPlots();
	}
	
	/**
	 * Replaces the initial 0 to 1 score range; setRange also turns off auto-ranging, so later data
	 * does not rescale this axis.
	 */
	public void setScorePlotBounds(double lower, double upper){
		scorePlot.getXYPlot().getDomainAxis().setRange(new Range(lower, upper));
	}

	/**
	 * Runs after every data load, so it does not matter whether the query or another set arrives
	 * first: each ROC series is built once, as soon as both the query and that set have data.
	 */
	private void updateRocPlots(){
		if (query==null || !dataAdded[queryIndex]) return;
		XYSeries querySeries = scoreDataset.getSeries(queryIndex);
		for (int i=0; i<rocDataAdded.length; i++){
			if (!dataAdded[i] || rocDataAdded[i] || i==queryIndex) continue;
			
			XYSeries otherSeries = scoreDataset.getSeries(i);
			XYSeries rocSeries = rocDataset.getSeries(i);
			
			int numItems = querySeries.getItemCount();
			if (numItems==0) continue;
			
			// Pairs points by item position: the j-th query pass fraction becomes x and the other
			// set's j-th value becomes y. For example, 0.8 and 0.3 give the point (0.8, 0.3). This
			// matches points at the same score only when both sets were given the same score
			// values.
			for (int j=numItems-1; j>-1; j--){
				rocSeries.add(querySeries.getY(j), otherSeries.getY(j));
			}
			rocDataAdded[i]=true;
		}			
	}

	private int getSeriesIndex(Annotated anno){
		return orderedSeries.indexOf(anno);
	}
	
	/**
	 * Colours the legend grid as a checkerboard: row 1 (odd) starts dark at column 0, row 2 starts
	 * light, and columns alternate within each row.
	 */
	private JLabel getLabel(int row, int col, int seriesIndex, Annotated anno){
		Color bgColor;
		if ((row+1)%2==0){
			bgColor = col%2==0 ? darkBG : lightBG;
		}else{
			bgColor = col%2==0 ? lightBG : darkBG;
		}

		JLabel lbl = new LegendLabel(anno2text.get(anno), anno2color.get(anno), bgColor, seriesIndex);		
		lbl.setPreferredSize(new Dimension(100, 30));
		return lbl;
	}

	/**
	 * Builds text such as " name (1,234 locs)" using locale grouping. For a location set the count
	 * comes from the database, and a SQLException leaves it at 0. For a sequence set it is the sum
	 * of the sequence lengths; any other type shows 0.
	 */
	private String getLabelText(Annotated anno){
		long locCount=0;
		if (anno instanceof LocationSet){
			try {
				locCount = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT((LocationSet) anno);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (anno instanceof SequenceSet){
			Set<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET((SequenceSet) anno);
			for (Sequence s : seqs){
				locCount += s.getLength();
			}
		}
		return " "+anno.getName()+" ("+NumberFormat.getInstance().format(locCount)+" locs)";
	}
	
	/**
	 * One legend entry: a 10-pixel colour square and the set's label. Hovering over it thickens
	 * that set's line in both charts.
	 */
	public class LegendLabel extends ResizableFontJLabel{	
		boolean mouseIn = false;

		public LegendLabel(String txt, final Color legendColor, final Color bgColor, final int seriesIndex) {
			super(txt, 11, 5, true, false);
			setOpaque(true);
			putClientProperty("substancelaf.colorizationFactor", 1.0);
			setBackground(bgColor);
			setBorder(new BevelBorder(BevelBorder.RAISED));			
			int size=10;
			BufferedImage iconImage = new BufferedImage(size,size,BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2 = (Graphics2D) iconImage.getGraphics();
			g2.setColor(legendColor);
			g2.fill(new Rectangle2D.Double(0,0,size,size));

			// The query is drawn in green only when other sets are present; the control check
			// comes after, so red wins if the query is also the control.
			if (seriesIndex==queryIndex && orderedSeries.size()>1){
				setForeground(new Color(0, 140, 0));
			}
			
			if (orderedSeries.get(seriesIndex)==optionalControl){
				setForeground(Color.RED);
			}

			setIcon(new ImageIcon(iconImage));						
			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent event) {
					setBackground(ColorUtil.blend(Color.WHITE, legendColor));
					repaint();
					// Both renderers share the set's series index, because initXYSeries filled the
					// ROC and score datasets in the same order.
					rocRenderer.setSeriesStroke(seriesIndex, highlightStroke);
					scoreRenderer.setSeriesStroke(seriesIndex, highlightStroke);
				}
				public void mouseExited(MouseEvent event) {
					setBackground(bgColor);
					repaint();
					// Leaving restores the one-pixel regular stroke on both charts.
					scoreRenderer.setSeriesStroke(seriesIndex, regularStroke);
					rocRenderer.setSeriesStroke(seriesIndex, regularStroke);
				}
			});					
		}
	}
}
