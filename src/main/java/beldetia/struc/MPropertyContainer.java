package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Named properties of a molecule, kept in the order they were added (the file order).
 */
public class MPropertyContainer {

    private List keys = new ArrayList();
    private List values = new ArrayList();

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return (String) keys.get(i);
    }

    /** Returns the property named key, or null when there is none. */
    public MProp get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : (MProp) values.get(i);
    }

    /** Replaces the property in place, or appends it at the end when the key is new. */
    public void set(String key, MProp value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }
}
