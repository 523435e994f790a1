/*
 * Handles mouse events on a JFreeChart genome plot: hover feedback, click actions and right-click
 * context menus. chartMouseMoved keeps point and region highlights in the HighlightPainter, line
 * stroke highlights and background-track highlights in step with whatever entity is under the
 * pointer. When no entity is hit, it may pick the nearest primary line point by screen distance.
 * chartMouseClicked copies sequences or alignments to the clipboard, toggles legend series,
 * launches gene pages, cycles edit-mode values, or requests motif and annotation displays from the
 * panel. doLocationSpecificPopupIfAppropriate builds context menus. Entities are decoded by
 * EntityProperties, which parses comma-separated key=value URL text and loads Locations from the
 * database lazily. The highlight fields below are shared by all these paths and are updated on
 * every move event.
 */
package plot;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.align.AlignedLocation;
import annotations.align.AlignmentIterator;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.SequenceDirection;
import annotations.enums.ValueType;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.main.MenuController;
import gui.menus.components.commonelements.MinMaxPanel;
import gui.menus.components.commonelements.SequenceFetchMenu;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URI;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.XYAnnotationEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import plot.jfreechartOverride.MyChartLineSettingsEntity;
import plot.jfreechartOverride.MyChartTiledSetSettingsEntity;
import plot.jfreechartOverride.MyChartTrackSettingsEntity;
import plot.settings.CommonSettings;
import plot.settings.LineSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;
import plot.state.LineState;
import plot.track.entitites.BackgroundTrackAnnotationEntity;
import plot.track.entitites.ExtendedAlignmentXYAnnotationEntity;
import plot.track.entitites.ExtendedEntity;
import plot.track.entitites.ExtendedXYAnnotationEntity;
import plot.track.entitites.Locatable;
import plot.track.entitites.XYHighlightAnnotationEntity;
import plot.track.painters.AlignmentTrackPainter;
import plot.track.painters.HighlightPainter;
import plot.track.polys.AdjustablePoly;
import plot.track.worker.BackgroundTrack;
import plot.utilities.DynamicStroke;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.gui.ThreadTracker;
import utilities.sequence.SequenceUtilities;

/**
 * Observer class acting on mouse events on the panel
 */
public class PlotMouseHandler implements ChartMouseListener {

	//proximity settings
	private static int MAX_NUM_ITEMS_FOR_PROXIMITY_CHECKING = 4000;
	/**
	 * Screen-pixel radius used by checkForProximalDataItems: a primary line point 25 pixels from
	 * the pointer can still be picked, one 26 pixels away cannot. The item cap above skips that
	 * search when the primary line series hold more than 4000 points in total.
	 */
	private static int NUM_PIXELS_FOR_PROXIMITY_CHECK = 25;

	/**
	 * Host panel: it receives the motif display, annotation update and edit-mode callbacks, every
	 * popup menu is shown on it, and its rendering info supplies the data area for proximity
	 * checks.
	 */
	private final MyChartPanel panel;
	private final JFreeChart chart;
	/**
	 * Maps settings objects to and from the integer IDs embedded in entity URL text, in both
	 * directions, so URLs built here and URLs parsed by EntityProperties must agree on these IDs.
	 */
	private final PlotDisplaySettings settings;
	/**
	 * Sequence on which synthetic Locations are built, both from x values and from LC ranges; its
	 * length clamps the upper end of a decoded LC range.
	 */
	private final Sequence plotSequence;
	/**
	 * Holds the single point highlight (with its tooltip and URL) and the single region highlight
	 * that this handler sets and clears.
	 */
	private final HighlightPainter highlightPainter;

	/**
	 * Identifies the location whose region highlight was set through highlightRegion: its unique
	 * ID as text, or "M" + start + "," + end when the ID is -1. For example, an unsaved location
	 * from 100 to 250 gives "M100,250". It is null when no such highlight is set.
	 */
	private String highlightCode = null;
	/**
	 * Line settings whose stroke is currently drawn highlighted; null means no line is
	 * highlighted.
	 */
	private LineSettings currentlyHighlightedLineSettings = null;
	/**
	 * Track settings whose background tracks are drawn highlighted; updateTrackHighlights tests
	 * each track for membership in this list.
	 */
	private List<TrackSettings> currentlyHighlightedTrackSettings = new ArrayList<TrackSettings>();
	/**
	 * Legend whose series visibility is toggled by legend clicks.
	 */
	private final PlotInnerLegend legend;

	/**
	 * Time in milliseconds of the last processed move event; moves arriving within 20 ms of it
	 * skip the proximity search unless an xy highlight is active.
	 */
	private long lastChartMovement = 0;

	/**
	 * Set whenever a point highlight is drawn; while non-null, each move event first asks it
	 * whether that highlight should persist.
	 */
	private HighlightState lastHighlightState = null;

	/**
	 * Only stores references; every highlight field starts empty, so the first move event draws
	 * from a clean state.
	 */
	public PlotMouseHandler(HighlightPainter highlightPainter, MyChartPanel panel, JFreeChart chart,
			PlotDisplaySettings settings, PlotInnerLegend legend, Sequence plotSequence) {
		this.highlightPainter = highlightPainter;
		this.panel = panel;
		this.chart = chart;
		this.settings = settings;
		this.plotSequence = plotSequence;
		this.legend = legend;
	}

	/**
	 * Only GeneAnno locations can be opened. The URL is the preferred prefix configured for the
	 * gene's sequence set followed by the gene's feature name. Every outcome (success, missing
	 * prefix, unsupported browsing, failure, or a non-gene) plays a sound and posts a message on
	 * the bottom display, except the missing-prefix case, which only posts a message.
	 */
	public void launchInBrowserIfGene(Location location) {
		Desktop desktop = Desktop.getDesktop();

		if (location instanceof GeneAnno) {
			GeneAnno gene = (GeneAnno) location;

			URI uri = null;
			try {
				// A null prefix means none is configured, so the method reports this and stops
				// before any URI is built.
				String url = GlobalSettings.getInstance().getPreferredURLPrefixOrNullIfNone(gene.getSequenceSet());
				if (url == null) {
					BottomDisplay.getInstance().setText("No URL provided for Sequence Set.  Configure in preferences.", 10000);
					return;
				}
				// The feature name is appended as is; if the result is not valid URI syntax the
				// constructor throws, and the outer catch reports the failure with the gene name.
				uri = new URI(url + gene.getFeatureName());
				if (desktop.isSupported(Desktop.Action.BROWSE)){
					
					// A separate catch around browse() lets the message name the exact URI that
					// failed.
					try{
						desktop.browse(uri);
						SoundController.getInstance().playClick3();
						BottomDisplay.getInstance().setText("Launched browser for gene: " + gene.getName(), 10000);						
						return;
					}catch(Exception e){
						SoundController.getInstance().playError();
						BottomDisplay.getInstance().setText("Could not open URL: " + uri, 10000);	
						return;						
					}


				}else{
				SoundController.getInstance().playError();
				BottomDisplay.getInstance().setText("Launching browser is not supported on this system.");				
				return;
				}
			} catch (Exception ioe) {				
				ioe.printStackTrace();
				SoundController.getInstance().playError();
				BottomDisplay.getInstance().setText("Could not open URL for gene: " + gene.getName(), 10000);
				return;
			}
			
		} else {
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("To launch browser place mouse pointer over gene name while ALT+R-clicking.",
					10000);
			return;
		}
	}

	/**
	 * Builds FASTA-style text from an alignment and places it on the system clipboard. For an
	 * insert, only the block spanning the insert position is taken; otherwise the full aligned
	 * sequences are used. Entities that are not alignment annotation entities are ignored without
	 * any message.
	 */
	private void addAlignmentToClipBoard(ChartEntity entity, EntityProperties prop, boolean reverseComplement,
			boolean includeHeader) {
		if (!(entity instanceof ExtendedAlignmentXYAnnotationEntity))
			return;
		AlignedLocation al = ((ExtendedAlignmentXYAnnotationEntity) entity).getAlignedLocation();

		boolean isInsert = prop.isAlignmentInsert();

		String[] headers = al.getHeaders();
		StringBuffer sb = new StringBuffer();
		String[] seqs;
		if (isInsert) {
			int insertPos = prop.getInsertPosition();

			// The span covers one step past the insert position; for example, insert position 500
			// asks for the block from 500 to 501. A null block means the insert could not be
			// resolved.
			AlignmentIterator.SeqBlock b = al.getInsertSpanning(insertPos, insertPos + 1);
			if (b == null) {
				BottomDisplay.getInstance().setText("Error fetching sequences...", 5000);
				return;
			}
			seqs = al.getSubsequences(b);

		} else {
			seqs = al.getAlignSeqs();

		}
		// Each sequence is upper-cased before the optional reverse complement. The headers and
		// genome names are read at the same index as seqs, so those arrays need an entry for every
		// sequence.
		for (int i = 0; i < seqs.length; i++) {
			String seq = seqs[i].toUpperCase();
			if (reverseComplement)
				seq = SequenceUtilities.reverseComplement(seq);

			if (includeHeader) {
				// Only the first row, the reference, gets a descriptive header: the insert
				// position for inserts, otherwise the sequence set and block description. The
				// other rows are labelled with their genome name.
				if (i == 0) {
					if (isInsert)
						sb.append(">" + headers[i] + " (insert after " + al.getSequence().getName() + ":"
								+ prop.getInsertPosition() + ")\n");
					else
						sb.append(
								">" + headers[i] + " (" + al.getSequenceSet().getName() + " --> + " + al.toString() + ")\n");

				} else
					sb.append(">" + headers[i] + " (" + al.getGenomes()[i] + ")" + "\n");
			} else
				sb.append("\n");
			sb.append(seq);
			sb.append("\n");
		}
		
		// A different click sound marks a reverse-complemented copy, so the user can hear which
		// variant was copied.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection data = new StringSelection(sb.toString());
		if(reverseComplement)
			SoundController.getInstance().playClick3();
		else
			SoundController.getInstance().playClick1();
		// The same StringSelection serves as both the contents and the clipboard owner.
		clipboard.setContents(data, data);

		// The status note records what was copied, plus any reverse complement or header
		// suppression, and stays on display for 20 seconds.
		StringBuffer note = new StringBuffer();
		if (isInsert)
			note.append("Copied alignment insert (at base#" + prop.getInsertPosition() + ") to the clipboard.");
		else
			note.append("Copied alignment block (" + al.toString() + ") to clipboard.");

		if (reverseComplement)
			note.append(" [reverse complemented]");
		if (!includeHeader)
			note.append(" [header suppressed]");

		BottomDisplay.getInstance().setText(note.toString(), 20000);

	}

