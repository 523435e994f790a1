/*
 * Reads a wiggle track file once and checks its layout against a SequenceSet. It records one
 * WiggleHeader per variableStep or fixedStep block, holding the block's sequence, value range,
 * value count, span and fixed-step layout. parse keeps the open block's running state in local
 * variables and flushes it to the header list whenever a new header line or the end of the file is
 * reached. Each value is scaled, log2-compressed and sign-forced as configured before min and max
 * are taken, so the stored ranges describe transformed values. The getters read only what parse
 * filled in, so before parse they report an empty list, a count of 0, a span of -1 and 0 lines.
 */
package io.flatfiles.tiled;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

public class WiggleProfile {
    private final File wigFile;
    /**
     * parse appends to this list in file order and never clears it, so a second call adds to the
     * entries left by the first.
     */
    private final List<WiggleHeader> decLines = new ArrayList<WiggleHeader>();

    private final String varStep = "variableStep";
    private final String fixedStep = "fixedStep";
    /**
     * Fallback for a quoted name that may contain spaces, such as chrom="chr 1"; the unquoted
     * pattern cannot match there because the quote is not in its character class.
     */
    private final Pattern chromPatternMultiWord = Pattern.compile("(?i)chrom=\"([^\"]+)\"");
    /**
     * Tried first. It takes an unquoted name made of word characters, '-' and '.', so
     * "chrom=chr1.2 span=5" yields chr1.2. All the key patterns are case-insensitive and are used
     * with find(), so keys may appear in any order on the header line.
     */
    private final Pattern chromPattern = Pattern.compile("(?i)chrom=([-\\w\\.]+)");
    private final Pattern spanPattern = Pattern.compile("(?i)span=(\\d+)");
    private final Pattern stepPattern = Pattern.compile("(?i)step=(\\d+)");
    private final Pattern startPattern = Pattern.compile("(?i)start=(\\d+)");

    /**
     * With both flags false, parse rejects overlapping variableStep entries and a second header
     * for a sequence that already had a block.
     */
    private boolean allowOverlap = false;
    private boolean allowDuplicateChromHeaders = false;
    private final TiledSign sign;
    private final boolean applyLog2transform;
    private final Double applyNormalizationMultiplierOrNull;
    /**
     * Set only at the very end of a successful parse, to every line read including blank lines and
     * the track line; it stays 0 if parse throws or is cancelled.
     */
    private long ttlNumLinesInFile = 0;

    /**
     * Only stores its settings and does not touch the file until parse. A null multiplier means
     * values are not scaled.
     */
    public WiggleProfile(File wiggleFile, TiledSign sign, boolean applyLog2transform, Double applyNormalizationMultiplierOrNull) {
        this.wigFile = wiggleFile;
        this.sign = sign;
        this.applyLog2transform = applyLog2transform;
        this.applyNormalizationMultiplierOrNull = applyNormalizationMultiplierOrNull;
    }

    public WiggleProfile(TiledSetConfiguration config) {
    	this(config.getWigFile(), config.getTiledSign(), config.isDoLog2(), config.getOptionalMultiplier());
    }
    
