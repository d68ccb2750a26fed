/*
 * Turns integer input into unit-step resize requests and draws a screen-aligned resize handle over
 * a projected 3D point. The control methods reduce each argument to its sign before calling
 * resize, so the size of the input is ignored. draw projects center to window pixels and records
 * that position in x and y. It then draws in a temporary pixel-space orthographic projection with
 * depth testing off, so scene geometry never hides the handle.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.util.MSpaceGLU;

import net.java.games.jogl.GL;

public class ResizeControl extends Control {

    public ResizeControl(Monitor component) {
        this.monitor = component;
    }

    public void control(int x) {
        // Only the sign matters: -5 gives -1.0, 0 gives 0.0 and 7 gives 1.0. The value goes to the
        // third resize argument while the first two stay zero.
        double value = x > 0 ? 1.0 : (x == 0 ? 0.0 : -1.0);
        component.resize(0.0, 0.0, value);
    }

    public void control(int x, int y) {
        double valueX = x > 0 ? 1.0 : (x == 0 ? 0.0 : -1.0);
        double valueY = y > 0 ? 1.0 : (y == 0 ? 0.0 : -1.0);
        component.resize(valueX, valueY, 0.0);
    }

    void draw(GL gl) {
        int[] viewport = new int[4];
        double[] modelview = new double[16];
        double[] projection = new double[16];
        double[] win = new double[3];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport);
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection);
        MSpaceGLU.gluProject(center[0], center[1], center[2], modelview, projection, viewport, win);
        // Makes the projected point relative to the viewport origin, to match the glOrtho range
        // below, which starts at 0; the last two statements add the origin back.
        win[0] -= viewport[0];
        win[1] -= viewport[1];
        x = win[0];
        y = win[1];
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport[2], 0, viewport[3], -1.0, 1.0);
        gl.glDisable(GL.GL_DEPTH_TEST);
        // The inner square has a third of the outer half-width: size 9 gives s 3, so the inner
        // square spans win±3 and the outer win±9, and the single line joins their upper-right
        // corners.
        double s = size / 3.0;
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex2d(win[0] - s, win[1] - s);
        gl.glVertex2d(win[0] + s, win[1] - s);
        gl.glVertex2d(win[0] + s, win[1] + s);
        gl.glVertex2d(win[0] - s, win[1] + s);
        gl.glVertex2d(win[0] - s, win[1] - s);
        gl.glEnd();
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex2d(win[0] - size, win[1] - size);
        gl.glVertex2d(win[0] + size, win[1] - size);
        gl.glVertex2d(win[0] + size, win[1] + size);
        gl.glVertex2d(win[0] - size, win[1] + size);
        gl.glVertex2d(win[0] - size, win[1] - size);
        gl.glEnd();
        gl.glBegin(GL.GL_LINES);
        gl.glVertex2d(win[0] + s, win[1] + s);
        gl.glVertex2d(win[0] + size, win[1] + size);
        gl.glEnd();
        // Projection is popped first because it is the current matrix mode; the mode then switches
        // back to modelview to pop the matrix pushed there, leaving both stacks as they were.
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);
        // x and y end as absolute window coordinates, equal to what gluProject returned.
        x += viewport[0];
        y += viewport[1];
    }

    void drawAxes(GL gl) {
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

}
