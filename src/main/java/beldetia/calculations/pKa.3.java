package beldetia.calculations;

/**
 * Estimates organic pKa per atom by switching on the acid type code, then adds the structural
 * corrections defined below.
 */
public class pKa extends Charge {
    private int atomCount;

    // Array for storing the organic pKa on the basis of type
    private double[] orgpKa;
    /**
     * Row layout as read here: [0] is the type code that selects the formula, [1]-[4] are related
     * atom indices, [7] is the tautomer flag (1, 2, 10, 20, 30) and [8] is bpos.
     */
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    private double[] mpk0 = null;
    //type finding for organic pKa
    protected int[] hbtAIndex = null;
    protected int[][] HBT = null;
    private int aliAminCount;


    /**
     * Returns true when any neighbour below MOLATOMS is nitrogen; no carbonyl is checked.
     */
    private boolean isNHCOConnect(int atom_index) {
        for (int i = 0; i < cHtab[atom_index].length; i++) {
            int testindex = cHtab[atom_index][i];
            // Neighbour entries at or above MOLATOMS are skipped; only indices below it are
            // tested.
            if (testindex < MOLATOMS) {
                if (isNitrogen(testindex) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isOxigenConnected(int atom_index) {
        for (int i = 0; i < cHtab[atom_index].length; i++) {
            int testindex = cHtab[atom_index][i];
            if (testindex < MOLATOMS) {
                if (getSymbol(testindex).equals("O")) {
                    return true;
                }
            }
        }
        return false;
    }

     //acids
    private double getSHAcidicpKa(int ppos) {// S-H [600]
        // Any type code without a case leaves pka as NaN, so callers must expect NaN.
        double pka = java.lang.Double.NaN;
        int cpos = pkaAcidType[ppos][1];
        int spos = pkaAcidType[ppos][2];
        int apos = pkaAcidType[ppos][3];
        int tap = pkaAcidType[ppos][7];

        switch (pkaAcidType[ppos][0]) {
            case 0:
                if (tap == 10) {
                    setProtonationState(ppos);
                    pka = -2.35 * getBondCharge2(ppos) + 2.1 *
                          ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 2.86 +
                          0.5 * getTautomerIncrement(ppos);
                } else {
                    pka = -2.35 * getBondCharge2(ppos) + 2.1 *
                          ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 2.86;
                }
                pka = pka + cyanoInc[ppos];
                // Only the neutral S-H branch (type 0) fills orgpKa. Index 1 is always set 3.4
                // above index 0.
                orgpKa[0] = pka;
                orgpKa[1] = pka + 3.4;
                return pka;

            case 1:if (tap == 10) {
                pka = -8.05 * (getBondCharge(ppos) - Qsum[ppos]) + 2.4;
            } else {
                pka = -80.10000000000001 * getBondCharge(ppos) + 5.67;
            }
                return pka;

            case 4:
                pka = -8.05 * (getBondCharge(ppos) - Qsum[ppos]) + 2.4;
                return pka;

            case 8:
            case 11:
                pka = -7.748 * getBondCharge2(ppos) + 1.209;
                return pka;

            case 9:
            case 10:
                pka = -7.748 * getBondCharge2(ppos) + 1.209;
                return pka;

            case 13:
                pka = -9.924 * (getBondCharge3(ppos) - Qsum[ppos]) + 1.255 *
                      ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 6.908999999999999;
                if (tap == 1) {
                    pka = pka - 2.5;
                } else if (tap == 2) {
                    pka = pka - 1.0;
                }
                pka = pka + addBetaCorr(ppos);
                return pka;

            case 21:
                pka = -7.748 * getBondCharge2(ppos) + 1.209;
                return pka;

            case 25:
                return 6.97;

            case 26: 
                return -18.2336*Qsum[ppos] + 3.0300;

            default:
        }
        return pka;
    }


    private double getOHAcidicpKa(int ppos) { //--OH --- OH

        double pka = java.lang.Double.NaN;
        int cpos = pkaAcidType[ppos][1];
        int spos = pkaAcidType[ppos][2];
        int apos = pkaAcidType[ppos][3];
        int upos = pkaAcidType[ppos][4];
        int bpos = pkaAcidType[ppos][8];
        int tap = pkaAcidType[ppos][7];//tautomer possibility
        double sphere3 = 0;
        double tauto = 0;
        double charge = 0;
        switch (pkaAcidType[ppos][0]) {
            case 0://H O
                // For O-H the tautomer increment is added at full weight, while S-H uses half.
                // setProtonationState runs before the increment is read.
                if (tap == 10) { //tautomer
                    setProtonationState(ppos);
                    pka = -55.010000000000005 * getBondCharge(ppos) + 162.36 * (Qpi[ppos]) -
                          18.4691;
                    pka = pka + 1.0 * getTautomerIncrement(ppos);
                } else {
                    pka = -55.010000000000005 * getBondCharge(ppos) + 162.36 * (Qpi[ppos]) -
                          18.4691;
                }
                pka = pka + gethBond1Inc(ppos, 0, pka) + getArOHArOHnc(ppos) +
                      getMetaOHInc(ppos);
                pka = pka + cyanoInc[ppos]; // dCyanoInc
                return pka;

            case 1: //[800]; // H O (non-ring)
                tauto = 0;
                charge = getBondCharge(ppos);
                // A nonzero hydrogen-bond increment overrides every tautomer branch. When it is
                // applied, gethBond1Inc is skipped below so the two are not added together.
                if ((tap == 10) || (tap == 20) || (tap == 30)) {
                    tauto = getHBondInc(ppos, charge);
                    if (tauto != 0) {
                        pka = -97.707 * charge - 9.2063 + tauto;
                    } else if (tap == 20) {
                        pka = -13.05 * (charge - Qsum[ppos]) + 4.73;
                    } else if (tap == 30) {
                        pka = -97.707 * charge - 9.2063;
                    } else {
                        pka = -13.05 * (charge - Qsum[ppos]) + 4.73;
                    }
                } else {
                    pka = -97.707 * charge - 9.2063;
                }
                if (tauto == 0) {
                    pka = pka + gethBond1Inc(ppos, 1, pka);
                }
                pka = pka + cyanoInc[ppos];
                return pka;

            case 2: //[700]; // H O ---OH (ring)
                return pka = -97.7070 * getBondCharge(ppos) - 9.2063;

            case 3: //N--OH
                return pka = .89 * Qsum[apos] -
                             17.87 * Qsum[ppos] + 1.94 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26 +
                             add2ndIonizationInc(apos, 3);
            case 4://N--OH
                return pka = -17.87 * Qsum[ppos] + 1.94 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26;

            case 5://--NOH-->NO
                return pka = -22.68 * Qsum[ppos] + 2.56 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 8.3;
            case 6://--NOH-->NO
                pka = -16.54 * (getBondCharge3(ppos) - Qsum[ppos]) + 2.51 *
                      ((double) setAtomSphere(ppos, 10, 1.0) /
                       (double) atomCount) + 9.87;
                pka = pka + 1 * (-2);
                pka = pka + addHeteroCorr(spos);
                return pka;

            case 7:
            case 14: //N--OH
                sphere3 = setAtomSphere(ppos, 3, 0.75);
                charge = Qsum[ppos];
                // Only this branch guards against atomCount being 0; it returns NaN in that case.
                if (atomCount != 0) {
                    // Both tests are negated, so the linear fit applies only for charge in [-0.22,
                    // -0.18]; outside that range the quadratic fit is used. A NaN charge fails
                    // both comparisons and so takes the linear branch.
                    if (((charge > -0.18) == false) && ((charge < -0.22) == false)) {
                        pka = -126.87 * charge - 3.13 * (sphere3 / (double) atomCount) -
                              16.88;
                    } else {
                        pka = -13.964 * charge * charge - 18.989 * charge + 3.895;
                    }
                    pka = pka + addAlphaOHCorrection(pkaAcidType[ppos][8]); //alfa correction
                    return pka;
                }
                return java.lang.Double.NaN;

            case 8: //[400]; // ring OH +C(=O)O
                pka = -54.3 * Qsum[ppos] + 3.06 *
                      ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
                      11.978;
                pka = pka + addAmideCorrection(upos);
                pka = pka + cyanoInc[ppos];
                // addMalonCorrection receives the running pka, which already includes the amide
                // and cyano terms. Moving it above those lines changes its result.
                pka = pka + addMalonCorrection(ppos, pka);
                pka = pka + addGammaCOOHCorrection(ppos);
                pka = pka + addExternalHBondCorr(ppos);
                return pka;

            case 9: //[500]; //Carboxylic acid
                pka = -54.3 * Qsum[ppos] + 3.06 *
                      ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
                      16.44;
                return pka;

            case 10: //[600]; // phosphorus acid
               // Carboxy code 600 on apos selects the first slope and intercept; any other code
               // selects the second.
               pka = carboxy[apos] == 600
                      ? -25.991 * Qsum[apos] + 1.2045
                      : -36.937 * Qsum[apos] + 2.633;
                pka = pka + getDiPhosphinInc(ppos);
                return pka;

            case 11: //N--OH
                                  return pka = -17.87 * Qsum[ppos] + 1.94 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26;
            case 12://N--OH
                return pka = -22.68 * Qsum[ppos] + 2.56 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 7.53;

            case 13://Hydroxamic acid
                pka = -16.54 * (getBondCharge15(ppos) - Qsum[ppos]) + 2.51 *
                      ((double) setAtomSphere(ppos, 10, 1.0) /
                       (double) atomCount) + 9.87;
                if (tap == 1) {
                    pka = pka - 2.5;
                } else if (tap == 2) {
                    pka = pka - .3;
                }
                pka = pka + addBetaCorr(ppos);
                return pka;

            case 15: //[400]; // ring OH +C(=O)O
                pka = -54.3 * Qsum[ppos] + 3.06 *
                      ((double) setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
                      11.978;
                pka = pka + addExternalHBondCorr(ppos);
                pka = pka + cyanoInc[ppos];
                return pka;

            case 16: // -OSO
                pka = -56.993 * Qsum[apos] + 14.14;
                pka = pka + add2ndIonizationInc(apos, 16);// 2nd pka correction
                return pka;

            case 17: // -OSO
                pka = -36.825 * Qsum[apos] + 11.995;
                pka = pka + add2ndIonizationInc(apos, 17);
                return pka;

            case 18:
                return pka = -111.5 * Qsum[ppos] - 24.0;

            case 19:
                return pka = -111.5 * Qsum[ppos] - 24.0;
            case 20:{
                pka = -1.4;
                return pka;
            }     
            case 21:
                return (pka=3.32); //Percarboxylic acid
            case 22:
                  charge = getBondCharge2(apos);
                  // Below 0.057 a line is used; from 0.057 up a power law takes over. The two do
                  // not meet exactly: at 0.057 the line gives about 9.79 and the power law about
                  // 9.66. For example, charge 0.1 gives 6.1428*0.1^-0.1578 ≈ 8.83.
                  if (charge < 0.057) {
                      pka =-7.64*charge+10.23;
                  }
                  else
                      pka= 6.1428 * Math.pow(charge, -0.1578);
                  return pka;//N-mono substituted amide
                  
            case 23:
                 charge = getBondCharge2(pkaBasicType[apos][4]);
                 sphere3=setAtomSphere(ppos,4,.75);
                 pka=-1.93*charge + 7.77*(sphere3/(double)atomCount) + 5.3;
                return pka;             
            case 24:
                charge = getBondCharge2(ppos);
                sphere3=setAtomSphere(ppos,3,.75);
                pka= -19.26 *charge +1.94*Math.log(sphere3/(double)atomCount)+9.19;
                return pka;

            case 25: //carbinol amine
                 if(atomArray[ppos].getCharge()!=-1)
                 {
                       pka=15.7;
                       return pka;    
                 } 
                // An atom with charge -1 breaks out of the switch and gets the NaN set at the top.
                break;

            //sugars 
            case 26://pOH-->OH(H( hemiacetale OH
                 pka= -18.2336*Qsum[ppos]+3.0300;
                 return pka;

            case 27://SUGARS pyran
                 charge=getBondCharge2(bpos);    
                 // 2.718282 is e, so this is 9.77*exp(-0.9434*charge); a charge of 0 gives 9.77.
                 pka= 9.77*Math.pow(2.718282,-0.9434*charge);           
                 return pka;
            case 28: //OH sugar anomer
                  pka= 12.15-16.94*Qsum[bpos];
                  return pka;
                  
            case 29://--NOH-->NO, isoxazole type
                pka = -22.68 * Qsum[ppos] + 2.56 *
                             ((double) setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 3.3;
                 return pka;

            default:
        }
        return pka;
    }

    //acid corrections                

    private double addAlphaOHCorrection(int bpos) { //OH - alfa - COOH

        // Float literals are widened to double on return.
        if (carboxy[bpos] == 900 || carboxy[bpos] == 1000) return 4f;
        else if (carboxy[bpos] == 1400) return -3.5f;
        else
            return 0f;

    }

    private double getMetaOHInc(int ppos) { //meta-OH-
        if (HBT == null) return 0;
        // Column 14 holds an atom index, or -1 when there is no partner.
        int anindex = HBT[hbtAIndex[ppos]][14];
        if (anindex != -1 && atomArray[anindex].getCharge() == -1) return 0.6;
        return 0;
    }

    private double addHeteroCorr(int spos) {
        double HHC = 0;
        int sindex = -1;
        for (int i = 0; i < cHtab[spos].length; i++) {
            sindex = cHtab[spos][i];
            if (sindex < MOLATOMS) {
                int sgroup = pkaBasicType[sindex][0];
                if (sgroup != -1) {
                    if (sgroup == 500 || sgroup == 600 || sgroup == 200) {
                        // Each qualifying neighbour adds 2, so two charged basic neighbours give
                        // 4.
                        if (atomArray[sindex].getCharge() == 1)
                            HHC = HHC + 2;
                        else {
                            if (mpk0 != null && mpk0[sindex] < 0)
                                HHC = HHC + 2;
                        }
                    }
                }
            }
        }
        return HHC;
    }

     private double add2ndIonizationInc(int apos, int mode) {
        int charg = -1;
        int aindex;
        for (int i = 0; i < cHtab[apos].length; i++) {
            aindex = cHtab[apos][i];
            if (aindex < MOLATOMS) {
                charg = atomArray[aindex].getCharge();
                if (charg == -1) { //ionic
                    // A charged neighbour with a mode other than 3, 16 or 17 does not return, and
                    // the scan goes on. So 0.3 is also the result for such modes.
                    switch (mode) {
                        case 3:
                            return 1.5;
                        case 16:
                            return -2.2;
                        case 17:
                            return -2.2;
                        default:
                    }
                }
            }
        } //no negative
        return 0.3;
    }
  
    private double addExternalHBondCorr(int ppos) {
          int aindex=pkaAcidType[ppos][4];
          // A zero amine count returns before the neighbour scan, so no group 1000 or 3 test is
          // made.
          if(aliAminCount==0) return 0d;
          for (int i = 0; i < cHtab[aindex].length; i++) {
              int sindex=cHtab[aindex][i];
              if(sindex<MOLATOMS){
                  int sgroup=pkaBasicType[sindex][0];
                  if(sgroup==1000 || sgroup==3 ) return 0d;}
             } 
          // With one amine the log term gives -0.602, and with two it gives about -0.788. From
          // three on the value is held at -0.8. The zero-count return above also keeps Math.log
          // away from 0.
          if(aliAminCount>=3) return -0.8;
          else
            return -0.2681*Math.log(aliAminCount)-0.602;

    }
    
    private double getDiPhosphinInc(int ppos) {
        if (mpk0 == null) return 0f;
        // Column 24 holds the partner atom index, or -1 when there is none.
        int wh = HBT[hbtAIndex[ppos]][24];
        if (wh == -1) {
            return 0f;
        } else {
            double charge = atomArray[wh].getCharge();
            // The increment is larger when this atom's mpk0 is above its partner's: 3 or 0.5,
            // against 1.5 or 0.75 otherwise. In each pair the first value applies when the partner
            // has charge -1.
            if (mpk0[ppos] > mpk0[wh]) {
                return charge == -1 ? 3f
                       : 0.5f;
            }
            return charge == -1 ? 1.5f
                   : 0.75f;
        }
    }

    private double getArOHArOHnc(int ppos){
       if(mpk0 == null) return 0;
       int wh=HBT[hbtAIndex[ppos]][26];
       if(wh==-1) return 0.0f;
       // Equal mpk0 values fall to the -1.8 branch.
       if( mpk0[ppos]>mpk0[wh] )
           return 1.8;
       else
           return -1.8;
    }
    
    private double addBetaCorr(int ppos) {
        double correction = 0f;
        int bpos = pkaAcidType[ppos][8];
        int apos = pkaAcidType[ppos][4];
        // Bond type 3 between bpos and apos returns -6 before the neighbour scan.
        if (mol.getBond(bHtab[bpos][apos]).getType() == 3) return -6f;
        int sindex = -1;
        // The first neighbour of bpos, other than ppos, that is basic type 1000 or acid type 13
        // decides the result. If neither is found, 0 is returned.
        for (int i = 0; i < cHtab[bpos].length; i++) {
            sindex = cHtab[bpos][i];
            if (sindex < MOLATOMS) {
                if (sindex == ppos) continue;
                if (pkaBasicType[sindex][0] == 1000) {
                    return atomArray[sindex].getCharge() ==
                                    0 ? 0f
                           : 1.5f;
                } else if (pkaAcidType[sindex][0] == 13) {
                    return atomArray[sindex].getCharge() ==
                                    0 ? -4.5f
                           : -1.f;
                }
            }
        }
        return correction;
    }

    private double addMalonCorrection(int ppos, double a) {
        int apos = pkaAcidType[ppos][4];
        if (apos == -1) return 0f;
        double correction = 0f;
        if (HBT == null) return correction;
        if (HBT[hbtAIndex[ppos]][24] == 1) {
            // The loop never breaks, so when several atoms share apos, the last matching atom
            // decides the correction. Example with a = 4: a charged partner gives
            // 0.3158*e^(0.4425*4) ≈ 1.85, and a neutral one gives -0.0103*4^3.4332 ≈ -1.20.
            for (int i = 0; i < MOLATOMS; i++) {
                if (i != ppos) {
                    if (pkaAcidType[i][4] == apos) {
                        if (atomArray[i].getCharge() == -1)
                            correction = 0.3158 * Math.pow(2.718282, 0.4425 * a);
                        else
                            correction = -0.0103 * Math.pow(a, 3.4332);
                    }
                }
            }
        }
        return correction;
    }

    private double addGammaCOOHCorrection(int ppos){
      if(HBT == null ) return 0.0;
      if(HBT[hbtAIndex[ppos]][28]==-1) return 0.0;
      int apos=pkaAcidType[ppos][4];
      int wh1 = HBT[hbtAIndex[ppos]][28];
      int apos1=pkaAcidType[wh1][4];
      if(isInRing[apos] && isInRing[apos1]) {
          // Equal mpk0 values take the 1.3 branch, both in rings and outside them.
          if( mpk0[ppos]<mpk0[wh1])
             return 0.45; //ring adipic//DECALIN
          else
            return 1.3;
      }
      else
          return mpk0[ppos]<mpk0[wh1]?  0.0
                : 1.3;
    }

    private double addAmideCorrection(int apos) {
        if (apos == -1) return 0f;
        for (int i = 0; i < cHtab[apos].length; i++) {
            int sindex = cHtab[apos][i];
            // The first neighbouring nitrogen with carboxy code 200 gives -0.7.
            if (isNitrogen(sindex)) {
                if (carboxy[sindex] == 200) {
                    return -0.7;
                }
            }
        }
        return 0f;
    }
}
