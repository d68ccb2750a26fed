package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {
	public static Stopper OPT_stoppper_equivalences = null;

	public static class IntegerBuffer {
		public int v;
	}
	public static class FragmentAtomFuseStore {
		public static class FinalDescriptorArray {
			FinalDescriptor [] fda = null;
			int valids = -1;

			/**
			 * Compares each dihedral around every mapped center pair in coords against the same
			 * dihedral in old_xy, in degrees; any deviation above 20 fails the whole check.
			 */
			boolean checkDihedrals(double [][] coords, double [][] old_xy, int [][] mapping, int [][] neighb, debugPrintout printout) {
				int a1, a2, ccenter1,ccenter2;
				int i,j;
				double cfi1, cfi2,cdfi;

				for (i = 0; i < mapping.length; i++) {
					ccenter1 = mapping[0][i];
					ccenter2 = mapping[1][i];
					for (j = 0; j < neighb[ccenter1].length; j++) {
						a1 = neighb[ccenter1][j];
						for (a2 = 0; a2 < neighb[ccenter2].length; a2++) {
							int b1 = neighb[ccenter2][a2];
							// When the same atom neighbors both centers, the four points would not
							// define a dihedral, so the pair is skipped.
							if (a1==b1) {
								continue;
							}
							cfi1 = WishListItem.calcDihedralAngle(coords[a1], coords[ccenter1], coords[ccenter2], coords[b1]);
							cfi2 = WishListItem.calcDihedralAngle(old_xy[a1], old_xy[ccenter1], old_xy[ccenter2], old_xy[b1]);
							cdfi = cfi1-cfi2;
							// Wraps the difference into -180..180, so 170 and -175 give 345, which
							// becomes -15.
							while(cdfi>180) {
								cdfi -= 360;
							}
							while(cdfi<-180) {
								cdfi += 360;
							}
							if (cdfi > 20) {
								if (printout != null) {
									if (printout.willPrint) {
										printout.println("Failed dihedral: " + a1 + "-" + ccenter1 + "-" + ccenter2 + "-" + b1 + " fi1: " + cfi1 + " fi2: " + cfi2 + " dfi " + cdfi);
									}
								}
								return false;
							}
						}
					}
				}
				return true;
			}
			/**
			 * Leaves a null gap; compactRemoveds must run before fda is read up to valids again.
			 */
			void removeStructure(int idx) {
				fda[idx] = null;
			}
			/**
			 * Shifts non-null entries forward in order and sets valids to their count, so
			 * [A,null,B] with valids 3 becomes [A,B,null] with valids 2.
			 */
			void compactRemoveds() {
				int set=0,scan=0;
				while (scan < valids) {
					while(set < valids) {
						if (fda[set] == null) {
							break;
						}else{
							set++;
						}
					}
					scan = set;
					while(scan < valids) {
						if (fda[scan] != null) {
							break;
						}else{
							scan++;
						}
					}
					if (scan < valids) {
						fda[set] = fda[scan];
						fda[scan] = null;
					}
				}
				valids = set;
			}


			boolean isDistancesOK(double ax[], double bx[], double ay[], double by[], boolean veryShort,StringBuffer errbuf) {
				double dax = ax[0] - bx[0];
				double day = ax[1] - bx[1];
				double daz = ax[2] - bx[2];

				double da = Math.sqrt(dax*dax + day*day + daz*daz);

				dax = ay[0] - by[0];
				day = ay[1] - by[1];
				daz = ay[2] - by[2];

				double db = Math.sqrt(dax*dax + day*day + daz*daz);

				// With veryShort set, only pairs where at least one distance is under 4 are
				// checked.
				if (!veryShort || da < 4 || db < 4) {
					double dadb = Math.abs(da-db);
					// Relative deviation in parts per thousand, so 20 means 2%: 1.50 vs 1.54 gives
					// about 26 and fails.
					dadb = 1000 * dadb / Math.max(da,db);
					if (dadb > 20) {
						if (errbuf != null) {
							errbuf.append("da:"+debugPrintout.formatNumber(da)+" db:"+debugPrintout.formatNumber(db)+" dev: "+debugPrintout.formatNumber(dadb));
						}
						return false;
					}
				}
				return true;
			}
			/**
			 * Expects at least four points; the first two loops compare squared lengths, which
			 * avoids square roots.
			 */
			public static boolean findBigTetrahedron(double c1[][],IntegerBuffer x1, IntegerBuffer x2, IntegerBuffer x3, IntegerBuffer x4) {
				int i,j;
				int top1 = 0, top2 = 0;
				double diffa,maxdiff;

				// the two points farthest from each other
				maxdiff = -1;
				for (i = 0; i < c1.length; i++) {
					for (j = i+1; j < c1.length; j++) {
						diffa = V.dot(V.minus(c1[i], c1[j]));
						if (diffa > maxdiff) {
							maxdiff = diffa;
							top1 = i;
							top2 = j;
						}
					}
				}
				x1.v = top1;
				x2.v = top2;

				double topc[] = c1[top1];
				double topcv[] = V.minus(c1[top2], topc);
				double base[] = V.dot(1/Math.sqrt(V.dot(topcv)), topcv);

				// the third point: the one farthest from the line of the first two
				int topcent3 = -1;
				maxdiff = -1;
				double plane[] = null;
				for (i = 0; i < c1.length; i++) {
					if (i == top1 || i == top2) {
						continue;
					}
					double topc2[] = V.minus(c1[i], topc);

					// Squared distance from the line: the squared length minus the squared
					// projection onto the unit base.
					diffa = V.dot(topc2) - Clean3D.sqr(V.dot(base, topc2));

					if (diffa > maxdiff) {
						maxdiff = diffa;
						topcent3 = i;
						plane = topc2;
					}
				}
				x3.v = topcent3;

				// the fourth point: the direction most out of the plane of the first three
				double normal[] = V.vectProd(topcv, plane);
				normal = V.dot(1/Math.sqrt(V.dot(normal)), normal);

				int topcent4 = -1;
				// Starting at 0 leaves topcent4 at -1 when every remaining point lies in the
				// plane.
				maxdiff = 0;

				for (i = 0; i < c1.length; i++) {
					if (i == top1 || i == top2 || i == topcent3) {
						continue;
					}
					double topc2[] = V.minus(c1[i], topc);

					topc2 = V.dot(1/Math.sqrt(V.dot(topc2)), topc2);
					diffa = Math.abs(V.dot(normal, topc2));

					if (diffa > maxdiff) {
						maxdiff = diffa;
						topcent4 = i;
					}
				}
				x4.v = topcent4;
				// The absolute cosine to the normal must exceed 0.005, so nearly coplanar choices
				// give no usable parity.
				return(0.005 < maxdiff);
			}

			boolean deepCheck(double[][] coords, double[][] old_xy, int[][] mapping, int[][] neighb, boolean verySmall,debugPrintout printout) {
				if (checkDihedrals(coords, old_xy, mapping, neighb,printout) == false) {
					if (printout != null) {
						if (printout.willPrint) {
							printout.println("Dihedrals failed.");
						}
					}
					return false;
				}

				IntegerBuffer tt1 = new IntegerBuffer();
				IntegerBuffer tt2 = new IntegerBuffer();
				IntegerBuffer tt3 = new IntegerBuffer();
				IntegerBuffer tt4 = new IntegerBuffer();

				if (findBigTetrahedron(coords,tt1,tt2,tt3,tt4)) {
					double p1 = WishListItem.calcGeneralParity(coords[tt1.v], coords[tt2.v], coords[tt3.v], coords[tt4.v]);
					double p2 = WishListItem.calcGeneralParity(old_xy[tt1.v], old_xy[tt2.v], old_xy[tt3.v], old_xy[tt4.v]);
					if (printout != null) {
						if (printout.willPrint) {
							printout.println("The big tetrahedron: " + tt1.v+ " " +tt2.v+ " " +tt3.v+ " " +tt4.v);
							printout.println("General parities: " + p1 + " " +p2);
						}
					}
					// Opposite signs mean the two geometries are mirror images; near-zero products
					// still pass.
					if (p1*p2 < -0.1) {
						return false;
					}
				}

				for (int i = 1; i < coords.length; i++) {
					for (int j = 0; j < i; j++) {
						StringBuffer sb = null;
						if( printout != null ) {
							if (printout.willPrint) {
								sb = new StringBuffer();
							}
						}
						if (isDistancesOK(coords[i], coords[j], old_xy[i], old_xy[j], verySmall,sb) == false) {
							if (sb!=null) {
								printout.println("Mismatch. a1: " + i + " a2: " + j + " " + sb.toString());
							}
							return false;
						}
					}
				}

				return true;
			}
			public void removeDuplicates(FragmentAtomFuseStore owner,myMolecule molch, debugPrintout printout, String sEOLDOT, boolean verySmall) {
				if (OPT_stoppper_equivalences != null) OPT_stoppper_equivalences.start();
				removeDuplicates_0(owner,molch, printout, sEOLDOT,  verySmall);
				if (OPT_stoppper_equivalences != null) OPT_stoppper_equivalences.stop();
			}
		}

	}
}
