/*
 * Shows a set of molecule records in a dialog and lets the user pick one, whose molecule is then
 * handed back to a parent panel. The dialog is set up through string commands sent to callback:
 * the view panel, title, select button text, parent, source cell, cell size and document source
 * are stored first, then "build" creates the menus, the table and the content, and "show" displays
 * the dialog. Picking with the select button reads the chosen record off the event thread, then
 * replaces the parent's source cell and closes the dialog on the event thread. Every way of
 * closing ends in windowClosing.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * Serves as its own callback target for setup, as the select button's listener and as the window
 * listener that handles closing.
 */
public class MolsFrame extends JDialog implements CallbackIface, ActionListener, WindowListener {

    private ViewPanel viewPanel = null;
    private MolPanel parentPanel = null;
    /**
     * Default 200 by 200; the "setSize" command changes both sides of this same object, and build
     * hands it to the table support.
     */
    private Dimension cellSize = new Dimension(200, 200);
    /**
     * Index of the parent panel's cell that receives the picked molecule.
     */
    private int sourceCell = 0;
    /**
     * Stays null unless "setSelectButton" was sent, and then build adds no select button.
     */
    private String selectButtonText = null;
    private MDocSource docSource;
    /**
     * Stays null until build runs, and also afterwards when cell 0 of the view panel is animated.
     */
    private TableSupport tableSupport = null;
    private int lastIndex = 0;

    public MolsFrame() {
        super();
    }

    public MolsFrame(Dialog dialog) {
        super(dialog);
    }

    public MolsFrame(Frame frame) {
        super(frame);
    }

    /**
     * Returns at once if no view panel was set. The table support exists only when cell 0 is not
     * animated; later steps of build check the same flag, and the select button uses it only when
     * it exists.
     */
    public void build() {

        // nothing to build without a view panel
        if (viewPanel == null) {
            return;
        }
        viewPanel.setDetachable(true);

        // Gives the two actions their names and command keystrokes (P for print, Q for close)
        // before they are put into the File menu.
        initActions();
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu;
        boolean animated;
        menubar.add(menu = BasicActions.createFileMenu());
        {
            viewPanel.makeRecentFileListMenu(menu);
            // This one check, made once, decides whether the table support, Save As, save image,
            // Table, Structure and Tools menus exist.
            animated = viewPanel.isAnimated(0);
            if (!animated) {
                tableSupport = TableSupportCreator.create(viewPanel);
                TableOptions tableOptions = tableSupport.getTableOptions();
                // Any change to the table options queues a table update, so the options take
                // effect without a rebuild.
                tableOptions.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent actionEvent) {
                        tableSupport.enqueueUpdate();
                    }
                });
                tableOptions.setViewHandlerType(TableOptions.VIEW_IN_POPUP);
                tableOptions.setStartAt(1);
                tableOptions.setMaxCols(viewPanel.getColumnCount());
                // Never asks for more rows than are visible; for example, 50 rows with 4 visible
                // gives a maximum of 4.
                tableOptions.setMaxRows(Math.min(viewPanel.getRowCount0(), viewPanel.getVisibleRows()));
                tableOptions.setSingleCellLabelShown(true);
                tableOptions.initFields();

                viewPanel.makeSaveAsMenu(menu, false, null);

