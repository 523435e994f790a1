/*
 * Runs the whole program in a child JVM and walks every item of its menu bar. The test launches
 * Walk as the main class with the test classpath and a scratch folder as working directory. It
 * captures Walk's merged output in a log, gives the child five minutes, and requires exit code 0
 * and the quitting line. Walk starts LaunchGUI, checks the Agilent items and imports a Sequence
 * Set. It then clicks each item through invokeLater while its own thread finds and closes the
 * windows that open, and clicks Quit last. Every read of Swing state goes through onEdt.
 */
package gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import belbefen.ProgressDialog;

import gui.menus.components.commonelements.ScannerProgress;
import gui.menus.imports.gff.ImportGffSelectTypesMenu;
import gui.menus.util.SeqSetPromptMenu;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportSequenceSetToDB;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import settings.AppSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * Starts the program as LaunchGUI does, in its own JVM and a scratch folder (it makes a fresh
 * database there and ends with System.exit), and walks the menu bar under a display (Xvfb).
 */
public class MenuControllerTest {

	/**
	 * Printed just before Quit is clicked, so a log without it means the child ended before the
	 * walk was complete, even if the exit code was 0.
	 */
	private static final String QUITTING = "All items walked; choosing Quit";

	@Test
	public void everyMenuOpensFromTheMenuBarOfTheStartedProgram() throws Exception {
		// Skipped, not failed, without a display, since the child must open real windows.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("menuwalk").toFile();
		try {
			File log = new File(dir, "walk.log");
			// Uses the java binary of the running JVM and its classpath, so the child finds Walk
			// and the test classes; walk.gff and walk.fa land in the scratch folder.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), Walk.class.getName())
					.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
			// After five minutes the child is killed, and the exitValue call below then fails the
			// test.
			if (!p.waitFor(5, TimeUnit.MINUTES)) {
				p.destroyForcibly();
			}
			String out = new String(Files.readAllBytes(log.toPath()));
			System.out.println(out);
			// Walk exits with 1 when the walk throws and with 3 when Quit leaves the program
			// running for a minute; only a Quit that ends the program gives 0 here.
			assertEquals(out, 0, p.exitValue());
			assertTrue(out, out.contains(QUITTING));
		} finally {
			// Runs even when an assertion fails, so no scratch folder is left behind.
			deleteRecursively(dir);
		}
	}

	/**
	 * The walk: every item must open its window, which is then closed, or, where the database
	 * lacks what the item needs, say so in the bottom display. Steps that lead to a further window
	 * are taken instead of closed: a Sequence Set prompt is submitted, and the GFF file chooser
	 * gets a small GFF file with FASTA, whose Sequence Set question is answered Yes and whose
	 * feature type menu is submitted empty. Quit comes last and must end the program by itself.
	 */
	public static class Walk {
		/**
		 * Resolved once against the child's working directory, so the file chooser is handed this
		 * absolute path.
		 */
		private static final File GFF = new File("walk.gff").getAbsoluteFile();
		/**
		 * Synchronized because the event thread adds to it while the walking thread reads and
		 * clears it.
		 */
		private static final List<Throwable> edtErrors = Collections.synchronizedList(new ArrayList<Throwable>());

		/**
		 * Any throwable, a failed check included, goes to stdout, which the parent reads from the
		 * log.
		 */
		public static void main(String[] args) {
			try {
				walk();
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				System.exit(1);
			}
		}

		private static void walk() throws Exception {
			// Installed before the program starts, so exceptions escaping event handlers are
			// recorded; open counts any recorded error as a failure of the clicked item.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> edtErrors.add(e));
			// No update question and no network.
			AppSettings.getInstance().setCheckForUpdates(false);

			LaunchGUI.main(new String[0]);
			JFrame frame = waitForMainFrame();
			JMenuBar bar = onEdt(() -> frame.getJMenuBar());
			// The frame must show the controller's own menu bar, not some other instance.
			check(bar == GUIController.getInstance().getMenuController().getMenuBar(), "the frame shows another menu bar");
			check(onEdt(() -> bar.isShowing()), "the menu bar is not showing");

			// The items are gathered once, up front, as a flat list of the leaf buttons of all
			// nested menus in menu order.
			List<AbstractButton> items = onEdt(() -> {
				List<AbstractButton> list = new ArrayList<AbstractButton>();
				collectItems(bar, list);
				return list;
			});
			List<AbstractButton> agilent = new ArrayList<AbstractButton>();
			for (AbstractButton item : items) {
				if (item.getText().startsWith("Agilent")) agilent.add(item);
			}
			// Exactly two Agilent items must start hidden and turn visible once the preference is
			// set, with the same button objects, so the menu is updated in place.
			check(agilent.size() == 2, "Agilent items: " + agilent.size());
			for (AbstractButton item : agilent) check(!item.isVisible(), "Agilent item shown before the preference");
			onEdt(() -> { GlobalSettings.getInstance().setShowAgilentImportOptions(true); return null; });
			for (AbstractButton item : agilent) check(item.isVisible(), "Agilent item hidden after the preference");

			// Imported before the walk, so that items needing a Sequence Set open their windows
			// instead of only a message; the GFF file is written for the file chooser step.
			importSequenceSet();
			try (FileWriter w = new FileWriter(GFF)) {
				w.write("chr1\twalk\tgene\t2\t20\t.\t+\t.\tID=g1;Name=g1\n##FASTA\n>chr1\nACGTACGTTTGACCAGTACGATCG\n");
			}

			List<String> failures = new ArrayList<String>();
			AbstractButton quit = null;
			// Quit is set aside and clicked after every other item has been walked.
			for (AbstractButton item : items) {
				if (item.getText().equals("Quit")) {
					quit = item;
					continue;
				}
				String outcome = open(item, frame);
				System.out.println(item.getText() + " -> " + outcome);
				if (outcome == null) failures.add(item.getText());
			}
			check(failures.isEmpty(), "Items that opened nothing or failed: " + failures);
			check(quit != null, "no Quit item");

			System.out.println(QUITTING);
			System.out.flush();
			final AbstractButton quitItem = quit;
			// Clicked through invokeLater, so a modal window opened by Quit cannot block this
			// thread; if Quit ends the JVM, the sleep below never finishes.
			SwingUtilities.invokeLater(() -> quitItem.doClick());
			Thread.sleep(60000);
			System.out.println("Quit did not end the program");
			System.exit(3);
		}

