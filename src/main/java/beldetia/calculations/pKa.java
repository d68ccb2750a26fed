/*
 * Estimates acidic and basic pKa values for single atoms of a molecule from the partial charges in
 * Qsum and Qpi and from the neighbour table cHtab, extending Charge for those tables. A caller
 * asks getAcidicpKa or getBasicpKa. On first use these run setBasicAtoms and then setAcidTypes,
 * which write numeric type codes per atom into pkaBasicType and pkaAcidType; each call then picks
 * an empirical formula by those codes and adds corrections. Basic typing has to come first because
 * the acid classifiers read pkaBasicType. Micro pK0 values stored through storemicropk0, or
 * through initGeneralHBondTable followed by storepk0, size the hydrogen bond table HBT;
 * setHBondTable then fills HBT partner columns and the per-atom increments in cyanoInc that the
 * formulas add. Traversal helpers such as setAtomSphere, getAtomDistances, getDelIsland and
 * calcVinilPath all overwrite the shared sphere, sphereSize, dist and atomCount fields, so each
 * result has to be read before the next traversal runs.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class pKa extends Charge {

    /**
     * Whatever the note beside it says, setAtomSphere and getAliphaticPolInc overwrite this field
     * with the number of atoms they collected. Expressions such as setAtomSphere(a, 10, 1.0) /
     * atomCount rely on Java evaluating the call, the left operand, before it reads the field. The
     * constructor declares a local of the same name and does not touch this field.
     */
    private int atomCount;                                                     //molekuláéban a nehéz atomok darabszáma

    /**
     * Rewritten by setDeprotonationState: true when the ring that findLargestRing reports for the
     * atom, looked up in aAtoms, holds an atom with formal charge -1.
     */
    public boolean deprotonation=false;
    /**
     * Rewritten by setProtonationState: true when at least one atom with a basic type in
     * pkaBasicType slot 0 carries formal charge +1.
     */
    public boolean protonation = false;

    /**
     * Atom indices collected by the last traversal helper, in visiting order. Entries after
     * sphereSize stay -1, and the breadth-first loops stop when they reach such an entry.
     */
    private int[] sphere;                                                //ebbe kerülnek beÛ az illetœ szomszédok indexei.
    /**
     * Length of solvents and orgpKa. The constructor fixes it at 2, matching the H2O and DMSO
     * index constants.
     */
    private int solventCount;
    /**
     * Solvent weights that getSolventCorrection combines. Index H2O starts at 100.0 and index DMSO
     * at 0.0 until the setters change them.
     */
    protected double[] solvents;
    /**
     * Two-slot result written by the CH acid rules. Slot 0 holds the computed value and slot 1 the
     * same value shifted by a rule-specific amount, for example +6.5 or +7.2.
     */
    private double[] orgpKa;
    /**
     * Per-atom acid description with 12 slots, all -1 at start. Slot 0 is the subtype code that
     * picks a formula, and -2 there means a classifier found no pattern. Slot 5 is the acid family
     * (1 to 5, as in the constants). The other slots hold neighbour indices, ring indices or flags
     * whose meaning depends on the family.
     */
    protected int[][] pkaAcidType = null;
    /**
     * Per-atom base description with 12 slots. Slot 0 is the basic type, 1 the subtype, 2 the
     * reference atom, 3 the amine class from getAliphaticAminType, 4 an attached atom and 5 a
     * heteroatom code. Slots 7 and 9 hold ring flags, 8 a ring index, and 10 and 11 codes or atoms
     * written by neighbouring nitrogens.
     */
    protected int[][] pkaBasicType = null;
    /**
     * For imide-typed nitrogens, up to 12 atoms reached by calcVinilPath and copied in by
     * storeVinilPath; -1 marks an unused slot.
     */
    protected int[][] vinilPath = null;
    /**
     * Micro pK0 value per atom, plus a tiny offset that depends on position. Pairing code compares
     * these values with < and >, and the offset keeps two equal inputs from tying.
     */
    private double[] mpk0 = null;

    protected int[] nAtIndex = null;                               //index of each nitrogen among the nitrogens, -1 for other atoms
    /**
     * HBT row of each atom. Atoms whose micro pK0 was zero keep the default 0, so they share row 0
     * with the first atom that received a row.
     */
    protected int[] hbtAIndex = null;
    /**
     * One row per nitrogen, found through nAtIndex. Slots 0-2 hold a non-aromatic neighbour that
     * carries a multiple bond, and slots 3-5 the atom at the other end of that bond.
     */
    private int[][] nVinilInfo = null;
    /**
     * Flags indexed by the atom in pkaAcidType slot 8. setHBondTable uses them to handle each
     * phosphorus acid centre only once.
     */
    private int[] inf = null;
    /**
     * Hydrogen neighbour count of aniline-type nitrogens. setAminHCount fills it and
     * collectlogPHBond spends it.
     */
    private int[] hCount;
    /**
     * Each row has 29 columns that start at -1. The columns hold partner atoms, pair types, flags
     * and counters; each helper that writes or reads a column names it.
     */
    protected int[][] HBT = null;      //1.axis : acid atom index, 2.axis : basic atom info ie. index,charge,number difference,...
    /**
     * Breadth-first distance of each atom from the start of the last getAtomDistances,
     * getDelIsland or calcVinilPath call. It is 0 both for the start and for atoms that were not
     * reached.
     */
    private int[] dist = null;
    /**
     * True while a phosphorus atom is being typed or evaluated; several nitrogen formulas then
     * switch to their phosphine variants.
     */
    boolean phosphine;
    /**
     * Number of valid entries at the front of sphere.
     */
    private int sphereSize;
    /**
     * Scratch result shared by setKetoAcid, setNO2orCNAcid and setCNAcidicCarbon: the carbon that
     * receives the CH acid type.
     */
    private int acidicCarbon;
    /**
     * Sentinel values. UNKNOWN is compared with aza entries in getAromaticPiBondCharge.
     */
    private final int UNKNOWN = -1;
    private final int NOTDELOC = -2;
    /**
     * Acid family codes returned by getAcidAtom and stored in acidAtomType. OHACID and SHACID both
     * go through getOHAcidDelocState.
     */
    public final int OHACID = 1;
    public final int NHACID = 2;
    public final int SHACID = 3;
    private final int CHACID = 4;
    private final int HALOACID = 5;   //-F,-Cl,-Br,-I
    private final double e = 2.718282;
    /**
     * Counter exposed by getlogPHBondCount. setCarboAmidHBond, setEsterHbond and collectlogPHBond
     * raise or lower it; this class does not reset it.
     */
    private int logPHBondCounter = 0;
    //Atom first Acidity Type
    //0 no acidity
    //1 oh acid
    //2 nh acid
    //3 sh
    //4 C-H (push-pull)
    //5 F,Cl,Br,I acid
    private int[] acidAtomType = null;
    /**
     * Lazy flags: setBasicAtoms and setAcidTypes run once, on the first getAcidicpKa or
     * getBasicpKa call.
     */
    private boolean acidTypesAvailable = false;
    private boolean baseTypesAvailable = false;
    /**
     * Marker values written into HBT column 1 to record which pairing has claimed an atom;
     * isCarboxylHBond treats a non -1 value as taken.
     */
    private int ArKeto_COOH15 = 10;
    private int COOH15_COOH15 = 15;
    private int COOH15_ASO3H2_17 = 20;
    /**
     * Return codes of isCisorTrans.
     */
    private final int cis = 1;
    private final int trans = 2;
    /**
     * Counts basic amines and amidines with mpk0 above 4 that have no code-300 atom two bonds
     * away; addExternalHBondCorr scales by it.
     */
    private int aliAminCount;
    private int aliCarboxylCount;
    /**
     * Set by getOHAcidDelocState when an OH on an aromatic ring fails isStableTautomer;
     * setAcidTypes clears it first.
     */
    protected boolean tautomerization;
    /**
     * Outputs of calcVinilPath: whether an aromatic or coded group interrupted the path, and the
     * summed breaker increment, which is then mapped through a cubic.
     */
    private boolean vinilPathBreaked = false;
    private double vPInc = 0.0;
    /**
     * Set by getNitrogenBasicType when isCovalentHydration matches; setBasicAtoms clears it first.
     */
    protected boolean  covalentHydration;
    /**
     * radicalAcid describes only the most recent getAcidAtom call. radicalBase is raised by
     * setBasicAtoms for any neutral candidate atom that is a radical.
     */
    protected boolean radicalAcid;
    protected boolean radicalBase;
    /**
     * Indices into solvents and orgpKa.
     */
    static final int H2O = 0;
    static final int DMSO = 1;

    /**
     * When true, getTautomerIncrement drops sums of 4 or more to 0.
     */
    boolean tautomerCalc = false;

    /**
     * Sizes the per-atom tables for the molecule and fills them with -1. If setCriticalErrorFlag
     * reports an error, the constructor returns before any table is allocated.
     */
    public pKa(Molecule _mol) {
        mol = _mol;
        setChargeCalcType(true);
        tautomerCalc = false;
        setCriticalErrorFlag();
        if (criticalError)
                return;
        acidTypesAvailable = false;
        baseTypesAvailable = false;
        covalentHydration = false;
        // This local count shadows the atomCount field.
        int atomCount = mol.getAtomCount();
        pkaAcidType = new int[atomCount][12];
        pkaBasicType = new int[atomCount][12];
        vinilPath = new int[atomCount][12];
        hCount = new int[atomCount];
        solventCount = 2;
        solvents = new double[solventCount];
        orgpKa = new double[solventCount];
        // Only the water weight is set here; the DMSO slot keeps Java's default 0.0 until
        // setDMSOConcentration is called.
        solvents[H2O] = 100.0;
        // -1 marks an unset slot in all three tables. Classifiers test for it; for example
        // setAcidTypes checks pkaAcidType[i][0] == -1 before CH typing.
        for(int i=0;i<atomCount;i++){
        for(int j=0;j<12;j++){
                pkaAcidType[i][j] = -1;
                pkaBasicType[i][j] = -1;
                vinilPath[i][j] = -1;
                }
            }
        // Numbers the nitrogens only, in atom order, so nVinilInfo can have one row per nitrogen.
        // n and ni end equal.
        int n = 0;
        int ni = 0;
        MolAtom matom;
        nAtIndex = new int[atomCount];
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
      // inf starts at -1 for every atom; setHBondTable sets an entry to 1 once the phosphorus
      // centre at that index is handled.
      inf = new int[atomCount];
      for(int z=0;z<atomCount;z++)
          inf[z]=-1;
    }

    /**
     * Leaves every field at its default; no table is allocated.
     */
    public pKa() {
    }

 
    //Az savassághoz vagy bazicitáshoz  pKa értékek lekérdezése
    public double getAcidicpKa(int ca) {
        return getApKa(ca);
    }

    /**
     * Public entry: basic pKa of atom ca, or NaN when no rule applies. See getBpKa.
     */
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
     * Weighted sum of solvent weights and per-solvent coefficients. With the default weights {100,
     * 0} and ch = {0.01, 0.5} it gives 100*0.01 + 0*0.5 = 1.0.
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
        // Allocates mpk0 and hbtAIndex for all atoms and copies each value to the atom named at
        // the same position in atNums. Only atoms with a nonzero value get an HBT row, numbered in
        // input order.
        mpk0 = new double[MOLATOMS];
        int ht = 0;
        hbtAIndex = new int[MOLATOMS];
        for (int x=0;x<atNums.length;x++){
          mpk0[atNums[x]] = micropk0[x];
          // The offset x*1e-7 separates values by input position: two atoms at 4.0 listed at x=0
          // and x=1 become 4.0 and 4.0000001, so later > and < comparisons between partners no
          // longer tie.
          if(mpk0[atNums[x]]!= 0.0){
            //small position dependent offset
            mpk0[atNums[x]] += (double)(x)*0.0000001;
            hbtAIndex[atNums[x]] = ht;
            ht += 1;
          }
        }
        // HBT stays null when no atom has a nonzero value; correction methods that test HBT !=
        // null then return 0.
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
     * Overwrites mpk0 from an array indexed by atom and adds atom index times 1e-7 to nonzero
     * values. It expects mpk0 to be allocated already by storemicropk0 or initGeneralHBondTable.
     */
    public void storepk0(double [] v) {
        for (int i = 0; i < MOLATOMS; i++) {
            mpk0[i] = v[i];
            if(mpk0[i] != 0) {
              mpk0[i] += (double)i*0.0000001;
            }
        }
    }

    /**
     * Counts atoms with a nonzero micro pK0 to size HBT and assign their rows. mpk0 itself is
     * allocated zero-filled here; its values come later from storepk0.
     */
    public void initGeneralHBondTable(double[] micropk0) {
        int ht = 0;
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
     * Own Qsum plus the Qsum of every neighbour whose symbol is not H.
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

    /**
     * True for indices below MOLATOMS that nAtIndex marks as nitrogen; larger indices return false
     * without reading the array.
     */
    private boolean isNitrogen(int ca) {
        boolean nit = false;
        if ((ca < MOLATOMS) && (nAtIndex[ca] != -1)) {
            nit = true;
        }
        return nit;
    }

    /**
     * Own Qsum plus the Qsum of each carbon neighbour; a carbon with formal charge -1 adds a fixed
     * 0.25 instead. Non-carbon neighbours and entries at or above MOLATOMS add nothing. Many
     * formulas use this as the local charge term.
     */
    protected double getBondCharge2(int ca) {
        double oq = 0.0;
        double q = Qsum[ca];
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if ((nix< MOLATOMS) && (getSymbol(nix).equals("C"))) {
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
     * For each neighbour, sums the Qsum of its carbon neighbours other than ca, plus the
     * neighbour's own Qsum when it has more than one entry. Qsum of ca is not included; callers
     * still subtract it from the result.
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

    /**
     * Own Qsum plus contributions from neighbours. A nitrogen neighbour not charged -1 adds its
     * getBondCharge2 minus Qsum[ca], which removes ca's own charge when ca is one of that
     * nitrogen's carbons. A carbon adds its Qsum, or 0.35 when it is charged -1 and belongs to the
     * CH acid family (slot 5 == 4).
     */
    private double getBondCharge4(int ca) {
        double oq = 0.0;
        for (int i = 0; i < cHtab[ca].length; i++) {
            int nix = cHtab[ca][i];
            if(isNitrogen(nix)) {
                if (atomArray[nix].getCharge()!= -1) {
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
            if(atomArray[cHtab[ca][i]].getCharge()==1)
              q+=0.25;
          }
        }
        oq = q;
        return oq;
    }

    //acid type of an uncharged atom from its symbol and an attached hydrogen
    private int getAcidAtom(int ix) {
        double atq = atomArray[ix].getCharge();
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
        if ((acTy != 0) && (atomArray[ix].getRadical() != 0)) {
          radicalAcid = true;
          acTy = 0;
        }
        return acTy;
    }

    private double getTautomerIncrement(int ca){
      double q = 0.0;
      int n;
      if(!getSymbol(cHtab[ca][0]).equals("H"))
        n = cHtab[ca][0];
      else
        n = cHtab[ca][1];
      for(int i=0;i<3;i++){
        int s = cHtab[n][i];
        if(isNitrogen(s)) {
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

		if(!baseTypesAvailable) {
			setBasicAtoms();
			baseTypesAvailable = true;
		}
		if(!acidTypesAvailable) {
			setAcidTypes();
			acidTypesAvailable = true;
		}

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

				getDelIsland(atom, 20);
				pka += -(0.216 * this.sphereSize - 1.08);
				break;
			}
			case 6:
			case 5:
			case 2: {
				break;
			}
			}
		}

		return pka;
	}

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

			if(!(getSymbol(atom1).equals("C") && carboxy[atom1] == -1)) notC++;
		}

		if(notC > 2) cond = true;

		return cond;
	}

	private double isWitdrawedRing(int aringType) {
		double corr = 0.0;
		int countketo = 0; int charge = 0; boolean hetero2 = false; boolean hetero3 = false;
		for(int kk = 0; kk < nonAring[aringType].length; kk++) {
			int atom = nonAring[aringType][kk];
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

		if(kCount >= 2) bothKetoInRing = true;

		return bothKetoInRing;
	}

	private boolean isAraConnected(int atom) {
		boolean isZaraConnected = false;
		for(int l = 0; l < cHtab[atom].length; l++) 
			if(isArA(cHtab[atom][l])) isZaraConnected = true;
		return isZaraConnected; 
	}

	private boolean isAraKeto(int[] A) {
		boolean araKeto = false;
		for(int ia = 0; ia < 4; ia++) {
			if(A[ia] != -1) 
				for(int na = 0; na < cHtab[A[ia]].length; na++) 
					if(isArA(cHtab[A[ia]][na])) araKeto = true;
		}
		return araKeto;
	}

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

	private boolean isNbNegative(int alkylC){
		boolean nIsN = false;

		for(int j = 0; j < cHtab[alkylC].length; j++) 
			if(cHtab[alkylC][j] < MOLATOMS) {
				int nb = cHtab[alkylC][j];
				if(atomArray[nb].getCharge() == -1) nIsN = true;
			}
		return nIsN;
	}


    private boolean isNHCOConnect(int atom_index) {
        for (int i = 0; i < cHtab[atom_index].length; i++) {
            int testindex = cHtab[atom_index][i];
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
                          (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 2.86 +
                          0.5 * getTautomerIncrement(ppos);
                } else {
                    pka = -2.35 * getBondCharge2(ppos) + 2.1 *
                          (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 2.86;
                }
                pka = pka + cyanoInc[ppos];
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
                      (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) + 6.908999999999999;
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
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26 +
                             add2ndIonizationInc(apos, 3);
            case 4://N--OH
                return pka = -17.87 * Qsum[ppos] + 1.94 *
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26;

            case 5://--NOH-->NO
                return pka = -22.68 * Qsum[ppos] + 2.56 *
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 8.3;
            case 6://--NOH-->NO
                pka = -16.54 * (getBondCharge3(ppos) - Qsum[ppos]) + 2.51 *
                      (setAtomSphere(ppos, 10, 1.0) /
                       (double) atomCount) + 9.87;
                pka = pka + 1 * (-2);
                pka = pka + addHeteroCorr(spos);
                return pka;

            case 7:
            case 14: //N--OH
                sphere3 = setAtomSphere(ppos, 3, 0.75);
                charge = Qsum[ppos];
                if (atomCount != 0) {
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
                      (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
                      11.978;
                pka = pka + addAmideCorrection(upos);
                pka = pka + cyanoInc[ppos];
                pka = pka + addMalonCorrection(ppos, pka);
                pka = pka + addGammaCOOHCorrection(ppos);
                pka = pka + addExternalHBondCorr(ppos);
                return pka;

            case 9: //[500]; //Carboxylic acid
                pka = -54.3 * Qsum[ppos] + 3.06 *
                      (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
                      16.44;
                return pka;

            case 10: //[600]; // phosphorus acid
               pka = carboxy[apos] == 600
                      ? -25.991 * Qsum[apos] + 1.2045
                      : -36.937 * Qsum[apos] + 2.633;
                pka = pka + getDiPhosphinInc(ppos);
                return pka;

            case 11: //N--OH
                                  return pka = -17.87 * Qsum[ppos] + 1.94 *
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 4.26;
            case 12://N--OH
                return pka = -22.68 * Qsum[ppos] + 2.56 *
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 7.53;

            case 13://Hydroxamic acid
                pka = -16.54 * (getBondCharge15(ppos) - Qsum[ppos]) + 2.51 *
                      (setAtomSphere(ppos, 10, 1.0) /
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
                      (setAtomSphere(ppos, 10, 1.0) / (double) atomCount) -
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
                break;

            //sugars 
            case 26://pOH-->OH(H( hemiacetale OH
                 pka= -18.2336*Qsum[ppos]+3.0300;
                 return pka;

            case 27://SUGARS pyran
                 charge=getBondCharge2(bpos);    
                 pka= 9.77*Math.pow(2.718282,-0.9434*charge);           
                 return pka;
            case 28: //OH sugar anomer
                  pka= 12.15-16.94*Qsum[bpos];
                  return pka;
                  
            case 29://--NOH-->NO, isoxazole type
                pka = -22.68 * Qsum[ppos] + 2.56 *
                             (setAtomSphere(ppos, 10, 1.0) /
                              (double) atomCount) - 3.3;
                 return pka;

            default:
        }
        return pka;
    }

    //acid corrections                

    private double addAlphaOHCorrection(int bpos) { //OH - alfa - COOH

        if (carboxy[bpos] == 900 || carboxy[bpos] == 1000) return 4f;
        else if (carboxy[bpos] == 1400) return -3.5f;
        else
            return 0f;

    }

    private double getMetaOHInc(int ppos) { //meta-OH-
        if (HBT == null) return 0;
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
          if(aliAminCount==0) return 0d;
          for (int i = 0; i < cHtab[aindex].length; i++) {
              int sindex=cHtab[aindex][i];
              if(sindex<MOLATOMS){
                  int sgroup=pkaBasicType[sindex][0];
                  if(sgroup==1000 || sgroup==3 ) return 0d;}
             } 
          if(aliAminCount>=3) return -0.8;
          else
            return -0.2681*Math.log(aliAminCount)-0.602;

    }
    
    private double getDiPhosphinInc(int ppos) {
        if (mpk0 == null) return 0f;
        int wh = HBT[hbtAIndex[ppos]][24];
        if (wh == -1) {
            return 0f;
        } else {
            double charge = atomArray[wh].getCharge();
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
       if( mpk0[ppos]>mpk0[wh] )
           return 1.8;
       else
           return -1.8;
    }
    
    private double addBetaCorr(int ppos) {
        double correction = 0f;
        int bpos = pkaAcidType[ppos][8];
        int apos = pkaAcidType[ppos][4];
        if (mol.getBond(bHtab[bpos][apos]).getType() == 3) return -6f;
        int sindex = -1;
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
            if (isNitrogen(sindex)) {
                if (carboxy[sindex] == 200) {
                    return -0.7;
                }
            }
        }
        return 0f;
    }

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
                if (t == 200 || t == 500 || t == 600 || t == 400) {
                  return -4.6;
                } else if (t == 1400) {
                    return -5.0;
                }
            }
        }
        return 0.0;
    }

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

        for (i = 0; i < 3; i++) {
            if (cHtab[secatom][i] == group) {
                continue;
            }
            if (isNitrogen(cHtab[secatom][i])) {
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
        deprotonation = false;

        rlAtType = findLargestRing(i);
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


        if (Qown == 0) {

            switch (pkaAcidType[j][0]) {
            case 1:
                if (pt2 == 10) {
                    double q = Qsum[j] + Qsum[nb3];
                    if (q > 0) {
                        pKa = 0.2309 * Math.pow(q, -0.57429) + 4.052;
                    } else {
                        pKa = 52 * (q / (Qsum[j] / Qsum[nb3])) + 6.52;
                    }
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
                    q4 = getBondCharge6(j);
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
                if (qa > 0.01) {
                    pKa = 2.5567 * Math.pow(qa, -0.4456);
                } else {
                    pKa = -10.0 * (getBondCharge2(j) + 0.1644) + 14.963;
                }
                double he = getHeteroCorrection(nb1, j, 4);
                pKa += he;

                if (pt2 == 100) {
                    double corr = 0;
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
                pKa = 5.9533 * Math.pow(2.718282, -10.1003 * Qsum[j]) + 6.0;
                break;
            }
            case 29: {
                setProtonationState(j);
                pKa = 0.15 * getHeteroIncrement(j) + getBondCharge2(j);
                if (pKa < -0.34) {
                   pKa = -6.1329 * pKa + 15.88 + 3.5;
                } else {
                   pKa = -31.4 * pKa + 7.66  + 6.5;
                }
                pKa = pKa + getAlphaHBond(j) + cyanoInc[j];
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

    private void setProtonationState(int aIndex) {
        int i;

        protonation = false;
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
                hbond = -15.96 * Qsum[aLabel] + 0.4528 + 0.6;
            }
        }
        return hbond;
    }

    private double getAlphaHBond(int aLabel) {
        int i, cAt;

        for (i = 0; i < cHtab[aLabel].length; i++) {
            cAt = cHtab[aLabel][i];
            if (isNitrogen(cAt) && isArA(cAt) & Qsum[aLabel] < 0.) {
                return 2.2;
            }
        }
        return 0.0;
    }

    private double getBpKa(int aIndex) {
        double BpKa = Double.NaN;
        double increment = 0.;
        int hBondIndex;

        phosphine = false;

        getSymbol(aIndex);
        double subCharge = atomArray[aIndex].getCharge();

        hBondIndex = -1;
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
                        if (pkaBasicType[aIndex][10] == 100) {
                            is += -0.3497 * is - 0.1;//aliphatic
                        }
                        increment = -107.30000000000001 * is - 22.20700 + getHaloInc(aIndex);
                        increment += getHBond3(aIndex, is);
                        increment += addOrthoAzaCorrection(aIndex);
                        if (is < -0.2904) {
                            increment -= -50.0 * is - 14.52;
                        }
                        if (pkaBasicType[aIndex][0] == 500) {
                            BpKa = increment + cyanoInc[aIndex];
                        } else {
                            BpKa = increment;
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
                        if (pkaAcidType[aIndex][0] == 22 || pkaAcidType[aIndex][0] == 23) {
                            BpKa -= 2.2;
                        }
                        break;
                    case 2:
                        double DeltaPi;

                        int TempType;
                        TempType = pkaBasicType[aIndex][1];
                        DeltaPi = getBondCharge10(aIndex);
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
                    if (BpKa > 0.6) {
                        BpKa = 0.6;
                    }
                }
            } else if (getSymbol(aIndex).equals("O")) {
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
                if (pkaBasicType[aIndex][0] == 1 && AttachedTo < 900) {
                    phosphine = true;
                    BpKa = getHeteroAnilinepKa(aIndex);
                }
            }
        }

        return BpKa;

    }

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
                        DownLabel = nVinilInfo[nAtIndex[aIndex]][JJ];
                        if (DownLabel != -1) {
                            increment = increment + getBondCharge12(DownLabel) + (-Qsum[DownLabel]);
                        }
                    }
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
                    increment += 2.5 * Math.pow(2.718282, -Qsum[aIndex]);
                }
                else if (Qsum[aIndex] > -0.16) {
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
        if (CheckBhType == 1) {
            getDelIsland(amineLabel, 15);
            increment = 0.;
            increment = -11.162 * getBondCharge4(amineLabel)
                    + 0.372 * setAtomSphere(amineLabel, 10, ZERO)
                    - 0.138 * sphereSize + 3.71;
            increment += setGuanidinAzaCorrection(aza[aIndex]);
            if (stericC != -1) {
                if (isCommonHetero(amineLabel)) {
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
                        getDelIsland(amineLabel, 2);
                        increment = -22.08 * getBondCharge4(amineLabel) + 0.625 * setAtomSphere(amineLabel,
                                2,
                                ZERO) - 0.49 * sphereSize - 0.068;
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
            BpKa = getAnilinepKa(aIndex);
        }
        return BpKa;
    }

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

//imide corrections

    private int isAmidinImide(int i, int j) {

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

	    if (isNitrogen(cHtab[atom][k]) && vs != 9)
		ret += 0.25*Qsum[cHtab[atom][k]];
	}
	return ret;
    }

//returns the type of the bond, -1 for a missing bond

    private int getBondType (int bhtabIndex) {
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

	    for (int k = 0; k < count & hasC2 == 0; k++)	{		
		int neighbour = cHtab[index][k];

		int neighbourChNr = cHtab[neighbour].length;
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
	    if (dist[index] == 2 || dist[index] == 4 || dist[index] == 6 || dist[index] == 8)
		if (pkaBasicType[index][0] == 500 || pkaBasicType[index][0] == 600)
		    return false;
	}	
	return true;
    }
	
    private void setCHAcidDelocState(int index) {

	for (int k = 0; k < MOLATOMS; k++) {
	    if (this.getSymbol(k).equals("C"))
		pkaAcidType[k][0] = -2;
	}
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
                int other_activated_loc = other_activated;
                int carbox_activated_loc = carbox_activated;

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
                    bond_type = mol.getBond(bHtab[i][cHtab[i][k]]).getType();
                    if (bond_type == 2 && getSymbol(cHtab[i][k]).equals("O")) {
                        k_O = k_O + 1;
                    } else {
                        if (bond_type == 3 && getSymbol(cHtab[i][k]).equals("C")) {
                            is_CN = 1;
                            alpha_N = cHtab[i][k];
                        } else {
                            if (bond_type == 1) {
                                acidicCarbon = cHtab[i][k];
                            }
                        }
                    }
                }
            }
            if (k_O == 2) {
                if (!isArA(acidicCarbon) && isRCH(acidicCarbon) & (cHtab[acidicCarbon].length == 4)) {
                    int actbyNO2 = 1;
                    if (pkaAcidType[acidicCarbon][5] == 4) {
                        actbyNO2 = 11;
                    } else {
                        pkaAcidType[acidicCarbon][5] = 4;
                    }
                    for (int k = 0; k < cHtab[acidicCarbon].length; k++) {
                        if (isArA(cHtab[acidicCarbon][k])) {
                            actbyNO2 = 2;
                        }
                    }
                    pkaAcidType[acidicCarbon][0] = actbyNO2;
                }

            } else {
                if (is_CN == 1) {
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
                        if (pkaAcidType[acidicCarbon][0] == -2) {
                            pkaAcidType[acidicCarbon][0] = actb_CN;
                        }
                    } else {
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

    private boolean setCNAcidicCarbon(int i) {
        for (int k = 0; k < cHtab[i].length; k++) {
            if (getSymbol(cHtab[i][k]).equals("C") && !isArA(cHtab[i][k]) && isRCH(cHtab[i][k])) {
                acidicCarbon = cHtab[i][k];
                return true;

            }

        }
        return false;
    }

    // Classifies the NH acid at atom by the delocalization of its conjugate base;
    // the type code goes to pkaAcidType[atom][0], related atoms and flags to the other slots.
    private boolean getNHAcidDelocState(int atom, int am1PEOE) {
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
            boolean conjara = false;
            for (j = 0; j < e; ++j) {
                int ataomo = this.cHtab[atom][j];
                int neighbors;

                if (isArA(ataomo)) {
                    neighbors = 0;
                } else {
                    neighbors = this.cHtab[ataomo].length;
                }
                oxycount = 0;

                for (int q = 0; q < neighbors; ++q) {
                    int atomq = this.cHtab[ataomo][q];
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
                sward = this.getBarbital(atom);
                if (sward == 1) {
                    this.pkaAcidType[atom][0] = 20;
                    return true;
                }

                if (!this.isThion(this.pkaAcidType[atom][4]) && !this.isThion(this.pkaAcidType[atom][6])) {
                    int rr = this.getNonARingIndex(atom);
                    if (this.isDelocAbleRing(rr)) {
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
                    this.pkaAcidType[atom][7] = 500;
                    this.pkaAcidType[atom][0] = 16;
                }

                this.pkaAcidType[atom][0] = 16;
                return true;
            }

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

        return count >= 2;
    }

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
        if (index == -1) {
            return false;
        } else {
            for (int k = 0; k < this.nonAring[index].length; ++k) {
                if (this.delocAble[this.nonAring[index][k]] == 1) {
                    ++sign;
                }
            }

            if (sign == this.nonAring[index].length) {
                return true;
            } else {
                return false;
            }
        }
    }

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
                    return this.isCH2(all) && carbon2 - amide == 1 ? 1 : 2;
                } else {
                    return 2;
                }
            } else {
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

        return sph == 2;
    }

    private boolean isThion(int atom2) {
        for (int k = 0; k < this.cHtab[atom2].length; ++k) {
            int atom = this.cHtab[atom2][k];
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
                        if (deph[atomLEVEL2] == 0 & atomLEVEL2 != startatom) {
                            deph[atomLEVEL2] = depth2;
                            this.sphere[this.sphereSize] = atomLEVEL2;
                            ++this.sphereSize;
                        }
                    } else {
                        ++hhh;
                        hhhsum += 0.314D * Math.pow(base, (double) (depth2 - 1));
                    }
                }
            }

            if (this.sphere[count] != -1) {
                refatom = this.sphere[count];
                depth2 = deph[refatom] + 1;
                hasneighbors = true;
            } else {
                hasneighbors = false;
            }

            ++count;
            if (count == MOLATOMS) {
                hasneighbors = false;
            }
        }

        double polsum = 0.0D;
        double pol = 0.0D;
        double[] x = new double[]{0.0D, 0.0D, 0.0D};
        this.atomCount = 0;

        for (refatom = 0; refatom < this.sphereSize; ++refatom) {
            int atom = this.sphere[refatom];
            int dep = deph[atom];
            x = this.getAtomPol_pKa(atom);
            polsum += Math.pow(base, (double) (dep - 1)) * x[0];
            ++this.atomCount;
            pol += x[1];
        }

        double no2 = 4.0D * Math.pow(polsum + hhhsum, 2.0D) / (pol + (double) hhh);
        return no2;
    }

    private double getAliphaticPolInc(int mainatom, int order, double factor) {
        double stick = 0.0d;
        double sum2 = 0.0d;
        int sum3 = 0;
        int i1 = order;
        int atomi = mainatom;
        double sigma = 0.0d;
        int count = 0;
        // breadth-first walk over non-aromatic neighbours; atomNum holds the level at which an atom was reached
        int[] atomNum = new int[MOLATOMS];
        int[] queue = new int[MOLATOMS];
        for (int j = 0; j < MOLATOMS; j++) {
            queue[j] = -1;
        }
        boolean flag = true;
        int i = 0;
        int is = 1;
        while ((is < i1 + 1) & flag) {
            if (atomi != -1) {
                for (int l = 0; l < cHtab[atomi].length; l++) {
                    int atomj = cHtab[atomi][l];
                    if (atomj < MOLATOMS) {
                        if ((atomNum[atomj] == 0) & (atomj != mainatom) && !isArA(atomj)) {
                            atomNum[atomj] = is;
                            queue[count] = atomj;
                            count++;
                        }
                    } else {
                        sum3++;
                        sigma += 0.314d * Math.pow(factor, is - 1);
                    }
                }
            }
            if (queue[i] != -1) {
                atomi = queue[i];
                is = atomNum[atomi] + 1;
                flag = true;
            } else {
                flag = false;
            }
            i++;
            if (i == MOLATOMS) {
                flag = false;
            }
        }
        double[] alphaInc = new double[]{0.0d, 0.0d, 0.0d};
        double altert = 0.0d;
        this.atomCount = 0;
        for (int i3 = 0; i3 < count; i3++) {
            int backb = queue[i3];
            int level = atomNum[backb];
            double[] rc = getAtomPol_pKa(backb);
            stick += rc[0] * Math.pow(factor, level - 1);
            this.atomCount++;
            altert += rc[1];
        }
        return (4.0d * Math.pow(stick + sigma, 2.0d)) / (altert + ((double) sum3));
    }

    public void setHBondTable() {
        int type;
        int compType;
        int i;
        boolean firstRing = true;
        int i2 = 0;
        while (i2 < MOLATOMS) {
            type = this.pkaAcidType[i2][0];
            if (this.pkaAcidType[i2][5] == 1) {
                if ((type == 0) || (type == 1) || (type == 3)) {
                    if (type == 0) {
                        i = this.pkaAcidType[i2][1];
                    } else {
                        i = this.pkaAcidType[i2][2];
                    }
                    sethBond1(i2, i, type);
                    if (type == 0) {
                        setEsterHbond(i2, i);
                        setArOHDelocalization(i2);
                        setParaMetaCorr(i2, i);
                        setArOHBond(i2);
                        if (this.pkaAcidType[i2][7] != 10) {
                            setAzaOHBond(i2);
                        }
                    }
                    if (type == 1) {
                        setOrthoEffect(i2, i);
                        setParaEffect(i2, i);
                    }
                } else if (type == 15) {
                    setCarboxylCN(i2);
                }
                if ((type == 8) || (type == 15)) {
                    getAtomDistances(i2, 10);
                    setAlphaAminInc();
                    setHaloCorrection(i2);
                    setMalonCorrection(i2);
                    setabCOOH(i2);
                    this.aliCarboxylCount++;
                } else if ((type == 10) && (this.inf[this.pkaAcidType[i2][8]] == -1)) {
                    getAtomDistances(i2, 4);
                    setDiphosphinCorrection(i2);
                    this.inf[this.pkaAcidType[i2][8]] = 1;
                }
            } else if (this.pkaBasicType[i2][0] == 1000) {
                compType = i2;
                getAtomDistances(i2, 10);
                if (this.pkaBasicType[i2][3] == 3) {
                    setStericHidrance(i2);
                }
                setAminCN(i2);
                if ((this.mpk0[compType] > 4.0d) && !isAlphaAmineAcid()) {
                    this.aliAminCount++;
                }
            } else if (this.pkaBasicType[i2][0] == 2000) {
                this.phosphine = true;
                getAtomDistances(i2, 10);
                setAminCN(i2);
                this.phosphine = false;
            } else if (this.pkaBasicType[i2][0] == 200) {
                if (getSymbol(this.cHtab[i2][0]).equals("C") & getSymbol(this.cHtab[i2][1]).equals("C")) {
                    getAtomDistances(i2, 3);
                    setAzaInc(i2);
                }
            } else if ((this.pkaBasicType[i2][0] == 500) || (this.pkaBasicType[i2][0] == 600)) {
                getAtomDistances(i2, 4);
                if (this.pkaBasicType[i2][0] == 500) {
                    setHBond3(i2);
                }
                setDecreasedHyperConj(i2);
                setCyanoCorrection(i2);
            } else if (this.pkaBasicType[i2][0] == 1) {
                setAminHCount(i2);
                int counter = 0;
                while (counter < this.cHtab[i2].length) {
                    int atomk = this.cHtab[i2][counter];
                    if (isArA(atomk)) {
                        setAnilinOrthoEffect(i2, atomk, firstRing);
                        firstRing = false;
                        setAnilinParaEffect(i2, atomk, this.pkaBasicType[i2][3]);
                    }
                    counter++;
                }
            } else if (this.pkaAcidType[i2][5] == 2) {
                if (this.carboxy[i2] == 500) {
                    if (!isArA(i2)) {
                        setCarboAmidHBond(i2);
                    }
                } else if (this.pkaAcidType[i2][0] == 0) {
                    getAtomDistances(i2, 3);
                    setAraNHAliCHAcidInc(i2);
                    setAraNHNO2Inc(i2);
                    setArANHInc(i2);
                }
            } else if (this.pkaBasicType[i2][0] == 3) {
                int mainborz = this.pkaBasicType[i2][1];
                if ((mainborz == 1) || (mainborz == 2)) {
                    setCHAcidCorrection(i2);
                } else if ((mainborz == 120) || (mainborz == 122) || (mainborz == 121)) {
                    setOrthoAmidinInc(i2);
                }
                if (this.mpk0[i2] > 4.0d) {
                    getAtomDistances(i2, 2);
                    if (!isAlphaAmineAcid()) {
                        this.aliAminCount++;
                    }
                }
            }
            i2++;
        }
    }

    private void setArANHInc(int i) {
        for (int u = 0; u < this.cHtab[i].length; u++) {
            int mainatom = this.cHtab[i][u];
            if (mainatom < MOLATOMS) {
                if (isArA(mainatom)) {
                    for (int p = 0; p < this.cHtab[mainatom].length; p++) {
                        int z = this.cHtab[mainatom][p];
                        if (z < MOLATOMS) {
                            if (!isArA(z) && getSymbol(z).equals("O") && this.pkaAcidType[z][0] == 0) {
                                double[] dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 2.2d;
                                dArr = this.cyanoInc;
                                dArr[z] = dArr[z] + -2.2d;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setAraNHAliCHAcidInc(int center) {
        for (int k = 0; k < this.sphereSize; k++) {
            int mainatom = this.sphere[k];
            if (getSymbol(mainatom).equals("C") && this.pkaAcidType[mainatom][0] >= 0 && this.mpk0[mainatom] < 11.0d) {
                if ((this.dist[mainatom] == 3) || (this.dist[mainatom] == 2)) {
                    double[] dArr = this.cyanoInc;
                    dArr[center] = dArr[center] + -1.0d;
                }
                this.HBT[this.hbtAIndex[center]][9] = mainatom;
            }
        }
    }

    private void setAraNHNO2Inc(int center) {
        for (int b = 0; b < this.sphereSize; b++) {
            int mainbase = this.sphere[b];
            if (getSymbol(mainbase).equals("N")) {
                if ((this.carboxy[mainbase] == 1300) && this.dist[mainbase] == 3) {
                    double[] dArr = this.cyanoInc;
                    dArr[center] = dArr[center] + 1.5d;
                }
            } else if (getSymbol(mainbase).equals("S")) {
                if ((this.carboxy[mainbase] == 800) && this.dist[mainbase] == 3) {
                    double[] dArr = this.cyanoInc;
                    dArr[center] = dArr[center] + 2.0d;
                }
            } else if (getSymbol(mainbase).equals("C")) {
                if ((this.carboxy[mainbase] == 1) || (this.carboxy[mainbase] == 2)) {
                    if (this.dist[mainbase] != 3) {
                        continue;
                    } else if ((this.groupType[mainbase] == 18)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.5d;
                    } else if ((this.groupType[mainbase] == 22)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.0d;
                    }
                } else if ((this.carboxy[mainbase] == 200) && (this.dist[mainbase] == 3)) {
                    if ((this.groupType[mainbase] == 11) || (this.groupType[mainbase] == 12)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -2.5d;
                    } else if (isAcidCONH2(mainbase)) {
                        double[] dArr = this.cyanoInc;
                        dArr[center] = dArr[center] + -1.0d;
                    }
                }
            }
        }
    }

    private boolean isAcidCONH2(int mainbase) {
        boolean flag = false;
        for (int z = 0; z < this.cHtab[mainbase].length; z++) {
            int mainatom = this.cHtab[mainbase][z];
            if (mainatom < MOLATOMS) {
                if (this.pkaAcidType[mainatom][5] == 2) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    private void setOrthoAmidinInc(int mainbase) {
        getAtomDistances(this.pkaBasicType[mainbase][4], 2);
        for (int i = 0; i < this.sphereSize; i++) {
            int mainatom = this.sphere[i];
            if (this.dist[mainatom] == 2) {
                if ((this.carboxy[mainatom] == 1000) || (this.carboxy[mainatom] == 1100)) {
                    double[] dArr = this.cyanoInc;
                    dArr[mainbase] = dArr[mainbase] + 1.35d;
                }
            }
        }
    }

    private boolean isAlphaAmineAcid() {
        boolean flag = false;
        for (int mainatom = 0; mainatom < this.sphereSize; mainatom++) {
            int atomi = this.sphere[mainatom];
            if (this.dist[atomi] == 2 && this.carboxy[atomi] == 300) {
                flag = true;
            }
        }
        return flag;
    }

    private void setArOHDelocalization(int mainbase) {
        getDelIsland(mainbase, 11);
        double inkr = 0.0d;
        for (int u = 0; u < this.sphereSize; u++) {
            int i = this.sphere[u];
            switch (this.dist[i]) {
                case 3:
                    if (isNitrogen(i)) {
                        if (this.carboxy[i] == 1300) {
                            inkr += -0.15d;
                            break;
                        }
                    }
                    break;
                case 4:
                case 6:
                case 8:
                case 10:
                    if (!getSymbol(i).equals("C")) {
                        break;
                    } else if (this.carboxy[i] == 400) {
                        inkr += (0.05556d * ((double) this.dist[i])) - 0.7222d;
                        break;
                    }
                    break;
                case 5:
                case 7:
                case 9:
                case 11:
                    if (isNitrogen(i)) {
                        if (this.carboxy[i] == 1300) {
                            inkr += (0.125d * ((double) this.dist[i])) - 1.625d;
                            break;
                        } else if (this.carboxy[i] == 100) {
                            inkr += (0.125d * ((double) this.dist[i])) - 1.625d;
                            break;
                        } else if ((this.pkaBasicType[i][0] == 1) && (this.pkaBasicType[i][1] == 901)) {
                            inkr += -0.5d;
                            break;
                        }
                    } else if (!getSymbol(i).equals("C")) {
                        break;
                    } else if (this.carboxy[i] == 400) {
                        inkr += (0.15d * ((double) this.dist[i])) - 1.9d;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        double[] dArr = this.cyanoInc;
        dArr[mainbase] = dArr[mainbase] + inkr;
    }

    private void setCarboxylCN(int center) {
        int carbon = this.pkaAcidType[center][4];
        int oh = this.pkaAcidType[center][3];
        boolean flag = false;
        int b = -1;
        int overN = -1;
        int K = 0;
        while (K < this.cHtab[carbon].length && !flag) {
            int main = this.cHtab[carbon][K];
            if (main < MOLATOMS) {
                if (main != oh) {
                    if (this.mol.getBond(this.bHtab[carbon][main]).getType() >= 2) {
                        flag = true;
                    }
                    overN = main;
                }
            }
            K++;
        }
        if (flag) {
            boolean flag2Nd = false;
            if (setArKetoHBond(carbon, center)) {
                flag2Nd = true;
            }
            for (int k = 0; k < this.cHtab[overN].length; k++) {
                int km = this.cHtab[overN][k];
                if (km < MOLATOMS) {
                    int s;
                    if (km != carbon) {
                        if (isInRing[km]) {
                            s = 2;
                        } else {
                            s = isCisorTrans(oh, carbon, overN, km);
                        }
                        if (this.carboxy[km] == -1) {
                            if (isArA(km)) {
                                if (s == 1) {
                                    double[] dArr = this.cyanoInc;
                                    dArr[center] = dArr[center] + -0.7d;
                                } else if (s == 2) {
                                    double[] dArr = this.cyanoInc;
                                    dArr[center] = dArr[center] + -0.2d;
                                }
                            }
                        } else {
                            switch (this.carboxy[km]) {
                                case 1:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.1d;
                                        break;
                                    }
                                case 2:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.75d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.15d;
                                        break;
                                    }
                                case 100:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.75d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -1.0d;
                                        break;
                                    }
                                case 200:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.6d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.85d;
                                        break;
                                    }
                                case 300:
                                    if (isCarboxylHBond(km, oh, s)) {
                                        int k1 = getCarboxylOH(km);
                                        switch (this.pkaAcidType[k1][0]) {
                                            case 15:
                                                boolean flag3 = false;
                                                int k15 = this.pkaAcidType[k1][4];
                                                if (setArKetoHBond(k15, k1)) {
                                                    flag3 = true;
                                                }
                                                if (!flag2Nd && !flag3) {
                                                    setHbondInc(center, k1);
                                                    this.HBT[this.hbtAIndex[km]][1] = this.COOH15_COOH15;
                                                    this.HBT[this.hbtAIndex[oh]][1] = this.COOH15_COOH15;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 400:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.95d;
                                        break;
                                    }
                                case 500:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.95d;
                                        break;
                                    }
                                case 600:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.4d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.6d;
                                        break;
                                    }
                                case 700:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.7d;
                                        break;
                                    } else {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + -0.9d;
                                        break;
                                    }
                                case 1000:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + 0.4d;
                                        break;
                                    }
                                    break;
                                case 1100:
                                    if (s == 2) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] + 0.4d;
                                        break;
                                    }
                                    break;
                                case 1400:
                                    if (s == 1) {
                                        double[] dArr = this.cyanoInc;
                                        dArr[center] = dArr[center] - 0.3d;
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isCarboxylHBond(int km, int key, int s) {
        int h1 = this.HBT[this.hbtAIndex[km]][1];
        int h2 = this.HBT[this.hbtAIndex[key]][1];
        return s == 1 && h1 == -1 && h2 == -1;
    }

    private void setHbondInc(int atom1, int atom2) {
        double[] dArr;
        if (this.mpk0[atom1] > this.mpk0[atom2]) {
            dArr = this.cyanoInc;
            dArr[atom2] = dArr[atom2] + -1.5d;
            dArr = this.cyanoInc;
            dArr[atom1] = dArr[atom1] + 1.5d;
            return;
        }
        dArr = this.cyanoInc;
        dArr[atom2] = dArr[atom2] + 1.5d;
        dArr = this.cyanoInc;
        dArr[atom1] = dArr[atom1] + -1.5d;
    }

    private int getCarboxylOH(int b1) {
        for (int i = 0; i < MOLATOMS; i++) {
            if (this.pkaAcidType[i][3] == b1) {
                return i;
            }
        }
        return 0;
    }

    private double calStericFactor(int a1, int a2) {
        double sum = 1.0d * getStericFactor(a1);
        double cTab = 0.15d;
        for (int i = 0; i < this.cHtab[a1].length; i++) {
            int c = this.cHtab[a1][i];
            if (c < MOLATOMS && c != a2) {
                sum += cTab * getStericFactor(c);
            }
        }
        return sum;
    }

    private double getStericFactor(int mainatom) {
        int ha = this.atomArray[mainatom].getAtno();
        switch (ha) {
            case 6:
                return 1.7d;
            case 7:
                return 1.5d;
            case 8:
                return 1.4d;
            case 9:
                return 1.35d;
            case 15:
                return 1.9d;
            case 16:
                return 1.85d;
            case 17:
                return 1.8d;
            case 35:
                return 1.95d;
            case 53:
                return 2.15d;
            default:
                return 1.818d * Math.pow((0.28217699999999996d * ((double) ha)) + 0.713d, 0.25d);
        }
    }

    private int isCisorTrans(int atom1, int carbon1, int atom2, int carbon2) {
        if (this.mol.getStereo2(atom1, carbon1, atom2, carbon2) == 64) {
            return 1;
        }
        if (this.mol.getStereo2(atom1, carbon1, atom2, carbon2) == 32) {
            return 2;
        }
        return 0;
    }

    private void setCyanoCorrection(int mainbase) {
        double[] dArr;
        int localPKA = 0;
        double inkr = 0.0d;
        int ringN = findSmallestAraRing(mainbase);
        for (int u = 0; u < this.sphereSize; u++) {
            int i = this.sphere[u];
            if ((this.dist[i] == 3) || (this.dist[i] == 4)) {
                int thouPKA = this.carboxy[i];
                boolean thouRing = false;
                if ((thouPKA == 400) || (thouPKA == 1300)) {
                    for (int p = 0; !thouRing && p < this.cHtab[i].length; p++) {
                        if (isArA(this.cHtab[i][p])) {
                            if (findSmallestAraRing(this.cHtab[i][p]) == ringN) {
                                thouRing = true;
                            }
                        }
                    }
                    if ((thouPKA == 400) && thouRing) {
                        dArr = this.cyanoInc;
                        dArr[mainbase] = dArr[mainbase] + -2.0d;
                    } else if ((thouPKA == 1300) && thouRing) {
                        if (this.dist[i] == 3) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + -1.3d;
                        }
                    }
                }
                if (getSymbol(i).equals("O")) {
                    if ((this.pkaAcidType[i][0] == 0) && this.dist[i] == 3) {
                        if (this.pkaBasicType[mainbase][0] == 500) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 1.0d;
                            if (this.pkaBasicType[mainbase][1] == 122) {
                                dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 0.7d;
                            } else {
                                dArr = this.cyanoInc;
                                dArr[i] = dArr[i] + 0.4d;
                            }
                        } else if (this.pkaBasicType[mainbase][0] == 600) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 0.4d;
                            dArr = this.cyanoInc;
                            dArr[i] = dArr[i] + 1.5d;
                        }
                    }
                } else if (getSymbol(i).equals("C")) {
                    if (this.pkaAcidType[i][0] >= 0) {
                        if (this.mpk0[i] < 11.0d) {
                            if (this.dist[i] == 4) {
                                dArr = this.cyanoInc;
                                dArr[mainbase] = dArr[mainbase] + (-(-(0.226d * this.mpk0[i]) + 3.44d));
                            }
                        }
                    } else if (this.cHtab[i].length == 2) {
                        if (this.dist[i] == 4) {
                            if (isArA(this.cHtab[i][0]) || isArA(this.cHtab[i][1])) {
                                dArr = this.cyanoInc;
                                dArr[mainbase] = dArr[mainbase] + -1.1d;
                            }
                        } else if (this.dist[i] == 3 && (isArA(this.cHtab[i][0]) || isArA(this.cHtab[i][1]))) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + -0.4d;
                        }
                    }
                }
            } else if (this.dist[i] == 2) {
                if (getSymbol(i).equals("C")) {
                    if (this.carboxy[i] == 1) {
                        if (isAldehyde(i)) {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 2.1d;
                        } else {
                            dArr = this.cyanoInc;
                            dArr[mainbase] = dArr[mainbase] + 1.5d;
                        }
                    }
                }
            }
        }
    }

    private boolean isAldehyde(int mainbase) {
        for (int z = 0; z < this.cHtab[mainbase].length; z++) {
            if (this.cHtab[mainbase][z] >= MOLATOMS) {
                return true;
            }
            if (getSymbol(this.cHtab[mainbase][z]).equals("H")) {
                return true;
            }
        }
        return false;
    }

    private void setArOHBond(int center) {
        boolean done;
        int i;
        if (this.HBT[this.hbtAIndex[center]][26] != -1) {
            done = true;
        } else {
            done = false;
        }
        int count = 0;
        i = 0;
        while (!done && i < MOLATOMS) {
            if (this.hconj[i] == 1 || this.carboxy[i] == 1100) {
                if (isTwoFoldHyperConj(i) || this.carboxy[i] == 1100) {
                    if (!isInRing[i]) {
                        getAtomDistances(i, 3);
                        int u = 0;
                        while (!done && u < this.sphereSize) {
                            int pp = this.sphere[u];
                            if (this.dist[pp] == 3) {
                                if (this.pkaAcidType[pp][0] == 0) {
                                    if (pp != center) {
                                        this.HBT[this.hbtAIndex[center]][26] = pp;
                                        this.HBT[this.hbtAIndex[pp]][26] = center;
                                    }
                                }
                            }
                            u++;
                        }
                    }
                }
            }
            i++;
        }
    }

    private boolean isTwoFoldHyperConj(int center) {
        int db = 0;
        for (int j = 0; j < this.cHtab[center].length; j++) {
            int main = this.cHtab[center][j];
            if (main < MOLATOMS && isArA(main)) {
                db++;
            }
        }
        if (db == 2) {
            return true;
        }
        return false;
    } 



    private void setAnilinParaEffect(int atom, int ring, int loopi){
	
        int secord=3-loopi;
        int index = findSmallestAraRing(ring);
        double increment=0;
        int fidB=0;
        int d=5;
        getAtomDistances(atom, d);
        for(int i=0; i<sphereSize; i++){
            int dtcharge=sphere[i];
            if(dist[dtcharge]==3||dist[dtcharge]==5||dist[dtcharge]==4){
                int flag=0;
                int typeCheck=carboxy[dtcharge];
                if(typeCheck==1300||typeCheck==400||typeCheck==900||typeCheck==1000||typeCheck==1100){
                    // only groups attached to the same aromatic ring count
                    for(int j=0; flag==0&&j<cHtab[dtcharge].length; j++){
                        if(isArA(cHtab[dtcharge][j])&&findSmallestAraRing(cHtab[dtcharge][j])==index)flag=1;
                    }

                }
                if (typeCheck==1300&&flag!=0){
                    if(secord==2){
                        if(dist[dtcharge]==5) increment+=-0.7;
                        else if(dist[dtcharge]==3){
                            fidB++;
                            if(fidB==1) increment+=-0.7;
                            else increment+=-2.2;
                        }
                    }else if(secord==1){
                        if(dist[dtcharge]==5) increment+=-2.2; 
                        else if(dist[dtcharge]==3){
                            fidB++;
                            if(fidB==1) increment+=-1.8;
                            else increment+=2.0;
                        }
                    }else if(secord==0){ 
                        if(dist[dtcharge]==5) increment+=-1.5; 
                        else if(dist[dtcharge]==3){
                            fidB++;
                            if(fidB==1) increment+=2.0;  
                            else increment+=2.0;
                        }
                    }
                } else if (typeCheck==400&&flag!=0){
                    if(dist[dtcharge]==5) increment+=-1.5;
                    else if(dist[dtcharge]==4) increment+=-0.5;
                } else if (typeCheck==900&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.75;
                } else if (typeCheck==1000&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.45; 
                } else if (typeCheck==1100&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.15; 

                }
            } else if(dist[dtcharge]==4&&isNitrogen(dtcharge)){
                if(pkaBasicType[dtcharge][0]==1000||pkaBasicType[dtcharge][0]==5) HBT[hbtAIndex[atom]][23]++;
            }


        }
        cyanoInc[atom]+=increment;
    }


    private void setDecreasedHyperConj(int atom){
        int[] Lring;
        int[] ring=new int[]{-1,-1,-1,-1};
        Lring=findLargestRing(atom);
        int flagRIN=0;
        int dta=0;
        int Ox=0;
        int CR2=600;
        if(Lring[2]>=2){
            int index=Lring[0];
            for (int j=0; j<aAtoms[index].length; j++){
                int dto = aAtoms[index][j];
                for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                    int nextA= cHtab[dto][k];
                    if(nextA<MOLATOMS){
                        if(hconj[nextA]==1){
                            cyanoInc[atom]+=-0.4;
                        }else if(pkaBasicType[nextA][0]==1&&isOrthoNH2(dto, nextA)) Ox++;
                    }
                }
            }
            if(Ox>2&&Lring[2]==2)	cyanoInc[atom]+=-2.2;  
        }else if(Lring[2]==1){
            int index=Lring[0];
            for (int j=0; j<aAtoms[index].length; j++){
                int dto = aAtoms[index][j];
                for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                    int nextA= cHtab[dto][k];
                    if(nextA<MOLATOMS&&hconj[nextA]==1){
                        if(dist[nextA]==2||dist[nextA]==4) cyanoInc[atom]+=-0.32;
                        else if(dist[nextA]==3) cyanoInc[atom]+=0.21;
                    }
                }
            }
        }
        if(pkaBasicType[atom][1]==122||pkaBasicType[atom][0]==CR2){
            if(Lring[2]>=1){
                int index=Lring[0];
                getAtomDistances(atom, 3);
                for (int j=0; j<aAtoms[index].length; j++){
                    int dto = aAtoms[index][j];
                    for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                        int nextA= cHtab[dto][k];
                        if(nextA<MOLATOMS&&dist[nextA]==3){
                            for(int m=0; m<MOLATOMS; m++){
                                if(pkaBasicType[m][0]==1&&pkaBasicType[m][4]==nextA&&findLargestRing(nextA)[0]!=index) dta++; 
                            }
                        }
                    }
                }
            }
        }
        if(dta!=0) cyanoInc[atom]+=-1.4;
    } 

    private boolean isOrthoNH2 (int nextA, int exclude ) {
        for(int k=0; k<cHtab[nextA].length; k++){
            int nextB= cHtab[nextA][k];
            if(nextB<MOLATOMS&&isNitrogen(nextB)&&nextB!=exclude)return true;
        }
        return false;
    }

    private void setCHAcidCorrection(int atom){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA= cHtab[atom][k];
            if(nextA<MOLATOMS&&pkaAcidType[nextA][5]==4){
                switch(pkaAcidType[nextA][0]){
                case 1:
                    cyanoInc[atom]+=-3.5;
                    break;
                case 11:
                    cyanoInc[atom]+=-4.5;
                    break;
                case 100:
                    cyanoInc[atom]+=-3.5;
                    break;
                case 101:
                    cyanoInc[atom]+=-4.5;
                    break;
                }
            }
        }
    }

    private void setCarboAmidHBond(int atom){
        int dtcharge=pkaAcidType[atom][1];
        for(int k=0; k<cHtab[dtcharge].length; k++){
	    
            int nextA= cHtab[dtcharge][k];
            if(nextA!=atom){
                for(int m=0; m<cHtab[nextA].length; m++){
                    int nextB= cHtab[nextA][m];
                    if(nextB<MOLATOMS){
                        String smiley = getSymbol(nextB);
		    
                        if(carboxy[nextB]==200||carboxy[nextB]==300||
                           carboxy[nextB]==1||carboxy[nextB]==2) logPHBondCounter++;
                        else if( smiley.equals("F") || smiley.equals("Cl") || smiley.equals("Br")|| smiley.equals("I")
                                 ||hconj[nextB]==1) logPHBondCounter--;
	    		
                    }
                }
            }
        }
    }


    private boolean setabCOOH(int atom){
        int n1=pkaAcidType[atom][4];
        for(int i=0; i<MOLATOMS; i++){
            if(i!=atom&&pkaAcidType[i][5]==1&&pkaAcidType[i][0]==8&&
               isNeighbouring(n1, pkaAcidType[i][4])){
                HBT[hbtAIndex[i]][28]=atom;
                HBT[hbtAIndex[atom]][28]=i;
            }	
        }
        return false;
    }

    private boolean isNeighbouring(int source, int atom ){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            if(nextA<MOLATOMS&&nextA==source)return true;
        }
        return false;
    }

    private void setDiphosphinCorrection(int atom){
        for (int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if(pkaAcidType[a][0]==10&&dist[a]==4){
                int neighb=pkaAcidType[a][8];
                if (inf[neighb]==-1&&HBT[hbtAIndex[a]][24]==-1&&HBT[hbtAIndex[atom]][24]==-1){
                    HBT[hbtAIndex[atom]][24]=a;
                    HBT[hbtAIndex[a]][24]=atom;
                }
            }
        } 
    }

    private boolean setMalonCorrection(int atom){
        int n1=pkaAcidType[atom][4];
        int n2= pkaAcidType[atom][8];	
        for(int i=0; i<MOLATOMS; i++){
            if(i!=atom){
                if(pkaAcidType[i][4]==n1&&pkaAcidType[i][8]!=n2){
                    HBT[hbtAIndex[atom]][24]=1;
                    return true;
                }
            } 
        }
        return false;
    }

    private void setAminCN(int atom){ 
        String s1;
        int a;
        double increment=0;
        int[] dtindex={0,0};
        int alko=0;
        int phen=0;
        int fida=0;
        int flor=0;
        int Cl=0;
        int satur=0;
        // each group is taken into account only once
        boolean[] check=new boolean[MOLATOMS];
        for(int i=0; i<MOLATOMS; i++) check[i]=false;
        for (int i=0; i<sphereSize; i++){

            a = sphere[i];
            if(carboxy[a]==400){
                s1=getSymbol(a); 
                if(s1.equals("C")){
                    if(dist[a]==2) {
                        if(pkaBasicType[atom][3]==3) increment+=1.0; 
                    }else if(dist[a]==3) increment+=-1.55;
                    else if(dist[a]==4) increment+=-0.7;
                }
            }else if(carboxy[a]==2||carboxy[a]==600||carboxy[a]==700){
                if(!check[groupIndex[a]]){
                    dtindex=this.findClosestGroupDist(a);
                    if(dtindex[0]==2){
                        if(dtindex[1]==12||dtindex[1]==14){
                            if(pkaBasicType[atom][3]==3) increment+=1.2;
                            check[groupIndex[a]]=true;
                        }
                    }else if(dtindex[0]==4){
                        if(dtindex[1]==12){
                            if((pkaBasicType[atom][3]==3||pkaBasicType[atom][3]==2)&&isREster(a)) increment-=0.7;
                            check[groupIndex[a]]=true;
                        }
                    }else if(dtindex[0]==3&&dtindex[1]==12){
                        if(pkaBasicType[atom][3]==1) increment-=0.7;
                        check[groupIndex[a]]=true;
                    }
                }
            }else if(carboxy[a]==200||carboxy[a]==500){
                if(!check[groupIndex[a]]){
                    dtindex=this.findClosestGroupDist(a);
                    if(dtindex[0]>=2&&dtindex[0]<=4){
                        if(dtindex[1]==12){
                            if(pkaBasicType[atom][3]==3){
                                if(dtindex[0]==3) increment+=0.0;
                                else if(dtindex[0]==2) increment+=0.5; 
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }else if(pkaBasicType[atom][3]==2){
                                if(dtindex[0]==3) increment+=-0.4; 
                                else if(dtindex[0]==2) increment+=1.64;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }else if(pkaBasicType[atom][3]==1&&groupProperty[a]==410){
                                if(dtindex[0]==2) increment+=-1.2;
                                else if(dtindex[0]==3) increment+=-0.5;
                                else increment+=-0.1;
                                check[groupIndex[a]]=true;
                            }
                        }else if(dtindex[1]==14){
                            if(pkaBasicType[atom][3]==3){
                                if(dtindex[0]==3) increment+=-0.4; 
                                else if(dtindex[0]==2) increment+=0.3;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true; 
                            }else if(pkaBasicType[atom][3]==2){
                                if(dtindex[0]==3) increment+=-0.4;
                                else if(dtindex[0]==2) increment+=0.95;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }
                        }
                    }
                }
            }else if(carboxy[a]==300){
                if(dist[a]==3&&(pkaBasicType[atom][3]==3||pkaBasicType[atom][3]==2))	{
                    increment-=0.2;
                }
            }else if(carboxy[a]==900){
                if(dist[a]==2){
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1){
                            increment+=3.0;
                        }else if(pkaBasicType[atom][3]==2){
                            int type = pkaBasicType[atom][1];
                            if(type!=20&&type!=25) increment+=3.9;
                            else increment+=1.2;
                        }else if(pkaBasicType[atom][3]==3){
                            int type = pkaBasicType[atom][1];
                            if(type!=20&&type!=25) increment+=3.9;
                            else increment+=1.2;
                        }
                    }
                }else if(dist[a]==3){ 
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1) increment+=0.4;
                        else if(pkaBasicType[atom][3]==2) increment+=0.5;
                        else if(pkaBasicType[atom][3]==3) increment+=0.8;
                    }
                }
            }else if(carboxy[a]==1000){
                if(dist[a]==2){
                    s1=getSymbol(a);
                    if(s1.equals("O")) increment+=3.0;
                }else if(dist[a]==3){ 
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1) increment+=0.2;
                        else if(pkaBasicType[atom][3]==2) increment+=0.4;
                        else if(pkaBasicType[atom][3]==3) {	
                            if(isInRing[a]){ 
                                increment+=0.2;
                            }else increment+=0.5;
                        }
                    }
                }
            }else if(carboxy[a]==1){
                s1=getSymbol(a);
                if(s1.equals("O")){
                    if(dist[a]==4){
                        if(pkaBasicType[atom][3]==3) increment-=0.7;
                        else if(pkaBasicType[atom][3]==1) increment-=0.4;
                        else if(pkaBasicType[atom][3]==2) increment-=0.3; 
                    }else if(dist[a]>3){
                        if(pkaBasicType[atom][3]==3) increment-=0.7;
                        else if(pkaBasicType[atom][3]==1) increment-=0.2;
                        else if(pkaBasicType[atom][3]==2) increment-=0.1; 
                    }else if(dist[a]==3){
                        if(pkaBasicType[atom][3]==1) increment+=-0.3;
                        else if(pkaBasicType[atom][3]==2) increment+=0.7;
                        else if(pkaBasicType[atom][3]==3) increment+=0.5;
                    }
                }
            }else if(carboxy[a]==1400){
                if(dist[a]==3){
                    if(pkaBasicType[atom][3]==1){
                        s1=getSymbol(a);
                        if(s1.equals("Br")||s1.equals("I")){ 
                            cyanoInc[atom]+=-0.5;
                        }else if(s1.equals("Cl")) Cl++;
                        else if(s1.equals("F")) flor++;
                    }else if(pkaBasicType[atom][3]==3){
                        s1=getSymbol(a);
                        if(s1.equals("Br")||s1.equals("I")){ 
                            cyanoInc[atom]+=-0.3;
                        }else if(s1.equals("Cl")) Cl++;
                        else if(s1.equals("F")) flor++;
                    }	
                }else if(dist[a]==4){ 
                    if(pkaBasicType[atom][3]==1){
                        if(isArAConnectHalogen(a))increment+=0.28;  
                    }else if(pkaBasicType[atom][3]==2){
                        if(isArAConnectHalogen(a))increment+=0.62;  
                    }else if(pkaBasicType[atom][3]==3){
                        if(isArAConnectHalogen(a))increment+=1.02; 
                    }
                }
            }else if(isArA(a)){
                // distance of the nearest aromatic atoms, used after the loop
                if(dist[a]==3){
                    fida=1;
                }else if(dist[a]==4){
                    phen=1;
                }else if(dist[a]==2) alko=1;
            }else if(sigmaAtomType[a]==3){
                if(carboxy[a]==-1){
                    if(dist[a]==2){
                        if(pkaBasicType[atom][3]==3) increment+=0.8*(1.0+0.3*satur);  
                        else if(pkaBasicType[atom][3]==2) increment+=0.8*(1.0+0.5*satur);
                        else if(pkaBasicType[atom][3]==1) increment+=0.35*(1.0+0.5*satur); 
                    }
                    satur++;
                }
            }else if(dist[a]==4){
                if(pkaBasicType[a][0]==1000||pkaBasicType[a][0]==5||pkaBasicType[a][0]==2000){
                    HBT[hbtAIndex[atom]][23]++;  
                }
            }else if(dist[a]==3&&(pkaBasicType[a][0]==1000||pkaBasicType[a][0]==2000)){
                if(pkaBasicType[atom][3]==3) HBT[hbtAIndex[atom]][27]++;
            }
        }
        if(flor>2) cyanoInc[atom]+=-flor*0.3;
        if(Cl>=2){ 
            cyanoInc[atom]+=-Cl*0.4;

        }
        if(pkaBasicType[atom][0]==1000||pkaBasicType[atom][0]==2000) {
            if(this.isStrained(atom));
            else if (isAlphaAmineAcid()) increment+=0.15;
            else if (alko!=0);	
            else if (fida!=0){
                if(pkaBasicType[atom][3]==3) increment+=-0.5;
                else if(pkaBasicType[atom][3]==2) increment+=-0.4;
                else if(pkaBasicType[atom][3]==1) increment+=-0.25;
            }else if(phen!=0){ 
                if(pkaBasicType[atom][3]==3) increment+=-0.25;
            }
        }
	    
        cyanoInc[atom]+=increment;
    }

    private boolean isArAConnectHalogen(int nextA){
        if(isArA(cHtab[nextA][0])) return true;
        return false;
    }

    private int[] findClosestGroupDist(int atom){
        int[] result={0,0};
        result[0]=dist[atom];
        if(getSymbol(atom).equals("C")) result[1]=12; 
        else if(isNitrogen(atom)) result[1]=14; 
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            String sla=getSymbol(nextA);
            if(nextA<MOLATOMS&&!sla.equals("O")&&groupIndex[nextA]==groupIndex[atom]&&dist[nextA]<=dist[atom]){
                result[0]=dist[nextA]; 
                if(getSymbol(nextA).equals("C")) result[1]=12; 
                else if(isNitrogen(nextA)) result[1]=14;
            }   	
        }
        return result;
    }

    private boolean isREster(int nextA){
        for(int k=0; k<cHtab[nextA].length; k++){
            int nextB=cHtab[nextA][k];
            if(nextB<MOLATOMS&&cHtab[nextB].length==2&&carboxy[nextB]==2&&
               dist[nextB]==3) return false;
        }
        return true;
    }


    private void setAnilinOrthoEffect(int atom, int ring, boolean harom){ 
        int pKaS=pkaBasicType[atom][3]; 
        for(int k=0; k<cHtab[ring].length; k++){
            int nextA=cHtab[ring][k];
            if(nextA!=atom){
                for(int m=0; m<cHtab[nextA].length; m++){
                    int nextB= cHtab[nextA][m];
                    if(nextB<MOLATOMS&&nextB!=ring){
                        if(pkaBasicType[nextB][0]==1){
                            HBT[hbtAIndex[atom]][12]=nextB;
                            HBT[hbtAIndex[nextB]][12]=atom;
                        }else if(pkaAcidType[nextB][0]==0){
                            cyanoInc[atom]+=0.85;
                        }else if(!getSymbol(nextB).equals("S")){
                            if(carboxy[nextB]==1000||carboxy[nextB]==900){
                                HBT[hbtAIndex[atom]][13]=nextB;
                            }	
                        }
                        if(!isArA(nextB)){
                            if(getSymbol(nextB).equals("C")&&cHtab[nextB].length==4)HBT[hbtAIndex[atom]][22]++;
                            collectlogPHBond(nextB, atom);
                        }
                    }
                }
            }
        }
    }	

    private void setAminHCount(int atom){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            if(getSymbol(nextA).equals("H")) hCount[atom]++;
        }
    }
 	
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
							cyanoInc[atm] += -1; 
							hneighb = 1; 
						}
					}
			}							
			else if (dist[a] == 3) { 
				if (pkaAcidType[a][5]== 1) { 
					if (pkaAcidType[a][0] == 1) {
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
					if (besthhb == 0) cyanoInc[atm]+= 2.4; 
					else cyanoInc[atm]+= 4.00; 
					besthhb++;

				}
				else if ((carboxy[a] == 1000) || (carboxy[a] == 1100)) {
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
				cyanoInc[atm] += (43.210*Qsum[atm]+7.35);
			
				if (alphaAcid==0) {
					cyanoInc[exocind] += 3.1; 
				}
				else if ((exocind != -1 ) && (alphaposx == 0)) {
					cyanoInc[exocind] += -1;
				}
			}
			else { 	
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
				if (atomArray[HBT[hbtAIndex[atm]][11]].getCharge() == -1) besthBond = 10.65*QCharge+3.12;
				else {
					besthBond = -5.380*QCharge + 1.93;				
				}
			}
			if (HBT[hbtAIndex[atm]][19] != -1) {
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
				if (mpk0[a] < 11 && (dist[a] == 3 || dist[a] == 2))  cyanoInc[atm] += -(-.226*mpk0[a]+3.44);  
				HBT[hbtAIndex[atm]][9] = a; 
			}
		} 
	} //setAzaInc

	private double getAzaInc(int atm) {
		if (HBT != null) {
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
		cyanoInc[atm] += (-0.05*halonum*halonum+0.45*halonum); 
	}

	private void setAlphaAminInc() {
		int a;
		for (int i=0; i<sphereSize; i++) {
			a = sphere[i];
			if (dist[a] == 3) {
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
		if (w==2) return true;
		else return false; 
	}

	private void setParaMetaCorr(int atm, int para) {
		int a;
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
										if (rc == 6) cyanoInc[atm] += 2.5;
										else  if (rc > 6) cyanoInc[atm] += 0.5;
									}
								}
										
							}
							else if (getSymbol(c).equals("Cl")) {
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
			if ((type == 0) && (HBT[hbtAIndex[atm]][10] != -1)) {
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
	}

    /**
     *  Counts an H bond for logP when the atom holds a keto oxygen and the last atom still has a free H atom
     *  @param atom the no of current atom
     *  @param last the no of the last atom
     */
    private void collectlogPHBond(int atom, int last) {
        int atno = atomArray[atom].getAtno();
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
                    if (nextBond < MOLATOMS && dist[nextBond] == 0 && nextBond != atomidx) {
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
        if (jIndex!=-1 & nonAring.length<18) {
            if (nonAring.length>3) {
                for (i = 0; i < nonAring[jIndex].length; i++) {
                    sumIndex = sumIndex + getAllNonAringIndex(nonAring[jIndex][i]);
                }
            }
            if (sumIndex>16) {
                HBT[hbtAIndex[atomidx]][4]=atomidx; // Stearic hidrance true
            } else {
                loop=getLargestRingIndex(atomidx);
                if (nonAring[loop].length>10 && getACount(loop)>=8) {
                    HBT[hbtAIndex[atomidx]][4]=atomidx;
                }
            }
        } else {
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
                        if (res==3) {
                            counter=2;
                        }
                        res=0;
                    }
                }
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
            phosphine = false;
            if (increment == 0) {
                if (symbol.equals("N")) {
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
                    if (isArA(atom)) {
                        if (radicalNum == 0) {
                            getCarbonBasicType(atom);
                        } else radicalBase = true;
                    }
                } else if (symbol.equals("O")) {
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
        if (isArA(atomidx)) {
            int temp;
            setRing(atomidx);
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
                        pkaBasicType[atomidx][4] = neighbour;
                        if (!arRingFlag) {
                            if (findLargestRing(tempAtom)[1]!=-1) {
                                arRingFlag = true;
                            }
                        }
                   } else if (neighbour < MOLATOMS) {
                        String nbSymbol = getSymbol(neighbour);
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
                        int salt=0;
                        for (k=0; k<3; k++) {
                            if (nitOther[k]!=-1) {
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
                if (aliphaticAminType==3 & nNb==2) {
                    subType=155;
                }
                pkaBasicType[atomidx][3]=aliphaticAminType;
                if (carboxy[atomidx]==800) {
                    basicType=-2;
                    basicPoint=-1;
                    subType=-1;
                    aliphaticAminType=-1;
                }
                pkaBasicType[atomidx][0]=basicType;
                pkaBasicType[atomidx][1]=subType;
                pkaBasicType[atomidx][2]=basicPoint;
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

    private boolean isImidazoleRing(int i) {
        boolean retVal = false;
        int ringNum = -1;
        int nNum = 0;
        boolean ok = false;
        // the last aromatic ring holding the atom is taken
        for (int j = aRingNumber - 1; j > -1 && !ok; j--) {
            for (int k = 0; k < aAtoms[j].length && !ok; k++) {
                if (aAtoms[j][k] == i) {
                    ringNum = j;
                    ok = true;
                }
            }
        }
        if (aAtoms[ringNum].length == 5) {
            for (int k = 0; k < 5; k++) {
                if (isNitrogen(aAtoms[ringNum][k])) {
                    nNum++;
                }
            }
            if (nNum == 2) {
                retVal = true;
            }
        }
        return retVal;
    }

    private boolean isCovalentHydration(int i) {
        int ringNum1 = -1;
        int ringNum2 = -1;
        boolean ok = false;
        for (int j = 0; j < aRingNumber && !ok; j++) {
            for (int k = 0; k < aAtoms[j].length && !ok; k++) {
                if (aAtoms[j][k] == i) {
                    ringNum1 = j;
                    ok = true;
                }
            }
        }
        int nNum = 0;
        if (aAtoms[ringNum1].length == 6) {
            for (int k = 0; k < 6; k++) {
                if ((isNitrogen(aAtoms[ringNum1][k])) && (this.aza[aAtoms[ringNum1][k]] == -1)) {
                    nNum++;
                }
            }
        }
        if (nNum == 2 || nNum == 3) {
            boolean ok2 = false;
            for (int l = aRingNumber - 1; l > -1 && !ok2; l--) {
                for (int m = 0; m < aAtoms[l].length && !ok2; m++) {
                    if (aAtoms[l][m] == i) {
                        ringNum2 = l;
                        ok2 = true;
                    }
                }
            }
            if (aAtoms[ringNum2].length == 10) {
                for (int k2 = 0; k2 < 10; k2++) {
                    if ((isNitrogen(aAtoms[ringNum2][k2])) && (this.aza[aAtoms[ringNum2][k2]] == -1)) {
                        if (this.Qpi[i] > this.Qpi[aAtoms[ringNum2][k2]]) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean isHaloAmine(int i) {
        boolean retVal = false;
        for (int j = 0; j < this.cHtab[i].length; j++) {
            int atomNum = this.cHtab[i][j];
            if (atomNum < this.MOLATOMS && this.carboxy[atomNum] == 1400) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private boolean isInCondensedRing(int i) {
        if (this.isInRing[i]) {
            int rI = getNonARingIndex(i);
            setBasicRindex(rI);
            for (int j = 0; j < this.nonAring[rI].length; j++) {
                int atomNum = this.nonAring[rI][j];
                for (int k = 0; k < this.cHtab[atomNum].length; k++) {
                    int atomNum2 = this.cHtab[atomNum][k];
                    if (atomNum2 < this.MOLATOMS && this.pkaBasicType[atomNum2][8] != rI && this.isInRing[atomNum2] && isFused(getNonARingIndex(atomNum2), atomNum)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isFused(int rI, int atomNum) {
        boolean retVal = false;
        for (int i = 0; i < this.nonAring[rI].length; i++) {
            if (this.nonAring[rI][i] == atomNum) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private void setBasicRindex(int i) {
        for (int j = 0; j < this.nonAring[i].length; j++) {
            this.pkaBasicType[this.nonAring[i][j]][8] = i;
        }
    }

    private int isSemiAromaticRingMember(int i) {
        int basicType = this.pkaBasicType[i][1];
        if (basicType == 20 || basicType == 25) {
            if (!this.isInRing[i]) {
                for (int j = 0; j < 6; j++) {
                    int atomNum = this.nVinilInfo[this.nAtIndex[i]][j];
                    if (atomNum != -1 && this.isInRing[atomNum]) {
                        int semiArom = isSemiAromaticRing(getNonARingIndex(atomNum));
                        if (semiArom == 100 || semiArom == 200) {
                            return 500;
                        }
                    }
                }
            } else {
                int rIndex = getNonARingIndex(i);
                int semiArom2 = isSemiAromaticRing(rIndex);
                if (semiArom2 == 200) {
                    this.cyanoInc[i] += -1.3d;
                    return 500;
                }
                if (semiArom2 == 100) {
                    return -500;
                }
                for (int j2 = 0; j2 < 6; j2++) {
                    int atomNum2 = this.nVinilInfo[this.nAtIndex[i]][j2];
                    if (atomNum2 != -1) {
                        for (int k = 0; k < this.cHtab[atomNum2].length; k++) {
                            int atomNum3 = this.cHtab[atomNum2][k];
                            if (atomNum3 < this.MOLATOMS && this.isInRing[atomNum3] && atomNum3 != i) {
                                int rIndex2 = getNonARingIndex(atomNum3);
                                if (rIndex2 != rIndex) {
                                    int semiArom22 = isSemiAromaticRing(rIndex2);
                                    if (semiArom22 == 100 || semiArom22 == 200) {
                                        return 500;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    private int isCrossArom(int i) {
        int retVal = 0;
        int src = this.cHtab[i][0];
        int trg = this.cHtab[i][1];
        int src_arcarb = 0;
        int trg_arcarb = 0;
        for (int j = 0; j < this.cHtab[src].length; j++) {
            int atomNum = this.cHtab[src][j];
            if (atomNum != i && isArA(atomNum) && this.mol.getBond(this.bHtab[atomNum][src]).getType() == 4) {
                src_arcarb++;
            }
        }
        for (int j2 = 0; j2 < this.cHtab[trg].length; j2++) {
            int atomNum2 = this.cHtab[trg][j2];
            if (atomNum2 != i && isArA(atomNum2) && this.mol.getBond(this.bHtab[atomNum2][trg]).getType() == 4) {
                trg_arcarb++;
            }
        }
        if (src_arcarb == 2 && trg_arcarb == 2) {
            retVal = 2;
        } else if (src_arcarb == 2 || trg_arcarb == 2) {
            retVal = 1;
        }
        return retVal;
    }

    private boolean isImin(int i) {
        boolean retVal = false;
        double charge = this.atomArray[i].getCharge();
        if ((this.cHtab[i].length == 2) & (charge != -1.0d)) {
            retVal = true;
        } else if ((this.cHtab[i].length == 3) & (charge == 1.0d)) {
            retVal = true;
        }
        return retVal;
    }

    private int getAliphaticAminType(int i) {
        int retVal = 0;
        int hyd_num = 0;
        int numNeighBours = this.cHtab[i].length;
        for (int j = 0; j < numNeighBours; j++) {
            if (getSymbol(this.cHtab[i][j]).equals("H")) {
                hyd_num++;
            }
        }
        if (hyd_num >= 2) {
            retVal = 1;
        } else if ((hyd_num == 1) & (numNeighBours == 3)) {
            retVal = 2;
        } else if ((hyd_num == 0) & (numNeighBours == 3)) {
            retVal = 3;
        } else if (numNeighBours == 2) {
            retVal = 4;
        }
        this.pkaBasicType[i][3] = retVal;
        return retVal;
    }

    private void storeVinilPath(int atomNum) {
        int atCount = 0;
        for (int i = 0; atCount < this.sphereSize && i < 12; i++) {
            int atomNum2 = this.sphere[atCount];
            this.vinilPath[atomNum][i] = atomNum2;
            atCount++;
        }
    }

    private void calcVinilPath(int atomNum, int num) {
        int src = atomNum;
        this.sphereSize = 0;
        this.dist = new int[this.MOLATOMS];
        this.sphere = new int[this.MOLATOMS];
        for (int i = 0; i < this.MOLATOMS; i++) {
            this.sphere[i] = -1;
        }
        int max_sphere = num;
        int r = 1;
        boolean ok = true;
        boolean arom_path = false;
        int nextSphAt = 0;
        this.maxDelocLength = 0;
        boolean[] groups = new boolean[this.MOLATOMS];
        for (int i2 = 0; i2 < this.MOLATOMS; i2++) {
            groups[i2] = false;
        }
        this.vinilPathBreaked = false;
        this.vPInc = 0.0d;
        // breadth-first walk along the delocalizable atoms, starting through a double bond
        while (r < max_sphere + 1 && ok) {
            if (src != -1) {
                int numNeigAtoms = this.cHtab[src].length;
                for (int i3 = 0; i3 < numNeigAtoms; i3++) {
                    int atomNum2 = this.cHtab[src][i3];
                    if (atomNum2 < this.MOLATOMS) {
                        if (src == atomNum && this.mol.getBond(this.bHtab[atomNum][atomNum2]).getType() == 2) {
                            arom_path = true;
                        } else if (src == atomNum) {
                            arom_path = false;
                        }
                        if (arom_path && (this.dist[atomNum2] == 0) & (atomNum2 != atomNum) && (this.delocAble[atomNum2] == 1)) {
                            if (isArA(atomNum2) || this.carboxy[atomNum2] != -1) {
                                int gI = this.groupIndex[atomNum2];
                                if (gI != -1 && !groups[gI]) {
                                    groups[gI] = true;
                                    double inc = setVinilBreakerInc(atomNum2);
                                    if (inc != 0.0d) {
                                        this.vinilPathBreaked = true;
                                    }
                                }
                            } else {
                                this.dist[atomNum2] = r;
                                this.sphere[this.sphereSize] = atomNum2;
                                this.sphereSize++;
                            }
                        }
                    }
                }
            }
            if (this.sphere[nextSphAt] != -1) {
                src = this.sphere[nextSphAt];
                r = this.dist[src] + 1;
                ok = true;
                arom_path = true;
            } else {
                ok = false;
            }
            nextSphAt++;
        }
        if (this.sphereSize != 0) {
            this.dist[atomNum] = 0;
            this.maxDelocLength = this.sphereSize + 1;
        }
        if (this.vinilPathBreaked) {
            this.vPInc = (0.00022d * Math.pow(this.vPInc, 3.0d)) + (0.02598d * Math.pow(this.vPInc, 2.0d)) + (1.04816d * this.vPInc) + (-0.09189d);
        }
    }

    private double setVinilBreakerInc(int i) {
        double retVal = 0.0d;
        switch (this.carboxy[i]) {
            case 1:
                retVal = -2.5d;
                break;
            case 2:
                retVal = -1.5d;
                break;
            case 100:
                retVal = -2.2d;
                break;
            case 200:
                retVal = -2.5d;
                break;
            case 300:
                retVal = -1.0d;
                break;
            case 400:
                retVal = -2.5d;
                break;
            case 500:
                retVal = -2.2d;
                break;
            case 600:
                retVal = -2.0d;
                break;
            case 700:
                retVal = -2.0d;
                break;
            case 800:
                retVal = -2.0d;
                break;
            case 1200:
                retVal = -2.5d;
                break;
            case 1300:
                retVal = -2.5d;
                break;
            default:
                break;
        }
        this.vPInc += retVal;
        return retVal;
    }

    private boolean isJustC(int i) {
        for (int j = 0; j < 7; j++) {
            if (this.vinilPath[i][j] != -1 && this.atomArray[this.vinilPath[i][j]].getAtno() != 6 && j != 0) {
                return false;
            }
        }
        return true;
    }

    private void getCarbonBasicType(int i) {
        int carb_base_type = -2;
        boolean fused = false;
        int[] vals = findLargestRing(i);
        boolean calced = false;
        if (vals[2] == 1) {
            int arAtNum = vals[3];
            this.pkaBasicType[i][1] = arAtNum;
            int ars = this.aAtoms.length;
            if ((this.aAtoms[vals[0]].length == 5) & (getValenceState(i) != 12)) {
                // is the five-membered ring part of a nine-membered fused system
                for (int r = 0; (r < ars) & (!fused); r++) {
                    if (this.aAtoms[r].length == 9) {
                        for (int j = 0; (j < 9) & (!fused); j++) {
                            for (int j2 = 0; (j2 < 5) & (!fused); j2++) {
                                if (this.aAtoms[r][j] == this.aAtoms[vals[0]][j2]) {
                                    fused = true;
                                }
                            }
                        }
                    }
                }
                if (!fused) {
                    calced = true;
                    int no_at = this.cHtab[vals[3]].length;
                    int third = -1;
                    int src = this.cHtab[arAtNum][0];
                    int trg = this.cHtab[arAtNum][1];
                    if (no_at == 3) {
                        third = this.cHtab[arAtNum][2];
                    }
                    if (i == src || i == trg || i == third) {
                        int trg2;
                        if (isRingAtom(this.aAtoms[vals[0]], this.cHtab[arAtNum][1])) {
                            trg2 = this.cHtab[arAtNum][1];
                        } else {
                            trg2 = this.cHtab[arAtNum][2];
                        }
                        this.pkaBasicType[src][0] = this.Qsum[src] < this.Qsum[trg2] ? 0 : -1;
                        this.pkaBasicType[trg2][0] = this.pkaBasicType[src][0] == 0 ? -1 : 0;
                    }
                } else {
                    int no_at2 = this.cHtab[vals[3]].length;
                    int third3 = -1;
                    int src3 = this.cHtab[arAtNum][0];
                    int trg3 = this.cHtab[arAtNum][1];
                    if (no_at2 == 3) {
                        third3 = this.cHtab[arAtNum][2];
                    }
                    if ((i != src3) & (i != trg3) & (i != third3)) {
                        this.pkaBasicType[i][0] = 101;
                    } else {
                        this.pkaBasicType[i][0] = -1;
                    }
                }
            }
        }
        if (!fused && !calced) {
            this.pkaBasicType[i][0] = carb_base_type;
        }
    }

    private boolean isRingAtom(int[] atoms, int atNum) {
        boolean retVal = false;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == atNum) {
                retVal = true;
            }
        }
        return retVal;
    }

    private void getOxigenBasicType(int i) {
        for (int j = 0; j < 11; j++) {
            this.pkaBasicType[i][j] = -1;
        }
        if (isArA(this.cHtab[i][0])) {
            this.pkaBasicType[i][0] = 2000;
            this.pkaBasicType[i][1] = this.cHtab[i][0];
            return;
        }
        if (this.carboxy[i] == 1200) {
            this.pkaBasicType[i][0] = 3000;
            this.pkaBasicType[i][1] = this.cHtab[i][0];
            for (int k = 0; k < this.cHtab[this.pkaBasicType[i][1]].length; k++) {
                if (isArA(this.cHtab[this.pkaBasicType[i][1]][k])) {
                    this.pkaBasicType[i][0] = 4000;
                }
            }
            return;
        }
        this.pkaBasicType[i][0] = -2;
    }
  }
