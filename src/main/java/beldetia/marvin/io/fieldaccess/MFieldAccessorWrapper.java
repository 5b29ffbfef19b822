/*
 * Wraps another field accessor and adds up to three pseudo-fields ($MolName, $GenName, $SMILES),
 * whose values are computed from the main molecule that the wrapped accessor returns. The bit mask
 * in enabledFlags, changed through the setters, decides which pseudo-fields getKeys lists,
 * getFields answers and setFields filters out. When the mask is zero, every call passes straight
 * through to the wrapped accessor. getFields lets the wrapped accessor fill the results first and
 * then overwrites the pseudo-field slots. setFields removes the pseudo names before delegating and
 * applies only $MolName, as a rename of the main molecule.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Wraps a field accessor and adds the pseudo-fields $MolName, $GenName and $SMILES
 * to the fields of the wrapped accessor.
 */
public class MFieldAccessorWrapper extends MFieldAccessor{

    /**
     * The flag for FIELD_NAMES[i] is 1 << i, so the three flags must stay aligned with the order
     * of the names; the loops in getKeys, getFields and setFields depend on this.
     */
    private static final int FIELD_COUNT = 3;
    private static final int MOL_NAME_FLAG = 1;
    private static final int GEN_NAME_FLAG = 2;
    private static final int SMILES_FLAG = 4;
    private static final String[] FIELD_NAMES = {"$MolName", "$GenName", "$SMILES"};

    private MFieldAccessor mWrappedAccessor;
    /**
     * Bit mask of the enabled pseudo-fields; zero makes the wrapper transparent.
     */
    private int enabledFlags = 0;

    public MFieldAccessorWrapper(MFieldAccessor accessor) {
        mWrappedAccessor = accessor;
        enabledFlags = 0;
    }

    public boolean isMolNameEnabled() {
        return (enabledFlags & MOL_NAME_FLAG) != 0;
    }

    public void setMolNameEnabled(boolean enable) {
        if (enable) {
            enabledFlags |= MOL_NAME_FLAG;
        } else {
            enabledFlags &= ~MOL_NAME_FLAG;
        }
    }

    public boolean isGenNameEnabled() {
        return (enabledFlags & GEN_NAME_FLAG) != 0;
    }

    public void setGenNameEnabled(boolean enable) {
        if (enable) {
            enabledFlags |= GEN_NAME_FLAG;
        } else {
            enabledFlags &= ~GEN_NAME_FLAG;
        }
    }

    public boolean isSMILESEnabled() {
        return (enabledFlags & SMILES_FLAG) != 0;
    }

    public void setSMILESEnabled(boolean enable) {
        if (enable) {
            enabledFlags |= SMILES_FLAG;
        } else {
            enabledFlags &= ~SMILES_FLAG;
        }
    }
    
    @Override
    public Molecule getMainMolecule(int index, Molecule mol) {
    	return mWrappedAccessor.getMainMolecule(index, mol);
    }

    /**
     * Pseudo keys come before the wrapped keys, in FIELD_NAMES order; for example, wrapped keys
     * {"A","B"} with $MolName and $SMILES enabled give count 2, an array of length 4 with the keys
     * copied at offset 2, and the result {"$MolName","$SMILES","A","B"}.
     */
    public String[] getKeys(int index, Molecule mol) {
        String[] ss = mWrappedAccessor.getKeys(index, mol);
        if (enabledFlags == 0) {
            return ss;
        }
        int count = countEnabled();
        String[] newSS = new String[ss.length + count];
        System.arraycopy(ss, 0, newSS, count, ss.length);

        for (int i=0, j=0; i<FIELD_COUNT; ++i) {
            if ((enabledFlags & (1 << i)) != 0) {
                newSS[j++] = FIELD_NAMES[i];
            }
        }
        return newSS;
    }

