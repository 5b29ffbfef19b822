package beldetia.marvin.util;

/**
 * A module that a calling program drives through string commands.
 */
public interface CallbackIface {

    /**
     * Runs a command with its parameter and returns its result, or null.
     */
    Object callback(String command, Object param);
}
