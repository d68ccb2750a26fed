/*
 * Moves a component in response to pointer input and draws a four-arrow cross at the window
 * position of center. Both control overloads build an offset vector and let the owning monitor
 * project it. They scale the result by controlMeasure, translate the component, and then refresh
 * the monitor. That refresh casts the monitor to PositionMonitor, so the owner must be one. draw
 * projects center to window coordinates and stores them in x and y, which pick then tests.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.util.MSpaceGLU;

import net.java.games.jogl.GL;

public class GlobalLocationControl extends Control {

    /**
     * Scale from projected pointer units to translation; a projected component of 20 becomes 1.0.
     */
    private float controlMeasure = 0.05f;

    public GlobalLocationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

    /**
     * The drag fills the first two components and leaves the third at 0 before projection.
     */
    public void control(int xa, int ya) {
        float[] t = new float[3];
        t[0] = xa;
        t[1] = ya;
        projectVector(t);
        t[0] *= controlMeasure;
        t[1] *= controlMeasure;
        t[2] *= controlMeasure;
        component.translate(t);

        ((PositionMonitor)monitor).refresh();
    }

    /**
     * A scalar delta, such as a wheel step, is placed in the third component only, giving movement
     * along that axis after projection.
     */
    public void control(int delta) {
        float[] t = new float[3];
        t[2] = delta;
        projectVector(t);
        t[0] *= controlMeasure;
        t[1] *= controlMeasure;
        t[2] *= controlMeasure;
        component.translate(t);

        ((PositionMonitor)monitor).refresh();
    }

    void drawAxes(GL gl) {
    }

    /**
     * center must be set before drawing, because it is dereferenced for the projection.
     */
    void draw(GL gl) {
        // control
        int[] viewport = new int[4];
        double[] mvmatrix = new double[16];
        double[] projmatrix = new double[16];
        double[] win_pos = new double[3];

        gl.glGetIntegerv(gl.GL_VIEWPORT, viewport);
        gl.glGetDoublev(gl.GL_MODELVIEW_MATRIX, mvmatrix);
        gl.glGetDoublev(gl.GL_PROJECTION_MATRIX, projmatrix);

        /* note viewport[3] is height of window in pixels */
        MSpaceGLU.gluProject((double)center[0],
                       (double)center[1],
                       (double)center[2],
                       mvmatrix, projmatrix, viewport, win_pos);

        // window coordinates relative to the viewport origin
        win_pos[0] = win_pos[0] - viewport[0];
        // Makes the position relative to the viewport so it matches the orthographic projection
        // below, which spans 0 to the viewport width and height.
        win_pos[1] = win_pos[1] - viewport[1];

        x = win_pos[0];
        y = win_pos[1];

        // Both matrices are saved and replaced, so the cross is drawn in window pixels regardless
        // of the scene transform. Depth testing is off so nothing hides it.
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0,                 // left
                   viewport[2],      // right
                   0,                 // bottom
                   viewport[3],      // top
                   -1, 1);           // zNear, zFar
        gl.glDisable(gl.GL_DEPTH_TEST);

        // The arms are temporarily lengthened by 5: with the default 15 they reach 20 pixels. Size
        // is restored below so pick's hit square stays at 15.
        size += 5;
        gl.glBegin(gl.GL_LINES);

        // horizontal
        gl.glVertex2d(x-size, y);
        gl.glVertex2d(x+size, y);

        // At each arm end, two strokes run 5 pixels back and 3 pixels sideways to form an
        // arrowhead.
        gl.glVertex2d(x-size, y);
        gl.glVertex2d(x-size+5, y+3);

        gl.glVertex2d(x-size, y);
        gl.glVertex2d(x-size+5, y-3);

        gl.glVertex2d(x+size, y);
        gl.glVertex2d(x+size-5, y+3);

        gl.glVertex2d(x+size, y);
        gl.glVertex2d(x+size-5, y-3);

        // vertical
        gl.glVertex2d(x, y-size);
        gl.glVertex2d(x, y+size);

        gl.glVertex2d(x, y-size);
        gl.glVertex2d(x-3, y-size+5);

        gl.glVertex2d(x, y-size);
        gl.glVertex2d(x+3, y-size+5);

        gl.glVertex2d(x, y+size);
        gl.glVertex2d(x-3, y+size-5);

        gl.glVertex2d(x, y+size);
        gl.glVertex2d(x+3, y+size-5);

        gl.glEnd();
        size -= 5;

        gl.glBegin(gl.GL_POINTS);
        gl.glVertex2dv(win_pos);
        gl.glEnd();

        // Pops projection first, because it is the current mode, then switches to modelview and
        // pops it, matching the push order.
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(gl.GL_DEPTH_TEST);

        // Adds the viewport origin back so x and y are in the same window coordinates as the
        // pointer positions pick receives.
        x = x+viewport[0];
        y = y+viewport[1];
    }

}
