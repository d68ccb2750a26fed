package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * Minimisers used by the 3D cleaner.
 *
 * <p>A subclass such as Opt3D overrides {@link #f(double[])} and {@link #df(double[])} and calls
 * {@link #frprmin(double[], double, int[], long)}, a Polak-Ribiere conjugate gradient
 * minimisation. An instance built on a {@link FunctionOptimization} minimises that function
 * through {@link #GradOpt(int, double)}. Beside these the class holds a sort on indices
 * ({@link #quickSort(int, int, Sortable)}) and the placement of one atom from internal
 * coordinates ({@link RICTStep}).</p>
 */
class Optimization {

    /** Bit of the GradOpt method code: conjugate directions instead of steepest descent. */
    private static final int CONJUGATE = 16;
    /** Bit of the GradOpt method code: the function's own gradient instead of a numeric one. */
    private static final int ANALYTIC = 32;
    /** Iteration limit of GradOpt. */
    private static final int ITMAX_GradOpt = 2000;

    /**
     * Optional; when null, frprmin and GradOpt print nothing.
     */
    Clean3D.debugPrintout debug = null;

    /** Iteration limit of frprmin. */
    int ITMAX_frprmin = 200;

    /** frprmin takes the gradient from df when set, else from differences of f. */
    boolean Use_Derivatives = true;

    private FunctionOptimization function = null;

    Optimization() {
    }

    Optimization(FunctionOptimization function) {
        // The function must not be null, as its debug printout is read at once.
        this.function = function;
        this.debug = function.getDebug();
    }

    /**
     * The function frprmin minimises; subclasses override it.
     */
    double f(double[] p) {
        return 0.0;
    }

    /**
     * The gradient of f; this default takes central differences.
     */
    double[] df(double[] p) {
        return numericGradient(p);
    }

    /** A function along a line, of the step length. */
    private interface Line {
        double at(double alpha);
    }

    /**
     * Minimises a line function from alpha = 0, where it is f0, first trying alpha = step.
     * Returns the step found (0 when no step lowers the function) and its value in value[0].
     */
    private static double lineMinimum(Line line, double f0, double step, double[] value) {
        // Point a stays at alpha = 0 until the bracket is widened, so fa starts as f0.
        double a = 0, fa = f0;
        double b = step, fb = line.at(b);
        int evals = 0;
        // Quarter the trial step until it lowers the function. `!(fb < fa)` also rejects NaN. The
        // 40 tries here share one counter with the 80 of the expansion below.
        while (!(fb < fa) && evals++ < 40) {
            b *= 0.25;
            fb = line.at(b);
        }
        // When no step is found, value[0] keeps f0, so the caller sees an unchanged value.
        value[0] = f0;
        if (!(fb < fa)) {
            return 0;
        }
        // expand until the function rises again: a < b < c with fb below both ends
        double c = b * 2.618034, fc = line.at(c);
        while (fc < fb && evals++ < 80) {
            a = b;
            fa = fb;
            b = c;
            fb = fc;
            c = b + 1.618034 * (b - a);
            fc = line.at(c);
        }
        // Still falling when the evaluations ran out: take the lowest point, c, without refining.
        if (fc < fb) {
            value[0] = fc;
            return c;
        }
        // At most 12 refinements, ending sooner once the bracket is narrower than a thousandth of
        // b.
        for (int k = 0; k < 12 && (c - a) > 1e-3 * b; k++) {
            // vertex of the parabola through the three points, else a golden section point
            double p = (b - a) * (fb - fc);
            double q = (b - c) * (fb - fa);
            double u = b - ((b - c) * q - (b - a) * p) / (2 * (q - p));
            // A vertex outside (a, c), a NaN one (q == p), or one almost at b is replaced. The
            // golden section point is taken 0.381966 into the larger part instead.
            if (!(u > a && u < c) || Math.abs(u - b) < 1e-6 * b) {
                u = (c - b > b - a) ? b + 0.381966 * (c - b) : b - 0.381966 * (b - a);
            }
            double fu = line.at(u);
            // Keep fb the lowest of the three, with a < b < c.
            if (fu < fb) {
                if (u > b) {
                    a = b;
                    fa = fb;
                } else {
                    c = b;
                    fc = fb;
                }
                b = u;
                fb = fu;
            } else if (u > b) {
                c = u;
                fc = fu;
            } else {
                a = u;
                fa = fu;
            }
        }
        value[0] = fb;
        return b;
    }

    /** True when the clean was cancelled or its time limit, counted from start, is over. */
    private static boolean outOfTime(long start) {
        // A cancellation stops at once, even with no time limit.
        if (Clean3D.cleanCanceller != null && Clean3D.cleanCanceller.isCancelled()) {
            return true;
        }
        // A limit of 0 or less means no time limit.
        return Clean3D.OPT_timelimit > 0 && System.currentTimeMillis() - start > Clean3D.OPT_timelimit;
    }

    /**
     * Polak-Ribiere conjugate gradient minimisation of f from p, which receives the minimum.
     * Stops when one line minimisation lowers f by less than the relative tolerance ftol, after
     * ITMAX_frprmin iterations, or when the clean is cancelled or its time limit (counted from
     * start) is over. iter[0] receives the number of iterations.
     * @return the value of f at p
     */
    double frprmin(final double[] p, double ftol, int[] iter, long start) {
        final int n = p.length;
        double fp = f(p);
        double[] g = Use_Derivatives ? df(p) : numericGradient(p);
        final double[] h = new double[n];
        double[] gOld = new double[n];
        for (int j = 0; j < n; j++) {
            h[j] = -g[j];
        }
        final double[] trial = new double[n];
        double[] value = new double[1];
        iter[0] = 0;
        for (int its = 0; its < ITMAX_frprmin; its++) {
            iter[0] = its + 1;
            double hmax = 0;
            for (int j = 0; j < n; j++) {
                hmax = Math.max(hmax, Math.abs(h[j]));
            }
            // A zero direction means a zero gradient, so p is already stationary.
            if (hmax == 0) {
                return fp;
            }
            // The first trial moves the largest coordinate by 0.3.
            double alpha = lineMinimum(new Line() {
                public double at(double alpha) {
                    // The trials go into a separate array, so p only changes once the step is
                    // chosen.
                    for (int j = 0; j < n; j++) {
                        trial[j] = p[j] + alpha * h[j];
                    }
                    return f(trial);
                }
            }, fp, 0.3 / hmax, value);
            // With alpha = 0, p stays the same and fret equals fp, so the test below ends the
            // loop.
            for (int j = 0; j < n; j++) {
                p[j] += alpha * h[j];
            }
            double fret = value[0];
            // The 1e-10 keeps the relative test meaningful when both values are near zero.
            if (2.0 * Math.abs(fret - fp) <= ftol * (Math.abs(fret) + Math.abs(fp) + 1e-10)
                    || outOfTime(start)) {
                return fret;
            }
            fp = fret;
            // gOld keeps the previous gradient for the Polak-Ribiere ratio below.
            System.arraycopy(g, 0, gOld, 0, n);
            g = Use_Derivatives ? df(p) : numericGradient(p);
            double gg = 0, dgg = 0;
            for (int j = 0; j < n; j++) {
                gg += gOld[j] * gOld[j];
                dgg += (g[j] - gOld[j]) * g[j];
            }
            // A zero previous gradient would make the ratio divide by zero.
            if (gg == 0) {
                return fp;
            }
            // gam = (g - gOld)·g / gOld·gOld. It is not clamped, so it can be negative.
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                h[j] = -g[j] + gam * h[j];
            }
        }
        if (debug != null) {
            debug.println("Iteration limit reached in frprmin");
        }
        return fp;
    }

    /** Central differences of f, whatever a subclass made of df. */
    private double[] numericGradient(double[] p) {
        double[] g = new double[p.length];
        // Each coordinate is moved by 1e-6 both ways and restored exactly. f must not keep a
        // reference to p. For f = x² at x = 3, this gives (9.000006 - 8.999994) / 2e-6 = 6.
        double h = 1e-6;
        for (int i = 0; i < p.length; i++) {
            double keep = p[i];
            p[i] = keep + h;
            double fp = f(p);
            p[i] = keep - h;
            double fm = f(p);
            p[i] = keep;
            g[i] = (fp - fm) / (2 * h);
        }
        return g;
    }

    /**
     * Minimises the function with the default limit.
     */
    double GradOpt(int method) {
        return GradOpt(method, Clean3D.OPT_LIMITS_VALUES[Clean3D.OPT_LIMITS_DEFAULT]);
    }

    /**
     * Minimises the function this optimisation was built on, from the variables it holds now,
     * and leaves the minimum in them. The method code is a set of bits: 16 takes conjugate
     * (Polak-Ribiere) directions instead of steepest descent, 32 the function's own gradient
     * instead of a numeric one. Stops when the root mean square of the gradient falls below limit,
     * when no step lowers the function any more, after a fixed number of iterations, or when the
     * clean is cancelled.
     * @return the function value at the minimum
     */
    double GradOpt(int method, double limit) {
        final FunctionOptimization fo = function;
        // g is never assigned here, so each iteration reads whatever GetFunction leaves in this
        // array. x is changed in place and handed back this way.
        double[] x = fo.getVariablesScratch();
        double[] g = fo.getGradientsScratch();
        final int n = x.length;
        // Bits 0, 1 and 3 are always asked for. Bit 2 is asked for only without the analytic
        // gradient.
        BitSet eval = new BitSet(4);
        eval.set(0);
        eval.set(1);
        eval.set(3);
        if ((method & ANALYTIC) == 0) {
            eval.set(2);
        }
        double e = fo.GetFunction(eval);
        // With no variables, the single evaluation is the answer.
        if (n == 0) {
            return e;
        }
        final double[] s = new double[n];
        double[] gOld = new double[n];
        double[] value = new double[1];
        boolean steepest = true;
        double lastStep = 0;
        int it;
        for (it = 0; it < ITMAX_GradOpt; it++) {
            double gg = 0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
            }
            // Root mean square of the gradient. For example, n = 4 and gg = 16 give 2. A NaN
            // gradient also stops.
            if (Math.sqrt(gg / n) < limit || Double.isNaN(gg)) {
                break;
            }
            if (Clean3D.cleanCanceller != null && Clean3D.cleanCanceller.isCancelled()) {
                break;
            }
            double beta = 0;
            // The first iteration, and any after a restart, take beta = 0: steepest descent.
            if (!steepest && (method & CONJUGATE) != 0) {
                double og = 0, dg = 0;
                for (int j = 0; j < n; j++) {
                    og += gOld[j] * gOld[j];
                    dg += (g[j] - gOld[j]) * g[j];
                }
                // A negative ratio is clamped to 0, which restarts along the gradient.
                beta = Math.max(0, dg / og);
            }
            double slope = 0, smax = 0;
            for (int j = 0; j < n; j++) {
                s[j] = -g[j] + beta * s[j];
                slope += s[j] * g[j];
                smax = Math.max(smax, Math.abs(s[j]));
            }
            // slope is the derivative along s. Zero or positive means s does not go downhill.
            if (slope >= 0) {
                // not downhill: start again along the gradient
                for (int j = 0; j < n; j++) {
                    s[j] = -g[j];
                }
                // After a reset, the step is scaled by the gradient's length rather than its
                // largest component.
                smax = Math.sqrt(gg);
            }
            // Saved before x moves, for the next beta.
            System.arraycopy(g, 0, gOld, 0, n);
            // The first trial moves the largest component by 0.2, and never more than twice the
            // last accepted step. For example, smax = 4 gives 0.05, and a last step of 0.01 caps
            // it at 0.02.
            double step = 0.2 / smax;
            if (lastStep > 0) {
                step = Math.min(step, 2 * lastStep);
            }
            double alpha = lineMinimum(new Line() {
                public double at(double alpha) {
                    return fo.GetXFunction(alpha, s);
                }
            }, e, step, value);
            // No step lowered the value. Along the steepest descent this ends the search.
            // Otherwise retry steepest, without the step cap.
            if (alpha == 0) {
                if (steepest) {
                    break;
                }
                steepest = true;
                lastStep = 0;
                continue;
            }
            steepest = false;
            lastStep = alpha;
            for (int j = 0; j < n; j++) {
                x[j] += alpha * s[j];
            }
            // Refreshes e and the gradient array g at the moved x.
            e = fo.GetFunction(eval);
        }
        if (debug != null && debug.willPrint) {
            debug.println("GradOpt: " + it + " iterations, value " + e);
        }
        return e;
    }

    /**
     * Two items of a list, compared and swapped by their indices.
     */
    interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /**
     * Sorts the items lo..hi (both included) into ascending order.
     */
    static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            // the middle item is the pivot; it waits at hi while the others are parted
            s.swap((lo + hi) >>> 1, hi);
            int i = lo;
            for (int j = lo; j < hi; j++) {
                // Items not greater than the pivot gather before i.
                if (!s.isGreater(j, hi)) {
                    if (i != j) {
                        s.swap(i, j);
                    }
                    i++;
                }
            }
            if (i != hi) {
                // The pivot lands at i, its final place.
                s.swap(i, hi);
            }
            // recurse into the smaller part, loop on the larger
            if (i - lo < hi - i) {
                quickSort(lo, i - 1, s);
                lo = i + 1;
            } else {
                quickSort(i + 1, hi, s);
                hi = i - 1;
            }
        }
    }

    /**
     * Atoms, their Cartesian coordinates and the internal coordinates wished for them.
     * Descriptors: {3,a,b} the distance a-b, {4,a,b,c} the angle a-b-c (radians), {8,a,b,c,d} the
     * torsion a-b-c-d (radians), {16,a}, {17,a}, {18,a} the x, y, z coordinate of a.
     */
    interface RICT {
        int getAtomCount();

        /** Three coordinates an atom, atom i at 3*i; a step writes into this array. */
        double[] getCartesianCoordinates();

        int getDimensionCount();

        int getInternalCoordinateCount();

        int[][] getInternalCoordinateDescriptors();

        double[] getInternalCoordinateValues();

        /** Weights of the axes in distances. */
        double[] getMetric();

        /** Shows the structure (debug); called after each step. */
        void requestStructureWindow();
    }

    /**
     * Moves atom 0 of a {@link RICT} so that its internal coordinates come as near to the wished
     * values as they can (damped Gauss-Newton least squares); the other atoms stay.
     */
    static class RICTStep {
        Clean3D.debugPrintout debug = null;

        /** The number of steps the last successful placement took. */
        int laststeps = 0;

        private static final int MAXSTEPS = 100;

        /**
         * The internal coordinate k of the descriptor list, at the given coordinates.
         */
        static double value(int[] d, double[] x, double[] metric) {
            // Only the low five bits select the type.
            switch (d[0] & 0x1F) {
            case 3: {
                double s = 0;
                for (int k = 0; k < 3; k++) {
                    double dd = x[3 * d[1] + k] - x[3 * d[2] + k];
                    // Each axis difference is weighted by the metric. A metric of ones gives the
                    // Euclidean distance.
                    s += metric[k] * dd * dd;
                }
                return Math.sqrt(s);
            }
            case 4:
                // The angle is turned from degrees into radians, matching the wished values.
                return Clean3D.WishListItem.calcBondAngle(atom(x, d[1]), atom(x, d[2]),
                        atom(x, d[3])) * Math.PI / 180.0;
            case 8:
                return Clean3D.WishListItem.calcDihedralAngle(atom(x, d[1]), atom(x, d[2]),
                        atom(x, d[3]), atom(x, d[4])) * Math.PI / 180.0;
            case 16:
            case 17:
            case 18:
                // Types 16, 17 and 18 take offsets 0, 1 and 2 within the atom.
                return x[3 * d[1] + (d[0] & 0x1F) - 16];
            default:
                // An unknown type counts as 0.
                return 0;
            }
        }

        private static double[] atom(double[] x, int i) {
            return new double[] {x[3 * i], x[3 * i + 1], x[3 * i + 2]};
        }

        /**
         * Weights of the deviations by type, after the stiffness of bonds (per angstrom), bond
         * angles and torsions (per radian) in a force field.
         */
        private static double weight(int type) {
            switch (type) {
            case 4:
                // For example, an angle off by 0.1 rad counts as 0.04, the same as a bond off by
                // 0.04 angstrom.
                return 0.4;
            case 8:
                return 0.05;
            default:
                return 1.0;
            }
        }

        /** Weighted squared deviations of the rows that hold atom 0; r receives them. */
        private static double residuals(int[][] icd, int[] rows, double[] target, double[] x,
                double[] metric, double[] r) {
            double sum = 0;
            for (int k = 0; k < rows.length; k++) {
                int[] d = icd[rows[k]];
                double dv = value(d, x, metric) - target[rows[k]];
                if ((d[0] & 0x1F) == 8) {
                    // a torsion deviation is taken the short way round
                    dv = Math.IEEEremainder(dv, 2 * Math.PI);
                }
                dv *= weight(d[0] & 0x1F);
                r[k] = dv;
                sum += dv * dv;
            }
            return sum;
        }

        /**
         * Places atom 0.
         * @return 0 on success (the deviations no longer fall), 1 when the steps do not converge
         */
        int doSingleAtomStep(RICT rict) {
            double[] x = rict.getCartesianCoordinates();
            int[][] icd = rict.getInternalCoordinateDescriptors();
            double[] target = rict.getInternalCoordinateValues();
            double[] metric = rict.getMetric();
            int count = rict.getInternalCoordinateCount();
            int m = 0;
            int[] rows = new int[count];
            // Only the rows naming atom 0 change when it moves. The others are left out.
            for (int k = 0; k < count; k++) {
                boolean moves = false;
                for (int a = 1; a < icd[k].length; a++) {
                    moves |= icd[k][a] == 0;
                }
                if (moves) {
                    rows[m++] = k;
                }
            }
            int[] used = new int[m];
            System.arraycopy(rows, 0, used, 0, m);
            double[] r = new double[m];
            double[] rt = new double[m];
            double[][] jac = new double[m][3];
            // With no such rows, the cost is 0, the step is zero and the first step returns 0.
            double cost = residuals(icd, used, target, x, metric, r);
            double lambda = 1e-3;
            for (int step = 1; step <= MAXSTEPS; step++) {
                if (Double.isNaN(cost)) {
                    return 1;
                }
                // Forward differences in the three coordinates of atom 0 only.
                double h = 1e-6;
                for (int c = 0; c < 3; c++) {
                    double keep = x[c];
                    x[c] = keep + h;
                    residuals(icd, used, target, x, metric, rt);
                    x[c] = keep;
                    for (int k = 0; k < m; k++) {
                        double dv = rt[k] - r[k];
                        if ((icd[used[k]][0] & 0x1F) == 8) {
                            // After weighting, a torsion deviation wraps with period 2π·0.05, so
                            // its difference is wrapped by that.
                            dv = Math.IEEEremainder(dv, 2 * Math.PI * weight(8));
                        }
                        jac[k][c] = dv / h;
                    }
                }
                // Normal equations JᵀJ δ = -Jᵀr of the linearised least squares.
                double[][] a = new double[3][3];
                double[] b = new double[3];
                for (int k = 0; k < m; k++) {
                    for (int i = 0; i < 3; i++) {
                        b[i] -= jac[k][i] * r[k];
                        for (int j = 0; j < 3; j++) {
                            a[i][j] += jac[k][i] * jac[k][j];
                        }
                    }
                }
                double[] keep = {x[0], x[1], x[2]};
                boolean accepted = false;
                double moved = 0;
                // lambda is kept between steps. It grows tenfold until a step lowers the cost, up
                // to 1e10.
                while (!accepted && lambda < 1e10) {
                    double[][] da = new double[3][3];
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            da[i][j] = a[i][j];
                        }
                        // Damping scales the diagonal. The 1e-9 keeps a zero diagonal from leaving
                        // the matrix singular.
                        da[i][i] += lambda * (a[i][i] + 1e-9);
                    }
                    double[] delta = solve3(da, b);
                    moved = 0;
                    for (int i = 0; i < 3; i++) {
                        x[i] = keep[i] + delta[i];
                        moved += delta[i] * delta[i];
                    }
                    double trial = residuals(icd, used, target, x, metric, rt);
                    // An equal cost is accepted, so a zero gain ends the loop through the test
                    // below.
                    if (trial <= cost) {
                        accepted = true;
                        lambda = Math.max(lambda / 10, 1e-12);
                        double gain = cost - trial;
                        cost = trial;
                        System.arraycopy(rt, 0, r, 0, m);
                        rict.requestStructureWindow();
                        // Converged when the gain is negligible or atom 0 moved less than 1e-8
                        // (moved is a squared length).
                        if (gain <= 1e-14 * (1 + cost) || moved < 1e-16) {
                            laststeps = step;
                            return 0;
                        }
                    } else {
                        lambda *= 10;
                    }
                }
                if (!accepted) {
                    // no step lowers the deviations: a minimum
                    for (int i = 0; i < 3; i++) {
                        // Every damping failed: atom 0 goes back to where this step started.
                        x[i] = keep[i];
                    }
                    laststeps = step;
                    return 0;
                }
            }
            // Still improving after MAXSTEPS.
            return 1;
        }

        /** Solves the 3x3 system a x = b (Cramer's rule); a zero determinant gives 0. */
        private static double[] solve3(double[][] a, double[] b) {
            double det = det3(a[0], a[1], a[2]);
            double[] x = new double[3];
            // A singular or NaN matrix gives a zero step. The trial then equals the cost and is
            // accepted as converged.
            if (det == 0 || Double.isNaN(det)) {
                return x;
            }
            for (int c = 0; c < 3; c++) {
                double[][] t = new double[3][];
                for (int i = 0; i < 3; i++) {
                    // Rows are cloned, so a stays unchanged for the other columns.
                    t[i] = a[i].clone();
                    t[i][c] = b[i];
                }
                x[c] = det3(t[0], t[1], t[2]) / det;
            }
            return x;
        }

        private static double det3(double[] r0, double[] r1, double[] r2) {
            return r0[0] * (r1[1] * r2[2] - r1[2] * r2[1])
                    - r0[1] * (r1[0] * r2[2] - r1[2] * r2[0])
                    + r0[2] * (r1[0] * r2[1] - r1[1] * r2[0]);
        }

        /**
         * Prints the participants (with their atom numbers from iatom), their coordinates and
         * the wished internal coordinates.
         */
        void printout(RICT rict, int[] iatom, Clean3D.debugPrintout dp) {
            double[] x = rict.getCartesianCoordinates();
            dp.println("Participants: " + rict.getAtomCount());
            for (int a = 0; a < rict.getAtomCount(); a++) {
                // iatom needs an entry for each participant.
                dp.println(a + " (atom " + iatom[a] + "): "
                        + Clean3D.debugPrintout.formatNumber(x[3 * a]) + " "
                        + Clean3D.debugPrintout.formatNumber(x[3 * a + 1]) + " "
                        + Clean3D.debugPrintout.formatNumber(x[3 * a + 2]));
            }
            int[][] icd = rict.getInternalCoordinateDescriptors();
            double[] v = rict.getInternalCoordinateValues();
            for (int k = 0; k < rict.getInternalCoordinateCount(); k++) {
                String s = "type " + icd[k][0] + " participants";
                for (int a = 1; a < icd[k].length; a++) {
                    s += " " + icd[k][a];
                }
                dp.println(s + ": wished " + Clean3D.debugPrintout.formatNumber(v[k]) + ", now "
                        + Clean3D.debugPrintout.formatNumber(value(icd[k], x, rict.getMetric())));
            }
        }
    }
}
