/*
 * Holds two atoms under the pointer and highlights them as a pair only when the current sketch
 * mode accepts atom pairs.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

public class AtomPairPO implements PointedObject {

    private transient MolAtom[] atoms = new MolAtom[2];

    /**
     * Copies the first two elements into its own array, so later changes to the caller's array
     * don't affect this object; atoms needs at least two elements.
     */
    public AtomPairPO(MolAtom[] atoms) {
        this.atoms[0] = atoms[0];
        this.atoms[1] = atoms[1];
    }

    public MolJoin highlightMe(Graphics graphics, SketchMode mode, MolJoin join, MoleculeGraph graph, MolEditor editor) {
        if (mode.canPointToAtomPair()) {
            double distance = editor.getStickdst() * 1.54;
            MolPainter painter = editor.getPainter();
            painter.hilitAtomPair(this.atoms[0], this.atoms[1], distance, graphics);
        }

        // join is passed back unchanged whether or not anything was drawn.
        return join;
    }

    public Object getContainedObject() {
        return this.atoms;
    }

    public MPoint getContainedObjectMPointerPos() {
        return new MAtomSetPoint(this.atoms);
    }
}
