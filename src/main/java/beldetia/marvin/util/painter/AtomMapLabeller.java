package beldetia.marvin.util.painter;

import beldetia.struc.MolAtom;

class AtomMapLabeller extends AtomLabelProp {
    public AtomMapLabeller() {
    }

    /**
     * Hidden when the map number is already part of the query label, so it is not printed twice.
     */
    public boolean isVisible(MolAtom atom) {
        return ((atom.getAtomMap() != 0) && !isInQueryLabel(atom)) ||
               (atom.getReactionStereo() != 0);
    }

    public void appendLabel(StringBuffer str, MolAtom atom, int visibility_flags) {
        int atom_map = atom.getAtomMap();
        if ((atom_map != 0) && !isInQueryLabel(atom)) {
            str.append(atom_map);
            str.append(",");
        }
        int rs = atom.getReactionStereo();
        if (rs != 0) {
            // Reaction stereo 1 prints "Inv", any other nonzero value prints "Ret".
            str.append((rs == 1) ? "Inv" : "Ret");
            str.append(",");
        }
    }

    //returns true if the query label contains ':' and its last but one
    //character is a digit (the map number is already part of it)
    private boolean isInQueryLabel(MolAtom atom) {
        String label = atom.getQueryLabel();
        // Only checks that some ':' exists and the next-to-last character is a digit, so "A:12"
        // matches.
        if ((label != null) && (label.length() >= 2) &&
            Character.isDigit(label.charAt(label.length() - 2)) &&
            (label.lastIndexOf(':') != -1)) {
            return true;
        }
        return false;
    }
}
