package beldetia.calculations;

/**
 * Per-atom corrections are added into the inherited cyanoInc array. Nothing here resets it,
 * aliAminCount or aliCarboxylCount, so a repeated run adds again.
 */
public class pKa extends Charge {
    private int atomCount;
    private int[] sphere;
    private int sphereSize;
    protected int[][] pkaAcidType = (int[][]) null;
    protected int[][] pkaBasicType = (int[][]) null;
    private int[] inf = null;
    private double[] mpk0 = null;
    protected int[] hbtAIndex = null;
    protected int[][] HBT = (int[][]) null;
    private int[] dist = null;
    boolean phosphine;
    /**
     * Marker written into HBT column 1 for a paired carboxyl; -1 there means unpaired.
     */
    private int COOH15_COOH15 = 15;
    private int aliAminCount;
    private int aliCarboxylCount;

    /**
     * Sums weighted polarizabilities over a breadth-first shell of up to order bonds around
     * mainatom, skipping aromatic atoms. Each level-L atom adds rc[0]*factor^(L-1). Each neighbour
     * index at or above MOLATOMS adds 0.314*factor^(L-1), so with factor 0.5 that is 0.314 at
     * level 1 and 0.157 at level 2. The number of visited atoms is also left in atomCount.
     */
    private double getAliphaticPolInc(int mainatom, int order, double factor) {
        double stick = 0.0d;
        double sum2 = 0.0d;
        int sum3 = 0;
        int i1 = order;
        int atomi = mainatom;
        double sigma = 0.0d;
        int count = 0;
        // breadth-first walk over non-aromatic neighbours; atomNum holds the level at which an atom was reached
        int[] atomNum = new int[MOLATOMS];
        int[] queue = new int[MOLATOMS];
        for (int j = 0; j < MOLATOMS; j++) {
            queue[j] = -1;
        }
        boolean flag = true;
        int i = 0;
        int is = 1;
        while ((is < i1 + 1) & flag) {
            if (atomi != -1) {
                for (int l = 0; l < cHtab[atomi].length; l++) {
                    int atomj = cHtab[atomi][l];
                    if (atomj < MOLATOMS) {
                        // An atomNum of 0 means not yet reached. mainatom is excluded by identity
                        // because its own entry stays 0.
                        if ((atomNum[atomj] == 0) & (atomj != mainatom) && !isArA(atomj)) {
                            atomNum[atomj] = is;
                            queue[count] = atomj;
                            count++;
                        }
                    } else {
                        // Neighbour indices at or above MOLATOMS are never queued. They only count
                        // toward sum3 and sigma at the current level.
                        sum3++;
                        sigma += 0.314d * Math.pow(factor, is - 1);
                    }
                }
            }
            if (queue[i] != -1) {
                atomi = queue[i];
                is = atomNum[atomi] + 1;
                flag = true;
            } else {
                flag = false;
            }
            i++;
            // Bounds the queue index, since queue holds at most MOLATOMS entries.
            if (i == MOLATOMS) {
                flag = false;
            }
        }
        double[] alphaInc = new double[]{0.0d, 0.0d, 0.0d};
        double altert = 0.0d;
        this.atomCount = 0;
        for (int i3 = 0; i3 < count; i3++) {
            int backb = queue[i3];
            int level = atomNum[backb];
            double[] rc = getAtomPol_pKa(backb);
            stick += rc[0] * Math.pow(factor, level - 1);
            this.atomCount++;
            altert += rc[1];
        }
        // The result is 4*(stick+sigma)^2 / (altert+sum3). For example, stick 1.0, sigma 0.314,
        // altert 2.0 and sum3 1 give 4*1.7266/3, about 2.30.
        return (4.0d * Math.pow(stick + sigma, 2.0d)) / (altert + ((double) sum3));
    }

