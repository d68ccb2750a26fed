package beldetia.calculations;

public class pKa extends Charge {
    private int[] sphere;
    protected int[][] pkaBasicType = null;
    protected int[][] vinilPath = null;
    protected int[] nAtIndex = null;
    private int[][] nVinilInfo = null;
    /**
     * A distance of 0 marks an unvisited atom during calcVinilPath.
     */
    private int[] dist = null;
    private int sphereSize;
    private boolean vinilPathBreaked = false;
    /**
     * Sum of breaker increments, rescaled at the end of calcVinilPath.
     */
    private double vPInc = 0.0;

    private boolean isImidazoleRing(int i) {
        boolean retVal = false;
        int ringNum = -1;
        int nNum = 0;
        boolean ok = false;
        // the last aromatic ring holding the atom is taken
        for (int j = aRingNumber - 1; j > -1 && !ok; j--) {
            for (int k = 0; k < aAtoms[j].length && !ok; k++) {
                if (aAtoms[j][k] == i) {
                    ringNum = j;
                    ok = true;
                }
            }
        }
        if (aAtoms[ringNum].length == 5) {
            for (int k = 0; k < 5; k++) {
                if (isNitrogen(aAtoms[ringNum][k])) {
                    nNum++;
                }
            }
            // True only for a five-membered ring with exactly two nitrogens.
            if (nNum == 2) {
                retVal = true;
            }
        }
        return retVal;
    }

