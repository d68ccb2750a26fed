/*
 * Handles mouse input for the sketch editor's select mode. A press does one of four things: it
 * places a cursor in a focused text box, starts a rubber-band selection, toggles the selection of
 * the pointed atom, bond, Sgroup or object, or copies the pointed item or the current selection
 * into the editor's current fragment so it can be moved. A press that is held down selects the
 * whole connected fragment under the pointer. buttonDown prepares state, pointerDrag or
 * pointerMove extend it, and buttonUp completes it: it joins a moved fragment, toggles a clicked
 * item, or ends or continues the rubber band. The handlers share the selectingText flag, the
 * editor's current fragment and move mode, and selectUtil's selRect and selPoly.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Event;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Select mode: selecting atoms, bonds, objects
 */
public class SelectSM extends SketchMode {

    private static final long serialVersionUID = 1430844896216918052L;

    /**
     * Holds the rubber-band state (selRect, selPoly) that buttonUp and the pointer handlers test.
     * It is the only field the custom serialization writes.
     */
    private SelectUtil selectUtil;
    /**
     * Set when a press lands on text in a focused text box, so that pointerDrag extends the text
     * selection and buttonUp finishes it instead of treating the gesture as a structure selection.
     * It is not serialized, so it is false after reading.
     */
    private boolean selectingText;

    public SelectSM(MolEditor editor) {
        super(editor);
        this.selectUtil = new SelectUtil(editor);
    }

    /**
     * Clones selectUtil so the copy and the original never share rubber-band state; selectingText
     * starts as false in the copy.
     */
    public SelectSM(SelectSM sm) {
        super(sm);
        this.selectUtil = (SelectUtil) sm.selectUtil.clone();
    }

    /**
     * Any other SelectSM counts as equal, whatever its selection state.
     */
    @Override
    public boolean containedObjectEquals(SketchMode m) {
        return m != null && (m instanceof SelectSM);
    }

    public Object clone() {
        return new SelectSM(this);
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    /**
     * Returns 1 when the press was taken by a text box and 0 otherwise. buttonHeldDown marks a
     * press-and-hold, which replaces the selection with whole fragments or one object.
     */
    public int buttonDown(boolean buttonHeldDown,  int mod) {

        MolEditor editor = getEditor();
        MSelectionDocument sdoc = editor.getSelectionDocument();

        // In persistent move mode, presses never go to a text box. A negative position means the
        // pointer missed the text, so handling falls through to structure selection.
        if (!editor.isMoveModePersistent()) {
            final MTextBox textBox = editor.getFocusedMTextBox();
            if (textBox != null) {
                final int pos = textBox.determinePosition(editor.getPointerPos(), false);
                if (pos >= 0) {
                    textBox.setCursorPos(pos, false);
                    selectingText = true;
                    return 1;
                }
            }
        }

        Molecule mol = editor.getMol();
        SelectionMolecule selis = editor.getSelectionMolecule();

        boolean extending = ((mod&Event.SHIFT_MASK) != 0);

        // The molecule lock is held for the whole selection change, including the press-and-hold
        // handling below.
        synchronized (mol.getLock()) {
            PointedObject pointed = editor.getPointedObject();

            // Items are handled one by one when move mode isn't persistent and either the editor
            // can neither rotate nor move the fragment, or the pointed object allows selection
            // inside itself. Otherwise the existing selection becomes the fragment to move or
            // rotate.
            if (!editor.isMoveModePersistent()
                && ((!editor.canRotCurfrag && !editor.canMovCurfrag)
                    || (pointed != null && pointed instanceof MObjectPO
                        && ((MObjectPO) pointed).getMObject().isInternalSelectable()))) {
                // With nothing pointed, selectUtil starts a rectangle. buttonUp later ends it, or
                // turns it into a polygon if no drag happened.
                if (pointed != null) {
                    if (pointed instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO) pointed).getAtom(), extending);
                    } else if (pointed instanceof BondPO) {
                        buttonDownOnBond(((BondPO) pointed).getBond(), extending);
                    } else if (pointed instanceof SgroupPO) {
                        buttonDownOnSgroup(((SgroupPO) pointed).getSgroup(), extending, ((SgroupPO) pointed).isDataLabelPointed);
                    } else if (pointed instanceof MObjectPO) {
                        buttonDownOnObject(((MObjectPO) pointed).getMObject(), extending);
                    }
                } else {
                    //start selection
                    selectUtil.begRS();
                }
            } else {
                // Rotation wins when both rotating and moving are allowed.
                if (!editor.isMoveModePersistent()) {
                    // 2: rotate, 1: move, 0: none
                    int movemode = editor.canRotCurfrag ? 2 : (
                                   editor.canMovCurfrag ? 1 :
                                   0);
                    editor.setMoveMode(movemode, false);
                }
                // Edges are regenerated before the selection molecule is copied into the main
                // graph of the new fragment.
                selis.regenEdges();
                editor.setCurfrag(MolEditor.createSelectionDoc(editor.getDocument()));
                MDocument cdoc = editor.getCurfrag();
                selis.clonelesscopy(cdoc.getMainMoleculeGraph());
                // Only non-structure objects of the selection document are added to the fragment;
                // structure content reaches it through the graph copy above.
                for (int i = 0; i < sdoc.getObjectCount(); ++i) {
                    MObject o = sdoc.getObject(i);
                    if (o instanceof MChemicalStruct) {
                        continue;
                    }
                    cdoc.addObject(o);
                }
            }

