package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * This class is used by Clean2D to hendle partial, connection change input
 * structures.
 */
public class PartialCleanHelper {
    
    // Z coordinat of not to transform atoms.
    private static final double ATOM_FIXED = 2.0;
    
    /* partial clean type
       FULL_CLEAN - input structure is cleaned from scratch
       CHAIN_CONN - input structure can be formed from
       connecting acyclic chains chain (or joining one chain) to a fixed ring(s)
       CLEAN_FROM_PARTS - some rings need to be clean freshly
       PARITY_MASK - to store only parities
     */
    static final int FULL_CLEAN = 0x01;
    static final int CHAIN_CONN = 0x02;
    static final int CLEAN_FROM_PARTS = 0x03;
    static final int PARITY_MASK = 0x70;
    //to determine inter ring connectivity
    private int[] fixedIdx = null;
    private int[] fixedComponentIds = null;
    private int[] nonFixedIdx = null;
    private int[] nonFixedComponentIds = null;
    //input data.
    private int[][] ctab = null;
    boolean[] fixedAtom = null;
    
    /**
     * traverses fixed atoms to get on how many ways the fixed portion can be
     * disconnected.
     * @param mg the input molecule
     * @param fixed an int array to list fixed atom indexes, to setup
     * initial clean
     */
    int getFragCount(MoleculeGraph mg, int[] fixed) {
        int[] compIds = mg.findComponentIds(fixed);
        if (compIds.length == 0) {
            // This value is returned when findComponentIds yields no ids. In that case the fields
            // are left unchanged.
            return 1234567890;
        }
        
        this.fixedIdx = fixed;
        this.fixedComponentIds = compIds;
        int fragCount = 0;
        
        //for each fixed atom
        for (int i=0; i < compIds.length; i++) {
            int value = compIds[i];
            //search that value in the already processed
            boolean found = false;
            for (int j=0; j < i; j++) {
                if (value == compIds[j]) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                fragCount++;
            }
        }
        return fragCount;
    }
    
    /**
     * determines what kind of partial clean should be performed.
     * @param mg the input molecule
     * @param ctab the connection table of the molecule graph
     * @param fixed an int array to list fixed atom indexes, to setup
     * initial clean
     * @return  partial clean type
     */
    int determinePartialCleanType(MoleculeGraph mg, int[][] ctab, int[] fixed) {
        int type = FULL_CLEAN;
        this.ctab = ctab;
        fixedAtom = createFixedBoolArray(fixed, this.ctab.length);
        
        //determine not fixed atoms indices
        int totalCount = this.ctab.length;
        // The array size assumes the entries of fixed are distinct. Duplicates would leave the
        // tail unfilled as zeros.
        int[] fixedIdx = new int[totalCount - fixed.length];
        int fc = 0;
        for (int i=0; i < totalCount; i++) {
            if (!fixedAtom[i]) {
                fixedIdx[fc++] = i;
            }
        }
        //and their component id.
        int[] compIds = mg.findComponentIds(fixedIdx);
        
        //store it for later use
        nonFixedIdx = fixedIdx;
        nonFixedComponentIds = compIds;
        
        int[] idList = new int[totalCount];
        // This counts, for each non-fixed component, how many fixed-to-non-fixed bonds reach it.
        int[] attachCount = new int[totalCount];
        
        for (int fi=0; fi < fixed.length; fi++) {
            int i = fixed[fi];
            int offset = 0;
            
            //get the id of the chains connected
            for (int j=0; j < this.ctab[i].length; j++) {
                int conn = this.ctab[i][j];
                
                //if it is not a fixed one.
                if (!fixedAtom[conn]) {
                    //get the corresponding compId
                    int compId = getId(conn, fixedIdx, compIds);
                    if (compId == -1) {
                        System.err.println("No ID found!");
                        // When a neighbour has no component id, FULL_CLEAN is returned, before any
                        // attachment counting.
                        return type; //unchanged
                    }
                    // idList holds one entry per non-fixed neighbour of a single fixed atom, and
                    // is sized by the atom count so any number of such neighbours fits.
                    idList[offset++] = compId;
                }
            }
            
            for (int j=0; j < offset; j++) {
                // attachCount is indexed by component id and sized by atom count, so the ids must
                // stay below the atom count.
                attachCount[idList[j]]++;
            }
        }
        
        //determine the maximal attachment points
        int max = getMax(attachCount);
        
        // One or no attachment per chain with every ring fully fixed, or two attachments with a
        // ring that has a fixed bond, allows CHAIN_CONN. Every other case becomes
        // CLEAN_FROM_PARTS.
        if ( (max <= 1) && !hasNotFixedRing(mg, fixedAtom)) {
            type = CHAIN_CONN;
        } else if ( (max == 2) && hasOneBondFixedRing(mg, fixedAtom)) {
            type = CHAIN_CONN;
        } else {
            type = CLEAN_FROM_PARTS;
        }
        
        return type;
    }
    
