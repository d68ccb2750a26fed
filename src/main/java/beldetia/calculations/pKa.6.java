package beldetia.calculations;

public class pKa extends Charge
{
    private int[] sphere = null;
    
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;

    protected int[][] vinilPath = null;

    private double [] mpk0 = null;

    protected int[] hbtAIndex = null;
    protected int[][] HBT = null;
    private int[] dist = null;
    
    private int sphereSize;
    protected boolean tautomerization = false;

//imide corrections

    private int isAmidinImide(int i, int j) {

	// The return codes are 1 to 5, or -1 when no neighbour matches; the first matching neighbour
	// of i wins before atoms two bonds from j are checked.
	int azit = 1;
	int xyz = 2;
	int amidin = 3;
	int wolf = 5;

	for (int k = 0; k < cHtab[i].length; k++) {

	    int a1 = cHtab[i][k];
	    if (a1 < MOLATOMS) {
		if (pkaBasicType[a1][0] == amidin && a1 != j) {
		    if (pkaBasicType[a1][1] == 1 || pkaBasicType[a1][1] == 12 || pkaBasicType[a1][1] == 14)
			return azit;
		    else
			return xyz;
		} else if (pkaBasicType[a1][0] == wolf && a1 != j) {
		    // Type 5 neighbours give 5 only for subtype 40; any other subtype gives 3.
		    if (pkaBasicType[a1][1] == 40)
			return wolf;
		    else
			return amidin;
		}
	    }
	}

	for (int k = 0; k < cHtab[j].length; k++) {
	    int a1 = cHtab[j][k];
	    if (a1 < MOLATOMS && a1 != i) {

		for (int k1 = 0; k1 < cHtab[a1].length; k1++) {
		    int a2 = cHtab[a1][k1];
		    if (a2 < MOLATOMS && pkaBasicType[a2][0] == wolf && a2 != j) {
			return 4;
		    }
		}
	    }
	}
	return -1;
    }
    
//ortho amidin increment    
    
    private double addOrthoAzaCorrection(int i) {
		
		double ret = 0;
		
		if (HBT != null) {
		    if (HBT[hbtAIndex[i]][25] != -1)
			ret = 2;
		}
		return ret;
    }
    
//vinilogious amidin increment

    private double getVinilPathIncrement (int i) {
	
	double ret = 0;
	boolean p = false;

	// Slots of -1 are empty. The +4 or +2 bonus is added at most once per path because of p;
	// charged atoms add -2.5 when mpk0 is above 3, else -1.5. For example, charges with mpk0 5 and
	// 2 plus one type-3 atom give -2.5 - 1.5 - 2.5 = -6.5.
	for (int k = 0; k < 12; k++) {
	    if (vinilPath[i][k] != -1 && pkaBasicType[vinilPath[i][k]][0] != -1) {
		if (atomArray[vinilPath[i][k]].getCharge() == 1) {			
		    if (mpk0 != null) {
                		if (mpk0[vinilPath[i][k]] > 3)
                		    ret += -2.5;
                		else
                		    ret += -1.5;		
		    } else {
                		ret += -1.5;		
		    }
		} else if (pkaBasicType[vinilPath[i][k]][0] == 3)
		    ret += -3.5 + 1;
		else if (pkaBasicType[vinilPath[i][k]][0] == 1000) {
		    if (pkaBasicType[vinilPath[i][k]][10] != 31 && pkaBasicType[vinilPath[i][k]][10] != 32) {
			if (!p) {
    			    ret += 4;
    			    p = true;
			}
		    }
		} else if (pkaBasicType[vinilPath[i][k]][0] == 1 && !p) {
		    if (pkaBasicType[vinilPath[i][k]][1] == 15) {
			ret += 4;
			p = true;			
		    } else if (pkaBasicType[vinilPath[i][k]][1] == 155) {
			ret += 2;
			p = true;			
		    }
		}
	    }
	}
	return ret;
    }

//aza correction amidins
    
