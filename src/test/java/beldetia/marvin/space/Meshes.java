package beldetia.marvin.space;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reads the mesh of a SurfaceComponent and measures it, for the surface tests. */
public class Meshes {

    /**
     * Reads a private field of SurfaceComponent by name; a renamed field fails with
     * NoSuchFieldException.
     */
    static Object field(SurfaceComponent s, String name) throws Exception {
        Field f = SurfaceComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    /** The vertex indices of the triangles, three per triangle. */
    public static int[] triangles(SurfaceComponent s) throws Exception {
        // The array can be longer than the triangles in use; only 3 · primitiveCount entries
        // count.
        return Arrays.copyOf((int[]) field(s, "primitives"), 3 * (Integer) field(s, "primitiveCount"));
    }

    /** The per-vertex colours, four bytes a vertex; fails unless every vertex has one. */
    public static ByteBuffer colors(SurfaceComponent s) throws Exception {
        assertEquals(false, field(s, "constantColoring"));
        ByteBuffer colors = (ByteBuffer) field(s, "colors");
        // The buffer's position is where filling stopped: four bytes written for every vertex.
        assertEquals(4 * s.getVertexCount(), colors.position());
        return colors;
    }

    public static double[] vertex(SurfaceComponent s, int i) {
        return new double[] {s.getVertexX(i), s.getVertexY(i), s.getVertexZ(i)};
    }

    /**
     * Asserts that each side of each triangle is the side of exactly one other triangle, which
     * runs it the other way round: the mesh is closed and wound the same way everywhere.
     */
    public static void assertClosed(SurfaceComponent s) throws Exception {
        int[] t = triangles(s);
        assertTrue(t.length > 0);
        Map<Long, Integer> sides = new HashMap<>();
        for (int i = 0; i < t.length; i++) {
            // The side from each corner to the next; the third corner wraps back to the first.
            int a = t[i], b = t[i % 3 == 2 ? i - 2 : i + 1];
            // Key: start index in the high 32 bits, end in the low; indices are non-negative, so
            // the low half does not sign-extend. Side 1→2 gives 0x1_00000002.
            sides.merge(((long) a << 32) | b, 1, Integer::sum);
        }
        for (Map.Entry<Long, Integer> e : sides.entrySet()) {
            long k = e.getKey();
            assertEquals(1, e.getValue(), "side used twice");
            // Swapping the halves gives the reverse side, e.g. 0x2_00000001 for 1→2.
            assertEquals(1, sides.get((k << 32) | (k >>> 32)), "side without its reverse");
        }
    }

    /** {area, volume}; the volume is positive when the normals (v2-v1)x(v3-v1) point out. */
    public static double[] areaAndVolume(SurfaceComponent s) throws Exception {
        int[] t = triangles(s);
        double area = 0, volume = 0;
        for (int i = 0; i < t.length; i += 3) {
            double[] a = vertex(s, t[i]), b = vertex(s, t[i + 1]), c = vertex(s, t[i + 2]);
            double[] n = cross(sub(b, a), sub(c, a));
            // Half the length of the cross product is the triangle's area.
            area += Math.sqrt(dot(n, n)) / 2;
            // Signed volume of the tetrahedron with the origin; on a closed mesh the sum is the
            // enclosed volume wherever the origin lies.
            volume += dot(a, cross(b, c)) / 6;
        }
        return new double[] {area, volume};
    }

    /** The vertex normal that MarchingCubes computed. */
    public static double[] normal(SurfaceComponent s, int i) {
        int n = s.getNormal(i);
        double[] v = {GeomCalc.getX(n), GeomCalc.getY(n), GeomCalc.getZ(n)};
        // The normal is a handle into GeomCalc's pool, freed once its coordinates are copied.
        GeomCalc.deleteVector(n);
        return v;
    }

    static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