                viewPanel.getCommonActions().getSaveImageAction().addTo(menu, 0);
            }
            // Print and close are added whether or not cell 0 is animated.
            menu.add(new ActionMenuItem(printAction));
            menu.add(new ActionMenuItem(closeAction));
        }
        menubar.add(menu = BasicActions.createEditMenu(true));
        {
            viewPanel.makeEditMenu(menu, false, null);
        }

        menubar.add(menu = BasicActions.createViewMenu());
        {
            JMenu transformMenu = viewPanel.createTransformMenu(false);
            menu.add(transformMenu);
            viewPanel.addTransformViewMenuItems(transformMenu, false, null);
            viewPanel.addAnimationMenu(menu, false, -1, null);
            menu.addSeparator();
            viewPanel.addViewSubmenus(menu, false);
        }
        if (!animated) {

            JMenu tableMenu = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
            tableSupport.makeTableMenu(tableMenu);
            menubar.add(tableMenu);

            menubar.add(menu = BasicActions.createStructureMenu(true));
            viewPanel.makeStructureMenu(menu, false, null);

            viewPanel.addToolsMenu(menubar, null);
        }

        viewPanel.addHelpMenu(menubar, false, null);

        // With the default close disabled, the window close button reaches windowClosing below, so
        // it runs the same cleanup as the close action.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(viewPanel, BorderLayout.CENTER);

        // Button clicks go to this dialog's actionPerformed, which does the selection.
        if (selectButtonText != null) {
            final JButton selectButton = new JButton(selectButtonText);
            getContentPane().add(selectButton, BorderLayout.SOUTH);
            selectButton.addActionListener(this);
            selectButton.setFocusable(false);
        }
        if (!animated) {
            // The cell size must be set before the table starts loading from the document source.
            tableSupport.setCellSize(cellSize);
            tableSupport.start(docSource, "unknown");
        }
        // Sizes the dialog to the preferred sizes of the view panel and of the button, if there is
        // one.
        pack();
    }

    private void initActions() {
        SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(closeAction, BasicActions.RESOURCES, "close", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    private void print() {
        viewPanel.print();
    }

    /**
     * Created with the dialog, before build runs; initActions gives it its name and keystroke
     * later.
     */
    private final Action printAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            print();
        }
    };

    /**
     * Closes through windowClosing with a null event, which is fine because windowClosing does not
     * read its argument.
     */
    private final Action closeAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            windowClosing(null);
        }
    };

    /**
     * Does nothing without a parent panel. If no cell is selected (-1), the visible selected cell
     * is tried. The index must also be below the cell count: with 10 cells, index 10 gives the
     * warning, as does -1 from both calls.
     */
    public void actionPerformed(ActionEvent ae) {
        if (parentPanel != null) {
            int selectedIndex = viewPanel.getSelectedCellIndex();
            if (selectedIndex == -1) {
                selectedIndex = viewPanel.getVisibleSelectedCellIndex();
            }
            if (selectedIndex > -1 && selectedIndex < viewPanel.getCellCount()) {
                // Final copy so the anonymous Runnable can capture the index.
                final int selected = selectedIndex;
                // Reads the record on the table scheduler, keyed by the selected index, not on the
                // event thread; without a table support (cell 0 animated) on a scheduler of its own.
                (tableSupport != null ? tableSupport.scheduler : new TableSupport.Scheduler()).invokeLater(new Runnable() {

                    public void run() {
                        final MDocStorage docStorage = viewPanel.getViewHandler().getStorage();
                        final MDocument mainDoc;
                        try {
                            mainDoc = docStorage.getMainDoc(selected);
                        } catch (MDocStorage.RecordUnavailableException e) {
                            MolsFrame.this.viewPanel.getErrorDisplay().error("Record " + selected + " not available", e);
                            return;
                        } catch (IOException e) {
                            MolsFrame.this.viewPanel.getErrorDisplay().error("Cannot read record " + selected, e);
                            return;
                        }
                        // The transform below is applied to a clone, so the main document held by
                        // the storage is not changed.
                        MDocument doc = mainDoc.cloneDocument(); // clone from main
                        final Molecule m = doc.getPrimaryMolecule();
                        doc.transform(docStorage.getMolPainter(selected, null).getRTransform());

                        // The parent update and closing touch Swing components, so they run back
                        // on the event thread.
                        EventQueue.invokeLater(new Runnable() {

                            public void run() {
                                parentPanel.updateMol(sourceCell, m);
                                windowClosing(null);
                            }
                        });
                    }
                }, selectedIndex);
            } else {
                JOptionPane.showMessageDialog(this, "No molecule selected.", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Dispatches on the exact command string and always returns null; unknown commands are
     * ignored. Each param is cast to the type its command expects, so a wrong type throws
     * ClassCastException, and "setSourceCell" and "setSize" need a non-null Integer.
     */
    public Object callback(String command, Object param) {

        if (command.equals("setViewPanel")) {
            viewPanel = (ViewPanel) param;
        } else if (command.equals("setTitle")) {
            setTitle((String) param);
        } else if (command.equals("setSelectButton")) {
            selectButtonText = (String) param;
        } else if (command.equals("setParent")) {
            parentPanel = (MolPanel) param;
        } else if (command.equals("setSourceCell")) {
            sourceCell = ((Integer) param).intValue();
        } else if (command.equals("setSize")) {
            int size = ((Integer) param).intValue();
            // Cells are square; for example 150 gives 150 by 150 cells.
            cellSize.width = size;
            cellSize.height = size;
        } else if (command.equals("setDocSource")) {
            docSource = (MDocSource) param;
        } else if (command.equals("build")) {
            build();
        } else if (command.equals("show")) {
            if (parentPanel != null) {
                // Lets the parent panel show the dialog when there is one; otherwise it is made
                // visible directly.
                parentPanel.showWindow(this);
            } else {
                setVisible(true);
            }
        }
        return null;
    }

    /**
     * Nothing to do on open.
     */
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Synchronized because it can be reached from the close action, the window close button and
     * the selection callback. The view panel is told to exit before the dialog is hidden, emptied
     * and disposed.
     */
    public synchronized void windowClosing(WindowEvent e) {
        viewPanel.exit();
        setVisible(false);
        getContentPane().removeAll();
        dispose();
    }

    /**
     * This is the overridden method of WindowListener.
     */
    public void windowClosed(WindowEvent e) {
    }

    /**
     * This is the overridden method of WindowListener.
     */
    public void windowIconified(WindowEvent e) {
    }

    /**
     * This is the overridden method of WindowListener.
     */
    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * This is the overridden method of WindowListener.
     */
    public void windowActivated(WindowEvent e) {
    }

    /**
     * This is the overridden method of WindowListener.
     */
    public void windowDeactivated(WindowEvent e) {
    }
}
