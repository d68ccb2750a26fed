package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Maximum common substructure search between two molecules.
 * The common substructure is connected: every atom in it but the first is bound to another one
 * of it by a bond that both molecules have. In MCES mode the number of common bonds is maximized,
 * otherwise the number of common atoms. The search is exhaustive up to a step limit, after which
 * the best substructure found so far is kept.
 */
public class CommonStructureSearch {

	/** number of extension steps after which the search stops */
	private static final int MAX_STEPS = 200000;

	private boolean mcesMode = false;

	private boolean ignoreBondType = false;

	private boolean ignoreIsotopes = false;

	private boolean ignoreHybridization = false;

	private boolean ignoreCharge = false;

	private Molecule query;

	private Molecule target;

	private boolean[] queryExcluded;

	private boolean[] targetExcluded;

	/** neighbour atom indices and bonds, per atom */
	private int[][] qnbr, tnbr;

	private MolBond[][] qbond, tbond;

	/** query atom index --> target atom index or -1 during the search */
	private int[] qmap;

	/**
	 * Marks query atoms left out on the current branch and, during a seed, every index below the
	 * seed.
	 */
	private boolean[] qskip;

	/**
	 * Marks target atoms that are already an image, keeping the mapping one-to-one.
	 */
	private boolean[] tused;

	private int[] result;

	private int bestScore;

	private int steps;

	public void setMCESMode(boolean mcesMode) {
		this.mcesMode = mcesMode;
	}

	public void setIgnoreBondType(boolean ignore) {
		this.ignoreBondType = ignore;
	}

	public void setIgnoreIsotopes(boolean ignore) {
		this.ignoreIsotopes = ignore;
	}

	public void setIgnoreHybridization(boolean ignore) {
		this.ignoreHybridization = ignore;
	}

	public void setIgnoreCharge(boolean ignore) {
		this.ignoreCharge = ignore;
	}

	/**
	 * Sets the two molecules and clears the excluded atoms and the last result.
	 * @param query the molecule whose atoms index the result
	 * @param target the other molecule
	 */
	public void setMolecules(Molecule query, Molecule target) {
		this.query = query;
		this.target = target;
		// Exclusions are cleared here, so excludeQueryAtom and excludeTargetAtom must be called
		// after setMolecules.
		queryExcluded = new boolean[query.getAtomCount()];
		targetExcluded = new boolean[target.getAtomCount()];
		qnbr = new int[queryExcluded.length][];
		qbond = new MolBond[queryExcluded.length][];
		tnbr = new int[targetExcluded.length][];
		tbond = new MolBond[targetExcluded.length][];
		neighbours(query, qnbr, qbond);
		neighbours(target, tnbr, tbond);
		result = null;
	}

	private static void neighbours(Molecule m, int[][] nbr, MolBond[][] bonds) {
		for (int i = 0; i < nbr.length; i++) {
			MolAtom a = m.getAtom(i);
			int n = a.getBondCount();
			nbr[i] = new int[n];
			bonds[i] = new MolBond[n];
			for (int j = 0; j < n; j++) {
				MolBond b = a.getBond(j);
				bonds[i][j] = b;
				nbr[i][j] = m.indexOf(b.getOtherAtom(a));
			}
		}
	}

	/**
	 * Leaves a query atom out of the search. An index outside the query is ignored.
	 */
	public void excludeQueryAtom(int i) {
		if (i >= 0 && i < queryExcluded.length) {
			queryExcluded[i] = true;
		}
	}

	/**
	 * Leaves a target atom out of the search. An index outside the target is ignored.
	 */
	public void excludeTargetAtom(int i) {
		if (i >= 0 && i < targetExcluded.length) {
			targetExcluded[i] = true;
		}
	}

	/**
	 * Searches the largest common substructure.
	 * @return true if one of at least one bond was found
	 */
	public boolean search() {
		// Needs setMolecules first. Each call restarts from scratch with the current exclusions.
		int nq = queryExcluded.length;
		int nt = targetExcluded.length;
		qmap = new int[nq];
		qskip = new boolean[nq];
		tused = new boolean[nt];
		result = null;
		bestScore = 0;
		steps = 0;
		for (int i = 0; i < nq; i++) {
			qmap[i] = -1;
		}
		// The seed is the smallest query index of the substructure, so smaller ones are skipped.
		for (int q0 = 0; q0 < nq && steps < MAX_STEPS; q0++) {
			if (queryExcluded[q0]) {
				continue;
			}
			// Skipping smaller indices stops a substructure from being found once for every atom
			// in it.
			for (int i = 0; i < q0; i++) {
				qskip[i] = true;
			}
			for (int t0 = 0; t0 < nt && steps < MAX_STEPS; t0++) {
				if (!targetExcluded[t0] && atomsMatch(q0, t0)) {
					qmap[q0] = t0;
					tused[t0] = true;
					// MCIS starts at score 1 for the seed atom, MCES at 0 bonds. A result is only
					// kept once a bond has been added.
					extend(mcesMode ? 0 : 1, 0);
					tused[t0] = false;
					qmap[q0] = -1;
				}
			}
			for (int i = 0; i < q0; i++) {
				qskip[i] = false;
			}
		}
		return result != null;
	}

