package beldetia.calculations;

public class pKa extends Charge {

	private int atomCount;
	private int[] sphere;
	private double[] orgpKa;
	protected int[][] pkaAcidType = null;
	private int sphereSize;
	// acid
	private int[] acidAtomType = null;
	private boolean acidTypesAvailable = false;
	//base
	private boolean baseTypesAvailable = false;

	/**
	 * Calls the different acidic pKa prediction depending on the composition and
	 * structure of the input molecule, based on <code>pkaAcidType</code> and
	 * <code>acidAtomType</code>.
	 * 
	 * @param atom the atom index
	 * @return the predicted pKa, or NaN if none applies
	 */
	private double getApKa(int atom) {
		double pka = Double.NaN;

		// Basic atoms are set before acid types on the first call. The flags make each setup run
		// only once per instance.
		if(!baseTypesAvailable) {
			setBasicAtoms();
			baseTypesAvailable = true;
		}
		if(!acidTypesAvailable) {
			setAcidTypes();
			acidTypesAvailable = true;
		}

		// Atoms with acid type 0 or an unlisted type return NaN.
		if(!(acidAtomType[atom] == 0)) {
			switch(acidAtomType[atom]) {
			case 3: {// SH acidic
				if(pkaAcidType[atom][0] != -2)
					pka = getSHAcidicpKa(atom);
				else {// free H2S
					pka = -9. * getBondCharge(atom) + 8.5;
				}
				return pka;
			}
			case 1: { // OH acidic
				// When pkaAcidType[atom][0] is -2, the fallback below is used. A cationic oxygen
				// (charge 1) gets no fallback and stays NaN.
				if(pkaAcidType[atom][0] != -2)
					pka = getOHAcidicpKa(atom);
				else if(this.atomArray[atom].getCharge() != 1) {
					double ah = setAtomSphere(atom, 5, 0.75);
					if(isJustCarbon())
						pka = 1.55 * ah - 35.23 * getBondCharge2(atom) - 0.49;
					else {
						int neighbor = pkaAcidType[atom][8];
						if(getSymbol(neighbor).equals("C"))
							pka = -19.26 * getBondCharge2(atom) + 1.94 * Math.log(setAtomSphere(atom, 3, 0.75) / this.atomCount)
							+ 9.19 + addBetaOHCorrection(neighbor);
						else
							pka = -19.26 * getBondCharge18(atom) + 1.94 * Math.log(setAtomSphere(atom, 3, 0.75) / this.atomCount)
							+ 9.19 + addROHHeteroInc(neighbor);
					}
				}
				return pka;
			}
			case 2: { // NH acidic
				if(pkaAcidType[atom][0] != -2)
					pka = getNHAcidicpKa(atom);
				return pka;
			}
			case 4: {// CH acidic pKa
				if(pkaAcidType[atom][0] != -2)
					pka = getCHAcidicpKa(atom);
				return pka;
			}
			// Unlike the other cases, this one does not check for -2. The rule number goes
			// straight to getHaloAcidicpKa.
			case 5: {// HalO-tautomers
				pka = getHaloAcidicpKa(atom);
				return pka;
			}
			}
		}
		return pka;
	}

	/**
	 * Additivity rule for hydroxyl H with heteroatom connection.
	 * 
	 * @param hetero the heteroatom bonded to the hydroxyl oxygen
	 * @return the pKa correction
	 */
	private double addROHHeteroInc(int hetero) { 
		double pkaCorr = 0.;
		double tan = 0.;

		if(carboxy[hetero] == 1400)
			return -3.6; 
		for(int j = 0; j < cHtab[hetero].length; j++) {
			int neighbor = cHtab[hetero][j];
			if(neighbor < MOLATOMS)
				if(acidAtomType[neighbor] == 1) { // OH acidic
					if(pkaAcidType[neighbor][0] == -2 && carboxy[neighbor] == 900)
						tan += 1.25;
				}
				else if(carboxy[neighbor] == 1000) 
					tan += 0.85;
		}

		// Correction applies only above 2. Two OH neighbours give 2.5 and 2.2 * 0.5 = 1.1, or 2.6
		// * 1.5 = 3.9 for Ge or Sn.
		if(tan > 2.) {
			if(getSymbol(hetero).equals("Ge") || getSymbol(hetero).equals("Sn"))
				pkaCorr = 2.6 * (tan - 1.);
			else
				pkaCorr = 2.2 * (tan - 2.);
		}

		return pkaCorr;
	}

