package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Describes chemical structure as a graphical document object.
 * Used in molecule editors for a convenient handling of chemical structures.
 */
public class MChemicalStruct extends MObject {
	/**
	 * The graph is transient and written by writeObject, so this UID covers only the MObject
	 * state.
	 */
	private static final long serialVersionUID = 7098670860634457343L;

	/**
	 * This is the only member variable that should be serialized.
	 */
	private transient MoleculeGraph moleculeGraph;

	
	/**
	 * Creates a graphical document object of chemical structure type.
	 * @param g a molecule graph to be interpreted as a graphical object.
	 */
	public MChemicalStruct(MoleculeGraph g) {
		super(null, null, null);
		
		moleculeGraph = g;
	}

	/**
	 * Initializes a new instance copied from the argument object.
	 * Applies a deep copying algorithm when necessary.
	 */
	protected MChemicalStruct(MChemicalStruct s) {
		super(s);
		
		// Deep copy, so editing the clone never touches the source graph.
		moleculeGraph = (MoleculeGraph) s.getMoleculeGraph().clone();
	}
	
	
	/**
	 * Returns the molecule graph contained in the object.
	 * @return internal representation of the chemical structure
	 */
	public MoleculeGraph getMoleculeGraph() {
		return moleculeGraph;
	}


	/**
	 * Performs the desired duplication operation.
	 * A new object is created which is a deep copy of this object.
	 * @see MChemicalStruct#MChemicalStruct(MChemicalStruct)
	 */
	public Object clone() {
		return new MChemicalStruct(this);
	}


	/**
	 * Returns true if the MChemicalStruct is empty.
	 */
	public boolean isEmpty() {
		return moleculeGraph.isEmpty();
	}


	/**
	 * Retrieves the point number of the MChemicalStruct.
	 */
	public int getPointCount() {
		return moleculeGraph.getAtomCount();
	}


	/**
	 * Retrieves the structure's point with the given index.
	 */
	public MPoint getPoint(int pointIdx) {
		return new MPoint(moleculeGraph.getAtom(pointIdx).getLocation());
	}


	/**
	 * Indicates whether the object contains the argument atom.
	 */
	public boolean containsAtom(MolAtom atom) {
		return moleculeGraph.contains(atom);
	}


	/**
	 * Performs an affine transformation of the contents according to the
	 * specified transformation matrix.
	 * The coordinates of the structures are to be refreshed accordingly.
	 * @param transform transformation matrix
	 * @param detailLevel level of detail (not used)
	 */	
	public void transform(CTransform3D transform, int detailLevel) {
		moleculeGraph.transform(transform);
	}


	/**
	 * Calculates the geometric center of the atoms of the molecule graph.
	 */		
	public void calcCenter(DPoint3 p) {
		moleculeGraph.calcCenter(p);
	}


	/**
	 * Calculates the distance of this MChemicalStruct from the point specified
	 * by the argument.
	 * @param x
	 *            the X-coordinate of the specified point
	 * @param y
	 *            the Y-coordinate of the specified point
	 * @param transform
	 *            the transformation matrix to apply to the coordinates before calculation
	 * @return distance of the MChemicalStruct from the specified point. If
	 *         multiple atoms are located, the minimum of the distances is
	 *         returned.
	 */
	public double distanceFrom(double x, double y, CTransform3D transform) {
		return distanceFrom(moleculeGraph, x, y, transform);
	}