	/**
	 * Resolves whether the supplied LineSettings are currently visible in the
	 * plot.
	 */
	public boolean isCurrentlyVisible(LineSettings lineSettings) {
		// Looks up the renderer and series index registered for these settings in the plot index.
		// The settings must be present in both maps, because the series index is unboxed to an
		// int.
		PlotIndex pi = ((MyXYPlot) chart.getXYPlot()).getPlotIndex();
		XYItemRenderer renderer = pi.getSettings2renderer().get(lineSettings);
		int seriesIndex = pi.getSettings2seriesIndex().get(lineSettings);
		return renderer.isSeriesVisible(seriesIndex);
	}

	/**
	 * Maintains display of xy highlight if appropriate
	 */
	public void chartMouseMoved(ChartMouseEvent event) {
		// The order below matters: persisting highlight state is checked first, then entity
		// filtering, then the optional proximity search, and only then the dispatch on entity
		// type.
		ChartEntity entity = event.getEntity();

		// An existing point highlight survives while HighlightState says the pointer is still on
		// it. Otherwise both the painted point highlight and the state are dropped before the new
		// entity is examined.
		if (lastHighlightState != null) {
			if (lastHighlightState.maintainState(event))
				return;
			else {
				highlightPainter.clearPointHighlight();
				lastHighlightState = null;
			}
		}

		// ignore chart-level entities that carry no URL
		if (entity != null)
			if (entity.getURLText() == null)
				if (entity instanceof JFreeChartEntity)
					entity = null;

		// check for items in close proximity
		boolean checkForProximalEntities = true;
		// The proximity search runs only when no entity was hit. It is also throttled: if the
		// previous move was 20 ms or less ago and no xy highlight is active, it is skipped. For
		// example, moves at 1000 ms and 1015 ms skip the search, but a move at 1025 ms runs it.
		if (entity != null || ((System.currentTimeMillis() - lastChartMovement) <= 20 && !highlightPainter.isXYActive()))
			checkForProximalEntities = false;
		if (checkForProximalEntities)
			entity = checkForProximalDataItems(entity, event);

		// The timestamp is updated on every pass after the throttle test, so each event is
		// measured against the one just before it.
		lastChartMovement = System.currentTimeMillis();
		// Nothing is under the pointer: the region highlight is removed, and line or track
		// highlights are reset, each redrawing only if something had been set.
		if (entity == null) {
			removeCurrentTempAnnotations();
			if (currentlyHighlightedLineSettings != null) {
				currentlyHighlightedLineSettings = null;
				updateLineHighlights();
			}
			if (!currentlyHighlightedTrackSettings.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				updateTrackHighlights();
			}
			return;
		} else if (entity instanceof XYItemEntity) {

			XYItemEntity item = (XYItemEntity) entity;

			// Plain data points go through the dataset-based lookup; track highlights are cleared
			// because a point, not a track, is now in focus.
			mouseOverXYItem(item);
			if (!currentlyHighlightedTrackSettings.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				updateTrackHighlights();
			}
			return;
		} else if (entity instanceof MyChartTrackSettingsEntity) {
			MyChartTrackSettingsEntity e = (MyChartTrackSettingsEntity) entity;
			// This entity already carries the location ID and y value, so the location is fetched
			// by ID rather than deduced from the x value.
			mouseOverXYItem(entity, null, e.getTrackSettings(), e.getLocID(), e.getYValue());
			if (!currentlyHighlightedTrackSettings.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				updateTrackHighlights();
			}
			return;

		} else if (entity instanceof MyChartLineSettingsEntity) {
			MyChartLineSettingsEntity e = (MyChartLineSettingsEntity) entity;
			mouseOverXYItem(entity, e.getLineSettings(), null, e.getLocID(), e.getYValue());
			if (!currentlyHighlightedTrackSettings.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				updateTrackHighlights();
			}

			return;
		} else if (entity instanceof MyChartTiledSetSettingsEntity) {
			// Tiled entities carry only an x range; the location is built from that range instead
			// of being fetched.
			MyChartTiledSetSettingsEntity e = (MyChartTiledSetSettingsEntity) entity;
			mouseOverXYItem(e);
			if (!currentlyHighlightedTrackSettings.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				updateTrackHighlights();
			}
			return;
		} else if (entity instanceof XYAnnotationEntity) {

			// Annotation entities are decoded from their URL text, so without it nothing can be
			// resolved. The method then returns, leaving the previous highlights in place.
			if (entity.getURLText() == null) {
				System.out.println("  --> WARNING!!!!!!!!! Null URL");
				return;
			}
			if (entity.getURLText().isEmpty()) {
				System.out.println("  --> WARNING!!!!!!!!! Empty URL");
				return;
			}

			// A Locatable entity supplies its own location, which EntityProperties uses in place
			// of any location decoded from the URL.
			Location l = null;
			if (entity instanceof Locatable)
				l = ((Locatable) entity).getLocation();
			EntityProperties prop = new EntityProperties(entity, l);
			Location location = prop.getLocation();
			if (highlightCode != null && location != null) {

				// This code must be built exactly as in highlightRegion; equal codes mean the
				// location is already highlighted, which avoids clearing and redrawing it on every
				// small move.
				String code;
				if (location.getUNIQUE_ID() != -1)
					code = location.getUNIQUE_ID() + "";
				else
					code = "M" + location.getStart() + "," + location.getEnd();
				if (!code.equals(highlightCode)) {
					removeCurrentTempAnnotations();
					highlightRegion(location);
				}

			} else {
				// With no current highlight code, any region highlight is cleared, and the new
				// location is highlighted when it resolves.
				removeCurrentTempAnnotations();
				if (location != null)
					highlightRegion(location);
			}

			// The line highlight follows the entity's LS entry; when there is none, the redraw
			// happens only if a line had been highlighted.
			if (prop.lineSettings != null) {
				currentlyHighlightedLineSettings = prop.lineSettings;
				updateLineHighlights();
			} else if (prop.lineSettings == null) {
				if (currentlyHighlightedLineSettings != null) {
					currentlyHighlightedLineSettings = null;
					updateLineHighlights();
				}
			}

			// The track highlight is replaced by all TS entries of the entity. There can be
			// several for a shared track, and all of them are highlighted together.
			List<TrackSettings> ts = prop.getTrackSettings();
			if (!ts.isEmpty()) {
				currentlyHighlightedTrackSettings.clear();
				currentlyHighlightedTrackSettings.addAll(ts);
				updateTrackHighlights();
			} else if (ts.isEmpty()) {
				if (!currentlyHighlightedTrackSettings.isEmpty()) {
					currentlyHighlightedTrackSettings.clear();
					updateTrackHighlights();
				}
			}

		}

	}