    /**
     * Walks every atom once and applies the correction routines for its acid or basic type. The
     * branches are exclusive and tested in order, so an atom with pkaAcidType[i][5] == 1 never
     * reaches the basic-type branches. Several routines read sphere, sphereSize and dist, so each
     * getAtomDistances call comes before them.
     */
    public void setHBondTable() {
        int type;
        int compType;
        int i;
        // Declared outside the loop, so only the very first aromatic neighbour found in the whole
        // molecule is passed true.
        boolean firstRing = true;
        int i2 = 0;
        while (i2 < MOLATOMS) {
            type = this.pkaAcidType[i2][0];
            if (this.pkaAcidType[i2][5] == 1) {
                if ((type == 0) || (type == 1) || (type == 3)) {
                    if (type == 0) {
                        i = this.pkaAcidType[i2][1];
                    } else {
                        i = this.pkaAcidType[i2][2];
                    }
                    sethBond1(i2, i, type);
                    if (type == 0) {
                        setEsterHbond(i2, i);
                        setArOHDelocalization(i2);
                        setParaMetaCorr(i2, i);
                        setArOHBond(i2);
                        if (this.pkaAcidType[i2][7] != 10) {
                            setAzaOHBond(i2);
                        }
                    }
                    if (type == 1) {
                        setOrthoEffect(i2, i);
                        setParaEffect(i2, i);
                    }
                } else if (type == 15) {
                    setCarboxylCN(i2);
                }
                if ((type == 8) || (type == 15)) {
                    getAtomDistances(i2, 10);
                    setAlphaAminInc();
                    setHaloCorrection(i2);
                    setMalonCorrection(i2);
                    setabCOOH(i2);
                    this.aliCarboxylCount++;
                } else if ((type == 10) && (this.inf[this.pkaAcidType[i2][8]] == -1)) {
                    getAtomDistances(i2, 4);
                    setDiphosphinCorrection(i2);
                    this.inf[this.pkaAcidType[i2][8]] = 1;
                }
            } else if (this.pkaBasicType[i2][0] == 1000) {
                compType = i2;
                getAtomDistances(i2, 10);
                if (this.pkaBasicType[i2][3] == 3) {
                    setStericHidrance(i2);
                }
                setAminCN(i2);
                // Reads the sphere left by the radius-10 distance call above. An amine counts only
                // when mpk0 exceeds 4.0 and no distance-2 atom has carboxy 300.
                if ((this.mpk0[compType] > 4.0d) && !isAlphaAmineAcid()) {
                    this.aliAminCount++;
                }
            } else if (this.pkaBasicType[i2][0] == 2000) {
                // phosphine is raised only for the duration of setAminCN and reset right after.
                this.phosphine = true;
                getAtomDistances(i2, 10);
                setAminCN(i2);
                this.phosphine = false;
            } else if (this.pkaBasicType[i2][0] == 200) {
                // Needs at least two neighbour entries, since the non-short-circuit & evaluates
                // both getSymbol calls.
                if (getSymbol(this.cHtab[i2][0]).equals("C") & getSymbol(this.cHtab[i2][1]).equals("C")) {
                    getAtomDistances(i2, 3);
                    setAzaInc(i2);
                }
            } else if ((this.pkaBasicType[i2][0] == 500) || (this.pkaBasicType[i2][0] == 600)) {
                getAtomDistances(i2, 4);
                if (this.pkaBasicType[i2][0] == 500) {
                    setHBond3(i2);
                }
                setDecreasedHyperConj(i2);
                setCyanoCorrection(i2);
            } else if (this.pkaBasicType[i2][0] == 1) {
                setAminHCount(i2);
                int counter = 0;
                while (counter < this.cHtab[i2].length) {
                    int atomk = this.cHtab[i2][counter];
                    if (isArA(atomk)) {
                        setAnilinOrthoEffect(i2, atomk, firstRing);
                        firstRing = false;
                        setAnilinParaEffect(i2, atomk, this.pkaBasicType[i2][3]);
                    }
                    counter++;
                }
            } else if (this.pkaAcidType[i2][5] == 2) {
                if (this.carboxy[i2] == 500) {
                    if (!isArA(i2)) {
                        setCarboAmidHBond(i2);
                    }
                } else if (this.pkaAcidType[i2][0] == 0) {
                    getAtomDistances(i2, 3);
                    setAraNHAliCHAcidInc(i2);
                    setAraNHNO2Inc(i2);
                    setArANHInc(i2);
                }
            } else if (this.pkaBasicType[i2][0] == 3) {
                int mainborz = this.pkaBasicType[i2][1];
                if ((mainborz == 1) || (mainborz == 2)) {
                    setCHAcidCorrection(i2);
                } else if ((mainborz == 120) || (mainborz == 122) || (mainborz == 121)) {
                    setOrthoAmidinInc(i2);
                }
                if (this.mpk0[i2] > 4.0d) {
                    // Radius 2 is enough because isAlphaAmineAcid only looks at distance-2 atoms.
                    getAtomDistances(i2, 2);
                    if (!isAlphaAmineAcid()) {
                        this.aliAminCount++;
                    }
                }
            }
            i2++;
        }
    }