    /**
     * cleans the atoms connected to fixed atoms.
     * @return false if failed, else true.
     */
    boolean cleanFromParts(MoleculeGraph mg) {
        
        
        Clean2D c2d = new Clean2D();
        //ensure that we an optimal layout
        c2d.forceFullClean = true;
        c2d.setParities = false;
        
        MoleculeGraph tmp = null;
        
        CTransform3D ct = new CTransform3D();
        Vector fragments = new Vector();
        
        // Parities are kept in the atom flags so they survive cleaning. They are read back through
        // PARITY_MASK at the end.
        boolean hasParity = Clean2D.storeParityInFlags(mg);
        
        
        //get all the fragments
        boolean[] processed = new boolean[ctab.length];
        //for each fixed atom
        for (int i=0; i < fixedIdx.length; i++) {
            int ai = fixedIdx[i];
            //test all of its connections
            for (int j=0; j < ctab[ai].length; j++) {
                int atomIdx = ctab[ai][j];
                //if it is not a fixed one and has not been processed yet.
                if (!fixedAtom[atomIdx] && !processed[atomIdx]) {
                    processed[atomIdx] = true;
                    //get the corresponding compId
                    int tmpId = getId(
                        atomIdx, nonFixedIdx, nonFixedComponentIds);
                    
                    int compId = tmpId;
                    Molecule molecule = createFragmentFromCompID(
                        compId, nonFixedComponentIds, nonFixedIdx, mg, processed);
                    fragments.add(molecule);
                }
            } //end for each atom of the molecule
        }// end for each fixed atom
        
        tmp = new MoleculeGraph();
        // Only the component of the first fixed atom is copied into tmp. Fitting and overlap tests
        // compare against that component alone.
        int fixedId = fixedComponentIds[0];
        addAtomsWithID(
            tmp, mg, fixedId, fixedComponentIds, fixedIdx, processed);
        
        //add bonds corresponding to tmp
        for (int i=0; i < mg.getEdgeCount(); i++) {
            CEdge ce = mg.getEdge(i);
            if (tmp.contains(ce.getNode1())  &&
                tmp.contains(ce.getNode2())) {
                tmp.add(ce);
            }
        }//end for each bond
        
        /* translate and rotate all independent fragments
          to their attached atom.*/
        for (int i=0; i < fragments.size(); i++) {
            if (!fitFragment(tmp, (MoleculeGraph)fragments.elementAt(i),
                mg, c2d, ct, fixedAtom)) {
                
                return false;
            }
        }
        
        // This restores the Z values that resetFixed overwrote with ATOM_FIXED.
        Clean2D.setbackZ(mg);
        
        //set the chain bond length to the default one
        Vector scaleVector = new Vector();
        Vector rotVector = new Vector();
        Vector freshScaleVector = new Vector();
        
        //find ring atoms
        int isRingAtom[] = generateIsRingAtomFlags(mg);
                
        Clean2D.findCoincidence(mg, rotVector, scaleVector, freshScaleVector, isRingAtom);
        // Chain bonds are rescaled after all fragments are placed, because fragment layouts were
        // cleaned one by one.
        Clean2D.decreaseChainBondLength(mg, 100, rotVector, scaleVector, freshScaleVector, isRingAtom);
        
        //set the original parities
        if (!hasParity) {
            Clean2D.reSetToNoParity(mg);
        } else {
            int parity[] = new int[mg.getAtomCount()];
            for (int i=0; i < mg.getAtomCount(); i++) {
                parity[i] = mg.getAtom(i).getFlags() & PARITY_MASK;
            }
            mg.setParity(parity);
        }
        
        return true;
    }
    
