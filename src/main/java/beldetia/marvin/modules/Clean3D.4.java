package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule implements CallbackIface {

/**
 * Defaults for the old one-letter options; processOldOptionString changes them.
 */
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

// //////////////////////////
// Developer parameters
//

boolean DreidingAfterClean = false;
boolean JustDreiding = false;

/** The debug options (b, d, D, e) are ignored when this is true.
 */
public static boolean disableDevelFeatures = false;

// End of dev. param
// ///////////

debugPrintout debug = new debugPrintout();

boolean OPT_DREIDING = false;
boolean OPT_DREIDING_MINKOWSKI = false;
boolean DOCLEANFORNON3D = false;
boolean MERGETOBUILDMOL = false;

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
                MolAtom atom = (MolAtom) ((MoleculeGraph) fragments[fI])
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
                atom = (MolAtom) ((MoleculeGraph) fragments[fI]).getAtom(atomI);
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
                atom = (MolAtom) mol.getAtom(atomI);
                centerX[fI] += atom.getX();
                centerY[fI] += atom.getY();
                centerZ[fI] += atom.getZ();
            }
            centerX[fI] = (atomsN > 0) ? (centerX[fI] / atomsN) : (centerX[fI]);
            centerY[fI] = (atomsN > 0) ? (centerY[fI] / atomsN) : (centerY[fI]);
            centerZ[fI] = (atomsN > 0) ? (centerZ[fI] / atomsN) : (centerZ[fI]);
            for (int atomI = 0; atomI < atomsN; atomI++) {
                atom = (MolAtom) mol.getAtom(atomI);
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
                            atom = (MolAtom) mol.getAtom(atomI);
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

}
