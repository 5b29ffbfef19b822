package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that runs an action and takes its name, mnemonic and accelerator.
 */
public class ActionMenuItem extends JMenuItem {

    public ActionMenuItem(Action action) {
        super(action);
    }
}