    static boolean fitFragment(
        MoleculeGraph tmp, MoleculeGraph fragment, MoleculeGraph mg,
        Clean2D c2d, CTransform3D ct, boolean[] fixedAtom) {
        
        ct.setIdentity();
        int nodeCount = 0;
        int edgeCount = 0;
        CNode atom1, atom2;
        CEdge bond2 = null;
        atom1 = atom2 = null;

        //determine the type of the fragment
        
        //retrieve all the involved node and bonds.
        for (int i=0; i < tmp.getAtomCount(); i++) {
            CNode atom = tmp.getNode(i);
            if (fragment.contains(atom)) {
                nodeCount++;
                if (atom1 == null) {
                    atom1 = atom;
                } else {
                    atom2 = atom;
                }
            }
        }
        
        //retrieve bonds
        for (int i=0; i < tmp.getBondCount(); i++) {
            CEdge bond = tmp.getEdge(i);
            if (fragment.contains(bond)) {
                edgeCount++;
                bond2 = bond;
            }
        }
        
        //fit accordingly
        if (nodeCount == 1) {
            
            MolAtom conn = (MolAtom)atom1;
            DPoint3 location = conn.getLocation();
            
            //get the geometry
            c2d.clean(fragment);
            // conn's location was read before cleaning, and cleaning moves conn. This translation
            // brings the fragment back so conn sits where it was.
            ct.setTranslation(location.x - conn.getX(), location.y - conn.getY(), 0.0);
            fragment.transform(ct);
            
            //work with some 2D stuff on the whole, because of ring atoms...
            resetFixed(mg, fixedAtom);
            // The rotation is (mean direction of fixed neighbours) minus (mean direction of
            // fragment neighbours) minus pi, which turns the fragment to the side opposite the
            // fixed part. For example, if both means are 0 the fragment turns by -pi and its bonds
            // then point at angle pi.
            ct.setRotation(0.0, 0.0, 1.0, calcAbsAngleAvg(conn, true) -
                calcAbsAngleAvg(conn, false) - Math.PI);
            ct.setRotationCenter(conn.getLocation());
            fragment.transform(ct);
            
        } else if (nodeCount == 2) {
            fitByTwoAtom(
                (MolAtom)atom1, (MolAtom)atom2,
                fragment, tmp, ct, c2d);
        } else if (edgeCount == 1){
            MolBond bond = (MolBond)bond2;
            fitByTwoAtom(
                bond.getAtom1(), bond.getAtom2(),
                fragment, tmp, ct, c2d);
        } else {
            return false;
        }
        return true;
    }
    
    
    static void fitByTwoAtom(
        MolAtom a1, MolAtom a2,
        MoleculeGraph fragment,
        MoleculeGraph tmp,
        CTransform3D ct, Clean2D c2d) {
        
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        // The angle and midpoint of the shared pair are taken before cleaning, and the cleaned
        // fragment is moved and turned to match them.
        double targetAngle = p1.angle2D(p2.x, p2.y);
        //determin their aproximative center of distance
        DPoint3 cod = new DPoint3((p1.x + p2.x)/2.0, (p1.y + p2.y)/2.0, 0.0);
        
        /* clean the fragment as a single molecule, to get a good 2D layout
           and position.*/
        c2d.clean(fragment);
        
        DPoint3 np1 = a1.getLocation();
        DPoint3 np2 = a2.getLocation();
        double fragAngle = np1.angle2D(np2.x, np2.y);
        DPoint3 ncod = new DPoint3((np1.x + np2.x)/2.0, (np1.y + np2.y)/2.0, 0.0);
        
        ct.setTranslation(cod.x - ncod.x, cod.y - ncod.y, 0.0);
        fragment.transform(ct);
        ct.setRotation(0.0, 0.0, 1.0, targetAngle - fragAngle);
        ct.setRotationCenter(cod);
        fragment.transform(ct);
        
        // A fragment that overlaps the fixed part is flipped to the other side of the shared bond.
        // Only one flip is tried.
        if (isFragmentClose(tmp, fragment, a1, a2)) {
            //flip 180 deg. around the fixed bond
            ct.setIdentity();
            double x = a1.getX();
            double y = a1.getY();
            
            // The axis lies along the a2->a1 bond in the XY plane, so a pi turn about it mirrors
            // the fragment across the bond line in 2D.
            ct.setRotation(x - a2.getX(), y - a2.getY(), 0.0, Math.PI);
            ct.setRotationCenter(a1.getLocation());
            fragment.transform(ct);
        }
        
        //re-set the locations (revert the fixed positions)
        a1.setLocation(p1);
        a2.setLocation(p2);
    }
    
