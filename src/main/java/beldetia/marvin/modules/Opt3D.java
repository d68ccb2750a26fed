package beldetia.marvin.modules;

import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.util.BitSet;

/**
 * Holds the molecule, its connection tables, the requested pair metrics with their flags, per-atom
 * optimization flags and the per-component metric. The constructor also sets the inherited
 * iteration cap and derivative switch that frprmin uses.
 */
class Opt3D extends Optimization {

    /**
     * Static, so it is shared by every Opt3D, MMOptimization and Dreiding object; each Dreiding
     * constructor overwrites it from its own debug printer, which switches debug output on or off
     * everywhere.
     */
    static boolean dodebug = false;



    /**
     * Angles in radians; getAngleFromHybridization returns LINEAR, TRIGONAL or TETRAHEDRAL.
     */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = 2 * Math.PI / 3;
    /**
     * arccos(-1/3) in radians, about 109.47 degrees.
     */
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI / 2;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2 * Math.PI / 3;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI / 2;
    static final double OCTAHEDRAL_2 = Math.PI;

    /**
     * f and df choose a pair weight from metridMFlags: flag 1 takes BOND_WEIGHT, 2 ANGLE_WEIGHT, 3
     * PLANAR_TORSION_WEIGHT, 4 TORSION_WEIGHT and 0 NOT_CONNECTED_WEIGHT. A larger weight makes
     * that pair's deviation cost more.
     */
    static final double BOND_WEIGHT = 5;

    static final double ANGLE_WEIGHT = 2;

    static final double PLANAR_TORSION_WEIGHT = 1;

    static final double TORSION_WEIGHT = 0.05;

    /**
     * Not final and static: setWeight_not_conn changes it for every Opt3D at once.
     */
    static double NOT_CONNECTED_WEIGHT = 50;

    /**
     * Changed by setWeight_dimension. df uses it as the size of the constant force on an extra
     * component whose magnitude exceeds MAX_QUAD_METRIC_PENALTY; f_old and df_old use it as a
     * quadratic weight.
     */
    static double DIMENSION_WEIGHT = 0.1;

    /**
     * Weight of the capped quadratic term that pulls components at reducedDimension and above
     * toward zero.
     */
    static double ABS_DIMENSION_WEIGHT = 0.001;

    /**
     * Cap on the magnitude of an extra component inside the quadratic term of f; beyond it df
     * switches to a constant-size force.
     */
    static double MAX_QUAD_METRIC_PENALTY = 100;

    /**
     * 10e5 is 10 times 10^5, that is 1,000,000, which makes a too-close pair dominate any normal
     * pair term.
     */
    static double INVALID_METRID_WEIGHT = 1 * 10e5;

    /**
     * Compared against squared distances as MIN_DIST * MIN_DIST = 0.25; pairs closer than 0.5 get
     * the INVALID_METRID_WEIGHT penalty in place of their normal term.
     */
    static double MIN_DIST = 0.5;


    final static double EPS_DIMENSION = 0.1;

    /**
     * Step of the central-difference gradient in df_old.
     */
    static double DELTA = .00001;

    /**
     * An atom whose optFlag equals this is skipped by f and df, so it adds no penalty and gets no
     * gradient; f_old still reaches it through neighbour loops.
     */
    final static int EXCLUDE_ATOM = -1;


    SelectionMolecule molecule;
    /**
     * Neighbour lists per atom; only f_old and df_old walk them.
     */
    int[][] ctab;
    /**
     * btab[i][j] is the bond index between atoms i and j; f_dist treats a negative entry as no
     * bond.
     */
    int[][] btab;
    /**
     * Upper-triangle storage of requested squared distances: pair ii < jj sits at [ii][jj - ii -
     * 1], so row ii has count - ii - 1 entries.
     */
    double[][] metridM;
    /**
     * Same layout as metridM; each value 0 to 4 picks the pair's weight, and any other value is
     * reported in debug mode.
     */
    double[][] metridMFlags;
    /**
     * Per-atom flags indexed like atoms; only the value EXCLUDE_ATOM is tested here.
     */
    int[] optFlag;
    /**
     * In f_old and df_old, a set bit jj in distA[ii] removes the pair from the non-connected
     * repulsion.
     */
    BitSet[] distA;
    /**
     * Weight of each coordinate component in every distance; it must have at least `dimension`
     * entries.
     */
    double[] csMetric;
    /**
     * Number of components per atom in flat coordinate vectors; component k of atom i is at i *
     * dimension + k.
     */
    int dimension;
    /**
     * Components reducedDimension to dimension - 1 are extra and are penalised toward zero.
     */
    int reducedDimension;

    /**
     * The arrays are stored by reference, so later changes by the caller to metridM, metridMFlags,
     * optFlag, distA or csMetric show up in the next f or df call.
     */
    Opt3D(SelectionMolecule molecule, double[][] metridM, double[][] metridMFlags,
            BitSet[] distA, int[] optFlag, int dimension, double[] csMetric,
            int reducedDimension, Clean3D.debugPrintout debug) {
        this.debug = debug;

        this.molecule = molecule;
        this.dimension = dimension;
        this.distA = distA;
        this.csMetric = csMetric;
        this.reducedDimension = reducedDimension;

        this.molecule.getEdgeCount();
        int nNode = this.molecule.getNodeCount();

        ctab = new int[nNode][];
        btab = new int[nNode][];

        ctab = this.molecule.getCtab();

        btab = this.molecule.getBtab();

        this.optFlag = optFlag;

        this.metridM = metridM;
        this.metridMFlags = metridMFlags;

        // Inherited iteration cap for frprmin; gradMin and findMin also pass their own max_cycle
        // limit.
        ITMAX_frprmin = 10000;

        Use_Derivatives = true;

    }

    /**
     * Writes a static field, so the new weight applies to every Opt3D instance.
     */
    public void setWeight_dimension(double w) {
        DIMENSION_WEIGHT = w;
    }

    /**
     * Writes a static field, so the new weight applies to every Opt3D instance.
     */
    public void setWeight_not_conn(double w) {
        NOT_CONNECTED_WEIGHT = w;
    }

    /**
     * Runs the inherited frprmin on `coordinates`, then reads that same array back, so the result
     * depends on frprmin leaving the minimised point in it. Only components 0 to 2 of each atom
     * are copied out. For example, with dimension 4, atom 2 is read from indices 8, 9 and 10, and
     * index 11 is dropped.
     */
    public double[][] gradMin(int cut_type, double[] coordinates,
            double etolc, long max_cycle) {


        int dimension = this.dimension;




        // One-element array used as an out-parameter, so frprmin can report how many iterations it
        // ran.
        int[] ITER_frprmin = new int[1];
        ITER_frprmin[0] = 0;

        frprmin(coordinates, etolc, ITER_frprmin, max_cycle);

        if (dodebug) {
            debug.println("Ossziteracio " + ITER_frprmin[0]);
        }

        double[][] optimum3Dcoordinates = new
                double[molecule.getNodeCount()][3];


        // Strides by `dimension` rather than 3, so the extra components sit between atoms in the
        // source vector and are skipped.
        for (int iatom = 0; iatom < molecule.getNodeCount(); iatom++) {
            for (int ii = 0; ii < 3; ii++) {
                double value = coordinates[iatom * dimension + ii];
                optimum3Dcoordinates[iatom][ii] = value;
            }
        }


        return optimum3Dcoordinates;
    }

    /**
     * Same flow as gradMin, with debug printing of the metric; the coordinates array is minimised
     * in place and its first three components per atom are returned.
     */
    public double[][] findMin(double[] coordinates, double etolc,
            long max_cycle) {

        int dimension = this.dimension;

        int[] ITER_frprmin = new int[1];
        ITER_frprmin[0] = 0;

        if (dodebug) {
            debug.println("Metric");
            debug.printVector(csMetric);
        }

        frprmin(coordinates, etolc, ITER_frprmin, max_cycle);

        if (dodebug) {
            debug.println("Ossziteracio " + ITER_frprmin[0]);
        }

        double[][] optimum3Dcoordinates = new
                double[molecule.getNodeCount()][3];

        if (false) {
            if (dodebug) {
                debug.println("Perturbacio utan ");
                debug.printVector(coordinates);
            }
            ITER_frprmin[0] = 0;
            frprmin(coordinates, etolc, ITER_frprmin, max_cycle);
        }

        for (int iatom = 0; iatom < molecule.getNodeCount(); iatom++) {
            for (int ii = 0; ii < 3; ii++) {
                double value = coordinates[iatom * dimension + ii];
                optimum3Dcoordinates[iatom][ii] = value;
            }
        }


        return optimum3Dcoordinates;
    }


    // penalty for deviations from the requested pair metrics plus the extra dimensions
    double f(double[] vector)
    {

        // Visits each unordered pair once (jj > ii). A pair normally adds m2 * (r - r0)^2 / 2,
        // where r is the weighted distance and r0 the square root of the requested squared
        // distance. Each non-excluded atom also adds terms for its extra components.
        int dimension = this.dimension;


        double value = 0.0;
        int count = molecule.getNodeCount();

        for (int ii = 0; ii < count; ii++) {
            double wi = 0;



            // An excluded atom is skipped before its pair loop and before its extra-dimension
            // terms.
            if (optFlag[ii] == EXCLUDE_ATOM) {
                continue;
            }

            for (int jj = ii + 1; jj < count; jj++) {

                if (optFlag[jj] == EXCLUDE_ATOM) {
                    continue;
                }

                // Offset into the upper-triangle row; for example ii = 2, jj = 5 reads
                // metridM[2][2].
                int fhi = jj - ii - 1;

                double m2 = 0;

                double requestedMetric = 0;

                // Any flag other than 0 to 4 leaves m2 at 0, so outside the too-close branch that
                // pair adds nothing.
                if (metridMFlags[ii][fhi] == 0) {

                    m2 = NOT_CONNECTED_WEIGHT;

                } else if (metridMFlags[ii][fhi] == 1) {
                    m2 = BOND_WEIGHT;
                } else if (metridMFlags[ii][fhi] == 2) {

                    m2 = ANGLE_WEIGHT;

                } else if (metridMFlags[ii][fhi] == 3) {
                    m2 = PLANAR_TORSION_WEIGHT;
                } else if (metridMFlags[ii][fhi] == 4) {
                    m2 = TORSION_WEIGHT;
                } else {
                    if (dodebug) {

                        debug.reportError("ERROR: Invalid metrid flag for " + ii + " " + jj + " " + metridMFlags[ii][fhi]);

                    }
                }

                double dist2 = calcDist2(ii, jj, dimension, vector);

                // Flag 0 asks for max(6, dist2), so the term is zero once dist2 >= 6 and only
                // pushes closer pairs apart. With dist2 = 4, the term is 50 * (2 - 2.449)^2 / 2,
                // about 5.04.
                if (metridMFlags[ii][fhi] == 0) {
                    requestedMetric = Math.max(6, dist2);
                } else {

                    // A negative requested metric ends the evaluation at once and returns 0.0 for
                    // the whole vector, dropping terms already summed.
                    if (metridM[ii][fhi] < 0) {

                        if (dodebug) {
                            debug.reportError("ERROR: Invalid desired metrid for " + ii + " " + jj);
                        }

                        return 0.0;

                    }

                    // The stored value is a squared distance; its square root is taken when it is
                    // compared at the penalty step.
                    requestedMetric = metridM[ii][fhi];

                }


                // This branch replaces the normal term for the pair. With dist2 = 0.04 the
                // distance is 0.2, fakedDist = 0.3 and the term is 1e6 * 0.09 / 2 = 45000.
                if (dist2 < MIN_DIST * MIN_DIST) {

                    // This value is used only when dist2 <= 0, where the square root of dist2
                    // would not be real; a positive dist2 overwrites it just below.
                    double fakedDist = Math.sqrt(MIN_DIST * MIN_DIST - dist2);

                    if (dist2 > 0) {
                        fakedDist = Math.abs(Math.sqrt(dist2) - MIN_DIST);

                    }

                    value += INVALID_METRID_WEIGHT * fakedDist * fakedDist / 2.;
                    if (dist2 <= 0) {
                        if (dodebug) {
                            debug.println("ERROR: Invalid actual metrid for " + ii + " " + jj + " " + dist2 + " " + value);
                        }

                    }

                } else {


                    // Example: flag 1, requested 2.25 (distance 1.5), actual dist2 = 2.56
                    // (distance 1.6) gives 5 * 0.1^2 / 2 = 0.025.
                    value += m2 * Math.abs(Math.sqrt(dist2) - Math.sqrt(requestedMetric)) * Math.abs(Math.sqrt(dist2) - Math.sqrt(requestedMetric)) / 2.;



                }

            }


            for (int ip = reducedDimension; ip < dimension; ip++) {
                wi += DIMENSION_WEIGHT * Math.min(Math.abs(vector[ii * dimension + ip]), 0);

                // The magnitude is capped at MAX_QUAD_METRIC_PENALTY, so one component adds at
                // most 0.001 * 100 * 100 / 2 = 5; at |x| = 200 it still adds 5.
                wi += ABS_DIMENSION_WEIGHT * Math.min(Math.abs(vector[ii * dimension + ip]), MAX_QUAD_METRIC_PENALTY) * Math.min(Math.abs(vector[ii
                        * dimension + ip]), MAX_QUAD_METRIC_PENALTY) / 2;

            }

            value = value + wi;

        }

        return value;

    }

    /**
     * Returns the gradient of the penalty, walking the same pair loop as f. For a term m2 * (r -
     * r0)^2 / 2 the gradient on atom ii is m2 * (r - r0) times the derivative of r, which is
     * csMetric_k * (x_ii,k - x_jj,k) / r. addGrad supplies that derivative, and calling it with
     * the atoms swapped gives atom jj the opposite contribution.
     */
    double[] df(double[] vector)
    {

        int dimension = this.dimension;

        int count = molecule.getNodeCount();

        new Clean3D();

        double value = 0.0;

        double dist2 = 0.0;

        // Sized like the input; entries of excluded atoms stay zero, so the minimiser never moves
        // them through this gradient.
        double[] derivative = new double[vector.length];
        double phi = 0;

        double[] derivative4D = new double[vector.length];

        for (int ii = 0; ii < count; ii++) {


            if (optFlag[ii] == EXCLUDE_ATOM) {
                continue;
            }

            for (int jj = ii + 1; jj < count; jj++)
            {
                if (optFlag[jj] != EXCLUDE_ATOM)
                {
                    int fhi = jj - ii - 1;

                    double m2 = 0;

                    double requestedMetric = 0;
                    // Same flag-to-weight choice as in f; an unknown flag leaves m2 at 0 and the
                    // normal branch adds no force.
                    if (metridMFlags[ii][fhi] == 0x0) {

                        m2 = NOT_CONNECTED_WEIGHT;
                    } else if (metridMFlags[ii][fhi] == 1) {
                        m2 = BOND_WEIGHT;
                    } else if (metridMFlags[ii][fhi] == 2) {

                        m2 = ANGLE_WEIGHT;
                    } else if (metridMFlags[ii][fhi] == 3) {
                        m2 = PLANAR_TORSION_WEIGHT;
                    } else if (metridMFlags[ii][fhi] == 4) {
                        m2 = TORSION_WEIGHT;
                    } else {
                        if (dodebug) {
                            debug.println("ERROR: Invalid metrid flag for " + ii + " " + jj);

                        }
                    }

                    dist2 = calcDist2(ii, jj, dimension, vector);


                    if (dist2 <= 0) {
                        phi = -Math.sqrt(-1 * dist2) * INVALID_METRID_WEIGHT;
                    }

                    // Flag 0 again asks for max(6, dist2), so the preFactor is zero for pairs
                    // already at least sqrt(6) apart.
                    if (metridMFlags[ii][fhi] == 0) {
                        requestedMetric = Math.max(6, dist2);
                    } else {

                        // On a negative requested metric the method returns at once with the
                        // partial gradient built so far.
                        if (metridM[ii][fhi] < 0) {

                            if (dodebug) {
                                debug.println("ERROR: Invalid desired metrid for " + ii + " " + jj);
                            }
                            return derivative;
                        }

                        requestedMetric = metridM[ii][fhi];

                    }

                    // For 0 < dist2 < 0.25, phi = r - 0.5 is negative, so the gradient on ii
                    // points toward jj and a descent step moves the atoms apart. For r = 0.3, phi
                    // = -0.2 and the factor is -2e5.
                    if (dist2 < MIN_DIST * MIN_DIST) {


                        // The square root stays real when dist2 is not positive. With dist2
                        // exactly 0, addGrad must normalise a zero difference, so the two atoms
                        // need distinct positions.
                        phi = -Math.sqrt(MIN_DIST * MIN_DIST - dist2);

                        if (dist2 > 0) {
                            phi = Math.sqrt(dist2) - MIN_DIST;
                        }

                        // Each call adds the contribution for its first atom only; the second call
                        // gives jj the opposite sign because the difference vector is reversed.
                        addGrad(derivative, ii, jj, vector, INVALID_METRID_WEIGHT * phi, dimension);
                        addGrad(derivative, jj, ii, vector, INVALID_METRID_WEIGHT * phi, dimension);
                        value += INVALID_METRID_WEIGHT * phi * phi / 2.;

                        if (dist2 <= 0) {
                            if (dodebug) {
                                debug.println("ERROR: Invalid actual metrid for " + ii + " " + jj + " " + dist2);
                            }
                        }


                    } else {


                        // r - r0 in weighted distance units; for instance r = 1.6 and requested
                        // 2.25 give 0.1, so each atom gets a force of size 5 * 0.1 = 0.5 along the
                        // pair direction.
                        double preFactor = Math.sqrt(dist2) - Math.sqrt(requestedMetric);

                        addGrad(derivative, ii, jj, vector, m2 * preFactor, dimension);
                        addGrad(derivative, jj, ii, vector, m2 * preFactor, dimension);

                        value += m2 * preFactor * preFactor / 2.;
                    }
                }

            }

            // Inside the cap the force is ABS_DIMENSION_WEIGHT * x, the slope of the quadratic
            // term; beyond |x| = 100 it is the constant DIMENSION_WEIGHT * sign(x), so x = -150
            // gives -0.1.
            for (int ip = reducedDimension; ip < dimension; ip++) {

                double force = ABS_DIMENSION_WEIGHT * vector[ii * dimension + ip];
                if (Math.abs(vector[ii * dimension + ip]) > MAX_QUAD_METRIC_PENALTY) {
                    force = DIMENSION_WEIGHT * (vector[ii * dimension + ip]) / Math.abs(vector[ii * dimension + ip]);
                }
                derivative[ii * dimension + ip] += force;

            }
        }

        return derivative;
    }

