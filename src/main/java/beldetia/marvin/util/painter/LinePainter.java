package beldetia.marvin.util.painter;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.Shades;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 
 *         LinePainter class implements graphical painting details of lines    
 *
 */
public class LinePainter {

    /** Mask of the half arrowhead flags */
    public static final int ARROW_HALF_MASK = 6;

    /** Show left side arrowhead half */
    public static final int ARROW_HALF_LEFT = 2;

    /** Show right side arrowhead half */
    public static final int ARROW_HALF_RIGHT = 4;

    /**
     * True on the Netscape Java 1.1.5 VM of Mac OS, where shaded
     * 3D lines are not drawn
     */
    private static final boolean MACJAVA115;
    static {
        String javaver = System.getProperty("java.version");
        String vendor  = System.getProperty("java.vendor");
        String ostype  = System.getProperty("os.name");
        MACJAVA115 = vendor.equals("Netscape Communications Corporation") &&
            ostype.equals("Mac OS") && javaver.equals("1.1.5");
    }
    
    /** Plain reference to the instance of a MolPainterCommon */
    private MolPainterCommon common;
    
    /** Width of line */
    private double lineThickness;

    /**
     * Integer precision representation of line thickness, used as the
     * length unit of dashed lines
     */
    private int lineThicknessAsInt;

    /** End colors on 3D lines */
    private Color[] endColors = new Color[2];

    /**
     * Polygon vertices used by drawLine0 and drawArrow
     */
    private double[] linePolyX = new double[4];

    /**
     * Polygon vertices used by drawLine0 and drawArrow
     */
    private double[] linePolyY = new double[4];

    /**
     * Polygon vertices used by drawLine
     * if viaMan is true, these polygons are used to connect the elements
     * of the line array forming a contour that is filled
     */
    private double[] tmpPolyX = new double[1];

    /** Polygon vertices used by drawLine */
    private double[] tmpPolyY = new double[1];

    /**
     * Constructs a LinePainter instance.
     */
    public LinePainter(MolPainterCommon common, double lineThickness,
                       int lineThicknessAsInt) {
        this.common = common;
        this.lineThickness = lineThickness;
        this.lineThicknessAsInt = lineThicknessAsInt;
    }

    /**
     * Sets the drawing colors of line endings
     *
     * @param color1 color of the first half
     * @param color2 color of the second half
     */
    public void setEndColors(Color color1, Color color2) {
        endColors[0] = color1;
        endColors[1] = color2;
    }

