package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.StringReader;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Conversions of molecules to other formats, done with CDK.
 */
public class MFileFormatUtil {

    /** Returns an array with the SMILES of the molecule at index 0. */
    public static String[] convertToSmilesFormat(Molecule mol) throws MolExportException {
        try {
            return new String[] {new SmilesGenerator(SmiFlavor.Default).create(convertToCDK(mol))};
        } catch (CDKException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }

    /** Returns the molecule as a CDK atom container, atoms in the same order. */
    public static IAtomContainer convertToCDK(Molecule mol) throws MolExportException {
        MDLV2000Reader r = new MDLV2000Reader(new StringReader(mol.exportToFormat("mol")));
        try {
            return r.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
        } catch (CDKException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }
}
