/*
 * Immutable bundle of the options for one sequence search, handed to the scanners and read by
 * SequenceSearchPanel. The constructor stores every argument as given except the query, which it
 * upper-cases. All other methods are getters or predicates derived from the stored fields, and no
 * field is reassigned after construction.
 */
package plot.browsers.sequence;

import annotations.LocationSet;
import annotations.Sequence;

public class SequenceBrowserSettings {

  private final String seq;
  private final SequenceBrowserMenu.SearchArea searchArea;
  private final boolean plusStrand;
  private final boolean minusStrand;

  private final Sequence optionalSelectedSequence;
  private final int displayWidth;

  private final int optionalMinGapVal;
  private final int optionalMaxGapVal;

  private final RepeatType repeatType;

  private final SearchMode searchMode;

  private final boolean allowOverlap;

  private final boolean iupacLiteral;

  private final LocationSet optionalLocationSet;

  public SequenceBrowserSettings(String seq,
      SequenceBrowserMenu.SearchArea searchArea, int displayWidth,
      boolean plusStrand, boolean minusStrand, int minGapVal, int maxGapVal,
      LocationSet optionalLocationSet, RepeatType repeatType,
      SearchMode searchMode, boolean allowOverlap, boolean iupacLiteral,
      Sequence optionalSelectedSequence) {
    this.displayWidth = displayWidth;
    // Upper-casing here means the query predicates below treat 'p' as 'P'; a null query throws
    // NullPointerException at this call.
    this.seq = seq.toUpperCase();
    this.searchArea = searchArea;
    this.plusStrand = plusStrand;
    this.minusStrand = minusStrand;
    this.optionalSelectedSequence = optionalSelectedSequence;
    this.repeatType = repeatType;
    this.searchMode = searchMode;
    this.allowOverlap = allowOverlap;
    this.iupacLiteral = iupacLiteral;
    this.optionalLocationSet = optionalLocationSet;
    this.optionalMinGapVal = minGapVal;
    this.optionalMaxGapVal = maxGapVal;
  }

  public String getSequence() {
    return seq;
  }

  /**
   * Exactly one of these three area predicates holds when searchArea is SequenceSet, FullSequence
   * or CurrentArea; a null area makes all three false.
   */
  public boolean isSearchSequenceSet() {
    return searchArea == SequenceBrowserMenu.SearchArea.SequenceSet;
  }

  public boolean isSearchSequence() {
    return searchArea == SequenceBrowserMenu.SearchArea.FullSequence;
  }

  public boolean isSearchPlotArea() {
    return searchArea == SequenceBrowserMenu.SearchArea.CurrentArea;
  }

  /**
   * The strand predicates come from the two flags: with plus true and minus false, isPlusStrand
   * and isPlusStrandOnly hold while isBothStrands and the minus checks do not; with both false,
   * none holds.
   */
  public boolean isBothStrands() {
    return minusStrand && plusStrand;
  }

  public boolean isPlusStrand() {
    return plusStrand;
  }

  public boolean isMinusStrand() {
    return minusStrand;
  }

  public boolean isPlusStrandOnly() {
    return !minusStrand && plusStrand;
  }

  public boolean isMinusStrandOnly() {
    return minusStrand && !plusStrand;
  }

  public Sequence getOptionalSelectedSequence() {
    return optionalSelectedSequence;
  }

  /**
   * Gap bounds are stored exactly as passed; no ordering or range between min and max is enforced
   * here.
   */
  public int getOptionalMinGapVal() {
    return optionalMinGapVal;
  }

  public int getOptionalMaxGapVal() {
    return optionalMaxGapVal;
  }

  public boolean isVarChar() {
    return seq.contains("{");
  }

  public boolean isPalindromeWithP() {
    return seq.contains("P");
  }

  public int getDisplayWidth() {
    return displayWidth;
  }

  public RepeatType getRepeatType() {
    return repeatType;
  }

  public SearchMode getSearchMode() {
    return searchMode;
  }

  public boolean isAllowOverlap() {
    return allowOverlap;
  }

  public LocationSet getOptionalLocationSet() {
    return optionalLocationSet;
  }

  public SequenceBrowserMenu.SearchArea getSearchArea() {
    return searchArea;
  }

  public boolean isIupacLiteral() {
    return iupacLiteral;
  }
}
