/*
 * Runs the editor's S-group commands on the current molecule while holding the molecule's lock. It
 * can contract all groups, expand or ungroup all groups, or apply one edit to the S-group at a
 * given index. Each command returns a Boolean telling whether anything changed.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

/**
 * S-group actions of the editor: contract, expand, ungroup and remove.
 */
public class SgroupUtil implements CallbackIface {

    /**
     * Set by "init"; every other command reads the molecule through it, so "init" must come first.
     */
    private MolEditor medit = null;

    /**
     * Handles "init" with the editor; "contractAll" (no data), "expandOrUngroupAll" with
     * MolEditor.SGROUP_EXPAND_ALL or SGROUP_UNGROUP_ALL, and "editSgroup" with {edit, S-group
     * index}, where edit is MolEditor.SGROUP_CONTRACT, SGROUP_EXPAND, SGROUP_UNGROUP or
     * SGROUP_REMOVE. These return a Boolean telling whether anything changed.
     */
    public Object callback(String func, Object data) {
        if (func.equals("init")) {
            medit = (MolEditor) data;
            return null;
        }
        Molecule mol = medit.getMol();
        boolean changed = false;
        synchronized (mol.getLock()) {
            if (func.equals("contractAll")) {
                changed = mol.contractSgroups();
            } else if (func.equals("expandOrUngroupAll")) {
                // Any value other than SGROUP_EXPAND_ALL ungroups.
                changed = ((Integer) data).intValue() == MolEditor.SGROUP_EXPAND_ALL
                    ? mol.expandSgroups() : mol.ungroupSgroups();
            } else if (func.equals("editSgroup")) {
                int[] args = (int[]) data;
                changed = editSgroup(mol, args[0], mol.getSgroup(args[1]));
            } else {
                // Unknown command names return null rather than Boolean false.
                return null;
            }
        }
        return new Boolean(changed);
    }

    private boolean editSgroup(Molecule mol, int edit, Sgroup sg) {
        switch (edit) {
        case MolEditor.SGROUP_CONTRACT:
            // Only Expandable groups can contract or expand; any other group reports no change.
            return sg instanceof Expandable && ((Expandable) sg).contract(0);
        case MolEditor.SGROUP_EXPAND:
            return sg instanceof Expandable && ((Expandable) sg).expand(0);
        case MolEditor.SGROUP_UNGROUP:
            return mol.ungroupSgroup(sg);
        case MolEditor.SGROUP_REMOVE:
            // An Expandable group is expanded before its atoms are read; the result of expand is
            // ignored here.
            if (sg instanceof Expandable) {
                ((Expandable) sg).expand(0);
            }
            MolAtom[] atoms = sg.getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                // As in AtomActions.remove, each atom leaves the selection graphs before it is
                // removed from the document.
                medit.getSelectionDocument().removeNodeFromGraphs(atoms[i]);
                medit.getDocument().removeAtom(atoms[i]);
            }
            // Counts as a change only if the group had atoms.
            return atoms.length != 0;
        }
        // Unknown edit codes change nothing.
        return false;
    }
}
