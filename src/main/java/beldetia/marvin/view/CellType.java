package beldetia.marvin.view;

/**
 * The kind of content of a table cell: text or a molecule.
 */
public final class CellType {

    public static final CellType TEXT = new CellType();
    public static final CellType MOLECULE = new CellType();

    private CellType() {
    }
}
