/*
 * Keeps an in-memory singleton index of annotation objects: data types, sequence sets with their
 * sequences, location sets, project annos, data sets and tiled sets. Database import and deletion
 * callbacks keep the index current by forwarding to the add and remove methods. Each sequence set
 * must be added first, because sequenceSet_ADD creates the empty per-set buckets that the other
 * adds and lookups read. Tiled location sets and tiled data sets live in their own maps, so most
 * scans cover only non-tiled objects, while the name and ID lookups search both. Accessors that
 * return collections build new ones, so callers can change them without touching the index.
 */
package annotations.indices;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.motifs.ScorableSeq;

import gui.interfaces.DatabaseDeletionListener;
import gui.interfaces.DatabaseImportListener;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import settings.GlobalSettings;

/**
 * The AnnoIndex class is meant
 * to import/export data to/from the cache.
 */
public class AnnoIndex implements DatabaseDeletionListener, DatabaseImportListener {
	
	/**
	 * Every data type known to the index, held in one flat set rather than keyed by sequence set.
	 */
	private final Set<DataType> dataTypes;
	
	/**
	 * Registered sequence sets; membership here gates adding sequences, location sets and project
	 * annos.
	 */
	private final Set<SequenceSet> sequenceSets;
	
	/**
	 * Sequences grouped by their owning sequence set; each bucket is created in sequenceSet_ADD.
	 */
	private final Map<SequenceSet, Set<Sequence>> ss2seqs;
	
	/**
	 * Non-tiled location sets per sequence set; locationSet_ADD sends Tiled ones to
	 * ss2tiledLocSets instead.
	 */
	private final Map<SequenceSet, Set<LocationSet>> ss2locationSets;
	
	/**
	 * Project annos per sequence set; filled by projectAnno_ADD.
	 */
	private final Map<SequenceSet, Set<ProjectAnno>> ss2projectAnnos;
	
	/**
	 * Data sets whose location set is not Tiled, per sequence set; tiled ones go to
	 * ss2tiledDataSets.
	 */
	private final Map<SequenceSet, Set<DataSet>> ss2dataSets;
	
	/**
	 * Sequences of all sets keyed by UNIQUE_ID, so sequence_GET_BY_ID needs no scan; filled by
	 * sequence_ADD and emptied by sequence_REMOVE.
	 */
	private final Map<Integer, Sequence> id2seq;
	
	/**
	 * One TiledSet per location set; adding another for the same location set replaces the earlier
	 * one.
	 */
	private final Map<LocationSet, TiledSet> ls2tiled;
	
	/**
	 * Data sets on Tiled location sets, per sequence set.
	 */
	private final Map<SequenceSet, Set<DataSet>> ss2tiledDataSets;
	
	/**
	 * Tiled location sets, per sequence set.
	 */
	private final Map<SequenceSet, Set<LocationSet>> ss2tiledLocSets;
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AnnoIndex singleton;
	
