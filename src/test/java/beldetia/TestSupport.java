package beldetia;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.StringReader;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import beldetia.marvin.io.MDocSource;

/**
 * Test data and helpers for driving Swing windows from a test thread.
 */
public class TestSupport {

    /**
     * Returns an SD file of n ethanol records "mol1".. with the fields A ("a0"..) and B.
     */
    public static String sdf(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append("mol" + (i + 1) + "\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                      + "    0.0000    0.0000    0.0000 C   0  0\n"
                      + "    1.5000    0.0000    0.0000 C   0  0\n"
                      + "    1.5000    1.5000    0.0000 O   0  0\n"
                      + "  1  2  1\n  2  3  1\nM  END\n> <A>\na" + i + "\n\n> <B>\nb" + i + "\n\n$$$$\n");
        }
        return sb.toString();
    }

    public static MDocSource source(String sdf) {
        return new MDocSource(new StringReader(sdf));
    }

    /**
     * Waits until the table workers are idle and the event queue has run what they queued.
     */
    public static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            onEdt(new Runnable() {
                public void run() {
                }
            });
            boolean busy = true;
            while (busy) {
                busy = false;
                Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
                for (int i = 0; i < threads.length; i++) {
                    busy |= threads[i].getName().equals("TableSupport") && threads[i].isAlive();
                }
                Thread.sleep(busy ? 20 : 0);
            }
        }
    }

    public static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * Clicks a button later on the event thread, for buttons that open modal dialogs.
     */
    public static void clickLater(final AbstractButton button) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Waits for a showing dialog that holds the given text, and returns it.
     */
    public static JDialog dialog(String text) throws Exception {
        for (int t = 0; t < 200; t++) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof JDialog && windows[i].isShowing()
                    && (((JDialog) windows[i]).getTitle().equals(text) || find(windows[i], null, text) != null)) {
                    return (JDialog) windows[i];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + text);
    }

    public static void close(final Window window) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                window.dispose();
            }
        });
    }

    public static void closeAll() throws Exception {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            close(windows[i]);
        }
    }

    /**
     * Returns the first component of the given class (any when null) that shows the given text
     * (any when null), or null.
     */
    public static Component find(Component c, Class type, String text) {
        String shown = c instanceof JLabel ? ((JLabel) c).getText()
            : c instanceof AbstractButton ? ((AbstractButton) c).getText()
            : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
        if ((type == null || type.isInstance(c)) && (text == null || text.equals(shown))) {
            return c;
        }
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
            : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            Component found = find(children[i], type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the menu item of a menu bar with the given text, in any submenu.
     */
    public static JMenuItem item(JMenuBar bar, String text) {
        return (JMenuItem) find(bar, JMenuItem.class, text);
    }
}
