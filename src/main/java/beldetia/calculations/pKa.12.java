package beldetia.calculations;

/**
 *  Calculates pKa values of the acidic and basic groups of a molecule.
 */
public class pKa extends Charge {
    /**
     * Breadth-first queue filled by the distance searches; entries after the last atom are -1.
     */
    private int[] sphere;

    /**
     *  Used for identifying whether a nitrogen is uncharged aliphatic amine or aromatic amine or any other amine
     */
    protected int[][] pkaBasicType = null;

    /**
     * Index array. Used to index nVinilInfo.
     */
    protected int[] nAtIndex = null;

    protected int[] hbtAIndex = null;

    private int[][] nVinilInfo = null; // hint: index is nAtIndex
    /**
     * Number of H atoms per atom, used up as H bonds are counted.
     */
    private int[] hCount;
    protected int[][] HBT = null;
    /**
     * Distance from the search start; 0 for the start atom and for atoms not reached.
     */
    private int[] dist = null;
    boolean phosphine;
    private int sphereSize;
    private int logPHBondCounter = 0;
    private boolean vinilPathBreaked = false;
    private double vPInc = 0;

    /**
     *  Counts an H bond for logP when the atom holds a keto oxygen and the last atom still has a free H atom
     *  @param atom the no of current atom
     *  @param last the no of the last atom
     */
    private void collectlogPHBond(int atom, int last) {
        int atno = atomArray[atom].getAtno();
        // Atomic numbers 16 and 15 (sulfur and phosphorus) are never counted. Each counted bond
        // uses up one H on last, so last cannot take part in more bonds than it has H atoms.
        if ((atno != 16) & (atno != 15)) {
            if (hCount[last] != 0) {
                if (isKetoHolder(atom)) {
                    logPHBondCounter++;
                    hCount[last]--;
                }
            }
        }
    }

    public int getlogPHBondCount() {
        return logPHBondCounter;
    }

    /**
     *  Checks whether the atom carries a terminal, not negatively charged oxygen or is a carboxy type 1200 atom
     *  @param atom the no of the atom
     */
    private boolean isKetoHolder(int atom) {
        for (int k = 0; k < cHtab[atom].length; k++) {
            int neighbour = cHtab[atom][k];
            // Only a neighbour below MOLATOMS is looked up in cHtab. A terminal oxygen with any
            // charge other than -1 counts. Carboxy code 1200 qualifies even without such an
            // oxygen.
            if (neighbour < MOLATOMS && (cHtab[neighbour].length == 1 & atomArray[neighbour].getCharge() != -1)
                    && getSymbol(neighbour).equals("O")) {
                return true;
            }
        }
        if (carboxy[atom] == 1200) {
            return true;
        }
        return false;
    }

    /**
     * Generates atomic distances from a given atom for all atoms of a molecule up to and including a certain maximum distance
     * @param maxlevel distance
     */
    private void getAtomDistances(int atomidx, int maxlevel) {
        int next = atomidx, level = 1, num = 0,k;
        boolean appropriateDistance = true;
        sphereSize=0;
        dist = new int[MOLATOMS];
        sphere = new int[MOLATOMS];
        for (k=0;k<MOLATOMS;k++) {
            sphere[k]=-1;
        }
        while (level < (maxlevel+1) & appropriateDistance) {
            if (next != -1) {
                int bondTabLength = cHtab[next].length;
                for (k = 0; k < bondTabLength; k++) {
                    int nextBond = cHtab[next][k];
                    // dist 0 marks an unvisited atom. The start atom is excluded by index because
                    // its own dist also stays 0. Indices of MOLATOMS or more are skipped.
                    if (nextBond < MOLATOMS && dist[nextBond] == 0 && nextBond != atomidx) {
                        dist[nextBond] = level;
                        sphere[sphereSize] = nextBond;
                        sphereSize++;
                    }
                }
            }
            // sphere works as a breadth-first queue that ends at the first -1, and num is the read
            // position. level becomes one more than the distance of the atom just taken, so the
            // loop stops once atoms at maxlevel are recorded. For a chain A-B-C-D started at A
            // with maxlevel 2, B gets 1, C gets 2 and D is never reached.
            if (sphere[num] != -1) {
                next = sphere[num];
                level = dist[next]+1;
                appropriateDistance = true;
            } else
                appropriateDistance = false;
            num++;
        }
    }

