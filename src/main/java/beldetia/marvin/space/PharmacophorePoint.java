package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.util.ArrayTools;

import java.awt.Color;

import net.java.games.jogl.GL;

/**
 * Class for representing a molecule element in the
 * pharmacophore modeling module. It biologically represent
 * a pharmacophore point in a reception site. This could be
 * interpreted as a pharmacophore point, an element of a queried
 * pharmacophore or an aligment point between two pharmacophores
 * or reception sites. Visual representation is a sphere with
 * an arbitrary radius which can be interpreted as a minimal
 * interaction distance.
 * Pharmacophore point has various qualities which are described by
 * predefined set binary properties.
 * <p>Available pharmacophore quality properties:
 *  <li> Acceptor
 *  <li> Donor
 *  <li> Hydrofobic
 *  <li> Aromatic
 *  <li> Anionic
 *  <li> Cationic
 *  <li> Excluded
 */
public class PharmacophorePoint extends GraphicComponent {
    /** Default radius of a pharmacophore point */
    public static final double DEFAULT_RADIUS = 1.0;

    /**
     * Sphere precision for rendering qualities 3, 2 and 1 (high, medium, low).
     */
    private static final int DEFAULT_H_PRECISION = 30;
    private static final int DEFAULT_M_PRECISION = 20;
    private static final int DEFAULT_L_PRECISION = 14;

    private static final int DRAW_TYPE_FILLED = 1;
    private static final int DRAW_TYPE_TRANSPARENT = 2;
    private static final int DRAW_TYPE_WIRE = 3;
    /** Possible ways of displaying component */
    public static final String[] DRAW_TYPES = {"Solid", "Mesh", "Transparent"};
    /**
     * Paired by position with DRAW_TYPES.
     */
    private static final int[] DRAW_TYPE_VALUES = {
        DRAW_TYPE_FILLED, DRAW_TYPE_WIRE, DRAW_TYPE_TRANSPARENT
    };

    /** 0x00 - Type unknown */
    public static final int UNKONWN_TYPE = 0x00;
    /** 0x01 - Acceptor pharmacophore type */
    public static final int ACCEPTOR_TYPE = 0x01;
    /** 0x02 - Donor pharmacophore type */
    public static final int DONOR_TYPE = 0x02;
    /** 0x04 - Anionic pharmacophore type */
    public static final int ANIONIC_TYPE = 0x04;
    /** 0x08 - Cationic pharmacophore type */
    public static final int CATIONIC_TYPE = 0x08;
    /** 0x10 - Hydrophobic pharmacophore type */
    public static final int HYDROPHOBIC_TYPE = 0x10;
    /** 0x20 - Aromatic pharmacophore type */
    public static final int AROMATIC_TYPE = 0x20;
    /** 0x1000 - Excluded pharmacophore type */
    public static final int EXCLUDED_TYPE = 0x1000;

    /** Pharmacophore point type  */
    private int pharmacophoreType = UNKONWN_TYPE;


    /** The pharmacophore point's original 24 bit color */
    private byte[] color = new byte[3];

    /** The pharmacophore point's final (possibly highlighted) color */
    private Color awtColor = Color.WHITE;

    /** Pharmacophore point's cartesian X coordinate */
    private double x = 0;
    /** Pharmacophore point's cartesian Y coordinate */
    private double y = 0;
    /** Pharmacophore point's cartesian Z coordinate */
    private double z = 0;

    /** The radius of the pharmacophore point */
    private double radius = DEFAULT_RADIUS;
    /** True indicates that the pharmacophore point is highlighted */
    private boolean highlighted = false;
    /** True indicates if the pharmacophore point is fully initialized */
    private boolean initialized = false;
    /** How detailed the pharmacophore point ball is */
    int precision = DEFAULT_M_PRECISION;

    /**
     * GL list indices stay -1 until the first draw allocates them.
     */
    private Sphere ball = null;
    private int displaylist = -1;
    private int ballDlist = -1;

