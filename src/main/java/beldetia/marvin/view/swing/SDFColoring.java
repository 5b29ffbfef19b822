package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class that provides helper functions to set color from a string value stored in sdf format as an arbitrary property.
 */
public class SDFColoring {

    private ViewPanel viewPanel;

    /**
     * Molecule property key whose value lists the atom set name of each atom,
     * separated by ";"
     */
    private String propertyName = null;

    /**
     * Property object containing atom labels as keys and color definition as color strings
     */
    private Properties colorProperties = null;

    /** Atom set names read from the color properties, sorted and joined */
    private ArrayList setNames = null;


    /** Creates a new instance of SDFColoring */
    public SDFColoring(ViewPanel viewPanel, String propertyName, Properties colorProperties) {
        this.viewPanel = viewPanel;
        this.propertyName = propertyName;
        this.colorProperties = colorProperties;
    }

    /** Initializes object based on settings */
    public void init() {
        if (propertyName == null || colorProperties == null) {
            return;
        }
        // Set 0 is "empty" and set 63 is "other". Every other name gets setNames.size() + 1, so
        // its setNames index plus one is its set number. Numbering follows the Properties
        // enumeration order, not the file order.
        setNames = new ArrayList();
        Enumeration enu = colorProperties.keys();
        while (enu.hasMoreElements()) {
            String sName = (String) enu.nextElement();
            String sColor = colorProperties.getProperty(sName);
            Color color;
            try {
                color = ColorParser.parseColor(sColor);
            } catch (IllegalArgumentException iae) {
                System.err.println("Unknown color string: \"" + sColor + "\".");
                // An unparsable color string falls back to black.
                color = Color.black;
            }
            if (sName.equals("other")) {
                viewPanel.setAtomSetColor(63, color);
            } else if (sName.equals("empty")) {
                viewPanel.setAtomSetColor(0, color);
            } else {
                viewPanel.setAtomSetColor(setNames.size() + 1, color);
                // Stored sorted so that "b/a" and "a/b" name the same set.
                setNames.add(sortedJoin(sName, "/"));
            }
        }
    }

    /**
     * Actual setting of atom colors based on cached settings
     * @param md molecule document as previous result
     * @return it returns true if coloring was performed, false in other case
     */
    public boolean perform(MDocument md) {
        boolean changed = false;
        // The property is read from the main molecule graph, but set numbers are written to the
        // atoms of the primary molecule.
        Molecule mol = md.getMainMoleculeGraph();
        Molecule primaryMol = md.getPrimaryMolecule();
        if (propertyName != null && setNames != null) {
            String propVal = mol.getProperty(propertyName);
            if (propVal != null) {
                // Separators are returned as tokens so that empty fields are kept, one entry per
                // atom. For example, "a;;b" gives [a, "", b], "a;" gives [a, ""], and "" gives
                // [""].
                StringTokenizer st = new StringTokenizer(propVal, ";", true);
                ArrayList propValTokens = new ArrayList();
                boolean lastSep = true;
                while (st.hasMoreTokens()) {
                    String sPart = st.nextToken();
                    if (sPart.equals(";")) {
                        if (lastSep) {
                            propValTokens.add(new String(""));
                        }
                        lastSep = true;
                    } else {
                        propValTokens.add(sPart);
                        lastSep = false;
                    }
                }
                if (lastSep) {
                    propValTokens.add(new String(""));
                }	//for empty string as the last char

                // On a count mismatch no atom is changed and perform returns false.
                if (propValTokens.size() != primaryMol.getAtomCount()) {
                    System.err.println("Warning : Property count and molecule number mismatch.");
                } else {
                    for (int i = 0; i < propValTokens.size(); i++) {
                        String sToken = (String) propValTokens.get(i);
                        // An empty field leaves that atom's set unchanged.
                        if (sToken.length() > 0) {
                            sToken = sortedJoin(sToken, "/");
                            propValTokens.set(i, sToken);
                            int atomSetSeq;
                            // Names not read by init() go to set 63, the "other" color.
                            if ((atomSetSeq = setNames.indexOf(sToken)) != -1) {
                                primaryMol.getAtom(i).setSetSeq(atomSetSeq + 1);
                            } else {
                                primaryMol.getAtom(i).setSetSeq(63);
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * A simple routine for string splitting and sorting and joining based on a given separator
     * <p>For instance the next command:<br>
     * sortedJoin("house~animal", "~") will return "animal~house"
     * @param sInput string to split and sort and join
     * @param sep used separator
     * @return a string containing sorted and joined fields
     */
    private static String sortedJoin(String sInput, String sep) {
        StringTokenizer st = null;
        if (sep == null) {
            return null;
        }
        if (sep.length() == 0) {
            return null;
        }
        // Only the first character of sep splits the input, and empty fields are dropped. For
        // example, "b//a" with "/" gives "a/b". Sorting uses natural String order.
        st = new StringTokenizer(sInput, sep.substring(0, 1));
        ArrayList parts = new ArrayList();
        while (st.hasMoreTokens()) {
            parts.add(st.nextToken());
        }
        Collections.sort(parts);
        String sResult = "";
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sResult += sep;
            }
            sResult += parts.get(i);
        }
        return sResult;
    }


}
