/*
 * Builds a ViewPanel in a JFrame on the event thread, attaches a TableSupport and its
 * TableOptions, and checks what the panel shows under grid, spreadsheet and dialog changes. start
 * connects every options action to support.enqueueUpdate, so OK or Enter in the Table Options
 * dialog rebuilds the table. Tests that change options directly call enqueueUpdate themselves and
 * then settle before they assert. Results are read from the panel's properties (layout, param,
 * viewhandler, rowheight), from its cell count and from the components found in it; closeAll
 * disposes the windows after each test.
 */
package beldetia.marvin.view.swing;

import static beldetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The table of a view panel, started with TableSupport and redrawn from its Table Options dialog
 * as the molecules window joins them.
 */
public class TableTest {

    private JFrame frame;
    private ViewPanel panel;
    private TableSupport support;
    private TableOptions options;
    private JMenu tableMenu;

    /**
     * Starts a matrix of 3 by 2 visible cells over an SD text; props are panel property pairs.
     */
    private void start(final String sdf, final String[] props) throws Exception {
        // The whole setup runs on the event thread, where Swing components must be created and
        // changed.
        onEdt(new Runnable() {
            public void run() {
                frame = new JFrame();
                panel = new ViewPanel();
                // props holds key, value pairs in turn, so it must have an even length.
                for (int i = 0; i < props.length; i += 2) {
                    panel.getProperties().setProperty(props[i], props[i + 1]);
                }
                support = TableSupportCreator.create(panel);
                options = support.getTableOptions();
                // Without this listener, actions in the dialog would change the options but never
                // rebuild the table.
                options.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        support.enqueueUpdate();
                    }
                });
                // A grid of 3 columns by 2 rows; initFields runs before start, so the fields come
                // from the records that are read.
                options.setViewHandlerType(TableOptions.VH_GRIDBAG);
                options.setMaxCols(3);
                options.setMaxRows(2);
                options.initFields();
                // Item 0 of this menu opens Table Options, as openOptions relies on.
                support.makeTableMenu(tableMenu = new JMenu());
                frame.add(panel);
                // The cell size is set before start, so the first layout already uses 100 by 100
                // cells.
                support.setCellSize(new Dimension(100, 100));
                support.start(source(sdf), "test");
                frame.pack();
                frame.setVisible(true);
            }
        });
        settle();
    }

    @AfterEach
    public void closeWindows() throws Exception {
        closeAll();
    }

    private JDialog openOptions() throws Exception {
        // The click is queued rather than run here, so this thread stays free to wait for the
        // dialog it opens.
        clickLater(tableMenu.getItem(0));
        return dialog("Table Options");
    }

    /**
     * Clicks a button of the dialog that holds the given text, then waits for the redrawn table.
     */
    private void press(JDialog dialog, String button) throws Exception {
        // The button is found by its text anywhere in the dialog.
        final AbstractButton b = (AbstractButton) find(dialog, AbstractButton.class, button);
        onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
        settle();
    }

    private String viewHandler() {
        return panel.getProperties().getProperty("viewhandler");
    }

    /** The matrix lays cells out with label, molecule, name, SMILES and fields, and fills every record. */
    @Test
    public void matrixShowsEveryRecordAsLaidOut() throws Exception {
        start(sdf(8), new String[0]);
        options.setSMILESShown(true);
        options.setFieldsShown(true);
        support.enqueueUpdate();
        settle();
        assertEquals(":6:1:L:0:0:1:1:c:n:0:0:M:1:0:1:1:c:b:1:1:T:2:0:1:1:nw:h:0:0:T:3:0:1:1:nw:h:0:0"
                     + ":T:4:0:2:1:nw:b:0:0", panel.getProperties().getProperty("layout"));
        assertEquals(":L:10b:M:100:100:T:10:10:r:T:10:10:r:T:10:10:r", panel.getProperties().getProperty("param"));
        // Matches setMaxRows(2).
        assertEquals("2", panel.getProperties().getProperty("visiblerows"));
        // All 8 records get cells, although only 6 are visible at once.
        assertEquals(8, panel.getCellCount());
        for (int i = 1; i <= 8; i++) {
            assertNotNull(find(panel, JLabel.class, String.valueOf(i)));
            assertNotNull(find(panel, null, "mol" + i));
        }
        assertNotNull(find(panel, null, "CCO"));
        // Fields show as "key: value" lines; record 8 has the zero-based suffix 7.
        assertNotNull(find(panel, null, "A: a7\nB: b7"));
        // a builder made without a Table Options action rebuilds the table too
        TableOptions plain = new TableOptions(panel);
        // This options object has no action listener, yet showMolecules alone switches the panel
        // to a spreadsheet.
        plain.setViewHandlerType(TableOptions.VH_SPREADSHEET);
        new ViewTableUtil(panel, plain).showMolecules();
        assertEquals(8, ((JTable) find(panel, JTable.class, null)).getRowCount());
    }

    /**
     * OK applies the dialog and redraws, also with Row height emptied; Cancel restores, Enter in
     * Row height applies, the field choice is kept.
     */
    @Test
    public void tableOptionsDialogRedrawsTable() throws Exception {
        start(sdf(8), new String[0]);
        final JDialog dialog = openOptions();
        onEdt(new Runnable() {
            public void run() {
                ((JComboBox) find(dialog, JComboBox.class, null)).setSelectedIndex(TableOptions.VH_SPREADSHEET);
                ((JCheckBox) find(dialog, JCheckBox.class, "Show SMILES")).doClick();
                ((WholeNumberField) find(dialog, WholeNumberField.class, "64")).setText("");
            }
        });
        press(dialog, "OK");
        // An index column, the molecule, then text columns for $MolName, $SMILES and the selected
        // fields.
        assertEquals("SpreadsheetView:#,M,T:$MolName,T:$SMILES,T:A,T:B", viewHandler());
        JTable table = (JTable) find(panel, JTable.class, null);
        assertEquals(new JTable().getRowHeight(), table.getRowHeight());
        assertEquals(8, table.getRowCount());
        // Columns: 0 is the index, 1 the molecule, 2 $MolName, 3 $SMILES, 4 A and 5 B.
        assertEquals("CCO", table.getValueAt(0, 3));
        assertEquals("b7", table.getValueAt(7, 5));

        final JDialog cancelled = openOptions();
        onEdt(new Runnable() {
            public void run() {
                ((JCheckBox) find(cancelled, JCheckBox.class, "Show SMILES")).doClick();
            }
        });
        press(cancelled, "Cancel");
        // Cancel discards the unchecked SMILES box, so neither the option nor the view handler
        // changes.
        assertTrue(options.isSMILESShown());
        assertEquals("SpreadsheetView:#,M,T:$MolName,T:$SMILES,T:A,T:B", viewHandler());

        final JDialog entered = openOptions();
        // the emptied Row height shows 0, as other fields do: it is the one after its label
        Component label = find(entered, JLabel.class, "Row height:");
        List boxed = Arrays.asList(label.getParent().getComponents());
        final WholeNumberField rowHeight = (WholeNumberField) boxed.get(boxed.indexOf(label) + 1);
        onEdt(new Runnable() {
            public void run() {
                TwoLists lists = (TwoLists) find(entered, TwoLists.class, null);
                // Component 2 of TwoLists holds the right-hand list; index 0 there is A, which
                // remove takes out.
                JList right = (JList) find(lists.getComponent(2), JList.class, null);
                right.setSelectedIndex(0);
                lists.actionPerformed(new ActionEvent(lists, 0, "remove"));
                rowHeight.setText("80");
                // Fires the field's action as Enter does; the options listener turns that into a
                // rebuild without OK.
                rowHeight.postActionEvent();
            }
        });
        settle();
        assertEquals("80", panel.getProperties().getProperty("rowheight"));
        assertEquals(80, ((JTable) find(panel, JTable.class, null)).getRowHeight());
        // The removal in the still-open dialog already changed the selected fields.
        assertArrayEquals(new String[] {"B"}, options.getSelectedFields());
        assertEquals("SpreadsheetView:#,M,T:$MolName,T:$SMILES,T:B", viewHandler());
    }

    /** Editing a $MolName cell renames the molecule, and the matrix then shows the new name. */
    @Test
    public void spreadsheetEditRenamesMolecule() throws Exception {
        start(sdf(4), new String[0]);
        options.setViewHandlerType(TableOptions.VH_SPREADSHEET);
        support.enqueueUpdate();
        settle();
        final JTable table = (JTable) find(panel, JTable.class, null);
        // Column 2 holds $MolName; column 0, the index column, cannot be edited.
        assertEquals("$MolName", table.getColumnName(2));
        assertFalse(table.isCellEditable(1, 0));
        onEdt(new Runnable() {
            public void run() {
                // Writes through to the stored molecule, as the storage lookup below confirms.
                table.setValueAt("renamed", 1, 2);
            }
        });
        assertEquals("renamed", panel.getViewHandler().getStorage().getMainDoc(1).getPrimaryMolecule().getName());
        options.setViewHandlerType(TableOptions.VH_GRIDBAG);
        support.enqueueUpdate();
        settle();
        // Going back to the grid shows the new name, because the edit lives in the storage rather
        // than in the table.
        assertNotNull(find(panel, null, "renamed"));
    }

    /** Show Generated Name is refused with the licence panel and its box is cleared. */
    @Test
    public void generatedNameStaysBehindLicence() throws Exception {
        start(sdf(2), new String[0]);
        JDialog dialog = openOptions();
        JCheckBox box = (JCheckBox) find(dialog, JCheckBox.class, "Show Generated Name");
        // The licence message must be closed before the box can be read; refusing leaves both the
        // box and the option off.
        clickLater(box);
        close(dialog("Structure to Name Plugin is not licensed."));
        settle();
        assertFalse(box.isSelected());
        assertFalse(options.isGenNameShown());
        // Cancel closes the dialog, which is still open.
        press(dialog, "Cancel");
    }

    /** The named atom sets are drawn in their colors, others in "other"; a field of the wrong count changes nothing. */
    @Test
    public void atomSetsAreColored() throws Exception {
        // The first record gets a sets field with one entry per atom, the middle one empty. The
        // "\\$" in the replacement text is needed because a bare $ there would refer to a group.
        String sdf = sdf(2).replaceFirst("\\$\\$\\$\\$", "> <sets>\nx;;y\n\n\\$\\$\\$\\$");
        // The second record gets "x;y", two entries for its three atoms, which the assertions
        // below show is ignored.
        start(sdf.replaceFirst("b1\n", "b1\n\n> <sets>\nx;y\n"), new String[] {"atomsetfield", "sets",
                  "atomsetcolors", "x=red\nother=#0000ff"});
        MDocStorage storage = panel.getViewHandler().getStorage();
        Molecule mol = storage.getMainDoc(0).getPrimaryMolecule();
        assertEquals(1, mol.getAtom(0).getSetSeq());
        assertEquals(0, mol.getAtom(1).getSetSeq());
        assertEquals(63, mol.getAtom(2).getSetSeq());
        // The wrong count leaves every set number at 0.
        assertEquals(0, storage.getMainDoc(1).getPrimaryMolecule().getAtom(0).getSetSeq());
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Paints cell 0 as wireframe with the panel's set colours; the scan below needs one
        // strongly red pixel from x and one strongly blue pixel from other=#0000ff.
        storage.getMolPainter(0, null).paint(g, 100, 100, panel.getAtomSetColors(), "wireframe");
        boolean red = false;
        boolean blue = false;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                Color c = new Color(image.getRGB(x, y));
                red |= c.getRed() > 200 && c.getGreen() + c.getBlue() < 100;
                blue |= c.getBlue() > 200 && c.getRed() + c.getGreen() < 100;
            }
        }
        assertTrue(red && blue);
    }

    /** With more records than the cache holds, a redraw still shows every visible cell. */
    @Test
    public void redrawShowsVisibleCellsBeyondCache() throws Exception {
        start(sdf(120), new String[0]);
        MDocStorage storage = panel.getViewHandler().getStorage();
        // The default capacity of 100 is below the 120 records.
        assertEquals(100, storage.getCacheCapacity());
        assertEquals(120, storage.getSize());
        support.enqueueUpdate();
        settle();
        // All 120 cells exist, and the first 6, the visible ones, are found, although at most 100
        // documents stay cached.
        assertEquals(120, panel.getCellCount());
        for (int i = 1; i <= 6; i++) {
            assertNotNull(find(panel, null, "mol" + i));
        }
        assertEquals(100, storage.getCachedDocIndices().length);
    }

    /** A malformed record reaches the error display and the other records still show. */
    @Test
    public void malformedRecordIsReported() throws Exception {
        // Record 3 is replaced by one with a bad counts line; the text that sdf(4) has beyond
        // sdf(3) is record 4 on its own.
        start(sdf(2) + "bad\n\n\n  x  y\n$$$$\n" + sdf(4).substring(sdf(3).length()), new String[0]);
        assertNotNull(find(dialog("Error"), null, "Record 3: bad counts line: \"  x  y\""));
        // The bad record keeps its slot, so there are still 4 cells and mol4 is labelled 4.
        assertEquals(4, panel.getCellCount());
        assertNotNull(find(panel, null, "mol4"));
        assertNotNull(find(panel, JLabel.class, "4"));
    }
}
