/*
 * Abstract geometry drawn from client-side arrays: init sizes a float vertex buffer from
 * getVertexCount and lets the subclass fill it, then draw feeds that buffer, plus an optional
 * per-vertex byte colour buffer, to glDrawArrays.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import com.sun.opengl.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.media.opengl.GL;

public abstract class GLDrawableGeometryBase extends GLDrawableBase {

    protected FloatBuffer _vertices;
    protected ByteBuffer _colorBuffer;

    public abstract int getVertexCount();

    public abstract int getElementType();

    protected abstract void createGeometry();

    @Override
    public void init() {
        allocate();
        // Runs after allocate because subclasses write into _vertices.
        createGeometry();
    }

    @Override
    public void draw() {
        if (_colorBuffer != null) {
            gl.glEnableClientState(GL.GL_COLOR_ARRAY);
            // Rewind resets the position so GL reads from vertex 0; three bytes per vertex.
            gl.glColorPointer(3, GL.GL_BYTE, 0, _colorBuffer.rewind());
        }

        gl.glVertexPointer(3, GL.GL_FLOAT, 0, _vertices.rewind());
        gl.glDrawArrays(getElementType(), 0, getVertexCount());

        if (_colorBuffer != null) {
            // Turned off again so later drawables without colours don't read this array.
            gl.glDisableClientState(GL.GL_COLOR_ARRAY);
        }
    }

    protected void allocate() {
        // Three floats per vertex, so four vertices need 12 floats.
        _vertices = BufferUtil.newFloatBuffer(getVertexCount() * 3);
    }

    @Override
    public IDrawable.DrawType getDrawType() {
        return IDrawable.DrawType.STATIC;
    }

    public void setColorBuffer(byte[] buffer) {
        this._colorBuffer = BufferUtil.newByteBuffer(buffer.length);
        ByteBuffer colorBuffer = this._colorBuffer;
        colorBuffer.rewind();
        // Leaves the position at the end; draw rewinds before use.
        colorBuffer.put(buffer);
    }

    public void setColorBuffer(ByteBuffer buffer) {
        this._colorBuffer = buffer;
    }
}
