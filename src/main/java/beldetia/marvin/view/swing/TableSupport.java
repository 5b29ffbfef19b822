package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Shows the records of a document source in a view panel as a table set up by TableOptions.
 * Reading and redrawing run on the scheduler's worker thread, off the event thread.
 */
public class TableSupport {

    private static final int READ_KEY = -1;
    private static final int UPDATE_KEY = -2;
    private static final int READ_CHUNK = 20;

    /**
     * Runs tasks one after another on a worker thread of its own, which ends when there is none
     * left. A task queued under the key of one still waiting replaces it in its place.
     */
    public static class Scheduler {

        private final LinkedHashMap tasks = new LinkedHashMap();
        private Thread worker = null;

        public synchronized void invokeLater(Runnable task, int key) {
            tasks.put(Integer.valueOf(key), task);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    public void run() {
                        Runnable next;
                        while ((next = takeNext()) != null) {
                            try {
                                next.run();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, "TableSupport");
                worker.setDaemon(true);
                worker.start();
            }
        }

        private synchronized Runnable takeNext() {
            Iterator it = tasks.values().iterator();
            if (!it.hasNext()) {
                worker = null;
                return null;
            }
            Runnable task = (Runnable) it.next();
            it.remove();
            return task;
        }
    }

    public final Scheduler scheduler = new Scheduler();
    private final ViewPanel viewPanel;
    private final TableOptions options;
    private final ViewTableUtil util;
    private final Action tableOptionsAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            options.showDialog();
        }
    };

    /**
     * Reads the records after the first screenful, a chunk at a time, so that other tasks get
     * their turn between chunks.
     */
    private final Runnable readRest = new Runnable() {
        public void run() {
            try {
                if (getDocStorage().read(READ_CHUNK, null) > 0) {
                    scheduler.invokeLater(this, READ_KEY);
                }
            } catch (MDocStorage.CancellationException e) {
            }
        }
    };

    /**
     * Creates the table support of a panel; a coloring field and its colors set up the atom set
     * coloring of SDFColoring.
     */
    TableSupport(ViewPanel viewPanel, String coloringField, Properties colors) {
        this.viewPanel = viewPanel;
        options = new TableOptions(viewPanel);
        SwingUtil.initAction(tableOptionsAction, BasicActions.RESOURCES, "tableOptions", null);
        util = new ViewTableUtil(viewPanel, options, coloringField, colors, tableOptionsAction);
    }

    public TableOptions getTableOptions() {
        return options;
    }

    public MDocStorage getDocStorage() {
        return util.getDocStorage();
    }

    public void setCellSize(Dimension size) {
        util.setCellSize(size.width);
    }

    /**
     * Adds the Table Options... item to the menu.
     */
    public void makeTableMenu(JMenu menu) {
        menu.add(new ActionMenuItem(tableOptionsAction));
    }

    /**
     * Redraws the table with the current options, after the tasks queued before.
     */
    public void enqueueUpdate() {
        scheduler.invokeLater(new Runnable() {
            public void run() {
                util.createShowMoleculesThread().run();
            }
        }, UPDATE_KEY);
    }

    /**
     * Reads the source into the panel's storage: the first screenful with a progress dialog,
     * then the table is set up and shown, and the later records fill their cells as they come.
     */
    public void start(MDocSource source, final String name) {
        final MDocStorage storage = getDocStorage();
        storage.setSource(source);
        scheduler.invokeLater(new Runnable() {
            public void run() {
                try {
                    storage.read(options.getMaxRows() * options.getMaxCols(),
                                 new MDialogProgressMonitor(viewPanel, "Reading " + name));
                } catch (MDocStorage.CancellationException e) {
                    storage.close();
                }
                storage.addListener(util);
                util.createShowMoleculesThread().run();
                scheduler.invokeLater(readRest, READ_KEY);
            }
        }, READ_KEY);
    }
}
