package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Shows the progress of a long operation in a dialog with a Cancel button. The dialog pops up
 * only when the operation takes a while, and closes when it ends.
 */
public class MDialogProgressMonitor implements MProgressMonitor {

    private ProgressMonitor monitor;

    public MDialogProgressMonitor(Component parent, String message) {
        monitor = new ProgressMonitor(parent, message, null, 0, 1);
    }

    public void setProgress(int done, int total) {
        monitor.setMaximum(total);
        monitor.setProgress(done);
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }
}
