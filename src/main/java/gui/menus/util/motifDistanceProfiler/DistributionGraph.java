/*
 * Draws a motif-score distribution chart into an off-screen BufferedImage and shows it by copying
 * that image in paint. The constructor draws the fixed parts through initGraph: the frame, the
 * y-axis with score and percent labels, a vertical colour legend, a plot area filled with the 100%
 * colour, and the header, which holds a title strip and a p-value strip. Each
 * MotifDistributionResult that reaches newActivity goes to updateImage, which paints one offset's
 * column and extends the percent-scored line. The first result also triggers paintXAxisText, and
 * the result flagged as last strokes the line and sets isFinished. setPValues can come at any
 * time; it redraws only the header band.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ActivityListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import utilities.gui.CompoundColorGradient;

/**
 * Panel that plots the distribution of motif scores across location offsets.
 */
public class DistributionGraph extends JPanel implements ActivityListener<MotifDistributionResult>{

    /**
     * Margins reserve space around the plot area: the left one for the score labels, percent
     * labels and legend bar, and the top one for the 20 px title strip plus the 15 px p-value
     * strip.
     */
    private static int LEFT_MARGIN = 70;
    private static int RIGHT_MARGIN = 10;
    private static int TOP_MARGIN = 45;
    private static int BOT_MARGIN = 20;
 
