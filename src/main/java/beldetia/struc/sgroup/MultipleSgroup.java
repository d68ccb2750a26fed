/*
 * Models a multiple group: a repeating unit of atoms (parentAtoms) that is shown either
 * contracted, with the multiplier as a bracket subscript, or expanded into multiplier copies
 * joined in a chain. expand removes the bonds crossing the group boundary and fuses multiplier - 1
 * clones of the group graph into the parent molecule. It can then lay out coordinates, bond the
 * copies head to tail through the attach atoms, reconnect the outside neighbours to the chain
 * ends, and add the new atoms to this group and every ancestor group. contract reverses this by
 * recording where outside atoms were bonded, deleting every atom that is not a repeating-unit
 * atom, moving outside fragments back and rebonding them to the attach atoms. The three external
 * arrays are filled at the start of an expansion, read by the coordinate helpers, and reset to
 * null before expand finishes.
 */
package beldetia.struc.sgroup;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A Sgroup representing a multiple group data object.
 *
 */
public class MultipleSgroup extends Sgroup implements Expandable {

	/**
	 * Fixed id for the serialized form; every instance field is transient and is written by hand
	 * in writeObject and read back in readObject.
	 */
	private static final long serialVersionUID = -1146464131016252826L;

    // repeating unit atom set
    transient MolAtom parentAtoms[] = new MolAtom[0];

    // connectivity atom set
    private transient MolAtom attachAtoms[] = new MolAtom[0];
    /**
     * Bonds crossing the group boundary during an expansion; entry i pairs with entry i of
     * externalAttachAtomsIn (inside end) and externalAttachAtomsOut (outside end).
     */
    private transient MolBond externalBonds[] = null;
    private transient MolAtom externalAttachAtomsIn[] = null;
    private transient MolAtom externalAttachAtomsOut[] = null;
    /**
     * Number of copies of the repeating unit; constructors start it at 1, setMultiplier rejects
     * values below 1, and setSubscript stores whatever integer it parses.
     */
    private transient int multiplier;
    /**
     * True while the copies exist in the molecule; it also decides the subscript text and whether
     * the bracket is shown.
     */
    private transient boolean expandedState = false;

    /**
     * Starts with multiplier 1 and no repeating-unit or attach atoms; the third superclass
     * argument is 1 when created expanded and 2 otherwise.
     */
    public MultipleSgroup (Molecule mol, boolean isExpandedState) {
        super(mol, 1, (isExpandedState ? 1 : 2));
        this.expandedState = isExpandedState;
        this.multiplier = 1;
    }

    /**
     * Copy constructor behind cloneSgroup; the superclass builds this group's graph, and each
     * repeating-unit atom is mapped by its position in the source group graph, so both graphs must
     * list atoms in the same order.
     */
    protected MultipleSgroup(MultipleSgroup sgroup, Molecule mol, Sgroup parentGroup) {
        super(sgroup, mol, parentGroup);
        multiplier = sgroup.multiplier;
        parentAtoms = new MolAtom[sgroup.parentAtoms.length];
        for (int i = 0; i < sgroup.parentAtoms.length; i++) {
            MolAtom oldAtom = sgroup.parentAtoms[i];
            int nodeIdx = sgroup.sgroupGraph.indexOf(oldAtom);
            parentAtoms[i] = this.getAtom(nodeIdx);
        }
        // Attach atoms are mapped through their position in the source parentAtoms; an attach atom
        // that is not a repeating-unit atom stays null here.
        this.attachAtoms = new MolAtom[sgroup.attachAtoms.length];
        for (int i = 0; i < sgroup.attachAtoms.length; i++) {
             for (int j = 0; j < sgroup.parentAtoms.length; j++) {
                 if (sgroup.parentAtoms[j] == sgroup.attachAtoms[i]) {
                     attachAtoms[i] = parentAtoms[j];
                     break;
                 }
             }
        }
        this.expandedState = sgroup.expandedState;
    }

    /**
     * Returns a Sgroup instance with the same type as this group.
     *
     */
    public Sgroup newInstance() {
        // Creates an empty group with no molecule, keeping only the expanded flag; the multiplier
        // starts at 1 and no atoms are copied.
        return new MultipleSgroup(null, expandedState);
    }

    public Sgroup cloneSgroup(Molecule mol, Sgroup parent) {
        return new MultipleSgroup(this, mol, parent);
    }

    public void setSubscript(String val) {
        try {
            // For example "3" sets the multiplier to 3, while "x" is rethrown as
            // IllegalArgumentException.
            multiplier = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad multiple group subscript, not an integer");
        }
    }

    /**
     * @return the subscript string for a collapsed or contracted multiple group bracket
     */
    public String getSubscript() {
        // An expanded group shows no subscript; a contracted one with multiplier 3 shows "3".
        return expandedState ? "" : String.valueOf(multiplier);
    }

