package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Applies a chosen atom or bond to the selection: the selected atoms take the element of the
 * atom, the selected bonds the type of the bond.
 */
public class ChangeSelection implements CallbackIface {

    private MolEditor medit = null;

    /**
     * Handles "init" with the editor and "changeSelection" with the piece (a one-atom or
     * one-bond molecule); returns a Boolean telling whether anything changed.
     */
    public Object callback(String func, Object data) {
        if (func.equals("init")) {
            medit = (MolEditor) data;
        } else if (func.equals("changeSelection")) {
            return new Boolean(changeSelection((Molecule) data));
        }
        return null;
    }

    /**
     * Returns false when nothing differs, so an unchanged selection reports no change.
     */
    private boolean changeSelection(Molecule piece) {
        boolean changed = false;
        MoleculeGraph sel = medit.getSelectionMolecule();
        synchronized (medit.getMol().getLock()) {
            if (piece.isAtom()) {
                MolAtom pa = piece.getAtom(0);
                int atno = pa.getAtno();
                // query, charge and map pieces carry no element
                if (atno == 0 || atno == 209 || atno == 210) {
                    return false;
                }
                for (int i = 0; i < sel.getAtomCount(); ++i) {
                    MolAtom a = sel.getAtom(i);
                    // S-group atoms are skipped; only atoms whose element or mass number differs
                    // are changed.
                    if (!(a instanceof SgroupAtom)
                            && (a.getAtno() != atno || a.getMassno() != pa.getMassno())) {
                        // The atom's S-group is ungrouped before its atom is changed.
                        medit.ungroupSgroupOf(a);
                        a.setAtno(atno);
                        a.setMassno(pa.getMassno());
                        a.valenceCheck();
                        changed = true;
                    }
                }
            } else if (piece.isBond()) {
                int flags = piece.getBond(0).getFlags();
                // An arrow piece changes nothing, and arrows in the selection are never turned
                // into bonds.
                if ((flags & MolBond.ARROW) != 0) {
                    return false;
                }
                MolBond[] bonds = sel.getBondArray();
                for (int i = 0; i < bonds.length; ++i) {
                    if (!bonds[i].isArrow() && bonds[i].getFlags() != flags) {
                        medit.ungroupSgroupOf(bonds[i]);
                        // Valence is checked on the atoms of the bond that setBondFlags returns,
                        // not on bonds[i].
                        MolBond b = medit.setBondFlags(bonds[i], flags);
                        b.getAtom1().valenceCheck();
                        b.getAtom2().valenceCheck();
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
