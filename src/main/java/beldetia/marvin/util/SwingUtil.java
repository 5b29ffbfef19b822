package beldetia.marvin.util;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Helpers that build menus and actions from resource bundles. A label may begin with its
 * mnemonic in quotes, as in "'F'File".
 */
public class SwingUtil {

    /**
     * Creates a menu labelled by the given key of the bundle.
     */
    public static JMenu createMenu(ResourceBundle bundle, String key) {
        String label = bundle.getString(key);
        JMenu menu = new JMenu(getText(label));
        menu.setMnemonic(getMnemonic(label));
        return menu;
    }

    /**
     * Sets the name and mnemonic of an action from the given key of the bundle, and its
     * accelerator when keyStroke is not null.
     */
    public static void initAction(Action action, ResourceBundle bundle, String key,
                                  KeyStroke keyStroke) {
        setLabel(action, bundle.getString(key));
        if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
        }
    }

    /**
     * Sets the name and mnemonic of an action from a label.
     */
    public static void setLabel(Action action, String label) {
        action.putValue(Action.NAME, getText(label));
        action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(getMnemonic(label)));
    }

    /**
     * Returns the key stroke of the key with the platform's menu shortcut modifier.
     */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }

    private static String getText(String label) {
        return label.startsWith("'") ? label.substring(3) : label;
    }

    private static int getMnemonic(String label) {
        return label.startsWith("'") ? Character.toUpperCase(label.charAt(1)) : 0;
    }
}
