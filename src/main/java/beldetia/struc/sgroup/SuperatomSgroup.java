package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A superatom {@link beldetia.struc.Sgroup} that can be expanded or
 * contracted to a single {@link SgroupAtom}.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 2968529752634209305L;
    //attachment atoms of the contracted group
    transient MolAtom[] attachAtoms = new MolAtom[0];

    //the atom that represents the S-group in the parent molecule
    transient SgroupAtom superAtom = new SgroupAtom(this);

    //true if the group is expanded
    private transient boolean expandedState = false;
    
    //indices of atoms in parent molecule when contracted, if known
    private transient int[] savedAtomIndices = null;

    public SuperatomSgroup(Molecule mol) {
        this(mol, true);
    }

    public SuperatomSgroup(Molecule mol, boolean bExpanded) {
        // The third argument encodes the initial state: 1 when expanded, 2 when contracted.
        super(mol, 0, bExpanded ? 1 : 2);
        expandedState = bExpanded;
    }

    protected SuperatomSgroup(SuperatomSgroup other, Molecule parent, Sgroup p) {
        super(other, parent, p);

        // Attachment atoms are mapped by their position in the source group graph, so the copied
        // graph must keep the same atom order.
        setAttachAtoms(new MolAtom[other.attachAtoms.length]);
        for (int i = 0; i < other.attachAtoms.length; ++i) {
            MolAtom a = other.attachAtoms[i];
            int ix = other.sgroupGraph.indexOf(a);
            attachAtoms[i] = getAtom(ix);
        }
        superAtom = null;
        // A superatom found in the parent S-group copy is taken first; one found in the parent
        // molecule must be the same object, or the copy is inconsistent.
        if (p != null) {
            int ix = other.getParentSgroup().indexOf(other.superAtom);
            if (ix >= 0) {
                superAtom = (SgroupAtom)p.getAtom(ix);
            }
        }

        expandedState = other.expandedState;

        if (parent != null) {
            MoleculeGraph g = other.getParentMolecule();
            int ix = g != null? g.indexOf(other.superAtom) : -1;
            if (ix >= 0) {
                SgroupAtom a = (SgroupAtom)parent.getNode(ix);
                a.sgroup = this;
                if (superAtom != null && superAtom != a) {
                    throw new RuntimeException("superatom in parent S-group "
                                               + "is different than superatom "
                                               + "in parent molecule");
                }
                superAtom = a;
            }
        }
        // With neither a parent molecule nor a parent S-group holding it, the superatom is copied
        // on its own.
        if (superAtom == null) {
            superAtom = other.superAtom.cloneFromSgroupCopy();
        }
        superAtom.sgroup = this;
    }

    // -------- BEGIN class-specific methods --------
    /**
     * Returns the atom that serves as the contracted representation of the S-group.
     * @return the atom.
     */
    public final SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /**
     * Retrieves the attachment atoms of the S-group.
     * @return a copy of the array of attachment {@link beldetia.struc.MolAtom atoms}.
     */
    public final MolAtom[] getAttachAtoms() {
        MolAtom[] res = new MolAtom[attachAtoms.length];
        System.arraycopy(attachAtoms, 0, res, 0, res.length);
        return res;
    }
    /**
     * Retrieves the internal molecular graph object describing the composition of the Sgroup. It may differ from the result of 
     * {@link beldetia.struc.Sgroup#getSgroupGraph getSgroupGraph} in that it has attachment points arranged 
     * so that getSgroupGraph().getAtom(i) is always the attachment atom i.
     * @return the graph of the group.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule sgroupGraph = super.getSgroupGraph();
        // Moves each attachment atom i to graph position i; bounded by the atom count so extra
        // attachment entries are skipped. An attachment atom missing from the graph is treated as
        // a corrupt group.
        int n = Math.min(attachAtoms.length, sgroupGraph.getAtomCount());
        for (int i = 0; i < n; ++i) {
            int atomPos = sgroupGraph.indexOf(attachAtoms[i]);
            if (atomPos < 0) {
                throw new RuntimeException("invalid SuperatomSgroup: "
                                           + "attachment atom is not "
                                           + "in the graph");

            }
            if (i != atomPos) {
                sgroupGraph.swapNodes(i, atomPos);
            }
        }
        return sgroupGraph;
    }

    /**
     * Sets the internal molecular graph object describing the composition of the Sgroup.
     * @param graph the graph.
     */
    public void setSgroupGraph(SelectionMolecule graph) {
        super.setSgroupGraph(graph);
        // In the contracted state attachment atom i is taken to be graph atom i, one per superatom
        // edge, so the graph must be ordered that way and have at least that many atoms.
        if (!expandedState) {
            int n = superAtom.getEdgeCount();
            setAttachAtoms(new MolAtom[n]);
            for (int i = 0; i < n; ++i) {
                attachAtoms[i] = graph.getAtom(i);
            }
        }
    }

    /**
     * Returns a copy of this S-group that belongs to molecule g and points to parent
     * as parent S-group. Superatom, if any, is copied too.
     * @param g the new molecule
     * @param parent the new parent S-group
     * @return the new S-group
     */
    public Sgroup cloneSgroup(Molecule g, Sgroup parent) {
        return new SuperatomSgroup(this, g, parent);
    }
    
    public final void setAtom(int i, MolAtom a) {
        MolAtom old = sgroupGraph.getAtom(i);
        super.setAtom(i, a);
        sgroupGraph.setNode(i, a);

        // Every occurrence is replaced, since one atom can appear several times as an attachment.
        for (int j = 0; j < attachAtoms.length; ++j) {
            if (attachAtoms[j] == old) {
                attachAtoms[j] = a;
            }
        }
    }

    public final void removeAtom(MolAtom a) {
        super.removeAtom(a);
        removeAttachAtom(a);
    }

    public final void removeBond(MolBond b) {
        super.removeBond(b);
        // A removed bond on the superatom drops the connection and the attachment entry at the
        // same position, which keeps the two lists aligned.
        int ix = superAtom.indexOf(b);
        if (ix >= 0) {
            superAtom.removeConnection(ix);
            removeAttachAtom(ix);
        }
    }

    public MolBond[] findCrossingBonds() {
        MolBond[] res;
        if (expandedState) {
            res = super.findCrossingBonds();
        } else {
            // contracted state: the crossing bonds are all bonds of the superatom
            res = new MolBond[superAtom.getBondCount()];
            for (int i = 0; i < res.length; ++i) {
                res[i] = superAtom.getBond(i);
            }
        }
        return res;
    }
    
    public MolAtom[] getCrossingAtoms(MolBond[] cross) {
        MolAtom[] res;
        if (expandedState) {
            res = super.getCrossingAtoms(cross);
        } else {
            // contracted state: the superatom is the crossing atom of every bond
            res = new MolAtom[cross.length];
            for (int i = 0; i < cross.length; ++i) {
                res[i] = superAtom;
            }
        }
        return res;
    }

    public boolean hasBrackets() {
        return expandedState;
    }

    public boolean hasAtom(MolAtom a) {
        if (super.hasAtom(a)) {
            return true;
        }
        if (a instanceof SgroupAtom) {
            return ((SgroupAtom)a).getSgroup() == this;
        }
        return false;
    }
    
    // -------- BEGIN Expandable interface methods --------
    public final boolean expand(int flags) 
        throws IllegalArgumentException {

        boolean ret = false;
        if (!expandedState) {
            if (!isVisible()) {
                throw new IllegalArgumentException("cannot expand invisible "
                                                   + "group");
            }

            Molecule parent = getParentMolecule();
            int parentAtomIx = parent.indexOf(superAtom);

            // must unbind all bonds of the superatom that used to be bound to
            // members
            MolBond[] bonds = superAtom.unbind(this.attachAtoms);

            // original indices of the bonds to be reconnected
            int[] bondIndices = new int[bonds.length];

            // bonds[indices[0]] .. bonds[indices[bonds.length-1]] is the
            // original bond order
            int[] indices = orderBonds(bonds, bondIndices, parent);

            removeGroupedAtom(parent, superAtom, null);
            for (Sgroup p = getParentSgroup(); p != null; p = p.getParentSgroup()) {
                p.removeAtom(superAtom);
            }

            // does the molecule still have everything to revert to the
            // saved atom indices?

            boolean savedIndicesOK = false;
            if (savedAtomIndices != null) {
                savedIndicesOK = true;
                int nAtoms = parent.getAtomCount();
                int ix = parentAtomIx; // index where the superatom was
                int i = savedAtomIndices.length;
                // Walks the saved indices from last to first, re-simulating the insertions in
                // reverse: each saved index must be in 0..nAtoms, and every atom that lands before
                // the superatom's slot shifts that slot up by one. Example: superatom at 2, saved
                // {2,5,0}: index 0 shifts it to 3, index 5 does not, so the check below fails
                // because the first saved index (2) is not 3.
                for (--i; i >= 0; --i) {
                    int sai = savedAtomIndices[i];
                    if (sai < 0 || sai > nAtoms) { // invalid index
                        savedIndicesOK = false;
                        break;
                    }
                    if (sai < ix) {
                        ++ix;
                    }
                    ++nAtoms;
                }
                // first saved index must be index of the superatom
                savedIndicesOK &= savedAtomIndices[0] == ix;
            }

            if (savedIndicesOK) {
                // Inserts from the last saved index to the first so that each insert lands on the
                // position it had at contraction time; inserting in forward order would shift the
                // later targets.
                for (int i = savedAtomIndices.length; --i >= 0; ) {
                    parent.insertNode(savedAtomIndices[i], getAtom(i));
                }
            } else {
                // don't know indices, will insert at superatom's position
                parent.insertNode(parentAtomIx, getAtom(0));
                for (int i = 1; i < getAtomCount(); ++i) {
                    parent.add(getAtom(i));
                }
            }
            for (Sgroup p = getParentSgroup(); p != null; p = p.getParentSgroup()) {
                for (int i = 0; i < getAtomCount(); ++i) {
                    p.add(getAtom(i));
                }
            }

            // calculate coordinates unless layout is disabled by the flags
            CGraph graph = sgroupGraph;
            // Flag bit 2 suppresses layout; a dimension of 0 means there are no coordinates to
            // compute.
            if (parent.getDim() != 0 && (flags & 2) == 0) {

                // coordinates are calculated before the bonds of the group
                // are added to the parent molecule

                CallbackIface callback = null;
                try {
                    callback = (CallbackIface)MarvinModule
                            .load("SuperatomSgroupCoords", null);
                } catch (SecurityException se) {
                    throw se;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback("setMol", parent);
                    callback.callback("setSgroupBonds", bonds);
                    callback.callback("setSgroupGraph", graph);

                    // "expand": called last, causing the callback to calculate
                    // the coords
                    callback.callback("expand", this);
                }
            }

            // add the bonds of the group graph
            for (int i = 0; i < graph.getEdgeCount(); ++i) {
                parent.add(graph.getEdge(i));
            }

            // reinsert the crossing bonds in their original order
            for (int i = 0; i < indices.length; ++i) {
                int j = indices[i];
                parent.insertEdge(bondIndices[j], bonds[j]);
            }

            // check valences of the attachment atoms
            for (int i = 0; i < attachAtoms.length; ++i) {
                attachAtoms[i].valenceCheck(0);
            }

            setAttachAtoms(new MolAtom[0]);

            expandedState = true;

            ret = super.expand(flags);
        }

        // expand child S-groups unless recursion is disabled by the flags
        if ((flags & 4) == 0) {
            for (int i = 0; i < getChildSgroupCount(); ++i) {
                Sgroup child = getChildSgroup(i);
                if (child instanceof Expandable) {
                    ret |= ((Expandable)child).expand(flags);
                }
            }
        }
        return ret;
    }

    public final boolean isExpanded() {
        return this.expandedState;
    }

    public final boolean contract(int flags) 
            throws IllegalArgumentException {

        if (!isVisible()) {
            throw new IllegalArgumentException("cannot contract invisible "
                                               + "group");
        }

        boolean ret = false;

        // contract descendant groups first
        if ((flags & 4) == 0) {
            for (int i = 0; i < getChildSgroupCount(); ++i) {
                Sgroup child = getChildSgroup(i);
                if (child instanceof Expandable) {
                    ret |= ((Expandable)child).contract(flags);
                }
            }
        }

        if (expandedState) {

            Molecule parent = getParentMolecule();

            // get crossing bonds and attachment atoms
            MolBond[] bonds = findCrossingBonds();
            MolAtom[] atomsAttachedToSuperatom = getCrossingAtoms(bonds);
            setAttachAtoms(atomsAttachedToSuperatom);

            // bind the crossing bonds to the superatom, which is placed
            // at the lowest index of the group's atoms
            superAtom.bind(atomsAttachedToSuperatom, bonds);
            // Starts past the last atom so that the minimum parent index of any member atom is
            // found; the superatom is inserted there.
            int replacementAtomIx = parent.getAtomCount();

            // (re)allocate storage for the saved atom indices
            if (savedAtomIndices == null 
                || savedAtomIndices.length != getAtomCount()) {
                savedAtomIndices = new int[getAtomCount()];
            }

            // get the edge array to restore edge order after contract
            CEdge[] edgeArray = parent.getEdgeArray();

            for (int i = 0; i < getAtomCount(); ++i) {
                MolAtom a = getAtom(i);
                int atomIndex = parent.indexOf(a);
                // A negative index means the atom is not in the parent; it is still recorded as
                // -1, which later makes expand fall back to default placement.
                if (atomIndex >= 0 && atomIndex < replacementAtomIx) {
                    replacementAtomIx = atomIndex;
                }

                // Member atoms are removed in group order while their parent index is read first,
                // so each saved index is relative to the molecule with the earlier members already
                // removed.
                removeGroupedAtomInContract(a, bonds);

                savedAtomIndices[i] = atomIndex;

                // the atom is removed from all ancestor S-groups too
                for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
                    sg.removeAtom(a);
                }
            }

            // calculate coordinates unless layout is disabled by the flags
            if (parent.getDim() != 0 && (flags & 2) == 0) {
                CallbackIface callback = null;
                try {
                    callback = (CallbackIface)MarvinModule
                            .load("SuperatomSgroupCoords", null);
                } catch (SecurityException se) {
                    throw se;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback("setMol", parent);
                    callback.callback("setSgroupBonds", bonds);
                    callback.callback("setSgroupGraph", sgroupGraph);
                    callback.callback("contract", this);
                }
            }

            // Inserted after the layout callback, at the lowest former index of a member atom.
            parent.insertNode(replacementAtomIx, superAtom);

            Sgroup parentSG;
            if ((parentSG = getParentSgroup()) != null) {
                parentSG.add(superAtom);
            }

            // restore crossing bonds
            for (int i = 0; i < bonds.length; ++i) {
                parent.add(bonds[i]);
            }

            // restore edge order
            sgroupGraph.regenEdges();
            sgroupGraph.sortEdgesAccordingTo(edgeArray);

            expandedState = false;

            ret = super.contract(flags);
        }

        return ret;
    }
    
    private void removeGroupedAtomInContract(MolAtom a, MolBond[] bonds) {
        Molecule mol = getParentMolecule();
        // Removing a child superatom from the molecule may clear its attachment list, so the list
        // is saved and put back to keep the child expandable later.
        SuperatomSgroup sg = a instanceof SgroupAtom ? ((SgroupAtom)a).getSgroup() : null;
        MolAtom[] savedAttachAtoms = sg != null ? sg.getAttachAtoms() : null;
        removeGroupedAtom(mol, a, bonds);
        if (savedAttachAtoms != null) {
            sg.setAttachAtoms(savedAttachAtoms);
        }
    }
    
    // Stores the index of each bond in mg into bondIX and returns the bond
    // positions sorted by those indices.
    private static int[] orderBonds(MolBond[] atoms, int[] bondIX, MoleculeGraph mg) {
        int[] indices = new int[atoms.length];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = i;
        }
        // first calc bond indices
        for (int i = 0; i < atoms.length; ++i) {
            bondIX[i] = mg.indexOf(atoms[i]); 
        }
        // sort positions by bond index
        for (int i = 0; i < atoms.length - 1; ++i) {
            for (int j = i + 1; j < atoms.length; ++j) {
                MolBond ab = atoms[indices[j]];
                if (bondIX[indices[j]] < bondIX[indices[i]]) {
                    int tix = indices[i];
                    indices[i] = indices[j];
                    indices[j] = tix;
                }
            }
        }
        return indices;
    }
    
    public final boolean isContracted() {
        return !this.expandedState;
    }
    // -------- END Expandable interface methods --------

    public boolean isBracketVisible() {
        return false;
    }

    public boolean areChildSgroupsVisible() {
        return expandedState && super.areChildSgroupsVisible();
    }
    
    /**
     * @return This S-group's attachment atoms or an empty 
     * array, if the group has no attachment atoms.
     */
    public final MolAtom[] getLegalAttachAtoms() {
        // Indexed by attach value, which is assumed to be 0..3; only the first atom found for each
        // nonzero value is kept, so at most three atoms are returned, ordered by attach value.
        MolAtom[] temp = new MolAtom[4];
        int n = 0;

        for (int i = 0; i < sgroupGraph.getAtomCount(); ++i) {
            MolAtom a = sgroupGraph.getAtom(i);
            int cv = a.getAttach();
            if (cv != 0 && temp[cv] == null) {
                temp[cv] = a;
                ++n;
            }
        }

        MolAtom[] res = new MolAtom[n];
        int ix = 0;
        for (int i = 0; i < temp.length; ++i) {
            if (temp[i] != null) {
                res[ix++] = temp[i];
            }
        }

        return res;
    }

    /**
     * Checks whether an attachment point within this S-group bonds to a
     * given atom in the parent molecule.
     * @param a the atom
     * @return true is the attachment atom bonds to the given atom.
     */
    public final boolean isLegalAttachment(MolAtom a) {
        MolAtom[] candidates = getLegalAttachAtoms();
        boolean res = false;
        // Returns on the first candidate bonded to the atom; false when there are no legal
        // attachment atoms.
        for (int i = 0; i < candidates.length && !res; ++i) {
            if (candidates[i].isBoundTo(a)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the group's legal attachment atoms which are 
     * 1) not yet attached to the parent molecule, or
     * 2) have attach value 3 and are attached at most once.
     * 
     * @return  the free attachment atoms
     */
    public final MolAtom[] getFreeLegalAttachAtoms() {
        MolAtom[] legal = getLegalAttachAtoms();
        int freeCount = legal.length;
        for (int i = 0; i < legal.length; ++i) {
            MolAtom a = legal[i];
            int freeLigandCount = 0;
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolAtom a1 = (MolAtom)a.getLigand(j);
                if (indexOf(a1) < 0) {
                    ++freeLigandCount;
                }
            } 
            // An atom with attach value 3 may have one outside ligand or attachment entry; any
            // other value allows none, and more than one always excludes the atom.
            if (freeLigandCount == 1 && a.getAttach() != 3 || freeLigandCount > 1) {
                legal[i] = null;
                --freeCount;
            } else {
                int attachments = 0;
                for (int j = 0; j < attachAtoms.length; ++j) {
                    if (attachAtoms[j] == legal[i]) {
                        ++attachments;
                    }
                }
                if (attachments == 1 && a.getAttach() != 3 || attachments > 1) {
                    legal[i] = null;
                    --freeCount;
                }
            }
        }
        MolAtom[] result = new MolAtom[freeCount];
        int pos = 0;
        for (int i = 0; i < legal.length; ++i) {
            if (legal[i] != null) {
                result[pos++] = legal[i];
            }
        }
        return result;
    }
        
    /**
     * Returns the S-group's internal graph as a molecule.
     * Atoms forming crossing bonds and attachment atoms are indexed. 
     */
    public Molecule createMolecule() {
        Molecule res = super.createMolecule();
        SuperatomSgroup v = (SuperatomSgroup)res.getSgroup(0);

        MolAtom[] attachmentAtoms = getCrossingAtoms(findCrossingBonds());

        // marks atoms already processed, so each distinct atom is handled once
        boolean[] handled = new boolean[attachmentAtoms.length];

        // find out which atom attach values are already used
        boolean[] usedAttachs = new boolean[4];
        for (int i = 0; i < sgroupGraph.getAtomCount(); ++i) {
            usedAttachs[sgroupGraph.getAtom(i).getAttach()] = true;
        }

        // Picks the lowest of 1 or 2 not yet used, otherwise 3.
        int nextAttach = usedAttachs[1] ? (usedAttachs[2] ? 3 : 2) : 1;

        // map the crossing atoms to the atoms of the new molecule
        for (int i = 0; i < attachmentAtoms.length; ++i) {
            // Crossing atoms are mapped to the copy by their index in this group, so the copy must
            // keep the same atom order.
            attachmentAtoms[i] = v.getAtom(indexOf(attachmentAtoms[i]));
        }

        for (int i = 0; i < attachmentAtoms.length; ++i) {
            MolAtom a = attachmentAtoms[i];
            if (handled[i]) {
                continue;
            }
            handled[i] = true;

            // find same atoms in attachmentAtoms
            int numberOfSameAtomAttachment = 1;
            for (int j = 0; j < attachmentAtoms.length; ++j) {
                if (!handled[j] && attachmentAtoms[j] == a) {
                    handled[j] = true;
                    ++numberOfSameAtomAttachment;
                }
            }

            // if there was an attachment point in the graph molecule, use
            // it
            if (a.getAttach() == 0) {
                // generate attachment point number
                if (numberOfSameAtomAttachment > 1) {
                    a.setAttach(3, v);
                } else if (nextAttach <= 2) {
                    a.setAttach(nextAttach, v);
                    ++nextAttach;
                    // Skipping to 3 avoids reusing 2 when it was already present in the graph.
                    if (usedAttachs[nextAttach]) {
                        nextAttach = 3;
                    }
                }

                if (!expandedState && a.getAttach() != 0) {
                    // add to the attachment atoms if not yet listed
                    for (int j = 0; j < v.attachAtoms.length; ++j) {
                        if (v.attachAtoms[j] == a) {
                            a = null;
                            break;
                        }
                    }
                    if (a != null) {
                        v.addAttachAtom(a);
                    }
                }
            }
        }

        return res;
    }

    protected void addAttachAtom(MolAtom a) {
        MolAtom[] temp = new MolAtom[attachAtoms.length + 1];
        System.arraycopy(attachAtoms, 0, temp, 0, attachAtoms.length);
        temp[attachAtoms.length] = a;
        setAttachAtoms(temp);
    }

    private void setAttachAtoms(MolAtom[] a) {
        this.attachAtoms = a;
    }

    /**
     * Walks backwards so removals don't shift entries that are still to be checked.
     */
    private void removeAttachAtom(MolAtom a) {
        // remove all occurrences
        for (int i = attachAtoms.length - 1; i >= 0; --i) {
            if (attachAtoms[i] == a) {
                removeAttachAtom(i);
            }
        }
    }

    void removeAttachAtom(int ix) {
        int n = attachAtoms.length;
        // Shifts the tail left over the removed slot, then trims the copy by one; ix must be in
        // range.
        if (ix < n - 1) {
            System.arraycopy(attachAtoms, ix + 1, attachAtoms, ix, n - 1 - ix);
        }
        --n;
        MolAtom[] temp = new MolAtom[n];
        System.arraycopy(attachAtoms, 0, temp, 0, n);
        setAttachAtoms(temp);
    }

    public final void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        super.replaceAtom(oldAtom, newAtom);
        if (attachAtoms != null) {
            for (int i = 0; i < attachAtoms.length; ++i) {
                if (attachAtoms[i] == oldAtom) {
                    attachAtoms[i] = newAtom;
                }
            }
        }
    }

    /**
     * Updates the attachment atom list of the S-group based on 
     * the topology of the molecule. This method is used to 
     * add attachment atoms or remove invalid ones after the 
     * molecule was modified.
     * @return The crossing bonds.
     */
    public final MolBond[] updateSgroupCrossings() {
        MolBond[] b = findCrossingBonds();
        setAttachAtoms(getCrossingAtoms(b));
        return b;
    }
    
    /**
     * Creates a String representing the superatom 'formula'.
     */
    public String toString() {
        String sup = super.toString();
        return sup + "[" + getSubscript() + "]";
    }
    // -------- END class-specific methods --------

    // -------- BEGIN Serializable --------
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Version 1 adds the saved atom indices after the version 0 fields; readObject accepts
        // both and rejects higher versions.
        out.writeByte(1); // write version

        out.writeInt(attachAtoms.length);
        for (int i = 0; i < attachAtoms.length; ++i) {
            out.writeObject(attachAtoms[i]);
        }
        out.writeObject(superAtom);
        out.writeBoolean(expandedState);
        
        //write the savedAtomIndices
        int ii = savedAtomIndices != null ? savedAtomIndices.length : 0;
        out.writeInt(ii);
        for (int i = 0; i < ii; ++i) {
            out.writeInt(savedAtomIndices[i]);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if (version > 1) {
            throw new IOException(
                                  "Cannot deserialize superatom Sgroup with future version ("
                                          + version + ")");
        }
        
        int n = in.readInt();
        attachAtoms = new MolAtom[n];
        for (int i = 0; i < n; ++i) {
            attachAtoms[i] = (MolAtom)in.readObject();
        }
        superAtom = (SgroupAtom)in.readObject();
        expandedState = in.readBoolean();
        if (version > 0) {
            //version 0 has no savedAtomIndices
            n = in.readInt();
            if (n > 0) {
                savedAtomIndices = new int[n];
                for (int i =  0; i < n; ++i) {
                    savedAtomIndices[i] = in.readInt();
                }
            }
        }
    }
    // -------- END Serializable --------

}
