package beldetia.marvin.util;

import java.io.Serializable;

/**
 * <p>This class is used for scaling (zooming on) molecule image when
 * creating pictures from it.</p>
 */

public class MolImageSize implements java.lang.Cloneable, java.io.Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -5798208351774983109L;

    /** Size of the x dimension of the picture */
    public int width = 0;
    /** Size of the y-dimension of the picture */
    public int height = 0;
    /** Zoom factor */
    public double scale = 0.0;

    /**
     * Constructs the default size for picture export.
     */
    public MolImageSize() {
    }

    /**
     * Constructs the desired size for the exported picture(s).
     *
     * @param width  the width
     * @param height the height
     * @param scale  the zoom factor
     */
    public MolImageSize(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /**
     * @return the string representation of the scaling parameters.
     */
    public String toString() {
        // For 200 by 100 at scale 1.5 this gives "w200,h100,scale1.5".
        return "w" + width + ",h" + height + ",scale" + scale;
    }

    public Object clone() {
        // A new instance of the same three values; since all fields are primitives, the copy is
        // independent of the original.
        return new MolImageSize(width, height, scale);
    }
}
