/*
 * Stand-in for the licence manager's user interface: a panel that tells that a product is not
 * licensed.
 */
package beldetia.license;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Makes the panels that explain a refused licence.
 */
public class LicenseManager {

    /**
     * Returns a panel saying that the named product is not licensed.
     */
    public static JPanel getLicenseExceptionPanel(String product) {
        JPanel panel = new JPanel();
        panel.add(new JLabel(product + " is not licensed."));
        return panel;
    }
}
