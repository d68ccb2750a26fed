package beldetia.calculations;

/**
 * Basic pKa estimates for single atoms. They are built from partial charges and from per-atom type
 * rows in pkaBasicType, whose column 0 selects the model and whose later columns hold subtypes and
 * related atom indices.
 */
public class pKa extends Charge {

    private int atomCount;
    public boolean protonation = false;
    protected int pkaAcidType[][] = null;
    protected int pkaBasicType[][] = null;
    protected int[] nAtIndex = null;
    private int nVinilInfo[][] = null;
    boolean phosphine;
    private int sphereSize;
    private boolean acidTypesAvailable = false;
    private boolean baseTypesAvailable = false;

    private void setProtonationState(int aIndex) {
        int i;

        protonation = false;
        // The loop stops at the first +1 atom that has a basic type. protonation is true only if
        // some cation is also a classified basic centre.
        for (i = 0; !protonation & i < MOLATOMS; i++) {
            if (atomArray[i].getCharge() == 1 && pkaBasicType[i][0] != -1) {
                protonation = true;
            }
        }
    }

    private double getHBondCorrection(int aLabel) {
        int i, cAt;
        double hbond = 0.0;

        for (i = 0; i < cHtab[aLabel].length; i++) {
            cAt = cHtab[aLabel][i];
            if (cHtab[cAt].length == 3 && isNitrogen(cAt)) {
                // Each matching neighbour overwrites hbond rather than adding to it, so the last
                // nitrogen neighbour with three entries wins. For example, Qsum = -0.05 gives
                // 0.798 + 0.4528 + 0.6 = 1.85.
                hbond = -15.96 * Qsum[aLabel] + 0.4528 + 0.6;
            }
        }
        return hbond;
    }

    private double getAlphaHBond(int aLabel) {
        int i, cAt;

        for (i = 0; i < cHtab[aLabel].length; i++) {
            cAt = cHtab[aLabel][i];
            // This returns on the first aromatic nitrogen neighbour. A zero or positive charge on
            // the centre never earns the 2.2 bonus.
            if (isNitrogen(cAt) && isArA(cAt) & Qsum[aLabel] < 0.) {
                return 2.2;
            }
        }
        return 0.0;
    }

