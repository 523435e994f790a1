/*
 * Defines seven line strokes for plot series, each paired with a numeric id from 1 to 7. Callers
 * can look a stroke up by id, list every stroke, or map a stroke instance back to its constant.
 * Both lookups fall back to ContinuousLine when nothing matches.
 */
package annotations.enums;

import java.awt.BasicStroke;
import java.io.Serializable;

/**
 * A list of stroke formats for separate data series
 */
public enum PlotStrokeFormats implements Serializable {
	/**
	 * Every stroke is 3 units wide with butt caps and bevel joins, and only the dash array
	 * differs; ContinuousLine passes a null dash array, which draws a solid line.
	 */
	ContinuousLine(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, null, 0f), 1), Dash1(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {8f, 2f}, 0f), 2), 
	Dash2(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {4f, 2f, 8f, 2f}, 0f), 3),
	Dash3(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {3f, 6f, 3f, 6f}, 0f), 4),
	Dash4(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {3f, 2f}, 0f), 5),
	Dash5(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {5f, 2f}, 0f), 6),
	Dash6(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] {5f, 2f, 2f, 2f, 5f, 3f}, 0f), 7);
	private BasicStroke value;
	private int id;
	
	private PlotStrokeFormats(BasicStroke stroke, int id) {
		value = stroke;
		this.id = id;
	}
	
	public BasicStroke getValue() {
		return value;
	}
	
	public static BasicStroke[] getValues() {
		// Array order follows the ids, so index i holds the stroke whose id is i + 1; the array is
		// new on each call, but the strokes in it are the shared instances.
		final BasicStroke[] s = {ContinuousLine.value, Dash1.value, Dash2.value, Dash3.value, Dash4.value, Dash5.value, Dash6.value};
		return s;
	}
	
	public static BasicStroke getByID(int id) {
		// Ids outside 1 to 7, such as 0 or 8, fall to the default and yield the ContinuousLine
		// stroke; for example, 3 yields Dash2 with dash pattern 4, 2, 8, 2.
		switch (id) {
			case 1: return ContinuousLine.getValue();
			case 2: return Dash1.getValue();
			case 3: return Dash2.getValue();
			case 4: return Dash3.getValue();
			case 5: return Dash4.getValue();
			case 6: return Dash5.getValue();
			case 7: return Dash6.getValue();
			default: return ContinuousLine.getValue();
		}
	}
	
	public static PlotStrokeFormats getByStroke(BasicStroke stroke) {
		// Compares by reference, so only a stroke obtained from this enum matches; an equal but
		// separately built BasicStroke returns ContinuousLine.
		if (stroke == ContinuousLine.getValue()) return ContinuousLine;
		else if (stroke == Dash1.getValue()) return Dash1;
		else if (stroke == Dash2.getValue()) return Dash2;
		else if (stroke == Dash3.getValue()) return Dash3;
		else if (stroke == Dash4.getValue()) return Dash4;
		else if (stroke == Dash5.getValue()) return Dash5;
		else if (stroke == Dash6.getValue()) return Dash6;
		else return ContinuousLine;
	}
	
	public int getId() {
		return id;
	}
}
