/*
 * Stand-in for the old JOGL net.java.games.jogl.GL, which no registry serves.
 * It hands every call on to a JOGL 2.6.0 GL2 (com.jogamp.opengl) and holds only the members the
 * viewer calls: the GL constants it names and one method per form it calls. The array forms
 * without an offset, and the int[] forms of glDrawElements, glDrawPixels, glReadPixels and
 * glTexImage2D, are the old API's; they pass offset 0 or a wrapping buffer to JOGL 2.
 * The old API also took every buffer from its start, whatever its position; JOGL 2 starts at the
 * position, so the buffers are handed on from their start.
 */
package net.java.games.jogl;

import java.nio.Buffer;
import java.nio.IntBuffer;

import com.jogamp.opengl.GL2;

/**
 * An OpenGL context's fixed-function API as the viewer calls it. Whoever owns the drawable
 * creates one over its GL2, e.g. <code>new GL(drawable.getGL().getGL2())</code>, and hands it to
 * the cells and components.
 */
public class GL
{
    public static final int GL_ACCUM = GL2.GL_ACCUM;
    public static final int GL_ACCUM_BUFFER_BIT = GL2.GL_ACCUM_BUFFER_BIT;
    public static final int GL_AMBIENT = GL2.GL_AMBIENT;
    public static final int GL_BACK = GL2.GL_BACK;
    public static final int GL_BGR = GL2.GL_BGR;
    public static final int GL_BLEND = GL2.GL_BLEND;
    public static final int GL_BYTE = GL2.GL_BYTE;
    public static final int GL_CCW = GL2.GL_CCW;
    public static final int GL_CLIENT_PIXEL_STORE_BIT = GL2.GL_CLIENT_PIXEL_STORE_BIT;
    public static final int GL_CLIP_PLANE0 = GL2.GL_CLIP_PLANE0;
    public static final int GL_CLIP_PLANE1 = GL2.GL_CLIP_PLANE1;
    public static final int GL_CLIP_PLANE2 = GL2.GL_CLIP_PLANE2;
    public static final int GL_CLIP_PLANE3 = GL2.GL_CLIP_PLANE3;
    public static final int GL_CLIP_PLANE4 = GL2.GL_CLIP_PLANE4;
    public static final int GL_CLIP_PLANE5 = GL2.GL_CLIP_PLANE5;
    public static final int GL_COLOR_ARRAY = GL2.GL_COLOR_ARRAY;
    public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
    public static final int GL_COMPILE = GL2.GL_COMPILE;
    public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
    public static final int GL_CW = GL2.GL_CW;
    public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
    public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
    public static final int GL_FILL = GL2.GL_FILL;
    public static final int GL_FLOAT = GL2.GL_FLOAT;
    public static final int GL_FOG = GL2.GL_FOG;
    public static final int GL_FOG_END = GL2.GL_FOG_END;
    public static final int GL_FOG_START = GL2.GL_FOG_START;
    public static final int GL_FRONT = GL2.GL_FRONT;
    public static final int GL_FRONT_AND_BACK = GL2.GL_FRONT_AND_BACK;
    public static final int GL_LIGHTING = GL2.GL_LIGHTING;
    public static final int GL_LINE = GL2.GL_LINE;
    public static final int GL_LINES = GL2.GL_LINES;
    public static final int GL_LINE_LOOP = GL2.GL_LINE_LOOP;
    public static final int GL_LINE_SMOOTH = GL2.GL_LINE_SMOOTH;
    public static final int GL_LINE_STIPPLE = GL2.GL_LINE_STIPPLE;
    public static final int GL_LINE_STRIP = GL2.GL_LINE_STRIP;
    public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
    public static final int GL_MODELVIEW_MATRIX = GL2.GL_MODELVIEW_MATRIX;
    public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
    public static final int GL_PACK_ALIGNMENT = GL2.GL_PACK_ALIGNMENT;
    public static final int GL_POINT = GL2.GL_POINT;
    public static final int GL_POINTS = GL2.GL_POINTS;
    public static final int GL_PROJECTION = GL2.GL_PROJECTION;
    public static final int GL_PROJECTION_MATRIX = GL2.GL_PROJECTION_MATRIX;
    public static final int GL_QUAD_STRIP = GL2.GL_QUAD_STRIP;
    public static final int GL_RENDER = GL2.GL_RENDER;
    public static final int GL_RETURN = GL2.GL_RETURN;
    public static final int GL_RGBA = GL2.GL_RGBA;
    public static final int GL_SELECT = GL2.GL_SELECT;
    public static final int GL_SHININESS = GL2.GL_SHININESS;
    public static final int GL_SPECULAR = GL2.GL_SPECULAR;
    public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
    public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
    public static final int GL_TRIANGLES = GL2.GL_TRIANGLES;
    public static final int GL_TRIANGLE_FAN = GL2.GL_TRIANGLE_FAN;
    public static final int GL_TRIANGLE_STRIP = GL2.GL_TRIANGLE_STRIP;
    public static final int GL_UNPACK_ALIGNMENT = GL2.GL_UNPACK_ALIGNMENT;
    public static final int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;
    public static final int GL_UNSIGNED_INT = GL2.GL_UNSIGNED_INT;
    public static final int GL_VIEWPORT = GL2.GL_VIEWPORT;


