package annotations.enums;

/**
 * Indicates how a list should be sorted
 */
public enum Sort {ascending, descending}
