package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Per-atom pKa helpers on top of Charge; the tables built here are indexed by atom index and are
 * filled with -1 until a type or path is assigned.
 */
public class pKa extends Charge {

    private int atomCount;                                                     //molekuláéban a nehéz atomok darabszáma

    public boolean deprotonation=false;
    public boolean protonation = false;

    private int[] sphere;                                                //ebbe kerülnek beÛ az illetœ szomszédok indexei.
    private int solventCount;
    protected double[] solvents;
    private double[] orgpKa;
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected int[][] vinilPath = null;
    private double[] mpk0 = null;

    protected int[] nAtIndex = null;                               //index of each nitrogen among the nitrogens, -1 for other atoms
    protected int[] hbtAIndex = null;
    private int[][] nVinilInfo = null;
    private int[] inf = null;
    private int[] hCount;
    protected int[][] HBT = null;      //1.axis : acid atom index, 2.axis : basic atom info ie. index,charge,number difference,...
    private int[] dist = null;
    boolean phosphine;
    private int sphereSize;
    private int acidicCarbon;
    private final int UNKNOWN = -1;
    private final int NOTDELOC = -2;
    public final int OHACID = 1;
    public final int NHACID = 2;
    public final int SHACID = 3;
    private final int CHACID = 4;
    private final int HALOACID = 5;   //-F,-Cl,-Br,-I
    private final double e = 2.718282;
    private int logPHBondCounter = 0;
    //Atom first Acidity Type
    //0 no acidity
    //1 oh acid
    //2 nh acid
    //3 sh
    //4 C-H (push-pull)
    //5 F,Cl,Br,I acid
    private int[] acidAtomType = null;
    private boolean acidTypesAvailable = false;
    private boolean baseTypesAvailable = false;
    private int ArKeto_COOH15 = 10;
    private int COOH15_COOH15 = 15;
    private int COOH15_ASO3H2_17 = 20;
    private final int cis = 1;
    private final int trans = 2;
    private int aliAminCount;
    private int aliCarboxylCount;
    protected boolean tautomerization;
    private boolean vinilPathBreaked = false;
    private double vPInc = 0.0;
    protected boolean  covalentHydration;
    protected boolean radicalAcid;
    protected boolean radicalBase;
    static final int H2O = 0;
    static final int DMSO = 1;

    boolean tautomerCalc = false;

    public pKa(Molecule _mol) {
        mol = _mol;
        setChargeCalcType(true);
        tautomerCalc = false;
        setCriticalErrorFlag();
        // On a critical error the constructor stops here, so every table below stays null and the
        // other methods must not be called.
        if (criticalError)
                return;
        acidTypesAvailable = false;
        baseTypesAvailable = false;
        covalentHydration = false;
        int atomCount = mol.getAtomCount();
        // Each atom gets 12 type slots; -1 marks an unused slot, and setAcidTypes relies on
        // pkaAcidType[i][0] == -1 meaning no acid type yet.
        pkaAcidType = new int[atomCount][12];
        pkaBasicType = new int[atomCount][12];
        vinilPath = new int[atomCount][12];
        hCount = new int[atomCount];
        solventCount = 2;
        solvents = new double[solventCount];
        orgpKa = new double[solventCount];
        // Water defaults to 100 while DMSO stays 0.0 until setDMSOConcentration is called, so by
        // default the DMSO term adds nothing to the solvent correction.
        solvents[H2O] = 100.0;
        for(int i=0;i<atomCount;i++){
        for(int j=0;j<12;j++){
                pkaAcidType[i][j] = -1;
                pkaBasicType[i][j] = -1;
                vinilPath[i][j] = -1;
                }
            }
        int n = 0;
        int ni = 0;
        MolAtom matom;
        nAtIndex = new int[atomCount];
        // n and ni both count nitrogens, so nVinilInfo gets exactly one row per nitrogen,
        // addressed through nAtIndex.
        for (int i = 0; i < atomCount; i++) {
          matom = mol.getAtom(i);
          nAtIndex[i] = -1;
          if (matom.getSymbol().equals("N")) {
            n = n + 1;
            nAtIndex[i] = ni;
            ni = ni + 1;
          }
        }
        nVinilInfo = new int[n][6];
        for(int j=0;j<n;j++){
        for(int k=0;k<6;k++){
          nVinilInfo[j][k]=-1;
        }
      }
      inf = new int[atomCount];
      for(int z=0;z<atomCount;z++)
          inf[z]=-1;
    }