    private boolean isCovalentHydration(int i) {
        int ringNum1 = -1;
        int ringNum2 = -1;
        boolean ok = false;
        // The first ring holding the atom must have six members, with two or three nitrogens whose
        // aza is -1.
        for (int j = 0; j < aRingNumber && !ok; j++) {
            for (int k = 0; k < aAtoms[j].length && !ok; k++) {
                if (aAtoms[j][k] == i) {
                    ringNum1 = j;
                    ok = true;
                }
            }
        }
        int nNum = 0;
        if (aAtoms[ringNum1].length == 6) {
            for (int k = 0; k < 6; k++) {
                if ((isNitrogen(aAtoms[ringNum1][k])) && (this.aza[aAtoms[ringNum1][k]] == -1)) {
                    nNum++;
                }
            }
        }
        if (nNum == 2 || nNum == 3) {
            boolean ok2 = false;
            // The last ring holding the atom must have ten members. Any such nitrogen in it with a
            // lower Qpi than atom i gives false.
            for (int l = aRingNumber - 1; l > -1 && !ok2; l--) {
                for (int m = 0; m < aAtoms[l].length && !ok2; m++) {
                    if (aAtoms[l][m] == i) {
                        ringNum2 = l;
                        ok2 = true;
                    }
                }
            }
            if (aAtoms[ringNum2].length == 10) {
                for (int k2 = 0; k2 < 10; k2++) {
                    if ((isNitrogen(aAtoms[ringNum2][k2])) && (this.aza[aAtoms[ringNum2][k2]] == -1)) {
                        if (this.Qpi[i] > this.Qpi[aAtoms[ringNum2][k2]]) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean isHaloAmine(int i) {
        boolean retVal = false;
        for (int j = 0; j < this.cHtab[i].length; j++) {
            int atomNum = this.cHtab[i][j];
            // Neighbour indices at or above MOLATOMS are skipped. Code 1400 marks the halo
            // neighbour.
            if (atomNum < this.MOLATOMS && this.carboxy[atomNum] == 1400) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private boolean isInCondensedRing(int i) {
        if (this.isInRing[i]) {
            int rI = getNonARingIndex(i);
            // Tags every atom of this ring with rI in column 8, so neighbours in the same ring are
            // skipped below.
            setBasicRindex(rI);
            for (int j = 0; j < this.nonAring[rI].length; j++) {
                int atomNum = this.nonAring[rI][j];
                for (int k = 0; k < this.cHtab[atomNum].length; k++) {
                    int atomNum2 = this.cHtab[atomNum][k];
                    // A neighbour in another ring that also contains the current member atom means
                    // the two rings share an atom.
                    if (atomNum2 < this.MOLATOMS && this.pkaBasicType[atomNum2][8] != rI && this.isInRing[atomNum2] && isFused(getNonARingIndex(atomNum2), atomNum)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isFused(int rI, int atomNum) {
        boolean retVal = false;
        for (int i = 0; i < this.nonAring[rI].length; i++) {
            if (this.nonAring[rI][i] == atomNum) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private void setBasicRindex(int i) {
        for (int j = 0; j < this.nonAring[i].length; j++) {
            this.pkaBasicType[this.nonAring[i][j]][8] = i;
        }
    }

    private int isSemiAromaticRingMember(int i) {
        int basicType = this.pkaBasicType[i][1];
        // Returns 500 or -500 as a flag, and 0 when basic type is neither 20 nor 25. Each
        // nVinilInfo row holds 6 slots, with -1 meaning empty.
        if (basicType == 20 || basicType == 25) {
            if (!this.isInRing[i]) {
                for (int j = 0; j < 6; j++) {
                    int atomNum = this.nVinilInfo[this.nAtIndex[i]][j];
                    if (atomNum != -1 && this.isInRing[atomNum]) {
                        int semiArom = isSemiAromaticRing(getNonARingIndex(atomNum));
                        if (semiArom == 100 || semiArom == 200) {
                            return 500;
                        }
                    }
                }
            } else {
                int rIndex = getNonARingIndex(i);
                int semiArom2 = isSemiAromaticRing(rIndex);
                if (semiArom2 == 200) {
                    // Side effect: lowers cyanoInc for atom i before returning.
                    this.cyanoInc[i] += -1.3d;
                    return 500;
                }
                if (semiArom2 == 100) {
                    return -500;
                }
                for (int j2 = 0; j2 < 6; j2++) {
                    int atomNum2 = this.nVinilInfo[this.nAtIndex[i]][j2];
                    if (atomNum2 != -1) {
                        for (int k = 0; k < this.cHtab[atomNum2].length; k++) {
                            int atomNum3 = this.cHtab[atomNum2][k];
                            if (atomNum3 < this.MOLATOMS && this.isInRing[atomNum3] && atomNum3 != i) {
                                int rIndex2 = getNonARingIndex(atomNum3);
                                if (rIndex2 != rIndex) {
                                    int semiArom22 = isSemiAromaticRing(rIndex2);
                                    if (semiArom22 == 100 || semiArom22 == 200) {
                                        return 500;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    private int isCrossArom(int i) {
        int retVal = 0;
        // Atom i must have at least two neighbours. Bond type 4 counts as aromatic.
        int src = this.cHtab[i][0];
        int trg = this.cHtab[i][1];
        int src_arcarb = 0;
        int trg_arcarb = 0;
        for (int j = 0; j < this.cHtab[src].length; j++) {
            int atomNum = this.cHtab[src][j];
            if (atomNum != i && isArA(atomNum) && this.mol.getBond(this.bHtab[atomNum][src]).getType() == 4) {
                src_arcarb++;
            }
        }
        for (int j2 = 0; j2 < this.cHtab[trg].length; j2++) {
            int atomNum2 = this.cHtab[trg][j2];
            if (atomNum2 != i && isArA(atomNum2) && this.mol.getBond(this.bHtab[atomNum2][trg]).getType() == 4) {
                trg_arcarb++;
            }
        }
        // 2 when both ends carry two aromatic neighbours, 1 when only one end does.
        if (src_arcarb == 2 && trg_arcarb == 2) {
            retVal = 2;
        } else if (src_arcarb == 2 || trg_arcarb == 2) {
            retVal = 1;
        }
        return retVal;
    }

    private boolean isImin(int i) {
        boolean retVal = false;
        double charge = this.atomArray[i].getCharge();
        // Non-short-circuit &, so both operands are always evaluated. Two neighbours need a
        // non-anionic atom; three need a cationic one.
        if ((this.cHtab[i].length == 2) & (charge != -1.0d)) {
            retVal = true;
        } else if ((this.cHtab[i].length == 3) & (charge == 1.0d)) {
            retVal = true;
        }
        return retVal;
    }

    private int getAliphaticAminType(int i) {
        int retVal = 0;
        int hyd_num = 0;
        int numNeighBours = this.cHtab[i].length;
        for (int j = 0; j < numNeighBours; j++) {
            if (getSymbol(this.cHtab[i][j]).equals("H")) {
                hyd_num++;
            }
        }
        // Checked first, so two or more hydrogens give 1 whatever the neighbour count. For
        // example, two neighbours with one H gives 4.
        if (hyd_num >= 2) {
            retVal = 1;
        } else if ((hyd_num == 1) & (numNeighBours == 3)) {
            retVal = 2;
        } else if ((hyd_num == 0) & (numNeighBours == 3)) {
            retVal = 3;
        } else if (numNeighBours == 2) {
            retVal = 4;
        }
        // Column 3 holds the amine type.
        this.pkaBasicType[i][3] = retVal;
        return retVal;
    }

    private void storeVinilPath(int atomNum) {
        int atCount = 0;
        // Copies at most 12 atoms. Slots beyond sphereSize keep whatever they held before.
        for (int i = 0; atCount < this.sphereSize && i < 12; i++) {
            int atomNum2 = this.sphere[atCount];
            this.vinilPath[atomNum][i] = atomNum2;
            atCount++;
        }
    }

    /**
     * Breadth-first search from atomNum out to num bonds. Fills sphere, dist, maxDelocLength,
     * vinilPathBreaked and vPInc, and resets all of them on each call.
     */
    private void calcVinilPath(int atomNum, int num) {
        int src = atomNum;
        this.sphereSize = 0;
        this.dist = new int[this.MOLATOMS];
        this.sphere = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; i++) {
            this.sphere[i] = -1;
        }
        int max_sphere = num;
        int r = 1;
        boolean ok = true;
        boolean arom_path = false;
        int nextSphAt = 0;
        this.maxDelocLength = 0;
        boolean[] groups = new boolean[this.MOLATOMS];
        for (int i2 = 0; i2 < this.MOLATOMS; i2++) {
            groups[i2] = false;
        }
        this.vinilPathBreaked = false;
        this.vPInc = 0.0d;
        // breadth-first walk along the delocalizable atoms, starting through a double bond
        while (r < max_sphere + 1 && ok) {
            if (src != -1) {
                int numNeigAtoms = this.cHtab[src].length;
                for (int i3 = 0; i3 < numNeigAtoms; i3++) {
                    int atomNum2 = this.cHtab[src][i3];
                    if (atomNum2 < this.MOLATOMS) {
                        // Only branches leaving the start atom through a double bond are followed.
                        // Once the walk has moved off the start atom, every delocalizable
                        // neighbour is followed.
                        if (src == atomNum && this.mol.getBond(this.bHtab[atomNum][atomNum2]).getType() == 2) {
                            arom_path = true;
                        } else if (src == atomNum) {
                            arom_path = false;
                        }
                        // A dist of 0 means unvisited. The start atom also keeps 0, so it is
                        // excluded by index instead.
                        if (arom_path && (this.dist[atomNum2] == 0) & (atomNum2 != atomNum) && (this.delocAble[atomNum2] == 1)) {
                            // Aromatic and carboxy-coded atoms end the path rather than joining
                            // it. Each group adds its increment only once, guarded by groups.
                            if (isArA(atomNum2) || this.carboxy[atomNum2] != -1) {
                                int gI = this.groupIndex[atomNum2];
                                if (gI != -1 && !groups[gI]) {
                                    groups[gI] = true;
                                    double inc = setVinilBreakerInc(atomNum2);
                                    if (inc != 0.0d) {
                                        this.vinilPathBreaked = true;
                                    }
                                }
                            } else {
                                this.dist[atomNum2] = r;
                                this.sphere[this.sphereSize] = atomNum2;
                                this.sphereSize++;
                            }
                        }
                    }
                }
            }
            // Unused sphere slots hold -1, so the walk stops when the queue runs dry, or when r
            // passes num.
            if (this.sphere[nextSphAt] != -1) {
                src = this.sphere[nextSphAt];
                r = this.dist[src] + 1;
                ok = true;
                arom_path = true;
            } else {
                ok = false;
            }
            nextSphAt++;
        }
        if (this.sphereSize != 0) {
            this.dist[atomNum] = 0;
            // Counts the start atom as well as the atoms reached.
            this.maxDelocLength = this.sphereSize + 1;
        }
        if (this.vinilPathBreaked) {
            // Cubic rescaling of the summed breaker increments; one breaker of -2.5 gives -0.0034
            // + 0.1624 - 2.6204 - 0.0919, about -2.55.
            this.vPInc = (0.00022d * Math.pow(this.vPInc, 3.0d)) + (0.02598d * Math.pow(this.vPInc, 2.0d)) + (1.04816d * this.vPInc) + (-0.09189d);
        }
    }

    private double setVinilBreakerInc(int i) {
        double retVal = 0.0d;
        switch (this.carboxy[i]) {
            case 1:
                retVal = -2.5d;
                break;
            case 2:
                retVal = -1.5d;
                break;
            case 100:
                retVal = -2.2d;
                break;
            case 200:
                retVal = -2.5d;
                break;
            case 300:
                retVal = -1.0d;
                break;
            case 400:
                retVal = -2.5d;
                break;
            case 500:
                retVal = -2.2d;
                break;
            case 600:
                retVal = -2.0d;
                break;
            case 700:
                retVal = -2.0d;
                break;
            case 800:
                retVal = -2.0d;
                break;
            case 1200:
                retVal = -2.5d;
                break;
            case 1300:
                retVal = -2.5d;
                break;
            default:
                break;
        }
        // Accumulated for calcVinilPath. Unlisted codes add 0 and do not mark the path as broken.
        this.vPInc += retVal;
        return retVal;
    }

    private boolean isJustC(int i) {
        for (int j = 0; j < 7; j++) {
            // Slot 0 and empty (-1) slots are ignored. Only slots 0 to 6 are checked.
            if (this.vinilPath[i][j] != -1 && this.atomArray[this.vinilPath[i][j]].getAtno() != 6 && j != 0) {
                return false;
            }
        }
        return true;
    }

    private void getCarbonBasicType(int i) {
        int carb_base_type = -2;
        boolean fused = false;
        int[] vals = findLargestRing(i);
        boolean calced = false;
        if (vals[2] == 1) {
            int arAtNum = vals[3];
            this.pkaBasicType[i][1] = arAtNum;
            int ars = this.aAtoms.length;
            if ((this.aAtoms[vals[0]].length == 5) & (getValenceState(i) != 12)) {
                // is the five-membered ring part of a nine-membered fused system
                for (int r = 0; (r < ars) & (!fused); r++) {
                    if (this.aAtoms[r].length == 9) {
                        for (int j = 0; (j < 9) & (!fused); j++) {
                            for (int j2 = 0; (j2 < 5) & (!fused); j2++) {
                                if (this.aAtoms[r][j] == this.aAtoms[vals[0]][j2]) {
                                    fused = true;
                                }
                            }
                        }
                    }
                }
                if (!fused) {
                    calced = true;
                    int no_at = this.cHtab[vals[3]].length;
                    int third = -1;
                    int src = this.cHtab[arAtNum][0];
                    int trg = this.cHtab[arAtNum][1];
                    if (no_at == 3) {
                        third = this.cHtab[arAtNum][2];
                    }
                    // When i is not a neighbour of arAtNum, column 0 is left unchanged even though
                    // calced is set.
                    if (i == src || i == trg || i == third) {
                        int trg2;
                        if (isRingAtom(this.aAtoms[vals[0]], this.cHtab[arAtNum][1])) {
                            trg2 = this.cHtab[arAtNum][1];
                        } else {
                            trg2 = this.cHtab[arAtNum][2];
                        }
                        // Of the two ring neighbours of arAtNum, the one with the lower Qsum gets
                        // 0 and the other gets -1. On a tie, src gets -1.
                        this.pkaBasicType[src][0] = this.Qsum[src] < this.Qsum[trg2] ? 0 : -1;
                        this.pkaBasicType[trg2][0] = this.pkaBasicType[src][0] == 0 ? -1 : 0;
                    }
                } else {
                    int no_at2 = this.cHtab[vals[3]].length;
                    int third3 = -1;
                    int src3 = this.cHtab[arAtNum][0];
                    int trg3 = this.cHtab[arAtNum][1];
                    if (no_at2 == 3) {
                        third3 = this.cHtab[arAtNum][2];
                    }
                    // Inside the fused nine-membered system, only atoms not bonded to arAtNum get
                    // 101.
                    if ((i != src3) & (i != trg3) & (i != third3)) {
                        this.pkaBasicType[i][0] = 101;
                    } else {
                        this.pkaBasicType[i][0] = -1;
                    }
                }
            }
        }
        // Also reached when the ring is not five-membered or the valence state is 12.
        if (!fused && !calced) {
            this.pkaBasicType[i][0] = carb_base_type;
        }
    }

    private boolean isRingAtom(int[] atoms, int atNum) {
        boolean retVal = false;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atNum) {
                retVal = true;
            }
        }
        return retVal;
    }

    private void getOxigenBasicType(int i) {
        // Resets columns 0 to 10. Column 1 then holds the neighbour carbon, or stays -1.
        for (int j = 0; j < 11; j++) {
            this.pkaBasicType[i][j] = -1;
        }
        if (isArA(this.cHtab[i][0])) {
            this.pkaBasicType[i][0] = 2000;
            this.pkaBasicType[i][1] = this.cHtab[i][0];
            return;
        }
        // 3000 is raised to 4000 when that neighbour has an aromatic neighbour.
        if (this.carboxy[i] == 1200) {
            this.pkaBasicType[i][0] = 3000;
            this.pkaBasicType[i][1] = this.cHtab[i][0];
            for (int k = 0; k < this.cHtab[this.pkaBasicType[i][1]].length; k++) {
                if (isArA(this.cHtab[this.pkaBasicType[i][1]][k])) {
                    this.pkaBasicType[i][0] = 4000;
                }
            }
            return;
        }
        // -2 marks an oxygen of neither kind.
        this.pkaBasicType[i][0] = -2;
    }
}
