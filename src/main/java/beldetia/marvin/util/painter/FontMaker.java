package beldetia.marvin.util.painter;

import java.awt.Font;
import java.awt.Graphics;

public class FontMaker {

    private static Object fontcacheLock = new Object();
    /**
     * Indexed by style, then size; style must be 0 to 3, the four plain, bold and italic
     * combinations.
     */
    private static Font fontcache[][] = new Font[4][];

    public static void staticReset() {
        fontcache = new Font[4][0];

    }
    /**
     * 
     * @param style Font.PLAIN , Font.BOLD , Font.ITALIC , or Font.BOLD|Font.ITALIC
     * @param size the size of the font
     * @param font the font to be cloned
     * @return the cached font with the given style and size
     */
    
    public static Font makeFont(int style, int size, Font font) {
        Font ret;
        
        synchronized (fontcacheLock) {
            // Access is serialized on the lock because the cache is static and shared by all
            // painters.
            Font fnt[] = fontcache[style];
            if (fnt == null) {
                // Each style row grows to size plus one when a larger size is asked for, keeping
                // fonts already made.
                fontcache[style] = fnt = new Font[size+1];
            } else {
                if (size >= fnt.length) {
                    fnt = new Font[size+1];
                    System.arraycopy(fontcache[style], 0, fnt, 0, (fontcache[style]).length);
                    fontcache[style] = fnt;
                }
            }

            Font n = fnt[size];

            if (n == null) {
                // Cached by style and size only, so the first font name used for a size is
                // returned for later calls with any other name.
                n = new Font(font.getName(), style, size);
                fnt[size] = n;
            }

            ret = n;
        }

        return ret;
    }

    /**
     * Create (if needed) all the fonts used by the molecule painter.
     */
    public static Font[] initFonts(Graphics g, Font[] fsrc, double _ptnorm, double zoom, Font molpainterFont) {
        double[] ptnorm = new double[4];
        int[] fontStyle = new int[4];
	// Slots 2 and 3 are the smaller fonts, 1.3 times smaller; for ptnorm 13 and zoom 1 they get
	// size 10.
	ptnorm[3] = (_ptnorm / 1.3);
	ptnorm[2] = (_ptnorm / 1.3);
	ptnorm[0] = _ptnorm;
	ptnorm[1] = _ptnorm;
        fontStyle[3] = Font.PLAIN;
        fontStyle[2] = Font.PLAIN;
        fontStyle[0] = Font.PLAIN;
        fontStyle[1] = Font.ITALIC;
      

        Font[] fdst = new Font[6];
        // fsrc must not hold more than six fonts; its fonts are reused when the size still
        // matches.
        System.arraycopy(fsrc, 0, fdst, 0, fsrc.length);
        for (int i = 0; i <= 3; i++) {
            // Rounds to the nearest point; sizes below 2 or a negative ptnorm leave the slot null.
            int fsize = (int)(zoom * ptnorm[i] + 0.5);            
            //safety box around sane font sizes
            if (fsize > 1200) {
                fsize = 1200;
            }
            if ((ptnorm[i]<0)||(fsize < 2)) {
                fdst[i] = null;
            } else {
                if ((fdst[i] == null) || (fdst[i].getSize() != fsize)) {
                    fdst[i] = makeFont(fontStyle[i], fsize, molpainterFont);
                }
            }
        }
        // if any of the smaller fonts is missing, drop the label font too
        if (fdst[0] == null ||
                fdst[1] == null ||
                fdst[3] == null ||
                fdst[2] == null) {
            fdst[0] = null;
        }
        if (fdst[0] != null)
        {
            // Slot 4 is bold at the label size and slot 5 bold at 1.5 times it, so size 12 gives
            // 18.
            fdst[4] = makeFont(Font.BOLD, fdst[0].getSize(), molpainterFont);
            fdst[5] = makeFont(Font.BOLD, fdst[0].getSize() * 18 / 12, molpainterFont);
        }
        return fdst;
    }
}
