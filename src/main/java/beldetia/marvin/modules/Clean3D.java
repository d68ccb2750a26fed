package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import java.util.Vector;

/**
 * 3D building module
 *
 * Given a molecule without coordinates (most commonly 2D, but can be 3D without coordinates) returns a molecule filled with reasonable coordinates that represent a 3D structure.
 */
public class Clean3D extends MarvinModule implements CallbackIface{

    /** ideal bond angles in radians */
    static final double LINEAR = 3.141592653589793;
    static final double TRIGONAL = 2.0943951023931953;
    /**
     * 1.9106119 rad is about 109.47 degrees, and TRIGONAL is 2*pi/3, which is 120 degrees.
     */
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = 1.5707963267948966;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2.0943951023931953;
    static final double TRIGONAL_BIPYRAMIDAL_3 = 3.141592653589793;
    static final double OCTAHEDRAL_1 = 1.5707963267948966;
    static final double OCTAHEDRAL_2 = 3.141592653589793;

    /** bond types */
    static final int AROMATIC = 4;
    static final int SINGLE_OR_AROMATIC = 6;
    static final int DOUBLE_OR_AROMATIC = 7;
    static final int SINGLE_OR_DOUBLE = 5;
    static final int SINGLE = 1;
    static final int DOUBLE = 2;
    static final int TRIPLE = 3;

    /** stereo and parity flags */
    static final int CIS = 64;
    static final int TRANS = 32;
    /**
     * 504 = 8+16+32+64+128+256, so this mask covers both CIS and TRANS.
     */
    static final int STEREO_MASK = 504;
    static final int PARITY_EVEN = 32;
    static final int PARITY_ODD = 16;
    /**
     * 112 = 16+32+64, which covers PARITY_ODD, PARITY_EVEN and PARITY_UNSPEC. PARITY_EVEN and
     * PARITY_UNSPEC have the same bit values as TRANS and CIS, so the mask applied decides which
     * meaning a bit has.
     */
    static final int PARITY_MASK = 112;
    static final int PARITY_UNSPEC = 64;

    static final double EPS = 0.0001;
    /**
     * This is the square root of EPS: sqrt(0.0001) = 0.01.
     */
    static final double EPSSQRT = 0.01;
    static final double EPSMETRIDCHECK = 0.01;
    static final double MINMET = 1.0;
    static final double MINORTHOGONALCANDIDATE = 0.2;
    static final double MIND2RES = 1.0;
    static final double SINGULARTRANS = 2.0;

    boolean DOOPTIMIZE = true;
    boolean SKIPFINALOPT = false;
    boolean KILLOVERDIM = false;
    boolean DOPARTIALOPT = true;
    boolean DOREARRANGE = true;
    int PSEQGENSTRAT = 1;
    boolean preoptAnytime = true;
    int OPT_TO_USE = 48;
    boolean NEWREFINE = false;
    boolean performanceLog = false;
    boolean debugInitiated = false;
    boolean DreidingAfterClean = false;
    boolean JustDreiding = false;
    double[][][] M;
    Molecule orig;
    Molecule orig_clone = null;
    MoleculeGraph ORIG;
    SelectionMolecule molfrag;

    public static boolean disableDevelFeatures = false;

/***********************************************************************************************************/
/** TIMESTAMP FUNCTIONALITY                                                                                */
/***********************************************************************************************************/
    boolean OPT_storetimestamps = false;
    public static Stopper OPT_stoppper_equivalences = null;
    Vector OPT_timestampvector = null;

/***********************************************************************************************************/
/** PROGRESS DIALOG FUNCTIONALITY                                                                          */
/***********************************************************************************************************/

    public static ProgressObserver po = null;
    public static ProgressTool.ExtendedCanceller cleanCanceller = null;
    public static long OPT_timelimit = 0;
    public static boolean OPT_timelimit_given = false;
    public static int postep = 0;
    public static int pomaxstep = -1;
    public static class BooleanBuffer {
        public boolean b = false;
    }
    /**
     * This is a shared mutable holder, so code holding the reference sees cancellation when b is
     * set.
     */
    public static final BooleanBuffer pocancelled = new BooleanBuffer();

/***********************************************************************************************************/
/** OPTIONS                                                                                                */
/***********************************************************************************************************/

    // COMMON OPTIONS
    public static int OPT_UI_PROGRESSWINDOW=1;

    boolean OPT_UI_OPTIMISER_PAUSED=false;

    public static boolean OPT_UI_NOCHOOSERDIALOG = true;

    boolean OPT_fillMolWithConformers=false;
    boolean OPT_hydrogenize = false;
    boolean OPT_prehydrogenize = false;

    static boolean OPT_killflags = true;
    int OPT_cleanerToUse = 0;
    int OPT_clean3Dmolecules = 0;
    int OPT_optimization = 0;
    boolean OPT_CALCENERGY = false;
    boolean OPT_STOREENERGY = false;

    static double OPT_CP_MINMET = 2.0;
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
    public static double OPT_CP_EPS = 0.0001;
    public static boolean OPT_CP_ONETORSION = true;
    public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
    public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
    static double OPT_CP_RICT_MAX_DRMSD0 = 20.0;
    static double OPT_CP_RICT_MAX_DRMSD1 = 100.0;
    static double OPT_CP_OPTIM_MAX_DDENERGY = 10000.0;
    public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
    public static boolean OPT_CP_RICTENABLED = true;

/* Debugging options */
    public static Tracer cltracer = null;
    public static debugPrintout cldebug = null;
    public static debugPrintout debug_legacy = null;
    debugPrintout debug = new debugPrintout();
    boolean OPT_DEBUG_SKIPBUILD = false;
    boolean OPT_DEBUG_BUILDPARAMLOG = false;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
    boolean  OPT_DEBUG_WRITEFINALS = false;
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
    String OPT_DEBUG_SAMESUFFIX = null;

