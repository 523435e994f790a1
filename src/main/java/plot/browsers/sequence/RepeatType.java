/*
 * Repeat kinds stored in the search settings: none, inverted or direct.
 */
package plot.browsers.sequence;

public enum RepeatType {
  None, InvertedRepeat, DirectRepeat;
}
