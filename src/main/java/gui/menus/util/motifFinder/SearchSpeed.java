/*
 * Search presets, each pairing a display name with four limits: maximum iterations, iterations
 * allowed without improvement, seed count and refinement rounds. From Fastest to Slowest no value
 * decreases, and the getters return the values unchanged.
 */
package gui.menus.util.motifFinder;

public enum SearchSpeed
{
    // Note: Slower = far more iterations
    Fastest("Fastest", 25000,  2500,  25,  3),
    Fast   ("Fast",    50000,  5000,  50,  5),
    Normal ("Normal",  75000,  10000, 50,  10),
    Slow   ("Slow",    100000, 20000, 75,  20),
    Slowest("Slowest", 200000, 25000, 100, 50);

    /**
     * Arguments are stored in declaration order; for example, Normal gives 75000 maximum
     * iterations, 10000 without improvement, 50 seeds and 10 refinement rounds.
     */
    SearchSpeed(String name, int maxNumIterations, int numIterationsWithoutImprovement, int numSeeds, int numRefinementRounds)
    {
        this.name = name;
        this.maxNumIterations = maxNumIterations;
        this.numIterationsWithoutImprovement = numIterationsWithoutImprovement;
        this.numSeeds = numSeeds;
        this.numRefinementRounds = numRefinementRounds;
    }

    public String getName()
    {
        return name;
    }

    private final String name;

    private final int maxNumIterations;

    public int getMaxNumIterations()
    {
        return maxNumIterations;
    }

    private final int numIterationsWithoutImprovement;

    public int getNumIterationsWithoutImprovement()
    {
        return numIterationsWithoutImprovement;
    }

    private final int numSeeds;

    public int getNumSeeds()
    {
        return numSeeds;
    }

    private final int numRefinementRounds;

    public int getNumRefinementRounds()
    {
        return numRefinementRounds;
    }
}
