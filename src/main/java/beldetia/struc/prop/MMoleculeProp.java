package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * A property whose value is a molecule.
 */
public class MMoleculeProp extends MProp {

    private Molecule mol;

    public MMoleculeProp(Molecule mol) {
        this.mol = mol;
    }

    public Object getPropValue() {
        return mol;
    }
}
