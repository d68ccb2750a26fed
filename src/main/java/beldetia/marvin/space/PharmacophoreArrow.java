/*
 * Draws a pharmacophore arrow, a cylindrical shaft topped by a cone, at a position and along a
 * direction held as a GeomCalc vector handle, using OpenGL display lists. An outer list holds
 * position, orientation, colour and blend state, and an inner list holds the shaft and head
 * geometry; the outer list calls the inner one by index. Two dirty flags record which list a
 * setter has made stale, and the lists are allocated on the first draw call and rebuilt lazily on
 * later draws. Solid arrows are drawn by draw, while mesh and transparent ones are drawn only
 * through drawTransparentPart.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.util.ArrayTools;

import java.awt.Color;

import net.java.games.jogl.GL;

public class PharmacophoreArrow extends GraphicComponent {

    // default parameters for arrow
    private static final double DEFAULT_RADIUS = 0.1;
    private static final double DEFAULT_LENGTH = 1;

    // default precision for arrow
    private static final int DEFAULT_H_PRECISION = 30;
    private static final int DEFAULT_M_PRECISION = 20;
    private static final int DEFAULT_L_PRECISION = 14;

    // draw types
    private static final int DRAW_TYPE_FILLED = 1;
    private static final int DRAW_TYPE_TRANSPARENT = 2;
    private static final int DRAW_TYPE_WIRE = 3;

    public static final String[] DRAW_TYPES = new String[] {
        "Solid", "Mesh", "Transparent"
    };
    /**
     * Parallel to DRAW_TYPES by index, so "Mesh" maps to the wire type and "Transparent" to the
     * transparent type, even though the numeric constants are declared in another order.
     */
    private static final int[] DRAW_TYPE_VALUES = new int[] {
        DRAW_TYPE_FILLED, DRAW_TYPE_WIRE, DRAW_TYPE_TRANSPARENT
    };

    /**
     * Signed bytes for glColor4b, where 127 is full intensity, so this is drawn as yellow;
     * getColor reports awtColor instead, which nothing here keeps in step with this array.
     */
    private byte color[] = {127, 127, 0};
    private Color awtColor = Color.YELLOW;

    private double x = 0;
    private double y = 0;
    private double z = 0;

    /**
     * Integer handle into GeomCalc's vector storage rather than an object; it is the arrow's
     * direction, starting at +Y and changed only by rotate or reset by setPosition.
     */
    private int vector;

    private double radius = DEFAULT_RADIUS;
    private double length = DEFAULT_LENGTH;

    private boolean highlighted = false;
    private boolean initialized = false;

    private int precision = DEFAULT_M_PRECISION;

    // OpenGL cone and cylinder
    private Cylinder arrowHead;
    private Cylinder arrow;

    // indices of OpenGL display lists
    private int displayList = -1;
    /**
     * Inner list combining the shaft and head lists, scaled by length.
     */
    private int arrowDisplayList = -1;

    private int arrowList = -1;
    private int arrowHeadList = -1;

    private boolean needRecreateDisplayList = true;
    private boolean needRecreateArrow = true;

    public PharmacophoreArrow() {
        vector = GeomCalc.newVector(0, 1, 0);

        drawType = DRAW_TYPE_FILLED;

        modifiesOrigin = false;
    }

    public PharmacophoreArrow(ComponentElement ce) {
        float[] coords = new float[3];
        ce.getCoordinates(coords);

        x = coords[0];
        y = coords[1];
        z = coords[2];

        vector = GeomCalc.newVector(0, 1, 0);

        drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public PharmacophoreArrow(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;

        vector = GeomCalc.newVector(0, 1, 0);

        drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;

        // Moving the arrow also resets its direction to +Y, discarding earlier rotations.
        GeomCalc.setVector(vector, 0, 1, 0);

        needRecreateDisplayList = true;
    }

    /**
     * Fills the given array with the coordinates of this object.
     */
    @Override
    public void getCoordinates(final ComponentElement ce, final float[] coords) {
        coords[0] = (float) x;
        coords[1] = (float) y;
        coords[2] = (float) z;
    }

    public String getDescription() {
        return "Pharmacophore arrow";
    }

    public String toString() {
        return "Center: " + x + ", " + y + ", " + z + ", length: " + length + ", radius: " + radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        needRecreateArrow = true;
    }

    public Color getColor() {
        return awtColor;
    }

    public void select() {
        super.select();
        needRecreateDisplayList = true;
    }

    public void unSelect() {
        super.unSelect();
        needRecreateDisplayList = true;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    public void translate(float[] deltas) {
        x += deltas[0];
        y += deltas[1];
        z += deltas[2];

        needRecreateDisplayList = true;
    }

    public void rotate(float[] angles, float[] center) {
        // Each axis rotation receives the sine and cosine of half its angle and is applied in X,
        // Y, Z order; the outer list is rebuilt from the new direction.
        GeomCalc.rotateX(vector, Math.sin(angles[0] * 0.5), Math.cos(angles[0] * 0.5));
        GeomCalc.rotateY(vector, Math.sin(angles[1] * 0.5), Math.cos(angles[1] * 0.5));
        GeomCalc.rotateZ(vector, Math.sin(angles[2] * 0.5), Math.cos(angles[2] * 0.5));

        needRecreateDisplayList = true;
        notifyCoordinateChange();
    }

    public void resize(double dx, double dy, double dz) {
        // Deltas are damped tenfold: with length 1 and dy 5, length becomes 1.5, while with length
        // 9.8 the same dy would give 10.3 and is refused, leaving length unchanged.
        dx /= 10;
        dy /= 10;
        dz /= 10;

        // dz only changes length when both dx and dy are zero; the geometry is flagged for rebuild
        // even when a bound rejected the change.
        if (dx != 0 || dy != 0) {
            if (length + dy > 0.1 && length + dy < 10)
                length += dy;

            if (radius + dx > 0.1 && radius + dx < 1)
                radius += dx;

            needRecreateArrow = true;
        } else if (dz != 0) {
            if (length + dz > 0.1 && length + dz < 10)
                length += dz;

            needRecreateArrow = true;
        }
    }

    public boolean isControllable(String name) {
        // Every control name is accepted while the arrow is active and none otherwise.
        if (!active)
            return false;

        return true;
    }

    public boolean hasTransparentPart() {
        return drawType != DRAW_TYPE_FILLED;
    }

    public void drawTransparentPart() {
        if (!visible)
            return;

        // Display lists need the GL context, so indices are allocated and both lists built on the
        // first call from either draw path.
        if (!initialized) {
            initDraw();
            initialized = true;
        }

        generateNecessaryDisplayLists();

        if (highlighted) {
            // white ambient/specular material on the front faces
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.whiteF);
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF);
            gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
        }

        gl.glCallList(displayList);

        if (highlighted) {
            // restore gray material on both faces
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
        }
    }

    public void draw() {
        // Non-solid draw types are left to drawTransparentPart, matching hasTransparentPart.
        if (!visible || drawType != DRAW_TYPE_FILLED)
            return;

        if (!initialized) {
            initDraw();
            initialized = true;
        }

        generateNecessaryDisplayLists();

        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.whiteF);
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF);
            gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
        }

        gl.glCallList(displayList);

        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
        }
    }

    private void initDraw() {
        // Indices must exist before any list is compiled; the arrow list is built first, though
        // the outer list only stores a call to it by index.
        setListIndices();

        generateArrowList();
        needRecreateArrow = false;

        generateDisplayList();
        needRecreateDisplayList = false;
    }

    private void generateNecessaryDisplayLists() {
        // Because the outer list calls the arrow list by index, recompiling only the arrow list is
        // enough for a radius, length or quality change to show.
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateArrow) {
            generateArrowList();
            needRecreateArrow = false;
        }
    }

    private void setListIndices() {
        displayList = gl.glGenLists(1);
        arrowDisplayList = gl.glGenLists(1);

        arrowList = gl.glGenLists(1);
        arrowHeadList = gl.glGenLists(1);
    }

    private void generateDisplayList() {
        gl.glNewList(displayList, GL.GL_COMPILE);

        gl.glDisable(GL.GL_CULL_FACE);
        gl.glPushMatrix();

        if (drawType == DRAW_TYPE_WIRE) {
            // line polygon mode with blending
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glDisable(GL.GL_CULL_FACE);
            gl.glEnable(GL.GL_BLEND);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            // alpha blending without depth writes
            gl.glDisable(GL.GL_CULL_FACE);
            gl.glEnable(GL.GL_BLEND);
            gl.glDepthMask(false);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        }

        // Active arrows are pink; alpha 63 is roughly half opacity, which only shows when blending
        // is enabled.
        if (active) {
            gl.glColor4b(Colors.pink[0], Colors.pink[1], Colors.pink[2], (byte) 63);
        } else {
            gl.glColor4b(color[0], color[1], color[2], (byte) 63);
        }

        gl.glTranslated(x, y, z);

        // Rotates +Z, the axis the geometry is built along, onto the direction vector: the angle
        // is acos of its Z component and the axis is the cross product (−y, x, 0); for the default
        // (0, 1, 0) this is 90 degrees about −X, which turns +Z into +Y.
        double r = Math.acos(GeomCalc.getZ(vector)) * 180 / Math.PI;
        gl.glRotated(r, -GeomCalc.getY(vector), GeomCalc.getX(vector), 0);

        if (active) {
            gl.glColor4b(Colors.pink[0], Colors.pink[1], Colors.pink[2], (byte) 63);
        } else {
            gl.glColor4b(color[0], color[1], color[2], (byte) 63);
        }

        gl.glCallList(arrowDisplayList);

        // Undoes the mode-specific state so later objects draw filled, opaque, with depth writes
        // and culling.
        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_CULL_FACE);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glEnable(GL.GL_CULL_FACE);
            gl.glDisable(GL.GL_BLEND);
            gl.glDepthMask(true);
        }

        gl.glPopMatrix();
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEndList();
    }

    private void generateArrowList() {
        // Geometry depends on precision and radius only; length is applied below by scaling, so
        // shaft and head are regenerated on every rebuild.
        arrow = Renderer.cylinders.getCylinder(precision, 1, radius);
        arrow.generateRendererDisplayList(arrowList, gl);

        arrowHead = Renderer.cylinders.getCone(precision, radius * 1.4);
        arrowHead.generateRendererDisplayList(arrowHeadList, gl);

        gl.glNewList(arrowDisplayList, GL.GL_COMPILE);
        gl.glPushMatrix();

        // Stretches the shaft along Z to the absolute length; a negative length is flipped 180
        // degrees about X so the shaft points along −Z.
        gl.glScaled(1, 1, Math.abs(length));

        if (length < 0)
            gl.glRotated(180, 1, 0, 0);

        gl.glCallList(arrowList);

        gl.glPopMatrix();
        // These transforms sit outside the push/pop and carry past this list, but the outer list's
        // own push/pop keeps them from leaking further; the head sits at the shaft tip with height
        // 0.2·length, so a 1.5 shaft gets a 0.3 head of base radius 1.4·radius.
        gl.glTranslated(0, 0, length);

        if (length < 0)
            gl.glRotated(180, 1, 0, 0);

        gl.glScaled(1, 1, length * .2);

        gl.glCallList(arrowHeadList);

        gl.glEndList();
    }

    protected void pickObject(final int n, double[] minDepth, final float[] pickMatrix) {
        // Transforms the arrow's position by the pick matrix to get its depth, then frees the
        // temporary GeomCalc handle so the vector storage does not grow with each pick.
        int newVector = GeomCalc.newVector((float) x, (float) y, (float) z);
        
        GeomCalc.multVectorWithMatrix(newVector, pickMatrix);
        
        pickedItem = new ComponentElement(this, 1, selectBuf.get(n));
        
        // The transformed Z goes into minDepth only when the picked element is visible.
        if (isVisible(pickedItem))
            minDepth[0] = GeomCalc.getZ(newVector);
        
        GeomCalc.deleteVector(newVector);
    }

    public void setDrawType(String dt) {
        int dti = ArrayTools.indexInArray(DRAW_TYPES, dt);

        // Names not in DRAW_TYPES are ignored and leave the draw type as it was.
        if (dti != -1) {
            drawType = DRAW_TYPE_VALUES[dti];
            needRecreateDisplayList = true;
        }
    }

    public String getDrawType() {
        // draw type values start at 1, so map them back to their names
        for (int i = 0; i < DRAW_TYPE_VALUES.length; i++)
            if (DRAW_TYPE_VALUES[i] == drawType)
                return DRAW_TYPES[i];

        return DRAW_TYPES[drawType];
    }

    public void setRenderingQuality(String quality) {
        // Names are matched case-insensitively to levels 1 to 3, and unknown names change nothing.
        if (quality.equalsIgnoreCase("medium") && renderingQuality != 2)
            setRenderingQuality(2);
        else if (quality.equalsIgnoreCase("high") && renderingQuality != 3)
            setRenderingQuality(3);
        else if (quality.equalsIgnoreCase("low") && renderingQuality != 1)
            setRenderingQuality(1);
    }

    public void setRenderingQuality(int quality) {
        if (this.renderingQuality == quality)
            return;

        renderingQuality = quality;

        // Quality values other than 1 to 3 are stored but leave precision unchanged; in either
        // case the arrow geometry is rebuilt.
        if (quality == 3)
            precision = DEFAULT_H_PRECISION;
        else if (quality == 2)
            precision = DEFAULT_M_PRECISION;
        else if (quality == 1)
            precision = DEFAULT_L_PRECISION;

        needRecreateArrow = true;
    }

    public void setDrawProperty(String key, String value) {
        // Both keys are checked independently and case-insensitively, and any other key is
        // ignored.
        if (key.equalsIgnoreCase("PharmacophoreArrow.DrawType"))
            setDrawType(value);

        if (key.equalsIgnoreCase("Quality"))
            setRenderingQuality(value);
    }
}
