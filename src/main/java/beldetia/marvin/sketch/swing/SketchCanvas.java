package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The drawing area of the sketch panel. It turns the mouse events into MolEditor pointer
 * commands and the typed keys into tools (KeyboardInput), paints through MolEditor.paint,
 * answers the editor's callbacks and makes images of the sketch.
 */
public class SketchCanvas extends JComponent
        implements CallbackIface, MouseListener, MouseMotionListener, KeyListener {
    private static final long serialVersionUID = 1L;

    private SketchPanel panel;
    private MolPainterCommon common;
    private MolPainter painter;
    private MolEditor editor;
    private KeyboardInput keys;
    private boolean shiftDown;

    SketchCanvas(SketchPanel panel) {
        this.panel = panel;
        common = new MolPainterCommon();
        // No navigation mode: with one, the editor shows no highlights and the eraser does not
        // delete the selection.
        common.setDispopts(0, DispOptConstants.NAV_MASK);
        painter = new MolPainter(common);
        painter.setCentralized(true);
        editor = new MolEditor(painter, this);
        // The editor paints through its tool, so it needs one from the start.
        editor.setSketchMode(new RectangleSelectSM(editor), false);
        keys = new KeyboardInput(editor);
        setPreferredSize(new Dimension(400, 300));
        // Focusable so the typed keys reach keyTyped; mousePressed requests the focus.
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
    }

    public MolPainter getPainter() {
        return painter;
    }

    MolEditor getEditor() {
        return editor;
    }

    /** Forgets the keys typed so far. */
    void clearKeys() {
        keys.clear();
    }

    /**
     * The editor's callbacks: "fireMolPropertyChange" with the old and the new molecule, and
     * "internalError" after the editor went back to the last undo step.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("fireMolPropertyChange")) {
            panel.molChanged((Molecule[]) arg);
            // Repaints after the panel's listeners have been told.
            repaint();
        } else if (name.equals("internalError")) {
            panel.getErrorDisplay().error("Internal error", (Throwable) arg);
            repaint();
        }
        return null;
    }

    protected void paintComponent(Graphics g) {
        Dimension d = getSize();
        // The screen size is set on every paint, so resizing the canvas is followed.
        painter.setScreen(d);
        editor.paint(g, d, common.getDispopts(), shiftDown, false, 1, null, null);
    }

    /** MolEditor's modifier bits of an input event. */
    private static int modifiers(InputEvent e) {
        // Shift with Ctrl gives MOD_SHIFT | MOD_CTRL; other modifiers are ignored.
        return (e.isShiftDown() ? MolEditor.MOD_SHIFT : 0)
            | (e.isControlDown() ? MolEditor.MOD_CTRL : 0)
            | (e.isAltDown() ? MolEditor.MOD_ALT : 0);
    }

    private void command(MouseEvent e, int cmd) {
        // The pointer position is set in molecule coordinates before every command, so the editor
        // acts where the event happened.
        editor.setPointerPos(painter.calcMolP(e.getX(), e.getY()));
        editor.command(cmd, modifiers(e));
        repaint();
    }

    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        if (SwingUtilities.isLeftMouseButton(e)) {
            // The second press of a double click is BUTTONDOWN2; a third press has click count 3
            // and is a plain BUTTONDOWN.
            command(e, e.getClickCount() == 2 ? MolEditor.BUTTONDOWN2 : MolEditor.BUTTONDOWN);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            command(e, MolEditor.BUTTONUP);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            command(e, MolEditor.POINTERDRAG);
        }
    }

    public void mouseMoved(MouseEvent e) {
        // Moves, enters and exits are passed on whatever button is down; presses, releases and
        // drags only for the left button.
        command(e, MolEditor.POINTERMOVE);
    }

    public void mouseEntered(MouseEvent e) {
        command(e, MolEditor.POINTERENTER);
    }

    public void mouseExited(MouseEvent e) {
        command(e, MolEditor.POINTEREXIT);
    }

    public void mouseClicked(MouseEvent e) {
    }

    /** Typed keys choose a tool (an element symbol, a bond order, Delete for the eraser ...). */
    public void keyTyped(KeyEvent e) {
        // Keys typed with Ctrl or Alt are left to shortcuts and never choose a tool.
        if (e.isControlDown() || e.isAltDown()) {
            return;
        }
        keys.add(e.getKeyChar(), null);
        SketchMode sm = keys.getSketchMode();
        if (sm != null) {
            // A typed tool is applied to the selection and keeps the typed keys.
            panel.setSketchMode(sm, true, true, false, true);
        } else {
            repaint();
        }
    }

    public void keyPressed(KeyEvent e) {
        modkeyChange(e);
    }

    public void keyReleased(KeyEvent e) {
        modkeyChange(e);
    }

    private void modkeyChange(KeyEvent e) {
        int code = e.getKeyCode();
        // Only modifier keys are handled; shiftDown is kept for painting.
        if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT) {
            shiftDown = e.isShiftDown();
            editor.command(MolEditor.MODKEYCHANGE, modifiers(e));
            repaint();
        }
    }

    /**
     * A painter of the document alone, with the display options and rotation of the canvas,
     * its bounds set to the document's.
     */
    private MolPainter imagePainter(double scale) {
        // A new painter sharing the display options, so the canvas painter's scale and bounds stay
        // as they are.
        MolPainter p = new MolPainter(common);
        p.setAtomSize(painter.getAtomSize());
        p.setRTransform(painter.getRTransformRef());
        p.setBoundsFor(editor.getDocument());
        p.setScale(scale);
        return p;
    }

    /**
     * The width and height of the molecule on the canvas, in pixels.
     */
    public double[] getBoundRectSize() {
        Rectangle r = imagePainter(painter.getScale()).getBounds();
        return new double[] {r.width, r.height};
    }

    /**
     * An image of the molecule.
     * @param scale the size of the image over the size of the molecule on the canvas
     */
    public Image getImage(double scale) {
        // At a canvas scale of 20 pixels per Angstrom and a scale of 2, the image has 40.
        MolPainter p = imagePainter(painter.getScale() * scale);
        Rectangle r = p.getBounds();
        // At least 1 by 1, because BufferedImage throws IllegalArgumentException on a zero width
        // or height.
        return paintImage(p, new Dimension(Math.max(r.width, 1), Math.max(r.height, 1)));
    }

    /**
     * An image of the molecule, made as large as fits into the given size.
     */
    public Image getImage(Dimension size) {
        MolPainter p = imagePainter(painter.getScale());
        p.setScale(p.maxScale(size));
        // The size is used as given, so a zero width or height throws.
        return paintImage(p, size);
    }

    private Image paintImage(MolPainter p, Dimension size) {
        p.setScreen(size);
        p.setCentralized(true);
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        MDocument doc;
        // The document is cloned under the editor's lock and painted outside it, so a long paint
        // does not hold up editing.
        synchronized (editor) {
            doc = editor.getDocument().cloneDocument();
        }
        // The atoms keep the editor's selection in their flags; the image shows none.
        doc.selectAllObjects(false);
        // The image gets the canvas background; TYPE_INT_RGB has no transparency.
        common.clearRect(g, 0, 0, size.width, size.height);
        p.paintDocument(g, doc, null);
        g.dispose();
        return img;
    }
}
