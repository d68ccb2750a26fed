/*
 * Exercises MSketchPane through its canvas. The canvas is sized 400x300 and painted into an
 * off-screen image after every synthetic mouse or key event, and px maps molecule coordinates to
 * pixels through the painter. With these the tests draw atoms and bonds, select, move, erase, undo
 * and redo, and check the molecule as SMILES. Other tests copy the pane by Java serialization and
 * through MRV with settings, and render images of the sketch.
 */
package beldetia.marvin.beans;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the pane as a user does: mouse events and typed keys on its canvas. */
class MSketchPaneTest {

    /**
     * A molfile whose three header lines are empty.
     */
    static final String ETHANOL = "\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.3100    1.3337    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    MSketchPane pane;
    SketchCanvas canvas;
    /**
     * paint draws into this image instead of onto a screen.
     */
    final BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

    @BeforeEach
    void pane() {
        pane = new MSketchPane();
        canvas = (SketchCanvas) pane.getCanvasComponent();
        // The canvas is given the size of the image before the first paint.
        canvas.setSize(400, 300);
        paint();
    }

    /** Paints as Swing would; the editor marks the selected atoms while painting. */
    void paint() {
        canvas.paint(screen.getGraphics());
    }

    /** The pixel of a point of the molecule. */
    Point px(double x, double y) {
        return canvas.getPainter().calcGP(x, y, 0);
    }

    void mouse(int id, Point p, int mods, int button) {
        // Events go through dispatchEvent so that the canvas's own listeners handle them, and a
        // repaint follows every one before the next event.
        canvas.dispatchEvent(new MouseEvent(canvas, id, 0, mods, p.x, p.y, 1, false, button));
        paint();
    }

