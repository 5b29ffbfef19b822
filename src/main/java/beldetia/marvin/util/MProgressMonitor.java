package beldetia.marvin.util;

/**
 * Told of the progress of a long operation, and asked whether the user cancelled it.
 */
public interface MProgressMonitor {

    /**
     * Tells that done of total steps are finished.
     */
    void setProgress(int done, int total);

    /**
     * Returns true once the user has cancelled the operation.
     */
    boolean isCanceled();
}
