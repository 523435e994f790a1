package plot.track.painters;

import annotations.location.GroupedLocation;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.jfreechartOverride.MyChartTiledSetSettingsEntity;
import plot.settings.TrackSettings;
import plot.track.entitites.ExtendedXYAnnotationEntity;
import plot.track.polys.AdjustablePoly;
import plot.track.polys.PolygonMaker;
import plot.track.polys.TrackPoly;
import plot.track.utilities.XPixelFetcher;

import settings.GlobalSettings;

/**Paints the basic shapes, filling and outlining with the given settings, not responsible for determining shape via a PolygonMaker
 *
 */
public class BasicTrackPainter extends AbstractXYAnnotation{

	protected transient Paint outlinePaint;
	protected transient Paint fillPaint;
	protected final Paint caretFill;
	
	protected static Font textFont=new Font("SansSerif", Font.BOLD, 9);
		
	protected static int xPixelsBetweenCarets=30,xPixelsOffset=3;
	protected static double xHalfOffset=1.5;
	
	protected List<TrackPoly> stackPolys=new ArrayList<TrackPoly>();

	protected boolean needSorting=false;
	
	protected double yMaxVal,yMinVal;
	protected final int trackSettingsIndex,stableRangeAxisIndex;
	protected final PolygonMaker polyMaker;
	
	
	private final Stroke groupStroke=new BasicStroke(3,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER);
	
	protected BasicTrackPainter optionalMinusStrandTrack;//if drawing this track below the X axis
	protected boolean isPlusStrand=true;//false if being drawn below the X axis
	protected boolean axisStyle;
	
	protected float preferredMaxInnerFontSize=10f;//basically shape height pixel allowance
	
	/**
	 * null if does not need override
	 */
	protected String urlOverride=null;

	protected boolean visible=true;
	private final TrackSettings trackSettings;
	private final boolean isTiledSet;
	private final boolean isGroupedLocations;


	/**
	 * @param outlinePaint could be null
	 * @param fillPaint
	 * @param yMaxVal the value to paint the shape above, if in axis mode than this will be the max of the + strand only
	 * @param yMinVal the value to paint the shape below, if in axis mode than this is the min of the - strand track
	 * @param track the track settings, could be null; used to tell whether this is a tiled set or has grouped locations
	 * @param trackSettingsIndex
	 * @param stableRangeAxisIndex 
	 * @param polyMaker
	 * @param axisStyle if true then will paint both +/- strands using a polygon
	 */
	public BasicTrackPainter(Paint outlinePaint, Paint fillPaint, double yMaxVal, double yMinVal, TrackSettings track, 
			int trackSettingsIndex,int stableRangeAxisIndex, PolygonMaker polyMaker,boolean axisStyle) {
		// With no track settings, this painter is neither a tiled set nor grouped, so draw() adds
		// plain entities and skips group lines.
		this.isTiledSet=(track != null && track.isTiled());
		this.isGroupedLocations=(track != null && track.hasLocationSet() && track.getLocationSet().getNumGroups() > 0);
		this.axisStyle=axisStyle;
		this.outlinePaint=outlinePaint;
		this.fillPaint=fillPaint;
		// Carets and sub-pixel lines use a darker fill when the fill is a Color; otherwise they
		// use the outline paint.
		if (fillPaint instanceof Color){
			caretFill=((Color)fillPaint).darker();
		}else{
			caretFill=outlinePaint;
		}
		// In axis style the range is split at its midpoint. With yMaxVal 10 and yMinVal -10 this
		// painter covers 0..10 and the minus strand painter covers -10..0.
		double yMid=(yMaxVal+yMinVal)/2;
		this.yMaxVal=yMaxVal;
		this.yMinVal=axisStyle? yMid: yMinVal;
		this.trackSettingsIndex=trackSettingsIndex;
		this.stableRangeAxisIndex=stableRangeAxisIndex;
		this.polyMaker=polyMaker;
		if (axisStyle){
			// The minus strand painter is built with axisStyle false, so it makes no painter of
			// its own and keeps its full yMid..yMinVal range.
			optionalMinusStrandTrack=new BasicTrackPainter(outlinePaint, fillPaint, yMid, yMinVal, track, trackSettingsIndex, stableRangeAxisIndex, polyMaker, false);
			optionalMinusStrandTrack.setIsPlusStrand(false);
		}
		this.trackSettings=track;
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		
		if (!isVisible()){
			return;
		}
		
		// The minus strand half is drawn only while this painter is visible. setVisible here does
		// not change its own flag.
		if (optionalMinusStrandTrack!= null){
			optionalMinusStrandTrack.draw(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
		}
		
		// -1 means draw against the range axis JFreeChart passes in.
		if (stableRangeAxisIndex != -1){//paint relative to the stable range axis instead of the passed in one
			rangeAxis=plot.getRangeAxis(stableRangeAxisIndex);
		}
		// Sorting is deferred from addTrackPolys to here, once per batch of adds.
		// getLowerUpperIndices stops at the first poly starting past the view, so it relies on
		// this order.
		if (needSorting){
			Collections.sort(stackPolys);
			needSorting=false;
		}
		
		// Only whole coordinates inside the view count, e.g. a view of 10.4..20.7 searches 11..20.
		int lowerBound=(int) Math.ceil(domainAxis.getLowerBound());
		int upperBound=(int) Math.floor(domainAxis.getUpperBound());
		int[] hitIndices=getLowerUpperIndices(lowerBound,upperBound);
		if (hitIndices == null){
			return;//nothing to paint
		}
		
		int numItems=(hitIndices[1]-hitIndices[0]+1);
		
		XPixelFetcher xPixelFetch=new XPixelFetcher(dataArea, domainAxis);
		
		RectangleEdge rangeEdge=Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), plot.getOrientation());
		double yBotPixels=rangeAxis.valueToJava2D(yMinVal, dataArea, rangeEdge);//rangeEdge has to account for orientation as this plot is being flipped for horizontal orientation
		double yTopPixels=rangeAxis.valueToJava2D(yMaxVal, dataArea, rangeEdge);
		
