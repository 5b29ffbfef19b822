/*
 * Drives MolsFrame through its string-keyed callback commands, as a calling program would. A
 * parent ViewPanel sits in its own frame, and its updateMol is overridden to record what the
 * window hands back. open sends the setters in a fixed order, then build and show, and keeps the
 * resulting menu bar. The other helpers press components with synthetic mouse events, click menu
 * items by their text, save through the file chooser into a JUnit temporary directory, and count
 * light pixels of a painted cell. Each test checks menus, selection, printing, closing, saving,
 * drawing or the structure tools against the panel's storage.
 */
package beldetia.marvin.view.swing.modules;

import static beldetia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The molecules window as a calling program drives it, like the example.
 */
public class MolsFrameTest {

    @TempDir
    Path dir;
    private JFrame parentFrame;
    private ViewPanel parent;
    private ViewPanel table;
    private MolsFrame frame;
    private JMenuBar bar;
    /** What the window handed to the parent: the cell and the molecule. */
    private int handedCell = -1;
    private Molecule handed;

    /**
     * Opens a molecules window over an SD text, with a Select button for the parent's cell 0.
     */
    private void open(final String sdf) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                parentFrame = new JFrame();
                parent = new ViewPanel() {
                    public void updateMol(int cell, Molecule mol) {
                        handedCell = cell;
                        handed = mol;
                        // Calling super keeps the parent panel's own handling of the molecule.
                        super.updateMol(cell, mol);
                    }
                };
                parentFrame.add(parent);
                parentFrame.pack();
                parentFrame.setVisible(true);
                table = new ViewPanel();
                Properties props = table.getProperties();
                props.setProperty("rows", "2");
                props.setProperty("cols", "3");
                frame = new MolsFrame(parentFrame);
                // commands and params are parallel arrays: the i-th param goes with the i-th
                // command. build comes after every setter, and show comes last.
                String[] commands = {"setViewPanel", "setTitle", "setSelectButton", "setParent", "setSourceCell",
                                     "setSize", "setDocSource", "build", "show"};
                // 0 is the parent's cell to fill, and 100 goes to setSize.
                Object[] params = {table, "mols", "Select", parent, Integer.valueOf(0), Integer.valueOf(100),
                                   source(sdf), null, null};
                for (int i = 0; i < commands.length; i++) {
                    frame.callback(commands[i], params[i]);
                }
                bar = frame.getJMenuBar();
            }
        });
        settle();
    }

    @AfterEach
    public void closeWindows() throws Exception {
        closeAll();
    }

    /**
     * Presses a component with the mouse, as often as clicks says.
     */
    private static void press(final Component c, final int clicks) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                for (int i = 1; i <= clicks; i++) {
                    // The click count rises from 1 to clicks, so clicks = 2 gives a second press
                    // and click with count 2, which Swing reads as a double click.
                    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, i, false));
                    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, i, false));
                }
            }
        });
    }

    private void click(final String item) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                item(bar, item).doClick();
            }
        });
    }

    /**
     * Draws a cell's molecule and returns how many of its pixels are light.
     */
    private int lightPixels(final Component canvas) throws Exception {
        // The canvas must already be laid out, since a zero width or height makes BufferedImage
        // throw.
        final BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(new Runnable() {
            public void run() {
                canvas.paint(image.createGraphics());
            }
        });
        // The corner pixel must be the panel's molecule background, which shows the canvas really
        // painted.
        assertEquals(table.getMolbg(), new Color(image.getRGB(0, 0)));
        int light = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // A pixel counts as light when its green channel is above 128.
                light += new Color(image.getRGB(x, y)).getGreen() > 128 ? 1 : 0;
            }
        }
        return light;
    }

    /**
     * Saves through the file chooser that the menu item opens.
     */
    private File save(String item, String name) throws Exception {
        clickLater(item(bar, item));
        final JFileChooser chooser = (JFileChooser) find(dialog("Save"), JFileChooser.class, null);
        // The name has no extension; the saved file gains ".sdf", as the save and reopen test
        // reads it.
        final File file = dir.resolve(name).toFile();
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        settle();
        return file;
    }

    /** The window has its menus and fills a cell with label and name for every record; no panel builds nothing. */
    @Test
    public void buildsWindowOverRecords() throws Exception {
        open(sdf(8));
        String[] menus = {"File", "Edit", "View", "Table", "Structure", "Tools", "Help"};
        for (int i = 0; i < menus.length; i++) {
            assertEquals(menus[i], bar.getMenu(i).getText());
        }
        assertEquals(8, table.getCellCount());
        assertNotNull(find(table, JLabel.class, "8"));
        assertNotNull(find(table, null, "mol8"));
        // An unknown command returns null.
        assertNull(frame.callback("unknown", null));
        MolsFrame empty = new MolsFrame();
        // Without a view panel, build makes no menu bar.
        empty.callback("build", null);
        assertNull(empty.getJMenuBar());
    }

    /** Select hands the chosen molecule, turned as shown, to the parent's cell and closes; with none chosen it warns. */
    @Test
    public void selectHandsTurnedMoleculeToParent() throws Exception {
        open(sdf(8));
        JButton select = (JButton) find(frame, JButton.class, "Select");
        clickLater(select);
        // Select with no cell chosen only warns; the warning is closed here.
        close(dialog("No molecule selected."));
        press(find(table, JLabel.class, "3"), 1);
        click("Rotate 90\u00b0");
        select.doClick();
        settle();
        assertEquals(0, handedCell);
        // Rotate 90° takes atom 1 from (1.5, 0) to (0, 1.5) in the handed molecule.
        assertEquals(0, handed.getAtom(1).getX(), 1e-9);
        assertEquals(1.5, handed.getAtom(1).getY(), 1e-9);
        assertEquals("mol3", handed.getName());
        // The stored molecule keeps x = 1.5, so the turn went into a copy.
        assertEquals(1.5, table.getViewHandler().getStorage().getMainDoc(2).getPrimaryMolecule().getAtom(1).getX());
        // Select also disposes the window.
        assertFalse(frame.isDisplayable());
        // a window over a panel whose cell 0 spins has no table, and still hands the choice over
        open(sdf(2));
        press(find(table, JLabel.class, "1"), 1);
        // Cell 1, index 0, is selected and set spinning before the second window is built over the
        // same panel.
        click("Play");
        onEdt(new Runnable() {
            public void run() {
                frame = new MolsFrame(parentFrame);
                frame.callback("setViewPanel", table);
                frame.callback("setSelectButton", "Select");
                frame.callback("setParent", parent);
                frame.callback("build", null);
            }
        });
        // Built without a title, size or source, this window has four menus.
        assertEquals(4, frame.getJMenuBar().getMenuCount());
        ((JButton) find(frame, JButton.class, "Select")).doClick();
        settle();
        // The cell selected in the panel above is the one handed over.
        assertEquals("mol1", handed.getName());
        assertFalse(frame.isDisplayable());
    }

    /** File > Print prints the table through the printer job, here as PostScript into a stream. */
    @Test
    public void printsTableThroughPrinterJob() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A PostScript stream service writing into out; the lookup registered below offers it as
        // the default printer.
        final StreamPrintService ps = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out);
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() {
                return ps;
            }

            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] {ps};
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] {ps};
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
        });
        // never a real printer: only when the stream is the default service
        Assumptions.assumeTrue(PrintServiceLookup.lookupDefaultPrintService() == ps);
        open(sdf(3));
        clickLater(item(bar, "Print..."));
        // File > Print opens a dialog whose Print button sends the job.
        final JButton print = (JButton) find(dialog("Print"), JButton.class, "Print");
        onEdt(new Runnable() {
            public void run() {
                print.doClick();
            }
        });
        settle();
        // PostScript output starts with "%!PS".
        assertTrue(out.toString("ISO-8859-1").startsWith("%!PS"));
    }

    /** Close and the window frame tear the window down and stop what its panel runs. */
    @Test
    public void closeTearsDown() throws Exception {
        open(sdf(4));
        press(find(table, JLabel.class, "1"), 1);
        click("Play");
        // Play turns the selected cell 0.
        assertTrue(table.isAnimated(0));
        click("Close");
        assertFalse(frame.isDisplayable());
        assertFalse(table.isAnimated(0));
        // Close stops the animation and marks the storage size final.
        assertTrue(table.getViewHandler().getStorage().isSizeFinal());
        open(sdf(4));
        onEdt(new Runnable() {
            public void run() {
                // Closing through a window event disposes the window as Close does.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertFalse(frame.isDisplayable());
    }

    /** Save As writes an SD file that reads back the same, and its Recent Files item opens it in a window. */
    @Test
    public void savesAndReopensRecentFile() throws Exception {
        open(sdf(3));
        File file = save("Save As...", "saved");
        // The chooser's name gained ".sdf" when saved.
        MDocSource back = new MDocSource(new FileReader(file.getPath() + ".sdf"));
        for (int i = 0; i < 3; i++) {
            Molecule mol = back.nextDoc().getPrimaryMolecule();
            assertEquals("mol" + (i + 1), mol.getName());
            // Names are one-based but field values zero-based: mol1 has b0.
            assertEquals("b" + i, mol.getProperty("B"));
            assertEquals(3, mol.getAtomCount());
        }
        assertNull(back.nextDoc());
        final JMenu recent = (JMenu) find(bar, JMenu.class, "Recent Files");
        onEdt(new Runnable() {
            public void run() {
                recent.setSelected(true);
            }
        });
        clickLater(item(bar, file.getPath() + ".sdf"));
        // The reopened window is titled with the file name.
        JDialog reopened = dialog("saved.sdf");
        settle();
        assertNotNull(find(reopened, null, "mol3"));
    }

    /** Save Image, Copy, Reset View, Play and Stop, and the View submenus each do their part. */
    @Test
    public void imageCopyAndViewItemsWork() throws Exception {
        open(sdf(3));
        // Save Image writes an image that ImageIO can read back with a non-zero width.
        assertTrue(ImageIO.read(save("Save Image...", "table.png")).getWidth() > 0);
        press(find(table, JLabel.class, "1"), 1);
        click("Copy");
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // Copy puts the molecule on the clipboard as molfile text: its name line first, with "M
        // END" in it.
        assertTrue(copied.startsWith("mol1\n") && copied.contains("M  END"));
        click("Rotate 90\u00b0");
        click("Reset View");
        // After Reset View the rotation maps the x unit vector back onto x.
        assertEquals(1, table.getViewHandler().getStorage().getMolPainter(0, null).getRTransform().transform(1, 0, 0)[0], 1e-9);
        click("Play");
        // Play runs for 300 ms, so the turn has moved the x component below 1 by the time Stop is
        // clicked.
        Thread.sleep(300);
        click("Stop");
        assertFalse(table.isAnimated(0));
        assertTrue(table.getViewHandler().getStorage().getMolPainter(0, null).getRTransform().transform(1, 0, 0)[0] < 1);
        // the molecule of cell 1, second in its layout
        final Component canvas = find(table, JLabel.class, "1").getParent().getComponent(1);
        click("Black");
        int wireframe = lightPixels(canvas);
        click("Sticks");
        // Sticks paint more light pixels than wireframe.
        assertTrue(wireframe > 0 && lightPixels(canvas) > wireframe);
        click("Rotate in 3D");
        press(canvas, 1);
        onEdt(new Runnable() {
            public void run() {
                // A drag from (5, 5) to (25, 5) moves only sideways.
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 25, 5, 0, false));
            }
        });
        // a sideways drag turns the cell about its vertical axis, out of the plane
        double[] axis = table.getViewHandler().getStorage().getMolPainter(0, null).getRTransform().transform(0, 0, 1);
        assertTrue(Math.abs(axis[0]) > 0.1);
    }

    /** Clean recomputes 2D data in 2D and 3D data in 3D; the name tool is refused; About shows; a double click detaches. */
    @Test
    public void structureToolsHelpAndDetach() throws Exception {
        // A hand-made molfile: a counts line for 5 atoms and 4 bonds, one carbon at the origin and
        // four at cube corners, each sqrt(3), about 1.73, from the centre, which Clean must bring
        // to about 1.53.
        String neopentane = "neo\n\n\n  5  4  0  0  0  0  0  0  0  0999 V2000\n";
        String[] xyz = {"0 0 0", "1 1 1", "-1 -1 1", "-1 1 -1", "1 -1 -1"};
        for (int i = 0; i < 5; i++) {
            neopentane += " " + xyz[i] + " C\n";
        }
        open(sdf(1) + neopentane + "  1  2  1\n  1  3  1\n  1  4  1\n  1  5  1\nM  END\n$$$$\n");
        MDocStorage storage = table.getViewHandler().getStorage();
        for (int cell = 0; cell < 2; cell++) {
            press(find(table, JLabel.class, String.valueOf(cell + 1)), 1);
            click("Clean");
            Molecule mol = storage.getMainDoc(cell).getPrimaryMolecule();
            MolAtom a = mol.getAtom(0);
            MolAtom b = mol.getAtom(cell == 0 ? 2 : 1);
            // Cell 0 stays two-dimensional and cell 1 three-dimensional.
            assertEquals(cell + 2, mol.getDim());
            // the C-C-O angle of ethanol in 2D, a C-C bond of neopentane in 3D
            assertEquals(cell == 0 ? Math.sqrt(3) * 1.5 : 1.53,
                         Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                                   + Math.pow(a.getZ() - b.getZ(), 2)), 0.05);
        }
        clickLater(item(bar, "Structure to Name"));
        close(dialog("Structure to Name Plugin is not licensed."));
        clickLater(item(bar, "About"));
        close(dialog("Molecule table viewer"));
        // A double click on the label of cell 2 opens exactly one further MolsFrame titled "2",
        // counted among all open windows.
        press(find(table, JLabel.class, "2"), 2);
        Window[] windows = Window.getWindows();
        int detached = 0;
        for (int i = 0; i < windows.length; i++) {
            detached += windows[i] instanceof MolsFrame && ((JDialog) windows[i]).getTitle().equals("2") ? 1 : 0;
        }
        assertEquals(1, detached);
    }
}
