/*
 * Turns a JFreeChart panel into the mouse, wheel and popup control surface for a plot of one
 * sequence location, and paints two boxes over the bottom corners of the chart: a mini browser
 * with the whole sequence on the right and a text box with the location on the left. A left-button
 * drag pans the view: mousePressed records where the drag started, and updateRange turns the pixel
 * offset into a base shift that goes to PlotManager.setLocation. A right-button drag with Alt
 * builds a zoom range that mouseReleased applies, and Shift with the right button asks the
 * container for a sequence-level zoom. paint saves the mini browser's track rectangle and
 * sequence-size box, and the hover and click handlers test against those saved shapes, so they
 * only react after a paint has run. enhancePopupMenu rebuilds the popup and creates the items that
 * popupRequested enables or hides, so it has to be called before any popup request.
 */
package plot;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.motifs.ScorableSeq;

import gui.interfaces.EditModeListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.main.MenuController;
import gui.menus.components.commonelements.MinMaxPanel;
import gui.menus.components.commonelements.MotifCompareWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.TextEditorMenu;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.YAxisSettings;
import plot.track.polys.AdjustablePoly;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.SoundController;

/**
 * Panel for one plot; PlotManager supplies and changes the location shown, and the PlotContainer
 * handles sequence switching, widening and contracting, paging and export.
 */
public class MyChartPanel extends ChartPanel implements MouseListener, MouseWheelListener
{
	/**
	 * Layout shared by every instance: the bold 9 pt font for mini browser labels, a 3 px gap from
	 * the panel edges, and the 250 x 19 px size of both corner boxes.
	 */
	private static Font fontForInsets = new Font("SansSerif", Font.BOLD, 9);
	private static int inset = 3;
	private static int xWidth = 250, yHeight = 19;
	/**
	 * Set and cleared by the Control key bindings registered in addKeyEventListener.
	 */
	private boolean isPressingCtrl = false;
	private final JFreeChart chart;
	private final PlotManager plotManager;
	private final PlotContainer plotContainer;
	/**
	 * Anchor of a left-button pan: the plot location and screen x at the time of the press.
	 * updateRange does nothing while startLocation is null, and mouseReleased sets it back to
	 * null.
	 */
	private Location startLocation = null;
	private Double startXonScreen = null;
	
	/**
	 * Hover state refreshed on every mouse move or drag and read by paint: whether the pointer is
	 * over the sequence-size box, whether it is over the mini browser at all, and the location the
	 * pointer maps to (null when it is not over the track).
	 */
	private boolean mouseInMiniBrowserSeqBox = false;
	private boolean mouseInMiniBrowser = false;
	private Location mouseInMiniBrowserLoc = null;

	/**
	 * 255 makes all of these gradients fully opaque; each gradient repeats every 20 px because the
	 * cyclic flag is set.
	 */
	private static int opacity=255;
	private static Paint txtBoxPaint = new GradientPaint(0f, 0f, new Color(220,220,220,opacity), 20f, 20f, new Color(240,240,240, opacity), true);				
	private static Paint areaPaint = new GradientPaint(0f, 0f, new Color(220,220,220,opacity), 20f, 20f, new Color(240,240,240,opacity), true);
	private static Paint areaHighlightPaint = new GradientPaint(0f, 0f, new Color(200,250,210,opacity), 20f, 20f, new Color(160,220,180,opacity), true);
	/**
	 * Vertical gradient used to fill the part of the mini browser track that marks the current
	 * view.
	 */
	private static Paint selectedPaint = new GradientPaint(0,0,new Color(125,125,140), 0, 9, new Color(20,20,60), true);
	/**
	 * True after a right-button press with Alt or Shift, so the press starts a zoom action and the
	 * context menu is held back; every press resets it.
	 */
	private boolean popupIgnore = false;

	private final Set<EditModeListener> editModeListeners;
	/**
	 * Shapes saved by the most recent paint and used for hit tests. The track rectangle is only
	 * swapped for a new object when its geometry changes, which locationRequest depends on.
	 */
	private Rectangle2D lastMiniBrowserRectangleArea = null;
	private RoundRectangle2D lastChromArea = null;
	
	/**
	 * Created by enhancePopupMenu; popupRequested changes their enabled or visible state each time
	 * the menu opens.
	 */
	private JMenuItem center = null, centerZoom = null, legendEnlarge = null;
	/**
	 * Alt plus right-drag zoom range in domain coordinates, stored as {anchor, moving end}; null
	 * when no such drag is active.
	 */
	private int[] currentZoomHighlightRange = null;
	/**
	 * The default label font of the look and feel at 10 pt, used as the starting size when fitting
	 * the location text.
	 */
	private final Font defaultTextBoxFont;
	
	/**
	 * Passes false for the properties option to ChartPanel no matter what prop is, and keeps the
	 * manager and its container for the handlers below.
	 */
	public MyChartPanel(JFreeChart chart, PlotManager manager, boolean prop, boolean save, boolean print, boolean zoom, boolean tooltip)
	{		
		super(chart, false, save, print, zoom, tooltip);
		this.chart = chart;
		this.plotManager = manager;
		this.plotContainer = manager.getPlotContainer();
		
		// Hover tracking is registered for both move and drag events, so the mini browser
		// highlight and its location readout stay current while a button is held.
		addMouseWheelListener(this);
		addMouseMotionListener(new MouseMotionListener(){public void mouseDragged(MouseEvent e)
				{mouseMovedCheckAgainstMiniBrowser(e.getPoint());}public void mouseMoved(MouseEvent e)
				{mouseMovedCheckAgainstMiniBrowser(e.getPoint());}});		
		
		JLabel lbl = new JLabel();
		// A throwaway JLabel is created only to read the current default font.
		defaultTextBoxFont = lbl.getFont().deriveFont(10f);
		
		this.editModeListeners = new HashSet<EditModeListener>();
		// The Control key bindings are set up last, after every field they rely on has been
		// assigned.
		addKeyEventListener();
	}
	
	/**
	 * Repaints only when something the overlay shows has changed: the pointer entering or leaving
	 * the mini browser, entering or leaving the sequence-size box, or moving to a different mapped
	 * location. This keeps repaints from happening on every pixel of movement.
	 */
	private void mouseMovedCheckAgainstMiniBrowser (Point p)
	{
		// The test uses the whole right-hand box, which is wider than the track rectangle that is
		// used to map the pointer to a location.
		boolean in = getMiniLocBox().contains(p);
		boolean needUpdate = false;
		if (in)
		{
			boolean inSeqBox = lastChromArea != null && lastChromArea.contains(p);
			// updateMiniBrowserCoordinate is the left operand of the ||, so it always runs and the
			// stored hover location is refreshed even when the sequence-box state alone would
			// force a repaint.
			needUpdate = updateMiniBrowserCoordinate(p) || inSeqBox != mouseInMiniBrowserSeqBox;
			mouseInMiniBrowserSeqBox = inSeqBox;
		}
		else mouseInMiniBrowserSeqBox = false;

		// Leaving the box also counts as a change, so the highlight and the fly-out are cleared on
		// the next paint.
		if (needUpdate || in != mouseInMiniBrowser)
		{
			mouseInMiniBrowser = in;
			repaint();
		}
	}
	/** Returns true if coordinates have changed */
	private boolean updateMiniBrowserCoordinate (Point p)
	{
		// Compares by reference first, then by sameAs. It reports no change when both values are
		// the same object or when both are non-null and sameAs is true, and reports a change when
		// exactly one of them is null. For example, going from null to a location returns true,
		// and going from null to null returns false.
		Location loc = getLocationFromMouseInMiniBrowser(p);
		boolean changed = true;
		if (loc != mouseInMiniBrowserLoc)
		{
			if (loc != null && mouseInMiniBrowserLoc != null)
			{
				if (loc.sameAs(mouseInMiniBrowserLoc)) changed = false;
			}
		}
		else changed = false;
		// The new value is stored whether or not it counts as a change, so the next comparison is
		// made against the latest position.
		this.mouseInMiniBrowserLoc = loc;
		return changed;
	}
	
