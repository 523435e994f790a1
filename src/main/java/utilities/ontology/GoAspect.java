/*
 * Names the three ontology aspects plus a fallback. Each carries a namespace string, a one-letter
 * code, a display name and a stored number, and text or numbers convert back to a constant.
 * toString gives the display name, so it differs from name().
 */
package utilities.ontology;

public enum GoAspect {

	Component("cellular_component","C","Cellular Component",1),
	Function("molecular_function","M","Molecular Function",2),
	Process("biological_process","B","Biological Process",3),
	Other("other","O","Unknown Aspect",4);
	
	private final String txt, letterCode, displayName;
	private final int val;
	
	/**
	 * txt is the ontology namespace name, letterCode a one-letter code, and displayName the display
	 * text from toString. val is the stored number.
	 */
	GoAspect(String txt,String letterCode, String displayName, int val) {
		this.txt=txt;
		this.letterCode=letterCode;
		this.displayName=displayName;
		this.val=val;
	}

	/**
	 * Namespace names are tried before letter codes, ignoring case. Unmatched text returns Other,
	 * and a null txt throws.
	 */
	public static GoAspect getNamespace(String txt) {
		if (txt.equalsIgnoreCase(Function.txt)) return Function;
		if (txt.equalsIgnoreCase(Component.txt)) return Component;
		if (txt.equalsIgnoreCase(Process.txt)) return Process;
		if (txt.equalsIgnoreCase(Function.letterCode)) return Function;
		if (txt.equalsIgnoreCase(Component.letterCode)) return Component;
		if (txt.equalsIgnoreCase(Process.letterCode)) return Process;
		return Other;
	}

	/**
	 * Matches on the stored number, so 3 gives Process. Any unknown number gives Other.
	 */
	public static GoAspect getNamespace(int val) {
		GoAspect list[] = GoAspect.values();
		for (GoAspect gns: list) {
			if (gns.val==val) return gns;
		}
		return Other;
	}

	public String getTxt() {
		return txt;
	}

	public int getVal() {
		return val;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
}
