package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Microspecies calculator for Molecules.
 */
public class Ionizer {
  /**
    * define the lower limit for basic pKa values, default value: -10, this
    * means pKa > -10.
    */
  public double BCUTOFF = -10.0D;
  /**
   * define the upper limit for acidic pKa values, default value: 20 (pKa<20)
   */
  public double ACUTOFF = 20.0D;
  /**
   * the maximal number of ionizable atoms to be calculated, default value is 8.
   */
  private int maxIons = 8;
  /**
   * Variable for the atoms which can ionize in the molecule
   */
  private int ionizableAtomCount;
  /**
   * List of atoms which can ionize in the molecule.
   */
  private int[] ionizedAtoms;
  public int microSpecCount;
  /**
   * This array contains the ionization code of each calculable microspecies
   */
  private int[] microSpec;
  /**
   * Contains the degree of ionization of the calculable microspecies
   */
  private int[][] microSpecInfo;
  /**
   * The ionization state
   */
  private int[] ionizationState; // -1 acidic, 1 basic
  /**
   * Flags whether the program should calculate the dissociation degrees of the
   * microspecies
   */
  public boolean speciesDistribution = false;
  /**
   * Order of the microspecies
   */
  private int[] msOrd;
  private double[] msdist = null;
  /**
   * The calculated macroscopic pKa values
   */
  private double[] macropKa = null;
  /**
   * -1 for acidic pKa, 1 for basic pKa
   */
  private int[] macropKaType = null;
  /**
   * list of the atoms with macroscopic pKa.
   */
  private int[] macropKaAtoms = null;
  public static final int ACIDIC = -1;
  public static final int BASIC = 1;
  public static final int UNKNOWN = 0;
  protected pKa pkalc;
  protected Molecule mol = null;
  public boolean micropKaCalc = false;
  private double[] logDInfok = null;
  private int[] logDInfoms = null;
  public boolean ionOverflow = false;
  private double[] microK;
  private double[] secondMacropKa;
  private int[] secondMacropKaType;
  public int maxIonCounter = 0;
  private double[][] pHMsDist = null;
  private boolean mspHCalc = false;
  private boolean mspHAvailable = false;
  private double pHLower = 0.0D;
  private double pHUpper = 14.0D;
  private double pHStepSize = 1.0D;
  private int pHStepCount;
  private double[] pHPoints = null;
  private double[] mspH = null;
  private boolean symmetric = false;
  double[] TO = null;
  // variables for macroscopic pKa calculation
  private double[] pHCharge = null;
  public double pI = Double.NaN;

  private int logPHBondCounter = 0;
  double TOLERANCE = 1.0E-3D;
  private int acidCount = 0;
  private int baseCount = 0;
  double temp = 298.0D;
  boolean hValenceError;
  boolean aromaticAzaError;
  boolean repairabelAzaError;
  boolean notFixableAzaError;
  boolean fixableAzaError;
  /**
   * Constant for the aromatic aza error in molecules: '2'
   */
  public static final int AZABUG = 2;
  /**
   * Constant for the Repairable aza error: '1'
   */
  public static final int FIXEDAZABUG = 1;
  /**
   * Constant for the case when no aza error found: '0'
   */
  public static final int NOAZABUG = 0;
  boolean saltEffect = false;
  boolean saltExist = false;
  boolean tautomerFlag;
  boolean covHydFlag;

  double majpH = 7.4D;
  boolean largeModelAllowed = false;
  boolean largeModelRecomended = false;
  boolean isTautomerCalculation = false;
  Molecule molCopy;

  /**
   * Sets the molecule for the calculation. This method must be called before
   * calculatepKa() or calcMicroSpecies(), and must be an aromatic molecule in
   * Kekule-form. The methodes assume that the hydrogens do exist, so use
   * implicit hydrogens!
   *
   * @param mol the molecule to be calculated
   */
  public void setMolecule(Molecule mol) {
    // The caller's molecule is kept for getMolecule; all calculation uses the clone.
    molCopy = mol;
    this.mol = ((Molecule)mol.clone());
    this.hValenceError = false;
  }

  public Molecule getMolecule() {
    return this.molCopy;
  }

  /**
   * Sets the maximum number of ionized species to be calculated
   *
   * @param maxions the maximum number of ionizable atoms
   */
  public void setMaxIons(int maxions) {
    this.maxIons = maxions;
  }

  /**
   * Gets the current maximal number of ionized species to be calculated
   *
   * @return maximal number of ionizable atoms
   */
  public int getMaxIons() {
    return this.maxIons;
  }

  public boolean getIonOverflowStatus() {
    return this.ionOverflow;
  }

  /**
   * Enables the detection of models with more ionizable atoms than maxions.
   *
   * <p>
   *
   * When the flag has been set <code>true</code> and the ionizer detects
   * that the number of ionizable atoms is higher than maxions
   * then the calculation will be terminated.
   * Calling the isLargeModelRecomended() method afterwards will return <code>true</code>
   */
  public void setLargeModelFlag(boolean flag) {
    this.largeModelAllowed = flag;
  }

  /**
   * Returns <code>true</code> when the ionizable model growed so large that further calculation
   * might be unreasonable. Note that one must set the flag  on the Ionizer when it is
   * initialized. (see <code>setLargeModelFlag</code>)
   *
   */
  public boolean isLargeModelRecomended() {
    return this.largeModelRecomended;
  }

  public void setTautomerCalculationFlag(boolean flag) {
    isTautomerCalculation = flag;
  }

  public boolean getHValenceError() {
    return this.hValenceError;
  }

  /**
   * Returns the counter of ionizable atoms. If this counter is higher than the
   * maximum number then the OverflowFlag is true, and the ionizer will
   * calculate only the first maxions ionizable atoms, ordered by their pKa values.
   *
   * @return the number of ionizable atoms in the molecule
   */
  public int getMaxIonsCounter() {
    return this.maxIonCounter;
  }

  /**
   * Sets the lower limit of basic pKa values to be calculated.
   *
   * @param val the lower limit, the default value is -10, when pKa>-10 basic
   *            atoms will be calculated
   */
  public void setBasicpKaLowerLimit(double val) {
    this.BCUTOFF = val;
  }

  /**
   * Sets the upper limit of acidic pKa values to be calculated.
   *
   * @param val the higher limit, the default value is 20, when pKa<20 acidic
   *            atoms will be calculated
   */
  public void setAcidicpKaUpperLimit(double val) {
    this.ACUTOFF = val;
  }

  /**
   * If val is true then the ionizer will calculate only the micoscopic pKa
   * values otherwise it will try to calculate the macroscopic pKa values too.
   */
  public void setmicropKaCalc(boolean val) {
    this.micropKaCalc = val;
  }

  /**
   * Sets the temperature in Kelvins. The calculation is at 298K by default
   */
  public void setTemperature(double val) {
    this.temp = val;
  }

  public double getTemperature() {
    return this.temp;
  }

