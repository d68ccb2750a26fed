package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.Arrays;

/**
 * Places new branches (hydrogens, lone pairs, attachment points) around an atom, away from its
 * existing neighbours: in 2D in the widest free angle, in 3D in linear, trigonal or tetrahedral
 * positions.
 * <p>
 * Callbacks "branch2d" and "branch3d" take Object[]{MolAtom atom, Double length} and return the
 * DPoint3 location of one new branch at that distance from the atom.
 */
public class AtomBranchCoords implements CallbackIface {

	/** cos and sin of the tetrahedral angle (109.47 degrees). */
	private static final double TCOS = -1.0 / 3.0, TSIN = Math.sqrt(8.0) / 3.0;

	public Object callback(String action, Object data) {
		// data must be an Object[] of at least two elements, else the casts or the indexing throw.
		// An unknown action returns null.
		Object[] arr = (Object[])data;
		MolAtom a = (MolAtom)arr[0];
		double len = ((Double)arr[1]).doubleValue();
		if ("branch2d".equals(action)) {
			double[] rad = branchAngles2d(a, 1);
			// With n = 1 the branch goes to the middle of the widest gap. For neighbours at 0 and
			// 90 degrees: start 90, gap 270, step 135, so the branch is at 225 degrees.
			double r = rad[0] + rad[1];
			return new DPoint3(a.getX() + len * Math.cos(r),
					a.getY() + len * Math.sin(r), a.getZ());
		} else if ("branch3d".equals(action)) {
			return branchCoords3d(a, 1, len)[0];
		}
		return null;
	}

	/**
	 * Returns {start, step} in radians: new branch i (i = 1..n) goes at start + i * step. The n
	 * branches split the widest angle between the existing neighbours evenly; without
	 * neighbours they split the full circle.
	 */
	public static double[] branchAngles2d(MolAtom a, int n) {
		int k = a.getEdgeCount();
		double[] ang = new double[k];
		int m = 0;
		for (int i = 0; i < k; i++) {
			MolAtom b = (MolAtom)a.getLigand(i);
			double dx = b.getX() - a.getX();
			double dy = b.getY() - a.getY();
			// A neighbour at the atom's own 2D position has no direction and is left out. m counts
			// the rest.
			if (dx * dx + dy * dy > 1e-12) {
				ang[m++] = Math.atan2(dy, dx);
			}
		}
		if (m == 0) {
			// With no neighbours, start is 0. An n of 0 or less is treated as 1, which avoids a
			// division by zero.
			return new double[] {0, 2 * Math.PI / Math.max(n, 1)};
		}
		Arrays.sort(ang, 0, m);
		// The search starts with the wrap-around gap, from the last angle through a full turn to
		// the first. Only a strictly wider inner gap replaces it.
		double start = ang[m - 1];
		double gap = ang[0] + 2 * Math.PI - ang[m - 1];
		for (int i = 1; i < m; i++) {
			if (ang[i] - ang[i - 1] > gap) {
				gap = ang[i] - ang[i - 1];
				start = ang[i - 1];
			}
		}
		// The gap is split into n + 1 steps, so no new branch lands on an existing neighbour.
		return new double[] {start, gap / (n + 1)};
	}

