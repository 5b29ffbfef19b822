package beldetia.struc;

/**
 * A document holding one molecule.
 */
public class MDocument {

    private Molecule mol;

    public MDocument(Molecule m) {
        mol = m;
    }

    public Molecule getMainMoleculeGraph() {
        return mol;
    }

    /** Returns the same molecule as getMainMoleculeGraph(). */
    public Molecule getPrimaryMolecule() {
        return mol;
    }

    /** Returns a document holding a deep copy of the molecule. */
    public MDocument cloneDocument() {
        return new MDocument(mol.cloneMolecule());
    }

    /** Turns the coordinates of each atom by t. */
    public void transform(CTransform3D t) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            double[] p = t.transform(a.getX(), a.getY(), a.getZ());
            a.setXYZ(p[0], p[1], p[2]);
        }
    }
}
