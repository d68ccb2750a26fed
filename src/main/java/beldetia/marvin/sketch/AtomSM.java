/*
 * Sketch mode for placing a single atom: a press either drops the atom, starts drawing a bond from
 * it, or hands the gesture to a BondSM when the pointer is over a bond. buttonDown sets up editor
 * state, such as the flying bond piece and atomBranchPiece, that pointerDrag and buttonUp then
 * finish, and the inBondMode flag routes the matching buttonUp to the same BondSM. Edits to the
 * molecule run while holding the molecule's lock.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AtomSM extends SketchMode {

    private static final long serialVersionUID = -5009627643303957609L;
    private transient MolAtom atom;
    /**
     * Created on the first press over a bond and reused afterwards, keeping the editor's last bond
     * flags from that moment.
     */
    private transient BondSM bondSM = null;
    /**
     * Set only by a press over a bond and cleared by buttonUp, pointerMove and pointerDrag, so
     * only a release right after such a press goes to bondSM.
     */
    private transient boolean inBondMode = false;

    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        this.atom = atom;
    }

    /**
     * Compares atoms by identity, so an AtomSM holding an equal but separate clone does not match.
     */
    public boolean containedObjectEquals(SketchMode mode) {
        return mode != null && mode instanceof AtomSM ? ((AtomSM)mode).getAtom() == this.atom : false;
    }

    public Object clone() {
        return new AtomSM(this.getEditor(), (MolAtom)this.atom.clone());
    }

    public MolAtom getAtom() {
        return this.atom;
    }

    /**
     * Builds a one-atom Molecule from a clone moved to the origin, then moves the molecule to the
     * atom's old location, leaving the mode's own atom untouched.
     */
    public Molecule getMol() {
        MolAtom atomCopy = (MolAtom)this.atom.clone();
        DPoint3 location = atomCopy.getLocation();
        atomCopy.setXYZ(0.0D, 0.0D, 0.0D);
        Molecule molecule = new Molecule((Molecule)null, atomCopy);
        molecule.moveTo(location);
        return molecule;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    /**
     * True unless the pointer is over a bond, where the BondSM path takes over.
     */
    public boolean isCurrentJoinHighlighted() {
        PointedObject pointedObject = this.getEditor().getPointedObject();
        return pointedObject == null || !(pointedObject instanceof BondPO);
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public void moveTo(DPoint3 point) {
        this.atom.setLocation(point);
    }

    public void hilitJoins(MolJoin join, MolPainter painter, MoleculeGraph graph, MoleculeGraph graph1, double distance, Graphics graphics) {
        if (!this.willBranchAtButtonPress()) {
            join.hilitJoins(painter, graph, graph1, distance, graphics);
        }

    }

    /**
     * True only when the piece is a single atom with nonzero getAtno, the pointer is over nothing
     * or an atom, and both the pointed atom, if any, and the piece atom can take more bonds.
     * buttonDown calls it after it may have made a cloned piece atom the pointed object.
     */
    public boolean willBranchAtButtonPress() {
        MolEditor editor = this.getEditor();
        Molecule piece = editor.getPiece();
        if (piece.isAtom()) {
            MolAtom pieceAtom = piece.getAtom(0);
            PointedObject pointedObject = editor.getPointedObject();
            if (pointedObject == null || pointedObject instanceof AtomPO) {
                MolAtom pointedAtom = pointedObject != null ? ((AtomPO)pointedObject).getAtom() : null;
                if (pieceAtom != null && pieceAtom.getAtno() != 0 && (pointedAtom == null || editor.canHaveMoreBonds(pointedAtom)) && editor.canHaveMoreBonds(pieceAtom)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the BondSM result over a bond; 2 after dropping the piece when the deciding atom
     * cannot take another bond; 1 after starting a bond drag or after dropping a piece that is not
     * a single nonzero atom; 0 when nothing branches.
     */
    public int buttonDown(boolean z, int i) {
        MolEditor editor = this.getEditor();
        editor.edit0(14);

        Molecule piece = editor.getPiece();
        MolAtom pieceAtom = piece.isAtom() ? piece.getAtom(0) : null;
        PointedObject pointedObject = editor.getPointedObject();
        BondSM bondMode;
        if (pointedObject instanceof BondPO) {
            bondMode = this.bondSM;
            if (bondMode == null) {
                bondMode = new BondSM(editor, editor.getLastBondFlags());
                this.bondSM = bondMode;
            }

            this.inBondMode = true;
            return bondMode.buttonDown(z, i);
        } else {
            MolAtom pointedAtom = pointedObject != null && pointedObject instanceof AtomPO ? ((AtomPO)pointedObject).getAtom() : null;
            if (pieceAtom != null && pieceAtom.getAtno() != 0) {
                // With a pointed atom, that atom's bond capacity decides; with nothing under the
                // pointer, the piece atom's capacity decides.
                if (pointedAtom != null && !editor.canHaveMoreBonds(pointedAtom) || pointedAtom == null && !editor.canHaveMoreBonds(piece.getAtom(0))) {
                    editor.putPiece();
                    return 2;
                } else {
                    synchronized(editor.getMol().getLock()) {
                        MolAtom startAtom;
                        // Over an existing atom the bond starts from a new MolAtom(0) at the
                        // origin; over empty space a clone of the piece atom becomes the start and
                        // the new pointed object.
                        if (pointedAtom != null) {
                            startAtom = new MolAtom(0);
                            startAtom.setXYZ(0.0D, 0.0D, 0.0D);
                        } else {
                            startAtom = (MolAtom)piece.getAtom(0).clone();
                            editor.setPointedObject(new AtomPO(startAtom));
                        }

                        MolAtom endAtom = (MolAtom)piece.getAtom(0).clone();
                        if (this.willBranchAtButtonPress()) {
                            Molecule bondMol = BondSM.createBondMol(editor.getLastBondFlags(), startAtom, endAtom);
                            // The single-atom molecule is saved so buttonUp can drop it instead of
                            // the bond if the pointer did not move far.
                            editor.atomBranchPiece = this.getMol();
                            endAtom.setXYZ(0.0D, 0.0D, 0.0D);
                            editor.setPiece0((Molecule)bondMol.clone(), bondMol);
                            editor.begB((Molecule)bondMol.clone());
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            } else {
                editor.putPiece();
                return 1;
            }
        }
    }

    /**
     * Returns 0 at once when move mode is persistent. A release after a press over a bond goes to
     * bondSM. Otherwise it finishes either the atom-branch drag started by buttonDown or a plain
     * fragment move.
     */
    public int buttonUp(int i, boolean z) {
        MolEditor editor = this.getEditor();
        if (editor.isMoveModePersistent()) {
            return 0;
        } else {
            MDocument curfrag = editor.getCurfrag();
            int result = 0;
            // Read before curfrag.clear below, so the historize check later still sees whether the
            // fragment had content.
            boolean empty = curfrag.isEmpty();
            Object lock = editor.getMol().getLock();
            if (this.inBondMode) {
                this.inBondMode = false;
                if (this.bondSM != null) {
                    return this.bondSM.buttonUp(i, z);
                }
            }

            if (!empty && editor.atomBranchPiece != null) {
                synchronized(lock) {
                    DPoint3 startLocation = curfrag.getMainMoleculeGraph().getBond(0).getAtom1().getLocation();
                    DPoint3 screenStart = editor.getScreenFromMolPos(startLocation);
                    DPoint3 screenPointer = editor.getScreenPointerPos();
                    // Squared screen distances are compared to avoid a square root; e.g. with
                    // stickdst 20 the limit is 30.8, so a pointer 10 px across and 10 px down (200
                    // < 948.64) still counts as a click and drops the atom.
                    double dx = screenPointer.x - screenStart.x;
                    double dy = screenPointer.y - screenStart.y;
                    double maxDistance = editor.getStickdst() * 1.54;
                    PointedObject pointedObject = editor.getPointedObject();
                    MolAtom pointedAtom = pointedObject != null && pointedObject instanceof AtomPO ? ((AtomPO)pointedObject).getAtom() : null;
                    if (pointedAtom != null && (!editor.isDragged() || !(dx * dx + dy * dy > maxDistance * maxDistance))) {
                        editor.atomBranchPiece.moveTo(screenPointer);
                        editor.setPiece0(editor.atomBranchPiece, this.getMol());
                        editor.atomBranchPiece = null;
                        editor.flyingBondMol = null;
                        editor.putPiece();
                        editor.historize();
                        if (this.atom.getAtno() == 210) {
                            editor.setFreePieceMap();
                        }

                        return 2;
                    }

                    // When the short-click case does not apply, a bond completed by endB ends the
                    // gesture; otherwise an undragged press on an atom branches from it.
                    if (editor.endB()) {
                        editor.dragged = false;
                        return 2;
                    }

                    if (pointedAtom != null && !editor.isDragged()) {
                        result = editor.branch(pointedAtom);
                    }
                }
            } else {
                synchronized(lock) {
                    MolJoin curfragJoin = editor.curfragJoin;
                    // A dragged fragment is joined only when curfrag was empty at the start and a
                    // pending curfragJoin exists.
                    if (editor.isDragged() && empty && curfragJoin != null) {
                        editor.join(curfragJoin, curfrag, false, false);
                        editor.restoreNonReactionIfPossible();
                    }

                    curfrag.clear();
                    editor.flyingBondMol = null;
                    editor.setMoveMode(0, false);
                    editor.jointAtom = null;
                    result = 2;
                }

                // z must be true and the fragment must have had content for an undo step to be
                // recorded.
                if (z && !empty) {
                    editor.historize();
                }
            }

            editor.dragged = false;
            return result;
        }
    }

    public boolean pointerMove(int i) {
        this.inBondMode = false;
        this.getEditor().pntAB(false);
        return true;
    }

    /**
     * Returns false without moving when the saved branch atom has getAtno 209, 210 or 0. Without a
     * single-atom branch piece it first tries moving or rotating curfrag; otherwise a pending
     * branch piece is dragged by doB.
     */
    public boolean pointerDrag(int i) {
        this.inBondMode = false;
        MolEditor editor = this.getEditor();
        if (editor.atomBranchPiece != null && editor.atomBranchPiece.isAtom()) {
            MolAtom branchAtom = editor.atomBranchPiece.getAtom(0);
            if (branchAtom.getAtno() == 209 || branchAtom.getAtno() == 210 || branchAtom.getAtno() == 0) {
                return false;
            }
        } else if (editor.moveOrRotateCurfrag(false)) {
            return true;
        }

        if (editor.atomBranchPiece != null) {
            return editor.doB();
        } else {
            return false;
        }
    }

    /**
     * Acts only when bit 1 of changed is set, the same bit is now clear in the editor modifiers,
     * and the atom is an SgroupAtom: the Sgroup's parent molecule is cloned, ungrouped, centred
     * and moved to the atom, and the editor switches to a MoleculeSM for it. Returns 1 on the
     * switch, else 0.
     */
    public int modkeyChange(int changed) {
        MolEditor editor = this.getEditor();
        int modifiers = editor.getModifiers();
        if ((changed & 1) != 0 && (modifiers & 1) == 0 && this.atom instanceof SgroupAtom) {
            Molecule molecule = (Molecule)((SgroupAtom)this.atom).getSgroup().getParentMolecule().clone();
            molecule.ungroupSgroups();
            DPoint3 center = new DPoint3();
            molecule.calcCenter(center);
            molecule.setLocation(center);
            molecule.moveTo(this.atom.getLocation());
            editor.setSketchMode(new MoleculeSM(this, molecule), false);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Writes version byte 0 and the atom only; bondSM and inBondMode are not stored.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        byte version = 0;
        stream.writeByte(version);
        stream.writeObject(this.atom);
    }

    /**
     * Versions above 0 are refused; the transient bondSM and inBondMode come back as null and
     * false.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        byte version = stream.readByte();
        if (version > 0) {
            throw new IOException(new StringBuffer().append("Cannot deserialize sketcher object with future version (").append(version).append(")").toString());
        } else {
            this.atom = (MolAtom)stream.readObject();
        }
    }
}
