/*
 * Builds an off-screen framebuffer whose three RGBA8 color textures and one 32-bit float depth
 * texture are sized up to powers of two, then draws the rendered region back to the window. The
 * constructor needs a current GL2 context. It allocates the textures, attaches them to one FBO,
 * enables three draw buffers, and caches uniform locations of the Programs.getFB() shader. bind()
 * sends later drawing into the FBO. renderToScreen(w, h) samples txt[0] and txt[1] onto a quad
 * that fills the window, and dispose() frees the GL objects only when given the context they were
 * made in.
 */
package beldetia.marvin.space.gl.shader;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2GL3;
import javax.media.opengl.glu.GLU;

/**
 * RenderTargets
 * Creates Frame Buffer Object and Render Buffer Object to support rendering to texture.
 */
public class RenderTargets {
    /**
     * Kept so dispose can tell whether it is being called with the same context that created the
     * objects.
     */
    private GL2 gl;
    private GLU glu;

    //Programs.getFB() uniform variables
    int colorTxt, depthTxt, dx, dy, znear, zfar;

    int txtWidth, txtHeight;
    /**
     * Always true here, so the depth texture is attached and the renderbuffer branch never runs;
     * rbo[0] then stays 0.
     */
    boolean depthTexture = true;
    /**
     * depthTxtIdx 3 is the fourth generated texture id, the one given float depth storage.
     */
    final int fboCount=1, rboCount=1, txtCount=4, depthTxtIdx=3;
    int fbo[] = new int[fboCount];
    int rbo[] = new int[rboCount];
    int txt[] = new int[txtCount];
    FloatBuffer txtCoords;

    /**
     * Returns false without querying the context.
     */
    public static final boolean IsSupported(){
        return false;
    }

    /**
     * Rounds up to the next power of two by copying the highest set bit into every lower bit and
     * adding one. Example: 600 becomes 599 (binary 1001010111), the shifts turn it into 1023, and
     * the increment gives 1024. 0 returns 0, and inputs above 2^30 overflow to a negative value.
     */
    private static int upperPowerOfTwo(int v)
    {
        // The decrement keeps exact powers unchanged: 512 becomes 511, stays 511 after the shifts,
        // and returns as 512.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;
        return v;
    }

