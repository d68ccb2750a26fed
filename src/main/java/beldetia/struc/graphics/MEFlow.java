package beldetia.struc.graphics;

import beldetia.struc.CEdge;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents a single electron flow arrow that can be used in an 
 * electron flow block. <br>
 * <strong>Note:</strong> The MEFlow class is similar to an MPolyline with two 
 * points.
 */
public class MEFlow extends MPolyline {
	/**
	 * Arrow settings live in the MPolyline state; this class writes only a version byte.
	 */
	private static final long serialVersionUID = 891769518407563834L;
	/**
	 * Points with this flag mark electron source.
	 */
	public static final int E_SOURCE = 0;
	/**
	 * Points with this flag mark electron sink.
	 */
	public static final int E_SINK = 1;


	/**
	 * Creates a new instance with the default mode.
	 */
	public MEFlow() {
		this(null, null, 2);
	}


	/**
	 * Creates a new instance with the argument mode.
	 */
	public MEFlow(int mode) {
		this(null, null, mode);
	}


	/**
	 * Creates a new instance with the specified start and end points and mode.
	 */
	public MEFlow(MPoint p1, MPoint p2, int mode) {
		super(p1, p2, null, null);

		// Only a sink mode gives a left half arrow head, which getNumElectrons reads as one
		// electron; any other mode gives a full head and two electrons.
		setArrowFlags(HEAD, mode == E_SINK ? ARROW_HALF_LEFT : 0);
		setArrowLength(HEAD, 0.6D);
		setArrowWidth(HEAD, 0.5D);
		// A nonzero arc angle makes the flow a curved arrow.
		setArcAngle(150);
	}

	
	/**
	 * Returns the number of electrons represented by this electron flow.
	 * The value is based on the head arrow shape.
	 * @return 1 for half arrows, 2 for full arrows
	 */
	public int getNumElectrons() {
		// Only the half-arrow bits count; other head flags do not change the count.
		int type = getArrowFlags(HEAD) & ARROW_HALF_MASK;
		if (type == ARROW_HALF_LEFT || type == ARROW_HALF_RIGHT) {
			return 1;
		}
		return 2;
	}


	/**
	 * Initializes a new instance copied from the argument object.
	 * Applies a deep copying algorithm when necessary.
	 */
	protected MEFlow(MEFlow e) {
		super(e);
	}


	/**
	 * Performs the desired duplication operation.
	 * A new object is created which is a deep copy of this object.
	 * @see MEFlow#MEFlow(MEFlow)
	 */
	public Object clone() {
		return new MEFlow(this);
	}

	/**
	 * Retrieves a molecule object that belongs to the point specified by
	 * the argument.<br>
	 * If the point is an MAtomSetPoint, the return object is a single 
	 * MolAtom, the edge between its first two atoms, or its atom array.
	 * @param pointidx index of the point.
	 * @return an atom, an edge, an atom array or null if there is no molecule 
	 *         object with the specified point.
	 */
	public Object getMolObject(int pointidx) {
		Object obj = null;

		// An index past the point references yields null rather than an exception.
		MPoint point = (pointidx < getPointRefCount()) ? getPointRef(pointidx)
				: null;

		if (point != null && point instanceof MAtomSetPoint) {
			MolAtom atoms[] = ((MAtomSetPoint) point).getAtoms();

			// An empty atom set reaches the else branch and fails on atoms[0].
			if (atoms.length == 1) {
				// Only one atom in atom point set.
				obj = atoms[0];
			} else {
				// More atoms in atom point set.
				CEdge edge = atoms[0].getEdgeTo(atoms[1]);

				// Is there any edge between the first two atoms?
				if (edge != null) {
					// Yes, there is one.
					obj = edge;
				} else {
					// Let's return the atom array as object since there is no 
					// edge between the two atoms.
					obj = atoms;
				}
			}
		}

		return obj;
	}


	/**
	 * Writes out the contents of MEFlow for serialization.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		// Binary format version number
		out.writeByte(0);
	}

	/**
	 * Reads in the contents of MEFlow for serialization
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		// Binary format version number
		byte version = in.readByte();
		
		if (version > 0) {
			throw new IOException(
					"Cannot deserialize EFlow object with future version (" +
					version + ")");
		}
	}
}
