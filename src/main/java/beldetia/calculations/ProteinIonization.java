package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Major microspecies of molecules with more ionizable atoms than the Ionizer enumerates
 * (proteins, peptides). Instead of building all 2^n microspecies, every site is taken on its own:
 * its pKa is calculated in the neutral molecule, and the site is ionized when its ionized form
 * predominates at the given pH (acidic pKa below the pH, basic pKa above it). The sites of a group
 * (bonded to one atom, as the N of a guanidine) are taken from the most ionized one down, and once
 * one of them is ionized, the others are judged on the ionized form, as the Ionizer judges them.
 */
public class ProteinIonization {

  /**
   * Returns the major microspecies of the molecule at the given pH. The molecule is not changed;
   * on a critical structure error a copy of it is returned as it is.
   *
   * @param pH  the pH
   * @param mol the molecule, in any ionization state
   * @return the major microspecies
   */
  public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
    Molecule ret = (Molecule) mol.clone();
    // The copy is neutralized first, so the pKa values are those of the neutral molecule, whatever
    // state mol was in.
    new Ionizer().neutralize(ret);
    // pKa gets its own copy, because ret is changed atom by atom below.
    pKa pk = new pKa((Molecule) ret.clone());
    if (pk.criticalError) {
      return (Molecule) mol.clone();
    }
    pk.calcCharges();
    int n = ret.getAtomCount();
    int[][] ctab = ret.getCtab();
    double[][] pks = new double[n][];
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) {
      pks[i] = new double[] {pk.getAcidicpKa(i), pk.getBasicpKa(i)};
      order[i] = i;
    }
    // Comparator.comparingDouble sorts with Double.compare, so the most ionized site comes first
    // and sites with a NaN key come last.
    Arrays.sort(order, Comparator.comparingDouble(i -> -ionizedSide(pH, pks[i])));
    boolean[] judged = new boolean[n];
    for (int i : order) {
      judged[i] = true;
      double PKa = pks[i][0];
      double PKb = pks[i][1];
      boolean acidic = isAcidic(pH, PKa, PKb);
      MolAtom atom = ret.getAtom(i);
      boolean ionized = false;
      if (acidic) {
        // Deprotonation needs an implicit H to remove. Protonation adds one, but never on carbon.
        if (PKa < pH && atom.getImplicitHcount() > 0) {
          atom.setImplicitHcount(atom.getImplicitHcount() - 1);
          atom.setCharge(-1);
          ionized = true;
        }
      } else if (PKb > pH && atom.getAtno() != 6) {
        atom.setImplicitHcount(atom.getImplicitHcount() + 1);
        atom.setCharge(1);
        ionized = true;
      }
      List<Integer> group = new ArrayList<>();
      // Partners are the atoms bonded to a neighbour of an atom that was just ionized. Only atoms
      // not yet judged, and with a pKa for their role, are taken.
      for (int c = 0; ionized && c < ctab[i].length; c++) {
        for (int j : ctab[ctab[i][c]]) {
          if (!judged[j] && !Double.isNaN(ionizedSide(pH, pks[j])) && !group.contains(j)) {
            group.add(j);
          }
        }
      }
      if (!group.isEmpty()) {
        // the pKa's of the ionized form, calculated as the Ionizer calculates the micro pKa's of a
        // microspecies: with the neutral molecule's site types, and a pKa that pKa marks (its
        // protonation or deprotonation flag) keeps its value of the neutral molecule
        pk.setMolecule((Molecule) ret.clone());
        pk.calcCharges();
        for (int j : group) {
          // The flags are cleared before each atom, so they report on that atom's own calls only.
          pk.protonation = pk.deprotonation = false;
          double PKaj = pk.getAcidicpKa(j);
          pks[j][0] = pk.protonation ? pks[j][0] : PKaj;
          double PKbj = pk.getBasicpKa(j);
          pks[j][1] = pk.deprotonation ? pks[j][1] : PKbj;
        }
      }
    }
    return ret;
  }

  /**
   * An atom with both an acidic and a basic pKa takes the role the Ionizer gives it: acidic when
   * the mean of the two lies below the pH.
   */
  private static boolean isAcidic(double pH, double PKa, double PKb) {
    // E.g. pH 7, pKa 4, pKb 12: 14 - 16 < 0, so the atom is basic. A NaN pKb makes it acidic. A
    // NaN pKa with a numeric pKb makes it basic.
    return Double.isNaN(PKb) || (!Double.isNaN(PKa) && 2.0D * pH - (PKa + PKb) > 0.0D);
  }

  /**
   * How far the site lies on its ionized side at the pH: positive when it is ionized, NaN when its
   * role has no pKa.
   */
  private static double ionizedSide(double pH, double[] pk) {
    // E.g. an acidic pKa of 4 at pH 7 gives 3, and a basic pKb of 9 at pH 7 gives 2.
    return isAcidic(pH, pk[0], pk[1]) ? pH - pk[0] : pk[1] - pH;
  }
}
