package annotations.enums;

/**
 * The current entities that can exist in a container. Mostly used for
 * providing some structure to change messages.
 */
public enum EntityType {
    BackgroundTrack,
    Alignment,
    Motif,
    Gene,
    Shape,
    Sequence,
    RegionHighlight, // From a plot region drawn onto the plot
    PointHighlight,
    Legend;
}
