package beldetia.marvin.util;

import java.awt.Color;
import java.io.Serializable;

/**
 * This contains a few shades between two colors or a few fixed colors
 * and does not know anything about molecular rendering or depiction.
 */
public class Shades implements Serializable {

    /**
     * Only the shades table carries state after the first getColor call, because the two end
     * colors are cleared once it is built.
     */
    private static final long serialVersionUID = 1261126851166546916L;

    private Color bgColor;
    private Color fgColor;
    private int numShades;
    private Color[] shades;


    /**
     * Creates shades from background to foreground color.
     * It is always an interpolation from background to foreground for example
     * if the background color is black and the foreground color is red than the
     * end color is 'red'.
     *
     *
     * @param fg        foreground color
     * @param bg        background color
     * @param n         number of shades
     */
    public Shades(Color fg, Color bg, int n) {
        fgColor = fg;
        bgColor = bg;
        numShades = n;
    }

    /**
     * Creates fixed color that will be used regardless of what fraction
     * is passed to getColor
     *
     * @param c the fixed color
     */
    public Shades(Color c) {
        shades = new Color[1];
        shades[0] = c;
    }


    /**
     * Returns a color interpolated between the background and the
     * foreground color. The fractional parameter, a double between 0
     * and 1, is a position parameter along the line from the background
     * color to the foreground color.
     *
     * @param fractional A double between 0 (background) and 1 (foreground).
     * @return Color The color at a fractional distance between the two colors.
     */
    public Color getColor(double fractional) {
        // The 0.01 keeps fractional 1.0 inside the table. With 10 shades, 1.0 gives 9.99, which
        // becomes index 9, and 0.5 gives 4.995, which becomes index 4. For the one-color
        // constructor numShades is 0, so any fractional from 0 to 1 gives index 0.
        int colpos = (int) (fractional * ((double) numShades - 0.01));

        // The table is built only once, so later changes to the shade count have no effect.
        if (shades == null) { // computed lazily on first use

            shades = new Color[numShades];
            Color col_a = bgColor;
            Color col_b = fgColor;

            int ar = col_a.getRed();
            int ag = col_a.getGreen();
            int ab = col_a.getBlue();
            int br = col_b.getRed();
            int bg = col_b.getGreen();
            int bb = col_b.getBlue();
            int colcount = shades.length - 1;

            shades[0] = col_a;
            // With one shade colcount is 0, so this overwrites slot 0 and the foreground color
            // wins.
            shades[colcount] = col_b;

            for (int i = 1; i < colcount; i++) {
                // Each channel is rounded to the nearest integer. For black to red over 3 shades,
                // the middle red is 0 + 0.5 * 255 + 0.5 = 128.
                double d = ((double) i / (double) colcount);
                shades[i] = new Color((int) ((ar + d * (br - ar)) + 0.5),
                        (int) ((ag + d * (bg - ag)) + 0.5),
                        (int) ((ab + d * (bb - ab)) + 0.5));
            }

            // The table is never rebuilt, so the end colors are no longer needed.
            bgColor = null;
            fgColor = null;

        }

        return shades[colpos];
    }
}
