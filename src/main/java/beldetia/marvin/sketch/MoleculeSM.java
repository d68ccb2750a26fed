package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
   <code>MoleculeSM</code> represents the mode of the sketcher in which it deals
   with only one molecule.
   
 */
public class MoleculeSM extends SketchMode {
    private static final long serialVersionUID = 879978814934682047L;
    
    /**
       A current molecule in the sketcher panel
    */
    protected transient Molecule molecule;

    /**
       Reference to SketchMode object representing the parent SketchMode (what
       is on active before the current one). This parent is intended to be
       the RubberSM.
    */
    private SketchMode parentSketchMode = null;

    /**
       Creates a MoleculeSM object with the given Molecule.

       @param editor the MolEditor panel
       @param molecule the molecule which is below the cursor
    */
    public MoleculeSM(MolEditor editor, Molecule molecule) {
        super(editor);
        this.molecule = molecule;
    }

    /**
       Creates a MoleculeSM object with the given parent SketchMode and
       molecule. 

       @param parentSketchMode The parent SketchMode, what is on top before
       entering the current one (normally the RubberSM)
       @param molecule the molecule which is below the cursor
    */
    MoleculeSM(SketchMode parentSketchMode, Molecule molecule) {
        // The editor is taken from the parent mode, so parentSketchMode must not be null here.
        this(parentSketchMode.getEditor(),molecule);
        this.parentSketchMode = parentSketchMode;
    }
    
    public MoleculeSM(MoleculeSM smol) {
        super(smol);
        // Deep copy, so the two modes never share a molecule.
        this.molecule = cloneMol(smol.molecule);
    }

    protected MoleculeSM(MolEditor editor) {
        super(editor);
    }

    /**
     * Identity check on the molecule, not structural equality.
     */
    public boolean containedObjectEquals(SketchMode model) {
        return model != null && model instanceof MoleculeSM
            && ((MoleculeSM)model).molecule == this.molecule;
    }

    public Object clone() {
        return new MoleculeSM(this);
    }
    
    public Molecule getMol() {
        return molecule;
    }

    public void setMol(Molecule m) {
        this.molecule = m;
    }

    public void moveTo(DPoint3 p) {
        moveTo(p, molecule);
    }

    /**
     * A molecule inside a document is copied with its whole document, keeping the rest of the
     * document's objects; the main molecule graph of the copy is returned.
     */
    public static Molecule cloneMol(Molecule mol) {
        MDocument document = mol.getDocument();
        if (document != null) {
            return (Molecule)((MDocument)document.clone()).getMainMoleculeGraph();
        }
        return (Molecule)mol.clone();
    }

    /**
     * Translates by p minus the current location, e.g. location (1,2,0) and p (4,2,0) give a shift
     * of (3,0,0); the whole document moves when there is one.
     */
    public static void moveTo(DPoint3 p, Molecule mol) {
        MDocument document = mol.getDocument();
        CTransform3D trans = new CTransform3D();
        DPoint3 loc = mol.getLocation();
        trans.setTranslation(p.x - loc.x, p.y - loc.y, p.z - loc.z);
        if (document == null) {
            mol.transform(trans);
        } else {
            document.transform(trans);
        }
    }

	public void hilitJoins(MolJoin molJoin, MolPainter molPainter,
                           MoleculeGraph theMol, MoleculeGraph autohilitmol,
                           double wspeed, Graphics g)
	{
		molJoin.hilitJoins(molPainter, theMol, autohilitmol, wspeed, g);
	}

    public int buttonDown(boolean double_click, int modifiers) {
        MolEditor mep = getEditor();
        mep.edit0(14);
        mep.putPiece();
        return 1;
    }

    public int buttonUp(int modifiers, boolean pressed) {
        MolEditor mep = getEditor();
        int rv = 0;
        // When move mode is persistent, this returns 0 and the drag state is kept.
        if(!mep.isMoveModePersistent()) {
            Object objMol = mep.getMol().getLock();
            // The join and fragment reset run under the molecule's lock so painting does not see a
            // half-joined fragment.
            synchronized (objMol) {
                if(mep.isDragged() && !mep.getCurfrag().isEmpty()){
                    mep.join(mep.curfragJoin, mep.getCurfrag(),
                             true, false);
                    mep.restoreNonReactionIfPossible();
                }
                mep.clearCurfrag();
                mep.setMoveMode(0, false);
                
                mep.jointAtom = null;
                rv = 2;
            }
            // History is recorded outside the lock and only for a real press.
            if(pressed) {
                mep.historize();
            }
            mep.dragged = false;
        }
        return rv;
    }

    public boolean pointerMove(int modifiers) {
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        if (getEditor().moveOrRotateCurfrag(true)){
            return true;
        }
        return false;
    }
    
    public int modkeyChange(int oldmodifiers) {
        MolEditor ptr = getEditor();
        int modifiers = ptr.getModifiers();
        // modifier bit 1 newly pressed: return to the parent sketch mode
        if ( (oldmodifiers & 1) == 0
             && (modifiers & 1) != 0 && parentSketchMode !=
             null )
        {
            parentSketchMode.moveTo(molecule.getLocation());
            ptr.setSketchMode(parentSketchMode,false);
            return 1;
        }
        return 0;
    }


        ///////////////////////////////////////////////////
    ////// Serializable
    ///////////////////////////////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(molecule);
    }

    private void readObject(ObjectInputStream in)
         throws ClassNotFoundException , IOException{
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future " +
                                  "version (" + version + ")");
        }
        // The parent mode is not restored here, so a deserialized mode never returns to a parent.
        molecule = (Molecule)in.readObject();
    }
    
}
