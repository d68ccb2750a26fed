/*
 * Renders one polymer chain of a macromolecule with OpenGL and exposes its atoms, bonds, selection
 * and draw settings to the owning MacroMoleculeComponent. The constructor caches atom and bond
 * iterators with and without hydrogens, their counts and a bounding box, and creates a
 * SecondaryStructureComponent when the polymer is a protein. Draw settings live in fields here and
 * are copied into a VisibleMolecule by setValues once that object exists. The VisibleMolecule is
 * created lazily by initDraw or drawTransparentPart, so setGL must come first, and the selection
 * and hide methods dereference it without a null check. String properties enter through
 * setDrawProperty, which dispatches to private setters that update a field and, when a
 * VisibleMolecule exists, push the value and mark what it must rebuild.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators.AtomIteratorInterface;
import beldetia.marvin.modules.MoleculeIterators.AtomPropertyInterface;
import beldetia.marvin.modules.MoleculeIterators.BondIteratorInterface;
import beldetia.marvin.modules.MoleculeIterators.MoleculeInterface;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import net.java.games.jogl.GL;

/**
 * This class implements the MoleculeVisualizer interface for the MacroMolecule.Polymer
 * class.
 */
public class PolymerVisualizer implements MoleculeInterface,
        MacroMoleculeComponent.MoleculeVisualizer {
    // high number of precision: good quality
    private final static int DEFAULT_H_BALL_PRECISION = 16;
    /**
     * The H, M and L sets feed the precision fields below; setQuality(int) picks one set for
     * quality 3, 2 or 1.
     */
    private final static int DEFAULT_H_SPACEFILL_PRECISION = 20;
    private final static int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    private final static int DEFAULT_H_STICK_SLICE_PRECISION = 12;
    private final static int DEFAULT_H_JOINT_PRECISION = 12;

    // medium number of precision
    private final static int DEFAULT_M_BALL_PRECISION = 8;
    private final static int DEFAULT_M_SPACEFILL_PRECISION = 12;
    private final static int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    private final static int DEFAULT_M_STICK_SLICE_PRECISION = 8;
    private final static int DEFAULT_M_JOINT_PRECISION = 8;

    // low number of precision
    final protected static int DEFAULT_L_BALL_PRECISION = 6;
    final protected static int DEFAULT_L_SPACEFILL_PRECISION = 8;
    final protected static int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    final protected static int DEFAULT_L_STICK_SLICE_PRECISION = 6;
    final protected static int DEFAULT_L_JOINT_PRECISION = 6;


    /**
     * Defaults for the per-instance sizes below; MacroMolecule.BallRadius and the other size
     * properties replace them.
     */
    final protected static double DEFAULT_BALL_RADIUS = 0.4;
    final protected static double DEFAULT_BOND_RADIUS = 0.1;
    final protected static double DEFAULT_STICK_RADIUS = 0.15;
    final protected static double DEFAULT_LINE_WIDTH = 2.0;
    final protected static int DEFAULT_BOND_DISTANCE = 100;
    final protected static int DEFAULT_BOND_WIDTH = 50;

    final protected static boolean SMOOTH_STICKS = false;
    final protected static boolean SCALED_BALLS = false;
    final protected static boolean DISPLAY_BOND_ORDER = true;

    final protected static Color DEFAULT_COLOR = new Color(190,190,190);

    //----------------------------------------------
    // Constants of molecule draw types
    //----------------------------------------------

    public final static int DRAW_TYPE_WIRE = 2;
    public final static int DRAW_TYPE_BALL = 3;
    public final static int DRAW_TYPE_STICK = 4;
    public final static int DRAW_TYPE_BALL_AND_WIRE = 5;
    public final static int DRAW_TYPE_BALL_AND_STICK = 6;
    public final static int DRAW_TYPE_SPACEFILL = 7;

    /**
     * Maps the names accepted by MacroMolecule.DrawType to draw-type codes, with paired spellings
     * such as BallAndWire and WireAndBall giving the same code. The block below is an instance
     * initializer on a static map, so the same entries are put again each time an instance is
     * created.
     */
    protected static HashMap drawTypes = new HashMap();
    {
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
    }

    /**
     * Holds the last value given to setDrawProperty under each stored name, read back by
     * getDrawProperty.
     */
    protected Properties drawProperties = new Properties();

    MacroMolecule.Polymer poly = null;
    /**
     * Used only by getColor for chain coloring; it stays zero until setChainNumber is called.
     */
    private int chainNo;
    MacroMoleculeComponent mmc = null;
    GL gl = null;
    /**
     * Covers the visible atoms plus a margin; setBoundingBox rebuilds it after anything that hides
     * or shows atoms.
     */
    protected BoundingBox boundingBox = new BoundingBox();

    /**
     * Non-null only when the polymer is a protein, so every use checks for null first.
     */
    protected SecondaryStructureComponent ssc = null;
    private boolean drawHydrogens = false;
    /**
     * Replaced in the constructor by the component's draw type.
     */
    private int drawType = DRAW_TYPE_WIRE;
    // 1: CPK, 2: one color, 3: residue, 4: chain
    private int colorType = 1;
    // 1: low, 2: medium, 3: high
    private int quality = 2;

    /**
     * These start at the medium values, matching quality 2, so the first setQuality to medium
     * changes nothing.
     */
    protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
    protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
    protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
    protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;
    protected double ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;
    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    protected int bondWidth = DEFAULT_BOND_WIDTH;
    /**
     * True unless MacroMolecule.SmoothStickStyle is set to true; when false, bond and stick radius
     * changes also rebuild bonds and sticks.
     */
    protected boolean oldStyleStickColoring = true;
    protected boolean scaledBalls = SCALED_BALLS;
    protected boolean displayBondOrder = DISPLAY_BOND_ORDER;

    private boolean visible = true;
    /**
     * Null until initDraw or drawTransparentPart creates it with the current GL.
     */
    VisibleMolecule visibleMolecule = null;

    private Color color = DEFAULT_COLOR;

    /**
     * These iterators are shared cursors, not copies per call: every walk in this class calls
     * reset() before stepping through with hasNext, current and next.
     */
    private AtomIteratorInterface atoms = null;
    private AtomIteratorInterface atomsWithH = null;
    private BondIteratorInterface bonds = null;
    private BondIteratorInterface bondsWithH = null;
    private AtomPropertyInterface atomProps = null;
    private int atomCount = 0;
    private int atomCountWithH = 0;
    private int bondCount = 0;
    private int bondCountWithH = 0;

    public PolymerVisualizer(MacroMolecule.Polymer poly, MacroMoleculeComponent mmc) {

        this.poly = poly;
        this.mmc = mmc;

        this.atoms = poly.getAtomIterator(false);
        this.atomsWithH = poly.getAtomIterator(true);
        this.bonds = poly.getBondIterator(false);
        this.bondsWithH = poly.getBondIterator(true);
        this.atomProps = poly.getAtomProperty();
        // The counts are taken once here and returned later by getAtomCount and getBondCount.
        this.atomCount = atoms.getCount();
        this.atomCountWithH = atomsWithH.getCount();
        this.bondCount = bonds.getCount();
        this.bondCountWithH = bondsWithH.getCount();

        // At this point drawHydrogens is false and no VisibleMolecule exists, so the box covers
        // every atom except those of type 1.
        setBoundingBox();
        drawType = mmc.drawType;

        // Only proteins get secondary structure; for other polymers ssc stays null and the
        // structure-related calls do nothing.
        if (poly instanceof MacroMolecule.Protein)
            this.ssc = new SecondaryStructureComponent(
                    (MacroMolecule.Protein) poly);
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    public String getName() {
        // An unnamed polymer, with a null or empty name, is reported as "Polymer".
        String name = poly.getName();
        if (name == null || name.length() == 0) {
            name = "Polymer";
        }
        return name;
    }

    public int getChainNumber() {
        return chainNo;
    }

    public void setChainNumber(int chainNo) {
        this.chainNo = chainNo;
    }

    /**
     * Walks every atom including hydrogens but keeps only those isAtomVisible accepts, so hidden
     * atoms and, unless hydrogens are drawn, type-1 atoms do not widen the box.
     */
    private void setBoundingBox() {
        float margin = 2.0f;
        AtomIteratorInterface atomIterator = getAtomIterator(true);
        boundingBox.clear();
        atomIterator.reset();
        while (atomIterator.hasNext()) {
            if (isAtomVisible(atomIterator.current())) {
                boundingBox.setWithCondition(atomIterator.getX(),
                        atomIterator.getY(), atomIterator.getZ());
            }
            atomIterator.next();
        }
        // The margin is added only when the x extent is positive: with visible atoms at x from 1.0
        // to 5.0 the box becomes -1.0 to 7.0, while a single atom or no visible atom gets no
        // margin.
        if (boundingBox.maxx() - boundingBox.minx() > 0) {
            boundingBox.setMin(boundingBox.minx() - margin, boundingBox.miny()
                    - margin, boundingBox.minz() - margin);
            boundingBox.setMax(boundingBox.maxx() + margin, boundingBox.maxy()
                    + margin, boundingBox.maxz() + margin);
        }
        boundingBox.ready();
    }

    /**
     * The secondary structure component draws with the same GL, so it is handed on here.
     */
    public void setGL(GL gl) {
        this.gl = gl;
        if (ssc != null) {
            ssc.setGL(gl);
        }
    }

    /**
     * The with-hydrogen flag picks one of the two iterators built in the constructor, and the
     * count getters below follow the same choice.
     */
    public AtomIteratorInterface getAtomIterator(boolean withH) {
        return withH ? atomsWithH : atoms;
    }

    public AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    public BondIteratorInterface getBondIterator(boolean withH) {
        return withH ? bondsWithH : bonds;
    }

    public int getAtomCount(boolean withH) {
        return withH ? atomCountWithH : atomCount;
    }

    public int getBondCount(boolean withH) {
        return withH ? bondCountWithH : bondCount;
    }

    /**
     * Returns null for a polymer that is not a protein; the helix and sheet getters below behave
     * the same way.
     */
    public MacroMolecule.Protein.TurnIterator getTurnIterator() {
        if (poly instanceof MacroMolecule.Protein)
            return ((MacroMolecule.Protein) poly).getTurnIterator();
        return null;
    }

    public MacroMolecule.Protein.HelixIterator getHelixIterator() {
        if (poly instanceof MacroMolecule.Protein)
            return ((MacroMolecule.Protein) poly).getHelixIterator();
        return null;
    }

    public MacroMolecule.Protein.SheetIterator getSheetIterator() {
        if (poly instanceof MacroMolecule.Protein)
            return ((MacroMolecule.Protein) poly).getSheetIterator();
        return null;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Does nothing until setGL has been called.
     */
    public void draw() {
        if (gl == null)
            return;

        // The secondary structure is drawn even when the polymer itself is hidden.
        if (ssc != null && ssc.isVisible())
            ssc.draw();

        if (!visible)
            return;

        long time = System.currentTimeMillis();
        // Replays the display list built by the VisibleMolecule, so initDraw must have run before
        // the first visible draw.
        gl.glCallList(visibleMolecule.getDisplayList());
        time = System.currentTimeMillis() - time;
    }

    /**
     * Only the wire and ball-and-wire draw types have a transparent pass; before a VisibleMolecule
     * exists the answer is false.
     */
    public boolean hasTransparentPart() {
        if (visibleMolecule == null)
            return false;
        return (visibleMolecule.drawType == DRAW_TYPE_WIRE || visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    public void drawTransparentPart() {
        if (gl == null || !visible)
            return;
        // May be the first call that needs the VisibleMolecule, so it is created here and given
        // the current settings.
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, this);
            setValues();
        }
        // The 2D list may not have been built, so it is replayed only when GL reports it as a
        // list.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            gl.glCallList(visibleMolecule.getDisplayList2D());
        }
    }

    public void drawSelection() {}

    public void selectAtom(int i) {
        visibleMolecule.selectAtom(i);
    }

    public void unSelectAtom(int i) {
        visibleMolecule.unSelectAtom(i);
    }

    public boolean isSelectedAtom(int i) {
        return visibleMolecule.isSelectedAtom(i);
    }

    public int selectedAtomCount() {
        return visibleMolecule.selectedAtomCount();
    }

    public String getDescription(ComponentElement compElem) {
        // element type 2: atom
        if (compElem.getElementType() == 2)
            return atomProps.getLabel(compElem.getElementIndex());
        // Element types other than 2 are described by the polymer name.
        return getName();
    }

    public boolean isSelected() {
        // The polymer counts as selected when it has visible atoms and every one of them, the set
        // that select() marks, is selected. Hidden atoms do not keep it unselected.
        boolean hasVisibleAtom = false;
        // Walks indexes from zero up to getMaxIndex, exclusive, rather than using the iterator, so
        // every index is checked.
        for (int i = 0; i < atomsWithH.getMaxIndex(); i++) {
            if (isAtomVisible(i)) {
                if (!visibleMolecule.isSelectedAtom(i)) {
                    return false;
                }
                hasVisibleAtom = true;
            }
        }
        // With no visible atom the loop never sets the flag, so an empty or fully hidden polymer
        // is never selected.
        return hasVisibleAtom;
    }

    /**
     * Selects only atoms isAtomVisible accepts, so hidden atoms and hydrogens that are not drawn
     * stay unselected; existing selections are kept.
     */
    public void select() {
        for (int i = 0; i < atomsWithH.getMaxIndex(); i++) {
            if (isAtomVisible(i)) {
                visibleMolecule.selectAtom(i);
            }
        }
    }

    /**
     * Clears every index, visible or not.
     */
    public void unSelect() {
        for (int i = 0; i < atomsWithH.getMaxIndex(); i++) {
            visibleMolecule.unSelectAtom(i);
        }
    }

    /**
     * Adds every atom whose position lies in the box, including hydrogens and hidden atoms, to the
     * current selection without clearing it.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH
                    .getZ())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }


    public void extendSelectionToResidues() {
        // The selection is copied first so only atoms selected before this call start a residue
        // expansion; atoms selected inside the loop do not expand the same residue again.
        boolean[] nextSelection = new boolean[visibleMolecule.selectedAtoms.length];
        System.arraycopy(visibleMolecule.selectedAtoms, 0, nextSelection, 0,
                visibleMolecule.selectedAtoms.length);
        // The hydrogen-free iterator is cast to the polymer's own iterator type to read residue
        // numbers, so only heavy atoms can trigger an expansion.
        MacroMolecule.Polymer.AtomIterator atoms =
                (MacroMolecule.Polymer.AtomIterator)this.atoms;
        atoms.reset();
        while (atoms.hasNext()) {
            if (nextSelection[atoms.current()] == true) {
                int seqNo = atoms.getSeqNo();
                // An iterator limited to residue numbers seqNo through seqNo yields the atoms of
                // that one residue.
                AtomIteratorInterface atomOfSeq = poly.getAtomIterator(seqNo, seqNo);
                int cnt = 0;
                atomOfSeq.reset();
                while (atomOfSeq.hasNext()) {
                    // Resetting the draw type to the molecule's draw type redraws any atom of the
                    // residue that was hidden with -1 before it is selected.
                    visibleMolecule.setAtomDrawType(atomOfSeq.current(), visibleMolecule.drawType);
                    selectAtom(atomOfSeq.current());
                    cnt++;
                    atomOfSeq.next();
                }
            }
            atoms.next();
        }
    }

    /**
     * Draws a flat eight-sided marker at each visible atom, turned by the GeomCalc matrix built
     * from mmc.irm; in GL_SELECT mode each marker carries its atom index as its name for picking.
     */
    public void drawAtomSelection(int displayListMode) {
        double r;
        double cyl = 1;
        // This is sqrt(2)/2, about 0.7071, the sine and cosine of 45 degrees used for the diagonal
        // vertices.
        double sqrt2 = Math.sqrt(2.0) / 2;
        // Stick and spacefill markers always take the full radius r, so cyl only matters in the
        // default ball and wire case. With ballRadius 0.4 the default case gives cyl 0.2,
        // rfor45deg about 0.283 and half_rfor45deg about 0.141.
        switch (drawType) {
        case DRAW_TYPE_STICK:
            r = stickRadius;
            break;
        case DRAW_TYPE_SPACEFILL:
            r = PeriodicSystem.getVanDerWaalsRadius(6);
            break;
        default:
            r = ballRadius;
            cyl = r / 2;
        }
        double rfor45deg = r * sqrt2;
        double half_rfor45deg = rfor45deg / 2;

        // Hydrogens get markers only when they are drawn.
        AtomIteratorInterface atomIterator = getAtomIterator(drawHydrogens);
        atomIterator.reset();
        while (atomIterator.hasNext()) {
            // Asks the VisibleMolecule directly, so the polymer-level visible flag is not checked
            // here.
            if (visibleMolecule.isAtomVisible(atomIterator.current())) {
                // Spacefill markers use each atom's own van der Waals radius; half_rfor45deg is
                // not updated because spacefill never takes the smaller-marker branch.
                if (drawType == DRAW_TYPE_SPACEFILL) {
                    r = PeriodicSystem
                            .getVanDerWaalsRadius(atomIterator.getAtomType());
                    rfor45deg = r * sqrt2;
                }

                if (displayListMode == GL.GL_SELECT) {
                    gl.glPushName(atomIterator.current());
                }
                double centerx = atomIterator.getX();
                double centery = atomIterator.getY();
                double centerz = atomIterator.getZ();
                // Translating to the center, applying the matrix and translating back turns the
                // marker about the atom's own center rather than the origin.
                gl.glPushMatrix();
                gl.glTranslated(centerx, centery, centerz);
                gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm));
                gl.glTranslated(-centerx, -centery, -centerz);
                // In ball and wire modes, atoms of type 1 get a marker of radius cyl, half the
                // ball radius; all other cases use r.
                if (drawType == DRAW_TYPE_STICK || drawType == DRAW_TYPE_SPACEFILL
                        || atomIterator.getAtomType() != 1) {
                    // The fan starts at the center and repeats the first rim vertex at the end,
                    // closing eight triangles.
                    gl.glBegin(GL.GL_TRIANGLE_FAN);
                    gl.glVertex3d(centerx, centery, centerz);
                    gl.glVertex3d(centerx - r, centery, centerz);
                    gl.glVertex3d(centerx - rfor45deg, centery - rfor45deg, centerz);
                    gl.glVertex3d(centerx, centery - r, centerz);
                    gl.glVertex3d(centerx + rfor45deg, centery - rfor45deg, centerz);
                    gl.glVertex3d(centerx + r, centery, centerz);
                    gl.glVertex3d(centerx + rfor45deg, centery + rfor45deg, centerz);
                    gl.glVertex3d(centerx, centery + r, centerz);
                    gl.glVertex3d(centerx - rfor45deg, centery + rfor45deg, centerz);
                    gl.glVertex3d(centerx - r, centery, centerz);
                    gl.glEnd();
                } else {
                    // Because cyl is r/2, half_rfor45deg equals cyl times 0.7071, so this smaller
                    // marker is also a regular octagon.
                    gl.glBegin(GL.GL_TRIANGLE_FAN);
                    gl.glVertex3d(centerx, centery, centerz);
                    gl.glVertex3d(centerx - cyl, centery, centerz);
                    gl.glVertex3d(centerx - half_rfor45deg, centery - half_rfor45deg, centerz);
                    gl.glVertex3d(centerx, centery - cyl, centerz);
                    gl.glVertex3d(centerx + half_rfor45deg, centery - half_rfor45deg, centerz);
                    gl.glVertex3d(centerx + cyl, centery, centerz);
                    gl.glVertex3d(centerx + half_rfor45deg, centery + half_rfor45deg, centerz);
                    gl.glVertex3d(centerx, centery + cyl, centerz);
                    gl.glVertex3d(centerx - half_rfor45deg, centery + half_rfor45deg, centerz);
                    gl.glVertex3d(centerx - cyl, centery, centerz);
                    gl.glEnd();
                }
                gl.glPopMatrix();
                if (displayListMode == GL.GL_SELECT) {
                    gl.glPopName();
                }
            }
            atomIterator.next();
        }
    }

    /**
     * Must follow setGL because the VisibleMolecule is built with the current GL; init runs on
     * every call, not only the first.
     */
    public void initDraw() {
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, this);
            setValues();
        }
        visibleMolecule.init();
    }

    /**
     * Copies all settings into the VisibleMolecule without flagging any rebuild; callers such as
     * setQuality ask for the rebuild afterwards.
     */
    protected void setValues() {
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.quality = quality;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        visibleMolecule.ballRadius = ballRadius;
        visibleMolecule.bondRadius = bondRadius;
        visibleMolecule.stickRadius = stickRadius;
        visibleMolecule.lineWidth = lineWidth;
        // The joint radius is kept 0.005 below the stick radius, so the default 0.15 gives 0.145.
        visibleMolecule.jointRadius = stickRadius - 0.005;
        visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;

        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
    }

    public boolean isSecondaryStructureVisible() {
        if (ssc == null) {
            return false;
        }
        return ssc.isVisible();
    }

    //---------------------------------------------------------
    // methods for properties of MacroMoleculeComponent
    //---------------------------------------------------------


    public Color getColor() {
        // chain coloring
        if (colorType == 4) {
            // Each byte is doubled, so 60 becomes 120; Java bytes above 127 read as negative and
            // Color rejects components outside 0 to 255, so the table values must lie in 0 to 127.
            byte[] rgb = Colors.getChainColor(chainNo);
            return new Color(rgb[0] * 2, rgb[1] * 2, rgb[2] * 2);
        }
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Checks in order: a hidden polymer hides every atom, type-1 atoms are hidden unless hydrogens
     * are drawn, and before a VisibleMolecule exists all other atoms count as visible.
     */
    public boolean isAtomVisible(int atomIndex) {
        if (!visible)
            return false;
        if (!drawHydrogens) {
            if (atomProps.getType(atomIndex) == 1)
                // hydrogen atom
                return false;
        }
        if (visibleMolecule == null)
            return true;
        return visibleMolecule.isAtomVisible(atomIndex);
    }

    public int getVisibleAtomCount() {
        if (!visible)
            return 0;
        // Before a VisibleMolecule exists the count includes hydrogens whatever drawHydrogens
        // says.
        if (visibleMolecule == null) {
            return getAtomCount(true);
        }
        int n = 0;
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            // The count asks the VisibleMolecule per atom and does not apply the hydrogen filter
            // of isAtomVisible.
            if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
                n++;
            }
            atomsWithH.next();
        }
        return n;
    }

    //---------------------------------------------------------
    // methods to set properties of MacroMoleculeComponent
    //---------------------------------------------------------

    public void setVisible(boolean value) {
        // While the polymer is shown, every atom is first restored to the molecule's draw type,
        // undoing hideSelected and hideUnselected, and the box rebuilt; this happens even when the
        // value does not change.
        if (visible) {
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                        visibleMolecule.drawType);
                atomsWithH.next();
            }
            setBoundingBox();
        }
        if (visible == value) {
            return;
        }
        // The component's bounding box is recomputed only on a real change, so it can drop or
        // include this chain.
        visible = value;
        mmc.setBoundingBox();
    }

    /**
     * Hidden atoms are also unselected, so they drop out of selection counts; setBoundingBox then
     * excludes them because isAtomVisible consults the VisibleMolecule.
     */
    public void hideSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                // -1: not drawn
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                        -1);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Unlike hideSelected, the selection is left as it is; only unselected atoms get draw type -1.
     */
    public void hideUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                        -1);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    //-----------------------------------

    public boolean isHighlighted() {
        return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean value) {
        visibleMolecule.setHighlighted(value);
    }

    //-----------------------------------

    private void setDrawType(String drawTypeName) {
        // An unknown name makes get return null, so the cast and intValue throw; the catch prints
        // a message and dtype stays -1, which leaves the draw type unchanged.
        int dtype = -1;
        try {
            dtype = ((Integer) drawTypes.get(drawTypeName)).intValue();
        } catch (Exception ex) {
            System.out.println("Unexpected type of draw: " + drawTypeName);
        }
        // Equal or unknown draw types return before the VisibleMolecule is told to rebuild.
        if (drawType == dtype || dtype == -1) {
            return;
        }
        drawType = dtype;
        if (visibleMolecule != null) {
            visibleMolecule.drawType = drawType;
            visibleMolecule.drawTypeChanged();
        }
    }

    /**
     * Names are compared ignoring case; any other string leaves quality unchanged.
     */
    private void setQuality(String qualityStr) {
        if (qualityStr.equalsIgnoreCase("medium")) {
            if (quality == 2)
                return;
            setQuality(2);
        } else if (qualityStr.equalsIgnoreCase("high")) {
            if (quality == 3)
                return;
            setQuality(3);
        } else if (qualityStr.equalsIgnoreCase("low")) {
            if (quality == 1)
                return;
            setQuality(1);
        }
    }

    /**
     * Any value other than 1, 2 or 3 is still stored in quality but leaves the precision fields as
     * they were.
     */
    private void setQuality(int value) {
        if (quality == value) {
            return;
        }
        quality = value;
        if (quality == 2) {
            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if (quality == 3) {
            ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if (quality == 1) {
            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }

        if (visibleMolecule != null) {
            // setValues copies every setting, not only the precisions, before the VisibleMolecule
            // rebuilds for the new quality.
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    /**
     * A repeated value returns early, so the VisibleMolecule rebuilds only on a real change.
     */
    private void showHydrogens(boolean value) {
        if (drawHydrogens == value) {
            return;
        }
        drawHydrogens = value;
        if (visibleMolecule != null) {
            visibleMolecule.drawHydrogens = drawHydrogens;
            visibleMolecule.showHydrogensChanged();
        }
    }

    private void showSecondaryStructure(String method) {
        if (ssc == null) {
            return;
        }
        // "Off" must match exactly while the other names ignore case; an unknown name makes the
        // structure visible without changing its draw type.
        if (method.equals("Off")) {
            ssc.setVisible(false);
        } else {
            if (!ssc.isVisible()) {
                ssc.setVisible(true);
            }
            if (method.equalsIgnoreCase("Backbone")) {
                ssc.setDrawType(0);
            } else if (method.equalsIgnoreCase("PipeAndPlank")) {
                ssc.setDrawType(1);
            }
        }
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Names must match exactly, so "cpk" or any other string selects 2, one color.
     */
    private void setColorType(String colorStr) {
        int ctype = -1;
        if (colorStr.equals("CPK")) {
            ctype = 1;
        } else if (colorStr.equals("Residue")) {
            ctype = 3;
        } else if (colorStr.equals("Chain")) {
            ctype = 4;
        } else {
            ctype = 2;
        }
        if (colorType == ctype || ctype == -1) {
            return;
        }
        colorType = ctype;
        if (visibleMolecule != null) {
            visibleMolecule.colorType = colorType;
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * No equality check: every call asks the VisibleMolecule to rebuild its colors.
     */
    private void setColor(Color c) {
        color = c;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Only the shared ball shape is flagged for rebuilding here.
     */
    private void setBallRadius(double value) {
        ballRadius = value;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = ballRadius;
            visibleMolecule.needRecreateOneBall = true;
        }
    }

    private void setBondRadius(double value) {
        bondRadius = value;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            // With smooth sticks, a new bond radius also rebuilds all bonds and sticks, not only
            // the shared bond shape.
            if ( !oldStyleStickColoring ) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    private void setStickRadius(double value) {
        stickRadius = value;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = stickRadius;
            // Keeps the same 0.005 gap below the stick radius that setValues uses.
            visibleMolecule.jointRadius = stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
            if ( !oldStyleStickColoring ) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Line width affects only the wire representation, so only the wire is flagged.
     */
    private void setLineWidth(double value) {
        lineWidth = value;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Bond distance and bond width both flag bonds and wire for rebuilding.
     */
    private void setBondDistance(int value) {
        bondDistance = value;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = bondDistance;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    private void setBondWidth(int value) {
        bondWidth = value;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = bondWidth;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Smooth style true means old-style coloring off, and the reverse.
     */
    private void setSmoothStickStyle(boolean value) {
        if ( value )
            oldStyleStickColoring = false;
        else
            oldStyleStickColoring = true;

        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    /**
     * Only the balls are flagged for rebuilding when scaling changes.
     */
    private void setScaledBalls(boolean value) {
        scaledBalls = value;
        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    /**
     * Bond order display flags both bonds and wire, like bond distance and width.
     */
    private void setDisplayBondOrder(boolean value) {
        displayBondOrder = value;
        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = displayBondOrder;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }


    /**
     * The value lives only in the VisibleMolecule and setValues does not copy it, so a call before
     * that object exists has no effect even though setDrawProperty still records it.
     */
    private void setCarbonColorStyle(int value) {
        if (visibleMolecule == null) return;
        if (value == visibleMolecule.carbonColorStyle) {
            return;
        }
        visibleMolecule.carbonColorStyle = value;
        visibleMolecule.colorTypeChanged();
    }

    //----------------------------------------------
    // Interface to VisibleMolecule of MacroMoleculeComponent
    //----------------------------------------------

    public String getDrawProperty(String propName) {
        // Returns null for a name never stored by setDrawProperty.
        return drawProperties.getProperty(propName);
    }

    /**
     Supported properties:
     <ul>
     <li> <em>Quality</em> -- same as <em>MacroMolecule.Quality</em>.
     <li> <em>CarbonColorStyle</em> -- value is an integer.
     <li> <em>MacroMolecule.DrawType</em> --
     value is one of string <em>Wire, Ball, Stick,
     Spacefill, BallAndWire, WireAndBall, BallAndStick or StickAndBall</em>.
     <li> <em>MacroMolecule.Quality</em> -- value is one of
     string <em>high, medium and low</em>.
     <li> <em>MacroMolecule.Hydrogens</em> -- value is true or false.
     <li> <em>MacroMolecule.SecondaryStructure</em> -- value is one of string
     <em>Backbone, PipeAndPlank or Off</em>.
     <li> <em>MacroMolecule.ColorType</em> -- value is one of string
     <em>CPK, Residue, Chain</em>; anything else means one color.
     <li> <em>MacroMolecule.Color</em> -- value is hexadecimal rgb representation.
     <li> <em>MacroMolecule.BallRadius</em> -- value is a decimal number.
     <li> <em>MacroMolecule.BondRadius</em> -- value is a decimal number.
     <li> <em>MacroMolecule.StickRadius</em> -- value is a decimal number.
     <li> <em>MacroMolecule.LineWidth</em> -- value is a decimal number.
     <li> <em>MacroMolecule.BondWidth</em> -- value is an integer.
     <li> <em>MacroMolecule.BondDistance</em> -- value is an integer.
     <li> <em>MacroMolecule.SmoothStickStyle</em> -- value is true or false.
     <li> <em>MacroMolecule.ScaledBalls</em> -- value is true or false.
     <li> <em>MacroMolecule.DisplayBondOrder</em> -- value is true or false.
     </ul>
     */
    public void setDrawProperty(String propName, String propValue) {
        // "Quality" is handled as MacroMolecule.Quality and then recorded under both names.
        if (propName.equals("Quality")){
            setDrawProperty("MacroMolecule.Quality", propValue);
            drawProperties.setProperty(propName, propValue);
            return;
        }
        if (propName.equals("CarbonColorStyle")) {
            // A value that is not an integer makes parseInt throw NumberFormatException before
            // anything is recorded.
            setCarbonColorStyle(Integer.parseInt(propValue));
            drawProperties.setProperty(propName, propValue);
            return;
        }

        // Other names without the MacroMolecule prefix are neither applied nor recorded.
        if (!propName.startsWith("MacroMolecule")) {
            return;
        }

        // The value is recorded before it is parsed, so it stays in drawProperties even when
        // parsing below throws, and names with the prefix that match no branch are recorded but
        // change nothing.
        drawProperties.setProperty(propName, propValue);
        if (propName.equals("MacroMolecule.DrawType")) {
            setDrawType(propValue);
        } else if (propName.equals("MacroMolecule.Quality")){
            setQuality(propValue);
        } else if (propName.equals("MacroMolecule.Hydrogens")) {
            // Boolean.valueOf yields true only for "true" in any case; every other string,
            // including "yes", means false.
            showHydrogens(Boolean.valueOf(propValue).booleanValue());
        } else if (propName.equals("MacroMolecule.SecondaryStructure")) {
            showSecondaryStructure(propValue);
        } else if (propName.equals("MacroMolecule.ColorType")) {
            setColorType(propValue);
        } else if (propName.equals("MacroMolecule.Color")) {
            // Color.decode reads an integer string such as "#FF0000" or "0xFF0000" and throws
            // NumberFormatException on anything else.
            setColor(Color.decode(propValue));
        } else if (propName.equals("MacroMolecule.BallRadius")) {
            setBallRadius(Double.parseDouble(propValue));
        } else if (propName.equals("MacroMolecule.BondRadius")) {
            setBondRadius(Double.parseDouble(propValue));
        } else if (propName.equals("MacroMolecule.StickRadius")) {
            setStickRadius(Double.parseDouble(propValue));
        } else if (propName.equals("MacroMolecule.LineWidth")) {
            setLineWidth(Double.parseDouble(propValue));
        } else if (propName.equals("MacroMolecule.BondDistance")) {
            setBondDistance(Integer.parseInt(propValue));
        } else if (propName.equals("MacroMolecule.BondWidth")) {
            setBondWidth(Integer.parseInt(propValue));
        } else if (propName.equals("MacroMolecule.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(propValue).booleanValue());
        } else if (propName.equals("MacroMolecule.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(propValue).booleanValue());
        } else if (propName.equals("MacroMolecule.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(propValue).booleanValue());
        }
    }

}