  /**
   * Gets the macroscopic pKa value of the specified atom. The atom inharitates
   * all the other atoms and their Id's from the original molecule
   *
   * @param AtomIndex Id of the atom
   * @return the pKa value, or Double.NaN
   */
  public double getpKa(int AtomIndex) {
    double pk = this.macropKa[AtomIndex];

    pk = addTempCorrection(AtomIndex, pk);
    return pk;
  }

  /**
   * Gets the macroscopic pKa value of the specified atom and atom type The atom
   * inharitates all the other atoms and their Id's from the original molecule
   *
   * @param AtomIndex Id of the atom
   * @param type      Basic or acidic atom (Ionizer.ACIDIC or BASIC)
   * @return the pKa value, or Double.NaN
   */
  public double getpKa(int AtomIndex, int type) {
    int pkatype = getpKaType(AtomIndex);
    double pk = Double.NaN;

    if (pkatype != 0) {
      if (type == pkatype) {
        pk = this.macropKa[AtomIndex];
      } else if (this.secondMacropKa[AtomIndex] != Double.NaN) {
        pk = this.secondMacropKa[AtomIndex];
      }
    }
    pk = addTempCorrection(AtomIndex, pk);
    return pk;
  }

  /**
   * Gets the type of the atom.
   *
   * @return ACIDIC/BASIC/UNKNOWN
   */
  public int getpKaType(int atominx) {
    return this.macropKaType[atominx];
  }

  public int getSecpKaType(int atominx) {
    return this.secondMacropKaType[atominx];
  }

  /**
   * the smallest acidic pKa value in the molecule, this means the pKa value of
   * the most acidic atom
   */
  protected double getStrongestAcidicpKa() {
    int n = this.mol.getAtomCount();
    // Start value is above any real pKa so the first valid value replaces it.
    double ret = 1.0E100D;
    boolean found = false;

    for (int i = 0; i < n; i++) {
      double pk = getpKa(i, -1);
      if ((!Double.isNaN(pk)) && (ret > pk)) {
        ret = pk;
        found = true;
      }
    }
    if (!found) {
      ret = Double.NaN;
    }
    return ret;
  }

  private double addTempCorrection(int AtomIndex, double pk) {
    double ret = pk;

    if (getpKaType(AtomIndex) == 1) {
      // Temperature shift around a pivot: 298/T * (pK - 0.9) + 0.9 for basic sites; at 298 K the
      // value is unchanged.
      ret = (298.0D / this.temp * (pk - 0.9D) + 0.9D);
    } else if (getpKaType(AtomIndex) == -1) {
      ret = (298.0D / this.temp * (pk - 4.3D) + 4.3D);
    }
    return ret;
  }

  /**
   * If the difference of the pKa values of the most basic and the most acidic is
   * greater than -2 then the molecule can be considered to be a true zwitterionic
   * species.
   */
  public boolean isTrueZwitterIon() {
    boolean ret = false;
    // NaN from either side makes the comparison false, so the result is false.
    double dif = getStrongestBasicpKa() - getStrongestAcidicpKa();

    if (dif > -2.0D) {
      ret = true;
    }
    return ret;
  }

  /**
   * Gets the pKa value of the most basic atom of the molecule.
   *
   * @return the pKa value, or Double.NaN if there is no basic pKa
   */
  protected double getStrongestBasicpKa() {
    int n = this.mol.getAtomCount();
    double ret = -1.0E100D;
    boolean found = false;

    for (int i = 0; i < n; i++) {
      double pk = getpKa(i, 1);
      if ((!Double.isNaN(pk)) && (pk > ret)) {
        ret = pk;
        found = true;
      }
    }
    if (!found) {
      ret = Double.NaN;
    }
    return ret;
  }

  /**
   * Calculates the microspecies for the molecule
   */
  public void calcMicroSpecies() {
    initMsCalculation();
    if (this.largeModelRecomended) {
      return;
    }
    if (this.pkalc.criticalError) {
      return;
    }

    if (this.ionizableAtomCount != 0) {
      int ionAtomCount = this.ionizableAtomCount;
      int curSpec = 1;
      int curok = 1;
      int nextSpec = 1;
      int[] newSpec = { 0, 0, 0 };
      for (int specpos = 0; specpos < ionAtomCount; specpos++) {
        setMsBit(specpos, nextSpec);
        nextSpec++;
      }
      setMsInfo(curok, curSpec, nextSpec - 1);

      // Builds the species by ionization degree: each species of degree ok-1 is extended by
      // setting every bit above its highest set bit, so each subset of sites is produced exactly
      // once. With 3 sites: degree 1 = 1,2,4; degree 2 = 3,5,6; the full set 7 is added below.
      for (int ok = 2; ok < ionAtomCount; ok++) {
        int[] overSpecInfo = getMsInfo(ok - 1);
        int rowLength = overSpecInfo[2] - overSpecInfo[1] + 1;
        for (int bl = 0; bl < rowLength; bl++) {
          int msnum = bl + overSpecInfo[1];
          int startbitPos = getLargestBitPos(msnum) + 1;
          for (int bitPos = startbitPos; bitPos < ionAtomCount; bitPos++) {
            copyParent(msnum, nextSpec);
            setMsBit(bitPos, nextSpec);
            nextSpec++;
          }
        }
        setMsInfo(ok, overSpecInfo[2] + 1, nextSpec - 1);
      }
      if (ionAtomCount > 1) {
        // The species with every site ionized is the last index, whose bit mask equals
        // microSpecCount-1.
        this.microSpec[(microSpecCount - 1)] = (microSpecCount - 1);
        setMsInfo(ionAtomCount, nextSpec, nextSpec);
      }
    }
    // Species 0 has no site ionized; this is also the only species when there are no ionizable
    // atoms.
    this.microSpec[0] = 0;
    setMsInfo(0, 0, 0);
  }

  private void setMsBit(int pos, int change) {
    // Bit pos of a species code marks ionizedAtoms[pos] as ionized in that species.
    int set = (int) Math.pow(2.0D, pos);
    this.microSpec[change] |= set;
  }

  private void setMsInfo(int ok, int low, int high) {
    this.microSpecInfo[ok][0] = ok;
    this.microSpecInfo[ok][1] = low;
    this.microSpecInfo[ok][2] = high;
  }

  /**
   * Linear search by degree; an unset degree would run past the end of the array.
   */
  private int[] getMsInfo(int ok) {
    int l = 0;
    while (this.microSpecInfo[l][0] != ok)
      l++;
    return this.microSpecInfo[l];
  }

  /**
   * Get the bit position of the most significant ionized site in the microspecies
   */
  private int getLargestBitPos(int msnum) {
    int bit = 1;
    int value = this.microSpec[msnum];
    int pos = 0;

    for (int i = 0; i < this.maxIons; i++) {
      // Keeps the last set bit found, which is the highest set bit; with value 0 it returns 0.
      pos = (value & bit) == bit ? i : pos;
      bit *= 2;
    }
    return pos;
  }

  private void copyParent(int l, int change) {
    this.microSpec[change] = this.microSpec[l];
  }

  public int getIonizableAtomCount() {
    return this.ionizableAtomCount;
  }

