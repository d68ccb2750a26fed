/*
 * Partitions the atoms of a molecule graph into equivalence classes and writes one class index per
 * atom into a caller's rank array. Each atom first gets a packed 64-bit invariant built from local
 * properties: fragment size, degree, bond orders, element, charge, hydrogens, isotope, atom map
 * and, optionally, chirality. genRanks turns these invariants into ordered classes, and makeRanks
 * refines the classes by neighbour ranks until nothing splits. The stereo path repeats that
 * refinement, feeding back parity and double-bond configuration through the stereo and
 * calculatedChirality fields, which modfunc resets on each call. When plain hydrogens are ignored,
 * they are left out with rank -1.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.Arrays;

public class GraphInvariants extends MarvinModule implements StereoConstants {

    /**
     * Smallest known mass number for atomic numbers 0 to 109. Isotope labels are stored as their
     * offset from this minimum in the 6-bit isotope field.
     */
    private static final int[] MIN_MASSNO = new int[110];

    static {
        MIN_MASSNO[0] = 0;
        for (int i = 1; i < MIN_MASSNO.length; ++i) {
            // smallest mass number known for the element
            int mn = i;
            // The search starts at the atomic number, because a nucleus has at least as many
            // nucleons as protons. It stops at the first mass number for which isotopeType reports
            // a nonzero value.
            while (MolAtom.isotopeType(i, mn) == 0) {
                mn++;
            }
            MIN_MASSNO[i] = mn;
        }
    }

    /**
     * Per-atom stereo state for the stereo path. 0 means none; 1 or 2 means a possible stereo
     * centre or double-bond end; 11 or 12 means one whose neighbours all differ in rank. The value
     * % 10 gives the kind. The array is built lazily by consideringStereoMakesSense and cleared at
     * the end of makeStereoRanks.
     */
    private int[] stereo = null;

    private static final int NO_STEREO = 0;

    private static final int STEREO_PAR = 11;
    private static final int STEREO_DBS = 12;

    private static final int POSSIBLE_STEREO_PAR = 1;
    private static final int POSSIBLE_STEREO_DBS = 2;

    /**
     * Set from bit 1 of an Integer option. When true, plain hydrogens get invariant -1 and rank -1
     * and no longer count toward their neighbour's degree.
     */
    private boolean isNoHydro = false;

    /**
     * Cache of getChirality results per atom, reset by modfunc; 0 means not yet computed.
     */
    private int[] calculatedChirality = null;


    /**
     * Expects an Object[] holding the molecule graph, the int[] that receives one rank per atom,
     * and an optional option; returns the number of rank classes as an Integer. The option may be
     * "s", or an Integer with bit 2 for stereo ranks, bit 1 to ignore plain hydrogens and bit 4 to
     * add chirality, or a Boolean for chirality alone. The string "clone" yields a fresh instance,
     * and any other input gives null.
     */
    public Object modfunc(Object arg) {
        if (arg instanceof Object[]) {
            Object[] args = (Object[]) arg;

            MoleculeGraph mol = (MoleculeGraph) args[0];
            // ranks is result and input
            int[] ranks = (int[]) args[1];
            // These fields survive from earlier calls on the same instance, so they are reset
            // here.
            isNoHydro = false;
            calculatedChirality = null;
            long[] invars = null;

            // With only the molecule and the rank array, chirality and hydrogen options stay off.
            if (args.length == 2) {
                invars = makeInitial(mol, isNoHydro);
            }
            else {
                boolean cons_chiral = false;
                if (args[2] instanceof String && args[2].equals("s")) {
                    return makeStereoRanks(ranks, mol);
                }
                if (args[2] instanceof Integer) {
                    int a0 = ((Integer) args[2]).intValue();
                    // Bit 1 is read before bit 2, so a stereo request with both bits set still
                    // ignores plain hydrogens. The "s" form always keeps isNoHydro false.
                    if ((a0 & 1) != 0)
                        isNoHydro = true;
                    if ((a0 & 2) != 0)
                        return makeStereoRanks(ranks, mol);
                    if ((a0 & 4) != 0)
                        cons_chiral = true;
                }
                else if (args[2] instanceof Boolean)
                    cons_chiral = ((Boolean) args[2]).booleanValue();

                invars = makeInitial(mol, cons_chiral, isNoHydro);
            }

            // makeRanks overwrites invars while working and fills ranks; its return value is the
            // class count.
            int ncomp = makeRanks(mol.getCtab(), invars, ranks, isNoHydro);
            return new Integer(ncomp);
        }
        else if (arg.equals("clone"))
            return new GraphInvariants();
        return null;
    }


    /**
     * Refines plain ranks with stereo until the class count stops changing or no two stereo
     * candidates share a rank. Each round rebuilds invariants as rank * 100 + stereoAdjustment,
     * which is 0 to 4, so the old order wins and stereo only splits ties. For example, rank 3 with
     * adjustment 2 becomes 302 and sorts below rank 4's 400.
     */
    private Integer makeStereoRanks(int[] ranks, MoleculeGraph mol) {
        int nranks_old = 0;
        long[] invars = makeInitial(mol, isNoHydro);
        int nranks = makeRanks(mol.getCtab(), invars, ranks, isNoHydro);
        // nranks_old starts at 0, so the first round runs whenever any atom is ranked.
        // consideringStereoMakesSense also builds the stereo array that the next two steps read,
        // and the short-circuit skips it once the count is stable.
        while (nranks_old != nranks && consideringStereoMakesSense(mol, ranks)) {
            updateStereoWithNewGrinv(mol, ranks);
            nranks_old = nranks;
            for (int i = 0; i < mol.getAtomCount(); ++i)
                if (ranks[i] != -1)
                    invars[i] = ranks[i] * 100
                            + stereoAdjustment(mol, i);

            nranks = makeRanks(mol.getCtab(), invars, ranks, isNoHydro);
        }
        stereo = null;
        return new Integer(nranks);
    }


    /**
     * Promotes possible stereo atoms to confirmed once refinement has given all their neighbours
     * distinct ranks; atoms already confirmed are left as they are.
     */
    private void updateStereoWithNewGrinv(MoleculeGraph g, int[] ranks) {
        for (int i = 0; i < stereo.length; i++) {
            if (stereo[i] == POSSIBLE_STEREO_DBS) {
                if (hasDiffGrinvNeighbors(g, i, ranks))
                    stereo[i] = STEREO_DBS;
            }
            else if (stereo[i] == POSSIBLE_STEREO_PAR) {
                if (hasDiffGrinvNeighbors(g, i, ranks))
                    stereo[i] = STEREO_PAR;
            }
        }
    }


    /**
     * Gives the stereo tie-breaker for atom i. It is 0 for unconfirmed atoms, 1 or 2 for the
     * chirality codes 256 and 128 of a confirmed centre, and 3 or 4 for the stereo2 codes 32 and
     * 64 of a confirmed double-bond end. A ring double bond demotes the atom to NO_STEREO, which
     * also drops it from later rounds.
     */
    private int stereoAdjustment(MoleculeGraph g, int i) {
        if (stereo[i] < 10) {
            return 0;
        }
        if (stereo[i] == STEREO_PAR) {
            int chi = getChirality(g, i);

            if (chi == 256) {
                return 1;
            }
            if (chi == 128) {
                return 2;
            }
        }
        else if (stereo[i] == STEREO_DBS) {
            int nbrs[] = g.getCtab()[i];
            for (int j = 0; j < nbrs.length; j++) {
                int k = nbrs[j];
                int tmp = g.getBtab()[i][k];
                MolBond b0 = g.getBond(tmp);

                // The first double bond that is in a ring or carries code 32 or 64 decides the
                // result. Any other double bond falls through to the next neighbour.
                if (b0.getType() == 2) {
                    if (g.isRingBond(tmp)) {
                        stereo[i] = NO_STEREO;
                        return 0;
                    }
                    int s2 = g.getStereo2(b0);
                    if (s2 == 32) {
                        return 3;
                    }
                    else if (s2 == 64) {
                        return 4;
                    }
                }
            }
        }

        return 0;
    }


    /**
     * Memoizes getLocalChirality per atom and passes it the cache array itself. Code 48 is never
     * cached, so it is computed again on every request.
     */
    private int getChirality(MoleculeGraph g, int i) {
        if (calculatedChirality == null)
            calculatedChirality = new int[g.getAtomCount()];
        if (calculatedChirality[i] != 0)
            return calculatedChirality[i];

        int chi = g.getLocalChirality(i, calculatedChirality);

        if (chi != 48)
            calculatedChirality[i] = chi;

        return chi;
    }


    /**
     * Returns true once it finds two stereo candidates, possible or confirmed, that share a rank,
     * since only then could stereo separate them. If either atom of such a pair is a possible
     * double-bond end whose double bond is in a ring, that atom is cleared instead and the scan
     * goes on.
     */
    private boolean consideringStereoMakesSense(MoleculeGraph g, int[] ranks) {
        int n = g.getAtomCount();
        if (stereo == null)
            stereo = findStereoAtoms(n, g, ranks);

        for (int i = 0; i < n; i++) {
            if (stereo[i] > 0)
                for (int j = i + 1; j < n; j++) {
                    if (stereo[j] > 0 && ranks[i] == ranks[j]) {

                        // Once atom i is cleared it is no longer a candidate, so the scan over its
                        // partners stops.
                        if (stereo[i] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(g, i)) {
                            stereo[i] = NO_STEREO;
                            break;
                        }
                        else if (stereo[j] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(g, j)) {
                            stereo[j] = NO_STEREO;
                        }
                        else {
                            return true;
                        }

                    }
                }

        }
        return false;
    }


    /**
     * Decides from the first double bond found among atom i's bonds: true only if that bond is a
     * ring bond. An atom with no double bond gives false.
     */
    private boolean isRingDoubleAtom(MoleculeGraph g, int i) {
        int[][] btab = g.getBtab();
        int[] nbrs = g.getCtab()[i];
        for (int j = 0; j < nbrs.length; j++) {
            int k = btab[nbrs[j]][i];
            MolBond b = g.getBond(k);
            if (b.getType() == 2) {
                if (g.isRingBond(k)) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Seeds the stereo state. Ranked atoms with local parity 32 or 16 become centres. Both ends of
     * a double bond become double-bond ends when its calcStereo2 is neither 0 nor 96 and
     * getStereo2 on its CT atoms gives 32 or 64. A mark is confirmed at once when
     * hasDiffGrinvNeighbors already holds, for both ends in the bond case; otherwise it is
     * possible. Double-bond marking runs second and overwrites a centre mark on the same atom.
     */
    private int[] findStereoAtoms(int n, MoleculeGraph g, int[] ranks) {
        int[] stereo = new int[n];

        // detect chirality
        for (int i = 0; i < n; i++) {
            if (ranks[i] != -1) {
                int parity = g.getLocalParity(i);
                if (parity == 32 || parity == 16) {
                    if (hasDiffGrinvNeighbors(g, i, ranks)) {
                        stereo[i] = STEREO_PAR;
                    }
                    else {
                        stereo[i] = POSSIBLE_STEREO_PAR;
                    }
                }
            }
        }
        // detect cistrans
        int m = g.getBondCount();
        for (int l = 0; l < m; l++) {
            MolBond b = g.getBond(l);
            if (b.getType() == 2) {
                int c = b.calcStereo2();
                if (c != 96 && c != 0) {
                    int c_dbs = g.getStereo2(
                            b,
                            b.getCTAtom1(),
                            b.getCTAtom4());

                    if (c_dbs == 64 || c_dbs == 32) {
                        if (hasDiffGrinvNeighbors(g, g.indexOf(b.getAtom1()), ranks)
                                && hasDiffGrinvNeighbors(g, g.indexOf(b.getAtom2()), ranks)) {
                            stereo[g.indexOf(b.getAtom1())] = STEREO_DBS;
                            stereo[g.indexOf(b.getAtom2())] = STEREO_DBS;
                        }
                        else {
                            stereo[g.indexOf(b.getAtom1())] = POSSIBLE_STEREO_DBS;
                            // Both atoms are kept as possible until later passes separate their neighbours.
                            stereo[g.indexOf(b.getAtom2())] = POSSIBLE_STEREO_DBS;
                        }
                    }
                }
            }
        }

        return stereo;
    }


    /**
     * True when no two neighbours of atom i share a rank, so an atom with zero or one neighbour
     * always passes. Two ignored hydrogens, both ranked -1, count as equal and make the result
     * false.
     */
    private boolean hasDiffGrinvNeighbors(MoleculeGraph g, int i, int[] ranks) {
        int[] nbrs = g.getCtab()[i];
        for (int j = 0; j < nbrs.length; j++) {
            int ii = nbrs[j];
            for (int p = j + 1; p < nbrs.length; p++) {
                int kk = nbrs[p];
                if (ranks[ii] == ranks[kk]) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Computes the initial invariants on the graph union. Chirality bits are added only when
     * requested, getGrinvCC is nonzero, the union is not a SelectionMolecule, and isMultiChiral is
     * true after adjustMultiChiralFlag.
     */
    public static long[] makeInitial(MoleculeGraph mol, boolean cons_chiral, boolean isNoHydro) {
        MoleculeGraph mg = mol.getGraphUnion();
        long[] invars = getInitialInvariants(mg, isNoHydro);
        if (cons_chiral && mg.getGrinvCC() != 0 && !(mg instanceof SelectionMolecule)) {
        	mg.adjustMultiChiralFlag();
        	if (mg.isMultiChiral()) {
        		invars = addChiralityToGraphInvariants(invars, mg, isNoHydro);
        	}
        }
        return invars;
    }

    public static long[] makeInitial(MoleculeGraph mol, boolean isNoHydro) {
        return makeInitial(mol, false, isNoHydro);
    }

    /**
     * Packs per-atom properties into one long, stored at the atom's index in the graph union. The
     * layout is: bits 0-5 isotope offset, 6-9 hydrogen count, 10-13 charge, 14-21 element, 22-25
     * bond-weight sum, 26-28 degree, from 29 fragment size, and from 45 atom map. Ranking by the
     * whole value compares the higher fields first. Neighbours and fragment size come from each
     * fragment's own tables.
     */
    public static long[] getInitialInvariants(MoleculeGraph m0, boolean isNoHydro) {
        MoleculeGraph mg = m0.getGraphUnion();
        CGraph[] frags = mg.findFrags(SelectionMolecule.class);
        MoleculeGraph mg2 = null;
        long[] invars = new long[mg.getAtomCount()];
        for (int j = 0; j < frags.length; j++) {
            mg2 = (SelectionMolecule) frags[j];
            int[][] ctab = mg2.getCtab();
            int[][] btab = mg2.getBtab();
            int l = ctab.length;
            long[] cinvars = new long[l];
            for (int i = 0; i < l; i++) {
                int[] nbrs = ctab[i];
                int[] btabi = btab[i];
                MolAtom ma = mg2.getAtom(i);



                if (isNoHydro && isPlainH(ma)) {
                    // ignore plain hydrogen
                    cinvars[i] = -1;
                    // Stored as -1 in the union array, which genRanks treats as an atom to skip.
                    invars[mg.indexOf(ma)] = cinvars[i];
                }
                else {
                    // fragment size
                    cinvars[i] |= ((long) l << 29);
                    int degree = nbrs.length < 7 ? nbrs.length : 7;
                    int sum_bond = 0;

                    for (int j0 = 0; j0 < nbrs.length; j0++) {
                        MolAtom ma0 = mg2.getAtom(nbrs[j0]);
                        // Bonds to hydrogens add no weight. With isNoHydro, a plain hydrogen
                        // neighbour also lowers the degree, which was already capped at 7.
                        if (ma0.getAtno() != 1) {
                            int bt = mg2.getBond(btabi[nbrs[j0]]).getType();
                            // The weight doubles the bond order so aromatic type 4 fits between
                            // single and double: single 2, aromatic 3, double 4, triple 6, other
                            // types 0. A carbonyl carbon with one C–C single bond sums 4 + 2 = 6.
                            // The 4-bit mask wraps larger sums, so 16 becomes 0.
                            sum_bond += ((bt == 4) ? 3 : (bt <= 3) ? 2 * bt : 0);
                        }
                        else if (isNoHydro && isPlainH(ma0)) {
                            --degree;
                        }
                    }
                    cinvars[i] |= ((long) (sum_bond & 0xf) << 22);

                    // degree
                    cinvars[i] |= ((long) degree << 26);

                    int atno = ma.getAtno();
                    if (atno == 115) {
                        // R-group atoms (atno 115) are keyed by their R-group number from 127 up,
                        // so different R-groups rank apart; only the low 8 bits are kept.
                        atno = 127 + ma.getRgroup();
                    }
                    cinvars[i] |= ((long) (atno & 0xff) << 14);

                    int charge = ma.getCharge();
                    if (charge < -7) {
                        charge = -7;
                    }
                    else if (charge > 7) {
                        charge = 7;
                    }
                    // Charge is clamped to -7..7 and stored as sign and magnitude: +3 is 3, -3 is
                    // 8 + 3 = 11, and -7 is 15.
                    cinvars[i] |= ((long) ((charge < 0 ? 8 - charge : charge) & 0xf) << 10);

                    int H_no = ma.getImplicitHcount() + ma.getExplicitHcount();
                    // Implicit and explicit hydrogens are summed and capped at 15 to fit 4 bits.
                    cinvars[i] |= ((long) ((H_no < 15 ? H_no : 15) << 6));

                    int mn = ma.getMassno();
                    if (mn != 0) {
                        int atno1 = ma.getAtno();
                        // Elements past the table use entry 0, so their raw mass number is stored;
                        // only the low 6 bits are kept.
                        mn -= MIN_MASSNO[(atno1 < MIN_MASSNO.length) ? atno1 : 0];
                        cinvars[i] |= ((long) (mn & 0x3f));
                    }

                    int am = ma.getAtomMap();
                    if (am > 0) {
                        // Only positive atom maps are added. They sit above every other field
                        // except chirality, so they dominate the lower fields when ranking.
                        cinvars[i] |= ((long) am << 45);
                    }

                    invars[mg.indexOf(ma)] = cinvars[i];

                }
            }
        }
        return invars;
    }



    private static boolean isPlainH(MolAtom ma) {
        // return true if it is simple H atom without specification of isotope
        return ma.getAtno() == 1 && ma.getMassno() == 0;
    }


    /**
     * Refines ranks by neighbours until they are stable and returns the class count. It starts
     * from genRanks over invars, which consumes every value it ranks by setting it to -1. Each
     * round replaces a ranked atom's value with the product of primes indexed by its ranked
     * neighbours' ranks, which identifies the multiset of those ranks. Neighbours ranked 0, 0 and
     * 2 give 2 * 2 * 5 = 20; neighbours ranked 1 and 1 give 3 * 3 = 9. Atoms ranked -1 get no new
     * rank and add no factor.
     */
    public static int makeRanks(int[][] ctab, long[] invars, int[] ranks, boolean isNoHydro) {
        int l = ctab.length;
        long[] prime_arr = getPrimeNumbers(l);
        long[] rable_invars = invars;
        int[] oranks = ranks;
        int ncomp = genRanks(rable_invars, oranks, isNoHydro, l);

        int[] nranks = new int[l];

        while (true) {
            // mulitply
            for (int i = 0; i < l; i++) {
                if (oranks[i] != -1) {
                    int[] nbrs = ctab[i];
                    long value = 1;
                    for (int j = 0, l1 = nbrs.length; j < l1; j++) {
                        int n = nbrs[j];
                        if (oranks[n] != -1)
                            value *= prime_arr[oranks[n]];
                    }
                    rable_invars[i] = value;
                }
            }
            // classify again
            Arrays.fill(nranks, -1);

            int nrank = 0;
            // Each old class i is split in ascending order of product, and new ranks are numbered
            // class by class. The previous order is therefore kept and classes only ever split.
            // The loop ends after a round in which no atom's rank differs.
            for (int i = 0; i < ncomp; i++) {
                while (true) {
                    long min_value = Long.MAX_VALUE;
                    int n = 0;
                    for (int j = 0; j < l; j++) {
                        if (nranks[j] == -1 && oranks[j] == i) {
                            n++;
                            if (rable_invars[j] < min_value) {
                                min_value = rable_invars[j];
                            }
                        }
                    }
                    if (n == 0) {
                        break;
                    }
                    else {
                        for (int j = 0; j < l; j++) {
                            if (oranks[j] == i && rable_invars[j] == min_value) {
                                nranks[j] = nrank;
                            }
                        }
                        nrank++;
                    }
                }
            }
            ncomp = nrank;

            boolean change = false;
            for (int i = 0; i < l && !change; i++) {
                if (nranks[i] != oranks[i]) {
                    change = true;
                }

            }
            // swap ranks -> oranks
            System.arraycopy(nranks, 0, oranks, 0, l);

            if (!change)
                break;


        }

        return ncomp;
    }


    /**
     * Breaks ties with a bond-weighted sum of neighbour ranks, using the same weights as the
     * initial invariants, placed under the old rank scaled by maxrank + 1 so the old order
     * dominates. For example, rank 2 with a single bond to rank 0 and a double bond to rank 1 sums
     * 4; if the largest sum is 9, the new value is 4 + 10 * 2 = 24. It repeats while the count
     * grows and stays below the atom count, then copies the final ranks into invars.
     */
    public static int breakTies(
            MoleculeGraph m0,
            long[] invars, int[] ranks, int nranks, boolean isNoHydro) {
        MoleculeGraph mg = m0.getGraphUnion();
        int[][] ctab = mg.getCtab();
        int[][] btab = mg.getBtab();
        int l = ctab.length;
        int nranks1;
        do {
            long maxrank = 0;
            for (int i = 0; i < l; i++) {
                int[] nbrs = ctab[i];
                int[] btab0 = btab[i];
                long rank = 0;
                for (int i0 = 0; i0 < nbrs.length; i0++) {
                    int at_no = nbrs[i0];
                    MolBond mb = mg.getBond(btab0[at_no]);
                    int bt = mb.getType();
                    bt = (bt == 4) ? 3 : (bt <= 3) ? 2 * bt : 0;
                    rank += bt * ranks[at_no];

                }
                if (rank > maxrank)
                    maxrank = rank;
                invars[i] = rank;
            }
            maxrank++;
            for (int i = 0; i < l; i++) {
                invars[i] += maxrank * ranks[i];
            }

            nranks1 = nranks;
            nranks = genRanks(invars, ranks, isNoHydro, l);

        }
        while (nranks1 < nranks && nranks < l);

        for (int i = 0; i < l; i++) {
            invars[i] = ranks[i];
        }

        return nranks;

    }


    /**
     * Shared prime table, grown by getPrimeNumbers and read and replaced under the class lock.
     */
    private static long[] primeNumbers0 = { 2 };

    // index => nth prime number
    private static long[] getPrimeNumbers(int i) {
        // Returns an array holding at least the first i primes. It may be the shared table, so
        // callers only read it. A longer table is built on a copy outside the lock and published
        // only if it is longer than the stored one.
        long[] arr;
        synchronized (GraphInvariants.class) {
            arr = primeNumbers0;
        }
        if (arr.length < i) {

            int k = arr.length;
            long kk = arr[k - 1];

            long[] narr = new long[i];
            System.arraycopy(arr, 0, narr, 0, k);
            arr = narr;
            l1:
            while (k < i) {
                kk++;


                // Trial division by stored primes until one reaches kk / 2. For kk = 9, kkk = 4: 2
                // does not divide but 3 does, so 9 is skipped. For kk = 5, kkk = 2: 2 does not
                // divide, the loop stops, and 5 is added.
                long kkk = kk / 2;
                int j = 0;
                long primenumber = 0;
                do {
                    primenumber = arr[j];
                    if (kk % primenumber == 0)
                        continue l1;
                    j++;
                }
                while (primenumber < kkk);
                arr[k++] = kk;
            }
            synchronized (GraphInvariants.class) {
                // keep the longer of the stored and the generated table
                if (i > primeNumbers0.length)
                    primeNumbers0 = arr;
            }
        }

        return arr;
    }


    /**
     * Assigns ranks 0, 1, 2, … by ascending invariant over the first l atoms, with equal values
     * sharing a rank, and returns the count. Every value it ranks is set to -1. A value of -1 is
     * skipped, so with isNoHydro, where all ranks are cleared to -1 first, those atoms stay
     * unranked.
     */
    private static int genRanks(long[] rable_invars, int[] oranks, boolean isNoHydro, int l) {
        int ncomp = 0;

        if (isNoHydro)
            for (int i = 0; i < oranks.length; i++)
                oranks[i] = -1;

        long min_value;
        do {
            min_value = -1;
            for (int i = 0; i < l; i++) {
                long x = rable_invars[i];
                // Finds the smallest value other than -1. When only -1 values remain, min_value
                // stays -1 and ranking ends.
                if (min_value == -1 || (x != -1 && x < min_value)) {
                    min_value = x;
                }
            }

            if (min_value != -1) {
                for (int i = 0; i < l; i++) {
                    if (rable_invars[i] == min_value) {
                        oranks[i] = ncomp;
                        rable_invars[i] = -1;
                    }
                }
                ncomp++;
            }
        }
        while (min_value != -1);
        return ncomp;
    }


    /**
     * Sets bits 53-54 of each invariant to 1, 2 or 3 for the chirality codes 48, 128 and 256;
     * other codes leave the bits unchanged. Atoms marked -1 under isNoHydro are skipped. Changes
     * invars in place and returns it.
     */
    public static long[] addChiralityToGraphInvariants(long[] invars, MoleculeGraph mol, boolean isNoHydro) {
        MoleculeGraph mg = mol.getGraphUnion();
        int n = mg.getAtomCount();
        for (int i = 0; i < n; i++) {
            if (!isNoHydro || invars[i] != -1) {
                switch (mg.getChirality(i)) {
                    case 48:
                        invars[i] |= ((long) 1 << 53);
                        break;
                    case 128:
                        invars[i] |= ((long) 2 << 53);
                        break;
                    case 256:
                        invars[i] |= ((long) 3 << 53);
                        break;
                    default:
                        break;
                }
            }
        }
        return invars;
    }

    /**
     * Debug helper that prints the 32 bits of n, most significant first.
     */
    private static void printBinary(int n) {
        for (long i = 31; i >= 0; i--)
            System.out.print((n >> i) & 0x1);
        System.out.println();
    }

    /**
     * Debug helper that prints the 64 bits of n, most significant first.
     */
    private static void printBinary(long n) {
        for (long i = 63; i >= 0; i--)
            System.out.print((n >> i) & 0x1);
        System.out.println();
    }

}
