package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Describes molecules as animation frames as a graphical document object.
 */
public class MMoleculeMovie extends MObject {
	/**
	 * Frames are transient and written by writeObject; the current frame index is never serialized
	 * and comes back as 0.
	 */
	private static final long serialVersionUID = 6476041884742537582L;
	
	/**
	 * This is the only member variable that should be serialized.
	 */
	private transient Molecule[] molecules;
	private transient int currentFrameIndex = 0;

	
	/**
	 * Creates a graphical document object of molecule animation type.
	 * @param mols the molecules to be used as animation frames.
	 */
	public MMoleculeMovie(Molecule[] mols) {
		super(null, null, null);
		
		// A null or empty input becomes one empty frame, so the array always has at least one
		// entry.
		if (mols == null || mols.length == 0) {
			this.molecules = new Molecule[1];
			this.molecules[0] = new Molecule();
		} else {
			int len = mols.length;
			this.molecules = new Molecule[len];
			// Shallow copy: the frame molecules are shared with the caller's array.
			System.arraycopy(mols, 0, this.molecules, 0, len);
		}
	}

	/**
	 * Initializes a new instance copied from the argument object.
	 * Applies a deep copying algorithm when necessary.
	 */
	protected MMoleculeMovie(MMoleculeMovie s) {
		super(s);
		currentFrameIndex = s.currentFrameIndex;
		int len = s.molecules.length;
		this.molecules = new Molecule[len];
		for (int i = 0; i < len; i++) {
			// Each frame is cloned, so the copy is independent of the source movie.
			this.molecules[i] = (Molecule) s.molecules[i].clone();
		}
	}
	
	
	/**
	 * Returns the number of molecule animation frames contained by the object.
	 */
	public int getMoleculeCount() {
		return molecules.length;
	}
	
	
	/**
	 * Returns the molecule with the given index.
	 */
	public Molecule getMolecule(int i) {
		return molecules[i];
	}


	/**
	 * Returns all the molecules stored in this animation.
	 */
	public Molecule[] getMolecules() {
		Molecule[] tmp = new Molecule[this.molecules.length];
		System.arraycopy(this.molecules, 0, tmp, 0, tmp.length);
		return tmp;
	}


	/**
	 * The current frame of the animation is a transient field 
	 */
	public int getCurrentFrameIndex() {
		return currentFrameIndex;
	}


	/**
	 * Sets the current display frame's index.
	 */
	public void setCurrentFrameIndex(int currentFrameIndex) {
		// Not range-checked; an out-of-range index fails later in getCurrentMolecule,
		// getPointCount and getPoint.
		this.currentFrameIndex = currentFrameIndex;
	}
	
	
	/**
	 * Returns the molecule current frame.
	 */
	public Molecule getCurrentMolecule() {
		return molecules[currentFrameIndex];
	}
	
	
	/**
	 * Performs the desired duplication operation.
	 * A new object is created which is a deep copy of this object.
	 * @see MMoleculeMovie#MMoleculeMovie(MMoleculeMovie)
	 */
	public Object clone() {
		return new MMoleculeMovie(this);
	}


	/**
	 * Returns true if the MMoleculeMovie is empty.
	 */
	public boolean isEmpty() {
		// Empty only when the sole frame is empty; several empty frames do not count as empty.
		return molecules.length == 1 && molecules[0].isEmpty();
	}


	/**
	 * Retrieves the point number of the MMoleculeMovie.
	 */
	public int getPointCount() {
		return molecules[currentFrameIndex].getAtomCount();
	}


	/**
	 * Retrieves the current frame's point with the given index.
	 */
	public MPoint getPoint(int pointIdx) {
		Molecule m = molecules[currentFrameIndex];
		return new MPoint(m.getAtom(pointIdx).getLocation());
	}


	/**
	 * Indicates whether any of the molecules contained by this object contains the argument atom.
	 */
	public boolean containsAtom(MolAtom atom) {
		for (int i = 0; i < molecules.length; i++) {
			if (molecules[i].contains(atom)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Performs an affine transformation of the contents according to the
	 * specified transformation matrix.
	 * The coordinates of the structures are to be refreshed accordingly.
	 * @param transform transformation matrix
	 * @param detailLevel level of detail (not used)
	 */	
	public void transform(CTransform3D transform, int detailLevel) {
		for (int i = 0; i < molecules.length; i++) {
			molecules[i].transform(transform);
		}
	}


	/**
	 * Calculates the average of the geometric centers of the frames into the argument point.
	 */		
	public void calcCenter(DPoint3 p) {
		// Each frame's center is calculated into dp and then summed.
		DPoint3 dp = new DPoint3(0, 0, 0);
		double sx = 0, sy = 0, sz = 0;
		int len = molecules.length;
		for (int i = 0; i < len; i++) {
			molecules[i].calcCenter(dp);
			sx += dp.x;
			sy += dp.y;
			sz += dp.z;
		}
		// The sum is divided by the frame count, whatever p held before; e.g. frame centers 2
		// and 4 give 3.
		p.x = sx / len;
		p.y = sy / len;
		p.z = sz / len;
	}


	/**
	 * Calculates the distance of this MMoleculeMovie from the point specified
	 * by the argument.
	 * @param x
	 *            the X-coordinate of the specified point
	 * @param y
	 *            the Y-coordinate of the specified point
	 * @return distance of the MMoleculeMovie from the specified point. If
	 *         multiple atoms are located, the minimum of the distances is
	 *         returned.
	 */
	public double distanceFrom(double x, double y, CTransform3D transform) {
		// Hit testing uses only the current frame.
		return MChemicalStruct.distanceFrom(molecules[currentFrameIndex], 
													x, y, transform);
	}


	/**
	 * Specifies whether the graphical object is selected.
	 * Makes all the components of the molecule to be identical to the graphical object.
	 * @param select <code>true</code> - object is selected
	 */
	public void setSelected(boolean select) {
		super.setSelected(select);
		for (int i = 0; i < molecules.length; i++) {
			MChemicalStruct.setSelected(molecules[i], select);
		}
	}
	
	
	/**
	 * Determines whether any of the molecule frames of the molecule movie is selected
	 * @return <code>true</code> if it contains any selected atom.
	 */
	public boolean hasSelection() {
		for (int i = 0; i < molecules.length; i++) {
			if (MChemicalStruct.hasSelection(molecules[i])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Unselects the all atoms of the chemical structure.
	 */
	public void unselectContents() {
		for (int i = 0; i < molecules.length; i++) {
			MChemicalStruct.setSelected(molecules[i], false);
		}
	}


	/* ***************************************************
	 *                 SERIALIZATION
	 * ***************************************************/
	/**
	 * Writes out the contents of this object for serialization.
	 * Note that the member variable <code>molecules</code> is the only serialized member variable.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		// Binary format version number
		out.writeByte(0);
		// Count then frames; readObject relies on this order.
		out.writeInt(molecules.length);
		for (int i = 0; i < molecules.length; i++) {
			out.writeObject(molecules[i]);
		}
	}

	
	/**
	 * Reads in the saved contents of this object for deserialization.
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		// Binary format version number
		byte version = in.readByte();
		
		if (version > 0) {
			throw new IOException(
					"Cannot deserialize molecule animation with future version (" +
					version + ")");
		}
		
		int count = in.readInt();
		molecules = new Molecule[count];
		for (int i = 0; i < count; i++) {
			molecules[i] = (Molecule) in.readObject();
		}
	}
}
