/*
 * Draws text labels with GLUT bitmap fonts, either at an atom's 3D position or as boxed labels in
 * window pixel coordinates. The label methods first project the atom through the modelview and
 * projection matrices into window coordinates, which are stored in the shared textPosWindow array.
 * They then replace both matrices with a pixel orthographic projection, draw a filled background
 * box, a border outline and the text, and restore the matrices. Font, colors and border width are
 * instance state that each drawing call reads, so set them before drawing. In GL_SELECT render
 * mode a pick matrix limits drawing to a small area around the pick point.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.space.GeomCalc;

import net.java.games.jogl.GL;
import net.java.games.jogl.util.GLUT;

public class GLText
{

    /**
     * Font codes are passed straight to GLUT for drawing and measuring, and getBitmapHeight maps
     * each one to the pixel height used for the label box.
     */
    public final static int SMALL_CHARS = 6;
    public final static int MED_CHARS   = 7;
    public final static int LARGE_CHARS = 8;

    private GL gl;
    private GLUT glut = new GLUT();

    private int font = LARGE_CHARS;
    /**
     * Colors are signed-byte RGBA, where 127 maps to full intensity in the byte color calls; each
     * instance starts with its own default arrays.
     */
    private byte[] foreground = new byte[] {127,127,127,127};
    private byte[] background = new byte[] {0,0,0,127};
    private byte[] border = new byte[] {127,127,127,127};
    /**
     * Window coordinates of the last projected point as x, y and depth. Each label call overwrites
     * them, and drawLabelRelatively replaces x and y with the label corner.
     */
    private double[] textPosWindow = new double[3];
    private float borderWidth = 0.5f;


    public GLText(GL gl)
    {
        this.gl = gl;
    }


    /**
     * Returns the live buffer, not a copy, so its contents change with the next label call.
     */
    public double[] getTextPosition()
    {
        return textPosWindow;
    }


    public double getTextPositionX()
    {
        return textPosWindow[0];
    }


    public double getTextPositionY()
    {
        return textPosWindow[1];
    }


    public void printString(int atomIndex, String str)
    {
        // Only the RGB bytes of the foreground are used here. The raster position takes the atom's
        // coordinates through whatever modelview and projection matrices are current.
        gl.glColor3bv(foreground);
        gl.glRasterPos3d(
            GeomCalc.getX(atomIndex),
            GeomCalc.getY(atomIndex),
            GeomCalc.getZ(atomIndex)
        );
        glut.glutBitmapString(gl,font,str);
    }


    public void printString2D(double x, double y, String str)
    {
        gl.glColor3bv(foreground);
        gl.glRasterPos2d(x,y);
        glut.glutBitmapString(gl,font,str);
    }


    /**
     * Uses the caller's viewport and matrices instead of querying GL, so they must describe the
     * scene the atom is drawn in.
     */
    public void drawLabel(int renderMode, int pickX, int pickY, int atomIndex, String label, int[] viewport, double[] modelview, double[] projection)
    {
        countTextPosWindow(atomIndex,viewport,modelview,projection);
        // Projection yields absolute window coordinates, and subtracting the viewport origin makes
        // them relative to the viewport, which matches the glOrtho range below. Example: viewport
        // (10, 20, 640, 480) and a projected point (310, 250) give (300, 230).
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];

        int x2d = (int)textPosWindow[0];
        int y2d = (int)textPosWindow[1];
        // The box spans the GLUT string width and the font height. With LARGE_CHARS and a 40-pixel
        // string, corner (300, 230) gives (340, 248), and the 2-pixel margin makes the drawn
        // rectangle run from (298, 228) to (342, 250).
        int x2dWidth = x2d + getBitmapLength(font,label);
        int y2dHeight = y2d + getBitmapHeight(font);

        // Both matrices are saved and reset so the label is drawn in pixel units whatever the
        // scene transform is; they are popped in reverse order at the end.
        gl.glMatrixMode(GL.GL_MODELVIEW);                                               // select modelview matrix
	    gl.glPushMatrix();															    // store the modelview matrix
        gl.glLoadIdentity();                                                            // reset modelview matrix
        gl.glMatrixMode(GL.GL_PROJECTION);                                              // select projection matrix
        gl.glPushMatrix();							                                    // store the projection matrix
        gl.glLoadIdentity();                                                            // reset projection matrix

        // Depth testing is off so the label draws over all geometry. It is switched back on at the
        // end whether or not it was on before.
        gl.glDisable(GL.GL_DEPTH_TEST);
        if(renderMode == GL.GL_SELECT)
        {
            // The pick matrix must be multiplied in after the identity and before glOrtho, so
            // selection only hits labels within a 5-by-5 pixel area around the pick point.
            MSpaceGLU.gluPickMatrix(pickX,pickY,5.0,5.0,viewport,gl);
        }
        // One unit equals one viewport pixel, with the origin at the viewport's lower-left corner.
        gl.glOrtho(0,viewport[2],0,viewport[3],-1,1);

        // draw background rectangle
        gl.glColor4bv(background);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        // draw border rctangle
        gl.glLineWidth(borderWidth);
        gl.glColor4bv(border);
        // The same rectangle is drawn again in line mode to outline the filled box.
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        // The raster position is set under the orthographic matrix, so the text starts at the
        // box's lower-left corner, inside the margin.
        printString2D(x2d,y2d,label);

        // The matrix mode is still GL_PROJECTION here, so this pop restores the projection before
        // the mode switches back to pop the modelview.
        gl.glPopMatrix();															    // restore the projection matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);   		                                    // switch back to modelview
	    gl.glPopMatrix();															    // restore the modelview matrix

        // The border pass left line mode on, so fill mode is set again here.
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
    }


    /**
     * Draws the same label as the overload above, but reads the viewport and both matrices from
     * the current GL state. It must be called while the scene's transforms are still loaded.
     */
    public void drawLabel(int renderMode, int pickX, int pickY, int atomIndex, String label)
    {
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport);
        countTextPosWindow(atomIndex,viewport);
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];

        int x2d = (int)textPosWindow[0];
        int y2d = (int)textPosWindow[1];
        int x2dWidth = x2d + getBitmapLength(font,label);
        int y2dHeight = y2d + getBitmapHeight(font);

        gl.glMatrixMode(GL.GL_MODELVIEW);                                               // select modelview matrix
	    gl.glPushMatrix();															    // store the modelview matrix
        gl.glLoadIdentity();                                                            // reset modelview matrix
        gl.glMatrixMode(GL.GL_PROJECTION);                                              // select projection matrix
        gl.glPushMatrix();							                                    // store the projection matrix
        gl.glLoadIdentity();                                                            // reset projection matrix

        gl.glDisable(GL.GL_DEPTH_TEST);
        if(renderMode == GL.GL_SELECT)
        {
            MSpaceGLU.gluPickMatrix(pickX,pickY,5.0,5.0,viewport,gl);
        }
        gl.glOrtho(0,viewport[2],0,viewport[3],-1,1);

        // draw background rectangle
        gl.glColor4bv(background);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        // draw border rctangle
        gl.glLineWidth(borderWidth);
        gl.glColor4bv(border);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        printString2D(x2d,y2d,label);

        gl.glPopMatrix();															    // restore the projection matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);   		                                    // switch back to modelview
	    gl.glPopMatrix();															    // restore the modelview matrix

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
    }


    /**
     * Draws the label offset by (dx, dy) pixels from the projected atom, keeps its box inside the
     * viewport and joins the label corner to the atom point with a line.
     */
    public void drawLabelRelatively(int renderMode, int pickX, int pickY, int atomIndex, String label, int dx, int dy)
    {
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport);
        countTextPosWindow(atomIndex,viewport);
        textPosWindow[0] -= viewport[0];
        textPosWindow[1] -= viewport[1];

        int x2d = (int)textPosWindow[0]+dx;
        int y2d = (int)textPosWindow[1]+dy;
        int x2dWidth = x2d + getBitmapLength(font,label);
        int y2dHeight = y2d + getBitmapHeight(font);

        // Right overflow shifts the label left, and then left overflow shifts it right, so a label
        // wider than the viewport ends flush left and extends past the right edge. Example: width
        // 640, x2d 620 and a 40-pixel string give x2dWidth 660, so x2d becomes 600 and x2dWidth
        // becomes 640.
        if(x2dWidth > viewport[2])
        {
            x2d -= (x2dWidth-viewport[2]);
            x2dWidth = viewport[2];
        }
        if(x2d < 0)
        {
            x2dWidth -= x2d;
            x2d = 0;
        }
        // Vertical clamping follows the same order: the top edge first, then the bottom.
        if(y2dHeight > viewport[3])
        {
            y2d -= (y2dHeight-viewport[3]);
            y2dHeight = viewport[3];
        }
        if(y2d < 0)
        {
            y2dHeight -= y2d;
            y2d = 0;
        }

        gl.glMatrixMode(GL.GL_MODELVIEW);                                               // select modelview matrix
	    gl.glPushMatrix();															    // store the modelview matrix
        gl.glLoadIdentity();                                                            // reset modelview matrix
        gl.glMatrixMode(GL.GL_PROJECTION);                                              // select projection matrix
        gl.glPushMatrix();							                                    // store the projection matrix
        gl.glLoadIdentity();                                                            // reset projection matrix

        gl.glDisable(GL.GL_DEPTH_TEST);
        if(renderMode == GL.GL_SELECT)
        {
            MSpaceGLU.gluPickMatrix(pickX,pickY,5.0,5.0,viewport,gl);
        }
        gl.glOrtho(0,viewport[2],0,viewport[3],-1,1);

        // draw line from the reference point to the label
        gl.glColor3bv(foreground);
        gl.glLineWidth(1.0f);
        // Blending is on only for the connector line and uses whatever blend function is current.
        gl.glEnable(GL.GL_BLEND);
        gl.glBegin(GL.GL_LINES);
            gl.glVertex2d(x2d,y2d);
            // This end of the line reads textPosWindow before it is overwritten below, so these
            // steps must stay in this order.
            gl.glVertex2d((int)textPosWindow[0],(int)textPosWindow[1]);
        gl.glEnd();
        gl.glDisable(GL.GL_BLEND);

        // After this call getTextPosition reports the clamped label corner, not the atom's
        // projected point.
        textPosWindow[0] = x2d;
        textPosWindow[1] = y2d;

        // draw background rectangle
        gl.glColor4bv(background);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        // draw border rctangle
        gl.glLineWidth(borderWidth);
        gl.glColor4bv(border);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glRectd(x2d-2, y2d-2, x2dWidth+2, y2dHeight+2);

        printString2D(x2d,y2d,label);

        gl.glPopMatrix();															    // restore the projection matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);   		                                    // switch back to modelview
	    gl.glPopMatrix();															    // restore the modelview matrix

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
    }


    /**
     * Calculates the atom's screen coordinates.
     */
    private void countTextPosWindow(int atomIndex, int[] viewport)
    {
        // Reads the matrices in effect at the time of the call, so it runs before the label
        // methods load identity matrices. The depth result lands in textPosWindow[2].
        double[] modelview = new double[16];
        double[] projection = new double[16];
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview);
	    gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection);
        MSpaceGLU.gluProject(GeomCalc.getX(atomIndex),GeomCalc.getY(atomIndex),GeomCalc.getZ(atomIndex),modelview,projection,viewport,textPosWindow);
    }


    /**
     * Projects with the matrices and viewport supplied by the caller and does not read GL matrix
     * state.
     */
    private void countTextPosWindow(int atomIndex, int[] viewport, double[] modelview, double[] projection)
    {
        MSpaceGLU.gluProject(GeomCalc.getX(atomIndex),GeomCalc.getY(atomIndex),GeomCalc.getZ(atomIndex),modelview,projection,viewport,textPosWindow);
    }


    /**
     * Draws a boxed label at window pixel (x, y) without projecting an atom. Width and height set
     * the orthographic range, so passing the viewport size gives one unit per pixel. There is no
     * pick-matrix step, and lighting is switched off and then back on unconditionally.
     */
    public void drawLabel2D(int x, int y, int width, int height, String label)
    {
        gl.glDisable(GL.GL_LIGHTING);
        int x2dWidth = x + getBitmapLength(font,label);
        int y2dHeight = y + getBitmapHeight(font);

        gl.glMatrixMode(GL.GL_MODELVIEW);                                               // select modelview matrix
	    gl.glPushMatrix();															    // store the modelview matrix
        gl.glLoadIdentity();                                                            // reset modelview matrix
        gl.glMatrixMode(GL.GL_PROJECTION);                                              // select projection matrix
        gl.glPushMatrix();							                                    // store the projection matrix
        gl.glLoadIdentity();                                                            // reset projection matrix

        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glOrtho(0,width,0,height,-1,1);

        // draw background rectangle
        gl.glLineWidth(borderWidth);
        // The three-component color calls set alpha to full, so the transparency bytes don't
        // affect this label's box or border.
        gl.glColor3bv(background);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glRectd(x-2, y-2, x2dWidth+2, y2dHeight+2);

        // draw border rctangle
        gl.glColor3bv(border);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glRectd(x-2, y-2, x2dWidth+2, y2dHeight+2);

        printString2D(x,y,label);

        gl.glPopMatrix();															    // restore the projection matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);   		                                    // switch back to modelview
	    gl.glPopMatrix();															    // restore the modelview matrix

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }


    public void setFont(int font)
    {
        this.font = font;
    }


    /**
     * Stores the caller's array itself, so later changes to it affect the label colors, and the
     * transparency setters write into it. The array needs at least four elements for those
     * setters.
     */
    public void setForegroundColor(byte[] foreground)
    {
        this.foreground = foreground;
    }


    public void setBackgroundColor(byte[] background)
    {
        this.background = background;
    }


    public void setBorderColor(byte[] border)
    {
        this.border = border;
    }


    /**
     * Writes the alpha byte in place into the stored array, which may be an array a caller passed
     * to setForegroundColor.
     */
    public void setForegroundTransparency(byte alpha)
    {
        this.foreground[3] = alpha;
    }


    public void setBackgroundTransparency(byte alpha)
    {
        this.background[3] = alpha;
    }


    public void setBorderTransparency(byte alpha)
    {
        this.border[3] = alpha;
    }


    public void setBorderWidth(float width)
    {
        this.borderWidth = width;
    }


    /**
     * Measures with the font passed in, not with this object's current font.
     */
    public int getBitmapLength(int font, String string)
    {
        return glut.glutBitmapLength(font,string);
    }


    /**
     * Any unknown font code falls back to the large height of 18 pixels.
     */
    public int getBitmapHeight(int font)
    {
        switch(font)
        {
            case GLText.SMALL_CHARS: return 10;
            case GLText.MED_CHARS: return 12;
            case GLText.LARGE_CHARS: return 18;
            default: return 18;
        }
    }
}
