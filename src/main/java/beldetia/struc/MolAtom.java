package beldetia.struc;

/**
 * An atom: element symbol, coordinates and the atom set number a painter colours by.
 */
public class MolAtom {

    private String symbol;
    private double x, y, z;
    private int setSeq = 0;

    public MolAtom(String symbol, double x, double y, double z) {
        this.symbol = symbol;
        setXYZ(x, y, z);
    }

    public String getSymbol() {
        return symbol;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Returns the atom set number, 0..63; 0 by default. */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
