/*
 * Renders molecule graphs and other document objects onto an AWT Graphics by mapping world
 * coordinates to pixels. A base matrix is built from mag0, the centring shift trax/tray, the bound
 * box and a corner offset, and then preTransform (the rotation and zoom of the view) is multiplied
 * into it. updateTransform rebuilds this matrix and its inverse whenever one of those inputs
 * changes, and it drops the cached fonts when the resulting scale changes. paintDocument and
 * paintMolecule gather the visible atoms, bonds and incipient bonds into molobjs, project the
 * atoms into screenCoords, depth-sort them for 3D, and let paintObjects draw each item. calcBounds
 * measures world bounds that include label text, and these bounds size and centre the picture;
 * most public methods lock on the shared MolPainterCommon, which also supplies options, colours
 * and scratch buffers.
 */
package beldetia.marvin.util;

import beldetia.marvin.util.painter.AtomLabeller;
import beldetia.marvin.util.painter.FontMaker;
import beldetia.marvin.util.painter.LinePainter;
import beldetia.marvin.util.painter.TextGraphics;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serializable, but the fonts, font metrics, screenCoords and molobjs are transient. They are
 * rebuilt on demand: fonts when normalFont is found null, screen coordinates in
 * recalcScreenCoords, and the object array when its length no longer matches.
 */
