/*
 * Lays out one Cell panel per record in a GridLayout of cols columns inside a scroll pane. The
 * constructor splits the layout and param properties once into fields that every Cell reads when
 * it builds its components. It also measures a probe cell to get the fixed cell size, which sets
 * the viewport size and maps scroll position to record index. sizeChanged only adds cells, and
 * fillCell pushes a label and CellFiller texts into an existing cell. The selected index is shared
 * by all cells, whose borders and mouse handlers read it, and drags turn the storage's per-record
 * painter.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.view.MDocStorage;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * The molecule matrix: cols records in a row, visiblerows by visiblecols of them in view, and as
 * many cells as the storage has records, or rows by cols when that is more. Each cell is laid out
 * by the "layout" property, ":rows:cols" and then per component
 * ":type:gridy:gridx:gridheight:gridwidth:anchor:fill:weightx:weighty", with the component's
 * parameters in "param", per component ":L:fontsize[b]", ":M:width:height" or ":T:fontsize:...":
 * a label (L), the molecule (M) or a text (T).
 */
class GridBagView extends ViewHandler {

    private final int rows;
    /**
     * Clamped to at least 1 because it divides in getTopLeft and setTopLeft and sets the
     * GridLayout columns.
     */
    private final int cols;
    private final int visibleRows;
    private final int visibleCols;
    /**
     * Splitting the leading colon gives an empty entry 0, with rows and cols at 1 and 2 and the
     * first component at 3, nine entries per component.
     */
    private final String[] layout;
    /**
     * One list per component, each starting with its type letter, so a component's first parameter
     * is at position 1.
     */
    private final List params = new ArrayList();
    private final List cells = new ArrayList();
    private final JPanel grid;
    private final JScrollPane scrollPane;
    private final Dimension cellSize;
    /**
     * -1 while no cell is selected.
     */
    private int selected = -1;

    GridBagView(ViewPanel panel, MDocStorage storage) {
        super(panel, storage);
        Properties props = panel.getProperties();
        rows = panel.getInt("rows", 1);
        cols = Math.max(1, panel.getInt("cols", 1));
        visibleRows = panel.getInt("visiblerows", Math.max(1, rows));
        visibleCols = panel.getInt("visiblecols", cols);
        layout = props.getProperty("layout", ":1:1:M:0:0:1:1:c:b:1:1").split(":");
        String[] p = props.getProperty("param", ":M:200:200").split(":");
        List group = null;
        // Starts at 1 to skip the empty entry before the first colon; the default ":M:200:200"
        // gives the single group [M, 200, 200].
        for (int i = 1; i < p.length; i++) {
            if (p[i].equals("L") || p[i].equals("M") || p[i].equals("T")) {
                params.add(group = new ArrayList());
            }
            group.add(p[i]);
        }
        // Zero rows lets the grid grow a row for every cols cells added.
        grid = new JPanel(new GridLayout(0, cols));
        scrollPane = new JScrollPane(grid);
        // All cells share one layout, so a probe cell's preferred size stands for every cell; the
        // default 200 by 200 molecule plus the 2-pixel border on each side gives 204 by 204.
        cellSize = new Cell(-1).getPreferredSize();
        // With the default cell, visiblerows 2 and 4 columns, the viewport asks for 816 by 408.
        scrollPane.getViewport().setPreferredSize(new Dimension(visibleCols * cellSize.width,
                                                                visibleRows * cellSize.height));
        scrollPane.getVerticalScrollBar().setUnitIncrement(cellSize.height / 4);
        sizeChanged(storage.getSize());
    }

    public int getColumnCount() {
        return cols;
    }

    public int getCellCount() {
        return cells.size();
    }

    public int getTopLeft() {
        // The top visible row times cols: with cell height 204, y = 450 gives row 2, which is
        // index 8 with 4 columns.
        return scrollPane.getViewport().getViewPosition().y / cellSize.height * cols;
    }

    public void setTopLeft(int index) {
        // The index is rounded down to the start of its row, and the horizontal position is reset
        // to 0.
        scrollPane.getViewport().setViewPosition(new Point(0, index / cols * cellSize.height));
    }

    JComponent getComponent() {
        return scrollPane;
    }

    void sizeChanged(int newSize) {
        // Cells are only added, up to rows*cols or the record count if larger, and start empty
        // until fillCell fills them.
        while (cells.size() < Math.max(rows * cols, newSize)) {
            Cell cell = new Cell(cells.size());
            cells.add(cell);
            grid.add(cell);
        }
        grid.revalidate();
    }

    void fillCell(int index, MDocument doc, String label) {
        if (index < cells.size()) {
            ((Cell) cells.get(index)).fill(label, getCellFiller().getTexts(index, doc));
        }
    }

    int getSelectedIndex() {
        return selected;
    }

    int getVisibleCellCount() {
        // Example: 12 cells, top-left 8 and 2 by 4 in view give min(8, 4) = 4.
        return Math.min(visibleRows * visibleCols, cells.size() - getTopLeft());
    }

    private void select(int index) {
        int old = selected;
        // The field is set before either border is redrawn, because showSelection reads it.
        selected = index;
        if (old >= 0) {
            ((Cell) cells.get(old)).showSelection();
        }
        ((Cell) cells.get(index)).showSelection();
    }