	/**
	 * Listeners are kept in a HashSet, so adding one listener twice registers it once, and the
	 * order of notification is unspecified.
	 */
	public void addEditModeListener(EditModeListener listener)
	{
		editModeListeners.add(listener);
	}
	
	/**
	 * Drops every edit-mode listener; nothing is notified after this until listeners are added
	 * again.
	 */
	public void removeListeners()
	{
		editModeListeners.clear();
	}
	
	/**
	 * Sends the old and new values of an edit-mode change at a location of the data set to every
	 * registered listener.
	 */
	public void editModeUpdated(DataSet dataSet, Location loc, Integer oldValue, Integer newValue)
	{
		for (EditModeListener listener : editModeListeners) listener.editModeToggled(dataSet, loc, oldValue, newValue);
	}
	
	/**
	 * Window width is 40 px per motif base, capped at 395: 8 bases give 320 px and 10 or more give
	 * 395 px. The height is fixed at 242 px.
	 */
	public void motifDisplayRequested(ScorableSeq motif, ScorableSeq hitAsMotif, Location loc)
	{
		int numbases = motif.getLength();
		int width = Math.min(numbases*40, 395);
		Dimension dim = new Dimension(width, 242);
		
		// Replaces the system clipboard contents with a new StringSelection before the comparison
		// window opens.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(null), new StringSelection(null));
		MotifCompareWindow menu = new MotifCompareWindow(dim, motif, hitAsMotif);
		// Opens the window in a modal frame, so this call returns only after the comparison window
		// is closed.
		GUIController.getInstance().launchInModalFrame(menu, dim, "Motif Comparison");
	}
	
	/**
	 * Opens a two-field editor (tag and description) for the annotation at a location and writes
	 * any change to the database. The location set comes from the track itself, or from the
	 * track's data set when the track has no location set of its own.
	 */
	public void annotationUpdateRequested(TrackSettings trackSettings, Location location, AdjustablePoly textable)
	{
		try
		{
			LocationSet locationSet = trackSettings.getLocationSet();
			if (locationSet == null)
			{
				if (!trackSettings.hasDataSet())
				{
					// Returns when a track has neither a location set nor a data set, because
					// there is nothing to annotate.
					System.out.println("PROGRAMMER ERROR!");
					return; // shouldn't be here
				}
				locationSet = trackSettings.getDataSet().getLocationSet();
			}
			String[] currentAnno = DatabaseFetcher.getInstance().locationAnno_GET(locationSet, location);
			// A location with no annotation is treated as an empty tag and description, so the
			// comparisons and the add-or-update choice below never see null.
			if (currentAnno == null) currentAnno = new String[]{ "", "" };
			
			// Limits for the tag and description fields, in that order, which is also the order of
			// currentAnno and of the editor fields.
			int[] maxLengths = new int[] { StaticSettings.MAX_ANNO_TAG_SIZE, StaticSettings.MAX_ANNO_DESC_SIZE };
			TextEditorMenu menu = new TextEditorMenu(currentAnno, maxLengths, new String [] {"Annotation Tag", "Annotation"});
			menu.cancelOnEscape();
			
			GUIController.getInstance().launchInModalFrame(menu, TextEditorMenu.getBestSizeForMaxLength(maxLengths, true), "Update Annotation");
			// Cancelling or closing the editor leaves the database unchanged.
			if (!menu.entrySubmitted()) return;
			
			String[] newAnno = menu.getEntry();
			if (currentAnno[0].equals(newAnno[0]) && currentAnno[1].equals(newAnno[1])) return; // nothing to change
			
			
			// When only a description is given, the tag is taken from it. A description longer
			// than MAX_ANNO_TAG_SIZE-2 characters is cut to that length and ".." is added, so the
			// tag comes out at exactly MAX_ANNO_TAG_SIZE characters; for example, a limit of 20
			// gives the first 18 characters plus "..".
			if (newAnno[0].isEmpty() && !newAnno[1].isEmpty())
			{
				if (newAnno[1].length() > StaticSettings.MAX_ANNO_TAG_SIZE - 2) newAnno[0] = newAnno[1].substring(0, StaticSettings.MAX_ANNO_TAG_SIZE-2) + "..";
				else newAnno[0] = newAnno[1];
			}
			
			// An add is issued only when the location had no annotation before; any existing
			// annotation goes through the update-or-remove call with the full new pair.
			if (currentAnno[0].isEmpty() && currentAnno[1].isEmpty()) DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATION(locationSet, location, newAnno[0], newAnno[1], false);
			else DatabaseUpdater.getInstance().locationAnno_UPDATE_OR_REMOVE_ANNOTATION(locationSet, location, newAnno);
			// The drawn label is changed in place only when the tag changed and the track is not
			// backed by a data set. fireChartChanged then redraws the chart without reloading it.
			if (!(currentAnno[0].equals(newAnno[0])) && !trackSettings.hasDataSet())
			{
				textable.setText(newAnno[0]);
				this.getChart().fireChartChanged();
			}
		}
		catch (SQLException e)
		{
			// Database failures are reported through the log, an error sound and a five-second
			// status message, and the editor is not reopened.
			Logger.getLogger("log").log(Level.SEVERE, "Failed to fetch annotation");
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("Annotation could not be read or saved", 5000);
			e.printStackTrace();
		}
	}

