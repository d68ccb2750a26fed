package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants
{

/** static constants **/   

    // z coordinate values used as atom status during cleaning
    private static final double INT_ANGLE_SET = 1.0; 
    /**
     * The states are ordered, so a test like z >= INT_ANGLE_SET also accepts fixed atoms. A z of
     * 0.0 means the atom is not placed yet.
     */
    static final double ATOM_FIXED = 2.0;

    private final static double twoPI = 2*Math.PI;

 
    private final static int RING_GRID = 18; 
    private final static int BOND_GRID = 12; 
    private final static int WEIGHT_OF_BONDLENGTH = 50; 
    private final static int WEIGHT_OF_DISTANCE = 3; 
    private final static int WEIGHT_OF_RINGSYMM = 200; 
    private final static int WEIGHT_OF_RED_RINGSYMM = 50; 
    private final static int WEIGHT_OF_IMPLICIT_H = 10; 
    private final static int WEIGHT_OF_TRANS_H = 10; 
    private final static double DIST_LIMIT = 1.5; 
    private final static double DIST_LIMIT_RING = 3.0; 
    /**
     * 96 is 0x60 (bits 5 and 6) and 24 is 0x18 (bits 3 and 4), so the two masks do not overlap.
     */
    private final static int CISTRANS = 96;
    private final static int STEREO1_MASK = 24;
    private final static double CCLENGTH = 1.54;    


/** (member) parameters **/   
   
    /* Modified by the command line options */

    private boolean Debug = false; 
    private boolean Time_Check = true; // Use the time to break too hard optimization
    /**
     * This limit applies only while Time_Check is true; the "t" option sets it.
     */
    private long Time_Limit = 5000; // time limit in milliseconds
    private boolean Step_Check_Ring = false;
    private int Ring_Draw_Step_Limit = 1000; 
    private boolean Step_Check_Branch = false;
    private int Branch_Draw_Step_Limit = 100; 
    private int ITMAX_frprmin =  300; //Maximum of    iteration in conformational optimization
    private int ITMAX_brent = 100;    //Maximum of    iteration in bond rotation step
    boolean setParities = true;

    private boolean removeCTEither = false;

    
    private double deltaRot = 0.02;
    private int opt = 1;  // Optimization level: 1 : optimize also when coinciding points were found
                          //  >= 2 : always optimize the layout

    private int selStereoInfo = -1;  // selected stereo info
    private boolean selection = false;
    private double distLimit;

    private boolean calcRings = false; 

    String origSMILES;
    
    /* Partial cleaning  */
     
    private boolean partialClean = false;  
    
    private int partialCleanType = FULL_CLEAN;  
    
    PartialCleanHelper pch = null;

    boolean forceFullClean = false;

    final static int FULL_CLEAN = 1;
    final static int CHAIN_CONN = 2;
    final static int CLEAN_FROM_PARTS = 3;
    final static int FULL_CLEAN_ONE_FIXED = 4;

    private int[] fixedAtoms = null; // indices of the atoms fixed at partial cleaning
    
    // use 2D align or not
    private boolean use_2D_Alignment = false;

 
    int[] atomBranchIds; // the branch ID of the atoms

    /**
     * Branch IDs must stay below 2048 so they never reach the branch-point bit.
     */
    private static int BRANCH_ID_MASK = 0x7FF; // bits 0-10 of atomBranchIds
    private static int BRANCH_POINT_MASK = 0x800; // bit 11 


   /*--- Main objects needed during calculation ---*/

  
    MoleculeGraph ORIG;
    
    MoleculeGraph molecule;  // (Copied) molecule data, with the original molecule union structure
    MoleculeGraph molfrag;   // the fragment currently being cleaned
    
    double [][] intang;      // The internal angles
    
    double [][] intangorig;
    
    int[] origStereo2; // Raw stereo info - bits
                         // see the StereoConstants for constants
    
    int[] allringbonds;
    
    int[] atomFlags; // flags of the atoms (RINGATOM, REARRANGE, FIXED_AT_PARTIALCLEAN)
    /**
     * Each flag is its own bit, so an atom can carry several at once.
     */
    static final int RINGATOM = 0x01;
    private static final int REARRANGE = 0x02;
    private static final int FIXED_AT_PARTIALCLEAN = 0x04;


    Vector doneBonds;        // The bonds which are positioned
    Vector allRbond;
    
    int[][] sssr;            // The sssr

   
    MolAtom[][] rings;           // the atoms of the sssr rings

    BitSet[] ringBitset;


    Vector brokenEdges;

    Vector startPoints; // Contains the root atoms, where the branch are started.
                        // Related (index linked) with brokenEdges
    
    Vector newRing;

    Vector bridges;
    
    boolean[] ringForOpt;
    
    Vector ringForOptNu;
    
    double[] centersX;
    double[] centersY;
    
    double[] idealR;
    
    int[][] atomInRing;
    
    int addedHforCOS; 
    int addedHforTC; 
    
    int[][] neighBours;

    Vector ringPool;    // actual row of rings in ring drawing algo.    

    boolean[] donerings;      // booleans for processed rings


    boolean hasParityInfo;

    MolBond[] RingCloseBond;
    int[] branchRing;
    
    int bests;
    int[] bestArr;

    /* Connectivity tables (for shared purposes) */
    int[][] ctab;
    int[][] btab;

    int[][] commAt;

    int[] eP1;
    int[] eP2;

    Aromata aromata = new Aromata();


//*********************************************** ***********************************************

    public Clean2D() {
	doneBonds = new Vector();
	allRbond = new Vector();
	
	brokenEdges = new Vector();
	startPoints = new Vector(); 
	ringPool = new Vector();
	newRing = new Vector(); 
	bridges = new Vector();
	ringForOptNu = new Vector();
    }

    /**
     * startClean replaces this copy with the result of init(ORIG).
     */
    public Clean2D(MoleculeGraph mol) {
	this();
        ORIG = mol;
        molecule = new MoleculeGraph();
        mol.getGraphUnion().clonecopy(molecule);
    }
    
    public Clean2D(MoleculeGraph mgraph, boolean isDebug, int selStereoInfo) 
    {
	this(mgraph);
        Debug = isDebug;  
        this.selStereoInfo = selStereoInfo;
       
    }


    /*---------------------------------------------*/
    /* Public interface for Marvin modules          */ 
    /*---------------------------------------------*/


    /* Cleans the given molecule in place, with 2D alignment. */ 

    public void clean(MoleculeGraph mol) 
    { 
        // Unlike modfunc, no option string is parsed here, so the option fields keep their current
        // values.
        ORIG = mol;       
        use_2D_Alignment = true;
        // Exceptions are printed and swallowed, so the caller gets no signal of failure.
        try {
            startClean();
        } catch (Exception e) {
            e.printStackTrace();        
        }        
    }

    
    /* Module entry point: the molecule, the option string and optionally the fixed atom indices */
    public Object modfunc(Object obj) {

	// Expected layout: [0] the molecule, [1] the option string (may be null), and optionally [2]
	// an int[] of fixed atom indices.
	Object[] generics = (Object[]) obj;
        ORIG = (MoleculeGraph) generics[0];
        if (generics.length > 2) {
            if (generics[2] instanceof int[] ) {
                fixedAtoms = (int[]) generics[2];
                // An empty index array leaves partialClean off, so the call is a full clean.
                if (fixedAtoms.length > 0) {
                    partialClean = true;
                }
                
            }
        }
        
        
        readOptions((String) generics[1]);

      
        try {
            // Any exception from the cleaning is printed, and null is returned instead of the
            // molecule.
            return startClean();            
        } catch (Exception e) {
            e.printStackTrace();                    
        }        
        return null;
    }


    
    /* Interpret the option string, transform it to normal values */
    
    void readOptions(String options) {
        
	if (options != null) {

	    for (int i = 0; i < options.length(); i++) {
                
                // The local char shadows the opt field, which is why the level is written through
                // this.opt.
                char opt = options.charAt(i);

                switch (opt) {
                    
                    case 'O' :
                        if (i < options.length() - 1) {
                            opt = options.charAt(i+1);

                            if (opt >= '0' && opt <= '2') {
                                this.opt = opt - '0';
                                i++;
                            } else {
                                // An 'O' followed by any other character sets level 1 without
                                // consuming that character, so it is read as an option of its own.
                                // An 'O' at the very end leaves the level unchanged.
                                this.opt = 1;
                            }
                        }
                        break;
                    case 'c':
                        String c = new String();
                        while ( i < options.length() -1 && (opt = options.charAt(i+1)) >= '0' && opt <= '9') {
                            c = c + opt;
                            i++;
                        }
                        // The letter must be followed by at least one digit. parseInt("") throws
                        // NumberFormatException, as does a number too large for an int, and
                        // modfunc calls readOptions outside its try. The same holds for i, r and
                        // t.
                        Branch_Draw_Step_Limit = Integer.parseInt(c);
                        Step_Check_Branch = true; // If option set, than its on
                        break;
                    case 'd': 
                        Debug = true;
                        break;           
                    case 'e': 
                        removeCTEither = true;
                        break;
                    case 'i' :
                        String s = new String();
                        while ( i < options.length() -1 && (opt = options.charAt(i+1)) >= '0' && opt <= '9') {
                            s = s + opt;
                            i++;
                        }
                        ITMAX_brent = Integer.parseInt(s);
                        break;
                    case 'r':
                        String r = new String();
                        while ( i < options.length() -1 && (opt = options.charAt(i+1)) >= '0' && opt <= '9') {
                            r = r + opt;
                            i++;
                        }
                        Ring_Draw_Step_Limit = Integer.parseInt(r);
                        Step_Check_Ring = true;
                        break;
                    case 't' :
                        String t = new String();
                        while ( i < options.length() -1 && (opt = options.charAt(i+1)) >= '0' && opt <= '9') {
                            t = t + opt;
                            i++;
                        }
                        Time_Limit = Integer.parseInt(t);
                        // "t0" switches the time check off entirely. Any positive value is a limit
                        // in milliseconds.
                        if (Time_Limit < 1) { 
                            Time_Check = false;
                        }
                        break;
                    case '2':
                        use_2D_Alignment = true;
                        break;
                    default :
                        // Unknown letters are reported and skipped, and parsing goes on with the
                        // next character.
                        System.err.println(opt + ": bad Clean2D option");

                }               
	    }
        }    
    }
    
    
    Object startClean() throws Exception 
    {        
        boolean fixedRemoved = false;

        molecule = this.init(ORIG);     
        // An empty molecule is returned untouched.
        if (molecule.getAtomCount() == 0) {
            return ORIG;
        }
        
        // This is checked on ORIG before any fragment is reset, so it reflects the input
        // coordinates.
        boolean hasOldCoords = checkMoleculeNotZeroDimension(ORIG);
        DPoint3 refPoint = null;

        // These arrays are taken once from the working copy. writeCoordsandBonds copies the
        // results into ORIG's union after all fragments are done.
        MolAtom[] ORIGatoms = molecule.getAtomArray();

        MolBond[] ORIGbonds = molecule.getBondArray();

        /* The main parts of a molecule are searched for*/
        
        CGraph[] parts;
        
        parts = molecule.findFrags(Molecule.class);

        int iterNu = parts.length;

        for (int p = 0; p < iterNu; p++) {
            /**************************************************************************
             * Optimize all fragments more or less independently
             *************************************************************************/

            /* Pick up one part      
               - data belongs to this part are in the molfrag until the next loop */

            molfrag = (MoleculeGraph) parts[p]; 
            
            int count = molfrag.getEdgeCount();

            // Per-fragment arrays are rebuilt on each pass because they are indexed by the
            // fragment's own atom and bond indices.
            atomFlags = new int [molfrag.getNodeCount()];

           

            /* Partial cleaning and setup of the fixed atoms */
            int fixedAt = -1;
            DPoint3 fixedPoint = null;             

            if (partialClean) {
                use_2D_Alignment = true;            
                int tmpVal = determinePartialCleanType(molfrag, pch, atomFlags);
                // When cleanFromParts changes the structure, ORIG is returned at once. Later
                // fragments, the write-back and the fragment arrangement are then all skipped.
                if (tmpVal == CLEAN_FROM_PARTS) {
                    /* clean from partial cleaned conformations */                    
                     if (pch.cleanFromParts(ORIG)) {
                         /* structure was changed */
                         return ORIG;
                     } else {
                         /* do the usual cleaning */
                         tmpVal = FULL_CLEAN;    
                     }
                    
                }
                if (tmpVal == FULL_CLEAN_ONE_FIXED) {
                    /* fix one fixed atom */
                    fixedAt = getFixedIdx(molfrag);
                    // fixedAt is an atom index inside this fragment. Without one, fixedRemoved
                    // lets the fragments be rearranged at the end.
                    if (fixedAt > -1) {
                        fixedPoint = molfrag.getAtom(fixedAt).getLocation();
                    } else {
                        fixedRemoved = true;
                    }
                    tmpVal = FULL_CLEAN;
                }

                if (tmpVal == FULL_CLEAN) {
                    // A full clean drops alignment so that rotateToHorizontal runs for the
                    // fragment.
                    use_2D_Alignment = false;
                }
                partialCleanType = tmpVal;
            }
            

            // The tables are indexed by bond, so memory grows with the square of the bond count.
            // For example, 100 bonds give two 100 x 100 tables of doubles.
            intang = new double[count][count];
            intangorig = new double[count][count];
            origStereo2 = new int[count]; // The information read from the Marvin bonds
            
            if (hasOldCoords) {
                // The center is taken before calcInitGeom resets the coordinates and is later
                // handed to rotateToHorizontal.
                refPoint = molfrag.calcCenter ();
            }

            Vector transRing = new Vector();

            checkCTStereo(molfrag, hasOldCoords,transRing, origStereo2, selStereoInfo, partialClean);

            if (setParities) {
                hasParityInfo = storeParityInFlags(molfrag);
            }
            
            ctab = molfrag.getCtab();
            btab = molfrag.getBtab();

            sssr = molfrag.getSSSR();
            rings = new MolAtom[sssr.length][];

            Vector axB = new Vector();
            Vector rA = new Vector();

            //first filter all rings into two Vectors
	    findTransInRing(axB,rA,sssr,btab);

            ringForOpt = new boolean[sssr.length];
            convertRings(sssr);
            removeCTflagFromSmallRings(molfrag, origStereo2, allringbonds);
            molfrag.setDim(2);

            // With old coordinates and level >= 2, the existing layout is kept as the start and
            // only rings are marked for optimization. Otherwise the layout is built from scratch.
            if (hasOldCoords && opt >= 2) {
                setRingsForOpt();               
            } else {
                calcInitGeom();
            }
            
            
	    /* Eliminate the coinciding points */
            boolean forceOptimization = elimCoincPoints(molfrag);
            if (Debug) {
                System.err.println (" Coinciding Points " + forceOptimization);
            }
	    /* distLimit - the squared distance limit:
	     * (DIST_LIMIT_RING * CCLENGTH)^2 with rings, (DIST_LIMIT * CCLENGTH)^2 otherwise
	     */
	    boolean hasRing = (axB.size() > 0);
	    if(hasRing) {
		// 3.0 * 1.54 = 4.62, and 4.62 squared is 21.3444. This literal must be recomputed by hand
		// if DIST_LIMIT_RING or CCLENGTH changes.
		distLimit = 21.3444;
	    } else {
		// 1.5 * 1.54 = 2.31, and 2.31 squared is 5.3361. This literal must be recomputed by hand
		// if DIST_LIMIT or CCLENGTH changes.
		distLimit = 5.3361;
	    }
            boolean hasError = false;

            hasError = structureCheck(molfrag);
            
            if (Debug && hasError) {
                System.err.println(" Molecule Collapsion ");  
            }
               
            /*******************************************
             *  Optimization modes 
             * *****************************************/ 

            if (!hasError && (opt > 1 || (opt == 1 && forceOptimization) || hasRing)
                                 && (partialCleanType == FULL_CLEAN)) {  
                // Runs only for a full clean of a fragment that has not collapsed. Ring fragments
                // are optimized even at level 0. Acyclic ones need level 2, or level 1 with
                // coinciding points.
                optimizeFragment(axB, rA, hasRing);            
            }
            // These vectors are fields shared by all fragments and must be emptied before the next
            // one.
            ringForOptNu.removeAllElements();

            doneBonds.removeAllElements();            
            
              /* Set the stereo bonds after optimization */
            setStereo(transRing, hasOldCoords);
            transRing.removeAllElements();
            setbackZ(molfrag);
            
     
            if (!use_2D_Alignment) {
                rotateToHorizontal(parts, molfrag, hasOldCoords, refPoint);
            }
            
            /* One fixed point is defined */
            if (fixedAt > -1) {
                // move the fragment back so the fixed atom keeps its place
                MolAtom fAt = molfrag.getAtom(fixedAt);
                DPoint3 p3at = fAt.getLocation();
                // This is only a translation in x and y. The cleaned fragment is shifted so the
                // fixed atom returns to its old place, and its orientation is kept.
                DPoint3 vect = new DPoint3(fixedPoint.x - p3at.x, fixedPoint.y - p3at.y, 0.0);
                CTransform3D tr = new CTransform3D();
                tr.setTranslation(vect);                
                molfrag.transform(tr);                
                DPoint3 after = fAt.getLocation();
                
            }
            /* Release the per-fragment data */        
            centersX = null;
            centersY = null;
            
        } // for fragments end

        MoleculeGraph union = (MoleculeGraph) ORIG.getGraphUnion();

     
        writeCoordsandBonds(ORIGatoms, ORIGbonds, union);
        

        /**************************************************************************
         * Arrange the fragments on the canvas
         *************************************************************************/

        if ((partialClean && fixedRemoved) ||
                (!partialClean && (!selection ||
                (selection && (partialCleanType == FULL_CLEAN))))) {            
            // With partial cleaning, fragments are rearranged only when no fixed atom was kept in
            // place.
            arrangeMolecules(union.findFrags(SelectionMolecule.class));
            ORIG.setDim(2);
        }

        return ORIG;
    }




    /*-- 
      Calculates the initial geometry of the part. The atoms of the bridges are set.
      */ 
    void calcInitGeom() {
    
	MoleculeGraph molfrag = this.molfrag;

        int atomCount = molfrag.getAtomCount();

        boolean ringsAreThere = (rings.length > 0);

        atomBranchIds = new int[atomCount];

        int atomIdx = 0;
        int branchCount = 0;
        int ringNu;

        if (partialCleanType == FULL_CLEAN) {
            // Zeroing z also clears the status stored there, which the ring and branch drawing
            // below relies on.
            for (atomIdx = 0; atomIdx < atomCount; atomIdx++)  {
                ((MolAtom) molfrag.getAtom(atomIdx)).setXYZ(0.0, 0.0, 0.0);
            } 
        }
        
        
        /******************************************************************************
         *  Generate the initial structure (ring by ring)
         ******************************************************************************/
        
        if (ringsAreThere) {
            
            donerings = new boolean[rings.length];
            commAt  = calcNumberOfCommonAtoms(rings, ringBitset);
            boolean first = true;
            Object[] neigh;
          
            ringNu = rings.length;
            
            if (partialCleanType == CHAIN_CONN) {
                // start from the rings in which contain fixed atoms
                for (int ringIdx = 0; ringIdx < ringNu; ringIdx++) {
                    if (hasFixedAtom(rings[ringIdx])) {
                        ringPool.addElement(new Integer(ringIdx));
                    }
                }

               /* then add the rings sharing atoms with another ring */
                for (int ringIdx = 0; ringIdx < ringNu; ringIdx++) {
                    // Next rings to the selected ring
                    for (int sRing = 0; sRing < ringNu; sRing++) {
                        if (donerings[sRing] || containsRingPool(sRing)) 
                            continue;
                        // is there common atom?
                        
                        if (commAt[sRing][ringIdx] > 0) {                        
                            ringPool.addElement(new Integer(sRing));
                        }                       
                    }                           
                }
                neigh = findNextRing(ringPool);     
            } else {
                // Every ring enters the pool only so the first one can be chosen. The pool is then
                // emptied, so drawing grows outward from that ring.
                for ( atomIdx = 0; atomIdx < ringNu; atomIdx++) 
                    ringPool.addElement(new Integer(atomIdx));
                neigh = findNextRing(ringPool);
                ringPool.removeAllElements();
            }
            
            /* ring drawer */
            
            while (true) {
                if (newRing.size() > 0) {
                    // A ring queued in newRing takes priority over the pool and is marked for
                    // later optimization.
                    neigh[0] = "n";
                    neigh[1] = newRing.elementAt(0);
                 
                    int rN = ((Integer) newRing.elementAt(0)).intValue();
                    ringForOpt[rN] = true;
                    newRing.removeElementAt(0);
                    
                }
                // The markers are compared by reference, so findNextRing must put the literal "e"
                // or "n" in slot 0. An equal string built at run time would not match.
                if (neigh[0] != "e") {
                    // neighbouring rings
                    for (int ringM = 1; ringM < neigh.length; ringM++) {
                        int rN = ((Integer) neigh[ringM]).intValue();
                        if (!containsRingPool(rN)) {
                            ringPool.addElement(neigh[ringM]);
                        }
                        // Next rings to the selected ring
                        for (int i = 0; i < ringNu; i++) {
                            if (commAt[rN][i] <= 0 || containsRingPool(i)) 
                                            continue;
                            ringPool.addElement(new Integer(i));
                        }
                        // purge the newRing vector, remove neighbouring rings
                        if (newRing.contains(neigh[ringM])) {
                            newRing.removeElement(neigh[ringM]);                        
                        }
                    }
                    // For "n", only the pool is extended; no ring is drawn in this pass.
                    if (neigh[0] == "n") // It means, minimize the fused and tricyclic rings here
		    {
                            neigh = findNextRing(ringPool);
                    } else {	          
                        setIntRing(neigh);
                        first = startDrawRing(first,neigh);                           
                        neigh = findNextRing(ringPool);                    
                    }
                    if (newRing.size() > 0 || neigh[0] != "e") {
                        continue;
                    }
                }

                // This is reached when no ring is pending. Branches leaving the drawn rings are
                // attached before the next queued ring is taken.
                slice(ringPool);               
                rearrStartPoints();
                int startNu = startPoints.size();
                for (int s = 0; s < startNu; s++) {
                    branchCount++;
                    MolAtom fixedAtom = (MolAtom) startPoints.elementAt(s);
                    MolBond fixedBond = (MolBond) brokenEdges.elementAt(s);
                    atomIdx = molfrag.indexOf(fixedAtom);                            
                    // The OR keeps the branch ID in bits 0-10 and only sets the branch-point bit
                    // 11.
                    atomBranchIds[atomIdx] = (atomBranchIds[atomIdx] | BRANCH_POINT_MASK);

                    // A z of 0.0 means the start atom has no position yet.
                    if (fixedAtom.getZ() == 0.0) {
                        calcBranchStart(fixedAtom, fixedBond);
                    }
                    /* If the structure was drawn, the atom coordinates are set. */
                    if (fixedAtom.getZ() >= INT_ANGLE_SET) {
                        atomIdx = molfrag.indexOf(fixedAtom);
                        // The growth of newRing during calcAtom shows whether new rings were met.
                        // If so, correctdoneBonds is needed.
                        int mnn = newRing.size();
                        calcAtom(atomIdx, fixedBond);
                        int added = newRing.size() - mnn;
                        putIntAng();
                        MolAtom atom = (MolAtom) fixedBond.getOtherNode(fixedAtom);
                        MolBond edge = null;
                        int neighN = atom.getEdgeCount();
                        // This picks an edge to an already fixed neighbour other than fixedBond,
                        // preferring a double bond or an atom fixed at partial clean. Otherwise
                        // the last candidate is kept, and edge stays null when there is none.
                        for (int i = 0; i < neighN; i++) {
                            MolAtom atom2 = (MolAtom) atom.getLigand(i);
                            if ((atom.getEdge(i) == fixedBond) || (atom2.getZ() != ATOM_FIXED))
                                continue;
                            edge = (MolBond) atom.getEdge(i);
                            atomIdx = molfrag.indexOf(atom2);
                            // prefer a double bond or an atom fixed at partial clean
                            if ((edge.getType() == 2) || ((atomFlags[atomIdx] & FIXED_AT_PARTIALCLEAN) != 0)) {
                                break;
                            }
                        }
                        long time = System.currentTimeMillis();
                        int ret = fixBranch(atom, edge, fixedBond, doneBonds, time);
                        // A result below 1 falls back to fixAtom after the internal angles are
                        // regenerated.
                        if (ret< 1) {
                            regenIntAng(); 
                            fixAtom(molfrag, atom , fixedBond, edge, intang, atomBranchIds, branchCount);
                            if (Debug) {
                                System.err.println("Couldn't draw branch without bond crossing");
                            }

                        }
                        
                        int ringNuBr;
                        // Rings closed while drawing the branch are marked done, so the ring
                        // drawer does not place them again. The arrays are emptied for the next
                        // branch.
                        if (RingCloseBond.length > 0) {
                            ringNuBr = branchRing.length;
                            for (int k = ringNuBr - 1; k >= 0; k--) {
                                donerings[branchRing[k]] = true;
                            }
                            RingCloseBond = new MolBond[0];
                            branchRing =  new int[0];
                        }
                        if (added > 0) {
                            correctdoneBonds();
                        }
                    }
    
                }
                
                startPoints.removeAllElements();
                brokenEdges.removeAllElements();

                setOneRing(ringPool);
                ringPool.removeAllElements();
                // With no ring left to draw, the method returns here, so ring fragments never
                // reach the acyclic start below.
                if (newRing.size() <= 0) {
                    return;
                }
            }                
       
        } // If there exist rings
        
        /* Molecule with no ring: Starting atoms *********************************************/
        

      
        if (atomCount > 1) { 
            int[] starts = null;

            MolAtom a2 = null;
            if (partialCleanType == CHAIN_CONN) {
                starts = setupPartialCleanStart(molfrag, ctab, intang);
            } else { /* FULL_CLEAN */
                // Atom 0 goes to the origin, and its first neighbour ctab[0][0] goes onto the x
                // axis at the desired bond length, e.g. (1.54, 0) for a length of 1.54. Both get z
                // ATOM_FIXED as seeds.
                MolAtom a1 = (MolAtom) molfrag.getAtom(0);
                a1.setXYZ(0.0, 0.0, ATOM_FIXED);
                int neighIdx = ctab[0][0];

                MolBond edge = (MolBond) molfrag.getEdge(btab[0][neighIdx]);
                a2 = (MolAtom) molfrag.getNode(neighIdx);
                a2.setXYZ(molfrag.getDesiredLength(edge), 0.0, ATOM_FIXED);
                starts = new int[2];
                starts[0] = 0;
                starts[1] = neighIdx;
            }
            
            int limit = starts.length;
            
            // Each start atom grows its own part, with a fresh list of done bonds and its own
            // start time for the time limit.
            for (int s = 0; s < limit; s++) {
                /* if there is a ring bond in the non-ring part, it is not coded
                 * with the type < 0, but the Z == ATOM_FIXED, so find it now */
                int startAt = starts[s];
                MolBond refBond = locateFixedBond(molfrag, startAt);
                calcAtom(startAt, refBond);
                long time = System.currentTimeMillis();
                fixAtom(molfrag.getAtom(startAt), refBond, new Vector(), time, 0);   
            } // loops through all startAt pieces in an acyclic fragment        
        } // If no ring in fragment
        
    }




}
