package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Hands out documents one by one, read from an SD file or molfile, or from an array.
 */
public class MDocSource {

    private BufferedReader reader;
    private MDocument[] docs;
    /** Number of records handed out or started. */
    private int count = 0;

    /** Reads an SD file or a single MDL molfile V2000. */
    public MDocSource(Reader in) {
        reader = new BufferedReader(in);
    }

    /** Hands out the given documents in turn. */
    public MDocSource(MDocument[] docs) {
        this.docs = docs;
    }

    /**
     * Returns the next document, null at the end. A malformed record throws an IOException
     * naming the record; the source is then placed after that record's "$$$$".
     */
    public MDocument nextDoc() throws IOException {
        if (docs != null) {
            return count < docs.length ? docs[count++] : null;
        }
        String line = reader == null ? null : reader.readLine();
        if (line != null && line.trim().length() == 0) {
            // Blank lines that only run to the end of the file are no record.
            reader.mark(65536);
            String next = line;
            while (next != null && next.trim().length() == 0) {
                next = reader.readLine();
            }
            line = next == null ? null : line;
            reader.reset();
        }
        if (line == null) {
            return null;
        }
        count++;
        Molecule mol = new Molecule();
        mol.setName(line.trim());
        String what = "bad counts line";
        try {
            reader.readLine();
            reader.readLine();
            line = reader.readLine();
            int na = Integer.parseInt(line.substring(0, 3).trim());
            int nb = Integer.parseInt(line.substring(3, 6).trim());
            what = "bad atom line";
            for (int i = 0; i < na; i++) {
                line = reader.readLine();
                String[] t = line.trim().split("\\s+");
                mol.addAtom(new MolAtom(t[3], Double.parseDouble(t[0]), Double.parseDouble(t[1]),
                        Double.parseDouble(t[2])));
            }
            what = "bad bond line";
            for (int i = 0; i < nb; i++) {
                line = reader.readLine();
                mol.addBond(new MolBond(Integer.parseInt(line.substring(0, 3).trim()) - 1,
                        Integer.parseInt(line.substring(3, 6).trim()) - 1,
                        Integer.parseInt(line.substring(6, 9).trim())));
            }
        } catch (RuntimeException e) {
            what = "Record " + count + ": " + (line == null ? "missing lines" : what + ": \"" + line + "\"");
            while (line != null && !line.startsWith("$$$$")) {
                line = reader.readLine();
            }
            throw new IOException(what, e);
        }
        String key = null;
        String value = null;
        while (true) {
            line = reader.readLine();
            boolean end = line == null || line.startsWith("$$$$");
            if (key != null && (end || line.trim().length() == 0)) {
                mol.properties().set(key, new MStringProp(value == null ? "" : value));
                key = null;
            } else if (key != null) {
                value = value == null ? line : value + "\n" + line;
            } else if (!end && line.startsWith(">") && line.indexOf('<') > 0 && line.indexOf('>', line.indexOf('<')) > 0) {
                key = line.substring(line.indexOf('<') + 1, line.indexOf('>', line.indexOf('<')));
                value = null;
            }
            if (end) {
                return new MDocument(mol);
            }
        }
    }

    /** Closes the reader; nextDoc returns null afterwards. */
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
        reader = null;
        docs = null;
    }
}
