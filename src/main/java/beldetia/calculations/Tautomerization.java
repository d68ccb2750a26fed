package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Resonance structures of a molecule. Electron pairs are moved between donor-acceptor couples
 * in the Kekule form: a lone pair into a bond and a pi bond onto its far atom
 * (D-A=B to D+=A-B-), a lone pair or a pi bond towards an atom short of an octet
 * (D-C+ to D+=C, A=B-C+ to A+-B=C), and a pi bond onto one of its hetero atoms. Hydrogens stay
 * where they are, so every structure keeps the atom order and the implicit H counts of the input.
 */
public class Tautomerization {

  /** Limit on the number of structures visited. */
  private static final int MAXSTRUCTURES = 500;
  /** Pauling electronegativities by atomic number, 0 where none is used. */
  private static final double[] EN = { 0, 2.2, 0, 0.98, 1.57, 2.04, 2.55, 3.04, 3.44, 3.98, 0,
      0.93, 1.31, 1.61, 1.9, 2.19, 2.58, 3.16, 0, 0.82, 1.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 2.18, 2.55, 2.96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2.1, 2.66 };

  private Molecule mol;
  private boolean symmetryFiltering = true;
  /**
   * While this is false, createDACouples yields only the input structure.
   */
  private boolean resonantCalc = false;
  private boolean majorResonantCalc = false;
  private boolean storeAtomIndex = false;
  private int[] atomIndexMap = null;
  private List tMolecules = new ArrayList();

  private Molecule kekule;
  private int[] a1, a2, hcount, valenceElectrons;
  private int[][] atomBonds;

  public void setMolecule(Molecule mol) {
    this.mol = mol;
  }

  /** Drops structures that a symmetry of the input maps onto an earlier one. */
  public void setSymmetryFiltering(boolean flag) {
    symmetryFiltering = flag;
  }

  /** Moves electrons only (resonance structures); the hydrogens keep their atoms. */
  public void setResonantCalc(boolean flag) {
    resonantCalc = flag;
  }

  /**
   * Keeps the major structures only: the most octets, then the fewest charged atoms, then
   * negative charges on the most electronegative atoms and positive ones on the least.
   */
  public void setMajorResonantCalc(boolean flag) {
    majorResonantCalc = flag;
  }

  /** Makes createDACouples store the map from input atom indices to structure indices. */
  public void setStoreAtomIndex(boolean flag) {
    storeAtomIndex = flag;
  }

  /**
   * Indices of the input's atoms followed by its implicit hydrogens (atom by atom, as the charge
   * tables count them) in every structure; null unless setStoreAtomIndex(true) was called.
   */
  public int[] getAtomIndexMap() {
    return atomIndexMap;
  }

  public int getTCount() {
    return tMolecules.size();
  }

  public Molecule getTMolecule(int t) {
    return (Molecule) tMolecules.get(t);
  }