    /**
     * The axis thickness also shifts the axis lines and tick rows so they sit just outside the
     * plot area.
     */
    private static int AXIS_LINE_THICKNESS = 2;
    private static BasicStroke AXIS_STROKE  = new BasicStroke(AXIS_LINE_THICKNESS, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    private static BasicStroke HASH_STROKE1  = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

    private static BasicStroke PATH_STROKE  = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
    private static BasicStroke PATH_STROKE2  = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

    private static Font AXIS_FONT = new Font("SansSerif",Font.PLAIN,9);
 
    /**
     * Set once the x-axis is drawn, so tick spacing comes from the first result's max location
     * length and is never drawn again.
     */
    private boolean xAxisTextHasBeenPainted = false;
    private final DistributionOffsetType dot;
    private final ScorableSeq motif;

    /**
     * innerPixelWidth and innerPixelHeight are the plot area's size after the margins are removed.
     */
    private final int width, height, innerPixelWidth, innerPixelHeight, smoothingSpan, numSeqs;
    /**
     * pixelsPerPercent maps only the displayed score range (minimum percent up to 100) onto the
     * plot height, while pixelsPerPercentOfHundred maps 0 to 100 and serves the legend and the
     * percent-scored line. Example: height 300 and minimum 50 give an inner height of 235, so 4.7
     * px per percent and 2.35 px per percent of hundred.
     */
    private final float pixelsPerPercent, pixelsPerPercentOfHundred;

    private final Color lineColor;

    private final CompoundColorGradient colorGradient;   
    private boolean isFinished = false;
    /**
     * X pixel of the column at the last repaint; repaints are throttled to columns more than 5 px
     * further right.
     */
    private int lastPaintedXPixel = 0;
    
    /**
     * pVals and numHits run parallel to cutoffs and stay null until setPValues, so the p-value
     * strip shows "Calculating..." until then.
     */
    private double[] pVals = null;
    private int[] numHits = null;
    private final int[] cutoffs;
    private Double maxPVal = null;
    
    private final LocationSet optionalLocationSet;
    private boolean allowHeightRescaling = false;
    private boolean allowWidthRescaling = false;
    private int count = 0;
 
    private final String titlePrefix;
    private final Double[] optionalOverlapFlankMiddleCenteredOnly;
    
    /**
     * Built up across results and drawn once at the last offset, after which it is set to null.
     */
    private GeneralPath path;
    private BufferedImage graph;

    private final int minPercentScoreInYAxis;
    private final int numPercentBeingDisplayedInYAxis;
    
    public DistributionGraph(ScorableSeq motif, LocationSet optionalLocationSet, 
            DistributionOffsetType dot, int width, int height, int smoothingSpan, int numSeqs,
            PlotColors colors, Double[] optionalOverlapFlankMiddleCenteredOnly,
            String titlePrefix, int minYaxisMotifScore){
        // The argument is a percent of the motif's max score. For example, 60 means the y-axis
        // runs from 60% of max to max, so 40 percent rows are shown.
        this.minPercentScoreInYAxis = minYaxisMotifScore;
        numPercentBeingDisplayedInYAxis = 100 - minPercentScoreInYAxis;
        this.motif = motif;
        this.titlePrefix = titlePrefix;
        this.optionalLocationSet = optionalLocationSet;
        this.dot = dot;
        // Clamps the size so the inner area is at least 10 px each way. A requested width of 50
        // becomes 90.
        this.width = Math.max(width,LEFT_MARGIN+RIGHT_MARGIN+10);
        this.height = Math.max(height,TOP_MARGIN+BOT_MARGIN+10);
        this.graph = new BufferedImage(this.width, this.height, BufferedImage.TYPE_3BYTE_BGR);
        this.innerPixelWidth = this.width-LEFT_MARGIN-RIGHT_MARGIN;
        this.innerPixelHeight = this.height-TOP_MARGIN-BOT_MARGIN;
        this.pixelsPerPercent = ((float)innerPixelHeight)/numPercentBeingDisplayedInYAxis;
        this.pixelsPerPercentOfHundred = ((float)innerPixelHeight)/100;
        this.smoothingSpan = smoothingSpan;
        this.numSeqs = numSeqs;
        this.path = new GeneralPath();
        this.lineColor = colors.getLineColor();
        this.colorGradient = colors.getGradient();
        this.optionalOverlapFlankMiddleCenteredOnly = optionalOverlapFlankMiddleCenteredOnly;
        // The header's p-value strip gets one equal section for each entry of this shared cutoff
        // array.
        this.cutoffs = MotifDistributionProfileTask.percentCutoffsForChiSquareTest;
        // Must run after every field above is set, because it reads the motif, gradient, cutoffs
        // and scale factors.
        initGraph(); 
        setBorder(new LineBorder(Color.DARK_GRAY, 1));
    }
        
    /**
     * Only copies the cached image. When a rescaling flag is on and the clip is smaller than the
     * graph, the image is scaled down by the clip-to-graph ratio, but never above 1. For example,
     * a width of 600 and a clip width of 300 give 0.5.
     */
    @Override
    public void paint(Graphics g){
        Graphics2D g2 = (Graphics2D)g;
        setGraphicsRenderingHints(g2);        
        Rectangle r = g2.getClipBounds();
        if ((allowWidthRescaling && r.width < width) || (allowHeightRescaling && r.height < height)){            
            double wMult = (allowWidthRescaling)?((double)r.width)/((double)width):1;
            double hMult = (allowHeightRescaling)?((double)r.height)/((double)height):1;           
            AffineTransform at = AffineTransform.getScaleInstance(Math.min(1,wMult), Math.min(1,hMult));
            g2.drawImage(graph, at, null);    
        } else {
            g2.drawImage(graph,0,0,null);    
        }                
    }
    
    private void initGraph(){            
        Graphics2D g2 = graph.createGraphics();
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, width, height);
        g2.setColor(Color.WHITE);
        // Leaves a 1 px black frame around a white background.
        g2.fillRect(1, 1, width-2, height-2);
        g2.setColor(Color.BLACK);        
        setGraphicsRenderingHints(g2);        
        g2.setStroke(AXIS_STROKE);
        
        //draw axes        
        int xLeft = LEFT_MARGIN-AXIS_LINE_THICKNESS+1;
        int yTop = TOP_MARGIN;
        // Moves the bottom of the axis down by the stroke thickness less one, so the x-axis lies
        // just under the plot's last row.
        int yBot = height-BOT_MARGIN+AXIS_LINE_THICKNESS-1;
        g2.drawLine(xLeft, yTop, xLeft, yBot);
        
        int xHashLeft = xLeft-5;
        int yHashBot = yBot;
        // The top tick is moved down by half the axis thickness to line up with the top of the
        // thick axis stroke.
        int yHashTop = yTop+AXIS_LINE_THICKNESS/2;
        
        //tick marks on the y-axis
        g2.setColor(Color.DARK_GRAY);
        g2.drawLine(xHashLeft, yHashBot, xLeft, yHashBot);
        // y25 lies three quarters of the way down from the top, which is 25% of the range measured
        // from the bottom.
        int y25 = (int)Math.round(yHashTop+(yHashBot-yHashTop)*(0.75));
        g2.drawLine(xHashLeft+2, y25, xLeft, y25);
        int y50 = (yHashBot+yHashTop)/2;
        g2.drawLine(xHashLeft, y50, xLeft, y50);
        int y75 = (int)Math.round(yHashTop+(yHashBot-yHashTop)*(0.25));
        g2.drawLine(xHashLeft+2, y75, xLeft, y75);
        g2.drawLine(xHashLeft, yHashTop, xLeft, yHashTop);
        
        //motif score labels for y-axis
        g2.setFont(AXIS_FONT);
        
        // The labels run in quarters from minScore to maxScore. Example: max 12 with a minimum of
        // 50% gives minScore 6 and a quarter of 1.5, so the labels read 6, 7.5, 9, 10.5 and 12.
        double maxScore = motif.getMaxPossibleScore();
        double minP = ((double)minPercentScoreInYAxis)/100d;
        double minScore = minP * maxScore;
        double quarterScore = (maxScore-minScore)/4;
        
        TextFormattingUtilities.drawString(""+MathUtils.round(minScore, 2), g2, xHashLeft, 
                yHashBot, TextAnchor.CENTER_RIGHT);
        
        // The quarter labels and their percent counterparts are drawn only when the graph is
        // taller than 200 px, to avoid crowding.
        if (height > 200){
            TextFormattingUtilities.drawString(""+MathUtils.round(minScore + quarterScore, 2), g2, xHashLeft, 
                    y25, TextAnchor.CENTER_RIGHT);
        }
        TextFormattingUtilities.drawString(""+MathUtils.round(minScore + 2d*quarterScore, 2), g2, xHashLeft, 
                y50, TextAnchor.CENTER_RIGHT);
        if (height > 200){
            TextFormattingUtilities.drawString(""+MathUtils.round(minScore + 3d*quarterScore, 2), g2, xHashLeft, 
                    y75, TextAnchor.CENTER_RIGHT);
        }   
        TextFormattingUtilities.drawString(""+MathUtils.round(maxScore, 2), g2, xHashLeft, 
                yHashTop, TextAnchor.CENTER_RIGHT);
        
        //percent labels for the color gradient
        int xPixelForLabel = LEFT_MARGIN-42;
        g2.setFont(AXIS_FONT);
        TextFormattingUtilities.drawString("0%", g2, xPixelForLabel, 
                yHashBot, TextAnchor.CENTER_RIGHT);
        if (height > 200){
            TextFormattingUtilities.drawString("25%", g2, xPixelForLabel, 
                    y25, TextAnchor.CENTER_RIGHT);
        }
        TextFormattingUtilities.drawString("50%", g2, xPixelForLabel, 
                y50, TextAnchor.CENTER_RIGHT);
        if (height > 200){
            TextFormattingUtilities.drawString("75%", g2, xPixelForLabel, 
                    y75, TextAnchor.CENTER_RIGHT);
        }   
        TextFormattingUtilities.drawString("100%", g2, xPixelForLabel, 
                yHashTop, TextAnchor.CENTER_RIGHT);
        
        //axis line
        g2.setColor(Color.BLACK);
        g2.drawLine(xLeft, yBot, width-RIGHT_MARGIN, yBot);
 
        // The legend bar is 8 px wide, from x 30 to 37, and its percent labels end at x 28 just to
        // its left.
        int xPixelLeft = LEFT_MARGIN - 40;
        int xPixelRight = xPixelLeft + 7;
        
        //draw color gradient
        double lastY = -1;
        // Steps through 10000 fractions of the gradient, from 0.0001 to 1, each mapped to a 1 px
        // row on the full 0–100 scale. A step whose y equals the previous step's y is skipped. For
        // example, step 5000 gives the colour for 0.5 at y = 50 × pixelsPerPercentOfHundred +
        // TOP_MARGIN.
        for (int tenThousandth = 1; tenThousandth<=10000; tenThousandth++){
            float yPixelMid = (float)(this.pixelsPerPercentOfHundred*(100-(tenThousandth/100d)))
                    + TOP_MARGIN;
            
            if (yPixelMid != lastY){
                lastY = yPixelMid;                                        
                double val = tenThousandth/(double)10000;
                Color c = colorGradient.getColor(val);            
                g2.setColor(c);

                Rectangle2D shape = new Rectangle2D.Float(xPixelLeft, 
                        yPixelMid, xPixelRight-xPixelLeft+1, 1);   
                
                g2.fill(shape);                
            }
        }
         
        //fill the plot area with the color for 100%
        g2.setColor(colorGradient.getColor(1));
        // Plot pixels that no column covers show the colour for a cumulative value of 1, which is
        // also the value at which updateImage skips a column.
        g2.fillRect(LEFT_MARGIN, TOP_MARGIN, width-LEFT_MARGIN-RIGHT_MARGIN, 
                height-TOP_MARGIN-BOT_MARGIN+1);
        
        // The header is drawn into the image with its own Graphics2D, and setPValues redraws it
        // the same way later.
        drawHeaderLabel();
        
    }
    
