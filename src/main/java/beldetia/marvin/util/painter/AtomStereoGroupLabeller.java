/*
 * Appends an atom's stereo group tag: type 2 gives "or" plus the group number, type 3 gives "and"
 * plus the number, and any other nonzero type gives "abs", each followed by a comma.
 */
package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;

class AtomStereoGroupLabeller extends AtomLabelProp {
    public AtomStereoGroupLabeller() {
    }

    public boolean isVisible(MolAtom atom) {
        return atom.getStereoGroupType() != 0;
    }

    public void appendLabel(StringBuffer str, MolAtom atom, int visibility_flags) {
        int stereo_group_type = atom.getStereoGroupType();
        if (stereo_group_type != 0) {
            String text = (stereo_group_type == 2) ?
                ("or" + atom.getStereoGroupNumber()) :
                ((stereo_group_type == 3) ?
                    ("and" + atom.getStereoGroupNumber()) : "abs");
            str.append(text);
            str.append(',');
        }
    }
}