    String OPT_DEBUG_EXPORTFAILED = "smiles";


/******************************************************************************************/
/** OPTIMIZATION PARAMETERS                                                               */
/******************************************************************************************/

    /** Predetermined threshold values used as optimization limits       */
    public static final double OPT_LIMITS_VALUES[] = {0.01, 0.001, 0.0001, 0.00001};
    /**
     * These names run parallel to OPT_LIMITS_VALUES, index for index, and are padded to equal
     * width.
     */
    public static final String OPT_LIMITS_NAMES[] = {"very loose ", "normal     ", "strict     ", "very strict"};

    /** indexes into OPT_LIMITS_VALUES */
    public static int OPT_LIMITS_DEFAULT = 1;
    /**
     * All stages use index 1 by default, which is the "normal" limit of 0.001. Valid indexes are 0
     * to 3.
     */
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_FINALOPT = 1;

    boolean OPT_DREIDING = false;
    boolean OPT_DREIDING_MINKOWSKI = false;
    boolean DOCLEANFORNON3D = false;
    boolean MERGETOBUILDMOL = false;
    boolean OPT_DF_WRITEALLFINALCONFORMERS = false;

    String debugTab;
    int debugSpaces;
    int debugLevel;

    public static double MINEXT = 0.01;

    /** result codes of the coordinate generation */
    public static final int MAKECOORDS_OK = 1;
    public static final int MAKECOORDS_FAILED = 2;
    public static final int MAKECOORDS_CANCELLED = 3;
    
/*******************************************************************************/
/*  ATOM LABELLING FEATURE                                                                    */
/*******************************************************************************/
    public static int ASSIGNEDSTRIDCOUNT = 0; // counter for generating simple unique string identifiers
    /**
     * The counter is static, so ids are unique across all instances. The first call gives "uid_0",
     * the next "uid_1".
     */
    public static String getNewStringID() {
        String b = "uid_"+ASSIGNEDSTRIDCOUNT;
        ASSIGNEDSTRIDCOUNT++;
        return b;
    }
    /**
     * The value is the wall-clock time in milliseconds, stored as a decimal string. The vector is
     * created lazily on first use.
     */
    void addTimestampItem (String name) {
        long current = System.currentTimeMillis();
        if (OPT_timestampvector == null) OPT_timestampvector = new Vector();
        OPT_timestampvector.add(name);
        OPT_timestampvector.add(""+current);
    }
    void addTimestampItem (String name, long value) {
        if (OPT_timestampvector == null) OPT_timestampvector = new Vector();
        OPT_timestampvector.add(name);
        OPT_timestampvector.add(""+value);
    }
    /**
     * Copies every recorded name/value pair onto orig as string properties. A later pair with the
     * same name overwrites the earlier one. Does nothing if no item was ever added.
     */
    void storeTimestampVector ()
    {
	if ( OPT_timestampvector != null )
	{
	    for (int i=0;i<OPT_timestampvector.size();i++)
	    {
		// Entries are stored as name/value pairs, so the index advances twice per pass: once here
		// and once by the loop. Both addTimestampItem overloads always append two entries, which
		// keeps the size even.
		String name = (String)(OPT_timestampvector.get(i++));
		String value = (String)(OPT_timestampvector.get(i));
		orig.setProperty(name, value);
	    }
	}
    }

    /**
     * A molecule with no fragments passes, because the loop never runs.
     */
    public boolean checkGeometry (Molecule mol)
    {
        CGraph set[] = mol.findFrags(SelectionMolecule.class);
        for ( int i=0;i<set.length;i++ )
        {
            SelectionMolecule frag = (SelectionMolecule)set[i];
            double xyz[][] = new double[frag.getAtomCount()][3];
            for ( int j=0;j<xyz.length;j++ )
            {
                MolAtom atom = frag.getAtom(j);
                xyz[j][0] = atom.getX();
                xyz[j][1] = atom.getY();
                xyz[j][2] = atom.getZ();
            }
            // Only the boolean result is used; the four index buffers it fills are discarded. The
            // first failing fragment ends the check with false.
            if ( !FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(xyz, new IntegerBuffer(), new IntegerBuffer(), new IntegerBuffer(), new IntegerBuffer()) )
            {
                return false;
            }
        }
        return true;
    }
    public static class IntegerBuffer
    {
        public int v;
    }

    /** a simple mechanism to measure the consumed time. */
    public static class Stopper
    {
        /**
         * T_d accumulates time across stop/start cycles and is never reset. T_0 marks the start of
         * the current running segment.
         */
        long T_0 = 0;
        long T_d = 0;
        boolean stopped = true;
        public void start ()
        {
            // Calling start on a running stopper does nothing, so the current segment keeps its
            // original T_0.
            if ( stopped )
            {
                T_0 = System.currentTimeMillis ();
                stopped = false;
            }
        }
        /**
         * Starts timing immediately, whereas Stopper(false) starts stopped with zero time.
         */
        public Stopper ()
        {
            start ();
        }
        public Stopper ( boolean autostart )
        {
            if (autostart)start ();
        }
        /**
         * Includes the running segment. Example: run 100 ms, stop, start again, and 50 ms later
         * laptime returns 150.
         */
        public long laptime ()
        {

            if (stopped)return T_d;
            else return T_d + System.currentTimeMillis () - T_0;
        }
        /**
         * Returns the accumulated total; calling it again while stopped adds nothing.
         */
        public long stop ()
        {
            if (!stopped)
            {
                stopped = true;
                T_d += System.currentTimeMillis () - T_0;
            }
            return T_d;
        }
    }



}
