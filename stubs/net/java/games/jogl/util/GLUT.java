/*
 * Stand-in for the old JOGL net.java.games.jogl.util.GLUT, which no registry serves.
 * It hands on to JOGL 2.6.0's com.jogamp.opengl.util.gl2.GLUT and holds only the members the
 * viewer calls. The font ids 6, 7 and 8 (BITMAP_HELVETICA_10, _12 and _18) are the same there.
 */
package net.java.games.jogl.util;

import net.java.games.jogl.GL;

/**
 * Bitmap-font text at the current raster position.
 */
public class GLUT
{
    private final com.jogamp.opengl.util.gl2.GLUT glut = new com.jogamp.opengl.util.gl2.GLUT();


    /**
     * Draws the string. JOGL 2 draws into the context current on this thread, which is the
     * one that <code>gl</code> wraps while the viewer draws.
     */
    public void glutBitmapString(GL gl, int font, String string)
    {
        // The gl argument is ignored here, unlike the old GLUT, which drew through it.
        glut.glutBitmapString(font,string);
    }


    /**
     * Width of the string in pixels.
     */
    public int glutBitmapLength(int font, String string)
    {
        return glut.glutBitmapLength(font,string);
    }
}
