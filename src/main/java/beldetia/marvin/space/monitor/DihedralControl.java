/*
 * Rotates one part of a molecule about a chosen bond on behalf of a DihedralMonitor. setComponent
 * hands the molecule's connection table to GraphPartitions, so it must run before setAtoms, which
 * also casts component. setAtoms splits the graph at the bond between two atoms and keeps the unit
 * bond direction and the bond midpoint as GeomCalc vector handles. control(int) then passes the
 * delta, that axis, that midpoint and one of the two partitions to the component's torsion. flip
 * switches which partition moves.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.util.GraphPartitions;

import net.java.games.jogl.GL;

public class DihedralControl extends Control {

    protected int atomA;
    protected int atomB;
    protected int center;
    protected int bond;

    private GraphPartitions gp = new GraphPartitions();

    /**
     * Holds the result of the last partition; while false, control(int) does nothing.
     */
    private boolean canControl = false;
    boolean flipped = false; // change the side to be moved

    public DihedralControl(DihedralMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Releases the two vector handles that setAtoms allocated.
     */
    public void finalize() {
        GeomCalc.deleteVector(center);
        GeomCalc.deleteVector(bond);
    }

    public void setAtoms(int atomA, int atomB) {
        this.atomA = atomA;
        this.atomB = atomB;

        canControl = gp.partition(this.atomA, this.atomB);

        MoleculeComponent mc = (MoleculeComponent)this.component;
        int u = GeomCalc.newVector(mc.getAtomProperty().getX(atomA),
                                            mc.getAtomProperty().getY(atomA),
                                            mc.getAtomProperty().getZ(atomA));
        int v = GeomCalc.newVector(mc.getAtomProperty().getX(atomB),
                                                mc.getAtomProperty().getY(atomB),
                                                mc.getAtomProperty().getZ(atomB));
        // Unit axis pointing from atom A to atom B; torsion rotates about this direction.
        bond = GeomCalc.sub(v, u);
        GeomCalc.normalize(bond);
        // Midpoint of the bond, used as the pivot. For example, atoms at (0,0,0) and (2,0,0) give
        // the axis (1,0,0) and the center (1,0,0).
        center = GeomCalc.add(u, v);
        GeomCalc.scale(center, 0.5f);

        // u and v were only needed to derive bond and center, so their handles are freed here.
        GeomCalc.deleteVector(u);
        GeomCalc.deleteVector(v);
    }

    public void flip() {
        flipped = !flipped;
    }

    public void setComponent(GraphicComponent component) {
        this.component = (MoleculeComponent)component;
        gp.setGraph(((MoleculeComponent)component).getMolecule().getCtab());
    }

    /**
     * Drags have no effect on this control; only the scalar delta overload rotates.
     */
    public void control(int dx, int dy) {

    }

    public void control(int delta) {
        if (!canControl) {
            return;
        }
        MoleculeComponent mc = (MoleculeComponent)this.component;
        if (flipped) {
            mc.torsion(delta, GeomCalc.getVector(bond), GeomCalc.getVector(center), gp.getSecondPartition());
        } else {
            mc.torsion(delta, GeomCalc.getVector(bond), GeomCalc.getVector(center), gp.getFirstPartition());
        }

        // Only a molecule embedded in a macro-molecule has a parent to notify; the parent is told
        // that the coordinates moved.
        if (mc.getMacroMoleculeComponent() != null) {
            mc.getMacroMoleculeComponent().notifyCoordinateChange();
        }
    }

    void drawAxes(GL gl) {
    }

    void draw(GL gl) {
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

}
