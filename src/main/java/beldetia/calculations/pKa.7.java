package beldetia.calculations;

public class pKa extends Charge {

    protected int[][] pkaAcidType = null;
    private int acidicCarbon;

    /**
     * Classifies C-H acids next to atom i. alpha_position is i's first neighbour, so cHtab[i] must
     * not be empty. The acidic carbons are C-H carbons bonded to alpha_position. Codes go to
     * pkaAcidType columns [0], [5], [7], [8] and [9].
     */
    private void setKetoAcid(int i) {

        int alpha_position = cHtab[i][0];
        int C_acid_number = 0;
        int di_C_acid_number = 0;
        int aa_H_b = 0;
        int issulf = 0;
        int isselen = 0;

        if (getSymbol(i).equals("S")) {
            issulf = 1;
        }

        if (getSymbol(i).equals("Se")) {
            isselen = 1;
        }

        // aa_H_b is set when alpha_position carries a hydrogen, either explicit or as an index at
        // or above MOLATOMS. It later chooses 71/70 over 65/67.
        for (int k = 0; k < cHtab[alpha_position].length; k++) {
            if (cHtab[alpha_position][k] >= MOLATOMS) {
                aa_H_b = 1;
            } else {
                if (getSymbol(cHtab[alpha_position][k]).equals("H")) {
                    aa_H_b = 1;
                }
            }
        }

        int other_activated = 0;
        int carbox_activated = 0;

        // For i itself: carboxy 200 or 500 counts as a C acid, and 500 also as a di C acid. A
        // value of 2 counts as carbox-activated; any other value counts as other-activated.
        if (carboxy[i] == 200 || carboxy[i] == 500) {
            C_acid_number = 1;
            if (carboxy[i] == 500) {
                di_C_acid_number = 1;
            }
        } else {
            if (carboxy[i] == 2) {
                carbox_activated = 1;
            } else {
                other_activated = 1;
            }
        }

        for (int k = 0; k < cHtab[alpha_position].length; k++) {
            if (getSymbol(cHtab[alpha_position][k]).equals("C")
                    && !isArA(cHtab[alpha_position][k])
                    && isRCH(cHtab[alpha_position][k])) {

                acidicCarbon = cHtab[alpha_position][k];
                // Only the two activation counters restart for each candidate carbon.
                // C_acid_number and di_C_acid_number keep growing across candidates of the same
                // alpha_position.
                int other_activated_loc = other_activated;
                int carbox_activated_loc = carbox_activated;

                // S and Se exclude each other, so [9] becomes 1 or 2, or stays untouched.
                if (issulf == 1) {
                    pkaAcidType[acidicCarbon][9] = 1;
                }

                if (isselen == 1) {
                    pkaAcidType[acidicCarbon][9] = 2;
                }

                boolean isArA_loc = false;

                for (int m = 0; m < cHtab[acidicCarbon].length; m++) {
                    int alpha_bis = cHtab[acidicCarbon][m];
                    if (getSymbol(alpha_bis).equals("C")
                            && alpha_bis != alpha_position) {

                        int prov_carb = carboxy[alpha_bis];
                        if (isArA(alpha_bis)) {
                            isArA_loc = true;
                        }

                        if (prov_carb == 1 || prov_carb == 2) {
                            pkaAcidType[acidicCarbon][5] = 4;
                            pkaAcidType[acidicCarbon][0] = 100;
                            if (prov_carb == 2) {
                                carbox_activated_loc = carbox_activated_loc + 1;
                            } else {
                                other_activated_loc = other_activated_loc + 1;
                            }
                        } else {
                            // A 200/500 neighbour gives 101 only if no carboxy 1/2 neighbour has
                            // already given 100. So 100 wins whatever the neighbour order.
                            if ((prov_carb == 200 || prov_carb == 500) && pkaAcidType[acidicCarbon][0] != 100) {
                                pkaAcidType[acidicCarbon][5] = 4;
                                pkaAcidType[acidicCarbon][0] = 101;
                                C_acid_number = C_acid_number + 1;
                                if (prov_carb == 500) {
                                    di_C_acid_number = di_C_acid_number + 1;
                                }
                            }
                        }
                    }
                }

                // ring_index is -1 when the carbon lies in no non-aromatic ring;
                // isCHAcidDelocAbleRing then returns false.
                int ring_index = getNonARingIndex(acidicCarbon);
                pkaAcidType[acidicCarbon][8] = ring_index;
                boolean isNonAring_loc = isCHAcidDelocAbleRing(ring_index, acidicCarbon);

                // classify the acidic carbon by the number and kind of its activating neighbours
                if (other_activated_loc >= 1 && C_acid_number >= 1) {
                    pkaAcidType[acidicCarbon][7] = 10;
                    if (ring_index != -1 && isNonAring_loc) {
                        pkaAcidType[acidicCarbon][7] = 15;
                    }
                } else {
                    if (C_acid_number >= 2) {
                        if (isNonAring_loc) {
                            int type_of_ring = isSemiAromaticRing(ring_index);
                            boolean arring = false;

                            // Ring types 4, 8, 12, 16 and 20 are the ones treated as arring here.
                            if (type_of_ring == 4 || type_of_ring == 8 || type_of_ring == 12 || type_of_ring == 16 || type_of_ring == 20) {
                                arring = true;
                            }

                            if (di_C_acid_number == 1) {
                                if (arring) {
                                    pkaAcidType[acidicCarbon][7] = 211;
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 21;
                                }
                            } else {
                                if (di_C_acid_number == 2) {
                                    if (arring) {
                                        pkaAcidType[acidicCarbon][7] = 222;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 22;
                                    }
                                } else {
                                    if (arring) {
                                        pkaAcidType[acidicCarbon][7] = 233;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 23;
                                    }
                                }
                            }

                        } else {
                            pkaAcidType[acidicCarbon][7] = 20;
                        }
                    } else {

                        if (carbox_activated_loc >= 1 && other_activated_loc >= 1) {
                            if (ring_index != -1) {
                                if (isNonAring_loc) {
                                    pkaAcidType[acidicCarbon][7] = 55;
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 30;
                                }
                            } else {
                                pkaAcidType[acidicCarbon][7] = 30;
                            }
                        } else {
                            if (carbox_activated_loc >= 1 && C_acid_number >= 1) {
                                pkaAcidType[acidicCarbon][7] = 40;
                            } else {
                                if (other_activated_loc >= 2) {
                                    int type_of_ring = isSemiAromaticRing(ring_index);
                                    boolean arring = false;

                                    if (type_of_ring == 4 || type_of_ring == 8 || type_of_ring == 12 || type_of_ring == 16 || type_of_ring == 20) {
                                        arring = true;
                                    }

                                    if (arring) {
                                        pkaAcidType[acidicCarbon][7] = 501;
                                    } else {
                                        // With two or more other activators outside any ring and
                                        // not arring, [7] is left as it was.
                                        if (ring_index != -1) {
                                            pkaAcidType[acidicCarbon][7] = 50;
                                        }
                                    }
                                } else {
                                    if (carbox_activated_loc >= 2) {
                                        if (isNonAring_loc) {
                                            pkaAcidType[acidicCarbon][7] = 36;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 35;
                                        }
                                    } else {
                                        // The single-activator cases apply only while [0] is still
                                        // -2. A 100 or 101 set in the neighbour loop skips them.
                                        if (pkaAcidType[acidicCarbon][0] == -2) {
                                            if (carbox_activated_loc == 1 && isArA_loc == true) {
                                                if (isNonAring_loc) {
                                                    int type_of_ring = isSemiAromaticRing(ring_index);
                                                    if (type_of_ring != 4 && type_of_ring != 8 && type_of_ring != 12 && type_of_ring != 16 && type_of_ring != 20) {
                                                        pkaAcidType[acidicCarbon][7] = 15;
                                                    } else {
                                                        pkaAcidType[acidicCarbon][7] = 16;
                                                    }
                                                }
                                                pkaAcidType[acidicCarbon][5] = 4;
                                                pkaAcidType[acidicCarbon][0] = 68;
                                            } else {
                                                if (carbox_activated_loc == 1) {
                                                    if (isNonAring_loc) {
                                                        int type_of_ring = isSemiAromaticRing(ring_index);
                                                        if (type_of_ring != 4 && type_of_ring != 8 && type_of_ring != 12 && type_of_ring != 16 && type_of_ring != 20) {
                                                            pkaAcidType[acidicCarbon][7] = 15;
                                                        } else {
                                                            pkaAcidType[acidicCarbon][7] = 16;
                                                        }
                                                    }
                                                    pkaAcidType[acidicCarbon][5] = 4;
                                                    pkaAcidType[acidicCarbon][0] = 69;
                                                } else {
                                                    if (other_activated_loc == 1 && isArA_loc == true) {
                                                        if (isNonAring_loc) {
                                                            int type_of_ring = isSemiAromaticRing(ring_index);
                                                            if (type_of_ring != 4 && type_of_ring != 8 && type_of_ring != 12 && type_of_ring != 16 && type_of_ring != 20) {
                                                                pkaAcidType[acidicCarbon][7] = 15;
                                                            } else {
                                                                pkaAcidType[acidicCarbon][7] = 16;
                                                            }
                                                        }
                                                        pkaAcidType[acidicCarbon][5] = 4;
                                                        if (aa_H_b != 0) {
                                                            pkaAcidType[acidicCarbon][0] = 71;
                                                        } else {
                                                            pkaAcidType[acidicCarbon][0] = 65;
                                                        }

                                                    } else {
                                                        if (other_activated_loc == 1) {
                                                            if (isNonAring_loc) {
                                                                int type_of_ring = isSemiAromaticRing(ring_index);
                                                                if (type_of_ring != 4 && type_of_ring != 8 && type_of_ring != 12 && type_of_ring != 16 && type_of_ring != 20) {
                                                                    pkaAcidType[acidicCarbon][7] = 15;
                                                                } else {
                                                                    pkaAcidType[acidicCarbon][7] = 16;
                                                                }
                                                            }
                                                            pkaAcidType[acidicCarbon][5] = 4;
                                                            if (aa_H_b != 0) {
                                                                pkaAcidType[acidicCarbon][0] = 70;
                                                            } else {
                                                                pkaAcidType[acidicCarbon][0] = 67;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * True only when every atom of the non-aromatic ring is delocAble and not hconj 1. An index of
     * -1 gives false.
     */
    private boolean isAllAtomDelocAble(int nonaringIndex) {
        if (nonaringIndex == -1) {
            return false;
        }
        int el = 0;
        for (int j = 0; j < nonAring[nonaringIndex].length; j++) {
            if ((hconj[nonAring[nonaringIndex][j]] != 1)) {
                if ((delocAble[nonAring[nonaringIndex][j]] == 1)) {
                    el = el + 1;
                }
            }
        }
        if (el == nonAring[nonaringIndex].length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike isAllAtomDelocAble, this needs exactly one ring atom to fail the test, and that atom
     * is meant to be acidicC. If acidicC itself is delocAble and not hconj 1, the result is false
     * at once. Example: in a five-membered ring with four qualifying atoms plus acidicC, el is 4,
     * which equals 5 - 1, so the result is true.
     */
    protected boolean isCHAcidDelocAbleRing(int nonaringIndex, int acidicC) {
        if (nonaringIndex == -1) {
            return false;
        }
        if ((hconj[acidicC] != 1)) {
            if ((delocAble[acidicC] == 1)) {
                return false;
            }
        }
        int el = 0;
        for (int j = 0; j < nonAring[nonaringIndex].length; j++) {
            // Atoms with hconj equal to 1 never count, even when delocAble is 1.
            if ((hconj[nonAring[nonaringIndex][j]] != 1)) {
                if ((delocAble[nonAring[nonaringIndex][j]] == 1)) {
                    el = el + 1;
                }
            }
        }
        if (el == (nonAring[nonaringIndex].length - 1)) {
            return true;
        } else {
            return false;
        }
    }

    private void setNO2orCNAcid(int i) {
        int k_O = 0;
        int is_CN = 0;

        if (!isArA(i)) {
            int bond_type = 0;
            int alpha_N = -1;
            for (int k = 0; k < cHtab[i].length; k++) {
                if (cHtab[i][k] < MOLATOMS) {
                    // Neighbour indexes at or above MOLATOMS are skipped here because they stand
                    // for hydrogens and have no bond in bHtab. Bond types are compared as 1, 2 and
                    // 3 for single, double and triple.
                    bond_type = mol.getBond(bHtab[i][cHtab[i][k]]).getType();
                    if (bond_type == 2 && getSymbol(cHtab[i][k]).equals("O")) {
                        k_O = k_O + 1;
                    } else {
                        if (bond_type == 3 && getSymbol(cHtab[i][k]).equals("C")) {
                            is_CN = 1;
                            alpha_N = cHtab[i][k];
                        } else {
                            if (bond_type == 1) {
                                // The nitro branch below reads acidicCarbon, which this loop sets
                                // only through a single bond. With several single-bonded
                                // neighbours, the last one wins.
                                acidicCarbon = cHtab[i][k];
                            }
                        }
                    }
                }
            }
            if (k_O == 2) {
                // The candidate must be non-aromatic and carry a hydrogen. It must also have
                // exactly four neighbour entries, counting hydrogens at or above MOLATOMS.
                if (!isArA(acidicCarbon) && isRCH(acidicCarbon) & (cHtab[acidicCarbon].length == 4)) {
                    int actbyNO2 = 1;
                    // The code becomes 11 when [5] already holds 4 from an earlier activator.
                    if (pkaAcidType[acidicCarbon][5] == 4) {
                        actbyNO2 = 11;
                    } else {
                        pkaAcidType[acidicCarbon][5] = 4;
                    }
                    // An aromatic neighbour gives 2, and this replaces both 1 and 11.
                    for (int k = 0; k < cHtab[acidicCarbon].length; k++) {
                        if (isArA(cHtab[acidicCarbon][k])) {
                            actbyNO2 = 2;
                        }
                    }
                    pkaAcidType[acidicCarbon][0] = actbyNO2;
                }

            } else {
                if (is_CN == 1) {
                    // setCNAcidicCarbon moves acidicCarbon to the first non-aromatic C-H carbon on
                    // alpha_N. Everything below depends on that side effect.
                    boolean isalpha = setCNAcidicCarbon(alpha_N);
                    if (isalpha) {
                        int actb_CN = 3;
                        int isdoubledeloc = isDoubleDeloc(acidicCarbon);
                        if (isdoubledeloc == 2) {
                            pkaAcidType[acidicCarbon][7] = 1;
                        } else {
                            if (isdoubledeloc == 3) {
                                pkaAcidType[acidicCarbon][7] = 2;
                            } else {
                                if (isdoubledeloc == 5) {
                                    pkaAcidType[acidicCarbon][7] = 5;
                                }
                            }
                        }

                        // This runs after the isDoubleDeloc subtype, so a charged neighbour (3 or
                        // 4) replaces 1, 2 or 5.
                        int ischgNb = isChgNb(acidicCarbon);
                        if (ischgNb == 2) {
                            pkaAcidType[acidicCarbon][7] = 3;
                        }
                        if (ischgNb == 1) {
                            pkaAcidType[acidicCarbon][7] = 4;
                        }

                        pkaAcidType[acidicCarbon][5] = 4;
                        int alpha_CN_ring_index = getNonARingIndex(acidicCarbon);
                        pkaAcidType[acidicCarbon][8] = alpha_CN_ring_index;
                        if (isCHAcidDelocAbleRing(alpha_CN_ring_index, acidicCarbon)) {
                            actb_CN = 31;
                            // Exactly two aromatic neighbours force subtype 2, even over the
                            // charged-neighbour codes above.
                            if (isDoubleArA(acidicCarbon)) {
                                pkaAcidType[acidicCarbon][7] = 2;
                            }
                        } else {
                            for (int k = 0; k < cHtab[acidicCarbon].length; k++) {
                                if (isArA(cHtab[acidicCarbon][k])) {
                                    actb_CN = 4;
                                }
                            }
                        }
                        // The cyano code is written only while [0] still holds -2, so a type set
                        // earlier is kept.
                        if (pkaAcidType[acidicCarbon][0] == -2) {
                            pkaAcidType[acidicCarbon][0] = actb_CN;
                        }
                    } else {
                        // If no alpha C-H carbon is found and the molecule has only two atoms,
                        // alpha_N itself is marked with code 7.
                        if (MOLATOMS == 2) {
                            int actb_CN = 7;
                            pkaAcidType[alpha_N][5] = 4;
                            pkaAcidType[alpha_N][0] = actb_CN;
                        }
                    }
                }

            }

        }
    }

    /**
     * Counts aromatic neighbours, plus non-single-bonded neighbours whose carboxy is not -1.
     * Example: two aromatic neighbours plus one singly bonded carboxy neighbour give j = 2 and k =
     * 1, so the result is 5. Otherwise the count j is returned.
     */
    private int isDoubleDeloc(int i) {
        int j = 0;
        int k = 0;
        for (int t = 0; t < cHtab[i].length; t++) {
            if (cHtab[i][t] < MOLATOMS) {
                if (isArA(cHtab[i][t])) {
                    j = j + 1;
                } else if (carboxy[cHtab[i][t]] != -1) {
                    if (!isSingleBonded(cHtab[i][t])) {
                        j = j + 1;
                    } else {
                        k = 1;
                    }
                }
            }

        }
        if (k != 0 && j == 2) {
            return 5;
        } else {
            if (j >= 2) {
                return j;
            }
            return j;
        }
    }

    /**
     * True only for exactly two aromatic heavy-atom neighbours.
     */
    private boolean isDoubleArA(int i) {
        int k = 0;
        for (int j = 0; j < cHtab[i].length; j++) {
            if (cHtab[i][j] < MOLATOMS && isArA(cHtab[i][j])) {
                k = k + 1;
            }
        }
        if (k == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns 2 if any positive neighbour has atno above 10 and a valence state below 5. Otherwise
     * it returns 1 if any positive neighbour exists, and -1 if there is none.
     */
    private int isChgNb(int i) {
        int l = 0;
        int m = 0;
        for (int j = 0; j < cHtab[i].length; j++) {
            if ((cHtab[i][j] < MOLATOMS)
                    && (atomArray[cHtab[i][j]].getCharge() > 0)) {
                if (atomArray[cHtab[i][j]].getAtno() > 10) {
                    if (getValenceState(cHtab[i][j]) < 5) {
                        l = 1;
                    } else {
                        m = 1;
                    }
                } else {
                    m = 1;
                }
            }

        }

        if (l != 0) {
            return 2;
        } else {
            if (m != 0) {
                return 1;
            }

        }
        return -1;
    }

    /**
     * A hydrogen symbol or an index at or above MOLATOMS both count as a hydrogen. An empty
     * neighbour list gives false.
     */
    private boolean isRCH(int i) {
        for (int k = 0; k < cHtab[i].length; k++) {
            if (cHtab[i][k] < MOLATOMS) {
                if (getSymbol(cHtab[i][k]).equals("H")) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first non-aromatic carbon neighbour of i that bears a hydrogen and stores it in
     * acidicCarbon. On false, acidicCarbon is unchanged.
     */
    private boolean setCNAcidicCarbon(int i) {
        for (int k = 0; k < cHtab[i].length; k++) {
            if (getSymbol(cHtab[i][k]).equals("C") && !isArA(cHtab[i][k]) && isRCH(cHtab[i][k])) {
                acidicCarbon = cHtab[i][k];
                return true;

            }

        }
        return false;
    }

}
