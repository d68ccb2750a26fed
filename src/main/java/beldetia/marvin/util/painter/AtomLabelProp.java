/*
 * Base for one atom label part that reports its visibility, receives the molecule, and appends its
 * text.
 */
package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public abstract class AtomLabelProp {
    public boolean isVisible(MolAtom atom) {
        return true;
    }

    public void setMol(MoleculeGraph graph) {
    }

    public abstract void appendLabel(StringBuffer str, MolAtom atom, int visibility_flags);
}
