/*
 * Fills scalar grids by hand and runs MarchingCubes on them with simplification off. The resulting
 * SurfaceComponent is checked through Meshes: every piece of surface must be closed with
 * consistent winding, and the wavy field must enclose a positive volume. A lone peak must give
 * exactly six vertices.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.Meshes;
import beldetia.marvin.space.SurfaceComponent;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarchingCubesTest {

    @Test
    void surfaceOfAWavyFieldIsClosedAndWoundOutwards() throws Exception {
        new GeomCalc(); // sets up the vector pools, as the scene must once
        // Waves of random direction give cubes of most of the 256 corner patterns, the ambiguous
        // ones included; the grid's border is outside, so every piece of surface closes.
        Random random = new Random(5);
        // Each wave has a random direction in w[0..2] and a phase in w[3], and a grid value is the
        // sum of cos(direction·position + phase) over all six waves.
        double[][] waves = new double[6][4];
        for (double[] w : waves) {
            for (int i = 0; i < 3; i++)
                w[i] = random.nextGaussian();
            w[3] = 2 * Math.PI * random.nextDouble();
        }
        int n = 30;
        float threshold = 0.3f;
        Grid grid = new Grid(n, n, n);
        for (int z = 0; z < n; z++)
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) {
                    double v = 0;
                    for (double[] w : waves)
                        v += Math.cos(w[0] * x + w[1] * y + w[2] * z + w[3]);
                    // Border values are 0, below the 0.3 threshold, so every cube on the border
                    // has outside corners.
                    boolean border = x == 0 || y == 0 || z == 0 || x == n - 1 || y == n - 1 || z == n - 1;
                    grid.set(x, y, z, border ? 0 : (float) v);
                }
        Set<Integer> patterns = new HashSet<>();
        // Corners 0 to 3 go round the bottom face and 4 to 7 round the top face. Bit c is set when
        // corner c is below the threshold; for example, only corner 0 below gives index 1.
        int[][] corner = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
        for (int z = 0; z < n - 1; z++)
            for (int y = 0; y < n - 1; y++)
                for (int x = 0; x < n - 1; x++) {
                    int index = 0;
                    for (int c = 0; c < 8; c++)
                        if (grid.get(x + corner[c][0], y + corner[c][1], z + corner[c][2]) < threshold)
                            index |= 1 << c;
                    patterns.add(index);
                }
        // If the field reached only a few patterns, a closed mesh would prove little, so the test
        // first requires this variety.
        assertTrue(patterns.size() > 180, "patterns: " + patterns.size());

        MarchingCubes mc = new MarchingCubes(grid, threshold);
        mc.setSimplification(false);
        SurfaceComponent surface = mc.generate();

        Meshes.assertClosed(surface);
        // Closure only shows that the winding is consistent; the positive sign shows that it faces
        // outward.
        assertTrue(Meshes.areaAndVolume(surface)[1] > 0);
    }

    @Test
    void aSinglePointAboveTheThresholdGivesASmallClosedSurface() throws Exception {
        new GeomCalc();
        Grid grid = new Grid(5, 5, 5);
        // Only the centre is 1 and everything else is 0, so with a threshold of 0.5 the surface
        // crosses just the six edges from the centre to its axis neighbours, giving one shared
        // vertex per edge.
        grid.set(2, 2, 2, 1);
        MarchingCubes mc = new MarchingCubes(grid, 0.5f);
        mc.setSimplification(false);
        SurfaceComponent surface = mc.generate();
        Meshes.assertClosed(surface);
        assertEquals(6, surface.getVertexCount());
    }
}