    /**
     * Scores the vector from the connection table rather than from metridM. Bonded pairs use
     * f_dist with BOND_WEIGHT, pairs two bonds apart use f_angle with ANGLE_WEIGHT, pairs not
     * marked in distA use the 1/r term f_notConn with NOT_CONNECTED_WEIGHT, and extra components
     * add DIMENSION_WEIGHT * x^2.
     */
    double f_old(double[] vector) {

        int dimension = this.dimension;

        int count = molecule.getNodeCount();

        double value = 0.0;

        for (int ii = 0; ii < count; ii++) {

            if (optFlag[ii] == EXCLUDE_ATOM) {
                continue;
            }


            for (int ij = 0; ij < ctab[ii].length; ij++) {

                int jj = ctab[ii][ij];

                // The jj > ii test counts each bond once.
                if (jj > ii && optFlag[jj] != EXCLUDE_ATOM) {

                    double dist2 = calcDist2(ii, jj, dimension, vector);

                    double engval = f_dist(ii, jj, dist2);

                    value += BOND_WEIGHT * engval;
                }



                // Walks from jj to its neighbours kk to reach pairs two bonds from ii; kk > ii
                // counts each such pair once, and this inner loop runs whatever the order of jj
                // and ii.
                for (int oj = 0; oj < ctab[jj].length; oj++) {
                    int kk = ctab[jj][oj];

                    if (kk <= ii) {
                        continue;
                    }

                    if (optFlag[kk] == EXCLUDE_ATOM) {
                        continue;
                    }

                    double dist2_ik = calcDist2(ii, kk, dimension, vector);

                    double engval = f_angle(ii, jj, kk, dist2_ik);

                    value += ANGLE_WEIGHT * engval;




                }

            }



            // Non-connected repulsion applies only to pairs whose bit is clear in distA[ii].
            for (int jj = ii + 1; jj < count; jj++) {

                if (distA[ii].get(jj)) {
                    continue;
                }



                if (optFlag[ii] == EXCLUDE_ATOM) {
                    continue;
                }

                double dist2 = calcDist2(ii, jj, dimension, vector);
                // 1/r of the weighted distance; at r = 2 the term adds 50 * 0.5 = 25.
                double engval = f_notConn(dist2);

                value += NOT_CONNECTED_WEIGHT * engval;

            }

            // Unbounded quadratic here, unlike the capped term in f.
            for (int d = reducedDimension; d < dimension; d++) {
                double force = vector[ii * dimension + d] * vector[ii * dimension + d];
                value += DIMENSION_WEIGHT * (force);

            }
        }

        return value;

    }

    /**
     * Returns numericGradient, a central-difference gradient of f (not of f_old), built by moving
     * one coordinate at a time. It costs two f evaluations per coordinate. The analytic terms are
     * summed into a separate array.
     */
    double[] df_old(double[] vector)
    {

        int dimension = this.dimension;

        double[] gradient = new double[vector.length];

        int count = molecule.getNodeCount();


        double DELTA_num = DELTA;

        double[] numericGradient = new double[vector.length];

        if (dodebug) {
            debug.println("Start Numeric Gradient ");
        }

        for (int ii = 0; ii < count; ii++) {

            for (int ddi = 0; ddi < dimension; ddi++) {

                // Moves the coordinate by +DELTA and then by -2 * DELTA, and the third step brings
                // it back to its start (up to rounding), so `vector` is left unchanged for the
                // caller.
                vector[ii * dimension + ddi] += DELTA_num;
                double f1 = f(vector);
                vector[ii * dimension + ddi] -= 2 * DELTA_num;
                double f2 = f(vector);
                vector[ii * dimension + ddi] += DELTA_num;

                // Slope of the secant across two steps; f1 = 1.00002 and f2 = 0.99998 give 0.00004
                // / 0.00002 = 2.
                numericGradient[ii * dimension + ddi] += (f1 - f2) / (2 * DELTA_num);

            }


            if (optFlag[ii] != EXCLUDE_ATOM) {

                for (int ij = 0; ij < ctab[ii].length; ij++) {

                    int jj = ctab[ii][ij];

                    if (jj > ii && optFlag[jj] != EXCLUDE_ATOM) {

                        double dist2 = calcDist2(ii, jj, dimension, vector);


                        // Only atom ii's slot is updated here; f_distDeriv supplies the slope with
                        // respect to distance.
                        addGrad(gradient, ii, jj, vector, BOND_WEIGHT * f_distDeriv(ii, jj, dist2), dimension);
                    }



                    for (int oj = 0; oj < ctab[jj].length; oj++) {
                        int kk = ctab[jj][oj];

                        if (kk <= ii) {
                            continue;
                        }

                        if (optFlag[kk] == EXCLUDE_ATOM) {
                            continue;
                        }

                        double dist2_ik = calcDist2(ii, kk, dimension, vector);

                        addGrad(gradient, ii, kk, vector, ANGLE_WEIGHT * f_angleDeriv(ii, jj, kk, dist2_ik), dimension);

                    }

                }
            }

            for (int jj = 0; jj < count; jj++) {
                if (distA[ii].get(jj)) {
                    continue;
                }

                if (optFlag[ii] == EXCLUDE_ATOM) {
                    continue;
                }

                double dist2 = calcDist2(ii, jj, dimension, vector);

                addGrad(gradient, ii, jj, vector, NOT_CONNECTED_WEIGHT * f_notConnDeriv(dist2
                ), dimension);
            }






            // 2x is the slope of x^2, matching the DIMENSION_WEIGHT term of f_old.
            for (int d = reducedDimension; d < dimension; d++) {



                double relEngval = 2 * vector[ii * dimension + d];

                gradient[ii * dimension + d] += DIMENSION_WEIGHT * relEngval;

            }

        }

        if (dodebug) {
            debug.println("Complete Numeric Gradient ");
        }

        return numericGradient;
    }

    /**
     * Returns 0 when btab has no bond (negative index). Otherwise it returns the squared gap
     * between the actual distance and the molecule's desired bond length: desired 1.5 and dist2 =
     * 2.56 give (1.6 - 1.5)^2 = 0.01.
     */
    double f_dist(int ii, int jj, double dist) {
        int bi = btab[ii][jj];
        if (bi < 0) {
            return 0.0;
        }

        MolBond mb = molecule.getBond(bi);
        double ideal = molecule.getDesiredLength(mb);


        dist = Math.sqrt(Math.abs(dist)) - ideal;

        return dist * dist;
    }

    /**
     * Slope of f_dist with respect to the distance, 2 * (r - ideal); it is 0 when there is no
     * bond.
     */
    double f_distDeriv(int ii,
            int jj,
            double dist) {
        int bi = btab[ii][jj];
        if (bi < 0) {
            return 0.0;
        }

        MolBond mb = molecule.getBond(bi);
        double ideal = molecule.getDesiredLength(mb);
        return 2 * (Math.sqrt(Math.abs(dist)) - ideal);

    }

    /**
     * Turns the angle at jj into a target 1-3 distance by the law of cosines: r0 = sqrt(l1^2 +
     * l2^2 - 2 * l1 * l2 * cos(angle)). With l1 = l2 = 1.54 and the tetrahedral angle, r0 is about
     * 2.515. It returns (r - r0)^2. Both bond lookups need a valid btab entry.
     */
    double f_angle(int ii, int jj, int kk, double dist) {

        MolBond m1 = molecule.getBond(btab[ii][jj]);
        MolBond m2 = molecule.getBond(btab[jj][kk]);

        double l1 = molecule.getDesiredLength(m1);
        double l2 = molecule.getDesiredLength(m2);

        double angleC = getAngleFromHybridization(molecule.getAtom(jj).getHybridizationState());

        double vX = l2 * Math.sin(angleC);
        double vY = l2 * Math.cos(angleC);

        double r0 = Math.sqrt(vX * vX + (l1 - vY) * (l1 - vY));

        double res = (Math.sqrt(Math.abs(dist)) - r0) * (Math.sqrt(Math.abs(dist)) - r0);
        return res;

    }

    /**
     * Slope of f_angle with respect to the 1-3 distance, using the same target r0.
     */
    double f_angleDeriv(int ii, int jj, int kk, double dist) {

        MolBond m1 = molecule.getBond(btab[ii][jj]);
        MolBond m2 = molecule.getBond(btab[jj][kk]);

        double l1 = molecule.getDesiredLength(m1);
        double l2 = molecule.getDesiredLength(m2);

        double angleC = getAngleFromHybridization(molecule.getAtom(jj).getHybridizationState());
        double vX = l2 * Math.sin(angleC);
        double vY = l2 * Math.cos(angleC);

        double r0 = Math.sqrt(vX * vX + (l1 - vY) * (l1 - vY));

        return 2 * (Math.sqrt(Math.abs(dist)) - r0);

    }

    /**
     * Compares the squared 1-4 distance with the sum of the three squared desired bond lengths and
     * returns the absolute gap; three bonds of 1.5 give r0 = 6.75.
     */
    double f_torsion(int ii, int ij, int jj, int jk, double dist) {

        MolBond m = molecule.getBond(btab[ii][ij]);
        MolBond m3 = molecule.getBond(btab[ij][jj]);

        MolBond m2 = molecule.getBond(btab[jj][jk]);


        double l1 = molecule.getDesiredLength(m);
        double l2 = molecule.getDesiredLength(m3);
        double l3 = molecule.getDesiredLength(m2);


        double r0 = l1 * l1 + l2 * l2 + l3 * l3;


        return dist > r0 ? dist - r0 : r0 - dist;

    }

    /**
     * Sign chosen by the same comparison as f_torsion; the magnitude is the distance itself.
     */
    double f_torsionDeriv(int ii, int ij, int jj, int jk, double dist) {

        MolBond m = molecule.getBond(btab[ii][ij]);
        MolBond m3 = molecule.getBond(btab[ij][jj]);
        MolBond m2 = molecule.getBond(btab[jj][jk]);



        double l1 = molecule.getDesiredLength(m);
        double l2 = molecule.getDesiredLength(m3);
        double l3 = molecule.getDesiredLength(m2);



        return dist > l1 * l1 + l2 * l2 + l3 * l3 ? Math.sqrt(Math.abs(dist)) : -Math.sqrt(Math.abs(dist));

    }

    /**
     * Reciprocal of the distance, so the term grows without bound as the pair approaches; dist 0
     * gives infinity.
     */
    double f_notConn(double dist) {


        return 1 / Math.sqrt(Math.abs(dist));

    }

    /**
     * -1/dist2 equals -1/r^2, the slope of 1/r with respect to r.
     */
    double f_notConnDeriv(double dist) {



        return -1 / (dist);

    }

    /**
     * Codes 2, 3 and 4 map to 180, 120 and about 109.47 degrees in radians; any other code returns
     * 0.
     */
    double getAngleFromHybridization(int iHybridization) {

        if (iHybridization == 2) {
            return LINEAR;
        } else if (iHybridization == 3) {
            return TRIGONAL;
        } else if (iHybridization == 4) {
            return TETRAHEDRAL;
        } else {
            if (dodebug) {
                debug.println("Oh my God, I don't know the hybridization");
            }
        }

        return 0;
    }

    /**
     * Weighted squared distance. With dimension 4, metric all ones and difference (1, 2, 2, 0), it
     * returns 9.
     */
    double calcDist2(int ii, int jj, int dimension, double[] coords)
    {
        double dist2 = 0;

        for (int i4 = 0; i4 < dimension; i4++) {
            double dist_i = coords[ii * dimension + i4] - coords[jj * dimension + i4];
            dist2 += (dist_i) * (dist_i) * csMetric[i4];
        }

        return dist2;
    }

    /**
     * Adds w times the gradient of the weighted distance to atom ii's slots only; callers call it
     * again with the atoms swapped to update jj.
     */
    void addGrad(double[] grad, int ii, int jj, double[] coords, double w, int dimension)
    {
        double[] delta;
        double[] ri = new double[dimension];
        double[] rj = new double[dimension];

        for (int i4 = 0; i4 < dimension; i4++) {
            ri[i4] = coords[ii * dimension + i4];
            rj[i4] = coords[jj * dimension + i4];

        }

        delta = minus(ri, rj);
        // Dividing by the metric length before multiplying by csMetric makes delta[k] *
        // csMetric[k] the k-th slope of the weighted distance.
        normalizeWithMetric(delta, this.csMetric);

        for (int i4 = 0; i4 < dimension; i4++) {
            grad[ii * dimension + i4] += (delta[i4] * w) * csMetric[i4];
        }

    }

    /**
     * Scales ds in place by its weighted length. The absolute value keeps the square root real
     * when the weighted sum is negative; a zero length divides by zero.
     */
    static void normalizeWithMetric(double[] ds, double[] csMetric) {
        double v2 = 0;
        for (int ij = 0; ij < ds.length; ij++) {
            v2 += ds[ij] * ds[ij] * csMetric[ij];

        }
        double r = Math.sqrt(Math.abs(v2));

        for (int ij = 0; ij < ds.length; ij++) {
            ds[ij] /= r;
        }
    }

    /**
     * Plain Euclidean scaling in place; the input must be non-zero.
     */
    static void normalize(double[] ds) {
        double v2 = 0;
        for (int ij = 0; ij < ds.length; ij++) {
            v2 += ds[ij] * ds[ij];
        }
        double r = Math.sqrt(v2);

        for (int ij = 0; ij < ds.length; ij++) {
            ds[ij] /= r;
        }
    }

    /**
     * Weighted length, with the same absolute-value guard as normalizeWithMetric.
     */
    static double metricLength(double ds[], double csMetric[]) {
        double v2 = 0;
        for (int ij = 0; ij < ds.length; ij++) {
            v2 += ds[ij] * ds[ij] * csMetric[ij];
        }

        return Math.sqrt(Math.abs(v2));
    }

    /**
     * Returns a new array sized to a; b must be at least as long.
     */
    public static double[] minus(double[] a, double[] b) {
        double[] c = new double[a.length];
        for (int ij = 0; ij < a.length; ij++) {
            c[ij] = a[ij] - b[ij];
        }
        return c;
    }

    /**
     * Takes atom i's block from a and atom j's block from b, each `dimension` long, and returns
     * their difference.
     */
    public static double[] minus(double[] a, double[] b, int i, int j, int dimension) {
        double[] c = new double[dimension];
        for (int ij = 0; ij < dimension; ij++) {
            c[ij] = a[i * dimension + ij] - b[j * dimension + ij];
        }
        return c;
    }