  /**
   * micro pKa values of the ionizable atom in the parent microspecies:
   * [0] basic, [1] acidic
   *
   */
  public double[] getMicropKa(int parent, int specAtomInc, boolean isAltered) {
    double[] ret = { 0.0D, 0.0D };

    if (isAltered) {
      this.pkalc.setMolecule(getMicroSpecies(parent));
      this.pkalc.calcCharges();
    }

    if (this.ionizationState[specAtomInc] == 1) {
      ret[1] = Double.NaN;
      ret[0] = this.pkalc.getBasicpKa(this.ionizedAtoms[specAtomInc]);
    } else {
      ret[0] = Double.NaN;
      ret[1] = this.pkalc.getAcidicpKa(this.ionizedAtoms[specAtomInc]);

    }

    if (this.pkalc.deprotonation) {
      if (!Double.isNaN(ret[0])) {
        ret[0] = this.microK[specAtomInc];

        this.pkalc.deprotonation = false;
      }
    }
    if (this.pkalc.protonation) {
      if (!Double.isNaN(ret[1])) {
        ret[1] = this.microK[specAtomInc];

        this.pkalc.protonation = false;
      }
    }
    return ret;
  }

  /**
   * calculates the macroscopic pKa values
   */
  public void calcpKa(double ph) {
    this.macropKaAtoms = new int[this.mol.getAtomCount()];
    if (speciesDistribution) {
      double ln = Math.log(10.0D);
      boolean basic = false;
      boolean acidic = false;
      boolean undefined = false;

      double hconc = Math.pow(10.0D, -ph);
      int totalcharge = this.getSpeciesCharge(this.microSpecCount - 1)[0];

      // The fully ionized species' acid and base counts decide how species are grouped into macro
      // steps: mixed, all acidic, or otherwise.
      if (this.getSpeciesCharge(this.microSpecCount - 1)[0] > 0
          && this.getSpeciesCharge(this.microSpecCount - 1)[1] > 0) {
        basic = true;
      } else if (this.getSpeciesCharge(this.microSpecCount - 1)[0] == this.ionizableAtomCount) {
        acidic = true;
      } else {
        undefined = true;
      }
      int k = 1;
      for (int z = 0; z < this.ionizableAtomCount; z++) {
        double chachedeltaIon = 0.0D;
        double Ij = 0.0D;
        for (int specIndex = 0; specIndex < this.microSpecCount; specIndex++) {
          int[] microspechargenum = getSpeciesCharge(specIndex);
          if (basic) {
            if (microspechargenum[0] - microspechargenum[1] == totalcharge) {
              chachedeltaIon += this.msdist[specIndex];
            }
            if (microspechargenum[0] - microspechargenum[1] == totalcharge - 1) {
              Ij += this.msdist[specIndex];
            }
          } else if (acidic) {
            if (k == microspechargenum[0]) {
              chachedeltaIon += this.msdist[specIndex];
            } else if (microspechargenum[0] == k - 1) {
              Ij += this.msdist[specIndex];
            }
          } else if (undefined) {
            if (k == microspechargenum[1]) {
              Ij += this.msdist[specIndex];
            } else if (microspechargenum[1] == k - 1) {
              chachedeltaIon += this.msdist[specIndex];
            }
          }
        }
        // Macro pKa from the ratio of species summed on either side of step z: pKa = -log10([H+] *
        // sum_this / sum_previous).
        this.macropKa[z] = (-Math.log(hconc * chachedeltaIon / Ij) / ln);
        k++;
        totalcharge--;
      }

      assignAtom();
      int dim = this.mol.getAtomCount();
      double[] tempLog = new double[dim];

      for (int i = 0; i < dim; i++) {
        tempLog[i] = Double.NaN;
      }
      // Macro values are moved from step order to atom-index order; atoms without a step remain
      // NaN.
      for (int i = 0; i < this.ionizableAtomCount; i++) {
        tempLog[this.macropKaAtoms[i]] = this.macropKa[i];
        this.macropKa[i] = 0.0D;
      }
      for (int i = 0; i < dim; i++) {
        this.macropKa[i] = tempLog[i];
      }
      if (!this.mspHCalc) {
        // The cutoffs are applied only outside pH-profile mode; out-of-range values become NaN and
        // the atom's type goes to 0.
        for (int i = 1; i <= dim; i++) {
          if ((this.macropKa[(i - 1)] < this.BCUTOFF)
              && (this.macropKaType[(i - 1)] == 1)) {
            this.macropKa[(i - 1)] = Double.NaN;
            this.macropKaType[(i - 1)] = 0;
          }
          if ((this.macropKa[(i - 1)] > this.ACUTOFF)
              && (this.macropKaType[(i - 1)] == -1)) {
            this.macropKa[(i - 1)] = Double.NaN;
            this.macropKaType[(i - 1)] = 0;
          }
          if ((this.secondMacropKa[(i - 1)] < this.BCUTOFF)
              && (this.secondMacropKaType[(i - 1)] == 1)) {
            this.secondMacropKa[(i - 1)] = Double.NaN;
          }
          if ((this.secondMacropKa[(i - 1)] > this.ACUTOFF)
              && (this.secondMacropKaType[(i - 1)] == -1)) {
            this.secondMacropKa[(i - 1)] = Double.NaN;
          }
        }
      }
    }
  }

  /**
   * Counts the microscopic dissociation constants of the model
   */
  private int getMikroKCount() {
    int block = 1;
    int count = 0;
    for (int i = 0; i < this.ionizableAtomCount; i++) {
      if (i == 0) {
        block = 1;
      } else {
        // block is C(n, i), the number of species with i sites ionized, and each has n-i sites
        // left to ionize, giving the count of micro constants.
        block = block * (this.ionizableAtomCount + 1 - i) / i;
      }
      count += block * (this.ionizableAtomCount - i);
    }
    return count;
  }

  private void assignAtom() {
    int ok = 0;
    int index = 0;
    double[] deltaion = new double[this.ionizableAtomCount];
    boolean[] used = new boolean[this.ionizableAtomCount];
    for (int i = 0; i < this.ionizableAtomCount; i++) {
      used[i] = false;
    }

    if ((this.mspHCalc) || (this.symmetric)) {
      this.TO = new double[this.microSpecCount];
      if (this.symmetric) {
        setDegIndex();
      }
    }

    for (int i = 0; i < this.ionizableAtomCount; i++) {
      if (!Double.isNaN(this.macropKa[i])) {
        double pk = this.macropKa[i];
        recalcSpeciesOrder(pk);
        calcMsDistribution(pk);

        double min = 10000000000.0D;
        for (int j = 0; j < this.ionizableAtomCount; j++) {
          int atom = this.ionizedAtoms[j];
          int bit = (int) Math.pow(2.0D, j);
          for (int specIndex = 0; specIndex < this.microSpecCount; specIndex++) {
            if ((this.microSpec[specIndex] & bit) == bit) {
              if (this.symmetric) {
                deltaion[j] += this.TO[specIndex] * this.msdist[specIndex];
              } else {
                deltaion[j] += this.msdist[specIndex];
              }
            }
          }
          // 50 is the point where a site is half ionized; the unused site closest to it at this
          // macro pKa is assigned to the step.
          deltaion[j] = (50.0D - deltaion[j]);
          double temp = Math.abs(deltaion[j]);
          // When no unused site beats the current minimum, index keeps the previous value and that
          // site is marked again.
          if ((temp < min) && (!used[j])) {
            min = temp;
            this.macropKaAtoms[ok] = atom;
            index = j;
          }
          deltaion[j] = 0.0D;
        }
        used[index] = true;
        ok++;
      }
    }
  }

