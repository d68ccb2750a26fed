package beldetia.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.util.ArrayTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Graph representation of one molecule.
 */

public class MoleculeGraph extends CGraph implements StereoConstants {

    private static final long serialVersionUID = -4663655945908176002L;

    public static final int AROM_BELDETIA = 0;
    public static final int AROM_DAYLIGHT = 1;

    public static final String INVALID_LINKNODE_MESSAGE = "Link node "
            + "cannot be created from the specified configuration!";

    transient MDocument parentDocument = null;

    /* flags operations */
    protected static final int DIM_MASK = 3;
    private static final int ABS_STEREO_FLAG = 4;
    private static final int MULTICHIRAL_FLAG = 8;

    /** Recalculate stereo information during cleanup. */
    public static final int RMCLEANUP_STEREO = 2;
    /** Add to GRINV algorithm: do not use hydrogens in canonicalization */
    public static final int GRINV_NOHYDROGEN = 1;
    /** Add to GRINV algorithm: use stereo information in canonicalization */
    public static final int GRINV_STEREO = 2;
    /** Add to GRINV algorithm: revert to old algorithm. */
    public static final int GRINV_OLDSTEREO = 4;
    /** Mask to filter GRINV options */
    public static final int GRINV_VALUE_OPTIONS = GRINV_NOHYDROGEN | GRINV_STEREO | GRINV_OLDSTEREO;
    /** Add to GRINV algorithm: do not cache results. */
    public static final int GRINV_DONT_STORE = 8;

    /** Remove the cached graph invariant module */
    public static final int CACHE_REMOVE_GRINVMODULE = 2;
    /** Remove parity information considering GRINV/stereo modifications */
    public static final int CACHE_REMOVE_PARITYMODULE = 4;
    /** Remove aromatize information considering GRINV/stereo modifications */
    public static final int CACHE_REMOVE_AROMATAMODULE = 8;
    /** Remove SSSR information considering GRINV/stereo modifications */
    public static final int CACHE_REMOVE_SSSRMODULE = 16 | CACHE_REMOVE_GRINVMODULE;
    private transient MarvinModule grinvModule = null;
    /* graphics */
    protected transient double orix, oriy, oriz;
    protected transient int flags = RMCLEANUP_STEREO;
    //TODO: try to replace this with MULTICHIRAL_FLAG
    protected transient boolean isMultiChiral;
    private transient MarvinModule parityModule = null;
    private transient CallbackIface aromataModule = null;
    private transient int aromaticRings[][] = null;
    private transient int nonAromaticRings[][] = null;
    private transient CallbackIface sssrModule = null;
    private transient int sssrBondSet[] = null;
    /* molecular properties */
    private transient ElementalAnalyser elemanal;
    private transient int[] lonePairCounts = null;
    private transient long lonePairCountsGrinvCC = 0;

    /**
     * copy constructor.
     * @param mg source graph
     */
    public MoleculeGraph(final MoleculeGraph mg,
            final int initNodeCapacity, final int initEdgeCapacity) {
        super(mg, initNodeCapacity, initEdgeCapacity);
        if (mg != null) {
            this.setLocation(mg.getLocation());
        }
    }

    public MoleculeGraph(final MoleculeGraph mg) {
        this(mg, 32, 32);
    }

    public MoleculeGraph() {
        this(null);
    }

    public MDocument getDocument() {
        return parentDocument;
    }

