package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants{

    private boolean Debug = false;

    /**
     * Keeps the low 11 bits of a brid entry as the branch id.
     */
    private static int BRANCH_ID_MASK = 2047;

    MoleculeGraph molfrag;

    double[][] intang;

    int[] origStereo2;
    int[] atomFlags;
    /**
     * ctab[i] lists neighbour atom indices of atom i; btab[i][j] is the bond index between atoms i
     * and j, or -1.
     */
    int[][] ctab;
    int[][] btab;
    boolean[] ringForOpt;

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

    MolAtom[][] rings;
    BitSet[] ringBitset;

    int[] allringbonds;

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

    Aromata aromata = new Aromata();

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
            // checks below judge the outcome.
            decreaseChainBondLength(  m, 100, atoma, atomb, clist, atomFlags);
        }

        if (!reslt)
            reslt = checkBondCross(m);
        if (!reslt && rings.length > 0 && rings[rings.length-1].length > 7)
            reslt = true;
        if (!reslt)
            reslt = checkBondLength();
        if (!reslt)
            reslt = checkRingRadial();
        // selectRingAtom only appends to these lists, so they are emptied here before the next
        // call.
        startPoints.removeAllElements();
        brokenEdges.removeAllElements();
        return reslt;
    }

    Vector allRbond;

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

    Vector startPoints;
    Vector brokenEdges;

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
}
