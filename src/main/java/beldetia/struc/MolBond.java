package beldetia.struc;

/**
 * A bond between two atoms, given by their 0-based indices in the molecule.
 */
public class MolBond {

    private int atom1, atom2, order;

    public MolBond(int atom1, int atom2, int order) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order = order;
    }

    public int getAtom1() {
        return atom1;
    }

    public int getAtom2() {
        return atom2;
    }

    public int getOrder() {
        return order;
    }
}
