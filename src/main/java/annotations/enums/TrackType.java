/*
 * Track kinds, each with a one-letter code from getLetter and a description that toString returns
 * for display.
 */
package annotations.enums;

import java.io.Serializable;

/**
 * Flag for different types of tracks
 */
public enum TrackType implements Serializable {
	Location("T", "Basic Track"), Motif("M", "Motif Track"), GC("G", "GC Track"), EditMode("E", "GC Track");
	
	private String letter;
	private String description;
	
	private TrackType(String letter, String description) {
		this.letter = letter;
		this.description = description;
	}
	
	public String getLetter() {
		return letter;
	}
	
	public String toString() {
		return description;
	}
}
