package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * @cond DEV
	 * 
	 */
	public static class FragmentStore {
		public FuseCommandSequence seq;

		int atoms = 0;

		public int multi = 0; // multiplicity of the approximation

		public multiDim coords[] = null;
		public multiDim metric = null;

		public int[] confs = null; // for each atom the representer

		public int[][] dims = null; // of the current representation

		public int[] fcmd = null;

		public int maxDim = 3;

		void printInnerCoordinates(debugPrintout DP) {
			DP.incLevel("Inner coordinates");
			double[] mt1;

			int maxConfs = 0;
			// The widest conformer count sets how many value columns each table has.
			for (int i = 0; i < atoms; i++) {
				if (confs[i] > maxConfs)
					maxConfs = confs[i];
			}
			DP.println("<B><CENTER>Bond length</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "#");
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Type");
			DP.TprintBC(1, maxConfs, "length");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.b; i++) {
				int a1 = seq.mol.bat[0][i];
				int a2 = seq.mol.bat[1][i];
				if (fcmd[a1] == fcmd[a2] && fcmd[a1] >= 0) {
					DP.Trow();
					DP.TprintBC("" + i);
					DP.TprintC("" + a1);
					DP.TprintC("" + a2);
					DP.TprintC("" + seq.mol.bdesc[i]);
					for (int k = 0; k < confs[a1]; k++) {
						// written on the fly, so computing in metric with
						// assumption, that it is actually a metric
						double v1[] = this.getCoordinate(k, a1);
						double v2[] = this.getCoordinate(k, a2);
						mt1 = this.getMetric(k, a1);
						double d0 = V.dotUsingMetric(V.minus(v1, v2), mt1);
						// The metric square is taken by absolute value before the root, so a
						// negative metric product still prints a length.
						d0 = Math.sqrt(Math.abs(d0));
						DP.Tprint(DP.formatNumber(d0));
					}
				}
			}
			DP.Tstop();

			// Angles between atoms
			DP.println("<B><CENTER>Bond angles</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Atom3");
			DP.TprintBC(2, 1, "Flags<SUB>Atom2</SUB>");
			DP.TprintBC(1, maxConfs, "Angle");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.a; i++) {
				for (int j = 0; j < seq.mol.ctab[i].length - 1; j++) {
					for (int j2 = j + 1; j2 < seq.mol.ctab[i].length; j2++) {
						int a1 = seq.mol.ctab[i][j];
						int a2 = seq.mol.ctab[i][j2];
						if (fcmd[a1] == fcmd[i] && fcmd[i] == fcmd[a2] && fcmd[a1] >= 0) {
							DP.Trow();
							DP.TprintBC("" + a1);
							DP.TprintBC("" + i);
							DP.TprintBC("" + a2);
							DP.TprintC("" + seq.mol.atomFlag[i]);
							for (int k = 0; k < confs[a1]; k++) {
								// written on the fly, so computing in metric
								// with assumption, that it is actually a metric
								double v1[] = this.getCoordinate(k, a1);
								double v1c[] = this.getCoordinate(k, i);
								double v2[] = this.getCoordinate(k, a2);
								// Only atom a1's metric is used for all three distances, so the
								// three atoms are taken to share one frame.
								mt1 = this.getMetric(k, a1);
								double d1 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1, v1c), mt1)));
								double d2 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1c, v2), mt1)));
								double d3 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(v1, v2), mt1)));
								// Law of cosines on metric distances, giving degrees. For example,
								// d1 = d2 = 1 and d3 = sqrt(2) give acos(0) = 90.
								double ang = Math.acos((d1 * d1 + d2 * d2 - d3 * d3) / (2 * d1 * d2)) * 180 / Math.PI;
								DP.Tprint(DP.formatNumber(ang));
							}
						}
					}
				}
			}
			DP.Tstop();

			// Dihedral angles between atoms
			DP.println("<B><CENTER>Dihedral angles</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(2, 1, "Atom3");
			DP.TprintBC(2, 1, "Atom4");
			DP.TprintBC(1, maxConfs, "Angle");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < seq.mol.a; i++) {
				for (int j = 0; j < seq.mol.ctab[i].length; j++) {
					int j2 = seq.mol.ctab[i][j];
					for (int j3 = 0; j3 < seq.mol.ctab[j2].length; j3++) {
						int j4 = seq.mol.ctab[j2][j3];
						// Skipping back to i and to j2 keeps the walk to real four-atom paths.
						// Each path is still listed from both ends.
						if (j4 != i) {
							for (int j5 = 0; j5 < seq.mol.ctab[j4].length; j5++) {
								int j6 = seq.mol.ctab[j4][j5];
								if (j6 != j2) {
									if (fcmd[i] == fcmd[j2] && fcmd[j2] == fcmd[j4] && fcmd[j4] == fcmd[j6]
											&& fcmd[i] >= 0) {
										DP.Trow();
										DP.TprintBC("" + i);
										DP.TprintBC("" + j2);
										DP.TprintBC("" + j4);
										DP.TprintBC("" + j6);
										for (int k = 0; k < confs[i]; k++) {
											// written on the fly, so computing
											// in metric with assumption, that
											// it is actually a metric on the
											// same frame
											double v1[] = this.getCoordinate(k, i);
											double v2[] = this.getCoordinate(k, j2);
											double v3[] = this.getCoordinate(k, j4);
											double v4[] = this.getCoordinate(k, j6);
											double ang = WishListItem.calcDihedralAngle(v1, v2, v3, v4);
											DP.Tprint(DP.formatNumber(ang));
										}
									}
								}
							}
						}
					}
				}
			}
			DP.Tstop();

			// All interatomic distances
			DP.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
			DP.Tstart();
			DP.Trow();
			DP.TprintBC(2, 1, "Atom1");
			DP.TprintBC(2, 1, "Atom2");
			DP.TprintBC(1, confs[0], "Metrid/distance");
			DP.Trow();
			for (int i = 0; i < maxConfs; i++)
				DP.TprintBC("" + i);
			for (int i = 0; i < atoms; i++) {
				for (int j = i + 1; j < atoms; j++) {
					if (fcmd[i] == fcmd[j] && fcmd[i] >= 0) {
						DP.Trow();
						DP.TprintBC("" + i);
						DP.TprintBC("" + j);
						if (fcmd[i] == fcmd[j]) {
							for (int k = 0; k < confs[i]; k++) {
								// written on the fly, so computing in metric
								// with assumption, that it is actually a metric
								// on the same frame
								double v1[] = this.getCoordinate(k, i);
								double v2[] = this.getCoordinate(k, j);
								mt1 = this.getMetric(k, i);
								double d0 = V.dotUsingMetric(V.minus(v1, v2), mt1);
								DP.Tprint(DP.formatNumber(d0) + " (" + DP.formatNumber(Math.sqrt(Math.abs(d0))) + ")");
							}
						}
					}
				}
			}
			DP.Tstop();
			DP.decLevel();
		}

		public void updateFcmd(int step) {
			// Type -1 joins two atoms, -2 an atom with the atoms of another command, -3 the atoms
			// of two commands. Any other type leaves fcmd unchanged.
			if (this.seq.OP_Type[step] == -1) {
				fcmd[this.seq.OP1_Ref[step]] = step;
				fcmd[this.seq.OP2_Ref[step]] = step;
				return;
			}
			if (this.seq.OP_Type[step] == -2) {
				fcmd[this.seq.OP1_Ref[step]] = step;
				int atl[] = this.seq.getAtomsForCommand(this.seq.OP2_Ref[step]);
				for (int i = 0; i < atl.length; i++)
					fcmd[atl[i]] = step;
			}
			if (this.seq.OP_Type[step] == -3) {
				int atl[] = this.seq.getAtomsForCommand(this.seq.OP1_Ref[step]);
				for (int i = 0; i < atl.length; i++)
					fcmd[atl[i]] = step;
				int atl1[] = this.seq.getAtomsForCommand(this.seq.OP2_Ref[step]);
				for (int i = 0; i < atl1.length; i++)
					fcmd[atl1[i]] = step;
			}
		}

		public double[] getMetric(int c, int a) {
			// The length comes from dims, which start at 0, so this returns an empty array until a
			// dimension is set.
			double ret[] = new double[this.dims[c][a]];
			// Metric rows are laid out conformer-major: row c * atoms + a, so with 10 atoms,
			// conformer 2 of atom 3 is row 23. The metric therefore needs atoms * multi rows.
			int al = c * atoms + a;
			for (int i = 0; i < ret.length; i++)
				ret[i] = this.metric.getV(al, i);
			return ret;
		}

		public void setMetric(int c, int a, int m, double v) {
			// Must use the same c * atoms + a row layout as getMetric, or values land on another
			// conformer's row.
			int al = c * atoms + a;
			this.metric.putV(al, m, v);
		}

		public int getConformerCount(int step) {
			// One atom stands for the whole fragment, so every atom of a fragment must carry the
			// same conformer count.
			int fa = seq.getAnAtomFromFragment(step);
			return confs[fa];
		}

		public double[] getCoordinate(int c, int a) {
			double ret[] = new double[this.dims[c][a]];
			for (int i = 0; i < ret.length; i++)
				ret[i] = this.coords[c].getV(a, i);
			return ret;
		}

		public FragmentStore(FuseCommandSequence myseq, int fcmod) {
			seq = myseq;
			atoms = seq.mol.a;
			multi = fcmod;
			coords = new multiDim[multi];
			for (int i = 0; i < multi; i++)
				coords[i] = new multiDim(atoms, 3);
			metric = new multiDim(atoms * multi, coords[0].maxDim);
			confs = new int[atoms];
			dims = new int[multi][atoms];
			fcmd = new int[atoms];
			for (int i = 0; i < atoms; i++) {
				confs[i] = 0; // zero conformer, so yet no coord...
				for (int j = 0; j < multi; j++)
					dims[j][i] = 0;
				// A value of -1 here also keeps the atom out of every table in
				// printInnerCoordinates.
				fcmd[i] = -1; // not yet covered by any command
			}
		}

	}

	/**
	 * Fragment optimizer works on a molecule like substructure. Additionally it can make use of
	 * multiDim instance for atom coordinates storage
	 */
	public static class FragmentOptimizer implements Opt3D.MolCT {
		FragmentStore frags = null;

		int step = 0;

		int[] fragAtoms = null;
		int[] atomToFragAtom = null;

		/**
		 * atomic numbers
		 */
		int anum[] = null;

		/**
		 * bond orders
		 */
		int borders[] = null;

		int[] batom1 = null, batom2 = null;

		/**
		 * connectivity table
		 */
		int[][] ctab = null;

		/**
		 * bond list
		 */
		int[][] blist = null;

		/**
		 * bond order list
		 */
		int[][] bolist = null;

		// single instance get methods scratches
		double atomCoordinateScratch[] = null;
		double atomLocalCoordinateScratch[][] = null;

		int atomNumberScratch[] = null;
		double[][] localDerivateScratch;

		public static final int COORD_MULTIDIM = 1;

		int coordType = -1;

		/**
		 * for local coord storage
		 */
		multiDim coord = null;

		boolean faProjNeed = false;
		int dim = 0;

		/**
		 * 
		 * @param DP
		 */
		void printout(debugPrintout DP) {
			DP.println("fragmentAtoms:");
			DP.printVector(fragAtoms);
			DP.println("AtomTFragment proj:");
			DP.printVector(atomToFragAtom);

			DP.print("<CENTER><B>Atoms</B></CENTER>");
			DP.print("Atoms: " + fragAtoms.length + "");
			DP.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
			for (int i = 0; i < fragAtoms.length; i++)
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>" + anum[i] + "</TD></TR>");
			DP.print("</TABLE>");

			DP.print("<CENTER><B>BONDS</B></CENTER>");
			DP.print("Bonds: " + batom1.length + "");
			DP.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
			for (int i = 0; i < batom1.length; i++)
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>" + batom1[i] + "</TD><TD>" + batom2[i] + "</TD><TD>"
						+ borders[i] + "</TD></TR>");
			DP.print("</TABLE>");

			DP.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
			DP.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
			for (int i = 0; i < ctab.length; i++) {
				DP.print("<TR><TD><B>" + i + "</B></TD><TD>");
				for (int j = 0; j < ctab[i].length; j++)
					DP.print(ctab[i][j] + (j < ctab[i].length - 1 ? ", " : ""));
				DP.print("</TD><TD>");
				for (int j = 0; j < blist[i].length; j++)
					DP.print(blist[i][j] + (j < blist[i].length - 1 ? ", " : ""));
				DP.print("</TD><TD>");
				for (int j = 0; j < bolist[i].length; j++)
					DP.print(bolist[i][j] + (j < blist[i].length - 1 ? ", " : ""));
				DP.print("</TD></TR>");
			}
			DP.print("</TABLE>");
		}

		public void setStoreMultiDim(multiDim scoord, boolean isProj, int sdim) {
			coord = scoord;
			faProjNeed = isProj;
			dim = sdim;
			coordType = COORD_MULTIDIM;
		}

		public FragmentOptimizer(FragmentStore fs, int step, int[] fragAtoms, int[] atomToFragAtom) {
			this.frags = fs;
			this.step = step;
			// A null fragAtoms or atomToFragAtom is rebuilt from the command at this step.
			if (fragAtoms != null)
				this.fragAtoms = fragAtoms;
			else
				this.fragAtoms = frags.seq.getAtomsForCommand(step);
			if (atomToFragAtom != null)
				this.atomToFragAtom = atomToFragAtom;
			else
				this.atomToFragAtom = frags.seq.getAtomsToFragAtomsTable(this.fragAtoms);
			myMolecule mol = frags.seq.mol;
			// now we need something like a mol.subMol
			anum = new int[this.fragAtoms.length];
			for (int i = 0; i < anum.length; i++)
				anum[i] = mol.anum[this.fragAtoms[i]];
			// bonds
			// ctab
			int b = 0;
			// First pass only counts the bonds with both ends inside the fragment, so the arrays
			// can be sized exactly. An entry of -1 in atomToFragAtom marks an atom outside.
			for (int i = 0; i < mol.b; i++) {
				if (this.atomToFragAtom[mol.bat[0][i]] == -1 || this.atomToFragAtom[mol.bat[1][i]] == -1)
					continue;
				b++;
			}
			borders = new int[b];
			batom1 = new int[b];
			batom2 = new int[b];

			ctab = new int[this.fragAtoms.length][];
			blist = new int[this.fragAtoms.length][];
			bolist = new int[this.fragAtoms.length][];

			b = 0;
			for (int i = 0; i < mol.b; i++) {
				if (this.atomToFragAtom[mol.bat[0][i]] == -1 || this.atomToFragAtom[mol.bat[1][i]] == -1)
					continue;
				borders[b] = mol.getBondOrder(i);
				// Bond ends are stored as fragment-local indices, not molecule indices.
				batom1[b] = this.atomToFragAtom[mol.bat[0][i]];
				batom2[b] = this.atomToFragAtom[mol.bat[1][i]];
				b++;
			}
			// Neighbours are counted and then filled in two passes, keeping only those inside the
			// fragment, in the molecule's order.
			for (int i = 0; i < this.fragAtoms.length; i++) {
				int b1 = 0;
				for (int j = 0; j < mol.ctab[this.fragAtoms[i]].length; j++) {
					if (this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]] == -1)
						continue;
					b1++;
				}
				ctab[i] = new int[b1];
				blist[i] = new int[b1];
				bolist[i] = new int[b1];
				b1 = 0;
				for (int j = 0; j < mol.ctab[this.fragAtoms[i]].length; j++) {
					if (this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]] == -1)
						continue;
					ctab[i][b1] = this.atomToFragAtom[mol.ctab[this.fragAtoms[i]][j]];
					b1++;
				}
			}
			// For each bond, its index and order are placed at the slot where the partner appears
			// in each end atom's ctab row. The search stops at the row end if the partner is not
			// found.
			for (int i = 0; i < b; i++) {
				int j = 0;
				boolean met = false;
				while (!met) {
					if (ctab[batom1[i]][j] == batom2[i]) {
						blist[batom1[i]][j] = i;
						bolist[batom1[i]][j] = borders[i];
						met = true;
					} else {
						j++;
						if (j >= ctab[batom1[i]].length)
							met = true;
					}
				}
				j = 0;
				met = false;
				while (!met) {
					if (ctab[batom2[i]][j] == batom1[i]) {
						blist[batom2[i]][j] = i;
						bolist[batom2[i]][j] = borders[i];
						met = true;
					} else {
						j++;
						if (j >= ctab[batom2[i]].length)
							met = true;
					}
				}

			}

		}

		public double[] getMetric() {
			double[] ret = new double[dim];
			// Returns all zeros unless a multiDim store was set.
			if (this.coordType == COORD_MULTIDIM) {
				for (int i = 0; i < dim; i++)
					ret[i] = this.coord.getM(i);
			}
			return ret;
		}

		public void askCoordinates(int a, double[] ret) {
			// Unless a multiDim store was set, ret is left untouched.
			if (this.coordType == COORD_MULTIDIM) {
				// With projection on, a fragment-local index is mapped to the molecule index used
				// by the shared store.
				if (faProjNeed)
					a = fragAtoms[a];
				for (int i = 0; i < dim; i++) {
					ret[i] = coord.getV(a, i);
				}
				// Components past dim are zeroed, so a 2-dimensional store read into a length-3
				// row gets z = 0.
				for (int i = dim; i < ret.length; i++) {
					ret[i] = 0;
				}
			}
		}

		public void setCoordinates(int a) {
			if (this.coordType == COORD_MULTIDIM) {
				if (faProjNeed)
					a = fragAtoms[a];
				for (int i = 0; i < this.dim; i++) {
					// Writes the first dim values of atomCoordinateScratch, which must already be
					// allocated by getAtomCoordinateScratch.
					coord.putV(a, i, atomCoordinateScratch[i]);
				}
			}
		}

		public void askCoordinates(int a) {
			askCoordinates(a, atomCoordinateScratch);
		}

		/**
		 * even singular case
		 * 
		 * @param nrAtoms
		 */
		public void askLocalCoordinates(int nrAtoms) {
			// Up to three dimensions, coordinates are copied as they are, padded with zeros.
			if (dim <= 3) {
				for (int i = 0; i < nrAtoms; i++)
					askCoordinates(atomNumberScratch[i], atomLocalCoordinateScratch[i]);
			} else {
				// as in the optimization, compute the local coord frame and make
				// dot product...
				for (int i = 0; i < 3; i++)
					atomLocalCoordinateScratch[0][i] = 0;
				// With one atom, only the origin row is set. The first atom is the origin, and the
				// others are expressed against it.
				if (nrAtoms > 1) {
					// rather compute in 3 dimension with best fixed 3d system
					if (nrAtoms > 4) {
						// The scratch holds four rows, so at most four atoms are used.
						nrAtoms = 4;
					}
					double ma[] = this.getMetric();
					double a1[][] = new double[nrAtoms][dim];
					for (int i = 0; i < nrAtoms; i++)
						askCoordinates(atomNumberScratch[i], a1[i]);
					double a2[][] = new double[nrAtoms - 1][];
					for (int i = 0; i < nrAtoms - 1; i++) {
						a2[i] = V.minus(a1[i + 1], a1[0]);
						// Gram-Schmidt under the metric: each difference vector has its
						// projections on the earlier axes removed before it is normalized.
						for (int j = 0; j < i; j++) {
							double a3 = V.dotUsingMetric(a2[i], a2[j], ma);
							V.minusWriteBackToa(a2[i], V.dot(a3, a2[j]));
						}
						double nla = V.dotUsingMetric(a2[i], ma);
						// Vectors whose metric square is 0.0001 or less are left unnormalized, so
						// that a degenerate geometry does not divide by zero.
						if (Math.abs(nla) > 0.0001)
							V.normalize(a2[i], Math.sqrt(Math.abs(nla)));
					}
					for (int i = 0; i < nrAtoms - 1; i++) {
						for (int k = 0; k < 3; k++) {
							atomLocalCoordinateScratch[i + 1][k] = V.dotUsingMetric(V.minus(a1[i + 1], a1[0]), a2[i], ma);
						}
					}
				}
			}
		}

		public void derivateUpdatedNotification() {

		}

		public double[] getAtomCoordinateScratch() {
			// Sized to dim on first use only, so a later change of dim through setStoreMultiDim
			// does not resize it.
			if (atomCoordinateScratch == null)
				atomCoordinateScratch = new double[dim];
			return atomCoordinateScratch;
		}

		public double[][] getAtomLocalCoordinateScratch() {
			if (atomLocalCoordinateScratch == null)
				atomLocalCoordinateScratch = new double[4][3];
			return atomLocalCoordinateScratch;
		}

		public int[] getAtomNumberScratch() {
			if (atomNumberScratch == null)
				atomNumberScratch = new int[4];
			return atomNumberScratch;
		}

		public int[] getAtomNumbers() {
			return anum;
		}

		public int[] getBAtom1() {
			return batom1;
		}

		public int[] getBAtom2() {
			return batom2;

		}

		public int[][] getBOlist() {
			return bolist;
		}

		public int getBond(int at1, int at2) {
			int res = -1;
			// Returns -1 when the two fragment atoms are not bonded.
			for (int j = 0; j < ctab[at1].length && res == -1; j++)
				if (ctab[at1][j] == at2)
					res = blist[at1][j];
			return res;
		}

		public int[] getBondOrders() {
			return borders;
		}

		public int[][] getCtab() {
			return ctab;
		}

		public double[][] getLocalDerivateScratch() {
			if (localDerivateScratch == null)
				localDerivateScratch = new double[4][3];
			return localDerivateScratch;
		}

		public int[][] getBList() {
			return blist;
		}

	}

	/**
	 * @endcond
	 */

}
