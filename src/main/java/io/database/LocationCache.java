/*
 * Caches the locations of each location set in 500,000-base chunks per sequence, keyed location
 * set → sequence → chunk index. Each chunk's array is held through a soft reference, so memory
 * pressure can drop it and the next request reloads it from the DAO. Range queries, exact lookups
 * and chunk-wise ID assignment all read through the private chunk loader, which fills gaps lazily.
 * cacheEntireLocationSet instead loads a whole set in one call when it and the other fully cached
 * sets stay under a configured limit. Every public method is synchronized on the instance, which
 * guards the shared maps.
 */
package io.database;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import settings.StaticSettings;

public class LocationCache {
  
  /**
   * Bases per chunk. Chunk index n starts at 1 and covers positions (n-1)*500000+1 through
   * n*500000, so chunk 2 is 500001–1000000.
   */
  private static int CACHE_CHUNK_SIZE = 500000;

  
  /**
   * Location set → sequence → chunk index → soft reference to the locations overlapping that
   * chunk. A location crossing a chunk boundary is stored in every chunk it overlaps, so range
   * queries must drop repeats.
   */
  private final Map<LocationSet, Map<Sequence, Map<Integer, SoftReference<Location[]>>>> ls2seq2chunk2loc;
  
  /**
   * Location sets loaded wholesale by cacheEntireLocationSet. flushCache does not clear this set,
   * so membership alone does not mean the data is still in ls2seq2chunk2loc, and the checks below
   * test both.
   */
  private Set<LocationSet> fullCacheHasBeenDone = new HashSet<LocationSet>();
  
  DatabaseDAO dao;

  protected LocationCache(DatabaseDAO dao) {
    this.dao = dao;
    ls2seq2chunk2loc = new HashMap<LocationSet, Map<Sequence, Map<Integer, SoftReference<Location[]>>>>();
  }
  
  
  /**
   * returns the index in locationsWithoutUniqueID to start with next
   */
  private synchronized int processUpToNextChunk(Location[] locationsWithoutUniqueID, int[] finalIDs,
                                                int locationWithoutIDstartIndex, int currentIndex,
                                                Sequence currentSequence, LocationSet locationSet
                                                 
  ) throws SQLException {
      // Matches the sorted, still-unresolved inputs from locationWithoutIDstartIndex onward
      // against one chunk's cached locations. It writes each database ID into finalIDs at the
      // input's original position, which getLocationIDs stored in UNIQUE_ID. The scan through
      // locations never moves backward, so an input is found only if its match lies after the
      // previous input's match in the chunk array.
      Location[] locations = getLocations(currentIndex, locationSet, currentSequence);
      // The last chunk of a sequence is clipped to its length: a 1,200,000-base sequence gives
      // chunk 3 a stop of 1200000 rather than 1500000.
      int chunkStop = Math.min(currentSequence.getLength(), getChunkStop(currentIndex));
      for (int i = 0; i < locations.length; i++) {
        // Stop once the pending input starts beyond this chunk or lies on another sequence, and
        // let the caller move to that input's chunk. Sequences are compared by reference here.
        if(locationsWithoutUniqueID[locationWithoutIDstartIndex].getMin() > chunkStop
           || locationsWithoutUniqueID[locationWithoutIDstartIndex].getSequence() != currentSequence) {
          return locationWithoutIDstartIndex;
        }
        // A cached location that does not match the pending input is passed over, and the input
        // index stays put.
        if ( ! locationsWithoutUniqueID[locationWithoutIDstartIndex].sameAs(locations[i])) {
          continue; // skip
        }
        finalIDs[locationsWithoutUniqueID[locationWithoutIDstartIndex].getUNIQUE_ID()] = locations[i].getUNIQUE_ID();

        // then we keep going until no longer
        while(locationWithoutIDstartIndex + 1 != finalIDs.length
              && 
              locationsWithoutUniqueID[locationWithoutIDstartIndex].sameAs(locationsWithoutUniqueID[locationWithoutIDstartIndex + 1])
         ) {
          // Inputs are sorted, so identical inputs sit next to each other and all receive the ID
          // from one match. finalIDs.length equals the input count.
          locationWithoutIDstartIndex++;
          finalIDs[locationsWithoutUniqueID[locationWithoutIDstartIndex].getUNIQUE_ID()] = locations[i].getUNIQUE_ID();
        }

        // increment past the locationWithoutIDstartIndex that we just found 
        locationWithoutIDstartIndex++;

        // if we are done, stop
        if(locationWithoutIDstartIndex >= finalIDs.length) {
          return locationWithoutIDstartIndex;
        }
      }      
      // if we couldn't find it, throw an error
      if(locationsWithoutUniqueID[locationWithoutIDstartIndex].getMin() <= chunkStop
         &&
         locationsWithoutUniqueID[locationWithoutIDstartIndex].getSequence() == currentSequence) {

        // Reached when the chunk is exhausted but the pending input still falls in this chunk and
        // sequence, so no later pass could supply it. An empty chunk that contains an input leads
        // here directly.
        throw new SQLException("Could not find location in database: "
                               + locationsWithoutUniqueID[locationWithoutIDstartIndex].toString());        
      }
      // The pending input lies in a later chunk or on another sequence, and the caller resumes
      // from it.
      return locationWithoutIDstartIndex;
  }

