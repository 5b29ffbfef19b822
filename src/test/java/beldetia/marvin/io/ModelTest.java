/*
 * Exercises the SD reader behind TestSupport.source, SD and SMILES export, the pseudo-fields of
 * MFieldAccessorWrapper, the document cache and listener events of MDocStorage, colour parsing and
 * 3D rotation. The helpers build inputs and views of results. broken spoils one coordinate so that
 * one record fails to parse, first reads the primary molecule of the first record, describe
 * flattens a molecule into one string that assertEquals can compare, and failure returns what
 * getMainDoc throws. Each test builds its own source or storage, so no state passes between tests.
 */
package beldetia.marvin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import beldetia.TestSupport;
import beldetia.common.util.ColorParser;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Tests of reading, writing, field access and caching of molecules.
 */
public class ModelTest {

    /**
     * The value that $GenName yields when the name plugin is refused; the Swing tests also look
     * for a dialog with this title.
     */
    private static final String REFUSED = "Structure to Name Plugin is not licensed.";

    /** Returns n records of TestSupport.sdf with a non-number coordinate in the record named bad. */
    private static String broken(int n, String bad) {
        String s = TestSupport.sdf(n);
        // The search for "1.5000" starts at the name line of the bad record, so it hits that
        // record's first such coordinate and none in earlier records.
        int at = s.indexOf("1.5000", s.indexOf(bad + "\n"));
        // Only the first character is replaced, so "1.5000" becomes "x.5000", which can no longer
        // be read as a number.
        return s.substring(0, at) + "x" + s.substring(at + 1);
    }

    private static Molecule first(String sdf) throws IOException {
        return TestSupport.source(sdf).nextDoc().getPrimaryMolecule();
    }