	/**
	 * Response to click
	 */
	public void chartMouseClicked(ChartMouseEvent event) {

		ChartEntity entity = event.getEntity();
		if (entity == null)
			return;

		// Only a click count of exactly 2 counts as a double click; a triple click is handled like
		// a single click.
		boolean doubleClick = event.getTrigger().getClickCount() == 2 ? true : false;
		int modEx = event.getTrigger().getModifiersEx();
		boolean rClicked = SwingUtilities.isRightMouseButton(event.getTrigger());

		boolean shiftDown = (modEx & InputEvent.SHIFT_DOWN_MASK) > 0;
		boolean altDown = (modEx & InputEvent.ALT_DOWN_MASK) > 0;
		boolean ctrlDown = (modEx & InputEvent.CTRL_DOWN_MASK) > 0;

		boolean launchBrowser = false;

		// A right click acts only with ALT held, where it launches the browser. A plain right
		// click is ignored here, because context menus come from
		// doLocationSpecificPopupIfAppropriate.
		if (rClicked && altDown)
			launchBrowser = true;
		else if (rClicked && !altDown)
			return;

		// Modifiers select the copy variant: CTRL reverse complements, ALT suppresses the header,
		// and SHIFT adds a flank of the configured size on each copy path. A null flank size means
		// no flank.
		boolean reverseComplement = ctrlDown ? true : false;
		boolean includeHeader = altDown ? false : true;
		boolean includeFlank = shiftDown ? true : false;

		Integer flankSize = includeFlank ? GlobalSettings.getInstance().getLengthConstrainedSequenceToClipboardSize() : null;

		if (entity instanceof XYItemEntity) {
			XYItemEntity itemEntity = (XYItemEntity) entity;

			// Clicks on the stable legend lines toggle that series for any click count, provided
			// the series key is a LineSettings.
			if (itemEntity.getDataset() == this.chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX)) {
				Object o = itemEntity.getDataset().getSeriesKey(itemEntity.getSeriesIndex());
				if (!(o instanceof LineSettings))
					return;
				LineSettings lineSettings = (LineSettings) o;
				this.legend.toggleSeriesHide(lineSettings);
				SoundController.getInstance().playClick1();
				this.chart.fireChartChanged();
				return;
			} else if (!doubleClick) {

				// A double click on a data point falls through and does nothing. A single click
				// resolves the location, and a null result (tiled or ambiguous) ends the click.
				Location location = deduceXYLocation(itemEntity);
				if (location == null)
					return;

				if (launchBrowser) {
					launchInBrowserIfGene(location);
				} else {
					// The series key is either LineSettings or TrackSettings; its data set name
					// goes into the header ">location (data set)".
					Object o = itemEntity.getDataset().getSeriesKey(itemEntity.getSeriesIndex());
					String dsName;
					if (o instanceof LineSettings)
						dsName = ((LineSettings) o).getDataSet().getName();
					else
						dsName = ((TrackSettings) o).getDataSet().getName();

					String text = ">" + location.toString() + " (" + dsName + ")";
					SequenceUtilities.addSequenceToClipBoard(location, text, reverseComplement, includeHeader, flankSize);
				}

				return;
			}

		} else if (entity instanceof XYAnnotationEntity) {
			Location l = null;
			if (entity instanceof Locatable)
				l = ((Locatable) entity).getLocation();
			EntityProperties prop = new EntityProperties(entity, l);

			if (doubleClick) {

				// A double click on a motif hit copies the motif, updates a SequenceMotif with the
				// preferred background frequencies, fetches the hit sequence on the location's
				// strand, and passes both to the panel for comparison.
				if (prop.isMotif()) {

					// MOTIF MATCH DISPLAY
					ScorableSeq motif = MotifIndex.getInstance().motif_GET_BY_UNIQUE_ID(prop.motifID).getCopy();
					if (motif == null)
						return;

					// update bg freqs and current scaling
					double[] acgt = null;
					if (motif instanceof SequenceMotif) {
						acgt = GlobalSettings.getInstance().getPreferredBGFrequencies(settings.getSequenceSet());
						((SequenceMotif) motif).setCurrentBackgroundFrequenciesAndUpdateLOD(acgt);
					}

					Location loc = prop.getLocation();
					// The assert is checked only when assertions are enabled; with them off, a
					// null location would fail at the strand test below.
					assert loc != null;

					SequenceDirection dir = loc.isPlusStrand() ? SequenceDirection.plusStrand
							: SequenceDirection.minusStrand;
					String seq = loc.attemptToFetchSequence(dir);
					if (seq == null)
						return;

					SequenceMotif hit = new SequenceMotif(loc.toString(), MotifUtilities.convertSequenceToFreqMatrix(seq),
							acgt);
					panel.motifDisplayRequested(motif, hit, loc);
					return;
					// END MOTIF MATCH DISPLAY

				} else if (prop.getLocation() != null) {

					// Temporary annotations are never opened for annotation.
					if (prop.temporary)
						return;

					Location clickedLocation = prop.getLocation();

					// don't support adjustable annotation on line settings
					if (prop.getLineSettings() != null) {
						SoundController.getInstance().playError();
						BottomDisplay.getInstance()
								.setText("Sorry, primary axis elements do not accept annotation.", 10000);
						return;
					}

					if (prop.getTrackSettingsIfSingleEntry() == null) {
						SoundController.getInstance().playError();
						BottomDisplay.getInstance().setText("Sorry, shared tracks do not accept annotation.", 10000);
						return;
					}
					if (entity instanceof ExtendedAlignmentXYAnnotationEntity) {
						SoundController.getInstance().playError();
						BottomDisplay.getInstance()
								.setText("Sorry, alignment tracks do not accept annotation.", 10000);
						return;
					}

					// genes
					if (prop.geneID != null) {
						AdjustablePoly textable = ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly();
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(null),
								new StringSelection(null));
						panel.annotationUpdateRequested(prop.getTrackSettingsIfSingleEntry(), prop.getGene(), textable);
						BottomDisplay.getInstance()
								.setText("Sorry, tracks displaying Location Sets of Location Type 'Gene' do not accept annotation.",
										10000);
						return;
					}

					// Other extended annotation entities also replace the clipboard contents, then
					// request the annotation editor for the clicked location and its polygon.
					if (entity instanceof ExtendedXYAnnotationEntity) {
						AdjustablePoly textable = ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly();
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(null),
								new StringSelection(null));
						panel.annotationUpdateRequested(prop.getTrackSettingsIfSingleEntry(), clickedLocation, textable);

					}

				}
				return;
			} else {
				// legend click
				if (prop.legend && prop.lineSettings != null) {
					this.legend.toggleSeriesHide(prop.lineSettings);
					this.chart.fireChartChanged();
				}

				// EDIT MODE
				if (prop.isEditMode() && entity instanceof ExtendedXYAnnotationEntity) {
					toggleEditModeLocation(prop, ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly(), false, null);
					return;
				} else {
					// STANDARD LOCATION CLIPBOARD

					Location location = prop.getLocation();
					if (location == null)
						return;

					// The browser launch takes precedence over copying. Alignment tracks copy
					// alignment text, and other locations copy their sequence with a header naming
					// the gene feature, the data set, or the location set.
					if (launchBrowser) {
						launchInBrowserIfGene(location);
					} else if (prop.isAlignment()) {
						addAlignmentToClipBoard(entity, prop, reverseComplement, includeHeader);
					} else {

						String text = ">" + location.toString();
						GeneAnno anno = prop.getGene();
						if (anno != null)
							text = text + " (" + anno.getFeatureName() + ")";
						else {
							TrackSettings ts = prop.getTrackSettingsIfSingleEntry();
							if (ts != null) {
								if (ts.hasDataSet()) {
									text = text + " (" + ts.getDataSet().getName() + ")";
								} else {
									text = text + " (" + ts.getLocationSet().getName() + ")";
								}
							}

						}

						SequenceUtilities.addSequenceToClipBoard(location, text, reverseComplement, includeHeader, flankSize);
					}
					return;
					// END STANDARD LOCATION CLIPBOARD
				}
			}
		} else {

			// TEMPORARY HIGHLIGHT
			if (entity instanceof XYHighlightAnnotationEntity) {
				// A temporary highlight entity carries its location and line settings in its URL
				// (the LS and LC keys), and both are needed to build the header.
				EntityProperties prop = new EntityProperties(entity, null);
				String text = ">" + prop.getLocation().toString() + " (" + prop.getLineSettings().getDataSet().getName()
						+ ")";
				SequenceUtilities.addSequenceToClipBoard(prop.getLocation(), text, reverseComplement, includeHeader, flankSize);
				return;
			}
			// END TEMPORARY HIGHLIGHT

		}

	}

	/**
	 * Toggle the annotation based upon the specified location in the specified
	 * track, useSuppliedValue will make the toggle go to the specified
	 * parameter
	 */
	private void toggleEditModeLocation(EntityProperties prop, AdjustablePoly xyPoly, boolean useSuppliedVal,
			Integer suppliedVal) {
		// Reads the current integer for the location from the edit-mode data set, using the gene
		// itself when a gene ID is present. It writes the new value, recolours the polygon from
		// the gradient and notifies the panel. The standard cycle is null → 1 → 0 → null, and any
		// other stored value, such as 2, goes to null.
		TrackSettings ts = prop.getTrackSettingsIfSingleEntry();
		// Edit mode needs exactly one track and either a location ID or a gene ID.
		if (ts == null || (prop.locationID == null && prop.geneID == null)) {
			System.out.println("Programmer error in edit mode...");
			return;
		}

		ColorGradient cg = ts.getTrackStyle().getOptionalEditOrColorModeGradient();
		Location loc = prop.geneID != null ? prop.getGene() : prop.getLocation();
		List<Location> locationInList = new ArrayList<Location>();
		locationInList.add(loc);
		Integer val;
		try {
			val = DatabaseFetcher.getInstance().data_GET_INTEGER(ts.getTrackStyle().getOptionalEditModeDataSet(),
					locationInList)[0];
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Error in Edit mode toggle", e);
			e.printStackTrace();
			return;
		}
		// When the requested value equals the stored one, nothing is written or redrawn.
		if (useSuppliedVal && suppliedVal == val) {
			// do nothing
			System.out.println("PROGRAMMER ERROR");
			return;
		}

		Integer newVal;
		if (useSuppliedVal) {
			newVal = suppliedVal;
		} else {
			// standard toggle
			if (val == null) {
				// null to 1
				newVal = 1;
			} else if (val == 1) {
				// one to zero
				newVal = 0;
			} else {
				// zero to null
				newVal = null;
			}
		}
		try {
			boolean success = DatabaseUpdater.getInstance().data_UPDATE_INTEGER(ts.getTrackStyle().getOptionalEditModeDataSet(),
					loc, newVal);
			// If the update reports failure, it is only logged; the colour and the panel are left
			// unchanged.
			if (!success) {
				Logger.getLogger("log").log(Level.SEVERE, "Edit Mode update failed");
				return;
			}
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Error in Edit mode toggle", e);
			e.printStackTrace();
			return;
		}

		// The fill colour comes from the track's gradient at the new value, which may be null.
		xyPoly.setFillPaint(cg.getColor(newVal));

		chart.fireChartChanged();
		// The panel receives both the old and the new value once the chart has been redrawn.
		panel.editModeUpdated(ts.getTrackStyle().getOptionalEditModeDataSet(), loc, val, newVal);

	}

	/**
	 * Handle modifications to line highlight etc.
	 */
	private void updateLineHighlights() {
		// Each non-bar line's DynamicStroke in the primary line dataset is set highlighted only
		// when it is the current line, so at most one line is highlighted. The renderer's series
		// stroke must be a DynamicStroke. The chart is redrawn once after all lines are updated.
		for (LineSettings ls : settings.getLineSettings()) {
			boolean highlighted = ls == currentlyHighlightedLineSettings;
			if (ls.isBarStyle())
				continue;
			int datasetIndex = ls.isBarStyle() ? StaticSettings.PRIMARY_AXIS_BAR_INDEX
					: StaticSettings.PRIMARY_AXIS_LINE_INDEX;
			int seriesIndex = this.chart.getXYPlot().getDataset(datasetIndex).indexOf(ls);
			((DynamicStroke) this.chart.getXYPlot().getRenderer(datasetIndex).getSeriesStroke(seriesIndex))
					.setHighlighted(highlighted);
		}
		this.chart.fireChartChanged();
	}

	/**
	 * Handle modifications to track highlight etc.
	 */
	private void updateTrackHighlights() {
		// Every background track is set highlighted exactly when its settings are in the current
		// list, so an empty list clears them all.
		for (TrackSettings ts : settings.getTrackSettingsSorted(false)) {
			ts.getBackgroundTrack().setHighlighted(currentlyHighlightedTrackSettings.contains(ts));
		}
		chart.fireChartChanged();
	}

	/**
	 * Attempts to deduce the Location behind an XY data item.
	 */
	private Location deduceXYLocation(XYItemEntity itemEntity) {
		// Chooses the data set from the series key; track settings without a data set, and any
		// other key type, give null.
		Object o = itemEntity.getDataset().getSeriesKey(itemEntity.getSeriesIndex());
		if (o instanceof LineSettings) {

			return deduceXYLocation(itemEntity, ((LineSettings) o).getDataSet());
		} else if (o instanceof TrackSettings) {

			DataSet ds = ((TrackSettings) o).getDataSet();
			if (ds == null)
				return null;
			return deduceXYLocation(itemEntity, ds);

		} else {
			return null;
		}
	}

	/**
	 * Tiled sets are not resolved. The x value is truncated to an int, and locations overlapping
	 * that single base are fetched. Only locations whose rounded-down midpoint equals x are kept,
	 * since that is where points are plotted. For example, 101–110 has midpoint 105 and matches an
	 * item at x 105.8.
	 */
	private Location deduceXYLocation(XYItemEntity itemEntity, DataSet dataSet) {

		if (dataSet.getLocationSet().getLocationType() == LocationType.Tiled) {
			return null;
		}

		XYDataset xyDataset = itemEntity.getDataset();
		int seriesIndex = itemEntity.getSeriesIndex();
		int itemIndex = itemEntity.getItem();
		int xPlot = (int) xyDataset.getXValue(seriesIndex, itemIndex);
		List<Location> possibleHits;
		try {
			possibleHits = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(dataSet.getLocationSet(),
					new Location(xPlot, xPlot, true, this.plotSequence), LocationOverlapCriterion.AnyOverlap);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		List<Location> culled = new ArrayList<Location>();
		for (Location location : possibleHits) {

			if (xPlot == location.getMidpointRoundDown())
				culled.add(location);
		}

		// Exactly one candidate is the answer; no candidate is reported as ambiguous.
		if (culled.size() == 1)
			return culled.get(0);

		if (culled.isEmpty()) {
			BottomDisplay.getInstance().setText("Sorry. Location ambiguous for tooltip.", 5000);
			return null;
		}

		// several locations share this midpoint, disambiguate by value
		double yPlot = xyDataset.getYValue(seriesIndex, itemIndex);
		// Several locations share this midpoint, so each value is fetched and compared exactly
		// with the plotted y. A second match makes the result ambiguous and returns null. Null
		// integer values are skipped.
		Location location = null;
		if (dataSet.getDataType().getValueType() == ValueType.Decimal) {
			for (Location loc : culled) {
				double[] val;
				try {
					val = DatabaseFetcher.getInstance().data_GET_DECIMAL(dataSet, new Location[] { loc });
				} catch (SQLException e) {
					e.printStackTrace();
					return null;
				}
				if (val[0] == yPlot) {
					if (location == null)
						location = loc;
					else {
						BottomDisplay.getInstance().setText("Sorry. Location ambiguous for tooltip.", 5000);
						return null;
					}
				}
			}
		} else {
			for (Location loc : culled) {
				Integer[] val;
				try {
					val = DatabaseFetcher.getInstance().data_GET_INTEGER(dataSet, new Location[] { loc });
				} catch (SQLException e) {
					e.printStackTrace();
					return null;
				}
				if (val[0] == null)
					continue;
				if (val[0] == yPlot) {
					if (location == null)
						location = loc;
					else {
						BottomDisplay.getInstance().setText("Could not distinguish Location?", 5000);
						return null;
					}
				}
			}
		}
		return location;
	}

	/**
	 * Convenience method used to minimize highlights for mouseMove updates.
	 */
	private void mouseOverXYItem(MyChartTiledSetSettingsEntity ce) {

		// Builds the location from the entity's x range and places the point at its rounded-down
		// midpoint with the entity's y. The method returns early when that exact point is already
		// highlighted. A sequence is fetched only for locations of 250 bases or fewer, for the
		// tooltip.
		CommonSettings cs = ce.getCommonSettings();
		boolean isPrimary = cs instanceof LineSettings;

		XYDataset xyDataset = ((MyXYPlot) chart.getXYPlot()).getDatasetForSettings(cs);

		Location location = new Location(ce.getMinX(), ce.getMaxX(), true, plotSequence);
		double xPlot = location.getMidpointRoundDown();
		double yPlot = ce.getYValue();
		boolean doPointHighlight = true;

		double[] currentHighlight = this.highlightPainter.getCurrentXY();
		if (currentHighlight != null && currentHighlight[0] == xPlot && currentHighlight[1] == yPlot)
			return;

		String url;
		String tt;
		Paint paint;

		String sequence = null;
		if (location.getLength() <= 250)
			sequence = location.attemptToFetchSequence(SequenceDirection.plusStrand);

		// When no dataset is registered for these settings, the stable track axis is used as the
		// range axis.
		int rangeAxis = xyDataset == null ? StaticSettings.STABLE_TRACK_AXIS_INDEX
				: ((MyXYPlot) chart.getXYPlot()).getRangeAxisForDataset(xyDataset);

		if (isPrimary) {
			final LineSettings ls = (LineSettings) cs;
			tt = getToolTip(ls.getDataSet().getName(), location, sequence, yPlot);
			// The URL uses the same "LS=id,LC=min|max" form that EntityProperties parses back into
			// settings and a location.
			url = "LS=" + settings.getIdForSettings(ls) + ",LC=" + location.getMin() + "|" + location.getMax();
			paint = ls.getLineStyle().getColor();
			currentlyHighlightedLineSettings = ls;
			updateLineHighlights();
		} else {
			final TrackSettings ts = (TrackSettings) cs;
			TrackStyle tStyle = ts.getTrackStyle();
			// Only TrackLine and TrackBar tracks get a point highlight; other formats still get
			// the region highlight and status text.
			if (tStyle.getSegmentFormat() == PlotSegmentFormat.TrackLine
					|| tStyle.getSegmentFormat() == PlotSegmentFormat.TrackBar) {
				// ok
			} else
				doPointHighlight = false;
			url = "TS=" + settings.getIdForSettings(ts) + ",LC=" + location.getMin() + "|" + location.getMax();
			tt = getToolTip(ts.getDataSet().getName(), location, sequence, yPlot);
			paint = tStyle.getColor();
		}

		if (doPointHighlight)
			this.highlightPainter.setPointHighlight(rangeAxis, xPlot, yPlot, location.getLength(), paint, tt, url);
		this.highlightPainter.setRegionHighlight(location.getMin(), location.getMax());

		// Records the entity area and the current domain bounds, so later moves can keep this
		// highlight.
		lastHighlightState = new HighlightState(ce.getArea());

		((MyXYPlot) this.chart.getXYPlot()).setTooltipEnabledForLinesAndBars(false);
		this.chart.fireChartChanged();
		// The value is formatted with the default locale's NumberFormat and shown beside the
		// location details for 15 seconds.
		BottomDisplay.getInstance().setText("[VALUE=" + NumberFormat.getInstance().format(yPlot) + "]  "
				+ location.toDetailedString(), 15000);
	}

	/**
	 * Convenience method used to minimize highlights for mouseMove updates.
	 */
	private void mouseOverXYItem(ChartEntity ce, LineSettings ls, TrackSettings ts, int locID, double yPlot) {
		// The location is fetched by ID from the data set's location set. A missing dataset, a
		// failed query or an unknown ID returns without changing any highlight.
		boolean isPrimary = ls != null;

		DataSet ds;
		XYDataset xyDataset;
		if (!isPrimary) {

			ds = ts.getDataSet();
			xyDataset = ((MyXYPlot) chart.getXYPlot()).getDatasetForSettings(ts);
		} else {
			ds = ls.getDataSet();
			xyDataset = ((MyXYPlot) chart.getXYPlot()).getDatasetForSettings(ls);
		}

		if (xyDataset == null) {
			System.out.println("ERROR?!");
			return;
		}

		Location location;
		try {
			location = DatabaseFetcher.getInstance().location_GET_FROM_ID(ds.getLocationSet(), locID);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		if (location == null)
			return;

		// The current highlight is compared before drawing, so repeated moves over the same point
		// cause no redraw.
		double xPlot = location.getMidpointRoundDown();

		double[] currentHighlight = this.highlightPainter.getCurrentXY();
		if (currentHighlight != null && currentHighlight[0] == xPlot && currentHighlight[1] == yPlot)
			return;

		String url;
		String tt;
		Paint paint;

		String sequence = null;
		if (location.getLength() <= 250)
			sequence = location.attemptToFetchSequence(SequenceDirection.plusStrand);

		int rangeAxis = ((MyXYPlot) chart.getXYPlot()).getRangeAxisForDataset(xyDataset);

		if (isPrimary) {
			tt = getToolTip(ls.getDataSet().getName(), location, sequence, yPlot);
			url = "L=" + location.getUNIQUE_ID() + ",LS=" + settings.getIdForSettings(ls);
			paint = ls.getLineStyle().getColor();
			currentlyHighlightedLineSettings = ls;
			updateLineHighlights();
		} else {
			TrackStyle tStyle = ts.getTrackStyle();
			// Unlike the tiled variant, tracks that are neither TrackLine nor TrackBar return here
			// with no highlight at all.
			if (tStyle.getSegmentFormat() != PlotSegmentFormat.TrackLine
					&& tStyle.getSegmentFormat() != PlotSegmentFormat.TrackBar)
				return;
			url = "L=" + location.getUNIQUE_ID() + ",TS=" + settings.getIdForSettings(ts);
			tt = getToolTip(ts.getDataSet().getName(), location, sequence, yPlot);
			paint = tStyle.getColor();
		}

		this.highlightPainter.setPointHighlight(rangeAxis, xPlot, yPlot, location.getLength(), paint, tt, url);
		this.highlightPainter.setRegionHighlight(location.getMin(), location.getMax());

		lastHighlightState = new HighlightState(ce.getArea());

		((MyXYPlot) this.chart.getXYPlot()).setTooltipEnabledForLinesAndBars(false);
		this.chart.fireChartChanged();
		BottomDisplay.getInstance().setText("[VALUE=" + NumberFormat.getInstance().format(yPlot) + "]  "
				+ location.toDetailedString(), 15000);
	}

	/**
	 * Convenience method used to minimize highlights for mouseMove updates.
	 */
	private void mouseOverXYItem(XYItemEntity itemEntity) {
		// Moves over the stable legend lines never highlight anything.
		XYDataset xyDataset = itemEntity.getDataset();
		int seriesIndex = itemEntity.getSeriesIndex();
		int itemIndex = itemEntity.getItem();

		if (itemEntity.getDataset() == this.chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX)) {
			return;
		}
		boolean isPrimary = xyDataset.getSeriesKey(seriesIndex) instanceof LineSettings;

		double xPlot = xyDataset.getXValue(seriesIndex, itemIndex);

		double yPlot = xyDataset.getYValue(seriesIndex, itemIndex);

		// The exact-xy comparison comes before deduceXYLocation, so jitter over one point does not
		// repeat its database queries.
		double[] currentHighlight = this.highlightPainter.getCurrentXY();
		if (currentHighlight != null && currentHighlight[0] == xPlot && currentHighlight[1] == yPlot)
			return;

		Location location = deduceXYLocation(itemEntity);
		if (location == null)
			return;

		String url;
		String tt;
		Paint paint;

		String sequence = null;
		if (location.getLength() <= 250)
			sequence = location.attemptToFetchSequence(SequenceDirection.plusStrand);

		int rangeAxis = ((MyXYPlot) chart.getXYPlot()).getRangeAxisForDataset(xyDataset);

		if (isPrimary) {
			LineSettings lineSettings = ((LineSettings) xyDataset.getSeriesKey(seriesIndex));
			tt = getToolTip(lineSettings.getDataSet().getName(), location, sequence, yPlot);
			url = "L=" + location.getUNIQUE_ID() + ",LS=" + settings.getIdForSettings(lineSettings);
			paint = lineSettings.getLineStyle().getColor();
			currentlyHighlightedLineSettings = lineSettings;
			updateLineHighlights();
		} else {
			TrackSettings trackSettings = (TrackSettings) xyDataset.getSeriesKey(seriesIndex);
			TrackStyle ts = trackSettings.getTrackStyle();
			// Non-line, non-bar tracks return without any highlight.
			if (ts.getSegmentFormat() != PlotSegmentFormat.TrackLine
					&& ts.getSegmentFormat() != PlotSegmentFormat.TrackBar)
				return;
			url = "L=" + location.getUNIQUE_ID() + ",TS=" + settings.getIdForSettings(trackSettings);
			tt = getToolTip(trackSettings.getDataSet().getName(), location, sequence, yPlot);
			paint = ts.getColor();
		}

		this.highlightPainter.setPointHighlight(rangeAxis, xPlot, yPlot, location.getLength(), paint, tt, url);
		this.highlightPainter.setRegionHighlight(location.getMin(), location.getMax());

		lastHighlightState = new HighlightState(itemEntity.getArea());

		((MyXYPlot) this.chart.getXYPlot()).setTooltipEnabledForLinesAndBars(false);
		this.chart.fireChartChanged();
		BottomDisplay.getInstance().setText("[VALUE=" + NumberFormat.getInstance().format(yPlot) + "]  "
				+ location.toDetailedString(), 15000);
	}

	/**
	 * Add a highlight region to the display corresponding to the provided
	 * Location. If null is submitted, then the method will return without
	 * action.
	 */
	public void highlightRegion(Location location) {
		// Clears any earlier region first, so only one region highlight exists at a time. The code
		// set here uses the same format as chartMouseMoved's comparison. The point highlight and
		// the tooltip setting are left as they are.
		removeCurrentTempAnnotations();
		if (location == null)
			return;

		if (location.getUNIQUE_ID() != -1)
			this.highlightCode = "" + location.getUNIQUE_ID();
		else
			this.highlightCode = "M" + location.getStart() + "," + location.getEnd();

		this.highlightPainter.setRegionHighlight(location.getMin(), location.getMax());

		this.chart.fireChartChanged();

		BottomDisplay.getInstance().setText(location.toDetailedString(), 10000);
	}

	/**
	 * Remove all temporary annotations from display
	 */
	private void removeCurrentTempAnnotations() {
		// The region is cleared and redrawn only when one is active, but the highlight code is
		// always reset. The point highlight is not touched here.
		if (this.highlightPainter.isRegionHighlightActive()) {
			this.highlightPainter.clearRegionHighlight();

			((MyXYPlot) this.chart.getXYPlot()).setTooltipEnabledForLinesAndBars(true);
			this.chart.fireChartChanged();
		}
		this.highlightCode = null;
	}

	/**
	 * Creates a context specific popup menu if appropriate given the
	 * ChartEntity. True is return if a menu has been opened, otherwise false is
	 * returned.
	 */
	public boolean doLocationSpecificPopupIfAppropriate(ChartEntity entity, MouseEvent e) {
		// Menus are chosen in this order: motif; extended track entities (background tracks get
		// the axis or alignment menu, alignment blocks get the alignment menu); extended
		// annotations (gene menu or annotatable location menu); and finally plain non-temporary
		// locations. The method returns true only when a menu was shown.
		if (entity == null)
			return false;

		PlotManager plotManager = panel.getPlotManager();

		EntityProperties prop = new EntityProperties(entity, null);

		boolean hasMotif = prop.isMotif();

		if (hasMotif) {
			return motifPopupMenu(e.getX(), e.getY(), prop, entity);

		} else if (entity instanceof ExtendedEntity) {
			// track axis rescaling popup
			if (entity instanceof BackgroundTrackAnnotationEntity) {
				BackgroundTrackAnnotationEntity btae = (BackgroundTrackAnnotationEntity) entity;
				BackgroundTrack track = btae.getBackgroundTrack();
				PlotAxisManager axisManager = plotManager.getCurrentPlotAxisManager();

				// The axis menu takes precedence when the track order holds a line or bar. The
				// alignment menu needs exactly one settings entry at that order.
				if (axisManager.hasLineOrBar(track.getOrder())) {
					return trackAxisAdjustmentPopupMenu(e.getX(), e.getY(), track);
				} else if (axisManager.isAlignment(track.getOrder())) {
					List<CommonSettings> tracks = panel.getPlot().getPlotIndex().getSettings(track.getOrder());
					if (tracks.size() != 1)
						return false;
					return trackAlignmentPopupMenu(e.getX(), e.getY(), tracks.get(0));
				}
			} else if (entity instanceof ExtendedAlignmentXYAnnotationEntity) {
				ExtendedAlignmentXYAnnotationEntity ea = (ExtendedAlignmentXYAnnotationEntity) entity;
				return trackAlignmentPopupMenu(e.getX(), e.getY(), ea.getCommonSettings());
			}
		} else if (entity instanceof ExtendedXYAnnotationEntity) {

			if (prop.getGene() != null) {
				return genePopupMenu(e.getX(), e.getY(), prop, entity);

			} else {
				if (this.isValidForAnnotationPopup(entity, prop)) {
					return locationPopupMenu(true, e.getX(), e.getY(), prop, entity);

				}
			}
		} else {
			if (!prop.temporary && prop.getLocation() != null) {
				return locationPopupMenu(false, e.getX(), e.getY(), prop, entity);
			}
		}

		return false;
	}

	/**
	 * Uses the same rules as double-click annotation, and additionally requires a real unique ID:
	 * locations with ID -1 are rejected.
	 */
	private boolean isValidForAnnotationPopup(ChartEntity entity, EntityProperties prop) {

		Location loc = prop.getLocation();
		if (prop.temporary || loc == null || loc.getUNIQUE_ID() == -1) {
			return false;
			// don't support adjustable annotation on line settings
		} else if (prop.getLineSettings() != null) {
			return false;
			// don't support shared
		} else if (prop.getTrackSettingsIfSingleEntry() == null) {
			return false;
		} else if (entity instanceof ExtendedAlignmentXYAnnotationEntity) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * The item opens a modal SequenceFetchMenu for the location and writes to the clipboard only
	 * if an entry was submitted when launchInModalFrame returns.
	 */
	private JMenuItem getSequenceToClipboardMenuItem(final Location loc) {
		JMenuItem item = new JMenuItem("Copy sequence to clipboard (opens option menu)");
		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				SoundController.getInstance().playClick1();
				SequenceFetchMenu menu = new SequenceFetchMenu(loc, null, null, null);
				GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 350), "Copy sequence to clipboard");
				if (menu.entrySubmitted())
					menu.writeToClipboard();

			}

		});
		return item;
	}

	/**
	 * Popup menu associated with motifs
	 */
	private boolean motifPopupMenu(int x, int y, EntityProperties prop, ChartEntity entity) {

		// The motif copy is taken when the menu is built. Background frequencies are applied and
		// the hit sequence is fetched only when the item is chosen, as in the double-click path.
		final Location loc = prop.getLocation();
		final ScorableSeq motif = MotifIndex.getInstance().motif_GET_BY_UNIQUE_ID(prop.motifID).getCopy();
		if (motif == null)
			return false;

		JPopupMenu menu = new JPopupMenu();
		menu.add(MenuController.getMenuSeparator("MOTIF: " + motif.getName()));

		JMenuItem item = new JMenuItem("Show Motif match comparison");
		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// update bg freqs and current scaling
				double[] acgt = null;
				if (motif instanceof SequenceMotif) {
					acgt = GlobalSettings.getInstance().getPreferredBGFrequencies(settings.getSequenceSet());
					((SequenceMotif) motif).setCurrentBackgroundFrequenciesAndUpdateLOD(acgt);
				}

				SequenceDirection dir = loc.isPlusStrand() ? SequenceDirection.plusStrand
						: SequenceDirection.minusStrand;
				String seq = loc.attemptToFetchSequence(dir);
				if (seq == null)
					return;

				SequenceMotif hit = new SequenceMotif(loc.toString(), MotifUtilities.convertSequenceToFreqMatrix(seq), acgt);
				panel.motifDisplayRequested(motif, hit, loc);
			}

		});

		menu.add(item);
		menu.add(getSequenceToClipboardMenuItem(loc));

		menu.show(panel, x, y);
		return true;
	}

	/**
	 * Returns true if it has acted on entity or substituted location, otherwise
	 * false is returned. This method is used in conjunction with other menu
	 * methods which use EditMode mechanisms to get/set corresponding values
	 */
	private boolean loadEditModeIfValid(JPopupMenu menu, final EntityProperties prop, final ChartEntity entity) {
		// The current value is read once, when the menu is built. The item matching it is marked
		// CURRENT and disabled; values other than null, 0 and 1 leave all three enabled. If the
		// read fails, no edit items are added and false is returned.
		if (prop.isEditMode() && entity instanceof ExtendedXYAnnotationEntity) {

			Location locForEditMode = prop.geneID != null ? prop.getGene() : prop.getLocation();
			List<Location> locationInList = new ArrayList<Location>();
			locationInList.add(locForEditMode);
			Integer val;
			try {
				val = DatabaseFetcher.getInstance().data_GET_INTEGER(
						prop.getTrackSettingsIfSingleEntry().getTrackStyle().getOptionalEditModeDataSet(), locationInList)[0];
			} catch (SQLException e) {
				Logger.getLogger("log").log(Level.SEVERE, "Error in Edit mode toggle", e);
				e.printStackTrace();
				return false;
			}

			menu.add(MenuController.getMenuSeparator("EDIT MODE OPTIONS"));
			JMenuItem itemOn = new JMenuItem("Edit Mode: TRUE");
			itemOn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// set to 1
					toggleEditModeLocation(prop, ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly(), true, 1);
				}
			});

			JMenuItem itemOff = new JMenuItem("Edit Mode: FALSE");
			itemOff.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// set to 0
					toggleEditModeLocation(prop, ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly(), true, 0);
				}
			});

			JMenuItem itemNull = new JMenuItem("Edit Mode: UNDECIDED ");
			itemNull.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// set to null
					toggleEditModeLocation(prop, ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly(), true, null);
				}
			});

			if (val == null) {
				itemNull.setText(itemNull.getText() + " (CURRENT)");
				itemNull.setEnabled(false);
			} else if (val == 1) {
				itemOn.setText(itemOn.getText() + " (CURRENT)");
				itemOn.setEnabled(false);
			} else if (val == 0) {
				itemOff.setText(itemOff.getText() + " (CURRENT)");
				itemOff.setEnabled(false);
			}

			menu.add(itemOn);
			menu.add(itemOff);
			menu.add(itemNull);

			return true;
		}
		return false;
	}

	/**
	 * Popup menu associated with Location
	 */
	private boolean locationPopupMenu(boolean showEditOption, int x, int y, EntityProperties prop, ChartEntity entity) {

		// Always shows the menu and returns true. The edit item is added only when showEditOption
		// is set, and edit-mode items are appended when valid.
		final Location loc = prop.getLocation();

		JPopupMenu menu = new JPopupMenu();

		menu.add(MenuController.getMenuSeparator("LOCATION: " + loc.toDetailedString()));
		if (showEditOption) {
			JMenuItem item = new JMenuItem("Edit annotation tag/description");
			item.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {

					AdjustablePoly textable = ((ExtendedXYAnnotationEntity) entity).getAdjustablePoly();
					SoundController.getInstance().playClick1();
					panel.annotationUpdateRequested(prop.getTrackSettingsIfSingleEntry(), loc, textable);
				}

			});
			menu.add(item);
		}
		menu.add(getSequenceToClipboardMenuItem(loc));

		loadEditModeIfValid(menu, prop, entity);

		menu.show(panel, x, y);
		return true;
	}

	/**
	 * Popup menu associated with Gene
	 */
	private boolean genePopupMenu(int x, int y, EntityProperties prop, ChartEntity entity) {
		// Isoform number 1 is used when none was decoded. The protein item appears only when the
		// isoform has codons, and the browser item only when a URL prefix is configured. If
		// neither of these nor edit mode applies, no menu is shown, although a DNA item was
		// created.
		final GeneAnno gene = prop.getGene();
		Integer isoNumber = prop.getGeneIsoNumber();
		if (isoNumber == null)
			isoNumber = 1;
		final GeneIsoform iso = gene.getIsoformByNumber(isoNumber);

		boolean hasProteinSequence = iso == null ? false : iso.getNumberOfCodonsIfValid() > 0;
		boolean hasURL = GlobalSettings.getInstance().getPreferredURLPrefixOrNullIfNone(gene.getSequenceSet()) == null ? false : true;

		String txt = "GENE: " + gene.getName();
		if (gene.getNumIsoforms() > 1 && iso != null)
			txt += " (ISOFORM: " + iso.getName() + ")";

		JPopupMenu menu = new JPopupMenu();
		menu.add(MenuController.getMenuSeparator(txt));

		JMenuItem itemDNA = new JMenuItem("Copy DNA sequence to clipboard (opens option menu)");
		itemDNA.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				SoundController.getInstance().playClick1();
				SequenceFetchMenu menu = new SequenceFetchMenu(iso.getTxnLocation(), iso, prop.getLocation(), gene.getName());
				GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 350), "Copy sequence to clipboard");
				if (menu.entrySubmitted())
					menu.writeToClipboard();
			}

		});
		menu.add(itemDNA);

		if (hasProteinSequence) {
			JMenuItem item1 = new JMenuItem("Copy protein sequence to clipboard");
			item1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					String seq = iso.getProteinSequenceIfValid(gene.getSequenceSet().getSpecies());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection data = new StringSelection(seq);
					clipboard.setContents(data, data);
					SoundController.getInstance().playClick1();
					BottomDisplay.getInstance().setText("Copied " + seq.length() + "aa protein sequence to clipboard", 2000);
				}

			});
			menu.add(item1);
		}

		if (hasURL) {
			JMenuItem item1 = new JMenuItem("Open gene entry in web browser");
			item1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					SoundController.getInstance().playClick1();
					launchInBrowserIfGene(gene);
				}

			});
			menu.add(item1);
		}

		boolean hasEditMode = loadEditModeIfValid(menu, prop, entity);

		if (!hasProteinSequence && !hasURL && !hasEditMode) {
			return false;
		}

		menu.show(panel, x, y);

		return true;
	}

	/**
	 * Popup menu associated with alignment track
	 */
	private boolean trackAlignmentPopupMenu(int x, int y, CommonSettings settings) {

		// The painter registered for these settings must be an AlignmentTrackPainter. A single
		// item flips between showing all bases and showing only bases that differ from the
		// reference, then redraws. The parameter hides the settings field.
		AbstractXYAnnotation abstractPainter = panel.getPlot().getPlotIndex().getSettings2trackPainter().get(settings);
		if (abstractPainter == null || !(abstractPainter instanceof AlignmentTrackPainter)) {
			Logger.getLogger("log").log(Level.WARNING, "Alignment popup failed... " + abstractPainter);
			return false;
		}
		final AlignmentTrackPainter painter = (AlignmentTrackPainter) abstractPainter;

		boolean currentlyShowingPolymorphisms = painter.isShowOnlyDivergedBases();

		JPopupMenu menu = new JPopupMenu();
		JMenuItem toggle;
		if (currentlyShowingPolymorphisms) {
			// can toggle off
			toggle = new JMenuItem("Show all bases");
			toggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					painter.setShowOnlyDivergedBases(false);
					chart.fireChartChanged();
				}

			});

		} else {
			// can toggle on
			toggle = new JMenuItem("Show only bases differing from reference sequence");
			toggle.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					painter.setShowOnlyDivergedBases(true);
					chart.fireChartChanged();
				}

			});
		}

		menu.add(MenuController.getMenuSeparator("Alignment Track Setting"));
		menu.add(toggle);

		menu.show(panel, x, y);
		return true;
	}

	/**
	 * Popup menu associated with axis re-scaling
	 */
	private boolean trackAxisAdjustmentPopupMenu(int x, int y, BackgroundTrack track) {

		// Exactly one of fit-to-contents or restore-default is enabled, depending on whether the
		// track is at its default scale. The manual item seeds the dialog with the current
		// min/max, or with -1 and 1 when there are none. A cancelled dialog changes nothing.
		final PlotAxisManager axisManager = panel.getPlotManager().getCurrentPlotAxisManager();
		if (axisManager == null)
			return false;
		boolean currentlyAtDefault = axisManager.isCurrentlyUsingDefaultAxisValues(track.getOrder());
		final Set<Integer> orders = new HashSet<Integer>();
		orders.add(track.getOrder());
		final int order = track.getOrder();

		JPopupMenu menu = new JPopupMenu();

		JMenuItem rescaleOn = new JMenuItem("Rescale axis to fit current contents");
		rescaleOn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				axisManager.scaleYAxesToFitCurrentValues(orders);

			}

		});

		JMenuItem rescaleOff = new JMenuItem("Restore axis to default scale");
		rescaleOff.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				axisManager.revertAxesToDefault(orders);
			}

		});

		JMenuItem rescaleManual = new JMenuItem("Enter new axis min/max");
		rescaleManual.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				double[] minMax;
				YAxisSettings yas = settings.getYAxisSettingsForTrackOrNullIfNone(order);
				if (yas == null || !yas.hasCurrentMinMax())
					minMax = new double[] { -1, 1 };
				else {
					minMax = yas.getCurrentMinMaxOrNull();
				}
				MinMaxPanel menu = new MinMaxPanel(minMax[0], minMax[1]);
				GUIController.getInstance().launchInModalFrame(menu, new Dimension(275, 100), "Select new min/max");
				minMax = menu.getMinMaxOrNullIfCancel();
				if (minMax != null)
					axisManager.rescaleTrackYAxis(order, minMax);
			}

		});

		if (currentlyAtDefault) {
			rescaleOff.setEnabled(false);
		} else {
			rescaleOn.setEnabled(false);
		}
		menu.add(MenuController.getMenuSeparator("Y-Axis Scaling"));
		menu.add(rescaleOn);
		menu.add(rescaleOff);
		menu.add(rescaleManual);

		final PlotIndex pi = panel.getPlot().getPlotIndex();
		boolean hasLines = pi.hasLine(order);
		// The line style section appears only when the order holds lines. The current state is
		// read from the first settings' track style, and its item is disabled. With no settings at
		// this order, no menu is shown and false is returned.
		if (hasLines) {

			List<CommonSettings> settings = pi.getSettings(track.getOrder());
			if (settings.isEmpty())
				return false;

			JMenuItem lsLines = new JMenuItem(LineState.Lines.toString());
			lsLines.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					pi.setLineState(order, LineState.Lines);
					chart.fireChartChanged();
				}
			});

			JMenuItem lsBoth = new JMenuItem(LineState.Both.toString());
			lsBoth.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					pi.setLineState(order, LineState.Both);
					chart.fireChartChanged();
				}
			});

			JMenuItem lsShapes = new JMenuItem(LineState.Shapes.toString());
			lsShapes.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					pi.setLineState(order, LineState.Shapes);
					chart.fireChartChanged();
				}
			});

			LineState ls = ((TrackSettings) settings.get(0)).getTrackStyle().getOptionalLineState();

			lsLines.setEnabled(ls != LineState.Lines);
			lsBoth.setEnabled(ls != LineState.Both);
			lsShapes.setEnabled(ls != LineState.Shapes);
			menu.add(MenuController.getMenuSeparator("Line Style"));
			menu.add(lsLines);
			menu.add(lsBoth);
			menu.add(lsShapes);
		}

		menu.show(panel, x, y);
		return true;
	}

	/**
	 * Provides tool tip given datasetName, location, sequence, and yData
	 */
	private String getToolTip(String datasetName, Location location, String sequence, Number val) {

		// Builds the HTML tooltip. The sequence length is formatted with the default locale, and
		// the sequence is wrapped every 80 characters with <br>. For example, a 120-base sequence
		// shows "[120bp]" followed by lines of 80 and 40 bases.
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<b>LOCATION: </b>");
		sb.append(location.toDetailedString());
		sb.append("<br><b>VALUE: </b>");
		sb.append(NumberFormat.getInstance().format(val.doubleValue()));

		sb.append("<br><b>SEQUENCE: </b>");
		if (sequence != null) {
			sb.append("<i>[");
			sb.append(NumberFormat.getInstance().format(sequence.length()));
			sb.append("bp]</i> ");
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(sequence, 80, "<br>"));
		} else {
			sb.append("Not Available");
		}

		sb.append("<br><b>DATASET: </b>");
		sb.append(datasetName);

		return sb.toString();
	}

	/**
	 * Converts the URL properties into relevant fields
	 */
	private class EntityProperties {
		Integer insertPos = null;
		boolean temporary = false;
		boolean legend = false;
		Integer locationID = null;
		Integer geneID = null;
		Integer motifID = null;
		Integer geneNonCodingExonIndex = null;
		Integer geneCodingExonIndex = null;
		Integer geneIsoNumber = null;
		/**
		 * One entry is added for each TS key, so a shared track can yield several settings.
		 */
		private List<TrackSettings> trackSettings = new ArrayList<TrackSettings>();
		LineSettings lineSettings = null;
		Location location = null;
		GeneAnno gene = null;

		/**
		 * Line and track settings entities supply their ID and settings directly and return,
		 * ignoring optionalLoc. Other entities take a Locatable location, then parse the
		 * comma-separated URL; for example "L=42,TS=7" gives location ID 42 and the track settings
		 * with ID 7. A non-null optionalLoc overrides any decoded location at the end.
		 */
		public EntityProperties(ChartEntity entity, Location optionalLoc) {

			if (entity instanceof MyChartLineSettingsEntity) {
				MyChartLineSettingsEntity e = (MyChartLineSettingsEntity) entity;
				this.locationID = e.getLocID();
				this.lineSettings = e.getLineSettings();
				return;
			} else if (entity instanceof MyChartTrackSettingsEntity) {
				MyChartTrackSettingsEntity e = (MyChartTrackSettingsEntity) entity;
				this.locationID = e.getLocID();
				this.trackSettings.add(e.getTrackSettings());
				return;
			} else {

				if (entity instanceof Locatable)
					this.location = ((Locatable) entity).getLocation();
				String url = entity.getURLText();
				if (url == null)
					return;

				String[] fields = url.split(",");
				for (int i = 0; i < fields.length; i++) {
					// Keys with values read the text after "="; the TEMP and LEG flags use only
					// the key.
					String[] entry = fields[i].split("=");

					if (entry[0].equals("LS")) {
						this.lineSettings = (LineSettings) settings.getSettingsById(Integer.parseInt(entry[1]));
					} else if (entry[0].equals("L")) {
						this.locationID = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("G")) {
						this.geneID = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("I")) {
						this.geneIsoNumber = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("N")) {
						this.geneNonCodingExonIndex = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("C")) {
						this.geneCodingExonIndex = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("TS")) {
						this.trackSettings.add((TrackSettings) settings.getSettingsById(Integer.parseInt(entry[1])));
					} else if (entry[0].equals("M")) {
						this.motifID = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("TEMP")) {
						this.temporary = true;
					} else if (entry[0].equals("LEG")) {
						this.legend = true;
					} else if (entry[0].equals("IN")) {
						this.insertPos = Integer.parseInt(entry[1]);
					} else if (entry[0].equals("LC")) {
						// LC holds "min|max" clamped to the sequence; for example, "LC=0|99999" on
						// a 5000-base sequence gives 1..5000. Any other token count is ignored.
						String[] tokens = entry[1].split("\\|");
						if (tokens.length == 2) {
							this.location = new Location(Math.max(1, Integer.parseInt(tokens[0])),
									Math.min(plotSequence.getLength(), Integer.parseInt(tokens[1])), true, plotSequence);

						}
					} else {
						// Unknown keys are printed and otherwise ignored.
						System.out.println("URL PROP WRONG: " + entry[0]);
					}
				
				}
				if(optionalLoc !=null)
					this.location = optionalLoc;
			}
		}

		public Integer getInsertPosition() {
			return insertPos;
		}

		public boolean isAlignmentInsert() {
			return insertPos != null;
		}

		/**
		 * Returns true if exactly one trackSettings is associated with this
		 * Location and it is in edit mode, else false
		 */
		public boolean isEditMode() {
			// True only with exactly one track settings entry whose track is in edit mode.
			return (!trackSettings.isEmpty() && trackSettings.size() == 1 && trackSettings.get(0).isEditMode());
		}

		/**
		 * True if the annotation corresponds to a motif, otherwise false
		 */
		public boolean isMotif() {
			return motifID != null;
		}

		/**
		 * True if the annotation corresponds to an alignment location set,
		 * otherwise false
		 */
		public boolean isAlignment() {
			// True only for a single track whose location set has type AlignmentBlock.
			TrackSettings ts = getTrackSettingsIfSingleEntry();
			return ts == null || ts.getLocationSet() == null || ts.getLocationSet().getLocationType() != LocationType.AlignmentBlock ? false
					: true;
		}

		/**
		 * Returns all trackSettings associated with this Location
		 */
		public List<TrackSettings> getTrackSettings() {
			return trackSettings;
		}

		/**
		 * Returns the trackSettings if exactly one is associated with this
		 * Location, otherwise null
		 */
		public TrackSettings getTrackSettingsIfSingleEntry() {
			if (trackSettings.size() == 1)
				return trackSettings.get(0);
			else
				return null;
		}

		/**
		 * Returns the location set associated with this location if it is
		 * resolvable.
		 * 
		 * @return LocationSet or null if not resolvable
		 */
		public LocationSet getLocationSetIfAvailable() {
			// A single track's location set takes precedence over the line settings' set.
			TrackSettings ts = getTrackSettingsIfSingleEntry();
			if (ts != null)
				return ts.getLocationSet();
			else if (lineSettings != null)
				return lineSettings.getLocationSet();
			else
				return null;
		}

		/**
		 * Returns the resolved location if possible if not it returns null.
		 */
		public Location getLocation() {
			// Resolves the location lazily and caches it. A location ID other than -1 is fetched
			// by ID. Otherwise a gene ID loads the gene and then narrows, by isoform, to a coding
			// exon, a non-coding exon or the transcribed region. An index past the end gives null;
			// for example, 3 exons with index 3 gives null.
			if (location != null)
				return location;

			LocationSet locationSet = getLocationSetIfAvailable();
			if (locationSet == null) {
				// IDs without a resolvable location set cannot be fetched, so the method reports
				// this and returns null.
				if (this.locationID != null || this.geneID != null) {
					System.out.println("Programmer Error for LOCATION SET TEST");
					return null;
				}
			}
			if (this.locationID != null && this.locationID != -1) {

				try {
					this.location = DatabaseFetcher.getInstance().location_GET_FROM_ID(locationSet, this.locationID);
				} catch (SQLException e) {
					e.printStackTrace();
					return null;
				}
				return location;

			} else if (this.geneID != null) {
				if (this.gene == null) {
					// gets the gene
					try {
						this.gene = DatabaseFetcher.getInstance().geneAnno_GET_FROM_ID(locationSet, this.geneID);
						if (this.geneIsoNumber == null) {
							this.location = this.gene;
							return this.gene;
						}
					} catch (SQLException e) {
						e.printStackTrace();
						return null;
					}
				}
				if (this.gene != null) {
					// gets the isoform
					if (this.geneIsoNumber != null) {
						GeneIsoform iso = this.gene.getIsoformByNumber(this.geneIsoNumber);
						if (iso == null)
							return null;
						if (geneCodingExonIndex != null) {
							// gets the coding exon
							Location[] exons = iso.getExonsCoding();
							if (exons.length < geneCodingExonIndex + 1)
								return null;
							this.location = exons[this.geneCodingExonIndex];
							return location;
						} else if (geneNonCodingExonIndex != null) {
							// gets the non-coding exon
							Location[] exons = iso.getExonsNonCoding();
							if (exons.length < geneNonCodingExonIndex + 1)
								return null;
							this.location = exons[this.geneNonCodingExonIndex];
							return location;
						} else {
							// just gets the transcribed region
							this.location = iso.getTxnLocation();
							return location;
						}
					} else {
						// gets the gene
						return this.gene;
					}
				}
			} else {

				return null;
			}
			return null;
		}

		/**
		 * Returns the gene if available, otherwise null
		 */
		public GeneAnno getGene() {
			// Loads the gene through getLocation when needed. If a location was already set,
			// getLocation returns early and the gene stays null.
			if (this.geneID == null)
				return null;

			if (this.gene == null)
				getLocation();

			return gene;
		}

		/**
		 * Returns the line settings if available, otherwise null.
		 */
		public LineSettings getLineSettings() {
			return lineSettings;
		}

		/**
		 * Returns the geneIsoNumber if annotation is gene, otherwise null
		 */
		public Integer getGeneIsoNumber() {
			return geneIsoNumber;
		}

	}

	/**
	 * Checks the model for points in sufficient proximity for consideration of
	 * display, returns the supplied entity otherwise
	 */
	private synchronized ChartEntity checkForProximalDataItems(ChartEntity entity, ChartMouseEvent event) {

		// A hit entity, or a chart that is still loading, is returned unchanged. Above 4000
		// primary line points in total, no search is made.
		if (entity != null || ThreadTracker.getInstance().isLoading(chart))
			return entity;

		XYPlot xyplot = this.chart.getXYPlot();
		final XYSeriesCollection dataset1 = (XYSeriesCollection) this.chart.getXYPlot()
				.getDataset(StaticSettings.PRIMARY_AXIS_LINE_INDEX);
		List<XYSeries> series1 = new ArrayList<XYSeries>(dataset1.getSeries());

		int ttlItemCount = 0;
		for (Series series : series1) {
			ttlItemCount += series.getItemCount();
		}
		if (ttlItemCount > MAX_NUM_ITEMS_FOR_PROXIMITY_CHECKING)
			return entity;

		// Screen coordinates come from the last rendered data area, so the points are compared
		// with the pointer in the same pixel space.
		Rectangle2D subplotArea = this.panel.getChartRenderingInfo().getPlotInfo().getDataArea();
		Shape shape = new Rectangle2D.Double(5, 5, 5, 5);

		final double screenX = event.getTrigger().getX();
		final double screenY = event.getTrigger().getY();

		XYItemEntity shortestDistanceEntity = null;

		double minVisibleX = xyplot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getLowerBound();
		double maxVisibleX = xyplot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getUpperBound();

		Double shortestDistance = null;
		int series1Index = 0;
		// Items are scanned in order: those left of the visible range are skipped, and the loop
		// stops at the first item past the right edge, so items must be in ascending x order. The
		// series index counts series in the collection's order.
		for (XYSeries series : series1) {
			List<XYDataItem> items = series.getItems();
			int itemIndex = 0;
			for (XYDataItem item : items) {
				if (item.getXValue() > maxVisibleX)
					break;
				if (item.getXValue() < minVisibleX) {
					itemIndex++;
					continue;
				}

				double screenX2 = xyplot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).valueToJava2D(item.getXValue(),
						subplotArea, xyplot.getDomainAxisEdge());
				double screenY2 = xyplot.getRangeAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).valueToJava2D(item.getYValue(),
						subplotArea, xyplot.getRangeAxisEdge());

				// Euclidean pixel distance; for example, pointer (300,200) and point (310,220) are
				// about 22.4 apart, within 25, so the point qualifies. The nearest qualifying
				// point wins.
				double distance = Point2D.distance(screenX, screenY, screenX2, screenY2);
				if (distance <= NUM_PIXELS_FOR_PROXIMITY_CHECK) {
					if (shortestDistance == null || distance < shortestDistance) {

						// The new entity's area is a fixed 5 by 5 rectangle at (5,5);
						// HighlightState later tests the pointer against this area.
						XYItemEntity e = new XYItemEntity(shape, dataset1, series1Index, itemIndex,null,null);

						shortestDistance = distance;
						shortestDistanceEntity = e;
					}
				}
				itemIndex++;
			}
			series1Index++;

		}

		if (shortestDistanceEntity != null) {
			return shortestDistanceEntity;
		} else
			return entity;

	}

	/**
	 * Provides keeping track of the current highlight state
	 * */
	private class HighlightState {
		/**
		 * The entity area and the domain axis bounds at creation; a change in those bounds (a zoom
		 * or pan) invalidates the highlight.
		 */
		private final Shape shape;
		private final double[] domainBounds;

		public HighlightState(Shape shape) {
			this.shape = shape;
			this.domainBounds = getCurrentBounds();
		}

		private double[] getCurrentBounds() {
			ValueAxis axis = ((MyXYPlot) chart.getXYPlot()).getDomainAxis();
			return new double[] { axis.getLowerBound(), axis.getUpperBound() };
		}

		/**
		 * Return true if mouse are still in same position such that they exist
		 * in the entity
		 */
		public boolean maintainState(ChartMouseEvent event) {
			// With the domain unchanged: if no entity is under the pointer, the highlight is kept
			// only while the pointer is inside the stored shape. If an entity is there, it is kept
			// when the pointer is inside the shape or the new entity's area is an Ellipse2D.Float.
			// Any domain change, for example from 1000–2000 to 1100–2100, returns false.
			double[] currentBounds = getCurrentBounds();
			if (currentBounds[0] == this.domainBounds[0] && currentBounds[1] == this.domainBounds[1]) {

				ChartEntity e = event.getEntity();
				boolean mouseInLastPlace = this.shape.contains(event.getTrigger().getPoint());
				if (e == null) {
					return mouseInLastPlace;
				} else {
					if (mouseInLastPlace) {
						// keep the current point while the mouse stays inside it
						return true;

					} else {
						Shape s = e.getArea();
						if (s instanceof Ellipse2D.Float) {
							// maintain state
							return true;
						} else {
							return false;
						}
					}
				}
			}
			return false;
		}
	}
}
