/*
 * Unit tests of TableOptions and of two Swing controls from its dialog, run without showing any
 * window. TableOptions is checked for default and explicit column widths, and for how
 * updateFields, initFields and setSelectedFields together decide the selected fields.
 * WholeNumberField is checked for how it filters typed text, and TwoLists for its add and remove
 * commands, sent through actionPerformed with a command string as act does, and for the listData2
 * events those commands fire.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import beldetia.TestSupport;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Tests of the table options and of the controls of its dialog.
 */
public class ControlsTest {

    /** Returns a document whose molecule has the named fields. */
    private static MDocument doc(String[] fields) {
        // Every field gets the value "x"; only the field names matter to updateFields.
        Molecule m = new Molecule();
        for (int i = 0; i < fields.length; i++) {
            m.properties().set(fields[i], new MStringProp("x"));
        }
        return new MDocument(m);
    }

    private static void act(TwoLists t, String command) {
        t.actionPerformed(new ActionEvent(t, 0, command));
    }

    /** Checks the widths of explicit, default and grown columns and the widths string. */
    @Test
    public void columnWidths() {
        TableOptions o = new TableOptions(null);
        // Column 0 defaults to 64 and the other columns to 75.
        assertEquals(64, o.getColumnWidth(0));
        assertEquals(75, o.getColumnWidth(1));
        o.setColumnWidth(4, 120);
        assertEquals(120, o.getColumnWidth(4));
        assertEquals(75, o.getColumnWidth(2));
        // Lists column 0 and the explicitly set column 4 as index:width pairs; columns 1 to 3,
        // still at 75, are left out.
        assertEquals("0:64,4:120", o.getColumnWidthsString());
    }

    /** Checks field collection in file order, case folding, and automatic and explicit selection. */
    @Test
    public void fields() throws Exception {
        MDocSource src = TestSupport.source(TestSupport.sdf(3));
        MDocument[] docs = new MDocument[3];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = src.nextDoc();
        }
        TableOptions o = new TableOptions(null);
        o.updateFields(docs);
        // With no explicit choice, every field found is selected, in the order first seen.
        assertArrayEquals(new String[] {"A", "B"}, o.getSelectedFields());
        o.updateFields(doc(new String[] {"b", "C"}));
        // "b" merges with the existing B regardless of case, so only C is added, at the end.
        assertArrayEquals(new String[] {"A", "B", "C"}, o.getSelectedFields());
        o.initFields();
        // Without an explicit choice, initFields drops all collected fields.
        assertEquals(0, o.getSelectedFields().length);
        o.updateFields(docs);
        assertArrayEquals(new String[] {"A", "B"}, o.getSelectedFields());

        o.setSelectedFields(new String[] {"B"});
        // An explicit selection stays fixed: the new field D is not added, and initFields below
        // keeps B.
        o.updateFields(doc(new String[] {"D"}));
        assertArrayEquals(new String[] {"B"}, o.getSelectedFields());
        o.initFields();
        assertArrayEquals(new String[] {"B"}, o.getSelectedFields());
    }

    /** Checks that the number field drops grouping, non-digits and, without ZERO, leading zeros. */
    @Test
    public void wholeNumberField() {
        WholeNumberField f = new WholeNumberField(10234, 10, WholeNumberField.POSITIVE);
        assertEquals("10234", f.getText());
        assertEquals(10234, f.getValue());
        // The letter is dropped and, without ZERO, the leading zeros too, giving "7".
        f.setText("0a07");
        assertEquals("7", f.getText());
        // Without ZERO, the value 0 shows as empty text, yet getValue still reads 0.
        f.setValue(0);
        assertEquals("", f.getText());
        assertEquals(0, f.getValue());

        WholeNumberField z = new WholeNumberField(0, 10, WholeNumberField.POSITIVE | WholeNumberField.ZERO);
        assertEquals("0", z.getText());
        z.setText("0a07");
        // With ZERO, leading zeros stay in the text while the value is still 7.
        assertEquals("007", z.getText());
        assertEquals(7, z.getValue());
    }

    /** Checks Add, Add All, Remove and Remove All and the property changes they fire. */
    @Test
    public void twoLists() {
        TwoLists t = new TwoLists(new String[] {"a", "b", "c"}, new String[] {"b"}, false);
        final StringBuffer events = new StringBuffer();
        t.addPropertyChangeListener("listData2", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.append(Arrays.toString((Object[]) e.getNewValue()));
            }
        });
        // With nothing selected on the left, add changes nothing and fires no event.
        act(t, "add");
        assertArrayEquals(new String[] {"b"}, t.getListData2());
        assertEquals("", events.toString());

        JList left = (JList) TestSupport.find(t, JList.class, null);
        // Selects a and b on the left. b is already on the right, so only a is appended, the
        // selection is cleared and one event fires.
        left.setSelectedIndices(new int[] {0, 1});
        act(t, "add");
        assertArrayEquals(new String[] {"b", "a"}, t.getListData2());
        assertTrue(left.isSelectionEmpty());
        assertEquals("[b, a]", events.toString());

        act(t, "addAll");
        assertTrue(t.getAllSelected());
        // addAll appends c and sets the all-selected flag. remove with nothing selected on the
        // right removes nothing, fires no event and only clears the flag; removeAll then empties
        // the list.
        act(t, "remove");
        assertFalse(t.getAllSelected());
        assertArrayEquals(new String[] {"b", "a", "c"}, t.getListData2());
        act(t, "removeAll");
        assertEquals(0, t.getListData2().length);
        assertEquals("[b, a][b, a, c][]", events.toString());
    }
}
