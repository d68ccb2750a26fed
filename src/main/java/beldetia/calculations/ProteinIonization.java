package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Major microspecies of molecules with more ionizable atoms than the Ionizer enumerates
 * (proteins, peptides). Instead of building all 2^n microspecies, every site is taken on its own:
 * its pKa is calculated in the neutral molecule, and the site is ionized when its ionized form
 * predominates at the given pH (acidic pKa below the pH, basic pKa above it).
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
    new Ionizer().neutralize(ret);
    pKa pk = new pKa((Molecule) ret.clone());
    if (pk.criticalError) {
      return (Molecule) mol.clone();
    }
    pk.calcCharges();
    for (int i = 0; i < ret.getAtomCount(); i++) {
      double PKa = pk.getAcidicpKa(i);
      double PKb = pk.getBasicpKa(i);
      // An atom with both an acidic and a basic pKa takes the role the Ionizer gives it: acidic
      // when the mean of the two lies below the pH.
      boolean acidic = Double.isNaN(PKb) || (!Double.isNaN(PKa) && 2.0D * pH - (PKa + PKb) > 0.0D);
      MolAtom atom = ret.getAtom(i);
      if (acidic) {
        if (PKa < pH && atom.getImplicitHcount() > 0) {
          atom.setImplicitHcount(atom.getImplicitHcount() - 1);
          atom.setCharge(-1);
        }
      } else if (PKb > pH && atom.getAtno() != 6) {
        atom.setImplicitHcount(atom.getImplicitHcount() + 1);
        atom.setCharge(1);
      }
    }
    return ret;
  }
}
