/*
 * Draws cached, shaded ball images of atoms for space-filling display. modfunc must run first: it
 * stores the background color, painter and magnification, decodes the color scheme and set
 * coloring from the painter's display options, and empties the image cache. getSomething then maps
 * each atom to a cache key from its set, residue or element. It builds the image for that key on
 * first use from the painter's color for the atom.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

public class Spacefill extends MarvinModule implements DispOptConstants {

    private Color bgcolor = null;
    private Color fgcolor = null;
    private MolPainterCommon painter = null;
    private double mag = 1;
    private transient Image[] images = null;
    private int colorScheme = 0;
    private boolean setColoringEnabled = true;

    /**
     * Expects an array of atom and molecule; any other parameter gives null.
     */
    public Object getSomething(Object param) {
        if (param instanceof Object[]) {
            Object[] array = (Object[])param;
            MolAtom atom = (MolAtom)array[0];
            int index;
            MoleculeGraph mol = (MoleculeGraph)array[1];
            int setseq = atom.getSetSeq();
            // For example, carbon in set 1 gets 2 * (119 * 1 + 6) + 1 = 251.
            if (setseq != 0 && setColoringEnabled) {
                // Set colors use odd indexes, one per set and atomic number, so they never collide
                // with the other keys, which use even indexes.
                index = 2 * (119 * setseq + atom.getAtno()) + 1;
            } else if (colorScheme == 2) {
                index = 2 * atom.getResidueType();
            } else if (colorScheme == 3) {
                // residue sequence numbers are folded into 0..127; their colors repeat every 64
                index = 2 * (atom.getResidueSeq() & 127);
            } else {
                index = 2 * atom.getAtno();
            }
            if (images == null) {
                images = new Image[118];
            }
            if (index < 0) {
                index = 0;
            }
            if (index >= images.length) {
                Image[] old = images;
                // The cache at least doubles and always grows far enough to cover the index.
                images = new Image[Math.max(2 * old.length, index + 1)];
                System.arraycopy(old, 0, images, 0, old.length);
            }
            if (images[index] == null) {
                Color color = painter.getColor(atom, mol.getDocument());
                int br = bgcolor.getRed();
                int bg = bgcolor.getGreen();
                int bb = bgcolor.getBlue();
                int ar = color.getRed();
                int ag =color.getGreen();
                int ab = color.getBlue();
                // dark means the background is darker than the atom color; the palette then fades
                // from the atom color toward the background, otherwise from white toward the atom
                // color.
                boolean dark = br + bg + bb < ar + ag + ab;
                byte[] reds = new byte[256];
                byte[] greens = new byte[256];
                byte[] blues = new byte[256];
                int i;
                for (i = 0; i < 256; i++) {
                    double k = i / 256.0;
                    if (dark) {
                        reds[i] = (byte)(ar + (br - ar) * k + 0.5);
                        greens[i] = (byte)(ag + (bg - ag) * k + 0.5);
                        blues[i] = (byte)(ab + (bb - ab) * k + 0.5);
                    } else {
                        reds[i] = (byte)(255 + (ar - 255) * k + 0.5);
                        greens[i] = (byte)(255 + (ag - 255) * k + 0.5);
                        blues[i] = (byte)(255 + (ab - 255) * k + 0.5);
                    }
                }
                // Index 0 is the transparent pixel, so bytes left at 0 outside the disk stay
                // see-through, which is why the disk center uses 1 instead of 0.
                IndexColorModel cm = new IndexColorModel(8, 256, reds, greens, blues, 0);
                // Residue schemes use a fixed radius of 1.5 before magnification; with mag 20 this
                // gives rad 30, a 60 by 60 image and a highlight offset of 10.
                int rad = (int)((colorScheme > 1 ? 1.5 :
                    MolAtom.covalentRadiusOf(atom.getAtno(), 1)) * mag + 0.5);
                int w = 2 * rad;
                byte[] data = new byte[w * w];
                int xl = rad / 3;
                int yl = xl;
                for (int y = -rad + 1; y <= rad; y++) {
                    int xw = (int)(Math.sqrt(rad * rad - y * y) + 0.5);
                    // os is the first byte of row rad + y covered by the disk of half-width xw.
                    int os = w * (rad + y) + rad - xw;
                    for (int x = -xw; x < xw; x++) {
                        // Shade grows with distance from a highlight point shifted up and left of
                        // the center by rad / 3.
                        int x2 = x + xl;
                        int y3 = y + yl;
                        int r = (int)(Math.sqrt(x2 * x2 + y3 * y3) + 0.5);
                        data[os++] = r <= 0 ? (byte)1 : (byte)(175 * r / rad);
                    }
                }
                images[index] = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(w, w, cm, data, 0, w));
            }
            return images[index];
        }
        return null;
    }

    public Object modfunc(Object param) {
        Object[] arg = (Object[])param;
        bgcolor = (Color)arg[0];
        fgcolor = (Color)arg[1];
        painter = (MolPainterCommon)arg[2];
        mag = (Double)arg[3];
        images = null;
        int dispopts = painter.getDispopts();
        // Bits 6 and 7 of the display options give colorScheme 0 to 3, and bit 8 turns on set
        // coloring.
        colorScheme = (dispopts & 0xc0) >> 6;
        setColoringEnabled = (dispopts & 0x100) != 0;
        return null;
    }

}
