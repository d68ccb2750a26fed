package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics;

/**
 * Pointed-object wrapper for an Sgroup. It adds no highlighting and has no pointer position of its
 * own.
 */
public class SgroupPO implements PointedObject { // SIMPLIFY

    private  Sgroup  sgroup;
    
    /**
     * Field used during actions depending on this pointed object
     */
    public boolean isDataLabelPointed = false; // SIMPLIFY
    
    /**
     * Contructs a new SgroupPO instance for the specified Sgroup
     * 
     * @param sgroup  the Sgroup to be pointed
     */
    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }
    
    public Sgroup getSgroup() {
        return sgroup;
    }

    
    /**
     * Does not paint anything and hands back the current join unchanged.
     */
    public MolJoin highlightMe(Graphics g, SketchMode sm, MolJoin cur, 
            MoleculeGraph mg, MolEditor ed) {
        return cur;
    }

    /**
     * Not supported, returns null
     * 
     * @return  null
     * 
     */
    public MPoint getContainedObjectMPointerPos() {
        return null; //NOT SUPPORTED
    }

    /**
     * Returns a reference to the containing Sgroup
     * 
     * @return  the actual Sgroup data
     */
    public Object getContainedObject() {
        return sgroup;
    }

}