    //----------------------- HELPERS -----------------------
    
    ///	<summary>
    ///	Creates a boolean array true for fixed atoms.
    ///	</summary>
    ///	<param name="fixed">
    ///	An int array containing the indices of atoms that must
    /// retain their current coordinates.
    ///	</param>
    ///	<param name="nAtoms">
    ///	The number of atoms in the molecule.
    ///	</param>
    boolean[] createFixedBoolArray(int[] fixed, int nAtoms) {
        boolean[] fixedAtoms = new boolean[nAtoms];
        for (int i=0; i < fixed.length; i++)
            fixedAtoms[fixed[i]] = true;
        return fixedAtoms;
    }
    
    ///	<summary>
    ///	Returns the id corresponding to the atomIdx.
    ///	</summary>
    static int getId(int atomIdx, int[] idxList, int[] idList) {
        // Linear search. -1 means atomIdx is not in idxList.
        int offset = -1;
        for (int i=0; i < idxList.length; i++) {
            if (atomIdx == idxList[i]) {
                offset = i;
                break;
            }
        }
        
        return (offset != -1) ? idList[offset] : -1;
    }
    
    ///	<summary>
    ///	Creates a Molecule from the specified molecule graph.
    ///  The atoms of the resulting molecule graph have the same Id like
    ///  in the source.
    ///  Only atom id present in the componentIds are used to forma the
    ///  molecule.
    ///	</summary>
    ///	<param name="idList">
    ///	An int array containing ids found by mg.findComponentIds().
    ///	</param>
    ///	<param name="idToKeep">
    ///	a component id to keep
    ///	</param>
    ///	<param name="mg">
    ///	A MoleculeGraph. Its components were searched by
    ///  mg.findComponentIds() and resulted with idList
    ///	</param>
    Molecule createFragmentFromCompID(int idToKeep, int[] idList,
        int[] idxList, MoleculeGraph mg, boolean[] processed) {
        
        Molecule m = new Molecule();
        
        addAtomsWithID(m, mg, idToKeep, idList, idxList, processed);
        
        //add all the bonds, that has atoms attached and not yet contained.
        for (int i=0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            for (int j=0; j < a.getEdgeCount(); j++) {
                if (!m.contains(a.getEdge(j))) {
                    m.add(a.getEdge(j));
                }
            }
        }
        
        //check for stand alone bonds and add the corresponding atoms.
        for (int i=0; i < m.getEdgeCount(); i++) {
            CEdge b = m.getEdge(i);
            CNode atom1 = b.getNode1();
            CNode atom2 = b.getNode2();
            
            if (!m.contains(atom1)) { m.add(atom1); }
            if (!m.contains(atom2)) { m.add(atom2); }
        }
        
        //add bonds corresponding to molecules
        for (int i=0; i < mg.getEdgeCount(); i++) {
            CEdge ce = mg.getEdge(i);
            if (m.contains(ce.getNode1())  &&
                m.contains(ce.getNode2())) {
                m.add(ce);
            }
        }
        
        return m;
    }
    