    /**
     * The height parameter hides the field, and callers translate g2 so that y 0 is the top of the
     * strip. Each section begins with a 35 px raised box showing the score threshold, which is max
     * score × cutoff / 100.
     */
    private void drawPValLabel(int height, Graphics2D g2){
        g2.setColor(Color.LIGHT_GRAY);
        g2.fillRect(0,0,width, height);
        // Integer floor of width per cutoff. For example, a width of 600 with 4 cutoffs gives
        // sections of 150 px.
        int sectionSize = (int)Math.floor(((double)width)/cutoffs.length);
        int labelSize = 35;
        int leftX = 0;
        Font labelFont = new Font("SansSerif", Font.BOLD, 10);
        Color labelColor = new Color(20, 20, 75);
        //draw score cutoff labels
        for (int i = 0; i < cutoffs.length; i++){                       
            g2.setColor(labelColor);
            g2.fill3DRect(leftX, 0, labelSize, height, true);
            g2.setColor(Color.WHITE);            
            String text = ">="+MathUtils.round(
                    this.motif.getMaxPossibleScore()*(cutoffs[i]/100d), 2); 
            Font f = TextFormattingUtilities.resizeFont(text, g2, labelFont, 
                    labelSize-2, height-2, 10, 6, 0.1f);
            g2.setFont(f);
            TextFormattingUtilities.drawString(text, g2, leftX+(labelSize/2f), height/2f,
                    TextAnchor.CENTER);
            leftX += sectionSize;
        }
        
        //draw p-values
        Font txtFont = new Font("SansSerif", Font.BOLD, 11);
        Font xtraTxtFont = new Font("SansSerif", Font.ITALIC, 10);
        leftX = labelSize+5;
        // Text starts 40 px into each section, so 150 px sections leave 105 px for text. At 10 px
        // or less, no p-value text is drawn at all.
        int availableTextWidth = sectionSize-leftX-5;
        if (availableTextWidth > 10){
            for (int i = 0; i < cutoffs.length; i++){                       
                Font baseFont = txtFont;
                String text;
                if (pVals != null){
                    text = "P: ";
                    int r;
                    double pval = pVals[i];
                    if (Double.isNaN(pval)){
                        r = 0;
                        text += "n/a";
                    } else {
                        // Red intensity is 0.1/p clamped to 0–255, so p = 0.01 gives 10, p ≤
                        // 0.0004 gives 255, and NaN shows black "n/a".
                        r = (int)Math.round(Math.min(255, Math.max(0,0.1d/pval)));                    
                        // Shows |log10 p| to two decimals, so p = 0.001 shows 3.00. The ">" prefix
                        // appears when this equals maxPVal, which setPValues always sets together
                        // with pVals, so it is non-null here.
                        double val =  MathUtils.round(Math.abs(Math.log10(pval)),2);
                        DecimalFormat format = new DecimalFormat("###0.00");
                        if (val == this.maxPVal){
                            text += ">";
                        }
                        text += format.format(val);
                    }
                    g2.setColor(new Color(r,0,0));
                } else {
                    text = "Calculating...";
                    g2.setColor(Color.DARK_GRAY);
                    baseFont = baseFont.deriveFont(Font.ITALIC);
                }                
                Font f = TextFormattingUtilities.resizeFont(text, g2, baseFont, 
                    availableTextWidth, height-2, 11, 6, 0.1f);                
                g2.setFont(f);
                
                TextFormattingUtilities.drawString(text, g2, 
                        leftX, height/2f,TextAnchor.CENTER_LEFT);
                
                //draw extra info like number of hits
                if (pVals != null){
                    Shape shape = TextFormattingUtilities.calculateStringBounds(
                            text, g2, leftX, height/2f,TextAnchor.CENTER_LEFT);
                    // The hit count is added only when more than 30 px remain after the p-value
                    // text. It is formatted with the locale's grouping, as in "(1,234 hits)" or
                    // "(1 hit)".
                    int availableWidthForRemainingText = (int)Math.floor(availableTextWidth-(shape.getBounds().getWidth())); 
                    if (availableWidthForRemainingText > 30){
                        String txt;
                        if (numHits[i] == 0){
                            txt = "(No hits)";
                        } else {
                            txt = "("+NumberFormat.getInstance().format(numHits[i])+" hit";                            
                            if (numHits[i] > 1){
                                txt+="s)";
                            } else {
                                txt+=")";
                            }
                        }
                        f = TextFormattingUtilities.resizeFont(txt, g2, xtraTxtFont, 
                            availableWidthForRemainingText, height-2, 10, 6, 0.1f); 
                        g2.setColor(Color.DARK_GRAY);                        
                        g2.setFont(f);                    
                        TextFormattingUtilities.drawString(txt, g2, 
                                (float)(leftX+shape.getBounds2D().getWidth()+10), height/2f,
                                TextAnchor.CENTER_LEFT);
                    }
                }
                leftX += sectionSize;
            }
        }
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(Color.BLACK);
        g2.drawRect(0,0,width-1, height);
    }

    
     