    /** True indicates if the geometry has to be regenarated due to some changes*/
    protected boolean needRecreateBall = true;
    /** True indicates if the <code>displaylist</code> has to be regenarated */
    protected boolean needRecreateDisplayList = true;

    //normal pharmacophore point colors
    private static byte[] unknownColor = {127,127,127};
    /**
     * Palette channels stay within 0..127 because they are signed bytes; setColor doubles them for
     * AWT.
     */
    private static byte[] anionicColor = {102,0,0};
    private static byte[] cationicColor = {0,0,102};
    private static byte[] acceptorColor = {127,0,0};
    private static byte[] donorColor = {0,0,127};
    private static byte[] hydrophobicColor = {127,127,0};
    private static byte[] aromaticColor = {0,127,0};
    private static byte[] excludedColor = {38,38,38};

    /**
     * Creates a pharmacophore point with an unknown type on the origin
     * (X=0,Y=0,Z=0).
     */
    public PharmacophorePoint() {
        super();
        // Newly created points are drawn transparent and do not move the scene origin.
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
    }

    /**
     * Creates a prharmacophore point on the position of the
     * given atom and of an unknown type.
     */
    public PharmacophorePoint(ComponentElement ce) {
        // The point copies the element's coordinates once and does not track later moves of that
        // element.
        float[] coords = new float[3];
        ce.getCoordinates(coords);
        this.x = coords[0];
        this.y = coords[1];
        this.z = coords[2];
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
        setBoundingBox();
    }

    /**
     * Creates a prharmacophore point on the given position
     * and of an unknown type.
     */
    public PharmacophorePoint(double xPos,double yPos,double zPos) {
        super();
        this.x = xPos;
        this.y = yPos;
        this.z = zPos;
        drawType = DRAW_TYPE_TRANSPARENT;
        modifiesOrigin = false;
        setBoundingBox();
    }

    /*********************************************************************
     *                                                                   *
     * INTERFACE GRAPHIC COMPONENT BEGIN                                 *
     *                                                                   *
     *********************************************************************/

   /**
     * Sets the position of the pharmacophore point.
     */
    public void setPosition(double xPos,double yPos,double zPos) {
        this.x = xPos;
        this.y = yPos;
        this.z = zPos;
        needRecreateDisplayList = true;
        setBoundingBox();
    }

    /**
     * Local coordinates are global for the atom.
     */
    public void getCoordinates(ComponentElement ce,float[] coords) { 
        // The element argument is not used; the point has a single position.
        coords[0] = (float)x;
        coords[1] = (float)y;
        coords[2] = (float)z;
    }

    /**
     * Return the pharmacophore type of this pharmacophore point.
     * @return the pharmacophore type
     */
    public String getDescription() {
        // The type name already ends in a space, so "point" follows it directly.
        return (new StringBuffer(getTypeName()).append("point")).toString();
    }

    /**
     * Returns the concatenated human readable string representation of the
     * pharmacophore types, enabled for this pharmacophore point.
     * @return The type name
     */
    private String getTypeName() {
        // Each set flag adds its name followed by a space, so getDescription yields for example
        // "Acceptor point" or "Anionic Donor point".
        if (pharmacophoreType == UNKONWN_TYPE) {
            return "Unknown ";
        }
        StringBuffer typeName = new StringBuffer();
        if (isAnionic()) {
            typeName.append("Anionic ");
        }
        if (isCationic()) {
            typeName.append("Cationic ");
        }
        if (isAromatic()) {
            typeName.append("Aromatic ");
        }
        if (isHydrophobic()) {
            typeName.append("Hydrophobic ");
        }
        if (isAcceptor()) {
            typeName.append("Acceptor ");
        }
        if (isDonor()) {
            typeName.append("Donor ");
        }
        if (isExcluded()) {
            typeName.append("Excluded ");
        }
        return typeName.toString();
    }

