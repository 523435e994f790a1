package gui.menus.components.motif;

import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;

import java.awt.Font;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RescaleOp;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belbefen.AnimatedIcon;

import settings.StaticSettings;

import utilities.gui.SoundController;

/**
 * JLabel which manages a thread to load an image of a Sequence Motif
 * for labels, it displays a loading icon until the thread completes.
 * 
 * Subclasses are responsible for loading the image itself.
 */
public abstract class AbstractMotifLogoLabel extends JLabel {

	/**
	 * insetBottom reserves the strip under the logo for the x-axis and its numbers, which are
	 * drawn 10 pixels below the logo. With the defaults, an 8-column motif gives a 200 by 112
	 * image.
	 */
	static int DEFAULT_POSITION_WIDTH = 25,
			DEFAULT_HEIGHT = 100, // default Y axis
			insetLeft = 0, insetRight = 0, insetTop = 0, insetBottom = 12;

	// only processing DNA motifs, this is how them appear in order
	static String[] bases = { "A", "C", "G", "T" };

	// Images from static settings
	static BufferedImage[] baseImages = new BufferedImage[4],
			baseTransparentImages = new BufferedImage[4];

	static Icon loadingIcon;

	// individual variables for this label
	protected final int positionWidth, logoWidth, logoHeight, imgWidth,
			imgHeight, numColumns;
	protected final ScorableSeq motif; // TODO make this a generic motif type?
	protected BufferedImage motifLogo, rcMotifLogo;

	protected final Font axisFont;

	// if currently toggled on reverse complement (ONLY for Sequence Motifs)
	private boolean reverseComplementToggledOn = false;

	// if the label has gotten an image yet
	private boolean isLoaded = false;

	// set of anything that wants to be notified when an image finishes loading
	private Set<UpdateListener> listeners = new HashSet<UpdateListener>();