    private double setAmidinAzaCorrection(int i) {
	
	// -1 means no aza atom, so no correction applies.
	if (i != -1) {
	    int a = carboxy[i];

	    if (a == 200 || a == 600 || a == 500)
		return -6.5;
	    else
		return -3;
	} 
       	return 0;
    }

//aza correction guanidins

    private double setGuanidinAzaCorrection(int i) {

	if (i != -1) {
	    if (groupType[i] == 10 || groupType[i] == 12)
		return -4;
	    else if (carboxy[i] == 200 || carboxy[i] == 600)
		return -7;
	    else
		return -2;
	}
       	return 0;
    }
    
    private double addsGammaAmineCorrection (int i) {

	double ret = 0;
	
	if (HBT != null) {
	    if (HBT[hbtAIndex[i]][23] != -1) {
		// The loop reads sphere, sphereSize and dist as refreshed by this call for atom i; only
		// atoms exactly 4 bonds away count.
		getAtomDistances(i,4);
		for (int k = 0; k < sphereSize; k++) {
		    int index = sphere[k];
		    if (dist[index] == 4 && (pkaBasicType[index][0] == 1000 || pkaBasicType[index][0] == 5))
			if (atomArray[index].getCharge() == 1)
			    ret -= 1;
		}	   	    
	    }
	}
	return ret;
    }
    
     private double addsGammaAmineCorrection2 (int i) {

	double ret = 0;
	
	if (HBT != null) {
	    if (HBT[hbtAIndex[i]][23] != -1) {
		getAtomDistances(i,4);
		for (int k = 0; k < sphereSize; k++) {
		    int index = sphere[k];
		    // The else binds to the charge test, so -0.5 goes only to matching atoms at distance 4
		    // that are not +1 charged; one charged and one neutral give -1.5.
		    if (dist[index] == 4 && (pkaBasicType[index][0] == 1000 || pkaBasicType[index][0] == 5))
			if (atomArray[index].getCharge() == 1)
			    ret -= 1;
			else
			    ret -= 0.5;
		}	   	    
	    }
	}
	return ret;
    }
    
    private double addsBetaAmineCorrection (int i) {

	double ret = 0;
	
	if (HBT != null) {
	    if (HBT[hbtAIndex[i]][27] != -1) {
		getAtomDistances(i,3);
		for (int k = 0; k < sphereSize; k++) {
		    int index = sphere[k];
		    if (dist[index] == 3 && pkaBasicType[index][0] == 1000)
			if (atomArray[index].getCharge() == 1)
			    ret -= 1;
		}	   	    
	    }
	}
	return ret;
    }


    private double addsAmineAzaCorrection(int i) {
	
	if (aza[i] != -1) {
	    int a = aza[i];
	    int k = isAzaAza(i);
	    if (k != 0) {
		// Inner else pairs with k == 500; the outer else covers every other type when an aza-aza
		// neighbour exists.
		if (this.pkaBasicType[i][3] == 3)
		    if (k == 500)
			return 0;
		    else
			return -1.8;
		else if (this.pkaBasicType[i][3] == 2 && k == 500)
		    return -4.3;
		else
		    return -3.3;		    
	    }
	    else if (this.pkaBasicType[a][0] == 1000 & this.pkaBasicType[a][3] < 4) {
		if (this.pkaBasicType[a][10] == 31 || this.pkaBasicType[a][10] == 32)
		    return -1.2;
		else if (isAzaAza(a) != 0)
		    return -2.5;
		else
		    return 0;
	    } else if (this.pkaBasicType[a][0] < 0)
		return 0;
	    else if (this.pkaBasicType[a][1] == 11)
		return -2.5;
	    else {
		if (atomArray[a].getCharge() == 1)
		    return 0;
		else
		    return -2.0;
	    }
	}
       	return 0;
    }