    /**
     * Gets the string representation of this pharmacophore point. Format is:
     * <code>"Pharmacophore Point, center: x, y, z, radius: r"</code>
     */
    public String toString() {
        return (new StringBuffer("Pharmacophore Point, center: ")).
            append(x).
            append(", ").
            append(y).
            append(", ").
            append(z).
            append(", radius: ").
            append(radius).
            toString();
    }

    /**
     * Gets the current radius of the pharmacophore point
     */
    public double getRadius() {
        return this.radius;
    }

    /**
     * Sets the radius of the pharmacophore point.
     * @param newRadius The new radius of the pharmacophore point ball
     */
    public void setRadius(double newRadius) {
        // Only the ball geometry depends on the radius, so the outer display list is kept.
        this.radius = newRadius;
        this.needRecreateBall = true;
    }
       
    /**
     * Gets the AWT color of this pharmacophore point
     * @return the color
     */
    public Color getColor() {
        return this.awtColor;
    }

    public void select() {
        super.select();
        // The display list is recompiled so it reflects the changed selection state.
        needRecreateDisplayList = true;
    }

    public void unSelect() {
        super.unSelect();
        needRecreateDisplayList = true;
    }

    /*********************************************************************
     *                                                                   *
     * INTERFACE GRAPHIC COMPONENT END                                   *
     *                                                                   *
     *********************************************************************/

    /**
     * Checks if the pharmacophore point is highlighted.
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Highlights the pharmacophore point.
     */
    public void setHighlighted(boolean oval) {
        this.highlighted = oval;
    }


    /*********************************************************************
     *                                                                   *
     * INTERFACE CONTROLLABLE BEGIN                                      *
     *                                                                   *
     *********************************************************************/
    /**
     * Moves the pharmacophore point
     */
    public void translate(float[] deltas) {
        this.x += deltas[0];
        this.y += deltas[1];
        this.z += deltas[2];
        // The translation is compiled into the display list, so moving the point requires
        // recompiling it.
        needRecreateDisplayList = true;
        notifyCoordinateChange();
    }

    /**
     * Resizes the pharmacophore point. X and Z parameters are ignored.
     *
     */
    public void resize(double dx,double dy,double dz) {
        // Only dy drives the radius, at a tenth per unit. Shrinking is refused once the radius is
        // at or below 0.3, and growing once it is at or above 10. One step can still cross a
        // limit, for example 0.35 with dy=-1 gives 0.25.
        double delta = dy / 10;
        if (this.radius > 0.3 || delta > 0) {
            if (this.radius < 10 || delta < 0) {
                this.setRadius(radius + delta);
            }
        }
    } 

    /**
     * Looks if the selected control type is applicable for the Pharmacophore Point
     * @param controlType <code>String</code> containing the name of the control
     */
    public boolean isControllable(String controlType) {
        // Inactive points accept no controls; only Shift and Resize are supported, matched
        // case-insensitively.
        if (!active) {
            return false;
        }
        if (controlType.equalsIgnoreCase("Shift")) {
            return true;
        }
        if (controlType.equalsIgnoreCase("Resize")) {
            return true;
        }
        return false;
    }

    /*********************************************************************
     *                                                                   *
     * INTERFACE CONTROLLABLE END                                        *
     *                                                                   *
     *********************************************************************/
    public boolean hasTransparentPart() {
        // Filled points are drawn in the opaque pass (draw) and all other types in the transparent
        // pass, so each point is drawn exactly once.
        return drawType != DRAW_TYPE_FILLED;
    }

    public void drawTransparentPart() {
        drawComponent();
    }

    /**
     * Draws the pharmacophore point.
     */
    public void draw() {
        if (drawType != DRAW_TYPE_FILLED) {
            return;
        }
        drawComponent();
    }

