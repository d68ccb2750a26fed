/*
 * Forwards drawing calls to helper objects loaded by reflection, falling back to plain integer
 * Graphics calls on rounded coordinates when no helper is loaded. Each forwarded call is a command
 * name plus a packed Object array. The static initializer reads java.version to decide which of
 * the two helpers to try loading, and either one stays null if its test fails or loading throws.
 * Every method checks its helper for null on each call, so drawing works with none, one or both
 * helpers present.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Method;

public class GraphicsUtil {

  /**
   * Cap styles, boxed as an Integer into the setStroke command; CAP_SQUARE is the default for
   * setStroke(Graphics, double).
   */
  public static final int CAP_BUTT = 0;
  public static final int CAP_ROUND = 1;
  public static final int CAP_SQUARE = 2;

  private static CallbackIface JAVA11UTIL = null, JAVA12UTIL = null;

  /**
   * The static initializer.
   */
  static {
    String strVersion = System.getProperty("java.version");
    String strOsName = System.getProperty("os.name");
    // java11 is true for versions starting with 1.0 and for a few exact vendor, version and OS
    // combinations; when it is true the clip helper is not loaded.
    boolean java11 = (strVersion.startsWith("1.0") ||
                      (System.getProperty("java.vendor").equals("Netscape Communications Corporation") &&
                       (strVersion.equals("1.1.2") || strVersion.equals("1.1.5") && strOsName.equals("Mac OS"))
                       ));
    if (!java11) {
      CallbackIface callback;
      try {
        // Any Exception while finding or instantiating the helper, including a failed cast, leaves
        // the field null rather than failing class initialization.
        callback = (CallbackIface)Class.forName("beldetia.marvin.util.U11").newInstance();
      } catch (Exception e) {
        callback = null;
      }
      JAVA11UTIL = callback;
    }

    // The drawing helper is tried for every version not starting with 1.0 or 1.1, so 1.4.2
    // qualifies and 1.1.8 does not.
    boolean java12 = (!strVersion.startsWith("1.0") && !strVersion.startsWith("1.1"));
    if (java12) {
      CallbackIface callback;
      try {
        callback = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
      } catch (Exception e) {
        callback = null;
      }
      JAVA12UTIL = callback;
    }
  }

  // Font:

  static Class fontClass = null;

  public static String getFontFamily(Font font) {
    try {
      // Caches the Font class on first use. classLiteral throws NoClassDefFoundError, an Error
      // that the catch below does not handle.
      Class clazz = fontClass==null ? (fontClass = classLiteral("java.awt.Font")) : fontClass;
      Method method = clazz.getMethod("getFamily", (Class[])null);
      return (String)method.invoke(font, (Object[])null);
    } catch (Exception e) {
      // Any reflective failure falls back to the font's logical name.
      return font.getName();
    }
  }

  public static Object setClip(Graphics g, Object impact) {
    if (JAVA11UTIL!=null) {
      // Passes the helper's result back unchanged; without the helper the clip is not touched and
      // null is returned.
      return JAVA11UTIL.callback("setClip", new Object[] {g,impact});
    } else
      return null;
  }

  public static void setAntialias(Graphics g, boolean on) {
    // Packs the flag before g, unlike setStroke, which puts g first. Each command name has its own
    // argument order, so keep the order as it is.
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("antialias", new Object[] {on ? Boolean.TRUE : Boolean.FALSE, g});
  }

  public static Object setStroke(Graphics g, Object stroke) {
    return JAVA12UTIL!=null ? JAVA12UTIL.callback("setStroke", new Object[] {g,stroke}) : null;
  }

  public static Object setStroke(Graphics g, double w) {
    // For example setStroke(g, 2.0) sends {g, 2.0, 2}, where 2 is CAP_SQUARE.
    return setStroke(g, w, CAP_SQUARE);
  }

  public static Object setStroke(Graphics g, double w, int cap) {
    Object old = null;
    if (JAVA12UTIL!=null)
      old = JAVA12UTIL.callback("setStroke", new Object[] {g, new Double(w), new Integer(cap)});
    return old;
  }

  public static void setTransform(Graphics g, Object transform) {
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("setTransform", new Object[] {transform,g});
  }

  public static Object setAffineTransform(Graphics g, double a, double b, double c, double d, double e, double f) {
    if (JAVA12UTIL!=null)
      return JAVA12UTIL.callback("setAffineTransform",
        new Object[]{new double[]{a,b,c,d,e,f},g});
    else
      return null;
  }

  public static void drawString(Graphics g, Color bg, String txt, double x, double y) {
    // Paints the background box first so the text lands on top of it. With ascent 10, descent 3
    // and y=20, the box spans y 10 to 23, starting at the rounded x and as wide as the string.
    if (bg!=null) {
      Color c = g.getColor();
      FontMetrics fm = g.getFontMetrics();
      int asc = fm.getAscent();
      int desc = fm.getDescent();
      int sw = fm.stringWidth(txt);
      g.setColor(bg);
      g.fillRect((int)Math.round(x), (int)Math.round(y-asc), sw, asc+desc);
      // Restores the caller's colour so the text is drawn in it rather than in bg.
      g.setColor(c);
    }
    // The helper receives the unrounded coordinates; the fallback rounds them to the nearest
    // pixel.
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("drawString", new Object[]{txt, g, new double[]{x, y}});
    else
      g.drawString(txt, (int)Math.round(x), (int)Math.round(y));
  }

  public static void drawPolygon(Graphics g, double xpoints[], double ypoints[], int npoints) {
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("drawPolygon", new Object[]{g, xpoints, ypoints, new int[]{npoints}});
    else {
      // The fallback always rounds exactly four points, so xpoints and ypoints need at least four
      // entries whatever npoints is.
      int xx[] = new int[4];
      int yy[] = new int[4];
      for (int i=0; i<4; i++) {
        xx[i] = (int)Math.round(xpoints[i]);
        yy[i] = (int)Math.round(ypoints[i]);
      }
      g.drawPolygon(xx, yy, npoints);
    }
  }

  public static void fillPolygon(Graphics g, double xpoints[], double ypoints[], int npoints) {
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("fillPolygon", new Object[]{g, xpoints, ypoints, new int[]{npoints}});
    else {
      int xx[] = new int[4];
      int yy[] = new int[4];
      for (int i=0; i<4; i++) {
        xx[i] = (int)Math.round(xpoints[i]);
        yy[i] = (int)Math.round(ypoints[i]);
      }
      g.fillPolygon(xx, yy, npoints);
    }
  }

  public static void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("drawLineDouble", new Object[]{g, new double[]{x1, y1, x2, y2}});
    else
      g.drawLine((int)Math.round(x1), (int)Math.round(y1), (int)Math.round(x2), (int)Math.round(y2));
  }

  public static void drawEllipse(Graphics g, double x, double y, double m, double n) {
    if (JAVA12UTIL!=null)
      JAVA12UTIL.callback("drawEllipseDouble", new Object[]{g, new double[]{x, y, m, n}});
    else {
      // The oval's box comes from rounded edges, not from a rounded width: x=10.4 and m=3 give
      // left round(7.4)=7 and width round(13.4)-7=6.
      int i = (int)Math.round(x-m);
      int j = (int)Math.round(y-m);
      g.drawOval(i, j, (int)Math.round(x+m)-i, (int)Math.round(y+m)-j);
    }
  }

  /**
   * Draws two parallel lines.
   * @param g graphics object
   * @param a - first line beginning point x
   * @param b - first line beginning point y
   * @param c - first line end point x
   * @param d - first line end point y
   * @param i - second line beginning point x
   * @param j - second line beginning point y
   * @param k - second line end point x
   * @param l - second line end point y
   */
  public static void drawParallelLines(Graphics g,
                                       double a, double b, double c, double d,
                                       double i, double j, double k, double l) {
      // Packs both lines into one array so that it can go to the helper or be adjusted in place by
      // paralleline.
      double vcdata[] = {a, b, c, d, i, j, k, l};
      if (JAVA12UTIL != null) {
          JAVA12UTIL.callback("draw2ParallelLines",
                              new Object[] {g, vcdata});
      } else {
          paralleline(vcdata);
          // The casts truncate, but after paralleline the values are whole numbers whenever the
          // first line has non-zero length both before and after rounding.
          g.drawLine((int)vcdata[0], (int)vcdata[1],
                     (int)vcdata[2], (int)vcdata[3]);
          g.drawLine((int)vcdata[4], (int)vcdata[5],
                     (int)vcdata[6], (int)vcdata[7]);
      }
  }

  /**
   * Draws three parallel lines.
   * @param g graphics object
   * @param a - first line beginning point x
   * @param b - first line beginning point y
   * @param c - first line end point x
   * @param d - first line end point y
   * @param e - second line beginning point x
   * @param f - second line beginning point y
   * @param i - second line end point x
   * @param j - second line end point y
   * @param k - third line beginning point x
   * @param l - third line beginning point y
   * @param m - third line end point x
   * @param n - third line end point y
   */
  public static void drawParallelLines(Graphics g,
                                       double a, double b, double c, double d,
                                       double e, double f, double i, double j,
                                       double k, double l, double m, double n) {
      double vcdata[] = {a, b, c, d, e, f, i, j, k, l, m, n};
      if (JAVA12UTIL != null) {
          JAVA12UTIL.callback("draw3ParallelLines",
                              new Object[] {g, vcdata});
      } else {
          paralleline(vcdata);
          g.drawLine((int)vcdata[0], (int)vcdata[1],
                     (int)vcdata[2], (int)vcdata[3]);
          g.drawLine((int)vcdata[4], (int)vcdata[5],
                     (int)vcdata[6], (int)vcdata[7]);
          g.drawLine((int)vcdata[8], (int)vcdata[9],
                     (int)vcdata[10], (int)vcdata[11]);
      }
  }

  /**
   * Rounds the first line's endpoints in place, then moves each later group of four values so that
   * its offset from the first line is kept after that rounding. The offset is measured along and
   * across the first line's direction.
   */
  private static void paralleline(double[] vcdata) {
      final double x1 = vcdata[0];
      final double y1 = vcdata[1];
      final double x2 = vcdata[2];
      final double y2 = vcdata[3];
      final double cx = x2 - x1;
      final double cy = y2 - y1;
      final double clen = Math.sqrt(cx * cx + cy * cy);
      // rounding the first time !
      vcdata[0] = Math.round(x1);
      vcdata[1] = Math.round(y1);
      vcdata[2] = Math.round(x2);
      vcdata[3] = Math.round(y2);
      final double rcx = vcdata[2] - vcdata[0];
      final double rcy = vcdata[3] - vcdata[1];
      final double rclen = Math.sqrt(rcx * rcx + rcy * rcy);
      // With either length zero there is no direction, so later lines keep their unrounded values
      // and the callers' int casts truncate them.
      if (clen != 0. && rclen != 0.) {
          final double ex = cx / clen, ey = cy / clen;
          final double rex = rcx / rclen, rey = rcy / rclen;

          for (int j = 4; j < vcdata.length; j += 4) {
              final double x4 = vcdata[j + 0];
              final double y4 = vcdata[j + 1];
              final double x5 = vcdata[j + 2];
              final double y5 = vcdata[j + 3];
              // epa and epb are the along-line offsets of the other line's start and end from the
              // first line's start and end; cpa and cpb are the signed across-line offsets.
              final double epa = (x4 - x1) * ex + (y4 - y1) * ey;
              final double epb = (x5 - x2) * ex + (y5 - y2) * ey;
              final double cpa = (x4 - x1) * ey - (y4 - y1) * ex;
              final double cpb = (x5 - x2) * ey - (y5 - y2) * ex;
              // Rebuilds each point in the rounded line's frame. The lines (0.4,0)-(10.4,0) and
              // (0.4,2)-(10.4,2) give epa=0 and cpa=-2, so the second line becomes (0,2)-(10,2)
              // and the gap of 2 is kept.
              vcdata[j + 0] = Math.round(vcdata[0] + rex * epa + rey * cpa);
              vcdata[j + 1] = Math.round(vcdata[1] + rey * epa - rex * cpa);
              vcdata[j + 2] = Math.round(vcdata[2] + rex * epb + rey * cpb);
              vcdata[j + 3] = Math.round(vcdata[3] + rey * epb - rex * cpb);
          }
      }
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
   * callers need no throws clause.
   */
  static Class classLiteral(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