		// Half a pixel is taken off each side of the axis so the plus and minus halves do not
		// share the middle pixel row.
		if (!isPlusStrand){
			yTopPixels+=.5d;
		}else{//is + strand
			if (optionalMinusStrandTrack != null){
				yBotPixels-=.5d;
			}
		}
		double trackHeight=yBotPixels-yTopPixels;
		
		boolean showInnerText=!GlobalSettings.getInstance().isSuppressTrackShapeInnerText();
		
		int lastPixelDrawn=-1;
		float yMid=(float) ((yBotPixels+yTopPixels)/2);
		
		for (int polyIndex=hitIndices[0]; polyIndex <= hitIndices[1]; polyIndex++){
			TrackPoly poly=stackPolys.get(polyIndex);
			
			//given passed in or not, this should still be able to scroll to negative values
			double xLeft=xPixelFetch.getXpixelAtCoordinate(Math.max((int) Math.ceil(domainAxis.getLowerBound()-25),poly.getLocation().getMin()-.5d));//pixel is leftish and right+
			double pixelWidth=poly.getLocation().getLength()*xPixelFetch.getPixelsPerBase();
			
			// Shapes one pixel wide or less become a single vertical line. Successive polys that
			// land on the same pixel column are drawn once.
			if (pixelWidth <= 1d){
				int pixel=(int) Math.round(xLeft);
				if (pixel != lastPixelDrawn){//cross strand reads could could sometimes overlap, but might as well do this anyhow
					lastPixelDrawn=pixel;
					if (poly.getFillPaint()!= null){
						g2.setPaint(((Color)poly.getFillPaint()).darker());//darker versions of the fill paint is candidate
					}else{
						g2.setPaint(caretFill);
					}
					g2.setStroke(new BasicStroke(1));
					g2.drawLine(pixel, (int)yBotPixels, pixel, (int)yTopPixels);
				}
			}else{
				if (poly.getFillPaint() != null){
					g2.setPaint(poly.getFillPaint());
				}else{
					g2.setPaint(fillPaint);
				}
				// The outline is at most 1 pixel wide and thinner on narrow shapes, e.g. 0.5 for a
				// 5-pixel shape.
				g2.setStroke(new BasicStroke((float) Math.min(1, pixelWidth/10d)));//thin lines, not that it matters much as they are obscured by the fill?
				
				// Mirrors the left edge: +0.5 for the base's right half, clamped to 25 units past
				// the view.
				double xRight=xPixelFetch.getXpixelAtCoordinate(Math.min((int) Math.floor(domainAxis.getUpperBound()+25),poly.getLocation().getMax()+.5d));			
				
				GeneralPath area=polyMaker.getPathForShape(xLeft, xRight, yTopPixels, yBotPixels, dataArea.getWidth(),poly.getLocation().isPlusStrand());
				
				g2.fill(area);
				if (poly.getBorderPaint() != null){
					g2.setPaint(poly.getBorderPaint());
				}else{
					g2.setPaint(outlinePaint);
				}
				g2.draw(area);//need at least a border feature for when the fill paint is null I guess?

				String tooltip=null;
				
				// The entity's tooltip is left null when there is no text or inner text is
				// suppressed.
				if (poly.getText() != null && !poly.getText().isEmpty() && showInnerText){
					tooltip=poly.getText();//the tooltip comes from the poly and not from the generic TrackSettings
					
					if (trackHeight > 3){
						double width = xPixelFetch.getNumPixelsForLocation(poly.getLocation());
						Font f = getInnerFont(width, domainAxis.getRange().getLength(), poly.getText(), trackHeight);
						if (f != null){
							//some polys of a wide variety might be on screen but have a midpoint out of view, just have the inner text align to the edge like JFreeChart
							//is doing
							double shapeXmid=poly.getLocation().getMidpointAsDouble();
							// When the shape's midpoint is outside the view, the text is pinned to
							// the view edge instead.
							double textX=Math.max(domainAxis.getLowerBound(),Math.min(domainAxis.getUpperBound(), shapeXmid));
							boolean offEdge=(textX != shapeXmid);						
							float anchorX;
							if (!offEdge){
								anchorX=(float) ((xLeft+xRight)/2);
							}else{
								anchorX=(float) xPixelFetch.getXpixelAtCoordinate(textX);
							}
							
							TextAnchor textAnchor;
							 
							if (!offEdge){
								textAnchor=TextAnchor.CENTER;
							}else if (textX < shapeXmid){
								textAnchor=TextAnchor.CENTER_RIGHT;
							}else{
								textAnchor=TextAnchor.CENTER_LEFT;
							}
							
							if (!offEdge){
								g2.setColor(Color.BLACK);
							}else{
								g2.setColor(Color.DARK_GRAY);
							}
							g2.setFont(f);
							TextFormattingUtilities.drawString(poly.getText(), g2, anchorX, yMid, textAnchor);
						}						
					}					
				}
								
					
				// Example: yTop 0 and yBot 60 give a middle of 30, an offset of 10 and caret ends
				// at 40 and 20.
				if (polyMaker.wantsCarets()){
					if (trackHeight > 5){
						double[] caretXcoordinates = getXcaretCoordinates(xLeft, xRight, dataArea);
						if (caretXcoordinates.length > 0){
							double middleY=(yTopPixels+yBotPixels)/2;
							double caretOffset= (yBotPixels-middleY)/3;
							double caretTop=middleY+caretOffset;
							double caretBot=middleY-caretOffset;
							if (poly.getFillPaint() != null && poly.getFillPaint() instanceof Color){
								g2.setPaint(((Color)poly.getFillPaint()).darker());
							}else{
								g2.setPaint(caretFill);
							}

							for (int i=0; i < caretXcoordinates.length; i++){
								// Plus strand carets open to the left and point right (">"). Minus
								// strand carets point left ("<"). Each is xPixelsOffset wide.
								if (poly.getLocation().isPlusStrand()){
									g2.drawLine((int)(caretXcoordinates[i]-xPixelsOffset),(int) caretTop,(int) caretXcoordinates[i], (int) middleY);
									g2.drawLine((int) caretXcoordinates[i], (int) middleY,(int)(caretXcoordinates[i]-xPixelsOffset),(int) caretBot);
								}else{
									g2.drawLine((int) caretXcoordinates[i],(int) caretTop,(int)(caretXcoordinates[i]-xPixelsOffset), (int) middleY);
									g2.drawLine((int)(caretXcoordinates[i]-xPixelsOffset), (int) middleY,(int) caretXcoordinates[i],(int) caretBot);
								}
							}
						}						
					}					
				}
				
				
				// Entities are only registered while fewer than 10000 polys are in view, which
				// bounds the size of the entity collection.
				if (numItems < 10000){ 
					// The URL has the form "L=<location id>,TS=<track settings index>" unless an
					// override is set.
					String url=(urlOverride!=null)? urlOverride:
							"L="+poly.getLocation().getUNIQUE_ID()+",TS="+trackSettingsIndex;
					
					if (isTiledSet){
						EntityCollection entities=(info != null)? info.getOwner().getEntityCollection(): null;
						if (entities != null){
							try {
								// Tiled set text must parse as a number. A poly whose text does
								// not parse gets no entity.
								entities.add(new MyChartTiledSetSettingsEntity(area, poly.getLocation(),Double.parseDouble(poly.getText()), trackSettings));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}						
					}else{
						addExtendedEntity(info, area, rendererIndex, tooltip, url,poly);						
					}
				}				
			}
		}
		
		//adding additional group lines
		if (isGroupedLocations && numItems > 0){//painting auxillary grouped lines
			g2.setPaint(Color.DARK_GRAY);
			g2.setStroke(groupStroke);
			
			TrackPoly[] sortedByGroup=new TrackPoly[numItems];
			int index=0;
			for (int polyIndex=hitIndices[0]; polyIndex <= hitIndices[1]; polyIndex++){
				TrackPoly poly=stackPolys.get(polyIndex);
				sortedByGroup[index]=poly;
				index++;
			}
			// Each location must be a GroupedLocation. Within a group, members are ordered by
			// location.
			Arrays.sort(sortedByGroup,new Comparator<TrackPoly> () {
			    @Override
				public int compare(TrackPoly o1, TrackPoly o2) {
			    	int g1 =(((GroupedLocation)o1.getLocation()).getGroup());
			    	int g2 =(((GroupedLocation)o2.getLocation()).getGroup());
			    	
			    	if (g1 < g2){
			    		return -1;
			    	}else if (g1 > g2){
			    		return 1;
			    	}else{//same group
			    		return o1.getLocation().compareTo(o2.getLocation());//just order by position
			    	}
			    }
			});//end Comparator
			
			// numItems > 0 guarantees element 0 exists.
			int currentGroup=((GroupedLocation)sortedByGroup[0].getLocation()).getGroup();//currentGroup matches 0
			int groupStartIndex=0;
			int lastIndex=sortedByGroup.length-1;
			
			int yPixel=Math.round(yMid-1);//line slightly above the middle of the track
			
			for (int i=1; i < sortedByGroup.length; i++){
				int group=((GroupedLocation)sortedByGroup[i].getLocation()).getGroup();
				// On the last element of the same group, the end index takes one more so that
				// element is included.
				if (group != currentGroup || i == lastIndex){//reached the end of a group
					int groupEndIndexExclusive=(group== currentGroup)? i+1:i;//exclusive ending index, so +1 if it is the current group
					
					int numLocs=groupEndIndexExclusive-groupStartIndex;
					// Members outside the view are not in the list, so their spans also come out
					// as gaps. Clamping to the view bounds below keeps such lines on screen only.
					NonContinuousLocation ncl=new NonContinuousLocation(true);//used to calculate the gaps
					List<Location> locs=new ArrayList<Location>(numLocs);
					for (int j=groupStartIndex; j < groupEndIndexExclusive; j++){
						Location loc=sortedByGroup[j].getLocation();//could calculate using a temporary list but NCL sorts and determines gaps well enough
						locs.add(loc);
					}
					
					GroupedLocation gLoc = (GroupedLocation) locs.get(0);
					ncl.addLocations(locs.get(0).getSequence(), locs);
					List<Location> gaps = ncl.getLocationsUniqueToQueryLocation(new Location(gLoc.getGroupStart(), gLoc.getGroupEnd(),true,locs.get(0).getSequence())).getOrderedUnidirectionalLocations();
					for (Location gap: gaps){
						if (gap.getMin() > domainAxis.getUpperBound()){
							continue;
						}else if (gap.getMax() < domainAxis.getLowerBound()){
							continue;//not in view
						}else{
							double pixelWidth=gap.getLength()*xPixelFetch.getPixelsPerBase();
							// Gaps under 1.5 pixels wide are not drawn.
							if (pixelWidth < 1.5){
								continue;//skip drawing
							}
							
							int xLeft=xPixelFetch.getXpixelAtCoordinateAsInt(Math.max(domainAxis.getLowerBound(),gap.getMin()-.5d));
							int xRight=xPixelFetch.getXpixelAtCoordinateAsInt(Math.min(domainAxis.getUpperBound(), gap.getMax()+.5d));
							g2.drawLine(xLeft, yPixel, xRight, yPixel);
						}			
					}//end for(gaps)							
					
					groupStartIndex=i;
					currentGroup=group;
				}						
			}
			// With one item, or a last item alone in its group, the loop above never draws that
			// item's group, so this repeats the gap drawing for that item alone.
			if (numItems == 1 || ((GroupedLocation)sortedByGroup[lastIndex-1].getLocation()).getGroup() != currentGroup){
				//the loop above does not draw a single last item's group, so draw its group gaps here
				GroupedLocation gLoc= (GroupedLocation) sortedByGroup[lastIndex].getLocation();
				NonContinuousLocation ncl=new NonContinuousLocation(true);//used to calculate the gaps
				ncl.addLocation_IS_BOTTLENECK(gLoc);
				List<Location> gaps = ncl.getLocationsUniqueToQueryLocation(new Location(gLoc.getGroupStart(), gLoc.getGroupEnd(),true,gLoc.getSequence())).getOrderedUnidirectionalLocations();
				for (Location gap: gaps){
					if (gap.getMin() > domainAxis.getUpperBound()){
						continue;
					}else if (gap.getMax() < domainAxis.getLowerBound()){
						continue;//not in view
					}else{
						double pixelWidth=gap.getLength()*xPixelFetch.getPixelsPerBase();
						if (pixelWidth < 1.5){
							continue;//skip drawing
						}
						
						int xLeft=xPixelFetch.getXpixelAtCoordinateAsInt(Math.max(domainAxis.getLowerBound(),gap.getMin()-.5d));
						int xRight=xPixelFetch.getXpixelAtCoordinateAsInt(Math.min(domainAxis.getUpperBound(), gap.getMax()+.5d));
						g2.drawLine(xLeft, yPixel, xRight, yPixel);
					}			
				}
			}
		}// end if (grouped Locations)
	}//end draw()
	
	

	
	/**Synchronized method with sorting restricted to here, although until a single thread level controls all of the track adds
	 * I guess the synchronizing may not accomplish anything
	 * @param polys
	 */
	public synchronized void addTrackPolys(List<TrackPoly> polys) {
		needSorting=true;
		if (!axisStyle){
			stackPolys.addAll(polys);
		}else{
			List<TrackPoly> plusPolys=new ArrayList<TrackPoly>();
			List<TrackPoly> minusPolys=new ArrayList<TrackPoly>();
			for (TrackPoly sp: polys){
				if (sp.getLocation().isPlusStrand()){
					plusPolys.add(sp);
				}else{
					minusPolys.add(sp);
				}
			}
			stackPolys.addAll(plusPolys);
			optionalMinusStrandTrack.addTrackPolys(minusPolys);
		}	
	}
	
	
	
	
	/**
	 * @param minX
	 * @param maxX
	 * @return null or int[]{lowIndex inclusive, highIndex inclusive}
	 */
	protected synchronized int[] getLowerUpperIndices(int minX, int maxX) {
		
		if (stackPolys.isEmpty()){
			return null;
		}
		
		int polyCount = stackPolys.size();
		
		if (stackPolys.get(0).getLocation().getMin() > maxX){
			//all the poly's are out of view
			return null;
		}
		
		int lowIndex=-1;
		int highIndex=-1;
		
		for (int i=0; i < polyCount; i++){
			// lowIndex is the first poly reaching minX. Later polys are kept even if they end
			// before minX, and drawing clamps them.
			if (lowIndex == -1 && stackPolys.get(i).getLocation().getMax() >= minX){//first partial/complete poly overlap (in an unclipped view)
				lowIndex=i;
			}
			
			if (stackPolys.get(i).getLocation().getMin() > maxX){//this next view is out of view so quit and just use this range
				//up to the previous view
				break;
			}
			highIndex=i;
		}
			
		if (highIndex == -1 || lowIndex == -1){
			return null;
		}else{
			return new int[]{lowIndex,highIndex};
		}		
			
			
	}//end method
	
	
	/**Get the preferred inner font or null if none found
	 * @param widthPixels
	 * @param xAxisViewableLength
	 * @param text
	 * @param heightPixels
	 * @return
	 */
	protected Font getInnerFont(double widthPixels,double xAxisViewableLength, String text,double heightPixels){
		if (widthPixels < 3*text.length()){
			return null;
		}
		
		float fontSize=(float) Math.min(18, Math.min(heightPixels*.8d, widthPixels/(.8*text.length())));//limited by the shape's height and by its width per character
		
		return textFont.deriveFont(fontSize);
	}
	