	/**
	 * Binds the Control key press and release on the focused-window input map, so they fire while
	 * the window has focus even when this panel does not.
	 */
	private void addKeyEventListener()
	{
		InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Pressing the Control key alone produces this stroke, because the key sets the ctrl
		// modifier on its own press event.
		final KeyStroke ctrlPressedStroke = KeyStroke.getKeyStroke("ctrl CONTROL");
		Action ctrlPressedAction = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent actionEvent) 
			{ 
				if (!isPressingCtrl) isPressingCtrl=true;
			}
		};
		inputMap.put(ctrlPressedStroke, "ctrl CONTROL"); 
		getActionMap().put("ctrl CONTROL", ctrlPressedAction);

		// The release stroke has no ctrl modifier, since the modifier is already gone when the key
		// comes up.
		final KeyStroke controlReleasedStroke = KeyStroke.getKeyStroke("released CONTROL");
		Action controlReleasedAction = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent actionEvent) 
			{ 
				if (isPressingCtrl) isPressingCtrl=false;
			}
		};
		inputMap.put(controlReleasedStroke, "released CONTROL"); 
		getActionMap().put("released CONTROL", controlReleasedAction);
	}
	
	/**
	 * Maps a pointer x inside the saved track rectangle to a base and returns a plus-strand
	 * location of the current view's length centered on that base. For example, a sequence of
	 * 1,000,000 bases across a 200 px track gives 5,000 bases per pixel, so a pointer 40 px from
	 * the left edge centers the view on base 200,000. Returns null outside the track or when no
	 * location is shown.
	 */
	private Location getLocationFromMouseInMiniBrowser (Point p)
	{
		if (lastMiniBrowserRectangleArea != null && lastMiniBrowserRectangleArea.contains(p))
		{
			Location currentLoc = this.plotManager.getCurrentPlotLocation();
			if (currentLoc == null) return null;
			
			double basesPerPixel = currentLoc.getSequence().getLength() / lastMiniBrowserRectangleArea.getWidth();
			// The base is clamped to 1 through the sequence length; a pointer on the track's left
			// edge maps to 0 and is raised to 1.
			int midpoint = Math.max(1, Math.min(currentLoc.getSequence().getLength(), (int)Math.round((p.getX()-lastMiniBrowserRectangleArea.getMinX())*basesPerPixel)));
			return Location.getSizeCenteredAroundMidpointOnPlusStrand(new Location(midpoint,midpoint, true, currentLoc.getSequence()), currentLoc.getLength(), true);
		}
		return null;
	}
	
	/**
	 * Moves the plot to the mini browser position under the pointer, after a short delay, on the
	 * event thread. A request is skipped when its minimum equals the current minimum, which stops
	 * repeated clicks or drags at one spot from reloading the view.
	 */
	private void locationRequest (Point p)
	{
		final Location newLocation = getLocationFromMouseInMiniBrowser(p);
		if (newLocation == null || this.plotManager.getCurrentPlotLocation().getMin() == newLocation.getMin()) return;

		// The rectangle object is captured now. The request is applied only if paint has not
		// replaced it in the meantime; paint replaces it only when the layout changes, so a
		// request made against an older layout is dropped.
		final Rectangle2D currentR = lastMiniBrowserRectangleArea;
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The 25 ms wait runs on a new background thread, one per request, so the
					// event thread is never blocked. invokeAndWait then performs the location
					// change on the event thread.
					Thread.sleep(25);
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							if(currentR == lastMiniBrowserRectangleArea)
							{
								try
								{
									plotManager.setLocation(newLocation);
								}
								catch (SQLException e)
								{
									e.printStackTrace();
								}
							}
						}
					});
				}
				catch (Exception e) {e.printStackTrace();}
			}
		});
		t.start();
	}
	
	/**
	 * Suppresses ChartPanel's context menu for presses that started an Alt or Shift zoom.
	 */
	protected void displayPopupMenu(int x, int y)
	{
		if (popupIgnore) return;
		super.displayPopupMenu(x, y);
	}
	
	/**
	 * Handles presses in order of priority: a click on the mini browser track moves the view, a
	 * click on the sequence-size box opens a sequence chooser, a right press starts a zoom action,
	 * and a left press anchors a pan. The first two return at once and never reach the popup check
	 * at the end.
	 */
	public void mousePressed(MouseEvent e) 
	{
		currentZoomHighlightRange = null;
		this.popupIgnore = false;
		// The hover flag is also required, so a press that arrives before any move event has been
		// handled does not count as a click on the mini browser.
		if (lastMiniBrowserRectangleArea != null && mouseInMiniBrowser && lastMiniBrowserRectangleArea.contains(e.getPoint()))
		{
			locationRequest(e.getPoint());
			return;
		}
		
		if (lastChromArea != null && lastChromArea.contains(e.getPoint()))
		{
			JPopupMenu popup = new JPopupMenu();
			
			Location currentLoc = plotManager.getCurrentPlotLocation();
			// With no location shown there is no sequence set to list, so the press is ignored.
			if (currentLoc==null) return;
			
			List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(currentLoc.getSequenceSet());
			
			// Sequence sets with more than 30 sequences are offered in a modal search box; sets
			// with 30 or fewer are listed in a popup menu.
			if (seqs.size() > 30) // AVERT USER TO SEARCH FUCTION 
			{
				SearchBox<Sequence> searchBox = new SearchBox<Sequence>(seqs.toArray(new Sequence[seqs.size()]));
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400,400), "Select Sequence");
				Sequence selected = searchBox.getSelectedItem();
				// Picking the sequence already shown, or cancelling the search box, leaves the
				// plot unchanged.
				if (selected != null && selected != currentLoc.getSequence()) plotContainer.showNewSequence(selected); // select specific sequence
				return;
			}

			for (final Sequence seq : seqs)
			{
				JMenuItem mi = new JMenuItem(seq.getName());
				mi.setFont(mi.getFont().deriveFont(9f));
				popup.add(mi);
				// The current sequence is drawn inverted and gets no action listener, so choosing
				// it does nothing.
				if (seq==currentLoc.getSequence())
				{
					mi.putClientProperty("substancelaf.colorizationFactor", new Double(1.0)); // fix for substance LAF
					mi.setBackground(Color.BLACK);
					mi.setForeground(Color.WHITE);
				}
				else
				{
					mi.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							plotContainer.showNewSequence(seq); // select specific sequence
						}					
					});
				}
			}
			popup.show(this, e.getX(), e.getY());
			return;
		}
		
		
		// Alt and Shift are read from the extended modifiers. Either one sets popupIgnore, so the
		// same right press does not also open the context menu.
		if (SwingUtilities.isRightMouseButton(e))
		{
			currentZoomHighlightRange = null;
			int modEx = e.getModifiersEx();
			boolean altDown = (modEx & MouseEvent.ALT_DOWN_MASK) > 0;			
			boolean shiftDown = (modEx & MouseEvent.SHIFT_DOWN_MASK) > 0;
			this.popupIgnore = altDown || shiftDown;

			// Shift with the right button passes the domain value under the pointer, cut to an
			// int, to the container's sequence-level zoom.
			if (shiftDown) this.plotContainer.sequenceLevelZoom((int)getPointInChart(e)[0]);
			// Alt with the right button starts a zoom range with both ends on the pointer's domain
			// value, kept inside the axis bounds; mouseDragged then moves the second end.
			if (altDown) {int x = constrainToCurrentDomainBoundary((int)Math.round(getPointInChart(e)[0])); currentZoomHighlightRange = new int[]{x, x};}
		}
		else 
		{
			// A left press anchors a pan. updateRange later measures movement from this screen x
			// and shifts the location that was shown at the time of the press.
			startXonScreen = e.getPoint().getX();
			startLocation = plotManager.getCurrentPlotLocation();
		}
		// Some platforms report the popup trigger on press and others on release, so both
		// mousePressed and mouseReleased check it.
		if (e.isPopupTrigger()) popupRequested(e);
	}
	
	/**
	 * A right release applies a pending Alt zoom and always clears the zoom highlight. A left
	 * release makes a last pan step at the release point and ends the pan.
	 */
	public void mouseReleased(MouseEvent e) 
	{
		if (SwingUtilities.isRightMouseButton(e))
		{
			int modEx = e.getModifiersEx();
			boolean altDown = (modEx & MouseEvent.ALT_DOWN_MASK) > 0;
			
			if (altDown && currentZoomHighlightRange != null) 
			{
				Location loc = plotManager.getCurrentPlotLocation();
				// The ends are put in order, so dragging right to left gives the same location as
				// dragging left to right.
				Location newLoc = new Location(Math.min(currentZoomHighlightRange[0], currentZoomHighlightRange[1]), Math.max(currentZoomHighlightRange[0], currentZoomHighlightRange[1]), true, loc.getSequence());
				// A span shorter than the minimum is refused. A plain Alt click gives a length of
				// 1, because both ends are the same base, and is refused with no sound or message.
				if (newLoc.getLength() < DefaultSettings.DEFAULT_MIN_SPAN_LENGTH)
				{
					if (newLoc.getLength() > 1)
					{
						SoundController.getInstance().playError();
						BottomDisplay.getInstance().setText("Cannot zoom to view width below " + DefaultSettings.DEFAULT_MIN_SPAN_LENGTH + "bp", 5000);
					}
				}
				else
				{
					BottomDisplay.getInstance().setText("Zoomed to region: " + newLoc);
					try {plotManager.setLocation(newLoc);} catch (SQLException e1) {e1.printStackTrace();}
				}
			}
			// Clearing happens on every right release, so a highlight never stays on screen after
			// the button is let go, even if Alt was released first.
			currentZoomHighlightRange = null;
			plotManager.clearZoomHighlight();
		}
		else 
		{
			updateRange(e.getPoint().getX()); 
			// The hand cursor set during the drag is reset here whether or not the pan moved the
			// view.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			startLocation = null;
		}
		if (e.isPopupTrigger()) popupRequested(e);
	}
	

	/**
	 * Dragging inside the mini browser track keeps asking for the location under the pointer, so
	 * the view follows the drag. Each request checks its own delay and rectangle before it is
	 * applied.
	 */
	public void mouseDragged(MouseEvent e) 
	{
		if (lastMiniBrowserRectangleArea != null && mouseInMiniBrowser && lastMiniBrowserRectangleArea.contains(e.getPoint()))
		{
			locationRequest(e.getPoint());
			return;
		}
		
		// A left drag shows the hand cursor, pans by the distance moved so far, and then lets
		// ChartPanel handle the drag as well.
		if (!SwingUtilities.isRightMouseButton(e))
		{
			this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			updateRange(e.getPoint().getX()); 	
			super.mouseDragged(e);
			return;
		}

		// With Alt held, only the moving end of the range is updated, kept within the axis bounds.
		// The highlight and the status text are refreshed only when that end actually changes,
		// e.g. anchor 5,000 and end 7,500 show "ZOOM RANGE: 5,000 to 7,500 (2,500bp)" using the
		// locale's number grouping.
		boolean altDown = (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) > 0;	
		
		if (altDown && currentZoomHighlightRange != null) 
		{
			int currentVal = currentZoomHighlightRange[1];
			currentZoomHighlightRange[1] = constrainToCurrentDomainBoundary((int)Math.round(getPointInChart(e)[0]));
			
			if (currentVal != currentZoomHighlightRange[1]) 
			{
				plotManager.setZoomHighlight(currentZoomHighlightRange[0], currentZoomHighlightRange[1]);
				
				int low = Math.min(currentZoomHighlightRange[0], currentZoomHighlightRange[1]);
				int high = Math.max(currentZoomHighlightRange[0], currentZoomHighlightRange[1]);
				BottomDisplay.getInstance().setText("ZOOM RANGE: " + NumberFormat.getInstance().format(low) + " to " + NumberFormat.getInstance().format(high) + " (" + NumberFormat.getInstance().format(high-low) + "bp)", 2000);
			}
		}
		else
		{
			// Letting go of Alt during the drag discards the range, so the right release that
			// follows does not zoom.
			currentZoomHighlightRange = null;
			plotManager.clearZoomHighlight();
		}
		updateZoomHighlight();
	}
	
	/**
	 * Only the sign of the rotation matters: rolling up contracts the view by a factor of 1/1.5,
	 * and rolling down widens it by 1.5, whatever the number of notches in the event.
	 */
	public void mouseWheelMoved(MouseWheelEvent wheel) 
	{
		int notches = wheel.getWheelRotation();
		if (notches<0) plotContainer.contractPlot(1.0/1.5);
		else if (notches>0) plotContainer.widenPlot(1.5);
	}

	/**
	 * Shows a context menu only when the pointer is over a chart entity from the last rendering. A
	 * location-specific popup from the plot's mouse handler takes priority over the general menu.
	 */
	private void popupRequested(MouseEvent e)
	{
		if (this.popupIgnore) return;
		ChartEntity entity = null;
		if (getChartRenderingInfo() != null) 
		{
			EntityCollection entities = getChartRenderingInfo().getEntityCollection();
			if (entities != null) entity = entities.getEntity(e.getX(), e.getY());
		}

		if (entity == null) return;
		
		// The two centering items work only with a highlighted region, so they are disabled
		// without one. These fields are assigned in enhancePopupMenu.
		center.setEnabled(plotManager.isRegionHighlighted());
		centerZoom.setEnabled(plotManager.isRegionHighlighted());

		// The legend-size item is shown only while the legend is not at full size.
		legendEnlarge.setVisible(!plotManager.isLegendFullSize());
		

		PlotMouseHandler pmh = plotManager.getCurrentPlotMouseHandler();
		if (pmh != null) 
		{
			boolean didPopup = pmh.doLocationSpecificPopupIfAppropriate(entity, e); // a location-specific popup takes precedence over the general one
			if (didPopup) return;		
		}
		
		if (this.getPopupMenu() != null) 
		{
			displayPopupMenu(e.getX(), e.getY());
		}
	}
	
	/*================ ZOOM HIGHLIGHT RANGE ================*/
	public void updateZoomHighlight ()
	{
	}
	
	/**
	 * Casts the chart's XYPlot to MyXYPlot; a null plot is returned as null, but any other plot
	 * type throws ClassCastException.
	 */
	public MyXYPlot getPlot()
	{
		XYPlot plot = this.chart.getXYPlot();
		return plot != null ? (MyXYPlot)plot :  null;
	}
	
	
	/**
	 * Clamps a domain coordinate into the inside of the current axis range. The lower bound is
	 * rounded up after adding 0.5 and the upper bound is taken as round(upper - 0.5). For example,
	 * an axis of 1000.0 to 2000.0 gives limits of 1001 and 2000, so 900 becomes 1001 and 2500
	 * becomes 2000.
	 */
	private int constrainToCurrentDomainBoundary (int xCoordinate)
	{
		XYPlot plot = (XYPlot) this.chart.getPlot();
		int xLow = (int)Math.round(plot.getDomainAxis().getLowerBound() + 0.5);
		double xHigh = (int)Math.round(plot.getDomainAxis().getUpperBound() - 0.5);
		return (int)Math.max(xLow, Math.min(xCoordinate, xHigh)); //interior of plot
	}

	/**
	 * Turns the horizontal drag distance into a base shift of the anchored start location.
	 * Dragging right moves the view toward lower coordinates, as if the plot were being pulled
	 * along. For example, a view of 1,001 to 2,000 and a 500 px data area with a 100 px drag to
	 * the right give move = round(999 * 0.2) = 200, so the requested view is 801 to 1,800.
	 */
	private void updateRange(double currentXonScreen)
	{
		if (startLocation == null) return;
		
		Rectangle2D chartBoundaries = getScreenDataArea();
		
		// Pointer positions outside the data area are ignored, so dragging past the chart edge
		// stops the pan instead of pushing it further.
		if (currentXonScreen < chartBoundaries.getMinX() || currentXonScreen > chartBoundaries.getMaxX()) return; 

		double moveInPixels = currentXonScreen - startXonScreen;
		double moveInPercentOfBoundary = moveInPixels / chartBoundaries.getWidth();
		int move = (int)Math.round((startLocation.getLength() - 1) * moveInPercentOfBoundary); // width is always -1 of actual data
		
		double startBot = startLocation.getMin(), startTop = startLocation.getMax();
		
		Location currentLocation = this.plotManager.getCurrentPlotLocation();
		int currentBot = currentLocation.getMin();
		// movedSoFar is measured from the anchored minimum before move is subtracted, so it is the
		// shift already applied in this drag. In the example above, with the view still at 1,001,
		// movedSoFar is 0.
		double movedSoFar = startBot - currentBot;
		
		
		// Updates smaller than 1/40 of the view length are skipped to avoid reloading on every
		// pixel. A 1,000 base view needs a further shift of at least 25 bases.
		double minChangeForShift = currentLocation.getLength() / 40d;
		startBot -= move; startTop -= move;
		if (Math.abs(move - movedSoFar) < minChangeForShift) return;

		// Both ends are clamped to the sequence. If clamping changed the span, the end still free
		// is set again from the clamped end to keep the view length. For example, in a sequence of
		// 5,000 bases a 1,000 base view asked for at 4,301 to 5,300 becomes 4,001 to 5,000.
		startTop = Math.round(Math.min(startTop, currentLocation.getSequence().getLength()));
		startBot = Math.round(Math.max(startBot, 1));
		
		if (startTop - startBot + 1 != currentLocation.getLength())
		{
			if (startTop == currentLocation.getSequence().getLength())  startBot = Math.max(1, startTop-currentLocation.getLength()+1);
			else if (startBot == 1) startTop = Math.min(currentLocation.getSequence().getLength(), startBot+currentLocation.getLength()-1);
		}
		
		// Returns when either end already matches the current view. This also stops repeated loads
		// while the view is held against a sequence end.
		if (currentLocation.getMin() == startBot || currentLocation.getMax() == startTop) return;
		
		try 
		{
			plotManager.setLocation(new Location((int)startBot, (int)startTop, true, currentLocation.getSequence()));
		} 
		catch (SQLException e) 
		{
			Logger.getLogger("log").log(Level.SEVERE, "My Chart Panel", e);
			e.printStackTrace();
		}
		
	}

	/**
	 * Converts a mouse position to {domain value, range value} through the data area of the last
	 * rendering. Java2D translation accounts for any scaling of the panel. This needs the chart to
	 * have been drawn, because it reads the rendering info.
	 */
	private double[] getPointInChart (MouseEvent e) 
	{
		Point2D p = translateScreenToJava2D(e.getPoint());

		XYPlot plot = (XYPlot) this.chart.getPlot();
		ChartRenderingInfo info = getChartRenderingInfo();
		Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		
		ValueAxis domainAxis = plot.getDomainAxis();
		RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
		ValueAxis rangeAxis = plot.getRangeAxis();
		RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
		double chartX = domainAxis.java2DToValue(p.getX(), dataArea, domainAxisEdge);
		double chartY = rangeAxis.java2DToValue(p.getY(), dataArea, rangeAxisEdge);
		return new double[]{chartX, chartY};
	}

	/**
	 * Builds every menu item with its action and shortcut, then empties ChartPanel's popup and
	 * fills it with grouped submenus. The "New Plot" items exist only outside lock mode, and the
	 * Y-axis, track and line items are added only when the plot has matching content. It must be
	 * called again for those choices and the labels built from settings to follow later changes.
	 */
	public void enhancePopupMenu()
	{
		JPopupMenu popup = super.getPopupMenu();
		JMenuItem closeOpenNewPlotMenu = null, openNewPlotMenu = null;
		if (!GlobalSettings.getInstance().isLockMode())
		{
			closeOpenNewPlotMenu = new JMenuItem("Close this plot and open 'New Plot' menu with these settings");
			closeOpenNewPlotMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.ALT_MASK)); 
			closeOpenNewPlotMenu.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.closePlotAndOpenNewPlotWithCurrentSettings();}});
			closeOpenNewPlotMenu.setToolTipText("The fastest way to modify the configuration of your plot");

			openNewPlotMenu = new JMenuItem("Open 'New Plot' menu with these settings");
			openNewPlotMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.ALT_MASK)); 
			openNewPlotMenu.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.openNewPlotWithCurrentSettings();}});
			openNewPlotMenu.setToolTipText("Equivalent to pressing the 'NEW PLOT' button while this plot tab is selected");
		}
		
		JMenuItem saveSettings = new JMenuItem("Save plot configuration");
		saveSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.SHIFT_MASK));
		// Does nothing when the container returns no settings; otherwise opens the save window at
		// the last settings file used.
		saveSettings.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {PlotDisplaySettings settings = MyChartPanel.this.plotContainer.getSettings(true); if (settings==null) return; PlotDisplaySettings.openSaveSettingsWindow(MyChartPanel.this.plotContainer, settings, settings.getLastSettingsFile());}});
	
		JMenuItem openSnapshot = new JMenuItem("Open 'Snapshot' menu for this plot");
		openSnapshot.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		openSnapshot.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.snapshotUtilityRequest();}});
		openSnapshot.setToolTipText("The 'Snapshot' menu allows you to quickly create plot images centered at Locations in a Location or Data Set");

		
		JMenuItem toggleGridLines = new JMenuItem("Toggle grid lines");
		toggleGridLines.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.ALT_MASK));
		toggleGridLines.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleGridLines();}});

		
		JMenuItem adjustTrackHeightTtitles = new JMenuItem("Adjust track heights & titles");
		adjustTrackHeightTtitles.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
		adjustTrackHeightTtitles.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.launchTrackHeightAdjustments();}});

		
		JMenuItem toggleLegend = new JMenuItem("Toggle legend");
		toggleLegend.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.ALT_MASK));
		toggleLegend.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleLegend();}});
		
		legendEnlarge = new JMenuItem("Toggle legend size");
		legendEnlarge.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.ALT_MASK));
		legendEnlarge.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleLegendSize();}});
		
		JMenuItem toggleTrackTitles = new JMenuItem("Toggle track titles");
		toggleTrackTitles.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.ALT_MASK));
		toggleTrackTitles.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleTrackTitles();}});
		
		JMenuItem toggleTrackBG = new JMenuItem("Toggle track background fill");
		toggleTrackBG.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
		toggleTrackBG.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleShowTrackBG();}});
		
	
		JMenuItem toggleLineMarkers = new JMenuItem("Toggle line display (line only, lines and markers, markers only)");
		toggleLineMarkers.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.ALT_MASK));
		toggleLineMarkers.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleLineState();}});
		
		JMenuItem togglePrimaryLineMarkers = new JMenuItem("Toggle primary y-axis line display");
		// -1 is the axis order the code uses for the primary y-axis, as in the rescale and restore
		// items below. The chart is fired as changed so the new line style is redrawn at once.
		togglePrimaryLineMarkers.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {getPlot().getPlotIndex().advanceLineState(-1); MyChartPanel.this.chart.fireChartChanged();}});
		
		JMenuItem toggleShowSpline = new JMenuItem("Toggle cubic spline line smoothing");
		toggleShowSpline.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
		toggleShowSpline.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleShowSpline();}});
			
		JMenuItem pageLeft = new JMenuItem("Page left");
		pageLeft.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK));
		pageLeft.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.pageLeft();}});
		
		JMenuItem pageRight = new JMenuItem("Page right");
		pageRight.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK));
		pageRight.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.pageRight();}});
		
	
		
		JMenuItem pageStart = new JMenuItem("Jump to start of Sequence");
		pageStart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
		pageStart.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.scrollToStart();}});
		
		JMenuItem pageEnd = new JMenuItem("Jump to end of Sequence");
		pageEnd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
		pageEnd.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.scrollToEnd();}});
	
		JMenuItem maxWidth = new JMenuItem("Widen plot to maximum display width (" + NumberFormat.getInstance().format(GlobalSettings.getInstance().getMaxZoomWidth()) + "bp)");
		maxWidth.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
		maxWidth.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.widenPlot(null);}});

		JMenuItem minWidth = new JMenuItem("Contract plot to minimum display width (" + DefaultSettings.DEFAULT_MIN_SPAN_LENGTH + "bp)");
		minWidth.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
		minWidth.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.contractPlot(null);}});
	
		// The preferred width is the smaller of the global maximum and the plot's default width.
		// It is captured when the menu is built, so the label and the action keep that value until
		// the next rebuild.
		final int w = Math.min(GlobalSettings.getInstance().getMaxZoomWidth(), plotManager.getSettings().getDefaultWidth());
		JMenuItem prefWidth = new JMenuItem("Set plot to preferred width (" + NumberFormat.getInstance().format(w) + "bp)");
		prefWidth.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
		prefWidth.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.resizeToWidth(w);}});
		
		
		JMenuItem rescalePrimaryY = new JMenuItem("Rescale primary Y-axis to fit currently visible data");
		rescalePrimaryY.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event)
		{
			Set<Integer> orders = new HashSet<Integer>();
			orders.add(-1);
			PlotAxisManager axisManager = MyChartPanel.this.plotManager.getCurrentPlotAxisManager();
			if (axisManager!=null) axisManager.scaleYAxesToFitCurrentValues(orders);
		}});
		
		JMenuItem restorePrimaryY = new JMenuItem("Restore primary Y-axis to default (based on Data Type settings)");
		restorePrimaryY.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event)
		{
			Set<Integer> orders = new HashSet<Integer>();
			orders.add(-1);
			PlotAxisManager axisManager = MyChartPanel.this.plotManager.getCurrentPlotAxisManager();
			if (axisManager!=null) axisManager.revertAxesToDefault(orders);
		}});

		JMenuItem rescaleManual = new JMenuItem("Set new primary y-axis min/max");
		rescaleManual.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event)
		{
			YAxisSettings yas = plotManager.getSettings().getYAxisSettings();
			// When there are no axis settings or no current min/max, the dialog starts at -1 and
			// 1.
			double[] minMax = yas!= null && yas.hasCurrentMinMax() ? yas.getCurrentMinMaxOrNull() : new double[]{ -1, 1 };
			MinMaxPanel menu = new MinMaxPanel(minMax[0], minMax[1]);
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(275, 100), "Select new min/max");
			// A null result means the dialog was cancelled, and the axes are left alone.
			minMax = menu.getMinMaxOrNullIfCancel();
			if (minMax!=null) 
			{
				PlotAxisManager axisManager = MyChartPanel.this.plotManager.getCurrentPlotAxisManager();
				if (axisManager!=null) axisManager.scalePrimaryYAxisToFitNewMinMax(minMax);
			}
		}});

		
		
		JMenuItem rescaleY = new JMenuItem("Rescale all Y-axes to fit currently visible data");
		rescaleY.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.ALT_MASK));
		rescaleY.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.rescaleBasedOnYvaluesRequested();}});
	
		JMenuItem restoreY = new JMenuItem("Restore all Y-axes to defaults (based on Data Type settings)");
		restoreY.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.ALT_MASK));
		restoreY.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.restoreYvaluesToDefaultRequested();}});
		
		JMenuItem showSeq = new JMenuItem("Toggle sequence display");
		showSeq.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, ActionEvent.ALT_MASK));
		showSeq.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleSequenceVisibilty();}});
	
		JMenuItem showBothStrands = new JMenuItem("Toggle single/dual sequence strands");
		showBothStrands.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, ActionEvent.ALT_MASK));
		showBothStrands.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.toggleBothSequenceStrandsVisible();}});
	
	
		JMenuItem copySeq = new JMenuItem("Copy currently visible sequence to clipboard");
		copySeq.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		copySeq.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.copyCurrentSequenceToClipboard();}});
	
	
		JMenuItem toggleRibbon = new JMenuItem("Toggle Data Browser mode (hidden, ribbon, detailed)");
		toggleRibbon.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
		toggleRibbon.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.toggleRibbon();}});
	
		JMenuItem saveAs = new JMenuItem("Save Image as PNG"); 
		saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
		saveAs.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.saveAsPng();}});
	
		JMenuItem saveAsPdf = new JMenuItem("Save Image as PDF");
		saveAsPdf.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.SHIFT_MASK));
		saveAsPdf.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.saveAsPdf();}});
	
		JMenuItem printMe = new JMenuItem("Print Image"); 
		printMe.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
		printMe.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.createChartPrintJob();}});
	
		JMenuItem clipMe = new JMenuItem("Copy image to clipboard");
		clipMe.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		clipMe.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotContainer.copyChartImageToClipboard(true);}});
	
		center = new JMenuItem("Center around highlighed region");
		center.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		center.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.recenterOnHighlight(false);}});
	
		centerZoom = new JMenuItem("Center around highlighed region and zoom to width");
		centerZoom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.SHIFT_MASK));
		centerZoom.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event) {MyChartPanel.this.plotManager.recenterOnHighlight(true);}});
	
		
		// These flags, read once per rebuild, decide which submenus and items are added below.
		boolean primary = plotManager.getSettings().containsAnyPrimaryYAxisMaterial(false);
		boolean track = plotManager.getSettings().containsAnyTrackAxisLinesOrBars();
		boolean hasTracks = !plotManager.getSettings().getTrackSettingsSorted(false).isEmpty();
		boolean hasLines = getPlot().getPlotIndex().hasLine();
		// Primary-axis line styling is offered only when the plot has lines and at least one is on
		// the primary axis.
		boolean hasPrimaryLines = hasLines && getPlot().getPlotIndex().hasLine(-1);
		
		// Clears ChartPanel's default entries and any earlier build, so this method can be called
		// again without adding duplicates.
		popup.removeAll();
			
		
		JMenu subMenuImage = new JMenu("Image Utilities");
		popup.add(subMenuImage);
		
		subMenuImage.add(MenuController.getMenuSeparator("Image Utilities"));
		subMenuImage.add(saveAs);
		
		subMenuImage.add(saveAsPdf);
		subMenuImage.add(printMe);
		subMenuImage.add(clipMe);
		subMenuImage.add(openSnapshot);

		// The same lock-mode check as above, so the "New Plot" items are only added when they were
		// created.
		if (!GlobalSettings.getInstance().isLockMode())
		{
			JMenu subMenuNewPlot = new JMenu("New Plot");
			popup.add(subMenuNewPlot);
			subMenuNewPlot.add(MenuController.getMenuSeparator("New Plot"));
			subMenuNewPlot.add(closeOpenNewPlotMenu);
			subMenuNewPlot.add(openNewPlotMenu);
		}
		
		if (primary || track)
		{
			JMenu subMenuY = new JMenu("Plot Y-Axis");
			popup.add(subMenuY);
			subMenuY.add(MenuController.getMenuSeparator("Plot Y-Axis"));
			if (primary)
			{
				subMenuY.add(rescalePrimaryY);
				subMenuY.add(restorePrimaryY);
				subMenuY.add(rescaleManual);
			}
			if (track) 
			{
				// The separator appears only when both the primary and the track groups are in the
				// submenu.
				if (primary) subMenuY.addSeparator();
				subMenuY.add(rescaleY);

				subMenuY.add(restoreY);
			}
		}
		
		JMenu subMenuX = new JMenu("Plot X-Axis");
		popup.add(subMenuX);
		subMenuX.add(MenuController.getMenuSeparator("Plot X-Axis"));
		subMenuX.add(minWidth);
		subMenuX.add(prefWidth);
		subMenuX.add(maxWidth);
		
		JMenu subMenuNavigation = new JMenu("Plot Navigation");
		popup.add(subMenuNavigation);
		subMenuNavigation.add(MenuController.getMenuSeparator("Plot Navigation"));
		
		subMenuNavigation.add(center);
		subMenuNavigation.add(centerZoom);

		subMenuNavigation.add(pageLeft);
		subMenuNavigation.add(pageRight);
		subMenuNavigation.add(pageStart);
		subMenuNavigation.add(pageEnd);
		
		JMenu subMenuAesthetics = new JMenu("Plot Aesthetics");
		popup.add(subMenuAesthetics);
		subMenuAesthetics.add(MenuController.getMenuSeparator("Plot Aesthetics"));
		
		if (hasTracks) subMenuAesthetics.add(adjustTrackHeightTtitles);
		if (hasLines) subMenuAesthetics.add(toggleShowSpline);
		if (hasLines) subMenuAesthetics.add(toggleLineMarkers);
		if (hasPrimaryLines) subMenuAesthetics.add(togglePrimaryLineMarkers);
		
		subMenuAesthetics.add(toggleLegend);
		subMenuAesthetics.add(legendEnlarge);

		if (hasTracks) subMenuAesthetics.add(toggleTrackTitles);
		if (hasTracks) subMenuAesthetics.add(toggleTrackBG);
		
		subMenuAesthetics.add(toggleGridLines);
		subMenuAesthetics.add(showSeq);
		subMenuAesthetics.add(showBothStrands);
		
		JMenu subMenuOther = new JMenu("Other Options");
		popup.add(subMenuOther);
		subMenuOther.add(MenuController.getMenuSeparator("Other Options"));
		subMenuOther.add(saveSettings);
		subMenuOther.add(toggleRibbon);
		subMenuOther.add(copySeq);
	}

	/**
	 * The mini browser's outer box, bottom right. The visible rectangle's origin is added so the
	 * box stays on screen when the panel is scrolled, and the numbers match the box that paint
	 * draws.
	 */
	private RoundRectangle2D getMiniLocBox()
	{
		Rectangle2D bounds = getBounds().getBounds2D();
		Rectangle vis = getVisibleRect();

		return new RoundRectangle2D.Double( bounds.getMaxX()-xWidth-inset + vis.x, bounds.getMaxY()-yHeight-inset + vis.y, xWidth, yHeight, 5,5);		
	}
	/**
	 * The location text box, at the same height as the mini browser but at the bottom left.
	 */
	private RoundRectangle2D getMiniTextBox()
	{
		Rectangle2D bounds = getBounds().getBounds2D();
		Rectangle vis = getVisibleRect();		
		return new RoundRectangle2D.Double( bounds.getMinX()+inset + vis.x, bounds.getMaxY()-yHeight-inset + vis.y, xWidth, yHeight, 5,5);
	}
	
	/**
	 * Draws the overlays after the chart, so they sit on top of it. The same pass saves the track
	 * rectangle and sequence-size box that the mouse handlers test against.
	 */
	public void paint(Graphics g) 
	{
		super.paint(g);
		Location loc = this.plotManager.getCurrentPlotLocation();
		// With no location shown, nothing extra is drawn and the saved hit shapes keep the values
		// from the last paint.
		if (loc == null) return;		
		
		Graphics2D g2 = (Graphics2D)g;
		RenderingHints rh = g2.getRenderingHints();
		rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHints(rh);
		
		Rectangle2D bounds = getBounds().getBounds2D();
		Rectangle vis = getVisibleRect();
		
		// DEFINE X & Y
		double xBoxLeft = bounds.getMaxX()-xWidth-inset + vis.x;
		// The same box geometry as getMiniLocBox, written out as edges for the layout below.
		double xBoxRight = bounds.getMaxX()-inset + vis.x;
		double yBoxTop = bounds.getMaxY()-yHeight-inset + vis.y;
		double yBoxBot = bounds.getMaxY()-inset + vis.y;
		
		// While the pointer is over the mini browser, a fly-out overlaps the top of the box by 2
		// px and is narrowed by a sixth of the box width on each side: about 41.7 px each, leaving
		// about 166.7 px of the 250.
		if (mouseInMiniBrowser)
		{
			double xInset = (xBoxRight - xBoxLeft) / 6;
			RoundRectangle2D flyOut = new RoundRectangle2D.Double( xBoxLeft + xInset, yBoxTop-yHeight+2, xWidth-xInset-xInset, yHeight, 5,5);		
			
			g2.setPaint(Color.white);
			g2.fill(flyOut);
			g2.setStroke(new BasicStroke(1f));
			g2.setPaint(Color.DARK_GRAY);
			g2.draw(flyOut);
			
			String txt;
			// Text priority: the sequence-box hint, then the range under the pointer. When neither
			// applies, the fly-out is drawn empty.
			if (mouseInMiniBrowserSeqBox) txt = "Click to change Sequence";
			else if (mouseInMiniBrowserLoc != null)  txt = NumberFormat.getInstance().format(mouseInMiniBrowserLoc.getMin()) + " - " + NumberFormat.getInstance().format(mouseInMiniBrowserLoc.getMax());
			else txt = null;
			
			if (txt != null)
			{
				g2.setFont(fontForInsets);
				g2.setColor(Color.DARK_GRAY);
				TextFormattingUtilities.drawString(txt, g2, (float)flyOut.getBounds2D().getCenterX(), (float)flyOut.getBounds2D().getCenterY(), TextAnchor.CENTER);
			}
		}
		
		RoundRectangle2D roundedRectangle = new RoundRectangle2D.Double( xBoxLeft, yBoxTop, xWidth, yHeight, 5,5);		
		Paint p = mouseInMiniBrowser ? areaHighlightPaint : areaPaint;
		g2.setPaint(p);
		g2.fill(roundedRectangle);
	
		g2.setStroke(new BasicStroke(1f));
		g2.setPaint(Color.DARK_GRAY);
		g2.draw(roundedRectangle);
		
		// LOCATION LINE
		int innerBoxMargin=1;
		int innerBoxWidth = 31;
		int lineInsetL = 5;
		// The track leaves room at the right for the size box and its margins: 31 + 1 + 1 + 3 = 36
		// px, so the track is 250 - 5 - 36 = 209 px long.
		int lineInsetR = innerBoxWidth + innerBoxMargin + innerBoxMargin + inset;
		
		double xLineLeft = xBoxLeft + lineInsetL;
		double xLineRight = xBoxRight - lineInsetR;
		double yMid = (yBoxTop + yBoxBot) / 2;
		
		double spaceForLine = xWidth - lineInsetL - lineInsetR;
		// Base 1 sits at the left end of the track and the last base at the right end, hence
		// length - 1. For a sequence of 1,000,001 bases, each base takes 0.000209 px, so a view of
		// 500,001 to 600,001 spans about 104.5 to 125.4 px from the left end.
		double pixelsPerBase = spaceForLine / (loc.getSequence().getLength() - 1);
		double boxStart = (loc.getMin()-1) * pixelsPerBase + xLineLeft; 
		double boxEnd = (loc.getMax()-1) * pixelsPerBase + xLineLeft;
		
		
		// round(19 / 6) = 3 px of padding above and below the track rectangle.
		int boxInset = (int)Math.round(yHeight/6.0 );
		double boxTop = yBoxTop + boxInset;
		double boxBot = yBoxBot - boxInset;

		g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER));
		g2.setColor(java.awt.Color.DARK_GRAY);
		g2.drawLine((int)Math.round(xLineLeft), (int)Math.round(yMid), (int)Math.round(xLineRight)-1, (int)Math.round(yMid));
		
		Rectangle2D r2d = new Rectangle2D.Double(xLineLeft, boxTop, xLineRight-xLineLeft, boxBot - boxTop + 1);
		// The rectangle is replaced only when it differs, so a repaint with the same layout keeps
		// the object that pending locationRequest threads compare against.
		if (!r2d.equals(lastMiniBrowserRectangleArea)) this.lastMiniBrowserRectangleArea = r2d;

		g2.setPaint(selectedPaint);
		// The mark for the current view is at least 1 px wide, so very small views still show.
		Rectangle2D selectedBox = new Rectangle2D.Double(Math.round(boxStart),  Math.round(boxTop) , Math.max(1, boxEnd-boxStart), boxBot - boxTop + 1);
		g2.fill(selectedBox);

		// The translucent sequence-size box to the right of the track; clicking it opens the
		// sequence chooser in mousePressed.
		RoundRectangle2D innerRectangle = new RoundRectangle2D.Double( xLineRight+innerBoxMargin+inset, yBoxTop+innerBoxMargin+1, innerBoxWidth, yHeight-(innerBoxMargin+innerBoxMargin)-1, 5, 5);		
		g2.setColor(new java.awt.Color(100,100,100,100));
		g2.fill(innerRectangle);
		
		
		// Sequence length as text: megabases to one decimal, e.g. 2,345,678 gives "2.3MB",
		// 45,600,000 gives "46MB" and 3,100,000,000 gives "3.1GB". Lengths whose megabase value
		// rounds below 0.1 use kilobases instead, e.g. 45,600 gives "46KB" and 5,400 gives
		// "5.4KB".
		double lengthMB = MathUtils.round((double)loc.getSequence().getLength() / 1000000d,  1);
		String text;
		if (lengthMB >= .1)
		{
			if (lengthMB < 10) text = lengthMB +"MB";
			else if (lengthMB >= 1000) text = MathUtils.round(lengthMB/1000d, 1) + "GB";
			else text = (int)MathUtils.round(lengthMB,0) +"MB";
		}
		else
		{
			double lengthKB = MathUtils.round((double)loc.getSequence().getLength() / 1000,  1);
			if (lengthKB >= 10) text = (int)MathUtils.round(lengthKB,0) +"KB";
			else text = lengthKB +"KB";
		}
		
		// Saved for hover and click tests; unlike the track rectangle, this is replaced on every
		// paint.
		lastChromArea = innerRectangle;
		// TEXT FOR CHROM
		g2.setColor(Color.DARK_GRAY);
		g2.setFont(fontForInsets);
		// The size text is centered in the size box, at the vertical middle of the track.
		TextFormattingUtilities.drawString(text, g2, (float)innerRectangle.getBounds2D().getCenterX(), (float)yMid, TextAnchor.CENTER);


		// TEXT BOX
		RoundRectangle2D textBG = getMiniTextBox();
		g2.setPaint(txtBoxPaint);
		g2.fill(textBG);
	
		g2.setStroke(new BasicStroke(1f));
		g2.setPaint(Color.DARK_GRAY);
		g2.draw(textBG);
		
		// Resize text box text to fit span.
		String locText = loc.toNoSeqString();	

		// Shrinks the default 10 pt font as needed so the location text fits the box's height and
		// its width less 10 px.
		Font txtFont = TextFormattingUtilities.resizeFont(locText, g2, defaultTextBoxFont, xWidth-10.0, (double) yHeight, 10f, 3f, .5f);
		g2.setFont(txtFont);
		g2.setPaint(Color.BLACK);
		// The text is left-aligned 8 px inside the box.
		TextFormattingUtilities.drawString(locText, g2, (float)(textBG.getBounds2D().getMinX())+8, (float)yMid, TextAnchor.CENTER_LEFT);
	
	}

	/**
	 * Gives other components access to the manager this panel sends its location changes to.
	 */
	public PlotManager getPlotManager() {return this.plotManager;}

}
