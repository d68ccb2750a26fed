package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Counts the lone pairs of the atoms of a molecule graph. Callback "getLonePairCount" with a
 * MoleculeGraph returns an int[] with one count per atom: half of the valence electrons left
 * after the bonds, implicit hydrogens, charge and radical electrons, less the lone pairs already
 * drawn as explicit lone pair atoms. Transition metals, pseudo and query atoms get none.
 */
public class LonePairCounter implements CallbackIface {

	/** Atomic numbers of the noble gases, which close the periods. */
	private static final int[] NOBLES = {0, 2, 10, 18, 36, 54, 86, 118};

	public Object callback(String action, Object data) {
		if (!"getLonePairCount".equals(action)) {
			return null;
		}
		MoleculeGraph mol = (MoleculeGraph)data;
		int[] lp = new int[mol.getAtomCount()];
		for (int i = 0; i < lp.length; i++) {
			lp[i] = countLonePairs(mol.getAtom(i));
		}
		return lp;
	}

	private static int countLonePairs(MolAtom a) {
		// Zero covers the d and f block elements and atomic numbers outside 1 to 108.
		int e = valenceElectrons(a.getAtno());
		if (e <= 0) {
			return 0;
		}
		int explicitLP = 0;
		// Lone pairs already drawn as LP ligands are subtracted so they are not counted twice.
		for (int i = 0; i < a.getEdgeCount(); i++) {
			if (((MolAtom)a.getLigand(i)).getAtno() == MolAtom.LP) {
				explicitLP++;
			}
		}
		// Example: a neutral O with a bond sum of 2, no implicit H and no radical gives 6 - 2 = 4
		// free electrons, so 2 lone pairs. A charge of +1 takes one more electron away.
		int free = e - a.getCharge() - a.twicesumbonds(true, false) / 2
			- a.getImplicitHcount() - a.getRadicalCount();
		// Integer division drops an odd electron, and negative results become 0.
		return Math.max(0, free / 2 - explicitLP);
	}

	/**
	 * Valence electrons of a main group element, 0 for transition metals and lanthanides or
	 * actinides, and for numbers that are no element.
	 */
	private static int valenceElectrons(int atno) {
		if (atno < 1 || atno > 108) {
			return 0;
		}
		int p = 1;
		// The loop stops at the first noble gas at or above atno; since atno is at most 108 and
		// the last entry is 118, it always ends.
		while (atno > NOBLES[p]) {
			p++;
		}
		// e is the place in the period. For example, Cl (17) gives p 3, e 7, and Br (35) gives p
		// 4, e 17, which is cut to 7 below.
		int e = atno - NOBLES[p - 1];
		if (p >= 6) { // f block: La to Yb, Ac to No
			if (e > 2 && e <= 16) {
				return 0;
			}
			// Past the f block, the 14 f electrons are dropped. For Pb (82), e 28 becomes 14 here
			// and then 4 in the d block step.
			if (e > 16) {
				e -= 14;
			}
		}
		if (p >= 4) { // d block
			// For example, Fe (26) has e 8, which falls inside the d block and gives 0.
			if (e > 2 && e <= 12) {
				return 0;
			}
			if (e > 12) {
				e -= 10;
			}
		}
		return e;
	}
}
