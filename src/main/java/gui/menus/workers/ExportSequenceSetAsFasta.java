/*
 * Writes every sequence of a sequence set to a FASTA file on a background runnable. Each sequence
 * gets a ">name" line, then its plus-strand bases fetched in 500,000-base chunks and written with
 * no separators, so the whole sequence sits on one line. Progress is the share of the set's total
 * bases written so far. success ends true on completion, null on cancel and false on an exception,
 * and the finally block uses it to decide whether the file is kept.
 */
package gui.menus.workers;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ExportSequenceSetAsFasta extends DatabaseTask {

	public ExportSequenceSetAsFasta (
			final JComponent owner,
			final SequenceSet seqSet,
			final File destinationFile) {		
		this.owner = owner;
		this.cancelSupported = true;
		this.heavyRunnable = new Runnable(){public void run(){
			BufferedWriter out = null;
			try {
				dialog.setCurrent ("--> Writing FASTA file to: " + destinationFile.getName(), 0);
				// The file is written in the order this list returns.
				List <Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);

				long ttlBases = AnnoIndex.getInstance().sequenceSet_GET_BASE_PAIR_COUNT(seqSet);
				long basesSoFar = 0;
				int chunkSize = 500000; //save some RAM by fetching in segments

				out = new BufferedWriter (new FileWriter (destinationFile));
				dialog.setCurrent ("--> Exporting " + seqs.size() + " Sequences...", 0);
				int progress = 0;
				for (Sequence seq: seqs) {
					dialog.setCurrent ("  --> Writing " + seq.getName() + ": "
							+ NumberFormat.getInstance().format(seq.getLength()) + " bp", 0);
					out.write (">" + seq.getName());
					out.newLine();
					// Only one chunk's bases are fetched and held at a time, and each is appended
					// directly after the previous one.
					List <Location> chunks = Location.splitIntoChunks (seq.getAsLocation(), chunkSize);
					for (Location l: chunks) {
						// Cancel is checked before each chunk. success = null makes the finally
						// block delete the partial file.
						if (isCancelRequested()){
							dialog.setCurrent ("--> CANCELED", null);
							success = null;
							return;
						}
						out.write (
							l.attemptToFetchSequence(SequenceDirection.plusStrand));
						basesSoFar+= l.getLength();
						// Progress is scaled to 99 and clamped to 1..99, so the bar never shows
						// 100 before the task ends. For example, 500,000 of 1,000,000 bases gives
						// 0.5 * 99 = 49.5, which rounds to 50.
						int newProgress = (int)Math.min (99, Math.max(1, Math.round(((double)basesSoFar)/ttlBases * 99)));
						// The dialog is updated only when the rounded percent rises, not after
						// every chunk.
						if (newProgress > progress) {
							progress = newProgress;
							dialog.setCurrent (null, progress);
						}
					}
					out.newLine();
				}
				success = true;

			} catch (Exception e) {
				Logger.getLogger("log").log(Level.SEVERE, "Export Sequence Set as FASTA", e);
				errorMessage.add ("Failed to export data.");
				errorMessage.add (e.getMessage());
				success = false;
			} finally {
				if (out != null) {
					try {
						out.close();
					}catch (IOException ioe) {
						Logger.getLogger("log").log(Level.SEVERE, "Export Sequence Set as FASTA", ioe);
						errorMessage.add ("Failed to export data.");
						errorMessage.add (ioe.getMessage());
						success = false;
					}
				}
				// null (canceled) and false (failed) both delete the output. !success is evaluated
				// only when success is non-null, so unboxing cannot throw.
				if (success == null || ! success) {
					destinationFile.delete();
				}
				cleanupDialog();
			}
		}};
	}	
}