    private double getBpKa(int aIndex) {
        // NaN is the result for charged atoms, other elements and unlisted type codes, so callers
        // see NaN wherever no basic estimate applies.
        double BpKa = Double.NaN;
        double increment = 0.;
        int hBondIndex;

        // phosphine is cleared on every call because the shared helpers read it to pick their
        // phosphorus coefficients. Only the "P" branch below sets it, just before it delegates, so
        // nitrogen results never carry a stale flag.
        phosphine = false;

        getSymbol(aIndex);
        double subCharge = atomArray[aIndex].getCharge();

        hBondIndex = -1;
        // The basic and acid type tables are built once, on the first call, and then reused. Case
        // 0 below reads pkaAcidType as well as pkaBasicType, so both tables must exist before the
        // switch runs.
        if (!baseTypesAvailable) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }
        if (!acidTypesAvailable) {
            setAcidTypes();
            acidTypesAvailable = true;
        }
        // only neutral species are handled
        if (subCharge == 0.0) {
            if (getSymbol(aIndex).equals("N")) {
                switch (pkaBasicType[aIndex][0]) {
                    case 200:
                        setDeprotonationState(aIndex);
                        BpKa = -47.59 * Qsum[aIndex] - 17.26 * (getBondCharge2(aIndex) - Qsum[aIndex]) - 1.0 * getHBondCorrection(aIndex) - 5.97 + getAzaInc(aIndex)
                                + cyanoInc[aIndex];
                        break;
                    case 500:
                    case 600:
                        double is = getHeteroAtomCharge(aIndex);
                        // For aliphatic neighbours (acid type 100) the charge is rescaled to
                        // 0.6503*is - 0.1 before it is used. For example, is = -0.2 becomes
                        // -0.230.
                        if (pkaBasicType[aIndex][10] == 100) {
                            is += -0.3497 * is - 0.1;//aliphatic
                        }
                        increment = -107.30000000000001 * is - 22.20700 + getHaloInc(aIndex);
                        increment += getHBond3(aIndex, is);
                        increment += addOrthoAzaCorrection(aIndex);
                        // The term -50*is - 14.52 is zero at is = -0.2904, so the extra correction
                        // starts from nothing at the threshold. For example, is = -0.3 gives 15.0
                        // - 14.52 = 0.48, which is subtracted from the increment.
                        if (is < -0.2904) {
                            increment -= -50.0 * is - 14.52;
                        }
                        if (pkaBasicType[aIndex][0] == 500) {
                            BpKa = increment + cyanoInc[aIndex];
                        } else {
                            BpKa = increment;
                            // Type 600 rescales the whole increment as 0.83x + 3.02, and the cyano
                            // term is added after that rescaling, so it is not scaled.
                            BpKa = 0.83 * BpKa + 3.02;
                            BpKa += cyanoInc[aIndex];
                        }
                        break;
                    case 1000:
                        //aliphatic amines
                        BpKa = getAliphaticBasicpKa(aIndex);
                        break;
                    case 5:
                        //imides
                        BpKa = getAliphaticImidepKa(aIndex);
                        break;
                    case 1:
                        //anilines
                        BpKa = getHeteroAnilinepKa(aIndex);
                        break;
                    case 0:
                        is = getBondCharge2(aIndex);
                        BpKa = -14.227 * is - 0.3171 - 0.7;
                        if (aza[aIndex] != -1) {
                            BpKa -= 5.0;
                        }
                        // Acid types 22 and 23 on the same atom lower the basic value by 2.2.
                        if (pkaAcidType[aIndex][0] == 22 || pkaAcidType[aIndex][0] == 23) {
                            BpKa -= 2.2;
                        }
                        break;
                    case 2:
                        double DeltaPi;

                        int TempType;
                        TempType = pkaBasicType[aIndex][1];
                        DeltaPi = getBondCharge10(aIndex);
                        // The log form is used only when DeltaPi > 0.009, which keeps the
                        // logarithm's argument positive. At that threshold the value is about
                        // -1.4455*(-4.711) - 8.27 = -1.46.
                        if (DeltaPi > 0.009) {
                            BpKa = -1.4455 * Math.log(DeltaPi) - 8.27;
                        }
                        else {
                            if (Qsum[aIndex] > 0.) {
                                BpKa = -543.48 * Qsum[aIndex] * Qsum[aIndex] - 38.08 * Qsum[aIndex] + 0.42;
                                if (TempType == 201) {
                                    BpKa -= 1.4;
                                }
                            } else {
                                BpKa = 5.38 * Qsum[aIndex] + 0.25 * setAtomSphere(aIndex, 4, 0.75) - 0.96;
                                if (TempType == 201) {
                                    BpKa -= 1.4;
                                }
                            }
                        }
                        break;
                    case 3:
                        //Guanidine and amidine like structures
                        BpKa = getGuaAmidinepKa(aIndex);
                        break;
                }
            } else if (getSymbol(aIndex).equals("C")) {
                if (pkaBasicType[aIndex][0] == 101) {
                    BpKa = -504.88 * Qsum[aIndex] - 22.23;
                    // Carbon bases are capped at 0.6. For example, Qsum = -0.046 gives 1.00 before
                    // the cap.
                    if (BpKa > 0.6) {
                        BpKa = 0.6;
                    }
                }
            } else if (getSymbol(aIndex).equals("O")) {
                // AttachedTo is read before the switch because case 3000 uses it without
                // reassigning it.
                int AttachedTo = pkaBasicType[aIndex][1];
                switch (pkaBasicType[aIndex][0]) {
                    case 2000:
                        AttachedTo = pkaBasicType[aIndex][1];
                        BpKa = -114.3 * Qsum[aIndex] - 13.26 * getBondCharge2(AttachedTo) - 27.67;
                        break;
                    case 3000:
                        BpKa = -35.0 * (getBondCharge11(AttachedTo) - Qsum[aIndex]);
                        break;
                    case 4000:
                        AttachedTo = pkaBasicType[aIndex][1];
                        if (aza[AttachedTo] != -1) {
                            BpKa = -114.3 * Qsum[aIndex] - 13.26 * getBondCharge2(AttachedTo) - 27.67;
                        }
                        else {
                            BpKa = -35.0 * (getBondCharge11(AttachedTo) - Qsum[aIndex]);
                        }
                        break;
                }
            } else if (getSymbol(aIndex).equals("P")) {
                int AttachedTo = pkaBasicType[aIndex][1];
                if (pkaBasicType[aIndex][0] == 2000) {
                    phosphine = true;

                    BpKa = getAliphaticBasicpKa(aIndex);
                }
                // Phosphorus takes the aniline route only when the subtype code in column 1 is
                // below 900. The two tests are exclusive because they check different values of
                // column 0.
                if (pkaBasicType[aIndex][0] == 1 && AttachedTo < 900) {
                    phosphine = true;
                    BpKa = getHeteroAnilinepKa(aIndex);
                }
            }
        }

