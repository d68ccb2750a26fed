/*
 * Runs a Hückel molecular-orbital calculation over a chosen set of delocalised atoms of a Molecule
 * and exposes orbital energies, coefficients, pi charge densities, total charges and pi energy
 * through getters. setHMOVariables must run before calcHMO, because it copies the atom flags and
 * the neighbour and bond tables. Bond types are looked up through the Molecule passed to the
 * constructor or setMolecule, so that must be set too. calcHMO numbers the listed atoms from 1 and
 * gives each a core charge and a pi-electron count. It fills a 1-based matrix with Coulomb and
 * resonance increments, chosen by element, charge, neighbour count and the carboxy, aza and
 * hyperconjugation codes, and diagonalises it in place. The eigenpairs are sorted by descending
 * value and filled with electrons from the top, and the occupations give the charges, orbital
 * labels and pi energy.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HMO {

    /**
     * Hold the four values passed to setP1P2P3P4, in argument order.
     */
    private double P1;
    private double P2;
    private double P3;
    private double P4;
    /**
     * Square matrix of size maxDelocLength + 1 with row and column 0 unused; transformMatrix and
     * eig2 overwrite it in place, so after calcHMO its columns 1..n are eigenvectors, reordered by
     * sortEig to match real.
     */
    private double[][] matrix;
    /**
     * Zero-based copy of matrix without slot 0: row r is the atom whose map value is r + 1, column
     * c is the orbital at EigenValue[c].
     */
    public double[][] EigenVector;
    /**
     * real holds 1-based eigenvalues with the 0.1 diagonal shift removed, sorted descending;
     * EigenValue is its zero-based copy.
     */
    private double real[], EigenValue[];
    /**
     * hyperC, carboxy and azaA are per-molecule-atom copies made by setHMOVariables; electrons is
     * indexed by map value and holds the pi electrons each atom contributes.
     */
    private int[] hyperC, carboxy, azaA, electrons;
    /**
     * pic is the 1-based working charge array of calcPiCharge; piCdens and qh are indexed by
     * molecule atom and hold NaN for atoms outside the system.
     */
    private double[] qh, pic, piCdens;
    /**
     * Core charge per map value, added to the negative pi population to give the total charge.
     */
    private int[] sigmaC;
    /**
     * Molecule atom index to 1-based matrix index; 0 means the atom is not in the delocalised
     * system.
     */
    public int[] map;
    /**
     * Diagonal of the tridiagonal form; after eig2 it holds the eigenvalues still including the
     * +0.1 shift.
     */
    private double diagonal[];
    /**
     * Off-diagonal of the tridiagonal form: transformMatrix stores the coupling of i-1 and i in
     * slot i, and eig2 shifts it down one slot before iterating.
     */
    private double offDiagonal[];
    /**
     * Label per 1-based orbital taken from HOMO..ANTIBONDING; calcPiCharge sets a label for every
     * index from 1 to n.
     */
    public int[] orbType;
    /**
     * Electrons placed in each 1-based orbital: 0, 1 or 2.
     */
    private int[] moe;
    /**
     * Total pi electrons of the last calcPiCharge run, including eCorrection.
     */
    int ne = 0;
    /**
     * Set when a degenerate pair shares the last two electrons one each.
     */
    boolean radical = false;
    protected Molecule mol;
    public double piEnergy;

    private boolean simpleHMO = true;
    /**
     * False when fewer than two atoms are mapped; calcHMO then computes nothing and the result
     * fields keep earlier values.
     */
    protected boolean calcStatus = true;
    /**
     * 1 selects the CDens increment tables; any other value selects the ENu tables.
     */
    private int ParamSet = 1;
    private MolAtom[] atomArray;
    /**
     * Added to the summed electron count of each calculation.
     */
    private int eCorrection = 0;
    /**
     * Atom indices forming the delocalised system; their order here does not affect numbering,
     * because map values follow molecule order.
     */
    private int[] sa;
    /**
     * cHtab[i] lists neighbour indices of atom i, and an index of MOLATOMS or more reads as "H"
     * through getSymbol. bHtab[i][j] is the bond index passed to mol.getBond, and an entry of -2
     * counts as a single bond in getBondingElectrons.
     */
    private int[][] bHtab, cHtab;
    /**
     * Sets the matrix size; the number of mapped atoms must not exceed it or initCalc indexes past
     * the matrix.
     */
    private int maxDelocLength;
    private int MOLATOMS;

    /**
     * Label values written into orbType and tested by printResult and getHOMOLevel.
     */
    public final int HOMO = 1;
    public final int LUMO = 2;
    public final int BONDING = 3;
    public final int NONBONDING = 4;
    public final int ANTIBONDING = 5;

    /**
     * Codes compared against carboxy entries by the increment and core-charge methods.
     */
    private final int RNO = 1200;
    private final int ARNO2 = 1300;
    private final int CONH2 = 200;
    private final int NO2 = 100;
    private final int RNHSO2 = 800;
    private final int CARBOXYL = 300;
    private final int CYANO = 400;

    /**
     * Parameters read only on the ENu and ParamSet == 2 paths: resonance for bond increments and
     * coulomb for atom increments.
     */
    final double resonance[] = {1.8, 1.2, 0.9, 1.0, 1.6, 0.9};
    final double coulomb[] = {1.6, 1.5, 1.8, 0.7, 1.0};

    /**
     * public HMO() - a new HMO calculation object is created
     */
    public HMO() {

    }

    /**
     * public HMO(Molecule mol) - a new HMO calculation object is created
     * for the mol Molecule
     *
     * @param mol the molecule
     */
    public HMO(Molecule mol) {
        this.mol = mol;
    }

    /**
     * public void setMolecule(Molecule mol) - the Molecule for the HMO
     * calculation is set
     *
     * @param mol the molecule
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Reduces the 1-based matrix a (index 0 unused) to tridiagonal form by Householder
     * reflections, returning the diagonal in d and the couplings in e. It then overwrites a with
     * the accumulated orthogonal transformation, so eig2 can rotate it into eigenvectors of the
     * original matrix. Input is read only from the diagonal and the entries below it.
     */
    private void transformMatrix(double[][] a, double[] d, double[] e) {
        int n = a[0].length - 1;
        int l;
        double f, g, h, hh, scale;

        // Rows are processed from the last up to 2, each reflection zeroing row i left of its
        // subdiagonal element.
        for (int i = n; i >= 2; i--) {
            l = i - 1;
            h = scale = 0.0;
            // Row 2 has only one element left of the diagonal, so nothing needs reducing and the
            // coupling is copied directly.
            if (l > 1) {
                for (int k = 1; k <= l; k++) {
                    scale += Math.abs(a[i][k]);
                }
                // A row already zero left of the diagonal needs no reflection; h stays 0, which
                // later marks that row as untransformed.
                if (scale == 0.0) {
                    e[i] = a[i][l];
                } else {
                    // Scaling by the row's absolute sum keeps the squared sum h from overflowing
                    // or underflowing.
                    for (int k = 1; k <= l; k++) {
                        a[i][k] /= scale;
                        h += a[i][k] * a[i][k];
                    }
                    f = a[i][l];
                    // g takes the sign opposite to f so that f - g adds magnitudes instead of
                    // cancelling.
                    g = ((f >= 0.0) ? -Math.sqrt(h) : Math.sqrt(h));
                    e[i] = scale * g;
                    h -= f * g;
                    a[i][l] = f - g;
                    f = 0.0;
                    for (int j = 1; j <= l; j++) {
                        a[j][i] = a[i][j] / h;
                        g = 0.0;
                        for (int k = 1; k <= j; k++) {
                            g += a[j][k] * a[i][k];
                        }
                        for (int k = j + 1; k <= l; k++) {
                            g += a[k][j] * a[i][k];
                        }
                        e[j] = g / h;
                        f += e[j] * a[i][j];
                    }
                    // hk = f / 2h turns the vector p in e into q = p - hk·u, used for the rank-two
                    // update of the remaining lower block.
                    double hk = f / (h + h);
                    double fj, gj;
                    for (int j = 1; j <= l; j++) {
                        fj = a[i][j];
                        gj = e[j] - hk * fj;
                        e[j] = gj;
                        for (int k = 1; k <= j; k++) {
                            a[j][k] -= (fj * e[k] + gj * a[i][k]);
                        }

                    }
                }
            } else {
                e[i] = a[i][l];
            }
            // d[i] keeps h only as a flag for the accumulation loop, which skips rows whose h is
            // 0.
            d[i] = h;
        }
        d[1] = 0.0;
        e[1] = 0.0;

        // Builds the product of the reflections in a, going forward so each row's reflection is
        // applied to the block already accumulated.
        for (int i = 1; i <= n; i++) {
            l = i - 1;
            if (d[i] != 0.0) {
                for (int j = 1; j <= l; j++) {
                    double s = 0.0;
                    for (int k = 1; k <= l; k++) {
                        s += a[i][k] * a[k][j];
                    }
                    for (int k = 1; k <= l; k++) {
                        a[k][j] -= s * a[k][i];
                    }
                }
            }
            // The final diagonal element is read before the row and column are reset to identity.
            d[i] = a[i][i];
            a[i][i] = 1.0;
            for (int j = 1; j <= l; j++) {
                a[i][j] = 0.0;
                a[j][i] = 0.0;
            }
        }
    }

    /**
     * public void setRequiredParameterType(int paramSet) -
     * the desired parameter type is set.
     *
     * @param paramSet the parameter set, either 1 or 2
     */
    public void setRequiredParameterType(int paramSet) {
        // Any value other than 1 selects the ENu tables and the ParamSet == 2 branches.
        ParamSet = paramSet;
    }

    /**
     * public void setHMOCalcType(boolean simpleHMO) -
     * indicates what type is the desired parameter type is set.
     *
     * @param simpleHMO the type is either set to true (simple HMO method)
     *                  or false (extended HMO method)
     */
    public void setHMOCalcType(boolean simpleHMO) {
        this.simpleHMO = simpleHMO;
    }

    /**
     * public void setHMOVariables(int atomCount, Molecule molecule, int[] sphereAtoms,
     * int maxDelocLength, int[] hyperCarbon, int[] carboxyl, int[] azaAtoms) -
     * the necesarry molecule properties are set
     *
     * @param atomCount      the number of the atoms in the molecule
     * @param molecule       the molecule
     * @param sphereAtoms    an int array length of the atom count in the molecule
     * @param maxDelocLength the number of the delocaloizable atoms in the molecule
     * @param hyperCarbon    an int array length of the atom count in the molecule,
     *                       those atoms stay set to 1 for which the atom at the same position
     *                       is hyperconjugationable
     * @param carboxyl       an int array length of the atom count in the molecule,
     *                       which describes the neighborhood of the heteroatoms
     * @param azaAtoms       an int array length of the atom count in the molecule,
     *                       those positions are set to -1 for which the atom at the same
     *                       position is not aza type
     */
    public void setHMOVariables(int atomCount, Molecule molecule, int[] sphereAtoms,
                                int maxDelocLength, int[] hyperCarbon, int[] carboxyl, int[] azaAtoms) {
        // atomArray and the neighbour tables come from this molecule, while bond-type lookups
        // still use the mol field.
        atomArray = molecule.getAtomArray();
        cHtab = molecule.createCHtab();
        bHtab = molecule.createBHtab();

        MOLATOMS = atomCount;

        hyperC = new int[MOLATOMS];
        carboxy = new int[MOLATOMS];
        azaA = new int[MOLATOMS];
        sa = new int[MOLATOMS];

        // Copies the first atomCount entries of each array, so every argument array must hold at
        // least atomCount elements.
        for (int k = 0; k < MOLATOMS; k++) {
            sa[k] = sphereAtoms[k];
            azaA[k] = azaAtoms[k];
            hyperC[k] = hyperCarbon[k];
            carboxy[k] = carboxyl[k];
        }

        this.maxDelocLength = maxDelocLength;
    }

    /**
     * Numbers the atoms found in sa as 1, 2, 3... in molecule order, then builds the core charges
     * and the secular matrix if at least two atoms were mapped.
     */
    private void initCalc(Molecule molecule) {

        int length = maxDelocLength + 1;
        matrix = new double[length][length];
        map = new int[MOLATOMS];
        // Starting at 1 keeps index 0 unused in the 1-based matrix and lets map value 0 mean "not
        // in the system".
        int count = 1;
        piEnergy = 0;
        for (int k = 0; k < MOLATOMS; k++) {
            if (getSphereAtomIndex(k) != -1) {
                map[k] = count;
                count++;
            }
        }

        // count ends one past the last map value, so count > 2 means two or more atoms were
        // mapped.
        setCalcStatus(count);
        if (calcStatus) {
            setSigmaSceleton();
            // The 0.1 added to mapped diagonal elements is subtracted from the eigenvalues in
            // calcHMO.
            setSecularDeterminant(0.1);
        }
    }

    /**
     * Fills the diagonal with alpha plus the Coulomb increment of each mapped atom, and fills one
     * off-diagonal entry per mapped neighbour. C–C bonds get 0.7 if either atom is
     * hyperconjugating, 3.0 if triple, otherwise 1.0. C–X bonds take the heteroatom's increment
     * from the ParamSet table, and X–X bonds go to getHHResInc.
     */
    private void setSecularDeterminant(double alpha) {
        for (int i = 0; i < MOLATOMS; i++) {
            if (getSphereAtomIndex(i) != -1) {
                double Coul = getHeteroIncrement(i);
                matrix[map[i]][map[i]] = alpha + Coul;
                int length = cHtab[i].length;
                for (int k = 0; k < length; k++) {
                    int j = cHtab[i][k];
                    // Neighbour indices of MOLATOMS or more are skipped.
                    if ((j < MOLATOMS) && (getSphereAtomIndex(j) != -1)) {
                        double resInc = 1.0;
                        if (getSymbol(j).equals("C") || getSymbol(i).equals("C")) {
                            if (getSymbol(j).equals("C")) {
                                if (getSymbol(i).equals("C")) {
                                    // The hyperconjugation test comes first, so a flagged atom
                                    // gets 0.7 even across a triple bond.
                                    if (isHyperCRes(j, i)) {
                                        resInc = 0.7;
                                    } else if (isTripleBond(j, i)) {
                                        resInc = 3.0;
                                    }
                                } else {
                                    if (ParamSet == 1) {
                                        resInc = getCHResIncCDens(i);
                                    } else {
                                        resInc = getCHResIncENu(i);
                                    }
                                }
                            } else {
                                if (ParamSet == 1) {
                                    resInc = getCHResIncCDens(j);
                                } else {
                                    resInc = getCHResIncENu(j);
                                }
                            }
                        } else {
                            // Arguments go in (neighbour, atom) order, so getHHResInc tests the
                            // neighbour's carboxy code first.
                            resInc = getHHResInc(j, i);
                        }
                        // matrix[a][b] and matrix[b][a] come from separate visits with roles
                        // swapped. transformMatrix reads only entries below the diagonal, i.e. the
                        // value written while visiting the atom with the larger map value.
                        matrix[map[i]][map[j]] = resInc;
                    }
                }
            }
        }
    }

    /**
     * True when either atom has hyperC flag 1.
     */
    private boolean isHyperCRes(int i, int sym) {
        if (hyperC[i] == 1 || hyperC[sym] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the bond between the two atoms through bHtab and mol and tests for bond type 3.
     */
    private boolean isTripleBond(int i, int sym) {
        if (mol.getBond(bHtab[i][sym]).getType() == 3) {
            return true;
        }
        return false;
    }

    /**
     * Resonance increment between two non-carbon atoms. An NO2 or ARNO2 code on the first atom
     * decides first: 1.8 in set 2, 0.7 otherwise. Next comes an RNHSO2 pair (S–O 1.2, S–N 0.5).
     * Otherwise the two symbols decide: B–N 0.8, S–O 1.2, and N–N 4.0, 1.6 or 1.4. Every other
     * case returns 1.0.
     */
    private double getHHResInc(int i, int sym) {
        if (carboxy[i] == NO2 || carboxy[i] == ARNO2) {
            if (ParamSet == 2) {
                return resonance[0];
            } else {
                return 0.7;
            }
        } else if (carboxy[i] == RNHSO2 && carboxy[sym] == RNHSO2) {
            String Sym1 = getSymbol(i);
            String Sym2 = getSymbol(sym);
            String syc = Sym1 + Sym2;
            if (syc.equals("SO") || syc.equals("OS")) {
                return 1.2;
            } else if (syc.equals("SN") || syc.equals("NS")) {
                return 0.5;
            }
        } else {
            String Sym1 = getSymbol(i);
            String Sym2 = getSymbol(sym);
            String syc = Sym1 + Sym2;
            if (syc.equals("BN") || syc.equals("NB")) {
                return 0.8;
            } else if (syc.equals("SO") || syc.equals("OS")) {
                return 1.2;
            } else if (syc.equals("NN")) {
                // isDiazonium tests for the CYANO code, and isDoubleAza reads the bond to the atom
                // at index azaA[i].
                if (isDiazonium(i)) {
                    return 4.0;
                } else if (isDoubleAza(i)) {
                    return resonance[4];
                } else {
                    return 1.4;
                }
            } else {
                return 1.0;
            }
        }
        return 1.0;
    }

    /**
     * Coulomb increment added to alpha for atom i. Heteroatoms take their value from the ParamSet
     * table. A carbon gets a fixed value by neighbour count or the CYANO code, or else the largest
     * small increment induced by its neighbours.
     */
    private double getHeteroIncrement(int i) {
        double val = 0.0;
        int charge = atomArray[i].getCharge();
        if (!getSymbol(i).equals("C")) {
            if (ParamSet == 1) {
                val = getColumbIncCDens(i);
            } else {
                val = getColumbIncENu(i);
            }
        } else {
            // Four-neighbour carbons get 1.0 when a neighbour is neither C nor H, else 2.0.
            if (cHtab[i].length == 4) {
                if (isCH2X(i)) {
                    val = 1.0;
                } else {
                    val = 2.0;
                }
            }  //diazonium salt
            else if (carboxy[i] == CYANO) {
                val = -0.15;
            } else if ((cHtab[i].length == 2) && !isKetene(i, charge)) {  //triple bond
                if (charge != 0) {
                    val = 1.1;
                } else {
                    val = 0.1;
                }
            } else {
                // Neighbour effects start from 0, so any negative candidate is ignored. In set 2,
                // a heteroatom neighbour with the ARNO2 or CYANO code, a charge or an aza partner
                // gives 0.1 times its Coulomb increment. Example: a +1 aromatic nitrogen has a
                // Coulomb increment of 1.5, so it contributes 0.15.
                for (int k = 0; k < cHtab[i].length; k++) {
                    int j = cHtab[i][k];
                    if (j < MOLATOMS) {
                        if (!getSymbol(j).equals("C")) {
                            double coul = 0.0;
                            if (ParamSet == 2) {
                                int chg = atomArray[j].getCharge();
                                if (carboxy[j] == ARNO2) {
                                    coul = 0.1 * getColumbIncENu(j);
                                } else if (carboxy[j] == CYANO) {
                                    coul = 0.1 * getColumbIncENu(j);
                                } else if (chg != 0) {
                                    coul = 0.1 * getColumbIncENu(j);
                                } else if (azaA[j] != -1) {
                                    coul = 0.1 * getColumbIncENu(j);
                                }
                            }

                            // Only the largest candidate is kept, so several activating neighbours
                            // do not add up.
                            if (coul > val) {
                                val = coul;
                            }
                        } //hyper conjugation
                        else if (hyperC[j] == 1) {
                            double coul = 0.06999999999999999;
                            if (coul > val) {
                                val = coul;
                            }
                        } //triple bond
                        else if (carboxy[j] == CYANO) {
                            // A CYANO-coded carbon neighbour sets 0.15 outright, replacing any
                            // larger value found earlier in the loop.
                            val = 0.15;
                        }
                    }
                }
            }
        }

        return val;
    }

    /**
     * Checks the first four neighbours and returns true on the first one below MOLATOMS whose
     * symbol is neither C nor H; callers use it only for four-neighbour carbons.
     */
    private boolean isCH2X(int i) {
        for (int k = 0; k < 4; k++) {
            int j = cHtab[i][k];
            if (j < MOLATOMS) {
                String Sym = getSymbol(j);
                if (!((Sym.equals("C")) || (Sym.equals("H")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parameter-set-1 resonance increment for a C–X bond, picked by the heteroatom's atomic
     * number, charge, neighbour count and carboxy code. The 0.7 start value survives only for
     * oxygen matched by no branch, e.g. neutral oxygen with three neighbours. Example: a +1
     * nitrogen with the CYANO code gives 3.5, and with any other code 2.0. Atomic numbers not
     * listed give 1.0.
     */
    private double getCHResIncCDens(int i) {
        int atno = atomArray[i].getAtno();
        int length = cHtab[i].length;
        int charge = atomArray[i].getCharge();

        double resInc = 0.7;
        switch (atno) {
            case 9:
                resInc = 0.7;
                break;
            case 8:
                if (charge == 1) {
                    resInc = 0.8;
                } else if (charge == -1 || length == 2) {
                    resInc = 0.8;
                } else if (length == 1) {
                    if (isChargeOne(i)) {
                        resInc = 1.0;
                    } else {
                        resInc = 1.0;
                    }
                }
                break;
            case 7:
                if (charge == 1) {
                    if (isDiazonium(i)) {
                        resInc = 3.5;
                    } else {
                        resInc = 2.0;
                    }
                } else if (length == 3) {
                    if (isChargeOne(i)) {
                        resInc = 0.7;
                    } else {
                        resInc = 0.8;
                    }
                } else {
                    if (isChargeOne(i)) {
                        resInc = 1.0;
                    } else if (carboxy[i] == CYANO) {
                        resInc = 0.7;
                    } else {
                        resInc = 1.0;
                    }
                }
                break;
            case 35:
                resInc = 0.3;
                break;
            case 17:
                resInc = 0.4;
                break;
            case 53:
                resInc = 0.3;
                break;
            case 16:
                resInc = 0.9;
                break;
            case 5:
                resInc = 0.7;
                break;
            default:
                resInc = 1.0;
        }
        return resInc;
    }

    /**
     * Parameter-set-1 Coulomb increment of a heteroatom. Example: a neutral nitrogen with three
     * neighbours and an aromatic bond, whose code is neither CYANO nor in isChargeOne's list,
     * gives 1.5; without the aromatic bond it gives 0.5. Oxygen matched by no branch keeps 3.0,
     * and boron is the only listed case with a negative value, -1.0.
     */
    private double getColumbIncCDens(int i) {
        int atno = atomArray[i].getAtno();
        int length = cHtab[i].length;
        int charge = atomArray[i].getCharge();

        double columbInc = 3.0;
        switch (atno) {
            case 9:
                columbInc = 3.0;
                break;
            case 8:
                if (charge == 1) {  //-O(+)R2
                    columbInc = 2.5;
                } else if (length == 2) {  //-OH,-ETER
                    columbInc = 2.0;
                } else if (length == 1) {  //>C=O,>S=O
                    if (isChargeOne(i)) {  //>O(-),-O(-)
                        columbInc = 1.5;
                    } else {  //>C=O,>S=O
                        columbInc = 1.0;
                    }
                }
                break;
            case 7:
                if (charge == 1) {
                    if (isDiazonium(i)) {
                        columbInc = 0.3;
                    } else if (isNR4(i)) {
                        columbInc = 0.2;
                    } else {
                        columbInc = 2.0;
                    }
                } else if (charge == -1) {
                    columbInc = 0.5;
                } else {
                    if (isChargeOne(i)) {
                        if (carboxy[i] == NO2 || carboxy[i] == ARNO2) {
                            columbInc = 2.0;
                        } else {
                            columbInc = 1.25;
                        }
                    } else if (carboxy[i] == CYANO) {
                        columbInc = 1.0;
                    } else if ((cHtab[i].length == 3) && isAromatic(i)) {
                        columbInc = 1.5;
                    } else {
                        columbInc = 0.5;
                    }
                }
                break;
            case 35:
                columbInc = 1.5;
                break;
            case 17:
                columbInc = 2.0;
                break;
            case 53:
                columbInc = 1.5;
                break;
            case 16:
                if (isChargeOne(i)) {
                    columbInc = 2.0;
                } else {
                    columbInc = 1.5;
                }
                break;
            case 5:
                columbInc = -1.0;
                break;
            default:
                columbInc = 0.8;
        }

        return columbInc;
    }

    /**
     * Parameter-set-2 resonance increment for a C–X bond. For +1 nitrogen the aromatic test comes
     * before the four-neighbour and CYANO tests, so branch order decides overlapping cases.
     * Example: a neutral two-neighbour nitrogen with a clear code and an aza partner gives
     * resonance[3] = 1.0 if that bond is double, else 0.4. Without an aza partner but with an
     * aromatic bond it gives resonance[5] = 0.9.
     */
    private double getCHResIncENu(int i) {
        int atno = atomArray[i].getAtno();
        int length = cHtab[i].length;
        int charge = atomArray[i].getCharge();

        double resInc = 0.7;
        switch (atno) {
            case 9:
                resInc = 0.7;
                break;
            case 8:
                if (charge == 1) {
                    resInc = 0.8;
                } else if (charge == -1 || length == 2) {
                    resInc = 0.8;
                } else if (length == 1) {
                    if (isChargeOne(i)) {
                        resInc = 0.9;
                    } else {
                        resInc = 1.0;
                    }
                }
                break;
            case 7:
                if (charge == 1) {
                    if (isAromatic(i)) {
                        resInc = 1.2;
                    } else if (isNR4(i)) {
                        resInc = 1.0;
                    } else if (isDiazonium(i)) {
                        resInc = 1.5;
                    } else {
                        resInc = 0.5;
                    }
                } else if (charge == -1) {
                    resInc = 0.2;
                } else if (length == 3) {
                    if (isChargeOne(i)) {
                        if (carboxy[i] == ARNO2) {
                            resInc = resonance[1];
                        } else {
                            resInc = 1.0;
                        }
                    } else if (isAliAmin(i)) {
                        resInc = resonance[2];
                    } else if (isPyrrole(i)) {
                        resInc = 1.0;
                    } else {
                        resInc = 0.8;
                    }
                } else {
                    if (isChargeOne(i)) {
                        resInc = 1.0;
                    } else {
                        if (carboxy[i] == CYANO) {
                            resInc = 0.1;
                        } else if (azaA[i] != -1) {
                            if (isDoubleAza(i)) {
                                resInc = resonance[3];
                            } else {
                                resInc = 0.4;
                            }
                        } else if (isPyridine(i)) {
                            resInc = resonance[5];
                        } else {
                            resInc = 1.0;
                        }
                    }
                }
                break;
            case 35:
                resInc = 0.3;
                break;
            case 17:
                resInc = 0.4;
                break;
            case 53:
                resInc = 0.3;
                break;
            case 16:
                if (isChargeOne(i)) {
                    resInc = 0.2;
                } else {
                    resInc = 0.9;
                }
                break;
            case 5:
                resInc = 0.7;
                break;
            default:
                resInc = 1.0;
        }
        return resInc;
    }

    /**
     * Parameter-set-2 Coulomb increment of a heteroatom, using coulomb[] for ArNO2, aza,
     * aliphatic-amine and pyridine-type cases. Example: a neutral three-neighbour nitrogen with no
     * aromatic bond, a clear code and azaA -1 gives coulomb[2] = 1.8. With an aromatic bond and
     * two neighbours it gives coulomb[4] = 1.0. Iodine gives 1.0 here against 1.5 in set 1, and
     * negative nitrogen gives 0.0 against 0.5.
     */
    private double getColumbIncENu(int i) {
        int atno = atomArray[i].getAtno();
        int length = cHtab[i].length;
        int charge = atomArray[i].getCharge();

        double columbInc = 3.0;
        switch (atno) {
            case 9:
                columbInc = 3.0;
                break;
            case 8:
                if (charge == 1) {  //-O(+)R2
                    columbInc = 2.5;
                } else if (length == 2) {  //-OH,-ETER
                    columbInc = 2.0;
                } else if (length == 1) {  //>C=O,>S=O
                    if (isChargeOne(i)) {  //>O(-),-O(-)
                        if (carboxy[i] == ARNO2) {
                            columbInc = coulomb[0];
                        } else {
                            columbInc = 1.5;
                        }
                    } else {  //>C=O,>S=O
                        columbInc = 1.0;
                    }
                }
                break;
            case 7:
                if (charge == 1) {  //NR4(+),NO2
                    if (isAromatic(i)) {  //Aromatic
                        columbInc = 1.5;
                    } else if (isNR4(i)) {
                        columbInc = 0.2;
                    } else if (isDiazonium(i)) {  //-NR2(diazonium)
                        columbInc = 3.0;
                    } else {
                        columbInc = 2.0;
                    }
                } else if (charge == -1) {  //-NH- NH2 (-)
                    columbInc = 0.0;
                } else {
                    if (isChargeOne(i)) {
                        if (carboxy[i] == ARNO2) {  //ArNO2
                            columbInc = coulomb[1];
                        } else {  //RNO
                            columbInc = 1.25;
                        }
                    } else if (carboxy[i] == CYANO) {  //triple bond
                        columbInc = 0.8;
                    } else if (azaA[i] != -1) {   //double bond C=N-
                        if (isDoubleAza(i)) {
                            columbInc = coulomb[3];
                        } else {
                            columbInc = 0.5;
                        }
                    } else if (isAliAmin(i)) {
                        columbInc = coulomb[2];
                    } else if (isPyridine(i)) {
                        columbInc = coulomb[4];
                    } else if (isPyrrole(i)) {
                        columbInc = 0.5;
                    } else {
                        columbInc = 0.5;
                    }
                }
                break;
            case 35:
                columbInc = 1.5;
                break;
            case 17:
                columbInc = 2.0;
                break;
            case 53:
                columbInc = 1.0;
                break;
            case 16:
                if (isChargeOne(i)) {
                    columbInc = 2.0;
                } else {
                    columbInc = 1.5;
                }
                break;
            case 5:
                columbInc = -1.0;
                break;
            default:
                columbInc = 0.8;
        }

        return columbInc;
    }

    /**
     * Aromatic bond and exactly two neighbours.
     */
    private boolean isPyridine(int i) {
        if (isAromatic(i) && (cHtab[i].length == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Aromatic bond and exactly three neighbours.
     */
    private boolean isPyrrole(int i) {
        if (isAromatic(i) && (cHtab[i].length == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Indexes bHtab with azaA[i], so it needs azaA[i] to be a real neighbour index, not -1.
     */
    private boolean isDoubleAza(int i) {
        if (mol.getBond(bHtab[i][azaA[i]]).getType() == 2) {
            return true;
        }
        return false;
    }

    /**
     * No aromatic bond and exactly three neighbours.
     */
    private boolean isAliAmin(int i) {
        if (!isAromatic(i) && (cHtab[i].length == 3)) {
            return true;
        }
        return false;
    }

    private boolean isAromatic(int i) {
        return atomArray[i].hasAromaticBond();
    }

    /**
     * Decided only by the CYANO code on the atom.
     */
    private boolean isDiazonium(int i) {
        if (carboxy[i] == CYANO) {
            return true;
        }

        return false;
    }

    /**
     * Decided only by the atom having four neighbours.
     */
    private boolean isNR4(int i) {
        if (cHtab[i].length == 4) {
            return true;
        }
        return false;
    }

    /**
     * True for the listed carboxy codes, which do not include 0, CARBOXYL or CYANO.
     */
    private boolean isChargeOne(int i) {
        switch (carboxy[i]) {
            case 1:
            case NO2:
            case CONH2:
            case 500:
            case 600:
            case 700:
            case RNHSO2:
            case RNO:
            case ARNO2:
                return true;
        }
        return false;
    }

    /**
     * Drops unused slot 0, so EigenValue[k] is the eigenvalue of 1-based orbital k + 1.
     */
    private void setEigenValue(double[] egv) {
        int length = egv.length;
        EigenValue = new double[length - 1];
        for (int k = 0; k < (length - 1); k++) {
            EigenValue[k] = egv[k + 1];
        }
    }

    /**
     * public double[] getRealEigenValue() - get Eigenvalues
     * after the HMO calculation
     *
     * @return array of the real eigen values after the HMO calculation
     */
    public double[] getRealEigenValue() {
        // Returns the internal array itself, sorted descending; it is null until a calculation
        // with two or more mapped atoms has run.
        return EigenValue;
    }

    private void setCalcStatus(int count) {
        if (count > 2) {
            calcStatus = true;
        } else {
            calcStatus = false;
        }
    }

    /**
     * Indices of MOLATOMS or more are reported as "H" without touching atomArray.
     */
    private String getSymbol(int i) {
        if (i >= MOLATOMS) {
            return "H";
        }
        return atomArray[i].getSymbol();
    }

    /**
     * Returns |a| with the sign of b, treating b = 0 as positive; e.g. sign(3, -0.5) = -3.
     */
    private double sign(double a, double b) {
        double result;
        if (b < 0) {
            result = -1.0 * Math.abs(a);
        } else {
            result = 1.0 * Math.abs(a);
        }
        return result;
    }

    /**
     * Finds the eigenvalues and eigenvectors of the tridiagonal form by implicit QL iteration with
     * shifts. d ends as the eigenvalues, and the columns of z, which start as transformMatrix's
     * product, become the matching eigenvectors of the original matrix.
     */
    private void eig2(double[] d, double[] e, double[][] z) {
        int m, l, iter, i, k;
        double f, g, c, dd, s, r, p, b;

        int n = z[0].length - 1;
        // Shifts the couplings down so e[i] links i and i+1, the layout the rotations below use.
        for (int j = 2; j <= n; j++) {
            e[j - 1] = e[j];
        }
        e[n] = 0.0;
        for (l = 1; l <= n; l++) {
            iter = 0;
            do {
                // Finds the first m from l where e[m] is negligible: adding it to the neighbouring
                // diagonal magnitudes leaves the double-precision sum unchanged. If m == l, d[l]
                // has converged.
                for (m = l; m <= (n - 1); m++) {
                    dd = Math.abs(d[m]) + Math.abs(d[m + 1]);
                    if (Math.abs(e[m]) + dd == dd) {
                        break;
                    }
                }
                // rotations are applied for at most 31 iterations per eigenvalue
                if (m != l && iter <= 30) {
                    iter++;
                    // The shift comes from the leading 2×2 block. sign(r, g) makes the
                    // denominator's terms share a sign, avoiding cancellation.
                    g = (d[l + 1] - d[l]) / (2.0 * e[l]);
                    r = Math.sqrt(g * g + 1.0);
                    g = d[m] - d[l] + e[l] / (g + sign(r, g));
                    s = c = 1.0;
                    p = 0.0;
                    // Plane rotations from m-1 up to l restore the tridiagonal form after the
                    // shift, chasing the off-diagonal bulge upward.
                    for (i = m - 1; i >= l; i--) {
                        f = s * e[i];
                        b = c * e[i];
                        // Dividing by the larger of f and g keeps the cosine and sine computation
                        // free of overflow.
                        if (Math.abs(f) >= Math.abs(g)) {
                            c = g / f;
                            r = Math.sqrt(c * c + 1.0);
                            e[i + 1] = f * r;
                            s = 1.0 / r;
                            c *= s;
                        } else {
                            s = f / g;
                            r = Math.sqrt(s * s + 1.0);
                            e[i + 1] = g * r;
                            c = 1.0 / r;
                            s *= c;
                        }
                        g = d[i + 1] - p;
                        r = (d[i] - g) * s + 2.0 * c * b;
                        p = s * r;
                        d[i + 1] = g + p;
                        g = c * r - b;
                        // Each rotation is applied to columns i and i+1 of z, so z tracks the
                        // eigenvectors of the original matrix.
                        for (k = 1; k <= n; k++) {
                            f = z[k][i + 1];
                            z[k][i + 1] = s * z[k][i] + c * f;
                            z[k][i] = c * z[k][i] - s * f;
                        }
                    }
                    d[l] = d[l] - p;
                    e[l] = g;
                    e[m] = 0.0;
                }
            }
            while (m != l);
        }
    }

    /**
     * public void calcHMO(Molecule molecule) - Hückel-type molecular orbital calculation.
     * Following information become available after the calculation
     * piEnergy:            total delocalization enegy
     * piChargeDensity:     pi charge (for each atom of the molecule)
     * qh:                  total charge (pi charge+sigma core)
     *
     * @param molecule the molecule
     */
    public void calcHMO(Molecule molecule) {

        // Requires setHMOVariables and a Molecule for bond lookups; with fewer than two mapped
        // atoms nothing below runs.
        initCalc(molecule);

        if (calcStatus) {
            int n = matrix[0].length - 1;
            real = new double[n + 1];

            diagonal = new double[n + 1];
            offDiagonal = new double[n + 1];
            transformMatrix(matrix, diagonal, offDiagonal);

            eig2(diagonal, offDiagonal, matrix);

            for (int k = 1; k <= n; k++) {
                // Removes the 0.1 added to the diagonal. Example: two mapped carbons with three
                // neighbours each, joined by a double bond and with no hetero, hyperconjugating or
                // cyano neighbours, give [[0.1, 1], [1, 0.1]]. Its eigenvalues 1.1 and -0.9 become
                // 1.0 and -1.0.
                real[k] = diagonal[k] - 0.1;
            }

            calcPiCharge(matrix, real);

        }

    }

    /**
     * Prints rows and columns 1..n of a 1-based matrix.
     */
    private void printEigv(int n, double[][] a) {
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= n; j++) {
                System.out.print(a[i][j] + " ");
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * public void printResult(int n) - print out the calculated result
     *
     * @param n the number of orbitals to print
     */
    public void printResult(int n) {
        // Needs a completed calculation: qh, real, moe and orbType are null before one, and n must
        // not exceed the matrix order.
        System.out.println();
        for (int k = 1; k <= MOLATOMS; k++) {
            System.out.println(k + "HMO charge  " + qh[k - 1]);
        }

        System.out.println();
        System.out.println("EIGENVALUE");
        for (int k = 1; k <= n; k++) {
            System.out.print(real[k] + " (" + moe[k] + ")" + "  ");
            if (orbType[k] == HOMO) {
                System.out.println("HOMO  ");
            } else if (orbType[k] == LUMO) {
                System.out.println("LUMO");
            } else if (orbType[k] == BONDING) {
                System.out.println("BONDING");
            } else if (orbType[k] == NONBONDING) {
                System.out.println("NONBONDING");
            } else if (orbType[k] == ANTIBONDING) {
                System.out.println("ANTIBONDING");
            }
        }
        System.out.println();
        if (radical) {
            System.out.println("RADICAL");
        }
        System.out.println();
        System.out.println("PI ENERGY= " + piEnergy);
    }

    /**
     * public void setElectronCorrection(int eCorrection) -
     * the number of electrons in the molecule is corrected
     *
     * @param eCorrection the difference between the default value and
     *                    the desired number of electrons in the molecule
     */
    public void setElectronCorrection(int eCorrection) {
        this.eCorrection = eCorrection;
    }

    /**
     * calcPiCharge recounts ne from zero just before calling this, so repeated runs apply the
     * correction once each instead of accumulating it.
     */
    private void addElectronCorrection() {
        //add a difference between extored electrons ammount and
        //the default value of the electrons of the molecule
        //use positive eCorrection values for electron protonation
        //use negative values for deprotonation
        ne += eCorrection;
    }

    /**
     * Fills the orbitals in descending eigenvalue order, labels them and builds the pi density,
     * total charges and pi energy. With the two-carbon example, 2 electrons fill orbital 1 (HOMO,
     * orbital 2 LUMO). Each coefficient is 1/√2, so each atom's pi density is -1, the total charge
     * 0 and piEnergy 2.0.
     */
    private void calcPiCharge(double[][] matrix, double[] real) {
        double current, remaind;

        // Sorting comes before the copies so EigenVector and EigenValue share the descending order
        // used for filling.
        sortEig(matrix, real);
        setEigenVector(matrix);
        setEigenValue(real);

        int n = matrix[0].length - 1;

        ne = 0;
        for (int i = 1; i <= n; i++) {
            ne += electrons[i];
        }

        addElectronCorrection();

        pic = new double[n + 1];
        moe = new int[n + 1];
        orbType = new int[n + 1];
        remaind = ne;
        radical = false;
        piEnergy = 0;
        for (int k = 1; k <= n; k++) {
            current = 0;
            // Each orbital takes two electrons, or one if only one remains, while electrons are
            // left.
            if (remaind > 0) {
                if ((remaind - 2) >= 0) {
                    current = 2;
                } else if ((remaind - 1) >= 0) {
                    current = 1;
                } else {
                    current = 0;
                }

                // With exactly two electrons left and the next eigenvalue equal within 1e-7, one
                // electron goes here and one into the next orbital. Example: eigenvalues 2, 1, 1,
                // -1, -1, -2 with four electrons give occupations 2, 1, 1 and set radical. The
                // HOMO is then orbital 3 and the LUMO orbital 4.
                if ((k < n) & (remaind == 2.0)) {
                    if (Math.abs(real[k] - real[k + 1]) < 0.0000001) {
                        current = 1;
                        radical = true;
                    }
                }
                remaind -= current;
                // The orbital that uses up the last electron is HOMO, and the next one is
                // pre-marked LUMO so the empty-orbital branch leaves it alone.
                if (remaind == 0) {
                    orbType[k] = HOMO;
                    if (k < n) {
                        orbType[k + 1] = LUMO;
                    }
                } else {
                    if (real[k] < 0.0) {
                        orbType[k] = ANTIBONDING;
                    } else {
                        orbType[k] = BONDING;
                    }
                }
            } else {
                // Empty orbitals not already labelled get NONBONDING when their eigenvalue is
                // within 1e-8 of zero, otherwise ANTIBONDING, whatever the sign.
                if (orbType[k] != LUMO & orbType[k] != HOMO & orbType[k] != ANTIBONDING) {
                    if (Math.abs(real[k]) < 0.00000001) {
                        orbType[k] = NONBONDING;
                    } else {
                        orbType[k] = ANTIBONDING;
                    }
                }
            }

            for (int i = 1; i <= n; i++) {
                // Each occupied orbital subtracts occupation × coefficient² from each atom, so pic
                // builds up the negative pi population.
                pic[i] += -1 * current * matrix[i][k] * matrix[i][k];
            }

            // Pi energy is the occupation-weighted sum of shifted eigenvalues, in units where
            // positive means bonding.
            piEnergy += current * real[k];
            moe[k] = (int) current;
        }

        // The density is stored before the core charges are added, so getPiChargeDens returns pure
        // negative pi populations.
        setPiChargeDens(pic);

        for (int k = 1; k <= n; k++) {
            pic[k] += sigmaC[k];
        }
        qh = new double[MOLATOMS];
        // count walks the map values in molecule order, matching how initCalc assigned them, so
        // pic[count] belongs to atom l.
        int count = 1;
        for (int l = 0; l < MOLATOMS; l++) {
            if (map[l] != 0) {
                qh[l] = pic[count];
                count++;
            } else {
                qh[l] = Double.NaN;
            }
        }
    }

    /**
     * public double getPiEnergy() - get the delocalization energy
     *
     * @return the delocalization energy
     */
    public double getPiEnergy() {
        return piEnergy;
    }

    /**
     * Spreads the 1-based values onto molecule atom indices, with NaN for atoms outside the
     * system.
     */
    private void setPiChargeDens(double[] pic) {

        piCdens = new double[MOLATOMS];
        int count = 1;
        for (int k = 0; k < MOLATOMS; k++) {
            if (map[k] != 0) {
                piCdens[k] = pic[count];
                count++;
            } else {
                piCdens[k] = Double.NaN;
            }
        }

    }

    /**
     * public double[] getPiChargeDens() -
     * return the pi charge density array after
     * the HMO calculation
     *
     * @return the pi charge density array after
     * the HMO calculation
     */
    public double[] getPiChargeDens() {
        return piCdens;
    }

    /**
     * Copies rows and columns 1..n into a zero-based array, dropping slot 0.
     */
    private void setEigenVector(double[][] matrix) {
        int length = matrix.length;
        EigenVector = new double[length - 1][length - 1];
        for (int r = 0; r < (length - 1); r++) {
            for (int c = 0; c < (length - 1); c++) {
                EigenVector[r][c] = matrix[r + 1][c + 1];
            }
        }
    }

    /**
     * public double[][] getEigenVector() -
     * return the eigen vector after the HMO calculation
     *
     * @return eigen vector after the HMO calculation
     */
    public double[][] getEigenVector() {
        return EigenVector;
    }

    /**
     * Selection sort into descending eigenvalue order that swaps matrix columns along with real so
     * eigenvectors stay paired. With equal values, `>=` picks the last equal maximum.
     */
    private void sortEig(double[][] matrix, double[] real) {
        int i, j, k;
        double p;
        int n = matrix[0].length - 1;

        for (i = 1; i <= (n - 1); i++) {
            p = real[k = i];
            for (j = i + 1; j <= n; j++) {
                if (real[j] >= p) {
                    p = real[k = j];
                }
            }
            if (k != i) {
                real[k] = real[i];
                real[i] = p;
                for (j = 1; j <= n; j++) {
                    p = matrix[j][k];
                    matrix[j][k] = matrix[j][i];
                    matrix[j][i] = p;
                }
            }
        }
    }

    /**
     * Gives each mapped atom, by map value, a core charge sigmaC and a pi-electron count.
     * calcPiCharge sums the counts into ne and adds the core charge to the negative pi population.
     * Cases follow element, neighbour count, formal charge and sometimes summed bond order, and a
     * combination matched by no branch leaves both at 0. Example: a neutral three-neighbour
     * nitrogen with summed bond order 3 gets core 2 and 2 electrons. With order 5 it gets 1
     * electron in set 2 and 2 otherwise.
     */
    private void setSigmaSceleton() {
        int i, j;
        int length = MOLATOMS;
        sigmaC = new int[length + 1];
        electrons = new int[length + 1];
        for (i = 0; i < MOLATOMS; i++) {
            if (map[i] != 0) {
                j = map[i];
                int bond = cHtab[i].length;
                int charge = atomArray[i].getCharge();
                String Sym = getSymbol(i);
                if (Sym.equals("N")) {
                    if (bond == 4) {
                        sigmaC[j] = 1;
                        electrons[j] = 0;
                    } else if ((bond == 5) && (carboxy[i] == RNO)) {
                        sigmaC[j] = 1;
                        electrons[j] = 1;
                    } else if (bond == 3) {
                        if (charge > 0) {
                            sigmaC[j] = charge + 1;
                            electrons[j] = 1;
                        } else if (charge == 0) {
                            if (getBondingElectrons(i) == 5) {
                                sigmaC[j] = 2;
                                if (ParamSet == 2) {
                                    electrons[j] = 1;
                                } else {
                                    electrons[j] = 2;
                                }
                            } else {
                                sigmaC[j] = 2;
                                electrons[j] = 2;
                            }
                        }
                    } else if (bond == 2) {
                        if (charge > 0) {
                            sigmaC[j] = 1;
                            if (ParamSet == 2) {
                                electrons[j] = 0;
                            } else {
                                electrons[j] = 0;
                            }
                        } else if (charge == 0) {
                            if (getBondingElectrons(i) == 4) {
                                sigmaC[j] = 2;
                                electrons[j] = 2;
                            } else {
                                sigmaC[j] = 1;
                                electrons[j] = 1;
                            }
                        } else if (charge < 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 2;
                        }
                    } else if (bond == 1) {
                        if (charge == 0) {
                            sigmaC[j] = 1;
                            if (ParamSet == 2) {
                                electrons[j] = 1;
                            } else {
                                electrons[j] = 2;
                            }
                        }
                    }
                } else if (Sym.equals("C")) {
                    if (bond == 4) {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    } else if (bond == 3) {
                        if (charge == 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 1;
                        } else if (charge > 0) {
                            sigmaC[j] = charge;
                            electrons[j] = 0;
                        } else if (charge < 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 2;
                        }
                    } else if (bond == 2) {
                        if (charge == 0) {
                            if (isKetene(i, charge)) {
                                sigmaC[j] = 2;
                                electrons[j] = 2;
                            } else {
                                sigmaC[j] = 1;
                                electrons[j] = 1;
                            }
                        } else if (charge > 0) {
                            int elN = getBondingElectrons(i);
                            if (elN == 3) {
                                sigmaC[j] = 2;
                                electrons[j] = 1;
                            } else if (elN == 2) {
                                sigmaC[j] = 2;
                                electrons[j] = 0;
                            }
                        } else if (charge < 0) {
                            int elN = getBondingElectrons(i);
                            if (elN == 3) {
                                sigmaC[j] = 0;
                                electrons[j] = 1;
                            }
                            if (elN == 2) {
                                sigmaC[j] = -2;
                                electrons[j] = 2;
                            }
                        }
                    }
                } else if (Sym.equals("O")) {
                    if (bond == 1) {
                        if (charge == 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 1;
                        } else if (charge < 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 2;
                        } else if (charge > 0) {
                            sigmaC[j] = 2;
                            electrons[j] = 1;
                        }
                    } else if (bond == 2) {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    }
                } else if (Sym.equals("F")) {
                    sigmaC[j] = 2;
                    electrons[j] = 2;
                } else if (Sym.equals("Cl")) {
                    sigmaC[j] = 2;
                    electrons[j] = 2;
                } else if (Sym.equals("Br")) {
                    sigmaC[j] = 2;
                    electrons[j] = 2;
                } else if (Sym.equals("I")) {
                    sigmaC[j] = 2;
                    electrons[j] = 2;
                } else if (Sym.equals("B")) {
                    sigmaC[j] = 0;
                    electrons[j] = 0;
                } else if (Sym.equals("S")) {
                    if (bond == 1) {
                        if (charge == 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 1;
                        } else if (charge < 0) {
                            sigmaC[j] = 1;
                            electrons[j] = 2;
                        } else if (charge > 0) {
                            sigmaC[j] = 2;
                            electrons[j] = 1;
                        }
                    } else if (bond == 2) {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    } else if (carboxy[i] == RNHSO2) {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    } else {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    }
                } else //other atom
                {
                    if (charge < 0) {
                        sigmaC[j] = 1;
                        electrons[j] = -2 * charge;
                    } else if (charge > 0) {
                        sigmaC[j] = 1;
                        electrons[j] = 0;
                    } else if (charge == 0) {
                        sigmaC[j] = 2;
                        electrons[j] = 2;
                    }
                }
            }
        }
    }

    /**
     * True for a neutral atom with exactly two neighbours when neither bond to them is triple.
     */
    private boolean isKetene(int i, int charge) {
        if ((cHtab[i].length == 2) && (charge == 0)) {
            int n1 = cHtab[i][0];
            int n2 = cHtab[i][1];
            if ((mol.getBond(bHtab[i][n1]).getType() != 3) && (mol.getBond(bHtab[i][n2]).getType() != 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums bond types over all neighbours, counting 1 for any bHtab entry of -2 instead of looking
     * it up. Example: two single bonds and one double give 4.
     */
    private int getBondingElectrons(int i) {
        int length = cHtab[i].length;
        int result = 0;
        for (int l = 0; l < length; l++) {
            int n = cHtab[i][l];
            if (bHtab[i][n] == -2) {
                result += 1;
            } else {
                result += mol.getBond(bHtab[i][n]).getType();
            }
        }
        return result;
    }

    /**
     * public double[] getTotalCharge() - return the total charge
     * array for the molecule after the HMO calculation
     *
     * @return the total charge  array for the molecule after
     * the HMO calculation
     */
    public double[] getTotalCharge() {
        // Total charge per molecule atom, NaN outside the system; internal array returned
        // directly.
        return qh;
    }

    /**
     * public int[] getMappingVector() - return the index mapping vector
     * between the atoms of the molecule and the atoms in the delocalization system
     *
     * @return the index mapping vector between the atoms of the molecule and the
     * atoms in the delocalization system
     */
    public int[] getMappingVector() {
        return map;
    }

    /**
     * public int getHOMOLevel() - returns the HOMO level
     * (the first orbital marked as HOMO)
     *
     * @return the index of the HOMO orbital, or 0 if there is none
     */
    public int getHOMOLevel() {
        // orbType is null before a calculation with two or more mapped atoms, so calling this
        // earlier throws. The index is 1-based like real and the matrix columns; subtract one for
        // getRealEigenValue or EigenVector. Each run labels at most one HOMO, the orbital where
        // the electrons run out, and none when no electrons are placed.
        for (int k = 1; k < orbType.length; k++) {
            if (orbType[k] == HOMO) {
                return k;
            }
        }
        return 0;
    }

    /**
     * public void setP1P2P3P4(double Q, double A, double B, double R) -
     * internal use
     *
     * @param Q Q
     * @param A A
     * @param B B
     * @param R R
     */
    public void setP1P2P3P4(double Q, double A, double B, double R) {
        P1 = Q;
        P2 = A;
        P3 = B;
        P4 = R;
    }

    /**
     * Linear scan returning the first position in sa holding atomIndex, or -1.
     */
    private int getSphereAtomIndex(int atomIndex) {
        for (int k = 0; k < sa.length; k++) {
            if (sa[k] == atomIndex) {
                return k;
            }
        }
        return -1;
    }
}
