package annotations.enums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The different location types that can be supported by the software.
 */
public enum LocationType implements Serializable {

    /**
     * Each code maps back through getValue(int). Code 11 is unassigned. Other (10) has no case
     * there and resolves only through the default.
     */
    ArrayProbe(1, "Array Probe"),
    BindingRegion(2, "Binding Region"),
    Gene(3, "Gene"),
    Promoter(4, "Promoter Region"),
    MotifRegion(5, "Motif Region"),
    Intron(6, "Intron"),
    AlignmentBlock(7, "Alignment Block"),
    ChipSeqRead(8, "ChipSeq Read"),
    ChipSeqBinned(9, "ChipSeq Binned Reads"),
    Other(10, "Other"),
    SequenceMatch(12, "Sequence Match"),
    Tiled(13, "Tiled"),
    IntergenicRegion(14, "Intergenic Region");
    private int value;
    private String description;

    private LocationType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * @return an ordered list of the LocationTypes that are involved in any special functions in the program.
     */
    public static List<LocationType> getSpecialFunctionLocationTypes() {
        // The order is Gene, AlignmentBlock, ChipSeqRead, Tiled. This is not the complement of
        // getNonSpecializedLocationTypes: ChipSeqBinned and SequenceMatch appear in neither list.
        List<LocationType> locationTypes = new ArrayList<>();
        locationTypes.add(Gene);
        locationTypes.add(AlignmentBlock);
        locationTypes.add(ChipSeqRead);
        locationTypes.add(Tiled);
        return locationTypes;
    }

    /**
     * @return an ordered list of the LocationTypes that are not involved in any special functions in the program.
     */
    public static List<LocationType> getNonSpecializedLocationTypes() {
        // The list is copied because the fixed-size Arrays.asList view throws on remove. The
        // result keeps declaration order: ArrayProbe, BindingRegion, Promoter, MotifRegion,
        // Intron, Other, IntergenicRegion.
        List<LocationType> locationTypes = new ArrayList<>(Arrays.asList(LocationType.values()));
        locationTypes.remove(Gene);
        locationTypes.remove(AlignmentBlock);
        locationTypes.remove(ChipSeqRead);
        locationTypes.remove(ChipSeqBinned);
        locationTypes.remove(SequenceMatch);
        locationTypes.remove(Tiled);
        return locationTypes;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Given the description of one of the enum values, it provides the matching enum.
     * If the name does not match any of the enums, you are given Other.
     */
    public static LocationType getByName(String name) {
        // Matches the description, such as "Promoter Region", not "Promoter", ignoring case. Both
        // null and unmatched names give Other, never null.
        LocationType[] types = values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].toString().equalsIgnoreCase(name)) {
                return types[i];
            }
        }
        return LocationType.Other;
    }

    /**
     * Get the LocationType for the inputed integer. Unknown numbers give Other.
     */
    public static LocationType getValue(int number) {
        // A new constant needs a case here as well as its own code.
        switch (number) {
            case 1:
                return ArrayProbe;
            case 2:
                return BindingRegion;
            case 3:
                return Gene;
            case 4:
                return Promoter;
            case 5:
                return MotifRegion;
            case 6:
                return Intron;
            case 7:
                return AlignmentBlock;
            case 8:
                return ChipSeqRead;
            case 9:
                return ChipSeqBinned;
            case 12:
                return SequenceMatch;
            case 13:
                return Tiled;
            case 14: 
                return IntergenicRegion;
            default:
                return LocationType.Other;
        }
    }
}
