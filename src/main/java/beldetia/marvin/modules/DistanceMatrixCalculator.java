package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.BitSet;

/**
 * The input of the old 3D builder (Clean3D option c1): the wished squared distances of the atom
 * pairs that a bond, a bond angle or a torsion ties together, and the stereo the result must keep.
 */
class DistanceMatrixCalculator {

    /** Pair flags, as Opt3D weighs them: 0 is a pair with no wish. */
    static final int F_BOND = 1;
    static final int F_ANGLE = 2;
    static final int F_PLANAR_TORSION = 3;
    static final int F_TORSION = 4;

    /**
     * Copies the parity of each atom (0, ODD or EVEN) into bits 0x70 of its flags, where the old
     * builder compares it with the parity of the coordinates it made.
     */
    static void parityToAtomFlags(SelectionMolecule m, Clean3D.debugPrintout debug) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Only bits 0x70 of the parity are kept, both for the flags and for the debug test.
            int parity = m.getParity(i) & 0x70;
            m.getAtom(i).setFlags(parity, 0x70);
            if (parity != 0) {
                debug.println("Atom " + i + " parity " + parity);
            }
        }
    }

    /**
     * For each atom, the atoms that a stereo double bond makes cis to it.
     */
    static BitSet[] getInitialCisPairs(SelectionMolecule m, Clean3D.debugPrintout debug) {
        int n = m.getAtomCount();
        BitSet[] cis = new BitSet[n];
        for (int i = 0; i < n; i++) {
            // Every atom gets a set, empty if no cis relation touches it.
            cis[i] = new BitSet(n);
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            if (bond.getType() != MolBond.DOUBLE) {
                continue;
            }
            MolAtom x = bond.getAtom1();
            MolAtom y = bond.getAtom2();
            for (int i = 0; i < x.getBondCount(); i++) {
                MolAtom p = x.getBond(i).getOtherAtom(x);
                // p != y and q != x skip the double bond's own ends. The mask accepts CIS only
                // when TRANS is not also set.
                for (int j = 0; j < y.getBondCount() && p != y; j++) {
                    MolAtom q = y.getBond(j).getOtherAtom(y);
                    if (q != x && (m.getStereo2(bond, p, q) & (StereoConstants.CIS | StereoConstants.TRANS)) == StereoConstants.CIS) {
                        int ip = m.indexOf(p);
                        int iq = m.indexOf(q);
                        // Recorded both ways, so lookups need not order the pair.
                        cis[ip].set(iq);
                        cis[iq].set(ip);
                        debug.println("Cis pair " + ip + " " + iq);
                    }
                }
            }
        }
        return cis;
    }

    /**
     * Fills the upper triangles M[0] (wished squared distances) and M[1] (pair flags): row a
     * holds the pairs a-b, b &gt; a, at b-a-1. Bonds get their desired length, bond angles their
     * ideal value by hybridization and ring size, torsions 0 or 180 degrees across double and
     * aromatic bonds (0 for the cis pairs given, and in rings), 60 degrees in rings of six or more
     * and 180 elsewhere. cistrans[a] receives the atoms that have a wished distance to a.
     */
    static void distanceMatrix(double[][][] M, BitSet[] cis, BitSet[] cistrans,
            SelectionMolecule m, Clean3D.debugPrintout debug) {
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        int[][] rings = m.getSSSR();
        for (int i = 0; i < n; i++) {
            cistrans[i] = new BitSet(n);
        }
        double[] len = new double[m.getBondCount()];
        for (int b = 0; b < len.length; b++) {
            MolBond bond = m.getBond(b);
            len[b] = m.getDesiredLength(bond);
            // Bonds go in first with the lowest flag, so angle and torsion wishes for the same
            // pair never replace them.
            put(M, cistrans, m.indexOf(bond.getAtom1()), m.indexOf(bond.getAtom2()), len[b] * len[b], F_BOND);
        }
        for (int j = 0; j < n; j++) {
            for (int x = 0; x < ctab[j].length; x++) {
                for (int y = x + 1; y < ctab[j].length; y++) {
                    int i = ctab[j][x];
                    int k = ctab[j][y];
                    // len is indexed by bond, so btab[i][j] gives the index of the bond i-j.
                    double l1 = len[btab[i][j]];
                    double l2 = len[btab[j][k]];
                    double f = Math.toRadians(angle(m, ctab, rings, i, j, k));
                    // Law of cosines. Two bonds of 1.5 at 109.47 degrees give 2.25 + 2.25 + 1.5 =
                    // 6.0, a 1-3 distance of about 2.45.
                    put(M, cistrans, i, k, l1 * l1 + l2 * l2 - 2 * l1 * l2 * Math.cos(f), F_ANGLE);
                }
            }
        }
        for (int b = 0; b < len.length; b++) {
            MolBond bond = m.getBond(b);
            int j = m.indexOf(bond.getAtom1());
            int k = m.indexOf(bond.getAtom2());
            int type = bond.getType();
            boolean planar = type == MolBond.DOUBLE || type == MolBond.AROMATIC;
            for (int x = 0; x < ctab[j].length; x++) {
                int i = ctab[j][x];
                // i != k skips the central bond itself. l == i below skips three-membered rings,
                // where the 1-4 pair is really 1-3.
                for (int y = 0; y < ctab[k].length && i != k; y++) {
                    int l = ctab[k][y];
                    if (l == j || l == i) {
                        continue;
                    }
                    int ring = ringSize(rings, i, j, k, l);
                    double phi;
                    if (planar) {
                        phi = (cis[i].get(l) || ring > 0) ? 0 : 180;
                    } else if (ring > 0) {
                        // Rings of up to five atoms get 0 degrees and larger rings 60.
                        phi = (ring <= 5) ? 0 : 60;
                    } else {
                        phi = 180;
                    }
                    double d = Clean3D.WishListItem.calcTorsion14MD(len[btab[i][j]], len[b],
                            len[btab[k][l]], angle(m, ctab, rings, i, j, k),
                            angle(m, ctab, rings, j, k, l), phi);
                    // Angle wishes are already in, so a pair that is also 1-3 keeps its angle
                    // wish, since it has the lower flag.
                    put(M, cistrans, i, l, d * d, planar ? F_PLANAR_TORSION : F_TORSION);
                }
            }
        }
        if (debug.willPrint) {
            debug.incLevel("Wished squared distances");
            debug.printMatrix(M[0]);
            debug.decLevel();
        }
    }

    /**
     * Sets the wish of the pair a-b unless a closer relation (a lower flag) has set it.
     */
    private static void put(double[][][] M, BitSet[] cistrans, int a, int b, double d2, int flag) {
        // Only the upper triangle is stored, at row a, column b-a-1. For example, pair (5,2) goes
        // to [2][2].
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        double old = M[1][a][b - a - 1];
        // A lower flag wins. With equal flags the first value stays, and 0 marks an empty cell.
        if (old != 0 && old <= flag) {
            return;
        }
        M[0][a][b - a - 1] = d2;
        M[1][a][b - a - 1] = flag;
        cistrans[a].set(b);
        cistrans[b].set(a);
    }

    /**
     * The ideal angle i-j-k in degrees: 60, 90 and 108 in rings of three to five atoms, else 180,
     * 120 or 109.47 by the hybridization of j (sp, sp2, sp3), 90 around atoms with more than four
     * neighbours.
     */
    private static double angle(SelectionMolecule m, int[][] ctab, int[][] rings, int i, int j, int k) {
        int ring = ringSize(rings, i, j, k, -1);
        if (ring > 0 && ring <= 5) {
            // Interior angle of a regular polygon: 3 gives 60, 4 gives 90, 5 gives 108.
            return 180.0 * (ring - 2) / ring;
        }
        // Over four neighbours the hybridization values do not apply, so 90 is used.
        if (ctab[j].length > 4) {
            return 90;
        }
        switch (m.getAtom(j).getHybridizationState()) {
        case 2:
            return 180;
        case 3:
            return 120;
        default:
            return 109.47;
        }
    }

    /**
     * The size of the smallest ring holding the atoms given (l may be -1), 0 if none does.
     */
    private static int ringSize(int[][] rings, int i, int j, int k, int l) {
        int best = 0;
        for (int r = 0; r < rings.length; r++) {
            int found = 0;
            for (int a = 0; a < rings[r].length; a++) {
                int x = rings[r][a];
                if (x == i || x == j || x == k || x == l) {
                    found++;
                }
            }
            // With l = -1, three atoms must be found, else four. Only membership is checked, not
            // adjacency in the ring. The smallest qualifying ring wins.
            if (found == (l < 0 ? 3 : 4) && (best == 0 || rings[r].length < best)) {
                best = rings[r].length;
            }
        }
        return best;
    }
}
