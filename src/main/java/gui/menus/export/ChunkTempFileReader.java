/*
 * Reads back the per-chunk temporary files written by ChunkTempFileWriter, one sequence at a time.
 * A caller picks a sequence with setSequence and then calls getNextChunk until it returns null;
 * each call skips chunks that received no values, reads the chunk file's single comma-separated
 * line and returns its integers sorted ascending.
 */
package gui.menus.export;

import annotations.Sequence;

import gui.menus.export.ChunkTempFileWriter.Chunk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChunkTempFileReader
{
	private final Map<Sequence, List<Chunk>> seq2chunks;
	
	private Sequence currentSeq = null;
	/**
	 * Starts at -1 so the first increment in getNextChunk lands on chunk 0.
	 */
	private int currentChunkIndex = -1;
	
	protected ChunkTempFileReader(Map<Sequence, List<Chunk>> seq2chunks)
	{
		this.seq2chunks = seq2chunks;
	}
	public void setSequence(Sequence seq)
	{
		// Resetting the index restarts iteration from the first chunk; an unknown sequence makes
		// every later getNextChunk return null.
		currentChunkIndex = -1;
		if(seq2chunks.containsKey(seq))
		{
			currentSeq = seq;
		}
		else
		{
			currentSeq = null;
		}
	}
	public int[] getNextChunk() throws IOException
	{
		if(currentSeq == null)
		{
			return null;
		}
		//move to the next chunk that has values
		List<Chunk> chunks = seq2chunks.get(currentSeq);
		currentChunkIndex++;
		boolean hasValues = false;
		// Empty chunks are skipped because the writer only creates a chunk's file on its first
		// added value, so they have no file to read.
		while(!hasValues && currentChunkIndex< chunks.size())
		{
			if(chunks.get(currentChunkIndex).getNumberAdded() == 0)
			{
				currentChunkIndex++;
				
			}
			else
			{
				hasValues = true;
			}
		}
		if(currentChunkIndex >= chunks.size())
		{
			//no more chunks
			return null;
		}
		//get the chunk
		Chunk chunk = chunks.get(currentChunkIndex);
		if(chunk == null)
		{
			return null;
		}
		//otherwise we have a chunk to process!
		BufferedReader in = null;
		String[] fields = null;
		try
		{
			in = new BufferedReader(new FileReader(chunk.getFile()));
			// The writer never writes a newline, so the whole chunk is this one line.
			String line = in.readLine();
			if(line == null)
			{
				throw new IOException("Temporary file storage failed: " + chunk.getFile());
			}
			fields = line.split(",");
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
		}
		//convert the strings
		int[] vals = new int[fields.length];
		for(int i = 0; i< vals.length; i++)
		{
			vals[i] = Integer.parseInt(fields[i]);
		}
		//sort
		Arrays.sort(vals);
		//return
		return vals;
	}
}
