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

import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;
import beldetia.struc.CNode;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;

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

        MoleculeGraph union = ORIG.getGraphUnion();

     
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
                molfrag.getAtom(atomIdx).setXYZ(0.0, 0.0, 0.0);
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
                MolAtom a1 = molfrag.getAtom(0);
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


    /***********************************************************************************/
	/* DRAW RING                                                                       */
    /***********************************************************************************/

	boolean startDrawRing(boolean actated, Object[] actationElem) {

		MoleculeGraph molfrag0 = molfrag;

		int ringI = ((Integer) actationElem[1]).intValue();

		MolAtom[] act = rings[ringI];

		int mul = act.length;
		long startTime = System.currentTimeMillis();

		// first ring: its first bond is fixed at the origin
		if (actated && partialCleanType == 1) {
			MolBond b = molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[1])]);
			double hbl = molfrag0.getDesiredLength(b);
			act[0].setXYZ(0, 0, 2);
			act[1].setXYZ(0, hbl, 2);
			doneBonds.addElement(b);
			actated = false;
		}

		// The tags are compared with ==, so only the same interned literals "e" and "f" select
		// these branches; an equal but newly built string falls through to the last branch.
		if (actationElem[0] == "e") { //EDGEBUT

			putIntAng();
			// A result below 1 means the ring crossed a bond; except in partial clean type 2 the
			// angles are regenerated and a fixed shape is drawn.
			if (drawRing(act, ringI, startTime, 0) < 1
					&& (partialCleanType != 2)) {
				regenIntAng();
				if (Debug)
					System.err.println("Couldn't draw ring without bond crossing");
				drawFixedRing(act);
			}

			// Emptied after drawing so the next ring sees no stale closure bond.
			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];

			doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[1])][molfrag0.indexOf(act[mul - 1])]));

			// From here on rings[ringI] lacks its first atom and has mul - 1 entries.
			MolAtom[] act2 = new MolAtom[mul - 1];
			System.arraycopy(act, 1, act2, 0, mul - 1);
			rings[ringI] = act2;
		} else if (actationElem[0] == "f") { //FUSED
			int labelsize = actationElem.length;
			for (int i = 1; i < labelsize; i++) {

				long startTime2 = System.currentTimeMillis();

				MolAtom lcom = null;
				int ringInRingsI = ((Integer) actationElem[i]).intValue();
				act = rings[ringInRingsI];
				mul = act.length;
				for (int j = 0; j < mul; j++) {
					// Two consecutive drawn atoms are the edge shared with an already drawn ring;
					// the modulo also tests the last and first atom as a pair.
					if (act[j].getZ() == 2.0 && act[(j + 1) % mul].getZ() == 2.0) {
						lcom = act[j];
						break;
					}
				}
				if (lcom != null) {
					rearrRing(act, lcom);
					RingCloseBond = new MolBond[1];
					int btabelem = btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])];
					RingCloseBond[0] = molfrag0.getBond(btabelem);
				} else {
					if (Debug)
						System.err.println("Rearrange the ring is not possible");
				}

				putIntAng();
				if (drawRing(act, ringInRingsI, startTime2, 0) < 1
						&& (partialCleanType != 2)) {
					regenIntAng();
					if (Debug)
						System.err.println("Couldn't draw ring without bond crossing");
					drawFixedRing(act);
				}

				doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])]));
			}

			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];
		} else { //ACTUAL

			if(partialCleanType == 2) {
				MolAtom lcom = null;
				for (int j = 0; j < mul; j++) {
					if (act[j].getZ() == 2.0 && act[(j + 1) % mul].getZ() == 2.0) {
						lcom = act[j];
						break;
					}
				}
				rearrRing(act, lcom);
			}

			RingCloseBond = new MolBond[1];
			int btabelem = btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])];
			RingCloseBond[0] = molfrag0.getBond(btabelem);

			putIntAng();
			if (drawRing(act, ringI, startTime, 0) < 1
					&& (partialCleanType != 2)) {
				regenIntAng();
				if (Debug)
					System.err.println("Couldn't draw ring without bond crossing");
				drawFixedRing(act);
			}

			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];

			doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])]));
		}

		return actated;
	}



	boolean containsRingPool(int act) {
		int elsize = ringPool.size();
		for(int i = 0; i < elsize; i++) {
			if (((Integer) ringPool.elementAt(i)).intValue() == act) return true;
		}
		return false;
	}


	/**
	 * Matching bond atoms one common atom 
	 */
	static MolAtom getCommonAtom(MolBond bond1,MolBond bond2) {
	 	if (bond1.getNode1()==bond2.getNode1()) return  bond1.getAtom1();
		if (bond1.getNode1()==bond2.getNode2()) return bond1.getAtom1();
		if (bond1.getNode2()==bond2.getNode1()) return bond2.getAtom1();
		if (bond1.getNode2()==bond2.getNode2()) return bond2.getAtom2();
		return null;
	}


	/**
	 * Create rings
	 */
	void createAllrings (int[][] allRing) { // int[][] input
		MoleculeGraph molfrag0 = molfrag;
		atomInRing = new int[molfrag0.getAtomCount()][];
		for (int i = atomInRing.length-1; i >= 0; i--) {
			atomInRing[i] = new int[0];
		}
		int ringj = 0, inringatom = 0, mtabelem = 0;
		int maxringelem = allRing.length;
		for (int ringi = 0; ringi < maxringelem; ringi++) {
			int[] allRingi = allRing[ringi];
			ringj = ringi; // into the new rings, the same order !!!
			int maxringj = allRingi.length;

			for (int Rj = 0; Rj < maxringj; Rj++) {

				int aRj = allRingi[Rj];

				atomFlags[aRj] |= 1;
				//rings:  matrix. (ring atoms index)  ring indices this atom is in
				inringatom = atomInRing[aRj].length + 1;
				int[] atomsring = new int[inringatom];
				System.arraycopy(atomInRing[aRj], 0, atomsring, 0, inringatom-1);
				atomsring[inringatom-1] = ringj;
				atomInRing[aRj] = atomsring;

				// ring bond between this atom and the next one
				mtabelem = (Rj < allRingi.length-1)? Rj+1 : 0;
				// Consecutive entries must be bonded and the last closes to the first, e.g. ring
				// {3,4,5} adds bonds 3-4, 4-5 and 5-3, each only once.
				MolBond ba = molfrag0.getBond(btab[allRingi[Rj]][allRingi[mtabelem]]);
				if (!(allRbond.contains(ba))) allRbond.addElement(ba);
			}
		}
	}

	void createRingsforOptNu() {
		MoleculeGraph molfrag0 = molfrag;
		// Appended in ring order, so indices match rings only if ringForOptNu starts empty.
		int ringsl = rings.length;
		for (int i = 0; i < ringsl; i++) {
			MolAtom[] act = rings[i];
			int actl = act.length;
			int[] hind = new int[actl];
			for (int j = 0; j < actl; j++) {
				hind[j] = molfrag0.indexOf(act[j]);
			}
			ringForOptNu.addElement(hind);
		}
	}




	// FUSED RING?
	// putting the rings as one sliced ring
	void slice(Vector l) {
		MoleculeGraph molfrag0 = molfrag;

		int max = molfrag0.getAtomCount();
		int actual = 0;
		int labelsize = l.size();
		for (int i = 0; i < labelsize; i++) {
			// Shared atoms count once per ring, so two fused six-membered rings give 12 entries
			// for 10 atoms.
			actual = actual + rings[((Integer) l.elementAt(i)).intValue()].length;
		}

		if (partialCleanType == 2){
			for (int i = 0; i < max; i++) {
				if ((atomFlags[i] & 1) == 0 && (molfrag0.getAtom(i).getZ() == 2.0)) {
					actual ++;
				}
			}
		}

		MolAtom[] slice = new MolAtom[actual];

		//rings->slice
		int place = 0;
		for (int i = 0; i < labelsize; i++) {
			MolAtom[] r = rings[((Integer) l.elementAt(i)).intValue()];
			System.arraycopy(r,0,slice,place,r.length);
			place = place + r.length;
		}

		if (partialCleanType == 2){
			for (int i = 0; i < max; i++) {
				MolAtom molatom = molfrag0.getAtom(i);
				if ((atomFlags[i] & 1) == 0 && (molatom.getZ() == 2.0)) {
					slice[place] = molatom;
					place++;
				}
			}
		}

		//fused rings ligands to build the tree *************************
		//ring atoms ligands in another ring
		//broken side

		for (MolAtom anamol : slice) {
			int anmax = anamol.getEdgeCount();
			for (int j = 0; j < anmax; j++) {
				MolAtom aj = (MolAtom) anamol.getLigand(j);
				// startPoints and brokenEdges grow together and stay index-aligned; a neighbour
				// reached from two slice atoms is kept once, with the first bond found.
				if (!contains(slice, aj) && (aj.getZ() != 2.0) && !startPoints.contains(aj)) {
					MolBond aa = (MolBond) anamol.getEdge(j);
					brokenEdges.addElement(aa);
					startPoints.addElement(aj);
				}
			}
		}
	}

	/**
	 * Rearrangement startpoint 
	 */
	void rearrStartPoints() { //start point rearrangement
		Vector logpst = new Vector();
		int max = startPoints.size();

		if (max == 0) return;

		MolAtom reac;
		int i;
		int[] weight = new int[max];
		for (i = 0; i < max; i++) {
			reac = (MolAtom) startPoints.elementAt(i);
			logpst.addElement((MolAtom) ((MolBond) brokenEdges.elementAt(i)).getOtherNode(reac));
			logpst.addElement(reac);
			weight[i] = weight(logpst);
			logpst.removeAllElements();
		}

		sort(weight, startPoints, brokenEdges);

		// start points of zero weight at the end are moved to the front
		i = 0;
		// Bounded by i < max, so all-zero weights stop after max moves. After the insert the old
		// last element sits at index max and is removed there.
		while ((weight[max - 1] == 0) && i < max) {
			startPoints.insertElementAt(startPoints.elementAt(max - 1), 0);
			startPoints.removeElementAt(max);
			brokenEdges.insertElementAt(brokenEdges.elementAt(max - 1), 0);
			brokenEdges.removeElementAt(max);
			System.arraycopy(weight, 0, weight, 1, max - 1);
			weight[0] = 0;
			i++;
		}
	}

	/**
	 * Calculation branch start
	 */
	void calcBranchStart(MolAtom a1, MolBond aj) { //broken atom, broken mol bond
		MoleculeGraph molfrag0 = molfrag;
		MolAtom reactivea2 = (MolAtom) aj.getOtherNode(a1);
		int a2i = molfrag0.indexOf(reactivea2);
		// For a chain atom the bond to fix is its first bond to a drawn neighbour, else the broken
		// bond.
		if ((atomFlags[a2i] & 1) == 0) { // a2 is not a ring atom
			molfrag0.indexOf(a1);
			MolBond fixbond = aj;
			int bondCount = reactivea2.getBondCount();
			for (int i = 0; i < bondCount; i++) {
				if (((MolAtom) reactivea2.getLigand(i)).getZ() == 2.0) {
					fixbond = reactivea2.getBond(i);
					break;
				}
			}
			setFi(fixbond, a2i);
			return;
		}
		double x=0, y=0;

		int ringBurg = 0;		// summed weight of the placed ring neighbours
		double cx = 0.0, cy = 0.0;	// weighted coordinate sums of the placed ring neighbours
		int unplaced = 0;	// ligands of a2 not placed yet
		int r = 0;  // placed ligands sharing no ring with a2
		int ringl = 0;	// 1 if an unplaced ligand is a ring atom

		Vector ringofa2 = new Vector();

		int[] hrs = atomInRing[a2i];
		int rl2 = rings.length;
		for (int i = 0; i < rl2; i++) {
			if (ringBitset[i].get(a2i))
				ringofa2.addElement(rings[i]);
		}

		int le_a2 = ctab[a2i].length;
		for (int i = 0; i < le_a2; i++) {
			int j = ctab[a2i][i];
			MolAtom atomj = molfrag0.getAtom(j);
			if (atomj.getZ() == 2.0) {
				int ringall = 0;
				for (int q : hrs) {
					if (contains(atomInRing[j], q)) {
						ringall++;
					}
				}
				if (ringall > 0) {
					cx += atomj.getX() * ringall;
					cy += atomj.getY() * ringall;
					ringBurg = ringBurg + ringall;
				} else r++;
			} else {
				if (atomInRing[j].length > 0) ringl = 1;
				unplaced++;
			}
		}

		if (r == 0) { // every placed ligand shares a ring with a2
			// Points away from the placed ring neighbours, each weighted by the rings it shares
			// with a2.
			x = reactivea2.getX() - cx / ringBurg;
			y = reactivea2.getY() - cy / ringBurg;
			double length = Math.sqrt(x * x + y * y);
			// Near zero when the neighbours balance around a2; the largest ring of a2 then gives
			// the direction.
			if (length < 0.0001) {
				int maxring = 0;
				int maxringbur = 0;
				for (int i = 0; i < ringofa2.size(); i++) {
					if (((MolAtom[]) ringofa2.elementAt(i)).length > maxringbur) {
						maxring = i;
						maxringbur = ((MolAtom[]) ringofa2.elementAt(i)).length;
					}
				}
				for (int i = 0; i < le_a2; i++) {
					MolAtom atomj = molfrag0.getAtom(ctab[a2i][i]);
					if (atomj.getZ() == 2.0) {
						if (contains((MolAtom[]) ringofa2.elementAt(maxring), atomj)) {
							cx = cx + atomj.getX();
							cy = cy + atomj.getY();
						}
					}
				}
				x = cx / 2 - reactivea2.getX();
				y = cy / 2 - reactivea2.getY();
				length = Math.sqrt(x * x + y * y);
			}
			x = x / length;
			y = y / length;

			if (unplaced == 1) {
				a1.setXYZ(reactivea2.getX() + x, reactivea2.getY() + y, 1);
			} else if (unplaced == 2) {
				// Two unplaced ligands turn alternately to either side of the outward direction,
				// by 0.3 rad, or 0.6 rad when one is a ring atom.
				int right = 1;
				double deco = 0.3;
				if (ringl != 0) deco = 0.6;
				for (int j, i = 0; i < le_a2; i++) {
					if ((molfrag0.getAtom(j = ctab[a2i][i])).getZ() != 2.0) {
						right = -1 * right;
						double u = Math.cos(deco * right);
						double v = Math.sin(deco * right);
						(molfrag0.getAtom(j)).setXYZ(reactivea2.getX() + (u * x + v * y),
								reactivea2.getY() + (u * y - v * x),
								1);
					}
				}
			} else { // spread the unplaced ligands evenly around a2
				// Steps use the full degree and the ligand's position in ctab, e.g. four
				// neighbours give π/2 steps with drawn ones leaving gaps.
				double av = 2 * Math.PI / ctab[a2i].length;
				for (int i = 0, j; i < le_a2; i++) {
					if ((molfrag0.getAtom(j = ctab[a2i][i])).getZ() != 2.0) {
						double u = Math.cos(i * av);
						double v = Math.sin(i * av);
						(molfrag0.getAtom(j)).setXYZ(reactivea2.getX() + (u * x + v * y),
								reactivea2.getY() + (u * y - v * x),
								1);
					}
				}
			}
		}

		else { // some placed ligands share no ring with a2

			int les_a2 = ctab[a2i].length;
			DPoint3 origocm = reactivea2.getLocation();

			// Each drawn chain neighbour places at most one Z 0 ligand, rotated by half its angle
			// to the atom from locateLargestAngleIndex and at that neighbour's distance.
			for (int i = 0; i < les_a2 && unplaced > 0; i++) {
				int j = ctab[a2i][i];
				MolAtom atomj = molfrag0.getAtom(j);
				if (atomj.getZ() == 2.0 && atomInRing[j].length == 0) {
					int mellol = locateLargestAngleIndex(molfrag0, a2i, j, ctab[a2i]);
					double belso = origocm.angle2D(atomj.getX(), atomj.getY()) - origocm.angle2D((molfrag0.getAtom(mellol)).getX(), (molfrag0.getAtom(mellol)).getY());
					// Differences beyond π are taken the other way round the circle.
					if (Math.abs(belso) > Math.PI) {
						belso = Math.PI * 2 - belso;
					}

					x = atomj.getX() - reactivea2.getX();
					y = atomj.getY() - reactivea2.getY();
					belso = belso / 2;
					for (int k = 0; k < les_a2; k++) {
						MolAtom atomjk;
						if ((atomjk = molfrag0.getAtom(ctab[a2i][k])).getZ() == 0) {
							double u = Math.cos(belso);
							double v = Math.sin(belso);
							atomjk.setXYZ(reactivea2.getX() + (u * x + v * y),
									reactivea2.getY() + (u * y - v * x),
									1);
							unplaced--;
							break;
						}
					}
				}
			}
		}

		//setting bond angles
		for (int i = 0; i < ctab[a2i].length; i++) {
			int k = ctab[a2i][i];
			for (int j = i + 1; j < ctab[a2i].length; j++) {
				calcIntfromXY(k, a2i, ctab[a2i][j]);
			}
		}
	}


	void calcAtom(int a2i, MolBond aj) { //parent index of the linking broken connection to a2, bond from a

		MoleculeGraph molfrag0 = molfrag;

		if ((atomFlags[a2i] & 1) == 0) {
			setFi(aj, a2i);

			//step forward ligands of the new
			for (int i = 0, l = ctab[a2i].length, k; i < l; i++) {
				k = ctab[a2i][i];
				if (molfrag0.getAtom(k).getZ() != 2.0) {
					MolBond aa = molfrag0.getBond(btab[a2i][k]);
					if (aa != aj) calcAtom(k, aa);
				}
			}
		} else { // a2 is a ring atom
			findRingContains(a2i, aj);
		}
	} //calcAtom

	void findRingContains(int reactivea2, MolBond aj) {
		MoleculeGraph molfrag0 = molfrag;
		MolAtom ca1 = molfrag0.getAtom(reactivea2);
		for (int i = 0, rl = rings.length; i < rl; i++) {
			if (!(donerings[i])) {
				if (contains(rings[i], ca1)) {
					newRing.addElement(new Integer(i));
					MolAtom[] rr = rings[i];
					rearrRing(rr, ca1);
					// Half the angle outside the ring at ca1, so aj bisects the outside: for a
					// six-membered ring (π + π/3) / 2 = 2π/3, i.e. 120° to each ring bond.
					double belso = (Math.PI + (2 * Math.PI) / rr.length) / 2; // interior angle of the ring
					int mym = molfrag0.indexOf(aj);
					int c1i, c2i;
					if (aj.getType() == 2) {
						CNode c1 = aj.getNode1();
						CNode c2 = aj.getNode2();
						MolAtom c1atom, c2atom;
						if (c1 == ca1) {
							c1atom = rr[1];
							c2atom = aj.getCTAtom4();
							c1i = molfrag0.indexOf(c2);
							c2i = molfrag0.indexOf(c2atom);
						} else {
							c1atom = aj.getCTAtom1();
							c2atom = rr[1];
							c1i = molfrag0.indexOf(c2);
							c2i = molfrag0.indexOf(c2atom);
						}

						double forduldbintszog = intang[mym][btab[c1i][c2i]];
						boolean intang1 = false;
						if (belso > 0 && belso < Math.PI) {
							if ((forduldbintszog > Math.PI) && (forduldbintszog < 2 * Math.PI)) {
								intang1 = true;
							}
							if ((forduldbintszog < 0) && (forduldbintszog > -Math.PI)) {
								intang1 = true;
							}
						}
						else if (belso < 0 && belso > -Math.PI) {
							if ((forduldbintszog > 0) && (forduldbintszog < Math.PI)) {
								intang1 = true;
							}
							if ((forduldbintszog < -Math.PI) && (forduldbintszog > -2 * Math.PI)) {
								intang1 = true;
							}
						}
						// The ring is swapped when the parity wanted by origStereo2 (bits 0x60 of
						// the transformed value equal to 32) disagrees with the side the stored
						// angle puts it on.
						boolean prnu = (aj.transformCT(c1atom, c2atom, origStereo2[mym]) & 0x60) == 32;
						boolean cisztelef = prnu ^ intang1;
						if (cisztelef) {
							swapRing(i);
						}
					} // double bond

					//rr init interval
					rr = rings[i];
					int bb2i = btab[reactivea2][molfrag0.indexOf(rr[1])];
					// Bond angles are kept antisymmetric, intang[a][b] == -intang[b][a], with the
					// two ring bonds of ca1 on opposite sides of aj.
					intang[mym][bb2i] = -belso;
					intang[bb2i][mym] = belso;
					int bb3i = btab[reactivea2][molfrag0.indexOf(rr[rr.length - 1])];
					intang[mym][bb3i] = belso;
					intang[bb3i][mym] = -belso;
					singleRingAngles(rr);

					// remember the ring as a branch ring
					int[] uj = new int[branchRing.length + 1];
					System.arraycopy(branchRing, 0, uj, 0, branchRing.length);
					uj[uj.length - 1] = i;
					branchRing = uj;

					MolBond[] ujold = new MolBond[RingCloseBond.length + 1];
					for (int j = 0, h = RingCloseBond.length; j < h; j++) {
						ujold[j] = RingCloseBond[j];
					}
					int l = rr[0].getEdgeCount();
					RingCloseBond = ujold;
					CNode al;
					// the new last entry is the bond of rr[0] to one of its ring neighbours
					do {
						RingCloseBond[RingCloseBond.length - 1] = (MolBond) rr[0].getEdge(--l);
						al = RingCloseBond[RingCloseBond.length - 1].getOtherNode(rr[0]);
					} while (al != rr[1] && al != rr[rr.length - 1]);
				} //ring
			} //inring
		}
	} // findRingConains


	int weighting(int dad, int le) { //supply line
		MoleculeGraph molfrag0 = molfrag;
		int r = 0; //way of life is calculated
		for (int j, i = 0, l = ctab[le].length; i < l; i++) {
			// Only the parent is excluded, so the walk relies on chain atoms forming a tree. A
			// ring neighbour adds 5 and ends the scan; chain le-A-B beyond dad gives 2.
			if (((j = ctab[le][i]) != dad) || (j == -1)) {
				if ((atomFlags[j] & 1) != 0)return r + 5;
				else r += weighting(le, j);
				r++;
			}
		}
		return r;
	}


	int weight(Vector l) {
		MoleculeGraph molfrag0 = molfrag;
		int r = 0;
		// l is also the visited list and keeps every atom added, so callers clear it; ring atoms
		// count twice, and a start point with two end atoms weighs 2.
		int x = molfrag0.indexOf((MolAtom) l.lastElement());

		if (x > 0) {
			for (int i = 0, l1 = ctab[x].length; i < l1; i++) {
				MolAtom aj = molfrag0.getAtom(ctab[x][i]);
				if (!l.contains(aj)) {
					l.addElement(aj);
					if ((atomFlags[molfrag0.indexOf(aj)] & 1) != 0) r++;
					r += weight(l);
					r++;
				}
			}
		} //if
		return r;
	}
  
    /**
     * Sets the Fi angle of the given bond and of the other bonds of
     * the atom, and calculates the coordinates where needed.
     *
     * @param bond  the bond
     * @param e  number of the atom from which we looking for the next atom
     *              according to the bond
     */
    void setFi(MolBond bond, int e) {
        MoleculeGraph molfrag = this.molfrag;
        int i, k, l, kMax = 0;
        MolAtom a = molfrag.getAtom(e);
        int v = molfrag.indexOf(bond);
        // The size of the "free" part
        int n = ctab[e].length;
        double fi, 
               size = 0;

        MolAtom a1;
        MolAtom a2;

        if (n > 1) {
            int r;
            a1 = (MolAtom)bond.getOtherNode(a);    // End of old bond (must be at the center)
            int e1 = molfrag.indexOf(a1);

          // Two neighbours get 120 degree spacing, like three, unless the atom has a triple bond,
          // two double bonds or a contracted group. Otherwise size is 2*PI/n, so four neighbours
          // get 90 degrees.
          if ((n==2)&&(!tripleBond(a))&&(!hasTwoDoubleBond(a))&&(!contractedSgroup(a)))
            // Angles are uniform
            r = 3;
          else
            r = n;

            size = 2 * Math.PI / r; // Full angle divided by the number of directions

            // This assignment to r is a side effect of the test. r is set again before its next
            // use, at the start of the n >= 4 loop.
            if ((partialCleanType == 2)&&  ((r=numberOfFixedLigand(a))>1)){
                // every ligand not yet placed goes into the bisector
                // of the currently largest bond angle of the atom
                
                DPoint3 p3d1,p3d = a1.getLocation();
                
                // we put all unfixed ligands to one point (where the recently
                // fixed neighbour is) and mark them as not yet set
                r= a.getBondCount();
                for(i=0;i<r;i++){
                MolAtom b = (MolAtom)a.getLigand(i);
                if (b.getZ()==2.0) continue;
                b.setLocation(p3d);
                b.setZ(0.0);
                }

              p3d1=a.getLocation();
              i=-1;
              // Each ligand is put at unit distance before the next pass, so the next
              // largest-angle search sees it and chooses a different gap.
              while((i=notYetSet(e,ctab,btab,molfrag))>-1){
                double[] angs = MolPainter.getLargestBondAngle2D(a);
                double angX = angs[0] + angs[1]/2;
                // angle of the new bond relative to the bond to the fixed neighbour
                double angR = p3d1.angle2D(a1.getX(),a1.getY()) - angX;
                intang[v][i] =  angR;
                intang[i][v] = -angR;
                a2=(MolAtom)molfrag.getBond(i).getOtherNode(a);
                a2.setXY(p3d1.x+Math.cos(angX),p3d1.y+Math.sin(angX));
              }
              
              resolveIntAngles(e,v,intang,ctab[e],btab);
              return;
            
            }
            k = findLargest(e1, v);
            kMax = findLargest(e, v);

            MolBond diffBond1 = molfrag.getBond(k);
            MolBond diffBond2 = molfrag.getBond(kMax);

            if (n < 4) {
                // The new bond takes the sign opposite to the neighbour's heavier bond, which
                // gives a zig-zag.
                fi = intang[k][v] >= 0 ? -size : size;
                /* CIS-TRANS ALTERING */
                a1 = (MolAtom)diffBond1.getOtherNode(a1);
                a2 = (MolAtom)diffBond2.getOtherNode(a);
                // For a double bond, the sign flips when bits 0x60 of transformCT equal 0x40.
                if ((bond.getType() == 2)&&
                     ((bond.transformCT(a1,a2,origStereo2[v]) & 0x60) == 64))
                            fi = -fi;
                intang[v][kMax] = fi;
                intang[kMax][v] = -fi;
                a2 = (MolAtom)diffBond2.getOtherNode(a);
                // Marking the far end as pending stops notYetSet, which only picks atoms at 0.0,
                // from returning kMax again.
                if(a2.getZ()<1.0)
                    a2.setZ(1.0);
                l = notYetSet(e,ctab,btab,molfrag);
                if (l > -1) {
                    // The third bond closes the circle. With fi = 120 degrees, v->kMax is 120,
                    // kMax->l is 120 and v->l is -120, which is 240 degrees going round.
                    intang[kMax][l] = fi; 
                    intang[l][kMax] = -fi; 
                    intang[l][v] = fi; 
                    intang[v][l] = -fi; 
                }
                return;
           }

            // FI-value of next bond
            fi = 2 * size;
            intang[v][kMax] = fi;
            intang[kMax][v] = -fi;
            a2 = (MolAtom)diffBond2.getOtherNode(a);
             if(a2.getZ()<1.0)
                  a2.setZ(1.0);
            r = 0;
            while ((l = notYetSet(e,ctab,btab,molfrag)) > -1) {
                // Slot 2 belongs to kMax and is skipped. For n = 4 (size 90) the free bonds get 90
                // and 270 degrees. For n = 5 (size 72) they get 72, 216 and 288 degrees.
                if (r == 1) r++;
                intang[v][l] = ++r*size;
                intang[l][v] = -r*size;
           }
           resolveIntAngles(e,v,intang,ctab[e],btab);
       }
   }

   /**
    * Returns the bond to the first neighbour of v whose Z is 0.0, after marking that neighbour
    * 1.0, so repeated calls walk through the unset neighbours. Returns -1 when there are none.
    */
   static int notYetSet(int v,int[][] ctab,int[][] btab,MoleculeGraph mol) {
     int nbc = ctab[v].length;
     for(int i=0;i<nbc;i++) {
          int a0 = ctab[v][i];
          if(mol.getAtom(a0).getZ() == 0.0) {  mol.getAtom(a0).setZ(1.0);
              return btab[v][a0];
          }
     }
     return -1;
 }
         