    /**
     * Repaints the top 35 px of the image: a 20 px title strip with a yellow gradient that repeats
     * every 10 px, then the p-value strip.
     */
    private void drawHeaderLabel(){        
        Graphics2D g2 = graph.createGraphics();
        setGraphicsRenderingHints(g2);
        String part1 = titlePrefix+this.motif.getName();
        if (this.optionalLocationSet != null){
            part1 += " ("+optionalLocationSet.getName()+")";
        }
        
        DecimalFormat f = new DecimalFormat("##.00");

        String part2a = NumberFormat.getInstance().format(this.numSeqs)+" sequences";
        // Smoothing is at least the motif length. With a motif of length 10, a span of 50 reads
        // "50bp smoothing", while a span of 5 reads "No smoothing".
        int smooth = Math.max(this.motif.getLength(), this.smoothingSpan);
        String numText = (smooth == this.motif.getLength()) ? "No" : NumberFormat.getInstance().format(smooth)+"bp";
        String part2b = numText+" smoothing";
        String part2c = "Max Score: "+f.format(MathUtils.round(this.motif.getMaxPossibleScore(),2));
        String part2 = "["+part2a+" / "+part2b+" / "+part2c+"]";

        Color headerBackground = new Color(255,250,205);
        Color headerBackground2 = new Color(255,235,175);
        Paint gradient = new GradientPaint(0, 0, headerBackground, 0, 10, headerBackground2, true);
        g2.setPaint(gradient);
        g2.fillRect(0,0,this.width,20);
                
        g2.setColor(Color.BLACK);
        Font headerFont = new Font("SansSerif", Font.BOLD, 14);
        headerFont = TextFormattingUtilities.resizeFont(part1, g2, headerFont, 
                this.width, 15, 14, 6, 0.1f); 
        g2.setFont(headerFont);
        TextFormattingUtilities.drawString(part1, g2, 5f, 10f, TextAnchor.CENTER_LEFT);
        
        Shape bound = TextFormattingUtilities.calculateStringBounds(part1, g2, 5f, 10f, TextAnchor.CENTER_LEFT);        
        
        g2.setColor(Color.DARK_GRAY);
        // The bracketed summary is tried only when more than 50 px remain after the title and a 10
        // px gap. It is drawn right-aligned at width − 5 only if, after the font shrinks, it still
        // fits in the remaining width.
        int x2 = (int)Math.round(bound.getBounds2D().getMaxX()+10);
        if (x2 < this.width-50){
            Font seqFont = new Font("SansSerif", Font.BOLD, 12);
            seqFont = TextFormattingUtilities.resizeFont(part2, g2, seqFont, 
                    (double)this.width-x2-5, 15, 12, 6, 0.1f);
            g2.setFont(seqFont);
            Shape shape = TextFormattingUtilities.calculateStringBounds(part2, g2, this.width-x2-5, 10f,
                    TextAnchor.CENTER_RIGHT);
            if (shape.getBounds2D().getWidth() < this.width-x2-5){
                TextFormattingUtilities.drawString(part2, g2, this.width-5, 10f, TextAnchor.CENTER_RIGHT);
            }
        }
        
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(Color.BLACK);
        g2.drawRect(0,0,this.width-1,20);
        
        // Shifts the origin down 20 px so drawPValLabel paints at y 20–35, then shifts it back.
        g2.translate(0, 20);
        drawPValLabel(15, g2);
        g2.translate(0, -20);
    }
    