    /**
     * One cell: its components built from the layout and param properties.
     */
    private class Cell extends JPanel {

        private final int index;
        private final List labels = new ArrayList();
        private final List texts = new ArrayList();
        /**
         * False until the first fill; painting and the double-click and drag actions wait on it.
         */
        private boolean filled = false;

        Cell(int index) {
            super(new GridBagLayout());
            this.index = index;
            setBackground(Color.white);
            showSelection();
            MouseAdapter mouse = new CellMouse();
            addMouseListener(mouse);
            // Components pair layout entries with param groups by position, not by letter, and
            // stop when either runs out.
            for (int t = 3, k = 0; t + 8 < layout.length && k < params.size(); t += 9, k++) {
                List param = (List) params.get(k);
                JComponent c;
                if (layout[t].equals("M")) {
                    c = new MolCanvas();
                    c.setPreferredSize(new Dimension(Integer.parseInt((String) param.get(1)),
                                                     Integer.parseInt((String) param.get(2))));
                } else {
                    // A size such as "12b" gives a bold 12-point font.
                    String size = (String) param.get(1);
                    boolean bold = size.endsWith("b");
                    Font font = new Font("Dialog", bold ? Font.BOLD : Font.PLAIN,
                                         Integer.parseInt(bold ? size.substring(0, size.length() - 1) : size));
                    // Any type other than L or M becomes a text area.
                    if (layout[t].equals("L")) {
                        c = new JLabel(" ");
                        labels.add(c);
                    } else {
                        JTextArea text = new JTextArea();
                        text.setEditable(false);
                        text.setOpaque(false);
                        text.setFocusable(false);
                        ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
                        c = text;
                        texts.add(c);
                    }
                    c.setFont(font);
                }
                // Children get the handler too, because their own mouse events do not reach the
                // cell; only children get motion events, so drags start over a component.
                c.addMouseListener(mouse);
                c.addMouseMotionListener(mouse);
                GridBagConstraints gc = new GridBagConstraints();
                gc.gridy = Integer.parseInt(layout[t + 1]);
                gc.gridx = Integer.parseInt(layout[t + 2]);
                gc.gridheight = Integer.parseInt(layout[t + 3]);
                gc.gridwidth = Integer.parseInt(layout[t + 4]);
                // Any value other than "c" anchors the component top-left.
                gc.anchor = layout[t + 5].equals("c") ? GridBagConstraints.CENTER : GridBagConstraints.NORTHWEST;
                // NONE, BOTH, HORIZONTAL and VERTICAL are 0 to 3
                gc.fill = "nbhv".indexOf(layout[t + 6]);
                gc.weightx = Double.parseDouble(layout[t + 7]);
                gc.weighty = Double.parseDouble(layout[t + 8]);
                add(c, gc);
            }
        }

        void fill(String label, String[] cellTexts) {
            for (int i = 0; i < labels.size(); i++) {
                ((JLabel) labels.get(i)).setText(label);
            }
            for (int i = 0; i < texts.size(); i++) {
                ((JTextArea) texts.get(i)).setText(i < cellTexts.length ? cellTexts[i] : "");
            }
            filled = true;
            revalidate();
            repaint();
        }

        void showSelection() {
            setBorder(BorderFactory.createLineBorder(index == selected ? Color.blue : Color.lightGray, 2));
        }

        /**
         * Draws the cell's molecule on the panel's background.
         */
        private class MolCanvas extends JComponent {

            protected void paintComponent(Graphics g) {
                // No painter is asked for before the first fill, so the storage creates none for
                // an empty cell.
                paintMol(g, getWidth(), getHeight(), filled ? getStorage().getMolPainter(index, null) : null);
            }
        }

        /**
         * Selects the cell on a press, opens it in a window of its own on a double click, and
         * turns its molecule on a drag: in plane, or in 3D when the navmode is "rot3d".
         */
        private class CellMouse extends MouseAdapter {

            private Point last;

            public void mousePressed(MouseEvent e) {
                // The press point is where the first drag step is measured from.
                last = e.getPoint();
                select(index);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && filled) {
                    panel.detach(index);
                }
            }

            public void mouseDragged(MouseEvent e) {
                // Drags over labels or texts do nothing.
                if (!filled || !(e.getSource() instanceof MolCanvas)) {
                    return;
                }
                // The storage keeps one painter per record, so the turn outlasts repaints and
                // refills of the cell.
                CTransform3D t = getStorage().getMolPainter(index, null).getRTransform();
                int dx = e.getX() - last.x;
                int dy = e.getY() - last.y;
                if ("rot3d".equals(panel.getNavmode())) {
                    // In rot3d mode, a horizontal drag turns about the y axis and a vertical drag
                    // about the x axis; otherwise, only horizontal movement turns about z.
                    t.rotate(0, 1, 0, dx);
                    t.rotate(1, 0, 0, dy);
                } else {
                    t.rotate(0, 0, 1, -dx);
                }
                // Moving the reference point makes each event apply only its own step.
                last = e.getPoint();
                ((JComponent) e.getSource()).repaint();
            }
        }
    }
}
