package beldetia.calculations;

/**
 * pKa calculation from partial charges and neighbour based increments.
 */
public class pKa extends Charge {
    /**
     * Set to true by setDeprotonationState when the largest ring of the
     * examined atom holds a negatively charged atom.
     */
    public boolean deprotonation = false;

    private int atomCount;

    /**
     * Row per atom. Column 0 is the acid type, columns 1 to 4 and 6 are neighbour atoms, and
     * columns 7 to 9 are the pt2, pt3 and pt4 codes, with -1 meaning none.
     */
    protected int[][] pkaAcidType = null;

    /**
     * Maps an atom to its row in nVinilInfo.
     */
    protected int[] nAtIndex = null;

    /**
     * Maps an atom to its row in HBT.
     */
    protected int[] hbtAIndex = null;

    /**
     * Six atom slots per row, with -1 for an empty slot.
     */
    private int[][] nVinilInfo = null;

    protected int[][] HBT = null;

    /* True if a neighbour of the atom is aromatic and not carbon. */
    private boolean isOrthoHetero(int atAr) {
        boolean ret = false;
        String symbol;
        for (int i = 0; i < cHtab[atAr].length; i++) {
            if (isArA(cHtab[atAr][i])) {
                symbol = getSymbol(cHtab[atAr][i]);
                if (symbol.equals("C")) {
                    continue;
                }
                ret = true;
                break;
            }
        }
        return ret;
    }

    /*
     * Increment for an S or O neighbour of whichever of the two atoms has
     * carboxy type 600; 0.0 if there is none.
     */
    private double getSorOCarbamoyl(int nb4, int nb5) {
        int i;

        // When nb4 has type 600 but no S or O neighbour, nb5 is not examined and the result is
        // 0.0.
        if (carboxy[nb4] == 600) {
            for (i = 0; i < cHtab[nb4].length; i++) {
                if (cHtab[nb4][i] < MOLATOMS) {
                    if (getSymbol(cHtab[nb4][i]).equals("S")) {
                        return -1.7;
                    } else if (getSymbol(cHtab[nb4][i]).equals("O")) {
                        return -0.7;
                    }
                }
            }
        } else if (carboxy[nb5] == 600) {
            for (i = 0; i < cHtab[nb5].length; i++) {
                if (cHtab[nb5][i] < MOLATOMS) {
                    if (getSymbol(cHtab[nb5][i]).equals("S")) {
                        return -1.7;
                    } else if (getSymbol(cHtab[nb5][i]).equals("O")) {
                        return -0.7;
                    }
                }
            }
        }
        return 0.0;
    }

    private double addAmideHaloCorr(int atNb) {
        for (int i = 0; i < cHtab[atNb].length; i++) {
            if (cHtab[atNb][i] < MOLATOMS) {
                int t = carboxy[cHtab[atNb][i]];
                // The first neighbour below MOLATOMS with a listed type decides the result, so
                // neighbour order matters.
                if (t == 200 || t == 500 || t == 600 || t == 400) {
                  return -4.6;
                } else if (t == 1400) {
                    return -5.0;
                }
            }
        }
        return 0.0;
    }

    /**
     * Negative increment from the substituted neighbours of the ring atoms in row asa of nonAring.
     * Each such neighbour is counted once per ring atom it is attached to. -1 means there is no
     * ring and gives 0.0.
     */
    private double addSideCorr(int asa) {
        if (asa == -1) {
            return 0.0;
        }
        int i;
        int count = 0;
        for (i = 0; i < nonAring[asa].length; i++) {
            int j;
            int k = nonAring[asa][i];

            for (j = 0; j < cHtab[k].length; j++) {
                int a1 = cHtab[k][j];

                // Only neighbours in another group that have no pt3 entry and a carboxy type other
                // than -1 and 1000 are counted.
                if ((a1 < MOLATOMS)
                        && (groupIndex[a1] != groupIndex[k])
                        && (pkaAcidType[a1][8] == -1)
                        && (carboxy[a1] != -1)
                        && (carboxy[a1] != 1000)) {
                    if (carboxy[a1] == 100) {
                        count += -2.0;
                    } else if (carboxy[a1] == 400) {
                        count += -3.5;
                    } else {
                        count -= 1;
                    }
                }
            }

        }

        return (count);
    }

