/*
 * Caches a wrapped drawable's output in an OpenGL display list. The constructor takes one list id
 * from the shared static gl, so gl must be set first; init compiles whatever the wrapped draw
 * emits into that list, and draw replays it. Selection and vertex counts pass straight through to
 * the wrapped drawable.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import javax.media.opengl.GL2;
import javax.swing.SwingUtilities;

public class GLList extends GLBase implements IDrawable{

    private int _list = 0;
    protected IDrawable _drawable;

    public GLList(IDrawable d) {
      _list = gl.glGenLists(1);
      _drawable = d;
    }

    public void cleanup() {
        // Zeroing the id after deletion makes any further call do nothing.
        if ( _list != 0 ) {
            gl.glDeleteLists(_list, 1);
            _list = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    cleanup();
                }
            }
        );
        super.finalize();
    }

    public void draw() {
        gl.glCallList(_list);
    }

    public void select(boolean doSel) {
        _drawable.select(doSel);
    }

    public void init() {
        _drawable.init();
        gl.glNewList(_list, GL2.GL_COMPILE);
        _drawable.draw();
        gl.glEndList();
    }

    public DrawType getDrawType() {
        return DrawType.STATIC;
    }

    public int getVertexCount() {
        return _drawable.getVertexCount();
    }

}