    /**
     * Calculating the delocalised environment of a given atom
     */
    private void getDelIsland(int atomidx,int maxlevel) {
        int next = atomidx, level = 1, num = 0,k;
        boolean appropriateDistance = true;
        sphereSize=0;
        dist = new int[MOLATOMS];
        sphere = new int[MOLATOMS];
        for (k=0;k<MOLATOMS;k++) {
            sphere[k]=-1;
        }
        // A start atom that is not delocalisable still acts as the search origin, but only
        // delocalisable atoms enter the island.
        if (delocAble[atomidx]==1) {
            sphere[sphereSize] = atomidx;
            sphereSize++;
        }
        while (level < (maxlevel+1) & appropriateDistance) {
            if (next != -1) {
                int bondTabLength = cHtab[next].length;
                for (k = 0; k < bondTabLength; k++) {
                    int nextBond = cHtab[next][k];
                    if (nextBond < MOLATOMS && dist[nextBond] == 0 && nextBond != atomidx && delocAble[nextBond]==1) {
                        dist[nextBond] = level;
                        sphere[sphereSize] = nextBond;
                        sphereSize++;
                    }
                }
            }
            if (sphere[num] != -1) {
                next = sphere[num];
                level = dist[next]+1;
                appropriateDistance = true;
            } else
                appropriateDistance = false;
            num++;
            // Here the start atom itself may take a queue slot, so all MOLATOMS entries can be
            // filled and no -1 sentinel follows the last one; stopping at num == MOLATOMS keeps
            // the next sphere[num] read in bounds.
            if (num == MOLATOMS) {
                appropriateDistance = false;
            }
        }
        dist[atomidx] = 0;
    }

    /**
     * Marks steric hindrance of the given atom in HBT when it sits in or near large ring systems
     *  @param atomidx the no of the nitrogen atom under investigation
     */
    private void setStericHidrance(int atomidx){
        int i,j,loop,jIndex=getNonARingIndex(atomidx),sumIndex=0;
        // For an atom in a non-aromatic ring with fewer than 18 rings, it is hindered when the
        // ring-index sum over its ring atoms exceeds 16. That sum is taken only when there are
        // more than 3 rings. It is also hindered when its largest ring has more than 10 atoms with
        // at least 8 aromatic. With exactly 18 rings nothing is marked.
        if (jIndex!=-1 & nonAring.length<18) {
            if (nonAring.length>3) {
                for (i = 0; i < nonAring[jIndex].length; i++) {
                    sumIndex = sumIndex + getAllNonAringIndex(nonAring[jIndex][i]);
                }
            }
            if (sumIndex>16) {
                // The atom index in column 4 of its HBT row is the hindrance mark, so hbtAIndex
                // must map this atom to a row.
                HBT[hbtAIndex[atomidx]][4]=atomidx; // Stearic hidrance true
            } else {
                loop=getLargestRingIndex(atomidx);
                if (nonAring[loop].length>10 && getACount(loop)>=8) {
                    HBT[hbtAIndex[atomidx]][4]=atomidx;
                }
            }
        } else {
            // This reads sphere, dist and sphereSize as left by the last distance search, which
            // must have started at atomidx and reached distance 3. An atom at distance 3 with two
            // distance-2 neighbours closes a ring. The first such atom and its two neighbours go
            // into mem[0], mem[1] and mem[2].
            if (nonAring.length>18) {
                int counter=0;
                int res=0;
                int[]mem = new int[10];
                for (loop=0;loop<sphereSize;loop++) {
                    i=sphere[loop];
                    if (dist[i]==3) {
                        for (j=0;j<cHtab[i].length;j++) {
                            if (cHtab[i][j]<MOLATOMS && dist[cHtab[i][j]]==2) {
                                res++;
                                if (counter==0) {
                                    mem[res]=cHtab[i][j];
                                }
                            }
                        }
                        if (res==2) {
                            if (counter==0) {
                                mem[0]=i;
                            }
                            counter++;
                        }
                        // Three distance-2 neighbours, or two or more ring-closing atoms, mark the
                        // atom as hindered.
                        if (res==3) {
                            counter=2;
                        }
                        res=0;
                    }
                }
                // With exactly one ring-closing atom, hindrance needs another distance-3 atom that
                // shares a neighbour with it, other than its two distance-2 neighbours.
                if (counter==1) {
                    for (loop=0;loop<sphereSize;loop++) {
                        i=sphere[loop];
                        if (dist[i]==3 && i!=mem[0] && isRingHidrance(i,mem)){
                            HBT[hbtAIndex[atomidx]][4]=atomidx;
                        }
                    }
                } else if (counter!=0) {
                    HBT[hbtAIndex[atomidx]][4]=atomidx; // Stearic hidrance true
                }
            }
        }
    }

