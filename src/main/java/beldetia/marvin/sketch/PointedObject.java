package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

/**
   The <code>PointedObject</code> interface enlists the methods needed by the
   sketcher tools for the implementation of events like mouse enter, exit and
   the visualisation of mouse-over effects like highlighting objects.
 */
public interface PointedObject {
    /**
     * Returns the join to remember for the next call, given the previous one in lastJoin.
     */
    MolJoin highlightMe(Graphics g, SketchMode sketchStyle, MolJoin lastJoin,
                        MoleculeGraph currentTarget, MolEditor mep);
    /**
     * The pointer position of the contained object, if any.
     */
    Object getContainedObject();
    MPoint getContainedObjectMPointerPos();
}