    /**
     * Steps run in a fixed order: the x-axis on the first call, the ignore check, the column span,
     * the void margins, the coloured rows, then the line path and the repaint.
     */
    private void updateImage(MotifDistributionResult mdr){          
        count++;
        if (!xAxisTextHasBeenPainted){
            paintXAxisText(mdr.getMaxLocationLength());
        }
        Graphics2D g2 = graph.createGraphics();
        setGraphicsRenderingHints(g2);
        
        // An ignored result fills the whole plot dark and marks the graph finished, with no column
        // or line.
        if (mdr.isIgnore()){
            //fill the whole plot area to indicate it's ignored, and return.
            drawPlotVoidArea(g2, LEFT_MARGIN, width - RIGHT_MARGIN);            
            isFinished = true;
            return;
        }

        int xPixelMidpoint = LEFT_MARGIN + mdr.getMiddlePixelCorrectedForSmoothing(this.smoothingSpan, this.innerPixelWidth);

        int leftFlankPixels;

        // Each flank is half the pixel gap to the neighbouring offset's midpoint, rounded up, so
        // neighbouring columns meet. Example: relative midpoints of 100, 110 and 120 give gaps of
        // 9 each, so both flanks are 5 and the column spans 105–115 relative, which is 175–185
        // with the 70 px margin.
        leftFlankPixels = xPixelMidpoint-
                LEFT_MARGIN-mdr.getMiddlePixelCorrectedForSmoothingForPrevOffset(this.smoothingSpan, this.innerPixelWidth)-1;


        int rightFlankPixels = mdr.getMiddlePixelCorrectedForSmoothingForNextOffset(this.smoothingSpan, this.innerPixelWidth)-
                (xPixelMidpoint-LEFT_MARGIN)-1;

        leftFlankPixels = (int)Math.ceil(((double)leftFlankPixels/2.0));
        rightFlankPixels = (int)Math.ceil(((double)rightFlankPixels/2.0));
        leftFlankPixels = Math.max(0, leftFlankPixels);
        rightFlankPixels = Math.max(0, rightFlankPixels);

        //calculate starting and ending pixels for this offset.
        int xPixelLeft = Math.max(LEFT_MARGIN, xPixelMidpoint - leftFlankPixels);
        // Both column edges are clamped so the column stays inside the plot area.
        int xPixelRight = Math.min(width-RIGHT_MARGIN, xPixelMidpoint + rightFlankPixels);
    
        // A single published offset whose midpoint falls left of the plot leaves nothing to draw,
        // so the whole area is marked void.
        if (xPixelMidpoint < LEFT_MARGIN && mdr.isFirstPublishedOffset() && mdr.isLastPublishedOffset()){
            //the only offset lies outside the plot, so just draw the
            //void area and finish now.
            drawPlotVoidArea(g2, LEFT_MARGIN, width - RIGHT_MARGIN);            
            isFinished = true;
            return;
        }
                
        // The first offset voids the plot left of its column, and the last offset voids the plot
        // right of its column.
        if (mdr.isFirstPublishedOffset()){
            drawPlotVoidArea(g2, LEFT_MARGIN, xPixelLeft-1);
        }
        
        if (mdr.isLastPublishedOffset()){
            drawPlotVoidArea(g2, xPixelRight+1, width - RIGHT_MARGIN);
        }
            
        //paint a column of rectangles, one per percent of the maximum score
        int[] maxScores = mdr.getMaxScores();
        // With no scores, the column keeps the background and the line is not extended for this
        // offset.
        if (maxScores == null || maxScores.length == 0){
            return;
        }

        //draw color gradient
        for (int percent = this.minPercentScoreInYAxis; percent<=100;percent++){  
            // Only the first pass, at the minimum percent, can meet the break. When the cumulative
            // value there is exactly 1, no rows are painted and the column keeps the 100%
            // background.
            double val = mdr.getCumulativePercent(percent);
            if (percent <= this.minPercentScoreInYAxis && val == 1){
                break;
            }            
            Color c = colorGradient.getColor(val);
            g2.setColor(c);            
                      
            // Each row is centred on its percent, spans half a percent above and below rounded
            // outward, and is clamped to the plot. Example: at 4.7 px per percent, percent 90 has
            // its middle at 92, top 89 and bottom 95, so it is 7 px tall. The extra pixel in the
            // height makes rows overlap and leaves no gaps.
            float yPixelMid = this.pixelsPerPercent * (100-percent)
                    + TOP_MARGIN;
            float yPixelTop = Math.max(TOP_MARGIN, (float)Math.floor(yPixelMid - this.pixelsPerPercent/2));
            float yPixelBot = Math.min(height - BOT_MARGIN, (float)Math.ceil(yPixelMid + this.pixelsPerPercent/2));

            Rectangle2D shape = new Rectangle2D.Float(xPixelLeft, 
                    yPixelTop, xPixelRight-xPixelLeft+1, yPixelBot-yPixelTop+1);   

            g2.fill(shape);
        }
            
        //extend the line showing the percent of sequences scored
        double percentSequencesIncluded = mdr.getPercentScored();
        // The percent scored uses the 0–100 scale, not the score range. For example, 80% at 2.35
        // px per percent gives y = 47 + 45 = 92.
        float yPixelMid = (float)(this.pixelsPerPercentOfHundred*(100-percentSequencesIncluded))
                + TOP_MARGIN;                

        // The first point is a moveTo. Later points draw a line to the left edge, so level changes
        // between columns appear as vertical steps, and then a horizontal run across the column.
        if (this.path.getCurrentPoint() == null){
            this.path.moveTo(xPixelLeft, yPixelMid);
        } else {
            this.path.lineTo(xPixelLeft, yPixelMid);
        }
        this.path.lineTo(xPixelRight, yPixelMid);
        // The line is stroked once, as a 3 px translucent grey underlay and then a 1 px line in
        // the line colour, so it stays visible over any gradient colour.
        if (mdr.isLastPublishedOffset()){
            isFinished = true;
            g2.setColor(new Color(200,200,200,150));            
            g2.setStroke(PATH_STROKE2);
            g2.draw(this.path);
            g2.setStroke(PATH_STROKE);
            g2.setColor(this.lineColor);
            g2.draw(this.path);
            this.path = null;
        }        
        // Repaints on the last offset, or when the column has moved more than 5 px right since the
        // last repaint.
        if (mdr.isLastPublishedOffset() || xPixelLeft - this.lastPaintedXPixel > 5){
            lastPaintedXPixel = xPixelLeft;
            this.repaint();
        }
    }

