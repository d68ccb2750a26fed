/*
 * Registers the sketcher's drawing commands with the base plugger, each built around a prototype
 * object. init adds a "/graphics" folder (with a nested "/graphics/arrow" folder), an "/eflow"
 * folder and a text-box command at the root. getCommand maps an existing object back to one of
 * those command names by its type and point or electron count. Every registration passes the class
 * reference held in one static field, which is filled on first use. Serialization writes and
 * checks only a version byte for this class.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.plugin.CommandPlugger;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Plugs in the graphics object commands: shapes, arrows, curved arrows and
 * the text box.
 */

public class MObjectPlugger extends CommandPlugger {
    private static final long serialVersionUID = -3008955269420953203L;
	/**
	 * Shared by all instances; each registration call site fills it through classForName when it
	 * is still null and reuses it afterwards.
	 */
	static Class classMObjectPlugger;

    public void init(String dummy) {
        super.init(dummy);

        // Add Shapes, Arrows...
        addGraphics("/graphics", classMObjectPlugger == null ? (classMObjectPlugger = classForName("beldetia.marvin.sketch.MObjectPlugger")) : classMObjectPlugger);

        // Add curved arrows
        addEFlowArrows("/eflow", classMObjectPlugger == null ? (classMObjectPlugger = classForName("beldetia.marvin.sketch.MObjectPlugger")) : classMObjectPlugger);

        // Prototype text box spans 0.1 to 0.9 on both x and y, so it sits inside the unit square
        // drawn in black with the text " T".
        MTextBox tmpTextBox = new MTextBox();
        tmpTextBox.setLineColor(Color.black);
        tmpTextBox.setCorners(new MPoint(0.1, 0.1, 0.), new MPoint(0.9, 0.9, 0.));
        tmpTextBox.setText(" T");
        addCommand("insertText", "TextBoxSM", tmpTextBox, "/", classMObjectPlugger == null ? (classMObjectPlugger = classForName("beldetia.marvin.sketch.MObjectPlugger")) : classMObjectPlugger);
    }

    /**
     * Returns 3, the count of commands added directly to groupName (line, polyline, rectangle);
     * the two arrow commands go into the nested arrow folder and are not counted.
     */
    protected int addGraphics(String groupName, Class groupNameClass) {
        addFolder(groupName, groupNameClass);

        addCommand("insertGraphicsLine",
                   "LineSM",
                   new MPolyline(
                                 new MPoint(0., 0.5, 0.),
                                 new MPoint(1.3, 0.5, 0.)),
                   groupName, groupNameClass);

        addGraphicsArrow("/graphics/arrow", classMObjectPlugger == null ? (classMObjectPlugger = classForName("beldetia.marvin.sketch.MObjectPlugger")) : classMObjectPlugger);

        MPolyline tmpPolyline = new MPolyline();
        // Four points zigzag from x=0 to x=1.3; having more than two points is what makes
        // getCommand classify this shape as a polyline rather than a line.
        MPoint[] points = new MPoint[4];

        points[0] = new MPoint(0., 0.5, 0.);
        points[1] = new MPoint(0.5, 0.1, 0.);
        points[2] = new MPoint(0.9, 0.9, 0.);
        points[3] = new MPoint(1.3, 0.4, 0.);
        tmpPolyline.setPoints(points);
        addCommand("insertGraphicsPolyline",
                   "PolylineSM", tmpPolyline,
                   groupName, groupNameClass);

        addCommand("insertGraphicsRectangle",
                   "RectangleSM",
                   new MRectangle(new MPoint(0., 0., 0.),
                                  new MPoint(1.3, 1., 0.),
                                  null, null),
                   groupName, groupNameClass);

        return 3;
    }