  /**
   * Only the chunk map is cleared. Because cacheEntireLocationSet also checks containsKey, a
   * flushed set can be loaded wholesale again.
   */
  public synchronized void flushCache() {
    ls2seq2chunk2loc.clear(); 
  }
  
  /**
   * Loads every location of the set in one DAO call and returns true. It returns false without
   * loading when the set is gene-typed, is already fully cached and still present, or would push
   * the combined count past StaticSettings.MAX_NUMBER_OF_LOCS_TO_PRECACHE. The new per-sequence
   * map replaces any chunks cached for this set before.
   */
  public synchronized boolean cacheEntireLocationSet(final LocationSet locationSet) throws SQLException {
    if (locationSet.getLocationType() == LocationType.Gene) return false;
    
    if(fullCacheHasBeenDone.contains(locationSet) && ls2seq2chunk2loc.containsKey(locationSet)) {
      return false;
    }
    long count = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet);
    if(count > StaticSettings.MAX_NUMBER_OF_LOCS_TO_PRECACHE) {
      return false;
    }
    
    // Sums the counts of the other fully cached sets still present; sets removed by flushCache are
    // not counted. With a limit of 1,000,000, another cached set of 700,000 and this one of
    // 400,000, the check below returns false.
    int ttlCount = 0;
    for(LocationSet ls : fullCacheHasBeenDone) {
      if(!ls.equals(locationSet) && ls2seq2chunk2loc.containsKey(ls)) {
        ttlCount += DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
      }
    }
    
    if(ttlCount + count > StaticSettings.MAX_NUMBER_OF_LOCS_TO_PRECACHE) {
      return false;
    }
    // divide the locations up into a map
    List<Location> locs = dao.locations_GET_FROM_LOCATIONSET(locationSet);
    
    Map<Sequence, Map<Integer, List<Location>>> seq2chunk2loc = new HashMap<Sequence, Map<Integer, List<Location>>>();
    // Empty lists are created first for every chunk of every sequence in the set's sequence set.
    // Chunks holding no locations are therefore cached as empty arrays, and later lookups there do
    // not query the database.
    List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(locationSet.getSequenceSet());
    for(Sequence seq : seqs) {
      seq2chunk2loc.put(seq, new HashMap<Integer, List<Location>>());
      int[] indices = getChunkIndices(seq.getAsLocation());
      for (int i : indices) {
        seq2chunk2loc.get(seq).put(i, new ArrayList<Location>());
      }
    }
    // A location spanning several chunks is added to each of them, the same way the chunk loader
    // stores overlapping locations.
    for(Location loc : locs) {
      int[] indices = getChunkIndices(loc);
      for (int i : indices) {
        seq2chunk2loc.get(loc.getSequence()).get(i).add(loc);
      }
    }

    locs = null;
    // now add them to the cache
    Map<Sequence, Map<Integer, SoftReference<Location[]>>> cache = new HashMap<Sequence, Map<Integer,SoftReference<Location[]>>>();
    for(Sequence seq : seq2chunk2loc.keySet()) {
      Map<Integer, SoftReference<Location[]>> chunk2ref = new HashMap<Integer, SoftReference<Location[]>>();
      for(Integer chunk : seq2chunk2loc.get(seq).keySet()) {
        List<Location> chunkLocs = seq2chunk2loc.get(seq).get(chunk);
        chunk2ref.put(chunk, new SoftReference<Location[]>(chunkLocs.toArray(new Location[chunkLocs.size()])));
      }
      cache.put(seq, chunk2ref);
    }
    