    /**
     * For each aromatic neighbour of i, each non-aromatic O neighbour with acid type 0 shifts i by
     * +2.2 and that oxygen by -2.2.
     */
    private void setArANHInc(int i) {
        for (int u = 0; u < this.cHtab[i].length; u++) {
            int mainatom = this.cHtab[i][u];
            if (mainatom < MOLATOMS) {
                if (isArA(mainatom)) {
                    for (int p = 0; p < this.cHtab[mainatom].length; p++) {
                        int z = this.cHtab[mainatom][p];
                        if (z < MOLATOMS) {
                            if (!isArA(z) && getSymbol(z).equals("O") && this.pkaAcidType[z][0] == 0) {
                                double[] dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 2.2d;
                                dArr = this.cyanoInc;
                                dArr[z] = dArr[z] + -2.2d;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setAraNHAliCHAcidInc(int center) {
        for (int k = 0; k < this.sphereSize; k++) {
            int mainatom = this.sphere[k];
            if (getSymbol(mainatom).equals("C") && this.pkaAcidType[mainatom][0] >= 0 && this.mpk0[mainatom] < 11.0d) {
                if ((this.dist[mainatom] == 3) || (this.dist[mainatom] == 2)) {
                    double[] dArr = this.cyanoInc;
                    // Adds -1.0 per matching carbon, so two such carbons give -2.0.
                    dArr[center] = dArr[center] + -1.0d;
                }
                // Records every matching carbon in HBT column 9 regardless of distance, so the
                // last one in the sphere wins.
                this.HBT[this.hbtAIndex[center]][9] = mainatom;
            }
        }
    }

    private void setAraNHNO2Inc(int center) {
        for (int b = 0; b < this.sphereSize; b++) {
            int mainbase = this.sphere[b];
            if (getSymbol(mainbase).equals("N")) {
                if ((this.carboxy[mainbase] == 1300) && this.dist[mainbase] == 3) {
                    double[] dArr = this.cyanoInc;
                    dArr[center] = dArr[center] + 1.5d;
                }
            } else if (getSymbol(mainbase).equals("S")) {
                if ((this.carboxy[mainbase] == 800) && this.dist[mainbase] == 3) {
                    double[] dArr = this.cyanoInc;
                    dArr[center] = dArr[center] + 2.0d;
                }
            } else if (getSymbol(mainbase).equals("C")) {
                if ((this.carboxy[mainbase] == 1) || (this.carboxy[mainbase] == 2)) {
                    // Carbons with carboxy 1 or 2 that are not at distance 3 contribute nothing.
                    if (this.dist[mainbase] != 3) {
                        continue;
                    } else if ((this.groupType[mainbase] == 18)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.5d;
                    } else if ((this.groupType[mainbase] == 22)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.0d;
                    }
                } else if ((this.carboxy[mainbase] == 200) && (this.dist[mainbase] == 3)) {
                    if ((this.groupType[mainbase] == 11) || (this.groupType[mainbase] == 12)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.5d;
                    } else if (isAcidCONH2(mainbase)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -1.0d;
                    }
                }
            }
        }
    }

    private boolean isAcidCONH2(int mainbase) {
        boolean flag = false;
        for (int z = 0; z < this.cHtab[mainbase].length; z++) {
            int mainatom = this.cHtab[mainbase][z];
            if (mainatom < MOLATOMS) {
                if (this.pkaAcidType[mainatom][5] == 2) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Distances are measured from pkaBasicType[mainbase][4], but the +1.35 goes to mainbase, once
     * per matching distance-2 atom.
     */
    private void setOrthoAmidinInc(int mainbase) {
        getAtomDistances(this.pkaBasicType[mainbase][4], 2);
        for (int i = 0; i < this.sphereSize; i++) {
            int mainatom = this.sphere[i];
            if (this.dist[mainatom] == 2) {
                if ((this.carboxy[mainatom] == 1000) || (this.carboxy[mainatom] == 1100)) {
                    double[] dArr = this.cyanoInc;
                    dArr[mainbase] = dArr[mainbase] + 1.35d;
                }
            }
        }
    }

    /**
     * Takes no atom and reads whatever sphere and dist currently hold.
     */
    private boolean isAlphaAmineAcid() {
        boolean flag = false;
        for (int mainatom = 0; mainatom < this.sphereSize; mainatom++) {
            int atomi = this.sphere[mainatom];
            if (this.dist[atomi] == 2 && this.carboxy[atomi] == 300) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Sums distance-dependent shifts over the sphere and applies them to mainbase once at the end.
     * The loop reads sphere, sphereSize and dist, which must describe mainbase when it runs.
     */
    private void setArOHDelocalization(int mainbase) {
        getDelIsland(mainbase, 11);
        double inkr = 0.0d;
        for (int u = 0; u < this.sphereSize; u++) {
            int i = this.sphere[u];
            switch (this.dist[i]) {
                case 3:
                    if (isNitrogen(i)) {
                        if (this.carboxy[i] == 1300) {
                            inkr += -0.15d;
                            break;
                        }
                    }
                    break;
                case 4:
                case 6:
                case 8:
                case 10:
                    if (!getSymbol(i).equals("C")) {
                        break;
                    } else if (this.carboxy[i] == 400) {
                        // Even distances 4 to 10 give -0.5 at 4, rising to about -0.17 at 10.
                        inkr += (0.05556d * ((double) this.dist[i])) - 0.7222d;
                        break;
                    }
                    break;
                case 5:
                case 7:
                case 9:
                case 11:
                    if (isNitrogen(i)) {
                        if (this.carboxy[i] == 1300) {
                            // Odd distances 5 to 11 give -1.0 at 5, rising to -0.25 at 11.
                            inkr += (0.125d * ((double) this.dist[i])) - 1.625d;
                            break;
                        } else if (this.carboxy[i] == 100) {
                            inkr += (0.125d * ((double) this.dist[i])) - 1.625d;
                            break;
                        } else if ((this.pkaBasicType[i][0] == 1) && (this.pkaBasicType[i][1] == 901)) {
                            inkr += -0.5d;
                            break;
                        }
                    } else if (!getSymbol(i).equals("C")) {
                        break;
                    } else if (this.carboxy[i] == 400) {
                        // Gives -1.15 at distance 5, rising to -0.25 at 11.
                        inkr += (0.15d * ((double) this.dist[i])) - 1.9d;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        double[] dArr = this.cyanoInc;
        dArr[mainbase] = dArr[mainbase] + inkr;
    }

    private void setCarboxylCN(int center) {
        int carbon = this.pkaAcidType[center][4];
        int oh = this.pkaAcidType[center][3];
        boolean flag = false;
        int b = -1;
        int overN = -1;
        int K = 0;
        // Stops at the first neighbour other than oh joined by a bond of type 2 or higher. overN
        // holds the last neighbour examined, which is that atom when flag is set.
        while (K < this.cHtab[carbon].length && !flag) {
            int main = this.cHtab[carbon][K];
            if (main < MOLATOMS) {
                if (main != oh) {
                    if (this.mol.getBond(this.bHtab[carbon][main]).getType() >= 2) {
                        flag = true;
                    }
                    overN = main;
                }
            }
            K++;
        }
        // Without such a neighbour no correction is made, so overN is never used while still -1.
        if (flag) {
            boolean flag2Nd = false;
            // Called for its effect as well; only its result decides flag2Nd.
            if (setArKetoHBond(carbon, center)) {
                flag2Nd = true;
            }
            for (int k = 0; k < this.cHtab[overN].length; k++) {
                int km = this.cHtab[overN][k];
                if (km < MOLATOMS) {
                    int s;
                    if (km != carbon) {
                        // Ring atoms always take s = 2. Otherwise s is 1, 2 or 0 from the stereo
                        // lookup.
                        if (isInRing[km]) {
                            s = 2;
                        } else {
                            s = isCisorTrans(oh, carbon, overN, km);
                        }
                        if (this.carboxy[km] == -1) {
                            if (isArA(km)) {
                                if (s == 1) {
                                    double[] dArr = this.cyanoInc;
                                    dArr[center] = dArr[center] + -0.7d;
                                } else if (s == 2) {
                                    double[] dArr = this.cyanoInc;
                                    dArr[center] = dArr[center] + -0.2d;
                                }
                            }
                        } else {
                            // For most codes s == 2 gives the smaller shift; carboxy 1, for
                            // example, gives -0.7 against -1.1 otherwise.
                            switch (this.carboxy[km]) {
                                case 1:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.1d;
                                        break;
                                    }
                                case 2:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.75d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.15d;
                                        break;
                                    }
                                case 100:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.75d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.0d;
                                        break;
                                    }
                                case 200:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.6d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.85d;
                                        break;
                                    }
                                case 300:
                                    // Pairs only an unmarked carboxyl pair with s == 1. Marking
                                    // both HBT column-1 entries with COOH15_COOH15 keeps the pair
                                    // from being counted again from the other side.
                                    if (isCarboxylHBond(km, oh, s)) {
                                        int k1 = getCarboxylOH(km);
                                        switch (this.pkaAcidType[k1][0]) {
                                            case 15:
                                                boolean flag3 = false;
                                                int k15 = this.pkaAcidType[k1][4];
                                                if (setArKetoHBond(k15, k1)) {
                                                    flag3 = true;
                                                }
                                                // No hydrogen-bond shift is applied when either
                                                // carboxyl already takes part in a keto hydrogen
                                                // bond.
                                                if (!flag2Nd && !flag3) {
                                                    setHbondInc(center, k1);
                                                    this.HBT[this.hbtAIndex[km]][1] = this.COOH15_COOH15;
                                                    this.HBT[this.hbtAIndex[oh]][1] = this.COOH15_COOH15;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 400:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.95d;
                                        break;
                                    }
                                case 500:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.95d;
                                        break;
                                    }
                                case 600:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.4d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.6d;
                                        break;
                                    }
                                case 700:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.9d;
                                        break;
                                    }
                                case 1000:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + 0.4d;
                                        break;
                                    }
                                    break;
                                case 1100:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + 0.4d;
                                        break;
                                    }
                                    break;
                                case 1400:
                                    if (s == 1) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] - 0.3d;
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isCarboxylHBond(int km, int key, int s) {
        int h1 = this.HBT[this.hbtAIndex[km]][1];
        int h2 = this.HBT[this.hbtAIndex[key]][1];
        return s == 1 && h1 == -1 && h2 == -1;
    }

    /**
     * Moves 1.5 units between the two atoms: the one with the larger mpk0 goes up and the other
     * goes down. On a tie, atom2 goes up. With mpk0 4.2 and 3.8, the first gets +1.5 and the
     * second -1.5.
     */
    private void setHbondInc(int atom1, int atom2) {
        double[] dArr;
        if (this.mpk0[atom1] > this.mpk0[atom2]) {
            dArr = this.cyanoInc;
            dArr[atom2] = dArr[atom2] + -1.5d;
            dArr = this.cyanoInc;
            dArr[atom1] = dArr[atom1] + 1.5d;
            return;
        }
        dArr = this.cyanoInc;
        dArr[atom2] = dArr[atom2] + 1.5d;
        dArr = this.cyanoInc;
        dArr[atom1] = dArr[atom1] + -1.5d;
    }

    /**
     * Returns the first atom whose pkaAcidType column 3 equals b1, and also returns 0 when none
     * matches.
     */
    private int getCarboxylOH(int b1) {
        for (int i = 0; i < MOLATOMS; i++) {
            if (this.pkaAcidType[i][3] == b1) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Takes the atom's own factor at weight 1 plus 0.15 of each explicit neighbour except a2. A
     * carbon with two other carbon neighbours gives 1.7 + 2*0.15*1.7 = 2.21.
     */
    private double calStericFactor(int a1, int a2) {
        double sum = 1.0d * getStericFactor(a1);
        double cTab = 0.15d;
        for (int i = 0; i < this.cHtab[a1].length; i++) {
            int c = this.cHtab[a1][i];
            if (c < MOLATOMS && c != a2) {
                sum += cTab * getStericFactor(c);
            }
        }
        return sum;
    }

    /**
     * Keyed by atomic number. Unlisted elements use 1.818*(0.282177*Z + 0.713)^0.25, so Z = 1
     * gives about 1.82.
     */
    private double getStericFactor(int mainatom) {
        int ha = this.atomArray[mainatom].getAtno();
        switch (ha) {
            case 6:
                return 1.7d;
            case 7:
                return 1.5d;
            case 8:
                return 1.4d;
            case 9:
                return 1.35d;
            case 15:
                return 1.9d;
            case 16:
                return 1.85d;
            case 17:
                return 1.8d;
            case 35:
                return 1.95d;
            case 53:
                return 2.15d;
            default:
                return 1.818d * Math.pow((0.28217699999999996d * ((double) ha)) + 0.713d, 0.25d);
        }
    }

    /**
     * Maps stereo value 64 to 1, 32 to 2 and anything else to 0.
     */
    private int isCisorTrans(int atom1, int carbon1, int atom2, int carbon2) {
        if (this.mol.getStereo2(atom1, carbon1, atom2, carbon2) == 64) {
            return 1;
        }
        if (this.mol.getStereo2(atom1, carbon1, atom2, carbon2) == 32) {
            return 2;
        }
        return 0;
    }

    private void setCyanoCorrection(int mainbase) {
        double[] dArr;
        int localPKA = 0;
        double inkr = 0.0d;
        int ringN = findSmallestAraRing(mainbase);
        for (int u = 0; u < this.sphereSize; u++) {
            int i = this.sphere[u];
            if ((this.dist[i] == 3) || (this.dist[i] == 4)) {
                int thouPKA = this.carboxy[i];
                boolean thouRing = false;
                if ((thouPKA == 400) || (thouPKA == 1300)) {
                    // Counts as the same ring when an aromatic neighbour returns the same
                    // findSmallestAraRing value as mainbase.
                    for (int p = 0; !thouRing && p < this.cHtab[i].length; p++) {
                        if (isArA(this.cHtab[i][p])) {
                            if (findSmallestAraRing(this.cHtab[i][p]) == ringN) {
                                thouRing = true;
                            }
                        }
                    }
                    if ((thouPKA == 400) && thouRing) {
                        dArr = this.cyanoInc;
                        dArr[mainbase] = dArr[mainbase] + -2.0d;
                    } else if ((thouPKA == 1300) && thouRing) {
                        if (this.dist[i] == 3) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + -1.3d;
                        }
                    }
                }
                if (getSymbol(i).equals("O")) {
                    if ((this.pkaAcidType[i][0] == 0) && this.dist[i] == 3) {
                        if (this.pkaBasicType[mainbase][0] == 500) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 1.0d;
                            if (this.pkaBasicType[mainbase][1] == 122) {
                                dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 0.7d;
                            } else {
                                dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 0.4d;
                            }
                        } else if (this.pkaBasicType[mainbase][0] == 600) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 0.4d;
                            dArr = this.cyanoInc;
                            dArr[i] = dArr[i] + 1.5d;
                        }
                    }
                } else if (getSymbol(i).equals("C")) {
                    if (this.pkaAcidType[i][0] >= 0) {
                        if (this.mpk0[i] < 11.0d) {
                            if (this.dist[i] == 4) {
                                dArr = this.cyanoInc;
                                // Equals 0.226*mpk0 - 3.44: mpk0 10 gives -1.18 and mpk0 5 gives
                                // -2.31. The mpk0 < 11 test keeps it below about -0.95.
                                dArr[mainbase] = dArr[mainbase] + (-(-(0.226d * this.mpk0[i]) + 3.44d));
                            }
                        }
                    } else if (this.cHtab[i].length == 2) {
                        if (this.dist[i] == 4) {
                            if (isArA(this.cHtab[i][0]) || isArA(this.cHtab[i][1])) {
                                dArr = this.cyanoInc;
                                dArr[mainbase] = dArr[mainbase] + -1.1d;
                            }
                        } else if (this.dist[i] == 3 && (isArA(this.cHtab[i][0]) || isArA(this.cHtab[i][1]))) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + -0.4d;
                        }
                    }
                }
            } else if (this.dist[i] == 2) {
                if (getSymbol(i).equals("C")) {
                    if (this.carboxy[i] == 1) {
                        if (isAldehyde(i)) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 2.1d;
                        } else {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 1.5d;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any neighbour entry is at or above MOLATOMS or has symbol H.
     */
    private boolean isAldehyde(int mainbase) {
        for (int z = 0; z < this.cHtab[mainbase].length; z++) {
            if (this.cHtab[mainbase][z] >= MOLATOMS) {
                return true;
            }
            if (getSymbol(this.cHtab[mainbase][z]).equals("H")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column 26 of HBT pairs two atoms symmetrically, and nothing is done if center already has a
     * partner. done is decided only on entry, so once scanning starts every qualifying atom is
     * visited and a later match overwrites column 26.
     */
    private void setArOHBond(int center) {
        boolean done;
        int i;
        if (this.HBT[this.hbtAIndex[center]][26] != -1) {
            done = true;
        } else {
            done = false;
        }
        int count = 0;
        i = 0;
        while (!done && i < MOLATOMS) {
            if (this.hconj[i] == 1 || this.carboxy[i] == 1100) {
                if (isTwoFoldHyperConj(i) || this.carboxy[i] == 1100) {
                    if (!isInRing[i]) {
                        // Replaces sphere and dist with distances from the scanned atom, so code
                        // that runs after this cannot rely on an earlier distance call.
                        getAtomDistances(i, 3);
                        int u = 0;
                        while (!done && u < this.sphereSize) {
                            int pp = this.sphere[u];
                            if (this.dist[pp] == 3) {
                                if (this.pkaAcidType[pp][0] == 0) {
                                    if (pp != center) {
                                        this.HBT[this.hbtAIndex[center]][26] = pp;
                                        this.HBT[this.hbtAIndex[pp]][26] = center;
                                    }
                                }
                            }
                            u++;
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * True only when exactly two explicit neighbours are aromatic.
     */
    private boolean isTwoFoldHyperConj(int center) {
        int db = 0;
        for (int j = 0; j < this.cHtab[center].length; j++) {
            int main = this.cHtab[center][j];
            if (main < MOLATOMS && isArA(main)) {
                db++;
            }
        }
        if (db == 2) {
            return true;
        }
        return false;
    }
}