public class MolPainter implements DispOptConstants, StereoConstants,
        Serializable {
    private static final long serialVersionUID = 6671219186650256734L;

    public static final double DEFAULT_ATOM_SIZE = 0.4;

    /**
     * Read once from the system properties; paintAtomLabel compares it with "Linux" to choose how
     * far below the atom point the label baseline goes.
     */
    private static String os = System.getProperty("os.name");

    /**
     * Model shared with the rest of the viewer and also the monitor for every synchronized block
     * here, so it must not be null; it also hands out scratch objects (tmpPoints, tmpStringBuffer,
     * tmpVisited and others) that are only valid while its lock is held.
     */
    private MolPainterCommon common;

    /**
     * Width and height come from setScreen; scale is recomputed in updateTransform as the absolute
     * scale of the full transform times 1.54, and getBoundsFor overwrites it directly with its
     * argument.
     */
    private MolImageSize imageSize = new MolImageSize(0, 0, 0);

    /**
     * Horizontal shift in world units that is added before the bound offset in updateTransform;
     * setCentralized(true) computes it so that the bound box sits in the middle of the screen.
     */
    private double trax = 0;

    private double tray = 0;

    /**
     * Remembered so that setScale, setScreen and setBoundsFor can re-run setCentralized with the
     * same choice after the scale, the screen size or the bounds change.
     */
    private boolean centralized = false;

    /**
     * True only with the bounds constructor; the setBoundsFor methods then leave bound unchanged,
     * while setBounds still overwrites it.
     */
    private boolean fixbounds;

    /**
     * Bound box in world units as {left, top, width, height}; bound[1] is the upper edge because
     * calcBounds stores the maximum y there, and updateTransform maps (bound[0], bound[1]) to the
     * top-left pixel.
     */
    private double[] bound = new double[4]; // x y width height

    /**
     * Base magnification in pixels per world unit, stored as pperA/1.54 by setScale; it stays -1
     * until a scale is set, so centring and the transform are meaningless before that.
     */
    private double mag0;

    /**
     * Label size in world units; it feeds FontMaker, getTextScale, the bracket arm length and
     * calcBounds, so changing it also clears the fonts.
     */
    private double atomSize = DEFAULT_ATOM_SIZE; // size of atom label

    /**
     * Each font stays null until initFonts builds it; resetFonts0 clears all of them together with
     * their metrics, and a null normalFont is the signal used to rebuild.
     */
    private transient Font normalFont = null;

    private transient Font italicFont = null;

    private transient Font boldFont = null;
    
    private transient Font smallFont = null;

    private transient Font labelFont = null;

    private transient Font bigBoldFont = null;

    /**
     * Metrics matching the font above; code that draws text usually checks that these are non-null
     * before it measures anything.
     */
    private transient FontMetrics normalFontMetrics = null;

    private transient FontMetrics italicFontMetrics = null;

    private transient FontMetrics boldFontMetrics = null;

    private transient FontMetrics smallFontMetrics = null;

    private transient FontMetrics labelFontMetrics = null;

    private transient FontMetrics bigBoldFontMetrics = null;

    /*
     * Painter state.
     */

    private transient DPoint3[] screenCoords;

    /** world coords -> screen coords */
    private CTransform3D transformMatrix = new CTransform3D();

    /** inverse of transformMatrix */
    private CTransform3D invTransform = new CTransform3D();

    /** additional transform from world coords to "reaction" coords */
    private CTransform3D preTransform = new CTransform3D();

    /**
     * Always set to the inverse of preTransform by setRTransform and setIdentityTransform;
     * initZoom resets only the scale part of both.
     */
    private CTransform3D invPreTransform = new CTransform3D();

    /**
     * Reused draw list; paintMolecule allocates a new array only when the required length changes,
     * so entries beyond the filled count can be left over from an earlier frame.
     */
    private transient Object[] molobjs = null;

    /**
     * Pixel offset subtracted from the translation in updateTransform, so raising corner.x moves
     * the whole picture left by the same number of pixels.
     */
    private Point corner = new Point(0, 0);

    /** Keys are points, values are colors. */
    private Hashtable ringColors = new Hashtable();

    /**
     * Smallest screen x and y reached by an atom point, ball image or label during the last
     * paintObjects pass; both are reset to Integer.MAX_VALUE at the start of each pass.
     */
    private int atomMinx, atomMiny;

    /**
     * Set by setBondOptions before any bond is drawn; when it is true, bond type 0 is drawn as a
     * solid single line instead of a dashed one.
     */
    private boolean anyBondIsSolidLine = false;

    //-----------------------------------------------------------
    //  --- Public section ---

    /**
     * Constructor.
     * @param common Common (ie Model) part of Marvin.
     */
    public MolPainter(MolPainterCommon common) {
        // Bounds follow the molecules here (fixbounds false); a scale of -1 and mag0 of -1 mark
        // the painter as not yet scaled.
        this.fixbounds = false;
        this.imageSize.scale = -1;
        this.mag0 = -1;
        this.common = common;
    }

    /**
     * Constructor.
     * @param common Common (ie Model) part of Marvin.
     * @param bxx,byy,bwidth,bheight The bounds. [&Aring;] NB y is measured from top.
     * You have to set the screen size later to get a sensible look.
     */
    public MolPainter(MolPainterCommon common, double bxx, double byy,
            double bwidth, double bheight) {
        // The order matters: bounds are stored before setScale because setScale calls
        // setCentralized, which reads bound; the final updateTransform rebuilds the matrix even if
        // the scale had not changed.
        this(common);
        this.fixbounds = true;
        setBounds(bxx, byy, bwidth, bheight);
        setScale(24);
        updateTransform();
    }

    public void setCorner(Point corner) {
        synchronized (common) {
            // Coordinates are copied into the painter's own Point so the caller can reuse its
            // object; the transform is rebuilt because corner is part of the translation.
            this.corner.x = corner.x;
            this.corner.y = corner.y;
            updateTransform();
        }
    }

    public Point getCorner() {
        synchronized (common) {
            // Returns a copy, so callers cannot move the picture without going through setCorner.
            return new Point(corner.x, corner.y);
        }
    }

    public double getAtomSize() {
        synchronized (common) {
            return atomSize;
        }
    }

    public void setAtomSize(double size) {
        synchronized (common) {
            // FontMaker sizes fonts from atomSize, and getTextScale uses it too, so all cached
            // fonts are dropped and rebuilt on the next paint.
            atomSize = size;
            resetFonts0();
        }
    }

    /**
     * Returns bond line thickness after current scaling.
     *  @return Line thickness [pixels].
     */
    public double getLineThickness() {
        synchronized (common) {
            // imageSize.scale / 1.54 equals the absolute scale of the full transform, which is
            // pixels per world unit including preTransform zoom, so the thickness follows both
            // setScale and view zoom.
            return getLineThickness(imageSize.scale / 1.54,
                    common.getWireThickness(),
                    common.getStickThickness(),
                    common.getDispopts());
        }
    }

    /** Returns the line thickness after current scaling.
     * @return Line thickness [pixels], at least 1.
     */
    public int getLineThicknessAsInt() {
        // Rounded and clamped so that thin lines still get a 1 px pen: a thickness of 0.4 px
        // rounds to 0 and becomes 1, while 2.6 px gives 3.
        int res = (int) Math.round(getLineThickness());
        return res > 1 ? res : 1;
    }

    public static MolPainter createBondPainter() {
        MolPainterCommon common = new MolPainterCommon();
        // A painter with a fixed box centred on the origin, twice as wide as tall; the second
        // setScale is a no-op because the constructor already set the same value, so mag0 does not
        // change.
        MolPainter p = new MolPainter(common, -0.8470000000000001, 0.385,
                1.6940000000000002, 0.77);
        p.setScale(24);
        return p;
    }

    private static double getLineThickness(double scale, double wireThickness,
            double stickThickness, int dispopts) {
        // Bits 17 to 19 of the display options form the rendering style; styles 0 and 1 use the
        // wire thickness and higher styles use the stick thickness, so with scale 20 and a wire
        // thickness of 0.05 the result is 1.0 px.
        return ((dispopts & 0xe0000) >> 17) <= 1 ? wireThickness *
                scale
                : stickThickness * scale;
    }

    /**
     * Returns scaling factor.
     * @return Pixels on screen per Angstroem.
     */
    public double getScale() {
        synchronized (common) {
            // Inverse of setScale: multiplying mag0 back by 1.54 gives the pperA value that was
            // passed in, and preTransform zoom is not included.
            return mag0 * 1.54;
        }
    }

    /**
     * Sets scaling factor.
     * @param pperA Pixels on screen per Angstroem.
     */
    public void setScale(double pperA) {
        synchronized (common) {
            // Skipped when the value is unchanged, which keeps repeated calls cheap;
            // setCentralized must run because trax and tray are computed from mag0, and it also
            // calls updateTransform, after which the fonts are reset for the new size.
            double newMag0 = pperA / 1.54;
            if (mag0 != newMag0) {
                mag0 = newMag0;
                setCentralized(centralized);
                resetFonts0();
            }
        }
    }

    private double getTextScale() {
        // With the Java 1.2 text scaling switch the base fonts stay fixed and are scaled when
        // drawn, so atomSize 0.4 at scale 30 gives 0.4*30/12 = 1.0; without it FontMaker has
        // already sized the fonts and the factor is 1.
        return TextGraphics.JAVA12_TEXT_SCALING ? atomSize * imageSize.scale / 12 : 1;
    }

    /**
     * Maps a pixel back to world coordinates through the inverse of the full transform, so it also
     * undoes preTransform; the input depth is taken as z = 0.
     */
    public DPoint3 calcMolP(int x, int y) {
        DPoint3 dp = new DPoint3(x, y, 0);
        synchronized (common) {
            invTransform.transform(dp);
        }
        return dp;
    }

    /**
     * Transforms the point in place; callers that must keep the original point copy it first, as
     * ringAround and movPic do.
     */
    public void calcGP(DPoint3 p) {
        synchronized (common) {
            transformMatrix.transform(p);
        }
    }

    /**
     * Rounds to the nearest pixel rather than truncating, so 10.6 becomes 11.
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    public void transform(CTransform3D t, boolean transformMagToo) {
        synchronized (common) {
            // The given transform is combined with the current pre-transform inside t itself, so
            // the caller's object is overwritten before it becomes the new pre-transform.
            t.mul(preTransform);
            setRTransform(t, transformMagToo);
        }
    }

    /**
     * Returns current world->screen coordinates matrix.
     */
    public CTransform3D getTransformMatrix() {
        // Returns the live matrix without copying it or taking the lock; a caller that changes it
        // bypasses updateTransform and leaves invTransform out of step.
        return transformMatrix;
    }

    public CTransform3D getRTransform() {
        return getRTransform(null);
    }

    public CTransform3D getInvRTransform() {
        return getInvRTransform(null);
    }

    /**
     * Live references to the pre-transform and its inverse; changing them does not rebuild
     * transformMatrix until something calls updateTransform.
     */
    public CTransform3D getRTransformRef() {
        return preTransform;
    }

    public CTransform3D getInvRTransformRef() {
        return invPreTransform;
    }

    /**
     * Copies into t, or into a new object when t is null, under the lock, so the caller gets a
     * snapshot that later view changes do not affect.
     */
    public CTransform3D getRTransform(CTransform3D t) {
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(preTransform);
        }
        return t;
    }

    public CTransform3D getInvRTransform(CTransform3D t) {
        if (t == null) {
            t = new CTransform3D();
        }
        synchronized (common) {
            t.set(invPreTransform);
        }
        return t;
    }

    /**
     * Clears rotation and zoom of the view but keeps mag0, trax, tray and corner; the two matrices
     * are reset together so the inverse stays valid.
     */
    public void setIdentityTransform() {
        synchronized (common) {
            preTransform.setIdentity();
            invPreTransform.setIdentity();
            updateTransform();
        }
    }

    public void setRTransform(CTransform3D t) {
        setRTransform(t, false);
    }

    /**
     * With retainMag the zoom part of t is moved into mag0: the scale s is removed from the
     * pre-transform, its translation is divided by s, and mag0 is multiplied by s. For example, s
     * = 2 leaves a unit-scale pre-transform with half the shift and a doubled mag0.
     */
    private void setRTransform(CTransform3D t, boolean retainMag) {
        synchronized (common) {
            preTransform.set(t);
            double s = 1;
            if (retainMag) {
                s = t.getScale();
                preTransform.setScale(1);
                preTransform.m03 /= s;
                preTransform.m13 /= s;
                preTransform.m23 /= s;
            }
            // The inverse must be computed after the scale has been normalized, otherwise it would
            // invert a matrix that is no longer stored.
            invPreTransform.set(preTransform);
            invPreTransform.invert();
            if (retainMag) {
                mag0 *= s;
            }
            updateTransform();
        }
    }

    /**
     * Sets x' = mag*x + (trax - bound[0])*mag - corner.x and y' = -mag*y + (tray + bound[1])*mag -
     * corner.y, which flips y so that larger world y goes up the screen. For example, mag 10,
     * bound (-2, 3, 4, 6), trax = tray = 0 and corner (0, 0) map world (-2, 3) to pixel (0, 0) and
     * world (2, -3) to (40, 60); preTransform is then multiplied in.
     */
    private void updateTransform() {
        CTransform3D tr = transformMatrix;
        tr.setIdentity();
        double mag = mag0;
        tr.m00 = mag;
        tr.m11 = -mag;
        tr.m22 = mag;
        tr.setTranslation((trax - bound[0]) * mag - corner.x,
                (tray + bound[1]) * mag - corner.y, 0);
        tr.mul(preTransform);
        double oldscale = imageSize.scale;
        // The scale is read from the finished matrix, so zoom inside preTransform counts too;
        // fonts are dropped only when this value actually changes.
        imageSize.scale = Math.abs(tr.getScale()) * 1.54;
        invTransform.set(tr);
        invTransform.invert();
        if (oldscale != imageSize.scale) {
            resetFonts0();
        }
    }

    /**
     * Paints every document object in document order, so later objects cover earlier ones;
     * structures and movies go through paintMolecule and everything else paints itself. A second
     * pass then redraws selected non-structure objects in the selection colour on top.
     */
    public void paintDocument(Graphics g, MDocument mdoc, MDocument sel) throws SecurityException {
        synchronized (common) {
            int i, n = mdoc.getObjectCount();
            MObject focus = mdoc.getFocus();
            MObject dragged = mdoc.getDraggedObject();
            // Bit 0 of state carries the display quality and bit 1 marks the focused object; bit 1
            // is cleared and set again for each object.
            int state = common.getDispQuality() > 0 ? 1 : 0;
            // Collected once per document; each paintMolecule call removes the pairs it draws from
            // this vector, so a pair is drawn only with the first molecule that contains its first
            // atom.
            Vector ibonds = findIncipientBonds(mdoc);
            for (i = 0; i < n; ++i) {
                MObject mobj = mdoc.getObject(i);
                state &= ~2;
                if (mdoc.getFocus() == mobj) {
                    state |= 2;
                }
                if (mobj instanceof MChemicalStruct) {
                    paintMolecule(g, ((MChemicalStruct) mobj).getMoleculeGraph(), ibonds);
                }
                else if (mobj instanceof MMoleculeMovie) {
                    paintMolecule(g, ((MMoleculeMovie) mobj).getCurrentMolecule(), ibonds);
                }
                else {
                    Color color = mobj.getColor();
                    if (color == null) {
                        color = common.getForeground();
                    }
                    // An object is highlighted when the document marks it, when it has the focus,
                    // when it is being dragged, or when the dragged object is one of its children.
                    boolean isHilite = mdoc.isHighlighted(mobj) ||
                            mobj == focus || mobj == dragged ||
                            dragged != null && dragged.isChildOf(mobj);
                    mobj.paint(g, transformMatrix, state, color,
                            common.getSelectionColor(),
                            isHilite ? common.getAtomHighlightColor() : null);
                }
            }
            // A null selection document simply skips the second pass.
            n = sel != null ? sel.getObjectCount() : 0;
            Color scolor = common.getSelectionColor();
            for (i = 0; i < n; ++i) {
                MObject sobj = sel.getObject(i);
                // Structures and movies are skipped here because their selected atoms and bonds
                // already get the selection colour while paintMolecule draws them.
                if (!sobj.isInternalSelectable() ||
                        sobj instanceof MChemicalStruct ||
                        sobj instanceof MMoleculeMovie) {
                    continue;
                }
                state &= ~2;
                if (mdoc.getFocus() == sobj) {
                    state |= 2;
                }
                sobj.paint(g, transformMatrix, state,
                        scolor,
                        common.getSelectionColor(),
                        common.getAtomHighlightColor());
            }
        }
    }

    public void paintMolecule(Graphics g, MoleculeGraph mol) throws SecurityException {
        paintMolecule(g, mol, null);
    }

    private void paintMolecule(Graphics g, MoleculeGraph mol, Vector ibonds) throws SecurityException {
        synchronized (common) {
            Font oldFont = g.getFont();
            int dispopts = common.getDispopts();
            // The same bits 17 to 19 as in getLineThickness; style 4 draws no bonds, and styles 3
            // and 4 draw atoms as ball images.
            int renderingStyle = ((dispopts & 0xe0000) >> 17);

            MoleculeGraph union = mol.getGraphUnion();
            MDocument mdoc = mol.getDocument();

            int atomCount = union.getNodeCount();
            int bondCount = renderingStyle == 4 ?
                    0 : union.getBondCount();
            Vector iblist = findIncipientBondsInMol(ibonds, mol);
            int iblistsize = iblist != null ? iblist.size() : 0;
            // m is the largest possible count; the fill loops below skip items whose atom set is
            // hidden, so only the first m entries after refilling are used, and stale entries
            // beyond them are ignored.
            int m = atomCount + bondCount + iblistsize;
            Object[] objs = molobjs;
            if (objs == null || objs.length != m) {
                molobjs = objs = new Object[m];
            }
            m = 0;
            int i;
            // Atoms go in first, then bonds, then incipient bonds, each in reverse order;
            // paintObjects walks the array backwards, so without the 3D sort incipient bonds are
            // painted first, then bonds, then atoms on top, each group in its original index
            // order.
            for (i = atomCount - 1; i >= 0; --i) { // reverse order
                MolAtom atom = union.getAtom(i);
                if (common.isSetVisible(atom.getSetSeq())) {
                    objs[m++] = atom;
                }
            }
            for (i = bondCount - 1; i >= 0; --i) {
                MolBond bond = union.getBond(i);
                int seq1 = bond.getAtom1().getSetSeq();
                int seq2 = bond.getAtom2().getSetSeq();
                if (common.isSetVisible(seq1) && common.isSetVisible(seq2)) {
                    objs[m++] = union.getEdge(i);
                }
            }
            for (i = iblistsize - 1; i >= 0; --i) {
                MolAtom[] ibond = (MolAtom[]) iblist.elementAt(i);
                int seq1 = ibond[0].getSetSeq();
                int seq2 = ibond[1].getSetSeq();
                if (common.isSetVisible(seq1) && common.isSetVisible(seq2)) {
                    objs[m++] = ibond;
                }
            }

            // Screen coordinates must exist before zsort and before any bond or atom reads
            // screenCoords by index; fonts are built lazily the first time a molecule is painted.
            recalcScreenCoords(union);
            if (normalFont == null) {
                initFonts(g);
            }

            boolean draw3D = getDim(mol, dispopts) == 3;

            if (draw3D) {
                // Depth-sorts the first m entries of objs using the projected coordinates,
                // replacing the fixed layering described above.
                common.zsort(union, screenCoords, m, objs);
            }

            boolean uglyTransparentBalls = (renderingStyle == 3 ||
                    renderingStyle == 4);
            if (uglyTransparentBalls) {
                common.spacefill(imageSize.scale / 1.54);
            }

            RxnMolecule rxno = null;
            if (mol instanceof RxnMolecule) {
                rxno = ((RxnMolecule) mol);
            }
            else if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                if (boldFont != null) {
                    g.setFont(boldFont);
                    g.setColor(common.getForeground());
                    FontMetrics fm = boldFontMetrics;
                    Molecule[] ig = new Molecule[1];

                    for (int ci = 0; ci < rg.getRgroupCount(); ++ci) {
                        // For each R-group the union of the members' screen rectangles gives the
                        // left edge and the vertical span; a group without members leaves minx at
                        // Integer.MAX_VALUE and gets no label.
                        int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxy = Integer.MIN_VALUE;
                        int numcomp = rg.getRgroupMemberCount(ci);
                        for (i = 0; i < numcomp; ++i) {
                            ig[0] = rg.getRgroupMember(ci, i);
                            // getBoundsFor writes its scale argument into imageSize.scale; passing
                            // the current value keeps the scale unchanged.
                            Rectangle r = getBoundsFor(ig, imageSize.scale);
                            if (r.x < minx) {
                                minx = r.x;
                            }
                            if (r.y < miny) {
                                miny = r.y;
                            }
                            if (r.y + r.height > maxy) {
                                maxy = r.y + r.height;
                            }
                        }
                        if (minx != Integer.MAX_VALUE) {
                            String label = "R" + rg.getRgroupId(ci) + " = ";
                            // The "Rn = " text ends exactly at the left edge of the members: its x
                            // is minx minus the text width, and its baseline is the vertical
                            // middle of the members plus the font descent.
                            TextGraphics.drawString(g, label,
                                    minx - fm.stringWidth(label),
                                    (miny + maxy) / 2 + fm.getDescent(),
                                    getTextScale());
                        }
                    }
                }
                // The root of an R-group structure can itself be a reaction, in which case its
                // arrow and plus signs are painted as well.
                Molecule root = rg.getRoot();
                if (root instanceof RxnMolecule) {
                    rxno = (RxnMolecule) root;
                }
            }

            LinePainter line = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());

            if (rxno != null) {
                paintReaction(g, line, renderingStyle, rxno);
            }

            // sgroup brackets and registry number text
            if (mol instanceof Molecule) {
                Molecule m2 = (Molecule) mol;
                if (m2.getSgroupCount() > 0) {
                    paintSgroupBrackets(g, m2);
                }
                // Registry number lines are drawn in the top-left corner of the graphics, starting
                // one ascent down and moving one font height per line.
                String[] lines = decodeRegno(m2);
                if (lines != null && normalFontMetrics != null) {
                    int baseline = normalFontMetrics.getAscent();
                    int step = normalFontMetrics.getHeight();
                    g.setColor(common.getForeground());
                    g.setFont(normalFont);
                    for (i = 0; i < lines.length; ++i) {
                        TextGraphics.drawString(g, lines[i], 0, baseline + i * step,
                                getTextScale());
                    }
                }
            }

            // Bonds and atoms are drawn while locked on g, so another thread locking on the same
            // Graphics cannot interleave its drawing.
            synchronized (g) {
                paintObjects(g, line, m, objs, union, draw3D, mdoc);
            }

            // The caller's font is restored because label painting switches fonts many times.
            g.setFont(oldFont);
        }
    }

    /**
     * Returns null, not an empty vector, when no MEFlow object carries an atom pair as its second
     * mol-object; the callers below accept null.
     */
    private static Vector findIncipientBonds(MDocument mdoc) {
        Vector ibonds = null;
        for (int i = 0; i < mdoc.getObjectCount(); ++i) {
            MObject mobj = mdoc.getObject(i);
            if (mobj instanceof MEFlow) {
                MEFlow mef = (MEFlow) mobj;
                Object o = mef.getMolObject(1);
                if (o == null || !(o instanceof MolAtom[])) {
                    continue;
                }
                MolAtom[] abond = (MolAtom[]) o;
                if (ibonds == null) {
                    ibonds = new Vector();
                }
                ibonds.addElement(abond);
            }
        }
        return ibonds;
    }

    /**
     * Matches on the first atom of each pair only; a matched pair is removed from ibonds and i is
     * stepped back so that the element shifted into slot i is still tested.
     */
    private static Vector findIncipientBondsInMol(Vector ibonds, MoleculeGraph mol) {
        Vector iblist = null;
        if (ibonds != null) {
            for (int i = 0; i < ibonds.size(); ++i) {
                MolAtom[] abond = (MolAtom[]) ibonds.elementAt(i);
                if (mol.contains(abond[0])) {
                    if (iblist == null) {
                        iblist = new Vector();
                    }
                    iblist.addElement(abond);
                    ibonds.removeElementAt(i--);
                }
            }
        }
        return iblist;
    }

    private static String[] decodeRegno(MoleculeGraph mol) {
        Molecule simpl = mol instanceof Molecule ? (Molecule) mol : null;
        String regNo = simpl != null ? simpl.getProperty("$REGNO") : null;
        if (regNo != null && regNo.length() > 2) {
            char rmp = regNo.charAt(0);
            char iee = regNo.charAt(1);
            if (!((rmp == 'M' || rmp == 'R') && (iee == 'I' || iee == 'E'))) {
                return new String[] { "Invalid regno:", regNo };
            }
            boolean isReaction = rmp == 'R';
            if (!simpl.isEmpty() && simpl.isReaction() == isReaction) {
                return null;
            }
            return new String[] {
                    (iee == 'I' ? "Internal" : "External") +
                    (isReaction ? " reaction" : " molecule"),
                    "regno = " + regNo.substring(2)
            };
        }
        return null;
    }

    /**
     * Works on the graph union, so screenCoords[i] belongs to the union's atom i; other code
     * reaches it through indexOf on the same union. The array is reused when the atom count is
     * unchanged.
     */
    public void recalcScreenCoords(MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        int atomCount = mol.getNodeCount();
        if (screenCoords == null || screenCoords.length != atomCount) {
            screenCoords = new DPoint3[atomCount];
            for (int i = 0; i < atomCount; ++i) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }
        for (int i = 0; i < atomCount; ++i) {
            DPoint3 p = screenCoords[i];
            mol.getAtom(i).getLocation(p);
            calcGP(p);
        }
    }

    /**
     * Draws arcs around a pair of points.
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double d, Graphics g) {
        common.setAntialiasing(g, true);
        DPoint3 dp1 = (DPoint3) p1.clone();
        DPoint3 dp2 = (DPoint3) p2.clone();
        calcGP(dp1);
        calcGP(dp2);
        d *= imageSize.scale / 1.54;
        // Diameter in pixels rounded to the nearest integer; d itself was just converted from
        // world units using the full transform scale.
        int nd = (int) (2 * d + 0.5);
        int ad = 0;
        final double eps = 1.5400000000000001e-12;
        final double epsSq = eps * eps;
        double dx = dp2.x - dp1.x, dy = dp2.y - dp1.y;
        // For points closer than eps the direction is undefined, so ad stays 0 and both arcs are
        // drawn as if the pair were horizontal.
        if (dx * dx + dy * dy > epsSq) {
            ad = ((int) (180.5 + Math.atan2(-dy, dx) * 180.0 / Math.PI)) % 360;
        }
        int x1 = (int) (dp1.x - d), y1 = (int) (dp1.y - d);
        int x2 = (int) (dp2.x - d), y2 = (int) (dp2.y - d);
        g.drawArc(x1, y1, nd, nd, ad - 90, 180);
        g.drawArc(x2, y2, nd, nd, ad + 90, 180);

        common.setAntialiasing(g, false);
    }

    /**
     * Hilites atom.
     */
    public void hilitAtom(MolAtom atom, double d, Graphics g) {
        hilitPoint(atom.getLocation(), d, g);
    }

    /**
     * Hilites 3d point.
     */
    public void hilitPoint(DPoint3 p, double d, Graphics g) {
        common.setAntialiasing(g, true);
        // The point is copied before hilitPoint0 converts it in place, so the caller's coordinates
        // stay in world units.
        hilitPoint0(new DPoint3(p), d, g);
        common.setAntialiasing(g, false);
    }

    /**
     * Circle of radius d world units in the highlight colour, for example d = 0.2 at scale 30.8
     * gives 0.2 * 20 = 4 px and an 8 px box.
     */
    private void hilitPoint0(DPoint3 p, double d, Graphics g) {
        g.setColor(common.getAtomHighlightColor());
        calcGP(p);
        d *= imageSize.scale / 1.54;
        int nd = (int) (2 * d + 0.5);
        g.drawOval((int) (p.x - d), (int) (p.y - d), nd, nd);
    }

    /**
     * Hilites bond.
     */
    public void hilitBond(MoleculeGraph mol, MolBond bond, double d, Graphics g) {
        // The ring is drawn first, then the bond is redrawn over it in the colour left on g;
        // hilitAtomPair switches antialiasing off on return, so it is switched on again here.
        hilitAtomPair(bond.getAtom1(), bond.getAtom2(), d, g);
        common.setAntialiasing(g, true);

        Object[] objs = { bond };
        synchronized (common) {
            // The bond may carry a label that needs fonts, and setBondOptions must run before
            // paintBond just as in paintObjects, otherwise type 0 bonds could use a stale setting.
            if (normalFont == null) {
                initFonts(g);
            }
            setBondOptions(mol);
            // The shared string buffer is only used inside the common lock, because paintObjects
            // and others use the same buffer.
            StringBuffer buf = common.tmpStringBuffer;
            buf.setLength(0);
            AtomLabeller labeller = new AtomLabeller(common);
            labeller.setMol(mol);
            paintBond(g, new LinePainter(common, getLineThickness(), getLineThicknessAsInt()),
                    objs, 0, mol.getGraphUnion(), labeller, buf, mol.getDocument());
        }
        common.setAntialiasing(g, false);
    }

    /**
     * Hilites a pair of atoms.
     */
    public void hilitAtomPair(MolAtom at1, MolAtom at2, double d, Graphics g) {
        common.setAntialiasing(g, true);
        g.setColor(common.getAtomHighlightColor());
        ringAround(at1.getLocation(), at2.getLocation(), d, g);
        common.setAntialiasing(g, false);
    }

    /**
     * Hilites graphics object.
     */
    public void hilitObject(MDocument mdoc, MObject mobj, Graphics g) {
        // Unlike paintDocument this always passes the highlight colour, and it sets the focus bit
        // only for the document's focused object.
        common.setAntialiasing(g, true);
        Color color = mobj.getColor();
        if (color == null) {
            color = common.getForeground();
        }
        int state = common.getDispQuality() > 0 ? 1 : 0;
        if (mdoc.getFocus() == mobj) {
            state |= 2;
        }
        mobj.paint(g, transformMatrix, state,
                color,
                common.getSelectionColor(),
                common.getAtomHighlightColor());
        common.setAntialiasing(g, false);
    }

    /**
     * Hilites sgroup.
     */
    public void hilitSgroup(MoleculeGraph mol, Sgroup sgroup, Graphics g) {
        // A fresh scratch SelectionMolecule is passed because preCalcBoundsOfSgroup empties it and
        // fills it with the group's atoms; each atom then gets a circle of half the atom size.
        common.setAntialiasing(g, true);
        SelectionMolecule sel = new SelectionMolecule();
        g.setColor(common.getAtomHighlightColor());
        paintSgroupBrackets(g, sgroup, mol, sel, false);
        double d = getAtomSize() * 0.5;
        for (int i = 0; i < sgroup.getAtomCount(); ++i) {
            hilitAtom(sgroup.getAtom(i), d, g);
        }
        if (sgroup instanceof DataSgroup) {
            hilitDataSgroup((DataSgroup) sgroup, g, mol);
        }
        common.setAntialiasing(g, false);
    }

    private void hilitDataSgroup(DataSgroup sgroup, Graphics g,
            MoleculeGraph mol) {
        // The rectangle is relative to a label anchor: a detached data group has one box at its
        // absolute position, and an attached one repeats the box at every atom of the group.
        Rectangle rect = getDataLabelBounds(sgroup);
        if (sgroup.isDataDetached()) {
            DPoint3 dp = sgroup.getAbsoluteXY();
            calcGP(dp);
            g.drawRect((int) dp.x + rect.x, (int) dp.y + rect.y, rect.width, rect.height);
        }
        else {
            DPoint3 dp = new DPoint3();
            // One point is reused for all atoms; x and y are overwritten each time and z stays 0.
            dp.z = 0;
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                MolAtom atom = sgroup.getAtom(i);
                dp.x = atom.getX();
                dp.y = atom.getY();
                calcGP(dp);
                g.drawRect((int) dp.x + rect.x, (int) dp.y + rect.y, rect.width, rect.height);
            }
        }
    }


    /**
     * Draws a square marker around a point.
     */
    public void movPic(DPoint3 p, double d, Graphics g) {
        // Square of side about 2d pixels centred on the point, with d given in world units.
        common.setAntialiasing(g, true);
        p = (DPoint3) p.clone();
        calcGP(p);
        d *= imageSize.scale / 1.54;
        int nd = (int) (2 * d + 0.5);
        g.setColor(common.getAtomHighlightColor());
        g.drawRect((int) (p.x - d), (int) (p.y - d), nd, nd);
        common.setAntialiasing(g, false);
    }

    /**
     * Shows 2D object rotation center.
     */
    public void rot2dPic(DPoint3 p, double d, double ang, Graphics g) {
        // A 2D marker uses six points and a double ring and has no extra transform, so it lies
        // flat in the screen plane.
        p = (DPoint3) p.clone();
        calcGP(p);
        rotPic(p, d, ang, null, 6, true, g);
    }

    /**
     * Shows 3D object rotation center.
     * @param dirx,diry direction of rotation (in window plane)
     */
    public void rot3dPic(DPoint3 p, double d, double dirx, double diry,
            double ang, Graphics g) {
        p = (DPoint3) p.clone();
        calcGP(p);
        CTransform3D tr = new CTransform3D();
        // A zero drag direction would give a zero rotation axis, so it is replaced by (1, 0).
        if (dirx == 0 && diry == 0) {
            dirx = 1;
        }
        // The axis (-diry, dirx, 0) lies in the screen plane at a right angle to the drag
        // direction, and the 90 degree turn about the screen point tilts the marker ring
        // accordingly.
        tr.setRotation(-diry, dirx, 0, Math.PI / 2);
        tr.setRotationCenter(p);
        rotPic(p, d, ang, tr, 9, false, g);
    }

    /**
     * Shows object rotation center (2D or 3D).
     * @param p point in screen coords around which rotation will occur
     * @param t transformation that moves perpendicular rotation axis direction to 
     *  point toward viewer (0,0,1)
     */
    private void rotPic(DPoint3 p, double dq, double radphi,
            CTransform3D t, int np, boolean doubleRing, Graphics g) {
        // Builds np points on a circle of radius dq around p at phase radphi, in two copies
        // shifted by +dq/3 and -dq/3 in z. With doubleRing, points at radius 4dq/3 are
        // interleaved, so the outline zigzags between the two radii; only edges lying below p in z
        // are drawn.
        common.setAntialiasing(g, true);
        dq *= imageSize.scale / 1.54;
        double ddq = dq / 3;
        g.setColor(common.getAtomHighlightColor());

        LinePainter line = new LinePainter(common, getLineThickness(),
                getLineThicknessAsInt());

        DPoint3[] pa1, pa2;
        double dr3dq = dq / 3;
        double z1 = dr3dq, z2 = -dr3dq;
        if (doubleRing) {
            pa1 = new DPoint3[2 * np];
            pa2 = new DPoint3[2 * np];
        }
        else {
            pa1 = new DPoint3[np];
            pa2 = new DPoint3[np];
        }
        // Slot i = 2j holds the inner point and slot i+1 the outer point in double-ring mode,
        // which is why the arrays are twice as long there.
        for (int j = 0; j < np; ++j) {
            double phi = radphi + 2 * Math.PI * j / np;
            double cosphi = Math.cos(phi);
            double sinphi = Math.sin(phi);
            int i = doubleRing ? 2 * j : j;
            pa1[i] = new DPoint3(p.x + dq * cosphi,
                    p.y - dq * sinphi, p.z + z1); // up
            pa2[i] = new DPoint3(pa1[i].x, pa1[i].y, p.z + z2); // down
            if (doubleRing) {
                pa1[i + 1] = new DPoint3(p.x + (dq + ddq) * cosphi, p.y -
                        (dq + ddq) * sinphi, p.z + z1);
                pa2[i + 1] = new DPoint3(pa1[i + 1].x, pa1[i + 1].y, p.z + z2);
            }
        }
        if (t != null) {
            for (int i = 0; i < pa1.length; ++i) {
                t.transform(pa1[i]);
                t.transform(pa2[i]);
            }
        }
        // The index wraps with a modulo so the last point joins the first; ring edges need both
        // ends below p.z, while a connector needs only one, so in 2D only the lower ring is
        // visible.
        for (int i = 0; i < pa1.length; ++i) {
            int j = (i + 1) % pa1.length;
            if (pa1[i].z < p.z && pa1[j].z < p.z) {
                line.drawLine(g, pa1[i].x, pa1[i].y, 0, pa1[j].x, pa1[j].y, 0, null, false);
            }
            if (pa2[i].z < p.z && pa2[j].z < p.z) {
                line.drawLine(g, pa2[i].x, pa2[i].y, 0, pa2[j].x, pa2[j].y, 0, null, false);
            }
            if (pa1[i].z < p.z || pa2[j].z < p.z) {
                line.drawLine(g, pa1[i].x, pa1[i].y, 0, pa2[i].x, pa2[i].y, 0, null, false);
            }
        }

        common.setAntialiasing(g, false);
    }

    /**
     * Any Throwable from drawLine is caught and reported on standard error with the coordinates,
     * so one bad bracket line does not stop the painting.
     */
    static private void gDrawLine(Graphics g, int x1, int y1, int x2, int y2) {
        try {
            g.drawLine(x1, y1, x2, y2);
        }
        catch (Throwable e) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " +
                    x2 + " " + y2 + " " + e.getMessage());
        }
    }

    /**
     * NaN is the only double that is not equal to itself.
     */
    private static boolean isNaN(double d) {
        return d != d;
    }

    /**
     * Sets current screen size.
     */
    public void setScreen(Dimension sz) {
        // Centring is recomputed only when the size really changes, since setCentralized rebuilds
        // the transform.
        if (imageSize.width != sz.width || imageSize.height != sz.height) {
            imageSize.width = sz.width;
            imageSize.height = sz.height;
            setCentralized(centralized);
        }
    }

    /**
     * Returns current molecule image size.
     */
    public MolImageSize getImageSize() {
        // Returns a clone, so the caller cannot change the painter's scale or size through it.
        return (MolImageSize) imageSize.clone();
    }

    public boolean areBoundsSet() {
        synchronized (common) {
            // Bounds count as set only when both width and height are non-zero; the box made by
            // the constructor starts as all zeros.
            return bound != null && bound[2] != 0 && bound[3] != 0;
        }
    }

    /**
     * Returns maximizing magnification.
     * @param sz Desired screen size.
     */
    public double maxScale(Dimension sz) {
        // Takes the smaller of the two fit ratios so the whole box fits, then multiplies by 1.54
        // to undo the division in setScale; for example a 400 x 300 screen and a 10 x 5 box give
        // min(40, 60) * 1.54 = 61.6.
        synchronized (common) {
            double mx = sz.width / bound[2];
            double my = sz.height / bound[3];
            return (mx > my ? my : mx) * 1.54;
        }
    }

    public void setCentralized(boolean b) {
        synchronized (common) {
            centralized = b;
            if (b) {
                // Centres the box: screen width in world units minus box width, halved. With a
                // width of 400 px, mag0 20 and a box width of 10 this gives trax = 5, so the box
                // covers 100 to 300 px; when b is false the previous trax and tray are kept.
                trax = (imageSize.width / mag0 - bound[2]) / 2;
                tray = (imageSize.height / mag0 - bound[3]) / 2;
            }
            updateTransform();
        }
    }

    /**
     * Calculate molecule bounds region.
     * @param mol Molecule(s) to calculate bound regions.
     * @return Calculated bounds: the two corner points {x1, y1, z1, x2, y2, z2}.
     */
    public double[] preCalcBounds(MoleculeGraph mol) {
        return preCalcBounds(mol, false, false);
    }

    /**
     * calcBounds returns {left, top, width, height}; the two corners are then mapped back through
     * invPreTransform. p2 must be built before retval[2] and retval[3] are overwritten with the
     * first corner's z and the second corner's x.
     */
    private double[] preCalcBounds(MoleculeGraph mol, boolean dontDrawCarbonSymbols, boolean dontDrawAttachIds) {
        double[] retval = new double[6];
        MoleculeGraph[] amol = new MoleculeGraph[1];
        amol[0] = mol;
        calcBounds(common, amol, atomSize, common.getBondWidth(),
                dontDrawCarbonSymbols, dontDrawAttachIds,
                retval, preTransform);
        DPoint3 p = new DPoint3(retval[0], retval[1], 0);
        DPoint3 p2 = new DPoint3(retval[0] + retval[2], retval[1] - retval[3], 0);
        invPreTransform.transform(p);
        retval[0] = p.x;
        retval[1] = p.y;
        retval[2] = p.z;
        invPreTransform.transform(p2);
        retval[3] = p2.x;
        retval[4] = p2.y;
        retval[5] = p2.z;
        return retval;
    }

    /**
     * Returns the screen region of the current bounds.
     * @return Screen bounds occupied by current molecule. Y axis grows down.
     */
    public Rectangle getBounds() {
        // The top-left corner goes through the full transform, including preTransform, while the
        // size uses mag0 alone.
        synchronized (common) {
            Point tl = calcGP(bound[0], bound[1], 0);
            return new Rectangle(tl.x, tl.y,
                    (int) (bound[2] * mag0 + 0.5),
                    (int) (bound[3] * mag0 + 0.5));
        }
    }

    /**
     * Calculates bounds regions
     * @return Screen bounds occupied by given molecule. Y axis grows down.
     */
    public Rectangle getBoundsFor(Molecule[] mol, double scg) {
        // Overwrites imageSize.scale with scg without resetting fonts. The position uses the same
        // translation as updateTransform but with scg/1.54 pixels per unit applied to the box
        // measured by calcBounds, and y is subtracted because screen y grows downward.
        imageSize.scale = scg;
        double[] retb = new double[4];
        calcBounds(common, mol, atomSize, common.getBondWidth(), false, false, retb, preTransform);
        double sx = (trax - bound[0]) * mag0 - corner.x + retb[0] * scg / 1.54, sy = (tray + bound[1]) *
                mag0 - corner.y - retb[1] * scg /
                1.54;
        return new Rectangle((int) Math.round(sx), (int) Math.round(sy),
                (int) (retb[2] * scg / 1.54 + 0.5),
                (int) (retb[3] * scg / 1.54 + 0.5));
    }

    public Rectangle getBoundsFor(MDocument mdoc, double scg) {
        return getBoundsFor(mdoc.getAllMolecules(), scg);
    }

    /**
     * Gets the rectangle of a DataSgroup's label box, regardless
     * of its location.
     * @param dataSgroup The DataSgroup
     * @return A Rectangle whose (x,y) is the upper left corner and
     *         (width, height) are the size of the data's box. If
     *         the font isn't yet created, default font sizes are used
     *         and the line widths are estimated from the line lengths.
     */
    public Rectangle getDataLabelBounds(DataSgroup dataSgroup) {
// The Rectangle returned is valid for x and y == 0. If the
// data is detached then the data will be shifted by the absolute
// coordinates of the data's offset to the first atom.
        int height = 16;
        // Without font metrics the box uses fixed sizes of 16 px line height, 12 px ascent and 3
        // px padding, and it estimates each line's width as height * length / 3.
        int ascent = 12;
        int padding = 3;
        if (normalFontMetrics != null) {
            height = normalFontMetrics.getHeight();
            ascent = normalFontMetrics.getAscent();
            padding = normalFontMetrics.getDescent();
        }
        int x = 0;
        int y = 0 - ascent;
        int xMax = x;
        int yMax = y;
        int dataLines = dataSgroup.getDataLineCount();
        int optionLines = dataSgroup.getDisplayedLines();
        // A displayed-line option of 0 means all lines; otherwise only that many lines are
        // measured, the same limit drawDataSgroupData uses.
        if (optionLines != 0 && dataLines > optionLines) {
            dataLines = optionLines;
        }
        for (int line = 0; line < dataLines; ++line) {
            String dataLine = dataSgroup.getLineOnScreen(line);
            yMax += height;
            int linePix;
            if (normalFontMetrics != null) {
                linePix = normalFontMetrics.stringWidth(dataLine);
            }
            else {
                linePix = height * dataLine.length() / 3;
            }

            if (x + linePix > xMax) {
                xMax = x + linePix;
            }
        }
        // The box is padded by one descent on every side; for example two lines of 40 and 60 px
        // with the default sizes give y = -15, height 38, x = -3 and width 66.
        y -= padding;
        yMax += padding;
        x -= padding;
        return new Rectangle(x, y, xMax + padding - x, yMax - y);
    }

    /**
     * Sets bound region for the given molecule.
     * @param mol Molecule whose bounds are to be set
     * @param dontDrawCarbonSymbols Whether carbon symbols are not to be drawn.
     */
    public void setBoundsFor(Molecule mol, boolean dontDrawCarbonSymbols) {
        // Ignored for fixed-bound painters and null molecules; otherwise the bound box is
        // recomputed and the picture re-centred with the current setting.
        if (!fixbounds && mol != null) {
            Molecule[] mols = new Molecule[1];
            mols[0] = mol;
            calcBounds(common, mols, atomSize, common.getBondWidth(), dontDrawCarbonSymbols, false, bound, preTransform);
            setCentralized(centralized);
        }
    }

    public void setBoundsFor(Molecule[] mols) {
        // A null or empty array leaves the old bounds in place.
        if (!fixbounds && mols != null && mols.length > 0) {
            calcBounds(common, mols, atomSize, common.getBondWidth(), false, false, bound, preTransform);
            setCentralized(centralized);
        }
    }

    public void setBoundsFor(MDocument mdoc) {
        if (mdoc != null) {
            setBoundsFor(mdoc.getAllMolecules());
        }
    }

    public void setBounds(double bxx, double byy, double bwidth, double bheight) {
        // Only stores the box; the matrix is not rebuilt, so a caller must follow this with
        // setCentralized, setScale or another call that runs updateTransform.
        bound[0] = bxx;
        bound[1] = byy;
        bound[2] = bwidth;
        bound[3] = bheight;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    //-----------------------------------------------------------
    //  --- Private section ---

    private void setBondOptions(MoleculeGraph mol) {
        // Bits 21 and 22 of the options force the mode: 2 means solid, any other non-zero value
        // means dashed. A value of 0 looks for the "anyBondsFromCoords" property up the chain of
        // Molecule parents, and the first one found decides.
        int anyBondsOption = (common.getDispopts() & 0x600000) >> 21;
        if (anyBondsOption != 0) {
            anyBondIsSolidLine = (anyBondsOption == 2);
        }
        else {
            anyBondIsSolidLine = false;
            // The walk starts at the painted graph itself and stops as soon as a parent is not a
            // Molecule.
            Object obj = mol;
            // Any other parent than Molecule does not carry molfile information
            while (obj != null && obj instanceof Molecule) {
                String anyString = ((Molecule) obj).getProperty("anyBondsFromCoords");
                if (anyString != null) {
                    anyBondIsSolidLine = anyString.equals("true");
                    break;
                }
                obj = ((Molecule) obj).getParent();
            }
        }
    }

    /**
     * Draws the reaction arrow, then a bold "+" between neighbouring structures on each of the two
     * sides, and a red box around the arrow when an incomplete reaction is flagged.
     */
    private void paintReaction(Graphics g, LinePainter line, int renderingStyle, RxnMolecule rxn) {
        DPoint3[] dp = rxn.getReactionArrow();
        DPoint3 p1 = dp[0];
        DPoint3 p2 = dp[1];
        int arrowType = rxn.getReactionArrowType();
        paintArrow(g, line, renderingStyle, p1, p2, arrowType);

        common.setAntialiasing(g, true);

        DPoint3[][] sides = new DPoint3[2][];
        CTransform3D t = transformMatrix;
        for (int i = 0; i < sides.length; ++i) {
            int so = rxn.getStructureCount(i);
            sides[i] = new DPoint3[so];
            for (int s = 0; s < so; ++s) {
                DPoint3 ct = rxn.getCenter(i, s);
                // Structure centres are converted to screen coordinates so that the distance test
                // and the placement of the plus signs happen in pixels.
                t.transform(ct);
                sides[i][s] = ct;
            }
        }

        for (int i = 0; i < sides.length; ++i) {
            for (int si = 0; si < sides[i].length; ++si) {
                DPoint3 cic = sides[i][si];
                double minRatio = 0;
                int closestSide = -1;
                for (int j = 0; j < sides[i].length; ++j) {
                    if (si != j) {
                        DPoint3 cjc = sides[i][j];
                        double dx = cjc.x - cic.x, dy = cjc.y - cic.y, dz = cjc.z - cic.z;
                        // Only structures with a smaller or equal screen x count as neighbours, so
                        // each structure is paired with its nearest neighbour on the left
                        // (minRatio holds a squared distance).
                        if (dx > 0) {
                            continue;
                        }
                        double distq = dx * dx + dy * dy + dz * dz;
                        if (closestSide < 0 || distq < minRatio) {
                            closestSide = j;
                            minRatio = distq;
                        }
                    }
                }
                if (closestSide >= 0) {
                    if (bigBoldFont != null) {
                        Molecule m1 = rxn.getStructure(i, si);
                        Molecule m2 = rxn.getStructure(i, closestSide);
                        DPoint3 cjc = sides[i][closestSide];
                        // The "+" is placed halfway between the far edge of m1 and the near edge
                        // of m2 along the line between centres; with centres 100 px apart, m1
                        // reaching 0.3 and m2 starting at 0.8, x = 0.55, so the sign lands 55 px
                        // from cic.
                        double x = (calcUMaxOrMin(cic, cjc, m1, MAX) +
                                calcUMaxOrMin(cic, cjc, m2, MIN)) / 2;
                        double cx = cic.x + x * (cjc.x - cic.x);
                        double cy = cic.y + x * (cjc.y - cic.y);
                        int strw = bigBoldFontMetrics.stringWidth("+");
                        g.setFont(bigBoldFont);
                        // Centred horizontally by subtracting half the string width (integer
                        // division); the vertical position is the baseline.
                        TextGraphics.drawString(g, "+", cx - strw / 2, cy, getTextScale());
                    }
                }
            }
        }

        common.setAntialiasing(g, false);

        // p1 and p2 are already in screen coordinates because paintArrow transformed them in
        // place.
        if (rxn != null && common.isReactionErrorVisible() && common.isErrorVisible() &&
                rxn.isIncompleteReaction()) {
            double xmin, xmax, ymin, ymax;
            if (p1.x < p2.x) {
                xmin = p1.x;
                xmax = p2.x;
            }
            else {
                xmin = p2.x;
                xmax = p1.x;
            }
            if (p1.y < p2.y) {
                ymin = p1.y;
                ymax = p2.y;
            }
            else {
                ymin = p2.y;
                ymax = p1.y;
            }
            double dx = xmax - xmin;
            double dy = ymax - ymin;
            // The margin is 20 percent of the arrow length on every side, so an arrow from (100,
            // 50) to (200, 50) gets a box from (80, 30) to (220, 70).
            double margin = 0.2 * Math.sqrt(dx * dx + dy * dy);
            xmin -= margin;
            xmax += margin;
            ymin -= margin;
            ymax += margin;
            g.setColor(Color.red);
            line.drawLine(g, xmin, ymin, 0, xmin, ymax, 0, null, false);
            line.drawLine(g, xmin, ymax, 0, xmax, ymax, 0, null, false);
            line.drawLine(g, xmax, ymax, 0, xmax, ymin, 0, null, false);
            line.drawLine(g, xmax, ymin, 0, xmin, ymin, 0, null, false);
        }
    }

    /**
     * Transforms the endpoints in place, then snaps the direction to a multiple of 15 degrees
     * while keeping length and midpoint: an arrow at 20 degrees is turned to 15.
     */
    private void paintArrow(Graphics g, LinePainter line, int renderingStyle, DPoint3 p1, DPoint3 p2, int arrowType) {
        CTransform3D t = transformMatrix;
        t.transform(p1);
        t.transform(p2);
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        double ang = Math.atan2(dy, dx);
        double da = 0.2617993877991494; // 15 degrees
        ang = Math.round(ang / da) * da;
        dx = d * Math.cos(ang);
        dy = d * Math.sin(ang);
        double cx = (p1.x + p2.x) / 2, cy = (p1.y + p2.y) / 2;
        p1.x = cx - dx / 2;
        p1.y = cy - dy / 2;
        p2.x = cx + dx / 2;
        p2.y = cy + dy / 2;

        // In rendering style 2 the arrow is drawn reversed when its head lies deeper in z than its
        // tail.
        boolean revert = renderingStyle == 2 && p2.z < p1.z;

        g.setColor(common.getForeground());
        line.drawArrow(g, p1, p2, revert, arrowType);
    }

    /**
     * Selectors for calcUMaxOrMin; they make dorm +1 for MAX and -1 for MIN.
     */
    private static final int MAX = 0;

    private static final int MIN = 1;

    /**
     * Projects each atom onto the line from fc to tc, scaled by the squared length so that fc is 0
     * and tc is 1, and returns the largest value (MAX) or the smallest (MIN). For MIN the values
     * are negated, the largest is taken and the sign is restored; a zero-length line returns 0,
     * and so does a molecule with no atoms.
     */
    private double calcUMaxOrMin(DPoint3 fc, DPoint3 tc, Molecule inm, int minormax) {
        double dx = tc.x - fc.x, dy = tc.y - fc.y, dz = tc.z - fc.z;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl == 0) {
            return 0;
        }
        dx = dx / dl / dl;
        dy = dy / dl / dl;
        dz = dz / dl / dl;

        double val = 0;
        int vcnt = 0;
        double dorm = 1 - 2 * minormax;
        CTransform3D t = transformMatrix;
        for (int i = inm.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a = inm.getAtom(i);
            DPoint3 ap = a.getLocation();
            t.transform(ap);
            double dru = dorm * (dx * (ap.x - fc.x) + dy * (ap.y - fc.y) + dz * (ap.z - fc.z));
            if (vcnt == 0 || dru > val) {
                val = dru;
            }
            ++vcnt;
        }
        return val * dorm;
    }

    /**
     * Sgroups are painted in the foreground colour; brackets only when visible, and data sgroups
     * always. One scratch SelectionMolecule is reused for every group.
     */
    private void paintSgroupBrackets(Graphics g, Molecule mol) {
        int n = mol.getSgroupCount();
        if (n > 0) {
            SelectionMolecule sel = new SelectionMolecule();
            g.setColor(common.getForeground());
            for (int i = 0; i < n; i++) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup.isBracketVisible()) {
                    paintSgroupBrackets(g, sgroup, mol, sel, false);
                }

                if (sgroup instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sgroup, sel);
                }
            }
        }
    }

    /**
     * A detached data group is drawn once at its absolute position; otherwise a copy is drawn at
     * every atom of the group, using the atom's world coordinates.
     */
    private void paintDataSgroup(Graphics g, DataSgroup dataSgroup, MoleculeGraph mol) {
        if (dataSgroup.isDataDetached()) {
            drawDataSgroupData(g, dataSgroup.getAbsoluteXY(), dataSgroup);
        }
        else {
            DPoint3 dp = new DPoint3(dataSgroup.getX(), dataSgroup.getY(), 0);
            for (int i = 0; i < dataSgroup.getAtomCount(); ++i) {
                MolAtom atom = dataSgroup.getAtom(i);
                dp.x = atom.getX();
                dp.y = atom.getY();
                drawDataSgroupData(g, dp, dataSgroup);
            }
        }
    }

    /**
     * Converts dp to screen coordinates in place, draws up to the displayed-line limit one font
     * height apart, and restores the font; it returns without drawing if fonts cannot be created.
     */
    private void drawDataSgroupData(Graphics g, DPoint3 dp, DataSgroup dataSgroup) {
        Font oldfont = g.getFont();
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);
        int height = normalFontMetrics.getHeight();
        calcGP(dp);
        int dataLines = dataSgroup.getDataLineCount();
        int optionLines = dataSgroup.getDisplayedLines();
        if (optionLines != 0 && dataLines > optionLines) {
            dataLines = optionLines;
        }

        for (int line = 0; line < dataLines; ++line) {
            String dataLine = dataSgroup.getLineOnScreen(line);
            TextGraphics.drawString(g, dataLine, dp.x, dp.y, getTextScale());
            dp.y += height;

        }
        g.setFont(oldfont);
    }


    /**
     * The box covers the group's atoms only, measured through the scratch selection; the brackets
     * sit 2 px to the left and 1 px to the right of it, with arms half an atom size long. For
     * example atomSize 0.4 at scale 30.8 gives arms of 0.4 * 20 * 0.5 = 4 px.
     */
    private void paintSgroupBrackets(Graphics g, Sgroup sgroup, MoleculeGraph mol, MoleculeGraph selection,
            boolean dontDrawCarbonSymbols) {
        if (!sgroup.hasBrackets()) {
            return;
        }
        double[] bd = preCalcBoundsOfSgroup(selection, sgroup, dontDrawCarbonSymbols);
        Point tl = calcGP(bd[0], bd[1], bd[2]);
        Point br = calcGP(bd[3], bd[4], bd[5]);
        int d = (int) Math.round(atomSize * imageSize.scale / 1.54 * 0.5);
        int x1 = tl.x - 2, y1 = tl.y - 1;
        int x2 = br.x + 1, y2 = br.y + 1;
        gDrawLine(g, x1 + d, y1, x1, y1);
        gDrawLine(g, x1, y1, x1, y2);
        gDrawLine(g, x1, y2, x1 + d, y2);
        gDrawLine(g, x2 - d, y1, x2, y1);
        gDrawLine(g, x2, y1, x2, y2);
        gDrawLine(g, x2, y2, x2 - d, y2);

        if (smallFont != null) {
            g.setFont(smallFont);
            String supers = sgroup.getSuperscript();
            // A superscript is drawn at the top right unless the group is a SuperatomSgroup or the
            // text is empty; the subscript always goes at the bottom right.
            if (!(sgroup instanceof SuperatomSgroup) && supers.length() != 0) {
                TextGraphics.drawString(g, supers, x2 + 1, y1 + smallFontMetrics.getAscent(), getTextScale());
            }
            TextGraphics.drawString(g, sgroup.getSubscript(), x2 + 1, y2 - 1, getTextScale());
        }
    }

    /**
     * Overwrites the given graph: it is emptied and refilled with the group's atoms, so only a
     * scratch graph may be passed; attachment point text is left out of these bounds.
     */
    private double[] preCalcBoundsOfSgroup(MoleculeGraph mol, Sgroup sgroup, boolean dontDrawCarbonSymbols) {
        mol.removeAll();
        for (int i = 0; i < sgroup.getAtomCount(); ++i) {
            mol.add(sgroup.getAtom(i));
        }
        return preCalcBounds(mol, dontDrawCarbonSymbols, true);
    }

    /**
     * Draws the sorted items from the end of the array, queues atoms with attachment points while
     * painting them, and draws those attachment strings last so they sit over everything. The ring
     * colour map is cleared before and after so that aromatic circles are matched only within one
     * pass.
     */
    private void paintObjects(Graphics g, LinePainter line,
            int m, Object[] objs, MoleculeGraph mol, boolean draw3D,
            MDocument mdoc) {
        StringBuffer buf = common.tmpStringBuffer;
        buf.setLength(0);

        atomMinx = atomMiny = Integer.MAX_VALUE;
        Font oldFont = g.getFont();
        double[] bdw = common.tmpBondWeights;
        ringColors.clear();
        Vector atchViewAtoms = common.tmpAttachpts;
        common.setAntialiasing(g, true);

        setBondOptions(mol);

        AtomLabeller labeller = new AtomLabeller(common);
        labeller.setMol(mol);

        for (int i = m - 1; i >= 0; --i) {
            if (objs[i] instanceof MolBond) {
                paintBond(g, line, objs, i, mol, labeller, buf, mdoc);
            }
            else if (objs[i] instanceof MolAtom) {
                paintAtom(g, line, (MolAtom) objs[i], mol, draw3D, labeller,
                        atchViewAtoms, bdw, mdoc);
            }
            else if (objs[i] instanceof MolAtom[]) {
                paintIncipientBond(g, line, (MolAtom[]) objs[i], mol);
            }
        }
        if (atchViewAtoms.size() != 0 && normalFont != null) {
            g.setColor(common.getForeground());
            g.setFont(normalFont);
            FontMetrics fm = boldFontMetrics;
            for (int i = atchViewAtoms.size() - 1; i >= 0; --i) {
                MolAtom a = (MolAtom) atchViewAtoms.elementAt(i);
                // A copy is taken because prepareDrawAttach shifts the point to the label
                // position, and the atom's stored screen coordinate must stay put.
                DPoint3 dp = (DPoint3) screenCoords[mol.indexOf(a)].clone();
                String attachStr = prepareDrawAttach(a, preTransform,
                        imageSize.scale, dp,
                        bdw);
                // Centred on the shifted point using the bold font's width and metrics, with the
                // baseline set so the text's vertical centre falls on the point.
                double sx = dp.x - 0.5 * boldFontMetrics.stringWidth(attachStr);
                int fma = fm.getAscent();
                TextGraphics.drawString(g, attachStr, sx, dp.y +
                        (fma - 0.5 * (fma +
                        fm.getDescent())), getTextScale());
            }
        }
        g.setFont(oldFont);
        ringColors.clear();
        // The shared vector is emptied so the next paint starts without leftovers.
        atchViewAtoms.removeAllElements();
        common.setAntialiasing(g, false);
    }

    /**
     * Dashed line with pattern arguments 8 and 3 between the two atoms; if both atoms are selected
     * it is drawn in the selection colour, otherwise with a gradient from one atom colour to the
     * other. The end colours are cleared afterwards so later lines are not tinted.
     */
    private void paintIncipientBond(Graphics g, LinePainter line, MolAtom[] aa,
            MoleculeGraph mol) {
        MolAtom a1 = aa[0];
        MolAtom a2 = aa[1];
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        calcGP(p1);
        calcGP(p2);
        Shades omcs;
        if (a1.isSelected() && a2.isSelected()) {
            omcs = new Shades(common.getSelectionColor());
            g.setColor(common.getSelectionColor());
            line.setEndColors(null, null);
        }
        else {
            MDocument mdoc = mol.getDocument();
            omcs = common.getShades(aa[0], mdoc);
            line.setEndColors(common.getColor(a1, mdoc), common.getColor(a2, mdoc));
        }
        line.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 8, 3, g, omcs);
        line.setEndColors(null, null);
    }

    /**
     * The text comes from the attach code (1, 2, 3, anything else gives "*?"). The offset is the
     * atom's bond weight vector scaled to length 0.5*scale and reversed; for example weights (1,
     * 0, 0) at scale 30.8 move the point 15.4 px to the left. Near-zero weights give a straight
     * offset of 0.5*scale in y, and y is subtracted, which mirrors the vertical axis.
     */
    private static String prepareDrawAttach(MolAtom a, CTransform3D ctmx, double scale, DPoint3 dp, double bdw[]) {
        String astr = "*?";
        switch (a.getAttach()) {
        case 1:
            astr = "*";
            break;
        case 2:
            astr = "*\"";
            break;
        case 3:
            astr = "* *'";
            break;
        default:
            break;
        }

        a.bondweights(bdw, ctmx);
        double d = Math.sqrt(bdw[0] * bdw[0] + bdw[1] * bdw[1] + bdw[2] *
                bdw[2]);
        if (d <= 0.0015400000000000001) {
            bdw[0] = 0;
            bdw[1] = -0.5 * scale;
            bdw[2] = 0;
        }
        else {
            double dn = -0.5 * scale / d;
            bdw[0] *= dn;
            bdw[1] *= dn;
            bdw[2] *= dn;
        }
        dp.x += bdw[0];
        dp.y -= bdw[1];
        return astr;
    }

    /**
     * Accumulates {minx, miny, maxx, maxy} in pre-transformed world units over all molecules and
     * their documents' graphics, then adds room for registry text and sgroup labels plus one unit
     * of padding. The result is written to bound as {left, top, width, height}, divided by the
     * pre-transform scale about the centre.
     */
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] amol,
            double atomSizeScale, double bondWidth,
            boolean dontDrawCarbonSymbols,
            boolean dontDrawAttachIds,
            double[] bound, CTransform3D preTransform) {
        double[] btwDr = {
                Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE
        };

        // srt converts font pixels to world units for a nominal 12 px font: atomSize 0.4 gives 0.4
        // * 1.54 / 12, about 0.0513 units per pixel.
        atomSizeScale *= 1.54;
        bondWidth *= 1.54;
        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics smallFontMetrics;
        FontMetrics normalFontMetrics = tk.getFontMetrics(common.getBaseFont());
        tk.getFontMetrics(common.getBaseItalicFont());
        smallFontMetrics = tk.getFontMetrics(common.getBaseSmallFont());
        tk.getFontMetrics(common.getBaseLabelFont());

        int[] ctmp = new int[7];
        DPoint3 ap = new DPoint3();

        double srt = atomSizeScale / 12;

        double atomSymbolAscent = normalFontMetrics.getAscent() * srt;
        double atomSymbolDescent = normalFontMetrics.getDescent() * srt;
        double h = atomSymbolAscent + atomSymbolDescent;
        double upas;
        double dnd;
        // upas and dnd are the room above and below an atom point. When carbon symbols are drawn
        // they allow for small-font scripts (1.5 times the small ascent above), and in both cases
        // they are at least the normal symbol's ascent and descent.
        if (dontDrawCarbonSymbols) {
            upas = atomSymbolAscent;
            dnd = atomSymbolDescent;
        }
        else {
            upas = smallFontMetrics.getAscent() * srt * 3.0 / 2.0;
            dnd = (smallFontMetrics.getAscent() / 2 + smallFontMetrics.getDescent()) * srt;
        }
        if (atomSymbolAscent > upas) {
            upas = atomSymbolAscent;
        }
        if (atomSymbolDescent > dnd) {
            dnd = atomSymbolDescent;
        }

        double[] dw = new double[3]; // bond weights
        DPoint3 aPoint = new DPoint3();
        // Margins for sgroup brackets and labels: [0] left, [1] top, [2] right, [3] bottom; they
        // are added after all molecules are measured.
        double[] sgn = { 0,
                0, 0, 0 }; // sgroup bracket margins

        AtomLabeller labeller = new AtomLabeller(common);

        for (int mi = 0; mi < amol.length; ++mi) {
            MoleculeGraph a = amol[mi];
            labeller.setMol(a);

            calcMolBounds(a, srt, btwDr, h,
                    dontDrawCarbonSymbols, dontDrawAttachIds,
                    common,
                    labeller,
                    aPoint,
                    preTransform,
                    ctmp,
                    bondWidth,
                    dw,
                    ap,
                    upas,
                    sgn,
                    dnd);

            MDocument mdoc = a.getDocument();
            if (mdoc != null) {
                calcDocBounds(mdoc, btwDr, preTransform, srt);
            }
        }

        // Registry text is considered only for the first molecule. An empty molecule gets a box
        // from the origin sized to the text lines; otherwise one extra ascent is added at the top.
        String[] lines = amol != null && amol.length != 0 ? decodeRegno(amol[0]) : null;
        if (lines != null) {
            if (btwDr[0] == Double.MAX_VALUE) { // molecule empty
                btwDr[0] = Math.min(btwDr[0], 0);
                for (int j = 0; j < lines.length; ++j) {
                    btwDr[2] = Math.max(btwDr[2], srt * normalFontMetrics.stringWidth(lines[j]));
                }
                btwDr[1] = Math.min(btwDr[1], srt * normalFontMetrics.getDescent());
                btwDr[3] = Math.max(btwDr[3], srt *
                                             (normalFontMetrics.getAscent() +
                                             normalFontMetrics.getHeight() * (lines.length - 1)));
            }
            else {
                btwDr[3] += srt * normalFontMetrics.getAscent(); // +1 line
            }
        }

        // sgroup bracket labels
        btwDr[0] += sgn[0];
        // sgn[1] widens the maximum y, which is the top, and sgn[3] the minimum y, matching the
        // top-based bound layout.
        btwDr[2] += sgn[2];
        btwDr[1] += sgn[3];
        btwDr[3] += sgn[1];

        // A box with min above max means nothing was measured (the initial MAX values are still
        // there), so it collapses to a zero box before padding.
        if (btwDr[0] > btwDr[2] || btwDr[1] > btwDr[3]) {
            btwDr[0] = 0;
            btwDr[1] = 0;
            btwDr[2] = 0;
            btwDr[3] = 0;
        }
        btwDr[0] -= srt;
        btwDr[2] += srt;
        btwDr[1] -= srt;
        btwDr[3] += srt;
        // Dividing by the pre-transform scale about the centre keeps the box in unzoomed units: x
        // from 0 to 10 with mg = 2 gives cx = 5, left 2.5 and width 5.
        double mg = preTransform.getScale();

        double cx = (btwDr[2] + btwDr[0]) / 2, cy = (btwDr[3] + btwDr[1]) / 2;
        bound[0] = cx + (btwDr[0] - cx) / mg;
        bound[1] = cy + (btwDr[3] - cy) / mg;
        bound[2] = (btwDr[2] - btwDr[0]) / mg;
        bound[3] = (btwDr[3] - btwDr[1]) / mg;
        // Without carbon symbols the box is shrunk again: the left edge moves in by 3.5 units of
        // srt and width and height lose 7 units each, while the top stays where it is.
        if (dontDrawCarbonSymbols) {
            bound[0] += 3.5 * srt;
            bound[2] -= 7.0 * srt;
            bound[3] -= 7.0 * srt;
        }
        // A degenerate box gets a minimum size: both sides tiny gives a unit box with left and top
        // at -0.5, and one tiny side gets 1e-4.
        if (bound[2] < 1e-4) {
            if (bound[3] < 1e-4) {
                bound[0] = bound[1] = -0.5;
                bound[2] = bound[3] = 1;
            }
            else {
                bound[2] = 1e-4;
            }
        }
        if (bound[3] < 1e-4) {
            bound[3] = 1e-4;
        }
    }

    /**
     * For each atom, estimates the label box from the text size and the bond-weight shift and
     * grows btwDr; it also reserves room for R-group labels on the left, radical marks and
     * attachment strings, and writes sgroup margins into sgn.
     */
    private static void calcMolBounds(MoleculeGraph mol,
            double srt,
            double[] btwDr,
            double h,
            boolean dontDrawCarbonSymbols,
            boolean dontDrawAttachIds,
            MolPainterCommon common,
            AtomLabeller labeller,
            DPoint3 aPoint,
            CTransform3D preTransform,
            int[] ctmp,
            double bondWidth,
            double[] dw,
            DPoint3 ap,
            double upas,
            double[] sgn,
            double dnd) {
        int dispOpts = common.getDispopts();
        FontMetrics normalFontMetrics, italicFontMetrics, smallFontMetrics;
        double dbth;
        Toolkit tk = Toolkit.getDefaultToolkit();
        normalFontMetrics = tk.getFontMetrics(common.getBaseFont());
        italicFontMetrics = tk.getFontMetrics(common.getBaseItalicFont());
        smallFontMetrics = tk.getFontMetrics(common.getBaseSmallFont());

        dbth = getLineThickness(1, common.getWireThickness(), common.getStickThickness(), dispOpts);
        int m;
        double upa = normalFontMetrics.getAscent() * srt;
        double dna = normalFontMetrics.getDescent() * srt;

        Vector attachSgs = new Vector();

        if (mol instanceof Molecule) {
            for (int i = 0; i < ((Molecule) mol).getSgroupCount(); ++i) {
                Sgroup sg = ((Molecule) mol).getSgroup(i);
                // Sgroups of type 0 are skipped; for the rest the left, top and bottom margins are
                // fixed values rewritten each time, and the right margin keeps the widest
                // superscript or subscript found.
                if (sg.getType() == 0) {
                    continue;
                }

                sgn[1] = 1.5 * srt;
                sgn[3] = -srt * (smallFontMetrics.getDescent() + 1);
                sgn[0] = -2 * srt;

                String uppe = sg.getSuperscript();
                String lowe = sg.getSubscript();
                int ww = smallFontMetrics.stringWidth(uppe);
                int lw = smallFontMetrics.stringWidth(lowe);
                double sew = srt * (2 + (ww > lw ? ww : lw));
                if (sew > sgn[2]) {
                    sgn[2] = sew;
                }
            }
            // R-group members are stored as consecutive pairs (member Molecule, Integer id) so the
            // atom loop can find which label an atom sits under.
            if (mol instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) mol;
                for (int gi = 0, mgcn = rgm.getRgroupCount(); gi < mgcn; ++gi) {
                    for (int mi = 0, rmcn = rgm.getRgroupMemberCount(gi); mi < rmcn; ++mi) {
                        attachSgs.addElement(rgm.getRgroupMember(gi, mi));
                        attachSgs.addElement(new Integer(rgm.getRgroupId(gi)));
                    }
                }
            }
            mol = ((Molecule) mol).getGraphUnion();
        }

        double titleh = 0;
        // For graphs that are not a single atom, the lower edge of attachment strings is pushed by
        // one text line height.
        if (!mol.isAtom()) {
            titleh = upa + dna;
        }

        double dz;
        DPoint3 mp = mol.calcCenter();
        m = getDim(mol, dispOpts);
        for (int i = 0; i < mol.getNodeCount(); ++i) {
            MolAtom a = mol.getAtom(i);

            for (int j = 0; j < ctmp.length; ++j) {
                ctmp[j] = 0;
            }
            dz = 0;

            // room for the "Rn = " label of R-group members
            if (!attachSgs.isEmpty()) {
                // Steps through the pairs, two elements per iteration, until a member containing
                // the atom is found; snn becomes that group's id, and the "Rn = " width plus two
                // line thicknesses is reserved to the left.
                int nmn, snn = -1;
                for (nmn = 0; nmn < attachSgs.size() && attachSgs.elementAt(nmn) instanceof Molecule &&
                        snn == -1; ++nmn) {
                    Molecule sg = (Molecule) attachSgs.elementAt(nmn);
                    snn = sg.indexOf(a) != -1 ? ((Integer) attachSgs.elementAt(nmn + 1)).intValue() : -1;
                    ++nmn;
                }
                if (snn != -1) {
                    dz = srt * (normalFontMetrics.stringWidth("R" + snn + " = ") & 0xffff) +
                            2 * dbth;
                }
            }

            double dtz = 0;
            if (a.getRadical() > 0) {
                // A radical mark reserves its character width plus two line thicknesses on both
                // sides of the label and above and below it.
                dtz = srt * (normalFontMetrics.charWidth(MolAtom.RADICAL_CHAR) & 0xffff) + 2 * dbth;
            }

            a.getLocation(aPoint);
            preTransform.transform(aPoint);

            int labelVis = labeller.getLabelVisibility(a, countVisibleBonds(a, common), mol.getDim());
            String atomString =
                    getAtomSymbol(
                            a,
                            mol,
                            !dontDrawCarbonSymbols && a.getImplicitHcount() > 0 && (labelVis & 4) != 0,
                            false,
                            dispOpts,
                            ctmp,
                            preTransform);

            // When getAtomSymbol did not report where the element symbol starts and how long it
            // is, the string is parsed for that instead.
            if (ctmp[0] <= 0 && ctmp[1] <= 0) {
                findAtomSymbol(atomString, ctmp);
            }

            int sjust = ctmp[2];
            double sew = bondWidth;
            int lew = 0;
            ctmp[5] = -1;
            double she = 0;
            double labelPx = 0;
            bondweights(a, dw, atomString, preTransform);
            // Drawing with a null Graphics only measures: the low 16 bits of the result give the
            // width and the bits above give the extra script height, both in font pixels, and they
            // are scaled by srt.
            if (!dontDrawCarbonSymbols || a.getAtno() != 6) {
                int scd = new TextGraphics(atomString,
                        ctmp).
                        draw(0, 0, 0, null, null, 1, common.getBaseFont(),
                        normalFontMetrics,
                        common.getBaseItalicFont(),
                        italicFontMetrics,
                        common.getBaseSmallFont(), smallFontMetrics, ctmp);
                sew = srt * (scd & 0xffff);
                she = srt * (scd >> 16);

                // Extra labels add their width, and their offset from getLabelsP moves the box
                // horizontally; the vertical extent grows by twice the absolute offset.
                String oal = labeller.getLabels(a, mol.indexOf(a));
                if (!oal.equals("")) {
                    lew = new TextGraphics(oal, null).
                            draw(0, 0, 0, null, null, 1,
                            common.getBaseFont(), normalFontMetrics,
                            common.getBaseItalicFont(),
                            italicFontMetrics,
                            common.getBaseSmallFont(),
                            smallFontMetrics, null) & 0xffff;
                    int[] dma = { lew, 0 };
                    Point lp = getLabelsP(a, 0, 0, (int) Math.ceil(sew), dma, null, null,
                            smallFontMetrics,
                            normalFontMetrics, 0);
                    labelPx += srt * lp.x;
                    she += srt * Math.abs(lp.y) * 2.0;
                }
            }
            // The same rule paintAtomLabel uses: the element symbol is centred on the atom unless
            // the text starts with '['; otherwise it shifts by the bond weight, so dw[0] = -1
            // starts the text at the atom, 0 centres it and 1 puts it fully to the left.
            if (ctmp[5] >= 0 && ctmp[6] > 0 && atomString.charAt(0) != '[') {
                labelPx += -0.5 * srt * (2 * ctmp[5] + ctmp[6]);
            }
            else {
                labelPx += -0.5 * sew * (dw[0] + 1.0);
            }
            sew += srt * lew;
            double asx, aex;
            // In 2D the label is boxed at its own x. In 3D the box spans the circle that the atom
            // traces in the x-z plane around the molecule centre, so it covers rotation about the
            // vertical axis.
            if (m != 3 || dontDrawAttachIds) {
                asx = aPoint.x + labelPx;
                double dza = Math.max(dz, dtz);
                if (asx - dza < btwDr[0]) {
                    btwDr[0] = asx - dza;
                }
                aex = asx + sew + dtz;
                if (aex > btwDr[2]) {
                    btwDr[2] = aex;
                }
            }
            else {
                double dcx = aPoint.x - mp.x, dcz = aPoint.z - mp.z;
                double ra;
                ra = Math.sqrt(dcx * dcx + dcz * dcz);
                asx = mp.x - ra + labelPx;
                if (asx - dz < btwDr[0]) {
                    btwDr[0] = asx - dz;
                }
                aex = mp.x + ra + labelPx + sew;
                if (aex > btwDr[2]) {
                    // aex already includes the label width.
                    btwDr[2] = aex;
                }
            }

            // Vertical start is half an ascent below the atom point, moved by the full script
            // height for positive justification or by half of it for justification 0, matching the
            // baseline shift in paintAtomLabel.
            double asy = aPoint.y - upa / 2.0;
            if (sjust > 0) {
                asy += she;
            }
            else if (sjust == 0) {
                asy += she / 2.0;
            }

            double ymin = asy - dnd - she - dtz;
            if (ymin < btwDr[1]) {
                btwDr[1] = ymin;
            }
            double aey = asy + upas + dtz;
            if (aey > btwDr[3]) {
                btwDr[3] = aey;
            }

            // aPoint is replaced by a copy because prepareDrawAttach shifts it; with scale 1.54
            // the string is offset 0.77 world units, and the box spans its width and one line
            // height.
            if (a.getAttach() != 0 && isAttachVisible(a, common)) {
                aPoint = (DPoint3) aPoint.clone();
                double swl = srt * normalFontMetrics.stringWidth(prepareDrawAttach(a, preTransform, 1.54,
                        aPoint, dw));
                ap.x = aPoint.x - swl / 2;
                ap.y = aPoint.y - (upa - (upa + dna) / 2);
                if (ap.x < btwDr[0]) {
                    btwDr[0] = ap.x;
                }
                if (ap.y < btwDr[1]) {
                    btwDr[1] = ap.y;
                }
                ap.x += swl;
                if (ap.x > btwDr[2]) {
                    btwDr[2] = ap.x;
                }
                ap.y += titleh;
                if (ap.y > btwDr[3]) {
                    btwDr[3] = ap.y;
                }
            }
        }
    }

    /**
     * Returns the arc's two endpoints plus one extreme point of the circle (at 1.5 times the
     * radius) for each quadrant border the arc crosses, so bounds cover the bulge. The quadrants
     * of the start and end points relative to the centre pick a run from "01230123": start 0 and
     * end 2 give "01", adding the +y and -x points.
     */
    private static DPoint3[] calcArcRefs(DPoint3 p1, DPoint3 p2, double fiang) {
        fiang = -fiang;
        DPoint3 cp = MPolyline.getArcCenter(p1, p2, fiang);
        double[] dx = new double[2];
        double[] dy = new double[2];
        dx[0] = p1.x - cp.x;
        dy[0] = p1.y - cp.y;
        dx[1] = p2.x - cp.x;
        dy[1] = p2.y - cp.y;
        DPoint3[] dpa = new DPoint3[4];
        double dca = Math.sqrt(dx[0] * dx[0] + dy[0] * dy[0]) * 1.5;
        dpa[0] = new DPoint3(cp.x, dca + cp.y, cp.z);
        dpa[1] = new DPoint3( -dca + cp.x, cp.y, cp.z);
        dpa[2] = new DPoint3(cp.x, -dca + cp.y, cp.z);
        dpa[3] = new DPoint3(dca + cp.x, cp.y, cp.z);
        int[] cq = new int[2];
        for (int i = 0; i < 2; ++i) {
            if (0. <= dx[i]) {
                if (0. <= dy[i]) {
                    cq[i] = 0;
                }
                else {
                    cq[i] = 3;
                }
            }
            else if (0. <= dy[i]) {
                cq[i] = 1;
            }
            else {
                cq[i] = 2;
            }
        }
        String rcs = "01230123";
        String arcstring;
        // An arc that begins and ends in the same quadrant and spans less than 180 degrees needs
        // no extra points; for negative angles the quadrants are swapped so the run follows the
        // arc's direction.
        if (cq[0] == cq[1] && Math.abs(fiang) < 180) {
            arcstring = "";
        }
        else {
            if (fiang < 0) {
                int tq = cq[0];
                cq[0] = cq[1];
                cq[1] = tq;
            }
            arcstring = rcs.substring(cq[0]);
            arcstring = arcstring.substring(0, arcstring.indexOf(String.valueOf(cq[1]), 1));
        }
        DPoint3[] ca = new DPoint3[arcstring.length() + 2];
        int i = 0;
        ca[i++] = p1;
        ca[i++] = p2;
        for (int j = 0; j < arcstring.length(); ++j) {
            int q = Integer.valueOf(String.valueOf(arcstring.charAt(j))).intValue();
            ca[i++] = dpa[q];
        }
        return ca;
    }

    /**
     * Each reference point is converted in place with the given matrix and then widens the box.
     */
    private static void calcArcBounds(MEFlow mef, double[] btwDr, CTransform3D ctmx) {
        DPoint3[] ap = calcArcRefs(mef.getPointRef(0).getLocation(), mef.getPointRef(1).getLocation(), mef.getArcAngle());
        for (int i = 0; i < ap.length; ++i) {
            DPoint3 p = ap[i];
            ctmx.transform(p);
            if (p.x < btwDr[0]) {
                btwDr[0] = p.x;
            }
            if (p.y < btwDr[1]) {
                btwDr[1] = p.y;
            }
            if (p.x > btwDr[2]) {
                btwDr[2] = p.x;
            }
            if (p.y > btwDr[3]) {
                btwDr[3] = p.y;
            }
        }
    }

    /**
     * Electron-flow arcs are bounded by their curve; other objects by their point references, and
     * every object with two or more points adds padding after its last point: 2 units of srt on
     * the left, 3 on the right, 3 at the minimum y and 2 at the maximum y.
     */
    private static void calcDocBounds(MDocument mdoc, double[] btwDr,
            CTransform3D ctmx, double srt) {
        int n = mdoc.getObjectCount();
        for (int i = 0; i < n; ++i) {
            MObject mobj = mdoc.getObject(i);
            if (mobj instanceof MEFlow) {
                calcArcBounds((MEFlow) mobj, btwDr, ctmx);
                continue;
            }
            int npr = mobj.getPointRefCount();
            for (int j = 0; j < npr; ++j) {
                DPoint3 p = mobj.getPointRef(j).getLocation();
                ctmx.transform(p);
                if (p.x < btwDr[0]) {
                    btwDr[0] = p.x;
                }
                if (p.y < btwDr[1]) {
                    btwDr[1] = p.y;
                }
                if (p.x > btwDr[2]) {
                    btwDr[2] = p.x;
                }
                if (p.y > btwDr[3]) {
                    btwDr[3] = p.y;
                }
                if (0 < j && j == npr - 1) {
                    btwDr[0] -= 2 * srt;
                    btwDr[2] += 3 * srt;
                    btwDr[1] -= 3 * srt;
                    btwDr[3] += 2 * srt;
                }
            }
        }
    }

    /**
     * Hidden when attachment points are switched off. For an atom inside an sgroup of a Molecule,
     * it is also hidden as soon as one neighbour belongs to a different group or to none.
     */
    private static boolean isAttachVisible(MolAtom atom, MolPainterCommon common) {
        if (!common.areAttachmentPointsVisible()) {
            return false;
        }
        CGraph refMol = atom.getParent();
        if (refMol != null && refMol instanceof Molecule) {
            Molecule mol = (Molecule) refMol;
            Sgroup sg = mol.findSgroupContaining(atom);
            if (sg != null) {
                for (int i = 0, bc = atom.getBondCount(); i < bc; ++i) {
                    if (mol.findSgroupContaining((MolAtom) atom.getLigand(i)) != sg) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the bond's screen endpoints and hands them to the private bondLine, splitting type 5
     * bonds into five alternating segments. For styles 0 to 2 the projected coordinates are used
     * and shortened at labelled ends; otherwise the world locations are used, pulled in by the
     * ball radii in style 3, and projected.
     */
    public void bondLine(Graphics g, LinePainter line,
            MoleculeGraph mol, MolBond bond, int orderShow, AtomLabeller labeller,
            int dim,
            MDocument mdoc
            ) {
        synchronized (common) {
            DPoint3[] dp = common.tmpPoints;
            DPoint3 p1 = dp[0], p2 = dp[1];
            MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
            int pos1 = mol.indexOf(a1);
            int pos2 = mol.indexOf(a2);
            int renderingStyle = common.getRenderingStyle();

            int lablin1 = 0, lablin2 = 0;
            DPoint3 b1, b2; // bond end points in screen coordinates
            if (pos1 >= 0 && pos2 >= 0 && renderingStyle <= 2) {
                b1 = screenCoords[mol.indexOf(a1)];
                b2 = screenCoords[mol.indexOf(a2)];
                lablin1 = getLabelVisibility(a1, labeller, b1, mol) & 1;
                lablin2 = getLabelVisibility(a2, labeller, b2, mol) & 1;
                FontMetrics nfm = normalFontMetrics;
                if ((lablin1 > 0 || lablin2 > 0) && nfm != null) {
                    // shorten the bond at the labelled ends
                    double dx = b2.x - b1.x, dy = b2.y - b1.y, dz = b2.z - b1.z, s;
                    // Each labelled end is cut by a fraction ascent/(length * sqrt 2), capped at
                    // 0.5 so two labels meet at the midpoint: an ascent of 10 on a 50 px bond
                    // gives about 0.141, which is 7.1 px.
                    if ((s = nfm.getAscent() / (Math.sqrt(dx * dx + dy *
                            dy) * Math.sqrt(2.0))) > 0.5) {
                        s = 0.5;
                    }
                    dx *= s;
                    dy *= s;
                    dz *= s;
                    if (lablin1 > 0) {
                        // Shortened ends are written into scratch points 3 and 4, not into
                        // screenCoords, which other bonds still read.
                        DPoint3 q = dp[3];
                        q.x = b1.x + dx;
                        q.y = b1.y + dy;
                        q.z = b1.z + dz;
                        b1 = q;
                    }
                    if (lablin2 > 0) {
                        DPoint3 q = dp[4];
                        q.x = b2.x - dx;
                        q.y = b2.y - dy;
                        q.z = b2.z - dz;
                        b2 = q;
                    }
                }
            }
            else {
                b1 = a1.getLocation();
                b2 = a2.getLocation();
                if (renderingStyle == 3) {
                    double dx = b2.x - b1.x, dy = b2.y - b1.y, dz = b2.z -
                            b1.z;
                    double dd = Math.sqrt(dx * dx + dy * dy + dz * dz), srch;
                    if (dd > 0) {
                        double udx = dx / dd, udy = dy / dd, udz = dz / dd;
                        srch = common.getBallRadius() *
                                MolAtom.covalentRadiusOf(a1.getAtno(), 1);
                        b1.x += udx * srch;
                        b1.y += udy * srch;
                        b1.z += udz * srch;
                        srch = common.getBallRadius() *
                                MolAtom.covalentRadiusOf(a2.getAtno(), 1);
                        b2.x -= udx * srch;
                        b2.y -= udy * srch;
                        b2.z -= udz * srch;
                    }
                }
                calcGP(b1);
                calcGP(b2);
            }

            int[] flags = new int[2];
            int omSegs = 5;
            int rlt = bond.getFlags();

            if ((rlt & 0x100) != 0) { // draw selection square
                DPoint3 mp = dp[2];
                mp.x = (b1.x + b2.x) / 2;
                mp.y = (b1.y + b2.y) / 2;
                mp.z = (b1.z + b2.z) / 2;
                // The square's half-size is scale times bond width in pixels.
                int d = (int) (imageSize.scale * common.getBondWidth() + 0.5);
                g.drawRect((int) (mp.x - d), (int) (mp.y - d), 2 * d, 2 * d);
            }
            // A link-node bracket is drawn only on the bonds that lead to the node's recorded
            // outer atoms.
            if (a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
                drawLinkNodeBracket(g, a1, b1, b2);
            }
            if (a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
                drawLinkNodeBracket(g, a2, b2, b1);
            }
            switch (rlt & 7) {
            case 5:
                flags[0] = 1;
                flags[1] = 2;
                break;
            default:
                break;
            }
            // segmented line with alternating bond types
            if (flags[0] != 0) {
                // Type 5 is drawn as five equal segments whose types alternate 1, 2, 1, 2, 1; p1
                // and p2 are rebuilt for each segment because the inner call may move an end to
                // the midpoint.
                double upd = (b2.x - b1.x) / omSegs;
                double vpd = (b2.y - b1.y) / omSegs;
                double wpd = (b2.z - b1.z) / omSegs;

                for (int j = 0; j < omSegs; ++j) {
                    p1.x = b1.x + upd * j;
                    p1.y = b1.y + vpd * j;
                    p1.z = b1.z + wpd * j;
                    p2.x = p1.x + upd;
                    p2.y = p1.y + vpd;
                    p2.z = p1.z + wpd;
                    bondLine(g, line, mol, bond,
                            p1, lablin1, p2, lablin2,
                            flags[j & 1], orderShow, dim,
                            true,
                            mdoc);
                }
            }
            else {
                p1.x = b1.x;
                p1.y = b1.y;
                p1.z = b1.z;
                p2.x = b2.x;
                p2.y = b2.y;
                p2.z = b2.z;
                bondLine(g, line, mol, bond,
                        p1, lablin1, p2, lablin2,
                        rlt, orderShow, dim,
                        false,
                        mdoc);
            }
        }
    }

    /**
     * The outer atom values are ligand indexes, with -1 meaning none; the bond is outer when
     * either one leads to the other atom.
     */
    private final static boolean isOuterBondOfLinkNode(MolAtom linkNodeAtom, MolAtom otherAtom) {
        int a1 = linkNodeAtom.getLinkNodeOuterAtom(0);
        int a2 = linkNodeAtom.getLinkNodeOuterAtom(1);
        return ((a1 != -1) && (linkNodeAtom.getLigand(a1) == otherAtom)) ||
               ((a2 != -1) && (linkNodeAtom.getLigand(a2) == otherAtom)); 
    }

    /**
     * Drawn only when the node repeats more than once: a three-segment bracket across the bond,
     * one third of the way from the node. Its half-width is scale * 1.54 / 4 px and its ends are
     * hooked a third of that toward the node.
     */
    private void drawLinkNodeBracket(Graphics g, MolAtom linkNode, DPoint3 p1, DPoint3 p2) {
        if (linkNode.getMaxRepetitions() > 1) {
            double distance = p1.distance(p2);
            if (distance > 0) {
                double corner = (imageSize.scale * 1.54)/4;
                double sx = (p1.x-p2.x)/distance;
                double sy = (p1.y-p2.y)/distance;
                double mx = (2*p1.x + p2.x)/3;
                double my = (2*p1.y + p2.y)/3;
                
                double ux = -sy;
                double uy =  sx;
                
                double lx = mx - corner * ux;
                double ly = my - corner * uy;
                double rx = mx + corner * ux;
                double ry = my + corner * uy;

                int[] px = new int[4];
                int[] py = new int[4];

                px[0] = (int) Math.round(lx + corner * (sx - ux) / 3);
                py[0] = (int) Math.round(ly + corner * (sy - uy) / 3);
                px[1] = (int) Math.round(lx);
                py[1] = (int) Math.round(ly);
                px[2] = (int) Math.round(rx);
                py[2] = (int) Math.round(ry);
                px[3] = (int) Math.round(rx - corner * (sy - uy) / 3);
                py[3] = (int) Math.round(ry + corner * (sx - ux) / 3);
                for (int i = 0; i < 3; ++i) {
                    g.drawLine(px[i], py[i], px[i + 1], py[i + 1]);
                }
            }
        }
    }

    /**
     * One circle per ring: the rounded centre is the key in ringColors. The first bond that
     * reaches a centre paints the circle in the current colour; later bonds repaint it in the
     * foreground colour only when colours conflict, or when set colouring applies, so a ring with
     * mixed atom colours ends up in the foreground colour.
     */
    private void drawCircle(Graphics g, MolBond bond, double[] coordInfo, boolean isSets) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        Point pt = new Point((int) Math.round(coordInfo[0]), (int) Math.round(coordInfo[1])); // cx cy -- screen coords
        Color col = (Color) ringColors.get(pt);
        boolean paintColor = false;
        if (col == null) {
            col = g.getColor();
            ringColors.put(pt, col);
            paintColor = true;
        }
        else {
            if (common.getSelectionColor().equals(g.getColor()) &&
                    atom1.isSelected() &&
                    atom2.isSelected()) {
                if (!common.getSelectionColor().equals(col) && isSets) {
                    paintColor = true;
                }
            }
            else if (!col.equals(g.getColor()) && !col.equals(common.getForeground()) ||
                    (!col.equals(common.getForeground()) && isSets)) {
                paintColor = true;
            }
            if (paintColor) {
                col = common.getForeground();
                ringColors.put(pt, col);
            }
        }
        if (paintColor) {
            // The stroke is set to the bond thickness for the circle and the previous stroke and
            // colour are restored afterwards.
            Object absline = GraphicsUtil.setStroke(g, getLineThickness());
            int nd = (int) (coordInfo[3] + 0.5);
            Color cl = g.getColor();
            g.setColor(col);
            GraphicsUtil.drawEllipse(g, pt.x, pt.y, nd, nd);
            g.setColor(cl);
            GraphicsUtil.setStroke(g, absline);
        }
    }

    /**
     * Draws one bond, or half of it, between screen points p1 and p2. orderShow 3 draws the whole
     * bond; 1 and 2 cut p2 or p1 back to the midpoint and colour by that atom; other values draw
     * without a highlight colour. boffs carries the bond flags, with the type in the low three
     * bits.
     */
    private void bondLine(Graphics g, LinePainter line,
            MoleculeGraph mol, MolBond bond, DPoint3 p1, int lablin1, DPoint3 p2, int lablin2,
            int boffs,
            int orderShow,
            int dim,
            boolean delim,
            MDocument mdoc
            ) {
        int dispopts = common.getDispopts();
        int renderingStyle = ((dispopts & 0xe0000) >> 17);

        boolean rd = false, ld = false; // inner line on the right / left side

        MolAtom a1, a2;
        a1 = bond.getAtom1();
        a2 = bond.getAtom2();

        int fb = boffs & 7;      // bond type
        int fa = boffs & 0x18;   // stereo
        // Bits 5 to 7; the value 96 marks the crossed double bond drawn further down.
        int shv = boffs & 0xe0;

        Shades hilitecolor;
        boolean dBond;

        if (orderShow == 3) { // whole bond
            hilitecolor = common.getShades(bond, mdoc);
            // dBond tells whether the end deeper in z is a terminal atom; in style 2 it switches
            // nordr on for LinePainter.
            if (p2.z < p1.z) {
                dBond = a1.getBondCount() == 1;
            }
            else {
                dBond = a2.getBondCount() == 1;
            }
        }
        else if (orderShow < 3) { // half bond
            double px = (p1.x + p2.x) / 2, py = (p1.y + p2.y) / 2,
                    pz = (p1.z + p2.z) / 2;
            if (orderShow == 1) {
                dBond = p2.z < p1.z && a1.getBondCount() == 1;
                p2.x = px;
                p2.y = py;
                p2.z = pz;
                hilitecolor = common.getShades(a1, mdoc);
            }
            else {
                dBond = p1.z < p2.z && a2.getBondCount() == 1;
                p1.x = px;
                p1.y = py;
                p1.z = pz;
                hilitecolor = common.getShades(a2, mdoc);
            }
        }
        else {
            hilitecolor = null;
            dBond = false;
        }

        boolean nordr = fb < 1 || fb > 3 ||
                (renderingStyle == 2 && dBond);

        // Bit 30 turns the bond into an arrow using the low three bits as the arrow type, with
        // nothing else drawn.
        if ((boffs & 0x40000000) != 0) {
            line.drawArrow(g, p1, p2, nordr, boffs & 7);
            return;
        }

        boolean aroact = false;
        int rd2 = -1;
        boolean circleDrawn = false;

        if (fb == 0) {
            if (anyBondIsSolidLine) {
                fb = 1;
            }
        }
        double[] acd = common.tmpRingCoords;
        switch (fb) {
        case 0:
            line.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 4, 0, g, hilitecolor);
            break;
        case 1:
            if (fa == 0) {
                line.drawLine(g,
                        p1.x,
                        p1.y,
                        p1.z,
                        p2.x,
                        p2.y,
                        p2.z,
                        hilitecolor, nordr);
            }
            break;
        case 2:
            // Only whole, unsegmented, uncrossed double bonds in styles 0 and 1 with at least one
            // unlabelled end look for a ring. A ring on the right or left makes rd2 large, so the
            // full offset is kept and the inner line is drawn inside the ring; otherwise the bond
            // is drawn centred.
            if (!delim && shv != 96 && renderingStyle <= 1 && (lablin1 <= 0 || lablin2 <= 0)) {
                rd = aromatiCalc(mol, bond, a2, -1, false, true, acd) > 0;
                if (!rd) {
                    ld = aromatiCalc(mol, bond, a2, 1, false, true, acd) > 0;
                }
                if (!rd && !ld) {
                    break;
                }
                rd2 = Integer.MAX_VALUE;
            }
            break;
        case 3:
            if (fa == 0 && renderingStyle > 1) {
                line.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, hilitecolor, nordr);
            }
            break;
        // Types 4, 6 and 7 fall through on purpose: rd2 becomes 3, 1 or 4 and is later used as the
        // dash argument of the inner line.
        case 4:
            rd2 = 3;
        case 6:
            if (rd2 == -1) {
                rd2 = 1;
            }
        case 7: {
            if (rd2 == -1) {
                rd2 = 4;
            }
            aroact = true;
            int seq1 = a1.getSetSeq();
            int seq2 = a2.getSetSeq();
            int bseq = bond.getSetSeq();
            // Colour scheme names are compared by reference here; coln is true for "cpk" with
            // different elements, atoms not in one set and the bond in no set, and it lets the
            // ring circle be repainted.
            boolean coln = DispOptConstants.COLOR_SCHEMES[(dispopts & 0xc0) >> 6] == "cpk" &&
                    a1.getAtno() != a2.getAtno() &&
                    (seq1 <= 0 || seq1 != seq2) && bseq <= 0;

            rd = aromatiCalc(mol, bond, a2, -1, true, true, acd) > 0;
            // In 2D a ring whose size estimate (acd[3]) exceeds 0.5 px gets a circle instead of an
            // inner line on that side.
            if (rd && dim == 2 && acd[3] > 0.5) {
                drawCircle(g, bond, acd, coln);
                circleDrawn = true;
                rd = false;
            }
            ld = aromatiCalc(mol, bond, a2, 1, true, true, acd) > 0;
            if (ld && dim == 2 && acd[3] > 0.5) {
                drawCircle(g, bond, acd, coln);
                circleDrawn = true;
                ld = false;
            }
            // If neither strict search found a ring, looser ones without the sign rule are tried;
            // if both fail the inner line goes on the right.
            if (!rd && !ld && !circleDrawn) {
                rd = aromatiCalc(mol, bond, a2, -1, true, false, acd) > 0;
                ld = aromatiCalc(mol, bond, a2, 1, true, false, acd) > 0;
                if (!rd && !ld) {
                    rd = true;
                }
            }
            line.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, hilitecolor,
                    nordr);
            break;
        }
        default:
            break;
        }

        // Second phase for everything except plain single bonds: dashes, multiple lines, ring
        // inner lines and stereo shapes. The unit vector (ux, uy) gives the bond direction in
        // pixels.
        if (fb == 0 || fb >= 2 || fb == 1 && fa != 0) {
            double upd = p2.x - p1.x;
            double vpd = p2.y - p1.y;

            double dpll = Math.sqrt(upd * upd + vpd * vpd);
            double ux = upd / dpll;
            double uy = vpd / dpll;

            if (fb != 0) {
                // Offset in pixels: scale times bond width, halved for a double bond drawn
                // centred, and two thirds of it for stereo wedges and hashes unless
                // common.isOnButton() is true.
                double dhs = imageSize.scale * common.getBondWidth();
                if (fb == 2) {
                    if (rd2 < 0) {
                        dhs /= 2;
                    }
                }
                else if (fb == 1 && fa != 0 && !common.isOnButton()) {
                    dhs *= 2. / 3;
                }

                // (uy, -ux) is at a right angle to the bond, so these eight values are the corners
                // of the offset lines on both sides of each end.
                double uxpd = dhs * uy;
                double uypd = -dhs * ux;

                double dws = p1.x + uxpd;
                double tws = p1.y + uypd;
                double vws = p1.x - uxpd;
                double uws = p1.y - uypd;
                double xws = p2.x + uxpd;
                double yws = p2.y + uypd;
                double zws = p2.x - uxpd;
                double wws = p2.y - uypd;
                // The inner ring line is shortened at each unlabelled end being drawn by dhs times
                // tan(half the turning angle). In a regular hexagon the turn is 60 degrees, so it
                // loses 0.577 * dhs and meets the next inner line exactly.
                if (rd2 >= 1) { // inner line of ring bond
                    if (rd) {
                        double upRemove = 0, downRemove = 0;

                        if ((orderShow & 1) == 1 && lablin1 == 0) {
                            upRemove = dhs * aromatiCalc(mol, bond, a1, 1, aroact, true, null);
                        }
                        if ((orderShow & 2) == 2 && lablin2 == 0) {
                            downRemove = dhs * aromatiCalc(mol, bond, a2, -1, aroact, true, null);
                        }

                        if (isNaN(ux)) {
                            ux = upd / Math.sqrt(upd * upd + vpd * vpd);
                        }

                        if (isNaN(uy)) {
                            uy = vpd / Math.sqrt(upd * upd + vpd * vpd);
                        }

                        double upx = p1.x + uxpd + upRemove * ux;
                        double upy = p1.y + uypd + upRemove * uy;
                        double downx = p2.x + uxpd - downRemove * ux;
                        double downy = p2.y + uypd - downRemove * uy;

                        // A double bond uses draw2Lines for the outer and inner line together;
                        // aromatic types draw a dashed inner line with the pattern chosen above.
                        if (fb == 2) {
                            line.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, upx, upy, downx, downy, getLineThickness());
                        }
                        else {
                            line.dashedLine(upx, upy, 0, downx, downy, 0, 7, rd2, g, hilitecolor);
                        }

                    }
                    if (ld) {
                        double upRemove = 0, downRemove = 0;

                        if ((orderShow & 1) == 1 && lablin1 == 0) {
                            upRemove = dhs * aromatiCalc(mol, bond, a1, -1, aroact, true, null);
                        }
                        if ((orderShow & 2) == 2 && lablin2 == 0) {
                            downRemove = dhs * aromatiCalc(mol, bond, a2, 1, aroact, true, null);
                        }

                        if (isNaN(ux)) {
                            ux = upd / Math.sqrt(upd * upd + vpd * vpd);
                        }

                        if (isNaN(uy)) {
                            uy = vpd / Math.sqrt(upd * upd + vpd * vpd);
                        }

                        double upx = p1.x - uxpd + upRemove * ux;
                        double upy = p1.y - uypd + upRemove * uy;
                        double downx = p2.x - uxpd - downRemove * ux;
                        double downy = p2.y - uypd - downRemove * uy;

                        if (fb == 2) {
                            line.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, upx, upy, downx, downy, getLineThickness());
                        }
                        else {
                            line.dashedLine(upx, upy, 0, downx, downy, 0, 7, rd2, g, hilitecolor);
                        }
                    }
                }
                else if (shv == 96) { // crossed double bond
                    line.drawLine(g, dws, tws, 0, zws, wws, 0, hilitecolor, nordr);
                    line.drawLine(g, vws, uws, 0, xws, yws, 0, hilitecolor, nordr);
                }
                else if (fa == 8) {
                    paintBondUp(g, p1, xws, yws, zws, wws);
                }
                else if (fa == 16) {
                    paintBondDown(g, line, hilitecolor, nordr,
                            orderShow,
                            (dispopts & 0x100000) >> 20 == 1, p1,
                            upd, vpd, dpll, uxpd, uypd);
                }
                else if (fa == 24) {
                    paintBondEither(g, line, hilitecolor, nordr,
                            orderShow, p1,
                            dhs, upd, vpd, dpll, uxpd, uypd);
                }
                else if (renderingStyle <= 1) {
                    // In styles 0 and 1 non-ring multiple bonds are drawn centred by LinePainter;
                    // other styles draw two parallel lines offset by dhs on each side.
                    line.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
                            imageSize.scale *
                            common.getBondWidth(),
                            getLineThickness(), fb);
                }
                else {
                    if (orderShow < 3) {
                        dws = p1.x + uxpd;
                        tws = p1.y + uypd;
                        vws = p1.x - uxpd;
                        uws = p1.y - uypd;
                        xws = p2.x + uxpd;
                        yws = p2.y + uypd;
                        zws = p2.x - uxpd;
                        wws = p2.y - uypd;
                    }
                    line.drawLine(g, dws, tws, 0, xws, yws, 0, hilitecolor, nordr);
                    line.drawLine(g, vws, uws, 0, zws, wws, 0, hilitecolor, nordr);
                }
            }
        }
    }

    /**
     * Filled triangle from the narrow end pa to the two offset corners at the far end.
     */
    private static void paintBondUp(Graphics g, DPoint3 pa, double px, double py, double px32, double py32) {
        int[] va, wa;
        va = new int[3];
        wa = new int[3];
        va[0] = (int) Math.round(pa.x);
        wa[0] = (int) Math.round(pa.y);
        va[1] = (int) Math.round(px);
        wa[1] = (int) Math.round(py);
        va[2] = (int) Math.round(px32);
        wa[2] = (int) Math.round(py32);
        g.fillPolygon(va, wa, 3);
    }

    /**
     * Hash lines every dfrac pixels from the far end down to pa, each at a right angle to the bond
     * and growing with distance from pa unless reversed. A 40 px bond with a 1.2 px line gives
     * dfrac 4 and 11 hashes.
     */
    private void paintBondDown(Graphics g, LinePainter line, Shades hilitecolor, boolean nordr, int orderShow, boolean reverseHashes, DPoint3 pa, double upd, double vpd, double dpll, double uxpd, double uypd) {
        int rdpds = (int) Math.round(dpll);
        int dfrac = Math.max((int) Math.round(2.5 * getLineThickness() + 0.5), 2);
        for (int i = rdpds; i >= 0; i -= dfrac) {
            double pfrac = i / dpll;
            double wfrac = reverseHashes ? 1 - pfrac : pfrac;
            double dws = pa.x + upd * pfrac;
            double tws = pa.y + vpd * pfrac;
            double uxpd32 = uxpd * wfrac;
            double uypd32 = uypd * wfrac;
            line.drawLine(g, dws + uxpd32, tws + uypd32, 0, dws - uxpd32, tws - uypd32, 0, hilitecolor, nordr);
        }
    }

    /**
     * Zigzag stepping 2s pixels from the far end: each step draws from one side at i to the other
     * side at i - s, then joins the previous end to the new start. s is 0.75 * dhs rounded, but at
     * least 1.
     */
    private void paintBondEither(Graphics g, LinePainter line, Shades hilitecolor, boolean nordr, int orderShow, DPoint3 pa, double dhs, double upd, double vpd, double dpll, double uxpd, double uypd) {
        int rdpds = (int) (dpll + 0.5);
        int s = (int) (0.75 * dhs + 0.5);
        if (s < 1) {
            s = 1;
        }
        double prx = 0, pry = 0;
        for (int i = rdpds; i >= s; i -= 2 * s) {
            double wfrac = i / dpll;
            double wfrac32 = (i - s) / dpll;
            double ucl = pa.x + (upd + uxpd) * wfrac;
            double vcl = pa.y + (vpd + uypd) * wfrac;
            double ucr = pa.x + (upd - uxpd) * wfrac32;
            double vcr = pa.y + (vpd - uypd) * wfrac32;
            line.drawLine(g, ucl, vcl, 0, ucr, vcr, 0, hilitecolor, nordr);
            if (i < rdpds) {
                line.drawLine(g, prx, pry, 0, ucl, vcl, 0, hilitecolor, nordr);
            }
            prx = ucr;
            pry = vcr;
        }
    }

    private void paintAtom(Graphics g, LinePainter line, MolAtom atom, MoleculeGraph mol, boolean draw3D, AtomLabeller labeller, Vector vector, double[] weights, MDocument mdoc) {
        int dispopts = common.getDispopts();
        // Bits 14 and 15 of the options: 2 always shows R/S labels, 1 shows them only for
        // absolute-stereo molecules or atoms whose stereo group type is 1.
        int showflavours = (dispopts & 0xc000) >> 14;

        boolean labstereo =
                showflavours == 2 ||
                showflavours == 1 && (mol.isAbsStereo() || atom.getStereoGroupType() == 1);
        int pos = mol.indexOf(atom);
        DPoint3 p = screenCoords[pos];
        int x = (int) Math.round(p.x), y = (int) Math.round(p.y);
        if (x < atomMinx) {
            atomMinx = x;
        }
        if (y < atomMiny) {
            atomMiny = y;
        }
        // Attachment atoms are queued before the visibility test, so their strings are drawn even
        // for hidden atoms.
        if (atom.getAttach() != 0 && isAttachVisible(atom, common)) {
            vector.addElement(atom);
        }
        if (!common.isAtomVisible(atom)) {
            return;
        }
        int dtl = 0;

        int renderingStyle = common.getRenderingStyle();
        int labelVis = getLabelVisibility(atom, labeller, p, mol);
        boolean showHCount = (labelVis & 4) != 0;
        // Styles 3 and 4 draw a ball image sized from the covalent radius in pixels, reduced by
        // the ball radius factor in style 3; dtl keeps its radius so extra labels are pushed
        // outside the ball.
        if (renderingStyle == 3 || renderingStyle == 4) {
            Image img = common.getBallImage(atom, mol, imageSize.scale /
                    1.54);
            if (img != null) {
                double ballrad = MolAtom.covalentRadiusOf(atom.getAtno(), 1) * imageSize.scale / 1.54;
                if (renderingStyle == 3) {
                    ballrad *= common.getBallRadius();
                }
                dtl = (int) Math.round(ballrad);
                int nd = (int) (2 * ballrad + 0.5);
                int ix = (int) Math.round(p.x - ballrad),
                        iy = (int) Math.round(p.y - ballrad);
                g.drawImage(img, ix, iy, nd, nd, null);
                if (ix < atomMinx) {
                    atomMinx = ix;
                }
                if (iy < atomMiny) {
                    atomMiny = iy;
                }
            }
        }

        // Nothing to write: style 1 draws a dot of 2d+1 pixels and the atom's stored corners are
        // zeroed.
        if (labelVis == 0 && (!labstereo || pos < 0) || normalFontMetrics == null) {
            if (renderingStyle == 1) {
                g.setColor(common.getColor(atom, mdoc));
                int d = getLineThicknessAsInt();
                g.fillRect((int) Math.round(p.x - d), (int) Math.round(p.y - d),
                        2 * d + 1, 2 * d + 1);
            }
            atom.setCorners(0, 0, 0, 0);
        }
        else { // draw symbol
            int[] symbf = new int[7];
            String as = "";
            String bs = "";

            int lonecount = 0;
            // Lone pairs are drawn when option bit 24 is set and the atom has some; a radical
            // alone also triggers the lone-pair painter, with a count of 0.
            boolean paintLone = (dispopts & 0x1000000) != 0 && (lonecount = mol.getLonePairCount(pos)) != 0;
            if (!paintLone && atom.getRadical() != 0) {
                paintLone = true;
                lonecount = 0;
            }

            if ((labelVis & 1) != 0) {
                symbf[5] = -1;
                int atomMap = atom.getAtomMap();
                int anre = atom.getAtno();
                // For atomic numbers 209 and 210 the label becomes "Map:n" or "Unmap", and
                // labelVis is forced to show only the symbol.
                if (anre != 209 && anre != 210) {
                    String symStr = getAtomSymbol(atom, mol,
                            showHCount,
                            paintLone,
                            dispopts,
                            symbf, preTransform);
                    if (symbf[0] <= 0 && symbf[1] <= 0) {
                        findAtomSymbol(symStr, symbf);
                    }
                    // In ball styles a plain "H" is left out unless the atom is selected.
                    if (renderingStyle <= 2 || !symStr.equals("H") || atom.isSelected()) {
                        as += symStr;
                    }
                }
                else { // atom map display
                    as += (atomMap == 0 ? "Unmap" : "Map:" + atomMap);
                    labelVis = 1;
                }
            }
            if ((labelVis & 2) != 0) {
                bs = labeller.getLabels(atom, pos);
            }
            if (labstereo) {
                int aro = mol.getChirality(pos);
                if (aro != 0) {
                    // Chirality bits: 0x80 gives R, 0x100 gives S, and 0x40 appends "?"; the text
                    // is wrapped in italic markup for TextGraphics.
                    String qu = (aro & 0x40) == 64 ? "?" : "";
                    String rs;
                    if ((aro & 0x80) == 128) {
                        rs = "\\italic{(R" + qu + ")}";
                    }
                    else if ((aro & 0x100) == 256) {
                        rs = "\\italic{(S" + qu + ")}";
                    }
                    else {
                        rs = "";
                    }
                    as += rs;
                }
            }

            double ax = p.x, ay = p.y;

            if (as.length() != 0 || bs.length() != 0) {
                paintAtomLabel(g, line,
                        atom, mol,
                        as, bs, p, symbf,
                        weights, draw3D,
                        dtl, renderingStyle, mdoc);
            }
            if (paintLone) {
                paintLonePairs(g, atom, ax, ay, lonecount, showHCount);
            }
        }
    }

    /**
     * Measures the symbol and the extra labels and places them. The extra label must occur inside
     * s: the main part is s up to it plus "}", and the one or two range parts are drawn
     * right-aligned within the full label width xsw.
     */
    private void paintAtomLabel(Graphics g, LinePainter line,
            MolAtom atom, MoleculeGraph mol,
            String stxt, String s, DPoint3 p, int[] ctmp,
            double[] dw, boolean draw3D, int dt, int renderingStyle, MDocument mdoc) {
        TextGraphics tgs = new TextGraphics(stxt, ctmp);

        FontMetrics nfm = normalFontMetrics, ifm = italicFontMetrics, sfm = smallFontMetrics, lfm = labelFontMetrics;
        int sd = tgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm, italicFont, ifm, smallFont, sfm, ctmp);

        TextGraphics ltgs = null; // whole label
        TextGraphics ztgs = null; // label without the extra label
        TextGraphics xtgs = null; // first extra label range
        TextGraphics ytgs = null; // range separator
        TextGraphics vtgs = null; // second extra label range
        int xsw = 0;
        int ysw = 0;
        int zsw = 0;
        int wsw = 0;
        if (!s.equals("")) {
            ztgs = ltgs = new TextGraphics(s, null);
            xsw = ltgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm,
                    italicFont, ifm, labelFont, lfm, null);
            String extraLabel;
            if ((extraLabel = atom.getExtraLabel()) != null &&
                    !extraLabel.equals("")) {
                ztgs = new TextGraphics(s.substring(0, s.indexOf(extraLabel)) +
                        "}", null);
                if (extraLabel.indexOf("|") == -1) {
                    xtgs = new TextGraphics("_{" + extraLabel + "}", null);
                    ysw = xtgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm,
                            italicFont, ifm, labelFont, lfm, null);
                }
                else {
                    int ctab = extraLabel.indexOf("|");
                    xtgs = new TextGraphics("_{" + extraLabel.substring(0, ctab) +
                            "}", null);
                    ysw = xtgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm,
                            italicFont, ifm, labelFont, lfm, null);
                    ytgs = new TextGraphics("_{,}", null);
                    zsw = ytgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm,
                            italicFont, ifm, labelFont, lfm, null);
                    vtgs = new TextGraphics("_{" +
                            extraLabel.substring(ctab + 1) + "}", null);
                    wsw = vtgs.draw(0, 0, 0, null, null, getTextScale(), normalFont, nfm,
                            italicFont, ifm, labelFont, lfm, null);
                }
            }
        }

        int sew = sd & 0xffff;
        int she = (sd >> 16);

        int asc = normalFontMetrics.getAscent();
        int dsc = normalFontMetrics.getDescent();
        int h = asc + dsc;

        int sjust = ctmp[2];

        if (renderingStyle <= 2) {
            bondweights(atom, dw, stxt, preTransform);
        }

        // The same x rule as calcMolBounds, so the drawn label matches the measured bounds.
        int x = (int) Math.round(p.x);
        if (stxt.length() > 0) {
            if (ctmp[5] >= 0 && ctmp[6] > 0 && stxt.charAt(0) != '[') {
                x = (int) Math.round(p.x - 0.5 * (2 * ctmp[5] + ctmp[6]));
            }
            else {
                x = (int) Math.round(p.x - 0.5 * sew * (dw[0] + 1));
            }
        }

        // Baseline below the atom point: 0.225 times the maximum advance on Linux, 0.3 times the
        // font height elsewhere, then raised by the script height depending on justification.
        int y = os.equals("Linux") ? (int) Math.round(p.y + 0.225 * nfm.getMaxAdvance())
                : (int) Math.round(p.y + 0.3 * nfm.getHeight());
        if (sjust > 0) {
            y -= she;
        }
        else if (sjust == 0) {
            y -= she / 2;
        }

        boolean highlt = atom.isSelected();
        boolean errlt = common.isValenceErrorVisible() &&
                common.isErrorVisible() &&
                atom.hasValenceError();
        g.setColor(highlt ? (errlt ? Color.red : common.getSelectionColor()) : common.getBackground()); // paint atom bg color
        // Corners are stored in pre-transformed world coordinates: the pixel box is mapped back
        // through the full inverse and preTransform is applied again.
        DPoint3 ug = calcMolP(x, y - asc);
        DPoint3 vg = calcMolP(x + sew, y + dsc);
        preTransform.transform(ug);
        preTransform.transform(vg);
        atom.setCorners(ug.x, ug.y, vg.x, vg.y);

        int ca = countVisibleBonds(atom, common);
        // Background behind the label when a symbol has visible bonds in styles 0 to 2, or when
        // the atom is selected. In 3D the text is drawn repeatedly at every offset within the pen
        // radius in the background colour to make a halo; in 2D TextGraphics fills the box, and
        // sew is widened to at least half the line height.
        if (((renderingStyle <= 2 && ca != 0) && !stxt.equals("")) || highlt) {
            int cd = h + she;
            if (draw3D) { // fake background color
                int penth = (int) (getLineThickness(imageSize.scale / 1.54, common.getWireThickness(),
                        1, 0) +
                        0.5);
                int udi = -penth, udx = penth;
                for (int ud = udi; ud <= udx; ++ud) {
                    int udw = (int) Math.round(Math.sqrt(penth * penth - ud * ud));
                    int udu = -udw, udv = udw;
                    for (int uw = udu; uw <= udv; ++uw) {
                        if (uw != 0 || ud != 0) {
                            tgs.draw(1, x + uw, y + ud, g, null, getTextScale(), normalFont, nfm, italicFont, ifm,
                                    smallFont, sfm, ctmp);
                        }
                    }
                }
            }
            else {
                int uxh = x;

                if (sew < cd / 2) {
                    uxh -= (cd / 2 - sew) / 2;
                    sew = cd / 2;
                }

                tgs.draw(highlt ? 3 : 2, x, y, g, common, getTextScale(), normalFont, nfm, italicFont, ifm, smallFont, sfm,
                        ctmp);
            }
        }

        // Unselected atoms in styles 0 to 2 use their own colour; selected atoms and ball styles
        // use the foreground.
        Color color = common.getForeground();
        if (!highlt && renderingStyle <= 2) {
            color = common.getColor(atom, mdoc);
        }

        g.setColor(color);

        tgs.draw(1, x, y, g, null, getTextScale(), normalFont, nfm, italicFont, ifm, smallFont, sfm, ctmp);
        if (ltgs != null) {
            g.setColor(common.getForeground());
            Point lp = getLabelsP(atom, x, y, sew, new int[] {xsw, 0}, null, ctmp, sfm, nfm, dt);
            ztgs.draw(1, lp.x, lp.y, g, null, getTextScale(), normalFont, nfm, italicFont,
                    ifm, labelFont, lfm, null);
            // and now for the ranges
            if (xtgs != null) {
                g.setColor(atom.getExtraLabelColor(0) == 0 ? common.getForeground() :
                           new Color(atom.getExtraLabelColor(0)));
                xtgs.draw(1, lp.x + xsw - (ysw + zsw + wsw), lp.y, g, null,
                          getTextScale(), normalFont, nfm,
                          italicFont, ifm, labelFont, lfm, null);
                if (ytgs != null) {
                    g.setColor(color);
                    ytgs.draw(1, lp.x + xsw - (zsw + wsw), lp.y, g, null,
                              getTextScale(), normalFont, nfm,
                              italicFont, ifm, labelFont, lfm, null);
                    g.setColor(atom.getExtraLabelColor(1) == 0 ? common.getForeground() :
                               new Color(atom.getExtraLabelColor(1)));
                    vtgs.draw(1, lp.x + xsw - wsw, lp.y, g, null, getTextScale(),
                              normalFont, nfm,
                              italicFont, ifm, labelFont, lfm, null);
                }
            }
            g.setColor(color);
        }

        if (x < atomMinx) {
            atomMinx = x;
        }
        if (y - asc < atomMiny) {
            atomMiny = y - asc;
        }
        // A valence error on an unselected atom is shown as a red underline one pixel below the
        // baseline, as wide as the symbol.
        if (errlt && !highlt) {
            g.setColor(Color.red);
            line.drawLine(g, x, y + 1, 0, x + sew, y + 1, 0, null, false);
        }
    }

    private void paintLonePairs(Graphics g, MolAtom atom, double ax, double ay, int lonecount, boolean hashcount) {
        // The painter module is looked up by name on every call; the order of the argument array
        // is what it expects, and the size argument is 0.4 times the current pixels per unit.
        MarvinModule lpainter = (MarvinModule) MarvinModule.load("LonePairPainter", null);
        lpainter.modfunc(new Object[] {
                g, preTransform, atom, new DPoint3(ax, ay, 0),
                new Double(0.4 * mag0 * 1.54),
                new Integer(lonecount),
                new Boolean(hashcount), smallFont });
    }

    /**
     * Besides the labeller's answer, style 0 shows the symbol of an atom between two visible bonds
     * of the same type in 2D when they are nearly straight. dta*dcos equals cos squared, so with
     * dta negative the test needs cos below about -0.99, an angle over about 172 degrees; cos
     * -0.995 gives 0.990 and passes.
     */
    private int getLabelVisibility(MolAtom atom, AtomLabeller labeller, DPoint3 ap, MoleculeGraph mol) {
        int labelVis = labeller.getLabelVisibility(atom, countVisibleBonds(atom, common), mol.getDim());
        if (((common.getRenderingStyle() == 0)) && (labelVis & 1) == 0) {
            // show the symbol of atoms between two collinear bonds of the same type
            if (countVisibleBonds(atom, common) == 2 &&
                    atom.getBond(0).getType() ==
                    atom.getBond(1).getType() &&
                mol.getDim() ==
                    2) {
                MolBond b1 = atom.getBond(0);
                MolBond b2 = atom.getBond(1);
                // If some bonds are hidden, the two bonds used are the first ones whose other atom
                // does not have atomic number 1.
                if (countVisibleBonds(atom, common) != atom.getBondCount()) {
                    b1 = b2 = null;
                    for (int i = 0; b2 == null; ++i) {
                        MolBond b = atom.getBond(i);
                        if (b.getOtherAtom(atom).getAtno() == 1) {
                            continue;
                        }
                        if (b1 == null) {
                            b1 = b;
                        }
                        else {
                            b2 = b;
                        }
                    }
                }
                MolAtom a1 = b1.getOtherAtom(atom);
                MolAtom a2 = b2.getOtherAtom(atom);
                int pos1 = mol.indexOf(a1);
                int pos2 = mol.indexOf(a2);
                if (pos1 >= 0 && pos2 >= 0) {
                    DPoint3 p1 = screenCoords[pos1],
                            p2 = screenCoords[pos2];
                    double dx1 = p1.x - ap.x, dy1 = p1.y - ap.y,
                            dx2 = p2.x - ap.x, dy2 = p2.y - ap.y;
                    double dta = dx1 * dx2 + dy1 * dy2;
                    if (dta < 0) {
                        double dcos = dta / (dx1 * dx1 + dy1 * dy1) /
                                (dx2 * dx2 + dy2 * dy2);
                        if (dta*dcos > 0.98) {
                            labelVis |= 1;
                            int hcnt = atom.getImplicitHcount() +
                                    atom.getExplicitHcount();
                            int dispOpts = common.getDispopts();
                            // Option bits 0 and 1 decide whether the hydrogen count is added to
                            // such a forced label.
                            if (hcnt != 0 &&
                                    (dispOpts & 3) != 0) {
                                labelVis |= 4;
                            }
                        }
                    }
                }
            }
        }
        return labelVis;
    }

    /**
     * Explicit hydrogens are not counted unless option bit 2 is set.
     */
    private static int countVisibleBonds(MolAtom atom, MolPainterCommon comm) {
        int c = atom.getBondCount();
        if ((comm.getDispopts() & 4) == 0) {
            c -= atom.getExplicitHcount();
        }
        return c;
    }

    private void paintBond(Graphics g, LinePainter line,
            Object[] objs, int i, MoleculeGraph mol, AtomLabeller labeller, StringBuffer buf, MDocument mdoc) {
        int dispopts = common.getDispopts();

        int dim = getDim(mol, dispopts);

        MolBond bond = (MolBond) objs[i];
        int seq = bond.getSetSeq();
        int rlt = bond.getFlags();
        MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
        int renderingStyle = common.getRenderingStyle();

        if (!common.isBondVisible(bond)) {
            return;
        }

        // Background squares are cleared at crossings only for plain single bonds in 2D, in styles
        // 0 and 1.
        if (dim == 2 && (renderingStyle <= 1) && (rlt & 0x1f) == 1) {
            paintBondCrossingPoints(g, mol, objs, bond, i);
        }
        boolean b2s = a1.isSelected() && a2.isSelected();
        Color col;

        int attrMask = rlt & 0x1f8;

        // Unselected bonds outside coloured sets: bonds with attribute bits other than 64 or 32
        // are drawn whole in the foreground. Otherwise equal atom colours draw the bond whole,
        // thick lines draw two half bonds, and thin ones use a two-colour gradient.
        if (!b2s && (seq == 0 || !common.isSetColoringEnabled())) {
            if (attrMask != 0 && attrMask != 64 &&
                    attrMask != 32) {
                g.setColor(common.getForeground());
                bondLine(g, line, mol, bond, 3, labeller, dim, mdoc); // draw whole bond
            }
            else {
                Color col1 = common.getColor(a1, mdoc);
                Color col2 = common.getColor(a2, mdoc);
                g.setColor(col1);
                if (col1 == col2) {
                    bondLine(g, line, mol, bond, 3, labeller, dim, mdoc);
                }
                else if (renderingStyle > 1 && !(getLineThickness() < 1.5)) {
                    bondLine(g, line, mol, bond, 1, labeller, dim, mdoc);
                    g.setColor(col2);
                    bondLine(g, line, mol, bond, 2, labeller, dim, mdoc);
                }
                else {
                    line.setEndColors(col1, col2);
                    bondLine(g, line, mol, bond, 3, labeller, dim, mdoc);
                    line.setEndColors(null, null);
                }
            }
        }
        else {
            // Selected bonds, or bonds in a coloured set, are drawn whole in the selection colour
            // or the set colour.
            col = seq == 0 || !common.isSetColoringEnabled() ? common.getSelectionColor() :
                    common.getBondSetColor(bond.
                    getSetSeq(), mdoc);

            g.setColor(col);
            bondLine(g, line, mol, bond, 3, labeller, dim, mdoc); // draw whole bond
        }

        // bond label
        String str = createBondLabel(bond, mol, buf);
        if (str != null) {
            DPoint3 p1 = screenCoords[mol.indexOf(a1)];
            DPoint3 p2 = screenCoords[mol.indexOf(a2)];
            int x = (int) Math.round(0.5 * (p1.x + p2.x));
            int y = (int) Math.round(0.5 * (p1.y + p2.y));
            FontMetrics fm;
            Font f;
            // A lone '"' or '?' uses the normal font; every other bond label uses the small font.
            if (str.equals("\"") || str.equals("?")) {
                fm = normalFontMetrics;
                f = normalFont;
            }
            else {
                fm = smallFontMetrics;
                f = smallFont;
            }
            if (fm != null) {
                int asc = fm.getAscent();
                int dsc = fm.getDescent();
                TextGraphics ntgs = new TextGraphics(str, null);
                // Measured first, then a background box is drawn in mode 2 and the text in mode 1,
                // centred on the bond midpoint.
                int dw = ntgs.draw(0, 0, 0, null, null, getTextScale(), f, fm, italicFont, italicFontMetrics, f,
                        fm, null);
                int w = dw & 0xffff;
                int h = asc + dsc + (dw >> 16);
                int xo = x - w / 2;
                int yo = y - h / 2;
                ntgs.draw(2, xo, yo + asc, g, common, getTextScale(), f, fm, italicFont, italicFontMetrics, f, fm, null);
                g.setColor(b2s ? common.getSelectionColor() : common.getForeground());
                ntgs.draw(1, xo, yo + asc, g, null, getTextScale(), f, fm, italicFont, italicFontMetrics, f, fm, null);
            }
        }
    }

    // Clears the background where single bonds cross each other
    private void paintBondCrossingPoints(Graphics g, MoleculeGraph gr, Object[] objs, MolBond bond, int i) {
        // Only bonds after this one in the array are checked, so each pair is tested once; the
        // other bond must have the same parent, be visible and be a plain single bond.
        CGraph parent = bond.getParent();
        for (int j = i + 1; j < objs.length; ++j) {
            if (objs[j] instanceof MolBond) {
                MolBond bnd = (MolBond) objs[j];
                if (bnd.getParent() != parent || !common.isBondVisible(bnd) ||
                        (bnd.getFlags() & 0x1f) != 1) {
                    continue;
                }
                DPoint3 cp = crossing(gr, bond, bnd);
                if (cp != null) {
                    Color cc = common.getBackground();
                    g.setColor(cc);
                    int d = 2 * getLineThicknessAsInt();
                    g.fillRect((int) Math.round(cp.x) - d, (int) Math.round(cp.y) - d, 2 * d + 1, 2 * d + 1);
                }
            }
        }
    }

    /**
     * Returns the screen point where the two bonds cross, or null if they share an atom or one is
     * outside the graph. r is the position along a-b and the second test uses x along c-d, so a
     * vertical c-d never matches: a(0,0), b(10,0), c(0,-5), d(10,5) give r = 0.5 and the point (5,
     * 0).
     */
    private DPoint3 crossing(MoleculeGraph mol, MolBond bond1, MolBond bond2) {
        MolAtom a1, a2, b1, b2;
        a1 = bond1.getAtom1();
        a2 = bond1.getAtom2();
        b1 = bond2.getAtom1();
        b2 = bond2.getAtom2();
        if (a1 == b1 || a1 == b2 || a2 == b1 || a2 == b2) {
            return null;
        }

        int ai = mol.indexOf(a1);
        int bi = mol.indexOf(a2);
        int ci = mol.indexOf(b1);
        int di = mol.indexOf(b2);
        if (ai < 0 || bi < 0 || ci < 0 || di < 0) {
            return null;
        }

        DPoint3 dpa = screenCoords[ai], dpb = screenCoords[bi];
        DPoint3 dpc = screenCoords[ci], dpd = screenCoords[di];

        double s = (dpa.y - dpc.y) * (dpd.x - dpc.x) -
                   (dpa.x - dpc.x) * (dpd.y - dpc.y);
        double r = (dpb.x - dpa.x) * (dpd.y - dpc.y) -
                   (dpb.y - dpa.y) * (dpd.x - dpc.x);

        if (r != 0) {
            r = s / r; // intersection
            double dcdx = dpd.x - dpc.x;
            if (r > 0 && r < 1 && dcdx != 0) {
                double dada = dpa.x - dpc.x + r * (dpb.x - dpa.x);
                if (dcdx < 0) {
                    dada = -dada;
                    dcdx = -dcdx;
                }
                if (dada > 0 && dada < dcdx) {
                    return new DPoint3(dpa.x + r * (dpb.x - dpa.x),
                            dpa.y + r * (dpb.y - dpa.y),
                            dpa.z + r * (dpb.z - dpa.z));
                }
            }
        }
        return null;
    }

    /**
     * Joins the label pieces with spaces: "C/T?" for bit 0x80, "rng" or "chn" from bits 9 and 10,
     * E/Z from getStereo2 when option bit 16 is set, and the length when option bit 13 is set. The
     * query string is appended without a space, and "?" is added when the wedge's start atom has
     * flag 0x40; an empty result returns null.
     */
    private String createBondLabel(MolBond bond, MoleculeGraph mol,
            StringBuffer buf) {
        buf.setLength(0);
        int dispopts = common.getDispopts();
        int rlt = bond.getFlags();
        if ((rlt & 0xe0 & 0x80) != 0) {
            buf.append("C/T?");
        }
        int alt = rlt & 0x600;
        if (alt != 0) {
            if (buf.length() != 0) {
                buf.append(' ');
            }
            buf.append(alt == 512 ? "rng" : "chn");
        }
        if ((dispopts & 0x10000) != 0) {
            if (buf.length() != 0) {
                buf.append(' ');
            }
            int ez = mol.getStereo2(bond);
            if (ez != 0) {
                buf.append(ez == 64 ? "\\italic{(Z)}" :
                        ez == 32 ? "\\italic{(E)}" : "\\italic{(EZ?)}");
            }
        }
        if ((dispopts & 0x2000) != 0) { // bond length with two decimals
            if (buf.length() != 0) {
                buf.append(' ');
            }
            // The length is rounded to hundredths and the two decimals are zero-padded: 1.5349
            // gives "1.53" and 1.05 gives "1.05".
            int len = (int) (100.0 * bond.getLength() + 0.5);
            buf.append(String.valueOf(len / 100));
            buf.append('.');
            String dcs = "0" + len % 100;
            buf.append(dcs.substring(dcs.length() - 2, dcs.length()));
        }
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        int a1n = a1.getAtno();
        int a2n = a2.getAtno();
        // For an atom with atomic number 115 and more than one bond, '"' is added when no other
        // ligand has a higher index than the atom at the far end of this bond.
        if (a1n == 115 || a2n == 115) {
            for (int i = 0; i < 2; ++i) {
                MolAtom a, na;
                if (i == 0) {
                    a = a1;
                    na = a2;
                }
                else {
                    a = a2;
                    na = a1;
                }
                if (a.getAtno() == 115) {
                    int xi = mol.indexOf(na), qp;
                    int bc = a.getBondCount();
                    if (bc > 1) {
                        for (qp = bc - 1; qp >= 0; --qp) {
                            CNode on;
                            if ((on = a.getLigand(qp)) == na) {
                                continue;
                            }
                            if (mol.indexOf(on) > xi) {
                                break;
                            }
                        }
                        if (qp == -1) {
                            if (buf.length() != 0) {
                                buf.append(' ');
                            }
                            buf.append('"');
                        }
                    }
                }
            }
        }

        String qr;
        if ((qr = bond.getQuerystr()) != null) {
            buf.append(qr);
        }

        int bondadir = rlt & 0x18;
        if (bondadir == 16 || bondadir == 8) {
            MolAtom adir = bond.getStereo1(a1) == bondadir ? a1 : a2;
            if ((adir.getFlags() & 0x40) == 64) {
                buf.append("?");
            }
        }
        return buf.length() != 0 ? buf.toString() : null;
    }

    /**
     * Walks around a ring starting from bond, turning as sharply as possible toward one side
     * (aarom is +1 or -1) and summing the turns. It returns -1 on a missing atom, zero length, a
     * dead end or a repeated bond; callers treat a positive sum as a ring on that side. With ufv
     * null it returns tan(half the first turn), or 1 at 90 degrees and beyond; that value is used
     * to shorten inner lines.
     */
    private double aromatiCalc(MoleculeGraph mol,
            MolBond bond, MolAtom cursubst,
            double aarom,
            boolean aromatized,
            boolean writedown,
            double[] ufv) {
        MolBond curbond = bond;
        int base = mol.indexOf(curbond.getOtherAtom(cursubst));
        int rbpos = mol.indexOf(cursubst);
        if (base == -1 || rbpos == -1) {
            return -1;
        }
        DPoint3 p0 = screenCoords[base];
        DPoint3 p1 = screenCoords[rbpos];
        // current scr coords
        double dx = (p1.x - p0.x), dy = (p1.y - p0.y);
        double dq = Math.sqrt(dx * dx + dy * dy);
        if (ufv != null) {
            for (int i = 0; i < ufv.length; ++i) {
                ufv[i] = 0;
            }
        }
        int k = 0;
        if (dq == 0) {
            return -1;
        }
        double ux = dx / dq, uy = dy / dq;
        double xuk = 0, xvk = 0; // sums of squared ring atom coordinates
        double ributte = 0; // sum of turning angles along the ring
        boolean allAromatic = true;
        Vector visited = common.tmpVisited;
        visited.removeAllElements();
        do {
            double bdet = -1, bcos = 1;
            MolBond fibond = null; // next bond of the ring
            MolAtom fia = null; // next atom of the ring
            double wxuk = 0, wyuk = 0; // unit vector of the next bond
            for (int i = 0; i < cursubst.getBondCount(); ++i) {
                MolBond adj = cursubst.getBond(i);
                int arot = adj.getType();
                MolAtom adjcursubst = adj.getOtherAtom(cursubst);
                int n = mol.indexOf(adjcursubst);
                if (n == -1) {
                    visited.removeAllElements();
                    return -1;
                }
                DPoint3 p2 = screenCoords[n];
                // Bonds leaving an atom of atomic number 1 are never followed, and when aromatized
                // is set only bond types 4, 6 and 7 count.
                if (adj != curbond && cursubst.getAtno() != 1 &&
                        (!aromatized || arot == 4 || arot == 6 || arot == 7)) {
                    double ddx = p2.x - p1.x;
                    double ddy = p2.y - p1.y;
                    double dd = Math.sqrt(ddx * ddx + ddy * ddy);
                    if (dd == 0) {
                        visited.removeAllElements();
                        return -1;
                    }
                    ddx /= dd;
                    ddy /= dd;
                    double det = (ux * ddy - uy * ddx) * aarom;
                    // With writedown the turn must lean toward the requested side (det > 0);
                    // without it the best candidate on either side is taken.
                    if (det > bdet && (det > 0 || !writedown)) {
                        bdet = det;
                        bcos = ux * ddx + uy * ddy;
                        fia = adjcursubst;
                        fibond = adj;
                        wxuk = ddx;
                        wyuk = ddy;
                    }
                }
            }
            if (ufv == null) {
                visited.removeAllElements();
                double ang = Math.acos(bcos);
                return ang < Math.PI / 2 ? Math.tan(ang / 2) : 1;
            }
            // The centre and the size sums use only atoms reached while every bond so far is of
            // type 4.
            allAromatic &= curbond.getType() == 4;
            if (allAromatic) {
                ufv[0] += p1.x;
                ufv[1] += p1.y;
                ufv[2] += p1.z;
                xuk += p1.x * p1.x;
                xvk += p1.y * p1.y;
                ++k;
            }
            if (fibond == null) { // no ring
                visited.removeAllElements();
                return -1;
            }
            ributte += Math.atan2(bdet, bcos);

            // continue to walk ring
            curbond = fibond;
            cursubst = fia;
            int np = mol.indexOf(fia);
            if (np == -1) {
                visited.removeAllElements();
                return -1;
            }
            p1 = screenCoords[np];
            ux = wxuk;
            uy = wyuk;
            // visited is shared scratch from common and is cleared on every exit; finding a bond
            // twice means the walk is not returning to the start bond.
            if (visited.contains(fibond)) {
                visited.removeAllElements();
                return -1;
            }
            visited.addElement(fibond);
        }
        while (curbond != bond);
        if (k != 0) {
            ufv[0] /= k;
            ufv[1] /= k;
            ufv[2] /= k;
        }
        // ufv[3] is sqrt(min(var x, var y) * (k - 2.5)/(k - 1)); a regular hexagon of radius 20
        // has a variance of 200 on each axis, giving sqrt(140), about 11.8 px.
        if (k > 1 && allAromatic) {
            double xuk32 = xuk / k;
            double xvk32 = xvk / k;
            xuk32 -= ufv[0] * ufv[0];
            xvk32 -= ufv[1] * ufv[1];
            ufv[3] = Math.sqrt((xuk32 < xvk32 ? xuk32 : xvk32) *
                               ((k - 2.5) / (k - 1.0)));
        }
        visited.removeAllElements();
        return ributte;
    }

    /**
     * Clearing normalFont is enough to trigger initFonts on the next paint; metrics are cleared
     * too, so sizes are never measured with stale fonts.
     */
    private void resetFonts0() {
        normalFont = null;
        normalFontMetrics = null;
        italicFont = null;
        italicFontMetrics = null;
        boldFont = null;
        boldFontMetrics = null;
        smallFont = null;
        smallFontMetrics = null;
        labelFont = null;
        labelFontMetrics = null;
        bigBoldFont = null;
        bigBoldFontMetrics = null;
    }

    public void resetFonts() {
        resetFonts0();
        // Also resets FontMaker's static state, so fonts are rebuilt from scratch.
        FontMaker.staticReset();
    }

    /**
     * With Java text scaling the base fonts are used as they are and scaled when drawn; otherwise
     * FontMaker sizes them for the current scale and atomSize. The result is read at six
     * positions, and metrics come from g when available, else from the default Toolkit.
     */
    private void initFonts(Graphics g) {
        Font[] newFonts;
        if (TextGraphics.JAVA12_TEXT_SCALING) {
            newFonts = new Font[] {
                    common.getBaseFont(),
                    common.getBaseItalicFont(),
                    common.getBaseSmallFont(),
                    common.getBaseLabelFont(),
                    common.getBaseBoldFont(),
                    common.getBaseBigBoldFont()
            };
        }
        else {
            Font[] fonts = new Font[] {
                    normalFont, italicFont, smallFont, labelFont
            };
            newFonts = FontMaker.initFonts(g, fonts, imageSize.scale,
                    atomSize,
                    common.getBaseFont());
        }
        if ((normalFont = newFonts[0]) != null) {
            normalFontMetrics = getFontMetrics(newFonts[0], g);
            if (g != null) {
                // Leaves the normal font set on g as a side effect.
                g.setFont(newFonts[0]);
            }
        }
        if ((italicFont = newFonts[1]) != null) {
            italicFontMetrics = getFontMetrics(newFonts[1], g);
        }
        if ((smallFont = newFonts[2]) != null) {
            smallFontMetrics = getFontMetrics(newFonts[2], g);
        }
        if ((labelFont = newFonts[3]) != null) {
            labelFontMetrics = getFontMetrics(newFonts[3], g);
        }
        if ((boldFont = newFonts[4]) != null) {
            boldFontMetrics = getFontMetrics(newFonts[4], g);
        }
        if ((bigBoldFont = newFonts[5]) != null) {
            bigBoldFontMetrics = getFontMetrics(newFonts[5], g);
        }
    }

    //-----------------------------------------------------------
    // Util

    private static int bondweights(MolAtom a, double[] dw, String aname,
            CTransform3D ctmx) {
        // Fills dw with the atom's bond weights in the given frame and returns -1, 0 or 1 from the
        // sign of dw[1]. Short names keep the label centred: dw[0] is zeroed for one-character
        // names and for two-character names that are not all upper case, so "Cl" centres while
        // "OH" shifts; dw[1] is zeroed unless the name starts with '['.
        a.bondweights(dw, ctmx);
        int m = dw[1] < 0 ? 1 : dw[1] > 0 ? -1 : 0;
        if (aname != null) {
            int na = aname.length();
            if (na <= 1 || na == 2 && !aname.equals(aname.toUpperCase())) {
                dw[0] = 0;
            }
            if (na >= 1 && aname.charAt(0) != '[') {
                dw[1] = 0;
            }
        }
        return m;
    }

    private static FontMetrics getFontMetrics(Font f, Graphics g) {
        if (g != null) {
            return g.getFontMetrics(f);
        }
        else {
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }
    }

    static public Font makeFont(int v, int h, MolPainterCommon common) {
        return FontMaker.makeFont(v, h, common.getBaseFont());
    }

    private static int getDim(MoleculeGraph mol, int dispopts) {
        // Returns 3 when the molecule is 3D or option bits 3 to 5 hold 24; otherwise 2.
        return mol.getDim() != 3 &&
               (dispopts & 0x38) != 24 ? 2 : 3;
    }

    public void initZoom() {
        // Resets only the zoom of the pre-transform and its inverse, keeping rotation and shift.
        preTransform.setScale(1);
        invPreTransform.setScale(1);
        updateTransform();
    }

    /**
     * Quick calculation of preferred bond angle 2D.
     * @param atom Atom of interest. Must be within
     * its molecule on the screen ie. must have it's coords.
    */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        // Measured over all of the atom's bonds.
        int bc = atom.getBondCount();
        int indexes[] = new int[bc];
        for (int i = 0; i < bc; ++i) {
            indexes[i] = i;
        }
        return getLargestBondAngle2D(indexes, bondAngles(atom, indexes));
    }

    //--------------------------------------------------------------------------
    // returns {angle, diff}, angle is the angle on the largest gap
    //
    public static double[] getLargestBondAngle2D(int[] ligandIndexes,
            double[] angles) {
        // Sorts, then takes the widest gap between neighbouring bond angles; angles 0, pi/2 and pi
        // give gaps pi/2, pi/2 and pi, so the result is {pi, pi}. On ties the first gap wins.
        sortAngles(angles, ligandIndexes, null);
        double[] diffs = calcAngleDiffs(angles, ligandIndexes, null);
        double maxdiff = 0, bestAngle = 0;
        for (int i = 0; i < angles.length; ++i) {
            if (Math.abs(diffs[i]) > maxdiff) {
                maxdiff = diffs[i];
                bestAngle = angles[i];
            }
        }
        return new double[] {bestAngle, maxdiff};
    }

    public static double[] bondAngles(MolAtom atom, int[] ligandIndexes) {
        double[] angles = new double[ligandIndexes.length];
        DPoint3 p0 = atom.getLocation();
        for (int i = 0; i < ligandIndexes.length; ++i) {
            MolAtom otherAtom = (MolAtom) atom.getLigand(ligandIndexes[i]);
            // Angles run from the atom to each ligand in world 2D coordinates.
            angles[i] = p0.angle2D(otherAtom.getX(), otherAtom.getY());
        }
        return angles;
    }

    public static double[] calcAngleDiffs(
            double[] angles, int[] ligandIndexes, int[] swaps) {
        // Sorts the arrays in place first, so the caller's angle and index arrays come back
        // reordered; the last gap wraps around through 2 pi.
        sortAngles(angles, ligandIndexes, swaps);
        int len = angles.length;
        double[] diffs = new double[len];
        for (int i = 0; i < len - 1; ++i) {
            diffs[i] = angles[i + 1] - angles[i];
        }
        if (len > 0) {
            diffs[len - 1] = angles[0] - angles[len - 1] + 2 * Math.PI;
        }
        return diffs;
    }

    public static void sortAngles(
            double[] angles, int[] ligandIndexes, int[] swaps) {
        // Simple exchange sort over parallel arrays, quadratic in the bond count and fine for a
        // few ligands; ligandIndexes and, if present, swaps move with the angles.
        int bc = angles.length;
        for (int i = 0; i < bc; ++i) {
            for (int j = i + 1; j < bc; ++j) {
                if (angles[i] > angles[j]) {
                    double tmp = angles[i];
                    angles[i] = angles[j];
                    angles[j] = tmp;

                    int tmpi = ligandIndexes[i];
                    ligandIndexes[i] = ligandIndexes[j];
                    ligandIndexes[j] = tmpi;

                    if (swaps != null) {
                        tmpi = swaps[i];
                        swaps[i] = swaps[j];
                        swaps[j] = tmpi;
                    }
                }
            }
        }
    }

    /**
     * Places the extra labels in the middle of the widest bond gap, opposite the bond for a single
     * bond, and a quarter gap further round when the atom has an attachment. Offsets use a radius
     * of half the label width plus 6 and are clamped to the ascent vertically. Results are also
     * written into ctmp; an atom without bonds gets a fixed offset of -10, +10.
     */
    private static Point getLabelsP(MolAtom a, int x, int y, int w, int[] ctmp, double[] rva, int[] dra, FontMetrics apc, FontMetrics lfc, int dt) {
        int bc = a.getBondCount();
        if (bc > 0) {
            boolean hasAttach = a.getAttach() != 0;
            double[] bestAngle2D = getLargestBondAngle2D(a);
            double bmaxang = bestAngle2D[0];
            double biang = bestAngle2D[1];
            double ang = bmaxang + biang / 2;
            if (Math.abs(ang) < 1e-5) {
                ang = 0;
            }
            if (bc == 1) {
                ang = bmaxang > 0 ? bmaxang - Math.PI : bmaxang +
                        Math.PI;
            }
            if (hasAttach) {
                ang += biang / 4;
            }
            int r = Math.round(ctmp[0] / 2) + 6;
            int asc = apc.getAscent();
            int tanOffs = -(int)Math.round(Math.tan(ang) * r);
            int cotOffs = (int)Math.round(1 / Math.tan(ang) * asc);
            int ox; // horizontal offset
            if (Math.abs(cotOffs) <= r && ang != 0) {
                ox = Math.cos(ang) > 0 ? Math.abs(cotOffs) : -Math.abs(cotOffs);
            }
            else {
                ox = Math.cos(ang) > 0 ? r : -r;
            }
            int oy; // vertical offset
            if (Math.abs(tanOffs) > asc) {
                oy = Math.sin(ang) > 0 ? -asc : asc;
            }
            else {
                oy = Math.sin(ang) > 0 ? -Math.abs(tanOffs) : Math.abs(tanOffs);
            }
            int wpo = -Math.round(ctmp[0] / 2) + Math.round(w / 2) +
                      (int) Math.
                      round(Math.cos(ang) * w / 2.0);
            int hpo = -Math.round(asc / 2);
            if (dra != null) {
                hpo += (dra[2] == -1 ? lfc.getAscent() : 0);
            }
            ctmp[0] = ox + wpo;
            ctmp[1] = Math.abs(oy + hpo);
            x += wpo + (int)Math.
                 round(Math.cos(ang) * dt);
            y += hpo - (int)Math.
                 round(Math.sin(ang) * dt);
            if (rva != null) {
                rva[0] = ang;
            }
            return new Point(x + ox, y + oy);
        }
        else {
            if (rva != null) {
                rva[0] = -2.356194490192345;
                ctmp[1] = 10;
            }
            return new Point(x - 10, y + 10);
        }
    }

    /**
     * Finds where the element symbol begins and its length, writing them to ctmp[0] and ctmp[1].
     * Leading ": " pairs and one leading _{...} or ^{...} group are skipped, and an unbalanced
     * brace leaves ctmp unchanged; "^{13}C_{2}" gives start 5 and length 1.
     */
    private static void findAtomSymbol(String stxt, int[] ctmp) {
        if (stxt.length() == 0) {
            return;
        }
        int i = 0;
        char wchar = stxt.charAt(i);
        if (stxt.startsWith(": ")) {
            String ntxt = stxt;
            while (ntxt.startsWith(": ")) {
                ntxt = ntxt.substring(2);
                i += 2;
            }
            wchar = stxt.charAt(i);
        }
        if (wchar == '_' || wchar == '^') {
            ++i;
            int nc = 0;
            if (stxt.charAt(i) == '{') {
                nc = 1;
                ++i;
                for (; nc > 0 && i < stxt.length(); ++i) {
                    char ch = stxt.charAt(i);
                    if (ch == '{') {
                        ++nc;
                    }
                    else if (ch == '}') {
                        --nc;
                    }
                }
            }
            if (nc != 0) {
                return;
            }
            ctmp[0] = i;
        }
        else {
            ctmp[0] = i;
        }
        // Trailing " :" pairs are removed before the length is measured.
        while (stxt.endsWith(" :")) {
            stxt = stxt.substring(0, stxt.length() - 2); // cut off rightmost dummy(s)
        }
        for (; i < stxt.length() && stxt.charAt(i) != '_' && stxt.charAt(i) != '^'; ++i) {
            ;
        }
        ctmp[1] = (i - ctmp[0]);
    }

    /**
     * Returns atom element symbol plus labels.
     * @return Symbol followed by labels.
     */
    private static String getAtomSymbol(MolAtom atom,
            MoleculeGraph mol,
            boolean showhyds,
            boolean drawLonePairs,
            int dispopts,
            int[] ctmp,
            CTransform3D ctmx) {
        // Flag 2 asks for hydrogens, adding 4 when option bit 2 is clear, and flag 8 asks for lone
        // pairs; the atom builds the text and reports symbol positions into ctmp.
        int flags = 0;
        if (showhyds) {
            flags |= 2;
            if ((dispopts & 4) == 0) {
                flags |= 4;
            }
        }
        if (drawLonePairs) {
            flags |= 8;
        }
        int arflags = atom.getFlags();
        String as = atom.getAtomSymbol(flags, arflags, ctmp, ctmx);
        // For atomic number 117 the whole text is wrapped in italic markup.
        if (atom.getAtno() == 117) { // R-group names in italics
            as = "\\italic{" + as + "}";
        }
        return as;
    }
}
