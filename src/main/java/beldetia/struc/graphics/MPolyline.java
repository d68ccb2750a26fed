package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.painter.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class MPolyline extends MObject {

    private static final long serialVersionUID = 4958026600768388648L;

    public static double DEFAULT_THICKNESS = 1 / 16.0;

    /*
     * arrows
     */

    public static int TAIL = 0;

    public static int HEAD = 1;

    /*
     * polyline bitfields
     */

    /** flag indicating that the poly-line is closed */
    public static int CLOSED_FLAG = 0x01;

    /** flag indicating wheher the thickness of the poly-line is set */
    public static int THICKNESS_SET_FLAG = 0x02;

    /*
     * arrow bitfields
     */

    /** flag indicating that the arrow is drawn backward */
    public static int ARROW_BACK_FLAG = 0x01;

    /**
     * bitmask for indicating a half-headed arrow. Set both bits to 0 to get a
     * regular (full head) arrow.
     */
    public static int ARROW_HALF_MASK = 0x6;

    /** value for indicating a left half-headed arrow */
    public static int ARROW_HALF_LEFT = 0x2;

    /** value for indicating a right half-headed arrow */
    public static int ARROW_HALF_RIGHT = 0x4;

    private transient MPoint[] points;

    private transient double thickness = 0;

    private transient double arcAngle = 0;

    /**
     * The length of arrow heads. The array has two elements, for the two ends
     * of the line. If the length of an arrow of certain end is zero, then there
     * is no arrow.
     * <p>
     * While the array is null the arrows are not drawn at all. If <tt>arrow</tt>
     * is <tt>true</tt>, then the array exists.
     */
    private transient double[] arrowLength = null;

    /**
     * The width of arrow heads. The array has two elements, for the two ends of
     * the line.
     */
    private transient double[] arrowWidth = null;

    /**
     * Bit flags of the poly-line, see <tt>CLOSED_FLAG</tt> and
     * <tt>THICKNESS_SET_FLAG</tt>. The thickness is considered to be set if the
     * flag <tt>THICKNESS_SET_FLAG</tt> is set.
     */
    private transient int flags = 0;

    /** null if and only if no arrow exists at all */
    private transient int[] arrowFlags = null;

    /** null if and only if no end point skipping exists */
    private transient double[] endPointSkips = null;

    public MPolyline() {
        // creates empty poly-lines a.k.a. whipping cords
        this(null, null, null, null);
    }

    public MPolyline(MPoint _p0, MPoint _p1) {

        // MPolyline with default colors
        this(_p0, _p1, null, null);

    }

    /**
     * Poly-line with <tt>_p0</tt> and <tt>_p1</tt> points of default
     * angle (0.0), thickness (determined by <tt>DEFAULT_THICKNESS</tt>),
     * arrow (none) open line.
     * 
     * @param _p0
     * @param _p1
     * @param _color
     * @param _background
     */
    public MPolyline(MPoint _p0, MPoint _p1, Color _color, Color _background) {
        super(_color, _color, _background);
        // If only one point is non-null, the other clone call throws a NullPointerException.
        if (_p0 != null || _p1 != null) {
            points = new MPoint[2];
            points[0] = (MPoint) _p0.clone();
            points[1] = (MPoint) _p1.clone();
        } else {
            points = new MPoint[0];
        }
        flags = 0;
    }

    /**
     * Poly line with no points, i.e. a whipping cord.
     * 
     * @param bClosed whether the poly-line is a path or a polygon
     * @param c span color
     * @param bkgC fill color 
     */
    protected MPolyline(boolean bClosed, Color c, Color bkgC) {
        super(c, c, bkgC);
        points = new MPoint[0];
        flags = bClosed ? CLOSED_FLAG : 0;
    }

    /** Copy constructor and clone method. */
    protected MPolyline(MPolyline mol) {
        super(mol);
        MPoint[] ptr = mol.points;
        points = new MPoint[ptr.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = (MPoint) ptr[i].clone();
        }
        // The copy takes the source's arrows, skips, flags, thickness and arc angle.
        mol.copyProperties(this);
    }

    /** Appends a point. */
    public MPolyline(MPolyline polyline, MPoint point) {
        super(polyline.getColor(), polyline.getLineColor(), polyline.getBackground());

        MPoint[] ptr = polyline.points;
        points = new MPoint[ptr.length + 1];
        for (int i = 0; i < ptr.length; i++) {
            points[i] = (MPoint) ptr[i].clone();
        }
        points[ptr.length] = (MPoint) point.clone();
        polyline.copyProperties(this);
    }

    /** Copies all copiable properties to the target poly-line object. */
    public void copyProperties(MPolyline c) {
        c.thickness = thickness;
        c.arcAngle = arcAngle;
        c.arrowLength = copyArrowProp(arrowLength);
        c.arrowWidth = copyArrowProp(arrowWidth);
        c.flags = flags;
        if (arrowFlags != null) {
            c.arrowFlags = new int[arrowFlags.length];
            System.arraycopy(arrowFlags, 0, c.arrowFlags, 0, arrowFlags.length);
        }
        if (endPointSkips != null) {
            c.endPointSkips = new double[endPointSkips.length];
            System.arraycopy(endPointSkips, 0, c.endPointSkips, 0, endPointSkips.length);
        }
    }

    /**
     * Gets whether the object has an arrow, i.e. the array
     * <tt>arrowFlags</tt> exists.
     * 
     * @return <tt>true</tt> if and only if there is an arrow at the ends
     *         of the line.
     */
    public boolean isArrow() {
        return arrowFlags != null;
    }

    /**
     * Sets whether arrows exist for a newly added line.
     * 
     * @param bArrow whether arrows exist
     */
    public void setArrow(boolean bArrow) {
        if (bArrow && isArrow() || !bArrow && !isArrow()) {
            return;
        }

        if (bArrow) {
            arrowFlags = new int[2];
            arrowLength = new double[2];
            arrowWidth = new double[2];
        } else {
            arrowFlags = null;
            arrowLength = null;
            arrowWidth = null;
        }
    }

    public void setPoints(MPoint[] _points) {
        points = new MPoint[_points.length];
        // The points are shared with the caller's array elements, not cloned.
        System.arraycopy(_points, 0, points, 0, _points.length);
    }

    /* ------------------- properties ------------------- */

    public Object clone() {
        return new MPolyline(this);
    }

    /**
     * Gets the flags.
     *
     * @return flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     *
     * @param flags flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getArrowFlags(int ind) {
        return arrowFlags != null ? arrowFlags[ind] : 0;
    }

    public void setArrowFlags(int ind, int flags) {
        // A zero flag never creates the arrow arrays; it is ignored if no arrow exists.
        if (flags != 0) {
            // never been set, initialize arrow arrays
            setArrow(true);
        }
        if (arrowFlags != null) {
            arrowFlags[ind] = flags;
        }
    }

    public double getSkip(int ind) {
        return endPointSkips != null ? endPointSkips[ind] : 0;
    }

    public void setSkip(int ind, double d) {
        if (d != 0) {
            if (endPointSkips == null) {
                // set to zero (=no shift) at beginning
                endPointSkips = new double[2];
            }
            endPointSkips[ind] = d;
        } else if (endPointSkips != null) {
            // The skip array is freed once both ends are zero, keeping null as the no-skip state.
            if (endPointSkips[1 - ind] == 0) {
                // no more shift in the object, let free the array
                endPointSkips = null;
            } else {
                endPointSkips[ind] = 0;
            }
        }
    }

    /**
     * Determines whether the object can be colored. It is always <tt>false</tt>
     * for a poly-line.
     */
    public boolean hasColor() {
        return false;
    }

    /**
     * Determines whether the object has line color. It is always <tt>true</tt>
     * for a poly-line.
     *
     * @return <tt>true</tt>
     * @see <tt>hasOutline()</tt>.
     * @see <tt>MObject#hasLineColor</tt>.
     */
    public boolean hasLineColor() {
        return true;
    }

    public boolean hasBackground() {
        return (flags & CLOSED_FLAG) != 0;
    }

    /**
     * Returns whether the thickness of the line is set.
     *
     * @return whether the thickness of the line is properly set.
     */
    public boolean isThicknessSet() {
        return (flags & THICKNESS_SET_FLAG) != 0;
    }

    public double getThickness() {
        return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
    }

    public void setThickness(double _thickness) {
        // Zero thickness clears the set flag, so getThickness falls back to DEFAULT_THICKNESS.
        if (_thickness == 0) {
            flags &= ~THICKNESS_SET_FLAG;
        } else {
            flags |= THICKNESS_SET_FLAG;
        }
        thickness = _thickness;
    }

    public double getArcAngle() {
        return arcAngle;
    }

    /** Sets the angle of the arc in degree. */
    public void setArcAngle(double angle) {
        arcAngle = angle;
    }

    public double getArcRadius() {
        if (arcAngle != 0) {
            // Uses the first two points only; needs at least two points.
            return getArcRadius(points[0].getLocation(), points[1].getLocation(), arcAngle);
        }
        return 0;
    }

    /**
     * Gets length of the arrow at the head or tail of the object.
     * @param atEnd {@link #HEAD} to get the length of the arrow at the head of
     *   the object, else {@link #TAIL} to get the length of the arrow at the
     *   tail of the object.
     * @return length of the arrow at specified end. If the object has no arrow
     *   in general then the returned value shall be zero.
     */
    public double getArrowLength(int atEnd) {
        return arrowLength != null ? arrowLength[atEnd] : 0;
    }

    /**
     * This method is used to set the length of the arrow for a given end: if
     * the length is non-zero then an arrow is drawn at the end.
     *
     * @param atEnd {@link #HEAD} to set the length of the arrow at the head of
     *   the line else {@link #TAIL} to set the length of the arrow at the tail
     *   of the line.
     * @param len length of the arrow at the specified end.
     */
    public void setArrowLength(int atEnd, double len) {
        if (len != 0) {
            // never been set, initialize arrow arrays
            setArrow(true);
        }
        if (arrowLength != null) {
            arrowLength[atEnd] = len;
        }
    }

    public double getArrowWidth(int atEnd) {
        return arrowWidth != null ? arrowWidth[atEnd] : 0;
    }

    /**
     * This method is used to set the width at which an arrow will tend out
     * towards the "flat end". It has an effect only when there is an arrow
     * (arrow != null &amp;&amp; arrowLength[i] != 0), therefore if the width is non-zero
     * then an arrow is drawn.
     */
    public void setArrowWidth(int atEnd, double w) {
        // Width zero removes the head at this end, or all arrow arrays when the other end's width
        // is zero as well.
        if (w == 0) {
            if (arrowWidth != null) {
                if (arrowWidth[1 - atEnd] == 0) {
                    // the other arrow is zero-width: delete all
                    setArrow(false);
                } else {
                    // delete the arrow at this end only
                    arrowFlags[atEnd] = 0;
                    arrowLength[atEnd] = 0;
                    arrowWidth[atEnd] = 0;
                }
            }
        } else {
            // setArrow does nothing if the arrays already exist, so other end values are kept.
            setArrow(true);
            arrowWidth[atEnd] = w;
        }
    }

    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns a cloned point of the object with given index. Note that this
     * method is safe thanks to cloning and it is not efficient for this reason.
     * Use {@link #getPointRef} instead.
     * @param index index of the point requested.
     * @return cloned point of the object at given index.
     */
    public MPoint getPoint(int index) {
        return (MPoint) points[index].clone();
    }

    public int getPointRefCount() {
        return points.length;
    }

    /**
     * If you modify the result then you can modify the object itself.
     *
     * @param index index of the point
     * @return the reference to the point
     * @see #getPoint(int)
     */
    public MPoint getPointRef(int index) {
        return points[index];
    }

    public void transform(CTransform3D transform, int copyOption) {
        for (int i = 0; i < points.length; i++) {
            points[i].transform(transform, copyOption);
        }

        // Arrow sizes and skips are stored in model units, so they scale with the transform;
        // setting each through its setter can free the arrays again when a scaled value becomes
        // zero.
        double scale = transform.getScale();
        for (int i = 0; i < 2; i++) {
            setArrowLength(i, getArrowLength(i) * scale);
            setArrowWidth(i, getArrowWidth(i) * scale);
            setSkip(i, getSkip(i) * scale);
        }

        /*
         * Try to transform the angle, too.
         */
        if ((copyOption & 1) != 0 && points.length == 2 && // two
                // points
                !points[0].isTransformable() && !points[1].isTransformable()) { // two
            // "raw"
            // points
            DPoint3 start3 = points[0].getLocation();
            DPoint3 end3 = points[1].getLocation();
            DPoint3 oldCenter = getLineMiddlePoint(start3, end3);
            // The bulge is taken with the negated angle to match the sign convention of
            // getArcMiddlePoint.
            DPoint3 oldBulge = getArcMiddlePoint(start3, end3, -arcAngle);
            transform.transform(oldBulge);

            // The sign of the cross product of chord and start-to-bulge vector tells which side of
            // the chord the transformed bulge lies on; that side becomes the sign of the new arc
            // angle.
            double clockwise = ((end3.x - start3.x) * (oldBulge.y - start3.y) -
                    (end3.y - start3.y) * (oldBulge.x - start3.x) >= 0)
                    ? 1 : -1;
            double oldDist = start3.distance(oldCenter);
            double newDist = start3.distance(oldBulge);
            double oldAngle = arcAngle;
            // A bulge no farther from the start than the chord midpoint means the arc has
            // flattened into a straight line.
            if (oldDist >= newDist) {
                arcAngle = 0;
            } else {
                // The arc's chord stays fixed, so the new sweep is recovered from the transformed
                // bulge point: half-chord over bulge distance is the cosine of a quarter of the
                // sweep, so acos(...) * 4 in radians becomes * 720 / PI in degrees. Example:
                // oldDist 1 and newDist sqrt(2) give acos = PI/4, i.e. 180 degrees.
                arcAngle = clockwise * Math.acos(oldDist / newDist) * 720 / Math.PI;
            }

            // When the arc flips to the other side of the chord, half-headed arrows would point
            // inward, so their left/right halves are swapped.
            if ((oldAngle >= 0 && arcAngle < 0 || oldAngle < 0 && arcAngle >= 0) &&
                    arrowFlags != null) {
                // mirror arrows
                setArrowFlags(TAIL, getMirroredArrowFlags(TAIL));
                setArrowFlags(HEAD, getMirroredArrowFlags(HEAD));
            }
        }
    }

    public void unselectContents() {
        for (int i = 0; i < points.length; i++) {
            points[i].setSelected(false);
        }
    }

    /**
     * Calculates the average of the vertices of the poly-line.
     */
    public void calcCenter(DPoint3 result) {
        double sx = 0, sy = 0, sz = 0;
        for (int i = 0; i < points.length; i++) {
            sx += points[i].getX();
            sy += points[i].getY();
            sz += points[i].getZ();
        }
        // With no points this divides by zero and gives NaN coordinates.
        result.x = sx / points.length;
        result.y = sy / points.length;
        result.z = sz / points.length;
    }

    public double distanceFrom(double _x, double _y, CTransform3D trans3D) {
        return MPolylineModule.distanceFrom(this, _x, _y, trans3D);
    }

    public void paint(Graphics g, CTransform3D trans3D, int options, Color defCol, Color lineCol,
            Color aColor) {
        DPoint3 start = new DPoint3(0, 0, 0);
        DPoint3 end = new DPoint3(0, 0, 0);
        Color backg = getBackground();
        Color oldCol = g.getColor(); // for comfort

        // The fill is painted before the outline so the outline stays visible on top.
        if (backg != null && hasFace()) { // I
            double[] ptx = new double[points.length];
            double[] pty = new double[points.length];
            DPoint3 p = new DPoint3(0, 0, 0);
            for (int i = 0; i < ptx.length; i++) {
                p.x = points[i].getX();
                p.y = points[i].getY();
                p.z = points[i].getZ();
                trans3D.transform(p);
                ptx[i] = p.x;
                pty[i] = p.y;
            }
            g.setColor(backg);
            GraphicsUtil.fillPolygon(g, ptx, pty, ptx.length);
        }
        if (hasOutline()) { // II
            // antialias the line
            if ((options & 1) != 0) {
                GraphicsUtil.setAntialias(g, true);
            }

            Color span = isSelected() ? lineCol : getLineColor();
            g.setColor(span != null ? span : defCol);
            // Thickness is in model units and is scaled to screen by the transform's absolute
            // scale.
            double lineThickness = getThickness() * Math.abs(trans3D.getScale());
            Object oldStroke = GraphicsUtil.setStroke(g, lineThickness);
            for (int i = 1; i < points.length; i++) {
                connect(g, trans3D, i - 1, i, start, end, oldStroke, lineThickness);
            }
            // Closed polylines also connect the last point back to the first.
            if ((flags & CLOSED_FLAG) != 0) {
                connect(g, trans3D, points.length - 1, 0, start, end, oldStroke, lineThickness);
            }

            if ((options & 1) != 0) {
                GraphicsUtil.setAntialias(g, false);
            }
            GraphicsUtil.setStroke(g, oldStroke);
        }
        // As similar as possible with the behaviour of the molecule drawing
        if (aColor != null || isSelected()) { // III
            Color pointCol = isSelected() ? lineCol : aColor;
            for (int i = 0; i < getPointRefCount(); i++) {
                getPointRef(i).paint(g, trans3D, options & 1, pointCol, lineCol,
                        aColor);
            }
        }
        g.setColor(oldCol);
    }

    /**
     * Connects two points of this <tt>MPolyline</tt> with a straight or curved
     * line or a set of painted arrow sides.
     */
    private void connect(Graphics g, CTransform3D trans3D, int ind0, int ind1, DPoint3 beg,
            DPoint3 end, Object oldStroke, double lineThickness) {
        beg.x = points[ind0].getX();
        beg.y = points[ind0].getY();
        beg.z = points[ind0].getZ();
        end.x = points[ind1].getX();
        end.y = points[ind1].getY();
        end.z = points[ind1].getZ();
        int[] flg = null;
        double[] len = null;
        double[] wid = null;
        boolean polygon = (flags & CLOSED_FLAG) != 0;

        double scale = Math.abs(trans3D.getScale());
        if (isArrow()) {
            flg = new int[2];
            len = new double[2];
            wid = new double[2];
            for (int i = 0; i < 2; i++) {
                flg[i] = getArrowFlags(i);
                len[i] = getArrowLength(i) * scale; // atomic distance length
                wid[i] = getArrowWidth(i) * scale; // atomic distance length
            }
        }

        /*
         * Skip atom (Atom skipping is nontrivial because the trans3d contains
         * the translation part of the zoom. In case of zoom the skip should be
         * scaled as well as in case of scaling the zoom factor does not affect
         * the skip distance. The atom skip distance is along one of the sides of
         * the 3D structure when viewed 2D. I.e. the skip should be started from
         * the pointInitial molecule coordinates and then transformed into the
         * result side of the object.
         */

        double[] skip = null;
        if (getSkip(0) != 0 || getSkip(1) != 0) {
            skip = new double[2];
            for (int i = 0; i < 2; i++) {
                skip[i] = getSkip(i) * scale; // atomic distance length
            }
        }

        /* MAIN LOGIC : SKIPP, ARROWS, ARCS */

        double[] ratio = null;
        DPoint3[] arBeg = null;
        DPoint3[] arEnd = null;

        // These alias beg and end, so the transform also moves beg and end into screen
        // coordinates.
        DPoint3 truBeg = beg;
        DPoint3 truEnd = end;
        trans3D.transform(truBeg);
        trans3D.transform(truEnd);

        double angle = getArcAngle();
        boolean curved = angle != 0;
        if (wid != null) {

            arBeg = new DPoint3[2];
            arEnd = new DPoint3[2];

            ratio = new double[2];
            double vx = end.x - beg.x;
            double vy = end.y - beg.y;
            double vz = end.z - beg.z;
            double span = Math.sqrt(vx * vx + vy * vy + vz * vz);

            for (int k = 0; k < 2; k++) {
                // Zero-length segments or zero-length heads get no arrow; their width is cleared
                // so the drawing loop skips them.
                if (span != 0 && len[k] != 0) {
                    // Fraction of the model-space segment covered by the head; the offset is
                    // applied to the transformed end points.
                    double s = len[k] / span;
                    // Half the head width over its length, the slope of each barb relative to the
                    // shaft.
                    ratio[k] = .5 * wid[k] / len[k]; // height/lenth
                    if (k == HEAD) {
                        arBeg[k] = new DPoint3(truEnd.x - s * vx, truEnd.y - s * vy, truEnd.z - s
                                * vz);
                        arEnd[k] = new DPoint3(truEnd);
                    } else {
                        arBeg[k] = new DPoint3(truBeg);
                        arEnd[k] = new DPoint3(truBeg.x + s * vx, truBeg.y + s * vy, truBeg.z + s
                                * vz);
                    }
                    // beg, end become the touching point of the arrow-head and the line
                    if (k == HEAD) {
                        end = arBeg[k];
                    } else {
                        beg = arEnd[k];
                    }

                    // On an arc the head is rotated about its touching point by a quarter of the
                    // sweep so it follows the curve's tangent.
                    if (curved) {
                        double radians = angle * Math.PI / 360;
                        if (k == HEAD) {
                            rotate(arEnd[k], radians, arBeg[k]);
                        } else {
                            rotate(arBeg[k], -radians, arEnd[k]);
                        }
                    }
                } else {
                    wid[k] = 0;
                }
            }
        }

        Object arrowsStroke1 = null;
        if (wid != null || skip != null) {
            double[] x1 = new double[4]; // persistent arrays
            double[] x2 = new double[4];
            if (wid != null) {
                arrowsStroke1 = GraphicsUtil.setStroke(g, oldStroke);
            }
            for (int i = 0; i < 2; i++) {
                DPoint3 barb0 = arBeg != null ? arBeg[i] : null;
                DPoint3 barb1 = arEnd != null ? arEnd[i] : null;
                /* the following command corrects beg, end and angle */
                if (skip != null) {
                    // Shifting the end points can shorten the arc, so the angle used for drawing
                    // is reduced by the returned amount.
                    angle -= shiftEndPoint(skip[i], truBeg, truEnd, beg, end, i, barb1, barb0);
                }
                if (wid != null && wid[i] != 0) {
                    DPoint3 p1, p2;
                    // A backward arrow swaps the barb points and must also mirror its half flag,
                    // so the same half stays on the same side.
                    if ((arrowFlags[i] & ARROW_BACK_FLAG) != 0) {
                        p1 = barb1;
                        p2 = barb0;
                        flg[i] = getMirroredArrowFlags(i);
                    } else {
                        p1 = barb0;
                        p2 = barb1;
                    }
                    LinePainter.drawArrowHead(g, p1, p2, ratio[i], x1, x2, flg[i]);
                }
            }
            if (wid != null) {
                // Arrowheads were drawn with the caller's stroke; the shaft is drawn with the
                // polyline's own thickness.
                GraphicsUtil.setStroke(g, lineThickness, 0);
            }
        }
        if (angle == 0) {
            GraphicsUtil.drawLine(g, beg.x, beg.y, end.x, end.y);
        } else {
            drawArc(g, beg, end, angle);
        }

        if (wid != null) {
            GraphicsUtil.setStroke(g, arrowsStroke1); // only if arrowsStroke1 was set
        }
    }

    private double shiftEndPoint(double skip, DPoint3 truBeg, DPoint3 truEnd, DPoint3 beg,
            DPoint3 end, int ind, DPoint3 bar1, DPoint3 bar0) {
        return MPolylineModule.shiftEndPoint(this, skip, truBeg, truEnd, beg, end, ind, bar1, bar0);
    }

    static void rotate(DPoint3 origo, double radians, DPoint3 centr) {
        double ang0 = Math.atan2(centr.y - origo.y, centr.x - origo.x);
        double r = origo.distance(centr);
        double ang1 = ang0 + radians;
        centr.x = origo.x + r * Math.cos(ang1);
        centr.y = origo.y + r * Math.sin(ang1);
    }

    private static void drawArc(Graphics g, DPoint3 beg, DPoint3 end, double angle) {
        DPoint3 center = getArcCenter(beg, end, angle);
        // The radius is truncated to int because Graphics.drawArc takes integer bounds.
        int span = (int) center.distance(beg);
        // The start angle is measured from center to end with y negated, since AWT arcs run
        // counterclockwise on a y-down screen; the sweep is the arc angle in degrees.
        g.drawArc(((int) Math.round(center.x)) - span, ((int) Math.round(center.y)) - span,
                2 * span, 2 * span, (int) Math.round(Math.atan2(center.y - end.y,
                        (end.x - center.x))
                        * 180 / Math.PI),
                (int) Math.round(angle));
    }

    /**
     * Returns the middle point of the straight line between the two points.
     */
    private static DPoint3 getLineMiddlePoint(DPoint3 beg, DPoint3 end) {
        return new DPoint3((beg.x + end.x) / 2, (beg.y + end.y) / 2, (beg.z + end.z) / 2);
    }

    static double getArcRadius(DPoint3 start, DPoint3 end, double angle) {
        double d = getArcCenter(start, end, angle).distance(start);
        return d;
    }

    /**
     *
     * @param beg start point of the arc segment
     * @param end end point of the arc segment
     * @param angle inclusion angle of the arc segment in degree; angle == 0 means a line segment
     * @return the center of the arc segment (also on a line orthogonal to the <tt>beg</tt>-<tt>end</tt>
     * line.
     */
    public static DPoint3 getArcCenter(DPoint3 beg, DPoint3 end, double angle) {
        /*
         * angle can be positive or negative.
         */
        angle = (angle > 0 ? 90.0 - angle / 2 : -90.0 - angle / 2) * Math.PI / 180.0; //radian
        DPoint3 midl = getLineMiddlePoint(beg, end);
        double dx = midl.x - beg.x;
        double dy = midl.y - beg.y;
        double bc_diff = Math.sqrt(dx * dx + dy * dy);
        double cotan = Math.tan(angle);
        // Moves from the midpoint along the chord's perpendicular by half-chord times tan of that
        // angle.
        double x = midl.x - dy * cotan;
        double y = midl.y + dx * cotan;
        return new DPoint3(x, y, midl.z);
    }

    /**
     * Gets the bulge point of the arc spaned between the <tt>start</tt> and  the <tt>end</tt>
     * (expressed through its central angle).
     * @param start first point
     * @param end last point
     * @param angle central angle of the arc
     * @return the middle point of the arc spanned between the <tt>start</tt> and
     *   the <tt>end</tt> (expressed through its central angle).
     */
    private static DPoint3 getArcMiddlePoint(DPoint3 start, DPoint3 end, double angle) {
        // A quarter of the sweep, in radians: the angle between the chord and the line from start
        // to the bulge.
        double radians = angle * Math.PI / 720;
        DPoint3 center = getArcCenter(start, end, angle);
        // Distance from start to bulge is half the chord divided by the cosine of that quarter
        // angle.
        double length = .5 * start.distance(end) / Math.cos(radians);
        double toEnd = -radians + Math.atan2(end.y - start.y, end.x - start.x);
        return new DPoint3(start.x + length * Math.cos(toEnd),
                start.y + length * Math.sin(toEnd),
                center.z);
    }

    public boolean isEmpty() {
        // Fewer than two points cannot form a segment.
        return points.length < 2;
    }

    public boolean hasOutline() {
        // An outline is drawn when it has a line color, or whenever there is no filled face, so an
        // object is never invisible.
        return getLineColor() != null || !hasFace();
    }

    /**
     * Determines whether the poly-line is closed and has a background color.
     * 
     * @see #hasBackground()
     */
    public boolean hasFace() {
        return (flags & CLOSED_FLAG) != 0 && getBackground() != null;
    }

    public void removeChild(MObject o) {
        if (o instanceof MPoint) {
            for (int i = 0; i < points.length; i++) {
                if (points[i] == o) {
                    removePoint(i);
                    return;
                }
            }
        }
    }

    public void addAttributeKeys(Vector keys) {
        final String ownKeys = "thickness arcAngle " + //
                "headSkip headFlags headLength headWidth " + //
                "tailSkip tailFlags tailLength tailWidth";
        super.addAttributeKeys(keys);

        StringTokenizer sttok = new StringTokenizer(ownKeys);
        while (sttok.hasMoreElements()) {
            keys.addElement(sttok.nextElement());
        }
    }

    public String getAttribute(String key) {
        if (key.equals("thickness")) {
            return (flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(thickness) : null;
        }
        if (key.equals("arcAngle")) {
            return arcAngle != 0 ? String.valueOf(arcAngle) : null;
        }
        if (key.equals("headFlags")) {
            return getArrowPropAsString(arrowFlags, HEAD);
        }
        if (key.equals("headLength")) {
            return getArrowPropAsString(arrowLength, HEAD);
        }
        if (key.equals("headWidth")) {
            return getArrowPropAsString(arrowWidth, HEAD);
        }
        if (key.equals("headSkip")) {
            return getArrowPropAsString(endPointSkips, HEAD);
        }
        if (key.equals("tailFlags")) {
            return getArrowPropAsString(arrowFlags, TAIL);
        }
        if (key.equals("tailLength")) {
            return getArrowPropAsString(arrowLength, TAIL);
        }
        if (key.equals("tailWidth")) {
            return getArrowPropAsString(arrowWidth, TAIL);
        }
        if (key.equals("tailSkip")) {
            return getArrowPropAsString(endPointSkips, TAIL);
        }
        return super.getAttribute(key);
    }

    public void setAttribute(String key, String value) {
        if (key.equals("thickness")) {
            setThickness(Double.valueOf(value).doubleValue());
        } else if (key.equals("arcAngle")) {
            setArcAngle(Double.valueOf(value).doubleValue());
        } else if (key.equals("headFlags")) {
            setArrowFlags(HEAD, Integer.parseInt(value));
        } else if (key.equals("headLength")) {
            setArrowLength(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("headWidth")) {
            setArrowWidth(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("headSkip")) {
            setSkip(HEAD, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailFlags")) {
            setArrowFlags(TAIL, Integer.parseInt(value));
        } else if (key.equals("tailLength")) {
            setArrowLength(TAIL, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailWidth")) {
            setArrowWidth(TAIL, Double.valueOf(value).doubleValue());
        } else if (key.equals("tailSkip")) {
            setSkip(TAIL, Double.valueOf(value).doubleValue());
        } else {
            super.setAttribute(key, value);
        }
    }

    public boolean containsAtom(MolAtom atom) {
        for (int i = 0; i < points.length; i++) {
            if (points[i].containsAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom atOld, MolAtom atNew) {
        for (int i = 0; i < points.length; i++) {
            points[i].replaceAtom(atOld, atNew);
        }
    }

    public boolean checkValidity(MDocument mdocument, Vector vector) {
        boolean result = true;
        for (int i = 0; i < points.length; i++) {
            if (!points[i].checkValidity(mdocument, vector)) {
                result = false;
            }
        }
        return result;
    }

    public void finishCloning(MDocument original, MDocument clone) {
        for (int i = 0; i < points.length; i++) {
            points[i].finishCloning(original, clone);
        }
    }

    /**
     * Removes and destroys the point with the specified index.
     *
     * @param index index
     * @see java.util.Vector#remove
     */
    private void removePoint(int index) {
        MPoint[] np = new MPoint[points.length - 1];
        System.arraycopy(points, 0, np, 0, index);
        // Shifts the points after index down by one; the index must be within range.
        System.arraycopy(points, index + 1, np, index, np.length - index);
        points = np;
    }

    /**
     * Utility method copying array of double-valued properties which have two
     * values at the two ends of the line. If thhe param array is <tt>null</tt>,
     * then the result will be also null.
     */
    private static double[] copyArrowProp(double[] from) {
        if (from != null) {
            double[] ret = new double[2];
            ret[0] = from[0];
            ret[1] = from[1];
            return ret;
        }
        return null;
    }

    private static String getArrowPropAsString(Object prop, int ind) {
        if (prop == null) {
            return null;
        }
        if (prop instanceof double[]) {
            double[] d = (double[]) prop;
            // Zero values are reported as null, i.e. the attribute is absent.
            return d[ind] != 0 ? String.valueOf(d[ind]) : null;
        }
        if (prop instanceof int[]) {
            int[] f = (int[]) prop;
            return f[ind] != 0 ? String.valueOf(f[ind]) : null;
        }
        // Only double[] and int[] arrays are expected here.
        throw new RuntimeException("unhandled arrow property class " + prop.getClass());
    }

    /** reverse half-sided arrows in case of transforming arcAngle through zero */
    private int getMirroredArrowFlags(int i) {
        int f1 = arrowFlags[i];
        int f11 = f1 & ARROW_HALF_MASK;
        int f12 = f1 & ~ARROW_HALF_MASK;
        // Keeps the bits outside the half mask and swaps left with right.
        if (f11 == ARROW_HALF_LEFT) {
            // return -- reverse the half arrow
            return f12 | ARROW_HALF_RIGHT;
        }
        if (f11 == ARROW_HALF_RIGHT) {
            // return -- reverse the half arrow
            return f12 | ARROW_HALF_LEFT;
        }
        // full arrow or no arrow - nothing to do
        return f1;
    }

    /* serialization */

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Fields are transient and written by hand; readObject must read the same order.
        out.writeByte(1); // version 1 
        out.writeInt(points.length);
        for (int i = 0; i < points.length; i++) {
            out.writeObject(points[i]);
        }
        out.writeInt(flags);
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            out.writeDouble(thickness);
        }
        out.writeDouble(arcAngle); //version 1
        // Bit 0x1 marks stored skips, bit 0x2 marks stored arrows; absent parts are not written.
        int storeStrategy = 0;
        if (endPointSkips != null) {
            storeStrategy |= 0x1;
        }
        if (isArrow()) {
            storeStrategy |= 0x2;
        }
        out.writeInt(storeStrategy); // version 1
        if ((storeStrategy & 0x1) != 0) { // version 1
            out.writeDouble(endPointSkips[0]);
            out.writeDouble(endPointSkips[1]);
        }
        if ((storeStrategy & 0x2) != 0) { // version 1
            for (int i = 0; i < 2; i++) {
                out.writeInt(arrowFlags[i]);
                out.writeDouble(arrowLength[i]);
                out.writeDouble(arrowWidth[i]);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Streams of version 0 lack the arc angle, skips and arrows, which then stay at their
        // defaults.
        if (version > 1) {
            throw new IOException("Cannot deserialize line object with future version (" + version +
                    ")");
        }
        int size = in.readInt();
        points = new MPoint[size];
        for (int i = 0; i < points.length; i++) {
            points[i] = (MPoint) in.readObject();
        }
        flags = in.readInt();
        if ((flags & THICKNESS_SET_FLAG) != 0) {
            thickness = in.readDouble();
        }
        if (version > 0) {
            arcAngle = in.readDouble();
            int storeStrategy = in.readInt();
            if ((storeStrategy & 0x1) != 0) {
                // to be skipped from - by default 0 value is used
                endPointSkips = new double[2];
                endPointSkips[0] = in.readDouble();
                endPointSkips[1] = in.readDouble();
            }
            if ((storeStrategy & 0x2) != 0) {
                // to be set up as arrow - possibly not with default settings
                setArrow(true);
                for (int i = 0; i < 2; i++) {
                    arrowFlags[i] = in.readInt();
                    arrowLength[i] = in.readDouble();
                    arrowWidth[i] = in.readDouble();
                }
            }
        }
    }

}
