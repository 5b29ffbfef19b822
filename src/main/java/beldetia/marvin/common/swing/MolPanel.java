package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * A panel of molecule cells that other windows can hand molecules to.
 */
public abstract class MolPanel extends JPanel {

    /**
     * Shows the molecule in the given cell.
     */
    public abstract void updateMol(int cell, Molecule mol);

    /**
     * Shows a window that belongs to this panel, placed over it.
     */
    public void showWindow(Window window) {
        window.setLocationRelativeTo(this);
        window.setVisible(true);
    }
}
