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
import beldetia.struc.DPoint3;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.CEdge;
import beldetia.struc.MolBond;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.BitSet;
import beldetia.struc.MDocument;
import java.io.Serializable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.File;
import java.io.PrintWriter;

/**
 * 3D building module
 *
 * Given a molecule without coordinates (most commonly 2D, but can be 3D without coordinates) returns a molecule filled with reasonable coordinates that represent a 3D structure.
 */
public class Clean3D extends MarvinModule implements CallbackIface{

    /** ideal bond angles in radians */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = 2.0943951023931953;
    /**
     * 1.9106119 rad is about 109.47 degrees, and TRIGONAL is 2*pi/3, which is 120 degrees.
     */
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = 1.5707963267948966;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2.0943951023931953;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = 1.5707963267948966;
    static final double OCTAHEDRAL_2 = Math.PI;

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


    /**
     * This is the modules main function implementation. First we obtain the
     * parameters and initialize the ProgressObserver. If the used parameters don't
     * require clean, then it is not invoked. The optional, additional optimization
     * steps are initialized here. When everything's in place, the chosen Clean
     * implementation (old or new) steps in.
     * @exception java.lang.RuntimeException
     */
    public Object modfunc(Object arg) {
        // args[0] is the molecule, also used as a MoleculeGraph. args[1] is the option string and
        // args[2] the progress observer; both may be absent or null.
        Object[] args = (Object[]) arg;
        orig = (Molecule) args[0];
        ORIG = (MoleculeGraph) args[0];
        CleanParams params = new CleanParams();
        // The list always holds at least one parameter set.
        myList alg_params = new myList(10);
        alg_params.add(params);
        // pocancelled is static, so it is cleared at the start of each call; otherwise a cancel
        // from an earlier run would stop this one at once.
        pocancelled.b = false;
        String options = "";
        if ((args.length > 1) && (args[1] != null)) {
            options = (String) args[1];
        }

        if ((args.length > 2) && (args[2] != null)) {
            po = (ProgressObserver) args[2];
            postep = 0;
            {
                // The wrapper forwards every call to the caller's observer, but a false return
                // from setProgressValue is also recorded in pocancelled, which the canceller polls
                // during cleaning.
                final ProgressObserver last_po = po;
                po = new ProgressObserver() {
                    public void initProgressMonitor(String title,
                            int minimum,
                            int maximum) {
                        last_po.initProgressMonitor(title, minimum, maximum);
                    }

                    public boolean setProgressValue(int value) {
                        boolean ret = last_po.setProgressValue(value);
                        if (!ret) { // canceled
                            pocancelled.b = true;
                        }
                        return ret;
                    }

                    public ProgressObserver newInstance() {
                        return last_po.newInstance();
                    }

                };
            } // code block for last_po final variable
        }
        // Help is printed when options start with 'h' or contain '?'; parsing still continues.
        if (options.length() > 0) {
            if ((options.charAt(0) == 'h') || (options.indexOf('?') >= 0)) {
                System.err.println(getHelpMessage(params));
            }
        }

        // Each row holds a command followed by its parameters. This first pass reads only the
        // debug level, so the level is known before later options print through debug.
        String[][] tokenized = tokenizeOptions(options, null);
        int debugLevel = 0;
        for (int t = 0; t < tokenized.length; t++) {
            if (tokenized[t].length < 2) {
                continue;
            }
            String value = tokenized[t][1];
            if (tokenized[t][0].equalsIgnoreCase("debug")
                    && (value.length() > 0)) {
                // Only the first character counts, so "7x" gives level 7. A non-digit falls
                // outside 0..9 and turns debug off.
                debugLevel = value.charAt(0) - '0';
                if ((debugLevel < 0) || (debugLevel > 9)) {
                    System.err.println(
                            "[debug]: wrong argument. Turn off debug printouts.");
                    debugLevel = 0; // disable debug
                }
            }
        } /// for t
        for (int t = 0; t < tokenized.length; t++) {
            if (tokenized[t].length < 1) {
                continue;
            }
            String command = tokenized[t][0];

            // Tracing replaces plain debug. Every selector gets depth 999, and the plain printer
            // is kept in debug_legacy so it can be restored when the run ends.
            if (command.equalsIgnoreCase("trace")) {
                cltracer = new Tracer();
                cltracer.newLevelOpen = new Tracer.Select(10);
                cltracer.newLevelOpen.maxDepth = 999;
                cltracer.showVisualisations = new Tracer.Select(10);
                cltracer.showVisualisations.maxDepth = 999;
                cltracer.enablePrintouts = new Tracer.Select(10);
                cltracer.enablePrintouts.maxDepth = 999;
                debug_legacy = debug;
                cldebug = new debugPrintout();
                cldebug.setDebugLevel(999);
                cldebug.init();
                cldebug.println("Started");
                cldebug.incLevel("Parse tracer settings");
                cltracer.setLegacyDebugPrinter(cldebug);
                // each item: L/V/M flags, a task ID and, after '-', a task parameter
                for (int k = 1; k < tokenized[t].length; k++) {
                    int command_level_allow = 0;
                    int command_visual_allow = 0;
                    int command_msg_allow = 0;
                    int command_task_ID = 0;
                    // -1 means no task parameter was given.
                    int command_sought_param = -1;
                    String cmdstr = tokenized[t][k];
                    for (int icommand = 0; icommand < cmdstr.length();
                            icommand++) {
                        char infoc = cmdstr.charAt(icommand);
                        if (infoc == 'L') {
                            command_level_allow = 1;
                        } else if (infoc == 'V') {
                            command_visual_allow = 1;
                        } else if (infoc == 'M') {
                            command_msg_allow = 1;
                        } else if (infoc == '-') {
                            command_sought_param = 0;
                        } else {
                            // Any character other than L, V, M or '-' must be a digit. Digits
                            // before '-' build the task ID and digits after it build the
                            // parameter, so "LM12-3" allows levels and messages for task 12 with
                            // parameter 3. Without '-' the parameter stays -1. A non-digit makes
                            // parseInt throw, and that exception is not caught here.
                            int lni = Integer.parseInt(java.lang.String.valueOf(
                                    infoc));
                            if (command_sought_param == -1) {
                                command_task_ID = 10 * command_task_ID + lni;
                            } else {
                                command_sought_param = 10 *
                                        command_sought_param + lni;
                            }
                        }
                    }
                    cldebug.println("Allow/Deny for " +
                            (command_level_allow != 0 ? "LEVEL " : "") +
                            (command_visual_allow != 0 ? "VISUAL " : "") +
                            (command_msg_allow != 0 ? "MSG " : "") +
                            " taskID: " + command_task_ID + " taskParam: " +
                            command_sought_param);
                    if (command_level_allow != 0) {
                        cltracer.newLevelOpen.add(command_task_ID,
                                command_sought_param);
                    }
                    if (command_visual_allow != 0) {
                        cltracer.showVisualisations.add(command_task_ID,
                                command_sought_param);
                    }
                    if (command_msg_allow != 0) {
                        cltracer.enablePrintouts.add(command_task_ID,
                                command_sought_param);
                    }
                } // for k
                cldebug.decLevel();
                if (debugLevel > 0) {
                    System.err.println(
                            "Switch off debug, using tracer based debugging.");
                    debugLevel = 0; // disable debug
                }
            }
        }
        // From here debug writes through the tracer's printer.
        if (cltracer != null) {
            debug = cldebug;
        }
        if (debugLevel > 0) {
            if (disableDevelFeatures) {
                System.err.println(
                        "Debug printouts disabled. Turn off debug printouts.");
            } else {

                // Level 9 means print everything (999).
                debug.setDebugLevel((debugLevel == 9) ? 999 : debugLevel);
                debug.init();
                debug.incLevel("Clean options:" + options);

                // This second call only explains the processed options through debug; its result
                // is not used.
                tokenizeOptions(options, debug); // explains processed

                debug.decLevel();
                debugInitiated = true;
            }
        }

        // If no strategy option appears, strategy 1 is set after the loop.
        boolean strategyGiven = false;
        debug.incLevel("Process options");
        for (int t = 0; t < tokenized.length; t++) {
            // A missing parameter reads as "", so short rows need no bounds checks below.
            String cmd = tokenized[t].length > 0 ? tokenized[t][0] : "";
            int pcount = tokenized[t].length - 1;
            String p1 = pcount >= 1 ? tokenized[t][1] : "";
            String p2 = pcount >= 2 ? tokenized[t][2] : "";
            String p3 = pcount >= 3 ? tokenized[t][3] : "";
            String p4 = pcount >= 4 ? tokenized[t][4] : "";
            String p5 = pcount >= 5 ? tokenized[t][5] : "";
            if (cmd.equals("S")) {
                if (p1.equals("0")) {
                    strategyGiven = true;
                    setCleanStrategy(0, alg_params, debug);
                } else if (p1.equals("1") || p1.equals("fast")) {
                    setCleanStrategy(1, alg_params, debug);
                    strategyGiven = true;
                } else if (p1.equals("2") || p1.equals("nofaulty")) {
                    strategyGiven = true;
                    setCleanStrategy(2, alg_params, debug);
                } else if (p1.equals("3") || p1.equals("fine")) {
                    setCleanStrategy(3, alg_params, debug);
                    strategyGiven = true;
                } else if (p1.equals("4") || p1.equals("conformers")) {
                    setCleanStrategy(4, alg_params, debug);
                    strategyGiven = true;
                } else if (p1.equals("5")) {
                    strategyGiven = true;
                    setCleanStrategy(5, alg_params, debug);
                }
                // params is re-read from the last entry of the list, so later options modify
                // whichever entry setCleanStrategy left last.
                params = (CleanParams) alg_params.get(alg_params.items - 1);
            } else if (cmd.equals("P")) {
                if (p1.length() > 0) {
                    // "P" with no parameter disables the export.
                    OPT_DEBUG_EXPORTFAILED = p1;
                } else {
                    OPT_DEBUG_EXPORTFAILED = null;
                }
                if (OPT_DEBUG_EXPORTFAILED == null) {
                    debug.println("[P]{} Disable export faileds");
                } else {
                    debug.println("[P]{" + OPT_DEBUG_EXPORTFAILED +
                            "} Export faileds");
                }
            } else if ((cmd.equalsIgnoreCase("debug")) ||
                    (cmd.equalsIgnoreCase("trace"))) {
                // noaction
            } else if (cmd.equalsIgnoreCase("skipbuild")) {
                OPT_DEBUG_SKIPBUILD = true;
                debug.println("[skipbuild] Skip build steps.");
            } else if (cmd.equalsIgnoreCase("sames")) {
                OPT_DEBUG_SAMESUFFIX = p1;
                System.err.println(
                        "Same structures with short clip will be writen.");
            } else if (cmd.equalsIgnoreCase("paramlog")) {
                OPT_DEBUG_BUILDPARAMLOG = true;
                if (p1 != "") {
                    OPT_DEBUG_PARAMLOGPREFIX = p1;
                }
                debug.println("[paramlog] Build parameter log. Prefix: " +
                        OPT_DEBUG_PARAMLOGPREFIX);
            } else if (cmd.equalsIgnoreCase("hydrogenize")) {
                OPT_hydrogenize = true;
                debug.println("[hydrogenize] Hydrogenize after clean");
            } else if (cmd.equalsIgnoreCase("prehydrogenize")) {
                OPT_prehydrogenize = true;
                debug.println("[prehydrogenize] Hydrogenize before clean");
            } else if (cmd.equalsIgnoreCase("timestamp")) {
                OPT_storetimestamps = true;
                OPT_stoppper_equivalences = new Stopper(false);
                debug.println("[timestamp] Store timestamps");
            } else if (cmd.equalsIgnoreCase("timelimit")) { // seconds
                try {
                    // The time limit is given in seconds and stored in milliseconds, so "30"
                    // becomes 30000. On a parse error the limit stays 0 and is not marked as
                    // given, so the default below applies. An explicit "0" means no deadline.
                    OPT_timelimit = Long.parseLong(p1) * 1000;
                    OPT_timelimit_given = true;
                } catch (Exception x) {
                    System.err.println("Cannot read timelimit from " + p1 +
                            ". Defaults will be used.");
                    OPT_timelimit = 0;
                }
                debug.println("[timelimit] Use time limit " + OPT_timelimit);
            } else if (cmd.equalsIgnoreCase("writeconfs")) {
                OPT_DEBUG_WRITEFINALS = true;
                if (p1 != "") {
                    OPT_DEBUG_FINALSFILEPREFIX = p1;
                }
                debug.println("[writeconfs] Write final conformers. Prefix: " +
                        OPT_DEBUG_FINALSFILEPREFIX);
            } else if (cmd.equalsIgnoreCase("ca")) {
                // "ca" also selects strategy 5.
                OPT_fillMolWithConformers = true;
                debug.println(
                        "[ca] Fill molecule property with conformational analysis info.");
                strategyGiven = true;
                setCleanStrategy(5, alg_params, debug);
            } else if (cmd.equalsIgnoreCase("c")) {
                // p1 "1" selects the old cleaner and "2" none; anything else leaves the choice
                // unchanged. p2 "1" restricts cleaning to molecules that are not already 3D.
                if (p1.equalsIgnoreCase("1")) {
                    OPT_cleanerToUse = 1;
                }
                if (p1.equalsIgnoreCase("2")) {
                    OPT_cleanerToUse = 2;
                }
                if (p2.equalsIgnoreCase("1")) {
                    OPT_clean3Dmolecules = 1;
                }
                String strcd = "[c] Cleaner to use: ";
                switch (OPT_cleanerToUse) {
                case 0:
                    strcd = strcd + "New";
                    break;
                case 1:
                    strcd = strcd + "Old";
                    break;
                case 2:
                    strcd = strcd + "None";
                    break;
                }
                if (OPT_cleanerToUse != 2) {
                    strcd = strcd + " for " +
                            (OPT_clean3Dmolecules == 0 ? "All" : "non-3D");
                }
                debug.println(strcd);
            } else if (cmd.equalsIgnoreCase("L")) {
                // Each of up to five parameters selects a limit index. A value that does not parse
                // or lies outside 0..3 leaves that index unchanged.
                if (p1 != "") {
                    try {
                        int value = Integer.parseInt(p1);
                        if ((value >= 0) && (value < OPT_LIMITS_NAMES.length)) {
                            OPT_LIMITS_DEFAULT = value;
                        }
                    } catch (Exception ex) {}
                }
                if (p2 != "") {
                    try {
                        int value = Integer.parseInt(p2);
                        if ((value >= 0) && (value < OPT_LIMITS_NAMES.length)) {
                            OPT_LIMITS_PREOPT = value;
                        }
                    } catch (Exception ex) {}
                }
                if (p3 != "") {
                    try {
                        int value = Integer.parseInt(p3);
                        if ((value >= 0) && (value < OPT_LIMITS_NAMES.length)) {
                            OPT_LIMITS_LASTOPT = value;
                        }
                    } catch (Exception ex) {}
                }
                if (p4 != "") {
                    try {
                        int value = Integer.parseInt(p4);
                        if ((value >= 0) && (value < OPT_LIMITS_NAMES.length)) {
                            OPT_LIMITS_LASTOPTCA = value;
                        }
                    } catch (Exception ex) {}
                }
                if (p5 != "") {
                    try {
                        int value = Integer.parseInt(p5);
                        if ((value >= 0) && (value < OPT_LIMITS_NAMES.length)) {
                            OPT_LIMITS_FINALOPT = value;
                        }
                    } catch (Exception ex) {}
                }
                debug.println("[o] Optimization to use: " +
                        (OPT_optimization == 0 ? "No" : "Dreiding") +
                        " Calc energy: " + OPT_CALCENERGY +
                        " Limit: " + OPT_LIMITS_FINALOPT + " (" +
                        OPT_LIMITS_NAMES[OPT_LIMITS_FINALOPT] + ")");
            } else if (cmd.equalsIgnoreCase("o")) {
                // a following "D" token is taken as the argument of "o"
                if (t < tokenized.length - 1) {
                    // When "o" is followed by a separate "D" token, that token becomes its
                    // argument and is skipped by t++, so it is not processed again as a command.
                    String lq = tokenized[t + 1].length > 0 ?
                            tokenized[t + 1][0] : "";
                    if (lq.equalsIgnoreCase("D")) {
                        p1 = lq;
                        t++;
                    }
                }
                // "0" and "D" change nothing.
                if (p1.equalsIgnoreCase("0") || p1.equals("D")) { // noaction
                    debug.println("O0 and OD are kept for compatibility reasons");
                } else {
                    if (p1.equalsIgnoreCase("1")) {
                        OPT_optimization = 1;
                    }
                    if (p2.equalsIgnoreCase("1")) {
                        OPT_CALCENERGY = true;
                    }
                    if (p3 != "") {
                        try {
                            int value = Integer.parseInt(p3);
                            if ((value >= 0) &&
                                    (value < OPT_LIMITS_NAMES.length)) {
                                OPT_LIMITS_FINALOPT = value;
                            }
                        } catch (Exception ex) {}
                    }
                    debug.println("[o] Optimization to use: " +
                            (OPT_optimization == 0 ? "No" : "Dreiding") +
                            " Calc energy: " + OPT_CALCENERGY +
                            " Limit: " + OPT_LIMITS_FINALOPT + " (" +
                            OPT_LIMITS_NAMES[OPT_LIMITS_FINALOPT] + ")");
                }
            } else if (cmd.equalsIgnoreCase("E")) {
                OPT_STOREENERGY = true;
                debug.println("[E] Store Dreiding energy in SDF property");
            } else if (cmd.equals("CPminmet")) {
                try {
                    double val = Double.parseDouble(p1);
                    OPT_CP_MINMET = val;
                    debug.println("[CPminmet] OPT_CP_MINMET=" + OPT_CP_MINMET);
                } catch (Exception x) {
                    debug.println("[CPminmet] parse error.");
                    System.err.println("Bad [CPminmet] argumantum.");
                }
            } else if (cmd.equals("CPeps")) {
                try {
                    double val = Double.parseDouble(p1);
                    OPT_CP_EPS = val;
                    debug.println("[CPeps] OPT_CP_EPS=" + OPT_CP_EPS);
                } catch (Exception x) {
                    debug.println("[CPeps] parse error.");
                    System.err.println("Bad [CPeps] argumantum.");
                }
            } else if (cmd.equals("CPonet")) {
                OPT_CP_ONETORSION = Boolean.valueOf(p1).booleanValue();
                debug.println("[CPonet] OPT_CP_ONETORSION=" +
                        OPT_CP_ONETORSION);
            } else if (cmd.equalsIgnoreCase("nextparamset") ||
                    cmd.equalsIgnoreCase("np")) {
                // Clones the current parameter set and appends it. Later options change only the
                // new copy; earlier entries keep the values they had at this point.
                params = (CleanParams) params.clone();
                alg_params.add(params);
                debug.println("[nextparamset] Parameter list new item");
            } else if (cmd.equalsIgnoreCase("acceptfault")) {
                params.ACCEPT_STEREO_NOK = true;
                debug.println("[acceptfault] Accept any structure generated");
            } else if (cmd.equals("CPfragmulti") || cmd.equalsIgnoreCase("fm")) {
                if (pcount >= 1) {
                    // One value sets all three multipliers, a second overrides ring and
                    // ring-before-close, and a third overrides ring-before-close only. MAX is the
                    // largest of the three, so "fm 2 3" gives chain 2, ring 3, before-close 3, max
                    // 3. parseInt is not guarded here.
                    int value = Integer.parseInt(tokenized[t][1]);
                    params.OPT_CP_FRAGMULTI_CHAIN = value;
                    params.OPT_CP_FRAGMULTI_RING = value;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = value;
                }
                if (pcount >= 2) {
                    int value = Integer.parseInt(tokenized[t][2]);
                    params.OPT_CP_FRAGMULTI_RING = value;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = value;
                }
                if (pcount >= 3) {
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE =
                            Integer.parseInt(tokenized[t][3]);
                }
                params.OPT_CP_FRAGMULTI_MAX = Math.max(Math.max(params.
                        OPT_CP_FRAGMULTI_CHAIN,
                        params.OPT_CP_FRAGMULTI_RING),
                        params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                debug.println("[CPfragmulti]");
                debug.println("    OPT_CP_FRAGMULTI_CHAIN=" +
                        params.OPT_CP_FRAGMULTI_CHAIN);
                debug.println("    OPT_CP_FRAGMULTI_RING=" +
                        params.OPT_CP_FRAGMULTI_RING);
                debug.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE=" +
                              params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
            } else if (cmd.equals("UIprogresswindow")) {
                OPT_UI_PROGRESSWINDOW = Integer.parseInt(p1);
                debug.println("[UIprogresswindow] OPT_UI_PROGRESSWINDOW=" +
                              OPT_UI_PROGRESSWINDOW);
            } else if (cmd.equals("UInochoose")) {
                OPT_UI_NOCHOOSERDIALOG = Boolean.valueOf(p1).booleanValue();
                debug.println("[UInochoose] OPT_UI_NOCHOOSERDIALOG=" +
                              OPT_UI_NOCHOOSERDIALOG);

            } else {
                System.err.println("Unknown Clean3D option: " + cmd);
            }
        } // cmd loop

        debug.decLevel();
        if (!strategyGiven) {
            setCleanStrategy(1, alg_params, debug);
        }


        // orig_clone aliases orig unless prehydrogenize is set; then it holds a copy taken before
        // hydrogens are added.
        orig_clone = orig;
        if (OPT_prehydrogenize) {
            orig_clone = new Molecule();
            orig.clonecopy(orig_clone);
            orig.hydrogenize(true);
            // Conformer info stored before hydrogens were added is invalidated.
            if (orig.getPropertyObject("conformerinfo") != null) {
                System.err.println("Warning! remove conformer info.");
                invalidateConformerInfo(orig);
            }
        } // else orig_clone not needed
        debug.println("Start clean");
        try {
            debug.printHR();

            boolean DO_CLEANING = true;
            switch (OPT_clean3Dmolecules) {
            case 0: // all
                DO_CLEANING = true;
                break;
            case 1: // only non-3D:
                // With option "c" second parameter 1, a molecule is left as it is only when it is
                // already 3D and checkGeometry accepts its geometry; anything else is cleaned.
                DO_CLEANING = !((orig.getDim() == 3) && checkGeometry(orig));
                break;
            default:
                break;
            }
            // Cleaner 2 ("None") turns cleaning off whatever the 3D check said.
            if (OPT_cleanerToUse == 2) {
                DO_CLEANING = false;
            }
            // Only startClean2 can set this to false; it stays true when the old cleaner runs or
            // no cleaning is done.
            boolean started_ok = true;

            long t_before_clean = 0;
            if (OPT_storetimestamps) {
                t_before_clean = System.currentTimeMillis();
                addTimestampItem("TIMESTAMP_beforeclean", t_before_clean);
            }


            // Defaults apply only when no time limit was given: 2 h = 7,200,000 ms while tracing,
            // 5 min = 300,000 ms for conformational analysis, otherwise 2 min = 120,000 ms.
            if (!OPT_timelimit_given) {
                if (cltracer != null) {
                    OPT_timelimit = 2 * 60 * 60 * 1000;
                } else if (OPT_fillMolWithConformers) {
                    OPT_timelimit = 5 * 60 * 1000;
                } else {
                    OPT_timelimit = 2 * 60 * 1000;
                }
            }

            // A canceller is built only when there is a deadline or a progress observer.
            if ((OPT_timelimit != 0) || (po != null)) {
                long f_stoptime_ = 0;
                if (OPT_timelimit != 0) {
                    f_stoptime_ = System.currentTimeMillis() + OPT_timelimit;
                }
                final long f_stoptime = f_stoptime_;
                final ProgressObserver f_po = po;
                ProgressTool.Canceller canceller = new ProgressTool.Canceller() {
                    long lastInvoked = 0;

                    boolean cancelled = false;

                    Throwable ttprev = null;

                    Throwable getFilledTT() {
                        return null;
                    }

                    String tt2s(Throwable tt) {
                        if (tt == null) {
                            return null;
                        }
                        return null;
                    }



                    // Cancellation latches: once true it stays true. The user's cancel through the
                    // wrapped observer is checked first, then the deadline; f_stoptime of 0 means
                    // there is no deadline.
                    public boolean isCancelled() {
                        if (cancelled) {
                            return true;
                        } // already done
                        if (pocancelled.b) {
                            cancelled = true;
                            return true;
                        }
                        long t_now = System.currentTimeMillis();
                        long t_elapsed = t_now - lastInvoked;
                        lastInvoked = t_now;
                        if ((f_stoptime != 0) && (t_now > f_stoptime)) {
                            System.err.println(
                                    "Timelimit exceeded. Try to increase timelimit with option [timelimit]");
                            cancelled = true;
                            return true;
                        }
                        return false;
                    }

                    public boolean canIStep() {
                        return true;
                    }
                }; // canceller
                cleanCanceller = new ProgressTool.ExtendedCanceller(canceller);
            }

            if (DO_CLEANING) {
                if (OPT_cleanerToUse == 0) { // NEW
                    //************************
                    //** invoke NEW cleaner **
                    //************************
                    debug.println("Invoke new cleaner - startClean2()");
                    // The tracer moves to task 2 and its printer becomes debug before the new
                    // cleaner runs.
                    if (cltracer != null) {
                        cltracer.changeTaskID(2);
                        debug = cltracer.switchDebug(cldebug, debug_legacy);
                    }
                    started_ok = startClean2(alg_params);
                } else { // OLD
                    debug.println("Invoke old cleaner");
                    startClean();
                } // old cleaner
            }

            if (OPT_storetimestamps) {
                long t_after_clean = System.currentTimeMillis();
                addTimestampItem("TIMESTAMP_afterclean", t_after_clean);
                addTimestampItem("CLEAN3D_time", t_after_clean - t_before_clean);
                if (OPT_stoppper_equivalences != null) {
                    addTimestampItem("CLEAN3D_eqtime",
                            OPT_stoppper_equivalences.laptime());
                }
                storeTimestampVector();
            }
            // Resets the indentation level left by nested debug levels.
            debug.setLevel(0);
            debug.printHR();
            debug.println("startClean() returned.");

            if (OPT_hydrogenize) {
                orig.hydrogenize(true); // hydrogens are added here.
                if (orig.getPropertyObject("conformerinfo") != null) {
                    System.err.println("Warning! remove conformer info.");
                    invalidateConformerInfo(orig);
                }
            }
            if (OPT_optimization == 1) {
                debug.incLevel("Invoke Dreiding");
                // The final optimization tolerance comes from OPT_LIMITS_FINALOPT; the default
                // index 1 gives 0.001.
                optimizeDreiding(OPT_LIMITS_VALUES[OPT_LIMITS_FINALOPT]);
                debug.decLevel();
            }
            if (OPT_CALCENERGY || OPT_STOREENERGY) {
                double[] energies = calculateDreiding();
                double energysum = 0;
                for (int f = 0; f < energies.length; f++) {
                    energysum += energies[f];
                    if (OPT_CALCENERGY) {
                        System.err.println("Dreiding energy for fragment " +
                                (f + 1) + "/" + energies.length + ": " +
                                energies[f]);
                    }
                }
                if (OPT_CALCENERGY) {
                    System.err.println("Dreiding energy sum: " + energysum);
                }
                if (OPT_STOREENERGY) {
                    if (started_ok) {
                        // The energy is rounded to two decimals: 12.3456 * 100 = 1234.56, rint
                        // gives 1235, so 12.35 is stored. Math.rint rounds exact halves to even.
                        orig.setProperty("Energy", "" + (Math.rint(energysum *
                                100) / 100));
                    } else {
                        // A failed start is labelled aborted when the canceller reports
                        // cancellation, otherwise failed.
                        if ((cleanCanceller != null) &&
                                cleanCanceller.isCancelled()) {
                            orig.setProperty("Energy", "CLEAN3D_ABORTED");
                        } else {
                            orig.setProperty("Energy", "CLEAN3D_FAILED");
                        }
                    }
                }
            } // else energy was not calculated, property not needed
        } catch (RuntimeException x) {
            // The legacy printer is restored and closed before the same exception is rethrown to
            // the caller.
            if (cltracer != null) {
                debug = debug_legacy;
            }
            debug.setLevel(0);
            debug.printHR();
            debug.println("Runtime exception caught: ");
            debug.println(x.getMessage());
            debug.close();
            throw x;
        }
        // The normal path restores the legacy printer too, and closes the tracer's printer when
        // tracing was on.
        if (cltracer != null) {
            debug = debug_legacy;
        } // restore to legacy
        debug.close();
        if (cldebug != null) {
            cldebug.close();
        }

        // The molecule passed in is returned, changed in place.
        return orig;
    }

    /**
     * Fills the parameter list with the parameter sets of the given clean
     * strategy, starting from the last parameter set of the list.
     */
    void setCleanStrategy(int strategy, myList paramsList, debugPrintout printout) {
        printout.println(new StringBuffer().append("Set clean strategy to ").append(strategy).toString());
        // The list must already hold at least one set. That last set is overwritten in place, so
        // any multiplicities given earlier for it are lost.
        CleanParams params = (CleanParams) paramsList.get(paramsList.items - 1);
        // Strategy 0 and any unknown value leave the list and its last set unchanged.
        switch (strategy) {
            case 0:
                printout.println("0: No strategy.");
                break;
            case 1:
                printout.println("1 (fast): default strategy");
                // multiplicity grows by a factor of 3; each step gets its own parameter set
                for (int multiplicity = 1; multiplicity <= 243; multiplicity *= 3) {
                    // All four multiplicities, including RINGBEFORECLOSE and MAX, are kept equal
                    // within each set.
                    params.OPT_CP_FRAGMULTI_CHAIN = multiplicity;
                    params.OPT_CP_FRAGMULTI_RING = multiplicity;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = multiplicity;
                    params.OPT_CP_FRAGMULTI_MAX = multiplicity;
                    // The flag is cleared on every set because the starting set, or a clone of it,
                    // may already carry true from an earlier option.
                    params.ACCEPT_STEREO_NOK = false;
                    // Multiplicity never reaches 729 inside the loop, so every pass appends a
                    // clone. Starting from one set, the list ends with seven: multiplicities 1, 3,
                    // 9, 27, 81, 243, and a further copy of the 243 set that is then marked to
                    // accept any structure.
                    if (multiplicity != 729) {
                        // The clone copies the values just set and is only overwritten on the next
                        // pass. The set appended last therefore keeps the final multiplicity.
                        params = (CleanParams) params.clone();
                        paramsList.add(params);
                    }
                }
                // the last parameter set accepts any structure
                params.ACCEPT_STEREO_NOK = true;
                break;
            case 2:
                printout.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
                // This starts at 3, not 1, and no set accepts faulty structures.
                for (int multiplicity = 3; multiplicity <= 243; multiplicity *= 3) {
                    params.OPT_CP_FRAGMULTI_CHAIN = multiplicity;
                    params.OPT_CP_FRAGMULTI_RING = multiplicity;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = multiplicity;
                    params.OPT_CP_FRAGMULTI_MAX = multiplicity;
                    params.ACCEPT_STEREO_NOK = false;
                    // No clone is made after the 243 pass. The list gains four sets, for five in
                    // all: 3, 9, 27, 81, 243.
                    if (multiplicity != 243) {
                        params = (CleanParams) params.clone();
                        paramsList.add(params);
                    }
                }
                break;
            case 3:
                printout.println("3 (fine): fine search: ifnd low energy conformer");
                // This is the same pattern starting at 27, giving three sets: 27, 81, 243.
                for (int multiplicity = 27; multiplicity <= 243; multiplicity *= 3) {
                    params.OPT_CP_FRAGMULTI_CHAIN = multiplicity;
                    params.OPT_CP_FRAGMULTI_RING = multiplicity;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = multiplicity;
                    params.OPT_CP_FRAGMULTI_MAX = multiplicity;
                    params.ACCEPT_STEREO_NOK = false;
                    if (multiplicity != 243) {
                        params = (CleanParams) params.clone();
                        paramsList.add(params);
                    }
                }
                break;
            case 4:
                printout.println("4 (conformers): conformational analysis");
                // This starts at 81, the highest starting multiplicity of all the strategies.
                for (int multiplicity = 81; multiplicity <= 243; multiplicity *= 3) {
                    params.OPT_CP_FRAGMULTI_CHAIN = multiplicity;
                    params.OPT_CP_FRAGMULTI_RING = multiplicity;
                    params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = multiplicity;
                    params.OPT_CP_FRAGMULTI_MAX = multiplicity;
                    params.ACCEPT_STEREO_NOK = false;
                    if (multiplicity != 729) {
                        params = (CleanParams) params.clone();
                        paramsList.add(params);
                    }
                }
                // Besides the parameter sets, this strategy also switches on storing the found
                // conformers in the molecule.
                OPT_fillMolWithConformers = true;
                break;
            case 5:
                printout.println("5: Fast only generation with no acceptance of faulty structures");
                // Only the existing last set is changed and no fallback set is added. Generation
                // therefore gets a single attempt, at multiplicity 1 with faulty structures
                // rejected.
                params.OPT_CP_FRAGMULTI_CHAIN = 1;
                params.OPT_CP_FRAGMULTI_RING = 1;
                params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
                params.OPT_CP_FRAGMULTI_MAX = 1;
                params.ACCEPT_STEREO_NOK = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the help text of the Clean 3D options, showing the current
     * fragment multiplicities of the given parameter set.
     */
    String getHelpMessage(CleanParams params) {
        // The help reflects current state. Limit values, defaults and low-level parameters are
        // read at call time rather than fixed in the text.
        String help = "Clean 3D options:\n\nHELP:\n   help shown if option string contains character ? or starts with character h\n\nSTRUCTURED OPTION EVALUATION:\n   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n     more ARGUMENTS.   \n   - An alphabetic character or an alphanumeric string between [ ] pairs\n     interpreted as OPTION. \n   - A numeric character or an alphanumeric string between { } pairs interpreted\n     as ARGUMENT (belonging to the last OPTION)\n\n   In a formal way:\n          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n\nCLEAN3D EXECUTION\n   STEP 1: Optional show of this help\n   STEP 2: Test for debug printout switch. If found, switch on debug printouts.\n   STEP 3: Evaluate option string\n           After evalution, if no clean strategy was specified in the option\n           string, set the default one. (See option [S]). This is equivalent\n           the append of [S]{1} or S1 to the end of the option string.\n   STEP 4  Hydrogenize molecule (if required, see later)\n   STEP 5: Run cleaner (if required, see later)\n   STEP 6: Hydrogenize molecule (if required, see later)\n   STEP 7: Run Dreiding optimization (if required, see later)\n   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n           STDERR and/or place their sum into SDF property.\n\nOPTIONS AND THEIR ARGUMENTS:\n   note: brackets ('[',']','{','}') can be ignored if one character option name\n         or one digit option parameter is enclosed by them.\n         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n\n   [S]           Set clean strategy                            (case sensitive)\n      Set parameters for specific clean strategies. The parameters are set at\n      the evalution of S option.\n      Argument 1: Strategy ID\n       {0}:           No strategy, leave parameters on default values\n                      After the evalution process, do not set default strategy.\n       {fast}:\n       {1}: (default) Default clean.\n                      Used for fast 3D generation. Tries fast generation, if\n                      fails, uses higher thresolds. Accept any structure.\n                      The default strategy is set after the option string\n                      evalution when it no contains any  S option.\n       {nofaulty}:\n       {2}:           Same as {fast} with no acceptance of faulty structures.\n                       Fragments failed left intact.\n       {fine}:\n       {3}:           Fine generation, finds low energy conformer\n       {conformers}:\n       {4}:           Conformational analysis, fill conformer info field\n       {5}:           Fast only generation, return if fails\n\n   [P]           Print clean failed structures to std. err.    (case sensitive)\n                 Disable print feature or change format\n      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n                  If argument not given, disable print feature\n       {smiles}   (default) Use smiles format\n       {mol}                Use mol format\n\n   [L]           Set optimization criteria                   (case insensitive)\n      Optimization limits can be set for different enviroments.\n      Possible optimization limit values:\n";
        // The loop runs over NAMES.length but also reads OPT_LIMITS_VALUES[i]. A shorter values
        // array would throw ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            help = new StringBuffer().append(help).append("       {").append(i).append("}:           ")
                    .append(OPT_LIMITS_NAMES[i]).append("          (limit=").append(OPT_LIMITS_VALUES[i]).append(")\n")
                    .toString();
        }
        // The defaults shown are the current static indices, not literal numbers. If an option has
        // changed OPT_LIMITS_PREOPT, for example, the help shows the changed index.
        String helpWithOptions = new StringBuffer().append(help)
                .append("      Argument 1:   Limit for non-specified enviroments     (default: ")
                .append(OPT_LIMITS_DEFAULT).append(")\n")
                .append("      Argument 2:   Limit for preoptimizations              (default: ")
                .append(OPT_LIMITS_PREOPT).append(")\n")
                .append("      Argument 3:   Last clean 3D build optimization limit  (default: ")
                .append(OPT_LIMITS_LASTOPT).append(")\n")
                .append("      Argument 4:   Last clean 3D build optimization limit  (default: ")
                .append(OPT_LIMITS_LASTOPTCA).append(")\n")
                .append("                    for conformational analysis ([CA] or S4 or S{conformers})\n")
                .append("      Argument 5:   Limit for optional optimization (STEP7) (default: ")
                .append(OPT_LIMITS_FINALOPT).append(")\n").append("\n")
                .append("   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n")
                .append("      If no clean3D error occured the Dreiding energy for each fragment will be\n")
                .append("      calculated in STEP8 and their sum will be placed to the sdf property with\n")
                .append("      ID \"Energy\" of molecule.\n")
                .append("      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n")
                .append("      instead.\n")
                .append("      If clean3D execution aborted (for example because of time limit) then\n")
                .append("      store \"CLEAN3D_ABORTED\".\n").append("\n")
                .append("   [timelimit]   Modify default time limit for cleaning      (case insensitivr)\n")
                .append("      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n")
                .append("      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n")
                .append("                       [timelimit]0     cleaner will not give up due to timeout\n")
                .append("      Default values:\n").append("           2 minutes for normal clean process\n")
                .append("           5 minutes for conformational analysis\n")
                .append("         120 minutes if [trace] used\n").append("\n")
                .append("   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n")
                .append("      Timestamps and relative time measurement infos wwill be stored into SDF\n")
                .append("      property strings.\n").append("      Stored abslute time stamps:\n")
                .append("       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n")
                .append("                                  process\n")
                .append("       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n")
                .append("                                  process\n")
                .append("       Timestamps represents the time in millisecunds elapsed since\n")
                .append("       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n")
                .append("      Stored relative time measurements:\n")
                .append("       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n")
                .append("       ID=\"CLEAN3D_eqtime\"        total time spent in equivalence perception\n").append("\n")
                .append("   [c]           Cleaner to use in STEP 5                    (case insensitive)\n")
                .append("      Argument 1: cleaning method to use\n").append("       {0}: (default) New cleaner\n")
                .append("       {1}:           Old cleaner\n")
                .append("       {2}:           Do not generate 3D coordinates \n")
                .append("      Argument 2: skip clean for 3D molecules\n")
                .append("       {0}: (default) Force clean for every molecule\n")
                .append("       {1}:           Skip clean for 3D molecules. Only molecules with\n")
                .append("                      3D geometry will be skipped.")
                .append("      Example:          m...c01...  Run new cleaner only for non-3D molecules\n")
                .append("                        m...c1...   Run old cleaner only for all molecules\n")
                .append("                        m...c11...  Run old cleaner only for non-3D molecules\n").append("\n")
                .append("   [ca]          Conformational analysis                     (case insensitive)\n")
                .append("         Fill a specific molecule property with conformers found.\n")
                .append("         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n")
                .append("\n")
                .append("   [prehydrogenize] Hydrogenize in STEP 4                    (case insensitive)\n")
                .append("       Add hydrogenes to molecule in STEP 4 (before cleaning)\n").append("\n")
                .append("   [hydrogenize] Hydrogenize in STEP 6                       (case insensitive)\n")
                .append("       Add hydrogenes to molecule in STEP 6\n")
                .append("       WARNING! Removes conformer info.\n").append("\n")
                .append("   [o]           Optimization in STEP 7                      (case insensitive)\n")
                .append("      Argument 1: Optimization\n").append("       {0}: (default) No optimization in STEP 7\n")
                .append("       {1}:           Use Dreiding in STEP 7\n")
                .append("      Argument 2: Write Dreiding energy \n")
                .append("       {0}: (default) No energy calculation STEP 8\n")
                .append("       {1}:           Write Dreiding energy in STEP 8\n")
                .append("      Argument 3: Optimization criteria\n").toString();
        // The entry whose index equals OPT_LIMITS_FINALOPT is marked "(default)". If that field is
        // outside 0 to 3, no entry is marked.
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            helpWithOptions = new StringBuffer().append(helpWithOptions).append("       {").append(i).append("}: ")
                    .append(i == OPT_LIMITS_FINALOPT ? "(default)" : "         ").append(" ")
                    .append(OPT_LIMITS_NAMES[i]).append("\n").toString();
        }
        // The params argument is dereferenced for the fragment multiplicities, so it must not be
        // null. Only the CHAIN, RING and RINGBEFORECLOSE values are printed.
        return new StringBuffer().append(helpWithOptions)
                .append("       This optimization criteria also can be set with option [L].\n").append("\n")
                .append("   [compatible]  Run compatible option string evaluation     (case insensitive)\n")
                .append("         Compatible option string evaluation will be executed to first argument\n")
                .append("\n").append("  DEBUG RELATED OPTIONS:\n").append("\n")
                .append("   [debug]       Debug printout                              (case insensitive)\n")
                .append("       {0}: (default) No debug printout\n")
                .append("       {1}..{8}:      Show 1 .. 8 level of debug info\n")
                .append("       {9}:           Show all debug info\n").append("\n")
                .append("   [trace]       Switch on code trace                        (case insensitive)\n")
                .append("\n")
                .append("   [skipbuild]   Skip structure build                        (case insensitive)\n")
                .append("       The build cycle will be skipped.\n").append("\n")
                .append("   [paramlog]    Store clean parameters                      (case insensitive)\n")
                .append("       { <FILENAME PREFIX> }\n")
                .append("       Store internal build parameters for further evaluation.\n")
                .append("       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.bin\n")
                .append("             default value: ").append(OPT_DEBUG_PARAMLOGPREFIX).append("\n").append("\n")
                .append("   [writeconfs] Write conformers to mol file                 (case insensitive)\n")
                .append("       { <FILENAME PREFIX> }\n")
                .append("       Write all generated conformers for each fragment into molfiles.\n")
                .append("       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.mol\n")
                .append("             default value: ").append(OPT_DEBUG_FINALSFILEPREFIX).append("\n").append("\n")
                .append("   The following low level cleaner parameters can be set:\n").append("\n")
                .append("   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n")
                .append("       { <double value for OPT_CP_MINMET> }\n").append("       default value: ")
                .append(OPT_CP_MINMET).append("\n").append("\n")
                .append("   [CPeps]       EPS value for floating point operations       (case sensitive)\n")
                .append("       { <double value for OPT_CP_EPS> }\n").append("       default value: ")
                .append(OPT_CP_EPS).append("\n").append("\n")
                .append("   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n")
                .append("       { <boolean value for OPT_CP_ONETORSION> }\n").append("       default value: ")
                .append(OPT_CP_ONETORSION).append("\n").append("\n").append("   Iterative low-level parameters\n")
                .append("   The cleaner can try iterative parameter refinement in case no structure can\n")
                .append("   be generated with a given set of parameters.\n").append("\n")
                .append("   [nextparamset]                                            (case insensitive)\n")
                .append("   [np]                                                      (case insensitive)\n")
                .append("       Copy the last state of paramset. The following paramset related options\n")
                .append("       will apply to the next level of paramsets.\n").append("\n")
                .append("   [acceptfault]                                             (case insensitive)\n")
                .append("       Accept any generated structure.\n").append("\n")
                .append("   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n")
                .append("   [fm]                                                      (case insensitive)\n")
                .append("       Note that setting cleaner strategy will overwrite these settings.\n")
                .append("       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n")
                .append("             current value: ").append(params.OPT_CP_FRAGMULTI_CHAIN).append("\n")
                .append("       { <integer value for OPT_CP_FRAGMULTI_RING> }\n").append("             current value: ")
                .append(params.OPT_CP_FRAGMULTI_RING).append("\n")
                .append("       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n")
                .append("             current value: ").append(params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE).append("\n")
                .append("\n").toString();
    }

/**
 * Reads the old one-letter options left to right. Each letter only assigns flags, so when two
 * letters conflict the later one wins ("Mr" leaves rearrangement off). Unknown letters are
 * reported and skipped.
 */
void processOldOptionString(String oldoptionString) {

    for (int i = 0; i < oldoptionString.length(); ++i) {
        char c = oldoptionString.charAt(i);
        switch (c) {
        // Digits are accepted and ignored.
        case '0':
        case '1':
            break;

        case 'h':
        case '?':
            System.err.println("Clean3D options:");
            System.err.println("  B  Merge build sequence to build.mol");
            System.err.println("  j  do not skip 3D clean for non-3D molecules.");
            System.err.println("  R  Use new refinement");
            System.err
                    .println("  S  Skip final optimization");
            System.err.println("  P  Performance log. Echo to stderr the param string, molecule (SMILES) and times");
            System.err.println("  M  Placement with no partial opt, Jacobi, Dreiding");
            System.err.println("  L  Optimize with Dreiding after all.");
            System.err.println("  J  Calculate JUST Dreiding energy with NO clean.");
            System.err.println("  E  Calculate Dreiding energy after clean.");
            System.err
                    .println("  c  Clip dimensions higher than 3 at Jacobi based rearrangement");
            System.err
                    .println("  n  Do NOT optimize the rearranged system");
            System.err.println("  N  Use the new default optimization algorithm");
            System.err.println("  p  Skip partial optimization steps");
            System.err.println("  r  Turn off system rearrangement");
            System.err
                    .println("  s  SKIP Advanced placement sequence generation strategy");
            System.err.println("  l  Preopotimization only after a layer placed");
            System.err.println("  OD Do 3D clean for non-3D molecules then optimize with Dreiding.");
            // The developer letters are still listed here; when disabled they are parsed but have
            // no effect.
            if (disableDevelFeatures) {
                System.err.println("The following options are disabled:");
            }

            System.err.println("  b  do backchecks");
            System.err.println("  d  Make HTML debug printouts (1 level)");
            System.err.println("  D  Make HTML debug printouts (all level)");
            System.err.println("  e  Make HTML debug printout, echo messages to STDERR");

            break;

        case 'B':
            debug.println("[B] Merge build sequence to build.mol");
            MERGETOBUILDMOL = true;
            break;

        // 'd' always runs init and sets level 1, while 'D', 'b' and 'e' run init only if it has
        // not been done yet. So "Dd" ends at level 1.
        case 'd':
            if (!disableDevelFeatures) {
                debug.setDebugLevel(1);
                debug.init();
                debug.println("[d] Debug printouts switched on. Parameter string: "+oldoptionString);
                debugInitiated = true;
            }
            break;
        case 'D':
            if (!disableDevelFeatures) {
                debug.setDebugLevel(999);
                if (!debugInitiated) {
                    debug.init();
                    debugInitiated = true;
                }
                debug.println("[D] Full debug printouts");
            }
            break;

        case 'b':
            if (!disableDevelFeatures) {
                if (!debugInitiated) {
                    debug.init();
                    debugInitiated = true;
                    debug.setDebugLevel(1);
                }
                debug.println("[b] Back check switched on");
                debug.setBackCheckLevel(1);
            }
            break;

        case 'e':
            if (!disableDevelFeatures) {
                debug.setEcho(true);
                if (!debugInitiated) {
                    debug.init();
                    debugInitiated = true;
                    debug.setDebugLevel(1);
                }
                debug.println("[e] Debug printouts will echoed to System.err");
            }
            break;

        case 'R':
            debug.println("[R] Use new refinement");
            NEWREFINE = true;
            break;

        case 'S':
            debug.println("[S] Skip final optimization");
            SKIPFINALOPT = true;
            break;

        // Echoes the whole option string once for each 'P'.
        case 'P':
            debug.println("[P] Performance log. Echo to stderr all the processed fragments and times");
            performanceLog = true;
            System.err.println(oldoptionString);
            break;

        case 'M':
            preoptAnytime = false;
            DOOPTIMIZE = false;
            DOPARTIALOPT = false;
            DOREARRANGE = true;
            OPT_DREIDING_MINKOWSKI = true;
            debug.println("[M] Placement with no partial opt, Jacobi, Dreiding");
            break;

        case 'c':
            KILLOVERDIM = true;
            debug.println("[c] Dimensions over first 3 real will clipped");
            break;

        case 's':
            PSEQGENSTRAT = 0;
            debug.println("[s] SKIP Advanced placement sequence generation strategy");
            break;

        case 'n':
            DOOPTIMIZE = false;
            debug.println("[n] Will NOT optimize the minkovski coordinate set");
            break;

        case 'p':
            DOPARTIALOPT = false;
            debug.println("[p] NOT Do partial optimization");
            break;

        case 'r':
            DOREARRANGE = false;
            debug.println("[r] Turn off rearrangement");
            break;

        case 'N':
            OPT_TO_USE = 1;
            debug.println("[N] Will use new optimization defaults");
            break;

        case 'j':
            debug.println("[j] Do not skip 3D clean only for non-3D molecules.");
            DOCLEANFORNON3D = true;
            break;
            
        case 'l' :
            preoptAnytime = false;
            debug.println("[l] Preoptimiziation only after a layer placed");
            break;

        case 'L':
            OPT_DREIDING = true;
            debug.println("[L] Optimize with dreiding");
            break;

        case 'J':
            JustDreiding = true;
            debug.println("[J] Calculate Dreiding with no clean");
            break;

        case 'E':
            DreidingAfterClean = true;
            debug.println("[E] Calculate Dreiding after clean");
            break;
            
        // Consumes the next character as well, and only 'D' there has any effect. So "Ox" drops
        // the x silently, and a trailing 'O' does nothing.
        case 'O' : case 'o' :
            ++i;
            if (i < oldoptionString.length() && oldoptionString.charAt(i) == 'D') {
                DOCLEANFORNON3D = true;
                OPT_DREIDING = true;
                debug.println("[OD] Do 3D clean for non-3D molecules then optimize with Dreiding.");
            }
            break;

        default:
            String message = String.valueOf(c)+": bad Clean3D option";
            debug.println(message);
            System.err.println(message);
        }
    }

}

    /**
     * Tokenizes the option string for the new syntax
     * 
     */
    String[][] tokenizeOptions(String optionString, debugPrintout dpo) {
        // Syntax rules: a letter is a one-character option name, and '[...]' is a multi-character
        // name. After a name, each digit is one argument, and '{...}' is one argument of any text.
        // Worked example: "a12[xy]{3.5}b" gives {"a","1","2"}, {"xy","3.5"}, {"b"}. Null or empty
        // input gives an empty array.
        if (optionString == null)
            return new String[0][0];
        int i = 0;
        // character kind: 0 ignored, 1 name, 2 argument
        int[] c = new int[optionString.length()];
        // option index for names, argument index for arguments
        int[] f = new int[optionString.length()];
        boolean arguments = false;
        int maxFN = 0;
        int maxAN = 0;
        while (i < optionString.length()) {
            char ch = optionString.charAt(i);
            // The closing ']' keeps kind 0, and an unclosed '[' runs to the end of the string.
            if (ch == '[') {
                arguments = true;
                // Argument indices restart at 0 for every new option name.
                maxAN = 0;
                ++i;
                while (i < optionString.length()
                        && optionString.charAt(i) != ']') {
                    c[i] = 1;
                    f[i] = maxFN;
                    ++i;
                }
                ++i;
                ++maxFN;
            } else if (isAlphabeticCharacter(ch)) {
                arguments = true;
                maxAN = 0;
                c[i] = 1;
                f[i] = maxFN;
                ++maxFN;
                ++i;
            } else if (ch == '{') {
                ++i;
                while (i < optionString.length()
                        && optionString.charAt(i) != '}') {
                    if (arguments) {
                        c[i] = 2;
                        f[i] = maxAN;
                    }
                    ++i;
                }
                ++i;
                ++maxAN;
            } else if (isDigit(ch)) {
                if (arguments) {
                    c[i] = 2;
                    f[i] = maxAN;
                    ++maxAN;
                }
                ++i;
            } else {
                // Any other character is dropped; '?' is dropped without a message.
                if (ch != '?') {
                    System.err
                            .println("Non recognized option character: " + ch);
                }
                ++i;
            }
        }
        String[][] options = new String[maxFN][];

        int fnCounter = 0;
        i = 0;
        while (i < optionString.length() && fnCounter < options.length) {
            while (i < optionString.length() && c[i] != 1) {
                ++i;
            }
            int j = i;
            int aN = 1;
            // Scans up to the next character that names a later option; everything in between
            // belongs to this one. The last argument seen has the highest index, so aN is that
            // index plus one for the name slot plus one.
            while (j < optionString.length()
                    && (c[j] != 1 || f[j] <= f[i])) {
                if (c[j] == 2) {
                    aN = f[j] + 2;
                }
                ++j;
            }
            options[fnCounter] = new String[aN];
            // Slots start as "" so arguments that marked no character read as empty strings, not
            // null.
            for (int arg = 0; arg < options[fnCounter].length; arg++) {
                options[fnCounter][arg] = "";
            }
            for (j = i; j < optionString.length()
                    && (c[j] != 1 || f[j] <= f[i]); ++j) {
                if (c[j] == 1) {
                    options[fnCounter][0] += optionString.charAt(j);
                } else if (c[j] == 2 && f[j] + 1 < options[fnCounter].length) {
                    options[fnCounter][f[j] + 1] += optionString.charAt(j);
                }
            }
            i = j;
            ++fnCounter;
        }
        // Runs only when a '[' marked no name character but still took an option index. The
        // missing entries are appended at the end as a lone empty name, so the options after it
        // move one position forward: "[]a" gives {"a"}, {""}.
        while (fnCounter < options.length) {
            options[fnCounter] = new String[1];
            options[fnCounter][0] = "";
            ++fnCounter;
            if (dpo != null) {
                dpo.reportError("Option string tokenization error");
            }
        }

        // The HTML tables are written only when a debug printout is given.
        if (dpo != null) {
            dpo.incLevel("Tokenized options");
            dpo.println("Option string: " + optionString);
            dpo.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
            for (int j = 0; j < optionString.length(); ++j) {
                dpo.print("<TD>"+optionString.charAt(j)+"</TD>");
            }
            dpo.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
            for (int j = 0; j < optionString.length(); ++j) {
                dpo.print("<TD>"+c[j]+"</TD>");
            }
            dpo.print("</TR><TR><TD><B>Number</B>");
            for (int j = 0; j < optionString.length(); ++j) {
                dpo.print("<TD>"+f[j]+"</TD>");
            }
            dpo.println("</TR></TABLE>");
            int maxANoFName = 0;
            for (int fN = 0; fN < options.length; fN++) {
                if (options[fN].length > maxANoFName) {
                    maxANoFName = options[fN].length;
                }
            }
            dpo.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN="+maxANoFName+"><B>Option arguments:</B></TD>");
            for (int fN = 0; fN < options.length; fN++) {
                dpo.print("<TR><TD>"+fN+"</TD><TD>"+options[fN][0]+"</TD>");
                for (int aN = 1; aN < options[fN].length; aN++) {
                    dpo.print("<TD>"+options[fN][aN]+"</TD>");
                }
                dpo.print("</TR>");
            }
            dpo.println("</TABLE>");
            dpo.decLevel();
        }
        return options;
    }

    boolean isAlphabeticCharacter(char c) {
        return ((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z'));
    }

    boolean isAlphaNumericCharacter(char c) {
        return ((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0')
                && (c <= '9'));
    }

    boolean isDigit(char c) {
        return ((c >= '0') && (c <= '9'));
    }

    /**
     * Adds (x, y, z) to every atom of every fragment; each fragment must be a MoleculeGraph for
     * the cast.
     */
    static void Translate(double x, double y, double z, CGraph[] fragments) {
        for (int fI = 0; fI < fragments.length; fI++) {
            for (int atomI = 0; atomI < fragments[fI].getNodeCount(); atomI++) {
                MolAtom atom = ((MoleculeGraph) fragments[fI])
                        .getAtom(atomI);
                atom.setX(atom.getX() + x);
                atom.setY(atom.getY() + y);
                atom.setZ(atom.getZ() + z);
            }
        }
    }

    /**
     * Calculates the bounding box of the given fragments.
     * 
     * @param fragments
     *            CGraph[] the fragments
     * @return double[][] the bounding box. The returned array contains three
     *         subarrays with three elements. The first subarray contains the
     *         average coordinates of all atoms. The second and third subarrays
     *         contain the maximum and minimum coordinates of an imaginary box
     *         containing all the atoms
     */
    static double[][] calc3DBounds(CGraph[] fragments) {
        double[][] bounds = new double[3][3];
        MolAtom atom;
        int atomCounter = 0;
        // The first atom seeds both max and min, so negative coordinates are not compared against
        // the initial zeros.
        for (int fI = 0; fI < fragments.length; fI++) {
            for (int atomI = 0; atomI < fragments[fI].getNodeCount(); atomI++) {
                atom = ((MoleculeGraph) fragments[fI]).getAtom(atomI);
                double x = atom.getX();
                double y = atom.getY();
                double z = atom.getZ();
                bounds[0][0] += x;
                bounds[0][1] += y;
                bounds[0][2] += z;
                if ((atomI == 0 && fI == 0) || x > bounds[1][0])
                    bounds[1][0] = x;
                if ((atomI == 0 && fI == 0) || y > bounds[1][1])
                    bounds[1][1] = y;
                if ((atomI == 0 && fI == 0) || z > bounds[1][2])
                    bounds[1][2] = z;
                if ((atomI == 0 && fI == 0) || x < bounds[2][0])
                    bounds[2][0] = x;
                if ((atomI == 0 && fI == 0) || y < bounds[2][1])
                    bounds[2][1] = y;
                if ((atomI == 0 && fI == 0) || z < bounds[2][2])
                    bounds[2][2] = z;
                ++atomCounter;
            }
        }
        // With no atoms the average stays (0,0,0) instead of dividing by zero.
        if (atomCounter != 0) {
            bounds[0][0] = bounds[0][0] / atomCounter;
            bounds[0][1] = bounds[0][1] / atomCounter;
            bounds[0][2] = bounds[0][2] / atomCounter;
        }
        return bounds;
    }

    /**
     * Places the single molecule fragments at the vertices of a cubic raster.
     * 
     * @param fragments
     *            CGraph[] The fragments of the molecule.
     */

    static void placeRaster(CGraph[] fragments) {
        double[] centerX = new double[fragments.length];
        double[] centerY = new double[fragments.length];
        double[] centerZ = new double[fragments.length];
        double maxR = 0;
        MoleculeGraph mol;
        MolAtom atom;
        // Finds each fragment's centroid and maxR, the largest distance along any single axis from
        // an atom to its own fragment's centroid, taken over all fragments. An empty fragment
        // keeps centroid (0,0,0). Each fragment is marked 3D first.
        for (int fI = 0; fI < fragments.length; fI++) {
            mol = (MoleculeGraph) fragments[fI];
            mol.setDim(3);
            int atomsN = mol.getNodeCount();
            for (int atomI = 0; atomI < atomsN; atomI++) {
                atom = mol.getAtom(atomI);
                centerX[fI] += atom.getX();
                centerY[fI] += atom.getY();
                centerZ[fI] += atom.getZ();
            }
            centerX[fI] = (atomsN > 0) ? (centerX[fI] / atomsN) : (centerX[fI]);
            centerY[fI] = (atomsN > 0) ? (centerY[fI] / atomsN) : (centerY[fI]);
            centerZ[fI] = (atomsN > 0) ? (centerZ[fI] / atomsN) : (centerZ[fI]);
            for (int atomI = 0; atomI < atomsN; atomI++) {
                atom = mol.getAtom(atomI);
                double dx = Math.abs(centerX[fI] - atom.getX());
                if (dx > maxR)
                    maxR = dx;
                double dy = Math.abs(centerY[fI] - atom.getY());
                if (dy > maxR)
                    maxR = dy;
                double dz = Math.abs(centerZ[fI] - atom.getZ());
                if (dz > maxR)
                    maxR = dz;
            }
        }
        int xN, yN, zN;
                               // number of x,y and z iterations
        if (fragments.length > 8) {
            int coeff = (int) Math.exp(0 * Math.log(fragments.length));
            xN = coeff;
            yN = coeff;
            zN = coeff;
        } else {
            xN = (int) Math.sqrt(fragments.length);
            yN = (int) Math.sqrt(fragments.length);
            zN = 1;
        }
        // Grows x, then y, then z by one in turn until the grid holds every fragment. With 5
        // fragments, sqrt gives 2x2x1 = 4 cells, then x grows to give 3x2x1. With no fragments
        // nothing is placed.
        while (xN * yN * zN < fragments.length) {
            if (xN * yN * zN < fragments.length)
                ++xN;
            if (xN * yN * zN < fragments.length)
                ++yN;
            if (xN * yN * zN < fragments.length)
                ++zN;
        }
        int index = 0;
        // Cells are 2*maxR wide plus a 2.54 gap, so the boxes of neighbouring fragments never
        // overlap. For example, maxR 3.0 gives a spacing of 9.54.
        double displacement = maxR * 2.0 + 1.0 + 1.54;
        // Fills x first, then y, then z. Each fragment's centroid is moved onto its grid point,
        // and cells past the last fragment stay empty.
        for (int zI = 0; zI < zN; ++zI) {
            double zTransl = displacement * zI;
            for (int yI = 0; yI < yN; ++yI) {
                double yTransl = displacement * yI;
                for (int xI = 0; xI < xN; ++xI) {
                    double xTransl = displacement * xI;
                    if (index < fragments.length) {
                        mol = (MoleculeGraph) fragments[index];
                        int atomsN = mol.getNodeCount();
                        for (int atomI = 0; atomI < atomsN; ++atomI) {
                            atom = mol.getAtom(atomI);
                            atom.setX(atom.getX() - centerX[index] + xTransl);
                            atom.setY(atom.getY() - centerY[index] + yTransl);
                            atom.setZ(atom.getZ() - centerZ[index] + zTransl);
                        }
                        ++index;
                    }
                }
            }
        }
    }

    /**
     * Places the fragments of a reaction
     * 
     * @param reaction
     *            RxnMolecule containing the fragments to be placed
     */
    static void placeRxn(RxnMolecule reaction) {
        // Agents, reactants and products are each put on their own raster near the origin, then
        // shifted. Reactants go left of the arrow, agents above it, and products right of it.
        MoleculeGraph[] agentFrags = null;
        if (reaction.getAgentCount() > 0) {
            int fragsN = 0;
            for (int aI = 0; aI < reaction.getAgentCount(); ++aI) {
                // The array is sized from getFragCount, and a multi-fragment component is split
                // with findFrags, so the number of pieces must match that count.
                fragsN = fragsN
                        + reaction.getAgent(aI).getFragCount();
            }
            agentFrags = new MoleculeGraph[fragsN];
            int agCounter = 0;
            for (int aI = 0; aI < reaction.getAgentCount(); ++aI) {
                if (reaction.getAgent(aI).getFragCount() == 1) {
                    agentFrags[agCounter] = (MoleculeGraph) reaction
                            .getAgent(aI);
                    ++agCounter;
                } else {
                    CGraph[] components = reaction.getAgent(aI).findFrags(
                            SelectionMolecule.class);
                    for (int cI = 0; cI < components.length; ++cI) {
                        agentFrags[agCounter] = (MoleculeGraph) components[cI];
                        ++agCounter;
                    }
                }
            }
            placeRaster(agentFrags);
        }
        MoleculeGraph[] reactantFrags = null;
        if (reaction.getReactantCount() > 0) {
            int fragsN = 0;
            for (int aI = 0; aI < reaction.getReactantCount(); ++aI) {
                fragsN = fragsN
                        + reaction.getReactant(aI).getFragCount();
            }
            reactantFrags = new MoleculeGraph[fragsN];
            int agCounter = 0;
            for (int aI = 0; aI < reaction.getReactantCount(); ++aI) {
                if (reaction.getReactant(aI).getFragCount() == 1) {
                    reactantFrags[agCounter] = reaction.getReactant(aI);
                    ++agCounter;
                } else {
                    CGraph[] components = reaction.getReactant(aI).findFrags(
                            SelectionMolecule.class);
                    for (int cI = 0; cI < components.length; ++cI) {
                        reactantFrags[agCounter] = (MoleculeGraph) components[cI];
                        ++agCounter;
                    }
                }
            }
            placeRaster(reactantFrags);
        }
        MoleculeGraph[] productFrags = null;
        if (reaction.getProductCount() > 0) {
            int fragsN = 0;
            for (int aI = 0; aI < reaction.getProductCount(); ++aI) {
                fragsN = fragsN
                        + reaction.getProduct(aI).getFragCount();
            }
            productFrags = new MoleculeGraph[fragsN];
            int agCounter = 0;
            for (int aI = 0; aI < reaction.getProductCount(); ++aI) {
                if (reaction.getProduct(aI).getFragCount() == 1) {
                    productFrags[agCounter] = reaction.getProduct(aI);
                    ++agCounter;
                } else {
                    CGraph[] components = reaction.getProduct(aI).findFrags(
                            SelectionMolecule.class);
                    for (int cI = 0; cI < components.length; ++cI) {
                        productFrags[agCounter] = (MoleculeGraph) components[cI];
                        ++agCounter;
                    }
                }
            }
            placeRaster(productFrags);
        }
        double minZ = 0;
        double maxZ = 0;
        double aStart = 1.54;
        double interval = 3.08;
        // aEnd is 1.54 plus the agents' x width. The agents are moved to start at x 0.77 and y
        // 1.54, with z centred. For example, agents 5.0 wide give an arrow from 0 to 6.54, with
        // the agents spanning 0.77 to 5.77.
        double aEnd = aStart;
        // Without agents the arrow is 1.54 long.
        if (agentFrags == null) {
            aEnd = aStart;
        } else {
            double[][] bounds = calc3DBounds(agentFrags);
            minZ = bounds[2][0];
            maxZ = bounds[1][0];
            aEnd = aEnd + maxZ - minZ;
            Translate(-bounds[2][0] + 0.77, -bounds[2][1] + 1.54,
                          -(bounds[1][2] + bounds[2][2]) / 2, agentFrags);
        }

        DPoint3[] PSCarrow = new DPoint3[2];
        PSCarrow[0] = new DPoint3(0.0, 0.0, 0.0);
        PSCarrow[1] = new DPoint3(aEnd, 0.0, 0.0);
        reaction.setReactionArrow(PSCarrow);
        // The reactants' rightmost atom goes to x -3.08, one interval left of the arrow tail; y
        // and z are centred on the box midpoint.
        if (reactantFrags != null) {
            double[][] bounds = calc3DBounds(reactantFrags);
            Translate(-bounds[1][0] - 1.0 * interval, -(bounds[1][1] + bounds[2][1]) / 2,
                          -(bounds[1][2] + bounds[2][2]) / 2, reactantFrags);
        }
        // The products' leftmost atom goes one interval, 3.08, past the arrow head.
        if (productFrags != null) {
            double[][] bounds = calc3DBounds(productFrags);
            Translate(aEnd - bounds[2][0] + 1.0 * interval,
                          -(bounds[1][1] + bounds[2][1]) / 2,
                          -(bounds[1][2] + bounds[2][2]) / 2, productFrags);
        }
    }

    /**
     * Fast, no optimization placement for starting structures
     */
    static void placeFragments(CGraph[] fragments, MoleculeGraph parent) {
        // Only a reaction reached as the root of an RgMolecule gets the reaction layout. In that
        // case the fragments argument is not used and the whole reaction is placed. Everything
        // else goes onto the raster.
        if (parent instanceof RgMolecule) {
            Molecule rootParent = ((RgMolecule)parent).getRoot();
            if (rootParent instanceof RxnMolecule) {
                    System.err.println("RxnMolecule");
                    placeRxn((RxnMolecule)rootParent);
                    return;
            }
        }
        placeRaster(fragments);
    }

	/**
	 * Returns at most three atoms near n: bonded atoms first, then atoms two bonds away, then
	 * three bonds away, each kept only if nred is in [0, nmax) and matrix[n][x] is nonzero. Fewer,
	 * or none, come back when not enough qualify.
	 */
	int[] getNeighbours(int n,int nmax, double[][] matrix, int[][] atom1, int[] nred) {

		int nn = nred.length;
		BitSet bs = new BitSet(nn);

		int[] ncheck = new int[nn];

		// Marking n first keeps it out of the result, even when a ring leads back to it.
		bs.set(n);

		int neighbours = 0;

		for (int i = 0; i < atom1[n].length; i++) {

			int a = atom1[n][i];
			if (nred[a] >= 0 && nred[a] < nmax && !bs.get(a) && matrix[n][a] != 0) {
				bs.set(a);
				ncheck[neighbours] = a;
				neighbours++;
			}
		}

		for (int i = 0; i < atom1[n].length; i++) {
			int a = atom1[n][i];
			if (bs.get(a)) {
				for (int j = 0; j < atom1[a].length; j++) {
					int b = atom1[a][j];
					if (nred[b] >= 0 && nred[b] < nmax && !bs.get(b) && matrix[n][b] != 0) {
						bs.set(b);
						ncheck[neighbours] = b;
						neighbours++;
					}
				}
			}
		}

		for (int i = 0; i < atom1[n].length; i++) {
			int a = atom1[n][i];
			if (bs.get(a)) {
				for (int j = 0; j < atom1[a].length; j++) {
					int b = atom1[a][j];
					// Only atoms already accepted are expanded, so the third shell grows from the
					// second shell and not from rejected atoms.
					if (bs.get(b) && b != n) {
						for (int k = 0; k < atom1[b].length; k++) {
							int c = atom1[b][k];
							if (nred[c] >= 0 && nred[c] < nmax && !bs.get(c) && matrix[n][c] != 0) {
								bs.set(c);
								ncheck[neighbours] = c;
								neighbours++;
							}
						}
					}
				}
			}
		}

		debug.println("Number of neighbours found in getNeighbours is:" + neighbours);

		// Order within ncheck is by shell, so the result prefers the closest atoms.
		int vars = Math.min(3, neighbours);
		int[] result = new int[vars];
		for (int i = 0; i < vars; i++) {
			result[i] = ncheck[i];
		}
		return result;
	}

	/**
	 * Only active when MERGETOBUILDMOL is set. Atoms with n[i] <= neq get coordinates from eu, and
	 * the rest are dropped before the structure is appended to build.mol.
	 */
	void dumpMolecule(multiDim eu, int[] n, int neq, SelectionMolecule sel) {
		if (MERGETOBUILDMOL) {
			Molecule m = new Molecule();
			sel.clonecopy(m);
			for (int i = 0; i < n.length; i++) {
				if (n[i] <= neq) {
					double x = eu.getV(i, 0);
					double y = eu.getV(i, 1);
					double z = eu.getV(i, 2);
					m.getAtom(i).setXYZ(x, y, z);
				}
			}

			// Removes atoms from the highest index down, so indices still to be visited stay
			// valid.
			for (int i = n.length - 1; i >= 0; i--) {
				if (n[i] > neq) {
					m.removeNode(i);
				}
			}
			String r = m.toFormat("mol");
			try {
				FileWriter f = new FileWriter("build.mol", true);
				f.write(r);
				f.close();
			} catch (Exception exc) {
				System.err.println("Dump to build.mol failed!");
			}
		}
	}

	/**
	 * Pads to a fixed width of 7 characters for |d| < 100 by blanking the leading zero and
	 * trailing zeros. For example 5.2 gives "  5.2  ", -5.2 gives " -5.2  " and 5.0 gives "  5
	 * ".
	 */
	public static String formatNumber(double d) {
		DecimalFormat df = new DecimalFormat("00.000");
		String s = "" + ((d < 0) ? "" : " ") + df.format(d);
		char[] c = s.toCharArray();
		if (c.length >= 7) {
			c[1] = (c[1] == '0') ? ' ' : c[1];
			if (c[6] == '0') {
				c[6] = ' ';
				if (c[5] == '0') {
					c[5] = ' ';
					if (c[4] == '0') {
						c[4] = ' ';
						// With all decimals zero the decimal point is blanked too.
						c[3] = ' ';
					}
				}
			}
			// Moves the sign, or the pad space, right next to the first digit.
			if (c[1] == ' ') {
				c[1] = c[0];
				c[0] = ' ';
			}
			s = String.valueOf(c);
		}
		return s;
	}

	double[] calculateDreiding() {
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);
		double pE;
		Opt3D.Dreiding o3;
		double[] energies = new double[frags.length];
		// energies[i] belongs to the i-th fragment in findFrags order.
		for (int i=0; i<frags.length; i++) {
			SelectionMolecule opted = (SelectionMolecule)frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint?debug:null);
			if (debug!=null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
			}
			debug.decLevel();
			pE = 0;
			debug.incLevel("Invoke Dreiding constructor");
			o3 = new Opt3D.Dreiding(optdata,debug);
			debug.decLevel();
			debug.incLevel("Invoke Dreiding energy");
			pE = o3.getEnergy();
			debug.decLevel();
			debug.println("Energy: "+pE);		
			energies[i] = pE;
		}
		return energies;
	}

	void optimizeDreiding() {
		this.optimizeDreiding(OPT_LIMITS_VALUES[OPT_LIMITS_DEFAULT]);
	}

	/**
	 * lim indexes OPT_LIMITS_VALUES, so it must be 0 to 3.
	 */
	void optimizeDreiding(int lim) {
		this.optimizeDreiding(OPT_LIMITS_VALUES[lim]);
	}

	void optimizeDreiding(double limit) {		
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);
		double pE;
		Opt3D.MMOptimization o3;
		for (int i=0; i<frags.length; i++) {
			SelectionMolecule opted = (SelectionMolecule)frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint?debug:null);
			if (debug!=null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
				debug.decLevel();
			}
			pE = 0;
			debug.incLevel("Invoke MMOptimization constructor");
			o3 = new Opt3D.MMOptimization(optdata,debug);
			debug.decLevel();
			debug.incLevel("Invoke Dreiding optimization");
			Optimization o4 = new Optimization(o3);
			pE = o4.GradOpt(OPT_TO_USE,limit);
			debug.decLevel();
			debug.println("Energy: "+pE);
			// Each fragment's coordinates are written back before the next fragment is handled.
			// The fragments are placed relative to each other only after all of them are done.
			optdata.writeCoordsBack();
		}
		
		placeFragments(frags, ORIG);
		orig.setDim(3);
		
	}

	boolean startClean2(myList cpl) {

		boolean ok = true;

		if (OPT_UI_PROGRESSWINDOW == 1) {
			ProgressTool.showProgressPanel();
			ProgressTool.addMessage("Clean process started");
		}

		if (debug != null && debug.willPrint) {
			debug.println("StartClean2() invoked");
			debug.incLevel("Parameters:");
			for (int i = 0; i < cpl.items; i++) {
				((CleanParams) cpl.get(i)).printout(debug);
			}
			debug.decLevel();
		}

		CGraph[] frags = orig.findFrags(SelectionMolecule.class);

		CleanCheck.BuildParamLog plog = null;

		ConformerInfo CINFO = null;
		if (OPT_fillMolWithConformers)
			CINFO = new ConformerInfo(orig);

		if (po != null) {
			// One progress step per atom beyond the first in each fragment, for example 10 atoms
			// in 2 fragments give 8 steps.
			pomaxstep = orig.getAtomCount() - frags.length;
			po.initProgressMonitor("Clean 3D progress", 0, pomaxstep);
			po.setProgressValue(postep);
		}

		for (int i = 0; i < frags.length; i++) {

			if (debug != null && debug.willPrint) {
				debug.println(i + "/" + frags.length + " fragment:");
			}

			if (OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.addMessage("Clean fragment " + i + " of " + frags.length);
				ProgressTool.indeterminateProgressBar();
			}

			if (OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.addMessage("Construct myMolecule");
			}

			SelectionMolecule opted = (SelectionMolecule) frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint ? debug : null);

			if (debug != null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
				debug.decLevel();
			}

			boolean trynext = true;
			int parameter_index = 0;

			// Tries the parameter sets in cpl order until one succeeds, fails with no set left, or
			// is cancelled.
			while (trynext) {

				if (OPT_UI_PROGRESSWINDOW == 1) {
					ProgressTool.addMessage("Invoke cleaner with iterIndex " + parameter_index);
				}

				trynext = false;
				ConformerInfo CINFOFRAG = null;

				if (CINFO != null)
					CINFOFRAG = new ConformerInfo();

				if (OPT_DEBUG_BUILDPARAMLOG)
					plog = new CleanCheck.BuildParamLog(optdata.a);

				String OPT_DEBUG_FINALSFILE = null;

				if (OPT_DEBUG_WRITEFINALS)
					OPT_DEBUG_FINALSFILE = OPT_DEBUG_FINALSFILEPREFIX + "." + i + ".mol";

				CleanParams cp = (CleanParams) cpl.get(parameter_index);
				// Saved so that a retry can undo the progress steps counted by the failed attempt.
				int tmpPostep = postep;

				if (cltracer != null) {
					cltracer.changeTaskID(3, i);
					debug = cltracer.switchDebug(cldebug, debug_legacy);
				}

				// result codes: 1 = OK, 2 = failed, 3 = cancelled
				int result = makeCoords2(optdata, CINFOFRAG, plog, OPT_DEBUG_FINALSFILE, cp);

				if (debug != null && debug.willPrint) {
					debug.printB("Cleaner result:");
					switch (result) {
					case 1:
						debug.println("OK.");
						break;
					case 2:
						debug.println("FAILED.");
						break;
					case 3:
						debug.println("CANCELLED.");
						break;
					}
				}

				if (plog != null) {
					System.err.println("PARAMLOG EXPORT");
					plog.print();
					
					CleanCheck.BuildParamLog.pstore result2 = plog.evalParamLog();
					result2.printout();
									
					try {
						FileOutputStream fos = new FileOutputStream(OPT_DEBUG_PARAMLOGPREFIX + "." + i + ".bin");
						ObjectOutputStream so = new ObjectOutputStream(fos);
						so.writeObject(plog);
						so.flush();
						so.close();
					} catch (Exception ex) {
						System.err.println("Exception: " + ex.getMessage());
						ex.printStackTrace();
					}
					
					if (debug != null && debug.willPrint) {
						debug.incLevel("Paramlog exported");
						plog.renderToHTML(debug);					
						debug.decLevel();
					}
				}

				// Cancelling returns at once, so remaining fragments are not cleaned and fragments
				// are not placed.
				if (OPT_UI_PROGRESSWINDOW == 1 && ProgressTool.cancelled) {
					return false;
				}

				if (result == 1) {
					if (CINFOFRAG != null)
						CINFO.mergeFragmentConformerInfo(CINFOFRAG, orig, opted);
					optdata.writeCoordsBack();
				}

				// on failure retry with the next parameter set, if any
				if (result == 2 && cpl.items > parameter_index + 1) {
					parameter_index++;
					trynext = true;
					postep = tmpPostep;
				}

				// A cancelled result, or a failure after the last parameter set, marks the whole
				// clean as not ok.
				if (result != 1 && !trynext)
					ok = false;
			}

		}

		placeFragments(frags, ORIG);
		orig.setDim(3);

		// Conformer data is stored only when every fragment succeeded.
		if (CINFO != null) {
			if (ok)
				CINFO.storeIntoMolecule(orig);
			else
				invalidateConformerInfo(orig);
		}

		if (OPT_UI_PROGRESSWINDOW == 1) {
			ProgressTool.addMessage("Clean done.");
			ProgressTool.closeProgressPanel();
		}

		if (po != null)
			po.setProgressValue(pomaxstep);

		if (!ok && !pocancelled.b) {
			System.err.println("Clean failed.");
			if (OPT_DEBUG_EXPORTFAILED != null) {
				try {
					System.err.println(orig_clone.toFormat(OPT_DEBUG_EXPORTFAILED));
				} catch (Exception ex) {
					System.err.println("Structure print failed.");
					if (ex.getMessage() != null) {
						System.err.println("Exception: " + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		}

		return ok;
	}

	/**
	 * The new 3D builder. The atoms of the fragment are placed one by one in the order of a
	 * layered fuse command sequence; each command fuses one atom to the fragment built so far, in
	 * every conformer kept of it. The atom is placed by triangulation from its wishes (bond
	 * lengths, bond angles, torsions), then in space, by RICT or, when nothing else places it, in
	 * a new dimension. The placements are checked for proximity, stereo and Dreiding energy, those
	 * that ask for it are optimised, duplicates are removed, and the best ones, as many as the
	 * parameter set allows for the kind of step, become the conformers of the next step. At the
	 * end the best conformer is optimised (Dreiding) and left in mol.coord; with cinfo every
	 * conformer is optimised and stored there.
	 * @return MAKECOORDS_OK, MAKECOORDS_FAILED or MAKECOORDS_CANCELLED
	 */
	int makeCoords2(myMolecule mol, ConformerInfo cinfo, CleanCheck.BuildParamLog plog, String finalsFile, CleanParams cp) {
		if (OPT_DEBUG_SKIPBUILD) {
			return MAKECOORDS_OK;
		}
		debugPrintout dbg = debug.willPrint ? debug : null;
		if (mol.a < 2) {
			for (int i = 0; i < mol.a; i++) {
				mol.coord[i][0] = mol.coord[i][1] = mol.coord[i][2] = 0;
			}
			return MAKECOORDS_OK;
		}
		FuseCommandSequence seq = new FuseCommandSequence(mol, dbg, 3);
		FragmentStore fs = new FragmentStore(seq, cp.OPT_CP_FRAGMULTI_MAX);
		// the first command: the two atoms of a bond on the x axis
		int a0 = seq.OP1_Ref[0];
		int a1 = seq.OP2_Ref[0];
		fs.coords[0].putV(a0, new double[] {0, 0, 0});
		fs.coords[0].putV(a1, new double[] {mol.getBlen(a0, a1), 0, 0});
		for (int k = 0; k < 3; k++) {
			fs.setMetric(0, a0, k, 1.0);
			fs.setMetric(0, a1, k, 1.0);
		}
		fs.dims[0][a0] = fs.dims[0][a1] = 3;
		fs.confs[a0] = fs.confs[a1] = 1;
		fs.updateFcmd(0);
		if (plog != null) {
			plog.initFromFragmentStore(0, fs);
		}
		if (po != null) {
			po.setProgressValue(++postep);
		}
		for (int cmd = 1; cmd < seq.cmds; cmd++) {
			if (cleanCanceller != null && cleanCanceller.isCancelled()) {
				return MAKECOORDS_CANCELLED;
			}
			int atom = seq.OP1_Ref[cmd];
			int frag = seq.OP2_Ref[cmd];
			int keep;
			switch (seq.OP_Flags[cmd]) {
			case FuseCommandSequence.OPF_RINGCAF:
				keep = cp.OPT_CP_FRAGMULTI_RING;
				break;
			case FuseCommandSequence.OPF_RINGAF:
			case FuseCommandSequence.OPF_RINGSETCAF:
				keep = cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
				break;
			default:
				keep = cp.OPT_CP_FRAGMULTI_CHAIN;
				break;
			}
			keep = Math.min(keep, fs.multi);
			int confs = fs.getConformerCount(frag);
			WishList wl = new WishList(mol, atom, frag, fs, debug);
			wl.saveParticipants();
			FragmentAtomFuseStore store = new FragmentAtomFuseStore(fs, seq, wl, atom, frag, Math.max(4 * confs, 2 * keep));
			wl.groupByTarget(dbg, store);
			store.initStore();
			// a placement in a new dimension is taken only when any structure is accepted
			if (!placeAtom(store, wl, fs, seq, cmd, plog, cp.ACCEPT_STEREO_NOK) || store.getFinalSize() == 0) {
				debug.println("Atom " + atom + " cannot be placed in 3D.");
				return MAKECOORDS_FAILED;
			}

			// check the placements and optimise those that ask for it
			myMolecule part = new myMolecule(store.getFinalCoordArrayAtoms(), null, mol, null);
			FragmentAtomFuseStore.FinalDescriptorArray all = new FragmentAtomFuseStore.FinalDescriptorArray(store);
			all.fillProxOK(store, part, dbg);
			all.fillStereoOk(store, part, debug);
			// a placement that asks for optimisation is optimised when it raised the energy of
			// its conformer by no more than OPT_CP_OPTIM_MAX_DDENERGY; otherwise it is faulty
			int[] afa = new int[all.getn()];
			int[] sela = new int[all.getn()];
			int n = 0;
			for (int i = 0; i < all.getn(); i++) {
				FragmentAtomFuseStore.FinalDescriptor d = all.fda[i];
				FragmentAtomFinalItem fi = store.getFinal(d.fn);
				afa[n] = d.fn;
				sela[n] = d.fs;
				if (fi.isOptRequired(d.fs)) {
					double from = (fs.denergy != null) ? fs.denergy[store.getTargetConfNo(fi)] : 0;
					if (d.denergy - from <= OPT_CP_OPTIM_MAX_DDENERGY) {
						afa[n] = optimizeFinal(store, fs, cmd, d.fn, d.fs);
						sela[n] = 0;
						if (plog != null) {
							int rt = plog.mergeOptimizationStep(cmd, d.fn, afa[n], d);
							plog.reportOptimizedFinalDescriptor(rt, new FragmentAtomFuseStore.FinalDescriptor(afa[n], 0, -1));
						}
					} else if (!cp.ACCEPT_STEREO_NOK) {
						continue;
					}
				}
				n++;
			}
			if (n == 0) {
				debug.println("No acceptable placement of atom " + atom + ".");
				return MAKECOORDS_FAILED;
			}
			FragmentAtomFuseStore.FinalDescriptorArray fda = new FragmentAtomFuseStore.FinalDescriptorArray(n, afa, sela, null);
			fda.fillProxOK(store, part, dbg);
			fda.fillStereoOk(store, part, debug);
			// sorted first, so that of two duplicates the better one stays
			fda.SortByStereoOK();
			fda.removeDuplicates(store, part, dbg, null, false);
			if (cleanCanceller != null && cleanCanceller.isCancelled()) {
				return MAKECOORDS_CANCELLED;
			}
			fda.ClipStereoNOK(cp.ACCEPT_STEREO_NOK);
			if (!cp.ACCEPT_STEREO_NOK && fda.getn() > 0) {
				fda.ClipProxNOK();
			}
			if (dbg != null) {
				dbg.incLevel("Final descriptors of atom " + atom);
				fda.printout(dbg);
				dbg.decLevel();
			}
			int kept = Math.min(keep, fda.getn());
			if (kept == 0) {
				debug.println("No acceptable placement of atom " + atom + ".");
				return MAKECOORDS_FAILED;
			}
			int[] selA = fda.getSelA();
			int[] selC = fda.getSelC();
			store.mergeFinalAtoms(kept, selA, selC, fda.getDreidingE(), dbg);
			fs.updateFcmd(cmd);
			if (plog != null) {
				plog.mergeSelASelC(cmd, store, kept, selA, selC);
			}
			if (po != null) {
				po.setProgressValue(++postep);
			}
		}
		if (dbg != null) {
			fs.printStereoBackcheck(dbg);
		}

		// the conformers built are optimised in 3D; the best one stays in mol.coord
		int conformers = fs.confs[a0];
		int last = (cinfo != null) ? conformers : 1;
		double limit = OPT_LIMITS_VALUES[(cinfo != null) ? OPT_LIMITS_LASTOPTCA : OPT_LIMITS_LASTOPT];
		int bestConf = 0;
		for (int c = 0; c < last; c++) {
			for (int i = 0; i < mol.a; i++) {
				double[] x = fs.getCoordinate(c, i);
				for (int k = 0; k < 3; k++) {
					mol.coord[i][k] = (k < x.length) ? x[k] : 0.0;
				}
			}
			Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(mol, dbg);
			new Optimization(mmo).GradOpt(OPT_TO_USE, limit);
			if (cinfo != null) {
				if (fs.denergy == null || fs.denergy.length < conformers) {
					fs.denergy = new double[conformers];
				}
				fs.denergy[c] = mmo.MM.getEnergy();
				for (int i = 0; i < mol.a; i++) {
					fs.coords[c].putV(i, mol.coord[i]);
					fs.dims[c][i] = 3;
				}
				if (fs.denergy[c] < fs.denergy[bestConf]) {
					bestConf = c;
				}
			}
		}
		if (cinfo != null) {
			fs.fillConformerInfo(cinfo);
			for (int i = 0; i < mol.a; i++) {
				mol.coord[i] = fs.getCoordinate(bestConf, i);
			}
		}
		if (finalsFile != null) {
			fs.writeAllConformers(finalsFile);
		}
		final myMolecule fmol = mol;
		boolean stereoOK = mol.stereo.checkStereo(new StereoCriteriaList.coordinateQuery() {
			public double[] get(int i) { return fmol.coord[i]; }
			public boolean isPlaced(int i) { return true; }
		}, dbg);
		if (!stereoOK && !cp.ACCEPT_STEREO_NOK) {
			debug.println("Stereo check of the result failed.");
			return MAKECOORDS_FAILED;
		}
		return MAKECOORDS_OK;
	}

	/**
	 * Places the atom of one fuse step in every item of the store, the finals going to the
	 * store: triangulation, then in-space placement, then RICT for the items still not placed
	 * (the best ones by RMSD), then, when nothing at all could be placed and newDimension is
	 * set, a new dimension.
	 * @return false when the atom could be placed in a new dimension only and that was not allowed
	 */
	boolean placeAtom(FragmentAtomFuseStore store, WishList wl, FragmentStore fs, FuseCommandSequence seq, int cmd, CleanCheck.BuildParamLog plog, boolean newDimension) {
		for (int i = 0; i < store.getSize(); i++) {
			store.get(i).doTriangulation(wl, store, debug);
		}
		for (int i = 0; i < store.getSize(); i++) {
			FragmentAtomFuseItem fi = store.get(i);
			int before = store.getFinalSize();
			fi.doInSpacePlacement(store, wl, debug);
			for (int f = before; plog != null && f < store.getFinalSize(); f++) {
				plog.mergeAtomPlaceTriangFinalization(cmd, fi.confNo, f);
			}
		}
		FragmentAtomFuseItem.RICTdescList rl = new FragmentAtomFuseItem.RICTdescList(store);
		if (rl.valids > 0) {
			rl.fillRMSDs(store, wl, fs);
			rl.sortByRMSD();
			rl.clipByRMSD();
			for (int r = 0; r < rl.valids; r++) {
				FragmentAtomFuseItem.RICTdescItem it = rl.it[r];
				if (it.RMSD0 - rl.it[0].RMSD0 > OPT_CP_RICT_MAX_DRMSD0
						|| it.RMSD1 - rl.it[0].RMSD1 > OPT_CP_RICT_MAX_DRMSD1) {
					continue;
				}
				FragmentAtomFuseItem fi = store.get(it.a);
				int before = store.getFinalSize();
				it.steps = fi.doRICT(seq, fs, store, wl, debug);
				if (it.steps >= 0 && plog != null) {
					plog.mergeAtomRICTFinalization(cmd, fi.confNo, before, it);
				}
			}
		}
		if (store.getFinalSize() > 0) {
			return true;
		}
		if (!newDimension) {
			return false;
		}
		for (int i = 0; i < store.getSize() && store.getFinalSize() == 0; i++) {
			FragmentAtomFuseItem fi = store.get(i);
			if (!fi.getReady()) {
				fi.doNewDPlacement(store, wl, debug);
				if (plog != null) {
					plog.mergeAtomPlaceTriangFinalization(cmd, fi.confNo, store.getFinalSize() - 1);
				}
			}
		}
		return true;
	}

	/**
	 * Optimises (Dreiding) one selection of a final of the store, the fragment with the atom
	 * just placed, and adds the result to the store as a new final.
	 * @return the index of the new final
	 */
	int optimizeFinal(FragmentAtomFuseStore store, FragmentStore fs, int cmd, int fn, int sel) {
		FragmentAtomFinalItem fi = store.getFinal(fn);
		double[] metric = store.getFinalMetric(fi);
		multiDim md = new multiDim(store.getFinalCoordArray(fi, sel), metric);
		FragmentOptimizer fo = new FragmentOptimizer(fs, cmd, store.getFinalCoordArrayAtoms(), null);
		fo.setStoreMultiDim(md, false, metric.length);
		Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(fo, debug.willPrint ? debug : null);
		// the Dreiding gradient is a 3D one: in more dimensions it is taken numerically
		new Optimization(mmo).GradOpt(metric.length == 3 ? OPT_TO_USE : OPT_TO_USE & ~32, OPT_LIMITS_VALUES[OPT_LIMITS_PREOPT]);
		store.finals.add(new FragmentAtomFinalItem(fi.no, md.getV(), md.getM()));
		return store.getFinalSize() - 1;
	}

	void startClean() {
		long time1 = System.currentTimeMillis();
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);

		if (performanceLog)
			System.err.println(orig.toFormat("SMILES"));

		Stopper clstop = new Stopper();

		if (po != null) {
			pomaxstep = orig.getAtomCount() - frags.length;
			po.initProgressMonitor("Clean 3D progress", 0, pomaxstep);
			po.setProgressValue(postep);
		}

		for (int i = 0; i < frags.length; i++) {

			debug.println("Molecule fragment no " + i + " processing.");

			molfrag = (SelectionMolecule) frags[i];
			int ne = molfrag.getEdgeCount(); // Molekuulis olevate sidemete arv
			int nn = molfrag.getNodeCount(); // Molekuulis olevate aatomite arv
			Stopper sssr_stopper = new Stopper();

			CEdge[][] ctcab = (CEdge[][])null;
			debug.println("Elapsed time for SSSR generation: " + (sssr_stopper.stop()));

			myMolecule.assignHybridizationStates(molfrag);
			printHybrydizationStates(molfrag);

			BitSet[] cistrans = new BitSet[nn];
			// Two upper-triangular matrices: row a holds pairs (a, b) with b > a, at index b - a -
			// 1. For 4 atoms the row lengths are 3, 2 and 1.
			M = new double[2][nn - 1][];
			for (int a = 0; a < nn - 1; a++) {
				M[0][a] = new double[nn - a - 1];
				M[1][a] = new double[nn - a - 1];
			}

			DistanceMatrixCalculator.parityToAtomFlags(molfrag, debug);
			BitSet[] initialCisPairs = DistanceMatrixCalculator.getInitialCisPairs(molfrag, debug);

			molfrag.setDim(3);

			Stopper matrixBuild = new Stopper();

			debug.incLevel("Generating distance matrix");
			DistanceMatrixCalculator.distanceMatrix(M, initialCisPairs, cistrans, molfrag, debug);
			debug.decLevel();

			debug.println("Elapsed time for Distance square matrix generation: " + (matrixBuild.stop()));

			int[][] ryngid = new int[nn][];
			int[][] atom1 = molfrag.getBtab();
			int[][] cistransorig = new int[nn][];
			int[][] cistransnew = molfrag.getCtab();
			double[][] pm = M[0];
			double[][] pv = M[1];
			double[][][] vectors = makeCoords(pm, pv, cistrans, atom1, cistransnew, molfrag);
			double[][] coordMatrix = vectors[0];
			double[] angleMatrix = vectors[1][0];
			debug.setLevel(0);

			debug.println("Elapsed time for makecoords: " + (System.currentTimeMillis() - time1) + " msec.");

			// Needs at least three coordinate columns, because the optimized result is read as x,
			// y and z.
			if (coordMatrix[0].length >= 3 && DOOPTIMIZE && !SKIPFINALOPT) {

				debug.incLevel(" OPTIMIZATION ");
				int dim = coordMatrix[0].length;

				int[] helpmatrix = new int[coordMatrix.length];

				Opt3D opt = new Opt3D(molfrag, M[0], M[1], cistrans, helpmatrix, dim, angleMatrix, 3, debug);
				double[] aToptimize = new double[coordMatrix.length * dim];
				for (int jj = 0; jj < coordMatrix.length; jj++) {
					System.arraycopy(coordMatrix[jj], 0, aToptimize, jj * dim, dim);
				}
				// Tolerance 0.05 / 100 = 0.0005 passed to findMin.
				double value = 0.05 / 100;
				double[][] coordinates = opt.findMin(aToptimize, value, System.currentTimeMillis());
				debug.printVector(aToptimize);

				for (int n = 0; n < coordinates.length; n++) {
					molfrag.getAtom(n).setXYZ(coordinates[n][0], coordinates[n][1], coordinates[n][2]);
				}
				int errorbal = 0;
				int badparity = 0;
				// badparity counts mismatching minus matching atoms, over atoms that have a stereo
				// parity.
				for (int n = 0; n < coordinates.length; n++) {
					MolAtom a = molfrag.getAtom(n);
					if (molfrag.getParity(n) == 0)
						continue;
					if (getParity(a) != molfrag.getParity(n)) {
						badparity++;
						debug.println(" Parity mismatch found at atom No. " + n + " " + getParity(a) + "!="
								+ molfrag.getParity(n));
					} else {
						debug.println(" Parity is fine for atom No. " + n + " " + getParity(a) + "!="
								+ molfrag.getParity(n));
						badparity--;
					}
				}
				// mostly wrong parities: mirror the fragment
				if (badparity > 0) {
					for (int n = 0; n < coordinates.length; n++) {
						MolAtom a = molfrag.getAtom(n);
						// Negating z mirrors the whole fragment, which inverts every stereo centre
						// at once.
						a.setXYZ(a.getX(), a.getY(), -a.getZ());
					}
				}
				debug.decLevel();

			} else {
				debug.println(" We have less than 3 dim ");
				// Missing columns are padded with 0, for example a 2D result gets z = 0.
				double[][] x = new double[coordMatrix.length][3];
				for (int kk = 0; kk < coordMatrix.length; kk++) {
					for (int qqq = 0; qqq < 3; qqq++) {
						x[kk][qqq] = coordMatrix[kk].length > qqq ? coordMatrix[kk][qqq] : 0.0D;
					}
				}
				for (int n = 0; n < coordMatrix.length; n++) {
					molfrag.getAtom(n).setXYZ(x[n][0], x[n][1], x[n][2]);
				}
			}

			// Dimension is set to 3 before stereo is recomputed from the new coordinates.
			molfrag.setDim(3);
			int mask = 0x18;
			// Clears the 0x18 bits on every bond before the recalculation, so single and triple
			// bonds keep no old value in those bits.
			for (int j = 0; j < ne; j++) {
				MolBond mb = molfrag.getBond(j);
				mb.setFlags(0, mask);
			}
			for (int j = 0; j < ne; j++) {
				MolBond mb = molfrag.getBond(j);
				if (mb.getType() == MolBond.SINGLE || mb.getType() == MolBond.TRIPLE)
					continue;
				int t = mb.calcStereo2();
				// Only bonds other than single and triple get flags from calcStereo2, within mask
				// 504.
				mb.setFlags(t, 504);
			}
		}

		if (performanceLog)
			System.err.println(clstop.stop() + "\n");

		debug.println("Total elapsed time: " + (System.currentTimeMillis() - time1) + " msec.");
		debug.printHR();
		debug.println("Fragments processed.");

		orig.setDim(3);

		// Fragments are placed only after all of them have coordinates.
		placeFragments(frags, ORIG);
		if (po != null)
			po.setProgressValue(pomaxstep);
	}
  
  double[][][] makeCoords(double[][] dist0,double flag[][],BitSet[] bitVector,int[][] btab,int[][] ctab,SelectionMolecule molecule) {
    debug.setLevel(0);
    debug.println("makeCoords() invoked.");
    // dist0 is packed upper-triangular: dist0[i][j] is the squared distance of pair (i, i+j+1), so
    // n atoms need n-1 rows. Example: dist0[1][0] is pair 1-2.
    int numbOfAtoms=dist0.length+1;
    double[][] dist;
    double[][] dflag;
    dist = new double[numbOfAtoms][numbOfAtoms];
    dflag = new double[numbOfAtoms][numbOfAtoms];
    debug.println("Total nodes: "+numbOfAtoms);    
    for(int i=0;i<dist0.length;i++) {
      for(int j=0;j<dist0[i].length;j++) {
        // A zero entry means no constraint; dist and dflag stay 0 for that pair.
        if(dist0[i][j]!=0) {
          setDistance(dist,i,i+j+1,dist0[i][j]);
          dflag[i][i+j+1]=flag[i][j];
          dflag[i+j+1][i]=flag[i][j];
        }
      }
    }
    debug.incLevel("Given distance square matrix");
    debug.printMatrix(dist);
    debug.decLevel();
    debug.incLevel("Given distance square matrix flags");
    debug.printMatrix(dflag);
    debug.decLevel();
    
    multiDim actMultiDim;
    int[] g;     
    actMultiDim=new multiDim(numbOfAtoms,3*numbOfAtoms);
    actMultiDim.addDim();
    actMultiDim.n=numbOfAtoms;
    new subSpace(actMultiDim);
    // g[x] is -1 until node x is placed, then 1.
    g=new int[numbOfAtoms];
    for(int i=0;i<g.length;i++) {
      g[i]=-1;
    }
    coordGen pseqgen;
    pseqgen=new coordGen(molecule,dist,dflag,actMultiDim,g);
    // Only 0 and 1 select a sequence strategy.
    switch(PSEQGENSTRAT){
      case 0:{
        pseqgen.generateSequenceBasic(bitVector);
        break;
      }
      case 1:{
        pseqgen.generateSequence3();
        break;
      }
    }
    int[] pseq=pseqgen.stepToNode;
    // rpseq[x] < i means node x was placed before step i.
    int[] rpseq=pseqgen.nodeToStep;
    boolean[] partialOptFlag=pseqgen.partialFlag;

    if(numbOfAtoms>0) {
      actMultiDim.setZero(pseq[0]);
      g[pseq[0]]=1;
      debug.incLevel("STEP 0 Place node #"+pseq[0]);
      debug.printVector(actMultiDim.getV(pseq[0]));
      debug.decLevel();
      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,0,molecule);
    }

    if(numbOfAtoms>1) {
      // The second node goes on axis 0 at sqrt|d2|, and the axis metric takes the sign of d2 so
      // the signed squared distance is kept. Example: d2=-4 gives coordinate 2 with metric -1.
      actMultiDim.putV(pseq[1],0,Math.sqrt(Math.abs(dist[pseq[0]][pseq[1]])));
      g[pseq[1]]=1;
      actMultiDim.putM(0,dist[pseq[0]][pseq[1]]>0?1.0:-1.0);
      debug.incLevel("STEP 1 Place node #"+pseq[1]);
      debug.printVector(actMultiDim.getV(pseq[1]));
      debug.decLevel();
      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,1,molecule);
    }

    int cntIn;
    double[][] subXres;
    int opt=0;
    for(int i=2;i<numbOfAtoms;i++) {

      int actNode=pseq[i];
      debug.setLevel(0);
      debug.incLevel("STEP "+i+" Place node #"+actNode);
      int[] nb;
      nb=getNeighbours(actNode,i,dist,ctab,rpseq);
      debug.incLevel("Connected and processed nodes");
      debug.printVector(nb);
      debug.decLevel();
      boolean billPlace=false;
      // The parity-preserving path only applies when there are exactly three processed neighbours,
      // or more than three with flag >= 2 on the fourth.
      if(((nb.length>3)&&(dflag[actNode][nb[3]]>=2))||(nb.length==3)) {
        if(getParity(molecule.getAtom(nb[0]))!=0) {
          cntIn=0;
          int[] nb2;
          nb2=new int[3];
          // Slot 0 is kept for nb[0], so the first two already-placed bonded neighbours of nb[0]
          // go into slots 1 and 2. The neighbour list is replaced only if exactly two such atoms
          // exist.
          for(int j=0;j<ctab[nb[0]].length;j++) {
            if(rpseq[ctab[nb[0]][j]]<i) {
              cntIn++;
              if(cntIn<=2) {
                nb2[cntIn]=ctab[nb[0]][j];
              }
            }
          }
          if(cntIn==2) {
            nb2[0]=nb[0];
            nb=nb2;
            debug.incLevel("New connected and processed nodes for chkParity");
            debug.printVector(nb);
            debug.decLevel();
            // In this mode checkPlace is skipped below, so every in-space candidate counts as
            // clear unless chkWayToGo rejects it.
            billPlace=true;
          }
        }
      }
      

      
      // Init for the processed parts
      boolean refine=false;
      double[] subX;
      double[][] subXT;
      int[] subXpointer=new int[nb.length];
      for(int j=0;j<subXpointer.length;j++)subXpointer[j]=0;
      subX=actMultiDim.getV(nb[0]);
      // subX starts on the first neighbour; range2 is the squared distance still to be covered
      // from subX.
      double range2=dist[nb[0]][actNode]; // Distance square of the point to be placed
      // First processed neighbor is placed to the origin subspace:
      subXpointer[0]=1;
      debug.incLevel("Xi placed to its first neighbour (#"+nb[0]+")");
      debug.printVector(subX);
      debug.decLevel();
      
      subXres=new double[0][0];
      for(int k=1;k<nb.length;k++) {
        int actNb=nb[k];
        debug.setLevel(1);
        debug.incLevel("Look for neighbor #"+actNb);
        debug.incLevel("coordinates");
        debug.printVector(actMultiDim.getV(actNb));
        debug.decLevel();
        double h2=dist[actNode][actNb];
        double h2orig=h2;
        // Distance square between substitues...
        debug.println("d2ij: "+formatNumber(h2)+" d2res: "+formatNumber(range2));
        cntIn=0;
        // Calculate the actual optimal vector
        for(int h=0;h<k;h++) {
          if(subXpointer[h]==1)cntIn++;
        }
        int[] subXi=new int[cntIn];
        cntIn=0;
        for(int h=0;h<k;h++) {
          if(subXpointer[h]==1) {
            subXi[cntIn++]=nb[h];
          }
        }
        subXT=actMultiDim.findBaseJacobi(subXi);
        debug.incLevel("Generate sub base");
        debug.println("Neighbour index for base generation:");
        debug.printVector(subXi);
        debug.println("Processed neighbors sub-space:");
        debug.printCoord(subXT,actMultiDim.getM());
        debug.decLevel();
        // Eliminate wrong dir.
        double[] dir=V.minus(actMultiDim.getV(actNb),subX);
        // Removes from dir its components along the already-fitted subspace. h2 loses the same
        // squared amount, so it stays a squared distance measured in the remaining orthogonal
        // part.
        for(int h=0;h<subXT.length;h++) {
          double s=V.dotUsingMetric(subXT[h],dir,actMultiDim.getM());
          dir=V.minus(dir,V.dot(s/V.dotUsingMetric(subXT[h],subXT[h],actMultiDim.getM()),subXT[h]));
          h2-=s*s/V.dotUsingMetric(subXT[h],subXT[h],actMultiDim.getM());
        }
        debug.incLevel("Orthogonal candidate");
        debug.println("length: "+formatNumber(V.dotUsingMetric(dir,actMultiDim.getM())));
        debug.println("d2res:  "+formatNumber(range2));
        debug.printVector(actMultiDim.getM());
        debug.printVector(dir);
        debug.decLevel();
        
        debug.println("Orthogonal candidate check.");
        boolean wrGrt=false;
        double[] leftSide=actMultiDim.getV(nb[0]);
        for(int f=1;f<k;f++) {
          if(subXpointer[f]==1) {
            double rightSide=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[f]),leftSide),dir,actMultiDim.getM());
            // Tolerance 1e-4 on the metric dot product; beyond it dir is treated as unusable.
            if(Math.abs(rightSide)>0.0001) {
              debug.incLevel("Orthogonality error!");
              debug.reportError("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");
              debug.println("TO "+nb[0]+"-"+nb[f]);
              debug.println("Scalar prod:"+debugPrintout.formatNumber(rightSide));
              debug.println("Overlap matrix:");
              double[][] olm;
              olm=new double[subXT.length][subXT.length];
              for(int c=0;c<subXT.length;c++) {
                for(int r=0;r<subXT.length;r++) {
                  olm[c][r]=V.dotUsingMetric(subXT[c],subXT[r],actMultiDim.getM());
                }
              }
              debug.printMatrix(olm);
              wrGrt=true;
              debug.printHR();
              multiDim md2;
              int[] nb2;
              int cnt=0;
              for(int a=0;a<k;a++)if(subXpointer[a]==1)cnt++;
              nb2=new int[cnt+1];
              cntIn=0;
              for(int a=0;a<k;a++)if(subXpointer[a]==1) {
                nb2[cntIn++]=nb[a];
              }
              nb2[cntIn]=actNb;
              
              double[][] subXt2;
              subXt2=findBaseJacobi(actMultiDim.getV(),actMultiDim.getM(),nb2);
              debug.println("Generate sub base");
              debug.println("Neighbour index for base generation:");
              debug.printVector(nb2);
              debug.println("sub-space:");
              debug.printCoord(subXt2,actMultiDim.getM());
              
              
              debug.printHR();
              md2=new multiDim(subXt2,actMultiDim.getM());
              multiDim ortoMat;
              ortoMat=new multiDim(nb2.length-1,subXt2.length);
              for(int a=0;a<subXt2.length;a++) {
                ortoMat.putM(a,V.dotUsingMetric(subXt2[a],actMultiDim.getM()));
              }
              double[] dw;
              for(int a=1;a<nb2.length;a++) {
                debug.println(nb2[0]+" -> "+nb2[a]);
                dw=md2.doSchmidtOrthogonalisation(V.minus(actMultiDim.getV(nb2[a]),actMultiDim.getV(nb2[0])));
                debug.printVector(dw);
                ortoMat.putV(a-1,dw);
              }
              debug.printHR();
              ortoMat.printDebug(this.debug);
              debug.decLevel();
            }
          }
        }
        // With dir zeroed, w is 0, so this neighbour either already matches or is marked for
        // refinement.
        if(wrGrt) {
          V.setZero(dir);
          h2=h2orig;
        }
        
        
        {
          double w=V.dotUsingMetric(dir,dir,actMultiDim.getM());
          if(Math.abs(w)>0.2) {
            // Trilateration along dir: with x = subX + t*dir + r and r orthogonal to dir,
            // |x-subX|^2 = range2 and |x-actNb|^2 = h2 give t = (range2-h2+w)/(2w), and what is
            // left for r is range2 - w*t^2. Example: w=1, range2=1, h2=1 gives t=0.5 and a new
            // range2 of 0.75.
            double t=(range2-h2+w)/(2*w);
            subX=V.plus(subX,V.dot(t,dir));
            subXpointer[k]=1;
            range2=range2-w*t*t;
            debug.incLevel(" Xi after movement");
            debug.printVector(subX);
            debug.decLevel();
            actMultiDim.putV(actNode,subX);
          } else {
            // Pointer values: 0 not yet used, 1 satisfied by the current position, 2 unsatisfied
            // and left to the refinement step.
            if(Math.abs(h2-range2)<0.01){
              debug.println("d2ij == d2res, done for this node");
              subXpointer[k]=1;
            }
            else {
              subXpointer[k]=2;
              refine=true;
              debug.println("ROUND1 failed, need to refine.");
              debug.println("d2ij="+formatNumber(h2)+" d2res="+formatNumber(range2)+" d2ij-d2res="+(h2-range2));
            }
          }
        }
        if(k==nb.length-1) {
          debug.setLevel(1);
          debug.printHR();
          debug.incLevel("Looking for dist. mismatch");
          debug.println(" d2res:"+formatNumber(range2));
          for(int a=0;a<nb.length;a++) {
            if(subXpointer[a]==1) {
              double w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[a]),subX),actMultiDim.getM())+range2;
              if(Math.abs(w-dist[actNode][nb[a]])>0.01) {
                debug.reportError("Metrid for node #"+nb[a]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+" Required: "+formatNumber(dist[actNode][nb[a]]));
              }
            }
          }
          debug.decLevel();
          debug.printHR();
          debug.incLevel("Looking for low metrides");
          debug.println("d2res: "+formatNumber(range2));
          for(int a=0;a<numbOfAtoms;a++) {
            if(a!=actNode) {
              if(!isConnected(dist,a,actNode)) {
                if(g[a]==1) {
                  double w=V.dotUsingMetric(V.minus(actMultiDim.getV(a),subX),actMultiDim.getM())+range2;
                  if(w<1) {
                    // A placed node that is not bonded to actNode but would sit closer than
                    // squared distance 1 gets that distance forced to 1. It is appended to nb with
                    // pointer 0, which makes the k loop run on and fit it too. The check repeats
                    // once k reaches the new last index.
                    debug.println("Metrid for node #"+a+" (from actual #"+actNode+") would be "+formatNumber(w)+". Set it to "+1.0);
                    setDistance(dist,a,actNode,1.0);
                    int[] nb2,subXpointer2;
                    nb2=new int[nb.length+1];
                    subXpointer2=new int[subXpointer.length+1];
                    for(int c=0;c<nb.length;c++) {
                      nb2[c]=nb[c];
                      subXpointer2[c]=subXpointer[c];
                    }
                    nb2[nb.length]=a;
                    nb=nb2;
                    subXpointer=subXpointer2;
                  }
                }
              }
            }
          }
          debug.decLevel();
          debug.printHR();           
        }
      }

      debug.println("Finalize placement");
      debug.incLevel("Coordinates and metric for the system");
      debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
      debug.decLevel();
      double w;
      if(!refine) {
        // A residual below MINEXT counts as zero and the current position is accepted.
        if(Math.abs(range2)<MINEXT){
          g[actNode]=1;
          debug.println("Placement done, no need to refine");
        }else{
          debug.incLevel("Try to find an in-space dir.");
          boolean foundIS;
          double[] actV=new double[1];
          foundIS=false;
          coordGen pgen;
          pgen=new coordGen(molecule,dist,dflag,actMultiDim,g);
          debug.println("Generating in-space orthogonals");
          pgen.findInSpaceOrthogonals(nb,subXpointer);
          debug.println("Subspace base:");
          pgen.subSp.base.printDebug(this.debug);
          debug.println("In-space orthogonals:");
          pgen.subSp.ortho.printDebug(this.debug);
          debug.incLevel("Subspace dot orthogonals");
          for(int u=0;u<pgen.subSp.base.n;u++){
            for(int v=0;v<pgen.subSp.ortho.n;v++){
              debug.println(u+" "+v+" "+V.dotUsingMetric(pgen.subSp.base.getV(u),pgen.subSp.ortho.getV(v),actMultiDim.getM()));
            }
          }
          debug.decLevel();
          // Error flags for both directions along each in-space orthogonal
          int t2[]=new int[2*pgen.subSp.ortho.n];
          for(int u=0;u<pgen.subSp.ortho.n;u++){
            actV=V.plus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u)));
            if(billPlace==false)t2[2*u]=pgen.checkPlace(actV,actNode); else {
              t2[2*u]=0;
              debug.println("Special parity preserving mode.");
            }
            if(!chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,subX,pgen.subSp.ortho.getV(u),pgen.getNindex(),pgen.m.getBtab(),pgen.m.getCtab())){
              t2[2*u]|=16;
            }            
            actV=V.minus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u)));
            if(billPlace==false)t2[2*u+1]=pgen.checkPlace(actV,actNode);else {
              t2[2*u+1]=0;
              debug.println("Special parity preserving mode.");
            }
            if(!chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,subX,V.minus(pgen.subSp.ortho.getV(u)),pgen.getNindex(),pgen.m.getBtab(),pgen.m.getCtab())){
              t2[2*u+1]|=16;
            }            
          }
          debug.println("Error flag array:");
          debug.printVector(t2);
          // No break here, so the last usable candidate is the one kept.
          for(int u=0;u<t2.length;u++){
            if(t2[u]==0){
              if(u%2==0){
                actV=V.plus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u/2)));
                foundIS=true;
              }else{
                actV=V.minus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u/2)));
                foundIS=true;
              }
            }
          }
          if(foundIS){
            
            debug.println("Found in-space orthogonal:");
            debug.printVector(actV);
          }
          debug.decLevel();
          if(foundIS) {
            actMultiDim.putV(actNode,actV);
            g[actNode]=1;
            debug.println("Found proper orthogonal way without opening new dim for d2res = "+formatNumber(range2));
          } else {
            // No usable in-space direction, so a new axis is opened with the sign of range2,
            // giving signed squared length range2.
            int nDim=actMultiDim.addDim();
            actMultiDim.putM(nDim,range2<0?-1.0:1.0);
            actV=new double[actMultiDim.d];
            actV[nDim]=Math.sqrt(Math.abs(range2));
            cntIn=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1)cntIn++;
            }
            int[] wi=new int[cntIn];
            cntIn=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1) {
                wi[cntIn++]=nb[f];
              }
            }
            int cntIn2=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1)cntIn2++;
            }
            int[] wi2=new int[cntIn2];
            cntIn2=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1) {
                wi2[cntIn2++]=nb[f];
              }
            }
            double[] wsubX=actMultiDim.getV(actNode);
            // The new axis is walked in the direction chkWayToGo accepts, otherwise in the
            // opposite one.
            if(chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,wsubX,actV,wi2,btab,ctab)) {
              actMultiDim.putV(actNode,V.plus(actMultiDim.getV(actNode),actV));
            } else {
              actMultiDim.putV(actNode,V.minus(actMultiDim.getV(actNode),actV));
            }
            g[actNode]=1;
            debug.println("Open 1 new dimension for d2res = "+formatNumber(range2));
          }
        }
      }else{
        if(NEWREFINE) {
          debug.incLevel("New refinement");
          debug.println("d2res = "+formatNumber(range2));
          debug.println("Neighbor flag array:");
          debug.printVector(subXpointer);
          double[] rba=new double[nb.length];
          for(int c=0;c<nb.length;c++)if(subXpointer[c]==2){
            w=dist[actNode][nb[c]];
            w-=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM());
            w-=range2;
            rba[c]=w;
          }
          w=0;
          for(int c=0;c<nb.length;c++)w+=sqr(rba[c]);
          w+=sqr(range2);
          w=Math.sqrt(Math.sqrt(w));
          // Opening two dimensions for reciever
          double u1=w/2+range2/(2*w),u2=w/2-range2/(2*w);
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          actMultiDim.putM(d1,1.0);
          actMultiDim.putM(d2,-1.0);
          actMultiDim.putV(actNode,d1,u1);
          actMultiDim.putV(actNode,d2,u2);
          for(int c=0;c<nb.length;c++)if(subXpointer[c]==2){
            // The neighbour at (-s, s) adds 2*s*w = rba[c] to its squared distance from actNode,
            // which closes its residual exactly. This relies on d1 and d2 being new, so every
            // other node is still 0 there.
            double s=rba[c]/(2*w);
            actMultiDim.putV(nb[c],d1,-s);
            actMultiDim.putV(nb[c],d2, s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
          debug.incLevel("Looking for dist. mismatch");
          debug.println(" d2res:"+formatNumber(range2));
          for(int a=0;a<nb.length;a++)if(subXpointer[a]==1){
            w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[a]),actMultiDim.getV(actNode)),actMultiDim.getM());
            if(Math.abs(w-dist[actNode][nb[a]])>0.01) {
              debug.reportError("Metrid for node #"+nb[a]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+" Required: "+formatNumber(dist[actNode][nb[a]]));
            }
          }
          debug.decLevel();
        } else if(Math.abs(range2)>1.0){
          debug.incLevel("Open 2 new dimensions");
          debug.println("d2res = "+formatNumber(range2));
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          double u=Math.sqrt(Math.abs(range2));
          double sg=range2<0?-1:1;
          actMultiDim.putV(actNode,d1,u);
          // Both metric entries must be set before the loop below, because the distance computed
          // there has to include the range2 contributed by d1 already.
          actMultiDim.putM(d1,sg);
          actMultiDim.putM(d2,-sg);
          // nb[0] always has pointer 1, so starting at c=1 loses nothing.
          for(int c=1;c<nb.length;c++)if(subXpointer[c]==2){
            double s=dist[actNode][nb[c]];
            s=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM())-s;
            // The neighbour at (s, s) in d1/d2 adds sg*(u-s)^2 - sg*s^2 = range2 - 2*sg*u*s. With
            // this s the pair ends up at exactly the required squared distance.
            s=s/(2*sg*u);
            actMultiDim.putV(nb[c],d1,s);
            actMultiDim.putV(nb[c],d2,s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
        }else{
          // Open 3 new dims to have full refine:
          debug.incLevel("open 3 new dimension");
          debug.println("d2res = "+formatNumber(range2)+" and the refinement ");
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          int d3=actMultiDim.addDim();
          // (2+err)^2 - (2-err)^2 = 8*err = range2 under metrics +1/-1. Example: range2=0.4 gives
          // 2.05^2 - 1.95^2 = 0.4. This branch only runs for |range2| <= 1, so 2-err stays at
          // least 3.75 and the division below cannot hit zero.
          double err=range2/8;
          actMultiDim.putV(actNode,d1,2+err);
          actMultiDim.putV(actNode,d2,2-err);
          actMultiDim.putM(d1,1.0);
          actMultiDim.putM(d2,-1.0);
          actMultiDim.putM(d3,1.0);
          for(int c=1;c<nb.length;c++)if(subXpointer[c]==2){
            double s=dist[actNode][nb[c]];
            s-=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM());
            // The equal offsets in d2 (metric -1) and d3 (metric +1) add 2*s*(2-err) to the
            // squared distance, so this s makes it match dist exactly.
            s=s/(2*actMultiDim.getV(actNode,d2));
            actMultiDim.putV(nb[c],d2,s);
            actMultiDim.putV(nb[c],d3,s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
        }
      }
      if(debug.doCheck(2)) {
        debug.incLevel("Looking for distance mismatches:");
        for(int w1=0;w1<nb.length;w1++) {
          w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[w1]),actMultiDim.getV(actNode)),actMultiDim.getM());
          if(Math.abs(w-dist[actNode][nb[w1]])>0.01) {
            debug.println("ERROR! Metrid for node #"+nb[w1]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+
                " Required: "+formatNumber(dist[actNode][nb[w1]])+" difference="+(w-dist[actNode][nb[w1]]));
          }
        }
        debug.decLevel();
      }
      debug.incLevel("Coordinates and metric for the system");
      debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
      debug.decLevel();

      
      // Partial optimization runs only once the system has grown beyond three dimensions.
      if(DOPARTIALOPT&&(actMultiDim.d>3)&&(partialOptFlag[actNode]||preoptAnytime)) {
        debug.incLevel("Doing partial optimization");
        if(opt==0) {
          double[][][] workX=new double[2][1][1];
          workX[0]=actMultiDim.getV();
          workX[1][0]=actMultiDim.getM();
          if(DOREARRANGE) {
            debug.incLevel("Call Jacobi rearrangement");
            debug.println("Invoke Jacobi based system rearrangement.");
            workX=rearrangeSystem(workX,pseq,g);
            debug.printCoordEnchanced(workX[0],workX[1][0],pseq,g);
            debug.decLevel();
            actMultiDim=new multiDim(workX[0],workX[1][0]);
          }
        }

        debug.println("Invoke optimization");
        double[][] work=new double[1][0];
        double[][] mdi2=actMultiDim.getV();
        work[0]=actMultiDim.getM();
        
        debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
        debug.printHR();
        debug.printHR();
        partialOptimizatioToRedD(molfrag,mdi2,work,dist0,flag,bitVector,g,work[0].length,3);
        // The system is rebuilt from the arrays handed to the call, so whatever it writes into
        // them becomes the new coordinates and metric.
        actMultiDim=new multiDim(mdi2,work[0]);
        debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
        debug.decLevel();
      }


      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,i,molecule);
      if(this.po!=null){
        // po and postep are static, so the progress count is shared by all instances.
        this.po.setProgressValue(++this.postep);
      }
    }
    
    debug.decLevel();
    if(debug.doCheck(1)) {
      checkDistances(dist,actMultiDim.getV(),actMultiDim.getM());
      double[][] distSqrRT=new double[numbOfAtoms][numbOfAtoms];
      for(int i=0;i<numbOfAtoms;i++) {
        for(int j=0;j<numbOfAtoms;j++) {
          double w=V.dotUsingMetric(V.minus(actMultiDim.getV(i),actMultiDim.getV(j)),actMultiDim.getM());
          // Signed square root, so negative squared distances stay visible.
          distSqrRT[i][j]=(w<0?-1:1)*Math.sqrt(Math.abs(w));
        }
      }
      debug.incLevel("Recalculated distance square square root mx:");
      debug.printMatrix(distSqrRT);
      debug.decLevel();
    }
    debug.incLevel("Coordinates and metric for the system:");
    debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
    debug.decLevel();
    // Result layout: [0] is the coordinate rows, [1][0] is the metric vector.
    double[][][] workX = new double[2][1][1];
    workX[0]=actMultiDim.getV();
    workX[1][0]=actMultiDim.getM();
    // With partial optimization on, rearrangement already ran inside the loop.
    if(DOREARRANGE&&(!DOPARTIALOPT)) {
      debug.println("Invoke Jacobi based system rearrangement.");
      workX=rearrangeSystem(workX,pseq,g);
      debug.incLevel("Rearranged system:");
      debug.printCoordEnchanced(workX[0],workX[1][0],pseq,g);
      debug.decLevel();
      if(OPT_DREIDING_MINKOWSKI) {
        debug.incLevel("Optimize system");
        myMolecule mol1=new myMolecule(molecule,debug.willPrint?debug:null);
        debug.incLevel("Given molecule:");
        mol1.printout(debug);
        debug.decLevel();

        FuseCommandSequence stPA;
        stPA=new FuseCommandSequence(mol1,debug,3);
        if(debug.willPrint){
          debug.incLevel("Generated sequence:");
          stPA.printout(debug);
          debug.decLevel();
        }
        FragmentStore fragStr;
        fragStr=new FragmentStore(stPA,1);
        FragmentOptimizer fOp;
        fOp=new FragmentOptimizer(fragStr,mol1.a-2,null,null);
        fOp.setStoreMultiDim(actMultiDim,true,actMultiDim.d);
        
        debug.incLevel("Fragment optimizer:");
        fOp.printout(debug);
        debug.decLevel();
        Opt3D.MMOptimization mmo;
        mmo=new Opt3D.MMOptimization(fOp,debug);
        Optimization optimizer;
        optimizer=new Optimization(mmo);
        optimizer.GradOpt(OPT_TO_USE);
        debug.decLevel();
      }
    }
    if(debug.doCheck(1)) {
      checkDistances(dist,workX[0],workX[1][0]);
    }
    return workX;
  }

    /**
     * Returns false only when the proposed move gives the center a parity different from the one
     * stored in its atom flags.
     */
    boolean chkWayToGo(double[][] coord, double[] selected,int action, double[] forward, double[] sideways, int[] neighborlist, int[][] Dkmx, int[][] neighbors) {
        debug.println("Enter chkWayToGo");
        boolean ccode = true;
        
        int natoms = neighborlist.length+1;
        int[] tmparr = new int[natoms + 1];
        double[][] adjusted_coord = new double[natoms][3];
        int center = 0;
        debug.println("Number of atoms: "+natoms);
        // Only the case of three neighbors plus the action atom is checked. Any other count
        // returns true.
        if (natoms == 4) {
            tmparr[0] = neighborlist[0];
            tmparr[1] = neighborlist[1];
            tmparr[2] = neighborlist[2];
            tmparr[3] = action;
            tmparr[4] = -1;
            boolean center_found=false;
            adjusted_coord[0] = coord[tmparr[0]];
            adjusted_coord[1] = coord[tmparr[1]];
            adjusted_coord[2] = coord[tmparr[2]];
            // Slot 3 holds the proposed position of the action atom.
            adjusted_coord[3] = V.plus(forward, sideways);
            // The center is the atom whose Dkmx entries to all three others are non-negative. If
            // none qualifies, center stays 0.
            for(int i=0;i<natoms && !center_found;i++){
                boolean tmcc=true;
                for(int j=0;j<natoms;j++){
                    if (i!=j)
                        tmcc=(tmcc && Dkmx[ tmparr[i] ][ tmparr[j]] >= 0 );
                }
                center_found=tmcc;
               if (center_found) center=i;
            }
            if (center_found) debug.println("Center for parity check found: " + tmparr[center]);
            // move the center atom to the last position
            final int tmi =tmparr[center];
            tmparr[center] = tmparr[natoms-1];
            tmparr[natoms-1] = tmi;
            double[] tmpc = adjusted_coord[center];
            adjusted_coord[center] = adjusted_coord[natoms-1];
            adjusted_coord[natoms-1] = tmpc;
            // The fourth ligand is filled in only when the center has exactly four neighbors. If
            // several neighbors are absent from the list, the last one wins; otherwise the slot
            // keeps -1.
            if (neighbors[tmi].length == 4) {
                for (int i = 0; i < neighbors[tmi].length; i++) {
                    boolean tccc=false;
                    for(int j=0;j<natoms-1;j++){
                        tccc= (tccc || (neighbors[tmi][i]==tmparr[j]));
                    }
                    if (!tccc) tmparr[natoms] = neighbors[tmi][i];
                }
            }
            debug.print(" (");
            for(int i=0;i<natoms-1;i++){
                debug.print(" "+tmparr[i]);
            }
            debug.println(" ) - ( " + tmparr[natoms - 1] + " - "+tmparr[natoms]+ " )");
            int parity = getParity(molfrag.getAtom(tmi));
            
            // Only codes 16 (ODD) and 32 (EVEN) are checked. Any other parity leaves ccode true.
            if (parity == 16 || parity == 32) {
                debug.println("Desired parity: " + (parity == 16 ? "ODD" : "EVEN"));
                // True when the triple product of the first three neighbor positions, taken
                // relative to the center, is positive.
                boolean wn_even = (0 < V.dot(V.minus(
                adjusted_coord[2], tmpc), V.vectProd(V.minus(
                adjusted_coord[0], 
                tmpc), 
                V.minus(adjusted_coord[1], 
                tmpc)) 
                ));
                
                debug.println("Starting parity: " + (!wn_even  ? "ODD" : "EVEN"));
                int chk_parity = chkParity(
                    wn_even,
                    tmparr[natoms],
                    new int[]{
                        tmparr[0], tmparr[1], tmparr[2]}
                );
                ccode = parity == chk_parity;
                 debug.println("Actual parity: " + (chk_parity==16 ? "ODD" : "EVEN"));
            } else {
                debug.println("Desired parity: " + parity);
            }
        }
        return ccode;
    }
    
  /**
   * Keeps only the bits of mask 0x70 from the atom flags; chkWayToGo compares the result with 16
   * and 32.
   */
  static int getParity(MolAtom ma) {
      return ma.getFlags() & 0x70;
  }                  
    
    
    /**
     * Scans all allocated bits, so it counts the same bits as BitSet.cardinality().
     */
    public static int cardinality(BitSet bs) {
        int count = 0;
        for (int i = 0; i < bs.size(); i++) {
            count += bs.get(i) ? 1 : 0;
        }
        return count;
    }

    /**
     * Set bit indices in ascending order.
     */
    public static int[] collectSets(BitSet bx) {
        int[] rv = new int[cardinality(bx)];
        int marker = 0;
        for (int i = 0; i < bx.size(); i++) {
            if (bx.get(i)) {
                rv[marker++] = i;
            }
        }
        return rv;
    }

  /**
   * Returns 32 or 16 depending on the final flag, and 64 when two ligands are equal. Missing (-1)
   * and implicit-hydrogen ligands rank last.
   */
  int chkParity(boolean purly_rotate, int newaid, int[] base_ids) {
    int ccode = -1;
    final int error_retcode = 64;
    final int max_vals = 4;
    int[] src_vals = new int[]{
         base_ids[0], base_ids[1], base_ids[2], newaid};
              
    // missing atoms and implicit hydrogens rank last
    for (int i=0; i<max_vals;i++)
        
        if (src_vals[i]==-1) src_vals[i] = Integer.MAX_VALUE;
        
        else if (molfrag.getAtom(src_vals[i]).getAtno()==1 && 
                molfrag.getAtom(src_vals[i]).getMassno() == 0){
            src_vals[i] = Integer.MAX_VALUE;
        }
    
    int[] height = new int[]{
            0, 0, 0, 0};
    for (int i=0; i<max_vals; i++){
            for (int j=0; j<max_vals;j++){
                if (i!=j) {
                    // Equal ligand values give error code 64, which never equals 16 or 32. Two
                    // missing or implicit-hydrogen ligands both map to Integer.MAX_VALUE, so they
                    // also hit this branch.
                    if (src_vals[i]==src_vals[j])
                        return error_retcode;
                    // height[i] counts how many ligands are smaller than ligand i, so it is that
                    // ligand's rank from 0 to 3.
                    if (src_vals[i]>src_vals[j])
                        ++height[i];
                };
            };
    };
    // Each swap exchanges two ranks and flips purly_rotate, so the flag ends up toggled once per
    // transposition. For example, ranks {1,0,2,3} need one swap and flip it once, while {1,2,0,3}
    // need two and leave it unchanged.
    for (int j=0;j<max_vals-1;j++){
        if (height[j]!=j)
            for (int i=j+1;i<max_vals;i++){
                if (height[i]==j) {
                    purly_rotate = !purly_rotate;
                    int tmpvar = height[j];
                    height[j] = height[i];
                    height[i] = tmpvar;
                }
            }
    }
    if (purly_rotate) ccode = 32;
    else ccode = 16;
  return ccode;
    }
    
    
    /**
     * input[0] holds the points and input[1][0] the metric diagonal. Points are re-expressed
     * around their centroid in an eigenvalue-ordered basis, and on any failed check the same input
     * object comes back.
     */
    double[][][] rearrangeSystem(final double[][][] input, int[] ln_r, int[] ln_c){
        final double[][] new_bases = input[0];
        final double[] metrics = input[1][0];
        final int s1 = metrics.length;
        
        final int xn = new_bases.length;
        // Fewer than two points cannot define a direction, so the input is returned as is.
        if (xn < 2) return input;
        double[] center = new double[s1];
                
        for (int i = 0; i < xn; i++) {
            center = V.plus(new_bases[i], center);
        }
        center = V.dot(1.0/xn, center);
       
        
        double[][] directed = new double[xn][s1];
        for (int i=0;i<xn;i++) directed[i] = V.minus(new_bases[i], center);
        
        double[][] dotprod = new double[xn][xn];
        final double N=xn;
        for (int i = 0; i < N; i++) {
            double[] tmp = directed[i];
            for (int j = 0; j < N; j++) {
                double[] tmpv = directed[j];
                dotprod[i][j] = V.dotUsingMetric(tmp, tmpv, metrics);
            }
        }
        
        Clean3D.Matrix m = new Clean3D.Matrix(dotprod);
        
        Clean3D.JacobiTransformation jt = new Clean3D.JacobiTransformation(m);
        double [] ev = jt.d;
        double[][] ev_vectors = jt.v;
        
        final double EV_THRESHOLD = 0.0001;
        int ev_above_threshold = 0;
        
        for (int i = 0; i<N; i++)
            if (Math.abs(ev[i]) > EV_THRESHOLD) ev_above_threshold++;
        final int ev_bases = ev_above_threshold;
        double[][] ev_vector_base = new double[ev_bases][s1];
        int[] ev_sort = new int[ev_bases];
        int[] evs = new int[ev_bases];
        int starter = 0;
        for(int i=0;i<N;i++) 
            if (Math.abs(ev[i]) > EV_THRESHOLD) {
                double[] evx = new double[s1];
                for (int j=0;j<N;j++){
                    evx=V.plus(evx, V.dot(ev_vectors[j][i], directed[j]));
                }
                ev_vector_base[starter] = evx;
                ev_sort[starter] = starter;
                evs[starter] = i;
                // The combined vector must reproduce its eigenvalue under the metric within
                // 0.0001. On any such mismatch the input is returned unchanged.
                if (Math.abs(
                        V.dotUsingMetric(ev_vector_base[starter],metrics) - ev[i] ) > EV_THRESHOLD){
                        return input;
                };

                // After scaling by 1/sqrt(|eigenvalue|), each base vector has a metric norm of +1
                // or -1, keeping the sign of the eigenvalue.
                ev_vector_base[starter] = V.dot(
                        1/Math.sqrt(Math.abs(ev[i]) ),
                        ev_vector_base[starter]
                );
                starter++;
            }
    
        

        if (!orthogonalityCheck(ev_vector_base, metrics)) return input;
        // sort the base vectors by decreasing eigenvalue
        boolean sorting=true;
        while (sorting){
            sorting = false;
            for (int i=0;i<starter-1;i++){
                if (ev[evs[ev_sort[i]]] < ev[evs[ev_sort[i+1]]]){
                    int tmpvar = ev_sort[i];
                    ev_sort[i]=ev_sort[i+1];
                    ev_sort[i+1]=tmpvar;
                    sorting=true;
                }
            }
        }
        for (int i=0;i<starter-1;i++){
                if (ev[evs[ev_sort[i]]] < ev[evs[ev_sort[i+1]]]){
                    return input;
                }
            };
    
            
        final int MAX_DIMS = 3;    
        int evgtzero = 0;
        for (int i = 0; i<starter; i++) if (ev[evs[ev_sort[i]]]>0.0) evgtzero++;
        // With fewer than three positive eigenvalues the basis is padded up to three. So the
        // result always has at least three columns, which the clipping at the end relies on.
        int contraction = (MAX_DIMS - evgtzero > 0) ? MAX_DIMS - evgtzero : 0; 
        
        // positive directions first, padded with zero vectors up to three, then the rest
        {
            double[][] base = ev_vector_base;
            ev_vector_base = new double[base.length + contraction][s1];
            int tmpi=0;
            int tmpk=0;
            for (;tmpi<evgtzero;tmpi++) ev_vector_base[tmpk++]=base[ev_sort[tmpi]];
            // The copied slots come from the tail of the freshly allocated array, which the third
            // loop has not filled yet, so they are all-zero vectors. For example, 2 positive and 2
            // negative eigenvalues give length 5: positive, positive, zero, negative, negative.
            for (int extra=evgtzero;extra<MAX_DIMS;extra++) ev_vector_base[tmpk++]=ev_vector_base[starter+extra-evgtzero];
            for (;tmpi<starter;tmpi++) ev_vector_base[tmpk++]=base[ev_sort[tmpi]];
        }
        double [][] new_core_base=ev_vector_base;
        final int rbase_len=new_core_base.length;
        double[][] new_core_coef = new double[xn][rbase_len];
        
        double[] new_core_norm = new double[rbase_len];
        double[][][] retv = new double[2][][];
        retv[0] = new_core_coef;
        retv[1] = new double[][]{new_core_norm};
        final int v_count = rbase_len;
        
        for (int i=0; i<v_count;i++){
            new_core_norm[i]=V.dotUsingMetric(new_core_base[i],metrics);
            // Normalized vectors have a metric norm near +1 or -1, so only the zero padding falls
            // below 0.5. Setting it to 1.0 avoids dividing by zero, and those coefficients come
            // out as 0.
            if (Math.abs(new_core_norm[i])<0.5) new_core_norm[i] = 1.0;
        }

        for (int i=0; i<xn; i++){
            double[] remainder = V.minus(new_bases[i],center);
            for(int j=0;j<v_count;j++){
                double coef=V.dotUsingMetric(remainder, new_core_base[j], metrics)/new_core_norm[j];
                new_core_coef[i][j]=coef;
                remainder=V.minus(remainder, V.dot(coef, new_core_base[j]));
            }
            // Each point must be fully expressed in the new basis. A leftover above 0.0001 aborts
            // and returns the input.
            if (Math.abs(V.dotUsingMetric(remainder, metrics)) > 0.0001) return input;
        }
       
        for (int i=0;i<xn;i++)
            for (int j=0; j<xn; j++){
                double difforiginal = V.dotUsingMetric(V.minus(new_bases[i], new_bases[j]), metrics);
                // new_core_norm acts as the metric for the new coefficients. Every pairwise
                // squared distance must be preserved within 0.0001, or the input is returned.
                double diffccoefs = V.dotUsingMetric(V.minus(new_core_coef[i], new_core_coef[j]), new_core_norm);
                if (Math.abs(difforiginal-diffccoefs)>0.0001){
                    debug.reportError( "ERROR - Jacobi based rearrangement - final distance squares mismatch");
                    return input;
                }
            }
       
        // With the default flags this block is skipped. Only when DOOPTIMIZE is off or KILLOVERDIM
        // is on are all columns beyond the first three dropped.
        if (!DOOPTIMIZE || KILLOVERDIM) {
            debug.println("WARNING! KILL OVER-3 DIMENSIONS!");
            debug.incLevel(" System before clipping:");
            debug.printCoordEnchanced(retv[0], retv[1][0], ln_r , ln_c );
            debug.decLevel();
            int dims=3;
            double[][] get_new_core_coef = new double[xn][dims];
            double[] get_new_core_norm = new double[dims];
            double[][][] ccresult = new double[2][][];
            ccresult[0] = get_new_core_coef;
            ccresult[1] = new double[][]{get_new_core_norm};
            for (int i = 0; i < dims; i++) {
                get_new_core_norm[i] = new_core_norm[i];
                for (int j = 0; j < xn; j++) {
                    get_new_core_coef[j][i] = new_core_coef[j][i];
                }
            }
            retv = ccresult;
        }
        return retv;
    }

    boolean orthogonalityCheck(double[][] tm1,double[][] tm2, double[] metrics){
        for (int i=0;i<tm1.length;i++){
            for (int j=0;j<tm2.length;j++){
                double tmpd = V.dotUsingMetric(tm1[i], tm2[j], metrics);
                if (Math.abs(tmpd)>0.0001) return false;
            }
        }
        return true;
    }
    
    /**
     * Checks each distinct pair once; the two-set overload checks every cross pair.
     */
    boolean orthogonalityCheck(double[][] tm1, double[] metrics){
        for (int i=0;i<tm1.length;i++){
            for (int j=i+1;j<tm1.length;j++){
                double tmpd = V.dotUsingMetric(tm1[i], tm1[j], metrics);
                if (Math.abs(tmpd)>0.0001) return false;
            }
        }
        return true;
    }
    
    
    
    
    /**
     * conds must not be empty, because conds[0] is read before the length check. Failure yields an
     * array of length 0.
     */
    double[][] findBaseJacobi(double[][] coord, double[] metric, int[] conds ){
        final int s1 = metric.length;
        double[] refv = coord[conds[0]];
       
        final int xn = conds.length;
        if (xn < 2) return new double[0][0];
        double[][] directed= new double[xn-1][s1];
        for (int i=1;i<xn;i++) directed[i-1] = V.minus(coord[conds[i]], refv);
        double[][] dotprod = new double[xn-1][xn-1];
        final double N=xn-1;
        for (int i = 0; i < N; i++) {
            double[] tmp = directed[i];
            for (int j = 0; j < N; j++) {
                double[] tmpv = directed[j];
                dotprod[i][j] = V.dotUsingMetric(tmp, tmpv, metric);
            }
        }
        Clean3D.Matrix m = new Clean3D.Matrix(dotprod);
        
        Clean3D.JacobiTransformation jt = new Clean3D.JacobiTransformation(m);
        double [] ev = jt.d;
        double[][] ev_vectors = jt.v;
        int ev_above_threshold = 0;
        for (int i = 0; i<N; i++)
            if (Math.abs(ev[i]) > 0.0001) ev_above_threshold++;
        double[][] ev_vector_base = new double[ev_above_threshold][s1];
        int starter = 0;
        for(int i=0;i<N;i++) 
            if (Math.abs(ev[i]) > 0.0001) {
                double[] evx = new double[s1];
                for (int j=0;j<N;j++){
                    evx=V.plus(evx, V.dot(ev_vectors[j][i], directed[j]));
                }
                ev_vector_base[starter] = evx;
                if (Math.abs(
                        V.dotUsingMetric(ev_vector_base[starter],metric) - ev[i] ) > 0.0001){
                        debug.reportError(
                                "ERROR: Jacobi based basis generation failed - combined vector length mismatch.");
                        return new double[0][s1];
                };
                ev_vector_base[starter] = V.dot(
                        1/Math.sqrt(Math.abs(ev[i]) ),
                        ev_vector_base[starter]
                );
                
                starter++;
            }
        for (int i=0; i<starter; i++) for (int j=i+1; j<starter; j++)
            if (Math.abs(V.dotUsingMetric(ev_vector_base[i], ev_vector_base[j], metric)) > 0.0001){
                    debug.reportError(
                        "ERROR: Jacobi based basis generation failed - basis set not orthogonal.");
                    return new double[0][s1];
            }
        
        return ev_vector_base;
    }
    
    double[][] findBase(double[][] coord, double[] metric, int[] conds){
        final int s1 = metric.length;
        double[][] new_bases = new double[0][s1];
        double[] refv = coord[conds[0]];
        for (int i=1; i<conds.length;i++){
            double[] tmpv = V.minus( coord[conds[i]], refv );
            for (int sub=0; sub<1; sub++){
                double[] reduced=new double[s1];
                if (sub==0)for (int j=0;j<s1;j++) reduced[j]=tmpv[j];
                else for (int j=0;j<s1; j++)
                    reduced[j]= (metric[j]<0) ? tmpv[j] : 0;
                // Gram-Schmidt step against the bases found so far
                for (int j=0; j<new_bases.length; j++){
                   double[] tmp_v = new_bases[j];
                   reduced=V.minus(reduced, V.dot(
                           V.dotUsingMetric(reduced, tmp_v, metric)/
                           V.dotUsingMetric(tmp_v, tmp_v, metric) , tmp_v));
                }
                double tmpd = V.dotUsingMetric(reduced, reduced, metric);
                // Vectors whose squared metric norm is at most 0.0001 are treated as dependent and
                // dropped. The rest are scaled to a norm of magnitude 1.
                if (Math.abs(tmpd) > 0.0001) {
                    reduced = V.dot( 1/Math.sqrt(Math.abs(tmpd)) , reduced);
                    double[][] newbsum = new double[new_bases.length+1][s1];
                    for (int j=0;j<new_bases.length;j++)
                        newbsum[j]=new_bases[j];
                    newbsum[new_bases.length]=reduced;
                    new_bases=newbsum;
                }
            }
        }
       
        return new_bases;
    }
    
    /**
     * This method only reports and changes nothing. Zero entries in dists mark unconstrained
     * pairs, and those pairs are warned about when closer than a squared distance of 0.9999.
     */
    void checkDistances(double[][] dists, double[][] coord, double[] metrics){
        
        debug.println("Complete. Now checking the max deviation from original distsq. matrix:");
        double maxdiff=0;
        int sx=coord.length;
        for (int kxt=0;kxt<sx;kxt++){
            for (int kyt=kxt+1;kyt<sx;kyt++){
                if (dists[kxt][kyt]!=0.0){
                    double[] ln=V.minus(coord[kxt], coord[kyt]);
                    double mx=Math.abs(V.dotUsingMetric(ln,ln,metrics)-dists[kxt][kyt]);
                    maxdiff = ( mx > maxdiff ? mx : maxdiff);
                }
            }
        }
        debug.println("Maximal deviation from the original matrix: "+maxdiff);
        if (maxdiff>0.00000001){
            for (int kxt=0;kxt<sx;kxt++){
                for (int kyt=kxt+1;kyt<sx;kyt++){
                    if (dists[kxt][kyt]!=0.0){
                        double[] ln=V.minus(coord[kxt], coord[kyt]);
                        if (Math.abs(V.dotUsingMetric(ln,ln,metrics)-dists[kxt][kyt])==maxdiff) 
                            debug.println("   Beetween nodes: "+kxt +" "+kyt);
                    }
                }
            }
        }
        for (int i=0; i<sx; i++) for (int j=i+1;j<sx;j++){
            if (dists[i][j]==0){
                double[] ln=V.minus(coord[i], coord[j]);
                double dsq=V.dotUsingMetric(ln,ln,metrics);
                if (dsq<0.9999){
                    debug.println("Metrid too low for "+i+" - "+j+" diff is "+dsq);
                }
            }
        }
        
        
    }
    
    
    
    
    
    /**
     * Keeps m symmetric.
     */
    void setDistance(double[][] m, int i, int j, double value){
        m[i][j] = value;
        m[j][i] = value;
    }
    
   /**
    * Uses a 0.0001 tolerance, whereas getConnectedNodes treats any exact non-zero entry as a
    * connection.
    */
   public static boolean isConnected(double m[][], int i, int j) {
        return Math.abs(m[i][j]) > 0.0001;
    }
    
     /**
      * Reads column node and includes node itself when the diagonal entry is non-zero.
      */
     public int[] getConnectedNodes(double[][] m, final int node) {
        int[] ret = null;
        int c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0) {
                c++;
            }
        }
        ret = new int[c];
        c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0) {
                ret[c] = i;
                c++;
            }
        }
        return ret;
    }
    /**
     * Only nodes with processed[i] == 1 are returned, nearest first by dist[i][node].
     */
    public int[] getConnectedProcessedNodes(double[][] m, int[] processed, int node, double[][] dist) {
        int[] ret = null;
        double[] tmpda=null;
        int c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0 && processed[i]==1) {
                c++;
            }
        }
        ret = new int[c];
        tmpda=new double[c];
        c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0 && processed[i] == 1) {
                ret[c] = i;
                tmpda[c]=dist[i][node];
                c++;
            }
        }
        // bubble sort by increasing distance to the node
        boolean sorted=true;
        int topi=tmpda.length-1;
        while(sorted){
            sorted = false;
            for (int i=0;i<topi;i++){
                // The strict comparison keeps the input order for equal distances.
                if (tmpda[i]>tmpda[i+1]){
                    int tmpai=ret[i];
                    ret[i]=ret[i+1];
                    ret[i+1]=tmpai;
                    sorted = true;
                    double tmpd = tmpda[i];
                    tmpda[i]=tmpda[i+1];
                    tmpda[i+1]=tmpd;
                }
            }
         topi--;
        };
        
        return ret;
    }
   
    /**
     * NaN passes through unchanged.
     */
    double clipMinus(double v) {
        return v < 0.0 ? 0.0 : v;
    }
   
    static double sqr(final double d){
        return d*d;
    }
    static double deg2rad(final double d){
        return d*Math.PI/180.0;
    }
   void printHybrydizationStates(SelectionMolecule mol){
     debug.incLevel("Hybridization states");
     // The bound comes from molfrag but atoms are read from mol, so mol needs at least as many
     // atoms. Output numbers are 1-based, and codes other than 0, 2, 3 and 4 print nothing.
     int farad_stopper=molfrag.getNodeCount();
            for (int i = 0; i < farad_stopper; i++) {
                int hybr = mol.getAtom(i).getHybridizationState();
                String outs = "" + (i + 1) + " atom hybr ";
                if (hybr == 0) {
                    debug.println(outs + " unknown ");
                } else if (hybr == 2) {
                    debug.println(outs + " sp1 ");
                } else if (hybr == 3) {
                    debug.println(outs + " sp2 ");
                } else if (hybr == 4) {
                    debug.println(outs + " sp3 ");
                }
            }
     debug.decLevel();
 }
   
    
    /**
     * Rows shorter than the longest are zero-padded, and values are copied out of src.
     */
    public static class Matrix {
        public int rows;
        public int cols;
        public double[][] a;

        public Matrix(double[][] src) {
            rows = src.length;
            int max_cols = 0;
            for (int i = 0; i < rows; i++) {
                if (src[i].length > max_cols) {
                    max_cols = src[i].length;
                }
            }
            cols = max_cols;
            a = new double[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < src[i].length; j++) {
                    a[i][j] = src[i][j];
                }
            }
        }
    }

    double[][] optim3d(double xyz[][], double rij[], double nbRij[][], BitSet neigh[], int selectedAtoms[]) {
        // Runs only when coordinates have more than three components; otherwise xyz is returned
        // unchanged.
        if (xyz[0].length > 3) {
            debug.incLevel(" OPTIMIZATION - Clean3D.optim3d() invoked");
            int origCoordDim = xyz[0].length;
            int counter = 0;
            int selected[] = new int[selectedAtoms.length];
            for (int i = 0; i < selectedAtoms.length; i++) {
                // Only the value 1 marks an atom as selected.
                if (selectedAtoms[i] == 1) {
                    selected[counter] = i;
                    counter++;
                }
            }
            int optimizeableAtoms[] = new int[counter];
            System.arraycopy(selected, 0, optimizeableAtoms, 0, counter);
            BitSet newNeighBitSet[] = new BitSet[counter];
            double xyzus[][] = new double[counter][];
            for (int i = 0; i < optimizeableAtoms.length; i++) {
                xyzus[i] = xyz[optimizeableAtoms[i]];
                newNeighBitSet[i] = new BitSet(counter);
                for (int j = 0; j < optimizeableAtoms.length; j++) {
                    if (neigh[i].get(optimizeableAtoms[j])) {
                        newNeighBitSet[i].set(optimizeableAtoms[j]);
                    }
                }
            }
            SelectionMolecule justSelectedAreLeftMol = (SelectionMolecule) molfrag.clone();
            // Removes nodes from the highest index down, so the indices still to be removed keep
            // pointing at the same atoms.
            for (int i = selectedAtoms.length - 1; i >= 0; i--) {
                if (selectedAtoms[i] != 1) {
                    debug.println(i + " leszedem " + justSelectedAreLeftMol.getNodeCount());
                    justSelectedAreLeftMol.removeNode(i);
                }
            }
            // Several fragments are only logged here; optimization still runs.
            if (justSelectedAreLeftMol.findFrags(SelectionMolecule.class).length > 1) {
                debug.println("ERROR more than 1 fragment");
            }
            int fixedCoordinates[] = new int[origCoordDim];
            Opt3D op = new Opt3D(justSelectedAreLeftMol, nbRij, nbRij, neigh, fixedCoordinates, origCoordDim, rij, 3, debug);
            // flatten the selected coordinates into one vector for the optimizer
            double xyzus2[] = new double[xyzus.length * origCoordDim];
            for (int i = 0; i < xyzus.length; i++) {
                // Atom i occupies slots i*origCoordDim up to (i+1)*origCoordDim-1. With 4
                // components, atom 2 starts at slot 8.
                System.arraycopy(xyzus[i], 0, xyzus2, i * origCoordDim, origCoordDim);
            }
            xyzus = op.gradMin(OPT_TO_USE, xyzus2, 0.0005, System.currentTimeMillis());
            // Rows of unselected atoms stay as zero-filled three-element arrays.
            double xyz2[][] = new double[xyz.length][3];
            for (int i = 0; i < optimizeableAtoms.length; i++) {
                xyz2[selected[i]] = xyzus[i];
            }
            xyz = xyz2;
            debug.decLevel();
        }
        return xyz;
    }

    void partialOptimizatioToRedD(
            SelectionMolecule molFraq,
            double xyz[][],
            double addmatr[][],
            double origCoordinates[][],
            double rij[][],
            BitSet neighBitSetArrary[],
            int lineOfised[],
            int resultCoordinateDimension,
            int origCoordDim) {

        SelectionMolecule justSelectedAreLeftMol = molFraq;
        // With several fragments, this returns before xyz or addmatr are changed.
        if (justSelectedAreLeftMol.findFrags(SelectionMolecule.class).length > 1) {
            debug.println("ERROR more than 1 fragment");
            return;
        }
        double xyz2[][];
        if (DOOPTIMIZE) {
            Opt3D op = new Opt3D(justSelectedAreLeftMol, origCoordinates, rij, neighBitSetArrary, lineOfised, resultCoordinateDimension, addmatr[0], origCoordDim, debug);
            double xyzus[] = new double[xyz.length * resultCoordinateDimension];
            for (int i = 0; i < xyz.length; i++) {
                System.arraycopy(xyz[i], 0, xyzus, i * resultCoordinateDimension, resultCoordinateDimension);
            }

            debug.printVector(xyzus);

            xyz2 = op.gradMin(OPT_TO_USE, xyzus, 0.01, System.currentTimeMillis());
        } else {
            // Without optimization, each result row keeps only the first origCoordDim components
            // of xyz.
            xyz2 = new double[xyz.length][];
            for (int i = 0; i < xyz.length; i++) {
                xyz2[i] = new double[origCoordDim];
                System.arraycopy(xyz[i], 0, xyz2[i], 0, origCoordDim);
            }
        }

        // The parity handling below reads x, y and z, so it needs at least three components.
        if (xyz[0].length >= 3) {
            for (int i = 0; i < xyz.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                // Atoms whose lineOfised entry is -1 keep their current coordinates.
                if (lineOfised[i] != -1) {
                    ma.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
                }
            }

            // Optimized rows are written into the caller's xyz array, so the caller sees them.
            for (int i = 0; i < xyz2.length; i++) {
                xyz[i] = xyz2[i];
            }

            // From here on, changes to xyz2 and to xyz affect the same rows.
            xyz2 = xyz;
            debug.printHR();
            int zeroElements = 0;
            int[][] ctab = molFraq.getCtab();
            for (int i = 0; i < xyz2.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                // Atoms with zero parity, and atoms without a position, are skipped.
                if (getParity(ma) == 0 || lineOfised[i] == -1) {
                    continue;
                }
                double suma[] = new double[3];
                int oszt = 0;
                int missing = -1;
                for (int k = 0; k < ctab[i].length; k++) {
                    if (lineOfised[ctab[i][k]] != -1) {
                        oszt++;
                        suma[0] += xyz2[ctab[i][k]][0];
                        suma[1] += xyz2[ctab[i][k]][1];
                        suma[2] += xyz2[ctab[i][k]][2];
                    } else {
                        missing = ctab[i][k];
                    }
                }
                if (oszt == 3 && ctab[i].length == 4) {
                    MolAtom ma2 = molFraq.getAtom(missing);
                    // Places the one neighbour without a position opposite the mean of the three
                    // placed ones, mirrored through the centre: 2*centre - mean. Centre (0,0,0)
                    // with neighbour mean (1,0,0) puts it at (-1,0,0).
                    ma2.setXYZ(2 * xyz2[i][0] - suma[0] / oszt, 2 * xyz2[i][1] - suma[1] / oszt, 2 * xyz2[i][2] - suma[2] / oszt); //push on the other side of the world :)
                    oszt++;
                }
                // Parity is compared only when every neighbour has coordinates, counting a
                // neighbour placed just above, and there are at least three.
                if (oszt < 3 || ctab[i].length != oszt) {
                    continue;
                }


                // zeroElements ends up as mismatches minus matches.
                if (getParity(ma) != molfrag.getParity(i)) {
                    zeroElements++;
                    debug.println(" Parity mismatch found at atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                } else {
                    debug.println(" Parity is fine for atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                    zeroElements--;
                }
            }
            // more mismatches than matches: mirror the structure through the xy plane
            if (zeroElements > 0) {
                for (int i = 0; i < xyz.length; i++) {
                    MolAtom ma;
                    ma = molfrag.getAtom(i);
                    if (lineOfised[i] != -1) {
                        // Negating z mirrors every placed centre at once, so all of their parities
                        // flip together.
                        ma.setXYZ(ma.getX(), ma.getY(), -ma.getZ());
                        xyz[i][2] *= -1;
                    }
                }
            }

            // Repeats the parity pass on the mirrored coordinates, since xyz2 aliases xyz.
            // zeroElements is not reset, so the count continues from the first pass.
            for (int i = 0; i < xyz2.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                if (getParity(ma) == 0 || lineOfised[i] == -1) {
                    continue;
                }
                double suma[] = new double[3];
                int oszt = 0;
                int missing = -1;
                for (int k = 0; k < ctab[i].length; k++) {
                    if (lineOfised[ctab[i][k]] != -1) {
                        oszt++;
                        suma[0] += xyz2[ctab[i][k]][0];
                        suma[1] += xyz2[ctab[i][k]][1];
                        suma[2] += xyz2[ctab[i][k]][2];
                    } else {
                        missing = ctab[i][k];
                    }
                }
                if (oszt == 3 && ctab[i].length == 4) {
                    MolAtom ma2 = molFraq.getAtom(missing);
                    ma2.setXYZ(2 * xyz2[i][0] - suma[0] / oszt, 2 * xyz2[i][1] - suma[1] / oszt, 2 * xyz2[i][2] - suma[2] / oszt); //push on the other side of the world :)
                    oszt++;
                }
                if (oszt < 3 || ctab[i].length != oszt) {
                    continue;
                }


                if (getParity(ma) != molfrag.getParity(i)) {
                    zeroElements++;
                    debug.println(" Parity mismatch found at atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                } else {
                    debug.println(" Parity is fine for atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                    zeroElements--;
                }
            }
            debug.printHR();

        }
        // addmatr[0] is reset to all ones, e.g. {1,1,1,1} for four components. The early return
        // skips this reset.
        addmatr[0] = new double[origCoordDim];
        for (int i = 0; i < origCoordDim; i++) {
            addmatr[0][i] = 1;
        }
    }

	/**
	 * callback to get grinvcc and also gethelpstring
	 */
	public Object callback(String key, Object inmol) {
		if (key.equals("calcConformers")) {
			return Clean3D.calcConformers((Molecule)inmol);
		}
		// Stores the molecule's current grinvCC as the valid one, so a later calcConformers
		// accepts the cache again. This key always returns null.
		if (key.equals("refillgrinvcc")) {
			Molecule mol=(Molecule) inmol;
			Object po=mol.getPropertyObject("conformerinfo");
			if (po!=null && ConformerInfo.class.isInstance(po)) {
				ConformerInfo ci=(ConformerInfo) po;
				//Set new molecule grinvcc as lastGrinvCC!!!
				ci.setLastGrinvCC(mol);
			}
		} else if (key.equals("gethelpstring")) {
			return getHelpMessage(new CleanParams());
		} else if (key.equals("getgrinvcc")) {
			Molecule mol=(Molecule) inmol;
			Object po=mol.getPropertyObject("conformerinfo");
			if (po!=null && ConformerInfo.class.isInstance(po)) {
				ConformerInfo ci=(ConformerInfo) po;
				// Returns null, not a value, when no ConformerInfo is attached.
				return new Long(ci.getLastGrinvCC());
			}
		}
		return null;
	}

	public static void invalidateConformerInfo(Molecule mol) {
		mol.setPropertyObject("conformerinfo",null);
		mol.setPropertyObject("conformerinfoenergy",null);
		mol.setPropertyObject("conformerinfogrinvcc",null);
	}

	/**
	 * Returns cached conformers only while the molecule's grinvCC equals the one stored with its
	 * ConformerInfo. On a mismatch, all three conformer properties are cleared and null is
	 * returned, so the caller must recompute. Null is also returned when no ConformerInfo is
	 * attached.
	 */
	public static Molecule[] calcConformers(Molecule mol) {
		Object po=mol.getPropertyObject("conformerinfo");
		if (po!=null && ConformerInfo.class.isInstance(po)) {
			ConformerInfo ci=(ConformerInfo) po;
			//Check grinvcc!
			if (mol.getGrinvCC()!=ci.lastGrinvCC) {
				invalidateConformerInfo(mol);
				return null;
			}
			Molecule[] ret=new Molecule[ci.validConformers];
			//Construct conformers!
			for (int i=0;i<ci.validConformers;i++) {
				Molecule m;
				// Each conformer clones the whole document when there is one, so it keeps its
				// document context; a bare molecule is cloned only when it has no document.
				MDocument doc=mol.getDocument();
				if (doc!=null) {
					doc=(MDocument)doc.clone();
					m=(Molecule)doc.getMainMoleculeGraph();
				} else {
					m=(Molecule)mol.clone();
				}
				//Set score
				if (ci.energy!=null && ci.energy.length>=ci.validConformers) {
					m.setPropertyObject("conformerinfoenergy",new Double(ci.energy[i]));
				}
				//Set coordinates
				for (int j=0;j<ci.validAtoms && j<m.getAtomCount();j++) {
					MolAtom a=m.getAtom(j);
					a.setX(ci.coordinates[i][j][0]);
					a.setY(ci.coordinates[i][j][1]);
					a.setZ(ci.coordinates[i][j][2]);
				}
				//Place fragments!
				Clean3D.placeFragments(m.findFrags(),m);
				m.setDim(3);
				ret[i]=m;
			}

			return ret;

		}
		return null;
	}

	/** Tracer of the nested task levels of the algorithm.
	 *
	 * The tracer works with the concept of a <i>chain</i> of levels.
	 * At top level, the chain's size is 1, and the tracer <i>cursor</i> pointer (chainp) points to the top level.
	 *
	 * Whenever the program flow in the algorithm "sinks" one level deeper, alas when it enters a sub-procedure, the
	 * chain's length should be incremented by calling incDetail() (chainp is incremented). Whenever a level is
	 * exited from, the tracer's decDetail() method should be called (chainp is decremented).
	 *
	 * Each level of the chain can be blind or non-blind. Every level opened below a blind level stays blind.
	 * Each task-related event is given an integer ID. Task IDs can be added to a <i>newLevelOpen</i> selector, which is a table of
	 * "allowed" ID-s. If an <i>incDetail(taskID)</i> is called to increase the chain's depth, and taskID is not APPROVED by the newLevelOpen selector,
	 * then the new level stays blind.
	 *
	 * changeTaskID(int taskID) updates the show flags of the actual non-blind chain element
	 * at places where the current task might have changed.
	 *
	 * The method, getNodeID(), returns the id of the actual node. Two calls to getNodeID() will return
	 * the same value, if both calls are made within the same chain element.
	 *
	 * A chain element's show flags (ms_show property) are determined by the showStackTraces flag and the
	 * showVisualisations and enablePrintouts selectors of the tracer in incDetail() and changeTaskID().
	 *
	 * @see Tracer.DetailDesc
	 * @see Tracer.Select
	 */
	public static class Tracer {
		DetailDesc[] chain=null;
		int chainp=-1;
		static final int INITIAL_CHAIN_ELEMENTS=20;

		int nextNodeID=0;
		boolean showStackTraces=false;
		/** Restricts opening an deeper level by the IDs of the tasks. */
		Select newLevelOpen=null;
		/** Select allowed ID values for enabling/disabling printouts. */
		Select enablePrintouts=null;
		/** Select allowed ID values for enabling/disabling visualisations. */
		Select showVisualisations=null;

		debugPrintout legacyDebug=null;
		/**
		 * Returns null when the current level is blind or has messages switched off. Callers must
		 * test for null before printing.
		 */
		public debugPrintout getDebug() {
			if (chain[chainp].blind) return null;
			if (!chain[chainp].getMsgShowState()) return null;
			return legacyDebug;
		}

		/**
		 * Extensive debugging mode.
		 */
		boolean doExtensiveDebug=false;

		/**
		 * Starts with the root at index 0, non-blind and showing messages only, with node ID 0.
		 * Every other slot starts blind.
		 */
		public Tracer() {
			chain=new DetailDesc[INITIAL_CHAIN_ELEMENTS];
			for (int i=0;i<chain.length;i++) chain[i]=new DetailDesc(-1);
			chainp=0;
			chain[0].reset(nextNodeID++);
			chain[0].incLabel="Tracer root";
			chain[0].blind=false;
			chain[0].ms_show=DetailDesc.MS_SHOW_MSG;
		}

		public void setLegacyDebugPrinter(debugPrintout adebug) {
			legacyDebug=adebug;
		}

		/**
		 * Grows the array to cp+20 slots, or reuses slot cp with a new node ID and blind state.
		 */
		void touch(int cp,int newNodeID) {
			if (chain.length<=cp) {
				DetailDesc[] newchain=new DetailDesc[cp+INITIAL_CHAIN_ELEMENTS];
				for (int i=0;i<chain.length;i++) newchain[i]=chain[i];
				chain=newchain;
				chain[cp]=new DetailDesc(newNodeID);
			} else {
				chain[cp].reset(newNodeID);
			}
		}

		public void printout(debugPrintout pout) {
			if (pout==null || !pout.willPrint) return;
			pout.incLevel("State of tracer");
			pout.println("Chainp="+chainp);
			pout.printHR();
			for (int i=0;i<=chainp;i++) {
				pout.printB("Chain element "+i);
				pout.println("blind: "+chain[i].blind);
				pout.println("ms_show: "+chain[i].ms_show);
				pout.println("getMsgShowState: "+chain[i].getMsgShowState());
				pout.println("getVisualisationsState: "+chain[i].getVisualisationsState());
			}
			pout.printHR();
			pout.printB("newLevelOpen selector");
			newLevelOpen.printout(pout);
			pout.printHR();
			pout.printB("showVisualisations selector");
			showVisualisations.printout(pout);
			pout.printHR();
			pout.printB("enablePrintouts selector");
			enablePrintouts.printout(pout);
			pout.decLevel();
		}

		/**
		 * Increases the chain and increases the cursor.
		 *
		 * If the actual chain element is blind, the new chain element stays blind,
		 * and the member returns with FALSE.
		 * If the desired task ID is <b>not</b> allowed within the <i>newLevelOpen</i> selector,
		 * the new chain element stays blind as well, and the member returns with FALSE.
		 * Otherwise the new chain element is set NON-blind, the show statuses of its
		 * <i>MS_SHOW..</i> attributes are constructed, and TRUE is returned.
		 *
		 * @param taskID Procedure IDs can be used to decide
		 * whether a new chain element should be opened or not.
		 * @param taskID_param optional parameter of the task, -1 if none
		 * @return TRUE if the new chain element was set non-blind,
		 * FALSE otherwise.
		 * @see #decDetail(int)
		 */
		public boolean incDetail(int taskID,int taskID_param) {
			// The child slot is reset to blind with a fresh node ID before the parent's blindness
			// is read. Every call consumes a node ID, even one that ends up blind.
			touch(chainp+1,nextNodeID++);
			//a blind parent keeps the new level blind
			boolean blind=chain[chainp].blind;
			// The cursor advances even when the new level stays blind. Every incDetail therefore
			// needs a matching decDetail, whatever it returned.
			chainp++;
			if (blind) return false;
			if (newLevelOpen==null || newLevelOpen.isAllowed(chain,chainp,taskID,taskID_param)) {
				chain[chainp].setNonBlind();
				// Error reports are always enabled on a non-blind level. Messages and
				// visualisations depend on their selectors, and a null selector allows everything.
				chain[chainp].ms_show=
					(showStackTraces ? chain[chainp].MS_SHOW_STACKTRACE : 0) |
					(showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskID_param) ? chain[chainp].MS_SHOW_VISUALISATION : 0) |
					(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskID_param) ? chain[chainp].MS_SHOW_MSG : 0)
					|chain[chainp].MS_SHOW_ERROR_REPORT;
				if (legacyDebug!=null && legacyDebug.willPrint) {
					String tdesc="incDetail";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.print("<img border=1 width=30 height=15 src=\"../../incDetail.gif\" title=\""+tdesc+"\"> ");
				}
				return true;
			} else {
				//If parent was non-blind, and the newlevelopen check has turned out negative, then the new level stays blind
				if (legacyDebug!=null) {
					String tdesc="incDetail";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.println("<img border=1 width=30 height=15 src=\"../../incDetail-notFollow.gif\" title=\""+tdesc+"\"> . . . . . . ");
				}
				return false;
			}
		}
		public void changeTaskID(int taskID,int taskID_param) {
			//If the parent was not blind and this is also not blind
			if ((chainp==0 || !chain[chainp-1].blind) && !chain[chainp].blind) {
				boolean vis=(showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskID_param));
				boolean msg=(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskID_param));
				chain[chainp].ms_show=
					(showStackTraces ? chain[chainp].MS_SHOW_STACKTRACE : 0)
					|(vis ? chain[chainp].MS_SHOW_VISUALISATION : 0)
					|(msg ? chain[chainp].MS_SHOW_MSG : 0)
					|chain[chainp].MS_SHOW_ERROR_REPORT;
				if (legacyDebug!=null && legacyDebug.willPrint) {
					String tdesc="change task";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.println("<img border=1 width=30 height=15 src=\"../../switchTask.gif\" title=\""+tdesc+"\"> ");
				}
			}
		}
		public void changeTaskID(int taskID) {
			changeTaskID(taskID,-1);
		}

		/**
		 * Decreases the chain and decreases the cursor.
		 *
		 * Processes the <i>closeLevel()</i> method of the chain element
		 * associated with the closed level, and processes the <i>arriveBack()</i>
		 * method of the parent chain element.
		 *
		 * @param nodeID if specified, then the member leaves levels
		 * until the desired node is reached. Reports an error if it reaches the top of the stack before this.
		 * @see DetailDesc
		 * @see DetailDesc#closeLevel()
		 * @see DetailDesc#arriveBack()
		 */
		public void decDetail(int nodeID) {
			// Closes levels until the element with this node ID is current. That element itself
			// stays open. Reaching the root first reports an error and stops there.
			if (nodeID!=-1) {
				while (chainp>=0 && chain[chainp].nodeID!=nodeID) {
					if (chainp==0) {reportError(0,"Tried to close top level");return;}
					chain[chainp--].closeLevel();
					chain[chainp].arriveBack();
				}
			} else {
				// The root at index 0 is never closed.
				if (chainp<=0) {reportError(0,"Tried to close top level");return;}
				// Under a blind parent, the level is popped without closeLevel or arriveBack, so
				// those hooks run only for traced levels.
				if (chain[chainp-1].blind) {
					chainp--;
				} else {
					chain[chainp--].closeLevel();
					chain[chainp].arriveBack();
				}
			}
		}

		public boolean incDetail() {return incDetail(-1,-1);}
		public boolean incDetail(int Task_ID) {return incDetail(Task_ID,-1);}
		public void decDetail() {decDetail(-1);}

		public int getNodeID() {
			return chain[chainp].nodeID;
		}

		public debugPrintout switchDebug(debugPrintout on,debugPrintout off) {
			if (getMsgShowState()) return on;else return off;
		}

		public boolean isBlind() {
			return chain[chainp].blind;
		}

		/**
		 * Returns the actual status of the visualisations flag.
		 *
		 * This flag determines whether visualisation output routines
		 * should actually be run, or not.
		 *
		 * As this method returns the value of the visualisations flag
		 * set in the actual chain element, the state of this flag is determined
		 * by the showVisualisations selector's data in an incDetail() or changeTaskID() call.
		 *
		 * @return TRUE iff the actual process of the actual chain element should be reporting its state visually
		 */
		public boolean getVisualisationState() {
			return chain[chainp].getVisualisationsState();
		}

		/**
		 * Returns the actual status of the message printout flag.
		 *
		 * This flag determines whether print routines should actually be called.
		 *
		 * As this method returns the value of the message printouts flag
		 * set in the actual chain element, the state of this flag is determined
		 * by the enablePrintouts selector's data in an incDetail() or changeTaskID() call.
		 *
		 * @return TRUE iff the actual process of the actual chain element should be reporting its state via printouts
		 * @see #getDebug
		 */
		public boolean getMsgShowState() {
			return chain[chainp].getMsgShowState();
		}

		/**
		 * Sets the label of the actual chain element.
		 *
		 * Applied only if the actual chain element is non-blind.
		 */
		public void detailLabel(String str) {
			if (!chain[chainp].blind) chain[chainp].incLabel=str;
		}

		public void println(String str) {
			chain[chainp].println(str);
		}

		public void reportError(int severity,String message) {
			System.err.println("Error message: "+message);
			debugPrintout pout=getDebug();
			if (pout!=null && pout.willPrint) pout.print(
					"<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n"+
					"  <TR><TD><img border=1 width=30 height=15 src=\"../../reportError.gif\" title=\"Error reported: "+message+
						" Severity="+severity+"\">"+
						"</TD>\n"+
					"  <TD width=100%>("+severity+") "+message+"</TD></TR>\n"+
					"</TABLE>");
		}

		public static class TIDS {
			public static final int MODFUNC=1;
			public static final int STARTCLEAN=2;
			public static final int MAKECOORD=3;
			public static final int MAKECOORDS_STEPDONE=4;
			public static final int FUSESTEP=5;
			public static final int FUSE_STARTPLACE=6;
			public static final int FUSE_START_SELECTION=7;

			public static String getTaskDesc(int taskID) {
				switch (taskID) {
				case MODFUNC:
					return "modfunc()";
				case STARTCLEAN:
					return "startClean()";
				case MAKECOORD:
					return "makeCoord()";
				case MAKECOORDS_STEPDONE:
					return "inside makeCoord() step done";
				case FUSESTEP:
					return "fuse step";
				case FUSE_STARTPLACE:
					return "start placement";
				case FUSE_START_SELECTION:
					return "start selection";
				default:
					return null;
				}
			}
		}

		/** Selected Task IDs coupled with an optional parameter.
		 */
		public static class Select {
			/** Levels at this depth or deeper are not allowed */
			public int maxDepth=0;
			public int[] allowedTaskIDs=null;
			public int[] allowedTaskParams=null;
			public int allowedTaskIDcount=0;
			public Select(int cap) {
				allowedTaskIDs=new int[cap];
				allowedTaskParams=new int[cap];
			}
			/**
			 * Grows both arrays together so IDs and params stay paired by index.
			 */
			void touch(int num) {
				if (allowedTaskIDs.length<=num) {
					int[] n1=new int[num*2];
					int[] n2=new int[num*2];
					for (int i=0;i<allowedTaskIDs.length;i++) {
						n1[i]=allowedTaskIDs[i];
						n2[i]=allowedTaskParams[i];
					}
					allowedTaskIDs=n1;
					allowedTaskParams=n2;
				}
			}
			public void add(int ID, int param) {
				touch(allowedTaskIDcount);
				allowedTaskIDs[allowedTaskIDcount]=ID;
				allowedTaskParams[allowedTaskIDcount]=param;
				allowedTaskIDcount++;
			}
			public void add(int ID) {
				add(ID,-1);
			}

			public void printout(debugPrintout pout) {
				pout.println("Max depth: "+maxDepth);
				pout.println("Allowed id count: "+allowedTaskIDcount);
				for (int i=0;i<allowedTaskIDcount;i++) {
					String line="ID"+i+" "+allowedTaskIDs[i]+" ("+TIDS.getTaskDesc(allowedTaskIDs[i])+")";
					if (allowedTaskParams!=null) pout.println(line+" param: "+allowedTaskParams[i]);
				}
			}

			/**
			 * Returns TRUE if the given ID must be approved as permitted operation.
			 *
			 * At first, an initial depth check is performed. If the passed depth is equal to, or deeper than the
			 * maxDepth parameter of the select object, this function will return false. If the allowed
			 * task ID list is empty, the function returns TRUE. Otherwise, if the given task ID (with a matching
			 * param, or with param -1 in the list) is not found among the <i>allowedTaskIDs</i> list of the
			 * select object, the function returns FALSE, and TRUE if it is found.
			 *
			 * @param chain The tracer chain the actual request data is based on
			 * @param depth The pointer of the actual operation in the processed chain
			 * @param ID The task ID of the request
			 * @param param The task param of the request
			 * @see DetailDesc
			 * @see Tracer#incDetail(int, int)
			 */
			boolean isAllowed(DetailDesc[] chain,int depth,int ID,int param) {
				// The depth check comes first. The default maxDepth of 0 rejects every level,
				// since incDetail passes a depth of 1 or more. With maxDepth 3, only depths 1 and
				// 2 pass.
				if (maxDepth<=depth) return false;
				// An empty ID list allows every task. An entry whose param is -1 matches any param
				// for that ID.
				if (allowedTaskIDcount>0) {
					for (int i=0;i<allowedTaskIDcount;i++) {
						if (allowedTaskIDs[i]==ID &&
							(allowedTaskParams==null || allowedTaskParams[i]==-1 ||
							 allowedTaskParams[i]==param) ) return true;
					}
				} else return true;
				return false;
			}
		}

		/**
		 * Each chain element corresponds to one execution level of the algorithm.
		 *
		 * @see #closeLevel()
		 * @see #arriveBack()
		 */
		public static class DetailDesc {

			/** Task ID of the chain element. */
			public int taskID=-1;
			/** Unique identification number of chain object. */
			public int nodeID=-1;
			public int iParam=-1;

			boolean blind=true;

			/**
			 * Bit flags 1, 2, 4 and 8, combined with OR in ms_show.
			 */
			public static final int MS_SHOW_MSG=1;
			public static final int MS_SHOW_STACKTRACE=1*2;
			public static final int MS_SHOW_ERROR_REPORT=1*2*2;
			public static final int MS_SHOW_VISUALISATION=1*2*2*2;

			/** Stores the status of the message showing flags */
			public int ms_show=0;

			/** Optional descriptive string of the chain element. */
			public String incLabel=null;

			public DetailDesc(int nodeID) {
				blind=true;
				this.nodeID=nodeID;
			}
			public void reset(int nodeID) {
				blind=true;
				this.nodeID=nodeID;
			}
			public void println(String str) {
			}
			public void setNonBlind() {
				blind=false;
			}
			/**
			 * Only adds flags and never clears them; incDetail and changeTaskID overwrite ms_show
			 * as a whole.
			 */
			public void setMsgShowStatus(int mstate) {
				ms_show|=mstate;
			}
			public void closeLevel() {
			}

			/** Child levels call this method upon "returning" to the parent level. */
			public void arriveBack() {
			}

			/** Returns the visualisation state of this chain element, FALSE if it is blind. */
			public boolean getVisualisationsState() {
				// A blind element reports false regardless of its ms_show bits.
				if (!blind) return (ms_show&MS_SHOW_VISUALISATION)!=0;else return false;
			}

			public boolean getMsgShowState() {
				if (!blind) return (ms_show&MS_SHOW_MSG)!=0;else return false;
			}
		}


	}



	public static class CleanCheck {


		/** Log of the build steps, stored in a directed graph of nodes and edges
		 * with typed properties.
		 *
		 * It is the responsibility of the user to know which edge adds to which node.
		 */
		public static class BuildParamLog implements Serializable {
			/**
			 * Kept fixed so serialized logs stay readable while the class shape is unchanged.
			 */
			static final long serialVersionUID=-582320810599834827L;
			/** Stores the nodes and the place RICT calls */
			public LDAG dagstore=null;
			public static final int PROP_STEPNO=0;
			public static final int PROP_TYPE=1;
			public static final int PROP_TYPE_FRAGCONFID=0;
			public static final int PROP_TYPE_FINALID=1;
			public static final int PROP_ID=2;
			public static final int PROP_ENERGY=3;

			public static final int EPROP_TYPE=0;
			public static final int EPROP_TYPE_CONFCONFID=0;
			public static final int EPROP_TYPE_PLACETRIANGID=1;
			public static final int EPROP_TYPE_OPTIMIZATIONID=2;
			public static final int EPROP_TYPE_PLACERICTID=3;
			public static final int EPROP_TYPE_MERGETOSTOREID=4;
			public static final int EPROP_RICT_DESCRIPTOR=1;
			public static final int EPROP_OPT_BEFORE=1;
			public static final int EPROP_OPT_AFTER=2;

			public int getNodeType(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_TYPE)).intValue();
			}
			public int getEdgeType(int edge) {
				return ((Integer) dagstore.getEdgeProperty(edge,EPROP_TYPE)).intValue();
			}
			public int getNodeID(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_ID)).intValue();
			}
			public int getNodeStep(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_STEPNO)).intValue();
			}
			public FragmentAtomFuseItem.RICTdescItem getEdgeRICTdesc(int edge) {
				return (FragmentAtomFuseItem.RICTdescItem) dagstore.getEdgeProperty(edge,EPROP_RICT_DESCRIPTOR);
			}
			/**
			 * Fully evaluate the parameter log from a single endpoint.
			 */
			public pstore evalParamLog() {
				// Walks backwards from one end node. At each node it merges that node, the best
				// edges of all nodes in the same step, and the first entering edge that is not a
				// conformer edge. It then continues from that edge's source, and the walk ends at
				// a node with no such edge.
				pstore ret=new pstore();
				//Find a starting node: a fragment conformer node with ID 0 and the highest step value
				int selStep=-1;
				int selFin=0;
				int[][] BCLIST=dagstore.getBCLIST();
				for (int i=0;i<dagstore.getNodes();i++) {
					if (getNodeType(i)==PROP_TYPE_FRAGCONFID) {
						int step=getNodeStep(i);
						int id=getNodeID(i);
						if (id==0 && selStep<step) {
							selStep=step;selFin=i;
						}
					}
				}
				int n=selFin;
				while (n!=-1) {
					int id=getNodeID(n);
					switch (getNodeType(n)) {
					case CleanCheck.BuildParamLog.PROP_TYPE_FRAGCONFID:
						ret.mergeConfNode(id);break;
					case CleanCheck.BuildParamLog.PROP_TYPE_FINALID:
						//Skipped if the first edge is an optimization
						if (getEdgeType(BCLIST[n][0])!=CleanCheck.BuildParamLog.EPROP_TYPE_OPTIMIZATIONID) {
							ret.mergeFinNode(id);
						}
					}
					//Find the first entering edge that is not a conformer edge
					int actedge=-1;
					for (int j=0;j<BCLIST[n].length;j++) {
						int e=BCLIST[n][j];
						if (((Integer) dagstore.getEdgeProperty(e,CleanCheck.BuildParamLog.EPROP_TYPE)).intValue()!=CleanCheck.BuildParamLog.EPROP_TYPE_CONFCONFID) {
							actedge=e;
							break;
						}
					}
					if (actedge!=-1) {
						int stepno=getNodeStep(n);

						//Retrieve all nodes from the same step and merge edge logs
						int[] keys={CleanCheck.BuildParamLog.PROP_STEPNO};
						Object[] vals={new Integer(stepno)};
						int[] snodes=dagstore.queryAllNodes(keys,vals);
						// The best-edge state is reset once per visited step, so best values never
						// carry over between steps.
						ret.initBest();
						for (int j=0;j<snodes.length;j++) {
							for (int k=0;k<BCLIST[snodes[j]].length;k++) {
								int e=BCLIST[snodes[j]][k];
								switch (getEdgeType(e)) {
								case BuildParamLog.EPROP_TYPE_OPTIMIZATIONID:
									ret.mergeBestOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(e,BuildParamLog.EPROP_OPT_BEFORE),null);
									break;
								case BuildParamLog.EPROP_TYPE_PLACERICTID:
									ret.mergeBestRICTedge(getEdgeRICTdesc(e));
									break;
								}
							}
						}
					}
					// Cleared first so the walk stops unless a non-conformer entering edge was
					// found.
					n=-1;
					//Merge edges if any
					if (actedge!=-1) {
						switch (getEdgeType(actedge)) {
						case BuildParamLog.EPROP_TYPE_OPTIMIZATIONID:
							ret.mergeOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(actedge,BuildParamLog.EPROP_OPT_BEFORE),null);
							break;
						case BuildParamLog.EPROP_TYPE_PLACERICTID:
							ret.mergeRICTedge(getEdgeRICTdesc(actedge));
							break;
						}
						//Continue from the source node of the edge
						int n2=dagstore.getEdgeSrc(actedge);
						n=n2;
					}

				}
				return ret;
			}
			public BuildParamLog(int expsize) {
				// Sizes the store at 200 per unit of expsize. For example, expsize 3 gives 600
				// nodes and 600 edges.
				int nodes=expsize*200;
				int edges=nodes;
				dagstore=new LDAG(nodes,nodes,edges);
			}
			public void initFromFragmentStore(int frag,FragmentStore fstore) {
				//Make nodes, as many as conformers
				dagstore.empty();
				int conf=fstore.getConformerCount(frag);
				for (int i=0;i<conf;i++) {
					int n=dagstore.addNode(4);
					dagstore.addNodeProperty(n,PROP_STEPNO,new Integer(frag));
					dagstore.addNodeProperty(n,PROP_TYPE,new Integer(PROP_TYPE_FRAGCONFID));
					dagstore.addNodeProperty(n,PROP_ID,new Integer(i));
					dagstore.addNodeProperty(n,PROP_ENERGY,new Double(0));
				}
			}

			public BuildParamLog()
			{
				dagstore=null;
			}

			public static class pstore implements Cloneable
			{
				public int maxconfno;
				public int maxfinalid;

				/**
				 * The absolute and relative limits start at 0 and only grow, so a negative value
				 * is never stored.
				 */
				public double maxRICTRMSD0,maxRICTRMSD1,maxDEBefore;
				public double maxDRICTRMSD0,maxDRICTRMSD1,maxDDEBefore;	
				/**
				 * These hold the lowest values since the last initBest and are the base for the
				 * relative limits.
				 */
				double bestRICTRMSD0,bestRICTRMSD1,bestDEBefore;

				public int maxRICTRMSD0pos,maxRICTRMSD1pos,maxDEBeforepos;

				public pstore()
				{
					maxconfno=0;
					maxfinalid=0;
					maxRICTRMSD0=0;
					maxRICTRMSD1=0;
					maxDEBefore=0;
					maxDRICTRMSD0=0;
					maxDRICTRMSD1=0;
					maxDDEBefore=0;
					bestRICTRMSD0=Double.MAX_VALUE;
					bestRICTRMSD1=Double.MAX_VALUE;
					bestDEBefore=Double.MAX_VALUE;
					maxRICTRMSD0pos=0;
					maxRICTRMSD1pos=0;
					maxDEBeforepos=0;
				}

				/**
				 * Call this between groups so that relative limits are measured against each
				 * group's own best, not an earlier group's.
				 */
				public void initBest() //resets the best values
				{
					bestRICTRMSD0=Double.MAX_VALUE;
					bestRICTRMSD1=Double.MAX_VALUE;
					bestDEBefore=Double.MAX_VALUE;
				}

				/**
				 * Raises each absolute and relative limit to the largest value seen. The relative
				 * limits subtract the current best, so call mergeBestRICTedge over the same edges
				 * first. While a best value is still Double.MAX_VALUE the difference is hugely
				 * negative, and the limit stays at 0.
				 */
				public void mergeRICTedge(FragmentAtomFuseItem.RICTdescItem rict_desc) //determine the tightest
				{
					if(maxRICTRMSD0 < rict_desc.RMSD0) maxRICTRMSD0=rict_desc.RMSD0;
					if(maxRICTRMSD1 < rict_desc.RMSD1) maxRICTRMSD1=rict_desc.RMSD1;

					if(maxRICTRMSD0pos < rict_desc.RMSD0p) maxRICTRMSD0pos=rict_desc.RMSD0p;
					if(maxRICTRMSD1pos < rict_desc.RMSD1p) maxRICTRMSD1pos=rict_desc.RMSD1p;

					if(maxDRICTRMSD0 < rict_desc.RMSD0 - bestRICTRMSD0) maxDRICTRMSD0=rict_desc.RMSD0 - bestRICTRMSD0;
					if(maxDRICTRMSD1 < rict_desc.RMSD1 - bestRICTRMSD1) maxDRICTRMSD1=rict_desc.RMSD1 - bestRICTRMSD1;
				}

				public void mergeBestRICTedge(FragmentAtomFuseItem.RICTdescItem rict_desc) //the best
				{
					if(bestRICTRMSD0 > rict_desc.RMSD0) bestRICTRMSD0=rict_desc.RMSD0;
					if(bestRICTRMSD1 > rict_desc.RMSD1) bestRICTRMSD1=rict_desc.RMSD1;
				}

				/**
				 * Same order rule as for RICT edges: mergeBestOPTedge must see the same
				 * descriptors first. Only the before-optimization descriptor is used here.
				 */
				public void mergeOPTedge(FragmentAtomFuseStore.FinalDescriptor before,FragmentAtomFuseStore.FinalDescriptor after)
				{
					if(maxDEBefore < before.denergy) 
						maxDEBefore=before.denergy;

					if(maxDEBeforepos < before.listpos) 
						maxDEBeforepos=before.listpos;

					if(maxDDEBefore < before.denergy - bestDEBefore)
						maxDDEBefore=before.denergy - bestDEBefore;
				}

				public void mergeBestOPTedge(FragmentAtomFuseStore.FinalDescriptor before,FragmentAtomFuseStore.FinalDescriptor after)
				{
					if(bestDEBefore > before.denergy) 
						bestDEBefore=before.denergy;
				}

				public void mergeConfNode(int id)
				{
					if(maxconfno < id) maxconfno=id;
				}

				public void mergeFinNode(int id)
				{
					if(maxfinalid < id) maxfinalid=id;
				}

				public void printout()
				{
					System.err.println("Tightest limits to reach low-energy result:");
					System.err.println("   Conformers:      "+maxconfno);
					System.err.println("   Finals:          "+maxfinalid);

					System.err.println("  Absolute values:");
					System.err.println("   RMSD0:           "+maxRICTRMSD0);
					System.err.println("   RMSD1:           "+maxRICTRMSD1);
					System.err.println("   DE before opt.:  "+maxDEBefore);
					
					System.err.println("  Relative values:");
					System.err.println("   DRMSD0:          "+maxDRICTRMSD0);
					System.err.println("   DRMSD1:          "+maxDRICTRMSD1);
					System.err.println("   DDE before opt.: "+maxDDEBefore);

					System.err.println("  Max list positions:");
					System.err.println("   RMSD0:           "+maxRICTRMSD0pos);
					System.err.println("   RMSD1:           "+maxRICTRMSD1pos);
					System.err.println("   DE before opt.:  "+maxDEBeforepos);
				}
			}

			/**
			 * Adds one FRAGC node (store id i) at this step for each of the first last entries of
			 * selast. Each node gets two incoming edges. The first is a conformer-selection edge
			 * from the step-1 FRAGC node whose store id is the target conformer of final
			 * selast[i]. The second is a merge edge from this step's final node with store id
			 * selast[i]. Both source nodes must already be in the graph.
			 */
			public void mergeSelASelC(int step,FragmentAtomFuseStore t,int last,int[] selast,int[] selc)
			{
				for(int i=0;i<last;i++)
				{
					int d1=dagstore.addNode(4);
					dagstore.addNodeProperty(d1,0,new Integer(step));
					dagstore.addNodeProperty(d1,1,new Integer(0));
					dagstore.addNodeProperty(d1,2,new Integer(i));
					dagstore.addNodeProperty(d1,3,new Double(0));
					
					int l1=t.getTargetConfNo(t.getFinal(selast[i]));
					
					int s01[]={0,1,2};
					Object o01[]={new Integer(step-1),new Integer(0),new Integer(l1)};
					int d0=dagstore.queryFirstNode(s01,o01);
					int r0=dagstore.addEdge(d0,d1,1);
					dagstore.addEdgeProperty(r0,0,new Integer(0));
					
					s01=new int[]{0,1,2};
					o01=new Object[]{new Integer(step),new Integer(1),new Integer(selast[i])};
					d0=dagstore.queryFirstNode(s01,o01);
					r0=dagstore.addEdge(d0,d1,1);
					dagstore.addEdgeProperty(r0,0,new Integer(4));
				}
			}

			/**
			 * The triangulation edge runs from the previous step's FRAGC node si to a new final
			 * node sidest at this step.
			 */
			public void mergeAtomPlaceTriangFinalization(int step,int si,int sidest)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(sidest));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step-1),new Integer(0),new Integer(si)};
				int d0=dagstore.queryFirstNode(s01,o01);
				int r0=dagstore.addEdge(d0,d1,1);
				dagstore.addEdgeProperty(r0,0,new Integer(1));
			}

			/**
			 * The RICT edge keeps its descriptor as edge property 1 so that renderToHTML can print
			 * it.
			 */
			public void mergeAtomRICTFinalization(int step,int si1,int si2,FragmentAtomFuseItem.RICTdescItem ritem)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(si2));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step-1),new Integer(0),new Integer(si1)};
				int d0=dagstore.queryFirstNode(s01,o01);
				int r0=dagstore.addEdge(d0,d1,2);
				dagstore.addEdgeProperty(r0,0,new Integer(3));
				dagstore.addEdgeProperty(r0,1,ritem);
			}

			/**
			 * Unlike the other merges, the source is a final node of the same step, not step-1.
			 * The edge index is returned so that the optimized descriptor can be added later as
			 * property 2.
			 */
			public int mergeOptimizationStep(int step,int si,int sidest,FragmentAtomFuseStore.FinalDescriptor before)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(sidest));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step),new Integer(1),new Integer(si)};
				int d0=dagstore.queryFirstNode(s01,o01);
				
				int rt=dagstore.addEdge(d0,d1,3);
				dagstore.addEdgeProperty(rt,0,new Integer(2));
				dagstore.addEdgeProperty(rt,1,before);
				
				return rt;
			}

			/**
			 * Rendering an optimization edge reads both properties 1 and 2, so this must be called
			 * for every edge returned by mergeOptimizationStep before renderToHTML.
			 */
			public void reportOptimizedFinalDescriptor(int rt,FragmentAtomFuseStore.FinalDescriptor fdesc)
			{
				dagstore.addEdgeProperty(rt,2,fdesc);
			}

			/**
			 * Builds grid[step][sublevel][store id] = node index, with -1 where no node exists.
			 * Every step from 0 to the largest one needs at least one node, because each step is
			 * queried for its sublevel count.
			 */
			public void renderToHTML(debugPrintout h)
			{
				int step_no=0;
				int conf_no=0;

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					if(stepno>step_no) step_no=stepno;
					if(confno>conf_no) conf_no=confno;
				}

				int[][][] grid=new int[step_no+1][][];
				int[] grid_level=dagstore.createSublevel(0);

				// For now each cell is a one-slot array that collects the largest store id in that
				// step and sublevel.
				for(int i=0;i<step_no+1;i++)
				{
					int d0=dagstore.queryFirstNode(0,new Integer(i));
					grid[i]=new int[dagstore.getSublevelCount(d0,0) ][1];
				}

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					if(grid[stepno][grid_level[i]][0] < confno)
						grid[stepno][grid_level[i]][0]=confno;
				}

				// Replaces each one-slot holder with an array sized to that maximum plus one. For
				// example, a largest store id of 3 gives slots 0..3, all set to -1.
				for(int i=0;i<step_no+1;i++)
				{
					for(int j=0;j<grid[i].length;j++)
					{
						grid[i][j]=new int[grid[i][j][0]+1];
						for(int k=0;k<grid[i][j].length;k++) grid[i][j][k]=-1;
					}
				}

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					grid[stepno][grid_level[i]][confno]=i;
				}

				h.Tstart();
					h.Trow();
						h.TprintBC(1, 1, "");
						// Each sublevel spans two cells: a node label and its edge list.
						for(int j=0;j<step_no+1;j++)
							h.TprintBC(1, 2*grid[j].length, "Step: "+j);
					
					dagstore.getCTAB();

					// Each store id gets two rows. The first shows the node and its outgoing edges
					// other than conformer-selection edges. The second shows only the
					// conformer-selection edges.
					for(int k=0;k<conf_no+1;k++)
					{
						h.Trow();
						h.TprintBC(2, 1, ""+k);
						for(int j=0;j<step_no+1;j++)
							for(int l=0;l<grid[j].length;l++)
							if(grid[j][l].length > k && grid[j][l][k] != -1)
							{
								int it=grid[j][l][k];

								String s="<B>"+it+"</B> ";
								switch(((Integer) dagstore.getNodeProperty(it,1)).intValue())
								{
									case 0:
										s+="<B>C</B>";
										break;
									case 1:
										s+="<B>f</B>";
										break;
								}
								h.TprintBC(2, 1, s);
								h.print("<TD><CENTER>&nbsp;");
								for(int a=0;a<dagstore.CLIST[it].length;a++)
								{
									int ia=dagstore.CLIST[it][a];
									if(((Integer) dagstore.getEdgeProperty(ia,0)).intValue()==0) continue;
									int d=dagstore.getEdgeDest(ia);
									
									switch(((Integer) dagstore.getEdgeProperty(ia,0)).intValue())
									{
										case 1:
											h.print("("+d+":T) ");
											break;
										case 4:
											h.print("("+d+":M) ");
											break;
										case 2:
											h.incLevel("("+d+":O) ");
											FragmentAtomFuseStore.FinalDescriptor ppb=(FragmentAtomFuseStore.FinalDescriptor)  dagstore.getEdgeProperty(ia,1);
											FragmentAtomFuseStore.FinalDescriptor ppa=(FragmentAtomFuseStore.FinalDescriptor)  dagstore.getEdgeProperty(ia,2);
											
											h.Tstart();

											FragmentAtomFuseStore.FinalDescriptor.printoutHeaderRow(h);
											ppb.printoutRow(0,h);
											ppa.printoutRow(1,h);

											h.Tstop();

											h.decLevel();
																					
											break;

										case 3:
											h.incLevel("("+d+":R) ");
											h.println("RICT descriptor");
											FragmentAtomFuseItem.RICTdescItem ridesc=(FragmentAtomFuseItem.RICTdescItem)  dagstore.getEdgeProperty(ia,1);
											
											h.Tstart();
											
											FragmentAtomFuseItem.RICTdescItem.printoutHeaderRow(h);

											ridesc.printoutRow(0,h);

											h.Tstop();
										
											h.decLevel();
											break;
									}
									s+=")";
								}
								if(s=="") 
									s="...";
								h.print("</CENTER></TD>");
							}
							else
							{
								h.TprintBC(2, 1, "");
								h.Tprint("");
							}
					h.Trow();
					
					// This second row lists only type 0 (conformer selection) edges.
					for(int j=0;j<step_no+1;j++)
						for(int l=0;l<grid[j].length;l++)
						if(grid[j][l].length > k && grid[j][l][k] != -1)
						{
							int it=grid[j][l][k];

							String s="";
							for(int a=0;a<dagstore.CLIST[it].length;a++)
							{
								int ia=dagstore.CLIST[it][a];
								if(((Integer) dagstore.getEdgeProperty(ia,0)).intValue()!=0) continue;
								int d=dagstore.getEdgeDest(ia);
								
								s+="("+d+":";

								switch(((Integer) dagstore.getEdgeProperty(ia,0)).intValue())
								{
									case 0:
										s+="CC";
										break;
								}
								s+=") ";
							}
							if(s=="") 
								s="...";
							h.Tprint(s);
						}
						else	h.Tprint("");
					}
					
				h.Tstop();
			}
			/**
			 * Dumps every node and edge with its type to standard error.
			 */
			public void print()
			{
				System.err.println("Nodes");
				for(int i=0;i<dagstore.getNodes();i++)
				{
					System.err.print("    "+i+"  ");

					System.err.print(" Step: "+
						((Integer)dagstore.getNodeProperty(i,0)).intValue());

					System.err.print(" Conf: "+
						((Integer)dagstore.getNodeProperty(i,2)).intValue());

					System.err.print(" Type: ");
					switch(((Integer) dagstore.getNodeProperty(i,1)).intValue())
					{
						case 0:
							System.err.print("FRAGC");
							break;
						case 1:
							System.err.print("Final");
							break;
					}
					System.err.println();
				}

				System.err.println("Edges");
				for(int i=0;i<dagstore.getEdges();i++)
				{
					System.err.print("    "+i+"  ");

					System.err.print(" Src: "+dagstore.getEdgeSrc(i));
					System.err.print(" Dst: "+dagstore.getEdgeDest(i));

					System.err.print(" Type: ");
					switch(((Integer) dagstore.getEdgeProperty(i,0)).intValue())
					{
						case 0:
							System.err.print("CONF-CONF");
							break;
						case 1:
							System.err.print("TRIANG");
							break;
						case 2:
							System.err.print("optimizationF");
							break;
						case 3:
							System.err.print("RICT");
							break;
						case 4:
							System.err.print("MERGE to store");
							break;
					}
					System.err.println();
				}
			}
		}

        /**
         * Directed Acyclic Graph (DAG) representation.
         * Each node and each edge may have fixed property set,
         * attached to them. All properties should be put into
         * the same Object array, that can be indexed from the
         * node or edge. No easy modification of the graph though, like
         * topology changes, or adding/removing properties beyond
         * allocation of initialization.
         *
         * @see myList
         */
        public static class LDAG implements java.io.Serializable {

            static final long serialVersionUID = -582320810599834827L;

            /**
             * Node descriptor is an int[2] holding the first and last slot in props.
             */
            final static int N_DESCCOUNT = 2;
            final static int N_FIRSTPROP = 0,
                    N_LASTAVAIL = 1;

            /**
             * Edge descriptor is an int[4] holding source, destination, and first and last slot in
             * props.
             */
            final static int E_DESCCOUNT = 4;
            final static int E_SOURCE = 0,
                    E_DESTINATION = 1,
                    E_FIRSTPROP = 2,
                    E_LASTAVAIL = 3;

            transient myList nodes = null;
            ///< holdes prop pointers for first & last prop of all nodes
            transient myList edges = null; ///< holds src, dest, prop pointers for first & last prop
            transient myList props = null; ///< contains all properties!
            // level of each node along the edges, cached for sublevelGroupIndex
            transient int[] sublevel = null;
            /**
             * This is the cache key for sublevel. After deserialization it reads 0, but sublevel
             * is then null, so the levels are recomputed anyway.
             */
            transient int sublevelGroupIndex = -1;
            transient int[][] CTAB = null;
            transient int[][] CLIST = null;
            transient int[][] BCTAB = null,
                    BCLIST = null;

            int[] createSublevel(int groupIndex) {
                // The cache is cleared only by addNode and addEdge, so group values changed later
                // through addNodeProperty are not picked up while the group index stays the same.
                if (sublevel == null || groupIndex != sublevelGroupIndex) {
                    boolean run;
                    sublevel = new int[getNodes()];
                    sublevelGroupIndex = groupIndex;
                    run = false;
                    // Relaxes edges until no level changes, so each node ends one above the
                    // deepest node pointing to it, e.g. edges 0->1, 1->2, 0->2 give levels 0, 1,
                    // 2. The loop only ends if the counted edges form no cycle.
                    while (!run) {
                        int src, dest;
                        run = true;
                        for (int i = 0; i < getEdges(); i++) {
                            src = getEdgeSrc(i);
                            dest = getEdgeDest(i);
                            // Edges between nodes whose group property differs are ignored, so
                            // levels are counted within each group. A null group property on a
                            // source node throws here.
                            if (groupIndex >= 0 && !getNodeProperty(src, groupIndex).equals(getNodeProperty(dest, groupIndex))) {
                                continue;
                            }
                            if (sublevel[src] >= sublevel[dest]) {
                                sublevel[dest] = sublevel[src] + 1;
                                run = false;
                            }
                        }
                    }

                }
                return sublevel;
            }

            /**
             * Returns the number of levels among the nodes that share the group property
             * of node ni (among all nodes if nodegroupIndex is negative).
             */
            int getSublevelCount(int ni, int nodegroupIndex) {
                int[] level = createSublevel(nodegroupIndex);
                int maxlevel = 0;
                Object value = null;
                // A negative group index leaves value null, so the maximum is taken over all
                // nodes. The same happens when node ni has a null group property.
                if (nodegroupIndex >= 0) {
                    value = getNodeProperty(ni, nodegroupIndex);
                }
                for (int i = 0; i < getNodes(); i++) {
                    if (value != null && !value.equals(getNodeProperty(i, nodegroupIndex))) {
                        continue;
                    }
                    if (level[i] > maxlevel) {
                        maxlevel = level[i];
                    }
                }
                // Levels start at 0, so the count is the top level plus one.
                return maxlevel + 1;
            }

            /**
             * CLIST is filled only as a side effect of getCTAB.
             */
            int[][] getCLIST() {
                if (CLIST != null) {
                    return CLIST;
                } else {
                    getCTAB();
                    return CLIST;
                }
            }

            int[][] getBCLIST() {
                if (BCLIST != null) {
                    return BCLIST;
                } else {
                    getBCTAB();
                    return BCLIST;
                }
            }

            /**
             * Reverse adjacency: BCTAB[n] lists the sources of the edges ending at n, and
             * BCLIST[n] lists those edge indices in the same order. The first pass counts, and the
             * second reuses clist as a fill cursor. For example, edges 0->2 and 1->2 give BCTAB[2]
             * = {0, 1} and BCLIST[2] = {0, 1}.
             */
            int[][] getBCTAB() {
                if (BCTAB != null) {
                    return BCTAB;
                }

                BCTAB = new int[getNodes()][];
                BCLIST = new int[getNodes()][];

                int[] clist = new int[getNodes()];

                for (int ei = 0; ei < getEdges(); ei++) {
                    clist[getEdgeDest(ei)]++;
                }
                for (int ni = 0; ni < getNodes(); ni++) {
                    BCTAB[ni] = new int[clist[ni]];
                    BCLIST[ni] = new int[clist[ni]];
                    clist[ni] = 0;
                }
                for (int ei = 0; ei < getEdges(); ei++) {
                    BCTAB[getEdgeDest(ei)][clist[getEdgeDest(ei)]] = getEdgeSrc(ei);
                    BCLIST[getEdgeDest(ei)][clist[getEdgeDest(ei)]] = ei;
                    clist[getEdgeDest(ei)]++;
                }
                return BCTAB;
            }

            /**
             * Forward adjacency: CTAB[n] lists the destinations of the edges leaving n, and
             * CLIST[n] lists those edge indices, built the same way as getBCTAB.
             */
            int[][] getCTAB() {
                if (CTAB != null) {
                    return CTAB;
                }
                CTAB = new int[getNodes()][];
                CLIST = new int[getNodes()][];
                int[] clist = new int[getNodes()];
                for (int ei = 0; ei < getEdges(); ei++) {
                    clist[getEdgeSrc(ei)]++;
                }
                for (int ni = 0; ni < getNodes(); ni++) {
                    CTAB[ni] = new int[clist[ni]];
                    CLIST[ni] = new int[clist[ni]];
                    clist[ni] = 0;
                }
                for (int ei = 0; ei < getEdges(); ei++) {
                    CTAB[getEdgeSrc(ei)][clist[getEdgeSrc(ei)]] = getEdgeDest(ei);
                    CLIST[getEdgeSrc(ei)][clist[getEdgeSrc(ei)]] = ei;
                    clist[getEdgeSrc(ei)]++;
                }
                return CTAB;
            }

            private void invalidateDeriveds() {
                sublevel = null;
                sublevelGroupIndex = -1;
                CTAB = null;
                CLIST = null;
                BCTAB = null;
                BCLIST = null;
            }

            /**
             * nodes, edges and props are transient and written by hand: three counts, then the
             * node and edge descriptors, then each property. readObject must read in exactly this
             * order. A property that is not Serializable fails on the cast.
             */
            private void writeObject(ObjectOutputStream s) throws IOException {
                s.defaultWriteObject();
                s.writeInt(nodes.items);
                s.writeInt(edges.items);
                s.writeInt(props.items);
                for (int i = 0; i < nodes.items; i++) {
                    int[] desc = (int[]) nodes.get(i);
                    for (int j = 0; j < N_DESCCOUNT; j++) {
                        s.writeInt(desc[j]);
                    }
                }
                for (int i = 0; i < edges.items; i++) {
                    int[] desc = (int[]) edges.get(i);
                    for (int j = 0; j < E_DESCCOUNT; j++) {
                        s.writeInt(desc[j]);
                    }
                }
                for (int i = 0; i < props.items; i++) {
                    Object o = props.get(i);
                    if (o != null) {
                        s.writeObject((Serializable) o);
                    } else {
                        s.writeObject(null);
                    }
                }
            }

            private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
                // The derived tables are not stored. They stay null after reading and are rebuilt
                // on first use.
                s.defaultReadObject();
                int ne = s.readInt();
                int ee = s.readInt();
                int pe = s.readInt();
                nodes = new myList(ne);
                edges = new myList(ee);
                props = new myList(pe);
                for (int i = 0; i < ne; i++) {
                    int[] desc = new int[N_DESCCOUNT];
                    for (int j = 0; j < N_DESCCOUNT; j++) {
                        desc[j] = s.readInt();
                    }
                    nodes.add(desc);
                }
                for (int i = 0; i < ee; i++) {
                    int[] desc = new int[E_DESCCOUNT];
                    for (int j = 0; j < E_DESCCOUNT; j++) {
                        desc[j] = s.readInt();
                    }
                    edges.add(desc);
                }
                for (int i = 0; i < pe; i++) {
                    props.add(s.readObject());
                }
            }

            public void addNodeProperty(int nodeIndex, int localPropIndex, Serializable o) {
                int[] desc = (int[]) nodes.get(nodeIndex);
                // Writes past the node's last allotted slot are dropped without notice.
                if (desc[N_FIRSTPROP] + localPropIndex <= desc[N_LASTAVAIL]) {
                    props.replace(desc[N_FIRSTPROP] + localPropIndex, o);
                }
            }

            public Object getNodeProperty(int nodeIndex, int localPropIndex) {
                int[] desc = (int[]) nodes.get(nodeIndex);
                // There is no range check here. localPropIndex must stay below the propcount the
                // node was created with, or the slot of another node is read.
                return props.get(desc[N_FIRSTPROP] + localPropIndex);
            }

            public void addEdgeProperty(int edgeIndex, int localPropIndex, Serializable o) {
                int[] desc = (int[]) edges.get(edgeIndex);
                if (desc[E_FIRSTPROP] + localPropIndex <= desc[E_LASTAVAIL]) {
                    props.replace(desc[E_FIRSTPROP] + localPropIndex, o);
                }
            }

            public Object getEdgeProperty(int edgeIndex, int localPropIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return props.get(desc[E_FIRSTPROP] + localPropIndex);
            }

            public int addNode(int propcount) {
                invalidateDeriveds();
                int[] desc = new int[N_DESCCOUNT];

                // The node's properties take a contiguous run at the end of props. For example,
                // with props of size 5 and propcount 3 the node gets slots 5 to 7. With no
                // properties both ends are -1.
                if (propcount > 0) {
                    desc[N_FIRSTPROP] = props.size();
                    for (int i = 0; i < propcount; i++) {
                        props.add(null);
                    }
                    desc[N_LASTAVAIL] = props.size() - 1;
                } else {
                    desc[N_FIRSTPROP] = desc[N_LASTAVAIL] = -1;
                }
                return nodes.add(desc);
            }

            /**
             * The endpoints are not checked, and nothing prevents an edge that closes a cycle.
             */
            public int addEdge(int srcindex, int destindex, int propcount) {
                invalidateDeriveds();
                int[] desc = new int[E_DESCCOUNT];
                desc[E_SOURCE] = srcindex;
                desc[E_DESTINATION] = destindex;
                if (propcount > 0) {
                    desc[E_FIRSTPROP] = props.size();
                    for (int i = 0; i < propcount; i++) {
                        props.add(null);
                    }
                    desc[E_LASTAVAIL] = props.size() - 1;
                } else {
                    desc[E_FIRSTPROP] = desc[E_LASTAVAIL] = -1;
                }
                return edges.add(desc);
            }

            public int getEdgeSrc(int edgeIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return desc[E_SOURCE];
            }

            public int getEdgeDest(int edgeIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return desc[E_DESTINATION];
            }

            /**
             * The first pass counts and the second fills, so the result is sized exactly and in
             * ascending node order. Empty index arrays match every node.
             */
            public int[] queryAllNodes(int[] localPropertyIndex, Object[] requiredValue) {
                int nD = 0;

                for (int i = 0; i < nodes.size(); i++) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        nD++;
                    }
                }
                int[] result = new int[nD];
                nD = 0;
                for (int i = 0; i < nodes.size(); i++) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        result[nD++] = i;
                    }
                }
                return result;
            }

            boolean allmatch(int index, int[] localPropertyIndex, Object[] requiredValue) {
                int fpi = ((int[]) nodes.get(index))[N_FIRSTPROP];
                for (int i = 0; i < localPropertyIndex.length; i++) {
                    // Every pair must match. A null required value throws, while a null stored
                    // property simply fails to match.
                    if (!requiredValue[i].equals(props.get(fpi + localPropertyIndex[i]))) {
                        return false;
                    }
                }
                return true;
            }

            public int queryFirstNode(int[] localPropertyIndex, Object[] requiredValue) {
                // return the highest index match
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        return i;
                    }
                }
                return -1;
            }

            public int queryFirstNode(int lpi0, Object rv0) {
                return queryFirstNode(new int[] { lpi0 }, new Object[] { rv0 });
            }

            public int queryFirstNode(int lpi0, Object rv0, int lpi1, Object rv1) {
                return queryFirstNode(new int[] { lpi0, lpi1 }, new Object[] { rv0, rv1 });
            }

            public int queryFirstNode(int lpi0, Object rv0, int lpi1, Object rv1, int lpi2, Object rv2) {
                return queryFirstNode(new int[] { lpi0, lpi1, lpi2 }, new Object[] { rv0, rv1, rv2 });
            }

            public LDAG(int capnode, int capedge, int capprop) {
                nodes = new myList(capnode);
                edges = new myList(capedge);
                props = new myList(capprop);
            }

            public void empty() {
                nodes.empty();
                edges.empty();
                props.empty();
            }

            public int getNodes() {

                return (nodes.size());
            }

            public int getEdges() {
                return (edges.size());
            }
        }
	}

    public static class ConformerInfo {
        public double[] energy = null;

        public ConformerInfo() {

        }

        public void setLastGrinvCC(Molecule m) {
            lastGrinvCC = m.getGrinvCC();
            // The count is kept both in this object and as a molecule property.
            m.setPropertyObject("conformerinfogrinvcc", new Long(lastGrinvCC));
        }

        public long getLastGrinvCC() {
            return lastGrinvCC;
        }

        /**
         * validAtoms is the atom count of the whole molecule and sizes the merged coordinate
         * arrays.
         */
        public ConformerInfo(Molecule m) {
            // the m will give the atomCount of the molecule
            validConformers = 0;
            validAtoms = m.getAtomCount();
        }

        /**
         * The change count is recorded before this object is attached, so the stored count matches
         * the molecule as it was at that point.
         */
        public void storeIntoMolecule(Molecule m) {
            setLastGrinvCC(m);
            m.setPropertyObject("conformerinfo", this);
        }

        void mergeFragmentConformerInfo(ConformerInfo fci, Molecule baseMol, SelectionMolecule sM) {
            // The first merge copies every conformer of the fragment. A fragment with zero atoms
            // leaves maxAtomCountAdded at 0, so the next merge is again treated as the first.
            // validAtoms must already be set from the molecule, or the array sizes are negative.
            if (maxAtomCountAdded == 0) {// this is  the initial, the base fragment
                maxAtomCountAdded = fci.validAtoms;
                // the new fragment need to be added
                validConformers = fci.validConformers;
                coordinates = new double[validConformers][validAtoms][3];
                energy = new double[validConformers];
                // copy the coordinates of the conformers of the new fragment to the merged structure
                for (int i = 0; i < fci.validAtoms; i++) {
                    // Fragment atom i is placed at the index of the matching atom in baseMol, so
                    // sM must list the fragment's atoms in the same order as fci.coordinates.
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[j][i][k];
                        }
                    }
                }
                // Energies are copied only when the fragment has one per conformer. Otherwise they
                // stay 0.
                if (fci.energy != null && fci.energy.length >= validConformers) {
                    for (int j = 0; j < validConformers; j++) {
                        energy[j] = fci.energy[j];
                    }
                }
            } else if (maxAtomCountAdded >= fci.validAtoms) {
                // the smaller fragment overwrites its atoms in every conformer
                for (int i = 0; i < fci.validAtoms; i++) {
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[0][i][k]; // only the first conformer of the new fragment is used
                        }
                    }
                }
            } else {
                // the new fragment is larger: rebuild the arrays with its conformer count
                double[][][] oldCoordinate = coordinates;
                // The larger fragment sets the conformer count. For example, 3 conformers merged
                // with a 5-conformer fragment give 5, each seeded from old conformer 0, then
                // overwritten at the fragment's atoms. Earlier energies are discarded.
                energy = new double[fci.validConformers];
                coordinates = new double[fci.validConformers][validAtoms][3];
                // fill every conformer with the first conformer of the old structure
                for (int i = 0; i < validAtoms; i++) {
                    for (int j = 0; j < fci.validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][i][k] = oldCoordinate[0][i][k];
                        }
                    }
                }
                // This has to come before the energy and copy loops, which use validConformers as
                // their bound.
                validConformers = fci.validConformers;
                maxAtomCountAdded = fci.validAtoms;
                if (fci.energy != null && fci.energy.length >= validConformers) {
                    for (int j = 0; j < validConformers; j++) {
                        energy[j] = fci.energy[j];
                    }
                }
                // copy the coordinates of the conformers of the new fragment to the merged structure
                for (int i = 0; i < fci.validAtoms; i++) {
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[j][i][k];
                        }
                    }
                }
            }
        }

        public long lastGrinvCC = 0;
        public int validConformers = -1;
        public int validAtoms = -1;
        public double[][][] coordinates = null;
        public String[] smis = null;
        private int maxAtomCountAdded = 0;
    }

    public static class ProgressTool {
        public static interface Canceller {
            public boolean isCancelled();

            public boolean canIStep();
        }
        public static interface Pinger {
            public void ping();
        }
        static boolean cancelled = false;
        static boolean skipped = false;
        static boolean canstep = false;
        static boolean cango = false;
        static FragmentStore store = null;
        public static class ExtendedCanceller implements Canceller {
            Canceller canceller = null;
            boolean cancelled = false;
            public ExtendedCanceller(Canceller cstd) {
                canceller = cstd;
            }

            public boolean canIStep() {
                return canceller.canIStep();
            }
            public void cancel() {
                cancelled = true;
            }
            /**
             * A local cancel cannot be undone and is combined with the wrapped canceller. The
             * wrapped canceller must not be null.
             */
            public boolean isCancelled() {
                return cancelled || canceller.isCancelled();
            }

            public Canceller getCanceller() {
                return canceller;
            }

        }
        public static void disableSkip() {
            return;
        }
        public static void setProgress(int newProgress) {}
        public static void indeterminateProgressBar() {}
        public static void setLimits(int min, int max) {}
        public static void showProgressPanel() {}
        public static void closeProgressPanel() {}
        public static void addMessage(String msg) {}
        public static void enableSkip() {}
        public static void showStructure() {}
    }

    public static class FragmentAtomFuseItem {

        int storeID = -1;

        int confNo = -1; // target conformer
        //infos about the representation of the geometry in multi-dimenstional space

        int dim = 0;

        double[] coord = null;

        multiDim base = null;

        double d2res = 0.0;

        int nextWish = 0;

        int nextChoice = 0;

        int reTry = -1; // -1 default, >=0 : this steps is a retry of step [reTry]

        int reTryChoice = 0; // choice for the retry trial

        int wlSize = 0;

        //0th row is the wish, 1st  row is the choice
        int[][] choicelog = null;

        // only raised by incWish, never lowered there
        int wishTypeToProcess = -1;

        boolean toRefine = false;

        protected boolean ready = false;

        boolean checkProximity3D = false;

        // processing states
        public final static int S_INITIATED = 1,
                S_TRIANGULATION_DONE = 2,
                S_RICTED = 3;

        int state = 0;

        void printOut(Clean3D.debugPrintout pr) {
            if (pr != null && pr.willPrint) {
                pr.println("Store id: " + storeID);
                pr.println("<CENTER><B>" + "Geometry" + "</B></CENTER>");
                pr.println("d2res: " + d2res);
                pr.println("Dimensionality: " + dim);
                pr.println("Coordinates:");
                pr.printVector(coord);
                pr.println("base:");
                // This relies on base and choicelog being set, which the constructor does.
                base.printDebug(pr);
                pr.println("<CENTER><B>" + "Choice/Wish log" + "</B></CENTER>");
                pr.print("<TABLE>" + "<TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
                for (int i = 0; i < choicelog[0].length; i++) {
                    pr.print("<TR><TD><B>" + i + "</B></TD><TD>" + choicelog[0][i] + "</TD><TD>" + choicelog[1][i] + "</TD></TR>");
                }
                pr.print("</TABLE>");
                pr.println("<CENTER><B>" + "Wish management" + "</B></CENTER>");
                pr.println("nextwish: " + nextWish);
                pr.println("next choice: " + nextChoice);
                pr.println("wishtype to process: " + wishTypeToProcess);
                pr.println("wlsize: " + wlSize);
                pr.println("<CENTER><B>" + "ReTry management" + "</B></CENTER>");
                pr.println("retry flag: " + reTry);
                pr.println("retry choice: " + reTryChoice);
                pr.println("<CENTER><B>" + "Administrative" + "</B></CENTER>");
                pr.println("Target conformer: " + confNo);
                pr.println("torefine: " + toRefine);
                pr.println("ready: " + ready);
                pr.println("chk prox 3D: " + checkProximity3D);
                String states = "N/A";
                switch (state) {
                    case S_INITIATED:
                        states = "INITIATED";
                        break;
                    case S_TRIANGULATION_DONE:
                        states = "TRIANGULATION DONE";
                        break;
                    case S_RICTED:
                        states = "RICTEDD";
                        break;
                }

                pr.println("State = " + state + " (" + states + ")");
            }
        }
        /**
         * The log starts with 6 slots per row, all -1 (free).
         */
        public FragmentAtomFuseItem(int targetConformer, int wlsize) {
            confNo = targetConformer;
            wlSize = wlsize;
            coord = new double[5];
            dim = 0;
            base = new multiDim(5, 5);
            choicelog = new int[2][6];
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < choicelog[0].length; j++) {
                    choicelog[i][j] = -1;
                }
            state = S_INITIATED;
        }

        public void setCoordinates(double[] source) {

            // Grows with 3 spare entries, e.g. a source of length 7 gives coord length 10. Entries
            // beyond dim from an earlier, longer call stay in place but are hidden by dim.
            if (source.length > coord.length) {
                coord = new double[source.length +3];
            }
            for (int i = 0; i < source.length; i++) {
                coord[i] = source[i];
            }
            dim = source.length;
        }

        /**
         * Returns a copy of exactly dim values, padded with 0.0 if coord is shorter.
         */
        public double[] getCoordinates() {
            double[] res = new double[dim];
            int i;
            for (i = 0; i < dim && i < coord.length; i++) {
                res[i] = coord[i];
            }
            for (; i < dim; i++) {
                res[i] = 0.0;
            }
            return res;
        }

        public void setWishType(int wt) {
            wishTypeToProcess = wt;
        }

        public void setD2res(double d) {
            d2res = d;
        }

        public void setReady(boolean rd) {
            ready = rd;
        }

        public boolean getReady() {
            return ready;
        }

        public boolean isThisStepThePostponed() {
            // Right after postponeWish this already holds, because reTry + 1 equals nextWish. For
            // example, nextWish 2 becomes reTry 2 and nextWish 3, so wish 2 is the one returned
            // next.
            if (reTry >= 0 && reTry + 1 <= nextWish) {
                return true;
            }
            return false;
        }

        public boolean isPostponed() {
            return (reTry >= 0);
        }

        public int getWishNoToProcess() {
            if (isThisStepThePostponed()) {
                return reTry;
            } else {
                // -1 means every wish has been handed out.
                if (nextWish >= wlSize) {
                    return -1; // no more wishes left
                }
                return nextWish;
            }
        }

        public boolean postponeWish() {
            if (reTry >= 0) {
                return false;
            }
            // Only one wish can be postponed at a time, and the last wish cannot be postponed.
            if (nextWish == wlSize - 1) {
                return false;
            }
            reTry = nextWish;
            nextWish++;
            return true;
        }

        public void incWish(int wishTypeToProcess) {
            incWish(wishTypeToProcess, getWishNoToProcess(), getChoice());
        }

        public void incWish(int wishTypeToProcess, int wish, int choice) {

            int i;
            // A -1 entry marks a free slot, so logging wish -1 leaves the slot looking empty to
            // later scans and counts.
            for (i = 0; i < choicelog[0].length && choicelog[0][i] != -1; i++);
            // When the log is full it doubles and the new tail is filled with -1. Here i is left
            // at the old length, so the entry goes into the first new slot, e.g. 6 to 12 with the
            // entry at index 6.
            if (i >= choicelog[0].length) {
                // choicelog should be expanded!!
                // make an expansion
                int[][] logdump = new int[2][2 * choicelog[0].length];
                for (i = 0; i < choicelog[0].length; i++) {
                    logdump[0][i] = choicelog[0][i];
                    logdump[1][i] = choicelog[1][i];
                }
                for (int j = i; j < logdump[0].length; j++) {
                    logdump[0][j] = -1;
                    logdump[1][j] = -1;
                }
                choicelog = logdump;
            }
            choicelog[0][i] = wish;
            choicelog[1][i] = choice;
            // A retried step was already counted by postponeWish, so only the retry flag is
            // cleared and nextWish stays put. A normal step advances nextWish and resets the
            // choice counter.
            if (isThisStepThePostponed()) {
                reTry = -1;
            } else {
                nextWish++;
                nextChoice = 0;
            }
            // The wish type only rises here and is never lowered.
            if (wishTypeToProcess > this.wishTypeToProcess) {
                this.wishTypeToProcess = wishTypeToProcess;
            }
        }

        public boolean hasMoreWishes() {
            if (wlSize > nextWish) {
                return true;
            }
            return false;
        }

        public int getProcessedWishes() {
            int i = 0;
            for (; i < choicelog[0].length && choicelog[0][i] != -1; i++);
            return i;
        }

        public boolean isWishProcessed(int wishno) {
            for (int i = 0; i < choicelog[0].length && choicelog[0][i] != -1; i++) {
                if (choicelog[0][i] == wishno) {
                    return true;
                }
            }
            return false;
        }

        public int getProcessedWish(int i) {
            // Bounded by nextWish rather than by the log size.
            if (i >= 0 && i < nextWish) {
                return choicelog[0][i];
            }
            return -1;
        }

        public void setChoice(int ch) {
            // While the postponed step is processed, choices go to the retry counter instead of
            // nextChoice.
            if (isThisStepThePostponed()) {
                reTryChoice = ch;
            } else {
                nextChoice = ch;
            }
        }

        public int getChoice() {
            if (isThisStepThePostponed()) {
                return reTryChoice;
            }
            return nextChoice;
        }

        public int getChoice(int i) {
            return choicelog[1][i];
        }

    /**
     * storeID and state are not copied, so the clone stays at -1 until it is added to the store.
     * Choicelog always has two rows and is copied row by row.
     */
    public FragmentAtomFuseItem cloneWithChoice(int choice) {
      FragmentAtomFuseItem result = new FragmentAtomFuseItem(this.confNo, this.wlSize);
      if (base != null) {
        if (result.base == null) {
          result.base = new multiDim(base.maxV, base.maxDim);
        }
        result.base.putM(base.getM());
        for (int i = 0; i< base.n; i++)
          result.base.putV(i, base.getV(i));
      }

      // coord is reallocated only when it is shorter. A longer array from the constructor keeps
      // its trailing entries.
      if (result.coord.length < coord.length)
        result.coord = new double[coord.length];
      for (int i=0; i<coord.length; i++)
        result.coord[i] = coord[i];

      result.dim = dim;
      result.d2res = d2res;
      result.nextWish = nextWish;
      result.ready = ready;
      result.toRefine = toRefine;
      result.reTry = reTry;
      result.wishTypeToProcess = wishTypeToProcess;
      result.checkProximity3D = checkProximity3D;
      if (result.choicelog[0].length != this.choicelog[0].length)
        result.choicelog = new int[2][this.choicelog[0].length];
      for (int m=0; m<2; m++)
        for (int i=0; i<this.choicelog[0].length;i++)
          result.choicelog[m][i] = choicelog[m][i];
      result.nextChoice = nextChoice;
      result.reTryChoice = reTryChoice;
      result.setChoice(choice);
      return result;
    }

    public void doTriangulation(WishList wl, FragmentAtomFuseStore store, debugPrintout debug) {
      int lastStep = 0; // 1: init, 2: atom moved or accepted, 3: refine required
      MolAppletRecorder recorder = null;
      if (debug != null && debug.willPrint)
        recorder = new MolAppletRecorder("Triangulation steps", "Triangulation steps");
      while (true) {
        // debug is used here without a null check, so it must never be null. recorder exists only
        // when willPrint is true and is used only under that flag.
        debug.printB("Triangulation entry");
        if (ready) {
          debug.println("Atom ready, break.");
          break;
        }
        if (base.n == 2) {
          debug.println("Atom is ready for mres+/-, break.");
          break;
        }
        if (toRefine) {
          debug.println("Refine required, break");
          break;
        }
        if (!hasMoreWishes()) {
          debug.println("No more wishes, break.");
          break;
        }
        // wishTypeToProcess reaches 3 or more only after a torsion wish has been taken.
        if (Clean3D.OPT_CP_ONETORSION && wishTypeToProcess >= 3) {
          debug.println("One torsion processed, break.");
          break;
        }
        // Torsions are skipped once the residual is within OPT_CP_EPS, or once the base holds
        // max(3,d)-1 vectors (2 for d=3, 3 for d=4).
        if (Clean3D.OPT_CP_NOTORSIONIFDETERMINED
                && (Math.abs(d2res) < Clean3D.OPT_CP_EPS || Math.max(3, base.d) - 1 <= base.n)
                && wl.getWish(getWishNoToProcess()).type == 3
                && wl.getWish(getWishNoToProcess()).type == 3) {
          debug.println("Structure determined, bond angles processed, break.");
          break;
        }
        if (debug != null && debug.willPrint) {
          debug.printHR();
          debug.incLevel("Atom state:");
          printOut(debug);
          debug.decLevel();
        }
        int wishNo = getWishNoToProcess();
        WishListItem wish = wl.getWish(wishNo);
        if (debug != null && debug.willPrint) {
          debug.print("<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
          debug.print("<TR><TD>No:</TD><TD>"+wishNo+"</TD></TR>");
          debug.print("<TR><TD>Choice:</TD><TD>"+getChoice()+"</TD></TR>");
          debug.print("<TR><TD>Type:</TD><TD>"+wish.getType()+"</TD></TR>");
          debug.print("<TR><TD>Data:</TD><TD>"+debugPrintout.formatNumber(wish.d[getChoice()])+"</TD></TR>");
          debug.print("</TABLE>");
          debug.incLevel("wish");
          wish.printout(debug);
          debug.decLevel();
        }
        // store the other choices of this wish as new variants
        if (wish.d.length-1 > getChoice()) {
          debug.incLevel("More choices (append)");
          if (store.maxVariants > store.getSize()) {
            FragmentAtomFuseItem variant = cloneWithChoice(getChoice()+1);
            store.nodes.add(variant);
            variant.storeID = store.nodes.items-1;
            variant.printOut(debug);
          } else
            debug.println("Maximum place variant limit reached, no append");
          debug.decLevel();
        }
        // The first wish seeds the atom at its neighbor wish.atoms[1]. It also loads the fragment
        // metric and starts the residual from the wish's own distance metric.
        if (nextWish == 0) {
          // first wish: start from the neighbor atom
          setCoordinates(store.frags.getCoordinate(confNo, wish.atoms[1]));
          base.putM(store.getFragmentMetric(this));
          setD2res(wish.getDistanceM(0, null, null, null, null, null));
          setWishType(wish.type);
          incWish(wish.type);
          lastStep = 1;
          if (debug != null && debug.willPrint) {
            debug.println("Init (neighbor:"+wish.atoms[1]+")");
            debug.incLevel("Atom state after init");
            printOut(debug);
            debug.decLevel();
            store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
          }
          continue;
        }
        if (!ready) {
          debug.println("Triangulation step");
          int targetAtom = wish.getTargetAtom();
          if (debug != null && debug.willPrint)
            debug.println("target atom: "+targetAtom);
          if (debug != null && debug.willPrint && Clean3D.cltracer != null) {
            Clean3D.cltracer.doExtensiveDebug = true;
            debug.incLevel("Calculating required metrid");
          }
          double mReq = store.getDistanceM(wish, nextChoice, this);
          if (debug != null && debug.willPrint) {
            if (Clean3D.cltracer != null) {
              Clean3D.cltracer.doExtensiveDebug = false;
              debug.decLevel();
            }
            debug.println("Required metrid: "+debugPrintout.formatNumber(mReq));
          }
          debug.incLevel("Orthogonalisation");
          double[] ortho = V.minus(store.frags.getCoordinate(confNo, targetAtom), getCoordinates());
          if (debug != null && debug.willPrint) {
            debug.println("Initial orthogonal candidate (c_jno - c):");
            debug.printVector(ortho);
          }
          double mPres = 0;
          debug.println("<CENTER><B>Schmidt orthogonalisation</B></CENTER>");
          for (int i=0; i<base.n; i++) {
            double[] v = base.getV(i);
            double dX = V.dotUsingMetric(v, ortho, base.getM());
            double baseM = V.dotUsingMetric(v, base.getM());
            // For base vectors normalized to a metric of +1 or -1, multiplying by baseM gives the
            // same result as dividing by it. mPres collects the metric of the part of the
            // candidate already covered by the base.
            mPres += Clean3D.sqr(dX)*baseM;
            V.minusWriteBackToa(ortho, V.dot(baseM*dX, v));
            if (debug != null && debug.willPrint) {
              debug.println("<B>Process base vector "+i+"</B>");
              debug.println("baseM<sub>i</sub>="+debugPrintout.formatNumber(baseM));
              debug.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
              debug.println("M<sub>pres</sub>="+debugPrintout.formatNumber(mPres));
              debug.println("base_i:");
              debug.printVector(v);
              debug.println("new orthogonal candidate:");
              debug.printVector(ortho);
            }
          }
          if (debug != null && debug.willPrint) {
            debug.println("Orthogonal candidate after orthogonalisaton:");
            debug.printVector(ortho);
            debug.println("Backcheck orthogonality");
            for (int i=0; i<base.n; i++) {
              double dX = V.dotUsingMetric(base.getV(i), ortho, base.getM());
              debug.println("<B>Process base vector "+i+"</B>");
              debug.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
              if (Math.abs(dX) > 0.0001)
                System.err.println("Warning! Orthogonalisation mismatch!");
            }
          }
          double mOrtho = V.dotUsingMetric(ortho, base.getM());
          if (debug != null && debug.willPrint)
            debug.println("M_ortho = "+debugPrintout.formatNumber(mOrtho));
          debug.decLevel();
          // Below this threshold the candidate is treated as singular, because dividing by mOrtho
          // would give a huge scale.
          if (Math.abs(mOrtho) > Clean3D.OPT_CP_MINORTHOCANDIDATE) {
            debug.println("nonsingular ortho");
            // move the atom along the orthogonal candidate to fulfil the required metric
            double scale = (d2res - mReq + mPres + mOrtho)/(2.0*mOrtho);
            V.minusWriteBackToa(coord, V.dot(-scale, ortho));
            d2res -= mOrtho*Clean3D.sqr(scale);
            // The new base vector is scaled by 1/sqrt(|mOrtho|), so its own metric is +1 or -1. It
            // is stored at the next free index base.n.
            base.putV(base.n, V.dot(1.0/Math.sqrt(Math.abs(mOrtho)), ortho));
            incWish(wish.type);
            lastStep = 2;
            if (debug != null && debug.willPrint) {
              debug.println("Atom moved.");
              debug.print("<TABLE border=1><TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
              debug.print("<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
              debug.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>"+
                      debugPrintout.formatNumber(d2res + mOrtho*Clean3D.sqr(scale))+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>"+debugPrintout.formatNumber(mOrtho)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>"+debugPrintout.formatNumber(mPres)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>"+debugPrintout.formatNumber(mReq)+"</TD></TR>");
              debug.println("<TR><TD>Scale f:</TD><TD>"+debugPrintout.formatNumber(scale)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>"+debugPrintout.formatNumber(d2res)+"</TD></TR>");
              debug.println("</TABLE>");
              debug.incLevel("Atom state after move");
              printOut(debug);
              debug.decLevel();
              store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
              debug.printB("Invoke proximity backcheck");
              // The proximity check runs only while debug printing. Bit 2 of its result reports a
              // failed placement.
              BitSet nd2 = new BitSet(store.fragmentAtomList.length);
              int proximity = store.proximityCheck(this, null, d2res, wl, null, null, nd2, null, debug);
              debug.println("   results: "+proximity);
              if ((proximity & 2) != 0)
                System.err.println("Triangulation failed!");
            }
            continue;
          }
          debug.println("Singular orthogonal candidate");
          // With a singular candidate, the wish is accepted without moving only if the residual
          // already matches. Otherwise the item is flagged for refinement, and the loop leaves on
          // its next pass.
          if (Math.abs(d2res - mReq - mPres) < Clean3D.OPT_CP_EPS) {
            incWish(wish.type);
            lastStep = 2;
            continue;
          }
          toRefine = true;
          lastStep = 3;
        }
      }
      // state 2 marks a finished triangulation.
      state = 2;
      debug.printHR();
      debug.println("<B>Look for required wishes</B>");
      debug.println("There can be requires wishes");
      int required = 0;
      // Every bond-length wish, and every bond-angle wish once a type of 2 or more was reached, is
      // marked processed. This way calcRMSDs also measures those it did not place.
      for (int i=0; i<wl.getSize(); i++) {
        int type = wl.getWish(i).type;
        boolean needed = false;
        switch (type) {
          case 1:
            needed = true;
            debug.println("Needed: BLEN");
            break;
          case 2:
            if (wishTypeToProcess >= 2) {
              needed = true;
              debug.println("Needed: BANGL");
            }
            break;
          default:
            break;
        }
        if (needed && !isWishProcessed(i))
          incWish(0, i, 0);
      }
      if (debug != null && debug.willPrint) {
        debug.printHR();
        debug.println("<B>Triangulation finished</B>");
        debug.incLevel("Atom state:");
        printOut(debug);
        debug.decLevel();
        store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
        recorder.placeButtonApplet(debug);
      }
    }

    // rmsd[0]: bond length RMSD, rmsd[1]: bond angle RMSD; returns their sum
    public double calcRMSDs(WishList wl, FragmentStore frags, double[] rmsd) {
      // Only processed wishes count. Types other than 1 and 2 are ignored, and a category with no
      // wishes yields 0.
      int processed = getProcessedWishes();
      int[] count = new int[2];
      rmsd[0] = 0;
      rmsd[1] = 0;
      for (int i=0; i<processed; i++) {
        WishListItem wish = wl.getWish(getProcessedWish(i));
        double[] c = getCoordinates();
        Object neighbor1 = null;
        Object neighbor2 = null;
        double value = 0;
        switch (wish.type) {
          case 1: {
            double dsqr = V.dot(V.minus(c, frags.getCoordinate(confNo, wish.atoms[1])));
            rmsd[0] += Clean3D.sqr(Math.sqrt(dsqr) - wish.d[getChoice(i)]);
            count[0]++;
            break;
          }
          case 2: {
            double angle = WishListItem.calcBondAngle(c,
                    frags.getCoordinate(confNo, wish.atoms[1]),
                    frags.getCoordinate(confNo, wish.atoms[2]));
            // The angle difference is wrapped into [-180, 180], so a raw difference of 350 counts
            // as -10.
            double diff = wish.d[getChoice(i)] - angle;
            while (diff > 180.0)
              diff -= 360.0;
            while (diff < -180.0)
              diff += 360.0;
            rmsd[1] += Clean3D.sqr(diff);
            count[1]++;
            break;
          }
          default:
            break;
        }
      }
      for (int i=0; i<2; i++) {
        if (count[i] != 0)
          rmsd[i] = Math.sqrt(rmsd[i]/count[i]);
        else
          rmsd[i] = 0;
      }
      // The two RMSDs are added in their own units, without weighting.
      return rmsd[0] + rmsd[1];
    }

    // place the atom at +/- the residual distance along an orthogonal direction, the mirrored variant is stored
    public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout debug) {
      // This applies only when exactly two base vectors exist and a positive residual is left. If
      // the subspace has no orthogonal vector, nothing is moved.
      if (base.n == 2 && d2res > 0.0001) {
        debug.printB("+/- place");
        subSpace space = new subSpace(null);
        space.setBase(base);
        space.generateOrthogonalSubspace();
        if (space.ortho.n != 0) {
          if (debug != null && debug.willPrint) {
            debug.println("In-space orthogonals:");
            space.ortho.printDebug(debug);
          }
          double mres = Math.sqrt(Math.abs(d2res));
          double[] v = space.ortho.getV(0);
          base.putV(2, v);
          // The mirror is cloned after the orthogonal direction is stored, so both copies share
          // the same third base vector. This item moves by +mres and the mirror by -mres.
          FragmentAtomFuseItem mirror = cloneWithChoice(0);
          coord = V.plus(coord, V.dot(mres, v));
          mirror.coord = V.plus(mirror.coord, V.dot(-mres, v));
          // If the store is full, the mirrored placement is discarded.
          if (store.maxVariants > store.getSize()) {
            store.nodes.add(mirror);
            mirror.storeID = store.nodes.items-1;
          }
        }
      } else if (d2res <= 0.0001)
        debug.println("Atom is fine, d2res is too small to do anything.");
    }

        /**
         * Perform RICT resolution of a single atom
         * @return number of RICT steps in case of final placement, -1 otherwise
         */
        public int doRICT(Clean3D.FuseCommandSequence cs,
		      Clean3D.FragmentStore fs,
                          Clean3D.FragmentAtomFuseStore fuas,
                          Clean3D.WishList el, Clean3D.debugPrintout debug) {

            debug.printBC("Try RICT");
            Clean3D.FragmentAtomFuseItem atom = this;
            if (!OPT_CP_RICTENABLED) { return -1; }
            // RICT here works only on fully 3D atoms. Lower-dimensional atoms return -1 without
            // placement.
            if (atom.dim != 3) { return -1; } /* No 1D or 2D RICT */
            int psize = atom.getProcessedWishes();
            int torsions = 0;
            int pindemands = el.getPSize();
            /* Count known torsions */
            for (int w = 0; w < el.getSize(); w++) {
                if (el.getWish(w).type == 3) {
                    if (!atom.isWishProcessed(w)) { torsions++; }
                }
            }
            // Array sizes come from this count. The fill loops below use exactly psize, then
            // pindemands, then torsions entries, in that order.
            int totalwishes = psize + torsions + pindemands;
            debug.println("Total number of processed wishes: "+psize);
            debug.println("Total number of torsion choices: "+torsions);
            debug.println("Total number of participant wishes: "+pindemands);
            debug.println("Total number of expected wishes: "+totalwishes);
            int[] wish_id = new int[totalwishes];
            int[] wish_choice = new int[totalwishes];
            /* Store processed wishes */
            int current = 0;
            for (int c = 0; c < psize; c++) {
                wish_id[current] = atom.getProcessedWish(c);
                wish_choice[current++] = atom.getChoice(c);
            }
            /* Store participant backcheck (negative ids) */
            for (int c = 0; c < pindemands; c++) {
                // Participant backchecks get negative ids -1, -2, … so they cannot be confused
                // with real wish indices, which start at 0.
                wish_id[current] = -(c+1);
                wish_choice[current++] = 0;
            }
            /* Store torsions (first choice only) */
            boolean deplanization = false;
            for (int w = 0; w < el.getSize(); w++) {
                if (el.getWish(w).type == 3) {
                    if (!atom.isWishProcessed(w)) {
                        wish_id[current] = w;
                        wish_choice[current++] = 0;
                    }
                }
            }
            /* Allocate RICT data */
            int ic_cnt = 0;
            // There are three slots per RICT participant, indexed atomref*3+axis.
            double[] cartesian = new double[3*totalwishes+3];
            int[] atomref = new int[cs.mol.a];
            int[] iatom = new int[cs.mol.a];
            for (int a = 0; a < atomref.length; a++) { atomref[a] = -1; iatom[a] = -1; }
            int havecnt = 0;
            /* Maximum amount of inner coordinate descriptors */
            int[][] icd = new int[4*totalwishes][];
            double[] ic = new double[4*totalwishes];
            debug.printBC("Fill inner coordinate descriptors");
            for (int ict = 0; ict <  current; ict++) {
                int chosen = wish_choice[ict];
                debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen);
                double v = 0.0; /* Value */
                WishListItem w0 = null;
                /* A linear bend stops collecting further constraints */
                if (deplanization &&
                    el.getWish(wish_id[ict]).type == 3) {
                    debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen+" will be skipped due to a linear bend.");
                    break;
                }
                if (el.getWish(wish_id[ict]).type == 2) {
                    // A bend of exactly 180 degrees stops collecting constraints. Because
                    // deplanization is then set, the RICT step is not run and rc is forced to 0,
                    // so the atom is accepted at its start coordinates after the proximity check.
                    if (el.getWish(wish_id[ict]).d[chosen] == 180.0) {
                        /* Linear angle */
                        deplanization = true;
                        debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen+" will be skipped due to a linear bend.");
                        break;
                    }
                }
                w0 = el.getWish(wish_id[ict]);
                w0.printout(debug);
                for (int a = 0; a < w0.atoms.length; a++) {
                    // Participants get compact RICT indices in the order they are first seen.
                    // atomref maps molecule atom to RICT index, iatom maps back, and -1 means not
                    // a participant.
                    if (atomref[w0.atoms[a]] == -1) {
                        atomref[w0.atoms[a]] = havecnt;
                        iatom[havecnt] = w0.atoms[a];
                        debug.println("New RICT participant atom: "+w0.atoms[a]+" -> "+havecnt);
                        havecnt++;
                    }
                }
                switch (w0.type) {
                case 1:
                    icd[ic_cnt] = new int[3];
                    icd[ic_cnt][0] = 3;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    ic[ic_cnt] = w0.d[chosen];
                    ic_cnt++;
                    break;
                case 2:
                    icd[ic_cnt] = new int[4];
                    icd[ic_cnt][0] = 4;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    icd[ic_cnt][3] = atomref[w0.atoms[2]];
                    // Bend values are given in degrees and converted to radians for RICT.
                    // Distances are passed unchanged.
                    ic[ic_cnt] = w0.d[chosen] * Math.PI / 180.0;
                    ic_cnt++;
                    break;
                case 3:
                    /* Find nearest angle in actual conformer */
                    double[][] coordinates = new double[4][];
                    for (int w = 0; w < 4; w++) {
                        coordinates[w] = null;
                        // coordinfo 1 takes this item's own coordinates and 2 takes the atom from
                        // the fragment conformer. Any other value leaves that position null.
                        switch (w0.coordinfo[w]) {
                        case 1:
                            coordinates[w] = atom.getCoordinates();
                            break;
                        case 2:
                            coordinates[w] = fs.getCoordinate(atom.confNo,
                                                              w0.atoms[w]);
                            break;
                        default: break;
                        }
                    }
                    v = Clean3D.WishListItem.calcDihedralAngle(coordinates[0],
                                                               coordinates[1],
                                                               coordinates[2],
                                                               coordinates[3]);
                    debug.println("Actual value: "+v);
                    double v2 = 1000.0;
                    for (int t = 0; t < w0.d.length; t++) {
                        // The first candidate always replaces the 1000 start value. After that, a
                        // candidate wins only if its magnitude is strictly closer to |v|, and the
                        // sign of the measured angle is kept. Example: v=-65 with d={60,180,-60}
                        // gives -60; the later -60 ties at 5 and does not replace it.
                        if (Math.abs(Math.abs(v2) -
                                     Math.abs(v)) >
                            Math.abs(Math.abs(v) -
                                     Math.abs(w0.d[t]))) {
                            v2 = (v < 0.0) ? -Math.abs(w0.d[t]) : Math.abs(w0.d[t]);
                        }
                    }
                    v = v2;
                    debug.println("Nearest value: "+v);
                    icd[ic_cnt] = new int[5];
                    icd[ic_cnt][0] = 8;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    icd[ic_cnt][3] = atomref[w0.atoms[2]];
                    icd[ic_cnt][4] = atomref[w0.atoms[3]];
                    ic[ic_cnt] = v * Math.PI / 180.0;
                    ic_cnt++;
                    break;
                default: break;
                }
            }
            /* Fill up cartesian coordinates with initial values */
            debug.printBC("Fill cartesian coordinates");
            debug.println("Atoms: "+havecnt);
            for (int a = 0; a < cs.mol.a; a++) {
                if (atomref[a] != -1) {
                    double v[] = new double[3];
                    // The atom under placement keeps its own start coordinates but gets no
                    // cartesian constraint, so it is the only participant RICT may move. Every
                    // other participant is pinned on x, y and z through descriptors 16, 17 and 18.
                    if (a == fuas.atomNo) {
                        // Only dim components are copied. That is all three here, because dim is
                        // checked to be 3 on entry.
                        for (int w = 0; w < atom.dim; w++) { v[w] = atom.coord[w]; }
                        debug.printB("Coordinates for AUP");
                    } else {
                        double[] x = fs.getCoordinate(atom.confNo, a);
                        for (int w = 0; w < atom.dim;w++) { v[w] = x[w]; }
                        debug.printB("Coordinates for atom "+a);
                        for (int w = 0; w < 3; w++) {
                            icd[ic_cnt] = new int[2];
                            switch (w) {
                            case 0: icd[ic_cnt][0] = 16; break;
                            case 1: icd[ic_cnt][0] = 17; break;
                            case 2: icd[ic_cnt][0] = 18; break;
                            }
                            icd[ic_cnt][1] = atomref[a];
                            ic[ic_cnt] = v[w];
                            debug.println("Cartesian coordinate requirement. Atom: "+atomref[a]+" c.no.: "+w+" value: "+v[w]);
                            ic_cnt++;
                        }
                    }
                    for (int w = 0; w < 3; w++) { cartesian[atomref[a]*3+w] = v[w]; }
                }
            }
            debug.println("Inner coordinates: "+ic_cnt);
            debug.printBC("Invoke RICTStep");
            /* Final copies for the RICT callback */
            final int[][] FicdData = icd;
            final int FicCount = ic_cnt;
            final int Fatoms = havecnt;
            final double[] Fcartesian = cartesian;
            // The debug view objects are created only when debug output will actually be printed.
            // Otherwise they stay null and requestStructureWindow does nothing.
            final debugPrintout fdebug = (debug != null && debug.willPrint) ? debug : null;
            final int[] xtmap = (fdebug != null) ? new int[cs.mol.a] : null;
            if (xtmap != null) {
                for (int a = 0; a < cs.mol.a; a++) {
                    if (atomref[a] == -1) {
                        xtmap[a] = -1;
                    } else {
                        xtmap[a] = 3*atomref[a];
                    }
                }
            }
            final FragmentAtomFuseStore ff = (fdebug != null) ? fuas : null;
            final Clean3D.FragmentAtomFuseItem Fatom = (fdebug != null) ? atom : null;
            final MolAppletRecorder Frecorder = (fdebug != null) ? new MolAppletRecorder("RICT steps",
                                                                "RICT steps") : null;
            final int aup = fuas.atomNo;
            Optimization.RICT rict = new Optimization.RICT() {
                public int getAtomCount() { return Fatoms; }
                public double[] getCartesianCoordinates() { return Fcartesian; }
                public int getDimensionCount() { return 3; }
                public int getInternalCoordinateCount() { return FicCount; }
                public int[][] getInternalCoordinateDescriptors() { return FicdData; }
                public double[] getInternalCoordinateValues() { return ic; }
                // Unit weight is used on all three axes.
                public double[] getMetric() {
                    double[] ret = new double[3];
                    ret[0] = ret[1] = ret[2] = 1;
                    return ret;
                }
                public void requestStructureWindow() {
                    if (fdebug != null) {
                        ff.writeFusingConformerApplet(fdebug, Fatom,
                                                      null,
                                                      ""+aup,
                                                      "RICT step",
                                                      Fcartesian,
                                                      xtmap, Frecorder);
                    }
                }
            };

            Optimization.RICTStep rs = new Optimization.RICTStep();
            rs.debug = debug;
            if (debug != null) {
            if (debug.willPrint) {
                debug.println("Cartesian coordinates:");
                debug.printVector(cartesian);
                debug.incLevel("RICT parameters");
                rs.printout(rict,iatom,debug);
                debug.decLevel();
            }
            }
            int rc;
            // rc 0 means success. Any other value leaves the atom unfinalized and returns -1.
            if (!deplanization) { rc = rs.doSingleAtomStep(rict); } else { rc = 0; }
            if (debug != null) {
                debug.println("Cartesian coordinates:");
                debug.printVector(cartesian);
                debug.println("Step result: "+rc);
                if (Frecorder != null) {
                    Frecorder.placeButtonApplet(debug);
                }
            }


            /* Check cartesian coordinates and return the state */
            if (rc == 0) {
                if (debug != null) { debug.println("SUCCESS."); }
                if (debug != null) {  debug.println("Invoke new proximity check"); }
                double[] xpos = new double[3];
                // The placed position is read from the first three cartesian slots, the ones owned
                // by participant reference 0, not from the slot of fuas.atomNo.
                xpos[0] = cartesian[0];
                xpos[1] = cartesian[1];
                xpos[2] = cartesian[2];
                double[] d2corr = new double[fuas.fragmentAtomList.length];
                int dbxcode = fuas.proximityCheck(atom, xpos,
                                                  0.0,
                                                  el,
                                                  null, null,
                                                  null,
                                                  d2corr, (debug != null && debug.willPrint) ?
                                                  debug : null);
                // Bit 0x4 (zero metric) rejects the RICT result outright. Bit 0x1 (too close)
                // still places the atom but asks for later optimization.
                if ((dbxcode & 0x4) != 0) {
                    if (debug != null) { debug.println("Proximity error."); }
                    return -1;
                }
                if (debug != null) { debug.println("No <EPS proximity."); }
                if (debug != null) { debug.println("Backcheck bond lengths."); }
                /* Proximity or bond length mismatch: place, but request optimization */
                int fcheckcode = 0;
                if ((dbxcode & 0x1) != 0) {
                    fcheckcode |= 1;
                } else {
                    /* Backcheck bonded participants for rounding errors */
                    for (int aix = 0; aix < ic_cnt; aix++) {
                        // Only distance descriptors (low nibble 3) are backchecked. The second
                        // atom of each is looked up in d2corr, and a correction above 0.4 in
                        // magnitude marks the placement for optimization.
                        int ictype = icd[aix][0] & 0xF;
                        if (ictype != 3) { continue; }
                        if (debug != null) { debug.println("Check for ICD# "+aix); }
                        int l4 = iatom[icd[aix][2]];
                        if (debug != null) { debug.println("Target atom:"+l4); }
                        double d2c = d2corr[fuas.atomToFragmentA[l4]];
                        if (debug != null) { debug.println("Metrid correction:"+d2c); }
                        if (Math.abs(d2c) > 0.4) {
                            fcheckcode |= 1;
                            if (debug != null) { debug.println("Bond length mismatch: optimization required."); }
                        }
                    }
                }

                atom.coord[0] = cartesian[0];
                atom.coord[1] = cartesian[1];
                atom.coord[2] = cartesian[2];
                atom.state = 3;
                fuas.finalizeAtom(atom.storeID);
                if (debug != null) { debug.println("Atom finalized."); }
                if ((fcheckcode & 0x1) != 0) {
                    // This must come after finalizeAtom, because the flag is set on the last final
                    // item, which is taken to be the one just added for this atom.
                    fuas.getFinal(fuas.getFinalSize()-1).opt_required = true;
                }
                // A successful placement returns the number of RICT steps that were used.
                return rs.laststeps;
            } else {
                if (debug != null) {  debug.println("FAILED."); }
                return -1;
            }
        }

        public void doInSpacePlacement(FragmentAtomFuseStore fuas,
                                       Clean3D.WishList el, Clean3D.debugPrintout debug) {
            debug.printBC("Try in-space placement");
            Clean3D.FragmentAtomFuseItem atom = this;
            final int realD = fuas.getFuseSystemRealDim(this);
            debug.println("Real D="+realD);
            // An atom that is already finalized is left untouched.
            if (this.getReady()) { return; }
            /* In non-finalized atom but d2 to =0, set Cartesian coordinates and finalize */
            if (atom.d2res > -OPT_CP_EPS) {
                debug.printB("Check for proximity");
                int dbxcode = fuas.proximityCheck(atom, null,
                                                  atom.d2res,
                                                  el,
                                                  null, null,
                                                  null, null, (debug != null && debug.willPrint) ?
                                                  debug : null);
                debug.println("Check result: "+dbxcode);
                // A zero residual means the position is already fixed. Code 0 finalizes the atom,
                // and code 1 finalizes it with an optimization request. A mismatch or zero metric
                // leaves it unfinalized.
                if (!this.getReady() && Math.abs(atom.d2res) <= OPT_CP_EPS) {
                    if (dbxcode == 0) {
                        Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                        debug.println("No proximity/mismatch: placement done.");
                    } else {
                        if (dbxcode == 1) { /* Proximity */
                            Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                            fai.opt_required = true;
                            debug.println("Proximity, no mismatch: done with optreq");
                        }
                    }
                }
                if (!this.getReady() && (dbxcode == 0 || dbxcode == 1) &&
                    atom.d2res > 0.0) {
                    // When the fused system is below 3D, the residual opens the next dimension
                    // instead of searching an orthogonal subspace.
                    if (realD < 3) {
                        debug.println("Less than 3D structure, open new dimension in D2 or D3");
                        if (realD == 0) {
                            System.err.println("Consistency error: 0D structure.");
                        } else {
                            if (realD == 1) {
                                debug.println("1D structure, place M2RES simply.");
                                // On a line, the residual is placed on the next free axis.
                                // Example: d2res=2.25 in 1D gives coord[1]=1.5.
                                atom.coord[realD] = Math.sqrt(atom.d2res);
                                Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                            } else {
                                debug.println("2D structure, place M2RES +/-");
                                /* Add dimension with +/- result */
                                Clean3D.multiDim base = new Clean3D.multiDim(1,3);
                                // In a plane, the residual length is put on the z axis, with a
                                // sign row of +1 and one of -1. This finalizes two mirror-image
                                // selections.
                                base.putV(0, 2, Math.sqrt(atom.d2res));
                                Clean3D.multiDim signs = new Clean3D.multiDim(2,1);
                                signs.putV(0,0,+1.0);
                                signs.putV(1,0,-1.0);
                                Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID, base, signs);
                            }
                            if (this.getReady() && dbxcode == 1) {
                                Clean3D.FragmentAtomFinalItem fai = fuas.getFinal(fuas.getFinalSize()-1);
                                fai.opt_required = true;
                            }
                        }
                    }
                }
                if (this.getReady() && dbxcode == 1) {
                    /* Proximity: request optimization */
                    Clean3D.FragmentAtomFinalItem fai = fuas.getFinal(fuas.getFinalSize()-1);
                    fai.opt_required = true;
                }
            }
            /* In non-finalized atom but d2 to!=0, look for solutions and perform in space placement */
            if (!this.getReady() && Math.abs(atom.d2res) >= OPT_CP_EPS && atom.base.n < atom.base.d
                && realD >= 3) {
                /* Try to find orthogonal subspace with some distance and count candidates */
                debug.printHR();
                debug.println("<CENTER><B>In space placeme?</B></CENTER>");
                debug.println("Look for bases");
                /* Set up a temporary subspace obj. */
                subSpace ss = new subSpace(null);
                ss.setBase(atom.base);
                /* Generate orthos */
                ss.generateOrthogonalSubspace();
                // With no orthogonal vectors, the atom stays unfinalized.
                if (ss.ortho.n != 0) {
                    /* Basis available */
                    if (debug != null && debug.willPrint) {
                        debug.println("In-space orthogonals:");
                        ss.ortho.printDebug(debug);
                    }
                    int[] map = new int[2*ss.ortho.n];
                    /* Try options */
                    double l = Math.sqrt(Math.abs(atom.d2res));
                    double[] x1 = atom.getCoordinates();
                    if (debug != null && debug.willPrint) {
                        debug.Tstart();
                        debug.TprintBC(5, "Results:");
                        debug.Trow();
                        debug.TprintBC("#");
                        debug.TprintBC("Dir");
                        debug.TprintBC(2, "Res");
                        debug.TprintBC("Action");
                        debug.Trow();
                    }
                    Clean3D.FragmentAtomFinalItem fai = null;
                    multiDim signs = null; /* +/- */
                    for (int o = 0; o < ss.ortho.n; o++) {
                        // i1 takes only the values -1 and +1, and the loop exits at 1.0+2.0 >=
                        // 1.5.
                        for (double i1 = -1.0; i1 < 1.5; i1 += 2.0) {
                            double[] xc = V.plus(x1, V.dot(i1*l, ss.ortho.getV(o)));
                            int dbxcode = fuas.proximityCheck(atom, xc,
                                                          0.0,
                                                          el,
                                                          null, null,
                                                          null,
                                                          null, (debug != null && debug.willPrint) ?
                                                          debug : null);
                            if (debug != null && debug.willPrint) {
                                debug.TprintB(""+o);
                                debug.TprintC((i1 < 0.0) ? "-" : "+");
                                debug.TprintC(""+dbxcode);
                                String s = "";
                                if (dbxcode == 0) { s = "OK"; }
                                if ((dbxcode & 0x1) != 0) { s += "Close "; }
                                if ((dbxcode & 0x2) != 0) { s += "Mismatch "; }
                                if ((dbxcode & 0x4) != 0) { s += "ZeroMetrid"; }
                                debug.TprintC(s);
                            }
                            if (dbxcode == 0 || dbxcode == 1) {
                                // The final item is created at the first acceptable candidate,
                                // with room for up to two signed choices per orthogonal. Later
                                // acceptable candidates only add signs.
                                if (fai == null) {
                                    /* No solution yet, add solution attached to orthos */
                                    signs = new multiDim(2*ss.ortho.n, ss.ortho.n);
                                    fai = fuas.finalizeAtom(atom.storeID, ss.ortho, signs);
                                    debug.Tprint("Alloc and set");
                                } else { debug.Tprint("Set only"); }
                                /* Set the solution (plus or minus depending on i actual) */
                                signs.putV(signs.n,o,i1*l);
                                if (dbxcode == 1) {
                                    debug.Tprint("Set optreq flag");
                                    // An optimization request is set only for the selection just
                                    // added, when that candidate was merely too close.
                                    fai.setOptRequired(fai.getSelections()-1);
                                }
                            }
                            debug.Trow();
                        }
                    }
                    debug.Tstop();
                    if (debug != null && debug.willPrint && fai != null) {
                        debug.incLevel("Final item:");
                        fai.printout(debug);
                        debug.decLevel();
                    }
                } else { debug.println("No in-space orthogonals."); }
            }
        }

	void doNewDPlacement(FragmentAtomFuseStore S, WishList WL, debugPrintout dP){
	    dP.printBC("Try new Dim placement");
	    FragmentAtomFuseItem fitem = this;

	    dP.printBC("<CENTER><B>Proximity check</B></CENTER>");

	    BitSet mismatches = 
		new BitSet(S.fragmentAtomList.length );
    
	    BitSet proximities = 
		new BitSet(S.fragmentAtomList.length );
    
	    double diffs[] =  
		new double[S.fragmentAtomList.length ];

	    // A null reference coordinate makes the check use fitem's own coordinate. Debug output is
	    // passed on only when printing is enabled.
	    int px = S.proximityCheck( fitem, null, fitem.d2res,
				       WL, null,
				       proximities, mismatches,
				       diffs, dP.willPrint?dP:null);

	    if(dP != null && dP.willPrint){
		dP.incLevel("Proximity check: " + px );

		dP.print("<TABLE border=1>");
		dP.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD>"+
			 "<B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD>"+
			 "<B>Metrid corr.</B></TD></TR>");
		for(int i=0; i<S.fragmentAtomList.length; i++){
		    dP.println("<TR><TD>"+i+"</TD><TD>"+S.fragmentAtomList[i]+"</TD><TD>"+
			       mismatches.get(i) + "</TD><TD>"+proximities.get(i)+"</TD><TD>"+diffs[i]);
		}
		dP.print("</TABLE>");

		dP.decLevel();
	    }

	    multiDim MD = new multiDim(S.fragmentAtomList.length, 2);

	    double[] cR = new double[2];

	    // Zero means every wish is met and no atom is too close, so one parameter is enough. Any
	    // set bit switches to the two-parameter placement.
	    if( px == 0 ){	
		FragmentAtomFuseStore.mPlace1D(fitem.d2res, S.fragmentAtomList.length,
			   diffs, MD, cR);
	
		if(dP != null && dP.willPrint){
		    dP.incLevel("Invoked 1D placement");
		    dP.println("<CENTER><B>Place parameters:</B></CENTER>");
		    dP.println("d2res="+fitem.d2res);

		    dP.println("<CENTER><B>Place results:</B></CENTER>");
		    dP.println("New atom coordinates:");
		    dP.printVector( cR );
		    dP.println("New coordinates to concatenate:");
		    MD.printDebug(dP);
		    dP.decLevel();
		}

		// Only the 1D path passes dim == 2 to finalizeAtom; the 2D path below always passes false.
		FragmentAtomFinalItem fini = S.finalizeAtom(fitem.storeID, MD, cR, fitem.dim == 2 );

		if( dP!= null && dP.willPrint ){
		    dP.incLevel("Final item:");
		    fini.printout( dP );
		    dP.decLevel();
		    dP.println("Atom placement done.");
		}
	  
	    }else{
		// 2D+ placement
		dP.incLevel("Invoke 2D placement");
		FragmentAtomFuseStore.mPlace2D(fitem.d2res, S.fragmentAtomList.length,
			   diffs, MD, cR);

		dP.println("<CENTER><B>Place parameters:</B></CENTER>");
		dP.println("d2res="+fitem.d2res);
		dP.println("<CENTER><B>Place results:</B></CENTER>");
		dP.println("New atom coordinates:");
		dP.printVector( cR );
		dP.println("New coordinates to concatenate:");
		MD.printDebug(dP);
	    
		dP.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
		dP.println("M<sub>res</sub> placed: " + debugPrintout.formatNumber(MD.metrid( cR )));
	    
		dP.Tstart();
		dP.Trow();
		dP.TprintBC("Atom");
		dP.TprintBC("New dM");
		dP.TprintBC("Desired");
		dP.TprintBC("diff");
		for(int i=0; i<MD.n; i++){
		    dP.Trow();
		    // Compares the metric of the placed atom's offset from each concatenated row with the
		    // desired value from the proximity check.
		    double v = MD.metrid( V.minus( cR, MD.getV(i) ) );
		    dP.Tprint(""+i);
		    dP.Tprint(""+debugPrintout.formatNumber(v));
		    dP.Tprint(""+debugPrintout.formatNumber(diffs[i]));
		    dP.Tprint(""+debugPrintout.formatNumber(v-diffs[i]));
		}
		dP.Tstop();
		dP.decLevel();

		FragmentAtomFinalItem fini = 
		    S.finalizeAtom(fitem.storeID, MD, cR, false);
	    
		if( dP!= null && dP.willPrint ){
		    dP.incLevel("Final item:");
		    fini.printout( dP );
		    dP.decLevel();
		}

	    }
	}

	public static class RICTdescList {
	    RICTdescItem it[] = null;
	    int valids = 0;

	    void printout( debugPrintout dP ){
		dP.Tstart();
		RICTdescItem.printoutHeaderRow(dP);
		for(int i=0; i<valids; i++){
		    it[i].printoutRow(i,dP);
		}
		dP.Tstop();
	    }

	    RICTdescList( FragmentAtomFuseStore S ){
		int i;

		// The first pass counts the items that are not ready, to size the array. valids is then
		// reset and reused as the fill index in the second pass.
		for(i=0; i<S.getSize(); i++)
		    if( !S.get(i).getReady() ) valids++;

		it = new RICTdescItem[valids];

		valids = 0;

		for(i=0; i<S.getSize(); i++){
		    FragmentAtomFuseItem fi = S.get(i);
		    if( !fi.getReady() )
			it[valids++] = new RICTdescItem(i, fi);
		}
	    }

	    void fillRMSDs( FragmentAtomFuseStore S,
			    WishList WL,
			    FragmentStore FS ){
		int i;
		for(i=0; i<valids; i++){ 
		    double[] dr = new double[2];
		    S.get(it[i].a).calcRMSDs( WL, FS, dr);
		    it[i].RMSD0 = dr[0];
		    it[i].RMSD1 = dr[1];
		}
		for(i=0; i<valids; i++){
		    it[i].RMSD0p = 0;
		    it[i].RMSD1p = 0;
		    for(int j=0; j<valids; j++){
			if( i == j ) continue;
			// Each rank counts the other items whose RMSD is less than or equal to this one's, so
			// ties raise both ranks. For RMSD0 values 1.0, 2.0, 2.0 the ranks are 0, 2, 2.
			if( it[j].RMSD0 <= it[i].RMSD0 ) it[i].RMSD0p++;
			if( it[j].RMSD1 <= it[i].RMSD1 ) it[i].RMSD1p++;
		    }
		}
	    }

	    void sortByRMSD(){
		if( valids > 1 ){
		    // Sorts ascending by RMSD0, with ties broken by RMSD1. The comparator and swap act on
		    // 'it' directly, so only the first 'valids' entries are ordered.
		    Optimization.quickSort(0, valids-1, new Optimization.Sortable(){
			public boolean isGreater( int i, int j) {
			    return
				it[i].RMSD0 > it[j].RMSD0
				||
				( it[i].RMSD0 == it[j].RMSD0
				  &&
				  it[i].RMSD1 > it[j].RMSD1);
			}
			public void swap( int i, int j){
			    RICTdescItem ii = it[i];
			    it[i] = it[j];
			    it[j] = ii;
			}
		    });
		}
	    }

	    /**
	     * Relies on sortByRMSD having run first, so it[0] holds the lowest RMSD0. Keeps only the
	     * leading items within 1.0 of that best value.
	     */
	    void clipByRMSD(){
		if( valids > 1 ){
		    // Example: RMSD0 values 0.5, 1.2, 1.6 give fe = 1.5, so valids becomes 2. The negated
		    // test also stops at a NaN.
		    double fe = it[0].RMSD0 + 1.0;
		    int i;
		    for(i=0; i<valids; i++){
			if( !(it[i].RMSD0 < fe) ) break;
		    }
		    valids = i;
		}
	    }
	}

	public static class RICTdescItem implements Serializable {
	    int a=-1;
	    int tc=-1;
	    public double RMSD0=-1;
	    public double RMSD1=-1;
	    int RMSD0p=-1;
	    int RMSD1p=-1;
	    public int steps = -1;

	    static void printoutHeaderRow(debugPrintout dP){
		dP.Trow();
		dP.TprintBC("#"); 
		dP.TprintBC("atom");
		dP.TprintBC("conf");
		dP.TprintBC("RMSD0"); 
		dP.TprintBC("RMSD1"); 
		dP.TprintBC("RMSD0pos"); 
		dP.TprintBC("RMSD1pos"); 
		dP.TprintBC("RICT steps");
	    }
	
	    void printoutRow(int no, debugPrintout dP){
		dP.Trow();
		dP.TprintBC(""+no);
		dP.Tprint(""+a);
		dP.Tprint(""+tc);
		dP.Tprint(""+debugPrintout.formatNumber(RMSD0));
		dP.Tprint(""+debugPrintout.formatNumber(RMSD1));
		dP.Tprint(""+RMSD0p);
		dP.Tprint(""+RMSD1p);
		dP.Tprint(""+steps);
	    }

	    RICTdescItem( int a, FragmentAtomFuseItem fi){
		this.a = a;
		tc = fi.confNo;
	    }
	}
    }

    public static class FragmentAtomFuseStore {
	FragmentStore frags = null;
	FuseCommandSequence seq = null;
	WishList wl = null;
	int[] fragmentAtomList = null;
	int[] atomToFragmentA = null;
	int[] finalCoordArrayAtoms = null;
	int conformers = 0;
	int atomNo;
	int fragNo;

	int maxVariants = 0;

	/*
	  Every fragment conformer is represented in the 'nodes' list
	  (see initStore()).
	*/

	myList nodes = null;
	myList finals = null;

	public double getDistanceM( WishListItem w, int choice, FragmentAtomFuseItem fi ){
	    return w.getDistanceM( choice, frags.coords[fi.confNo], null, frags.seq.mol,
				   frags.getMetric( fi.confNo, w.getTargetAtom() ), atomToFragmentA );
	}

	public double[] getFragmentMetric( FragmentAtomFuseItem fi ){
	    return frags.getMetric( fi.confNo, fragmentAtomList[0]);
	}

	public double[] getAtomCoord( int A, FragmentAtomFuseItem fi ){
	    // Returns null for atoms outside the fragment. Otherwise the length is the stored
	    // dimension of that atom in this conformer.
	    if( atomToFragmentA[A] < 0 ) return null;

	    double[] cco = new double[0 + frags.dims[fi.confNo][A]];
	    for(int d=0; d<frags.dims[fi.confNo][A]; d++)
		cco[d] = frags.coords[fi.confNo].getV(A,d);

	    return cco;
	}

	/*
	  Proximity check for a coordinate set described by the reference
	  coordinate (center) and the processed wishes of the item.

	  Every fragment atom not involved in a processed wish has its
	  metrical distance from the center (plus d2res) compared to
	  OPT_CP_MINMET.

	  Return value is a bitwise 'OR' combination of:
	  1 - an atom is too close, 2 - a wish is not met, 4 - severe overlap.

	  The 'mc' results vector receives the metric corrections.
	*/

	int proximityCheck( FragmentAtomFuseItem op, 
			   double[] refCoord, /* the main atom coordinate */
			   double d2res, /* the interpolation parameter */
			   WishList WL,
			   BitSet setWFA,
			   BitSet bProx /* atom array only */,
			   BitSet bMism /* atom array only */,
			   double[] mc,
			   debugPrintout dP ){

	    if( dP != null ){
		dP.incLevel("Proximity check invoked");
		dP.printBC("Proximity check");
	    }

	    // With no reference coordinate given, the item's own coordinate is the center.
	    if( refCoord == null ) refCoord = op.coord;

	    if( bProx != null )
		for(int i=0; i<fragmentAtomList.length; i++)
		    bProx.clear(i);

	    if( bMism != null )
		for(int i=0; i<fragmentAtomList.length; i++)
		    bMism.clear(i);

	    if( mc != null){
		if( mc.length < fragmentAtomList.length ) 
		    System.err.println("CONSISTENCY: mc vector too sort.");
		for(int i=0; i<fragmentAtomList.length; i++)
		    mc[i] = 0.0;
	    }

	    int res = 0;

	    if( setWFA == null ){
		setWFA = new BitSet(fragmentAtomList.length);
	    }else{
		for(int i=0; i<fragmentAtomList.length; i++)
		    setWFA.clear(i);
	    }

	    if( dP != null ) dP.printBC("Fill and check metrid set pattern");

	    int WLitems = op.getProcessedWishes();

	    for(int k=0; k<WLitems; k++){
		WishListItem w;
	  
		int WNo = op.getProcessedWish(k);

		if( WNo < 0 ) System.err.println("CONSISTENCY: WN<0 in proximity check.");

		w = WL.getWish( WNo );
	  
		if( w == null ) System.err.println("CONSISTENCY: w == null in proximity check.");
      
		int A = w.getTargetAtom();

		if( A < 0 || A >= atomToFragmentA.length )
		    System.err.println("CONSISTENCY: target atom out of range.");  

		int t = atomToFragmentA[A];

		if( t < 0 ) System.err.println("CONSISTENCY: target atom is not in the fragment!");

		// Marks the fragment atom as wish-bound, which excludes it from the proximity loop below.
		// A caller-supplied setWFA is cleared first and returns this pattern.
		setWFA.set( t );
		double Mreq = getDistanceM( w, op.getChoice(k), op );

		double mpr = d2res + V.dotUsingMetric( V.minus( getAtomCoord( A, op ),
							 refCoord),
					       op.base.getM() );

		if( mc!= null ) mc[t] = Mreq - mpr;

		// A wish counts as met when required and present metric agree within 0.0001. mc then holds
		// the signed difference Mreq - mpr for that fragment atom.
		if( Math.abs(Mreq - mpr) > 0.0001 ){
		    // wish mismatch
		    res |= 2;
		    if( bMism != null ) bMism.set(t);
		}

		if( dP != null ){
		    dP.Tstart();
		    dP.Trow(); dP.TprintBC( 3, "Processed wish:" );
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("#");
		    dP.Tprint(""+k);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Target atom");
		    dP.Tprint(""+A);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Fragment atom");
		    dP.Tprint(""+t);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Mreq");
		    dP.Tprint(""+Mreq);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Mpres");
		    dP.Tprint(""+mpr);
		    dP.Tstop();
		    dP.println("");
		}
	    }


	    if( dP != null ){
		dP.printBC("Check proximity");
	    }

	    for(int i=0; i<fragmentAtomList.length; i++){
		if( !setWFA.get(i) ){
		    double astate = V.dotUsingMetric( V.minus( getAtomCoord( fragmentAtomList[i], op ),
							     refCoord),
						  op.base.getM() ) + d2res;

		    // Only fragment atoms not targeted by a processed wish reach this test. Example:
		    // astate 1.5 against the 2.0 threshold sets bit 1 and a correction of 0.5.
		    if(astate < OPT_CP_MINMET){
			// atom too close
			res |= 1;
			if(mc != null) mc[i] = OPT_CP_MINMET - astate;
			if( bProx != null ) bProx.set(i);
	    
			// a severe overlap is only possible for an atom
			// that is already too close, so it is checked here

			if( astate < 0.0001 )
			    res |= 4;
		    }
		}
	    }
    
	    if( dP != null ){
		dP.decLevel();
	    }
    
	    return res;
	}

	public FragmentAtomFuseStore( FragmentStore FS,
				      FuseCommandSequence SEQ,
				      WishList WL,
				      int atom, int cNo, int MAXV ){
	    nodes = new myList( MAXV );
	    finals = new myList( MAXV );
	    frags = FS;
	    seq = SEQ;
	    wl = WL;
	    atomNo = atom;
	    fragNo = cNo;
	    maxVariants = MAXV;

	    fragmentAtomList = seq.getAtomsForCommand( fragNo );
	    atomToFragmentA = seq.getAtomsToFragAtomsTable( fragmentAtomList );
	    // The conformer count is taken from the first fragment atom. An empty atom list leaves it
	    // at 0, so initStore adds no nodes.
	    if( fragmentAtomList.length > 0 )
		conformers = frags.confs[fragmentAtomList[0]];
	}	


	void initStore(){
	    for(int i=0; i<conformers; i++){
		FragmentAtomFuseItem f = new FragmentAtomFuseItem( i, wl.getSize() );
		nodes.add( f );
		// storeID is the item's index in 'nodes', which finalizeAtom receives.
		f.storeID = nodes.items - 1;
	    }
	}

	int[] getFinalCoordArrayAtoms(){
	    if( finalCoordArrayAtoms != null )
		return finalCoordArrayAtoms;

	    // Row order is the fragment atoms followed by atomNo, which matches getFinalCoordArray.
	    // The array is built once and cached.
	    int[] r = new int[ fragmentAtomList.length + 1 ];

	    for(int i=0; i<r.length - 1; i++)
		r[i] = fragmentAtomList[i];
	    r[ r.length - 1 ] = atomNo;
	    return finalCoordArrayAtoms = r;
	}

	void fillMoleculeFragmentCoordinates( FragmentAtomFinalItem fi, int direction, myMolecule M){
	    int[] as = getFinalCoordArrayAtoms();

	    for(int i=0; i<as.length; i++){
		int p = atomToFragmentA[as[i]];

		double[] ac = null;

		// Atoms with no fragment index are placed from the final atom coordinate.
		if( p < 0 ){
		    ac = getFinalAtomCoord( fi, direction );
		}else{
		    ac = getFinalFragmentCoord( fi, direction, p );
		}

		// At most three components are copied, and missing ones are zero-filled. Example: a 2D
		// coordinate becomes (x, y, 0), and a 4D one loses its fourth component.
		for(int d=0; d<3 && d<ac.length; d++)
		    M.coord[i][d] = ac[d];
		for(int d=ac.length; d < 3; d++)
		    M.coord[i][d] = 0.0;
	    }
	}

	double[][] getFinalCoordArray( FragmentAtomFinalItem fi, int direction){
	    double[][] ca = new double[ fragmentAtomList.length + 1 ][getFinalAtomDim(fi)];

	    for(int i=0; i<fragmentAtomList.length; i++)
	    V.copyV( ca[i], getFinalFragmentCoord( fi, direction, i ) );

	    V.copyV( ca[ ca.length - 1 ], getFinalAtomCoord( fi, direction ) );

	    return ca;
	}

	double[][] getFinalCoordArray3D( FragmentAtomFinalItem fi, int direction){
	    double[][] ca = new double[ fragmentAtomList.length + 1 ][3];

	    for(int i=0; i<fragmentAtomList.length; i++)
	    V.copyV( ca[i], getFinalFragmentCoord( fi, direction, i ) );

	    double[] x = getFinalAtomCoord( fi, direction );

	    if( x.length != 3 ) System.err.println("Non3D structure"); 
	    V.copyV( ca[ ca.length - 1 ], x );

	    return ca;
	}

	double getFinalMetridSum( FragmentAtomFinalItem fi, int direction ){
	    double[] FM = getFinalMetric( fi );
	    double[][] ca = getFinalCoordArray( fi, direction );

	    double sum = 0.0;
 
	    // Each unordered pair is summed once. Example: three fragment atoms plus the placed atom
	    // give 4 points and 6 pairs.
	    for(int i=0; i<ca.length; i++)
		for(int j=i+1; j<ca.length; j++)
		    sum += V.dotUsingMetric(
					    V.minus(ca[i],ca[j]), FM);

	    return sum;
	}

	int getFinalSize(){ return finals.size(); }
	int getSize(){ return nodes.size(); }

	FragmentAtomFinalItem getFinal( int c ){
	    return (FragmentAtomFinalItem)finals.get(c);
	}

	FragmentAtomFinalItem getLastFinal(){
	    return  getFinal( getFinalSize() - 1 );
	}

	public int getFuseSystemRealDim( FragmentAtomFuseItem fi ){
	    int sdim = -1;
	    // Index -1 stands for the item's own coordinates, and the rest are the fragment atoms. The
	    // result is one more than the highest index of a nonzero component. Example: (1,2,0) and
	    // (0,0,0) give 2, and all-zero input gives 1.
	    for(int i=-1; i<fragmentAtomList.length; i++){
		double[] av = null;
		if( i == -1 ){
		    av = fi.getCoordinates();
		}else av = frags.getCoordinate( fi.confNo, fragmentAtomList[i] );
		int fs = 0;
		for(int d=0; d<av.length; d++){if( av[d] != 0 ) fs = d;}
		if( fs > sdim ) sdim = fs;
	    }
	    return sdim + 1;
	}

	// final item states: 1 constant, 2 fitted, 3 and 4 extra dimensions
	// (4 mirrored for direction 1), 5 optimized coordinates
	double[] getFinalAtomCoord( FragmentAtomFinalItem ffi, int direction ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
		return fi.getCoordinates();

	    case 2:
		return V.plus( fi.getCoordinates(),
			       ffi.orthoBase.linearCombine( ffi.orthoC.getV( direction )));

	    case 3:
	    case 4: {
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = fi.getCoordinates();
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) *
			ffi.extraAtomC[k];

		return av;
	    }
	    case 5:{
		// In state 5 the last optimized row belongs to the placed atom. Fragment atom p reads row
		// p.
		return ffi.optimizedC[ ffi.optimizedC.length - 1 ];
	    }
	    // An unknown state yields null here, and -1 from getFinalAtomDim.
	    default:
		return null;
	    }
	}

	int getFinalAtomDim( FragmentAtomFinalItem ffi ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:
		return fi.dim;

	    case 3:
	    case 4:
		return fi.dim + ffi.extrac.d;

	    case 5:
		return ffi.optimizedM.length;

	    default:
		return -1;
	    }
	}

	double[] getFinalFragmentCoord( FragmentAtomFinalItem ffi, int direction, int p ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:
		return frags.getCoordinate( fi.confNo, fragmentAtomList[p]);

	    case 3:
	    case 4:{
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = frags.coords[ fi.confNo ].getV( fragmentAtomList[p]);
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) *  
			ffi.extrac.getV(p,k);

		return av;
	    }
      
	    case 5:
		return ffi.optimizedC[ p ];
	    default:
		return null;
	    }
	}

	/**
	 * Same as the overload above, but the base components come from CR instead of the stored
	 * conformer. They are cut to fi.dim.
	 */
	double[] getFinalFragmentCoord( FragmentAtomFinalItem ffi, 
					int direction, 
					int p, 
					multiDim CR ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:{
		double[] av = new double[ fi.dim ];
		double[] rv = CR.getV( p );
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
		return av;
	    }
      
	    case 3:
	    case 4:{
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = CR.getV( p );
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) * 
			ffi.extrac.getV(p,k);

		return av;
	    }
      
	    case 5:
		return ffi.optimizedC[ p ];
	    default:
		return null;
	    }
	}

        double[] getFinalMetric(FragmentAtomFinalItem fa){
            FragmentAtomFuseItem qf = get(fa.no);
            switch (fa.state) {
                case 1:
                case 2:
                    return qf.base.getM();
                case 3:
                // Metric length is the base dimension plus the final item's extra dimensions.
                // States other than 1 to 5 yield null.
                case 4:{
                    // base metric extended by the extra dimensions of the final item
                    double[] mm = new double[qf.dim + fa.extrac.d];
                    double[] bs = qf.base.getM();
                    for (int i = 0; i < qf.dim; i++)
                        mm[i] = bs[i];
                    for (int i = 0; i < fa.extrac.d; i++)
                        mm[qf.dim+i] = fa.extrac.getM(i);
                    return mm;
                }
                case 5:
                    return fa.optimizedM;
            }
            return null;
        }

        FragmentAtomFuseItem get(int i){
            return (FragmentAtomFuseItem) nodes.get(i);
        }

        public static void mPlace1D(double basis, int nn, double[] dd,multiDim nrmv,double[] extr){
            nrmv.n = nn;
            nrmv.d = 1;
            if (basis>0){
                nrmv.putM(0,+1);
            }else{
                nrmv.putM(0,-1);
            }
            // Every vector entry gets the same value and extr[0] is shifted by it. Example: basis
            // = 4, nn = 1 gives val = -1, extr[0] = 1. A basis of zero or below gets metric sign
            // -1.
            double val = -1/(1+(double)nn)*Math.sqrt(Math.abs(basis));
            extr[0] = (+Math.sqrt(Math.abs(basis)))+val;
            for (int i = 0; i < nn; i++)
                nrmv.putV(i, 0, val);
        }

        /*
         * Methods for placing base fragment in 2D
         */
        public static void mPlace2D(double basis, int nn, double[] dd,multiDim nrmv,double[] extr){
            nrmv.n = nn;
            nrmv.d = 2;
            // The two dimensions carry opposite metric signs, one positive and one negative.
            nrmv.putM(0,+1);
            nrmv.putM(1,-1);

            // With a near-zero basis the other branch would divide dd by 4*basis/(4s), which tends
            // to zero, so here the scale comes from dd alone. Example: dd = {4}, basis 0 gives n =
            // 16, s = 1, extr = {1, 1} and vector entries -1 and +1.
            if (Math.abs(basis)<1.e-4) {
                double n = 0;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i];
                    n += tmp*tmp;
                }
                double s = Math.sqrt(Math.sqrt(n))/2.;
                double bnm2s = (basis/(4*s));
                extr[0] = s+bnm2s;
                extr[1] = s-bnm2s;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i]/(4*s);
                    nrmv.putV(i, 0, -tmp);
                    nrmv.putV(i, 1, +tmp);
                }
            }else {
                // Example: basis = 1, dd = {5} gives n = 16, s = 1, bnm2s = 0.25, extr = {1.25,
                // -0.75} and vector entries -5 and +5.
                double n = 0;
                for (int i = 0; i < nn; i++)
                    n += (dd[i] - basis)*(dd[i] - basis);
                double s = Math.sqrt(Math.sqrt(n/16.));
                double bnm2s = (basis/(4*s));

                extr[0] = bnm2s+s;
                extr[1] = bnm2s-s;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i]/(4*bnm2s);
                    nrmv.putV(i, 0, -tmp);
                    nrmv.putV(i, 1, +tmp);
                }
            }
        }

        void writeFusingConformer(String ofFstream,FragmentAtomFuseItem fu,double[] xW,int[] ht){
            int molConfNo = -1;

            try {
                Molecule m  = new Molecule();
                seq.mol.originalM.clonecopy(m);

                // drop bonds to atoms outside the fragment and the fused atom
                for (int i = m.getBondCount()-1;i >= 0;i--){
                    int a1 = m.indexOf(m.getBond(i).getAtom1());
                    int a2 = m.indexOf(m.getBond(i).getAtom2());
                    if (
                            ((a1 != atomNo) && (atomToFragmentA[a1] == -1)) ||
                            ((a2 != atomNo) && (atomToFragmentA[a2] == -1))
                       )
                        m.removeEdge(m.getBond(i));
                }

                // The file is opened for appending, so repeated calls collect several molecules in
                // one file.
                PrintStream ps = new PrintStream(new FileOutputStream(ofFstream,true));
                double[] firstFragmentAtom = frags.getCoordinate(fu.confNo,fragmentAtomList[0]);
                double X0 = firstFragmentAtom[0];
                double Y0 = (firstFragmentAtom.length > 1) ? firstFragmentAtom[1] : 0;
                double Z0 = (firstFragmentAtom.length > 2) ? firstFragmentAtom[2] : 0;
                // Atoms outside the fragment are all placed on the first fragment atom, so they do
                // not stretch the view. Missing Y or Z components become 0.
                for (int i = 0; i < seq.mol.a; i++) {
                    MolAtom ma = m.getAtom(i);
                    if (((i != atomNo) && (atomToFragmentA[i] == -1))){
                        ma.setX(X0);
                        ma.setY(Y0);
                        ma.setZ(Z0);
                    }else{
                        double[] C = null;
                        // When ht maps an atom, its coordinates are the three consecutive values
                        // of xW starting at ht[i]. Otherwise the fused atom comes from fu and the
                        // others from conformer fu.confNo.
                        if ((ht != null) && (ht[i] != -1)){
                            C = new double[3];
                            C[0] = xW[ht[i]];
                            C[1] = xW[ht[i]+1];
                            C[2] = xW[ht[i]+2];
                        }else{
                            C = (i == atomNo) ? fu.getCoordinates() : frags.getCoordinate(fu.confNo,i);
                        }
                        ma.setX(C[0]);
                        ma.setY((C.length > 1) ? C[1] : 0);
                        ma.setZ((C.length > 2) ? C[2] : 0);
                    }
                }
                m.setDim(3);
                ps.print(m.toFormat("mol"));
            } catch (Exception ex) {
            }
        }

        public void writeFusingConformerApplet(debugPrintout dbg,FragmentAtomFuseItem fu,String name,String nn,String title,double[] xW,int[] ht,MolAppletRecorder mar){
            int cols = 1;
            int mols = 1;
            int visibleRows = 1;
            int rows = 1;

            if (name == null) name = getNewStringID();

            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_" + name + "( ){\n");
            // The window and the applet are sized at 300 pixels per cell plus a margin. One cell
            // gives a 350 by 420 window and a 322 by 342 applet.
            dbg.print("    MyExample=window.open(\"" + name + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," + "width=" + (300 * cols + 50) + "," + "height=" + ((300 * visibleRows + 120)) + "\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
            dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\"Show fusing atom\" OnClick=\"NewWindow_" + name + "()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML dbgHTML = new debugPrintHTML("DEBUG/" + name + ".html");
            dbgHTML.print("<CENTER>" + title + "</CENTER><BR>");
            dbgHTML.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH=" + (300 * cols + 22) + " HEIGHT=" + (300 * visibleRows + 42) + ">\n");
            dbgHTML.print("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            dbgHTML.print("<param NAME=\"border\" VALUE=\"1\">\n");
            dbgHTML.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            dbgHTML.print("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            dbgHTML.print("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            dbgHTML.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            dbgHTML.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            dbgHTML.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            dbgHTML.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            dbgHTML.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            String molNN = name + "_conf.mol";
            // The molecule file is named relative to the HTML page, and both are written under
            // DEBUG.
            writeFusingConformer("DEBUG/" + molNN,fu,xW,ht);
            String act_title = "D: " + fu.dim + " Mres=" + fu.d2res + " Ready: " + fu.getReady();
            if (mar != null) mar.add(molNN,nn,act_title);
            dbgHTML.print("<param NAME=\"cell0\" VALUE=\"|" + molNN + "|" + act_title + "\">\n");
            if (nn != null)
                dbgHTML.print("<param NAME=\"selection0\" VALUE=\"" + nn + "\">\n");
            dbgHTML.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            dbgHTML.print("</applet></CENTER>\n");
            dbgHTML.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            dbgHTML.close();
        }

        int writeConformer(String ofFstream,FragmentAtomFinalItem fu,int selIndex){
            int molConfNo = -1;
            try {
                Molecule m  = new Molecule();
                seq.mol.originalM.clonecopy(m);

                // drop bonds to atoms outside the fragment and the fused atom
                for (int i = m.getBondCount()-1;i >= 0;i--){
                    int a1 = m.indexOf(m.getBond(i).getAtom1());
                    int a2 = m.indexOf(m.getBond(i).getAtom2());
                    if (
                            ((a1 != atomNo) && (atomToFragmentA[a1] == -1)) ||
                            ((a2 != atomNo) && (atomToFragmentA[a2] == -1))
                       )
                        m.removeEdge(m.getBond(i));
                }


                PrintStream ps = new PrintStream(new FileOutputStream(ofFstream,true));
                double[] firstFragmentAtom = getFinalFragmentCoord(fu,selIndex,0);
                double X0 = firstFragmentAtom[0];
                double Y0 = (firstFragmentAtom.length > 1) ? firstFragmentAtom[1] : 0;
                double Z0 = (firstFragmentAtom.length > 2) ? firstFragmentAtom[2] : 0;
                for (int i = 0; i < seq.mol.a; i++) {
                    MolAtom ma = m.getAtom(i);
                    if (((i != atomNo) && (atomToFragmentA[i] == -1))){
                        ma.setX(X0);
                        ma.setY(Y0);
                        ma.setZ(Z0);
                    }else{
                        // atomToFragmentA gives the atom's position in the fragment list, and
                        // position 0 supplies the anchor used above.
                        double[] C = (i == atomNo) ? getFinalAtomCoord(fu,selIndex) : getFinalFragmentCoord(fu,selIndex,atomToFragmentA[i]);
                        ma.setX(C[0]);
                        ma.setY((C.length > 1) ? C[1] : 0);
                        ma.setZ((C.length > 2) ? C[2] : 0);
                    }
                }

                m.setDim(3);
                ps.print(m.toFormat("mol"));
                // Stays -1 when writing fails at any point, because every exception is caught.
                molConfNo = getFinalAtomDim(fu);
            } catch (Exception ex) {
            }
            return molConfNo;
        }

        /**
         * The conformer of the fuse item this final was derived from.
         */
        public int getTargetConfNo(FragmentAtomFinalItem fai){ return get(fai.no).confNo; }

        public void writeFinalConformersApplet(debugPrintout dbg,String nn,String title){
            writeFinalConformersApplet(dbg,null,nn,title);
        }

        public void writeFinalConformersApplet(debugPrintout dbg,String name,String nn,String title){
            int cols = 3;
            int mols = 0;
            for (int s = 0; s < getFinalSize(); s++)
                mols += getFinal(s).getSelections();
            int visibleRows = 2;
            // Cells are laid out at most 3 per row and at most 2 rows are shown. Example: 7
            // molecules give rows = 3, visibleRows = 2 and a 950 by 720 window. With no
            // selections, rows, cols and visibleRows all become 0.
            int rows = ((mols%cols) == 0) ? mols/cols : (mols/cols)+1;
            if (rows < visibleRows) visibleRows = rows;
            if (mols < cols) cols = mols;
            if (name == null) name = getNewStringID();
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_" + name + "( ){\n");
            dbg.print("    MyExample=window.open(\"" + name + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," + "width=" + (300 * cols + 50) + "," + "height=" + ((300 * visibleRows + 120)) + "\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
            dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\"Show finals\" OnClick=\"NewWindow_" + name + "()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML dbgHTML = new debugPrintHTML("DEBUG/" + name + ".html");
            dbgHTML.print("<CENTER>" + title + "</CENTER><BR>");
            dbgHTML.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH=" + (300 * cols + 22) + " HEIGHT=" + (300 * visibleRows + 42) + ">\n");
            dbgHTML.print("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            dbgHTML.print("<param NAME=\"border\" VALUE=\"1\">\n");
            dbgHTML.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            dbgHTML.print("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            dbgHTML.print("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            dbgHTML.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            dbgHTML.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            dbgHTML.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            dbgHTML.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            dbgHTML.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

            // The cell index runs on across all finals, matching the total counted into mols
            // above.
            int index = 0;
            for (int s = 0; s < getFinalSize(); s++) {
                FragmentAtomFinalItem fai = getFinal(s);
                for (int j = 0; j < fai.getSelections(); j++) {
                    String molNN = name + "_conf" + index + ".mol";
                    int dim = writeConformer("DEBUG/" + molNN,fai,j);
                    String act_title = "Fin#: " + s + " c: " + j + " D=" + dim + " targ.conf.: " + getTargetConfNo(fai);
                    dbgHTML.print("<param NAME=\"cell" + index + "\" VALUE=\"|" + molNN + "|" + act_title + "\">\n");
                    if (nn != null)
                        dbgHTML.print("<param NAME=\"selection" + index + "\" VALUE=\"" + nn + "\">\n");
                    index++;
                }
            }

            dbgHTML.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            dbgHTML.print("</applet></CENTER>\n");
            dbgHTML.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            dbgHTML.close();
        }


        /**
         * Marks the fuse item ready and appends the final. The final's position in finals is the
         * index later passed in fa to mergeFinalAtoms.
         */
        FragmentAtomFinalItem finalizeAtom(int no){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no);
            finals.add(  ee);
            return ee;
        }

        FragmentAtomFinalItem finalizeAtom(int no,multiDim selection,double[] extr,boolean analytic){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no,selection,extr,analytic);
            finals.add(  ee);
            return ee;
        }

        FragmentAtomFinalItem finalizeAtom(int no,multiDim selection,multiDim extrman){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no,selection,extrman);
            finals.add(  ee);
            return ee;
        }

        void mergeFinalAtoms(int selections,int[] fa,int[] sa,double[] ene,debugPrintout dbg){
            //each position 0..selection-1
            //fa[i] is the final atom generating i
            if (dbg != null){
                dbg.incLevel("Merging finals");
                dbg.Tstart();
                dbg.Trow();dbg.TprintBC(1 + selections,"Parameters:");
                dbg.Trow();dbg.TprintB("New conformer count:");dbg.Tprint(selections,"" + selections);
                dbg.Trow();dbg.TprintB("Conformer:");for (int i = 0; i < selections; i++) dbg.TprintBC("" + i);
                dbg.Trow();dbg.TprintB("Finalized atom:");for (int i = 0; i < selections; i++) dbg.Tprint("" + fa[i]);
                dbg.Trow();dbg.TprintB("Choice:");for (int i = 0; i < selections; i++) dbg.Tprint("" + sa[i]);
                dbg.Trow();dbg.TprintB("Denergy:");for (int i = 0; i < selections; i++) dbg.Tprint("" + ((ene == null) ? "N/A" : debugPrintout.formatNumber(ene[i])));
                dbg.Tstop();
            }

            // The shortest of fa, sa and selections decides how many new conformers are built, so
            // longer arrays are silently cut. frags.coords must already hold at least this many
            // entries.
            int finalSelections = Math.min(fa.length,Math.min(sa.length, selections));

            // Energies are replaced only when given; with ene null the previous frags.denergy is
            // left as it was.
            if (ene != null) {
                frags.denergy = new double[finalSelections];
                for (int i = 0; i < finalSelections;i++)
                    frags.denergy[i] = ene[i];
            }

            // Snapshot every old conformer's fragment coordinates before any are overwritten. New
            // conformer ncn is written into frags.coords[ncn], which may be the same slot a later
            // ncn still reads as its source conformer; reading from mm keeps each source intact.
            // The old conformer count is taken from the first fragment atom.
            int totalSelections = frags.confs[fragmentAtomList[0]];
            multiDim mm[] = new multiDim[totalSelections];
            int dims[] = new int[totalSelections];
            for (int i = 0; i < mm.length; i++) {
                dims[i] = frags.dims[i][fragmentAtomList[0]];
                mm[i] = new multiDim(fragmentAtomList.length,frags.dims[i][fragmentAtomList[0]]);
                for (int j = 0; j < fragmentAtomList.length; j++) {
                    mm[i].putV(j,frags.getCoordinate(i,fragmentAtomList[j]));
                    // A mismatch is only reported. Coordinates are still copied using the first
                    // atom's dimension.
                    if (dims[i] != frags.dims[i][fragmentAtomList[j]]){
                        System.err.println("CONSISTENCY: merge dimensionality incosistence");
                    }
                }
            }

            for (int ncn = 0; ncn < finalSelections; ncn++) {
                if (dbg != null){
                    dbg.printHR();
                    dbg.println("Place new conformer # " + ncn);
                }

                // fa[ncn] is an index into finals and sa[ncn] a selection within that final, so
                // the order in which finalizeAtom appended items fixes what these indices mean.
                FragmentAtomFinalItem fai= getFinal(fa[ncn]);
                int selectedOldConformer =  get(fai.no).confNo;
                multiDim mmt = mm[selectedOldConformer];

                multiDim nco = frags.coords[ncn];

                int oldDims = dims[selectedOldConformer];
                int newDims = getFinalAtomDim(fai);

                if (dbg != null){
                    dbg.println("Old target dimensionality " + (oldDims));
                    dbg.println("New dimensionality " + (newDims));
                    dbg.println("Atom under place " + (atomNo));
                }

                //fa[ncn] selects the final item placing atomNo in the new conformer
                nco.putV(atomNo,getFinalAtomCoord(fai,sa[ncn]));
                frags.dims[ncn][atomNo] = newDims;
                frags.confs[atomNo] = finalSelections;

                double[] extra = getFinalMetric(fai);

                if (dbg != null){
                    dbg.println("Final metric:");
                    dbg.printVector(extra);
                }

                // Only the first newDims metric and coordinate components are written, so extra
                // must hold at least newDims values.
                for (int i = 0; i < newDims; i++)
                    frags.setMetric(ncn,atomNo,i,extra[i]);
                for (int i = 0; i < fragmentAtomList.length; i++) {
                    double[] full = getFinalFragmentCoord(fai,sa[ncn],i,mmt);
                    for (int j = 0; j < newDims; j++){
                        nco.putV(fragmentAtomList[i],j,full[j]);
                        frags.setMetric(ncn,fragmentAtomList[i],j,extra[j]);
                    }
                    frags.dims[ncn][fragmentAtomList[i]] = newDims;
                    frags.confs[fragmentAtomList[i]] = finalSelections;
                }
            }
            if (dbg != null){
                dbg.decLevel();
            }
        }

        public static class FinalDescriptorArray{
            FinalDescriptor[] fda = null;
            int valids = -1;
            
            /**
             * afa, final_sela and denergy_selection are parallel and must each hold at least
             * selection entries. A null energy array gives -1 for every entry.
             */
            public FinalDescriptorArray(int selection,int[] afa,int[] final_sela,int[] denergy_selection){
                fda = new FinalDescriptor[selection];
                for (int ii = 0; ii < selection; ii++)
                    fda[ii] = new FinalDescriptor(afa[ii],final_sela[ii],(denergy_selection == null) ? -1 : denergy_selection[ii]);
                valids = selection;

            }
            
            /**
             * One descriptor for each selection of each final, in final order and then selection
             * order, all with energy index -1.
             */
            public FinalDescriptorArray(FragmentAtomFuseStore ffas){
                int finalCount = 0;
                for (int i = 0; i < ffas.getFinalSize(); i++) finalCount += ffas.getFinal(i).getSelections();
                int fdaPtr = 0;
                fda = new FinalDescriptor[finalCount];
                for (int i = 0; i < ffas.getFinalSize(); i++){
                    for (int j = 0; j < ffas.getFinal(i).getSelections(); j++){
                        fda[fdaPtr++] = new FinalDescriptor(i,j,-1);
                    }
                }
                valids = fdaPtr;
            }

			/**
			 * Compares each dihedral around every mapped center pair in coords against the same
			 * dihedral in old_xy, in degrees; any deviation above 20 fails the whole check.
			 */
			boolean checkDihedrals(double [][] coords, double [][] old_xy, int [][] mapping, int [][] neighb, debugPrintout printout) {
				int a1, a2, ccenter1,ccenter2;
				int i,j;
				double cfi1, cfi2,cdfi;

				for (i = 0; i < mapping.length; i++) {
					ccenter1 = mapping[0][i];
					ccenter2 = mapping[1][i];
					for (j = 0; j < neighb[ccenter1].length; j++) {
						a1 = neighb[ccenter1][j];
						for (a2 = 0; a2 < neighb[ccenter2].length; a2++) {
							int b1 = neighb[ccenter2][a2];
							// When the same atom neighbors both centers, the four points would not
							// define a dihedral, so the pair is skipped.
							if (a1==b1) {
								continue;
							}
							cfi1 = WishListItem.calcDihedralAngle(coords[a1], coords[ccenter1], coords[ccenter2], coords[b1]);
							cfi2 = WishListItem.calcDihedralAngle(old_xy[a1], old_xy[ccenter1], old_xy[ccenter2], old_xy[b1]);
							cdfi = cfi1-cfi2;
							// Wraps the difference into -180..180, so 170 and -175 give 345, which
							// becomes -15.
							while(cdfi>180) {
								cdfi -= 360;
							}
							while(cdfi<-180) {
								cdfi += 360;
							}
							if (cdfi > 20) {
								if (printout != null) {
									if (printout.willPrint) {
										printout.println("Failed dihedral: " + a1 + "-" + ccenter1 + "-" + ccenter2 + "-" + b1 + " fi1: " + cfi1 + " fi2: " + cfi2 + " dfi " + cdfi);
									}
								}
								return false;
							}
						}
					}
				}
				return true;
			}
			/**
			 * Leaves a null gap; compactRemoveds must run before fda is read up to valids again.
			 */
			void removeStructure(int idx) {
				fda[idx] = null;
			}
			/**
			 * Shifts non-null entries forward in order and sets valids to their count, so
			 * [A,null,B] with valids 3 becomes [A,B,null] with valids 2.
			 */
			void compactRemoveds() {
				int set=0,scan=0;
				while (scan < valids) {
					while(set < valids) {
						if (fda[set] == null) {
							break;
						}else{
							set++;
						}
					}
					scan = set;
					while(scan < valids) {
						if (fda[scan] != null) {
							break;
						}else{
							scan++;
						}
					}
					if (scan < valids) {
						fda[set] = fda[scan];
						fda[scan] = null;
					}
				}
				valids = set;
			}


			boolean isDistancesOK(double ax[], double bx[], double ay[], double by[], boolean veryShort,StringBuffer errbuf) {
				double dax = ax[0] - bx[0];
				double day = ax[1] - bx[1];
				double daz = ax[2] - bx[2];

				double da = Math.sqrt(dax*dax + day*day + daz*daz);

				dax = ay[0] - by[0];
				day = ay[1] - by[1];
				daz = ay[2] - by[2];

				double db = Math.sqrt(dax*dax + day*day + daz*daz);

				// With veryShort set, only pairs where at least one distance is under 4 are
				// checked.
				if (!veryShort || da < 4 || db < 4) {
					double dadb = Math.abs(da-db);
					// Relative deviation in parts per thousand, so 20 means 2%: 1.50 vs 1.54 gives
					// about 26 and fails.
					dadb = 1000 * dadb / Math.max(da,db);
					if (dadb > 20) {
						if (errbuf != null) {
							errbuf.append("da:"+debugPrintout.formatNumber(da)+" db:"+debugPrintout.formatNumber(db)+" dev: "+debugPrintout.formatNumber(dadb));
						}
						return false;
					}
				}
				return true;
			}
			/**
			 * Expects at least four points; the first two loops compare squared lengths, which
			 * avoids square roots.
			 */
			public static boolean findBigTetrahedron(double c1[][],IntegerBuffer x1, IntegerBuffer x2, IntegerBuffer x3, IntegerBuffer x4) {
				int i,j;
				int top1 = 0, top2 = 0;
				double diffa,maxdiff;

				// the two points farthest from each other
				maxdiff = -1;
				for (i = 0; i < c1.length; i++) {
					for (j = i+1; j < c1.length; j++) {
						diffa = V.dot(V.minus(c1[i], c1[j]));
						if (diffa > maxdiff) {
							maxdiff = diffa;
							top1 = i;
							top2 = j;
						}
					}
				}
				x1.v = top1;
				x2.v = top2;

				double topc[] = c1[top1];
				double topcv[] = V.minus(c1[top2], topc);
				double base[] = V.dot(1/Math.sqrt(V.dot(topcv)), topcv);

				// the third point: the one farthest from the line of the first two
				int topcent3 = -1;
				maxdiff = -1;
				double plane[] = null;
				for (i = 0; i < c1.length; i++) {
					if (i == top1 || i == top2) {
						continue;
					}
					double topc2[] = V.minus(c1[i], topc);

					// Squared distance from the line: the squared length minus the squared
					// projection onto the unit base.
					diffa = V.dot(topc2) - Clean3D.sqr(V.dot(base, topc2));

					if (diffa > maxdiff) {
						maxdiff = diffa;
						topcent3 = i;
						plane = topc2;
					}
				}
				x3.v = topcent3;

				// the fourth point: the direction most out of the plane of the first three
				double normal[] = V.vectProd(topcv, plane);
				normal = V.dot(1/Math.sqrt(V.dot(normal)), normal);

				int topcent4 = -1;
				// Starting at 0 leaves topcent4 at -1 when every remaining point lies in the
				// plane.
				maxdiff = 0;

				for (i = 0; i < c1.length; i++) {
					if (i == top1 || i == top2 || i == topcent3) {
						continue;
					}
					double topc2[] = V.minus(c1[i], topc);

					topc2 = V.dot(1/Math.sqrt(V.dot(topc2)), topc2);
					diffa = Math.abs(V.dot(normal, topc2));

					if (diffa > maxdiff) {
						maxdiff = diffa;
						topcent4 = i;
					}
				}
				x4.v = topcent4;
				// The absolute cosine to the normal must exceed 0.005, so nearly coplanar choices
				// give no usable parity.
				return(0.005 < maxdiff);
			}

			boolean deepCheck(double[][] coords, double[][] old_xy, int[][] mapping, int[][] neighb, boolean verySmall,debugPrintout printout) {
				if (checkDihedrals(coords, old_xy, mapping, neighb,printout) == false) {
					if (printout != null) {
						if (printout.willPrint) {
							printout.println("Dihedrals failed.");
						}
					}
					return false;
				}

				IntegerBuffer tt1 = new IntegerBuffer();
				IntegerBuffer tt2 = new IntegerBuffer();
				IntegerBuffer tt3 = new IntegerBuffer();
				IntegerBuffer tt4 = new IntegerBuffer();

				if (findBigTetrahedron(coords,tt1,tt2,tt3,tt4)) {
					double p1 = WishListItem.calcGeneralParity(coords[tt1.v], coords[tt2.v], coords[tt3.v], coords[tt4.v]);
					double p2 = WishListItem.calcGeneralParity(old_xy[tt1.v], old_xy[tt2.v], old_xy[tt3.v], old_xy[tt4.v]);
					if (printout != null) {
						if (printout.willPrint) {
							printout.println("The big tetrahedron: " + tt1.v+ " " +tt2.v+ " " +tt3.v+ " " +tt4.v);
							printout.println("General parities: " + p1 + " " +p2);
						}
					}
					// Opposite signs mean the two geometries are mirror images; near-zero products
					// still pass.
					if (p1*p2 < -0.1) {
						return false;
					}
				}

				for (int i = 1; i < coords.length; i++) {
					for (int j = 0; j < i; j++) {
						StringBuffer sb = null;
						if( printout != null ) {
							if (printout.willPrint) {
								sb = new StringBuffer();
							}
						}
						if (isDistancesOK(coords[i], coords[j], old_xy[i], old_xy[j], verySmall,sb) == false) {
							if (sb!=null) {
								printout.println("Mismatch. a1: " + i + " a2: " + j + " " + sb.toString());
							}
							return false;
						}
					}
				}

				return true;
			}
			public void removeDuplicates(FragmentAtomFuseStore owner,myMolecule molch, debugPrintout printout, String sEOLDOT, boolean verySmall) {
				if (OPT_stoppper_equivalences != null) OPT_stoppper_equivalences.start();
				removeDuplicates_0(owner,molch, printout, sEOLDOT,  verySmall);
				if (OPT_stoppper_equivalences != null) OPT_stoppper_equivalences.stop();
			}
	      
	      public int getn() {
	      	return valids;
	      }
	      
	      /**
	       * Only the first valids entries are read. While valids is still -1, the allocation
	       * throws NegativeArraySizeException, so this needs valids to be set first.
	       */
	      public int[] getSelA() {
	    	 int[] s = new int[valids];
		     for(int i=0;i<valids;i++){
		    	s[i]=fda[i].fn;
		     }
		     return s;
	      }
	      
	      public int[] getSelC() {
	    	 int[] s = new int[valids];
		     for(int i=0;i<valids;i++){
		    	s[i]=fda[i].fs;
		     }
		     return s;
	      }
	      
	      public double[] getDreidingE() {
	    	  double[] d = new double[valids];
	    	  for(int i=0;i<valids;i++){
	    		  d[i]=fda[i].denergy;
	    	  }
	    	  return d;
	      }
	      
	      void swapItems(int a,int b){
	      	FinalDescriptor swap;
	      	swap=fda[a];
	      	fda[a]=fda[b];
	      	fda[b]=swap;
	      }
	      
	      /**
	       * Treats two structures as duplicates when some swap of atoms within the same grinv
	       * group makes their geometry agree. Each structure from index 1 on is compared with
	       * every earlier one, and on a match the later one (ffno) is removed.
	       */
	      void removeDuplicates_0(FragmentAtomFuseStore fafstore, myMolecule molecule, debugPrintout pr, String sourcePath, boolean strict){
	    	  boolean debug = (pr != null && pr.willPrint) ? true:false;
	    	  
	    	  if(debug){
	    	     pr.printBC("Remove duplicate structures");
	    	     pr.incLevel("Set up Grinv groups");
	    	  }
	    		  
	    	  //  Show the fragment (current set)
	    	  if(debug)
	    		  molecule.writeMoleculeApplet(myMolecule.constructMolecule(molecule),pr,null,"Show fragment","msg",null);

	    	  int[] nupdaters = fafstore.getFinalCoordArrayAtoms();
	    	  
	    	  int added;
	    	  int neqgroups = 0;
	    	  // Grinv 'numbers' for the various sets.
	    	  int[] alphaeqgroups = new int[nupdaters.length];
	    	  int[] eqsizes = new int[nupdaters.length];
	    	  
	    	  if(molecule.a!=nupdaters.length)
	    		  System.err.println("Consistency error in removeDuplicates()");
	    	  
	    	  // Group atoms by equal grinv value. When no group matches, j ends equal to the old
	    	  // neqgroups, which is the new group's slot. For example, grinv 5,3,5,7 gives groups
	    	  // 5,3,7 with sizes 2,1,1.
	    	  for(int i=0;i<molecule.a;i++){
	    		  added=0;
	    		  int j;
	    		  for(j=0;j<neqgroups;j++){
	    			  if(alphaeqgroups[j]==molecule.grinv[i]){
	    				  added=1;
	    				  break;
	    			  }
	    		  }
	    		  if(added==1){
	    			  eqsizes[j]++;
	    		  }else{
	    			  neqgroups++;
	    			  eqsizes[j]++;
	    			  alphaeqgroups[j] = molecule.grinv[i];
	    		  }
	    	  }
	    	  
	    	  // Initialize and fill the alpha sets array
	    	  
	    	  int[][]alphaeqgroupsets = new int[neqgroups][];
	    	  
	    	  for(int i=0;i<neqgroups;i++){
	    		  alphaeqgroupsets[i] = new int[eqsizes[i]];
	    		  // Sizes are zeroed here so the next pass can reuse them as fill cursors; they
	    		  // end back at the full sizes.
	    		  eqsizes[i]=0;
	    	  }
	    	  
	    	  for(int i=0;i<molecule.a;i++){
	    		  added=0;
	    		  int j;
	    		  for(j=0;j<neqgroups;j++){
	    			  if(alphaeqgroups[j]==molecule.grinv[i]){
	    				  added=1;
	    				  break;
	    			  }
	    		  }
	    		  if(added==1){
	    			  alphaeqgroupsets[j][eqsizes[j]]=i;
	    			  eqsizes[j]++;
	    		  }else{
	    			  System.err.println("Error in handling grinv groups.");
	    		  }
	    	  }
	    	  
	    	  if(debug){
	    		  pr.printB("Eqgroups before sort");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Group#");
	    		  pr.TprintBC("Atoms in group");

	    		  for(int i=0;i<neqgroups;i++){
	    			  pr.Trow();
	    			  pr.TprintBC(""+i);
	    			  String grs = "";
	    			  for(int j=0;j<eqsizes[i];j++){
	    				  grs+=alphaeqgroupsets[i][j] + " ";
	    			  }
	    			  pr.Tprint(grs);
	    		  }
	    		  pr.Tstop();
	    	  }
	    	  
	    	  // Calculate which atom in which eqgroup
	    	  
	    	  int[] atom2group = new int[molecule.a];
	    	  for(int i=0;i<alphaeqgroupsets.length;i++){
	    		  for(int j=0;j<alphaeqgroupsets[i].length;j++)
	    			  atom2group[alphaeqgroupsets[i][j]]=i;
	    	  }

	    	  // Display the atom-eqgroup relation
	    	  
	    	  if(debug){
	    		  pr.printB("Atom to EQgroup association");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Atom");
	    		  for(int i=0;i<molecule.a;i++)
	    			  pr.TprintC(""+i);
	    		  pr.Trow();
	    		  pr.TprintBC("EQgroup");
	    		  for(int i=0;i<molecule.a;i++)
	    			  pr.TprintC(""+atom2group[i]);
	    	
	    		  pr.Tstop();
	    	  }

	    	  // Calculate relations between eqgroups
	    	  
	    	  // bit 4: direct bond between eqgroups [a-b]
	    	  // bit 2: atoms with a common neighbour [a-c-b]
	    	  // bit 1: neighbours of the two ends of a bond
	    	  int[][]eqgbond=new int[alphaeqgroupsets.length][alphaeqgroupsets.length];
	    	  
	    	  // Direct bonds 
	    	  
	    	  for(int bn=0;bn<molecule.b;bn++){
	    		  int a1=molecule.bat[0][bn];
	    		  int a2=molecule.bat[1][bn];
	    		  int eqg1 = atom2group[a1];
	    		  int eqg2 = atom2group[a2];

	    		  if(eqg1!=eqg2){
	    			  eqgbond[eqg1][eqg2]|=4;
	    			  eqgbond[eqg2][eqg1]|=4;
	    		  }
	    	  }
	    		  
	    	  // Atoms with a common neighbour
	    	  
	    	  for(int a1=0;a1<molecule.a;a1++){
	    		  // Every pair of neighbours of a1 is linked through a1, so the two groups get bit
	    		  // 2.
	    		  for(int i=0;i<molecule.ctab[a1].length;i++){
	    			  int grp1 = atom2group[molecule.ctab[a1][i]];
	    			  for(int j=i+1;j<molecule.ctab[a1].length;j++){
	    				  int grp2 = atom2group[molecule.ctab[a1][j]];
	    				  if(grp1!=grp2){
	    					  eqgbond[grp1][grp2]|=2;
	    					  eqgbond[grp2][grp1]|=2;
	    				  }
	    			  }
	    		  }
	    	  }
	    	  
	    	  // Neighbours of the two ends of a bond
	    	  
	    	  for(int bn=0;bn<molecule.b;bn++){
	    		  int x = molecule.bat[0][bn];
	    		  int y = molecule.bat[1][bn];
	    		  for(int i=0;i<molecule.ctab[x].length;i++){
	    			  int grp1 = atom2group[molecule.ctab[x][i]];
	    			  for(int j=0;j<molecule.ctab[y].length;j++){
	    				  int grp2 = atom2group[molecule.ctab[y][j]];
	    				  if(grp1!=grp2){
	    					  eqgbond[grp1][grp2]|=1;
	    					  eqgbond[grp2][grp1]|=1;
	    				  }
	    			  }
	    		  }
	    	  }
	    	  
	    	  // Display bond data
	    	  if(debug){
	    	     pr.printB("EQgroups bond matrix");
	    	     pr.Tstart();
	    	     pr.Trow();
	    	     pr.TprintBC("");
	    	     for(int i=0;i<alphaeqgroupsets.length;i++)
	    	    	 pr.TprintC(""+i);
	    	    	 for(int i=0;i<alphaeqgroupsets.length;i++){
	    	    		 pr.Trow();
	    	    		 pr.TprintC(""+i);
	    	    		 for(int j=0;j<alphaeqgroupsets.length;j++)
	    	    			 pr.TprintC(""+eqgbond[i][j]);
	    	    	 }
	    	     pr.Tstop();
	    	  }
	    	  
	    	  // Order eqgroups

	    	  int[] grouporder = new int[alphaeqgroupsets.length];
	    	  
	    	  boolean[] orderedflag = new boolean[alphaeqgroupsets.length];

	    	  int ofno=0;

	    	  // Singular groups first
	    	  for(int i=0;i<alphaeqgroupsets.length;i++){
	    		  orderedflag[i]=false;
	    		  if(alphaeqgroupsets[i].length==1){
	    			  orderedflag[i]=true;
	    			  grouporder[ofno++]=i;
	    		  }
	    	  }

	    	  // Add other groups starting from them and connect on bond path

	    	  while(ofno<alphaeqgroupsets.length){

	    		  // bestbrdi starts at -1, so any unordered group with maxcbond 0 still wins.
	    		  // newpri is therefore always set while groups remain. With no singletons, the
	    		  // smallest group is taken first, and ties keep the lowest index.
	    		  int newpri=-1;
	    		  int besteqgsize=9999;
	    		  int bestbrdi=-1;
	    		  for(int i=0;i<alphaeqgroupsets.length;i++)
	    			  if(orderedflag[i]==false){
	    				  // not yet ordered
	    				  int maxcbond=0;

	    				  // check connection:
	    				  for(int j=0;j<ofno;j++){
	    					  if(eqgbond[i][grouporder[j]]>maxcbond)
	    						  maxcbond = eqgbond[i][grouporder[j]];
	    				  }
	    				  int thiseqgsize = alphaeqgroupsets[i].length;
	    				  // Prefer the strongest link to an already ordered group, then the
	    				  // smaller group, so that mismatches are found with the fewest
	    				  // alternatives tried.
	    				  if(maxcbond>bestbrdi||(maxcbond==bestbrdi&&besteqgsize>thiseqgsize)){
	    					  newpri=i;
	    					  bestbrdi=maxcbond;
	    					  besteqgsize=thiseqgsize;
	    				  }
	    			  }
	    		  orderedflag[newpri]=true;
	    		  grouporder[ofno++]=newpri;
	    	  }

	    	  int[][]myaeqgsets=alphaeqgroupsets;
	    	  int[]mysizs=eqsizes;

	    	  int[][]aeqgroupsets = new int[myaeqgsets.length][];
	    	  int[]eqsizs = new int[eqsizes.length];

	    	  for(int i=0;i<aeqgroupsets.length;i++){
	    		  aeqgroupsets[i]=myaeqgsets[grouporder[i]];
	    		  eqsizs[i]=mysizs[grouporder[i]];}

	    	  if(debug){
	    		  pr.printB("Eqgroups after sort");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Group#");
	    		  pr.TprintBC("Atoms in group");

	    		  for(int i=0;i<neqgroups;i++){
	    			  pr.Trow();
	    			  pr.TprintBC(""+i);
	    			  String grs = "";
	    			  for(int j=0;j<eqsizs[i];j++){
	    				  grs+=aeqgroupsets[i][j] + " ";
	    			  }
	    			  pr.Tprint(grs);
	    		  }
	    		  pr.Tstop();
	    		  pr.decLevel();
	    	  }

	    	  // permutation[i][j] is the index within group i of the first structure's atom paired
	    	  // with atom aeqgroupsets[i][j] of the second. The rows are reused and restarted for
	    	  // every compared pair.
	    	  int[][]permutation = new int[neqgroups][];
	    	  for(int i=0;i<neqgroups;i++)
	    		  permutation[i]=new int[eqsizs[i]];

	    	  for(int ffno=1;ffno<valids;ffno++){
	    		  FragmentAtomFinalItem finalItem=null;
	    		  double[][] finalcoords = null;
	    		  for(int ssno=0;ssno<ffno;ssno++){
	    			  if(fda[ffno]!=null&&fda[ssno]!=null){
	    				  // Only structures whose energies differ by less than 10 are compared.
	    				  // Pairs further apart are kept as distinct without any geometric check.
	    				  if(Math.abs(fda[ffno].denergy-fda[ssno].denergy)<10.){
	    					  // The first structure's coordinates are fetched once per ffno and
	    					  // reused for every earlier ssno.
	    					  if(finalItem==null){
	    						  finalItem = fafstore.getFinal(fda[ffno].fn);
	    						  finalcoords = fafstore.getFinalCoordArray3D(finalItem, fda[ffno].fs);
	    					  }
	    					  double[][] finalcoords2= fafstore.getFinalCoordArray3D(fafstore.getFinal(fda[ssno].fn), fda[ssno].fs);
	    					  String newDpath = "Comp: "+ffno+"-"+ssno;
	    					  if(debug)
	    						  pr.incLevel(newDpath);
	    					  int ftrypos=0;
	    					  int strypos=0;
	    					  permutation[ftrypos][strypos]=0;
	    					  // 0: searching, 1: match found, 2: all permutations tried
	    					  int trystatus=0;
	    					  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    						  return; 
	    					  }
	    					  while(trystatus==0){
	    						  // 0: checking, 1: complete permutation accepted, 2: mismatch
	    						  int comparestatus=0;
	    						  while(comparestatus==0){
	    							  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    								  return; 
	    							  }
	    							  if(debug){
	    								  pr.printB("Check permutation at gp="+ftrypos +" gep="+strypos);
	    								  pr.Tstart();
	    								  pr.Trow();
	    								  // Eq. group 
	    								  pr.TprintB("EQgroup #");
	    								  for(int i=0;i<=ftrypos;i++){
	    									  pr.TprintBC((i==ftrypos?strypos+1:permutation[i].length), ""+i);
	    								  }
	    								  // Select 1 from file A
	    								  pr.Trow();
	    								  pr.TprintB("Atom in i");
	    								  for(int i=0;i<=ftrypos;i++){
	    									  for(int j=0;j<(i==ftrypos?strypos+1:permutation[i].length);j++)
	    										  pr.TprintC(""+aeqgroupsets[i][permutation[i][j]]);
	    								  }
	    								  // Different atom from file B
	    								  pr.Trow();
	    								  pr.TprintB("Atom in j");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<(i==ftrypos?strypos+1:permutation[i].length);j++)
	    										  pr.TprintC(""+aeqgroupsets[i][j]);
	    								  }
	    								  pr.Tstop();
	    							  }
	    							  // The new pair being tried, checked against every pair
	    							  // already placed in earlier slots.
	    							  int a1i = aeqgroupsets[ftrypos][permutation[ftrypos][strypos]];
	    							  int a1j = aeqgroupsets[ftrypos][strypos];
	    							  boolean positionOK=true;
	    							  for(int i=0;positionOK&&i<=ftrypos;i++){
	    								  for(int j=0;positionOK&&j<(i==ftrypos?strypos:permutation[i].length);j++){
	    									  int a2i = aeqgroupsets[i][permutation[i][j]];
	    									  int a2j = aeqgroupsets[i][j];
	    									  StringBuffer strb= null;
	    									  if(debug && pr.willPrint)
	    										  strb = new StringBuffer();
	    									  if(!isDistancesOK(finalcoords[a1i],finalcoords[a2i],finalcoords2[a1j],finalcoords2[a2j],strict,strb)){
	    										  positionOK=false;
	    										  if(strb!=null)
	    											  pr.println("Mismatch. a1i: " + a1i + " a2i: " + a2i + " a1j: " + a1j + " a2j: " + a2j + " " + strb.toString());
	    									  }
	    								  }
	    							  }
	    							  if(!positionOK){
	    								  comparestatus=2;
	    								  break;
	    							  }
	    							  // Every slot of every group holds a pair whose distances
	    							  // passed, so the full mapping goes to deepCheck.
	    							  if(ftrypos==permutation.length-1&&strypos==permutation[ftrypos].length-1){
	    								  comparestatus=1;
	    								  break;
	    							  }
	    							  // This group is filled, so move to the first slot of the
	    							  // next group.
	    							  if(strypos==permutation[ftrypos].length-1){
	    								  ftrypos++;
	    								  strypos=0;
	    								  permutation[ftrypos][strypos]=0;
	    								  continue;
	    							  }
	    							  strypos++;
	    							  permutation[ftrypos][strypos]=0;
	    							  boolean ok = true;
	    							  // Advance the new slot to the smallest index that earlier
	    							  // slots of the same group do not use. One always exists
	    							  // because strypos is below the group length.
	    							  do{
	    								  ok = true;
	    								  for(int x=0;x<strypos;x++){
	    									  if (permutation[ftrypos][strypos]==permutation[ftrypos][x]){
	    										  ok=false;
	    										  permutation[ftrypos][strypos]++;
	    										  break;
	    									  }
	    								  }
	    							  }while(ok==false);
	    						  }
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  if(comparestatus==1){
	    							  if(debug){
	    								  pr.printHR();
	    								  pr.println("Entering deep check");
	    								  pr.println("Permutation table:");
	    								  pr.Tstart();
	    								  pr.Trow();
	    								  // Eq. group 
	    								  pr.TprintB("EQgroup #");
	    								  for(int i=0;i<permutation.length;i++){
	    									  pr.TprintBC((permutation[i].length), ""+i);
	    								  }
	    								  // Select 1 from file A
	    								  pr.Trow();
	    								  pr.TprintB("Atom in i");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<permutation[i].length;j++)
	    										  pr.TprintC(""+aeqgroupsets[i][permutation[i][j]]);
	    								  }
	    								  // Different atom from file B
	    								  pr.Trow();
	    								  pr.TprintB("Atom in j");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<permutation[i].length;j++)
	    										  pr.TprintC(""+aeqgroupsets[i][j]);
	    								  }
	    								  pr.Tstop();
	    							  }

	    							  // Atoms are renumbered so the first structure uses the
	    							  // second one's numbering. finalcoords1p[k] is then the atom
	    							  // matched to atom k, and deepCheck can compare index by
	    							  // index.
	    							  int[] permu = new int[finalcoords.length];
	    							  for(int i=0;i<permu.length;i++)
	    								  permu[i]=i;
	    							  for(int i=0;i<permutation.length;i++)
	    								  for(int j=0;j<permutation[i].length;j++)
	    									  permu[aeqgroupsets[i][j]]=aeqgroupsets[i][permutation[i][j]];
	    							  double[][]finalcoords1p = new double[finalcoords.length][];
	    							  for(int i=0;i<finalcoords1p.length;i++)
	    								  finalcoords1p[i]=finalcoords[permu[i]];
	    							  
	    							  boolean deepresult = deepCheck(finalcoords1p, finalcoords2, molecule.bat,molecule.ctab,strict,pr);
	    							  if(deepresult){
	    								  trystatus=1;
	    								  break;
	    							  }
	    						  }

	    						  // Step back to the next untried permutation
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  // 0: stepping back, 1: nothing left to try, 2: next permutation found
	    						  int backstatus = 0;
	    						  while(backstatus==0){
	    							  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    								  return; 
	    							  }

	    							  // First find next sel. item
	    							  boolean lastSel = true;
	    							  boolean sel = true;
	    							  // Raise the current slot to its next unused index. The last
	    							  // slot of a group has only one choice left, so it is never
	    							  // raised, and the search backs up instead.
	    							  do{
	    								  sel = true;
	    								  lastSel = lastSel&&(strypos<permutation[ftrypos].length-1);
	    								  lastSel = lastSel&&(permutation[ftrypos][strypos]<permutation[ftrypos].length-1);
	    								  if(lastSel){
	    									  permutation[ftrypos][strypos]++;
	    									  for(int x=0;x<strypos;x++){
	    										  if(permutation[ftrypos][x]==permutation[ftrypos][strypos]){
	    											  sel=false;
	    											  break;
	    										  }
	    									  }
	    								  }
	    							  }while(lastSel&&sel==false);
	    							  if(lastSel){
	    								  backstatus=2;
	    								  break;
	    							  }
	    							  // Back at the first slot with nothing left means every
	    							  // mapping was rejected, so the structures are not
	    							  // duplicates.
	    							  if(ftrypos==0&&strypos==0){
	    								  backstatus=1;
	    								  break;
	    							  }
	    							  if(strypos==0){
	    								  ftrypos--;
	    								  strypos =permutation[ftrypos].length-1; 
	    								  continue;
	    							  }else{
	    								  strypos--;									
	    								  continue;
	    							  }
	    						  }
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  if(backstatus==1){
	    							  trystatus=2;
	    							  break;
	    						  }
	    					  }
	    					  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    						  return; 
	    					  }
	    					  if(trystatus==1){
	    						  if(debug){
	    							  pr.printBC(" MATCH");
	    							  newDpath = newDpath+"MATCH, remove "+ffno;
	    						  }
	    						  // Any null entries are skipped by the check above in later
	    						  // comparisons.
	    						  removeStructure(ffno);
	    					  }
	    					  if(debug){
	    						  if(trystatus==1){
	    							  pr.decLevel(newDpath);
	    						  }else{
	    							  pr.decLevel();
	    						  }
	    					  }
	    				  }
	    			  }
	    		  }
	    		  
	    	  }
	    	  if(debug){
	    		  pr.println("End of eqcheck");
	    		  for(int i=0;i<valids;i++)
	    			  pr.println("fda[ " + i + " ] is " + ((fda[i]==null) ? "null" :"not null"));
	    	  }
	    	  
	    	  // Compress out the removeds
	    	  
	    	  compactRemoveds();
	    	  
	     }

	      public void fillProxOK(FragmentAtomFuseStore fafstore,  myMolecule molecule, debugPrintout pr){
	    	  
	    	  // A non-printing printer is dropped, so later code only needs to test for null.
	    	  if(pr!=null)
	    		  if(pr.willPrint==false)
	    			  pr=null;

	    	  if(pr!=null)pr.printB("Fill proximity OK fields");
	    	  
	    	  // Fill array with 1-3 bond data
	    	  
	    	  boolean[][]b13=new boolean[molecule.a][molecule.a];
	    	  
	    	  final int[][] ctab = molecule.getCtab();
	    	  
	    	  // The inner loops include i==j, so b13 also marks each neighbour with itself as well
	    	  // as every pair sharing the neighbour a1.
	    	  for(int a1=0;a1<molecule.a;a1++)
	    		  for(int i=0;i<ctab[a1].length;i++)
	    			  for(int j=0;j<ctab[a1].length;j++)
	    				  b13[ctab[a1][i]][ctab[a1][j]]=true;
	    	  
	    	  for(int i=0;i<valids;i++){
	    		  if(pr!=null) pr.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
	    		  // The checks below read molecule.coord, so item i's coordinates must be loaded
	    		  // first.
	    		  fafstore.fillMoleculeFragmentCoordinates(fafstore.getFinal(fda[i].fn),fda[i].fs,molecule);
	    		  boolean rej=false;
	    		  for(int j=0;j<molecule.a;j++){
	    			  for(int k=j+1;k<molecule.a;k++){
	    				if(molecule.bonds[j][k]==-1) {// not a direct bond?
	    					
	    					  double lvx= V.dot(V.minus(molecule.coord[j], molecule.coord[k]));
	    					  // Limits on the value computed above: 1 for a hydrogen–hydrogen
	    					  // pair, 1.5 for a 1-3 pair with exactly one hydrogen, and 2
	    					  // otherwise. The limit>1 test keeps hydrogen–hydrogen 1-3 pairs at
	    					  // 1.
	    					  double limit = 2.;
	    					  
	    					  // allow smaller distance if both are hydrogens
	    					  if(molecule.anum[j]==1&&molecule.anum[k]==1)
	    						  limit=1.;
	    					 
	    					  // limit for 1-3 atoms
	    					  if(b13[j][k]&&limit>1.){
	    						  // and one of them is a hydrogen
	    						  if(molecule.anum[j]==1||molecule.anum[k]==1){
	    							  limit=1.5;
	    						  }
	    					  }
	    					  
	    					  if( lvx < limit ){
	    						  rej=true;
	    						  if(pr!=null)
	    							  if(pr.willPrint)
	    								  pr.printB("Failed: " + j + "-" + k + "; M=" + lvx 
	    										  + " limit=" + limit + " Atoms13=" + b13[j][k]);
	    					  }
	    				  }
	    			  }
	    		  }
	    		  // One pair under its limit is enough to reject the item; the remaining pairs are
	    		  // still checked and printed.
	    		  fda[i].proximityOK=(rej==false);
	    	  }
	      }
	      
	     public void fillStereoOk(FragmentAtomFuseStore fafstore,  myMolecule molf, debugPrintout pr){
	    	  
	    	  if(pr!=null)
	    		  if(pr.willPrint){
	    			  pr.printB("Fill stereoOK and Dreiding energy fields");
	    			  pr.incLevel("Molecule fragment:");
	    			  molf.printout(pr);
	    			  pr.decLevel();
	    			  pr.println("Init force dield");
	    		  }
	    	  // pr must be non-null, because from here on it is used without a check.
	    	  pr.incLevel("Invoke Dreiding constructor");
	    	  // Built once from molf. getEnergy is called after each item's coordinates have been
	    	  // loaded into molf.
	    	  Opt3D.Dreiding dreiding = new Opt3D.Dreiding (molf, pr);
	    	  pr.decLevel();

	    	  for(int i=0;i<valids;i++){
	    		  pr.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
	    		  fafstore.fillMoleculeFragmentCoordinates(fafstore.getFinal(fda[i].fn),fda[i].fs,molf);

	    		  pr.incLevel("Check stereo");
	    		  boolean stosta = molf.stereo.checkStereo(new StereoCriteriaList.coordinateQuery(){

					public double[] get(int atomno) {
						return molf.coord[atomno];
					}

					// molf is always a molecule ..
					public boolean isPlaced(int i) {
						// Every atom of molf has coordinates once fillMoleculeFragmentCoordinates
						// has run.
						return true;
					}
	    			  
	    		  },pr); 

	    		  pr.decLevel();
	    		  pr.println("Stereo OK:" + stosta);
	    		  fda[i].stereook=stosta;
	    		  pr.incLevel("Invoke Dreiding energy");
	    		  fda[i].denergy=dreiding.getEnergy();
	    		  pr.decLevel();
	    	  }


	    	  // rank the items on dreiding energy, low energy first

	    		  for(int i=0;i<valids;i++){
	    			  // listpos counts the other items with energy at or below this one, so the
	    			  // lowest energy gets 0. Ties share the higher rank: energies 3,5,5 give
	    			  // listpos 0,2,2, and no item gets 1.
	    			  fda[i].listpos=0;
	    			  for(int j=0;j<valids;j++){
	    				  if(i!=j&&fda[j].denergy<=fda[i].denergy)
	    					  fda[i].listpos++;
	    			  }
	    		  } 

	      }

            public void SortByStereoOK()
            {
                // Sorts only entries 0..valids-1. An entry ranks after another when it lacks
                // stereo OK that the other has, lacks proximity OK that the other has, or matches
                // it on both flags and has a higher denergy. Entries with both flags set and lower
                // energy therefore count as smaller.
                Optimization.quickSort(0, valids-1, new Optimization.Sortable()
                {
	            public boolean isGreater(int i, int j)
	            {
                        int puvodni_stereook_i, puvodni_stereook_j; // 1 nebo 0
                        puvodni_stereook_i = (!fda[i].stereook && fda[j].stereook) ? 1 : 0;
                        puvodni_stereook_j = (fda[i].stereook==fda[j].stereook) ? 1:0;
                        int uprava_stereook_i,uprava_stereook_j;
                        uprava_stereook_i = (!fda[i].proximityOK && fda[j].proximityOK) ? 1 : 0;
                        uprava_stereook_j = (fda[i].proximityOK==fda[j].proximityOK) ? 1 : 0;
                        int zmena_energie_i; // 1 nebo 0
                        zmena_energie_i = (
                                            puvodni_stereook_j!=0 &&
                                            uprava_stereook_j!=0  &&
                                            fda[i].denergy > fda[j].denergy)
                                         ? 1 :0;
                        return ((puvodni_stereook_i!=0)||(uprava_stereook_i!=0)||(zmena_energie_i!=0));
                    }
	            public void swap(int i, int j)
	            {
	        	swapItems(i, j);
	            }
                });
            }

            /**
             * Keeps the leading run of stereo-OK entries, which is a prefix only after
             * SortByStereoOK. When the first entry is not OK, zleva true leaves valids unchanged
             * and false empties the list. fda[0] is read even when valids is 0, so fda must hold
             * at least one entry.
             */
            public void ClipStereoNOK(boolean zleva)
            {
                if (fda[0].stereook){
                    int i;
                    for (i=0;i<valids && fda[i].stereook;i++){}
                    valids=i;
                } else {
                    if (zleva) ; else valids=0;
                }
            }

            /**
             * Same prefix rule for proximityOK, but a non-OK first entry always empties the list.
             */
            public void ClipProxNOK()
            {
                if (fda[0].proximityOK){
                    int i;
                    for (i=0;i<valids && fda[i].proximityOK ;i++){}
                    valids=i;
                } else valids=0;
            }
            
            public void printout(debugPrintout d)
            {
                d.Tstart();
                FinalDescriptor.printoutHeaderRow(d);
                for (int i=0; i<valids; i++)
                {
                    fda[i].printoutRow(i,d);
                }
                d.Tstop();
            }
        }


        static public class FinalDescriptor implements Serializable {
            // atributy
            int fn=-1;
            int fs=-1;
            double denergy=0.0;
            boolean stereook=false;
            boolean proximityOK = false;
            int listpos = -1;
            int optSteps=-1;

            public FinalDescriptor (int fn,int fs,int optSteps)
            {
                this.fn=fn;
                this.fs=fs;
                this.optSteps=optSteps;
            }
            
            public static void printoutHeaderRow(debugPrintout d)
            {
                d.Trow();
                d.TprintBC("Final descriptors");
                d.Trow();
                d.TprintBC("#");
                d.TprintBC("Final no");
                d.TprintBC("Final sel");
                d.TprintBC("Energy");
                d.TprintBC("Stereo OK");
                d.TprintBC("prox OK");
                d.TprintBC("Opt steps");
                d.TprintBC("List pos.");
            }
            
            /**
             * Cell order must match the columns of printoutHeaderRow.
             */
            public void printoutRow(int rowNo, debugPrintout d)
            {
                d.Trow();
                d.TprintBC(""+rowNo);
                d.TprintC(""+fn);
                d.TprintC(""+fs);
                d.TprintC(debugPrintout.formatNumber(denergy));
                d.TprintC(""+stereook);
                d.TprintC(""+proximityOK);
                d.TprintC(""+optSteps);
                d.TprintC(""+listpos);
            }
        }
    }
    

   /**
    * Each constructor fixes state and fills only the fields of that placement kind; the other
    * fields stay null.
    */
   static public class FragmentAtomFinalItem
   {
        int no=-1;              // target atomno
        boolean opt_required=false;
        boolean opt_required_selection[] = null;                   // optimization required per selection

        public boolean isOptRequired()
        {
            return opt_required;
        }

        /**
         * An index past the array reads the overall flag, which is true once any selection was
         * marked.
         */
        public boolean isOptRequired(int selection)
        {
            if ((opt_required_selection!=null)&&(selection>=0)&&(selection<opt_required_selection.length))
                return opt_required_selection[selection];
            else
                return opt_required;
        }
       
        /**
         * Marking any selection also sets the overall flag. The array grows to max(old length,
         * 2*selection, 2*getSelections()) and keeps its old marks. For example, selection 3 with 2
         * selections and no array gives length 6. For selection 0 the length comes only from
         * getSelections(), so the state must give at least one selection.
         */
        public void setOptRequired(int selection)
        {
            opt_required=true;
            if ((opt_required_selection!=null) && (opt_required_selection.length>selection))
            {
                opt_required_selection[selection]=true;
            } else {
                int oldLength=0;
                if (opt_required_selection!=null) oldLength = opt_required_selection.length;
                
                boolean selections[] = new boolean[Math.max(oldLength,Math.max(selection*2,getSelections()*2))];
                

                if (opt_required_selection!=null)
                {
                    for (int k=0;k<oldLength;k++)
                    {
                        selections[k]=opt_required_selection[k];
                    }
                }
                selections[selection]=true;
                opt_required_selection = selections;
            }
        }

        static public final int P_DONE=1;       // done
        static public final int P_INSP=2;       // in-space placement
        static public final int P_NEWD_PLUS=3;  // new dimension placement, plus only
        static public final int P_NEWD_PLUSMINUS=4;  // new dimension placement, plus and minus
        static public final int P_OPTIMIZED=5;

        int state= 0;    // 0== Invalid  // 1== done  // 2== in space placement  // 3== new dimension placement  + extraAtomMinus == false // 4== new dimension placement + extraAtomMinus == true  

        double extraAtomC[]=null;       // initial extra atom position

        double optimizedC[][]=null;
        double optimizedM[]=null;
        
        multiDim extrac=null;           // extra atom refinements

        multiDim orthoBase=null;        // orthogonal base
        multiDim orthoC=null;           // in-space vectors (base linear combinations)


        /**
         * State 0 comes only from this constructor, and getSelections() returns 0 for it.
         */
        public FragmentAtomFinalItem()
        {
            state=0;
        }
        
        public FragmentAtomFinalItem (int no)
        {
            this.no=no;
            this.state=P_DONE;
        }

        public FragmentAtomFinalItem(int no,multiDim extrac,double extraAtomC[],boolean extraAtomMinus)
        {
            this.no=no;
            this.state=extraAtomMinus ? P_NEWD_PLUSMINUS:P_NEWD_PLUS;
            this.extraAtomC=extraAtomC;
            this.extrac=extrac;
        }


        public FragmentAtomFinalItem(int no,multiDim orthoBase,multiDim orthoC)
        {
            this.no=no;
            this.state=P_INSP;
            this.orthoBase=orthoBase;
            this.orthoC=orthoC;
        }

        public FragmentAtomFinalItem(int no,double optimizedC[][], double optimizedM[])
        {
            this.no=no;
            this.state=P_OPTIMIZED;
            this.optimizedC=optimizedC;
            this.optimizedM=optimizedM;            
        }

        /**
         * Number of selections per state: in-space placement offers orthoC.n, plus-and-minus
         * offers two, and the invalid state gives 0.
         */
        public int getSelections()
        {
            switch (state)
            {
                case P_DONE: return 1;
                case P_INSP: return orthoC.n;
                case P_NEWD_PLUS: return 1;
                case P_NEWD_PLUSMINUS: return 2;
                case P_OPTIMIZED: return 1;
                default: return 0;
            }
        }
        
        void printout(debugPrintout d)
        {
            d.println("Target atom: "+no);
            d.println("Selections:  "+getSelections());
            d.println("Optimization required: "+opt_required);
            d.println("Optimization required for selections:");
            if (opt_required_selection==null)
            {
                d.println ("null");
            } else {
                for (int s=0;s<opt_required_selection.length;s++)
                {
                    d.println(""+s+": "+opt_required_selection[s]);
                }
            }
            switch (state)
            {
                case P_DONE:
                    d.println("State: DONE");
                    break;
                case P_INSP:
                    d.println("STATE: In-Space placement");
                    d.println ("Orthogonal base:");
                    orthoBase.printDebug(d);                    
                    d.println ("In space vectors (base linear combinations):");                                        
                    orthoC.printDebug(d);
                    break;
                case P_NEWD_PLUS:
                case P_NEWD_PLUSMINUS:
                    d.println ("Extra atom coordinates. Placement:"+ ( (state==P_NEWD_PLUS) ? "PLUS":"PLUS/MINUS" ) );
                    d.println("Extra atom coordinates:");
                    d.printVector(extraAtomC);
                    d.println("Extra refinement coordniates:");
                    extrac.printDebug(d);
                    break;
                case P_OPTIMIZED:
                    d.println ("Optimized");
                    d.println ("Optimized metric and coordinates:");
                    d.printCoord(optimizedC, optimizedM);
                    break;
            }
        }
   }


    static public class FuseCommandSequence
    {

        /**
         * Command types are negative and share values with the operand types: OP_ATOM equals
         * OP_ATOM_ATOM and OP_FUSED equals OP_ATOM_FUSED. A command type and an operand type
         * cannot be told apart by value.
         */
        static public final int OP_UNDEF=0;
        static public final int OP_ATOM_ATOM=-1;
        static public final int OP_ATOM_FUSED=-2;
        static public final int OP_FUSED_FUSED=-3;

        static public final int OP_ATOM=-1;
        static public final int OP_FUSED=-2;

        static public final int OPF_CHAINAF=1;
        static public final int OPF_RINGAF=2;
        static public final int OPF_RINGCAF=3;
        static public final int OPF_IRBBAF=4;
        static public final int OPF_RINGSETCAF=5;

        static public final int OPD_HOPLAYERA=1;
        static public final int OPD_HOPLAYERFINAL=2;
        
        public myMolecule mol=null;
        
        public int FW_Ref[]=null;
        public int ATOM_Ref[]=null;
        public int setNo[]=null;

        public int cmds=0;           // pocet prikazu
        public int OP_Type[]=null;   // typ prikazu
        public int OP1_Ref[]=null;   // prvni reference
        public int OP2_Ref[]=null;   // druha reference

        public int OP_Flags[]=null;
        public int OP_Desc[]=null;

        /**
         * The first operand is an atom for atom-atom and atom-fused commands. Any other type,
         * including 0, yields OP_UNDEF.
         */
        public int getOp1Type(int cmd)
        {
            return ((OP_Type[cmd]==OP_ATOM_ATOM) || (OP_Type[cmd]==OP_ATOM_FUSED))
                    ?
                        OP_ATOM:
                        ((OP_Type[cmd]==OP_FUSED_FUSED) ? OP_FUSED:OP_UNDEF);
        }

        /**
         * The second operand is an atom only for atom-atom; in an atom-fused command the atom is
         * always the first operand.
         */
        public int getOp2Type(int cmd)
        {
            return (OP_Type[cmd]==OP_ATOM_ATOM)
                    ?
                        OP_ATOM
                        :   ((OP_Type[cmd]==OP_ATOM_FUSED) || (OP_Type[cmd]==OP_FUSED_FUSED) ? OP_FUSED:OP_UNDEF);
        }
        
        /**
         * Follows the first operand of fused-fused commands down the tree until it reaches a
         * command whose first operand is an atom, and returns that atom.
         */
        public int getAnAtomFromFragment(int fragment)
        {
            while (getOp1Type(fragment)!=OP_ATOM)
            {
                if (getOp2Type(fragment)==OP_ATOM)
                {
                    return OP2_Ref[fragment];
                }
                fragment=OP1_Ref[fragment];
            }
            return OP1_Ref[fragment];
        }

       /**
        * counter is a one-element array so the fill position is shared across the recursion. Atoms
        * held directly by a command are written before those of its sub-fragments.
        */
       private void getAtomsForCommand(int[] returnArray,int cmd,int[] counter)
        {
            if (getOp1Type(cmd)==OP_ATOM)
            {
                returnArray[counter[0]++] = OP1_Ref[cmd];
            }
            if (getOp2Type(cmd)==OP_ATOM)
            {
                returnArray[counter[0]++] = OP2_Ref[cmd];
            }

            if (getOp1Type(cmd)==OP_FUSED)
            {
                getAtomsForCommand(returnArray,OP1_Ref[cmd],counter);
            }
            
            if (getOp2Type(cmd)==OP_FUSED)
            {
                getAtomsForCommand(returnArray,OP2_Ref[cmd],counter);
            }            
        }
        
        /**
         * setNo[cmd] is the atom count of the subtree, so the result is exactly filled. An
         * atom-atom command gives 2, and an atom-fused one gives 1 plus its fragment size.
         */
        public int[] getAtomsForCommand(int cmd)
        {
            int returnArray[] = new int[setNo[cmd]];
            int counter[]= new int[1];
            counter[0]=0;
            getAtomsForCommand(returnArray, cmd, counter);
            return returnArray;
        }
        
        /**
         * Inverse of atoms: maps a molecule atom to its index in atoms, or to -1 when absent. A
         * repeated atom keeps its last index.
         */
        public int[] getAtomsToFragAtomsTable(int[] atoms)
        {
            int atomsToFragAtoms[]= new int[mol.a];
            for (int i=0;i<mol.a;i++) atomsToFragAtoms[i]=-1;
            for (int i=0;i<atoms.length;i++) atomsToFragAtoms[atoms[i]]=i;            
            return atomsToFragAtoms;
        }
        
        
        /**
         * orderMethod selects the builder. Any value other than 1, 2 or 3 leaves every array null
         * and cmds at 0.
         */
        public FuseCommandSequence (myMolecule molecule,debugPrintout debugLog, int orderMethod)
        {
            if (orderMethod==1)
            {
                generateSimplifiedSeq(molecule);
            } else if (orderMethod==2)
            { 
                generateDefSeq(molecule);
            } else if (orderMethod==3)
            {
                generateLayeredSimpleSeq(molecule,debugLog);
            }
        }

        /**
         * Builds a merge tree in which each command joins two sets, so a atoms need a-1 commands.
         * With k pairs there are k pair commands, a-2k atom attachments and k-1 fused-fused
         * merges. For example, 6 atoms with 2 pairs give 2+2+1 = 5. A molecule with at most one
         * atom gets no commands.
         */
        void generateDefSeq (myMolecule mol)
        {
            this.mol=mol;

            if (this.mol.a>1)
            {
                cmds=this.mol.a-1;
                OP_Type = new int[cmds];
                OP1_Ref = new int[cmds];
                OP2_Ref = new int[cmds];

                OP_Flags= new int[cmds];
                OP_Desc = new int[cmds];
                FW_Ref  = new int[cmds];

                setNo   = new int[cmds];
                
                int cmd=0;
                ATOM_Ref= new int[this.mol.a];

                for (int k=0;k<cmds;k++)
                {
                    setNo[k]=0;
                    FW_Ref[k]=-1;
                    ATOM_Ref[k]=0;
                }

                boolean[] done = new boolean[this.mol.a];
                for (int k=0; k<done.length;k++) done[k]=false;

               // dvojice
               boolean again=true;
               // Pairs atoms along bonds whose two ends are both still free, a greedy matching. A
               // pass that pairs nothing ends the loop.
               while (again)
               {
                   again = false;
                   for (int bondIdx=0;bondIdx<this.mol.b;bondIdx++)
                   {
                       if ( (!done[this.mol.bat[0][bondIdx]]) && (!done[this.mol.bat[1][bondIdx]]))
                       {
                           OP_Type[cmd]=OP_ATOM_ATOM;
                           OP1_Ref[cmd]=this.mol.bat[0][bondIdx];
                           ATOM_Ref[this.mol.bat[0][bondIdx]]=cmd;
                           OP2_Ref[cmd]=this.mol.bat[1][bondIdx];
                           ATOM_Ref[this.mol.bat[1][bondIdx]]=cmd;
                           setNo[cmd]=2;
                           cmd++;

                           done[this.mol.bat[0][bondIdx]]=true;
                           done[this.mol.bat[1][bondIdx]]=true;
                           again=true;
                       }
                   }
               }


               boolean tomgo2 = true; 
               // After the matching, every neighbour of a free atom is already paired, because
               // otherwise their bond would have been taken. So each free atom joins an existing
               // fragment.
               while (tomgo2)            // X = X * nasaditelna skupina
               {
                   tomgo2 = false;
                   int freeAtom;
                   for (freeAtom = 0;(freeAtom<this.mol.a) && (done[freeAtom]);freeAtom++) {};
                   if (freeAtom<this.mol.a)    // pouzitelny atom
                   {
                       // najdi nejmensi sousedni fragment

                       int bestRoot=0;
                       int bestSize=0;

                       for (int ni=0; ni<this.mol.ctab[freeAtom].length; ni++)
                       {
                           int frag=ATOM_Ref[this.mol.ctab[freeAtom][ni]];
                           if (frag>=0)
                           {
                                // Follows FW_Ref up to the topmost command containing the
                                // fragment; a root has FW_Ref -1.
                                for (;(FW_Ref[frag]!=-1); frag=FW_Ref[frag])  {}

                                // The smallest neighbouring root fragment wins, and ties keep the
                                // earlier neighbour.
                                if ((bestSize==0) || (bestSize > setNo[frag]))
                                {
                                      bestSize=setNo[frag];
                                      bestRoot=frag;
                                }
                           }
                       }


                       OP_Type[cmd]=OP_ATOM_FUSED;
                       OP1_Ref[cmd]=freeAtom;                       
                       ATOM_Ref[freeAtom]=cmd;
                       OP2_Ref[cmd]=bestRoot;
                       // The new command becomes the root of the joined fragment, so later FW_Ref
                       // walks end here.
                       FW_Ref[bestRoot]=cmd;
                       setNo[cmd]=1+bestSize; // pocet atomu

                       cmd++;

                       done[freeAtom]=true;
                       tomgo2 = true;
                   }
               }

               // Each remaining step merges the two distinct root fragments that share a bond and
               // have the smallest combined size. After the attachments there are k roots, so k-1
               // merges fill cmds.
               while (cmd<cmds)
               {
                   // This start value exceeds any possible sum of two fragment sizes.
                   int bestSize=this.mol.a+10;
                   int bestA=0;
                   int bestB=0;

                   for (int bondIdx=0;bondIdx<this.mol.b;bondIdx++)
                   {
                       int frag;
                       for (frag=ATOM_Ref[this.mol.bat[0][bondIdx]]; (FW_Ref[frag]!=-1); frag=FW_Ref[frag]) {}

                       int frag2;
                       for (frag2=ATOM_Ref[this.mol.bat[1][bondIdx]]; (FW_Ref[frag2]!=-1); frag2=FW_Ref[frag2]) {}

                       // najdi nejmensi dvojici ruznych fragmentu spojenych vazbou
                       if  ((frag!=frag2) && (setNo[frag]+setNo[frag2]<bestSize))
                       {
                           bestSize=  setNo[frag]+setNo[frag2];
                           bestA=frag;
                           bestB=frag2;
                       }
                   }


                   OP_Type[cmd]=OP_FUSED_FUSED;
                   OP1_Ref[cmd]=bestA;
                   OP2_Ref[cmd]=bestB;
                   FW_Ref[bestA]=cmd;
                   FW_Ref[bestB]=cmd;
                   setNo[cmd]=bestSize;

                   cmd++;
               }
            }
        }

        /**
         * Forms only one initial pair, then attaches atoms one at a time, with no fused-fused
         * step. The loop stops at the first free atom that finds no fragment to join, which leaves
         * later commands unfilled while cmds stays a-1.
         */
        void generateSimplifiedSeq (myMolecule mol)
        {            
            this.mol=mol;

            if (this.mol.a>1)
            {
                cmds=this.mol.a-1;                
                
                OP_Type = new int[cmds];
                OP1_Ref = new int[cmds];
                OP2_Ref = new int[cmds];

                OP_Flags= new int[cmds];
                OP_Desc = new int[cmds];
                FW_Ref  = new int[cmds];

                setNo   = new int[cmds];
                
                int cmd=0;
                ATOM_Ref= new int[this.mol.a];

                for (int k=0;k<cmds;k++)
                {
                    setNo[k]=0;
                    FW_Ref[k]=-1;
                    ATOM_Ref[k]=0;
                }

                boolean[] done = new boolean[this.mol.a];
                for (int k=0; k<done.length;k++) done[k]=false;

               // prvni dvojice
               boolean again=true;
               while (again)
               {
                   // Setting again=false ends the bond scan right after the first pair.
                   for (int bondIdx=0;(bondIdx<this.mol.b) && (again)  ;bondIdx++)
                   {
                       if ( (!done[this.mol.bat[0][bondIdx]]) && (!done[this.mol.bat[1][bondIdx]]))
                       {
                           OP_Type[cmd]=OP_ATOM_ATOM;
                           OP1_Ref[cmd]=this.mol.bat[0][bondIdx];
                           ATOM_Ref[this.mol.bat[0][bondIdx]]=cmd;
                           OP2_Ref[cmd]=this.mol.bat[1][bondIdx];
                           ATOM_Ref[this.mol.bat[1][bondIdx]]=cmd;
                           setNo[cmd]=2;
                           cmd++;

                           done[this.mol.bat[0][bondIdx]]=true;
                           done[this.mol.bat[1][bondIdx]]=true;
                           again=false;
                       }
                   }
               }


               boolean tomgo2 = true; 
               while (tomgo2)            // X = X * nasaditelna skupina
               {
                   tomgo2 = false;
                   int freeAtom;
                   for (freeAtom = 0;(freeAtom<this.mol.a) && (done[freeAtom]);freeAtom++) {};
                   if (freeAtom<this.mol.a)    // pouzitelny atom
                   {
                       int bestRoot=0;
                       int bestSize=0;

                       for (int ni=0; ni<this.mol.ctab[freeAtom].length; ni++)
                       {
                           int frag=ATOM_Ref[this.mol.ctab[freeAtom][ni]];
                           if (frag>=0)
                           {
                                for (;(FW_Ref[frag]!=-1); frag=FW_Ref[frag])  {}

                                if ((bestSize==0) || (bestSize > setNo[frag]))
                                {
                                      bestSize=setNo[frag];
                                      bestRoot=frag;
                                }
                           }
                       }

                       // An atom skipped here also ends the loop, since tomgo2 stays false.
                       if (bestSize!=0)  // pripoj jen k neprazdnemu fragmentu
                       {
                            OP_Type[cmd]=OP_ATOM_FUSED;
                            OP1_Ref[cmd]=freeAtom;                       
                            ATOM_Ref[freeAtom]=cmd;
                            OP2_Ref[cmd]=bestRoot;
                            FW_Ref[bestRoot]=cmd;
                            setNo[cmd]=1+bestSize;
                            
                            cmd++;
                            done[freeAtom]=true;
                            tomgo2 = true;
                       }
                   }
                }        
            }
        } // 1: first, 2: last, 3: both

    /**
     * Fills the command arrays for m. out may be null; printouts happen only when it is active.
     */
    void generateLayeredSimpleSeq(myMolecule m, debugPrintout out) {
        int i;

        mol = m;
        boolean DEBUG = false;
        boolean DLEVEL;
        String fn;

        // A printout level is opened only when the printout is active at the start
        DLEVEL = (out != null) && out.willPrint;

        // Local variables
        int[] atomFlags;
        int[] rLevel;
        int[] layerNo;
        int tempVal;
        int ringCenterCandidate;
        int flag;
        int layerCount;
        int currentStep;
        int[] layerFlags;
        int recParam;
        int tpos;
        int stepOfAtom[];
        int atomOfStep[];
        boolean ringMode;
        int maxFlag;
        int[] ringCentricity;
        boolean singleMax;
        int stepKind[];

        boolean rbt;

        int b1;
        int b2;
        int b3;
        int b4;
        int b5;

        int rs;
        int nr;

        // Avoid zero problems
        if (mol.a > 1) {
            // Def section
            if (DLEVEL) {
                out.incLevel("Sequence generation");
                DEBUG = out.willPrint;
            }

            fn = "seqgen.mol";

            if (DEBUG) {

                Molecule _m;

                _m = new Molecule();
                mol.originalM.clonecopy(_m);
                _m.clean(2, "");

                try {
                    // Appends to DEBUG/seqgen.mol; write failures are ignored.
                    PrintStream f = new PrintStream(new FileOutputStream("DEBUG/" + fn, true));
                    f.print(_m.toFormat("mol"));
                    f.close();
                }

                catch (Exception e) {

                }
            }

            if (DEBUG) {
                printoutViewApplet(out, fn, "seqgen", "Given molecule", null, null, 1, "Show given molecule");
            }

            // The first command places two atoms and each later command places one, so there are
            // atoms - 1 commands. Example: 5 atoms give 4 commands; command 0 takes steps 0 and 1,
            // and commands 1-3 take steps 2-4.
            cmds = (mol.a) - 1;
            OP_Type = new int[cmds];
            OP1_Ref = new int[cmds];
            OP2_Ref = new int[cmds];
            OP_Flags = new int[cmds];
            OP_Desc = new int[cmds];

            FW_Ref = new int[cmds];
            setNo = new int[cmds];
            atomFlags = new int[mol.a];
            rLevel = new int[mol.a];
            layerNo = new int[mol.a];

            layerCount = 0;
            ringMode = false;

            // Atom to stepreference [steps,atomReferences] and backconverse

            stepOfAtom = new int[mol.a];
            atomOfStep = new int[mol.a];
            stepKind = new int[mol.a];

            // Variable inits

            for (i = 0; i < mol.a; i++) {
                // -1 marks an unplaced atom or an unused step; stepOfAtom and atomOfStep are kept
                // as inverses.
                stepOfAtom[i] = -1;
                atomOfStep[i] = -1;
            }

            currentStep = 0;
            
            if (DEBUG) {
                out.printBC("Atom classification");
            }

            // Preparation classification phase
            if ((mol.SSSR.length) > 0) {
                ringMode = true;
            }

            // Flag Atoms : 
            // 0: undefined, 1: chain atom, 2: ring atom, 3: inter-ring chain backbone
            for (i = 0; i < mol.a; i++) {
                // Only bits 0x3000 select the class; atoms with neither bit stay 0.
                switch (mol.atomFlag[i] & 0x3000) {
                case 0x1000:
                    atomFlags[i] = 1;
                    break; 
                case 0x2000:
                    atomFlags[i] = 2;
                    break;
                case 0x3000:
                    atomFlags[i] = 3;
                    break;
                default:
                    break;
                }
            }

            // Calculate layer depth 
            for (i = 0; i < mol.a; i++) {
                // rLevel is set only for chain atoms whose neighbours all have bit 0x10 and none
                // has bit 0x20. An H atom gets 2; another atom gets 1 if it has exactly one non-H
                // neighbour. All others stay 0.
                if (atomFlags[i] == 1) {
                    tpos = 0;
                    flag = 0;
                    for (int j = 0; j < mol.ctab[i].length; j++) {
                        if ((mol.atomFlag[mol.ctab[i][j]] & 0x20) != 0) {
                            flag = 1;
                        }
                        if ((mol.atomFlag[mol.ctab[i][j]] & 0x10) == 0) {
                            flag = 1;
                        }
                        if (mol.anum[mol.ctab[i][j]] != 1) {
                            tpos++;
                        }
                    }
                    if (flag == 0) {
                        if (mol.anum[i] == 1) {
                            rLevel[i] = 2;
                        } else {
                            if (tpos == 1) {
                                rLevel[i] = 1;
                            }
                        }
                    }
                }
            }

            if (DEBUG) {
                String xxx[] = new String[1];
                for (tpos = 1; tpos <= 5; tpos++) {
                    xxx[0] = null;
                    for (i = 0; i < mol.a; i++) {
                        if (((tpos <= 3) && (atomFlags[i] == tpos)) ||
                            ((tpos > 3) && (atomFlags[i] == 1) && (rLevel[i] == tpos - 3))) {
                            if (xxx[0] == null) {
                                xxx[0] = "" + (i);
                            } else {
                                xxx[0] += "," + (i);
                            }
                        }
                    }
                    String st1 = "";
                    String st2 = "";
                    switch (tpos) {
                    case 1:
                        st1 = "chains";
                        st2 = "chain atoms";
                        break;
                    case 2:
                        st1 = "rings";
                        st2 = "ring atoms";
                        break;
                    case 3:
                        st1 = "ircbb";
                        st2 = "inter-ring chain backbones";
                        break;
                    case 4:
                        st1 = "chains4";
                        st2 = "Chain end atom with no-P SP3 n";
                        break;
                    case 5:
                        st1 = "chains5";
                        st2 = "H atom with no-P SP3 n";
                        break;
                    }
                    printoutViewApplet(out, fn, st1, null, null, xxx, 1, st2);
                }

                if (mol.chainCenterCandidate != -1) {
                    xxx = new String[1];
                    xxx[0] = "" + (mol.chainCenterCandidate);
                    printoutViewApplet(out, fn, "chct", null, null, xxx, 1, "chain center candidate");
                }
            }

            // if there is at least one ring, put the ringCenterCandidate
            if (ringMode) {
                if (DEBUG) {
                    out.printBC("Ring handling: ring placement center");
                }
                // Ring mode detected (at least one ring).

                if (DEBUG)
                    out.println("Find ring placement centrum...");

                // Ring atom score: SP2 ring neighbors, ring neighbors * 10, own SP2 * 100,
                // ring count * 1000, more than four neighbors * 10000. The highest score wins.

                int vr;

                vr = -1;
                ringCenterCandidate = -1;

                ringCentricity = new int[mol.a];

                for (i = 0; i < mol.a; i++) {
                    ringCentricity[i] = -1;
                    if (atomFlags[i] != 2) {
                        continue;
                    }

                    rs = 0;
                    nr = 0;
                    rbt = mol.isHybSP2(i);

                    for (int j = 0; j < mol.ctab[i].length; j++) {
                        if (atomFlags[mol.ctab[i][j]] == 2) {
                            rs++;
                            if (mol.isHybSP2(mol.ctab[i][j])) {
                                nr++;
                            }
                        }
                    }

                    recParam = 1;
                    // Decimal weights: SP2 ring neighbours x1, ring neighbours x10, own SP2 x100,
                    // ring count x1000, more than four neighbours x10000, starting from -1.
                    // Example: an SP2 atom in one ring with two SP2 ring neighbours scores -1 + 2
                    // + 20 + 100 + 1000 = 1121.
                    ringCentricity[i] += (nr * recParam);

                    recParam *= 10;

                    ringCentricity[i] += (rs * recParam);

                    recParam *= 10;

                    if (rbt) {
                        ringCentricity[i] += recParam;
                    }

                    recParam *= 10;

                    ringCentricity[i] += recParam * mol.rings[i];

                    recParam *= 10;

                    if (mol.ctab[i].length > 4) {
                        ringCentricity[i] += recParam;
                    }

                    if (DEBUG) {
                        out.println("Atomic params for " + (i) + ": " + (mol.ctab[i].length) + " " + (rs) + " " + (nr) + " " + (rbt));
                    }

                    // Strict > means the first atom with the highest score wins, and a score of -1
                    // is never chosen.
                    if (ringCentricity[i] > vr) {
                        vr = ringCentricity[i];
                        ringCenterCandidate = i;
                    }
                }

                layerCount++;

                atomOfStep[currentStep] = ringCenterCandidate;

                stepOfAtom[atomOfStep[currentStep]] = currentStep;

                layerNo[atomOfStep[currentStep]] = layerCount;

                if (DEBUG) {
                    out.println("<B>Step:</B> " + (currentStep) + " <B>Atom:</B> " + (atomOfStep[currentStep]));
                }

                currentStep++;

                // Debug for ring placement center dump
                if (DEBUG) {
                    String xxx[] = new String[1];
                    xxx[0] = "" + (ringCenterCandidate);
                    printoutViewApplet(out, fn, "ringcentrum", null, null, xxx, 1, "Ring place centrum");
                }
            } else
            {
                // There is no ring in the molecule
                if (DEBUG) {
                    out.printBC("Chain init");
                }

                // Put the chain center candidate

                if (DEBUG)
                    out.println("Place chain center candidate");

                layerCount++;

                // With no ring, the start atom is chainCenterCandidate, which must be a valid atom
                // index here.
                atomOfStep[currentStep] = mol.chainCenterCandidate;

                stepOfAtom[atomOfStep[currentStep]] = currentStep;

                layerNo[atomOfStep[currentStep]] = layerCount;

                if (DEBUG) {
                    out.println("<B>Step:</B> " + (currentStep) + " <B>Atom:</B> " + (atomOfStep[currentStep]));
                }

                currentStep++;
            }

            // Layer placing section.

            if (DEBUG) {
                out.printBC("Place atom layers");
            }

            int ringToBuild;
            boolean pAllowed;

            ringToBuild = -1;
            pAllowed = true;

            // Each pass places one layer of unplaced atoms that have a placed neighbour. The loop
            // ends after a pass finds none, and atoms not connected to the start are never placed.
            while (pAllowed) {

                pAllowed = false;

                // Init layer Flags

                layerFlags = new int[mol.a];
                maxFlag = 0;

                // Layerize selected ring.
                if (DEBUG) {
                    out.printBC("Next layer");
                }

                if (ringToBuild == -1) {
                    // No susspended ring center. Put new not placed ring center.
                    // Choose ring with the least not placed atoms.

                    rs = -1;
                    nr = -1;

                    for (i = 0; i < mol.SSSR.length; i++) {
                        b1 = 0;
                        b2 = 0;
                        for (int j = 0; j < mol.SSSR[i].length; j++) {
                            if (stepOfAtom[mol.SSSR[i][j]] == -1) {
                                b1++;
                            } else {
                                b2++;
                            }
                        }
                        // Only partly placed rings are candidates: the ring with the fewest
                        // unplaced atoms wins, and the first one wins ties. Fully placed and
                        // untouched rings are skipped, so the result is -1 when there are none.
                        if ((rs == -1) && (b1 > 0) && (b2 > 0)) {
                            rs = i;
                            nr = b1;
                        } else if ((rs != -1) && (b1 > 0) && (b2 > 0) && (b1 < nr)) {
                            rs = i;
                            nr = b1;
                        }
                    }

                    ringToBuild = rs;
                    if (DEBUG) {
                        out.println("RingToBuild test. RingToBuild = " + (ringToBuild) + " sr=" + (rs) + " srns=" + (nr));
                    }
                } else {
                    // Continue working on the ring.
                    tempVal = 0;
                    // Switch to another partly placed ring only if it has strictly fewer unplaced
                    // atoms. If the current ring is already complete, tempVal is 0 and no ring can
                    // beat it.
                    for (i = 0; i < mol.SSSR[ringToBuild].length; i++) {
                        if (stepOfAtom[mol.SSSR[ringToBuild][i]] == -1) {
                            tempVal++;
                        }
                    }

                    for (i = 0; i < mol.SSSR.length; i++) {
                        b1 = 0;
                        b2 = 0;
                        for (int j = 0; j < mol.SSSR[i].length; j++) {
                            if (stepOfAtom[mol.SSSR[i][j]] == -1) {
                                b1++;
                            } else {
                                b2++;
                            }
                        }
                        if ((b1 < tempVal) && (b1 > 0) && (b2 > 0)) {
                            tempVal = b1;
                            ringToBuild = i;
                            if (DEBUG) {
                                out.println("Found a better ringToBuld (" + (ringToBuild) + "), ns: " +
                                            (tempVal));
                            }
                        }

                    }
                }

                if (DEBUG) {
                    out.Tstart();
                    out.Trow();
                    out.TprintBC(2 + 3, "Neighbor scan");
                    out.Trow();
                    out.TprintBC("#");

                    out.TprintBC("rb");
                    out.TprintBC("nrb");

                    out.TprintBC("l6b");
                    out.TprintBC("l7b");
                    out.TprintBC("l8b");

                    out.TprintBC("Flag");
                    out.TprintBC("RingToBuild");

                    out.TprintBC("HAS PSPEC 2L neigh.");
                }
                
                BitSet hopCentrums = null;
                BitSet hopLayers = null;
                // Consider neighbors
                for (i = 0; i < mol.a; i++) {
                    if (stepOfAtom[i] != -1) {
                        continue;
                    }

                    b1 = 0; //Das rb
                    // b1/b2 count placed neighbours reached through ring and non-ring bonds. b3-b5
                    // count unplaced neighbours already flagged 6, 7 or 8 in this pass. Only
                    // lower-indexed atoms have been flagged yet, so these counts depend on scan
                    // order.
                    b2 = 0; //Das nrb
                    b3 = 0; //Das l6b
                    b4 = 0; //Das l7b
                    b5 = 0; //Das l8b

                    boolean hasPSpecPlacedNeighbor = false;
                    boolean hasTwoLigandForHop = false;

                    String trace = "";
                    for (int j = 0; j < mol.ctab[i].length; j++) {
                        int a1 = mol.ctab[i][j];
                        trace += ("nno=" + j + " (a1:" + a1 + ") ");
                        if (stepOfAtom[a1] == -1) {
                            if (layerFlags[a1] == 6) {
                                b3++;
                            } else if (layerFlags[a1] == 7) {
                                b4++;
                            } else if (layerFlags[a1] == 8) {
                                b5++;
                            }
                            continue;
                        }
                        int bno = mol.blist[i][j];
                        int bf = mol.bdesc[bno];
                        trace += ("bno=" + mol.blist[i][j] + "p, bf= " + bf + " ");
                        if ((bf & myMoleculeConstants.B_R_INRING) != 0) {
                            b1++;
                        } else {
                            b2++;
                        }

                        if (mol.isParitySpecified(a1)) {
                            int pspn = 0;
                            for (int k = 0; k < mol.ctab[a1].length; k++) {
                                if (stepOfAtom[mol.ctab[a1][k]] != -1) {
                                    pspn++;
                                }
                            }
                            if (pspn >= 2) {
                                hasPSpecPlacedNeighbor = true;
                            }
                        }

                        // A placed neighbour with five or more neighbours, or with atomic number
                        // above 10, becomes a hop centre. The atom then gets flag 10, which
                        // overrides every other flag, including 5.
                        if ((mol.ctab[a1].length >= 5) || (mol.anum[a1] > 10)) {
                            hasTwoLigandForHop = true;
                            // Both sets are created together and are reset each pass, so hopLayers
                            // is never null when flag 10 is set.
                            if (hopCentrums == null) {
                                hopCentrums = new BitSet(mol.a);
                                hopLayers = new BitSet(mol.a);
                            }
                            hopCentrums.set(a1);
                        }

                    }

                    if (b1 > 0 || b2 > 0) {
                        // layered
                        layerFlags[i] = 1;
                        pAllowed = true;

                        // Flags 2-4 need exactly one placed neighbour through a non-ring bond and
                        // none through a ring bond, split by atom class. Flag 5 is a ring atom
                        // with two or more placed ring-bond neighbours and no non-ring ones. Any
                        // other placed neighbour leaves flag 1.
                        if (b1 == 0 && b2 == 1 && atomFlags[i] == 1) {
                            layerFlags[i] = 2;
                        } else if (b1 == 0 && b2 == 1 && atomFlags[i] == 3) {
                            layerFlags[i] = 3;
                        } else if (b1 == 0 && b2 == 1 && atomFlags[i] == 2) {
                            layerFlags[i] = 4;
                        } else if (b1 > 1 && b2 == 0 && atomFlags[i] == 2) {
                            layerFlags[i] = 5;
                        } else if (b1 == 1 && b2 == 0 && atomFlags[i] == 2) {
                            // Only1 ring neighbour possibility
                            // A: ringToBuild
                            // B: else
                            boolean isbuild = false;
                            if (ringToBuild != -1) {
                                for (int j = 0; j < mol.atomToRing[i].length; j++) {
                                    if (mol.atomToRing[i][j] == ringToBuild) {
                                        isbuild = true;
                                        break;
                                    }
                                }

                            }
                            if ((isbuild) && (b4 == 0)) {
                                layerFlags[i] = 7;
                            }
                            // Flag 8 overrides 7. An SP2 atom needs any SP2 ring neighbour; a
                            // non-SP2 atom needs a placed SP2 neighbour.
                            if ((isbuild) && (b5 == 0)) {
                                if (mol.isHybSP2(i)) {
                                    for (int k = 0;
                                         k < mol.ctab[i].length;
                                         k++) {
                                        int a1 = mol.ctab[i][k];
                                        if ((atomFlags[a1] == 2) && (mol.isHybSP2(a1))) {
                                            layerFlags[i] = 8;
                                        }
                                    }
                                } else {
                                    for (int k = 0;
                                         k < mol.ctab[i].length; k++) {
                                        int a1 = mol.ctab[i][k];

                                        if (stepOfAtom[a1] != -1) {
                                            if (mol.isHybSP2(a1)) {
                                                layerFlags[i] = 8;

                                            }
                                        }

                                    }
                                }
                            }
                            // Flag 6 needs no lower-indexed neighbour already flagged 6, so two
                            // adjacent atoms never both get 6 in one pass. Flags 7 and 8 are kept
                            // apart the same way by the b4 and b5 tests.
                            if (((layerFlags[i] != 7) && (layerFlags[i] != 8)) && (b3 == 0)) {
                                layerFlags[i] = 6;
                            }
                        }
                        // Flag 9 overrides every flag except 5.
                        if ((hasPSpecPlacedNeighbor) && (layerFlags[i] != 5)) {
                            layerFlags[i] = 9;                            
                        }
                        if (hasTwoLigandForHop) {
                            layerFlags[i] = 10;
                            hopLayers.set(i);
                        }
                        
                        // && binds tighter than ||, so once maxFlag reaches 5 it stays 5;
                        // otherwise the largest flag wins. Example: flags 10 then 5 give maxFlag
                        // 10, then 5; flags 5 then 10 keep 5.
                        if (layerFlags[i] > maxFlag && maxFlag != 5 || layerFlags[i] == 5) {
                            maxFlag = layerFlags[i];
                        }
                        // These warnings only print; flags are left unchanged.
                        if ((layerFlags[i] == 1) && (b1 + b3 <= 1)) {
                            System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
                        }
                    }

                    if (DEBUG) {
                        out.Trow();
                        out.TprintBC("" + (i));
                        out.Tprint("" + (b1));
                        out.Tprint("" + (b2));
                        out.Tprint("" + (b3));
                        out.Tprint("" + (b4));
                        out.Tprint("" + (b5));

                        out.Tprint("" + (layerFlags[i]));
                        out.Tprint("" + (ringToBuild));
                        out.Tprint(trace);

                        out.Tprint("" + (hasPSpecPlacedNeighbor));
                    }
                }

                if (DEBUG) {
                    out.Tstop();
                }

                if (maxFlag == 1) {
                    System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
                }

                // With a ring under construction, keep only the highest-indexed flag-5 atom on
                // that ring and clear every other flag. If no flag-5 atom lies on it, flags are
                // left as they are.
                if ((maxFlag == 5) && (ringToBuild != -1)) {
                    // There is an alive ring.

                    // Keep only the last flag-5 atom lying on ringToBuild
                    int k = -1;
                    for (i = 0; i < mol.a; i++) {
                        if (layerFlags[i] != 5) {
                            continue;
                        }

                        boolean onRing = false;

                        for (int j = 0; j < mol.atomToRing[i].length; j++) {
                            if (mol.atomToRing[i][j] == ringToBuild) {
                                onRing = true;
                                break;
                            }
                        }

                        if (!onRing) {
                            continue;
                        }

                        k = i;
                    }

                    if (k != -1) {
                        for (i = 0; i < mol.a; i++) {
                            if (i != k) {
                                layerFlags[i] = 0;
                            }
                        }
                    }
                }

                // Among chain-flagged atoms keep only those with the lowest rLevel. rLevel is 0-2,
                // so the start value 10 is always replaced. Example: rLevels 0, 1, 2 keep only the
                // rLevel-0 atoms.
                if (maxFlag == 2) {
                    int minchainweightT = 10;

                    for (i = 0; i < layerFlags.length; i++) {
                        if (layerFlags[i] != 2) {
                            continue;
                        }

                        if (rLevel[i] < minchainweightT) {
                            minchainweightT = rLevel[i];
                        }
                    }

                    for (i = 0; i < layerFlags.length; i++) {
                        if (layerFlags[i] != 2) {
                            continue;
                        }

                        if (rLevel[i] > minchainweightT) {
                            layerFlags[i] = 0;
                        }
                    }
                }

                singleMax = false;

                // These flags place a single atom per layer, taking the lowest-indexed match.
                // Other flags place every matching atom in index order.
                if ((maxFlag == 1) || (maxFlag == 4) || (maxFlag == 9) || (maxFlag == 5)) {
                    singleMax = true;
                }

                // ringToBuild survives only a layer that spans it (7 or 8); otherwise the next
                // pass picks a ring afresh.
                if (((maxFlag != 7) && (maxFlag != 8)) && (ringToBuild != -1)) {
                    ringToBuild = -1;
                    if (DEBUG) {
                        out.println("<B>Disable ringToBuild</B>");
                    }
                }

                if (DEBUG) {
                    out.println("Max flag: " + (maxFlag));
                    out.println("OnlyOne: " + (singleMax));
                    out.println(
                            "Layerflags: (1: undefined/2: chain/3:irbb/4:rscenter/5:rc/6:rspan/7:rtbuildspan/8:SP2rtbspan/9:parity ligand/10:higher oredr parity ligand)");
                    out.printVector(layerFlags);
                }

                // Place the layered atoms.
                if (pAllowed == false) {
                    // pAllowed is false here, so this ends the loop without counting a layer.
                    continue;
                }

                if (DEBUG) {
                    out.println("Place atoms");
                }

                layerCount++;

                // Every flag-10 atom of this pass is placed in this one layer, one step each. Each
                // round takes the unplaced candidate with the lowest count from the test below,
                // and the earliest in hopLayerAtoms wins ties.
                if (maxFlag == 10) {
                    if (DEBUG) {
                        out.printB("HOP ligand sequencing");
                    }
                    
                    int[] hopCentrumsAtoms = collectSets(hopCentrums);
                    int[] hopLayerAtoms = collectSets(hopLayers);

                    BitSet hopPlacedLigands = new BitSet(mol.a);
                    for (int j = 0; j < hopCentrumsAtoms.length; j++) {
                        int a1 = hopCentrumsAtoms[j];
                        for (int k = 0; k < mol.ctab[a1].length; k++) {
                            if (stepOfAtom[mol.ctab[a1][k]] != -1) {
                                hopPlacedLigands.set(mol.ctab[a1][k]);
                            }
                        }
                    }
                    int[] hopPlacedLigandsAtoms = collectSets(hopPlacedLigands);
                    
                    
                    if (DEBUG) {
                        out.println("HOP centers");
                        out.printVector(hopCentrumsAtoms);
                        out.println("HOP layer");
                        out.printVector(hopLayerAtoms);
                        out.println("placed HOP ligands");
                        out.printVector(hopPlacedLigandsAtoms);
                    }
                    
                    BitSet opposites;
                    int[][] oppositesAtoms;
                    
                    oppositesAtoms = new int[hopLayerAtoms.length][];
                    for (int j = 0; j < hopLayerAtoms.length; j++) {
                        opposites = new BitSet(mol.a);
                        int hla = hopLayerAtoms[j];
                        
                        for (int k = 0; k < hopCentrumsAtoms.length; k++) {
                            int hca = hopCentrumsAtoms[k];

                            // Only hop centres bonded to this layer atom (bonds entry not -1)
                            // contribute. Their other ligands count as opposites when their
                            // getSSpInfo bits share a 1D-mask bit with this atom's.
                            if (mol.bonds[hla][hca] != -1) {
                                int hsspinfo = mol.getSSpInfo(hca, hla);

                                for (int l = 0; l < mol.ctab[hca].length; l++) {
                                    int hcaligand = mol.ctab[hca][l];
                                    
                                    if (hcaligand!= hla) {
                                        if ((mol.getSSpInfo(hca, hcaligand) & hsspinfo & 
                                                mol.getSSp1DMask()) != 0) {
                                            opposites.set(hcaligand);
                                        }
                                    }
                                }
                            }
                        }
                        oppositesAtoms[j] = collectSets(opposites);
                    }
                    
                    if (DEBUG) {
                        out.println("Opposites list");
                        out.Tstart();
                        out.Trow();
                        out.TprintBC("#");
                        out.TprintBC("layer a.");
                        out.TprintBC("Opposites");
                        for (int j = 0; j < oppositesAtoms.length; j++) {
                            out.Trow();
                            out.TprintBC("" + j);
                            out.TprintC("" + (hopLayerAtoms[j]));
                            String st2 = "";
                            for (int k = 0; k < oppositesAtoms[j].length; k++) {
                                st2 += oppositesAtoms[j][k] + " ";
                            }
                            out.Tprint(st2);
                        }
                        out.Tstop();
                    }
                    
                    BitSet free = new BitSet(hopLayerAtoms.length);
                    for (int j = 0; j < hopLayerAtoms.length; j++) {
                        int c = -1;
                        // The start value exceeds any possible count, and c == -1 forces the first
                        // candidate to be taken.
                        int bestnumberofplacedopposites = mol.a+1;
                        
                        for (int k = 0; k < hopLayerAtoms.length; k++) {
                            if (stepOfAtom[hopLayerAtoms[k]] != -1) continue;

                            int nof = 0;
                            for (int l = 0; l < oppositesAtoms[k].length; l++) {
                                if (atomOfStep[oppositesAtoms[k][l]] != -1) {
                                    nof++;
                                }
                            }
                            if (c == -1 || (nof < bestnumberofplacedopposites)) {
                                c = hopLayerAtoms[k];
                                bestnumberofplacedopposites = nof;
                            }
                        }
                        if (c == -1) {
                            System.err.println("Consistency error in sequencing. ");
                            return;
                        }

                        stepKind[currentStep] = maxFlag;
                        atomOfStep[currentStep] = c;
                        stepOfAtom[atomOfStep[currentStep]] = currentStep;
                        layerNo[atomOfStep[currentStep]] = layerCount;
                        // Command index is step - 1, because steps 0 and 1 share command 0.
                        OP_Desc[currentStep - 1] |= 1; // first of the set
                        if (j == hopLayerAtoms.length - 1) {
                            OP_Desc[currentStep - 1] |= 2; // last of the set
                        }

                        if (DEBUG) {
                            out.println("<B>Step:</B> " + (currentStep) + " <B>Atom:</B> " + (atomOfStep[currentStep]));
                        }

                        currentStep++;
                    }
                    
                } else {
                    // Place the maximum-flagged atoms in direct ordering way
                    for (i = 0; i < mol.a; i++) {
                        if (layerFlags[i] != maxFlag) {
                            continue;
                        }

                        stepKind[currentStep] = maxFlag;
                        atomOfStep[currentStep] = i;
                        stepOfAtom[atomOfStep[currentStep]] = currentStep;
                        layerNo[atomOfStep[currentStep]] = layerCount;

                        if (DEBUG) {
                            out.println("<B>Step:</B> " + (currentStep) + " <B>Atom:</B> " + (atomOfStep[currentStep]));
                        }

                        currentStep++;

                        if (singleMax) {
                            // put only one atom in a step
                            if (DEBUG) {
                                out.println("One atom placed, exiting.");
                            }
                            break;
                        }
                    }
                }

                // Debug for the feedback layer
                if (DEBUG) {
                    String xxx[] = new String[2];
                    xxx[0] = null;
                    xxx[1] = null;
                    for (i = 0; i < mol.a; i++) {
                        if (layerNo[i] == layerCount) {
                            if (xxx[0] == null) {
                                xxx[0] = "" + (i);
                            } else {
                                xxx[0] += "," + (i);
                            }
                        }
                        if (stepOfAtom[i] != -1) {
                            if (xxx[1] == null) {
                                xxx[1] = "" + (i);
                            } else {
                                xxx[1] += "," + (i);
                            }
                        }
                    }
                    printoutViewApplet(out, fn, "atomlayer" + (layerCount), null, null, xxx, 2, "show layer " + (layerCount));
                }
            }

            if (DEBUG) {
                out.printHR();
                out.printBC("Placement sequence done.");
                out.Tstart();
                out.Trow();
                out.TprintBC(mol.a + 1, "States");
                out.Trow();
                out.TprintBC("Number:");
                for (i = 0; i < mol.a;
                                 i++) {
                    out.Tprint("" + (i));

                }
                out.Trow();
                out.TprintBC("Atomflag:");
                for (i = 0; i < mol.a; i++) {
                    out.Tprint("" + (atomFlags[i]));
                }
                out.Trow();
                out.TprintBC("Layerno:");
                for (i = 0; i < mol.a; i++) {
                    out.Tprint("" + (layerNo[i]));
                }
                out.Trow();
                out.TprintBC("AtomToStep:");
                for (i = 0; i < mol.a; i++) {
                    out.Tprint("" + (stepOfAtom[i]));
                }
                out.Trow();
                out.TprintBC("StepToAtom:");
                for (i = 0; i < mol.a; i++) {
                    out.Tprint("" + (atomOfStep[i]));
                }
                out.Tstop();
            }

            if (DEBUG) {
                String xxx[] = new String[layerCount];
                for (i = 0; i < layerCount; i++) {
                    xxx[i] = null;
                    for (int j = 0; j < mol.a; j++) {
                        if (layerNo[j] <= i + 1) {
                            if (xxx[i] == null) {
                                xxx[i] = "" + (j);
                            } else {
                                xxx[i] += "," + (j);
                            }
                        }
                    }
                }
                printoutViewApplet(out, fn, "finallayers", null, null, xxx, layerCount, "show final layers ");
            }

            if (DEBUG) {
                // Write the out sequence
                out.println("Build sequence");
            }

            // Allocate reference numbers.

            int stepc = 0;

            ATOM_Ref = new int[mol.a];

            for (i = 0; i < cmds; i++) {
                setNo[i] = 0;
                FW_Ref[i] = -1;
                ATOM_Ref[i] = 0;
            }

            int l1;
            int l2;

            // Command 0 (type -1) places the first two steps' atoms as a pair. This needs at least
            // one atom placed by the first layer pass, so that atomOfStep[1] is set.
            l1 = atomOfStep[0];
            l2 = atomOfStep[1];

            OP_Type[stepc] = -1;
            OP1_Ref[stepc] = l1;
            ATOM_Ref[l1] = stepc;

            OP2_Ref[stepc] = l2;
            ATOM_Ref[l2] = stepc;

            setNo[stepc] = 2;

            stepc++;

            while (stepc < cmds) {
                l1 = atomOfStep[stepc + 1];

                OP_Flags[stepc] = 1;
                // stepKind is the layer flag the step was placed with. Steps 0 and 1 have kind 0
                // or the first layer's flag; kinds 0 and 1 keep OP_Flags at 1.
                switch (stepKind[stepc + 1]) {
                case 2:
                    OP_Flags[stepc] = 1;
                    break;
                case 3:
                    OP_Flags[stepc] = 4;
                    break;

                case 4:
                    OP_Flags[stepc] = 5;
                    break;

                case 5:
                    OP_Flags[stepc] = 3;
                    break;

                case 6:
                    OP_Flags[stepc] = 2;
                    break;

                case 7:
                    OP_Flags[stepc] = 2;
                    break;

                case 8:
                    OP_Flags[stepc] = 2;
                    break;

                case 9:
                case 10:
                    // For flag-9/10 steps the atom class decides: ring atoms give 2, inter-ring
                    // backbone atoms give 4, others keep 1.
                    switch (atomFlags[l1]) {
                    case 2:
                        OP_Flags[stepc] = 2;
                        break;

                    case 3:
                        OP_Flags[stepc] = 4;
                        break;

                    default:
                        break;
                    }
                    // && binds tighter than ||, so a flag-9/10 step inherits the previous
                    // command's flag when that flag is non-zero and the current one is 1, or is 4
                    // after a non-1, or is 2 after neither 1 nor 4. Example: previous 3, current 2
                    // gives 3; previous 1, current 2 stays 2. OP_Flags[0] is never set, so it
                    // stays 0 and command 1 never inherits.
                    if ((OP_Flags[stepc - 1] != 0) &&
                        ((OP_Flags[stepc] == 1) ||
                         (OP_Flags[stepc] == 4) &&
                         (OP_Flags[stepc - 1] != 1) ||
                         (OP_Flags[stepc] == 2) &&
                         (OP_Flags[stepc - 1] != 1) &&
                         (OP_Flags[stepc - 1] != 4))) {
                        OP_Flags[stepc] = OP_Flags[stepc - 1];
                    }

                    break;

                default:
                    break;
                }

                OP_Type[stepc] = -2;

                OP1_Ref[stepc] = l1;
                ATOM_Ref[l1] = stepc;

                // Each command is linked back to the previous one through OP2_Ref and forward
                // through FW_Ref. This makes a chain; the last command's FW_Ref stays -1.
                OP2_Ref[stepc] = stepc - 1;

                FW_Ref[stepc - 1] = stepc;

                // setNo is the number of atoms placed once this command has run: command c has
                // setNo c + 2.
                setNo[stepc] = 1 + setNo[stepc - 1];

                stepc++;
            }

            if (DLEVEL) {
                out.decLevel();
            }
        }
    }
        
        /**
         * Prints the glue tree below command cmd depth-first; operand type -1 is an atom and -2 is
         * another command, which is printed recursively with a longer prefix.
         */
        void printoutRecursion (debugPrintout dpout, String prefix, int cmd) {
            
            // print out myself
            dpout.print("<B>"+"[cmd: "+cmd+"] atoms: "+setNo[cmd]+" fwd ref: "+FW_Ref[cmd]+"</B>"
                        + " Atom list: ");
            int atoms[] = getAtomsForCommand(cmd);
            for (int i=0; i<atoms.length; i++) dpout.print(""+atoms[i]+" ");
            dpout.print("<BR>");
            dpout.print(prefix+"......|<BR>");
                        
            // plot op1 (-1: atom operand, -2: fuse operand)
            if (getOp1Type(cmd) == -1) dpout.print(prefix+"......+-[ATOM] id: "+OP1_Ref[cmd]+"<BR>");
            if (getOp1Type(cmd) == -2) { 
                dpout.print(prefix+"......"+"+-"); 
                printoutRecursion(dpout,prefix+"......|",OP1_Ref[cmd]);
            }
            
            // plot op2
            dpout.print(prefix+"......|<BR>");
            if (getOp2Type(cmd) == -1) dpout.print(prefix+"......+-[ATOM] id: "+OP2_Ref[cmd]+"<BR>");
            if (getOp2Type(cmd) == -2) { 
                dpout.print(prefix+"......"+"+-"); 
                printoutRecursion(dpout,prefix+".......",OP2_Ref[cmd]);
            }
        }
    
        void printout(debugPrintout dpout) {
            dpout.println("Reference sequence:");
            dpout.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD>"+
            "<TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD><TD ROWSPAN = 2>StepFlag</TD>"+
            "<TD ROWSPAN = 2>StepDesc</TD></TR>");
            dpout.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
            for (int i=0; i<cmds; i++) {
                String flag="";
                // Flags 1 to 5 get a label, and any other value is printed with an empty one.
                switch (this.OP_Flags[i]) {
                case 1:
                    flag="CHAIN atom fuse to fragment";
                    break;
                case 2:
                    flag="RING atom fuse to fragment";
                    break;
                case 3:
                    flag="RING CLOSE atom fuse to fragment";
                    break;
                case 4:
                    flag="INTER RING BACKBONE atom fuse to fragment";
                    break;
                case 5:
                    flag="RINGSET CENTER atom fuse to fragment";
                    break;
                }
                
                String desc="";
                // OP_Desc is a bit set, so one step can be both a HOP layer atom and HOP layer
                // final.
                if ((this.OP_Desc[i] & 1)       != 0) desc+="HOP layer atom; ";
                if ((this.OP_Desc[i] & 2)       != 0) desc+="HOP layer final; ";
                
                dpout.print("<TR><TD>"+i+"</TD><TD>");
                if (getOp1Type(i)==-1) dpout.print("A");
                if (getOp1Type(i)==-2) dpout.print("F");
                dpout.print("</TD><TD>"+OP1_Ref[i]+"</TD><TD>");
                if (getOp2Type(i)==-1) dpout.print("A");
                if (getOp2Type(i)==-2) dpout.print("F");
                dpout.print("</TD><TD>"+OP2_Ref[i]+"</TD>" + 
                            "<TD>"+FW_Ref[i]+"</TD><TD>"+setNo[i]+"</TD>"+
                            "<TD>"+OP_Flags[i]+" ("+flag+")</TD>"+
                            "<TD>"+OP_Desc[i]+" ("+desc+")</TD>"+
                            "</TR>");                    
            }
            dpout.print("</TABLE>");
            dpout.println("Atom references:");
            dpout.printVector(ATOM_Ref);
            dpout.println("Glue tree:");
            dpout.print("<TT>");
            // The last command is printed as the root of the glue tree.
            printoutRecursion(dpout, "&nbsp;", cmds-1); 
            dpout.print("</TT>");
        }
        
        public void printoutViewApplet(   debugPrintout dp, 
                                          String strID, 
                                          String HTML,
                                          String javascriptTitle,
                                          String[] Title,
                                          String[] selection,
                                          int molecules, 
                                          String linkName) {
            int cols,rows,vrows;
            String filename;
            filename = HTML+".html";
        
            // Three cells per row, with at most two rows shown: 7 molecules gives rows = 3, vrows
            // = 2 and cols = 3, so the applet is 3*300+22 = 922 by 2*300+42 = 642 pixels.
            rows  = (int)Math.ceil( ((double)molecules)/3.0 );
            vrows = rows > 2 ? 2 : rows;
            cols  = molecules < 3 ? molecules : 3; 
            
            debugPrintHTML html = new debugPrintHTML( "DEBUG/"+filename );
            html.print("<CENTER>"+(javascriptTitle==null ? "": javascriptTitle)+"</CENTER><BR>");        
            html.print("<CENTER>"); 
            html.print("<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
            html.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
            html.print("<param NAME=\"border\" VALUE=\"1\">\n");
            html.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
            html.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
            html.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            html.print("<param NAME=\"navmode\" VALUE=\"rotZ\">\n");
            html.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            html.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            for (int i=0; i<molecules; i++){
                // Missing titles become empty labels, and a selection parameter is written only
                // for cells that have a non-null entry.
                String sis=Title!=null && i<Title.length ? Title[i] : "";
                html.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+strID+"|"+sis+"\">\n");
                if (selection!=null && selection.length>i && selection[i]!=null){
                    html.print("<param NAME=\"selection"+i+"\" VALUE=\""+selection[i]+"\">\n");
                }
            }
            html.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");    
            html.print("</applet></CENTER>\n");
            html.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
            
            // button opening the applet page
            dp.print("<script type=\"text/javascript\">\n");
            dp.print("<!--\n");
            // HTML is used both as the page name and as part of a JavaScript function name, so it
            // has to be valid in both.
            dp.print("function NewWindow_"+HTML+"( ){\n");
            // The popup is sized from the same grid: for 3 columns and 2 visible rows it is 950 by
            // 720.
            dp.print("    MyExample=window.open(\""+HTML+".html\","
                    +   "\"xname\","
                    +   "\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"
                    +   "width="+(300*cols+50)+","
                    +   "height="+(300*vrows+120)+"\");\n"
                    );
            dp.print("}\n");
            dp.print("// -->\n");
            dp.print("</script>\n");
            
            dp.print("<FORM>");
            dp.print("<input type=\"button\" value=\""+linkName+"\" OnClick=\"NewWindow_"+HTML+"()\")\">");    
            dp.print("</FORM>");            
        }
    }
    
    /**
     * Holds per-atom conformer counts, dimensionalities, fragment membership and per-conformer
     * coordinates for one fuse command sequence.
     */
    public static class FragmentStore {
        public FuseCommandSequence seq;
        int atoms = 0;
        public int multi = 0;
        public double denergy[] = null;
        public multiDim coords[] = null;
        public multiDim metric = null;
        /**
        * Number of reference conformers for each atom
        */
        public int confs[] = null;
    
        /**
        * dimensionality of each atom in each conformer structure
        */
        public int dims[][] = null;
    
        /**
        * Fragment of each atom, negative if the atom belongs to none
        */
        public int fcmd[] = null;    
    
        public int maxDim=3;    
                
        /**
         * Returns -1 whatever wait is.
         */
        public int showChooseDialog (boolean wait) {
            return -1;
        }                
                
        int writeConformer(String filename, int i){
            int maxd=0;
            try {
                // copy the molecule
                Molecule cm = new Molecule();
                this.seq.mol.originalM.clonecopy(cm);
            
                // remove any bond BETWEEN fragments
                int i1,i2;
                // Bonds are visited from the last index down, so removing one never shifts the
                // index of a bond still to be visited.
                for (int i3 = cm.getBondCount() - 1; i3 >= 0; --i3) {
                    i1 = cm.indexOf(cm.getBond(i3).getAtom1());
                    i2 = cm.indexOf(cm.getBond(i3).getAtom2());
                    // A bond is dropped when its first atom belongs to no fragment or its two
                    // atoms belong to different fragments, so each fragment is written as a
                    // separate piece.
                    if (fcmd[i1] < 0 || this.fcmd[i1]!=this.fcmd[i2]) cm.removeEdge(cm.getBond(i3));
                }
            
                // The file is opened for appending, so repeated calls on the same name add more
                // mol blocks instead of replacing them.
                PrintStream o = new PrintStream(new FileOutputStream(filename,true));
                // i == -1 writes every conformer counted for the atom named by the first command's
                // OP1; any other i writes only conformer i.
                int minindex = i==-1 ? 0 : i;
                int maxindex = i==-1 ? this.confs[this.seq.OP1_Ref[0]] : i+1 ;
                
                for (;minindex<maxindex;minindex++) {
                    int j;
                    double x,maxx;
        
                    /* find atom with maximum x-coo */
                    maxx = this.coords[minindex].getV(0,0);
                    for (j=1; j < this.seq.mol.a; j++) {
                        x = this.coords[minindex].getV(j,0);
                        if (maxx<x) maxx = x;
        
                    }
                    /* coordinates of atom 0, used for atoms outside the fragments */
                    double dx = this.coords[minindex].getV(0,0);
                    double dy = 0, dz = 0;
                    if (this.dims[minindex][0] >= 2) {dy = this.coords[minindex].getV(0,1);}
                    if (this.dims[minindex][0] >= 2) {dz = this.coords[minindex].getV(0,2);}
        
                    // iterate on atoms
                    for (j = 0; j < this.seq.mol.a; j++) {
                        MolAtom mat = cm.getAtom(j);
                        int d = this.dims[minindex][j];
                        // Atoms outside every fragment all get atom 0's coordinates, so they
                        // collapse onto one point instead of keeping stale positions.
                        if (this.fcmd[j] < 0) {
                            mat.setX(dx);  
                            mat.setY(dy);
                            mat.setZ(dz);
                        } 
                        else {
                            // maxd is the highest dimensionality of any fragment atom across all
                            // conformers written in this call, and is what the method returns.
                            if (d > maxd) maxd=d;
                            mat.setX(this.coords[minindex].getV(j,0));
                            // Coordinates beyond an atom's dimensionality are written as 0, e.g. a
                            // 2D atom keeps x and y and gets z = 0.
                            mat.setY(d < 2 ? 0 : this.coords[minindex].getV(j,1));
                            mat.setZ(d < 3 ? 0 : this.coords[minindex].getV(j,2));
                        }
                    }
                    // Forcing dimension 3 makes the mol output carry z values even when every
                    // placed atom is lower-dimensional.
                    cm.setDim(3);
                    o.print(cm.toFormat("mol"));
                }
            } catch (Exception ex) {
            }
            return maxd;
        }
        
        void fillConformerInfo(ConformerInfo ret) {
            int i,j,k;
            if (ret==null) return;
            
            // fill stat members
            ret.validAtoms=this.atoms;
            // The conformer count is taken from atom 0 and applied to every atom.
            ret.validConformers=this.confs[0];
            
            // fill coordinates
            ret.coordinates=new double[ret.validConformers][ret.validAtoms][3];
            for (i=0; i<ret.validConformers; i++) {
                for (j=0; j<ret.validAtoms; j++) {
                    double data[] = this.getCoordinate(i,j);
                    for (k=0; k<3; k++) {
                        ret.coordinates[i][j][k] = data[k];
                    }
                }
            }
            
            ret.energy=new double[ret.validConformers];
            // Without Dreiding energies the energy array keeps Java's default of 0.0 for every
            // conformer.
            if (this.denergy!=null){
                for (i=0; i<ret.validConformers; i++) {
                    ret.energy[i] = this.denergy[i];
                }
            }
        }
        
        void writeAllConformers(String filename) {
            writeConformer(filename,-1);
        }
        
        public void writeConformersApplet(debugPrintout dp, String selection, String title) {
            this.writeConformersApplet(dp,null,selection,title);
        }
        
        public void writeConformersApplet(debugPrintout dp, String strID, String selection, String title){
            int cols,rows,vrows;
            // One cell per conformer of the atom named by the first command's OP1, laid out with
            // the same three-column grid as printoutViewApplet.
            int molecules=this.confs[this.seq.OP1_Ref[0]];
            if (molecules % 3 == 0) rows = molecules / 3;
            else rows = molecules / 3 + 1;
            vrows = rows < 2 ? rows : 2;
            cols  = molecules < 3 ? molecules : 3;
            
            // The ID names the HTML page, each conformer's mol file and the JavaScript function,
            // so a generated one is used when none is given.
            if (strID==null) strID = getNewStringID();
            // linkname
            dp.print("<script type=\"text/javascript\">\n");
            dp.print("<!--\n");
            dp.print("function NewWindow_"+strID+"( ){\n");
            dp.print("    MyExample=window.open(\""+strID+".html\","
                    +   "\"xname\","
                    +   "\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"
                    +   "width="+(300*cols+50)+","
                    +   "height="+(300*vrows+120)+"\");\n"
                    );
            dp.print("}\n");
            dp.print("// -->\n");
            dp.print("</script>\n");
            
            dp.print("<FORM>");
            dp.print("<input type=\"button\" value=\"Show fragments\" OnClick=\"NewWindow_"+strID+"()\")\">");    
            dp.print("</FORM>");
            
            // applet html
            debugPrintHTML html= new debugPrintHTML( "DEBUG/"+strID+".html" );
            html.print("<CENTER>"+title+"</CENTER><BR>");        
            html.print("<CENTER>"); 
            html.print("<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
            html.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
            html.print("<param NAME=\"border\" VALUE=\"1\">\n");
            html.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
            html.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
            html.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            html.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            html.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            for (int i=0; i<molecules; i++){
                String whichFragment = strID + "_conf"+i+".mol";
                // Each conformer goes to its own mol file, and the returned dimensionality is
                // shown in that cell's label.
                int maxdim = writeConformer("DEBUG/"+whichFragment,i);
                String sis="C: "+i+" (maxD="+maxdim+")";
                html.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+whichFragment+"|"+sis+"\">\n");
                // The same selection string is applied to every cell.
                if (selection!=null){
                        html.print("<param NAME=\"selection"+i+"\" VALUE=\""+selection+"\">\n");
                }
            }
            html.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");    
            html.print("</applet></CENTER>\n");
            html.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }        
                
        /**
        * Prints out the fragment store on the "consumer"
        */
        public void printOut(debugPrintout consumer) {
            // Returns without output when there is no consumer or it is not printing.
            if (consumer==null || consumer.willPrint==false) return;
            
            // decide number of conformer
            int maxConf = 0;
            // The widest atom row decides how many coordinate columns the table spans.
            for (int i=0; i<this.atoms; i++) if (this.confs[i]>maxConf) maxConf = this.confs[i];        
            
            // Write coordinate vectors
            consumer.incLevel("State of fragment store");
            consumer.println("<CENTER><B>Static info</B></CENTER>");
            consumer.println("atoms=  "+this.atoms);
            consumer.println("multi=  "+this.multi);
            consumer.println("maxDim= "+this.maxDim);
        
            // logging as table to get the connection behind the data.
            consumer.printBC("Dreiding energy");
            if (this.denergy==null) {
                consumer.printB("N/A");
            } else {
                consumer.Tstart();
                consumer.Trow();
                consumer.TprintBC("Conformer:");
                for (int i=0; i<this.denergy.length; i++) consumer.TprintBC(""+i);
                consumer.Trow();
                consumer.TprintBC("Energy:");
                for (int i=0; i<this.denergy.length; i++) consumer.TprintBC(debugPrintout.formatNumber(denergy[i]));            
                consumer.Tstop();        
            }
        
            consumer.println("<CENTER><B>Atom-based info info</B></CENTER>");
            consumer.print("<TABLE border=1>");
            consumer.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD>" + 
                                    "<TD rowspan=3><B>FCMD</TD><TD colspan="+maxConf+"><B>Coordinates</B></TD></TR>");
            consumer.print("<TR><TD colspan="+maxConf+"><B>Metric vector</B></TD></TR>");
            consumer.print("<TR>");
            for (int j=0; j<maxConf ;j++) consumer.print("<TD>"+j+"</TD>");            
            consumer.print("</TR>");            
            for (int i=0; i<this.atoms ;i++) {
                consumer.print("<TR><TD rowspan=2>"+i+"</TD><TD rowspan=2>"+this.confs[i]+"</TD><TD rowspan=2>"+this.fcmd[i]+"</TD>");
                for (int j=0; j<this.confs[i]; j++) {
                    // dims is indexed [conformer][atom], the opposite order from the atom-major
                    // loop here.
                    consumer.print("<TD><TT>"+this.dims[j][i]+"D </TT>");
                    for (int k=0; k<this.dims[j][i]; k++) {
                        consumer.print(debugPrintout.formatNumber(this.coords[j].getV(i,k))+" ");
                    }
                    consumer.print("</TD>");                    
                }
                consumer.print("</TR>");                
                consumer.print("<TR>");
                for (int j=0; j<this.confs[i]; j++) {
                    consumer.print("<TD><TT>"+this.dims[j][i]+"D </TT>");
                    for (int k=0; k<this.dims[j][i]; k++) {
                        // The metric holds one row per conformer per atom, conformer-major: with 5
                        // atoms, conformer 2 of atom 3 is row 2*5+3 = 13.
                        consumer.print(debugPrintout.formatNumber(this.metric.getV(j*this.atoms+i,k))+" ");
                    }
                    consumer.print("</TD>");                    
                }
                consumer.print("</TR>");
            }
            consumer.print("</TABLE>");
            consumer.decLevel();
        }
        
        boolean printStereoBackcheck(debugPrintout dp) {
            boolean status=true;
            
            dp.incLevel("Stereo backcheckcheck ");
            
            // check each conformer
            for (int i=0; i<this.confs[this.seq.OP1_Ref[0]];i++) {
                dp.printB("Check conformer "+i);
                // A final copy of i is needed because the anonymous query class can only capture
                // effectively final locals.
                final int k=i;
                // Atoms with no conformers count as unplaced, and get() returns null for them
                // instead of a coordinate.
                StereoCriteriaList.coordinateQuery query= new StereoCriteriaList.coordinateQuery() { 
                    public double[] get(int idx){
                      if (confs[idx]==0) return null;
                      return getCoordinate(k,idx);
                    }
                    public boolean isPlaced(int idx){
                        return confs[idx] > 0 ? true : false;
                    }
                };
                boolean conformerStatus = this.seq.mol.stereo.checkStereo(query,dp);
                if (!conformerStatus) dp.printB("FAILED");
                // A single failed conformer makes the overall result false, but the loop still
                // checks and reports every conformer.
                status&=conformerStatus;
            }
            if (!status){
                dp.decLevel("Stereo check: FAILED");
            }
            else {
                dp.decLevel();
            }
            return status;
        }

		void printInnerCoordinates(debugPrintout DP) {
			DP.incLevel("Inner coordinates");
			double[] mt1;

			int maxConfs = 0;
			// The widest conformer count sets how many value columns each table has.
			for (int i = 0; i < atoms; i++) {
				if (confs[i] > maxConfs)
					maxConfs = confs[i];
			}
			DP.println("<B><CENTER>Bond length</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "#");
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Type");
			DP.TprintBC(1, maxConfs, "length");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.b; i++) {
				int a1 = seq.mol.bat[0][i];
				int a2 = seq.mol.bat[1][i];
				if (fcmd[a1] == fcmd[a2] && fcmd[a1] >= 0) {
					DP.Trow();
					DP.TprintBC("" + i);
					DP.TprintC("" + a1);
					DP.TprintC("" + a2);
					DP.TprintC("" + seq.mol.bdesc[i]);
					for (int k = 0; k < confs[a1]; k++) {
						// written on the fly, so computing in metric with
						// assumption, that it is actually a metric
						double v1[] = this.getCoordinate(k, a1);
						double v2[] = this.getCoordinate(k, a2);
						mt1 = this.getMetric(k, a1);
						double d0 = V.dotUsingMetric(V.minus(v1, v2), mt1);
						// The metric square is taken by absolute value before the root, so a
						// negative metric product still prints a length.
						d0 = Math.sqrt(Math.abs(d0));
						DP.Tprint(DP.formatNumber(d0));
					}
				}
			}
			DP.Tstop();

			// Angles between atoms
			DP.println("<B><CENTER>Bond angles</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Atom3");
			DP.TprintBC(2, 1, "Flags<SUB>Atom2</SUB>");
			DP.TprintBC(1, maxConfs, "Angle");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.a; i++) {
				for (int j = 0; j < seq.mol.ctab[i].length - 1; j++) {
					for (int j2 = j + 1; j2 < seq.mol.ctab[i].length; j2++) {
						int a1 = seq.mol.ctab[i][j];
						int a2 = seq.mol.ctab[i][j2];
						if (fcmd[a1] == fcmd[i] && fcmd[i] == fcmd[a2] && fcmd[a1] >= 0) {
							DP.Trow();
							DP.TprintBC("" + a1);
							DP.TprintBC("" + i);
							DP.TprintBC("" + a2);
							DP.TprintC("" + seq.mol.atomFlag[i]);
							for (int k = 0; k < confs[a1]; k++) {
								// written on the fly, so computing in metric
								// with assumption, that it is actually a metric
								double v1[] = this.getCoordinate(k, a1);
								double v1c[] = this.getCoordinate(k, i);
								double v2[] = this.getCoordinate(k, a2);
								// Only atom a1's metric is used for all three distances, so the
								// three atoms are taken to share one frame.
								mt1 = this.getMetric(k, a1);
								double d1 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1, v1c), mt1)));
								double d2 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1c, v2), mt1)));
								double d3 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1, v2), mt1)));
								// Law of cosines on metric distances, giving degrees. For example,
								// d1 = d2 = 1 and d3 = sqrt(2) give acos(0) = 90.
								double ang = Math.acos((d1 * d1 + d2 * d2 - d3 * d3) / (2 * d1 * d2)) * 180 / Math.PI;
								DP.Tprint(DP.formatNumber(ang));
							}
						}
					}
				}
			}
			DP.Tstop();

			// Dihedral angles between atoms
			DP.println("<B><CENTER>Dihedral angles</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Atom3");
			DP.TprintBC(2, 1, "Atom4");
			DP.TprintBC(1, maxConfs, "Angle");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.a; i++) {
				for (int j = 0; j < seq.mol.ctab[i].length; j++) {
					int j2 = seq.mol.ctab[i][j];
					for (int j3 = 0; j3 < seq.mol.ctab[j2].length; j3++) {
						int j4 = seq.mol.ctab[j2][j3];
						// Skipping back to i and to j2 keeps the walk to real four-atom paths.
						// Each path is still listed from both ends.
						if (j4 != i) {
							for (int j5 = 0; j5 < seq.mol.ctab[j4].length; j5++) {
								int j6 = seq.mol.ctab[j4][j5];
								if (j6 != j2) {
									if (fcmd[i] == fcmd[j2] && fcmd[j2] == fcmd[j4] && fcmd[j4] == fcmd[j6]
											&& fcmd[i] >= 0) {
										DP.Trow();
										DP.TprintBC("" + i);
										DP.TprintBC("" + j2);
										DP.TprintBC("" + j4);
										DP.TprintBC("" + j6);
										for (int k = 0; k < confs[i]; k++) {
											// written on the fly, so computing
											// in metric with assumption, that
											// it is actually a metric on the
											// same frame
											double v1[] = this.getCoordinate(k, i);
											double v2[] = this.getCoordinate(k, j2);
											double v3[] = this.getCoordinate(k, j4);
											double v4[] = this.getCoordinate(k, j6);
											double ang = WishListItem.calcDihedralAngle(v1, v2, v3, v4);
											DP.Tprint(DP.formatNumber(ang));
										}
									}
								}
							}
						}
					}
				}
			}
			DP.Tstop();

			// All interatomic distances
			DP.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(1, confs[0], "Metrid/distance");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < atoms; i++) {
				for (int j = i + 1; j < atoms; j++) {
					if (fcmd[i] == fcmd[j] && fcmd[i] >= 0) {
						DP.Trow();
						DP.TprintBC("" + i);
						DP.TprintBC("" + j);
						if (fcmd[i] == fcmd[j]) {
							for (int k = 0; k < confs[i]; k++) {
								// written on the fly, so computing in metric
								// with assumption, that it is actually a metric
								// on the same frame
								double v1[] = this.getCoordinate(k, i);
								double v2[] = this.getCoordinate(k, j);
								mt1 = this.getMetric(k, i);
								double d0 = V.dotUsingMetric(V.minus(v1, v2), mt1);
								DP.Tprint(DP.formatNumber(d0) + " (" + DP.formatNumber(Math.sqrt(Math.abs(d0))) + ")");
							}
						}
					}
				}
			}
			DP.Tstop();
			DP.decLevel();
		}

		public void updateFcmd(int step) {
			// Type -1 joins two atoms, -2 an atom with the atoms of another command, -3 the atoms
			// of two commands. Any other type leaves fcmd unchanged.
			if (this.seq.OP_Type[step] == -1) {
				fcmd[this.seq.OP1_Ref[step]] = step;
				fcmd[this.seq.OP2_Ref[step]] = step;
				return;
			}
			if (this.seq.OP_Type[step] == -2) {
				fcmd[this.seq.OP1_Ref[step]] = step;
				int atl[] = this.seq.getAtomsForCommand(this.seq.OP2_Ref[step]);
				for (int i = 0; i < atl.length; i++)
					fcmd[atl[i]] = step;
			}
			if (this.seq.OP_Type[step] == -3) {
				int atl[] = this.seq.getAtomsForCommand(this.seq.OP1_Ref[step]);
				for (int i = 0; i < atl.length; i++)
					fcmd[atl[i]] = step;
				int atl1[] = this.seq.getAtomsForCommand(this.seq.OP2_Ref[step]);
				for (int i = 0; i < atl1.length; i++)
					fcmd[atl1[i]] = step;
			}
		}

		public double[] getMetric(int c, int a) {
			// The length comes from dims, which start at 0, so this returns an empty array until a
			// dimension is set.
			double ret[] = new double[this.dims[c][a]];
			// Metric rows are laid out conformer-major: row c * atoms + a, so with 10 atoms,
			// conformer 2 of atom 3 is row 23. The metric therefore needs atoms * multi rows.
			int al = c * atoms + a;
			for (int i = 0; i < ret.length; i++)
				ret[i] = this.metric.getV(al, i);
			return ret;
		}

		public void setMetric(int c, int a, int m, double v) {
			// Must use the same c * atoms + a row layout as getMetric, or values land on another
			// conformer's row.
			int al = c * atoms + a;
			this.metric.putV(al, m, v);
		}

		public int getConformerCount(int step) {
			// One atom stands for the whole fragment, so every atom of a fragment must carry the
			// same conformer count.
			int fa = seq.getAnAtomFromFragment(step);
			return confs[fa];
		}

		public double[] getCoordinate(int c, int a) {
			double ret[] = new double[this.dims[c][a]];
			for (int i = 0; i < ret.length; i++)
				ret[i] = this.coords[c].getV(a, i);
			return ret;
		}

		public FragmentStore(FuseCommandSequence myseq, int fcmod) {
			seq = myseq;
			atoms = seq.mol.a;
			multi = fcmod;
			coords = new multiDim[multi];
			for (int i = 0; i < multi; i++)
				coords[i] = new multiDim(atoms, 3);
			metric = new multiDim(atoms * multi, coords[0].maxDim);
			confs = new int[atoms];
			dims = new int[multi][atoms];
			fcmd = new int[atoms];
			for (int i = 0; i < atoms; i++) {
				confs[i] = 0; // zero conformer, so yet no coord...
				for (int j = 0; j < multi; j++)
					dims[j][i] = 0;
				// A value of -1 here also keeps the atom out of every table in
				// printInnerCoordinates.
				fcmd[i] = -1; // not yet covered by any command
			}
		}        
    }

	/**
	 * Fragment optimizer works on a molecule like substructure. Additionally it can make use of
	 * multiDim instance for atom coordinates storage
	 */
	public static class FragmentOptimizer implements Opt3D.MolCT {
		FragmentStore frags = null;

		int step = 0;

		int[] fragAtoms = null;
		int[] atomToFragAtom = null;

		/**
		 * atomic numbers
		 */
		int anum[] = null;

		/**
		 * bond orders
		 */
		int borders[] = null;

		int[] batom1 = null, batom2 = null;

		/**
		 * connectivity table
		 */
		int[][] ctab = null;

		/**
		 * bond list
		 */
		int[][] blist = null;

		/**
		 * bond order list
		 */
		int[][] bolist = null;

		// single instance get methods scratches
		double atomCoordinateScratch[] = null;
		double atomLocalCoordinateScratch[][] = null;

		int atomNumberScratch[] = null;
		double[][] localDerivateScratch;

		public static final int COORD_MULTIDIM = 1;

		int coordType = -1;

		/**
		 * for local coord storage
		 */
		multiDim coord = null;

		boolean faProjNeed = false;
		int dim = 0;

		/**
		 * 
		 * @param DP
		 */
		void printout(debugPrintout DP) {
			DP.println("fragmentAtoms:");
			DP.printVector(fragAtoms);
			DP.println("AtomTFragment proj:");
			DP.printVector(atomToFragAtom);

			DP.print("<CENTER><B>Atoms</B></CENTER>");
			DP.print("Atoms: " + fragAtoms.length + "");
			DP.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
			for (int i = 0; i < fragAtoms.length; i++)
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>" + anum[i] + "</TD></TR>");
			DP.print("</TABLE>");

			DP.print("<CENTER><B>BONDS</B></CENTER>");
			DP.print("Bonds: " + batom1.length + "");
			DP.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
			for (int i = 0; i < batom1.length; i++)
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>" + batom1[i] + "</TD><TD>" + batom2[i] + "</TD><TD>"
						+ borders[i] + "</TD></TR>");
			DP.print("</TABLE>");

			DP.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
			DP.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
			for (int i = 0; i < ctab.length; i++) {
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>");
				for (int j = 0; j < ctab[i].length; j++)
					DP.print(ctab[i][j] + (j < ctab[i].length - 1 ? ", " : ""));
				DP.print("</TD><TD>");
				for (int j = 0; j < blist[i].length; j++)
					DP.print(blist[i][j] + (j < blist[i].length - 1 ? ", " : ""));
				DP.print("</TD><TD>");
				for (int j = 0; j < bolist[i].length; j++)
					DP.print(bolist[i][j] + (j < blist[i].length - 1 ? ", " : ""));
				DP.print("</TD></TR>");
			}
			DP.print("</TABLE>");
		}

		public void setStoreMultiDim(multiDim scoord, boolean isProj, int sdim) {
			coord = scoord;
			faProjNeed = isProj;
			dim = sdim;
			coordType = COORD_MULTIDIM;
		}

		public FragmentOptimizer(FragmentStore fs, int step, int[] fragAtoms, int[] atomToFragAtom) {
			this.frags = fs;
			this.step = step;
			// A null fragAtoms or atomToFragAtom is rebuilt from the command at this step.
			if (fragAtoms != null)
				this.fragAtoms = fragAtoms;
			else
				this.fragAtoms = frags.seq.getAtomsForCommand(step);
			if (atomToFragAtom != null)
				this.atomToFragAtom = atomToFragAtom;
			else
				this.atomToFragAtom = frags.seq.getAtomsToFragAtomsTable(this.fragAtoms);
			myMolecule mol = frags.seq.mol;
			// now we need something like a mol.subMol
			anum = new int[this.fragAtoms.length];
			for (int i = 0; i < anum.length; i++)
				anum[i] = mol.anum[this.fragAtoms[i]];
			// bonds
			// ctab
			int b = 0;
			// First pass only counts the bonds with both ends inside the fragment, so the arrays
			// can be sized exactly. An entry of -1 in atomToFragAtom marks an atom outside.
			for (int i = 0; i < mol.b; i++) {
				if (this.atomToFragAtom[mol.bat[0][i]] == -1 || this.atomToFragAtom[mol.bat[1][i]] == -1)
					continue;
				b++;
			}
			borders = new int[b];
			batom1 = new int[b];
			batom2 = new int[b];

			ctab = new int[this.fragAtoms.length][];
			blist = new int[this.fragAtoms.length][];
			bolist = new int[this.fragAtoms.length][];

			b = 0;
			for (int i = 0; i < mol.b; i++) {
				if (this.atomToFragAtom[mol.bat[0][i]] == -1 || this.atomToFragAtom[mol.bat[1][i]] == -1)
					continue;
				borders[b] = mol.getBondOrder(i);
				// Bond ends are stored as fragment-local indices, not molecule indices.
				batom1[b] = this.atomToFragAtom[mol.bat[0][i]];
				batom2[b] = this.atomToFragAtom[mol.bat[1][i]];
				b++;
			}
			// Neighbours are counted and then filled in two passes, keeping only those inside the
			// fragment, in the molecule's order.
			for (int i = 0; i < this.fragAtoms.length; i++) {
				int b1 = 0;
				for (int j = 0; j < mol.ctab[this.fragAtoms[i]].length; j++) {
					if (this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]] == -1)
						continue;
					b1++;
				}
				ctab[i] = new int[b1];
				blist[i] = new int[b1];
				bolist[i] = new int[b1];
				b1 = 0;
				for (int j = 0; j < mol.ctab[this.fragAtoms[i]].length; j++) {
					if (this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]] == -1)
						continue;
					ctab[i][b1] = this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]];
					b1++;
				}
			}
			// For each bond, its index and order are placed at the slot where the partner appears
			// in each end atom's ctab row. The search stops at the row end if the partner is not
			// found.
			for (int i = 0; i < b; i++) {
				int j = 0;
				boolean met = false;
				while (!met) {
					if (ctab[batom1[i]][j] == batom2[i]) {
						blist[batom1[i]][j] = i;
						bolist[batom1[i]][j] = borders[i];
						met = true;
					} else {
						j++;
						if (j >= ctab[batom1[i]].length)
							met = true;
					}
				}
				j = 0;
				met = false;
				while (!met) {
					if (ctab[batom2[i]][j] == batom1[i]) {
						blist[batom2[i]][j] = i;
						bolist[batom2[i]][j] = borders[i];
						met = true;
					} else {
						j++;
						if (j >= ctab[batom2[i]].length)
							met = true;
					}
				}

			}

		}

		public double[] getMetric() {
			double[] ret = new double[dim];
			// Returns all zeros unless a multiDim store was set.
			if (this.coordType == COORD_MULTIDIM) {
				for (int i = 0; i < dim; i++)
					ret[i] = this.coord.getM(i);
			}
			return ret;
		}

		public void askCoordinates(int a, double[] ret) {
			// Unless a multiDim store was set, ret is left untouched.
			if (this.coordType == COORD_MULTIDIM) {
				// With projection on, a fragment-local index is mapped to the molecule index used
				// by the shared store.
				if (faProjNeed)
					a = fragAtoms[a];
				for (int i = 0; i < dim; i++) {
					ret[i] = coord.getV(a, i);
				}
				// Components past dim are zeroed, so a 2-dimensional store read into a length-3
				// row gets z = 0.
				for (int i = dim; i < ret.length; i++) {
					ret[i] = 0;
				}
			}
		}

		public void setCoordinates(int a) {
			if (this.coordType == COORD_MULTIDIM) {
				if (faProjNeed)
					a = fragAtoms[a];
				for (int i = 0; i < this.dim; i++) {
					// Writes the first dim values of atomCoordinateScratch, which must already be
					// allocated by getAtomCoordinateScratch.
					coord.putV(a, i, atomCoordinateScratch[i]);
				}
			}
		}

		public void askCoordinates(int a) {
			askCoordinates(a, atomCoordinateScratch);
		}

		/**
		 * even singular case
		 * 
		 * @param nrAtoms
		 */
		public void askLocalCoordinates(int nrAtoms) {
			// Up to three dimensions, coordinates are copied as they are, padded with zeros.
			if (dim <= 3) {
				for (int i = 0; i < nrAtoms; i++)
					askCoordinates(atomNumberScratch[i], atomLocalCoordinateScratch[i]);
			} else {
				// as in the optimization, compute the local coord frame and make
				// dot product...
				for (int i = 0; i < 3; i++)
					atomLocalCoordinateScratch[0][i] = 0;
				// With one atom, only the origin row is set. The first atom is the origin, and the
				// others are expressed against it.
				if (nrAtoms > 1) {
					// rather compute in 3 dimension with best fixed 3d system
					if (nrAtoms > 4) {
						// The scratch holds four rows, so at most four atoms are used.
						nrAtoms = 4;
					}
					double ma[] = this.getMetric();
					double a1[][] = new double[nrAtoms][dim];
					for (int i = 0; i < nrAtoms; i++)
						askCoordinates(atomNumberScratch[i], a1[i]);
					double a2[][] = new double[nrAtoms - 1][];
					for (int i = 0; i < nrAtoms - 1; i++) {
						a2[i] = V.minus(a1[i + 1], a1[0]);
						// Gram-Schmidt under the metric: each difference vector has its
						// projections on the earlier axes removed before it is normalized.
						for (int j = 0; j < i; j++) {
							double a3 = V.dotUsingMetric(a2[i], a2[j], ma);
							V.minusWriteBackToa(a2[i], V.dot(a3, a2[j]));
						}
						double nla = V.dotUsingMetric(a2[i], ma);
						// Vectors whose metric square is 0.0001 or less are left unnormalized, so
						// that a degenerate geometry does not divide by zero.
						if (Math.abs(nla) > 0.0001)
							V.normalize(a2[i], Math.sqrt(Math.abs(nla)));
					}
					for (int i = 0; i < nrAtoms - 1; i++) {
						for (int k = 0; k < 3; k++) {
							atomLocalCoordinateScratch[i + 1][k] = V.dotUsingMetric(V.minus(a1[i + 1], a1[0]), a2[i], ma);
						}
					}
				}
			}
		}

		public void derivateUpdatedNotification() {

		}

		public double[] getAtomCoordinateScratch() {
			// Sized to dim on first use only, so a later change of dim through setStoreMultiDim
			// does not resize it.
			if (atomCoordinateScratch == null)
				atomCoordinateScratch = new double[dim];
			return atomCoordinateScratch;
		}

		public double[][] getAtomLocalCoordinateScratch() {
			if (atomLocalCoordinateScratch == null)
				atomLocalCoordinateScratch = new double[4][3];
			return atomLocalCoordinateScratch;
		}

		public int[] getAtomNumberScratch() {
			if (atomNumberScratch == null)
				atomNumberScratch = new int[4];
			return atomNumberScratch;
		}

		public int[] getAtomNumbers() {
			return anum;
		}

		public int[] getBAtom1() {
			return batom1;
		}

		public int[] getBAtom2() {
			return batom2;

		}

		public int[][] getBOlist() {
			return bolist;
		}

		public int getBond(int at1, int at2) {
			int res = -1;
			// Returns -1 when the two fragment atoms are not bonded.
			for (int j = 0; j < ctab[at1].length && res == -1; j++)
				if (ctab[at1][j] == at2)
					res = blist[at1][j];
			return res;
		}

		public int[] getBondOrders() {
			return borders;
		}

		public int[][] getCtab() {
			return ctab;
		}

		public double[][] getLocalDerivateScratch() {
			if (localDerivateScratch == null)
				localDerivateScratch = new double[4][3];
			return localDerivateScratch;
		}

		public int[][] getBList() {
			return blist;
		}

	};

    /**
     * Molecule tables for 3D cleaning. Atoms 0..a-1 are real; when phantom atoms are enabled they
     * follow as a, a+1, ...
     */
    public static class myMolecule implements Opt3D.MolCT {
        public SelectionMolecule originalM = null;
        Stopper aromaTimer = null;
        /** Number of atoms */
        public int a = 0;
        /**
         * Atomic numbers
         */
        public int[] anum = null;
        /**
         * Atom flags
         */
        public int[] atomFlag = null;
        public double[][] coord = null;
        /**
         * Graph invariants
         */
        public int[] grinv = null;
        /**
         * Atom with the highest graphinvariant for chain elements (-1 for non
         * chain)
         */
        public int chainCenterCandidate = -1;
        /** Number of bonds */
        public int b = 0;
        /**
         * Bond flags
         */
        public int[] bdesc = null;
        /** Bonds: row 0 holds the first atoms, row 1 the second atoms */
        public int[][] bat = null;
        /** Bond length */
        public double[] blen = null;
        /** Atom neighbours */
        public int[][] ctab = null;
        /**
         * Bondlist: position i in blist contains the list of bond connected to
         * atom i.
         */
        public int[][] blist = null;
        /**
         * Bond matrix: bond index of an atom and its ligand, -1 if none
         */
        public int[][] bonds = null;

        /**
         * Initial angle values for 1-3 atoms
         */
        public double[][] forcedAngleValue = null;
        public int[][] forcedAngleA0 = null;
        public int[][] forcedAngleA2 = null;

        /**
         * Ligand permutation vector
         */
        public int[][] ligandPermutation = null;
        /**
         * Smallest set of smallest rings
         */
        public int[][] SSSR = null;
        public int[] ringflags = null;
        public int[][] ringSet = null;

        public int[] rings = null;
        public int[][] atomToRing = null;
        public int[][] atomToRingNextP = null;
        public int[][] atomToRingPrevP = null;
        public int[][] bondToRing = null;

        StereoCriteriaList stereo = null;
        boolean usePhantomAtomsForDreiding = false;
        myList pal = null;

        int[] atomProjection = null;

        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        double[][] atomLocalCoordinateScratch = null;
        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        double[] atomCoordinateScratch = null;
        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        int[] atomNumberScratch = null;
        double[][] localDerivateScratch = null;

        public void askLocalCoordinates(int cnt) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                // Copies at most cnt atoms, also capped by both scratch lengths (4 when allocated
                // by the getters). Does nothing until both scratch arrays exist.
                for (int i = 0; i < cnt && i < atomNumberScratch.length && i < atomLocalCoordinateScratch.length; ++i) {
                    double co[] = getCoordinates(atomNumberScratch[i]);
                    for (int j = 0; j < 3; ++j) {
                        atomLocalCoordinateScratch[i][j] = co[j];
                    }
                }
            }
        }

        /** Coordinates of a real atom or, beyond the atom count, of a phantom atom */
        double[] getCoordinates(int k) {
            // An index k >= a selects phantom entry k-a, so pal must already exist for such
            // indices. The returned array is the stored one, not a copy.
            if (k<a) {
                return coord[k];
            } else {
                return ((StereoCriteriaList.PhantomAtomDescriptor) pal.get(k-a)).coord;
            }
        }

        public void askCoordinates(int atomOffset) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                double co[] = getCoordinates(atomOffset);
                for (int i = 0; i < 3; ++i) {
                    atomCoordinateScratch[i] = co[i];
                }
            }
        }

        /**
         * Reverse of askCoordinates: since getCoordinates returns the stored array, this writes
         * straight into coord or into the phantom descriptor.
         */
        public void setCoordinates(int atomOffset) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                double co[] = getCoordinates(atomOffset);
                for (int i = 0; i < 3; ++i) {
                    co[i] = atomCoordinateScratch[i];
                }
            }
        }

        public void derivateUpdatedNotification() {
        }

        public double[][] getAtomLocalCoordinateScratch() {
            // Allocated once and reused, so every call returns the same array and a later use
            // overwrites earlier results.
            if (atomLocalCoordinateScratch == null) {
                atomLocalCoordinateScratch = new double[4][3];
            }
            return atomLocalCoordinateScratch;
        }

        public double[] getAtomCoordinateScratch() {
            if (atomCoordinateScratch == null) {
                atomCoordinateScratch = new double[3];
            }
            return atomCoordinateScratch;
        }

        public int[] getAtomNumberScratch() {
            if (atomNumberScratch == null) {
                atomNumberScratch = new int[4];
            }
            return atomNumberScratch;
        }
        
        // dreiding derived representation
        /**
         * Atom numbers
         */
        int[] D_anum = null;
        /**
         * First Given Bond Atom
         */
        int[] D_batom1 = null;
        /**
         * Second Given Bond Atom
         */
        int[] D_batom2 = null;
        /**
         * Bond orders
         */
        public int[] D_bondOrders = null;
        /**
         * Atom neighbours as vector presentation
         */
        public int[][] D_CTAB = null;
        /**
         * Bondlist as vector presentation
         */
        public int[][] D_Blist = null;
        /**
         * Bond orders aligned with D_Blist
         */
        public int[][] D_BOlist = null;
        
        
        /**
         * All derived arrays are dropped together; the next getter rebuilds every one of them in a
         * single fill.
         */
        void invalidateDreiding() {
            D_anum = null;
            D_batom1 = null;
            D_batom2 = null;
            D_bondOrders = null;
            D_CTAB = null;
            D_Blist = null;
            D_BOlist = null;
        }
        void addPhantomAtomsForDreiding(debugPrintout onscreen) {
            // Array sizes depend on whether phantoms are included, so the cached Dreiding view
            // must be dropped before switching.
            invalidateDreiding();
            usePhantomAtomsForDreiding = true;
            // The phantom list is built only once and kept when disabled, so re-enabling reuses
            // it; stereo must be set on first use.
            if (pal == null) {
                // every atom is treated as already placed
                pal = stereo.createPhantomAtomList(new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int atom) { return coord[atom]; }
                    public boolean isPlaced(int atom) { return true; }
                }, onscreen);
            }
        }
        void disablePhantomAtomsForDreiding() {
            invalidateDreiding();
            usePhantomAtomsForDreiding = false;
        }
        void updatePhantomCoordinates(debugPrintout onscreen) {
            // Recomputes each phantom from the current real coordinates; needs pal to exist.
            for (int i=0; i<pal.items; ++i) {
                StereoCriteriaItem.refreshPhantomAtom(new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int atom) { return coord[atom]; }
                    public boolean isPlaced(int atom) { return true; }
                }, (StereoCriteriaList.PhantomAtomDescriptor) pal.get(i), onscreen);
            }
        }
        
        void fillDreidingDescriptors() {
            // Phantom atoms get atomic number 1 and indices a+i. Each one adds bond b+i joining it
            // to its base atom ba.
            if (usePhantomAtomsForDreiding) {
                int palLen = pal.size();
                D_anum = new int[a + palLen];
                for (int i = 0; i < a; ++i) {
                    D_anum[i] = anum[i];
                }
                for (int i = 0; i < palLen; ++i) {
                    D_anum[a + i] = 1;
                }
                D_batom1 = new int[b + palLen];
                D_batom2 = new int[b + palLen];
                for (int i = 0; i < b; ++i) {
                    D_batom1[i] = bat[0][i];
                    D_batom2[i] = bat[1][i];
                }
                for (int i = 0; i < palLen; ++i) {
                    D_batom1[b + i] = ((StereoCriteriaList.PhantomAtomDescriptor) pal.get(i)).ba;
                    D_batom2[b + i] = a + i;
                }
                
                D_bondOrders = new int[b + palLen];
                for (int i = 0; i < b + palLen; ++i) {
                    D_bondOrders[i] = getBondOrder(i);
                }
                
                D_CTAB = new int[a + palLen][];
                D_Blist = new int[a + palLen][];
                D_BOlist = new int[a + palLen][];
                // Two passes: count each atom's bonds, allocate exact-size rows, reset the
                // counters to 0, then fill.
                int[] itemlen = new int[a + palLen];
                for (int i = 0; i < D_batom1.length; ++i) {
                    itemlen[D_batom1[i]]++;
                    itemlen[D_batom2[i]]++;
                }
                for (int i = 0; i < itemlen.length; ++i) {
                    D_CTAB[i] = new int[itemlen[i]];
                    D_Blist[i] = new int[itemlen[i]];
                    D_BOlist[i] = new int[itemlen[i]];
                    itemlen[i] = 0;
                }
                for (int i = 0; i < D_batom1.length; ++i) {
                    // Within this loop a and b are the two atoms of bond i and hide the atom and
                    // bond count fields.
                    int a = D_batom1[i];
                    int b = D_batom2[i];
                    D_CTAB[a][itemlen[a]] = b;
                    D_Blist[a][itemlen[a]] = i;
                    D_BOlist[a][itemlen[a]] = D_bondOrders[i];
                    itemlen[a]++;
                    D_CTAB[b][itemlen[b]] = a;
                    D_Blist[b][itemlen[b]] = i;
                    D_BOlist[b][itemlen[b]] = D_bondOrders[i];
                    itemlen[b]++;
                }
            } else {
                // Without phantoms the arrays are shared with anum, bat, ctab and blist, not
                // copied; only the bond orders are new.
                D_anum = anum;
                D_batom1 = bat[0];
                D_batom2 = bat[1];
                
                D_bondOrders = new int[b];
                for (int i = 0; i < b; ++i) {
                    D_bondOrders[i] = getBondOrder(i);
                }
                
                D_CTAB = ctab;
                D_Blist = blist;
                D_BOlist = new int[ctab.length][];
                for (int i = 0; i < ctab.length; ++i) {
                    D_BOlist[i] = new int[ctab[i].length];
                    for (int j = 0; j < ctab[i].length; ++j) {
                        // D_BOlist[i][j] is the order of the bond at position j of atom i's bond
                        // list.
                        D_BOlist[i][j] = D_bondOrders[D_Blist[i][j]];
                    }
                }
            }
        }
        public int[] getAtomNumbers() {
            if (D_anum == null) {
                fillDreidingDescriptors();
            }
            return D_anum;
        }
        public int[] getBAtom1() {
            if (D_batom1 == null) {
                fillDreidingDescriptors();
            }
            return D_batom1;
            
        }
        public int[] getBAtom2() {
            if (D_batom2 == null) {
                fillDreidingDescriptors();
            }
            return D_batom2;
            
        }
        public int getBondOrder(int bond) {
            // Values are twice the bond order: single 2, aromatic 3 (1.5), double 4, triple 6.
            // Aromatic is tested first, so it wins over other order flags. Phantom bonds (index >=
            // b) are single.
            if (bond < b) {
                if (isSet(bdesc[bond], myMoleculeConstants.B_O_AROMATIC)) {
                    return 3; 
                /* aromatic bond */
                } else if (isSet(bdesc[bond], myMoleculeConstants.B_O_DOUBLE)) {
                    return 4;
                } else if (isSet(bdesc[bond], myMoleculeConstants.B_O_TRIPLE)) {
                    return 6;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }
        public int[] getBondOrders() {
            if (D_bondOrders == null) {
                fillDreidingDescriptors();
            }
            return D_bondOrders;            
        }
        public int getBond(int l1, int l2) {
            if (D_CTAB == null) {
                fillDreidingDescriptors();
            }
            // Linear search of l1's neighbours; returns the bond index in Dreiding numbering
            // (phantom bonds included when enabled), or -1 if not adjacent.
            for (int i = 0; i < D_CTAB[l1].length; ++i) {
                if (D_CTAB[l1][i] == l2) {
                    return D_Blist[l1][i];
                }
            }
            return -1;
        }
        public int[][] getCtab() {
            if (D_CTAB == null) {
                fillDreidingDescriptors();
            }
            return D_CTAB;
        }
        public int[][] getBList() {
            if (D_Blist == null) {
                fillDreidingDescriptors();
            }
            return D_Blist;
        }
        public int[][] getBOlist() {
            if (D_BOlist == null) {
                fillDreidingDescriptors();
            }
            return D_BOlist;
        }
        public double[][] getLocalDerivateScratch() {
            if (localDerivateScratch == null) {
                localDerivateScratch = new double[4][3];
            }
            return localDerivateScratch;
        }
        
        // ***************** Additional interface
        public double getBlen(int a0, int l) {
            // Returns -1.0 when there is no bond.
            if (bonds[a0][l] == -1)
                return -1.0;
            return blen[bonds[a0][l]];
        }
        public int getLigands(int a0) {
            // Counts real bonds only; phantom bonds are not included.
            return blist[a0].length;
        }
        public int getLigandNumber(int a, int l2) {
            int la = -1;
            if (ligandPermutation != null && ligandPermutation[a] != null) {
                // With a permutation, the result is the position within the permuted order, not
                // within ctab[a]; -1 if l2 is not a neighbour.
                for (int i = 0; i < ctab[a].length; ++i) {
                    if (ctab[a][ligandPermutation[a][i]] == l2) {
                        la = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < ctab[a].length; ++i) {
                    if (ctab[a][i] == l2) {
                        la = i;
                        break;
                    }
                }
            }
            return la;
        }
        /**
         * Bit layout: bits 0-7 hold 1D flags, bits 8-15 hold 2D flags, and 0x10000 is the first
         * bit above both.
         */
        public int getSSpUnusedBase() { return 0x10000; }
        public int getSSp2DMask() { return 0xff00; }
        public int getSSp2DBase() { return 0x100; }
        public int getSSp1DMask() { return 0x00ff; }
        public int calculateOverlap(int sspA, int sspN1, int sspN2) {
            int n = 0;
            // Counts the bits common to all three values, e.g. 0b1011 & 0b0011 & 0b0111 = 0b0011
            // gives 2. The unsigned shift ends the loop for negative values too.
            for (int ssp = (sspA&sspN1&sspN2); ssp != 0; ssp = ssp>>>1) {
                if ((ssp&1) != 0) {
                    ++n;
                }
            }
            return n;
        }
        public int[][] getHOPPermutations(int ssp) {
            int[][] aa;
            switch (ssp) {
            case (1<<8):
                // All 10 ways to pick a pair from 5 items, with the other three after it in order.
                aa = new int[][] {
                                {0, 1, 2, 3, 4},
                                {0, 2, 1, 3, 4},
                                {0, 3, 1, 2, 4},
                                {0, 4, 1, 2, 3},
                                {1, 2, 0, 3, 4},
                                {1, 3, 0, 2, 4},
                                {1, 4, 0, 2, 3},
                                {2, 3, 0, 1, 4},
                                {2, 4, 0, 1, 3},
                                {3, 4, 0, 1, 2}};
                break;
            case (1<<9):
                // All 15 ways to split 6 items into three pairs, read as consecutive pairs.
                aa = new int[][] {
                                {0, 1, 2, 3, 4, 5},
                                {0, 1, 2, 4, 3, 5},
                                {0, 1, 2, 5, 3, 4},
                                {0, 2, 1, 3, 4, 5},
                                {0, 2, 1, 4, 3, 5},
                                {0, 2, 1, 5, 3, 4},
                                {0, 3, 1, 2, 4, 5},
                                {0, 3, 1, 4, 2, 5},
                                {0, 3, 1, 5, 2, 4},
                                {0, 4, 1, 2, 3, 5},
                                {0, 4, 1, 3, 2, 5},
                                {0, 4, 1, 5, 2, 3},
                                {0, 5, 1, 2, 3, 4},
                                {0, 5, 1, 3, 2, 4},
                                {0, 5, 1, 4, 2, 3}};
                break;
            case (1<<10):
                // Only 1<<8 and 1<<9 have tables; every other value returns null.
                aa = null;
                break;
            default:
                aa = null;
            }
            return aa;
        }
        public int getSSpInfo(int a0, int lig) {
            int sspN = 0;
            // Uses the five flag bits 7..11; an atom with none or several of them set gives 0.
            int sp = atomFlag[a0]&(0x1f<<7);
            int base = getSSp2DBase();
            switch (sp) {
            case (1<<7): // single or highly symmetric group
                // One 2D bit per ligand, e.g. lig 3 gives 0x800.
                sspN = base*(1<<lig);
                break;
            case (1<<8): // double bond
                // Ligands 0 and 1 get 1D bit 1; all others get 2D bit 0x100.
                sspN = base*(lig<=1?0:1)+
                       ((lig<=1?1:0)<<0);
                break;
            case (1<<9): // reduced triple bond
                // Ligands pair up: 0,1 give 1; 2,3 give 2; 4,5 give 4.
                sspN = (1<<(lig>>>1));
                break;
            case (1<<10): // truly tetrahedral
                sspN = 
                    (1<<(((lig&4)==0?0:3)^(lig&3)));
                break;
            case (1<<11): // true octahedral
                int thisl = 
                    (1<<(lig<=5?lig:(11-lig)));
                int l0 = base*1;
                int l1 = base*2;
                int l2 = base*4;
                int l3 = base*8;
                switch (lig) {
                case 0: 
                    sspN = l0+l2+thisl; break;
                case 1: 
                    sspN = l0+l1+thisl; break;
                case 2: 
                    sspN = l1+l2+thisl; break;
                case 3: 
                    sspN = l2+l3+thisl; break;
                case 4: 
                    sspN = l1+l3+thisl; break;
                case 5: 
                    sspN = l0+l3+thisl; break;
                case 6: 
                    sspN = l0+l3+thisl; break;
                case 7: 
                    sspN = l1+l3+thisl; break;
                case 8: 
                    sspN = l2+l3+thisl; break;
                case 9: 
                    sspN = l1+l2+thisl; break;
                case 10: 
                    sspN = l0+l1+thisl; break;
                case 11: 
                    sspN = l0+l2+thisl; break;
                }
                break;
            default: 
                sspN = 0;
            }
            return sspN;
        }
        public double getBangl(int a0, int l1, int l2) {
            return getBangl(a0, l1, l2, null);
        }

        /**
         * Returns the target angle in degrees at centre atom a1 between a0 and a2. A forced angle
         * takes precedence over everything else. pp, when given, lets a three-ligand centre follow
         * atoms that are already placed.
         */
        public double getBangl(int a0, int a1, int a2,
                               StereoCriteriaList.coordinateQuery pp) {
            debugPrintout db = null;
            if (cltracer != null) {
                if (cltracer.doExtensiveDebug) {
                    db = cltracer.getDebug();
                }
            }

            if (db != null) {
                db.printB("Bond angle");
                db.println("a0-a1-a2: " + a0 + " " + a1 + " " + a2);
            }

            // Forced angles are stored per centre atom, with the lower end index in forcedAngleA0
            // and the higher in forcedAngleA2, so the query ends are ordered the same way first.
            // The first matching entry is used.
            if (forcedAngleValue != null) {
                if (forcedAngleValue[a1] != null) {
                    int tempA0 = a0;
                    int tempA2 = a2;
                    if (a0 > a2) {
                        tempA0 = a2;
                        tempA2 = a0;
                    }
                    for (int i = 0; i < forcedAngleValue[a1].length; i++) {
                        if (forcedAngleA0[a1][i] == tempA0) {
                            if (forcedAngleA2[a1][i] == tempA2) {
                                if (db != null) {
                                    db.println("Forced angle=" +
                                            forcedAngleValue[a1][i]);
                                }
                                return forcedAngleValue[a1][i];
                            }
                        }
                    }
                }
            }

            // The constructor leaves rings and SSSR null, so until ring data is filled in, every
            // angle that is not forced is answered with -1.0.
            if (bonds == null || rings == null || SSSR == null) {
                return -1.0;
            }

            // Both a0-a1 and a1-a2 must be bonds. For an unbonded pair bonds holds -1, and bdesc
            // would be indexed out of range.
            boolean isB0a1ArAr = isSet(bdesc[bonds[a0][a1]],
                                           myMoleculeConstants.B_O_AROMATIC)
                    , isB1a2ArAr = isSet(
                    bdesc[bonds[a1][a2]], myMoleculeConstants.B_O_AROMATIC);

            if (isB0a1ArAr && isB1a2ArAr) {

                if (db != null) {
                    db.println("Aromatic rings");
                }

                int saR = -1;
                int saRSz = 0;

                //Looking for the smallest aromatic ring shared by all three atoms
                for (int i = 0; i < rings[a0]; i++) {
                    int t = atomToRing[a0][i];
                    if ((ringflags[t] & myMoleculeConstants.R_AROMATIC) != 0) {
                        for (int j = 0; j < rings[a1]; j++) {
                            if (atomToRing[a1][j] == t) {
                                for (int k = 0; k < rings[a2]; k++) {
                                    if (atomToRing[a2][k] == t) {
                                        int tSz = SSSR[t].length;
                                        if (saR == -1 || (tSz < saRSz)) {
                                            saR = t;
                                            saRSz = tSz;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (db != null) {
                    db.println("Smallest common ring ID=" + saR + " size=" +
                               saRSz);
                }

                if (saR != -1) { //Use the shared ring size to calculate angle
                    // This is the interior angle of a regular polygon: a six-ring gives 180 - 60 =
                    // 120 and a five-ring 180 - 72 = 108.
                    return (180 - (360 / saRSz));
                }

                // No aromatic ring holds all three atoms, so the smallest ring through each bond
                // is taken separately, aromatic rings first.
                int saR0 = -1, saRSz0 = 0, saR1 = -1, saRSz1 = 0;
                for (int i = 0; i < rings[a0]; i++) {
                    int t = atomToRing[a0][i];
                    if ((ringflags[t] & myMoleculeConstants.R_AROMATIC) != 0) {
                        for (int j = 0; j < rings[a1]; j++) {
                            if (t == atomToRing[a1][j]) {
                                int tSz = SSSR[t].length;
                                if (saR0 == -1 || (saRSz0 > tSz)) {
                                    saR0 = t;
                                    saRSz0 = tSz;
                                }
                            }
                        }
                    }
                }

                // Size 0 means no aromatic ring was found for a0-a1, so any ring through the bond
                // is accepted instead.
                if (saRSz0 == 0) {
                    for (int i = 0; i < rings[a0]; i++) {
                        int t = atomToRing[a0][i];
                        for (int j = 0; j < rings[a1]; j++) {
                            if (t == atomToRing[a1][j]) {
                                int tSz = SSSR[t].length;
                                if (saR0 == -1 || (saRSz0 > tSz)) {
                                    saR0 = t;
                                    saRSz0 = tSz;
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < rings[a1]; i++) {
                    int t = atomToRing[a1][i];
                    if ((ringflags[t] & myMoleculeConstants.R_AROMATIC) != 0) {
                        for (int j = 0; j < rings[a2]; j++) {
                            if (t == atomToRing[a2][j]) {
                                int tSz = SSSR[t].length;
                                if (saR1 == -1 || (saRSz1 > tSz)) {
                                    saR1 = t;
                                    saRSz1 = tSz;
                                }
                            }
                        }
                    }
                }

                if (saRSz1 == 0) {
                    for (int i = 0; i < rings[a1]; i++) {
                        int t = atomToRing[a1][i];
                        for (int j = 0; j < rings[a2]; j++) {
                            if (t == atomToRing[a2][j]) {
                                int tSz = SSSR[t].length;
                                if (saR1 == -1 || (saRSz1 > tSz)) {
                                    saR1 = t;
                                    saRSz1 = tSz;
                                }
                            }
                        }
                    }
                }

                // A bond in no ring at all is treated as part of a six-ring.
                if (saRSz0 == 0) {
                    saRSz0 = 6;
                }

                if (saRSz1 == 0) {
                    saRSz1 = 6;
                }

                // Each bond contributes 360/n, so two six-rings give 60 + 60 = 120, and a
                // five-ring with a six-ring gives 72 + 60 = 132.
                return ( (360 / saRSz0) + (360 / saRSz1));
            }

            // Bits 0x80 to 0x800 of the atom flag select the branch below. Zero, or a combination
            // of these bits, falls to the tetrahedral default.
            int a1lCfg = (atomFlag[a1] & 0xf80);
            int nLig = getLigands(a1);

            int liga0 = -1;
            int liga2 = -1;
            // Ligand positions are looked up only for centres with more than four ligands.
            // Otherwise both stay -1, and the 256, 512, 1024 and 2048 branches then give 120, 180,
            // 180 and 90. The swap keeps liga0 <= liga2, which the ordered 0-then-1 test below
            // relies on.
            if (nLig > 4) {
                liga0 = getLigandNumber(a1, a0);
                liga2 = getLigandNumber(a1, a2);
                if (liga2 < liga0) {
                    int tmp = liga0;
                    liga0 = liga2;
                    liga2 = tmp;
                }
            }

            if (db != null) {
                db.println("Angle based on ligCfg=" + a1lCfg);
            }

            switch (a1lCfg) {
                // Flag bits are tested before ligand counts, so 0x10 yields the tetrahedral
                // 109.47122 even on a centre with three ligands.
                case 128 :
                    if ((atomFlag[a1] & 0x10) != 0 ||
                        nLig == 4) {
                        return 109.47122;
                    }
                    if ((atomFlag[a1] & 8) != 0 ||
                        nLig == 3) {
                        // If one atom is a neighbour of a0, a1 and a2 alike, 120 is returned at
                        // once, before any placed coordinates are consulted.
                        for (int i = 0; i < ctab[a0].length; i++) {
                            for (int j = 0; j < ctab[a1].length; j++) {
                                for (int k = 0; k < ctab[a2].length; k++) {
                                    if (ctab[a0][i] == ctab[a1][j]) {
                                        if (ctab[a0][i] == ctab[a2][k]) {
                                            return 120;
                                        }
                                    }
                                }
                            }
                        }
                        // Needs a1 placed, one of a0/a2 placed, and another placed neighbour of
                        // a1. The angle left over from the placed pair is then split evenly so the
                        // three angles around a1 total 360: a placed angle of 110 gives (360 -
                        // 110) / 2 = 125. If both a0 and a2 are placed, a2 is used, and of several
                        // third neighbours the last in ctab order wins.
                        if (pp != null) {
                            if (pp.isPlaced(a1)) {
                                int placedOther = -1;
                                if (pp.isPlaced(a0)) {
                                    placedOther = a0;
                                }
                                if (pp.isPlaced(a2)) {
                                    placedOther = a2;
                                }
                                if (placedOther != -1) {
                                    int placedThird = -1;
                                    for (int i = 0; i < ctab[a1].length;
                                            i++) {
                                        if (ctab[a1][i] != a0) {
                                            if (ctab[a1][i] != a2) {
                                                if (pp.isPlaced(ctab[a1][i])) {
                                                    placedThird = ctab[a1][i];
                                                }
                                            }
                                        }
                                    }
                                    if (placedThird != -1) {
                                        return (360.0 -
                                                WishListItem.calcBondAngle(
                                                        pp.get(placedOther),
                                                        pp.get(a1),
                                                        pp.get(placedThird))) /
                                                2.0;
                                    }
                                }
                            }
                        }
                        return 120;
                    }
                    if ((atomFlag[a1] & 4) != 0 ||
                        nLig == 2) {
                        return 180;
                    }
                    return 109.47122;
                // Ligands 0 and 1 form the only pair at 180. A pair with just one of them is at
                // 90, and any other pair at 120.
                case 256 :
                    if (liga0 == 0 &&
                        liga2 == 1) {
                        return 180;
                    }
                    if (liga0 == 0 ||
                        liga2 == 0 ||
                        liga0 == 1 ||
                        liga2 == 1) {
                        return 90;
                    }
                    return 120;
                case 512 :
                    // Masking with 6 pairs the ligands as 0/1, 2/3 and 4/5: two ligands of the
                    // same pair give 180, otherwise 90.
                    if ( (liga0 & 6) == (liga2 & 6)) {
                        return 180;
                    } else {
                        return 90;
                    }
                case 1024 :
                    // Ligand numbers are read as 3-bit indices, and the count of differing bits
                    // picks the angle. 0 and 1 differ in one bit (70.52878, which is 180 minus the
                    // tetrahedral angle), 0 and 3 in two (109.47122), and 0 and 7 in three (180).
                    // Equal numbers differ in none and also get 180.
                    int t2 = liga0 ^ liga2;
                    int tB = 0;
                    if ( (t2 & 1) != 0) {
                        tB++;
                    }
                    if ( (t2 & 2) != 0) {
                        tB++;
                    }
                    if ( (t2 & 4) != 0) {
                        tB++;
                    }
                    if (tB == 1) {
                        return 70.52878;
                    }
                    if (tB == 2) {
                        return 109.47122;
                    }
                    return 180;
                case 2048 :
                    // Any pair whose numbers add up to 11 (0/11, 1/10, 2/9, 3/8, 4/7, 5/6) gets
                    // 180.
                    if (liga0 + liga2 == 11) {
                        return 180;
                    }
                    // Each ligand number 0..11 fills two of four slots with a position 0..5, and
                    // the first slot filled for both ligands is compared. A number outside 0..11
                    // fills nothing and ends at 90.
                    int am[][] = new int[2][4];
                    for (int j = 0; j < 2; j++) {
                        for (int i = 0; i < 4; i++) {
                            am[j][i] = -1;
                        }
                        switch (j == 0 ? liga0 : liga2) {
                            case 0:
                                am[j][0] = 0;
                                am[j][2] = 1;
                                break;
                            case 1:
                                am[j][0] = 1;
                                am[j][1] = 0;
                                break;
                            case 2:
                                am[j][1] = 5;
                                am[j][2] = 0;
                                break;
                            case 3:
                                am[j][2] = 2;
                                am[j][3] = 0;
                                break;
                            case 4:
                                am[j][1] = 1;
                                am[j][3] = 1;
                                break;
                            case 5:
                                am[j][0] = 2;
                                am[j][3] = 2;
                                break;
                            case 6:
                                am[j][0] = 5;
                                am[j][3] = 5;
                                break;
                            case 7:
                                am[j][1] = 4;
                                am[j][3] = 4;
                                break;
                            case 8:
                                am[j][2] = 5;
                                am[j][3] = 3;
                                break;
                            case 9:
                                am[j][1] = 2;
                                am[j][2] = 3;
                                break;
                            case 10:
                                am[j][0] = 4;
                                am[j][1] = 3;
                                break;
                            case 11:
                                am[j][0] = 3;
                                am[j][2] = 4;
                                break;
                            default:
                                break;
                        }

                    }

                    int ocLigNo1 = -1;
                    for (int i = 0; i < 4; i++) {
                        if (am[0][i] >= 0) {
                            if (am[1][i] >= 0) {
                                ocLigNo1 = i;
                                break;
                            }
                        }
                    }
                    // Positions lie on a cycle of six, so a difference d counts as min(d, 6-d)
                    // steps of 60 degrees. Ligands 0 and 2 first share slot 2, with positions 1
                    // and 0, which gives 60. No shared slot, or the same ligand twice (difference
                    // 0), gives 90.
                    if (ocLigNo1 >= 0) {
                        switch (Math.abs(am[0][ocLigNo1] -
                                         am[1][ocLigNo1])) {
                            case 1:
                                return 60;
                            case 2:
                                return 120;
                            case 3:
                                return 180;
                            case 4:
                                return 120;
                            case 5:
                                return 60;
                            default:
                                break;
                        }
                    }
                    return 90;
                default:
                    return 109.47122;
            }
        }
        /**
         * Builds the sub-molecule of baseM made of the atoms in mAtoms, renumbered by their
         * position in mAtoms. atomProjectionIn maps each base atom to its new index, or -1 if
         * dropped. When given, it must agree with mAtoms; when null, it is built from mAtoms,
         * whose entries must then be distinct. Ring and forced-angle data stay null.
         */
        public myMolecule(int[] mAtoms, int[] atomProjectionIn,
                          myMolecule baseM, debugPrintout db) {
            this.originalM = null;
            if (atomProjectionIn == null) {
                atomProjectionIn = new int[baseM.a];
                for (int i = 0; i < baseM.a; i++) {
                    atomProjectionIn[i] = -1;
                }
                for (int i = 0; i < mAtoms.length; i++) {
                    atomProjectionIn[mAtoms[i]] = i;
                }
            }

            this.atomProjection = atomProjectionIn;

            if (db != null) {
                db.printBC("Construct molecule");
            }

            // baseM.stereo must be set, because it is dereferenced unconditionally.
            stereo = baseM.stereo.cloneWithProjection(atomProjectionIn, db);

            a = mAtoms.length;
            anum = new int[a];
            atomFlag = new int[a];
            coord = new double[a][3];
            grinv = new int[a];

            // Coordinates are copied element by element, so moving atoms here leaves baseM
            // untouched.
            for (int i = 0; i < a; i++) {
                grinv[i] = baseM.grinv[mAtoms[i]];
                anum[i] = baseM.anum[mAtoms[i]];
                atomFlag[i] = baseM.atomFlag[mAtoms[i]];
                for (int j = 0; j < 3; j++) {
                    coord[i][j] = baseM.coord[mAtoms[i]][j];
                }
            }

            // Neighbour lists keep only atoms inside the subset, in base order. Each kept bond is
            // counted from both of its ends, hence the halving below.
            b = 0;
            ctab = new int[a][];
            for (int i = 0; i < a; i++) {
                int sz = 0;
                for (int j = 0; j < baseM.ctab[mAtoms[i]].length;
                        j++) {
                    if (atomProjectionIn[baseM.ctab[mAtoms[i]][j]] >= 0) {
                        sz++;
                        b++;
                    }
                }

                ctab[i] = new int[sz];
                int idx = 0;
                for (int j = 0; j < baseM.ctab[mAtoms[i]].length;
                        j++) {
                    if (atomProjectionIn[baseM.ctab[mAtoms[i]][j]] >= 0) {
                        ctab[i][idx++] = atomProjectionIn[
                                         baseM.ctab[mAtoms[i]][j]];
                    }
                }
            }

            // The bond count from ctab must equal the number of base bonds with both ends kept, or
            // the copy below overruns bdesc and bat. Kept bonds retain their base order.
            b /= 2;
            bdesc = new int[b];
            bat = new int[2][b];
            int idx = 0;
            for (int i = 0; i < baseM.b; i++) {
                int a1 = atomProjectionIn[baseM.bat[0][i]];
                int a2 = atomProjectionIn[baseM.bat[1][i]];
                if (a1 >= 0 && a2 >= 0) {
                    bdesc[idx] = baseM.bdesc[i];
                    bat[0][idx] = a1;
                    bat[1][idx] = a2;
                    idx++;
                }
            }
            // blist[i][k] becomes the index of the bond to ctab[i][k], entered from both ends. If
            // an end is missing from the other end's neighbour list, only the message is printed
            // and that slot stays 0.
            blist = new int[ctab.length][];
            for (int i = 0; i < blist.length; i++) {
                blist[i] = new int[ctab[i].length];
            }
            for (int bond = 0; bond < b; bond++) {
                for (int d = 0; d < 2; d++) {
                    int anoTo = bat[1 - d][bond];
                    int anoFrom = bat[d][bond];
                    int at = 0;
                    while (at < blist[anoTo].length) {
                        if (ctab[anoTo][at] != anoFrom) {
                            at++;
                        } else {
                            break;
                        }
                    }
                    if (at == blist[anoTo].length) {
                        System.err.println(
                                "CRITICAL ERROR IN MOLECULE CONSISTENCE");
                    } else {
                        blist[anoTo][at] = bond;
                    }
                }
            }

            // Dense lookup from an atom pair to its bond, with -1 for none. It takes a*a ints.
            bonds = new int[a][a];
            for (int i = 0; i < a; i++) {
                for (int j = 0; j < a; j++) {
                    bonds[i][j] = -1;
                }
            }
            for (int i = 0; i < b; i++) {
                bonds[bat[0][i]][bat[1][i]] = i;
                bonds[bat[1][i]][bat[0][i]] = i;
            }

        }

        /**
         * Returns the SSSR of mol extended by extra rings of fewer than eight atoms, found in the
         * mod-2 sum of the SSSR rings. Atom indices of mol must match this molecule's numbering,
         * since they index bonds. SSSR rings come first, in their order and as the same arrays.
         * When nothing new is found, the SSSR array itself is returned.
         */
        public int[][] getHackedSSSR(SelectionMolecule mol, debugPrintout db) {
            int[][] sssr;

            // Progress messages appear only while the shared static OPT_UI_PROGRESSWINDOW is 1.
            if (OPT_UI_PROGRESSWINDOW == 1) {
                ProgressTool.addMessage("Get SSSR");
            }

            sssr = mol.getSSSR();

            if (OPT_UI_PROGRESSWINDOW == 1) {
                ProgressTool.addMessage("Expand SSSR");
            }

            // Each ring bond is toggled once per SSSR ring that contains it, so edges ends up as
            // the mod-2 sum of the rings and a bond shared by two rings cancels out. In norbornane
            // the two five-membered rings share two bonds, which leaves only the six-membered
            // outer ring. Consecutive ring atoms, last to first included, must be bonded.
            // Otherwise bonds holds -1, and BitSet rejects a negative index.
            BitSet edges = new BitSet(b);
            if (db != null) {
                db.printBC("Entering SSSR expansion");
                db.printBC("SSSR edge sum calculation");
            }
            for (int i = 0; i < sssr.length; i++) {
                for (int j = 0; j < sssr[i].length; j++) {
                    int a1 = j == 0 ? sssr[i][sssr[i].length - 1]
                                    : sssr[i][j - 1];
                    int a2 = sssr[i][j];
                    int bond = bonds[a1][a2];
                    if (edges.get(bond)) {
                        edges.clear(bond);
                    } else {
                        edges.set(bond);
                    }
                }
            }
            if (db != null) {
                db.printBC("New rings atoms calculation");
            }
            // atomEdges counts, per atom, the bonds left in the mod-2 sum. A sum of cycles is
            // itself a union of cycles, so every count is even.
            int[] atomEdges = new int[a];
            for (int i = 0; i < b; i++) {
                if (edges.get(i)) {
                    int b0 = bat[0][i];
                    int b1 = bat[1][i];
                    atomEdges[b0]++;
                    atomEdges[b1]++;
                    if (db != null) {
                        db.println("New edge#" + i + " " + b0 + "-" + b1);
                    }
                }
            }
            if (db != null) {
                db.print("Atom edge connections");
                db.printVector(atomEdges);
            }
            myList newRings = new myList(sssr.length);
            if (db != null) {
                db.printBC("Look for new rings");
            }
            for (int baseAno = 0; baseAno < a; baseAno++) {
                while (atomEdges[baseAno] > 0) {
                    if (db != null) {
                        db.printB("New ring candidate. Base atom: " + baseAno);
                    }
                    BitSet inThisRing = new BitSet(a);
                    int[] thisRing = new int[a];
                    int ringSize = 0;
                    int nextAno = baseAno;
                    boolean ntd = false;
                    boolean ringFollowBroken = false;
                    // The walk moves to an unvisited neighbour joined by a bond that is still in
                    // the sum. btr counts neighbours over such bonds that are already on the walk,
                    // and btf records whether the start is one of them. When several unvisited
                    // neighbours qualify, the last one in ctab order is taken.
                    while (ntd == false) {
                        inThisRing.set(nextAno);
                        ringSize++;
                        int btr = 0;
                        boolean btf = false;
                        int newano = -1;
                        for (int j = 0; j < ctab[nextAno].length; j++) {
                            if (atomEdges[ctab[nextAno][j]] > 0) {
                                if (edges.get(blist[nextAno][j])) {
                                    if (inThisRing.get(ctab[nextAno][j])) {
                                        btr++;
                                        if (ctab[nextAno][j] == baseAno) {
                                            btf = true;
                                        }
                                    } else {
                                        newano = ctab[nextAno][j];
                                    }
                                }
                            }
                        }
                        if (db != null) {
                            db.println("btr=" + btr + " newano=" + newano +
                                       " btf=" + btf);
                        }
                        // The walk ends at a dead end, or as soon as two visited neighbours are
                        // seen. Only the exact closure, the previous atom plus the start, yields a
                        // ring. A chord back into the middle of the walk discards the candidate.
                        if (btr > 1 || newano == -1) {
                            ntd = true;
                            if ( (btr == 2) && btf) {
                                //closed back to the base atom: valid ring
                            } else {
                                ringFollowBroken = true;
                            }
                        } else {
                            // thisRing links each atom to its successor, so the ring can be read
                            // out from baseAno in walk order.
                            thisRing[nextAno] = newano;
                            nextAno = newano;
                        }
                    }
                    if (ringFollowBroken == false) {
                        if (ringSize >= 8) {
                            //rings of 8 or more atoms are rejected
                            ringFollowBroken = true;
                            if (db != null) {
                                db.println("Ring size >= 8, invalidate");
                            }
                        }
                    }
                    if (db != null) {
                        db.println("Walk completed.");
                        db.println("Ring size: " + ringSize);
                        db.println("Is invalid: " + ringFollowBroken);
                    }
                    if (ringFollowBroken == false) {
                        //check for uniqueness
                        if (db != null) {
                            db.println("Check for previous ring match");
                        }
                        // Duplicates are detected by atom set: an earlier ring of the same size
                        // whose atoms all lie on this walk counts as a match, whatever its order.
                        for (int i = 0;
                                i < sssr.length + (newRings.size());
                                i++) {
                            int[] iRing;
                            if (i < sssr.length) {
                                iRing = sssr[i];
                            } else {
                                iRing = (int[]) newRings.get(i -
                                        sssr.length);
                            }
                            if (iRing.length == ringSize) {
                                int matchCount = 0;
                                for (int j = 0; j < iRing.length; j++) {
                                    if (inThisRing.get(iRing[j])) {
                                        matchCount++;
                                    }
                                }
                                if (matchCount == ringSize) {
                                    if (db != null) {
                                        db.println("Match. Invalidate");
                                    }
                                    ringFollowBroken = true;
                                    break;
                                }
                            }
                        }
                        if (ringFollowBroken == false) {
                            if (db != null) {
                                db.println("No match.");
                            }
                        }
                    }
                    if (ringFollowBroken == false) {
                        if (db != null) {
                            db.println("Add ring.");
                        }
                        int[] thisRingInt = new int[ringSize];
                        int curAno = baseAno;
                        for (int i = 0; i < ringSize; i++) {
                            thisRingInt[i] = curAno;
                            curAno = thisRing[curAno];
                        }
                        if (db != null) {
                            db.printVector(thisRingInt);
                        }
                        newRings.add(thisRingInt);
                    }
                    // Every atom on the walk loses two edges, whether or not the ring was kept.
                    // baseAno is always on the walk, so its count drops by two on each pass and
                    // the while loop ends. The edge set itself is never cleared.
                    for (int i = 0; i < a; i++) {
                        if (inThisRing.get(i)) {
                            atomEdges[i] -= 2;
                        }
                    }
                }
            }
            if (newRings.size() == 0) {
                return sssr;
            }
            int[][] resp = (int[][]) null;
            resp = new int[sssr.length + newRings.size()][];
            for (int i = 0; i < sssr.length + newRings.size(); i++) {
                resp[i] = i < sssr.length ? sssr[i]
                          : (int[]) newRings.get(i - sssr.length);
            }
            return resp;
        }

      public myMolecule(SelectionMolecule m, debugPrintout printout) {         
         int i;
         if(printout != null) printout.incLevel("myMolecule constructor");
                  
         originalM = m;
         // From here on, m and originalM are indexed with the same atom and bond indices, so both
         // must keep the same order.
         m = (SelectionMolecule)originalM.clone();
                 
         //
         // convert query bond types to single
         //         
         for(i = 0; i < m.getBondCount(); i++ ) {
            MolBond bond = m.getBond(i);
            int type = bond.getType();
            if(type == 0 || type == 6 || type == 5)
               type = MolBond.SINGLE;
            bond.setType(type);
         }
              
         if(OPT_UI_PROGRESSWINDOW == 1) ProgressTool.addMessage("Start aromata");
         aromaTimer = new Stopper();
         // Aromatic bonds must be set before assignHybridizationStates, which gives their atoms
         // state 3.
         m.aromatize(true);
         aromaTimer.stop();
         if(OPT_UI_PROGRESSWINDOW == 1) ProgressTool.addMessage("Aromata OK");
         
         assignHybridizationStates(m);
         
         //
         // create array structure
         //
         a = m.getAtomCount();
         
         anum = new int[a];
         atomFlag = new int[a];
         
         coord = new double[a][3];
         
         grinv = new int[a];
         m.getGrinv(grinv, true);
         
         for (i = 0; i < a; ++i) {
            anum[i] = m.getAtom(i).getAtno();
            // Hybridization states 1, 2, 3, 4 map to bits 2, 4, 8, 16. Any other state maps to 1.
            atomFlag[i] = m.getAtom(i).getHybridizationState() == 1 ? 2 :
               (m.getAtom(i).getHybridizationState() == 2 ? 4 :
                     (m.getAtom(i).getHybridizationState() == 3 ? 8 :
                           (m.getAtom(i).getHybridizationState() == 4 ? 16 : 1)));
            
            coord[i][0] = m.getAtom(i).getX();
            coord[i][1] = m.getAtom(i).getY();
            coord[i][2] = m.getAtom(i).getZ();        
         }
         
         b = m.getBondCount();
         bdesc = new int[b];         
         bat   = new int[2][b];
         blen = new double[b];
         ctab  = m.getCtab();

         //
         // recognize atom-bond priority
         //
         for (i = 0; i < a; ++i) {
            // Exactly one neighbour-count bit is added: up to 4 gives 0x80, 5 gives 0x100, 6 gives
            // 0x200, 7 or 8 gives 0x400, and more gives 0x800.
            if(ctab[i].length <= 4) {
               atomFlag[i] |= 0x80;
            }
            else if (ctab[i].length == 5) {
               atomFlag[i] |= 0x100;
            }
            else if (ctab[i].length == 6) {
               atomFlag[i] |= 0x200; 
            }
            else if (ctab[i].length <= 8) {
               atomFlag[i] |= 0x400;
            }
            else {               
               atomFlag[i] |= 0x800;
            }
         }
         
         for(i = 0; i < b; ++i) {
            bat[0][i] = m.indexOf(m.getBond(i).getAtom1());
            bat[1][i] = m.indexOf(m.getBond(i).getAtom2());
            bdesc[i] = (m.getBond(i).getType() == MolBond.SINGLE)?  myMoleculeConstants.B_O_SINGLE:
               (m.getBond(i).getType() == MolBond.DOUBLE)? myMoleculeConstants.B_O_DOUBLE:
                  (m.getBond(i).getType() == MolBond.TRIPLE)? myMoleculeConstants.B_O_TRIPLE:
                     (m.getBond(i).getType() == MolBond.AROMATIC)? myMoleculeConstants.B_O_AROMATIC : 
                        myMoleculeConstants.B_O_UNKNOWN;
         }
         this.stereo = new StereoCriteriaList(Math.min(10, a));
         
         //
         // stereocriterion
         //
         int ddim = 0;
         
         // The dimension of originalM is set to 0 while stereo data is read, and restored further
         // down from ddim.
         ddim = originalM.getDim();
         originalM.setDim(0);
         {            
            //
            // stereo bond
            //
            for(i = 0; i < b; ++i) {
               int a1 = this.bat[0][i];
               int a2 = this.bat[1][i];
               MolBond bond = originalM.getBond(i);
               MolAtom _a1 = bond.getCTAtom1();
               MolAtom _a4 = bond.getCTAtom4();
               
               // Bonds without both cis/trans reference atoms carry no double-bond stereo.
               if (_a1 == null || _a4 == null) {
                  continue;
               }
                              
               final int a1CT = originalM.indexOf(_a1);
               final int a4CT = originalM.indexOf(_a4);
               
               // Only bonds with exactly one of 0x40 (cis) or 0x20 (trans) set are used; both or
               // neither set means the bond is skipped.
               int cistrans1 = bond.getFlags() & (0x40 | 0x20);
               if (cistrans1 != 0x40 && cistrans1 != 0x20) {
                  continue;
               }
                              
               final boolean cis0   = (cistrans1 == 0x40);
               final boolean trans0 = (cistrans1 == 0x20);
               int j;
               int k;
               for(j = 0; j < ctab[a1].length; ++j) {
                  int n1 = ctab[a1][j];
                  
                  for(k = 0; k < ctab[a2].length; ++k) {
                     int n2 = ctab[a2][k];
                     
                     // Skip the bond partner itself; only substituents form the four-atom
                     // criterion.
                     if(n1 == a2 || n2 == a1) continue;
                     
                     boolean S_cis;
                     boolean S_trans;
                     // A neighbour pair keeps the bond's cis/trans flag when it is the reference
                     // pair (a1CT, a4CT) in either order, or when it holds neither reference atom.
                     // A pair that swaps exactly one reference atom for another neighbour gets the
                     // opposite flag. Since cis0 and trans0 exclude each other, each pair adds
                     // exactly one CIS or TRANS entry.
                     if((n1 == a1CT && n2 == a4CT ) 
                           || (n1 == a4CT && n2 == a1CT)
                           || (n1 != a1CT && n2 != a4CT && n1 != a4CT && n2 != a1CT)) 
                     {                        
                        S_cis = cis0;
                        S_trans = trans0;
                     }
                     else { // swap stereo criterias 
                        S_cis = !cis0;
                        S_trans = !trans0;
                     }
                     
                     if(S_cis) {
                        stereo.addCIS(n1, a1, a2, n2);
                     }
                     if(S_trans) {
                        stereo.addTRANS(n1, a1, a2, n2);
                     }
                  }
               }
            }
            
            // stereo atom
            for(i = 0; i < a; ++i) {
               int par = originalM.getParity(i);
               
               // Only parities 16 and 32 add an atom criterion; 32 becomes EVEN and 16 becomes
               // ODD.
               if(par != 16 && par != 32) {
                  continue;
               }
               
               boolean[] hsrt = new boolean[this.ctab[i].length];
               int j;
               for(j = 0; j < hsrt.length; ++j) {
                  // Marks neighbours that are hydrogen with mass number 0.
                  if(originalM.getAtom(this.ctab[i][j]).getAtno() == 1
                     && originalM.getAtom(this.ctab[i][j]).getMassno() == 0) 
                  {
                     hsrt[j] = true;
                  }
                  else {
                     hsrt[j] = false;
                  }
               }

               if(par == 32) {
                  stereo.addEVEN(i, this.ctab[i], hsrt);
               }
               if(par == 16) {
                  stereo.addODD(i, this.ctab[i], hsrt);
               }
               // Bit 0x20 marks atoms that carry a parity criterion.
               this.atomFlag[i] |= 0x20;
            }
         }
         m.setDim(3);         
         for(i = 0; i < b; ++i) {
            blen[i] = m.getDesiredLength(m.getBond(i));
         }
         originalM.setDim(ddim);
                                    
         blist = new int[ctab.length][];
         for(i = 0; i < blist.length; ++i) {
            blist[i] = new int[ctab[i].length];
         }
         for(i = 0; i < b; ++i) {
            int akt;
            int dir;            
            // Each bond fills two slots: in dir 0 at its second atom, and in dir 1 at its first.
            // If the partner is not in ctab, the slot keeps 0 and only a message is printed.
            for(dir = 0; dir < 2; ++dir) {
               akt = bat[1-dir][i];
               int j;
               int bat_ = bat[dir][i];
               for(j = 0; j < blist[akt].length; ++j) {
                  if(ctab[akt][j] == bat_) {
                     break;
                  }
               }
               if(j == blist[akt].length) {
                  System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
               }
               else {
                  blist[akt][j] = i;
               }
            }
         }
         
         // Dense a by a lookup, -1 when unbonded. Memory grows with a squared; 1000 atoms need a
         // million ints.
         bonds = new int[a][a];         
         int i1;
         for (i1 = 0; i1 < a; i1++) {
            int j1;
            for (j1 = 0; j1 < a; j1++) {
               this.bonds[i1][j1] = -1;
            }
         }         
         for(i1 = 0; i1 < b; i1++) {
            this.bonds[this.bat[0][i1]][this.bat[1][i1]] = i1;
            this.bonds[this.bat[1][i1]][this.bat[0][i1]] = i1;         
         }
         
         if(printout != null) printout.incLevel("Entering SSSR hack");
         SSSR = getHackedSSSR(m, printout);
         if(printout != null) printout.decLevel();
         
         // mark rings
         int j;
         int k;
         ringflags = new int[SSSR.length];
         for (j = 0; j < SSSR.length; j++) {            
            int flagkey = myMoleculeConstants.B_R_INRING;
            
            // Rings of up to 6 atoms are small, 7 to 9 medium, and larger ones only get
            // B_R_INRING.
            if (SSSR[j].length <= 6) {
               flagkey |= myMoleculeConstants.B_R_INSMALLRING;
               this.ringflags[j] |= 2;
            }
            else if (SSSR[j].length <= 9) {
               flagkey |= myMoleculeConstants.B_R_INMEDIUMRING;
            }
            
            for(k = 0; k < SSSR[j].length; ++k) {
               // The modulo closes the ring: the last atom pairs with the first. Non-bonded pairs
               // (-1) are skipped.
               int bglb = this.bonds[SSSR[j][k]][SSSR[j][(k+1)%SSSR[j].length]];               
               if(bglb >= 0) {
                  this.bdesc[bglb] |= flagkey;
               }
            }
         }

         {
            // mark ring AROMATICITY
            for (j = 0; j < SSSR.length; j++) {
               boolean allaromat = true;
               for (k = 0; k < SSSR[j].length; k++) {
                  // Walks each ring edge as (previous, current), with index 0 pairing with the
                  // last atom.
                  int bglb = this.bonds[SSSR[j][k == 0 ? SSSR[j].length-1 : k-1]][SSSR[j][k]];
                  if (!isSet(this.bdesc[bglb], myMoleculeConstants.B_O_AROMATIC)) {
                     allaromat = false;
                     break;
                  }
               }
               if(allaromat) {
                  this.ringflags[j] |= myMoleculeConstants.R_AROMATIC;
               }
            }
         }
         
         // mark forced ring constraints
         assignForcedAngles(printout);
            
         //
         // group the SSSR rings into connected ring systems
         //
         int [] s2r = new int[a];                 
         // s2r holds the ring-system label per atom (-1 = none); s2rM marks rings already
         // assigned.
         for(i = 0; i < s2r.length; ++i) {
            s2r[i] = -1;
         }
         boolean[] s2rM = new boolean[SSSR.length];
         for(i = 0; i < s2rM.length; ++i) {
            s2rM[i] = false;
         }
         int ringSetCount = 0; 
         
         for(j = 0; j < SSSR.length; ++j) {
            if(s2rM[j]) {
               continue;
            }
            
            s2rM[j]= true;
            for(k = 0; k < SSSR[j].length; ++k) {
               s2r[SSSR[j][k]] = ringSetCount;
            }
            
            boolean dostoch = true;            
            // Repeat full passes until no unassigned ring touches a labelled atom. Any labelled
            // atom found here must belong to the current system, because earlier systems already
            // absorbed every ring sharing an atom with them. Rings sharing a single atom join the
            // same system.
            while(dostoch) {
               dostoch = false;
               for(i = 0; i < SSSR.length; ++i) {
                  if (s2rM[i] == false) {
                     boolean found = false;
                     for (k = 0; k < SSSR[i].length; k++) {
                        if (s2r[SSSR[i][k]] != -1) {
                           found = true;
                           dostoch = true;
                           break;
                        }
                     }
                     if (found) {
                        s2rM[i] = true;
                        for (k = 0; k < SSSR[i].length; k++) {
                           s2r[SSSR[i][k]] = ringSetCount;                           
                        }                        
                     }
                  }
               }
            }
            ringSetCount++;
         }
         
         ringSet = new int[ringSetCount][];
         for(i = 0; i < ringSetCount; ++i) {
            int cnt = 0; 
            for(k = 0; k < SSSR.length; ++k) {
               // Ring membership is read from the first atom only. This works because every atom
               // of a ring ends up with the same system label.
               if(s2r[SSSR[k][0]] == i) {
                  ++cnt;
               }
            }
            this.ringSet[i] = new int[cnt];
            int kk = 0;
            for(k = 0; k < SSSR.length; ++k) {
               if(s2r[SSSR[k][0]] == i) {                  
                  ringSet[i][kk++] = k;
               }
            }
         }
         
         // These calls read bondToRing, atomToRing, atomToRingNextP and atomToRingPrevP, which
         // this constructor does not set directly. Keep them after the ring data above and in this
         // order.
         assignRingDerivedInfos();
         assignOrphanAromaRings();
         assignAtomClassification();
         
         this.assignHOPLigandPermutations(printout);
         
         assignDreidingLengths(printout);
         
         if(printout != null) printout.decLevel();
      }      
      
      /**
       * fillDreidingDescriptors must run before the Dreiding constructor. Every blen entry is then
       * replaced by its equilibrium length.
       */
      void assignDreidingLengths(debugPrintout printout) {
         if(printout != null) printout.incLevel("Invoke Dreiding constructor");         
         this.fillDreidingDescriptors();
         Opt3D.Dreiding dreiding = new Opt3D.Dreiding(this, printout);
         if(printout != null) printout.decLevel();
         
         int i;
         for (i = 0; i < b; i++) {
            double len = dreiding.getEquilibriumBondLength(bat[0][i], bat[1][i]);
            this.blen[i] = len;
         }         
      }
      
      /**
       * Finds aromatic bonds that lie in no all-aromatic SSSR ring. Each ring holding such a bond
       * is flagged aromatic when all of its atoms pass isHybSP2.
       */
      void assignOrphanAromaRings() {
         boolean msbond[] = new boolean[b];
         int i;
         for(i = 0; i < b; ++i) {            
            if(isSet(this.bdesc[i], myMoleculeConstants.B_O_AROMATIC))
               msbond[i] = true;            
         }
         
         for(i = 0; i < SSSR.length; ++i) {
            if((ringflags[i] & myMoleculeConstants.R_AROMATIC) != 0) {
               int k;
               for(k = 0; k < SSSR[i].length; ++k) {
                  int n0 = SSSR[i][k];
                  int n1 = SSSR[i][(k + 1)%SSSR[i].length];
                  // bonds[n0][n1] is non-negative here, because a ring only got R_AROMATIC after
                  // every edge was found aromatic.
                  msbond[this.bonds[n0][n1]] = false;                  
               }
            }
         }
         
         for(i = 0; i < b; ++i) {
            if (msbond[i]) {               
            }
         }
         
         for(i = 0; i < b; ++i) {
            if(msbond[i]) {
               int k;
               for(k = 0; k < this.bondToRing[i].length; ++k) {
                  boolean AO_LIG = true;
                                    
                  int[] asssr = SSSR[bondToRing[i][k]];
                  int f;
                  for(f = 0; f < asssr.length; ++f) {
                     // One failing atom disqualifies the ring.
                     if(!isHybSP2(asssr[f])) {
                        AO_LIG = false;
                     }
                  }
                  if(AO_LIG) {
                     this.ringflags[this.bondToRing[i][k]] |= myMoleculeConstants.R_AROMATIC;
                  }
               }                  
            }
         }
      }
            
      /**
       * Copies coord into originalM by index; does nothing when originalM is null.
       */
      void writeCoordsBack() {         
         if(originalM != null) {
            for(int i = 0; i < a; ++i) {
               MolAtom atom = originalM.getAtom(i);
               atom.setX(coord[i][0]);
               atom.setY(coord[i][1]);
               atom.setZ(coord[i][2]);
            }
            
            if(OPT_killflags) {
               int KILLMASK = 24;
               for(int i = 0; i < originalM.getBondCount(); ++i) {
                  // Clears the bits of 24 on every bond first, so single and triple bonds end with
                  // them at 0. Mask 504 includes those bits for the recomputed bonds.
                  originalM.getBond(i).setFlags(0, KILLMASK);
               }
               
               for(int i = 0; i < originalM.getBondCount(); ++i) {
                  MolBond bond = originalM.getBond(i);
                  if(bond.getType() != MolBond.SINGLE && bond.getType() != MolBond.TRIPLE)
                  {
                     bond.setFlags(bond.calcStereo2(), 504);
                  }
               }
            }
         }
      }         
            
      /**
       * Assign hybridization status to MolAtom-s
       * of molecule.
       * @param m
       */
      public static void assignHybridizationStates(SelectionMolecule m) {
         int eccount=m.getEdgeCount();
         int ncount=m.getNodeCount();
         int i;
         for(i = 0; i < eccount; ++i) {
            MolBond bnd=m.getBond(i);
            if(bnd.getType() == MolBond.AROMATIC) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0)
                  a1.setHybridizationState(3);
               if(a2.getHybridizationState() == 0)
                  a2.setHybridizationState(3);
            }
            if(bnd.getType() == MolBond.TRIPLE) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0)
                  a1.setHybridizationState(2);
               if(a2.getHybridizationState() == 0)
                  a2.setHybridizationState(2);
            }
            if(bnd.getType() == MolBond.DOUBLE) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0) {
                  if(has2doubleBond(a1))
                     a1.setHybridizationState(2);
                  else
                     a1.setHybridizationState(3);
               }
               if(a2.getHybridizationState() == 0) {
                  if(has2doubleBond(a2))
                     a2.setHybridizationState(2);
                  else
                     a2.setHybridizationState(3);
               }
            }
         }
         for(i=0;i<ncount;i++) {
            MolAtom a=m.getAtom(i);
            if(a.getHybridizationState()==0)
               a.setHybridizationState(4);
         }
         
         // An N or O still in state 4 is raised to 3 when bonded to a state-3 carbon that has a
         // double bond to a state-3 oxygen. For example, the N of an amide or the single-bonded O
         // of an ester.
         int[][] tab=m.getCtab();
         for(i = 0; i < ncount; ++i) {
            MolAtom a=(MolAtom)m.getNode(i);
            int anum=a.getAtno();
            if(a.getHybridizationState() != 4
               || (anum != 7 && anum != 8))
               continue;
            int j;
            for(j = 0; j < tab[i].length; ++j) {
               MolAtom anod = (MolAtom)m.getNode(tab[i][j]);
               int anum1=anod.getAtno();
               if(anod.getHybridizationState() != 3
                  || anum1 != 6)
                  continue;
               int jj;
               int key=anod.getBondCount();
               for(jj=0;jj<key;jj++) {
                  MolBond bnd=anod.getBond(jj);
                  if(bnd.getType()!=MolBond.DOUBLE)
                     continue;
                  MolAtom a2=null;
                  if(bnd.getAtom1()==anod)
                     a2=bnd.getAtom2();
                  else if(bnd.getAtom2()==anod)
                     a2=bnd.getAtom1();
                  else {
                     // Only reported; the bond is then skipped because a2 stays null.
                     System.err.println("Consystency error in SelectionMolecule");
                  }
                  if(a2==null)
                     continue;
                  int anum2=a2.getAtno();
                  if(a2.getHybridizationState() != 3
                     || anum2 != 8)
                     continue;
                  a.setHybridizationState(3);
               }
            }
         }
      }      
      
      /**
       * Counts ring neighbour pairs whose angle at center exceeds 130 degrees; null gives 0.
       */
      int countOpposites(int center, int[][] nbrpairs) {
         if(nbrpairs == null) {
            return 0;
         }
         
         int k;
         int res = 0;
         for(k = 0; k < nbrpairs.length; ++k) {
            if(getBangl(nbrpairs[k][0], center, nbrpairs[k][1]) > 130.0) {
               ++res;
            }
         }
         return res;
      }
      
      /**
       * For atoms with more than four ligands that sit in at least one ring of fewer than 7 atoms,
       * search ligand orders. The goal is to reduce how many same-ring neighbour pairs are more
       * than 130 degrees apart. ligandPermutation is created lazily, so it stays null when no atom
       * qualifies, and rows of other atoms stay null.
       */
      void assignHOPLigandPermutations(debugPrintout printout) {
         int i;
         
         if(printout != null) printout.printBC("Assign ligand permutations for HOP ligands");
         
         for(i = 0; i < a; ++i) {
            int[][] nbrpairs = null;
            int foo = this.getLigands(i);
            if(foo > 4) { // HOP ligand
               if(printout != null) {
                  printout.printB("Atom " + i + " has " + foo + " ligands");
               }
               if(atomToRing != null && atomToRing[i] != null && atomToRing[i].length > 0) {
                  int j;
                  int smallheld = 0;
                  for(j = 0; j < atomToRing[i].length; ++j) {
                     // Rings of fewer than 7 atoms count as small here.
                     if(SSSR[atomToRing[i][j]].length < 7)
                        ++smallheld;
                  }
                  
                  if(smallheld > 0) {
                     if(printout != null) printout.print("Small held ring count: " + smallheld);
                     
                     nbrpairs = new int[smallheld][];
                     int icur = 0;
                     for(j = 0; j < atomToRing[i].length; ++j) {
                        if(SSSR[atomToRing[i][j]].length < 7) {                              
                           nbrpairs[icur] = new int[2];
                           // The next and previous atoms of i in that ring form the pair whose
                           // angle at i is checked.
                           nbrpairs[icur][0] = this.atomToRingNextP[i][j];
                           nbrpairs[icur][1] = this.atomToRingPrevP[i][j];
                           ++icur;
                        }
                     }
                     
                     if(printout != null) {
                        printout.println("Small held ring ligand pairs:");
                        for(j = 0; j < nbrpairs.length; ++j) {
                           printout.println(nbrpairs[j][0] + "-" + nbrpairs[j][1]);
                        }
                     }
                     
                     if(this.ligandPermutation == null) ligandPermutation = new int[a][];
                     ligandPermutation[i] = new int[foo];
                     for(j = 0; j < ligandPermutation[i].length; ++j) {
                        this.ligandPermutation[i][j] = j;
                     }
                     
                     int opn = countOpposites(i, nbrpairs);
                     int[] actbest = new int[ligandPermutation[i].length];
                     System.arraycopy(ligandPermutation[i], 0, actbest, 0, actbest.length);
                     
                     if(printout != null) {
                        printout.println("Default permutation, ops=" + opn);
                        printout.printVector(actbest);
                     }
                     
                     boolean dostoch = true;
                     
                     // Greedy descent. After the first swap that lowers the count, restart from
                     // the new best. opn falls strictly and never goes below 0, so the loop ends
                     // when the count reaches 0 or no single swap helps.
                     while(dostoch) {
                        dostoch = false;
                        
                        // try each pairwise swap, keep the first better one
                        if(opn != 0) {
                           int z;
                           int k;
                           if(printout != null) {
                              printout.println("ops=" + opn + ", look for better");
                           }
                           for(z = 0; z < actbest.length - 1; ++z) {
                              for(k = z+1; k < actbest.length; ++k) {
                                 System.arraycopy(actbest, 0, ligandPermutation[i], 0, actbest.length);
                                 int l_tmp = ligandPermutation[i][z];
                                 ligandPermutation[i][z] = ligandPermutation[i][k];
                                 ligandPermutation[i][k] = l_tmp;
                                 int opn2 = countOpposites(i, nbrpairs);
                                 if(printout != null) {
                                    printout.println("ops=" + opn2);
                                    printout.printVector(ligandPermutation[i]);
                                 }
                                 
                                 if(opn2 < opn) {
                                    opn = opn2;
                                    System.arraycopy(ligandPermutation[i], 0, actbest, 0, actbest.length);
                                    dostoch = true;
                                    // Pushes both indices past the end to leave both loops after
                                    // the first improvement.
                                    k = z = ligandPermutation[i].length;
                                 }
                              }
                           }                           
                           if(printout != null) {
                              if(dostoch) {
                                 printout.println("New, better permutation, ops=" + opn);
                                 printout.printVector(ligandPermutation[i]);
                              } 
                           }
                        }                        
                        
                     }                                            
                  }
               }
            }            
         }
      }

    void assignForcedAngles(debugPrintout dP) {
        if (dP!=null) dP.printBC("Assign forced angles");
        Vector v1 = new Vector();
        Vector v2 = new Vector();
        boolean isForcedAngleAdded = false;
        if (SSSR==null) return;
        
        //Ring triangle
        if (dP!=null) dP.printB("Look for ring triangles");
        {
        for ( int ii=0;ii<SSSR.length;ii++ ) {
            if ( SSSR[ii].length==3 ) {
                for ( int i=0;i<3;i++ ) {
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][(i+1)%3];
                    int a2 = SSSR[ii][(i+2)%3];
                    double ba0a1 = blen[bonds[a0][a1]];
                    double ba1a2 = blen[bonds[a1][a2]];
                    double ba2a0 = blen[bonds[a2][a0]];
                    // law of cosines
                    double numerator = -sqr(ba2a0) + sqr(ba0a1) + sqr(ba1a2);
                    double denominator = 2 * ba0a1 * ba1a2;
                    double angle = 60.0;
                    // If a bond length is zero, or rounding pushes the cosine outside -1..1, the
                    // angle keeps its 60 degree default. For three equal lengths of 1.5, the
                    // cosine is 2.25/4.5 = 0.5, which gives 60 degrees.
                    if ( denominator != 0.0 ) {
                        double cosa = numerator/(denominator);
                        if ( cosa>=-1.0 && cosa<=+1.0 ) 
                            angle = Math.acos(cosa) * 180.0 / Math.PI;
                    }
                    // The end atoms are stored smallest first so the same angle reached from
                    // either direction compares equal. The vertex atom always stays in the middle.
                    if (a0<a2) v1.add(new int[] {a0,a1,a2});
                    else       v1.add(new int[] {a2,a1,a0});
                    v2.add(new Double(angle));
                    isForcedAngleAdded = true;
                }
            }
        }
        }

        //ferrocene like substructure
        if (dP!=null) dP.printB("Look for ferrocene like substructures");
        Vector v_ringindex = new Vector();
        Vector v_ligands = new Vector();
           for ( int ii=0;ii<SSSR.length;ii++ ) {
             // Only rings of up to six atoms are checked for ligands bonded to every ring atom.
             if (SSSR[ii].length<7) {
               int[] common_ligands = null;
               // neighbours of the first ring atom that every ring atom shares
               int atom0 = SSSR[ii][0];
               // Starts from all neighbours of the first ring atom. An entry is set to -1 as soon
               // as some other ring atom is not bonded to it, so the survivors are bonded to the
               // whole ring.
               common_ligands = new int[ctab[atom0].length];
               {for (int i=0;i<ctab[atom0].length;i++) common_ligands[i] = ctab[atom0][i];}
               for (int i=1;i<SSSR[ii].length;i++) {
                 int atomi = SSSR[ii][i];
                 for (int j=0;j<common_ligands.length;j++)  if (common_ligands[j]!=-1){
                  boolean isSet = false;
                  for (int k=0;k<ctab[atomi].length;k++) {
                    if (common_ligands[j]==ctab[atomi][k]) {isSet=true;break;}
                  }
                  if (!isSet) common_ligands[j]=-1;
                 }
               }
               int n_common_ligand = 0;
               {for (int i=0;i<common_ligands.length;i++){if (common_ligands[i]!=-1) {n_common_ligand++;}}}
               if (n_common_ligand!=0) {
                 v_ringindex.add(new Integer(ii));
                 int[] ar1 = new int[n_common_ligand];
                 int cc = 0;
                 {for (int i=0;i<common_ligands.length;i++) {if (common_ligands[i]!=-1) {ar1[cc++] = common_ligands[i];}}}
                 v_ligands.add(ar1);
                 if (dP!=null) dP.println("Found "+n_common_ligand+" common ligand");
                                 if (dP!=null) dP.println("New bond angle in ring="+(180.0-360/SSSR[ii].length));
                                 //Measure angles in rings
                                 {for (int i=0;i<SSSR[ii].length;i++) {
                                   int a0 = SSSR[ii][i];
                                   int a1 = SSSR[ii][(i+1)%SSSR[ii].length];
                                   int a2 = SSSR[ii][(i+2)%SSSR[ii].length];
                                   
                                   int[] trip = null;
                                   if (a0<a2) trip = new int[] {a0,a1,a2};
                                   else       trip = new int[] {a2,a1,a0};
                                   
                                   boolean isSet = false;
                                   // A triple already present is not added again. Angles from
                                   // three-membered rings were added first, so they win over the
                                   // regular-polygon value.
                                   for (int i2=0;i2<v1.size();i2++) {
                                     int[] t = (int[])v1.get(i2);
                                     if (t[0]==trip[0] && t[1]==trip[1] && t[2]==trip[2]) {
                                       isSet = true;
                                     }
                                   }
                                   if (!isSet) { 
                                           v1.add(trip);
                                           // 360/n is integer division. It is exact for the ring
                                           // sizes reached here (3..6), so n=5 gives 108 and n=6
                                           // gives 120.
                                           v2.add(new Double(180.0-360/SSSR[ii].length));
                                           isForcedAngleAdded = true;
                                   }
                                 }}
               }
             }
           }
          // Pairs up the rings that have common ligands. If two rings share a ligand, each ring
          // atom, the shared ligand and each atom of the other ring get a forced angle of 109
          // degrees. If they share several ligands, only the last match found is used.
          for (int i0=0;i0<v_ringindex.size()-1;i0++) {
          int ii = ((Integer)v_ringindex.get(i0)).intValue();
          int[] ar1 = (int[])v_ligands.get(i0);
           for (int i1=i0+1;i1<v_ringindex.size();i1++) {
            int jj = ((Integer)v_ringindex.get(i1)).intValue();
            int[] ar2 = (int[])v_ligands.get(i1);
             boolean isSet = false;
             int atomIndex = -1;
             for (int k1=0;k1<ar1.length;k1++) {
              for (int k2=0;k2<ar2.length;k2++) {
               if (ar1[k1]==ar2[k2]) {
                isSet=true;
                atomIndex=ar1[k1];
               }
              }
             }
             if (isSet) {
              {for (int i=0;i<SSSR[ii].length;i++) {
                for (int j=0;j<SSSR[jj].length;j++) {
                                    int a0 = SSSR[ii][i];
                                    int a1 = atomIndex;
                                    int a2 = SSSR[jj][j];
                                   
                                    int[] trip = null;
                                    if (a0<a2) trip = new int[] {a0,a1,a2};
                                    else       trip = new int[] {a2,a1,a0};
                                   
                                    boolean isSet1 = false;
                                    for (int i2=0;i2<v1.size();i2++) {
                                     int[] t = (int[])v1.get(i2);
                                     if (t[0]==trip[0] && t[1]==trip[1] && t[2]==trip[2]) {
                                       isSet1 = true;
                                     }
                                    }
                                    if (!isSet1) {
                                           v1.add(trip);
                                           //set for sp3
                                            v2.add(new Double(180.0-71.0));
                                           isForcedAngleAdded = true;
                                    }
                }
              }}
             }
           }
          }
            // The forced angle arrays are replaced only when some angle was found. Otherwise they
            // keep their earlier contents.
            if (isForcedAngleAdded) {
            forcedAngleValue = new double[a][];
            forcedAngleA0 = new int[a][];
            forcedAngleA2 = new int[a][];
            //Set arrays
            int[] counters = new int[a];
            for (int i=0;i<v1.size();i++) {
                counters[((int[])v1.get(i))[1]]++;
            }
            for ( int ii=0;ii<a;ii++ ) {
                if ( counters[ii] != 0 ) {
                    forcedAngleValue[ii] = new double[counters[ii]];
                    forcedAngleA0[ii] = new int[counters[ii]];
                    forcedAngleA2[ii] = new int[counters[ii]];
                    counters[ii] = 0;
                }
            }
            for ( int i=0;i<v1.size();i++ ) {
                int[] trip = (int[])v1.get(i);
                double v = ((Double)v2.get(i)).doubleValue();

                forcedAngleValue[trip[1]][counters[trip[1]]] = v;
                forcedAngleA0[trip[1]][counters[trip[1]]] = trip[0];
                forcedAngleA2[trip[1]][counters[trip[1]]] = trip[2];
                counters[trip[1]]++;
            }
            }
    }

    /**
     * Requires SSSR and bonds to be set. rings[i] counts the SSSR rings that contain atom i. For
     * each of those rings, atom i gets the ring index and its next and previous ring atoms, with
     * wraparound. For ring {4,7,9}, atom 4 gets prev 9 and next 7.
     */
    void assignRingDerivedInfos() {
            rings = new int[a];
            atomToRing = new int[a][];
            atomToRingNextP = new int[a][];
            atomToRingPrevP = new int[a][];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    rings[SSSR[ii][i]]++;
                }
            }
            for ( int i=0;i<a;i++ ) {
                atomToRing[i] = new int[rings[i]];
                atomToRingNextP[i] = new int[rings[i]];
                atomToRingPrevP[i] = new int[rings[i]];
            }
            int[] counters = new int[a];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int index = SSSR[ii][i];
                    int index_prev = SSSR[ii][(i-1<0)?(SSSR[ii].length-1):(i-1)];
                    int index_next = SSSR[ii][(i+1==SSSR[ii].length)?(0):(i+1)];
                    atomToRing[index][counters[index]] = ii;
                    atomToRingNextP[index][counters[index]] = index_next;
                    atomToRingPrevP[index][counters[index]] = index_prev;
                    counters[index]++;
                }
            }
         
            // bonds[a0][a1] must give a valid bond index for every pair of consecutive ring atoms.
            // bondToRing is built with the same count-then-fill scheme.
            counters = new int[b];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int n_next = (i+1)%SSSR[ii].length;
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][n_next];
                    int bond = bonds[a0][a1];
                    counters[bond]++;
                }
            }
            bondToRing = new int[b][];
            for ( int i=0;i<b;i++ ) {
                bondToRing[i] = new int[counters[i]];
                counters[i] = 0;
            }
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int n_next = (i+1)%SSSR[ii].length;
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][n_next];
                    int bond = bonds[a0][a1];

                    bondToRing[bond][counters[bond]] = ii;
                    counters[bond]++;
                }
            }
    }       

    void assignAtomClassification() {
        assignAtomClassification(null);
    }
    void assignAtomClassification(debugPrintout dP) {
        if (dP!=null) {
            // Dropping dP when it will not print lets every later null check skip the debug work.
            if ( !dP.willPrint ) dP = null;
        }
        if (dP!=null) dP.println("Entering assignAtomClassification()");
        final int C_UNASSIGNED = 0;
        final int C_CHAIN = 1;
        final int C_RING = 2;
        final int C_BOTH = 3;
        // backbone classification bits of atomFlag
        final int B_BBC = 0x3000;
        final int B_CHAINATOM = 0x1000;
        final int B_RINGATOM = 0x2000;
        final int B_INTERRINGBACKBONE = 0x3000;
        int[] atomTypes = new int[a];
        int[] atomOrders = new int[a];
        
        // Ring atoms are marked first, so chain peeling stops at them.
        for ( int i=0;i<SSSR.length;i++ ) {
            for ( int j=0;j<SSSR[i].length;j++ ) {
                atomTypes[SSSR[i][j]] = C_RING;
            }
        }
        // peel chains from their ends inwards, one layer per pass
        boolean modif = true;
        int order = 0;
        // The loop ends after a pass that assigns nothing. Atoms still unassigned then have at
        // least two non-chain neighbours, as between two rings.
        while ( modif ) {
            modif = false;
            for ( int i=0;i<a;i++ ) {
                if ( atomTypes[i] == C_UNASSIGNED ) {
                    int unassigned = 0;
                    int maxC = 0;
                    for ( int n=0;n<ctab[i].length;n++ ) {
                        int adj = ctab[i][n];
                        if ( atomTypes[adj] != C_CHAIN ) { // ignore possible leaf
                            unassigned++;
                        } else {
                            maxC = Math.max(maxC,atomOrders[adj]);
                        }
                    }
                    // Pass number order peels one layer of chain atoms. An atom joins when at most
                    // one neighbour is not yet chain (ring atoms count here) and its highest chain
                    // neighbour is from the previous layer. For propane 0-1-2, pass 0 gives atoms
                    // 0 and 2 order 1 and pass 1 gives atom 1 order 2. The last atom taken lies in
                    // the innermost layer.
                    if ( unassigned <= 1 && maxC == order ) {
                        atomTypes[i] = C_CHAIN;
                        atomOrders[i] = maxC + 1;
                        chainCenterCandidate = i;
                        modif = true;
                    }
                }
            }
            order++;
        }

        for ( int i=0;i<a;i++ ) {
            if ( atomTypes[i] == C_UNASSIGNED )
                atomTypes[i] = C_BOTH;
        }
        for ( int i=0;i<a;i++ ) {
            int atombond = 0;
            switch ( atomTypes[i] ) {
                case C_CHAIN:
                atombond = B_CHAINATOM;
                break;
                case C_RING:
                atombond = B_RINGATOM;
                break;
                case C_BOTH:
                atombond = B_INTERRINGBACKBONE;
                break;
            }
            // Clears only the two backbone bits. The other atomFlag bits, such as hybridisation
            // and parity, are kept.
            atomFlag[i] = ( atomFlag[i] & ~B_INTERRINGBACKBONE) | atombond;
        }

        if ( dP != null ) {
            dP.println("Atom classification done");
            dP.Tstart(); dP.Trow();
            dP.TprintBC("No");
            dP.TprintBC("Flag");
            dP.TprintBC("Type");

            for ( int i=0;i<a;i++ ) {
            dP.Trow();
                dP.TprintBC(i+"");
                    int val = atomFlag[i]&B_BBC;
                    dP.TprintC(val+"");
                    switch (val & B_BBC) {
                    case B_CHAINATOM: dP.TprintC("Chain atom");
                    break;
                    case B_RINGATOM: dP.TprintC("Ring atom");
                    break;
                    case B_INTERRINGBACKBONE: dP.TprintC("Inter-ring backbone atom");
                    break;
                    }
            }
        }
    }        

            /**
             * True only when every bit of check is set in val.
             */
            static boolean isSet(int val, int check) {
                return (val & check) == check;
            }
            /**
             * True only for exactly two bonds of type 2.
             */
            static boolean has2doubleBond(MolAtom atom) {
                int doubleCount = 0;
                for ( int m=0;m<atom.getEdgeCount();m++ ) {
                    MolBond b = (MolBond)atom.getEdge(m);
                    if ( b.getType() == 2 ) doubleCount++;
                }
                return ( doubleCount == 2 );
            }

            // hybridisation flags of atomFlag
            public boolean isHybS(int id) {
                return isSet(atomFlag[id], 2);
            }
            public boolean isHybSP(int id) {
                return isSet(atomFlag[id], 4);
            }
            public boolean isHybSP2(int id) {
                return isSet(atomFlag[id], 8);
            }
            public boolean isHybSP3(int id) {
                return isSet(atomFlag[id], 16);
            }

            //Bond query
            public boolean isSingle(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_SINGLE) != 0);
            }
            public boolean isSingle(int i,int j) {
                return isSingle(getBond(i,j));
            }
            public boolean isDouble(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_DOUBLE) != 0);
            }
            public boolean isDouble(int i,int j) {
                return isDouble(getBond(i,j));
            }
            public boolean isTriple(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_TRIPLE) != 0);
            }
            public boolean isTriple(int i,int j) {
                return isTriple(getBond(i,j));
            }
            public boolean isAromatic(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_AROMATIC) != 0);
            }
            public boolean isAromatic(int i,int j) {
                return isAromatic(getBond(i,j));
            }
            /**
             * Bit 32 of atomFlag marks a specified parity.
             */
            public boolean isParitySpecified(int id) {
                return isSet(atomFlag[id], 32);
            }
        /**
         * Coordinates are read from the scratch array right after each askCoordinates call.
         * molecule must hold at least as many atoms as molct, in the same order.
         */
        static void fillMoleculeCoordinates( Opt3D.MolCT molct, Molecule molecule ) {
            double[] coord = molct.getAtomCoordinateScratch();
            int[] elemnos = molct.getAtomNumbers();
            for ( int i=0;i<elemnos.length;i++ ) {
                MolAtom atom1 = molecule.getAtom(i);
                molct.askCoordinates(i);
                atom1.setXYZ( coord[0], coord[1], coord[2] );
            }
        }
        static Molecule constructMolecule( Opt3D.MolCT molct ) {
            Molecule ret = new Molecule();
            int[] elemnos = molct.getAtomNumbers();
            double[] coord = molct.getAtomCoordinateScratch();
            for ( int i=0;i<elemnos.length;i++ ) {
                MolAtom atom = new MolAtom( elemnos[i] );
                molct.askCoordinates(i);
                atom.setXYZ( coord[0], coord[1], coord[2] );
                ret.add(atom);
            }
            int[] a1 = molct.getBAtom1();
            int[] a2 = molct.getBAtom2();
            int[] bo = molct.getBondOrders();
            for ( int i=0;i<a1.length;i++ ) {
                MolBond bond = new MolBond( ret.getAtom(a1[i]),
                                            ret.getAtom(a2[i]) );
                // Bond orders 2, 3, 6 and 4 are mapped to flag values. Any other order leaves the
                // new bond's flags unchanged.
                switch(bo[i]) {
                    case 2:    bond.setFlags(1);
                    break;
                    case 3: bond.setFlags(4);
                    break;
                    case 6: bond.setFlags(3);
                    break;
                    case 4: bond.setFlags(2);
                    break;
                }
                ret.add(bond);
            }
            return ret;
        }
        
        public void writeMolecule(beldetia.struc.Molecule ve, String filename) {
          try {
            // Appends to a file under the relative DEBUG directory. Any exception is swallowed, so
            // a missing directory just means nothing is written.
            PrintStream out = new PrintStream(new FileOutputStream("DEBUG/"+filename,true));
            out.print(ve.toFormat("mol"));
            out.close();
          } catch (Exception e) {}
        }
        /**
         * Writes a button into the debug page that opens id.html. That page shows the molecule
         * file id_conf.mol, whose name is returned. The popup window is 350x420 for one 300x300
         * cell, and the applet is 322x342.
         */
        public String writeMoleculeApplet(beldetia.struc.Molecule ve, debugPrintout debug, String selection, String debugname, String filename, MolAppletRecorder mar) {
                      boolean b_implicitHOnSide = true;
                      int cols = 1;
                      int rows = 1;
                      int visibleRows = 1;
                      int width = 300;
                      int height = 300;
                      String id = getNewStringID();
                      String scriptfilename = id+".html";
                debug.print("<script type=\"text/javascript\">\n");
                debug.print("<!--\n");
                debug.print("function NewWindow_"+id+"( ){\n");
                debug.print("    MyExample=window.open(\""+id+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(0+width*cols+50)+",height="+(120+height*visibleRows)+"\");\n");
                debug.print("}\n");
                debug.print("// -->\n");
                debug.print("</script>\n");
                debug.print("<FORM>");
                debug.print("<input type=\"button\" value=\""+debugname+"\" OnClick=\"NewWindow_"+id+"()\")\">");
                debug.print("</FORM>");
                
                                //Make applet parameters
                                debugPrintHTML localdebug = new debugPrintHTML("DEBUG/"+scriptfilename);
                                String parameters = id+"_conf.mol";
                                String message1 = filename+" "+parameters;
                                localdebug.print("<CENTER>"+message1+"</CENTER><BR>");
                localdebug.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(22+width*cols)+" HEIGHT="+(42+height*visibleRows)+">\n");
                localdebug.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
                                localdebug.print("<param NAME=\"border\" VALUE=\"1\">\n");
                                localdebug.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
                                localdebug.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
                                localdebug.print("<param NAME=\"visibleRows\" VALUE=\""+visibleRows+"\">\n");
                                if (b_implicitHOnSide) {localdebug.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");}
                                localdebug.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
                                localdebug.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
                                localdebug.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
                localdebug.print("<param NAME=\"param\" VALUE=\":M:"+width+":"+height+":L:10\">\n");

                    String filename2 = parameters;
                    writeMolecule(ve,filename2);
                    String infomessage="descriptor string";
                    if (mar!=null) {
                        // The recorder, if any, gets the same file name and selection as the page.
                        mar.add(filename2,selection,infomessage);
                    }
                    
                       localdebug.print("<param NAME=\"cell"+0+"\" VALUE=\"|"+filename2+"|"+infomessage+"\">\n");
                    if (selection!=null)  {
                        localdebug.print("<param NAME=\"selection0\" VALUE=\""+selection+"\">\n");
                    }
                
                localdebug.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
                localdebug.print("</applet></CENTER>\n");
                localdebug.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
                localdebug.close();
                                return filename2;
        }
        
        static void printout( debugPrintout dP, Opt3D.MolCT molct ) {
            dP.printBC("Molecule for force field");
            dP.printBC("Atoms");

            int[] elemnos = molct.getAtomNumbers();
            double[] coords = molct.getAtomCoordinateScratch();
            dP.printB("Atoms: "+elemnos.length);
            dP.Tstart();
            dP.Trow();
            dP.TprintBC(3,"Atoms");
            dP.Trow();
            dP.TprintBC("#");
            dP.TprintBC("Atomic number");
            dP.TprintBC(3,"Minkowski coordinates");


            for ( int i=0;i<elemnos.length;i++ ) {
                dP.Trow();
                dP.TprintBC(i+""); 
                dP.Tprint(elemnos[i]+"");
                molct.askCoordinates(i);
                // Prints as many coordinate columns as the scratch array holds, though the header
                // spans three.
                for ( int j=0;j<coords.length;j++ )
                    dP.Tprint(debugPrintout.formatNumber(coords[j]));
            }
            dP.Tstop();

            dP.printBC("Bonds");
            int[] a1 = molct.getBAtom1();
            int[] a2 = molct.getBAtom2();
            int[] ord = molct.getBondOrders();
            dP.printB("Bonds: "+a1.length);
            dP.Tstart();
            dP.Trow();
            dP.TprintBC(4,"Bonds");
            dP.Trow();
            dP.TprintBC("#");
            dP.TprintBC("A1"); dP.TprintBC("A2"); dP.TprintBC("order");
            for ( int i=0;i<a1.length;i++ ) {
                dP.Trow();
                dP.TprintBC(i+"");
                dP.Tprint(a1[i]+""); dP.Tprint(a2[i]+""); dP.Tprint(ord[i]+"");
            }
            dP.Tstop();
        }
        
        /**
         * Works only through the MolCT interface, so any implementation can be printed. The
         * scratch arrays are overwritten for every bond.
         */
        static void printInnerCoordinates(debugPrintout dp, Opt3D.MolCT m) {
            dp.printBC("Molecule for force field inner coordinates");
            
            dp.printBC("Bond lengths");
            int[] a0 = m.getBAtom1();
            int[] a1 = m.getBAtom2();
            double[][] refa = m.getAtomLocalCoordinateScratch();
            int[] refi = m.getAtomNumberScratch();
            dp.Tstart();
            dp.Trow();
            dp.TprintBC("#");
            dp.TprintBC("a0");
            dp.TprintBC("a1");
            dp.TprintBC("length");
            for(int i=0;i<a0.length;i++) {
                dp.Trow();
                dp.TprintBC("" + i);
                dp.TprintBC("" + a0[i]);
                dp.TprintBC("" + a1[i]);
                         
                // The scratch slots must be filled with the two atom indices before
                // askLocalCoordinates(2) runs, because that call reads refi[0..1] and writes their
                // coordinates into refa[0..1]. Both scratch arrays must therefore hold at least
                // two entries.
                refi[0] = a0[i];
                refi[1] = a1[i];
                m.askLocalCoordinates(2);
                
                // Bond length is the square root of the difference vector dotted with itself. For
                // example, (0,0,0) and (1.2,0.9,0) give sqrt(2.25) = 1.5.
                dp.Tprint(debugPrintout.formatNumber(
                    Math.sqrt(V.dot(V.minus(refa[0], refa[1])))
                ));
                
            }
            dp.Tstop();
            
        }
        
        /**
         * Prints every table of the molecule as HTML. grinv, coord, anum, atomFlag, ctab, blist,
         * bonds, bat and bdesc must be non-null. The remaining arrays are checked for null before
         * use.
         */
        void printout(debugPrintout dp) {
            dp.print("<CENTER><B>Atoms</B></CENTER>");
            dp.print("Atoms: " + a + "");
            dp.Tstart();
            dp.Trow();
            dp.TprintBC("No");
            dp.TprintBC("Grinv");
            dp.TprintBC("Coord");
            dp.TprintBC("At.Num");
            dp.TprintBC("ligcfg");
            dp.TprintBC("Hybr");
            dp.TprintBC("Lig.permutation");
            dp.TprintBC("Req.par.");
            dp.TprintBC("Classification");
            dp.TprintBC("Rings");
            dp.TprintBC("Ring projection");
            dp.TprintBC("Next/Prev ring a.");
            
            for(int i=0;i<a;i++) {
                dp.Trow();
                dp.TprintBC("" + i);
                dp.TprintC("" + this.grinv[i]);
                dp.Tprint(
                    debugPrintout.formatNumber(this.coord[i][0]) + " "
                    + debugPrintout.formatNumber(this.coord[i][1]) + " "
                    + debugPrintout.formatNumber(this.coord[i][2])
                );
                dp.Tprint("" + this.anum[i]);
                
                // ligand configuration bits
                String s = "";
                // Mask 0xf80 keeps bits 128 to 2048. A label is printed only when exactly one of
                // these bits is set, so combinations and zero print an empty cell.
                switch(this.atomFlag[i] & 0xf80) {
                    
                    case 128:
                        s = "L0";
                        break;
                    case 256:
                        s = "L5";
                        break;
                    case 512:
                        s = "L6";
                        break;
                    case 1024:
                        s = "L8";
                        break;
                    case 2048:
                        s = "L12";
                        break;
                }
                dp.TprintC(s);
                
                // The hybridization flags are tested independently, so several labels can be
                // joined in one cell.
                dp.TprintC(
                    (isSet(this.atomFlag[i], 2) ? "S" : "")
                    + (isSet(this.atomFlag[i], 4) ? "SP" : "")
                    + (isSet(this.atomFlag[i], 8) ? "SP2" : "")
                    + (isSet(this.atomFlag[i], 16) ? "SP3" : "")
                    + (isSet(this.atomFlag[i], 1) ? "UNKNOWN" : "")
                );
                String ligperm = "-";
                if(this.ligandPermutation!=null && this.ligandPermutation[i]!=null) {
                    ligperm = "";
                    for(int k=0;k<this.ligandPermutation[i].length;k++) ligperm += this.ligandPermutation[i][k] + " ";
                }
                dp.TprintC(ligperm);
                dp.TprintC(isSet(this.atomFlag[i], 32) ? "PARITY SPEC." : "");
                
                // atom classification bits
                String s2 = "";
                // Mask 0x3000 keeps bits 4096 and 8192. Both set (12288) marks an inter-ring
                // backbone atom, 8192 alone a ring atom and 4096 alone a chain atom.
                switch(this.atomFlag[i] & 0x3000) {
                    case 12288:
                        s2 = "inter-ring backbone";
                        break;
                    case 8192:
                        s2 = "ring atom";
                        break;
                    case 4096:
                        s2 = "chain atom";
                        break;
                }
                dp.TprintC(s2);
                dp.TprintC(this.rings==null ? "" : this.rings[i]+"");
                String rings = "";
                String ringnp = "";
                if(this.atomToRing != null) {
                    for(int k=0;k<this.atomToRing[i].length;k++) {
                        rings += this.atomToRing[i][k] + " ";
                        // Whenever atomToRing is set, atomToRingNextP and atomToRingPrevP are
                        // assumed to have the same shape, since they are indexed with the same i
                        // and k.
                        ringnp += "(" + this.atomToRingNextP[i][k]+"/"+this.atomToRingPrevP[i][k] + ") ";
                    }
                }
                dp.TprintC(rings);
                dp.TprintC(ringnp);
            }
            dp.Tstop();
            
            dp.printBC("Forced bond angles");
            if(this.forcedAngleValue == null) dp.printB("No forced value");
            else {
                dp.Tstart();
                dp.Trow();
                dp.TprintBC(4, "All forced bond angles");
                dp.Trow();
                dp.TprintBC("a0");
                dp.TprintBC("a1");
                dp.TprintBC("a2");
                dp.TprintBC("a0-a1-a2");
                
                // Rows are indexed by the centre atom c. A null row means no forced angles on that
                // centre. forcedAngleA0 and forcedAngleA2 must have the same shape as
                // forcedAngleValue wherever it is non-null.
                for(int c=0;c<this.forcedAngleValue.length;c++) {
                    if(this.forcedAngleValue[c] == null) continue;
                    for(int k=0;k<this.forcedAngleValue[c].length;k++) {
                        dp.Trow();
                        dp.TprintBC("" + this.forcedAngleA0[c][k]);
                        dp.TprintBC("" + c);
                        dp.TprintBC("" + this.forcedAngleA2[c][k]);
                        dp.TprintBC("" + this.forcedAngleValue[c][k]);
                    }
                }
                dp.Tstop();
            }
            
            dp.Tstart();
            dp.Trow();
            dp.TprintBC(4, "All desired bond angles");
            dp.Trow();
            dp.TprintBC("a0");
            dp.TprintBC("a1");
            dp.TprintBC("a2");
            dp.TprintBC("a0-a1-a2");
            
            // Every unordered neighbour pair of a centre atom is listed once (k > i). For example,
            // an atom with 3 neighbours yields 3 rows and one with 4 yields 6.
            for(int c=0;c<this.a;c++) {
                for(int i=0;i<this.ctab[c].length;i++) {
                    int a0 = this.ctab[c][i];
                    for(int k=i+1;k<this.ctab[c].length;k++) {
                        int a2 = this.ctab[c][k];
                        dp.Trow();
                        dp.TprintBC("" + a0);
                        dp.TprintBC("" + c);
                        dp.TprintBC("" + a2);
                        dp.TprintBC("" + getBangl(a0, c, a2));
                    }
                }
            }
            dp.Tstop();
            
            dp.print("<CENTER><B>BONDS</B></CENTER>");
            dp.print("Bonds: " + this.b + "");
            dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD><TD><B>BondToRing</B></TD></TR>");
            for(int i=0;i<this.b;i++) {
                String s = "";
                if(this.bondToRing != null) {
                    for(int k=0;k<this.bondToRing[i].length;k++) s += " " + this.bondToRing[i][k];
                }
                // The bond endpoints come from bat[0] and bat[1]. blen may still be null, in which
                // case N/A is printed.
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>" + this.bat[0][i] + "</TD><TD>" + this.bat[1][i] + "</TD><TD>" + (this.blen==null?"N/A":(this.blen[i] + "")) + "</TD><TD>"
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_SINGLE) ? "1x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_DOUBLE) ? "2x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_TRIPLE) ? "3x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_AROMATIC) ? "Ar" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_UNKNOWN) ? "?" : "")
                    + "</TD><TD>"
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INRING) ? "InRing " : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INSMALLRING) ? "InSmallRing " : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INMEDIUMRING) ? "InMediumRing " : "")
                    + "</TD><TD>"
                    + s
                    + "</TD></TR>"
                );
                
            }
            dp.print("</TABLE>");
            
            dp.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            dp.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
            for(int i=0;i<this.ctab.length;i++) {
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for(int k=0;k<this.ctab[i].length;k++) {
                    dp.print(this.ctab[i][k] + (k<this.ctab[i].length-1 ? ", " : ""));
                }
                dp.print("</TD><TD>");
                for(int k=0;k<this.blist[i].length;k++) {
                    dp.print(this.blist[i][k] + (k<this.blist[i].length-1 ? ", " : ""));
                }
                dp.print("</TD></TR>");
            }
            dp.print("</TABLE>");
            
            dp.print("<CENTER><B>RINGS</B></CENTER>");
            if(this.SSSR==null) dp.println("N/A");
            else {
                dp.print("Rings: " + this.SSSR.length + "");
                dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
                for(int i=0;i<this.SSSR.length;i++) {
                    String s = "";
                    if(this.ringflags!=null) {
                        if((this.ringflags[i] & myMoleculeConstants.R_AROMATIC) != 0) s = "AROMATIC";
                        // The two ring labels are appended without a separator, so a ring with
                        // both bits set shows AROMATICSMALL.
                        if((this.ringflags[i] & 2) != 0) s += "SMALL";
                    }
                    dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for(int k=0;k<this.SSSR[i].length;k++) {
                        dp.print(this.SSSR[i][k] + (k<this.SSSR[i].length-1 ? ", " : ""));
                    }
                    dp.print("</TD><TD>" + s + "</TD></TR>");
                }
                dp.print("</TABLE>");
            }
            
            dp.printBC("Stereo criteria list:");
            if(this.stereo==null) dp.println("No list.");
            else {
                dp.println("Items: " + this.stereo.getSize());
                for(int i=0;i<this.stereo.getSize();i++) {
                    dp.printB("Item " + i + ":");
                    this.stereo.get(i).printout(dp);
                }
            }
            
            dp.printB("Use phantom atoms: " + this.usePhantomAtomsForDreiding);
            dp.printB("Atom projection table:");
            dp.printVector(this.atomProjection);
            dp.printB("Phantom atom list:");
            if(this.pal==null) dp.println("NULL");
            else {
                for(int i=0;i<this.pal.items;i++) {
                    StereoCriteriaList.PhantomAtomDescriptor pad = (StereoCriteriaList.PhantomAtomDescriptor)this.pal.get(i);
                    pad.printout(dp);
                }
            }
            
            dp.print("<CENTER><B>Fused ring sets:</B></CENTER>");
            if(this.ringSet==null) dp.println("N/A");
            else {
                dp.print("Ring sets: " + this.ringSet.length + "");
                dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
                for(int i=0;i<this.ringSet.length;i++) {
                    dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for(int k=0;k<this.ringSet[i].length;k++) {
                        dp.print(this.ringSet[i][k] + (k<this.ringSet[i].length-1 ? ", " : ""));
                    }
                    dp.print("</TD></TR>");
                }
                dp.print("</TABLE>");
            }
            
            dp.print("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
            dp.print("<TABLE BORDER=1>");
            dp.print("<TR><TD></TD><TD>");
            for(int i=0;i<this.a;i++) {
                dp.print("<TD><B>" + i + "</B></TD>");
            }
            dp.print("</TR>");
            for(int i=0;i<this.a;i++) {
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for(int k=0;k<this.a;k++) {
                    // A value of -1 means no bond. Empty cells get a non-breaking space only in
                    // rows and columns whose index is a multiple of 10.
                    dp.print("<TD>" + (this.bonds[i][k] == -1 ? ((i%10 != 0 && k%10 != 0) ? "" : "&nbsp;") : (this.bonds[i][k]+"")) + "</TD>");
                }
                dp.print("</TD></TR>");
            }
            dp.print("</TABLE>");
            
            if(this.aromaTimer != null) {
                // stop() is called on the timer here, so printing also ends the aromatization
                // timing.
                dp.println("Aromatize: " + aromaTimer.stop() + " ms");
            }
        }
    }
    
    public static class StereoCriteriaList {
        myList items = null;
        
        /**
         * Type code 1 marks CIS, 2 TRANS, 3 EVEN and 4 ODD. The item's type is fixed by which add
         * method creates it.
         */
        public StereoCriteriaItem addCIS(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem sci = new StereoCriteriaItem(a0, a1, a2, a3, 1);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addTRANS(int a0, int ac1, int ac2, int a3) {
            StereoCriteriaItem sci = new StereoCriteriaItem(a0, ac1, ac2, a3, 2);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addEVEN(int center, int[] N, boolean[] IM) {
            StereoCriteriaItem sci = new StereoCriteriaItem(center, N, IM, 3);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addODD(int center, int[] N, boolean[] IM) {
            StereoCriteriaItem sci = new StereoCriteriaItem(center, N, IM, 4);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem get(int i) {
            return (StereoCriteriaItem)items.get(i);
        }
        
        public int getSize() {
            return items.size();
        }
        
        public boolean checkStereo(coordinateQuery cq, int focusAtom, debugPrintout dp) {
            if(dp != null) dp.printBC("Stereo check");
            boolean isOK = true;
            for(int i=0;i<this.getSize();i++) {
                StereoCriteriaItem sci = this.get(i);
                if(dp != null) dp.printB("See criterion #" + i);
                // A negative focusAtom checks every criterion. Skipped criteria do not affect the
                // result, so an empty list, or one with nothing checkable, returns true.
                if((focusAtom >= 0 && !sci.isInvolved(focusAtom)) || !sci.canCheck(cq, dp)) {
                    if(dp != null) dp.println("not involved or cannot check.");
                    continue;
                }
                if(dp != null) dp.println(" Checking criterion #" + i);
                // The non-short-circuit &= keeps running and printing the remaining criteria after
                // one has already failed.
                isOK &= sci.check(cq, dp);
            }
            return isOK;
        }
        
        public boolean checkStereo(coordinateQuery cq, debugPrintout dp) {
            // -1 means no focus atom, so every checkable criterion is tested.
            return this.checkStereo(cq, -1, dp);
        }
        
        public StereoCriteriaList cloneWithProjection(int[] atomPermutationTable, debugPrintout dp) {
            if(dp != null) {
                dp.printBC("Clone criteria list with projection");
                dp.println("Permutation table (orig)->(new)");
                dp.printVector(atomPermutationTable);
            }
            StereoCriteriaList scl = new StereoCriteriaList(this.getSize());
            for(int i=0;i<this.getSize();i++) {
                // An item whose clone comes back null is dropped, so the new list can be shorter
                // than this one.
                StereoCriteriaItem src = this.get(i).cloneWithPermutation(atomPermutationTable, dp);
                if(src == null) {
                    continue;
                }
                scl.items.add(src);
            }
            return scl;
        }
        
        public myList createPhantomAtomList(coordinateQuery cq, debugPrintout dp) {
            if(dp != null) dp.printB("Create phantom atom list");
            myList ml = new myList(this.getSize());
            // Each criterion may add any number of descriptors, including none.
            for(int i=0;i<this.getSize();i++) this.get(i).addPhantomAtomDescriptors(cq, ml, dp);
            return ml;
        }
        
        public static class PhantomAtomDescriptor {
            double[] coord = null;
            int ba = -1;
            int type = -1;
            int[] il = null;
            /**
             * type and il keep their defaults of -1 and null here. printout dereferences il, so il
             * must be set before printing.
             */
            public PhantomAtomDescriptor(double[] coord, int ba) {
                this.coord = coord;
                this.ba = ba;
            }
            public void printout(debugPrintout dp) {
                dp.Tstart();
                dp.Trow();
                dp.TprintBC(2, "Phantom atom descriptor ");
                dp.Trow();
                dp.TprintBC("Coordinates:");
                dp.Tprint(
                    debugPrintout.formatNumber(this.coord[0]) +" "+
                    debugPrintout.formatNumber(this.coord[1]) +" "+
                    debugPrintout.formatNumber(this.coord[2])
                );
                dp.Trow();
                dp.TprintBC("Bonded atom:");
                dp.Tprint(this.ba +"");
                dp.Trow();
                dp.TprintBC("Type:");
                dp.Tprint(this.type + "");
                dp.Trow();
                dp.TprintBC("Index list:");
                String s = "";
                for(int i=0;i<this.il.length;i++) s += this.il[i] + " ";
                dp.Tprint(s);
                dp.Tstop();
            }
        }
        
        public StereoCriteriaList(int s) {
            // This is the only place items is created. A list must be built through this
            // constructor before any add or get.
            this.items = new myList(s);
        }
        
        public interface coordinateQuery {
            /**
             * Returns the coordinates of atom i. isPlaced tells whether atom i already has
             * coordinates.
             */
            double[] get(int i);
            
            boolean isPlaced(int i);
        }
        
    }
    public static class StereoCriteriaItem {
	public static final int T_CT_CIS=1;
	public static final int T_CT_TRANS=2;
	public static final int T_P_EVEN=3;
	public static final int T_P_ODD=4;

	int type = -1;
	int[] atoms = null;

	// atoms are renumbered through perm, returns null if the result cannot be checked
	public StereoCriteriaItem cloneWithPermutation(int[] perm, Clean3D.debugPrintout db) {
	    StereoCriteriaItem r = new StereoCriteriaItem();
	    r.type = type;
	    r.atoms = new int[atoms.length];
	    for (int i=0;i<atoms.length;i++) {
		int a = atoms[i];
		// Indices outside perm become -1 and count as missing.
		r.atoms[i] = ((a<perm.length)&&(a>=0)) ? perm[a] : -1;
	    }
	    // every atom counts as placed, so only missing atoms prevent the check
	    boolean bCan = r.canCheck(new StereoCriteriaList.coordinateQuery() {
		    public double[] get(int i) { return null; }
		    public boolean isPlaced(int i) { return true; }
		}, null);
	    if (db!=null) {
		db.printB("Clone item with permutation");
		db.println("This:");
		printout(db);
		db.println("Return candidate:");
		r.printout(db);
		db.println("Can be checked: "+bCan);
	    }
	    if (!bCan) return null;
	    return r;
	}

	public StereoCriteriaItem() {}
	
	public StereoCriteriaItem(int a1, int a2, int a3, int a4, int typ){
	    atoms = new int[4];
	    atoms[0] = a1;
	    atoms[1] = a2;
	    atoms[2] = a3;
	    atoms[3] = a4;
	    type = typ;
	}

	public StereoCriteriaItem(int a1, int[] nb_a, boolean[] bImplicit, int typ){ // sorted criterion
	    atoms = new int[5];
	    atoms[0] = a1;
	    atoms[1] = (nb_a.length>0) ? nb_a[0] : -1;
	    atoms[2] = (nb_a.length>1) ? nb_a[1] : -1;
	    atoms[3] = (nb_a.length>2) ? nb_a[2] : -1;
	    atoms[4] = (nb_a.length>3) ? nb_a[3] : -1;
	    boolean[] iShifted = new boolean[5];
	    for ( int i=0;(i<4)&&(i<bImplicit.length);i++) iShifted[i+1] = bImplicit[i];

	    // sort this!
	    //
	    int bWasSwap = 4;
	    int bH = 1;
	    while (bH==1) {
		bH = 0;
		for (int j=1;j<bWasSwap;j++) {
		    // Bubble pass over slots 1..4 only; slot 0 stays the central atom. Explicit neighbours
		    // go before implicit ones. Within the same kind, real indices ascend and -1 slots sink
		    // to the end. Each pass shortens the range by one, since the last slot is then final.
		    if (((iShifted[j]) && (!iShifted[j+1]))||
			((iShifted[j]==iShifted[j+1])&&(atoms[j]!=-1)&&(atoms[j+1]!=-1)&&(atoms[j]>atoms[j+1]))||
			((iShifted[j]==iShifted[j+1])&&(atoms[j]==-1)&&(atoms[j+1]!=-1))) {
			bH = 1;
			int swp = atoms[j];
			atoms[j] = atoms[j+1];
			atoms[j+1] = swp;

			boolean sw = iShifted[j];
			iShifted[j] = iShifted[j+1];
			iShifted[j+1] = sw;
		    }
		}
		bWasSwap--;
	    } 

	    type = typ;
	}
	
	/**
	 * With at == -1 this reports whether any slot is missing.
	 */
	public boolean isInvolved(int at) {
	    for (int i=0;i<atoms.length;i++) if (atoms[i]==at) return true;
	    return false;
	}

	public boolean canCheck(StereoCriteriaList.coordinateQuery cq, Clean3D.debugPrintout db) {
	    switch (type) {
	    case T_CT_CIS:
	    case T_CT_TRANS:
		if (db!=null) db.println("can check?: Cis/Trans");
		for (int i=0;i<4;i++) {
		    // Cis/trans needs all four atoms present and placed.
		    if ((atoms[i]==-1)||(!cq.isPlaced(atoms[i]))) return false;
		}
		return true;
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("can check?: Parity");
		int atnum = 0;
		// Parity can be checked with any four of the five slots placed, because check() rebuilds
		// one missing position.
		for (int i=0;i<5;i++) if ((atoms[i]!=-1)&&(cq.isPlaced(atoms[i]))) atnum++;
		if (atnum>=4) return true;
		return false;

	    default: return false;
	    }
	}

	// returns 0 if no phantom atom is needed or possible, -1 otherwise
	public int addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery cq,
					     Clean3D.myList sel_phantomAtoms, Clean3D.debugPrintout db) {
	    if (db!=null) db.println("Add phantom atom for this criterion");
	    switch (type) {
		/* CIS TRANS OR NO PHANTOMS   */
	    case T_CT_CIS:
	    case T_CT_TRANS: if (db!=null) 
		db.println("Cis/Trans criterion, no phantom");
		return 0;
		/* PARITY - MAKE PHANTOM ATOM ? */
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("Parity");
		if ((atoms[0]==-1)||(!cq.isPlaced(atoms[0]))) {
		    if (db!=null) db.println("Central atom implicit or nonplaced");
		    return 0;
		}
		else {
		    int nmiss = 0;
		    int missind = -1;
		    for (int i=1;i<5;i++)
			if ((atoms[i]==-1)||(!cq.isPlaced(atoms[i]))) missind = i;
			else nmiss++;
		    // nmiss counts the neighbours that are present and placed. A phantom is built only
		    // when exactly three are, so missind then names the single absent slot.
		    if (nmiss!=3) { if (db!=null) db.println("No 3 missing"); return 0; }
		    
		    // phantom atom!
		    StereoCriteriaList.PhantomAtomDescriptor p = 
			new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
		    p.type = type;
		    p.il = new int[3];
		    // Each case lists the three present neighbours in a fixed cyclic order per missing
		    // slot; EVEN then swaps the last two to reverse that order.
		    switch (missind) {
		    case 1:
			p.il[0] = atoms[2];
			p.il[1] = atoms[4];
			p.il[2] = atoms[3];
			break;
		    case 2:
			p.il[0] = atoms[1];
			p.il[1] = atoms[3];
			p.il[2] = atoms[4];
			break;
		    case 3:
			p.il[0] = atoms[1];
			p.il[1] = atoms[4];
			p.il[2] = atoms[2];
			break;
		    case 4:
			p.il[0] = atoms[1];
			p.il[1] = atoms[2];
			p.il[2] = atoms[3];
			break;
		    default: break;
		    }
		    if (type==T_P_EVEN) {
			int swap = p.il[1];
			p.il[1] = p.il[2];
			p.il[2] = swap;
		    }
		    sel_phantomAtoms.add(p);
		    if (db!=null) { db.println("Added item:"); p.printout(db); 
		    db.println("Bonded atom: "+atoms[0]);
		    }
		    break;
		}
	    default: break;
	    }
	    // Also reached after a phantom is added, and for unknown types.
	    return -1;
	}
	
	public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery cq, StereoCriteriaList.PhantomAtomDescriptor p,
					      Clean3D.debugPrintout db) {
	    if (db!=null) db.println("Update phantom atom coordinates");
	    switch (p.type) {
		/* CIS TRANS OR NO PHANTOMS   */
	    case T_CT_CIS:
	    case T_CT_TRANS: if (db!=null) 
		db.println("Cis/Trans criterion, no phantom");
		return;
		/* PARITY - MAKE PHANTOM ATOM ? */
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("Parity");
		double[] lowSP = cq.get(p.ba);
		double[] v1 = cq.get(p.il[0]);
		double[] v2 = cq.get(p.il[1]);
		double[] v3 = cq.get(p.il[2]);
		// ch is the normal of the neighbour plane and l4csh its squared length, so the phantom
		// sits 1.09 from the central atom along it. Example: ch=(0,0,2), l4csh=4, offset
		// (0,0,1.09). For nearly collinear neighbours the length is forced to 1, so the offset
		// stays near zero.
		double[] ch = V.vectProd(V.minus(v2,v1),V.minus(v3,v1));
		double l4csh = V.dot(ch);
		if (l4csh<0.0001) { System.err.println("Error in phantom atoms: 0 l4v "); l4csh=1; }
		p.coord = V.plus(lowSP,V.dot(1.09/Math.sqrt(l4csh),ch));
		return;
	    default: return;
	    }
	}

	// we already know we can check!
	public boolean check(StereoCriteriaList.coordinateQuery cq, Clean3D.debugPrintout db) {
	    if (db!=null) { db.println("Check criteria:"); printout(db); }
	    switch (type) {
	    case T_CT_CIS:
	    case T_CT_TRANS:
		if (db!=null) db.println("Cis/Trans");
		double angle1 = 
		    Clean3D.WishListItem.calcDihedralAngle(cq.get(atoms[0]),cq.get(atoms[1]),cq.get(atoms[2]),cq.get(atoms[3]));
		if (db!=null) db.println("Angle: "+angle1);
		if (type==T_CT_CIS) return (Math.abs(angle1)<90);
		// Trans holds when the angle is nearer ±180 than 0. Example: -170 gives |180-170|=10,
		// which passes.
		if (type==T_CT_TRANS) return (Math.abs(180-Math.abs(angle1))<90);
		break;
	    case T_P_EVEN:
	    case T_P_ODD:
		// parity: implicit atom can be only once!
		int pat = -1;
		double[][] v = new double[5][];
		for (int i=0;i<5;i++) {
		    v[i] = (atoms[i]!=-1) ? cq.get(atoms[i]) : null;
		    if (v[i]==null) {
			if (pat!=-1) System.err.println("Parity check consystency error!");
			pat = i;
		    }
		}
		// phantom them!
		//
		if (pat==0) {
		    // A missing central atom is taken as the centroid of the four neighbours.
		    v[0] = new double[3];
		    for (int i=0;i<3;i++) {
			for (int j=1;j<5;j++) v[0][i] += v[j][i];
			v[0][i] /= 4;
		    }
		}
		if (pat>0) {
		    v[pat] = new double[3];
		    for (int i=0;i<3;i++) {
			for (int j=1;j<5;j++) if (j!=pat) v[pat][i] += v[j][i];
			// The sum of the three known neighbours divided by 3 is their centroid, and the
			// missing neighbour is that centroid mirrored through the central atom. Example:
			// centre (0,0,0) and centroid (0,0,1) give (0,0,-1).
			v[pat][i] = 2*v[0][i]-v[pat][i]/3;
		    }
		}
		double[] v12 = V.minus(v[2],v[1]);
		double[] v13 = V.minus(v[3],v[1]);
		// Signed volume of (v4-v0) against the normal of the v1,v2,v3 plane. Positive counts as
		// ODD and negative as EVEN; exactly zero satisfies neither.
		double vp = 
		    V.dot(V.minus(v[4],v[0]),V.vectProd(v12,v13));
		if (db!=null) 
		    db.println("Actual parity: "+((vp>0)?"ODD":((vp<0)?"EVEN":"zero!")));
		if (type==T_P_ODD) return (vp>0);
		if (type==T_P_EVEN) return (vp<0);	
	    default: break;
	    }
	    return false;
	}

	public void printout(Clean3D.debugPrintout db) {
	    db.Tstart();
	    db.Trow();
	    db.TprintBC("Type:");
	    String s = "?";
	    switch (type) {
	    case T_CT_CIS: s = "CIS"; break;
	    case T_CT_TRANS: s = "TRANS"; break;
	    case T_P_EVEN: s = "EVEN"; break;
	    case T_P_ODD: s = "ODD"; break;
	    default: break;
	    }
	    db.Tprint(atoms.length,s);
	    db.Trow();
	    db.TprintBC("Atoms:");
	    for (int i=0;i<atoms.length;i++) db.Tprint(""+atoms[i]);
	    db.Tstop();
	}
    }

    public static class myMoleculeConstants {
	/* Hybridization states     */
	public static final int A_HS_MASK =             0x001F;
	public static final int A_HS_UNKNOWN =          0x0001;
	public static final int A_HS_S =                0x0002;
	public static final int A_HS_SP =               0x0004;
	public static final int A_HS_SP2 =              0x0008;
	public static final int A_HS_SP3 =              0x0010;
	/**
	 * This bit lies outside A_HS_MASK, so it can be combined with a hybridization state.
	 */
	public static final int A_PARITY_SPECIFIED =    0x0020;
	    

	/* Valence configuration    */
	public static final int A_CFG_MASK =            0x0F80;
	public static final int A_CFG_L0 =              0x0080;
	public static final int A_CFG_L5 =              0x0100;
	public static final int A_CFG_L6 =              0x0200;
	public static final int A_CFG_L8 =              0x0400;
	public static final int A_CFG_L12 =             0x0800;
	    
	/* Atom types               */
	public static final int A_T_MASK =              0x3000;
	public static final int A_T_CHAINA =            0x1000;
	public static final int A_T_RINGA =             0x2000;
	public static final int A_T_IRBBA =             0x3000;
	    
	/* Bond types               */
	public static int B_O_SINGLE =         0x00000001;
	public static int B_O_DOUBLE =         0x00000002;
	public static int B_O_TRIPLE =         0x00000004;
	public static int B_O_AROMATIC =       0x00000008;
	public static int B_O_UNKNOWN =        0x00000010;
	public static int B_R_INRING =         0x00000020;
	public static int B_R_INSMALLRING =    0x00000040;
	public static int B_R_INMEDIUMRING =   0x00000080;

	/* Ring types               */
	public static int R_AROMATIC =         0x00000001;
	public static final int R_SMALL =           0x00000002;
    }

    public static final class V {
	public static double dot(double[] v) {
	    double r = 0;
	    for (int i=0;(i<v.length);i++) r += v[i]*v[i];
	    return r;
	}
	
	/**
	 * Uses only the overlap of the two lengths.
	 */
	public static double dot(double[] a, double[] b) {
	    int sa = a.length;
	    int sb = b.length;
	    int slen = (sa < sb) ? sa : sb;
	    double r = 0;
	    for (int i=0;i<slen;i++) r += a[i]*b[i];
	    return r;
	}

	public static double[] dot(double a, double[] b) {
	    int vl = b.length;
	    double[] r = new double[vl];
	    for (int i=0;(i<vl);i++) r[i] = a*b[i];
	    return r;
	}

	public static double[] vectProd(double[] o_a, double[] o_b) {
	    double[] r = new double[3];
	    double[] a = null;
	    double[] b = null;
	    // Null is taken as the zero vector and shorter inputs are zero-padded; only the first
	    // three components are used.
	    if (o_a==null) a = new double[3];
	    else 
		if (o_a.length<3) { 
		    a = new double[3];
		    for (int i=0;i<o_a.length;i++) a[i] = o_a[i];
		}
		else a = o_a;
	    if (o_b==null) b = new double[3];
	    else 
		if (o_b.length<3) { 
		    b = new double[3];
		    for (int i=0;i<o_b.length;i++) b[i] = o_b[i];
		}
		else b = o_b;
	    
	    r[0] = a[1]*b[2]-a[2]*b[1];
	    r[1] = a[2]*b[0]-a[0]*b[2];
	    r[2] = a[0]*b[1]-a[1]*b[0];
	    
	    return r;
	}

	public static double[] plus(double[] a, double[] b) {
	    double[] shorter = (a.length<b.length) ? a : b;
	    double[] longer = (shorter==a) ? b : a;
	    double[] r = new double[longer.length];
	    for (int i=0;i<shorter.length;i++) r[i] = a[i]+b[i];
	    for (int i=shorter.length;i<longer.length;i++) r[i] = longer[i];
	    return r;
	}

	public static double[] minus(double[] a, double[] b) {
	    // Missing tail elements act as zeros, so the tail of b is negated. Example:
	    // minus([1,2],[0,0,5]) gives [1,2,-5].
	    double[] shorter = (a.length<b.length) ? a : b;
	    double[] longer = (shorter==a) ? b : a;
	    double[] r = new double[longer.length];
	    for (int i=0;i<shorter.length;i++) r[i] = a[i]-b[i];
	    if (longer==a) {
		for (int i=shorter.length;i<longer.length;i++) r[i] = longer[i];
	    }
	    else {
		for (int i=shorter.length;i<longer.length;i++) r[i] = -longer[i];
	    }
	    return r;
	}

	public static double[] minus(double[] a) {
	    double[] r = new double[a.length];
	    for (int i=0;i<a.length;i++) r[i] = -a[i];
	    return r;
	}

	public static void minusWriteBackToa(double[] a, double[] b) {
	    double[] shorter = (a.length<b.length) ? a : b;
	    for (int i=0;i<shorter.length;i++) a[i] = a[i]-b[i];
	}	    

	public static double dotUsingMetric(double[] a, double[] b, double[] m) {
	    double r = 0;
	    for (int i=0;i<Math.min(Math.min(a.length,b.length),m.length);i++) {
		r += a[i]*b[i]*m[i];
	    }
	    return r;
	}

	    
	public static double dotUsingMetric(double[] a, double[] m) {
	    return dotUsingMetric(a,a,m);
	}

	/**
	 * Loops over the length of m, so a and b must be at least as long.
	 */
	public static double dot(double[] a, double[] b, double[] m) {
	    double r = 0;
	    for (int i=0;i<m.length;i++)
		r += a[i]*b[i]*m[i];
	    return r;
	}
	  
	public static void normalize(double[] v, double l) {
	    // A zero length leaves v unchanged.
	    for (int i=0;i<v.length;i++) v[i] /= (l!=0) ? l : 1;
	}

	public static void setZero(double[] v) {
	    for (int i=0;i<v.length;i++) v[i] = 0;
	}

	public static void copyV(double[] a, double[] b) {
	    // Copies the overlap and zero-fills any remaining elements of a.
	    for (int i=0;((i<a.length)&&(i<b.length));i++) a[i] = b[i];
	    for (int i=b.length;i<a.length;i++) a[i] = 0;
	}
    }


    public class coordGen {

	public SelectionMolecule m = null;
	public multiDim system = null;
	public double[][] dmat = null;
	public double[][] dmatf = null;
	public int[] flag = null;
	public int nodes = 0;
	public int[] stepToNode = null;
	public int[] nodeToStep = null;
	public boolean[] partialFlag = null;
	static final int OK=0;
	static final int CLOSE=1;
	static final int MISMATCH=2;
	static final int NEGATIVE=4;

	public subSpace subSp = null;
	
	public coordGen(SelectionMolecule _m, 
			double[][] d, double[][] df, multiDim mD, int[] f) {
	    m = _m;
	    dmat = d;
	    system = mD;
	    flag = f;
	    dmatf = df;
	    calcNodes();
	}

	boolean calcNodes() {
	    if ((m!=null)&&(dmat!=null)) {
		// nodes is the smaller of the dmat row count and the atom count; a missing molecule or
		// matrix gives zero.
		nodes = Math.min(dmat.length,m.getAtomCount());
		return true;
	    }
	    nodes = 0;
	    return false;
	}

	public void findNeighborSubspace(int[] indeks, int[] in) {
	    // indeks[i] will be in group in[i] (1 means this group)
	    // [used for assembling subspaces and orthogonal subspaces]
	    //
	    if ((indeks==null)||(in==null)) return;
	    // subSp is reused across calls and only resynced with the current system.
	    if (subSp==null) { subSp = new subSpace(system); }
	    else subSp.sync(system);
	    // Only entries with in[i]==1 are inserted, and elements beyond the shorter array are
	    // ignored.
	    for (int i=0;(i<in.length)&&(i<indeks.length);i++) {
		if (in[i]==1) subSp.adminInsert(indeks[i]);
	    }
	    subSp.doJacobi();

	}
	
	public void findInSpaceOrthogonals(int[] indeks, int[] in) {
	    findNeighborSubspace(indeks,in);
	    subSp.generateOrthogonalSubspace();
	}

	public int[] getNindex() {
	    int[] r = new int[subSp.n];
	    for (int i=0;i<subSp.n;i++) r[i] = subSp.nindex[i];
	    return r;
	}
	/* checkPlace
	   returns bit combination about near node positions:
	   OK       - nothing found
	   CLOSE    - a non-bonded node is too close
	   MISMATCH - inconsistent interatomic distance to a bonded node
	   NEGATIVE - negative squared distance in the metric
	*/
	public int checkPlace(double[] atomV, int i_0) {
	    int r = OK;
	    // The loop stops early once all three flag bits are set (7).
	    for (int i=0;(i<nodes)&&(r!=7);i++) {
		if ((flag[i]==1)&&(i!=i_0)) {
		    // Squared distance under the metric. For bonded nodes it is compared with the dmat
		    // entry directly, within 1e-4; non-bonded nodes are flagged CLOSE below 1.
		    double shouldBe = V.dotUsingMetric(V.minus(atomV,system.getV(i)),system.getM());
		    if (isConnected(dmat,i,i_0)) {
			double delta = Math.abs(shouldBe-dmat[i][i_0]);
			if (delta>1e-4) {
			    debug.println(" Distance check mismatch: "+i+" "+i_0+" "+delta);
			    r = r | MISMATCH;
			}
		    }
		    else {
			if (shouldBe<1) r=r|CLOSE;
		    }
		    if (shouldBe<0) r=r|NEGATIVE;
		}
	    }
	    return r;
	}

	boolean initSequence() {
	    if (calcNodes()) {
		// Arrays are sized from the freshly computed node count; on failure the old arrays stay.
		stepToNode = new int[nodes];
		nodeToStep = new int[nodes];
		partialFlag = new boolean[nodes];
		return true;
	    }
	    return false;
	}

        /**
         * Fills stepToNode and nodeToStep with a placement order: a central atom first, then layer
         * by layer the unplaced atoms bonded to placed ones. partialFlag marks the last step of
         * each layer.
         */
        void generateSequence3() {
            //initalization of vectors, matrices, etc.
            if (!initSequence()) {
                // Without initialization nothing is generated and the arrays are left as they are.
                return;
            }

            int[][] btab = m.getBtab();
            int[][] ctab = m.getCtab();
            debug.incLevel("Generate placement sequence");
            debug.incLevel("Bond table");
            debug.printMatrix(btab);
            debug.decLevel();
            debug.incLevel("Connection table");
            debug.printMatrix(ctab);
            debug.decLevel();

            int al, bo;
            for (al = 0; al < nodes; al++) {
                // -1 marks an atom not yet placed and a step not yet used.
                stepToNode[al] = -1;
                nodeToStep[al] = -1;
                partialFlag[al] = false;
            }
            //////////////////////////////////////
            //find a central candidate: maximum all bonds, then most metrids
            //////////////////////////////////////
            debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
            int al1 = 0;
            // Starting at -1 lets the first atom always win, since its connection count is at
            // least 0.
            int al2 = -1;
            int al3 = 0;
            for (al = 0; al < nodes; al++) {
                bo = 0;
                for (int i = 0; i < nodes; i++) {
                    if (dmat[al][i] != 0) {
                        bo++;
                    }
                }
                // The most bonds wins; on equal bonds, the most defined metrids.
                if ((ctab[al].length > al2) || ((ctab[al].length == al2) && (bo > al3))) {
                    al1 = al;
                    al2 = ctab[al].length;
                    al3 = bo;
                }
            }
            debug.println("Central cndidate atom: " + al1);
            debug.println("All bonds defined:     " + al2);
            debug.println("All metrids defined:   " + al3);

            ////////////////////////////////////////////
            //detect ring atoms and chain atoms
            ////////////////////////////////////////////
            debug.println("<CENTER><B>Classify atoms</B></CENTER>");
            debug.println("Layered clippping chain atoms and locate in-layer central candidates");
            boolean[] chainAtom = new boolean[nodes];
            boolean[] layerAtom = new boolean[nodes];
            int i;
            for (al = 0; al < nodes; al++) {
                chainAtom[al] = false;
            }
            boolean disc = true;
            // Each pass clips the atoms that have at most one unclipped neighbour, so chains are
            // peeled from their ends inward. The loop stops after a pass that clips nothing. Atoms
            // left unclipped lie in rings or between rings.
            while (disc) {
                disc = false;
                for (al = 0; al < nodes; al++) {
                    i = 0;
                    for (int j = 0; j < ctab[al].length; j++) {
                        if (chainAtom[ctab[al][j]] == false) {
                            i++;
                        }
                    }
                    if (i <= 1) {
                        layerAtom[al] = true;
                    } else {
                        layerAtom[al] = false;
                    }
                }
                boolean fl = true;
                for (al = 0; al < nodes; al++) {
                    if (layerAtom[al] && !chainAtom[al]) {
                        chainAtom[al] = true;
                        disc = true;
                        bo = 0;
                        for (i = 0; i < nodes; i++)
                            if (dmat[al][i] != 0) {
                                bo++;
                            }
                        // fl resets the candidate at the first atom clipped in each pass, so the
                        // candidate ends up taken from the innermost clipped layer. If nothing is
                        // ever clipped, the candidate from the first search stays.
                        if (fl ||
                                (ctab[al].length > al2) ||
                                ((ctab[al].length == al2) && (bo > al3))) {
                            al1 = al;
                            al2 = ctab[al].length;
                            al3 = bo;
                            fl = false;
                        }

                    }
                }
                debug.print("Layer atoms: ");
                for (al = 0; al < nodes; al++) {
                    if (layerAtom[al]) {
                        debug.print(al + " ");
                    }
                }
                debug.println();
                debug.println("Central cndidate atom: " + al1);
                debug.println("All bonds defined:     " + al2);
                debug.println("All metrids defined:   " + al3);
                debug.println();
            }

            debug.print("Chain atoms: ");
            for (al = 0; al < nodes; al++) {
                if (chainAtom[al]) {
                    debug.print(al + " ");
                }
            }
            debug.println();

            debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
            debug.println("0:  in outer chain");
            debug.println("1:  in inter-ring chain");
            debug.println("2+: in ring");
            int[] range = new int[nodes];
            for (al = 0; al < nodes; al++) {
                // Chain atoms start at 0 and other atoms at 1. Each SSSR ring holding the atom
                // adds 1, so an atom shared by two fused rings gets 1 + 2 = 3.
                range[al] = chainAtom[al] ? 0 : 1;
            }

            ////////////////////////
            //rang of ring atoms
            ////////////////////////
            int[][] sssr = m.getSSSR();
            for (i = 0; i < sssr.length; i++) {
                for (int j = 0; j < sssr[i].length; j++) {
                    range[sssr[i][j]]++;
                }
            }
            debug.println("Atom rangs:");
            debug.print("<TABLE><TR>");
            for (al = 0; al < nodes; al++) {
                debug.print("<TD>" + al + "</TD>");
            }
            debug.print("</TR><TR>");
            for (al = 0; al < nodes; al++) {
                debug.print("<TD>" + range[al] + "</TD>");
            }
            debug.println("</TR></TABLE>");

            int rang = 0;
            ////////////////////////
            //find central atom
            ////////////////////////
            debug.println("<CENTER><B>Final centrum search</B></CENTER>");
            // on equal rang the bond count decides, then the metrid count
            for (al = 0; al < nodes; al++) {
                bo = 0;
                for (i = 0; i < nodes; i++)
                    if (dmat[al][i] != 0) {
                        bo++;
                    }
                boolean lex = false;
                // rang starts at 0 and ties need rang > 0, so a range-0 atom never replaces the
                // candidate. In an acyclic molecule the candidate from layer clipping is kept.
                // Ties compare against the counts of the current candidate, which may come from
                // the earlier searches.
                if (rang < range[al]) {
                    lex = true;
                } else if (rang == range[al] && rang > 0) {
                    if (al2 < ctab[al].length) {
                        lex = true;
                    } else if (al2 == ctab[al].length) {
                        if (al3 < bo) {
                            lex = true;
                        }
                    }
                }
                if (lex) {
                    al1 = al;
                    al2 = ctab[al].length;
                    al3 = bo;
                    rang = range[al];
                }
            }
            debug.println("Central candidate atom: " + al1);
            debug.println("All bonds defined:     " + al2);
            debug.println("All metrids defined:   " + al3);
            debug.println("Centrum rang:          " + rang);
            debug.println();
            debug.println();
            debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
            int step = 0;

            /////////////////////////////////////////////////////////////////////////
            // Centrum is already located
            /////////////////////////////////////////////////////////////////////////
            stepToNode[step] = al1;
            nodeToStep[al1] = step;
            step++;

            debug.println("Place centrum");
            debug.println();
            boolean lex = true;
            // Each pass places one layer. The loop ends after a pass that places nothing, so atoms
            // never bonded to placed ones keep step -1.
            while (lex) {
                debug.println("Layer start");
                // choose the rang of the next layer from the unplaced atoms bonded
                // to already placed ones, weighing rang against metrid count

                lex = false;
                int rangToPlace = 0;
                int maxRang = 0;
                //consider atoms to add

                bo = 0;
                for (al = 0; al < nodes; al++) {
                    if (nodeToStep[al] == -1) {
                        // The length of this list is used as the atom's metrid count.
                        al3 = Clean3D.this.getNeighbours(al, step, dmat, ctab, nodeToStep).length;
                        i = 0;
                        int j;
                        for (j = 0; j < ctab[al].length; j++) {
                            if (nodeToStep[ctab[al][j]] > -1) {
                                i++;
                            }
                        }
                        if (i > 0) {
                            debug.print("<TABLE>");
                            debug.print("<TR><TD><B>Atom: " + al + "</B></TD><TD></B> Bonds: <B>" + i + "</B> Metrids: <B>" + al3 + "</B> Rang: <B>" + range[al] + "</B></TD></TR>");
                            debug.print("<TR><TD></TD><TD>");
                            for (j = 0; j < nodes; j++) {
                                if ((nodeToStep[j] != -1) && (dmat[al][j] != 0)) {
                                    debug.println("<B>to atom " + j + "</B> Placed: " + nodeToStep[j] + " Metrif: " + dmat[al][j]
                                            + " (flag: " + dmatf[al][j] + ") ");
                                }
                            }
                            debug.println("</TD></TR></TABLE>");
                        }
                        if (range[al] > rangToPlace) {
                            maxRang = range[al];
                        }
                        // With step = 1 one metrid is enough; once three atoms are placed, three
                        // metrids are needed unless the atom beats the best count so far.
                        if (((al3 >= Math.min(3, step)) || (al3 > bo)) && (range[al] > rangToPlace) && i > 0) {
                            rangToPlace = range[al];
                            bo = al3;
                        } else if ((bo < 3) && (al3 > bo) && i > 0) {
                            rangToPlace = range[al];
                            bo = al3;
                        }
                    }
                }
                debug.println("Rang to place: " + rangToPlace);
                //select and add the atoms
                boolean fl = false;
                for (i = 0; i < nodes; i++) {
                    layerAtom[i] = false;
                    if (range[i] == rangToPlace) {
                        if (nodeToStep[i] == -1) {
                            // When the chosen rang is not maxRang, only the first qualifying atom
                            // is taken into the layer.
                            if ((maxRang == rangToPlace) || !fl) {
                                for (al = 0; al < ctab[i].length; al++) {
                                    if (nodeToStep[ctab[i][al]] > -1) {
                                        layerAtom[i] = true;
                                        fl = true;
                                        // Setting al past the end stops the neighbour scan after
                                        // the first placed neighbour.
                                        al = nodes;
                                    }
                                }
                            }
                        }
                    }
                }
                debug.print("Atoms to place: ");
                for (i = 0; i < nodes; i++) {
                    if (layerAtom[i]) {
                        debug.print(i + " ");
                    }
                }
                debug.println();

                // Layer atoms are placed one at a time, and the counts are redone after each
                // placement because every placed atom changes them. The order is most bonds to
                // placed atoms, then most metrids.
                while (fl) {
                    fl = false;
                    al1 = 0;
                    al2 = 0; // bonds to placed atoms
                    al3 = 0; // metrids to placed atoms
                    for (al = 0; al < nodes; al++) {
                        //consider only uplaced atoms
                        if (layerAtom[al]) {
                            //count all metrids
                            bo = 0;
                            for (i = 0; i < nodes; i++) {
                                if ((nodeToStep[i] > -1) && (dmat[al][i] != 0)) {
                                    bo++;
                                }
                            }
                            //count all defined bonds
                            i = 0;
                            int j;
                            for (j = 0; j < ctab[al].length; j++) {
                                if (nodeToStep[ctab[al][j]] > -1) {
                                    i++;
                                }
                            }
                            // fl == false makes the first remaining layer atom a candidate, so
                            // every pass over a nonempty layer places one atom.
                            if ((fl == false) || (al2 < i) || ((al2 == i) && (al3 < bo))) {
                                al2 = i;
                                al3 = bo;
                                al1 = al;
                                fl = true;
                            }
                        }
                    }
                    if (fl) {
                        lex = true;
                        debug.println("Atom #" + al1 + " B:" + al2 + " M: " + al3 + "  step: " + step);
                        layerAtom[al1] = false;
                        stepToNode[step] = al1;
                        nodeToStep[al1] = step;
                        step++;
                    }
                }

                // step is at least 1 here because the centrum takes step 0. After an empty layer
                // this sets the same step again.
                partialFlag[step - 1] = true;

                debug.println("Partial flag set to step: " + (step - 1));
                debug.println("Sequence");
                debug.println("Node to step");
                debug.printVector(nodeToStep);
                debug.println("Step to Node");
                debug.printVector(stepToNode);
                //layer end
                debug.printHR();

            }
            debug.decLevel();
            return;

        }

        /**
         * Grows the sequence from the most connected atom, each time taking a bonded atom that
         * scores highest in the sets of the atoms placed so far.
         */
        void generateSequenceBasic(BitSet[] sets) {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                // stepToNode serves as a score counter here; nodeToStep: -2 unreached, -1 reachable
                for (int i = 0; i < this.nodes; i++) {
                    // Every step is its own group in this sequence.
                    this.partialFlag[i] = true;
                    this.stepToNode[i] = 0;
                    this.nodeToStep[i] = -2;
                }
                int maxBonds = 0;
                int current = 0;
                // Starts from the atom with the most connections, and the first such atom wins
                // ties.
                for (int atom = 0; atom < this.nodes; atom++) {
                    if (ctab[atom].length > maxBonds) {
                        maxBonds = ctab[atom].length;
                        current = atom;
                    }
                }
                this.nodeToStep[current] = 0;
                this.stepToNode[current] = 0;
                // Each step gives one point to every atom in sets[current] and turns unreached
                // bonded neighbours from -2 to -1. Placed atoms hold their step number and are
                // never chosen again.
                for (int step = 1; step < this.nodes; step++) {
                    for (int other = 0; other < this.nodes; other++) {
                        if (sets[current].get(other)) {
                            this.stepToNode[other]++;
                        }
                        if (btab[current][other] != -1 && this.nodeToStep[other] == -2) {
                            this.nodeToStep[other]++;
                        }
                    }
                    int bestScore = -1;
                    current = -1;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        // The reachable atom with the most points goes next. bestScore starts at
                        // -1 so a zero score qualifies, and ties keep the lowest index.
                        if (this.stepToNode[atom] > bestScore && this.nodeToStep[atom] == -1) {
                            bestScore = this.stepToNode[atom];
                            current = atom;
                        }
                    }
                    // Finding no reachable atom before all are placed means the bond graph is not
                    // connected, and then the whole JVM exits with status 1.
                    if (current == -1) {
                        debug.println("ERROR! placement sequence cannot generated. exiting.");
                        System.exit(1);
                    }
                    this.nodeToStep[current] = step;
                }
                debug.incLevel("Atom hierarchy");
                debug.printVector(this.nodeToStep);
                debug.decLevel();
                // nodeToStep now holds the distinct steps 0..nodes-1, so inverting it overwrites
                // the points in stepToNode with the placement order.
                for (int atom = 0; atom < this.nodes; atom++) {
                    this.stepToNode[this.nodeToStep[atom]] = atom;
                }
                debug.incLevel("Placement sequence");
                debug.printVector(this.stepToNode);
                debug.decLevel();
                debug.decLevel();
            }
        }

        /**
         * Clips chain atoms to the end of the sequence, then orders the remaining ring atoms
         * outward from a central atom.
         */
        void generateSequenceAdvanced() {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                debug.incLevel("Connection table");
                debug.printMatrix(ctab);
                debug.decLevel();
                for (int i = 0; i < this.nodes; i++) {
                    this.stepToNode[i] = -1;
                    this.nodeToStep[i] = -1;
                    this.partialFlag[i] = false;
                }
                debug.incLevel("Clipping chain atoms");
                // chain atoms are clipped layer by layer and placed at the end of the sequence
                boolean clipped = true;
                int stepPointer = this.nodes - 1;
                int nodes = this.nodes;
                boolean[] leaf = new boolean[this.nodes];
                while (clipped) {
                    clipped = false;
                    // Flags the highest slot of the layer about to be clipped. The last pass clips
                    // nothing, so it flags the final slot left for the ring part.
                    if (stepPointer >= 0) {
                        this.partialFlag[stepPointer] = true;
                    }
                    int leafCount = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int freeNeighbours = 0;
                        if (this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] == -1) {
                                    freeNeighbours++;
                                }
                            }
                        }
                        // Only unplaced atoms with exactly one unplaced neighbour are leaves. Ring
                        // atoms always keep two, so clipping stops at ring systems. All leaves of
                        // a layer are found before any is placed, so both atoms of a two-atom
                        // fragment are clipped together. An acyclic structure is clipped
                        // completely, which leaves stepPointer at -1 and skips the ring part.
                        if (freeNeighbours == 1) {
                            leaf[atom] = true;
                            leafCount++;
                        } else {
                            leaf[atom] = false;
                        }
                    }
                    int remaining = leafCount;
                    while (remaining > 0) {
                        int bestFree = -1;
                        int bestAll = -1;
                        int bestNode = -1;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (leaf[atom]) {
                                int freeMetrics = 0;
                                int allMetrics = 0;
                                for (int other = 0; other < this.nodes; other++) {
                                    // Leaves are ranked by nonzero dmat entries to still unplaced
                                    // atoms, then by all nonzero entries. A leaf stops counting as
                                    // unplaced once it gets its step, so later choices in the same
                                    // layer see the change. Full ties go to the lowest index.
                                    if (this.nodeToStep[other] == -1 && this.dmat[atom][other] != 0.0d) {
                                        freeMetrics++;
                                    }
                                    if (this.dmat[atom][other] != 0.0d) {
                                        allMetrics++;
                                    }
                                }
                                if (bestFree == -1 || bestFree < freeMetrics || (bestFree == freeMetrics && bestAll < allMetrics)) {
                                    bestFree = freeMetrics;
                                    bestNode = atom;
                                    bestAll = allMetrics;
                                }
                            }
                        }
                        debug.println("sp " + stepPointer + " tc " + remaining);
                        // Leaves of one layer fill the slots ending at stepPointer, best-scored
                        // first. With stepPointer 9 and three leaves they go to steps 7, 8 and 9,
                        // and stepPointer then drops to 6.
                        this.stepToNode[(stepPointer - remaining) + 1] = bestNode;
                        this.nodeToStep[this.stepToNode[(stepPointer - remaining) + 1]] = (stepPointer - remaining) + 1;
                        leaf[bestNode] = false;
                        remaining--;
                        clipped = true;
                        debug.println("Clipped node: " + bestNode + "stepPointer: " + ((stepPointer - remaining) + 1));
                    }
                    stepPointer -= leafCount;
                    debug.incLevel("Sequence");
                    debug.println("Node to step");
                    debug.printVector(this.nodeToStep);
                    debug.println("Step to Node");
                    debug.printVector(this.stepToNode);
                    debug.decLevel();
                    int nextStep = stepPointer + 1;
                    debug.printHR();
                }
                debug.decLevel();
                if (stepPointer >= 0) {
                    debug.incLevel("Generate sequence for ring set.");
                    debug.incLevel("Ranging ring atoms");
                    int[] ringCount = new int[this.nodes];
                    int[][] sssr = this.m.getSSSR();
                    // Counts the SSSR rings each atom belongs to. Entries outside the node range
                    // are reported and skipped.
                    for (int ring = 0; ring < sssr.length; ring++) {
                        for (int k = 0; k < sssr[ring].length; k++) {
                            int atom = sssr[ring][k];
                            if (atom >= this.nodes) {
                                debug.reportError("sssrAtoms[i][j] >= nodes");
                            } else {
                                ringCount[atom]++;
                            }
                        }
                    }
                    debug.println("Ring rangs:");
                    debug.printVector(ringCount);
                    debug.decLevel();
                    debug.println("Looking for centrum node");
                    int center = -1;
                    int centerRings = 0;
                    int centerBonds = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int bonds = ctab[atom].length;
                        if (centerRings <= ringCount[atom] || (centerRings == ringCount[atom] && bonds > centerBonds)) {
                            center = atom;
                            centerRings = ringCount[atom];
                            centerBonds = bonds;
                        }
                    }
                    if (center == -1) {
                        debug.reportError("Not found a centrum.");
                    }
                    debug.println("Centrum node: " + center);
                    // The ring part fills steps upward from the centre at step 0 until it meets
                    // the chain atoms stored from stepPointer + 1 on.
                    int step = 0;
                    this.stepToNode[step] = center;
                    this.nodeToStep[this.stepToNode[step]] = step;
                    step++;
                    debug.println("Generate sequence for the ringset");
                    boolean placed = true;
                    // Each round places at most one atom, taken from the highest ring count among
                    // unplaced atoms bonded to the ring part. Rounds end when no unplaced atom
                    // touches it, and atoms not connected to it keep step -1.
                    while (placed) {
                        debug.println("Placement round start.");
                        placed = false;
                        int maxRings = -1;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (this.nodeToStep[atom] == -1 && ringCount[atom] > maxRings) {
                                boolean hasPlacedNeighbour = false;
                                for (int k = 0; k < ctab[atom].length && !hasPlacedNeighbour; k++) {
                                    // Placed means a step in [0, step). Clipped chain atoms hold
                                    // steps above stepPointer, so they never count as placed
                                    // neighbours while the ring part is built.
                                    if (this.nodeToStep[ctab[atom][k]] < step && this.nodeToStep[ctab[atom][k]] >= 0) {
                                        hasPlacedNeighbour = true;
                                    }
                                }
                                if (hasPlacedNeighbour) {
                                    maxRings = ringCount[atom];
                                }
                            }
                        }
                        if (maxRings > -1) {
                            debug.println("Placing atoms with ringnumber: " + maxRings);
                            int firstStep = step;
                            int bestNode = -1;
                            int bestBonds = -1;
                            int bestMetrics = -1;
                            for (int atom = 0; atom < this.nodes; atom++) {
                                if (this.nodeToStep[atom] == -1 && ringCount[atom] == maxRings) {
                                    boolean hasPlacedNeighbour = false;
                                    int placedNeighbours = 0;
                                    for (int k = 0; k < ctab[atom].length && !hasPlacedNeighbour; k++) {
                                        if (this.nodeToStep[ctab[atom][k]] < step && this.nodeToStep[ctab[atom][k]] >= 0) {
                                            hasPlacedNeighbour = true;
                                            placedNeighbours++;
                                        }
                                    }
                                    if (hasPlacedNeighbour) {
                                        int metrics = 0;
                                        for (int other = 0; other < step; other++) {
                                            if (this.nodeToStep[other] >= 0 && this.dmat[atom][other] != 0.0d) {
                                                metrics++;
                                            }
                                        }
                                        if (bestNode == -1 || bestBonds < placedNeighbours || (bestBonds == placedNeighbours && bestMetrics < metrics)) {
                                            bestNode = atom;
                                            bestBonds = placedNeighbours;
                                            bestMetrics = metrics;
                                        }
                                    }
                                }
                            }
                            if (bestNode >= 0) {
                                placed = true;
                                debug.println("Place #" + bestNode + " rn:" + ringCount[bestNode]);
                                this.stepToNode[step++] = bestNode;
                            }
                            for (int s = firstStep; s < step; s++) {
                                this.nodeToStep[this.stepToNode[s]] = s;
                            }
                            // Each ring round closes its own group in partialFlag.
                            this.partialFlag[step - 1] = true;
                            debug.incLevel("Sequence");
                            debug.println("Node to step");
                            debug.printVector(this.nodeToStep);
                            debug.println("Step to Node");
                            debug.printVector(this.stepToNode);
                            debug.decLevel();
                            int lastStep = step;
                            debug.printHR();
                        }
                    }
                    debug.decLevel();
                    debug.decLevel();
                }
                debug.decLevel();
            }
        }

        /**
         * Picks a central atom by chain clipping and ring rank, then places the other atoms layer
         * by layer, each layer a group of bonded atoms of one rank.
         */
        void generateSequence4() {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                debug.incLevel("Connection table");
                debug.printMatrix(ctab);
                debug.decLevel();
                for (int i = 0; i < this.nodes; i++) {
                    this.stepToNode[i] = -1;
                    this.nodeToStep[i] = -1;
                    this.partialFlag[i] = false;
                }
                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                int center = 0;
                int centerBonds = -1;
                int centerMetrics = 0;
                for (int atom = 0; atom < this.nodes; atom++) {
                    int metrics = 0;
                    for (int other = 0; other < this.nodes; other++) {
                        if (this.dmat[atom][other] != 0.0d) {
                            metrics++;
                        }
                    }
                    // First guess of the centre: most bonds, then most nonzero dmat entries.
                    // centerBonds starts at -1, so atom 0 is always taken first, and full ties
                    // keep the lowest index.
                    if (ctab[atom].length > centerBonds || (ctab[atom].length == centerBonds && metrics > centerMetrics)) {
                        center = atom;
                        centerBonds = ctab[atom].length;
                        centerMetrics = metrics;
                    }
                }
                debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                debug.println("<CENTER><B>Classify atoms</B></CENTER>");
                debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                boolean[] chainAtom = new boolean[this.nodes];
                boolean[] layerAtom = new boolean[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    chainAtom[atom] = false;
                }
                boolean changed = true;
                while (changed) {
                    changed = false;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int freeNeighbours = 0;
                        for (int k = 0; k < ctab[atom].length; k++) {
                            if (!chainAtom[ctab[atom][k]]) {
                                freeNeighbours++;
                            }
                        }
                        // An atom with at most one neighbour outside the chain set joins the
                        // layer, and isolated atoms do too. Ring atoms keep two such neighbours
                        // and never join, while an acyclic structure ends with every atom marked.
                        // Layers come from the marks of earlier passes, so both atoms of a
                        // two-atom fragment join together.
                        if (freeNeighbours <= 1) {
                            layerAtom[atom] = true;
                        } else {
                            layerAtom[atom] = false;
                        }
                    }
                    boolean firstInLayer = true;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom] && !chainAtom[atom]) {
                            chainAtom[atom] = true;
                            changed = true;
                            int metrics = 0;
                            for (int other = 0; other < this.nodes; other++) {
                                if (this.dmat[atom][other] != 0.0d) {
                                    metrics++;
                                }
                            }
                            // firstInLayer makes the first newly clipped atom of each layer
                            // replace the candidate. After the loop the candidate is therefore the
                            // best atom of the innermost chain layer, ranked by bond count and
                            // then by nonzero dmat entries.
                            if (firstInLayer || ctab[atom].length > centerBonds || (ctab[atom].length == centerBonds && metrics > centerMetrics)) {
                                center = atom;
                                centerBonds = ctab[atom].length;
                                centerMetrics = metrics;
                                firstInLayer = false;
                            }
                        }
                    }
                    debug.print("Layer atoms: ");
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom]) {
                            debug.print(new StringBuffer().append(atom).append(" ").toString());
                        }
                    }
                    debug.println();
                    debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                    debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                    debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                    debug.println();
                }
                debug.print("Chain atoms: ");
                for (int atom = 0; atom < this.nodes; atom++) {
                    if (chainAtom[atom]) {
                        debug.print(new StringBuffer().append(atom).append(" ").toString());
                    }
                }
                debug.println();
                debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                debug.println("0:  in outer chain");
                debug.println("1:  in inter-ring chain");
                debug.println("2+: in ring");
                int[] rang = new int[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    // Rank is 0 for chain atoms and 1 for the rest, plus one for each SSSR ring
                    // containing the atom. An atom shared by two fused rings gets 3.
                    rang[atom] = chainAtom[atom] ? 0 : 1;
                }
                int[][] sssr = this.m.getSSSR();
                for (int ring = 0; ring < sssr.length; ring++) {
                    for (int k = 0; k < sssr[ring].length; k++) {
                        rang[sssr[ring][k]]++;
                    }
                }
                debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");
                boolean[] chiral = new boolean[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    chiral[atom] = getParity(this.m.getAtom(atom)) != 0;
                }
                debug.println("Atom rangs and chirality:");
                debug.print("<TABLE><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(atom).append("</TD>").toString());
                }
                debug.print("</TR><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(rang[atom]).append("</TD>").toString());
                }
                debug.print("</TR><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(chiral[atom] ? "C" : "").append("</TD>").toString());
                }
                debug.println("</TR></TABLE>");
                debug.println("<CENTER><B>Final centrum search</B></CENTER>");
                // centerRang starts at 0 and ties count only above 0, so a chain atom never wins
                // here. In an acyclic structure every atom is a chain atom, so the centre picked
                // during clipping is kept.
                int centerRang = 0;
                for (int atom = 0; atom < this.nodes; atom++) {
                    int metrics = 0;
                    for (int other = 0; other < this.nodes; other++) {
                        if (this.dmat[atom][other] != 0.0d) {
                            metrics++;
                        }
                    }
                    boolean better = false;
                    if (centerRang < rang[atom]) {
                        better = true;
                    } else if (centerRang == rang[atom] && centerRang > 0) {
                        if (centerBonds < ctab[atom].length) {
                            better = true;
                        } else if (centerBonds == ctab[atom].length && metrics > centerMetrics) {
                            better = true;
                        }
                    }
                    if (better) {
                        center = atom;
                        centerBonds = ctab[atom].length;
                        centerMetrics = metrics;
                        centerRang = rang[atom];
                    }
                }
                debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                debug.println(new StringBuffer().append("Centrum rang:          ").append(centerRang).toString());
                debug.println();
                debug.println();
                debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
                int step = 0;
                this.stepToNode[step] = center;
                this.nodeToStep[center] = step;
                step++;
                debug.println("Place centrum");
                debug.println();
                boolean placed = true;
                while (placed) {
                    debug.println("Layer start");
                    placed = false;
                    int rangToPlace = 0;
                    int rangMetrics = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int metrics = 0;
                        for (int other = 0; other < this.nodes; other++) {
                            if (this.nodeToStep[other] != -1 && this.dmat[atom][other] != 0.0d) {
                                metrics++;
                            }
                        }
                        // The layer's ring rank is chosen among unplaced atoms bonded to a placed
                        // atom. An atom sets the rank when its rank is higher and it has at least
                        // min(3, step) nonzero dmat entries to placed atoms, or more such entries
                        // than the current choice. While the current choice has fewer than 3, any
                        // atom with more entries takes over, even at a lower rank. With step 2 an
                        // atom needs two entries to pass the first test. If no atom qualifies, the
                        // rank stays 0 and the layer takes the adjacent chain atoms.
                        if ((((metrics >= Math.min(3, step) || metrics > rangMetrics) && rang[atom] > rangToPlace)
                                || (rangMetrics < 3 && metrics > rangMetrics)) && this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] > -1) {
                                    rangToPlace = rang[atom];
                                    rangMetrics = metrics;
                                    // Setting k to nodes ends the neighbour scan at the first
                                    // placed neighbour.
                                    k = this.nodes;
                                }
                            }
                        }
                    }
                    debug.println(new StringBuffer().append("Rang to place: ").append(rangToPlace).toString());
                    boolean pending = false;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        layerAtom[atom] = false;
                        // The layer is fixed at its start: unplaced atoms of the chosen rank that
                        // are bonded to an atom placed before this layer.
                        if (rang[atom] == rangToPlace && this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] > -1) {
                                    layerAtom[atom] = true;
                                    k = this.nodes;
                                    pending = true;
                                }
                            }
                        }
                    }
                    debug.print("Atoms to place: ");
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom]) {
                            debug.print(new StringBuffer().append(atom).append(" ").toString());
                        }
                    }
                    debug.println();
                    while (pending) {
                        pending = false;
                        int bestNode = 0;
                        int bestBonds = 0;
                        int bestMetrics = 0;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (layerAtom[atom]) {
                                int metrics = 0;
                                for (int other = 0; other < this.nodes; other++) {
                                    if (this.nodeToStep[other] > -1 && this.dmat[atom][other] != 0.0d) {
                                        metrics++;
                                    }
                                }
                                int bonds = 0;
                                for (int k = 0; k < ctab[atom].length; k++) {
                                    if (this.nodeToStep[ctab[atom][k]] > -1) {
                                        bonds++;
                                    }
                                }
                                // Within a layer, the atom with the most placed neighbours goes
                                // next, then the one with the most nonzero dmat entries to placed
                                // atoms. Counts are recomputed after each placement, so earlier
                                // picks of the same layer already count as placed. !pending lets
                                // the first layer atom seed the comparison.
                                if (!pending || bestBonds < bonds || (bestBonds == bonds && bestMetrics < metrics)) {
                                    bestBonds = bonds;
                                    bestMetrics = metrics;
                                    bestNode = atom;
                                    pending = true;
                                }
                            }
                        }
                        if (pending) {
                            placed = true;
                            debug.println(new StringBuffer().append("Atom #").append(bestNode).append(" B:").append(bestBonds).append(" M: ").append(bestMetrics).append("  step: ").append(step).toString());
                            layerAtom[bestNode] = false;
                            this.stepToNode[step] = bestNode;
                            this.nodeToStep[bestNode] = step;
                            step++;
                        }
                    }
                    // Marks the last step of the layer. A round that places nothing only re-marks
                    // the previous layer's end and ends the loop, so atoms not connected to the
                    // centre keep step -1.
                    this.partialFlag[step - 1] = true;
                    debug.println(new StringBuffer().append("Partial flag set to step: ").append(step - 1).toString());
                    debug.println("Sequence");
                    debug.println("Node to step");
                    debug.printVector(this.nodeToStep);
                    debug.println("Step to Node");
                    debug.printVector(this.stepToNode);
                    debug.printHR();
                }
                debug.decLevel();
            }
        }
    }

	/**
	 * If the file cannot be opened, this writes to standard error instead, so outS is never null.
	 */
	public static class debugPrintHTML {
		PrintWriter outS;
		int state = 0;

		public debugPrintHTML(String fName) {
			FileWriter outF;
			try {
				outF = new FileWriter(fName);
				outS = new PrintWriter(outF, true);
			} catch (Exception e) {
				outS = new PrintWriter(System.err);
				outS.println("ERROR! exception: " + e.getMessage());
			}
			outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD><BODY>");
			outS.flush();
			state = 1;
		}

		public void println(String str) {
			outS.print(str);
			outS.println("<BR>");
		}

		public void printHR() {
			outS.println("<HR>");
		}

		public void print(String str) {
			outS.print(str);
		}

		public void printLink(String file, String description) {
			outS.println("<A HREF=\"" + file + "\">" + description + "</A><BR>");
		}

		public void printLink(String file, String target, String description) {
			outS.println("<A HREF=\"" + file + "\" target =\"" + target + "\">" + description + "</A><BR>");
		}

		/**
		 * state drops to 0, so a second close does nothing.
		 */
		public void close() {
			if (state >= 1) {
				outS.println("</BODY></HTML>");
				outS.println("<!-- file generation closed -->");
				outS.flush();
				outS.close();
				state = 0;
			}
		}
	}

	public static class debugPrintout {
		int myLevel;

		int debugLevel;

		public String fPrefix;

		debugPrintHTML out;

		boolean echo = false;

		String debugTab = "";

		String open_invocation_stacktrace = "N/A";

		int nextChildNo;

		debugPrintout child = null;

		boolean wasChild = false;

		int currentLevel = 0;

		private int backCheckLevel = 0;

		private int reportedErrors = 0;

		private String firstErrorMessage;

		private String childName;

		private String childURL;

		private String childTarget;

		boolean willPrint = false;

		/**
		 * The message is printed before the level changes. Setting debugLevel to currentLevel
		 * makes every debugLevel > currentLevel test fail and silences output. The returned old
		 * level is what startDebug takes to resume.
		 */
		public int stopDebug() {
			println("Debug Stopped at level " + currentLevel);
			willPrint = false;
			int dL = debugLevel;
			debugLevel = currentLevel;
			return dL;
		}

		public void startDebug(int dL) {
			debugLevel = dL;
			willPrint = (debugLevel > currentLevel);
			println("Debug restarted.");
		}

		public debugPrintout() {
			fPrefix = "debug";
		}

		public debugPrintout(String pfx) {
			fPrefix = pfx;
		}

		public int getCurrentLevel() {
			return currentLevel;
		}

		public void setCurrentLevel(int nL) {
			currentLevel = nL;
			willPrint = debugLevel > currentLevel;
		}

		public String getHTMLStackTrace() {
			return "STACK TRACE UNAVAILABLE.";
		}

		/**
		 * Reopening overwrites this prefix's earlier file. The DEBUG directory is relative to the
		 * working directory.
		 */
		public void init() {
                    if(out!=null) {
                        out.close();
                    }
			new File("DEBUG").mkdir();
			out = new debugPrintHTML("DEBUG" + File.separator + fPrefix
					+ ".html");
			currentLevel = 0;
			willPrint = debugLevel > currentLevel;
			out.println("LEVEL: " + myLevel);
			open_invocation_stacktrace = getHTMLStackTrace();
		}

		/**
		 * Writes the link to the just-closed child into this file. A red box with the error count
		 * and the first message is used when errors were reported under it. A non-null label
		 * replaces the link text.
		 */
		private void closeChild(String label) {
			willPrint = debugLevel > currentLevel;
			if (label != null) {
				childName = label;
			}
			if (child != null) {
				child.close();
				child = null;
				if (reportedErrors > 0) {
					out
							.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
					out.printLink(childURL, childTarget, childName);
					out.print("</TD></TR><TR><TD bgcolor=\"#ff6666\">");
					out.print("<B>" + reportedErrors
							+ " ERROR(s).<B> first:<BR>");
					out.print(firstErrorMessage);
					out.println("</TD></TR></TABLE>");
				} else {
					out.printLink(childURL, childTarget, childName);
				}
			}
		}

		public boolean getWillPrint() {
			return willPrint;
		}

		/**
		 * Each level opened while the depth is below debugLevel gets its own HTML file. The file
		 * name is built from this prefix and a running child number, e.g. "debug_0", then
		 * "debug_0_0" one level inside it. Deeper levels only move currentLevel, and at exactly
		 * debugLevel the label is underlined in this file instead.
		 */
		public void incLevel(String label) {
			currentLevel++;
			willPrint = debugLevel > currentLevel;
			if (debugLevel > currentLevel) {
				if (child != null) {
					child.incLevel(label);
				} else {
					String childPrefix = fPrefix + "_" + nextChildNo;
					childName = label;
					// The link opens the child's frame page in the pane named "frame"+(myLevel+1),
					// which close() creates as the right-hand column.
					childURL = childPrefix + "_frame.html";
					childTarget = (("frame" + (myLevel + 1)));

					// The error count restarts for every new child, so closeChild reports only
					// errors raised while that child was open.
					reportedErrors = 0;
					if (echo) {
						System.err.println(debugTab + label);
					}
					child = new debugPrintout(childPrefix);
					child.setEcho(echo);
					child.setDebugTab(debugTab + "  ");
					child.setMyLevel(myLevel + 1);
					child.init();
					child.println("<CENTER><B>" + label + "</CENTER></B>");
					child.setDebugLevel(debugLevel);
					child.setCurrentLevel(0);
					nextChildNo++;
					wasChild = true;
				}
			}
			if ((debugLevel == currentLevel) && (out != null)) {
				out.println("<U>" + label + "</U>");
			}
		}

		public boolean decLevel() {
			return decLevel(null);
		}

		/**
		 * Returns true only when the deepest open child has closed itself; its parent then closes
		 * it and writes the link. The top level (myLevel 0) refuses to close and logs an error
		 * instead. currentLevel never drops below zero.
		 */
		public boolean decLevel(String override_label) {
			willPrint = debugLevel > currentLevel;
			if (debugLevel > currentLevel) {
				if (child != null) {
					if (child.decLevel(override_label)) {
						closeChild(override_label);
					}
				} else {
					if (myLevel != 0) {
						if (override_label != null) {
							println("<B>Overriden label: " + override_label
									+ "</B>");
						}
						println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
						println(open_invocation_stacktrace);
						println("LEVEL CLOSE INVOCATION:");
						println(getHTMLStackTrace());
						close();
						return true;
					} else {
						println("ERROR! Tried to close top level!");
						println(getHTMLStackTrace());
					}
				}
			}
			if (currentLevel > 0) {
				currentLevel--;
			}
			return false;
		}

		/**
		 * Besides closing the body file, this writes prefix_frame.html. It is a two-column
		 * frameset when this level ever had a child, so that child links open on the right;
		 * otherwise it holds a single frame.
		 */
		public void close() {
			willPrint = debugLevel > currentLevel;
			if (child != null) {
				closeChild(null);
			}
			if (out != null) {
				out.close();
				PrintWriter outS;
				FileWriter outF;
				try {
					outF = new FileWriter("DEBUG" + File.separator + fPrefix
							+ "_frame.html");
					outS = new PrintWriter(outF, true);
				} catch (Exception e) {
					outS = new PrintWriter(System.err);
					outS.println("ERROR! exception: " + e.getMessage());
				}
				if (wasChild) {
					outS
							.println("<HTML><HEAD><TITLE>"
									+ "Automatically generated HTML document"
									+ "</TITLE></HEAD>");
					outS.println("<FRAMESET cols= \"200px, *\" >");

					outS.println("<FRAME src=\"" + fPrefix + ".html"
							+ "\" name=\"frameTop" + myLevel + "\" >");
					outS.println("<FRAME src=\"" + "" + "\" name=\"frame"
							+ (myLevel + 1) + "\" >");
					outS.println("</FRAMESET>");

					outS.println("<NOFRAMES>");
					outS.println("<P>This frameset document contains:");
					outS.println("</NOFRAMES>");
					outS.println("</FRAMESET>");
					outS.println("</HTML>");
				} else {
					outS
							.println("<HTML><HEAD><TITLE>"
									+ "Automatically generated HTML document"
									+ "</TITLE></HEAD>");
					outS.println("<FRAMESET cols= \"*\" >");

					outS.println("<FRAME src=\"" + fPrefix + ".html"
							+ "\" name=\"frameTop" + myLevel + "\" >");
					outS.println("</FRAMESET>");

					outS.println("<NOFRAMES>");
					outS.println("<P>This frameset document contains:");
					outS.println("</NOFRAMES>");
					outS.println("</FRAMESET>");
					outS.println("</HTML>");
				}
				outS.flush();
			}
		}

		/**
		 * Jumps straight to level nL. When nL equals this printer's own myLevel the open child is
		 * closed; otherwise the request is passed down.
		 */
		public void setLevel(int nL) {
			currentLevel = nL;
			willPrint = debugLevel > currentLevel;
			if (nL < debugLevel) {
				if (myLevel == nL) {
					if (child != null) {
						closeChild(null);
					}
				} else {
					if (child != null) {
						child.setLevel(nL);
					}
				}
			}
		}

		public void setMyLevel(int nL) {
			myLevel = nL;
		}

		public void setDebugTab(String str) {
			debugTab = str;
		}

		public void setDebugLevel(int dl) {
			debugLevel = dl;
			willPrint = debugLevel > currentLevel;
		}

		public int getDebugLevel() {
			return debugLevel;
		}

		public void setEcho(boolean e) {
			echo = e;
		}

		/**
		 * The error is written into the deepest open file. Each ancestor on the way counts it and
		 * keeps the first message for its link box.
		 */
		public void reportError(String str) {
			if (child == null) {
				if (out != null) {
					out
							.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
					out.print("<B>ERROR: "
							+ str + "</B>");
					out.println("</TD></TR></TABLE>");
				}
				if (echo) {
					System.err.println(debugTab + "ERROR: " + str);
				}
			} else {
				reportedErrors++;
				if (reportedErrors == 1) {
					firstErrorMessage = str;
				}
				child.reportError(str);
			}
		}

		public void printHR() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && willPrint) {
						out.printHR();
					}
					if (echo) {
						System.err
								.println(debugTab
										+ "-----------------------------------------------------------------------------------------");
					}
				} else {
					child.printHR();
				}
			}
		}

		/**
		 * Output always lands in the deepest open child. The stderr echo ignores willPrint and
		 * needs only debugLevel > currentLevel.
		 */
		public void println(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.println(str);
					}
					if (echo) {
						System.err.println(debugTab + str);
					}
				} else {
					child.println(str);
				}
			}
		}

		public void startPrint() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if (echo) {
						System.err.print(debugTab);
					}
				} else {
					child.startPrint();
				}
			}
		}

		public void startPrint(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if (echo) {
						System.err.print(debugTab);
					}
				} else {
					child.startPrint();
				}
			}
			print(str);
		}

		public void print(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.print(str);
					}
					if (echo) {
						System.err.print(str);
					}
				} else {
					child.print(str);
				}
			}
		}

		public void printBC(String str) {
			print("<CENTER><B>" + str + "</B></CENTER>\n");
		}

		public void printB(String str) {
			print("<B>" + str + "</B><BR>\n");
		}

		public void Tstart() {
			print("<TABLE border=1>");
		}

		public void Tstop() {
			print("</TABLE>");
		}

		public void Trow() {
			print("<TR>");
		}

		/**
		 * A span of 0 leaves that attribute out.
		 */
		public void Tprint(int rowSpan, int colSpan, boolean bold,
				boolean center, String str) {
			print("<TD");
			if (rowSpan != 0) {
				print(" rowspan=" + rowSpan);
			}
			if (colSpan != 0) {
				print(" colspan=" + colSpan);
			}
			print(">");
			if (bold)
				print("<b>");
			if (center)
				print("<center>");
			print(str);
			if (center)
				print("</center>");
			if (bold)
				print("</b>");
			print("</TD>");
		}

		public void Tprint(int colSpan, String str) {
			Tprint(0, colSpan, false, false, str);
		}

		public void Tprint(String str) {
			Tprint(0, 0, false, false, str);
		}

		public void TprintB(String str) {
			Tprint(0, 0, true, false, str);
		}

		public void TprintC(String str) {
			Tprint(0, 0, false, true, str);
		}

		public void TprintC(int colSpan, String str) {
			Tprint(0, colSpan, false, true, str);
		}

		public void TprintBC(String str) {
			Tprint(0, 0, true, true, str);
		}

		public void TprintBC(int colSpan, String str) {
			Tprint(0, colSpan, true, true, str);
		}

		public void TprintBC(int rowSpan, int colSpan, String str) {
			Tprint(rowSpan, colSpan, true, true, str);
		}

		public void println() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.println("");
					}
					if (echo) {
						System.err.println();
					}
				} else {
					child.println();
				}
			}
		}

		public static String formatNumber(double value) {
			return formatNumber(7, 3, value);
		}

		/**
		 * Formats into a fixed width of len characters when the value fits: one sign slot plus
		 * len-1 pattern digits. With len 7 and decimals 3 the pattern is "00.000", so 1.5 becomes
		 * "  1.500" and -1.5 becomes " -1.500".
		 */
		public static String formatNumber(int len, int decimals, double value) {
			String ret = "";
			if (Double.isNaN(value)) {
				return " NaN ";
			}
			if (value == Double.POSITIVE_INFINITY) {
				return "+INF";
			}
			if (value == Double.NEGATIVE_INFINITY) {
				return "-INF";
			}

			// The pattern has len-1 digit places because the first character is kept for the sign
			// or a space.
			int l = len - 1;
			if (len < 4) {
				l = 3;
			}

			char chars[] = new char[l];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = '0';
			}

			if (decimals < 0) {
				decimals = 0;
			}
			// Keeps at least one integer digit and the point inside the pattern; for example, len
			// 5 allows at most 2 decimals.
			if (decimals > (len - 3)) {
				decimals = len - 3;
			}
			if (decimals != 0) {
				chars[chars.length - decimals - 1] = '.';
			}

			DecimalFormat df = new DecimalFormat(String.valueOf(chars));

			ret = ((value < 0) ? "" : " ") + df.format(value);

			// replace leading zeros with spaces and move the minus sign next to the digits
			chars = ret.toCharArray();
			if (chars != null) {
				int i = 1;
				// Stops two short of the end and before a '.', so one digit always stays before
				// the decimal point: 0.5 prints as "  0.500", not "   .500".
				while (i < chars.length - 2) {
					if ((chars[i] == '0') && (chars[i + 1] != '.')) {
						chars[i++] = ' ';
					} else {
						break;
					}
				}

				i = 0;
				// DecimalFormat puts '-' first, so after the zeros are blanked it stands apart;
				// this moves it right until it touches the first digit.
				while (i < chars.length - 1) {
					if ((chars[i] == '-') && (chars[i + 1] == ' ')) {
						chars[i] = ' ';
						i++;
						chars[i] = '-';
					} else {
						break;
					}
				}
				ret = String.valueOf(chars);
			}
			return ret;
		}

		/**
		 * Rows may differ in length; the cols attribute uses the widest one.
		 */
		public void printMatrix(double[][] x) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					int maxcols = 0;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.println("<TABLE cols=" + maxcols + ">");
						for (int i = 0; i < n; i++) {
							out.print("  <TR>");
							for (int j = 0; j < x[i].length; j++) {
								out.print("<TD align=\"right\">"
										+ formatNumber(x[i][j]) + "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int i = 0; i < n; i++) {
							System.err.print(debugTab);
							for (int j = 0; j < x[i].length; j++) {
								System.err.print(formatNumber(x[i][j]) + " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printMatrix(x);
				}
			}
		}

		public void printMatrix(int[][] x) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					int maxcols = 0;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.println("<TABLE cols=" + maxcols + ">");
						for (int i = 0; i < n; i++) {
							out.print("  <TR>");
							for (int j = 0; j < x[i].length; j++) {
								out.print("<TD align=\"right\">" + x[i][j]
										+ "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int i = 0; i < n; i++) {
							System.err.print(debugTab);
							for (int j = 0; j < x[i].length; j++) {
								System.err.print(x[i][j] + " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printMatrix(x);
				}
			}
		}

		public void printVector(int[] x) {
			if (debugLevel > currentLevel) {
				if (x == null) {
					println("NULL");
					return;
				}
				// Wraps the vector as a one-row matrix.
				int[][] t = new int[1][0];
				t[0] = x;
				printMatrix(t);
			}
		}

		public void printVector(double[] x) {
			if (debugLevel > currentLevel) {
				double[][] t = new double[1][0];
				t[0] = x;
				printMatrix(t);
			}
		}

		public void printCoord(double[][] x, double[] t) {
			if (debugLevel > currentLevel) {
				// Row 0 is t, row 1 stays an empty array and prints as a blank separator row, and
				// the rows of x follow from row 2.
				double[][] t2 = new double[x.length + 2][0];
				t2[0] = t;
				for (int i = 0; i < x.length; i++) {
					t2[i + 2] = x[i];
				}
				printMatrix(t2);
			}
		}

		/**
		 * Rows are printed in the sequence given by order and labelled with their index; rows
		 * whose free entry is -1 are skipped. Only the first min(x.length, order.length,
		 * free.length) entries of order are used. The extra column holds the labels.
		 */
		public void printCoordEnchanced(double[][] x, double[] t, int[] order,
				int[] free) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					if (n > order.length)
						n = order.length;
					if (n > free.length)
						n = free.length;
					int maxcols = 0;
					if (t.length > maxcols)
						maxcols = t.length;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.print("<TABLE cols=" + (maxcols + 1) + ">");
						out.print("  <TR><TD></TD>");
						for (int j = 0; j < t.length; j++) {
							out.print("<TD align=\"right\">"
									+ formatNumber(t[j]) + "</TD>");
						}
						out.print("</TR>\n");
						out.print("  <TR><TD colspan=" + (maxcols + 1)
								+ ">&nbsp;</TD></TR>\n");
						for (int i = 0; i < n; i++) {
							if (free[order[i]] == -1)
								continue;
							out.print("  <TR>");
							out.print("<TD align=\"right\">" + order[i]
									+ ":</TD>");
							for (int j = 0; j < x[order[i]].length; j++) {
								out.print("<TD align=\"right\">"
										+ formatNumber(x[order[i]][j])
										+ "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int j = 0; j < t.length; j++) {
							System.err.print(formatNumber(t[j]) + " ");
						}
						System.err.println();
						System.err.println();
						for (int i = 0; i < n; i++) {
							if (free[order[i]] == -1)
								continue;
							System.err.print(debugTab + order[i] + ": ");
							for (int j = 0; j < x[order[i]].length; j++) {
								System.err.print(formatNumber(x[order[i]][j])
										+ " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printCoordEnchanced(x, t, order, free);
				}
			}
		}

		public void setBackCheckLevel(int chlevel) {
			backCheckLevel = chlevel;
		}

		public int getBackCheckLevel() {
			return backCheckLevel;
		}

		/**
		 * True when chlevel is at most backCheckLevel, which starts at 0.
		 */
		public boolean doCheck(int chlevel) {
			return (chlevel <= backCheckLevel);
		}
	}
    
    
    
    //////////////////////////////////////////////////////////
    //  Jacobi Transformation class
    
    public static class JacobiTransformation {
        //  Jacobi: calculates eigenvalues and eigenvectors of m
        //  and records them in d and v (eigenvectors as columns).
        //  m is considered to be a real symmetric matrix!
        public double[][] a;
        public double[] d;
        public double[][] v;
        public int n;
        public int nrot;
        
        /**
         * Convergence limit on the sum of absolute off-diagonal entries; once it is below this,
         * the current diagonal is taken as the eigenvalues.
         */
        static final double JACOBI_EPS=0.00001;
        
    
        /**
         * Cyclic Jacobi sweeps over the upper triangle. Afterwards d holds the eigenvalues and
         * column i of v the eigenvector for d[i]. A non-square input only prints an error and
         * leaves every field null or zero.
         */
        public JacobiTransformation(Matrix m) {
            if (m.cols != m.rows) {System.err.println("ERROR - Jacobi! Non square matrix m given."); return;}
            double thresh, theta, tau, t, sm, s, h, g, c;
            int j, k, p, ip, iq, it;
            
            n = m.cols;
            a = new double[n][n];
            for (k=0;k<n;k++) for (p=0;p<n;p++) a[k][p]=m.a[k][p];
            double[] b=new double[n];
            double[] z=new double[n];
            
            v = new double[n][n];
            for (j=0;j<n;j++) v[j][j]=1.0;
            d = new double[n];
            
            // b keeps the diagonal as of the last sweep and z sums the shifts made during a sweep.
            // d is rebuilt from b + z at the end of each sweep, which limits rounding drift.
            for (ip=0; ip<n; ip++){
                b[ip] = a[ip][ip];
                d[ip] = a[ip][ip];
            }
            for (it=1; it<=50; it++){
                
                for (sm=0.0,ip=0;ip<n-1;ip++) {
                    for (iq=ip+1;iq<n;iq++){
                        sm += Math.abs(a[ip][iq]);
                    }
                }
                if (Math.abs(sm) < JACOBI_EPS) return;
                // For the first three sweeps only elements above 0.2*sm/n^2 are rotated, so the
                // big ones go first. After that every nonzero element is rotated.
                if (it < 4) thresh=0.2*sm/(n*n); else thresh=0.0;
                for (ip=0;ip<n-1;ip++) for (iq=ip+1;iq<n;iq++) {
                    g=100.0*Math.abs(a[ip][iq]);
                    // After four sweeps, an element that no longer changes either diagonal value
                    // when scaled by 100 is too small to matter and is just set to zero.
                    if (it>4 && Math.abs(d[ip])+g == Math.abs(d[ip]) && Math.abs(d[iq])+g == Math.abs(d[iq]))
                        a[ip][iq]=0.0;
                    else if (Math.abs(a[ip][iq]) > thresh){
                        h=d[iq]-d[ip];
                        // When h dwarfs the element, theta^2 could overflow, so t = a/h is used
                        // directly.
                        if (Math.abs(h)+g == Math.abs(h))
                            t=(a[ip][iq])/h;
                        else {
                            theta=0.5*h/(a[ip][iq]);
                            // Smaller root of t^2 + 2*t*theta - 1 = 0, so the rotation angle stays
                            // within pi/4.
                            t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
                            if (theta < 0.0) t = -t;
                        }
                        c=1.0/Math.sqrt(1.0+t*t);
                        s=t*c;
                        tau=s/(1.0+c);
                        h=t*a[ip][iq];
                        z[ip] -= h;
                        z[iq] += h;
                        d[ip] -= h;
                        d[iq] += h;
                        a[ip][iq]=0.0;
                        // The three ranges keep every touched index pair in row-less-than-column
                        // order, so only the upper triangle of a is read and written.
                        for (j=0;j<ip;j++) rotate(a,j,ip,j,iq,tau,s);
                        for (j=ip+1;j<iq;j++) rotate(a,ip,j,j,iq,tau,s);
                        for (j=iq+1;j<n;j++) rotate(a,ip,j,iq,j,tau,s);
                        // v accumulates the product of all rotations, which is what makes its
                        // columns the eigenvectors.
                        for (j=0;j<n;j++) rotate(v,j,ip,j,iq,tau,s);
                        nrot++;
                    }
                }
                for (ip=0;ip<n;ip++) {
                    b[ip] += z[ip];
                    d[ip] = b[ip];
                    z[ip] = 0.0;
                }
            }
            System.err.println("ERROR - Jacobi! Too many iterations");
        }
            
            
        void rotate(double [][]m,int i,int j, int k,int l,double tau,double s)
        {
           double g=m[i][j];
           double h=m[k][l];
           m[i][j]=g-s*(h+g*tau);
           m[k][l]=h+s*(g-h*tau);
        }
    }
    



    ///////////////////////////////////////////////////
    //  multiDim
    
    /**
        contains multi-dimensional vector space.
    **/

    static public class multiDim {
        
        /**
         * Layout of s: vector v, component i is at s[v*maxDim+i], and the metric sits after the
         * last vector slot at mOffs = maxDim*maxV.
         */
        int maxDim = 0;
        int maxV = 0;
        int mOffs = 0;
        double[] s = null;
        int n = 0,    //  number of vectors
            d = 0;        //  length of the vectors
        boolean expRealloc = false;
        
        public void setExpRealloc(boolean v) {expRealloc = v;}
        
        ///////////////////////////////////////////////////
        //  realloc
        /// dimension and vector number
        void realloc(int d, int v){
            if (d<this.d) d=this.d;
            if (v<n) v=n;
            if (d>maxDim || v>maxV){
                // Old strides are read with the old maxDim before it is replaced, so the copy must
                // run before the fields are updated.
                double[] newdata = new double[d*(v+1)];
                int newOffs=d*v;
                for (int i = 0; i < this.d; ++i) {
                    newdata[newOffs+i]=s[mOffs+i];
                    for (int j = 0; j < n; ++j) newdata[i+j*d]=s[i+j*maxDim];
                }
                maxDim = d;
                maxV = v;
                s=newdata;
                mOffs=newOffs;
            }
        }
        
        
        
        ///////////////////////////////////////////////////
        //  checkSize
        void checkSize(int d, int v){     //  dimension and vector number
            // Growth: with expRealloc, needing dimension 4 when maxDim is 4 reserves (4+1)*2 = 10.
            // Without it, exactly 5. A v of -1 checks only the dimension.
            if (d >= maxDim || v >= maxV)
                realloc((d>=maxDim)?(d+1)*((expRealloc)?2:1):maxDim, (v>=maxV)?(v+1)*((expRealloc)?2:1):maxV);
            if (d >= this.d){
                // Newly added dimensions get metric weight 1.0.
                for ( int i = this.d; i <= d; ++i ) s[mOffs+i] = 1.0;
                this.d = d + 1;
            }
            if (v >= n) n=v+1;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getVcount
        public int getVcount(){
            return n;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getD
        public int getD(){
            return d;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getM (d)
        public double getM(int d){
            // Reading past the current dimension grows the space rather than failing.
            checkSize(d,-1);
            return s[mOffs+d];
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getM ()
        public double[] getM(){
            double[] res = new double[d];
            for (int i = 0; i < d; ++i)
                res[i]=s[mOffs+i];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putM(double[])
        public void putM(double[] m){
            checkSize(m.length-1,-1);
            for (int i = 0; i < m.length; ++i)
                s[mOffs + i] = m[i];
            // Metric entries beyond m.length are reset to 1.0.
            for (int i = m.length; i < d; ++i)
                s[mOffs + i] = 1.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putM(int,double)
        public void putM(int i, double m){
            checkSize(i,-1);
            s[mOffs + i] = m;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putV(int, int, double)
        public void putV(int v, int d, double c){
            checkSize(d,v);
            s[v*maxDim+d]=c;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putV(int, double[])
        public void putV(int v, double[] c){
            checkSize(c.length-1,v);
            for (int i = 0; i<c.length; ++i)
                s[maxDim*v+i]=c[i];
            // Components beyond c.length are zeroed, so a shorter vector does not inherit old
            // values.
            for (int i = c.length; i<d; ++i)
                s[maxDim*v+i]=0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  setZero(...)
        public void setZero(int v){
            checkSize(0,v);
            for (int i =0; i < d; ++i)
                s[maxDim*v+i] = 0.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV()
        public double[][] getV(){
            double[][] res = new double[n][d];
            for (int v = 0; v < n; ++v)
                for (int d = 0; d < this.d; ++d)
                    res[v][d] = s[v*maxDim+d];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV(int)
        public double[] getV(int v){
            double[] res = new double[d];
            // An out-of-range index gives a zero vector and never touches storage.
            if (v<n && v>=0)
                for ( int d = 0; d < this.d ; ++d)
                    res[d] = s[v*maxDim+d];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV(int,int)
        public double getV(int v, int d){
            if (v<n && v>=0 && d<this.d && d>=0)
                return s[v*maxDim+d];
            else
                return 0.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  printDebug
        public void printDebug(debugPrintout dp) {
            dp.printCoord(getV(), getM());
        }
        
        
        
        
        //  multiDim construction
        public multiDim(int v, int d){
            n = 0;
            this.d = 0;
            realloc(d,v);
        }
        public multiDim(){
            n = 0;
            d = 0;
        }
        public multiDim(double[][] v, double[] m) {
            int nv=v.length,
                nd=m.length;
            for (int i = 0; i < nv; ++i)
                if (v[i].length>nd) nd=v[i].length;
            if (nd == 0) return;
            if (nv > maxV || nd > maxDim) {
                n = 0;
                d = 0;
                realloc(nd,nv);
            }
            n = nv;
            d = nd;
            for (int i = 0; i < m.length; ++i)
                s[mOffs+i]=m[i];
            for (int i = 0; i < v.length; ++i)
                for (int j = 0; j < v[i].length; ++j)
                    s[i*maxDim+j]=v[i][j];
        }
        
        
        /**
         * Appends one dimension with metric 1.0 and returns its index. For example, d = 3 becomes
         * 4 and 3 is returned.
         */
        public int addDim(){
            checkSize(d,-1);
            return d-1;
        }
        
        
        
        public void schmidtOrthogonalize(){
        }
        
        
        
        ///////////////////////////////////////////////////
        //  doSchmidtOrthogonalisation
        
        /**
            <p>Subtracts from vector <code>v</code> its components parallel to the vectors stored
            in <code>this</code>. This is the Schmidt orthogonalisation process except that 
            no normalization is done. Also, no more than one pass is made: Schmidt orthogonalising agains the 
            vectors in <code>this</code> the vector <code>v</code> and doing the orthogonalisation process again 
            may yield vectors not orthogonal enough! If <code>this</code> was created
            by Jacobi transformation, 
            then the vectors are orthogonalised, so there is no need for another pass.</p>
            
            @returns the coefficients of <code>v</code> in the basis defined by <code>this</code>.
        **/
        public double[] doSchmidtOrthogonalisation(double[] v){
            // v is changed in place. Each projection uses the already reduced v. The coefficients
            // are only correct if the stored vectors have metric norm of magnitude 1, as
            // findBaseJacobi produces.
            double[] res = new double[n];
            for ( int i = 0; i < n; ++i ){
                double scprod=V.dotUsingMetric(  v, getV(i), getM());
                // For a vector with metric norm -1, the projection coefficient changes sign.
                if (V.dotUsingMetric(getV(i),getV(i), getM()) < 0) scprod*=-1;    // vector with negative metric norm
                res[i]=scprod;
                V.minusWriteBackToa( v, V.dot(scprod, getV(i)));
            }
            return res;
        }




        
        ///////////////////////////////////////////////////
        //  metrid
        public double metrid(double[] u){
            if (u!=null && u.length>0) return V.dotUsingMetric(u, getM());
            return 0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  norm
        public void norm(double[] u){
            if (u!=null && u.length>0){
                double l=Math.sqrt(Math.abs(metrid(u)));
                double d=0;
                // A vector of metric length at most 0.0001 is scaled by 0 and so becomes all
                // zeros.
                if (Math.abs(l) > 0.0001) d=1/l;
                for ( int i = 0; i < u.length; ++i )
                    u[i] *= d;
            }
        }

        public multiDim doJacobi(){
            return new multiDim();
        }



        /**
         * Only the vector data is cleared. Since d drops to 0, the next checkSize refills the
         * metric with 1.0 from index 0.
         */
        public void empty(){
            for ( int v = 0; v < n; ++v )
                for ( int d = 0; d < this.d; ++d )
                    s[v*maxDim+d] = 0.0;
            d = 0;
            n = 0;
        }

        
        public double[] linearCombine(double[] a){
            double[] res = new double[d];
            // Indices of a at or past n contribute nothing, because getV returns 0.0 there.
            for (int i = 0; i < a.length; ++i)
                for (int j = 0; j < res.length; ++j)
                    res[j] += a[i]*getV(i,j);

            return res;
        }

        /**
         * idl[0] is the origin, and the differences to the other idlc-1 listed vectors are
         * eigen-decomposed through their Gram matrix under the metric. With fewer than two
         * indices, res receives only the metric.
         */
        public void findBaseJacobi(multiDim res, int[] idl, int idlc){
            res.empty();
            int 	D = d;
            double[] 	v0 = getV(idl[0]),
                    	norma = getM();
            res.putM(norma);
            int idc = idlc;
            if (idc < 2) return;
            double[][] dv = new double[idc-1][D];
            for (int i = 1; i < idc; ++i)
                dv[i-1]= V.minus(getV(idl[i]), v0);
            double Nv=idc-1;
            double[][] m = new double[idc-1][idc-1];
            for (int i=0; i < Nv; ++i){
                double[] a = dv[i];
                for (int j = 0; j < Nv; ++j){
                    double[] b = dv[j];
                    m[i][j] = V.dotUsingMetric(a,b,norma);
                }
            }
            Matrix mm = new Matrix(m);
            JacobiTransformation jt = new JacobiTransformation(mm);
            double[] ev = jt.d;
            double[][] evs = jt.v;
            int Nzero = 0;
            // Nzero counts the eigenvalues treated as nonzero; it is not read afterwards.
            for (int i = 0; i < Nv; ++i ) if (Math.abs(ev[i]) > 0.0001) ++Nzero;
            int bc = 0;
            for (int i = 0; i < Nv; ++i){
                // Each retained eigenvector gives base = sum_j evs[j][i]*dv[j], whose metric
                // square is ev[i]. Scaling by 1/sqrt(|ev[i]|) makes its magnitude 1. Three
                // collinear points therefore yield a single base vector.
                if (Math.abs(ev[i]) > 0.0001) {
                    double[] base = new double[D];
                    for (int j = 0; j < Nv; ++j)
                        base = V.plus(base, V.dot(evs[j][i], dv[j]));
                    res.putV(bc++,V.dot(1/Math.sqrt(Math.abs(ev[i])), base));
                }
            }
        }
        
        public double[][] findBaseJacobi(int[] idl){
            // Room for idl.length+2 vectors and maxDim+2 dimensions.
            multiDim t = new multiDim(idl.length+2,maxDim+2);
            findBaseJacobi(t,idl,idl.length);
            return t.getV();
        }





        /**
         * null counts as zero. Each component is compared against 0.0001.
         */
        static public boolean isZero(double[] vec) {
            if (vec!=null)
                for (int i = 0; i < vec.length; ++i )
                    if (Math.abs(vec[i]) > 0.0001) return false;
            return true;
        }
    }
    
    


    /////////////////////////////////////////////////////////////////
    //  subSpace class
    static public class subSpace {
        public multiDim nodes = null, base = null, ortho = null;
        public int[] nindex = null;
        public int n = 0;

        void init(){
            nodes = new multiDim();
            base = new multiDim();
            nindex = new int[100];
        }

        public subSpace() {
            init();
        }

        /**
         * With a null argument all fields stay null, and the other methods call init when they
         * need to.
         */
        public subSpace(multiDim md) {
            if (md != null){
                nodes = md;
                base = new multiDim(md.maxV, md.maxDim);
                nindex = new int[md.maxV];
            }
        }
        void setBase(multiDim md){
            base = md;
        }
        public void empty(){
            if (base == null )            init();
            n = 0;
            base.empty();
        }
        public void sync(multiDim md){
            empty();
            n = 0;
            nodes = md;
        }
        public void adminInsert(int v){
            if (nindex == null)            init();
            // Capacity grows to 10 + 2*length, for example from 100 to 210.
            if (n==nindex.length){
                int[] t=new int[10+nindex.length*2];
                for (int i = 0; i < n; ++i) t[i]=nindex[i];
                nindex = t;
            }
            nindex[n++]=v;
        }
        public void doJacobi(){
            if (nodes==null)            init();
            nodes.findBaseJacobi(base, nindex, n);
        }
        /**
         * The whole base is recomputed from all inserted indices on every call.
         */
        public void addJacobi(int v){
            adminInsert(v);
            doJacobi();
        }
        public void generateOrthogonalSubspace(){
            if ( base != null ){
                if (ortho == null){
                    int od=0, od2=0;
                    if ( nodes != null ) {
                        od = nodes.maxV;
                        od2 = nodes.maxDim;
                    } else {
                        od = base.maxV;
                        od2 = base.maxDim;
                    }
                    ortho = new multiDim(od, od2);
                } else ortho.empty();
                ortho.putM(base.getM());
                /*  Each unit vector is Schmidt-orthogonalised against the base; the non-zero results
                    are normalised and kept unless they are parallel or antiparallel to one already kept.
                */
                int om = 0;
                double[] a = new double[base.d];
                // Unit vector i minus its projections on the base. Survivors that have
                // non-negligible metric length span the complement of the base.
                for (int i = 0; i < base.d; ++i){
                    V.setZero(a);
                    a[i] = 1;
                    base.doSchmidtOrthogonalisation(a);
                    if (Math.abs(base.metrid(a))>0.0001){
                        base.norm(a);
                        boolean exists = false;
                        for (int j = 0; j < om && !exists; ++j){
                            // A candidate equal to a kept vector, or to its negation, is dropped.
                            if (multiDim.isZero(V.minus(a, ortho.getV(j))))      exists = true;
                            else if (multiDim.isZero(V.plus(a,ortho.getV(j))))   exists = true;
                        }
                        if (!exists) {
                           // putV copies the values, so reusing a on the next pass leaves the
                           // stored vector unchanged.
                           ortho.putV(om++, a);
                        }
                    }
                }
            }
        }

    }

	/**
	 * A wish (geometric constraint) on a bond length, a bond angle or a torsion.
	 */
	public static class WishListItem {
		public static final int T_BLEN  =1;
		public static final int T_BANGL =2;
		public static final int T_TORSION=3;
		
		public static final int 
			PT_CISTRANS=-1;
			public static final int PT_FORCHAIN=-2;
			public static final int PT_SP2SP3=-3;
			public static final int PT_FORSMALLRING=-4;
			public static final int PT_CIS=-5;
			public static final int PT_TRANS=-6;
			
			public static final int PT_CISSPAN=-9;
			public static final int PT_TRANSSPAN=-10;
		public static final int PT_SSP2SP2_30_180 =-11;

			public static final int PT_FORAROMATICRING=-7;
			public static final int PT_FORSMALLAROMATICRING=-8;

		public int type = -1;
		public int priority=0;
		/**
		 * the indices of the atoms in the wish (constraint).
		 */
		public int[] atoms=null;
		/**
		 * The atom is the one to be placed.
		 */
		public static final int A_TOPLACE   = 1;
		/**
		 * The atom is already in the fragment.
		 */
		public static final int A_INFRAG    = 2;
		/**
		 * The atom is not placed.
		 */
		public static final int A_NONPLACED = 3;
		/**
		 * Just like <B>atoms</B> but it holds the placement state (A_*) of each atom
		 */
		
		public int[] coordinfo=null;
		/**
		 * The wished value(s): a bond length, a bond angle or the torsion choices (degrees)
		 */
		public double[] d=null;
	
		/**
		 * Bond length wish: atoms[0] is to be placed, and atoms[1] is already in the fragment.
		 */
		public WishListItem( int at1,int at2, double angle ) {
			this.type=T_BLEN;
			this.atoms=new int[2];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			
			coordinfo=new int[2];
			coordinfo[0]=A_TOPLACE;
			coordinfo[1]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}			
		/**
		 * Angle wish with the end atom to place. The middle atom counts as in the fragment only
		 * when is3fixed.
		 */
		public WishListItem( int at1,int at2,int at3, boolean is3fixed, double angle ) {
			this.type=T_BANGL;
			this.atoms=new int[3];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			
			coordinfo=new int[3];
			coordinfo[0]=A_TOPLACE;
			coordinfo[1]=is3fixed ? A_INFRAG : A_NONPLACED;
			coordinfo[2]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}			
		/**
		 * Angle wish whose middle atom is to be placed, with both ends in the fragment.
		 */
		public WishListItem( int at1,int at2,int at3, double angle ) {
			this.type=T_BANGL;
			this.atoms=new int[3];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			
			coordinfo=new int[3];
			coordinfo[0]=A_INFRAG;
			coordinfo[1]=A_TOPLACE;
			coordinfo[2]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}
		void initTorsionAtoms(
			int at1, int at2, int at3, int at4,
			int t1 , int c1 , int c2 , int t4
		) {
			this.type=T_TORSION;
			this.atoms=new int[4];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			this.atoms[3]=at4;
			
			coordinfo=new int[4];
			coordinfo[0]=t1;
			coordinfo[1]=c1;
			coordinfo[2]=c2;
			coordinfo[3]=t4;
		}
		void initTorsionData(double initVal) {
			d = new double[1];
			d[0] = initVal;
		}
		/**
		 * A positive value is the number of choices; those entries stay 0.0 until set. PT_* codes
		 * are negative so they cannot clash with counts. Zero or an unknown code leaves d as it
		 * was.
		 */
		void initTorsionData(int designated) {
			if( designated > 0 ) {
				//-- number of choices - values are set later
				d = new double[designated];
			} else {
				switch( designated ) {
					case PT_SSP2SP2_30_180:
						d = new double[3];
						d[0] = 30.0;
						d[1] = 150.0;
						d[2] = 180;
						break;
					case PT_TRANSSPAN:
						d = new double[2];
						d[0] = 180;
						d[1] = 165;
						break;
					case PT_CISSPAN:
						d= new double[2];
						d[0] = 0;
						d[1] = 15;
						break;
					case PT_FORSMALLAROMATICRING:
						d = new double[1];
						d[0] = 0.0;
						break;
					case PT_FORAROMATICRING:
						d = new double[4];
						d[0] = 0.0;
						d[1] = 30;
						d[2] = 150;
						d[3] = 180;
						break;
					case PT_TRANS:
						d = new double[1];
						d[0] = 180.0;
						break;
					case PT_CIS:
						d = new double[1];
						d[0] = 0.0;
						break;
					case PT_FORSMALLRING:
						d = new double[3];
						d[0] = 0.0;
						d[1] = 60.0;
						d[2] = 180.0;
						break;
					case PT_SP2SP3:
						d = new double[7];
						d[0] = 0.0;
						d[1] = 30.0;
						d[2] = 60.0;
						d[3] = 90.0;
						d[4] = 120.0;
						d[5] = 150.0;
						d[6] = 180.0;
						break;
					case PT_FORCHAIN:
						d = new double[2];
						d[0] = 60.0;
						d[1] = 180.0;
						break;
					case PT_CISTRANS:
						d = new double[2];
						d[0] = 0.0;
						d[1] = 180.0;
						break;
					default:
						break;
				}
			}
		}
			
		/**
		 * Torsion wish with the second atom to be placed, the others in the fragment
		 */
		public WishListItem( int at1,int at2,int at3,int at4, double angle ) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG );
			initTorsionData(angle);
		}
		/**
		 * Torsion wish with the second atom to be placed and the torsion choices
		 * given by a PT_* type or by their number
		 */
		public WishListItem( int at1,int at2,int at3,int at4, int ptype ) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG );
			initTorsionData( ptype );
		}
		/**
		 * Torsion wish with the first atom to be placed and a single torsion value
		 */
		public WishListItem( int at1,int at2,int at3,int at4,
			boolean is3fixed, boolean is4fixed, double angle
		) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_TOPLACE,
					is3fixed ? A_INFRAG : A_NONPLACED,
					is4fixed ? A_INFRAG : A_NONPLACED,
				A_INFRAG);
			initTorsionData(angle);
		}
		/**
		 * Torsion wish with the first atom to be placed and the torsion choices
		 * given by a PT_* type or by their number
		 */
		public WishListItem( int at1,int at2,int at3,int at4,
			boolean is3fixed, boolean is4fixed, int ptype
		) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_TOPLACE,
					is3fixed ? A_INFRAG : A_NONPLACED,
					is4fixed ? A_INFRAG : A_NONPLACED,
				A_INFRAG);
			initTorsionData( ptype );
		}
		public int getTargetAtom() {
			// Returns -1 when there are no atoms. Otherwise it is always the last atom.
			return ( atoms==null || atoms.length==0 ) ? -1 : atoms[atoms.length-1];
		}
		public int getConnectedAtom() {
			// For a bond wish this is also the target atom.
			return atoms[1];
		}
		public int getChoiceCount() {
			return this.d.length;
		}
		
		//-----------------------------------
		// Internal functions
		// ---------------------------------
		
		/**
		 * Bond angle at pt2 in degrees.
		 */
		public static double calcBondAngle( double[] pt1, double[] pt2, double[] pt3 ) {
			double d12=Math.sqrt( Math.abs(V.dot(V.minus(pt1,pt2))) );
			double d23=Math.sqrt( Math.abs(V.dot(V.minus(pt2,pt3))) );
			double d13=Math.sqrt( Math.abs(V.dot(V.minus(pt1,pt3))) );		

			// Law of cosines on the three side lengths.
			return Math.acos( (d12*d12+d23*d23-d13*d13) /
				( (2*d12*d23) ) ) * 180.0/Math.PI;
		}
		
		/**
		 * Signed dihedral angle a-b-c-d in degrees.
		 */
		public static double calcDihedralAngle( double[] a, double[] b,
			double[] c, double[] d )
		{
			double[] b_a = V.minus(b,a);
			double[] c_b = V.minus(c,b);
			double[] d_c = V.minus(d,c);
			
			// 0.: calculate normal vectors and their lengths
			double[] aa = V.vectProd(b_a,c_b);
			double   l1 = Math.sqrt( Math.abs(V.dot(aa)) );
			double[] a1 = V.vectProd(c_b,d_c);
			double   l2 = Math.sqrt( Math.abs(V.dot(a1)) );
			double cof = V.dot(aa,a1) / (l1 * l2);
			
			// 1.: cosine value angle
			cof = Math.acos(Math.max(-1,Math.min(1,cof))) * (180.0) / Math.PI;
			
			// 2.: get sign of torsion angle
			if( V.dot(c_b,V.vectProd(aa,a1)) > 0 ) cof = -cof;
			return cof;
		}

		/**
		 * ((b-a) x (c-a)) * (d-a)
		 */
		public static double calcGeneralParity(double[] a, double[] b, double[] c, double[] d) {
			double[] v1 = V.minus(b,a);
			double[] v2 = V.minus(c,a);
			
			// Signed triple product. Its sign tells which side of the plane a-b-c holds d, and it
			// is zero when the four points are coplanar.
			double	 v3 = V.dot( V.vectProd(v1,v2), V.minus(d,a) );
			return v3;
		}

		/**
		 * 1-4 distance from the bond lengths l1, l2, l3, the bond angles f1, f2
		 * and the torsion d (angles in degrees).
		 */
		public static double calcTorsion14MD( double l1, double l2, double l3, double f1, double f2, double d ) {
			double l1_2 = l1*l1;
			double l2_2 = l2*l2;
			double l3_2 = l3*l3;
			double l13_2= l1_2+l2_2 - 2*l1*l2*Math.cos( deg2rad(f1) );
			double l24_2= l2_2+l3_2 - 2*l2*l3*Math.cos( deg2rad(f2) );
			// Same construction as the torsion branch of getDistanceM, from given lengths and
			// angles only. A torsion of 0 puts atoms 1 and 4 on the same side (cis).
			double p1   = (l13_2-l1_2-l2_2) / (2*l2);
			double p2   = (l24_2-l3_2-l2_2) / (2*l2);
			double h1	= Math.sqrt(l1_2 - sqr(p1));
			double h2	= Math.sqrt(l3_2 - sqr(p2));
			double x13  = p1 + l2 + p2;
			double y3   = h2 * Math.sin(deg2rad(d));
			double z3   = h2 * Math.cos(deg2rad(d)) - h1;
			return Math.sqrt( sqr(x13) + sqr(y3) + sqr(z3) );
		}	
		
		/**
		 * Squared distance between the end atoms of the wish for the choice
		 * bestPosIndex, measured with the given metric.
		 */
		public double getDistanceM
			(int bestPosIndex, multiDim mdTuple, double[] reLayToPlace,
			 myMolecule act, double[] metrix, int[] fragment_of)
		{
			debugPrintout debug=null;
			// Extensive debug output only when the shared tracer asks for it.
			if( Clean3D.cltracer != null && Clean3D.cltracer.doExtensiveDebug ) debug=Clean3D.cltracer.getDebug();

			// Clamps the choice index into the range 0 to d.length-1, so an index past either end
			// picks the first or last choice.
			if( bestPosIndex < 0                ) bestPosIndex = 0;
			if( bestPosIndex >= this.d.length   ) bestPosIndex = this.d.length - 1;
			
			StereoCriteriaList.coordinateQuery cq     = null;
			
			if( fragment_of!=null && mdTuple!=null ) {
				// The anonymous class reads fragment_of and mdTuple, so these parameters must stay
				// effectively final. An atom counts as placed only when fragment_of is not -1.
				cq = new StereoCriteriaList.coordinateQuery() {
					public boolean isPlaced( int i ) {return fragment_of[i]!=-1;}
					public double[] get( int i ) 
									{ return isPlaced(i) ? mdTuple.getV(i):null;	}};
			}
			
			if( type==T_BLEN ) { //----------------------------------------
				// Bond wishes store the length, so the squared distance is the square of the wish
				// itself, e.g. 1.54 gives 2.3716.
				return sqr(d[bestPosIndex]);
			} else
			if( type==T_BANGL ) { //----------------------------------------
				double bl1;
				double bl2 = 1.54;
				{
					int n1 = 0;
					if( reLayToPlace==null )
						bl1 = act.getBlen( atoms[0], atoms[1] );
					else{
						double[] p11=null,p12=null;
						if( coordinfo[0]==A_TOPLACE)       p11=reLayToPlace;
						if( coordinfo[0]==A_INFRAG  )      p11=mdTuple.getV(atoms[0]);
						//--------------------------------
						if( coordinfo[1]==A_TOPLACE)       p12=reLayToPlace;
						if( coordinfo[1]==A_INFRAG  )      p12=mdTuple.getV(atoms[1]);

						double tmpd = V.dotUsingMetric( V.minus(p11,p12) , metrix );
						// Only reported. A negative value makes the following Math.sqrt return
						// NaN.
						if( tmpd<0 )
							System.err.println("Negative metrid error in wish->metrid conversion!");
						
						bl1 = Math.sqrt(tmpd);
					}
				}
				
					{
						int n2 = 0;
						if( reLayToPlace==null ) {
							if( this.coordinfo[1]==A_INFRAG)  {
									double tmpd = V.dotUsingMetric
										( V.minus( mdTuple.getV(atoms[1]),mdTuple.getV(atoms[2]) ) , metrix );
									if( tmpd<0 )
										System.err.println("Negative metrid error in wish->metrid conversion!");
									
									 bl2 = Math.sqrt( tmpd );
							} else
								bl2 = act.getBlen( atoms[1], atoms[2] );
						} else {
							double[] p11=null,p12=null;
							if( coordinfo[1]==A_TOPLACE)  p11=reLayToPlace;	else
							if( coordinfo[1]==A_INFRAG  )  p11=mdTuple.getV(this.atoms[0]);
							
							if( coordinfo[2]==A_TOPLACE)  p12=reLayToPlace;	else
							if( coordinfo[2]==A_INFRAG  ) p12=mdTuple.getV(this.atoms[1]);

							double tmpd = V.dotUsingMetric( V.minus(p11,p12) , metrix );
							if( tmpd<0 )
								System.err.println("Negative metrid error in wish->metrid conversion!");
							
							bl2= Math.sqrt( tmpd );
						}
					}
					double fi = act.getBangl( atoms[0], atoms[1], atoms[2], cq );
					if( debug != null ) {
						debug.println( "Bond angle" );
						debug.println("bl1="+bl1);
						debug.println("bl2="+bl2);
						debug.println("fi="+fi);
					}
					
					// Law of cosines gives the squared 1-3 distance. Example: 1.54, 1.54 and
					// 109.47 degrees give 6.324, a distance of 2.515.
					return sqr( bl1 ) + sqr( bl2 ) - 2 * bl1 * bl2 * Math.cos( deg2rad(fi) );
			} else
			if( type==T_TORSION ) { //------------------------------------
				double bl12 = act.getBlen( atoms[0], atoms[1] );
				double l12_2 = sqr(bl12);
				double l23_2 = sqr( 1.54 );
				double l23;
					double tmp;
					if( coordinfo[1]==A_INFRAG && coordinfo[2]==A_INFRAG ) {
						tmp = V.dotUsingMetric(
							V.minus( mdTuple.getV(atoms[1]), mdTuple.getV(atoms[2]) ),
							metrix);
						l23_2= tmp;
						l23  = Math.sqrt(tmp);
					} else
					{
						l23   = act.getBlen( atoms[1], atoms[2] );
						l23_2 = sqr(l23);
					}
					double l34_2 = sqr( 1.54 );
					double l34;
						if( coordinfo[2]==A_INFRAG  ) {
							tmp   = V.dotUsingMetric(
								V.minus( mdTuple.getV(atoms[2]), mdTuple.getV(atoms[3]) ),
								metrix);
							l34_2 = tmp;
							l34   = Math.sqrt(tmp);
						} else					{
							l34   = act.getBlen( atoms[2], atoms[3] );
							l34_2 = sqr(l34);
						}
				double f1 = act.getBangl( atoms[0], atoms[1], atoms[2] );
				// squared 1-3 distance
				double l13_2 = sqr( bl12 ) + sqr( l23 ) - 2 * bl12 * l23 * Math.cos( deg2rad(f1) );
				// squared 2-4 distance
				double l24_2;
				// With atom 2 in the fragment, the 2-4 distance is measured with the metric;
				// otherwise it comes from the bond lengths and the 2-3-4 angle.
				if( coordinfo[1]==A_INFRAG ) {
					l24_2 = V.dotUsingMetric(
						V.minus( mdTuple.getV(atoms[1]), mdTuple.getV(atoms[3]) ),
						metrix);
				} else {
					l24_2 = l23_2 + l34_2 - 2 * l23 * l34
						* Math.cos( deg2rad( act.getBangl( atoms[1], atoms[2], atoms[3] ) ) );
				}
				// Atoms 2 and 3 lie on the x axis. p1 and p2 are how far atoms 1 and 4 project
				// beyond that bond, and h1 and h2 are their distances from the axis.
				double p1 = (l13_2-l12_2-l23_2)/(2*l23);
				double p2 = (l24_2-l34_2-l23_2)/(2*l23);
				double h1 = Math.sqrt( l12_2 - sqr(p1) );
				double h2 = Math.sqrt( l34_2 - sqr(p2) );

				double x13 = p1 + l23 + p2;
				double y3  = h2 * Math.sin( deg2rad( this.d[bestPosIndex] ) );
				double z3  = h2 * Math.cos( deg2rad( this.d[bestPosIndex] ) ) - h1;
				
				// Squared 1-4 distance from the torsion choice. Example with all three bonds 1.54
				// and both angles 109.47: x13 = 2.567, h1 = h2 = 1.452, so 0 degrees gives 2.567
				// and 180 degrees gives 3.876 as the distance.
				return sqr( x13 ) + sqr( y3 ) + sqr( z3 );
			}
			// Any type other than T_BLEN, T_BANGL or T_TORSION gives 0.
			return 0;
		}
		
		public String getType() {
			if( type == T_BLEN )
				return "Bond length";
			if( type == T_BANGL )
				return "Bond angle";
			if( type == T_TORSION )
				return "Torsion";
			return "UNKNOWN or UNDEFINED";
		}
		
		public void printout( debugPrintout dpo ) {
			dpo.println( "Priotity: "+priority );
			// Writes an HTML table. Needs atoms, coordinfo and d to be non-null.
			dpo.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
			dpo.print(getType());
			dpo.print("</TD></TR>");
			
			dpo.print("<TR><TD rowspan="+atoms.length+
				"><B>Atoms:</B></TD><TD>");
			for( int ii=0; ii<atoms.length; ++ii ) {
				if( ii!=0 )
					dpo.print("<TR><TD>");

				dpo.print(""+atoms[ii]+"</TD><TD>");
				if( coordinfo[ii] == A_INFRAG )
					dpo.print("INFRAG");
				if( coordinfo[ii] == A_NONPLACED )
					dpo.print("NONPLACED");
				if( coordinfo[ii] == A_TOPLACE )
					dpo.print("TOPLACE");
				dpo.print("</TD></TR>");
			}
			dpo.print("</TD></TR>");
			
			
			dpo.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
			
			for( int ii=0; ii<d.length; ++ii ) {
				dpo.print(""+d[ii]+" ");
			}
			
			dpo.print("</TD></TR></TABLE>");
			dpo.println();
		}

	}
	//public static class WishListItem


	public static class WishList {
		myList			wl = null;  // of wishes
		myList pwl = null;  // of participant wishes
		myMolecule		mol;
		debugPrintout	debug;
		int			atomNo = 0;
		int			fragNo = 0;
		FragmentStore				frag = null;

		/**
		 * Picks the target atom of the bond length wishes with the most placed
		 * neighbors and moves the wishes connected to it to the front of the list
		 */
		public void groupByTarget( debugPrintout dbg, FragmentAtomFuseStore fas ) {			

			if( dbg != null ) {
				dbg.printBC("Group wishes by target");
				dbg.println("Find best target");
			}
			int             best_id = -1;
			int       		best_c  = -1;

			for( int wv=0; wv < this.getSize(); ++wv ) {
				WishListItem itm = this.getWish(wv);

				if( itm.type==WishListItem.T_BLEN ) {
					if( dbg != null ){
						dbg.println("Check wish:");
						itm.printout( dbg );
					}
					
					// For a bond wish the target is the fragment-side atom (atoms[1]), not the
					// atom being placed.
					int	item_id = itm.getTargetAtom();
					int c = 0;
					// The count is checked after every neighbor, so an atom with no neighbors is
					// never chosen. A later atom wins only with strictly more placed neighbors, so
					// ties go to the first one found.
					for( int bt = 0; bt<mol.ctab[item_id].length; bt++ ) {
						int m = mol.ctab[item_id][bt];
						if( fas.atomToFragmentA[m] != -1 ) c++;
						if( best_id == -1 || c>best_c )
						{ best_id=item_id;
						  best_c =c; 
							if( dbg != null )
								dbg.println("New target: "+best_id+" with placed neighbors: "+c);
						}
					}
				}
			}

			int bound  = 0;
			int target = 0;

			// Two-pointer partition that moves wishes whose connected atom is best_id to the
			// front. The rest may change order. If there are no bond wishes, best_id stays -1 and
			// nothing moves.
			while( bound < this.getSize() && this.getWish(bound).getConnectedAtom() == best_id )
				bound++;
			for( target = bound; target < this.getSize() && this.getWish(target).getConnectedAtom() != best_id; target++ ) {}
			
			while( bound < this.getSize() && target < this.getSize() ) {
				//-- swap, find new bound and target and go on
				this.wl.swap( target, bound);
				bound += 1;
				while( bound < this.getSize() && this.getWish(bound).getConnectedAtom() == best_id  )
					bound++;
				for( target = bound; target < this.getSize() && this.getWish(target).getConnectedAtom() != best_id; target++ ) {}
			}
		}

	/**
	 * Collects the wishes relating atom atomNo_ to fragment fragNo_
	 */
	public WishList( myMolecule mol_, int atomNo_, int fragNo_, FragmentStore frag, debugPrintout debug) {
		this.mol = mol_;
		this.atomNo = atomNo_;
		this.fragNo = fragNo_;
		this.frag   = frag;
		if( debug!=null ) {
			// Debug output is kept only when it will actually print, so every later null check
			// also covers a silent printer.
			if( debug.willPrint )
				this.debug  = debug;
		}
	
		wl  = new myList( 20);
		// Bond wishes go in first, so they come before angle and torsion wishes in the list.
		saveBonds ();
		saveAngles();
		saveTorsions();
	}

	
	public void saveParticipants() {
		if( debug != null )
			debug.printBC( "Save participant wishes" );
		// Starts a new participant list each call, replacing any earlier one.
		this.pwl = new myList(20);
		saveParticipantAngles();
		saveParticipantTorsions();
	}
	
	void saveBonds() {
		if( debug != null )
			debug.printBC(
				"Look for bonds between "
				+atomNo
				+" - fragment # "
				+fragNo
			);
	
		for( int bond = 0; bond<mol.ctab[atomNo].length; ++bond ) {
			int qm = mol.ctab[atomNo][bond];
			
			// Only neighbors that are in fragment fragNo produce a wish. Its length is the current
			// bond length in mol.
			if( frag.fcmd[qm] != fragNo ) continue;
			WishListItem wish = new WishListItem(
				atomNo,qm,mol.getBlen(atomNo,qm));
			wl.add(wish);
			if( debug != null )
				wish.printout( debug );
		}
	}

		void printoutPermutationTable( int[] perm, int[] permCode, int batchSize,
			int mask2D, int div2D, int mask1D, debugPrintout dpo )
		{
			if( dpo != null && dpo.willPrint ) {
				dpo.Tstart();
				dpo.Trow();
				dpo.TprintBC( 1, 7, "Permutation table " );
				dpo.Trow();
				dpo.TprintBC( 2, 1, "NO" );
				dpo.TprintBC( 2, 1, "P" );
				dpo.TprintBC( 2, 1, "Bat" );
				dpo.TprintBC( 2, "2D" );
				dpo.TprintBC( 2, "1D" );
				dpo.Trow();
				dpo.TprintBC( "value" );
				dpo.TprintBC( "bits" );
				dpo.TprintBC( "value" );
				dpo.TprintBC( "bits" );
				for( int ii=0; ii<perm.length; ++ii ) {
					dpo.Trow();
					dpo.TprintBC( ""+ii );
					dpo.TprintBC( ""+permCode[ii] );
					// Batch number is the integer quotient, e.g. code 7 with batch size 3 is batch
					// 2.
					dpo.Tprint( ""+(permCode[ii]/batchSize) );
					// The 2D field is the masked code shifted down by div2D. Set bits are listed
					// highest first, e.g. 5 prints "2 0 ".
					int val2D = (permCode[ii] & mask2D) / div2D;
					dpo.Tprint( ""+val2D );
					// indices of the set bits, highest first
					String bits2D = "";
					int bit2D = 0;
					for( ; val2D != 0; val2D /= 2 ) {
						if( (val2D & 1) != 0 )
							bits2D = bit2D+" "+bits2D;
						bit2D++;
					}
					dpo.Tprint( bits2D );
					int val1D = permCode[ii] & mask1D;
					dpo.Tprint( ""+val1D );
					String bits1D = "";
					int bit1D = 0;
					for( ; val1D != 0; val1D /= 2 ) {
						if( (val1D & 1) != 0 )
							bits1D = bit1D+" "+bits1D;
						bit1D++;
					}
					dpo.Tprint( bits1D );
				}
				dpo.Tstop();
			}
		}

		/**
		 * Whether a wish links at1 and at2 as its first and target atoms
		 */
		public boolean isDefinedFor( int at1, int at2 ) {
			for( int wv=0; wv < getSize(); ++wv ) {
				WishListItem wish = getWish(wv);
				// Matches in either direction, comparing the first atom with the target atom. For
				// a bond wish these are its two ends.
				if( at2 == wish.getTargetAtom() && at1 == wish.atoms[0]
					|| at1 == wish.getTargetAtom() && at2 == wish.atoms[0] )
					return true;
			}
			return false;
		}

		void saveAngles()
		{
			if(debug != null)
			{
				debug.printBC("Look for bond angle info between " + atomNo + " - fragment # " + fragNo);
				debug.println("Round1: fill temporary list");
			}
			myList tl = new myList(20);
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom = mol.ctab[atomNo][i];
				// First pass handles only centers with at most four neighbors.
				if(mol.ctab[todoAtom].length <= 4)
					for(int j = 0; j < mol.ctab[todoAtom].length; j++)
					{
						int targetAtom = mol.ctab[todoAtom][j];
						if(targetAtom == atomNo)
							continue;
						if(frag.fcmd[targetAtom] != fragNo)
							continue;
						
						// With this option on, the placed flag passed to WishListItem is always
						// true.
						if(OPT_CP_SKIP_NONPLACED_WISHES)
							if(frag.fcmd[todoAtom] != fragNo)
								continue;

						if(!isDefinedFor(atomNo, targetAtom))
						{
							WishListItem wish = new WishListItem(atomNo, todoAtom, targetAtom, frag.fcmd[todoAtom] == fragNo, mol.getBangl(atomNo, todoAtom, targetAtom));
							tl.add(wish);
							if(debug != null)
							{
								debug.println("Add to temporary list:");
								wish.printout(debug);
							}
						}else{
							if(debug != null)
								debug.println("There is a defined wish for " + atomNo + " - " + targetAtom + " metrid.");
						}
					}
			}
			// Second pass over centers with more than four neighbors, so wishes around centers
			// with four or fewer neighbors come first in tl.
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom = mol.ctab[atomNo][i];
				if(mol.ctab[todoAtom].length > 4)
					for(int j = 0; j < mol.ctab[todoAtom].length; j++)
					{
						int targetAtom = mol.ctab[todoAtom][j];
						if(targetAtom == atomNo)
							continue;
						if(frag.fcmd[targetAtom] != fragNo)
							continue;

						if(OPT_CP_SKIP_NONPLACED_WISHES)
							if(frag.fcmd[todoAtom] != fragNo)
								continue;
						
						if(!isDefinedFor(atomNo, targetAtom))
						{
							WishListItem wish = new WishListItem(atomNo, todoAtom, targetAtom, frag.fcmd[todoAtom] == fragNo, mol.getBangl(atomNo, todoAtom, targetAtom));
							tl.add(wish);
							if(debug != null)
							{
								debug.println("Add to temporary list:");
								wish.printout(debug);
							}
						}else{
							if(debug != null)
								debug.println("There is a defined wish for " + atomNo + " - " + targetAtom + " metrid.");
						}
					}
			}	

			int[] order = new int[tl.size()];
			int[] keys = new int[tl.size()];
			int keyBase = mol.getSSpUnusedBase();
			int sSp2DMask = mol.getSSp2DMask();
			int sSp1DMask = mol.getSSp1DMask();
			int sSp2DBase = mol.getSSp2DBase();
			for(int i = 0; i < tl.size(); i++)
			{
				order[i] = i;
				WishListItem wish =  (WishListItem)tl.get(i);
				// Packs center atom and sSp info into one int. The center is recovered as key /
				// keyBase, which holds only while the info stays below keyBase. For example,
				// keyBase 16, center 3 and info 5 give 53, and 53 / 16 = 3.
				keys[i] = wish.atoms[1] * keyBase + mol.getSSpInfo(wish.atoms[1], wish.getTargetAtom());
			}

			if(debug != null)
				printoutPermutationTable(order, keys, keyBase, sSp2DMask, sSp2DBase, sSp1DMask, debug);

			// permutate order table
			for(int i = 1; i < order.length; i++)
			{
				int bestPickIdx = -1;
				int bestUnusedBits = 999;
				int bestStatusMaxOverlap = 999;
				int bestStatusShiftOverlap = 999;
				for(int j = i; j < order.length; j++)
				{
					int unusedBits = 0;
					int statusMaxOverlap = 0;
					int statusShiftOverlap = 0;
	
					for(int k = 0; k < i; k++)
					{
						if((keys[j] / keyBase) == keys[k] / keyBase)
						{
							unusedBits++;
							int SP2MaxOverlap = mol.calculateOverlap(keys[j], keys[k], sSp2DMask);
							int shiftSP2Overlap = mol.calculateOverlap(keys[j], keys[k], sSp1DMask);

							if(statusMaxOverlap < SP2MaxOverlap)
								statusMaxOverlap = SP2MaxOverlap;
							if(statusShiftOverlap < shiftSP2Overlap)
								statusShiftOverlap = shiftSP2Overlap;
						}
					}
					boolean pickThis = false;
					if(unusedBits == 0)
					{
						// no shared center atom with the already ordered wishes
						pickThis = true;
					}else{
						if(statusShiftOverlap < bestStatusShiftOverlap){
							pickThis = true;
						}else if(statusShiftOverlap == bestStatusShiftOverlap){
							if(statusMaxOverlap < bestStatusMaxOverlap)
								pickThis = true;
						}
					}	

					if(pickThis)
					{
						bestPickIdx = j;
						bestUnusedBits = unusedBits;
						bestStatusMaxOverlap = statusMaxOverlap;
						bestStatusShiftOverlap = statusShiftOverlap;
					}
				}

				//swap 
				int tmp = keys[bestPickIdx];
				keys[bestPickIdx] = keys[i];
				keys[i] = tmp;
				tmp = order[bestPickIdx];
				order[bestPickIdx] = order[i];
				order[i] = tmp;
			}
			
			if(debug != null)
				printoutPermutationTable(order, keys, keyBase, sSp2DMask, sSp2DBase, sSp1DMask, debug);

			// Appends to wl without clearing it.
			for(int i = 0; i < order.length; i++)
				wl.add((WishListItem)tl.get(order[i])); 
		}

		void saveParticipantAngles()
		{
			if(debug != null)
				debug.printBC("Look for participant bond angle info between " + atomNo + " - fragment # " + fragNo);
			// One wish per unordered pair of placed neighbors, with atomNo as the vertex. Three
			// placed neighbors give three wishes.
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom1 = mol.ctab[atomNo][i];
				for(int j = i + 1; j < mol.ctab[atomNo].length; j++)
				{
					int todoAtom2 = mol.ctab[atomNo][j];
					
					if(frag.fcmd[todoAtom1] != fragNo)
						continue;
					if(frag.fcmd[todoAtom2] != fragNo)
						continue;

					WishListItem wish = new WishListItem(todoAtom1, atomNo, todoAtom2, mol.getBangl(todoAtom1, atomNo, todoAtom2));
					pwl.add(wish);
					if(debug != null)
					{
						debug.println("Add to participants list:");
						wish.printout(debug);
					}
				}
			}
		}
	
		// result[0]: torsion type of a1-a2-a3-a4, result[1]: its priority
		void classifyTorsion(int a1, int a2, int a3, int a4, int result[])
		{
			int wishApproach = 0;

			boolean s1 = mol.isHybSP3(a2);
			boolean s2 = mol.isHybSP3(a3);
		
			boolean aromatic1 = myMolecule.isSet(mol.bdesc[mol.bonds[a1][a2]], myMoleculeConstants.B_O_AROMATIC);
			boolean aromatic2 = myMolecule.isSet(mol.bdesc[mol.bonds[a2][a3]], myMoleculeConstants.B_O_AROMATIC);
			boolean aromatic3 = myMolecule.isSet(mol.bdesc[mol.bonds[a3][a4]], myMoleculeConstants.B_O_AROMATIC);

			boolean smallSharedRing1 = false;
			boolean sharedRingMask = false;
			boolean smallSharedRing2 = false;
			boolean sharedRing2Mask = false;
			boolean smallSharedRing3 = false;
			boolean sharedRing3Mask = false;

			// ring1
			for(int i = 0; i < mol.rings[a1]; i++)
			{
				int ringid = mol.atomToRing[a1][i];
				for(int j = 0; j < mol.rings[a2]; j++)
					if(mol.atomToRing[a2][j] == ringid)
					{
						for(int k = 0; k < mol.rings[a3]; k++)
							if(ringid == mol.atomToRing[a3][k])
							{
								sharedRingMask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing1 = true;
							}
						for(int k = 0; k < mol.rings[a4]; k++)
							if(ringid == mol.atomToRing[a4][k])
							{
								sharedRing2Mask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing2 = true;
							}
					}
			}

			// ring2
			for(int i = 0; i < mol.rings[a2]; i++)
			{
				int ringid = mol.atomToRing[a2][i];
				for(int j = 0; j < mol.rings[a3]; j++)
					if(mol.atomToRing[a3][j] == ringid)
						for(int k = 0; k < mol.rings[a4]; k++)
							if(ringid == mol.atomToRing[a4][k])
							{
								sharedRing3Mask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing3 = true;
							}
			}

			if(debug != null)
			{
				debug.printB("Torsion parameters:");
				debug.Tstart();
					debug.Trow();
						debug.TprintBC("Atoms (AUP first):");
						debug.TprintC(2, "" + a1);
						debug.TprintC(2, "" + a2);
						debug.TprintC(2, "" + a3);
						debug.TprintC(2, "" + a4);
					debug.Trow();
						debug.TprintBC("Is SP3 state:");
						debug.TprintC(2, "?");
						debug.TprintC(2, "" + s1);
						debug.TprintC(2, "" + s2);
						debug.TprintC(2, "?");
					debug.Trow();
						debug.TprintBC("Bond aromaticity:");
						debug.TprintC(1, "");
						debug.TprintC(2, "" + aromatic1);
						debug.TprintC(2, "" + aromatic2);
						debug.TprintC(2, "" + aromatic3);
						debug.TprintC(1, "");
				debug.Tstop();
				debug.Tstart();
					debug.Trow();
						debug.TprintBC(4, "Common ring flags");
					debug.Trow();
						debug.TprintBC("Bonds:");
						debug.TprintBC("1-2");
						debug.TprintBC("1-3");
						debug.TprintBC("2-3");
					debug.Trow();
						debug.TprintBC("Have common ring:");
						debug.TprintBC("" + sharedRingMask);
						debug.TprintBC("" + sharedRing2Mask);
						debug.TprintBC("" + sharedRing3Mask);
					debug.Trow();
						debug.TprintBC("Have common small ring:");
						debug.TprintBC("" + smallSharedRing1);
						debug.TprintBC("" + smallSharedRing2);
						debug.TprintBC("" + smallSharedRing3);
				debug.Tstop();
			}

			// Order matters. A fully aromatic common ring wins over everything. Next come mixed
			// SP3/non-SP3, a small-ring middle bond inside a common ring, SP3-SP3, and finally the
			// case where neither middle atom is SP3, which is always reached if the earlier tests
			// fail.
			if(sharedRing2Mask & aromatic1 & aromatic2 & aromatic3)
			{
				if(smallSharedRing2)
					wishApproach = -8;
				else
					wishApproach = -7;
			}else{
				if(s1 & !s2 || !s1 & s2)
					wishApproach = -3;
				else if(myMolecule.isSet(mol.bdesc[mol.bonds[a2][a3]], myMoleculeConstants.B_R_INSMALLRING) && sharedRing2Mask)
					wishApproach = -4;
				else if(s1 & s2)				// SP3-SP3
					wishApproach = -2;
				else if(!s1 && !s2)				// SP2-SP2
				{
					if(aromatic2)
					{
						boolean CP1PartOfRing = true;
						boolean CP2PartOfRing = false;
						boolean commonRingPriority = false;

						// Without aromatic end bonds, CP1PartOfRing stays true and the result is
						// -5.
						if(aromatic1 || aromatic3)
						{
							if(aromatic1 && aromatic3)
							{
								if(sharedRing2Mask)
								{
									CP1PartOfRing = true;
									CP2PartOfRing = false;
								}else if(sharedRingMask || sharedRing3Mask)
								{
									CP1PartOfRing = false;
									CP2PartOfRing = true;
									commonRingPriority = true;
								}else{
									CP1PartOfRing = true;
									CP2PartOfRing = false;
									commonRingPriority = true;
								}
							}else{
								if(aromatic1)
								{
									if(sharedRingMask)
									{
										CP1PartOfRing = false;
										CP2PartOfRing = true;
									}else{
										CP1PartOfRing = true;
										CP2PartOfRing = false;
									}
								}else{
									// aromatic3
									if(sharedRing3Mask)
									{
										CP1PartOfRing = false;
										CP2PartOfRing = true;
									}else{
										CP1PartOfRing = true;
										CP2PartOfRing = false;
									}
								}	
							}
						}	
						wishApproach = -1;
						if(CP1PartOfRing & !CP2PartOfRing)	
						{
							if(commonRingPriority)
								wishApproach = -9;
							else
								wishApproach = -5;
						}else if(!CP1PartOfRing & CP2PartOfRing)
						{
							if(commonRingPriority)
								wishApproach = -10;
							else
								wishApproach = -6;
						}
					}else{
						if(mol.isSingle(a2, a3))	// SINGLE
							wishApproach = -11;
						else
							wishApproach = -1;
					}
				}
			}

			int priority = 0;

			if(debug != null)
				debug.printB("Assign priority:");

			// Each later test overrides earlier ones, so the last matching rule decides. Priority
			// ranges from 0 to 8.
			if(!s1 && !s2)
			{
				priority = 1;
				if(debug != null)
					debug.println("SP2-SP2");
			}

			if(aromatic2)
			{
				priority = 2;
				if(debug != null)
					debug.println("Aromatic bond");
			}
			if(sharedRing2Mask)
			{
				priority = 3;
				if(debug != null)
					debug.println("Common ring");
			}
			if(smallSharedRing2)
			{
				priority = 4;
				if(debug != null)
					debug.println("Common small ring");
			}

			// & binds tighter than &&, so this equals all three conditions joined.
			if(sharedRing2Mask & !s1 && !s2)
			{
				priority = 5;
				if(debug != null)
					debug.println("Common ring with SP2-SP2");
			}
			if(smallSharedRing2 & !s1 && !s2)
			{
				priority = 6;
				if(debug != null)
					debug.println("Common small ring with SP2-SP2");
			}
			if(sharedRing2Mask & aromatic1 & aromatic2 & aromatic3)
			{
				priority = 7;
				if(debug != null)
					debug.println("Common aromatic ring");
			}
			if(smallSharedRing2 & aromatic1 & aromatic2 & aromatic3)
			{
				priority = 8;
				if(debug != null)
					debug.println("Common aromatic small ring");
			}

			result[0] = wishApproach;
			result[1] = priority;
		}
	
		void saveTorsions()
		{
			if(debug != null)
				debug.printBC("Look for torsion info between " + atomNo + " - fragment # " + fragNo);
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom2 = mol.ctab[atomNo][i];

				boolean good2 = true;
				if(OPT_CP_SKIP_NONPLACED_WISHES)
					if(frag.fcmd[todoAtom2] != fragNo)
						good2 = false;
					
				if(good2)
					if(mol.isHybSP2(todoAtom2) || mol.isHybSP3(todoAtom2))
						for(int j = 0; j < mol.ctab[todoAtom2].length; j++)
						{
							int todoAtom = mol.ctab[todoAtom2][j];
							boolean good = true;
	
							if(OPT_CP_SKIP_NONPLACED_WISHES)
								if(frag.fcmd[todoAtom] != fragNo)
									good = false;
	
							if(good)
								if(mol.isHybSP2(todoAtom) || mol.isHybSP3(todoAtom))
									if(todoAtom != atomNo)
										for(int k = 0; k < mol.ctab[todoAtom].length; k++)
										{
											int targetAtom = mol.ctab[todoAtom][k];
											if(targetAtom != atomNo && targetAtom != todoAtom2)
											{
												if(frag.fcmd[targetAtom] == fragNo)
												{
													WishListItem wish = null;
													int [] atg = new int[2];
													classifyTorsion(atomNo, todoAtom2, todoAtom, targetAtom, atg);
													wish = new WishListItem(atomNo, todoAtom2, todoAtom, targetAtom, frag.fcmd[todoAtom2] == fragNo, frag.fcmd[todoAtom] == fragNo, atg[0]);
													wish.priority = atg[1];
													addWithPriority(wish);
													if(debug != null)
													{
														debug.printB("Wish assigned:");
														wish.printout(debug);
													}
												}	
											}
										}
						}
			}
		}

		void saveParticipantTorsions()
		{
			if(debug != null)
				debug.printBC("Look for participant torsion info between " + atomNo + " - fragment # " + fragNo);
			
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom2 = mol.ctab[atomNo][i];

				if(frag.fcmd[todoAtom2] != fragNo)
					continue;

				for(int j = 0; j < mol.ctab[atomNo].length; j++)
				{
					int todoAtom = mol.ctab[atomNo][j];

					if(frag.fcmd[todoAtom] != fragNo || todoAtom == todoAtom2)
						continue;
	
					for(int k = 0; k < mol.ctab[todoAtom].length; k++)
					{
						int targetAtom = mol.ctab[todoAtom][k];
						if(frag.fcmd[targetAtom] != fragNo || targetAtom == todoAtom2 || targetAtom == atomNo)
							continue;

						WishListItem wish = null;
						int [] atg = new int[2];
						classifyTorsion(todoAtom2, atomNo, todoAtom, targetAtom, atg);
						wish = new WishListItem(todoAtom2, atomNo, todoAtom, targetAtom, atg[0]);
						pwl.add(wish);
						if(debug != null)
						{
							debug.printB("Wish assigned:");
							wish.printout(debug);
						}
					}
				}
			}
		}
	
		public void printout()
		{
			if(debug != null)
			{
				debug.printBC("Wish list");
				for(int i = 0; i < wl.size(); i++) 
					((WishListItem)wl.get(i)).printout(debug);
				
				// pwl may be null, and only this method checks for it.
				if(pwl != null)
				{
					debug.printBC("Participants list");
					for(int i = 0; i < pwl.size(); i++) 
						((WishListItem)pwl.get(i)).printout(debug);
				}
			}
		}

		public int getSize()
		{
			return wl.size();
		}

		public int getPSize()
		{
			return pwl.size();
		}

		/**
		 * Negative indices address pwl: -1 gives pwl item 0 and -2 gives item 1.
		 */
		public WishListItem getWish(int i)
		{
			if(i >= 0)
				return (WishListItem)wl.get(i);
			// pwl: negative indices
			return (WishListItem)pwl.get(-i - 1);
		}

		public WishListItem getPWish(int i)
		{
			return (WishListItem)pwl.get(i);
		}

		public void addWithPriority(WishListItem wish)
		{
			wl.add(wish);
			int lastIdx = wl.size() - 1;

			boolean needFurtherSort = false;
			if(lastIdx > 0)
				needFurtherSort = true;
			
			while(needFurtherSort)
			{
				needFurtherSort = false;
				WishListItem lastFull = getWish(lastIdx);
				WishListItem preLastFull = getWish(lastIdx - 1);
				if(lastFull.type == preLastFull.type)
				{
					if(lastFull.priority > preLastFull.priority)
					{
						WishListItem tmp = lastFull;
						wl.replace(lastIdx, preLastFull);
						wl.replace(lastIdx - 1, tmp);				
						lastIdx--;
						needFurtherSort = lastIdx > 0;
					}
				}
			}
		}
	};
	
	/** 
	 * Growable list that stores its elements in chained blocks of basesize elements.
	 */
	public static class myList
	{
		private Object array[] = null;

		private int items = 0;
		private int basesize = 0;

		/**
		 * block size of the list won't be less than 10
		 * @param minCapacity specify the block size
		 */
		public myList (int minCapacity)
		{
			// Sizes below 10 are raised to 10. Each block gets one extra slot for the link to the
			// next block.
			if (minCapacity < 10) minCapacity = 10;
			basesize = minCapacity;
			array = new Object[basesize + 1];

			for(int i = 0; i < array.length; i++)
				array[i] = null;
		}
		
		/**
		 * remove all of the elements from the list
		 */
		public void empty ()
		{
			// Keeps allocated blocks and their contents. Later adds overwrite from position 0.
			items = 0;
		}
		
		/**
		 * insert new element to the end
		 * @param el the value of new element
		 * @return position number of the new element
		 */
		public int add(Object el)
		{
			Object []array = this.array;
			for(int i = items / basesize; i > 0; i--)
			{
				if(array[basesize] == null)
					array[basesize] = new Object[basesize + 1];
				
				array = (Object [])array[basesize];
			}

			array[items % basesize] = el;
			return items++;
		}
    
		/**
		 * pick element at given position
		 * @param n position number of element
		 * @return element at given position or null
		 */
		public Object get(int n)
		{
			if(n < 0) 
				return null;
		
			Object []array = this.array;
			for(int i = n / basesize; i > 0; i--)
				if(array != null)
					array = (Object[])array[basesize];
			
			return (array != null) ? array[n % basesize]: null;
		}
    
		public void swap(int i, int j)
		{
			Object tmp = get(i);
			replace(i, get(j));
			replace(j, tmp);
		}

		/**
		 * A negative position, or one in an unallocated block, only prints a message and leaves
		 * the list unchanged.
		 */
		public void replace(int n, Object el)
		{
			if(n < 0)
			{
				System.err.println("Replace non existing");
				return;
			}
			
			Object []array = this.array;
			for(int i = n / basesize; i > 0; i--)
				if(array != null)
					array = (Object[])array[basesize];

			if(array != null)
				array[n % basesize] = el;
			else
				System.err.println("Replace non existing");
		}

		public int size()
		{
			return items;
		}

	}
  /**
   * Collects molecule files for one debug page and writes a button that opens them in an MView
   * applet grid.
   */
  public static class MolAppletRecorder
  {
    myList mfilenames;
    myList sels;
    myList labels;
    int items = 0;
    String btnmsg = "";
    String popupmsg = "";

    /**
     * Null messages keep the "" defaults.
     */
    public MolAppletRecorder(String btnmsg, String popup)
    {
      mfilenames = new myList(50);
      sels = new myList(50);
      labels = new myList(50);

      if (btnmsg != null)
        this.btnmsg = btnmsg;

      if (popup != null)
        popupmsg = popup;
    }

    /**
     * Entries without a file name are dropped. Otherwise one value goes to each of the three
     * lists, so they stay parallel and items equals their length. A null selection or label is
     * stored as "".
     */
    public void add(String filename, String sel, String label)
    {
      if (filename != null) {
        mfilenames.add(filename);
        if (sel != null)
          sels.add(sel);
        else
          sels.add("");

        if (label != null)
          labels.add(label);
        else
          labels.add("");

        items++;
      }
    }

    /**
     * Lays out at most 3 columns, rows rounded up, and at most 2 rows visible. For 7 items: r=3,
     * vr=2, c=3, giving a 950x720 window and a 922x642 applet. With no items, c, r and vr are all
     * 0.
     */
    public void placeButtonApplet(debugPrintout debugout)
    {
      int c = 3;
      int r;
      // Ceiling of items/3.
      if (items % c == 0)
        r = items / c;
      else
        r = items / c + 1;

      int vr = 2;
      if (r < vr)
        vr = r;

      if (items < c)
        c = items;

      //-----------------------------------------------------------
      // button to view the applet
      //-----------------------------------------------------------
      String id = getNewStringID();
      String jsname = "NewWindow_" + id;

      debugout.print("<script type=\"text/javascript\">\n");
      debugout.print("<!--\n");
      debugout.print("function " + jsname + "( ){\n");
      debugout.print("    MyExample=window.open(\"" + id + ".html" + "\",\"xname\",\"" +
          "directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," +
          "width=" + (300*c+50) + ",height=" + (300*vr+120) + "\");\n");
      debugout.print("}\n");
      debugout.print("// -->\n");
      debugout.print("</script>\n");

      debugout.print("<FORM>");
      debugout.print("<input type=\"button\" value=\"" + btnmsg + "\" OnClick=\""+jsname + "()\")\">");
      debugout.print("</FORM>");
      //-----------------------------------------------------------

      debugPrintHTML debugouth = new debugPrintHTML("DEBUG/" + id + ".html");

      debugouth.print("<CENTER>"+popupmsg+"</CENTER><BR>");

      debugouth.print("<CENTER><applet CODEBASE=\"../../../..\"" +
          " ARCHIVE=\"marvin.jar\" " +
          "CODE=\"MView\" WIDTH=" + (300*c+22) + " HEIGHT=" + (300*vr+42) + ">\n");

      debugouth.print("<param NAME=\"rows\" VALUE=\"" + r + "\">\n");
      debugouth.print("<param NAME=\"border\" VALUE=\"1\">\n");
      debugouth.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
      debugouth.print("<param NAME=\"cols\" VALUE=\"" + c + "\">\n");
      debugouth.print("<param NAME=\"visibleRows\" VALUE=\"" + vr + "\">\n");
      debugouth.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
      debugouth.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
      debugouth.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
      // custom layout
      debugouth.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
      debugouth.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

      // Cell i takes the i-th file, label and selection from the parallel lists.
      for(int i=0;i<items;i++) {
        String rname = id + "_conf" + i + ".mol";
        String lab = (String)labels.get(i);
        debugouth.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+(String)mfilenames.get(i)+"|"+lab+"\">\n");
        String sel = (String)sels.get(i);
        if (sel != "")
          debugouth.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
      }

      debugouth.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
      debugouth.print("</applet></CENTER>\n");

      debugouth.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
      debugouth.close();

    }
  }

  //**********************************************************************
  public static class CleanParams
    implements Cloneable {

    int OPT_CP_FRAGMULTI_MAX = 50;
    int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
    int OPT_CP_FRAGMULTI_RING = 50;
    int OPT_CP_FRAGMULTI_CHAIN = 20;
    boolean ACCEPT_STEREO_NOK = false;

    /**
     * All fields are primitives, so the copy shares no state with the original.
     */
    public Object clone() {
      try {
        return super.clone();
      }
      catch (Exception ce) {
        return null;
      }
    }

    public void printout(debugPrintout debugout)
    {
      debugout.printB("CleanParams:");
      debugout.println("FRAGMULTI CHAIN: " + OPT_CP_FRAGMULTI_CHAIN);
      debugout.println("FRAGMULTI RING: " + OPT_CP_FRAGMULTI_RING);
      debugout.println("FRAGMULTI RING before close: " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
      debugout.println("Accept stereo NOK: " + ACCEPT_STEREO_NOK);
    }
  }



}
