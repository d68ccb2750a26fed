/*
 * Wraps the bond under the pointer, highlighting it in the editor's molecule when the sketch mode
 * allows pointing at bonds and reporting its position from both end atoms.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

public class BondPO implements PointedObject {

    private transient MolBond bond;

    public BondPO(MolBond bond) {
        this.bond = bond;
    }

    public MolBond getBond() {
        return this.bond;
    }

    /**
     * Unlike AtomPO, always returns the given join unchanged; drawing uses the same stickdst times
     * 1.54 distance as the atom objects.
     */
    public MolJoin highlightMe(Graphics graphics, SketchMode mode, MolJoin join, MoleculeGraph graph, MolEditor editor) {
        if (mode.canPointToBond()) {
            double distance = editor.getStickdst() * 1.54;
            MolPainter painter = editor.getPainter();
            Molecule molecule = editor.getMol();
            painter.hilitBond(molecule, this.bond, distance, graphics);
        }

        return join;
    }

    public Object getContainedObject() {
        return this.bond;
    }

    /**
     * The pointer position is built from both end atoms of the bond as one MAtomSetPoint.
     */
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = new MolAtom[]{this.bond.getAtom1(), this.bond.getAtom2()};
        return new MAtomSetPoint(atoms);
    }
}
