/*
 * Stand-in for the molecule renderer: it draws bonds as lines and atom symbols as text, after the
 * view rotation, scaled to fit; no depth cues, stereo or charges.
 */
package beldetia.marvin.view;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Draws the document of one cell, turned by the cell's view rotation.
 */
public class MolPainter {

    private CTransform3D rTransform = new CTransform3D();
    private MDocument doc = null;

    /**
     * Returns the view rotation, which the painter applies before drawing.
     */
    public CTransform3D getRTransform() {
        return rTransform;
    }

    public void setDoc(MDocument doc) {
        this.doc = doc;
    }

    /**
     * Draws the document into the w x h area at the origin of g. Atoms are drawn in the colour of
     * their atom set (setColors[set]); bonds and atoms of no coloured set are drawn light on a
     * dark background of g, else dark. "sticks" draws thicker bonds than "wireframe".
     */
    public void paint(Graphics2D g, int w, int h, Color[] setColors, String rendering) {
        Molecule mol = doc == null ? null : doc.getPrimaryMolecule();
        int n = mol == null ? 0 : mol.getAtomCount();
        if (n == 0) {
            return;
        }
        double[][] p = new double[n][];
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            p[i] = rTransform.transform(a.getX(), a.getY(), a.getZ());
            minX = Math.min(minX, p[i][0]);
            maxX = Math.max(maxX, p[i][0]);
            minY = Math.min(minY, p[i][1]);
            maxY = Math.max(maxY, p[i][1]);
        }
        double scale = Math.min(30, Math.min((w - 20) / Math.max(maxX - minX, 0.01),
                                             (h - 20) / Math.max(maxY - minY, 0.01)));
        int[] x = new int[n];
        int[] y = new int[n];
        for (int i = 0; i < n; i++) {
            x[i] = (int) Math.round(w / 2.0 + (p[i][0] - (minX + maxX) / 2) * scale);
            y[i] = (int) Math.round(h / 2.0 - (p[i][1] - (minY + maxY) / 2) * scale);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke("sticks".equals(rendering) ? 3f : 1f));
        Color bg = g.getBackground();
        Color fg = bg.getRed() + bg.getGreen() + bg.getBlue() < 384 ? Color.white : Color.black;
        g.setColor(fg);
        boolean[] bonded = new boolean[n];
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int a1 = b.getAtom1();
            int a2 = b.getAtom2();
            bonded[a1] = bonded[a2] = true;
            double len = Math.max(1, Math.hypot(x[a2] - x[a1], y[a2] - y[a1]));
            double ox = -(y[a2] - y[a1]) / len * 3;
            double oy = (x[a2] - x[a1]) / len * 3;
            for (int k = 0; k < b.getOrder(); k++) {
                double off = k - (b.getOrder() - 1) / 2.0;
                g.drawLine((int) (x[a1] + off * ox), (int) (y[a1] + off * oy),
                           (int) (x[a2] + off * ox), (int) (y[a2] + off * oy));
            }
        }
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            Color c = setColors[a.getSetSeq()];
            String s = a.getSymbol();
            if (!s.equals("C") || !bonded[i]) {
                int sw = fm.stringWidth(s);
                g.setColor(g.getBackground());
                g.fillRect(x[i] - sw / 2 - 1, y[i] - fm.getAscent() / 2 - 1, sw + 2, fm.getAscent() + 2);
                g.setColor(c == null ? fg : c);
                g.drawString(s, x[i] - sw / 2, y[i] + fm.getAscent() / 2 - 1);
            } else if (c != null) {
                g.setColor(c);
                g.fillOval(x[i] - 4, y[i] - 4, 8, 8);
            }
        }
    }
}