	private double addBetaOHCorrection(int carbon) {
		double pkaCorr = 0.0;
		int cun = 0;

		for(int j = 0; j < cHtab[carbon].length; j++) 
			if(cHtab[carbon][j] < MOLATOMS) {
				int neigh = cHtab[carbon][j];
				if(acidAtomType[neigh] == 1) { // OH acidic
					if(pkaAcidType[neigh][0] == -2 && carboxy[neigh] == 900)
						cun++;
				}
				else if(carboxy[neigh] == 1000) 
					cun++;
			}

		// Each qualifying neighbour counts 1, so three neighbours give 2.2 * 1 = 2.2. Two or fewer
		// give nothing.
		if(cun > 2.) 
			pkaCorr = 2.2 * (cun - 2); 

		return pkaCorr;
	}

	/** 
	 * pKa calculation rules for alpha@X@R and alpha,omega@H@R 
	 * 
	 * @param atom the atom index
	 * @return the pKa, or NaN for an unknown rule
	 */
	private double getHaloAcidicpKa(int atom) {
		double pka = Double.NaN;

		switch(pkaAcidType[atom][0]) {				
		case 1: 
			pka = 3.17;  
			break;
		case 2:
			pka = -7.;  
			break;
		case 3: 
			pka = -8.0;  
			break;
		case 4: 
			pka = -9.0; 
			break;
		}

		return pka;
	}