/**
 * Finds the bond of the atom with the largest weighting,
 * skipping the given bond.
 *
 * @param e atom for which the bond is searched
 * @param v bond to skip
 * @return  the bond with the largest weighting
 */
 int findLargest(int e, int v) {
  int imax=0; 
  int nbc = ctab[e].length;
  int weig, lenMax=0;
  for(int i=0;i<nbc;i++) {
    int a0 = ctab[e][i]; 
    int bno = btab[e][a0];
    if ((bno == v)) continue;
    // Using < means a later bond with equal weight wins. If no bond other than v qualifies, the
    // result stays 0.
    if ((weig=weighting(e,a0))<lenMax) continue;
    lenMax = weig;
    imax = bno;
  }
  return imax;
}

 
  /**
   * <code>drawFixedRing</code> calculate the coordinats 
   * of the atoms of the fixed ring. On the basis of a standard layout.
   *
   * @param v array of the atoms of the fixed ring
   */
  void drawFixedRing(MolAtom[] v) {
      MoleculeGraph m = molfrag;
      int l = v.length;
      MolAtom a1, a2;
      
      MolBond mb1, mb2;

      // v[0] and v[1] must already have coordinates, and consecutive atoms must be bonded. Each
      // step places v[k] from the bond pair (v[k-2],v[k-1]) and (v[k-1],v[k]).
      for (int k = 2; k < l; k++) {
          a1 = v[k-1];
          a2 = v[k];
          mb1 = m.getBond(btab[m.indexOf(v[k-2])][m.indexOf(a1)]);
          mb2 = m.getBond(btab[m.indexOf(a1)]  [m.indexOf(a2)]);
          setXY(m, a1, a2, mb1, mb2, intang);
          doneBonds.addElement(mb2);
      }
  }


   /**
    * It lays out the atoms of the ring in the L[atoms] list starting
    * with L[0] and L[1] recursively in a cycle in the L[] array.
    *
    * @param L  ordered list of atoms, the first two have already got
    *           coordinates (a pair as an example)
    * @return 1 on success, 0 if the ring could not be laid out,
    *         -1 if the time or step limit was reached
    */
   int drawRing(MolAtom[] L,int ring_index,long starttime,int steps) {
       MoleculeGraph m = molfrag;
       if (Time_Check && (System.currentTimeMillis() - Time_Limit) > starttime) {
           if (Debug) System.err.println("Time limit reached during ring drawing.");
           return -1;
       }
       if (Step_Check_Ring && (steps > Ring_Draw_Step_Limit)) {
           if (Debug) System.err.println("Step limit reached during ring drawing.");
           return -1;
       }
       int l = L.length;
       boolean C = false, T = false, isnotspiro=true, drawn=true;
       int atomi = -1, sum =0;
       MolAtom a,a1,a2;
       MolBond mb1,mb2;
       int b1 = 0,b2 = 0;
       if (l > 2) {
            a1 = L[1];
            a2 = L[2];
            b1 = btab[m.indexOf(L[0])][m.indexOf(a1)];
            mb1 = m.getBond(b1);
            b2 = btab[m.indexOf(a1)]  [m.indexOf(a2)];
            mb2 = m.getBond(b2);
            // mb2 must be the last bond in doneBonds, because checkLastCross tests only the last
            // one.
            if (!doneBonds.contains(mb2))
                doneBonds.addElement(mb2);
            do {
                // An atom that is already placed (a spiro atom) is never rotated.
                if (a2.getZ() == 2.0)
                    isnotspiro=false;
                else do {
                    // rotate the bond while it crosses or overlaps
                    if ((C)||(T)||(!drawn)) {
                        // sum is never reset in this call, so at most 18 turns of 20 degrees, one
                        // full circle, are tried before giving up.
                        intang[b1][b2] += 0.3490658503988659; // 20 degrees
                        intang[b2][b1] = -intang[b1][b2];
                        // Reset to pending, because setXY ignores atoms at 2.0.
                        a2.setZ(1.0);
                        sum++;
                        steps++;
                    }
                    setXY(m, a1, a2, mb1, mb2, intang);
                    T = checkLastCross(doneBonds);
                    C = ringOverlapRing(a2, ring_index);
                    if (sum == 18) {
                        doneBonds.removeElement(doneBonds.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                }
                while((T)||(C));
                // lay out the rest of the ring recursively
                MolAtom[] L2 = new MolAtom[l - 1];
                System.arraycopy(L, 1, L2, 0, l - 1);
                // Each level of recursion places L[2] of its own slice. When the slice has two
                // atoms left, the ring-closing bond is checked.
                int X = drawRing(L2,ring_index,starttime,steps);
                if (X == -1) {
                    a = a2;
                    atomi = m.indexOf(a);
                    // Atoms with flag bit 4 keep their placed state when the layout backs out.
                    if ((atomFlags[atomi] & 4) == 0)
                        a2.setZ(1.0);
                    return -1;
                }
                drawn = (X!=0?true:false);
                if (!isnotspiro) {
                    // A fixed spiro atom cannot be rotated, so this failure is passed up as -1,
                    // the same as a reached limit.
                    if (!drawn) {
                        /* SPIRO */
                        return -1;
                    }
                }
                else if (!drawn) {
                    a = a2;
                    atomi = m.indexOf(a);
                    if ((atomFlags[atomi] & 4) == 0)
                        a2.setZ(1.0);
                }
            }
            while (!drawn);
       } else {
            if (RingCloseBond.length > 0 && !doneBonds.contains(RingCloseBond[0])) {
                doneBonds.addElement(RingCloseBond[0]);
                if ((T=checkLastCross(doneBonds))) {
                    doneBonds.removeElement(doneBonds.lastElement());
                    return 0;
                }
            }
       }
       return 1;
   }
 
  
  /**
   * <code>fixatom()</code> calculate the coordinats of the given atom.
   * With the help of the fix atom we calculate the angle of
   * bond and the next bond, and 
   * set the coordinats of the next bond, using the bondlength.
   *
   * @param m the molecule
   * @param fix atom having coordinats
   * @param mb1 bond from the fix atom to the atom to be placed
   * @param mb2 reference bond of the fix atom
   * @param intangs angles between bond pairs
   * @param atomFlags flags to update, can be null
   * @param bits bits to set in the flags of the placed atoms
   */
  void fixAtom(MoleculeGraph m, MolAtom fix, MolBond mb1, MolBond mb2, double[][] intangs, int[] atomFlags, int bits) {
      MolBond mb = mb1;
        MolAtom a = (MolAtom)mb1.getOtherNode(fix);
        int n = m.indexOf(a);
        // Only pending atoms (Z 1.0) are placed. Setting Z to 2.0 in setXY is what ends the
        // recursion.
        if (a.getZ() != 1.0) return;
        else setXY(m, fix, a, mb2, mb, intangs);
        if (atomFlags != null)
            atomFlags[n] |= bits;
        fixAtom(m, n, mb, intangs, atomFlags, bits);
  }
 
    void fixAtom(MoleculeGraph m, int n, MolBond mbNext, double[][] intangs, int[] atomFlags, int bits) {
        MolAtom a = m.getAtom(n);
        int l = ctab[n].length;
        int a1;
        for (int i = 0; i < l; i++) {
            MolBond mb = m.getBond(btab[n][a1=ctab[n][i]]);
            a = m.getAtom(a1);
            if (a.getZ() != 1.0) continue;
            else setXY(m, m.getAtom(n), a, mbNext, mb, intangs);
            if (atomFlags != null)
                atomFlags[a1] |= bits;
            fixAtom(m, a1, mb, intangs, atomFlags, bits);
        }
    }

    /**
     * Lays out the branch starting at the given atom, rotating bonds
     * that cross other bonds or overlap rings.
     *
     * @return 1 on success, 0 if the branch could not be laid out,
     *         -1 if the time or step limit was reached
     */
     int fixAtom(MolAtom a1, MolBond v, Vector v0, long starttime,int steps) {
        int l,l1, headi=0;
        int i;
        MoleculeGraph m = molfrag;
        int n = m.indexOf(a1);
        MolBond mb1;
        
        if (Time_Check && (System.currentTimeMillis() - Time_Limit) > starttime) {
            if (Debug) System.err.println("Time limit reached during branch drawing.");
            return -1;
        }
        if (Step_Check_Branch && (steps > Branch_Draw_Step_Limit)) {
            if (Debug) System.err.println("Step limit reached during branch drawing.");
            return -1;
        }
        l = a1.getBondCount();
        for (i = 0; i < l; i++) {
            mb1 = (MolBond)a1.getEdge(i);
            MolAtom a2 = (MolAtom)mb1.getOtherNode(a1);
            boolean C = false, T = false, drawn = true;
            // Both ends of a ring-closing bond are already placed, so the ring is only marked
            // done. If the bond crosses another, the marking is undone and the branch fails.
            if ((contains(RingCloseBond,mb1)) && (a1.getZ() == 2.0) && (a2.getZ() == 2.0) && (!v0.contains(mb1))) {
                // here we close one ring in a branch-layout...
                v0.addElement(mb1);
                int[] ringi = findRing(mb1);
                l1 = ringi.length;
                for (int j = 0; j < l1; j++)
                    donerings[ringi[j]] = true;
                if (checkLastCross(v0)) {
                    v0.removeElement(v0.lastElement());
                    for (int j = 0; j < l1; j++)
                        donerings[ringi[j]] = false;
                    return 0;
                }
            }
            if ((mb1 != v) && (a2.getZ() == 1.0)) {
                v0.addElement(mb1);
                int v1, v2;
                while (true) {
                    v1 = m.indexOf(v);
                    v2 = m.indexOf(mb1);
                    // Ring bonds are never rotated. Their angles come from the ring layout, so any
                    // crossing or overlap on them fails at once.
                    if (allringbonds[v2] == 0) {
                        if ((C)||(T)||(!drawn)) {
                            // headi is shared by all bonds of a1, so at most 12 turns of 30
                            // degrees are tried in total.
                            intang[v1][v2] += 0.5235987755982988; // 30 degrees
                            intang[v2][v1] = -intang[v1][v2];
                            a2.setZ(1.0);
                            headi++;
                            steps++;
                        }
                    }
                    else if (!drawn) {
                        v0.removeElement(v0.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                    setXY(m, a1, a2, v, mb1, intang);
                    C = atomOverlapRing(a2,atomInRing[n]);
                    T = checkLastCross(v0);
                    if (headi == 12 || ((allringbonds[v2] != 0) && ((T)||(C)))) {
                        v0.removeElement(v0.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                    if (!T && !C) {
                        int X = fixAtom(a2,mb1,v0,starttime,steps);
                        if (X == -1) {
                            a2.setZ(1.0);
                            return -1;
                        }
                        drawn = X != 0;
                        if (drawn)
                            break;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Lays out the branch along the given bond of the atom.
     *
     * @return 1 on success, 0 if the branch could not be laid out,
     *         -1 if the time limit was reached
     */
    int fixBranch(MolAtom a1,MolBond v,MolBond v1,Vector v0,long starttime) {
        int l1;
        boolean C = false, T = false, drawn = true;
        int i;
        MoleculeGraph m = molfrag;
        int n = m.indexOf(a1);
        MolAtom a2;

        a2 = (MolAtom)v1.getOtherNode(a1);
        if ((contains(RingCloseBond,v1)) && (a1.getZ() == 2.0) && (a2.getZ() == 2.0) && (!v0.contains(v1))) {
            v0.addElement(v1);
            int[] ringi = findRing(v1);
            l1 = ringi.length;
            for (i = 0; i < l1; i++)
                donerings[ringi[i]] = true;
            if (checkLastCross(v0)) {
                v0.removeElement(v0.lastElement());
                for (i = 0; i < l1; i++)
                    donerings[ringi[i]] = false;
                return 0;
            }
        }
        if ((a2.getZ() == 1.0)) {
            int headi = 0;
            v0.addElement(v1);
            int v2 = m.indexOf(v);
            int v3 = m.indexOf(v1);
            while (true) {
                if (allringbonds[v3] == 0) {
                    if ((C)||(T)||(!drawn)) {
                        intang[v2][v3] += 0.5235987755982988; // 30 degrees
                        intang[v3][v2] = -intang[v2][v3];
                        a2.setZ(1.0);
                        headi++;
                    }
                }
                else if (!drawn) {
                    v0.removeElement(v0.lastElement());
                    a2.setZ(1.0);
                    return 0;
                }
                setXY(m, a1, a2, v, v1, intang);
                C = atomOverlapRing(a2,atomInRing[n]);
                T = checkLastCross(v0);
                if (headi == 12 || ((allringbonds[v3] != 0) && ((T)||(C)))) {
                    v0.removeElement(v0.lastElement());
                    a2.setZ(1.0);
                    return 0;
                }
                if (!T && !C) {
                    // The step count starts again at 0 for each branch.
                    int sat = fixAtom(a2,v1,v0,starttime,0);
                    if (sat == -1) {
                        a2.setZ(1.0);
                        return -1;
                    }
                    drawn = sat != 0;
                    if (drawn)
                        return 1;
                }
            }
        }
        // Also returned when a2 is not pending, so nothing is placed.
        return 1;
    }
  
 static void setXY(MoleculeGraph m, MolAtom a1, MolAtom a2, MolBond mb1, MolBond mb2, double[][] intangs) {
      if (a2.getZ() == 2.0)  return;
       double bl = m.getDesiredLength(mb2); 
       // a0 must not share a1's position, otherwise the length l1 is zero.
       MolAtom a0 = (MolAtom)mb1.getOtherNode(a1);
       double xn = a0.getX() - a1.getX();
       double yn = a0.getY() - a1.getY();
       double Fi = intangs[m.indexOf(mb1)][m.indexOf(mb2)];
      double cs = Math.cos(Fi), sn = Math.sin(Fi);
      // This rotates the vector a1->a0 clockwise by Fi and scales it to the desired length of mb2.
      // For example, (1,0) with Fi = PI/2 becomes (0,-1).
      double xn2 = cs*xn+sn*yn;
      double yn2 = cs*yn-sn*xn;
          double l1 = Math.sqrt(xn2*xn2+yn2*yn2);
          xn2 = xn2/l1*bl;
          yn2 = yn2/l1*bl;
          a2.setXYZ(a1.getX() + xn2, a1.getY() + yn2,2.0);
    }
    // ------------------------------------------------------------------------

    void setIntRing(Object[] ringdefs) {
        MoleculeGraph molfrag = this.molfrag;
        // The tag is compared by reference, so it must be one of the string literals findNextRing
        // returns ("1", "f", "b", "s", "e"). An equal string built elsewhere matches no branch,
        // and the call then does nothing.
        if (ringdefs[0] == "1") { // simple ring
            int ring = ((Integer) ringdefs[1]).intValue();
            singleRingAngles(rings[ring]);
            donerings[ring] = true;
        } else if (ringdefs[0] == "f") { // fused ring
            int countring = ringdefs.length;
            for (int i = 1; i < countring; i++) {
                int ring = ((Integer) ringdefs[i]).intValue();
                singleRingAngles(rings[ring]);
                donerings[ring] = true;
            }
        } else if (ringdefs[0] == "b") { // bridged ring
            int ring = ((Integer) ringdefs[1]).intValue();
            MolAtom[] ringatoms = rings[ring];
            int bridgering = ((Integer) ringdefs[2]).intValue();
            MolAtom[] bridgeringatom = rings[bridgering];
            // Regular polygon interior angle: 6 atoms give pi - pi/3 = 2pi/3 (120 degrees), 5
            // atoms give 108 degrees.
            double onering = Math.PI - 2 * Math.PI / ringatoms.length; // internal
                                                                       // ring
                                                                       // angle
            int btznew1 = btab[molfrag.indexOf(ringatoms[0])][molfrag
                    .indexOf(ringatoms[1])];
            int btznew2 = -1;
            int indn2 = molfrag.indexOf(ringatoms[1]);
            int dim = ctab[indn2].length;
            for (int i = 0; i < dim; i++) {
                int index2 = ctab[indn2][i]; // is the atom adjacent
                                             // ringatoms[1] in the ring
                                             // bridgering?
                MolAtom atom2 = molfrag.getAtom(index2);
                // ringatoms[1] must have a neighbour in bridgering other than ringatoms[0]. If
                // several match, the last one in ctab order gives btznew2.
                if (ringBitset[bridgering].get(index2) && atom2 != ringatoms[0]) // bridging
                                                                                 // bond
                    btznew2 = btab[indn2][ctab[indn2][i]];
            }
            if (intang[btznew1][btznew2] > 0) // the ring is turned the
                                              // other way round
                onering = -onering;
            // intrinsic angles along the ring
            for (int i = 2; i < ringatoms.length; i++) {
                int i1 = btab[molfrag.indexOf(ringatoms[i - 2])][molfrag
                        .indexOf(ringatoms[i - 1])];
                int i11 = btab[molfrag.indexOf(ringatoms[i - 1])][molfrag
                        .indexOf(ringatoms[i])];
                intang[i1][i11] = onering;
                intang[i11][i1] = -onering;
                // The Z coordinate serves as a state flag: 2 marks an already placed atom and is
                // never lowered, and every other atom of the ring becomes 1.
                if (ringatoms[i].getZ() != 2)
                    ringatoms[i].setZ(1);
            }
            // bond closing the ring
            int closering1 = btab[molfrag
                    .indexOf(ringatoms[ringatoms.length - 2])][molfrag
                    .indexOf(ringatoms[ringatoms.length - 1])];
            int closering2 = btab[molfrag
                    .indexOf(ringatoms[ringatoms.length - 1])][molfrag
                    .indexOf(ringatoms[0])];
            intang[closering1][closering2] = onering;
            intang[closering2][closering1] = -onering;
            int[] vect = new int[2];
            vect[0] = closering1;
            vect[1] = closering2;
            closering1 = closering2;
            closering2 = btab[molfrag.indexOf(ringatoms[0])][molfrag
                    .indexOf(ringatoms[1])];
            // angle between the closing bond and the first ring bond
            intang[closering1][closering2] = onering;
            intang[closering2][closering1] = -onering;
            vect[0] = closering1;
            vect[1] = closering2;
            donerings[ring] = true;
        } else if (ringdefs[0] == "s") { // spiro ring
            int ring = ((Integer) ringdefs[1]).intValue();
            MolAtom[] ringatoms = rings[ring];
            int bridgering = ((Integer) ringdefs[2]).intValue();
            MolAtom[] bridgeringatom = rings[bridgering];
            int indn = molfrag.indexOf(ringatoms[0]);
            // already placed neighbours of the spiro atom, the second one
            // taken from the bridgering
            int[] spiroatoms = new int[2];
            int atr = 0;
            int dim = ctab[indn].length;
            for (int i = 0; i < dim; i++) {
                MolAtom atom2 = molfrag.getAtom(ctab[indn][i]);
                // Two placed neighbours of the spiro atom are needed. The first may come from any
                // ring, the second only from bridgering; later matches are ignored once both slots
                // are filled.
                if (atom2.getZ() == 2 && atr < 2) {

                    if (atr < 1) { // the first one
                        spiroatoms[atr++] = ctab[indn][i];
                    } else if (ringBitset[bridgering].get(ctab[indn][i])) // bridging
                                                                          // ring
                                                                          // atoms
                        spiroatoms[atr++] = ctab[indn][i];
                }
            }
            // calculation of the spiroatoms angle
            int spiroadjacent = btab[indn][molfrag
                    .indexOf(ringatoms[1])];
            int spiro1 = btab[indn][spiroatoms[0]];
            int spiro2 = btab[indn][spiroatoms[1]];
            double onering = Math.PI - 2 * Math.PI / ringatoms.length;
            // angles of the new ring bond to the two bonds of the spiro atom
            if (intang[spiro1][spiro2] < 0) {
                intang[spiro1][spiroadjacent] = Math.PI
                        + (intang[spiro1][spiro2] / 2.0) + (onering / 2.0);
                intang[spiroadjacent][spiro1] = -(Math.PI
                        + (intang[spiro1][spiro2] / 2.0) + (onering / 2.0));
                intang[spiro2][spiroadjacent] = -(Math.PI
                        + (intang[spiro1][spiro2] / 2.0) - (onering / 2.0));
                intang[spiroadjacent][spiro2] = (Math.PI
                        + (intang[spiro1][spiro2] / 2.0) - (onering / 2.0));
            } else {
                intang[spiro2][spiroadjacent] = Math.PI
                        - (intang[spiro1][spiro2] / 2.0) + (onering / 2.0);
                intang[spiroadjacent][spiro2] = -(Math.PI
                        - (intang[spiro1][spiro2] / 2.0) + (onering / 2.0));
                intang[spiro1][spiroadjacent] = -(Math.PI
                        - (intang[spiro1][spiro2] / 2.0) - (onering / 2.0));
                intang[spiroadjacent][spiro1] = (Math.PI
                        - (intang[spiro1][spiro2] / 2.0) - (onering / 2.0));
            }
            // Called only after the spiro angles above are written, since intang is passed in.
            setXY(molfrag, ringatoms[0], ringatoms[1],
                    molfrag.getBond(spiro1), molfrag.getBond(spiroadjacent),
                    intang);
            singleRingAngles(ringatoms);
            donerings[ring] = true;
        } else if (ringdefs[0] == "e") { // exocyclic
            int ring = ((Integer) ringdefs[1]).intValue();
            MolAtom[] ringatoms = rings[ring];
            MolAtom bridgeratom = null;
            int ii = 0;
            // The scan stops at the first ring atom with Z == 2, which rearrRing then rotates to
            // position 0.
            do {
                if (ringatoms[ii].getZ() == 2) {
                    bridgeratom = ringatoms[ii];
                }
                ii++;
            } while (bridgeratom == null && ii < ringatoms.length);
            if (bridgeratom != null) {
                if (Debug)
                    System.err.println("No common bond found ");
            }
            rearrRing(ringatoms, bridgeratom); // set the placed atom to the
                                               // first position
            // reverse the order if the last ring atom is already placed
            if (ringatoms[ringatoms.length - 1].getZ() >= 1.) {
                MolAtom[] newatom = new MolAtom[ringatoms.length];
                int ind1 = 0;
                for (int i = ringatoms.length - 1; i > 0; i--) {
                    newatom[++ind1] = ringatoms[i];
                }
                newatom[0] = ringatoms[0];
                rings[ring] = newatom;
            }
            singleRingAngles(ringatoms);
            // The stored ring grows by one: slot 0 holds the first ligand of ringatoms[0] with Z
            // == 2, and the ring atoms follow from slot 1. Code reading rings[ring] afterwards
            // must expect this extra leading atom.
            MolAtom[] newatom = new MolAtom[ringatoms.length + 1];
            System.arraycopy(ringatoms, 0, newatom, 1, ringatoms.length);
            // the placed neighbour of the first ring atom goes to the front
            int j = 0;
            do {
                newatom[0] = (((MolAtom) (ringatoms[0].getLigand(j)))
                        .getZ() == 2) ? ((MolAtom) (ringatoms[0].getLigand(j)))
                                : newatom[0];
                j++;
            } while (newatom[0] == null && j < ringatoms[0].getEdgeCount());
            if (newatom[0] == null)
                System.err.println("Ring close bond not found");
            rings[ring] = newatom;
            donerings[ring] = true;
            return;
        }
    }

    void singleRingAngles(MolAtom[] ringatoms) {
        MoleculeGraph molfrag = this.molfrag;
        double eps = Math.PI - 2 * Math.PI / ringatoms.length; // internal ring
                                                               // angle
        if (partialCleanType == 2) {
            double ang = calculateFixedBondAngle(ringatoms, molfrag, btab);
            if (ang != 0.0)
                eps = -ang;
        }
        // The first two atoms are only raised from 0, so a placed atom keeps its 2.
        if (ringatoms[0].getZ() == 0)
            ringatoms[0].setZ(1);
        if (ringatoms[1].getZ() == 0)
            ringatoms[1].setZ(1);
        // For n atoms the loop fills n-2 consecutive bond pairs, and the two closing steps below
        // add the last two, so all n pairs around the ring get eps. For a six-ring that is 4 + 2.
        for (int i = 2; i < ringatoms.length; i++) {
            int t1 = btab[molfrag.indexOf(ringatoms[i - 2])][molfrag
                    .indexOf(ringatoms[i - 1])];
            int t2 = btab[molfrag.indexOf(ringatoms[i - 1])][molfrag
                    .indexOf(ringatoms[i])];
            intang[t1][t2] = eps;
            intang[t2][t1] = -eps;
            if (ringatoms[i].getZ() != 2)
                ringatoms[i].setZ(1);
        }
        // bond closing the ring
        int d1 = btab[molfrag.indexOf(ringatoms[ringatoms.length - 2])][molfrag
                .indexOf(ringatoms[ringatoms.length - 1])];
        int d2 = btab[molfrag.indexOf(ringatoms[ringatoms.length - 1])][molfrag
                .indexOf(ringatoms[0])];
        intang[d1][d2] = eps;
        intang[d2][d1] = -eps;
        // angle between the closing bond and the first ring bond
        d1 = d2;
        d2 = btab[molfrag.indexOf(ringatoms[0])][molfrag
                .indexOf(ringatoms[1])];
        intang[d1][d2] = eps;
        intang[d2][d1] = -eps;
    }

    Vector calcRatoms(int[] jvect) {
        // Union of the atoms of the given rings in first-seen order; Vector.contains compares with
        // equals.
        Vector vat = new Vector(); // avoiding of the multiple counting of the
                                   // atoms
        for (int i = 0, j = jvect.length; i < j; i++) {
            MolAtom[] ratoms = rings[jvect[i]];
            for (int k = 0, l = ratoms.length; k < l; k++) {
                if (!vat.contains(ratoms[k]))
                    vat.addElement(ratoms[k]);
            }
        }
        return vat;
    }

    void calcBridges(Vector ratoms, Vector excludedAtoms) {
        // Element 0 is skipped. Each later element is an array of bonds along a bridge, and after
        // removing excluded entries at least one bond must remain, with consecutive bonds sharing
        // an atom.
        for (int j = 1; j < ratoms.size(); j++) {
            Vector okAtoms = new Vector(); // some atoms are not belongs to the
                                           // bridge
            Object[] atoms = (Object[]) ratoms.elementAt(j);
            for (int k = 0, l = atoms.length; k < l; k++) {
                if (!excludedAtoms.contains(atoms[k]))
                    okAtoms.addElement(atoms[k]);
            }
            // Bonds a-b, b-c, c-d give [a, b, c, d]: the inner slots hold the atoms shared by
            // neighbouring bonds, and each end takes the bond atom not already in the array.
            MolAtom[] newatoms = new MolAtom[okAtoms.size() + 1];
            for (int k = 0; k < okAtoms.size() - 1; k++)
                newatoms[k + 1] = getCommonAt((MolBond) okAtoms.elementAt(k),
                        (MolBond) okAtoms.elementAt(k + 1));
            newatoms[0] = contains(newatoms,
                    ((MolBond) okAtoms.elementAt(0)).getNode1())
                            ? ((MolBond) okAtoms.elementAt(0)).getAtom2()
                            : ((MolBond) okAtoms.elementAt(0)).getAtom1();
            newatoms[okAtoms.size()] = contains(newatoms,
                    ((MolBond) okAtoms.lastElement()).getNode1())
                            ? ((MolBond) okAtoms.lastElement()).getAtom2()
                            : ((MolBond) okAtoms.lastElement()).getAtom1();
            bridges.addElement(newatoms);
        }
    }

    static int[][] calcNumberOfCommonAtoms(MolAtom[][] rings, BitSet[] ringBs) {
        int n = rings.length;
        int[][] c = new int[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Cloned because calcCommonAtom's and() overwrites its buffer. The result is
                // symmetric with a zero diagonal.
                BitSet buffer = (BitSet) ringBs[i].clone();
                BitSet test = ringBs[j];
                c[j][i] = c[i][j] = calcCommonAtom(i, j, buffer, test);
            }
        }
        return c;
    }

    /**
     * Counts the common atom numbers by the intersection of
     * <code>buffer</code> and <code>test</code>.
     */
    static int calcCommonAtom(int i, int j, BitSet buffer, BitSet test) {
        int c = 0;
        // buffer is changed in place. The count runs over size(), the whole allocated bit range,
        // and equals the number of set bits.
        buffer.and(test);

        int len = buffer.size();
        for (int k = 0; k < len; k++) {
            if (buffer.get(k)) {
                c++;
            }
        }
        return c;
    }

    // the successor of the found ring
    Object[] findNextRing(Vector jvect) {
        MoleculeGraph molfrag = this.molfrag;
        // rings having two common atoms are first handled
        for (int i = 0, j = jvect.size(); i < j; i++) {
            for (int k = 0; k < j; k++) {
                int l = ((Integer) jvect.elementAt(i)).intValue();
                int m = ((Integer) jvect.elementAt(k)).intValue();
                if (commAt[l][m] == 2
                        && donerings[l] == true && donerings[m] == false) {
                    MolAtom[] rings1 = rings[l];
                    MolAtom[] rings2 = rings[m];
                    // Layout of the new ring: the two shared atoms first, in the order of rings1,
                    // then the remaining atoms of the second ring in neighbour order.
                    MolAtom[] newatoms = new MolAtom[rings2.length];
                    int ind4 = 0;
                    for (int i1 = 0, j1 = rings1.length; i1 < j1; i1++) {
                        if (contains(rings2, rings1[i1])) {
                            newatoms[ind4++] = rings1[i1];
                        }
                    }
                    int ind1 = molfrag.indexOf(newatoms[0]);
                    int ind2 = molfrag.indexOf(newatoms[1]);
                    // deletion of the two atoms from the second ring
                    for (int i1 = 0, j1 = rings2.length; i1 < j1; i1++) {
                        if (rings2[i1] == newatoms[0]
                                || rings2[i1] == newatoms[1]) {
                            rings2[i1] = null;
                        }
                    }
                    // Walks from the second shared atom to any adjacent remaining atom, until none
                    // of the remaining atoms is adjacent.
                    while ((ind1 = searchNeighbor(ind2, rings2)) >= 0) {
                        // the neighbour is appended to the newatoms array
                        newatoms[ind4++] = rings2[ind1];
                        ind2 = molfrag.indexOf(rings2[ind1]);
                        rings2[ind1] = null;
                    }
                    rings[m] = newatoms;
                    Object[] ret = { "b", new Integer(m),
                            new Integer(l) };
                    ringForOpt[m] = true;
                    return ret;
                }
            }
        }
        // ---------------------
        // rings having more than two common atoms
        // ---------------------
        for (int i = 0, j = jvect.size(); i < j; i++) {
            for (int k = 0; k < j; k++) {
                int l = ((Integer) jvect.elementAt(i)).intValue();
                int m = ((Integer) jvect.elementAt(k)).intValue();
                if (commAt[l][m] > 2 && donerings[l] == true
                        && donerings[m] == false) {
                    // Collects every ring reachable through links of more than two shared atoms,
                    // growing the list while it is scanned.
                    Vector spiroringList = new Vector(); // list of the
                                                         // connected rings
                    spiroringList.addElement(new Integer(l));
                    spiroringList.addElement(new Integer(m));
                    for (int i1 = 0; i1 < spiroringList.size(); i1++) {
                        int k1 = ((Integer) spiroringList.elementAt(i1))
                                .intValue(); // a ring already in the list
                        for (int l1 = 0; l1 < j; l1++) {
                            int m1 = ((Integer) jvect.elementAt(
                                    l1)).intValue(); // another ring
                            if (commAt[k1][m1] > 2
                                    && !containsInteger(spiroringList, m1)) {
                                spiroringList.addElement(new Integer(m1));
                            }
                        }
                    }
                    Object[] atoms = new Object[spiroringList.size() + 1];
                    atoms[0] = "f";
                    int ind1 = 0;
                    for (int n = 0; n < spiroringList.size(); n++) {
                        int kj = ((Integer) spiroringList.elementAt(n))
                                .intValue();
                        if (donerings[kj] == false)
                            atoms[++ind1] = spiroringList.elementAt(n);
                    }
                    // only the rings not yet done are returned
                    Object[] valid = new Object[ind1 + 1];
                    System.arraycopy(atoms, 0, valid, 0, valid.length);
                    return valid;
                }
            }
        }
        // ---------------------
        // spiro rings (1 common atom)
        // ---------------------
        for (int i = 0, j = jvect.size(); i < j; i++) {
            for (int k = 0; k < j; k++) {
                int l = ((Integer) jvect.elementAt(i)).intValue();
                int m = ((Integer) jvect.elementAt(k)).intValue();
                if (commAt[l][m] == 1 && donerings[l] == true
                         && donerings[m] == false) {
                    MolAtom[] rings1 = rings[l];
                    MolAtom[] rings2 = rings[m];
                    int spiroatomindex1 = 0;
                    for (int i1 = 0, j1 = rings2.length; i1 < j1; i1++) {
                        // With exactly one shared atom there is one match; if several matched, the
                        // last would win.
                        if (contains(rings1, rings2[i1]))
                            spiroatomindex1 = molfrag.indexOf(rings2[i1]);
                    }
                    MolAtom spiroatom1 = molfrag.getAtom(spiroatomindex1);
                    // Rotates the second ring in place so the spiro atom is first; setIntRing's
                    // "s" branch takes ringatoms[0] as the spiro atom.
                    rearrRing(rings2, spiroatom1);
                    Object[] atoms = new Object[3];
                    atoms[0] = "s";
                    atoms[1] = new Integer(m);
                    atoms[2] = new Integer(l);
                    ringForOpt[m] = true;
                    return atoms;
                }
            }
        }
        // ---------------------
        // simple rings at last - the one with most ligands is done first
        // ---------------------
        int maxatoms = -1;
        int ring1 = -1;
        int maxringnr = -1;
        for (int k = 0, j = jvect.size(); k < j; k++) {
            int m = ((Integer) jvect.elementAt(k)).intValue();
            if (donerings[m] == false) {
                int kgroups = getLigandsForRings(rings[m]);
                // Strict comparison: on a tie the ring met first in jvect wins.
                if (kgroups > maxatoms) {
                    maxatoms = kgroups;
                    maxringnr = m;
                }
            }
        }
        if (maxringnr > -1) { // a ring was found
            Object[] atoms = new Object[2];
            atoms[0] = "1";
            atoms[1] = new Integer(maxringnr);
            MolAtom[] rings1 = rings[maxringnr];
            // the ring is prepared for optimisation only if it shares
            // at most two atoms with any ring
            ringForOpt[maxringnr] = true;
            for (int i = 0; i < commAt[maxringnr].length; i++) {
                if (commAt[maxringnr][i] > 2) {
                    ringForOpt[maxringnr] = false;
                    // Ends the loop after the first ring sharing more than two atoms.
                    i = commAt[maxringnr].length;
                }
            }
            return atoms;
        }
        // Slot 1 is left null here, while setIntRing's "e" branch reads a ring index from it.
        Object[] atoms = new Object[2];
        atoms[0] = "e";
        return atoms;
    }

    /**
     * Rotates in place so bridgeratom comes first, e.g. [a, b, c, d] with c gives [c, d, a, b].
     */
    static void rearrRing(MolAtom[] rings, MolAtom bridgeratom) {
        int rsize = rings.length;
        MolAtom[] newatom = new MolAtom[rings.length];
        int ind = search(bridgeratom, rings); // bridging atom index
        if (ind < 0)
            System.err.println("Error in rearranging the Ring");
        // array is now reordered to start with the bridging atom
        MolAtom[] tatom = new MolAtom[rsize];
        System.arraycopy(rings, ind, tatom, 0, rsize - ind);
        System.arraycopy(rings, 0, tatom, rsize - ind, ind);
        // copying of the data back to the atom array of the rings
        System.arraycopy(tatom, 0, rings, 0, rsize);
    }

    /**
     * Keeps the first atom and reverses the direction of the rest, e.g. [a, b, c, d] gives [a, d,
     * c, b].
     */
    void swapRing(int k) {
        MolAtom[] ratom = rings[k];
        MolAtom[] newatom = new MolAtom[ratom.length];
        newatom[0] = ratom[0];
        for (int i = 1; i < ratom.length; i++) {
            newatom[newatom.length - i] = ratom[i];
        }
        rings[k] = newatom;
    }

    /**
     * Does the array hold the object (compared by identity)?
     */
    static boolean contains(Object[] d, Object a) {
        if (d == null)
            return false;
        for (int i = 0, j = d.length; i < j; i++) {
            if (d[i] == a)
                return true;
        }
        return false;
    }

    /**
     * Index of the object in the array (compared by identity), or -1.
     */
    static int indexOf(Object[] d, Object a) {
        if (a != null) {
            for (int i = 0, j = d.length; i < j; i++) {
                if (d[i] == a)
                    return i;
            }
        }
        return -1;
    }

    static boolean contains(int[] list, int i) {
        for (int b : list) {
            if (b == i)
                return true;
        }
        return false;
    }

    /**
     * True if the pair (z1, z2) sits at the same index of both lists; list2 must be at least as
     * long as list1.
     */
    static boolean contains(int[] list1, int z1, int[] list2, int z2) {
        for (int i = 0, nn = list1.length; i < nn; i++) {
            if (list1[i] == z1 && list2[i] == z2)
                return true;
        }
        return false;
    }

    /**
     * Counts the number of bits set in <code>buffer</code>
     */
    static int calcBits(BitSet buffer) {
        int c = 0;
        int len = buffer.size();
        for (int k = 0; k < len; k++) {
            if (buffer.get(k)) {
                c++;
            }
        }
        return c;
    }

    static boolean containsInteger(Vector v, int j) {
        for (int k = 0, l = v.size(); k < l; k++) {
            if (((Integer) v.elementAt(k)).intValue() == j)
                return true;
        }
        return false;
    }

    static void removeInt(Vector v, int j) {
        // Removes from the back so the indices still to visit stay valid. Index 0 is never checked
        // or removed.
        for (int k = v.size() - 1; k > 0; k--) {
            if (((Integer) v.elementAt(k)).intValue() == j)
                v.removeElementAt(k);
        }
    }

    static int search(MolAtom d, MolAtom[] a) {
        for (int i = 0, j = a.length; i < j; i++) {
            if (a[i] == d)
                return i;
        }
        return -1;
    }

    /**
     * Returns the position in a of the first entry adjacent to atom i, searching neighbours in
     * ctab order; -1 if none is adjacent.
     */
    int searchNeighbor(int i, MolAtom[] a) {
        MoleculeGraph molfrag = this.molfrag;
        int k = a.length;
        for (int l = 0, m = ctab[i].length; l < m; l++) {
            for (int j = 0; j < k; j++) {
                if (a[j] == molfrag.getAtom(ctab[i][l]))
                    return j;
            }
        }
        return -1;
    }

    void findTransInRing(Vector eBonds1, Vector eBonds2, int[][] ringlist,
            int[][] btabs) {
        MoleculeGraph molfrag = this.molfrag;
        for (int i = 0, j = ringlist.length; i < j; i++) {
            int[] ring = ringlist[i];
            for (int k = 0, l = ring.length; k < l; k++) {
                // Four consecutive ring atoms with cyclic wrap. For 8 atoms and k = 7, i1R =
                // ring[6], i1 = ring[0], i1L = ring[1], and the bond checked is ir-i1.
                int i1R = (k == 0) ? (ring[ring.length - 1]) : (ring[k - 1]);
                int ir = ring[k];
                int i1 = (k == ring.length - 1) ? (ring[0]) : (ring[k + 1]); // the
                                                                             // end
                                                                             // of
                                                                             // the
                                                                             // ring
                                                                             // is
                                                                             // linked
                                                                             // to
                                                                             // the
                                                                             // start
                int i1L = (ring.length - 1 - (k + 1) > 0)
                        ? (ring[k + 2])
                        : (ring[-(ring.length - 1 - (
                                k + 1))]);
                int z = btabs[ir][i1];
                // trans double bond in a ring bigger than six
                if (molfrag.getBond(z).getType() == 2
                        && ring.length > 6
                        && transDoubleRingBond(i1R, ir, i1, i1L, molfrag)) {
                    // marking of doublebonds with right stereostatus
                    int[] nt = new int[2];
                    nt[0] = z;
                    nt[1] = i;
                    eBonds1.addElement(nt);
                }
            }
            // cis double bond between two trans double bonds
            if (ring.length > 10) {
                for (int k = 0, l = ring.length; k < l; k++) {
                    int i1R = (k == 0) ? (ring[ring.length - 1]) : (ring[k - 1]);
                    int ir = ring[k];
                    int i1 = (k == ring.length - 1)
                            ? (ring[0]) : (ring[k + 1]); // the end of the ring
                                                         // is linked to the
                                                         // start
                    int i1L = (ring.length - 1 - (k + 1) > 0)
                            ? (ring[k + 2])
                            : (ring[-(ring.length - 1 - (
                                    k + 1))]);
                    int z = btabs[ir][i1];
                    // ring atoms before and after the checked bond
                    int irspiro1R = (k - 3 < 0)
                            ? (ring[ring.length + (k - 3)]) : ring[k - 3];
                    int ir1R = (k - 2 < 0) ? (ring[ring.length + (k - 2)])
                            : ring[k - 2];
                    int irspiro1 = (ring.length - 1 - (k + 2) > 0)
                            ? (ring[k + 3])
                            : ring[-(ring.length - 1 - (k + 2))];
                    int i1Lspiro2 = (ring.length - 1 - (k + 3) > 0)
                            ? (ring[k + 4])
                            : ring[-(ring.length - 1 - (k + 3))];
                    if (cisDoubleRingBond(i1R, ir, i1, i1L, molfrag)
                            && transDoubleRingBond(irspiro1R, ir1R, i1R,
                                    ir, molfrag)
                            && transDoubleRingBond(i1, i1L,
                                    irspiro1, i1Lspiro2, molfrag)) {
                        // marking of doublebonds with right stereostatus
                        int[] nt = new int[2];
                        nt[0] = z;
                        nt[1] = i;
                        eBonds2.addElement(nt);
                    }
                }
            }
        }
    }

    /**
     * trans double bond in ring? Tests the (double)bond configuration stored in
     * the molecule.
     */
    boolean transDoubleRingBond(int D1R, int D1, int D2, int D2L,
            MoleculeGraph molfrag) {
        boolean failed = true;
        int ind = btab[D1][D2];
        if (molfrag.getBond(ind).getType() == 2) {
            // The configuration is taken relative to the outer atoms D1R and D2L against the
            // stored stereo of the bond. Only a double bond whose masked flags equal 0x20 gives
            // true; any other bond type gives false.
            int tr = molfrag.getBond(ind).transformCT(
                    molfrag.getNode(D1R),
                    molfrag.getNode(D2L),
                    origStereo2[ind]);
            if ((tr & 0x60) == 0x20)
                failed = false;
        }
        return failed ? false : true;
    }

    /**
     * Records cis/trans parity of double bonds in origStereo2, indexed by bond, and collects bonds
     * kept for later checks in beset. origStereo2 must hold at least getBondCount() entries.
     */
    static void checkCTStereo(MoleculeGraph mol, boolean flagStereos, Vector beset, int[] origStereo2, int defaultStereo2, boolean preserveZ) {
        int bondCnt = mol.getBondCount();
        MolBond bond;
        int inverse;
        // Skips non-double bonds and bonds whose flags already have both 0x60 bits set; both ends
        // need another neighbour.
        if (flagStereos) {
            for (int i = 0; i < bondCnt; i++) {
                inverse = 0;
                bond = mol.getBond(i);
                if ((bond.getFlags() & 0x60) == 96 || bond.getType() != 2) {
                    continue;
                }
                CNode n1 = bond.getNode1();
                CNode n2 = bond.getNode2();
                if (n1.getEdgeCount() > 1 && n2.getEdgeCount() > 1) {
                    MolAtom a1 = bond.getCTAtom1();
                    MolAtom a4 = bond.getCTAtom4();
                    int stereoParity = defaultStereo2;
                    // A negative defaultStereo2 means the parity is read from the current
                    // coordinates.
                    if (defaultStereo2 < 0) {
                        stereoParity = mol.getStereo2(bond, a1, a4);
                    }
                    // A parity of 256 is neither stored nor added to beset.
                    if (stereoParity != 256) {
                        if (preserveZ) {
                            // Keeps the bond's own 0x80 bit instead of the computed one.
                            stereoParity = (stereoParity & ~0x80) | (bond.getFlags() & 0x80);
                        }
                        bond.setStereo2Flags(a1, a4, stereoParity);
                        origStereo2[i] = stereoParity;
                        beset.addElement(bond);
                    }
                }
            }
        } else {
            for (int i = 0; i < bondCnt; i++) {
                inverse = 0;
                bond = mol.getBond(i);
                if (bond.getType() == 2) {
                    MolAtom a1 = bond.getCTAtom1();
                    MolAtom a4 = bond.getCTAtom4();
                    // Without reference atoms on both sides the 0xE0 flag bits are cleared.
                    if (a1 == null || a4 == null) {
                        bond.setFlags(0, 224);
                    } else {
                        int stereoParity2 = mol.getStereo2(bond, a1, a4);
                        // With both 0x60 bits set, the parity stays on the bond only if canBeCT
                        // allows it, and the bond is not added to beset.
                        if ((stereoParity2 & 0x60) == 96) {
                            if (!mol.canBeCT(mol.indexOf(bond.getNode1()), mol.indexOf(bond.getNode2()))) {
                                bond.setFlags(0, 224);
                            } else {
                                bond.setFlags(stereoParity2, 224);
                                origStereo2[i] = stereoParity2;
                            }
                        } else {
                            origStereo2[i] = stereoParity2;
                            beset.addElement(bond);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the double bond r2-r3, seen from r1 and r4, has recorded parity whose 0x60 bits
     * equal 0x40. btab[r2][r3] must be an existing bond.
     */
    boolean cisDoubleRingBond(int r1, int r2, int r3, int r4, MoleculeGraph mg) {
        int bid1 = btab[r2][r3];
        MolBond bond1 = mg.getBond(bid1);
        if (bond1.getType() == 2) {
            int reck = bond1.transformCT(mg.getNode(r1), mg.getNode(r4), origStereo2[bid1]);
            if ((reck & 0x60) == 64) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairwise test over all bonds. Non-adjacent bonds count when calcDist is below 0.3; bonds
     * sharing an atom count when their far ends are within 0.3 in Manhattan distance.
     */
    static boolean checkBondCross(MoleculeGraph mol) {
        int bondCnt = mol.getBondCount();
        MolAtom common;
        for (int i = 0; i < bondCnt; i++) {
            MolBond b1 = mol.getBond(i);
            for (int j = i + 1; j < bondCnt; j++) {
                MolBond b2 = mol.getBond(j);
                common = getCommonAtom(b1, b2);
                if (common == null) {
                    if (calcDist(b1, b2) < 0.3) {
                        return true;
                    }
                    continue;
                }
                MolAtom o1 = b1.getNode1() == common ? b1.getAtom2() : b1.getAtom1();
                MolAtom o2 = b2.getNode1() == common ? b2.getAtom2() : b2.getAtom1();

                if (Math.abs(o1.getX() - o2.getX()) + Math.abs(o1.getY() - o2.getY()) < 0.3) {
                     return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only bonds whose atoms both have z equal to 2.0 and whose first bond's branch ids lie
     * strictly between ringCount and niRings. Returns the first atom's branch id for the first
     * close pair, or -1.
     */
    static int checkBondCross(MoleculeGraph mol, int[] brid, int ringCount, int niRings) {
        MolAtom common;
        int bondCnt = mol.getBondCount();
        for (int i = 0; i < bondCnt; i++) {
            MolBond bond1 = mol.getBond(i);
            MolAtom ba1 = bond1.getAtom1();
            MolAtom ba2 = bond1.getAtom2();
            int i1 = brid[mol.indexOf(ba1)] & BRANCH_ID_MASK;
            int i2 = brid[mol.indexOf(ba2)] & BRANCH_ID_MASK;
            if (ba1.getZ() == 2.0 && ba2.getZ() == 2.0) {
                if (i1 <= ringCount || i1 >= niRings || i2 <= ringCount || i2 >= niRings) {
                    continue;
                }
                for (int j = i + 1; j < bondCnt; j++) {
                    MolBond bond2 = mol.getBond(j);
                    MolAtom ba3 = bond2.getAtom1();
                    MolAtom ba4 = bond2.getAtom2();
                    if (ba3.getZ() != 2.0 || ba4.getZ() != 2.0) {
                        continue;
                    }
                    common = getCommonAtom(bond1, bond2);
                    if (common == null) {
                        if (calcDist(bond1, bond2) < 0.3) {
                            // Differing ids are only reported; i1 is returned either way.
                            if (i1 != i2) {
                                System.err.println("branch ID's are different " + i1 +" " + i2);
                            }
                            return i1;
                        }
                        continue;
                    }

                    MolAtom o1 = bond1.getAtom1() == common ? bond1.getAtom2() : bond1.getAtom1();

                    MolAtom o2 = bond2.getAtom1() == common ? bond2.getAtom2() : bond2.getAtom1();
                    if (Math.abs(o1.getX() - o2.getX()) + Math.abs(o1.getY() - o2.getY()) < 0.3) {
                        if (i1 != i2) {
                            System.err.println("branch ID's are different " + i1 +" " + i2);
                        }
                        return i1;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Tests only the last bond of eset against the earlier ones; eset must not be empty, since
     * lastElement throws on an empty Vector.
     */
    boolean checkLastCross(Vector eset) {
        MoleculeGraph mol = molfrag;
        MolBond b1 = (MolBond) eset.lastElement();
        int fedgeCnt = eset.size();
        MolAtom common;
        for (int i = 0; i < fedgeCnt - 1; i++) {
            MolBond b2 = (MolBond) eset.elementAt(i);
            // A repeat of the last bond is only reported in debug mode and is still tested.
            if (b1 == b2) {
                if (Debug) {
                    int edge1 = mol.indexOf(b1.getNode1()) + 1;
                    int edge2 = mol.indexOf(b1.getNode2()) + 1;
                    System.err.println("The bond which checked for crossing is already exist! ");
                    System.err.println(edge1 + "-" + edge2);
                }
            }

            common = getCommonAtom(b1, b2);
            if (common == null) {
                if (calcDist(b1, b2) < 0.3) {
                    return true;
                }
                continue;
            }

            MolAtom o1 = b1.getNode1() == common ? b1.getAtom2() : b1.getAtom1();

            MolAtom o2 = b2.getNode1() == common ? b2.getAtom2() : b2.getAtom1();

            double x1 = o1.getX();
            double y1 = o1.getY();

            double x2 = o2.getX();
            double y2 = o2.getY();
            double dist = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
            // Adjacent bonds use a Euclidean limit of 0.1 here, tighter than the 0.3 Manhattan
            // limit in checkBondCross.
            if (dist < 0.1) {
                int edge1 = mol.indexOf(o1) + 1;
                int edge2 = mol.indexOf(o2) + 1;
                return true;
            }
        }
        return false;
    }

    MolAtom getCommonAt(MolBond b1, MolBond b2) {
        if (b1.getNode1() == b2.getNode1()) {
            return b1.getAtom1();
        } else if (b1.getNode1() == b2.getNode2()) {
            return b1.getAtom1();
        } else if (b1.getNode2() == b2.getNode1()) {
            return b2.getAtom1();
        } else if (b1.getNode2() == b2.getNode2()) {
            return b2.getAtom2();
        }
        return null;
    }

    /**
     * Walks the ring cyclically, so the first atom's previous neighbour is the last one.
     */
    void calcIntfromXY(MolAtom[] ring) {
        MoleculeGraph mol = molfrag;
        for (int i = 0, ringLen = ring.length; i < ringLen; i++) {
            MolAtom prev = i == 0 ? ring[ring.length - 1] : ring[i - 1];
            MolAtom curr = ring[i];
            MolAtom next = i == ring.length - 1 ? ring[0] : ring[i + 1];
            calcIntfromXY(mol.indexOf(prev), mol.indexOf(curr), mol.indexOf(next));
        }
    }

    /**
     * Fills the angle at idx2 once: a nonzero entry is left alone and missing bonds (-1) are
     * skipped. Stored antisymmetrically: for a1 at (1,0), a2 at (0,0), a3 at (0,1) the angle is
     * π/2, so intang[bid1][bid2] = -π/2 and intang[bid2][bid1] = π/2.
     */
    void calcIntfromXY(int idx1, int idx2, int idx3) {
        MoleculeGraph mol = molfrag;
        MolAtom a1 = mol.getAtom(idx1);
        MolAtom a2 = mol.getAtom(idx2);
        MolAtom a3 = mol.getAtom(idx3);
        int bid1 = btab[idx1][idx2];
        int bid2 = btab[idx2][idx3];
        if (bid1 != -1 && bid2 != -1 && intang[bid1][bid2] == 0.0) {
            double ang1 = Math.atan2(a1.getY() - a2.getY(), a1.getX() - a2.getX());
            double ang = Math.atan2(a3.getY() - a2.getY(), a3.getX() - a2.getX()) - ang1;
            // normalize the angle into [-PI, PI]
            if (ang > Math.PI) {
                ang -= 2 * Math.PI;
            }
            if (ang < -Math.PI) {
                ang += 2 * Math.PI;
            }
            intang[bid1][bid2] = -ang;
            intang[bid2][bid1] = ang;
        }
    }

    /**
     * rings and ringForOpt must already hold at least allrings.length entries; they are filled,
     * not created. Consecutive ring atoms, last and first included, must be bonded, or btab gives
     * -1.
     */
    void convertRings(int[][] allrings) {
        // Convert to other representation
        MolAtom[] aring;
        MoleculeGraph mol = molfrag;
        int atomCnt = mol.getAtomCount();

        ringBitset = new BitSet[allrings.length];
        allringbonds = new int[mol.getBondCount()];
        for (int i = 0, ringCnt = allrings.length; i < ringCnt; i++) {
            ringBitset[i] = new BitSet(atomCnt);

            int[] ring = allrings[i];
            aring = new MolAtom[ring.length];
            if (aromata.isAromatic(ring, molfrag, btab)) {
                ringForOpt[i] = true;
            }

            for (int j = 0, ringLen = ring.length; j < ringLen; j++) {
                int idx = ring[j];
                int idx2 = j == ringLen - 1 ? ring[0] : ring[j + 1];
                int bid1 = btab[idx][idx2];
                // Each ring bond keeps the size of the smallest ring containing it; 0 means no
                // ring.
                if (allringbonds[bid1] == 0 || allringbonds[bid1]>ringLen)
                    allringbonds[bid1] = ringLen;
                aring[j] = mol.getAtom(idx);
                ringBitset[i].set(idx);
            }

            rings[i] = aring;
        }
        createAllrings(allrings);
    }

    /**
     * Only non-adjacent pairs of ring bonds are tested.
     */
    boolean checkRingCross() {
        MoleculeGraph mol = molfrag;
        int bondCnt = mol.getBondCount();
        for (int i = 0; i < bondCnt; i++) {
            if (allringbonds[i] > 0) {
                MolBond b1 = mol.getBond(i);
                for (int j = i + 1; j < bondCnt; j++) {
                    if (allringbonds[j] > 0) {
                        MolBond b2 = mol.getBond(j);
                        MolAtom common = getCommonAtom(b1, b2);
                        if (common == null) {
                            if (crossing(b1, b2)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches step so that 2(step² + b²) + (n-2)(b² + 4·step²) comes close to n, with b = a1/n.
     * Returns 0 when b is 1 or more.
     */
    double distance(double a1, int n) {
        double step = 2.0;

        double dx = 1.0;
        double limit = .01;

        double bondl = a1 / (double)n;
        double prevdiff = 999.0;
        if (!(1.0 > a1/(double)n)) {
            return 0.0;
        }
        int i = 0;
        // dx halves each pass; step moves down while the residual improves, up otherwise. Stops
        // when the residual or step reaches 0.01, or after 100 passes.
        do {
            double diff = Math.abs(2.0 * (step * step + bondl * bondl) + (n-2) * (bondl * bondl + 4.0 * step * step) - n);
            if (diff < prevdiff)
                step -= dx;
            else
                step += dx;
            dx /= 2.0;
            i++;
            prevdiff = diff;
        } while (prevdiff > limit && step > limit && i < 100);
        return step;
    }

    /**
     * Compares squared lengths: true when a bond is longer than about 1.22 or shorter than about
     * 0.71 times its desired length. For desired 1.0, squared lengths outside 0.5 to 1.5 fail.
     */
    boolean checkBondLength() {
        MoleculeGraph mol = molfrag;
        int bondCnt = mol.getBondCount();
        for (int i = 0; i < bondCnt; i++) {
            MolBond bond = mol.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            double desiredLength = mol.getDesiredLength(bond);
            double dy = atom1.getX() - atom2.getX();
            double dx = atom1.getY() - atom2.getY();
            double dist = dy * dy + dx * dx;
            if (1.5 * desiredLength * desiredLength < dist) {
                return true;
            } else if (0.5 * desiredLength * desiredLength > dist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each atom's squared distance from the ring centroid must lie within 0.8 to 1.05 times the
     * first atom's, about 0.89 to 1.02 in distance; otherwise the ring counts as irregular. Rings
     * must not be empty.
     */
    boolean checkRingRadial() {
        MolAtom [] ring;
        for (int j = 0, ringsLen = rings.length; j < ringsLen; j++) {
            ring = rings[j];
            int reck = ring.length;
            double sumx = 0;
            double sumy = 0;
            for (int i = 0; i < reck; i++) {
                sumx += ring[i].getX();
                sumy += ring[i].getY();
            }
            double x = sumx / ring.length;
            double y = sumy / ring.length;

            double dy = x - ring[0].getX();
            double dx = y - ring[0].getY();
            double radial = dy * dy + dx * dx;

            for (int i = 1; i < reck; i++) {
                dy = x - ring[i].getX();
                dx = y - ring[i].getY();
                double dist = dy * dy + dx * dx;
                if (radial * 0.8 > dist || radial * 1.05 < dist) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends each coinciding pair once (i < j), using Manhattan distance below 0.1925. The lowest
     * bit of atomFlags marks an atom 'r', else 'c'; the three vectors stay parallel by index.
     */
    static void findCoincidence(MoleculeGraph m, Vector atoma, Vector atomb, Vector clist, int[] atomFlags) {
        int atomCnt = m.getAtomCount();
        for (int i = 0; i < atomCnt; i++) {
            char[] conftype;
            MolAtom atom1 = m.getAtom(i);
            for (int j = i + 1; j < atomCnt; j++) {
                MolAtom atom2 = m.getAtom(j);
                double x1 = atom1.getX();
                double x2 = atom2.getX();
                double y1 = atom1.getY();
                double y2 = atom2.getY();
                double dist = Math.abs(x1 - x2) + Math.abs(y1 - y2);
                if (dist < 0.1925) {
                    conftype = new char[2];
                    atoma.addElement(atom1);
                    atomb.addElement(atom2);
                    conftype[0] = (atomFlags[i] & 1) != 0 ? 'r' : 'c';
                    conftype[1] = (atomFlags[j] & 1) != 0 ? 'r' : 'c';
                    clist.addElement(conftype);
                }
            }
        }
    }

    /**
     * Moves one atom per pair and rescans, for at most loopl passes but at least once. On return
     * the vectors hold the remaining pairs; true means none are left.
     */
    static boolean decreaseChainBondLength(MoleculeGraph m, int loopl, Vector atoma, Vector atomb, Vector clist, int[] atomFlags) {
        int knt = 0;
        do {
            for (int i = 0; i < clist.size(); i++) {
                char[] conftype = new char[2];
                conftype = (char[]) clist.elementAt(i);
                MolAtom atom1 = (MolAtom) atoma.elementAt(i);
                MolAtom atom2 = (MolAtom) atomb.elementAt(i);
                // The first atom moves when it is 'c'; otherwise the second moves, even if it is
                // also 'r'.
                if (conftype[0] == 'c') {
                    shortenDistAt(m, atom1);
                } else {
                    shortenDistAt(m, atom2);
                }
            }
            knt++;
            atoma.removeAllElements();
            atomb.removeAllElements();
            clist.removeAllElements();
            findCoincidence(m, atoma, atomb, clist, atomFlags);
        } while (atoma.size() != 0 && knt < loopl);

        return atoma.size() == 0 ? true : false;
    }

    static void shortenDistAt(MoleculeGraph m, MolAtom atom1) {
        double movex, offsetx;
        double offset[] = chooseDir(m, atom1);
        // Neighbour vectors that cancel out give no direction, so a fixed diagonal step is used.
        if (offset[0] == 0.0 && offset[1] == 0.0) {
            offset[0] = 0.4;
            offset[1] = 0.4;
        }
        movex = atom1.getX() + offset[0];
        offsetx = atom1.getY() + offset[1];
        atom1.setXY(movex, offsetx);
    }

    /**
     * Offset is a quarter of the mean vector from atom1 to its neighbours: one neighbour 1.5 to
     * the right gives (0.375, 0).
     */
    static double[] chooseDir(MoleculeGraph m, MolAtom atom1) {
        double[] offset = new double[2];
        m.indexOf(atom1);
        MolAtom link;
        int knt = atom1.getBondCount();
        for (int k = 0; k < knt; k++) {
            link = (MolAtom) atom1.getLigand(k);
            offset[0] += link.getX() - atom1.getX();
            offset[1] += link.getY() - atom1.getY();
        }

        offset[0] /= knt * 4;
        offset[1] /= knt * 4;
        return offset;
    }

    /**
     * Tries to separate atoms that coincide after layout, then reports whether the drawing still
     * needs work: true when bonds cross or overlap, the last ring has more than 7 atoms, a bond
     * length is out of range, or a ring is irregular. atomFlags, rings, ctab, btab, allRbond,
     * startPoints and brokenEdges must be set first.
     */
    boolean elimCoincPoints(MoleculeGraph m) {
        boolean reslt = false;
        int loopl = 0;
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        CTransform3D ctransform = new CTransform3D();
        Vector atoma = new Vector();
        Vector atomb = new Vector();
        Vector clist = new Vector();

        findCoincidence(m, atoma, atomb, clist, atomFlags);

        try {
            MoleculeGraph molfrag1 = new MoleculeGraph();
            MoleculeGraph nfrag = new MoleculeGraph();
            MoleculeGraph mol1frag = new MoleculeGraph();

            for (int i = 0; i < clist.size(); i++) {
                char[] conftype = new char[2];
                molfrag1.removeAll();
                nfrag.removeAll();
                conftype = (char[]) clist.elementAt(i);

                // both coinciding atoms are ring atoms: rotate a fragment
                // attached to the rings to move them apart
                if (conftype[0] == 'r' && conftype[1] == 'r') {
                    atom1 = (MolAtom) atoma.elementAt(i);
                    atom2 = (MolAtom) atomb.elementAt(i);
                    selectRingAtom(molfrag1, atom1);
                    selectRingAtom(nfrag, atom2);

                    // radius is the distance between the two ring system centres before rotating;
                    // the rotation is reversed if it brings them closer.
                    DPoint3 crc = molfrag1.calcCenter();
                    DPoint3 crc2 = nfrag.calcCenter();
                    double dx = crc.x;
                    double dx2 = crc2.x;
                    double dy = crc.y;
                    double dy2 = crc2.y;
                    double radius = Math.sqrt((dx - dx2) * (dx - dx2) + (dy - dy2)
                            * (dy - dy2));
                    // Fewer than two bonds leave the ring systems, so there is no pivot to rotate
                    // about.
                    if (startPoints.size() < 2)
                        return true;
                    if (startPoints.size() == 2) {
                        atom2 = (MolAtom) startPoints.elementAt(0);
                    } else {
                        // find a start point connected to another start point
                        for (int k = startPoints.size()-1; k >= 0; k--) {
                            atom2 = null;
                            Vector eset = new Vector();
                            eset.addElement(brokenEdges.elementAt(k));
                            // eset starts with the broken edge so the search cannot walk back into
                            // the ring system across it.
                            boolean loop = findConnChain((MolAtom)startPoints.elementAt(k), eset, false);
                            if (loop) {
                                atom2 = (MolAtom) startPoints.elementAt(k);
                            }
                            selectFragfrom(mol1frag, atom2, (MolBond)brokenEdges.elementAt(k));
                            if (atom2 != null)
                                break;
                        }
                    }
                    if (atom2 == null)
                        return true;
                    // Rotate by 0.2 radians about the z axis around the chosen start atom.
                    ctransform.setRotation(0.0,0.0,1.0,.2);

                    ctransform.setRotationCenter(new DPoint3(
                            atom2.getX(), atom2.getY(), 0.0));
                    mol1frag.transform(ctransform);
                    crc = molfrag1.calcCenter();
                    crc2 = nfrag.calcCenter();

                    dx = crc.x;
                    dx2 = crc2.x;
                    dy = crc.y;
                    dy2 = crc2.y;
                    double dist = Math.sqrt((dx - dx2) * (dx - dx2) + (dy - dy2)
                            * (dy - dy2));
                    if (dist < radius) {
                        // rotate to the other direction
                        ctransform.setRotation(0.0,0.0,1.0,-.4);
                        ctransform.setRotationCenter(new DPoint3(
                                atom2.getX(), atom2.getY(), 0.0));
                        mol1frag.transform(ctransform);
                    }
                    atoma.removeAllElements();
                    atomb.removeAllElements();
                    clist.removeAllElements();
                    // Coordinates changed, so the coincidence lists are rebuilt and the scan goes
                    // on over the new list; after 100 rotations i is pushed past the end to stop.
                    findCoincidence(m, atoma, atomb, clist, atomFlags);
                    loopl++;
                    if (loopl < 100) {
                        i = 0;
                    } else {
                        i = clist.size();
                    }
                }
            }
        } catch (NullPointerException e) {
            if (Debug) System.err.println("Cannot evaluate heuristic for eliminating coinciding points ");
        } finally {
            // Runs on every exit, including the early returns; its result is discarded and the
            // checks below judge the outcome. selectRingAtom only appends to startPoints and
            // brokenEdges, so they are emptied here before the next call.
            decreaseChainBondLength(  m, 100, atoma, atomb, clist, atomFlags);
            startPoints.removeAllElements();
            brokenEdges.removeAllElements();
        }

        if (!reslt)
            reslt = checkBondCross(m);
        if (!reslt && rings.length > 0 && rings[rings.length-1].length > 7)
            reslt = true;
        if (!reslt)
            reslt = checkBondLength();
        if (!reslt)
            reslt = checkRingRadial();
        return reslt;
    }

    /**
     * Collects the ring system containing atom by following only bonds in allRbond. Each bond
     * leaving it goes to brokenEdges and its outer atom to startPoints at the same position, so
     * the two lists stay parallel.
     */
    void selectRingAtom(MoleculeGraph nfrag, MolAtom atom) {
        MolAtom atom2;
        MolBond bond1;
        MoleculeGraph mol = molfrag;
        nfrag.add(atom);
        int index = mol.indexOf(atom);
        int lio = ctab[index].length;
        for (int i = 0; i < lio; i++) {
            atom2 = mol.getAtom(ctab[index][i]);
            if (!nfrag.contains(atom2)) {
                bond1 = mol.getBond(btab[index][ctab[index][i]]);
                if (allRbond.contains(bond1)) {
                    selectRingAtom(nfrag, atom2);
                } else {
                    startPoints.addElement(atom2);
                    brokenEdges.addElement(bond1);
                }
            }
        }
    }

    /**
     * atom goes in first so the walk from the far end of excedge does not come back through it.
     */
    void selectFragfrom(MoleculeGraph nfrag, MolAtom atom, MolBond excedge) {
        if (!nfrag.contains(atom))
            nfrag.add(atom);
        addFrag(nfrag, (MolAtom) excedge.getOtherNode(atom));
    }

    /**
     * Adds every atom reachable through ctab, excluding no bond; recursion depth grows with
     * fragment size.
     */
    void addFrag(MoleculeGraph nfrag, MolAtom atom) {
        MolAtom atom2;
        MoleculeGraph mol = molfrag;
        if (!nfrag.contains(atom))
            nfrag.add(atom);
        int index = mol.indexOf(atom);
        int lio = ctab[index].length;
        for (int i = 0; i < lio; i++) {
            atom2 = mol.getAtom(ctab[index][i]);
            if (!nfrag.contains(atom2))
                addFrag(nfrag, atom2);
        }
    }

    /**
     * Depth-first search that returns true as soon as any neighbour is a start point. eset holds
     * the bonds already walked and grows as a side effect; the loop argument is overwritten by
     * each recursive result.
     */
    boolean findConnChain(MolAtom atom, Vector eset, boolean loop) {
        MolAtom atom2;
        MolBond bond1;
        MoleculeGraph mol = molfrag;
        int index = mol.indexOf(atom);
        int lio = ctab[index].length;
        for (int i = 0; i < lio; i++) {
            atom2 = mol.getAtom(ctab[index][i]);
            if (startPoints.contains(atom2)) {
                return true;
            }
            bond1 = mol.getBond(btab[index][ctab[index][i]]);
            if (!eset.contains(bond1)) {
                eset.addElement(bond1);
                loop = findConnChain(atom2, eset, false);
            }
            if (loop) {
                return true;
            }
        }
        return false;
    }

  /**
   * Copies each atom's local parity into its 0x70 flag bits so it can be restored after the
   * coordinates change; a parity of 0 or less clears those bits. Returns true only when some atom
   * has a positive parity other than 0x30.
   */
  static boolean storeParityInFlags(MoleculeGraph mol) {
        boolean hasParityInfo = false;
        int atomCount = mol.getAtomCount();
        int[] parity = new int[atomCount];

        for(int i=0, len=parity.length; i<len; i++) {
            parity[i] = mol.getLocalParity(i);
        }

        for(int i=0; i<atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            if(parity[i] > 0) {
                atom.setFlags(parity[i], 0x70);
                // 0x30 is still written into the flags but does not count as parity information.
                if(parity[i] != 0x30) {
                    hasParityInfo = true;
                }
            } else {
                atom.setFlags(0, 0x70);
            }
        }
        return hasParityInfo;
  }

    /**
     *  Removes the "either" cis-trans flag from double bonds
     *  in rings smaller than 8.
     *
     *@param  ctFlags  original bondstereo flags bondcount representation
     */
    static void removeCTflagFromSmallRings(MoleculeGraph mol, int[] ctFlags, int[] smallBondCycles) {
        // Only double bonds with both 0x60 bits set and a smallBondCycles value from 1 to 7 are
        // cleared; 0 means no small cycle. ctFlags[i] is zeroed together with the bond flags so
        // the two stay equal. Both arrays are indexed by bond index.
        int bondCount = mol.getBondCount();
        for(int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if(bond.getType() == 2) {
                if((bond.getFlags()&0x60)==0x60) {
                    if(smallBondCycles[i]>0 && smallBondCycles[i]<8) {
                        bond.setFlags(
                          0,
                          0x60
                        );
                        ctFlags[i] = 0;
                    }
                }
            }
        }
    }


    // --------- setStereo -------------
    /**
     *  Sets the stereochemical configuration of bonds according to the stored
     *  stereo informations.
     *
     *@param  v                    not used
     *@param  ignoreSetWigglyBond  if true, unchanged atom parities are not set again
     */
    void setStereo(Vector v, boolean ignoreSetWigglyBond) {
        MoleculeGraph mol = molfrag;

        int bondCount = mol.getBondCount();
        MolBond bond;
        int curCTStereo;
        int calcCTStereo;

        MolAtom a1, a2;
        // The first pass rearranges double bonds whose stored value is definite (neither 0 nor
        // both 0x60 bits) but differs from the current coordinates. A bond with a terminal end
        // atom has no substituent on that side and is skipped.
        for(int i=0; i<bondCount; i++) {
            bond = mol.getBond(i);
            a1 = bond.getAtom1();
            a2 = bond.getAtom2();
            if(bond.getType() == 2) {
                if(a1.getEdgeCount() > 1&& a2.getEdgeCount() > 1) {
                    curCTStereo = origStereo2[i]&0x60;
                    calcCTStereo = bond.calcStereo2();
                    if(curCTStereo!=0 && curCTStereo!=0x60 && curCTStereo != calcCTStereo) {
                        if(Debug) {
                            System.err.println("CStereo "+calcCTStereo+" stereo "+curCTStereo);
                            System.err.println("Rearrange at atoms "+(mol.indexOf(a1)+1)+" "+(mol.indexOf(a2)+1));
                        }
                        rearrangeCTBond(bond, origStereo2[i]);
                        if(Debug) {
                            System.err.println("CIS-TRANS rearrangement Finished");
                        }
                    }
                }
            }
        }

        // The second pass runs after all rearrangements and only reports. With a definite stored
        // value, an end atom with more than three edges gives an incomplete-specification warning;
        // otherwise any remaining mismatch is reported as changed.
        for(int i=0; i<bondCount; i++) {
            bond = mol.getBond(i);
            a1 = bond.getAtom1();
            a2 = bond.getAtom2();

            if(bond.getType() == 2) {
                if(a1.getEdgeCount() > 1&& a2.getEdgeCount() > 1) {
                    curCTStereo = origStereo2[i]&0x60;
                    if(curCTStereo!=0 &&
                    curCTStereo!=0x60 && (a1.getEdgeCount() > 3 || a2.getEdgeCount() > 3)) {
                        System.err.println("Warning: Incomplete EZ specification at atoms "+
                        (mol.indexOf(a1)+1)+" "+
                        (mol.indexOf(a2)+1)+" in molecule ("+getInfo(ORIG)+")");
                    } else {
                        calcCTStereo = bond.calcStereo2();
                        if(curCTStereo!=0) {
                            if(!((curCTStereo&0x60)==0x60 || curCTStereo==calcCTStereo)) {
                                System.err.println("Warning: Cis-trans information changed at atoms "+
                                (mol.indexOf(a1)+1)+" "+
                                (mol.indexOf(a2)+1)+" in molecule ("+getInfo(ORIG)+")");
                            }
                        }
                    }
                }
            }


        }

        // The third pass handles bonds stored with both 0x60 bits. Their 0xE0 bits are cleared
        // when removeCTEither is set or setCTWigglyBond returns true.
        for(int i=0; i<bondCount; i++) {
            if((origStereo2[i]&0x60) == 0x60) {
                bond = mol.getBond(i);
                if(removeCTEither || setCTWigglyBond(mol, mol.indexOf(bond.getNode1()), mol.indexOf(bond.getNode2()), ctab)) {
                    bond.setFlags(0, 0xE0);
                }
            }
        }

        // Parities are read back from the 0x70 atom flag bits written by storeParityInFlags. With
        // ignoreSetWigglyBond, the method returns without calling setParity when every local
        // parity already equals the stored one.
        if(setParities) {
            if(hasParityInfo) {
                int atomCount = mol.getAtomCount();
                int[] curParities = new int[atomCount];
                for(int i=0; i<atomCount; i++) {
                    curParities[i] = (mol.getAtom(i).getFlags()&0x70);
                }
                boolean notChanged = true;
                if(ignoreSetWigglyBond) {
                    for(int i=0; i<atomCount; i++) {
                        if(curParities[i] != mol.getLocalParity(i)) {
                            notChanged = false;
                            i = atomCount;
                        }
                    }
                    if(notChanged) {
                        return;
                    }
                }
                mol.setParity(curParities);
                if(Debug) {
                    for(int i=0; i<atomCount; i++) {
                        if(curParities[i] != mol.getLocalParity(i)) {
                            System.err.println("paritas elter "+(i+1)+" eredeti: "+curParities[i]+" beallitott "+mol.getLocalParity(i));
                            i = atomCount;
                        }
                    }
                }
            } else {
                reSetToNoParity(mol);
            }
        }
    }


    /**
     *  Cis-trans stereo bond rearrangement method, based on adjacency list
     *
     *@param  bond  The bond to be rearranged.
     */
    void rearrangeCTBond(MolBond bond, int curCTStereo) {
        int bond2Id;
        int a1Id, a2Id;
        MoleculeGraph m = molfrag;

        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();

        if(Debug) {
            System.err.println("CIS-TRANS rearrangement ");
        }

        a1Id = m.indexOf(a1);
        a2Id = m.indexOf(a2);

        // special cases first
        // one cistrans bond extending
        if(ctab[a1Id].length == 2) {
            if(ctab[a1Id][0] == a2Id) {
                bond2Id = ctab[a1Id][1];
            } else {
                bond2Id = ctab[a1Id][0];
            }
            // one bond on the other side ?
            if(ctab[bond2Id].length == 1) {
                if(moveToOtherSide(bond2Id, a1Id, a2Id)) {
                    return;
                }
            }
        } else if(ctab[a2Id].length == 2) {
            if(ctab[a2Id][0] == a1Id) {
                bond2Id = ctab[a2Id][1];
            } else {
                bond2Id = ctab[a2Id][0];
            }
            if(ctab[bond2Id].length == 1) {
                if(moveToOtherSide(bond2Id, a2Id, a1Id)) {
                    return;
                }
            }
        }

        // at most three neighbours on both sides
        if(ctab[a1Id].length <= 3 && ctab[a2Id].length <= 3) {

            // ring atom on one side only: mirror that side
            if((atomFlags[a1Id]&1)!=0 && ((atomFlags[a2Id]&1)==0)) {
                ringMirroring(a1Id, a2Id);
                return;
            } else if((atomFlags[a2Id]&1)!=0 && ((atomFlags[a1Id]&1)==0)) {
                ringMirroring(a2Id, a1Id);
            } else {
                // A nested selection clean is started only when the selection flag is false.
                if(!selection) {
                    if(Debug) {
                        System.err.println(" Creating selection  ");
                    }
                    SelectionMolecule s = new SelectionMolecule();
                    s.add(a1);
                    s.add(a2);

                    int ctablen = ctab[a1Id].length;
                    for(int i=0; i<ctablen; i++) {

                        MolAtom a = m.getAtom(ctab[a1Id][i]);
                        if(!s.contains(a)) {
                            s.add(a);
                        }
                        // The edge index i is paired with ctab[a1Id][i], so ctab lists must follow
                        // the atom's edge order. The a1-a2 bond appears in both loops; contains()
                        // keeps it in the selection only once.
                        CEdge edge = a1.getEdge(i);
                        if(!s.contains(edge)) {
                            s.add(edge);
                        }
                    }
                    int ctab2len = ctab[a2Id].length;
                    for(int i=0; i<ctab2len; i++) {

                        MolAtom a = m.getAtom(ctab[a2Id][i]);
                        if(!s.contains(a)) {
                            s.add(a);
                        }
                        CEdge edge = a2.getEdge(i);
                        if(!s.contains(edge)) {
                            s.add(edge);
                        }
                    }
                    Clean2D cfsm = new Clean2D(s, Debug, curCTStereo);
                    try {
                        cfsm.startClean();
                    } catch (Exception e) {}
                    if(Debug) {
                        System.err.println("End selection clean");
                    }
                }
            }
        } else {
            if(Debug) {
                System.err.println("WARNING: Incomplete EZ specification -- ignored at atoms "+(a1Id+1)+" - "+(a2Id+1));
            }
        }
    }

    // --------- moveToOtherSide-----------
    /**
     *  Moves the terminal atom attached to one atom of a cistrans bond
     *  to the other side, so that the original cistrans configuration
     *  is restored.
     *
     *@param  chainA  The atom that has to be handled before chain rotation
     *@param  Cis     The first atom of the cistans bond
     *@param  Trans   The secend atom of the cistans bond
     *@return         true if the original configuration could be restored
     */
    boolean moveToOtherSide(int chainA,
            int Cis, int Trans) {
        // Places chainA at the desired bond length from Cis, rotated 120 degrees from the Cis to
        // Trans direction. It tries one turn, then the opposite one, and returns true at the first
        // position whose computed stereo matches origStereo2. If neither matches, it returns false
        // and chainA stays at the second position.
        MoleculeGraph m = molfrag;
        MolBond bond2;
        MolAtom cisA, extendA;
        MolAtom C;
        double len = (2*Math.PI)/3d; // rotation angle
        C = m.getAtom(Cis);
        extendA = m.getAtom(chainA);
        cisA = m.getAtom(Trans);
        bond2 = m.getBond(btab[Cis][Trans]);
        MolBond bond3 = m.getBond(btab[chainA][Cis]);
        double cisBondLength = m.getDesiredLength(bond2);

        // When Trans is a ring atom, Cis is moved first. It goes onto the line from the centroid
        // of Trans's other neighbours through Trans, at the desired Cis-Trans length, so the
        // substituent is placed outside the ring.
        if((atomFlags[Trans]&1)!= 0) {
            double mx = 0d;
            double my = 0d;


            int cnt = 0;
            int ctablen = ctab[Trans].length;

            for(int i=0; i<ctablen; i++) {
                int ctaba = ctab[Trans][i];
                if(ctaba!=Cis) {
                    mx += m.getAtom(ctaba).getX();
                    my += m.getAtom(ctaba).getY();
                    cnt++;
                }
            }
            mx = mx/cnt;
            my = my/cnt;

            double dx = cisA.getX()-mx;
            double dy = cisA.getY()-my;
            double length = Math.sqrt(dx*dx+dy*dy);
            C.setXYZ(cisA.getX()+cisBondLength*(dx/length), cisA.getY()+cisBondLength*(dy/length), 0d);

        }

        double C3bondLength = m.getDesiredLength(bond3);
        double diffx = cisA.getX()-C.getX();
        double diffy = cisA.getY()-C.getY();

        double trX, trY;
        double h;

        // This turns (diffx, diffy) clockwise by len. For example, diff (1, 0) becomes (cos 120°,
        // -sin 120°) = (-0.5, -0.866), so extendA lands at C + C3bondLength * (-0.5, -0.866).
        trX = Math.cos(len)*diffx+Math.sin(len)*diffy;
        trY = -Math.sin(len)*diffx+Math.cos(len)*diffy;
        h = Math.sqrt(trX*trX+trY*trY);
        extendA.setXYZ(C.getX()+C3bondLength*(trX/h),C.getY()+C3bondLength*(trY/h),0d);

        if((origStereo2[btab[Cis][Trans]]&0x60)==bond2.calcStereo2()) {
            return true;
        } else {
            trX = Math.cos(-len)*diffx+Math.sin(-len)*diffy;
            trY = -Math.sin(-len)*diffx+Math.cos(-len)*diffy;
            h = Math.sqrt(trX*trX+trY*trY);
            extendA.setXYZ(C.getX()+C3bondLength*(trX/h),C.getY()+C3bondLength*(trY/h),0d);
            if((origStereo2[btab[Cis][Trans]]&0x60)==bond2.calcStereo2()) {
                return true;
            }
        }
        return false;
    }


    /**
     * ringMirroring
     *
     * @param a1Id int
     * @param a2Id int
     */
    void ringMirroring(int a1Id, int a2Id) {
        MoleculeGraph m = molfrag;

        MolAtom a1 = m.getAtom(a1Id);
        MolAtom a2 = m.getAtom(a2Id);

        MoleculeGraph mf = new MoleculeGraph();

        int ctablen = ctab[a1Id].length;
        for(int i=0; i<ctablen; i++) {
            if(ctab[a1Id][i]!=a2Id) {
                selectFragfrom(mf, a1, m.getBond(btab[a1Id][ctab[a1Id][i]]));
            }
        }


        double x0 = a1.getX();
        double y0 = a1.getY();


        double x1 = a2.getX();
        double y1 = a2.getY();

        double nx = x1-x0;
        double ny = y1-y0;


        CTransform3D trans = new CTransform3D();
        trans.setTranslation(-x0, -y0, 0);
        CTransform3D mirror = new CTransform3D();
        mirror.setRotation(nx, ny, 0d, Math.PI);

        mirror.setTranslation(x0, y0, 0);
        mirror.mul(trans);

        mf.transform(mirror);
        // 2D-be veszunk
        int atomCount = mf.getAtomCount();
        for(int i = 0; i<atomCount; i++) {
            mf.getAtom(i).setZ(0d);
        }
    }

    /**
     * reSetToNoParity
     *
     * @param mol MoleculeGraph
     */
    static void reSetToNoParity(MoleculeGraph mol) {

        // bondstereok beallitasa
        int bondCount = mol.getBondCount();
        // Clears the 0x18 bits of every bond, except bonds that have both bits set.
        for(int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if((bond.getFlags()&0x18) != 0x18) {
                bond.setFlags(0, 0x18);
            }
        }
    }

    // --------- findOppSide --------------
    /**
     *  This method finds a bond which is in the opposite side
     *  of the visible atoms.
     *
     *@param  aId       1.atom of the given bond
     *@param  firstB    given bond
     *@return           bond with the second largest angle from the given bond
     */
    MolBond findOppSide(int aId, MolBond firstB) {
        // Each neighbour direction is measured counter-clockwise from firstB and normalized to [0,
        // 2PI), so firstB itself gets 0. The largest angle is removed and the second largest
        // returned. The atom needs at least two neighbours, or the second getMax finds nothing.
        MoleculeGraph m = molfrag;
        MolAtom a = m.getAtom(aId);
        MolAtom other = (MolAtom)firstB.getOtherNode(a);
        int actB = m.indexOf(a);
        double first = Math.atan2(other.getY() - a.getY(), other.getX() - a.getX());
        if(first < 0) {
            first += 2*Math.PI;
        }

        Vector poss = new Vector();

        int ctablen = ctab[actB].length;
        for(int i=0; i<ctablen; i++) {
            Object[] or = new Object[2];
            int bId = ctab[actB][i];
            MolAtom atom = m.getAtom(bId);
            double ang = Math.atan2(atom.getY() - a.getY(), atom.getX() - a.getX());
            if(ang < 0) {
                ang += 2*Math.PI;
            }
            ang = ang - first;
            if(ang < 0) {
                ang += 2*Math.PI;
            }

            Double angle = new Double(ang);

            or[0] = m.getBond(btab[actB][ctab[actB][i]]);
            or[1] = angle;
            poss.addElement(or);
        }

        // removeElement matches the array by identity, so exactly one entry is dropped, even when
        // angles tie.
        poss.removeElement(getMax(poss));

        return(MolBond)getMax(poss)[0];
    }

    // ----------- getMax --------------
    /**
     *  get the Object array with the highest second Object (double)
     *
     *@param  poss  Vector
     *@return       Object array
     */
    Object[] getMax(Vector poss) {
        // -99 lies below any normalized angle, so a non-empty vector always yields an entry. On
        // ties the first entry wins, and an empty vector gives null.
        double val = -99;
        Object[] ret = null;
        int size = poss.size();
        for(int i=0; i<size; i++) {
            double act = ((Double)((Object[])poss.elementAt(i))[1]).doubleValue();
            if(val < act) {
                val = act;
                ret = (Object[])poss.elementAt(i);
            }
        }
        return ret;
    }


    // ------- findChiralBond ---------
    /**
     *  find a Bond with stereo octal flag
     *
     *@param  a  MolAtom for check
     *@return    MolBond null if not exists
     */
    MolBond findChiralBond(MolAtom a) {
        // Returns the first edge with either 0x18 bit set, or null.
        MolBond b;
        int edgeCount = a.getEdgeCount();
        for(int i=0; i<edgeCount; i++) {
            b = (MolBond)a.getEdge(i);
            if((b.getFlags()&0x18) != 0) {
                return b;
            }
        }
        return null;
    }


    /**
     * Calculates the distance of two bonds.
     *
     * @param b1 MolBond
     * @param b2 MolBond
     * @return double
     */
    static double calcDist(MolBond b1, MolBond b2) {
        // Crossing bonds count as distance 0 before any geometry is computed.
        if(crossing(b1,b2)){
            return 0;
        }
        // perpendicular distances of the end points of each bond from the other bond
        double dist = 0;
        double a1x = b1.getAtom1().getX();
        double a2x = b1.getAtom2().getX();
        double a1y = b1.getAtom1().getY();
        double a2y = b1.getAtom2().getY();
        double c1x = b2.getAtom1().getX();
        double c1y = b2.getAtom1().getY();

        // k is the squared length of b1, and l = t/k is where the foot of the perpendicular falls
        // on b1. The distance counts only when 0 <= l <= 1; otherwise 999 marks the pair as
        // unusable. For example, b1 from (0,0) to (2,0) and point (1,1) give k=4, t=2, l=0.5 and
        // dist=1. For a zero-length bond l is NaN, both comparisons fail, and the sentinel is
        // used.
        double k = (a2x - a1x)*(a2x - a1x) + (a2y - a1y)*(a2y - a1y);
        double t = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        double l = t/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        double cmin = dist;
        c1x = b2.getAtom2().getX();
        c1y = b2.getAtom2().getY();
        double d2 = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = d2/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        cmin = Math.min(cmin, dist);
        a1x = b2.getAtom1().getX();
        a2x = b2.getAtom2().getX();
        a1y = b2.getAtom1().getY();
        a2y = b2.getAtom2().getY();

        k = (a2x - a1x)*(a2x - a1x) + (a2y - a1y)*(a2y - a1y);

        c1x = b1.getAtom1().getX();
        c1y = b1.getAtom1().getY();

        t = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = t/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        cmin = Math.min(cmin, dist);
        c1x = b1.getAtom2().getX();
        c1y = b1.getAtom2().getY();
        d2 = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = d2/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }

        cmin = Math.min(cmin, (dist >= 0)&&(dist <= 1) ? dist : 999);
        // Any perpendicular distance that passed the range test is returned here. The code below
        // runs only when every check left the 999 sentinel.
        if(cmin<998){
            return cmin;
        }

        double ax = b1.getAtom1().getX();
        double ay = b1.getAtom1().getY();
        double bx = b1.getAtom2().getX();
        double by = b1.getAtom2().getY();
        double cx = b2.getAtom1().getX();
        double cy = b2.getAtom1().getY();
        double d = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay));
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        double d1 = 0;
        if(l<0){
            d1 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d1 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d1 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        cx = b2.getAtom2().getX();
        cy = b2.getAtom2().getY();
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        d2 = 0;
        if(l<0){
            d2 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d2 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d2 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        d1 = Math.min(Math.abs(d1), Math.abs(d2));

        ax = b2.getAtom1().getX();
        ay = b2.getAtom1().getY();
        bx = b2.getAtom2().getX();
        by = b2.getAtom2().getY();
        cx = b1.getAtom1().getX();
        cy = b1.getAtom1().getY();
        d = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay));
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        d2 = 0;
        if(l<0){
            d2 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d2 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d2 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        cx = b1.getAtom2().getX();
        cy = b1.getAtom2().getY();
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        double d3 = 0;
        if(l<0){
            d3 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d3 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d3 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        d2 = Math.min(Math.abs(d2), Math.abs(d3));
        return Math.min(Math.abs(d1),Math.abs(d2));
    }

    static boolean crossing(MolBond b1, MolBond b2) {
        double toolerance = 0.01;

        MolAtom b1a1 = b1.getAtom1();
        MolAtom b1a2 = b1.getAtom2();
        MolAtom b2a1 = b2.getAtom1();
        MolAtom b2a2 = b2.getAtom2();
        double b1x1 = b1a1.getX();
        double b1x2 = b1a2.getX();
        double b1y1 = b1a1.getY();
        double b1y2 = b1a2.getY();
        double b2x1 = b2a1.getX();
        double b2x2 = b2a2.getX();
        double b2y1 = b2a1.getY();
        double b2y2 = b2a2.getY();
        double z1 = b1x1;
        double v1 = b1x2;
        if (b1x2 < b1x1) {
            z1 = b1x2;
            v1 = b1x1;
        }
        double z2 = b2x1;
        double v2 = b2x2;
        if (b2x2 < b2x1) {
            z2 = b2x2;
            v2 = b2x1;
        }
        // Bonds whose x or y ranges do not overlap cannot cross, so the line intersection is
        // skipped.
        if (overlap(z1, v1, z2, v2) == false) {
            return false;
        }
        double zy1 = b1y1;
        double vy1 = b1y2;
        if (b1y2 < b1y1) {
            zy1 = b1y2;
            vy1 = b1y1;
        }
        double zy2 = b2y1;
        double vy2 = b2y2;
        if (b2y2 < b2y1) {
            zy2 = b2y2;
            vy2 = b2y1;
        }
        if (overlap(zy1, vy1, zy2, vy2) == false) {
            return false;
        }
        double my1 = b1x2 - b1x1;
        double mx1 = b2x2 - b2x1;
        double nv = b1y2 - b1y1;
        double b = b2y2 - b2y1;
        double d = nv / my1;
        double dd = b / mx1;
        double mx = 0.0;
        // d and dd are used only when neither bond is vertical. Parallel bonds with equal slope
        // make d - dd zero, so x0 is infinite or NaN and the range test below fails. If both bonds
        // are vertical the second assignment wins and mx is b2x1.
        if (my1 != 0.0 && mx1 != 0.0) {
            // x coordinate of the intersection of the two lines
            double x0 = ((b1x1 * d) - (b2x1 * dd) + b2y1 - b1y1) / (d - dd);
            mx = x0;
        } else {
            if (my1 == 0.0) {
                mx = b1x2;
            }
            if (mx1 == 0.0) {
                mx = b2x1;
            }
        }
        // The intersection x must fall inside both x ranges, widened by the tolerance so that
        // touching ends count as crossing.
        if ((mx >= z1 - toolerance) && (mx <= v1 + toolerance) && (mx >= z2 - toolerance) && (mx <= v2 + toolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Closed-interval overlap test that expects x1 <= v1 and x2 <= v2. Shared endpoints count as
     * overlapping.
     */
    static boolean overlap(double x1, double v1, double x2, double v2) {
        if (x1 <= x2) {
            if (v1 >= x2) {
                return true;
            }
        } else {
            if (x1 <= v2) {
                return true;
            }
        }
        return false;
    }

    // returns {minX, maxX, minY, maxY}
    static double[] XYminmax(MoleculeGraph graph) {
        // An empty graph leaves min at Double.MAX_VALUE and max at -Double.MAX_VALUE, so min >
        // max. The array version returns the same for an empty array or when every graph is empty.
        int atomCount = graph.getAtomCount();
        double[] minmax = new double[4];
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < atomCount; i++) {
            if (graph.getAtom(i).getX() < minX) {
                minX = graph.getAtom(i).getX();
            }
            if (graph.getAtom(i).getX() > maxX) {
                maxX = graph.getAtom(i).getX();
            }
            if (graph.getAtom(i).getY() < minY) {
                minY = graph.getAtom(i).getY();
            }
            if (graph.getAtom(i).getY() > maxY) {
                maxY = graph.getAtom(i).getY();
            }
        }
        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        return minmax;
    }

    static double[] XYminmax(MoleculeGraph[] graphs) {
        double[] minmax = new double[4];
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (MoleculeGraph graph : graphs) {
            double[] part = XYminmax(graph);
            minX = minX > part[0] ? part[0] : minX;
            maxX = maxX < part[1] ? part[1] : maxX;
            minY = minY > part[2] ? part[2] : minY;
            maxY = maxY < part[3] ? part[3] : maxY;
        }
        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        return minmax;
    }

    void setRingsForOpt() {
        MoleculeGraph molfrag = this.molfrag;
        if (rings.length > 0) {
            donerings = new boolean[rings.length];
            commAt = calcNumberOfCommonAtoms(rings, ringBitset);
            int rn = rings.length;
            for (int r = 0; r < rn; r++) {
                ringPool.addElement(new Integer(r));
            }
            Object[] next = findNextRing(ringPool);
            ringPool.removeAllElements();
            while (true) {
                // Reference comparison: the end marker must be the same interned "e" literal,
                // because an equal but separately built string would not match.
                if (next[0] == "e") {
                    next[1] = newRing.elementAt(0);
                    int ringIndex = (Integer) newRing.elementAt(0);
                    MolAtom[] atoms = rings[ringIndex];
                    ringForOpt[ringIndex] = true;
                    newRing.removeElementAt(0);
                }
                int nextLength = next.length;
                for (int k = 1; k < nextLength; k++) {
                    // Collect the chosen rings and every ring sharing at least one atom with them,
                    // without duplicates.
                    if (!containsRingPool((Integer) next[k])) {
                        ringPool.addElement(next[k]);
                    }
                    for (int r = 0; r < rn; r++) {
                        if (commAt[((Integer) next[k]).intValue()][r] > 0 && !containsRingPool(r)) {
                            ringPool.addElement(new Integer(r));
                        }
                    }
                }
                for (int k = 1; k < nextLength; k++) {
                    donerings[((Integer) next[k]).intValue()] = true;
                }
                next = findNextRing(ringPool);
                if (next[0] != "e") {
                    for (int k = 1; k < next.length; k++) {
                        Integer ring = (Integer) next[k];
                        if (newRing.contains(ring)) {
                            newRing.removeElement(ring);
                        }
                    }
                }
                if (next[0] == "e") {
                    slice(ringPool);
                    while (startPoints.size() > 0) {
                        MolAtom atom = (MolAtom) startPoints.elementAt(0);
                        MolBond bond = (MolBond) brokenEdges.elementAt(0);
                        findRings(molfrag.indexOf(atom), bond);
                        startPoints.removeElementAt(0);
                        brokenEdges.removeElementAt(0);
                    }
                    setOneRing(ringPool);
                    ringPool.removeAllElements();
                    // The loop ends only here, after an end marker, once newRing has been emptied.
                    if (newRing.size() <= 0) {
                        return;
                    }
                }
            }
        }
    }

    void findRings(int atomIndex, MolBond from) {
        MoleculeGraph molfrag = this.molfrag;
        // Walks away from the bond it came in by; an atom with bit 1 of atomFlags set is handed to
        // findRingContains instead of being walked past.
        if ((atomFlags[atomIndex] & 1) == 0) {
            int nn = ctab[atomIndex].length;
            for (int k = 0; k < nn; k++) {
                int neighbour = ctab[atomIndex][k];
                MolBond bond = molfrag.getBond(btab[atomIndex][neighbour]);
                if (bond != from) {
                    findRings(neighbour, bond);
                }
            }
        } else {
            findRingContains(atomIndex, from);
        }
    }

    /**
     * Returns the ring ids listed for both atoms of root, in the order of the first atom's list;
     * empty if the two atoms share no ring.
     */
    int[] findRing(MolBond root) {
        MoleculeGraph molfrag = this.molfrag;
        int ha1 = molfrag.indexOf(root.getNode1());
        int ha2 = molfrag.indexOf(root.getNode2());
        int[] ring1 = atomInRing[ha1];
        int[] ring2 = atomInRing[ha2];
        int[] common = new int[0];
        for (int id : ring1) {
            if (contains(ring2, id)) {
                int[] nua = new int[common.length + 1];
                System.arraycopy(common, 0, nua, 0, common.length);
                nua[nua.length - 1] = id;
                common = nua;
            }
        }
        return common;
    }

    void findMin(long start) {
        MoleculeGraph molfrag = this.molfrag;
        int n = molfrag.getAtomCount();
        double delta = 1.54e-10;
        double[] coord = new double[2 * n];
        double[] dy = new double[coord.length];
        eP1 = new int[molfrag.getBondCount()];
        eP2 = new int[molfrag.getBondCount()];
        // Bond endpoints are cached as atom indices so f does not look them up on every
        // evaluation. f pairs eP1[i] with getBond(i), so the bond order must not change in
        // between.
        for (int a = 0; a < molfrag.getBondCount(); a++) {
            MolBond bond = molfrag.getBond(a);
            eP1[a] = molfrag.indexOf(bond.getNode1());
            eP2[a] = molfrag.indexOf(bond.getNode2());
        }
        int rr = 0;
        int rn = rings.length;
        for (int r = 0; r < rn; r++) {
            MolAtom[] ra = rings[r];
            // Circumradius of a regular polygon whose sides are 2 * 0.77 = 1.54 long. For a
            // six-membered ring sin(PI / 6) = 0.5 gives 1.54, and for three atoms it is about
            // 0.889. idealR is indexed like rings.
            double r_radius = 0.77 / Math.sin(Math.PI / ra.length);

            idealR[rr] = r_radius;
            rr++;
        }
        int[] iter = new int[1];
        iter[0] = 0;
        int ncoord = 0;
        // Coordinates are packed as x0, y0, x1, y1, ... in atom index order; f and the write-back
        // below rely on that layout.
        for (int a = 0; a < n; a++) {
            coord[ncoord++] = molfrag.getAtom(a).getX();
            coord[ncoord++] = molfrag.getAtom(a).getY();
        }

        frprmin(coord, delta, iter, dy, start);
        int nextembeddedIndex = 0;
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so x is read before y.
            molfrag.getAtom(i).setXY(coord[nextembeddedIndex++], coord[nextembeddedIndex++]);
        }
    }

    // conjugate gradient minimization of f, limited by iteration count and time
    double frprmin(double[] p, double delta, int[] iter, double[] gradient, long start) {
        double ftol = 1.54e-10;
        double fret = 0.0;
        double fp = f(p);
        int n = p.length;
        double[] g = new double[n];
        double[] h = new double[n];
        double[] xi = new double[n];

        xi = df(p, gradient);

        for (int j = 0; j < n; j++) {
            g[j] = -xi[j];
            h[j] = g[j];
            xi[j] = h[j];
        }

        for (int its = 0; its < ITMAX_frprmin; its++) {
            if (Time_Check) {
                long actual = System.currentTimeMillis();
                // Once more than Time_Limit ms have passed, its is pushed to ITMAX_frprmin, but
                // the rest of this pass still runs, so one more line minimization happens before
                // the loop exits.
                if ((actual - Time_Limit) > start) {
                    its = ITMAX_frprmin;
                    if (Debug) {
                        System.err.println("Time limit reached in Optimization.");
                    }
                }
            }
            iter[0] = its;
            fret = linmin(p, xi);
            // Stop when the relative change in f over the line search is below delta.
            if (2.0 * Math.abs(fret - fp) < delta * (Math.abs(fret) + Math.abs(fp) + ftol)) {
                return fret;
            }
            fp = f(p);
            Arrays.fill(gradient, 0.0);
            xi = df(p, gradient);
            double gg = 0.0;
            double dgg = 0.0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                // Polak-Ribiere numerator: (new gradient - old gradient) . new gradient, since g
                // holds the negated old gradient.
                dgg += (xi[j] + g[j]) * xi[j];
            }
            // A zero gradient means p is already a stationary point.
            if (gg == 0.0) {
                return fret;
            }
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        if (Debug) {
            System.err.println(" Iteration limit reached in frprmn");
        }
        return fret;
    }

    double linmin(double[] p, double[] xi) {
        double tol = 3.08e-10;
        double xx = 0.0;
        int n = p.length;
        double[] p0 = new double[n];
        double[] p1 = new double[n];
        for (int j = 0; j < n; j++) {
            p0[j] = p[j];
            p1[j] = xi[j];
        }
        double[] ax = new double[3];
        double[] fx = new double[3];
        double[] x = new double[2];
        ax[0] = 0.0;
        // Initial trial step of 1.54 along xi; x[1] is the fractional tolerance brent reads.
        ax[1] = 1.54;
        x[0] = 0.0;
        x[1] = tol;
        mnbrak(ax, fx, p0, p1);
        double fret = brent(ax, x, p0, p1);
        for (int j = 0; j < n; j++) {
            // x[0] is the step brent found, so xi becomes the actual displacement applied to p.
            xi[j] *= x[0];
            p[j] += xi[j];
        }
        return fret;
    }

    double f1dim(double x, double[] p0, double[] p1) {
        int n = p0.length;
        double[] pt = new double[n];
        for (int j = 0; j < n; j++) {
            pt[j] = p0[j] + x * p1[j];
        }
        return f(pt);
    }

    // brackets a minimum of f along the line p0 + x * p1
    void mnbrak(double[] ax, double[] fa, double[] p0, double[] p1) {
        double gold = 1.618034;
        int glimit = 100;
        double tiny = 1e-20;
        double x;
        double ulim, u, fu;

        fa[0] = f1dim(ax[0], p0, p1);
        fa[1] = f1dim(ax[1], p0, p1);

        // Swap so that the search runs downhill from ax[0] to ax[1].
        if (fa[1] > fa[0]) {
            x = ax[0];
            ax[0] = ax[1];
            ax[1] = x;
            x = fa[1];
            fa[1] = fa[0];
            fa[0] = x;
        }
        ax[2] = ax[1] + gold * (ax[1] - ax[0]);
        fa[2] = f1dim(ax[2], p0, p1);
        // Runs until fa[1] <= fa[2], leaving ax[1] no higher than either end; there is no cap on
        // the number of steps.
        while (fa[1] > fa[2]) {
            double r = (ax[1] - ax[0]) * (fa[1] - fa[2]);
            double q = (ax[1] - ax[2]) * (fa[1] - fa[0]);
            // tiny keeps the denominator away from zero when the parabola degenerates, while sign
            // keeps the direction of q - r.
            u = ax[1] - ((ax[1] - ax[2]) * q - (ax[1] - ax[0]) * r) /
                    (2.0 * sign(Math.max(Math.abs(q - r), tiny), q - r));
            // Parabolic steps may reach at most glimit times the current interval beyond ax[2].
            ulim = ax[1] + glimit * (ax[2] - ax[1]);

            if ((ax[1] - u) * (u - ax[2]) > 0) {
                fu = f1dim(u, p0, p1);
                if (fu < fa[2]) {
                    ax[0] = ax[1];
                    ax[1] = u;
                    fa[0] = fa[1];
                    fa[1] = fu;
                    return;
                } else if (fu > fa[1]) {
                    ax[2] = u;
                    fa[2] = fu;
                    return;
                }
                u = ax[2] + gold * (ax[2] - ax[1]);
                fu = f1dim(u, p0, p1);
            } else if ((ax[2] - u) * (u - ulim) > 0) {
                fu = f1dim(u, p0, p1);
                if (fu < fa[2]) {
                    ax[1] = ax[2];
                    ax[2] = u;
                    u = ax[2] + gold * (ax[2] - ax[1]);
                    fa[1] = fa[2];
                    fa[2] = fu;
                    fu = f1dim(u, p0, p1);
                }
            } else if ((u - ulim) * (ulim - ax[2]) >= 0) {
                u = ulim;
                fu = f1dim(u, p0, p1);
            } else {
                u = ax[2] + gold * (ax[2] - ax[1]);
                fu = f1dim(u, p0, p1);
            }
            ax[0] = ax[1];
            ax[1] = ax[2];
            ax[2] = u;
            fa[0] = fa[1];
            fa[1] = fa[2];
            fa[2] = fu;
        }
    }

    /**
     * |a| with the sign of b, where zero counts as positive: sign(3, -0.5) is -3.
     */
    static double sign(double a, double b) {
        return b >= 0 ? Math.abs(a) : -Math.abs(a);
    }

    // Brent's line minimization; x[1] holds the tolerance, the minimum is returned in x[0]
    double brent(double[] ax, double[] x, double[] p0, double[] p1) {
        int ITMAX = ITMAX_brent;
        double tol = 1e-10;
        // Golden section fraction (3 - sqrt 5) / 2, used whenever a parabolic step is rejected.
        double cgold = 0.381966;
        double a, b, etemp, fu, fv, fw, fx;
        double p, q, r, tol1, tol2, u, v, w, xm, xcur;
        double d = 0.0;
        double e = 0.0;

        a = ((ax[0] < ax[2]) ? ax[0] : ax[2]);
        b = ((ax[0] > ax[2]) ? ax[0] : ax[2]);
        xcur = ax[1];
        v = w = xcur;
        fx = f1dim(xcur, p0, p1);
        fv = fw = fx;

        for (int iter = 0; iter < ITMAX; iter++) {
            xm = 0.5 * (a + b);
            // The tolerance is relative to |xcur| plus the absolute tol, so a minimum at zero
            // still terminates.
            tol2 = 2.0 * (tol1 = x[1] * Math.abs(xcur) + tol);
            if (Math.abs(xcur - xm) <= (tol2 - 0.5 * (b - a))) {
                x[0] = xcur;
                return fx;
            }
            if (Math.abs(e) > tol1) {

                r = (xcur - w) * (fx - fv);
                q = (xcur - v) * (fx - fw);
                p = (xcur - v) * q - (xcur - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) {
                    p = -p;
                }
                q = Math.abs(q);
                etemp = e;
                e = d;
                // The parabolic step is accepted only if it lands inside (a, b) and moves less
                // than half the step before last. Otherwise it falls back to golden section into
                // the larger segment.
                if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - xcur) || p >= q * (b - xcur)) {
                    e = (xcur >= xm ? a - xcur : b - xcur);
                    d = cgold * e;
                } else {
                    d = p / q;
                    u = xcur + d;
                    if (u - a < tol2 || b - u < tol2) {
                        d = sign(tol1, xm - xcur);
                    }
                }
            } else {
                e = (xcur >= xm ? a - xcur : b - xcur);
                d = cgold * e;
            }
            // Never evaluate closer than tol1 to xcur.
            u = (Math.abs(d) >= tol1 ? xcur + d : xcur + sign(tol1, d));
            fu = f1dim(u, p0, p1);
            if (fu <= fx) {
                if (u >= xcur) {
                    a = xcur;
                } else {
                    b = xcur;
                }
                v = w;
                w = xcur;
                xcur = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } else {
                if (u < xcur) {
                    a = u;
                } else {
                    b = u;
                }
                if (fu <= fw || w == xcur) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } else if (fu <= fv || v == xcur || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }

        // After ITMAX_brent iterations the best point so far is returned.
        x[0] = xcur;
        if (Debug) {
            System.err.println("Iteration limit reached in brent");
        }
        return fx;

    }

    // energy: bond length, non-bonded repulsion, ring shape and added hydrogen terms
    double f(double[] coord) {
        MoleculeGraph molfrag = this.molfrag;
        double fbs = 0.0;
        double fcy = 0.0;
        double ri = 0.0;
        double vii = 0.0;
        double vi = 0.0;
        double vt = 0.0;

        for (int i = 0, l = eP1.length; i < l; i++) {
            double dx = coord[(eP1[i] * 2)] - coord[(eP2[i] * 2)];
            dx *= dx;
            double dy = coord[((eP1[i] * 2) + 1)] - coord[((eP2[i] * 2) + 1)];
            dy *= dy;
            double desiredLength = molfrag.getDesiredLength(molfrag.getBond(i));
            double vc = Math.sqrt(dx + dy) - desiredLength;
            fbs += vc * vc;
        }
        // Bond length deviations from getDesiredLength are squared and weighted by 50.
        fbs *= 50;
        // coord holds the real atoms first, then addedHforCOS hydrogens, then addedHforTC
        // hydrogens; nh1 and nh2 are where those two groups start.
        int nh1 = coord.length / 2 - addedHforCOS - addedHforTC;
        int nh2 = coord.length / 2 - addedHforTC;
        for (int a = 0; a < nh1; a++) {
            for (int b = (a + 1); b < nh1; b++) {
                // Only pairs with no bond between them (negative btab entry) that share no ring
                // are repelled.
                if (btab[a][b] < 0 && sameRing(a, b) == false) {
                    double dx = coord[(a * 2)] - coord[(b * 2)];
                    double dy = coord[((a * 2) + 1)] - coord[((b * 2) + 1)];
                    double vci = dx * dx + dy * dy;
                    // distLimit is compared with the squared distance. A pair 0.5 apart gives vci
                    // = 0.25 and adds 4, which becomes 12 after the weight below.
                    if (vci < distLimit) {
                        fcy += 1 / vci;
                    }
                }
            }
        }
        fcy *= 3.0;
        // Ring term: each ring atom's distance from the ring centroid is pulled towards idealR.
        // Rings marked in ringForOpt weigh 200, others 50. Element i of ringForOptNu gives the
        // coordinate indices of ring i's atoms.
        if (calcRings) {
            int cc = 0;
            int rN = rings.length;
            for (int i = 0; i < rN; i++) {
                MolAtom[] atoms = rings[i];
                int mol = atoms.length;
                int[] matrix = (int[]) ringForOptNu.elementAt(cc);
                double x = 0.0;
                double y = 0.0;
                for (int a = 0; a < mol; a++) {
                    int atDx = matrix[a];
                    x += coord[(atDx * 2)];
                    y += coord[(atDx * 2) + 1];
                }
                centersX[cc] = x / rings[i].length;
                centersY[cc] = y / rings[i].length;
                cc++;
            }

            int c = 0;
            for (int i = 0; i < rN; i++) {
                ri = 0.0;
                MolAtom[] atoms = rings[i];
                int[] matrix = (int[]) ringForOptNu.elementAt(c);
                int mol = atoms.length;
                for (int a = 0; a < mol; a++) {
                    int atDx = matrix[a];
                    double xc1 = coord[(atDx * 2)] - centersX[c];
                    double xc2 = coord[(atDx * 2) + 1] - centersY[c];
                    double wt = Math.sqrt(xc1 * xc1 + xc2 * xc2) - idealR[c];
                    ri += wt * wt;
                }
                if (ringForOpt[i] == true) {
                    vii += ri * 200.0;
                } else {
                    vii += ri * 50.0;
                }
                c++;
            }
        }
        // Added hydrogens are pushed away from the atoms listed for them in neighBours, whose rows
        // count from the start of each hydrogen group.
        for (int a = nh1; a < nh2; a++) {
            for (int b = 0; b < neighBours[a - nh1].length; b++) {
                int j = neighBours[a - nh1][b];
                double px1 = coord[(a * 2)] - coord[(j * 2)];
                double px2 = coord[((a * 2) + 1)] - coord[(j * 2) + 1];
                double vci = px1 * px1 + px2 * px2;
                if (vci < distLimit) {
                    vi += 1 / vci;
                }
            }
        }
        vi *= 10.0;
        for (int a = nh2, j = coord.length / 2; a < j; a++) {
            for (int b = 0; b < neighBours[a - nh2].length; b++) {
                int c = neighBours[a - nh2][b];
                double px1 = coord[(a * 2)] - coord[(c * 2)];
                double px2 = coord[((a * 2) + 1)] - coord[(c * 2) + 1];
                double vci = px1 * px1 + px2 * px2;
                if (vci < distLimit) {
                    vt += 1 / vci;
                }
            }
        }
        return fbs + fcy + vii + vi + vt * 10.0;
    }

    /**
     * Adds this layout's energy gradient into the given array and returns it. Atom i sits at
     * args[2i], args[2i+1]. Terms are added to what is already in gradient, so the caller must
     * clear it first.
     */
    double[] df(double[] args, double[] gradient) {
        MoleculeGraph moleculeGraph = this.molfrag;
        double constant = 100.0d;
        // Bond i is taken as getBond(i), so eP1 and eP2 must list bond end atoms in the graph's
        // bond order.
        int length = this.eP1.length;
        // bond stretching terms
        for (int i = 0; i < length; i++) {
            double dx = args[this.eP1[i] * 2] - args[this.eP2[i] * 2];
            double dx2 = dx * dx;
            double dy = args[(this.eP1[i] * 2) + 1] - args[(this.eP2[i] * 2) + 1];
            double distance = Math.sqrt(dx2 + (dy * dy));
            // Gradient of 50*(r - r0)^2. For example, r = 1.2 and r0 = 1.0 give a factor of 100 *
            // 0.2 / 1.2 ≈ 16.7 per unit of dx.
            double factor = constant * (distance - moleculeGraph.getDesiredLength(moleculeGraph.getBond(i))) * (1.0d / distance);
            double forceX = factor * dx;
            double forceY = factor * dy;
            gradient[this.eP1[i] * 2] = gradient[this.eP1[i] * 2] + forceX;
            int y1Index = (this.eP1[i] * 2) + 1;
            gradient[y1Index] = gradient[y1Index] + forceY;
            gradient[this.eP2[i] * 2] = gradient[this.eP2[i] * 2] - forceX;
            int y2Index = (this.eP2[i] * 2) + 1;
            gradient[y2Index] = gradient[y2Index] - forceY;
        }
        // args holds the original atoms first, then the addHforCOS hydrogens, then the cis/trans
        // hydrogens. These counts split it at heavyCount and cosEnd, so both add methods must run
        // in that order.
        int heavyCount = (args.length / 2) - this.addedHforCOS - this.addedHforTC;
        int cosEnd = (args.length / 2) - this.addedHforTC;
        int a = 0;
        double repulsion = -6.0d;
        // repulsion between non-bonded original atoms
        while (a < heavyCount) {
            for (int b = a + 1; b < heavyCount; b++) {
                // Only pairs with a negative btab entry take part, and only when sameRing does not
                // exclude them.
                if (this.btab[a][b] < 0 && !sameRing(a, b)) {
                    double dx = args[a * 2] - args[b * 2];
                    double dy = args[(a * 2) + 1] - args[(b * 2) + 1];
                    double distSq = (dx * dx) + (dy * dy);
                    // distSq is a squared length, so distLimit is compared as a squared distance
                    // too.
                    if (distSq < this.distLimit) {
                        // -6/r^4 times (dx, dy) is the gradient of 3/r^2, which pushes the two
                        // atoms apart.
                        double factor = repulsion / (distSq * distSq);
                        double forceX = factor * dx;
                        double forceY = factor * dy;
                        gradient[a * 2] = gradient[a * 2] + forceX;
                        int ayIndex = (a * 2) + 1;
                        gradient[ayIndex] = gradient[ayIndex] + forceY;
                        gradient[b * 2] = gradient[b * 2] - forceX;
                        int byIndex = (b * 2) + 1;
                        gradient[byIndex] = gradient[byIndex] - forceY;
                    }
                }
            }
            a++;
        }
        // The ring term pulls each ring atom toward distance idealR from a ring centre. The centre
        // is held fixed and is not taken from args.
        if (this.calcRings) {
            int ringIndex = 0;
            int ringCount = this.rings.length;
            for (int r = 0; r < ringCount; r++) {
                // Example: a six-membered ring marked in ringForOpt gets 400 * 5/6 ≈ 333.3. An
                // unmarked one gets 100 * 5/6 ≈ 83.3.
                double weight = this.ringForOpt[r] ? 400.0d : 100.0d;
                MolAtom[] ringAtoms = this.rings[r];
                int ringSize = ringAtoms.length;
                // ringIndex always equals r here. The index array for the ring must have at least
                // as many entries as the ring has atoms.
                int[] atomIndexes = (int[]) this.ringForOptNu.elementAt(ringIndex);
                double scaled = (weight * (this.rings[r].length - 1)) / this.rings[r].length;
                for (int k = 0; k < ringSize; k++) {
                    int atomIndex = atomIndexes[k];
                    double dx = args[atomIndex * 2] - this.centersX[ringIndex];
                    double dy = args[(atomIndex * 2) + 1] - this.centersY[ringIndex];
                    double radius = Math.sqrt((dx * dx) + (dy * dy));
                    double factor = (scaled * (radius - this.idealR[ringIndex])) / radius;
                    gradient[atomIndex * 2] = gradient[atomIndex * 2] + (factor * dx);
                    int yIndex = (atomIndex * 2) + 1;
                    gradient[yIndex] = gradient[yIndex] + (factor * dy);
                }
                ringIndex++;
            }
        }
        double cosRepulsion = -20.0d;
        int h = heavyCount;
        // repulsion of hydrogens added by addHforCOS
        while (h < cosEnd) {
            // Each added hydrogen repels only the atoms in its neighBours row, not every atom.
            for (int k = 0; k < this.neighBours[h - heavyCount].length; k++) {
                int other = this.neighBours[h - heavyCount][k];
                double dx = args[h * 2] - args[other * 2];
                double dy = args[(h * 2) + 1] - args[(other * 2) + 1];
                double distSq = (dx * dx) + (dy * dy);
                if (distSq < this.distLimit) {
                    double factor = cosRepulsion / (distSq * distSq);
                    double forceX = factor * dx;
                    double forceY = factor * dy;
                    gradient[h * 2] = gradient[h * 2] + forceX;
                    int hyIndex = (h * 2) + 1;
                    gradient[hyIndex] = gradient[hyIndex] + forceY;
                    gradient[other * 2] = gradient[other * 2] - forceX;
                    int oyIndex = (other * 2) + 1;
                    gradient[oyIndex] = gradient[oyIndex] - forceY;
                }
            }
            h++;
        }
        double tcRepulsion = -20.0d;
        // repulsion of hydrogens added for cis/trans bonds
        for (int t = cosEnd; t < args.length / 2; t++) {
            for (int k = 0; k < this.neighBours[t - cosEnd].length; k++) {
                int other = this.neighBours[t - cosEnd][k];
                double dx = args[t * 2] - args[other * 2];
                double dy = args[(t * 2) + 1] - args[(other * 2) + 1];
                double distSq = (dx * dx) + (dy * dy);
                if (distSq < this.distLimit) {
                    double factor = tcRepulsion / (distSq * distSq);
                    double forceX = factor * dx;
                    double forceY = factor * dy;
                    gradient[t * 2] = gradient[t * 2] + forceX;
                    int tyIndex = (t * 2) + 1;
                    gradient[tyIndex] = gradient[tyIndex] + forceY;
                    gradient[other * 2] = gradient[other * 2] - forceX;
                    int oyIndex = (other * 2) + 1;
                    gradient[oyIndex] = gradient[oyIndex] - forceY;
                }
            }
        }
        return gradient;
    }

    /**
     * True when some ring index listed for the first atom is also listed for the second.
     */
    boolean sameRing(MolAtom atom1, MolAtom atom2) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int index1 = moleculeGraph.indexOf(atom1);
        int index2 = moleculeGraph.indexOf(atom2);
        int length = this.atomInRing[index1].length;
        for (int i = 0; i < length; i++) {
            if (contains(this.atomInRing[index2], this.atomInRing[index1][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs can only be excluded when ring terms are off and the first atom has more than six
     * entries in atomInRing. Otherwise this is always false.
     */
    boolean sameRing(int a, int b) {
        if (!this.calcRings) {
            if (this.atomInRing[a].length <= 6) {
                return false;
            }
            int length = this.atomInRing[a].length;
            for (int k = 0; k < length; k++) {
                if (contains(this.atomInRing[b], this.atomInRing[a][k])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives one explicit hydrogen to each two-connected O, S or implicitly hydrogenated atom whose
     * flag bit 1 is clear. Returns the number added, which is the count removeH later needs.
     */
    int addHforCOS() {
        MoleculeGraph moleculeGraph = this.molfrag;
        int added = 0;
        int atomCount = moleculeGraph.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = moleculeGraph.getAtom(atomIndex);
            // The parenthesised O/S/implicit-H test is combined with both the edge count and the
            // flag test.
            if (((atom.getAtno() == 8 || atom.getAtno() == 16) || atom.getImplicitHcount() > 0) && atom.getEdgeCount() == 2 && (this.atomFlags[atomIndex] & 1) == 0) {
                hydr2d(moleculeGraph, atom, 1, 1.0d);
                atom.setImplicitHcount(0);
                atom.valenceCheck();
                added++;
            }
        }
        int[][] newNeighbours = neighBours == null ? new int[added][] : new int[added + neighBours.length][];
        if (neighBours != null) {
            System.arraycopy(neighBours, 0, newNeighbours, 0, neighBours.length);
        }
        int atomCount2 = moleculeGraph.getAtomCount();
        // The new hydrogens occupy indices atomCount to atomCount2 - 1. Each one takes its
        // parent's ctab row without itself as its neighbour list.
        for (int hIndex = atomCount; hIndex < atomCount2; hIndex++) {
            MolAtom hydrogen = moleculeGraph.getAtom(hIndex);
            MolAtom parent = (MolAtom) ((MolBond) hydrogen.getEdge(0)).getOtherNode(hydrogen);
            int parentIndex = moleculeGraph.indexOf(parent);
            int[] neighbours = new int[this.ctab[parentIndex].length];
            int count = 0;
            for (int k = 0; k < neighbours.length; k++) {
                int neighbour = this.ctab[parentIndex][k];
                if (hIndex != neighbour) {
                    neighbours[count++] = neighbour;
                }
            }
            System.arraycopy(neighbours, 0, neighbours, 0, count);
            newNeighbours[hIndex - atomCount] = neighbours;
        }
        this.neighBours = newNeighbours;
        return added;
    }

    /**
     * Entries of both vectors are {bond index, ring index}. The first vector gets trans hydrogens
     * and the second gets cis. The ring of each entry is taken out of the 400-weight ring term.
     */
    int addH(Vector transBonds, Vector cisBonds) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int added = 0;
        int atomCount = moleculeGraph.getAtomCount();
        int size = transBonds.size();
        for (int k = 0; k < size; k++) {
            int[] entry = (int[]) transBonds.elementAt(k);
            this.ringForOpt[entry[1]] = false;
            added += addTransH(moleculeGraph.getBond(entry[0]));
        }
        int size2 = cisBonds.size();
        for (int k = 0; k < size2; k++) {
            int[] entry = (int[]) cisBonds.elementAt(k);
            this.ringForOpt[entry[1]] = false;
            added += addCisH(moleculeGraph.getBond(entry[0]));
        }
        int[][] newNeighbours = this.neighBours == null ? new int[added][] : new int[added + this.neighBours.length][];
        if (this.neighBours != null) {
            System.arraycopy(this.neighBours, 0, newNeighbours, 0, this.neighBours.length);
        }
        int atomCount2 = moleculeGraph.getAtomCount();
        for (int hIndex = atomCount; hIndex < atomCount2; hIndex++) {
            MolAtom hydrogen = moleculeGraph.getAtom(hIndex);
            MolAtom parent = (MolAtom) ((MolBond) hydrogen.getEdge(0)).getOtherNode(hydrogen);
            int parentIndex = moleculeGraph.indexOf(parent);
            int[] neighbours = new int[this.ctab[parentIndex].length];
            int count = 0;
            for (int k = 0; k < neighbours.length; k++) {
                int neighbour = this.ctab[parentIndex][k];
                if (hIndex != neighbour) {
                    neighbours[count++] = neighbour;
                }
            }
            System.arraycopy(neighbours, 0, neighbours, 0, count);
            newNeighbours[hIndex - atomCount] = neighbours;
        }
        this.neighBours = newNeighbours;
        return added;
    }

    /**
     * Both atoms two-connected: each gets a hydrogen a third of the bond inward and a third of it
     * sideways, on the same side. Example: atoms at (0,0) and (3,0) give hydrogens at (1,-1) and
     * (2,-1).
     */
    int addCisH(MolBond bond) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int divisor = 3 * 1;
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double x = (atom1.getX() - atom2.getX()) / divisor;
            double y = (atom1.getY() - atom2.getY()) / divisor;
            double x2 = (atom1.getX() - x) - y;
            double y2 = (atom1.getY() - y) + x;
            MolAtom hydrogen1 = new MolAtom(1, x2, y2, 0.0d);
            moleculeGraph.add(hydrogen1);
            moleculeGraph.add(new MolBond(atom1, hydrogen1, 1));
            double x3 = (atom2.getX() + x) - y;
            double y3 = (atom2.getY() + y) + x;
            MolAtom hydrogen2 = new MolAtom(1, x3, y3, 0.0d);
            moleculeGraph.add(hydrogen2);
            moleculeGraph.add(new MolBond(atom2, hydrogen2, 1));
            return 2;
        }
        // Returns 0 when neither end is two-connected, since both ends already have other
        // substituents.
        if (atom1.getEdgeCount() != 2 && atom2.getEdgeCount() != 2) {
            return 0;
        }
        MolAtom atom = atom1.getEdgeCount() == 2 ? atom1 : atom2;
        MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
        MolAtom ligand = (MolAtom) atom.getLigand(atom.getLigand(0) == atom3 ? 1 : 0);
        MolAtom otherLigand = null;
        int bondCount = atom3.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            otherLigand = (MolAtom) atom3.getLigand(k);
            // Picks the first ligand of atom3 that shares no ring with the other ligand. Setting k
            // to the edge count ends the loop. If none qualifies, the last ligand is used.
            if (!sameRing(ligand, otherLigand)) {
                k = atom3.getEdgeCount();
            }
        }
        double x4 = (otherLigand.getX() - ligand.getX()) / divisor;
        double y4 = (otherLigand.getY() - ligand.getY()) / divisor;
        // The sideways offset is |otherLigand - ligand| / 9, perpendicular to that vector. A
        // ligand distance of 3 gives an offset of 1/3.
        double d = x4 / 3.0d;
        double d2 = y4 / 3.0d;
        double x5 = otherLigand.getX() - atom3.getX();
        double y5 = otherLigand.getY() - atom3.getY();
        double x6 = atom.getX() - atom3.getX();
        // The cross-product sign tells which side of atom3 to otherLigand the atom lies on.
        // addTransH uses the opposite sign choice.
        double hx = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getX() - d2 : atom.getX() + d2;
        double hy = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getY() + d : atom.getY() - d;
        MolAtom hydrogen = new MolAtom(1, hx, hy, 0.0d);
        moleculeGraph.add(hydrogen);
        moleculeGraph.add(new MolBond(atom, hydrogen, 1));
        return 1;
    }

    /**
     * Like addCisH, but the two hydrogens go to opposite sides. Example: atoms at (0,0) and (3,0)
     * give hydrogens at (1,1) and (2,-1).
     */
    int addTransH(MolBond bond) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int divisor = 3 * 1;
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double x = (atom1.getX() - atom2.getX()) / divisor;
            double y = (atom1.getY() - atom2.getY()) / divisor;
            double x2 = (atom1.getX() - x) + y;
            double y2 = (atom1.getY() - y) - x;
            MolAtom hydrogen1 = new MolAtom(1, x2, y2, 0.0d);
            moleculeGraph.add(hydrogen1);
            moleculeGraph.add(new MolBond(atom1, hydrogen1, 1));
            double x3 = (atom2.getX() + x) - y;
            double y3 = (atom2.getY() + y) + x;
            MolAtom hydrogen2 = new MolAtom(1, x3, y3, 0.0d);
            moleculeGraph.add(hydrogen2);
            moleculeGraph.add(new MolBond(atom2, hydrogen2, 1));
            return 2;
        }
        if (atom1.getEdgeCount() != 2 && atom2.getEdgeCount() != 2) {
            return 0;
        }
        MolAtom atom = atom1.getEdgeCount() == 2 ? atom1 : atom2;
        MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
        MolAtom ligand = (MolAtom) atom.getLigand(atom.getLigand(0) == atom3 ? 1 : 0);
        MolAtom otherLigand = null;
        int bondCount = atom3.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            otherLigand = (MolAtom) atom3.getLigand(k);
            if (!sameRing(ligand, otherLigand)) {
                k = atom3.getEdgeCount();
            }
        }
        double x4 = (otherLigand.getX() - ligand.getX()) / divisor;
        double y4 = (otherLigand.getY() - ligand.getY()) / divisor;
        double d = x4 / 3.0d;
        double d2 = y4 / 3.0d;
        double x5 = otherLigand.getX() - atom3.getX();
        double y5 = otherLigand.getY() - atom3.getY();
        double x6 = atom.getX() - atom3.getX();
        double hx = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getX() + d2 : atom.getX() - d2;
        double hy = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getY() - d : atom.getY() + d;
        MolAtom hydrogen = new MolAtom(1, hx, hy, 0.0d);
        moleculeGraph.add(hydrogen);
        moleculeGraph.add(new MolBond(atom, hydrogen, 1));
        return 1;
    }

    static boolean tripleBond(MolAtom molAtom) {
        int bondCount = molAtom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            if (((MolBond) molAtom.getEdge(i)).getType() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for exactly two edges that are both double bonds.
     */
    static boolean hasTwoDoubleBond(MolAtom molAtom) {
        if (molAtom.getEdgeCount() == 2) {
            MolBond edge = (MolBond) molAtom.getEdge(0);
            MolBond edge2 = (MolBond) molAtom.getEdge(1);
            if (edge.getType() == 2 && edge2.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the last i atoms, which must be the hydrogens appended by the add methods, so i
     * should be their returned count. It works from the top index down so that lower indices stay
     * valid.
     */
    void removeH(int i) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int atomCount = moleculeGraph.getAtomCount();
        for (int k = atomCount - 1; k > (atomCount - 1) - i; k--) {
            MolAtom ligand = (MolAtom) moleculeGraph.getAtom(k).getLigand(0);
            moleculeGraph.removeNode(k);
            ligand.valenceCheck();
        }
    }

    /**
     * Places count hydrogens at distance bondLength in the widest free angular gap around the
     * atom. They take the atom's Z value.
     */
    private static void hydr2d(MoleculeGraph moleculeGraph, MolAtom molAtom, int count, double bondLength) {
        double startAngle = 0.0d;
        double step;
        int edgeCount = molAtom.getEdgeCount();
        if (edgeCount == 0) {
            // No neighbours: hydrogens sit at multiples of 2π/count starting from angle 2π/count.
            step = 6.283185307179586d / count;
        } else {
            MolBond edge = (MolBond) molAtom.getEdge(0);
            MolAtom neighbour = (MolAtom) edge.getOtherNode(molAtom);
            double firstAngle = 0.0d;
            // For bonds shorter than 5e-5 the direction is not computed and angle 0 is used.
            if (edge.getLength() >= 5.0E-5d) {
                firstAngle = Math.atan2(neighbour.getY() - molAtom.getY(), neighbour.getX() - molAtom.getX());
            }
            if (edgeCount == 1) {
                startAngle = firstAngle;
                // One neighbour: the hydrogens and the neighbour split the circle evenly, so a
                // single hydrogen lands opposite it.
                step = 6.283185307179586d / (count + 1);
            } else {
                // angles relative to the first bond, kept sorted ascending
                double[] relAngles = new double[edgeCount - 1];
                double[] absAngles = new double[edgeCount - 1];
                for (int e = 1; e < edgeCount; e++) {
                    MolBond edge2 = (MolBond) molAtom.getEdge(e);
                    MolAtom other = (MolAtom) edge2.getOtherNode(molAtom);
                    double angle = 0.0d;
                    if (edge2.getLength() >= 5.0E-5d) {
                        angle = Math.atan2(other.getY() - molAtom.getY(), other.getX() - molAtom.getX());
                    }
                    double rel = angle - firstAngle;
                    if (rel < 0.0d) {
                        rel += 6.283185307179586d;
                    }
                    if (e == 1) {
                        absAngles[0] = angle;
                        relAngles[0] = rel;
                    } else {
                        if (rel < relAngles[0]) {
                            // This is an insertion sort. A new angle equal to existing ones goes
                            // after them.
                            System.arraycopy(absAngles, 0, absAngles, 1, e - 1);
                            System.arraycopy(relAngles, 0, relAngles, 1, e - 1);
                            absAngles[0] = angle;
                            relAngles[0] = rel;
                        } else {
                            for (int p = 1; p < e; p++) {
                                if (rel >= relAngles[p - 1] && (p == e - 1 || rel < relAngles[p])) {
                                    System.arraycopy(absAngles, p, absAngles, p + 1, (e - p) - 1);
                                    System.arraycopy(relAngles, p, relAngles, p + 1, (e - p) - 1);
                                    absAngles[p] = angle;
                                    relAngles[p] = rel;
                                    break;
                                }
                            }
                        }
                    }
                }
                // place the hydrogens into the largest angular gap
                double largestGap = relAngles[0];
                startAngle = firstAngle;
                step = largestGap / (count + 1);
                for (int k = 1; k < relAngles.length; k++) {
                    double gap = relAngles[k] - relAngles[k - 1];
                    if (gap > largestGap) {
                        startAngle = absAngles[k - 1];
                        step = gap / (count + 1);
                        largestGap = gap;
                    }
                }
                double lastGap = 6.283185307179586d - relAngles[absAngles.length - 1];
                if (lastGap > largestGap) {
                    startAngle = absAngles[absAngles.length - 1];
                    step = lastGap / (count + 1);
                }
            }
        }
        for (int n = 1; n <= count; n++) {
            MolAtom hydrogen = new MolAtom(1, molAtom.getX() + (bondLength * Math.cos(startAngle + (n * step))), molAtom.getY() + (bondLength * Math.sin(startAngle + (n * step))), molAtom.getZ());
            moleculeGraph.add(hydrogen);
            moleculeGraph.add(new MolBond(molAtom, hydrogen, 1));
        }
    }

    /**
     * Sets every Z to 0. This clears values such as the 2.0 that correctdoneBonds tests for.
     */
    static void setbackZ(MoleculeGraph moleculeGraph) {
        int atomCount = moleculeGraph.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            moleculeGraph.getAtom(i).setZ(0.0d);
        }
    }

    /**
     * Saves intang into intangorig. The row length is taken from intang.length, so both must be
     * square and the same size.
     */
    void putIntAng() {
        int length = this.intang.length;
        for (int i = 0; i < length; i++) {
            System.arraycopy(this.intang[i], 0, this.intangorig[i], 0, this.intang.length);
        }
    }

    void regenIntAng() {
        int length = this.intang.length;
        for (int i = 0; i < length; i++) {
            System.arraycopy(this.intangorig[i], 0, this.intang[i], 0, this.intang.length);
        }
    }

    /**
     * Records every bond whose two atoms both have Z exactly 2.0, skipping bonds already listed.
     */
    void correctdoneBonds() {
        MoleculeGraph moleculeGraph = this.molfrag;
        int bondCount = moleculeGraph.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = moleculeGraph.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (atom1.getZ() == 2.0d && atom2.getZ() == 2.0d && !this.doneBonds.contains(bond)) {
                this.doneBonds.addElement(bond);
            }
        }
    }

    /**
     * For the given ring indices: if none is marked for optimisation, the first one is marked.
     * Then among marked rings whose commAt entry exceeds 2, only the largest stays marked, and
     * ties keep the earlier ring.
     */
    void setOneRing(Vector ringIndexes) {
        boolean noneSelected = true;
        int size = ringIndexes.size();
        if (size > 0) {
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                if (this.ringForOpt[((Integer) ringIndexes.elementAt(i)).intValue()]) {
                    noneSelected = false;
                    break;
                }
                i++;
            }
            if (noneSelected) {
                this.ringForOpt[((Integer) ringIndexes.elementAt(0)).intValue()] = true;
            }
            for (int k = 0; k < size; k++) {
                int ringIndex = ((Integer) ringIndexes.elementAt(k)).intValue();
                if (this.ringForOpt[ringIndex]) {
                    boolean alone = true;
                    int largestSize = this.rings[ringIndex].length;
                    int largestRing = ringIndex;
                    int commonCount = this.commAt[ringIndex].length;
                    for (int other = 0; other < commonCount; other++) {
                        // commAt is indexed by ring on both axes, so 'other' is a ring index.
                        if (this.commAt[ringIndex][other] > 2 && this.ringForOpt[other]) {
                            alone = false;
                            int otherSize = this.rings[other].length;
                            if (largestSize < otherSize) {
                                largestSize = otherSize;
                                largestRing = other;
                            }
                        }
                    }
                    if (!alone) {
                        if (ringIndex != largestRing) {
                            this.ringForOpt[ringIndex] = false;
                        }
                        // This pass runs after the size search. Marks changed here are seen by
                        // later iterations of the outer loop.
                        for (int other = 0; other < commonCount; other++) {
                            if (this.commAt[ringIndex][other] > 2) {
                                if (other == largestRing) {
                                    this.ringForOpt[other] = true;
                                } else {
                                    this.ringForOpt[other] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the atom lies inside some already placed ring other than ring i, as tested by
     * inpoly.
     */
    boolean ringOverlapRing(MolAtom molAtom, int i) {
        int length = this.rings.length;
        for (int k = 0; k < length; k++) {
            if (k != i && this.donerings[k] && inpoly(this.rings[k], molAtom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as ringOverlapRing, but only over the listed rings and with no ring excluded.
     */
    boolean atomOverlapRing(MolAtom molAtom, int[] ringIndexes) {
        for (int i : ringIndexes) {
            if (this.donerings[i] && inpoly(this.rings[i], molAtom)) {
                return true;
            }
        }
        return false;
    }
    
    static boolean inpoly(MolAtom[] coords, MolAtom p) {
        // Returns TRUE if point p is inside poly.
        // coords -> An array of MolAtoms
        // p -> MolAtom that is checked if it is inside the coords.
        boolean inpoly = false;
        int npts = coords.length;
        int j, i = npts - 1;
        for (j = 0; j < npts; j++) {
            // Crossing-number test on the edge from vertex i to vertex j. The half-open y
            // comparisons keep a ray through a shared vertex from being counted twice. They also
            // guarantee the two y values differ, so the division never divides by zero. An empty
            // array returns false.
            if ((((coords[j].getY() <= p.getY()) &&
                  (p.getY() < coords[i].getY())) ||
                 ((coords[i].getY() <= p.getY()) &&
                  (p.getY() < coords[j].getY()))) &&
                (p.getX() <
                 (coords[i].getX() - coords[j].getX()) *
                 (p.getY() - coords[j].getY()) /
                 (coords[i].getY() - coords[j].getY()) + coords[j].getX())) {
                inpoly = !inpoly;
            }
            i = j;
        }
        return inpoly;
    }

    static boolean structureCheck(MoleculeGraph molecule) {
        // This module check the structure of molecule for coordinates.
        // molecule -> The molecule that is checked for coordinates.
        // return true if at least two atoms are positioned on (0,0) or a coordinate is NaN
        double x, y;
        int nAtoms = molecule.getAtomCount();
        int wrongCoords = 0;
        for (int i = 0; i < nAtoms; i++) {
            x = molecule.getAtom(i).getX();
            y = molecule.getAtom(i).getY();
            // One atom at the origin is allowed; the second one found returns true. An empty
            // molecule returns false.
            if (x == 0 && y == 0)
                wrongCoords++;
            if (wrongCoords > 1 || Double.isNaN(x) || Double.isNaN(y)) {
                // There are at least 2 atoms on (0,0)
                return true;
            }
        }
        return false;
    }

    void horizontalize(MoleculeGraph molecule) {
        int numAtoms = molecule.getAtomCount();

        // Molecules with fewer than three atoms are left untouched, including their position.
        if (numAtoms < 3) {
            return; // -> no horizantalize
        }

        // Any positive selStereoInfo leaves the molecule unmoved.
        if (selStereoInfo > 0) {
            return; // -> Stereo information do not permit horizantalize
        }

        MolAtom longestRingAtom = null;
        double longestRingRadius = 0;

        if (rings.length == 1) {
            MolAtom ringAtom[] = rings[0];
            double angle, ringDx = 0, ringDy = 0;
            CTransform3D transform;
            double centerX, centerY;
            // Rings of six or more atoms, and rings with no atoms outside them, are not rotated.
            if (ringAtom.length < 6 && numAtoms > ringAtom.length) {
                if (centersX != null && centersY != null) {
                    // Index 0 is used because there is exactly one ring here.
                    centerX = centersX[0];
                    centerY = centersY[0];
                } else {
                    int nRingAtoms = ringAtom.length;
                    centerX = 0;
                    centerY = 0;
                    for (int i = 0; i < nRingAtoms; i++) {
                        centerX += ringAtom[i].getX();
                        centerY += ringAtom[i].getY();
                    }
                    centerX /= (double) ringAtom.length;
                    centerY /= (double) ringAtom.length;
                }
                longestRingAtom = ringAtom[0];
                longestRingRadius = 0;
                MolAtom refAtom = null;
                // Scans all atoms, not just ring atoms. The loop is reached only when at least one
                // atom lies outside the ring.
                for (int i = 0; i < numAtoms; i++) {
                    refAtom = molecule.getAtom(i);
                    double x = refAtom.getX(), y = refAtom.getY();
                    double distance = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
                    if (distance > longestRingRadius) {
                        longestRingRadius = distance;
                        longestRingAtom = refAtom;
                    }
                }


                DPoint3 center = new DPoint3();
                molecule.calcCenter(center);
                ringDx = centerX - longestRingAtom.getX();
                ringDy = centerY - longestRingAtom.getY();
                // acos with a sign flip from ringDy yields the full direction in (-pi, pi].
                // Rotating by -angle puts the farthest atom on the same horizontal line as the
                // ring centre, to its left.
                angle = Math.acos(ringDx / Math.sqrt(ringDx * ringDx + ringDy * ringDy));
                angle = ringDy < 0 ? -angle : angle;

                transform = new CTransform3D();
                transform.setIdentity();
                transform.setRotation(0, 0, 1, -angle);
                transform.setRotationCenter(center);
                molecule.transform(transform);
            }
        }

        else if (rings.length > 1) {
            int i, j;
            int numRings = rings.length;
            int indGoodRing1 = -1, indGoodRing2 = -1;

            for (i = 0; i < numRings; i++) {
                for (j = 0; j < numRings; j++) {
                    if (commAt[i][j] == 2) {
                        indGoodRing1 = i;
                        indGoodRing2 = j;
                        // Forcing both counters to numRings ends both loops at the first pair
                        // whose commAt entry is 2.
                        i = numRings;
                        j = numRings;
                    }
                }
            }
            if (indGoodRing1 >= 0 && indGoodRing2 >= 0) {
                // The first two set bits of the intersection are the atoms the two rings share.
                // Bit positions are used directly as molecule atom indices, so ringBitset must be
                // indexed like the molecule.
                BitSet common1 = (BitSet) ringBitset[indGoodRing1].clone();
                BitSet common2 = ringBitset[indGoodRing2];
                common1.and(common2);
                int len = common1.size();
                boolean first = true;
                int indAtom1 = 0;
                int indAtom2 = 0;

                for (i = 0; i < len; i++) {
                    if (common1.get(i)) {
                        if (first) {
                            indAtom1 = i;
                            first = false;
                        } else {
                            indAtom2 = i;
                            i = len;
                        }
                    }
                }
                double dx = molecule.getAtom(indAtom1).getX() - molecule.getAtom(indAtom2).getX();
                double dy = molecule.getAtom(indAtom1).getY() - molecule.getAtom(indAtom2).getY();
                // The angle is measured from the y axis and signed by dx. Rotating by it turns the
                // shared bond parallel to the y axis, so the two rings sit side by side.
                double angle = Math.acos(dy / Math.sqrt(dx * dx + dy * dy));
                angle = dx < 0 ? -angle : angle;

                CTransform3D transform = new CTransform3D();
                transform.setIdentity();
                DPoint3 center = new DPoint3((molecule.getAtom(indAtom1).getX() + molecule.getAtom(indAtom2).getX()) / 2,
                        (molecule.getAtom(indAtom1).getY() + molecule.getAtom(indAtom2).getY()) / 2, 0);
                transform.setRotation(0, 0, 1, angle);
                transform.setRotationCenter(center);

                molecule.transform(transform);
            }
        }

            // chain atoms
        else {
            MolAtom chainAtom1 = null, chainAtom2 = null, refAtom = null;
            DPoint3 center = new DPoint3();
            molecule.calcCenter(center);
            // Keeps the four terminal atoms farthest from the centre, sorted by descending
            // distance. The start value -1 lets any distance, including zero, be accepted.
            double refDistances[] = {-1, -1, -1, -1};
            double distance;
            MolAtom refAtoms[] = {null, null, null, null};

            for (int i = 0; i < numAtoms; i++) {
                refAtom = molecule.getAtom(i);
                if (refAtom.getEdgeCount() == 1) {
                    double x = refAtom.getX();
                    double y = refAtom.getY();
                    distance = Math.sqrt((x - center.x) * (x - center.x) + (y - center.y) * (y - center.y));
                    if (distance > refDistances[0]) {
                        System.arraycopy(refDistances, 0, refDistances, 1, refDistances.length - 1);
                        System.arraycopy(refAtoms, 0, refAtoms, 1, refAtoms.length - 1);
                        refDistances[0] = distance;
                        refAtoms[0] = refAtom;
                    } else if (distance > refDistances[1]) {
                        System.arraycopy(refDistances, 1, refDistances, 2, refDistances.length - 2);
                        System.arraycopy(refAtoms, 1, refAtoms, 2, refAtoms.length - 2);
                        refDistances[1] = distance;
                        refAtoms[1] = refAtom;
                    } else if (distance > refDistances[2]) {
                        System.arraycopy(refDistances, 2, refDistances, 3, refDistances.length - 3);
                        System.arraycopy(refAtoms, 2, refAtoms, 3, refAtoms.length - 3);
                        refDistances[2] = distance;
                        refAtoms[2] = refAtom;
                    } else if (distance > refDistances[3]) {
                        refDistances[3] = distance;
                        refAtoms[3] = refAtom;
                    }
                }
            }
            chainAtom1 = refAtoms[0];

            double angle = Math.PI / 4; // pi/4 = 45 degrees

            int i = 1;
            double vx, vy, wx, wy;
            vx = chainAtom1.getX() - center.x;
            vy = chainAtom1.getY() - center.y;
            double vLengthSQR = vx * vx + vy * vy;
            double wLengthSQR;
            double cosa;
            while (refAtoms[i] != null) {
                wx = refAtoms[i].getX() - center.x;
                wy = refAtoms[i].getY() - center.y;
                wLengthSQR = wx * wx + wy * wy;
                cosa = (vx * wx + vy * wy) / Math.sqrt(vLengthSQR * wLengthSQR);
                // Clamps rounding error below -1 so that acos does not return NaN.
                if (cosa < -1.0) {
                    cosa = -1.0;
                }
                angle = Math.acos(cosa);
                angle = Math.abs(angle);
                // The second end must point away from the first by more than 45 degrees as seen
                // from the centre. Otherwise no end is chosen and the molecule is left unrotated
                // and not recentred.
                if (angle > Math.PI / 4) {
                    // We have a good other end
                    chainAtom2 = refAtoms[i];
                    break;
                }
                i++;
                // refAtoms holds four entries, so the search stops before indexing past it.
                if (i >= 4) {
                    // We could not find "good" other end (bidi)
                    break;
                }
            }

            if (chainAtom2 == null) {
                if (Debug) {
                    System.err.println("Couldn't find the other end of the \n");
                    System.err.println("molecule in the horizontalize function. \n");
                }
                return;
            }

            chainAtom2 = molecule.getAtom(correctOddConnectingAtoms(ctab, molecule.indexOf(chainAtom1), molecule.indexOf(chainAtom2), -1, 1));
            double dx = chainAtom1.getX() - chainAtom2.getX();
            double dy = chainAtom1.getY() - chainAtom2.getY();

            // Rotating by -angle turns the vector from chainAtom2 to chainAtom1 toward +x.
            angle = Math.acos(dx / Math.sqrt(dx * dx + dy * dy));
            angle = dy < 0 ? -angle : angle;

            CTransform3D transform = new CTransform3D();
            transform.setIdentity();
            transform.setRotation(0, 0, 1, -angle);
            transform.setRotationCenter(center);
            molecule.transform(transform);
        }

        // Runs after all three branches, including when no rotation happened. Only the early
        // returns skip this recentring at the origin.
        DPoint3 position = molecule.calcCenter();
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(-position.x, -position.y, 0);
        molecule.transform(transform);
    }

    // Walks the chain from atom 'from' towards atom 'to' and returns 'from' or 'to'
    // depending on the parity of the path length
    static int correctOddConnectingAtoms(int[][] ctab, int from, int to, int last, int levelCount) {
        levelCount++;
        int nNeighbours = ctab[from].length;
        for (int i = 0; i < nNeighbours; i++) {
            int neighbour = ctab[from][i];
            if (neighbour == to) {
                return levelCount % 2 == 0 ? from : to;

            } else if (neighbour != last) {
                return correctOddConnectingAtoms(ctab, neighbour, to, from, levelCount);
            }
        }
        return last;
    }

    void rotateToHorizontal(CGraph fragment[], MoleculeGraph molecule, boolean objectHorizontal, DPoint3 centerPoint) {
        CTransform3D transform = new CTransform3D();

        //Horizontalize
        if (objectHorizontal) {
            if (fragment.length == 1) {
                // calculate the center point of molecule
                DPoint3 position = molecule.calcCenter();
                // Move the center of the molecule to centerPoint
                transform.setIdentity();
                // horizontalize moves the centre to the origin again unless it returns early, so
                // this placement at centerPoint lasts only in those cases.
                transform.setTranslation(centerPoint.x - position.x, centerPoint.y - position.y, 0);
                molecule.transform(transform);
                horizontalize(molecule);
            } else {
                horizontalize(molecule);
            }
        } else {
            horizontalize(molecule);
        }
    }

    /**
     * Arrange molecules for coordinates.
     * Arrange the fragments of ORIG molecule.
     * Arrange ReactioMolecule components.
     */
    void arrangeMolecules(CGraph fragment[]) {
        if (ORIG instanceof RgMolecule) {
            RgMolecule temp_mol = (RgMolecule) ORIG;
            Molecule root = temp_mol.getRoot();
            int rgroupCount = temp_mol.getRgroupCount();
            double translateX, translateY;

            if (rgroupCount == 0) {
                if (root instanceof RxnMolecule) {
                    RxnMoleculeArrangement((RxnMolecule) root);
                } else {
                    moleculeArrangement(fragment, 2, -1);
                }
            } else {
                double bounds[];
                if (root instanceof RxnMolecule) {
                    RxnMolecule reacmol = (RxnMolecule) root;
                    RxnMoleculeArrangement(reacmol);
                    Molecule[] temp = null;
                    // Products come first, then reactants, then agents, so the R-groups line up
                    // beside the first non-empty side.
                    if (reacmol.getProductCount() > 0) {
                        temp = new Molecule[reacmol.getProductCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getProduct(i);
                        }
                    } else if (reacmol.getReactantCount() > 0) {
                        temp = new Molecule[reacmol.getReactantCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getReactant(i);
                        }
                    } else if (reacmol.getAgentCount() > 0) {
                        temp = new Molecule[reacmol.getAgentCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getAgent(i);
                        }
                    }
                    bounds = XYminmax(temp);
                } else {
                    MoleculeGraph mol = (MoleculeGraph) root;
                    moleculeArrangement(mol.findFrags(SelectionMolecule.class), 2, -1);
                    bounds = XYminmax(mol);
                }
                // Bounds are read as min X, max X, min Y, max Y.
                translateX = bounds[1];
                translateY = (bounds[2] + bounds[3]) / 2.0;
                CTransform3D transform = new CTransform3D();
                Molecule[][] rcomps = new Molecule[rgroupCount][];
                for (int i = 0, len = rcomps.length; i < len; i++) {
                    rcomps[i] = new Molecule[temp_mol.getRgroupMemberCount(i)];
                    for (int j = 0, len2 = temp_mol.getRgroupMemberCount(i); j < len2; j++) {
                        rcomps[i][j] = temp_mol.getRgroupMember(i, j);
                    }
                    moleculeArrangement(rcomps[i], 1, -1);
                    bounds = XYminmax(rcomps[i]);

                    // Each R-group's top goes 4.62 below the previous position, which is three
                    // times the 1.54 spacing unit. The first group is placed below the root's
                    // vertical middle.
                    translateY -= bounds[3];
                    translateY -= 4.62;

                    // Moves each R-group's left edge 4.62 to the right of the root's right edge.
                    transform.setTranslation(translateX - bounds[0] + 4.62, translateY, 0);

                    for (int j = 0, len2 = temp_mol.getRgroupMemberCount(i); j < len2; j++) {
                        temp_mol.getRgroupMember(i, j).transform(transform);
                    }

                    // translateY now holds this group's bottom edge. setIdentity clears the shared
                    // transform for the next group.
                    translateY += bounds[2];
                    transform.setIdentity();
                }
            }
        } else if (ORIG instanceof RxnMolecule) {
            RxnMoleculeArrangement((RxnMolecule) ORIG);
        }

        else {
            moleculeArrangement(fragment, 2, -1);
        }
    }

    /**
     * Arrange subcomponents of reaction  molecule
     */
    static void RxnMoleculeArrangement(RxnMolecule reacmol) {
        CGraph roots[] = null;
        double reactantMinX = 0, reactantMaxX = 0, reactantMinY = 0, reactantMaxY = 0;
        double[] reactionArrowMin = new double[]{0, 0};
        double reactionArrowHeight = 0;
        double totalWidth;

        // Count the number of agents in reaction.
        int nAgentCount = reacmol.getAgentCount();
        int arraySize;


        // The minimal X coordinate of agent molecules
        double maxAgentLengthX = 0;

        MoleculeGraph[] placedMol = null;

        // If the reaction have agents place it first
        if (nAgentCount > 0) {
            placedMol = new MoleculeGraph[nAgentCount];
            // Place agents to new array
            int i = 0;
            for (int j = 0; j < nAgentCount; ++j) {
                if (reacmol.getAgent(j).getFragCount() == 1) {
                    placedMol[i++] = reacmol.getAgent(j);
                } else {
                    roots = reacmol.getAgent(j).findFrags(
                            SelectionMolecule.class);
                    arraySize = roots.length;
                    // The component's single slot is replaced by its fragments, so the array grows
                    // by fragments - 1. Only the i entries already filled are copied.
                    MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                    System.arraycopy(placedMol, 0, store, 0, i);
                    placedMol = store;

                    for (int k = 0; k < arraySize; ++k) {
                        placedMol[i++] = (MoleculeGraph) roots[k];
                    }
                }

            }
            // Arrange the new array.
            moleculeArrangement(placedMol, 2, placedMol.length);

            double lengthX;
            double[] distances = XYminmax(placedMol);

            maxAgentLengthX = distances[0];
            lengthX = distances[1] - maxAgentLengthX;

            reactionArrowMin[0] = distances[2];
            reactionArrowHeight = lengthX;

        }

        //Calculate the minimal and maximal X coordinates and Y coordinates of the arrow
        concealarrow :
        {
            double arrowGap = 1.54;
            // The arrow is the agent row's width plus 1.54 long, so it is 1.54 when there are no
            // agents.
            totalWidth = reactionArrowHeight + arrowGap;

            DPoint3[] reactionArrowCoords = new DPoint3[2];
            reactionArrowCoords[0] = new DPoint3(0, 0, 0);
            reactionArrowCoords[1] = new DPoint3(totalWidth, 0, 0);

            reacmol.setReactionArrow(reactionArrowCoords);

            double reactionArrowLenghtX = reactionArrowCoords[1].x - reactionArrowCoords[0].x;
            // A third of the arrow length, but never below 3.08. With no agents, 1.54 / 3 is about
            // 0.51, so 3.08 is used.
            double space = reactionArrowLenghtX / 3.0;

            if (space < 3.08) {
                space = 3.08;
            }

            CTransform3D transform = new CTransform3D();

            // Move the agents over the arrow
            if (nAgentCount > 0) {
                transform.setIdentity();
                // Centres the agent row over the arrow midpoint in x and lifts the agents' lowest
                // point to space / 2 above the arrow line.
                transform.setTranslation(new DPoint3(reactionArrowCoords[0].x +
                        (reactionArrowCoords[1].x - reactionArrowCoords[0].x) / 2 -
                        (maxAgentLengthX + reactionArrowHeight / 2),
                        (reactionArrowCoords[1].y - reactionArrowCoords[0].y) / 2 - reactionArrowMin[0] + space / 2, 0));
                for (int i = 0, len = placedMol.length; i < len; i++) {
                    placedMol[i].transform(transform);
                }
            }

            // Keep the number of reactants.
            int reactCount = reacmol.getReactantCount();

            if (reactCount > 0) {
                placedMol = new MoleculeGraph[reactCount];
                // Place the new molecule array.
                int i = 0;
                for (int j = 0; j < reactCount; ++j) {
                    if (reacmol.getReactant(j).getFragCount() == 1) {
                        placedMol[i++] = reacmol.getReactant(j);
                    } else {
                        roots = reacmol.getReactant(j).findFrags(
                                SelectionMolecule.class);
                        arraySize = roots.length;
                        MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                        System.arraycopy(placedMol, 0, store, 0, i);
                        placedMol = store;

                        for (int k = 0; k < arraySize; ++k) {
                            placedMol[i++] = (MoleculeGraph) roots[k];
                        }
                    }
                }

                moleculeArrangement(placedMol, 2, placedMol.length);
                double[] distances = XYminmax(placedMol);

                reactantMaxX = distances[1];
                reactantMinY = distances[2];
                reactantMaxY = distances[3];

                // Puts the reactants' right edge space to the left of the arrow start, centred
                // vertically on the arrow.
                DPoint3 minimalXY = new DPoint3(reactionArrowCoords[0].x - reactantMaxX - space, reactionArrowCoords[0].y -
                        (reactantMinY + reactantMaxY) / 2, 0);

                transform.setIdentity();
                transform.setTranslation(minimalXY);
                for (int k = 0, len = placedMol.length; k < len; k++) {
                    placedMol[k].transform(transform);
                }
            }

            // Keep the product count
            int prodCount = reacmol.getProductCount();
            if (prodCount > 0) {
                placedMol = new MoleculeGraph[prodCount];
                // Place the new array
                int i = 0;
                for (int j = 0; j < prodCount; ++j) {
                    if (reacmol.getProduct(j).getFragCount() == 1) {
                        placedMol[i++] = reacmol.getProduct(j);
                    } else {
                        roots = reacmol.getProduct(j).findFrags(
                                SelectionMolecule.class);
                        arraySize = roots.length;
                        MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                        System.arraycopy(placedMol, 0, store, 0, i);
                        placedMol = store;

                        for (int k = 0; k < arraySize; ++k) {
                            placedMol[i++] = (MoleculeGraph) roots[k];
                        }
                    }
                }

                moleculeArrangement(placedMol, 2, placedMol.length);
                double[] distances = XYminmax(placedMol);

                reactantMinX = distances[0];
                reactantMinY = distances[2];
                reactantMaxY = distances[3];

                // Puts the products' left edge space to the right of the arrow end, centred
                // vertically on the arrow. The reactant extent variables are reused for the
                // products.
                DPoint3 minimalXY = new DPoint3(reactionArrowCoords[1].x - reactantMinX + space, reactionArrowCoords[1].y -
                        (reactantMinY + reactantMaxY) / 2, 0);

                transform.setIdentity();
                transform.setTranslation(minimalXY);
                for (int k = 0, len = placedMol.length; k < len; k++) {
                    placedMol[k].transform(transform);
                }
            }
        }
    }

    /**
     * Arrange all molecular fragments.
     *
     * @param fraglist  The array of fragments which geometry and translation stored.
     * @param space     Indicates the size of the empty space between two fragments.
     * @param maxfrags  For optimal placement, indicates the number of fragment in one row.
     *                  It can be -1 if size is arbitrary.
     */
    static void moleculeArrangement(CGraph fraglist[], int space, int maxfrags) {
        CTransform3D transform = new CTransform3D();
        double maxCalculX = 0, maxCalculY = 0;
        int colNum = 0, counter = 0;

        // Extents are taken once, before any fragment moves. Each translation adds to the original
        // coordinates, so an edge after placement is the offset plus the stored extent.
        double[] lengthMx = new double[fraglist.length];
        double[] lengthXp = new double[fraglist.length];
        double[] lengthYm = new double[fraglist.length];
        double[] lengthYp = new double[fraglist.length];


        // Determine the closest square root of fraglist.length
        int i, colLen = (int) Math.round(Math.sqrt(fraglist.length + 1));
        // If maxfrags<0 then arbitrary size.
        colLen = maxfrags < 0 ? colLen : maxfrags;
        // Get the position and size values of each fragment.
        for (i = 0; i < fraglist.length; ++i) {
            MoleculeGraph temp = (MoleculeGraph) fraglist[i];
            double coords[] = XYminmax(temp);
            lengthMx[i] = coords[0];
            lengthXp[i] = coords[1];
            lengthYm[i] = coords[2];
            lengthYp[i] = coords[3];
        }

        // Fill the newly constructing moleculers in a row with gaps.
        while (counter < fraglist.length) {
            colNum = 0;
            double max2M = Double.MAX_VALUE;

            while (colNum < colLen && counter < fraglist.length) {
                MoleculeGraph mol = (MoleculeGraph) fraglist[counter];

                if (colNum > 0) {
                    // The next offset is the previous right edge minus this fragment's min X plus
                    // the gap. That leaves 1.54 * space between bounding boxes, which is 3.08 for
                    // space 2.
                    maxCalculX = maxCalculX - lengthMx[counter] + 1.54 * space;
                }

                transform.setIdentity();
                transform.setTranslation(maxCalculX, maxCalculY, 0);
                mol.transform(transform);

                max2M = max2M > lengthYm[counter] ? lengthYm[counter] : max2M;
                maxCalculX += lengthXp[counter];
                ++colNum;
                ++counter;
            }

            // Calculate the next row current position
            maxCalculX = 0;
            // Subtract the mimimum so next row don't overhang the previous.
            maxCalculY = maxCalculY + max2M - 1.54 * space;


            int tempCount = counter;
            colNum = 0;
            double max2P = Double.MIN_VALUE;
            while (colNum < colLen && tempCount < fraglist.length) {
                max2P = max2P < lengthYp[tempCount] ? lengthYp[tempCount] : max2P;
                ++tempCount;
                ++colNum;
            }
            max2M = max2P;
            maxCalculY -= max2M;

        }
    }

    /**
     * Writes the calculated coordinates and bond stereo flags back to the molecule.
     *
     * @param temp        containes information of molecule.
     * @param bondTab     the bonds belonging to temp.
     * @param molecule    conatins resulted coordinates of molecule.
     */
    static void writeCoordsandBonds(MolAtom[] temp, MolBond[] bondTab, MoleculeGraph molecule) {
        MolBond bond;
        MolAtom atom;

        // Set the molecule coordinates.
        for (int i = 0, len = temp.length; i < len; i++) {
            atom = temp[i];
            // Atom i of temp maps to atom i of molecule, and bond i of bondTab to bond i of
            // molecule. molecule needs at least as many atoms and bonds as these arrays.
            molecule.getAtom(i).setLocation(atom.getLocation());
        }
        // Double bond orientation
        int flags;
        for (int i = 0, len = bondTab.length; i < len; i++) {
            bond = bondTab[i];
            // Mask 24 equals 3 << 3, so bits 3 and 4 of every bond are copied.
            flags = bond.getFlags() & (3 << 3);

            // Swaps the molecule bond when its end order differs from bondTab's. This way the
            // copied flags refer to the same first atom.
            if (indexOf(temp, bond.getNode1()) != molecule.indexOf(molecule.getBond(i).getNode1())) {
                molecule.getBond(i).swap();
            }

            molecule.getBond(i).setFlags(flags, 24);
            if (bond.getType() == 2)
            {
                // For bonds of type 2, bits 5 to 7 (mask 224) are also copied.
                molecule.getBond(i).setFlags(bond.getFlags(), 224);
            }

        }
        molecule.setDim(2);
    }

    static int indexOf(MolAtom[] array, MolAtom atom) {
        for (int i = 0, j = array.length; i < j; i++) {
            // Compares by reference, not by equality. Returns -1 when the atom is absent.
            if (array[i] == atom) {
                return i;
            }
        }
        return -1;
    }

    MoleculeGraph init( MoleculeGraph mol )
    {
        doneBonds.removeAllElements();
        allRbond.removeAllElements();
        brokenEdges.removeAllElements();
        startPoints.removeAllElements();
        ringPool.removeAllElements();
        newRing.removeAllElements();
        bridges.removeAllElements();
        ringForOptNu.removeAllElements();
        RingCloseBond = new MolBond[0];
        branchRing = new int[0];
        calcRings = false;
        MoleculeGraph m = mol.getGraphUnion();
        int natoms = m.getAtomCount();
        // Selection is looked up only when no mode is set yet. A selected atom switches the whole
        // clean into partial mode.
        if (!forceFullClean && !partialClean && !selection)
        {
            for ( int i = 0; i < natoms && !selection; i++ )
            {
                if (m.getAtom(i).isSelected())
                {
                    selection = true;
                    break;
                }
            }
        }
        // Inverted marking: selected atoms are the free ones, and every unselected atom gets z = 2
        // so it is kept.
        if (selection)
        {
            // z == 2 marks an atom whose coordinates are kept
            for ( int i = 0; i < natoms; i++ )
            {
                MolAtom at = m.getAtom( i );
                if (!at.isSelected())
                    at.setZ(2);
            }
            pch = new PartialCleanHelper();
        }
        if (partialClean)
        {
            for ( int i = 0, imax = fixedAtoms.length; i < imax; i++ )
                m.getAtom(fixedAtoms[i]).setZ(2);
            pch = new PartialCleanHelper();
        }
        // Setting this after the fixedAtoms branch means a selection never reads fixedAtoms, which
        // can still be null here.
        if (selection)
            partialClean = true;
        // The z marks are written into m before the copy is taken.
        MoleculeGraph clone = new MoleculeGraph();
        m.clonecopy(clone);
        return clone;
    }

    void optimizeFragment( Vector list1, Vector list2, boolean skipRings )
    {
        if (Debug)
        {
            System.err.println(" Optimization");
            System.err.println("Total number of rings: " + rings.length);
            for ( int i = 0; i < ringForOpt.length; i++ )
                if (ringForOpt[i])
                    System.err.print(i + " ");
            System.err.println(" ring Optimization");
        }
        centersX = new double[rings.length];
        centersY = new double[rings.length];
        idealR = new double[rings.length];
        // hydrogens are added only for the optimization and removed afterwards
        addedHforCOS = addHforCOS();
        addedHforTC = addH(list1, list2);
        // Two passes: the first runs without ring terms. The ring pass runs only when rings exist
        // and skipRings is false, because calcRings stays true for the rest of this run.
        createRingsforOptNu();
        findMin(System.currentTimeMillis());
        if (!skipRings && rings.length > 0)
        {
            calcRings = true;
            findMin(System.currentTimeMillis());
        }
        // Hydrogens come off in the reverse order they were added.
        removeH(addedHforTC);
        removeH(addedHforCOS);
    }

    /**
     * True as soon as one atom flagged in ringAtom is not fixed (z != 2). ringAtom is indexed by
     * atom index.
     */
    static boolean isRingAtomsFixed( boolean[] ringAtom, MoleculeGraph mol )
    {
        int natoms = mol.getAtomCount();
        for ( int i = 0; i < natoms; i++ )
        {
            if (ringAtom[i])
            {
                if (mol.getAtom(i).getZ() != 2)
                   return true;
            }
        }
        return false;
    }

    /**
     * Returns the first bond leading to a fixed neighbour, or null.
     */
    static MolBond locateFixedBond(MoleculeGraph mol,int atomidx)
    {
        MolBond bond = null;
        MolAtom atom = mol.getAtom( atomidx );
        int bcount = atom.getBondCount();
        for ( int b = 0; b < bcount; b++ )
        {
            if ( ((MolAtom)atom.getLigand(b)).getZ() == 2 )
            {
               bond = atom.getBond(b);
               break;
            }
        }
        return bond;
    }

    static int[] setupPartialCleanStart(MoleculeGraph mol,int[][] bonds,double[][] dm)
    {
        // Size n - 1 is enough because a qualifying atom needs a free neighbour, so at least one
        // atom is never listed. This assumes bonds.length equals the atom count.
        int[] tmp = new int[bonds.length - 1];
        int ncount = 0;
        for ( int i = 0, imax = bonds.length; i < imax; i++ )
        {
            MolAtom atom = mol.getAtom( i );
            if ( atom.getZ() != 2 )
               continue;
            if (hasNotFixedLigand(atom))
               tmp[ncount++] = i;
        }
        int[] start = new int[ncount];
        System.arraycopy(tmp,0,start,0,ncount);
        return start;
    }

    static boolean hasNotFixedLigand(MolAtom atom)
    {
        for ( int j = 0, jmax = atom.getBondCount(); j < jmax; j++ )
        {
            if ( ((MolAtom)atom.getLigand(j)).getZ() != 2 )
               return true;
        }
        return false;
    }

    /**
     * An empty ring counts as all fixed.
     */
    static boolean allAtomFixed(MolAtom[] ringAtoms)
    {
        int natoms = ringAtoms.length;
        for (int i = 0; i < natoms; i++)
        {
            if (ringAtoms[i].getZ() != 2)
               return false;
        }
        return true;
    }

    static boolean hasFixedAtom(MolAtom[] ringAtoms)
    {
        int natoms = ringAtoms.length;
        for (int i = 0; i < natoms; i++)
        {
            if (ringAtoms[i].getZ() == 2)
               return true;
        }
        return false;
    }

    static int numberOfFixedLigand(MolAtom atom)
    {
        int result = 0;
        for ( int j = 0, jmax = atom.getBondCount(); j < jmax; j++)
            if ( ((MolAtom)atom.getLigand(j)).getZ() == 2)
                    result++;
        return result;
    }

    static int determinePartialCleanType(MoleculeGraph mol, PartialCleanHelper pch,int[] flag)
    {
         // Returned when the fixed atoms lie in more than one fragment. In that case the z marks
         // are left in place.
         int result = 1;
         int natom = 0;
         int impacount = mol.getAtomCount();
         for ( int ia = 0; ia < impacount; ia++)
            if (mol.getAtom(ia).getZ() == 2)
            {
                // Bit 4 in flag records the fixed atoms; flag must hold at least one entry per
                // atom.
                flag[ia] |= 4;
                natom++;
            }
         // With fewer than two fixed atoms there is nothing to keep aligned, so type 4 is returned
         // before the helper is asked.
         if ( natom < 2 )
            return 4;
         int[] fixAtomIdx = new int[natom];
         int jj = 0;
         for ( int ia = 0; ia < impacount; ia++)
            if (mol.getAtom(ia).getZ() == 2)
               fixAtomIdx[jj++] = ia;
         int fragNum = pch.getFragCount(mol,fixAtomIdx);
         // fixed atoms lie in more than one fragment
         if (fragNum > 1)
            return result;
         int ctype = pch.determinePartialCleanType(mol, mol.getCtab(), fixAtomIdx);
         // Type 1 clears z on every atom, which drops all fixed marks.
         if (ctype == 1)
            removeFixAtomCoordinates(mol);
         return ctype;
    }

    /**
     * Marks one single bond as wiggly and returns true, or returns false if no candidate is found.
     * conn[x][i] must be the neighbour across atom x's bond i, because parity is read through conn
     * while the bond is read through getBond.
     */
    static boolean setCTWigglyBond(MoleculeGraph mol,int j,int k,int[][] conn)
    {
        MolBond wiggle = null;
        MolAtom atj = mol.getAtom( j );
        MolAtom atk = mol.getAtom( k );
        // An existing wiggly bond on either end counts as done, and nothing new is marked.
        if (hasWiggly( atj ) || hasWiggly( atk ))
           return true;

        // Order of preference: first a chain-middle end (exactly one of j, k has two neighbours)
        // with a parity 0 or 48 neighbour. Next a bond to a terminal neighbour of j, then of k.
        // Last, any parity 0 or 48 neighbour of j, then of k.
        if (conn[j].length == 2 && conn[k].length != 2)
        {  // one of them is in the middle of the chain
            for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
            {
                MolBond b = atj.getBond( i1 );
                int par = mol.getLocalParity( conn[j][i1] );
                if (b.getType() == 1 && (par == 0 || par == 48))
                {
                    wiggle = b;
                    break;
                }
            }
        } else if (conn[k].length == 2 && conn[j].length != 2)
        {
            for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
            {
                MolBond b = atk.getBond( i1 );
                int par = mol.getLocalParity( conn[k][i1] );
                if (b.getType() == 1 && (par == 0 || par == 48))
                {
                    wiggle = b;
                    break;
                }
            }
        }

        if (wiggle != null)
        {
          // flags 24 make the bond wiggly
          wiggle.setFlags(24,24);
          // The swap keeps node1 on atom j or k, so the wiggly end starts there.
          if (wiggle.getNode1() != atj && wiggle.getNode1() != atk)
              wiggle.swap();
          return true;
        }

        for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
        {
            MolBond b = atj.getBond( i1 );
            if (b.getType() == 1 && conn[conn[j][i1]].length == 1)
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
            wiggle.setFlags(24,24);
            if ( wiggle.getNode1() != atj )
                   wiggle.swap();
            return true;
       }
       for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
       {
            MolBond b = atk.getBond( i1 );
            if (b.getType() == 1 && conn[conn[k][i1]].length == 1)
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
            wiggle.setFlags(24,24);
            if ( wiggle.getNode1() != atk )
                   wiggle.swap();
            return true;
       }
       for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
       {
            MolBond b = atj.getBond( i1 );
            int par = mol.getLocalParity( conn[j][i1] );
            if (b.getType() == 1 && (par == 0 || par == 48))
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
             wiggle.setFlags(24,24);
             if ( wiggle.getNode1() != atj )
                   wiggle.swap();
             return true;
       }

       for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
       {
            MolBond b = atk.getBond( i1 );
            int par = mol.getLocalParity( conn[k][i1] );

            if (b.getType() == 1 && (par == 0 || par == 48))
            {
                 wiggle = b;
                 break;
            }
       }
       if (wiggle != null)
       {
             wiggle.setFlags(24,24);
             if ( wiggle.getNode1() != atk )
                   wiggle.swap();
             return true;
       }
       return false;
    }

    /**
     * The ligand whose lindex entry equals aid is skipped. Each remaining pair gets the difference
     * of its dm[aid] values, stored antisymmetrically and only where dm is still 0. For example,
     * np = 1.0 and ny = 2.5 give dm[x1][y1] = -1.5 and dm[y1][x1] = 1.5.
     */
    static void resolveIntAngles(int lid, int aid,double[][] dm, int [] lig,int[][] lindex)
    {
        int rm = -1;
        int lsize = lig.length;
            for ( int bb = 0; bb < lsize; bb++)
            {
                if (aid == lindex[lig[bb]][lid])
                   rm = lig[bb];
            }
            for ( int ad = 0; ad < lsize; ad++)
            {
                if (lig[ad] == rm)
                    continue;
                int x1 = lindex[lig[ad]][lid];
                double np = dm[aid][x1];
                for ( int ad1 = ad+1; ad1 < lsize; ad1++)
                {
                    if (lig[ad1] == rm)
                        continue;
                    int y1 = lindex[lig[ad1]][lid];
                    double ny = dm[aid][y1];
                    if (dm[x1][y1] == 0.)
                    {
                        dm[x1][y1] = -(ny - np);
                        dm[y1][x1] = ny - np;
                    }
                }
            }
    }

    /**
     * Returns the fixed ligand with the second smallest angular distance to aid as seen from lq.
     * It returns the nearest one when only one fixed ligand qualifies, and -1 when none does.
     */
    static int locateLargestAngleIndex(MoleculeGraph mol,int lq,int aid, int[] lig)
    {
        DPoint3 rc = mol.getAtom( lq ).getLocation();
        MolAtom nat = mol.getAtom( aid );
        double a_ang = rc.angle2D(nat.getX(),nat.getY());
        double va1 = Math.PI + Math.PI;
        double va2 = va1;
        int res1 = -1;
        int res2 = -1;
        for ( int j = 0, lsize = lig.length; j < lsize; j++)
        {
           MolAtom ap = mol.getAtom( lig[j] );
           if (ap.getZ() != 2 )
               continue;
           if (lig[j] == aid)
               continue;
           double np_ang = rc.angle2D(ap.getX(),ap.getY());
           double nv = Math.abs(np_ang - a_ang);
           double va = Math.PI + Math.PI - nv;
           // Distance folded into [0, pi]. For example, angles 0.1 and 6.0 differ by 5.9, which
           // folds to 2pi - 5.9, about 0.38.
           double va3 = nv < va ? nv : va;
           if (va3 < va1)
           {
               va2 = va1;
               res2 = res1;
               va1 = va3;
               res1 = lig[j];
           } else if (va3 < va2)
           {
               va2 = va3;
               res2 = lig[j];
           }
        }
        if (res2 == -1)
            return res1;
        else
            return res2;
    }

    static boolean hasWiggly(MolAtom ap)
    {
        long flags = 0;
        for ( int i = 0, icount = ap.getBondCount(); i < icount; i++)
        {
            MolBond b = ap.getBond( i );
            // Both bits of mask 24 must be set; one bit alone is not wiggly.
            flags = b.getFlags() & 24;
            if (flags == 24)
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the first property whose key contains "name" or "id", falling back to
     * SMILES. mol must be a Molecule.
     */
    static String getInfo(MoleculeGraph mol)
    {
        Molecule m = (Molecule)mol;
        String r = null;
        for ( int i = 0, ic = m.getPropertyCount(); i < ic; i++)
        {
           r = m.getPropertyKey(i);
           if (r.indexOf("name") != -1)
               return m.getProperty(r);
           if (r.indexOf("id") != -1)
               return m.getProperty(r);
        }
        new SmilesExport();
        return m.toFormat("smiles:S");
    }

    static int locateStartpointIdx(int[] bbranch,int rid,Vector st,MoleculeGraph mol)
    {
        for ( int i = 0, imax = bbranch.length; i < imax; i++)
        {
            int v = bbranch[i];
            // Both must hold: the id equals rid and the branch-point bit is set. The return value
            // is the position in st of that atom, not the atom index.
            if ((v & BRANCH_ID_MASK) == rid && (v & BRANCH_POINT_MASK) != 0)
                for ( int l = 0, lmax = st.size(); l < lmax; l++)
                    if (mol.indexOf((MolAtom)st.elementAt(l)) == i)
                        return l;
        }
        return -1;
    }

    /**
     * Sets z to 1 for every atom in branch idx, which removes the z = 2 mark.
     */
    static void resetToAngleSet(MoleculeGraph mol,int idx,int[] bbranch)
    {
        for ( int i = 0, imax = mol.getAtomCount(); i < imax; i++)
           if ((bbranch[i] & BRANCH_ID_MASK) == idx )
               mol.getAtom(i).setZ(1);
    }

    /**
     * True if some ring has only fixed atoms; an empty ring qualifies.
     */
    static boolean hasFullyFixedRing(MolAtom[][] rav)
    {
        for ( int i = 0, imax = rav.length; i < imax; i++)
        {
            MolAtom[] ra = rav[i];
            boolean flag = false;
            for ( int j = 0, jmax = ra.length; j < jmax; j++)
                if (ra[j].getZ() != 2)
                {
                   flag = true;
                   break;
                }
            if (!flag)
               return true;
        }
        return false;
    }

    static void calcInternalAngles( MolAtom[] fixa, double[][] dm, MoleculeGraph mol, int[][] lindex)
    {
        for ( int i = 0, imax = fixa.length; i < imax; i++)
        {
            MolAtom fa = fixa[i];
            DPoint3 rc = fa.getLocation();
            // fixa is treated as a cycle, so atom 0's left neighbour is the last atom.
            int idxl = (i - 1 + fixa.length) % fixa.length;
            int idxr = (i + 1) % fixa.length;
            MolAtom fal = fixa[idxl];
            MolAtom far = fixa[idxr];
            int lidx = mol.indexOf(fal);
            int ridx = mol.indexOf(far);
            int atidx = mol.indexOf(fixa[i]);
            double xx = rc.angle2D(fal.getX(),fal.getY());
            double yy = rc.angle2D(far.getX(),far.getY());
            double angle = xx - yy;
            // Brings the difference into [-pi, pi]. For example, 3.0 - (-3.0) = 6.0 becomes 6.0 -
            // 2pi, about -0.28.
            if (angle < -Math.PI)
            {
                angle += Math.PI + Math.PI;
            } else if (angle > Math.PI)
                angle -= Math.PI + Math.PI;
            int atilidx = lindex[lidx][atidx];
            int atiridx = lindex[atidx][ridx];
            dm[atilidx][atiridx] = -angle;
            dm[atilidx][atiridx] = angle;
        }
    }

    /**
     * Uses the first atom whose cyclic neighbours are both fixed too, and returns its negated
     * normalised angle. Returns 0 if no such triple exists.
     */
    static double calculateFixedBondAngle(MolAtom[] fixa, MoleculeGraph mol, int[][] lindex)
    {
        double angle = 0;
        for ( int i = 0, imax = fixa.length; i < imax; i++)
        {
            MolAtom fa = fixa[i];
            int idxl = (i - 1 + fixa.length) % fixa.length;
            int idxr = (i + 1) % fixa.length;
            MolAtom fal = fixa[idxl];
            MolAtom far = fixa[idxr];
            if (fa.getZ() == 2 && fal.getZ() == 2 && far.getZ() == 2)
            {
                DPoint3 rc = fa.getLocation();
                int lidx = mol.indexOf(fal);
                int ridx = mol.indexOf(far);
                int atidx = mol.indexOf(fixa[i]);
                double xx = rc.angle2D(fal.getX(),fal.getY());
                double yy = rc.angle2D(far.getX(),far.getY());
                angle = xx - yy;
                if (angle < -Math.PI)
                {
                    angle += Math.PI + Math.PI;
                } else if (angle > Math.PI)
                    angle -= Math.PI + Math.PI;
                int atilidx = lindex[lidx][atidx];
                int atiridx = lindex[atidx][ridx];
                return -angle;
            }
        }
        return angle;
    }

    /**
     * Sets z to 0 for every atom, not only the fixed ones.
     */
    static void removeFixAtomCoordinates(MoleculeGraph mol)
    {
         int acount = mol.getAtomCount();
         for ( int i = 0; i < acount; i++ )
         {
                MolAtom at = mol.getAtom( i );
                at.setZ(0.);
         }
    }

    /**
     * Insertion sort into descending order that carries b and tranx along in step. The strict <
     * keeps equal keys in their original order. Both vectors need at least array.length elements.
     */
    static void sort(int[] array, Vector b, Vector tranx)
    {
        int length = array.length;
        for (int i = 1; i < length; i++)
        {
            int x = array[i];
            Object B = b.elementAt(i);
            Object tx = tranx.elementAt(i);
            int j;
            for (j = i-1; j >=0 && array[j] < x; j--)
            {
                array[j+1] = array[j];
                b.setElementAt(b.elementAt(j),j+1);
                tranx.setElementAt(tranx.elementAt(j),j+1);
            }
            array[j+1] = x;
            b.setElementAt(B,j+1);
            tranx.setElementAt(tx,j+1);
        }
    }

    /**
     * Counts bonds beyond the two ring bonds of each atom; a six-ring with one substituent gives
     * 1.
     */
    static int getLigandsForRings(MolAtom[] av)
    {
        int noOfLig = 0;
        for ( int i1 = av.length -1; i1 >= 0; i1--)
            noOfLig += av[i1].getBondCount() - 2;
        return noOfLig;
    }

    /**
     * Rejects dimension below 2, any NaN coordinate, and any atom lying exactly on atom 0.
     */
    static boolean checkMoleculeNotZeroDimension(MoleculeGraph m)
    {
        if (m.getDim() < 2)
            return false;
        double xx = 0,yy = 0,zz = 0;
        int counter = 0;
        for ( int i = 0, imax = m.getNodeCount(); i < imax; i++)
        {
            MolAtom a = m.getAtom(i);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            if (Double.isNaN( x ) || Double.isNaN( y ) || Double.isNaN( z ))
                return false;
            if (counter == 0)
            {
                xx = x;
                yy = y;
                zz = z;
                counter++;
            } else
            {
                if (x == xx && y == yy && z == zz)
                    return false;
            }
        }
        return true;
    }

    static boolean contractedSgroup(MolAtom a)
    {
         if (a instanceof SgroupAtom)
         {
             return ((SgroupAtom)a).getSgroup().isContracted();
         }
         return false;
    }

    /**
     * Index of the first fixed atom, or -1.
     */
    static int getFixedIdx(MoleculeGraph mol)
    {
        for ( int i = 0, imax = mol.getAtomCount(); i < imax; i++)
            if (mol.getAtom(i).getZ() == 2)
                return i;
        return -1;
    }




}
