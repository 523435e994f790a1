/*
 * Kinds of gene sub-feature: intron, non-coding exon and coding exon.
 */
package annotations.enums;

public enum SubFeatureOfGeneType {
	Intron, NonCodingExon, CodingExon
}