    ls2seq2chunk2loc.put(locationSet, cache);
    fullCacheHasBeenDone.add(locationSet);
    return true;
  }
  
  /**
   * Resolves database IDs by loading the whole location set from DatabaseFetcher instead of chunk
   * by chunk. The input array is modified: each element's UNIQUE_ID is overwritten with its
   * original index, and the array is sorted in place. The returned IDs follow the caller's
   * original order.
   */
  public synchronized int[] getLocationIDsFromCompleteLocationSet(final LocationSet locationSet, final Location[] locationsWithoutUniqueID) throws SQLException {

    List<Location> locsWithID = DatabaseFetcher.getInstance().locations_GET(locationSet);
    
    for(int i = 0; i < locationsWithoutUniqueID.length; i++) {
      locationsWithoutUniqueID[i].setUNIQUE_ID(i);
    }
    int[] finalIDs = new int[locationsWithoutUniqueID.length];
    
    // Both sides are sorted so that a single forward merge pass can pair them.
    Arrays.sort(locationsWithoutUniqueID);
    Collections.sort(locsWithID);
    
    int i = 0;
    int numLocs = locsWithID.size();
    for(int j = 0; j < locationsWithoutUniqueID.length; j++) {
      // i is not advanced after a match, so duplicate inputs get the same ID. An input whose match
      // sorts before the current i is not found. Example: inputs [A, A, B] against database [A, B,
      // C] match A at i=0 twice, then advance to B at i=1.
      while (i < numLocs && ! locsWithID.get(i).sameAs(locationsWithoutUniqueID[j])) {
        i++;  
      } 
      if(i >= numLocs) { // so we never found a location
        throw new SQLException("Did not find one or more Locations in database (e.g. " + locationsWithoutUniqueID[j] + ")!");
      } else {
        finalIDs[locationsWithoutUniqueID[j].getUNIQUE_ID()] = locsWithID.get(i).getUNIQUE_ID();       
      }
    }    
    
    return finalIDs;
  }

  /**
   * Resolves database IDs chunk by chunk through the cache. It has the same side effects as
   * getLocationIDsFromCompleteLocationSet: UNIQUE_ID is overwritten with the original index and
   * the array is sorted in place. An input with no match makes processUpToNextChunk throw
   * SQLException.
   */
  public synchronized int[] getLocationIDs(final LocationSet locationSet, final Location[] locationsWithoutUniqueID) throws SQLException {
       
    for(int i = 0; i < locationsWithoutUniqueID.length; i++) {
      locationsWithoutUniqueID[i].setUNIQUE_ID(i);
    }
                          
    Arrays.sort(locationsWithoutUniqueID);
    
    int[] finalLocations = new int[locationsWithoutUniqueID.length];
    
    // if there are no locations, return;
    if (locationsWithoutUniqueID.length == 0) {
      return finalLocations;
      
    }

    // Start with the chunk containing the first sorted input's min.
    int currentIndex = getChunkIndices(locationsWithoutUniqueID[0])[0];  
    Sequence currentLocation = locationsWithoutUniqueID[0].getSequence();
    int locationWithoutIDstartIndex = 0;
      
    // Each pass returns the index of the first input it did not handle. The loop ends once that
    // equals the input count; otherwise it jumps straight to that input's chunk and sequence,
    // skipping chunks that hold no inputs.
    while( (locationWithoutIDstartIndex = processUpToNextChunk(locationsWithoutUniqueID, finalLocations,
                                                        locationWithoutIDstartIndex, currentIndex, 
                                                        currentLocation, locationSet)) 
                                                        != locationsWithoutUniqueID.length
                                                        
    ) {
      
      currentIndex = getChunkIndices(locationsWithoutUniqueID[locationWithoutIDstartIndex])[0];
      currentLocation = locationsWithoutUniqueID[locationWithoutIDstartIndex].getSequence();
                      
    }
            
    return finalLocations;
    
  }

 

  /**
   * Searches only the chunk holding the query's min and returns the first cached location that is
   * sameAs the query, or null.
   */
  public synchronized Location findLocation(LocationSet locationSet, Location locationWithoutUniqueID) throws SQLException {

    int chunkIndex = getChunkIndices(locationWithoutUniqueID)[0];
    
     for(Location location : getLocations(chunkIndex, locationSet, locationWithoutUniqueID.getSequence())) {
       if(location.sameAs(locationWithoutUniqueID)) {
         return location;
       }
     }
     return null;
  }


  /**
   * Collects the set's locations on the query's sequence that pass containsLocationIgnoreStrand
   * with the given criterion, visiting every chunk the query spans.
   */
  public synchronized List<Location> getLocations(final LocationSet locationSet, final Location queryLocation, final LocationOverlapCriterion criterion) throws SQLException {
    final int queryMin = queryLocation.getMin();
    final int queryMax = queryLocation.getMax();
    
    List<Location> finalLocations = new ArrayList<Location>();
    
    int[] chunkIndices = getChunkIndices(queryLocation);
    for(int chunkIndex = 0; chunkIndex < chunkIndices.length; chunkIndex++) {
      Location[] locations = getLocations(chunkIndices[chunkIndex], locationSet, queryLocation.getSequence());     
      // chunkStart lets later chunks drop locations already seen. A location at 499000–501000 is
      // stored in chunks 1 and 2, and in chunk 2 its min is below 500001, so only chunk 1 adds it.
      int chunkStart = getChunkStart(chunkIndices[chunkIndex]);
      // Scanning stops at the first location whose min exceeds queryMax, and locations whose max
      // is below queryMin are skipped.
      for (int pos = 0; pos < locations.length && locations[pos].getMin() <= queryMax; pos++) {

          if (locations[pos].getMax() < queryMin) {
            continue;
          }

          if (queryLocation.containsLocationIgnoreStrand(locations[pos], criterion)) {
            // when adding in chunk after first one, drop if possible before chunk start...
            if(chunkIndex == 0 || locations[pos].getMin() >= chunkStart) 
            finalLocations.add(locations[pos]);
            continue;
          }
      }
    }
    return finalLocations;
  }
  
  /**
   * Returns the locations overlapping one chunk of seq, creating the nested maps for the set and
   * sequence as needed. It loads from the DAO on a miss and returns the cached array itself.
   */
  private synchronized Location[] getLocations(int chunkIndex, final LocationSet locationSet, Sequence seq) throws SQLException {
    final int chrLength = seq.getLength();    
    Location chunkLocation = new Location(getChunkStart(chunkIndex), Math.min(chrLength, getChunkStop(chunkIndex)), true, seq);
    
    // here we are just making sure our maps have something to store the locs in
    if (! ls2seq2chunk2loc.containsKey(locationSet)) {
      ls2seq2chunk2loc.put(locationSet, new HashMap<Sequence, Map<Integer, SoftReference<Location[]>>>());
    }
    if (! ls2seq2chunk2loc.get(locationSet).containsKey(seq)) {
      ls2seq2chunk2loc.get(locationSet).put(seq, new HashMap<Integer, SoftReference<Location[]>>());
    }
    Map<Integer, SoftReference<Location[]>> chunkIndex2cache = ls2seq2chunk2loc.get(locationSet).get(seq);
    
    // now get and store the locations
    Location[] locations;
    if ( ! chunkIndex2cache.containsKey(chunkIndex)) {
      locations = dao.locations_GET_THAT_OVERLAP_WITH_REGION_USING_BINS(locationSet, chunkLocation);
      chunkIndex2cache.put(chunkIndex, new SoftReference<Location[]>(locations));
    } else {
      SoftReference<Location[]> ref = chunkIndex2cache.get(chunkIndex);
      // A cleared soft reference counts as a miss: the chunk is reloaded and a fresh reference is
      // stored.
      if ((locations = ref.get()) == null) {
        locations = dao.locations_GET_THAT_OVERLAP_WITH_REGION_USING_BINS(locationSet, chunkLocation);
        chunkIndex2cache.put(chunkIndex, new SoftReference<Location[]>(locations));
      }
    }
    return locations;
  }


  private static int[] getChunkIndices(Location queryLocation) {
    // Example: min 500000 gives 499999/500000+1 = 1 and max 500001 gives 2, so the result is [1,
    // 2].
    int firstIndex = (int) Math.floor((queryLocation.getMin() - 1) / CACHE_CHUNK_SIZE + 1);
    int lastIndex = (int) Math.floor((queryLocation.getMax() - 1) / CACHE_CHUNK_SIZE + 1);  
    
    int[] result = new int[lastIndex - firstIndex + 1];
    for(int i = firstIndex; i <= lastIndex; i++) {
      result[i - firstIndex] = i;
    }
    return result;
  }


  /**
   * First base of a chunk, counted from 1; chunk 3 starts at 1000001.
   */
  private static int getChunkStart(int chunkIndex) {
      return (chunkIndex - 1) * CACHE_CHUNK_SIZE + 1;
  }


  /**
   * Last base of a chunk before clipping to the sequence length; chunk 3 ends at 1500000.
   */
  private static int getChunkStop(int chunkIndex) {
      return chunkIndex * CACHE_CHUNK_SIZE;
  }

}
