package beldetia.calculations;

public class pKa extends Charge {
	private int[]  sphere;
	protected int[][] pkaAcidType = null;
	protected int[][] pkaBasicType = null;
	private double[] mpk0 = null;
	protected int[] hbtAIndex = null; 
	protected int[][] HBT = null;  //H-bond types, one row per atom via hbtAIndex
	private int[] dist = null;
 	private int sphereSize; 
 	private int logPHBondCounter = 0;
 	private int ArKeto_COOH15 = 10;
 	
	private void setHBond3(int atm) {
		int firstNb = cHtab[atm][0];
		int secondNb = cHtab[atm][1];
		int besthhb = 0;
		int exocooh= 0;
		int alphaAcid= 0;
		int alphaposx= 0;
		int phflga = 0;
		int arflgb = 0;
		int hneighb = 0;
		int minusNum = 0;
		int exocind = -1;
		int cooh1000  = 0;
		int cooh1000Num = 0;
		int a;
		int nearestArIOx = findSmallestAraRing(atm);
		
		for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 4) { 
				int at5 = pkaAcidType[a][5];
				if ( (at5== 1 || at5== 3) && pkaAcidType[a][0] == 0) 
					if ((findSmallestAraRing(pkaAcidType[a][1]) == nearestArIOx)) { 
						exocind = a; 
						if (mpk0[atm] > 3) { 
							phflga = 1;
							exocooh = 1;
						}
						else if (at5 == 3) { 
							// hneighb suppresses the -1.9 correction applied to exocind at the end
							// when no acid flag is set.
							cyanoInc[atm] += -1; 
							hneighb = 1; 
						}
					}
			}							
			else if (dist[a] == 3) { 
				if (pkaAcidType[a][5]== 1) { 
					if (pkaAcidType[a][0] == 1) {
						// Both atoms point at each other in column 11, so the link can be read
						// from either side.
						HBT[hbtAIndex[atm]][11] = a; 
						HBT[hbtAIndex[a]][11] = atm; 
					}
					else if (pkaAcidType[a][0] == 5 ) {
						if (mpk0[atm] < -2.5) cyanoInc[atm] += 3.85;
					}
					else if (pkaAcidType[a][0] == -2 ) cyanoInc[atm] += 0.90;
				}
				else if (pkaAcidType[a][5]== 3 && pkaAcidType[a][0] == -2) cyanoInc[atm] += 0.65;
			}  
			else if (dist[a] == 2) { 
				if (pkaAcidType[a][5]== 2) { 
					if (pkaAcidType[a][0] == 4) {
						HBT[hbtAIndex[atm]][19]++;   
					}
					else if (pkaAcidType[a][0] == 0) { 
						cyanoInc[atm] += -0.9; 
					}
				}
				else if ((pkaAcidType[a][5]== 1) || (pkaAcidType[a][5]== 3)) { 
					if (pkaAcidType[a][0] == 0) {
						if (mpk0[atm] > 3) { 
							phflga = 1;
							alphaAcid = 1; 
							if (pkaAcidType[a][5]== 3) exocooh = 1;
						}
					}
				}
				else if (carboxy[a] == 2 ) {
					// The first carboxy-2 atom adds 2.4 and every later one adds 4.00.
					if (besthhb == 0) cyanoInc[atm]+= 2.4; 
					else cyanoInc[atm]+= 4.00; 
					besthhb++;

				}
				else if ((carboxy[a] == 1000) || (carboxy[a] == 1100)) {
					// Only the first carboxy 1000/1100 atom leaves cooh1000 at 1; a second one
					// resets it, so the bonus at the end of the method needs exactly one.
					if (cooh1000Num  == 0) { 
						if (isSOR(a))
							cyanoInc[atm]+= 0.20;
						else
						cyanoInc[atm]+= 0.70;
						cooh1000 =1;
					}
					else { 
						cyanoInc[atm]+= 1.50;
						cooh1000 =0;
					}
					cooh1000Num++;
				}
				else if (isNitrogen(a)) { 
					if (isArA(a)) {
						if (cHtab[a].length == 2) arflgb = 1;
						else if (cHtab[a].length == 3) cyanoInc[atm] += -0.90;
					}
				}
				else if (aza[a] != -1 && !isArA(a) && carboxy[a] == -1) { 
					HBT[hbtAIndex[atm]][25] = 1;
				}

			}
			else if ((dist[a] == 1) && isArA(a) && (cHtab[a].length == 2)) {
				alphaposx = 1;
			}
		} 

 		if ((arflgb == 1) && (cooh1000 == 1)) cyanoInc[atm] += 1.40;

		// correction of the acid group and of the neighbouring acid found in the sphere
		if (phflga != 0) {
			if (exocooh != 0) {
				// Linear in the charge sum, for example Qsum = -0.1 gives -4.321+7.35 = 3.029.
				cyanoInc[atm] += (43.210*Qsum[atm]+7.35);
			
				if (alphaAcid==0) {
					// alphaAcid stays 0 only when phflga came from the distance-4 branch, which
					// also set exocind, so the index is valid here.
					cyanoInc[exocind] += 3.1; 
				}
				else if ((exocind != -1 ) && (alphaposx == 0)) {
					cyanoInc[exocind] += -1;
				}
			}
			else { 	
				// Qsum = -0.1 gives -3.077+4.865 = 1.788.
				cyanoInc[atm] += 30.769*Qsum[atm]+4.865;
				if (alphaAcid==0) { 
					cyanoInc[exocind] += 2.1;
				}
				else if ((exocind != -1) && (alphaposx == 0)) {
					cyanoInc[exocind] += -1.5; 
				}
			}
				
		}
		else if ((exocind != -1) && (hneighb == 0) && (alphaposx == 0))  { 
			cyanoInc[exocind] += -1.9;
		}
	} //setHbond3

	private boolean isSOR(int a) {
		if (atomArray[a].getAtno() == 16) return true;
		else return false;
	}
	
	private double getHBond3(int atm, double QCharge) {
		double besthBond = 0;
		if (HBT != null) {
			if (HBT[hbtAIndex[atm]][11] != -1) {
				// A partner with charge -1 uses 10.65*Q+3.12; any other charge uses -5.380*Q+1.93.
				if (atomArray[HBT[hbtAIndex[atm]][11]].getCharge() == -1) besthBond = 10.65*QCharge+3.12;
				else {
					besthBond = -5.380*QCharge + 1.93;				
				}
			}
			if (HBT[hbtAIndex[atm]][19] != -1) {
				// Column 19 counts hits upward from its initial value, so a column moved from -1
				// to 0 by one hit adds 1.3*(0+1) = 1.3, and two hits add 2.6.
				besthBond += 1.3*(HBT[hbtAIndex[atm]][19]+1);
			}
		}
				
		return besthBond;
		} //getHBond3


	private void setAzaInc(int atm) {
		int a;
		for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 2) { 
				if ((carboxy[a] == 200) || (carboxy[a] == 500)) {
					if (getSymbol(a).equals("C"))   
						cyanoInc[atm] += -.8;  
					else { 
						cyanoInc[atm] += -1.27;
					} 
				}
				else if ((carboxy[a] == 1300) || (carboxy[a] == 400)) {
					cyanoInc[atm] += -2.2;  
				}
				else if (pkaBasicType[a][3] == 1) {
					HBT[hbtAIndex[atm]][7] = 1;
				}
				else if (pkaBasicType[a][3] == 2) {
					HBT[hbtAIndex[atm]][8] = 1;
				}
			}
			else if (dist[a] == 3 ) { 	
				if ((carboxy[a] == 1300) || (carboxy[a] == 400)) { 
					if (getSymbol(a).equals("C") || (isNitrogen(a))) 
						cyanoInc[atm] += -0.7; 
				}
			}
			// correction for neighbor atoms
			if (getSymbol(a).equals("C") && pkaAcidType[a][0] >= 0) {  
				// For mpk0 below 11 the bracket exceeds 0.954, so each such neighbour always
				// lowers the increment; mpk0 = 5 gives -(−1.13+3.44) = -2.31.
				if (mpk0[a] < 11 && (dist[a] == 3 || dist[a] == 2))  cyanoInc[atm] += -(-.226*mpk0[a]+3.44);  
				// Column 9 is overwritten for every matching carbon at any distance, so the last
				// one scanned in the sphere is kept.
				HBT[hbtAIndex[atm]][9] = a; 
			}
		} 
	} //setAzaInc

	private double getAzaInc(int atm) {
		if (HBT != null) {
			// The checks are ordered: column 7 wins over column 8, which wins over a charged
			// column-9 partner.
			if (HBT[hbtAIndex[atm]][7] != -1) {
				return 1.70;
			}
			else if (HBT[hbtAIndex[atm]][8] != -1) {
				return 0.70;
			}
			else if (HBT[hbtAIndex[atm]][9] != -1) {
				int a = HBT[hbtAIndex[atm]][9];
				if (atomArray[a].getCharge() != 0) return -3.5;
			}
		}
		
		return 0;
	}

	private void setHaloCorrection(int atm) {
		int a;
		int halonum =0;

		for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] >= 3) { 
				String sym = getSymbol(a);
				if (sym.equals("F") || sym.equals("Cl") || sym.equals("Br") || sym.equals("I")) halonum++;
			}
		}
		// The halogen term rises and then falls: 1 halogen gives 0.40, 2 give 0.70, 3 give 0.90,
		// and 9 give 0.
		cyanoInc[atm] += (-0.05*halonum*halonum+0.45*halonum); 
	}

	private void setAlphaAminInc() {
		int a;
		for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 3) {
				// The three branches add the same 100 to the sphere atom itself, so each atom is
				// counted at most once per call; sphere and dist must already be filled for the
				// current centre.
				if ((( (pkaBasicType[a][0] == 1000) || (pkaBasicType[a][0] == 1)) & (pkaBasicType[a][3] == 3)) != false) {
					HBT[hbtAIndex[a]][5] += 100;
				} else if ((( (pkaBasicType[a][0] == 1000) || (pkaBasicType[a][0] == 1)) & (pkaBasicType[a][3] == 2)) != false) {
					HBT[hbtAIndex[a]][5] += 100;
				}
				else if ((( (pkaBasicType[a][0] == 1000)) & (pkaBasicType[a][3] == 1)) != false) {
					HBT[hbtAIndex[a]][5] += 100;
				}
			}
		} 
	}

	private double getAlphaAminInc(int atm) {
		double besthBond = 0;	
		if (HBT != null) {
			// If column 5 starts at -1, one +100 from setAlphaAminInc leaves 99, and the +1 makes
			// it 100/100 = 1 (1.8); two hits give 2 (4.4), three give 3 (5.4); without the +1 a
			// single hit would round down to 0.
			int pos = ((HBT[hbtAIndex[atm]][5])+1)/100;
			if (pos == 1) besthBond = 1.8;
			else if (pos == 2) besthBond = 4.4;
			else if (pos == 3) besthBond = 5.4;
		}
		return besthBond;
	}

	private boolean setArKetoHBond(int atm, int a) {
		int arAtom=0;
		if (isInRing[atm] == false) return false;
		for (int i=0; i<cHtab[atm].length; i++) {
			int carb = cHtab[atm][i];
			// Neighbour indices at or above MOLATOMS are skipped before indexing per-atom arrays.
			if ((carb < MOLATOMS) && (carboxy[carb] == 1) && (isInRing[carb] == true)) {
				for (int j = 0; j < cHtab[carb].length; j++) {
					if ((cHtab[carb][j] < MOLATOMS) && isArA(cHtab[carb][j]) == true) {
						arAtom = pkaAcidType[a][3];
						cyanoInc[a] += 2.3;
						HBT[hbtAIndex[arAtom]][1] = ArKeto_COOH15;
						return true;
					}
				}
			}
		}
		return false;
	}

	private void setOrthoEffect(int atm, int orto) {
		int a;
		int floNo=0;
		int etNo = 0;
		int etc = 0;
		double etmph = 0;
		for (int i=0; i<cHtab[orto].length; i++) {
			a = cHtab[orto][i];
			if (a != atm) {
				for (int j=0; j<cHtab[a].length; j++) {
					int b = cHtab[a][j];
					if ((b < MOLATOMS) & (b != orto)) { 
						if (getSymbol(b).equals("F")) { 
							cyanoInc[atm] += 1;
						}
						else if (getSymbol(b).equals("O")) { 
							if ((carboxy[b] == 1000) || (carboxy[b] == 1100)) 
								cyanoInc[atm] += .85;
							else if (carboxy[b] == 2) cyanoInc[atm] += .75;
						}
						else if (getSymbol(b).equals("C")) {
							if( carboxy[b] == 2) 
								cyanoInc[atm] += .35;
							else if (carboxy[b] == 200)
								cyanoInc[atm] += .7; 
							else if (carboxy[b] == 1) { 
								if (isAraKeto(b)) {
									cyanoInc[atm] +=  -8.6085*Qsum[b]+1.0257; 
								}
								else
									cyanoInc[atm] += 1.0; 
							}
							
							else if ((hconj[b] == 1) && (isInRing[b] == false)) { 
								cyanoInc[atm] += -0.2;   
							} 
						}
						else if (isNitrogen(b)) {
							if (carboxy[b] == 1300) {
								// The first 1300 nitrogen adds 0.5 and each further one adds 0.9.
								++floNo;
								if (floNo == 1) cyanoInc[atm] += 0.5;
								else cyanoInc[atm] += 0.9;
							}
							else if (carboxy[b] == 500)  cyanoInc[atm] += 0.3; 
							else if (pkaBasicType[b][0] == 1) {
								++etNo;
								if (etNo == 1) 
									cyanoInc[atm] += -5.5594*Qsum[b];
								else cyanoInc[atm] += -3.9*Qsum[b];
							}
						}
					}
				}
			}
		} 
	}

	private void setParaEffect(int atm, int para) {
		if (!nitroFlag && !cyanoFlag) return;
		int a;
		// The scan below assumes this call has just set sphere and dist around para up to distance
		// 4.
		getAtomDistances(para,4);
	    int Ring;
		int[] largestRing = findLargestRing(para);
        int cooh=0;
        Ring= largestRing[0];
        int protam = 0;
	    for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 4) { 
				cooh = carboxy[a];
				if ((cooh == 1300) || (cooh == 400)) 
				for (int j = 0; j < cHtab[a].length; j++)
					if ((isArA(cHtab[a][j]) == true) && (findLargestRing(cHtab[a][j])[0] == Ring ))
							protam = 1;
			}
		} 
	    if (protam != 0) {
	    if (cooh == 1300) 
	    	cyanoInc[atm] += -.15;
	    else if (cooh == 400)
	    	cyanoInc[atm] += -0.4;
	    }
	}

	private boolean isAraKeto(int a) {
		int w = 0;
		for (int i = 0; i < cHtab[a].length; i++)
			if ((cHtab[a][i]< MOLATOMS) && isArA(cHtab[a][i])) w++;
		// True only for exactly two aromatic neighbours.
		if (w==2) return true;
		else return false; 
	}

	private void setParaMetaCorr(int atm, int para) {
		int a;
		// Distances are measured from atm, while the ring index comes from para.
		getAtomDistances(atm,5);
        int Ring = -1;
		int[] largestRing = findLargestRing(para);
        int IndRing= largestRing[0];
	    for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 5) { 
				if ((pkaBasicType[a][0] == 1) && (pkaBasicType[a][1] == -1)) {
					for (int j = 0; j < cHtab[a].length; j++) {
						if ((isArA(cHtab[a][j]) == true) && (IndRing == findLargestRing(cHtab[a][j])[0] )) {
							cyanoInc[atm] += -.5;
						}
					}
				}
			}
			else if (dist[a] == 4) { 
				if (pkaAcidType[a][0] == 0) {
					 if (pkaAcidType[a][5] == 1) {
						 if (IndRing == findLargestRing(pkaAcidType[a][1])[0]) {
								// Column 14 links the pair in both directions.
								HBT[hbtAIndex[atm]][14] = a; 
								HBT[hbtAIndex[a]][14] = atm; 
							 }
					 }
				}
			}
		}

	}

	private void setEsterHbond(int atm, int b) {
		int a;
		int CH3 = 0;
		int poxo = 0;
		int etbasic=0;
		boolean nomethy = true;
		int cch_o = 0;
		for (int i=0; i<cHtab[b].length; i++) {
			a = cHtab[b][i];
			if (a != atm) {
				for (int j=0; j<cHtab[a].length; j++) {
					int c = cHtab[a][j];
					if (c != b) {
						if (c < MOLATOMS) {
							if (carboxy[c] == 2) { 
								// Only the first carboxy-2 atom adds 2, however many are found.
								if (nomethy) {
									nomethy = false;
									logPHBondCounter++;
									cyanoInc[atm] += 2;
								}
							}
							else if (carboxy[c] == 1000) {
								if (isSOR(c)) cyanoInc[atm] += 0.3;
								else if (poxo == 0) {
									cyanoInc[atm] += 1.2;
									poxo = 1;
								}
							}
							else if ((carboxy[c] == 200) || (carboxy[c] == 300) || (carboxy[c] == 1)) {
							    logPHBondCounter++;
								if (carboxy[c] == 1) {
									int  rs = getNonARingIndex(c);
									if (rs != -1) {
										
										int rc =	nonAring[rs].length;
										// A six-membered ring adds 2.5, a larger one adds 0.5, and
										// a smaller one adds nothing.
										if (rc == 6) cyanoInc[atm] += 2.5;
										else  if (rc > 6) cyanoInc[atm] += 0.5;
									}
								}
										
							}
							else if (getSymbol(c).equals("Cl")) {
								// Only the second chlorine adds -1; the first and any later ones
								// add nothing.
								if (cch_o == 1) cyanoInc[atm] += -1;
									cch_o++;
							}
							else if (getSymbol(c).equals("I"))
								cyanoInc[atm] += -.3; 
							else if (getSymbol(c).equals("Br"))  
								cyanoInc[atm] += -.5; 
						}
					}
				}
			}
		} //for (int i=0..

	}

	public void sethBond1(int atm, int link_SO4, int SO4hHbond) {
		int a, b, c;
		int type = 0;
		int hb = 0;
		for (a=0; a<MOLATOMS; a++) {
			if (a != atm) {
				int acid = pkaAcidType[a][0];
				if ((acid != 0) && (acid != 1)) {
					if ((SO4hHbond == 0) && (pkaAcidType[a][0] == 5) && (pkaAcidType[a][5] == 1)
							&& isConnected(link_SO4,pkaAcidType[a][2])) 
						HBT[hbtAIndex[atm]][10] = a;
				}
				else {
					b = pkaAcidType[a][1]; c = pkaAcidType[a][2];
					// Falls back to the second index when the first is negative.
					if (b< 0) b = c;
					if (b >= 0 && getBondType(bHtab[link_SO4][b]) == 4) {
						if ((SO4hHbond == 0) && (acid == 1)) {
							type = 2;
						}
						else if ((SO4hHbond == 0) && (acid == 0)) {
							type = 1;
						}
						else if ((SO4hHbond == 1) && (acid == 0)) {
							type = 2; 
						}
						else if ((SO4hHbond == 1) && (acid == 1)) {
							type = 3; 
						}
						// Columns 0 and 1 hold partner atoms and columns 2 and 3 hold their
						// matching types.
						HBT[hbtAIndex[atm]][hb] = a;							
						HBT[hbtAIndex[atm]][hb+2] = type;							
						hb++;
					}
				}
			}
		} 
	} 

	private boolean isConnected(int a, int b) {
		for (int i=0; i<cHtab[a].length; i++)
			if (cHtab[a][i] == b) return true;
		return false;
	}

	private boolean isDoubleHBond(int a) {
		for (int i=0; i<MOLATOMS; i++) 
			if (HBT[hbtAIndex[i]][9] == a || HBT[hbtAIndex[i]][9] == aza[a]) return true;
		return false;
	}

	private void setAzaOHBond(int atom) {
		int a;
		int hbatom = -1;
		int hbcandid = -1;
		double mpk0max = -100;
		getAtomDistances(atom,3);
		for (int i = 0; i < sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 3) {
			if (((pkaBasicType[a][1] == 901) & (aza[a] != -1)) != false) {
				if (mpk0[a] > mpk0max) {
					mpk0max = mpk0[a]; 
					hbcandid = a;
					hbatom = aza[a];
					// A candidate is kept only when its aza partner points back at it.
					if (aza[hbatom] != a) {
						hbatom = -1;
						hbcandid = -1;
					}	
				}
			}
			}
		}
		if (hbatom != -1) {
		int chhb = atomArray[hbatom].getCharge();
		int chhc = atomArray[hbcandid].getCharge();
		if ((chhb != 1) & (chhc != 1)) {
			if ((isArA(hbcandid) == false) & (isInRing[hbatom] == false)) {
			// Column 9 links the centre, the candidate and its aza partner; an existing owner with
			// lower mpk0 is displaced and its column reset to -1.
			if (HBT[hbtAIndex[hbatom]][9] == -1) {
				HBT[hbtAIndex[atom]][9] = hbcandid; 
				HBT[hbtAIndex[hbcandid]][9] = atom; 
				HBT[hbtAIndex[hbatom]][9] = atom; 
			}
			else if (HBT[hbtAIndex[hbatom]][9] != -1) {
				int hnitro = HBT[hbtAIndex[hbatom]][9];
				if (mpk0[hnitro] < mpk0[atom]) {
					HBT[hbtAIndex[hnitro]][9] = -1;					
					HBT[hbtAIndex[atom]][9] = hbcandid; 
					HBT[hbtAIndex[hbcandid]][9] = atom; 
					HBT[hbtAIndex[hbatom]][9] = atom; 
					
				}
			}
			}
			}
		}
	} 

	public double gethBond1Inc(int atm, int type, double cph) {
		double besthBond = 0;
		double hbCorr = 0;
		double tmph = 0;
		if (HBT != null) {
			// Type 2 and type 1 keep the larger of the earlier and the new value, while type 3
			// adds.
			for (int i=0; i<2; i++) {
			if (HBT[hbtAIndex[atm]][i+2] == 2) {
				if (type == 1) {
					besthBond += -0.126; 
				}
				else if (type == 0) {  
					tmph = besthBond;
					if (atomArray[HBT[hbtAIndex[atm]][i]].getCharge() == -1) {
						besthBond = 35.086*(getBondCharge(HBT[hbtAIndex[atm]][i])-getBondCharge(atm))+11.007;
					}
					else besthBond = 2; 
					if (tmph > besthBond) besthBond = tmph;
				}
			}
			else if (HBT[hbtAIndex[atm]][i+2] == 3) {
				if (atomArray[HBT[hbtAIndex[atm]][i]].getCharge() == -1) { 
					besthBond += 1.20;
				}
				else besthBond += 0.5;
			}
			else if (HBT[hbtAIndex[atm]][i+2] == 1) {
				tmph = besthBond;
				if (atomArray[HBT[hbtAIndex[atm]][i]].getCharge() == -1) besthBond = 1.2;
				else besthBond = 0.55;
				if (tmph > besthBond) besthBond = tmph;
			}

			}
			// A set column 10 overrides whatever the slot loop produced; column 9 is consulted
			// only when column 10 is unset, and it replaces the result only when cph exceeds 6.
			if ((type == 0) && (HBT[hbtAIndex[atm]][10] != -1)) {
				// tmph is the summed charge scaled by 100; above -2.3 the increment is 0, strictly
				// between -9.1 and -2.3 it is linear (tmph = -5 gives 4.737-2.380 = 2.357), and at
				// -9.1 or below, or exactly -2.3, it stays 3.5.
				tmph = 100* (Qsum[atm]+getBondCharge6(pkaAcidType[atm][1]));
				besthBond = 3.5;
				if (tmph >-2.3) besthBond = 0; 
                if ((tmph <-2.3) & (tmph > -9.1)) besthBond = -.9474*tmph-2.380; 
			}
			
			else if (type == 0 && HBT[hbtAIndex[atm]][9] != -1) {
				int a = HBT[hbtAIndex[atm]][9];
				if (atomArray[aza[a]].getCharge() != 1) {
					if (cph > 6) besthBond = 4.3;
				} 
			}
		}
				
		return besthBond;
	} // gethBond1Inc()

}
