/*
 * Wraps one string as a property value; stringValue and getPropValue both return the same stored
 * string.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A text property.
 */
public class MStringProp extends MProp {

    private String value;

    public MStringProp(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }

    public Object getPropValue() {
        return value;
    }
}