	// loads all required images...
	static {
		// If any read fails, baseImages becomes null and loadingIcon is never assigned.
		try {
			baseImages[0] = ImageIO.read(AbstractMotifLogoLabel.class
					.getResource(StaticSettings.ICON_PATH + "baseA.png"));
			baseImages[1] = ImageIO.read(AbstractMotifLogoLabel.class
					.getResource(StaticSettings.ICON_PATH + "baseC.png"));
			baseImages[2] = ImageIO.read(AbstractMotifLogoLabel.class
					.getResource(StaticSettings.ICON_PATH + "baseG.png"));
			baseImages[3] = ImageIO.read(AbstractMotifLogoLabel.class
					.getResource(StaticSettings.ICON_PATH + "baseT.png"));

			// make transparent variants
			RenderingHints hints = new RenderingHints(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// Scales only the fourth band to 35 percent with zero offsets, leaving colour
			// unchanged. This expects the base images to carry an alpha band.
			RescaleOp op = new RescaleOp(new float[] { 1.0f, 1.0f, 1.0f, .35f },
					new float[4], hints);
			for (int i = 0; i < 4; i++)
				baseTransparentImages[i] = op.filter(
						baseImages[i], null);

			loadingIcon = new AnimatedIcon(StaticSettings.ICON_LOAD1);

		} catch (FileNotFoundException e) {
			baseImages = null;
			Logger.getLogger("log").log(Level.SEVERE, "Motif Label", e);
			e.printStackTrace();
		} catch (IOException e) {
			baseImages = null;
			Logger.getLogger("log").log(Level.SEVERE, "Motif Label", e);
			e.printStackTrace();
		}
	}

	// constructors
	protected AbstractMotifLogoLabel(ScorableSeq motif, boolean loadImmediately) {
		this(motif, DEFAULT_HEIGHT, DEFAULT_POSITION_WIDTH, loadImmediately,
				false);
	}

	protected AbstractMotifLogoLabel(ScorableSeq motif, int height,
			int positionWidth, boolean loadImmediately) {
		this(motif, height, positionWidth, loadImmediately, false);
	}

	protected AbstractMotifLogoLabel(ScorableSeq motif, int height,
			int positionWidth, boolean loadImmediately, boolean startAsReverse) {

		this.motif = motif;
		axisFont = new Font("Courier", Font.BOLD, 10);

		// using parameter height
		logoHeight = height;
		this.positionWidth = positionWidth;

		// if should initially be shown reverse (also don't load forward motif)
		reverseComplementToggledOn = startAsReverse;

		// number of columns
		numColumns = motif.getLength();
		logoWidth = positionWidth * numColumns;

		imgWidth = logoWidth + insetLeft + insetRight;
		imgHeight = logoHeight + insetTop + insetBottom;

		this.addMouseListener(new MouseAdapter() {
			// reverse on click
			public void mouseClicked(MouseEvent e) {
				reverseMotif();
			}
		});

		// Logos are cached on the motif by width, height and orientation. Labels of the same size
		// over one motif therefore share one image.
		BufferedImage cachedLogo = motif.getLogoIfAvailable(imgWidth, imgHeight,
				startAsReverse);
		// A cached logo is shown directly on the constructing thread. Listeners are notified while
		// the set is still empty, so none of them hears of it.
		if (cachedLogo != null) {
			isLoaded = true;
			if (startAsReverse)
				rcMotifLogo = cachedLogo;
			else
				motifLogo = cachedLogo;
			// set image to stored image
			updateLabelOnEDT(cachedLogo, startAsReverse);
		} else if (loadImmediately) {
			// do not add loading icon, just load here
			isLoaded = true;
			// Builds on the calling thread, but the icon is still set through invokeLater. The
			// label shows no icon until the event queue runs that task.
			loadImages(false);
		} else {
			// create and display loading icon
			setHorizontalAlignment(SwingConstants.CENTER);
			setIcon(loadingIcon);
		}
	}

	/**
	 * Returns the width in pixels that the MotifLogo takes up
	 * 
	 * @return
	 */
	public int getLogoWidth() {
		return logoWidth;
	}

	/**
	 * Returns the height in pixels that the MotifLogo takes up
	 * 
	 * @return
	 */
	public int getLogoHeight() {
		return logoHeight;
	}

	/**
	 * Clears the image cached by this label and reloads it.
	 */
	public void reloadMotif() {
		// create and display loading icon
		setHorizontalAlignment(SwingConstants.CENTER);
		setIcon(loadingIcon);

		// remove references to prior images
		motifLogo = null;
		rcMotifLogo = null;

		isLoaded = false;
		// The motif's own logo cache is checked before the fields cleared above. A logo of the
		// same size already stored on the motif is shown again without being rebuilt.
		loadMotif();
	}

	/**
	 * Loads the motif logo image for this label if it has not been loaded yet.
	 * 
	 * This should be called after the label is actually being drawn on screen.
	 */
	public void loadMotif() {
		// not loading it yet, display it
		if (!isLoaded) {
			// Set before loading starts, so repeated calls while a thread is still building do not
			// start more threads.
			isLoaded = true;
			loadImages(true);
		}
	}

	/**
	 * Toggles whether this motif is currently displaying its reverse complement
	 * (backwards letters) leaves reference to the other motif, so you do not
	 * lose an in progress image on accident
	 */
	public void reverseMotif() {
		reverseComplementToggledOn = !reverseComplementToggledOn;
		SoundController.getInstance().playClick2();
		// Each call flips the orientation. A logo already cached or built for the new orientation
		// is shown without rebuilding, and the other orientation's image stays in its field.
		loadImages(true);
	}

	/**
	 * Returns if this motif label is currently set up to display the reverse
	 * complement
	 * 
	 * @return true if currently showing the reverse complement, false otherwise
	 */
	public boolean isReversed() {
		return reverseComplementToggledOn;
	}

	/**
	 * Called directly only from the constructor; every other path reaches it through updateLabel.
	 * The image is stored on the motif unless that exact object is already cached there.
	 */
	private void updateLabelOnEDT(BufferedImage image,
			boolean isReverseComplement) {
		setText("");
		setHorizontalAlignment(SwingConstants.LEFT);
		setIcon(new ImageIcon(image));
		// refresh the stored image if this was just loaded

		if (motif.getLogoIfAvailable(imgWidth, imgHeight, isReverseComplement) != image)
			motif.storeLogo(image, imgWidth, imgHeight, isReverseComplement);

		// inform those listening that this motif is done loading
		notifyListeners();
	}

	/**
	 * Displays an image in this component on the event dispatch thread
	 */
	protected void updateLabel(final BufferedImage image,
			final boolean isReverseComplement) {

		// Swing components are changed only on the event dispatch thread, and loading threads call
		// this method.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isReverseComplement == reverseComplementToggledOn)
					updateLabelOnEDT(image, isReverseComplement);
			}
		});
	}

	/**
	 * Builds the appropriate images.
	 * 
	 * @param useThread
	 */
	protected void loadImages(boolean useThread) {
		// if currently cached, display those images immediately
		BufferedImage cachedImage = motif.getLogoIfAvailable(imgWidth,
				imgHeight, reverseComplementToggledOn);
		if (cachedImage != null) {
			updateLabel(cachedImage, reverseComplementToggledOn);
			return;
		}

		// otherwise, do the process in a separate thread
		if (useThread) {
			final boolean reverse = reverseComplementToggledOn;
			Thread tLoad = new Thread(new Runnable() {
				public void run() {
					// The orientation is the one current when loadImages was called. A result
					// that no longer matches the toggle is not shown.
					if (reverse) {
						// generate reverse complement if needed
						if (rcMotifLogo == null)
							rcMotifLogo = buildImage(true);

						updateLabel(rcMotifLogo, true);
					} else {
						// normal forward orientation
						if (motifLogo == null)
							motifLogo = buildImage(false);

						updateLabel(motifLogo, false);
					}
				}
			});
			tLoad.start();
		} else {
			// do in this thread
			if (reverseComplementToggledOn) {
				// generate reverse complement if needed
				if (rcMotifLogo == null)
					rcMotifLogo = buildImage(true);
				updateLabel(rcMotifLogo, true);
			} else {
				// normal forward orientation
				if (motifLogo == null)
					motifLogo = buildImage(false);
				updateLabel(motifLogo, false);
			}
		}
	}

	public boolean isCurrentlyLoaded() {
		// Unlike isLoaded, which turns true as soon as loading is requested, this is true only
		// once a real image has replaced the loading icon.
		return getIcon() != loadingIcon && getIcon() != null;
	}

	/**
	 * Constructs a motif image. This is expected to be implemented by a
	 * subclass, since families only known by that class can be specified.
	 * 
	 * @param reverseComplement
	 * @return
	 */
	protected abstract BufferedImage buildImage(boolean reverseComplement);

	/**
	 * Get the correctly sized image for this base.
	 * 
	 * @param baseNum
	 *            the index of the base
	 * @param height
	 *            the height to scale to
	 * @return
	 */
	protected Image getScaledImage(int baseNum, int height) {
		// Width is always positionWidth while height varies, so letters stretch vertically to
		// their share of the column.
		return baseImages[baseNum].getScaledInstance(positionWidth, height,
				Image.SCALE_SMOOTH);
	}

	protected Image getScaledTransparentImage(int baseNum, int height) {
		return baseTransparentImages[baseNum].getScaledInstance(positionWidth,
				height, Image.SCALE_SMOOTH);
	}

	protected BufferedImage getScaledBufferedImage(int baseIndex, int height) {
		// not really high quality (scales so that width is correct, then height
		// cuts off)
		RenderingHints hints = new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		hints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		BufferedImageOp op = new AffineTransformOp(AffineTransform
				.getScaleInstance(
						(double) positionWidth
								/ baseImages[baseIndex].getWidth(),
						(double) height / baseImages[baseIndex].getHeight()),
				hints);
		return op.filter(baseImages[baseIndex], null);
	}

	public ScorableSeq getMotif() {
		return motif;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	// operations so that this label can notify when it finishes loading

	/**
	 * Notifies all those listening to this label that an update occurred (an
	 * image finished loading for this label)
	 */
	public void notifyListeners() {
		for (UpdateListener ul : listeners) {
			ul.updated(this);
		}
	}

	/**
	 * Adds a listener to this motif label
	 * 
	 * @param listener
	 */
	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener that is registered for this motif label.
	 * 
	 * @param listener
	 */
	public void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	// static general helpers that all motif labels need to do

	/**
	 * Calculates the width in pixels each position needs to be when drawing a
	 * compressed motif. This is done in multiple places where the width is
	 * needed. Currently keeps within 6-18 pixels
	 * 
	 * @param motif
	 *            the motif whose number of positions is used
	 * @return
	 */
	public static int getTablePosWidth(ScorableSeq motif) {
		// Aims for about 360 pixels in total, clamped to 6..18 pixels per position. A 10-column
		// motif gives 36, clamped to 18; 30 columns gives 12; 100 columns gives 3.6, raised to 6.
		return Math.min(
				18,
				Math.max(6,
						(int) Math.round(360.0 / (double) motif.getLength())));
	}

	/**
	 * Gets the height in pixels to be used for these cells. This is 17 pixels
	 * less than the row height.
	 *  
	 * @param rowHeight
	 * @return
	 */
	public static int getTableHeight(int rowHeight) {
		// For example, a 117-pixel row leaves a 100-pixel logo.
		return rowHeight - 17;
	}

}
