package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Module entry point. modfunc parses the option string, sets up progress and cancellation, runs
 * the chosen cleaner, then optionally adds hydrogens, optimizes and computes the Dreiding energy.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

    debugPrintout debug = new debugPrintout();
    public static debugPrintout debug_legacy = null;

    boolean debugInitiated = false;


    public static Tracer cltracer = null;
    public static debugPrintout cldebug = null;



    public static int postep = 0;
    public static ProgressObserver po = null;
    public static ProgressTool.ExtendedCanceller cleanCanceller = null;
    /**
     * Milliseconds; 0 means no deadline.
     */
    public static long OPT_timelimit = 0;
    public static boolean OPT_timelimit_given = false;

    // set when the user cancels through the progress observer
    public static final BooleanBuffer pocancelled = new BooleanBuffer();
    Molecule orig;
    Molecule orig_clone = null;
    MoleculeGraph ORIG;


    public static boolean disableDevelFeatures = false;


    boolean OPT_fillMolWithConformers = false;

    boolean OPT_hydrogenize = false;
    boolean OPT_prehydrogenize = false;
    boolean OPT_storetimestamps = false;
    public static Stopper OPT_stoppper_equivalences = null;

    int OPT_cleanerToUse = 0;
    int OPT_clean3Dmolecules = 0;
    int OPT_optimization = 0;
    boolean OPT_CALCENERGY = false;
    boolean OPT_STOREENERGY = false;

    static double OPT_CP_MINMET = 2.0;
    public static double OPT_CP_EPS = .0001;
    public static boolean OPT_CP_ONETORSION = true;

    public static int OPT_UI_PROGRESSWINDOW = 1;
    public static boolean OPT_UI_NOCHOOSERDIALOG = true;


    boolean OPT_DEBUG_SKIPBUILD = false;

    boolean OPT_DEBUG_BUILDPARAMLOG = false;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";

    boolean OPT_DEBUG_WRITEFINALS = false;
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";

    String OPT_DEBUG_SAMESUFFIX = null;
    String OPT_DEBUG_EXPORTFAILED = "smiles"; // null disables export

    /**
     * Optimization tolerances selected by the OPT_LIMITS_* indices; the names are padded to equal
     * width.
     */
    public static final double[] OPT_LIMITS_VALUES = new double[]{
            0.01, 0.001, 0.0001, 0.00001};
    public static final String[] OPT_LIMITS_NAMES = new String[]{
            "very loose ", "normal     ", "strict     ", "very strict"};
    /**
     * Indices into OPT_LIMITS_VALUES; 1 selects 0.001.
     */
    public static int OPT_LIMITS_DEFAULT = 1;
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_FINALOPT = 1;

    /**
     * Accumulating stopwatch. T_d sums finished intervals and T_0 marks the start of the running
     * one. Starting a running stopper or stopping a stopped one changes nothing, so run 2 s, stop,
     * run 3 s gives a laptime of 5000 ms.
     */
    public static class Stopper {
        long T_0 = 0;
        long T_d = 0;
        boolean stopped = true;
        public void start() {
            if (stopped) {
                T_0 = System.currentTimeMillis();
                stopped = false;
            }
        }

        public Stopper() {
            start();
        }

        /**
         * With false the stopper is created stopped with zero time.
         */
        public Stopper(boolean start_) {
            if (start_) {
                start();
            }
        }

        /**
         * Includes the running interval without stopping the stopper.
         */
        public long laptime() {
            if (stopped) {
                return T_d;
            } else {
                return T_d + (System.currentTimeMillis() - T_0);
            }
        }

        public long stop() {
            if (!stopped) {
                stopped = true;
                T_d += (System.currentTimeMillis() - T_0);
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


}
