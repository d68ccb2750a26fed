package beldetia.marvin.sketch;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
   <code>RubberSM</code> represents a special sketcher tool: the selection
   tool. Its responsibilities include rectangular and polygonal selections.
 */

public class RubberSM extends SketchMode {
    private static final long serialVersionUID = -7010050364100540729L;
    
    /**
       Utility class doing most of the selection work.
     */
    private SelectUtil selectUtil;
    
        /**
       Default constructor.
     */
    public RubberSM() {
    }
    
    /**
       Creates and initializes a RubberSM with the given MolEditor object.
       
       @param editor - the editor panel
     */
    public RubberSM(MolEditor editor) {
        super(editor);
        selectUtil = new SelectUtil(editor);
    }
    
    public RubberSM(RubberSM rsm) {
        super(rsm);
        // The selection helper is cloned so the copies keep separate selection state.
        selectUtil = (SelectUtil)rsm.selectUtil.clone();
    }
    
    /**
       Initializes the RubberSM with the given MolEditor object.
       
       @param mep - the editor panel
     */
    public void initSketchMode(MolEditor mep) {
        super.initSketchMode(mep);
        // With a null editor the helper is cleared, and the other handlers would then fail until
        // it is set again.
        selectUtil = (mep != null) ? new SelectUtil(mep) : null;
    }

    public boolean isRubber() {
        return true;
    }

    /**
     * Any two selection modes count as equal; there is no contained object to compare.
     */
    public boolean containedObjectEquals(SketchMode model) {
        return model != null && model instanceof RubberSM;
    }

    public Object clone() {
        return new RubberSM(this);
    }
    
    /**
       Always returns <code>true</code>.
     */
    public boolean canPointToAtom() {
        return true;
    }

    /**
       Always returns <code>true</code>.
     */
    public boolean canPointToBond() {
        return true;
    }

    /**
       Always returns <code>true</code>.
     */
    public boolean canPointToSgroup() {
        return true;
    }

    /**
       Always returns <code>true</code>.
     */
    public boolean canPointToMObject() {
        return true;
    }

    /**
       Delegates to <code>RubberUtil.buttonDown</code> through the editor.
       
       @param dbl <code>true</code> if it's the 2nd click of a double click
       @param mod the modifiers
     */
    public int buttonDown(boolean dbl, int mod) {
        MolEditor mep = getEditor();
        // The call goes by name through the editor, passing the helper with boxed arguments.
        return mep.callInteger("RubberUtil.buttonDown",
                               new Object[] { selectUtil,
                                              new Boolean(dbl), new Integer(mod)
                             });
    }
    
    /**
       Ends a polygonal selection or a dragged rectangular selection, or
       begins a polygonal selection if a rectangle was clicked without
       dragging. Returns 0.
     */
    public int buttonUp(int modifiers, boolean pressed) {
        MolEditor mep = getEditor();
        // A rectangle click with no drag turns into the start of a polygonal selection rather than
        // ending it.
        if(selectUtil.selPoly != null || (selectUtil.selRect != null && mep.isDragged())) {
            selectUtil.endS();
            mep.edit0(18);
        } else { if(!mep.isDragged() && selectUtil.selRect != null) selectUtil.begPS(0); }
        // The drag flag is cleared on every release, whichever branch ran.
        mep.setDragged(false);
        return 0;
    }
    
    /**
       Continues a polygonal selection, if there is one.
       
       @param mod the modifiers.
     */
    public boolean pointerMove(int mod) {
        MolEditor mep = getEditor();
        boolean rv = false;
        // Moving the pointer continues only a polygonal selection; rectangles grow on drag.
        if(selectUtil.selPoly != null) {
            if(!mep.getSelectionMolecule().isEmpty()) {
                mep.edit0(14);
                rv = true;
            }
            rv |= selectUtil.doS();
        }
        return rv;
    }
    
    /**
       Continues a rectangular selection if the current fragment of the
       editor is empty.
       @param mod the modifiers.
     */
    public boolean pointerDrag(int mod){
        MolEditor mep = getEditor();
        boolean rv = false;
        // A rectangle grows only when no fragment is being dragged, so moving atoms never also
        // selects.
        if(mep.getCurfrag().isEmpty() && selectUtil.selRect != null) {
            if(!mep.getSelectionMolecule().isEmpty()) {
                mep.edit0(14);
                rv = true;
            }
            rv |= selectUtil.doS();
        }
        return(rv);
    }

    /**
       Resets the selection utility.
     */
    public void reset() { selectUtil.reset(); }

	/**
	   Paints the temporary selection graphics into the MolEditor panel.
	   */
	public void paintTemps1(Graphics g) {
		selectUtil.paintTemps1(g);
	}

	/**
       Calls <code>selectUtil.prepareMolPaint()</code>.
     */
	public void prepareMolPaint() {
		selectUtil.prepareMolPaint();	
	}	

    /**
       Returns the reference of the <code>SelectUtil</code> object associated
       to this sketch mode. Can be used for the deeper access of the
       sketching functionality.
    */
    public SelectUtil getSelectUtil() {
        return selectUtil;
    }


    ///////////////////////////////////////////////////
    ////// Serializable
    ///////////////////////////////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream in)
         throws ClassNotFoundException , IOException{
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future " +
                                  "version (" + version + ")");
        }
        // The helper is read back in the same order it was written, after the version check.
        selectUtil = (SelectUtil)in.readObject();
    }
	
}
