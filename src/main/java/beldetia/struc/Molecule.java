/*
 * Holds a molecule's name, atoms, bonds and named properties in lists kept in insertion order, and
 * writes them out as molfile V2000 text, with SD data fields added for "sdf". Bonds name their
 * atoms by 0-based list position, so the order of addAtom calls fixes what each bond's indices
 * mean. cloneMolecule copies atoms and bonds but shares the property objects. The "name" format
 * never returns text.
 */
package beldetia.struc;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A molecule: a name, atoms, bonds and named properties.
 */
public class Molecule {

    private String name = "";
    private List atoms = new ArrayList();
    private List bonds = new ArrayList();
    private MPropertyContainer props = new MPropertyContainer();

    /** Returns the name, "" when unnamed. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as "", so getName and the export header line never get null.
        this.name = name == null ? "" : name;
    }

    public void addAtom(MolAtom a) {
        atoms.add(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    public void addBond(MolBond b) {
        bonds.add(b);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    public MPropertyContainer properties() {
        return props;
    }

    public int getPropertyCount() {
        return props.size();
    }

    /** Returns the text of a field, or null when it is absent or not a string. */
    public String getProperty(String key) {
        MProp p = props.get(key);
        return p instanceof MStringProp ? ((MStringProp) p).stringValue() : null;
    }

    /** Returns 3 when any atom has a non-zero z, else 2. */
    public int getDim() {
        // Stops at the first atom with a non-zero z; a molecule with no atoms gives 2.
        for (int i = 0; i < atoms.size(); i++) {
            if (getAtom(i).getZ() != 0) {
                return 3;
            }
        }
        return 2;
    }

    /** Returns a deep copy; the property objects are shared. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        // The field is copied directly, and it is never null because setName replaces null with
        // "".
        m.name = name;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            MolAtom c = new MolAtom(a.getSymbol(), a.getX(), a.getY(), a.getZ());
            // The set number is copied apart because the constructor takes only the symbol and
            // coordinates.
            c.setSetSeq(a.getSetSeq());
            m.addAtom(c);
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            m.addBond(new MolBond(b.getAtom1(), b.getAtom2(), b.getOrder()));
        }
        for (int i = 0; i < props.size(); i++) {
            // Adding the keys in index order keeps the copy's field order, which the SD export
            // follows.
            m.props.set(props.getKey(i), props.get(props.getKey(i)));
        }
        return m;
    }

    /**
     * Writes the molecule as "mol" (MDL molfile V2000), "sdf" or "name".
     */
    public String exportToFormat(String format) throws MolExportException {
        // A null format throws NullPointerException here; an unlicensed and a licensed request
        // both end in an exception.
        if (format.equals("name")) {
            if (!LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
                throw new MolExportException("Cannot export to name", new Exception("Structure to Name Plugin is not licensed."));
            }
            throw new MolExportException("No name generator", null);
        }
        if (!format.equals("mol") && !format.equals("sdf")) {
            throw new MolExportException("Unknown format: " + format, null);
        }
        StringBuffer sb = new StringBuffer(name + "\n  beldetia\n\n");
        // Counts are right-aligned in three characters, so 3 atoms and 2 bonds give "  3  2"; a
        // count of 1000 or more takes more characters.
        sb.append(String.format(Locale.US, "%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", atoms.size(), bonds.size()));
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            sb.append(String.format(Locale.US, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    a.getX(), a.getY(), a.getZ(), a.getSymbol()));
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            // Molfile atom numbers start at 1, so a single bond between atoms 0 and 1 is written
            // as "  1  2  1".
            sb.append(String.format(Locale.US, "%3d%3d%3d  0  0  0  0\n", b.getAtom1() + 1, b.getAtom2() + 1, b.getOrder()));
        }
        sb.append("M  END\n");
        if (format.equals("sdf")) {
            for (int i = 0; i < props.size(); i++) {
                // Each field is written with the string form of its value, then a blank line;
                // "$$$$" closes the record.
                sb.append("> <" + props.getKey(i) + ">\n" + props.get(props.getKey(i)).getPropValue() + "\n\n");
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }
}