    /**
     * set the structure dimension (0, 2 or 3) for the molecule.
     * When the dimension is set to 0, the stereo flags are recalculated from the old coordinates.
     */
    public void setDim(final int dim) {
        // Going to 0D discards the coordinates as a stereo source, so cis/trans and parity must be
        // frozen into flags first. Nothing is done when there are no bonds or no atoms.
        if (dim == 0 && (this.getBondCount() > 0) && (this.getAtomCount() > 0)) {
            /* store the stereo flags of the bonds before the coordinates lose their meaning */
            int[][] btab = this.getBtab();
            int[][] ctab = this.getCtab();
            for (int i = 0; i < this.getBondCount(); ++i) {
                MolBond b = this.getBond(i);
                int f = 0;
                if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
                    // Bits 0xe0 hold the cis/trans stereo of a bond. When both 0x20 and 0x40 are
                    // set, the bond is explicitly unspecified and is left alone.
                    f = b.getFlags() & 0xe0;
                    if ((f & 0x60) != 0x60) { // if not explicitly unspecified
                        int iCt1 = this.indexOf(b.getNode1());
                        int iCt4 = this.indexOf(b.getNode2());
                        if (canBeCTNode(this.getAtom(iCt1), ctab[iCt1], btab[iCt1], iCt4, false) &&
                                canBeCTNode(this.getAtom(iCt4), ctab[iCt4], btab[iCt4], iCt1, false)) {
                            // From 2D or 3D the cis/trans value is computed from the coordinates.
                            // A wiggly neighbour or a degenerate geometry marks the bond as 0xe0,
                            // which means unspecified.
                            if (this.getDim() != 0) {
                                /* 2D or 3D molecule becomes 0D, cis/trans calculated from the coordinates */
                                if (hasBondWigglyNeighbour(b) || isDegenerateCTBond(b)) {
                                    f = 0xe0;
                                } else {
                                    int stereo = b.calcStereo2();
                                    // Bit 0x80 is kept from the old flags while the computed
                                    // cis/trans case replaces the rest.
                                    f = (f & 0x80) | stereo;
                                }
                            }
                        } else { // not a valid cis/trans bond
                            // A bond that is already 0D but can no longer be cis/trans has its
                            // stereo cleared.
                            if (this.getDim() == 0) {
                                f = 0; // de-stereolize invalid bond
                            }
                        }
                    }
                    b.setFlags(f, 0xe0);
                }
            }
            // The atom parity is read from the coordinates before the dimension bits change,
            // because getParity depends on getDim.
            if (this.getDim() != 0) { // old dim is 2 or 3
                /* set stereo flags of atoms to their parity, or to 0 if they cannot be stereo centers */
                for (int i = 0; i < this.getAtomCount(); ++i) {
                    MolAtom a = this.getAtom(i);
                    int b = a.getEdgeCount();
                    // Only atoms with three bonds plus one implicit H, or with four or more bonds,
                    // keep a parity in bits 0x70. All others are cleared.
                    if (b == 3 && a.getImplicitHcount() == 1 || b >= 4) {
                        int parity = this.getParity(i); // to update stereo data
                        a.setFlags(parity, 0x70);
                    } else {
                        a.setFlags(0, 0x70);
                    }
                }
            }
        }
        // Only the low two bits hold the dimension, so values such as 4 wrap to 0. The other flag
        // bits are preserved.
        flags = (flags & ~DIM_MASK) | (dim & DIM_MASK);
        // A dimension change alters how stereo is derived, so cached invariants in the parent
        // graphs are reset.
        resetGrinvInParents();
    }

    /**
     * get the dimension of the structure.
     *
     * @return 0:none/connection table 2:structure is is two-dimensional 3:structure is three-dimensional
     */
    public int getDim() {
        return flags & DIM_MASK;
    }


    public boolean isAbsStereo() {
        return (flags & ABS_STEREO_FLAG) != 0;
    }

    public void setAbsStereo(final boolean as) {
        if (as) {
            flags |= ABS_STEREO_FLAG;
        } else {
            flags &= ~ABS_STEREO_FLAG;
        }
    }

    /**
     * resets graph to contain nothing.
     */
    public void clear() {
        // Clearing replaces the node array, so callers must not keep indices into the old one.
        nodes = new CNode[32];
        nodeCount = 0;
        clearForImport(null);
    }

    /**
     * prepare graph for import another graph.
     * Edges, cached tables and graph properties are reset, the nodes are kept.
     * @param importMode import mode
     */
    public void clearForImport(String importMode) {
        edges = new CEdge[32];
        edgeCount = 0;

        ctab = null;
        btab = null;
        fragIds = null;
        nFrags = 0;

        // Bumping grinvCC invalidates every cache keyed on it: aromatic rings, SSSR, parity and
        // lone pairs.
        incGrinvCC();
        orix = 0;
        oriy = 0;
        oriz = 0;
        flags = RMCLEANUP_STEREO;
        aromataModule = null;
        aromaticRings = null;
        nonAromaticRings = null;
        lonePairCounts = null;
        lonePairCountsGrinvCC = 0;
    }

    /**
     * Remove the specified atom from the graph.
     *
     * @param node node to be removed
     * @param options options used of removing
     */
    @Override
    public void removeNode(final CNode node, final int options) {
        final int iNode = indexOf(node);
        if (iNode >= 0) {
            removeNode0(iNode, options);
        }
    }

    @Override
    public void removeNode(final int iNode, final int options) {
        removeNode0(iNode, options);
    }

    private void removeNode0(final int iNode, final int options) {
        MolAtom hAtom = getAtom(iNode);
        // A hydrogen with a neighbour is removed through removeH in 0D and 2D, so stereo on the
        // main atom can be preserved. In 3D the coordinates already carry the stereo.
        if (hAtom.getAtno() == 1 && hAtom.getEdgeCount() != 0) {
            final MolAtom mainAtom = (MolAtom) hAtom.getLigand(0);
            // The implicit H count is read before removal, so option bit 1 restores the valence as
            // that count plus one.
            final int orig = mainAtom.getImplicitHcount();
            if (getDim() < 3) {
                removeH(iNode, options);
            } else {
                super.removeNode(iNode, options);
            }
            if ((options & 1) != 0) {
                // fix valence
                mainAtom.setImplicitHcount(orig + 1);
            }
        } else {
            super.removeNode(iNode, options);
        }
        // The atom is also dropped from the document's graphics objects, otherwise they would keep
        // a reference to a removed atom.
        if (parentDocument != null) {
            parentDocument.removeAtom(hAtom);
        }
    }

    /**
     * Set the setSeqs of the contained atoms to the given value.
     * Performs the operations on the graphunion also!
     */
    public final void setAtomSetSeqs(final int value) {
        final MoleculeGraph mg = this.getGraphUnion();
        for (int i = mg.getAtomCount() - 1; 0 <= i; --i) {
            mg.getAtom(i).setSetSeq(value);
        }
    }

    /**
     * Set the setSeq of each bond to the given value.
     * Performs the operations on the graphunion also!
     */
    public final void setBondSetSeqs(final int value) {
        final MoleculeGraph mg = this.getGraphUnion();
        for (int i = mg.getBondCount() - 1; 0 <= i; --i) {
            mg.getBond(i).setSetSeq(value);
        }
    }

    /**
     * set atom set sequences.
     */
    public final void setSetSeqs(final int value) {
        setAtomSetSeqs(value);
    }

    private MarvinModule getGrinvModule() {
        MarvinModule m = grinvModule;
        if (m == null) {
            m = (MarvinModule) MarvinModule.load(
                    "GraphInvariants", null);
            grinvModule = m;
        }
        return m;
    }

    /**
     * Complete add and del hydrogens permittedly with stereo informations.
     *
     * @param add true add, false del
     * @return true successfully finished, otherwise false
     */
    public boolean hydrogenize(final boolean add) {
        // Option 33 is passed for full hydrogenisation.
        return callHydrogenize(add ? "add" : "rm", 33);
    }

    /**
     * Add explicit lone pairs to the molecule.
     */
    public void addExplicitLonePairs() {
        callHydrogenize("addLP", 0);
    }

    /**
     * Remove explicit lone pairs to the molecule.
     */
    public void removeExplicitLonePairs() {
        callHydrogenize("rmLP", 0);
    }

    /**
     * Make hydrogen nodes implicit and calculate chirality for heavy atoms
     * @param options hydrogenize options
     */
    public void implicitizeHydrogens(int options) {
         callHydrogenize("rm", options);
    }

    private boolean callHydrogenize(String operation, int options) {
        CallbackIface m = null;
        try {
            m = (CallbackIface) MarvinModule.load("Hydrogenize", null);
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (m != null) {
            // A non-null return from the callback means success. If the module fails to load, the
            // result is false.
            Object retval = m.callback(operation, new Object[]{this, new Integer(options)});
            return retval != null;
        } else {
            return false;
        }
    }

    /**
     * return grinv array by using stereochemistry for canonicalization.
     *
     * @param grinv array which will be completed with numbers. If grinv is null then the method returns
     * with the number of different atom kinds.
     * @return the number of different atom kinds
     */
    public int getGrinv(final int[] grinv) {
        // With no cached grinv, the stored grinvOptions are used, so a previous options choice is
        // kept.
        if (this.grinv == null) {
            return getGrinv(grinv, this.grinvOptions);
        }
        if (grinv != null) {
            System.arraycopy(this.grinv, 0, grinv, 0, this.grinv.length);
        }
        return nGrinv;
    }

    /**
     * return grinv array by using stereochemistry for the canonicalization.
     * If stereo==true the return grinv is "deeper" than if stereo==false.
     *
     * @param grinv array which will be completed with numbers. If grinv is null then the method returns
     * with the number of different atom kinds.
     * @param stereo true:use stereochemistry in canonicalization false: do not use stereochemistry
     * @return the number of different atom kinds ( nGrinv )
     */
    public int getGrinv(final int[] grinv, final boolean stereo) {
        return getGrinv(grinv, stereo ? GRINV_OLDSTEREO : 0);
    }

    /**
     * return grinv array by using the given alg options for canonicalization.
     * If GraphInvariants options GRINV_STEREO is set the return grinv is "deeper" than if stereo not set.
     *
     * @param grinv array which will be completed with numbers. If grinv is null then the method returns
     * with the number of found different atom kinds.
     * @param grinvOptions GraphInvariants options to be used, see GRINV_XXX option constants
     * @return the number of different atom kinds ( nGrinv )
     */
    public int getGrinv(final int[] grinv, final int grinvOptions) {
        // The cached grinv is reused only when the value-affecting options (no-H, stereo,
        // old-stereo) match. GRINV_DONT_STORE does not take part in the comparison.
        if (this.grinv != null &&
                (this.grinvOptions & GRINV_VALUE_OPTIONS) == (grinvOptions & GRINV_VALUE_OPTIONS)) {
            if (grinv != null) {
                System.arraycopy(this.grinv, 0, grinv, 0, this.grinv.length);
            }
            return nGrinv;
        }
        // The caller's array is filled directly when one is given, so it must hold at least
        // getNodeCount() entries.
        int[] array =
                grinv != null ? grinv : new int[getNodeCount()];
        final MarvinModule m = getGrinvModule();
        final int retval = ((Integer) m.modfunc(
                new Object[]{this, array, new Integer(grinvOptions)})).intValue();
        // With GRINV_DONT_STORE, the result is returned without replacing the cached grinv or its
        // options.
        if ((grinvOptions & GRINV_DONT_STORE) == 0) {
            if (this.grinv == null) {
                this.grinv = new int[getNodeCount()];
            }
            System.arraycopy(array, 0, this.grinv, 0, this.grinv.length);
            this.grinvOptions = grinvOptions;
            this.nGrinv = retval;
        }
        return retval;
    }

    /**
     * Calculate the grinv array for this graph when explicit hydrogen atoms are not counted.
     * @param grinv array to be filled; removed hydrogen atoms get -1
     * @return The group invariant for dehydrogenized graph.
     */
    public int calcDehydrogenizedGrinv(int[] grinv) {
        MoleculeGraph mg = createDehydrogenizedReadOnlyGraph();
        int[] mgGrinv = new int[mg.getNodeCount()];
        int retval = mg.getGrinv(mgGrinv);
        // mgGrinv is indexed in the order of the non-hydrogen atoms. This works because
        // createDehydrogenizedReadOnlyGraph adds atoms in the same order and with the same filter,
        // namely an ordinary H with atno 1 and massno 0.
        int offset = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (a.getAtno() == 1 && a.getMassno() == 0) {
                grinv[i] = -1;
            } else {
                grinv[i] = mgGrinv[offset++];
            }
        }
        return retval;
    }

    /**
     * @return newly cerated dehydrogenized copy of this MolecuGraph.
     */
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph mol2 = new MoleculeGraph();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            // Isotopic hydrogens, those with a nonzero mass number, are kept as heavy atoms. A
            // bond is copied only when neither end is an ordinary hydrogen.
            if (a.getAtno() != 1 || a.getMassno() != 0) {
                mol2.addNodeWithoutChangingIt(a);
            }
        }
        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if ((a1.getAtno() != 1 || a1.getMassno() != 0) && (a2.getAtno() != 1 || a2.getMassno() != 0)) {
                mol2.addEdgeWithoutChangingIt(b);
            }
        }
        return mol2;
    }

    protected void fuse0(final CGraph same) {
        if (same instanceof MoleculeGraph) {
            updateDim((MoleculeGraph) same);
        }
        super.fuse0(same);
    }

    protected final void updateDim(final MoleculeGraph same) {
        /* update dimension */
        final int sameDim = same.getDim();
        // Fusing never lowers the dimension; it only raises it to the higher of the two.
        if (sameDim > this.getDim()) {
            this.setDim(sameDim);
        }
    }

    public void mergeNodes(final CNode a1, final CNode a2) {
        super.mergeNodes(a1, a2);
        MDocument document = getDocument();
        if (document != null && a1 instanceof MolAtom && a2 instanceof MolAtom) {
            document.replaceAtomInGraphicsObjects((MolAtom) a2, (MolAtom) a1);
        }
    }

    /**
     * validates the valence of all atoms in the molecule.
     */
    public void valenceCheck() {
        final MoleculeGraph mg = this.getGraphUnion();
        for (int i = 0; i < mg.getAtomCount(); ++i) {
            mg.getAtom(i).valenceCheck();
        }
    }

    /**
     * validates the valence of atoms in the vector named atoms and their neighbours.
     * If the atoms is null than validate all atoms.
     */
    public void valenceCheck(final Vector atoms) {
        if (atoms == null) {
            this.valenceCheck();
        } else {
            // done prevents re-checking neighbours that are shared between the given atoms.
            final Vector done = new Vector();
            for (int j = 0; j < atoms.size(); ++j) {
                MolAtom a = (MolAtom) atoms.elementAt(j);
                a.valenceCheck();
                done.addElement(a);
                for (int i = a.getEdgeCount() - 1; 0 <= i; --i) {
                    MolAtom b = (MolAtom) a.getLigand(i);
                    if (b != null) {
                        if (!done.contains(b) && !atoms.contains(b)) {
                            b.valenceCheck();
                            done.addElement(b);
                        }
                    }
                }
            }
        }
    }

    public void qpropCheck(final Vector atoms) {
        if (atoms == null) {
            for (int i = 0; i < nodeCount; ++i) {
                ((MolAtom) nodes[i]).qpropCheck();
            }
        } else {
            for (int i = 0; i < atoms.size(); ++i) {
                MolAtom mAtom = ((MolAtom) atoms.elementAt(i));
                mAtom.qpropCheck();
            }
        }
    }

    ////////////////////////  SUBGRAPHS  ///////////////////////////////////

    /**
     * determines if the structure encoded by the specified MoleculeGraph is a subgraph
     * of this <code>MoleculeGraph</code>.
     */
    public final boolean contains(final CGraph g) {
        final CGraph g2 = (g instanceof MoleculeGraph) ?
                ((MoleculeGraph) g).getGraphUnion() : g;
        return super.contains(g2);
    }

    /**
     * determines if the structure represented by the specified CGraph is similar
     * to the structure represented by this <code>CGraph</code>.
     *
     * @return <code>true</code>   if the structure is similar to this graph
     *         <code>false</code>  otherwise
     */
    public boolean isSimilarTo(final CGraph mg) {
        if (!(mg instanceof MoleculeGraph)) {
            return false;
        }
        final MoleculeGraph mg1 = this.getGraphUnion();
        final MoleculeGraph mg2 = ((MoleculeGraph) mg).getGraphUnion();
        // A subclass whose union differs delegates to the union, so the comparison is between the
        // full structures.
        return (mg1 == this) ? super.isSimilarTo(mg2) : mg1.isSimilarTo(mg2);
    }

    ////////////////////////  ATOMS  ///////////////////////////////////

    /**
     * determines if the structure represented by this <code>MoleculeGraph</code>
     * is an atom.
     */
    public boolean isAtom() {
        return getNodeCount() == 1;
    }

    /**
     * determines if the structure represented by this <code>MoleculeGraph</code>
     * is an bond: a pair of atom nodes with one edge.
     */
    public boolean isBond() {
        if (getEdgeCount() == 1) {
            if (getNodeCount() == 0) {
                return true;
            } else if (getNodeCount() == 2) {
                final MolAtom a1 = getAtom(0);
                final MolAtom a2 = getAtom(1);
                final int n1 = a1.getAtno();
                final int n2 = a2.getAtno();
                final int h1 = a1.getImplicitHcount();
                final int h2 = a2.getImplicitHcount();
                // A two-atom graph counts as a bond only when both atoms are the same element,
                // either atno 0 or 6, with no implicit H and no query properties. One edge with no
                // nodes also counts.
                if (n1 == n2 && (n1 == 0 || n1 == 6) &&
                        h1 == 0 && h2 == 0 &&
                        !a1.hasQProps() && !a2.hasQProps()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * return the number of nodes in this structure record.
     */
    public final int getAtomCount() {
        return getNodeCount();
    }

    /**
     * return a particular <code>MolAtom</code> from this <code>MoleculeGraph</code>.
     */
    public MolAtom getAtom(final int i) {
        return (MolAtom) getNode(i);
    }

    /**
     * return the number of bonds in this structure record.
     */
    public final int getBondCount() {
        return getEdgeCount();
    }

    /**
     * return a particular <code>MolBond</code> from this <code>MoleculeGraph</code>.
     */
    public MolBond getBond(final int i) {
        return (MolBond) getEdge(i);
    }

    /**
     * return the atoms in an array which belong to this structure.
     */
    public MolAtom[] getAtomArray() {
        final MoleculeGraph mg = getGraphUnion();
        final MolAtom[] atoms = new MolAtom[mg.getAtomCount()];
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = mg.getAtom(i);
        }
        return atoms;
    }

    /**
     * return the edges in an array which belong to this structure.
     * Similar to superclass CGraph method except that this version returns MolBonds instead of CEdges.
     */
    public final CEdge[] getEdgeArray() {
        return getBondArray();
    }

    /**
     * return the bonds in an array which belong to this structure.
     */
    public MolBond[] getBondArray() {
        final MoleculeGraph mg = getGraphUnion();
        final MolBond[] bonds = new MolBond[mg.getBondCount()];
        for (int i = 0; i < bonds.length; ++i) {
            bonds[i] = mg.getBond(i);
        }
        return bonds;
    }

    ////////////////////////  2D/3D STRUCTURE  ///////////////////////////////////

    /**
     * calculate the geometric center of this fragment.
     */
    public void calcCenter(final DPoint3 out) {
        double x = 0.0, y = 0.0, z = 0.0;
        final MoleculeGraph mg = getGraphUnion();
        final int nAtoms = mg.getNodeCount();
        for (int i = 0; i < nAtoms; ++i) {
            MolAtom atom = mg.getAtom(i);
            x += atom.xCoordinate;
            y += atom.yCoordinate;
            z += atom.zCoordinate;
        }
        // An empty graph places the centre at the origin rather than dividing by zero.
        if (nAtoms != 0) {
            out.x = x / nAtoms;
            out.y = y / nAtoms;
            out.z = z / nAtoms;
        } else {
            out.x = out.y = out.z = 0.0;
        }
    }

    /**
     * calculate the center of the atoms' outer rectangle of this fragment.
     */
    public void calcOutRectCenter(final DPoint3 out) {
        int rAtoms = 0;
        double maxX = 0, minX = 0;
        double minY = 0, maxY = 0;
        double minZ = 0, maxZ = 0;
        // The scan runs from the last atom. The first atom visited seeds the bounds, and the
        // output is rewritten on every step. With no atoms, out is left untouched.
        for (int i = (this.getNodeCount() - 1); i >= 0; i--) {
            MolAtom atom = this.getAtom(i);
            if (i == (this.getNodeCount() - 1)) {
                maxX = minX = atom.getX();
                maxY = minY = atom.getY();
                maxZ = minZ = atom.getZ();
                rAtoms++;
            } else {
                if (atom.getX() < minX) {
                    minX = atom.getX();
                }
                if (atom.getX() > maxX) {
                    maxX = atom.getX();
                }
                if (atom.getY() < minY) {
                    minY = atom.getY();
                }
                if (atom.getY() > maxY) {
                    maxY = atom.getY();
                }
                if (atom.getZ() < minZ) {
                    minZ = atom.getZ();
                }
                if (atom.getZ() > maxZ) {
                    maxZ = atom.getZ();
                }
                rAtoms++;
            }
            out.x = (maxX + minX) / 2.0;
            out.y = (maxY + minY) / 2.0;
            out.z = (maxZ + minZ) / 2.0;
        }
    }

    /**
     * calculate the geometric center of this fragment.
     */
    public DPoint3 calcCenter() {
        final DPoint3 point = new DPoint3();
        calcCenter(point);
        return point;
    }

    /**
     * Calculate the width of the molecule graph.
     * @return max x coord of the atoms minus the min x coord
     */
    public double calcWidth() {
        // With no atoms, the result is -Double.MAX_VALUE minus Double.MAX_VALUE, which is
        // -Infinity, and the same holds for calcHeight.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; 0 <= i; i--) {
            MolAtom atom = getAtom(i);
            double x = atom.getX();
            minX = Math.min(x, minX);
            maxX = Math.max(x, maxX);
        }
        double w = maxX - minX;
        return w;
    }

    /**
     * Calculate the height of the molecule graph.
     * @return max y coord of the atoms minus the min y coord
     */
    public double calcHeight() {
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; 0 <= i; i--) {
            MolAtom atom = getAtom(i);
            double y = atom.getY();
            minY = Math.min(y, minY);
            maxY = Math.max(y, maxY);
        }
        double h = maxY - minY;
        return h;
    }

    /**
     * get default length of bond-type between two atoms of atoms in this fragment.
     */
    public double getDesiredLength(final int atom1, final int atom2, final int type) {
        return MolBond.desiredLength(atom1, atom2, type, getDim());
    }

    /**
     * get default length of specified type bond of atom-pair in this fragment.
     */
    public double getDesiredLength(final MolBond b) {
        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();
        if (a1 == null || a2 == null) {
            return 0.0;
        }
        return getDesiredLength(a1.getAtno(), a2.getAtno(), b.getType());
    }

    /**
     * calculates the bond length in the structure.
     */
    public double bondlength() {
        int nBonds = this.edgeCount;
        // With no bonds, or with no coordinates in 0D, the standard C-C length of 1.54 is
        // returned.
        if (nBonds == 0 || getDim() == 0) {
            return 1.54;
        }

        double std, length;
        // Four slots per bond are enough because a C-C bond takes four slots and any other bond
        // takes one, so used never exceeds nBonds * 4.
        double[] readyGet = new double[nBonds * 4];
        int used = 0; // == rBonds

        for (int i = 0; i < nBonds; i++) {
            MolBond b = (MolBond) edges[i];
            int atno1 = b.getAtom1().getAtno();
            int atno2 = b.getAtom2().getAtno();
            int btype = b.getType();

            length = b.getLength();
            // Zero-length bonds are skipped so that they cannot pull the median down. If every
            // bond is skipped, used stays 0 and readyGet[0], which is 0.0, is returned.
            if (length == 0) {
                continue;
            }

            // Each length is scaled so that a bond of its desired length maps to 1.54. For
            // example, a bond twice its desired length gives 3.08.
            std = length * (1.54 / this.getDesiredLength(atno1, atno2, btype));

            boolean carbon = (atno1 == 6) && (atno2 == 6);
            readyGet[used] = std;
            if (carbon) {
                // carbon-carbon bonds are counted four times
                readyGet[used + 1] = std;
                readyGet[used + 2] = std;
                readyGet[used + 3] = std;
            }

            // keep the numbers ascending sorted
            int index;
            // This is an insertion sort that keeps readyGet ascending. A C-C bond shifts the tail
            // by four slots so that all four copies stay together.
            for (index = 0; index < used; index++) {
                if (std < readyGet[index]) {
                    System.arraycopy(readyGet, index,
                            readyGet, carbon ? (index + 4) : (index + 1),
                            used - index);
                    readyGet[index] = std;
                    if (carbon) {
                        readyGet[index + 1] = std;
                        readyGet[index + 2] = std;
                        readyGet[index + 3] = std;
                    }
                    break;
                }
            }
            if (carbon) {
                used += 4;
            } else {
                used++;
            }
        }

        // median of readyGet
        int median = used >> 1;
        if ((used & 0x1) == 0 && median > 0) {
            return (readyGet[median - 1] + readyGet[median]) / 2;
        }
        // else
        return readyGet[median];
    }

    /**
     * get location of this molecule.
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix, oriy, oriz);
    }

    public void setLocation(final DPoint3 ori) {
        orix = ori.x;
        oriy = ori.y;
        oriz = ori.z;
    }

    public void moveTo(final DPoint3 p) {
        final CTransform3D mat = new CTransform3D();
        mat.setTranslation(p.x - orix, p.y - oriy, p.z - oriz);
        transform(mat);
    }

    public void transform(final CTransform3D mat) {
        // A 3D transform upgrades the dimension before the atoms move. A negative scale is treated
        // as mirroring.
        if (getDim() < 3 && mat.is3d()) {
            setDim(3);
        }
        transform(mat, mat.getScale() < 0.0);
    }

    public void transform(final CTransform3D mat, final boolean mirroring) {
        final DPoint3 location = getLocation();
        mat.transform(location);
        this.orix = location.x;
        this.oriy = location.y;
        this.oriz = location.z;
        for (int iAtom = 0; iAtom < this.nodeCount; ++iAtom) {
            ((MolAtom) this.nodes[iAtom]).transform(mat, mirroring);
        }
        // A negative scale swaps the wedge bits 0x8 and 0x10 of every bond so that wedge and hash
        // match the mirrored image.
        if (mat.getScale() < 0.0) {
            for (int i = 0; i < edgeCount; i++) {
                MolBond b = (MolBond) this.edges[i];
                int f = b.getFlags();
                if ((f & 0x18) == 0x8) {
                    b.setFlags(0x10, 0x18);
                } else if ((f & 0x18) == 0x10) {
                    b.setFlags(0x8, 0x18);
                }
            }
        }
        // Mirroring inverts chirality, so cached invariants must be rebuilt.
        if (mirroring) {
            this.resetGrinvInParents();
        }
    }


    public DPoint3[] getPoints() {
        final DPoint3[] points = new DPoint3[nodeCount];
        for (int ai = 0; ai < points.length; ++ai) {
            points[ai] = ((MolAtom) this.nodes[ai]).getLocation();
        }
        return points;
    }

    /**
     * Copy this graph into the specified graph.
     */
    public void clonecopy(final CGraph withoutClone) {
        super.clonecopy(withoutClone);
        if (withoutClone instanceof MoleculeGraph) {
            final MoleculeGraph mg = (MoleculeGraph) withoutClone;
            mg.orix = this.orix;
            mg.oriy = this.oriy;
            mg.oriz = this.oriz;
            mg.flags = this.flags;
            // A full copy drops the derived caches and modules, so that the copy recomputes them
            // for its own atoms.
            mg.parityModule = null;
            mg.aromataModule = null;
            mg.aromaticRings = null;
            mg.nonAromaticRings = null;
            mg.lonePairCounts = null;
            mg.lonePairCountsGrinvCC = 0;
        }
    }

    public void clonelesscopy(final CGraph withoutClone) {
        super.clonelesscopy(withoutClone);
        if (withoutClone instanceof MoleculeGraph) {
            final MoleculeGraph mg = (MoleculeGraph) withoutClone;
            mg.orix = this.orix;
            mg.oriy = this.oriy;
            mg.oriz = this.oriz;
            mg.flags = this.flags;
            // A cloneless copy shares the atoms, so the cached modules and ring arrays are shared
            // too. Lone-pair counts are still reset.
            mg.parityModule = this.parityModule;
            mg.aromataModule = this.aromataModule;
            mg.aromaticRings = this.aromaticRings;
            mg.nonAromaticRings = this.nonAromaticRings;
            mg.lonePairCounts = null;
            mg.lonePairCountsGrinvCC = 0;
        }
    }

    public Object clone() {
        MoleculeGraph mg = new MoleculeGraph(
                (this.superGraph == this) ? null : (MoleculeGraph) this.superGraph,
                this.nodeCount, this.edgeCount);
        this.clonecopy(mg);
        return mg;
    }

    /**
     * Get the parity of the atom.
     *
     * @return parity code
     * @param atom the atom index
     */
    public int getParity(final int atom) {
        // A newly loaded Parity module is initialised with this graph. After that it is
        // reinitialised only when its change counter lags grinvCC.
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded()) {
            parityModule.modfunc(this);
        }
        return ((Integer) parityModule.modfunc(new int[]{1, atom})).intValue();
    }

    public int getLocalParity(final int atomIdx) {
        MolAtom atom = getAtom(atomIdx);
        if (atom.getAtno() == 1) {
            return 0;
        }
        int bcount = atom.getRealBondCount();
        // Only heavy atoms with three or four real bonds and at most one hydrogen can be stereo
        // centres. A three-bonded atom also needs exactly one implicit H.
        if (bcount < 3 || bcount > 4) {
            return 0;
        }
        int happy = atom.getImplicitHcount();
        if (happy > 1 || (bcount == 3 && happy == 0)) {
            return 0;
        }
        int hcount = 0;
        for (int i = bcount - 1; i >= 0; --i) {
            MolAtom a = (MolAtom) atom.getLigand(i);
            if (a.getAtno() == 1 && a.getMassno() == 0) {
                hcount++;
            }
        }
        if (happy + hcount > 1) {
            return 0;
        } // more than one hydrogen: no stereo center
        // In 0D the stored parity bits 0x70 are returned; in other dimensions the parity is
        // computed from the coordinates.
        if (getDim() == 0) {
            return getAtom(atomIdx).getFlags() & 0x70;
        } else {
            if (parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            }
            return ((Integer) parityModule.modfunc(new Object[]{this, atom, null})).intValue();
        }
    }

    /**
     * sets parity of the atom.
     * @param atom the index of the atom which parity should be set
     * @param code the parity code
     * @return true if atom is enabled to have defined chirality.
     */
    public boolean setParity(final int atom, final int code) {
        return setParity(2, atom, code);
    }

    /**
     * Set the chirality of specified atoms as relative stereochemistry.
     * @param atoms the array of atoms index
     * @return true if any atom  chirality has really changed
     */
    public boolean setParity(final int[] atoms) {
        return setParity(atoms, true);
    }

    /**
     * Set the chirality of specified atoms.
     * @param atoms the array of atoms index
     * @param annotate true if the stereo setting should be annotated
     * @return true if any atom  chirality has really changed
     */
    public boolean setParity(final int[] atoms, final boolean annotate) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        int[] input = new int[atoms.length + 1];
        // Command 8 sets parity with annotation and 6 sets it without. The atom indices follow in
        // the same array.
        input[0] = annotate ? 8 : 6;
        System.arraycopy(atoms, 0, input, 1, atoms.length);
        return ((Boolean) parityModule.modfunc(input)).booleanValue();
    }

    private final boolean setParity(final int command, final int atomIdx, final int parity) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        final int[] input = new int[3];
        input[0] = command;
        input[1] = atomIdx;
        input[2] = parity;
        return ((Boolean) parityModule.modfunc(input)).booleanValue();
    }
    ////////////////////////  FRAGMENTS  /////////////////////////////////////

    /**
     * Get the chirality of the atom.
     *
     * @return chirality code of the atom
     */
    public final int getChirality(final int atom) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded()) {
            parityModule.modfunc(this);
        }
        return ((Integer) parityModule.modfunc(new int[]{3, atom})).intValue();
    }

    /**
     * Sets the chirality of the atom.
     */
    public boolean setChirality(final int atom, final int code) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);
        return setParity(4, atom, code);
    }

    /**
     * get parity of bond which is placed between atoms pair atom types
     */
    public final int getStereo2(int type1, int sec1, int sec2, int type2) {
        int bond = this.getBtab()[sec1][sec2];
        int result = 0;
        if (bond >= 0) {
            MolBond b = this.getBond(bond);
            if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
                CNode node1 = this.getNode(type1);
                CNode node2 = this.getNode(type2);
                if (b.getNode1() == this.getNode(sec2)) {
                    result = this.getStereo2(b, node2, sec2, sec1, node1);
                } else {
                    result = this.getStereo2(b, node1, sec1, sec2, node2);
                }
            }
        }
        return result;
    }


    public final int getStereo2(CNode type1, int sec1, int sec2, CNode type2) {
        int bond = this.getBtab()[sec1][sec2];
        int result = 0;
        if (bond >= 0) {
            MolBond b = this.getBond(bond);
            if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
                if (b.getNode1() == this.getNode(sec2)) {
                    result = this.getStereo2(b, type2, sec2, sec1, type1);
                } else {
                    result = this.getStereo2(b, type1, sec1, sec2, type2);
                }
            }
        }
        return result;
    }


    public final int getStereo2(MolBond b, CNode type1, CNode type2) {
        return getStereo2(b, type1, type2, false);
    }

    public final int getStereo2(MolBond b, CNode type1, CNode type2, boolean calc) {
        int result = 0;
        if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
            CNode tmp = b.getNode1();
            CNode tmp2 = b.getNode2();
            int sec1 = this.indexOf(tmp);
            int sec2 = this.indexOf(tmp2);
            // If the ligands are given in the opposite order to the bond's atoms, they are swapped
            // so that type1 stays attached to node1.
            if (type1.isBoundTo(tmp2) && type2.isBoundTo(tmp)) {
                CNode swap = type1;
                type1 = type2;
                type2 = swap;
            }
            result = this.getStereo2(b, type1, sec1, sec2, type2, calc);
        }
        return result;
    }

    /**
     * get parity of bond which is connected to specified atom with unspecified ctab neighbours
     */
    public final int getStereo2(final MolBond bond) {
        int bondIdx = indexOf(bond);
        // Ring bonds always report 0 here.
        if (isRingBond(bondIdx)) {
            return 0;
        } else {
            return getStereo2_0(bond);
        }
    }

    private final int getStereo2_0(final MolBond bond) {
        final int ctab[][] = this.getCtab();

        if (MolBond.CAN_BE_CTDOUBLE[bond.getType()]) {
            final int bondIdx = this.indexOf(bond);
            final MolAtom node1 = bond.getAtom1();
            final int sec1 = this.indexOf(node1);
            final MolAtom node2 = bond.getAtom2();
            final int sec2 = indexOf(node2);
            final int[] type1;
            int k = 0;
            int nSingle = 0;
            {
                type1 = new int[node1.getBondCount() + 1];
                k = 2;
                type1[0] = bondIdx;
                type1[1] = sec1;
                for (int j = 0; j < ctab[sec1].length; j++) {
                    // Bonds of type below 2 collect candidate ligands. A side with two or more
                    // higher-order bonds cannot be cis/trans, so 0 is returned.
                    if (node1.getBond(j).getType() < 2) {
                        type1[k++] = ctab[sec1][j];
                    } else {
                        nSingle++;
                    }
                }
                if (nSingle > 1) {
                    return 0;
                }
                // When a side has more than one ligand, query atoms and atoms with these atomic
                // numbers disable the stereo.
                if (type1.length > 3) {
                    for (int j = 2; j < type1.length; ++j) {
                        MolAtom a = this.getAtom(type1[j]);
                        int atno = a.getAtno();
                        if (a.isQuery() ||
                                atno == 110 || atno == 238 || atno == 112 || atno == 113 || atno == 115) {
                            return 0;
                        }
                    }
                }
            }
            final int[] type2;
            {
                nSingle = 0;
                type2 = new int[node2.getBondCount() + 1];
                k = 2;
                type2[0] = bondIdx;
                type2[1] = sec2;
                for (int j = 0; j < ctab[sec2].length; j++) {
                    if (node2.getBond(j).getType() < 2) {
                        type2[k++] = ctab[sec2][j];
                    } else {
                        nSingle++;
                    }
                }
                if (nSingle > 1) {
                    return 0;
                }
                if (type2.length > 3) {
                    for (int j = 2; j < type2.length; ++j) {
                        MolAtom a = this.getAtom(type2[j]);
                        int atno = a.getAtno();
                        if (a.isQuery() ||
                                atno == 110 || atno == 238 || atno == 112 || atno == 113 || atno == 115) {
                            return 0;
                        }
                    }
                }
            }

            // choose the reference ligands on both sides
            if (parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            }
            final MolAtom novel1;
            // A side with a single ligand uses it directly. Otherwise the parity module picks the
            // reference ligand, and a negative index means no choice could be made.
            if (type1.length == 3) {
                novel1 = this.getAtom(type1[2]);
            } else {
                final int parity = ((Integer) parityModule.modfunc(
                        new Object[]{this, type1})).intValue();
                if (parity < 0) {
                    return 0;
                }
                novel1 = this.getAtom(parity);
            }
            final MolAtom novel2;
            if (type2.length == 3) {
                novel2 = this.getAtom(type2[2]);
            } else {
                final int parity = ((Integer) parityModule.modfunc(
                        new Object[]{this, type2})).intValue();
                if (parity < 0) {
                    return 0;
                }
                novel2 = this.getAtom(parity);
            }
            return this.getStereo2(bond,
                    novel1, sec1, sec2, novel2);
        } // CAN_BE_CTDOUBLE
        return 0;
    }

    protected final int getStereo2(MolBond b, CNode type1, int sec1, int sec2, CNode type2) {
        return getStereo2(b, type1, sec1, sec2, type2, false);
    }

    /**
     * Get the cis/trans stereo information of a double bond.
     * Depending on the dimension the method returns different informations:<br>
     * - for 0D molecule the stored stereo flags transformed to the given ligands are returned<br>
     * - for 2D and 3D molecules the stereo information is calculated from the coordinates<br>
     * <br>
     *
     * @param type1      ligand atom on the first side
     * @param sec1       index of the first atom of the double bond
     * @param sec2       index of the second atom of the double bond
     * @param type2      ligand atom on the second side
     * @param calc       if true, graph invariants are also used to decide whether the bond can be cis/trans.
     */
    protected final int getStereo2(MolBond b, CNode type1, int sec1, int sec2, CNode type2, boolean calc) {
        // The low three flag bits give the bond type, and 0xe0 holds the stored cis/trans value.
        int abc = b.getFlags();
        int result = 0;
        if (MolBond.CAN_BE_CTDOUBLE[abc & 0x7]) {
            abc = abc & 0xe0;
            // returns with asociated stereo data
            if (getDim() == 0) {
                // In 0D the stored flags are re-expressed relative to the given ligands. A zero
                // result reports 0x60 (unspecified) if the bond can be cis/trans at all, and 0 if
                // it cannot.
                int newPairParity = b.transformCT(type1, type2, abc);
                if (newPairParity == 0) {
                    if (canBeCT(sec1, sec2, calc)) {
                        return 0x60;
                    } else {
                        return 0;
                    }
                }
                if (calc) {
                    result = (canBeCT(sec1, sec2)) ? newPairParity : 0;
                } else {
                    result = newPairParity;
                }
            } else { // 2D or 3D
                if (canBeCT(sec1, sec2, calc)) {
                    int atom1Row = this.indexOf(type1);
                    int bSec1 = this.getBtab()[atom1Row][sec1];
                    int bSec2 = this.getBtab()[sec2][this.indexOf(type2)];
                    // Both reference ligands must be attached by bonds that can carry cis/trans;
                    // otherwise the result stays 0.
                    if (bSec1 >= 0 && bSec2 >= 0 && MolBond.CAN_BE_CTSINGLE[getBond(bSec1).getType()] && MolBond.CAN_BE_CTSINGLE[this.getBond(bSec2).getType()]) {
                        // An explicitly unspecified flag is returned as is, without recomputing
                        // from the coordinates.
                        if ((abc & 0x60) == 0x60) {
                            result = abc;
                        } else {
                            if (hasBondWigglyNeighbour(b) || isDegenerateCTBond(b)) {
                                abc = 0xe0;
                            } else {
                                int caseno = b.calcStereo2((MolAtom) type1, (MolAtom) type2);
                                abc = (abc & 128) | caseno;
                            }
                            result = abc;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Check whether in the mol a ct bond can be found which can give back degenerate result
     * for the getCT method of bond. This case we temporary set the ct flag to unspecified.
     *
     */
    private boolean isDegenerateCTBond(final MolBond b) {

        // Collinearity is checked only for 2D. In 3D the getter always reports the bond as
        // non-degenerate.
        if (this.getDim() != 2) {
            return false;
        }

        MolAtom atom1 = b.getAtom1();
        MolAtom atom2 = b.getAtom2();
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolAtom c = (MolAtom) atom1.getLigand(i);
            if (c != atom2) {
                if (b.isCollinear(c)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < atom2.getBondCount(); i++) {
            MolAtom c = (MolAtom) atom2.getLigand(i);
            if (c != atom1) {
                if (b.isCollinear(c)) {
                    return true;
                }
            }
        }

        // On a three-bonded end atom, the two ligands other than the double-bond partner are
        // compared, and a 0x40 case between them counts as degenerate.
        if (atom1.getBondCount() == 3) {
            MolAtom d = (MolAtom) atom1.getLigand(0);
            MolAtom e = (MolAtom) atom1.getLigand(1);
            if (d == atom2) {
                d = (MolAtom) atom1.getLigand(2);
            } else if (e == atom2) {
                e = (MolAtom) atom1.getLigand(2);
            }
            if (b.calcStereo2(d, e) == 0x40) {
                return true;
            }
        }
        if (atom2.getBondCount() == 3) {
            MolAtom d = (MolAtom) atom2.getLigand(0);
            MolAtom e = (MolAtom) atom2.getLigand(1);
            if (d == atom1) {
                d = (MolAtom) atom2.getLigand(2);
            } else if (e == atom1) {
                e = (MolAtom) atom2.getLigand(2);
            }
            if (b.calcStereo2(d, e) == 0x40) {
                return true;
            }
        }

        return false;
    }


    /**
     * Return whether any of the end atoms of the bond has a wiggly bond.
     *
     * @return whether the bond has a wiggly neighbour bond
     * @param b the bond
     */
    private boolean hasBondWigglyNeighbour(final MolBond b) {
        MolAtom atom1 = b.getAtom1();
        MolAtom atom2 = b.getAtom2();
        return (hasAtomWigglyBond(atom1) || hasAtomWigglyBond(atom2));
    }

    /**
     * Return whether the atom is the first atom of a wiggly bond.
     */
    private boolean hasAtomWigglyBond(final MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); ++i) {
            final MolBond b = atom.getBond(i);
            // Stereo value 24 is treated as wiggly, and it counts only when the atom is the bond's
            // first atom.
            if ((b.getStereo1(atom) == 24) && atom == b.getAtom1()) { // wiggly bond starting at atom
                return true;
            }
        }
        return false;
    }
    ////////////////////////  MODIFICATION  ///////////////////////////////////

    /**
     * Remove the specified hydrogen atom from the graph.
     *
     * @param atom index of the atom to be removed
     * @param mode removal options; if bit 2 is set, the stereo information of the main atom is kept
     */
    private void removeH(final int atom, final int mode) {

        MolAtom hatom = getAtom(atom);

        // The stereo-preserving path runs only when mode bit 2 is set and the hydrogen has exactly
        // one bond. Otherwise this is a plain removal.
        if ((mode & 2) == 0 || hatom.getEdgeCount() != 1) {
            super.removeNode(atom, mode);
        } else {

            CNode hydr = null;

            final MolAtom mainatom = (MolAtom) hatom.getLigand(0);
            MolBond hbond = hatom.getBond(0);

            final int mIndex = indexOf(mainatom);
            if (mIndex < 0) {
                super.removeNode(atom, mode);
                return;
            }
            // save the parity of the main atom
            int parity = getParity(mIndex);
            boolean restrp = (((parity & 0x30) == 0x10) || ((parity & 0x30) == 0x20));

            MolAtom m = mainatom;
            Object an1 = null,
                    an2 = null;
            MolBond b1 = null;
            int ctcase = 0;

            if (m.getEdgeCount() == 3) {
                for (int i = 0; (i < mainatom.getEdgeCount()) && (b1 == null); i++) {
                    MolBond b = m.getBond(i);
                    if (b != hbond) {
                        int bflag = b.getFlags() & 0xe0;
                        int ctcase0 = bflag & 0x60;
                        hydr = b.getOtherAtom(m);
                        // When the removed H is one of the reference atoms of a cis/trans bond on
                        // the main atom, XOR with 0x60 swaps cis and trans. The geometry stays the
                        // same, but it is now described relative to the other ligand.
                        if ((ctcase0 == 0x40
                                || ctcase0 == 0x20) && hydr.getEdgeCount() >= 2) {
                            b1 = b;
                            MolAtom foliage1 = b.getCTAtom1();
                            MolAtom foliage4 = b.getCTAtom4();
                            if (foliage1 == hatom || foliage4 == hatom) {
                                b1.setStereo2Flags(foliage1, foliage4, bflag ^ 0x60);
                            }
                        }
                    }
                }
            }

            super.removeNode(atom, mode);

            int index = indexOf(mainatom);
            // restore the parity in 2D
            if (getDim() == 2 && restrp && mainatom.getEdgeCount() == 3) {
                setParity(2, index, parity);
            }

        }
    }

    private boolean canBeChiral(int a) {
        MolAtom ma = this.getAtom(a);
        int[] atomlist = ctab[a];
        int[] grinvdata = getGrinv();
        // An atom can be chiral if it has three neighbours plus one implicit H, or four
        // neighbours, and all neighbour grinv classes are distinct.
        if (atomlist.length == 3 && ma.getImplicitHcount() == 1) {
            int ltyp1 = grinvdata[atomlist[0]];
            int ltyp2 = grinvdata[atomlist[1]];
            int ltyp3 = grinvdata[atomlist[2]];
            return (ltyp1 != ltyp2 && ltyp1 != ltyp3 && ltyp2 != ltyp3);
        }
        if (atomlist.length == 4) {
            int ltyp1 = grinvdata[atomlist[0]];
            int ltyp2 = grinvdata[atomlist[1]];
            int ltyp3 = grinvdata[atomlist[2]];
            int ltyp4 = grinvdata[atomlist[3]];
            return (ltyp1 != ltyp2 && ltyp1 != ltyp3 && ltyp1 != ltyp4 &&
                    ltyp2 != ltyp3 && ltyp2 != ltyp4 && ltyp3 != ltyp4);
        }
        return false;
    }

    // the following methods read the ctab data..
    public final boolean canBeCT(int sec1, int sec2) {
        return canBeCT(sec1, sec2, true);
    }

    public final boolean canBeCT(int sec1, int sec2, boolean calc) {
        final int[][] refindex = this.getBtab();
        int b = refindex[sec1][sec2];
        if (b >= 0) {
            final int type = this.getBond(b).getType();
            if (!MolBond.CAN_BE_CTDOUBLE[type]) {
                return false;
            }
            final int[][] ctab = this.getCtab();
            if (!canBeCTNode(this.getAtom(sec1), ctab[sec1], refindex[sec1], sec2, calc)) {
                return false;
            }
            if (!canBeCTNode(this.getAtom(sec2), ctab[sec2], refindex[sec2], sec1, calc)) {
                return false;
            }
            return true;
        } else {
            // btab -1: no bond
            return false;
        }
    }

    private boolean canBeCTNode(final MolAtom a, final int[] ctabColumn, final int[] trindexColumn, final int ignoredNode, boolean equitable) {
        int bondtype;
        int nFreedoms = 0;
        for (int i = 0; i < ctabColumn.length; ++i) {
            final int node = ctabColumn[i];
            if (node == ignoredNode) {
                continue;
            }
            final int bond = trindexColumn[node];
            bondtype = this.getBond(bond).getType();
            if (!MolBond.CAN_BE_CTSINGLE[bondtype]) {
                return false;
            }
            nFreedoms++;
        }
        // A lone substituent counts as two, so terminal =CH- ends still qualify. Any other count
        // except exactly two fails.
        if (nFreedoms == 1) {
            nFreedoms = 2;       // a single substituent is accepted like two
        }
        if (nFreedoms != 2) {
            return false;
        }
        // In equitable mode, two ligands with equal grinv classes make the end symmetric, so it
        // cannot be cis/trans.
        if (equitable) {
            int grinvdata[] = this.getGrinv();
            for (int i = 1; i < ctabColumn.length; ++i) {
                if (ctabColumn[i] == ignoredNode) {
                    continue;
                }
                for (int j = 0; j < i; ++j) {
                    if (ctabColumn[j] == ignoredNode) {
                        continue;
                    }
                    if (grinvdata[ctabColumn[i]] == grinvdata[ctabColumn[j]]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

//*****************************************************//
//                     LONE PAIR CALCULATORS           //
//*****************************************************//
    
    /**
     * Counts the lone pairs of the atom at the specified index.
     */
    public int getLonePairCount(final int atomidx) {
        // The lone-pair counts are recomputed whenever grinvCC has moved since the last count, so
        // a graph edit invalidates them.
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[atomidx];
    }

    private void callLonePairCounter() {
        final CallbackIface module = (CallbackIface) MarvinModule.load(
                "LonePairCounter", null);
        lonePairCounts = (int[]) module.callback("getLonePairCount", this);
        lonePairCountsGrinvCC = grinvCC;
    }

    //*********************************************//
    // AROMATISATION                               //
    //*********************************************//
    /**
     * Aromatizes/dearomatizes this moleculeGraph.
     * @param m true to aromatize, false to dearomatize
     */
    public void aromatize(boolean m) throws SecurityException {
        if (m) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    public final void aromatize() {
        aromatize(AROM_BELDETIA);
    }

    public void dearomatize() {
        CallbackIface m =
                (CallbackIface) MarvinModule.load("Dearomata", null);
        if (m != null) {
            m.callback(null, this);
        }
    }

    /**
     * Aromatizes this moleculeGraph using the specified method.
     * 0: Beldetia aromatizing
     * 1: Daylight aromatizing
     */
    public void aromatize(final int method) {
        if (aromataModule == null) {
            aromataModule =
                    (CallbackIface) MarvinModule.load("Aromata", null);
        }
        if (method == AROM_DAYLIGHT) { // Daylight aromatisation
            if (aromataModule != null) {
                // Each aromatization method keeps its own change counter, so switching methods
                // does not mistake one cached result for the other.
                if (((Long) aromataModule.callback("getDaylightGrinvCC", null)).
                        longValue() != grinvCC) {
                    aromataModule.callback("daylightAromatize", this);
                    aromaticRings = (int[][]) aromataModule.callback("getAromRings", null);
                    aromataModule.callback("setDaylightGrinvCC", new Long(grinvCC));
                }
            }
        } else if (method == AROM_BELDETIA) { // Beldetia aromatisation
            if (aromataModule != null) {
                if (((Long) aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC) {
                    aromataModule.callback(null, this);
                    aromaticRings = (int[][]) aromataModule.callback("getAromRings", null);
                    aromataModule.callback("setGrinvCC", new Long(grinvCC));
                }
            }
        } else {
            // Only AROM_BELDETIA and AROM_DAYLIGHT are accepted.
            throw new IllegalArgumentException(
                    "Unknown aromatization method " + method);
        }
    }

    /**
     * Sets the hybridization state of each atom from its number of bonds,
     * implicit hydrogens and lone pairs.
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            switch (a.getRealBondCount() + a.getImplicitHcount() + getLonePairCount(i)) {
                case 2:
                    a.setHybridizationState(2);
                    break;
                case 3:
                    a.setHybridizationState(3);
                    break;
                case 4:
                    a.setHybridizationState(4);
                    break;
                default:
                    a.setHybridizationState(0);
            }
        }
    }

    //****************************************************//
    //             PROPERTY CALCULATORS                   //
    //****************************************************//
    public String getFormula() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.formula();
    }

    public double getMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.mass();
    }

    public double getExactMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.exactMass();
    }

    /**
     * make this object similar to the specified same object.
     */
    protected void makeItSimilar(final CGraph same) {
        if (same instanceof MoleculeGraph) {
            final MoleculeGraph sameMol = (MoleculeGraph) same;
            sameMol.orix = orix;
            sameMol.oriy = oriy;
            sameMol.oriz = oriz;
            sameMol.flags = flags;
        }
    }

    public CGraph newInstance() {
        final MoleculeGraph newG = new MoleculeGraph();
        makeItSimilar(newG);
        return newG;
    }

    public MoleculeGraph getGraphUnion() {
        return this;
    }

    public boolean hasExplicitLonePairs() {
        final MoleculeGraph mg = this.getGraphUnion();
        for (int i = 0; i < mg.getAtomCount(); ++i) {
            if (mg.getAtom(i).getAtno() == 111) {
                return true;
            }
        }
        return false;
    }

    public boolean hasImplicitH() {
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (a.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (a.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            if (b.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }
    //------------ CleanInterface prototyping: ---------------------//

    /**
     * Official way for cleaning structures:
     * @param dimension the 2 stands for 2-dimension, 3 stands for 3 dimension
     * @param options cleaning options
     * @return true if implemented cleaning process was successful
     *         false otherwise
     */
    public boolean clean(final int dimension, final String options) {
        return clean(dimension, options, null);
    }

     /**
     * Cleans only part of a molecule. The listAtoms parameter contains the indices of the atoms
     * that keep their coordinates; the others are cleaned. Only 2D cleaning is supported.
     * @param dimension the 2 stands for 2-dimension
     * @param options cleaning options
     * @param listAtoms A list of atom indices to be kept in place.
     * @return true if implemented cleaning process was successful
     *         false otherwise
     */
    public boolean partialClean(final int dimension, final int[] listAtoms, final String options) {

        final int newDim = dimension & DIM_MASK;
        MarvinModule cleaner = null;
        try {
            switch (newDim) {
                case 2: // 2D cleaning
                    cleaner = ((MarvinModule) MarvinModule.load("Clean2D", null));
                    break;
                default:
                    return false;
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cleaner != null) {
            final Object[] processInfo = new Object[]{this, options, listAtoms};
            final Object retval = cleaner.modfunc(processInfo);
            if (retval != null) {
                // The dimension is updated only when the cleaner returns non-null. Unsupported
                // dimensions return false before any module is loaded.
                this.flags = (this.flags & ~DIM_MASK) | newDim;
                return true;
            }
        }
        return false;
    }


    /**
     * Official way for cleaning structures:
     * @param dimension the 2 stands for 2-dimension, 3 stands for 3 dimension
     * @param options cleaning options
     * @param observer this object will be informed about progress.
     * @return true if implemented cleaning process was successful
     *         false otherwise
     */
    public boolean clean(final int dimension, final String options, final ProgressObserver observer) {
        final int newDim = dimension & DIM_MASK;
        String cleanerName;
        MarvinModule cleaner = null;
        try {
            switch (newDim) {
                case 2: // 2D cleaning
                    cleanerName = "Clean2D";
                    break;
                case 3: // 3D cleaning
                    cleanerName = "Clean3D";
                    break;
                default:
                    return false;
            }
            cleaner = ((MarvinModule) MarvinModule.load(cleanerName, null));
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cleaner != null) {
            final Object[] processInfo = new Object[]{this, options, observer};
            final Object retval = cleaner.modfunc(processInfo);
            if (retval != null) {
                this.flags = (this.flags & ~DIM_MASK) | newDim;
                return true;
            }
        }
        return false;
    }

    /**
     * Recalculates the stereo flags of a 2D molecule
     * to make them consistent with the coordinates.
     *
     * @return true if any stereo information has been (re)calculated
     */
    public boolean stereoClean() {
        if (this.getDim() == 2) {
            if (parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }
            if (isParityRecalculationNeeded()) {
                parityModule.modfunc(this);
            }
            // Command 7 recomputes the stereo flags from the 2D coordinates.
            return ((Boolean) parityModule.modfunc(new int[] { 7 })).booleanValue();
        }
        return false;
    }

    public int[][] getAromrings() {
        boolean changed = false;
        // The assignment inside the condition runs only when the module exists. Short-circuit
        // evaluation keeps the callback from ever being made on null.
        if (aromataModule == null
                || (changed = ((Long) aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC)
                || aromaticRings == null) {
            if (aromataModule == null) {
                aromataModule =
                        (CallbackIface) MarvinModule.load("Aromata", null);
                aromataModule.callback("setMol", this);
            } else {
                // A reused module is re-bound to this graph when the graph has changed or when
                // grinvCC is still 0.
                if (changed || grinvCC == 0) {
                    aromataModule.callback("setMol", this);
                }
            }
            aromataModule.callback("aromatize", new Integer(18));
            aromaticRings = (int[][]) aromataModule.callback("getAromRings", null);
            aromataModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return aromaticRings;
    }

    public int[][] getNonAromrings() {
        boolean changed = false;
        if (aromataModule == null
                || (changed = ((Long) aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC)
                || nonAromaticRings == null) {
            if (aromataModule == null) {
                aromataModule =
                        (CallbackIface) MarvinModule.load("Aromata", null);
                aromataModule.callback("setMol", this);
            } else {
                if (changed || grinvCC == 0) {
                    aromataModule.callback("setMol", this);
                }
            }
            Object[] o = {new Boolean(false), new Integer(18)};
            aromataModule.callback("aromatize", o);
            nonAromaticRings = (int[][]) aromataModule.callback("getNonAromRings", null);
            aromaticRings = (int[][]) aromataModule.callback("getAromRings", null);
            aromataModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return nonAromaticRings;
    }

    public int[][] getAromrings(final int option) {
        if (aromataModule == null) {
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        // The option variants always re-bind and recompute, bypassing the cached rings and change
        // counters.
        aromataModule.callback("setMol", this);
        aromataModule.callback("aromatize", new Integer(option));
        return (int[][]) aromataModule.callback("getAromRings", null);
    }

    public int[][] getNonAromrings(final int option) {
        if (aromataModule == null) {
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        aromataModule.callback("setMol", this);
        Object[] o = {new Boolean(false), new Integer(option)};
        aromataModule.callback("aromatize", o);
        return (int[][]) ((Object[]) aromataModule.callback("getNonAromRings", null));
    }

    /**
     * Returns the bit set of the bonds in the smallest set of smallest rings.
     */
    public int[] getSSSRBondSet() {
        boolean changed = false;
        if (sssrModule == null
                || (changed = ((Long) sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC)
                || sssrBondSet == null) {
            if (sssrModule == null) {
                sssrModule =
                        (CallbackIface) MarvinModule.load("SSSR", null);
                sssrModule.callback("setGraph", this);
            } else {
                if (changed || grinvCC == 0) {
                    sssrModule.callback("setMol", this);
                }
            }
            sssrBondSet = (int[]) sssrModule.callback("getSSSRBondSet", null);
            sssrModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return sssrBondSet;
    }

    public boolean isRingBond(final int bondindex) {
        if (sssrModule == null
                || ((Long) sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC
                || sssrBondSet == null) {
            getSSSRBondSet();
        }

        // sssrBondSet packs 32 bonds per int, starting at the most significant bit; for example,
        // bond 33 sits in word 1 under mask 0x80000000 >>> 1 = 0x40000000.
        int mask = 0x80000000;      // bits are stored from the most significant one
        mask = mask >>> (bondindex % 32);
        return ((sssrBondSet[bondindex / 32] & mask) != 0);
    }

    /**
     * returns the connection table including the implicit hydrogens
     */
    public int[][] createCHtab() {
        int bcount = getNodeCount();
        // Implicit hydrogens get rows after the real atoms, numbered in atom order. Each row lists
        // only its parent atom.
        int extnodecount = bcount + getImplicitHcount();
        int[][] result = new int[extnodecount][];
        int hcrow = bcount;
        for (int i = 0; i < bcount; ++i) {
            MolAtom ma = getAtom(i);
            int ligcnt = ma.getEdgeCount();
            result[i] = new int[ligcnt + getAtom(i).getImplicitHcount()];
            for (int j = 0; j < ligcnt; ++j) {
                result[i][j] = indexOf(ma.getEdge(j).getOtherNode(ma));
            }
            for (int j = ligcnt; j < result[i].length; ++j) {
                result[i][j] = hcrow;
                result[hcrow] = new int[]{i};
                hcrow++;
            }
        }
        return result;
    }

    /**
     * returns the bond table including the implicit hydrogens
     */
    public int[][] createBHtab() {
        final int nrnodes = getNodeCount();
        final int nrextnodes = nrnodes + getImplicitHcount();
        final int[][] bonds = new int[nrextnodes][nrextnodes];
        if (nrextnodes > 0) {
            for (int j = 0; j < nrextnodes; ++j) {
                bonds[0][j] = -1;
            }
            for (int i = 1; i < nrextnodes; ++i) {
                System.arraycopy(bonds[0], 0, bonds[i], 0, nrextnodes);
            }
        }
        int nrEdges = getEdgeCount();
        for (int i = 0; i < nrEdges; ++i) {
            CEdge bond = getEdge(i);
            int bnr = indexOf(bond);
            int a1 = indexOf(bond.getNode1());
            int a2 = indexOf(bond.getNode2());
            bonds[a1][a2] = bnr;
            bonds[a2][a1] = bnr;
        }

        int atombound = nrnodes;
        for (int i = 0; i < nrnodes; ++i) {
            int hyds = getAtom(i).getImplicitHcount();
            for (int j = 0; j < hyds; ++j) {
                // -2 marks a bond to an implicit hydrogen, while -1 means no bond.
                bonds[i][atombound] = -2;
                bonds[atombound][i] = -2;
                atombound++;
            }
        }
        return bonds;
    }

    // total number of implicit hydrogens in the structure
    public int getImplicitHcount() {
        int implHCount = 0;
        for (int i = getNodeCount() - 1; i >= 0; i--) {
            implHCount += getAtom(i).getImplicitHcount();
        }
        return implHCount;
    }

    public int getExplicitHcount() {
        int n = 0;
        for (int i = getNodeCount() - 1; i >= 0; i--) {
            if (getAtom(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Looks for the atom, which can be declaired to be the same as
     * the specified atom in this structure. It is important
     * the reference atom's neighbourhood can be if it is
     * partially equal with only one atom in this structure.
     * When no exactly matching atom has been found, returns null.
     */
    public MolAtom findAtomClone(MolAtom atom) {
        DPoint3 pos1 = atom.getLocation();
        DPoint3 pos2 = new DPoint3(0., 0., 0.);
        final Vector coordAtoms = new Vector();

        final MoleculeGraph mg = this.getGraphUnion();
        for (int i = 0; i < mg.getAtomCount(); ++i) {
            final MolAtom a = mg.getAtom(i);
            if (a == atom) {
                return atom;
            }
            if (a.haveEqualProperties(atom)) {
                a.getLocation(pos2);
                if (pos2.equals(pos1)) {
                    coordAtoms.addElement(a);
                }

            }
        }

        // An atom matches if it is the same object, or the unique atom with equal properties at
        // the same coordinates. Ties are narrowed down by the edges; if several atoms or none
        // remain, the result is null.
        if (coordAtoms.size() == 1) {
            return (MolAtom) coordAtoms.elementAt(0);
        } else {
            for (int i = coordAtoms.size() - 1; i >= 0; i--) {
                if (!((MolAtom) coordAtoms.elementAt(i)).haveSimilarEdges(atom)) {
                    coordAtoms.removeElementAt(i);
                }
            }
            if (coordAtoms.size() == 1) {
                return (MolAtom) coordAtoms.elementAt(0);
            }
        }

        // not found any
        return null;
    }

    /**
     * Check if the specified ligands for a non classical link node are valid or not.
     * @param atomIdx atom index.
     * @param h1 first outer atom index.
     * @param h2 second outer atom index.
     * @return true if non classical link node defined by the given atom and two outer atoms are valid.
     */
    public boolean isValidLinkNode(int atomIdx, int h1, int h2) {
        boolean hasValidConfig = false;
        if (h1 != -1 && h2 != -1) {
            MolAtom atom = getAtom(atomIdx);
            final int[] hs = new int[2];
            hs[0] = indexOf(atom.getLigand(h1));
            hs[1] = indexOf(atom.getLigand(h2));
            // With exactly two ligands, both are the outer atoms and the configuration is always
            // valid.
            if (atom.getBondCount() == hs.length) {
                hasValidConfig = true;
            } else {
                int[] nonHs = new int[atom.getBondCount() - hs.length];
                int ni = 0;
                for (int k = 0; k < atom.getBondCount(); k++) {
                    int lig = indexOf(atom.getLigand(k));
                    if (!ArrayTools.foundInArray(hs, lig)) {
                        nonHs[ni++] = lig;
                    }
                }
                int[][] sssr = getSSSR();
                if (sssr != null) {
                    boolean validHs = true;
                    for (int i = 0; i < nonHs.length && validHs; i++) {
                        int loop = nonHs[i];
                        for (int j = 0; j < hs.length && validHs; j++) {
                            int outer = hs[j];
                            for (int k = 0; k < sssr.length && validHs; k++) {
                                // A ring that holds both a non-outer ligand and an outer atom
                                // makes the pair invalid. With no SSSR, any pair is accepted.
                                if (ArrayTools.foundInArray(sssr[k], loop) && ArrayTools.foundInArray(sssr[k], outer)) {
                                    validHs = false;
                                }
                            }
                        }
                    }
                    hasValidConfig = validHs;
                } else {
                    hasValidConfig = true;
                }
            }
        }
        return hasValidConfig;
    }

    /**
     * Sets default outer atom for a non classical link node if needed.
     * In case of 2 neighbours there are no need to explicitly set default outers,
     * because this case handled trivially. Otherwise the first ligand pair
     * is set which forms a valid link node configuration.
     * @param atom non classical link node.
     */
    public void setLinkNodeDefaultOuters(MolAtom atom) {
        int bondCnt = atom.getBondCount();
        if (bondCnt == 2) {
            atom.setLinkNodeDefaultOuters();
        } else {
            boolean validLigPairFound = false;
            int[] hs = new int[2];
            int idx = indexOf(atom);
            iloop:
            for (hs[0] = 0; hs[0] < bondCnt; hs[0]++) {
                for (hs[1] = hs[0] + 1; hs[1] < bondCnt; hs[1]++) {
                    if (isValidLinkNode(idx, hs[0], hs[1])) {
                        validLigPairFound = true;
                        break iloop;
                    }
                }
            }
            if (validLigPairFound) {
                atom.setLinkNodeOuterAtom(0, hs[0]);
                atom.setLinkNodeOuterAtom(1, hs[1]);
            } else {
                // Throws when no ligand pair forms a valid link node.
                throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
            }
        }
    }

    /**
     * Return visible coords of the given atom.
     * @param atom MolAtom
     * @return 3d coords in a double[3]
     */
    public double[] getVisibleCoords(MolAtom atom) {
        return new double[]{atom.getX(), atom.getY(), atom.getZ()};
    }

    // cache save/restore
    protected Object[] saveCache(final int additionalSlots) {
        Object[] cache = super.saveCache(5 + additionalSlots);
        if (cache != null) {
            // The superclass fills the array first and these five fields come before any subclass
            // slots. restoreCache must use the same offset and order, or the casts at the read
            // side fail.
            final int offset = cache.length - 5 - additionalSlots;
            cache[offset + 0] = aromaticRings;
            cache[offset + 1] = nonAromaticRings;
            cache[offset + 2] = sssrBondSet;
            cache[offset + 3] = lonePairCounts;
            cache[offset + 4] = new Long(lonePairCountsGrinvCC);
        }
        return cache;
    }

    protected Object[] restoreCache(final int additionalSlots) {
        Object[] cache = super.restoreCache(5 + additionalSlots);
        if (cache != null) {
            // The offset arithmetic mirrors saveCache exactly, so these slot positions must stay
            // in step with it.
            final int offset = cache.length - 5 - additionalSlots;
            aromaticRings = (int[][]) cache[offset + 0];
            nonAromaticRings = (int[][]) cache[offset + 1];
            sssrBondSet = (int[]) cache[offset + 2];
            lonePairCounts = (int[]) cache[offset + 3];
            lonePairCountsGrinvCC = ((Long) cache[offset + 4]).longValue();
        }
        return cache;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        final int VERSION = 1;
        out.writeByte(VERSION);
        // Only the dimension and the absolute-stereo bit are written, and readObject masks the
        // same two, so the multichiral bit and other flag bits are not persisted.
        int savedFlags = getDim() & DIM_MASK;
        if (isAbsStereo()) {
            savedFlags |= ABS_STEREO_FLAG;
        }
        out.writeByte(savedFlags);
        out.writeDouble(orix);
        out.writeDouble(oriy);
        out.writeDouble(oriz);
        byte mrflags = 0;
        final MDocument doc = getDocument();
        // The document is written only when it is not already being serialized, so the
        // document-to-graph reference does not recurse. Bit 0x1 of mrflags tells readObject
        // whether an object follows.
        if (doc != null && !doc.isBeingSerialized()) {
            mrflags |= 0x1;
        }
        out.writeByte(mrflags);
        if ((mrflags & 0x1) != 0) {
            out.writeObject(doc);
        }
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
        final int version = in.readByte();
        // Versions above 1 are rejected. Version 0 streams have no mrflags byte, so parentDocument
        // stays null for them.
        if (version > 1) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }
        int savedFlags = in.readByte();
        // Stray bits in the stored byte are dropped, leaving only the dimension and the
        // absolute-stereo flag.
        flags = (savedFlags & DIM_MASK) | (savedFlags & ABS_STEREO_FLAG);
        orix = in.readDouble();
        oriy = in.readDouble();
        oriz = in.readDouble();
        if (version > 0) {
            byte mrflags = in.readByte();
            if ((mrflags & 0x1) != 0) {
                parentDocument = (MDocument) in.readObject();
            }
        }
    }

// PRIVATE FLAG METHODS //

    /**
     * Returns whether the multichiral flag is set.
     *
     * @return true if the molecule graph is marked multichiral
     */
    public boolean isMultiChiral() {
        if ((flags & MULTICHIRAL_FLAG) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the multichiral flag if more than one atom has nonzero parity.
     */
    public void adjustMultiChiralFlag() {
        int nCount = this.getAtomCount();
        int chiralCount = 0;
        for (int i = 0; i < nCount; i++) {
            if (this.getParity(i) != 0) {
                chiralCount++;
            }
        }
        // The flag is only ever set here and never cleared.
        if (chiralCount > 1) {
            flags = flags | MULTICHIRAL_FLAG;
        }
    }

    private final boolean isParityRecalculationNeeded() {
        if (parityModule == null) {
            return true;
        }
        // Command 10 reads the change counter the parity module last saw, which is compared with
        // grinvCC to detect edits.
        if (((Long) parityModule.modfunc(new int[]{10, 0})).
                longValue() != grinvCC) {
            return true;
        }
        return false;
    }

    public boolean isQuery() {
        for (int i = 0; i < nodeCount; ++i) {
            if (((MolAtom) nodes[i]).isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < edgeCount; ++i) {
            if (((MolBond) edges[i]).isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clean cached invariants, maybe recalculable properties outside
     * this graph, like aromatic rings or SSSR informations.
     *
     * @param mode
     * 0     - Removes every invariant rely on graph invariants
     *         and ring informations.
     * > 0   - only specific parts of the cached stuffs can be
     *         removed using logical OR on following flags:
     * CACHE_REMOVE_GRINVMODULE
     * CACHE_REMOVE_PARITYMODULE
     * CACHE_REMOVE_AROMATAMODULE
     * CACHE_REMOVE_SSSRMODULE
     */
    public void clearCachedInfo(int mode) {
        // clean in SuperGraph
        super.clearCachedInfo(mode);

        // 2 Grinv
        if ((mode == 0) || ((mode & CACHE_REMOVE_GRINVMODULE) != 0)) {
            grinvModule = null;
        }

        // 4 Parity
        if ((mode == 0) || ((mode & CACHE_REMOVE_PARITYMODULE) != 0)) {
            parityModule = null;
        }

        // 8 Aromata
        if ((mode == 0) || ((mode & CACHE_REMOVE_AROMATAMODULE) != 0)) {
            aromataModule = null;
            aromaticRings = null;
            nonAromaticRings = null;
        }

        // 16 (including Grinv) SSSR
        if ((mode == 0) || ((mode & CACHE_REMOVE_SSSRMODULE) != 0)) {
            sssrModule = null;
            sssrBondSet = null;
        }
    }

    /**
     * Get local stereo information of the atom.
     *
     * @param atomIndex the index of the atom
     * @param options   options passed to the parity module
     *
     * @return STEREO flag
     */
    public int getLocalChirality(int atomIndex, int[] options) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        return ((Integer) parityModule.modfunc(
                new Object[]{this, new Integer(atomIndex), options})).intValue();
    }
}
