/*
 * Routes string-keyed drawing requests to Java2D operations: callback unpacks an Object array,
 * casts its slots, and either calls a private helper or calls a Graphics2D method directly. Each
 * line, polygon and ellipse helper brackets its Graphics2D drawing with beginPureStrokeControl and
 * endPureStrokeControl, so the stroke-control hint is pure during the draw and reset afterwards.
 * When the target is a plain Graphics, the helpers fall back to integer-rounded AWT calls, mostly
 * through drawLines1. The setStroke and setAffineTransform keys return the state they replaced so
 * the caller can put it back, and createCursor returns the cursor it built; keys that match
 * nothing do nothing and return null.
 */
package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.net.URL;

public class U12 implements CallbackIface {

    /**
     * Dispatches on exact key equality. Params is usually an Object array whose slot order depends
     * on the key, and a non-null result comes only from setStroke, setAffineTransform or
     * createCursor.
     */
    public Object callback(String key, Object params) {

        if (key.equals("drawLineDouble")) {

            Object args[] = (Object[]) params;
            Graphics g = (Graphics) args[0];
            double[] points = (double[]) args[1];
            drawLineDouble(g, points);
        } else if (key.equals("setStroke")) {

            Object args[] = (Object[]) params;
            Stroke s;

            // A Double in slot 1 means a new BasicStroke is built from that width, the Integer cap
            // style in slot 2 and miter joins. Anything else in slot 1 is taken as a ready-made
            // Stroke.
            if (args[1] != null && args[1] instanceof Double) {
                double w = ((Double) args[1]).doubleValue();
                int capstyle = ((Integer) args[2]).intValue();
                s = new BasicStroke((float) w, capstyle, BasicStroke.JOIN_MITER);

            } else {
                s = (Stroke) args[1];
            }

            Graphics2D g2 = null;

            // Slot 0 must be a Graphics2D here, or the cast fails.
            g2 = (Graphics2D) args[0];
            Stroke old = g2.getStroke();

            g2.setStroke(s);

            // The previous stroke is returned so the caller can pass it back through setStroke to
            // restore it.
            return old;
        } else if (key.equals("draw2ParallelLines")) {

            Object args[] = (Object[]) params;
            Graphics g = (Graphics) args[0];
            double[] points = (double[]) args[1];
            draw2ParallelLines(g, points);
        } else if (key.equals("draw3ParallelLines")) {

            Object args[] = (Object[]) params;
            Graphics g = (Graphics) args[0];
            double[] points = (double[]) args[1];
            draw3ParallelLines(g, points);
        } else if (key.equals("drawEllipseDouble")) {

            Object args[] = (Object[]) params;

            Graphics g = (Graphics) args[0];
            double[] points = (double[]) args[1];

            drawEllipseDouble(g, points);
        } else if (key.equals("drawString")) {

            Object args[] = (Object[]) params;

            // Unlike most keys, drawString takes the text in slot 0 and the graphics in slot 1.
            // The position is the first two values of the double array in slot 2, narrowed to
            // float.
            String s = (String) args[0];
            if (args[1] instanceof Graphics2D) {

                Graphics2D g2d = (Graphics2D) args[1];
                double[] xy = (double[]) args[2];
                g2d.drawString(s, (float) xy[0], (float) xy[1]);
            } else {
                throw new IllegalArgumentException(args[1].getClass().getName()
                        + " is not a Graphics2D,"
                        + " drawString(s, float, float) cannot be used");
            }

        } else if (key.equals("drawPolygon")) {

            Object args[] = (Object[]) params;
            Graphics g = (Graphics) args[0];
            double[] xpoints = (double[]) args[1];
            double[] ypoints = (double[]) args[2];
            int lens[] = (int[]) args[3];

            // Only the first entry of the int array in slot 3 is used, as the number of points to
            // join.
            drawPolygon(g, xpoints, ypoints, lens[0]);

        } else if (key.equals("fillPolygon")) {

            Object args[] = (Object[]) params;
            Graphics g = (Graphics) args[0];
            double[] xpoints = (double[]) args[1];
            double[] ypoints = (double[]) args[2];
            int lens[] = (int[]) args[3];

            fillPolygon(g, xpoints, ypoints, lens[0]);


        } else if (key.equals("setTransform")) {
            // Here the transform comes in slot 0 and the graphics in slot 1. It replaces the
            // current transform outright, and nothing is returned.
            Object args[] = (Object[]) params;
            if (args[1] instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) args[1];
                g2.setTransform((AffineTransform) args[0]);
            } else {
                throw new IllegalArgumentException(args[1].getClass().getName()
                        + " is not a Graphics2D,"
                        + " affine transforms are not supported");
            }

        } else if (key.equals("setAffineTransform")) {
            Object args[] = (Object[]) params;
            double[] t = (double[]) args[0];
            if (args[1] instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) args[1];
                double m00 = t[0];
                double m10 = t[1];
                double m01 = t[2];
                double m11 = t[3];
                double m02 = t[4];
                double m12 = t[5];
                // The first two values of t are a point that the new transform leaves fixed, and
                // the next four are its linear part; the translation is computed so that point
                // maps to itself. For t = {10, 20, 2, 0, 0, 2}, which scales by 2 about (10, 20),
                // the translation is (10 - 20, 20 - 40) = (-10, -20), and (10, 20) maps to (20 -
                // 10, 40 - 20) = (10, 20).
                AffineTransform m = new AffineTransform(m01, m11, m02, m12,
                        (m00 - m01 * m00 - m02 * m10),
                        (m10 - m11 * m00 - m12 * m10));

                AffineTransform old = g2.getTransform();
                // Pre-concatenating the old transform sends points through the new transform first
                // and then through the one already in place, so the change nests inside any
                // existing scaling or translation. The old transform is returned so the caller can
                // restore it through setTransform.
                m.preConcatenate(old);
                g2.setTransform(m);
                return old;
            } else {
                throw new IllegalArgumentException(args[1].getClass().getName()
                        + " is not a Graphics2D,"
                        + " affine transforms are not supported");
            }

        } else if (key.equals("antialias")) {

            // Slot 0 holds the Boolean flag and slot 1 the graphics. The type check runs before
            // the flag is read.
            Object args[] = (Object[]) params;
            if (!(args[1] instanceof Graphics2D)) {
                throw new IllegalArgumentException(args[1].getClass().getName()
                        + " is not a Graphics2D, antialiasing is not supported");

            }

            // One flag switches both shape antialiasing and text antialiasing on or off together.
            boolean enable = ((Boolean) args[0]).booleanValue();


            Graphics2D g2;

            g2 = (Graphics2D) args[1];
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    enable ? RenderingHints.VALUE_ANTIALIAS_ON
                    : RenderingHints.VALUE_ANTIALIAS_OFF);

            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                    : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        } else if (key.equals("unminimizeFrame")) {

            ((Frame) params).setState(Frame.NORMAL);

        } else if (key.equals("createCursor")) {
            Object args[] = (Object[]) params;
            URL cursor_url = (URL) args[0];
            Component c = (Component) args[1];

            Toolkit toolkit = c.getToolkit();

            Image buttonImage = toolkit.getImage(cursor_url);
            MediaTracker tracker = new MediaTracker(c);

            tracker.addImage(buttonImage, 0);
            java.awt.Cursor mycursor = null;
            try {
                // waitForAll blocks until the image has loaded, so its size is known when the
                // hotspot is placed at its centre, for example (16, 16) for a 32 by 32 image. Any
                // exception, including an interrupt while waiting, is printed and yields null.
                tracker.waitForAll();

                mycursor = toolkit.createCustomCursor(buttonImage,
                        new Point(buttonImage.getWidth(null) / 2,
                        buttonImage.getHeight(null) / 2),
                        "custom");
                return mycursor;
            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }

        }

        // Drawing keys and unknown keys all end here with null.
        return null;

    }


    /**
     * Fills a Polygon. To ensure the polygon gets closed properly, the
     * last coordinate pair mapped to pixels must be equal to the
     * first. The polygon points must be in pixels.
     *
     */
    private static void fillPolygon(Graphics g,
            double[] xpoints, double[] ypoints, int len) {

        // With Graphics2D the points are joined into a path and filled. Filling closes the path
        // implicitly.
        if (g instanceof Graphics2D) {
            Graphics2D g2D = (Graphics2D) g;
            Object ssc = U12.beginPureStrokeControl(g2D);

            GeneralPath p = new GeneralPath();
            p.moveTo((float) xpoints[0], (float) ypoints[0]);
            for (int i = 1; i < len; i++) {
                p.lineTo((float) xpoints[i], (float) ypoints[i]);
            }
            g2D.fill(p);

            U12.endPureStrokeControl(g2D, ssc);
        } else {
            // The plain Graphics branch rounds the first four coordinate pairs to ints and draws
            // the outline before filling it. Failures are printed rather than thrown.
            int[] x = new int[4];
            int[] y = new int[4];
            for (int i = 0; i < 4; i++) {
                x[i] = (int) Math.round(xpoints[i]);
                y[i] = (int) Math.round(ypoints[i]);
            }
            try {
                g.drawPolygon(x, y, len);
                g.fillPolygon(x, y, len);
            } catch (Throwable th) {
                System.err.println("Graphics.fillPolygon bug  "
                        + th.getMessage());
            }
        }
    }

    /**
     * Draws a Polygon. To ensure the polygon gets closed properly, the
     * last coordinate pair mapped to pixels must be equal to the
     * first. The polygon points must be in pixels.
     *
     */
    private static void drawPolygon(Graphics g,
            double[] xpoints, double[] ypoints, int len) {

        // Unlike filling, draw does not close the path, so the closing edge appears only if the
        // last point repeats the first.
        if (g instanceof Graphics2D) {
            Graphics2D g2D = (Graphics2D) g;
            Object ssc = U12.beginPureStrokeControl(g2D);

            GeneralPath p = new GeneralPath();
            p.moveTo((float) xpoints[0], (float) ypoints[0]);
            for (int i = 1; i < len; i++) {
                p.lineTo((float) xpoints[i], (float) ypoints[i]);
            }


            g2D.draw(p);

            U12.endPureStrokeControl(g2D, ssc);
        } else {
            // Uses the same rounding to four integer pairs as fillPolygon, with errors printed
            // instead of thrown.
            int[] x = new int[4];
            int[] y = new int[4];
            for (int i = 0; i < 4; i++) {
                x[i] = (int) Math.round(xpoints[i]);
                y[i] = (int) Math.round(ypoints[i]);
            }
            try {
                g.drawPolygon(x, y, len);
            } catch (Throwable th) {
                System.err.println("Graphics.drawPolygon bug  "
                        + th.getMessage());
            }
        }
    }

    /**
     * Draws a fast line and recovers the previous Stroke.
     */
    private static void drawLineDouble(Graphics g, double[] d) {
        // The antialiasing hint is read before stroke control changes, because only the
        // antialiasing-off case triggers the widened stroke below.
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            Object antialiasValue =
                    g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

            Object ssc = U12.beginPureStrokeControl(g2);

            // A line counts as thin when both of its ends land on the same pixel, either by
            // truncation or by rounding. For (3.2, 5.7) to (3.6, 5.9), truncation gives (3, 5) for
            // both ends.
            boolean isThin = ((int) d[0] == (int) d[2] && (int) d[1] == (int) d[3])
                    || (Math.round(d[0]) == Math.round(d[2])
                    && Math.round(d[1]) == Math.round(d[3]));

            Stroke old_stk = g2.getStroke();
            Stroke stk = old_stk;

            // With antialiasing off, a line whose ends fall on the same pixel
            // gets a stroke slightly wider than 1.0 while it is drawn.
            if (antialiasValue == RenderingHints.VALUE_ANTIALIAS_OFF
                    && isThin && stk != null && stk instanceof BasicStroke) {

                BasicStroke bstk = (BasicStroke) stk;
                if (bstk.getLineWidth() <= 1.f) {
                    int ec = bstk.getEndCap();
                    int lj = bstk.getLineJoin();
                    float ml = bstk.getMiterLimit();
                    float[] dash = bstk.getDashArray();
                    float dp = bstk.getDashPhase();
                    stk = new BasicStroke(1.000001f, ec, lj, ml, dash, dp);
                    g2.setStroke(stk);
                }
            }

            Line2D l = new Line2D.Double(d[0], d[1], d[2], d[3]);
            g2.draw(l);

            // This is a reference comparison: the original stroke is put back only when it was
            // swapped for the widened one.
            if (stk != old_stk) {
                g2.setStroke(old_stk);
            }

            U12.endPureStrokeControl(g2, ssc);
        } else {
            // A plain Graphics draws the four values as one rounded integer line.
            drawLines1(g, d);
        }
    }

    /**
     * Expects eight values, forming two lines of x1, y1, x2, y2 each. The plain Graphics fallback
     * draws every group of four values in the array.
     */
    private static void draw2ParallelLines(Graphics g, double[] points) {
        if (g instanceof Graphics2D) {
            draw2ParallelLines((Graphics2D) g, points[0], points[1], points[2],
                    points[3], points[4], points[5], points[6], points[7]);
        } else {
            drawLines1(g, points);
        }

    }

    private static void draw2ParallelLines(Graphics2D g,
            double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        Object ssc = U12.beginPureStrokeControl(g);
        g.draw(new Line2D.Double(x1, y1, x2, y2));
        g.draw(new Line2D.Double(x3, y3, x4, y4));

        U12.endPureStrokeControl(g, ssc);
    }

    /**
     * Expects twelve values, describing three lines in the same four-value groups.
     */
    private static void draw3ParallelLines(Graphics g, double[] points) {
        if (g instanceof Graphics2D) {
            draw3ParallelLines((Graphics2D) g, points[0], points[1], points[2],
                    points[3], points[4], points[5], points[6], points[7], points[8],
                    points[9], points[10], points[11]);
        } else {
            drawLines1(g, points);
        }

    }

    private static void draw3ParallelLines(Graphics2D g, double x1, double y1,
            double x2, double y2, double x3, double y3, double x4, double y4,
            double x5, double y5, double x6, double y6) {
        Object ssc = U12.beginPureStrokeControl(g);

        g.draw(new Line2D.Double(x1, y1, x2, y2));
        g.draw(new Line2D.Double(x3, y3, x4, y4));
        g.draw(new Line2D.Double(x5, y5, x6, y6));

        U12.endPureStrokeControl(g, ssc);
    }

    /**
     * The values are centre x, centre y, half-width and half-height. The Graphics2D branch builds
     * the bounding box from both half-sizes.
     */
    private static void drawEllipseDouble(Graphics g, double[] params) {

        double m_x1 = params[0];
        double m_y1 = params[1];
        double diam = params[2];
        double r = params[3];

        if (g instanceof Graphics2D) {
            Graphics2D g2D = (Graphics2D) g;
            Object ssc = U12.beginPureStrokeControl(g2D);

            g2D.draw(new Ellipse2D.Double(m_x1 - diam, m_y1 - r,
                    2.0 * diam, 2.0 * r));

            U12.endPureStrokeControl(g2D, ssc);
        } else {
            // The plain Graphics branch uses the third value for both axes and takes the width and
            // height from rounded edges. A centre of (10.4, 10.4) with 2.5 spans 8 to 13, giving 5
            // pixels.
            int x1 = (int) Math.round(m_x1 - diam);
            int y1 = (int) Math.round(m_y1 - diam);
            int width = (int) Math.round(m_x1 + diam) - x1;
            int height = (int) Math.round(m_y1 + diam) - y1;

            g.drawOval(x1, y1, width, height);
        }

    }

    /**
     * Sets the stroke control rendering hint to VALUE_STROKE_PURE.
     * Returns the previous hint value, or the newly set one if the hint
     * was not present before.
     *
     * Call this when drawing lines, ellipses and QuadCurves.
     * Do not use this when drawing text.
     */
    private static Object beginPureStrokeControl(Graphics2D g2d) {
        Object ssc;
        RenderingHints hints = g2d.getRenderingHints();
        // If the hint was absent, the value returned is the pure value just added, so
        // endPureStrokeControl then leaves the hint set to pure rather than removing it.
        if (hints.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
            ssc = g2d.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);
        } else {
            // hint not present yet: add it
            RenderingHints hint;
            hint = new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);
            g2d.addRenderingHints(hint);
            ssc = g2d.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        }
        return ssc;
    }

    /**
     * Restores the stroke control rendering hint to the given value.
     *
     * Call this when drawing lines, ellipses and QuadCurves.
     * Do not use this when drawing text.
     *
     * @param g2d the graphics object
     * @param ssc the object representing the previous flag
     */
    private static void endPureStrokeControl(Graphics2D g2d, Object ssc) {
        // Setting the saved value back undoes beginPureStrokeControl. The two calls must be paired
        // around each draw on the same Graphics2D.
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, ssc);
    }

    private static void drawLines1(Graphics g, double[] d) {
        // Walks the array four values at a time and rounds each group to one integer line. A
        // failing line is reported on standard error and the loop moves on to the next.
        for (int i = 0; i < d.length; i += 4) {
            int x1 = (int) Math.round(d[i]);
            int y1 = (int) Math.round(d[i + 1]);
            int x2 = (int) Math.round(d[i + 2]);
            int y2 = (int) Math.round(d[i + 3]);
            try {
                g.drawLine(x1, y1, x2, y2);
            } catch (Throwable th) {
                System.err.println("Graphics.drawLine1 bug " + x1 + " " + y1
                        + " " + x2 + " " + y2 + " " + th.getMessage());
            }
        }
    }

    public static boolean isGraphics2D(Graphics g) {
        // Returns true for any Graphics2D except Batik's SVG generator, which is recognised by its
        // fully qualified class name.
        return ((g instanceof Graphics2D) && !g.getClass().getName().equals("org.apache.batik.svggen.SVGGraphics2D"));
    }
}
