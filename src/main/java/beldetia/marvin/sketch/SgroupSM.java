package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode for an individual Sgroup object.
 *
 */
public class SgroupSM extends SketchMode {
    
    private static final long serialVersionUID = 5435507500908348259L;
    
    // The sgroup to edit.
    private transient Sgroup sgroup;
    
    /**
     * Initializes a new SgroupSM data object and sets the parent back-pointer.
     *
     * @param owner     the MolEditor that creates this SgroupSM
     * @param sgroup    the current Sgroup to edit
     */
    public SgroupSM(MolEditor owner, Sgroup sgroup) {
        super(owner);
        this.sgroup = sgroup;
    }

    /**
     * Copy constructor. The Sgroup is copied through a new molecule, so the copy never shares the
     * Sgroup instance, and containedObjectEquals therefore treats a clone as different from its
     * source.
     */
    public SgroupSM(SgroupSM sm) {
        super(sm);
        sgroup = sm.sgroup.createMolecule().getSgroup(0);
    }

    /**
     * Compares Sgroups by reference, not by content.
     */
    public boolean containedObjectEquals(SketchMode sm) {
        return sm != null && sm instanceof SgroupSM
                && ((SgroupSM) sm).sgroup == sgroup;
    }

    @Override
    public Object clone() {
        return new SgroupSM(this);
    }

    /**
     * Gets a molecule which is equivalent to the current Sgroup instance.
     * 
     * @return the molecule resulting from the Sgroup encapsulated
     */
    @Override
    public Molecule getMol() {
        // Each call builds a new molecule, so changes to the result do not reach the Sgroup.
        return sgroup.createMolecule();
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    /**
     * Button events are ignored and return 0, so this mode never changes the structure.
     */
    public int buttonDown(boolean doubleclick, int mod) {
        // not modifiable yet
        return 0;
    }

    public int buttonUp(int mod, boolean dbclick) {
        // Nothing to do
        return 0;
    }

    public boolean pointerMove(int mod) {
        return false;  // DON'T force repaint
    }

    public boolean pointerDrag(int mod) {
        return false;
    }

    
    // SERIALIZATION METHODS (readObject, writeObject)

    
    
    /**
     * see SketchMode#writeObject()
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Version byte first; readObject refuses anything above 0. The sgroup field is transient,
        // so it is written here by hand.
        out.writeByte(0);
        
        // SERIALIZATION VERSION 0
        out.writeObject(sgroup);
    }
    
    /**
     * see SketchMode#readObject()
     */
    private void readObject(ObjectInputStream in) 
            throws ClassNotFoundException, IOException {
        
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                    + version + ")");
        }
        
        // SERIALIZATION VERSION 0
        sgroup = (Sgroup) in.readObject();
    }
}