    /**
     * Draws a line
     *
     *  @param g graphics context
     *  @param x1 x-coordinate of the start point
     *  @param y1 y-coordinate of the start point
     *  @param z1 z-coordinate of the start point
     *  @param x2 x-coordinate of the end point
     *  @param y2 y-coordinate of the end point
     *  @param z2 z-coordinate of the end point
     *  @param sh object that contains color information
     *  @param viaMan if true, the contour polygon of the line is filled too
     */
    public void drawLine(Graphics g,
                         double x1, double y1, double z1,
                         double x2, double y2, double z2,
                         Shades sh, boolean viaMan) {

        // A NaN end coordinate is replaced by the other end so the line degenerates rather than
        // producing NaN geometry; a NaN y1 is left as is.
        if (isNaN(y2)) {
            y2 = y1;
        }

        if (isNaN(x2) && !isNaN(x1)) {
            x2 = x1;
        } else if (isNaN(x1) && !isNaN(x2)) {
            x1 = x2;
        }

        double w = lineThickness;
        int rst = common.getRenderingStyle();
        // Shaded 3D strips are used only for lines at least 1.5 wide, rendering style above 1,
        // with shades available and not on that Mac VM; everything else falls back to a plain
        // stroked line.
        if (!(w < 1.5) && rst > 1 &&
                sh != null && !MACJAVA115) {

            double tmp;
            // Endpoints are ordered so the line runs from the nearer (smaller z) end, unless end
            // colors are set, where swapping would exchange the two halves' colors.
            if (z1 > z2 && endColors[0] == null) {
                tmp = x1; x1 = x2; x2 = tmp;
                tmp = y1; y1 = y2; y2 = tmp;
                tmp = z1; z1 = z2; z2 = tmp;
            }

            // with end colors set, only the first half of the line is shaded
            double xv = endColors[0] != null ? (x2 - x1) / 2.0 : x2 - x1;
            double yv = endColors[0] != null ? (y2 - y1) / 2.0 : y2 - y1;

            double r = Math.sqrt(xv * xv + yv * yv);
            // A zero-length projected line is skipped entirely, which also avoids division by zero
            // in lenxy below.
            if (r != 0) {
                // Number of strips across the width is the thickness rounded to nearest, at least
                // one; e.g. w=3.4 gives n=3.
                int n = (int) (w + 0.5);
                if (n == 0) {
                    n = 1;
                }

                double zd = z2 - z1;
                double len = Math.sqrt(r * r + zd * zd);
                double ux = xv / len;
                double uy = yv / len;
                double uz = zd / len;
                double lenxy = Math.sqrt(ux * ux + uy * uy);
                // unit offset perpendicular to the line in the screen plane
                double ox = uy / lenxy;
                double oy = -ux / lenxy;
                // offset caused by the depth of the line
                double ax = uz * ux / lenxy;
                double ay = uz * uy / lenxy;

                double col;

                Color oldColor = g.getColor();
                // The contour buffer only grows; 2n slots are needed because drawLine0 writes
                // indices id and n+id.
                if (viaMan && tmpPolyX.length < 2 * n) {
                    tmpPolyX = new double[2 * n];
                    tmpPolyY = new double[2 * n];
                }
                // draw lines not in the middle
                for (int i = 1; i < n - 1; i++) {
                    if (i == n / 2) {
                        continue;
                    }
                    drawLine0(i, n, x1, y1, xv, yv, uz,
                              ox, oy, ax, ay, sh, g,
                              false, viaMan);
                }
                // draw middle line
                if (n > 2) {
                    drawLine0(n / 2, n, x1, y1, xv, yv, uz,
                              ox, oy, ax, ay, sh, g,
                              false, viaMan);
                }
                // draw the edge strips last, with antialiased outline
                drawLine0(0, n, x1, y1, xv, yv, uz,
                          ox, oy, ax, ay, sh, g,
                          true, viaMan);
                if (n > 1) {
                    drawLine0(n - 1, n, x1, y1, xv, yv, uz,
                              ox, oy, ax, ay, sh, g,
                              true, viaMan);
                }

                if (viaMan) {
                    col = uz;
                    // Contour fill shade depends only on depth direction uz, mapped into 0.2..1
                    // and clamped at zero.
                    col = 0.2 + 0.8 * col;
                    if (col < 0.0) {
                        col = 0.0;
                    }
                    g.setColor(sh.getColor(col));
                    GraphicsUtil.fillPolygon(g, tmpPolyX, tmpPolyY, 2 * n);
                }
                g.setColor(oldColor);
            }

        } else {
            // Plain path: the previous stroke is restored afterwards so the caller's Graphics
            // state is unchanged.
            Object oldStroke = GraphicsUtil.setStroke(g, w);

            if (endColors[0] == null) {
                GraphicsUtil.drawLine(g, x1, y1, x2, y2);
            } else {
                double xc = (x1 + x2) / 2.0;
                double yc = (y1 + y2) / 2.0;

                g.setColor(endColors[0]);
                GraphicsUtil.drawLine(g, x1, y1, xc, yc);
                g.setColor(endColors[1]);
                // The second half ends at 2*c - p1, which equals p2; the endpoint is recomputed
                // from the midpoint.
                GraphicsUtil.drawLine(g, xc, yc,
                                      2 * xc - x1, 2 * yc - y1);
            }
            GraphicsUtil.setStroke(g, oldStroke);
        }
    }


    /**
     *    Draws two or three parallel lines
     *
     *    @param g graphics context
     *    @param w the distance between two parallel lines
     *    @param width the stroke width of the lines
     *    @param nlines number of parallel lines
     */
    public void draw2or3Line(Graphics g, double x1, double y1, double x2, double y2,
                             double w, double width, int nlines) {
        double x, y, dx, dy, len;

        dx = x2 - x1;
        dy = y2 - y1;
        // Zero length makes dx and dy NaN; callers must pass distinct endpoints.
        len = Math.sqrt(dx * dx + dy * dy);
        dx /= len;
        dy /= len;
        // For two lines each sits w/2 from the axis, so their spacing is w; for three lines the
        // outer ones sit w from the centre line.
        if (nlines == 2) {
            w /= 2.;
        }
        // (x, y) is the perpendicular offset; the second line is mirrored through the start point,
        // x1 + (x1 - dx).
        x = w * dy;
        y = -w * dx;

        dx = x1 + x;
        dy = y1 + y;

        x = x2 - x1;
        y = y2 - y1;

        if (nlines == 3) {
            draw3Lines(g, x1, y1, x2, y2,
                       dx, dy, dx + x, dy + y,
                       x1 + (x1 - dx), y1 + (y1 - dy),
                       x1 + (x1 - dx) + x, y1 + (y1 - dy) + y,
                       width);
        } else {
            draw2Lines(g, dx, dy, dx + x, dy + y,
                       x1 + (x1 - dx), y1 + (y1 - dy),
                       x1 + (x1 - dx) + x, y1 + (y1 - dy) + y,
                       width);
        }
    }