    /**
     * Returns the first neighbour code among 200, 500, 600, 700 and 800; otherwise the carboxy
     * code of the last neighbour below MOLATOMS, or 0 when there is none, so a nonzero result is
     * not always one of those codes.
     */
    private int isAzaAza(int i) {
	
	int k = 0;
	
	for (int k1 = 0; k1 < cHtab[i].length; k1++) {
	    int index = cHtab[i][k1];  
	    if (index < MOLATOMS) {
                k = carboxy[index];
                if (k == 200 || k == 600 || k == 700 || k == 800 || k == 500)
                    return k;
            }
	}
	return k;
    }
    
    private double addsAminCorrection(int i, int protType) {
	
	double ret = 0;
	
	if (HBT != null) {
	    if (HBT[hbtAIndex[i]][12] != -1)
		ret -= 1.2;
	    if (HBT[hbtAIndex[i]][13] != -1)
		ret += 0.8;
	    if (HBT[hbtAIndex[i]][5] != -1)
		ret += getAlphaAminInc(i);
	    if (HBT[hbtAIndex[i]][22] != -1) {
		// With protType 1 the drop scales with the stored count, for example 2 gives -0.6*3 =
		// -1.8; protType 2 gives a flat -0.6 and other values give none.
		if (protType == 1)
		    ret -= 0.6*(HBT[hbtAIndex[i]][22] + 1);
		else if (protType == 2)
		    ret -= 0.6;
	    }
	}
	return ret;
    }

//substituent correction on alpha carbon

    private double getBetaCorrection(int i) {
	
	double ret = 0;

	for (int k = 0; k < cHtab[i].length; k++) {
	    // Each non-hydrogen, positively charged, non-aromatic neighbour adds -36.5*Q + 0.125; Q =
	    // 0.1 gives -3.525.
	    if (!getSymbol(cHtab[i][k]).equals("H") && Qsum[cHtab[i][k]] > 0 && !isArA(cHtab[i][k]))
	        ret += -36.5*Qsum[cHtab[i][k]] + 0.125;
	}
	return ret;
    }

//halogen increments

    private double getHaloInc(int i) {
	return this.haloInc[i];
    }

    private double getStericIncrement(int i) {

	if (HBT == null)
	    return 0;
	else if (HBT[hbtAIndex[i]][4] == i)
	    return -1.2;
	else
	    return 0;
    }

    /**
     * Expects HBT to be non-null.
     */
    private boolean isStrained(int i) {
	
	if (HBT[hbtAIndex[i]][4] == i) 
		return true;
	return false;
    }
    
    private double getHeteroIncrement(int atom) {
	
	double ret = 0;
	for (int k = 0; k < cHtab[atom].length; k++) {
	    int a = cHtab[atom][k];
            String s = getSymbol(cHtab[atom][k]);
            if (!s.equals("C") & !s.equals("H"))
                ret += Qsum[a];
	}
	return ret;
    }

    private double getHeteroAtomCharge(int atom) {
	double ret = Qsum[atom];

	for (int k = 0; k < cHtab[atom].length; k++) {
            int vs = getValenceState(cHtab[atom][k]);

	    // A nitrogen neighbour adds a quarter of its charge unless its valence state is 9; a
	    // charge of 0.2 adds 0.05.
	    if (isNitrogen(cHtab[atom][k]) && vs != 9)
		ret += 0.25*Qsum[cHtab[atom][k]];
	}
	return ret;
    }

//returns the type of the bond, -1 for a missing bond

    private int getBondType (int bhtabIndex) {
	// A negative index stands for no bond, so getBond is never called for it.
	if (bhtabIndex < 0)
	    return -1;
	else
	    return mol.getBond(bhtabIndex).getType();
    }