    protected void addGraphicsArrow(String groupName, Class groupNameClass) {
        addFolder(groupName, groupNameClass);

        // Mode 1 sets only bit 1, so the arrow gets a head and no tail.
        addCommand("insertGraphicsArrowRegular",
                   "ArrowSM$Regular",
                   createArrow(1),
                   groupName, groupNameClass);

        // Mode 3 sets bits 1 and 2, giving heads at both ends.
        addCommand("insertGraphicsArrowTwoHeaded",
                   "ArrowSM$TwoHeaded",
                   createArrow(3),
                   groupName, groupNameClass);
    }

    // bit 1: arrow head, bit 2: arrow tail
    private MPolyline createArrow(int arrowmode) {
        MPolyline tmparrow = new MPolyline(
                                           new MPoint(0., 0.5, 0.),
                                           new MPoint(1.3, 0.5, 0.));
        // Example: mode 3 gives 3&1=1 and 3&2=2, so both ends get width 0.35 and length 0.5; mode
        // 1 gives 1&2=0 and skips the tail block.
        if ((arrowmode & 1) != 0) {
            tmparrow.setArrowWidth(MPolyline.HEAD, 0.35);
            tmparrow.setArrowLength(MPolyline.HEAD, 0.5);
        }
        if ((arrowmode & 2) != 0) {
            tmparrow.setArrowWidth(MPolyline.TAIL, 0.35);
            tmparrow.setArrowLength(MPolyline.TAIL, 0.5);
            tmparrow.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
        }
        return tmparrow;
    }

    protected int addEFlowArrows(String groupName, Class groupNameClass) {
        addFolder(groupName, groupNameClass);

        addCommand("insertEFlow1", "EFlow1SM",
                   createCurvedArrowIcon(1),
                   groupName, groupNameClass);

        addCommand("insertEFlow2", "EFlowSM",
                   createCurvedArrowIcon(2),
                   groupName, groupNameClass);
        // Returns 2, the number of commands added to this folder.
        return 2;
    }

    /**
     * The electron count is stored in the MEFlow; getCommand reads it back, mapping 1 to
     * insertEFlow1 and any other count to insertEFlow2.
     */
    private MObject createCurvedArrowIcon(int numelectrons) {
        MEFlow eflowIcon = new MEFlow(
                                      new MPoint(0., 0.5, 0.),
                                      new MPoint(1.3, 0.5, 0.),
                                      numelectrons);
        // Curved arrows get a 90 degree arc and a head of 0.3 by 0.3, smaller than the 0.35 by 0.5
        // straight-arrow heads.
        eflowIcon.setArcAngle(90.);
        eflowIcon.setArrowLength(MPolyline.HEAD, 0.3);
        eflowIcon.setArrowWidth(MPolyline.HEAD, 0.3);
        return eflowIcon;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so the registration expressions need no
            // try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * The MEFlow test runs before the MPolyline test, so an MEFlow maps to an eflow command even
     * if it is also an MPolyline. Any two-point polyline, including arrows from createArrow, maps
     * to insertGraphicsLine. Null or any other type returns null.
     */
    public String getCommand(MObject mobj) {
        if (mobj instanceof MTextBox) {
            return "insertText";
        } else if (mobj instanceof MRectangle) {
            return "insertGraphicsRectangle";
        } else if (mobj instanceof MEFlow) {
            return ((MEFlow) mobj).getNumElectrons() == 1
                ? "insertEFlow1" : "insertEFlow2";
        } else if (mobj instanceof MPolyline) {
            return ((MPolyline) mobj).getPointCount() == 2
                ? "insertGraphicsLine" : "insertGraphicsPolyline";
        } else {
            return null;
        }
    }

    ///////////////////////////////////////////////////
    ////// Serializable
    ///////////////////////////////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format version 0; readObject rejects any larger value.
        out.writeByte(0); // version
    }

    private void readObject(ObjectInputStream in)
         throws ClassNotFoundException , IOException{
        byte version = in.readByte();
        // Only versions above 0 are refused, so a stream written by a newer format fails with an
        // IOException instead of being misread.
        if (version > 0) {
            throw new IOException("Cannot deserialize graphics object plugger with future " +
                                  "version (" + version + ")");
        }
    }
    
}
