package annotations.enums;

import java.io.Serializable;

/**
 * A list of all the possible motif types used in this software.
 */
public enum MotifType implements Serializable {

    /**
     * value is the code read back by getValue(int). shortTxt is the compact label returned by
     * getShortText.
     */
    FrequencyMotif(1, "PSFM Motif", "PSFM"),
    AffinityMotif(2, "PSAM Motif", "PSAM");
    private final int value;
    private final String description;
    private final String shortTxt;

    private MotifType(int value, String description, String shortTxt) {
        this.value = value;
        this.description = description;
        this.shortTxt = shortTxt;
    }

    public String getShortText() {
        return shortTxt;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Get the MotifType for the inputed integer; unknown numbers give FrequencyMotif.
     */
    public static MotifType getValue(int number) {
        // Every number except 2, including 0 and negatives, gives FrequencyMotif. An unknown code
        // therefore cannot be told apart from 1.
        switch (number) {
            case 1:
                return FrequencyMotif;
            case 2:
                return AffinityMotif;
            default:
                return MotifType.FrequencyMotif;
        }
    }
}
