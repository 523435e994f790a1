/*
 * Holds four mutable track display flags and converts them to and from a text form of four T/F
 * tokens joined by "|", such as "T|F|T|T". toString writes that form and the String constructor
 * reads it back in the same field order. The no-argument constructor and a malformed string both
 * fall back to the GlobalSettings defaults.
 */
package plot.state;

import settings.GlobalSettings;

public class TrackState {
	private boolean keepYminAboveTracks, showTrackTitles, positionTitlesAboveTracks, showTrackBackground;

	public TrackState() {
		GlobalSettings gs = GlobalSettings.getInstance();
		this.keepYminAboveTracks = gs.isKeepYminAboveTracks();
		this.showTrackTitles = gs.isShowTrackTitlesByDefault();
		this.positionTitlesAboveTracks = gs.isPositionTrackTitlesAbove();
		this.showTrackBackground = gs.isShowTrackBackgroundByDefault();
	}
	
	public TrackState(boolean keepYminAboveTracks, boolean showTrackTitles, boolean positionTitlesAboveTracks, boolean showTrackBackground) {
		this.keepYminAboveTracks = keepYminAboveTracks;
		this.showTrackTitles = showTrackTitles;
		this.positionTitlesAboveTracks = positionTitlesAboveTracks;
		this.showTrackBackground =showTrackBackground;
	}

	/**
	 * Exactly four tokens are required; any other count takes every flag from GlobalSettings, and
	 * a null string makes split throw a NullPointerException.
	 */
	public TrackState(String storageString) {
		// split drops trailing empty tokens, so "T|F|T|" yields three tokens and falls back to the
		// defaults, while "T||T|F" keeps four tokens and reads the empty one as false.
		String[] tokens = storageString.split("\\|");
		if (tokens.length != 4) {
			GlobalSettings gs = GlobalSettings.getInstance();
			this.keepYminAboveTracks = gs.isKeepYminAboveTracks();
			this.showTrackTitles = gs.isShowTrackTitlesByDefault();
			this.positionTitlesAboveTracks = gs.isPositionTrackTitlesAbove();
			this.showTrackBackground = gs.isShowTrackBackgroundByDefault();
		} else {
			// Only an exact "T" means true; tokens such as "t" or "true" read as false.
			this.keepYminAboveTracks = tokens[0].equals("T");
			this.showTrackTitles = tokens[1].equals("T");
			this.positionTitlesAboveTracks = tokens[2].equals("T");
			this.showTrackBackground  = tokens[3].equals("T");
		}
	}

	public boolean isKeepYminAboveTracks() {
		return keepYminAboveTracks;
	}

	public boolean isShowTrackTitles() {
		return showTrackTitles;
	}

	public boolean isPositionTitlesAboveTracks() {
		return positionTitlesAboveTracks;
	}

	public boolean isShowTrackBackground() {
		return showTrackBackground;
	}
	
	/**
	 * The token order here must match the order the String constructor reads, or stored states
	 * will load into the wrong flags.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(abbrev(keepYminAboveTracks));
		sb.append("|");
		sb.append(abbrev(showTrackTitles));
		sb.append("|");
		sb.append(abbrev(positionTitlesAboveTracks));
		sb.append("|");
		sb.append(abbrev(showTrackBackground));
		
		return sb.toString();
	}
	
	private String abbrev(boolean b) {
		if (b) return "T"; 
		return "F";
	}

	
	

	
	public void setKeepYminAboveTracks(boolean keepYminAboveTracks) {
		this.keepYminAboveTracks = keepYminAboveTracks;
	}

	public void setShowTrackTitles(boolean showTrackTitles) {
		this.showTrackTitles = showTrackTitles;
	}

	public void setPositionTitlesAboveTracks(boolean positionTitlesAboveTracks) {
		this.positionTitlesAboveTracks = positionTitlesAboveTracks;
	}

	public void setShowTrackBackground(boolean showTrackBackground) {
		this.showTrackBackground = showTrackBackground;
	}

	
	
}