		/** One small Sequence Set, imported the way the import menu does it. */
		private static void importSequenceSet() throws Exception {
			File fasta = new File("walk.fa");
			try (FileWriter w = new FileWriter(fasta)) {
				w.write(">chr1\nACGTACGTTTGACCAGTACGATCGATCGGGCTAGCTAGGATCCAAGT\n");
			}
			DatabaseTask task = new ImportSequenceSetToDB(null, new SequenceSet(Species.OTHER, "Walk", ""),
					Collections.singletonList(fasta), null, true, null);
			// Closes the progress display as soon as the task ends, so no click is needed to
			// dismiss it.
			task.setCloseModalImmediatelyUponCompletion(true);
			AtomicBoolean done = new AtomicBoolean(false);
			SwingUtilities.invokeLater(() -> {
				task.runTaskWithModalProgressDisplay();
				done.set(true);
			});
			long deadline = System.currentTimeMillis() + 60000;
			while (!done.get() && System.currentTimeMillis() < deadline) Thread.sleep(50);
			// After at most a minute of polling, success is judged by the task and by finding the
			// set by name.
			check(task.wasSuccessful() && AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("Walk") != null,
					"the Sequence Set was not imported");
		}

		/**
		 * Clicks the item and closes each window it opens. Returns what was opened, the bottom
		 * display message if no window opened, or null if neither happened or the event thread
		 * threw.
		 */
		private static String open(AbstractButton item, JFrame frame) throws Exception {
			// Cleared per item, so each outcome reflects only this item's click.
			edtErrors.clear();
			// Emptied first, so a message left by an earlier item is not taken as this one's
			// answer.
			onEdt(() -> { BottomDisplay.getInstance().setText(""); return null; });
			AtomicBoolean done = new AtomicBoolean(false);
			// If the click opens a modal dialog, doClick stays inside that dialog on the event
			// thread and done stays false; meanwhile this thread polls for windows and closes
			// them.
			SwingUtilities.invokeLater(() -> {
				try {
					item.doClick();
				} finally {
					done.set(true);
				}
			});
			List<String> opened = new ArrayList<String>();
			long deadline = System.currentTimeMillis() + 60000;
			// At most a minute and 11 recorded windows per item; the loop ends early once no
			// dialog is showing and the click has returned.
			while (System.currentTimeMillis() < deadline && opened.size() <= 10) {
				// If a prompt opens a message owned by it, the message is found and closed first,
				// then the prompt in a later round.
				Window w = onEdt(() -> topVisibleDialog(frame));
				if (w == null) {
					if (done.get()) break;
					Thread.sleep(50);
					continue;
				}
				if (content(w) instanceof ScannerProgress) {
					// Closes itself when the scan ends.
					Thread.sleep(50);
					continue;
				}
				if (content(w) instanceof ProgressDialog && !onEdt(() -> finished((ProgressDialog) content(w)))) {
					// A running task holds the database: like a person, wait until it is done.
					Thread.sleep(50);
					continue;
				}
				// Described before closing, because closing may advance the window to other
				// content.
				opened.add(describe(w));
				onEdt(() -> { close(w); return null; });
			}
			String message = onEdt(() -> ((JLabel) BottomDisplay.getInstance().getComponent(0)).getText());
			// A click that never returned, or any error on the event thread, fails the item even
			// when windows opened.
			if (!done.get() || !edtErrors.isEmpty()) {
				System.out.println(item.getText() + ": " + (done.get() ? "" : "did not return; ") + edtErrors);
				for (Throwable t : edtErrors) t.printStackTrace(System.out);
				return null;
			}
			if (!opened.isEmpty()) return opened.toString();
			return message == null || message.isEmpty() ? null : "says: " + message;
		}

