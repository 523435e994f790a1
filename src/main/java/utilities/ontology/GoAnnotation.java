/*
 * Represents one ontology term as a graph node holding its ids, names, aspect and subsets, with
 * separate parent and child sets for is-a, part-of and regulates links. Child sets grow one link
 * at a time, while setters swap in whole parent sets, so whatever builds the graph must wire both
 * directions itself. The combined parent and child views are built as fresh sets, whereas the
 * per-relation getters hand out the live sets. Static helpers turn id, subset and object
 * collections into delimited strings and parse id strings back into integer lists.
 */
package utilities.ontology;

import annotations.interfaces.ToolTipped;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utilities.gui.GuiUtilityMethods;

public class GoAnnotation implements ToolTipped {

	final private int id;
	final private String name, description;

	final private GoAspect nameSpace;
	final private List<Integer> altIdList;
	final private List<GoSubset> subsets;

	/**
	 * Parent sets start empty and are normally replaced through the setters; child sets start
	 * empty and grow through the add methods.
	 */
	private Set<GoAnnotation> isaParentSet, //yes... GoAnnotations can have multiple parents
	isaChildSet,
	partofParentSet,
	partofChildSet,
	regulatesParentSet,
	regulatesChildSet;

	/**
	 * The alternate-id list and the subset list are stored as passed, not copied, so later changes
	 * by the caller show through containsId and getSubsets.
	 */
	public GoAnnotation(int aId, String aName, String aDescription, GoAspect aNamespace, List<Integer> aAltIdList, List<GoSubset> subsets) { 
		id = aId;
		name = aName;
		nameSpace = aNamespace;
		description = aDescription;
		altIdList = aAltIdList;

		isaParentSet = new HashSet<GoAnnotation>(0);
		isaChildSet = new HashSet<GoAnnotation>(1);

		partofParentSet = new HashSet<GoAnnotation>(0);
		partofChildSet = new HashSet<GoAnnotation>(1);

		regulatesParentSet = new HashSet<GoAnnotation>(0);
		regulatesChildSet = new HashSet<GoAnnotation>(1);
		this.subsets =subsets;
	}

	public void addToIsaChildSet(GoAnnotation aChild) {
		isaChildSet.add(aChild);
	}

	public void addToPartOfChildSet(GoAnnotation aChild) {
		partofChildSet.add(aChild);
	}

	public void addToRegulatesChildSet(GoAnnotation aChild) {
		regulatesChildSet.add(aChild);
	}
	
	/**
	 * These setters keep the given set object itself, so later changes to it by the caller alter
	 * this node's parents.
	 */
	public void setPartOfParentSet(Set<GoAnnotation> aPartOfSet) {	partofParentSet = aPartOfSet; }
	public void setIsaParentSet(Set<GoAnnotation> aParentSet) {	isaParentSet = aParentSet; }
	public void setRegulatesParentSet(Set<GoAnnotation> aRegulatesParentSet) {	regulatesParentSet = aRegulatesParentSet; }

