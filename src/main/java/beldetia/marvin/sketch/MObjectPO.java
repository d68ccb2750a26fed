package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

/**
 * Wraps a non-null MObject so the sketcher can point at and highlight it.
 */
public class MObjectPO implements PointedObject {
	private transient MObject object;

	public MObjectPO(MObject object) {
		if (object == null) {
			throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
		}

		this.object = object;
	}

	public MolJoin highlightMe(Graphics g, SketchMode sketchMode,
							   MolJoin lastAttachedAtom, MoleculeGraph mol,
							   MolEditor molEditor) {
		// The object is only highlighted when the mode allows pointing at objects; the last
		// attached atom is returned unchanged.
		if (sketchMode.canPointToMObject()) {
			molEditor.getPainter().hilitObject(molEditor.getDocument(), object, g);
		}

		return lastAttachedAtom;
	}

	/**
	 * Returns the encapsulated <code>MObject</code>.
	 *
	 * @return The encapsulated MObject.
	 *
	 */
	public Object getContainedObject() {
		return object;
	}

	/**
	 * Returns the encapsulated MObject, as an MPoint.
	 *
	 * @return The encapsulated MPoint, or null if the object is not an MPoint.
	 *
	 */
	public MPoint getContainedObjectMPointerPos() {
		return object instanceof MPoint ? (MPoint)object : null;
	}

	/**
	 * Returns the encapsulated MObject.
	 *
	 * @return The encapsulated MObject.
	 */
	public MObject getMObject() {
		return object;
	}
}