    /**
     * names and result are parallel arrays; because the wrapped accessor fills result first, each
     * slot whose name matches an enabled pseudo-field is overwritten, and it becomes null if there
     * is no main molecule.
     */
    public void getFields(int index, Molecule mol, String[] names, MProp[] result) {
        mWrappedAccessor.getFields(index, mol, names, result);
        if (enabledFlags == 0) {
            return;
        }
        for (int i=0; i<names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            for (int j=0; j<FIELD_COUNT; ++j) {
                int mask = 1 << j;
                if ((enabledFlags & mask) != 0 && names[i].equals(FIELD_NAMES[j])) {
                    String value = null;
                    if (mask == MOL_NAME_FLAG) {
                        Molecule parsedMol = mWrappedAccessor.getMainMolecule(index, mol);
                        if (parsedMol != null) {
                            value = parsedMol.getName();
                        }
                    } else if (mask == GEN_NAME_FLAG) {
                        Molecule parsedMol = mWrappedAccessor.getMainMolecule(index, mol);
                        if (parsedMol != null) {
                            try {
                                value = parsedMol.exportToFormat("name");
                            } catch (MolExportException e) {
                                // The loop walks the cause chain and keeps the message of its last
                                // element, which may itself be null.
                                for (Throwable t = e; t != null; t = t.getCause()) {
                                    value = t.getMessage();
                                }
                            }
                        }
                    } else if (mask == SMILES_FLAG) {
                        Molecule parsedMol = mWrappedAccessor.getMainMolecule(index, mol);
                        if (parsedMol != null) {
                            try {
                                // Only the first string of the converted SMILES array is used.
                                value = MFileFormatUtil.convertToSmilesFormat(parsedMol)[0];
                            } catch (MolExportException e) {
                                for (Throwable t = e; t != null; t = t.getCause()) {
                                    value = t.getMessage();
                                }
                            }
                        }
                    }

                    result[i] = value == null ? null : new MStringProp(value);
                }
            }
        }
    }

    /**
     * A copy of names is passed on, in which each enabled pseudo-field name is set to null; null
     * entries stay null, and every other name is kept.
     */
    public void setFields(int index, Molecule mol, String[] names, MProp[] mProps) {
        String[] newNames = names;
        if (enabledFlags != 0) {
            newNames = new String[names.length];
            for (int i=0; i<newNames.length; i++) {
                if (names[i] == null) {
                    continue;
                }
                boolean found = false;
                for (int j=0; j<FIELD_COUNT; ++j) {
                    int mask = 1 << j;
                    if ((enabledFlags & mask) != 0 && names[i].equals(FIELD_NAMES[j])) {
                        found = true;
                        if (mask == MOL_NAME_FLAG) {
                            Molecule parsedMol = mWrappedAccessor.getMainMolecule(index, mol);
                            if (parsedMol != null) {
                                // mProps[i] must be an MStringProp, or the cast throws
                                // ClassCastException; values given for $GenName and $SMILES are
                                // discarded without effect.
                                parsedMol.setName(((MStringProp) mProps[i]).stringValue());
                            }
                        }
                        newNames[i] = null;
                    }
                }
                if (!found) {
                    newNames[i] = names[i];
                }
            }
        }
        mWrappedAccessor.setFields(index, mol, newNames, mProps);
    }

    public boolean isEditable(int index, Molecule mol, String fieldName) {
        // These checks compare names only and ignore enabledFlags, so the pseudo names are treated
        // the same whether or not they are enabled.
        if (fieldName == null || fieldName.equals("$SMILES") || fieldName.equals("$GenName")) {
            return false;
        }
        if (fieldName.equals("$MolName")) {
            // $MolName can be edited only when the wrapped accessor yields a main molecule whose
            // name can be set.
            return mWrappedAccessor.getMainMolecule(index, mol) != null;
        }
        return mWrappedAccessor.isEditable(index, mol, fieldName);
    }

    /**
     * Counts the set bits among the three flag positions; getKeys uses the count to size its extra
     * slots.
     */
    private int countEnabled() {
        int count = 0;
        for (int i=0; i<FIELD_COUNT; ++i) {
            if ((enabledFlags & (1 << i)) != 0) {
                count++;
            }
        }
        return count;
    }
}
