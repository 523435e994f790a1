/*
 * Runs a long database job on a worker thread behind a modal progress dialog, then reports the
 * outcome with sounds and an error box. A subclass stores its job in heavyRunnable, and
 * runTaskWithModalProgressDisplay creates the dialog, starts the thread and blocks in the modal.
 * The worker writes progress lines to dialog, fills errorMessage and sets the three-state success
 * field. It must end by calling cleanupDialog, which moves itself onto the Swing event thread. A
 * cancel request goes from the dialog through cancelRequested to a flag that the worker polls, and
 * on to any registered cancel listeners.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.CancelListener;
import gui.interfaces.ClosingListener;
import gui.interfaces.DialogCloseListener;
import gui.main.GUIController;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.TiledEncoder;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belbefen.ProgressDialog;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.ModalMenu;
import utilities.gui.SoundController;

/**
 * A database task.  Sub-classes should set the heavyRunnable variable on their
 * own.  The heavyRunnable should call cleanupDialog() in its final block and
 * should maintain the "success" member variable.
 */
public abstract class DatabaseTask implements DialogCloseListener, CancelListener, CancelRequester {
	
	/**
	 * Holds one of three states: true on success, false on failure, and null when the worker
	 * stopped for a cancel. wasCanceled and wasSuccessful read it that way.
	 */
	protected Boolean success = false;
	protected Component owner;
	protected ProgressDialog dialog = null;
	protected boolean indeterminate = false;
	protected Runnable heavyRunnable;
	protected Thread thread;
	/**
	 * Set by cancelRequested, which the dialog calls as a cancel listener, and read by the worker
	 * thread between steps, hence volatile.
	 */
	private volatile boolean cancelRequested = false;
	protected boolean cancelSupported = false;
	/**
	 * When true, error lines longer than 110 characters are wrapped at 100.
	 */
	protected boolean wrapErrorMessage = false;
	private ModalMenu mm;
	private String modalHeader = "";
	private boolean closeModalImmediatelyUponCompletion = false;
	/**
	 * Holds the lines shown in the error box. Subclasses add a summary and the exception message,
	 * and blank entries are skipped.
	 */
	List<String> errorMessage = new ArrayList<String>();
	Set<CancelListener> cancelListeners = new HashSet<CancelListener>();
	
	public DatabaseTask() {}
	
	public void runTaskWithModalProgressDisplay() {
		// The dialog must exist before the thread starts, because heavyRunnable writes to it right
		// away.
		dialog = new ProgressDialog(indeterminate, cancelSupported);
		dialog.addCancelListener(this);
		dialog.addDialogCloseListener(this);
		mm = GUIController.getInstance().makeProgressDialog(dialog, new Dimension(550, 350), modalHeader, true);
		mm.addListener(new ClosingListener() {
			public void isClosing() {
				DatabaseTask.this.dialogIsClosed();
			}
		});
		// Started before setVisible, because showing the modal blocks this caller until it closes.
		Thread t = new Thread(heavyRunnable);
		t.start();
		// * * * NOTE: Execution stops here and waits for the modal to be closed * * *
		mm.setVisible(true);
	}
	
	protected void cleanupDialog() {
		if (dialog == null) {
			return;
		}
		// Execute cleanup on modal menu UI thread
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						DatabaseTask.this.cleanupDialog();
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}
		// Do the cleanup...
		if (success != null && !success) {
			SoundController.getInstance().playError();
			JOptionPane.showMessageDialog(dialog, buildErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			dialog.setFinished("--> Done.", closeModalImmediatelyUponCompletion);
		} else if (success != null && success) {
			SoundController.getInstance().playClick3();
			dialog.setFinished("--> Success!", closeModalImmediatelyUponCompletion);
		} else {
			SoundController.getInstance().playPop();
			dialog.setFinished("", closeModalImmediatelyUponCompletion);
		}
	}
	
