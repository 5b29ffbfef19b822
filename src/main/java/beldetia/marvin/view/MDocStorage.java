package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The records of a document source, read on demand, with a cache of their documents. A document
 * that leaves the cache is kept as SD text and read again when it is asked for, so changes made
 * to it are kept. A record that could not be read keeps its IOException, which every request for
 * it throws. Listeners are told of each record as it is read, outside the storage's lock.
 */
public class MDocStorage {

    /**
     * Thrown for a record that the source does not have.
     */
    public static class RecordUnavailableException extends IOException {
        public RecordUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the user cancels reading.
     */
    public static class CancellationException extends IOException {
        public CancellationException(String message) {
            super(message);
        }
    }

    /**
     * Told of the records as they are read.
     */
    public interface Listener {
        void docProduced(MDocStorage storage, MDocument doc, int index);

        void storageSizeChanged(MDocStorage storage, int oldSize, int newSize);
    }

    private MDocSource source = null;
    private boolean sizeFinal = true;
    /** Per record: null while cached, else its SD text or its IOException. */
    private List records = new ArrayList();
    /** Record index to document or IOException, least recently used first. */
    private LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);
    private int cacheCapacity = 0;
    private MFieldAccessor fieldAccessor = new MFieldAccessor();
    private List listeners = new ArrayList();
    private Map painters = new HashMap();

    /**
     * Sets the source that the records are read from; without one there are none.
     */
    public synchronized void setSource(MDocSource source) {
        this.source = source;
        sizeFinal = source == null;
    }

    /**
     * Closes the source, so that no more records are read.
     */
    public synchronized void close() {
        if (source != null) {
            source.close();
        }
        sizeFinal = true;
    }

    /**
     * Reads up to count more records from the source and returns how many were read, 0 at its
     * end. The monitor, if any, shows the progress and may cancel.
     */
    public int read(int count, MProgressMonitor mpm) throws CancellationException {
        int n = 0;
        for (; n < count; n++) {
            Object item;
            int index;
            synchronized (this) {
                if (mpm != null) {
                    mpm.setProgress(n, count);
                    if (mpm.isCanceled()) {
                        throw new CancellationException("Reading cancelled");
                    }
                }
                if (sizeFinal) {
                    break;
                }
                try {
                    item = source.nextDoc();
                } catch (IOException e) {
                    item = e;
                }
                if (item == null) {
                    sizeFinal = true;
                    break;
                }
                index = records.size();
                records.add(null);
                put(index, item);
            }
            Object[] ls = getListeners();
            for (int i = 0; i < ls.length; i++) {
                ((Listener) ls[i]).storageSizeChanged(this, index, index + 1);
                if (item instanceof MDocument) {
                    ((Listener) ls[i]).docProduced(this, (MDocument) item, index);
                }
            }
        }
        if (mpm != null) {
            mpm.setProgress(count, count);
        }
        return n;
    }

    public synchronized int getSize() {
        return records.size();
    }

    public synchronized boolean isSizeFinal() {
        return sizeFinal;
    }

    /**
     * Records are read from the start of the source, so none are skipped.
     */
    public int getOffset() {
        return 0;
    }

    public MDocument getMainDoc(int index) throws IOException {
        return getDoc(index, null, null);
    }

    public MDocument getMainDoc(int index, MProgressMonitor mpm) throws IOException {
        return getDoc(index, null, mpm);
    }

    /**
     * Returns the main document of a record, reading the source up to it first. The field is
     * not used.
     */
    public MDocument getDoc(int index, String field, MProgressMonitor mpm) throws IOException {
        int size = getSize();
        if (index >= size) {
            read(index + 1 - size, mpm);
        }
        Object o;
        synchronized (this) {
            if (index < 0 || index >= records.size()) {
                throw new RecordUnavailableException("No record " + index);
            }
            o = cache.get(Integer.valueOf(index));
            if (o == null) {
                o = records.get(index);
                if (o instanceof String) {
                    o = new MDocSource(new StringReader((String) o)).nextDoc();
                }
                records.set(index, null);
                put(index, o);
            }
        }
        if (o instanceof IOException) {
            throw (IOException) o;
        }
        return (MDocument) o;
    }

    /**
     * Returns the indices of the cached records, unreadable ones among them, in order.
     */
    public synchronized int[] getCachedDocIndices() {
        Object[] keys = new TreeMap(cache).keySet().toArray();
        int[] indices = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            indices[i] = ((Integer) keys[i]).intValue();
        }
        return indices;
    }

    /**
     * Returns the cached documents in record order.
     */
    public synchronized MDocument[] getCachedDocs() {
        List docs = new ArrayList();
        for (Iterator it = new TreeMap(cache).values().iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof MDocument) {
                docs.add(o);
            }
        }
        return (MDocument[]) docs.toArray(new MDocument[docs.size()]);
    }

    /**
     * Returns 3 when a cached molecule has 3D coordinates, else 2.
     */
    public synchronized int getMaxDimCached() {
        MDocument[] docs = getCachedDocs();
        for (int i = 0; i < docs.length; i++) {
            if (docs[i].getPrimaryMolecule().getDim() == 3) {
                return 3;
            }
        }
        return 2;
    }

    /**
     * Returns the most documents kept in the cache, 0 for no limit.
     */
    public synchronized int getCacheCapacity() {
        return cacheCapacity;
    }

    public synchronized void setCacheCapacity(int capacity) {
        cacheCapacity = capacity;
        trimCache();
    }

    public synchronized MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    public synchronized void setFieldAccessor(MFieldAccessor accessor) {
        fieldAccessor = accessor;
    }

    /**
     * Returns the label of the n-th record counted from 0: its number counted from 1.
     */
    public String getDocLabel(int n, MDocument doc) {
        return String.valueOf(n + 1);
    }

    public synchronized void addListener(Listener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Returns the painter of a record, which keeps its view rotation; when doc is not null, the
     * painter is set to draw it.
     */
    public synchronized MolPainter getMolPainter(int index, MDocument doc) {
        Integer key = Integer.valueOf(index);
        MolPainter painter = (MolPainter) painters.get(key);
        if (painter == null) {
            painter = new MolPainter();
            painters.put(key, painter);
        }
        if (doc != null) {
            painter.setDoc(doc);
        }
        return painter;
    }

    private synchronized Object[] getListeners() {
        return listeners.toArray();
    }

    private void put(int index, Object item) {
        cache.put(Integer.valueOf(index), item);
        trimCache();
    }

    private void trimCache() {
        while (cacheCapacity > 0 && cache.size() > cacheCapacity) {
            Iterator it = cache.entrySet().iterator();
            Map.Entry eldest = (Map.Entry) it.next();
            Object o = eldest.getValue();
            if (o instanceof MDocument) {
                try {
                    o = ((MDocument) o).getPrimaryMolecule().exportToFormat("sdf");
                } catch (MolExportException e) {
                    o = new IOException(e.getMessage(), e);
                }
            }
            records.set(((Integer) eldest.getKey()).intValue(), o);
            it.remove();
        }
    }
}