    /**
     * Draws two parallel lines (two sides of a bond).
     *
     * @param x1 x-coordinate of the first point of the first line
     * @param y1 y-coordinate of the first point of the first line
     * @param x2 x-coordinate of the second point of the first line
     * @param y2 y-coordinate of the second point of the first line
     * @param x3 x-coordinate of the first point of the second line
     * @param y3 y-coordinate of the first point of the second line
     * @param x4 x-coordinate of the second point of the second line
     * @param y4 y-coordinate of the second point of the second line
     * @param w stroke width
     */
    public void draw2Lines(Graphics g, double x1, double y1, double x2, double y2,
                              double x3, double y3, double x4, double y4, double w) {

        Object oldStroke = GraphicsUtil.setStroke(g, w);
        if (endColors[0] == null) {
            GraphicsUtil.drawParallelLines(g,
                                           x1, y1, x2, y2,
                                           x3, y3, x4, y4);
        } else {
            double xc = (x1 + x2) / 2.0;
            double yc = (y1 + y2) / 2.0;
            double xc2 = (x3 + x4) / 2.0;
            double yc2 = (y3 + y4) / 2.0;

            g.setColor(endColors[0]);
            GraphicsUtil.drawParallelLines(g,
                                           x1, y1, xc, yc,
                                           x3, y3, xc2, yc2);
            g.setColor(endColors[1]);
            GraphicsUtil.drawParallelLines(g,
                                           xc, yc, x2, y2,
                                           xc2, yc2, x4, y4);
        }

        GraphicsUtil.setStroke(g, oldStroke);
    }


    /**
     * Draws three parallel lines
     *
     * @param x1 x-coordinate of the first point of the first line
     * @param y1 y-coordinate of the first point of the first line
     * @param x2 x-coordinate of the second point of the first line
     * @param y2 y-coordinate of the second point of the first line
     * @param x3 x-coordinate of the first point of the second line
     * @param y3 y-coordinate of the first point of the second line
     * @param x4 x-coordinate of the second point of the second line
     * @param y4 y-coordinate of the second point of the second line
     * @param x5 x-coordinate of the first point of the third line
     * @param y5 y-coordinate of the first point of the third line
     * @param x6 x-coordinate of the second point of the third line
     * @param y6 y-coordinate of the second point of the third line
     * @param w stroke width
     */
    private void draw3Lines(Graphics g,
                             double x1, double y1, double x2, double y2,
                             double x3, double y3, double x4, double y4,
                             double x5, double y5, double x6, double y6, double w) {

        Object oldStroke = GraphicsUtil.setStroke(g, w);        

        if (endColors[0] == null) {
            GraphicsUtil.drawParallelLines(g,
                                           x1, y1, x2, y2,
                                           x3, y3, x4, y4,
                                           x5, y5, x6, y6);

        } else {
            double xc = (x1 + x2) / 2.0;
            double yc = (y1 + y2) / 2.0;
            double xc2 = (x3 + x4) / 2.0;
            double yc2 = (y3 + y4) / 2.0;
            double xc3 = (x5 + x6) / 2.0;
            double yc3 = (y5 + y6) / 2.0;

            g.setColor(endColors[0]);
            GraphicsUtil.drawParallelLines(g,
                                           x1, y1, xc, yc,
                                           x3, y3, xc2, yc2,
                                           x5, y5, xc3, yc3);
            g.setColor(endColors[1]);
            GraphicsUtil.drawParallelLines(g,
                                           xc, yc, x2, y2,
                                           xc2, yc2, x4, y4,
                                           xc3, yc3, x6, y6);
        }

        GraphicsUtil.setStroke(g, oldStroke);
    }


