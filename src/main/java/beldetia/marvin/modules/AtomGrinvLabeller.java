package beldetia.marvin.modules;

import beldetia.marvin.util.painter.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Atom label part for the graph invariant display option: the atom's graph invariant
 * (equal numbers for topologically equivalent atoms).
 */
public class AtomGrinvLabeller extends AtomLabelProp {
    private MoleculeGraph graph;
    private int[] grinv;

    public void setMol(MoleculeGraph graph) {
        this.graph = graph;
        // Invariants are computed once here. setMol must come before appendLabel, and be called
        // again after the graph's atoms change.
        grinv = new int[graph.getAtomCount()];
        graph.getGrinv(grinv);
    }

    public void appendLabel(StringBuffer str, MolAtom atom, int visibility_flags) {
        str.append(grinv[graph.indexOf(atom)]);
        str.append(',');
    }
}