  private int getBitDiffPos(int spec1, int spec2) {
    int bit = 1;
    int bitpos = 1;
    int dist = 0;
    int ret = 0;

    for (int i = 0; i < this.maxIons; i++) {
      int s1 = (this.microSpec[spec1] & bit) == bit ? 1 : 0;
      int s2 = (this.microSpec[spec2] & bit) == bit ? 1 : 0;

      if (s1 != s2) {
        dist++;
        ret = bitpos;
      }
      bit *= 2;
      bitpos++;
    }
    // Returns the 1-based position of the differing bit only when the two species differ in
    // exactly one site, otherwise 0.
    if (dist != 1) {
      ret = 0;
    }
    return ret;
  }

  public int[] getSpeciesCharge(int parent) {
    int bit = 1;
    int[] speccharge = { 0, 0 };

    for (int z = 0; z < this.maxIons; z++) {
      if ((this.microSpec[parent] & bit) == bit) {
        if (this.ionizationState[z] == -1) {
          speccharge[0] += 1;
        } else if (this.ionizationState[z] == 1) {
          speccharge[1] += 1;
        }
      }
      bit *= 2;
    }
    return speccharge;
  }

  /**
   * returns the molecule of the specified microspecies. Must call
   * calcMicroSpecies() before
   *
   * @param parent the Id of the microspecies
   */
  public Molecule getMicroSpecies(int parent) {
    Molecule ret;
    if (!this.pkalc.criticalError) {
      ret = (Molecule) this.mol.clone();
      calcMsIonizationState(ret, this.microSpec[parent]);
    } else
      ret = (Molecule) this.mol.clone();
    return ret;
  }

  private Molecule calcMsIonizationState(Molecule mo, int value) {
    int bit = 1;
    for (int z = 0; z < this.maxIons; z++) {
      if ((value & bit) == bit) {
        if (this.ionizationState[z] == 1) {
          addHidrogen(this.ionizedAtoms[z], 1, mo);
        } else {
          removeHidrogen(this.ionizedAtoms[z], -1, mo);
        }
      }
      bit *= 2;
    }
    return mo;
  }

  private void addHidrogen(int atom, int charge, Molecule mo) {
    MolAtom solveatom = mo.getAtom(atom);
    // Carbon atoms are never protonated here.
    if (solveatom.getAtno() != 6) {
      solveatom.setImplicitHcount(solveatom.getImplicitHcount() + 1);
      solveatom.setCharge(charge);
    }
  }

  private void removeHidrogen(int atom, int charge, Molecule mo) {
    MolAtom msatom = mo.getAtom(atom);
    int k = msatom.getImplicitHcount();
    if (k != 0) {
      msatom.setImplicitHcount(k - 1);
    } else {
      // No hydrogen to remove: the error is flagged but the charge is still set.
      this.hValenceError = true;
    }
    msatom.setCharge(charge);
  }

  public int getMicroSpeciesCount() {
    if (this.pkalc.criticalError) {
      return 0;
    }
    return this.microSpecCount;
  }

  public int[] getIonizableAtoms() {
    return this.ionizedAtoms;
  }

  public int getIonizationDegreeCount(int parent) {
    int bit = 1;
    int value = this.microSpec[parent];
    int ret = 0;
    for (int i = 0; i < this.maxIons; i++) {
      ret += ((value & bit) == bit ? 1 : 0);
      bit *= 2;
    }
    return ret;
  }

  protected int getAromaticAzaErrorType() {
    int r = 0;
    if (this.aromaticAzaError) {
      if (this.notFixableAzaError) {
        r = 2;
      } else if (this.fixableAzaError) {
        r = 1;
      }
    }
    return r;
  }

  private void setTautomerFlag(boolean ret) {
    this.tautomerFlag = ret;
  }

  public boolean getTautomerFlag() {
    return this.tautomerFlag;
  }

  private void setCovalentHydrationFlag(boolean ret) {
    this.covHydFlag = ret;
  }

  public boolean getCovalentHydrationFlag() {
    return this.covHydFlag;
  }

  public boolean getAromaticAzaError() {
    return this.aromaticAzaError;
  }

  public void initMsCalculation() {
    this.aromaticAzaError = false;
    this.notFixableAzaError = false;
    this.fixableAzaError = false;
    this.saltExist = false;
    calcStartValues();
    if (this.pkalc.criticalError) {
      return;
    }
    setTautomerFlag(this.pkalc.tautomerization);
    setCovalentHydrationFlag(this.pkalc.covalentHydration);
  }

  private void calcStartValues() {
    this.ionOverflow = false;
    this.symmetric = false;

    this.ionizableAtomCount = 0;

    this.largeModelRecomended = false;

    if (!this.micropKaCalc) {
      neutralize(this.mol);
    }
    setSpecOrderFlag(false);
    this.pkalc = new pKa(this.mol);
    this.pkalc.calcCharges();

    if (this.pkalc.getHValenceError()) {
      this.hValenceError = true;
    }
    this.macropKa = new double[this.pkalc.MOLATOMS];
    this.macropKaType = new int[this.pkalc.MOLATOMS];
    this.microK = new double[this.pkalc.MOLATOMS];
    this.secondMacropKa = new double[this.pkalc.MOLATOMS];
    this.secondMacropKaType = new int[this.pkalc.MOLATOMS];
    for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
      this.macropKa[i] = Double.NaN;
      this.macropKaType[i] = 0;
      this.secondMacropKa[i] = Double.NaN;
      this.secondMacropKaType[i] = 0;
    }
    if (this.pkalc.criticalError) {
      return;
    }

    if (this.micropKaCalc) {
      if (this.isTautomerCalculation) {
        this.pkalc.setTautomerCalcFlag(true);
      }
      // The first pass seeds the pKa engine with start values and hydrogen-bond data, then the
      // sites are found again with those in effect.
      initMicropk0();
      setIonizedAtoms();
      this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
      this.pkalc.setHBondTable();
      initMicropk0();
      setIonizedAtoms();
      this.ionOverflow = false;

    } else {
      if (this.isTautomerCalculation) {
        this.pkalc.setTautomerCalcFlag(true);
      }
      initMicropk0();
      if ((this.ionizableAtomCount > this.maxIons) && (this.largeModelAllowed)) {
        this.ionizableAtomCount = 0;
        this.largeModelRecomended = true;
        return;
      } else {
        setIonizedAtoms();
      }
    }
    // Keeps the full count of ionizable atoms before setStrengthOrder trims it to maxIons.
    this.maxIonCounter = this.ionizableAtomCount;

