/*
 * Stand-in for the licence server's client: it always refuses, so every licensed feature stays
 * locked.
 */
package beldetia.license;

/**
 * Answers whether a product is licensed.
 */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Always false: no product is licensed.
     */
    public boolean isLicensed(String product) {
        return false;
    }
}