		/** A progress dialog is done once its button offers to close it. */
		private static boolean finished(Container c) {
			for (Component child : c.getComponents()) {
				// The icon is compared by identity with the shared constant, through nested
				// containers at any depth.
				if (child instanceof JButton && ((JButton) child).getIcon() == StaticSettings.ICON_YES) return true;
				if (child instanceof Container && finished((Container) child)) return true;
			}
			return false;
		}

		private static void collectItems(Container c, List<AbstractButton> list) {
			// A JMenu's items are taken from getMenuComponents, since they sit in its popup rather
			// than among its own components; separators and other non-buttons are skipped.
			Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
			for (Component child : children) {
				if (child instanceof JMenu) {
					collectItems((JMenu) child, list);
				} else if (child instanceof AbstractButton) {
					list.add((AbstractButton) child);
				}
			}
		}

		/** The innermost showing dialog, if any. */
		private static Window topVisibleDialog(JFrame frame) {
			// For a single owner chain A owns B owns C, this ends at C in any order of getWindows:
			// a dialog replaces the current pick only when owned by it.
			Window top = null;
			for (Window w : Window.getWindows()) {
				if (w != frame && w instanceof Dialog && w.isShowing()) {
					if (top == null || isOwnedBy(w, top)) top = w;
				}
			}
			return top;
		}

		private static boolean isOwnedBy(Window w, Window owner) {
			// Follows the whole owner chain, so indirect ownership counts too.
			for (Window o = w.getOwner(); o != null; o = o.getOwner()) {
				if (o == owner) return true;
			}
			return false;
		}

		private static Component content(Window w) {
			// Only the first child of the content pane is used; an empty pane gives null.
			Container pane = ((JDialog) w).getContentPane();
			return pane.getComponentCount() > 0 ? pane.getComponent(0) : null;
		}

		private static String describe(Window w) {
			Component content = content(w);
			// Option panes are described by their message, so the log shows what was asked.
			if (content instanceof JOptionPane) {
				return "dialog: " + ((JOptionPane) content).getMessage();
			}
			String title = ((Dialog) w).getTitle();
			return (content == null ? "" : content.getClass().getSimpleName())
					+ (title == null || title.isEmpty() ? "" : " '" + title + "'");
		}

		private static void close(Window w) {
			Component content = content(w);
			// Windows that lead further are advanced instead of closed, leaving the next window
			// for open's loop to find.
			if (content instanceof SeqSetPromptMenu) {
				((SeqSetPromptMenu) content).submitButton.doClick();
				return;
			}
			if (content instanceof ImportGffSelectTypesMenu) {
				((ImportGffSelectTypesMenu) content).submitButton.doClick();
				return;
			}
			if (content instanceof JFileChooser && "Open GFF file".equals(((Dialog) w).getTitle())) {
				((JFileChooser) content).setSelectedFile(GFF);
				((JFileChooser) content).approveSelection();
				return;
			}
			if (content instanceof JOptionPane && String.valueOf(((JOptionPane) content).getMessage()).contains("FASTA")) {
				((JOptionPane) content).setValue("Yes");
				return;
			}
			// A WINDOW_CLOSING event runs the window's own close handling, as a click on its close
			// box would; a window that stays showing after it is hidden.
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			if (w.isShowing()) {
				w.setVisible(false);
			}
		}

		private static JFrame waitForMainFrame() throws Exception {
			// Startup gets two minutes, longer than a single item.
			long deadline = System.currentTimeMillis() + 120000;
			while (System.currentTimeMillis() < deadline) {
				JFrame frame = onEdt(() -> {
					for (Window w : Window.getWindows()) {
						if (w instanceof JFrame && w.isShowing()) return (JFrame) w;
					}
					// Startup warnings (disk space, screen size) are answered by closing them.
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) close(w);
					}
					return null;
				});
				if (frame != null) return frame;
				Thread.sleep(100);
			}
			throw new AssertionError("the main window never showed");
		}

		private static void check(boolean ok, String message) {
			if (!ok) throw new AssertionError(message);
		}

		/**
		 * Runs c on the event thread and waits for it; an exception from c is rethrown on the
		 * calling thread as it was, not wrapped by invokeAndWait. It must not be called from the
		 * event thread itself.
		 */
		private static <T> T onEdt(Callable<T> c) throws Exception {
			AtomicReference<T> result = new AtomicReference<T>();
			AtomicReference<Exception> error = new AtomicReference<Exception>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
			if (error.get() != null) throw error.get();
			return result.get();
		}
	}

	/**
	 * Children are deleted before their folder, because File.delete leaves a non-empty directory
	 * in place; failed deletes are ignored.
	 */
	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) deleteRecursively(c);
		}
		f.delete();
	}
}
