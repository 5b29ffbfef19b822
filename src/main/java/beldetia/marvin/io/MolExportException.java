package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in a format.
 */
public class MolExportException extends Exception {

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