    /**
     *
     * @param gl OpenGl context
     * @param glu GLU for errorString
     * @param width Width of Framebuffer
     * @param height Height of Framebuffer
     */
    public RenderTargets(final GL2 gl, final GLU glu, int width, int height) throws Exception{
        this.gl=gl;
        this.glu=glu;
        // Texture storage can be larger than the requested area, so only its lower-left part
        // receives the image.
        txtWidth = upperPowerOfTwo(width);
        txtHeight = upperPowerOfTwo(height);

        //texture coordinates to display FBO
        txtCoords = FloatBuffer.wrap(new float[]{0f,(float)height/txtHeight,0f,0f,(float)width/txtWidth,(float)height/txtHeight,(float)width/txtWidth,0f});
        // txtCoords holds four (s,t) pairs for the corners top-left, bottom-left, top-right and
        // bottom-right, in the vertex order of renderToScreen. With 600x400, the textures are
        // 1024x512, so the maximum s is 600/1024 ≈ 0.586 and the maximum t is 400/512 = 0.78125.
        // The quad therefore samples only the rendered part.
        txtCoords.rewind();

        gl.glEnable(GL.GL_TEXTURE_2D);

        //Texture storage
        gl.glGenTextures(txt.length, txt, 0);
        int txtIdx = 0;
        // Passing null data to glTexImage2D below allocates storage without filling it, and the
        // FBO writes into it later.
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[txtIdx]);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, gl.GL_RGBA8, txtWidth, txtHeight, 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, null);

        txtIdx++;
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[txtIdx]);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0,  gl.GL_RGBA8, txtWidth, txtHeight, 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, null);

        txtIdx++;
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[txtIdx]);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0,  gl.GL_RGBA8, txtWidth, txtHeight, 0, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, null);

        //texture with depth info
        txtIdx++;
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[txtIdx]);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL2GL3.GL_TEXTURE_2D, GL2GL3.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        // 36012 is used as the internal format, with depth-component float data, making this
        // texture a valid depth attachment.
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0,  36012 /* GL_DEPTH_COMPONENT32F */, txtWidth, txtHeight, 0, gl.GL_DEPTH_COMPONENT, gl.GL_FLOAT, null);

        //bindBuffer
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

        //Render Buffer storage
        if(!depthTexture) {
            // Runs only without a depth texture, where a combined depth-stencil renderbuffer takes
            // its place.
            gl.glGenRenderbuffers(rbo.length, rbo, 0);
            // make rbo the current renderbuffer
            gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, rbo[0]);
            // allocate a depth-stencil buffer
            gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, 35056 /* GL_DEPTH24_STENCIL8 */, txtWidth, txtHeight);
            //bindBuffer
            gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, 0);
        }

        //Frame Buffer storage
        gl.glGenFramebuffers(fbo.length, fbo, 0);
        // make fbo the current FBO
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo[0]);


        // With the depth texture attached, the FBO has a depth attachment and no stencil
        // attachment.
        if(depthTexture) {
            //bind the depth texture to FBO
            gl.glFramebufferTexture2D
                    (GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT,
                            GL.GL_TEXTURE_2D, txt[depthTxtIdx], 0);

        }else {

            //bind the render buffer to FBO
            gl.glFramebufferRenderbuffer
                    (GL.GL_FRAMEBUFFER, 33306 /* GL_DEPTH_STENCIL_ATTACHMENT */,
                            GL.GL_RENDERBUFFER, rbo[0]);
        }

        //bind color texture buffer
        int texIdx = 0;
        // Color attachments 0, 1 and 2 map one-to-one onto txt[0], txt[1] and txt[2].
        gl.glFramebufferTexture2D
                (GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0 + texIdx,
                        GL.GL_TEXTURE_2D, txt[texIdx], 0);
        texIdx++;
        gl.glFramebufferTexture2D
                (GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0 + texIdx,
                        GL.GL_TEXTURE_2D, txt[texIdx], 0);
        texIdx++;
        gl.glFramebufferTexture2D
                (GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0 + texIdx,
                        GL.GL_TEXTURE_2D, txt[texIdx], 0);
        //check completeness
        gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
        //support MRT
        int[] enm = {GL.GL_COLOR_ATTACHMENT0,GL.GL_COLOR_ATTACHMENT0+1,GL.GL_COLOR_ATTACHMENT0+2};
        // Lets one pass write to all three color attachments while this FBO is bound. The setting
        // is stored in the FBO's state, so it is made while the FBO is still bound.
        gl.glDrawBuffers(enm.length, IntBuffer.wrap(enm));

        //bindBuffer
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);



        // Texturing was switched on only for the setup above and is off again when the constructor
        // returns.
        gl.glDisable(GL.GL_TEXTURE_2D);


        //uniform locations
        Programs.getFB().use();
        // The program is made current first. A uniform the shader lacks yields -1, and by the GL
        // spec, glUniform calls with -1 are ignored.
        colorTxt = gl.glGetUniformLocation(Programs.getFB().getProgram(), "colorTxt");
        depthTxt = gl.glGetUniformLocation(Programs.getFB().getProgram(), "depthTxt");
        dx = gl.glGetUniformLocation(Programs.getFB().getProgram(), "dx");
        dy = gl.glGetUniformLocation(Programs.getFB().getProgram(), "dy");
        znear = gl.glGetUniformLocation(Programs.getFB().getProgram(), "znear");
        zfar  = gl.glGetUniformLocation(Programs.getFB().getProgram(), "zfar");
        // Leaves the fixed-function state in place after the uniforms are queried.
        Program.fixedFunc();
    }

    /**
     * Empty body, called by dispose when the context differs.
     */
    public void dropContext(){
    }

    /**
     * Returns the padded power-of-two size, not the width passed to the constructor.
     */
    public int getWidth(){
        return txtWidth;
    }

    public int getHeight(){
        return txtHeight;
    }

    /**
     * binds FBO
     */
    public void bind(){
        // make FBO the current FBO target
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo[0]);


    }

    /**
     * Draws into whatever framebuffer is bound at call time. The orthographic box spans ±w/2 and
     * ±h/2, so the four vertices at those corners fill the w×h viewport exactly.
     */
    public void renderToScreen(int w, int h){
        try{
            Programs.getFB().use();
        int errorCode = gl.glGetError();
        if(errorCode!=gl.GL_NO_ERROR){
            glu.gluErrorString(errorCode);
            int x=0;
        }

        //uniforms
        gl.glUniform1f(dx, 1f/txtWidth);
        // Size of one texel in texture space, for example 1/1024 for a width of 1024.
        gl.glUniform1f(dy, 1f/txtHeight);
        // Fixed clip distances handed to the shader: 0.1 near and 450 far.
        gl.glUniform1f(znear, 0.1f);
        gl.glUniform1f(zfar  ,450);



        // Both scissor and viewport are reset, so no smaller scissor left by earlier drawing clips
        // the quad.
        gl.glScissor(0, 0, w, h);
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(-w/2f, w/2f, -h/2f, h/2f,0.1f,100.0f);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The clear only shows where the quad does not cover the window.
        gl.glClearColor(0.5f, 0.5f, 0f, 1.0f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);


        // z = -10 lies between the ortho near plane 0.1 and far plane 100, so the quad is not
        // clipped.
        gl.glTranslatef(0,0,-10);
        gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glSecondaryColor3f(1f, 1f, 1f);
        // Lighting, color material and depth testing are turned off so that texel colors pass
        // through unchanged and no depth value can reject the quad.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_COLOR_MATERIAL);
        gl.glDisable(GL.GL_DEPTH_TEST);

        //===================================================================
        //texture calls
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        // Unit 0 holds the first color attachment, and sampler colorTxt reads unit 0.
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[0]);
        gl.glUniform1i(colorTxt, 0);
        gl.glActiveTexture(GL.GL_TEXTURE1);
        gl.glEnable(GL.GL_TEXTURE_2D);
        // Unit 1 holds txt[1], the second color attachment, and sampler depthTxt reads unit 1.
        gl.glBindTexture(GL.GL_TEXTURE_2D, txt[1]);
        gl.glUniform1i(depthTxt, 1);

        //=====================================================
        //texture coordinate calls
        gl.glBegin(GL.GL_TRIANGLE_STRIP);

        // Both units get the same coordinate, so the two textures line up pixel for pixel.
        gl.glMultiTexCoord2f(gl.GL_TEXTURE0,  txtCoords.get(0), txtCoords.get(1));
        gl.glMultiTexCoord2f(gl.GL_TEXTURE1,  txtCoords.get(0), txtCoords.get(1));
        gl.glVertex3f(-w/2f,h/2f,0f);

        gl.glMultiTexCoord2f(gl.GL_TEXTURE0,  txtCoords.get(2), txtCoords.get(3));
        gl.glMultiTexCoord2f(gl.GL_TEXTURE1,  txtCoords.get(2), txtCoords.get(3));
        gl.glVertex3f(-w/2f,-h/2f,0f);

        gl.glMultiTexCoord2f(gl.GL_TEXTURE0,  txtCoords.get(4), txtCoords.get(5));
        gl.glMultiTexCoord2f(gl.GL_TEXTURE1,  txtCoords.get(4), txtCoords.get(5));
        gl.glVertex3f(w/2f,h/2f,0f);

        gl.glMultiTexCoord2f(gl.GL_TEXTURE0,  txtCoords.get(6), txtCoords.get(7));
        gl.glMultiTexCoord2f(gl.GL_TEXTURE1,  txtCoords.get(6), txtCoords.get(7));
        gl.glVertex3f(w/2f,-h/2f,0f);
        gl.glEnd();
        //reset texture units
        //==========================================================
        gl.glActiveTexture(  GL.GL_TEXTURE0);

        // Each unit is disabled and unbound so that later fixed-function drawing does not sample
        // these textures.
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

        gl.glActiveTexture(  GL.GL_TEXTURE1);

        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

        // These three states are switched on without regard to their state before the call.
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL.GL_DEPTH_TEST);
        //===================================================================
    }finally{
            // The finally block runs fixedFunc even if a GL call above throws.
            Program.fixedFunc();
        }
    }

    /**
     * With a different context, the ids are not deleted and only dropContext runs.
     */
    public void dispose(GL2 gl){
        if(this.gl!=gl){
            dropContext();
            return;
        }
        // remove rbo
        gl.glBindRenderbuffer (GL.GL_RENDERBUFFER, 0);
        for(int i=0; i<rbo.length; i++)
            {
        // Zero ids are skipped, and rbo[0] is still 0 whenever the depth-texture path was used.
        if (rbo[i] != 0) gl.glDeleteRenderbuffers (1, rbo, i);
         }

        // remove FBO
        gl.glBindFramebuffer (GL.GL_FRAMEBUFFER, 0);
        for(int i=0; i<fbo.length; i++)
            {
        // The default framebuffer is bound before the deletion, so the deleted FBO is not the
        // current target.
        if (fbo[i] != 0) gl.glDeleteFramebuffers (1, fbo, i);
              }

        //remove textures
        gl.glBindTexture (GL.GL_TEXTURE_2D, 0);
        for(int i=0; i<txt.length; i++)
            {
        // All four texture ids from glGenTextures are deleted here, the depth texture included.
        if (txt[i] != 0) gl.glDeleteTextures (1, txt, i);
              }
    }


}
