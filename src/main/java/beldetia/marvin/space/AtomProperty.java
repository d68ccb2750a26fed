package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class AtomProperty {
    /** Get implementation of AtomPropertyInterface */
    public MoleculeAtomProperty getAtomProperty() {
        return new MoleculeAtomProperty();
    }

    /** Atom properties based on Molecule object */
    public class MoleculeAtomProperty
        implements MoleculeIterators.AtomPropertyInterface {

        protected Molecule mol = null;
        private ChargePlugin chargeCalc = null;

        /** Construct properties with no molecule set */
        public MoleculeAtomProperty() {
        }

        /** Set property source molecule */
        public void setMolecule(Object obj) {
            mol = (Molecule)obj;
            // Drops the cached charge calculation so partial charges are recomputed for the new
            // molecule.
            chargeCalc = null;
        }

        /** Get the atomic number for an atom */
        public int getType(int index) {
            // Requires setMolecule to have been called and index to be a valid atom index.
            return mol.getAtom(index).getAtno();
        }

        /** Get the atom label if atom is aliased otherwise the symbol */
        public String getLabel(int index) {
            String label = mol.getAtom(index).getAliasstr();
            if (label != null)
                return label;
            else
                return
                    PeriodicSystem.getSymbol(mol.getAtom(index).getAtno());
        }

        /** Get charge for an atom */
        public float getCharge(int index) {
            return mol.getAtom(index).getCharge();
        }

        /** Get partial charge for an atom */
        public float getPartialAtomCharge(int index) throws Exception {
            // Charges are calculated once, on the first request, and reused for every index until
            // the molecule changes.
            if (chargeCalc == null){
                calcCharges();
            }

            return (float)chargeCalc.getTotalCharge(index);
        }


        /** Residue types are not available for molecules */
        public int getResidueTypeId(int index) {
            // -1 means no residue type.
            return -1;
        }

        /** Get X coordinate of an atom */
        public float getX(final int index) {
            return (float)mol.getAtom(index).getX();
        }

        /** Get Y coordinate of an atom */
        public float getY(final int index) {
            return (float)mol.getAtom(index).getY();
        }

        /** Get Z coordinate of an atom */
        public float getZ(final int index) {
            return (float)mol.getAtom(index).getZ();
        }

        private void calcCharges() throws PluginException {
            // The plugin is validated and given the molecule before run, so run works on the
            // current mol.
            chargeCalc = new ChargePlugin();
            chargeCalc.validate("WQX78s1A");
            chargeCalc.setMolecule(mol);
            chargeCalc.run();
        }
    }
}