    /**
     * Expands the multiple group by creating multiplier copies of the
     * repeating unit.
     */
    public final boolean expand(int options) {
        boolean update = false;
        // if already expanded then contract then expand
        if (multiplier == 1 || expandedState) {
            // A multiplier of 1 or an already expanded group goes on only when option bit 1 is
            // set; it is contracted first, and without bit 1 the call returns false without
            // visiting child groups.
            if ((options & 1) != 0) {
                contract(0);
                // With nothing to copy, a multiplier of 1 is marked expanded directly, so the copy
                // branch below is skipped and only children are expanded.
                if (multiplier == 1) {
                    expandedState = true;
                }
            } else {
                return false;
            }
        }
        if (!expandedState) {
            // Invisible groups are rejected before the molecule is changed.
            if (!isVisible()) {
                throw new IllegalArgumentException("cannot expand invisible group");
            }
            MoleculeGraph parentMol = getParentMolecule();
            SelectionMolecule group  = sgroupGraph;
            group.regenEdges();

            // add the existing unclassified connection points to the list of attach points
            updateAttachAtomsForExpand();
            // Records the crossing bonds and their end atoms before the loop below removes those
            // bonds; the reconnection step and setCoordsForExpand read these arrays.
            findExternalConnections();

            // remove crossings including atoms from extern
            for (int b = 0; b < externalBonds.length; b++) {
                // The copies are inserted between the group and its outside neighbours, so the old
                // crossing bonds go now and new bonds to the chain ends are added further down.
                parentMol.removeEdge(externalBonds[b]);
            }

            // create temporary copies of the S group graph
            MoleculeGraph[] tmpMols = new MoleculeGraph[multiplier - 1];
            // With multiplier 3 there are two clones; slot 0 is overwritten by the first clone
            // inside the loop.
            tmpMols[0] = group;
            for (int c = 0; c < multiplier - 1; c++) {
                // Each clone is fused into the parent molecule, and its attachment flags are
                // cleared so only the original unit keeps them.
                SelectionMolecule newMol = (SelectionMolecule) group.clone();
                for (int a = 0; a < newMol.getAtomCount(); a++) {
                    // clear the attachment flags of the copies
                    newMol.getAtom(a).setAttach(0);
                }
                tmpMols[c] = newMol;
                parentMol.fuse(newMol);
            }

            // mols[0] is  final temp select copy
            MoleculeGraph[] mols = new MoleculeGraph[multiplier];
            // Chain order is first clone, original group, remaining clones; with multiplier 3 that
            // is [clone0, group, clone1], so the original sits at index 1, the example index
            // passed to setCoordsForExpand, which leaves it in place.
            mols[0] = tmpMols[0];
            mols[1] = group;
            for (int c = 2; c < multiplier; c++) {
                mols[c] = tmpMols[c - 1];
            }

            // joins the last atom of mol[idx] with the first atom of mol[idx + 1]
            int sgrpChain0 = (attachAtoms.length > 0) ? group.indexOf(attachAtoms[0]) : -1;
            int sgrpChain1 = (attachAtoms.length > 1) ? group.indexOf(attachAtoms[1]) : sgrpChain0;
            if (attachAtoms.length != 0) {
                // Coordinates are laid out only for a molecule with a nonzero dimension and when
                // option bits 1 and 2 are both clear.
                if ((parentMol.getDim() != 0) && ((options & 3) == 0)) {
                    setCoordsForExpand(mols, 1, sgrpChain0, sgrpChain1);
                }
                // Each chain bond joins the tail atom of copy c - 1 to the head atom of copy c;
                // multiplier 3 adds two bonds, clone0 to group and group to clone1.
                for (int c = 1; c < multiplier; c++) {
                    MolAtom a0 = mols[c - 1].getAtom(sgrpChain1);
                    MolAtom a1 = mols[c].getAtom(sgrpChain0);
                    MolBond chainBond = new MolBond(a0, a1, 1);
                    parentMol.add(chainBond);
                    // mark the bonds joining molecule copies with reference atoms
                    group.add(chainBond);
                }
            } else {
                // With no attach atoms the copies are spaced along x only, as both indices are -1.
                if ((parentMol.getDim() != 0) && ((options & 3) == 0)) {
                    setCoordsForExpand(mols, 1, -1, -1);
                }
            }

            // join latest copy to sgroup
            for (int c = 0; c < externalBonds.length && c < 2; c++) {
                // At most two crossing bonds are restored; each outside atom is bonded to the head
                // of the first copy or the tail of the last, or left unbonded when no end is
                // chosen.
                int idx = group.indexOf(externalAttachAtomsIn[c]);
                MolAtom endAtom = externalAttachAtomsOut[c];
                MolAtom sgrpAtom = null;
                MolAtom[] aAttachedAtoms = new MolAtom[this.attachAtoms.length];
                // The head comes from mols[0] and the tail from the last copy, so the outside
                // neighbours end up at the ends of the whole chain.
                aAttachedAtoms[0] = mols[0].getAtom(sgrpChain0);
                if (aAttachedAtoms.length == 2) {
                      aAttachedAtoms[1] = mols[mols.length - 1].getAtom(sgrpChain1);
                }
                // A single attach entry bonds the outside atom to the chain head, but only if that
                // atom is still in the parent molecule's graph union.
                if (aAttachedAtoms.length == 1) {
                    if (parentMol.getGraphUnion().contains(endAtom)) {
                        sgrpAtom = aAttachedAtoms[0];
                    }
                } else if (sgrpChain0 == sgrpChain1) {
                    // Head and tail on one atom with a single crossing bond: the outside atom goes
                    // to the chain end nearer by squared distance, a tie going to the head;
                    // squared distances 4 and 9 pick the head.
                    if (externalBonds.length == 1) {
                        double dSum1 = 0;
                        double dSum2 = 0;
                        dSum1 += (endAtom.getX() - aAttachedAtoms[0].getX())*(endAtom.getX() - aAttachedAtoms[0].getX());
                        dSum1 += (endAtom.getY() - aAttachedAtoms[0].getY())*(endAtom.getY() - aAttachedAtoms[0].getY());
                        dSum1 += (endAtom.getZ() - aAttachedAtoms[0].getZ())*(endAtom.getZ() - aAttachedAtoms[0].getZ());
                        dSum2 += (endAtom.getX() - aAttachedAtoms[1].getX())*(endAtom.getX() - aAttachedAtoms[1].getX());
                        dSum2 += (endAtom.getY() - aAttachedAtoms[1].getY())*(endAtom.getY() - aAttachedAtoms[1].getY());
                        dSum2 += (endAtom.getZ() - aAttachedAtoms[1].getZ())*(endAtom.getZ() - aAttachedAtoms[1].getZ());
                        if (dSum1 == dSum2) {
                            sgrpAtom = aAttachedAtoms[0];
                        } else {
                            sgrpAtom = (dSum1 < dSum2) ? aAttachedAtoms[0] : aAttachedAtoms[1];
                        }
                    } else {
                        // Two crossing bonds: dSum1 totals the squared distances for out0 to head
                        // and out1 to tail, dSum2 for the crossed pairing; when the crossed total
                        // is smaller, bond c takes the opposite end.
                        double dSum1 = 0;//d(a1j, a2i)
                        double dSum2 = 0;//d(a2j, a1i)
                        for (int i2 = 0; i2 < 2; i2++) {
                            dSum1 += (externalAttachAtomsOut[i2].getX() - aAttachedAtoms[i2].getX())*(externalAttachAtomsOut[i2].getX() - aAttachedAtoms[i2].getX());
                            dSum1 += (externalAttachAtomsOut[i2].getY() - aAttachedAtoms[i2].getY())*(externalAttachAtomsOut[i2].getY() - aAttachedAtoms[i2].getY());
                            dSum1 += (externalAttachAtomsOut[i2].getZ() - aAttachedAtoms[i2].getZ())*(externalAttachAtomsOut[i2].getZ() - aAttachedAtoms[i2].getZ());
                            dSum2 += (externalAttachAtomsOut[i2].getX() - aAttachedAtoms[1 - i2].getX())*(externalAttachAtomsOut[i2].getX() - aAttachedAtoms[1 - i2].getX());
                            dSum2 += (externalAttachAtomsOut[i2].getY() - aAttachedAtoms[1 - i2].getY())*(externalAttachAtomsOut[i2].getY() - aAttachedAtoms[1 - i2].getY());
                            dSum2 += (externalAttachAtomsOut[i2].getZ() - aAttachedAtoms[1 - i2].getZ())*(externalAttachAtomsOut[i2].getZ() - aAttachedAtoms[1 - i2].getZ());
                        }
                        sgrpAtom = aAttachedAtoms[(dSum1 > dSum2) ? 1 - c : c];
                    }
                } else {
                    // Distinct head and tail atoms: the inside end's group index picks the chain
                    // end, and an inside atom matching neither gets no new bond.
                    if (idx == sgrpChain0) {
                        sgrpAtom = aAttachedAtoms[0];
                    } else if (idx == sgrpChain1) {
                        sgrpAtom = aAttachedAtoms[1];
                    }
                }
                if (sgrpAtom != null) {
                    // join this two ends of copies of the Sgroup molecule
                    parentMol.add(new MolBond(endAtom, sgrpAtom,  1));
                }
            }
            // The external arrays are only needed during expansion; getAttachmentLocation treats
            // null as having no external atoms.
            externalBonds = null;
            externalAttachAtomsIn = null;
            externalAttachAtomsOut = null;

            // add the copied atoms and bonds to the Sgroup graph and the atoms
            // to all parent Sgroups
            for (int c = 0; c < multiplier - 1; c++) {
                // Clone atoms join this group and every ancestor group, and clone bonds join this
                // group's graph; contract later removes the same atoms from the same ancestors.
                for (int a = 0; a < tmpMols[c].getAtomCount(); a++) {
                    MolAtom ma = tmpMols[c].getAtom(a);
                    group.add(ma);
                    for (Sgroup parentSgroup = getParentSgroup(); parentSgroup != null; parentSgroup =
                            parentSgroup.getParentSgroup()) {
                        parentSgroup.add(ma);
                    }
                }
                for (int b = 0; b < tmpMols[c].getBondCount(); b++) {
                    group.add(tmpMols[c].getBond(b));
                }
            }
            expandedState = true;
            // When the superclass state is not 1 and option bit 1 is set, that state is reset to 0
            // directly and a change is reported; otherwise the superclass expand decides the
            // result.
            if (getXState() != 1 && (options & 1) != 0) {
                super.setXState0(0);
                update = true;
            } else {
                update = super.expand(options);
            }
        }
        // Unless option bit 4 is set, Expandable child groups are expanded after this group, and
        // update turns true if any of them reports a change.
        if ((options & 4) == 0) {
            for (int c = 0; c < getChildSgroupCount(); c++) {
                Sgroup s = getChildSgroup(c);
                if (s instanceof Expandable) {
                    update = ((Expandable)s).expand(options) || update;
                }
            }
        }
        return update;
    }

