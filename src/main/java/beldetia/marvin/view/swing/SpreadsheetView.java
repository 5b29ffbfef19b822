/*
 * Shows a view panel's records as a Swing table in a scroll pane, one row for each storage record.
 * The table model reads a row's main document from the storage when asked and turns it into the
 * cell value for that column; edited texts go back through the storage's field accessor. Storage
 * growth and filled cells only fire table-model events, so the table then asks the model again for
 * what it shows.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The spreadsheet: one row a record, its columns given by a comma-separated spec: "#" the
 * record's label, "M" its molecule, "T:name" the text of a field, read and written through the
 * storage's field accessor. Row height and column width come from the "rowheight" and
 * "columnwidth" properties.
 */
class SpreadsheetView extends ViewHandler {

    private final String[] columns;
    private final JTable table;
    private final JScrollPane scrollPane;
    private final AbstractTableModel model = new AbstractTableModel() {

        public int getRowCount() {
            return getStorage().getSize();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int col) {
            // For example, "T:logP" is named "logP", and "#" keeps its own text; getValueAt and
            // isCellEditable use this name as the field key.
            return columns[col].equals("M") ? "Molecule" : columns[col].startsWith("T:") ? columns[col].substring(2) : columns[col];
        }

        public Class getColumnClass(int col) {
            // Reporting MDocument makes the table draw these cells with the MolRenderer registered
            // for that class in the constructor.
            return columns[col].equals("M") ? MDocument.class : String.class;
        }

        public Object getValueAt(int row, int col) {
            MDocument doc = getDoc(row);
            // An unreadable record leaves every cell of its row empty.
            if (doc == null) {
                return null;
            } else if (columns[col].equals("M")) {
                return doc;
            } else if (columns[col].equals("#")) {
                return getStorage().getDocLabel(row, doc);
            }
            // Every column other than "M" and "#" is read as a field named by its column name,
            // including spec entries without "T:".
            return CellFiller.getFieldTexts(getStorage().getFieldAccessor(), row, doc.getPrimaryMolecule(),
                                            new String[] {getColumnName(col)})[0];
        }

        public boolean isCellEditable(int row, int col) {
            MDocument doc = getDoc(row);
            // Only "T:" columns of readable records can be edited, and only where the accessor
            // allows that field for the row's primary molecule.
            return doc != null && columns[col].startsWith("T:")
                && getStorage().getFieldAccessor().isEditable(row, doc.getPrimaryMolecule(), getColumnName(col));
        }

        public void setValueAt(Object value, int row, int col) {
            Molecule mol = getDoc(row).getPrimaryMolecule();
            getStorage().getFieldAccessor().setFields(row, mol, new String[] {getColumnName(col)},
                                                      new MProp[] {new MStringProp((String) value)});
            // The update event makes the table read the stored text back through getValueAt.
            fireTableRowsUpdated(row, row);
        }
    };

    SpreadsheetView(ViewPanel panel, MDocStorage storage, String spec) {
        super(panel, storage);
        // Entries are not trimmed, so "#, M" yields a field column named " M".
        columns = spec.split(",");
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With resizing off the preferred widths hold, and wide tables scroll sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        int rowHeight = panel.getInt("rowheight", 64);
        // A height below 1 keeps the table's own row height.
        if (rowHeight >= 1) {
            table.setRowHeight(rowHeight);
        }
        table.setFont(panel.getFieldFont(null));
        table.setDefaultRenderer(MDocument.class, new MolRenderer());
        int width = panel.getInt("columnwidth", 75);
        for (int i = 0; i < columns.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 below the last row; a double-click that opens an editor does
                // not also detach the row.
                if (e.getClickCount() == 2 && row >= 0 && !table.isEditing()) {
                    SpreadsheetView.this.panel.detach(row);
                }
            }
        });
        scrollPane = new JScrollPane(table);
    }

    public int getColumnCount() {
        // The table holds one record per row, so it counts as one record column.
        return 1;
    }

    public int getCellCount() {
        return getStorage().getSize();
    }

    public int getTopLeft() {
        // The viewport's top-left point gives the first row shown; an empty table gives -1,
        // clamped to 0.
        return Math.max(0, table.rowAtPoint(scrollPane.getViewport().getViewPosition()));
    }

    public void setTopLeft(int index) {
        // With 64-pixel rows, index 5 scrolls to y = 320.
        scrollPane.getViewport().setViewPosition(new Point(0, index * table.getRowHeight()));
    }

    JComponent getComponent() {
        return scrollPane;
    }

    void sizeChanged(int newSize) {
        model.fireTableDataChanged();
    }

    void fillCell(int index, MDocument doc, String label) {
        // Rows beyond the model's count are skipped; the full refresh from sizeChanged covers
        // them.
        if (index < model.getRowCount()) {
            model.fireTableRowsUpdated(index, index);
        }
    }

    int getSelectedIndex() {
        return table.getSelectedRow();
    }

    int getVisibleCellCount() {
        // Every record counts as visible, so the panel's one-visible-cell case applies only when
        // the storage holds a single record.
        return getCellCount();
    }

    /**
     * Returns the main document of a record, or null when it cannot be read; the reading error
     * was shown when the record was filled in.
     */
    private MDocument getDoc(int row) {
        try {
            return getStorage().getMainDoc(row);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws the molecule of a row, the document that the table hands it, with the row's painter.
     */
    private class MolRenderer extends JComponent implements TableCellRenderer {

        private int row;
        private MDocument doc;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // The one renderer serves all cells, so this row and document are kept for the
            // paintComponent call that follows.
            this.row = row;
            doc = (MDocument) value;
            return this;
        }

        protected void paintComponent(Graphics g) {
            paintMol(g, getWidth(), getHeight(), doc == null ? null : getStorage().getMolPainter(row, doc));
        }
    }
}
