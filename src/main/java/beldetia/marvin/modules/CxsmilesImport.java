/*
 * Reads the extended-feature section of a CXSMILES string and applies it to an already built
 * molecule. readExtendedFeatures scans from a given index. Letters pick a state, and each number
 * that follows is read according to that state. The states cover stereo groups, wiggly bonds,
 * fragment fusion in reactions, cis/trans marks, symmetric chirality, radicals and `$` atom
 * labels. Scanning stops at a `|`, space or tab, whose index is returned, or at the end of the
 * string. getFragment turns one running fragment index into a reactant, agent or product of a
 * reaction.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

public class CxsmilesImport extends SmilesImport {

    int readExtendedFeatures(int i, String cxs, Molecule m)
	throws IOException 
    {
	// The state says how the next number is used: 1 means a stereo group number, and 2, 3–4, 5–6,
	// 7, 8, 9, 10, 11 and 12–13 mean atom or bond indices for the feature chosen by the last
	// letter.
	int state = -1;
	int rootWedgeType = -1, rootWedgeNum = -1;
	int radType = -1;
	MolAtom atom = null;
	MolBond bond = null;

	int natoms = 0;
	Molecule addFrag = null;
	int totalIncluded = 0;
	int strLength = cxs.length();
	RxnMolecule rxn = null;

	for (; i < strLength; ++i) {
	    char ch = cxs.charAt(i);
			
	    if (ch == 'r') {
		m.setAbsStereo(false);
	    } else if (ch == 'a') {
		rootWedgeType = 1; // absolute stereo group
		state = 2;
	    } else if (ch == 'o') {
		rootWedgeType = 2; // "or" stereo group
		state = 1;
	    } else if (ch == '&') {
		rootWedgeType = 3; // "and" stereo group
		state = 1;
	    } else if (ch == 'w') {
		state = 3; //wiggly bond
	    } else if (ch == 'f') {
		state = 5; //SRU bridge
	    } else if (ch == 'c') {
		state = 7; // Cis-trans
	    } else if (ch == 't') {
		state = 8; // Cis-trans
	    } else if (ch == 'u') {
		state = 9;
	    } else if (ch == '@') {
		// A second `@` right after the first gives state 11 instead of 10.
		state = (i > 0 && cxs.charAt(i-1) == '@')? 11:10; // symmetric chirality
	    } else if (ch == '^') {
		state = 12; // Radical
	    } else if (ch >= '0' && ch <= '9') {
		// Digits are read into one decimal number, so "12," gives 12; the `--i` leaves `i` on the
		// last digit so that the outer loop's `++i` moves onto the next character.
		int val = 0;
		for(; i < strLength; ++i)
		{
		    ch = cxs.charAt(i);
		    if (ch < '0' || ch > '9') {
			--i;
			break;
		    }
		    val = 10*val + ((int)ch - (int)'0');
		}
		// After `o` or `&` the first number is the group number; switching to state 2 makes every
		// later number an atom index in that group.
		if (state == 1) {
		    rootWedgeNum = val;
		    state = 2;
		} else if (state == 2) {
		    MolAtom a = m.getAtom(val);
		    if (a == null) {
			throw new IOException(
			    "Extended Feature import error.\n"+
			    "Could not set atom "+val+" to group"+rootWedgeNum+". "+
			    "The atom doesn't exist.");
		    }
		    a.setStereoGroupType(rootWedgeType);
		    if (rootWedgeType != 1) { // the absolute group has no number
			a.setStereoGroupNumber(rootWedgeNum);
		    }
		} else if (state == 3) {
		    atom = m.getAtom(val);
		    state = 4;
		} else if (state == 4) {
		    bond = m.getBond(val);
		    if (bond == null || atom == null) {
			throw new IOException(
			    "Extended Feature import error.\n"+
			    "Could not set wiggly bond "+val+". "+
			    "The bond, or the from atom "+
			    "doesn't exist.");
		    }
		    bond.setFlags(24, 24);
		    // The bond is turned so that its first node is the atom named before it.
		    if (bond.getNode1() != atom) {
			bond.swap();
		    }
		    atom.setFlags(48, 48);
		    // Going back to state 3 lets atom/bond pairs repeat in the same list.
		    state = 3;

		} else if (state == 5) {
		    if (m instanceof RxnMolecule) {
			rxn = (RxnMolecule)m;
		    } else if (m instanceof RgMolecule) {
			Molecule root = ((RgMolecule)m).getRoot();
			if (root instanceof RxnMolecule) {
			    rxn = (RxnMolecule) root;
			}
		    }
		    if (rxn == null) {
			// Fragment fusion applies only to reactions (directly or as the root of an
			// RgMolecule); otherwise scanning stops here and the current index is returned.
			return i;
		    }
		    // Each fused fragment is removed from the reaction, which shifts later indices down by
		    // one. For "0.1,2.3", 0 picks fragment 0 and 1 is fused in, so totalIncluded becomes
		    // 1; then 2 picks fragment 1 and 3 fuses fragment 2.
		    addFrag = getFragment(rxn, val-totalIncluded, false);
		    state = 6;
		} else if (state ==6) {
		    // Only `.` keeps state 6 between numbers, so every number after the first in a
		    // dot-joined group is removed and fused into addFrag.
		    addFrag.fuse(getFragment(rxn, val-totalIncluded, true));
		    ++totalIncluded;
		} else if (state == 7) { //Cis-trans
		    bond = m.getBond(val);
		    if (bond != null) {
			// The neighbour rows of the connection table hold atom indices. On each bond end, the
			// lowest-indexed neighbour other than the opposite end is used as the reference atom
			// for transformCT.
			int [][]ctab = m.getCtab();
			int index1 = m.indexOf(bond.getAtom1());
			int index2 = m.indexOf(bond.getAtom2());
			int v1 = Integer.MAX_VALUE;
			int []vt = ctab[index1];
			for (int j = 0; j < vt.length; ++j) {
			    if (vt[j] != index2 && vt[j] < v1) {
				v1 = vt[j];
			    }
			}

			int v2 = Integer.MAX_VALUE;
			vt = ctab[index2];
			for (int j = 0; j < vt.length; ++j) {
			    if (vt[j] != index1 && vt[j] < v2) {
				v2 = vt[j];
			    }
			}
			MolAtom a1 = m.getAtom(v1);
			MolAtom a2 = m.getAtom(v2);
			int ct = bond.transformCT(a1, a2, 64);
			bond.setFlags(ct, 224);
		    }
		} else if (state == 8) { // Cis-trans
		    bond = m.getBond(val);
		    if (bond != null) {
			int [][]ctab = m.getCtab();
			int index1 = m.indexOf(bond.getAtom1());
			int index2 = m.indexOf(bond.getAtom2());

			int []vt = ctab[index1];
			int v1 = Integer.MAX_VALUE;
			for (int j = 0; j < vt.length; ++j) {
			    if (vt[j] != index2 && vt[j] < v1) {
				v1 = vt[j];
			    }
			}

			vt = ctab[index2];
			int v2 = Integer.MAX_VALUE;
			for (int j = 0; j < vt.length; ++j) {
			    if (vt[j] != index1 && vt[j] < v2) {
				v2 = vt[j];
			    }
			}
			MolAtom a1 = m.getAtom(v1);
			MolAtom a2 = m.getAtom(v2);
			// Same as the `c` case, but 32 is passed to transformCT instead of 64.
			int ct = bond.transformCT(a1, a2, 32);
			bond.setFlags(ct, 224);
		    }
		} else if (state == 9) {// cis or trans unknown
		    bond = m.getBond(val);
		    if (bond != null) {
			// Sets bit 0x80 on top of the current flags, written under mask 224.
			bond.setFlags(bond.getFlags()|0x80, 224);
		    }
		} else if (state == 10) {// symmetric chirality appear value
		    MolAtom a = m.getAtom(val);
		    if (a != null) {
			a.setFlags(16, 48);
		    }
		} else if (state == 11) {// symmetric chirality disappear value
		    MolAtom a = m.getAtom(val);
		    if (a != null) {
			a.setFlags(32, 48);
		    }
		} else if (state == 12) {
		    // Radical codes map as 1→1, 2→2, 3→6, 4→10 and 5→3; any other number throws.
		    radType = val == 1?1:
			(val == 2?2:
			(val == 3?6:
			(val == 4?10:
			(val == 5?3:0))));
		    if (radType == 0) {
			throw new IOException("Radical type not supported.");
		    }
		    // Numbers after the radical code are atom indices that get this radical type.
		    state = 13;

		} else if (state == 13) {
		    MolAtom a = m.getAtom(val);
		    if (a == null) {
			throw new IOException(
			    "Extended Feature import error.\n"+
			    "Could not set atom "+val+" to radical"+radType+". "+
			    "The atom doesn't exist.");
		    }
		    a.setRadical(radType);
		}
	    } else if (ch == '$') { // atom labels
		// Labels are separated by `;` and go to atoms 0, 1, 2 … in order; an empty label only
		// moves to the next atom.
		natoms = 0;
		for(++i; i < strLength; ++i) {
		    ch = cxs.charAt(i);
		    if (ch == ';'){
			++natoms;
			continue;
		    } else if (ch == '$' || ch == ',') {
			break;
		    } else if (ch == '|' || ch == ' ' || ch == '\t') {
			return i;
		    } 
		    int ii = i;
		    // Scans to the next `;` or `$`, which ends this label.
		    for (; i < strLength && ch != '$' && ch != ';'; ++i, ch = cxs.charAt(i))
		    {
		    }
		    String aa = cxs.substring(ii, i);
		    int l = aa.length();
		    MolAtom aat = m.getAtom(natoms);

		    // A label ending in "_p" turns the atom into atno 117 and keeps the text before the
		    // suffix as its alias.
		    if (aa.charAt(l-1) == 'p' && aa.charAt(l-2) == '_') { // pseudoatom
			aat.setAtno(117);
			aat.setAliasstr(aa.substring(0, l-2));
		    } else if (aa.charAt(0) == '_' && aa.charAt(1) == 'R') { //Rgroup

			// The digits after "_R" give the R-group number, for example "_R12" gives 12.
			int n = 0;
			for (int nn = 2; nn < l; ++nn) {
			    char c = aa.charAt(nn);
			    if (c > '9' || c < '0') {
				break;
			    }
			    n = 10*n + (c - '0');
			}
			// only atoms of type 112 or with the [$([#1,*])] query become R-groups
			if (aat.getAtno() == 112 || (aat.getQuerystr().equals("[$([#1,*])]"))) {
			    aat.setQuerystr(null);
			    aat.setAtno(115);
			    aat.setRgroup(n);
			}
		    } else { //alias label
			aat.setAliasstr(aa);
		    }
		    // Steps back so that the loop's `++i` lands on the delimiter, which then counts the
		    // next atom or ends the label list.
		    --i;
		}
						
	    } else if (ch == '|' || ch == ' ' || ch == '\t'){
		return i;
	    } else if (ch == ',' || ch == ':') {
		// A `,` or `:` after fragment numbers starts a new fragment group; in every other state it
		// is only a separator.
		state = (state == 6)?5:state; //another context with ","
	    } else if (ch == '.') {
	    } else {
		throw new IOException(ch+": unknown BeldeTia Extended SMILES feature");
	    }
	}
	return strLength;
    }

    /**
     * Fragment indices count reactants first, then agents, then products. With 2 reactants and 1
     * agent, index 3 is product 0. When `remove` is set, the structure is taken out with type code
     * 0, 2 or 1 for reactant, agent or product.
     */
    Molecule getFragment(RxnMolecule mp, int ind, boolean remove) {
	int rs = mp.getReactantCount();
	int ps = mp.getAgentCount();
	if (ind < rs) {
	    if (remove) {
		return mp.removeStructure(0, ind);
	    }
	    return mp.getReactant(ind);
	} else if (ind < rs + ps) {
	    if (remove) {
		return mp.removeStructure(2, ind - rs);
	    }
	    return mp.getAgent(ind-rs);
	} else {
	    if (remove) {
		return mp.removeStructure(1, ind - rs - ps);
	    }
	    return mp.getProduct(ind - rs - ps);
	}
    }
}
