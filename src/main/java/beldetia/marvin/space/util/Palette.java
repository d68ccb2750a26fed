/*
 * Maps a number to an RGB color by linear interpolation along an ordered list of colors spread
 * evenly over [min, max]. In two-pole mode, which the three-argument constructor sets, only the
 * first three colors are used. Values below lowerCutoff get a gradient from the first color to the
 * second, values up to upperCutoff get the second color flat, and values above that get a gradient
 * from the second color to the third. Colors are stored as floats from 0 to 1, and they can also
 * be given or returned as signed bytes scaled by 127.
 */
package beldetia.marvin.space.util;

/**
 * Handles a palette for mapping 1D numbers to colors.
 *
 */
public class Palette
{
    private double min = 0;
    private double max = 1;
    private boolean twoPolePalette = false;
    private double center = 0;
    private double lowerCutoff = 0;
    private double upperCutoff = 0;

    /**
     * The backing storage may be larger than colorCount, and only the first colorCount rows hold
     * valid colors.
     */
    private float[][] colors = {
        new float[] {0,0,0},
        new float[] {1,1,1}
    };
    private int colorCount = 2;


    /**
     * Creates a new palette.
     * The min and max values are set to 0 and 1.
     */
    public Palette()
    {

    }


    /**
     * Creates a new palette.
     */
    public Palette(double min, double max)
    {
        this.min = min;
        this.max = max;
    }


    /**
     * Creates a new palette.
     */
    public Palette(double min, double max, double center)
    {
        this.min = min;
        this.max = max;
        this.center = center;
        twoPolePalette = true;
    }


    public void setMin(double min)
    {
        this.min = min;
    }


    public double getMin()
    {
        return min;
    }


    public void setMax(double max)
    {
        this.max = max;
    }


    public double getMax()
    {
        return max;
    }


    public void setLowerCutoff(double cutoff)
    {
        this.lowerCutoff = cutoff;
    }


    public void setUpperCutoff(double cutoff)
    {
        this.upperCutoff = cutoff;
    }


    /**
     * Clears the palette.
     */
    public void clear()
    {
        // After clearing, getColor returns only black until colors are added with putColor.
        colors = new float[0][3];
        colorCount = 0;
    }


    public boolean inside(double value)
    {
        return value>=min && value<=max;
    }


    /**
     * Inserts an RGB color vector to the end of this palette.
     */
    public void putColor(float[] rgb)
    {
        checkSpace();
        colors[colorCount][0] = rgb[0];
        colors[colorCount][1] = rgb[1];
        colors[colorCount][2] = rgb[2];
        colorCount++;
    }


    public void putColor(byte[] rgb)
    {
        checkSpace();
        // Byte components are divided by 127, so 127 becomes 1.0.
        colors[colorCount][0] = rgb[0]/127.0f;
        colors[colorCount][1] = rgb[1]/127.0f;
        colors[colorCount][2] = rgb[2]/127.0f;
        colorCount++;
    }


    /**
     * Returns an RGB color vector associated to the input value.
     */
    public float[] getColor(double value)
    {
        // An empty palette returns black as a new array.
        if(colorCount == 0)
            return new float[3];
        if(twoPolePalette)
            return getTwoPoleColor(value);

        // The value's fraction of the range is scaled to a fractional color index. Example: min 0,
        // max 10, three colors and value 7.5 give idx 1.5, so i is 1 and the result lies halfway
        // between colors 1 and 2. Equal min and max always give index 0.
        float idx = max == min ? 0 : (float)((value-min)/(max-min))*(float)(colorCount-1);
        int i = (int)idx;
        // Values below min, or at or above max, return the stored end color array itself, so
        // writing into the result changes the palette.
        if(idx < 0)
            return colors[0];
        if(i >= colorCount-1)
            return colors[colorCount-1];
        float interpolator = idx-(float)i;

        float[] color = new float[3];
        color[0] = (1.0f-interpolator)*colors[i][0]+interpolator*colors[i+1][0];
        color[1] = (1.0f-interpolator)*colors[i][1]+interpolator*colors[i+1][1];
        color[2] = (1.0f-interpolator)*colors[i][2]+interpolator*colors[i+1][2];

        return color;
    }


    /**
     * Reads colors 0 to 2, so at least three colors must be present. Example: with min 0,
     * lowerCutoff 2, upperCutoff 4 and max 10, value 1 lies halfway from color 0 to color 1, value
     * 3 returns color 1, and value 7 lies halfway from color 1 to color 2.
     */
    private float[] getTwoPoleColor(double value)
    {
        float interpolator;

        // in the lower subpalette
        if(value < lowerCutoff)
        {
            interpolator = (float)(lowerCutoff == min ? 0 : (value-min)/(lowerCutoff-min));
            if(interpolator < 0)
                return colors[0];
            if(interpolator >= 1.0f)
                return colors[1];

            float[] color = new float[3];
            color[0] = (1.0f-interpolator)*colors[0][0]+interpolator*colors[1][0];
            color[1] = (1.0f-interpolator)*colors[0][1]+interpolator*colors[1][1];
            color[2] = (1.0f-interpolator)*colors[0][2]+interpolator*colors[1][2];

            return color;
        }

        // in the dead zone
        if(value < upperCutoff)
            return colors[1];

        // in the upper subpalette
        interpolator = (float)(max == upperCutoff ? 0 : (value-upperCutoff)/(max-upperCutoff));
        if(interpolator < 0)
            return colors[1];
        if(interpolator >= 1.0f)
            return colors[2];

        float[] color = new float[3];
        color[0] = (1.0f-interpolator)*colors[1][0]+interpolator*colors[2][0];
        color[1] = (1.0f-interpolator)*colors[1][1]+interpolator*colors[2][1];
        color[2] = (1.0f-interpolator)*colors[1][2]+interpolator*colors[2][2];

        return color;
    }


    public byte[] getByteColor(double value)
    {
        float[] rgb = getColor(value);
        byte[] byteRgb = new byte[3];
        // Scaling by 127 truncates, so 0.5 becomes 63.
        byteRgb[0] = (byte)(rgb[0]*127.0f);
        byteRgb[1] = (byte)(rgb[1]*127.0f);
        byteRgb[2] = (byte)(rgb[2]*127.0f);

        return byteRgb;
    }


    private void checkSpace()
    {
        if(colorCount < colors.length)
            return;

        // Capacity doubles, and an empty array grows to 4. Rows are copied into the larger array
        // by reference.
        float[][] placeholder = new float[(colors.length>0?colors.length:2)*2][3];
        System.arraycopy(colors,0,placeholder,0,colors.length);
        colors = placeholder;
    }


    public void printColor(float[] color)
    {
        System.out.println("[ "+color[0]+", "+color[1]+", "+color[2]+"]");
    }


    public void printColor(int valueIdx)
    {
        System.out.println("[ "+colors[valueIdx][0]+", "+colors[valueIdx][1]+", "+colors[valueIdx][2]+"]");
    }
}