	// DataSet methods
	// Mutators
	public boolean dataSet_ADD (DataSet dataSet) {
		// A single containsKey check covers both target maps because sequenceSet_ADD creates the
		// tiled and non-tiled buckets together. The return is false when the sequence set is
		// unregistered or the data set is already in its bucket.
		if (ss2dataSets.containsKey(dataSet.getSequenceSet())) {
			// The data set's location type decides the bucket: Tiled goes to the tiled map, every
			// other type goes to the ordinary one.
			if (dataSet.getLocationSet().getLocationType() == LocationType.Tiled) {
				return ss2tiledDataSets.get(dataSet.getSequenceSet()).add(dataSet);
			} else {
				return ss2dataSets.get(dataSet.getSequenceSet()).add(dataSet);
			}
		}
		return false;
	}
	// Accessors
	public Set<DataSet> dataSet_GET_ALL (boolean includeGlobal) {
		Set<DataSet> dsSet = new HashSet<DataSet>();
		if (includeGlobal) {
			for (SequenceSet ss:ss2dataSets.keySet()) {
				dsSet.addAll(ss2dataSets.get(ss));
			}
		} else {
			for (SequenceSet ss:ss2dataSets.keySet()) {
				for (DataSet ds:ss2dataSets.get(ss)) {
					if (!ds.isGlobal()) {
						dsSet.add(ds);
					}
				}
			}
		}
		return dsSet;
	}
	/**
	 * Searches the tiled and non-tiled data sets of every registered sequence set. It returns null
	 * both when no name matches and as soon as a second match turns up. For example, two data sets
	 * named "x" in different sequence sets give null.
	 */
	public DataSet dataSet_GET_FOR_NAME_IF_UNIQUE(String name) {
		DataSet hit = null;
		for (SequenceSet ss : sequenceSets) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getName().equals(name)) {
					if (hit != null) {
						return null;
					} else {
						hit = ds;
					}
				}
			}
			for (DataSet ds:ss2tiledDataSets.get(ss)) {
				if (ds.getName().equals(name)) {
					if (hit != null) {
						return null;
					} else {
						hit = ds;
					}
				}
			}
		}
		return hit;
	}
	/**
	 * Returns a copy of the non-tiled bucket; an unknown sequence set gives an empty set rather
	 * than null.
	 */
	public Set<DataSet> dataSet_GET_ALL_FOR_SEQUENCESET(SequenceSet ss) {
		if (ss2dataSets.containsKey(ss)) {
			return new HashSet<DataSet>(ss2dataSets.get(ss));
		} else {
			return new HashSet<DataSet>();
		}
	}
	/**
	 * All non-tiled data sets, sorted by DataSet's natural order.
	 */
	public List<DataSet> dataSet_GET_ALL_ORDERED() {
		List<DataSet> finalList = new ArrayList<DataSet>();
		for (SequenceSet ss:ss2dataSets.keySet()) {
			finalList.addAll(ss2dataSets.get(ss));
		}
		Collections.sort(finalList);
		return finalList;
	}
	/**
	 * Sorted copy of one sequence set's non-tiled data sets; empty for an unknown set.
	 */
	public List<DataSet> dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(SequenceSet ss) {
		if (ss2dataSets.containsKey(ss)) {
			List<DataSet> list = new ArrayList<DataSet>(ss2dataSets.get(ss));
			Collections.sort(list);
			return list;
		} else {
			return new ArrayList<DataSet>();
		}
	}
	/**
	 * Keeps the project's non-global data sets, matched by object identity, plus global ones only
	 * when includeGlobal is set. Tiled data sets are not considered.
	 */
	public Set<DataSet> dataSet_GET_FOR_PROJECTANNO(ProjectAnno projectAnno, boolean includeGlobal) {
		if (ss2dataSets.containsKey(projectAnno.getSequenceSet())) {
			Set<DataSet> dataSets = new HashSet<DataSet>();
			for (DataSet ds:ss2dataSets.get(projectAnno.getSequenceSet())) {
				if ((includeGlobal && ds.isGlobal()) || (!ds.isGlobal() && ds.getProjectAnno() == projectAnno)) {
					dataSets.add(ds);
				}
			}
			return dataSets;
		}
		return new HashSet<DataSet>();
	}
	/**
	 * Groups every non-tiled data set, globals included, by its location set; only location sets
	 * that have a data set get a key.
	 */
	public Map<LocationSet, Set<DataSet>> dataSet_GET_LOCATIONSET_MAP() {
		Map<LocationSet, Set<DataSet>> ls2ds = new HashMap<LocationSet, Set<DataSet>>();
		for (DataSet ds:dataSet_GET_ALL(true)) {
			LocationSet ls = ds.getLocationSet();
			if (!ls2ds.containsKey(ls)) {
				ls2ds.put(ls, new HashSet<DataSet>());
			}
			ls2ds.get(ls).add(ds);
		}
		return ls2ds;
	}
	/**
	 * Regroups the non-tiled data sets by sequence set. Unlike ss2dataSets, sequence sets with no
	 * data sets get no key here.
	 */
	public Map<SequenceSet, Set<DataSet>> dataSet_GET_SEQUENCESET_MAP() {
		Map<SequenceSet, Set<DataSet>> ss2ds = new HashMap<SequenceSet, Set<DataSet>>();
		for (DataSet ds:dataSet_GET_ALL(true)) {
			SequenceSet ss = ds.getSequenceSet();
			if (!ss2ds.containsKey(ss)) {
				ss2ds.put(ss, new HashSet<DataSet>());
			}
			ss2ds.get(ss).add(ds);
		}
		return ss2ds;
	}
	/**
	 * Matches the location set by identity (==), so only the exact instance held by a data set
	 * matches.
	 */
	public Set<DataSet> dataSet_GET_FOR_LOCATIONSET(LocationSet locationSet, boolean includeGlobal) {
		Set<DataSet> dsSet = new HashSet<DataSet>();
		for (SequenceSet ss:ss2dataSets.keySet()) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getLocationSet() == locationSet) {
					if (includeGlobal || (!ds.isGlobal())) {
						dsSet.add(ds);
					}
				}
			}
		}
		return dsSet;
	}
	/**
	 * Same result as dataSet_GET_ALL_FOR_SEQUENCESET: a copy of the non-tiled bucket, or an empty
	 * set.
	 */
	public Set<DataSet> dataSet_GET_FOR_SEQUENCESET(SequenceSet ss) {
		if (ss2dataSets.containsKey(ss)) {
			return new HashSet<DataSet>(ss2dataSets.get(ss));
		} else {
			return new HashSet<DataSet>();
		}
	}
	public List<DataSet> dataSet_GET_FOR_SEQUENCESET_ORDERED(SequenceSet ss) {
		List<DataSet> ordered = new ArrayList<DataSet>();
		if (ss2dataSets.containsKey(ss)) {
			ordered.addAll(ss2dataSets.get(ss));
			Collections.sort(ordered);
		}
		return ordered;
	}
	/**
	 * Same filter as dataSet_GET_FOR_LOCATIONSET, with the result sorted.
	 */
	public List<DataSet> dataSet_GET_FOR_LOCATIONSET_ORDERED(LocationSet locationSet, boolean includeGlobal) {
		List<DataSet> dsList = new ArrayList<DataSet>();
		for (SequenceSet ss:ss2dataSets.keySet()) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getLocationSet() == locationSet) {
					if (includeGlobal || (!ds.isGlobal())) {
						dsList.add(ds);
					}
				}
			}
		}
		Collections.sort(dsList);
		return dsList;
	}
	/**
	 * Linear scan of both buckets of each sequence set; returns the first data set with the ID, or
	 * null.
	 */
	public DataSet dataSet_GET_BY_ID(int ID) {
		for (SequenceSet ss:ss2dataSets.keySet()) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getUNIQUE_ID() == ID) {
					return ds;
				}
			}
			for (DataSet ds:ss2tiledDataSets.get(ss)) {
				if (ds.getUNIQUE_ID() == ID) {
					return ds;
				}
			}
		}
		return null;
	}
	/**
	 * A data set is kept only when its data type's value type and its location set (by identity)
	 * both match.
	 */
	public List<DataSet> dataSet_GET_FOR_VALUETYPE_LOCATIONSET_ORDERED(ValueType valueType, LocationSet locationSet, boolean includeGlobal) {
		List<DataSet> dsList = new ArrayList<DataSet>();
		for (SequenceSet ss:ss2dataSets.keySet()) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getDataType().getValueType() == valueType && ds.getLocationSet() == locationSet) {
					if (includeGlobal || (!ds.isGlobal())) {
						dsList.add(ds);
					}
				}
			}
		}
		Collections.sort(dsList);
		return dsList;
	}
	/**
	 * Compares the data type by identity; tiled data sets are not scanned.
	 */
	public Set<DataSet> dataSet_GET_FOR_DATATYPE(DataType dataType, boolean includeGlobal) {
		Set<DataSet> dsSet = new HashSet<DataSet>();
		for (SequenceSet ss:ss2dataSets.keySet()) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getDataType() == dataType) {
					if (includeGlobal || (!ds.isGlobal())) {
						dsSet.add(ds);
					}
				}
			}
		}
		return dsSet;
	}
	/**
	 * Checks the name against tiled and non-tiled data sets of every registered sequence set.
	 */
	public boolean dataSet_CHECK_IF_NAME_IS_TAKEN(String name) {
		for (SequenceSet ss : sequenceSets) {
			for (DataSet ds:ss2dataSets.get(ss)) {
				if (ds.getName().equals(name)) {
					return true;
				}
			}
			for (DataSet ds:ss2tiledDataSets.get(ss)) {
				if (ds.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A name counts as taken for a tiled set if any data set or any location set, tiled or not,
	 * already uses it.
	 */
	public boolean tiledSet_CHECK_IF_NAME_IS_TAKEN(String name) {
		if (dataSet_CHECK_IF_NAME_IS_TAKEN(name)) {
			return true;
		}
		if (locationSet_GET_BY_NAME(name) != null) {
			return true;
		}
		return false;
	}
	public DataSet dataSet_GET_FOR_NAME_AND_PROJECTANNO(String name, ProjectAnno projectAnno, boolean includeGlobal) {
		// With no project, only global data sets can match, and only when includeGlobal is true;
		// otherwise the result is null.
		if (projectAnno == null) {
			if (includeGlobal) {
				for (SequenceSet ss:ss2dataSets.keySet()) {
					for (DataSet ds:ss2dataSets.get(ss)) {
						if (ds.isGlobal()) {
							if (ds.getName().equals(name)) {
								return ds;
							}
						}
					}
					for (DataSet ds:ss2tiledDataSets.get(ss)) {
						if (ds.isGlobal()) {
							if (ds.getName().equals(name)) {
								return ds;
							}
						}
					}
				}
			}
			return null;
		} else {
			// With a project, only that project's sequence set is searched, non-tiled first, then
			// tiled. The first data set with the name that either belongs to this project or is
			// global while includeGlobal is set is returned.
			SequenceSet ss = projectAnno.getSequenceSet();
			if (ss2dataSets.containsKey(ss)) {
				for (DataSet dataSet:ss2dataSets.get(ss)) {
					if (dataSet.getName().equals(name)) {
						if ((includeGlobal && dataSet.isGlobal()) || dataSet.getProjectAnno() == projectAnno) {
							return dataSet;
						}
					}
				}
				for (DataSet dataSet:ss2tiledDataSets.get(ss)) {
					if (dataSet.getName().equals(name)) {
						if ((includeGlobal && dataSet.isGlobal()) || dataSet.getProjectAnno() == projectAnno) {
							return dataSet;
						}
					}
				}
			}
		}
		return null;
	}
	// Destructor methods
	private boolean dataSet_REMOVE (DataSet dataSet) {
		boolean found = false;
		if (ss2dataSets.containsKey(dataSet.getSequenceSet())) {
			found =  ss2dataSets.get(dataSet.getSequenceSet()).remove(dataSet);
		}
		if (ls2tiled.containsKey(dataSet.getLocationSet())) {
			ls2tiled.remove(dataSet.getLocationSet());
		}
		if (ss2tiledDataSets.containsKey(dataSet.getSequenceSet())) {
			ss2tiledDataSets.get(dataSet.getSequenceSet()).remove(dataSet);
		}
		return found;
	}
	
	// DataType methods
	// Mutators
	public boolean dataType_ADD (DataType dataType) {
		return dataTypes.add(dataType);
	}
	// Accessors
	public Set<DataType> dataTypes_GET_ALL() {
		return new HashSet<DataType>(dataTypes);
	}
	/**
	 * Copies the set before sorting, so the field's contents are never reordered or exposed.
	 */
	public List<DataType> dataTypes_GET_ALL_ORDERED() {
		List<DataType> dataTypes = new ArrayList<DataType>(dataTypes_GET_ALL());
		Collections.sort(dataTypes);
		return dataTypes;
	}
	/**
	 * Keeps data types whose value type is in the given collection; an empty collection yields an
	 * empty list.
	 */
	public List<DataType> dataTypes_GET_FOR_TYPES_ORDERED(Collection<ValueType> types) {
		List<DataType> culledDataTypes = new ArrayList<DataType>();
		for (DataType dt:dataTypes) {
			if (types.contains(dt.getValueType())) {
				culledDataTypes.add(dt);
			}
		}
		Collections.sort(culledDataTypes);
		return culledDataTypes;
	}
	/**
	 * Single-value form of dataTypes_GET_FOR_TYPES_ORDERED.
	 */
	public List<DataType> dataTypes_GET_FOR_TYPE_ORDERED(ValueType valueType) {
		List<DataType> culledDataTypes = new ArrayList<DataType>();
		for (DataType dt:dataTypes) {
			if (dt.getValueType() == valueType) {
				culledDataTypes.add(dt);
			}
		}
		Collections.sort(culledDataTypes);
		return culledDataTypes;
	}
	/**
	 * Linear scan; null when no data type has the ID.
	 */
	public DataType dataType_GET_BY_ID(int UNIQUE_ID) {
		for (DataType dt:dataTypes) {
			if (dt.getUNIQUE_ID() == UNIQUE_ID) {
				return dt;
			}
		}
		return null;
	}
	/**
	 * First data type whose name equals the given one, or null.
	 */
	public DataType dataType_GET_BY_NAME(String name) {
		for (DataType dt:dataTypes) {
			if (dt.getName().equals(name)) {
				return dt;
			}
		}
		return null;
	}
	// Destructor methods
	private boolean dataType_REMOVE (DataType dataType) {
		return dataTypes.remove(dataType);
	}
	
	// SequenceSet methods
	// Check methods
	public boolean sequenceSet_CONTAINS_BY_NAME(String name) {
		for (SequenceSet ss:sequenceSets) {
			if (ss.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Matches by name within the sequence's own set, not by identity, so a different Sequence
	 * object with the same name in the same set also returns true.
	 */
	public boolean sequenceSet_CONTAINS_BY_SEQUENCE(Sequence seq) {
		if (!ss2seqs.containsKey(seq.getSequenceSet())) {
			return false;
		}
		for (Sequence s:ss2seqs.get(seq.getSequenceSet())) {
			if (s.getName().equals(seq.getName())) {
				return true;
			}
		}
		return false;
	}
	// Accessor methods
	public Set<SequenceSet> sequenceSets_GET_ALL() {
		return new HashSet<SequenceSet>(sequenceSets);
	}
	public List<SequenceSet> sequenceSets_GET_ALL_ORDERED() {
		List<SequenceSet> l = new ArrayList<SequenceSet>(sequenceSets);
		Collections.sort(l);
		return l;
	}
	public SequenceSet sequenceSet_GET_BY_NAME(String name) {
		for (SequenceSet ss:sequenceSets) {
			if (ss.getName().equals(name)) {
				return ss;
			}
		}
		return null;
	}
	public List<SequenceSet> sequenceSet_GET_BY_SPECIES(Species sp) {
		List<SequenceSet> matches = new ArrayList<SequenceSet>();
		for (SequenceSet ss:sequenceSets) {
			if (ss.getSpecies() == sp) {
				matches.add(ss);
			}
		}
		return matches;
	}
	public SequenceSet sequenceSet_GET_BY_ID(int UNIQUE_ID) {
		for (SequenceSet ss:sequenceSets) {
			if (ss.getUNIQUE_ID() == UNIQUE_ID) {
				return ss;
			}
		}
		return null;
	}
	/**
	 * Returns -1 for an unregistered set and 0 for a registered set with no sequences. Each length
	 * is widened to long before summing, so two sequences of 2,000,000,000 bases total
	 * 4,000,000,000 without int overflow.
	 */
	public long sequenceSet_GET_BASE_PAIR_COUNT(SequenceSet ss) {
		if (!ss2seqs.containsKey(ss)) {
			return -1L;
		}
		long count = 0L;
		for (Sequence ca:ss2seqs.get(ss)) {
			count += (long)ca.getLength();
		}
		return count;
	}
	// Mutator methods
	public boolean sequenceSet_ADD(SequenceSet sequenceSet) {
		if (sequenceSets.contains(sequenceSet)) {
			return false;
		} else {
			sequenceSets.add(sequenceSet);
			ss2seqs.put(sequenceSet, new HashSet<Sequence>());
			ss2locationSets.put(sequenceSet, new HashSet<LocationSet>());
			ss2projectAnnos.put(sequenceSet, new HashSet<ProjectAnno>());
			ss2dataSets.put(sequenceSet, new HashSet<DataSet>());
			ss2tiledLocSets.put(sequenceSet, new HashSet<LocationSet>());
			ss2tiledDataSets.put(sequenceSet, new HashSet<DataSet>());
			return true;
		}
	}
	// Destructor methods
	private boolean sequenceSet_REMOVE(SequenceSet ss) {
		if (!sequenceSets.contains(ss)) {
			return false;
		} else {
			sequenceSets.remove(ss);
			ss2seqs.remove(ss);
			ss2locationSets.remove(ss);
			ss2projectAnnos.remove(ss);
			ss2dataSets.remove(ss);
			ss2tiledDataSets.remove(ss);
			ss2tiledLocSets.remove(ss);
			return true;
		}
	}
	
	
	// Sequence methods
	// Modifier methods
	public boolean sequence_ADD (Sequence seq) {
		// Unlike the other adds, an unregistered sequence set throws AssertionError instead of
		// returning false.
		if (!sequenceSets.contains(seq.getSequenceSet())) {
			throw new AssertionError();
		} else {
			boolean ok =  ss2seqs.get(seq.getSequenceSet()).add(seq);
			// The ID entry is written even when the set already held an equal sequence, replacing
			// any sequence stored under that ID.
			id2seq.put(seq.getUNIQUE_ID(), seq);
			return ok;
		}
	}
	// Destructor methods
	private boolean sequence_REMOVE(Sequence seq) {
		SequenceSet ss = seq.getSequenceSet();
		if (sequenceSets.contains(ss)) {
			if (id2seq.containsKey(seq.getUNIQUE_ID())) {
				id2seq.remove(seq.getUNIQUE_ID());
				return ss2seqs.get(ss).remove(seq);
			} else {
				throw new AssertionError();
			}
		} else {
			return false;
		}
	}
	// Accessor methods
	public Map<SequenceSet, Set<Sequence>> sequences_GET_SEQUENCESET_MAP() {
		Map<SequenceSet, Set<Sequence>> ss2seqCopy = new HashMap<SequenceSet, Set<Sequence>>();
		for (SequenceSet ss:ss2seqs.keySet()) {
			ss2seqCopy.put(ss, new HashSet<Sequence>((ss2seqs.get(ss))));
		}
		return ss2seqCopy;
	}
	public Sequence sequence_GET_BY_ID(int UNIQUE_ID) {
		return id2seq.get(UNIQUE_ID);
	}
	/**
	 * Exact name match within one set; null if the set is unregistered or no sequence has the
	 * name.
	 */
	public Sequence sequence_GET_BY_NAME (String name, SequenceSet ss) {
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				if (seq.getName().equals(name)) {
					return seq;
				}
			}
		}
		return null;
	}
	/**
	 * If two sequences share a name, the one iterated last wins, and HashSet order is unspecified.
	 */
	public Map<String, Sequence> sequence_GET_NAME2SEQ_MAP(SequenceSet ss) {
		Map<String, Sequence> name2seq = new HashMap<String, Sequence>();
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				name2seq.put(seq.getName(), seq);
			}
		}
		return name2seq;
	}
	/**
	 * Adds upper-case aliases on top of the exact names. An alias is added only when the
	 * upper-case form differs from the name, is not itself an exact name, and belongs to exactly
	 * one sequence. For example, "chr1" adds "CHR1", but "chrM" and "ChrM" together add no "CHRM".
	 */
	public Map<String, Sequence> sequence_GET_NAME2SEQ_WITH_UPPERCASE_MAP(SequenceSet ss) {
		Map<String, Sequence> name2seq = new HashMap<String, Sequence>();
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				name2seq.put(seq.getName(), seq);
			}
		}
		// Candidates are gathered per upper-case form first, so that ambiguous aliases can be
		// found before any is added.
		Map<String, List<Sequence>> ucNames2seq = new HashMap<String, List<Sequence>>();
		for (String name:name2seq.keySet()) {
			String ucName = name.toUpperCase();
			if (!name.equals(ucName) && !name2seq.containsKey(ucName)) {
				if (!ucNames2seq.containsKey(ucName)) {
					ucNames2seq.put(ucName,  new ArrayList<Sequence>());
				}
				ucNames2seq.get(ucName).add(name2seq.get(name));
			}
		}
		for (String ucName:ucNames2seq.keySet()) {
			if (ucNames2seq.get(ucName).size() == 1) {
				name2seq.put(ucName, ucNames2seq.get(ucName).get(0));
			}
		}
		return name2seq;
	}
	/**
	 * The local id2seq shadows the field and holds only this set's sequences.
	 */
	public Map<Integer, Sequence> sequences_GET_ID2SEQUENCE (SequenceSet ss) {
		Map<Integer, Sequence> id2seq = new HashMap<Integer, Sequence>();
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				id2seq.put(seq.getUNIQUE_ID(), seq);
			}
		}
		return id2seq;
	}
	/**
	 * Copy of one set's sequences; empty for an unregistered set.
	 */
	public Set<Sequence> sequences_GET_BY_SEQUENCESET (SequenceSet ss) {
		Set<Sequence> seqSet = new HashSet<Sequence>();
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				seqSet.add(seq);
			}
		}
		return seqSet;
	}
	/**
	 * Sorted by Sequence's natural order; empty for an unregistered set.
	 */
	public List<Sequence> sequences_GET_ORDERED(SequenceSet ss) {
		List<Sequence> seqList = new ArrayList<Sequence>();
		if (sequenceSets.contains(ss)) {
			for (Sequence seq:ss2seqs.get(ss)) {
				seqList.add(seq);
			}
		}
		Collections.sort(seqList);
		return seqList;
	}
	/**
	 * Sequences of every registered set merged into one sorted list.
	 */
	public List<Sequence> sequences_GET_ALL_ORDERED() {
		List<Sequence> seqList = new ArrayList<Sequence>();
		for (SequenceSet ss:ss2seqs.keySet()) {
			seqList.addAll(ss2seqs.get(ss));
		}
		Collections.sort(seqList);
		return seqList;	
	}
	public Set<Sequence> sequences_GET_ALL() {
		Set<Sequence> seqSet = new HashSet<Sequence>();
		for (SequenceSet ss:ss2seqs.keySet()) {
			seqSet.addAll(ss2seqs.get(ss));
		}
		return seqSet;	
	}
	/**
	 * Builds one Location per sequence, passing its ID, 1, its length, true and the sequence
	 * itself, then sorts them. Only this method synchronizes on the index instance.
	 */
	public synchronized List<Location> sequences_GET_AS_LOCATIONS(SequenceSet sequenceSet) throws SQLException {
		List<Location> locs = new ArrayList<Location>();
		Set<Sequence> seqs = sequences_GET_BY_SEQUENCESET(sequenceSet);
		for (Sequence seq:seqs) {
			locs.add(new Location(seq.getUNIQUE_ID(), 1, seq.getLength(), true, seq));
		}
		Collections.sort(locs);
		return locs;
	}
	// LocationSet methods
	// Mutator methods
	public boolean locationSet_ADD (LocationSet locationSet) {
		// Tiled location sets go to the tiled bucket and all others to ss2locationSets; false for
		// an unregistered sequence set or a duplicate.
		SequenceSet ss = locationSet.getSequenceSet();
		if (sequenceSets.contains(ss)) {
			if (locationSet.getLocationType() == LocationType.Tiled) {
				return ss2tiledLocSets.get(ss).add(locationSet);
			} else {
				// The first Gene location set added to a sequence set that has no preferred gene
				// set becomes its preferred one. This runs before the add, so it happens even when
				// the add returns false for a duplicate.
				if (locationSet.getLocationType() == LocationType.Gene) {
					if (GlobalSettings.getInstance().getPreferredGeneSet(ss) == null) {
						GlobalSettings.getInstance().setPreferredGeneSet(locationSet);
					}
				}
				return ss2locationSets.get(ss).add(locationSet);
			}
		}
		return false;
	}
	// Destructor methods
	private boolean locationSet_REMOVE(LocationSet locationSet) {
		SequenceSet ss = locationSet.getSequenceSet();
		boolean found = false;
		if (sequenceSets.contains(ss)) {
			found = ss2locationSets.get(ss).remove(locationSet);
		}
		if (ls2tiled.containsKey(locationSet)) {
			ls2tiled.remove(locationSet);
		}
		if (ss2tiledLocSets.containsKey(locationSet.getSequenceSet())) {
			ss2tiledLocSets.get(locationSet.getSequenceSet()).remove(locationSet);
		}
		return found;
	}
	// Accessors methods
	public Set<LocationSet> locationSet_GET_BY_SEQUENCESET(SequenceSet ss) {
		Set<LocationSet> lsSet = new HashSet<LocationSet>();
		if (sequenceSets.contains(ss)) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				lsSet.add(ls);
			}
		}
		return lsSet;
	}
	/**
	 * Searches non-tiled, then tiled location sets; with duplicate names, the one found first
	 * depends on HashMap iteration order.
	 */
	public LocationSet locationSet_GET_BY_NAME(String name) {
		for (SequenceSet ss:ss2locationSets.keySet()) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (ls.getName().equals(name)) {
					return ls;
				}
			}
			for (LocationSet ls:ss2tiledLocSets.get(ss)) {
				if (ls.getName().equals(name)) {
					return ls;
				}
			}
		}
		return null;
	}
	/**
	 * Same two-bucket scan as locationSet_GET_BY_NAME, keyed on the ID.
	 */
	public LocationSet locationSet_GET_BY_ID(int UNIQUE_ID) {
		for (SequenceSet ss:ss2locationSets.keySet()) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (ls.getUNIQUE_ID() == UNIQUE_ID) {
					return ls;
				}
			}
			for (LocationSet ls:ss2tiledLocSets.get(ss)) {
				if (ls.getUNIQUE_ID() == UNIQUE_ID) {
					return ls;
				}
			}
		}
		return null;
	}
	/**
	 * Only non-tiled sets are scanned, so asking for LocationType.Tiled always gives an empty
	 * list.
	 */
	public List<LocationSet> locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(SequenceSet ss, LocationType locationType) {
		List<LocationSet> lsSet = new ArrayList<LocationSet>();
		if (ss2locationSets.containsKey(ss)) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (ls.getLocationType() == locationType) {
					lsSet.add(ls);
				}
			}
		}
		Collections.sort(lsSet);
		return lsSet;
	}
	/**
	 * Sorted copy of one sequence set's non-tiled location sets.
	 */
	public List<LocationSet> locationSet_GET_BY_SEQUENCESET_ORDERED(SequenceSet ss) {
		List<LocationSet> lsSet = new ArrayList<LocationSet>();
		if (ss2locationSets.containsKey(ss)) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				lsSet.add(ls);
			}
		}
		Collections.sort(lsSet);
		return lsSet;
	}
	/**
	 * Scans non-tiled location sets of every sequence set, so Tiled yields nothing here either.
	 */
	public List<LocationSet> locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType locationType) {
		List<LocationSet> lsSet = new ArrayList<LocationSet>();
		for (SequenceSet ss:ss2locationSets.keySet()) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (ls.getLocationType() == locationType) {
					lsSet.add(ls);
				}
			}
		}
		Collections.sort(lsSet);
		return lsSet;
	}
	/**
	 * Keeps the Gene location sets for which the database reports a gene ontology table, making
	 * one database call per set. An SQLException for one set prints its trace and drops only that
	 * set.
	 */
	public List<LocationSet> locationSet_GET_GENE_SETS_WITH_ONTOLOGY() {
		List<LocationSet> geneSets = locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene);
		Iterator<LocationSet> iter = geneSets.iterator();
		while (iter.hasNext()) {
			LocationSet ls = iter.next();
			boolean hasOntology;
			try {
				hasOntology = DatabaseFetcher.getInstance().goOntologyToGeneTableExists(ls);
			} catch (SQLException e) {
				e.printStackTrace();
				hasOntology = false;
			}
			if (!hasOntology) {
				iter.remove();
			}
		}
		return geneSets;
	}
	/**
	 * Same project and global filtering rule as dataSet_GET_FOR_PROJECTANNO, applied to non-tiled
	 * location sets.
	 */
	public Set<LocationSet> locationSet_GET_FOR_PROJECTANNO(ProjectAnno projectAnno, boolean includeGlobal) {
		if (ss2locationSets.containsKey(projectAnno.getSequenceSet())) {
			Set<LocationSet> locSets = new HashSet<LocationSet>();
			for (LocationSet ls:ss2locationSets.get(projectAnno.getSequenceSet())) {
				if ((includeGlobal && ls.isGlobal()) || 
						(!ls.isGlobal() && ls.getProjectAnno() == projectAnno)) {
					locSets.add(ls);
				}
			}
			return locSets;
		}
		return new HashSet<LocationSet>();
	}
	/**
	 * Union of the non-tiled location sets of all sequence sets.
	 */
	public Set<LocationSet> locationSet_GET_ALL() {
		Set<LocationSet> lsSet = new HashSet<LocationSet>();
		for (SequenceSet ss:ss2locationSets.keySet()) {
			lsSet.addAll(ss2locationSets.get(ss));
		}
		return lsSet;
	}
	public Map<SequenceSet, Set<LocationSet>> locationSets_GET_SEQUENCESET_MAP() {
		Map<SequenceSet, Set<LocationSet>> ss2ls = new HashMap<SequenceSet, Set<LocationSet>>();
		for (SequenceSet ss:ss2locationSets.keySet()) {
			ss2ls.put(ss, new HashSet<LocationSet>(ss2locationSets.get(ss)));
		}
		return ss2ls;
	}
	/**
	 * Keys appear only for location types present; Tiled never appears, because tiled sets are
	 * kept elsewhere.
	 */
	public Map<LocationType, Set<LocationSet>> locationSets_GET_LOCATIONTYPE_MAP() {
		Map<LocationType, Set<LocationSet>> lt2lsSet = new HashMap<LocationType, Set<LocationSet>>();
		for (SequenceSet ss:ss2locationSets.keySet()) {
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (lt2lsSet.containsKey(ls.getLocationType())) {
					lt2lsSet.get(ls.getLocationType()).add(ls);
				} else {
					Set<LocationSet> lsSet = new HashSet<LocationSet>();
					lsSet.add(ls);
					lt2lsSet.put(ls.getLocationType(), lsSet);
				}
			}
		}
		return lt2lsSet;
	}
	/**
	 * Every known sequence set gets a key, even when none of its location sets has the requested
	 * type.
	 */
	public Map<SequenceSet, Set<LocationSet>> locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType locationType) {
		Map<SequenceSet, Set<LocationSet>> ss2lsSet = new HashMap<SequenceSet, Set<LocationSet>>();
		for (SequenceSet ss:ss2locationSets.keySet()) {
			ss2lsSet.put(ss, new HashSet<LocationSet>());
			for (LocationSet ls:ss2locationSets.get(ss)) {
				if (ls.getLocationType() == locationType) {
					ss2lsSet.get(ss).add(ls);
				}
			}
		}
		return ss2lsSet;
	}
	public List<LocationSet> locationSet_GET_ALL_ORDERED() {
		List<LocationSet> lsList = new ArrayList<LocationSet>(locationSet_GET_ALL());
		Collections.sort(lsList);
		return lsList;
	}
	
	// ProjectAnno methods
	public boolean projectAnno_ADD (ProjectAnno projAnno) {
		SequenceSet ss = projAnno.getSequenceSet();
		if (sequenceSets.contains(ss)) {
			return ss2projectAnnos.get(ss).add(projAnno);
		}
		return false;
	}
	// Destructor methods
	private void projectAnno_REMOVE(ProjectAnno projectAnno) {
		SequenceSet ss = projectAnno.getSequenceSet();
		if (ss2projectAnnos.keySet().contains(ss)) {
			ss2projectAnnos.get(ss).remove(projectAnno);
		}
		if (ss2dataSets.containsKey(ss)) {
			Iterator<DataSet> it = ss2dataSets.get(ss).iterator();
			while (it.hasNext()) {
				DataSet ds = it.next();
				if (!ds.isGlobal()) {
					if (ds.getProjectAnno() == projectAnno) {
						it.remove();
					}
				}
			}
		}
	}
	// Accessor methods
	public Map<SequenceSet, Set<ProjectAnno>> projectAnnos_GET_SEQUENCESET_MAP() {
		Map<SequenceSet, Set<ProjectAnno>> ss2project = new HashMap<SequenceSet, Set<ProjectAnno>>();
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			ss2project.put(ss, new HashSet<ProjectAnno>(ss2projectAnnos.get(ss)));
		}
		return ss2project;
	}
	public ProjectAnno projectAnno_GET_BY_NAME(String name) {
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			for (ProjectAnno proj:ss2projectAnnos.get(ss)) {
				if (proj.getName().equals(name)) {
					return proj;
				}
			}
		}
		return null;
	}
	/**
	 * An unknown sequence set returns an empty list right away, with nothing to sort.
	 */
	public List<ProjectAnno> projectAnno_GET_BY_SEQUENCESET_ORDERED(SequenceSet ss) {
		List<ProjectAnno> sorted = new ArrayList<ProjectAnno>();
		if (ss2projectAnnos.containsKey(ss)) {
			sorted.addAll(ss2projectAnnos.get(ss));
		} else {
			return sorted;
		}
		Collections.sort(sorted);
		return sorted;
	}
	/**
	 * Sorted list of all project annos; same contents as projectAnnos_GET_ALL_ORDERED.
	 */
	public List<ProjectAnno> projectAnno_GET_ALL() {
		List<ProjectAnno> sorted = new ArrayList<ProjectAnno>();
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			sorted.addAll(ss2projectAnnos.get(ss));
		}
		Collections.sort(sorted);
		return sorted;
	}
	public Set<ProjectAnno> projectAnno_GET_BY_SEQUENCESET(SequenceSet ss) {
		if (ss2projectAnnos.containsKey(ss)) {
			return new HashSet<ProjectAnno>(ss2projectAnnos.get(ss));
		} else {
			return new HashSet<ProjectAnno>();
		}
	}
	/**
	 * Linear scan; null when no project has the ID.
	 */
	public ProjectAnno projectAnno_GET_BY_ID(int UNIQUE_ID) {
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			for (ProjectAnno proj:ss2projectAnnos.get(ss)) {
				if (proj.getUNIQUE_ID() == UNIQUE_ID) {
					return proj;
				}
			}
		}
		return null;
	}
	/**
	 * Unordered union of every set's project annos.
	 */
	public Set<ProjectAnno> projectAnnos_GET_ALL() {
		Set<ProjectAnno> eaSet = new HashSet<ProjectAnno>();
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			eaSet.addAll(ss2projectAnnos.get(ss));
		}
		return eaSet;	
	}
	public List<ProjectAnno> projectAnnos_GET_ALL_ORDERED() {
		List<ProjectAnno> projectAnnos = new ArrayList<ProjectAnno>();
		for (SequenceSet ss:ss2projectAnnos.keySet()) {
			projectAnnos.addAll(ss2projectAnnos.get(ss));
		}
		Collections.sort(projectAnnos);
		return projectAnnos;
	}
	
	
	// TiledAnno methods
	public TiledSet tiledAnno_GET_FOR_LOCATIONSET(LocationSet locationSet) {
		// Null when no tiled set is registered for the location set.
		return ls2tiled.get(locationSet);
	}
	/**
	 * Finds the tiled set through the data set's location set, not the data set itself.
	 */
	public TiledSet tiledSet_GET_FOR_DATASET(DataSet dataSet) {
		return ls2tiled.get(dataSet.getLocationSet());
	}
	/**
	 * Keyed only by location set, replacing any earlier entry, with no check that the sequence set
	 * is registered. The tiled buckets are filled separately by dataSet_ADD and locationSet_ADD.
	 */
	public void tiledAnno_ADD(TiledSet tiledAnno) {
		ls2tiled.put(tiledAnno.getLocationSet(), tiledAnno);
	}
	/**
	 * Reached through tiledDeleted. It removes the tiled set, then takes its data set and location
	 * set out of the tiled buckets of its sequence set.
	 */
	private void tiledAnno_REMOVE(TiledSet tiledAnno) {
		ls2tiled.remove(tiledAnno.getLocationSet());
		if (ss2tiledDataSets.containsKey(tiledAnno.getSequenceSet())) {
			ss2tiledDataSets.get(tiledAnno.getSequenceSet()).remove(tiledAnno.getDataSet());
		}
		if (ss2tiledLocSets.containsKey(tiledAnno.getSequenceSet())) {
			ss2tiledLocSets.get(tiledAnno.getSequenceSet()).remove(tiledAnno.getLocationSet());
		}
	}
	/**
	 * Compares each tiled set's sequence set by identity.
	 */
	public Set<TiledSet> tiledSet_GET_ALL_FOR_SEQUENCESET(SequenceSet ss) {
		Set<TiledSet> newTiled = new HashSet<TiledSet>();
		for (TiledSet tiled:ls2tiled.values()) {
			if (tiled.getSequenceSet() == ss) {
				newTiled.add(tiled);
			}
		}
		return newTiled;
	}
	public List<TiledSet> tiledSet_GET_ALL_FOR_SEQUENCESET_ORDERED(SequenceSet ss) {
		List<TiledSet> newTiled = new ArrayList<TiledSet>();
		for (TiledSet tiled:ls2tiled.values()) {
			if (tiled.getSequenceSet() == ss) {
				newTiled.add(tiled);
			}
		}
		Collections.sort(newTiled);
		return newTiled;
	}
	/**
	 * Groups by the key location set's sequence set; sequence sets with no tiled sets get no key.
	 */
	public Map<SequenceSet, Set<TiledSet>> tiledSets_GET_SEQUENCESET_MAP() {
		Map<SequenceSet, Set<TiledSet>> ss2ts = new HashMap<SequenceSet, Set<TiledSet>>();
		for (LocationSet ls:ls2tiled.keySet()) {
			TiledSet ts = ls2tiled.get(ls);
			if (!ss2ts.containsKey(ls.getSequenceSet())) {
				ss2ts.put(ls.getSequenceSet(), new HashSet<TiledSet>());
			}
			ss2ts.get(ls.getSequenceSet()).add(ts);
		}
		return ss2ts;
	}
	/**
	 * Sorted list of every tiled set in the index.
	 */
	public List<TiledSet> tiledSet_GET_ALL_ORDERED() {
		List<TiledSet> newTiled = new ArrayList<TiledSet>(ls2tiled.values());
		Collections.sort(newTiled);
		return newTiled;
	}
	/**
	 * Compares the data type by identity.
	 */
	public Set<TiledSet> tiledSet_GET_FOR_DATATYPE(DataType dataType) {
		Set<TiledSet> tiled = new HashSet<TiledSet>();
		for (TiledSet tile:ls2tiled.values()) {
			if (tile.getDataType() == dataType) {
				tiled.add(tile);
			}
		}
		return tiled;
	}
	/**
	 * Compares the project by identity.
	 */
	public Set<TiledSet> tiledSet_GET_FOR_PROJECTANNO(ProjectAnno projectAnno) {
		Set<TiledSet> tiles = new HashSet<TiledSet>();
		for (TiledSet tile:ls2tiled.values()) {
			if (tile.getProjectAnno() == projectAnno) {
				tiles.add(tile);
			}
		}
		return tiles;
	}
	/**
	 * Matches the name of the location set key and returns the tiled set stored under it.
	 */
	public TiledSet tiledSet_GET_BY_NAME(String name) {
		for (LocationSet ls:ls2tiled.keySet()) {
			if (ls.getName().equals(name)) {
				return ls2tiled.get(ls);
			}
		}
		return null;
	}
	
	// Constructor private since Singleton design pattern
	private AnnoIndex() {
		dataTypes = Collections.synchronizedSet(new HashSet<DataType>());
		sequenceSets = Collections.synchronizedSet(new HashSet<SequenceSet>());
		ss2seqs = Collections.synchronizedMap(new HashMap<SequenceSet, Set<Sequence>>());
		ss2locationSets = Collections.synchronizedMap(new HashMap<SequenceSet, Set<LocationSet>>());
		ss2projectAnnos = Collections.synchronizedMap(new HashMap<SequenceSet, Set<ProjectAnno>>());
		ss2dataSets = Collections.synchronizedMap(new HashMap<SequenceSet, Set<DataSet>>());
		id2seq = Collections.synchronizedMap(new HashMap<Integer, Sequence>());
		ls2tiled  = Collections.synchronizedMap(new HashMap<LocationSet, TiledSet>());
		ss2tiledDataSets = Collections.synchronizedMap(new HashMap<SequenceSet, Set<DataSet>>());
		ss2tiledLocSets = Collections.synchronizedMap(new HashMap<SequenceSet, Set<LocationSet>>());
	}
	
	// Public method for acquisition of AnnoIndex instance
	public static AnnoIndex getInstance() {
		// The instance is created on the first call, and every call after that returns it.
		if (singleton != null) {
			return singleton;
		} else {
			singleton = new AnnoIndex();
			return singleton;
		}
	}
	
	// Object Method
	public Object clone() throws CloneNotSupportedException {
	    throw new CloneNotSupportedException();
	 }

	/**
	 * The deletion callbacks forward to the private remove methods, which can be reached only
	 * through these listeners.
	 */
	@Override
	public void projectDeleted(ProjectAnno project) {
		projectAnno_REMOVE(project);
	}

	@Override
	public void sequenceSetDeleted(SequenceSet ss) {
		sequenceSet_REMOVE(ss);
	}

	@Override
	public void locationSetDeleted(LocationSet locationSet) {
		locationSet_REMOVE(locationSet);
	}

	@Override
	public void dataSetDeleted(DataSet dataSet) {
		dataSet_REMOVE(dataSet);
	}

	@Override
	public void sequenceDeleted(Sequence seq) {
		sequence_REMOVE(seq);
	}

	@Override
	public void dataTypeDeleted(DataType dataType) {
		dataType_REMOVE(dataType);
	}

	@Override
	public void motifDeleted(ScorableSeq motif) {
		// Motifs are not kept in this index
	}

	/**
	 * The import callbacks ignore the add results, so duplicates and unregistered sequence sets
	 * are dropped without notice.
	 */
	@Override
	public void dataSetImported(DataSet dataSet) {
		dataSet_ADD(dataSet);
	}

	@Override
	public void dataTypeImported(DataType dataType) {
		dataType_ADD (dataType);
	}

	@Override
	public void locationSetImported(LocationSet locationSet) {
		locationSet_ADD(locationSet);
	}

	@Override
	public void motifImported(ScorableSeq motif) {
		// Motifs are not kept in this index
	}

	@Override
	public void projectImported(ProjectAnno project) {
		projectAnno_ADD (project);
	}

	/**
	 * Unlike the other imports, this propagates an AssertionError when the sequence's set has not
	 * been imported first.
	 */
	@Override
	public void sequenceImported(Sequence sequence) {
		sequence_ADD(sequence);
	}

	@Override
	public void sequenceSetImported(SequenceSet sequenceSet) {
		sequenceSet_ADD(sequenceSet);
	}

	/**
	 * Clears the tiled set and its tiled data set and location set entries.
	 */
	@Override
	public void tiledDeleted(TiledSet tiledAnno) {
		tiledAnno_REMOVE(tiledAnno);
	}
	 
}
