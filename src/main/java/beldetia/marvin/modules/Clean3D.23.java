package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

    public static int OPT_UI_PROGRESSWINDOW = 1;

    /**
     * Shared by all instances. getBangl prints debug output only when this is set and
     * doExtensiveDebug is on.
     */
    public static Tracer cltracer = null;

    public static class myMolecule implements Opt3D.MolCT {
        public SelectionMolecule originalM = null;

        public int a = 0;
        public int[] anum = null;
        public int[] atomFlag = null;
        public double[][] coord = (double[][]) null;
        public int[] grinv = null;
        public int b = 0;
        public int[] bdesc = null;
        public int[][] bat = (int[][]) null;
        public int[][] ctab = (int[][]) null;
        public int[][] blist = (int[][]) null;
        public int[][] bonds = (int[][]) null;

        public double[][] forcedAngleValue = (double[][]) null;
        public int[][] forcedAngleA0 = (int[][]) null;
        public int[][] forcedAngleA2 = (int[][]) null;

        public int[][] SSSR = (int[][]) null;
        public int[] ringflags = null;
        public int[] rings = null;
        public int[][] atomToRing = (int[][]) null;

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

        int[] atomProjection = null;
        StereoCriteriaList stereo = null;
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

    }

}
