/*
 * Builds the table view of a ViewPanel from TableOptions and fills its cells with documents from
 * an MDocStorage. showMolecules disables the option actions and hides the panel, then rebuilds the
 * view handler through initTable on the event thread, either as a grid or as a spreadsheet. It
 * keeps the scroll position, fills the cells of the cached documents and then shows the panel
 * again. As a storage listener the class fills cells for documents produced later and forwards
 * size changes, but it skips the fills while initTable runs. ShowMoleculesThread runs the whole
 * refresh off the event thread.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.Action;

public class ViewTableUtil implements MDocStorage.Listener
{
    /**
     * Bit flags for showMolecules that can be combined with OR. With PRESERVE_SETTINGS the
     * background, navigation mode and rendering are restored after filling. Without it the clean
     * dimension may be updated instead.
     */
    public static final int SHOWMOL_PRESERVE_SETTINGS = 1;
    /**
     * When set, showMolecules does not wrap fillCells in beginHourglass/endHourglass.
     */
    public static final int SHOWMOL_NO_HOURGLASS = 1 << 1;

    /**
     * Handed to the cell filler of every view handler that initTableContents or showMolecules sets
     * up.
     */
    private SDFColoring sdfColoring = null;
    /**
     * Width and height of the molecule cell in the GridBag "param" string.
     */
    private int cellSize = 100;
    private ViewPanel panel = null;
    private TableOptions options = null;
    private Action action = null;
    /**
     * In movie mode the GridBag grid is limited to one row and one column, and no records are
     * prefetched.
     */
    private boolean movie = false;
    /**
     * Set once the fields-shown option has been defaulted from the first records, so a later
     * rebuild keeps the user's choice.
     */
    private boolean fieldsShownDefaulted = false;
    private boolean molNameShownDefaulted = false;
    /**
     * True only while initTable runs, so that docProduced does not fill cells of a view handler
     * that is being replaced.
     */
    private boolean initializing = false;
    /**
     * Decided once at construction: the storage's cache capacity is managed here only if it was 0
     * then.
     */
    private boolean cacheManaged = false;


    /**
     * Same as the full constructor with no coloring spec, no colors and no action.
     */
    public ViewTableUtil(final ViewPanel panel, final TableOptions options) {
        this(panel, options, null, null, null);
    }


    public ViewTableUtil(final ViewPanel panel, final TableOptions options,
                         final Action action)
    {
        this(panel, options, null, null, action);
    }


    /**
     * Needs a panel that already has a view handler, because getDocStorage reads the storage
     * through it. The null font key sets the default field font, and the "$..." keys set the fonts
     * of the name and SMILES texts.
     */
    public ViewTableUtil(final ViewPanel panel, final TableOptions options,
                         final String coloringSpec, final Properties colors,
                         final Action action)
    {
        this.panel = panel;
        this.options = options;

        sdfColoring = new SDFColoring(panel, coloringSpec, colors);
        this.action = action;
        panel.setCleanDim(panel.getCleanDim());        
        setFieldFont(null, options.getFieldFontSize());
        setFieldFont("$MolName", options.getMolNameFontSize());
        setFieldFont("$GenName", options.getGenNameFontSize());
        setFieldFont("$SMILES", options.getSMILESFontSize());

        // Must run after the panel is assigned, since getDocStorage goes through panel's view
        // handler.
        cacheManaged = getDocStorage().getCacheCapacity() == 0;
    }


    public void setCellSize(final int cellSize) {
        this.cellSize = cellSize;
    }

    
    public boolean isMovie() {
        return movie;
    }


    public void setMovie(final boolean movie) {
        this.movie = movie;
    }


    /**
     * Returns an unstarted thread; the caller has to start it.
     */
    public ShowMoleculesThread createShowMoleculesThread() {
        return new ShowMoleculesThread();
    }


    /**
     * Looked up through the current view handler on each call, so it follows a handler replaced by
     * initTable.
     */
    public MDocStorage getDocStorage() {
        return panel.getViewHandler().getStorage();
    }


    /**
     * Refreshes the current storage, keeps the panel's visual settings and shows the hourglass.
     */
    public void showMolecules() {
        showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
    }


    /**
     * Toggles the actions that change table options, so that they are off while the table is
     * rebuilt and filled.
     */
    private void setControlsEnabled(final boolean enabled) {
        options.getMolNameShownAction().setEnabled(enabled);
        options.getGenNameShownAction().setEnabled(enabled);
        options.getSMILESShownAction().setEnabled(enabled);
        options.getFieldsShownAction().setEnabled(enabled);
        if (action != null)
            action.setEnabled(enabled);
    }


    /**
     * Does nothing for an empty storage. Panel settings and the scroll position are captured first
     * because initTable replaces the view handler.
     */
    public void showMolecules(final MDocStorage storage, final int flags) {
        if (storage.getSize() < 1)
            return;

        final Color molbg = panel.getMolbg();
        final String rendering = panel.getRendering();
        final String navmode = panel.getNavmode();

        ViewHandler vh = panel.getViewHandler();
        final int topLeft = vh.getTopLeft();
        final int columns = vh.getColumnCount();
        final int rows = vh.getNumRecordsInARow();
        // Index of the row shown at the top; for example topLeft 25 with 4 columns gives row 6.
        final int currentRow = topLeft / columns;

        try {
            if (EventQueue.isDispatchThread()) {
                setControlsEnabled(false);
                panel.setVisible(false);
                initTable(storage.getSize(), storage, null);
                vh = panel.getViewHandler();
                final int rescaledColumns = vh.getColumnCount();
                // For example, row 6 of a 4-column, 3-row layout rebuilt as 5 columns and 2 rows
                // gives 6*3/2*5 = 45. The integer steps run left to right, so the result is always
                // a multiple of the new column count.
                final int rescaledRows = vh.getNumRecordsInARow();
                // Adjust top left such that the first molecule in the first
                // row, and the first molecule in the current row both already
                // allocate a new cell in view table
                vh.setTopLeft((rescaledColumns == columns &&
                               rescaledRows == rows) ?
                              topLeft :
                              currentRow * rows / rescaledRows * rescaledColumns);
            } else {
                // invokeAndWait blocks this thread until the rebuild is finished, so the filling
                // below never overlaps it.
                EventQueue.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            setControlsEnabled(false);
                            panel.setVisible(false);
                            initTable(storage.getSize(), storage, null);
                            ViewHandler vh = panel.getViewHandler();
                            final int rescaledColumns = vh.getColumnCount();
                            final int rescaledRows = vh.getNumRecordsInARow();
                            // Adjust top left such that the first molecule in
                            // the first row, and the first molecule in the current row
                            // both already allocate a new cell in view table
                            vh.setTopLeft((rescaledColumns == columns &&
                                           rescaledRows == rows) ?
                                          topLeft :
                                          currentRow * rows / rescaledRows * rescaledColumns);
                        }
                    }
                );
            }
        } catch (final InterruptedException e) {
            // Failures of the rebuild are only logged, and the method goes on to fill the cells.
            System.err.println("ViewTableUtil.showMolecules: " + e.toString());
        } catch (final InvocationTargetException e) {
            final Throwable exception = e.getTargetException();
            System.err.println("ViewTableUtil.showMolecules:");
            exception.printStackTrace();
        }

        // At least 2; this is used as the clean dimension when settings are not preserved.
        final int dim = Math.max(2, storage.getMaxDimCached());

        sdfColoring.init();
        vh.getCellFiller().setSDFColoring(sdfColoring);
        
        // The finally block makes sure that endHourglass is matched even if fillCells throws.
        try {
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0)
                panel.beginHourglass();
            fillCells(storage);
        } finally {
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0) 
                panel.endHourglass();
        }

        // Preserving restores what was captured before the rebuild. Otherwise the clean dimension
        // changes only if the cached maximum differs from the panel's.
        if ((flags & SHOWMOL_PRESERVE_SETTINGS) != 0) {
            panel.setMolbg(molbg);
            panel.setNavmode(navmode);
            panel.setRendering(rendering);
        } else if (dim != panel.getCleanDim())
            panel.setCleanDim(dim);

        try {
            // The panel is shown again and the actions are re-enabled on the event thread, the
            // reverse of the start of the method.
            panel.repaint();
            if (EventQueue.isDispatchThread()) {
                panel.setVisible(true);
                setControlsEnabled(true);
            } else {
                EventQueue.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            panel.setVisible(true);
                            setControlsEnabled(true);
                        }
                    }
                );
            }
        } catch (final InterruptedException e) {
            System.err.println("ViewTableUtil.showMolecules: " + e.toString());
        } catch (final InvocationTargetException e) {
            System.err.println("ViewTableUtil.showMolecules: " + e.toString());
        }
    }


    /**
     * Reads at most four records from the start. A set bit in the ints records whether any of them
     * has properties or a non-blank name. Names count as dummy only while every record so far is
     * named by its 1-based position plus the offset; with offset 0 the names "1", "2" are dummy,
     * and the first mismatch makes the check false for good. Any storage exception ends the scan
     * with what was gathered so far.
     */
    private boolean[] inspectFirstRecords(final MProgressMonitor monitor) {
        final int NUM = 4;
        int hasProperties = 0;
        int hasNames = 0;
        boolean dummyNames = false;

        try {
            final MDocStorage storage = getDocStorage();
            final int offset = storage.getOffset();

            for (int i = 0; 
                 i < NUM && i < storage.getSize();
                 i++) {
                final MDocument doc = storage.getMainDoc(i, monitor);
                // A missing document ends the scan early, like an exception.
                if (doc == null)
                    break;

                final Molecule mol = doc.getMainMoleculeGraph();
                hasProperties |= mol.getPropertyCount() > 0 ? 1 : 0;
                final String name = mol.getName().trim();
                hasNames |= name.length() != 0 ? 1 : 0;
                // Check to see whether molecule names look like they're
                // generated dummy names
                if (i == 0 || dummyNames)
                    dummyNames = name.equals(String.valueOf(offset + i + 1));
            }
        }
        catch (MDocStorage.RecordUnavailableException rue) {}
        catch (MDocStorage.CancellationException ce) {}
        catch (IOException ioe) {}

        // Element 0 tells whether properties were found. Element 1 is true only if some name was
        // seen and the names are not the dummy sequence.
        return new boolean[] {hasProperties != 0,
                              hasNames == 1 && !dummyNames};
    }


    /**
     * The finally block resets initializing even when setup fails, so docProduced starts filling
     * again afterwards.
     */
    public void initTable(final int size, final MDocStorage storage,
                          final MProgressMonitor mpm)
    {
        try {
            initializing = true;
            initTableContents(size, storage, mpm);
        } finally {
            initializing = false;
        }
    }


    private void initTableContents(final int size, final MDocStorage storage,
                                   final MProgressMonitor mpm)
    {
        // view handler type: automatic, GridBagView or SpreadsheetView
        int viewhandlerType = options.getViewHandlerType();
        // The first records are inspected only when the handler type is automatic or the
        // molecule-name option has not been defaulted yet.
        if (viewhandlerType == TableOptions.VH_AUTO ||
            !molNameShownDefaulted)
        {
            final boolean[] recordFlags = inspectFirstRecords(mpm);
            final boolean hasProperties = recordFlags[0];
            // In automatic mode use SpreadsheetView if the first records
            // have properties, GridBagView otherwise.
            if (viewhandlerType == TableOptions.VH_AUTO) {
                viewhandlerType = hasProperties ? TableOptions.VH_SPREADSHEET : TableOptions.VH_GRIDBAG;
            }

            // default molecule name and property details according
            // to the first records of the storage:
            final boolean hasNames = recordFlags[1];
            // The option is defaulted only while it is off. If the user already turned it on, it
            // is left alone, and the flag stays unset.
            if (!molNameShownDefaulted && !options.isMolNameShown()) {
                options.setMolNameShown(hasNames);
                molNameShownDefaulted = true;
            }

            // Fields are switched on by default only for the spreadsheet view.
            if (!fieldsShownDefaulted && !options.getFieldsShown()) {
                options.setFieldsShown(viewhandlerType == TableOptions.VH_SPREADSHEET);
                fieldsShownDefaulted = true;
            }
        }

        // Fonts are applied again because the font sizes in the options may have changed since
        // construction.
        setFieldFont(null, options.getFieldFontSize());
        setFieldFont("$MolName", options.getMolNameFontSize());
        setFieldFont("$GenName", options.getGenNameFontSize());
        setFieldFont("$SMILES", options.getSMILESFontSize());

        // A type other than VH_SPREADSHEET or VH_GRIDBAG leaves the current view handler in place.
        if (viewhandlerType == TableOptions.VH_SPREADSHEET)
            setupSpreadsheetView(panel, size, storage);
        else if (viewhandlerType == TableOptions.VH_GRIDBAG)
            setupGridBagView(panel, size, storage);

        // Read after setup, so these settings go to the cell filler of the newly installed view
        // handler.
        CellFiller cellFiller = panel.getViewHandler().getCellFiller();
        cellFiller.setSDFColoring(sdfColoring);
        cellFiller.setSingleCellLabelShown(options.isSingleCellLabelShown());
        cellFiller.setMolNameShown(options.isMolNameShown());
        cellFiller.setGenNameShown(options.isGenNameShown());
        cellFiller.setSMILESShown(options.isSMILESShown());
        cellFiller.setFieldsShown(options.getFieldsShown());
        cellFiller.setSelectedFields(options.getSelectedFields());

        updateCacheCapacity();

        // prefetch the records of the visible grid cells
        if (viewhandlerType == TableOptions.VH_GRIDBAG &&
            !isMovie()) {
            // Prefetching repeats the visible-grid arithmetic of setupGridBagView. For size 10
            // with max 4 columns and 2 rows in a final-size storage: gbcols 4, gbrows 3, vcols 2,
            // hcols 4, so up to 8 cells are read, capped by the handler's cell count.
            final int gbmaxcols = options.getMaxCols();
            final int gbmaxrows = options.getMaxRows();

            final int gbcols =
                size < gbmaxcols ? size : gbmaxcols;

            // This is the ceiling of size / gbcols.
            final int gbrows = 
                size % gbcols == 0 ? size / gbcols : size / gbcols + 1;

            // The real row count is used only if it is below the maximum and the storage size can
            // no longer grow; otherwise all maximum rows are taken.
            final int vcols =
                gbrows < gbmaxrows &&
                (storage == null ||
                  /*fixed size*/   storage.isSizeFinal()) ?
                         gbrows : gbmaxrows;
            
            final int hcols =
                gbcols < gbmaxcols ? gbcols : gbmaxcols;

            final int numcells = 
                Math.min(vcols * hcols,
                         panel.getViewHandler().getCellCount());

            if (storage != null) {
                try {
                    // Each getDoc pulls a record into the storage. The first storage exception
                    // stops the prefetch silently.
                    for (int i = 0; i < numcells; i++)
                        storage.getDoc(i, null, null);
                } 
                catch (MDocStorage.RecordUnavailableException e) {}
                catch (MDocStorage.CancellationException e) {}
                catch (IOException e) {}
            }
        }
    }


    /**
     * The existing font's name and style are kept and only the size changes. If the key has no
     * font yet, plain Dialog is used.
     */
    public void setFieldFont(final String key, final int size) {
        final Font font = panel.getFieldFont(key);
        panel.setFieldFont(key,
                           null == font ? new Font("Dialog", Font.PLAIN, size)
           : new Font(font.getName(), font.getStyle(), size));
    }


    /**
     * Describes a grid of cells to the panel through its properties: a "layout" string that places
     * the parts of a cell and a "param" string that sizes them.
     */
    private void setupGridBagView(final ViewPanel viewApp,
                                  final int size,
                                  final MDocStorage storage)
    {
        final int gbmaxcols = options.getMaxCols();
        final int gbmaxrows = options.getMaxRows();
        // Movie mode shows a single cell.
        final int maxrows = isMovie() ? 1 : gbmaxrows;
        final int maxcols = isMovie() ? 1 : gbmaxcols;

        final int gbcols =
            size < maxcols ? size : maxcols;
        final int gbrows = 
            size % gbcols == 0 ? size / gbcols : size / gbcols + 1;
        final int vcols =
            gbrows < maxrows &&
            (storage == null ||
              /*fixed size*/  storage.isSizeFinal()) ?
                     gbrows : maxrows;
        final int hcols =
            gbcols < maxcols ?
                    gbcols : maxcols;

        int cellNum = 0;
        final boolean molNameShown = options.isMolNameShown();
        final boolean genNameShown = options.isGenNameShown();
        final boolean smilesShown = options.isSMILESShown();
        final boolean fieldsShown = options.getFieldsShown();
        final int sdFieldNum = fieldsShown ? options.getSelectedFields().length : 0;

        final int fieldFontSize = options.getFieldFontSize();
        final int molNameFontSize = options.getMolNameFontSize();
        final int genNameFontSize = options.getGenNameFontSize();
        final int smilesFontSize = options.getSMILESFontSize();
        // A label is printed if the option asks for it, or whenever there is more than one record.
        final boolean printCellLabel =
            options.isSingleCellLabelShown() || size > 1;

        final Properties viewerProps = viewApp.getProperties();
        viewerProps.setProperty("viewhandler", "GridBagView");
        viewerProps.setProperty("rows", "0");
        viewerProps.setProperty("cols", "" + gbcols);
        viewerProps.setProperty("visiblecols", "" + hcols);
        viewerProps.setProperty("visiblerows", "" + vcols);
        // For example, with the molecule name shown and three selected fields, entries = 2 + 3 + 1
        // = 6.
        final int entries = 2 + sdFieldNum +
            (molNameShown ? 1 : 0) + (genNameShown ? 1 : 0) +
            (smilesShown ? 1 : 0);
        // cellNum numbers the included parts in order, so each part gets the next index. With a
        // label, a molecule and a name, the indices are L:0, M:1, T:2. All selected fields share
        // one text part that spans sdFieldNum.
        viewerProps.setProperty("layout", ":" + entries + ":1"
                + (printCellLabel ? ":L:" +
                   (cellNum++) + ":0:1:1:c:n:0:0" : "")
                + ":M:" + (cellNum++) + ":0:1:1:c:b:1:1"
                + (molNameShown ? ":T:" + (cellNum++) + ":0:1:1:nw:h:0:0" : "")
                + (genNameShown ? ":T:" + (cellNum++) + ":0:1:1:nw:h:0:0" : "")
                + (smilesShown ? ":T:" + (cellNum++) + ":0:1:1:nw:h:0:0" : "")
                + (fieldsShown ? (sdFieldNum != 0 ? ":T:" + (cellNum++) + ":0:" +
                   sdFieldNum + ":1:nw:b:0:0" : "") : ""));
        // Has one segment per layout part in the same order: the label style, the molecule size as
        // cellSize by cellSize, and a font size for each text part.
        viewerProps.setProperty("param",
                (printCellLabel ? ":L:10b" : "") +
                ":M:" + cellSize + ":" + cellSize +
                (molNameShown ?
                 ":T:" + molNameFontSize + ":10:r" : "") +
                (genNameShown ?
                 ":T:" + genNameFontSize + ":10:r" : "") +
                (smilesShown ?
                 ":T:" + smilesFontSize + ":10:r" : "") +
                (fieldsShown ?
                 (sdFieldNum != 0 ?
                  ":T:" + fieldFontSize + ":10:r" : "") : ""));
        viewApp.setProperties(viewerProps);

        // The listener is removed before it is added, so repeated setups register it only once.
        if (storage != null) {
            storage.removeListener(this);
            storage.addListener(this);
        }
    }


    /**
     * Builds a SpreadsheetView column list from the options, adds row height and column width, and
     * makes the storage's field accessor supply the name and SMILES columns.
     */
    private void setupSpreadsheetView(final ViewPanel viewApp,
                                      final int size,
                                      final MDocStorage storage)
    {
        final int rowHeight = options.getRowHeight();
        final int columnWidth = options.getColumnWidth();

        final Properties viewerProps = viewApp.getProperties();
        final StringBuffer viewHandlerSpec = new StringBuffer();
        // The spec is a comma-separated column list, e.g. with molecule names and fields A and B:
        // "SpreadsheetView:#,T:$MolName,T:A,T:B". The MMF_NOT_FIELD flag of the main-molecule
        // fieldness adds the molecule column.
        viewHandlerSpec.append("SpreadsheetView:#");
        final int defType = options.getMainMolFieldness();
        if ((defType & TableOptions.MMF_NOT_FIELD) != 0)
            viewHandlerSpec.append(",M");
            
        if (options.isMolNameShown())
            viewHandlerSpec.append(",T:$MolName");
        if (options.isGenNameShown())
            viewHandlerSpec.append(",T:$GenName");
        if (options.isSMILESShown())
            viewHandlerSpec.append(",T:$SMILES");

        // The accessor is wrapped only once and the wrapper is stored back in the storage, so
        // later setups reuse the same wrapper and only switch its pseudo-fields.
        MFieldAccessor fieldAccessor =
            getDocStorage().getFieldAccessor();
        if (!(fieldAccessor instanceof MFieldAccessorWrapper)) {
            fieldAccessor = new MFieldAccessorWrapper(fieldAccessor);
            getDocStorage().setFieldAccessor(fieldAccessor);
        }

        MFieldAccessorWrapper fieldAccessorWrapper = (MFieldAccessorWrapper)fieldAccessor;
        fieldAccessorWrapper.setMolNameEnabled(options.isMolNameShown());
        fieldAccessorWrapper.setGenNameEnabled(options.isGenNameShown());
        fieldAccessorWrapper.setSMILESEnabled(options.isSMILESShown());

        // One text column is added per selected field, in the order of the selected fields.
        if (options.getFieldsShown()) {
            final String[] fields = options.getSelectedFields();
            for (int f = 0; f < fields.length; f++) {
                viewHandlerSpec.append(",T:");
                viewHandlerSpec.append(fields[f]);
            }
        }
        viewerProps.setProperty("viewhandler",
                                viewHandlerSpec.toString());
        viewerProps.setProperty("rowheight",
                                String.valueOf(rowHeight));
        viewerProps.setProperty("columnwidth",
                                String.valueOf(columnWidth));
        viewApp.setProperties(viewerProps);
    }


    /**
     * Fills only the documents that the storage already holds in its cache, using their storage
     * indices. A record that fails is reported and skipped, and the loop goes on.
     */
    private void fillCells(final MDocStorage storage) {
        final int size = storage.getSize();
        final int[] indices = storage.getCachedDocIndices();
        final MDialogProgressMonitor mpm =
                new MDialogProgressMonitor(panel, "Reading input");

        for (int i = 0; i < indices.length; i++) {
            final int docIndex = indices[i];
            MDocument doc = null;

            try {
                doc = storage.getMainDoc(docIndex, mpm);
            }
            catch (MDocStorage.RecordUnavailableException rue) {
                final String msg = "Cannot get non-existent record";
                panel.getErrorDisplay().error(
                        msg, rue);
            }
            catch (MDocStorage.CancellationException ce) {
                final String msg = "Cannot get record because operation was cancelled";
                panel.getErrorDisplay().error(
                        msg, ce);
            }
            catch (IOException ioe) {
                final String msg = "Read error before getting molecule " + docIndex + ":\n" + ioe.getMessage();
                panel.getErrorDisplay().error(
                        msg, ioe);
            }

            if (doc != null) {
                // The label index is shifted by startAt - 1; for example startAt 5 makes record 0
                // use label index 4.
                fillCell(docIndex,
                         doc,
                         storage.getDocLabel(docIndex + options.getStartAt() - 1, doc),
                         size);
            }
        }

        // Focus returns to the panel after filling, including when dialogs for errors or reading
        // were shown.
        panel.requestFocus();
    }


    /**
     * Does nothing if the panel has no view handler.
     */
    public void fillCell(final int index, final MDocument doc,
                         final String label, final int size)
    {
        final ViewHandler vh = panel.getViewHandler();
        if (vh != null)
            vh.getCellFiller().fillCellInViewApp(index, doc, label, size);
    }

    
    /**
     * Does nothing unless the capacity was 0 at construction. A non-zero maxSize is used directly.
     * Otherwise the capacity is three grids' worth, at least 100: 5 rows by 4 columns gives 60,
     * which is raised to 100, while 10 by 6 gives 180.
     */
    private void updateCacheCapacity() {
        if (!cacheManaged)
            return;
        
        final MDocStorage storage = getDocStorage();
        
        if (options.getMaxSize() != 0)
            storage.setCacheCapacity(options.getMaxSize());
        else {
            final int rows = options.getMaxRows();
            final int cols = options.getMaxCols();
            storage.setCacheCapacity(Math.max(3 * rows * cols, 100));
        }    
    }


    /**
     * Fills the cell of a newly produced document, except during initTable. Off the event thread
     * the fill is run there with invokeAndWait, so the producer blocks until it is done. A failed
     * fill is reported, and an interrupt is kept for the producer.
     */
    public void docProduced(final MDocStorage storage, final MDocument doc,
                            final int index)
    {
        if (!initializing) {
            // The label uses the same startAt shift as fillCells.
            final String cellLabel = storage.getDocLabel(options.getStartAt() - 1 + index, doc);
            if (EventQueue.isDispatchThread()) {
                fillCell(index, doc, cellLabel, storage.getSize());
            } else {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            fillCell(index, doc,
                                     cellLabel,storage.getSize());
                        }
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    panel.getErrorDisplay().error("Cannot show record " + index, e.getTargetException());
                }
            }
        }
    }


    public void storageSizeChanged(final MDocStorage storage,
                                   final int oldSize, final int newSize)
    {
        // The view handler adjusts its cells to the new record count.
        panel.getViewHandler().storageSizeChanged(oldSize, newSize);
    }

    /**
     * Runs a full refresh off the event thread. With a storage it updates the field list from the
     * cached documents and then calls showMolecules inside an hourglass. Without one it builds a
     * one-cell table from the options alone.
     */
    public class ShowMoleculesThread extends Thread
    {
        public void run() {
            final MDocStorage storage = getDocStorage();
            if (storage != null) {
                panel.beginHourglass();
                try {
                    options.updateFields(storage.getCachedDocs());
                    showMolecules();
                } finally {
                    panel.endHourglass();
                }
            } else {
                // Size 1 keeps the grid arithmetic of initTable above zero columns when there are
                // no records.
                initTable(1, null, null);
            }
        }
    }
}
