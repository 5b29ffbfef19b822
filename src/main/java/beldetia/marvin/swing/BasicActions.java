package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The labels of the viewer's menus and actions, and the menus that every window has.
 */
public class BasicActions {

    public static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("beldetia.marvin.swing.Resources");

    public static JMenu createFileMenu() {
        return SwingUtil.createMenu(RESOURCES, "file");
    }

    /**
     * Creates the Edit menu, enabled or not.
     */
    public static JMenu createEditMenu(boolean enabled) {
        return createMenu("edit", enabled);
    }

    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     * Creates the Structure menu, enabled or not.
     */
    public static JMenu createStructureMenu(boolean enabled) {
        return createMenu("structure", enabled);
    }

    private static JMenu createMenu(String key, boolean enabled) {
        JMenu menu = SwingUtil.createMenu(RESOURCES, key);
        menu.setEnabled(enabled);
        return menu;
    }
}