	/**
	 * Matches either the primary id or any alternate id. For example, a term with id 5 and
	 * alternates [7] answers true for both 5 and 7.
	 */
	public boolean containsId(int anId) {
		return id ==anId || altIdList.contains(anId);
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public GoAspect getAspect() {
		return nameSpace;
	}

	public List<Integer> getAltIds() {
		return altIdList;
	}

	/**
	 * Pads the id to seven digits, so id 5 prints as GO:0000005.
	 */
	public String toString() {
		DecimalFormat format = new DecimalFormat("0000000");
		return "GO:"+format.format(id);
	}

	public StringBuilder describeContents() {
		return describeContents(0, new StringBuilder());	
	}

	/**
	 * Indents one space per level and recurses into every child across all three relations, so a
	 * term reachable along several paths is written once per path. The child count goes to
	 * standard output, not into sb.
	 */
	private StringBuilder describeContents(int lvl, StringBuilder sb) {
		String gap = "";
		for (int i=0; i<lvl; i++) gap+=" ";
		sb.append(gap+"NAME: "+this.getName()+" ("+this.toString()+")\n");
		Set<GoAnnotation> parents = getParents(true, true, true);
		sb.append(gap+"****"+parents.size()+" PARENTS: ");
		for (GoAnnotation p: parents) {
			sb.append(", "+p.getName());
		}
		sb.append("\n");
		
		Set<GoAnnotation> children = getChildren(true, true, true);
		if (!children.isEmpty()) {
			System.out.println(gap+"****"+children.size()+" CHILDREN\n");
			for (GoAnnotation goa: children) {
				sb.append(gap+"**** CHILD ***\n");
				goa.describeContents( lvl+1, sb);
			}
		}
		return sb;
	}

	/**
	 * Only is-a parents count here, so a term with only part-of or regulates parents reports
	 * false.
	 */
	public boolean hasParents() {
		if (isaParentSet.isEmpty()) return false;
		return true;
	}


	//<html><b><i><font size=4>myelin</b></i></font><hr>The spiral layer of a membranous protective sheath, surrounding and insulating the axon of some nerve cells. 
	public String getToolTip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><i><font size=4>");
		sb.append(name);

		DecimalFormat format = new DecimalFormat("0000000");
		String go = "GO:"+format.format(id); 
		sb.append(" ("+go+")");

		sb.append("</b></i></font><hr>");
		// The description must be non-null, since isEmpty is called on it. Non-empty text is
		// wrapped at 100 characters with <br> breaks.
		if (!description.isEmpty()) {
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(getDescription(), 100,"<br>"));
		}
		return sb.toString();
	}

	public Set<GoAnnotation> getIsaChildSet() {
		return isaChildSet;
	}

	public Set<GoAnnotation> getIsaParentSet() {
		return isaParentSet;
	}

	public Set<GoAnnotation> getPartofChildSet() {
		return partofChildSet;
	}

	public Set<GoAnnotation> getPartOfParentSet() {
		return partofParentSet;
	}

	public Set<GoAnnotation> getRegulatesChildSet() {
		return regulatesChildSet;
	}

	public Set<GoAnnotation> getRegulatesParentSet() {
		return regulatesParentSet;
	}	
	
	/**
	 * Gives the same result as getParents(true, true, false), returned as a new set that callers
	 * can change freely.
	 */
	public Set<GoAnnotation> getParentIsaAndPartOfSet() {
		Set<GoAnnotation> combo = new HashSet<GoAnnotation>();
		combo.addAll(isaParentSet);
		combo.addAll(partofParentSet);
		return combo;
	}
	
	public Set<GoAnnotation> getParents(boolean includeIsA, boolean includePartOf, boolean includeRegulates) {
		Set<GoAnnotation> combo = new HashSet<GoAnnotation>();
		if (includeIsA) combo.addAll(isaParentSet);
		if (includePartOf) combo.addAll(partofParentSet);
		if (includeRegulates) combo.addAll(regulatesParentSet);
		return combo;
	}
	
	public Set<GoAnnotation> getChildren(boolean includeIsA, boolean includePartOf, boolean includeRegulates) {
		Set<GoAnnotation> combo = new HashSet<GoAnnotation>();
		if (includeIsA) combo.addAll(isaChildSet);
		if (includePartOf) combo.addAll(partofChildSet);
		if (includeRegulates) combo.addAll(regulatesChildSet);
		return combo;
	}

	public List<GoSubset> getSubsets() {
		return subsets;
	}

	/* Serialisation tool methods */
	public static String concatenateSubsets(Map<GoSubset, Integer> gs2id, Collection<GoSubset>subsets, String delimiter) {
		if (subsets.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		int index=0;
		for (GoSubset gs: subsets) {
			if (index>0)sb.append(delimiter);
			// A subset absent from gs2id appends the text null, because StringBuilder writes a
			// null Integer that way.
			sb.append(gs2id.get(gs));
			index ++;
		}
		return sb.toString();
	}

	/* Serialisation tool methods */
	public static String concatenateIds(Collection<GoAnnotation> list, String delimiter) {
		if (list.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		int index=0;
		for (GoAnnotation goa: list) {
			if (index>0)sb.append(delimiter);
			sb.append(goa.getId());
			index ++;
		}
		return sb.toString();
	}
	
	/* De-Serialisation tool methods */
	public static List<Integer> deconcatenateIds(String concat, String delimiter) {
		if (concat.isEmpty()) return new ArrayList<Integer>(0);
		// String.split reads the delimiter as a regular expression. A token that is not an integer
		// throws NumberFormatException.
		String[] tokens = concat.split(delimiter);
		List<Integer> vals = new ArrayList<Integer>(tokens.length);
		for (int i=0; i<tokens.length; i++) {
			vals.add(Integer.parseInt(tokens[i]));
		}
		return vals;
	}
	
	/* Serialisation tool methods */
	public static String concatenateObjects(Collection<? extends Object> list, String delimiter) {
		if (list.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		int index=0;
		for (Object o: list) {
			if (index>0) sb.append(delimiter);
			sb.append(o);
			index ++;
		}
		return sb.toString();
	}
}
