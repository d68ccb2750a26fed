/*
 * Tests that run MSpaceApplet inside a JFrame and drive it the way a page and a user would. The
 * JFrame uses a hand-made AppletStub that serves NAME=VALUE parameters, and a proxy AppletContext
 * that records the URLs passed to showDocument. Each test writes its input files into a JUnit
 * temporary directory that serves as code base, then calls start. The test drives the applet
 * through menus found by item text, tool bar buttons, tree rows, synthetic mouse events and the
 * page-script methods. It then checks scene components, tree node counts and pixel counts of the
 * rendered image. Swing work goes through invokeAndWait so each check sees finished event
 * handling, and close disposes every window after each test.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.monitor.PositionMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The applet as its host runs it (needs a display: Xvfb), driven through its menus, tool bar, tree and mouse. */
@SuppressWarnings("removal")
class MSpaceAppletTest {

    /**
     * An MDL V2000 molfile whose counts line gives 13 atoms and 13 bonds, with every z coordinate
     * 0.0000; parametersBuildTheViewer checks that the loaded molecule reports dimension 3.
     */
    static final String ASPIRIN = "aspirin\n  test\n\n 13 13  0  0  0  0            999 V2000\n"
        + "    1.5938   -0.7933    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8794   -0.3808    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8794    0.4442    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.1649   -0.7933    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -0.5496   -0.3808    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -0.5496    0.4442    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.2641    0.8567    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.9786    0.4442    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.9786   -0.3808    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.2641   -0.7933    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.1649    0.8567    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.1649    1.6817    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -0.5496    2.0942    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\n  4  5  1  0  0  0  0\n"
        + "  5  6  2  0  0  0  0\n  6  7  1  0  0  0  0\n  7  8  2  0  0  0  0\n  8  9  1  0  0  0  0\n"
        + "  9 10  2  0  0  0  0\n  5 10  1  0  0  0  0\n  6 11  1  0  0  0  0\n 11 12  2  0  0  0  0\n"
        + " 11 13  1  0  0  0  0\nM  END\n";

    /**
     * Window holding the applet, created on the event thread by start.
     */
    JFrame frame;
    MSpaceApplet applet;
    /**
     * Last URL the applet passed to AppletContext.showDocument, stored by the proxy in start;
     * stays null until the applet calls it.
     */
    URL shownDocument;

