/*
 * Links a GPU program from one vertex and one fragment Shader and keeps its id. The constructor
 * creates the program, attaches both shader ids, links, then checks the link status. A creation
 * error or a failed link goes to dumpError with stop set, which shows a dialog and throws out of
 * the constructor. finalize queues glDeleteProgram onto the Swing event thread.
 */
package beldetia.marvin.space.gl.shader;

import beldetia.marvin.space.drawing.gl.def.GLBase;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.swing.SwingUtilities;

public class Program extends GLBase {

    private final int _po;

    public Program(Shader vso, Shader fso) throws Exception {
        _po = gl.glCreateProgram();
        dumpError("Program ctor.", true);
        gl.glAttachShader(_po, vso.getShader());
        gl.glAttachShader(_po, fso.getShader());
        gl.glLinkProgram(_po);
        handleError();
    }

    private void handleError() throws Exception {
        IntBuffer intBuffer = Buffers.newDirectIntBuffer(1);

        // Seeding -1 means a status the driver never wrote is not read as GL_FALSE, which is zero.
        intBuffer.put(0, -1);
        gl.glGetProgramiv(_po, GL2.GL_LINK_STATUS, intBuffer);
        if (intBuffer.get(0) == GL2.GL_FALSE) {
            gl.glGetProgramiv(_po, GL2.GL_INFO_LOG_LENGTH, intBuffer);

            // The same buffer now holds the log length, which sizes the byte buffer that receives
            // the log text.
            ByteBuffer logBuffer = Buffers.newDirectByteBuffer(intBuffer.get(0));

            gl.glGetProgramInfoLog(_po, intBuffer.get(0), null, logBuffer);
            byte[] log = new byte[logBuffer.remaining()];
            logBuffer.get(log);
            dumpError("Program", new String(log), true);
        }
    }

    public int getProgram() { return _po; }

    public void use() {
        gl.glUseProgram(_po);
    }

    @Override
    protected void finalize() throws Throwable {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    gl.glDeleteProgram(_po);
                }
            }
        );
        super.finalize();
    }

}
