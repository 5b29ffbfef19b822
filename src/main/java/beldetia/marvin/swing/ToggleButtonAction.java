package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action with a selected state, shown by the check boxes made from it. The label may begin
 * with its mnemonic in quotes, as in "'F'Show Fields". When the user toggles a check box, its
 * state is set first and doAction runs next.
 */
public abstract class ToggleButtonAction extends AbstractAction {

    public ToggleButtonAction(String name, String label) {
        putValue(ACTION_COMMAND_KEY, name);
        SwingUtil.setLabel(this, label);
        setSelected(false);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, Boolean.valueOf(selected));
    }

    public void actionPerformed(ActionEvent e) {
        doAction(e);
    }

    /**
     * Runs after the user has toggled the state.
     */
    protected abstract void doAction(ActionEvent e);
}
