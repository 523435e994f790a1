/*
 * Groups track settings into sets that share one plot location, keyed by each style's order, with
 * all axis-bound tracks pooled under key -1. The constructor fills the map once. Callers then read
 * the sets in ascending key order, find the set that holds a given track, or ask plot-wide
 * questions such as whether several projects are present. Each TrackSet keeps its tracks sorted by
 * their natural ordering and derives display values from them: paints, height, title, tooltip and
 * a URL fragment. finalizeYAxisSettings writes into the track styles held by these sets.
 */
package plot.utilities;

import annotations.ProjectAnno;
import annotations.enums.MotifType;
import annotations.enums.PlotSegmentFormat;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;

import settings.GlobalSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;

public class TrackManager {
	
	/**
	 * Key is the style order, or -1 for axis-bound tracks; the constructor only creates a set
	 * together with its first track, so every set built there holds at least one track.
	 */
	Map<Integer,TrackSet> order2tracks = new HashMap<Integer,TrackSet>();
	
	/**
	 * When the flag is set, axis-bound gene tracks are skipped entirely and belong to no set.
	 * Tracks with equal order, e.g. two styles of order 3, share one TrackSet.
	 */
	public TrackManager(Collection<TrackSettings> tracks, boolean ignoreAxisBoundGeneTrack) {
		for (TrackSettings track : tracks) {
			if (ignoreAxisBoundGeneTrack && track.isAxisBoundGeneTrack()) continue;
			
			Integer order = track.getTrackStyle().isAxisBound() ? -1 : track.getTrackStyle().getOrder().intValue();
			if (!order2tracks.containsKey(order)) {
				order2tracks.put(order, new TrackSet());
			}
			order2tracks.get(order).addTrack(track);
		}
	}
	
	/**
	 * Linear search using the list's contains, so matching relies on equals of TrackSettings;
	 * returns null for a track the constructor skipped or never saw.
	 */
	public TrackSet getTrackSetForSettings(TrackSettings ts) {
		for (Map.Entry<Integer, TrackSet> entry : order2tracks.entrySet()) {
			if (entry.getValue().getTracks().contains(ts)) return entry.getValue();
		}
		return null;
	}
	
	/**
	 * Maps each sorted key back to its set, so the result follows ascending key order.
	 */
	public List<TrackSet> getSortedTrackSet(boolean includeAxisBoundButNotAxisBoundGeneTrack) {
		List<TrackSet> list = new ArrayList<TrackSet>();
		for (Integer o : getSortedTrackOrder(includeAxisBoundButNotAxisBoundGeneTrack)) {
			list.add(order2tracks.get(o));
		}
		return list;
	}
	
	/**
	 * Sorts the keys ascending; e.g. keys {5, -1, 2} give [-1, 2, 5] with the flag and [2, 5]
	 * without it.
	 */
	public List<Integer> getSortedTrackOrder(boolean includeAxisAsNegativeOne) {
		List<Integer> order = new ArrayList<Integer>();
		for (Integer o : order2tracks.keySet()) {
			if (o==-1 && !includeAxisAsNegativeOne) continue;  // -1 corresponds to "axis"
			order.add(o);
		}
		Collections.sort(order);
		return order;
	}
	
	/**
	 * Returns null when no axis-bound track was added.
	 */
	public TrackSet getAxisBoundTracksIfAvailable() {
		return order2tracks.get(-1); // -1 corresponds to "axis"
	}
	
	public boolean containsAnyNonAxisTracksWithMixOfMotifAndOtherTypes() {
		for (TrackSet ts: order2tracks.values()) {
			if (ts.isAxisBound()) continue;
			if (ts.isMixedType()) return true;
		}
		return false;
	}
	
	/**
	 * True when an edit-mode track shares its location with at least one other track.
	 */
	public boolean containsEditModeTrackWithOtherTracks() {
		for (TrackSet ts: order2tracks.values()) {
			if (ts.containsEditMode() && !ts.isSingle()) return true;
		}
		return false;
	}
	
	/**
	 * Tracks without a data set are ignored, and a null project annotation counts as global.
	 * Projects are compared by reference, so a second distinct project object returns false at
	 * once. A mix of global and one project also gives false: project A plus global gives false,
	 * while A plus A gives true.
	 */
	public boolean containsOneOrFewerProjects() {
		boolean hasGlobal = false;
		ProjectAnno project = null;
		for (TrackSet trackSets: order2tracks.values()) {
			for (TrackSettings ts: trackSets.getTracks()) {
				if (!ts.hasDataSet()) continue;
				ProjectAnno anno = ts.getDataSet().getProjectAnno();
				
				if (anno==null) {
					hasGlobal = true;
				} else {
					if (project==null) {
						project = anno;
					} else {
						if (anno != project) return false;
					}
				}
			}
		}
		return (!hasGlobal || project == null); // only return true if either no global or no project annotations
	}
	