  /**
   * Builds the structures. The first one found is the input itself; only electron moves take
   * place (setResonantCalc), hydrogen shifts are not made.
   */
  public void createDACouples() {
    tMolecules.clear();
    // All work is done on a dearomatized copy; mol itself is only read.
    kekule = (Molecule) mol.clone();
    kekule.dearomatize();
    int n = kekule.getAtomCount();
    int m = kekule.getBondCount();
    a1 = new int[m];
    a2 = new int[m];
    int[] order = new int[m];
    int[] charge = new int[n];
    hcount = new int[n];
    valenceElectrons = new int[n];
    atomBonds = new int[n][];
    for (int i = 0; i < n; i++) {
      MolAtom atom = kekule.getAtom(i);
      charge[i] = atom.getCharge();
      hcount[i] = atom.getImplicitHcount();
      valenceElectrons[i] = getValenceElectrons(atom);
      // atomBonds[i] lists the bond indices of atom i, as a1 and a2 list the atom indices of bond
      // b.
      atomBonds[i] = new int[atom.getEdgeCount()];
      for (int k = 0; k < atomBonds[i].length; k++) {
        atomBonds[i][k] = kekule.indexOf(atom.getEdge(k));
      }
    }
    for (int b = 0; b < m; b++) {
      MolBond bond = kekule.getBond(b);
      a1[b] = kekule.indexOf(bond.getAtom1());
      a2[b] = kekule.indexOf(bond.getAtom2());
      order[b] = bond.getType();
      // An aromatic bond left by the Kekule step cannot be counted: its atoms take no part.
      if (order[b] == 4) {
        valenceElectrons[a1[b]] = -1;
        valenceElectrons[a2[b]] = -1;
      }
    }
    // A structure may have at most two more charged atoms than the input. E.g. a neutral input
    // allows structures with up to two charged atoms.
    int chargedLimit = countCharged(charge) + 2;
    List states = new ArrayList();
    HashSet seen = new HashSet();
    // A state is {charges by atom, bond orders by bond}. seen holds their keys, so each state is
    // expanded once.
    states.add(new int[][] { charge, order });
    seen.add(key(charge, order));
    // Breadth-first: states grows while it is walked. Once it holds MAXSTRUCTURES states, no more
    // are added.
    for (int s = 0; s < states.size() && resonantCalc; s++) {
      int[][] st = (int[][]) states.get(s);
      List next = new ArrayList();
      addMoves(st[0], st[1], next);
      for (int k = 0; k < next.size() && states.size() < MAXSTRUCTURES; k++) {
        int[][] ns = (int[][]) next.get(k);
        if (countCharged(ns[0]) <= chargedLimit && seen.add(key(ns[0], ns[1]))) {
          states.add(ns);
        }
      }
    }
    if (majorResonantCalc) {
      // The major structures are picked before the symmetry filter, so the scores compare all
      // structures found.
      states = selectMajor(states);
    }
    HashSet kept = new HashSet();
    // Without filtering, classes is null and atoms are keyed by their index.
    HashMap classes = symmetryFiltering ? getSymmetryClasses() : null;
    for (int s = 0; s < states.size(); s++) {
      int[][] st = (int[][]) states.get(s);
      Molecule t = createMolecule(st[0], st[1]);
      // Kekule forms of one structure become the same after aromatization: one is kept.
      Molecule arom = (Molecule) t.clone();
      arom.aromatize(1);
      // Only the first structure with a given key is kept, so the input, which comes first, is
      // always kept.
      if (kept.add(moleculeKey(arom, classes))) {
        tMolecules.add(t);
      }
    }
    atomIndexMap = null;
    if (storeAtomIndex) {
      // The map is the identity over the n atoms and the input's implicit hydrogens, since every
      // structure keeps the input's atom order and H counts.
      atomIndexMap = new int[n + mol.getImplicitHcount()];
      for (int i = 0; i < atomIndexMap.length; i++) {
        atomIndexMap[i] = i;
      }
    }
  }

  /** Outer-shell electrons of the main-group atoms that can take part, -1 for the others. */
  private static int getValenceElectrons(MolAtom atom) {
    switch (atom.getAtno()) {
    case 5: return 3;
    case 6: case 14: return 4;
    case 7: case 15: return 5;
    case 8: case 16: case 34: return 6;
    case 9: case 17: case 35: case 53: return 7;
    default: return -1;
    }
  }

  private int getBondSum(int i, int[] order) {
    // Each implicit H counts as one single bond.
    int sum = hcount[i];
    for (int k = 0; k < atomBonds[i].length; k++) {
      sum += order[atomBonds[i][k]];
    }
    return sum;
  }

  /** Number of nonbonding electrons, -1 if the atom takes no part. */
  private int getLoneElectrons(int i, int[] charge, int[] order) {
    if (valenceElectrons[i] < 0) {
      return -1;
    }
    // E.g. a neutral O with two single bonds has 6 - 0 - 2 = 4, an N with three single bonds 5 - 0
    // - 3 = 2, and a C+ with three bonds 4 - 1 - 3 = 0.
    return valenceElectrons[i] - charge[i] - getBondSum(i, order);
  }

