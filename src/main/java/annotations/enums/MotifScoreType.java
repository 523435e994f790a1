/*
 * Enumerates four kinds of motif score, with no attached data or behaviour.
 */
package annotations.enums;

public enum MotifScoreType {
	MaxScore,
	Cumulative,
	WScore,
	PValue;
}