    /**
     *  Counts the aromatic atoms of a non-aromatic ring
     *  @param ring no of the ring
     */
    private int getACount(int ring) {
        int counter=0,k;
        for (k=0; k<nonAring[ring].length; k++) {
            if (isArA(nonAring[ring][k])) {
                counter++;
            }
        }
        return counter;
    }

    /**
     *  Checks for the steric hindrance imposed by ring structures in vicinity of an amine group, which could possibly cause shielded basicity
     *  @param atomidx the no of the given atom
     *  @param atoms a ring atom followed by two of its neighbours
     */
    private boolean isRingHidrance(int atomidx, int[] atoms){
        // atoms[0] is the ring atom, and its neighbours atoms[1] and atoms[2] are skipped. The
        // result is true when any other neighbour of atoms[0] is also a neighbour of atomidx.
        int i,j=atoms[0],k=atoms[1],l=atoms[2];
        for (i=0;i<cHtab[j].length;i++) {
            if (cHtab[j][i]!=k&cHtab[j][i]!=l) {
                for (int m=0;m<cHtab[atomidx].length;m++) {
                    if(cHtab[j][i]==cHtab[atomidx][m]){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set when a covalently hydrated aromatic nitrogen is found
     */
    protected boolean covalentHydration;

    /**
     * Set when a potential basic atom carries a radical
     */
    protected boolean radicalBase;

    /**
     * Assigns basic types to the atoms according to their neighbourhood, accumulating data in the pkaBasicType array
     */
    public void setBasicAtoms() {
        double increment=0;
        int atom, aRingNum = getARingNum();
        covalentHydration = false;
        radicalBase = false;
        for (atom = 0; atom < MOLATOMS; atom++) {
            increment = atomArray[atom].getCharge();
            int radicalNum = atomArray[atom].getRadical();
            String symbol = getSymbol(atom);
            // Reset per atom because getNitrogenBasicType reads it to tell phosphines from
            // nitrogens.
            phosphine = false;
            // Only uncharged atoms are typed. A radical on a candidate atom sets radicalBase and
            // leaves the atom untyped.
            if (increment == 0) {
                if (symbol.equals("N")) {
                    // Nitrogens with these carboxy codes are skipped.
                    if (carboxy[atom] == 100 | carboxy[atom] == 400 | carboxy[atom] == 1300 | carboxy[atom] == 1200) {
                    } else if (radicalNum == 0)
                        getNitrogenBasicType(atom);
                    else radicalBase = true;
                } else if (symbol.equals("P")) {
                    if (radicalNum == 0) {
                        if (cHtab[atom].length == 3) {
                            phosphine = true;
                            getNitrogenBasicType(atom); // phosphines are typed like nitrogens
                        }
                    } else {
                        radicalBase = true;
                    }

                } else if (symbol.equals("C") && aRingNum >= 3) {
                    // Carbons are considered only in molecules with at least three aromatic rings,
                    // and only when aromatic themselves.
                    if (isArA(atom)) {
                        if (radicalNum == 0) {
                            getCarbonBasicType(atom);
                        } else radicalBase = true;
                    }
                } else if (symbol.equals("O")) {
                    // Only a terminal oxygen bonded to a nitrogen is typed.
                    if (cHtab[atom].length == 1 && isNitrogen(cHtab[atom][0])) {
                        if (radicalNum == 0) {
                            getOxigenBasicType(atom);
                        } else radicalBase = true;
                    }
                }
            }
        }
    }

    private void getNitrogenBasicType(int atomidx) {
        // basicType -2 and basicPoint -1 mean no basic type and no basic point.
        int basicType = -2, basicPoint = -1, i, tempAtom=-1;
        int subType=-1;
        boolean oxyFlag=false,arNbrFlag=false,carboxy400Flag=false,arNbOfNbFlag=false,imineFalg=false,amidineFlag=false,imineOneN=false,imineTwoN=false,sulfurFlag=false,arRingFlag=false,heteroFlag=false,delocalised=false,unsatFlag=false;
        // set when a non-aromatic neighbour is double bonded to the atom or the atom is an imine
        boolean nDoubleBondFlag=false;
        int[] nit = new int []{-1,-1,-1};
        int[] nitOther = new int []{-1,-1,-1};
        int nNb=0,nNit=0,nNbOther=0;
        int ret,k;
        int nVinyl=0;
        int tempsubTyper=-1;
        int oxySulfurAtom=-1;
        // Aromatic nitrogens with other than two connections get no basic type here, so their row
        // keeps its earlier content.
        if (isArA(atomidx)) {
            int temp;
            setRing(atomidx);
            // ringSize is read after setRing(atomidx) fills it. Two-connected nitrogens in
            // five-membered rings get 200. In larger rings they get 500, or 600 when isCrossArom
            // returns 2.
            if(ringSize==5){
                if (cHtab[atomidx].length==2){
                    pkaBasicType[atomidx][0] = 200;
                    if (isImidazoleRing(atomidx)) {
                        cyanoInc[atomidx]+=0.52;
                    }
                }
            } else {
                if (cHtab[atomidx].length==2) {
                    if (isCovalentHydration(atomidx)) {
                        pkaBasicType[atomidx][0] = 500;
                        pkaBasicType[atomidx][1] = 122;
                        pkaBasicType[atomidx][10] = 100;
                        covalentHydration=true;
                    } else {
                        temp = isCrossArom(atomidx);
                        if (temp==2){
                            pkaBasicType[atomidx][0] = 600;
                        } else if(temp==1) {
                            pkaBasicType[atomidx][0] = 500;
                            pkaBasicType[atomidx][1] = 122;
                        } else {
                            pkaBasicType[atomidx][0] = 500;
                        }
                    }
                }
            }
        } else if (!isArA(atomidx)) {
                for (i = 0; i < cHtab[atomidx].length; i++) {
                    int neighbour = cHtab[atomidx][i];
                    if (isArA(neighbour)) {
                        arNbrFlag = true;
                        tempAtom = neighbour;
                        nNb++;
                        // Column 4 ends up holding the last aromatic neighbour. The oxo branch
                        // below replaces it with the O- or S-bearing neighbour.
                        pkaBasicType[atomidx][4] = neighbour;
                        if (!arRingFlag) {
                            if (findLargestRing(tempAtom)[1]!=-1) {
                                arRingFlag = true;
                            }
                        }
                   } else if (neighbour < MOLATOMS) {
                        String nbSymbol = getSymbol(neighbour);
                        // Any neighbour other than C, N or P marks a hetero neighbour. Column 5
                        // becomes 10 for carboxy code 900 and 20 otherwise, and the last such
                        // neighbour wins.
                        if (!(nbSymbol.equals("C") || nbSymbol.equals("N") || nbSymbol.equals("P"))) {
                           heteroFlag = true;
                            if (carboxy[neighbour] == 900) {
                                pkaBasicType[atomidx][5]=10;
                            } else {
                                pkaBasicType[atomidx][5]=20;
                            }
                        }
                        if (carboxy[neighbour] == 400) {
                            carboxy400Flag = true;
                        }
                        int nNbNum=0,nNbNumOther=0;
                        // amidineFlag and imineFalg are reset for every non-aromatic neighbour, so
                        // after the loop they reflect the last such neighbour.
                        if (getBondType(bHtab[neighbour][atomidx]) == 2) {
                            amidineFlag = true;
                            imineFalg = false;
                            nNbNum = 1;
                            nDoubleBondFlag = true;
                        } else if (isImin(atomidx)) {
                            amidineFlag = true;
                            imineFalg = false;
                            nNbNum = 1;
                            nDoubleBondFlag = true;
                        } else {
                            amidineFlag = false;
                            imineFalg = true;
                            nNbNumOther = 1;
                        }
                        for (int j = 0; j < cHtab[neighbour].length; j++) {
                            ret = cHtab[neighbour][j];
                            if (ret != atomidx && ret < MOLATOMS) {
                                if (isArA(ret)) {
                                    arNbOfNbFlag = true;
                                }
                                int bondType = getBondType(bHtab[neighbour][ret]);
                                String symbol = getSymbol(ret);
                                if (bondType > 1 & bondType < 4) {
                                    if (symbol.equals("C")) {
                                        if (!phosphine) {
                                            // Entry nVinyl holds the neighbour and entry nVinyl+3
                                            // its multiply bonded partner. Phosphines are counted
                                            // in nVinyl but not recorded.
                                            nVinilInfo[nAtIndex[atomidx]][nVinyl] = neighbour;
                                            nVinilInfo[nAtIndex[atomidx]][nVinyl+3] = ret;
                                        }
                                        nVinyl++;
                                        delocalised = true;
                                        unsatFlag = true;
                                    } else if (symbol.equals("O")) {
                                        oxyFlag = true;
                                        oxySulfurAtom = neighbour;
                                    } else if (symbol.equals("S")) {
                                        sulfurFlag = true;
                                        oxyFlag = true;
                                        oxySulfurAtom = neighbour;
                                    } else if (symbol.equals("N")) {
                                        // At most three nitrogens are kept in nit and in nitOther;
                                        // further ones are ignored.
                                        if (nNit < 3) {
                                            nit[nNit] = ret;
                                            amidineFlag = true;
                                            nNbNum++;
                                            nNit++;
                                        }
                                        if (!phosphine) {
                                            nVinilInfo[nAtIndex[atomidx]][nVinyl] = neighbour;
                                            nVinilInfo[nAtIndex[atomidx]][nVinyl+3] = ret;
                                        }
                                        nVinyl++;
                                        delocalised = true;
                                        unsatFlag = true;
                                    }
                                } else if (bondType == 1) {
                                    if (symbol.equals("N")) {
                                        if (!isImin(ret)) {
                                            if (nNbOther < 3) {
                                                imineFalg = true;
                                                nitOther[nNbOther] = ret;
                                                nNbNumOther++;
                                                nNbOther++;
                                            }
                                        } else {
                                            if (nNit < 3) {
                                                nit[nNit] = ret;
                                                amidineFlag = true;
                                                nNbNum++;
                                                nNit++;
                                            }
                                            delocalised = true;
                                        }
                                    } else if (symbol.equals("C")) {
                                        tempsubTyper = neighbour;
                                    }
                                }
                            }
                        }
                        // Decided per neighbour, and only for a neighbour double bonded to the
                        // atom. Two or more single-bonded non-imine nitrogens on it give
                        // imineTwoN, and exactly one gives imineOneN. That neighbour becomes the
                        // basic point.
                        if (getBondType(bHtab[neighbour][atomidx])==2) {
                            if (nNbNumOther>=2 & amidineFlag) {
                                imineTwoN=true;
                                basicPoint=neighbour;
                            } else if (nNbNumOther==1 & amidineFlag) {
                                imineOneN=true;
                                basicPoint=neighbour;
                            }
                        }
                    }
                }
                if (carboxy400Flag) {
                    // A carboxy 400 neighbour lowers the increment by 10.
                    cyanoInc[atomidx]-=10;
                }
                if (oxyFlag) {
                    if (arNbrFlag) {
                        basicType=0;
                        pkaBasicType[atomidx][4]=oxySulfurAtom;
                    } else {
                        if (arNbOfNbFlag) {
                            basicType=2;
                        } else {
                            basicType = 2;
                        }
                    }
                    if (sulfurFlag) {
                        subType=201;
                    } else {
                        subType =-1;
                    }
                } else {
                    if (imineTwoN) {
                        basicType=3;
                        subType=1;
                        // salt counts nitOther nitrogens with carboxy code 200, 500, 600 or 800.
                        // Outside a ring each one lowers the increment by 2, so two of them give
                        // -4.
                        int salt=0;
                        for (k=0; k<3; k++) {
                            if (nitOther[k]!=-1) {
                                // Each single-bonded non-imine nitrogen is flagged with 31.
                                pkaBasicType[nitOther[k]][10] = 31;
                            }
                        }
                        for (int l=0; l<3;l++){
                            if (nitOther[l]!=-1){
                                int cord=carboxy[nitOther[l]];
                                if (cord ==200 | cord ==600 | cord ==800 | cord ==500) {
                                    salt++;
                                }
                            }
                        }
                        if (arNbrFlag){
                            subType=12;
                            if (isInRing[atomidx]) {
                                if (isPolarizedRing(getNonARingIndex(atomidx))) {
                                    subType=14;
                                    if (salt > 0) {
                                        cyanoInc[atomidx] += -1.7;
                                    }
                                } else if (isDelocAbleRing(getNonARingIndex(atomidx))) {
                                    if (salt > 0) {
                                        cyanoInc[atomidx] += -1.7;
                                    }
                                } else {
                                    if (salt > 0) {
                                        cyanoInc[atomidx] += 0-(2*salt);
                                    }
                                }
                            } else {
                                if (salt > 0) {
                                    cyanoInc[atomidx] +=0-(2*salt);
                                }
                            }
                        } else {
                            if (salt != 0) {
                                if (isInRing[atomidx]) {
                                    if (isPolarizedRing(getNonARingIndex(atomidx))) {
                                        // A polarized ring gives a flat -3.5 however many salt
                                        // nitrogens were found. Other rings subtract 1 per salt
                                        // nitrogen.
                                        cyanoInc[atomidx] += -3.5;
                                    }else {
                                        cyanoInc[atomidx] += 0-salt;
                                    }
                                }else {
                                    cyanoInc[atomidx] +=0-(salt*2);
                                }
                            }
                        }
                        } else {
                           if (imineOneN) {
                               subType=2;
                               basicType=3;
                               int salt=0;
                               for (k=0; k<3; k++) {
                                   if (nitOther[k]!=-1) {
                                       // Each single-bonded non-imine nitrogen is flagged with 32,
                                       // and the last one is recorded in column 11 of this atom.
                                       pkaBasicType[nitOther[k]][10] = 32;
                                       pkaBasicType[atomidx][11] = nitOther[k];
                                   }
                               }
                               for (int l=0; l<3;l++){
                                   if (nitOther[l]!=-1){
                                       int cord=carboxy[nitOther[l]];
                                       if (cord ==200 | cord ==600 | cord ==800 | cord ==500) {
                                           salt++;
                                       }
                                   }
                               }
                               if (arNbrFlag){
                                   subType=120;
                                   if (arRingFlag) {
                                       subType=122;
                                   } else {
                                       if (isInRing[atomidx] && isDelocAbleRing(getNonARingIndex(atomidx))) {
                                           subType=121;
                                       }
                                   }
                                   if (salt>0) {
                                       cyanoInc[atomidx] +=0-2;
                                   }
                               } else {
                                   if (salt > 0) {
                                       subType=22;
                                       if (isInRing[atomidx]) {
                                            if (isDelocAbleRing(getNonARingIndex(atomidx))) {
                                                cyanoInc[atomidx] += 0-4.7;
                                            }
                                       }
                                   }
                               }
                               for (int l=0; l<3;l++){
                                   if (nitOther[l]!=-1 && isHaloAmine(nitOther[l])){
                                      pkaBasicType[atomidx][5]=10;
                                       }
                                }
                           } else {
                               if (arNbrFlag) {
                               basicType = 1;
                                   if (nNb==2){
                                       cyanoInc[atomidx] += 0-1.5;
                                       if (isImin(atomidx)) {
                                           subType = 244;
                                           basicPoint = atomidx;
                                       }
                                   }
                                   if(nNb==3) {
                                     subType=144;
                                   } else if (arRingFlag) {
                                       if (unsatFlag) {
                                           subType=15;
                                       } else {
                                           subType=11;
                                       }
                                   } else {
                                       if (unsatFlag) {
                                           subType=15;
                                       }
                               }
                                   // basicPoint becomes the last carbon found singly bonded to a
                                   // non-aromatic neighbour. An aromatic atom next to it always
                                   // sets 901. Otherwise the first delocalisable carbon fixes 904
                                   // or 902 and later atoms cannot turn it into 903, so the -2.8
                                   // is added at most once.
                                   if (nDoubleBondFlag) {
                                       subType = 90;
                                       basicPoint = tempsubTyper;
                                       boolean ar = false;
                                       int cord = 0;
                                       if (basicPoint != -1) {
                                            for (k = 0; k < cHtab[basicPoint].length; k++) {
                                                ret = cHtab[basicPoint][k];
                                                if (ret < MOLATOMS && ret != atomidx) {
                                                    if (isArA(ret)) {
                                                        subType = 901;
                                                        ar = true;
                                                    } else {
                                                        if (delocAble[ret] == 1) {
                                                            if (getSymbol(ret).equals("C") && !ar) {
                                                                cord = carboxy[ret];
                                                                if (cord == 200 | cord == 500) {
                                                                    subType = 904;
                                                                } else {
                                                                    subType = 902;
                                                                }
                                                                ar = true;
                                                                int type=groupType[ret];
                                                                if (type==18 | type==11 | type==12) {
                                                                    cyanoInc[atomidx] += 0-2.8;
                                                                }
                                                            }
                                                        } else {
                                                            if (!ar) {
                                                                subType = 903;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                       } else {
                                           subType=903;
                                           }
                                   }
                               } else {
                                   if (delocalised) {
                                       basicType=3;
                                       // subType is always still -1 on this path. A delocalised
                                       // atom without an aromatic neighbour therefore ends with
                                       // basic type -2 and subtype 20 for one vinyl contact or 25
                                       // for more. It keeps -1 when the delocalisation came only
                                       // from an imine nitrogen.
                                       if (subType == -1) {
                                           basicType = -2;
                                           if (nVinyl == 1) {
                                               subType = 20;
                                           } else if (nVinyl > 1) {
                                               subType = 25;
                                           }
                                       }
                                   }
                               }
                           }
                       }
                }
                int aliphaticAminType=getAliphaticAminType(atomidx);
                // Overrides any subtype chosen above when a type 3 amine has two aromatic
                // neighbours.
                if (aliphaticAminType==3 & nNb==2) {
                    subType=155;
                }
                // Written before the carboxy 800 reset below, so column 3 keeps the computed
                // aliphatic type even when the other results are cleared.
                pkaBasicType[atomidx][3]=aliphaticAminType;
                // A carboxy code 800 on the atom itself clears type, basic point and subtype.
                if (carboxy[atomidx]==800) {
                    basicType=-2;
                    basicPoint=-1;
                    subType=-1;
                    aliphaticAminType=-1;
                }
                pkaBasicType[atomidx][0]=basicType;
                pkaBasicType[atomidx][1]=subType;
                pkaBasicType[atomidx][2]=basicPoint;
                // Type 4 amines that got no basic type, or type 2, are retyped as 5 and then
                // checked for a vinyl path of up to 12 atoms. The subtype is rewritten only when
                // that path is longer than 2; otherwise column 1 keeps the value written above.
                if (aliphaticAminType==4&& (basicType < 0 || basicType==2)) {
                    if (basicType==2){
                        basicType=5;
                        pkaBasicType[atomidx][0] = basicType;
                        if(sulfurFlag) {
                            pkaBasicType[atomidx][1] = 11;
                        }
                    } else {
                        if(basicType<0) {
                            basicType=5;
                            pkaBasicType[atomidx][0] = basicType;
                        }
                    }
                    calcVinilPath(atomidx, 12);
                    if (maxDelocLength>2) {
                        storeVinilPath(atomidx);
                        if (oxyFlag & imineTwoN){
                            subType=60;
                        } else {
                            if (oxyFlag) {
                                subType = 50;
                                if (sulfurFlag) {
                                    subType=51;
                                }
                            } else {
                                if(!vinilPathBreaked) {
                                    subType = 40;
                                } else {
                                    if (heteroFlag) {
                                        subType = 40;
                                    } else {
                                        cyanoInc[atomidx] += vPInc;
                                    }
                                }
                            }
                        }
                        pkaBasicType[atomidx][1]=subType;
                    }
                }
                // Applies only when no other basic type was assigned; atoms retyped to 5 above are
                // excluded. Phosphines get 2000 instead of 1000 and skip the ring checks.
                if (basicType<0 & aliphaticAminType>0) {
                    pkaBasicType[atomidx][0] = 1000;
                    if (phosphine) {
                        pkaBasicType[atomidx][0] = 2000;
                    }
                    int res=0;
                    if (!phosphine) {
                        res=isSemiAromaticRingMember(atomidx);
                    }
                   if (res!=0) {
                       if (res==500) {
                           pkaBasicType[atomidx][7] = 100;
                       } else if (res==-500) {
                           // A -500 ring membership gives 300 for a five-membered ring and 200 for
                           // any other size.
                           int temp=getNonARingIndex(atomidx);
                           if (nonAring[temp].length!=5) {
                               pkaBasicType[atomidx][7] = 200;
                           } else if (nonAring[temp].length==5) {
                               pkaBasicType[atomidx][7] = 300;
                           }
                       }
                   } else if (aliphaticAminType==3) {
                       if (isInCondensedRing(atomidx)) {
                           pkaBasicType[atomidx][9] = 100;
                       }
                   } else if (aliphaticAminType==2) {
                       if (!phosphine) {
                           if (isInRing[atomidx]) {
                               cyanoInc[atomidx] +=getSpecNonARingIncrement(atomidx);
                           }
                       }
                   }
                }
                if (pkaBasicType[atomidx][0]==1 && !phosphine){
                    if (isInRing[atomidx]) {
                        int loop = isSemiAromaticRing(getNonARingIndex(atomidx));
                        if (loop == 200) {
                            if (aliphaticAminType == 3 || aliphaticAminType == 2) {
                                pkaBasicType[atomidx][1] = 17;
                            }
                        } else if (loop == 100) {
                            if (aliphaticAminType == 3 || aliphaticAminType == 2) {
                                pkaBasicType[atomidx][1] = 16;
                            }
                        }
                    }
                }
            }
        }
    }