        return BpKa;

    }

    /**
     * Only aminType values 1, 2 and 3 are handled. Any other value returns NaN.
     */
    private double getAliphaticBasicpKa(int aIndex) {

        int DownLabel;
        int JJ;
        int Type = pkaBasicType[aIndex][0];
        int CheckBhType = pkaBasicType[aIndex][1];
        int amineLabel = pkaBasicType[aIndex][2];
        int aminType = pkaBasicType[aIndex][3];
        int cyclic = pkaBasicType[aIndex][4];
        int stericC = pkaBasicType[aIndex][5];
        int WeObey = pkaBasicType[aIndex][7];
        int bondLabel = pkaBasicType[aIndex][9];
        int CheckHAcidType = pkaBasicType[aIndex][10];

        double is = Double.NaN;
        double BpKa = Double.NaN;
        double increment = 0.;
        double ZERO;

        ZERO = 0.75;

        if (aminType == 1) {
            increment = 0.;
            is = getBondCharge2(aIndex);
            double sphereInc = 0.72 * setAtomSphere(aIndex, 3, ZERO) - 2.3;
            if (CheckBhType == 20 || CheckBhType == 25) {
                increment = -26.42 * Qpi[aIndex] + 3.0 * getAlphaAminInc(aIndex);
                if (phosphine) {
                    BpKa += -4.5;
                }
            }
            if (phosphine) {
                BpKa = -9.98 * is + sphereInc + increment - 5.6;
            }
            else {
                BpKa = -29.98 * is + sphereInc + increment;
            }
            BpKa = BpKa + addsAmineAzaCorrection(aIndex) + cyanoInc[aIndex] + addsGammaAmineCorrection(aIndex);
            if (CheckHAcidType == 31 || CheckHAcidType == 32) {
                BpKa += -3.0;
            }
            if (WeObey == 100) {
                BpKa += -2.0;
            }
        } else if (aminType == 2) {

            DownLabel = -1;
            increment = 0.;
            if (CheckBhType == 20) {
                if (!phosphine) {
                    for (JJ = 0; JJ < 6; JJ++) {
                        // nAtIndex maps the atom to its row in nVinilInfo. That row holds up to
                        // six atom indices, and -1 marks an empty slot, which the loop skips.
                        DownLabel = nVinilInfo[nAtIndex[aIndex]][JJ];
                        if (DownLabel != -1) {
                            increment = increment + getBondCharge12(DownLabel) + (-Qsum[DownLabel]);
                        }
                    }
                    // Each vinylogous atom contributes getBondCharge12 minus its Qsum. Subtype 20
                    // scales that sum by -9.25, and subtype 25 scales it by -7.26 further down.
                    increment = -9.25 * increment - 6.22;
                }
                else {
                    increment = -2.31;
                }
                if (WeObey == 100) {
                    increment += -1.5;
                }
            }
            else if (CheckBhType == 25) {
                if (!phosphine) {
                    for (JJ = 0; JJ < 6; JJ++) {
                        DownLabel = nVinilInfo[nAtIndex[aIndex]][JJ];
                        if (DownLabel != -1) {
                            increment = increment + getBondCharge12(DownLabel) + (-Qsum[DownLabel]);
                        }
                    }
                    increment = -7.26 * increment - 8.31;
                }
                else {
                    increment = -4.31;
                }
                if (WeObey == 100) {
                    increment += -2.5;
                }
            }

            if (phosphine) {
                BpKa = -41.44 * getBondCharge2(aIndex) + 20.98 * Qsum[aIndex] + 0.64 * setAtomSphere(aIndex, 4, ZERO) + 0.03 + increment - 5.5;
            }
            else {
                BpKa = -41.44 * getBondCharge2(aIndex) + 20.98 * Qsum[aIndex] + 0.64 * setAtomSphere(aIndex, 4, ZERO) + 0.03 + increment;
            }
            BpKa += 0.95 * getAlphaAminInc(aIndex);
            // Subtypes 300 and 200 in column 7 skip the aza correction. The cyano and gamma terms
            // still apply.
            if (WeObey != 300 && WeObey != 200) {
                BpKa += addsAmineAzaCorrection(aIndex);
            }
            BpKa = BpKa + cyanoInc[aIndex] + addsGammaAmineCorrection(aIndex);
            if (CheckHAcidType == 31 || CheckHAcidType == 32) {
                BpKa += -3.0;
            }
        } else if (aminType == 3) {//tertiary amines...
            is = getBondCharge2(aIndex);
            double StericInc = 0.;
            StericInc = getStericIncrement(aIndex);
            // The sphere-normalised form is used only when a bond label exists, there is no aza
            // neighbour and the steric increment is zero.
            if (bondLabel != -1 && aza[aIndex] == -1 && StericInc == 0.0) {
                increment = -24.36 * is + 2.38 * setAtomSphere(aIndex, 6, ZERO) / atomCount + 0.87;
            }
            else {
                if (phosphine) {
                    increment = -40.67 * is + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 6.95;
                }
                else {
                    increment = -40.67 * is + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95;
                }
            }
            if (CheckBhType == 20 || CheckBhType == 25) {
                increment += -15.05 * Qpi[aIndex] + 1.6;
                if (phosphine) {
                    increment += -1.9;
                }
            }
            if (stericC != -1) {
                if (Qsum[aIndex] > -0.1) {
                    // 2.718282 stands in for e, so this adds 2.5*exp(-Qsum). At Qsum = -0.05 that
                    // is about 2.63.
                    increment += 2.5 * Math.pow(2.718282, -Qsum[aIndex]);
                }
                else if (Qsum[aIndex] > -0.16) {
                    // The second exponential covers -0.16 < Qsum <= -0.1. For example, Qsum =
                    // -0.12 gives 0.0013*exp(6.54), about 0.90. A Qsum of -0.16 or below adds
                    // nothing here.
                    increment += 0.0013 * Math.pow(2.718282, -54.497 * Qsum[aIndex]);
                }
            }

            BpKa = increment + getAlphaAminInc(aIndex) + StericInc;
            if (WeObey != 300 && WeObey != 200) {
                BpKa += addsAmineAzaCorrection(aIndex);
            }
            BpKa = BpKa + cyanoInc[aIndex] + addsGammaAmineCorrection(aIndex) + addsBetaAmineCorrection(aIndex);
            if (CheckHAcidType == 31 || CheckHAcidType == 32) {
                BpKa += -3.0;
            }

            if (WeObey == 100) {
                BpKa += -2.5;
            }
        }
        return BpKa;
    }

    private double getAliphaticImidepKa(int aIndex) {

        int Type = pkaBasicType[aIndex][0];
        int CheckBhType = pkaBasicType[aIndex][1];
        int amineLabel = pkaBasicType[aIndex][2];
        int aminType = pkaBasicType[aIndex][3];
        int cyclic = pkaBasicType[aIndex][4];
        int stericC = pkaBasicType[aIndex][5];
        int WeObey = pkaBasicType[aIndex][7];
        int bondLabel = pkaBasicType[aIndex][9];
        int CheckHAcidType = pkaBasicType[aIndex][10];

        double is = Double.NaN;
        double increment;
        double BpKa;

        is = getBondCharge2(aIndex);
        increment = -31.09 * is - 1.22 * Qsum[aIndex] + 2.99 * (setAtomSphere(aIndex, 10, 1.0) / atomCount) - 5.18;
        // The aza penalty depends on the basic type of the aza atom: 1 gives -3.0, 1000 gives -5.0
        // and anything else gives -5.55.
        if (aza[aIndex] != -1) {
            switch (pkaBasicType[aza[aIndex]][0]) {
                case 1:
                    increment += -3.0;
                    break;
                case 1000:
                    increment -= 5.0;
                    break;
                default:
                    increment -= 5.55;
            }
        }
        // Subtype codes not listed here add no increment. Codes 60 and 11 are spelled out only to
        // document their values.
        if (CheckBhType == 40) {
            increment += getVinilPathIncrement(aIndex);
        } else if (CheckBhType == 45) {
            increment += 1.3;
        } else if (CheckBhType == 50) {
            increment += 1.1;
        } else if (CheckBhType == 51) {
            increment += -2.1;
        } else if (CheckBhType == 60) {
            increment += 0.0;
        }
        else if (CheckBhType == 11) {
            increment += -4.5;
        }
        BpKa = increment + cyanoInc[aIndex];

        // stericC 20, and any other value except 10, leaves the value unchanged.
        if (stericC == 10) {
            BpKa += 2.2;
        } else if (stericC == 20) {
            BpKa += 0.0;
        }
        return BpKa;
    }

    private double getGuaAmidinepKa(int aIndex) {

        int Type = pkaBasicType[aIndex][0];
        int CheckBhType = pkaBasicType[aIndex][1];
        int amineLabel = pkaBasicType[aIndex][2];
        int aminType = pkaBasicType[aIndex][3];
        int cyclic = pkaBasicType[aIndex][4];
        int stericC = pkaBasicType[aIndex][5];
        int WeObey = pkaBasicType[aIndex][7];
        int bondLabel = pkaBasicType[aIndex][9];
        int CheckHAcidType = pkaBasicType[aIndex][10];

        double increment;
        double ZERO;

        ZERO = 0.75;

        double BpKa = Double.NaN;
        // Subtype 1, subtypes 12/14 and the amidine list use disjoint codes, so at most one block
        // sets BpKa. Any other code returns NaN.
        if (CheckBhType == 1) {
            // getDelIsland runs first, with the depth this branch uses, and the formula then reads
            // sphereSize.
            getDelIsland(amineLabel, 15);
            increment = 0.;
            increment = -11.162 * getBondCharge4(amineLabel)
                    + 0.372 * setAtomSphere(amineLabel, 10, ZERO)
                    - 0.138 * sphereSize + 3.71;
            increment += setGuanidinAzaCorrection(aza[aIndex]);
            if (stericC != -1) {
                if (isCommonHetero(amineLabel)) {
                    // Only a non-carbon amineLabel gets the tripled charge term. isCommonHetero
                    // counts every symbol except "C" as hetero.
                    increment += -11.26 * Qsum[amineLabel] * 3.;
                }
                increment += -3.26;
            }
            if (aza[aIndex] != -1) {
                if (pkaBasicType[aza[aIndex]][0] == 1) {
                    increment += 1.5;
                }
            }
            BpKa = increment + cyanoInc[aIndex];
        }
        if (CheckBhType == 12 || CheckBhType == 14) {
            getDelIsland(amineLabel, 15);
            increment = 0.;
            increment = -11.162 * getBondCharge4(amineLabel)
                    + 0.372 * setAtomSphere(amineLabel, 10, ZERO)
                    - 0.138 * sphereSize + 3.71;
            increment += setGuanidinAzaCorrection(aza[aIndex]);
            if (CheckBhType == 14) {
                increment += -1.2;
            }
            if (stericC != -1) {
                increment += -3.26;
            }
            BpKa = increment + cyanoInc[aIndex];
        }

        if (CheckBhType == 2 || CheckBhType == 120 || CheckBhType == 121 || CheckBhType == 22 || CheckBhType == 122) //Amidines
        {
            increment = 0.;
            // A ring atom of subtype 22 is scored with the imide formula instead of the amidine
            // one.
            if (CheckBhType == 22 && isInRing[aIndex]) {
                increment = -31.09 * getBondCharge2(aIndex) - 1.22 * Qsum[aIndex] + 2.99 * (setAtomSphere(aIndex, 10, 1.0) / atomCount) - 5.18;
            } else {
                if (CheckBhType != 120 && CheckBhType != 121) {
                    if (CheckBhType == 122) {
                        getDelIsland(amineLabel, 15);
                        increment = -11.162 * getBondCharge4(amineLabel) + 0.372 * setAtomSphere(amineLabel,
                                10,
                                ZERO) - 0.138 * sphereSize + 3.71;
                    } else {
                        // This branch uses depth 2, unlike the depth 15 used by the guanidine
                        // branches, and its sphereSize coefficient differs to match.
                        getDelIsland(amineLabel, 2);
                        increment = -22.08 * getBondCharge4(amineLabel) + 0.625 * setAtomSphere(amineLabel,
                                2,
                                ZERO) - 0.49 * sphereSize - 0.068;
                        // isAmidinImide returns -1 when no pattern applies. Codes 1 to 4 shift the
                        // value, and code 5 leaves it unchanged.
                        int hIsland = isAmidinImide(amineLabel, aIndex);
                        if (hIsland != -1) {
                            switch (hIsland) {
                                case 1:
                                    increment += -7.5;
                                    break;
                                case 2:
                                    increment += -4.5;
                                    break;
                                case 3:
                                    increment += -3.5;
                                    break;
                                case 4:
                                    increment += 2.4;
                                    break;
                                case 5:
                                    increment += 0.0;
                                    break;
                            }
                        }
                    }
                } else {
                    // Column 11 of the type row holds a second atom index, whose bond charge
                    // enters here.
                    increment = -38.52 * getBondCharge2(aIndex)
                            + 9.50 * (setAtomSphere(amineLabel, 4, 0.75) / atomCount)
                            + 3.20 * getBondCharge2(pkaBasicType[aIndex][11]) - 7.60;
                    if (CheckBhType == 121) {
                        increment += -1.5;
                    }
                }
            }
            increment += setAmidinAzaCorrection(aza[aIndex]);
            if (stericC != -1) {
                increment += -3.26;
            }
            BpKa = increment + cyanoInc[aIndex];
        }
        return BpKa;
    }

    private double getHeteroAnilinepKa(int aIndex) {
        int Type = pkaBasicType[aIndex][0];
        int CheckBhType = pkaBasicType[aIndex][1];
        int amineLabel = pkaBasicType[aIndex][2];
        int aminType = pkaBasicType[aIndex][3];
        int cyclic = pkaBasicType[aIndex][4];
        int stericC = pkaBasicType[aIndex][5];
        int WeObey = pkaBasicType[aIndex][7];
        int bondLabel = pkaBasicType[aIndex][9];
        int CheckHAcidType = pkaBasicType[aIndex][10];

        double is = Double.NaN;
        double increment;

        double BpKa = Double.NaN;
        if (CheckBhType == 11) {
            if (phosphine) {
                increment = -51.05 * getBondCharge2(aIndex) - 26.24 * Qpi[aIndex] + 59.61677 * Qsum[aIndex] - 2.69601;
            } else {
                increment = -61.05 * getBondCharge2(aIndex) - 26.24 * Qpi[aIndex] + 59.61677 * Qsum[aIndex] + 5.69601;
            }
            BpKa = increment;
        } else if (CheckBhType == 244 || CheckBhType == 901) {
            is = getBondCharge2(aIndex);
            increment = -31.09 * is - 1.22 * Qsum[aIndex] + 2.99 * (setAtomSphere(amineLabel, 4, 0.75) / atomCount) - 6.58;
            // The aza correction is skipped when the aza atom is marked as carboxy. An aromatic
            // aza atom always takes -2.9.
            if (aza[aIndex] != -1 && carboxy[aza[aIndex]] == -1) {
                if (isArA(aza[aIndex])) {
                    increment += -2.9;
                } else {
                    if (pkaBasicType[aza[aIndex]][1] == 901) {
                        increment += -2.9;
                    }
                    if (pkaBasicType[aza[aIndex]][1] == 1000) {
                        increment += 0.45;
                    }
                }
            }
            if (CheckBhType == 244) {
                increment += 1.5;
            }
            BpKa = increment;
        } else if (CheckBhType == 902)
        {
            is = getBondCharge7(amineLabel, aIndex);
            increment = 0.;
            increment = -87.56 * Qsum[aIndex] - 22.28 * is - 14.85;
            BpKa = increment;
        } else if (CheckBhType == 903) {
            increment = 0.;
            increment = -107.30000000000001 * Qsum[aIndex] - 23.60 + 0.78 * getAliphaticPolInc(aIndex, 4, 0.75);

            BpKa = increment;
        } else if (CheckBhType == 904) {
            increment = 0.;
            increment = -107.30000000000001 * Qsum[aIndex] - 23.207 + 0.8 * getAliphaticPolInc(aIndex, 4, 0.75);

            BpKa = increment + cyanoInc[aIndex];
        } else {
            // Any subtype not listed falls through to the general aniline model.
            BpKa = getAnilinepKa(aIndex);
        }
        return BpKa;
    }

    /**
     * aminType values outside 1 to 3 return NaN.
     */
    private double getAnilinepKa(int aIndex) {
        int Type = pkaBasicType[aIndex][0];
        int CheckBhType = pkaBasicType[aIndex][1];
        int amineLabel = pkaBasicType[aIndex][2];
        int aminType = pkaBasicType[aIndex][3];
        int cyclic = pkaBasicType[aIndex][4];
        int stericC = pkaBasicType[aIndex][5];
        int WeObey = pkaBasicType[aIndex][7];
        int bondLabel = pkaBasicType[aIndex][9];
        int CheckHAcidType = pkaBasicType[aIndex][10];

        double increment;
        double ZERO;

        ZERO = 0.75;

        double BpKa = Double.NaN;
        if (aminType == 1) {
            BpKa = -98.068 * getBondCharge2(aIndex) - 306.723 * Qsum[aIndex] + 703.057 * Qpi[aIndex] + 0.912 * (setAtomSphere(aIndex, 10, 1) / atomCount) - 166.930 + addsAminCorrection(aIndex, 1) + cyanoInc[aIndex];
        } else if (aminType == 2) {
            if (CheckBhType == 16 || CheckBhType == 17) {
                increment = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95;
                if (CheckBhType == 16) {
                    increment += 3.50;
                } else {
                    increment += 0.50;
                }
                BpKa = increment;
            } else if (CheckBhType == 15) {
                BpKa = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95 - 15.05 * Qpi[aIndex] + addsAminCorrection(aIndex, 2) + cyanoInc[aIndex];
            } else {
                if (phosphine) {
                    // Phosphorus uses a smaller pi-charge coefficient (-25.64 against -45.64) and
                    // a constant of -2 instead of +7.73.
                    BpKa = -3.34 * getBondCharge6(aIndex) - 25.64 * getAromaticPiBondCharge(aIndex) + 0.28 * getAliphaticPolInc(aIndex, 10, 0.75) - 2;
                } else {
                    BpKa = -3.34 * getBondCharge6(aIndex) - 45.64 * getAromaticPiBondCharge(aIndex) + 0.28 * getAliphaticPolInc(aIndex, 10, 0.75) + 7.73;
                }
                BpKa = BpKa + getBetaCorrection(aIndex) + addsAminCorrection(aIndex, 2) + cyanoInc[aIndex];
            }
        } else if (aminType == 3) {
            if (CheckBhType == 16 || CheckBhType == 17) {
                BpKa = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95;
                if (CheckBhType == 16) {
                    BpKa += 2.50;
                } else {
                    BpKa += -0.50;
                }
            } else {
                if (CheckBhType == 15) {
                    if (phosphine) {
                        BpKa = -20.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 10.95;
                    } else {
                        BpKa = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95 - 15.05 * Qpi[aIndex];
                    }
                    BpKa = BpKa + addsAminCorrection(aIndex, 3) + cyanoInc[aIndex];
                } else {
                    if (CheckBhType == 155) {
                        if (phosphine) {
                            BpKa = -40.80 * getBondCharge6(aIndex) + 19.36 * getAromaticPiBondCharge(aIndex) + 0.76 * getAliphaticPolInc(aIndex, 10, 0.75) - 9.3;
                        } else {
                            BpKa = -88.80 * getBondCharge6(aIndex) + 19.36 * getAromaticPiBondCharge(aIndex) + 0.76 * getAliphaticPolInc(aIndex, 10, 0.75) - 9.3;
                        }
                    } else if (CheckBhType == 144) {
                        if (phosphine) {
                            BpKa = -30.80 * getBondCharge6(aIndex) + 19.36 * getAromaticPiBondCharge(aIndex) - 10;
                        } else {
                            BpKa = -88.80 * getBondCharge6(aIndex) + 19.36 * getAromaticPiBondCharge(aIndex) - 10;
                        }
                    } else {
                        if (phosphine) {
                            BpKa = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 7.95;
                        } else {
                            BpKa = -40.67 * getBondCharge2(aIndex) + 0.96 * setAtomSphere(aIndex, 4, ZERO) - 9.95;
                        }
                    }
                    // Subtypes 15, 16 and 17 skip the gamma and beta corrections. Only the
                    // remaining tertiary cases add them.
                    BpKa = BpKa + addsGammaAmineCorrection2(aIndex)
                            + getBetaCorrection(aIndex) + addsAminCorrection(aIndex, 3) + cyanoInc[aIndex];
                }
            }
        }
        return BpKa;
    }

    private boolean isCommonHetero(int aIndex) {
        if (!getSymbol(aIndex).equals("C")) {
            return true;
        }
        else {
            return false;
        }
    }

}
