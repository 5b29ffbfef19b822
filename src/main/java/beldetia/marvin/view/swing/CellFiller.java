package beldetia.marvin.view.swing;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills the cells of a view handler with documents, showing the texts that its settings ask for.
 */
public class CellFiller {

    private final ViewHandler handler;
    private SDFColoring sdfColoring = null;
    private boolean singleCellLabelShown = false;
    private boolean molNameShown = false;
    private boolean genNameShown = false;
    private boolean smilesShown = false;
    private boolean fieldsShown = false;
    private String[] selectedFields = new String[0];

    CellFiller(ViewHandler handler) {
        this.handler = handler;
    }

    public void setSDFColoring(SDFColoring sdfColoring) {
        this.sdfColoring = sdfColoring;
    }

    public void setSingleCellLabelShown(boolean shown) {
        singleCellLabelShown = shown;
    }

    public void setMolNameShown(boolean shown) {
        molNameShown = shown;
    }

    public void setGenNameShown(boolean shown) {
        genNameShown = shown;
    }

    public void setSMILESShown(boolean shown) {
        smilesShown = shown;
    }

    public void setFieldsShown(boolean shown) {
        fieldsShown = shown;
    }

    public void setSelectedFields(String[] fields) {
        selectedFields = fields;
    }

    /**
     * Shows the document of record index in its cell, with its atom sets coloured; size is the
     * number of records. The cell itself is changed on the event thread.
     */
    public void fillCellInViewApp(final int index, final MDocument doc, final String label, int size) {
        if (sdfColoring != null) {
            sdfColoring.perform(doc);
        }
        handler.getStorage().getMolPainter(index, doc);
        ViewHandler.invokeOnEventThread(new Runnable() {
            public void run() {
                handler.fillCell(index, doc, label);
            }
        });
    }

    /**
     * Returns the texts of a cell in layout order: the molecule name, generated name and SMILES
     * when shown, then the selected fields as "name: value" lines.
     */
    String[] getTexts(int index, MDocument doc) {
        MFieldAccessorWrapper accessor = new MFieldAccessorWrapper(handler.getStorage().getFieldAccessor());
        accessor.setMolNameEnabled(molNameShown);
        accessor.setGenNameEnabled(genNameShown);
        accessor.setSMILESEnabled(smilesShown);
        List names = new ArrayList();
        if (molNameShown) {
            names.add("$MolName");
        }
        if (genNameShown) {
            names.add("$GenName");
        }
        if (smilesShown) {
            names.add("$SMILES");
        }
        int n = names.size();
        if (fieldsShown) {
            names.addAll(Arrays.asList(selectedFields));
        }
        String[] texts = getFieldTexts(accessor, index, doc.getPrimaryMolecule(),
                                       (String[]) names.toArray(new String[names.size()]));
        if (texts.length == n) {
            return texts;
        }
        String[] cellTexts = new String[n + 1];
        System.arraycopy(texts, 0, cellTexts, 0, n);
        StringBuffer sb = new StringBuffer();
        for (int i = n; i < texts.length; i++) {
            sb.append(i > n ? "\n" : "").append(names.get(i)).append(": ").append(texts[i]);
        }
        cellTexts[n] = sb.toString();
        return cellTexts;
    }

    /**
     * Returns the texts of the named fields of a record, "" for a missing one.
     */
    static String[] getFieldTexts(MFieldAccessor accessor, int index, Molecule mol, String[] names) {
        MProp[] props = new MProp[names.length];
        accessor.getFields(index, mol, names, props);
        String[] texts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            texts[i] = props[i] == null ? "" : String.valueOf(props[i].getPropValue());
        }
        return texts;
    }
}