	private double getCHAcidicpKa(int atom) {
		double pka = Double.NaN;
		double charge = this.atomArray[atom].getCharge();
		int ring6 = pkaAcidType[atom][7];
		int namePotPd = pkaAcidType[atom][8];
		int stereotype = pkaAcidType[atom][9]; 

		// Only neutral atoms are predicted; charged atoms return NaN.
		if(charge == 0) {

			switch(pkaAcidType[atom][0]) { // rules
			case 3  : { // alpha CH substituents ketone || alde || acid (amid, ester, nitril, amidin,...)
				double sigma =  27.0;

				getDelIsland(atom, 3); 

				if(ring6 == 1 || ring6 == 4) {
					sigma =  18.0;
					orgpKa[0] = pka;
					orgpKa[1] = pka + 6.5;
				}
				else if(ring6 == 2 || ring6 == 3) {
					sigma =  10.0; 
					orgpKa[0] = pka;
					orgpKa[1] = pka + 1.5;
				} 
				else if(ring6 == 5) {
					sigma =  18.0;
					orgpKa[0] = pka;
					orgpKa[1] = pka + 1.5;
				}

				pka = sigma - 12.26 * getBondCharge8(atom, 3) - 0.56 * getDL(atom); 
				break;
			}
			case 31 : {  // alpha CH substituted in bicyclic arenes
				getDelIsland(atom, 3);

				pka = 9.8 - 12.26 * getBondCharge8(atom, 31)  - 0.56 * getDL(atom); 

				if(ring6 == 2)
					pka += -2.5;

				orgpKa[0] = pka;
				orgpKa[1] = pka + 1.4;
				break;
			}
			case 11 : 
			case 1  : { // alpha CH substituents NO2
				double sigma =  11.07; 

				// With at most one coded neighbour, the sphere term is replaced by a fixed -1.68,
				// and getDelIsland is skipped.
				if(justNO2(atom)) 
					pka = sigma - 12.26 * getBondCharge8(atom, 11)  - 1.68; 									
				else {
					getDelIsland(atom, 3);
					pka = sigma - 12.26 * getBondCharge8(atom, 11) - 0.56 * getDL(atom); 
				}
				int attachType = pkaAcidType[atom][9];
				if(attachType == 1 || attachType == 2) 
					pka += -1.7; 

				orgpKa[0] = pka;
				orgpKa[1] = pka + 7.5;
				break;
			}
			case 4  : { // D+L CH substituents
				double sigma =  15.07;

				getDelIsland(atom, 3);

				pka  = sigma - 12.26 * getBondCharge8(atom, 4) - 0.56 * getDL(atom);

				if(ring6 == 2 || ring6 == 4) {
					pka += -2.0; 
					orgpKa[0] = pka;
					orgpKa[1] = pka + 6.0;
				}
				if(ring6 == 3){
					pka += -8.0;
					orgpKa[0] = pka;
					orgpKa[1] = pka + 1.;
				}
				break;
			}

			case 65 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 8.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 12.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom); 
				else
					pka = 16.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			case 67 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 9.3 - 12.26 * getBondCharge8(atom, 67) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 16.3 - 12.26 * getBondCharge8(atom, 67) - 0.46 * getDL(atom); 
				else
					pka = 21.8 - 12.26 * getBondCharge8(atom, 67) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			case 68 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 12.0 - 12.26 * getBondCharge8(atom, 68) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 19.0 - 12.26 * getBondCharge8(atom, 68) - 0.46 * getDL(atom); 
				else
					pka = 22.0 - 12.26 * getBondCharge8(atom, 68) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			case 69 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 16.8 - 12.26 * getBondCharge8(atom, 69) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 20.8 - 12.26 * getBondCharge8(atom, 69) - 0.46 * getDL(atom); 
				else
					pka = 22.8 - 12.26 * getBondCharge8(atom, 69) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			case 70 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 10.8 - 12.26 * getBondCharge8(atom, 70) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 13.8 - 12.26 * getBondCharge8(atom, 70) - 0.46 * getDL(atom); 
				else
					pka = 16.8 - 12.26 * getBondCharge8(atom, 70) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			case 71 : {
				getDelIsland(atom, 3);
				if(ring6 == 16)
					pka = 10.8 - 12.26 * getBondCharge8(atom, 71) - 0.46 * getDL(atom) ; 
				else if(ring6 == 15)
					pka = 13.8 - 12.26 * getBondCharge8(atom, 71) - 0.46 * getDL(atom); 
				else
					pka = 15.8 - 12.26 * getBondCharge8(atom, 71) - 0.46 * getDL(atom); 

				if(stereotype == 1 || stereotype == 2) 
					pka += -1.7; 
				break;
			}
			// pka is rebuilt inside several ring6 branches below, so the first value holds only
			// when no branch replaces it.
			case 100: {// C=CHx at least one anion stab. EWG
				double aaum = 0;
				getDelIsland(atom, 3);
				double dl = getDL(atom);
				double ah = setAtomSphere(atom, 4, 0.75);
				pka = 7.72  - 0.64 * getBondCharge8(atom, 100)  + 1.16 * ah - 1.42 * dl;

				if(ring6 == 30) {
					aaum = 1.64 * getBondCharge8(atom, 100);
					pka = 9.4 - aaum + 1.16 * ah - 1.42 * dl;
					if(isTripleKeto(atom)) 
						pka += -6.2;
					else if(isAraConnected(atom))
						pka += -5.5;
					else if(namePotPd != -1) 
						pka += -3.0;
					else
						pka += -0.7;
				}
				else if(ring6 == 35) { // quinolone N-methyl-2-pyridinone like
					aaum = 5.64 * getBondCharge8(atom, 100);
					pka = 7.72 - aaum + 1.16 * ah - 1.42 * dl; 
					if(isAraConnected(atom)) 
						pka += -3.5;
					else if(isTripleKeto(atom))
						pka += -6.2;
					if(namePotPd != -1) 
						pka += -6.2;
				}
				else if(ring6 != 10 && ring6 != 15) {  // neither 4-pyridones nor 2-pyridones
					if(ring6 == 40) {// phenol benzamid
						if(namePotPd == -1)
							pka += 3.0;
						else if(isTripleKeto(atom)) 
							pka += -6.2;
						else
							pka += -2.5;
					}
					else if(ring6 == 50) {
						pka -= addDelocCorr(atom, namePotPd);
					}
					else if(ring6 == 501) {
						pka += -5.0;
						pka -= addDelocCorr(atom, namePotPd);
					}
				} 
				else { // 4-pyridones and 2-pyridones
					if(!isTripleKeto(atom))
						pka += 3.4;
					else if(isAraConnected(atom)) 
						pka += -5.5;

					if(ring6 == 15) 
						pka += -2.5; // relat to N-methyl-2-pyridinone
				}


				// For ring6 55 or 36 this replaces everything computed above for rule 100. Only
				// the pkaAcidType[atom][9] and alpha-halogen corrections below are still added.
				if(ring6 == 55 || ring6 == 36) // cyclic 2-amidines
					pka = 11.07 - 12.26 * getBondCharge8(atom, 100)  - 0.56 * getDL(atom);
				else{
					if(isAraConnected(atom))
						pka += -3.4;
					else if(isTripleKeto(atom)) 
						pka += -6.2;
				}	
				int ktC = pkaAcidType[atom][9];

				if(ktC == 1 || ktC == 2) 
					pka += -1.7; 

				pka += addaCHHaloCorr(atom); // alpha halogen correction

				orgpKa[0] = pka;
				orgpKa[1] = pka + 6.5;
				break;
			}
			case 101: { // alpha CH substituents dCl
				getDelIsland(atom, 3);
				double dl = getDL(atom);
				pka = 11.07  - 12.26 * getBondCharge8(atom, 101)  - 0.56 * dl;

				if(ring6 == 20) // alkil-imid donor subst 
					pka += 7.2;
				else if(ring6 == 23 || ring6 == 233) {
					pka += 0.8; 
				}
				else if(ring6 == 21 || ring6 == 211) { 
					getDelIsland(atom, 4);
					dl = getDL(atom);
					double ah = setAtomSphere(atom, 10, 0.75) / this.atomCount;
					pka = 7.72 - 0.64 * getBondCharge8(atom, 101)  + 1.16 * ah - 1.42 * dl; 
				}
				else if(ring6 == 22 || ring6 == 222) {  // b-aminopyridine like
					double ah = setAtomSphere(atom, 10, 0.75) / this.atomCount;
					pka = pka - 1.5 + (8.04 * (ah - 0.354) - 0.5632);
				}

				int ktC = pkaAcidType[atom][9];
				if(ktC == 1 || ktC == 2) 
					pka += -1.7; 

				orgpKa[0] = pka;
				orgpKa[1] = pka + 7.2;
				break;
			}
			case 7  : { // alpha CH amidine
				orgpKa[0] = 9.5;
				orgpKa[1] = 9.5 + 4.2;
				pka = 9.5;
				break;
			}
			case 120 : {
				getDelIsland(atom, 3);
				double dl = getDL(atom);
				if(ring6 == 1)
					pka = 14.07 - 6.26 * getBondCharge8(atom, 120) - 0.56 * dl + addEsterCorr(atom); 
				else
					pka = 19.07 - 6.26 * getBondCharge8(atom, 120) - 0.56 * dl + addEsterCorr(atom); 

				// getDelIsland is called again with 20 so that sphereSize counts the wider sphere.
				// The term falls by 0.216 per atom and is zero at five atoms: a sphere of 10 gives
				// -(2.16 - 1.08) = -1.08.
				getDelIsland(atom, 20);
				pka += -(0.216 * this.sphereSize - 1.08);
				break;
			}
			// These rules, and any rule not listed, leave the result NaN.
			case 6:
			case 5:
			case 2: {
				break;
			}
			}
		}