    /**
     * Rebuilds attachAtoms: each group atom not already listed is added once per attachment point
     * counted by getRepeatingUnitAttach, then the old entries follow. With attachAtoms [A] and a
     * unit atom B that has one bond out of the unit, the result is [B, A]; listed atoms are
     * skipped, so they are never counted twice.
     */
    private void updateAttachAtomsForExpand() {
        SelectionMolecule sgroupMol = sgroupGraph;
        Vector vAtts = new Vector();
        for (int atomIndex = 0; atomIndex < sgroupMol.getAtomCount(); atomIndex++) {
            MolAtom sgroupMol_atom = sgroupMol.getAtom(atomIndex);
            int i = 0;
            while (i < attachAtoms.length && attachAtoms[i] != sgroupMol_atom) i++;
            if (i == attachAtoms.length) {
                int numberAtomicAttach = getRepeatingUnitAttach(sgroupMol_atom, null);
                for (int j = 0; j < numberAtomicAttach; j++) {
                    vAtts.addElement(sgroupMol_atom);
                }
            }
        }
        for (int i = 0; i < attachAtoms.length; i++) {
            vAtts.addElement(attachAtoms[i]);
        }
        attachAtoms = new MolAtom[vAtts.size()];
        vAtts.copyInto(attachAtoms);
    }