    public pKa() {
    }

 
    //Az savassághoz vagy bazicitáshoz  pKa értékek lekérdezése
    public double getAcidicpKa(int ca) {
        return getApKa(ca);
    }

    public double getBasicpKa(int ca) {
        return getBpKa(ca);
    }

    protected void setDMSOConcentration(double v) {
        solvents[DMSO] = v;
    }

    protected void setH2OConcentration(double v) {
        solvents[H2O] = v;
    }

    /**
     * Weighted sum over the solvents; with solvents {100, 0} and ch {0.01, 0.02} the correction is
     * 1.0.
     */
    private double getSolventCorrection(double [] ch) {
        double v = 0.0;
        for (int i = 0; i < solventCount; i++) {
            v +=  solvents[i] * ch[i];
        }
        return v;
    }

    //stores the micro pK0 values and creates the hydrogen bond table
    //for the atoms with a nonzero value
    protected void storemicropk0(double [] micropk0, int [] atNums) {
        // Only atoms with a nonzero micro pK0 get an HBT row; for the others hbtAIndex keeps 0, so
        // it is meaningful only where mpk0 is nonzero.
        mpk0 = new double[MOLATOMS];
        int ht = 0;
        hbtAIndex = new int[MOLATOMS];
        for (int x=0;x<atNums.length;x++){
          mpk0[atNums[x]] = micropk0[x];
          if(mpk0[atNums[x]]!= 0.0){
            //small position dependent offset
            mpk0[atNums[x]] += (double)(x)*0.0000001;
            hbtAIndex[atNums[x]] = ht;
            ht += 1;
          }
        }
        // With no nonzero value HBT is not allocated and stays as it was.
        if (ht != 0) {
            HBT = new int[ht][29];
            for(int t=0;t<ht;t++){
                for(int s=0;s<29;s++) {
                    HBT[t][s] = -1;
                }
            }
        }
    }

    /**
     * Needs mpk0 allocated first by storemicropk0 or initGeneralHBondTable, and v must hold at
     * least MOLATOMS values; here the offset uses the atom index.
     */
    public void storepk0(double [] v) {
        for (int i = 0; i < MOLATOMS; i++) {
            mpk0[i] = v[i];
            if(mpk0[i] != 0) {
              mpk0[i] += (double)i*0.0000001;
            }
        }
    }