	/**
	 * 
	 * @param info
	 * @param hotspot
	 * @param rendererIndex
	 * @param toolTipText
	 * @param urlText
	 * @param adjustablePoly
	 */
	protected void addExtendedEntity(PlotRenderingInfo info,
		Shape hotspot, int rendererIndex,String toolTipText,String urlText,AdjustablePoly adjustablePoly) {
		
		if (info == null) {
			return;
		}
				
	    EntityCollection entities = info.getOwner().getEntityCollection();

	    if (entities == null) {
	        return;
	    }
	    entities.add(new ExtendedXYAnnotationEntity(adjustablePoly,hotspot, rendererIndex,toolTipText, urlText));

	}
	
	
	protected void setIsPlusStrand(boolean plusStrand){
		this.isPlusStrand=plusStrand;
	}
	
	
	/**
	 * @param xLeftPixels
	 * @param xRightPixels
	 * @param dataArea 
	 * @return x coordinates to draw the carets in this shape
	 */
	protected double[] getXcaretCoordinates(double xLeftPixels, double xRightPixels, Rectangle2D dataArea) {
		//modify xLeft and xRight per restricting to dataArea, then have to move these edges inwards just a bit if requested
		//as the caret offset is way more than the half pixel offset needed
		double realXLeftPixels=Math.max(dataArea.getMinX(),xLeftPixels)+15;
		double realXRightPixels=Math.min(dataArea.getMaxX(), xRightPixels)-15;//instead of weaving an axis margin dependency into this class,
		//accounting for the caret width in this way will just account for it being something less than this value
	
		if ((realXRightPixels-realXLeftPixels) < 3*xPixelsOffset){//just too short to bother adding carets
			return new double[]{};
		}
		
		double xMidPixels=(xLeftPixels+(xRightPixels-xLeftPixels)/2)-xHalfOffset;
		
		
		//trying to make it so that there is always a caret painted on the xmidpixels for the sake of consistency,
		//getting little differences in the lengths of the carets from screen view to screen view feels really terrible
		
		//to have the carets relate to the shape's mid point in pixels, it is preferred to get the difference from the smallest key value
		//to the xMid pixels and determine some base units on that
		
		double offsetForXmid=(xMidPixels-realXLeftPixels)/xPixelsBetweenCarets;//division and truncating to and int and multiplying back out isolates the leftover offset
		offsetForXmid=(offsetForXmid-(int)offsetForXmid)*xPixelsBetweenCarets;
		
		double start = realXLeftPixels+offsetForXmid;
		int numCarets=1+(int) ((realXRightPixels-start)/xPixelsBetweenCarets);
		//the mid caret is essentially "forced" meaning no matter how long the cluster of tiles the user zooms in and out, this caret will persist
		
		double[] results = new double[numCarets];
		for (int i=0; i < numCarets; i++){			
			results[i]=(start+(i*xPixelsBetweenCarets));
		}
		return results;
	}

	/**set to something other than null so that the polys' location unique_id and this trackSetting index aren't sent (in the chart popup)
	 * @param string
	 */
	public void setUrlOverride(String string) {
		urlOverride=string;
		if (optionalMinusStrandTrack!= null){
			optionalMinusStrandTrack.setUrlOverride(string);
		}
	}


	/**The parent tracks either draw the plus and minus strand style tracks OR the - style track is painted in the BasicTrackPainter for the + style
	 * but in all cases they should use this visible method
	 * @return
	 */
	public boolean isVisible() {
		return visible;
	}


	/**
	 * @param visible
	 */
	public synchronized void setVisible(boolean visible) {
		this.visible=visible;
	}
	
	
	/**
	 * Synchronized to match addTrackPolys()
	 */
	public synchronized void clear(){
		// Clearing also drops a pending sort. In axis style the minus strand painter is emptied
		// too.
		needSorting=false;
		if (!axisStyle){
			stackPolys.clear();
		}else{
			stackPolys.clear();
			optionalMinusStrandTrack.clear();
		}	
	}

	/**Assists the track painters in drawing the text in the track shape
	 * @param f
	 */
	public void setPreferredMaxInnerFontSize(float f) {
		this.preferredMaxInnerFontSize=f;
	}
	
}