    /*
     * Increment for a phosphorus atom.
     */
    private double addHeteroKetoCorrection(int nb4) {
        String at = getSymbol(nb4);
        if (at.equals("P")) {
            return -3.0;
        }
        return 0.0;
    }

    /**
     * Sums per-neighbour increments by carboxy type over the neighbours of both atoms. Neighbours
     * of an unlisted type add nothing.
     */
    private double addKetoKetoCorr(int nb4, int nb5) {
        int i;
        int corr = 0;
        for (i = 0; i < cHtab[nb4].length; i++) {
            if (cHtab[nb4][i] < MOLATOMS) {
                int t = carboxy[cHtab[nb4][i]];
                if (t == 100) {
                    corr += -3.5;
                } else if (t == 400) {
                    corr -= 4;
                } else if (t == 1200 || t == 1 ) {
                    corr += -3.3;
                } else {
                    if(t == 2) {
                        corr += -2.2;
                    }
                }
                // 800 is tested outside the chain, but it matches none of the earlier values, so
                // each neighbour adds at most one increment.
                if(t == 800) {
                    corr += -2.5;
                }
            }
        }

        for (i = 0; i < cHtab[nb5].length; i++) {
            if (cHtab[nb5][i] < MOLATOMS) {
                int t = carboxy[cHtab[nb5][i]];
                if (t == 100) {
                    corr += -3.5;
                } else if (t == 400) {
                    corr -= 4;
                } else if (t == 1200 || t == 1) {
                    corr += -3.3;
                } else {
                    if(t == 2) {
                        corr += -2.2;
                    } else if(t == 800) {
                        corr += -2.5;
                    }
                }
            }
        }
        return corr;
    }

    /**
     * True if any neighbour below MOLATOMS has charge -1.
     */
    private boolean isNegativeNb(int ns) {
        for (int i = 0; i < cHtab[ns].length; i++) {
            if ((cHtab[ns][i] < MOLATOMS)
                && (atomArray[cHtab[ns][i]].getCharge() == -1)) {
                return true;
            }
        }
        return false;
    }

    /*
     * 2.0 for group types 10 and 12, unless the atom has carboxy type 700.
     */
    private double addCarbamideCorrection(int na) {
        if (carboxy[na] == 700) {
            return 0.0;
        } else if ((groupType[na] == 10) || (groupType[na] == 12)) {
            return 2.0;
        }
        return 0.0;
    }

    /*
     * 2.5 for an atom of carboxy type 700, otherwise 0.0.
     */
    private double addCarbamoylCorrection(int na) {
        if (carboxy[na] == 700) {
            return 2.5;
        }
        return 0.0;
    }

    /*
     * Hydrogen bond increment, linear in the given charge; the line used
     * depends on whether the bonded partner is positively charged.
     */
    private double getHBondInc(int atomIndex, double charge) {
        double t = 0;
        // hbtAIndex maps the atom to its HBT row, and column 11 holds the partner atom or -1. With
        // a +1 partner and charge 0.1 the result is 4.964 + 8.02 = 12.984.
        if ((HBT != null) && (HBT[hbtAIndex[atomIndex]][11] != -1)) {
            if (atomArray[HBT[hbtAIndex[atomIndex]][11]].getCharge() == 1) {
                t = 49.64 * charge + 8.02;
            } else {
                t = 60.77 * charge + 9.18;
            }
        }
        return t;
    }

    /*
     * 2.2 if the atom is the first or the fourth member of a ring
     * resonance pair.
     */
    private double getRingResInc(int atomIndex) {
        if (RRPairs != null) {
            // Reads MOLATOMS rows, so RRPairs must have at least that many rows.
            for (int i = 0; i < MOLATOMS; i++) {
                if (RRPairs[i][0] == atomIndex || RRPairs[i][3] == atomIndex) {
                    return 2.2;
                }
            }
        }
        return 0.0;
    }

