package gui.menus.workers;

import static org.junit.Assert.assertTrue;

import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belbefen.ProgressDialog;

import testutil.Components;
import testutil.TestDatabase;

/**
 * Runs workers the way runTaskWithModalProgressDisplay does, minus the modal: the progress panel
 * is made first and the worker's runnable runs on the calling thread.
 */
final class WorkerTestSupport {
	private static int counter = 0;

	private WorkerTestSupport() {
	}

	/**
	 * Returns whether the task succeeded. The error message a failed task shows is a modal
	 * dialog, so any dialog that opens meanwhile is closed again.
	 */
	static boolean run(DatabaseTask task) {
		task.dialog = new ProgressDialog(true, task.cancelSupported);
		final Runnable closeDialogs = new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) w.dispose();
				}
			}
		};
		Thread closer = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					SwingUtilities.invokeLater(closeDialogs);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		closer.setDaemon(true);
		closer.start();
		try {
			task.heavyRunnable.run();
		} finally {
			closer.interrupt();
		}
		return task.wasSuccessful();
	}

	/**
	 * Runs the task like run, but answers its "Proceed"/"Cancel" question with
	 * "Proceed" where WorkerTestSupport.run would close it unanswered.
	 */
	static boolean runAndProceed(DatabaseTask task) {
		Timer proceed = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows()) {
					JOptionPane question = w instanceof JDialog && w.isShowing() ? Components.find(w, JOptionPane.class) : null;
					if (question != null) question.setValue("Proceed");
				}
			}
		});
		proceed.start();
		try {
			task.dialog = new ProgressDialog(true, task.cancelSupported);
			task.heavyRunnable.run();
		} finally {
			proceed.stop();
		}
		return task.wasSuccessful();
	}

	/** A name no earlier run has used, as the test database lives on between runs. */
	static synchronized String uniqueName(String prefix) {
		return prefix + " " + Long.toString(System.currentTimeMillis(), 36) + (counter++);
	}

	/** Random bases, the same for the same seed, so every 8-mer is very likely unique. */
	static String randomDna(long seed, int length) {
		Random r = new Random(seed);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append("ACGT".charAt(r.nextInt(4)));
		return sb.toString();
	}

	static File write(File file, String text) throws IOException {
		Writer w = new FileWriter(file);
		try {
			w.write(text);
		} finally {
			w.close();
		}
		return file;
	}

	/** Imports the FASTA text as a new Sequence Set and returns it from the index. */
	static SequenceSet importSequenceSet(File dir, String fasta) throws IOException {
		TestDatabase.init();
		String name = uniqueName("SS");
		File file = write(new File(dir, name.replace(' ', '_') + ".fa"), fasta);
		assertTrue(run(new ImportSequenceSetToDB(null, new SequenceSet(Species.OTHER, name, ""),
				Collections.singletonList(file), null, true, null)));
		return AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(name);
	}
}
