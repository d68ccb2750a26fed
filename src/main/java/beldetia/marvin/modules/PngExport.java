package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Writes PNG images. Options: b&lt;bits per pixel&gt;, 24 (default) or 32 (with alpha);
 * Z&lt;compression level&gt;, 0 to 9, default 9.
 */
public class PngExport extends ImageExport {
    private int bits;
    private int compression;

    /**
     * Options go back to their defaults on every open, so an option of an earlier conversion never
     * carries over.
     */
    public Object open(String format) throws IllegalArgumentException {
        bits = 24;
        compression = 9;
        return super.open(format);
    }

    protected boolean parseImageOption(String opt) throws IllegalArgumentException {
        if (isNumberOption(opt, 'b')) {
            bits = intValue(opt, 1, 24, 32);
            // Only 24 and 32 are accepted, whatever range intValue lets through.
            if (bits != 24 && bits != 32)
                throw new IllegalArgumentException("Bad image option \"" + opt + "\"");
        } else if (isNumberOption(opt, 'Z')) {
            compression = intValue(opt, 1, 0, 9);
        } else {
            return super.parseImageOption(opt);
        }
        return true;
    }

    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image) super.convert(mol);
        // The writer deflates at level (int) (9 * (1 - quality)); the half step keeps it exact.
        float quality = Math.max(0f, (8.5f - compression) / 9f);
        // The 32-bit path passes the rendered image on unconverted for its alpha, and that image
        // must be a BufferedImage; 24 bits goes through toRGB.
        return encode(bits == 32 ? (BufferedImage) img : toRGB(img), "png", quality);
    }
}
