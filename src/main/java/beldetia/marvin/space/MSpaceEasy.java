package beldetia.marvin.space;

import beldetia.formats.MolInputStream;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.util.MonitorableInputStream;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JSplitPane;

/**
 * The viewer in a few calls: creates the scene with its event handler and the options dialog,
 * puts the canvas (alone or beside the selection panel), the menu bar, the tool bar and the popup
 * menu into a host container and hands each to the event handler, and loads molecules.
 */
public class MSpaceEasy {

    private GraphicScene graphicScene;
    private MSpaceEventHandler eventHandler;
    private JMSpaceOptionsDialog optionsDialog;

    /**
     * The scene creates its own event handler, which listens to the canvas.
     */
    public MSpaceEasy() throws Exception {
        graphicScene = new GraphicScene();
        // The same handler the scene made and put on its canvas, so the dialog, menus and bars
        // work through the handler that gets the mouse and keys.
        eventHandler = graphicScene.getEventHandler();
        optionsDialog = new JMSpaceOptionsDialog(null, graphicScene, eventHandler);
        eventHandler.setOptionsdialog(optionsDialog);
    }

    /**
     * Puts the canvas alone into the centre of the container.
     */
    public void addCanvas(Container parent) {
        parent.add(graphicScene, BorderLayout.CENTER);
    }

    /**
     * Puts the selection panel, the tree of the components, left of the canvas into the centre of
     * the container.
     */
    public void addSelectionPanel(Container parent) {
        JMSpaceTree tree = new JMSpaceTree(graphicScene);
        eventHandler.setSelectionBar(tree);
        // A Swing component has one parent, so after addCanvas this moves the scene into the split
        // pane.
        parent.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, graphicScene), BorderLayout.CENTER);
    }

    /**
     * Gives the applet the menu bar; Help shows the help page at the applet's code base.
     */
    public void addMenuBar(JApplet applet) {
        JMSpaceMenuBar menuBar = new JMSpaceMenuBar(graphicScene, eventHandler, optionsDialog);
        menuBar.setHelpMenu(applet);
        applet.setJMenuBar(menuBar);
        eventHandler.setMenuBar(menuBar);
        menuBar.setValues();
    }

    /**
     * Puts the tool bar to the top of the container.
     */
    public void addToolBar(Container parent) {
        JMSpaceToolBar toolBar = new JMSpaceToolBar(graphicScene);
        parent.add(toolBar, BorderLayout.NORTH);
        eventHandler.setToolBar(toolBar);
    }

    /**
     * The popup menu opens on the canvas.
     */
    public void addPopupMenu() {
        eventHandler.setPopupMenu(new JMSpacePopupMenu(graphicScene));
    }

    /**
     * Lays the cells out in rows x columns.
     */
    public void setLayout(int rowCount, int columnCount) throws Exception {
        graphicScene.setSceneSize(rowCount, columnCount);
    }

    /**
     * Adds the molecules of a file or URL to the active cell (a file of several molecules may
     * spread them over new cells) and fits every cell's view to its molecules.
     */
    public void addMolecule(String name) throws Exception {
        readMolecule(name);
    }

    /**
     * Adds the molecules of a file or URL to the first empty cell, which a new row or column
     * gives when no cell is empty.
     */
    public void addMoleculeToEmptyCell(String name) throws Exception {
        // Makes the target cell active first, because reading adds to the active cell.
        graphicScene.createNewCell();
        readMolecule(name);
    }

    /**
     * Replaces the components of the scene with the molecules of a file or URL.
     *
     * @return the components of the molecules read
     */
    public ArrayList openMolecule(String name) throws Exception {
        // Cleared before reading, so if reading throws the scene is left empty.
        graphicScene.removeAllComponents();
        return readMolecule(name);
    }

    private ArrayList readMolecule(String name) throws Exception {
        ArrayList components = eventHandler.readMolecule(createMolInputStream(name), name);
        // Resets the view of every cell, not only of the cell read into.
        graphicScene.resetAll();
        return components;
    }

    /**
     * Computes a surface ("Connolly", "van der Waals", "Solvent-accessible" or "Blobby") of the
     * molecules in the active cell.
     */
    public MolecularSurfaceComponent computeSurface(String type) {
        return eventHandler.computeSurface(type);
    }

    public void refresh() {
        graphicScene.refresh();
    }

    /**
     * Sets a draw property (for example "Ligand.DrawType" to "Stick") or sends any other scene
     * event ("Layout", "SynchronMode", "CaptureImage"), as the menus do.
     */
    public void setProperty(String key, String value) {
        graphicScene.processEvent(key, value);
    }

    /**
     * Opens a molecule file, a file: URL or an http or ftp URL; a URL is read through a stream
     * that knows the length of its content.
     */
    public static MolInputStream createMolInputStream(String name) throws IOException {
        // Only names starting with one of these three prefixes are read as URLs; any other name is
        // a local path, a relative one taken from the working directory.
        URL url = (name.startsWith("http:") || name.startsWith("ftp:") || name.startsWith("file:"))
                ? new URL(name) : new File(name).toURI().toURL();
        URLConnection connection = url.openConnection();
        // getContentLength gives -1 when the length is unknown, and it is passed on as it is; the
        // caller owns the returned stream.
        return new MolInputStream(new MonitorableInputStream(connection.getInputStream(), connection.getContentLength()));
    }
}
