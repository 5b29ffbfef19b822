package beldetia.marvin.view.swing;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.MolPainter;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Lays out the cells of a view panel and shows the records of its storage in them. Made by
 * ViewPanel.setProperties from the "viewhandler" property.
 */
public abstract class ViewHandler {

    protected final ViewPanel panel;
    private final MDocStorage storage;
    private final CellFiller cellFiller = new CellFiller(this);

    protected ViewHandler(ViewPanel panel, MDocStorage storage) {
        this.panel = panel;
        this.storage = storage;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    /**
     * Returns the number of record columns.
     */
    public abstract int getColumnCount();

    public int getNumRecordsInARow() {
        return getColumnCount();
    }

    public abstract int getCellCount();

    /**
     * Returns the index of the first visible cell.
     */
    public abstract int getTopLeft();

    /**
     * Scrolls the given cell into the first visible row.
     */
    public abstract void setTopLeft(int index);

    /**
     * Makes room for the records of a storage that has grown.
     */
    public void storageSizeChanged(final int oldSize, final int newSize) {
        invokeOnEventThread(new Runnable() {
            public void run() {
                sizeChanged(newSize);
            }
        });
    }

    /**
     * Returns the component that shows the cells.
     */
    abstract JComponent getComponent();

    abstract void sizeChanged(int newSize);

    /**
     * Shows a document in its cell; runs on the event thread.
     */
    abstract void fillCell(int index, MDocument doc, String label);

    abstract int getSelectedIndex();

    abstract int getVisibleCellCount();

    /**
     * Fills a w x h area with the panel's background and, when a painter is given, draws its
     * molecule on it.
     */
    void paintMol(Graphics g, int w, int h, MolPainter painter) {
        g.setColor(panel.getMolbg());
        g.fillRect(0, 0, w, h);
        if (painter != null) {
            ((Graphics2D) g).setBackground(panel.getMolbg());
            painter.paint((Graphics2D) g, w, h, panel.getAtomSetColors(), panel.getRendering());
        }
    }

    static void invokeOnEventThread(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }
}