    /*
     * Correction scaled by the given pKa if the atom's hydrogen bond
     * entry has a partner in column 9.
     */
    private double addCHAcidInc(int atomIndex, double pKa) {
        if ((HBT != null) && (HBT[hbtAIndex[atomIndex]][9] != -1)) {
            return -(0.238 * pKa - 0.32);
        }
        return 0.0;
    }

    /**
     * -3.0 if the atom has a nitrogen neighbour.
     */
    private double getNHXIncrement(int atAcid) {
        for (int i = 0; i < cHtab[atAcid].length; i++) {
            if ((cHtab[atAcid][i] < MOLATOMS)
                && isNitrogen(cHtab[atAcid][i])) {
                return -3.0;
            }
        }
        return 0.0;
    }


    /*
     * Correction from the N, O and S neighbours of secatom other than group;
     * the formula depends on type.
     */
    private double getHeteroCorrection(int secatom, int group, int type) {
        int i;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;

        // Only the first three neighbour slots are read, so cHtab[secatom] must hold at least
        // three entries. Otherwise an ArrayIndexOutOfBoundsException is thrown.
        for (i = 0; i < 3; i++) {
            if (cHtab[secatom][i] == group) {
                continue;
            }
            if (isNitrogen(cHtab[secatom][i])) {
                // A nitrogen with three neighbours and a charge other than +1 counts in c2. Every
                // other nitrogen counts in c1.
                if (((cHtab[cHtab[secatom][i]].length == 3) &
                     (atomArray[cHtab[secatom][i]].getCharge() != 1))) {
                    c2++;
                } else {
                    c1++;
                }
            } else if ((getSymbol(cHtab[secatom][i])).equals("O")) {
                c3++;
            } else if ((getSymbol(cHtab[secatom][i])).equals("S")) {
                c4++;
            }
        }

        // Type 4 with c1 = 2 and c2 = 0 gives 3.2. Type 6 with c1 = 1 and c3 = 1 gives 4.0. Any
        // type not listed, such as 1, gives 1.5 only when c1 + c3 or c2 + c3 equals 2.
        if ((type == 4) || (type == 3)) {
            return (Math.abs(c1 - c2) * 1.6);
        } else if (type == 12) {

            if (c3 != 0) {
                return Math.abs(c1 + c3) * 1.2;
            }
            return Math.abs(c1 - c2) * 1.6;
        } else if (type == 11) {
            return Math.abs(c1 - c2 + c3 + c4) * 1.0;
        } else if (type == 6) {

            return Math.abs(2 * c1 - c2 + 2 * c3 + 2 * c4) * 1.0;
        } else if ((c1 + c3 == 2) || (c2 + c3 == 2)) {
            return 1.5;
        } else {
            return 0.0;
        }
    }

    private void setDeprotonationState(int i) {
        int j;
        int[] rlAtType;
        // Cleared first so that a result from an earlier atom does not carry over.
        deprotonation = false;

        rlAtType = findLargestRing(i);
        // -1 in slot 0 means no ring was found, and the flag stays false.
        if (rlAtType[0] != -1) {
            int iSize = aAtoms[rlAtType[0]].length;
            int iAIndx = rlAtType[0];
            for (j = 0; j < iSize; j++) {
                if (atomArray[aAtoms[iAIndx][j]].getCharge() == -1) {
                    deprotonation = true;
                }
            }
        }
    }