    @AfterEach
    void close() throws Exception {
        // Disposes dialogs and popups together with the frame, so the window searches of the next
        // test, which skip invisible windows, do not pick up leftovers.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** The applet in a window with the parameters NAME=VALUE and the directory as code base, after init() and start(). */
    GraphicScene start(Path codeBase, String... nameValues) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // Splits at the first '=', so a value may itself contain '=', and a repeated name keeps
        // its last value; "rowCount=1" gives name "rowCount" and value "1". A string without '='
        // makes indexOf return -1, and substring throws.
        for (String nv : nameValues) parameters.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        URL base = codeBase.toUri().toURL();
        // Every AppletContext method of this proxy returns null; only showDocument has an effect,
        // storing its URL argument for helpMenu to check.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("showDocument")) shownDocument = (URL) args[0];
                return null;
            });
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            applet = new MSpaceApplet();
            // The stub must be set before init, since init reads its parameters, code base and
            // context through it.
            applet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return base; }
                public URL getCodeBase() { return base; }
                public String getParameter(String name) { return parameters.get(name); }
                public AppletContext getAppletContext() { return context; }
                public void appletResize(int width, int height) { }
            });
            frame.add(applet);
            frame.setSize(800, 600);
            applet.init();
            applet.start();
            frame.setVisible(true);
        });
        // The scene is found by a depth-first search of the applet's component tree once the
        // event-thread setup has finished.
        GraphicScene scene = find(applet, GraphicScene.class);
        // Polls at most 100 times at 50 ms, about five seconds; if GL never initializes no error
        // is raised here, and the later image checks fail instead.
        for (int i = 0; i < 100 && !scene.isGLInitialized(); i++) Thread.sleep(50);
        return scene;
    }

    /**
     * Depth-first pre-order search that checks the root itself first and returns the first
     * component of the given type, or null if there is none.
     */
    static <T> T find(Container root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (Component c : root.getComponents())
            if (c instanceof Container) {
                T t = find((Container) c, type);
                if (t != null) return t;
            }
        return null;
    }

    /** The menu item at the end of the path of item texts, from a menu bar or popup menu. */
    static AbstractButton item(MenuElement menu, String... path) {
        // A JMenu's sub-element is its JPopupMenu, so the recursion passes through it with the
        // same path. For "Help", "Contents": the menu bar yields the Help menu, whose popup then
        // yields the Contents item.
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JPopupMenu) return item(e, path);
            if (e instanceof JMenuItem && ((JMenuItem) e).getText().equals(path[0]))
                return path.length == 1 ? (AbstractButton) e : item(e, java.util.Arrays.copyOfRange(path, 1, path.length));
        }
        // Reached when no sub-element carries the first text of the remaining path; the error
        // names only that text.
        throw new AssertionError("no item " + path[0]);
    }

    static void click(AbstractButton button) throws Exception {
        // doClick runs the item's listeners on the event thread, and invokeAndWait returns only
        // after they finish.
        SwingUtilities.invokeAndWait(button::doClick);
        SwingUtilities.invokeAndWait(() -> { });   // what the item put on the event queue
    }

    /** A popup menu of the given class now showing. */
    static <T extends JPopupMenu> T shownPopup(Class<T> type) {
        // Looks in each visible window, so a popup is found whether it lives in its own window or
        // in the frame's component tree; returns the first visible match.
        for (Window w : Window.getWindows()) {
            T popup = w.isVisible() ? find(w, type) : null;
            if (popup != null && popup.isVisible()) return popup;
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    static void mouse(Component target, int id, int modifiers, int x, int y, boolean popupTrigger) throws Exception {
        // The event goes straight to the target's dispatchEvent on the event thread, with a click
        // count of 1; x and y are relative to the target.
        SwingUtilities.invokeAndWait(() -> target.dispatchEvent(
            new MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, y, 1, popupTrigger)));
    }

    /**
     * Press at (250, 250), one drag step and a release with no button mask. With dy 60 the pointer
     * ends at (250, 310), and the handler sees a single jump.
     */
    static void drag(Component canvas, int button, int dy) throws Exception {
        mouse(canvas, MouseEvent.MOUSE_PRESSED, button, 250, 250, false);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, button, 250, 250 + dy, false);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, 0, 250, 250 + dy, false);
    }

    /**
     * Counts pixels whose colour, with alpha masked off, is not black; the tests use it as a
     * measure of how much was drawn.
     */
    static int painted(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xffffff) != 0) n++;
        return n;
    }

    /**
     * Compares full ARGB values over a's size, so b must be at least as large as a, or getRGB
     * throws.
     */
    static int changed(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    /**
     * Copies the two-chain PDB resource from the class path into the directory; a missing resource
     * gives a null stream and the copy fails. A second call on the same directory fails because
     * Files.copy does not overwrite.
     */
    static Path pdb(Path dir) throws Exception {
        try (InputStream in = MSpaceAppletTest.class.getResourceAsStream("/beldetia/marvin/modules/twochains.pdb")) {
            Path f = dir.resolve("twochains.pdb");
            Files.copy(in, f);
            return f;
        }
    }

    /**
     * The applet's parameters: a molfile named relative to the code base (read through a file: URL),
     * a SMILES file in the empty cell of a 1 x 2 layout (made 3D), menu bar, tool bar and the tree.
     */
    @Test
    void parametersBuildTheViewer(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        Files.writeString(dir.resolve("phenol.smi"), "Oc1ccccc1\n");
        // The molfile is named relative to the code base, while the SMILES file is given as an
        // absolute path.
        GraphicScene scene = start(dir, "molecule=aspirin.mol", "cell0=" + dir.resolve("phenol.smi"),
            "rowCount=1", "columnCount=2", "menubar=true", "toolbar=true");

        // The 1 x 2 layout gives two cells; the molecule parameter fills cell 0 and cell0 fills
        // the other cell.
        assertEquals(2, scene.getCellCount());
        MoleculeComponent aspirin = (MoleculeComponent) scene.getCell(0).getComponent(0);
        MoleculeComponent phenol = (MoleculeComponent) scene.getCell(1).getComponent(0);
        assertEquals(3, aspirin.getMolecule().getDim());
        assertEquals(3, phenol.getMolecule().getDim());
        assertTrue(applet.getJMenuBar() instanceof JMSpaceMenuBar);
        assertNotNull(find(applet, JMSpaceToolBar.class));
        // One root child per loaded molecule.
        assertEquals(2, find(applet, JMSpaceTree.class).getRootNode().getChildCount());
        // More than 2000 non-black pixels in the rendered image.
        assertTrue(painted(scene.getBufferedImage()) > 2000, "the molecules are drawn");
    }

    /**
     * Page scripts: setProperty sets a draw property, openThisMolecule replaces the scene with a PDB
     * file (whose chains the tree popup shows as wires), openMolecule adds.
     */
    @Test
    void pageScriptMethods(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        GraphicScene scene = start(dir, "molecule=aspirin.mol");
        JMSpaceTree tree = find(applet, JMSpaceTree.class);

        // setProperty passes the name and value through to the scene's draw properties.
        applet.setProperty("Ligand.DrawType", "Stick");
        assertEquals("Stick", scene.getDrawProperty("Ligand.DrawType"));

        // Only the file name is passed, so the applet must resolve it against the code base.
        applet.openThisMolecule(pdb(dir).getFileName().toString());
        assertEquals(1, scene.getGraphicComponentCount());
        MacroMoleculeComponent pdb = (MacroMoleculeComponent) scene.getCell(0).getComponent(0);
        assertEquals(1, tree.getRootNode().getChildCount(), "the tree lost the molecule");
        // The PDB molecule's node has five children.
        assertEquals(5, tree.getRootNode().getChildAt(0).getChildCount(), "two chains, ligand, ion, water");
        JTree jtree = find(tree, JTree.class);
        // Row 0 is the molecule node and row 1 its first child, the first chain.
        java.awt.Rectangle chainA = jtree.getRowBounds(1);
        // A right-button press flagged as popup trigger, placed 30 by 5 pixels inside the row,
        // opens the tree popup for that chain.
        mouse(jtree, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, chainA.x + 30, chainA.y + 5, true);
        assertTrue(item(shownPopup(JMSpaceTreePopup.class), "Properties", "Draw type", "Wire").isSelected(), "the chains are drawn");

        applet.openMolecule("aspirin.mol");
        assertEquals(2, scene.getGraphicComponentCount());
        // openMolecule adds a component and leaves the PDB component in cell 0 unchanged.
        assertSame(pdb, scene.getCell(0).getComponent(0));
    }

    /**
     * The page script's showSurface computes the Connolly surface once, below the molecule in the
     * tree, then hides it; selecting the molecule's node, the surface's and the molecule's again
     * highlights the molecule.
     */
    @Test
    void surfaceFromThePage(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        GraphicScene scene = start(dir, "molecule=aspirin.mol");
        // Pixel count of the molecule alone, the baseline for the surface check.
        int bare = painted(scene.getBufferedImage());
        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        MolecularSurfaceComponent surface = (MolecularSurfaceComponent) scene.getCell(0).getComponent(1);
        // Integer arithmetic: with 4000 bare pixels, more than 6000 are needed.
        assertTrue(painted(scene.getBufferedImage()) > bare * 3 / 2, "the surface is drawn");

        JTree jtree = find(find(applet, JMSpaceTree.class), JTree.class);
        // All three selections run in one event-thread task, in this order.
        SwingUtilities.invokeAndWait(() -> {
            jtree.setSelectionRow(0);
            jtree.setSelectionRow(1);
            jtree.setSelectionRow(0);
        });
        assertTrue(((MoleculeComponent) scene.getCell(0).getComponent(0)).isHighlighted());

        SwingUtilities.invokeAndWait(() -> applet.showSurface(false));
        assertFalse(surface.isVisible());
        // The hidden surface stays in the scene, so the count stays at two.
        assertEquals(2, scene.getGraphicComponentCount());
    }

    /**
     * A surface that cannot be made (Options › Surface: manual precision 0) is not listed and
     * not kept: once the precision is automatic again, the page script's showSurface makes it.
     * The surface of a protein's chains that cannot be made is not listed either.
     */
    @Test
    void failedSurfaceIsNotListed(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        GraphicScene scene = start(dir, "molecule=aspirin.mol", "menubar=true");
        JMSpaceTree tree = find(applet, JMSpaceTree.class);
        JMSpaceOptionsDialog options = options();
        click(findButton(options, "Manual surface resolution"));
        // The grid size is set on the dialog's options object after the manual switch and before
        // Ok applies them.
        options.getOptions().surfaceOptions.setGridSize(0);
        click(findButton(options, "Ok"));

        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        // The failed surface is not added to the scene.
        assertEquals(1, scene.getGraphicComponentCount());
        assertEquals(0, tree.getRootNode().getChildAt(0).getChildCount(), "no surface in the tree");

        // Set directly on the options object, without the dialog; the next showSurface reads it.
        options.getOptions().surfaceOptions.setAutoResolutionEnabled(true);
        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        assertTrue(scene.getCell(0).getComponent(1) instanceof MolecularSurfaceComponent);
        assertEquals(1, tree.getRootNode().getChildAt(0).getChildCount());

        // The PDB file replaces aspirin, and its surface is then requested with automatic
        // resolution off.
        applet.openThisMolecule(pdb(dir).getFileName().toString());
        options.getOptions().surfaceOptions.setAutoResolutionEnabled(false);
        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        assertEquals(1, scene.getGraphicComponentCount());
        // The molecule node keeps its five children and gains no surface node.
        assertEquals(5, tree.getRootNode().getChildAt(0).getChildCount(), "two chains, ligand, ion, water: no surface");
    }

    /** After openThisMolecule, the page script's showSurface shows the surface of the molecule opened, not the one before. */
    @Test
    void surfaceAfterOpenThisMolecule(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        // No parameters, so the scene starts empty until openThisMolecule.
        GraphicScene scene = start(dir);
        applet.openThisMolecule("aspirin.mol");
        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        applet.openThisMolecule(pdb(dir).getFileName().toString());
        SwingUtilities.invokeAndWait(() -> applet.showSurface(true));
        assertEquals(2, scene.getGraphicComponentCount(), "the PDB molecule and its surface");
        assertTrue(scene.getCell(0).getComponent(1).isVisible());
    }

    /** Help › Contents shows the help page of the code base (the page ships on the class path); About JVM opens its dialog. */
    @Test
    void helpMenu(@TempDir Path dir) throws Exception {
        start(dir, "menubar=true");
        click(item(applet.getJMenuBar(), "Help", "Contents"));
        // The expected URL is the help page path resolved against the code base.
        assertEquals(new URL(dir.toUri().toURL(), "beldetia/marvin/help/about-space.html"), shownDocument);
        assertNotNull(getClass().getResource("/beldetia/marvin/help/about-space.html"));

        click(item(applet.getJMenuBar(), "Help", "About JVM"));
        // Scans for a visible JDialog with the title "About JVM".
        boolean shown = false;
        for (Window w : Window.getWindows())
            shown |= w.isVisible() && w instanceof JDialog && "About JVM".equals(((JDialog) w).getTitle());
        assertTrue(shown);
    }

    /** After Options › Controls › PyMol style, the left button still rotates and the right button zooms. */
    @Test
    void pymolControlsRotateAndZoom(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        GraphicScene scene = start(dir, "molecule=aspirin.mol", "menubar=true");
        JMSpaceOptionsDialog options = options();
        click(findButton(options, "PyMol style"));
        click(findButton(options, "Ok"));

        // The canvas is the scene's first child, where mouse drags go.
        Component canvas = scene.getComponent(0);
        BufferedImage before = scene.getBufferedImage();
        drag(canvas, InputEvent.BUTTON1_DOWN_MASK, 60);
        BufferedImage rotated = scene.getBufferedImage();
        // More than 1000 pixels differ after the left-button drag.
        assertTrue(changed(before, rotated) > 1000, "rotated");
        drag(canvas, InputEvent.BUTTON3_DOWN_MASK, 40);
        // After the right-button drag, fewer than half as many pixels are drawn as in the rotated
        // image.
        assertTrue(painted(scene.getBufferedImage()) < painted(rotated) / 2, "zoomed out");
    }

    /** Display › Options... opens the options dialog. */
    JMSpaceOptionsDialog options() throws Exception {
        // Returns the last visible options dialog found, or null if the menu item opened none.
        click(item(applet.getJMenuBar(), "Display", "Options..."));
        JMSpaceOptionsDialog options = null;
        for (Window w : Window.getWindows()) if (w instanceof JMSpaceOptionsDialog && w.isVisible()) options = (JMSpaceOptionsDialog) w;
        return options;
    }

    /**
     * A wrong licence key entered in Options › Others is refused with a message; the options stay
     * unregistered and the charge plug-in unlicensed.
     */
    @Test
    void wrongLicenseKeyIsRefused(@TempDir Path dir) throws Exception {
        start(dir, "menubar=true");
        JMSpaceOptionsDialog options = options();
        options.getOptions().miscOptions.setLicenseKey("WRONG-KEY-0000");
        // invokeAndWait would block the test thread until the modal message is dismissed, so the
        // click is only queued.
        SwingUtilities.invokeLater(findButton(options, "Ok")::doClick); // the message is modal
        JOptionPane message = null;
        // Polls up to 100 times at 50 ms for a visible dialog holding a JOptionPane, then checks
        // its message text.
        for (int i = 0; i < 100 && message == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (message == null && w.isVisible() && w instanceof JDialog) message = find(w, JOptionPane.class);
        }
        assertNotNull(message, "no message");
        assertEquals("The license key is not valid.", message.getMessage());
        assertFalse(options.getOptions().miscOptions.isRegistered());
        // A freshly created ChargePlugin reports no licence key set.
        assertFalse(new ChargePlugin().isLicenseKeySet());
    }

    /**
     * Depth-first search that checks the root first and returns the first button whose text
     * matches exactly, or null.
     */
    static AbstractButton findButton(Container root, String text) {
        if (root instanceof AbstractButton && text.equals(((AbstractButton) root).getText())) return (AbstractButton) root;
        for (Component c : root.getComponents())
            if (c instanceof Container) {
                AbstractButton b = findButton((Container) c, text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * The tree popup selects the ligand; Shift, then Rotate on the tool bar put a position monitor
     * on it, Rotate again takes it away; the canvas popup deletes the selected ligand, and its tree node goes too.
     * The menu bar shows the hydrogens the scene draws.
     */
    @Test
    void treeToolbarAndPopupFollowTheScene(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("aspirin.mol"), ASPIRIN);
        GraphicScene scene = start(dir, "molecule=aspirin.mol", "menubar=true", "toolbar=true", "popupmenu=true");
        JMSpaceTree tree = find(applet, JMSpaceTree.class);
        JTree jtree = find(tree, JTree.class);

        // Selects the molecule node before the popup, whose Selected item the test then clicks.
        SwingUtilities.invokeAndWait(() -> jtree.setSelectionRow(0));
        java.awt.Rectangle row = jtree.getRowBounds(0);
        mouse(jtree, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, row.x + 30, row.y + 5, true);
        click(item(shownPopup(JMSpaceTreePopup.class), "Selected"));
        assertTrue(scene.getCell(0).getComponent(0).isSelected());

        JMSpaceToolBar toolBar = find(applet, JMSpaceToolBar.class);
        click(findButton(toolBar, "Shift"));
        click(findButton(toolBar, "Rotate"));
        // The position monitor is added to the cell beside the molecule, at index 1.
        assertTrue(scene.getCell(0).getComponent(1) instanceof PositionMonitor);
        click(findButton(toolBar, "Rotate"));
        assertEquals(1, scene.getCell(0).getComponentCount(), "Rotate turned off");

        // The scene changes first, then setValues makes the menu bar read its state back.
        scene.processEvent("Ligand.Hydrogens", "true");
        ((JMSpaceMenuBar) applet.getJMenuBar()).setValues();
        assertTrue(item(applet.getJMenuBar(), "Display", "Draw type", "Ligand", "Hydrogens").isSelected());

        // A right-button click at (20, 20) on the canvas, with popupTrigger false, opens the
        // canvas popup.
        mouse(scene.getComponent(0), MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON3_MASK, 20, 20, false);
        click(item(shownPopup(JMSpacePopupMenu.class), "Delete selected components"));
        assertEquals(0, scene.getGraphicComponentCount());
        // Deleting the only component also removes its tree node, leaving the root empty.
        assertEquals(0, tree.getRootNode().getChildCount());
    }
}
