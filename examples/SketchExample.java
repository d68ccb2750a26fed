/*
 * Builds the window on the Swing event thread: a sketch pane, optionally loaded from a file, under
 * a tool bar whose buttons switch its sketch mode or undo and redo. A window listener reads the
 * molecule and closes the pane's windows as the frame closes.
 */
import beldetia.marvin.beans.MSketchPane;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Shows the sketch pane in a window, with a molecule file loaded and a tool bar that sets its
 * tools. Typed keys choose tools too: an element symbol, 1-3 for bonds, Delete for the eraser.
 * Closing the window prints the sketch as SMILES.
 *
 * java -cp "target/classes:target/lib/*" examples/SketchExample.java [MOLFILE]
 */
public class SketchExample {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MSketchPane pane = new MSketchPane();
            if (args.length > 0)
                pane.setMol(new File(args[0]), null);

            JToolBar tools = new JToolBar();
            tool(tools, "Select", () -> pane.setSketchMode(MSketchPane.SM_SELECT));
            tool(tools, "Lasso", () -> pane.setSketchMode(MSketchPane.SM_SELECT_LASSO));
            tool(tools, "Erase", () -> pane.setSketchMode(MSketchPane.SM_DELETE));
            // The atomic number is shifted up by SM_FLAGS_OFF into the flag bits and OR'd with
            // SM_ATOM, so 6 here picks carbon.
            tool(tools, "C", () -> pane.setSketchMode(MSketchPane.SM_ATOM | 6 << MSketchPane.SM_FLAGS_OFF));
            tool(tools, "N", () -> pane.setSketchMode(MSketchPane.SM_ATOM | 7 << MSketchPane.SM_FLAGS_OFF));
            tool(tools, "O", () -> pane.setSketchMode(MSketchPane.SM_ATOM | 8 << MSketchPane.SM_FLAGS_OFF));
            // The bond order goes into the same flag bits, so 1 with SM_BOND picks a single bond.
            tool(tools, "Single", () -> pane.setSketchMode(MSketchPane.SM_BOND | 1 << MSketchPane.SM_FLAGS_OFF));
            tool(tools, "Double", () -> pane.setSketchMode(MSketchPane.SM_BOND | 2 << MSketchPane.SM_FLAGS_OFF));
            tool(tools, "Undo", pane::undo);
            tool(tools, "Redo", pane::redo);

            JFrame frame = new JFrame("Sketch" + (args.length > 0 ? " - " + args[0] : ""));
            frame.add(tools, BorderLayout.NORTH);
            frame.add(pane, BorderLayout.CENTER);
            // With DISPOSE_ON_CLOSE, windowClosing runs before the frame is disposed, so the pane
            // still holds the sketch when it is read.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.out.println(pane.getMol("smiles"));
                    pane.closeWindows();
                }
            });
            frame.setSize(600, 450);
            frame.setVisible(true);
        });
    }

    private static void tool(JToolBar tools, String label, Runnable action) {
        JButton b = new JButton(label);
        // A click on a non-focusable button leaves keyboard focus where it was, so the pane can
        // still take the typed tool keys.
        b.setFocusable(false);
        b.addActionListener(e -> action.run());
        tools.add(b);
    }
}
