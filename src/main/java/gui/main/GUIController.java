package gui.main;

import cancelable.scripts.CancelableProgress;

import gui.interfaces.CancelableRunnable;
import gui.interfaces.ClosingListener;
import gui.interfaces.ClosingOverrideListener;
import gui.interfaces.UpdateListener;
import gui.newplot.NewPlotMenu;

import io.database.DatabaseLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.SubstanceConstants;
import org.jvnet.substance.api.tabbed.MultipleTabCloseListener;
import org.jvnet.substance.api.tabbed.TabCloseCallback;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import plot.PlotWindow;
import plot.settings.PlotDisplaySettings;
import plot.settings.PlotSettingsIO;
import plot.utilities.ChartSeriesPaints;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.ModalMenu;
import utilities.gui.SoundController;

public class GUIController implements UpdateListener, TabCloseListener {
	/**
	 * Both lists grow in addNewPlotTab and shrink in tabClosed, so they keep the order in which
	 * tabs were opened, which is the order saved.
	 */
	private List<PlotDisplaySettings> currentlyOpenSettings = new ArrayList<PlotDisplaySettings>();
	private List<PlotWindow> currentlyOpenWindows = new ArrayList<PlotWindow>();

	private static GUIController singleton;
	private final JFrame          frame;
	private final MenuController  menuController;
	private JTabbedPane           tabPane;
	private boolean               isShuttingDown         = false;
	private boolean               tabCloseInProgress     = false;
	private final boolean         lockMode;

	/**
	 * Tracked on every selection change so tabClosed can restore the selection after the selected
	 * tab's neighbours close.
	 */
	private Component lastSelectedTabComponent = null;
	private int numOpenTabs = 0;