	/*
	 * Stacked tracks must have same min/max scaling
	 */
	public void finalizeYAxisSettings() {
		// Neighbouring tracks are compared in list order. One mismatch resets every track in the
		// set to the track default; otherwise the first track's settings are kept. get(0) needs a
		// non-empty set.
		for (TrackSet trackSets: order2tracks.values()) {
			boolean same=true;
			List<TrackSettings> tsList = trackSets.getTracks();
			for (int i=1; i<tsList.size(); i++) {
				if (!tsList.get(i-1).getTrackStyle().getOptionalAxisSettings(true).sameMinMax(tsList.get(i).getTrackStyle().getOptionalAxisSettings(true))) {
					same=false;
					break;
				}
			}
			
			YAxisSettings yas = (same) ? tsList.get(0).getTrackStyle().getOptionalAxisSettings(true) : YAxisSettings.getTrackDefault();
			// The same YAxisSettings object is passed to every track's style in the set.
			for (TrackSettings ts: tsList) ts.getTrackStyle().setOptionalAxisSettings(yas);
		}
	}
	
	/**
	 * Holds the five paints computed by getPaintSet; only the track border is a plain Color, the
	 * rest may be gradients.
	 */
	public class PaintSet {
		Color trackBorderColor;
		Paint trackFillColor;
		Paint shapeFillColor;
		Paint shapeBorderColor;
		Paint trackHighlightColor;
		
		public PaintSet(Color trackBorderColor, Paint trackFillColor, Paint shapeFillColor, Paint shapeBorderColor, Paint trackHighlightColor) {
			this.trackBorderColor=trackBorderColor;
			this.trackFillColor=trackFillColor;
			this.shapeFillColor=shapeFillColor;
			this.shapeBorderColor=shapeBorderColor;
			this.trackHighlightColor=trackHighlightColor;
		}
		
		public Color getTrackBorderColor() {return trackBorderColor;}
		public Paint getTrackFillColor() {return trackFillColor;}
		public Paint getShapeFillColor() {return shapeFillColor;}
		public Paint getShapeBorderColor() {return shapeBorderColor;}
		public Paint getTrackHighlightColor() {return trackHighlightColor;}
	}
	
	/**
	 * Tracks drawn at one location. order holds the style order read by resort and decides
	 * isAxisBound.
	 */
	public class TrackSet {
		List<TrackSettings> tracksAtSameLocation = new ArrayList<TrackSettings>();
		Integer order=null;
		
		public TrackSet() {}
		
		public TrackSet(List<TrackSettings> tracksAtSameLocation) {
			addTracks(tracksAtSameLocation);
		}
		
		public void addTracks(List<TrackSettings> tracksAtSameLocation) {
			this.tracksAtSameLocation.addAll(tracksAtSameLocation);
			resort();
		}
		
		public void addTrack(TrackSettings track) {
			tracksAtSameLocation.add(track);
			resort();
		}
		
		/**
		 * order is read before sorting, from whichever track is at index 0 at that moment. The
		 * sort then uses the natural ordering of TrackSettings.
		 */
		private void resort() {
			this.order = tracksAtSameLocation.get(0).getTrackStyle().getOrder();
			Collections.sort(tracksAtSameLocation);
		}
		
		/**
		 * Returns a copy, so callers cannot reorder or change the internal list.
		 */
		public List<TrackSettings> getTracks() {return new ArrayList<TrackSettings>(tracksAtSameLocation);}
		public int getNumTracks() {return tracksAtSameLocation.size();}
		public boolean isEmpty() {return tracksAtSameLocation.isEmpty();}
		
		/*
		 * If a track calls for pref height, return that. If nothing found return default
		 */
		public double getPreferredHeight() {
			// Keeps the largest non-null preferred height; e.g. preferences null, 40 and 25 give
			// 40. When all are null the global track height is used.
			Double val = null;
			for (TrackSettings ts : tracksAtSameLocation) {
				Double prefVal = ts.getTrackStyle().getPreferredTrackHeight();
				if (prefVal!=null && (val==null || ts.getTrackStyle().getPreferredTrackHeight()>val)) {
					val=ts.getTrackStyle().getPreferredTrackHeight();
				}
			}
			if (val==null) return GlobalSettings.getInstance().getTrackHeight();
			return val;
		}
		public boolean isSingle() {return tracksAtSameLocation.size()==1;}
		
