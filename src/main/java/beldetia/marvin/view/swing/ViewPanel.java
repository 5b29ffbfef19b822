package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A panel of molecule cells, set up by its properties: "viewhandler" ("GridBagView", the
 * default, or "SpreadsheetView:" and its column spec), "rows", "cols", "visiblerows",
 * "visiblecols", "layout", "param", "rowheight", "columnwidth", and "atomsetfield" and
 * "atomsetcolors" for TableSupportCreator. The menu makers add the items of its windows; those
 * that take a resource bundle read their labels from it, or from BasicActions.RESOURCES when it
 * is null, and popup menu items get no accelerators.
 */
public class ViewPanel extends MolPanel implements Printable {

    private static final String MOLS_FRAME = "beldetia.marvin.view.swing.modules.MolsFrame";

    private Properties properties = new Properties();
    private ViewHandler viewHandler = null;
    private final Map fieldFonts = new HashMap();
    private final Color[] atomSetColors = new Color[64];
    private Color molbg = Color.white;
    private String rendering = "wireframe";
    private String navmode = "rotZ";
    private int cleanDim = 2;
    private int hourglass = 0;
    private boolean detachable = false;
    /** Cell index to the timer that spins it. */
    private final Map animations = new HashMap();
    private final ErrorDisplay errorDisplay = new ErrorDisplay();
    private final UserSettings userSettings = new UserSettings();
    private final CommonActions commonActions = new CommonActions();