    /**
     * Places each copy by shifting the matching atom of the example copy by (i - exampleIdx) steps
     * of the vector (dx2, dy2, dz2), leaving the example copy itself in place, then moves the
     * outside fragments to meet the chain ends. All copies must list atoms in the same order.
     */
    private void setCoordsForExpand(MoleculeGraph[] mols, int exampleIdx, int sgrpChain0, int sgrpChain1) {
        MolAtom molAtom0 = (sgrpChain0 >= 0) ? mols[exampleIdx].getAtom(sgrpChain0) : null;
        MolAtom molAtom1 = (sgrpChain1 >= 0) ? mols[exampleIdx].getAtom(sgrpChain1) : null;

        // Head and tail attachment points; a negative index gives null, and mols[1] is the same
        // copy as the example for the only caller in this class, which passes 1.
        DPoint3 p0 = getAttachmentLocation(sgrpChain0, mols[1]);
        DPoint3 p1 = getAttachmentLocation(sgrpChain1, mols[1]);

        double dx2;
        double dy2;
        double dz2;
        // Head and tail are the same atom, or both absent: step along x by the unit's x extent
        // plus 1.54, so x from 0 to 2.5 gives a step of 4.04.
        if (molAtom0 == molAtom1) {
            // linear, no attach atom
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            for (int atomNum = 0; atomNum < mols[exampleIdx].getAtomCount(); atomNum++) {
                double x = mols[exampleIdx].getAtom(atomNum).getX();
                if (x < minx) {
                    minx = x;
                }
                if (x > maxx) {
                    maxx = x;
                }
            }
            // shift by the unit width plus one bond length
            dx2 = maxx - minx + 1.54;
            dy2 = 0.0;
            dz2 = 0.0;
        } else {
            // Otherwise the step runs from head point to tail point, so each copy's head point
            // lands on the previous copy's tail point; p0 (0,0,0) and p1 (3,0,0) shift copy 2 by
            // (3,0,0).
            dx2 = (p1.x - p0.x);
            dy2 = (p1.y - p0.y);
            dz2 = (p1.z - p0.z);
            double len2 = Math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2);
            // A zero-length step returns without moving any copy or outside fragment.
            if (len2 == 0.0) {
                return;
            }
        }
        for (int i = 0; i < mols.length; i++) {
            if (i == exampleIdx) {
                continue;
            }
            for (int j = 0; j < mols[i].getAtomCount(); j++) {
                MolAtom exampleAtom = mols[exampleIdx].getAtom(j);
                MolAtom randomAtom = mols[i].getAtom(j);
                randomAtom.setXYZ(exampleAtom.getX() + dx2 * (i - exampleIdx),
                                  exampleAtom.getY() + dy2 * (i - exampleIdx),
                                  exampleAtom.getZ() + dz2 * (i - exampleIdx));
            }
        }
        // Outside fragments are only moved when the chain has attach atoms.
        if (sgrpChain0 < 0 || sgrpChain1 < 0) {
            return;
        }
        MoleculeGraph parent = getParentMolecule();
        MoleculeGraph union = parent.getGraphUnion();
        int[] fragIds = union.getFragIds();
        // Each fragment of the graph union holding an outside atom moves once, tracked by fragment
        // id: the head side by -exampleIdx steps and the tail side by mols.length - exampleIdx - 1
        // steps; with multiplier 3 and example 1, that is one step back and one forward.
        Vector aTranslatedFrags = new Vector();
        for (int c = 0; c < externalAttachAtomsOut.length; c++) {
            int pIdx = union.indexOf(this.externalAttachAtomsOut[c]);
            int pFragId = (pIdx >= 0) ? fragIds[pIdx] : fragIds.length;
            Integer fIdx = new Integer(pFragId);
            if (!aTranslatedFrags.contains(fIdx)) {
                aTranslatedFrags.addElement(fIdx);
                int idx = mols[exampleIdx].indexOf(this.externalAttachAtomsIn[c]);
                double dX = 0;
                double dY = 0;
                double dZ = 0;
                boolean bC0 = (idx == sgrpChain0);
                boolean bC1 = (idx == sgrpChain1);
                // One atom carrying both attachment points with two outside atoms: if out1 lies
                // behind out0 along the step, the pair is swapped, so the atom further along the
                // step always goes to the tail side.
                if ((sgrpChain0 == sgrpChain1) && (this.externalAttachAtomsOut.length == 2)) {
                    MolAtom a1j = (externalAttachAtomsOut.length > 0) ? this.externalAttachAtomsOut[0] : null;
                    MolAtom a2j = (externalAttachAtomsOut.length > 1) ? this.externalAttachAtomsOut[1] : null;
                    boolean bSwapped = false;
                    if (a1j != null && a2j != null) {
                        bSwapped = (((a2j.getX() - a1j.getX())*dx2 + (a2j.getY() - a1j.getY())*dy2 + (a2j.getZ() - a1j.getZ())*dz2) < 0);
                    }
                    bC0 = !bSwapped && (c == 0) || (bSwapped && (c == 1));
                    bC1 = !bSwapped && (c == 1) || (bSwapped && (c == 0));
                }
                // When the inside index matches both ends, the tail shift set second wins; when it
                // matches neither, the fragment gets a zero shift.
                if (bC0) {
                    dX = -exampleIdx * dx2;
                    dY = -exampleIdx * dy2;
                    dZ = -exampleIdx * dz2;
                }
                if (bC1) {
                    dX = (mols.length - exampleIdx - 1) * dx2;
                    dY = (mols.length - exampleIdx - 1) * dy2;
                    dZ = (mols.length - exampleIdx - 1) * dz2;
                }
                // The example copy's atoms are excluded, so the original unit stays in place even
                // when it shares the fragment.
                translateFrag(union, fragIds, pFragId, dX, dY, dZ, mols[exampleIdx]);
            }
        }
    }

    /**
     * Shifts each atom of m whose fragment id equals fragId and that is not contained in excl;
     * fragids must be indexed in the same order as m's atoms.
     */
    private static void translateFrag(MoleculeGraph m, int[] fragids, int fragId, double dx, double dy, double dz, MoleculeGraph excl) {
        for (int c = 0; c < m.getAtomCount(); c++) {
            MolAtom a = m.getAtom(c);
            if (fragids[c] == fragId && !excl.contains(a)) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
            }
        }
    }

    /**
     * Returns the point a neighbouring copy should attach to at the given group index. Slot 0 of
     * the external arrays is used when the atom is the inside end of the first crossing bond,
     * otherwise slot 1 if it exists, giving that bond's midpoint; inside (0,0,0) and outside
     * (1.5,0,0) give (0.75,0,0).
     */
    private DPoint3 getAttachmentLocation(int nodeIdx, MoleculeGraph sg_mol) {
        if (nodeIdx < 0) {
            return null;
        }
        MolAtom attachAtom = sg_mol.getAtom(nodeIdx);
        DPoint3 location;
        if (this.externalAttachAtomsIn == null || externalAttachAtomsIn.length == 0) {
            return getAttachmentLocation0(attachAtom, sg_mol);
        }
        int matchedExtAtomIdx = (externalAttachAtomsIn[0] == attachAtom) ? 0 : 1;
        if (matchedExtAtomIdx >= externalAttachAtomsIn.length) {
            // attach atom has no match
            location = getAttachmentLocation0(attachAtom, sg_mol);
        } else {
            MolAtom extAtom0 = externalAttachAtomsIn[matchedExtAtomIdx];
            MolAtom extAtom1 = externalAttachAtomsOut[matchedExtAtomIdx];
            DPoint3 point0 = extAtom0.getLocation();
            DPoint3 point1 = extAtom1.getLocation();
            location = new DPoint3((point0.x+point1.x)/2, (point0.y+point1.y)/2, (point0.z+point1.z)/2);
        }
        return location;
    }

    /**
     * Asks the dynamically loaded AtomBranchCoords module for a branch position off attachAtom,
     * using the 2D or 3D callback by the graph's dimension with 0.77 as the second argument; any
     * other dimension returns the atom's own location.
     */
    private DPoint3 getAttachmentLocation0(MolAtom attachAtom, MoleculeGraph sg_mol) {
        DPoint3 location;
        CallbackIface branchCoords = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        int dim = sg_mol.getDim();
        Object[] args = new Object [] {attachAtom, new Double(0.77)};
        if (dim == 2) {
            location = (DPoint3) branchCoords.callback("branch2d", args);
        } else if (dim == 3) {
            location = (DPoint3) branchCoords.callback("branch3d", args);
        } else {
            location = attachAtom.getLocation();
        }
        return location;
    }

    /**
     * vCrossings holds triples (outside atom, attach atom, position of the removed copy atom). Per
     * fragment of the first outside atom seen, every atom outside this group moves by the attach
     * atom position minus the recorded position, so recorded (6,0,0) with the attach atom at
     * (2,0,0) shifts the fragment by (-4,0,0).
     */
    private void setCoordsForContract(Vector vCrossings) {
        MoleculeGraph parent = getParentMolecule();
        MoleculeGraph union = parent.getGraphUnion();
        int[] fragids = union.getFragIds();
        Vector vAtomsInFragments = new Vector();
        for (int c = 0; c < vCrossings.size(); c+= 3) {
            MolAtom a1 = (MolAtom)vCrossings.elementAt(c);
            MolAtom a2 = (MolAtom)vCrossings.elementAt(c + 1);
            DPoint3 pClps = (DPoint3)vCrossings.elementAt(c + 2);
            double dx = a2.getX() - pClps.x;
            double dy = a2.getY() - pClps.y;
            double dz = a2.getZ() - pClps.z;
            int fragidx = union.indexOf(a1);
            Integer iFragid = new Integer(fragids[fragidx]);
            if (!vAtomsInFragments.contains(iFragid)) {
                vAtomsInFragments.addElement(iFragid);
                for (int k = 0; k < union.getAtomCount(); k++) {
                    MolAtom a0 = union.getAtom(k);
                    if (fragids[k] != fragids[fragidx]) {
                        continue;
                    }
                    if (sgroupGraph.contains(a0)) {
                        continue;
                    }
                    a0.setXYZ(a0.getX() + dx, a0.getY() + dy, a0.getZ() + dz);
                }
            }
        }
    }

    public final boolean isExpanded() {
        return expandedState;
    }

    /**
     * Contracts multiple repeat pattern
     */
    public final boolean contract(int options) {
        // Invisible groups are rejected before any child is touched.
        if (!isVisible()) {
            throw new IllegalArgumentException("cannot contract invisible group");
        }
        boolean update = false;
        // Unless option bit 4 is set, Expandable children are contracted before this group removes
        // its copies.
        if ((options & 4) == 0) {
            for (int c = 0; c < getChildSgroupCount(); c++) {
                Sgroup s = getChildSgroup(c);
                if (s instanceof Expandable) {
                    update = ((Expandable)s).contract(options) || update;
                }
            }
        }
        MoleculeGraph parent = getParentMolecule();
        // Only an expanded group has copies to remove; otherwise only the children's result is
        // returned.
        if (expandedState) {
            Vector vAtts = new Vector();
            Vector vBnds = new Vector();
            MolAtom a, a0;
            int numberAtomicAttach;
            // Recomputes attachAtoms from the repeating-unit atoms, once per attachment point,
            // while vBnds collects every bond from a unit atom to a non-unit atom, including bonds
            // to other copies and to outside atoms.
            for (int c1 = getAtomCount() - 1; c1 >= 0; c1--) {
                a = getAtom(c1);
                numberAtomicAttach = getRepeatingUnitAttach(a, vBnds);
                for (int k = 0; k < numberAtomicAttach; k++) {
                    vAtts.addElement(a);
                }
            }
            attachAtoms = new MolAtom[vAtts.size()];
            vAtts.copyInto(attachAtoms);
            // Crossing bonds and their inside atoms are taken before any removal; the code pairs
            // atoms[c1] with bnds[c1].
            MolBond[] bnds = findCrossingBonds();
            MolAtom[] atoms = getCrossingAtoms(bnds);

            // remove crossing, atomic attached and external crossings
            for (int c1 = 0; c1 < vBnds.size(); c1++) {
                MolBond b = (MolBond)vBnds.elementAt(c1);
                parent.removeEdge(b);

            }
            for (int c1 = 0; c1 < bnds.length; c1++) {
                parent.removeEdge(bnds[c1]);
            }

            // collect atoms collapsed to a single point with coordinates
            Vector vCrossings = new Vector();
            for (int c1 = 0; c1 < bnds.length; c1++) {
                // The group index modulo the unit size maps a copy atom to its unit position, so
                // with a 4-atom unit, index 9 gives 1; this relies on the group graph listing the
                // unit first and then each copy in the same order.
                int idx1 = (sgroupGraph.indexOf(atoms[c1]) % parentAtoms.length);
                MolAtom a1 = bnds[c1].getOtherAtom(atoms[c1]);
                MolAtom a2 = null;
                // find the attach atom to which the bond is to be attched
                for (int c2 = 0; c2 < attachAtoms.length; c2++) {
                    if (idx1 == sgroupGraph.indexOf(attachAtoms[c2])) {
                        a2 = attachAtoms[c2];
                        break;
                    }
                }
                // A crossing whose unit position matches no attach atom is dropped and not
                // rebonded.
                if (a2 != null) {
                    vCrossings.addElement(a1);
                    vCrossings.addElement(a2);
                    DPoint3 point = atoms[c1].getLocation();
                    vCrossings.addElement(point);
                }
            }
            // remove the atoms of the copies, keeping the repeating unit
            for (int c1 = getAtomCount() - 1; c1 >= 0; c1--) {
                a = getAtom(c1);
                if (isRepeatingUnitAtom(a)) {
                    continue;
                }
                removeGroupedAtom(parent, a, null);
                sgroupGraph.removeNode(c1);
                for (Sgroup parentSgroup = getParentSgroup(); parentSgroup != null; parentSgroup = parentSgroup.getParentSgroup()) {
                    parentSgroup.removeAtom(a);
                }
            }
            // Outside fragments are moved back only when the molecule has coordinates.
            if (parent.getDim() != 0) {
                setCoordsForContract(vCrossings);
            }

            MolBond b;
            // Each triple yields one bond between its attach atom and its outside atom, replacing
            // the crossing bonds removed above.
            for (int k = 0; k < vCrossings.size(); k += 3) {
                a = (MolAtom)vCrossings.elementAt(k);
                a0 = (MolAtom)vCrossings.elementAt(k + 1);
                b = new MolBond(a0, a);
                parent.add(b);
            }
            // The group is marked contracted before the superclass contract, whose result becomes
            // the returned update.
            expandedState = false;
            update = super.contract(options);
        }
        return update;
    }

    /**
     * Returns true if the state is collapsed or contracted.
     */
    public final boolean isContracted() {
        return !expandedState;
    }


    public boolean isBracketVisible() {
        return !expandedState;
    }

    /**
     * Removes the repeating unit atom at the given index.
     */
    private void removeAttachAtom(int index) {
        // Shifts later entries left over the removed slot, then copies into an array one shorter;
        // [A,B,C] with index 1 becomes [A,C], and index must be a valid position.
        int length = parentAtoms.length;
        if (index < (length - 1)) {
            System.arraycopy(parentAtoms, index + 1, parentAtoms, index, (length - 1) - index);
        }
        MolAtom newAtoms[] = new MolAtom[length - 1];
        System.arraycopy(parentAtoms, 0, newAtoms, 0, newAtoms.length);
        parentAtoms = newAtoms;
    }

    /**
     * Returns the number of attachment points (0, 1 or 2) of the specified
     * repeating unit atom. Bonds leading out of the repeating unit are
     * collected into vBonds if it is not null.
     */
    private int getRepeatingUnitAttach(MolAtom atom, Vector vBonds) {
        // Atoms outside the repeating unit never count as attachment points.
        if (!isRepeatingUnitAtom(atom)) {
            return 0;
        }
        // Attach flag 0 gives no extra connection, 3 gives two, and any other value one.
        int numExtraConnectivity = (atom.getAttach() == 0) ? 0 : ((atom.getAttach() == 3) ? 2 : 1);
        int nAtomicAttach = 0;
        // Every bond to a non-unit atom counts once, and vBonds receives it only if not already
        // present.
        for (int c2 = 0; c2 < atom.getBondCount(); c2++) {
            MolBond b = atom.getBond(c2);
            MolAtom otherAtom = b.getOtherAtom(atom);
            if (!isRepeatingUnitAtom(otherAtom)) {
                if (vBonds != null && !vBonds.contains(b)) {
                    vBonds.addElement(b);
                }
                nAtomicAttach++;
            }
        }
        // The result is the larger of the two counts capped at 2: one outward bond with flag 3
        // gives 2, and no outward bond with flag 1 gives 1.
        return ((nAtomicAttach > 1) || (numExtraConnectivity == 2)) ? 2
                : (((nAtomicAttach == 1) || (numExtraConnectivity == 1))
                ? 1
                        : 0);

    }

    /**
     * Fills the three external arrays in step: for bond i, the inside atom comes from
     * getCrossingAtoms and the outside atom is the bond's other end.
     */
    private void findExternalConnections() {
        externalBonds = this.findCrossingBonds();
        externalAttachAtomsIn = getCrossingAtoms(externalBonds);
        externalAttachAtomsOut = new MolAtom[externalBonds.length];
        for (int c1 = 0; c1 < externalBonds.length; c1++) {
            MolBond bond = externalBonds[c1];
            MolAtom atom0 = externalAttachAtomsIn[c1];
            MolAtom atom1 = bond.getOtherAtom(atom0);
            externalAttachAtomsOut[c1] = atom1;
        }
    }

    /**
     * This method checks if the specified atom belongs to the set of unit repeating atoms.
     */
    public final boolean isRepeatingUnitAtom(MolAtom a) {
        // Membership is by object identity, by a linear scan over the unit.
        for (int c1 = 0; c1 < parentAtoms.length; c1++) {
            if (a == parentAtoms[c1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of atoms in the repeating unit
     *
     */
    public final int getRepeatingUnitAtomCount() {
        return parentAtoms.length;
    }

    /**
     * Returns the atom at index of the repeating unit.
     *
     */
    public final MolAtom getRepeatingUnitAtom(int index) {
        return parentAtoms[index];
    }

    /**
     * Sets a to belong to the repeating unit pattern if aSet is true,
     * false otherwise.
     *
     */
    public final void setRepeatingUnitAtom(MolAtom a, boolean aSet) {
        // Nothing changes when the atom already has the requested membership, so the unit never
        // holds duplicates.
        if (isRepeatingUnitAtom(a) == aSet) {
            return;
        }
        if (aSet) {
            MolAtom[] newAtoms = new MolAtom[parentAtoms.length + 1];
            System.arraycopy(parentAtoms, 0, newAtoms, 0, parentAtoms.length);
            newAtoms[newAtoms.length - 1] = a;
            parentAtoms = newAtoms;
            // A new unit atom is also added to the group graph if missing; removal only drops it
            // from the unit, not from the group.
            if (!sgroupGraph.contains(a)) {
                sgroupGraph.add(a);
            }
        } else {
            parentAtoms = removeFromArray(parentAtoms, a);
        }
        // While expanded, the multiplier is recomputed with integer division: 12 group atoms over
        // 4 unit atoms give 3, and so do 13.
        if (expandedState && parentAtoms.length != 0) {
            multiplier = getAtomCount() / parentAtoms.length;
        }
    }

    /**
     * Two passes, counting the survivors and then copying them in order; every occurrence of a is
     * dropped and a new array is returned even when nothing matched.
     */
    private static final MolAtom[] removeFromArray(MolAtom[] atoms, MolAtom a) {
        int numChildren = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] != a) {
                numChildren++;
            }
        }
        MolAtom newAtoms[] = new MolAtom[numChildren];
        for (int i2 = 0, j = 0; i2 < atoms.length; i2++) {
            if (atoms[i2] != a) {
                newAtoms[j++] = atoms[i2];
            }
        }
        return newAtoms;
    }


    /**
     * @return the multiplier
     */
    public final int getMultiplier() {
        return multiplier;
    }



    /**
     * @param multiplier the multiplier to set
     */
    public final void setMultiplier(int multiplier) {
        // Only the stored count changes; the molecule is not re-expanded or contracted here.
        if (multiplier < 1) {
            throw new IllegalArgumentException("Invalid multiple group multiplier " + multiplier);
        }
        this.multiplier = multiplier;
    }

    /**
     * @param atomIdx reference atom's index
     */
    public final void setAtom(int atomIdx, MolAtom a) {
        // The old atom is read before super.setAtom replaces it, so repeating-unit entries
        // pointing at it can be redirected afterwards.
        MolAtom oldAtom = sgroupGraph.getAtom(atomIdx);
        super.setAtom(atomIdx, a);
        sgroupGraph.setNode(atomIdx, a);
        for (int i = 0; i < parentAtoms.length; i++) {
            if (parentAtoms[i] == oldAtom) {
                parentAtoms[i] = a;
            }
        }
    }

    public final void removeAtom(MolAtom atom) {
        super.removeAtom(atom);
        // Also drops the atom from the repeating unit, which recomputes the multiplier while the
        // group is expanded.
        setRepeatingUnitAtom(atom, false);
    }

    public final void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        // Each array is checked for null first, as the external arrays are null outside an
        // expansion.
        if (parentAtoms != null) {
            for (int i = 0; i < parentAtoms.length; i++) {
                if (parentAtoms[i] == oldAtom) {
                    parentAtoms[i] = newAtom;
                }
            }
        }
        if (attachAtoms != null) {
            for (int i = 0; i < attachAtoms.length; i++) {
                if (attachAtoms[i] == oldAtom) {
                    attachAtoms[i] = newAtom;
                }
            }
        }
        if (externalAttachAtomsIn != null) {
            for (int i = 0; i < externalAttachAtomsIn.length; i++) {
                if (externalAttachAtomsIn[i] == oldAtom) {
                    externalAttachAtomsIn[i] = newAtom;
                }
            }
        }
        super.replaceAtom(oldAtom, newAtom);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes version byte, multiplier, unit size and atoms, attach count and indices, then the
        // expanded flag; readObject reads in the same order.
        out.writeByte(0); // VERSION=0
        out.writeInt(multiplier);
        out.writeInt(parentAtoms.length);
        for (int i = 0; i < parentAtoms.length; i++) {
            out.writeObject(parentAtoms[i]);
        }
        // attach atoms are written as indices into the parentAtoms array
        out.writeInt(attachAtoms.length);
        for (int i = 0; i < attachAtoms.length; i++) {
            MolAtom a = attachAtoms[i];
            // An attach atom is written as the index of its first identical unit atom.
            for (int j = 0; j < parentAtoms.length; j++) {
                if (parentAtoms[j] == a) {
                    out.writeInt(j);
                    break;
                }
            }
        }
        out.writeBoolean(expandedState);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int VERSION = in.readByte();
        // Version bytes above 0 are refused with IOException.
        if (VERSION > 0) {
            throw new IOException("Cannot deserialize multiple Sgroup with future version (" + VERSION + ")");
        }
        multiplier = in.readInt();
        int len0 = in.readInt();
        parentAtoms = new MolAtom[len0];
        for (int i = 0; i < len0; i++) {
            parentAtoms[i] = (MolAtom)in.readObject();
        }
        int len1 = in.readInt();
        attachAtoms = new MolAtom[len1];
        for (int i = 0; i < len1; i++) {
            // Each index is resolved against the unit array read just above, so attach atoms are
            // the same objects as the matching unit atoms.
            int sgrpPartIdx = in.readInt();
            attachAtoms[i] = parentAtoms[sgrpPartIdx];
        }
        expandedState = in.readBoolean();
    }
}