    private final GL2 gl;
    /**
     * Unlike the old JOGL GL, this wrapper keeps its own state: glNewList sets this flag and
     * glEndList clears it. A list opened directly on the GL2, or through another wrapper over it,
     * is not seen.
     */
    private boolean compiling = false;


    public GL(GL2 gl)
    {
        this.gl = gl;
    }


    public void glAccum(int op, float value) { gl.glAccum(op, value); }
    public void glArrayElement(int i) { gl.glArrayElement(i); }
    public void glBegin(int mode) { gl.glBegin(mode); }
    public void glBlendFunc(int sfactor, int dfactor) { gl.glBlendFunc(sfactor, dfactor); }
    public void glCallList(int list) { gl.glCallList(list); }
    public void glClear(int mask) { gl.glClear(mask); }
    public void glClipPlane(int plane, double[] equation) { gl.glClipPlane(plane, equation, 0); }
    public void glColor3bv(byte[] v) { gl.glColor3bv(v, 0); }
    public void glColor3d(double red, double green, double blue) { gl.glColor3d(red, green, blue); }
    public void glColor3f(float red, float green, float blue) { gl.glColor3f(red, green, blue); }
    public void glColor3fv(float[] v) { gl.glColor3fv(v, 0); }
    public void glColor4b(byte red, byte green, byte blue, byte alpha) { gl.glColor4b(red, green, blue, alpha); }
    public void glColor4bv(byte[] v) { gl.glColor4bv(v, 0); }
    public void glColor4f(float red, float green, float blue, float alpha) { gl.glColor4f(red, green, blue, alpha); }
    public void glColorPointer(int size, int type, int stride, Buffer pointer) { gl.glColorPointer(size, type, stride, fromStart(pointer)); }
    public void glCullFace(int mode) { gl.glCullFace(mode); }
    public void glDepthMask(boolean flag) { gl.glDepthMask(flag); }
    public void glDisable(int cap) { gl.glDisable(cap); }
    public void glDisableClientState(int array) { gl.glDisableClientState(array); }
    /**
     * While the flag is set, this call, glDrawElements and glEnd each also record a call of list 0
     * into the list being compiled, which the real API would not add. Outside compilation nothing
     * extra is sent.
     */
    public void glDrawArrays(int mode, int first, int count) { gl.glDrawArrays(mode, first, count); endPrimitive(); }
    public void glDrawBuffer(int mode) { gl.glDrawBuffer(mode); }
    public void glDrawElements(int mode, int count, int type, int[] indices) { gl.glDrawElements(mode, count, type, IntBuffer.wrap(indices)); endPrimitive(); }
    public void glDrawPixels(int width, int height, int format, int type, int[] pixels) { gl.glDrawPixels(width, height, format, type, IntBuffer.wrap(pixels)); }
    public void glEnable(int cap) { gl.glEnable(cap); }
    public void glEnableClientState(int array) { gl.glEnableClientState(array); }
    public void glEnd() { gl.glEnd(); endPrimitive(); }
    public void glEndList() { compiling = false; gl.glEndList(); }
    public void glFogf(int pname, float param) { gl.glFogf(pname, param); }
    public void glFrontFace(int mode) { gl.glFrontFace(mode); }
    public void glFrustum(double left, double right, double bottom, double top, double zNear, double zFar) { gl.glFrustum(left, right, bottom, top, zNear, zFar); }
    public int glGenLists(int range) { return gl.glGenLists(range); }
    public void glGetDoublev(int pname, double[] params) { gl.glGetDoublev(pname, params, 0); }
    public int glGetError() { return gl.glGetError(); }
    public void glGetFloatv(int pname, float[] params) { gl.glGetFloatv(pname, params, 0); }
    public void glGetIntegerv(int pname, int[] params) { gl.glGetIntegerv(pname, params, 0); }
    public void glInitNames() { gl.glInitNames(); }
    public boolean glIsList(int list) { return gl.glIsList(list); }
    public void glLineStipple(int factor, short pattern) { gl.glLineStipple(factor, pattern); }
    public void glLineWidth(float width) { gl.glLineWidth(width); }
    public void glLoadIdentity() { gl.glLoadIdentity(); }
    public void glMaterialf(int face, int pname, float param) { gl.glMaterialf(face, pname, param); }
    public void glMaterialfv(int face, int pname, float[] params) { gl.glMaterialfv(face, pname, params, 0); }
    public void glMatrixMode(int mode) { gl.glMatrixMode(mode); }
    public void glMultMatrixd(double[] m) { gl.glMultMatrixd(m, 0); }
    public void glMultMatrixf(float[] m) { gl.glMultMatrixf(m, 0); }
    public void glNewList(int list, int mode) { gl.glNewList(list, mode); compiling = true; }
    public void glNormal3d(double nx, double ny, double nz) { gl.glNormal3d(nx, ny, nz); }
    public void glNormalPointer(int type, int stride, Buffer pointer) { gl.glNormalPointer(type, stride, fromStart(pointer)); }
    public void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) { gl.glOrtho(left, right, bottom, top, zNear, zFar); }
    public void glPixelStorei(int pname, int param) { gl.glPixelStorei(pname, param); }
    public void glPointSize(float size) { gl.glPointSize(size); }
    public void glPolygonMode(int face, int mode) { gl.glPolygonMode(face, mode); }
    public void glPopClientAttrib() { gl.glPopClientAttrib(); }
    public void glPopMatrix() { gl.glPopMatrix(); }
    public void glPopName() { gl.glPopName(); }
    public void glPushClientAttrib(int mask) { gl.glPushClientAttrib(mask); }
    public void glPushMatrix() { gl.glPushMatrix(); }
    public void glPushName(int name) { gl.glPushName(name); }
    public void glRasterPos2d(double x, double y) { gl.glRasterPos2d(x, y); }
    public void glRasterPos3d(double x, double y, double z) { gl.glRasterPos3d(x, y, z); }
    public void glReadPixels(int x, int y, int width, int height, int format, int type, int[] pixels) { gl.glReadPixels(x, y, width, height, format, type, IntBuffer.wrap(pixels)); }
    public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { gl.glReadPixels(x, y, width, height, format, type, fromStart(pixels)); }
    public void glRectd(double x1, double y1, double x2, double y2) { gl.glRectd(x1, y1, x2, y2); }
    public int glRenderMode(int mode) { return gl.glRenderMode(mode); }
    public void glRotated(double angle, double x, double y, double z) { gl.glRotated(angle, x, y, z); }
    public void glScaled(double x, double y, double z) { gl.glScaled(x, y, z); }
    public void glScissor(int x, int y, int width, int height) { gl.glScissor(x, y, width, height); }
    public void glSelectBuffer(int size, IntBuffer buffer) { gl.glSelectBuffer(size, (IntBuffer)fromStart(buffer)); }
    public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, int[] pixels) { gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, IntBuffer.wrap(pixels)); }
    public void glTranslated(double x, double y, double z) { gl.glTranslated(x, y, z); }
    public void glVertex2d(double x, double y) { gl.glVertex2d(x, y); }
    public void glVertex2dv(double[] v) { gl.glVertex2dv(v, 0); }
    public void glVertex3d(double x, double y, double z) { gl.glVertex3d(x, y, z); }
    public void glVertex3f(float x, float y, float z) { gl.glVertex3f(x, y, z); }
    public void glVertex3fv(float[] v) { gl.glVertex3fv(v, 0); }
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) { gl.glVertexPointer(size, type, stride, fromStart(pointer)); }
    public void glViewport(int x, int y, int width, int height) { gl.glViewport(x, y, width, height); }


    /**
     * Mesa 22.3 (Debian 12's) crashes when it plays back in select mode, as picking does, a
     * display list whose vertex block holds primitives of different kinds, such as a sphere's
     * fan, strip and fan. So while a list is compiled, each primitive is closed off by a call of
     * list 0: that is never a list and does nothing, but it ends Mesa's vertex block.
     */
    private void endPrimitive()
    {
        if (compiling) gl.glCallList(0);
    }


    /**
     * A view of the buffer's memory from its start (the old API ignored the position); a direct
     * buffer's view points at the same memory.
     */
    private static Buffer fromStart(Buffer buffer)
    {
        // The duplicate shares the original's content but has its own position, so the caller's
        // buffer keeps its position. The limit is kept, so elements past it are still not passed
        // on.
        return buffer.duplicate().rewind();
    }
}
