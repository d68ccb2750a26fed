package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

/**
 * The public static option fields below are shared by every Clean3D instance. Changing one affects
 * all cleans and every help text built afterwards.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    /**
     * Only strategy 4 sets this flag to true, and nothing in this class resets it. Once set on an
     * instance, it stays set for later calls.
     */
    boolean OPT_fillMolWithConformers = false;
    /**
     * This is static and not final, so the value printed by the help message is whatever value it
     * currently holds.
     */
    static double OPT_CP_MINMET = 2.0;
    public static double OPT_CP_EPS = 0.0001;
    public static boolean OPT_CP_ONETORSION = true;
    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
    /**
     * Entry i pairs with OPT_LIMITS_NAMES[i]. Both arrays must keep the same length and order,
     * because the help loops index this array by the names' length.
     */
    public static final double[] OPT_LIMITS_VALUES = {0.01, 0.001, 0.0001, 1e-05};
    /**
     * Each name is padded to 11 characters so that the limit columns line up in the help text.
     */
    public static final String[] OPT_LIMITS_NAMES = {"very loose ", "normal     ", "strict     ", "very strict"};
    /**
     * The OPT_LIMITS_* values are indices into OPT_LIMITS_VALUES and OPT_LIMITS_NAMES, valid from
     * 0 to 3. The default of 1 selects "normal", a limit of 0.001.
     */
    public static int OPT_LIMITS_DEFAULT = 1;
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_FINALOPT = 1;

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
}
