/*
 * Three direction choices with display text; getFromLocation maps a Location to plusStrand or
 * minusStrand and never returns locationDirection.
 */
package annotations.enums;

import annotations.location.Location;

public enum SequenceDirection {
	plusStrand("Plus Strand"), minusStrand("Minus Strand"), locationDirection("Location Direction");
	private String text;
	private SequenceDirection(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
	public static SequenceDirection getFromLocation(Location loc) {
		return loc.isPlusStrand() ? plusStrand : minusStrand;
	}
}