    static void addAtomsWithID(
        MoleculeGraph fragment, MoleculeGraph mg,
        int idToKeep, int[] idList, int[] idxList, boolean[] processed) {
        
        for (int j=0; j < idList.length; j++) {
            if (idToKeep == idList[j]) {
                //add to the fragment
                fragment.add(mg.getAtom(idxList[j]));
                // Marking every atom of the component keeps cleanFromParts from building the same
                // fragment twice.
                processed[idxList[j]] = true;
            }
        }
    }
    
    static void printMolecule(MoleculeGraph m) {
        Molecule m1 = (Molecule)m.clone();
        //remove all the connected bonds before checking it.
        for (int i=0; i < m1.getAtomCount(); i++) {
            MolAtom a = m1.getAtom(i);
            for (int j=0; j < a.getEdgeCount(); j++) {
                // The index j is an edge position on atom a, but it is passed to removeEdge on m1.
                if (!m1.contains(a.getEdge(j))) {
                    m1.removeEdge(j);
                }
            }
        }
        
        System.err.print(m1.toFormat("sdf"));
    }
    
    static void resetFixed(MoleculeGraph mg, boolean[] fixedAtom) {
        for (int i=0; i < fixedAtom.length; i++) {
            if (fixedAtom[i]) {
                mg.getAtom(i).setZ(ATOM_FIXED);
            }
        }
    }
    
    ///	<summary>
    ///	Returns the angle average of the connections of a.
    ///  If fixed is set, only fixed neighbours are considered,
    ///  otherwise only not fixed neighbours are considered.
    ///	</summary>
    static double calcAbsAngleAvg(MolAtom a, boolean fixed) {
        double cosSum = 0;
        double sinSum = 0;
        int count = 0;
        DPoint3 location = a.getLocation();
        
        for (int i=0; i < a.getEdgeCount(); i++) {
            MolAtom neigh = (MolAtom)a.getLigand(i);
            // The XOR keeps a neighbour only when its "marked fixed" state matches the request.
            // The mark is a Z equal to ATOM_FIXED, so resetFixed must run before this is called.
            if (fixed ^ (neigh.getZ() == ATOM_FIXED))
                continue;
            double angle = location.angle2D(neigh.getX(),	neigh.getY());
            
            // The directions are averaged as unit vectors, so 350 and 10 degrees give 0, not 180.
            cosSum += Math.cos(angle);
            sinSum += Math.sin(angle);
            count++;
        }
        
        if (count == 0){
            return 0.0;
        }
        
        return Math.atan2(sinSum, cosSum);
    }
    
    static boolean contains(int[] array, int length, int value) {
        for (int i=0; i < length; i++) {
            if (array[i] == value)
                return true;
        }
        return false;
    }
    