		return pka;
	}

	/**
	 * Adds 2 for each oxygen neighbour with code 2.
	 */
	private double addEsterCorr(int atom) {
		double corr =  0;
		for(int j = 0; j < cHtab[atom].length; j++) {
			int neighbor = cHtab[atom][j];
			if(neighbor < MOLATOMS) 
				if(carboxy[neighbor] == 2 && getSymbol(neighbor).equals("O"))
					corr += 2.;
		}
		return corr;
	}

	/**
	 * Each coded neighbour adds its own term, so two Br neighbours give -4.4.
	 */
	private double addaCHHaloCorr(int atom) {
		double corr =  0; 

		for(int j = 0; j < cHtab[atom].length; j++) {
			int neighbor = cHtab[atom][j];
			if(neighbor < MOLATOMS)
				if(carboxy[neighbor] == 1400) {
					String heteroAt = getSymbol(neighbor);
					if(heteroAt.equals("I"))
						corr += -3.72;
					else if(heteroAt.equals("Br"))
						corr += -2.2;
					else
						corr += -1.4;
				}
		}

		return corr;
	}

	/**
	 * True when at most one neighbour below MOLATOMS has a carboxy code other than -1, not only
	 * when one NO2 is present.
	 */
	private boolean justNO2(int atom) {
		boolean cond = false;

		int NO2 = 0;

		for(int j = 0; j < cHtab[atom].length; j++) 
			if(cHtab[atom][j] < MOLATOMS)
				if(carboxy[cHtab[atom][j]] != -1) NO2++;

		if(NO2 > 1) cond = false;
		else cond = true;

		return cond;
	}
	
	/**
	 * Requires exactly three neighbours with code 1, 2, 200 or 500. Four matches return false.
	 */
	private boolean isTripleKeto(int atom) {
		boolean kCom = false;
		int Ketone = 0;

		for(int j = 0; j < cHtab[atom].length; j++) 
			if(cHtab[atom][j] < MOLATOMS && (carboxy[cHtab[atom][j]] == 1 || carboxy[cHtab[atom][j]] == 2 
					|| carboxy[cHtab[atom][j]] == 200 || carboxy[cHtab[atom][j]] == 500))
				Ketone++;

		if(Ketone == 3) kCom = true;
		else kCom = false;

		return kCom;
	}

	private double addDelocCorr(int atom, int aringType) {
		double corr = 0.;
		int allDeloc = 0;
		int deload = 0;
		for(int j = 0; j < nonAring[aringType].length; j++) // atoms of the given ring
			if(delocAble[nonAring[aringType][j]] == 1) {
				allDeloc++;
				if(isArA(nonAring[aringType][j]))
					deload++;
			}

		// For example, a six-atom ring with five delocalisable atoms takes this branch.
		if(allDeloc == nonAring[aringType].length -1) { // all but one ring atom delocalizable

			if(deload >= 2) {
				if(isTripleKeto(atom)) 
					corr += 5.0; 
				else if(isAraConnected(atom))
					corr += 7.5;  
				else
					corr +=1.0; 
			}
			else {
				if(isAraConnected(atom)) 
					corr += 3.6;  
				else if(isPiDeficientRing(aringType))
					corr += 3.4;
				else
					corr += -1.0;
			}
		}
		else {
			if(isAraConnected(atom))
				corr += 4.;  
			else if(isTripleKeto(atom))
				corr += 4.5;  
			else if(nonAring[aringType].length < 6) {
				if(!isBothKetoInRing(atom))
					corr += 2.5 + isWitdrawedRing(aringType);
				else
					corr += isWitdrawedRing(aringType);
			}
			else if(nonAring[aringType].length >= 6) {
				if(!isBothKetoInRing(atom))
					corr += 1.0 + isWitdrawedRing(aringType);
				else
					corr += isWitdrawedRing(aringType);
			}
		}

		return corr;
	}

	private boolean isPiDeficientRing(int aringType) {
		boolean cond = false;
		int notC = 0;

		for(int f = 0; f < nonAring[aringType].length; f++) {
			int atom1 = nonAring[aringType][f];

			// Counts ring atoms that are not carbon, or carbon with a carboxy code. More than two
			// mark the ring.
			if(!(getSymbol(atom1).equals("C") && carboxy[atom1] == -1)) notC++;
		}

		if(notC > 2) cond = true;

		return cond;
	}

	/**
	 * Only the first matching condition counts: three or more coded atoms give 3.4, else a net
	 * charge of at least 1 gives 1.7, else a non-carbon gives 1.0.
	 */
	private double isWitdrawedRing(int aringType) {
		double corr = 0.0;
		int countketo = 0; int charge = 0; boolean hetero2 = false; boolean hetero3 = false;
		for(int kk = 0; kk < nonAring[aringType].length; kk++) {
			int atom = nonAring[aringType][kk];
			// Charges are summed, so a +1 and a -1 in the ring cancel to 0.
			charge += atomArray[atom].getCharge();// charge in aring
			if(carboxy[atom] != -1) countketo++; // ketogroups in ring
			else
				if(!getSymbol(atom).equals("C")) {
					if(!isSingleBonded(atom)) hetero3 = true;
					else hetero2 = true;
				}
		}

		if(countketo >=3) corr += 3.4; 
		else if(charge >= 1) corr += 1.7;
		else if(hetero2 || hetero3) corr += 1.0;

		return corr;
	}

	private boolean isBothKetoInRing(int atom) {
		boolean bothKetoInRing = false;
		int kCount = 0;
		for(int l = 0; l < cHtab[atom].length; l++) 
			if(cHtab[atom][l] < MOLATOMS && (carboxy[cHtab[atom][l]] == 1 || carboxy[cHtab[atom][l]] == 2
					|| carboxy[cHtab[atom][l]] == 200 || carboxy[cHtab[atom][l]] == 500))
				if(isInRing[cHtab[atom][l]])
					kCount++;

		// Two or more coded neighbours that are ring atoms are enough; they need not share one
		// ring.
		if(kCount >= 2) bothKetoInRing = true;

		return bothKetoInRing;
	}

	private boolean isAraConnected(int atom) {
		boolean isZaraConnected = false;
		for(int l = 0; l < cHtab[atom].length; l++) 
			if(isArA(cHtab[atom][l])) isZaraConnected = true;
		return isZaraConnected; 
	}

	/**
	 * Reads exactly the first four entries of A, so A must hold at least four. Entries of -1 are
	 * skipped.
	 */
	private boolean isAraKeto(int[] A) {
		boolean araKeto = false;
		for(int ia = 0; ia < 4; ia++) {
			if(A[ia] != -1) 
				for(int na = 0; na < cHtab[A[ia]].length; na++) 
					if(isArA(cHtab[A[ia]][na])) araKeto = true;
		}
		return araKeto;
	}

	/**
	 * Sums a delocalisation count over this.sphere up to sphereSize. It reflects whatever sphere
	 * was set last, so each getDelIsland call in getCHAcidicpKa stays ahead of its getDL call.
	 */
	private double getDL(int atom) {
		double dl = 0.0;
		int aType = pkaAcidType[atom][0];
		int ring6 = pkaAcidType[atom][7];

		for(int atomIdx = 0; atomIdx < this.sphereSize; atomIdx++) {
			int sphereAtom = this.sphere[atomIdx];
			switch(carboxy[sphereAtom]) {
			case 100 : { // sp alkyne
				dl += 1.0;
				break;
			}
			case 200 : {// arom 
				if(!(groupType[sphereAtom] == 10 || groupType[sphereAtom] == 12))
					if(isNHCOConnect(atom)) 
						dl += -0.5 ;
					else
						dl += 1.0 ; 
				else
					dl -= 0.7;
				break;
			}
			case 300 : { // alkene
				dl += 0.0; 
				break;
			}
			case 400 : { // sp3 C
				dl += 1.0;
				break;
			}
			case 1	 : {
				if(aType == 100) {
					if(isNbNegative(sphereAtom))
						dl += -0.5; 
					else
						dl += 1.;
				}
				else dl += 1.;
				break;
			}
			case 2 	 : { 
				if(aType == 11) {
					if(isOxigenConnected(atom))
						dl += -1.5 ; 
					else
						dl -= 0.5 ;
				}
				else if(aType == 100) {
					if(ring6 == 30) // exocyclic
						dl += 0.4;
					else if(ring6 == 55) // exo amidin
						dl += 0.4;
					else if(ring6 == 36) // fuzed imid amid
						dl += 0.5;
				} 
				else
					dl += 0.0 ;
				break;
			}
			case 3	 : { // nitrile
				dl += 0.0 ;
				break;
			}
			case 500 : { // allen
				if(aType == 100)
					dl += 1.;
				break;
			}
			case 800 : { // 5 ring  subst outside!!
				dl += 0.4;
				break;
			}
			// Codes not listed add nothing, except for rule 120. There a cationic sphere atom, or
			// a non-carbon that is not single bonded, adds 6.
			default :{
				if(aType == 120) {
					if(atomArray[sphereAtom].getCharge() == 1) 
						dl += 6.;
					else {
						String atSymbolOther = getSymbol(sphereAtom);
						if(!atSymbolOther.equals("C") && !isSingleBonded(sphereAtom))
							dl += 6.;
					}
				}
				break;
			}
			}
		}
		return dl;
	}

	/**
	 * True if any neighbour below MOLATOMS carries charge -1.
	 */
	private boolean isNbNegative(int alkylC){
		boolean nIsN = false;

		for(int j = 0; j < cHtab[alkylC].length; j++) 
			if(cHtab[alkylC][j] < MOLATOMS) {
				int nb = cHtab[alkylC][j];
				if(atomArray[nb].getCharge() == -1) nIsN = true;
			}
		return nIsN;
	}

}
