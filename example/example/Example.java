/*
 * Opens the SD file named by the first argument as a document source. Then, on the event thread,
 * it shows an empty parent frame and sets up a second ViewPanel as a 3 by 4 table showing two
 * rows. A MolsFrame owned by that frame is driven only through callback commands, with every
 * setting passed before the final build and show.
 */
package example;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsFrame;

import java.awt.EventQueue;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Shows the records of the SD file named on the command line in a molecules window; its Select
 * button hands the chosen molecule to the one cell of the parent frame.
 */
public class Example {

    public static void main(final String[] args) throws FileNotFoundException {
        // The reader is opened on the main thread, so a missing file fails with
        // FileNotFoundException before any window appears.
        final MDocSource source = new MDocSource(new FileReader(args[0]));
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Chosen molecule");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                ViewPanel parentPanel = new ViewPanel();
                frame.getContentPane().add(parentPanel);
                frame.pack();
                frame.setVisible(true);

                ViewPanel tablePanel = new ViewPanel();
                Properties props = tablePanel.getProperties();
                // These are keys that GridBagView reads: at least 12 cells, 4 per row, in a
                // viewport two cell rows tall.
                props.setProperty("rows", "3");
                props.setProperty("cols", "4");
                props.setProperty("visiblerows", "2");
                tablePanel.setProperties(props);
                MolsFrame molsFrame = new MolsFrame(frame);
                molsFrame.callback("setViewPanel", tablePanel);
                molsFrame.callback("setTitle", args[0]);
                molsFrame.callback("setSelectButton", "Select");
                molsFrame.callback("setParent", parentPanel);
                molsFrame.callback("setSourceCell", Integer.valueOf(0));
                molsFrame.callback("setSize", Integer.valueOf(150));
                molsFrame.callback("setDocSource", source);
                molsFrame.callback("build", null);
                molsFrame.callback("show", null);
            }
        });
    }
}
