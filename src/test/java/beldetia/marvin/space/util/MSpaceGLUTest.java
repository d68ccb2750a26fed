/*
 * Loads the same perspective and look-at into one offscreen context, first through MSpaceGLU and
 * then through JOGL's GLU. It reads each resulting matrix pair back with glGetDoublev and compares
 * them, checks the rotation array that MSpaceGLU fills, and finally projects the look-at centre.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.space.OffscreenGL;
import com.jogamp.opengl.glu.GLU;
import org.junit.jupiter.api.Test;

import net.java.games.jogl.GL;

import static org.junit.jupiter.api.Assertions.*;

class MSpaceGLUTest {

    /**
     * The projection and look-at matrices set through MSpaceGLU equal those of JOGL's GLU, the
     * returned look-at rotation is the rotation part of that matrix, and gluProject puts the
     * looked-at point in the centre of the viewport.
     */
    @Test
    void matchesJoglGlu() {
        try (OffscreenGL off = new OffscreenGL(64, 48)) {
            GL gl = off.gl;
            GLU glu = new GLU();
            double[] eye = {3, 4, 10}, center = {1, 0, -2}, up = {0, 1, 0};
            double[] rotation = new double[16];

            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glLoadIdentity();
            // The aspect ratio 64/48 matches the offscreen size and the viewport used for
            // gluProject below.
            MSpaceGLU.gluPerspective(15, 64.0 / 48.0, 0.5, 100, gl);
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glLoadIdentity();
            MSpaceGLU.gluLookAt(eye[0], eye[1], eye[2], center[0], center[1], center[2], up[0], up[1], up[2], gl, rotation);
            double[] projection = new double[16], modelview = new double[16];
            // These matrices must be read now, because the GLU pass reloads both matrix stacks and
            // overwrites them.
            gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection);
            gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview);

            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glLoadIdentity();
            glu.gluPerspective(15, 64.0 / 48.0, 0.5, 100);
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glLoadIdentity();
            glu.gluLookAt(eye[0], eye[1], eye[2], center[0], center[1], center[2], up[0], up[1], up[2]);
            double[] gluProjection = new double[16], gluModelview = new double[16];
            gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, gluProjection);
            gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, gluModelview);

            assertArrayEquals(gluProjection, projection, 1e-6);
            assertArrayEquals(gluModelview, modelview, 1e-5);
            // In the column-major arrays, columns 0 to 2 hold the rotation, index col*4+row.
            // Column 3 of the modelview holds the translation, so the rotation array is instead
            // required to hold 0, 0, 0, 1 there.
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 4; row++)
                    assertEquals(gluModelview[col * 4 + row], rotation[col * 4 + row], 1e-5);
            assertArrayEquals(new double[] {0, 0, 0, 1}, new double[] {rotation[12], rotation[13], rotation[14], rotation[15]});

            double[] win = new double[3];
            // The centre lies on the view axis, so it must land in the middle of the viewport: (0
            // + 64/2, 0 + 48/2) = (32, 24).
            assertTrue(MSpaceGLU.gluProject(center[0], center[1], center[2], modelview, projection, new int[] {0, 0, 64, 48}, win));
            assertEquals(32, win[0], 1e-4);
            assertEquals(24, win[1], 1e-4);
        }
    }
}
