/*
 * Wraps one atom under the pointer for the sketch editor, drawing its highlight and giving its
 * position as a single-atom point.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

public class AtomPO implements PointedObject {

    private transient MolAtom atom;

    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    /**
     * Leaves the atom unhighlighted and returns join unchanged when graph is set, is not a bond,
     * and either join is null or graph is not an atom, or when the mode will not branch and join
     * has corrupt bonds. Otherwise it draws the atom highlight at stickdst times 1.54 and returns
     * null instead of join.
     */
    public MolJoin highlightMe(Graphics graphics, SketchMode mode, MolJoin join, MoleculeGraph graph, MolEditor editor) {
        if (graph != null && !graph.isBond()) {
            if (join == null || !graph.isAtom()) {
                return join;
            }

            if (!mode.willBranchAtButtonPress()) {
                MolBond[] corrupt = join.getCorrupt();
                if (corrupt != null && corrupt.length != 0) {
                    return join;
                }
            }
        }

        double distance = editor.getStickdst() * 1.54;
        MolPainter painter = editor.getPainter();
        painter.hilitAtom(this.atom, distance, graphics);
        return null;
    }

    public MolAtom getAtom() {
        return this.atom;
    }

    public Object getContainedObject() {
        return this.atom;
    }

    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = new MolAtom[]{this.atom};
        return new MAtomSetPoint(atoms);
    }
}