    if (!this.micropKaCalc) {
      this.ionOverflow = (this.ionizableAtomCount > this.maxIons);
      if (this.ionOverflow) {
        setStrengthOrder(this.microK);

      }
      // One species per subset of sites; this and the int bit codes grow as 2^n, which is why the
      // count is capped at maxIons.
      this.microSpecCount = ((int) Math.pow(2.0D, this.ionizableAtomCount));

      this.microSpec = new int[this.microSpecCount];

      this.microSpecInfo = new int[this.ionizableAtomCount + 1][3];
      setStartAtomOrder(this.microK);

      this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
      this.pkalc.setHBondTable();

      CorrectSecMacpKa();
    }
    setlogPHBondCount();
  }

  private void initMicropk0() {
    this.ionizableAtomCount = 0;

    this.acidCount = 0;
    this.baseCount = 0;

    for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
      double PKa = this.pkalc.getAcidicpKa(i);
      double PKb = this.pkalc.getBasicpKa(i);

      boolean baseFlag = false;
      boolean acidFlag = false;

      // When only one pKa exists a single role is assigned; NaN fails both comparisons, so only a
      // real value can pass its cutoff.
      if ((Double.isNaN(PKb)) || (Double.isNaN(PKa))) {
        if (PKb > this.BCUTOFF) {
          baseFlag = true;
          this.baseCount += 1;
        } else if (PKa < this.ACUTOFF) {
          acidFlag = true;
          this.acidCount += 1;
        } else if (!Double.isNaN(PKb)) {
          baseFlag = false;
          this.pkalc.pkaBasicType[i][0] = -1;
        } else if (!Double.isNaN(PKa)) {
          acidFlag = false;
          this.pkalc.pkaAcidType[i][0] = -1;
        }
      } else if (2.0D * this.majpH - (PKa + PKb) > 0.0D) {
        if (PKa < this.ACUTOFF) {
          acidFlag = true;
          this.acidCount += 1;
          this.secondMacropKa[i] = PKb;
          this.secondMacropKaType[i] = 1;
          this.baseCount += 1;
        } else if (PKb > this.BCUTOFF) {
          baseFlag = true;
          this.baseCount += 1;
          this.secondMacropKa[i] = PKa;
          this.secondMacropKaType[i] = -1;
          this.acidCount += 1;
        }
      } else {
        if (PKb > this.BCUTOFF) {
          baseFlag = true;
          this.baseCount += 1;
          this.secondMacropKa[i] = PKa;
          this.secondMacropKaType[i] = -1;
          this.acidCount += 1;
        } else if (PKa < this.ACUTOFF) {
          acidFlag = true;
          this.acidCount += 1;
          this.secondMacropKa[i] = PKb;
          this.secondMacropKaType[i] = 1;
          this.baseCount += 1;
        }
      }

      if (acidFlag) {
        if (this.micropKaCalc) {
          this.macropKa[i] = PKa;
        }
        this.macropKaType[i] = -1;
        this.microK[this.ionizableAtomCount] = PKa;

        this.ionizableAtomCount += 1;
      } else if (baseFlag) {
        if (this.micropKaCalc) {
          this.macropKa[i] = PKb;
        }
        this.macropKaType[i] = 1;
        this.microK[this.ionizableAtomCount] = PKb;

        this.ionizableAtomCount += 1;
      }
    }
  }


  private void setIonizedAtoms() {
    ionizedAtoms = new int[this.ionizableAtomCount];
    ionizationState = new int[this.ionizableAtomCount];
    if (this.ionizableAtomCount == 0) {
      return;
    }
    int ok = 0;
    for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
      if (this.macropKaType[i] == -1) {
        this.ionizedAtoms[ok] = i;
        this.ionizationState[ok] = -1;
        ok++;
      } else if (this.macropKaType[i] == 1) {
        this.ionizedAtoms[ok] = i;
        this.ionizationState[ok] = 1;
        ok++;
      }
    }
  }

  private void setlogPHBondCount() {
    this.logPHBondCounter = this.pkalc.getlogPHBondCount();
  }

  protected void setSaltFlag(boolean flag) {
    this.saltEffect = flag;
  }

  protected boolean isSaltExist() {
    return this.saltExist;
  }

  /**
   * A matching acid site is turned into its salt form in this.mol and excluded from acid handling
   * by type -1.
   */
  private boolean isSaltType(int pk) {
    boolean ret = false;
    if (((this.pkalc.pkaAcidType[pk][5] == 1)
        && ((this.pkalc.pkaAcidType[pk][0] == 12) || (this.pkalc.pkaAcidType[pk][0] == 5)))) {
      this.pkalc.pkaAcidType[pk][0] = -1;
      MolAtom msatom = this.mol.getAtom(pk);
      int k = msatom.getImplicitHcount();
      if (k != 0) {
        msatom.setImplicitHcount(k - 1);
        msatom.setCharge(-1);
        this.saltExist = true;
        ret = true;
      } else {
        this.hValenceError = true;
      }
    }
    return ret;
  }

  private void CorrectSecMacpKa() {
    for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
      this.secondMacropKa[i] += this.pkalc.cyanoInc[i];
    }
  }

  public int getlogPHBondCount() {
    return this.logPHBondCounter;
  }

  /**
   * Search assumes the atom is ionizable; an atom not in the list runs past the end of the array.
   */
  protected double getMicropKa(int AtomIndex) {
    int i = 0;
    while (this.ionizedAtoms[i] != AtomIndex)
      i++;
    return this.microK[i];
  }

  private void setStartAtomOrder(double[] k) {
    int[] atnums = new int[this.ionizableAtomCount];

    for (int r = 1; r < this.ionizableAtomCount; r++) {
      for (int i = 0; i < this.ionizableAtomCount - r; i++) {
        boolean order = false;
        // Equal pKa values within 1e-8 mark the molecule as symmetric; ties are broken by the
        // atom-sphere value, and setDegIndex later merges matching species.
        if (Math.abs(k[i] - k[(i + 1)]) < 1.0E-8D) {
          order = (this.pkalc.setAtomSphere(this.ionizedAtoms[i], 1, 1.0D) < this.pkalc
              .setAtomSphere(this.ionizedAtoms[(i + 1)], 1, 1.0D));
          this.symmetric = true;
        } else if (k[i] > k[(i + 1)]) {
          order = true;
        }
        if (order) {
          int tempmsatom = this.ionizedAtoms[i];

          this.ionizedAtoms[i] = this.ionizedAtoms[(i + 1)];
          this.ionizedAtoms[(i + 1)] = tempmsatom;
          int temp = this.ionizationState[i];
          this.ionizationState[i] = this.ionizationState[(i + 1)];
          this.ionizationState[(i + 1)] = temp;
          double temppK = k[i];

          k[i] = k[(i + 1)];
          k[(i + 1)] = temppK;
        }
      }
    }
  }

  private void setStrengthOrder(double[] k) {
    boolean order = false;
    for (int r = 1; r < this.ionizableAtomCount; r++) {
      for (int i = 0; i < this.ionizableAtomCount - r; i++) {
        // Encodes the pair of states: 115 both basic, 105 basic then acidic, 95 acidic then basic,
        // 85 both acidic.
        int state = this.ionizationState[i] * 10 + this.ionizationState[(i + 1)]
            * 5 + 100;
        switch (state) {
        case 115:
          order = k[i] < k[(i + 1)];
          break;
        case 105:
          // With mixed sites the pair is ordered by whether the sum of their pKa values is below
          // 14.8.
          order = 14.8D - (k[i] + k[(i + 1)]) > 0.0D;
          break;
        case 95:
          order = 14.8D - (k[i] + k[(i + 1)]) < 0.0D;
          break;
        case 85:
          order = k[i] > k[(i + 1)];
        }
        if (order) {
          order = false;
          int tempmsatom = this.ionizedAtoms[i];

          this.ionizedAtoms[i] = this.ionizedAtoms[(i + 1)];
          this.ionizedAtoms[(i + 1)] = tempmsatom;
          int temp = this.ionizationState[i];
          this.ionizationState[i] = this.ionizationState[(i + 1)];
          this.ionizationState[(i + 1)] = temp;
          double temppK = k[i];

          k[i] = k[(i + 1)];
          k[(i + 1)] = temppK;
        }
      }
    }
    // After ordering only the first maxIons sites are kept; the rest are dropped from the model.
    this.ionizableAtomCount = this.maxIons;
  }

  public int getBasicAtomCount() {
    return this.baseCount;
  }

  public int getAcidicAtomCount() {
    return this.acidCount;
  }

  /**
   * Neutralizes the molecule. This method do not create tautomers, only
   * convert the ionized to neutral form
   *
   * @param molecule Molecule object
   */
  public void neutralize(Molecule molecule) {
    int dim = molecule.getAtomCount();
    for (int i = 0; i < dim; i++) {
      MolAtom atom = molecule.getAtom(i);
      double charge = atom.getCharge();
      int atno = atom.getAtno();
      // Charged O, N, S and P, and negative carbon, are returned to neutral by adding or removing
      // one hydrogen; a cation with no hydrogen keeps its charge.
      if (((atno == 8) || (atno == 7) || (atno == 16) || (atno == 15) || ((atno == 6) && (charge == -1.0D)))
          && (charge != 0.0D)) {
        int k = atom.getImplicitHcount();
        if (charge < 0.0D) {
          atom.setImplicitHcount(k + 1);
          atom.setCharge(0);
        } else if (k > 0) {
          atom.setImplicitHcount(k - 1);
          atom.setCharge(0);
        }
      }
    }
  }

  /**
   * Returns the first species containing all bits of the mask; 0 if none.
   */
  public int getMsIndex(int bit) {
    for (int i = 0; i < this.microSpecCount; i++) {
      if ((this.microSpec[i] & bit) == bit) {
        return i;
      }
    }
    return 0;
  }

  public double calcSpeciesRatio(int spec, double pH, boolean isAltered) {
    double[] dpK = { 0.0D, 0.0D };
    double in = Math.pow(10.0D, -pH);

    int newBit = 1;
    int oldSpec = 0;
    int index = 0;
    int changePos = 0;
    for (int i = 0; i < this.maxIons; i++) {
      if ((this.microSpec[spec] & newBit) == newBit) {
        oldSpec = index;
        index |= newBit;
        changePos = i;
      }
      newBit *= 2;
    }

    int parent = getMsIndex(oldSpec);

    // A species' ratio is chained from its parent (the same species with its highest set bit
    // cleared): species 0 contributes 1, otherwise the parent's ratio already computed.
    double dum = parent == 0 ? 1.0D : this.msdist[(parent - 1)];

    double[] logpk = getMicropKa(parent, changePos, isAltered);
    if (!Double.isNaN(logpk[0])) {
      this.logDInfok[(spec - 1)] = logpk[0];
      this.logDInfoms[(spec - 1)] = parent;
      // For a basic site the ratio is 10^-pK / [H+]; for example pK 9 at pH 7 gives 10^-9 / 10^-7
      // = 0.01.
      dum *= Math.pow(10.0D, -logpk[0]) / in;
    } else if (!Double.isNaN(logpk[1])) {
      // Acidic micro pKa values are stored offset by -10000 so one array can hold both kinds;
      // recalcSpeciesOrder tells them apart by the -9000 threshold and removes the offset.
      this.logDInfok[(spec - 1)] = (logpk[1] - 10000.0D);
      this.logDInfoms[(spec - 1)] = parent;
      // For an acidic site the ratio is [H+] / 10^-pK, the inverse form.
      dum *= in / Math.pow(10.0D, -logpk[1]);
    }
    return dum;
  }

  private void setSpecOrderFlag(boolean flag) {
    this.speciesDistribution = flag;
  }

  public void calcSpeciesOrder(double pH) {
    this.msOrd = new int[this.microSpecCount];
    this.msdist = new double[this.microSpecCount];
    this.logDInfok = new double[this.microSpecCount];
    this.logDInfoms = new int[this.microSpecCount];
    for (int i = 0; i < this.microSpecCount; i++) {
      this.msOrd[i] = i;
    }
    int currok = 0;
    int parent = 0;
    int[] parentInfo = { 0, 0, 0 };

    currok = 1;
    int[] info = getMsInfo(currok);
    int l = info[2] - info[1] + 1;
    int bpos = 0;
    int local_atomCount = this.ionizableAtomCount;
    int alpha = local_atomCount;
    int beta = local_atomCount;
    boolean level = true;

    for (int o = 1; o < this.microSpecCount; o++) {
      // A new ionization degree starts here; counters reset for the species with one more ionized
      // site.
      if ((l == 0)) {
        level = true;

        currok++;
        info = getMsInfo(currok);
        l = info[2] - info[1] + 1;
        local_atomCount--;
        alpha = local_atomCount;
        beta = local_atomCount;
        bpos = 0;

      } else if (bpos == alpha) {
        level = true;
        alpha--;
        bpos = 0;
        if ((l != 0) & (alpha == 0)) {
          alpha = --beta;
          if (alpha <= 0) {
            alpha = 1;
          }
        }
      }

      // Species o is only rebuilt and its charges recalculated (level true) at the start of a
      // block; otherwise the previous pKa state is reused.
      this.msdist[(o - 1)] = calcSpeciesRatio(o, pH, level);

      level = false;
      l--;

      bpos++;
    }
    for (int i = 0; i < this.microSpecCount - 1; i++) {
      if (this.msdist[i] < 1.0D) {
        changeMsRatioOrder(0, i + 1);
      }
    }
    for (int i = 0; i < this.microSpecCount - 1; i++) {
      for (int j = i + 1; j < this.microSpecCount - 1; j++) {
        // Pairwise reorders by ratio so that msOrd[0] ends up at the most abundant species;
        // indices are offset by one because msdist[i] describes species i+1.
        if (this.msdist[j] / this.msdist[i] < 1.0D) {
          changeMsRatioOrder(i + 1, j + 1);
        }
      }
    }
    setSpecOrderFlag(true);
  }

  public void recalcSpeciesOrder(double pH) {
    for (int i = 0; i < this.microSpecCount; i++) {
      this.msOrd[i] = i;
    }

    for (int i = 0; i < this.microSpecCount; i++) {
      this.msdist[i] = 0.0D;
    }
    double in = Math.pow(10.0D, -pH);

    for (int i = 1; i < this.microSpecCount; i++) {
      int parent = this.logDInfoms[(i - 1)];
      double dum = parent == 0 ? 1.0D : this.msdist[(parent - 1)];
      double logk = this.logDInfok[(i - 1)];
      // Values above -9000 are basic micro pKa values; lower ones carry the -10000 acidic offset
      // set in calcSpeciesRatio.
      if (logk > -9000.0D) {
        dum *= Math.pow(10.0D, -logk) / in;
      } else {
        dum *= in / Math.pow(10.0D, -(logk + 10000.0D));
      }
      this.msdist[(i - 1)] = dum;
    }

    for (int i = 0; i < this.microSpecCount - 1; i++) {
      if (this.msdist[i] < 1.0D) {
        changeMsRatioOrder(0, i + 1);
      }
    }
    for (int i = 0; i < this.microSpecCount - 1; i++) {
      for (int j = i + 1; j < this.microSpecCount - 1; j++) {
        if (this.msdist[j] / this.msdist[i] < 1.0D) {
          changeMsRatioOrder(i + 1, j + 1);
        }
      }
    }
  }

  private void changeMsRatioOrder(int parent, int af) {
    int afInd = 0;
    while (this.msOrd[afInd] != parent)
      afInd++;
    int pInd = 0;
    while (this.msOrd[pInd] != af)
      pInd++;
    // Only acts when af currently sits after parent; otherwise the order is left as it is.
    if (pInd - afInd > 1) {
      int index = this.msOrd[pInd];
      // Moves the entry at pInd down to afInd and shifts the entries between them up by one.
      for (int i = 0; pInd - i > afInd; i++) {
        this.msOrd[(pInd - i)] = this.msOrd[(pInd - i - 1)];
      }
      this.msOrd[afInd] = index;
    } else if (pInd > afInd) {
      int dum = this.msOrd[afInd];

      this.msOrd[afInd] = this.msOrd[pInd];
      this.msOrd[pInd] = dum;
    }
  }

  public Molecule getSortedMicroSpecies(int pos) {
    Molecule ret = null;
    if (this.microSpecCount == 1) {
      ret = getMicroSpecies(0);
    } else {
      ret = getMicroSpecies(this.msOrd[pos]);
    }
    return ret;
  }

  public double[] calcMsDistribution(double pH) {
    if (this.ionizableAtomCount != 0) {
      if (!this.speciesDistribution) {
        calcSpeciesOrder(pH);
      }
      double[] ratio = new double[this.microSpecCount];

      // Ratios are anchored to a large value on the top-ranked species and then normalised to
      // percentages, so the anchor cancels out; scaling it by the species count keeps the divided
      // ratios away from underflow.
      ratio[this.msOrd[0]] = (1000000.0D * this.microSpecCount);

      int d = this.msOrd[0] - 1 < 0 ? 0 : this.msOrd[0] - 1;

      for (int i = 1; i < this.microSpecCount; i++) {
        int y = this.msOrd[i] - 1 < 0 ? 0 : this.msOrd[i] - 1;
        double o = 0.0D;

        if (this.msOrd[i] == 0) {
          // When species 0 (no sites ionized) is not the top-ranked one, its ratio is the
          // reciprocal of the top species' ratio against the fully neutral form.
          o = 1.0D / this.msdist[d];
        } else {
          if (this.msOrd[0] - 1 < 0) {
            o = this.msdist[y];
          } else {
            // msdist holds ratios relative to species 0 before this loop, so dividing two of them
            // gives the ratio between the two species.
            o = this.msdist[y] / this.msdist[d];
          }
        }
        ratio[this.msOrd[i]] = (ratio[this.msOrd[0]] / o);
      }
      double sum = 0.0D;

      for (int i = 0; i < this.microSpecCount; i++) {
        sum += ratio[i];
      }
      for (int i = 0; i < this.microSpecCount; i++) {
        // After this loop msdist holds percentages summing to 100, no longer ratios against
        // species 0; recalcSpeciesOrder must run again before any ratio-based use.
        this.msdist[i] = (100.0D * ratio[i] / sum);
      }
    }
    return this.msdist;
  }

  public double getSortedMsDistribution(int pos) {
    double ret = 0.0D;
    if (this.microSpecCount == 1) {
      ret = 100.0D;
    } else {
      ret = this.msdist[this.msOrd[pos]];
    }
    return ret;
  }

  public Molecule getMainMicroSpecies() {
    Molecule ret = null;
    if (this.speciesDistribution) {
      ret = getMicroSpecies(this.msOrd[0]);
    } else if (this.ionizableAtomCount == 0) {
      ret = getMicroSpecies(0);
    }
    return ret;
  }

  public Molecule getMajorMicroSpecies(double pHval, Molecule mol) {
    this.majpH = pHval;
    Molecule ret = null;

    if (this.speciesDistribution) {
      if (getIonizableAtomCount() != 0) {
        recalcSpeciesOrder(pHval);
        calcMsDistribution(pHval);
        ret = getMicroSpecies(this.msOrd[0]);
      } else {
        ret = getMicroSpecies(0);
      }
      setSpecOrderFlag(false);
    } else if (!this.speciesDistribution) {
      setMolecule(mol);
      calcMicroSpecies();
      if (getIonizableAtomCount() != 0) {
        calcMsDistribution(pHval);
        ret = getMicroSpecies(this.msOrd[0]);
      } else {
        if (this.pkalc.criticalError) {
          return mol;
        }
        ret = getMicroSpecies(0);
      }
      setSpecOrderFlag(false);
    }
    return ret;
  }

  public int getSortedMsIndex(int pos) {
    int ret = 0;
    if (this.microSpecCount == 1) {
      ret = 0;
    } else {
      ret = this.msOrd[pos];
    }
    return ret;
  }

  public void calculatepKa(Molecule mol, double pH) {
    setMolecule(mol);
    calculatepKa(pH);
  }

  public void calculatepKa() {
    calculatepKa(1.0D);
  }

  public void calculatepKa(double pH) {
    if (this.mspHCalc) {
      setpH();
      setMspH(false);
    }
    if (!this.micropKaCalc) {
      calcMicroSpecies();
      if (this.ionizableAtomCount != 0) {
        calcMsDistribution(pH);
        calcpKa(pH);
      }
    } else {
      initMsCalculation();
    }
  }

  public boolean getCriticalErrorFlag() {
    return this.pkalc.criticalError;
  }

  // pHlogD-pH calculation
  public void setMspHCalc(boolean flag) {
    this.mspHCalc = flag;
  }

  public void setMspH(boolean flag) {
    this.mspHAvailable = flag;
  }

  public double[] getMspH(int dist) {
    int io = getIonizableAtomCount();
    if (!this.mspHAvailable) {
      this.pHMsDist = new double[this.microSpecCount][this.pHStepCount + 1];
      if (this.mspHCalc & this.speciesDistribution) {
        if (this.symmetric) {
          setDegIndex();
        }
        for (int o = 0; o <= this.pHStepCount; o++) {

          recalcSpeciesOrder(this.pHPoints[o]);
          calcMsDistribution(this.pHPoints[o]);

          for (int column = 0; column < this.microSpecCount; column++) {
            if (this.symmetric) {
              this.pHMsDist[column][o] = (this.TO[column] * this.msdist[column]);
            } else {
              this.pHMsDist[column][o] = this.msdist[column];
            }
          }
        }
        setMspH(true);
      }
    }
    // With no ionizable atoms the single species is 100 % at every pH.
    if (io == 0) {
      for (int o = 0; o <= this.pHStepCount; o++) {
        this.pHMsDist[0][o] = 100.0D;
      }
    }

    return this.pHMsDist[dist];
  }

  public double[] getMspH(double pH) {
    double[] m = new double[this.microSpecCount];

    if (this.symmetric) {
      setDegIndex();
    }
    recalcSpeciesOrder(pH);
    calcMsDistribution(pH);

    for (int i = 0; i < this.microSpecCount; i++) {
      if (this.symmetric) {
        m[i] = (this.TO[i] * this.msdist[i]);
      } else {
        m[i] = this.msdist[i];
      }
    }
    return m;
  }

  private void setDegIndex() {
    for (int i = 1; i < this.microSpecCount; i++) {
      this.TO[i] = this.msdist[i];
    }
    int block = 1;
    int startat = 1;
    for (int m = 1; m < this.ionizableAtomCount; m++) {
      block = block * (this.ionizableAtomCount + 1 - m) / m;
      for (int i = 0; i < block; i++) {
        int i1 = i + startat;
        int si = 1;
        for (int j = i + 1; j < block; j++) {
          int i2 = j + startat;
          // Species of the same degree whose abundances agree within TOLERANCE are merged: the
          // first gets the number of copies and the rest get 0.
          if (((this.TO[i1] > this.TOLERANCE) & (this.TO[i2] > this.TOLERANCE))
              | (Math.abs(this.TO[i1] - this.TO[i2]) == 0.0D)) {
            if (((Math.abs(this.TO[i1] - this.TO[i2]) < this.TOLERANCE) & ((this.TO[i1] > 0.0D) & (this.TO[i2] > 0.0D))) == true) {
              this.TO[i2] = -1.0D;
              si++;
            }
          }
        }
        if (this.TO[i1] != -1.0D) {
          this.TO[i1] = si;
        } else {
          this.TO[i1] = 0.0D;
        }
      }
      startat += block;
    }
    // The unionized and fully ionized species are each unique, so their weight is 1.
    this.TO[0] = 1.0D;
    this.TO[(this.microSpecCount - 1)] = 1.0D;
  }

  /**
   * Caluclate macroscopic ionization profile and calcuales the isoelectrical
   * point (pI). Requires pHMs data. When a value changed in the calculation (e.g
   * maxion), it is needed to run getMspH() method first then calculate pI.
   *
   */
  public double calcpI() {
    // Without a prior getMspH run the profile is absent and the last pI (NaN by default) is
    // returned unchanged.
    if (this.mspHAvailable) {

      int[] spechargenum = getSpeciesCharge(this.microSpecCount - 1);
      this.pI = Double.NaN;

      boolean init_pI = false;

      this.pHCharge = new double[this.pHStepCount + 1];
      int[] sorted_state = new int[this.pHStepCount + 1];

      for (int i = 0; i <= this.pHStepCount; i++) {
        sorted_state[i] = i;
      }

      for (int row = 0; row <= this.pHStepCount; row++) {
        double charge = 0.0D;
        for (int col = 0; col < this.microSpecCount; col++) {
          spechargenum = getSpeciesCharge(col);
          // Net charge of a species is basic sites minus acidic sites, weighted by its percentage
          // at this pH row.
          charge += (spechargenum[1] - spechargenum[0]) * this.pHMsDist[col][row]
              / 100.0D;
        }
        this.pHCharge[row] = charge;
      }

      for (int row = 0; row <= this.pHStepCount - 1; row++) {
        for (int i = row + 1; i <= this.pHStepCount; i++) {
          if (Math.abs(this.pHCharge[row]) < Math.abs(this.pHCharge[i])) {
            double buf = this.pHCharge[row];
            this.pHCharge[row] = this.pHCharge[i];
            this.pHCharge[i] = buf;

            int buf_state = sorted_state[row];
            sorted_state[row] = sorted_state[i];
            sorted_state[i] = buf_state;
          }
        }
      }
      // Rows were sorted by descending absolute net charge, so the last slot holds the pH step
      // whose net charge is closest to zero; that pH is reported as pI.
      this.pI = this.pHPoints[sorted_state[this.pHStepCount]];

    }
    return this.pI;
  }

  /**
   * Exports the macroscopic ionization profile
   *
   * @return a double containing charge values calculated at several pH values
   */
  public double[] getMacroChargeDist() {
    return this.pHCharge;
  }

  /**
   * Gets the corresponding molecule for the specified index to the column of
   * pHMs data string.
   *
   * @return the molecule
   */
  public Molecule getMspHMolecule(int dist) {
    return getMicroSpecies(dist);
  }

  /**
   * Gets the calculated pH values for building pH versus MS ratio curves
   *
   * @return pH vector
   */
  public double[] getpH() {
    return this.pHPoints;
  }

  /**
   * sets the pHPoints array with pH values by calculating Lower-Upper pH with step
   * size. The value pHstepCount defines the dimension of the arrays.
   */
  private void setpH() {
    // Number of steps rounded; with the defaults 0 to 14 by 1 this gives 14 steps and 15 points.
    this.pHStepCount = ((int) Math.round((this.pHUpper - this.pHLower)
        / this.pHStepSize));

    this.pHPoints = new double[this.pHStepCount + 1];

    for (int i = 0; i <= this.pHStepCount; i++) {
      this.pHPoints[i] = (this.pHLower + i * this.pHStepSize);
    }
  }

  /**
   * Sets the the lower limit of the pH to be calucated in the LogD Vs. pH
   * calculation; default: 0.0
   */
  public void setpHL(double lower) {
    this.pHLower = lower;
  }

  /**
   * Sets the the upper limit of the pH to be calucated in the LogD Vs. pH
   * calculation; default: 14.0
   */
  public void setpHU(double upper) {
    this.pHUpper = upper;
  }

  /**
   * Sets the the step size of the pH to be calucated in the LogD Vs. pH
   * calculation; default: 1.0
   */
  public void setpHS(double step) {
    this.pHStepSize = step;
  }

  public int[] getSpecialGroups() {
    return this.pkalc.carboxy;
  }
}
