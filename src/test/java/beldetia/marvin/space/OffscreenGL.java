/*
 * Creates an offscreen GL2 drawable with a 24-bit depth buffer and makes its context current on
 * the calling thread. It wraps that GL2 in the project's GL type so tests can issue GL calls at
 * once, and it undoes both steps on close.
 */
package beldetia.marvin.space;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import net.java.games.jogl.GL;

/** An offscreen GL2 drawable made current on the calling thread, for tests (needs a display: Xvfb). */
public class OffscreenGL implements AutoCloseable {

    final GLOffscreenAutoDrawable drawable;
    public final GL gl;

    public OffscreenGL(int width, int height) {
        GLProfile profile = GLProfile.get(GLProfile.GL2);
        GLCapabilities caps = new GLCapabilities(profile);
        caps.setDepthBits(24);
        drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, caps, null, width, height);
        drawable.display();
        drawable.getContext().makeCurrent();
        gl = new GL(drawable.getGL().getGL2());
    }

    @Override
    public void close() {
        // The context is released before the drawable is destroyed, which leaves the calling
        // thread with no current context.
        drawable.getContext().release();
        drawable.destroy();
    }
}
