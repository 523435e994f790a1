package annotations.interfaces;

/**
 * Classes that have (or include) an internal list of annotations that can be deleted should implement this interface
 */
public interface AnnotationDeletionSubject<T> {
	
	/**
	 * Registered listeners get each annotation passed to notifyAnnotationDeletionListeners.
	 */
	public void addAnnotationDeletionListener(AnnotationDeletionListener<T> listener);
	public void removeAnnotationDeletionListener(AnnotationDeletionListener<T> listener);
	public void notifyAnnotationDeletionListeners(T annotation);

}