	/**
	 * Returns the distance of a point from the molecule.
	 * @param g
	 *            the molecule graph
	 * @param x
	 *            the X-coordinate of the specified point
	 * @param y
	 *            the Y-coordinate of the specified point
	 * @param transform
	 *            the transformation matrix to apply to the coordinates before calculation
	 * @return distance of the molecule from the specified point. If multiple
	 *         features are located, the minimum of the distances is returned.
	 */
	public static double distanceFrom(MoleculeGraph g, double x, double y,
			CTransform3D transform) {
		// An empty graph leaves this at Double.MAX_VALUE.
		double distance = Double.MAX_VALUE;
		// The union graph covers every fragment, so all atoms and bonds count toward the minimum.
		MoleculeGraph molgr = g.getGraphUnion();

		DPoint3 p;

		p = new DPoint3();

		/*
		 * Are we near any of the atoms?
		 */
		for (int a = 0; a < molgr.getAtomCount(); ++a) {
			MolAtom atom = molgr.getAtom(a);

			atom.getLocation(p);

			if (transform != null) {
				transform.transform(p);
			}

			double xd = p.x - x;
			double yd = p.y - y;
			// Only x and y are used: the distance is measured in the 2D screen plane after the
			// transform.
			double dst = Math.sqrt(xd * xd + yd * yd);

			if (dst < distance) {
				distance = dst;
			}
		}

		// The atom loop's point is reused as a scratch buffer for the first bond end.
		DPoint3 p1 = p;
		DPoint3 p2 = new DPoint3();

		/*
		 * Are we near any of the bonds?
		 */
		for (int b = 0; b < molgr.getBondCount(); ++b) {
			MolBond bond = molgr.getBond(b);

			bond.getAtom1().getLocation(p1);
			bond.getAtom2().getLocation(p2);

			if (transform != null) {
				transform.transform(p1);
				transform.transform(p2);
			}

			double x1 = x - p1.x;
			double y1 = y - p1.y;
			double x2 = x - p2.x;
			double y2 = y - p2.y;
			double xv = p2.x - p1.x;
			double yv = p2.y - p1.y;
			// A bond with both ends at one spot gives zero length and NaN projections, so it adds
			// nothing.
			double vlen = Math.sqrt(xv * xv + yv * yv);
			double nvx = xv / vlen;
			double nvy = yv / vlen;
			double d1 = x1 * nvx + y1 * nvy;
			double d2 = x2 * nvx + y2 * nvy;

			// The perpendicular distance counts only when the point projects strictly between the
			// bond ends; outside, the atom distances above already cover it.
			if (d1 > 0.0 && d2 < 0.0) {
				double dist = Math.abs(x1 * (-nvy) + y1 * nvx);

				if (dist < distance) {
					distance = dist;
				}
			}
		}

		return distance;
	}	


	/**
	 * Specifies whether the graphical object is selected.
	 * Makes all the components of the molecule to be identical to the graphical object.
	 * @param select <code>true</code> - object is selected
	 */
	public void setSelected(boolean select) {
		super.setSelected(select);
		setSelected(moleculeGraph, select);
	}


	/**
	 * Selects or unselects the argument molecule graph object.
	 * @param g the argument molecule graph.
	 * @param select <code>true</code> - object is selected.
	 */
	public static void setSelected(MoleculeGraph g, boolean select) {
		// Selection goes through the union graph so that every fragment's atoms change together.
		MoleculeGraph molgr = g.getGraphUnion();

		for (int a = 0; a < molgr.getAtomCount(); ++a) {
			molgr.getAtom(a).setSelected(select);
		}
	}
	
	
	/**
	 * Determines whether any of the atoms of the molecule graph is selected
	 * @return <code>true</code> if it contains any selected atom.
	 */
	public boolean hasSelection() {
		return hasSelection(moleculeGraph);
	}
	
	
	/**
	 * Determines whether any of the atoms of the argument molecule graph is selected
	 * @return <code>true</code> if it contains any selected atom
	 */
	public static boolean hasSelection(MoleculeGraph g) {
		MoleculeGraph molgr = g.getGraphUnion();

		for (int a = 0; a < molgr.getAtomCount(); ++a) {
			if (molgr.getAtom(a).isSelected()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Unselects the all atoms of the chemical structure.
	 */
	public void unselectContents() {
		MoleculeGraph molgr = moleculeGraph.getGraphUnion();

		for (int a = 0; a < molgr.getAtomCount(); ++a) {
			molgr.getAtom(a).setSelected(false);
		}
	}


	/* ***************************************************
	 *                 SERIALIZATION
	 * ***************************************************/
	/**
	 * Writes out the contents of this object for serialization.
	 * Note that the member variable <code>moleculeGraph</code> is the only serialized member variable.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		// Binary format version number
		out.writeByte(0);
		
		// Only the graph is written; readObject must read the version byte and then the graph.
		out.writeObject(moleculeGraph);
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
					"Cannot deserialize molecule graph object with future version (" +
					version + ")");
		}
		
		moleculeGraph = (MoleculeGraph) in.readObject();
	}
}
