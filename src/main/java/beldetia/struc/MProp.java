package beldetia.struc;

/**
 * A molecule property value. Property objects are immutable, so molecules may share them.
 */
public abstract class MProp {

    /** Returns the value held by this property. */
    public abstract Object getPropValue();
}
