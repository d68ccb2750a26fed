/*
 * Builds a GLSL program from a vertex shader and a fragment shader, each one line long, on an
 * offscreen GL2 context. It then checks that the program has a nonzero handle and that using it
 * reports no GL error.
 */
package beldetia.marvin.space.gl.shader;

import beldetia.marvin.space.OffscreenGL;
import beldetia.marvin.space.drawing.gl.def.GLBase;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.glu.GLU;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProgramTest {

    /** Two shaders that compile link into a program that can be used, with no GL error. */
    @Test
    void compileLinkAndUse() throws Exception {
        try (OffscreenGL off = new OffscreenGL(16, 16)) {
            // Both GLBase values come from the context OffscreenGL has just made current, and they
            // are set before any Shader or Program is built.
            GLBase.setGL(GLContext.getCurrentGL().getGL2());
            GLBase.setGLU(new GLU());
            Program program = new Program(
                    new Shader(new String[] {"void main() { gl_Position = ftransform(); }"}, GL2.GL_VERTEX_SHADER),
                    new Shader(new String[] {"void main() { gl_FragColor = vec4(1.0); }"}, GL2.GL_FRAGMENT_SHADER));
            program.use();
            assertNotEquals(0, program.getProgram());
            // dumpError must give GL_NO_ERROR after use, so a failed compile or link shows up as a
            // GL error here.
            assertEquals(GL2.GL_NO_ERROR, program.dumpError("use"));
        }
    }
}