		public Integer getOrder() {return order;}
		
		// a TrackSet involving a mixture of motif styles and other styles 
		public boolean isMixedType() {return !isEmpty() && !isAllMotif() && !isAllNonMotif();}
		
		public boolean isAllMotif() {
			for (TrackSettings ts : tracksAtSameLocation) if (!ts.getTrackStyle().isMotifStyle()) return false;
			return true;
		}
		
		/**
		 * Returns the shared motif type, or null as soon as a track is not motif style or types
		 * differ; an empty set also yields null.
		 */
		public MotifType isAllMotifAndSameType() {
			MotifType type=null;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (!ts.getTrackStyle().isMotifStyle()) return null;
				MotifType t = ts.getOptionalMotif().getMotifType();
				if (type==null) {
					type=t;
				} else {
					if (t!=type) return null;
				}
			}
			return type;
		}
		
		public boolean isAllNonMotif() {
			for (TrackSettings ts : tracksAtSameLocation) if (ts.getTrackStyle().isMotifStyle()) return false;
			return true;
		}
		
		/**
		 * Unlike isAllMotif, an empty set gives false here.
		 */
		public boolean isAllBarStyle() {
			if (tracksAtSameLocation.isEmpty()) return false;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (!ts.getTrackStyle().isTrackBarStyle()) return false;
			}
			return true;
		}
		
		public boolean isAllLineStyle() {
			if (tracksAtSameLocation.isEmpty()) return false;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (!ts.getTrackStyle().isTrackLineStyle()) return false;
			}
			return true;
		}
		
		/**
		 * True if any single track is a GC track.
		 */
		public boolean isGCTrack() {
			for (TrackSettings ts : tracksAtSameLocation) if (ts.getTrackStyle().isGCTrack()) return true;
			return false;
		}
		
		public boolean isAlignTrack() {
			for (TrackSettings ts : tracksAtSameLocation) if (ts.getTrackStyle().isAlignmentTrack()) return true;
			return false;
		}
		
		
		/**
		 * A non-empty set counts as axis-bound only when the stored order is null.
		 */
		public boolean isAxisBound() {return (!isEmpty() && order==null);}
		
		public PaintSet getPaintSet() {
			Color trackBorderColor;
			Paint shapeBorderColor;
			Paint shapeFillColor;
			Paint trackFillColor;
			Paint trackHighlightColor;
			// For several tracks, borders and shape fills are light grey. The track fill is a
			// cyclic diagonal gradient from the first track's colour to the last's at alpha 55,
			// and the highlight runs the same gradient reversed.
			if (!isSingle()) {	// gradient track
				trackBorderColor = GuiUtilityMethods.changeOpacity(Color.LIGHT_GRAY, 100);				
				shapeBorderColor = trackBorderColor;
				shapeFillColor = GuiUtilityMethods.changeOpacity(Color.LIGHT_GRAY, 40);
				
				List<TrackSettings> tracks = getTracks();
				Color c1 = GuiUtilityMethods.changeOpacity(tracks.get(0).getTrackStyle().getColor(),55);
				Color c2 = GuiUtilityMethods.changeOpacity(tracks.get(tracks.size()-1).getTrackStyle().getColor(),55);
	
				trackFillColor = new GradientPaint(0f, 0f,c1 , 20f, 50f, c2, true);
				trackHighlightColor = new GradientPaint(0f, 0f,c2 , 20f, 50f, c1, true);
			} else {	// single
				TrackSettings trackSettings = getTrackSettingsIfSingle();
				TrackStyle trackStyle = getTrackStyleIfSingle();
				
				// Edit mode forces a dark grey border; otherwise the border is the track's own
				// colour.
				trackBorderColor = (trackSettings.isEditMode()) ? Color.DARK_GRAY : trackSettings.getTrackStyle().getColor();
				shapeBorderColor = trackBorderColor;
				
				// In edit or gradient mode, shape fill cycles between the gradient's min and max
				// colours over a short span. Track fill and highlight use the same two colours at
				// alpha 30, in opposite directions.
				if (trackSettings.isEditOrGradientMode()) {
					ColorGradient cg = trackStyle.getOptionalEditOrColorModeGradient();
					shapeFillColor = new GradientPaint(0f, 2f,cg.getMinColor(), 6f, 8f, cg.getMaxColor(), true);
					Color c1 = GuiUtilityMethods.changeOpacity(cg.getMinColor(), 30);
					Color c2 = GuiUtilityMethods.changeOpacity(cg.getMaxColor(), 30);
					trackFillColor = new GradientPaint(0f, 0f,c1 , 20f, 50f, c2, true);			
					trackHighlightColor = new GradientPaint(0f, 0f,c2 , 20f, 50f, c1, true);	
				} else {
					shapeFillColor = GuiUtilityMethods.changeOpacity(trackStyle.getColor(), 170);
					trackFillColor = GuiUtilityMethods.changeOpacity(trackBorderColor, 50);
					// Highlight darkens each channel by 10, clamped at 0, with alpha 85; e.g.
					// (5,120,200) becomes (0,110,190,85).
					trackHighlightColor = new Color(Math.max(0, trackBorderColor.getRed()-10),Math.max(0, trackBorderColor.getGreen()-10), Math.max(0, trackBorderColor.getBlue()-10),85);
				}
			}
			return new PaintSet(trackBorderColor, trackFillColor, shapeFillColor, shapeBorderColor, trackHighlightColor);
		}
		
		public TrackSettings getTrackSettingsIfSingle() {
			if (isSingle()) return tracksAtSameLocation.get(0);
			return null;
		}
		/**
		 * Returns the preferred title only when every track has one and all are equal; any null
		 * title, or an empty set, gives null.
		 */
		public String getInitialTrackTitleIfAllSame() {
			String current = null;
			for (TrackSettings ts : getTracks()) {
				String title = ts.getTrackStyle().getPreferredTrackTitle();
				if (title==null) return null;
				if (current == null) {
					current = title;
				} else {
					if (!current.equals(title)) return null;
				}
			}
			return current;
		}

		public TrackStyle getTrackStyleIfSingle() {
			if (isSingle()) return tracksAtSameLocation.get(0).getTrackStyle();
			return null;
		}
		
		/**
		 * Formats are compared by reference; the first difference returns null, and an empty set
		 * also gives null.
		 */
		public PlotSegmentFormat getPlotSegmentFormatIfSameForAll() {
			PlotSegmentFormat seg=null;
			for (TrackSettings ts: tracksAtSameLocation) {
				if (seg==null) {
					seg = ts.getTrackStyle().getSegmentFormat();
				} else {
					if (ts.getTrackStyle().getSegmentFormat() != seg) return null;
				}
			}
			return seg;
		}
		public boolean isAllStack() {
			if (tracksAtSameLocation.isEmpty()) return false;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (!ts.getTrackStyle().isStackTrack()) return false;
			}
			return true;
		}
		public boolean isAllNonStack() {
			if (tracksAtSameLocation.isEmpty()) return false;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (ts.getTrackStyle().isStackTrack()) return false;
			}
			return true;
		}
		/**
		 * True for an empty set, and when every track agrees with the first on being a stack
		 * track.
		 */
		public boolean isAllStackOrNonStack() {
			Boolean stack=null;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (stack==null) {
					stack=ts.getTrackStyle().isStackTrack();
				} else {
					if (ts.getTrackStyle().isStackTrack()!=stack) return false;
				}
			}
			return true;
		}
		
		public boolean containsEditMode() {
			for (TrackSettings ts : tracksAtSameLocation) {
				if (ts.isEditMode()) return true;
			}
			return false;
		}
		
		/**
		 * Builds comma-separated TS entries in list order; e.g. ids 4 and 7 with the legend flag
		 * give "TS=4,TS=7,LEG".
		 */
		public String getURL(boolean withLegendIndicator, PlotDisplaySettings settings) {
			StringBuffer url = new StringBuffer();
			boolean first=true;
			for (TrackSettings ts : tracksAtSameLocation) {
				if (!first) url.append(",");
				url.append("TS=" + settings.getIdForSettings(ts));
				first=false;
			}
			if(withLegendIndicator) url.append(",LEG");
			return url.toString();
		}
		
		/**
		 * A shared preferred title wins. Otherwise the text depends on whether the set is a single
		 * non-motif track, several non-motif tracks, or all motifs; a mixed set falls through to a
		 * fixed string.
		 */
		public String getTrackTitle() {
			String preferredTitle = getInitialTrackTitleIfAllSame();
			if (preferredTitle!=null) return preferredTitle;
			
			boolean showProj = GlobalSettings.getInstance().isShowProjectInTrackTitles();
			boolean showMode = GlobalSettings.getInstance().isShowModeInTrackTitles();
			
			if (isSingle() && isAllNonMotif()) {
				TrackSettings ts = getTrackSettingsIfSingle();
				StringBuffer sb = new StringBuffer();
				if (ts.isEditMode() && showMode) sb.append("[EDIT Mode] ");
				else if (ts.isEditOrGradientMode() && showMode) sb.append("[GRADIENT Mode] ");
				// Project names are shown only when the global setting allows it and
				// containsOneOrFewerProjects is false for the whole manager.
				sb.append(ts.getNameForLegend(showProj && !containsOneOrFewerProjects(), false));
				
				return sb.toString();
				
			} else if (isAllNonMotif()) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(getNumTracks());
				sb.append(" shared]  ");
				int num=0;
				for (TrackSettings ts: tracksAtSameLocation) {
					num++;
					if (num>1) sb.append(" | ");
					// With more than four tracks, three are named and the rest summarised: five
					// tracks give "1. a | 2. b | 3. c | Plus 2 more...". Exactly four tracks are
					// all listed.
					if (num>3 && getNumTracks()>4) {
						sb.append("Plus " + (getNumTracks()-num+1) + " more...");
						break;
					}
					sb.append(num + ". ");
					sb.append(ts.getNameForLegend(showProj && !containsOneOrFewerProjects(), false));
				}
				return sb.toString();
	   			
			} else if (isAllMotif()) {
	   			StringBuffer sb = new StringBuffer();
	   			
	   			if (getNumTracks()>1) {
	   				sb.append("<");
	   				sb.append(getNumTracks());
	   				sb.append(" Motifs> ");
	   			} else {
	   				sb.append("<Motif> ");
	   			}
	   			
	   			int num=0;
	   			for (TrackSettings ts: tracksAtSameLocation) {
					num++;
					
					if (num>1) sb.append(" | ");
					if (num>3 && getNumTracks()>4) {
						sb.append("Plus " + (getNumTracks()-num+1) + " more...");
						break;
					}
					
					// Numbers are added only when more than one motif is listed.
					if (getNumTracks()>1) sb.append(num + ". ");
					
					sb.append(ts.getOptionalMotif().getName());
					sb.append(" (cutoff=");
					sb.append(ts.getOptionalMotif().getSuggestedCutoff());
					sb.append(")");
				}
	   			return sb.toString();
			} else {
				return "Oops!";
			}
		}
		
		/**
		 * Returns HTML. Unlike getTrackTitle, the shared-track list here shows project names
		 * whenever more than one project is present, whatever the global setting.
		 */
		public String getToolTip() {
			if (isSingle() && isAllNonMotif()) {
				return getTrackSettingsIfSingle().getToolTip();
			} else if (isAllNonMotif()) {
				StringBuffer sb = new StringBuffer();
				sb.append(GuiUtilityMethods.getHtmlHeader("[SHARED TRACK]"));
				sb.append("<b>");
				
				int num=0;
				for (TrackSettings ts: tracksAtSameLocation) {
					num++;
					// With more than eleven tracks only ten are listed: twelve tracks show ten and
					// "plus 2 more", while eleven show all.
					if (num>10 && getNumTracks()>11) {
						sb.append("<font color='black'><i>... plus " + (getNumTracks()-num+1) + " more");
						break;
					}
					// Keeps the low 24 bits of the RGB value as hex, dropping alpha.
					String hexColor = Integer.toHexString(ts.getTrackStyle().getColor().getRGB() & 0xffffff);
					sb.append("<font color='");
					sb.append(hexColor);
					sb.append("'>");
					sb.append(num + ". ");
					sb.append(ts.getNameForLegend(!containsOneOrFewerProjects(), false));
					sb.append("<br>");
				}
				return sb.toString();

			} else if (isAllMotif()) {
	   			StringBuffer sb = new StringBuffer();
	   			
	   			sb.append(GuiUtilityMethods.getHtmlHeader("[DYNAMIC MOTIF TRACK]"));
				sb.append("<b>");
				
				int num=0;
				for (TrackSettings ts: tracksAtSameLocation) {
					num++;
					if (num>10 && getNumTracks()>11) {
						sb.append("<font color='black'><i>... plus " + (getNumTracks()-num+1) + " more");
						break;
					}
					// Motif entries use a darker shade of the track colour for the text.
					Color c = ts.getTrackStyle().getColor().darker();
					String hexColor = Integer.toHexString(c.getRGB() & 0xffffff);
					sb.append("<font color='");
					sb.append(hexColor);
					sb.append("'>");
					
					sb.append(num + ". ");
					sb.append(ts.getOptionalMotif().getName());
					sb.append(" (cutoff=");
					sb.append(ts.getOptionalMotif().getSuggestedCutoff());
					sb.append(")");
					sb.append("<br>");
				}
	   			return sb.toString();
			} else {
				return "Oops";
			}
		}
	}
}