  /** A donor has a lone pair and no multiple bond, so the pair can join the pi system. */
  private boolean isDonor(int i, int[] charge, int[] order) {
    if (getLoneElectrons(i, charge, order) < 2) {
      return false;
    }
    for (int k = 0; k < atomBonds[i].length; k++) {
      // One multiple bond is enough to disqualify the atom: its pair would not conjugate as a lone
      // pair into a new pi bond.
      if (order[atomBonds[i][k]] != 1) {
        return false;
      }
    }
    return true;
  }

  /** A first-row atom with fewer than eight electrons. */
  private boolean isDeficient(int i, int[] charge, int[] order) {
    int atno = kekule.getAtom(i).getAtno();
    int lone = getLoneElectrons(i, charge, order);
    // E.g. a C+ with three single bonds has 2 * 3 + 0 = 6 < 8, and so has a neutral B with three
    // bonds. Atoms outside B to O never count.
    return atno >= 5 && atno <= 8 && lone >= 0 && 2 * getBondSum(i, order) + lone < 8;
  }

  private int other(int b, int i) {
    return a1[b] == i ? a2[b] : a1[b];
  }

  private void addMoves(int[] charge, int[] order, List next) {
    int n = charge.length;
    for (int d = 0; d < n; d++) {
      if (!isDonor(d, charge, order)) {
        continue;
      }
      for (int k = 0; k < atomBonds[d].length; k++) {
        int b1 = atomBonds[d][k];
        int a = other(b1, d);
        if (isDeficient(a, charge, order)) {
          // D-C+ to D+=C: b1 is raised and no bond is lowered.
          addMove(charge, order, d, a, b1, -1, next);
        }
        for (int j = 0; j < atomBonds[a].length; j++) {
          int b2 = atomBonds[a][j];
          // D-A=B to D+=A-B-: b1 is raised, b2 is lowered, and the far atom B takes the negative
          // charge.
          if (order[b2] == 2 && other(b2, a) != d) {
            addMove(charge, order, d, other(b2, a), b1, b2, next);
          }
        }
      }
    }
    for (int c = 0; c < n; c++) {
      if (!isDeficient(c, charge, order)) {
        continue;
      }
      for (int k = 0; k < atomBonds[c].length; k++) {
        int b1 = atomBonds[c][k];
        int bb = other(b1, c);
        // Only a single bond b1 can take the pi pair: A=B-C+ to A+-B=C. A has to take part (lone
        // electrons >= 0).
        for (int j = 0; order[b1] == 1 && j < atomBonds[bb].length; j++) {
          int b2 = atomBonds[bb][j];
          if (order[b2] == 2 && other(b2, bb) != c && getLoneElectrons(other(b2, bb), charge, order) >= 0) {
            addMove(charge, order, other(b2, bb), c, b1, b2, next);
          }
        }
      }
    }
    for (int b = 0; b < order.length; b++) {
      if (order[b] == 2) {
        for (int e = 0; e < 2; e++) {
          int y = e == 0 ? a1[b] : a2[b];
          int atno = kekule.getAtom(y).getAtno();
          // A pi bond moves onto its N, O or S atom y, leaving a positive charge on the other
          // atom.
          if ((atno == 7 || atno == 8 || atno == 16) && getLoneElectrons(other(b, y), charge, order) >= 0) {
            addMove(charge, order, other(b, y), y, -1, b, next);
          }
        }
      }
    }
  }

  /**
   * Raises the order of bond up and lowers that of bond down (-1: none); atom plus loses an
   * electron pair share and atom minus gains one. Charges stay between -1 and +1.
   */
  private void addMove(int[] charge, int[] order, int plus, int minus, int up, int down, List next) {
    // Moves that would give a charge beyond -1 or +1 are dropped.
    if (charge[plus] + 1 > 1 || charge[minus] - 1 < -1) {
      return;
    }
    // Copies are taken so that each new state is independent of the state it came from.
    int[] c = charge.clone();
    int[] o = order.clone();
    c[plus]++;
    c[minus]--;
    if (up >= 0) {
      o[up]++;
    }
    if (down >= 0) {
      o[down]--;
    }
    next.add(new int[][] { c, o });
  }

  private static int countCharged(int[] charge) {
    int count = 0;
    for (int i = 0; i < charge.length; i++) {
      if (charge[i] != 0) {
        count++;
      }
    }
    return count;
  }

