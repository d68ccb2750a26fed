package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Atom editing actions of the editor: "remove" deletes an atom, "branch" adds a new atom bound
 * to an atom.
 */
public class AtomActions implements CallbackIface {

    private MolEditor medit = null;

    /**
     * Handles "init" with the editor, "remove" with an atom (returns a Boolean) and "branch"
     * with an atom (returns an Integer, nonzero if an atom was added).
     */
    public Object callback(String func, Object data) {
        if (func.equals("init")) {
            medit = (MolEditor) data;
        } else if (func.equals("remove")) {
            return new Boolean(remove((MolAtom) data));
        } else if (func.equals("branch")) {
            return new Integer(branch((MolAtom) data));
        }
        return null;
    }

    /**
     * Removes the atom with its bonds from the document and the selection; its neighbours get
     * their implicit hydrogens back. A reaction left with one component becomes a molecule.
     */
    private boolean remove(MolAtom atom) {
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            // The neighbours are collected before the removal, because the atom's bonds go with it
            // and they could not be reached afterwards.
            MolAtom[] ligands = new MolAtom[atom.getBondCount()];
            for (int i = 0; i < ligands.length; ++i) {
                ligands[i] = (MolAtom) atom.getLigand(i);
            }
            medit.getSelectionDocument().removeNodeFromGraphs(atom);
            medit.getDocument().removeAtom(atom);
            for (int i = 0; i < ligands.length; ++i) {
                ligands[i].valenceCheck();
            }
            medit.restoreNonReactionIfPossible();
            // The molecule is fetched again here, since restoreNonReactionIfPossible may have
            // replaced the one read above.
            RxnMolecule rxn = RxnMolecule.getReaction(medit.getMol());
            if (rxn != null) {
                rxn.rebuildStructures();
            }
        }
        return true;
    }

    /**
     * Adds a new atom bound to the atom in the widest free direction, with the element and bond
     * type of the current piece (carbon and single bond if it has none), and historizes.
     * Any bond being drawn is dropped. Nothing is added to an atom that is not branchable.
     */
    private int branch(MolAtom atom) {
        Molecule piece = medit.getPiece();
        // The new atom copies the piece's last atom; with no piece it stays null and carbon is
        // used.
        MolAtom pa = piece == null ? null : piece.getAtom(piece.getAtomCount() - 1);
        // A flags value of 1 gives the single bond used when the piece is not a bond.
        int flags = piece != null && piece.isBond() ? piece.getBond(0).getFlags() : 1;
        // The reset comes before the branchable check, so the bond being drawn is dropped even
        // when nothing is added.
        medit.edit0(MolEditor.RESET1);
        if (!medit.isBranchable(atom)) {
            return 0;
        }
        MolAtom na = pa != null ? (MolAtom) pa.clone() : new MolAtom(6);
        // A piece atom with atomic number 0 carries no element, so it is also replaced by carbon.
        if (na.getAtno() == 0) {
            na = new MolAtom(6);
        }
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            MolBond bond = new MolBond(atom, na, flags);
            double len = mol.getDesiredLength(atom.getAtno(), na.getAtno(), bond.getType());
            double phi = freeDirection(atom);
            // The new atom keeps the z of the atom and lies len away in the xy plane; with phi 0
            // and len 1.5 it sits 1.5 to the right.
            na.setXYZ(atom.getX() + len * Math.cos(phi), atom.getY() + len * Math.sin(phi),
                      atom.getZ());
            mol.add(na);
            mol.add(bond);
            atom.valenceCheck();
            na.valenceCheck();
        }
        // Historized only after a successful add, outside the lock.
        medit.historize();
        return 1;
    }

    /**
     * The direction of the new bond: 0 for a lone atom, 120 degrees from a single neighbour,
     * otherwise the middle of the widest gap between the neighbours.
     */
    private static double freeDirection(MolAtom atom) {
        int n = atom.getBondCount();
        double[] phi = new double[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = (MolAtom) atom.getLigand(i);
            phi[i] = Math.atan2(a.getY() - atom.getY(), a.getX() - atom.getX());
        }
        // The angles are filled first; with no neighbours the array is empty and the loop does
        // nothing.
        if (n == 0) {
            return 0;
        } else if (n == 1) {
            // With one neighbour at angle 0 this gives -2.094 radians, 120 degrees clockwise from
            // the bond.
            return phi[0] - 2 * Math.PI / 3;
        }
        java.util.Arrays.sort(phi);
        // A best of -1 makes the first gap always win at first; a later gap must be strictly
        // wider, so ties keep the earlier one.
        double best = -1, dir = 0;
        for (int i = 0; i < n; ++i) {
            // The last gap wraps round to the first angle plus 2π. Neighbours at 0 and π/2 give
            // gaps of π/2 and 3π/2; the result is 5π/4.
            double next = i + 1 < n ? phi[i + 1] : phi[0] + 2 * Math.PI;
            if (next - phi[i] > best) {
                best = next - phi[i];
                dir = phi[i] + best / 2;
            }
        }
        return dir;
    }
}
