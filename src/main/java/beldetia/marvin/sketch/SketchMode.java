package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SketchMode object contains information that is characteristic of a
 * given operating mode. It bundles together various objects that exist only
 * in a specific mode, thereby making it easier to store information about
 * multiple modes.
 *
 */
public abstract class SketchMode implements Cloneable, Serializable {
    
    private static final long serialVersionUID = 511717688630484043L;

    // The MolEditor in which this SketchMode object is used.
	private transient MolEditor medit = null;


	/**
	 * No-argument constructor. It leaves medit null until initSketchMode is called.
	 */
	protected SketchMode() {
	}

	/**
	 * Initializes a new SketchMode data object and sets the parent back-pointer.
	 *
	 * @param owner the MolEditor that creates this SketchMode
	 */
	protected SketchMode(MolEditor owner) {
	    initSketchMode(owner);
	}
	
	/**
	 * The copy shares the editor with the source; it is not a copy of the editor.
	 */
	protected SketchMode(SketchMode sm) {
	    this.medit = sm.medit;
	}
	
	public void initSketchMode(MolEditor owner) {
        medit = owner;
    }
	
    /**
     * Gets the MolEditor in which this SketchMode is used.
     *
     * @return the MolEditor with which this SketchMode is associated
     */
    protected MolEditor getEditor() {
        return medit;
    }

    /**
     * Tells whether the other mode is working on the same contained object, so it can be
     * recognized as the same mode.
     */
    public abstract boolean containedObjectEquals(SketchMode sm);
    public abstract Object clone();

    /**
     * Gets a molecule which is equivalent to the current SketchMode object.
     * 
     * @return the molecule, <code>null</code> by default    
     */
    public Molecule getMol() {
        return null;
    }
    
    /**
     * Sets a new molecule which is the content of this sketchmode objetc.
     * Not supported by default.
     * 
     * @param mol the new molecule representing this sketch mode
     */
    public void setMol(Molecule mol) {
        // Subclasses that support a molecule must override this; the default always throws.
        throw new RuntimeException("setting the molecule is not supported " +
                "for "+getClass());
    }
    
    /**
     * Returns the atoms that can be pointed in this SketchMode.
     * 
     * @param mg    the current MoleculeGraph
     * @return  the array of atoms that may be pointed; by default all atoms are pointable
     */
    public MolAtom[] getPointableAtoms(MoleculeGraph mg) { // SIMPLIFY
        return mg.getAtomArray();
    }

    /**
     * Determines whether atom events (pointer & point object) are permitted
     * to be emitted to the SketchMode
     * 
     * @return <code>false</code> by default    
     */
    public boolean canPointToAtom() {
        return false;
    }

    /**
     * Determines whether bond events (pointer & point object) are permitted
     * to be emitted to the SketchMode
     * 
     * @return <code>false</code> by default    
     */
    public boolean canPointToBond() {
        return false;
    }
    
    /**
     * Determines whether sgroups are permitted to be pointed by the mouse
     */
    public boolean canPointToSgroup() {
        return false;
    }

    /**
     * Returns the bonds that can be pointed in this SketchMode
     * 
     * @param mg    the current MoleculeGraph
     * @return  the array of pointable bonds; by default all bonds are pointable
     */
    public MolBond[] getPointableBonds(MoleculeGraph mg) { // SIMPLIFY
        return mg.getBondArray();
    }

    /**
     * Determines whether an atom pair is permitted to be pointed
     */
    public boolean canPointToAtomPair() {
        return false;
    }

    /**
     * gets the minimal pointer ray distance (squared) to highlight an atom pair.
     */
    public double getPointedAtomPairMinDstRatio2() {
        return 1.;
    }

    /**
     * Returns the pairs of atoms that can be pointed in this SketchMode
     */
    public MolAtom[][] getPointableAtomPairs(MoleculeGraph mg) { // SIMPLIFY
        // By default an empty array, which matches canPointToAtomPair returning false.
        return new MolAtom[0][];
    }

    /**
     * Determines whether MObject events (pointer & point object) are permitted
     * to be emitted to the SketchMode
     * 
     * @return <code>false</code> by default    
     */
    public boolean canPointToMObject() {
        return false;
    }

    /**
     * Determines whether the newly created MolJoin should be highlighted
     * currently (while waiting for user action)
     * 
     * @return  <code>true</code> by default    
     */
    public boolean isCurrentJoinHighlighted() { // SIMPLIFY
        return true;
    }

    /**
     * Tells whether the SketchMode is a rubber-band mode.
     */
    public boolean isRubber() {
        return false;
    }

    /**
     * Gets this sketch mode's internal selection tool, if any
     */
    public SelectUtil getSelectUtil() { // SIMPLIFY
        return null;
    }

    public abstract int buttonDown(boolean doubleclick, int mousestate);

    public abstract int buttonUp(int mousestate, boolean doubleclick);

    public abstract boolean pointerMove(int mousestate);

    public abstract boolean pointerDrag(int mousestate);

    public int modkeyChange(int mousestate) {
        return 0; // do nothing, by default
    }

    /**
     * sets the new (clicked) layout point depending on the sketch mode
     * @param p the new layout point 
     */
    public void moveTo(DPoint3 p) { // SIMPLIFY
    }

    /** 
     * Set the tool instance to newly created state
     */
     public void reset() { // SIMPLIFY
     }

    /**
     * Highlights the join specified as the parameter
     */
    public void hilitJoins(MolJoin p, MolPainter pp, MoleculeGraph ng, MoleculeGraph tng, double scale, Graphics g) {
        // This only delegates to the join's highlighting; it changes no selection state.
        p.hilitJoins(pp, ng, tng, scale, g);// NOTE: not calling medit.selectNode etc here !!
    }

    /**
     * Informs whether the sketcher will branch this mode on button down (instead of button up)
     * @return  <code>true</code> in branching modes, <code>false</code> by default
     */
    public boolean willBranchAtButtonPress() {
        return false;  // usually don't branch when button is pressed
    }

    /**
     * This function should paint ALL sketch mode specific things regarding the painting process
     * 
     * @param g the graphics to paint on
     */
    public void paintTemps1(Graphics g) { // RENAME TO paintTemps()
        // paint any of the custom (extended) sketch-mode specific graphics, if any
    }

    public void prepareMolPaint() {
        // to set any sketch-mode dependent structure highlighting before the actual structure painting
    }

    public boolean isTemporaryObjectPaintingNeeded() { // RENAME TO isTemporaryGraphicsNeeded()
        // default: don't paint temps
        return false; 
    }

    public void paintTemporaryObject(Graphics g) { // RENAME TO paintTemporaryGraphics()
    }
    
    
    // SERIALIZATION

    
    private static final byte SERIALIZATION_VERSION = 0;
    
    /**
     * Serializes this object to the specified ObjectOutputStream.
     * 
     * @see java.io.Serializable
     * @see java.io.ObjectOutputStream
     * @param out the output stream to be written to
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Written first so readObject can reject streams from a later format. Subclasses write
        // their own fields in their own writeObject.
        out.writeByte(SERIALIZATION_VERSION);
        
        // SERIALIZATION VERSION 0
        out.writeObject(medit);
    }
    
    private void readObject(ObjectInputStream in)  
            throws ClassNotFoundException, IOException {
        
        // Versions up to SERIALIZATION_VERSION are accepted; anything higher is rejected before
        // any field is read.
        int version = in.readByte();
        if (version > SERIALIZATION_VERSION) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                    + version + ")");
        }
        
        // SERIALIZATION VERSION 0
        medit = (MolEditor) in.readObject();
    }
}
