/*
 * Exposes a display name and description for annotated objects.
 */
package annotations.interfaces;

public interface Annotated {

    public String getName();

    public String getDescription();

}
