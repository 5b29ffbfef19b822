package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Gives access to the fields of a record: the properties of its main molecule. The record
 * index is not used here.
 */
public class MFieldAccessor {

    public Molecule getMainMolecule(int index, Molecule mol) {
        return mol;
    }

    /** Returns the property keys in order, an empty array for a null molecule. */
    public String[] getKeys(int index, Molecule mol) {
        if (mol == null) {
            return new String[0];
        }
        MPropertyContainer pc = mol.properties();
        String[] keys = new String[pc.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = pc.getKey(i);
        }
        return keys;
    }

    /** Sets result[i] to the property named names[i]; a null name gives null. */
    public void getFields(int index, Molecule mol, String[] names, MProp[] result) {
        for (int i = 0; i < names.length; i++) {
            result[i] = names[i] == null ? null : mol.properties().get(names[i]);
        }
    }

    /** Sets each named property. Null names are skipped. */
    public void setFields(int index, Molecule mol, String[] names, MProp[] props) {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                mol.properties().set(names[i], props[i]);
            }
        }
    }

    public boolean isEditable(int index, Molecule mol, String fieldName) {
        return mol != null;
    }
}
