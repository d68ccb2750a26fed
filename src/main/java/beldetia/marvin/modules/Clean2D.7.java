package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {
    private boolean Debug = false;

    private boolean Time_Check = true;
    private long Time_Limit = 5000;
    private int ITMAX_frprmin = 300;
    private int ITMAX_brent = 100;
    private double distLimit;

    private boolean calcRings = false;
    MoleculeGraph molfrag;
    int[] atomFlags;

    MolAtom[][] rings;
    BitSet[] ringBitset;

    Vector brokenEdges, startPoints;
    Vector newRing;
    boolean[] ringForOpt;
    Vector ringForOptNu;
    double[] centersX, centersY, idealR;
    int[][] atomInRing;
    int addedHforCOS, addedHforTC;
    int[][] neighBours;
    Vector ringPool;
    boolean[] donerings;

    int[][] ctab, btab, commAt;
    int[] eP1, eP2;

    static boolean crossing(MolBond b1, MolBond b2) {
        double toolerance = 0.01;

        MolAtom b1a1 = b1.getAtom1();
        MolAtom b1a2 = b1.getAtom2();
        MolAtom b2a1 = b2.getAtom1();
        MolAtom b2a2 = b2.getAtom2();
        double b1x1 = b1a1.getX();
        double b1x2 = b1a2.getX();
        double b1y1 = b1a1.getY();
        double b1y2 = b1a2.getY();
        double b2x1 = b2a1.getX();
        double b2x2 = b2a2.getX();
        double b2y1 = b2a1.getY();
        double b2y2 = b2a2.getY();
        double z1 = b1x1;
        double v1 = b1x2;
        if (b1x2 < b1x1) {
            z1 = b1x2;
            v1 = b1x1;
        }
        double z2 = b2x1;
        double v2 = b2x2;
        if (b2x2 < b2x1) {
            z2 = b2x2;
            v2 = b2x1;
        }
        // Bonds whose x or y ranges do not overlap cannot cross, so the line intersection is
        // skipped.
        if (overlap(z1, v1, z2, v2) == false) {
            return false;
        }
        double zy1 = b1y1;
        double vy1 = b1y2;
        if (b1y2 < b1y1) {
            zy1 = b1y2;
            vy1 = b1y1;
        }
        double zy2 = b2y1;
        double vy2 = b2y2;
        if (b2y2 < b2y1) {
            zy2 = b2y2;
            vy2 = b2y1;
        }
        if (overlap(zy1, vy1, zy2, vy2) == false) {
            return false;
        }
        double my1 = b1x2 - b1x1;
        double mx1 = b2x2 - b2x1;
        double nv = b1y2 - b1y1;
        double b = b2y2 - b2y1;
        double d = nv / my1;
        double dd = b / mx1;
        double mx = 0.0;
        // d and dd are used only when neither bond is vertical. Parallel bonds with equal slope
        // make d - dd zero, so x0 is infinite or NaN and the range test below fails. If both bonds
        // are vertical the second assignment wins and mx is b2x1.
        if (my1 != 0.0 && mx1 != 0.0) {
            // x coordinate of the intersection of the two lines
            double x0 = ((b1x1 * d) - (b2x1 * dd) + b2y1 - b1y1) / (d - dd);
            mx = x0;
        } else {
            if (my1 == 0.0) {
                mx = b1x2;
            }
            if (mx1 == 0.0) {
                mx = b2x1;
            }
        }
        // The intersection x must fall inside both x ranges, widened by the tolerance so that
        // touching ends count as crossing.
        if ((mx >= z1 - toolerance) && (mx <= v1 + toolerance) && (mx >= z2 - toolerance) && (mx <= v2 + toolerance)) {
            return true;
        }
        return false;
    }

    /**
     * Closed-interval overlap test that expects x1 <= v1 and x2 <= v2. Shared endpoints count as
     * overlapping.
     */
    static boolean overlap(double x1, double v1, double x2, double v2) {
        if (x1 <= x2) {
            if (v1 >= x2) {
                return true;
            }
        } else {
            if (x1 <= v2) {
                return true;
            }
        }
        return false;
    }

    // returns {minX, maxX, minY, maxY}
    static double[] XYminmax(MoleculeGraph graph) {
        // An empty graph leaves min at Double.MAX_VALUE and max at -Double.MAX_VALUE, so min >
        // max. The array version returns the same for an empty array or when every graph is empty.
        int atomCount = graph.getAtomCount();
        double[] minmax = new double[4];
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < atomCount; i++) {
            if (graph.getAtom(i).getX() < minX) {
                minX = graph.getAtom(i).getX();
            }
            if (graph.getAtom(i).getX() > maxX) {
                maxX = graph.getAtom(i).getX();
            }
            if (graph.getAtom(i).getY() < minY) {
                minY = graph.getAtom(i).getY();
            }
            if (graph.getAtom(i).getY() > maxY) {
                maxY = graph.getAtom(i).getY();
            }
        }
        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        return minmax;
    }

    static double[] XYminmax(MoleculeGraph[] graphs) {
        double[] minmax = new double[4];
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (MoleculeGraph graph : graphs) {
            double[] part = XYminmax(graph);
            minX = minX > part[0] ? part[0] : minX;
            maxX = maxX < part[1] ? part[1] : maxX;
            minY = minY > part[2] ? part[2] : minY;
            maxY = maxY < part[3] ? part[3] : maxY;
        }
        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        return minmax;
    }

    void setRingsForOpt() {
        MoleculeGraph molfrag = this.molfrag;
        if (rings.length > 0) {
            donerings = new boolean[rings.length];
            commAt = calcNumberOfCommonAtoms(rings, ringBitset);
            int rn = rings.length;
            for (int r = 0; r < rn; r++) {
                ringPool.addElement(new Integer(r));
            }
            Object[] next = findNextRing(ringPool);
            ringPool.removeAllElements();
            while (true) {
                // Reference comparison: the end marker must be the same interned "e" literal,
                // because an equal but separately built string would not match.
                if (next[0] == "e") {
                    next[1] = newRing.elementAt(0);
                    int ringIndex = (Integer) newRing.elementAt(0);
                    MolAtom[] atoms = rings[ringIndex];
                    ringForOpt[ringIndex] = true;
                    newRing.removeElementAt(0);
                }
                int nextLength = next.length;
                for (int k = 1; k < nextLength; k++) {
                    // Collect the chosen rings and every ring sharing at least one atom with them,
                    // without duplicates.
                    if (!containsRingPool((Integer) next[k])) {
                        ringPool.addElement(next[k]);
                    }
                    for (int r = 0; r < rn; r++) {
                        if (commAt[((Integer) next[k]).intValue()][r] > 0 && !containsRingPool(r)) {
                            ringPool.addElement(new Integer(r));
                        }
                    }
                }
                for (int k = 1; k < nextLength; k++) {
                    donerings[((Integer) next[k]).intValue()] = true;
                }
                next = findNextRing(ringPool);
                if (next[0] != "e") {
                    for (int k = 1; k < nextLength; k++) {
                        Integer ring = (Integer) next[k];
                        if (newRing.contains(ring)) {
                            newRing.removeElement(ring);
                        }
                    }
                }
                if (next[0] == "e") {
                    slice(ringPool);
                    while (startPoints.size() > 0) {
                        MolAtom atom = (MolAtom) startPoints.elementAt(0);
                        MolBond bond = (MolBond) brokenEdges.elementAt(0);
                        findRings(molfrag.indexOf(atom), bond);
                        startPoints.removeElementAt(0);
                        brokenEdges.removeElementAt(0);
                    }
                    setOneRing(ringPool);
                    ringPool.removeAllElements();
                    // The loop ends only here, after an end marker, once newRing has been emptied.
                    if (newRing.size() <= 0) {
                        return;
                    }
                }
            }
        }
    }

    void findRings(int atomIndex, MolBond from) {
        MoleculeGraph molfrag = this.molfrag;
        // Walks away from the bond it came in by; an atom with bit 1 of atomFlags set is handed to
        // findRingContains instead of being walked past.
        if ((atomFlags[atomIndex] & 1) == 0) {
            int nn = ctab[atomIndex].length;
            for (int k = 0; k < nn; k++) {
                int neighbour = ctab[atomIndex][k];
                MolBond bond = molfrag.getBond(btab[atomIndex][neighbour]);
                if (bond != from) {
                    findRings(neighbour, bond);
                }
            }
        } else {
            findRingContains(atomIndex, from);
        }
    }

    /**
     * Returns the ring ids listed for both atoms of root, in the order of the first atom's list;
     * empty if the two atoms share no ring.
     */
    int[] findRing(MolBond root) {
        MoleculeGraph molfrag = this.molfrag;
        int ha1 = molfrag.indexOf(root.getNode1());
        int ha2 = molfrag.indexOf(root.getNode2());
        int[] ring1 = atomInRing[ha1];
        int[] ring2 = atomInRing[ha2];
        int[] common = new int[0];
        for (int id : ring1) {
            if (contains(ring2, id)) {
                int[] nua = new int[common.length + 1];
                System.arraycopy(common, 0, nua, 0, common.length);
                nua[nua.length - 1] = id;
                common = nua;
            }
        }
        return common;
    }

    void findMin(long start) {
        MoleculeGraph molfrag = this.molfrag;
        int n = molfrag.getAtomCount();
        double delta = 1.54e-10;
        double[] coord = new double[2 * n];
        double[] dy = new double[coord.length];
        eP1 = new int[molfrag.getBondCount()];
        eP2 = new int[molfrag.getBondCount()];
        // Bond endpoints are cached as atom indices so f does not look them up on every
        // evaluation. f pairs eP1[i] with getBond(i), so the bond order must not change in
        // between.
        for (int a = 0; a < molfrag.getBondCount(); a++) {
            MolBond bond = molfrag.getBond(a);
            eP1[a] = molfrag.indexOf(bond.getNode1());
            eP2[a] = molfrag.indexOf(bond.getNode2());
        }
        int rr = 0;
        int rn = rings.length;
        for (int r = 0; r < rn; r++) {
            MolAtom[] ra = rings[r];
            // Circumradius of a regular polygon whose sides are 2 * 0.77 = 1.54 long. For a
            // six-membered ring sin(PI / 6) = 0.5 gives 1.54, and for three atoms it is about
            // 0.889. idealR is indexed like rings.
            double r_radius = 0.77 / Math.sin(Math.PI / ra.length);

            idealR[rr] = r_radius;
            rr++;
        }
        int[] iter = new int[1];
        iter[0] = 0;
        int ncoord = 0;
        // Coordinates are packed as x0, y0, x1, y1, ... in atom index order; f and the write-back
        // below rely on that layout.
        for (int a = 0; a < n; a++) {
            coord[ncoord++] = molfrag.getAtom(a).getX();
            coord[ncoord++] = molfrag.getAtom(a).getY();
        }

        frprmin(coord, delta, iter, dy, start);
        int nextembeddedIndex = 0;
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so x is read before y.
            molfrag.getAtom(i).setXY(coord[nextembeddedIndex++], coord[nextembeddedIndex++]);
        }
    }

    // conjugate gradient minimization of f, limited by iteration count and time
    double frprmin(double[] p, double delta, int[] iter, double[] gradient, long start) {
        double ftol = 1.54e-10;
        double fret = 0.0;
        double fp = f(p);
        int n = p.length;
        double[] g = new double[n];
        double[] h = new double[n];
        double[] xi = new double[n];

        xi = df(p, gradient);

        for (int j = 0; j < n; j++) {
            g[j] = -xi[j];
            h[j] = g[j];
            xi[j] = h[j];
        }

        for (int its = 0; its < ITMAX_frprmin; its++) {
            if (Time_Check) {
                long actual = System.currentTimeMillis();
                // Once more than Time_Limit ms have passed, its is pushed to ITMAX_frprmin, but
                // the rest of this pass still runs, so one more line minimization happens before
                // the loop exits.
                if ((actual - Time_Limit) > start) {
                    its = ITMAX_frprmin;
                    if (Debug) {
                        System.err.println("Time limit reached in Optimization.");
                    }
                }
            }
            iter[0] = its;
            fret = linmin(p, xi);
            // Stop when the relative change in f over the line search is below delta.
            if (2.0 * Math.abs(fret - fp) < delta * (Math.abs(fret) + Math.abs(fp) + ftol)) {
                return fret;
            }
            fp = f(p);
            xi = df(p, gradient);
            double gg = 0.0;
            double dgg = 0.0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                // Polak-Ribiere numerator: (new gradient - old gradient) . new gradient, since g
                // holds the negated old gradient.
                dgg += (xi[j] + g[j]) * xi[j];
            }
            // A zero gradient means p is already a stationary point.
            if (gg == 0.0) {
                return fret;
            }
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        if (Debug) {
            System.err.println(" Iteration limit reached in frprmn");
        }
        return fret;
    }

    double linmin(double[] p, double[] xi) {
        double tol = 3.08e-10;
        double xx = 0.0;
        int n = p.length;
        double[] p0 = new double[n];
        double[] p1 = new double[n];
        for (int j = 0; j < n; j++) {
            p0[j] = p[j];
            p1[j] = xi[j];
        }
        double[] ax = new double[3];
        double[] fx = new double[3];
        double[] x = new double[2];
        ax[0] = 0.0;
        // Initial trial step of 1.54 along xi; x[1] is the fractional tolerance brent reads.
        ax[1] = 1.54;
        x[0] = 0.0;
        x[1] = tol;
        mnbrak(ax, fx, p0, p1);
        double fret = brent(ax, x, p0, p1);
        for (int j = 0; j < n; j++) {
            // x[0] is the step brent found, so xi becomes the actual displacement applied to p.
            xi[j] *= x[0];
            p[j] += xi[j];
        }
        return fret;
    }

    double f1dim(double x, double[] p0, double[] p1) {
        int n = p0.length;
        double[] pt = new double[n];
        for (int j = 0; j < n; j++) {
            pt[j] = p0[j] + x * p1[j];
        }
        return f(pt);
    }

    // brackets a minimum of f along the line p0 + x * p1
    void mnbrak(double[] ax, double[] fa, double[] p0, double[] p1) {
        double gold = 1.618034;
        int glimit = 100;
        double tiny = 1e-20;
        double x;
        double ulim, u, fu;

        fa[0] = f1dim(ax[0], p0, p1);
        fa[1] = f1dim(ax[1], p0, p1);

        // Swap so that the search runs downhill from ax[0] to ax[1].
        if (fa[1] > fa[0]) {
            x = ax[0];
            ax[0] = ax[1];
            ax[1] = x;
            x = fa[1];
            fa[1] = fa[0];
            fa[0] = x;
        }
        ax[2] = ax[1] + gold * (ax[1] - ax[0]);
        fa[2] = f1dim(ax[2], p0, p1);
        // Runs until fa[1] <= fa[2], leaving ax[1] no higher than either end; there is no cap on
        // the number of steps.
        while (fa[1] > fa[2]) {
            double r = (ax[1] - ax[0]) * (fa[1] - fa[2]);
            double q = (ax[1] - ax[2]) * (fa[1] - fa[0]);
            // tiny keeps the denominator away from zero when the parabola degenerates, while sign
            // keeps the direction of q - r.
            u = ax[1] - ((ax[1] - ax[2]) * q - (ax[1] - ax[0]) * r) /
                    (2.0 * sign(Math.max(Math.abs(q - r), tiny), q - r));
            // Parabolic steps may reach at most glimit times the current interval beyond ax[2].
            ulim = ax[1] + glimit * (ax[2] - ax[1]);

            if ((ax[1] - u) * (u - ax[2]) > 0) {
                fu = f1dim(u, p0, p1);
                if (fu < fa[2]) {
                    ax[0] = ax[1];
                    ax[1] = u;
                    fa[0] = fa[1];
                    fa[1] = fu;
                    return;
                } else if (fu > fa[1]) {
                    ax[2] = u;
                    fa[2] = fu;
                    return;
                }
                u = ax[2] + gold * (ax[2] - ax[1]);
                fu = f1dim(u, p0, p1);
            } else if ((ax[2] - u) * (u - ulim) > 0) {
                fu = f1dim(u, p0, p1);
                if (fu < fa[2]) {
                    ax[1] = ax[2];
                    ax[2] = u;
                    u = ax[2] + gold * (ax[2] - ax[1]);
                    fa[1] = fa[2];
                    fa[2] = fu;
                    fu = f1dim(u, p0, p1);
                }
            } else if ((u - ulim) * (ulim - ax[2]) >= 0) {
                u = ulim;
                fu = f1dim(u, p0, p1);
            } else {
                u = ax[2] + gold * (ax[2] - ax[1]);
                fu = f1dim(u, p0, p1);
            }
            ax[0] = ax[1];
            ax[1] = ax[2];
            ax[2] = u;
            fa[0] = fa[1];
            fa[1] = fa[2];
            fa[2] = fu;
        }
    }

    /**
     * |a| with the sign of b, where zero counts as positive: sign(3, -0.5) is -3.
     */
    static double sign(double a, double b) {
        return b >= 0 ? Math.abs(a) : -Math.abs(a);
    }

    // Brent's line minimization; x[1] holds the tolerance, the minimum is returned in x[0]
    double brent(double[] ax, double[] x, double[] p0, double[] p1) {
        int ITMAX = ITMAX_brent;
        double tol = 1e-10;
        // Golden section fraction (3 - sqrt 5) / 2, used whenever a parabolic step is rejected.
        double cgold = 0.381966;
        double a, b, etemp, fu, fv, fw, fx;
        double p, q, r, tol1, tol2, u, v, w, xm, xcur;
        double d = 0.0;
        double e = 0.0;

        a = ((ax[0] < ax[2]) ? ax[0] : ax[2]);
        b = ((ax[0] > ax[2]) ? ax[0] : ax[2]);
        xcur = ax[1];
        v = w = xcur;
        fx = f1dim(xcur, p0, p1);
        fv = fw = fx;

        for (int iter = 0; iter < ITMAX; iter++) {
            xm = 0.5 * (a + b);
            // The tolerance is relative to |xcur| plus the absolute tol, so a minimum at zero
            // still terminates.
            tol2 = 2.0 * (tol1 = x[1] * Math.abs(xcur) + tol);
            if (Math.abs(xcur - xm) <= (tol2 - 0.5 * (b - a))) {
                x[0] = xcur;
                return fx;
            }
            if (Math.abs(e) > tol1) {

                r = (xcur - w) * (fx - fv);
                q = (xcur - v) * (fx - fw);
                p = (xcur - v) * q - (xcur - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) {
                    p = -p;
                }
                q = Math.abs(q);
                etemp = e;
                e = d;
                // The parabolic step is accepted only if it lands inside (a, b) and moves less
                // than half the step before last. Otherwise it falls back to golden section into
                // the larger segment.
                if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - xcur) || p >= q * (b - xcur)) {
                    e = (xcur >= xm ? a - xcur : b - xcur);
                    d = cgold * e;
                } else {
                    d = p / q;
                    u = xcur + d;
                    if (u - a < tol2 || b - u < tol2) {
                        d = sign(tol1, xm - xcur);
                    }
                }
            } else {
                e = (xcur >= xm ? a - xcur : b - xcur);
                d = cgold * e;
            }
            // Never evaluate closer than tol1 to xcur.
            u = (Math.abs(d) >= tol1 ? xcur + d : xcur + sign(tol1, d));
            fu = f1dim(u, p0, p1);
            if (fu <= fx) {
                if (u >= xcur) {
                    a = xcur;
                } else {
                    b = xcur;
                }
                v = w;
                w = xcur;
                xcur = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } else {
                if (u < xcur) {
                    a = u;
                } else {
                    b = u;
                }
                if (fu <= fw || w == xcur) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } else if (fu <= fv || v == xcur || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }

        // After ITMAX_brent iterations the best point so far is returned.
        x[0] = xcur;
        if (Debug) {
            System.err.println("Iteration limit reached in brent");
        }
        return fx;

    }

    // energy: bond length, non-bonded repulsion, ring shape and added hydrogen terms
    double f(double[] coord) {
        MoleculeGraph molfrag = this.molfrag;
        double fbs = 0.0;
        double fcy = 0.0;
        double ri = 0.0;
        double vii = 0.0;
        double vi = 0.0;
        double vt = 0.0;

        for (int i = 0, l = eP1.length; i < l; i++) {
            double dx = coord[(eP1[i] * 2)] - coord[(eP2[i] * 2)];
            dx *= dx;
            double dy = coord[((eP1[i] * 2) + 1)] - coord[((eP2[i] * 2) + 1)];
            dy *= dy;
            double desiredLength = molfrag.getDesiredLength(molfrag.getBond(i));
            double vc = Math.sqrt(dx + dy) - desiredLength;
            fbs += vc * vc;
        }
        // Bond length deviations from getDesiredLength are squared and weighted by 50.
        fbs *= 50;
        // coord holds the real atoms first, then addedHforCOS hydrogens, then addedHforTC
        // hydrogens; nh1 and nh2 are where those two groups start.
        int nh1 = coord.length / 2 - addedHforCOS - addedHforTC;
        int nh2 = coord.length / 2 - addedHforTC;
        for (int a = 0; a < nh1; a++) {
            for (int b = (a + 1); b < nh1; b++) {
                // Only pairs with no bond between them (negative btab entry) that share no ring
                // are repelled.
                if (btab[a][b] < 0 && sameRing(a, b) == false) {
                    double dx = coord[(a * 2)] - coord[(b * 2)];
                    double dy = coord[((a * 2) + 1)] - coord[((b * 2) + 1)];
                    double vci = dx * dx + dy * dy;
                    // distLimit is compared with the squared distance. A pair 0.5 apart gives vci
                    // = 0.25 and adds 4, which becomes 12 after the weight below.
                    if (vci < distLimit) {
                        fcy += 1 / vci;
                    }
                }
            }
        }
        fcy *= 3.0;
        // Ring term: each ring atom's distance from the ring centroid is pulled towards idealR.
        // Rings marked in ringForOpt weigh 200, others 50. Element i of ringForOptNu gives the
        // coordinate indices of ring i's atoms.
        if (calcRings) {
            int cc = 0;
            int rN = rings.length;
            for (int i = 0; i < rN; i++) {
                MolAtom[] atoms = rings[i];
                int mol = atoms.length;
                int[] matrix = (int[]) ringForOptNu.elementAt(cc);
                double x = 0.0;
                double y = 0.0;
                for (int a = 0; a < mol; a++) {
                    int atDx = matrix[a];
                    x += coord[(atDx * 2)];
                    y += coord[(atDx * 2) + 1];
                }
                centersX[cc] = x / rings[i].length;
                centersY[cc] = y / rings[i].length;
                cc++;
            }

            int c = 0;
            for (int i = 0; i < rN; i++) {
                ri = 0.0;
                MolAtom[] atoms = rings[i];
                int[] matrix = (int[]) ringForOptNu.elementAt(c);
                int mol = atoms.length;
                for (int a = 0; a < mol; a++) {
                    int atDx = matrix[a];
                    double xc1 = coord[(atDx * 2)] - centersX[c];
                    double xc2 = coord[(atDx * 2) + 1] - centersY[c];
                    double wt = Math.sqrt(xc1 * xc1 + xc2 * xc2) - idealR[c];
                    ri += wt * wt;
                }
                if (ringForOpt[i] == true) {
                    vii += ri * 200.0;
                } else {
                    vii += ri * 50.0;
                }
                c++;
            }
        }
        // Added hydrogens are pushed away from the atoms listed for them in neighBours, whose rows
        // count from the start of each hydrogen group.
        for (int a = nh1; a < nh2; a++) {
            for (int b = 0; b < neighBours[a - nh1].length; b++) {
                int j = neighBours[a - nh1][b];
                double px1 = coord[(a * 2)] - coord[(j * 2)];
                double px2 = coord[((a * 2) + 1)] - coord[(j * 2) + 1];
                double vci = px1 * px1 + px2 * px2;
                if (vci < distLimit) {
                    vi += 1 / vci;
                }
            }
        }
        vi *= 10.0;
        for (int a = nh2, j = coord.length / 2; a < j; a++) {
            for (int b = 0; b < neighBours[a - nh2].length; b++) {
                int c = neighBours[a - nh2][b];
                double px1 = coord[(a * 2)] - coord[(c * 2)];
                double px2 = coord[((a * 2) + 1)] - coord[(c * 2) + 1];
                double vci = px1 * px1 + px2 * px2;
                if (vci < distLimit) {
                    vt += 1 / vci;
                }
            }
        }
        return fbs + fcy + vii + vi + vt * 10.0;
    }
}
