/*
 * Tests the minimisers in Optimization on analytic functions, a coupled quadratic bowl and
 * Rosenbrock's valley, and compares the force-field gradient of Opt3D.MMOptimization with central
 * finite differences. It also checks quickSort through its Sortable callbacks, and checks that a
 * RICTStep moves only atom 0 onto a target position. Through FunctionOptimization, the optimiser
 * works on shared scratch arrays: it writes the variables into x, GetFunction evaluates there and
 * fills g when bit 1 is set, and GetXFunction tests points along a search direction.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class OptimizationTest {

    /** A bowl with a coupled minimum at (1, -2, 3): f = sum (x-c)^2 + (x0-1)(x1+2). */
    static class Bowl implements FunctionOptimization {
        final double[] x = new double[3];
        final double[] g = new double[3];
        final double[] c = {1, -2, 3};

        double value(double[] p) {
            double f = (p[0] - c[0]) * (p[1] - c[1]);
            for (int i = 0; i < 3; i++) {
                f += (p[i] - c[i]) * (p[i] - c[i]);
            }
            return f;
        }

        public double GetFunction(BitSet trigger) {
            // The gradient is filled only when bit 1 is set; the cross term adds (x1 - c1) to the
            // slope in x0, and (x0 - c0) to the slope in x1.
            if (trigger.get(1)) {
                for (int i = 0; i < 3; i++) {
                    g[i] = 2 * (x[i] - c[i]);
                }
                g[0] += x[1] - c[1];
                g[1] += x[0] - c[0];
            }
            return value(x);
        }

        /**
         * This evaluates at x + alpha·s in a fresh array, leaving x unchanged during the line
         * search.
         */
        public double GetXFunction(double alpha, double[] s) {
            double[] p = new double[3];
            for (int i = 0; i < 3; i++) {
                p[i] = x[i] + alpha * s[i];
            }
            return value(p);
        }

        public double[] getVariablesScratch() { return x; }
        public double[] getGradientsScratch() { return g; }
        public Clean3D.debugPrintout getDebug() { return null; }
    }

    @Test
    void gradOptFindsTheMinimum() {
        Bowl bowl = new Bowl();
        // x starts at zero, where f = 1 + 4 + 9 + (-1)(2) = 12; the returned energy and x must
        // then reach 0 and c.
        double e = new Optimization(bowl).GradOpt(48, 1e-6);
        assertEquals(0, e, 1e-9);
        assertArrayEquals(bowl.c, bowl.x, 1e-5);
    }

    @Test
    void frprminMinimisesWithAndWithoutDerivatives() {
        for (boolean derivatives : new boolean[] {true, false}) {
            // Rosenbrock's valley, minimum at (1, 1)
            Optimization o = new Optimization() {
                double f(double[] p) {
                    return 100 * Math.pow(p[1] - p[0] * p[0], 2) + Math.pow(1 - p[0], 2);
                }

                double[] df(double[] p) {
                    return new double[] {-400 * p[0] * (p[1] - p[0] * p[0]) - 2 * (1 - p[0]),
                        200 * (p[1] - p[0] * p[0])};
                }
            };
            // Both passes use the same start, tolerance and iteration limit, with only the
            // derivative flag changed.
            o.Use_Derivatives = derivatives;
            o.ITMAX_frprmin = 1000;
            // The start (-1.2, 1) gives f = 19.36 + 4.84 = 24.2; p is overwritten with the minimum
            // found.
            double[] p = {-1.2, 1};
            // This one-element array receives the iteration count.
            int[] iter = new int[1];
            double f = o.frprmin(p, 1e-12, iter, System.currentTimeMillis());
            assertEquals(0, f, 1e-6);
            assertArrayEquals(new double[] {1, 1}, p, 1e-3);
            assertTrue(iter[0] > 1);
        }
    }

    @Test
    void dreidingGradientIsTheSlopeOfTheEnergy() throws Exception {
        Molecule m = MolImporter.importMol("OC1CCCCC1");
        // clean(3, "") gives the molecule 3D coordinates for the force field.
        m.clean(3, "");
        SelectionMolecule frag = (SelectionMolecule) m.findFrags(SelectionMolecule.class)[0];
        Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(new Clean3D.myMolecule(frag, null),
            new Clean3D.debugPrintout());
        double[] x = mmo.getVariablesScratch();
        double[] scratch = mmo.getGradientsScratch();
        BitSet energy = new BitSet();
        energy.set(0);
        energy.set(3);
        // The energy call and the gradient call use the same term bits; setting bit 1 also asks
        // for the gradient in the scratch array.
        BitSet withGradient = (BitSet) energy.clone();
        withGradient.set(1);
        mmo.GetFunction(withGradient);
        // The gradient is copied because the energy-only calls below run on the same object and
        // could overwrite the scratch array.
        double[] g = scratch.clone();
        for (int i = 0; i < x.length; i++) {
            double x0 = x[i];
            // Each coordinate is moved 1e-5 each way and then restored, so the other derivatives
            // are taken at the unchanged point.
            x[i] = x0 + 1e-5;
            double up = mmo.GetFunction(energy);
            x[i] = x0 - 1e-5;
            double down = mmo.GetFunction(energy);
            x[i] = x0;
            assertEquals((up - down) / 2e-5, g[i], 1e-6, "coordinate " + i);
        }
    }

    @Test
    void quickSortOrdersIndices() {
        final int[] a = new int[200];
        // The fixed seed keeps the data the same on every run, and 200 values drawn from 20 give
        // many duplicates.
        Random r = new Random(7);
        for (int i = 0; i < a.length; i++) {
            a[i] = r.nextInt(20);
        }
        int[] expected = a.clone();
        Arrays.sort(expected);
        // Both bounds are inclusive, and the array is changed only through the swap callback.
        Optimization.quickSort(0, a.length - 1, new Optimization.Sortable() {
            public boolean isGreater(int i, int j) { return a[i] > a[j]; }
            public void swap(int i, int j) { int t = a[i]; a[i] = a[j]; a[j] = t; }
        });
        assertArrayEquals(expected, a);
    }

    @Test
    void rictStepMovesOnlyAtomZeroToTheWishedPlace() {
        final double[] target = {1, 2, 3};
        // There are five atoms: atom 0 at (0.5, 0.5, 0.5), and atoms 1 to 4 at the origin,
        // (3,0,0), (0,3,0) and (0,0,3).
        final double[] x = {0.5, 0.5, 0.5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3};
        final double[] fixed = x.clone();
        final int[][] icd = {{3, 0, 1}, {3, 0, 2}, {3, 0, 3}, {3, 0, 4}, {4, 0, 1, 2}, {16, 1}};
        final double[] v = new double[icd.length];
        // The targets for descriptors 0 to 3 are the distances from the wished position to atoms 1
        // to 4; for example, |(1,2,3) - (3,0,0)| = √17.
        for (int k = 1; k <= 4; k++) {
            double s = 0;
            for (int c = 0; c < 3; c++) {
                s += Math.pow(target[c] - fixed[3 * k + c], 2);
            }
            v[k - 1] = Math.sqrt(s);
        }
        // These are the coordinates of atoms 0, 1 and 2 with atom 0 already at the target, so
        // descriptor 4's goal is its value at the wished position.
        double[] t = {target[0], target[1], target[2], 0, 0, 0, 3, 0, 0};
        v[4] = Optimization.RICTStep.value(icd[4], t, new double[] {1, 1, 1});
        Optimization.RICT rict = new Optimization.RICT() {
            public int getAtomCount() { return 5; }
            public double[] getCartesianCoordinates() { return x; }
            public int getDimensionCount() { return 3; }
            public int getInternalCoordinateCount() { return icd.length; }
            public int[][] getInternalCoordinateDescriptors() { return icd; }
            public double[] getInternalCoordinateValues() { return v; }
            public double[] getMetric() { return new double[] {1, 1, 1}; }
            public void requestStructureWindow() { }
        };
        Optimization.RICTStep step = new Optimization.RICTStep();
        // The step returns 0 and must place atom 0 at the target while leaving atoms 1 to 4
        // exactly as they were.
        assertEquals(0, step.doSingleAtomStep(rict));
        assertArrayEquals(target, Arrays.copyOf(x, 3), 1e-5);
        assertArrayEquals(Arrays.copyOfRange(fixed, 3, 15), Arrays.copyOfRange(x, 3, 15));
        assertTrue(step.laststeps > 0);
    }
}