    /**
     * Any format error ends the parse with an IOException that names the offending line number. A
     * cancel returns early, leaving only the blocks flushed so far in the list.
     */
    public void parse(SequenceSet ss,
    		CancelRequester optionalCancelRequester) throws IOException {
    	// A chromosome name is looked up first as written and then upper-cased (see the lookup
    	// below), so "chr1" can resolve to a sequence stored under "CHR1".
    	Map<String,Sequence> name2seq = AnnoIndex.getInstance().sequence_GET_NAME2SEQ_WITH_UPPERCASE_MAP(ss);
    	
        // Holds the sequences whose blocks have already been flushed, which is what the
        // duplicate-header check tests against.
        Set<Sequence> foundSequences = new HashSet<Sequence>();
        Sequence currentSeq = null;
        // -1 means that the current block has had no data line yet; both the fixed-step and the
        // overlap logic rely on this sentinel.
        int currentPos = -1;
        int currentCount = 0;
        // These are start values for the running max and min. A header with no data lines is still
        // flushed, with these values and a count of 0.
        double currentMax = Double.NEGATIVE_INFINITY;
        double currentMin = Double.MAX_VALUE;
        boolean currentIsFixedStep = false;
        // This value is deliberately not reset between headers, so the span check compares each
        // new span against the previous header's. A header without span= sets it to 1, so a later
        // header with span=5 is rejected.
        int currentSpan = -1;
        int currentStepFixedOnly = 0;
        int currentStartFixedOnly = -1;
        long lineNum = 0;
        long currentHeaderLineNum = 0;

        // The finally block closes the reader on normal end, on an exception and on a cancel
        // return.
        BufferedReader in = FileAndStringUtilities.getReader(wigFile);
        try {
        String line = in.readLine();
        lineNum++;
        if (line == null) {
            throw new IOException("File is empty");
        } else if (!line.toLowerCase().startsWith("track")) {
            throw new IOException("First line should start with 'track' and contain track definition line: "
                    + line
                    + " (line#" + lineNum + ")");
        }
        while ((line = in.readLine()) != null) {
            lineNum++;
            // Blank lines are skipped but still counted in lineNum, so the line numbers in error
            // messages match the file.
            if (line.isEmpty()) {
                continue;
            } else 
            if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested() ) {
                return;
            }

            // Header detection is case-sensitive and tests only the prefix, unlike the
            // case-insensitive key patterns used afterwards.
            boolean isVarStep = line.startsWith("variableStep");
            boolean isFixedStep = line.startsWith("fixedStep");
            if (isVarStep || isFixedStep) {
                //add current's data
                if (currentSeq != null) {
                    // Flushes the previous block before its state is overwritten. Its counts and
                    // extremes cover the data lines since the previous header.
                    decLines.add(new WiggleHeader(
                            currentSeq,
                            currentMin,
                            currentMax,
                            currentCount,
                            currentSpan,
                            currentIsFixedStep,
                            currentStepFixedOnly,
                            currentStartFixedOnly,
                            
                            currentHeaderLineNum
                    ));
                    foundSequences.add(currentSeq);
                }
                // Recorded so that the header flushed later reports the line where its block
                // began.
                currentHeaderLineNum = lineNum;
                Matcher m = chromPattern.matcher(line);
                if (!m.find()) {
                    m = chromPatternMultiWord.matcher(line);
                    if (!m.find()) {
                        throw new IOException("Invalid header (lacks 'chrom=<Sequence Name>'): " + line + " (line#" + lineNum + ")");
                    }
                }
                String chromName = m.group(1);
                currentSeq = name2seq.get(chromName);
                if (currentSeq == null) {
                    currentSeq = name2seq.get(chromName.toUpperCase());
                    if (currentSeq == null) {
                        throw new IOException("Sequence name not found: " + chromName + " (line#" + lineNum + ")");
                    }
                }
                // foundSequences already includes the block flushed just above. A header for chr1,
                // its data, then another chr1 header is therefore rejected.
                if (allowDuplicateChromHeaders == false && foundSequences.contains(currentSeq)) {
                    throw new IOException("Only one header per chrom is allowed: " + chromName + " (line#" + lineNum + ")");
                }

                m = spanPattern.matcher(line);
                if (m.find()) {
                    try {
                        // For "variableStep chrom=chr1 span=25" this is 25. A value too large for
                        // an int fails parsing and is reported as an invalid span.
                        int newSpan = Integer.parseInt(m.group(1));
                        if (newSpan <= 0) {
                            throw new IOException("Span must exceed zero: " + line + " (line#" + lineNum + ")");
                        }
                        if (currentSpan != -1 && newSpan != currentSpan) {
                            throw new IOException("All headers must have the same span (line#" + lineNum + ")");
                        }
                        currentSpan = newSpan;
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid span entry in header: " + line + " (line#" + lineNum + ")");
                    }
                } else {
                    //note: default span = 1
                    currentSpan = 1;
                }

                // Only fixedStep headers need step and start, because their data lines carry
                // values but no positions.
                if (isFixedStep) {
                    m = stepPattern.matcher(line);
                    if (!m.find()) {
                        throw new IOException("Invalid header (lacks 'step=<step size>'): " + line + " (line#" + lineNum + ")");
                    }
                    int newStep;
                    try {
                        newStep = Integer.parseInt(m.group(1));
                        if (newStep <= 0) {
                            throw new IOException("Step must exceed zero: " + line + " (line#" + lineNum + ")");
                        }
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid step entry in header: " + line + " (line#" + lineNum + ")");
                    }
                    currentStepFixedOnly = newStep;

                    m = startPattern.matcher(line);
                    if (!m.find()) {
                        throw new IOException("Invalid header (lacks 'start=<start position>'): " + line + " (line#" + lineNum + ")");
                    }
                    try {
                        int newStart = Integer.parseInt(m.group(1));
                        if (newStart <= 0) {
                            throw new IOException("Start position must exceed zero: " + line + " (line#" + lineNum + ")");
                        }
                        // Start is 1-based and must fall within 1..sequence length.
                        if (newStart > currentSeq.getLength()) {
                            throw new IOException("Start position exceeds Sequence length: " + line + " (line#" + lineNum + ")");
                        }
                        currentStartFixedOnly = newStart;
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid start entry in header: " + line + " (line#" + lineNum + ")");
                    }


                } else {
                    // variableStep blocks store a step of 0.
                    currentStepFixedOnly = 0;
                }

                //reset current's info
                currentPos = -1;
                currentCount = 0;
                // Restoring the sentinels lets the first value of the new block set both max and
                // min.
                currentMax = Double.NEGATIVE_INFINITY;
                currentMin = Double.MAX_VALUE;
                // Assigned last because the flush above had to record the previous block's step
                // type.
                currentIsFixedStep = isFixedStep;
            } else {
                //data line
                if (currentSeq == null) {
                    // Data lines are only valid after some header has set the current sequence.
                    throw new IOException("Value line cannot precede first header line: " + line + " (line#" + lineNum + ")");
                }

                // Fixed-step positions are computed rather than read. With start=100 and step=20,
                // the data lines fall at 100, 120 and 140, and each one is checked against the
                // sequence length.
                if (currentIsFixedStep) {
                    if (currentPos == -1) {
                        currentPos = currentStartFixedOnly;
                    } else {
                        currentPos += currentStepFixedOnly;
                    }
                    if (currentPos > currentSeq.getLength()) {
                        throw new IOException("Fixed step entry is off end of chromosome: " + line + " (line#" + lineNum + ")");
                    }
                    double value;
                    try {
                        // In a fixedStep block the whole line must be a single number; any extra
                        // token makes parseDouble fail.
                        value = Double.parseDouble(line);

                        // The order is multiply, then log2 clamp, then sign. With a multiplier of
                        // 2, a raw 4 becomes 8 and then 3. A raw 1 becomes 2, which is not above
                        // 2, so it becomes 0.5. A raw -1 becomes 0 under log2.
                        if (applyNormalizationMultiplierOrNull != null) {
                            value *= applyNormalizationMultiplierOrNull;
                        }
                        if (applyLog2transform) {
                            // Log2 is applied only above 2, so results jump from 0.5 up to just
                            // over 1. Anything at or below 0 becomes 0.
                            if (value > 2) {
                                value = Math.log(value) / Math.log(2);
                            } else if (value > 0) {
                                value = 0.5;
                            } else {
                                value = 0;
                            }
                        }
                        // Positive takes absolute values and Negative forces values to be at most
                        // 0; any other sign leaves them as they are. After log2 every value is
                        // already non-negative, so Positive then changes nothing.
                        if (sign == TiledSign.Positive) {
                            value = Math.abs(value);
                        } else if (sign == TiledSign.Negative) {
                            value = -Math.abs(value);
                        }

                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid entry (not a valid value): " + line + " (line#" + lineNum + ")");
                    }

                    if (value > currentMax) {
                        currentMax = value;
                    }
                    if (value < currentMin) {
                        currentMin = value;
                    }
                    currentCount++;

                } else {

                    // Splits on runs of whitespace. Leading whitespace produces an empty first
                    // token and three tokens in all, which fails the two-token check.
                    String[] tokens = line.split("[ \\s]+");
                    if (tokens.length != 2) {
                        throw new IOException("Invalid entry: " + line + " (line#" + lineNum + ")");
                    }

                    int position;
                    try {
                        position = Integer.parseInt(tokens[0]);
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid entry (position is not an integer): " + line + " (line#" + lineNum + ")");
                    }
                    // Positions must strictly increase within a block. currentPos is reset to -1
                    // at each header, so the ordering starts over per block.
                    if (position <= currentPos) {
                        throw new IOException("Position entries for each chromosome must be in lowest-to-highest order: " + line + " (line#" + lineNum + ")");
                    }
                    if (position > currentSeq.getLength()) {
                        throw new IOException("Position is off end of " + currentSeq + ": " + line + " (line#" + lineNum + ")");
                    }
                    // The span is included in the overlap test. With span 5 and a previous
                    // position of 100, the next position must be at least 105; 104 is rejected
                    // because 104 <= 100+5-1.
                    if (allowOverlap == false && currentPos != -1 && position <= (currentPos + currentSpan) - 1) {
                        throw new IOException("Overlapping entries (with span factored in) are not allowed: " + line + " (line#" + lineNum + ")");
                    }
                    double value;
                    try {
                        value = Double.parseDouble(tokens[1]);

                        if (applyNormalizationMultiplierOrNull != null) {
                            value *= applyNormalizationMultiplierOrNull;
                        }
                        if (applyLog2transform) {
                            if (value > 2) {
                                value = Math.log(value) / Math.log(2);
                            } else if (value > 0) {
                                value = 0.5;
                            } else {
                                value = 0;
                            }
                        }
                        if (sign == TiledSign.Positive) {
                            value = Math.abs(value);
                        } else if (sign == TiledSign.Negative) {
                            value = -Math.abs(value);
                        }

                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid entry (not a valid value): " + line + " (line#" + lineNum + ")");
                    }

                    if (value > currentMax) {
                        currentMax = value;
                    }
                    if (value < currentMin) {
                        currentMin = value;
                    }
                    // Updated only after the value has parsed, so the ordering and overlap checks
                    // compare against the last accepted line.
                    currentPos = position;
                    currentCount++;
                }
            }
        }
        } finally {
            in.close();
        }
        //add current's data
        if (currentSeq != null) {
            // The final flush is needed because no later header exists to trigger it for the last
            // block.
            decLines.add(new WiggleHeader(
                    currentSeq,
                    currentMin,
                    currentMax,
                    currentCount,
                    currentSpan,
                    currentIsFixedStep,
                    currentStepFixedOnly,
                    currentStartFixedOnly,
                    
                    
                    currentHeaderLineNum
            ));
            foundSequences.add(currentSeq);
        }

        //check counts
        long ttlCount = 0;
        for (WiggleHeader h : decLines) {
            ttlCount += h.getCounts() ;
        }
        if (ttlCount == 0l) {
            throw new IOException("File contained no data");
        }
        ttlNumLinesInFile = lineNum;
    }

    public List<WiggleHeader> getHeaders() {
        return decLines;
    }

    /**
     * Recomputed on every call from the stored headers; it is 0 before parse.
     */
    public long getCount() {
        long count = 0;
        for (WiggleHeader h : decLines) {
            count += h.getCounts();
        }
        return count;
    }

    /**
     * Returns the first block's span, or -1 when there are no headers.
     */
    public int getSpan() {
        if (decLines.isEmpty()) {
            return -1;
        }
        return decLines.get(0).getSpan();
    }

    

    public TiledSign getSign() {
        return sign;
    }

    public long getTtlNumLinesInFile() {
        return ttlNumLinesInFile;
    }

    public File getWiggleFile() {
        return wigFile;
    }

}