    /**
     * Fills x1 to x2 inclusive, and the plot height plus one, so the bottom row is also covered.
     */
    private void drawPlotVoidArea(Graphics2D g2, int x1, int x2){
        g2.setColor(Color.DARK_GRAY);
        g2.fillRect(x1, TOP_MARGIN, x2-x1+1, this.height-TOP_MARGIN-this.BOT_MARGIN+1);
    }

    
    /**
     * Tick spacing widens with length. Example: 300 gives 50. At 25000 and above, a tenth of the
     * length is rounded down to thousands, so 37000 gives 3000. Graphs narrower than 400 px double
     * the spacing.
     */
    private void paintXAxisText(int maxLocationLength){
        int increments;
        if(maxLocationLength < 50){
            increments = 5;
        } else if (maxLocationLength < 100){
            increments = 10;
        } else if(maxLocationLength < 250){
            increments = 25;
        } else if(maxLocationLength < 500){
            increments = 50;
        } else if (maxLocationLength < 1000){
            increments = 100;
        } else if (maxLocationLength < 2500){
            increments = 200;
        } else if (maxLocationLength < 5000){
            increments = 250;
        } else if (maxLocationLength < 10000){
            increments = 1000;
        } else if (maxLocationLength < 25000){
            increments = 5000;
        } else {
            increments = maxLocationLength/10;
            increments -= increments%1000;
        }
        if (width < 400){
            increments = increments*2;
        }
        float pixelsPerBase = (float)((1/(double)maxLocationLength)*innerPixelWidth);
        Graphics2D g2 = graph.createGraphics();
        setGraphicsRenderingHints(g2);
        g2.setFont(AXIS_FONT);
        g2.setColor(Color.DARK_GRAY);

        //This stuff controls the first tick, which doesn't
        //have to lie at zero, depending on the specified offset dot
        float offset;
        int val, startVal;
        // Places the first labelled tick so that labelled values are multiples of the spacing. End
        // example: length 130 with spacing 25 puts −125 five bases from the left. Middle example:
        // a flank of 65 puts −50 fifteen bases in.
        switch (dot){
            case Start:
                offset = 0;
                startVal = 0;
                break;
            case End:
                val = maxLocationLength % increments;
                offset = val * pixelsPerBase;
                startVal = -maxLocationLength+val;                
                break;
            case Middle:
                int flank = (int)Math.round(maxLocationLength/2d);
                val = flank % increments;
                offset = val*pixelsPerBase;
                startVal = (-flank+val);                
                break;
            default:
                offset=0;
                startVal=0;
        }
        
        int yHashTop = height - this.BOT_MARGIN + this.AXIS_LINE_THICKNESS/2;
        int yHashBot = yHashTop + 4;
        int yText = yHashBot + 2;
        int currentVal = startVal;
        int xRight = width - RIGHT_MARGIN - LEFT_MARGIN;
        // Minor ticks fall every fifth of the spacing, using integer division, so a spacing of 25
        // gives minor ticks every 5 bases.
        int fifths = increments/5;
        float currentPixelOffset = offset;
        float pixelsPerIncrement = pixelsPerBase*fifths;
        
        int count = 0;
        // Walks back from the first labelled tick to the leftmost minor tick still inside the
        // plot. count goes negative, so count % 5 == 0 still marks the labelled ticks, with 1 px
        // longer marks and a number under them.
        while (currentPixelOffset - pixelsPerIncrement > 0.0001){
            currentPixelOffset -= pixelsPerIncrement;            
            count--;
            currentVal -= fifths;           
        }
        
        while (Math.round(currentPixelOffset) <= xRight){
            float x = Math.round(currentPixelOffset+LEFT_MARGIN);
            int xHash = Math.round(x);
            g2.setStroke (this.HASH_STROKE1);
            int y = (count%5 == 0) ? yHashBot : yHashBot-1;
            g2.drawLine(xHash, yHashTop, xHash, y);
            if (count%5==0){
                
                TextFormattingUtilities.drawString((NumberFormat.getInstance().format(currentVal))+"", 
                        g2, x, yText, TextAnchor.TOP_CENTER);
            }
            currentVal+=fifths;
            currentPixelOffset+=pixelsPerIncrement;
            count++;
        }
        
        // Each non-null entry shades a translucent band 2 × value bases wide, centred on the
        // plot's middle. Odd lengths shift it half a base to centre it on the middle base. Both
        // bands use the same colour, so where they overlap the shade darkens.
        if (optionalOverlapFlankMiddleCenteredOnly != null){
            double yTop = height - this.BOT_MARGIN + 2;
            if (optionalOverlapFlankMiddleCenteredOnly[0] != null){
                double shapeWidth = (pixelsPerBase*(optionalOverlapFlankMiddleCenteredOnly[0]*2d));               
                double xLeft = LEFT_MARGIN + (width - LEFT_MARGIN - RIGHT_MARGIN)/2d;                
                xLeft -= shapeWidth/2d;                
                if (maxLocationLength % 2 == 1){
                    xLeft += (pixelsPerBase/2d);                    
                }                                
                
                Rectangle2D rect = new Rectangle2D.Double(xLeft, yTop, shapeWidth, this.BOT_MARGIN-1);                
                g2.setColor(new Color(125,125,125,75));                
                g2.fill(rect);                
            } 
            
            if (optionalOverlapFlankMiddleCenteredOnly[1] != null){
                double shapeWidth = (pixelsPerBase*(optionalOverlapFlankMiddleCenteredOnly[1]*2d));               
                double xLeft = LEFT_MARGIN + (width - LEFT_MARGIN - RIGHT_MARGIN)/2d;                
                xLeft -= shapeWidth/2d;                
                if (maxLocationLength % 2 == 1){
                    xLeft += (pixelsPerBase/2d);                    
                }
                                
                Rectangle2D rect = new Rectangle2D.Double(xLeft, yTop, shapeWidth, this.BOT_MARGIN-1);                
                g2.setColor(new Color(125,125,125,75));                
                g2.fill(rect);                
            }                   
        }
        // Stops later results from redrawing the axis.
        xAxisTextHasBeenPainted = true;

        this.repaint();
    }

