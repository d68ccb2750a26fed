package beldetia.struc.sgroup;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The <code>SgroupAtom</code> class represents the superatom of a molecular
 * S group. Normally this class should not be instantiated directly.
 */
public class SgroupAtom extends MolAtom {

    private static final long serialVersionUID = -3185634359981637075L;

    transient SuperatomSgroup sgroup;


    /**
     * Constructs a new S group superatom of the specified S group.
     */
    public SgroupAtom(SuperatomSgroup sgroup) {
        super(116);
        this.sgroup = sgroup;
    }


    /**
     * Returns the S group of this superatom.
     */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }


    /**
     * Returns the subscript, with each run of digits following a non-digit
     * character wrapped in <code>_{...}</code>.
     */
    @Override
    public String getAtomSymbol(int lang, int mode, int[] map, CTransform3D tm) {
        // Example: "CH2CH3" becomes "CH_{2}CH_{3}". A digit run at the start is not wrapped, so
        // "2Cl" is returned unchanged.
        String subscript = sgroup.getSubscript();

        // The buffer is created only at the first wrapped run, seeded with the characters before
        // it; until then characters are not copied.
        StringBuffer sb = null;
        boolean subscriptNum = false;
        char curr;

        for (int i = 0; i < subscript.length(); i++) {

            curr = subscript.charAt(i);
            if (Character.isDigit(curr)) {

                // A run opens only when the previous character is not a digit, so later digits of
                // the same run such as "12" stay inside one brace pair.
                if (i > 0 && !Character.isDigit(subscript.charAt(i - 1))) {
                    subscriptNum = true;
                    if (sb == null) {
                        sb = new StringBuffer(subscript.substring(0, i));
                    }
                    sb.append("_{");
                }

            } else if (subscriptNum) {
                subscriptNum = false;
                sb.append('}');
            }

            if (sb != null) {
                sb.append(curr);
            }
        }

        // Closes a run that reaches the end of the string.
        if (subscriptNum) {
            sb.append('}');
        }

        // If no run was wrapped, the original subscript is returned.
        return sb != null ? sb.toString() : subscript;
    }


    /**
     * Removes a connection specified by its index. The caller must make sure
     * that the corresponding attachment atom is removed.
     */
    void removeConnection(int i) {
        // Unlike removeEdge(), this leaves the S group attachment atoms untouched, which is why
        // the caller must remove the matching one.
        super.removeEdge(i);
    }


    /**
     * Deep-clones a superatom.
     */
    @Override
    public Object clone() {
        SgroupAtom mol = new SgroupAtom(sgroup);
        mol.xCoordinate = xCoordinate;
        mol.yCoordinate = yCoordinate;
        mol.zCoordinate = zCoordinate;
        copy(mol);
        return mol;
    }


    /**
     * Overrides <code>CNode.copy()</code> to give the other superatom a clone
     * of the S group, with the other atom set as its superatom.
     */
    @Override
    protected void copy(CNode other) {
        super.copy(other);
        if (other instanceof SgroupAtom) {
            SgroupAtom a = (SgroupAtom) other;
            // The other atom gets its own cloned S group and becomes its superatom, so the two
            // atoms never share S group state.
            a.sgroup = (SuperatomSgroup) sgroup.cloneSgroup(null, null);
            a.sgroup.superAtom = a;
        }
    }


    /**
     * Clones a superatom so that the clone and the original points to the same
     * superatom Sgroup object.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        SgroupAtom mol = new SgroupAtom(sgroup);
        mol.xCoordinate = xCoordinate;
        mol.yCoordinate = yCoordinate;
        mol.zCoordinate = zCoordinate;
        copyFromSgroupCopy(mol);
        return mol;
    }


    /**
     * Calls the appropriate <code>transform()</code> method of <code>tm</code>
     * for the superatom's coordinates and transforms the S group storing the
     * bracket coordinates.
     */
    @Override
    public void transform(CTransform3D tm, boolean doCimpute3D) {
        super.transform(tm, doCimpute3D);
        // The S group graph is transformed too, so the bracket coordinates move with the
        // superatom.
        sgroup.getSgroupGraph().transform(tm, doCimpute3D);
    }


    /**
     * Copies the data member values to the other atom, which then shares
     * this atom's S group.
     */
    protected void copyFromSgroupCopy(SgroupAtom other) {
        super.copy(other);
        // Unlike copy(), the S group is not cloned, so changes through either atom affect both.
        other.sgroup = sgroup; // reference to the same S group
    }


    /**
     * Adds a connecting edge to the superatom and assigns a free attachment
     * atom of the S group to the new connection.
     *
     * @throws RuntimeException if no free attachment atom is available
     */
    @Override
    protected void add(CEdge edge) {
        // A superatom with an empty S group connects like a plain atom, with no attachment atom
        // assigned.
        if (sgroup.getAtomCount() == 0) {
            super.add(edge);
            return;
        }

        int index = indexOf(edge);
        // An edge that is already connected is ignored, so no second attachment atom is assigned.
        if (index >= 0) {
            return;
        }

        int n = getEdgeCount();
        MolAtom[] legalFreeAtoms = sgroup.getFreeLegalAttachAtoms();
        if (legalFreeAtoms.length == 0) {
            MolAtom[] allAtoms = sgroup.getAttachAtoms();
            if (allAtoms.length != 0) {
                // fall back to attachment atoms not bound to either end of the edge
                MolAtom[] tmp = new MolAtom[allAtoms.length];
                int m = 0;
                for (int i = 0; i < allAtoms.length; i++) {
                    MolAtom atom = allAtoms[i];
                    if (atom.isBoundTo(edge.getNode1()) || atom.isBoundTo(edge.getNode2())) {
                        continue;
                    }
                    tmp[m++] = atom;
                }

                legalFreeAtoms = new MolAtom[m];
                System.arraycopy(tmp, 0, legalFreeAtoms, 0, m);
            }
        }
        // Throwing before super.add() leaves the edge unconnected when no attachment atom can
        // serve it.
        if (legalFreeAtoms.length == 0) {
            throw new RuntimeException("Cannot add more than "
                    + n + " edges to " + this);
        }

        super.add(edge);

        // Comparing counts detects an add refused by the superclass, so no attachment atom is
        // assigned without an edge.
        if (n == getEdgeCount()) {
            // the edge was not added
            return;
        }

        // ai is the attach value on the other side of the edge, which is used below to pick this
        // side's atom.
        MolAtom atom = (MolAtom) edge.getOtherNode(this);
        int ai = -1;

        if (atom instanceof SgroupAtom) {
            SgroupAtom otherSgAtom = (SgroupAtom) atom;
            SuperatomSgroup otherSg = otherSgAtom.getSgroup();

            ai = otherSgAtom.getAttach(edge);
            if (ai < 0) {
                MolAtom[] attachAtoms = otherSg.getFreeLegalAttachAtoms();
                // If the other superatom has not assigned an atom to this edge yet, its first free
                // legal atom, if any, stands in for the value it will get.
                if (attachAtoms.length > 0) {
                    ai = attachAtoms[0].getAttach();
                }
            }
        } else {
            ai = atom.getAttach();
        }
        // prefer an attachment atom whose attach value differs from the other side's
        for (int i = 0; i < legalFreeAtoms.length; i++) {
            if (legalFreeAtoms[i].getAttach() != ai) {
                sgroup.addAttachAtom(legalFreeAtoms[i]);
                return;
            }
        }
        sgroup.addAttachAtom(legalFreeAtoms[0]);
    }


    /**
     * Returns the attach value of the S group attach atom that defines the
     * specified connectivity edge.
     *
     * @return <code>-1</code>, if the edge is not connected to this superatom.
     */
    private int getAttach(CEdge edge) {

        int i = indexOf(edge);
        if (i >= 0) {
            // Relies on edge i matching attachAtoms[i]; add() and removeEdge() keep these indices
            // in step.
            return sgroup.attachAtoms[i].getAttach();
        }
        return -1;
    }


    /**
     * Called when a connection is removed at graph transform. Removes the
     * connected attach atom of the S group.
     */
    @Override
    protected void removeEdge(int i) {
        // The edge and its attachment atom are removed at the same index, so later edges and
        // attachment atoms stay aligned.
        super.removeEdge(i);
        sgroup.removeAttachAtom(i);
    }


    /**
     * Binds atoms to be externally connected the S group at the same indices
     * in the graph of the parent supergraph.
     */
    void bind(MolAtom[] rootAtoms, MolBond[] rootBonds) {

        for (int i = 0; i < rootBonds.length; i++) {
            MolBond bond = rootBonds[i];
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            // The bond end found in rootAtoms is moved to this superatom. If neither end is in
            // rootAtoms, node 2 is replaced.
            int i1 = arrayIndexOf(atom1, rootAtoms);
            if (i1 >= 0) {
                setNode1(bond, this);
            } else {
                setNode2(bond, this);
            }
            // super.add() is used so that no attachment atom is assigned here.
            super.add(bond);
        }
    }


    /**
     * Unbinds atoms to be externally connected the S group at the same indices
     * in the graph of the parent supergraph.
     */
    MolBond[] unbind(MolAtom[] rootAtoms) {

        MolBond[] bonds = new MolBond[getEdgeCount()];

        for (int i = 0; i < bonds.length; i++) {
            MolBond bond = (MolBond) getEdge(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            // Edge i is reconnected to rootAtoms[i], so rootAtoms must hold at least
            // getEdgeCount() atoms in edge order.
            MolAtom atom = rootAtoms[i];

            if (atom1 == this) {
                setNode1(bond, atom);
            } else {
                setNode2(bond, atom);
            }
            bonds[i] = bond;
        }

        return bonds;
    }


    protected static void setNode1(CEdge edge, CNode node) {
        CNode.setNode1(edge, node);
    }


    protected static void setNode2(CEdge edge, CNode node) {
        CNode.setNode2(edge, node);
    }


    /**
     * Removes all edges of the superatom.
     */
    @Override
    protected void removeAllEdges() {
        super.removeAllEdges();
    }


    /**
     * Returns the number of atoms of the S group subgraph.
     */
    @Override
    protected int countAllAtoms() {
        return sgroup.countAllAtoms();
    }


    /**
     * Returns the index of a <code>MolAtom</code> object in the
     * specified array.
     */
    private static int arrayIndexOf(MolAtom atom, MolAtom[] atoms) {

        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atom) {
                return i;
            }
        }
        return -1;
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The leading byte is the format version. readObject() rejects any value above 0.
        oos.writeByte(0);
        // sgroup is transient, so it is written here explicitly.
        oos.writeObject(sgroup);
    }


    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize Sgroup superatom with future version (" + version + ")");
        }

        sgroup = (SuperatomSgroup) ois.readObject();
    }

}
