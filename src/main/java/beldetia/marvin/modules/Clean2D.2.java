package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 * Atom Z coordinates act as state flags here: 2 marks atoms already drawn, branch atoms are first
 * placed with Z 1, and ligands still to place are picked by testing Z.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
	private boolean Debug = false;
	private int partialCleanType = 1;

	MoleculeGraph molfrag;
	double[][] intang;
	int[] origStereo2;
	int[] atomFlags;  	// bit 1 is set for ring atoms

	Vector doneBonds; //in molfrag
	Vector allRbond;
	MolAtom[][] rings;
	BitSet[] ringBitset;
	Vector brokenEdges; //in molfrag
	Vector startPoints; //in molfrag

	Vector newRing; //in rings
	Vector ringForOptNu;
	int[][] atomInRing; //in rings
	Vector ringPool; // ring indices
	boolean[] donerings;
	MolBond[] RingCloseBond;

	int[] branchRing; // indices of the branch rings

	int[][] ctab;
	int[][] btab;


    /***********************************************************************************/
	/* DRAW RING                                                                       */
    /***********************************************************************************/

	boolean startDrawRing(boolean actated, Object[] actationElem) {

		MoleculeGraph molfrag0 = molfrag;

		int ringI = ((Integer) actationElem[1]).intValue();

		MolAtom[] act = rings[ringI];

		int mul = act.length;
		long startTime = System.currentTimeMillis();

		// first ring: its first bond is fixed at the origin
		if (actated && partialCleanType == 1) {
			MolBond b = molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[1])]);
			double hbl = molfrag0.getDesiredLength(b);
			act[0].setXYZ(0, 0, 2);
			act[1].setXYZ(0, hbl, 2);
			doneBonds.addElement(b);
			actated = false;
		}

		// The tags are compared with ==, so only the same interned literals "e" and "f" select
		// these branches; an equal but newly built string falls through to the last branch.
		if (actationElem[0] == "e") { //EDGEBUT

			putIntAng();
			// A result below 1 means the ring crossed a bond; except in partial clean type 2 the
			// angles are regenerated and a fixed shape is drawn.
			if (drawRing(act, ringI, startTime, 0) < 1
					&& (partialCleanType != 2)) {
				regenIntAng();
				if (Debug)
					System.err.println("Couldn't draw ring without bond crossing");
				drawFixedRing(act);
			}

			// Emptied after drawing so the next ring sees no stale closure bond.
			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];

			doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[1])][molfrag0.indexOf(act[mul - 1])]));

			// From here on rings[ringI] lacks its first atom and has mul - 1 entries.
			MolAtom[] act2 = new MolAtom[mul - 1];
			System.arraycopy(act, 1, act2, 0, mul - 1);
			rings[ringI] = act2;
		} else if (actationElem[0] == "f") { //FUSED
			int labelsize = actationElem.length;
			for (int i = 1; i < labelsize; i++) {

				long startTime2 = System.currentTimeMillis();

				MolAtom lcom = null;
				int ringInRingsI = ((Integer) actationElem[i]).intValue();
				act = rings[ringInRingsI];
				mul = act.length;
				for (int j = 0; j < mul; j++) {
					// Two consecutive drawn atoms are the edge shared with an already drawn ring;
					// the modulo also tests the last and first atom as a pair.
					if (act[j].getZ() == 2.0 && act[(j + 1) % mul].getZ() == 2.0) {
						lcom = act[j];
						break;
					}
				}
				if (lcom != null) {
					rearrRing(act, lcom);
					RingCloseBond = new MolBond[1];
					int btabelem = btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])];
					RingCloseBond[0] = molfrag0.getBond(btabelem);
				} else {
					if (Debug)
						System.err.println("Rearrange the ring is not possible");
				}

				putIntAng();
				if (drawRing(act, ringInRingsI, startTime2, 0) < 1
						&& (partialCleanType != 2)) {
					regenIntAng();
					if (Debug)
						System.err.println("Couldn't draw ring without bond crossing");
					drawFixedRing(act);
				}

				doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])]));
			}

			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];
		} else { //ACTUAL

			if(partialCleanType == 2) {
				MolAtom lcom = null;
				for (int j = 0; j < mul; j++) {
					if (act[j].getZ() == 2.0 && act[(j + 1) % mul].getZ() == 2.0) {
						lcom = act[j];
						break;
					}
				}
				rearrRing(act, lcom);
			}

			RingCloseBond = new MolBond[1];
			int btabelem = btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])];
			RingCloseBond[0] = molfrag0.getBond(btabelem);

			putIntAng();
			if (drawRing(act, ringI, startTime, 0) < 1
					&& (partialCleanType != 2)) {
				regenIntAng();
				if (Debug)
					System.err.println("Couldn't draw ring without bond crossing");
				drawFixedRing(act);
			}

			if (RingCloseBond.length > 0) RingCloseBond = new MolBond[0];

			doneBonds.addElement(molfrag0.getBond(btab[molfrag0.indexOf(act[0])][molfrag0.indexOf(act[act.length - 1])]));
		}

		return actated;
	}



	boolean containsRingPool(int act) {
		int elsize = ringPool.size();
		for(int i = 0; i < elsize; i++) {
			if (((Integer) ringPool.elementAt(i)).intValue() == act) return true;
		}
		return false;
	}


	/**
	 * Matching bond atoms one common atom 
	 */
	static MolAtom getCommonAtom(MolBond bond1,MolBond bond2) {
	 	if (bond1.getNode1()==bond2.getNode1()) return  bond1.getAtom1();
		if (bond1.getNode1()==bond2.getNode2()) return bond1.getAtom1();
		if (bond1.getNode2()==bond2.getNode1()) return bond2.getAtom1();
		if (bond1.getNode2()==bond2.getNode2()) return bond2.getAtom2();
		return null;
	}


	/**
	 * Create rings
	 */
	void createAllrings (int[][] allRing) { // int[][] input
		MoleculeGraph molfrag0 = molfrag;
		atomInRing = new int[molfrag0.getAtomCount()][];
		for (int i = atomInRing.length-1; i >= 0; i--) {
			atomInRing[i] = new int[0];
		}
		int ringj = 0, inringatom = 0, mtabelem = 0;
		int maxringelem = allRing.length;
		for (int ringi = 0; ringi < maxringelem; ringi++) {
			int[] allRingi = allRing[ringi];
			ringj = ringi; // into the new rings, the same order !!!
			int maxringj = allRingi.length;

			for (int Rj = 0; Rj < maxringj; Rj++) {

				int aRj = allRingi[Rj];

				atomFlags[aRj] |= 1;
				//rings:  matrix. (ring atoms index)  ring indices this atom is in
				inringatom = atomInRing[aRj].length + 1;
				int[] atomsring = new int[inringatom];
				System.arraycopy(atomInRing[aRj], 0, atomsring, 0, inringatom-1);
				atomsring[inringatom-1] = ringj;
				atomInRing[aRj] = atomsring;

				// ring bond between this atom and the next one
				mtabelem = (Rj < allRingi.length-1)? Rj+1 : 0;
				// Consecutive entries must be bonded and the last closes to the first, e.g. ring
				// {3,4,5} adds bonds 3-4, 4-5 and 5-3, each only once.
				MolBond ba = molfrag0.getBond(btab[allRingi[Rj]][allRingi[mtabelem]]);
				if (!(allRbond.contains(ba))) allRbond.addElement(ba);
			}
		}
	}

	void createRingsforOptNu() {
		MoleculeGraph molfrag0 = molfrag;
		// Appended in ring order, so indices match rings only if ringForOptNu starts empty.
		int ringsl = rings.length;
		for (int i = 0; i < ringsl; i++) {
			MolAtom[] act = rings[i];
			int actl = act.length;
			int[] hind = new int[actl];
			for (int j = 0; j < actl; j++) {
				hind[j] = molfrag0.indexOf(act[j]);
			}
			ringForOptNu.addElement(hind);
		}
	}




	// FUSED RING?
	// putting the rings as one sliced ring
	void slice(Vector l) {
		MoleculeGraph molfrag0 = molfrag;

		int max = molfrag0.getAtomCount();
		int actual = 0;
		int labelsize = l.size();
		for (int i = 0; i < labelsize; i++) {
			// Shared atoms count once per ring, so two fused six-membered rings give 12 entries
			// for 10 atoms.
			actual = actual + rings[((Integer) l.elementAt(i)).intValue()].length;
		}

		if (partialCleanType == 2){
			for (int i = 0; i < max; i++) {
				if ((atomFlags[i] & 1) == 0 && (molfrag0.getAtom(i).getZ() == 2.0)) {
					actual ++;
				}
			}
		}

		MolAtom[] slice = new MolAtom[actual];

		//rings->slice
		int place = 0;
		for (int i = 0; i < labelsize; i++) {
			MolAtom[] r = rings[((Integer) l.elementAt(i)).intValue()];
			System.arraycopy(r,0,slice,place,r.length);
			place = place + r.length;
		}

		if (partialCleanType == 2){
			for (int i = 0; i < max; i++) {
				MolAtom molatom = molfrag0.getAtom(i);
				if ((atomFlags[i] & 1) == 0 && (molatom.getZ() == 2.0)) {
					slice[place] = molatom;
					place++;
				}
			}
		}

		//fused rings ligands to build the tree *************************
		//ring atoms ligands in another ring
		//broken side

		for (MolAtom anamol : slice) {
			int anmax = anamol.getEdgeCount();
			for (int j = 0; j < anmax; j++) {
				MolAtom aj = (MolAtom) anamol.getLigand(j);
				// startPoints and brokenEdges grow together and stay index-aligned; a neighbour
				// reached from two slice atoms is kept once, with the first bond found.
				if (!contains(slice, aj) && (aj.getZ() != 2.0) && !startPoints.contains(aj)) {
					MolBond aa = (MolBond) anamol.getEdge(j);
					brokenEdges.addElement(aa);
					startPoints.addElement(aj);
				}
			}
		}
	}

	/**
	 * Rearrangement startpoint 
	 */
	void rearrStartPoints() { //start point rearrangement
		Vector logpst = new Vector();
		int max = startPoints.size();

		if (max == 0) return;

		MolAtom reac;
		int i;
		int[] weight = new int[max];
		for (i = 0; i < max; i++) {
			reac = (MolAtom) startPoints.elementAt(i);
			logpst.addElement((MolAtom) ((MolBond) brokenEdges.elementAt(i)).getOtherNode(reac));
			logpst.addElement(reac);
			weight[i] = weight(logpst);
			logpst.removeAllElements();
		}

		sort(weight, startPoints, brokenEdges);

		// start points of zero weight at the end are moved to the front
		i = 0;
		// Bounded by i < max, so all-zero weights stop after max moves. After the insert the old
		// last element sits at index max and is removed there.
		while ((weight[max - 1] == 0) && i < max) {
			startPoints.insertElementAt(startPoints.elementAt(max - 1), 0);
			startPoints.removeElementAt(max);
			brokenEdges.insertElementAt(brokenEdges.elementAt(max - 1), 0);
			brokenEdges.removeElementAt(max);
			System.arraycopy(weight, 0, weight, 1, max - 1);
			weight[0] = 0;
			i++;
		}
	}

	/**
	 * Calculation branch start
	 */
	void calcBranchStart(MolAtom a1, MolBond aj) { //broken atom, broken mol bond
		MoleculeGraph molfrag0 = molfrag;
		MolAtom reactivea2 = (MolAtom) aj.getOtherNode(a1);
		int a2i = molfrag0.indexOf(reactivea2);
		// For a chain atom the bond to fix is its first bond to a drawn neighbour, else the broken
		// bond.
		if ((atomFlags[a2i] & 1) == 0) { // a2 is not a ring atom
			molfrag0.indexOf(a1);
			MolBond fixbond = aj;
			int bondCount = reactivea2.getBondCount();
			for (int i = 0; i < bondCount; i++) {
				if (((MolAtom) reactivea2.getLigand(i)).getZ() == 2.0) {
					fixbond = reactivea2.getBond(i);
					break;
				}
			}
			setFi(fixbond, a2i);
			return;
		}
		double x=0, y=0;

		int ringBurg = 0;		// summed weight of the placed ring neighbours
		double cx = 0.0, cy = 0.0;	// weighted coordinate sums of the placed ring neighbours
		int unplaced = 0;	// ligands of a2 not placed yet
		int r = 0;  // placed ligands sharing no ring with a2
		int ringl = 0;	// 1 if an unplaced ligand is a ring atom

		Vector ringofa2 = new Vector();

		int[] hrs = atomInRing[a2i];
		int rl2 = rings.length;
		for (int i = 0; i < rl2; i++) {
			if (ringBitset[i].get(a2i))
				ringofa2.addElement(rings[i]);
		}

		int le_a2 = ctab[a2i].length;
		for (int i = 0; i < le_a2; i++) {
			int j = ctab[a2i][i];
			MolAtom atomj = molfrag0.getAtom(j);
			if (atomj.getZ() == 2.0) {
				int ringall = 0;
				for (int q : hrs) {
					if (contains(atomInRing[j], q)) {
						ringall++;
					}
				}
				if (ringall > 0) {
					cx += atomj.getX() * ringall;
					cy += atomj.getY() * ringall;
					ringBurg = ringBurg + ringall;
				} else r++;
			} else {
				if (atomInRing[j].length > 0) ringl = 1;
				unplaced++;
			}
		}

		if (r == 0) { // every placed ligand shares a ring with a2
			// Points away from the placed ring neighbours, each weighted by the rings it shares
			// with a2.
			x = reactivea2.getX() - cx / ringBurg;
			y = reactivea2.getY() - cy / ringBurg;
			double length = Math.sqrt(x * x + y * y);
			// Near zero when the neighbours balance around a2; the largest ring of a2 then gives
			// the direction.
			if (length < 0.0001) {
				int maxring = 0;
				int maxringbur = 0;
				for (int i = 0; i < ringofa2.size(); i++) {
					if (((MolAtom[]) ringofa2.elementAt(i)).length > maxringbur) {
						maxring = i;
						maxringbur = ((MolAtom[]) ringofa2.elementAt(i)).length;
					}
				}
				for (int i = 0; i < le_a2; i++) {
					MolAtom atomj = molfrag0.getAtom(ctab[a2i][i]);
					if (atomj.getZ() == 2.0) {
						if (contains((MolAtom[]) ringofa2.elementAt(maxring), atomj)) {
							cx = cx + atomj.getX();
							cy = cy + atomj.getY();
						}
					}
				}
				x = cx / 2 - reactivea2.getX();
				y = cy / 2 - reactivea2.getY();
				length = Math.sqrt(x * x + y * y);
			}
			x = x / length;
			y = y / length;

			if (unplaced == 1) {
				a1.setXYZ(reactivea2.getX() + x, reactivea2.getY() + y, 1);
			} else if (unplaced == 2) {
				// Two unplaced ligands turn alternately to either side of the outward direction,
				// by 0.3 rad, or 0.6 rad when one is a ring atom.
				int right = 1;
				double deco = 0.3;
				if (ringl != 0) deco = 0.6;
				for (int j, i = 0; i < le_a2; i++) {
					if ((molfrag0.getAtom(j = ctab[a2i][i])).getZ() != 2.0) {
						right = -1 * right;
						double u = Math.cos(deco * right);
						double v = Math.sin(deco * right);
						(molfrag0.getAtom(j)).setXYZ(reactivea2.getX() + (u * x + v * y),
								reactivea2.getY() + (u * y - v * x),
								1);
					}
				}
			} else { // spread the unplaced ligands evenly around a2
				// Steps use the full degree and the ligand's position in ctab, e.g. four
				// neighbours give π/2 steps with drawn ones leaving gaps.
				double av = 2 * Math.PI / ctab[a2i].length;
				for (int i = 0, j; i < le_a2; i++) {
					if ((molfrag0.getAtom(j = ctab[a2i][i])).getZ() != 2.0) {
						double u = Math.cos(i * av);
						double v = Math.sin(i * av);
						(molfrag0.getAtom(j)).setXYZ(reactivea2.getX() + (u * x + v * y),
								reactivea2.getY() + (u * y - v * x),
								1);
					}
				}
			}
		}

		else { // some placed ligands share no ring with a2

			int les_a2 = ctab[a2i].length;
			DPoint3 origocm = reactivea2.getLocation();

			// Each drawn chain neighbour places at most one Z 0 ligand, rotated by half its angle
			// to the atom from locateLargestAngleIndex and at that neighbour's distance.
			for (int i = 0; i < les_a2 && unplaced > 0; i++) {
				int j = ctab[a2i][i];
				MolAtom atomj = molfrag0.getAtom(j);
				if (atomj.getZ() == 2.0 && atomInRing[j].length == 0) {
					int mellol = locateLargestAngleIndex(molfrag0, a2i, j, ctab[a2i]);
					double belso = origocm.angle2D(atomj.getX(), atomj.getY()) - origocm.angle2D((molfrag0.getAtom(mellol)).getX(), (molfrag0.getAtom(mellol)).getY());
					// Differences beyond π are taken the other way round the circle.
					if (Math.abs(belso) > Math.PI) {
						belso = Math.PI * 2 - belso;
					}

					x = atomj.getX() - reactivea2.getX();
					y = atomj.getY() - reactivea2.getY();
					belso = belso / 2;
					for (int k = 0; k < les_a2; k++) {
						MolAtom atomjk;
						if ((atomjk = molfrag0.getAtom(ctab[a2i][k])).getZ() == 0) {
							double u = Math.cos(belso);
							double v = Math.sin(belso);
							atomjk.setXYZ(reactivea2.getX() + (u * x + v * y),
									reactivea2.getY() + (u * y - v * x),
									1);
							unplaced--;
							break;
						}
					}
				}
			}
		}

		//setting bond angles
		for (int i = 0; i < ctab[a2i].length; i++) {
			int k = ctab[a2i][i];
			for (int j = i + 1; j < ctab[a2i].length; j++) {
				calcIntfromXY(k, a2i, ctab[a2i][j]);
			}
		}
	}


	void calcAtom(int a2i, MolBond aj) { //parent index of the linking broken connection to a2, bond from a

		MoleculeGraph molfrag0 = molfrag;

		if ((atomFlags[a2i] & 1) == 0) {
			setFi(aj, a2i);

			//step forward ligands of the new
			for (int i = 0, l = ctab[a2i].length, k; i < l; i++) {
				k = ctab[a2i][i];
				if (molfrag0.getAtom(k).getZ() != 2.0) {
					MolBond aa = molfrag0.getBond(btab[a2i][k]);
					if (aa != aj) calcAtom(k, aa);
				}
			}
		} else { // a2 is a ring atom
			findRingContains(a2i, aj);
		}
	} //calcAtom

	void findRingContains(int reactivea2, MolBond aj) {
		MoleculeGraph molfrag0 = molfrag;
		MolAtom ca1 = molfrag0.getAtom(reactivea2);
		for (int i = 0, rl = rings.length; i < rl; i++) {
			if (!(donerings[i])) {
				if (contains(rings[i], ca1)) {
					newRing.addElement(new Integer(i));
					MolAtom[] rr = rings[i];
					rearrRing(rr, ca1);
					// Half the angle outside the ring at ca1, so aj bisects the outside: for a
					// six-membered ring (π + π/3) / 2 = 2π/3, i.e. 120° to each ring bond.
					double belso = (Math.PI + (2 * Math.PI) / rr.length) / 2; // interior angle of the ring
					int mym = molfrag0.indexOf(aj);
					int c1i, c2i;
					if (aj.getType() == 2) {
						CNode c1 = aj.getNode1();
						CNode c2 = aj.getNode2();
						MolAtom c1atom, c2atom;
						if (c1 == ca1) {
							c1atom = rr[1];
							c2atom = aj.getCTAtom4();
							c1i = molfrag0.indexOf(c2);
							c2i = molfrag0.indexOf(c2atom);
						} else {
							c1atom = aj.getCTAtom1();
							c2atom = rr[1];
							c1i = molfrag0.indexOf(c2);
							c2i = molfrag0.indexOf(c2atom);
						}

						double forduldbintszog = intang[mym][btab[c1i][c2i]];
						boolean intang1 = false;
						if (belso > 0 && belso < Math.PI) {
							if ((forduldbintszog > Math.PI) && (forduldbintszog < 2 * Math.PI)) {
								intang1 = true;
							}
							if ((forduldbintszog < 0) && (forduldbintszog > -Math.PI)) {
								intang1 = true;
							}
						}
						else if (belso < 0 && belso > -Math.PI) {
							if ((forduldbintszog > 0) && (forduldbintszog < Math.PI)) {
								intang1 = true;
							}
							if ((forduldbintszog < -Math.PI) && (forduldbintszog > -2 * Math.PI)) {
								intang1 = true;
							}
						}
						// The ring is swapped when the parity wanted by origStereo2 (bits 0x60 of
						// the transformed value equal to 32) disagrees with the side the stored
						// angle puts it on.
						boolean prnu = (aj.transformCT(c1atom, c2atom, origStereo2[mym]) & 0x60) == 32;
						boolean cisztelef = prnu ^ intang1;
						if (cisztelef) {
							swapRing(i);
						}
					} // double bond

					//rr init interval
					rr = rings[i];
					int bb2i = btab[reactivea2][molfrag0.indexOf(rr[1])];
					// Bond angles are kept antisymmetric, intang[a][b] == -intang[b][a], with the
					// two ring bonds of ca1 on opposite sides of aj.
					intang[mym][bb2i] = -belso;
					intang[bb2i][mym] = belso;
					int bb3i = btab[reactivea2][molfrag0.indexOf(rr[rr.length - 1])];
					intang[mym][bb3i] = belso;
					intang[bb3i][mym] = -belso;
					singleRingAngles(rr);

					// remember the ring as a branch ring
					int[] uj = new int[branchRing.length + 1];
					System.arraycopy(branchRing, 0, uj, 0, branchRing.length);
					uj[uj.length - 1] = i;
					branchRing = uj;

					MolBond[] ujold = new MolBond[RingCloseBond.length + 1];
					for (int j = 0, h = RingCloseBond.length; j < h; j++) {
						ujold[j] = RingCloseBond[j];
					}
					int l = rr[0].getEdgeCount();
					RingCloseBond = ujold;
					CNode al;
					// the new last entry is the bond of rr[0] to one of its ring neighbours
					do {
						RingCloseBond[RingCloseBond.length - 1] = (MolBond) rr[0].getEdge(--l);
						al = RingCloseBond[RingCloseBond.length - 1].getOtherNode(rr[0]);
					} while (al != rr[1] && al != rr[rr.length - 1]);
				} //ring
			} //inring
		}
	} // findRingConains


	int weighting(int dad, int le) { //supply line
		MoleculeGraph molfrag0 = molfrag;
		int r = 0; //way of life is calculated
		for (int j, i = 0, l = ctab[le].length; i < l; i++) {
			// Only the parent is excluded, so the walk relies on chain atoms forming a tree. A
			// ring neighbour adds 5 and ends the scan; chain le-A-B beyond dad gives 2.
			if (((j = ctab[le][i]) != dad) || (j == -1)) {
				if ((atomFlags[j] & 1) != 0)return r + 5;
				else r += weighting(le, j);
				r++;
			}
		}
		return r;
	}


	int weight(Vector l) {
		MoleculeGraph molfrag0 = molfrag;
		int r = 0;
		// l is also the visited list and keeps every atom added, so callers clear it; ring atoms
		// count twice, and a start point with two end atoms weighs 2.
		int x = molfrag0.indexOf((MolAtom) l.lastElement());

		if (x > 0) {
			for (int i = 0, l1 = ctab[x].length; i < l1; i++) {
				MolAtom aj = molfrag0.getAtom(ctab[x][i]);
				if (!l.contains(aj)) {
					l.addElement(aj);
					if ((atomFlags[molfrag0.indexOf(aj)] & 1) != 0) r++;
					r += weight(l);
					r++;
				}
			}
		} //if
		return r;
	} //weight





}
