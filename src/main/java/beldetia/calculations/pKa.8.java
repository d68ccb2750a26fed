package beldetia.calculations;

/**
 * Holds per-atom acid and basic type tables and the neighbourhood-sphere polarizability term,
 * built on Charge.
 */
public class pKa extends Charge {
    private int atomCount;
    private int[] sphere;
    /**
     * Rows are indexed by atom, and getNHAcidDelocState writes slots 0 to 9, so each row needs at
     * least ten entries. Both arrays must be allocated before use.
     */
    protected int[][] pkaAcidType = (int[][]) null;
    protected int[][] pkaBasicType = (int[][]) null;
    private int sphereSize;

    // Classifies the NH acid at atom by the delocalization of its conjugate base;
    // the type code goes to pkaAcidType[atom][0], related atoms and flags to the other slots.
    private boolean getNHAcidDelocState(int atom, int am1PEOE) {
        // Slot 5 is stored before any test, so it is set even when no type matches.
        this.pkaAcidType[atom][5] = am1PEOE;
        int e;
        int j1;
        int k2;
        int oxy1;
        int oxy2;
        int thion;
        boolean findAra = false;
        int ara1 = -1;
        int conj2 = 0;
        int ara2 = -1;
        int oxycount;
        int oxycount2;
        int aracount = 0;
        // An aromatic N is type 0 on its own, and no other slot is written.
        if (isArA(atom)) {
            this.pkaAcidType[atom][0] = 0;
            return true;
        }
        e = this.cHtab[atom].length;
        int j;
        for (j = 0; j < e; ++j) {
            if (isArA(this.cHtab[atom][j])) {
                if (aracount == 0) {
                    findAra = true;
                    ara1 = this.cHtab[atom][j];
                    this.pkaAcidType[atom][1] = ara1;
                    aracount = 1;
                } else {
                    ++aracount;
                }
            }
        }

        if (findAra) {
            oxycount = 0;
            // conjara is not reset per neighbour, so an aromatic atom found behind an earlier
            // neighbour also counts for later ones.
            boolean conjara = false;
            for (j = 0; j < e; ++j) {
                int ataomo = this.cHtab[atom][j];
                int neighbors;

                // Aromatic neighbours are not scanned for S/O partners; only non-aromatic
                // neighbours can raise the count.
                if (isArA(ataomo)) {
                    neighbors = 0;
                } else {
                    neighbors = this.cHtab[ataomo].length;
                }
                oxycount = 0;

                for (int q = 0; q < neighbors; ++q) {
                    int atomq = this.cHtab[ataomo][q];
                    // Only double or triple bonds (types 2 and 3) to O or S count; entries at or
                    // above MOLATOMS and the acid atom itself are skipped.
                    if (atomq < MOLATOMS & atomq != atom) {
                        int bondType = this.getBondType(this.bHtab[ataomo][atomq]);
                        if (isArA(atomq)) {
                            conjara = true;
                        }

                        if (bondType > 1 & bondType < 4) {
                            String cs = this.getSymbol(atomq);
                            if (cs.equals("S") || cs.equals("O")) {
                                ++oxycount;
                            }
                        }
                    }
                }

                if (oxycount > 1) {
                    this.pkaAcidType[atom][3] = ataomo;
                    int[] thisring = this.findLargestRing(ara1);
                    if (thisring[1] == 1) {
                        this.pkaAcidType[atom][7] = 10;
                    }

                    if (conjara) {
                        this.pkaAcidType[atom][0] = 1;
                        return true;
                    } else {
                        this.pkaAcidType[atom][0] = 2;
                        return true;
                    }
                } else if (oxycount == 1) {
                    oxycount2 = ataomo;
                    this.pkaAcidType[atom][4] = oxycount2;
                    if (conjara) {
                        if (isThion(oxycount2)) {
                            this.pkaAcidType[atom][0] = 23;
                            return true;
                        } else {
                            this.pkaAcidType[atom][0] = 3;
                            return true;
                        }
                    } else if (isThion(oxycount2)) {
                        if (isDelocAbleRing(this.getNonARingIndex(atom))) {
                            this.pkaAcidType[atom][7] = 100;
                            this.pkaAcidType[atom][0] = 22;
                            return true;
                        } else {
                            this.pkaAcidType[atom][0] = 22;
                            return true;
                        }
                    } else if (isDelocAbleRing(this.getNonARingIndex(atom))) {
                        this.pkaAcidType[atom][7] = 100;
                        this.pkaAcidType[atom][0] = 4;
                        return true;
                    } else {
                        this.pkaAcidType[atom][0] = 4;
                        return true;
                    }
                }
            }

            // Every neighbour with a nonzero S/O count returns inside the loop, so reaching here
            // means none had one and oxycount is 0.
            if (oxycount == 0) {
                if (conjara || aracount == 2) {
                    this.pkaAcidType[atom][0] = 5;
                    return true;
                }

                if (aracount == 1) {
                    int[] ring = this.findLargestRing(ara1);
                    if (ring[1] == 1) {
                        this.pkaAcidType[atom][7] = 10;
                    }

                    if (this.isAraPyridone(atom)) {
                        this.pkaAcidType[atom][0] = 28;
                    } else {
                        oxycount2 = this.isSemiAromaticRing(this.getLargestRingIndex(atom));
                        if (oxycount2 != 100 && oxycount2 != 200) {
                            if (this.isDelocAbleRing(this.getNonARingIndex(atom))) {
                                this.pkaAcidType[atom][9] = 200;
                            }
                        } else {
                            this.pkaAcidType[atom][9] = 100;
                        }

                        this.pkaAcidType[atom][0] = 6;
                    }

                    return true;
                }
            }
        }

        findAra = false;

        // The !findAra conditions stop both loops at the first neighbour with an aromatic partner;
        // conj2 is that neighbour and ara2 is that aromatic atom.
        for (j1 = 0; j1 < e & !findAra; ++j1) {
            oxycount = this.cHtab[atom][j1];

            for (k2 = 0; k2 < this.cHtab[oxycount].length & !findAra; ++k2) {
                if (isArA(this.cHtab[oxycount][k2])) {
                    conj2 = oxycount;
                    findAra = true;
                    ara2 = this.cHtab[oxycount][k2];
                    this.pkaAcidType[atom][2] = ara2;
                }
            }
        }

        // The & operator evaluates delocAble[conj2] even when no aromatic atom was found, with
        // conj2 still 0.
        if (findAra & delocAble[conj2] == 1) {
            boolean acidicar3 = false;
            boolean acidicar4 = false;
            boolean oxyara3 = false;
            boolean oxyara4 = false;

            for (int jj = 0; jj < e; ++jj) {
                oxycount2 = this.cHtab[atom][jj];
                int hrt = this.cHtab[oxycount2].length;
                oxycount = 0;

                for (int k = 0; k < hrt; ++k) {
                    int atoma = this.cHtab[oxycount2][k];
                    if (atoma < MOLATOMS & atoma != atom) {
                        int bondType2 = this.getBondType(this.bHtab[oxycount2][atoma]);
                        if (bondType2 > 1 & bondType2 < 4) {
                            String car = this.getSymbol(atoma);
                            if (car.equals("S") || car.equals("O")) {
                                ++oxycount;
                            }
                        }
                    }
                }

                if (oxycount > 1) {
                    this.pkaAcidType[atom][3] = oxycount2;
                    // Neighbours are split by whether they are conj2, the bridge to the aromatic
                    // atom. Suffix 3 marks the bridge and suffix 4 any other neighbour.
                    if (oxycount2 == conj2) {
                        oxyara3 = true;
                    } else {
                        oxyara4 = true;
                    }
                }

                if (oxycount == 1) {
                    if (oxycount2 == conj2) {
                        acidicar3 = true;
                        this.pkaAcidType[atom][4] = oxycount2;
                    } else {
                        acidicar4 = true;
                    }
                }
            }

            if (oxyara3) {
                if (isDelocAbleRing(this.getNonARingIndex(atom))) {
                    this.pkaAcidType[atom][7] = 100;
                }

                if (acidicar4) {
                    this.pkaAcidType[atom][0] = 7;
                    if (this.findLargestRing(ara2)[1] == 1) {
                        // 20 records both the ring flag 100 and the flag 10 that would otherwise
                        // replace it.
                        if (this.pkaAcidType[atom][7] == 100) {
                            this.pkaAcidType[atom][7] = 20;
                        } else {
                            this.pkaAcidType[atom][7] = 10;
                        }
                    }

                    return true;
                }

                if (oxyara4) {
                    this.pkaAcidType[atom][0] = 8;
                    return true;
                }

                this.pkaAcidType[atom][0] = 9;
                return true;
            }

            if (acidicar3) {
                if (isDelocAbleRing(this.getNonARingIndex(atom))) {
                    this.pkaAcidType[atom][7] = 100;
                }

                if (oxyara4) {
                    this.pkaAcidType[atom][0] = 10;
                    return true;
                }

                if (acidicar4) {
                    this.pkaAcidType[atom][0] = 11;
                    return true;
                }

                if (isThion(this.pkaAcidType[atom][4])) {
                    this.pkaAcidType[atom][7] = 200;
                }

                this.pkaAcidType[atom][0] = 12;
                return true;
            }
        }

        boolean doublebond = false;
        boolean acidic2 = false;
        boolean secondoxy2 = false;
        boolean carbonn = false;
        boolean nitro = false;
        boolean electroneg = false;
        int acnb2 = -1;

        int sward;
        for (j1 = 0; j1 < e; ++j1) {
            oxycount = this.cHtab[atom][j1];
            sward = this.cHtab[oxycount].length;
            oxycount2 = 0;

            for (oxy1 = 0; oxy1 < sward; ++oxy1) {
                oxy2 = this.cHtab[oxycount][oxy1];
                if (oxy2 < MOLATOMS & oxy2 != atom) {
                    thion = this.getBondType(this.bHtab[oxycount][oxy2]);
                    if (thion > 1 & thion < 4) {
                        String s = this.getSymbol(oxy2);
                        if (s.equals("S")) {
                            ++oxycount2;
                        } else if (s.equals("O")) {
                            ++oxycount2;
                        } else if (s.equals("C")) {
                            carbonn = true;
                            // Slot 6 is overwritten by each later neighbour with a C or N
                            // multiple-bond partner and by a second single-S/O neighbour.
                            // isCondensed reads the last value written.
                            this.pkaAcidType[atom][6] = oxycount;
                        } else if (s.equals("N")) {
                            nitro = true;
                            this.pkaAcidType[atom][6] = oxycount;
                        }
                    }
                }
            }

            if (oxycount2 > 1) {
                this.pkaAcidType[atom][3] = oxycount;
                if (!doublebond) {
                    doublebond = true;
                } else {
                    electroneg = true;
                }
            } else if (oxycount2 == 1) {
                if (!acidic2) {
                    acidic2 = true;
                    acnb2 = oxycount;
                    this.pkaAcidType[atom][4] = acnb2;
                } else {
                    secondoxy2 = true;
                    this.pkaAcidType[atom][6] = oxycount;
                }
            }
        }

        if (doublebond) {
            if (acidic2) {
                this.pkaAcidType[atom][0] = 13;
                return true;
            }

            if (electroneg) {
                this.pkaAcidType[atom][0] = 14;
                return true;
            }

            this.pkaAcidType[atom][0] = 15;
            return true;
        }

        if (acidic2) {
            if (secondoxy2) {
                // From here through the thion branches, sward holds the getBarbital result. 1
                // returns at once; 2 and 3 matter only when the ring is not delocalizable.
                sward = this.getBarbital(atom);
                if (sward == 1) {
                    this.pkaAcidType[atom][0] = 20;
                    return true;
                }

                if (!this.isThion(this.pkaAcidType[atom][4]) && !this.isThion(this.pkaAcidType[atom][6])) {
                    int rr = this.getNonARingIndex(atom);
                    if (this.isDelocAbleRing(rr)) {
                        // setRindex writes rr into slot 8 of every ring atom, so each of those
                        // atoms needs a row.
                        this.setRindex(rr);
                        if (this.isPolRing(rr)) {
                            this.pkaAcidType[atom][7] = 100;
                        } else {
                            this.pkaAcidType[atom][7] = 600;
                        }

                        this.pkaAcidType[atom][0] = 16;
                        return true;
                    }

                    if (sward == 2) {
                        this.pkaAcidType[atom][7] = 200;
                        this.pkaAcidType[atom][0] = 16;
                        this.setRindex(rr);
                        return true;
                    }

                    if (sward == 3) {
                        this.pkaAcidType[atom][7] = 300;
                        this.pkaAcidType[atom][0] = 16;
                        this.setRindex(rr);
                        return true;
                    }

                    // A delocalizable or barbital-type ring has already returned, so -1 here means
                    // no ring.
                    if (rr == -1) {
                        this.pkaAcidType[atom][7] = 400;
                        this.pkaAcidType[atom][0] = 16;
                        return true;
                    }

                    this.pkaAcidType[atom][0] = 16;
                    return true;
                } else {
                    if (this.isDelocAbleRing(this.getNonARingIndex(atom))) {
                        this.pkaAcidType[atom][7] = 100;
                        this.pkaAcidType[atom][0] = 25;
                        return true;
                    }

                    if (sward == 2) {
                        this.pkaAcidType[atom][7] = 200;
                    }

                    this.pkaAcidType[atom][0] = 25;
                    return true;
                }
            }

            if (carbonn) {
                sward = this.getNonARingIndex(atom);
                if (this.isDelocAbleRing(sward)) {
                    this.setRindex(sward);
                    if (this.isCondensed(atom, sward)) {
                        this.pkaAcidType[atom][7] = 200;
                        this.pkaAcidType[atom][0] = 26;
                        return true;
                    }

                    if (this.isPolRing(sward)) {
                        this.pkaAcidType[atom][7] = 100;
                    } else {
                        this.pkaAcidType[atom][7] = 600;
                    }

                    this.pkaAcidType[atom][0] = 26;
                    return true;
                }

                if (this.groupType[atom] == 11 || this.groupType[atom] == 12) {
                    this.pkaAcidType[atom][7] = 300;
                }

                this.pkaAcidType[atom][0] = 26;
                return true;
            }

            if (nitro) {
                sward = this.getNonARingIndex(atom);
                if (this.isDelocAbleRing(sward)) {
                    // Flag 500 is set only for a delocalizable ring; the type is 16 either way.
                    this.pkaAcidType[atom][7] = 500;
                    this.pkaAcidType[atom][0] = 16;
                }

                this.pkaAcidType[atom][0] = 16;
                return true;
            }

            // isHydroxamic inspects only the first two neighbour entries, so atom needs at least
            // two.
            sward = this.isHydroxamic(atom);
            if (sward == 1) {
                this.pkaAcidType[atom][0] = 18;
                return true;
            }

            if (sward == 2) {
                this.pkaAcidType[atom][0] = 21;
                return true;
            }

            if (this.isThion(acnb2)) {
                this.pkaAcidType[atom][0] = 19;
                return true;
            }

            // Type 24 applies only when acnb2 has carboxy 600 or 500 and an aromatic atom within
            // two bonds; every other case becomes 17.
            if ((this.carboxy[acnb2] != 600 && this.carboxy[acnb2] != 500) || !this.isAraXCarbamoyl(acnb2)) {
                int rr = this.getNonARingIndex(atom);
                if (this.isDelocAbleRing(rr)) {
                    this.pkaAcidType[atom][7] = 100;
                } else if (rr != -1) {
                    this.pkaAcidType[atom][7] = 200;
                } else if (rr == -1) {
                    this.pkaAcidType[atom][7] = 300;
                }

                this.pkaAcidType[atom][0] = 17;
                return true;
            }

            this.pkaAcidType[atom][0] = 24;
            return true;
        }

        // The pyridone tests read pkaBasicType, so the basic classification must be filled before
        // this method runs.
        if (this.isAliPyridone(atom)) {
            this.pkaAcidType[atom][0] = 27;
            return true;
        }

        if (this.isInRing[atom]) {
            sward = this.isSemiAromaticRing(this.getLargestRingIndex(atom));
            if (sward == 100 || sward == 200) {
                this.pkaAcidType[atom][0] = 29;
                return true;
            }
        }

        // This is the only path that returns false, and slot 0 keeps -2 as the unclassified code.
        this.pkaAcidType[atom][0] = -2;
        return false;
    }

