package beldetia.marvin.space.util;

import com.jogamp.opengl.glu.GLU;

import net.java.games.jogl.GL;

/**
 * The GLU calls of the viewer as static methods over JOGL's <code>GLU</code>.
 * JOGL's GLU works on the GL context current on the calling thread; the viewer calls these
 * while drawing, when that is the context which <code>gl</code> wraps.
 */
public class MSpaceGLU
{
    /**
     * The one GLU object serves every call; the GL context it acts on is whichever is current on
     * the calling thread.
     */
    private static final GLU glu = new GLU();


    /**
     * The text for a <code>glGetError</code> code: "no error" for 0.
     */
    public static String gluErrorString(int errorCode)
    {
        return glu.gluErrorString(errorCode);
    }


    /**
     * Multiplies the current matrix by a perspective projection.
     */
    public static void gluPerspective(double fovy, double aspect, double zNear, double zFar, GL gl)
    {
        glu.gluPerspective(fovy,aspect,zNear,zFar);
    }


    /**
     * Multiplies the current matrix by one that maps the <code>width</code> x <code>height</code>
     * pixel region centred on <code>(x,y)</code> of <code>viewport</code> onto the whole viewport.
     */
    public static void gluPickMatrix(double x, double y, double width, double height, int[] viewport, GL gl)
    {
        // The 0 is the offset of the four viewport values (x, y, width, height) within the array.
        glu.gluPickMatrix(x,y,width,height,viewport,0);
    }


    /**
     * Maps object coordinates to window coordinates (x, y, depth) in <code>win</code>.
     * Returns false where the point cannot be projected.
     */
    public static boolean gluProject(double objX, double objY, double objZ, double[] modelview,
        double[] projection, int[] viewport, double[] win)
    {
        // Every array is read from index 0; win must hold at least three values.
        return glu.gluProject(objX,objY,objZ,modelview,0,projection,0,viewport,0,win,0);
    }


    /**
     * Does what GLU's gluLookAt does: multiplies the current matrix by the rotation that turns the
     * view direction (center - eye) to -z and <code>up</code> to +y, then translates by -eye.
     * The rotation is also stored in <code>rotation</code> (16 values, column-major), so that
     * the caller can apply it again with glMultMatrixd and a translation by -eye.
     */
    public static void gluLookAt(double eyeX, double eyeY, double eyeZ,
        double centerX, double centerY, double centerZ,
        double upX, double upY, double upZ, GL gl, double[] rotation)
    {
        // s is the side vector f x up, and u is recomputed as s x f so that it is exactly
        // perpendicular to f even when up is not. If up is parallel to the view direction, s stays
        // the zero vector and the rotation is singular.
        double[] f = normalize(new double[] {centerX - eyeX, centerY - eyeY, centerZ - eyeZ});
        double[] s = normalize(cross(f,new double[] {upX, upY, upZ}));
        double[] u = cross(s,f);

        // Column-major, so the rows of the matrix are s, u and -f. Example: eye at the origin,
        // center (0,0,-1), up (0,1,0) gives s = (1,0,0), u = (0,1,0), -f = (0,0,1): the identity.
        for (int i = 0; i < 3; i++) {
            rotation[i*4] = s[i];
            rotation[i*4+1] = u[i];
            rotation[i*4+2] = -f[i];
            rotation[i*4+3] = 0.0;
        }
        rotation[12] = rotation[13] = rotation[14] = 0.0;
        rotation[15] = 1.0;

        gl.glMultMatrixd(rotation);
        // Applied after the rotation, so points are moved by -eye first and rotated second.
        gl.glTranslated(-eyeX,-eyeY,-eyeZ);
    }


    /**
     * Right-handed cross product a x b.
     */
    private static double[] cross(double[] a, double[] b)
    {
        return new double[] {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
    }


    /**
     * Scales v in place and returns the same array.
     */
    private static double[] normalize(double[] v)
    {
        double length = Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
        // A zero vector is returned unchanged rather than divided into NaNs.
        if (length != 0.0) {
            for (int i = 0; i < 3; i++) v[i] /= length;
        }
        return v;
    }
}
