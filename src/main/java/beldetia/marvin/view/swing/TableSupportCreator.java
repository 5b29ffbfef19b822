package beldetia.marvin.view.swing;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Creates the table support of a view panel from its properties: "atomsetfield" names the SD
 * field that gives each atom's set, and "atomsetcolors" gives the set colors as properties
 * text, one "name=color" a line ("other" for unnamed sets, "empty" for atoms with none).
 */
public class TableSupportCreator {

    public static TableSupport create(ViewPanel viewPanel) {
        Properties props = viewPanel.getProperties();
        Properties colors = null;
        if (props.getProperty("atomsetcolors") != null) {
            colors = new Properties();
            try {
                colors.load(new StringReader(props.getProperty("atomsetcolors")));
            } catch (IOException e) {
                // a StringReader does not fail
            }
        }
        return new TableSupport(viewPanel, props.getProperty("atomsetfield"), colors);
    }
}
