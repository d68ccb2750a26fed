package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

    /**
     * Builds an atom placement sequence as linked commands: one seed pair, then one atom per
     * command, ordered layer by layer outward from a start atom.
     */
    public static class FuseCommandSequence {

    public myMolecule mol = null;

    // Command fields
    public int FW_Ref[] = null;

    // Command operands
    public int ATOM_Ref[] = null;
    public int setNo[] = null;

    // Commands
    public int cmds = 0;
    /**
     * Per-command arrays, indexed by command number 0..cmds-1.
     */
    public int OP_Type[] = null;
    public int OP1_Ref[] = null;
    public int OP2_Ref[] = null;
    public int OP_Flags[] = null;
    public int OP_Desc[] = null; // 1: first, 2: last, 3: both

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
    }
}