    /**
     * Estimates the pKa of the acidic group at atom j from its acid type.
     * Returns NaN for a charged atom or an unknown acid type.
     */
    private double getNHAcidicpKa(int j) {
        double pKa = Double.NaN;
        double Qown = atomArray[j].getCharge();
        int nb1 = pkaAcidType[j][1];
        int nb2 = pkaAcidType[j][2];
        int nb3 = pkaAcidType[j][3];
        int nb4 = pkaAcidType[j][4];
        int nb5 = pkaAcidType[j][6];
        int pt2 = pkaAcidType[j][7];
        int pt3 = pkaAcidType[j][8];
        int pt4 = pkaAcidType[j][9];


        // Charged atoms skip every formula and get NaN.
        if (Qown == 0) {

            switch (pkaAcidType[j][0]) {
            case 1:
                if (pt2 == 10) {
                    double q = Qsum[j] + Qsum[nb3];
                    if (q > 0) {
                        // A positive summed charge uses a power law. For example, q = 1 gives
                        // 0.2309 + 4.052 = 4.2829.
                        pKa = 0.2309 * Math.pow(q, -0.57429) + 4.052;
                    } else {
                        pKa = 52 * (q / (Qsum[j] / Qsum[nb3])) + 6.52;
                    }
                    // Type 1 matches no named branch in getHeteroCorrection, so this adds 1.5 or
                    // 0.0.
                    pKa += getHeteroCorrection(nb1, j, 1);
                    break;
                } else {
                    pKa = 52 * ((Qsum[j] + Qsum[nb3]) / (Qsum[j] /
                        Qsum[nb3])) + 6.52;
                }
                break;
            case 2: {
                double qm = getBondCharge14(nb3);
                double q4 = getBondCharge2(j);
                if (pt2 == 10) {
                    // For pt2 == 10, q4 is replaced, and the getBondCharge2 value is used only in
                    // the else branch.
                    q4 = getBondCharge6(j);
                    // Math.pow of a zero base with a negative exponent is infinite, and of a
                    // negative base with this exponent is NaN, so non-positive q4 takes the linear
                    // line.
                    if (q4 <= 0.0) {
                        pKa = -43.2 * Qsum[j] + 11.505 + 2.0;
                    } else {
                        pKa = 3.6811 * Math.pow(q4, -0.3859);
                    }
                    pKa += -5.0 * qm;
                } else {
                    pKa = -43.2 * Qsum[j] + 11.505 + 2.0 + (-8.5 * qm);
                    if (q4 < 0.11) {
                        pKa += 39.695 * q4 * q4 - 49.03 * q4 + 2.73;
                    } else {
                        pKa += -10.0 * q4 - 1.0;
                    }
                }
                break;
            }
            case 4: {
                double qa = Qsum[j] + 0.1644;
                // Keeping qa above 0.01 keeps the power base positive and away from zero. For
                // example, qa = 0.1 gives about 2.5567 * 2.79 = 7.14.
                if (qa > 0.01) {
                    pKa = 2.5567 * Math.pow(qa, -0.4456);
                } else {
                    pKa = -10.0 * (getBondCharge2(j) + 0.1644) + 14.963;
                }
                double he = getHeteroCorrection(nb1, j, 4);
                pKa += he;

                if (pt2 == 100) {
                    double corr = 0;
                    // The carbamide correction is tried only when the hetero correction is zero.
                    // When it yields nothing, -1.7 applies unless nb4 has carboxy type 700.
                    if (!(he != 0)) {
                        corr = addCarbamideCorrection(nb4);
                    }
                    if (corr != 0) {
                        pKa += corr;
                    } else {
                        if (carboxy[nb4] != 700) {
                            pKa += -1.7;
                        }
                    }
                } else {
                    pKa += addCarbamoylCorrection(nb4);
                }
                break;
            }
            case 5: {
                setProtonationState(j);
                pKa = -39.032 * getBondCharge2(j) + 16.784;
                break;
            }
            case 8:

                pKa = -49.668 * Qsum[j] + 10.667;
                break;

            case 7: {
                if ((pt2 == 10) || (pt2 == 20)) {
                    pKa = -43.2 * Qsum[j] + 11.505;
                } else {
                    pKa = -49.668 * Qsum[j] + 10.667;
                }
                if ((pt2 == 100) || (pt2 == 20)) {
                    pKa += -1.3;
                }
                break;
            }
            case 18: {
                // 2.718282 approximates e, so Qsum[j] = 0 gives 5.9533 + 6.0 = 11.9533.
                pKa = 5.9533 * Math.pow(2.718282, -10.1003 * Qsum[j]) + 6.0;
                break;
            }
            case 29: {
                setProtonationState(j);
                pKa = 0.15 * getHeteroIncrement(j) + getBondCharge2(j);
                // Same as case 0 except for the offsets of 3.5 and 6.5 and the missing ring
                // resonance increment.
                if (pKa < -0.34) {
                   pKa = -6.1329 * pKa + 15.88 + 3.5;
                } else {
                   pKa = -31.4 * pKa + 7.66  + 6.5;
                }
                pKa = pKa + getAlphaHBond(j) + cyanoInc[j];
                // addCHAcidInc scales the pKa accumulated so far, so it must stay after the ring,
                // alpha hydrogen bond and cyano increments. For a running value of 10.0 it
                // subtracts 0.238 * 10.0 - 0.32 = 2.06.
                pKa += addCHAcidInc(j, pKa);
                break;
            }
            case 0: {
                setProtonationState(j);
                pKa = 0.15 * getHeteroIncrement(j) + getBondCharge2(j);
                if (pKa < -0.34) {
                    pKa = -6.1329 * pKa + 15.88;
                } else {
                    pKa = -31.4 * pKa + 7.66;
                }
                pKa = pKa + getRingResInc(j) + getAlphaHBond(j) + cyanoInc[j];
                // addCHAcidInc scales the pKa accumulated so far, so it must stay after the ring,
                // alpha hydrogen bond and cyano increments. For a running value of 10.0 it
                // subtracts 0.238 * 10.0 - 0.32 = 2.06.
                pKa += addCHAcidInc(j, pKa);
                break;
            }
            case 15:
                pKa = -49.668 * Qsum[j] + 10.667;
                break;
            case 14: {
                pKa = -49.668 * Qsum[j] + 10.667;
                break;
            }


            case 13: {
                pKa = -49.668 * Qsum[j] + 10.667;
                break;
            }

            case 17: {
                if (isNegativeNb(j)) {
                    pKa = -42.710 * Qsum[j] + 13.180;
                } else {
                    // Charges above -0.11 use the exponential and lower ones the linear line. At
                    // -0.11 these give about 18.1 and 17.9.
                    if (Qsum[j] > -0.11) {
                        pKa = 5.9533 * Math.pow(2.718282, -10.1003 *  Qsum[j]);
                    } else {
                        pKa = -42.710 * Qsum[j] + 13.180;
                    }
                }
                if (carboxy[nb4] == 600) {
                    pKa += 1.5;
                }

                if((aza[j] != -1) && (pt2 != 100)) {
                    pKa += 2.5;
                }

                if(pt2 == 100){
                    pKa += -2.0;
                } else if(pt2 == 200) {
                    pKa += 0.0;
                }
                break;
            }
            case 3: {

                if (Qsum[j] > 0.0) {
                    pKa = 4.8637 * Math.pow(Qsum[j], -.3327);
                } else {
                    pKa = -10 * getBondCharge2(j) + 14.963;
                }
                break;

            }
            case 6: {
                double b16 = getBondCharge16(j);
                // Both branches share the b16 curve, and only pt2 == 10 adds the doubled hetero
                // correction.
                if (pt2 != 10) {
                    if (b16 < 0.086) {
                        pKa = 163.3 * b16 * b16 - 38.804 * b16 + 11.75;
                    } else {
                        pKa = -35.14 * b16 + 12.64;
                    }
                } else {
                    if (b16 < 0.086) {
                        pKa = 163.3 * b16 * b16 - 38.804 * b16 + 11.75;
                    } else {
                        pKa = -35.14 * b16 + 12.64;
                    }
                    pKa += 2 * getHeteroCorrection(nb1, j, 6);

                }

                // aza[j] is used as an atom index only when it is not -1.
                if(aza[j] != -1) {
                    pKa += 3.5;
                    if (atomArray[aza[j]].getCharge() == 1) {
                        pKa += 2.5;
                    }
                    if(pt4 == 200) {
                       pKa += -1.0;
                    } else if( pt4 == 100) {
                       pKa += -4.0;
                    }
                }
                break;
            }


            case 11: {
                // The hetero correction is taken at nb2 relative to nb4, not at j.
                pKa = -33.819 * getBondCharge2(j) + 14.963 + 2
                        * getHeteroCorrection(nb2, nb4, 11);

                if (pt2 == 100 && groupType[j] == 10) {
                    pKa += 1.8;
                }
                break;
            }

            case 12: {
                double qCO = getCONHCharge(nb4);
                double rs = setAtomSphere(nb4, 3, 0.75);
                // Equivalent to qCO > -0.2.
                if (1.0 + qCO > 0.8) {
                    pKa = 0.45299 * Math.pow(1.0 + qCO, -6.3512) + 0.67553 * rs +
                        4.975;
                } else {
                    pKa = -14.06 * (1.0 + qCO) + 13.85 + 0.67553 * rs + 4.975;
                }
                if (pt2 == 200) {
                    if(isOrthoHetero(pkaAcidType[j][2])) {
                        pKa += 1.2;
                    } else {
                        pKa += -2.2;
                    }
                } else if (pt2 == 100) {
                    // For pt2 == 100 the value is replaced outright, so the CONH charge and sphere
                    // terms above are discarded.
                    pKa = -23.37 * getBondCharge2(j) + 11.607;
                }
                break;
            }
            case 21: {
                double Q = getBondCharge2(nb4) + Qsum[j];
                if (Q < 0.136) {
                    pKa = -24.618 * Q + 13.550;
                } else {
                    pKa = 0.6224 * Math.pow(Q, -1.3858);
                }
                break;
            }
            case 22: {
                // The return value is not used. The call runs before getDL for the same atom.
                getDelIsland(j, 3);
                double DL = getDL(j);
                double qRs = setAtomSphere(j, 4, 0.75) / (double) atomCount;

                pKa = 7.72 - 0.64 * getBondCharge8(j,22) + 1.16 * qRs -
                    1.42 * DL + getHeteroCorrection(nb1, j, 4) +
                        addCarbamoylCorrection(nb4);

                break;
            }

            case 23: {
                pKa = -10.0 * (getBondCharge2(j) + 0.1997) + 11.6;
                break;
            }
            case 24: {
                pKa = -42.710 * Qsum[j] + 13.180;
                int nAcid = aza[j];
                if (nAcid != -1) {
                    if (carboxy[nAcid] != 200) {
                        pKa += 1.5;
                    }
                    if (atomArray[nAcid].getCharge() == -1) {
                        pKa += 4.0;
                    }
                }
                pKa += addHeteroKetoCorrection(nb4);
                break;
            }
            case 25: {
                if (aza[j] != -1)
                {
                    pKa = -7.9500 * (getCONHCharge(nb4) + getCONHCharge(nb5)) + 6.97;
                } else {
                    pKa = -43.200 * (Qsum[j]) + 11.505;
                }

                if (pt2 == 200) {
                    pKa += -2.0;
                }
                if (pt2 == 100) {
                    pKa += -1.7;
                } else {
                    pKa += addCarbamoylCorrection(nb4);
                }
                break;
            }



            case 26: {

                if (aza[j] != -1)
                {
                    pKa = -7.9500 * (getCONHCharge(nb4) + getCONHCharge(nb5)) + 6.97;
                } else {
                    pKa = -43.200 * (Qsum[j]) + 11.505;
                }
                int nbd = pt2;

                if (nbd == 200) {
                    pKa += -1.5;
                } else if (nbd == 600) {
                    pKa += 0.0;
                } else if (pt2 != 100) {
                    int nAcid = aza[j];
                    if ((nAcid != -1))
                        if (!(carboxy[nAcid] == 200)) {
                            pKa += 1.5;
                        }
                }

                // For pt2 == 300 the aza increment above can also apply, so the two 1.5 steps
                // cancel when aza[j] qualifies.
                if (pt2 == 300) {
                    pKa -= 1.5;
                } else if (pt2 == 100) {
                    pKa += addSideCorr(pt3);
                }
                break;
            }
            case 27: {
                double piB = 0;
                int k = nAtIndex[j];
                // Each filled slot adds its bond charge minus its partial charge. With no filled
                // slots, piB stays 0 and the pKa is 10.930.
                for (int i = 0; i < 6; i++) {
                    if (nVinilInfo[k][i] != -1) {
                        piB = piB + getBondCharge12(nVinilInfo[k][i]) + -Qsum[
                            nVinilInfo[k][i]];
                    }
                }

                pKa = 10.930 * Math.pow(2.718282, -1.2263 * piB);

                break;
            }
            case 28: {
                double piB = 0;
                double deltaB = 0;
                int k = nAtIndex[j];
                for (int i = 0; i < 6; i++) {
                    if (nVinilInfo[k][i] != -1) {
                        piB = piB + getBondCharge12(nVinilInfo[k][i]) + -Qsum[
                            nVinilInfo[k][i]];
                    }
                }
                // Case 28 adds the column 1 neighbour on top of the vinyl sum used in case 27.
                deltaB = piB + getBondCharge12(pkaAcidType[j][1]) + -Qsum[
                    pkaAcidType[j][1]];

                pKa = 10.930 * Math.pow(2.718282, -1.2263 * deltaB);
                break;
            }
            case 10: {
                pKa = -49.668 * Qsum[j] + 10.667;
                if (pt2 == 100) {
                    pKa += -2.2;
                }
                break;
            }
            case 16: {
                if (aza[j] != -1)
                {
                    pKa = -7.9500 * (getCONHCharge(nb4) + getCONHCharge(nb5)) + 6.97;
                } else {
                    pKa = -43.200 * (Qsum[j]) + 11.505;
                }
                if (pt2 == 100) {
                    pKa += 1.3;
                    pKa += addSideCorr(pt3);
                } else if (pt2 == 600) {
                    pKa += 0.0;
                } else if (pt2 == 300) {
                    // A nonzero S or O increment takes the place of the default 1.3 rather than
                    // adding to it.
                    double so = getSorOCarbamoyl(nb4, nb5);
                    if(so != 0.0) {
                      pKa += so;
                    } else {
                        pKa += 1.3;
                    }
                    pKa += addSideCorr(pt3);
                    pKa += addKetoKetoCorr(nb4, nb5);

                } else if (pt2 == 500) {
                    pKa += 1.3;
                } else if (pt2 == 200) {
                    pKa += addSideCorr(pt3);
                } else {
                    // Reached for pt2 == 400 and for every code not handled above.
                    pKa += 3.2;
                    if ((groupType[j] == 10) && (pt2 == 400)) {
                        pKa += 1.3;
                    }
                    pKa += addKetoKetoCorr(nb4, nb5);
                }
                break;
            }
            case 19: {
                pKa = -23.7300 * getCONHCharge(nb4) - 14.76 * Qsum[j] -
                    0.13 * setAtomSphere(nb4, 3, .75) + 4.49;

                if (carboxy[nb4] == 600) {
                    pKa += -5.0;
                }
                if (aza[j] != -1) {
                    pKa += 1.5;
                }
                break;
            }

            case 20: {
                if (aza[j] != -1)
                {
                    pKa = -7.9500 * (getCONHCharge(nb4) + getCONHCharge(nb5)) + 6.97;
                } else {
                    pKa = -43.200 * (Qsum[j]) + 11.505;
                }
                pKa -= 3.6;
                break;
            }
            case 9: {
                // The exponent uses the charge of the column 2 neighbour, not of j.
                pKa = 10.128 * Math.pow(2.718282, -1.8243 * Qsum[pkaAcidType[
                                        j][2]]);
                if (pt2 == 100) {
                    pKa += -1.7;
                }
                pKa += addAmideHaloCorr(j);
                break;
            }
            default: {
                pKa = Double.NaN;
                break;
            }
            }
        }
        return pKa;
    }
}
