package io.database;

/**
 * Interface designed for the few areas that retrieve/delete large amounts of data
 * while building up/otherwise containing the same type of tiling iteration.
 * 
 * The interface implementation offers the necessary percentage updates as these operations occur in real time.
 */
public interface DatabaseListener {
    /**
     * Executed multiple times to give a percentage (range from {0,100})
     * for any tasks that naturally tally to 100 percentage but may not have the percentage at desired iteration times.
     * Used mainly for displaying splash screen task updates
     */
    void percentageTaskDone(double percentage);
}