    /** Returns the name, atoms, bonds and fields of a molecule as one line. */
    private static String describe(Molecule m) {
        // Coordinates appear in double's string form, for example 1.5 rather than 1.5000. Bonds
        // appear as zero-based atom indices with their order, for example "0-1:1", and fields
        // appear in the molecule's key order, so a change in field order also fails a comparison.
        StringBuffer sb = new StringBuffer(m.getName());
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(" " + m.getAtom(i).getSymbol() + m.getAtom(i).getX() + ","
                      + m.getAtom(i).getY() + "," + m.getAtom(i).getZ());
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            sb.append(" " + m.getBond(i).getAtom1() + "-" + m.getBond(i).getAtom2() + ":" + m.getBond(i).getOrder());
        }
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.properties().getKey(i);
            sb.append(" <" + key + ">" + m.getProperty(key));
        }
        return sb.toString();
    }

    /** Returns the class and message of what getMainDoc(index) throws. */
    private static String failure(MDocStorage st, int index) {
        try {
            st.getMainDoc(index);
        } catch (IOException e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        // fail always throws, so control never gets past this point; returning its result only
        // satisfies the String result type.
        return fail("no exception for record " + index);
    }

    /** Checks a record's parts and field order, a multi-line field, a bad record and trailing blank lines. */
    @Test
    public void readsSdf() throws Exception {
        // Adds a field C with a two-line value before the record end. The expected text keeps the
        // inner newline as "x\ny" and lists the fields in file order A, B, C.
        Molecule m = first(TestSupport.sdf(1).replace("$$$$", "> <C>\nx\ny\n$$$$"));
        assertEquals("mol1 C0.0,0.0,0.0 C1.5,0.0,0.0 O1.5,1.5,0.0 0-1:1 1-2:1 <A>a0 <B>b0 <C>x\ny", describe(m));

        // Record 2 of 3 holds the bad coordinate, and two blank lines follow the last record. The
        // source must report record 2, go on to mol3, and then return null instead of a document
        // built from the blank lines.
        MDocSource src = TestSupport.source(broken(3, "mol2") + "\n\n");
        assertEquals("mol1", src.nextDoc().getPrimaryMolecule().getName());
        try {
            src.nextDoc();
            fail("record 2 read");
        } catch (IOException e) {
            // The message names the failing record by its one-based number.
            assertTrue(e.getMessage().contains("Record 2"), e.getMessage());
        }
        assertEquals("mol3", src.nextDoc().getPrimaryMolecule().getName());
        assertNull(src.nextDoc());
    }

    /** Checks that SD export reads back the same, and the SMILES of ethanol. */
    @Test
    public void exports() throws Exception {
        Molecule m = first(TestSupport.sdf(1).replace("$$$$", "> <C>\nx\ny\n\n$$$$"));
        assertEquals("CCO", MFileFormatUtil.convertToSmilesFormat(m)[0]);
        // Moves atom 1 to a fractional, negative and non-zero z position, so the reread copy only
        // matches if the export keeps all three axes and the sign.
        m.getAtom(1).setXYZ(1.25, -0.5, 2);
        assertEquals(describe(m), describe(first(m.exportToFormat("sdf"))));
    }

    /** Checks the keys, values, writing and editability of the three pseudo-fields. */
    @Test
    public void pseudoFields() throws Exception {
        MDocStorage st = new MDocStorage();
        st.setSource(TestSupport.source(TestSupport.sdf(3)));
        st.read(3, null);
        // Index 1 is the second record, mol2, whose fields are A=a1 and B=b1.
        Molecule m = st.getMainDoc(1).getPrimaryMolecule();
        MFieldAccessorWrapper w = new MFieldAccessorWrapper(st.getFieldAccessor());
        w.setMolNameEnabled(true);
        w.setGenNameEnabled(true);
        w.setSMILESEnabled(true);
        // The three enabled pseudo-fields come before the molecule's own fields A and B.
        assertArrayEquals(new String[] {"$MolName", "$GenName", "$SMILES", "A", "B"}, w.getKeys(1, m));

        String[] names = {"$MolName", "$SMILES", "$GenName", "A"};
        MProp[] props = new MProp[names.length];
        w.getFields(1, m, names, props);
        String got = "";
        for (int i = 0; i < names.length; i++) {
            // Builds one token per requested name: "+" or "-" for editability, then the value.
            // props is filled in the order of names, not in the order of getKeys.
            got += (w.isEditable(1, m, names[i]) ? "+" : "-") + props[i].getPropValue() + " ";
        }
        // Only $MolName and real fields can be edited; $SMILES is computed and $GenName holds the
        // refusal text.
        assertEquals("+mol2 -CCO -" + REFUSED + " +a1 ", got);

        w.setFields(1, m, new String[] {"$MolName", "A"}, new MProp[] {new MStringProp("new"), new MStringProp("z")});
        assertEquals("new", m.getName());
        assertEquals("z", m.getProperty("A"));
        // Writing $MolName renames the molecule instead of adding a field, so only A and B remain.
        assertEquals(2, m.getPropertyCount());
    }

    /** Checks that the cache keeps changes, orders documents, keeps read errors and tells listeners. */
    @Test
    public void storageCache() throws Exception {
        MDocStorage st = new MDocStorage();
        final StringBuffer events = new StringBuffer();
        st.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage storage, MDocument doc, int index) {
                events.append("d" + index + " ");
            }

            public void storageSizeChanged(MDocStorage storage, int oldSize, int newSize) {
                events.append(oldSize + ">" + newSize + " ");
            }
        });
        st.setSource(TestSupport.source(broken(5, "mol3")));
        // Five records with record 3 broken, and a cache that holds two documents.
        st.setCacheCapacity(2);
        // Nine records are requested, but the result is 5, the number actually present.
        assertEquals(5, st.read(9, null));
        // The size grows by one for every record, including the broken one (2>3). docProduced
        // fires only for readable records, so there is no d2 event; the indices are zero-based.
        assertEquals("0>1 d0 1>2 d1 2>3 3>4 d3 4>5 d4 ", events.toString());
        // With a capacity of 2, only the last two documents read, at indices 3 and 4, stay cached.
        assertArrayEquals(new int[] {3, 4}, st.getCachedDocIndices());

        st.getMainDoc(0).getPrimaryMolecule().setName("renamed");
        MDocument[] cached = st.getCachedDocs();
        // Getting index 0 evicted index 3, the older of the two. The cached documents come back in
        // index order: document 0, renamed, then document 4.
        assertEquals("renamed", cached[0].getPrimaryMolecule().getName());
        assertEquals("mol5", cached[1].getPrimaryMolecule().getName());

        // The broken record at index 2 reports its one-based number, 3.
        assertTrue(failure(st, 2).startsWith("IOException: Record 3"));
        assertEquals("mol2", st.getMainDoc(1).getPrimaryMolecule().getName());
        // The failed index 2 takes a cache slot, which is how the same error comes back when it is
        // asked for again; document 0 has now been evicted.
        assertArrayEquals(new int[] {1, 2}, st.getCachedDocIndices());
        assertTrue(failure(st, 2).startsWith("IOException: Record 3"));
        // Document 0 is still renamed after eviction, so the change outlives the cache.
        assertEquals("renamed", st.getMainDoc(0).getPrimaryMolecule().getName());
        // Index 5 lies past the five records, so the exception differs from the read error.
        assertTrue(failure(st, 5).startsWith("RecordUnavailableException"));
        // Labels are one-based: index 4 gives "5".
        assertEquals("5", st.getDocLabel(4, null));
    }

    /** Checks colour parsing and that a rotation turns a clone but not its original. */
    @Test
    public void colorsAndRotation() throws Exception {
        assertEquals(Color.RED, ColorParser.parseColor("#ff0000"));
        assertEquals(Color.RED, ColorParser.parseColor("red"));
        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                ColorParser.parseColor("nope");
            }
        });

        CTransform3D t = new CTransform3D();
        // Rotating by 90 about the z axis takes the x unit vector to y, which shows the angle is
        // in degrees.
        t.rotate(0, 0, 1, 90);
        assertArrayEquals(new double[] {0, 1, 0}, t.transform(1, 0, 0), 1e-9);

        MDocument doc = new MDocument(first(TestSupport.sdf(1)));
        MDocument copy = doc.cloneDocument();
        // Only the copy is turned: atom 1 moves from (1.5, 0, 0) to y = 1.5, while the original
        // still matches a freshly read record.
        copy.transform(t);
        assertEquals(1.5, copy.getPrimaryMolecule().getAtom(1).getY(), 1e-9);
        assertEquals(describe(first(TestSupport.sdf(1))), describe(doc.getPrimaryMolecule()));
    }
}
