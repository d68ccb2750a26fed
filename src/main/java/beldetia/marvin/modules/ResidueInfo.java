package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Residue atom names of the standard residues. The residue type is the atom's residue type
 * number (MolAtom.residueTypeOf), the atom id its residue atom id, as the PDBResidues templates
 * set it. The name is the template atom's label, such as "CA" or "OD1".
 */
public class ResidueInfo {

	/**
	 * Returns the name of the atom with the given id in the residue, or null if the residue or
	 * the id is unknown. Where a heavy atom and a hydrogen share an id, the heavy atom's name is
	 * given.
	 */
	public static String getAtomName(int residueType, int residueAtomId) {
		Molecule residue = getResidue(residueType);
		// Id 0 is never matched, even though template atoms may carry it.
		if (residue == null || residueAtomId == 0) {
			return null;
		}
		for (int i = 0; i < residue.getAtomCount(); i++) {
			MolAtom a = residue.getAtom(i);
			// The first atom with the id in template order wins, so the heavy atom is preferred
			// only if it comes before the hydrogen.
			if (a.getResidueAtomId() == residueAtomId) {
				return a.getExtraLabel();
			}
		}
		return null;
	}

	/**
	 * Returns the id of the atom with the given name in the residue, or 0 if the residue or the
	 * name is unknown.
	 */
	public static int getAtomId(int residueType, String atomName) {
		Molecule residue = getResidue(residueType);
		if (residue == null) {
			return 0;
		}
		// The index is into this template, so the type is looked up again from the template's own
		// name.
		int pdbType = PDBResidues.getResidueTypeId(residue.getName());
		int index = PDBResidues.getResidueAtomIndex(pdbType, atomName);
		// An unknown name gives a negative index and, like an unknown residue, 0.
		return index < 0 ? 0 : residue.getAtom(index).getResidueAtomId();
	}

	/**
	 * The PDBResidues template of the residue type; "+A" and the other "+" types share the
	 * template of the base.
	 */
	private static Molecule getResidue(int residueType) {
		String symbol = MolAtom.residueSymbolOf(residueType);
		// Type 0 means no residue even if a symbol exists for it.
		if (symbol == null || residueType == 0) {
			return null;
		}
		if (symbol.startsWith("+")) {
			symbol = symbol.substring(1);
		}
		// Upper-cased, so a lower-case symbol finds the same template.
		int pdbType = PDBResidues.getResidueTypeId(symbol.toUpperCase());
		return pdbType < 0 ? null : PDBResidues.getResidue(pdbType);
	}
}