    /**
     * Draws a dashed line.
     * The start and length parameters describe the dash period and
     * the dash length in units of the line width.
     *
     * @param x1 x-coordinate of the start point
     * @param y1 y-coordinate of the start point
     * @param z1 z-coordinate of the start point
     * @param x2 x-coordinate of the end point
     * @param y2 y-coordinate of the end point
     * @param z2 z-coordinate of the end point
     * @param start distance between dash starts, relative to line width
     * @param length dash length, relative to line width;
     *        Integer.MAX_VALUE draws a solid line
     * @param g graphics context
     * @param sh object that contains color information
     */
    public void dashedLine(double x1, double y1, double z1,
                           double x2, double y2, double z2,
                           int start, int length,
                           Graphics g, Shades sh) {

        double len, xv, yv, zv, vx, vy, vz, ex, ey, ez, rest;
        int n;
        double tmp;

        // Dashes are laid out from the nearer end so the pattern and shading order do not depend
        // on argument order.
        if (z1 > z2) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = z1;
            z1 = z2;
            z2 = tmp;
        }

        if (length == Integer.MAX_VALUE) {
            drawLine(g, x1, y1, z1, x2, y2, z2, sh, true);
            return;
        }

        // Period and dash length are converted to pixels; e.g. thickness 2, start 3, length 1
        // gives a 6 px period and 2*(1+1)-1 = 3 px dashes.
        start *= lineThicknessAsInt; // start length in pixels
        length = lineThicknessAsInt * (length + 1) - 1; // end length in pixels

        xv = x2 - x1;
        yv = y2 - y1;
        zv = z2 - z1;
        len = xv * xv + yv * yv;
        // Only the projected length is tested; a line pointing purely into the screen draws
        // nothing.
        if (len == 0.0) {
            return;
        }
        len = Math.sqrt(len + zv * zv);
        xv /= len;
        yv /= len;
        zv /= len;
        vx = start * xv;
        vy = start * yv;
        vz = start * zv;
        ex = length * xv;
        ey = length * yv;
        ez = length * zv;
        // n whole periods fit in len; a start of zero here would divide by zero.
        n = (int) (len / start);
        rest = len - n * start;

