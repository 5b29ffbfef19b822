package beldetia.common.util;

import java.awt.Color;
import java.lang.reflect.Field;

/**
 * Parses colour strings.
 */
public class ColorParser {

    /**
     * Returns the colour of "#rrggbb" or of a colour constant name of java.awt.Color, in any
     * case and with or without underscores ("lightGray", "LIGHT_GRAY").
     */
    public static Color parseColor(String s) {
        if (s.startsWith("#")) {
            return Color.decode(s);
        }
        Field[] f = Color.class.getFields();
        try {
            for (int i = 0; i < f.length; i++) {
                if (f[i].getName().replace("_", "").equalsIgnoreCase(s.replace("_", ""))) {
                    return (Color) f[i].get(null);
                }
            }
        } catch (IllegalAccessException e) {
        }
        throw new IllegalArgumentException("Unknown color: " + s);
    }
}
