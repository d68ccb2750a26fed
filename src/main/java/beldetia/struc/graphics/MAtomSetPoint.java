package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A point located at the geometric center of a set of atoms.
 */
public class MAtomSetPoint extends MPoint {
	/**
	 * The atom array is transient and written by writeObject, so this UID only guards the
	 * surrounding MPoint state.
	 */
	private static final long serialVersionUID = 5932389976054063500L;
	
	/**
	 * Serialized by the custom writeObject / readObject methods.
	 */
	private transient MolAtom[] atoms;

	/**
	 * Creates an empty atom set point.
	 */
	public MAtomSetPoint() {
		super(0.0, 0.0, 0.0);
		atoms = new MolAtom[0];
	}


	/**
	 * Creates a new atom set point containing the specified atoms
	 */
	public MAtomSetPoint(MolAtom[] atoms) {
		super(0.0, 0.0, 0.0);
		// Defensive copy: later changes to the caller's array do not move this point, though the
		// atoms themselves are shared.
		this.atoms = new MolAtom[atoms.length];
		System.arraycopy(atoms, 0, this.atoms, 0, atoms.length);
	}


	/**
	 * Initializes a new instance copied from the argument point
	 */
	public MAtomSetPoint(MAtomSetPoint point) {
		super((MPoint) point);
		this.atoms = new MolAtom[point.atoms.length];
		System.arraycopy(point.atoms, 0, this.atoms, 0, point.atoms.length);
	}


	/**
	 * Indicates whether the argument atom set point is equal to this one.
	 */
	public boolean equals(MAtomSetPoint point) {
		// Equality compares atom identity in order, so the same atoms listed in another order are
		// unequal.
		if (atoms.length != point.atoms.length) {
			return false;
		}

		for (int i = 0; i < atoms.length; ++i) {
			if (atoms[i] != point.atoms[i]) {
				return false;
			}
		}

		return super.equals(point);
	}


	/**
	 * Indicates whether the specified object is equal to the argument point.<br>
 	 * Both points should be of the <code>MAtomSetPoint</code> class type, otherwise
 	 * method returns<code> false</code>.<br>
	 * Overrides the {@link MPoint#equals(MPoint)} method.<br>
	 * @see MAtomSetPoint#equals(Object)
	 */
	public boolean equals(MPoint point) {
		if (point instanceof MAtomSetPoint) {
			return equals((MAtomSetPoint) point);		
		} else {
			return false;
		}
	}


	/**
	 * Indicates whether the objects are equal.<br>
	 * Implements the {@link Object#equals(Object)} method.<br>
 	 * If point objects are not of the <code>MAtomSetPoint</code> class type 
 	 * the function returns <code>false</code>.
	 * @see MAtomSetPoint#equals(Object)
	 */
	public boolean equals(Object point) {
		if (point instanceof MAtomSetPoint) {
			return equals((MAtomSetPoint) point);		
		} else {
			return false;
		}
	}

	
	/**
	 * Returns a copy of the atom set point.<br>
	 * @see MAtomSetPoint#MAtomSetPoint(MAtomSetPoint)
	 */
	public Object clone() {
		return new MAtomSetPoint(this);
	}


	/**
	 * Sets the atom set point
	 */
	public void setAtoms(MolAtom[] atoms) {
		this.atoms = new MolAtom[atoms.length];
		System.arraycopy(atoms, 0, this.atoms, 0, atoms.length);
	}


	/**
	 * Retrieves the array containing the atoms of the atom set point.
	 */
	public MolAtom[] getAtoms() {
		MolAtom[] atoms = new MolAtom[this.atoms.length];
		System.arraycopy(this.atoms, 0, atoms, 0, this.atoms.length);

		return atoms;
	}
        
        /**
         * Matches by reference, not by equal coordinates.
         */
        public boolean containsAtom(MolAtom atom) {
                for (int i = 0; i < atoms.length; i++) {
                        if (atoms[i] == atom) {
                          return  true;
                        }
                }
                
                return false;
        }
        
        
        /**
         * Every occurrence is replaced, so duplicates in the array all follow the new atom.
         */
        public void replaceAtom(MolAtom atom, MolAtom atom1)
        {
                for (int i = 0; i < atoms.length; i++)
                {
                   if(atoms[i] == atom) atoms[i] = atom1;
                }
        }

	/**
	 * Retrieves the x coordinate of the atom set point.
	 */
	public double getX() {
		// The coordinates are recomputed from the atoms on each call; with an empty atom array the
		// division yields NaN.
		double sum = 0.0D;

		for (int i = 0; i < atoms.length; ++i) {
			sum += atoms[i].getX();
		}

		return sum / atoms.length;
	}