        for (int i = 0; i < n; i++) {
            double px = x1 + vx * i;
            double py = y1 + vy * i;
            double pz = z1 + vz * i;
            drawLine(g, px, py, pz, px + ex, py + ey, pz + ez, sh, true);
        }
        // the last dash is shortened to the remaining length
        double px = x1 + vx * n;
        double py = y1 + vy * n;
        double pz = z1 + vz * n;
        // The trailing dash is drawn full length if the remainder allows, otherwise cut to rest in
        // x and y; its z end still uses the full-length ez.
        if (rest >= length) {
            drawLine(g, px, py, pz, px + ex, py + ey, pz + ez, sh, true);
        } else {
            drawLine(g, px, py, pz, px + rest * xv, py + rest * yv, pz + ez, sh, true);
        }
    }

    /**
     *  @param graph graphics context
     *  @param src the start point of the arrow
     *  @param dst the end point of the arrow
     *  @param viaMan if true, the contour polygons of the lines are filled too
     *  @param type 0 = single headed,
     *        1 = headed at both ends,
     *        2, 3 = two parallel lines with half heads
     */
    public void drawArrow(Graphics graph, DPoint3 src, DPoint3 dst, boolean viaMan, int type) {
        double x, y, z, len, r;
        x = dst.x - src.x;
        y = dst.y - src.y;
        z = dst.z - src.z;
        len = Math.sqrt(x * x + y * y + z * z);
        // r is the line thickness per unit of arrow length, so head sizes scale with the
        // thickness; computed before the zero check, it is only used when len is nonzero.
        r = lineThickness / len;
        if (len == 0) {
            return;
        }
        common.setAntialiasing(graph, true);
        Shades sh = common.getShades((MolAtom) null, null);

        switch (type) {
            case 0:
            case 1: {
                double width = 2. / 9.;
                // Head length is nine thicknesses; the shaft stops at the head base so it does not
                // poke through the tip.
                double headLen = 9. * r;
                DPoint3 head = new DPoint3(dst.x - x * headLen, dst.y - y * headLen, dst.z - z * headLen);
                DPoint3 tail = src;
                if (type == 1) { // head at the start point too
                    tail = new DPoint3(src.x + x * headLen, src.y + y * headLen, src.z + z * headLen);
                }
                drawLine(graph, tail.x, tail.y, tail.z,
                         head.x, head.y, head.z,
                         sh, viaMan);

                drawArrowHead(graph, head, dst, width,
                              linePolyX, linePolyY, 0);

                if (type == 1) {
                    drawArrowHead(graph, tail, src, width,
                                  linePolyX, linePolyY, 0);
                }
                break;
            }

            case 2:
            case 3: {
                // Types 2 and 3: two shafts offset by h on each side. Type 2 points both half
                // heads at dst; type 3 puts one barb at the dst end of one shaft and the other
                // barb at the src end of the second shaft.
                double h = 1.6 * r; // half distance of the two lines
                double halfWidth = 8. * r;
                double headLen = 12. * r;
                // d shortens the shafts in type 2 so they end where the half-head barb reaches the
                // offset line.
                double d = 2. * h * headLen / halfWidth;
                DPoint3 a1 = new DPoint3(src.x + y * h, src.y - x * h, src.z);
                DPoint3 a2 = new DPoint3(dst.x + y * h, dst.y - x * h, dst.z);
                DPoint3 b1 = (type == 2) ? dst : a2;
                DPoint3 b2 = new DPoint3(b1.x - x * headLen + y * halfWidth,
                                         b1.y - y * headLen - x * halfWidth,
                                         b1.z - z * headLen);
                DPoint3 c1 = a1;
                DPoint3 c2 = (type == 2) ?
                    new DPoint3(a2.x - x * d, a2.y - y * d, a2.z - z * d) : a2;
                drawLine(graph, c1.x, c1.y, c1.z, c2.x, c2.y, c2.z, sh, viaMan);
                drawLine(graph, b2.x, b2.y, b2.z, b1.x, b1.y, b1.z, sh, viaMan);

                a1 = new DPoint3(src.x - y * h, src.y + x * h, src.z);
                a2 = new DPoint3(dst.x - y * h, dst.y + x * h, dst.z);
                b1 = (type == 2) ? dst : a1;
                b2 = (type == 2) ?
                    new DPoint3(b1.x - x * headLen - y * halfWidth,
                                b1.y - y * headLen + x * halfWidth,
                                b1.z - z * headLen) :
                    new DPoint3(b1.x + x * headLen - y * halfWidth,
                                b1.y + y * headLen + x * halfWidth,
                                b1.z + z * headLen);
                c1 = a1;
                c2 = (type == 2) ?
                    new DPoint3(a2.x - x * d, a2.y - y * d, a2.z - z * d) : a2;
                drawLine(graph, c1.x, c1.y, c1.z, c2.x, c2.y, c2.z, sh, viaMan);
                drawLine(graph, b2.x, b2.y, b2.z, b1.x, b1.y, b1.z, sh, viaMan);
                break;
            }
            default:
                // NO ARROW
                break;
        }
        // Antialiasing is switched off on exit regardless of its earlier state.
        common.setAntialiasing(graph, false);
    }

    /**
     * Draws an arrowhead with its base at p1 and its tip at p2.
     *
     * @param g graphics context
     * @param p1 base point of the head
     * @param p2 tip of the head
     * @param width half width of the head relative to its length
     * @param lpx x-coordinate buffer of at least 4 elements
     * @param lpy y-coordinate buffer of at least 4 elements
     * @param flags ARROW_HALF_LEFT or ARROW_HALF_RIGHT to draw only one half
     */
    public static void drawArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double width, double[] lpx, double[] lpy, int flags) {
        double x, y, z, r, lx, ly, rx, ry;
        x = p2.x - p1.x;
        y = p2.y - p1.y;
        z = p2.z - p1.z;
        r = Math.sqrt(x * x + y * y);
        if (r != 0) {
            // The head width is widened by the 3D/2D length ratio so a head foreshortened by depth
            // keeps its screen width.
            width *= Math.sqrt(x * x + y * y + z * z) / r;
        }
        lx = p1.x - y * width;
        ly = p1.y + x * width;
        rx = p1.x + y * width;
        ry = p1.y - x * width;
        // With half 0 both barbs are drawn; a flag replaces the other side's barb point with the
        // base point, leaving a half head.
        int half = flags & ARROW_HALF_MASK;
        // Slot 3 repeats the tip so drawPolygon with 4 points closes the outline; the fill uses
        // only the first 3.
        lpx[3] = lpx[0] = p2.x;
        lpy[3] = lpy[0] = p2.y;
        if (half != ARROW_HALF_LEFT && half != 0) {
            lpx[1] = p1.x;
            lpy[1] = p1.y;
        } else {
            lpx[1] = rx;
            lpy[1] = ry;
        }
        if (half != ARROW_HALF_RIGHT && half != 0) {
            lpx[2] = p1.x;
            lpy[2] = p1.y;
        } else {
            lpx[2] = lx;
            lpy[2] = ly;
        }
        GraphicsUtil.fillPolygon(g, lpx, lpy, 3);
        GraphicsUtil.drawPolygon(g, lpx, lpy, 4);
    }


    /**
    *    Draws a line from polygons. Creates the 4 points of the polygon
    *    from its id number
    *    @param id id number of the polygon
    *    @param n number of polygons across the line width
    *    @param antialias true to draw the outline antialiased
    *    @param viaMan true to store the contour points in tmpPolyX/tmpPolyY
    */
    private void drawLine0(int id, int n,
                            double x, double y, //startpoint of line
                            double xv, double yv, double zv, //directional coordinates of the line
                            double ox, double oy, //offset across the line width
                            double ax, double ay, //offset caused by the depth of the line
                            Shades sh, Graphics g,
                            boolean antialias, boolean viaMan) {
        double col;
        // Position of strip id across the width, centred on zero; e.g. n=4 gives r = -1.5, -0.5,
        // 0.5, 1.5, so strip edges r1 and r2 run from -2 to 2, i.e. -n/2 to n/2.
        double r = (double) (id) + 0.5 - 0.5 * n;
        double r1, r2, sq1, sq2;
        r1 = r - 0.5;
        r2 = r + 0.5;

        // sq1 and sq2 are the half-chord heights of a circle of radius n/2 at the strip edges, so
        // the strips trace a round tube; negative values from rounding are clamped to zero before
        // sqrt.
        sq1 = 0.25 * n * n - r1 * r1;
        sq2 = 0.25 * n * n - r2 * r2;
        sq1 = sq1 > 0.0 ? Math.sqrt(sq1) : 0.0;
        sq2 = sq2 > 0.0 ? Math.sqrt(sq2) : 0.0;

        double x1 = x - r1 * ox - sq1 * ax;
        double y1 = y - r1 * oy - sq1 * ay;
        double x2 = x - r2 * ox - sq2 * ax;
        double y2 = y - r2 * oy - sq2 * ay;

        // Brightness falls off toward the edges (col is 1 in the middle, 0 at r = n/2) and as the
        // line points more into depth; e.g. n=4, r=1.5, zv=0 gives 0.2 + 0.8*sqrt(1-0.5625), about
        // 0.73. Clamped so getColor never gets a negative shade.
        col = 2.0 * r / n;
        col = 0.2 + 0.8 * Math.sqrt(1.0 - col * col) * (1.0 - zv * zv);
        if (col < 0.0) {
            col = 0.0;
        }
        g.setColor(sh.getColor(col));

        double[] linePolyX = this.linePolyX;
        double[] linePolyY = this.linePolyY;
        linePolyX[0] = x1;
        linePolyY[0] = y1;
        linePolyX[1] = x1 + xv;
        linePolyY[1] = y1 + yv;
        linePolyX[2] = x2 + xv;
        linePolyY[2] = y2 + yv;
        linePolyX[3] = x2;
        linePolyY[3] = y2;
        // The fill is always drawn without antialiasing so adjacent strips meet without seams;
        // only the outline of the edge strips is antialiased.
        common.setAntialiasing(g, false);
        GraphicsUtil.fillPolygon(g, linePolyX, linePolyY, 4);
        if (antialias) {
            common.setAntialiasing(g, antialias);
        }
        GraphicsUtil.drawPolygon(g, linePolyX, linePolyY, 4);
        // Slot id holds the far-end point of this strip and slot n+id the point mirrored through
        // the start; together the 2n points form the contour filled by drawLine, so the buffer
        // must hold at least 2n entries.
        if (viaMan) {
            tmpPolyX[id] = linePolyX[1];
            tmpPolyY[id] = linePolyY[1];
            tmpPolyX[n + id] = x + xv + (x - x1);
            tmpPolyY[n + id] = y + yv + (y - y1);
        }
    }

    /**
    * Tells whether or not this <code>double</code> value is not a number.
    * @param dbl value to be tested
    * @return <code>true</code> if and only if the value represented by this instance
    * doesn't represent a number; <code>false</code> otherwise.
    */
    private static boolean isNaN(double dbl) {
        // NaN is the only double not equal to itself.
        return !(dbl == dbl);
    }
}