            //changing selection using mouse click
            if (buttonHeldDown) {
                // A press-and-hold first drops any move or rotate, the fragment, every selected
                // object and both rubber-band shapes, then selects afresh.
                editor.canMovCurfrag = editor.canRotCurfrag = false;
                editor.setMoveMode(0, false);
                editor.clearCurfrag();
                sdoc.selectAllObjects(false);
                sdoc.clear();
                selectUtil.selPoly = null;
                selectUtil.selRect = null;

                DPoint3 pointerPos = editor.getPointerPos();
                double stickdst = editor.getStickdst();
                // The search radius is 1.54 times the stick distance; for example, a stick
                // distance of 10 gives a radius of 15.4, in the same coordinates as the pointer.
                double dst = 1.54 * stickdst;
                MolAtom[] atoms = mol.getAtomArray();
                final CTransform3D rTransform = editor.getPainter().getRTransform();
                CNode node = MolJoin.findNearAtom(atoms, pointerPos.x, pointerPos.y, dst, true, rTransform);
                MObject obj = null;
                MolBond bond = null;
                // Only when no atom is near is a bond tried, and its first node seeds the fragment
                // search, so the fragment that holds the bond is chosen.
                if (node == null && (bond = MolJoin.findNearBond(mol.getBondArray(), pointerPos.x, pointerPos.y, dst, rTransform)) != null) {
                    node = bond.getNode1();
                }

                double[] off = new double[1];
                if (node == null) {
                    // Objects are searched only when neither an atom nor a bond was hit; off
                    // receives an extra result that isn't used here.
                    obj = editor.findObjectAt(pointerPos.x, pointerPos.y, off);
                }

                // findFrag collects the connected fragment of the node from the graph union, and
                // fuse adds all of it to the selection. An object is added only if it is absent,
                // so it never appears twice.
                if (node != null) {
                    SelectionMolecule selis_all = MolEditor.createSelectionMol(mol);
                    MoleculeGraph mg = mol.getGraphUnion();
                    mg.findFrag(mg.indexOf(node), selis_all);
                    selis.fuse(selis_all);
                } else if (obj != null && !sdoc.contains(obj)) {
                    sdoc.addObject(obj);
                }

                editor.select();
            }
        }
        return 0;
    }

    /**
     * Returns 1 for a finished text selection, 2 when a moved fragment was joined, and 0
     * otherwise. historize controls undo recording only for the moved-fragment case; a finished
     * data-label move is always historized.
     */
    public int buttonUp(int mod, boolean historize) {
        MolEditor editor = getEditor();
        // The dragged object set by buttonDownOnObject is cleared on every release.
        editor.getDocument().setDraggedObject(null);

        final MTextBox textBox = editor.getFocusedMTextBox();
        // Text selection completes only if buttonDown started it; an off-text release falls
        // through to the normal handling.
        if (!editor.isMoveModePersistent() && textBox != null && selectingText) {
            final int pos = textBox.determinePosition(editor.getPointerPos(), false);
            if (pos >= 0) {
                textBox.setCursorPos(pos, true);
                selectingText = false;
                return 1;
            }
        }

        int result = 0;
        Object lock = editor.getMol().getLock();
        MDocument sdoc = editor.getSelectionDocument();
        MoleculeGraph selis = sdoc.getMainMoleculeGraph();

        // A data-label move started in buttonDownOnSgroup is closed and recorded here.
        if (editor.isDataSgroupLabelMoving()) {
            editor.setDataSgroupLabelMoving(false);
            editor.setDataSgroupObject(null);
            editor.historize();
            result = 0;
        } else if (!editor.isMoveModePersistent() && editor.getCurfrag().isEmpty()) {
            // An empty fragment means the press started a rubber band or hit nothing to move. A
            // polygon, or a rectangle that was dragged, ends the selection; a rectangle that was
            // never dragged becomes a polygon through begPS, using the modifiers.
            synchronized (lock) {
                if (selectUtil.selPoly != null || (selectUtil.selRect != null && editor.isDragged())) {
                    selectUtil.endS();
                } else if (!editor.isDragged() && selectUtil.selRect != null) {
                    selectUtil.begPS(mod);
                }
            }
        } else {
            // A moved fragment is joined back through curfragJoin. A null join result keeps the
            // current fragment.
            if (editor.curfragMoved) {
                synchronized (lock) {
                    MDocument joined = editor.join(editor.curfragJoin, editor.getCurfrag(), true, false);
                    if (joined != null) {
                        editor.setCurfrag(joined);
                    }
                    editor.restoreNonReactionIfPossible();
                    editor.rebuildReaction();
                    MoleculeGraph cmol = editor.getCurfrag().getMainMoleculeGraph();
                    // If the moved part is already selected, nothing stays pointed. Otherwise a
                    // single-atom fragment is pointed again as an atom and a single-bond fragment
                    // as the pointed bond.
                    if (selis.contains(cmol)) {
                        editor.setPointedObject(null);
                        editor.setPntbond(null);
                    } else {
                        if (cmol.isAtom()) {
                            MolAtom atom = cmol.getAtom(0);
                            editor.setPointedObject(new AtomPO(atom));
                        } else {
                            editor.setPointedObject(null);
                        }
                        editor.setPntbond(cmol.isBond() ? cmol.getBond(0) : null);
                    }
                    editor.dragged = false;
                }
                if (historize) {
                    editor.historize();
                }
                result = 2;
            } else if (editor.isMoveModePersistent()) {
                // In persistent mode, a click without a drag leaves move mode, and a drag keeps
                // it.
                if (!editor.dragged) {
                    editor.setMoveMode(0, false);
                }
            } else {
                // clicked without moving: toggle the selection of the clicked items
                synchronized (lock) {
                    // A structure that is fully in the selection has its atoms removed; any other
                    // non-empty structure has its atoms added. Other objects are only ever added
                    // here, never removed.
                    MDocument cdoc = editor.getCurfrag();
                    for (int i = 0; i < cdoc.getObjectCount(); ++i) {
                        MObject o = cdoc.getObject(i);
                        if (o instanceof MChemicalStruct) {
                            MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                            int atomCount = g.getAtomCount();
                            if (selis.contains(g)) {
                                for (int j = 0; j < atomCount; ++j) {
                                    selis.removeNode(g.getAtom(j));
                                }
                            } else if (atomCount != 0) {
                                for (int j = 0; j < atomCount; ++j) {
                                    MolEditor.selectNode(g.getAtom(j), selis);
                                }
                                unselectSubSelection();
                            }
                        } else if (!sdoc.contains(o)) {
                            sdoc.addObject(o);
                        }
                    }
                    editor.select();
                }
            }
            // The fragment is cleared only outside persistent move mode.
            if (!editor.isMoveModePersistent()) {
                editor.clearCurfrag();
            }
        }

        if (!editor.isMoveModePersistent()) {
            editor.canMovCurfrag = editor.canRotCurfrag = false;
            editor.setMoveMode(0, false);
        }
        // dragged is reset on every release, so the next press starts undragged.
        editor.dragged = false;
        return result;
    }

    /**
     * With shift held, the atom's selection is toggled at once. Without shift, the selection is
     * cleared and a fragment holding only this atom is prepared; buttonUp then joins it if it
     * moved, or toggles it if it didn't.
     */
    private void buttonDownOnAtom(MolAtom atom, boolean extending) {
        final MolEditor editor = getEditor();

        boolean atomSelected = atom.isSelected();

        if (extending) {
            if (atomSelected) {
                editor.unselectAtom(atom);
            } else {
                MolEditor.selectNode(atom, editor.getSelectionMolecule());
                unselectSubSelection();
            }
            editor.clearCurfrag();
        } else {
            //start moving this atom
            editor.unselect();
            editor.setCurfrag(MolEditor.createSelectionDoc(editor.getDocument()));
            MolEditor.selectNode(atom, editor.getCurfrag().getMainMoleculeGraph());
            unselectSubSelection();
        }
    }


    private void buttonDownOnBond(MolBond bond, boolean extending) {
        MolEditor editor = getEditor();

        MolAtom atom0 = bond.getAtom1();
        MolAtom atom1 = bond.getAtom2();
        // A bond counts as selected only when both of its atoms are selected. Unselecting it
        // removes both atoms, even if one was selected through another bond.
        boolean bondSelected = atom0.isSelected() && atom1.isSelected();

        if (extending) {
            if (bondSelected) {
                editor.unselectAtom(atom0);
                editor.unselectAtom(atom1);
            } else {
                MolEditor.selectNode(atom0, editor.getSelectionMolecule());
                MolEditor.selectNode(atom1, editor.getSelectionMolecule());
                unselectSubSelection();
            }
            editor.clearCurfrag();
        } else {
            //start moving this bond
            editor.unselect();
            editor.setCurfrag(MolEditor.createSelectionDoc(editor.getDocument()));
            MoleculeGraph cmol = editor.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectNode(atom0, cmol);
            MolEditor.selectNode(atom1, cmol);
            unselectSubSelection();
        }
    }

    private void buttonDownOnSgroup(Sgroup sgroup, boolean extending, boolean isDataSgroupLabelPointed) {
        MolEditor editor = getEditor();

        // An Sgroup counts as selected only if every atom is selected. An Sgroup with no atoms
        // counts as selected, so a shift-click on it changes nothing.
        boolean sgroupSelected = true;
        for (int i = 0; i < sgroup.getAtomCount(); ++i)
            sgroupSelected &= sgroup.getAtom(i).isSelected();

        if (extending) {
            if (sgroupSelected) {
                for (int i = 0; i < sgroup.getAtomCount(); ++i)
                    editor.unselectAtom(sgroup.getAtom(i));
            } else {
                for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                    MolEditor.selectNode(sgroup.getAtom(i), editor.getSelectionMolecule());
                    unselectSubSelection();
                }
            }
            editor.clearCurfrag();
        } else {
            // Only a detached data label is moved on its own; it sets label-moving mode and
            // creates no fragment. An attached label falls through to moving the Sgroup's atoms.
            if (isDataSgroupLabelPointed) {
                DataSgroup dataSgroup = (DataSgroup) sgroup;
                if (dataSgroup.isDataDetached()) {
                    //start moving the data label
                    editor.unselect();
                    editor.setDataSgroupLabelMoving(true);
                    editor.setDataSgroupObject(dataSgroup);
                    return;
                }
            }
            //start moving the atoms of this sgroup
            editor.unselect();
            editor.setCurfrag(MolEditor.createSelectionDoc(editor.getDocument()));
            MoleculeGraph cmol = editor.getCurfrag().getMainMoleculeGraph();
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                MolEditor.selectNode(sgroup.getAtom(i), cmol);
                unselectSubSelection();
            }
            // Edges are regenerated after all atoms are added, so the fragment's graph includes
            // the bonds among them.
            cmol.regenEdges();
        }
    }


    /**
     * With shift held, a selected object is removed. Otherwise, any selected children of it are
     * dropped and it is added unless it, or an ancestor, is already in the selection.
     */
    private void buttonDownOnObject(MObject object, boolean extending) {
        MolEditor editor = getEditor();

        boolean thisObjectSelected = object.isSelected();

        MDocument selectionDoc = editor.getSelectionDocument();
        if (extending) {
            if (thisObjectSelected) {
                selectionDoc.removeObject(object);
                object.setSelected(false);
            } else {
                MObject obj;
                boolean thisObjectInSelection = false;
                // The loop scans backward because removing by index shifts only later entries:
                // removing index 3 leaves indices 0 to 2, which are still to be visited, in place.
                for (int i = selectionDoc.getObjectCount() - 1; i >= 0; --i) {
                    obj = selectionDoc.getObject(i);
                    if (obj.isChildOf(object)) {
                        selectionDoc.removeObject(i);
                    } else if (object == obj || object.isChildOf(obj)) {
                        thisObjectInSelection = true;
                    }
                }
                if (!thisObjectInSelection) {
                    selectionDoc.addObject(object);
                    unselectSubSelection();
                }
            }
            editor.updateFocus();
            editor.clearCurfrag();
        } else {
            //start moving this object
            PointedObject pointed = editor.getPointedObject();
            MObject selectedObject = editor.getTheSelectedMObject();
            // if object is within the selection, do not unselect
            if (pointed == null || selectedObject == null || !(pointed instanceof MObjectPO)
                || !((MObjectPO) pointed).getMObject().isChildOf(selectedObject))
                editor.unselect();
            editor.setCurfrag(MolEditor.createSelectionDoc(editor.getDocument()));
            editor.getCurfrag().addObject(object);
            // Marks the object as dragged; buttonUp clears the mark.
            editor.getDocument().setDraggedObject(object);
        }
    }

    /**
     * While a polygon selection is open, moves without a button extend it. Without shift, a
     * non-empty selection first goes through editor.edit0(14), which counts as a change.
     */
    public boolean pointerMove(int mod) {
        MolEditor editor = getEditor();
        boolean changed = false;

        if (selectUtil.selPoly != null) {
            if ((mod & Event.SHIFT_MASK) == 0 && !editor.getSelectionDocument().isEmpty()) {
                editor.edit0(14);
                changed = true;
            }
            changed |= selectUtil.doS();
        }
        return changed;
    }

    /**
     * Order of precedence: text selection, then data-label move, then moving or rotating the
     * fragment, then extending the rectangle. The first one that reports a change returns true.
     */
    public boolean pointerDrag(int mod) {
        MolEditor editor = getEditor();

        if (selectingText) {
            final MTextBox textBox = editor.getFocusedMTextBox();
            if (textBox != null) {
                final int pos = textBox.determinePosition(editor.getPointerPos(), true);
                if (pos >= 0) {
                    textBox.setCursorPos(pos, true);
                    return true; // trigger repaint
                }
            }
        }
        if (editor.isDataSgroupLabelMoving() && editor.moveDataSgroupLabel()) {
            return true;
        }

        if (editor.moveOrRotateCurfrag(false)) {
            return true;
        }

        boolean changed = false;

        if (selectUtil.selRect != null) {
            // The same shift rule as in pointerMove applies before the rectangle grows.
            if ((mod & Event.SHIFT_MASK) == 0 && !editor.getSelectionDocument().isEmpty()) {
                editor.edit0(14);
                changed = true;
            }
            changed |= selectUtil.doS();
        }
        return changed;
    }

    public void reset() {
        selectUtil.reset();
    }

    /**
     * Highlighting of possible joins is passed straight to the MolJoin instance.
     */
    public void hilitJoins(MolJoin mjoin, MolPainter mpainter, MoleculeGraph curfrag, MoleculeGraph mol,
                           double stickdst, java.awt.Graphics gr) {
        mjoin.hilitJoins(mpainter, curfrag, mol, stickdst, gr);
    }

    public void paintTemps1(java.awt.Graphics gr) {
        selectUtil.paintTemps1(gr);
    }

    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    /**
     * Called after each addition to a selection, this clears the marker for an object holding the
     * selection in both the document and the selection document.
     */
    private void unselectSubSelection() {
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDocument().setObjectContainingSelection(null);
    }


    // serialization

    private void writeObject(java.io.ObjectOutputStream os)
           throws java.io.IOException {
        // A version byte 0 comes first; readObject rejects any higher value.
        os.writeByte(0); // version
        os.writeObject(selectUtil);
    }

    private void readObject(java.io.ObjectInputStream is)
           throws java.lang.ClassNotFoundException, java.io.IOException {
        // Only version 0 is accepted. A higher byte throws an IOException before selectUtil is
        // read.
        byte version = is.readByte();
        if (version > 0) { // if version (of future)
            throw new java.io.IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        selectUtil = (SelectUtil) is.readObject();
    }
}