  private static String key(int[] charge, int[] order) {
    // E.g. "[0, 1, -1][1, 2, 1]": charges by atom, then bond orders by bond.
    return Arrays.toString(charge) + Arrays.toString(order);
  }

  private List selectMajor(List states) {
    List ret = new ArrayList();
    double[] best = null;
    for (int s = 0; s < states.size(); s++) {
      int[][] st = (int[][]) states.get(s);
      // Scores are (deficient atoms, charged atoms, sum of charge * EN), lowest first. An O- adds
      // -3.44 and an N+ adds +3.04. Elements with EN 0 or beyond the table add nothing.
      double[] score = { 0, countCharged(st[0]), 0 };
      for (int i = 0; i < st[0].length; i++) {
        if (isDeficient(i, st[0], st[1])) {
          score[0]++;
        }
        int atno = kekule.getAtom(i).getAtno();
        score[2] += st[0][i] * (atno < EN.length ? EN[atno] : 0.0D);
      }
      // The first state sets the best score. A better score clears the list, and ties are
      // appended.
      int cmp = best == null ? -1 : compare(score, best);
      if (cmp < 0) {
        ret.clear();
        best = score;
      }
      if (cmp <= 0) {
        ret.add(st);
      }
    }
    return ret;
  }

  private static int compare(double[] x, double[] y) {
    for (int i = 0; i < x.length; i++) {
      // Differences within 1e-6 count as a tie, so EN sums that differ only by rounding compare
      // equal.
      if (Math.abs(x[i] - y[i]) > 1.0E-6D) {
        return x[i] < y[i] ? -1 : 1;
      }
    }
    return 0;
  }

  private Molecule createMolecule(int[] charge, int[] order) {
    Molecule t = (Molecule) kekule.clone();
    for (int i = 0; i < charge.length; i++) {
      t.getAtom(i).setCharge(charge[i]);
    }
    for (int b = 0; b < order.length; b++) {
      if (t.getBond(b).getType() != order[b]) {
        t.getBond(b).setType(order[b]);
      }
    }
    for (int i = 0; i < charge.length; i++) {
      // The implicit H count is set after valenceCheck, so each atom keeps the input's count.
      t.getAtom(i).valenceCheck();
      t.getAtom(i).setImplicitHcount(hcount[i]);
    }
    return t;
  }

  /** Atom classes of the input: symmetric atoms share a graph invariant. */
  private HashMap getSymmetryClasses() {
    int[] grinv = new int[mol.getAtomCount()];
    ((Molecule) mol.clone()).getGrinv(grinv);
    HashMap classes = new HashMap();
    for (int i = 0; i < grinv.length; i++) {
      classes.put(Integer.valueOf(i), Integer.valueOf(grinv[i]));
    }
    return classes;
  }

  /**
   * Charges and bond types of a structure; with symmetry classes the atoms are named by class
   * and the lists are sorted, so symmetric structures give the same key.
   */
  private String moleculeKey(Molecule t, HashMap classes) {
    List parts = new ArrayList();
    for (int i = 0; i < t.getAtomCount(); i++) {
      parts.add("a" + atomId(i, classes) + ":" + t.getAtom(i).getCharge());
    }
    for (int b = 0; b < t.getBondCount(); b++) {
      MolBond bond = t.getBond(b);
      String i1 = atomId(t.indexOf(bond.getAtom1()), classes).toString();
      String i2 = atomId(t.indexOf(bond.getAtom2()), classes).toString();
      // The ends are ordered, so the key does not depend on the direction of the bond.
      String p = i1.compareTo(i2) < 0 ? i1 + "-" + i2 : i2 + "-" + i1;
      parts.add("b" + p + ":" + bond.getType());
    }
    if (classes != null) {
      // Sorting is only needed with classes. Without them, atoms and bonds keep their index order,
      // which every structure shares.
      Collections.sort(parts);
    }
    return parts.toString();
  }

  private static Object atomId(int i, HashMap classes) {
    return classes == null ? Integer.valueOf(i) : classes.get(Integer.valueOf(i));
  }
}