	private String buildErrorMessage() {
		if (errorMessage == null || errorMessage.isEmpty()) {
			return "Undefined Error";
		}
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (String s : errorMessage) {
			if (s == null || s.isEmpty()) {
				continue;
			}
			if (!first) {
				sb.append("\n");
			} else {
				first = false;
			}
			// Strips a leading qualified class name, so "java.io.IOException: disk full" becomes
			// "disk full".
			s = s.replaceAll("^\\w+\\.(\\w+\\.?)*: ", ""); // Clean up exception packaging text
			if (s.length() > 110 && wrapErrorMessage) {
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(s, 100, "\n"));
			} else {
				sb.append(s);
			}
		}
		return sb.toString();
	}
	
	public boolean wasCanceled() {
		return success == null;
	}

	public synchronized void dialogIsClosed() {
		// Both the dialog close listener and the modal's closing listener lead here, so this check
		// turns the second call into a no-op. Closing then counts as a cancel for listeners, and
		// the set is emptied so they are not told again.
		if (!mm.isVisible()) {
			return;
		}
		mm.setVisible(false);
		// Inform all cancel listeners that the cancel has been requested
		notifyCancelListeners();
		// Clean up listeners
		cancelListeners.clear();
	}

	public synchronized boolean isCancelRequested() {
		return cancelRequested;
	}

	public synchronized void cancelRequested() {
		// The flag alone stops nothing. Subclasses with cancelSupported poll isCancelRequested
		// between items.
		this.cancelRequested = true;
		if (!cancelSupported) {
			dialog.setCurrent("[Cancel not yet supported]", null);
		} else {
			dialog.setCurrent("...[attempting to cancel]...", null);
		}
		// Inform all cancel listeners that the cancel has been requested
		notifyCancelListeners();
	}
	
	public synchronized boolean wasSuccessful() {
		if (success == null) { // This can be set to null when that task has been canceled
			return false;
		} else {
			return success;
		}
	}
	
	public synchronized void addCancelListener(CancelListener cl) {
		cancelListeners.add(cl);
	}
	public synchronized void removeCancelListener(CancelListener cl) {
		cancelListeners.remove(cl);
	}
	public synchronized void notifyCancelListeners() {
		// Inform all cancel listeners that the cancel has been requested
		Set<CancelListener> copy = new HashSet<CancelListener>(cancelListeners);
		// Iterating over a copy lets a listener add or remove listeners during its callback
		// without a ConcurrentModificationException.
		for (CancelListener cl : copy) {
			cl.cancelRequested();
		}
	}

	public void setCloseModalImmediatelyUponCompletion(boolean closeModalImmediatelyUponCompletion) {
		this.closeModalImmediatelyUponCompletion = closeModalImmediatelyUponCompletion;
	}
	
	public void setModalHeader(String modalHeader) {
		this.modalHeader = modalHeader;
	}

	/**
	 * Removes what a tiled import may have left for ls and ds: the data set matching ds's name and
	 * project, its tiled directory, and the location set and tiled set named like ls. Each removal
	 * failure is logged, and the next step still runs.
	 */
	protected static void doCleanUpForTiled(LocationSet ls, DataSet ds) {
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		// Corresponding Data Set
		DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(ds.getName(), ds.getProjectAnno(), true);
		if (newDataSet != null) {
			try {
				du.dataSet_REMOVE(newDataSet);
			} catch (Exception e1) {
				Logger.getLogger("log").log(Level.SEVERE , "Tiled cleanup" , e1);
			}
			// Delete directory
			File outDir = TiledEncoder.getTiledDirectory(newDataSet);
			// The directory is deleted only for a data set with a positive unique ID.
			if (outDir.exists() && newDataSet.getUNIQUE_ID() > 0) {
				FileAndStringUtilities.recursiveDelete(outDir);
			}
		}
		// Corresponding Location Set
		LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(ls.getName());
		if (newLocationSet != null) {
			try {
				du.locationSet_REMOVE(newLocationSet);
			} catch (Exception e1) {
				Logger.getLogger("log").log(Level.SEVERE , "Tiled cleanup" , e1);
			}
		}
		// Corresponding Tiled Set
		TiledSet newTiledSet = AnnoIndex.getInstance().tiledSet_GET_BY_NAME(ls.getName());
		if (newTiledSet != null) {
			try {
				du.tiledSet_REMOVE(newTiledSet);
			} catch (Exception e1) {
				Logger.getLogger("log").log(Level.SEVERE , "Tiled cleanup" , e1);
			}
		}
	}
}
