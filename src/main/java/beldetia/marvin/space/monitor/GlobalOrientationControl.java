/*
 * Rotates a component about center in response to pointer input and draws a ring around center's
 * window position. control(int, int) turns the drag into a rotation vector perpendicular to it.
 * control(int) places the delta in the third component. Both have the monitor project the vector,
 * scale it by 0.01 and pass it to the component's rotate with center as the pivot. draw, like the
 * location control, stores the projected center in x and y for pick.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.util.MSpaceGLU;

import net.java.games.jogl.GL;

public class GlobalOrientationControl extends Control {

    public GlobalOrientationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

    public void control(int xa, int ya) {
        float[] v = new float[3];
        // (xa, ya) becomes (ya, -xa), a quarter turn, so the rotation axis lies across the drag
        // direction rather than along it.
        v[0] = ya;
        v[1] = -xa;
        projectVector(v);
        // Each projected component is scaled down; for example, 10 becomes 0.1.
        v[0] *= 0.01f;
        v[1] *= 0.01f;
        v[2] *= 0.01f;
        component.rotate(v, center);
    }

    public void control(int delta) {
        float[] v = new float[3];
        v[2] = delta;
        projectVector(v);
        v[0] *= 0.01f;
        v[1] *= 0.01f;
        v[2] *= 0.01f;
        component.rotate(v, center);
    }

    void drawAxes(GL gl) {
    }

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
        MSpaceGLU.gluProject((double)this.center[0],
                       (double)this.center[1],
                       (double)this.center[2],
                       mvmatrix, projmatrix, viewport, win_pos);

        // window coordinates relative to the viewport origin
        win_pos[0] = win_pos[0] - viewport[0];
        win_pos[1] = win_pos[1] - viewport[1];

        x = win_pos[0];
        y = win_pos[1];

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

        // Each pass emits one separate segment from theta1 to theta2, forming a ring of radius
        // size pixels around the projected centre.
        int segments = 80;
        gl.glBegin(gl.GL_LINES);
        for (int j = 0; j <= segments; j++) {
            double theta1 = 2 * Math.PI * j / segments;
            double theta2 = 2 * Math.PI * (j + 1) / segments;
            gl.glVertex2d(win_pos[0]+Math.cos(theta1) * size, win_pos[1]+Math.sin(theta1) * size);
            gl.glVertex2d(win_pos[0]+Math.cos(theta2) * size, win_pos[1]+Math.sin(theta2) * size);
        }
        gl.glEnd();

        gl.glBegin(gl.GL_POINTS);
            gl.glVertex2dv(win_pos);
        gl.glEnd();

        // Two short strokes at the ring's left edge form a small arrowhead.
        gl.glBegin(gl.GL_LINES);
            gl.glVertex2d(win_pos[0]-size, win_pos[1]);
            gl.glVertex2d(win_pos[0]-size-3, win_pos[1]+5);
            gl.glVertex2d(win_pos[0]-size, win_pos[1]);
            gl.glVertex2d(win_pos[0]-size+5, win_pos[1]+5);
        gl.glEnd();

        // Pops projection, the current mode, first, then returns to modelview and pops it.
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(gl.GL_DEPTH_TEST);

        // Restores the viewport offset so x and y match the window coordinates pick is given.
        x = x+viewport[0];
        y = y+viewport[1];
    }
}
