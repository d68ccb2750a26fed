/*
 * Compiles one shader of the given GL type from source strings and keeps its id for Program to
 * attach. Creation errors and compile failures both go to dumpError with stop set, which shows a
 * dialog and throws out of the constructor, so no object is returned for them.
 */
package beldetia.marvin.space.gl.shader;

import beldetia.marvin.space.drawing.gl.def.GLBase;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.swing.SwingUtilities;

public class Shader extends GLBase {

    private final int _so;

    public Shader(String[] src, int type) throws Exception {
        _so = gl.glCreateShader(type);
        dumpError("Shader ctor.", true);
        gl.glShaderSource(_so, src.length, src, null);
        gl.glCompileShader(_so);
        handleError();
    }

    private void handleError() throws Exception {
        IntBuffer intBuffer = Buffers.newDirectIntBuffer(1);

        // Pre-filling -1 keeps an unwritten status from reading as GL_FALSE, which is zero.
        intBuffer.put(0, -1);
        gl.glGetShaderiv(_so, GL2.GL_COMPILE_STATUS, intBuffer);
        if (intBuffer.get(0) == GL2.GL_FALSE) {
            gl.glGetShaderiv(_so, GL2.GL_INFO_LOG_LENGTH, intBuffer);

            ByteBuffer logBuffer = Buffers.newDirectByteBuffer(intBuffer.get(0));

            gl.glGetShaderInfoLog(_so, intBuffer.get(0), null, logBuffer);
            byte[] log = new byte[logBuffer.remaining()];
            logBuffer.get(log);
            dumpError("Shader", new String(log), true);
        }
    }

    public int getShader() { return _so; }

    @Override
    protected void finalize() throws Throwable {
        // Deletion is handed to the Swing event thread instead of running on the finalizer thread.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    gl.glDeleteShader(_so);
                }
            }
        );
        super.finalize();
    }

}
