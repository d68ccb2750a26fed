package beldetia.marvin.modules;

import beldetia.marvin.util.painter.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Atom label part for the atom number display option: the atom's number in the molecule,
 * counted from 1.
 */
public class AtomIndexLabeller extends AtomLabelProp {
    private MoleculeGraph graph;

    public void setMol(MoleculeGraph graph) {
        this.graph = graph;
    }

    public void appendLabel(StringBuffer str, MolAtom atom, int visibility_flags) {
        // indexOf counts from 0 and the label counts from 1. The trailing comma separates label
        // parts.
        str.append(graph.indexOf(atom) + 1);
        str.append(',');
    }
}
