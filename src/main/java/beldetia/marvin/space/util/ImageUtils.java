package beldetia.marvin.space.util;

import java.awt.image.BufferedImage;

import net.java.games.jogl.GL;

public class ImageUtils
{
    /**
     * Reads a rectangular pixel region from the color buffer and returns a <code>BufferedImage</code>.
     */
    public static BufferedImage readPixels(GL gl, int x, int y, int width, int height)
    {
        BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        readPixels(gl,x,y,width,height,image);

        return image;
    }


    /**
     * Reads a rectangular pixel region from the color buffer and stores
     * it in the input <code>BufferedImage</code>.
     */
    public static void readPixels(GL gl, int x, int y, int width, int height, BufferedImage image)
    {
        // The image must be at least width x height for setRGB.
        int[] pixels = new int[width*height];
        System.out.println(image.getColorModel());

        // OpenGL has a different pixel buffer layout than java, so we have to fix that

        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
        // This packed type is shared with drawPixels and texImage2D, and the convert routines
        // assume its byte order.
        gl.glReadPixels(x, y, width, height, GL.GL_RGBA, 32821, pixels);
        gl.glPopClientAttrib();

        // convert from gl to java pixel data layout
        convertGLToJava(width,height,pixels);
        image.setRGB(0, 0, width, height, pixels, 0, width);
    }


    /**
     * Draws the input <code>BufferedImage</code> into the frame buffer.
     */
    public static void drawPixels(GL gl, BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0,0,width,height,null,0,width);

        // OpenGL has a different pixel buffer layout than java, so we have to fix that
        // convert from java to gl pixel data layout

        convertJavaToGL(width,height,pixels);

        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        // Each row is width ints, so rows are always 4-byte aligned.
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        gl.glDrawPixels(width,height,GL.GL_RGBA,32821,pixels);
        gl.glPopClientAttrib();
    }


    /**
     * Loads the input <code>BufferedImage</code> as the current 2D texture image.
     */
    public static void texImage2D(GL gl, BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0,0,width,height,null,0,width);

        convertJavaToGL(width,height,pixels);

        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0,4,width,height,0,GL.GL_RGBA,32821,pixels);
        gl.glPopClientAttrib();
    }


    /* OpenGL stores rows bottom-up with RGBA pixels,
     * Java stores rows top-down with ARGB pixels.
     * The conversions flip the rows and rotate the channel bytes.
     */
    private static void convertJavaToGL(int width, int height, int[] pixels)
    {
        // n walks down from the top row and m up from the bottom, swapping rows until they meet.
        // With odd heights the middle row is read and written once per pixel. Height 0 does
        // nothing.
        int m = height-1;
        for(int n=0; m>=n; n++,m--)
            for (int a = 0; a < width; a++)
            {
                int q = pixels[n*width+a];	// pixel of the upper row
                int r = pixels[m*width+a];	// mirrored pixel of the lower row

                // Rotates left by one byte: 0xAARRGGBB becomes 0xRRGGBBAA.
                q = q<<8 | (q & 0xFF000000)>>>24;

                r = r<<8 | (r & 0xFF000000)>>>24;

                pixels[n*width+a] = r;		// move the lower pixel up
                pixels[m*width+a] = q;		// move the upper pixel down
            }
    }


    private static void convertGLToJava(int width, int height, int[] pixels)
    {
        int m = height-1;
        for(int n=0; m>=n; n++,m--)
            for (int a = 0; a < width; a++)
            {
                int q = pixels[n*width+a];	// pixel of the upper row
                int r = pixels[m*width+a];	// mirrored pixel of the lower row

                // Rotates right by one byte: 0xRRGGBBAA becomes 0xAARRGGBB.
                q = (q & 0x000000FF)<<24 | q>>>8;

                r = (r & 0x000000FF)<<24 | r>>>8;

                pixels[n*width+a] = r;		// move the lower pixel up
                pixels[m*width+a] = q;		// move the upper pixel down
            }
    }


    private static void printData(int width, int height, int[] data)
    {
        System.out.println("");
        for(int i=0; i<height; i++)
        {
            for(int j=0; j<width; j++)
            {
                System.out.print(data[i*width+j]+" ");
            }

            System.out.println("");
        }
        System.out.println("");
    }
}