    public ViewPanel() {
        setLayout(new BorderLayout());
        setProperties(properties);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the properties and makes the view handler that they name; the storage carries over.
     */
    public void setProperties(Properties props) {
        properties = props;
        MDocStorage storage = viewHandler == null ? new MDocStorage() : viewHandler.getStorage();
        String spec = props.getProperty("viewhandler", "GridBagView");
        viewHandler = spec.startsWith("SpreadsheetView:") ? (ViewHandler) new SpreadsheetView(this, storage, spec.substring(16))
            : new GridBagView(this, storage);
        removeAll();
        add(viewHandler.getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    int getInt(String key, int def) {
        return Integer.parseInt(properties.getProperty(key, String.valueOf(def)));
    }

    public int getColumnCount() {
        return viewHandler.getColumnCount();
    }

    public int getRowCount0() {
        return getInt("rows", 1);
    }

    public int getVisibleRows() {
        return getInt("visiblerows", getRowCount0());
    }

    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    public int getSelectedCellIndex() {
        return viewHandler.getSelectedIndex();
    }

    /**
     * Returns the one visible cell when only one is visible, else -1.
     */
    public int getVisibleSelectedCellIndex() {
        return viewHandler.getVisibleCellCount() == 1 ? viewHandler.getTopLeft() : -1;
    }

    /**
     * Shows the molecule, as it is, in the given cell.
     */
    public void updateMol(int cell, Molecule mol) {
        viewHandler.getStorage().getMolPainter(cell, null).getRTransform().setIdentity();
        viewHandler.getCellFiller().fillCellInViewApp(cell, new MDocument(mol), "", 1);
    }

    public Color getMolbg() {
        return molbg;
    }

    public void setMolbg(Color molbg) {
        this.molbg = molbg;
        repaint();
    }

    public String getRendering() {
        return rendering;
    }

    /**
     * Sets the rendering: "wireframe" or "sticks".
     */
    public void setRendering(String rendering) {
        this.rendering = rendering;
        repaint();
    }

    public String getNavmode() {
        return navmode;
    }

    /**
     * Sets what dragging a molecule does: "rotZ" turns it in plane, "rot3d" in 3D.
     */
    public void setNavmode(String navmode) {
        this.navmode = navmode;
    }

    public int getCleanDim() {
        return cleanDim;
    }

    /**
     * Sets the dimension, 2 or 3, that Clean computes coordinates in; 3D molecules are always
     * cleaned in 3D.
     */
    public void setCleanDim(int cleanDim) {
        this.cleanDim = cleanDim;
    }

    /**
     * Returns the font of a field's texts; a null key stands for the SD fields.
     */
    public Font getFieldFont(String key) {
        return (Font) fieldFonts.get(key);
    }

    public void setFieldFont(String key, Font font) {
        fieldFonts.put(key, font);
    }

    /**
     * Sets the color of an atom set, 0 to 63.
     */
    public void setAtomSetColor(int set, Color color) {
        atomSetColors[set] = color;
        repaint();
    }

    Color[] getAtomSetColors() {
        return atomSetColors;
    }

    /**
     * Shows the wait cursor until the matching endHourglass.
     */
    public synchronized void beginHourglass() {
        if (hourglass++ == 0) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public synchronized void endHourglass() {
        if (--hourglass == 0) {
            setCursor(null);
        }
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public CommonActions getCommonActions() {
        return commonActions;
    }

    /**
     * When detachable, double-clicking a cell opens its record in a window of its own.
     */
    public void setDetachable(boolean detachable) {
        this.detachable = detachable;
    }

    void detach(int index) {
        try {
            if (detachable) {
                MDocument doc = viewHandler.getStorage().getMainDoc(index);
                openWindow(viewHandler.getStorage().getDocLabel(index, doc),
                           new MDocSource(new MDocument[] {doc.cloneDocument()}), 1);
            }
        } catch (IOException e) {
            errorDisplay.error("Cannot read record " + index, e);
        }
    }

    /**
     * Opens the records of a source in a molecules window of its own, size by size cells.
     */
    private void openWindow(String title, MDocSource source, int size) {
        try {
            CallbackIface frame = (CallbackIface) Class.forName(MOLS_FRAME).getDeclaredConstructor().newInstance();
            ViewPanel panel = new ViewPanel();
            Properties props = panel.getProperties();
            props.setProperty("rows", String.valueOf(size));
            props.setProperty("cols", String.valueOf(size));
            panel.setProperties(props);
            frame.callback("setViewPanel", panel);
            frame.callback("setTitle", title);
            frame.callback("setDocSource", source);
            frame.callback("build", null);
            frame.callback("show", null);
        } catch (ReflectiveOperationException e) {
            errorDisplay.error("Cannot open a window", e);
        }
    }

    public boolean isAnimated(int cell) {
        return animations.containsKey(Integer.valueOf(cell));
    }

    /**
     * Prints the table through a printer job, after the print dialog.
     */
    public void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                errorDisplay.error("Cannot print", e);
            }
        }
    }

    /**
     * Prints the visible part of the table on one page, shrunk to fit.
     */
    public int print(Graphics g, PageFormat format, int page) {
        if (page > 0) {
            return NO_SUCH_PAGE;
        }
        Component c = viewHandler.getComponent();
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(format.getImageableX(), format.getImageableY());
        double scale = Math.min(1, Math.min(format.getImageableWidth() / c.getWidth(),
                                            format.getImageableHeight() / c.getHeight()));
        g2.scale(scale, scale);
        c.printAll(g2);
        return PAGE_EXISTS;
    }

    /**
     * Stops what the panel runs: the spinning cells and the reading of its source.
     */
    public void exit() {
        for (Iterator it = animations.values().iterator(); it.hasNext();) {
            ((Timer) it.next()).stop();
        }
        animations.clear();
        viewHandler.getStorage().close();
    }

    /**
     * Adds the Recent Files submenu: the files saved from these panels, each opened in a window
     * of its own.
     */
    public void makeRecentFileListMenu(JMenu menu) {
        final JMenu recent = SwingUtil.createMenu(BasicActions.RESOURCES, "recentFiles");
        recent.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                recent.removeAll();
                String[] files = userSettings.getRecentFiles();
                for (int i = 0; i < files.length; i++) {
                    final File file = new File(files[i]);
                    recent.add(new JMenuItem(new AbstractAction(file.getPath()) {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                openWindow(file.getName(), new MDocSource(new FileReader(file)), 3);
                            } catch (IOException ex) {
                                errorDisplay.error("Cannot open " + file, ex);
                            }
                        }
                    }));
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        menu.add(recent);
    }

    /**
     * Adds Save As..., which writes all records, with their fields, as an SD file.
     */
    public void makeSaveAsMenu(JMenu menu, boolean popup, ResourceBundle res) {
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                File file = chooseFile("sdf");
                if (file != null) {
                    try {
                        saveAs(file);
                    } catch (Exception ex) {
                        errorDisplay.error("Cannot save " + file, ex);
                    }
                }
            }
        }, res, "saveAs", popup ? null : SwingUtil.getCommandKeyStroke(KeyEvent.VK_S)));
    }

    private void saveAs(File file) throws Exception {
        MDocStorage storage = viewHandler.getStorage();
        Writer out = new FileWriter(file);
        try {
            for (int i = 0; i < storage.getSize(); i++) {
                MDocument doc;
                try {
                    doc = storage.getMainDoc(i);
                } catch (IOException e) {
                    continue; // an unreadable record was shown as an error when read
                }
                out.write(doc.getPrimaryMolecule().exportToFormat("sdf"));
            }
        } finally {
            out.close();
        }
        userSettings.addRecentFile(file.getPath());
    }

    /**
     * Adds Copy, which puts the selected molecule on the clipboard as a molfile.
     */
    public void makeEditMenu(JMenu menu, boolean popup, ResourceBundle res) {
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                MDocument doc = getTargetDoc(-1);
                if (doc != null) {
                    try {
                        StringSelection text = new StringSelection(doc.getPrimaryMolecule().exportToFormat("mol"));
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, null);
                    } catch (Exception ex) {
                        errorDisplay.error("Cannot copy", ex);
                    }
                }
            }
        }, res, "copy", popup ? null : SwingUtil.getCommandKeyStroke(KeyEvent.VK_C)));
    }

    /**
     * Creates the Transform menu, whose Rotate 90° turns the selected cell's molecule in plane.
     */
    public JMenu createTransformMenu(boolean popup) {
        JMenu menu = SwingUtil.createMenu(BasicActions.RESOURCES, "transform");
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                turn(-1, 90, false);
            }
        }, null, "rotate90", null));
        return menu;
    }

    /**
     * Adds Reset View, which undoes the turns of the selected cell.
     */
    public void addTransformViewMenuItems(JMenu menu, boolean popup, ResourceBundle res) {
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                turn(-1, 0, true);
            }
        }, res, "resetView", null));
    }

    /**
     * Adds the Animation submenu, whose Play spins a cell and Stop stops it; a cell of -1 stands
     * for the selected cell.
     */
    public void addAnimationMenu(JMenu menu, boolean popup, final int cell, ResourceBundle res) {
        JMenu sub = SwingUtil.createMenu(bundle(res), "animation");
        sub.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                final int target = getTargetCell(cell);
                if (target >= 0 && !isAnimated(target)) {
                    Timer timer = new Timer(50, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            turn(target, 5, false);
                        }
                    });
                    animations.put(Integer.valueOf(target), timer);
                    timer.start();
                }
            }
        }, res, "play", null));
        sub.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Timer timer = (Timer) animations.remove(Integer.valueOf(getTargetCell(cell)));
                if (timer != null) {
                    timer.stop();
                }
            }
        }, res, "stop", null));
        menu.add(sub);
    }

    /**
     * Adds the Rendering, Background and Mouse Drag submenus.
     */
    public void addViewSubmenus(JMenu menu, boolean popup) {
        menu.add(createChoiceMenu("rendering", new String[] {"wireframe", "sticks"},
                                  new Object[] {"wireframe", "sticks"}, rendering));
        menu.add(createChoiceMenu("background", new String[] {"white", "black", "gray"},
                                  new Object[] {Color.white, Color.black, Color.lightGray}, molbg));
        menu.add(createChoiceMenu("navmode", new String[] {"rotZ", "rot3d"},
                                  new Object[] {"rotZ", "rot3d"}, navmode));
    }

    /**
     * Adds Clean, which computes new coordinates for the selected molecule.
     */
    public void makeStructureMenu(JMenu menu, boolean popup, ResourceBundle res) {
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                MDocument doc = getTargetDoc(-1);
                if (doc != null) {
                    beginHourglass();
                    try {
                        clean(doc.getPrimaryMolecule());
                        repaint();
                    } catch (Exception ex) {
                        errorDisplay.error("Cannot clean", ex);
                    } finally {
                        endHourglass();
                    }
                }
            }
        }, res, "clean", null));
    }

    /**
     * Computes new coordinates in the clean dimension, or in 3D for a 3D molecule: 2D by CDK's
     * structure diagram generator, 3D by its model builder.
     */
    private void clean(Molecule mol) throws Exception {
        IAtomContainer ac = MFileFormatUtil.convertToCDK(mol);
        boolean threeD = Math.max(cleanDim, mol.getDim()) == 3;
        if (threeD) {
            ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(ac, false);
        } else {
            new StructureDiagramGenerator().generateCoordinates(ac);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            if (threeD) {
                mol.getAtom(i).setXYZ(a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z);
            } else {
                mol.getAtom(i).setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
            }
        }
    }

    /**
     * Adds the Tools menu, whose name tool shows the generated name of the selected molecule
     * when the name plugin is licensed, and the licence panel when it is not.
     */
    public void addToolsMenu(JMenuBar menubar, ResourceBundle res) {
        JMenu menu = SwingUtil.createMenu(bundle(res), "tools");
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                String plugin = "Structure to Name Plugin";
                if (!LicenseHandler.getInstance().isLicensed(plugin)) {
                    JOptionPane.showMessageDialog(ViewPanel.this, LicenseManager.getLicenseExceptionPanel(plugin));
                    return;
                }
                MDocument doc = getTargetDoc(-1);
                try {
                    if (doc != null) {
                        JOptionPane.showMessageDialog(ViewPanel.this, doc.getPrimaryMolecule().exportToFormat("name"));
                    }
                } catch (Exception ex) {
                    errorDisplay.error("Cannot name", ex);
                }
            }
        }, res, "structureToName", null));
        menubar.add(menu);
    }

    /**
     * Adds the Help menu with About.
     */
    public void addHelpMenu(JMenuBar menubar, boolean popup, ResourceBundle res) {
        JMenu menu = SwingUtil.createMenu(bundle(res), "help");
        menu.add(createItem(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(ViewPanel.this, bundle(null).getString("aboutText"));
            }
        }, res, "about", null));
        menubar.add(menu);
    }

    private static ResourceBundle bundle(ResourceBundle res) {
        return res == null ? BasicActions.RESOURCES : res;
    }

    private static JMenuItem createItem(Action action, ResourceBundle res, String key, KeyStroke keyStroke) {
        SwingUtil.initAction(action, bundle(res), key, keyStroke);
        return new ActionMenuItem(action);
    }

    /**
     * Creates a submenu of radio items, one a value, that sets the rendering, background or
     * navmode (by key) to its value.
     */
    private JMenu createChoiceMenu(final String key, String[] labels, Object[] values, Object current) {
        JMenu menu = SwingUtil.createMenu(BasicActions.RESOURCES, key);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < values.length; i++) {
            final Object value = values[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (key.equals("rendering")) {
                        setRendering((String) value);
                    } else if (key.equals("background")) {
                        setMolbg((Color) value);
                    } else {
                        setNavmode((String) value);
                    }
                }
            });
            SwingUtil.initAction(item.getAction(), BasicActions.RESOURCES, labels[i], null);
            item.setSelected(value.equals(current));
            group.add(item);
            menu.add(item);
        }
        return menu;
    }

    /**
     * Returns the given cell, or for -1 the selected cell, else the one visible cell, else -1.
     */
    private int getTargetCell(int cell) {
        if (cell >= 0) {
            return cell;
        }
        int selected = getSelectedCellIndex();
        return selected >= 0 ? selected : getVisibleSelectedCellIndex();
    }

    private MDocument getTargetDoc(int cell) {
        int target = getTargetCell(cell);
        try {
            return target < 0 ? null : viewHandler.getStorage().getMainDoc(target);
        } catch (IOException e) {
            errorDisplay.error("Cannot read record " + target, e);
            return null;
        }
    }

    /**
     * Turns a cell's molecule in plane by the given angle, or back to its first view on reset.
     */
    private void turn(int cell, double degrees, boolean reset) {
        int target = getTargetCell(cell);
        if (target >= 0) {
            if (reset) {
                viewHandler.getStorage().getMolPainter(target, null).getRTransform().setIdentity();
            } else {
                viewHandler.getStorage().getMolPainter(target, null).getRTransform().rotate(0, 0, 1, degrees);
            }
            repaint();
        }
    }

    /**
     * Asks for a file to write, with the given extension.
     */
    private File chooseFile(String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase() + " files", extension));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        return file.getName().indexOf('.') < 0 ? new File(file.getPath() + "." + extension) : file;
    }

    /**
     * Shows errors in a message window that does not block, and on the error stream.
     */
    public class ErrorDisplay {

        public void error(final String message, Throwable t) {
            System.err.println(message + ": " + t);
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    JDialog dialog = new JOptionPane(message, JOptionPane.ERROR_MESSAGE).createDialog(ViewPanel.this, "Error");
                    dialog.setModal(false);
                    dialog.setVisible(true);
                }
            });
        }
    }

    /**
     * The user's settings, kept in the user preferences: the table layout last chosen and the
     * files saved last.
     */
    public static class UserSettings {

        private static final int MAX_RECENT = 8;
        private final Preferences prefs = Preferences.userNodeForPackage(ViewPanel.class);

        public void setViewLayout(int layout) {
            prefs.putInt("viewLayout", layout);
        }

        public String[] getRecentFiles() {
            String files = prefs.get("recentFiles", "");
            return files.length() == 0 ? new String[0] : files.split(File.pathSeparator);
        }

        /**
         * Puts a file first in the recent files.
         */
        public void addRecentFile(String path) {
            String[] files = getRecentFiles();
            StringBuffer sb = new StringBuffer(path);
            for (int i = 0, n = 1; i < files.length && n < MAX_RECENT; i++) {
                if (!files[i].equals(path)) {
                    sb.append(File.pathSeparator).append(files[i]);
                    n++;
                }
            }
            prefs.put("recentFiles", sb.toString());
        }
    }

    /**
     * The actions that every window of the panel offers.
     */
    public class CommonActions {

        private final MenuAction saveImageAction = new MenuAction("saveImage") {
            public void actionPerformed(ActionEvent e) {
                File file = chooseFile("png");
                if (file != null) {
                    Component c = viewHandler.getComponent();
                    BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    c.printAll(g);
                    g.dispose();
                    try {
                        ImageIO.write(image, "png", file);
                    } catch (IOException ex) {
                        errorDisplay.error("Cannot save " + file, ex);
                    }
                }
            }
        };

        /**
         * Returns Save Image..., which writes the visible table as a PNG image.
         */
        public MenuAction getSaveImageAction() {
            return saveImageAction;
        }
    }

    /**
     * An action labelled from BasicActions.RESOURCES that adds itself to menus.
     */
    public abstract static class MenuAction extends AbstractAction {

        MenuAction(String key) {
            SwingUtil.initAction(this, BasicActions.RESOURCES, key, null);
        }

        public void addTo(JMenu menu, int index) {
            menu.insert(new ActionMenuItem(this), index);
        }
    }
}
