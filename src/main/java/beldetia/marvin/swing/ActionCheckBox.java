package beldetia.marvin.swing;

import javax.swing.JCheckBox;

/**
 * A check box that shows and sets the state of a toggle action.
 */
public class ActionCheckBox extends JCheckBox {

    public ActionCheckBox(ToggleButtonAction action) {
        super(action);
    }
}