	/**
	 * Returns the target atom index of each query atom, -1 for atoms outside the common
	 * substructure; null if nothing was found.
	 */
	public int[] getResult() {
		return result;
	}

	private void extend(int score, int bonds) {
		steps++;
		// The comparison is strict, so among equal scores the first one found is kept. qmap is
		// copied because later steps overwrite it.
		if (bonds > 0 && score > bestScore) {
			bestScore = score;
			result = qmap.clone();
		}
		// Prunes when even the remaining bound cannot beat the best. The step cap stops the search
		// but keeps the best found so far.
		if (steps >= MAX_STEPS || score + bound() <= bestScore) {
			return;
		}
		int q = nextQueryAtom();
		if (q < 0) {
			return;
		}
		for (int t = 0; t < tused.length; t++) {
			if (tused[t] || targetExcluded[t] || !atomsMatch(q, t)) {
				continue;
			}
			int k = commonBonds(q, t);
			// A candidate needs at least one common bond to the mapped part, which keeps the
			// substructure connected.
			if (k == 0) {
				continue;
			}
			qmap[q] = t;
			tused[t] = true;
			// In MCES mode, a q joined to two mapped atoms whose images both match adds 2.
			// Otherwise each atom adds 1.
			extend(score + (mcesMode ? k : 1), bonds + k);
			tused[t] = false;
			qmap[q] = -1;
		}
		// The other branch leaves q out. Every level either maps or skips one atom, so the
		// recursion ends.
		qskip[q] = true;
		extend(score, bonds);
		qskip[q] = false;
	}

	/**
	 * The first free query atom bound to a mapped one, or -1.
	 */
	private int nextQueryAtom() {
		for (int q = 0; q < qmap.length; q++) {
			if (qmap[q] >= 0 || qskip[q] || queryExcluded[q]) {
				continue;
			}
			for (int j = 0; j < qnbr[q].length; j++) {
				if (qmap[qnbr[q][j]] >= 0) {
					return q;
				}
			}
		}
		return -1;
	}

	/**
	 * The most the score can still grow: the free query atoms, or the query bonds with a free
	 * end.
	 */
	private int bound() {
		int n = 0;
		for (int q = 0; q < qmap.length; q++) {
			if (qmap[q] >= 0 || qskip[q] || queryExcluded[q]) {
				continue;
			}
			if (!mcesMode) {
				n++;
				continue;
			}
			for (int j = 0; j < qnbr[q].length; j++) {
				int o = qnbr[q][j];
				// a bond between two free atoms is counted once
				if (qmap[o] >= 0 || o < q) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * The number of bonds between query atom q and the mapped query atoms that the target has
	 * between t and their images.
	 */
	private int commonBonds(int q, int t) {
		int k = 0;
		for (int j = 0; j < qnbr[q].length; j++) {
			int tq = qmap[qnbr[q][j]];
			if (tq < 0) {
				continue;
			}
			for (int l = 0; l < tnbr[t].length; l++) {
				if (tnbr[t][l] == tq && bondsMatch(qbond[q][j], tbond[t][l])) {
					k++;
					// The break counts each query bond at most once.
					break;
				}
			}
		}
		return k;
	}

	private boolean atomsMatch(int q, int t) {
		MolAtom a = query.getAtom(q);
		MolAtom b = target.getAtom(t);
		// Atomic numbers must always agree. The other properties are compared only when not
		// ignored.
		return a.getAtno() == b.getAtno()
			&& (ignoreIsotopes || a.getMassno() == b.getMassno())
			&& (ignoreCharge || a.getCharge() == b.getCharge())
			&& (ignoreHybridization
				|| a.getHybridizationState() == b.getHybridizationState());
	}

	private boolean bondsMatch(MolBond a, MolBond b) {
		return ignoreBondType || a.getType() == b.getType();
	}
}