    private void getHaloAcidDelocState (int index, int state) {
	
	int delocState = state;
	pkaAcidType[index][5] = delocState;
	String s = getSymbol(index);

        if (s.equals("F"))
            pkaAcidType[index][0] = 1;
        else if (s.equals("Cl"))
            pkaAcidType[index][0] = 2;
        else if (s.equals("Br"))
            pkaAcidType[index][0] = 3;
        else if (s.equals("I"))
            pkaAcidType[index][0] = 4;
    }

    private boolean getOHAcidDelocState (int index, int state) {

// Every break out of this block returns true, meaning a type code was set; only falling through to
// the end marks the atom -2 and returns false.
aa:	{	
	    int delocState = state;	
	    pkaAcidType[index][5] = delocState;	
	    int azit = -1;
	    int azit1000 = -1;
	    int azit4 = -1;
	    int azit2 = -1;

	    //arilcsoporttal rendelkezo savak
	    int count = cHtab[index].length;
	    int hasC2 = 0;

	    // The loop stops once an aromatic atom two bonds from the oxygen is found; the first such
	    // neighbour decides azit and azit2.
	    for (int k = 0; k < count & hasC2 == 0; k++)	{		
		int neighbour = cHtab[index][k];

		int neighbourChNr = cHtab[neighbour].length;
		// A neighbour with a single connection is only a terminal atom, so its own neighbours are
		// not scanned for aromatic atoms.
		if (neighbourChNr == 1) {
		    if (neighbour > MOLATOMS)
			neighbourChNr = 0;
		    else if (getSymbol(neighbour).equals("H"))	    
			neighbourChNr = 0;
		    else {
			azit = neighbour;
			neighbourChNr = 0;
		    }
		} else
		    azit = neighbour;

		// An aromatic atom bonded straight to the oxygen settles the type at once, so none of the
		// multiple-bond counting below runs for it.
		if (isArA(neighbour)) {
		    int azit1 = neighbour;
		    pkaAcidType[index][0] = 0;
		    pkaAcidType[index][1] = azit1;

		    int[] ring = findLargestRing(azit1);
		    if (ring[1] == 1) {
			pkaAcidType[index][7] = 10;
			if (!isStableTautomer(index))
			    tautomerization = true;
		    }
		    return true;
		}
		for (int k1 = 0; k1 < neighbourChNr & hasC2 == 0; k1++) {	
		    if (isArA(cHtab[neighbour][k1])) {
			azit = neighbour;

			hasC2 = 1;
			azit2 = cHtab[neighbour][k1];
			pkaAcidType[index][2] = azit2;
		    }
		}
	    }

	    String s = "H";
	    if (azit != -1) { 
		s = getSymbol(azit);
	    } else
		azit = 0;

	    pkaAcidType[index][8] = azit;

	    //h2-tol 1 szinttel messzebb levo nhetero szomszedok szama

	    int hetero = 0;
	    int o2 = 0;
	    int p = 0;
	    int o3 = 0;
	    int cp = -1;
	    int s1 = 0;
	    int more = 0;
	    count = cHtab[azit].length;

	    for (int k = 0; k < count; k++) {
		int index1 = cHtab[azit][k];

		if (index1 != index && index1 < MOLATOMS) {
		    int bindex = this.bHtab[index1][azit];
		    int t = getBondType(bindex);
		    // Only double and triple bonds from the centre count toward hetero, o2, p and more;
		    // single bonds feed o3, s1 and azit1000.
		    if (t > 1 && t < 4) {
			String s1a = getSymbol(index1);
			if (s1a.equals("S")) {
			    p++;
			    hetero++;
			} else if (s1a.equals("O")) {
			    o2++;
			    hetero++;
			} else {
			    more = 1;
			    azit4 = index1;
			}
		    } else if (t == 1) {
			String s1a = getSymbol(index1);
			if (s1a.equals("S"))
			    s1++;
			if (s1a.equals("O"))
			    o3++;
			azit1000 = index1;
			if (!s.equals("C") && s1a.equals("C"))
			    cp = index1;
		    }
		}
	    }
	    // When the centre is not carbon, a singly bonded carbon is preferred over the last
	    // single-bonded neighbour seen.
	    if (cp != -1)
		azit1000 = cp;
	    pkaAcidType[index][3] = azit;

	    // acid type by the atom bonded to the OH oxygen and its multiple-bonded neighbours
	    if (hasC2 != 0) { 
		if (hetero == 1) {
		    if (o2 == 1) {
			if (s.equals("C")) {
			    pkaAcidType[index][0] = 1;
			    int[] a = findLargestRing(azit2);
			    if (a[1] == 1) {
				pkaAcidType[index][7] = 10;
				if (a[2] > 0) {
				    pkaAcidType[index][7] = 20;
				    if (carboxy[a[3]] == 1200) {
					pkaAcidType[index][7] = 30;
				    }
				}
			    }
			    break aa; //carboxy
			} if (s.equals("S")) {
			    if (more == 0)
				pkaAcidType[index][0] = 2;
			    else {
				pkaAcidType[index][0] = 29;
			    }
			    break aa; //sulfo
			} if (s.equals("P")) {
			    pkaAcidType[index][0] = 3;
			    break aa; //foszfeinsav
			}     
		    } if (p == 1) {
			if (s.equals("C")) {
			    pkaAcidType[index][0] = 4;
			    break aa;
			}
		    }
		} if (hetero == 2 && o2 == 2) {
		    if (s.equals("S")) {
			pkaAcidType[index][0] = 5;
			break aa;
		    }
		} if (more != 0) {
		    pkaAcidType[index][0] = 6;
		    break aa;
		} if (s.equals("O")) {
		    pkaAcidType[index][0] = 7;
		    break aa;
		}
		if (s.equals("As")) { //arilarsinsav
		    if (o3 != 0) {
			pkaAcidType[index][0] = 16;
		    } else {
			pkaAcidType[index][0] = 18;
		    }
		    break aa;
		}
		if (s.equals("N")) {
		    int vs = carboxy[azit];
		    if (vs == 700 || vs == 500) {
			pkaAcidType[index][0] = 23;
			break aa;
		    }
		}		
		if (s.equals("B")) {
		    pkaAcidType[index][8] = azit;
		    pkaAcidType[index][0] = 27;
		    break aa;
		}
		
	    } if (hasC2 == 0) { 
		if (hetero == 1) {
		    if (o2 == 1) {
			if (s.equals("C")) {
			    if (o3 == 0 & s1 == 0) {
				calcExtendedDelocPath(azit, 2);
				if (this.maxDelocLength < 4)
				    pkaAcidType[index][0] = 8;
				else
				    pkaAcidType[index][0] = 15; 
				pkaAcidType[index][4] = azit1000;
				break aa;
			    } else {
				pkaAcidType[index][0] = 26;
				break aa;
			    }
			}
			if (s.equals("S")) {
			    pkaAcidType[index][0] = 9;
			    pkaAcidType[index][4] = azit1000;
			    break aa;
			}
			if (s.equals("P")) {
			    pkaAcidType[index][0] = 10;
			    pkaAcidType[index][4] = azit1000;
			    break aa;
			}
			if (s.equals("N")) {
			    pkaAcidType[index][0] = 21;
			    pkaAcidType[index][4] = azit1000;
			    break aa;
			}
		    } if (p == 1) {
			if (s.equals("C")) {
			    pkaAcidType[index][0] = 11;
			    break aa;
			} if (!s.equals("C")) {
			    pkaAcidType[index][0] = 11;
			    break aa;
			}
		    }
		}
		if (hetero == 2 && o2 == 2) {
		    if (s.equals("S")) {
			pkaAcidType[index][0] = 12;
			break aa;
		    }
		    if (s.equals("N")) {
			pkaAcidType[index][0] = 20;
			break aa;
		    }
		}
		if (more != 0) { 
		    if (s.equals("N")) {
			pkaAcidType[index][0] = 24;
			break aa;
		    } else { 
			pkaAcidType[index][0] = 13;
			pkaAcidType[index][4] = azit4;
			pkaAcidType[index][8] = azit;
		        if (!this.isInRing[azit] && this.isInRing[azit4]) {
			    if (this.isAllAtomDelocAble(getNonARingIndex(azit4)))
			        pkaAcidType[index][7] = 1;
			    else
			        pkaAcidType[index][7] = 2;
			}
			break aa;
		    }
		}
		if (s.equals("O")) {
		    pkaAcidType[index][0] = 14;
		    pkaAcidType[index][4] = azit1000;
		    break aa;
		}
		if (s.equals("H")) { 
		    pkaAcidType[index][0] = 25;
		    break aa;
		}
		if (s.equals("As")) {
		    if (o3 != 0) {
			pkaAcidType[index][0] = 17;
		    } else {
			pkaAcidType[index][0] = 19;
		    }
		    break aa;
		}
		if (s.equals("N")) {
		    int vs = carboxy[azit];
		    if (vs == 200 || vs == 600 || vs == 700 || vs == 500) {
			pkaAcidType[index][0] = 22;
			break aa;
		    }
		}
		if (s.equals("B")) {
		    if (o3 == 2) {
			pkaAcidType[index][0] = 28;
			pkaAcidType[index][8] = azit;
		    }
		    break aa;
		}
	    }
	    pkaAcidType[index][0] = -2;
	    return false;
	}
	
	    return true;
    }
    
