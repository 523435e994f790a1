/*
 * Maps each of the twenty standard amino acids, plus a stop marker and an unknown placeholder, to
 * a full name, a three-letter short name and a one-letter code, which plain getters expose.
 */
package annotations.enums;

/**
 * A class for dealing with amino acid names and codes.
 */
public enum AminoAcid {
    Ile("isoleucine", "Ile", 'I'),
    Leu("leucine", "Leu", 'L'),
    Val("valine", "Val", 'V'),
    Phe("phenylalanine", "Phe", 'F'),
    Met("methionine", "Met", 'M'),
    Cys("cysteine", "Cys", 'C'),
    Ala("alanine", "Ala", 'A'),
    Gly("glycine", "Gly", 'G'),
    Pro("proline", "Pro", 'P'),
    Thr("threonine", "Thr", 'T'),
    Ser("serine", "Ser", 'S'),
    Tyr("tyrosine", "Tyr", 'Y'),
    Trp("tryptophan", "Trp", 'W'),
    Gln("glutamine", "Gln", 'Q'),
    Asn("asparagine", "Asn", 'N'),
    His("histidine", "His", 'H'),
    Glu("glutamic acid", "Glu", 'E'),
    Asp("aspartic acid", "Asp", 'D'),
    Lys("lysine", "Lys", 'K'),
    Arg("arginine", "Arg", 'R'),
    /**
     * Stop and Unknown break the pattern of the others: their short names are "STOP" and "?"
     * rather than the constant names, and their letters '-' and '?' are not amino acid codes.
     */
    Stop("STOP", "STOP", '-'),
    Unknown("Unknown", "?", '?');
    private String fullName;
    private String shortName;
    private char letter;

    private AminoAcid(String fullName, String shortName, char letter) {
        this.fullName = fullName;
        this.shortName = shortName;
        this.letter = letter;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public char getLetter() {
        return letter;
    }
}