    @Override
    public Dimension getPreferredSize(){
        return new Dimension(width, height);
    }

    @Override
    public String getToolTipText(){
        return "Distribution graph for motif: "+motif.getName();
    }

    private static void setGraphicsRenderingHints(Graphics2D g2){        
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Every result goes through here to updateImage, so the results must arrive in offset order
     * for the flags and the path to work.
     */
    @Override
    public void newActivity(MotifDistributionResult mdr) {
        updateImage(mdr);
    }

    public boolean isFinished() {
        return isFinished;
    }

    public ScorableSeq getMotif() {
        return motif;
    }

    public int getSmoothingSpan() {
        return smoothingSpan;
    }

    public int getGraphHeight() {
        return height;
    }

    public int getGraphWidth() {
        return width;
    }

    public LocationSet getOptionalLocationSet() {
        return optionalLocationSet;
    }

    public int getNumSeqs() {
        return numSeqs;
    }   
    
    public BufferedImage getGraph(){
        return this.graph;
    }

    /**
     * Stores the given arrays themselves, then redraws the header and repaints. numHits needs the
     * same length as pVals, because the strip indexes both by cutoff.
     */
    public void setPValues(double maxPvalLog10, double[] pVals, int[] numHits) {
        this.maxPVal = maxPvalLog10;
        this.pVals = pVals;
        this.numHits = numHits;
        drawHeaderLabel();
        this.repaint();
    }

    /**
     * Returns the highest −log10 p among values that are not NaN. This is negative infinity when
     * every value is NaN or the array is empty, and null before setPValues. Unlike the strip, it
     * is neither rounded nor compared with maxPVal.
     */
    public Double getBestPValIfAvailable() {
        if (pVals == null){
            return null;
        } else {
            Double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < pVals.length; i++){
                double v = pVals[i];
                if (!Double.isNaN(v)){
                    max = Math.max(max, -Math.log10(v));
                }
            }
            return max;
        }
    }
    
    /**
     * Counts only the horizontal margins, which is the width the plot area does not get.
     */
    public static int getMarginSize(){
        return LEFT_MARGIN+RIGHT_MARGIN;
    }

    /**
     * The product is computed in int and widened to long only afterwards.
     */
    public long getNumberPixels() {
        return this.width*this.height;
    }    
}
