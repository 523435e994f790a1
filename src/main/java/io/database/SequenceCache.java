/*
 * Returns DNA bases for a location by joining 100,000-base chunks fetched from the DAO and cached
 * per sequence behind soft references. getSequence turns the query into chunk indices, and
 * appendSequence loads or reuses each chunk and appends the slice that overlaps the query. Once
 * the base counter passes 20,000,000, the whole cache is discarded after the current result is
 * built.
 */
package io.database;

import annotations.Sequence;
import annotations.location.Location;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SequenceCache {
  
  /**
   * Counts bases of chunks loaded on a first miss; reloads after a soft reference is cleared do
   * not add to it. Only flushCache resets it.
   */
  private long numBasesInCache = 0;
    
  private static int MAX_NUM_BASES_IN_CACHE = 20000000;

  private static int CACHE_CHUNK_SIZE = 100000;
  
  
  /**
   * Sequence → chunk index → soft reference to that chunk's bases.
   */
  private Map<Sequence, Map<Integer, SoftReference<String>>> ca2chunk2loc;
  DatabaseDAO dao;

  
  private int getChunkStart(int chunkIndex) {
      return (chunkIndex - 1) * CACHE_CHUNK_SIZE + 1;
  }

  private int getChunkStop(int chunkIndex) {
      return chunkIndex * CACHE_CHUNK_SIZE;
  }

  /**
   * return the indices of all chunks from the start chunk to the stop chunk
   */
  private int[] getChunkIndices(Location queryLocation) {

    // Example: a location at 99,990–100,010 gives first index 1 and last index 2.
    int firstIndex = (int) Math.floor((queryLocation.getMin() - 1) / CACHE_CHUNK_SIZE + 1);
    int lastIndex = (int) Math.floor((queryLocation.getMax() - 1) / CACHE_CHUNK_SIZE + 1);  
    
    int[] result = new int[lastIndex - firstIndex + 1];
    for(int i = firstIndex; i <= lastIndex; i++) {
      result[i - firstIndex] = i;
    }
    return result;
  }

  protected SequenceCache(DatabaseDAO dao) {
    this.dao = dao;
    ca2chunk2loc = new HashMap<Sequence, Map<Integer,SoftReference<String>>>();
    
  }
  
  public synchronized void flushCache() {
    ca2chunk2loc = new HashMap<Sequence, Map<Integer,SoftReference<String>>>();
    numBasesInCache = 0;
  }  
  
  /**
   * Returns the bases from the query's min to its max inclusive, taken from the DAO's plus-strand
   * call; no strand handling happens here.
   */
  public synchronized String getSequence(Location queryLocation) throws SQLException {

    int[] chunkIndices = getChunkIndices(queryLocation);
  
    StringBuffer sb = new StringBuffer();
    for(int i = 0 ; i < chunkIndices.length; i++) {
      appendSequence(sb, chunkIndices[i], queryLocation, queryLocation.getSequence());
    }
    // The flush runs after the result is complete, so this call's sequence is unaffected.
    if(numBasesInCache > MAX_NUM_BASES_IN_CACHE) {
      this.flushCache();
    }
    return sb.toString();
    
  }
  
  private void appendSequence(StringBuffer sb, int chunkIndex, Location location, Sequence ca) throws SQLException {
    int start = getChunkStart(chunkIndex);
    // The final chunk of a sequence is clipped to its length.
    int stop = Math.min(ca.getLength(), getChunkStop(chunkIndex));

    // here we're just putting in a place holder for it
    if ( ! ca2chunk2loc.containsKey(location.getSequence())) {
      ca2chunk2loc.put(location.getSequence(), new HashMap<Integer, SoftReference<String>>());
    }
    Map<Integer, SoftReference<String>> chunkIndex2cache = ca2chunk2loc.get(location.getSequence());
    
    String seq = null;
    if ( ! chunkIndex2cache.containsKey(chunkIndex)) {
      seq = dao.sequence_GET_DNA_PLUS_STRAND(new Location(start, stop, true, location.getSequence()));
      chunkIndex2cache.put(chunkIndex, new SoftReference<String>(seq));
      numBasesInCache += seq.length();
    } else {
      SoftReference<String> ref = chunkIndex2cache.get(chunkIndex);
      if ((seq = ref.get()) == null) {
        seq = dao.sequence_GET_DNA_PLUS_STRAND(new Location(start, stop, true, location.getSequence()));
        chunkIndex2cache.put(chunkIndex, new SoftReference<String>(seq));
      }
    }
    // Offsets into the chunk string: chunk 2 starts at 100001, so a query at 150000–250000 takes
    // indices 49999 up to 100000 exclusive, the chunk's last 50001 bases.
    int startIndexInclusive = Math.max(location.getMin(),start) - start;
    int endIndexExclusive = Math.min(location.getMax(),stop) - start + 1;
    sb.append(seq.subSequence(startIndexInclusive, endIndexExclusive));
    
  }  


}
