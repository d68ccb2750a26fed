package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Depth sorting for painting 3D molecules (MolPainterCommon.zsort). The painter paints its
 * objects from the last to the first, so they are sorted from the nearest (largest screen z) to
 * the farthest. Atoms are at their own depth, bonds and incipient bonds halfway between their
 * atoms; equal depths keep their order.
 */
public class Threedim extends MarvinModule {
    /**
     * @param obj {MoleculeGraph graph, DPoint3[] screen coordinates of its atoms,
     *        Integer count, Object[] objects}; the first count objects (MolAtom, MolBond or
     *        MolAtom[2] incipient bond) are sorted in place
     * @return null
     */
    public Object modfunc(Object obj) {
        Object[] params = (Object[]) obj;
        MoleculeGraph graph = (MoleculeGraph) params[0];
        DPoint3[] coords = (DPoint3[]) params[1];
        int n = ((Integer) params[2]).intValue();
        Object[] objs = (Object[]) params[3];
        // Final so the anonymous comparator can read it.
        final double[] depth = new double[n];
        // A copy of the objects, because objs is overwritten in place while the sorted order is
        // read.
        Object[] sorted = new Object[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            Object o = objs[i];
            if (o instanceof MolAtom) {
                depth[i] = z(graph, coords, (MolAtom) o);
            } else if (o instanceof MolBond) {
                MolBond b = (MolBond) o;
                depth[i] = (z(graph, coords, b.getAtom1()) + z(graph, coords, b.getAtom2())) / 2;
            } else {
                MolAtom[] ab = (MolAtom[]) o;
                depth[i] = (z(graph, coords, ab[0]) + z(graph, coords, ab[1])) / 2;
            }
            order[i] = Integer.valueOf(i);
            sorted[i] = o;
        }
        // Arrays.sort on objects is a stable merge sort, which keeps equal depths in order.
        // Comparing b to a sorts descending: depths 1, 5, 3 become 5, 3, 1.
        Arrays.sort(order, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(depth[((Integer) b).intValue()], depth[((Integer) a).intValue()]);
            }
        });
        for (int i = 0; i < n; i++)
            objs[i] = sorted[order[i].intValue()];
        return null;
    }

    /** Screen z of the atom; an atom outside the graph counts as lying at depth 0. */
    private static double z(MoleculeGraph graph, DPoint3[] coords, MolAtom atom) {
        // coords is indexed by the atom's index in the graph, so it needs an entry for every graph
        // atom.
        int i = graph.indexOf(atom);
        return i >= 0 ? coords[i].z : 0;
    }
}
