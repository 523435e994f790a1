/*
 * Tests whether a location ID passes a filter; DataFilter implements it.
 */
package data.filters;

public interface IDFilter {
    public boolean passes(int ID);
}