    private boolean isAliPyridone(int atom) {
        return this.pkaBasicType[atom][0] == 1000 && this.pkaBasicType[atom][1] == 25 && this.isInRing[atom] && this.isKetoRing(this.getNonARingIndex(atom));
    }

    private boolean isAraPyridone(int atom) {
        return this.pkaBasicType[atom][0] == 1 && this.isInRing[atom] && this.isKetoRing(this.getNonARingIndex(atom));
    }

    private void setRindex(int index) {
        for (int k = 0; k < this.nonAring[index].length; ++k) {
            int atom = this.nonAring[index][k];
            this.pkaAcidType[atom][8] = index;
        }

    }

    private boolean isPolRing(int index) {
        int count = 0;

        for (int k = 0; k < this.nonAring[index].length; ++k) {
            int atom = this.nonAring[index][k];
            if (this.carboxy[atom] == -1) {
                ++count;
            }
        }

        // Needs at least two ring atoms with carboxy -1.
        return count >= 2;
    }

    /**
     * True when the atom in slot 6 has another neighbour, other than atom6, that lies in a
     * delocalizable ring different from index.
     */
    private boolean isCondensed(int atom6, int index) {
        int atom7 = this.pkaAcidType[atom6][6];

        for (int k = 0; k < this.cHtab[atom7].length; ++k) {
            int atom5 = this.cHtab[atom7][k];
            if (atom5 < MOLATOMS && atom5 != atom6) {
                int rindex2 = this.getNonARingIndex(atom5);
                if (rindex2 != index && this.isDelocAbleRing(rindex2)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean isDelocAbleRing(int index) {
        int sign = 0;
        // -1 means no ring and gives false; any other value must be a valid index. A ring of
        // length 0 would pass, since 0 equals 0.
        if (index == -1) {
            return false;
        } else {
            for (int k = 0; k < this.nonAring[index].length; ++k) {
                if (this.delocAble[this.nonAring[index][k]] == 1) {
                    ++sign;
                }
            }

            // True only when every ring atom has delocAble equal to 1.
            if (sign == this.nonAring[index].length) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True for a delocalizable ring with an atom of carboxy 1 or 1200, or a C or S atom of carboxy
     * 200 or 800.
     */
    private boolean isPolarizedRing(int index) {
        if (this.isDelocAbleRing(index)) {
            for (int k = 0; k < this.nonAring[index].length; ++k) {
                int c = this.carboxy[this.nonAring[index][k]];
                int atom = this.nonAring[index][k];
                if (c == 1 || c == 1200) {
                    return true;
                }

                if ((c == 200 || c == 800) && (this.getSymbol(atom).equals("C") || this.getSymbol(atom).equals("S"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * index must be a valid ring index; unlike isDelocAbleRing, -1 is not handled.
     */
    private boolean isKetoRing(int index) {
        for (int k = 0; k < this.nonAring[index].length; ++k) {
            if (this.carboxy[this.nonAring[index][k]] == 1) {
                return true;
            }
        }

        return false;
    }

    private boolean isAraXCarbamoyl(int atom6) {
        for (int q = 0; q < this.cHtab[atom6].length; ++q) {
            int atomccc3 = this.cHtab[atom6][q];

            for (int k = 0; k < this.cHtab[atomccc3].length; ++k) {
                // atom6 is reached again through each of its neighbours, so an aromatic atom6 also
                // returns true.
                if (this.isArA(this.cHtab[atomccc3][k])) {
                    return true;
                }
            }
        }

        return false;
    }

    private int getBarbital(int atom) {
        int rr = this.getNonARingIndex(atom);
        int cc = 0;
        int all = 0;
        int amide = 0;
        int carbon2 = 0;
        boolean barb = false;
        int carbonyl;
        int atomc;
        // Only rings of at most six atoms are examined; no ring or a larger ring gives 0.
        if (rr != -1 && (carbonyl = this.nonAring[rr].length) <= 6) {
            for (atomc = 0; atomc < carbonyl; ++atomc) {
                int atomcc = this.nonAring[rr][atomc];
                if (this.carboxy[atomcc] == 200 || this.carboxy[atomcc] == 500) {
                    ++cc;
                    if (this.isNitrogen(atomcc)) {
                        ++amide;
                    } else if (this.getSymbol(atomcc).equals("C")) {
                        ++carbon2;
                    }
                } else if (this.carboxy[atomcc] == -1) {
                    barb = true;
                    all = atomcc;
                }
            }

            if (cc == 5 && carbonyl == 6) {
                if (barb) {
                    // Result 1 needs the one remaining atom to be CH2 and the carbon count to
                    // exceed the nitrogen count by one, e.g. three carbons and two nitrogens among
                    // the five.
                    return this.isCH2(all) && carbon2 - amide == 1 ? 1 : 2;
                } else {
                    return 2;
                }
            } else {
                // cc cannot exceed the ring size, so every ring smaller than six gives 3. A
                // six-ring without exactly five such atoms gives 0.
                return cc <= 5 && carbonyl < 6 ? 3 : 0;
            }
        } else {
            return 0;
        }
    }

    private boolean isCH2(int atom) {
        int sph = 0;

        for (int k = 0; k < this.cHtab[atom].length; ++k) {
            if (this.getSymbol(this.cHtab[atom][k]).equals("H")) {
                ++sph;
            }
        }

        // Hydrogens are counted by symbol, and the test needs exactly two.
        return sph == 2;
    }

    private boolean isThion(int atom2) {
        for (int k = 0; k < this.cHtab[atom2].length; ++k) {
            int atom = this.cHtab[atom2][k];
            // Only a double bond to S counts.
            if (this.getSymbol(atom).equals("S") && this.getBondType(this.bHtab[atom2][atom]) == 2) {
                return true;
            }
        }

        return false;
    }

    private int isHydroxamic(int atom) {
        int aa = this.cHtab[atom][0];
        int bb = this.cHtab[atom][1];
        if (aa < MOLATOMS) {
            if (this.carboxy[aa] == 900) {
                return 1;
            }

            if (this.carboxy[aa] == 1000) {
                return 2;
            }
        }

        if (bb < MOLATOMS) {
            if (this.carboxy[bb] == 900) {
                return 1;
            }

            if (this.carboxy[bb] == 1000) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Returns the charge of the first hydrogen neighbour, or 0.0 when there is none.
     */
    private double getHCharge(int atom) {
        for (int k1 = 0; k1 < this.cHtab[atom].length; ++k1) {
            if (this.getSymbol(this.cHtab[atom][k1]).equals("H")) {
                return this.Qsum[this.cHtab[atom][k1]];
            }
        }

        return 0.0D;
    }

    // Walks the neighbourhood of startatom breadth-first up to the given depth and
    // returns a distance-weighted polarizability term of the collected sphere.
    public double setAtomSphere(int startatom, int depth, double base) {
        boolean hasneighbors = true;
        this.sphereSize = 0;
        int hhh = 0;
        double hhhsum = 0.0D;
        int[] deph = new int[MOLATOMS];
        // The sphere is rebuilt on each call, and -1 marks the end of the queue read at the bottom
        // of the loop.
        this.sphere = new int[MOLATOMS];

        int depth2;
        for (depth2 = 0; depth2 < MOLATOMS; ++depth2) {
            this.sphere[depth2] = -1;
        }

        depth2 = 1;
        int count = 0;
        int refatom = startatom;

        while (depth2 < depth + 1 & hasneighbors) {
            if (refatom != -1) {
                int inner = this.cHtab[refatom].length;

                for (int n = 0; n < inner; ++n) {
                    int atomLEVEL2 = this.cHtab[refatom][n];
                    if (atomLEVEL2 < MOLATOMS) {
                        // deph of 0 marks an unvisited atom, because recorded depths start at 1.
                        // The start atom keeps 0, so it is excluded explicitly and never enters
                        // the sphere.
                        if (deph[atomLEVEL2] == 0 & atomLEVEL2 != startatom) {
                            deph[atomLEVEL2] = depth2;
                            this.sphere[this.sphereSize] = atomLEVEL2;
                            ++this.sphereSize;
                        }
                    } else {
                        ++hhh;
                        // Entries at or above MOLATOMS are never queued. Each one seen adds 1 to
                        // the denominator and 0.314 times the depth weight to the numerator, e.g.
                        // 0.314 * 0.5 = 0.157 at depth 2 with base 0.5.
                        hhhsum += 0.314D * Math.pow(base, (double) (depth2 - 1));
                    }
                }
            }

            if (this.sphere[count] != -1) {
                refatom = this.sphere[count];
                // The next depth comes from the dequeued atom, so the walk ends once an atom at
                // the requested depth is dequeued. Atoms at that depth are collected but not
                // expanded.
                depth2 = deph[refatom] + 1;
                hasneighbors = true;
            } else {
                hasneighbors = false;
            }

            ++count;
            // sphere has only MOLATOMS slots, so count must not reach past the last index.
            if (count == MOLATOMS) {
                hasneighbors = false;
            }
        }

        double polsum = 0.0D;
        double pol = 0.0D;
        double[] x = new double[]{0.0D, 0.0D, 0.0D};
        // Ends equal to sphereSize.
        this.atomCount = 0;

        for (refatom = 0; refatom < this.sphereSize; ++refatom) {
            int atom = this.sphere[refatom];
            int dep = deph[atom];
            x = this.getAtomPol_pKa(atom);
            // The depth weight is base^(dep - 1). With base 0.5, depth 1 counts fully, depth 2
            // counts half and depth 3 a quarter; x[1] is summed unweighted.
            polsum += Math.pow(base, (double) (dep - 1)) * x[0];
            ++this.atomCount;
            pol += x[1];
        }

        // Worked example: if polsum + hhhsum = 1.5 and pol + hhh = 3, the result is 4 * 2.25 / 3 =
        // 3.0. If the sphere is empty and no entries at or above MOLATOMS were seen, both sums are
        // zero and the double division gives NaN.
        double no2 = 4.0D * Math.pow(polsum + hhhsum, 2.0D) / (pol + (double) hhh);
        return no2;
    }
}