    /**
     * Scales to unit length; a zero vector is left as it is because the factor y stays 0.
     */
    public static void norma(double[] v)
    {
        double r = 0;
        for (int i = 0; i < v.length; i++) {
            r += v[i] * v[i];
        }
        r = Math.sqrt(r);

        double y = 0.0;

        if (r > 0) {
            y = 1 / r;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] = v[i] * y;
        }

    }

    /**
     * True as soon as any atom, excluded or not, has an extra component with magnitude above eps,
     * for example above EPS_DIMENSION = 0.1.
     */
    boolean checkHighDimension(double[] v, double eps) {
        for (int ii = 0; ii < molecule.getNodeCount(); ii++) {
            for (int jj = reducedDimension; jj < dimension; jj++) {
                if (Math.abs(v[ii * dimension + jj]) > eps) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the three flagged dimensions with the largest summed absolute coordinate into
     * positions 0 to 2, swapping whole columns for all nodes and keeping fajWFlags in step. Sums
     * {1, 5, 0, 3} for columns c0 to c3 end as c1, c3, c0 in the first three positions and c2
     * last.
     */
    void rearrangeDim(double[] vector, double[] fajWFlags, int dimension, int atomSizeVector, int nodes) {
        if (dodebug) {
            debug.println(nodes + " atom " + (vector.length / dimension));
        }

        double[] dimArray = new double[dimension];

        for (int j = 0; j < dimension; j++) {
            // Only dimensions with a positive flag get a score; the others keep 0 and can be
            // picked only by ties.
            if (fajWFlags[j] > 0) {
                double r = 0;
                for (int i = 0; i < nodes; i++) {
                    r += Math.abs(vector[i * dimension + j]);
                }
                dimArray[j] = r;
            }
        }

        for (int dim = 0; dim < 3; dim++) {
            int maxId = -1;
            double maxValue = -1;

            // The strict comparison keeps the lowest index among equal sums; because maxValue
            // starts at -1, some index is always picked.
            for (int i = 0; i < dimension; i++) {
                if (maxValue < dimArray[i]) {
                    maxValue = dimArray[i];
                    maxId = i;
                }
            }
            // Swaps column `dim` with the winner in every atom's block.
            for (int jj = 0; jj < nodes; jj++) {
                double moved = vector[jj * dimension + dim];
                vector[jj * dimension + dim] = vector[jj * dimension + maxId];
                vector[jj * dimension + maxId] = moved;
            }
            double movedB = fajWFlags[dim];
            fajWFlags[dim] = fajWFlags[maxId];
            fajWFlags[maxId] = movedB;
            // The displaced column's score moves with it to maxId, and the winner's slot is zeroed
            // so it cannot be picked again.
            dimArray[maxId] = dimArray[dim];
            dimArray[dim] = 0.0;

        }


    }

    /**
     * Position Verlet with unit mass, where acceleration is minus the gradient: next = 2 * current
     * - previous - gradient * s^2. For previous 0, current 0, gradient 2 and s 0.1, next is -0.02.
     */
    static void verlet(double[] previous, double[] current, double[] next, double[] gradient, double s, int count, int dimension) {

        for (int ii = 0; ii < count; ii++) {
            for (int jj = 0; jj < dimension; jj++) {
                next[ii * dimension + jj] = 2 * current[ii * dimension + jj] - previous[ii * dimension + jj] - gradient[ii * dimension + jj] * s * s;
            }
        }

    }

    /**
     * Runs nIterations Verlet steps on s_v in place. The previous frame starts as a copy of s_v,
     * so motion starts from rest.
     */
    void dynamics(double[] s_v, int nIterations, double deltaT)
    {
        int dimension = this.dimension;

        int steps = nIterations;
        int N = s_v.length;

        double[] v0 = new double[N];
        double[] v1 = new double[N];
        double[] v2 = new double[N];

        double[] forceV = new double[0];

        System.arraycopy(s_v, 0, v0, 0, N);

        for (int step = 0; step < steps; step++) {

            // The force comes from df, so the motion follows the penalty gradient.
            forceV = df(s_v);
            verlet(v0, s_v, v1, forceV, deltaT, N / dimension, dimension);

            // The order matters: s_v has to be copied into the previous frame before the new frame
            // overwrites it.
            System.arraycopy(s_v, 0, v0, 0, N);
            System.arraycopy(v1, 0, s_v, 0, N);

            // Pushes coordinates into the molecule each step using setCoordinates, which reads
            // three components per atom.
            setCoordinates(molecule, s_v);

        }

    }

    /**
     * Fixed time step 0.1 for befor_loops steps; `vector` is moved in place, and its first three
     * components per atom are copied out.
     */
    double[][] Verlet_MD(double[] vector, int befor_loops) {
        double deltaT = 0.1;
        int steps = befor_loops;


        dynamics(vector, steps, deltaT);

        int dimension = this.dimension;
        double tmp3Dcoordinates[][] = new double[molecule.getNodeCount()][3];

        for (int ij = 0; ij < molecule.getNodeCount(); ij++) {
            for (int jj = 0; jj < 3; jj++) {
                tmp3Dcoordinates[ij][jj] = vector[ij * dimension + jj];
            }
        }

        return tmp3Dcoordinates;
    }

    /**
     * Reads coords with a stride of 3, so coords must hold exactly x, y and z per atom in that
     * order.
     */
    static void setCoordinates(SelectionMolecule sm, double[] coords) {

        int nNode = sm.getNodeCount();

        int dim = 3;

        for (int ii = 0; ii < nNode; ii++) {
            sm.getAtom(ii).setXYZ(coords[ii * dim], coords[ii * dim + 1], coords[ii * dim + 2]);
        }
    }


    /**
     * Molecule access used by Dreiding and MMOptimization. Data passes through shared scratch
     * buffers, and Dreiding reads the buffers back after each ask call, so implementations must
     * fill them before returning.
     */
    public interface MolCT {

        /**
         * Dreiding writes up to four atom indices here before calling askLocalCoordinates.
         */
        int[] getAtomNumberScratch();

        /**
         * Row n is read back as x, y and z of the n-th atom written to the atom-number scratch.
         */
        double[][] getAtomLocalCoordinateScratch();

        /**
         * One-atom buffer: askCoordinates(i) is called before reading it, and setCoordinates(i)
         * after writing it.
         */
        double[] getAtomCoordinateScratch();

        /**
         * Zeroed by Dreiding at the start of each derivative evaluation.
         */
        public double[][] getLocalDerivateScratch();

        /**
         * natoms is 2, 3 or 4 and says how many leading slots of the atom-number scratch are in
         * use.
         */
        void askLocalCoordinates(int natoms);

        void askCoordinates(int natoms);

        void setCoordinates(int idx);

        void derivateUpdatedNotification();

        /**
         * Its length is taken as the atom count throughout.
         */
        int[] getAtomNumbers();

        /**
         * Bond orders and the two end atoms per bond index, as parallel arrays; bond vectors point
         * from getBAtom2 to getBAtom1.
         */
        int[] getBondOrders();

        int[] getBAtom1();

        int[] getBAtom2();

        /**
         * Neighbour lists; getBOlist and getBList give the bond order and bond index for the same
         * neighbour slot.
         */
        public int[][] getCtab();

        public int[][] getBOlist();

        public int[][] getBList();

        public int getBond(int at1, int at2);
    }


    /**
     * Adapter from Dreiding to a function optimizer. The optimizer sees a flat variable vector
     * with nDim components per atom. GetFunction evaluates the energy selected by trigger bits,
     * and the energy and its gradient are both multiplied by `scale`.
     */
    public static class MMOptimization implements FunctionOptimization {
        Clean3D.debugPrintout debug = null;
        MolCT mol = null;
        double[] atomCoords = null;
        public Dreiding MM = null;
        int nAtoms = 0;
        int nDim = 0;
        double[] variables;
        double[] grad;

        /**
         * Step of the central differences in GetDFunction and NumericGradients.
         */
        public double dX = 0.000001;

        /**
         * Multiplies every returned energy and gradient alike, so the gradient stays the
         * derivative of the returned value.
         */
        double scale = 0.0015936001019904065;

        /**
         * Optional callback, pinged after every coordinate update when set.
         */
        public Clean3D.ProgressTool.Pinger molUpdatePing;

        /**
         * Energy at variables + alpha * s, for a line search. The move is undone afterwards (up to
         * rounding), so the stored point does not change. variables must already exist, which
         * getVariablesScratch ensures.
         */
        public double GetXFunction(double alpha, double[] s) {
            BitSet trigger = new BitSet(4);
            trigger.set(0);

            for (int idx = 0; idx < variables.length; idx++) {
                variables[idx] += alpha * s[idx];
            }
            UpdateCoords();

            double Fx = GetFunction(trigger);

            for (int idx = 0; idx < variables.length; idx++) {
                variables[idx] -= alpha * s[idx];
            }
            UpdateCoords();

            return Fx;
        }

        /**
         * Central difference along s: the slope is (F(alpha + dX) - F(alpha - dX)) / (2 * dX), for
         * example (3.000002 - 2.999998) / 0.000002 = 2.
         */
        public double GetDFunction(double alpha, double[] s) {
            double result = GetXFunction(alpha + dX, s) -
                    GetXFunction(alpha - dX, s);

            result /= 2.0 * dX;
            return result;
        }


        public MMOptimization(MolCT m, Clean3D.debugPrintout debug) {
            this.debug = debug;

            // captured before the Dreiding constructor resets the shared flag
            boolean dodebug = Opt3D.dodebug;

            if (dodebug) {
                this.debug.println("MMOptimization constructor invoked.");
            }

            mol = m;
            // This buffer is shared with the molecule; UpdateCoords and NumericGradients write
            // atom positions through it.
            atomCoords = mol.getAtomCoordinateScratch();

            if (dodebug) {
                this.debug.println("Atomic numbers:");
                this.debug.printVector(mol.getAtomNumbers());
            }

            if (dodebug) {
                this.debug.incLevel("Invoke Dreiding constructor.");
            }

            // This constructor also resets the static Opt3D.dodebug, which the other methods of
            // this class read.
            MM = new Dreiding(mol, this.debug);

            if (dodebug) {
                this.debug.decLevel();
            }

            // nDim is the length of the one-atom buffer; setAnaliticGradients and
            // AnaliticGradients assume it is 3.
            nAtoms = mol.getAtomNumbers().length;
            nDim = atomCoords.length;

        }

        /**
         * Copies each atom's block from variables into the shared buffer and pushes it to the
         * molecule. setCoordinates runs after each component, so the last call for an atom carries
         * its full block.
         */
        public void UpdateCoords() {
            if (dodebug) {
                debug.incLevel("New coordinates:");
            }

            for (int ii = 0; ii < nAtoms; ii++) {
                if (dodebug) {
                    debug.printVector(atomCoords);
                }

                for (int jj = 0; jj < nDim; jj++) {
                    atomCoords[jj] = variables[ii * nDim + jj];
                    mol.setCoordinates(ii);
                }
            }

            if (dodebug) {
                debug.decLevel();
            }

            if (molUpdatePing != null) {
                molUpdatePing.ping();
            }
        }

        /**
         * Trigger bits: 0 asks for energy, 1 for gradients, 2 selects numeric rather than analytic
         * gradients, and 3 pushes variables to the molecule first. The result is the scaled
         * energy, or 0 when no branch computes it, as with bits 1 and 2 but not 0.
         */
        public double
        GetFunction(BitSet trigger) {
            double Energy = 0;
            if (dodebug) {
                debug.incLevel("Function evaluation:");
            }

            if (trigger.get(3)) {
                UpdateCoords();
            }

            // Energy and analytic gradient come from the same pass; getEnergy(true) fills
            // MM.Deriv, which setAnaliticGradients then copies.
            if (trigger.get(0) && trigger.get(1) && !trigger.get(2)) {
                if (dodebug) {
                    debug.println("Get the energy and the analytic gradients");
                }
                Energy = MM.getEnergy(trigger.get(1));
                setAnaliticGradients();
            } else if (trigger.get(0)) {
                if (dodebug) {
                    debug.println("Get the energy no gradient");
                }
                Energy = MM.getEnergy();
            } else if (trigger.get(1) && !trigger.get(2)) {

                Energy = MM.getEnergy(trigger.get(1));

                setAnaliticGradients();

                if (dodebug) {
                    debug.println("Get the analytic gradient, no energy");
                }
            }

            // Runs after the branches above, so bits 0, 1 and 2 together give the plain energy
            // followed by a numeric gradient.
            if (trigger.get(1) && trigger.get(2)) {
                if (dodebug) {
                    debug.println("Numeric gradient started");
                }
                System.err.println("Numeric gradient");
                NumericGradients();
            }

            if (dodebug) {
                debug.decLevel();
            }

            return scale * Energy;
        }

        /**
         * Copies the scaled MM.Deriv from the last derivative evaluation into an atoms-by-3
         * matrix.
         */
        public void AnaliticGradients(double[][] GradOUT) {
            for (int ii = 0; ii < mol.getAtomNumbers().length; ii++) {
                for (int jj = 0; jj < 3; jj++) {
                    GradOUT[ii][jj] = MM.Deriv[ii][jj] * scale;
                }
            }
        }

        /**
         * grad must already be allocated by getGradientsScratch; slot atom * 3 + component.
         */
        public void setAnaliticGradients() {
            for (int ii = 0; ii < mol.getAtomNumbers().length; ii++) {
                for (int jj = 0; jj < 3; jj++) {
                    grad[ii * 3 + jj] = MM.Deriv[ii][jj] * scale;

                }
            }
        }

        /**
         * Debug only. For each atom it prints a 3 x 3 block with the stored grad, the given g and
         * their difference per component, then per-component sums of each.
         */
        public void CompareGradients(double[][] g) {
            if (dodebug) {
                int count = mol.getAtomNumbers().length * 3;

                double[][] dbl = new double[3][3];
                debug.incLevel("Gradients");
                debug.println("Numeric / Analitic / Diff ");
                double relErr = 0;
                double[] sum = new double[3];
                double[] sum2 = new double[3];
                int num = 0;
                for (int i = 0; i < mol.getAtomNumbers().length; i++) {

                    for (int ii = 0; ii < 3; ii++) {
                        int idx = i * 3 + ii;
                        sum[ii] += g[i][ii];
                        sum2[ii] += grad[idx];
                        double d = grad[idx] - g[i][ii];

                        dbl[ii][0] = grad[idx];
                        dbl[ii][1] = g[i][ii];
                        dbl[ii][2] = d;

                    }
                    debug.printMatrix(dbl);

                }

                debug.printHR();
                debug.println("summs (anal):" + sum[0] + " " + sum[1] + " " + sum[2]);
                debug.println("summs (numer):" + sum2[0] + " " + sum2[1] + " " + sum2[2]);
                debug.decLevel();
            }
        }

        /**
         * Copies an atoms-by-3 matrix into the flat grad and echoes each entry to standard error.
         */
        public void MvGrad(double[][] grad_vector) {

            int natoms = 0;

            for (int ii = 0; ii < mol.getAtomNumbers().length; ii++) {
                for (int jj = 0; jj < 3; jj++) {
                    int idx = ii * 3 + jj;
                    grad[idx] = grad_vector[ii][jj];
                    System.err.println(idx + ". " + grad[idx]);
                }
            }
        }

        /**
         * Central differences per atom and component on getEnergy(ii), the energy of the terms
         * that atom takes part in. Each coordinate is moved by +dX and -dX and then put back.
         */
        public void NumericGradients() {

            int natoms = 0;

            if (dodebug) {
                debug.incLevel("Numeric gradient evaluation:");
            }

            double E;
            double E2;

            for (int ii = 0; ii < nAtoms; ii++) {
                // Loads atom ii into the shared buffer before it is perturbed.
                mol.askCoordinates(ii);
                for (int jj = 0; jj < nDim; jj++) {
                    atomCoords[jj] += dX;
                    mol.setCoordinates(ii);

                    if (dodebug) {
                        debug.incLevel("getEnergy, E1");
                    }
                    // getEnergy(ii) recomputes only this atom's bond vectors and restores the
                    // cached ones afterwards, so other bonds keep the vectors from the last full
                    // evaluation.
                    E = MM.getEnergy(ii);
                    if (dodebug) {
                        debug.decLevel();
                    }


                    atomCoords[jj] -= 2.0 * dX;
                    mol.setCoordinates(ii);

                    if (dodebug) {
                        debug.incLevel("getEnergy, E2");
                    }
                    E2 = MM.getEnergy(ii);
                    if (dodebug) {
                        debug.decLevel();
                    }

                    atomCoords[jj] += dX;
                    mol.setCoordinates(ii);

                    // For example, E = 1.0000001 and E2 = 0.9999999 with dX = 1e-6 give 0.1 before
                    // scaling.
                    grad[ii * nDim + jj] = (E - E2) / (2 * dX) * scale;

                }
            }
            if (dodebug) {
                debug.decLevel();
            }

        }


        /**
         * Allocated once and returned as the same array on every call, so the caller and
         * setAnaliticGradients share it.
         */
        public double[] getGradientsScratch() {
            if (grad == null) {
                grad = new double[nAtoms * nDim];
            }
            if (dodebug) {
                debug.printVector(grad);
            }
            return grad;
        }

        /**
         * Refills variables from the molecule on every call, which overwrites any values the
         * optimizer stored in it.
         */
        public double[] getVariablesScratch() {
            if (variables == null) {
                variables = new double[nAtoms * nDim];
            }
            if (dodebug) {
                debug.incLevel("Starting coordinates:");
            }

            for (int ii = 0; ii < nAtoms; ii++) {
                for (int jj = 0; jj < nDim; jj++) {
                    mol.askCoordinates(ii);
                    variables[ii * nDim + jj] = atomCoords[jj];
                }
                if (dodebug) {
                    debug.printVector(atomCoords);
                }
            }

            if (dodebug) {
                debug.decLevel();
            }

            return variables;
        }

        public Clean3D.debugPrintout getDebug() {

            return debug;
        }

        public int GetBlockSize() {
            return nDim;
        }
    }


    /**
     * Clamping first keeps rounding such as 1.0000000002 from making acos return NaN; that input
     * gives 0.
     */
    static public double Mathacos(double cos) {
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /**
     * Force-field energy over the molecule from MolCT. Types are assigned once in the constructor.
     * getEnergyComponents(boolean) refreshes the bond vectors, then sums six term families and, on
     * request, accumulates their gradients in Deriv. The per-atom overloads evaluate only the
     * terms touching one atom.
     */
    public static class Dreiding {
        MolCT mol = null;
        /**
         * The molecule's atom-number scratch; getCoords writes the atoms whose coordinates it
         * wants here.
         */
        int[] intAtoms = null;
        int[] Types = null;
        int[][] cTab = null;
        int[] bAtom1 = null;
        int[] bAtom2 = null;
        int[] bondOrders = null;
        int[][] bOList = null;
        int[][] BList = null;
        int[] Anum = null;
        /**
         * Rows filled by askLocalCoordinates with the coordinates of the atoms in intAtoms.
         */
        double[][] intAtomCoords = null;
        /**
         * Per bond: x, y and z of r(bAtom1) - r(bAtom2), plus its length in slot 3.
         */
        double[][] AllBonds = null;
        /**
         * The same vectors at unit length, pointing from bAtom2 toward bAtom1; term code flips
         * them to point away from a chosen centre atom.
         */
        double[][] AllNormalizedBonds = null;
        /**
         * Ten reusable 3-vectors; lasttmp indexes the next free row, and the deepest use (row 8,
         * in getInversionAngle) must stay below alltmp.
         */
        double[][] tmp = null;
        double[][] tmp4D = null;
        /**
         * Two-slot out-buffer, energy in slot 0 and derivative in slot 1; every term call
         * overwrites it.
         */
        double[] Etmp = null;
        double tol = 0.000001;
        int alltmp = 10;
        int lasttmp;
        /**
         * Accumulated energy gradient per atom; it is zeroed only by a full derivative evaluation.
         */
        double[][] Deriv = null;

        Clean3D.debugPrintout debug = null;

        public Dreiding(MolCT mol, Clean3D.debugPrintout debug) {
            this.debug = debug;
            // Assigns the outer static Opt3D.dodebug, since Dreiding has no field of that name.
            dodebug = (this.debug != null && this.debug.getWillPrint());
            if (dodebug) {
                this.debug.println("Dreiding initialization.");
            }
            this.mol = mol;
            cTab = this.mol.getCtab();

            bAtom1 = this.mol.getBAtom1();
            bAtom2 = this.mol.getBAtom2();
            bondOrders = this.mol.getBondOrders();
            bOList = this.mol.getBOlist();
            BList = this.mol.getBList();

            Anum = this.mol.getAtomNumbers();
            intAtoms = this.mol.getAtomNumberScratch();

            intAtomCoords = this.mol.getAtomLocalCoordinateScratch();

            AllBonds = new double[bAtom1.length][4];
            AllNormalizedBonds = new double[bAtom1.length][3];

            tmp = new double[alltmp][3];
            tmp4D = new double[alltmp][4];
            Etmp = new double[2];

            Deriv = new double[Anum.length][3];

            // Types come from atomic numbers, neighbour lists and per-neighbour bond orders; every
            // term reads them.
            Types = DreidingParms.GetTypes(Anum, cTab, bOList);
            if (dodebug) {
                this.debug.println("Atomic numbers ");

                for (int i = 0; i < Anum.length; i++) {

                    this.debug.println(" " + Anum[i] + " " + DreidingParms.Type[Types[i]]);
                }
            }
        }

        /**
         * Fills four atom slots and asks the molecule for the first `dim` of them; the shorter
         * overloads pad unused slots with 0.
         */
        public void getCoords(int i, int j, int k, int l, int dim) {

            intAtoms[0] = i;
            intAtoms[1] = j;
            intAtoms[2] = k;
            intAtoms[3] = l;

            mol.askLocalCoordinates(dim);

        }

        public void getCoords(int i, int j, int k, int l) {
            getCoords(i, j, k, l, 4);
        }

        public void getCoords(int i, int j, int k) {
            getCoords(i, j, k, 0, 3);
        }

        public void getCoords(int i, int j) {
            getCoords(i, j, 0, 0, 2);
        }


        /**
         * Only the first three components are scaled; in and out may be the same array.
         */
        public static void mul(double[] in, double w, double[] out) {
            int Dim = 3;
            for (int i = 0; i < Dim; i++) {
                out[i] = in[i] * w;
            }
        }

        public static void add(double[] a, double[] b, double[] sum) {
            int Dim = 3;
            for (int i = 0; i < Dim; i++) {
                sum[i] = a[i] + b[i];
            }
        }

        /**
         * v4 receives r(a1) - r(a2) and its length in slot 3, with coordinates fetched through
         * getCoords.
         */
        public void getBondLength(int a1, int a2, double[] v4) {
            getCoords(a1, a2);
            v4[0] = intAtomCoords[0][0] - intAtomCoords[1][0];
            v4[1] = intAtomCoords[0][1] - intAtomCoords[1][1];
            v4[2] = intAtomCoords[0][2] - intAtomCoords[1][2];
            v4[3] = Math.sqrt(v4[0] * v4[0] + v4[1] * v4[1] + v4[2] * v4[2]);
        }

        public static double getScalar(double[] p1, double[] p2) {
            return (p1[0] * p2[0] + p1[1] * p2[1] + p1[2] * p2[2]);
        }

        /**
         * Cross product p1 x p2. v must not be p1 or p2, because early components are written
         * before later ones read the inputs.
         */
        public static void getVector(double[] p1, double[] p2, double[] v) {
            v[0] = p1[1] * p2[2] - p1[2] * p2[1];
            v[1] = p1[2] * p2[0] - p1[0] * p2[2];
            v[2] = p1[0] * p2[1] - p1[1] * p2[0];

        }

        /**
         * Squares every entry of v but scales only three; (3, 4, 0) becomes (0.6, 0.8, 0), and a
         * zero vector divides by zero.
         */
        public static void Normalize(double[] v, double[] nb) {

            int n = v.length;
            double l2 = 0;
            for (int i = 0; i < n; i++) {
                l2 += v[i] * v[i];
            }
            mul(v, 1 / Math.sqrt(l2), nb);
        }

        public void CpVec(double[] src, double[] tgt) {
            for (int i = 0; i < src.length; i++) {
                tgt[i] = src[i];
            }
        }

        /**
         * Atomic numbers 21 to 30, 39 to 48, 57 to 80 and 89 to 112 count as true.
         */
        public boolean ifTransitionMetal(int i) {
            int a = Anum[i];

            if (a >= 21 && a <= 30) {
                return true;
            }

            if (a >= 39 && a <= 48) {
                return true;
            }
            if (a >= 71 && a <= 80) {
                return true;
            }
            if (a >= 103 && a <= 112) {
                return true;
            }

            if (a >= 57 && a <= 70) {
                return true;
            }
            if (a >= 89 && a <= 102) {
                return true;
            }

            return false;
        }

        /**
         * Dot product of two cached unit bond vectors, each flipped when its flag is set, so the
         * caller can make both point away from a shared atom.
         */
        public double getCosAngle(int bu, int bv, boolean this_bu, boolean this_bv) {

            CpVec(AllNormalizedBonds[bu], tmp[0]);
            CpVec(AllNormalizedBonds[bv], tmp[1]);
            if (this_bu) {
                mul(tmp[0], -1, tmp[0]);
            }
            if (this_bv) {
                mul(tmp[1], -1, tmp[1]);
            }
            return getScalar(tmp[0], tmp[1]);
        }

        /**
         * Cosine of the angle at a2 between a2-to-a1 and a2-to-a3; overwrites tmp4D rows 0 and 1.
         */
        public double getCosAngle(int a1, int a2, int a3) {
            getBondLength(a1, a2, tmp4D[0]);
            getBondLength(a3, a2, tmp4D[1]);
            return (getScalar(tmp4D[0], tmp4D[1]) / (tmp4D[0][3] * tmp4D[1][3]));
        }

        /**
         * Unsigned dihedral in [0, pi] from three cached bond vectors, each optionally flipped;
         * uses tmp rows 0 to 2.
         */
        public double getDihed(int bi, int bj, int bk, boolean i, boolean j, boolean k) {
            double[] cu = new double[3];

            double[] cw = new double[3];

            CpVec(AllNormalizedBonds[bi], tmp[0]);
            CpVec(AllNormalizedBonds[bj], tmp[1]);
            CpVec(AllNormalizedBonds[bk], tmp[2]);

            if (i) {
                mul(tmp[0], -1, tmp[0]);
            }
            if (j) {
                mul(tmp[1], -1, tmp[1]);
            }
            if (k) {
                mul(tmp[2], -1, tmp[2]);
            }

            double cos_u = getScalar(tmp[0], tmp[1]);
            double cos_v = -1 * getScalar(tmp[2], tmp[1]);

            double sin_u = Math.sqrt(1 - cos_u * cos_u);

            double sin_v = Math.sqrt(1 - cos_v * cos_v);


            getVector(tmp[0], tmp[1], cw);

            getVector(tmp[2], tmp[1], cu);

            double cos_phi = getScalar(cw, cu) / (sin_u * sin_v);

            cos_phi = Math.min(1, Math.max(-1, cos_phi));

            double phi = Math.acos(cos_phi);

            if (dodebug) {
                debug.println("bi,bj,bk " + bi + " " + bj + " " + bk + "  " + "TORSION:" + Math.toDegrees(phi));
            }
            return phi;
        }


        /**
         * Inversion term at an atom with three bonds, where u and v span a plane and w is the
         * third bond. It returns the energy for type t and, if asked, adds a third of the gradient
         * to the four atoms. It returns 0 when u and v are collinear or w lies along the plane
         * normal.
         */
        public double getInversionAngle(int ui, int vi, int wi, int t, boolean calcDeriv) {
            double[] prec = Etmp;

            lasttmp = 0;

            double[] u = tmp[lasttmp];
            lasttmp++;
            double[] v = tmp[lasttmp];
            lasttmp++;
            double[] w = tmp[lasttmp];
            CpVec(AllNormalizedBonds[ui], u);
            CpVec(AllNormalizedBonds[vi], v);
            CpVec(AllNormalizedBonds[wi], w);

            int atom_center = 0;
            int atom_w = 0;
            int atom_v = 0;
            int atom_u = 0;

            // Works out the centre atom shared by u and v and flips the vectors so both point away
            // from it; the bonds are expected to share exactly one atom.
            if (bAtom1[ui] == bAtom1[vi]) {
                mul(u, -1, u);
                mul(v, -1, v);
                atom_center = bAtom1[ui];
                atom_v = bAtom2[vi];
                atom_u = bAtom2[ui];
            }

            if (bAtom1[ui] == bAtom2[vi]) {
                mul(u, -1, u);
                atom_center = bAtom1[ui];
                atom_v = bAtom1[vi];
                atom_u = bAtom2[ui];
            }

            if (bAtom2[ui] == bAtom1[vi]) {
                mul(v, -1, v);
                atom_center = bAtom2[ui];
                atom_v = bAtom2[vi];
                atom_u = bAtom1[ui];
            }
            if (bAtom2[ui] == bAtom2[vi]) {
                atom_center = bAtom2[ui];
                atom_v = bAtom1[vi];
                atom_u = bAtom1[ui];
            }

            // w is flipped the same way so it also points away from the centre.
            if (bAtom2[wi] == atom_center) {
                atom_w = bAtom1[wi];
            }
            if (bAtom1[wi] == atom_center) {
                mul(w, -1, w);
                atom_w = bAtom2[wi];
            }

            if (dodebug) {
                debug.println("u: " + atom_center + " ->" + atom_u);
                debug.println("w: " + atom_center + " ->" + atom_w);
                debug.println("v: " + atom_center + " ->" + atom_v);
                debug.println("Atom numbers  : " + atom_u + ", " + atom_center + ", " + atom_v + ", " + atom_w);
                debug.println("Bond numbers  : " + ui + " " + wi + " " + vi);
            }
            double cos_uv = getScalar(u, v);

            double sin2_uv = 1 - cos_uv * cos_uv;

            double sin_uv = Math.sqrt(sin2_uv);

            // With u and v parallel the plane normal is undefined, so the term is skipped.
            if (ifzero(sin_uv)) {
                return 0;
            }

            lasttmp++;
            double[] u_cross_v = tmp[lasttmp];
            lasttmp++;
            double[] n_u_cross_v = tmp[lasttmp];

            getVector(u, v, u_cross_v);
            // Dividing the cross product by the sine gives a unit normal n of the u-v plane.
            mul(u_cross_v, 1 / sin_uv, n_u_cross_v);

            // w . n is the sine of w's elevation above the u-v plane; its complement inv_sin is
            // zero when w stands along the normal.
            double inv_cos = Math.min(1, Math.max(-1, getScalar(w, n_u_cross_v)));
            double inv_sin = Math.sqrt(1 - inv_cos * inv_cos);

            if (ifzero(inv_sin)) {
                return 0;
            }
            lasttmp++;
            double[] u_inv_cross_v = tmp[lasttmp];
            // Removes w's component along n, leaving w's projection into the plane, which is then
            // normalised.
            mul(n_u_cross_v, -inv_cos, u_inv_cross_v);

            add(w, u_inv_cross_v, u_inv_cross_v);
            Normalize(u_inv_cross_v, u_inv_cross_v);
            lasttmp++;
            double[] xx_v_cross_u = tmp[lasttmp];
            // Unit bisector of u and v; whether w's in-plane projection points along it decides
            // the sign of inv_sin.
            add(u, v, xx_v_cross_u);
            Normalize(xx_v_cross_u, xx_v_cross_u);
            if (getScalar(u_inv_cross_v, xx_v_cross_u) >= 0) {
                inv_sin *= -1;
            }
            // psi is passed as the signed inv_sin and nt2 as inv_cos; prec receives the energy and
            // the derivative factor.
            DreidingEqn.Inversion(t, inv_sin, inv_cos, prec);

            if (calcDeriv) {
                lasttmp++;
                double[] v_cross_w = tmp[lasttmp];
                lasttmp++;
                double[] w_cross_u = tmp[lasttmp];
                getVector(v, w, v_cross_w);
                getVector(w, u, w_cross_u);
                // Shared factors of the derivative of the angle; the lengths turn unit-vector
                // derivatives into position derivatives.
                double duv = 1.0 / (inv_sin * sin_uv);
                double dc = inv_cos / inv_sin;
                double dc2 = dc / sin2_uv;
                double lu = AllBonds[ui][3];
                double lw = AllBonds[wi][3];
                double lv = AllBonds[vi][3];

                // each of the three inversion terms contributes a third of the energy
                for (int i = 0; i < 3; i++)
                {
                    double fw = (duv * u_cross_v[i] - dc * w[i]) / lw;
                    double fu = (duv * v_cross_w[i] - dc2 * (u[i] - cos_uv * v[i])) / lu;
                    double fv = (duv * w_cross_u[i] - dc2 * (v[i] - cos_uv * u[i])) / lv;

                    // The centre atom takes minus the sum of the three end forces, so the four
                    // contributions add to zero and moving the whole molecule changes nothing.
                    double fc = -(fu + fw + fv);

                    Deriv[atom_w][i] += fw * prec[1] / 3.0;
                    Deriv[atom_u][i] += fu * prec[1] / 3.0;
                    Deriv[atom_v][i] += fv * prec[1] / 3.0;
                    Deriv[atom_center][i] += fc * prec[1] / 3.0;

                }
            }
            if (dodebug) {
                debug.println("Bondangle uv: " + Math.toDegrees(Math.acos(cos_uv)));
                debug.println("u: " + u[0] + " " + u[1] + " " + u[2]);
                debug.println("v: " + v[0] + " " + v[1] + " " + v[2]);
                debug.println("w: " + w[0] + " " + w[1] + " " + w[2]);
                debug.println("inv_sin:" + inv_cos + " inv_cos: " + inv_sin);

                debug.println("Energy: " + prec[0] + " Derivateive:" + prec[1]);
                debug.println("length nuv : " + (n_u_cross_v[0] * n_u_cross_v[0] + n_u_cross_v[1] * n_u_cross_v[1] + n_u_cross_v[2] * n_u_cross_v[2]));
                double psi = inv_sin;

                double beta_rad = Math.acos(psi) * ((inv_cos < 0) ? -1 : 1);
                debug.println("<b> The inversion angle: " + Math.toDegrees(beta_rad) + " </b>");

                debug.println("lasttmp: " + lasttmp + " alltmp:" + alltmp);
                debug.printHR();
            }

            return prec[0];
        }

        /**
         * Sums the harmonic bond energy over every bond, using the lengths cached in AllBonds; the
         * cache must be fresh.
         */
        public double getBondEnergy(boolean calcDeriv) {
            double Etotal = 0;
            double[] prec = Etmp;
            if (dodebug) {
                debug.println("Run through bonds:");
            }
            for (int i = 0; i < bAtom1.length; i++) {
                int atom1 = bAtom1[i];
                int atom2 = bAtom2[i];
                int order = bondOrders[i];
                DreidingEqn.Bond(Types[atom1], Types[atom2], order, AllBonds[i][3], prec);
                if (dodebug) {
                    debug.println("Bond i:" + i + " atom1: " + atom1 + " atom2:" + atom2);
                    debug.println("Type 1:" + DreidingParms.Type[Types[atom1]]);
                    debug.println("Type 2:" + DreidingParms.Type[Types[atom2]]);
                    debug.println("order:" + order);
                    debug.println("Bond length: " + AllBonds[i][3]);
                    debug.println("Ebond:" + prec[0]);
                }
                Etotal += prec[0];
                if (calcDeriv) {
                    for (int j = 0; j < 3; j++)
                    {
                        // The slope of the energy with respect to atom1 is dE/dr times the unit
                        // vector from atom2 to atom1, and atom2 receives the opposite.
                        Deriv[atom1][j] += AllNormalizedBonds[i][j] * prec[1];
                        Deriv[atom2][j] -= AllNormalizedBonds[i][j] * prec[1];
                    }

                }


            }
            return Etotal;
        }

        /**
         * Energy of the bonds of one atom, read through its neighbour slots; Deriv is not touched.
         */
        public double getBondEnergy(int acceptor) {
            double Etotal = 0;
            double[] prec = Etmp;


            if (dodebug) {
                debug.println("Run through bonds:");
            }

            int atom_m = acceptor;
            for (int j = 0; j < cTab[atom_m].length; j++) {
                int atom_n = cTab[atom_m][j];
                DreidingEqn.Bond(Types[atom_m], Types[atom_n], bOList[atom_m][j],
                        AllBonds[BList[atom_m][j]][3], prec);
                Etotal += prec[0];

                if (dodebug) {
                    debug.println("Bond i:" + j + " m: " + atom_m + " n:" + atom_n);
                    debug.println("Type 1:" + DreidingParms.Type[Types[atom_m]]);
                    debug.println("Type 2:" + DreidingParms.Type[Types[atom_n]]);
                    debug.println("order:" + bondOrders[j]);
                    debug.println("Bond length: " + AllBonds[BList[atom_m][j]][3]);
                    debug.println("Ebond:" + prec[0]);

                }
            }

            return Etotal;
        }

        /**
         * Sum of the two bond radii minus bond_delta.
         */
        public double getEquilibriumBondLength(int acceptor, int donor) {
            return DreidingEqn.Bond(Types[acceptor], Types[donor]);
        }

        public boolean ifnullvector(double[] v) {
            return ifzero(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        }

        /**
         * Strict band: x must lie in (-1e-6, 1e-6); exactly 1e-6 counts as non-zero.
         */
        public boolean ifzero(double x) {
            boolean dobreak = false;
            if (0 - tol < x && 0 + tol > x) {
                dobreak = true;
            }
            return dobreak;
        }


        /**
         * Angle term between bonds bu and bv at their shared atom. It returns the energy from
         * AngleE with the centre type t and, if asked, adds the angle gradient to the three atoms.
         */
        public double OneCenterAngle(int bu, int bv, int t, boolean calcDeriv) {

            if (dodebug) {
                debug.println("Calculate analitical derivatives for angle");
            }
            lasttmp = 0;
            double[] u = tmp[lasttmp];
            lasttmp++;
            double[] v = tmp[lasttmp];
            CpVec(AllNormalizedBonds[bu], u);
            CpVec(AllNormalizedBonds[bv], v);
            int atom_m = 0, atom_o = 0, atom_n = 0;
            // After these tests u and v point from the centre atom_o toward atom_m and atom_n;
            // later matches overwrite earlier ones.
            if (bAtom1[bu] == bAtom2[bv]) {

                mul(u, -1, u);
                if (dodebug) {
                    debug.println("U inverted");
                }
                atom_m = bAtom2[bu];
                atom_o = bAtom1[bu];
                atom_n = bAtom1[bv];
            }

            if (bAtom1[bv] == bAtom2[bu]) {
                if (dodebug) {
                    debug.println(v[0] + " " + v[1] + " " + v[2]);
                }
                if (dodebug) {
                    debug.println("V inverted");
                }
                mul(v, -1, v);
                if (dodebug) {
                    debug.println(v[0] + " " + v[1] + " " + v[2]);
                }
                atom_m = bAtom1[bu];
                atom_o = bAtom2[bu];
                atom_n = bAtom2[bv];
            }

            if (bAtom2[bv] == bAtom2[bu]) {
                if (dodebug) {
                    debug.println("No inversion");
                }
                atom_m = bAtom1[bu];
                atom_o = bAtom2[bu];
                atom_n = bAtom1[bv];
            }

            if (bAtom1[bv] == bAtom1[bu]) {
                mul(v, -1, v);
                mul(u, -1, u);
                if (dodebug) {
                    debug.println("U&V inverted");
                }
                atom_m = bAtom2[bu];
                atom_o = bAtom1[bu];
                atom_n = bAtom2[bv];
            }

            if (dodebug) {
                debug.println(" bAtom1[bu] " + bAtom1[bu] + " bAtom2[bu] " + bAtom2[bu]);
                debug.println(" bAtom1[bv] " + bAtom1[bv] + " bAtom2[bv] " + bAtom2[bv]);
                debug.println(" bu" + bu + " bv " + bv);
                debug.println(" o " + atom_o + " m " + atom_m + " n " + atom_n + " ");
            }
            // For a centre whose type has Hybr 2 and an end atom that is a transition metal, the
            // term is dropped, with no energy and no gradient.
            if (DreidingParms.Hybr[Types[atom_o]] == 2) {
                if (ifTransitionMetal(atom_m)) {
                    return 0;
                } else if (ifTransitionMetal(atom_n)) {
                    return 0;
                }
            }
            // Clamped before acos, then converted to degrees because AngleE works in degrees; for
            // example, a dot product of -0.3420 gives about 110 degrees.
            double ang = Math.max(-1, Math.min(1, getScalar(u, v)));
            ang = Math.acos(ang) / Math.PI * 180.0;
            if (dodebug) {
                debug.println("<b>bondangle:" + ang + "</b>");
            }
            double[] prec = Etmp;
            DreidingEqn.AngleE(t, ang, prec);

            if (calcDeriv) {
                lasttmp++;
                double[] w = tmp[lasttmp];
                // w = u x v, the normal of the angle's plane, around which the end atoms rotate.
                getVector(u, v, w);
                // When u and v are (anti)parallel, any direction perpendicular to u works; the two
                // fixed trial vectors cannot both be parallel to u.
                if (ifnullvector(w)) {
                    if (dodebug) {
                        debug.println("U,V parallel:");
                    }
                    lasttmp++;
                    double[] mi = tmp[lasttmp];
                    mi[0] = 1;
                    mi[1] = -1;
                    mi[2] = 1;
                    getVector(u, mi, w);
                    if (ifnullvector(w)) {
                        if (dodebug) {
                            debug.println("U [1,-1,1] parallel:");
                        }
                        mi[0] = -1;
                        mi[1] = 1;
                        mi[2] = 1;
                        getVector(u, mi, w);
                    }
                }
                Normalize(w, w);
                lasttmp++;
                double[] u_cross_w = tmp[lasttmp];

                lasttmp++;
                double[] xx_v_cross_w = tmp[lasttmp];

                // (u x w) / |bu| and (w x v) / |bv| are the slopes of the angle with respect to
                // atom_m and atom_n.
                getVector(u, w, u_cross_w);
                mul(u_cross_w, 1 / AllBonds[bu][3], u_cross_w);
                getVector(w, v, xx_v_cross_w);
                mul(xx_v_cross_w, 1 / AllBonds[bv][3], xx_v_cross_w);

                if (dodebug) {
                    debug.printHR();
                    debug.println("length of w:" + (w[0] * w[0] + w[1] * w[1] + w[2] * w[2]));
                    debug.println("w: " + w[0] + " " + w[1] + " " + w[2]);
                    debug.println("u: " + u[0] + " " + u[1] + " " + u[2]);
                    debug.println("v: " + v[0] + " " + v[1] + " " + v[2]);
                    debug.println("wv:" + xx_v_cross_w[0] + " " + xx_v_cross_w[1] + " " + xx_v_cross_w[2]);
                }

                // AngleE gives dE per (degree/90). Converted here to dE per radian.
                prec[1] *= 2.0 / Math.PI;
                // The centre takes minus the sum of both end terms, so the three forces add to
                // zero.
                for (int i = 0; i < 3; i++) {
                    Deriv[atom_m][i] += u_cross_w[i] * prec[1];
                    Deriv[atom_o][i] -= (u_cross_w[i] + xx_v_cross_w[i]) * prec[1];
                    Deriv[atom_n][i] += xx_v_cross_w[i] * prec[1];

                }
            }
            return prec[0];
        }

        /**
         * Hydrogen-bond term for acceptor NA, donor ND and hydrogen NH. DreidingEqn.Hbond takes
         * the donor-acceptor distance and the donor-H-acceptor cosine. prec[1] is used as a slope
         * along the donor-acceptor line and prec[2] as a slope of the angle at NH.
         */
        public double OneCenterHbond(int NA, int ND, int NH, boolean calcDeriv) {
            // u points from H toward the acceptor and v from H toward the donor, both at unit
            // length; their dot product is the cosine of the angle at H.
            getBondLength(NA, NH, tmp4D[0]);
            lasttmp = 0;
            double[] u = tmp[lasttmp];
            mul(tmp4D[lasttmp], 1 / tmp4D[lasttmp][3], u);
            lasttmp++;
            getBondLength(ND, NH, tmp4D[lasttmp]);

            double[] v = tmp[lasttmp];
            mul(tmp4D[lasttmp], 1 / tmp4D[lasttmp][3], v);
            lasttmp++;
            // n is the unit vector from the acceptor to the donor, and nl their distance.
            getBondLength(ND, NA, tmp4D[lasttmp]);
            double[] n = tmp[lasttmp];
            double nl = tmp4D[lasttmp][3];

            mul(tmp4D[lasttmp], 1 / nl, n);

            double cosv = Math.max(-1, Math.min(1, getScalar(u, v)));

            // A fresh three-slot buffer, because Etmp has only two slots.
            double[] prec = new double[3];
            DreidingEqn.Hbond(nl, cosv, prec);

            if (dodebug) {

                debug.printHR();
                double ang = Math.acos(cosv);
                ang = Math.toDegrees(ang);
                debug.println("<b>donor-H-acceptor angle:" + ang + "</b>");
                debug.println("Energy:" + prec[0]);
                debug.println("Energy:" + prec[1]);
                debug.println("Energy:" + prec[2]);
                debug.println("z:");
                debug.printVector(n);
            }

            // The distance part moves donor and acceptor in opposite directions along n.
            if (calcDeriv) {
                for (int i = 0; i < 3; i++) {
                    Deriv[ND][i] += prec[1] * n[i];
                    Deriv[NA][i] += -prec[1] * n[i];
                }

                if (dodebug) {
                    for (int i = 0; i < Deriv.length; i++) {
                        debug.println("D:" + Deriv[i][0]);
                        debug.println("D:" + Deriv[i][1]);
                        debug.println("D:" + Deriv[i][2]);
                    }
                }

                // The angle part follows OneCenterAngle, with the H-A and H-D lengths taken from
                // tmp4D rows 0 and 1.
                lasttmp++;
                double[] w = tmp[lasttmp];
                getVector(u, v, w);
                if (ifnullvector(w)) {
                    if (dodebug) {
                        debug.println("U,V parallel:");
                    }
                    lasttmp++;
                    double[] mi = tmp[lasttmp];

                    mi[0] = 1;
                    mi[1] = -1;
                    mi[2] = 1;
                    getVector(u, mi, w);
                    if (ifnullvector(w)) {
                        if (dodebug) {
                            debug.println("U [1,-1,1] parallel:");
                        }
                        mi[0] = -1;
                        mi[1] = 1;
                        mi[2] = 1;
                        getVector(u, mi, w);
                    }
                }
                Normalize(w, w);
                lasttmp++;
                double[] u_cross_w = tmp[lasttmp];
                lasttmp++;
                double[] v_cross_w = tmp[lasttmp];
                getVector(u, w, u_cross_w);
                mul(u_cross_w, 1 / tmp4D[0][3], u_cross_w);
                getVector(w, v, v_cross_w);
                mul(v_cross_w, 1 / tmp4D[1][3], v_cross_w);

                if (dodebug) {
                    debug.println("length of w:" + (w[0] * w[0] + w[1] * w[1] + w[2] * w[2]));
                    debug.println("w: " + w[0] + " " + w[1] + " " + w[2]);
                    debug.println("u: " + u[0] + " " + u[1] + " " + u[2]);
                    debug.println("v: " + v[0] + " " + v[1] + " " + v[2]);
                    debug.println("wv:" + v_cross_w[0] + " " + v_cross_w[1] + " " + v_cross_w[2]);
                }

                for (int i = 0; i < 3; i++)
                {
                    Deriv[NA][i] += u_cross_w[i] * prec[2];
                    Deriv[NH][i] -= (u_cross_w[i] + v_cross_w[i]) * prec[2];
                    Deriv[ND][i] += v_cross_w[i] * prec[2];

                }
                if (dodebug) {
                    for (int i = 0; i < Deriv.length; i++) {
                        debug.println("D:" + Deriv[i][0]);
                        debug.println("D:" + Deriv[i][1]);
                        debug.println("D:" + Deriv[i][2]);
                    }
                    debug.printHR();
                }
            }
            return prec[0];
        }


        /**
         * Every atom serves as a centre for each unordered pair of its bonds, so an atom with four
         * neighbours gives six angles.
         */
        public double getAngleEnergy(boolean calcDeriv) {
            double Etotal = 0;
            double[] prec = Etmp;
            int Jd = 0;
            if (dodebug) {
                debug.println("Run through angles:");
            }

            for (int i = 0; i < Anum.length; i++) {
                int t = Types[i];
                int atom_o = i;
                for (int j = 0; j < cTab[atom_o].length; j++) {
                    int atom_m = cTab[atom_o][j];
                    int bu = BList[atom_o][j];

                    for (int k = j + 1; k < cTab[atom_o].length; k++) {
                        int atom_n = cTab[atom_o][k];
                        int bv = BList[atom_o][k];
                        if (dodebug) {
                            debug.println("Bond1: " + bu + " " + bAtom1[bu] + " " + bAtom2[bu]);
                            debug.println("Bond2: " + bv + " " + bAtom1[bv] + " " + bAtom2[bv]);
                            debug.println("Angle " + atom_o + " " + DreidingParms.Type[Types[atom_o]] + " " + atom_m + " " + DreidingParms.Type[Types[atom_m]] + " " + atom_n + " " + DreidingParms.Type[Types[atom_n]]);
                        }
                        Etotal += OneCenterAngle(bu, bv, t, calcDeriv);


                        if (dodebug)
                        {
                            debug.printHR();
                        }
                    }
                }
            }

            return Etotal;
        }

        /**
         * Angles involving one atom: those centred on it, plus those centred on each neighbour in
         * which this atom is an end. Deriv is not touched.
         */
        public double getAngleEnergy(int atom_o) {

            double Etotal = 0;
            double[] prec = Etmp;

            int length = cTab[atom_o].length;

            if (length > 1) {

                int bu = 0;
                int bv = 0;
                for (int i = 0; i < length - 1; i++) {
                    bu = BList[atom_o][i];

                    for (int j = i + 1; j < length; j++) {
                        bv = BList[atom_o][j];

                        Etotal += OneCenterAngle(bu, bv, Types[atom_o], false);
                    }
                }

            }

            // For neighbour atom_u, bu becomes the bond back to atom_o, and each other bond of
            // atom_u is paired with it.
            for (int i = 0; i < length; i++) {
                int atom_u = cTab[atom_o][i];

                int l2 = cTab[atom_u].length;
                int[] Blist2 = new int[l2];
                int bu = 0, u1 = 0;
                boolean[] Ulist = new boolean[l2];

                if (l2 > 1) {
                    for (int j = 0; j < l2; j++) {
                        int atom_v = cTab[atom_u][j];
                        if (atom_v != atom_o) {
                            Blist2[j] = BList[atom_u][j];
                            if (bAtom1[Blist2[j]] == atom_u) {
                                Ulist[j] = true;
                            } else {
                                Ulist[j] = false;
                            }
                        }
                        if (atom_v == atom_o) {
                            bu = BList[atom_u][j];
                            if (bAtom1[bu] == atom_o) {
                                u1 = 0;
                            } else {
                                u1 = 1;
                            }
                        }

                    }

                    for (int j = 0; j < l2; j++) {
                        int atom_v = cTab[atom_u][j];
                        int bnum = j;
                        if (atom_v != atom_o) {
                            Etotal += OneCenterAngle(bu, Blist2[bnum], Types[atom_u], false);
                        }
                    }

                }

            }

            return Etotal;
        }

        /**
         * Sums the torsion energy around every bond, each bond being a possible central bond.
         */
        public double getDihedEnergy(boolean calcDeriv) {
            double Etotal = 0;
            if (dodebug) {
                debug.println("Run through dihedrals (ENERGY) :");
            }
            for (int i = 0; i < bAtom1.length; i++) {
                if (dodebug) {
                    debug.println("F O R   B O N D :" + i);
                }
                Etotal += getDihedEnergyAroundBond(i, bondOrders[i], calcDeriv);
            }
            return Etotal;
        }

        /**
         * For the central bond j-k, pairs each other neighbour of j with each other neighbour of
         * k. Ethane has 3 x 3 = 9 torsions, and each receives V / 9.
         */
        public double getDihedEnergyAroundBond(int bond, int order, boolean calcDeriv) {
            double Etotal = 0;
            double[] prec = Etmp;
            int atom_j = bAtom2[bond];
            int atom_k = bAtom1[bond];
            int lj = cTab[atom_j].length;
            int lk = cTab[atom_k].length;
            if (lj > 1 && lk > 1) {
                int nTorsions = (lj - 1) * (lk - 1);
                for (int i = 0; i < lj; i++) {
                    if (cTab[atom_j][i] != atom_k) {
                        int bu = BList[atom_j][i];
                        for (int j = 0; j < lk; j++) {
                            if (cTab[atom_k][j] != atom_j) {
                                prec[0] = OneCenterDihedral(bu, bond, BList[atom_k][j], order, nTorsions, prec, calcDeriv);
                                Etotal += prec[0];
                            }
                        }
                    }
                }
            }
            return Etotal;
        }

        // torsion i-j-k-l: u is bond i-j, w the central bond j-k, v bond k-l
        public double OneCenterDihedral(int bu, int bw, int bv, int order, int nTorsions, double[] prec, boolean calcDeriv) {
            int atom_i = 0;
            int atom_l = 0;
            int atom_j = 0;
            int atom_k = 0;
            lasttmp = 0;
            double[] u = tmp[lasttmp];
            lasttmp++;
            double[] w = tmp[lasttmp];
            lasttmp++;
            double[] v = tmp[lasttmp];
            CpVec(AllNormalizedBonds[bu], u);
            CpVec(AllNormalizedBonds[bw], w);
            CpVec(AllNormalizedBonds[bv], v);
            // After the orientation tests, w points from j to k and v from k to l; the four cases
            // differ in which end of each stored bond is shared.
            if (bAtom1[bw] == bAtom2[bv]) {
                atom_k = bAtom2[bv];
                atom_l = bAtom1[bv];
                atom_j = bAtom2[bw];
                if (dodebug) {
                    debug.println("No inversion on v and w");
                }
            }
            if (bAtom1[bw] == bAtom1[bv]) {
                atom_k = bAtom1[bv];
                atom_l = bAtom2[bv];
                mul(v, -1, v);
                atom_j = bAtom2[bw];
                if (dodebug) {
                    debug.println("v has to be inverted");
                }
            }
            if (bAtom2[bw] == bAtom1[bv]) {
                atom_k = bAtom2[bw];
                atom_l = bAtom2[bv];
                atom_j = bAtom1[bw];
                mul(v, -1, v);
                mul(w, -1, w);
                if (dodebug) {
                    debug.println("v and  w has to be inverted");
                }
            }
            if (bAtom2[bw] == bAtom2[bv]) {
                atom_k = bAtom2[bv];
                atom_l = bAtom1[bv];
                mul(w, -1, w);
                atom_j = bAtom1[bw];
                if (dodebug) {
                    debug.println("w has to be inverted");
                }
            }
            // u is oriented to point from j to i.
            if (bAtom2[bu] == atom_j) {
                atom_i = bAtom1[bu];
                if (dodebug) {
                    debug.println("No inversion on u");
                }
            }
            if (bAtom1[bu] == atom_j) {
                atom_i = bAtom2[bu];
                if (dodebug) {
                    debug.println("u has to be inverted");
                }
                mul(u, -1, u);
            }
            if (dodebug) {
                debug.println("u: " + bAtom1[bu] + " " + bAtom2[bu]);
                debug.println("w: " + bAtom1[bw] + " " + bAtom2[bw]);
                debug.println("v: " + bAtom1[bv] + " " + bAtom2[bv]);
            }
            // Torsions with any transition-metal atom add nothing.
            if (!ifTransitionMetal(atom_i) && !ifTransitionMetal(atom_l) && !ifTransitionMetal(atom_j) && !ifTransitionMetal(atom_k)) {
                lasttmp++;
                double[] u_cross_w = tmp[lasttmp];
                lasttmp++;
                double[] v_cross_w = tmp[lasttmp];
                getVector(u, w, u_cross_w);
                getVector(v, w, v_cross_w);
                // cos_u is the cosine of angle i-j-k; cos_v uses -w, so it is the cosine of angle
                // j-k-l.
                double cos_u = Math.max(-1, Math.min(1, getScalar(u, w)));
                double cos_v = Math.max(-1, Math.min(1, -1 * getScalar(v, w)));
                double sin2_u = 1 - cos_u * cos_u;
                double sin2_v = 1 - cos_v * cos_v;
                double sin_u = Math.sqrt(sin2_u);
                double sin_v = Math.sqrt(sin2_v);
                // A straight i-j-k or j-k-l makes the dihedral undefined, so the term is zeroed.
                if (ifzero(sin_u)) {
                    prec[0] = 0;
                    prec[1] = 0;
                    return 0;
                }
                if (ifzero(sin_v)) {
                    prec[0] = 0;
                    prec[1] = 0;
                    return 0;
                }
                // The normals u x w and v x w divided by the sines are unit vectors; their dot
                // product is cos(phi).
                double cos_phi = Math.min(1, Math.max(-1, getScalar(u_cross_w, v_cross_w) / (sin_u * sin_v)));
                // The side of u relative to the v-w plane gives phi its sign, so phi ranges over
                // (-pi, pi].
                double sign_test = Math.min(1, Math.max(-1, getScalar(u, v_cross_w) / sin_v));
                double sign;
                if (sign_test <= 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                double phi = Math.acos(cos_phi) * sign;
                DreidingEqn.Torsion(Types[atom_i], Types[atom_j], Types[atom_k], Types[atom_l], order, phi, nTorsions, prec);
                if (calcDeriv) {
                    double lu = AllBonds[bu][3];
                    double lw = AllBonds[bw][3];
                    double lv = AllBonds[bv][3];
                    for (int i = 0; i < 3; i++) {
                        // The four contributions fi, -fl, (-fi + fjk) and (fl - fjk) add to zero,
                        // so a rigid shift leaves the energy unchanged.
                        double fi = u_cross_w[i] / lu / sin2_u * prec[1];
                        double fl = v_cross_w[i] / lv / sin2_v * prec[1];
                        double fjk = (u_cross_w[i] * cos_u / (lw * sin2_u) + v_cross_w[i] * cos_v / (lw * sin2_v)) * prec[1];
                        Deriv[atom_i][i] += fi;
                        Deriv[atom_l][i] -= fl;
                        Deriv[atom_j][i] = Deriv[atom_j][i] - fi + fjk;
                        Deriv[atom_k][i] = Deriv[atom_k][i] + fl - fjk;
                    }
                    if (dodebug) {
                        debug.println("Atom numbers  : " + atom_i + ", " + atom_j + ", " + atom_k + ", " + atom_l);
                        debug.println("Bond numbers  : " + bu + " " + bw + " " + bv);
                        debug.println("Dihedral angle:" + Math.toDegrees(phi));
                        debug.println("Sign          :" + sign);
                        debug.println("Energy        :" + prec[0]);
                        debug.println("dE/d(dihed)   :" + prec[1]);
                        debug.println("Three bond lengths:" + lu + " " + lw + " " + lv);
                        debug.println("Two bond angles:" + Math.toDegrees(Math.acos(cos_u)) + "  " + Math.toDegrees(Math.acos(cos_v)));
                        debug.printHR();
                    }
                }
                return prec[0];
            }
            return 0;
        }

        /**
         * Torsions touching one atom: those around its own bonds, where it is a central atom, and
         * those around each neighbour's other bonds, where it is an end. Each call sums every
         * torsion around that bond.
         */
        public double getDihedEnergy(int atom_m) {
            double Etotal = 0;
            int length = cTab[atom_m].length;
            boolean calcderivative = false;
            if (length > 1) {
                for (int i = 0; i < length; i++) {
                    int order = bOList[atom_m][i];
                    Etotal += getDihedEnergyAroundBond(BList[atom_m][i], order, calcderivative);
                }
                if (dodebug) {
                    debug.println("Partial dihedral energy if the atom is in the middle:" + Etotal);
                }
            }
            int[] loop = cTab[atom_m];
            for (int i = 0; i < loop.length; i++) {
                int atom_n = cTab[atom_m][i];
                int ln = cTab[atom_n].length;
                if (dodebug) {
                    debug.println("nj at the terminal:" + ln);
                }
                if (ln > 1) {
                    for (int j = 0; j < ln; j++) {
                        if (cTab[atom_n][j] != atom_m) {
                            int order = bOList[atom_n][j];
                            Etotal += getDihedEnergyAroundBond(BList[atom_n][j], order, calcderivative);
                            if (dodebug) {
                                debug.println("Partial dihedral energy if the atom is at the terminal:" + Etotal);
                            }
                        }
                    }
                }
            }
            return Etotal;
        }

        /**
         * Uses the first three bond slots and averages the three cyclic choices of which bond
         * plays w, each energy divided by 3.
         */
        public double OneCenterInversion(int atom_o, boolean calcDeriv) {

            double prec;
            double Etotal = 0;

            int t = Types[atom_o];
            for (int i = 0; i < 3; i++) {

                int bi = BList[atom_o][i % 3];
                int bj = BList[atom_o][(i + 1) % 3];
                int bk = BList[atom_o][(i + 2) % 3];

                prec = getInversionAngle(bi, bj, bk, t, calcDeriv);
                Etotal += prec / 3;

            }

            return Etotal;
        }

        /**
         * Applies only to atoms with exactly three neighbours whose type is neither N_3 nor P_3.
         */
        public double getInversionEnergy(boolean calcDeriv) {
            double Etotal = 0;
            for (int i = 0; i < Anum.length; i++) {

                int[] loop = cTab[i];
                int l = loop.length;

                if (l == 3 && Types[i] != DreidingParms.a_N_3 && Types[i] != DreidingParms.a_P_3) {
                    Etotal += OneCenterInversion(i, calcDeriv);
                }

            }

            return Etotal;
        }

        /**
         * The same test is applied to the atom and each of its neighbours, since moving one atom
         * changes the neighbours' inversion angles.
         */
        public double getInversionEnergy(int atom_o) {
            double Etotal = 0;
            boolean calcderivative = false;

            int center = atom_o;
            int[] loop_ = cTab[center];
            int l = loop_.length;

            if (l == 3 && Types[center] != DreidingParms.a_N_3 && Types[center] != DreidingParms.a_P_3) {
                Etotal += OneCenterInversion(center, calcderivative);
            }

            for (int i = 0; i < l; i++) {
                int neighbor = loop_[i];
                if (cTab[neighbor].length == 3 && Types[neighbor] != DreidingParms.a_N_3 && Types[neighbor] != DreidingParms.a_P_3) {
                    Etotal += OneCenterInversion(neighbor, calcderivative);
                }
            }

            return Etotal;
        }

        /**
         * True for the same atom, for bonded atoms, and for atoms sharing a neighbour whose type
         * is not the default; these pairs get no van der Waals term.
         */
        public boolean Neihgbor(int atom_m, int atom_n) {
            if (atom_m == atom_n) {
                return true;
            }

            int[] loop_m = cTab[atom_m];

            int[] loop_n = cTab[atom_n];

            for (int i = 0; i < loop_m.length; i++) {
                if (loop_m[i] == atom_n) {
                    return true;
                }
            }

            for (int i = 0; i < loop_m.length; i++) {

                for (int j = 0; j < loop_n.length; j++) {
                    if (loop_m[i] == loop_n[j]) {


                        int i1 = loop_m[i];

                        // A shared neighbour of the default type does not exclude the pair, so
                        // such 1-3 pairs still get van der Waals.
                        if (Types[i1] != DreidingParms.a_default)

                        {
                            return true;
                        }


                    }

                }
            }
            return false;
        }

        /**
         * Sums the van der Waals energy over each unordered pair not excluded by Neihgbor.
         */
        public double getVdWEnergy(boolean calcDeriv) {
            double Etotal = 0;

            double[] prec = Etmp;

            if (dodebug) {
                debug.println("Run through vdW:");
            }

            for (int i = 0; i < mol.getAtomNumbers().length - 1; i++) {
                for (int j = i + 1; j < Anum.length; j++) {
                    if (Neihgbor(i, j)) {
                        continue;
                    }

                    getBondLength(i, j, tmp4D[0]);
                    double length = tmp4D[0][3];

                    double[] u = tmp[0];
                    // Unit vector from j to i; the slope moves the two atoms in opposite
                    // directions along it.
                    mul(tmp4D[0], 1 / length, u);

                    DreidingEqn.vDW(Types[i], Types[j], length, prec);
                    Etotal += prec[0];
                    if (calcDeriv) {
                        for (int k = 0; k < 3; k++)
                        {
                            Deriv[i][k] += u[k] * prec[1];
                            Deriv[j][k] += u[k] * -prec[1];
                        }
                    }

                    if (dodebug) {

                        debug.println("vdW for: " + i + " " + j + " Bond R: " + length + " E: " + prec[0]);
                    }
                }
            }

            return Etotal;
        }

        /**
         * Sums van der Waals energy over every atom n paired with atom i; Neihgbor(i, i) is true,
         * so the atom skips itself.
         */
        public double getVdWEnergy(int i) {
            double Etotal = 0;

            double[] prec = Etmp;

            if (dodebug) {
                debug.println("Run through vdW:");
            }

            int atom_m = i;
            for (int n = 0; n < mol.getAtomNumbers().length; n++) {
                if (Neihgbor(atom_m, n)) {
                    continue;
                }

                getBondLength(atom_m, n, tmp4D[0]);
                double length = tmp4D[0][3];

                if (dodebug) {
                    debug.println("vdW for:" + atom_m + " " + n + " " + length);
                }

                DreidingEqn.vDW(Types[atom_m], Types[n], length, prec);
                Etotal += prec[0];
            }

            return Etotal;
        }

        /**
         * Atomic numbers 7, 8, 9, 16 and 17 count as acceptors.
         */
        public boolean ifAcceptor(int i) {
            if (Anum[i] == 7 || Anum[i] == 8 || Anum[i] == 9 || Anum[i] == 17 || Anum[i] == 16) {
                return true;
            }

            return false;
        }


        /**
         * For each H_HB hydrogen, takes its first neighbour as donor and every acceptor other than
         * that donor as a partner.
         */
        public double getHydBondEnergy(boolean calcDeriv) {
            double Etotal = 0;
            int Type_H_HB = DreidingParms.a_H_HB;

            for (int i = 0; i < Anum.length; i++) {
                if (Types[i] == Type_H_HB) {
                    int H = i;
                    // GetType gives H_HB only to hydrogens with a matching neighbour, so slot 0
                    // exists.
                    int D = cTab[H][0];

                    for (int j = 0; j < Anum.length; j++) {
                        if (ifAcceptor(j) && j != D) {
                            int A = j;
                            if (dodebug)
                            {

                                debug.println("Donor (allmol): " + DreidingParms.Type[Types[D]] + " Acceptor(allmol): " + DreidingParms.Type[Types[A]]);
                            }
                            Etotal += OneCenterHbond(A, D, H, calcDeriv);
                        }
                    }
                }
            }

            return Etotal;
        }

        /**
         * Hydrogen-bond terms with the atom in any role: as the hydrogen, as an acceptor, or as a
         * donor of an H_HB neighbour. The angle comes from getCosAngle(D, H, A), the angle at H.
         */
        public double getHydBondEnergy(int atom_0) {
            double Etotal = 0;

            double[] prec01 = new double[3];
            int Type_H_HB = DreidingParms.a_H_HB;

            int center = atom_0;

            if (Types[center] == Type_H_HB) {
                int D = cTab[center][0];
                int H = center;

                for (int j = 0; j < Anum.length; j++) {
                    if (ifAcceptor(j) && j != D) {
                        int A = j;

                        getBondLength(D, A, tmp4D[0]);

                        double n_length = tmp4D[0][3];

                        double cosval = getCosAngle(D, H, A);

                        DreidingEqn.Hbond(n_length, cosval, prec01);

                        Etotal += prec01[0];

                        if (dodebug) {
                            debug.println("This atom is the Hydrogen in the hbond");

                            double ang = Math.acos(cosval);
                            ang = Math.toDegrees(ang);
                            debug.println("Angle: " + ang);
                            debug.println("E: " + prec01[0]);
                            debug.println("Donor: " + DreidingParms.Type[Types[D]] + " Acceptor: " + DreidingParms.Type[Types[A]]);
                        }
                    }
                }
            }

            // As acceptor, pairs with every H_HB hydrogen whose donor is not this atom.
            if (ifAcceptor(center)) {
                int A = center;
                for (int j = 0; j < Anum.length; j++) {
                    if (Types[j] == Type_H_HB) {
                        int D = cTab[j][0];
                        if (D == A) {
                            continue;
                        }

                        int H = j;
                        getBondLength(D, A, tmp4D[0]);

                        double n_length = tmp4D[0][3];

                        double cosval = getCosAngle(D, H, A);

                        DreidingEqn.Hbond(n_length, cosval, prec01);

                        Etotal += prec01[0];

                        if (dodebug) {
                            debug.println("This atom is the acceptor in the hbond");
                            double ang = Math.acos(cosval);
                            ang = Math.toDegrees(ang);

                            debug.println("Angle: " + ang);
                            debug.println("E: " + prec01[0]);
                            debug.println("Donor: " + DreidingParms.Type[Types[D]] + " Acceptor: " + DreidingParms.Type[Types[A]]);
                        }
                    }

                }

            }
            // As donor, each H_HB neighbour is matched with every acceptor other than this atom.
            for (int i = 0; i < cTab[center].length; i++) {
                if (Types[cTab[center][i]] == Type_H_HB) {
                    int D = center;
                    int H = cTab[center][i];
                    for (int j = 0; j < Anum.length; j++) {
                        if (ifAcceptor(j) && j != D) {
                            int A = j;

                            getBondLength(D, A, tmp4D[0]);
                            double n_length = tmp4D[0][3];

                            double cosval = getCosAngle(D, H, A);

                            DreidingEqn.Hbond(n_length, cosval, prec01);

                            Etotal += prec01[0];

                            if (dodebug) {
                                debug.println("This atom is the donor in the hbond");
                                double ang = Math.acos(cosval);
                                ang = Math.toDegrees(ang);

                                debug.println("Angle: " + ang);
                                debug.println("E: " + prec01[0]);
                                debug.println("Donor: " + DreidingParms.Type[Types[D]] + " Acceptor: " + DreidingParms.Type[Types[A]]);
                            }
                        }
                    }
                }

            }
            return Etotal;
        }

        /**
         * Sum of the six per-atom components.
         */
        public double getEnergy(int atom_m) {
            double E = 0;
            double[] Ecomponents = getEnergyComponents(atom_m);
            int l = Ecomponents.length;
            for (int i = 0; i < l; i++) {
                E += Ecomponents[i];
            }
            if (dodebug) {
                debug.println("Dreiding energy for atom: " + atom_m + " " + E);
            }
            return E;
        }

        /**
         * Saves the cached vectors of this atom's bonds, recomputes them from the current
         * coordinates, and evaluates the six term families for the atom. It then puts the saved
         * vectors back, so the cache stays at the geometry of the last full evaluation.
         */
        public double[] getEnergyComponents(int atom_m) {

            double[][] tmpBond = new double[cTab[atom_m].length][4];

            double[][] tmpBondNorm = new double[cTab[atom_m].length][3];



            int i;
            for (i = 0; i < tmpBond.length; i++) {
                int jatyoh = 3;
                int bi = BList[atom_m][i];
                for (int j = 0; j < jatyoh + 1; j++) {
                    tmpBond[i][j] = AllBonds[bi][j];

                }
                for (int j = 0; j < jatyoh; j++) {
                    tmpBondNorm[i][j] = AllNormalizedBonds[bi][j];
                }
            }

            if (dodebug) {
                debug.incLevel("Calculating bond vectors");
            }

            // Only this atom's bonds are refreshed; every other bond keeps its cached vector.
            for (i = 0; i < cTab[atom_m].length; i++) {
                int bi = BList[atom_m][i];

                getBondLength(bAtom1[bi], bAtom2[bi], AllBonds[bi]);

                for (int j = 0; j < 3; j++) {
                    AllNormalizedBonds[bi][j] = AllBonds[bi][j] / AllBonds[bi][3];
                }

                if (dodebug) {
                    debug.println("Precalculated bondvector cooordinates and length for atoms " + bAtom1[bi] + " " + bAtom2[bi]);
                    debug.printVector(AllBonds[bi]);
                }
            }

            if (dodebug) {
                debug.decLevel();
            }

            if (dodebug) {
                debug.println(" Single atomic Energy calculation from:");
            }

            // Slots: 0 bond, 1 angle, 2 dihedral, 3 inversion, 4 van der Waals, 5 hydrogen bond.
            double[] Ecomponents = new double[6];
            double E = 0.0;

            if (dodebug) {
                debug.incLevel("Bond");
            }

            E = getBondEnergy(atom_m);
            Ecomponents[0] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Angle");
            }

            E = getAngleEnergy(atom_m);
            Ecomponents[1] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Dihedral for atom " + atom_m);
            }
            E = getDihedEnergy(atom_m);
            Ecomponents[2] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Inversion");
            }
            E = getInversionEnergy(atom_m);
            Ecomponents[3] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("VdW");
            }
            E = getVdWEnergy(atom_m);
            Ecomponents[4] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("HBond_numerical");
            }
            E = getHydBondEnergy(atom_m);
            Ecomponents[5] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            // Restoring here lets NumericGradients probe one perturbed atom without changing
            // cached bond data for later calls.
            for (i = 0; i < tmpBond.length; i++) {
                int jatyoh = 3;
                int bi = BList[atom_m][i];
                for (int j = 0; j < jatyoh + 1; j++) {
                    AllBonds[bi][j] = tmpBond[i][j];

                }
                for (int j = 0; j < jatyoh; j++) {
                    AllNormalizedBonds[bi][j] = tmpBondNorm[i][j];
                }
            }
            return Ecomponents;
        }

        /**
         * Energy without gradients; Deriv keeps its previous content.
         */
        public double getEnergy() {
            return getEnergy(false);
        }

        public double getEnergy(boolean calcDeriv) {
            double E = 0;
            double[] Ecomponents = getEnergyComponents(calcDeriv);
            int l = Ecomponents.length;
            for (int i = 0; i < l; i++) {
                E += Ecomponents[i];
            }
            if (dodebug) {
                debug.println("Dreiding energy: " + E);
            }
            return E;
        }

        /**
         * Full evaluation. Every bond vector is refreshed first because all terms read the cache;
         * gradients are zeroed before the terms add to them. A zero-length bond divides by zero in
         * the normalisation.
         */
        public double[] getEnergyComponents(boolean calcDeriv) {

            if (dodebug) {
                debug.incLevel("Calculating bond vectors");
            }

            for (int i = 0; i < bAtom1.length; i++) {

                getBondLength(bAtom1[i], bAtom2[i], AllBonds[i]);

                for (int j = 0; j < 3; j++) {
                    AllNormalizedBonds[i][j] = AllBonds[i][j] / AllBonds[i][3];
                }

                if (dodebug) {

                    debug.println("Precalculated bondvector cooordinates and length for atoms " + bAtom1[i] + " " + bAtom2[i]);
                    debug.printVector(AllBonds[i]);
                    debug.printVector(AllNormalizedBonds[i]);
                    debug.println("bond1,2: " + bAtom1[i] + bAtom2[i]);
                    debug.printHR();

                }
            }
            // Both gradient stores are cleared before any term adds to Deriv, so results never mix
            // with a previous call.
            if (calcDeriv) {
                double[][] globalDerivScratch_ = mol.getLocalDerivateScratch();

                for (int i = 0; i < globalDerivScratch_.length; i++) {
                    for (int j = 0; j < globalDerivScratch_[i].length; j++) {
                        globalDerivScratch_[i][j] = 0;
                    }
                }

                for (int i = 0; i < Deriv.length; i++) {
                    for (int j = 0; j < Deriv[i].length; j++) {
                        Deriv[i][j] = 0.0;
                    }
                }
            }

            if (dodebug) {
                debug.println(" Total molecular Energy calculation from:");
            }
            double[] Ecomponents = new double[6];
            double E = 0.0;

            if (dodebug) {
                debug.incLevel("Bond");
            }

            E = getBondEnergy(calcDeriv);
            Ecomponents[0] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }


            if (dodebug) {
                debug.incLevel("Angle");
            }

            E = getAngleEnergy(calcDeriv);
            Ecomponents[1] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Dihedral for all atoms");
            }

            E = getDihedEnergy(calcDeriv);
            Ecomponents[2] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Inversion");
            }
            E = getInversionEnergy(calcDeriv);
            Ecomponents[3] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("VdW");
            }
            E = getVdWEnergy(calcDeriv);
            Ecomponents[4] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("HBond");

            }

            E = getHydBondEnergy(calcDeriv);
            Ecomponents[5] = E;
            if (dodebug) {
                debug.decLevel();
                debug.println("dE = " + E);
            }

            if (dodebug) {
                debug.incLevel("Actual analitical derivatives");
                for (int i = 0; i < Deriv.length; i++) {
                    for (int j = 0; j < Deriv[i].length; j++) {
                        debug.println("" + Deriv[i][j]);
                    }
                }

                debug.decLevel();
                debug.incLevel("Allbonds");
                for (int i = 0; i < bAtom1.length; i++) {
                    debug.printVector(AllBonds[i]);
                    debug.printVector(AllNormalizedBonds[i]);

                }
                debug.decLevel();
            }
            if (dodebug) {
                debug.decLevel();
            }
            return Ecomponents;
        }
    }

    /**
     * Stateless formulas for each term: each takes types and a geometric value and writes the
     * energy, then one or more slopes, into the prec array.
     */
    static public class DreidingEqn {

        /**
         * Equilibrium length from the radius table; C_3 with H__ gives 0.770 + 0.330 - 0.010 =
         * 1.090.
         */
        public static double Bond(int bi, int bj) {
            double rab = (DreidingParms.BondRadius[bi] + DreidingParms.BondRadius[bj])
                    - DreidingParms.bond_delta;
            return rab;
        }

        /**
         * Harmonic bond: k = bond_K * order / 2, scaled by defaultscale when either atom has the
         * default type. E = k * (r - r0)^2 / 2 and dE/dr = k * (r - r0).
         */
        public static void Bond(int bi, int bj, int order, double r, double[] prec) {

            double Ebond = 0.0;
            double dE = 0.0;



            double a = 1.0f;
            int Type_default = DreidingParms.a_default;
            if (bi == Type_default || bj == Type_default) {
                a = DreidingParms.defaultscale;
            }
            double r0k = DreidingParms.BondRadius[bi] + DreidingParms.BondRadius[bj]
                    - DreidingParms.bond_delta;

            double rr = order / 2.;
            double overwind = DreidingParms.bond_K;
            overwind *= rr;
            overwind *= a;

            // Example: order 2 gives k = 700; r0 = 1.53 and r = 1.60 give E = 0.5 * 700 * 0.0049 =
            // 1.715 and dE = 49.
            Ebond = 0.5 * overwind * (r - r0k) * (r - r0k);
            dE = overwind * (r - r0k);

            prec[0] = Ebond;
            prec[1] = dE;
        }




        /**
         * Cosine-harmonic angle term; the slope in prec[1] is with respect to the angle, because
         * dcos/dtheta = -sin.
         */
        public static void AngleCosE(int t, double cos,
                double[] prec) {
            double Ethet = 0.0;
            double dEthet = 0.0;
            double c0k = DreidingParms.CosAngle[t];
            double s = Math.sqrt(1 - cos * cos);


            double a = 1.0f;
            if (t == DreidingParms.a_default) {
                a = DreidingParms.defaultAngleScale;
            }

            double k = DreidingParms.angle_K * a;
            double k2 = 0;

            // A 180-degree reference (cosine -1) uses k * (1 + cos), which has zero slope at the
            // linear geometry.
            if (c0k == -1) {
                Ethet = k * (1 + cos);
                dEthet = -1 * k * s;
            } else {
                // Dividing by sin^2 of the reference angle makes the curvature with respect to the
                // angle equal k at the minimum.
                k2 = k / (1 - c0k * c0k);
                Ethet = 0.5 * k2 * (cos - c0k) * (cos - c0k);
                dEthet = -1 * k2 * (cos - c0k) * s;
            }

            prec[0] = Ethet;
            prec[1] = dEthet;


        }

        /**
         * Harmonic in degrees scaled by 90. At 115 degrees against 109.471 with k = 100: x =
         * 0.0614, E = 0.189 and slope 6.14 per unit x.
         */
        public static void AngleE(int t, double theta,
            double[] prec) {
            double Ethet = 0.0;
            double dEthet = 0.0;
            double theta0k = DreidingParms.Angle[t];
            double a = 1.0f;
            if (t == DreidingParms.a_default) {
                a = DreidingParms.defaultAngleScale;
            }

            double k = DreidingParms.angle_K * a;


            theta = (theta - theta0k) / 90.;
            Ethet = 0.5 * k * theta * theta;
            dEthet = k * theta;


            prec[0] = Ethet;
            prec[1] = dEthet;


        }

        /**
         * True when both types are in {C_R, N_R}.
         */
        public static boolean GetArom(int t1, int t2) {
            if ((t1 == DreidingParms.a_C_R && t2 == DreidingParms.a_C_R)
                    || (t1 == DreidingParms.a_C_R && t2 == DreidingParms.a_N_R)
                    || (t1 == DreidingParms.a_N_R && t2 == DreidingParms.a_C_R)
                    || (t1 == DreidingParms.a_N_R && t2 == DreidingParms.a_N_R)) {
                return true;
            }
            return false;
        }



        /**
         * Picks the torsion barrier V, periodicity N and phase Psi from the Hybr values of the
         * central types t2 and t3 and the bond order o23. E = V / (2 * jl) * (1 - cos(N * (phi -
         * Psi))), and prec[1] is dE/dphi.
         */
        public static void Torsion(int t1, int t2, int t3, int t4, int
                o23, double
                phi, int jl, double[] prec) {
            double EPhi = 0.0;
            double dEPhi = 0.0;
            double V = 0.0;
            int N = 0;
            double Psi = 0.0;

            double h1 = DreidingParms.Hybr[t1];
            double h2 = DreidingParms.Hybr[t2];
            double h3 = DreidingParms.Hybr[t3];
            double h4 = DreidingParms.Hybr[t4];

            boolean oc2 = DreidingParms.Ocol[t2];
            boolean oc3 = DreidingParms.Ocol[t3];

            // Both central atoms have Hybr 3; when both are also Ocol types, the Tors3O3O set is
            // used.
            if (h2 + h3 == 6) {
                if (oc2 && oc3) {
                    V = DreidingParms.Tors3O3OV;
                    N = DreidingParms.Tors3O3ON;
                    Psi = DreidingParms.Tors3O3OPsi_rad;
                } else {
                    V = DreidingParms.Tors33V;
                    N = DreidingParms.Tors33N;
                    Psi = DreidingParms.Tors33Psi_rad;
                }
            }
            // One central atom has Hybr 3 and the other Hybr 2. An end atom with Hybr 2 bonded to
            // the Hybr 2 centre selects Tors23, unless the Hybr 3 centre is an Ocol type;
            // otherwise Tors332 applies.
            if (h2 + h3 == 5) {
                if ((h1 == 2 && h2 == 2) || (h4 == 2 && h3 == 2)) {
                    V = DreidingParms.Tors23V;
                    N = DreidingParms.Tors23N;
                    Psi = DreidingParms.Tors23Psi_rad;
                    if ((oc2 && h2 == 3 && !oc3) || (oc3 && h3 == 3 && !oc2)) {
                        V = DreidingParms.Tors3O2V;
                        N = DreidingParms.Tors3O2N;
                        Psi = DreidingParms.Tors3O2Psi_rad;
                    }
                } else {
                    V = DreidingParms.Tors332V;
                    N = DreidingParms.Tors332N;
                    Psi = DreidingParms.Tors332Psi_rad;
                }
            }

            // Between two Hybr 2 centres the bond order decides: 4 takes Tors22, 3 takes Tors22res
            // and 2 takes Tors22sinAr; any other order leaves V at 0, so the term vanishes.
            if (h2 == 2 && h3 == 2) {
                switch (o23) {
                    case 4:
                        V = DreidingParms.Tors22V;
                        N = DreidingParms.Tors22N;
                        Psi = DreidingParms.Tors22Psi_rad;
                        break;
                    case 3:
                        V = DreidingParms.Tors22resV;
                        N = DreidingParms.Tors22resN;
                        Psi = DreidingParms.Tors22resPsi_rad;
                        break;
                    case 2:

                        GetArom(t1, t2);
                        boolean arom = true;
                        if (arom) {

                            V = DreidingParms.Tors22sinArV;
                            N = DreidingParms.Tors22sinArN;
                            Psi = DreidingParms.Tors22sinArPsi_rad;
                        } else {
                            V = DreidingParms.Tors22sinV;
                            N = DreidingParms.Tors22sinN;
                            Psi = DreidingParms.Tors22sinPsi_rad;
                        }
                        break;
                }
            }
            // A default-type centre overrides the choice with the Tors3O3O barrier and
            // periodicity, scaled by defaultscale.
            int default_type = DreidingParms.a_default;
            double a = 1.0f;
            if (t2 == default_type || t3 == default_type) {
                a = DreidingParms.defaultscale;
                V = DreidingParms.Tors3O3OV;
                N = DreidingParms.Tors3O3ON;
                Psi = DreidingParms.Tors3O3OPsi;
            }
            V *= a;


            // Ethane example: V = 2, N = 3, Psi = pi and jl = 9. Staggered phi = 60 degrees gives
            // cos(-2pi) = 1 and zero energy. Eclipsed phi = 0 gives 2/9 per torsion, 2 over all
            // nine.
            EPhi = 0.5 * V / jl * (1 - Math.cos(N * (phi - Psi)));
            dEPhi = 0.5 * V / jl * N * Math.sin(N * (phi - Psi));


            prec[0] = EPhi;
            prec[1] = dEPhi;



        }


        /**
         * psi arrives as the signed inv_sin and nt2 as inv_cos from getInversionAngle. C_31
         * centres are harmonic about invCcosPsi0; all other types use K * (1 - psi), which is zero
         * when psi is 1.
         */
        public static void Inversion(int t, double psi, double nt2, double[] prec) {


            double EPhi = 0.0;
            double dEPhi = 0.0;
            double K = 0.0;
            double C = 0.0;

            if (t == DreidingParms.a_C_31) {
                C = DreidingParms.invC;
                psi -= DreidingParms.invCcosPsi0;

                EPhi = 0.5 * C * (psi) * (psi);
                dEPhi = -1 * C * (psi) * nt2;

            } else {
                K = DreidingParms.invK;
                EPhi = K * (1 - psi);
                dEPhi = K * nt2;
            }

            prec[0] = EPhi;
            prec[1] = dEPhi;

        }

        /**
         * x raised to |a| by repeated multiplication, inverted when a <= 0: intPow(2, -3) = 0.125
         * and intPow(x, 0) = 1.
         */
        static public double intPow(double x, int a) {
            double pow = 1;
            int n = Math.abs(a);
            for (int i = 0; i < n; i++) {
                pow *= x;
            }
            if (a > 0) {
                return pow;
            }

            return 1 / pow;
        }


        /**
         * 12-6 form with the minimum -D0 at r = R0; prec[1] is dE/dr.
         */
        public static void vDW(int i, int j, double r, double[] prec) {
            double EvdW = 0.0;
            double dEvdW = 0.0;

            double D0ij = 0;
            double R0ij = 0;

            // Mixed pairs use the geometric mean of D0 and the arithmetic mean of R0: C_3 with H__
            // gives D0 about 0.0380 and R0 about 3.547.
            if (i == j) {
                D0ij = DreidingParms.vdWD0[i];
                R0ij = DreidingParms.vdWR0[i];
            } else {
                D0ij = Math.sqrt(DreidingParms.vdWD0[i] * DreidingParms.vdWD0[j]);
                R0ij = (DreidingParms.vdWR0[i] + DreidingParms.vdWR0[j]) / 2.;
            }

            EvdW = D0ij * (intPow(r / R0ij, -12) - 2 * intPow(r / R0ij, -6));
            // 12 * R0^6 / r^7 - 12 * R0^12 / r^13 is the r-slope of the two powers; it is zero at
            // r = R0.
            dEvdW = D0ij * (2 * (6 * intPow(R0ij, 6) / intPow(r, 7)) - 12 * intPow(R0ij, 12) / intPow(r, 13));

            prec[0] = EvdW;
            prec[1] = dEvdW;


        }



        /**
         * Receives the donor-acceptor distance and the donor-H-acceptor cosine and writes three
         * slots, so prec needs at least three entries.
         */
        public static void Hbond(double r, double cos, double[] prec) {

            double Eint = 0;
            double dEint = 0;
            double dEint_c = 0;

            double Dhb = DreidingParms.HydDhb;
            double Rhb = DreidingParms.HydRhb;

            double s = Math.sqrt(1 - cos * cos);

            prec[0] = Eint;
            prec[1] = dEint;
            prec[2] = dEint_c;
        }
    }

    /**
     * Atom-type indices and per-type parameter tables. Each array is indexed by the a_ constants,
     * so a new type needs an entry in every table at the same position.
     */
    static public class DreidingParms {

        /**
         * Row bound of PrintParams.
         */
        static public int MaxAtomType = 57;

        static public int a_H__ = 0;
        static public int a_H_HB = 1;
        static public int a_H__b = 2;

        static public int a_B_3 = 3;

        static public int a_B_2 = 4;

        static public int a_C_3 = 5;

        static public int a_C_R = 6;

        static public int a_C_2 = 7;

        static public int a_C_1 = 8;

        static public int a_N_3 = 9;

        static public int a_N_R = 10;

        static public int a_N_2 = 11;
        static public int a_N_1 = 12;

        static public int a_O_3 = 13;

        static public int a_O_R = 14;

        static public int a_O_2 = 15;

        static public int a_O_1 = 16;

        static public int a_F__ = 17;

        static public int a_Al3 = 18;
        static public int a_Si3 = 19;
        static public int a_P_3 = 20;

        static public int a_S_3 = 21;

        static public int a_Cl_ = 22;

        static public int a_Ga3 = 23;

        static public int a_Ge3 = 24;

        static public int a_As3 = 25;

        static public int a_Se3 = 26;

        static public int a_Br_ = 27;
        static public int a_In3 = 28;

        static public int a_Sn3 = 29;

        static public int a_Sb3 = 30;

        static public int a_Te3 = 31;

        static public int a_I__ = 32;

        static public int a_Na_ = 33;

        static public int a_Ca_ = 34;

        static public int a_Fe_ = 35;

        static public int a_Zn_ = 36;



        static public int a_C_R1 = 37;

        static public int a_C_34 = 38;
        static public int a_C_33 = 39;
        static public int a_C_32 = 40;
        static public int a_C_31 = 41;
        static public int a_Li__ = 42;
        static public int a_default = 43;
        static public int a_S_non = 44;
        static public int a_Al_non = 45;
        static public int a_Si_non = 46;
        static public int a_Ga_non = 47;
        static public int a_Ge_non = 48;
        static public int a_As_non = 49;
        static public int a_Se_non = 50;
        static public int a_In_non = 51;
        static public int a_Sn_non = 52;
        static public int a_Sb_non = 53;
        static public int a_Te_non = 54;
        static public int a_Fe_non = 55;
        static public int a_Zn_non = 56;
        static public int a_P_non = 57;

        /**
         * Names printed in debug output, indexed like the other tables.
         */
        static public String Type[] = {"H__", "H_HB", "H__b", "B_3", "B_2", "C_3", "C_R", "C_2", "C_1", "N_3", "N_R", "N_2", "N_1", "O_3",
            "O_R", "O_2", "O_1", "F__", "Al3", "Si3", "P_3", "S_3", "Cl_", "Ga3", "Ge3", "As3", "Se3", "Br_", "In3", "Sn3", "Sb3",
            "Te3", "I__", "Na_", "Ca_", "Fe_", "Zn_", "C_R1", "C_34", "C_33", "C_32", "C_31", "Li__", "default",
            "S_non", "a_Al_non", "a_Si_non", "a_Ga_non", "a_Ge_non", "a_As_non", "a_Se_non", "a_In_non", "a_Sn_non", "a_Sb_non", "a_Te_non", "a_Fe_non", "a_Zn_non", "a_P_non"};

        /**
         * Hybridization code per type, read as 1, 2 or 3 by Torsion and as 2 by OneCenterAngle.
         */
        static public int[] Hybr = {1, 1, 1, 3, 2, 3, 2, 2, 1, 3, 2, 2, 1, 3,
            2, 2, 1, 1, 3, 3, 3, 3, 1, 3, 3, 3, 3, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1, 2, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        /**
         * True for the O, S, Se and Te types in the Type names; Torsion uses it to choose
         * parameter sets.
         */
        static public boolean Ocol[] = {false, false, false, false, false, false, false, false, false, false, false, false, false, true,
            true, true, true, false, false, false, false, true, false, false, false, false, true, false, false, false, false, true, false,
            false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, true,
            false, false, false, true, false, false, false};




        /**
         * Bond radii per type; a bond's rest length is the sum of both radii minus bond_delta.
         */
        static public double BondRadius[] = {0.330, 0.330, 0.510, 0.880, 0.790, 0.770, 0.700, 0.670, 0.602, 0.702, 0.650, 0.615,
            0.556, 0.660, 0.660, 0.560, 0.528,
            0.611, 1.047, 0.937, 0.890, 1.040, 0.997, 1.21, 1.21, 1.21, 1.21, 1.167, 1.39, 1.373, 1.432, 1.28, 1.36, 1.86, 1.94,
            1.285, 1.330, 0.700, 0.770, 0.770, 0.770, 0.770, 1.100, 1.500, 1.04, 1.047, 0.937, 1.21, 1.21, 1.21, 1.21, 1.39, 1.373, 1.432, 1.28, 1.285, 1.33, 0.890};







        /**
         * Reference-angle cosines used by AngleCosE; the value -1 selects its linear form.
         */
        static public double CosAngle[] = {-1, -1, 0, -0.333329702763402, -0.5, -0.333329702763402, -0.5, -0.5, -1, -0.287360519849712,
            -0.5, -0.5, -1, -0.250548973879778, -0.5, -0.5, -1, -1, -0.333329702763402, -0.333329702763402, -0.0575640269595672, -0.0366437087065559, -1,
            -0.333329702763402, -0.333329702763402, -0.0366437087065559, -0.0104717841162455, -1, -0.333329702763402, -0.333329702763402, -0.0279216387235686,
            -5.23596383141964E-003, -1, 0, 0, -1, -0.333329702763402, -0.5, -0.333329702763402, -0.333329702763402, -0.333329702763402,
            -0.333329702763402, -1, -1, -1, -1, -1, - 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        /**
         * Reference angles in degrees used by AngleE.
         */
        static public double Angle[] = {
            180.000000, 180.000000, 90.000000, 109.471000, 120.000000, 109.471000, 120.000000, 120.000000, 180.000000, 106.700000,
            120.000000, 120.000000, 180.000000, 104.510000, 120.000000, 120.000000, 180.000000, 180.000000, 109.471000, 109.471000, 93.300000, 92.1000,
            180.000000, 109.471000, 109.471000, 92.1000, 90.600000, 180.000000, 109.471000, 109.471000, 91.600000, 90.300000, 180.000000, 90, 90, 90,
            109.471000, 120.000000, 109.471000, 109.471000, 109.471000, 109.471000, 180.000000, 180, 180, 180, 180, 180, 180, 180, 180, 180,
            180, 180, 180, 180, 180, 180, 180};


        /**
         * Van der Waals distance and well depth per type, mixed by vDW for unlike pairs.
         */
        static public double vdWR0[] = {3.195, 3.195, 3.195, 4.02, 4.02, 3.8983, 3.8983, 3.8983, 3.8983, 3.6621, 3.6621, 3.6621, 3.6621, 3.4046, 3.4046, 3.4046, 3.4046, 3.472,
            4.39, 4.27, 4.15, 4.03, 3.9503, 4.39, 4.27, 4.15, 4.03, 3.95, 4.59, 4.47, 4.35, 4.23, 4.15, 3.144, 3.472, 4.54, 4.54, 4.23, 4.237, 4.1524,
            4.0677, 3.983, 3.195, 4, 4.03, 4.39, 4.27, 4.39, 4.27, 4.15, 4.03, 4.59, 4.47, 4.35, 4.23, 4.54, 4.54, 4.15};

        static public double vdWD0[] = {0.0152, 0.0001, 0.0152, 0.0950, 0.0950, 0.0951, 0.0951, 0.0951, 0.0951, 0.0774, 0.0774, 0.0774, 0.0774, 0.0957, 0.0957, 0.0957, 0.0957, 0.0725,
            0.3100, 0.3100, 0.3200, 0.344, 0.2833, 0.4000, 0.4000, 0.4100, 0.4300, 0.3700, 0.5500, 0.5500, 0.5500, 0.5700, 0.5100, 0.5000, 0.0500, 0.0550, 0.0550, 0.1356, 0.3016, 0.2500,
            0.1984, 0.1984, 0.0152, 0.0550, 0.344, 0.3100, 0.3100, 0.4000, 0.4000, 0.4100, 0.4300, 0.5500, 0.5500, 0.5500, 0.5700, 0.0550, 0.0550, 0.3200};





        /**
         * Torsion parameter sets: barrier V, periodicity N, and phase in degrees and radians;
         * Torsion reads the radian phase except in the default-type case.
         */
        static public double Tors33V = 2.000;
        static public int Tors33N = 3;
        static public double Tors33Psi = 180.000, Tors33Psi_rad = Math.PI;
        static public double Tors23V = 1.000;
        static public int Tors23N = 6;
        static public double Tors23Psi = 0, Tors23Psi_rad = 0;

        static public double Tors22V = 45.000;
        static public int Tors22N = 2;
        static public double Tors22Psi = 180.000, Tors22Psi_rad = Math.PI;

        static public double Tors22resV = 25.000;
        static public int Tors22resN = 2;
        static public double Tors22resPsi = 180.000, Tors22resPsi_rad = Math.PI;

        static public double Tors22sinV = 5.000;
        static public int Tors22sinN = 2;
        static public double Tors22sinPsi = 180.000, Tors22sinPsi_rad = Math.PI;

        static public double Tors22sinArV = 10.000;
        static public int Tors22sinArN = 2;
        static public double Tors22sinArPsi = 180.000, Tors22sinArPsi_rad = Math.PI;
        static public double Tors11V = 0.000;
        static public int Tors11N = 0;
        static public double Tors11Psi = 0, Tors11Psi_rad = 0;

        static public double Tors3O3OV = 2.000;
        static public int Tors3O3ON = 2;
        static public double Tors3O3OPsi = 90.000, Tors3O3OPsi_rad = 1.5707963267948966;

        static public double Tors3O2V = 2.000;
        static public int Tors3O2N = 2;
        static public double Tors3O2Psi = 180.000, Tors3O2Psi_rad = Math.PI;

        static public double Tors332V = 1.000;
        static public int Tors332N = 3;
        static public double Tors332Psi = 180.000, Tors332Psi_rad = Math.PI;











        /**
         * Scales bond force constants and torsion barriers when a default type is involved;
         * defaultAngleScale does the same for angles.
         */
        static public double defaultscale = .3;
        static public double defaultAngleScale = .5;




        /**
         * bond_delta shortens every rest length; bond_K is the force constant for bond order 2,
         * scaled by order / 2.
         */
        static public double bond_delta = .010;
        static public double bond_K = 70. * 10;
        static public double bond_D = 70.;

        /**
         * Angle force constant used by AngleE and AngleCosE.
         */
        static public double angle_K = 10 * 10;


        /**
         * Inversion constant for all types other than C_31.
         */
        static public double invK = 40.;
        static public double invPsi0 = 0;

        /**
         * Curvature and reference value of the C_31 inversion term.
         */
        static public double invC = 59.9935;
        static public double invCPsi0 = 54.74;
        static public double invCcosPsi0 = .5772877;


        /**
         * Read by Hbond.
         */
        static public double HydDhb = 9.5;
        static public double HydRhb = 2.75;

        /**
         * Counts the neighbours whose atomic number equals num.
         */
        static public int NeighAt(int[] NeighList, int[] Anum, int num) {
            int nNeigh = 0;
            for (int i : NeighList) {
                if (Anum[i] == num) {
                    nNeigh++;
                }
            }
            return nNeigh;
        }

        /**
         * Takes one atom's per-neighbour bond orders and returns the hybridization code that
         * GetType tests. Two entries of 4 give 1. Otherwise the first entry equal to 6, 4 or 3
         * decides (1, 2 or 4), so {3, 4} gives 4 while {4, 3} gives 2. An empty list gives 3.
         */
        static public int GetHybr(int[] comission) {

            if (comission.length == 2 && comission[0] == 4 && comission[1] == 4) {
                return 1;
            }

            int Default = 3;

            for (int i : comission) {
                if (i == 6) {
                    return 1;
                }
                if (i == 4) {
                    return 2;
                }
                if (i == 3) {
                    return 4;
                }
            }
            return Default;
        }

        /**
         * Returns Type2 when neigh reaches limit; with limit 5, silicon with four neighbours is
         * Si3 and with five is Si_non.
         */
        static public int setAtTyp(int Type1, int Type2, int neigh, int limit) {

            int a = Type1;
            if (neigh >= limit) {
                a = Type2;
            }
            return a;
        }

        /**
         * Chooses a type from the atomic number, the neighbour count and the bond orders; any
         * atomic number without a case keeps a_default.
         */
        static public int GetType(int[] Atom, int[][] cTab, int[][] BList, int i) {
            int Anum = Atom[i];
            int[] comission = cTab[i];
            int[] order = BList[i];

            int Type = a_default;
            int n;

            switch (Anum) {
                // Hydrogen is H__b with exactly two boron neighbours and H_HB with exactly one N,
                // O, F, S or Cl neighbour; later matches overwrite earlier ones.
                case 1:

                    Type = a_H__;

                    n = NeighAt(comission, Atom, 5);
                    if (n == 2) {
                        Type = a_H__b;
                    }


                    n = NeighAt(comission, Atom, 7);
                    if (n == 1) {
                        Type = a_H_HB;
                    }
                    n = NeighAt(comission, Atom, 8);
                    if (n == 1) {
                        Type = a_H_HB;
                    }
                    n = NeighAt(comission, Atom, 9);
                    if (n == 1) {
                        Type = a_H_HB;
                    }
                    n = NeighAt(comission, Atom, 16);
                    if (n == 1) {
                        Type = a_H_HB;
                    }
                    n = NeighAt(comission, Atom, 17);
                    if (n == 1) {
                        Type = a_H_HB;
                    }

                    break;

                case 3:
                    Type = a_Li__;
                    break;

                case 5:

                    if (GetHybr(order) == 3) {
                        Type = a_B_3;
                    }
                    if (GetHybr(order) == 2) {
                        Type = a_B_2;
                    }
                    if (GetHybr(order) == 4) {
                        Type = a_B_2;
                    }
                    break;

                case 6:

                    // Carbon with code 3 is typed by its neighbour count from 4 down to 0; five or
                    // more neighbours leave it at a_default. Code 4 gives C_R, or C_R1 with two
                    // neighbours.
                    if (GetHybr(order) == 3) {
                        if (comission.length == 4) {
                            Type = a_C_3;
                        }
                        if (comission.length == 3) {
                            Type = a_C_31;
                        }
                        if (comission.length == 2) {
                            Type = a_C_32;
                        }
                        if (comission.length == 1) {
                            Type = a_C_33;
                        }
                        if (comission.length == 0) {
                            Type = a_C_34;
                        }
                    }
                    if (GetHybr(order) == 2) {
                        Type = a_C_2;
                    }
                    if (GetHybr(order) == 4) {
                        Type = a_C_R;
                        if (comission.length == 2) {
                            Type = a_C_R1;
                        }
                    }
                    if (GetHybr(order) == 1) {
                        Type = a_C_1;
                    }

                    break;

                case 7:
                    // Nitrogen with code 3 becomes N_2 when any neighbour's own bond orders give
                    // code 2 or 4; oxygen below follows the same rule.
                    if (GetHybr(order) == 3) {
                        Type = a_N_3;
                        for (int ci = 0; ci < comission.length; ci++) {
                            if (GetHybr(BList[comission[ci]]) == 2) {
                                Type = a_N_2;
                            }
                            if (GetHybr(BList[comission[ci]]) == 4) {
                                Type = a_N_2;
                            }
                        }
                    }
                    if (GetHybr(order) == 2) {
                        Type = a_N_2;
                    }
                    if (GetHybr(order) == 4) {
                        Type = a_N_R;
                    }
                    if (GetHybr(order) == 1) {
                        Type = a_N_1;
                    }
                    break;


                case 8:

                    if (GetHybr(order) == 3) {
                        Type = a_O_3;
                        for (int ci = 0; ci < comission.length; ci++) {
                            if (GetHybr(BList[comission[ci]]) == 2) {
                                Type = a_O_2;
                            }
                            if (GetHybr(BList[comission[ci]]) == 4) {
                                Type = a_O_2;
                            }
                        }
                    }
                    if (GetHybr(order) == 2) {
                        Type = a_O_2;
                    }
                    if (GetHybr(order) == 4) {
                        Type = a_O_R;
                    }
                    if (GetHybr(order) == 1) {
                        Type = a_O_1;
                    }
                    break;

                case 9:

                    Type = a_F__;
                    break;

                case 11:

                    Type = a_Na_;
                    break;

                case 13:

                    Type = setAtTyp(a_Al3, a_Al_non, comission.length, 5);
                    break;

                case 14:

                    Type = setAtTyp(a_Si3, a_Si_non, comission.length, 5);
                    break;

                case 15:

                    Type = setAtTyp(a_P_3, a_P_non, comission.length, 5);
                    break;

                case 16:

                    Type = setAtTyp(a_S_3, a_S_non, comission.length, 5);
                    break;

                case 17:

                    Type = a_Cl_;
                    break;

                case 20:
                    Type = a_Ca_;
                    break;

                case 26:

                    Type = setAtTyp(a_Fe_, a_Fe_non, comission.length, 5);
                    break;

                case 30:

                    Type = setAtTyp(a_Zn_, a_Zn_non, comission.length, 5);
                    break;

                case 31:

                    Type = setAtTyp(a_Ga3, a_Ga_non, comission.length, 5);
                    break;

                case 32:
                    Type = setAtTyp(a_Ge3, a_Ge_non, comission.length, 5);
                    break;

                case 33:

                    Type = setAtTyp(a_As3, a_As_non, comission.length, 5);
                    break;

                case 34:

                    Type = setAtTyp(a_Se3, a_Se_non, comission.length, 5);
                    break;

                case 35:

                    Type = a_Br_;
                    break;

                case 49:

                    Type = setAtTyp(a_In3, a_In_non, comission.length, 5);
                    break;

                case 50:

                    Type = setAtTyp(a_Sn3, a_Sn_non, comission.length, 5);
                    break;

                case 51:

                    Type = setAtTyp(a_Sb3, a_Sb_non, comission.length, 5);
                    break;

                case 52:

                    Type = setAtTyp(a_Te3, a_Te_non, comission.length, 5);
                    break;

                case 53:

                    Type = a_I__;
                    break;

                default:
                    break;
            }
            return Type;
        }



        /**
         * One GetType call per atom; the result is indexed like Atom.
         */
        static public int[] GetTypes(int[] Atom, int[][] cTab, int[][] BList) {
            int nAtom = Atom.length;
            int[] T = new int[nAtom];

            for (int i = 0; i < nAtom; i++) {
                T[i] = GetType(Atom, cTab, BList, i);
            }

            return T;
        }

        /**
         * Prints rows 0 to MaxAtomType - 1 of the main tables, padding each cell so the columns
         * line up.
         */
        static public void PrintParams() {
            DecimalFormat aa = new DecimalFormat("000.000");
            DecimalFormat ab = new DecimalFormat("0.000");

            System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|");
            System.out.println("------------------------------------------------");

            for (int ri = 0; ri < MaxAtomType; ri++) {
                System.out.println(clip0("" + aa.format((double) ri)) + "|" + Type[ri] + (Type[ri].length() == 3 ? " |" : "|") + clip0("" + ab.format(BondRadius[ri])) + (clip0("" + ab.format(BondRadius[ri])).length() == 5 ? " |" : "|")
                        + clip0("" + ab.format(Angle[ri])) + (clip0("" + ab.format(Angle[ri])).length() == 6 ? " |" : "|") + clip0("" + ab.format(vdWR0[ri])) + (clip0("" + ab.format(vdWR0[ri])).length() == 6 ? " |" : "|")
                        + clip0("" + ab.format(vdWD0[ri])) + "| ");
            }
        }

        // blanks leading zeros (except before the decimal point) and trailing fraction zeros
        static public String clip0(String s) {

            // Leading pass: '0' characters are blanked until a non-zero character, except a zero
            // just before the point, so "002.000" starts as "  2.000" and "0.330" keeps its
            // leading zero.
            if (s.length() > 0) {
                char[] c = s.toCharArray();
                boolean dm = true;
                int i = 0;
                while (dm) {
                    if (i >= c.length) {
                        dm = false;
                    } else if (c[i] == '0') {
                        if (i < c.length - 1 && c[i + 1] != '.') {
                            c[i] = ' ';
                        }
                    } else {
                        dm = false;
                    }
                    i++;
                }

                boolean dm2 = false;
                for (int j = 0; j < c.length && !dm2; j++) {
                    dm2 |= (c[j] == '.');
                }

                // Trailing pass, run only when there is a point: trailing zeros are blanked, and a
                // bare point is blanked too, so "  2.000" becomes "  2" followed by spaces and
                // "0.330" becomes "0.33 ".
                if (dm2) {
                    dm = true;
                    i = c.length - 1;
                    while (dm) {
                        if (i <= 0) {
                            dm = false;
                        } else if (c[i] == '0') {

                            c[i] = ' ';
                        } else {

                            if (c[i] == '.') {
                                c[i] = ' ';
                            }
                            dm = false;

                        }
                        i--;
                    }
                }

                return String.valueOf(c);
            }

            return s;
        }
    }
}
