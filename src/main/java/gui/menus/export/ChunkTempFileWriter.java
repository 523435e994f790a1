/*
 * Buckets location start coordinates into fixed-width chunks of each sequence, with one temporary
 * file per chunk. The constructor sizes the chunks and builds the map, addLocation appends to the
 * matching chunk's file, close ends all writing and hands the same map to a ChunkTempFileReader,
 * and deleteFiles removes whatever files were created.
 */
package gui.menus.export;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChunkTempFileWriter
{
	private final int numBasesPerChunk;
	private final Map<Sequence, List<Chunk>> seq2chunks; //map of seq to each chunk
	
	public ChunkTempFileWriter(SequenceSet seqSet, int maxNumberLocations,
			int preferredChunkSize, File directory, String tmpFilePrefix)
	{
		long numBases = seqSet.getLength();
		//ok well get an estimate of number bases per chunk
		double basesPerLocation = (double) numBases / (double) maxNumberLocations;
		// Example: 1,000,000 bases and 100,000 locations give 10 bases per location, so the
		// minimum is ceil(500000 / 10) = 50,000; a preferred size of 20,000 is then raised to
		// 50,000. If maxNumberLocations is 0 the double division gives infinity, the ceiling is 0,
		// and the minimum becomes 1.
		int minChunkSize = (int) Math.max(1, Math.ceil(500000/basesPerLocation));
		numBasesPerChunk = Math.max(minChunkSize, preferredChunkSize);
		//seq to file
		seq2chunks = new HashMap<Sequence, List<Chunk>>();
		//map all chunks onto each sequence and create a file
		List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);
		
		// Also incremented once per sequence, so numbering skips a value between sequences: a
		// first sequence with two chunks uses prefix2 and prefix3, and the next one starts at
		// prefix5.
		int fileCount = 0;
		for(Sequence seq : seqs)
		{
			fileCount++;
			//chunk the sequence
			List<Location> locs = Location.splitIntoChunks(seq.getAsLocation(), numBasesPerChunk);
			//now the chunks and files
			List<Chunk> chunks = new ArrayList<Chunk>(locs.size());
			for(Location loc : locs)
			{
				fileCount++;
				File f = new File(directory, tmpFilePrefix + fileCount);
				chunks.add(new Chunk(loc, f));
			}
			seq2chunks.put(seq, chunks);
		}
	}
	
	public void addLocation(Location loc) throws IOException
	{
		// The sequence must be one of those mapped in the constructor. Only the minimum coordinate
		// picks the chunk, so a location crossing a boundary is stored in the chunk where it
		// starts.
		seq2chunks.get(loc.getSequence()).get(getChunkIndex(loc.getMin())).addLocation(loc);
	}
	private int getChunkIndex(int coordinate)
	{
		// Coordinates are 1-based: with 50,000 bases per chunk, 1 through 50,000 map to index 0
		// and 50,001 maps to 1.
		return (coordinate-1)/numBasesPerChunk;
	}
	public ChunkTempFileReader close() throws IOException
	{
		// Closing continues past failures so every chunk is attempted, and only the last exception
		// is rethrown.
		Exception ex = null;
		for(List<Chunk> chunks : seq2chunks.values())
		{
			for(Chunk chunk : chunks)
			{
				try {
					chunk.close();
				} catch (IOException e) {
					//store this for later
					ex = e;
				}
			}
		}
		if(ex != null)
		{
			throw new IOException(ex);
		}
		//make the reader
		return new ChunkTempFileReader(seq2chunks);
	}
	
	public void deleteFiles()
	{
		for(List<Chunk> chunks : seq2chunks.values())
		{
			for( Chunk chunk : chunks)
			{
				File f = chunk.getFile();
				// Chunks that never received a value have no file.
				if(f.exists())
				{
					f.delete();
				}
			}
		}
	}
	public long getNumAdded()
	{
		long num = 0;
		for(List<Chunk> chunks : seq2chunks.values())
		{
			for(Chunk c : chunks)
			{
				num += c.getNumberAdded();
			}
		}
		return num;
	}
	
	
	
	
	
	protected class Chunk
	{
		private final Location loc;
		private final File file;
		private BufferedWriter out = null;
		private int numAdded = 0;
		boolean found = false;
		
		private Chunk(Location loc, File f)
		{
			this.loc = loc;
			this.file = f;
		}
		private void addLocation(Location locToAdd) throws IOException
		{
			// The file is opened lazily on the first value, and values are comma-separated with no
			// trailing newline; the reader depends on both.
			if(numAdded == 0)
			{
				out = new BufferedWriter(new FileWriter(file));
				out.write(locToAdd.getMin() + ""); //do not add comma b/c first	
			}
			else
			{
				out.write("," + locToAdd.getMin());
			}
			numAdded++;
		}
		private void close() throws IOException
		{
			if(out != null)
			{
				out.close();
			}
		}
		protected File getFile()
		{
			return file;
		}
		protected int getNumberAdded()
		{
			return numAdded;
		}
		@SuppressWarnings("unused")
		protected Location getLocation()
		{
			return loc;
		}
	}
}