	/**
	 * Retrieves the y coordinate of the atom set point.
	 */
	public double getY() {
		double sum = 0.0D;

		for (int i = 0; i < atoms.length; ++i) {
			sum += atoms[i].getY();
		}

		return sum / atoms.length;
	}


	/**
	 * Retrieves the z coordinate of the atom set point.
	 */
	public double getZ() {
		double sum = 0.0D;

		for (int i = 0; i < atoms.length; ++i) {
			sum += atoms[i].getZ();
		}

		return sum / atoms.length;
	}


	/**
	 * Sets the x, y, z coordinate of the atom set point to the specified new 
	 * coordinates.<br>
 	 * The position of the point is adapted, i.e. the atom coordinates are 
 	 * refreshed respectively.
	 */
	public void setXYZ(double x, double y, double z) {
		// Shifts every atom by the same offset, so the set moves rigidly and its center lands on
		// the requested point; e.g. center x 1.0 and target 3.0 adds 2.0 to each atom x.
		double dx = x - getX();
		double dy = y - getY();
		double dz = z - getZ();

		for (int i = 0; i < atoms.length; ++i) {
			atoms[i].setXYZ(atoms[i].getX() + dx, atoms[i].getY() + dy, atoms[i].getZ() + dz);
		}
	}


	public MPoint getPoint(int pointIdx) {
		// The index is ignored; the returned point references the same atoms, so moving it moves
		// them.
		return new MAtomSetPoint(atoms);
	}


	/**
	 * Nothing to do here: the position follows the atoms, which are transformed with their own
	 * structure.
	 */
	public void transform(CTransform3D transform, int detailLevel) {
	}


	public boolean isTransformable() {
		return false;
	}


	public boolean checkValidity(MDocument document, Vector unknownAtoms) {
		boolean isValid = true;

		for (int a = 0; a < atoms.length; ++a) {
			boolean atomFound = false;

			// The inner loop stops at the first chemical structure holding the atom.
			for (int o = 0; o < document.getObjectCount() && !atomFound; ++o) {
				MObject obj = document.getObject(o);

				atomFound = (obj instanceof MChemicalStruct) && obj.containsAtom(atoms[a]);
			}

			if (!atomFound) {
				// Each missing atom is added to the caller's vector at most once, and only when a
				// vector is given.
				if (unknownAtoms != null) {
					if (!unknownAtoms.contains(atoms[a])) {
						unknownAtoms.addElement(atoms[a]);
					}
				}

				isValid = false;
			}
		}

		return isValid;
	}


	/**
	 * This method should fix those atom references that are pointing to atoms of another graph.
	 * This is needed when a molecule was cloned, because the cloned molecule references the same
	 * objects as the original molecule.
	 * @param src the original document
	 * @param dst the cloned document
	 */
	public void finishCloning(MDocument src, MDocument dst) {
		// loop over all atoms in the point list
		for (int a = 0; a < atoms.length; ++a) {
			// loop over all objects in the document
			for (int i = 0; i < src.getObjectCount(); ++i) {
				MObject obj = src.getObject(i);

				if (obj instanceof MChemicalStruct) {
					MoleculeGraph mgraph = ((MChemicalStruct) obj).getMoleculeGraph();
					MoleculeGraph molgr = mgraph.getGraphUnion();
					// The atom is looked up by index in the source union graph and the atom at the
					// same index is taken from the object at the same position in the destination,
					// so both documents must list their objects in the same order.
					int idx = molgr.indexOf(atoms[a]);

					if (idx >= 0) {
						molgr = ((MChemicalStruct) dst.getObject(i)).getMoleculeGraph().getGraphUnion();
						atoms[a] = molgr.getAtom(idx);

						break;
					}
				}
			}
		}
	}

	
	/**
	 * Writes out the contents of the point list for serialization
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		// Binary format version number
		out.writeByte(0);
		
		// Count then atoms; readObject must read them in this order.
		out.writeInt(atoms.length);
		for (int i = 0; i < atoms.length; i++) {
			out.writeObject(atoms[i]);
		}
	}

	/**
	 * Reads in the contents of the point list for serialization
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		// Binary format version number
		byte version = in.readByte();
		
		// Only version 0 is accepted; a higher byte means a newer format.
		if (version > 0) {
			throw new IOException(
					"Cannot deserialize point object with future version (" +
					version + ")");
		}
		
		int atomCount = in.readInt();
		atoms = new MolAtom[atomCount];
		
		for (int i = 0; i < atomCount; i++) {
			atoms[i] = (MolAtom) in.readObject();
		}
	}
}
