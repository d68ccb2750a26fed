/*
 * Renders a single-atom hetero component (an ion) with JOGL, as a sphere or as a three-axis line
 * cross, and exposes it through the molecule iterator interfaces as one atom with no bonds. The
 * constructor reads the atom's position, element number, covalent radius and CPK color, and fixes
 * the bounding box once. Drawing relies on three display lists that the first draw() allocates and
 * compiles. Later setters for draw type, color, selection and quality only raise needRecreate
 * flags, which draw() consumes for the lists the current mode uses. setGL must be called before
 * draw or drawAtomSelection, because all GL work goes through the stored gl.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import net.java.games.jogl.GL;

public class IonVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer {

    /**
     * Sphere tessellation precisions for quality 3, 2 and 1; setQuality copies one into precision,
     * and generateBallDlist uses it.
     */
    protected static final int DEFAULT_H_PRECISION = 20;
    protected static final int DEFAULT_M_PRECISION = 16;
    protected static final int DEFAULT_L_PRECISION = 12;
    /**
     * Used to scale the sphere in Ball mode, as the half-length of each wire-cross segment, and as
     * the selection disk radius outside Spacefill mode.
     */
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_LINE_WIDTH = 2;
    protected static final Color DEFAULT_COLOR = new Color(135, 30, 206);

    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_SPACEFILL = 4;

    /**
     * Static and shared by all instances; each constructor puts the same three name-to-code
     * entries again, so the contents do not change.
     */
    protected static HashMap drawTypes = new HashMap();

    protected Properties drawProperties = new Properties();


    MacroMolecule.HeteroComponent ion = null;

    /**
     * Ion centre and covalent radius, set once in the constructor; radius sizes the sphere only in
     * Spacefill mode.
     */
    double x,y,z,radius;
    double ballRadius = DEFAULT_BALL_RADIUS;
    double lineWidth = DEFAULT_LINE_WIDTH;
    int atNo;

    MacroMoleculeComponent mmc = null;

    GL gl = null;
    protected BoundingBox boundingBox = new BoundingBox();

    private int drawType = DRAW_TYPE_SPACEFILL;
    // 1: CPK coloring, 2: user defined color
    private int colorType = 1;
    /**
     * 1 = low, 2 = medium, 3 = high, matching the precision constants.
     */
    private int quality = 2;
    private boolean visible = true;
    private boolean highlighted = false;

    int precision = DEFAULT_M_PRECISION;
    protected Sphere ball = null;
    protected boolean selected = false;
    /**
     * Display list ids stay 0 until setListIndices runs on the first draw().
     */
    protected int displaylist = 0;
    protected int ballDlist = 0;
    protected int wireDlist = 0;
    protected boolean needRecreateBall = true;
    protected boolean needRecreateDisplayList = true;
    protected boolean needRecreateWire = true;
    protected boolean initialized = false;

    MoleculeIterators.AtomIteratorInterface atoms = null;
    MoleculeIterators.AtomPropertyInterface atomPros = null;

    protected Color color = DEFAULT_COLOR;
    private Color cpkcolor;

    public IonVisualizer(MacroMolecule.HeteroComponent ion, MacroMoleculeComponent mmc) {
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        this.ion = ion;
        this.mmc = mmc;
        atoms = this.ion.getAtomIterator(false);
        atomPros = this.ion.getAtomProperty();

        // Any atom count other than one falls back to the origin, atomic number 1, radius 1 and a
        // pink color, so drawing can still proceed.
        if (atoms.getCount() != 1) {
            System.out.println("Not exactly 1 atom in ION! " + atoms.getCount());
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
            atNo = 1;
            radius=1;


            byte[] colorb=Colors.pink2;
            // Each color byte is doubled to reach Color's 0–255 range; for example a byte of 60
            // becomes 120.
            cpkcolor=new Color(colorb[0]*2,colorb[1]*2,colorb[2]*2);

        } else {
            // Reads atom 0 of the underlying molecule directly rather than through the atom
            // iterator.
            MolAtom at=ion.getMolecule().getAtom(0);
            this.x = at.getX();
            this.y = at.getY();
            this.z = at.getZ();
            atNo= at.getAtno();
            radius=PeriodicSystem.getCovalentRadius(atNo);
            // A covalent radius of 0 is replaced by 2.0 so the spacefill sphere does not collapse.
            if (radius==0) radius=2.0;

            byte[] colorb=Colors.getCPKByteColor(atNo);
            cpkcolor=new Color(colorb[0]*2,colorb[1]*2,colorb[2]*2);

        }

        setBoundingBox();

    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    public String getName() {
        return ion.getName();
    }

    /**
     * Spacefill uses the covalent radius; every other mode uses ballRadius.
     */
    private double getRadius() {
        if (drawType==DRAW_TYPE_SPACEFILL) return radius;
        else return ballRadius;
    }

    public void setGL(GL gl) {
        this.gl = gl;
    }

    /**
     * A cube of half-edge 2 around the centre, independent of radius; for an ion at (1,0,0) this
     * gives min (-1,-2,-2) and max (3,2,2).
     */
    private void setBoundingBox() {
        float bsize = 2;
        boundingBox.setMin(((float)this.x) - bsize,
                           ((float)this.y) - bsize,
                           ((float)this.z) - bsize);
        boundingBox.setMax(((float)this.x) + bsize,
                           ((float)this.y) + bsize,
                           ((float)this.z) + bsize);
        boundingBox.ready();
    }


    public boolean hasTransparentPart() {
        return false;
    }

    public void drawTransparentPart() {
    }

    public void draw() {

        if (!visible) return;
        // List creation is deferred to the first draw because it needs the GL set through setGL.
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        if (drawType == DRAW_TYPE_WIRE) {
            if (highlighted) {
                // Highlighting widens the cross by one pixel, for example from 2 to 3.
                gl.glLineWidth((float)lineWidth+1);
            } else {
                gl.glLineWidth((float)lineWidth);
            }
            gl.glCallList(wireDlist);
            // Resets the line width so later drawing outside this component is unaffected.
            gl.glLineWidth(1);
        } else {
            if (highlighted) {
                // The highlight material is applied around the list call, so highlighting needs no
                // list rebuild; afterwards both faces are reset to gray with shininess 100.
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.yellowF);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF);
                gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
            }
            gl.glCallList(displaylist);
            if (highlighted) {
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF);
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF);
                gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
            }
        }
    }

    /**
     * Builds all three lists regardless of draw type and clears their flags, so later rebuilds
     * happen only after a change.
     */
    public void initDraw() {
        setListIndices();
        // The ball list is filled before the draw list that calls it by id, so its contents exist
        // by the first glCallList.
        generateBallDlist();
        needRecreateBall = false;
        generateDisplayList();
        needRecreateDisplayList = false;
        generateWireDlist();
        needRecreateWire = false;
    }

    /**
     * Only lists used by the current mode are rebuilt; flags for the other mode stay raised until
     * that mode is chosen. Rebuilding ballDlist in place is enough after a quality change, because
     * displaylist calls it by id.
     */
    private void generateNecessaryDisplayLists() {

        if (needRecreateDisplayList) {
            if (drawType != DRAW_TYPE_WIRE) {
                generateDisplayList();
                needRecreateDisplayList = false;
            }
        }
        if (needRecreateBall) {
            if (drawType != DRAW_TYPE_WIRE) {
                generateBallDlist();
                needRecreateBall = false;
            }
        }
        if (needRecreateWire) {
            if (drawType == DRAW_TYPE_WIRE) {
                generateWireDlist();
                needRecreateWire = false;
            }
        }
    }

    private void setListIndices() {
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
    }

    private void generateWireDlist() {
        // Lighting is off inside the wire list so glColor sets the line color directly; lighting,
        // blend state and line width are restored before the list ends.
        gl.glNewList(wireDlist, gl.GL_COMPILE);
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        setColor();

        // Positions come from the atom iterator here, whereas the sphere and selection disk use
        // the stored x, y, z.
        atoms.reset();
        while (atoms.hasNext()) {
            gl.glPushMatrix();
            gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
            gl.glBegin(gl.GL_LINES);
            gl.glVertex3d(ballRadius, 0, 0);
            gl.glVertex3d(-ballRadius, 0, 0);
            gl.glVertex3d(0, ballRadius, 0);
            gl.glVertex3d(0, -ballRadius, 0);
            gl.glVertex3d(0, 0, ballRadius);
            gl.glVertex3d(0, 0, -ballRadius);
            gl.glEnd();
            gl.glPopMatrix();

            atoms.next();
        }

        gl.glEnable(gl.GL_LIGHTING);
        gl.glDisable(gl.GL_BLEND);
        gl.glLineWidth((float)1.0);
        gl.glEndList();
    }

    /**
     * The unit sphere in ballDlist is scaled by ballRadius for Ball mode. In Spacefill mode it
     * is scaled by the covalent radius.
     */
    private void generateDisplayList() {
        // Color and translation are compiled into the list, so any change of selection, color or
        // color type needs a recompile.
        gl.glNewList(displaylist, gl.GL_COMPILE);
        gl.glPushMatrix();
        setColor();
        gl.glTranslated(x, y, z);
        if (drawType != DRAW_TYPE_SPACEFILL) {
            gl.glScaled(ballRadius, ballRadius, ballRadius);
        } else {
            gl.glScaled(radius, radius, radius);
        }

        gl.glCallList(ballDlist);
        gl.glPopMatrix();
        gl.glEndList();
    }

    private void setColor() {
        // Selection overrides both color types. Otherwise each 0–255 component is divided by 255;
        // for example 135 becomes about 0.529.
        if (selected) {
            gl.glColor3bv(Colors.pink);
        } else {
            if (colorType == 1) {
                gl.glColor3f((float)cpkcolor.getRed()/255.0f,
                                                (float)cpkcolor.getGreen()/255.0f,
                                                        (float)cpkcolor.getBlue()/255.0f);
            } else {
                gl.glColor3f((float) color.getRed() / 255.0f,
                             (float) color.getGreen() / 255.0f,
                             (float) color.getBlue() / 255.0f);
            }
        }

    }

    private void generateBallDlist() {
        // Takes a unit sphere at the current precision from the shared Renderer cache and compiles
        // it into ballDlist.
        ball = Renderer.spheres.getSphere(precision, 1.0);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    //ATOMINTERFACE
    public int getAtomCount(boolean inTheSelection) {
        // inTheSelection is ignored: the count and iterator are those of the whole ion.
        return atoms.getCount();
    }

    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean inTheSelection) {
        return atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomPros;
    }

    //BONDINTERFACE
    public int getBondCount(boolean inTheSelection) {
        // An ion has no bonds, so the count is 0 and no bond iterator is given.
        return 0;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean inTheSelection) {
        return null;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Color getColor() {
        // colorType 2 means the user color; any other value returns the CPK-derived color.
        if (colorType==2) return color;
        else return cpkcolor;
    }

    /**
     * Selection applies to the whole ion, so the index is ignored.
     */
    public boolean isSelectedAtom(int i) {
        return selected;
    }

    /**
     * Unlike selectAtom, this notifies the owning component; the early return avoids a repeated
     * notification.
     */
    public void select() {
        if (selected) return;
        selected = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifySelection();
    }

    public void selectComponentElementsInside(BoundingBox bb) {
        // Only the centre point is tested, not the sphere's extent.
        if (bb.contains((float)this.x, (float)this.y, (float)this.z)) select();
    }

    public void selectAtom(int i) {
        if (selected) return;
        selected = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public int selectedAtomCount() {
        return (selected ? 1 : 0);
    }

    public String getDescription(ComponentElement ce) {
        return ion.getName();
    }

    public boolean isSelected() {
        return selected;
    }

    public void unSelect() {
        if (!selected) return;
        selected = false;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifyUnSelection();
    }

    /**
     * Draws a flat octagonal disk around the ion centre, pushing a name per atom in GL_SELECT mode
     * so picks identify it.
     */
    public void drawAtomSelection(int mode) {
        double r;
        switch (drawType) {
            case DRAW_TYPE_SPACEFILL:
                r=getRadius();
                break;
            default:

                r=ballRadius;
                break;
        }

        // r·√2/2 is the x and y offset of the diagonal points on a circle of radius r; r = 0.4
        // gives about 0.283.
        double rr=r*Math.sqrt(2)/2.0;

        atoms.reset();
        while (atoms.hasNext()) {
        if (!isAtomVisible(atoms.current())) {atoms.next();continue;}
            // The pushed name is the iterator's current index, which selection code can map back
            // to the atom.
            if (mode==GL.GL_SELECT) gl.glPushName(atoms.current());
            gl.glPushMatrix();
            // Translating to the centre, multiplying by the matrix from mmc.irm and translating
            // back applies that matrix about the ion centre rather than the origin.
            gl.glTranslated(x,y,z);
            gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm));
            gl.glTranslated(-x,-y,-z);

            // Centre plus nine rim vertices, the last repeating the first to close the fan, give
            // eight triangles.
            gl.glBegin(gl.GL_TRIANGLE_FAN);
            gl.glVertex3d(x, y, z);
            gl.glVertex3d(x - r, y, z);
            gl.glVertex3d(x - rr, y - rr, z);
            gl.glVertex3d(x, y - r, z);
            gl.glVertex3d(x + rr, y - rr, z);
            gl.glVertex3d(x + r, y, z);
            gl.glVertex3d(x + rr, y + rr, z);
            gl.glVertex3d(x, y + r, z);
            gl.glVertex3d(x - rr, y + rr, z);
            gl.glVertex3d(x - r, y, z);
            gl.glEnd();
            gl.glPopMatrix();
            if (mode==GL.GL_SELECT) gl.glPopName();
            atoms.next();
        }

    }

    public void unSelectAtom(int i) {
        if (!selected) return;
        selected = false;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAtomVisible(int i) {
        return isVisible();
    }

    public int getVisibleAtomCount() {
        return (visible ? 1 : 0);
    }

    /**
     * A visibility change asks the owning component to recompute its bounding box.
     */
    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        mmc.setBoundingBox();
    }

    /**
     * Hides the ion when it is selected and shows it otherwise; hideUnselected does the reverse.
     */
    public void hideSelected() {
        setVisible(!selected);
    }

    public void hideUnselected() {
        setVisible(selected);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean b) {
        if (this.highlighted == b) return;
        this.highlighted = b;
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Case-insensitive; unrecognized names leave quality unchanged.
     */
    private void setQuality(String qualityK) {
        if (qualityK.equalsIgnoreCase("medium")) {
            if (quality != 2) setQuality(2);
        } else if (qualityK.equalsIgnoreCase("high")) {
            if (quality != 3) setQuality(3);
        } else if (qualityK.equalsIgnoreCase("low")) {
            if (quality != 1) setQuality(1);
        }
    }

    /**
     * Quality values other than 1–3 are stored but keep the old precision; the ball list is still
     * marked for rebuilding.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) return;
        this.quality = quality;
        if (quality == 3) {
            precision = DEFAULT_H_PRECISION;
        } else if (quality == 2) {
            precision = DEFAULT_M_PRECISION;
        } else if (quality == 1) {
            precision = DEFAULT_L_PRECISION;
        }
        needRecreateBall = true;
    }

    private void setDrawType(String typeK) {
        int type = -1;
        try {
            // An unknown name makes get return null, so intValue throws; the catch keeps type at
            // -1 and the method returns unchanged.
            type = ((Integer)drawTypes.get(typeK)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + typeK);
        }
        if (drawType == type || type == -1) return;
        drawType = type;
        // Only the sphere list depends on draw type, so the wire flag is left alone.
        needRecreateDisplayList = true;
    }

    private void setColorType(String ctK) {
        int ct = -1;
        // Any string other than "CPK" selects the user color, so ct ends as 1 or 2.
        if (ctK.equals("CPK")) {
            ct = 1;
        } else {
            ct = 2;
        }
        if (colorType == ct || ct == -1) return;
        colorType = ct;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    /**
     * Flags both lists even when CPK coloring is active; the new color shows only after the color
     * type becomes user-defined.
     */
    private void setColor(Color c) {
        color = c;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public String getDrawProperty(String propName) {
        return drawProperties.getProperty(propName);
    }

    public void setDrawProperty(String propName, String propValue) {
        // A bare "Quality" is forwarded as "Ion.Quality", so it is stored and applied like the
        // prefixed name.
        if (propName.equals("Quality")) {
            setDrawProperty("Ion.Quality", propValue);
            return;
        }
        // Names without the "Ion" prefix are neither stored nor applied; accepted values are
        // stored before being applied.
        if (!propName.startsWith("Ion")) return;
        drawProperties.setProperty(propName, propValue);
        if (propName.equals("Ion.DrawType")) {
            setDrawType(propValue);
        } else if (propName.equals("Ion.ColorType")) {
            setColorType(propValue);
        } else if (propName.equals("Ion.Color")) {
            // Color.decode accepts forms such as "#FF0000" or "0xFF0000" and throws
            // NumberFormatException on malformed text.
            setColor(Color.decode(propValue));
        } else if (propName.equals("Ion.Quality")) {
            setQuality(propValue);
        }
    }

}
