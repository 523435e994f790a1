/*
 * Maps a single double value to a transformed double.
 */
package annotations.interfaces;

public interface ValueTransform {
	public double doTransform(double in);
}
