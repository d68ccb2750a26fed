package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 * Assigns 2D intrinsic angles ring by ring. intang is indexed by two bond indices and kept
 * antisymmetric: every write of x to [a][b] is paired with -x to [b][a]. Atom indices come from
 * molfrag.indexOf, and the bond between two atoms from btab.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    private boolean Debug = false;
    private int partialCleanType = 1;

    MoleculeGraph molfrag; // the reordered structure
    double[][] intang; // intrinsic angles between bonds
    int[] origStereo2; // original stereo information of the bonds
    MolAtom[][] rings; // atoms of each ring in ring order
    BitSet[] ringBitset;
    Vector bridges;
    boolean[] ringForOpt; // true if ring is prepared for optimisation
    boolean[] donerings; // true if ring was already done (intrinsic angles
                         // calculated)
    int[][] ctab;
    int[][] btab;
    int[][] commAt;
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
                    MolAtom[] rings1 = (MolAtom[]) rings[l];
                    MolAtom[] rings2 = (MolAtom[]) rings[m];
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
                    MolAtom[] rings1 = (MolAtom[]) rings[l];
                    MolAtom[] rings2 = (MolAtom[]) rings[m];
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

}
