package beldetia.marvin.common.swing;

import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Shows the errors of a panel in message windows (on standard error without a display). The
 * windows do not block the panel; closeWindows closes those still open.
 */
public class ErrorDisplay {
    private ParentPanelIface parentPanel;
    private Component owner;
    private Vector windows = new Vector();

    /**
     * @param parentPanel shows the windows if not null
     * @param owner the component the windows are placed over
     */
    public ErrorDisplay(ParentPanelIface parentPanel, Component owner) {
        this.parentPanel = parentPanel;
        this.owner = owner;
    }

    /**
     * Tells that the security manager denied something.
     * @param e the denial
     * @param what what was denied, or null
     */
    public void firewallError(SecurityException e, String what) {
        // A null what falls back to a generic subject. A null exception message prints as "null".
        show((what != null ? what : "The operation") + " is not allowed here:\n" + e.getMessage(), e);
    }

    /**
     * Tells about an error.
     */
    public void error(String message, Throwable t) {
        // Appending t uses its toString, so the exception class comes with the text. A null t adds
        // nothing.
        show(message + (t != null ? ":\n" + t : ""), t);
    }

    /**
     * Closes the message windows still open.
     */
    public void closeWindows() {
        // Windows the user already closed stay listed until this call, because only this method
        // removes entries. Each one is hidden, then disposed.
        for (int i = windows.size() - 1; i >= 0; --i) {
            Window w = (Window) windows.elementAt(i);
            w.setVisible(false);
            w.dispose();
        }
        windows.removeAllElements();
    }

    private void show(String message, Throwable t) {
        // Without a display no dialog can be made, so the text and stack trace go to standard
        // error and nothing is listed.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
            if (t != null) {
                t.printStackTrace();
            }
            return;
        }
        JDialog dialog = new JOptionPane(message, JOptionPane.ERROR_MESSAGE).createDialog(owner, "Error");
        // Non-modal, so the panel keeps working. It is listed before it is shown, so closeWindows
        // can always reach it.
        dialog.setModal(false);
        windows.addElement(dialog);
        if (parentPanel != null) {
            parentPanel.showWindow(dialog);
        } else {
            dialog.setVisible(true);
        }
    }
}
