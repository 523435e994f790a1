package annotations.interfaces;

/**
 * Classes that care to know about deletion of objects they hold that are Database-Backed should implement this interface.
 */
public interface AnnotationDeletionListener<T> {
	/**
	 * Receives each annotation deleted from a subject this listener registered with.
	 */
	public void annotationDeleted(T annotation);
}