	/**
	 * Returns n positions at distance bondLen from the atom. With the existing neighbours they
	 * make a linear, trigonal or tetrahedral arrangement: as many places as the atom's bonds
	 * call for (2 with a triple bond or two double bonds, 3 with a double or aromatic bond, else
	 * 4), or more if the new and the old branches don't fit in them. Beside a single neighbour
	 * B, the positions are staggered to B's other neighbour.
	 */
	public static DPoint3[] branchCoords3d(MolAtom a, int n, double bondLen) {
		double[][] u = new double[a.getEdgeCount()][];
		int k = 0;
		int doubles = 0, triples = 0;
		for (int i = 0; i < u.length; i++) {
			int type = a.getBond(i).getType();
			doubles += type == 2 || type == 4 ? 1 : 0;
			triples += type == 3 ? 1 : 0;
			double[] v = diff((MolAtom)a.getLigand(i), a);
			if (norm(v) > 1e-6) {
				u[k++] = unit(v);
			}
		}
		int places = triples > 0 || doubles > 1 ? 2 : doubles > 0 ? 3 : 4;
		places = Math.max(places, k + n);
		double[][] d;
		if (k == 0) {
			double s = 1 / Math.sqrt(3);
			double h = Math.sqrt(3) / 2;
			d = places == 2 ? new double[][] {{1, 0, 0}, {-1, 0, 0}}
				: places == 3 ? new double[][] {{1, 0, 0}, {-0.5, h, 0}, {-0.5, -h, 0}}
				: new double[][] {{s, s, s}, {s, -s, -s}, {-s, s, -s}, {-s, -s, s}};
		} else if (k == 1) {
			double[] p = reference(a, u[0]);
			double[] q = cross(u[0], p);
			if (places == 2) {
				d = new double[][] {scale(u[0], -1)};
			} else if (places == 3) {
				double h = Math.sqrt(3) / 2;
				d = new double[][] {add(scale(u[0], -0.5), scale(p, h)),
						add(scale(u[0], -0.5), scale(p, -h))};
			} else {
				d = new double[3][];
				for (int i = 0; i < 3; i++) {
					// phi starts at pi, so the first branch lies opposite p, anti to B's other
					// neighbour.
					double phi = Math.PI + i * 2 * Math.PI / 3;
					d[i] = add(scale(u[0], TCOS), add(scale(p, TSIN * Math.cos(phi)),
							scale(q, TSIN * Math.sin(phi))));
				}
			}
		} else if (k == 2) {
			double[] s = add(u[0], u[1]);
			double[] b, m;
			// Two opposite neighbours have no bisector, so a perpendicular from reference() is
			// used instead.
			if (norm(s) < 1e-6) {
				b = reference(a, u[0]);
				m = cross(u[0], b);
			} else {
				b = unit(scale(s, -1));
				m = unit(cross(u[0], u[1]));
			}
			// The two tetrahedral places are 54.7 degrees either side of b (cos = 1/sqrt 3), which
			// puts 109.47 degrees between them.
			d = places <= 3 ? new double[][] {b}
				: new double[][] {add(scale(b, 1 / Math.sqrt(3)), scale(m, Math.sqrt(2.0 / 3))),
					add(scale(b, 1 / Math.sqrt(3)), scale(m, -Math.sqrt(2.0 / 3)))};
		} else {
			double[] s = new double[3];
			for (int i = 0; i < k; i++) {
				s = add(s, u[i]);
			}
			// Three or more neighbours leave one place: opposite their sum or, if the vectors
			// cancel, normal to the plane through the first three tips.
			d = new double[][] {norm(s) < 1e-6
				? unit(cross(add(u[0], scale(u[1], -1)), add(u[0], scale(u[2], -1))))
				: unit(scale(s, -1))};
		}
		DPoint3[] c = new DPoint3[n];
		for (int i = 0; i < n; i++) {
			double[] di = d[i % d.length];
			c[i] = new DPoint3(a.getX() + bondLen * di[0], a.getY() + bondLen * di[1],
					a.getZ() + bondLen * di[2]);
		}
		return c;
	}

	/**
	 * A unit vector perpendicular to u: toward another neighbour of a's single neighbour if it
	 * has one, else any.
	 */
	private static double[] reference(MolAtom a, double[] u) {
		MolAtom b = (MolAtom)a.getLigand(0);
		for (int i = 0; i < b.getEdgeCount(); i++) {
			MolAtom c = (MolAtom)b.getLigand(i);
			if (c != a) {
				double[] v = diff(c, b);
				// This removes v's component along u, leaving the part perpendicular to the bond.
				double[] p = add(v, scale(u, -dot(v, u)));
				if (norm(p) > 1e-6) {
					return unit(p);
				}
			}
		}
		// The axis is chosen not nearly parallel to u, so their cross product is not close to
		// zero.
		double[] axis = Math.abs(u[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
		return unit(cross(u, axis));
	}

	private static double[] diff(MolAtom p, MolAtom o) {
		return new double[] {p.getX() - o.getX(), p.getY() - o.getY(), p.getZ() - o.getZ()};
	}

	private static double[] add(double[] p, double[] q) {
		return new double[] {p[0] + q[0], p[1] + q[1], p[2] + q[2]};
	}

	private static double[] scale(double[] p, double f) {
		return new double[] {p[0] * f, p[1] * f, p[2] * f};
	}

	private static double dot(double[] p, double[] q) {
		return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
	}

	private static double[] cross(double[] p, double[] q) {
		return new double[] {p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2],
				p[0] * q[1] - p[1] * q[0]};
	}

	private static double norm(double[] p) {
		return Math.sqrt(dot(p, p));
	}

	private static double[] unit(double[] p) {
		return scale(p, 1 / norm(p));
	}
}