    private boolean isStableTautomer (int i) {

	getAtomDistances(i, 8);
	for (int k = 0; k < sphereSize; k++) {
	    int index = sphere[k];
	    // Only atoms an even number of bonds away, 2 to 8, are checked for type 500 or 600.
	    if (dist[index] == 2 || dist[index] == 4 || dist[index] == 6 || dist[index] == 8)
		if (pkaBasicType[index][0] == 500 || pkaBasicType[index][0] == 600)
		    return false;
	}	
	return true;
    }
	
    private void setCHAcidDelocState(int index) {

	// All carbons start as -2 so that later passes can tell which ones are still unassigned.
	for (int k = 0; k < MOLATOMS; k++) {
	    if (this.getSymbol(k).equals("C"))
		pkaAcidType[k][0] = -2;
	}
	// This runs after every carbon was reset to -2, so the -2 test below picks only carbons that
	// setNO2orCNAcid and setKetoAcid left unassigned.
	for (int k = 0; k < MOLATOMS; k++) {
	    if (this.isNitrogen(k)) {
		int vs = this.carboxy[k];   
		if (vs == 100 || vs == 400)
		    this.setNO2orCNAcid(k);
	    }    	
	    if (this.getSymbol(k).equals("O") || this.getSymbol(k).equals("S") || this.getSymbol(k).equals("Se")) {  
		if (cHtab[k].length == 1) {
		    int vs = this.carboxy[k];   
		    if (vs == 1 || vs == 2 || vs == 200 || vs == 500)
			this.setKetoAcid(k);
		}
	    }
	}

	for (int k = 0; k < MOLATOMS; k++) {
	    if (this.getSymbol(k).equals("C")) {
		if (isInRing[k] && !isArA(k)) {	
		    if (isRCH(k) & cHtab[k].length == 4) {
			if (this.pkaAcidType[k][0] == -2) {	
			    int i = getLargestRingIndex(k);			    

			    if (isCHAcidDelocAbleRing(i, k)) { 
                                int k1 = isSemiAromaticRing(i);
                                if (k1 == 4 || k1 == 8 || k1 == 12 || k1 == 16 || k1 == 20)
                                    pkaAcidType[k][7] = 1;
                                pkaAcidType[k][8] = i;
                		pkaAcidType[k][5] = 4;
                		pkaAcidType[k][0] = 120;					   
			    }
			}
		    }
		}
	    }
	}
    }
}
