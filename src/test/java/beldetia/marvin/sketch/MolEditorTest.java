/*
 * Drives MolEditor without a window. After each command, a MolPainter (300×200 screen at scale 28)
 * paints into an off-screen image, so every step ends with a repaint as it would on screen. The
 * helpers build gestures: at sets the pointer, drag sends move, button down, ten intermediate drag
 * positions and button up, click is a zero-length drag, and chain draws a horizontal carbon chain
 * with bonds of length 1.54. mol() renders atoms and bonds as a compact string for exact
 * comparison. The callback passed to the editor fails any test in which a command other than
 * fireMolPropertyChange reaches it.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the editor as the canvas does: pointer position, command, repaint. */
class MolEditorTest {

    /**
     * A new editor is built before each test, so no state carries over between tests.
     */
    MolEditor ed;
    MolPainterCommon common;
    /**
     * The same image is reused for every repaint; only its content changes.
     */
    final BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);

    @BeforeEach
    void editor() {
        common = new MolPainterCommon();
        common.setDispopts(0, 0x38); // no navigation mode: editing highlights on
        MolPainter painter = new MolPainter(common);
        painter.setScreen(new Dimension(300, 200));
        painter.setScale(28);
        // Any other callback command fails the test and shows the command together with its
        // argument.
        ed = new MolEditor(painter, (cmd, o) -> {
            assertTrue(cmd.equals("fireMolPropertyChange"), cmd + " " + o);
            return null;
        });
        // The stick and merge distances are fixed here, so the near-miss drops in the tests behave
        // the same way in every run.
        ed.edit(MolEditor.SETSTICKDST, .5);
        ed.edit(MolEditor.SETMERGEDST, .2);
        // Every test starts with the carbon atom tool, and POINTERENTER is sent before the first
        // gesture.
        ed.setSketchMode(new AtomSM(ed, new MolAtom(6)), false);
        cmd(MolEditor.POINTERENTER);
    }

    void cmd(int c) {
        // The command runs first and the repaint follows, so a drawing step sees the state the
        // command left.
        ed.command(c, 0);
        Graphics2D g = img.createGraphics();
        ed.paint(g, new Dimension(300, 200), common.getDispopts(), false, false, 1, Color.black, null);
        g.dispose();
    }

    void at(double x, double y) {
        ed.setPointerPos(new DPoint3(x, y, 0));
    }

    void click(double x, double y) {
        drag(x, y, x, y);
    }

    void drag(double x1, double y1, double x2, double y2) {
        at(x1, y1);
        cmd(MolEditor.POINTERMOVE);
        cmd(MolEditor.BUTTONDOWN);
        // A click skips the drag events; a real drag passes ten points, so drag(0,0,1.5,0.1) steps
        // by 0.15 in x and 0.01 in y.
        if (x1 != x2 || y1 != y2) {
            for (int i = 1; i <= 10; i++) {
                at(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
                cmd(MolEditor.POINTERDRAG);
            }
        }
        cmd(MolEditor.BUTTONUP);
    }

    void chain(int n) {
        // The first drag starts on empty canvas and creates both atoms; each later drag starts on
        // the last atom, so atom i ends at x = 1.54·i.
        ed.setSketchMode(new BondSM(ed, 1), false);
        for (int i = 0; i < n - 1; i++) {
            drag(1.54 * i, 0, 1.54 * (i + 1), 0);
        }
    }

    /** Atoms as symbol@x,y and bonds as i-j:type. */
    String mol() {
        // The graph union also includes fragments and reaction components, so every drawn atom
        // gets an index.
        MoleculeGraph g = ed.getMol().getGraphUnion();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            sb.append(String.format("%s@%.2f,%.2f ", a.getSymbol(), a.getX(), a.getY()));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            sb.append(g.indexOf(b.getAtom1())).append('-').append(g.indexOf(b.getAtom2()))
                .append(':').append(b.getType()).append(' ');
        }
        // Small negative values printed as "-0.00" are normalised so the expected strings need no
        // sign.
        return sb.toString().trim().replace("-0.00", "0.00");
    }

    @Test
    void clickPutsAtomAndDragFromItDrawsBond() {
        click(0, 0);
        assertEquals("C@0.00,0.00", mol());
        // The pointer ends at 1.5, 0.1, but the new atom is placed at 1.54, 0.00, one standard
        // bond length from the first atom.
        drag(0, 0, 1.5, 0.1);
        assertEquals("C@0.00,0.00 C@1.54,0.00 0-1:1", mol());
    }

    @Test
    void bondEndDroppedNearAtomSticksToIt() {
        chain(3);
        ed.setSketchMode(new BondSM(ed, 2), false);
        // The first double-bond drag creates atom 3 at 1.54·(cos 60°, sin 60°) = (0.77, 1.33). The
        // second ends 0.41 from atom 2 at (3.08, 0), so the bond joins atom 2 instead of creating
        // an atom.
        drag(0, 0, 0.7, 1.2);
        drag(0.77, 1.33, 2.8, 0.3);
        assertEquals("C@0.00,0.00 C@1.54,0.00 C@3.08,0.00 C@0.77,1.33 0-1:1 1-2:1 0-3:2 3-2:2", mol());
    }

    @Test
    void bondBetweenBoundAtomsIsNotAdded() {
        chain(2);
        ed.setSketchMode(new BondSM(ed, 2), false);
        // The double-bond drag between two atoms that are already bonded leaves the single bond as
        // it is.
        drag(0, 0, 1.5, 0.2);
        assertEquals("C@0.00,0.00 C@1.54,0.00 0-1:1", mol());
    }

    @Test
    void atomDroppedOnAtomMerges() {
        chain(3);
        ed.setSketchMode(new AtomSM(ed, new MolAtom(8)), false);
        click(3.08, 2);
        ed.setSketchMode(new RectangleSelectSM(ed), false);
        // The oxygen is selected and dragged from (3.08, 2) onto carbon 2; the dropped atom takes
        // its place, giving three atoms and unchanged bonds.
        drag(3.08, 2, 3.2, 0.2);
        assertEquals("C@0.00,0.00 C@1.54,0.00 O@3.08,0.00 0-1:1 1-2:1", mol());
    }

    @Test
    void typedKeysMakeTheTool() {
        chain(2);
        KeyboardInput keys = new KeyboardInput(ed);
        // Typing N gives a tool that turns the clicked carbon into nitrogen and also places a lone
        // nitrogen on empty space.
        keys.add('N', null);
        ed.setSketchMode(keys.getSketchMode(), false);
        click(1.54, 0);
        click(0, 3);
        keys.add('+', null);
        ed.setSketchMode(keys.getSketchMode(), false);
        click(0, 0);
        assertEquals("C@0.00,0.00 N@1.54,0.00 N@0.00,3.00 0-1:1", mol());
        assertEquals(1, ed.getMol().getAtom(0).getCharge());
        // The charge tool puts +1 on atom 0 but adds nothing when clicked on empty space, so the
        // count stays at 3.
        click(4, 4); // a charge needs an atom to go to
        assertEquals(3, ed.getMol().getAtomCount());
    }

    @Test
    void rectangleAndLassoSelect() {
        chain(4);
        ed.setSketchMode(new RectangleSelectSM(ed), false);
        // The rectangle from (-1, -1) to (2, 1) covers only the atoms at x 0 and 1.54.
        drag(-1, -1, 2, 1);
        assertEquals(2, ed.getMolSelection().getAtomCount());
        ed.setSketchMode(new LassoSelectSM(ed), false);
        at(2.5, -1);
        cmd(MolEditor.POINTERMOVE);
        cmd(MolEditor.BUTTONDOWN);
        // The lasso polygon spans x from 2.5 to 5.5, with a notch down to y 0.2 at x 4, which
        // still stays above the atoms at y 0. It encloses the atoms at 3.08 and 4.62 and replaces
        // the earlier selection.
        double[][] lasso = {{5.5, -1}, {5.5, 1}, {4, 0.2}, {2.5, 1}, {2.5, -0.9}};
        for (double[] p : lasso) {
            at(p[0], p[1]);
            cmd(MolEditor.POINTERDRAG);
        }
        cmd(MolEditor.BUTTONUP);
        Molecule sel = ed.getMolSelection();
        assertEquals(2, sel.getAtomCount());
        assertEquals(3.08, sel.getAtom(0).getX(), 1e-9);
    }

    @Test
    void selectionMovesAndRotates() {
        ed.setSketchMode(new BondSM(ed, 1), false);
        // Six bonds join vertices 0 to 6 of a hexagon of radius 1.54 around the origin; vertex 6
        // coincides with vertex 0 and closes the ring.
        for (int k = 0; k < 6; k++) {
            drag(vx(k), vy(k), vx(k + 1), vy(k + 1));
        }
        ed.setSketchMode(new RectangleSelectSM(ed), false);
        drag(-3, -3, 3, 3);
        drag(0.1, 0.1, 5.1, 0.1); // from the middle: move
        // The move shifts the ring by 5, so atom 0 goes from (1.54, 0) to (6.54, 0).
        assertEquals(5 + 1.54, ed.getMol().getAtom(0).getX(), 1e-5);
        double r = 1.1;
        // The grab point is 1.1 from the new centre (5, 0) at 30°, and 30 drag steps take it to
        // 60°, a 30° turn.
        at(5 + r * Math.cos(Math.PI / 6), r * Math.sin(Math.PI / 6));
        cmd(MolEditor.POINTERMOVE);
        cmd(MolEditor.BUTTONDOWN); // near the edge: rotate
        for (int i = 1; i <= 30; i++) {
            double phi = Math.PI / 6 + Math.PI / 6 * i / 30;
            at(5 + r * Math.cos(phi), r * Math.sin(phi));
            cmd(MolEditor.POINTERDRAG);
        }
        cmd(MolEditor.BUTTONUP);
        MolAtom a = ed.getMol().getAtom(0);
        // After the 30° turn, atom 0 is at 5 + 1.54·cos 30° and 1.54·sin 30° = 0.77, and all six
        // bonds remain.
        assertEquals(5 + 1.54 * Math.cos(Math.PI / 6), a.getX(), 1e-5);
        assertEquals(0.77, a.getY(), 1e-5);
        assertEquals(6, ed.getMol().getBondCount());
    }

    /**
     * Vertex k of the hexagon lies at angle k·60° on a radius of 1.54.
     */
    static double vx(int k) {
        return 1.54 * Math.cos(Math.PI / 3 * k);
    }

    static double vy(int k) {
        return 1.54 * Math.sin(Math.PI / 3 * k);
    }

    @Test
    void eraserDeletesByClickAndByArea() {
        chain(5);
        ed.setSketchMode(new RubberSM(ed), false);
        // Clicking an atom removes it together with its bond; the remaining atoms are renumbered
        // from 0.
        click(0, 0);
        assertEquals("C@1.54,0.00 C@3.08,0.00 C@4.62,0.00 C@6.16,0.00 0-1:1 1-2:1 2-3:1", mol());
        // The point (2.31, 0.1) is near the middle of the bond from 1.54 to 3.08, so only that
        // bond is removed and its atoms stay.
        click(2.31, 0.1);
        assertEquals("C@1.54,0.00 C@3.08,0.00 C@4.62,0.00 C@6.16,0.00 1-2:1 2-3:1", mol());
        // The area from x 2.5 to 5 removes the atoms at 3.08 and 4.62 along with all their bonds.
        drag(2.5, -1, 5, 1);
        assertEquals("C@1.54,0.00 C@6.16,0.00", mol());
    }

    @Test
    void undoAndRedoRestoreEachStep() {
        // steps[0] is the empty canvas, then one atom, two bonded atoms, and finally the single
        // atom left after erasing.
        String[] steps = new String[4];
        steps[0] = mol();
        click(0, 0);
        steps[1] = mol();
        drag(0, 0, 1.5, 0);
        steps[2] = mol();
        ed.setSketchMode(new RubberSM(ed), false);
        click(0, 0);
        steps[3] = mol();
        assertEquals("C@1.54,0.00", steps[3]);
        // Three undos walk back through the states, a fourth one returns false, and redo retraces
        // the same states forward until it also returns false.
        for (int i = 2; i >= 0; i--) {
            assertTrue(ed.undo());
            assertEquals(steps[i], mol());
        }
        assertFalse(ed.undo());
        for (int i = 1; i <= 3; i++) {
            assertTrue(ed.redo());
            assertEquals(steps[i], mol());
        }
        assertFalse(ed.redo());
    }

    /** The data S-group fields that the editor takes, in its order, with the given data. */
    static String dataSgroup(String data) {
        // Eleven fields are joined with the separator character; only the second, the data value,
        // changes between calls.
        return String.join("\u9999", "false", data, "false", "0", "0", "pKa", "none", "none", "F", "false", "\u9998");
    }

    @Test
    void undoRestoresEditedDataSgroup() {
        chain(2);
        ed.edit(MolEditor.SGROUP_CREATE_DAT, dataSgroup("4.5"));
        // The edit command acts on the data S-group set here, so it has to be set before
        // SGROUP_EDIT_DAT.
        ed.setDataSgroupObject((DataSgroup) ed.getMol().getSgroup(0));
        assertTrue(ed.edit(MolEditor.SGROUP_EDIT_DAT, dataSgroup("7.1")));
        assertTrue(ed.undo());
        assertEquals("4.5", ((DataSgroup) ed.getMol().getSgroup(0)).getData());
        assertTrue(ed.redo());
        assertEquals("7.1", ((DataSgroup) ed.getMol().getSgroup(0)).getData());
    }

    @Test
    void selectionDocumentClearsAfterItsMainStructIsRemoved() {
        chain(3);
        MSelectionDocument sel = ed.getSelectionDocument();
        // After the first object is removed and the document is cleared, one object is still
        // counted, yet isEmpty is true. Rectangle selection must still work afterwards.
        sel.removeObject(sel.getObject(0));
        sel.clear();
        assertEquals(1, sel.getObjectCount());
        assertTrue(sel.isEmpty());
        ed.setSketchMode(new RectangleSelectSM(ed), false);
        drag(-1, -1, 2, 1);
        assertEquals(2, ed.getMolSelection().getAtomCount());
    }

    /** 3-methylheptane, zigzag, shifted by dx; drawn backwards if reverse. */
    void methylheptane(double dx, boolean reverse) {
        ed.setSketchMode(new BondSM(ed, 1), false);
        for (int k = 0; k < 6; k++) {
            int i = reverse ? 6 - k : k, j = reverse ? i - 1 : i + 1;
            // The zigzag puts atom i at x 1.33·i, and every odd atom at y 0.77; each bond is then
            // about 1.54 long. Reverse draws from atom 6 down to atom 0.
            drag(dx + 1.33 * i, (i % 2) * 0.77, dx + 1.33 * j, (j % 2) * 0.77);
        }
        // The methyl goes down 1.54 from atom 2 at x 2.66, so the chain has eight carbons.
        drag(dx + 2.66, 0, dx + 2.66, -1.54);
    }

    @Test
    void reactionGetsAtomMaps() {
        methylheptane(0, false);
        ed.setSketchMode(new BondSM(ed, MolBond.ARROW), false);
        // A bond tool of type ARROW drawn between the two drawings splits them into reactant and
        // product.
        drag(9.5, 0.4, 12.5, 0.4);
        methylheptane(14, true);
        ed.setSketchMode(new AtomSM(ed, new MolAtom(8)), false);
        // An oxygen is dragged out from the product's x 14 atom, so the product has 9 atoms and
        // one of them has no counterpart in the reactant.
        drag(14, 0, 14, 1.54);
        assertTrue(ed.edit(MolEditor.MAPATOMS));
        RxnMolecule rxn = RxnMolecule.getReaction(ed.getMol());
        Molecule r = rxn.getReactant(0), p = rxn.getProduct(0);
        assertEquals(9, p.getAtomCount());
        int paired = 0;
        for (int i = 0; i < r.getAtomCount(); i++) {
            MolAtom ra = r.getAtom(i);
            for (int j = 0; j < p.getAtomCount(); j++) {
                MolAtom pa = p.getAtom(j);
                // Atoms with the same map number are counted as a pair and must sit 14 apart in x
                // at the same y, which checks that mapping follows the geometry even though the
                // product was drawn in reverse order.
                if (pa.getAtomMap() == ra.getAtomMap()) {
                    assertEquals(ra.getX() + 14, pa.getX(), 0.1);
                    assertEquals(ra.getY(), pa.getY(), 0.1);
                    paired++;
                }
            }
        }
        assertEquals(8, paired);
        assertTrue(ed.edit(MolEditor.UNMAPATOMS));
        // After UNMAPATOMS the map numbers are 0.
        assertEquals(0, p.getAtom(0).getAtomMap());
    }
}
