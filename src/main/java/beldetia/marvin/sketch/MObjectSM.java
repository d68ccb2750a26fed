package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
   <code>MObjectSM</code> represents the sketch mode in which arbitrary MObjects can
   be drawn.

   @see beldetia.struc.MObject
   @see SketchMode
 */

public class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 8408081115999010988L;

    /**
     * Transient because writeObject and readObject store it themselves after a version byte.
     */
    private transient MObject object;

    protected MObjectSM() {
    }

    /**
       Creates an MObjectSM with the given MObject instance.

       @param editor    the MolEditor panel
       @param object    the MObject instance, cannot be null
    */

    public MObjectSM(MolEditor editor, MObject object) {
        super(editor);

        if (object == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with " +
                                           "a null MObject");
        }

        this.object = object;
    }

    /**
       Creates an MObjectSM without setting the MObject instance. Using this
       SketchMode without setting the MObject is not safe!
       @see #initMObject
     **/
    protected MObjectSM(MolEditor editor) {
        super(editor);
    }

    /**
       Creates a copy of the given MObjectSM, cloning its MObject.

       @param ssm  the MObjectSM to copy
    */

    protected MObjectSM(MObjectSM ssm) {
        super(ssm);
        // A deep copy, so edits to the clone's object do not reach the original.
        object = (MObject)ssm.object.clone();
    }

	/**
	   Sets the MObject instance.
	   @param object    the MObject instance, cannot be null
	**/
	public void initMObject(MObject object) {
		if (object == null) {
            throw new NullPointerException("MObjectSM cannot be constructed " +
                                           "with a null MObject");
		}

		this.object = object;
	}

    /**
     * A clone goes into a fresh document, so the returned molecule never shares the mode's own
     * object.
     */
    public Molecule getMol() {
        Molecule tmpmol = new Molecule();
        new MDocument(tmpmol).addObject((MObject)object.clone());
        return tmpmol;
    }

    public boolean canPointToMObject() {
        return true;
    }

    /**
     * Compares by identity: two modes with equal but separate objects are not equal.
     */
    public boolean containedObjectEquals(SketchMode model) {
        if (model == null || !(model instanceof MObjectSM)) {
            return false;
        } else {
            return ((MObjectSM)model).object == object;
        }
    }

    public Object clone() {
        return new MObjectSM(this);
    }

    public MObject getMObject() {
        return object;
    }

    /**
     * This mode takes no pointer input; all handlers report no action.
     */
    public int buttonDown(boolean left, int modifiers) { return 0; }
    public int buttonUp(int modifiers, boolean pressed) { return 0; }
    public boolean pointerMove(int modifiers) { return false; }
    public boolean pointerDrag(int modifiers) { return false; }

    ///////////////////////////////////////////////////
    ////// Serializable
    ///////////////////////////////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(object);
    }

    /**
     * Rejects any version above 0 before reading the object, keeping the read order the same as
     * writeObject.
     */
    private void readObject(ObjectInputStream in)
         throws ClassNotFoundException , IOException{
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future " +
                                  "version (" + version + ")");
        }
        object = (MObject)in.readObject();
    }
    
}
