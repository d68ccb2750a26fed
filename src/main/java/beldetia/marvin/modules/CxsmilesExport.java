/*
 * Extends the SMILES writer so that a space and a bar-delimited extension block follow the plain
 * SMILES string, listing extra atom and bond data by position in the SMILES output. Option letters
 * handled in parseOption choose which sections are written. convert first runs the inherited
 * toSMILES, then reads the inherited buffer and position arrays (smilesAtoms, ctab2smi, atomFlags,
 * ring tables, smilesBondIdx) and calls each enabled writer in a fixed order. Each writer appends
 * a prefix and comma-terminated items, rolls the buffer back to its start length when it finds
 * nothing, and reports whether it wrote anything.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.BitSet;

public class CxsmilesExport extends SmilesExport implements StereoConstants {

	/**
	 * The seven section switches all start on, so every section is written by default; the first
	 * option letter recognised by parseOption clears them so that only the named sections stay on.
	 */
	private boolean writeEnhancedStereo = true;
	private boolean writeLabels = true;
	private boolean writeWigglybonds = true;
	private boolean writeFragments = true;
	private boolean writeCT = true;
	private boolean writeLocalP = true;
	private boolean writeRadical = true;
	
	public CxsmilesExport() {
	}

	/**
	 * The format name is checked after super.open, so it must already be stored by then; the
	 * comparison ignores case, so "CXSMARTS" also turns on querySmarts.
	 */
	public Object open(String outfmt) throws IllegalArgumentException {

		super.open(outfmt);

		String fmt = getFormat();
		if (fmt != null && fmt.toLowerCase().equals("cxsmarts")) {
			querySmarts = true;
		}

		return null;
	}

	/**
	 * The parent parser gets the first try, and a changed index means it consumed the option.
	 * Otherwise one letter is matched and the index moves past it. An unknown letter returns the
	 * index unchanged, which tells the caller nothing was consumed. For the letters 'l' then 'w',
	 * the first call clears all flags and sets labels; the second finds them no longer all on, so
	 * it only sets wiggly bonds.
	 */
	protected int parseOption(String fmt, int i) throws IllegalArgumentException {

		int i2 = super.parseOption(fmt, i);
		if (i2 != i) {
			return i2;
		}
		i2 = i;

		char ch = fmt.charAt(i2);

		if (ch == 'e') {
			removeDefaultCxExportOptions();
			writeEnhancedStereo = true;
			i2++;
			return i2;
		}
		if (ch == 'l') {
			removeDefaultCxExportOptions();
			writeLabels = true;
			i2++;
			return i2;
		}
		if (ch == 'w') {
			removeDefaultCxExportOptions();
			writeWigglybonds = true;
			i2++;
			return i2;
		}
		if (ch == 'f') {
			removeDefaultCxExportOptions();
			writeFragments = true;
			i2++;
			return i2;
		}
		if (ch == 'd') {
			removeDefaultCxExportOptions();
			writeCT = true;
			i2++;
			return i2;
		}
		if (ch == 'p') {
			removeDefaultCxExportOptions();
			writeLocalP = true;
			i2++;
			return i2;
		}
		if (ch == 'R') {
			removeDefaultCxExportOptions();
			writeRadical = true;
			i2++;
			return i2;
		}

		return i2;
	}

	/**
	 * Resets the flags only while the ones it tests are all still on, so only the first explicit
	 * option clears the defaults and later letters add to the chosen set.
	 */
	void removeDefaultCxExportOptions() {

		if (writeEnhancedStereo && writeLabels && writeWigglybonds && writeCT && writeLocalP && writeRadical) {
			writeEnhancedStereo = false;
			writeLabels = false;
			writeWigglybonds = false;
			writeFragments = false;
			writeCT = false;
			writeLocalP = false;
			writeRadical = false;
		}
	}

	/**
	 * Returns false for an R-group molecule that has R-groups or for any atom whose atomic number
	 * is 111; otherwise the result is true.
	 */
	public static boolean canBeDescribedByCxsmiles(Molecule m) {

		if (m instanceof RgMolecule) {
			if (((RgMolecule) m).getRgroupCount() > 0) {
				return false;
			}
		}

		int cnt = m.getAtomCount();
		for (int i = 0; i < cnt; i++) {
			if (m.getAtom(i).getAtno() == 111) {
				return false;
			}
		}

		m.getSimplifiedMolecule();

		return true;
	}

	/**
	 * True for any atomic number up to 109, and above that only for the seven listed values; for
	 * example 6 gives true and 111 gives false.
	 */
	boolean canBeDescribedBySmarts(MolAtom a) {

		int atno = a.getAtno();

		return !(atno > 109 && atno != 112 &&
				 atno != 117 && atno != 115 &&
				 atno != 110 && atno != 238 &&
				 atno != 113);
	}
	
	public Object convert(Molecule mol) throws MolExportException {

		// Cleared so that a bond map left over from an earlier molecule is never reused; the
		// generators below rebuild it only when it is still null after toSMILES.
		smilesBondIdx = null;

		toSMILES(mol);

		RxnMolecule rxnMol = null;
		// A reaction may arrive directly or as the root of an R-group molecule; in both cases the
		// bond numbering is shifted to match the reaction's section layout.
		if (mol instanceof RxnMolecule) {
			rxnMol = (RxnMolecule) mol;
		}
		else if (mol instanceof RgMolecule) {
			Molecule root = ((RgMolecule) mol).getRoot();
			if (root instanceof RxnMolecule) {
				rxnMol = (RxnMolecule) root;
			}
		}
		if (rxnMol != null) {
			correctSmiBondIdx(smilesBondIdx, rxnMol);
		}

		// Decided before the bar is appended, so that a molecule with no bond of that stereo value
		// never triggers the bond map.
		boolean hasWiggly = (writeWigglybonds ? hasWigglyBond(this.molecule) : false);

		boolean hasSmth = false;

		// The length before " |" is kept so that the whole block can be removed if no writer adds
		// anything.
		int len = this.stringBuffer.length();
		this.stringBuffer.append(" |");

		// The sections are always written in this order, whatever order the option letters came
		// in.
		if (writeEnhancedStereo) {
			hasSmth |= writeEnhancedStereoFeatures(this.molecule, smilesAtoms);
		}
		if (hasWiggly) {
			if (smilesBondIdx == null) {
				smilesBondIdx = generateSmilesBonds(this.molecule, smilesAtoms,
													ringAtoms, ringNumbers, atomFlags);
			}
			hasSmth |= writeWigglyBond(this.molecule, smilesBondIdx, ctab2smi);
		}
		if (writeLabels) {
			hasSmth |= writeAliasStrings(this.molecule, smilesAtoms);
		}
		if (writeFragments && rxnMol != null) {
			hasSmth |= writeMolFragments(rxnMol);
		}
		// option 0 writes no double bond stereo, so none in rings either
		if (writeCT && wrdbsEnabled) {
			if (smilesBondIdx == null) {
				smilesBondIdx = generateSmilesBonds(this.molecule, smilesAtoms,
													ringAtoms, ringNumbers, atomFlags);
			}
			hasSmth |= writeCTinRings(this.molecule, smilesBondIdx, ctab2smi);
		}
		if (writeLocalP) {
			hasSmth |= writeLocalParity(this.molecule, smilesAtoms, ctab2smi);
		}
		if (writeRadical) {
			hasSmth |= writeRadicals(this.molecule, smilesAtoms);
		}

		int end = this.stringBuffer.length();
		// Each writer ends its items with a comma, so the last character is that comma and becomes
		// the closing bar; for example " |a:0,2," becomes " |a:0,2|".
		if (hasSmth) {
			this.stringBuffer.setCharAt(end - 1, '|');
		}
		else {
			this.stringBuffer.setLength(len);
		}

		if (incFields != null) {
			writeSDFFields(this.molecule, incFields, this.stringBuffer, writeMolName);
		}
		this.stringBuffer.append('\n');

		return this.stringBuffer.toString();
	}

	boolean hasWigglyBond(MoleculeGraph mol) {

		MolBond bond;
		int cnt = mol.getBondCount();
		for (int i = 0; i < cnt; i++) {
			bond = mol.getBond(i);
			if (bond.getStereo1(null) == 24) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Numbers bonds in the order the SMILES string meets them, returning an array indexed by
	 * molecule bond with the SMILES bond number as value. At each atom, ring bonds whose partner
	 * was already seen get the next number, and then the bond to the following atom does. For a
	 * plain chain of three atoms the bond between SMILES atoms 0 and 1 gets 0, and the bond
	 * between 1 and 2 gets 1.
	 */
	int[] generateSmilesBonds(MoleculeGraph mol, int[] smilesAtoms,
							  int[][] ringNumbers, int[][] ringAtoms, long[] atomFlags) {

		int[] smilesBondIdx = new int[mol.getBondCount()];
		int anum = smilesAtoms.length;
		int[] AtomStack = new int[anum];
		int stackIdx = 0;
		BitSet visited = new BitSet(anum);
		int[][] btab = mol.getBtab();
		int bid1 = 0;
		long flags;

		for (int i = 0; i < anum; i++) {
			int itmp = smilesAtoms[i];
			flags = atomFlags[i];
			int[] rgatoms = ringAtoms[itmp];
			// A ring partner is numbered only on its second sighting, so each ring bond gets one
			// number, at the atom that closes it.
			for (int j = rgatoms.length - 1; j >= 0; j--) {
				int ratom = rgatoms[j];
				if (ratom != -1) {
					if (visited.get(ratom)) {
						int ring = ringNumbers[itmp][j];
						smilesBondIdx[btab[itmp][ring]] = bid1++;
					}
					else {
						visited.set(ratom);
					}
				}
			}
			int ctmp;
			// keep the branching atom on a stack so the bond after a branch end starts from it
			if ((flags & 2L) != 0) {
				if ((flags & 4L) == 0) {
					AtomStack[stackIdx++] = i;
				}
				else {
					AtomStack[stackIdx] = AtomStack[stackIdx - 1];
					stackIdx++;
				}
			}
			// After a flag-4 atom, the chain bond to the next atom starts from the atom on top of
			// the stack instead of from the current atom.
			if ((flags & 4L) != 0) {
				ctmp = (stackIdx - 1 >= 0 ? AtomStack[stackIdx - 1] : AtomStack[stackIdx]);
				stackIdx--;
				itmp = smilesAtoms[ctmp];
				flags = atomFlags[ctmp];
			}
			// Atoms with flag 8 add no chain bond, and neither does the last atom, which has no
			// successor.
			if ((flags & 8L) != 0) {
				continue;
			}
			if (i >= anum - 1) {
				continue;
			}
			ctmp = smilesAtoms[i + 1];
			smilesBondIdx[btab[itmp][ctmp]] = bid1++;
		}

		return smilesBondIdx;
	}

	/**
	 * Sorts atoms into absolute, numbered "or" and numbered "and" stereo groups, keyed by SMILES
	 * position. It then writes "a:", "oN:" and "&N:" lists, with groups in increasing number and
	 * empty numbers skipped. It writes "r," only when no atom has a group, the molecule is not
	 * marked absolute, and some parity is neither 0 nor 48.
	 */
	boolean writeEnhancedStereoFeatures(MoleculeGraph mol, int[] smilesAtoms) {

		MolAtom a;
		int anum = smilesAtoms.length;
		int parity;
		boolean hasStereoFeature = false;
		boolean isRelParity = false;

		// the last element of absatoms holds the number of stored atoms
		int[] absatoms = new int[anum + 1];
		int[][] orAtoms = new int[anum][];
		int[][] andAtoms = new int[anum][];
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			// stereo group types: 1 absolute, 2 or, 3 and
			if (a.getStereoGroupType() == 1) {
				int pos = absatoms[absatoms.length - 1]++;
				absatoms[pos] = i;
				hasStereoFeature = true;
			}
			else if (a.getStereoGroupType() == 2) {
				int index = a.getStereoGroupNumber();
				// A group number at or past the current table size grows the table to number+1
				// slots, so numbers are not limited to the atom count.
				if (index >= orAtoms.length) {
					int[][] t = new int[index + 1][];
					System.arraycopy(orAtoms, 0, t, 0, orAtoms.length);
					orAtoms = t;
				}
				if (orAtoms[index] == null) {
					orAtoms[index] = new int[1];
				}
				else {
					// Each member array grows by one slot per atom, so its length always equals
					// the member count and needs no separate counter.
					int[] t = new int[orAtoms[index].length + 1];
					System.arraycopy(orAtoms[index], 0, t, 0, orAtoms[index].length);
					orAtoms[index] = t;
				}
				orAtoms[index][orAtoms[index].length - 1] = i;
				hasStereoFeature = true;
			}
			else if (a.getStereoGroupType() == 3) {
				int index = a.getStereoGroupNumber();
				if (index >= andAtoms.length) {
					int[][] t = new int[index + 1][];
					System.arraycopy(andAtoms, 0, t, 0, andAtoms.length);
					andAtoms = t;
				}
				if (andAtoms[index] == null) {
					andAtoms[index] = new int[1];
				}
				else {
					int[] t = new int[andAtoms[index].length + 1];
					System.arraycopy(andAtoms[index], 0, t, 0, andAtoms[index].length);
					andAtoms[index] = t;
				}
				andAtoms[index][andAtoms[index].length - 1] = i;
				hasStereoFeature = true;
			}
			parity = mol.getParity(i);
			if (parity != 0 && parity != 48) {
				isRelParity = true;
			}
		}
		int acnt = absatoms[absatoms.length - 1];

		if (!hasStereoFeature && !mol.isAbsStereo() && isRelParity) {
			this.stringBuffer.append("r,");
		}
		if (acnt > 0) {
			this.stringBuffer.append("a:");
		}
		for (int i = 0; i < acnt; i++) {
			this.stringBuffer.append(absatoms[i] + ",");
		}
		for (int i = 0; i < orAtoms.length; i++) {
			if (orAtoms[i] != null) {
				this.stringBuffer.append("o" + i + ":");
				for (int j = 0; j < orAtoms[i].length; j++) {
					this.stringBuffer.append(orAtoms[i][j] + ",");
				}
			}
		}
		for (int i = 0; i < andAtoms.length; i++) {
			if (andAtoms[i] != null) {
				this.stringBuffer.append("&" + i + ":");
				for (int j = 0; andAtoms[i] != null && j < andAtoms[i].length; j++) {
					this.stringBuffer.append(andAtoms[i][j] + ",");
				}
			}
		}
		if (hasStereoFeature || !mol.isAbsStereo() && isRelParity) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * For every bond whose first stereo value is 24, writes the SMILES position of its first atom
	 * and its SMILES bond number as a pair. For example, such a bond starting at SMILES atom 5 and
	 * numbered 4 gives "w:5,4,".
	 */
	boolean writeWigglyBond(MoleculeGraph mol, int[] smilesBondIdx, int[] ctab2smi) {

		int bcnt = smilesBondIdx.length;
		MolBond bond;
		boolean found = false;
		int len = this.stringBuffer.length();

		this.stringBuffer.append("w:");

		for (int i = 0; i < bcnt; i++) {
			bond = mol.getBond(i);
			if (bond.getStereo1(null) == 24) {
				int idx = mol.indexOf(bond.getNode1());
				this.stringBuffer.append((ctab2smi[idx] + "," + smilesBondIdx[i] + ","));
				found = true;
			}
		}

		if (!found) {
			this.stringBuffer.setLength(len);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Writes one ';'-ended slot per SMILES atom, holding its alias, then "_p" for atomic number
	 * 117 or "_R" plus the R-group number for 115. Only an alias or an R-group entry counts as
	 * found, so a "_p" alone is rolled back. For three atoms with alias "X" on the second, "$;X;;"
	 * becomes "$;X;$,".
	 */
	boolean writeAliasStrings(MoleculeGraph mol, int[] smilesAtoms) {

		int anum = smilesAtoms.length;
		MolAtom a;
		boolean found = false;
		int len = this.stringBuffer.length();

		this.stringBuffer.append("$");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			String alias = a.getAliasstr();
			if (alias != null) {
				this.stringBuffer.append(alias);
				found = true;
			}
			int atno = a.getAtno();
			if (atno == 117) {
				this.stringBuffer.append("_p");
			}
			else if (atno == 115) {
				int rg = a.getRgroup();
				this.stringBuffer.append("_R" + rg);
				found = true;
			}
			this.stringBuffer.append(";");
		}
		int end = this.stringBuffer.length();
		if (!found) {
			this.stringBuffer.setLength(len);
			return false;
		}
		else {
			// The last ';' is turned into the closing '$', and a comma is added so the section
			// ends like the others.
			this.stringBuffer.setCharAt(end - 1, '$');
			this.stringBuffer.append(",");
			return true;
		}
	}

	/**
	 * Fragment numbers run on across reactants, then agents, then products. Only components with
	 * more than one fragment are written, joined by '.', with a comma at the end. A two-fragment
	 * reactant, a one-fragment agent and a three-fragment product give "f:0.1,3.4.5,".
	 */
	boolean writeMolFragments(RxnMolecule rxn) {

		boolean found = false;
		int len = this.stringBuffer.length();
		this.stringBuffer.append("f:");

		int cnt = 0;
		// reactants
		for (int i = 0; i < rxn.getReactantCount(); i++) {
			Molecule m = rxn.getReactant(i);
			int fcnt = m.getFragCount();
			if (fcnt > 1) {
				for (int j = 0; j < fcnt; j++) {
					if (j + 1 < fcnt) {
						this.stringBuffer.append((cnt + j) + ".");
					}
					else {
						this.stringBuffer.append((cnt + j) + ",");
					}
				}
				found = true;
			}
			// Single-fragment components still advance the count, so later numbers keep their
			// global positions.
			cnt += fcnt;
		}
		// agents
		for (int i = 0; i < rxn.getAgentCount(); i++) {
			Molecule m = rxn.getAgent(i);
			int fcnt = m.getFragCount();
			if (fcnt > 1) {
				for (int j = 0; j < fcnt; j++) {
					if (j + 1 < fcnt) {
						this.stringBuffer.append((cnt + j) + ".");
					}
					else {
						this.stringBuffer.append((cnt + j) + ",");
					}
				}
				found = true;
			}
			cnt += fcnt;
		}
		// products
		for (int i = 0; i < rxn.getProductCount(); i++) {
			Molecule m = rxn.getProduct(i);
			int fcnt = m.getFragCount();
			if (fcnt > 1) {
				for (int j = 0; j < fcnt; j++) {
					if (j + 1 < fcnt) {
						this.stringBuffer.append((cnt + j) + ".");
					}
					else {
						this.stringBuffer.append((cnt + j) + ",");
					}
				}
				found = true;
			}
			cnt += fcnt;
		}

		if (!found) {
			this.stringBuffer.setLength(len);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * First rewrites the flag bits of each flagged double bond so that they hold the configuration
	 * relative to each end's neighbour with the lowest SMILES position. It then lists the SMILES
	 * bond numbers carrying 0x20000 under "c:" and those carrying 0x40000 under "t:". The rewrite
	 * changes dbsActiveBonds in place, so the inherited state keeps the converted flags
	 * afterwards.
	 */
	boolean writeCTinRings(MoleculeGraph mol, int[] smilesBondIdx, int[] ctab2smi) {

		int[][] ctab = mol.getCtab();
		int[][] drawnBonds = this.dbsActiveBonds;
		int[] nb_atoms;

		int FLAGS_OF_INTEREST = 0x60000;

		// The flag table is read in step with molecule bond indices, so row i must describe bond
		// i.
		for (int i = 0; i < drawnBonds.length; i++) {
			MolBond bond = mol.getBond(i);
			int gtype = bond.getType();
			int bflags = drawnBonds[i][0];
			if (gtype == 2 && (bflags & FLAGS_OF_INTEREST) != 0) {
				int idx0 = drawnBonds[i][1];
				int idx1 = drawnBonds[i][2];
				int ref0 = 0;
				int ref1 = 0;
				int atom;
				int min0 = Integer.MAX_VALUE;
				int min1 = Integer.MAX_VALUE;
				// get lowest nb atom
				nb_atoms = ctab[idx0];
				for (int k = 0; k < nb_atoms.length; k++) {
					atom = nb_atoms[k];
					// The other end of the double bond is left out, so the reference is a
					// substituent chosen by its place in the SMILES order.
					if (atom != idx1) {
						if (ctab2smi[atom] < min0) {
							min0 = ctab2smi[atom];
							ref0 = atom;
						}
					}
				}
				nb_atoms = ctab[idx1];
				for (int k = 0; k < nb_atoms.length; k++) {
					atom = nb_atoms[k];
					if (atom != idx0) {
						if (ctab2smi[atom] < min1) {
							min1 = ctab2smi[atom];
							ref1 = atom;
						}
					}
				}
				// calc ct
				int my_ct;
				// 0x40000 is tested first, so a bond with both bits set is treated as 32.
				if ((bflags & 0x40000) != 0) {
					my_ct = 32;
				}
				else if ((bflags & 0x20000) != 0) {
					my_ct = 64;
				}
				else {
					my_ct = 0;
				}
				int ct = bond.transformCT(mol.getAtom(ref0), mol.getAtom(ref1), my_ct);
				// set flag
				bflags &= ~FLAGS_OF_INTEREST;
				if (ct == 64) {
					bflags |= 0x20000;
				}
				else {
					bflags |= 0x40000;
				}
				drawnBonds[i][0] = bflags;
			}
		}

		int len = this.stringBuffer.length();

		boolean datFound = false;
		len = this.stringBuffer.length();
		int bcnt = smilesBondIdx.length;

		this.stringBuffer.append("c:");

		for (int i = 0; i < bcnt; i++) {
			if ((drawnBonds[i][0] & 0x20000) != 0) {
				this.stringBuffer.append(smilesBondIdx[i] + ",");
				datFound = true;
			}
		}
		if (!datFound) {
			this.stringBuffer.setLength(len);
		}

		boolean tFound = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("t:");

		for (int i = 0; i < bcnt; i++) {
			if ((drawnBonds[i][0] & 0x40000) != 0) {
				this.stringBuffer.append(smilesBondIdx[i] + ",");
				tFound = true;
			}
		}
		if (!tFound) {
			this.stringBuffer.setLength(len);
		}

		if (!datFound && !tFound) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Converts each atom's local parity from molecule neighbour order to SMILES neighbour order,
	 * and lists under "@:" the atoms whose converted value is 16 and under "@@:" those with 32. An
	 * atom is listed only when its local parity differs from its parity, and atoms with local
	 * parity 0 or 48 are skipped. The written indices are SMILES positions.
	 */
	boolean writeLocalParity(MoleculeGraph mol, int[] smilesAtoms, int[] ctab2smi) {

		int[][] ctab = mol.getCtab();
		boolean datFound = false;
		int len = this.stringBuffer.length();

		int anum = smilesAtoms.length;

		this.stringBuffer.append("@:");

		for (int i = 0; i < anum; i++) {
			int idx = smilesAtoms[i];
			int parity = mol.getLocalParity(idx) & 0x30;
			if (parity == 0 || parity == 48) {
				continue;
			}
			int[] nb_atoms = ctab[idx];
			// With three neighbours, Integer.MAX_VALUE fills the fourth place so that it ranks
			// after every real index in both sign calculations; each listed atom needs at least
			// three neighbours.
			int par = MolAtom.paritySign(ctab2smi[nb_atoms[0]],
										 ctab2smi[nb_atoms[1]],
										 ctab2smi[nb_atoms[2]],
										 (nb_atoms.length == 4 ? ctab2smi[nb_atoms[3]] : Integer.MAX_VALUE));
			// Equal signs mean that both neighbour orders give the same handedness, so the parity
			// is kept; otherwise XOR with 0x30 swaps the values, for example 16 becomes 32.
			par = (par == MolAtom.paritySign(nb_atoms[0],
											 nb_atoms[1],
											 nb_atoms[2],
											 (nb_atoms.length == 4 ? nb_atoms[3] : Integer.MAX_VALUE)) ?
				   parity : parity ^ 0x30);
			if (par == 16) {
				if (parity != (mol.getParity(idx) & 0x30)) {
					this.stringBuffer.append((i + ","));
					datFound = true;
				}
			}
		}

		if (!datFound) {
			this.stringBuffer.setLength(len);
		}

		boolean ptFound = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("@@:");

		// The same conversion as the pass above, repeated so the "@@:" list follows the complete
		// "@:" list.
		for (int i = 0; i < anum; i++) {
			int idx = smilesAtoms[i];
			int parity = mol.getLocalParity(idx) & 0x30;
			if (parity == 0 || parity == 48) {
				continue;
			}
			int[] nb_atoms = ctab[idx];
			int par = MolAtom.paritySign(ctab2smi[nb_atoms[0]],
										 ctab2smi[nb_atoms[1]],
										 ctab2smi[nb_atoms[2]],
										 (nb_atoms.length == 4 ? ctab2smi[nb_atoms[3]] : Integer.MAX_VALUE));
			par = (par == MolAtom.paritySign(nb_atoms[0],
											 nb_atoms[1],
											 nb_atoms[2],
											 (nb_atoms.length == 4 ? nb_atoms[3] : Integer.MAX_VALUE)) ?
				   parity : parity ^ 0x30);
			if (par == 32) {
				if (parity != (mol.getParity(idx) & 0x30)) {
					this.stringBuffer.append((i + ","));
					ptFound = true;
				}
			}
		}

		if (!ptFound) {
			this.stringBuffer.setLength(len);
		}

		if (!datFound && !ptFound) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Makes five passes over the SMILES atoms, one per prefix, mapping radical values 1, 2, 6, 10
	 * and 3 to "^1:" through "^5:". Each pass rolls back its own prefix when no atom matches. For
	 * example, value 1 on SMILES atoms 0 and 4 gives "^1:0,4,".
	 */
	boolean writeRadicals(MoleculeGraph mol, int[] smilesAtoms) {

		int anum = smilesAtoms.length;
		MolAtom a;
		boolean found = false;
		boolean anyFound = false;
		int len = this.stringBuffer.length();
		int rad;

		this.stringBuffer.append("^1:");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			rad = a.getRadical();
			if (rad == 1) {
				this.stringBuffer.append((i + ","));
				found = true;
			}
		}
		if (!found) {
			this.stringBuffer.setLength(len);
		}
		// The result is true when any one of the five passes wrote atoms.
		anyFound |= found;

		found = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("^2:");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			rad = a.getRadical();
			if (rad == 2) {
				this.stringBuffer.append((i + ","));
				found = true;
			}
		}
		if (!found) {
			this.stringBuffer.setLength(len);
		}
		anyFound |= found;

		found = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("^3:");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			rad = a.getRadical();
			if (rad == 6) {
				this.stringBuffer.append((i + ","));
				found = true;
			}
		}
		if (!found) {
			this.stringBuffer.setLength(len);
		}
		anyFound |= found;

		found = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("^4:");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			rad = a.getRadical();
			if (rad == 10) {
				this.stringBuffer.append((i + ","));
				found = true;
			}
		}
		if (!found) {
			this.stringBuffer.setLength(len);
		}
		anyFound |= found;

		found = false;
		len = this.stringBuffer.length();
		this.stringBuffer.append("^5:");
		for (int i = 0; i < anum; i++) {
			a = mol.getAtom(smilesAtoms[i]);
			rad = a.getRadical();
			if (rad == 3) {
				this.stringBuffer.append((i + ","));
				found = true;
			}
		}
		if (!found) {
			this.stringBuffer.setLength(len);
		}
		anyFound |= found;

		if (!anyFound) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Shifts SMILES bond numbers by molecule bond index range, counting the bonds of reactants,
	 * agents and products. Reactant bonds are unchanged, bonds in the agent range go up by the
	 * product bond count, and later bonds go down by the agent bond count. With 2 reactant, 1
	 * agent and 3 product bonds, bond 2 moves up by 3 and bonds 3 to 5 move down by 1.
	 */
	static void correctSmiBondIdx(int[] smilesBondIdx, RxnMolecule rxnmol) {

		int cntR = 0;
		int cntP = 0;
		int cntA = 0;
		for (int i = 0; i < rxnmol.getReactantCount(); i++) {
			cntR += rxnmol.getReactant(i).getEdgeCount();
		}
		for (int i = 0; i < rxnmol.getProductCount(); i++) {
			cntP += rxnmol.getProduct(i).getEdgeCount();
		}
		for (int i = 0; i < rxnmol.getAgentCount(); i++) {
			cntA += rxnmol.getAgent(i).getEdgeCount();
		}

		for (int i = 0; i < smilesBondIdx.length; i++) {
			if (i >= cntR) {
				if (i < cntA + cntR) {
					smilesBondIdx[i] += cntP;
				}
				else {
					smilesBondIdx[i] -= cntA;
				}
			}
		}
	}
}
