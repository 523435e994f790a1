/*
 * Search modes; SequenceSearchPanel builds the detailed scanner only for DeatiledRepeat and the
 * variable-length scanner otherwise.
 */
package plot.browsers.sequence;

public enum SearchMode {
  Standard, DeatiledRepeat, GappedRepeat
}