    void drag(Point a, Point b) {
        mouse(MouseEvent.MOUSE_MOVED, a, 0, MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_PRESSED, a, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced steps by integer arithmetic: from (100, 50) to (200, 50) they fall
            // at x = 110, 120, ... 200.
            Point p = new Point(a.x + (b.x - a.x) * i / 10, a.y + (b.y - a.y) * i / 10);
            mouse(MouseEvent.MOUSE_DRAGGED, p, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        }
        mouse(MouseEvent.MOUSE_RELEASED, b, 0, MouseEvent.BUTTON1);
    }

    void click(Point p) {
        // A click is a drag to the same point, so every event of it lands on p.
        drag(p, p);
    }

    /** Without a shown window there is no focus owner to dispatch keys to. */
    void type(char c) {
        // keyTyped is called directly with the character; a KEY_TYPED event always has the key
        // code VK_UNDEFINED.
        canvas.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        paint();
    }

    @Test
    void atomAndBondToolsAndKeysDraw() {
        List<String> changes = new ArrayList<>();
        // Records the name of every property change for the check at the end.
        pane.addPropertyChangeListener(ev -> changes.add(ev.getPropertyName()));
        mouse(MouseEvent.MOUSE_ENTERED, px(0, 0), 0, MouseEvent.NOBUTTON);
        // The mode combines a tool with a number shifted by SM_FLAGS_OFF: atom mode with 6 draws
        // C, and typing N switches it to 7, which draws N; bond mode with 2 draws the double bond
        // of CC=C.
        pane.setSketchMode(MSketchPane.SM_ATOM | 6 << MSketchPane.SM_FLAGS_OFF);
        click(px(0, 0));
        assertEquals("C", pane.getMol("smiles"));
        // Dragging out from the first atom adds a second carbon bonded to it.
        drag(px(0, 0), px(1.5, 0.1));
        assertEquals("CC", pane.getMol("smiles"));
        pane.setSketchMode(MSketchPane.SM_BOND | 2 << MSketchPane.SM_FLAGS_OFF);
        drag(px(1.54, 0), px(3.1, 0));
        assertEquals("CC=C", pane.getMol("smiles"));
        type('N');
        assertEquals(MSketchPane.SM_ATOM | 7 << MSketchPane.SM_FLAGS_OFF, pane.getSketchMode());
        // Clicking the end atom with the N tool changes its element, giving CC=N.
        click(px(3.08, 0));
        assertEquals("CC=N", pane.getMol("smiles"));
        assertTrue(pane.isLoadedMolModified());
        // The edits must mark the loaded molecule as modified and fire a "mol" property change.
        assertTrue(changes.contains("mol"), changes.toString());
    }

    @Test
    void selectMoveEraseUndoRedo() {
        pane.setMol("C1CCCCC1");
        Molecule ring = pane.getMol();
        double cx = ring.calcCenter().x, cy = ring.calcCenter().y;
        pane.setSketchMode(MSketchPane.SM_SELECT);
        // Dragging across almost the whole 400x300 canvas selects all six ring atoms.
        drag(new Point(1, 1), new Point(399, 299));
        assertEquals(6, pane.getSelection().getAtomCount());
        Point c = px(cx, cy);
        drag(c, new Point(c.x + 100, c.y));
        // A move of 100 pixels shifts the centre by 100 * 1.54 / scale molecule units; at a scale
        // of 40 that is 3.85.
        assertEquals(cx + 100 * 1.54 / pane.getScale(), pane.getMol().calcCenter().x, 0.1);
        pane.setSketchMode(MSketchPane.SM_DELETE);
        MolAtom a = pane.getMol().getAtom(0);
        click(px(a.getX(), a.getY()));
        // Deleting one atom opens the ring into a chain of five carbons.
        assertEquals("CCCCC", pane.getMol("smiles"));
        // The first undo restores the deleted atom, the second the move; the two redos replay the
        // move, then the deletion.
        pane.undo();
        assertEquals("C1CCCCC1", pane.getMol("smiles"));
        pane.undo();
        assertEquals(cx, pane.getMol().calcCenter().x, 1e-6);
        pane.redo();
        pane.redo();
        assertEquals("CCCCC", pane.getMol("smiles"));
    }

    @Test
    void externalizedPaneKeepsMoleculeAndSettings(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        pane.setMol(f.toFile(), null);
        pane.setScale(40);
        pane.setStickdst(0.3);
        pane.setReactionSupport(false);
        pane.setAtomNumbersVisible(true);
        pane.setBondSpacing(0.25);
        pane.setDownWedge("daylight");
        pane.getUserSettings().setSketchArrowHeadLength(1.5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The pane is written out and read back from the same bytes, so each setting checked
            // below must survive Java serialization.
            out.writeObject(pane);
        }
        MSketchPane copy = (MSketchPane) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("CCO", copy.getMol("smiles"));
        assertEquals(40, copy.getScale(), 1e-9);
        assertEquals(0.3, copy.getStickdst(), 1e-9);
        assertFalse(copy.getReactionSupport());
        assertTrue(copy.isAtomNumbersVisible());
        assertEquals(0.25, copy.getBondSpacing(), 1e-9);
        assertEquals("daylight", copy.getDownWedge());
        assertEquals(1.5, copy.getUserSettings().getSketchArrowHeadLength(), 1e-9);
    }

    @Test
    void mrvWithSettingsCarriesTheWindowSize() {
        JFrame frame = new JFrame();
        JFrame frame2 = new JFrame();
        try {
            frame.add(pane);
            frame.pack();
            // The size is set after pack, so 500x400 is what the MRV has to carry over to frame2.
            frame.setSize(500, 400);
            pane.setMol("CCO");
            String mrv = pane.getMrvWithSettings();
            MSketchPane pane2 = new MSketchPane();
            frame2.add(pane2);
            frame2.pack();
            pane2.setMrvWithSettings(mrv);
            assertEquals(new Dimension(500, 400), frame2.getSize());
            assertEquals("CCO", pane2.getMol("smiles"));
        } finally {
            frame.dispose();
            // Both frames are disposed in finally, also when an assertion fails.
            frame2.dispose();
        }
    }

    @Test
    void imagesOfTheSketch() {
        pane.setMol("CCO");
        pane.setSketchMode(MSketchPane.SM_SELECT);
        // Everything is selected first, so that the image can be checked to leave the selection
        // out.
        drag(new Point(1, 1), new Point(399, 299));
        double[] size = pane.getBoundRectSize();
        // At a factor of 2 the image is twice the bound rectangle, within 2 pixels each way.
        BufferedImage img = (BufferedImage) pane.getImage(2.0);
        assertEquals(2 * size[0], img.getWidth(), 2);
        assertEquals(2 * size[1], img.getHeight(), 2);
        boolean red = false, green = false;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color c = new Color(img.getRGB(x, y));
                // A strongly red pixel is taken as the drawn O, a strongly green one as the
                // selection mark.
                red |= c.getRed() > 150 && c.getGreen() < 100 && c.getBlue() < 100;
                green |= c.getGreen() > 150 && c.getRed() < 100 && c.getBlue() < 100;
            }
        }
        assertTrue(red, "the O is drawn");
        assertFalse(green, "the selection is not drawn");
        Dimension d = new Dimension(120, 80);
        // Given a Dimension, the image has exactly that size.
        BufferedImage fitted = (BufferedImage) pane.getImage(d);
        assertEquals(d, new Dimension(fitted.getWidth(), fitted.getHeight()));
    }
}