    /**
     * Components's own drawing method.
     * Calls openGL to draw current pharmacophore point according to his
     * parameters.
     */
    private void drawComponent() {
        if (!visible) {
            return;
        }
        // GL objects are created lazily on the first draw, when the gl context is available.
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        // Highlight material is set only for this call and is reset to the gray values below, so
        // later components are not affected.
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT,GL.GL_AMBIENT,Colors.whiteF);
            gl.glMaterialfv(GL.GL_FRONT,GL.GL_SPECULAR,Colors.whiteF);
            gl.glMaterialf(GL.GL_FRONT,GL.GL_SHININESS,30.0f);
        }
        gl.glCallList(displaylist);
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK,GL.GL_AMBIENT,Colors.grayF);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK,GL.GL_SPECULAR,Colors.grayF);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK,GL.GL_SHININESS,100.0f);
        }
    }

    /**
     * Sets the AWT Color of the Pharmacophore Point based on its
     * Pharmacophore properties.
     */
    private void setColor() {
        // Cleared first because blur treats an all-zero target as "nothing mixed yet".
        color[0] = 0;
        color[1] = 0;
        color[2] = 0;
        if (pharmacophoreType == UNKONWN_TYPE) {
            color[0] = unknownColor[0];
            color[1] = unknownColor[1];
            color[2] = unknownColor[2];
        } else {
            // The order of these checks matters. Each blur scales the earlier result by 0.6, so a
            // type mixed in later weighs more in the final color.
            if (isAcceptor()) {
                blur(acceptorColor,color);
            }
            if (isDonor()) {
                blur(donorColor,color);
            }
            if (isHydrophobic()) {
                blur(hydrophobicColor,color);
            }
            if (isAromatic()) {
                blur(aromaticColor,color);
            }
            if (isAnionic()) {
                blur(anionicColor,color);
            }
            if (isCationic()) {
                blur(cationicColor,color);
            }
            if (isExcluded()) {
                blur(excludedColor,color);
            }
            // The active state is folded into the stored color here as well as being drawn
            // directly in generateDisplayList.
            if (active) {
                blur(Colors.pink,color);
            }
        }
        // Palette bytes stay in 0..127, and doubling maps them to 0..254 for AWT. For example, 76
        // becomes 152 and 127 becomes 254.
        awtColor = new Color(2*(int)color[0],2*(int)color[1],2*(int)color[2]);
    }

    /**
     * Mixes a palette color into the accumulated color. The first color into an all-zero target is
     * copied as is. Later ones are averaged with a 0.6 weight instead of 0.5 and clamped to 127 so
     * the value stays a valid positive byte. For example, acceptor {127,0,0} then donor {0,0,127}
     * gives {76,0,76}.
     */
    private void blur(byte[] blurIn,byte[] blurInto) {
        if ((blurInto[0]==0) && (blurInto[1]==0) && (blurInto[2]==0)) {
            blurInto[0] = blurIn[0];
            blurInto[1] = blurIn[1];
            blurInto[2] = blurIn[2];
        } else {
            int r,g,b;
            r = (int) (((int)blurInto[0] + (int)blurIn[0])*0.6);
            g = (int) (((int)blurInto[1] + (int)blurIn[1])*0.6);
            b = (int) (((int)blurInto[2] + (int)blurIn[2])*0.6);
            blurInto[0] = (r > 127)?(byte)127:(byte)r;
            blurInto[1] = (g > 127)?(byte)127:(byte)g;
            blurInto[2] = (b > 127)?(byte)127:(byte)b;
        }
    }

    /**
     * Initialization during the first drawing.
     */
    private void initDraw() {
        setListIndices();
        generateBallDlist();
        needRecreateBall = false;
        setColor();
        generateDisplayList();
        needRecreateDisplayList = false;
    }

    /**
     * Regenerates the display lists whose source data changed since
     * the last drawing.
     */
    private void generateNecessaryDisplayLists() {
        // Recompiling the outer list uses the current ballDlist index, so both lists must already
        // exist; initDraw guarantees that on the first draw.
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateBall) {
            generateBallDlist();
            needRecreateBall = false;
        }
    }

    /**
     * Sets the display list indices for the drawing.
     */
    private void setListIndices() {
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
    }

    /**
     * Creates the display list based on drawType
     * and the active state for
     * quick drawing.
     */
    private void generateDisplayList() {
        // The translation, color and blend state are baked in at compile time, so any change to
        // position, draw type, color or active state needs needRecreateDisplayList.
        gl.glNewList(displaylist, GL.GL_COMPILE);
        {
            gl.glPushMatrix();

            if(drawType == DRAW_TYPE_WIRE) {
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK,GL.GL_LINE);
                gl.glDisable(GL.GL_CULL_FACE);
                gl.glEnable(GL.GL_BLEND);
            } else if(drawType == DRAW_TYPE_TRANSPARENT) {
                gl.glDisable(GL.GL_CULL_FACE);
                gl.glEnable(GL.GL_BLEND);
                // Transparent balls don't write depth, so objects behind them stay visible.
                gl.glDepthMask(false);
                gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            }
            gl.glTranslated(this.x, this.y, this.z);
            if (active) {
                byte[] activeColor = Colors.pink;
                // glColor4b maps 127 to 1.0, so an alpha of 63 is about half opacity.
                gl.glColor4b(activeColor[0],activeColor[1],activeColor[2],(byte)63);
            } else {
                gl.glColor4b(color[0],color[1],color[2],(byte)63);
            }
            gl.glCallList(ballDlist);
            // The GL state changed above is restored here, so later components are drawn with fill
            // mode, culling and depth writes back on.
            if(drawType == DRAW_TYPE_WIRE) {
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK,GL.GL_FILL);
                gl.glDisable(GL.GL_BLEND);
                gl.glEnable(GL.GL_CULL_FACE);
            } else if(drawType == DRAW_TYPE_TRANSPARENT) {
                gl.glEnable(GL.GL_CULL_FACE);
                gl.glDisable(GL.GL_BLEND);
                gl.glDepthMask(true);
            }
            gl.glPopMatrix();
        }
        gl.glEndList();
    } 

   /**
    * Compiles the ball geometry of the current precision and radius
    * into its display list.
    */
    private void generateBallDlist() {
        ball = Renderer.spheres.getSphere(this.precision,this.radius);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    /**
     * Sets the bounding box around the pharmacophore point.
     */
    private void setBoundingBox() {
        // Fixed half-size of 2 around the center; the box does not follow the radius.
        float size = 2;
        boundingBox.setMin((float)x-size,
                           (float)y-size,
                           (float)z-size);
        boundingBox.setMax((float)x+size,
                           (float)y+size,
                           (float)z+size);
        boundingBox.ready();
    }

    /*********************************************************************
     *                                                                   *
     * INTERFACE PICKABLE BEGIN                                          *
     *                                                                   *
     *********************************************************************/

    /**
     * Handles picking.
     */
    protected void pickObject(int index,
                              double[] zMax,
                              float[] wmatrix) {
        if (isVisible()) {
            // The center is transformed by the view matrix so its depth can be reported through
            // zMax; the temporary vector must be deleted afterwards.
            int pickVector = GeomCalc.newVector((float)x,(float)y,(float)z);
            GeomCalc.multVectorWithMatrix(pickVector,wmatrix);
            pickedItem = new ComponentElement(this,1,
                                              selectBuf.get(index));
            zMax[0] = GeomCalc.getZ(pickVector);
            GeomCalc.deleteVector(pickVector);
        }
    }
    /*********************************************************************
     *                                                                   *
     * INTERFACE PICKABLE END                                            *
     *                                                                   *
     *********************************************************************/

    /*********************************************************************
     *                                                                   *
     * INTERFACE DRAWPROPERTIES BEGIN                                    *
     *                                                                   *
     *********************************************************************/

    /**
     * Sets the drawing method of the pharmacophore points
     * @param drawMethod <code> String </code> containing either <code>Solid
     *        </code> Mesh </code> or <code> Transparent </code> according to
     *        the desired way of drawing
     */
    public void setDrawType(String drawMethod) {
        // Unknown names are ignored. The DRAW_TYPES index selects from DRAW_TYPE_VALUES by
        // position, so the two arrays must stay in the same order.
        int newType = ArrayTools.
            indexInArray(DRAW_TYPES,drawMethod);
        if (newType != -1) {
            this.drawType = DRAW_TYPE_VALUES[newType];
            this.needRecreateDisplayList = true;
        }
    }

    /**
     * Gets the drawing method of the pharmacophores point
     * @return <code> String </code> containing either <code>Solid
     *         </code> Mesh </code> or <code> Transparent </code> according to
     *         the drawing method
     */
    public String getDrawType() {
        // Maps the stored int back to its name through the same positional pairing.
        for (int i = 0; i < DRAW_TYPE_VALUES.length; i++) {
            if (DRAW_TYPE_VALUES[i] == drawType) {
                return DRAW_TYPES[i];
            }
        }
        return DRAW_TYPES[drawType];
    }

    /**
     * Gives information if the pharmacophore is an acceptor
     */
    public boolean isAcceptor() {
        return (pharmacophoreType & ACCEPTOR_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is an acceptor
     * @param isAcceptor true if the pharmacophore is an acceptor, false otherwise
     */
    public void setAcceptor(boolean isAcceptor) {
        // The color is recomputed immediately after the flag changes, and the display list is
        // marked stale so the next draw shows the new color.
        this.setType(ACCEPTOR_TYPE,isAcceptor);
        this.setColor();
        this.needRecreateDisplayList = true;
    }

    /**
     * Gives information if the pharmacophore is a donor
     */
    public boolean isDonor() {
       return (pharmacophoreType & DONOR_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is a donor
     * @param isDonor - Can be true if the pharmacophore is a donor, false otherwise
     */
    public void setDonor(boolean isDonor) {
        this.setType(DONOR_TYPE,isDonor);
        this.setColor();
        this.needRecreateDisplayList = true;
    }

     /**
      * Gives information if the pharmacophore is hydrophobic
      */
    public boolean isHydrophobic() {
       return (pharmacophoreType & HYDROPHOBIC_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is hydrophobic
     * @param isPhobic - true if the pharmacophore is hydrophobic, false otherwise
     */
    public void setHydrophobic(boolean isPhobic) {
        this.setType(HYDROPHOBIC_TYPE,isPhobic);
        this.setColor();
        this.needRecreateDisplayList = true;
    }

    /**
     * Gives information if the pharmacophore is aromatic
     */
    public boolean isAromatic() {
       return (pharmacophoreType & AROMATIC_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is aromatic
     * @param isAromat - true if the pharmacophore is aromatic, false otherwise
     */
    public void setAromatic(boolean isAromat) {
        this.setType(AROMATIC_TYPE,isAromat);
        this.setColor();
        this.needRecreateDisplayList = true;
    }

    /**
     * Gives information if the pharmacophore is anionic
     */
    public boolean isAnionic() {
       return (pharmacophoreType & ANIONIC_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is anionic
     * @param isAnion - true if the pharmacophore is anionic, false otherwise
     */
    public void setAnionic(boolean isAnion) {
        this.setType(ANIONIC_TYPE,isAnion);
        this.setColor();
        this.needRecreateDisplayList = true;
    }

    /**
     * Gives information if the pharmacophore is cationic
     */
    public boolean isCationic() {
       return (pharmacophoreType & CATIONIC_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophor is cationic
     * @param isCat - true if the pharmacophore is cationic, false otherwise
     */
    public void setCationic(boolean isCat) {
        this.setType(CATIONIC_TYPE,isCat);
        this.setColor();
        this.needRecreateDisplayList = true;
    }


    /**
     * Gives information if the pharmacophore is excluded.
     */
    public boolean isExcluded() {
        return (pharmacophoreType & EXCLUDED_TYPE) != 0;
    }

    /**
     * Sets whether the pharmacophore is to have exculsion volume
     * @param isExclude - true if the pharmacophore is of excluded volume, false otherwise
     */
    public void setExcluded(boolean isExclude) {
        this.setType(EXCLUDED_TYPE,isExclude);
        this.setColor();
        this.needRecreateDisplayList = true;
	}

    /**
     * Sets whether a pharmacophore is of an exact characteristic
     * @param b - true if the pharmacophore is of an exact type, false otherwise
     */
    private void setType(int type,boolean b) {
        // Types are bit flags, so several can be set at once; clearing a flag leaves the others
        // untouched.
        if (b) {
            pharmacophoreType |= type;
        } else {
            pharmacophoreType &= ~type;
        }
    }

    /**
     * Sets how detailed the balls are to be rendered (Low, Medium, High)
     * @param newRenderingQuality a <code>String</code> containing "Low", "Medium"
     *        or "High" as desired
     */
    public void setRenderingQuality(String newRenderingQuality) {
        // Matching is case-insensitive; unrecognised strings change nothing.
        if(newRenderingQuality.equalsIgnoreCase("medium") &&
           this.renderingQuality!=2) {
            setRenderingQuality(2);
        } else if (newRenderingQuality.equalsIgnoreCase("high") &&
                   this.renderingQuality!=3) {
            setRenderingQuality(3);
        } else if (newRenderingQuality.equalsIgnoreCase("low") &&
                   this.renderingQuality!=1) {
            setRenderingQuality(1);
        }
    }

    /**
     * Sets the rendering quality according to an integer value.
     * @param newRenderingQuality an <code>integer</code> containing which
     *        precision is desired to be used to draw the balls.
     */
    public void setRenderingQuality(int newRenderingQuality) {
        // Repeating the current quality is a no-op, so the ball is not rebuilt needlessly. Values
        // other than 1 to 3 are stored but keep the old precision.
        if(this.renderingQuality==newRenderingQuality) {
            return;
        }
        this.renderingQuality = newRenderingQuality;
        if(newRenderingQuality == 3) {
            this.precision = DEFAULT_H_PRECISION;
        } else if(newRenderingQuality == 2) {
            this.precision = DEFAULT_M_PRECISION;
        } else if(newRenderingQuality == 1) {
            this.precision = DEFAULT_L_PRECISION;
        }
        this.needRecreateBall = true;
    }


    /**
     * Method which sets properties of the Pharmacophore Point by a "CommandSet".
     * @param commandKey the name of the property: <code>"PharmacophorePoint.DrawType"</code>,
     *        a pharmacophore type name or <code>"Quality"</code>
     * @param commandValue the new value of the property
     */
    public void setDrawProperty(String commandKey, String commandValue) {
        // Keys are case-insensitive. Type values go through Boolean.valueOf, so anything other
        // than "true" (any case) clears the flag, and unknown keys are ignored.
        if (commandKey.equalsIgnoreCase("PharmacophorePoint.DrawType")) {
            this.setDrawType(commandValue);
        } else if (commandKey.equalsIgnoreCase("Acceptor")) {
            this.setAcceptor((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Donor")) {
            this.setDonor((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Hydrophobic")) {
            this.setHydrophobic((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Aromatic")) {
            this.setAromatic((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Anionic")) {
            this.setAnionic((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Cationic")) {
            this.setCationic((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Excluded")) {
            this.setExcluded((Boolean.valueOf(commandValue)).booleanValue());
        } else if (commandKey.equalsIgnoreCase("Quality")) {
            this.setRenderingQuality(commandValue);
       }
    } 
    /*********************************************************************
     *                                                                   *
     * INTERFACE DRAWPROPERTIES END                                      *
     *                                                                   *
     *********************************************************************/
}
