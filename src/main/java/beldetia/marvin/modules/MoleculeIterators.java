package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * This class contains the iterator objects to iterate atoms and bonds of a Molecule
 */
public class MoleculeIterators {

    /**
     * Atoms with this atomic number stand for lone pairs and are skipped together with hydrogens
     * when hydrogens are excluded.
     */
    private static final int ATOM_LONE_PAIR = 111;

    private static int countLonePairs(Molecule mol) {
        int lonePairs = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            lonePairs += mol.getAtom(i).getAtno() == ATOM_LONE_PAIR ? 1 : 0;
        }
        return lonePairs;
    }

    public MoleculeIterators() {

    }

    public MoleculeAtomIterator getMoleculeAtomIterator() {
        return new MoleculeAtomIterator();
    }

    public MoleculeBondIterator getMoleculeBondIterator() {
        return new MoleculeBondIterator();
    }

    public class MoleculeAtomIterator implements AtomIteratorInterface {
        protected Molecule mol = null;
        protected int currentAtom = -1;
        protected boolean includeH = true;
        private int lonePairCount = 0;

        public MoleculeAtomIterator() {
            this.currentAtom = -1;
        }

        /**
         * Calling a setMolecule method is required before use; the lone pair count is taken now,
         * so later edits to the molecule are not reflected in getCount.
         */
        public void setMolecule(Molecule mol, boolean includeHydrogens) {
            this.mol = mol;
            this.includeH = includeHydrogens;
            currentAtom = 0;
            lonePairCount = countLonePairs(mol);
        }

        /**
         * Keeps the previous includeH setting; the atom iterator starts with hydrogens included.
         */
        public void setMolecule(Molecule mol) {
            this.mol = mol;
            currentAtom = 0;
            lonePairCount = countLonePairs(mol);
        }


        public void setIncludeH(boolean includeh) {
            includeH = includeh;
        }

        public void reset() {
            currentAtom = 0;
        }

        /**
         * With hydrogens excluded this scans from the current index itself, while next starts from
         * the one after it, so the two can disagree on the first atom.
         */
        public boolean hasNext() {
            if (!includeH) {
                for (int i = currentAtom; i < mol.getAtomCount(); i++) {
                    int atno = mol.getAtom(i).getAtno();
                    if (atno != 1 && atno != ATOM_LONE_PAIR) {
                        return true;
                    }
                }
                return false;
            }
            return currentAtom < mol.getAtomCount();
        }

        /**
         * Including hydrogens, next returns the index and then advances; excluding them it
         * advances first and returns -1 once nothing is left.
         */
        public int next() {
            if (includeH) {
                return currentAtom++;
            } else {
                for (currentAtom++; currentAtom < mol.getAtomCount(); currentAtom++) {
                    int atno = mol.getAtom(currentAtom).getAtno();
                    if (atno != 1 && atno != ATOM_LONE_PAIR) {
                        return currentAtom;
                    }
                }
                return -1;
            }
        }

        public int current() {
            return currentAtom;
        }

        public int getCount() {
            // The reduced count subtracts explicit hydrogens and lone pair atoms from the total.
            return includeH ? mol.getAtomCount()
                    : mol.getAtomCount() - mol.getExplicitHcount() - lonePairCount;
        }

        public int getCurrentAtomId() {
            return currentAtom;
        }

        public int getMaxIndex() {
            return mol.getAtomCount();
        }

        public int getAtomType() {
            return mol.getAtom(currentAtom).getAtno();
        }

        public String getResidueAtomLabel() {
            String aliasstr = mol.getAtom(currentAtom).getAliasstr();
            // An alias string, if set, is preferred over the element symbol.
            return aliasstr != null ? aliasstr
                    : PeriodicSystem.getSymbol(mol.getAtom(currentAtom).getAtno());
        }

        public int getSecondaryStructureType() {
            return AtomIteratorInterface.SECONDARY_NONE;
        }

        public void getCoords(float[] xyz) {
            MolAtom a = mol.getAtom(currentAtom);
            xyz[0] = (float) a.getX();
            xyz[1] = (float) a.getY();
            xyz[2] = (float) a.getZ();
        }

        public float getX() {
            return (float) mol.getAtom(currentAtom).getX();
        }

        public float getY() {
            return (float) mol.getAtom(currentAtom).getY();
        }

        public float getZ() {
            return (float) mol.getAtom(currentAtom).getZ();
        }
    }


    public class MoleculeBondIterator implements BondIteratorInterface {
        protected Molecule mol = null;
        /**
         * Unlike the atom iterator, bonds exclude hydrogens by default.
         */
        protected boolean includeH = false;
        private int lonePairCount = 0;

        protected int current = -1;
        protected int next = -1;
        protected int last = 0;
        private int neighbour = -1;
        private int atom1 = -1;
        private int atom2 = -1;

        public MoleculeBondIterator() {
        }

        public void setMolecule(Molecule mol, boolean includeHydrogens) {
            this.mol = mol;
            this.includeH = includeHydrogens;
            init();
        }

        public void setMolecule(Molecule mol) {
            this.mol = mol;
            init();
        }

        public void setIncludeH(boolean includeh) {
            includeH = includeh;
        }

        /**
         * After a reset current points to the first accepted bond, or -1 when there is none, which
         * end reports as finished.
         */
        public void reset() {
            init();
            findNext();
            current = next;
        }

        public boolean end() {
            return current == -1 || current == mol.getBondCount();
        }

        public boolean hasNext() {
            return (!end());
        }

        public void next() {
            findNext();
            current = next;
        }

        public int getCount() {
            // Assumes each explicit hydrogen and each lone pair atom has exactly one bond to
            // subtract.
            return includeH ? mol.getBondCount() : mol.getBondCount() - mol.getExplicitHcount() - lonePairCount;
        }

        public int getAtomType(int pos) {
            return mol.getAtom(pos == ATOM1 ? atom1 : atom2).getAtno();
        }

        public float getX(int pos) {
            // The neighbour is cached per bond; NaN is returned when neither bond atom has another
            // partner.
            if (pos == NEIGHBOR) {
                if (!findNeighbour()) {
                    return Float.NaN;
                } else {
                    return (float) mol.getAtom(neighbour).getX();
                }
            }
            return (float) mol.getAtom(pos == ATOM1 ? atom1 : atom2).getX();
        }


        public float getY(int pos) {
            if (pos == NEIGHBOR) {
                if (!findNeighbour()) {
                    return Float.NaN;
                } else {
                    return (float) mol.getAtom(neighbour).getY();
                }
            }
            return (float) mol.getAtom(pos == ATOM1 ? atom1 : atom2).getY();
        }


        public float getZ(int pos) {
            if (pos == NEIGHBOR) {
                if (!findNeighbour()) {
                    return Float.NaN;
                } else {
                    return (float) mol.getAtom(neighbour).getZ();
                }
            }
            return (float) mol.getAtom(pos == ATOM1 ? atom1 : atom2).getZ();

        }

        public int getBondType() {
            return mol.getBond(current).getType();
        }

        public int getResidueType(int pos) {
            return 0;
        }

        public int getSecondaryStructureType(int pos) {
            return 0;
        }

        public int getAtomIndex(int pos) {
            return pos == ATOM1 ? atom1 : atom2;
        }

        /**
         * Returns -1 when no neighbour exists.
         */
        protected int getNeighborIndex() {
            if (findNeighbour()) return neighbour;
            return neighbour;
        }

        private void init() {
            next = -1;
            current = -1;
            neighbour = -1;
            atom1 = atom2 = -1;
            lonePairCount = countLonePairs(mol);
        }

        /**
         * Advancing clears the cached neighbour so it is recomputed for the new bond.
         */
        private boolean findNext() {
            neighbour = -1;
            while (true) {
                next++;
                if (next < mol.getBondCount()) {
                    MolBond b = mol.getBond(next);
                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    atom1 = mol.indexOf(a1);
                    atom2 = mol.indexOf(a2);
                    if (includeH) return true;

                    int atno1 = a1.getAtno();
                    int atno2 = a2.getAtno();
                    // skip bonds to hydrogens and lone pairs
                    if (atno1 != 1 && atno2 != 1 &&
                            atno1 != ATOM_LONE_PAIR && atno2 != ATOM_LONE_PAIR) {
                        return true;
                    }

                } else {
                    // Past the last bond both atom indices and current become -1, making end true.
                    atom1 = atom2 = -1;
                    current = -1;
                    return false;
                }
            }
        }

        private boolean findNeighbour() {
            if (neighbour != -1) {
                return true;
            }
            // Picks the lowest-index atom other than the bond's two atoms that is bonded to either
            // of them.
            neighbour = 0;
            while (true) {
                if (neighbour < mol.getAtomCount()) {
                    if (neighbour != atom1) {
                        if (neighbour != atom2) {
                            if (mol.getAtom(atom1).isBoundTo(mol.getAtom(neighbour)) ||
                                    mol.getAtom(atom2).isBoundTo(mol.getAtom(neighbour))) {
                                return true;
                            }
                        }
                    }
                    neighbour++;
                } else {
                    neighbour = -1;
                    return false;
                }
            }
        }
    }

    public interface MoleculeInterface {

        public AtomIteratorInterface getAtomIterator(boolean includeHydrogens);

        public BondIteratorInterface getBondIterator(boolean includeHydrogens);

        public int getAtomCount(boolean includeHydrogens);

        public int getBondCount(boolean includeHydrogens);

        public AtomPropertyInterface getAtomProperty();
    }


    public interface AtomIteratorInterface {
        public static final int SECONDARY_NONE = 0;

        /**
         * Rewinds the iterator so that the next call of the {@link #next()} method obtains the first atom in the
         * collection.
         */
        public void reset();

        /**
         * @return <code>true</code> if there is an atom left in the iterator after the current,
         *         <code>false</code> otherwise.
         */
        public boolean hasNext();

        /**
         * Moves the iterator to the next atom and returns the current atom
         *
         * @return index of the current atom
         */
        public int next();

        /**
         * @return index of the current atom
         */
        public int current();

        /**
         * Returns the number of atoms this iterator contains.
         *
         * @return the atom count
         */
        public int getCount();

        /**
         * @return index of the current atom
         */
        public int getCurrentAtomId();

        /**
         * Return the maximum atom index (used for atom map lookup)
         *
         * @return the maximum atom index
         */
        public int getMaxIndex();

        /**
         * Returns the atom type of the current atom
         *
         * @return the atom type
         */
        public int getAtomType();

        /**
         * Returns the label of the atom
         *
         * @return label of the atom
         */
        public String getResidueAtomLabel();

        /**
         * Returns the secondary structure type of current atom
         *
         * @return secondary structure type of current atom
         */
        public int getSecondaryStructureType();

        /**
         * Copies the coordinates of the current atom into the given array
         *
         * @param xyz the array receiving the x, y and z coordinates
         */
        public void getCoords(float[] xyz);

        /**
         * Returns the x coordinate of the atom
         *
         * @return x coordinate of the atom
         */
        public float getX();

        /**
         * Returns the y coordinate of the atom
         *
         * @return y coordinate of the atom
         */
        public float getY();

        /**
         * Returns the z coordinate of the atom
         *
         * @return z coordinate of the atom
         */
        public float getZ();
    }

    public interface BondIteratorInterface {
        public static int NEIGHBOR = 0;
        public static int ATOM1 = 1;
        public static int ATOM2 = 2;

        /**
         * Rewinds the iterator to the first bond in the collection.
         */
        public void reset();

        /**
         * @return <code>true</code> if the iterator has not yet passed the last bond,
         *         <code>false</code> otherwise.
         */
        public boolean hasNext();

        /**
         * Moves the iterator to the next bond
         *
         */
        public void next();

        /**
         * Returns the number of bonds this iterator contains.
         *
         * @return the bond count
         */
        public int getCount();

        /**
         * Returns the atom type of the atom at the given position of the current bond
         *
         * @return the atom type
         */
        public int getAtomType(int pos);

        /**
         * Returns the x coordinate of the atom at the given position
         *
         * @return x coordinate of the atom
         */
        public float getX(int pos);

        /**
         * Returns the y coordinate of the atom at the given position
         *
         * @return y coordinate of the atom
         */
        public float getY(int pos);

        /**
         * Returns the z coordinate of the atom at the given position
         *
         * @return z coordinate of the atom
         */
        public float getZ(int pos);

        /**
         * Returns the bond type of the current bond
         *
         * @return bond type of the current bond
         */
        public int getBondType();

        /**
         * Returns the residue type of current atom
         *
         * @return residue type of current atom
         */
        public int getResidueType(int pos);

        /**
         * Returns the secondary structure type of current atom
         *
         * @return secondary structure type of current atom
         */
        public int getSecondaryStructureType(int pos);

        public int getAtomIndex(int pos);
    }

    public interface AtomPropertyInterface {
        public int getType(int index);

        public String getLabel(int index);

        public float getCharge(int index);

        public float getPartialAtomCharge(int index) throws Exception;

        public int getResidueTypeId(int index);

        public void setMolecule(Object o);

        public float getX(int index);

        public float getY(int index);

        public float getZ(int index);
    }
}