	private GUIController() {
		super();

		lockMode = GlobalSettings.getInstance().isLockMode();

		menuController = new MenuController();

		String title = "MochiView v" + DefaultSettings.VERSION;
		if (lockMode) {
			title += " (View-Only Mode)";
		}
		frame = new JFrame(title);
		setupExitCode(frame);

		Dimension dMax = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = GlobalSettings.getInstance().getPreferredScreenDimensions();
		frame.setSize(d);

		Point p = GlobalSettings.getInstance().getPreferredScreenOffset();
		// Centred when there is no saved offset or the window was maximized, since a maximized
		// offset says nothing about the restored size.
		if (p == null || GlobalSettings.getInstance().wasMaximizedWhenLastClosed()) {
			frame.setLocationRelativeTo(null);
		} else {
			// Clamps the saved position so the window fits on screen; with a 1920x1080 screen,
			// 1200x800 size and saved (1500, -20) it becomes (720, 0). A window larger than the
			// screen makes the bound negative, and it is clamped to 0.
			frame.setLocation(
					Math.max(0, Math.min(p.x, (dMax.width - d.width))),
					Math.max(0, Math.min(p.y, (dMax.height - d.height)))
					);
		}

		frame.setJMenuBar(menuController.getMenuBar());

		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		// create tabbed pane
		tabPane = new JTabbedPane();
		if (!lockMode) {
			// Close buttons only outside lock mode, so a view-only session cannot close tabs by
			// mouse.
			tabPane.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
		}
		tabPane.setFocusable(false);

		tabPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Selection changes fired while Substance closes tabs are ignored, so
				// lastSelectedTabComponent still names the tab chosen before the close and
				// tabClosed can reselect it.
				if (tabCloseInProgress) {
					return;
				}
				int sel = tabPane.getSelectedIndex();
				if (sel == -1) {
					lastSelectedTabComponent = null;
					return;
				}
				lastSelectedTabComponent = tabPane.getComponentAt(sel);
			}
		});

		mainPanel.add(tabPane, BorderLayout.CENTER);

		final BottomDisplay bottom = BottomDisplay.getInstance();
		bottom.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.WHITE, Color.DARK_GRAY));
		bottom.setOpaque(true);
		bottom.setBackground(Color.WHITE);
		mainPanel.add(bottom, BorderLayout.SOUTH);

		SubstanceLookAndFeel.registerTabCloseChangeListener(new MultipleTabCloseListener() {
			/** 
			 * Called when the specified tabs are going to be closed. If the
			 * specified <code>tabbedPane</code> is not this.tabPane, nothing is done.
			 * Otherwise marks that a close is in progress, so that selection changes
			 * during the close do not overwrite the last selected tab.
			 *
			 * @param tabbedPane
			 *            The {@link JTabbedPane} affected by the operation.
			 * @param tabComponents
			 *            The set of {@link Component}s (one for each tab) to be closed.
			 */
			@Override
			public void tabsClosing(JTabbedPane tabbedPane, Set<Component> tabComponents) {
				if (tabbedPane != tabPane) {
					return;
				}
				tabCloseInProgress = true;
			}
			
			/** 
			 * Called when the specified tabs are closed. If the specified
			 * <code>tabbedPane</code> is not this.tabPane, nothing is done.
			 * 
			 * @param tabbedPane
			 *            The {@link JTabbedPane} affected by the operation.
			 * @param tabComponents
			 *            The set of {@link Component}s (one for each tab) to be closed.
			 */
			@Override
			public void tabsClosed(JTabbedPane tabbedPane, Set<Component> tabComponents) {
				if (tabbedPane != tabPane) {
					return;
				}
				for (Component comp : tabComponents) {
					tabClosed(tabbedPane, comp);
				}
				tabCloseInProgress = false;
			}
		});

		setupTabCloseOptions();

		// Add key bindings to tab pane
		InputMap inputMap = tabPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = tabPane.getActionMap();

		KeyStroke nextTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
		inputMap.put(nextTab, "nextTab");
		actionMap.put("nextTab", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Resolved when the key is pressed, after the singleton is assigned; calling
				// getInstance during construction would build a second controller.
				GUIController.getInstance().nextTab();
			}
		});

		KeyStroke prevTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		inputMap.put(prevTab, "prevTab");
		actionMap.put("prevTab", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				GUIController.getInstance().prevTab();
			}
		});

		tabPane.putClientProperty(StaticSettings.TABBED_SAVE_BUTTON_PROPERTY, true);

		frame.add(mainPanel);
	}

	public JFrame getFrame() {
		return frame;
	}

	/** @return How many tabs are currently open. */
	public int getTabCount() {
		return tabPane.getTabCount();
	}

	public void addNewPlotTab(PlotDisplaySettings settings) {
		if (settings == null) {
			return;
		}

		ColorPool colorPool = new ColorPool(ChartSeriesPaints.getColors());
		// Claims the backgrounds of the open tabs so the new window gets a colour not already in
		// use.
		for (int i = 0; i < tabPane.getTabCount(); i++) {
			colorPool.claimColor(tabPane.getComponentAt(i).getBackground());
		}

		// addTab appends, so num-1 is the index of the tab just added.
		int num = tabPane.getTabCount()+1;
		PlotWindow window = new PlotWindow(settings, colorPool.getColor());
		tabPane.addTab(settings.getName(), StaticSettings.PLOT_TAB_ICON, window);
		tabPane.setSelectedIndex(num - 1);

		tabPane.setToolTipTextAt(num-1, "");

		numOpenTabs++;
		currentlyOpenSettings.add(settings);
		currentlyOpenWindows.add(window);
		// Every opened tab also becomes the last display settings.
		GlobalSettings.getInstance().setLastDisplaySettings(settings);

		window.requestFocus();
	}

	public void updateCurrentPlotsStrokeWidth() {
		for (PlotWindow window : currentlyOpenWindows) {
			window.getPlotManager().updateSeriesStrokes();
		}
	}

	public void forcePlotReloads() {
		for (PlotWindow window : currentlyOpenWindows) {
			window.getPlotManager().forcePlotReload();
		}
	}

	public void updateCurrentPlotsToReflectGlobalSettings() {
		for (PlotWindow window : currentlyOpenWindows) {
			window.getPlotManager().updatePlotToReflectGlobalSettings();
		}
	}

	/** @return The PlotDisplaySettings associated with the currently selected tab, if applicable. */
	private PlotDisplaySettings getSettingsFromCurrentlySelectedTab() {
		Component c = tabPane.getSelectedComponent();
		if (c instanceof PlotWindow) {
			((PlotWindow) c).updateSettings();
			return ((PlotWindow)c).getSettings(true);
		}
		return null;
	}

	/** @return The PlotDisplaySettings associated with the specified tab, if applicable. */
	private PlotDisplaySettings getSettingsFromTab(int index) {
		// null when the index is past the last tab or the tab is not a PlotWindow.
		if (tabPane.getTabCount() <= index) {
			return null;
		}
		Component c = tabPane.getComponentAt(index);
		if (c instanceof PlotWindow) {
			((PlotWindow) c).updateSettings();
			return ((PlotWindow)c).getSettings(true);
		}
		return null;
	}

	/**
	 * Displays a FileChooser window, where the user specifies where to save the specific tab's settings
	 *
	 * @param index What tab's PlotDisplaySettings to save
	 * @return Whether or not something was saved
	 */
	public boolean openSaveSettingsWindow(int index) {
		PlotDisplaySettings settings = getSettingsFromTab(index);
		if (settings == null) {
			return false;
		}

		String settingsFileName = PlotDisplaySettings.openSaveSettingsWindow(tabPane, settings, settings.getLastSettingsFile());
		return settingsFileName != null;
	}

	/**
	 * Creates a modal window but does not launch it yet.
	 *
	 * @param component The component to launch in a modal window.
	 * @param dimension The dimension of the window.
	 * @param title The title of the window.
	 * @param resizable Whether or not the window can be resized.
	 * @return The created ModalMenu, ready to be made visible.
	 */
	public ModalMenu makeProgressDialog(Component component, Dimension dimension, String title, boolean resizable) {
		ModalMenu mm = new ModalMenu(frame, component, title, dimension);
		// The dialog only closes through its listeners; the caller must make the returned menu
		// visible.
		mm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (component instanceof ClosingListener) {
			mm.addListener((ClosingListener) component);
		}
		mm.pack();
		mm.setLocationRelativeTo(tabPane);
		mm.setResizable(resizable);
		return mm;
	}

	/**
	 * Launches an input submission frame in a modal window.  The frame closes only if specified by the
	 * closingListener, based on which button was clicked.
	 *
	 * @param component The component to launch in a modal window.
	 * @param dimension The dimension of the window
	 * @param title The title of the window
	 * @param resizable Whether or not the window can be resized.
	 */
	public void launchInModalFrame(Component component, Dimension dimension, String title, boolean resizable) {
		launchInModalFrame(component, dimension, title, resizable, true);
	}

	/**
	 * Launches an input submission frame in a modal, resizable window.  The frame closes only if specified by the
	 * closingListener, based on which button was clicked.
	 *
	 * @param component The component to launch in a modal window.
	 * @param dimension The dimension of the window
	 * @param title The title of the window
	 */
	public void launchInModalFrame(Component component, Dimension dimension, String title) {
		launchInModalFrame(component, dimension, title, true);
	}

	/**
	 * Launches an input submission JDialog frame in a modal window.  The frame closes only if specified by the
	 * closingListener, based on which button was clicked.
	 *
	 * @param component The component to launch in a modal window.
	 * @param dimension The dimension of the window
	 * @param title The title of the window
	 * @param resizable Whether or not the window can be resized.
	 * @param relativeToFrame Whether to center the window on the tab pane rather than the screen.
	 */
	public void launchInModalFrame(Component component, Dimension dimension, String title, boolean resizable, boolean relativeToFrame) {
		ModalMenu mm = new ModalMenu(frame, component, title, dimension);

		// A component that reports no need for a dialog returns before anything is shown; the
		// created ModalMenu is dropped.
		if (component instanceof ClosingOverrideListener) {
			if (((ClosingOverrideListener) component).noNeedToOpenInDialog()) {
				return;
			}
			mm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			mm.addListener((ClosingOverrideListener) component);
		}

		if (component instanceof ClosingListener) {
			mm.addListener((ClosingListener) component);
		}

		mm.pack();
		if (relativeToFrame) {
			mm.setLocationRelativeTo(tabPane);
		} else {
			mm.setLocationRelativeTo(null);
		}
		mm.setResizable(resizable);
		mm.setVisible(true);
	}

	/**
	 * Displays a progress dialog that runs the CancelableRunnable in a separate thread.
	 * WARNING: IF THE SCRIPT DOES NOT QUIT WHEN THE PROGRESS BAR COMPLETES (OR IS CANCELLED)
	 * THEN WE CANNOT SAFELY CLOSE MOCHIVIEW.
	 *
	 * @param runnable
	 * @param modalTitle
	 * @param d
	 * @param progressText
	 */
	public void launchScriptWithProgressModal(CancelableRunnable runnable, String modalTitle, Dimension d, String progressText) {
		CancelableProgress progressModal = new CancelableProgress(progressText, runnable);

		try {
			// Waits 100 ms before asking whether a dialog is needed; an interrupt only prints the
			// trace and the launch goes on.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (progressModal.noNeedToOpenInDialog()) {
			return;
		}

		this.launchInModalFrame(progressModal, d, modalTitle, true);
	}

	/**
	 * Displays a progress dialog that runs the CancelableRunnable in a separate thread.
	 * WARNING: IF THE SCRIPT DOES NOT QUIT WHEN THE PROGRESS BAR COMPLETES (OR IS CANCELLED)
	 * THEN WE CANNOT SAFELY CLOSE MOCHIVIEW.
	 *
	 * @param runnable
	 * @param modalTitle
	 * @param progressText
	 */
	public void launchScriptWithProgressModal(CancelableRunnable runnable, String modalTitle, String progressText) {
		launchScriptWithProgressModal(runnable, modalTitle, new Dimension(500,150), progressText);
	}

	public void openNewPlotMenu(final PlotDisplaySettings optionalSettings) {
		boolean goBig = GlobalSettings.getInstance().isMakeManagerAndNewPlotFillWindow();
		Dimension d;
		if (goBig) {
			d = GuiUtilityMethods.getMaximumDimension(0.9);
		} else {
			// get default dimensions for the NewPlotMenu
			d = GUIController.getInstance().getCurrentFrameDimension();
			// At least 1000x700, otherwise 80% of the frame; a 1600x900 frame gives 1280x720, a
			// 1000x800 frame gives 1000x700.
			int w = Math.max(1000, (int)(d.getWidth() * 0.8));
			int h = Math.max(700 , (int)(d.getHeight() * 0.8));
			d = new Dimension(w, h);
		}

		final PlotDisplaySettings pds;
		if (optionalSettings == null) {
			pds = getSettingsFromCurrentlySelectedTab();
		} else {
			pds = optionalSettings;
		}

		final NewPlotMenu menu = new NewPlotMenu(pds);
		ModalMenu mm = new ModalMenu(frame, menu, "New Plot Setup", d);
		mm.pack();
		if (goBig) {
			mm.setLocationRelativeTo(null);
		} else {
			mm.setLocationRelativeTo(tabPane);
		}
		mm.setResizable(true);

		mm.addListener(new ClosingListener() {
			@Override
			public void isClosing() {
				// A menu closed without submitting still records its current settings, if valid,
				// as the last display settings.
				if (!menu.settingsSubmitted()) {
					PlotDisplaySettings pds = menu.attemptToGetCurrentSettingsIfValid();
					GlobalSettings.getInstance().setLastDisplaySettings(pds);
				}
			}
		});
		mm.setVisible(true);
	}

	public Dimension getCurrentFrameDimension(){
		return new Dimension(frame.getWidth(), frame.getHeight());
	}

	/** Should only be called when initializing the GUI.  Attempts to open tabs from the most recent MochiView instance. */
	public void loadTabsThatWereOpenLastSession() {
		try {
			// Read before the tabs are added; it is applied only if it falls within the tabs
			// actually opened, since addNewPlotTab skips null settings.
			int selectedIndex = PlotSettingsIO.getInstance().getSelectedIndexOfSavedTempSettings();
			for (PlotDisplaySettings set : PlotSettingsIO.getInstance().fetchTempSettingsAndDeleteFiles()) {
				addNewPlotTab(set);
			}
			if (selectedIndex >= 0 && selectedIndex < tabPane.getTabCount()) {
				tabPane.setSelectedIndex(selectedIndex);
			}
		} catch (Exception e) {
			SoundController.getInstance().playError();
			JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "Previously open plot tabs are no longer valid.");
			e.printStackTrace();
			Logger.getLogger("log").log(Level.INFO, "Failed to load session tabs", e);
		}
	}

	public static GUIController getInstance() {
		if (singleton != null) {
			return singleton;
		}
		singleton = new GUIController();
		return singleton;
	}

	public JTabbedPane getTabPane() {
		return tabPane;
	}

	/** Asks all the open tabs to save their settings to the specified folder. */
	public void saveOpenTabs(File destinationFolder) {
		// Throws for a path that is not an existing directory; in lock mode or with no tabs
		// nothing is written.
		if (!destinationFolder.isDirectory()) {
			throw new IllegalArgumentException("Not a directory!");
		}

		if (tabsOpen() && !lockMode) {
			for (PlotWindow window : currentlyOpenWindows) {
				window.updateSettings();
			}

			// indexOf compares with equals and gives -1 when no PlotWindow is selected or its
			// settings are not in the list.
			int selectedIndex = currentlyOpenSettings.indexOf(getSettingsFromCurrentlySelectedTab());

			PlotSettingsIO.getInstance().saveTabsToDirectory(currentlyOpenSettings, destinationFolder, selectedIndex);
		}
	}

	/**
	 * Careful! This is called before System.exit()
	 * @return Whether or not the database is still connected after attempting to disconnect.
	 */
	public boolean prepareForShutdownUseWithCare() {
		// Set first so that a window close after macQuit, or a second quit, skips this whole
		// sequence.
		isShuttingDown = true;

		GlobalSettings.getInstance().purgeInvalidSettingsFiles();

		if (tabsOpen() && !lockMode) {
			for (PlotWindow window : currentlyOpenWindows) {
				window.updateSettings();
			}

			int selectedIndex = currentlyOpenSettings.indexOf(getSettingsFromCurrentlySelectedTab());

			PlotSettingsIO.getInstance().saveTabsOpenUponClose(currentlyOpenSettings, selectedIndex);
		}

		// Must follow the save above, because tabClosed removes each window's settings from
		// currentlyOpenSettings and leaves nothing to save.
		closeAllTabs();

		GlobalSettings.getInstance().updateProperties(true);

		// true means the database is still connected after the attempt.
		boolean isStillConnected = DatabaseLoader.disconnectDB();

		return isStillConnected;
	}

	private void setupExitCode(JFrame frame) {
		boolean isMacOSX = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

		if (isMacOSX) {
			try {
				// Register macQuit and about as the Mac OS X quit and about handlers
				OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("macQuit", (Class[])null));
				OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[])null));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, e.getMessage());
				Logger.getLogger("log").log(Level.SEVERE, "Failed to register Mac close listener", e);
				e.printStackTrace();
			}
		}

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Order matters: settings are saved and the database disconnected before the frame
				// is disposed and the JVM exits.
				if (!isShuttingDown) {
					prepareForShutdownUseWithCare();
				}
				JFrame f = (JFrame)evt.getSource();
				f.dispose();
				System.exit(0);
			}
		});
		// The window listener performs the whole close, so Swing's own close action is switched
		// off.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	// Simply launches an ``About MochiView'' window
	public void about() {
		Logger.getLogger("log").log(Level.SEVERE, "about");
		JOptionPane.showMessageDialog(
				frame,
				"MochiView v." + DefaultSettings.VERSION,
				"About",
				JOptionPane.INFORMATION_MESSAGE
				);
	}

	// Called from Mac OS X upon quit
	public boolean macQuit() {
		if (!isShuttingDown) {
			prepareForShutdownUseWithCare();
		}
		return true;
	}

	@Override
	public void updated(Object o) {
		// Selects the tab whose component is o; nothing happens if no tab holds it.
		for (int i = 0 ; i < tabPane.getTabCount(); i++) {
			if (tabPane.getComponentAt(i) == o) {
				tabPane.setSelectedIndex(i);
				return;
			}
		}
	}

	// Selects the previous tab, wrapping around to the last one.
	public void prevTab() {
		// Wraps from the first tab to the last; with 3 tabs, index 0 becomes 2.
		int i = tabPane.getSelectedIndex()-1;
		if (i < 0) {
			i = tabPane.getTabCount()-1;
		}
		tabPane.setSelectedIndex(i);
	}

	public void nextTab() {
		int i = tabPane.getSelectedIndex()+1;
		// Wraps from the last tab back to index 0.
		if (i > tabPane.getTabCount()-1) i = 0;
		tabPane.setSelectedIndex(i);
	}

	/** Attempts to remove all tab components currently in the JTabbedPane.  They might be non-PlotWindows, so be careful. */
	public void closeAllTabs() {
		List<PlotWindow> openWindows = new ArrayList<PlotWindow>();
		for (int i = 0; i < tabPane.getTabCount(); i++) {
			if (tabPane.getComponentAt(i) instanceof PlotWindow) {
				openWindows.add((PlotWindow) tabPane.getComponentAt(i));
			}
		}
		// Windows are collected first; removing while walking by index would shift the later tabs
		// and skip some.
		for (PlotWindow pw : openWindows) {
			tabPane.remove(pw);
			tabClosed(tabPane, pw);
		}
	}

	/**
	 * Assumes that PlotWindow component in tabPane DOES NOT catch the callback to close its settings etc.
	 *
	 * @param window The PlotWindow to remove
	 * @return Whether or not we removed a window
	 */
	public boolean removeTab(PlotWindow window) {
		for (int i = 0; i < tabPane.getTabCount(); i++) {
			if (tabPane.getComponentAt(i) == window) {
				// removeTabAt bypasses Substance's close callbacks, so tabClosed is called by hand
				// and tabCloseInProgress is never set here.
				tabPane.removeTabAt(i);
				tabClosed(tabPane, window);
				return true;
			}
		}
		return false;
	}

	public boolean tabsOpen() {
		return numOpenTabs > 0;
	}

	@Override
	public void tabClosed(JTabbedPane tp, Component tabComponent) {
		// Decremented for every closed component, PlotWindow or not; addNewPlotTab is the only
		// place that increments.
		numOpenTabs--;

		if (tabComponent instanceof PlotWindow) {
			PlotWindow window = (PlotWindow) tabComponent;
			window.isClosing();
			// Removal from the settings list uses equals on the object returned by
			// getSettings(false).
			currentlyOpenSettings.remove(window.getSettings(false));
			currentlyOpenWindows.remove(window);
		}

		// Reselects the tab that was selected before the close if it is still open, otherwise the
		// last tab; e.g. closing tab 1 of 0..3 while tab 3 was selected keeps tab 3.
		if (tabPane.getTabCount() > 0) {
			for (int i = 0 ; i < tabPane.getTabCount(); i++) {
				Component c = tabPane.getComponentAt(i);
				if (lastSelectedTabComponent != null && c == lastSelectedTabComponent) {
					tabPane.setSelectedIndex(i);
					return;
				}
			}
			tabPane.setSelectedIndex(tabPane.getTabCount()-1);
		} else {
			// With no tabs left the status bar is cleared.
			BottomDisplay.getInstance().setText("");
			BottomDisplay.getInstance().setLoading(null);
		}
	}

	@Override
	public void tabClosing(JTabbedPane tabbedPane, Component tabComponent) {
	}

	public boolean isShuttingDown() {
		return isShuttingDown;
	}

	/**
	 * This tells us how to handle alt-clicking (close all except selected tab) and shift-clicking
	 * (close all tabs).  Normal clicking simply closes the single tab.
	 */
	private void setupTabCloseOptions() {
		TabCloseCallback closeCallback = new TabCloseCallback(){
			@Override
			public SubstanceConstants.TabCloseKind onAreaClick(JTabbedPane tabbedPane, int tabIndex, MouseEvent mouseEvent) {
				// Clicking the tab body never closes a tab; only the close button does.
				return SubstanceConstants.TabCloseKind.NONE;
			}
			@Override
			public SubstanceConstants.TabCloseKind onCloseButtonClick(JTabbedPane tabbedPane, int tabIndex, MouseEvent mouseEvent) {
				// A popup-trigger click on the close button closes nothing.
				if (mouseEvent.isPopupTrigger()) {
					return SubstanceConstants.TabCloseKind.NONE;
				}

				// Alt is checked before Shift, so Alt+Shift+click closes all other tabs rather
				// than all.
				if (mouseEvent.isAltDown()) {
					return SubstanceConstants.TabCloseKind.ALL_BUT_THIS;
				}

				if (mouseEvent.isShiftDown()) {
					return SubstanceConstants.TabCloseKind.ALL;
				}
				return SubstanceConstants.TabCloseKind.THIS;
			}
			@Override
			public String getAreaTooltip(JTabbedPane tabbedPane, int tabIndex) {
				return null;
			}
			@Override
			public String getCloseButtonTooltip(JTabbedPane tabbedPane, int tabIndex) {
				StringBuffer result = new StringBuffer();

				result.append(GuiUtilityMethods.getHtmlHeader("CLOSE PLOT"));

				result.append("<b><i>[L-click] </b></i>Close this plot.<br>");
				result.append("<b><i>[Shift+L-click] </b></i>Close all plots.<br>");
				result.append("<b><i>[Alt+L-click] </b></i>Close all other plots.");

				return result.toString();
			}
		};

		tabPane.putClientProperty("substancelaf.tabbedpanecloseCallback", closeCallback);
	}

	public MenuController getMenuController() {
		return menuController;
	}
}
