package annotations.enums;

import java.io.Serializable;

/**
 * A list of the types of supported segment formats.  These are used for how the
 * PlotSegment's should be drawn.
 */
public enum PlotSegmentFormat implements Serializable{

    /**
     * Codes 1 to 4 must stay the plain drawable shapes, because isStandardShape tests value <= 4.
     * Track formats take 5 and above.
     */
    Rectangle(1, "Rectangle", false), 
    DirectionalRectangle(2, "Directional: Rectangle", false), 
    DirectionalAxis(3, "Directional: Axis", true), 
    Hexagon(4, "Hexagon", false),
    TrackBar(5, "Track as bar", true),
    TrackLine(6, "Track with data as line", true),
    TrackGC(7, "Track with GC content as %", true),
    TrackMotif(8, "Track with Motif scores", false),
	TrackAlign(9, "Track with alignment", true);
    
    private int value;
    
    private String description;
    private boolean extraTall;
    
    private PlotSegmentFormat(int value, String description, boolean extraTall) {
        this.value = value;
        this.description = description;
        this.extraTall=extraTall;
    }
    
    
    /**
     * Returns a new array on each call. The order puts Hexagon second, unlike declaration order.
     */
    public static PlotSegmentFormat[] getShapes(){
    	return new PlotSegmentFormat[]{Rectangle, Hexagon, DirectionalRectangle, DirectionalAxis};
    }
    
    /**
     * For example, Hexagon (4) gives true and TrackBar (5) gives false.
     */
    public boolean isStandardShape(){
    	return value<=4;
    }

    public int getValue(){
        return value;
    }
    
    @Override
    public String toString(){
        return description;
    }
    
    /**
     * Returns true if segments in this format are drawn extra tall.
     */
    public boolean isExtraTall(){
    	return extraTall;
    }
   
    /**
     * Given the description of one of the enum values, it provides the matching enum.
     * If the name does not match any of the enums, null is returned.
     */
    public static PlotSegmentFormat getByName(String name){
    	// Matches the description, such as "Track as bar", ignoring case. Null or unmatched names
    	// give null, unlike LocationType.getByName, which falls back to Other.
    	PlotSegmentFormat[] types = values();
    	for(int i=0; i<types.length; i++){
    		if(types[i].toString().equalsIgnoreCase(name)){
    			return types[i];
    		}
    	}
    	return null;
    }
    
    /**
     * Get the PlotSegmentFormat for the inputed integer; unknown numbers give null.
     */
    public static PlotSegmentFormat getValue(int number){        
        // Unknown codes give null, so callers must check the result before use.
        switch(number){            
        case 1: return Rectangle;
        case 2: return DirectionalRectangle;
        case 3: return DirectionalAxis;
        case 4: return Hexagon;
        case 5: return TrackBar;
        case 6: return TrackLine;
        case 7: return TrackGC;
        case 8: return TrackMotif;
		case 9: return TrackAlign;
        default: return null;
        }
    }
}