    static int getMax(int[] array) {
        // Starts at 0, so an empty or all-zero array gives 0.
        int max = 0;
        for (int i=0; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }
    
    /* ----- DEBUG ------*/
    
    int getMaxAttchmentCount(MoleculeGraph mg, int[][] ctab, int[] fixed) {
        this.ctab = ctab;

        //find not fixed atoms
        int nfc = 0;
        int[] nfi = new int[ctab.length - fixed.length];
        fixedAtom = createFixedBoolArray(fixed, ctab.length);
        
        for (int i=0; i < ctab.length; i++) {
            if (!fixedAtom[i]) {
                nfi[nfc++] = i;
            }
        }
        
        //find chain IDs
        int[] cids = mg.findComponentIds(nfi);
        
        nonFixedIdx = nfi;
        nonFixedComponentIds = cids;
        
        // pairs of (chain id, attachment count)
        int[] idList = new int[6];
        int ic = 0;
        
        //for each fixed atom
        for (int fi=0; fi < fixed.length; fi++) {
            int i = fixed[fi];
            
            //test all of its connections
            for (int j=0; j < ctab[i].length; j++) {
                int neigh = ctab[i][j];
                
                if (!fixedAtom[neigh]) {
                    int tid = getId(neigh, nfi, cids);
                    if (tid == -1) {
                        System.err.println("No ID found!");
                        return 1000;
                    }
                    
                    //check for its existence.
                    boolean found = false;
                    int idIdx = -1;
                    for (int k=0; k < ic; k++) {
                        if (tid == idList[2*k]) {
                            idIdx = k;
                            found = true;
                        }
                    }
                    
                    if (!found) {
                        // When the pairs fill the array, its capacity doubles. New slots start at
                        // 0, so the count increment at 2k+1 begins from zero.
                        if (ic * 2 >= idList.length) {
                            int[] newList = new int[idList.length * 2];
                            System.arraycopy(idList, 0, newList, 0, idList.length);
                            idList = newList;
                        } //end array grow
                        
                        idList[ic * 2] = tid;
                        idList[ic * 2 + 1]++;
                        ic++;
                    } else {
                        idList[idIdx * 2 + 1]++;
                    }
                }
            }
        }
        int max = 0;
        for (int i=0; i < ic; i++) {
            int value = idList[i*2+1];
            if (max < value) {
                max = value;
            }
        }
        System.err.println("Max attachment point: "+max);
        return max;
    }
    
    static int[] generateIsRingAtomFlags(MoleculeGraph mg) {
        int[][] ssrList = mg.getSSSR();
        int[] isRingAtom = new int[mg.getNodeCount()];
        
        //create a quick access data for where is atom in rings?
        for (int i=0; i < ssrList.length; i++) {
            for (int j=0; j < ssrList[i].length; j++) {
                // Bit 0x01 marks membership in any SSSR ring. An atom shared by several rings gets
                // the same mark.
                isRingAtom[ssrList[i][j]] |= 0x01;
            }
        }
        
        return isRingAtom;
    }
    
    static boolean isFragmentClose(MoleculeGraph tmp, MoleculeGraph fragment,
        MolAtom a1, MolAtom a2) {
        
        //for each atom of the original graph.
        for (int i=0; i < tmp.getAtomCount(); i++) {
            MolAtom aa= tmp.getAtom(i);
            //if they are not the common ones.
            if (aa.equals(a1) || aa.equals(a2))
                continue;
            
            //atoms of the fragment.
            for (int j=0; j < fragment.getAtomCount(); j++) {
                MolAtom fa = fragment.getAtom(j);
                
                if (fa.equals(a1) || fa.equals(a2))
                    continue;
                
                double dx = aa.getX() - fa.getX();
                double dy = aa.getY() - fa.getY();
                
                //If the distance is too small (too close to each other)
                if (Math.sqrt(dx * dx + dy *dy) < 0.77) {
                    return true;
                }
            }
        } //end comparison with tmp atoms
        
        return false;
    }
    
    static boolean hasOneBondFixedRing(MoleculeGraph mol, boolean[] allFixedAtom) {
        /* test each ring if it has Fixed (fixed bond shared) */
        int ssrList[][] = mol.getSSSR();
        
        // A molecule with no rings is treated as having a fixed shared bond.
        if (ssrList.length == 0) {
            return true;
        }
        
        //test all rings
        for (int i=0; i < ssrList.length; i++) {
            //test 2 bond long sequence (a1Idx,a2Idx) rolling on the ring
            int[] ring = ssrList[i];
            int size = ring.length;
            // a wholly fixed ring has no new atoms to lay out along its fixed bond
            boolean allFixed = true;
            for (int j=0; j < size; j++) {
                allFixed &= allFixedAtom[ring[j]];
            }
            if (allFixed) {
                continue;
            }
            
            for (int j=0; j < size; j++) {
                int a1Idx = ring[j];
                // The modulo closes the ring. For example, with size 6, j = 5 pairs the last atom
                // with the first.
                int a2Idx = ring[(j + 1) % size];
                
                if (allFixedAtom[a1Idx] && allFixedAtom[a2Idx]) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    static boolean hasNotFixedRing(
        MoleculeGraph mol, boolean[] allFixedAtom) {
        /* test each ring for fixed */
        int[][] ssrList = mol.getSSSR();
        
        for (int i=0; i < ssrList.length; i++) {
            for (int j=0; j < ssrList[i].length; j++) {
                // This returns true as soon as any ring atom is not fixed.
                if (allFixedAtom[ssrList[i][j]] == false)
                    return true;
            }
        }
        return false;
    }
    
}