    public void initGeneralHBondTable(double[] micropk0) {
        int ht = 0;
        // mpk0 is reset to zeros; only the HBT row layout comes from micropk0, so the values must
        // be set afterwards, for example with storepk0.
        mpk0 = new double[MOLATOMS];
        hbtAIndex = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++) {
            if (micropk0[i] != 0.0) {
                hbtAIndex[i] = ht;
                ht = ht + 1;
              }
       }
       if (ht != 0) {
            HBT = new int[ht][29];
            for (int j = 0; j < ht; j++) {
                for (int k = 0; k < 29; k++) {
                    HBT[j][k] = -1;
                }
            }
        }
    }

    /**
     * Own charge plus the charges of all non-hydrogen neighbours.
     */
    private double getBondCharge(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        String ele = getSymbol(ca);
        for (int i = 0; i < cHtab[ca].length; i++) {
            String nele = getSymbol(cHtab[ca][i]);
            if (!((nele.equals("H")) & (ele.equals("N")))) {
                if (!nele.equals("H")) {
                    q += Qsum[cHtab[ca][i]];
                }
            }
        }
        oq = q;
        return oq;
    }

    private boolean isNitrogen(int ca) {
        boolean nit = false;
        // The bound test comes first so the && short-circuit keeps neighbour indices at or above
        // MOLATOMS from reaching nAtIndex; they count as not nitrogen.
        if ((ca < MOLATOMS) && (nAtIndex[ca] != -1)) {
            nit = true;
        }
        return nit;
    }

    protected double getBondCharge2(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS) && (getSymbol(nix).equals("C"))) {
                // An anionic carbon neighbour adds a fixed 0.25 instead of its own charge.
                if (atomArray[nix].getCharge()!= -1) {
                    q += Qsum[nix];
                      }  else {
                        q += (0.25);
                     }
            }
        }
        oq = q;
        return oq;
    }

    /**
     * Two-sphere sum without the centre's own charge: carbons two bonds away, excluding ca, plus
     * each first neighbour that has more than one neighbour itself.
     */
    private double getBondCharge3(int ca) {
        double oq = 0.0;
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix0 = cHtab[ca][i];
            for(int j=0;j<cHtab[nix0].length;j++){
              int nix = cHtab [nix0][j];
              if ((nix != ca) & (nix < MOLATOMS)) {
                if (getSymbol(nix).equals("C")) {
                    oq += Qsum[nix];
                }
              }
            }
            if(cHtab[nix0].length!=1)
                oq+=Qsum[nix0];
        }
        return oq;
    }

    private double getBondCharge4(int ca) {
        double oq = 0.0;
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if(isNitrogen(nix)) {
                if (atomArray[nix].getCharge()!= -1) {
                // Each non-anionic nitrogen neighbour adds its getBondCharge2 sum less Qsum[ca];
                // ca's own charge is added once after the loop.
                oq += getBondCharge2(nix);
                oq = oq - Qsum[ca];
                }
            } else {
                if (getSymbol(nix).equals("C")) {
                if (atomArray[nix].getCharge()!= -1) {
                    oq += Qsum[nix];
                } else if (pkaAcidType[nix][5] == CHACID)
                  oq += 0.35;
                }
            }
        }
        oq += Qsum[ca];
        return oq;
    }

       private double getBondCharge5(int ca,double v) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (getSymbol(nix).equals("C")) {
              // The factor v scales carbon neighbours only when ca has fewer than 4 neighbours;
              // with v = 0.5 a neighbour charge of 0.1 adds 0.05.
              if(cHtab[ca].length<4) {
              q += v*Qsum[nix];
              } else {
              q += Qsum[nix];
            }
          }
        }
        oq = q;
        return oq;
    }

  private double getBondCharge6(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (isArA(nix)) {
              q += Qsum[nix];
            }
        }
        oq = q;
        return oq;
    }

  private double getBondCharge7(int ca,int ex) {
      double oq = 0.0;
      double q = Qsum[ca];
      for (int i = 0; i < cHtab[ca].length; i++) {
          int nix = cHtab[ca][i];
          // Skips ca and the excluded neighbour ex; each other neighbour adds its getBondCharge2
          // sum less Qsum[ca].
          if ((nix < MOLATOMS) & (nix != ca) & (nix != ex)) {
              q = q + getBondCharge2(nix) - Qsum[ca];
          }
      }
      oq = q;
      return oq;
  }

    private double getBondCharge8(int ca, int acidType) {
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (nix < MOLATOMS) {
                String ele = getSymbol(nix);
                // A neighbour with carboxy 2 adds half of ca's own charge, not its own.
                if (carboxy[nix] == 2) {
                    q += 0.5 * Qsum[ca];
                } else if (ele.equals("C")) {
                    if((acidType==67)||(acidType==68)||(acidType==69)||(acidType==70)||(acidType==71)) {
                        q += getBondCharge17(nix);
                    } else
                        q += getBondCharge2(nix);
                    q -= Qsum[ca];
                } else if (ele.equals("F")) {
                    if((acidType==67)||(acidType==68)||(acidType==69)||(acidType==70)||(acidType==71)) {
                        q += -0.3 * Qsum[nix];
                    } else
                        q += 1.3 * Qsum[nix];
                } else if (ele.equals("Cl") || ele.equals("Br") || ele.equals("I")) {
                if((acidType==67)||(acidType==68)||(acidType==69)||(acidType==70)||(acidType==71)) {
                        q -= Qsum[nix];
                    } else
                        q += 0.3 * Qsum[nix];
                  } else if(carboxy[nix] != 100) {
                      // A purely basic neighbour (basic type set, no acid type) adds -0.25 when
                      // cationic and half its charge otherwise.
                      if ((pkaBasicType[nix][0] != -1) && (pkaAcidType[nix][0] < 0)) {
                      if (atomArray[nix].getCharge() == 1) {
                              q += -0.25;
                          } else
                              q += 0.5*Qsum[nix];
                      }  else if (atomArray[nix].getCharge() != -1){
                        q += 0.75 * Qsum[nix];
                      } else
                        q += 0.3*Qsum[nix];
                     }
              }
          }
      return q;
  }

  private double getBondCharge9(int ca) {
      double oq = 0.0;
      double q = Qsum[ca];
      // Uses only the first neighbour, so ca must have at least one.
      int xx = cHtab[ca][0];
      q += Qsum[xx];

      oq = q;
      return oq;
  }

  private double getBondCharge10(int ca) {
      double oq = 0.0;
      double q = Qsum[ca];
      for (int i = 0; i < cHtab[ca].length; i++) {
          int nix = cHtab[ca][i];
          String ele = getSymbol(nix);
          if (ele.equals("C")) {
            if (atomArray[nix].getCharge()!= -1) {
              q += Qsum[nix];
                }
          } else if (!ele.equals("H")) {
            q += 0.5 * Qsum[nix];
          }
      }
      oq = q;
      return oq;
  }

    private double getBondCharge11(int ca) {
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (!getSymbol(nix).equals("H")) {
                q += Qsum[nix];
            }
        }
        return q;
    }

    private double getBondCharge12(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (nix < MOLATOMS) {
                String ele = getSymbol(nix);
                if (ele.equals("C")) {
                  if (atomArray[nix].getCharge()!= -1)
                    q += Qsum[nix];
                  else
                    q += (0.25);
                } else if (ele.equals("S")) {
                    // Sulfur counts only when its carboxy code is 1000; any other anionic
                    // non-carbon neighbour adds a fixed 0.25.
                    if (carboxy[nix] == 1000) {
                        q += Qsum[nix];
                        }
                } else if (atomArray[nix].getCharge() == -1) {
                    q += 0.25;
                }
            }
        }
        oq = q;
        return oq;
    }

    private double getBondCharge15(int ca) {
        double q = 0.0;
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix0 = cHtab[ca][i];
            for(int j=0;j<cHtab[nix0].length;j++){
              int nix = cHtab [nix0][j];
              if ((nix != ca) & (nix < MOLATOMS)) {
                if (getSymbol(nix).equals("C")) {
                  q += Qsum[nix];
                  // Same two-sphere sum as getBondCharge3, with an extra -0.1 for each neutral
                  // carbon whose carboxy code is 300.
                  if((carboxy[nix] == 300)&(atomArray[nix].getCharge()==0)) {
                    q += -0.1;
                    }
                  }
              }
            }
            if(cHtab[nix0].length!=1)
              q += Qsum[nix0];
        }
        return q;
    }

    private double getBondCharge16(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS) && (getSymbol(nix).equals("C"))) {
                if (atomArray[nix].getCharge()!= -1) {
                  q += Qsum[nix];
                } else if(pkaAcidType[nix][0] != -1)
                  q += 0.0;
                else
                  q += (0.25);
            }
        }
        oq = q;
        return oq;
    }

    private double getBondCharge17(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS) && (getSymbol(nix).equals("C"))) {
                  q += Qsum[nix];
            }
        }
        oq = q;
        return oq;
    }

    private double getBondCharge18(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS)) {
            String ele = getSymbol(nix);
                // Carbon, silicon, germanium and tin neighbours count; an anionic one adds a fixed
                // 0.25.
                if(ele.equals("C")||ele.equals("Si")||ele.equals("Ge")||ele.equals("Sn")) {
                    if (atomArray[nix].getCharge()!= -1) {
                    q += Qsum[nix];
                    }  else {
                    q += (0.25);
                    }
              }
            }
        }
        oq = q;
        return oq;
    }

    /**
     * Reads sphere and sphereSize as last set; an empty sphere gives true.
     */
    private boolean isJustCarbon() {
        for (int i = 0; i < sphereSize; i++) {
            if (!getSymbol(sphere[i]).equals("C")) {
                return false;
            } else if (isArA(sphere[i])) {
                return false;
            }
        }
        return true;
    }

    private double getCONHCharge(int ca) {
        double oq = 0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (!getSymbol(nix).equals("H")) {
                double atq = atomArray[nix].getCharge();
                // Anions count at a quarter, neutral atoms in full, other charged atoms at half,
                // and charged oxygens not at all.
                if (atq == -1) {
                    q += 0.25 * Qsum[nix];
                } else if (atq == 0) {
                    q += Qsum[nix];
                } else if (!getSymbol(nix).equals("O")) {
                    q += 0.5 * Qsum[nix];
                }
            }
        }
        oq = q;
        return oq;
    }

    private double getBondCharge14(int ca) {
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS) && (getSymbol(nix).equals("C"))) {
              q += getBondCharge2(nix);
            }
        }
        return q;
    }

    private double getCONHCharge2(int ca, int nCa) {
        double oq = 0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            String ele = getSymbol(cHtab[ca][i]);
            int nix = cHtab[ca][i];
            if (!ele.equals("H")) {
                nix = cHtab[ca][i];
                // The neighbour nCa is left out; carbons count in full and other heavy atoms at
                // 0.15.
                if (nix != nCa) {
                    if (ele.equals("C")) {
                        q += Qsum[nix];
                    } else {
                        q += 0.15 * Qsum[nix];
                    }
                }
            }
        }
        oq = q;
        return oq;
    }

  private double getAromaticPiBondCharge(int ca) {
        double oq = 0.0;
        double q = Qpi[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if (isArA(nix)) {
              q += Qpi[nix];
            }
        }
        // Atoms with an aza entry other than UNKNOWN get an extra 0.2.
        if (aza[ca] != UNKNOWN)
          q += 0.2;
        oq = q;
        return oq;
    }

  private double getAliAromPiBondCharge(int ca,double v) {
        double oq = 0.0;
        double q = Qpi[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
          if(cHtab[ca][i] < MOLATOMS) {
            if (isArA(cHtab[ca][i])) {
              q += Qpi[cHtab[ca][i]];
            } else if (cHtab[ca].length<4) {
                if(getSymbol(cHtab[ca][i]).equals("C")) {
                  q += v*Qpi[cHtab[ca][i]];
                }
            }
            // Every cationic neighbour adds 0.25, whether aromatic or not.
            if((int)atomArray[cHtab[ca][i]].getCharge()==1)
              q+=0.25;
          }
        }
        oq = q;
        return oq;
    }

    //acid type of an uncharged atom from its symbol and an attached hydrogen
    private int getAcidAtom(int ix) {
        double atq = atomArray[ix].getCharge();
        // radicalAcid is reset on each call, so it only describes the atom passed last.
        radicalAcid = false;
        int acTy = 0;
        if (atq == 0) {
            String ele = getSymbol(ix);
            String allEle = ele;
            for (int i = 0; i < cHtab[ix].length; i++) {
                String ex = getSymbol(cHtab[ix][i]);
                if (ex.equals("H")) {
                    allEle = ele + ex;
                    break;
                }
            }
            if (allEle.equals("OH")) {
                acTy = 1;
            } else if (allEle.equals("NH")) {
                // An NH counts as acid only with more than two entries in its neighbour table.
                if (cHtab[ix].length > 2) {
                    acTy = 2;
                } else acTy = 0;
            } else if (allEle.equals("SH")) {
                acTy = 3;
            } else if (allEle.equals("CH")) {
                acTy = 4;
            } else if (allEle.equals("FH") || allEle.equals("ClH") || allEle.equals("BrH") || allEle.equals("IH")) {
                acTy = 5;
            }
        }
        // A radical centre is reported through radicalAcid and is given no acid type.
        if ((acTy != 0) && (atomArray[ix].getRadical() != 0)) {
          radicalAcid = true;
          acTy = 0;
        }
        return acTy;
    }

    private double getTautomerIncrement(int ca){
      double q = 0.0;
      int n;
      // Takes the first non-hydrogen of the first two neighbours, then inspects exactly the first
      // three neighbours of that atom, so it needs at least three.
      if(!getSymbol(cHtab[ca][0]).equals("H"))
        n = cHtab[ca][0];
      else
        n = cHtab[ca][1];
      for(int i=0;i<3;i++){
        int s = cHtab[n][i];
        if(isNitrogen(s)) {
          // A nitrogen with an acid type other than 0 and a carboxy code other than 1200 adds 4
          // when it has two neighbours or is cationic; otherwise an anionic nitrogen adds -2.
          if((pkaAcidType[s][0]!=0)&&(carboxy[s] != 1200))
            if(cHtab[s].length==2)
              q += 4;
            else {
              if(atomArray[s].getCharge()==1)
                q += 4.0;
            }
          else {
            if(atomArray[s].getCharge()==-1)
              q += -2.0;
            }
        }
      }
      // With tautomerCalc set, totals of 4 or more give 0: one two-connected nitrogen gives 4 and
      // so 0, while one anionic nitrogen still gives -2.
      if(tautomerCalc)
        if(q < 4.0)
          return q;
        else return 0;
      return q;
    }

    public void setTautomerCalcFlag(boolean tc) {
        tautomerCalc = tc;
    }

    //sets the acid type of each atom and determines its delocalization state
    public void setAcidTypes() {
        acidAtomType = new int[MOLATOMS];
        tautomerization = false;
        for (int i = 0; i < MOLATOMS; i++) {
            acidAtomType[i] = getAcidAtom(i);
            getAcidAtom(i);
            if (acidAtomType[i] != 0) {
                switch (acidAtomType[i]) {
                  case OHACID:
                    getOHAcidDelocState(i,1);
                    break;
                  case NHACID:
                      // An NH whose first basic slot is 1000 is treated only when its second slot
                      // is 25.
                      if (pkaBasicType[i][0] != 1000) {
                          getNHAcidDelocState(i,2);
                      } else
                      if (pkaBasicType[i][1] == 25) {
                          getNHAcidDelocState(i,2);
                      }
                      break;
                  case SHACID:
                      getOHAcidDelocState(i,3);
                      break;
                  case CHACID:
                      // C-H acidity is set only when no acid type was assigned to the atom before.
                      if (pkaAcidType[i][0] == -1) {
                          setCHAcidDelocState(i);
                      }
                      break;
                  case HALOACID:
                        getHaloAcidDelocState(i,HALOACID);
                      break;
                  default:
                      break;
              }
            }
        }
    }
  }
