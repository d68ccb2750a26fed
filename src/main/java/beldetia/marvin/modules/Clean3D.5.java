package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

	boolean DOOPTIMIZE = true;
	boolean SKIPFINALOPT = false;
	int OPT_TO_USE = 48;

	boolean performanceLog = false;
	double[][][] M;
	Molecule orig;
	Molecule orig_clone = null;
	MoleculeGraph ORIG;
	SelectionMolecule molfrag;

	public static ProgressObserver po = null;
	public static int postep = 0;
	public static int pomaxstep = -1;
	public static final BooleanBuffer pocancelled = new BooleanBuffer();

	boolean OPT_fillMolWithConformers = false;
	public static int OPT_UI_PROGRESSWINDOW = 1;

	public static Tracer cltracer = null;
	public static debugPrintout cldebug = null;

	debugPrintout debug = new debugPrintout();
	public static debugPrintout debug_legacy = null;
	boolean OPT_DEBUG_BUILDPARAMLOG = false;
	String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
	boolean OPT_DEBUG_WRITEFINALS = false;
	String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
	String OPT_DEBUG_EXPORTFAILED = "smiles";

	public static final double[] OPT_LIMITS_VALUES = new double[] { 0.01, 0.001, 1e-4, 1e-5 };
	public static int OPT_LIMITS_DEFAULT = 1;

	boolean MERGETOBUILDMOL = false;

	/**
	 * Accumulates elapsed milliseconds over several start/stop periods. Calling start while
	 * running, or stop while stopped, changes nothing.
	 */
	public static class Stopper {
		long T_0 = 0;
		long T_d = 0;
		boolean stopped = true;

		public void start() {
			if (stopped) {
				T_0 = System.currentTimeMillis();
				stopped = false;
			}
		}

		public Stopper() {
			start();
		}

		public Stopper(boolean startnow) {
			if (startnow)
				start();
		}

		public long laptime() {
			if (stopped) {
				return T_d;
			} else {
				// A running stopper also reports the current, unfinished period.
				return T_d + System.currentTimeMillis() - T_0;
			}
		}

		public long stop() {
			if (!stopped) {
				stopped = true;
				T_d += System.currentTimeMillis() - T_0;
			}
			return T_d;
		}
	}

	/**
	 * Returns at most three atoms near n: bonded atoms first, then atoms two bonds away, then
	 * three bonds away, each kept only if nred is in [0, nmax) and matrix[n][x] is nonzero. Fewer,
	 * or none, come back when not enough qualify.
	 */
	int[] getNeighbours(int n,int nmax, double[][] matrix, int[][] atom1, int[] nred) {

		int nn = nred.length;
		BitSet bs = new BitSet(nn);

		int[] ncheck = new int[nn];

		// Marking n first keeps it out of the result, even when a ring leads back to it.
		bs.set(n);

		int neighbours = 0;

		for (int i = 0; i < atom1[n].length; i++) {

			int a = atom1[n][i];
			if (nred[a] >= 0 && nred[a] < nmax && !bs.get(a) && matrix[n][a] != 0) {
				bs.set(a);
				ncheck[neighbours] = a;
				neighbours++;
			}
		}

		for (int i = 0; i < atom1[n].length; i++) {
			int a = atom1[n][i];
			if (bs.get(a)) {
				for (int j = 0; j < atom1[a].length; j++) {
					int b = atom1[a][j];
					if (nred[b] >= 0 && nred[b] < nmax && !bs.get(b) && matrix[n][b] != 0) {
						bs.set(b);
						ncheck[neighbours] = b;
						neighbours++;
					}
				}
			}
		}

		for (int i = 0; i < atom1[n].length; i++) {
			int a = atom1[n][i];
			if (bs.get(a)) {
				for (int j = 0; j < atom1[a].length; j++) {
					int b = atom1[a][j];
					// Only atoms already accepted are expanded, so the third shell grows from the
					// second shell and not from rejected atoms.
					if (bs.get(b) && b != n) {
						for (int k = 0; k < atom1[b].length; k++) {
							int c = atom1[b][k];
							if (nred[c] >= 0 && nred[c] < nmax && !bs.get(c) && matrix[n][c] != 0) {
								bs.set(c);
								ncheck[neighbours] = c;
								neighbours++;
							}
						}
					}
				}
			}
		}

		debug.println("Number of neighbours found in getNeighbours is:" + neighbours);

		// Order within ncheck is by shell, so the result prefers the closest atoms.
		int vars = Math.min(3, neighbours);
		int[] result = new int[vars];
		for (int i = 0; i < vars; i++) {
			result[i] = ncheck[i];
		}
		return result;
	}

	/**
	 * Only active when MERGETOBUILDMOL is set. Atoms with n[i] <= neq get coordinates from eu, and
	 * the rest are dropped before the structure is appended to build.mol.
	 */
	void dumpMolecule(multiDim eu, int[] n, int neq, SelectionMolecule sel) {
		if (MERGETOBUILDMOL) {
			Molecule m = new Molecule();
			sel.clonecopy(m);
			for (int i = 0; i < n.length; i++) {
				if (n[i] <= neq) {
					double x = eu.getV(i, 0);
					double y = eu.getV(i, 1);
					double z = eu.getV(i, 2);
					m.getAtom(i).setXYZ(x, y, z);
				}
			}

			// Removes atoms from the highest index down, so indices still to be visited stay
			// valid.
			for (int i = n.length - 1; i >= 0; i--) {
				if (n[i] > neq) {
					m.removeNode(i);
				}
			}
			String r = m.toFormat("mol");
			try {
				FileWriter f = new FileWriter("build.mol", true);
				f.write(r);
				f.close();
			} catch (Exception exc) {
				System.err.println("Dump to build.mol failed!");
			}
		}
	}

	/**
	 * Pads to a fixed width of 7 characters for |d| < 100 by blanking the leading zero and
	 * trailing zeros. For example 5.2 gives "  5.2  ", -5.2 gives " -5.2  " and 5.0 gives "  5
	 * ".
	 */
	public static String formatNumber(double d) {
		DecimalFormat df = new DecimalFormat("00.000");
		String s = "" + ((d < 0) ? "" : " ") + df.format(d);
		char[] c = s.toCharArray();
		if (c.length >= 7) {
			c[1] = (c[1] == '0') ? ' ' : c[1];
			if (c[6] == '0') {
				c[6] = ' ';
				if (c[5] == '0') {
					c[5] = ' ';
					if (c[4] == '0') {
						c[4] = ' ';
						// With all decimals zero the decimal point is blanked too.
						c[3] = ' ';
					}
				}
			}
			// Moves the sign, or the pad space, right next to the first digit.
			if (c[1] == ' ') {
				c[1] = c[0];
				c[0] = ' ';
			}
			s = String.valueOf(c);
		}
		return s;
	}

	double[] calculateDreiding() {
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);
		double pE;
		Opt3D.Dreiding o3;
		double[] energies = new double[frags.length];
		// energies[i] belongs to the i-th fragment in findFrags order.
		for (int i=0; i<frags.length; i++) {
			SelectionMolecule opted = (SelectionMolecule)frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint?debug:null);
			if (debug!=null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
			}
			debug.decLevel();
			pE = 0;
			debug.incLevel("Invoke Dreiding constructor");
			o3 = new Opt3D.Dreiding(optdata,debug);
			debug.decLevel();
			debug.incLevel("Invoke Dreiding energy");
			pE = o3.getEnergy();
			debug.decLevel();
			debug.println("Energy: "+pE);		
			energies[i] = pE;
		}
		return energies;
	}

	void optimizeDreiding() {
		this.optimizeDreiding(OPT_LIMITS_VALUES[OPT_LIMITS_DEFAULT]);
	}

	/**
	 * lim indexes OPT_LIMITS_VALUES, so it must be 0 to 3.
	 */
	void optimizeDreiding(int lim) {
		this.optimizeDreiding(OPT_LIMITS_VALUES[lim]);
	}

	void optimizeDreiding(double limit) {		
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);
		double pE;
		Opt3D.MMOptimization o3;
		for (int i=0; i<frags.length; i++) {
			SelectionMolecule opted = (SelectionMolecule)frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint?debug:null);
			if (debug!=null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
				debug.decLevel();
			}
			pE = 0;
			debug.incLevel("Invoke MMOptimization constructor");
			o3 = new Opt3D.MMOptimization(optdata,debug);
			debug.decLevel();
			debug.incLevel("Invoke Dreiding optimization");
			Optimization o4 = new Optimization(o3);
			pE = o4.GradOpt(OPT_TO_USE,limit);
			debug.decLevel();
			debug.println("Energy: "+pE);
			// Each fragment's coordinates are written back before the next fragment is handled.
			// The fragments are placed relative to each other only after all of them are done.
			optdata.writeCoordsBack();
		}
		
		placeFragments(frags, ORIG);
		orig.setDim(3);
		
	}

	boolean startClean2(myList cpl) {

		boolean ok = true;

		if (OPT_UI_PROGRESSWINDOW == 1) {
			ProgressTool.showProgressPanel();
			ProgressTool.addMessage("Clean process started");
		}

		if (debug != null && debug.willPrint) {
			debug.println("StartClean2() invoked");
			debug.incLevel("Parameters:");
			for (int i = 0; i < cpl.items; i++) {
				((CleanParams) cpl.get(i)).printout(debug);
			}
			debug.decLevel();
		}

		CGraph[] frags = orig.findFrags(SelectionMolecule.class);

		CleanCheck.BuildParamLog plog = null;

		ConformerInfo CINFO = null;
		if (OPT_fillMolWithConformers)
			CINFO = new ConformerInfo(orig);

		if (po != null) {
			// One progress step per atom beyond the first in each fragment, for example 10 atoms
			// in 2 fragments give 8 steps.
			pomaxstep = orig.getAtomCount() - frags.length;
			po.initProgressMonitor("Clean 3D progress", 0, pomaxstep);
			po.setProgressValue(postep);
		}

		for (int i = 0; i < frags.length; i++) {

			if (debug != null && debug.willPrint) {
				debug.println(i + "/" + frags.length + " fragment:");
			}

			if (OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.addMessage("Clean fragment " + i + " of " + frags.length);
				ProgressTool.indeterminateProgressBar();
			}

			if (OPT_UI_PROGRESSWINDOW == 1) {
				ProgressTool.addMessage("Construct myMolecule");
			}

			SelectionMolecule opted = (SelectionMolecule) frags[i];
			myMolecule optdata = new myMolecule(opted, debug.willPrint ? debug : null);

			if (debug != null && debug.willPrint) {
				debug.incLevel("Given molecule:");
				optdata.printout(debug);
				debug.decLevel();
			}

			boolean trynext = true;
			int parameter_index = 0;

			// Tries the parameter sets in cpl order until one succeeds, fails with no set left, or
			// is cancelled.
			while (trynext) {

				if (OPT_UI_PROGRESSWINDOW == 1) {
					ProgressTool.addMessage("Invoke cleaner with iterIndex " + parameter_index);
				}

				trynext = false;
				ConformerInfo CINFOFRAG = null;

				if (CINFO != null)
					CINFOFRAG = new ConformerInfo();

				if (OPT_DEBUG_BUILDPARAMLOG)
					plog = new CleanCheck.BuildParamLog(optdata.a);

				String OPT_DEBUG_FINALSFILE = null;

				if (OPT_DEBUG_WRITEFINALS)
					OPT_DEBUG_FINALSFILE = OPT_DEBUG_FINALSFILEPREFIX + "." + i + ".mol";

				CleanParams cp = (CleanParams) cpl.get(parameter_index);
				// Saved so that a retry can undo the progress steps counted by the failed attempt.
				int tmpPostep = postep;

				if (cltracer != null) {
					cltracer.changeTaskID(3, i);
					debug = cltracer.switchDebug(cldebug, debug_legacy);
				}

				// result codes: 1 = OK, 2 = failed, 3 = cancelled
				int result = makeCoords2(optdata, CINFOFRAG, plog, OPT_DEBUG_FINALSFILE, cp);

				if (debug != null && debug.willPrint) {
					debug.printB("Cleaner result:");
					switch (result) {
					case 1:
						debug.println("OK.");
						break;
					case 2:
						debug.println("FAILED.");
						break;
					case 3:
						debug.println("CANCELLED.");
						break;
					}
				}

				if (plog != null) {
					System.err.println("PARAMLOG EXPORT");
					plog.print();
					
					pstore result2 = plog.evalParamLog();
					result2.printout();
									
					try {
						FileOutputStream fos = new FileOutputStream(OPT_DEBUG_PARAMLOGPREFIX + "." + i + ".bin");
						ObjectOutputStream so = new ObjectOutputStream(fos);
						so.writeObject(plog);
						so.flush();
						so.close();
					} catch (Exception ex) {
						System.err.println("Exception: " + ex.getMessage());
						ex.printStackTrace();
					}
					
					if (debug != null && debug.willPrint) {
						debug.incLevel("Paramlog exported");
						plog.renderToHTML(debug);					
						debug.decLevel();
					}
				}

				// Cancelling returns at once, so remaining fragments are not cleaned and fragments
				// are not placed.
				if (OPT_UI_PROGRESSWINDOW == 1 && ProgressTool.cancelled) {
					return false;
				}

				if (result == 1) {
					if (CINFOFRAG != null)
						CINFO.mergeFragmentConformerInfo(CINFOFRAG, orig, opted);
					optdata.writeCoordsBack();
				}

				// on failure retry with the next parameter set, if any
				if (result == 2 && cpl.items > parameter_index + 1) {
					parameter_index++;
					trynext = true;
					postep = tmpPostep;
				}

				// A cancelled result, or a failure after the last parameter set, marks the whole
				// clean as not ok.
				if (result != 1 && !trynext)
					ok = false;
			}

		}

		placeFragments(frags, ORIG);
		orig.setDim(3);

		// Conformer data is stored only when every fragment succeeded.
		if (CINFO != null) {
			if (ok)
				CINFO.storeIntoMolecule(orig);
			else
				invalidateConformerInfo(orig);
		}

		if (OPT_UI_PROGRESSWINDOW == 1) {
			ProgressTool.addMessage("Clean done.");
			ProgressTool.closeProgressPanel();
		}

		if (po != null)
			po.setProgressValue(pomaxstep);

		if (!ok && !pocancelled.b) {
			System.err.println("Clean failed.");
			if (OPT_DEBUG_EXPORTFAILED != null) {
				try {
					System.err.println(orig_clone.toFormat(OPT_DEBUG_EXPORTFAILED));
				} catch (Exception ex) {
					System.err.println("Structure print failed.");
					if (ex.getMessage() != null) {
						System.err.println("Exception: " + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		}

		return ok;
	}

	void startClean() {
		long time1 = System.currentTimeMillis();
		CGraph[] frags = orig.findFrags(SelectionMolecule.class);

		if (performanceLog)
			System.err.println(orig.toFormat("SMILES"));

		Stopper clstop = new Stopper();

		if (po != null) {
			pomaxstep = orig.getAtomCount() - frags.length;
			po.initProgressMonitor("Clean 3D progress", 0, pomaxstep);
			po.setProgressValue(postep);
		}

		for (int i = 0; i < frags.length; i++) {

			debug.println("Molecule fragment no " + i + " processing.");

			molfrag = (SelectionMolecule) frags[i];
			int ne = molfrag.getEdgeCount(); // Molekuulis olevate sidemete arv
			int nn = molfrag.getNodeCount(); // Molekuulis olevate aatomite arv
			Stopper sssr_stopper = new Stopper();

			CEdge[][] ctcab = (CEdge[][])null;
			debug.println("Elapsed time for SSSR generation: " + (sssr_stopper.stop()));

			DistanceMatrixCalculator.assignHybridizationStates(molfrag);
			printHybrydizationStates(molfrag);

			BitSet[] cistrans = new BitSet[nn];
			// Two upper-triangular matrices: row a holds pairs (a, b) with b > a, at index b - a -
			// 1. For 4 atoms the row lengths are 3, 2 and 1.
			M = new double[2][nn - 1][];
			for (int a = 0; a < nn - 1; a++) {
				M[0][a] = new double[nn - a - 1];
				M[1][a] = new double[nn - a - 1];
			}

			DistanceMatrixCalculator.parityToAtomFlags(molfrag, debug);
			BitSet[] initialCisPairs = DistanceMatrixCalculator.getInitialCisPairs(molfrag, debug);

			molfrag.setDim(3);

			Stopper matrixBuild = new Stopper();

			debug.incLevel("Generating distance matrix");
			DistanceMatrixCalculator.distanceMatrix(M, initialCisPairs, cistrans, molfrag, debug);
			debug.decLevel();

			debug.println("Elapsed time for Distance square matrix generation: " + (matrixBuild.stop()));

			int[][] ryngid = new int[nn][];
			int[][] atom1 = molfrag.getBtab();
			int[][] cistransorig = new int[nn][];
			int[][] cistransnew = molfrag.getCtab();
			double[][] pm = M[0];
			double[][] pv = M[1];
			double[][][] vectors = makeCoords(pm, pv, cistrans, atom1, cistransnew, molfrag);
			double[][] coordMatrix = vectors[0];
			double[] angleMatrix = vectors[1][0];
			debug.setLevel(0);

			debug.println("Elapsed time for makecoords: " + (System.currentTimeMillis() - time1) + " msec.");

			// Needs at least three coordinate columns, because the optimized result is read as x,
			// y and z.
			if (coordMatrix[0].length >= 3 && DOOPTIMIZE && !SKIPFINALOPT) {

				debug.incLevel(" OPTIMIZATION ");
				int dim = coordMatrix[0].length;

				int[] helpmatrix = new int[coordMatrix.length];

				Opt3D opt = new Opt3D(molfrag, M[0], M[1], cistrans, helpmatrix, dim, angleMatrix, 3, debug);
				double[] aToptimize = new double[coordMatrix.length * dim];
				for (int jj = 0; jj < coordMatrix.length; jj++) {
					System.arraycopy(coordMatrix[jj], 0, aToptimize, jj * dim, dim);
				}
				// Tolerance 0.05 / 100 = 0.0005 passed to findMin.
				double value = 0.05 / 100;
				double[][] coordinates = opt.findMin(aToptimize, value, System.currentTimeMillis());
				debug.printVector(aToptimize);

				for (int n = 0; n < coordinates.length; n++) {
					molfrag.getAtom(n).setXYZ(coordinates[n][0], coordinates[n][1], coordinates[n][2]);
				}
				int errorbal = 0;
				int badparity = 0;
				// badparity counts mismatching minus matching atoms, over atoms that have a stereo
				// parity.
				for (int n = 0; n < coordinates.length; n++) {
					MolAtom a = molfrag.getAtom(n);
					if (molfrag.getParity(n) == 0)
						continue;
					if (getParity(a) != molfrag.getParity(n)) {
						badparity++;
						debug.println(" Parity mismatch found at atom No. " + n + " " + getParity(a) + "!="
								+ molfrag.getParity(n));
					} else {
						debug.println(" Parity is fine for atom No. " + n + " " + getParity(a) + "!="
								+ molfrag.getParity(n));
						badparity--;
					}
				}
				// mostly wrong parities: mirror the fragment
				if (badparity > 0) {
					for (int n = 0; n < coordinates.length; n++) {
						MolAtom a = molfrag.getAtom(n);
						// Negating z mirrors the whole fragment, which inverts every stereo centre
						// at once.
						a.setXYZ(a.getX(), a.getY(), -a.getZ());
					}
				}
				debug.decLevel();

			} else {
				debug.println(" We have less than 3 dim ");
				// Missing columns are padded with 0, for example a 2D result gets z = 0.
				double[][] x = new double[coordMatrix.length][3];
				for (int kk = 0; kk < coordMatrix.length; kk++) {
					for (int qqq = 0; qqq < 3; qqq++) {
						x[kk][qqq] = coordMatrix[kk].length > qqq ? coordMatrix[kk][qqq] : 0.0D;
					}
				}
				for (int n = 0; n < coordMatrix.length; n++) {
					molfrag.getAtom(n).setXYZ(x[n][0], x[n][1], x[n][2]);
				}
			}

			// Dimension is set to 3 before stereo is recomputed from the new coordinates.
			molfrag.setDim(3);
			int mask = 0x18;
			// Clears the 0x18 bits on every bond before the recalculation, so single and triple
			// bonds keep no old value in those bits.
			for (int j = 0; j < ne; j++) {
				MolBond mb = molfrag.getBond(j);
				mb.setFlags(0, mask);
			}
			for (int j = 0; j < ne; j++) {
				MolBond mb = molfrag.getBond(j);
				if (mb.getType() == MolBond.SINGLE || mb.getType() == MolBond.TRIPLE)
					continue;
				int t = mb.calcStereo2();
				// Only bonds other than single and triple get flags from calcStereo2, within mask
				// 504.
				mb.setFlags(t, 504);
			}
		}

		if (performanceLog)
			System.err.println(clstop.stop() + "\n");

		debug.println("Total elapsed time: " + (System.currentTimeMillis() - time1) + " msec.");
		debug.printHR();
		debug.println("Fragments processed.");

		orig.setDim(3);

		// Fragments are placed only after all of them have coordinates.
		placeFragments(frags, ORIG);
		if (po != null)
			po.setProgressValue(pomaxstep);
	}

}
